/*
 * Reports a button event, tagged with opType "buttoneEnd", to the event log endpoint used by the
 * other log classes. getButtonLog combines the caller's opPage and opName with account and device
 * identifiers and copies them into a local log line. It then posts them asynchronously through a
 * static listener that does nothing with the response.
 */
package cn.evralin.qianbaikuai.network.dao.log;

import android.content.Context;

import cn.evralin.qianbaikuai.account.AccountUtils;
import cn.evralin.qianbaikuai.network.dao.BaseJsonDao;
import cn.evralin.qianbaikuai.network.dao.ServerResponse;
import cn.evralin.qianbaikuai.network.dao.VolleyListenerHelper;
import cn.evralin.qianbaikuai.utils.DeviceUtil;
import cn.evralin.qianbaikuai.utils.LogUtil;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONObject;

public class ButtonLogDao {
    /**
     * One listener serves all instances. Its empty callbacks mean the caller never learns whether
     * the POST succeeded.
     */
    private static VolleyListenerHelper logListener = new VolleyListenerHelper() {
        @Override
        public void handleSuccess(JSONObject oriData, ServerResponse response) {

        }

        @Override
        public void handleFail(VolleyError error) {

        }
    }.setToastInfo(false);
    private Context context;
    public ButtonLogDao(Context activity) {
        context=activity;
    }

    /**
     * Example: getButtonLog("home", "submit") sends opPage=home, opName=submit and
     * opType=buttoneEnd, and logs "username=<phone>,buttoneEnd,opPage=home,opName=submit". Null
     * arguments are put into the HashMap unchanged.
     */
    public void getButtonLog(String opPage,String opName ){
        HashMap<String, Object> params = new HashMap<>();
        params.put("platform", "ANDROID");
        params.put("userId", AccountUtils.getAccountUID(context));
        params.put("deviceId", DeviceUtil.generateDeviceId());
        params.put("username", AccountUtils.getAccountPhone(context));
        params.put("opPage", opPage);
        params.put("opType", "buttoneEnd");
        params.put("opName", opName);
        LogUtil.i("EventLog","username="+AccountUtils.getAccountPhone(context) +","+"buttoneEnd,opPage="+opPage+",opName="+opName);
        // The request is started with requestDataAsync, so this method returns before any reply
        // arrives.
        BaseJsonDao dao = new BaseJsonDao<>("https://api.app.example/userproduct/api/3.0.0/eventLog/addLogV2", Request.Method.POST, true, logListener, params);
        dao.requestDataAsync();
    }
}
