package cn.evralin.qianbaikuai.vo.config;

/**
 * Education degree options, with all fields inherited from BaseSelectableConfig.
 */
public class EduDegree   extends BaseSelectableConfig{
}
