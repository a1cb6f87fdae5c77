/*
 * Read-only contract for option configs: status, version and a list of SelectableItem subtypes.
 */
package cn.evralin.qianbaikuai.vo.config;

import java.util.List;

/**
 * 不包含子选项的配置信息
 *
 */
public interface Configable {
    public int getStatus();
    public long getVersion();
    public List<? extends SelectableItem> getSelectableItems();
}
