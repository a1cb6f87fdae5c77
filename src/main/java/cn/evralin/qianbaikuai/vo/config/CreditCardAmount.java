package cn.evralin.qianbaikuai.vo.config;

/**
 * Credit card amount options, with all fields inherited from BaseSelectableConfig.
 */
public class CreditCardAmount extends BaseSelectableConfig{
}
