/*
 * Reports a failed payment for a bill to the server and hands the server's reply to a
 * caller-supplied listener. The constructor wraps that listener in an internal one, and
 * sendFailInfo posts the report asynchronously through the wrapper.
 */
package cn.evralin.qianbaikuai.activity.llzf;

import cn.evralin.qianbaikuai.network.dao.BaseJsonDao;
import cn.evralin.qianbaikuai.network.dao.ServerResponse;
import cn.evralin.qianbaikuai.network.dao.VolleyListenerHelper;
import cn.evralin.qianbaikuai.utils.Utility;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Keeps a private wrapper listener for requests and forwards its callbacks to the helper stored by
 * the constructor.
 */
public class LlzfFailedDao {
	private VolleyListenerHelper listener;
	private VolleyListenerHelper listenerHelper;

    public LlzfFailedDao(VolleyListenerHelper helper) {
		// The wrapper passes on every response, successful or not, and every error; with a null
		// helper, results are dropped.
		listener =  new VolleyListenerHelper(){
			@Override
			public void handleSuccess(JSONObject oriData,
					ServerResponse response) {
				if (response.isSuccess) {}
				
					if (listenerHelper != null) {
						listenerHelper.handleSuccess(oriData, response);
					}
			}
			
			@Override
			public void handleFail(VolleyError e) {
				if (listenerHelper != null) {
					listenerHelper.handleFail(e);
				}
			}
	     }.setToastInfo(false);

		// Assigned after the wrapper is built, which works because callbacks read the field only
		// when a request completes.
		listenerHelper = helper;
	}


    public void sendFailInfo(String debt_id, String failmsg) {
		HashMap<String, Object> paraMap = Utility.getRequestCommonInfoMap();
		paraMap.put("billNo", debt_id);
		// The status value 2 is fixed for every call of this method.
		paraMap.put("transStatus", 2);
		paraMap.put("msg", failmsg);
		BaseJsonDao dao = new BaseJsonDao("https://api.lender.example/userproduct/api/3.0.0/loan/lianlianSdkPayNotify",
				Method.POST, true, listener, paraMap);
		// Returns at once, and the result arrives later through the wrapper listener.
		dao.requestDataAsync();
	}
}
