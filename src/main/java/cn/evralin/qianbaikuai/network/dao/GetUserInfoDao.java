package cn.evralin.qianbaikuai.network.dao;

import cn.evralin.qianbaikuai.account.userinfo.UserInfo;
import cn.evralin.qianbaikuai.account.userinfo.UserInfoManager;
import cn.evralin.qianbaikuai.utils.AppStatusManager;
import cn.evralin.qianbaikuai.utils.JsonTool;
import cn.evralin.qianbaikuai.utils.LogUtil;
import cn.evralin.qianbaikuai.utils.Utility;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Fetches the whole profile, replaces the cached UserInfo with it, tells subscribers the user
 * info changed, then passes the result on to the caller's listener. Without a listener the
 * refresh is silent.
 */
public class GetUserInfoDao {
    private static final String TAG = "GetUserInfoDao";
    static final String USER_INFO_URL = "https://api.lender.example/userproduct/api/3.0.0/user/getInfoV3";

    /**
     * One flag per part of UserInfo.
     */
    private static final String[] ALL_FLAGS = {
            "withUser", "withRealname", "withCreditScore", "withCreditAmount", "withBorrow",
            "withJob", "withContact", "withAddress", "withHouseholdAddress", "withQq", "withZhima",
            "withDebitCard"
    };

    private VolleyListenerHelper listenerHelper;
    private VolleyListenerHelper listener = new VolleyListenerHelper() {
        @Override
        public void handleSuccess(JSONObject oriData, ServerResponse response) {
            if (response.isSuccess && response.data != null) {
                // 更新UserInfo
                UserInfo info = JsonTool.fromJson(response.data.toString(), UserInfo.class);
                LogUtil.i(TAG, "userInfo=" + info);
                if (info != null) {
                    UserInfoManager.getInstance().updateInfo(info);
                    AppStatusManager.getInstance().notifyEvent(6, 0);
                }
            }

            // Through the caller's own listener, so its toast setting applies.
            if (listenerHelper != null) {
                listenerHelper.getResponseListener().onResponse(oriData);
            }
        }

        @Override
        public void handleFail(VolleyError error) {
            if (listenerHelper != null) {
                listenerHelper.getErrorListener().onErrorResponse(error);
            }
        }
    }.setToastInfo(false);

    public GetUserInfoDao(VolleyListenerHelper listenerHelper) {
        this.listenerHelper = listenerHelper;
    }

    public void getUserInfo() {
        HashMap<String, Object> params = Utility.getRequestCommonInfoMap();
        for (String flag : ALL_FLAGS) {
            params.put(flag, 1);
        }
        BaseJsonDao dao = new BaseJsonDao<>(USER_INFO_URL, Request.Method.GET, true, listener, params);
        dao.requestDataAsync();
    }
}
