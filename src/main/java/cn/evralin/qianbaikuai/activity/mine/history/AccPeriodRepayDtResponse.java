/*
 * Holds one fee line of a loan's repayment detail. HistoryAdapter shows feeName with
 * curReceiptAmount for each entry when a loan's accountStatus is 3, and toString lists all five
 * fields.
 */
package cn.evralin.qianbaikuai.activity.mine.history;

public class AccPeriodRepayDtResponse {
    public float receiveAmountSum;
    public float receiptAmountSum;
    public float curReceiptAmount;
    public String feeName;
    public int repayStatus;

    @Override
    public String toString() {
        return "AccPeriodRepayDtResponse{" +
                "receiveAmountSum=" + receiveAmountSum +
                ", receiptAmountSum=" + receiptAmountSum +
                ", curReceiptAmount=" + curReceiptAmount +
                ", feeName='" + feeName + '\'' +
                ", repayStatus=" + repayStatus +
                '}';
    }
}
