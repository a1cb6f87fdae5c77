/*
 * Holds an account and password pair as plain strings.
 */
package cn.evralin.qianbaikuai.vo.profile;

import cn.evralin.qianbaikuai.vo.BaseVO;

public class Qq extends BaseVO {

    public String password;
    public String account;
}
