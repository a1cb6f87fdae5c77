/*
 * Keeps one process-wide ConfigInfo, loaded from the database on first use, and merges freshly
 * fetched configuration into it. updateInfo keeps the previous copy of any checked section whose
 * status is not 200 and clears the image loader's caches when a new banner arrives. It then stores
 * and persists the merged result. clear drops the instance, so the next getInstance reloads from
 * the database.
 */
package cn.evralin.qianbaikuai.account.configinfo;

import com.nostra13.universalimageloader.core.ImageLoader;

public class ConfigInfoManager {

    private static final String TAG = "ConfigInfoManager";


    private static ConfigInfoManager self;

    public static synchronized ConfigInfoManager getInstance() {
        if (self == null) {
            self = new ConfigInfoManager();
        }
        return self;
    }

    public void clear() {
        self = null;
    }

    private ConfigInfoManager() {
        // May be null when the config query returns no cursor; the first updateInfo then takes the
        // incoming object without merging.
        this.configInfo = ConfigInfo.getConfigInfoFromDB();
    }

    private ConfigInfo configInfo;

    public ConfigInfo getConfigInfo() {
        return configInfo;
    }

    public void updateInfo(ConfigInfo configInfo) {

        // Ten sections are checked, and each must be non-null in the incoming object;
        // dataFeedbackType, upgradeInfo and venderInfo are not checked and are always replaced.
        // Example: an incoming area with status 500 is swapped for the stored area, while a
        // bankList with status 200 is kept.
        if (this.configInfo != null) {

            if (configInfo.getArea().status != 200) {
                configInfo.setArea(this.configInfo.getArea());
            }

            if (configInfo.getJobPosition().status != 200) {
                configInfo.setJobPosition(this.configInfo.getJobPosition());
            }

            if (configInfo.getJobIncomeRank().status != 200) {
                configInfo.setJobIncomeRank(this.configInfo.getJobIncomeRank());
            }

            if (configInfo.getBankList().status != 200) {
                configInfo.setBankList(this.configInfo.getBankList());
            }

            if (configInfo.getContactRelationship().status != 200) {
                configInfo.setContactRelationship(this.configInfo.getContactRelationship());
            }

            if (configInfo.getEduDegree().status != 200) {
                configInfo.setEduDegree(this.configInfo.getEduDegree());
            }

            if (configInfo.getMarryStatus().status != 200) {
                configInfo.setMarryStatus(this.configInfo.getMarryStatus());
            }

            if (configInfo.getCreditCardAmount().status != 200) {
                configInfo.setCreditCardAmount(this.configInfo.getCreditCardAmount());
            }

            if (configInfo.getProductFee().status != 200) {
                configInfo.setProductFee(this.configInfo.getProductFee());
            }

            if (configInfo.getBanner().status != 200) {
                configInfo.setBanner(this.configInfo.getBanner());
            } else {
                // Caches are cleared only for a status-200 banner, so the next banner display
                // fetches its images again instead of reusing cached copies.
                onClearMemoryClick();
                onClearDiskClick();
            }


        }

        this.configInfo = configInfo;
        this.configInfo.save2DB();

    }


    /**
     * Remove images from memory cache
     */
    public void onClearMemoryClick() {
        ImageLoader.getInstance().clearMemoryCache();
    }

    /**
     * Remove images from disk cache
     */
    public void onClearDiskClick() {
        ImageLoader.getInstance().clearDiskCache();
    }
}
