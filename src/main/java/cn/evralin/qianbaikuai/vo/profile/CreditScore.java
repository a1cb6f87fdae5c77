/*
 * A credit score value together with its update time.
 */
package cn.evralin.qianbaikuai.vo.profile;

import cn.evralin.qianbaikuai.vo.BaseVO;

public class CreditScore extends BaseVO{
    public int score;
    public String updateTime;
}
