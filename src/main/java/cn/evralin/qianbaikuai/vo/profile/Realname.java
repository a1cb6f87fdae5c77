/*
 * Real-name identity record: name, gender, identity card number and an int status.
 */
package cn.evralin.qianbaikuai.vo.profile;

import cn.evralin.qianbaikuai.vo.BaseVO;

public class Realname extends BaseVO {
    public String realname;
    public String gender;
    public String cardId;
    public int status;

}
