package cn.evralin.qianbaikuai.network.dao;

import android.text.TextUtils;
import android.widget.Toast;

import cn.evralin.qianbaikuai.AppContext;
import cn.evralin.qianbaikuai.utils.LogUtil;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * Turns the Volley callbacks of one request into handleSuccess/handleFail. handleSuccess runs for
 * every answered request, business failures included, so subclasses test response.isSuccess.
 * With the toast flag on (the default) a network error or a reply whose status is not 1 also
 * shows a short toast with the message.
 */
public abstract class VolleyListenerHelper {
    protected static final String TAG = "VolleyListenerHelper";
    private static final String NETWORK_ERROR_TIP = "网络异常，请稍后重试";

    private boolean toastInfo = true;

    private final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject oriData) {
            LogUtil.i(TAG, "oriData=" + oriData);
            ServerResponse response = new ServerResponse(oriData);
            if (toastInfo && !response.isSuccess && !TextUtils.isEmpty(response.msg)) {
                Toast.makeText(AppContext.getContext(), response.msg, Toast.LENGTH_SHORT).show();
            }
            handleSuccess(oriData, response);
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            LogUtil.e(TAG, "request failed", error);
            if (toastInfo) {
                Toast.makeText(AppContext.getContext(), NETWORK_ERROR_TIP, Toast.LENGTH_SHORT).show();
            }
            handleFail(error);
        }
    };

    public VolleyListenerHelper() {
    }

    public abstract void handleSuccess(JSONObject oriData, ServerResponse response);

    public abstract void handleFail(VolleyError error);

    /**
     * false leaves every prompt to the subclass.
     */
    public VolleyListenerHelper setToastInfo(boolean toastInfo) {
        this.toastInfo = toastInfo;
        return this;
    }

    public Response.Listener<JSONObject> getResponseListener() {
        return responseListener;
    }

    public Response.ErrorListener getErrorListener() {
        return errorListener;
    }
}
