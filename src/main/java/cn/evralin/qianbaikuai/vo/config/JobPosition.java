package cn.evralin.qianbaikuai.vo.config;

/**
 * Job position options, with all fields inherited from BaseSelectableConfig.
 */
public class JobPosition  extends BaseSelectableConfig{
}
