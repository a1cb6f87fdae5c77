/*
 * Sends a single "beginApp" event to the event log endpoint. A caller builds it with a Context and
 * then calls getBeginAppLogDao. That method gathers the account and device identifiers, writes a
 * local log line and fires an asynchronous POST. The result goes to a listener shared by every
 * instance, which does nothing with it.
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

public class BeginAppLogDao {
    /**
     * Shared by every instance of the class. Both callbacks are empty and setToastInfo is passed
     * false, so neither a success nor a failure is acted on here.
     */
    private static VolleyListenerHelper logListener = new VolleyListenerHelper() {
        @Override
        public void handleSuccess(JSONObject oriData, ServerResponse response) {
        }

        @Override
        public void handleFail(VolleyError error) {
        }
    }.setToastInfo(false);
    /**
     * Read only to look up the account UID and phone. It is held for the object's lifetime.
     */
    private Context context;
    public BeginAppLogDao(Context activity) {
        context=activity;
    }

    /**
     * Each call builds a fresh parameter map with opType fixed to beginApp. It returns as soon as
     * the request is queued, before any reply arrives.
     */
    public void getBeginAppLogDao(){
        HashMap<String, Object> params = new HashMap<>();
        params.put("platform", "ANDROID");
        params.put("userId", AccountUtils.getAccountUID(context));
        params.put("deviceId", DeviceUtil.generateDeviceId());
        params.put("username", AccountUtils.getAccountPhone(context) );
        params.put("opType", "beginApp");
        LogUtil.i("EventLog","username="+AccountUtils.getAccountPhone(context) +","+"beginApp");
        // The map is complete before this point. The endpoint, the POST method and the true flag
        // are the same in every log class here.
        BaseJsonDao dao = new BaseJsonDao<>("https://api.app.example/userproduct/api/3.0.0/eventLog/addLogV2", Request.Method.POST, true, logListener, params);
        dao.requestDataAsync();
    }
}
