/*
 * Selectable area options; status, version and item list all come from BaseSelectableConfig.
 */
package cn.evralin.qianbaikuai.vo.config;

public class Area  extends BaseSelectableConfig{
}
