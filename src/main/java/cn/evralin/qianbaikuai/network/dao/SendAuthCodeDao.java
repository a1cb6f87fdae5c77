package cn.evralin.qianbaikuai.network.dao;

import cn.evralin.qianbaikuai.utils.LogUtil;
import cn.evralin.qianbaikuai.utils.Utility;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Asks the server to send a verification code by SMS or voice call. A failed request also shows
 * the server's message (or a network error) as a toast.
 */
public class SendAuthCodeDao {
    private static final String TAG = "SendAuthCodeDao";
    private static final String AUTH_CODE_URL = "https://api.lender.example/userproduct/api/3.0.0/user/sendAuthCode";

    public interface AuthListener {
        void onSuccess(String message);

        void onFail(String message);
    }

    private AuthListener authListener;
    private VolleyListenerHelper listener = new VolleyListenerHelper() {
        @Override
        public void handleSuccess(JSONObject oriData, ServerResponse response) {
            LogUtil.i(TAG, "oriData=" + oriData);
            if (authListener == null) {
                return;
            }
            if (response.isSuccess) {
                authListener.onSuccess(response.msg);
            } else {
                authListener.onFail(response.msg);
            }
        }

        @Override
        public void handleFail(VolleyError error) {
            if (authListener != null) {
                authListener.onFail(error.getMessage());
            }
        }
    };

    public SendAuthCodeDao(AuthListener authListener) {
        this.authListener = authListener;
    }

    /**
     * type is the purpose (registerCode, forgetPasswordCode, ...), sendType "sms" or "voice".
     */
    public void getCode(String phone, String type, String sendType) {
        HashMap<String, Object> params = Utility.getRequestCommonInfoMap();
        params.put("phone", phone);
        params.put("type", type);
        params.put("sendType", sendType);
        BaseJsonDao dao = new BaseJsonDao<>(AUTH_CODE_URL, Request.Method.POST, true, listener, params);
        dao.requestDataAsync();
    }
}
