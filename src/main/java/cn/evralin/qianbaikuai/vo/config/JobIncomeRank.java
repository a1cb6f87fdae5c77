/*
 * Income-rank options that implement Configable directly instead of extending
 * BaseSelectableConfig, with the same three fields but an ArrayList for data.
 */
package cn.evralin.qianbaikuai.vo.config;

import java.util.ArrayList;

public class JobIncomeRank implements Configable{

    public int status;
    public long version;
    public ArrayList<SelectableItem> data;

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public long getVersion() {
        return version;
    }

    /**
     * The narrower ArrayList return type is allowed because it is a subtype of the interface's
     * List<? extends SelectableItem>.
     */
    @Override
    public ArrayList<SelectableItem> getSelectableItems() {
        return data;
    }

    @Override
    public String toString() {
        return "JobIncomeRank{" +
                "status=" + status +
                ", version=" + version +
                ", data=" + data +
                '}';
    }
}
