/*
 * One points change record parsed from JSON. delta is the signed point change, and show and status
 * are set by IntegralDetailActivity to mark each day's first row.
 */
package cn.evralin.qianbaikuai.activity.mine.integral;

public class IntegralDetail {
    public int delta;
    public String remark;
    public long addTime;
    public boolean show;

    public int status;

    @Override
    public String toString() {
        return "IntegralDetail{" +
                "delta=" + delta +
                ", remark='" + remark + '\'' +
                ", addTime=" + addTime +
                ", show=" + show +
                '}';
    }
}
