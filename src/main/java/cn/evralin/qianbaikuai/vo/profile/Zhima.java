/*
 * Two integer flags, isExceed and isZhimaAuth, with a toString for logging.
 */
package cn.evralin.qianbaikuai.vo.profile;

public class Zhima {
    public int isExceed;
    public int isZhimaAuth;

    @Override
    public String toString() {
        return "Zhima{" +
                "isExceed=" + isExceed +
                ", isZhimaAuth=" + isZhimaAuth +
                '}';
    }
}
