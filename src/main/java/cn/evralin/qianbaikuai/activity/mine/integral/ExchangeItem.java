package cn.evralin.qianbaikuai.activity.mine.integral;

/**
 * One points offer from point/exchangeList: spend {@code cost} points for a repayment ticket worth
 * {@code value} yuan (the same id/cost/value shape RepayActivity reads from
 * point/getAvailableExchangePoint).
 */
public class ExchangeItem {
    public long id;
    public String name;
    public int cost;
    public int value;
}
