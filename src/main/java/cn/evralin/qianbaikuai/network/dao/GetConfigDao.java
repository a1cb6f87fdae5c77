/*
 * Fetches the app configuration and sends, for each cached table, the version held in the current
 * ConfigInfo. On success the data part of the reply is parsed into ConfigInfo and handed to
 * ConfigInfoManager.updateInfo, and a TYPE_CONFIG_CHANGE event is sent through AppStatusManager.
 * The caller's listener, which may be null, is called after that whether or not the reply
 * succeeded, and failures are passed straight on to it.
 */
package cn.evralin.qianbaikuai.network.dao;

import cn.evralin.qianbaikuai.account.configinfo.ConfigInfo;
import cn.evralin.qianbaikuai.account.configinfo.ConfigInfoManager;
import cn.evralin.qianbaikuai.utils.AppStatusManager;
import cn.evralin.qianbaikuai.utils.JsonTool;
import cn.evralin.qianbaikuai.utils.LogUtil;
import cn.evralin.qianbaikuai.utils.Utility;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONObject;

public class GetConfigDao {
    private static final String TAG = "GetConfigDao";

    private VolleyListenerHelper listenerHelper;
    private VolleyListenerHelper listener = new VolleyListenerHelper() {
        @Override
        public void handleSuccess(JSONObject oriData, ServerResponse response) {
            if (response.isSuccess) {
                ConfigInfo info = JsonTool.fromJson(response.data.toString(), ConfigInfo.class);
                LogUtil.i(TAG, "配置信息info=" + info);
                ConfigInfoManager.getInstance().updateInfo(info);
                // The event is sent after updateInfo, so the manager already holds the new info
                // when the event fires; it carries 0 as its second argument.
                AppStatusManager.getInstance().notifyEvent(AppStatusManager.StatusChangedEvent.TYPE_CONFIG_CHANGE, 0);
            }

            if (listenerHelper != null) {
                listenerHelper.handleSuccess(oriData, response);
            }
        }

        @Override
        public void handleFail(VolleyError error) {
            if (listenerHelper != null) {
                listenerHelper.handleFail(error);
            }
        }
    };

    public GetConfigDao(VolleyListenerHelper listenerHelper) {
        this.listenerHelper = listenerHelper;
    }

    public void getConfig() {
        HashMap<String, Object> params = Utility.getRequestCommonInfoMap();

        // Each version comes from the config held now. A missing config or missing table sends 0L;
        // for example, with no bank list cached, bankListVersion is 0.
        ConfigInfo cfg = ConfigInfoManager.getInstance().getConfigInfo();
        // Both flags are sent as the integer 1.
        params.put("withUpgradeInfo", 1);
        params.put("withVenderInfo", 1);
        params.put("bankListVersion", cfg != null && cfg.getBankList() != null ? cfg.getBankList().version : 0L);
        params.put("jobPositionVersion", cfg != null && cfg.getJobPosition() != null ? cfg.getJobPosition().version : 0L);
        params.put("jobIncomeRankVersion", cfg != null && cfg.getJobIncomeRank() != null ? cfg.getJobIncomeRank().version : 0L);
        params.put("areaVersion", cfg != null && cfg.getArea() != null ? cfg.getArea().version : 0L);
        params.put("marryStatusVersion", cfg != null && cfg.getMarryStatus() != null ? cfg.getMarryStatus().version : 0L);
        params.put("eduDegreeVersion", cfg != null && cfg.getEduDegree() != null ? cfg.getEduDegree().version : 0L);
        // This version and feedbackTypeVersion are always sent as Integer 0 and are not read from
        // the cached config.
        params.put("contactRelationshipVersion", 0);
        params.put("creditCardAmountVersion", cfg != null && cfg.getCreditCardAmount() != null ? cfg.getCreditCardAmount().version : 0L);
        params.put("productFeeVersion", cfg != null && cfg.getProductFee() != null ? cfg.getProductFee().version : 0L);
        params.put("bannerVersion", cfg != null && cfg.getBanner() != null ? cfg.getBanner().version : 0L);
        params.put("feedbackTypeVersion", 0);

        // Uses the two-map constructor with a null POST map, so only the reqData query parameter
        // is sent.
        BaseJsonDao configDao = new BaseJsonDao<>("https://api.lender.example/userproduct/api/3.0.0/config/getConfig"
                , Request.Method.GET, true, listener, params,
                null);
        configDao.requestDataAsync();
    }
}
