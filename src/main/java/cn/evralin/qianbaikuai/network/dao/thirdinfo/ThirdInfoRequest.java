/*
 * Gives the QQ, WeChat and Weibo profile DAOs one shared GET path. It queues a Volley
 * JsonObjectRequest and calls the helper's handleSuccess or handleFail directly. This skips the
 * helper's own Volley listeners, so no toast appears and nothing is logged by the helper.
 */
package cn.evralin.qianbaikuai.network.dao.thirdinfo;

import cn.evralin.qianbaikuai.network.VolleyNetwork;
import cn.evralin.qianbaikuai.network.dao.ServerResponse;
import cn.evralin.qianbaikuai.network.dao.VolleyListenerHelper;
import cn.evralin.qianbaikuai.utils.LogUtil;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * Plain GET of a third-party profile API (the url carries the token), without the reqData
 * wrapper. The profile is only logged and handed to the optional listener; nothing is stored.
 */
class ThirdInfoRequest {

    /**
     * Only the static method is used, so no instances are made.
     */
    private ThirdInfoRequest() {
    }

    /**
     * tag is the caller's log tag, so the log lines name the DAO that made the request.
     */
    static void get(final String tag, String url, final VolleyListenerHelper listenerHelper) {
        if (url == null) {
            return;
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject profile) {
                        LogUtil.i(tag, "profile=" + profile);
                        if (listenerHelper != null) {
                            // A third-party profile normally has no "status":1, so
                            // response.isSuccess will be false here; handlers should read the
                            // profile from oriData.
                            listenerHelper.handleSuccess(profile, new ServerResponse(profile));
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtil.e(tag, "profile request failed", error);
                        if (listenerHelper != null) {
                            listenerHelper.handleFail(error);
                        }
                    }
                });
        // Volley delivers both callbacks on the main thread.
        VolleyNetwork.getRequestQueue().add(request);
    }
}
