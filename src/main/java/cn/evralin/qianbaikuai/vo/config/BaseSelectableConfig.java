/*
 * Common base for server-supplied option lists: a status code, a version number and a flat list of
 * SelectableItem entries, read through the Configable interface.
 */
package cn.evralin.qianbaikuai.vo.config;

import java.util.List;

public class BaseSelectableConfig implements Configable {
    public int status;
    public List<SelectableItem> data;
    public long version;

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public long getVersion() {
        return version;
    }

    /**
     * Returns the data list itself, so callers that modify it change this config, and it is null
     * if never set.
     */
    @Override
    public List<SelectableItem> getSelectableItems() {
        return data;
    }

    @Override
    public String toString() {
        return "BaseSelectableConfig{" +
                "status=" + status +
                ", data=" + data +
                ", version=" + version +
                '}';
    }
}
