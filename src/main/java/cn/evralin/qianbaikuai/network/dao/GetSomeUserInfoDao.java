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
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches only the parts named by the with... flags (e.g. "withJob") and merges them into the
 * cached UserInfo: every key of the reply's data replaces the cached part of that name, the
 * other parts stay (GetUserInfoDao asks for every part and has the reply replace the cache). Then tells subscribers the user info changed and passes the result on to the
 * caller's listener.
 */
public class GetSomeUserInfoDao {
    private static final String TAG = "GetSomeUserInfoDao";

    private VolleyListenerHelper listenerHelper;
    private VolleyListenerHelper listener = new VolleyListenerHelper() {
        @Override
        public void handleSuccess(JSONObject oriData, ServerResponse response) {
            if (response.isSuccess && response.data != null) {
                //刷新缓存中的userInfo
                if (whole ? replaceCache(response.data) : mergeIntoCache(response.data)) {
                    AppStatusManager.getInstance().notifyEvent(AppStatusManager.StatusChangedEvent.TYPE_USERINFO_CHANGE, 0);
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

    /** True when the whole profile is asked for: the reply then replaces the cached UserInfo. */
    private final boolean whole;

    public GetSomeUserInfoDao(VolleyListenerHelper listenerHelper) {
        this(listenerHelper, false);
    }

    GetSomeUserInfoDao(VolleyListenerHelper listenerHelper, boolean whole) {
        this.listenerHelper = listenerHelper;
        this.whole = whole;
    }

    public void getUserInfo(String... withFlags) {
        HashMap<String, Object> params = Utility.getRequestCommonInfoMap();
        if (withFlags != null) {
            for (String flag : withFlags) {
                params.put(flag, 1);
            }
        }
        BaseJsonDao dao = new BaseJsonDao<>("https://api.lender.example/userproduct/api/3.0.0/user/getInfoV3", Request.Method.GET, true, listener, params);
        dao.requestDataAsync();
    }

    private static boolean replaceCache(JSONObject data) {
        // 更新UserInfo
        UserInfo info = JsonTool.fromJson(data.toString(), UserInfo.class);
        LogUtil.i(TAG, "userInfo=" + info);
        if (info == null) {
            return false;
        }
        UserInfoManager.getInstance().updateInfo(info);
        return true;
    }

    /**
     * Returns false, leaving the cache as it was, when the merged object does not parse.
     */
    private static boolean mergeIntoCache(JSONObject data) {
        try {
            UserInfo cached = UserInfoManager.getInstance().getUserInfo();
            JSONObject merged = cached != null ? new JSONObject(JsonTool.toJson(cached)) : new JSONObject();
            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                merged.put(key, data.get(key));
            }
            return replaceCache(merged);
        } catch (JSONException e) {
            LogUtil.e(TAG, "merge failed", e);
            return false;
        }
    }
}
