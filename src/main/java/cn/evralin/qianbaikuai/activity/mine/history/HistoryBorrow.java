/*
 * Plain data holder for one past loan order: public fields are filled elsewhere, and the
 * per-period repayment details are kept as a list of AccPeriodRepayDtResponse entries. It has no
 * behaviour beyond toString.
 */
package cn.evralin.qianbaikuai.activity.mine.history;

import java.util.ArrayList;

/**
 * 历史借款对象
 */
public class HistoryBorrow {
    /**
     * 订单申请时间
     */
    public long applyTime;
    /**
     * 订单最大逾期天数
     */
    public int maxDelinquentDays;
    /**
     * 订单当前逾期天数
     */
    public int delinquentDays;
    /**
     * 费用
     */
    public float fee;
    /**
     * 结清时间
     */
    public long clearTime;
    /**
     * 借款金额
     */
    public float loanAmount;
    /**
     * 订单借款天数
     */
    public int borrowDays;
    /**
     * 借款时间
     */
    public long loanTime;
    /**
     * 还款渠道
     */
    public String repayChannel;
    /**
     * 还款状态
     */
    public int repayStatus;
    public String lendDate;
    public float capital;
    /**
     * 每期还款明细
     */
    public ArrayList<AccPeriodRepayDtResponse> periodRepayDtlInfos;
    /**
     * 账户状态
     */
    public int accountStatus;
    /**
     * 银行名称
     */
    public String cardBankName;
    /**
     * 银行卡号
     */
    public String cardNo;
    /**
     * 已减免逾期
     */
    public float freeChargeAmount;
    /**
     * 待还逾期费用
     */
    public float delinquentAmount;
    /**
     * 订单号
     */
    public String nid;
    /**
     * 联系人电话
     */
    public String phone;
    /**
     * 联系人姓名
     */
    public String chname;

    /**
     * Prints only repayStatus and the period list. The other fields, including the contact phone,
     * contact name and card number, never appear in log output built from this string.
     */
    @Override
    public String toString() {
        return "HistoryBorrow{" +
                "repayStatus=" + repayStatus +
                ", periodRepayDtlInfos=" + periodRepayDtlInfos +
                '}';
    }
}
