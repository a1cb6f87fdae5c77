/*
 * Carries app upgrade metadata: download location, a force flag and an upgrade flag, the newest
 * version name and code, remarks, an update time, an md5 string and a size.
 */
package cn.evralin.qianbaikuai.vo.config;

/**
 * Used to config upgrade config.
 *
 */
public class UpgradeInfo {

    public String  downloadUrl;
    public int force;
    public String latestVersion;
    public int upgradeFlag;
    public String remark;
    public String updateTime;
    public int latestVersionCode;
    public String md5;
    public int size;

    /**
     * Prints every field in declaration order, for logging.
     */
    @Override
    public String toString() {
        return "UpgradeInfo{" +
                "downloadUrl='" + downloadUrl + '\'' +
                ", force=" + force +
                ", latestVersion='" + latestVersion + '\'' +
                ", upgradeFlag=" + upgradeFlag +
                ", remark='" + remark + '\'' +
                ", updateTime='" + updateTime + '\'' +
                ", latestVersionCode=" + latestVersionCode +
                ", md5='" + md5 + '\'' +
                ", size=" + size +
                '}';
    }
}
