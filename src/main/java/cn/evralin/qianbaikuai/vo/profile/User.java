/*
 * User profile record. It holds the username, the marital-status and education ids, an education
 * verified flag with its time, and the school. It also holds login data for a previous and a
 * latest session, invitation codes and a writeOff string.
 */
package cn.evralin.qianbaikuai.vo.profile;

import cn.evralin.qianbaikuai.vo.BaseVO;

public class User extends BaseVO{
    public String username;
    public int marryStatus;
    public int eduDegree;
    public int eduDegreeVerified;
    public String eduDegreeVerifyTime;
    public String writeOff;
    public String lastProductVersion;
    public String eduSchool;
    /**
     * The prev and last groups mirror each other: login time, IP, channel and product version.
     */
    public String prevLoginTime;
    public String prevProductVersion;
    public String prevLoginIp;
    public String prevChannel;
    public String lastLoginTime;
    public String lastLoginIp;
    public String lastChannel;
    public String invitedBy;
    public String inviteCode;

    /**
     * Includes all seventeen fields, both login IPs among them, though not in declaration order.
     */
    @Override
    public String toString() {
        return "User{" +
                "eduDegree=" + eduDegree +
                ", eduDegreeVerified=" + eduDegreeVerified +
                ", eduDegreeVerifyTime='" + eduDegreeVerifyTime + '\'' +
                ", inviteCode='" + inviteCode + '\'' +
                ", invitedBy='" + invitedBy + '\'' +
                ", lastChannel='" + lastChannel + '\'' +
                ", lastLoginIp='" + lastLoginIp + '\'' +
                ", lastLoginTime='" + lastLoginTime + '\'' +
                ", lastProductVersion='" + lastProductVersion + '\'' +
                ", marryStatus=" + marryStatus +
                ", eduSchool='" + eduSchool + '\'' +
                ", prevChannel='" + prevChannel + '\'' +
                ", prevLoginIp='" + prevLoginIp + '\'' +
                ", prevLoginTime='" + prevLoginTime + '\'' +
                ", prevProductVersion='" + prevProductVersion + '\'' +
                ", username='" + username + '\'' +
                ", writeOff='" + writeOff + '\'' +
                '}';
    }
}
