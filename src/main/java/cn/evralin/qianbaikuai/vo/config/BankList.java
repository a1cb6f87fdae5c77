/*
 * Bank choices as a selectable config, inheriting every field and accessor unchanged.
 */
package cn.evralin.qianbaikuai.vo.config;

public class BankList  extends BaseSelectableConfig {
}
