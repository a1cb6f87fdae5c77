/*
 * Sets a password for an account created through third-party binding, using the phone stored by
 * AccountUtils as the username. After a successful save it marks the account as existing. It then
 * runs the same chain as PhoneAuthActivity: user info, then config, then the main tabs or the
 * gesture setup screen. The progress bar shown in onSave stays visible across the chained requests
 * until the config response or a failure hides it.
 */
package cn.evralin.qianbaikuai.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.evralin.qianbaikuai.AppContext;
import cn.evralin.qianbaikuai.MainTabActivity;
import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.account.AccountUtils;
import cn.evralin.qianbaikuai.activity.gesture.GestureEditActivity;
import cn.evralin.qianbaikuai.activity.gesture.view.LockPatternUtils;
import cn.evralin.qianbaikuai.base.BaseActivity;
import cn.evralin.qianbaikuai.network.dao.BaseJsonDao;
import cn.evralin.qianbaikuai.network.dao.GetConfigDao;
import cn.evralin.qianbaikuai.network.dao.GetUserInfoDao;
import cn.evralin.qianbaikuai.network.dao.ServerResponse;
import cn.evralin.qianbaikuai.network.dao.VolleyListenerHelper;
import cn.evralin.qianbaikuai.utils.AppStatusManager;
import cn.evralin.qianbaikuai.utils.ClearEditTextUtil;
import cn.evralin.qianbaikuai.utils.LogUtil;
import cn.evralin.qianbaikuai.utils.StringUtil;
import cn.evralin.qianbaikuai.utils.Utility;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 
 * @Description 第三方登录设置密码页
 */

public class SetPwdThirdAuthActivity extends BaseActivity{
	private static final String TAG = SetPwdThirdAuthActivity.class.getSimpleName();
	private EditText pwdEt;

	/**
	 * setToastInfo(true) is set on this listener, unlike the bind listener in PhoneAuthActivity.
	 */
	private VolleyListenerHelper setPwdListener = new VolleyListenerHelper(){

		@Override
		public void handleSuccess(JSONObject oriData,
                ServerResponse response) {
			hideBaseProgressBar();
			LogUtil.i(TAG,"设置密码oriData="+oriData);
			if(response.isSuccess){
				// Sets the account-exists flag to true, reversing the false value
				// PhoneAuthActivity stored before opening this page.
				AccountUtils.saveAccountExits(SetPwdThirdAuthActivity.this,true);
				getUserInfo();
			}
		}

		@Override
		public void handleFail(VolleyError error) {
			hideBaseProgressBar();
		}

	}.setToastInfo(true);
	
	/**
	 * On success the progress bar is left showing, because the config request follows at once; it
	 * is hidden only when the chain stops here.
	 */
	private VolleyListenerHelper mUserInfoListener = new VolleyListenerHelper(){

		@Override
		public void handleSuccess(JSONObject oriData,
                ServerResponse response) {
			if(response.isSuccess){
				//获取配置信息
				GetConfigDao dao = new GetConfigDao(mConfigListener);
				dao.getConfig();
			}else{
				hideBaseProgressBar();
			}
		}

		@Override
		public void handleFail(VolleyError error) {
			hideBaseProgressBar();
		}

	};
	
	/**
	 * Final step, the same as in PhoneAuthActivity: it broadcasts login, requires gesture
	 * verification, and creates LockPatternUtils before checking for a saved pattern.
	 */
	private VolleyListenerHelper mConfigListener = new VolleyListenerHelper(){

		@Override
		public void handleSuccess(JSONObject oriData,
                ServerResponse response) {
			hideBaseProgressBar();
			if(response.isSuccess){
				AppStatusManager.getInstance().notifyEvent(AppStatusManager.StatusChangedEvent.TYPE_USER_LOGIN,0);
				LockPatternUtils.needGesture = true;//需要输入手势密码验证
				new LockPatternUtils(SetPwdThirdAuthActivity.this); // 将LockPatternUtils类提前初始化
				Intent intent = new Intent();
				LogUtil.i(TAG,"手势密码是否存在="+AppContext.getContext().getLockPatternUtils().savedPatternExists());
				// A saved pattern leads to the main tabs and no pattern leads to
				// GestureEditActivity; this page finishes either way.
				if(AppContext.getContext().getLockPatternUtils().savedPatternExists()) {
					intent.setClass(SetPwdThirdAuthActivity.this, MainTabActivity.class);
					finish();
				}else {
					intent.setClass(SetPwdThirdAuthActivity.this, GestureEditActivity.class);
					finish();
				}
				startActivity(intent);
			}
		}

		@Override
		public void handleFail(VolleyError error) {
			hideBaseProgressBar();
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lay_act_set_pwd_auth);
		getBaseActivityHelper().init(true, "设置密码", null , -1);
		pwdEt = (EditText)findViewById(R.id.pwd);
		ClearEditTextUtil.ClearEditText(null, null, this, pwdEt);
	}

	/**
	 * Invalid passwords are stopped here with a toast, so no request is sent.
	 */
	public void onSave(View v){
		if(!StringUtil.isMatchPassword(pwdEt.getText().toString())){
			Toast.makeText(this, R.string.str_input_error_pwd, Toast.LENGTH_SHORT).show();
			return ;
		}else{
			HashMap<String, Object> params = Utility.getRequestCommonInfoMap();
			// The username comes from AccountUtils, not from a field on this page.
			params.put("username", AccountUtils.getAccountPhone(this));
			params.put("password", pwdEt.getText().toString());
			// 日志中不输出密码
			HashMap<String, Object> logParams = new HashMap<String, Object>(params);
			logParams.remove("password");
			LogUtil.i(TAG,"params="+logParams);
			BaseJsonDao<ServerResponse> dao = new BaseJsonDao("https://api.lending.example/userproduct/api/3.0.0/user/resetThirdAuthPassword", Request.Method.POST, true, setPwdListener, params);
			dao.requestDataAsync();
			showBaseProgressBar();
		}
	}
	
	/**
	 * Shows the progress bar again after setPwdListener hid it, covering both chained requests.
	 */
	private void getUserInfo(){
		GetUserInfoDao dao = new GetUserInfoDao(mUserInfoListener);
		dao.getUserInfo();
		showBaseProgressBar();
	}
}
