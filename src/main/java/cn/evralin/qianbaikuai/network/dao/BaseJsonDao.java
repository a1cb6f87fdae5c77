/*
 * Builds one JSON request and sends it through the shared Volley queue. The constructors store the
 * URL, HTTP method, encryption flag, listener pair and parameter maps. requestDataAsync turns GET
 * parameters into a reqData query parameter and POST parameters into a reqData=... body string.
 * Each is the map written as JSON, encrypted through EncryptedJsonRequest when the flag is set,
 * then URL-encoded as UTF-8. The response and any error go to the listeners held by the
 * VolleyListenerHelper.
 */
package cn.evralin.qianbaikuai.network.dao;

import cn.evralin.qianbaikuai.network.EncryptedJsonRequest;
import cn.evralin.qianbaikuai.network.VolleyNetwork;
import cn.evralin.qianbaikuai.utils.LogUtil;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseJsonDao<T> extends Dao {
    public final static String DEFAULT_REQUEST_KEY = "reqData";
    public final static String TAG = BaseJsonDao.class.getSimpleName();

    private int method;
    private String url;
    private HashMap<String, T> mPostParams;
    private HashMap<String, T> mGetParams;
    private VolleyListenerHelper listenerHelper;
    private boolean needEncrypt = false;

    /**
     * A single map becomes the body for POST and the query for GET; for any other method it is not
     * kept.
     */
    public BaseJsonDao(String url, int method, boolean needEncrypt,
                       VolleyListenerHelper listenerHelper, HashMap<String, T> params) {
        this.listenerHelper = listenerHelper;
        this.url = url;
        this.method = method;
        this.needEncrypt = needEncrypt;
        if (method == Request.Method.POST) {
            mPostParams = params;
        } else if (method == Request.Method.GET) {
            mGetParams = params;
        }
        LogUtil.i(TAG, "tracedata 2=" + url);
    }

    /**
     * Takes both maps whatever the method, so a GET can also carry a body string. Either map may
     * be null to leave out that part.
     */
    public BaseJsonDao(String url, int method, boolean needEncrypt,
                       VolleyListenerHelper listenerHelper, HashMap<String, T> getParams,
                       HashMap<String, T> postParams) {
        this.listenerHelper = listenerHelper;
        this.mPostParams = postParams;
        this.mGetParams = getParams;
        this.url = url;
        this.method = method;
        this.needEncrypt = needEncrypt;
        LogUtil.i(TAG, "tracedata 1=" + url);
    }

    public void requestDataAsync() {
        // When either listener or the URL is null, nothing is sent and no listener is called.
        if (listenerHelper.getResponseListener() == null || listenerHelper.getErrorListener() == null || url == null) {
            return;
        }
        if (mGetParams != null) {
            // For example, a URL ending in /getConfig with the map {a:1} and no encryption becomes
            // .../getConfig?reqData=%7B%22a%22%3A1%7D.
            url = url + "?" + DEFAULT_REQUEST_KEY + "=" + formatData(mGetParams, needEncrypt);
        }
        String request = null;
        if (null != mPostParams) {
            request = DEFAULT_REQUEST_KEY + "=" + formatData(mPostParams, needEncrypt);
        }
        RequestQueue queue = VolleyNetwork.getRequestQueue();
        Request<JSONObject> myReq = new EncryptedJsonRequest(needEncrypt, method, url, request, listenerHelper.getResponseListener(),
                listenerHelper.getErrorListener());
        // Sets a 15-second timeout with one retry and Volley's default backoff multiplier.
        myReq.setRetryPolicy(new DefaultRetryPolicy(15000, 1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(myReq);
    }

    /**
     * Encryption is applied to the JSON text before URL encoding, so the encrypted text is what
     * gets escaped. If encoding throws, the catch leaves result null.
     */
    private String formatData(HashMap<String, T> params, boolean needEncrypt) {
        String result = null;
        if (needEncrypt) {
            try {
                result = URLEncoder.encode(EncryptedJsonRequest.encryptString(convertMap2JSONObject(params)), "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            try {
                result = URLEncoder.encode(convertMap2JSONObject(params), "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Values are put as given, so JSONObject handles each by its own type rules. A JSONException
     * partway through keeps the entries added so far.
     */
    private String convertMap2JSONObject(HashMap<String, T> params) {
        JSONObject paramsJson = null;
        if (params != null) {
            paramsJson = new JSONObject();
            try {
                for (Map.Entry<String, T> m : params.entrySet()) {
                    paramsJson.put(m.getKey(), m.getValue());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String result = paramsJson.toString();
        LogUtil.i(TAG, "tracedata request ===" + result);
        return result;
    }
}
