/*
 * Posts a "WillEnterForeground" event with the current account and device identifiers to the event
 * log endpoint. Calling getEnterForegroundLogDao builds the parameter map and writes a matching
 * EventLog line. It then hands the map to BaseJsonDao for an asynchronous POST, and the class-wide
 * listener ignores the outcome.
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

public class EnterForegroundLogDao {
    /**
     * Shared by all instances and has setToastInfo(false) called on it at creation. The field
     * stores whatever that call returns.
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
    public EnterForegroundLogDao(Context activity) {
        context=activity;
    }

    /**
     * No opPage or opName is sent here. Only the opType string separates this request from the
     * beginApp and DidEnterBackground ones.
     */
    public void getEnterForegroundLogDao(){
        HashMap<String, Object> params = new HashMap<>();
        params.put("platform", "ANDROID");
        params.put("userId", AccountUtils.getAccountUID(context));
        params.put("deviceId", DeviceUtil.generateDeviceId());
        params.put("username", AccountUtils.getAccountPhone(context) );
        params.put("opType", "WillEnterForeground");
        LogUtil.i("EventLog","username="+AccountUtils.getAccountPhone(context) +","+"WillEnterForeground");
        BaseJsonDao dao = new BaseJsonDao<>("https://api.app.example/userproduct/api/3.0.0/eventLog/addLogV2", Request.Method.POST, true, logListener, params);
        dao.requestDataAsync();
    }
}
