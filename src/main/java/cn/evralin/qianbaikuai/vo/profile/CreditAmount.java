/*
 * Credit limit query result: total limit, amount used and amount still available.
 */
package cn.evralin.qianbaikuai.vo.profile;

import cn.evralin.qianbaikuai.vo.BaseVO;

/**
 * 用户信用额度查询返回数据
 *
 */
public class CreditAmount extends BaseVO {
    public float creditAmount;
    public float usedAmount;
    public double availableAmount;
}
