/*
 * Fetches the homepage banner and stores it. A successful parse updates the in-memory ConfigInfo
 * when one exists and is written to the database through ConfigInfo.saveValue2DB. The caller's
 * listener, which may be null, then gets the same data, and failures are passed straight on to it.
 */
package cn.evralin.qianbaikuai.network.dao;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.evralin.qianbaikuai.account.configinfo.ConfigInfo;
import cn.evralin.qianbaikuai.account.configinfo.ConfigInfoManager;
import cn.evralin.qianbaikuai.utils.JsonTool;
import cn.evralin.qianbaikuai.utils.Utility;
import cn.evralin.qianbaikuai.vo.config.Banner;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONObject;

public class GetBannerDao {
    private static final String TAG = "GetBannerDao";

    private Context context;

    private VolleyListenerHelper listenerHelper;
    private VolleyListenerHelper listener = new VolleyListenerHelper() {
        // Only a successful response that parses into a Banner is stored. The whole oriData is
        // parsed here, not response.data as in GetConfigDao. The caller's listener runs after
        // that, whether or not the response succeeded.
        @Override
        public void handleSuccess(JSONObject oriData, ServerResponse response) {
            if (response.isSuccess) {
                ConfigInfo cfg = ConfigInfoManager.getInstance().getConfigInfo();
                Banner value = JsonTool.fromJson(oriData.toString(), Banner.class);
                if (value != null) {
                    // With no ConfigInfo loaded, only the in-memory update is skipped; the parsed
                    // banner is still saved.
                    if (cfg != null) {
                        cfg.setBanner(value);
                    }
                    ConfigInfo.saveValue2DB(value);
                }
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

    public GetBannerDao(Context context, VolleyListenerHelper listenerHelper) {
        this.listenerHelper = listenerHelper;
        this.context = context;
    }

    /**
     * Adds the app's version name and location=homepage to the common request fields and sends
     * them as an encrypted GET.
     */
    public void getBanner() {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        HashMap<String, Object> params = Utility.getRequestCommonInfoMap();
        params.put("version", packageInfo.versionName);
        params.put("location", "homepage");

        BaseJsonDao bannerDao = new BaseJsonDao<>("https://api.lender.example/userproduct/api/3.0.0/banner/getBanner"
                , Request.Method.GET, true, listener, params);
        bannerDao.requestDataAsync();
    }

}
