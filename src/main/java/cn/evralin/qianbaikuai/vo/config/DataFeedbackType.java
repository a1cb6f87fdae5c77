package cn.evralin.qianbaikuai.vo.config;

/**
 * Data feedback type options, with all fields inherited from BaseSelectableConfig.
 */
public class DataFeedbackType extends BaseSelectableConfig{
}
