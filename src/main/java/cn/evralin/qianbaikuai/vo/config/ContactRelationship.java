package cn.evralin.qianbaikuai.vo.config;

/**
 * Contact relationship options, with all fields inherited from BaseSelectableConfig.
 */
public class ContactRelationship extends BaseSelectableConfig{
}
