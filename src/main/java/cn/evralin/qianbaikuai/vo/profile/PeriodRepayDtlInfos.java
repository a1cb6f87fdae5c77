/*
 * One repayment line within a loan period: the amount due, the fee's name and the period number it
 * belongs to.
 */
package cn.evralin.qianbaikuai.vo.profile;

public class PeriodRepayDtlInfos {
    public float curReceiveAmount;
    public String feeName;
    public int periodNum;


    @Override
    public String toString() {
        return "PeriodRepayDtlInfos{" +
                "curReceiveAmount=" + curReceiveAmount +
                ", feeName='" + feeName + '\'' +
                ", periodNum=" + periodNum +
                '}';
    }
}
