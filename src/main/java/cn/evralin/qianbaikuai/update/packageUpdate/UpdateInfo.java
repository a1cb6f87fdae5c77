package cn.evralin.qianbaikuai.update.packageUpdate;

/**
 * One downloadable package: the version name (used for the local file name), where to fetch it,
 * and the MD5 and size the downloaded file must have.
 */
public class UpdateInfo {
    /** Version name, e.g. "3.1.0"; FileUtil.getUpdatePath builds the local file name from it. */
    public String vname;
    public String downloadUrl;
    /** Expected MD5 of the whole package in hex; empty or null skips the check. */
    public String pmd5;
    /** Expected size in bytes; 0 or less skips the check. */
    public long psize;
}
