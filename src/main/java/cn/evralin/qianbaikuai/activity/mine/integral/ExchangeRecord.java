package cn.evralin.qianbaikuai.activity.mine.integral;

/**
 * One past exchange from point/exchangeRecord. status: 0 not used yet, 1 used, 2 expired.
 */
public class ExchangeRecord {
    public long id;
    public String name;
    public int cost;
    public int value;
    public long addTime;
    public int status;
}
