/*
 * One loan order as shown to the customer. It holds the amounts, the status and verification
 * stage, each with a display name, and the timing and due-day fields. It also holds the repayment
 * flags and a per-period breakdown as a list of PeriodRepayDtlInfos.
 */
package cn.evralin.qianbaikuai.vo.profile;

import cn.evralin.qianbaikuai.vo.BaseVO;

import java.util.ArrayList;

/**
 * 客户借款订单展示数据
 *
 */
public class Borrow extends BaseVO {

    public int status;
    public String statusName;
    public double amount;
    public double unpaidAmount;
    public String nid;
    public float paidAmount;
    public float debtAmount;
    public long addTime;
    public int canRepay;
    public int daysBeforeDue;
    public long loanTime;
    public int verifyStage;
    public int dayPassDue;
    public String verifyStageName;
    public String dueDay;
    public long settleTime;
    public ArrayList<PeriodRepayDtlInfos> periodRepayDtlInfos;
}
