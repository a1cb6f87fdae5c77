package cn.evralin.qianbaikuai.vo.config;

/**
 * Marital status options, with all fields inherited from BaseSelectableConfig.
 */
public class MarryStatus  extends BaseSelectableConfig{
}
