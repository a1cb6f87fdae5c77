/*
 * Sets a new password for a phone account using a token passed in by the launching intent. onSave
 * validates the password, posts the token and password, and logs a copy with both removed. A
 * successful response shows a toast and closes the page; a non-success response or failure only
 * hides the progress bar.
 */
package cn.evralin.qianbaikuai.activity.login;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.base.BaseActivity;
import cn.evralin.qianbaikuai.network.dao.BaseJsonDao;
import cn.evralin.qianbaikuai.network.dao.ServerResponse;
import cn.evralin.qianbaikuai.network.dao.VolleyListenerHelper;
import cn.evralin.qianbaikuai.utils.LogUtil;
import cn.evralin.qianbaikuai.utils.StringUtil;
import cn.evralin.qianbaikuai.utils.Utility;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 
 * @Description 手机号重置密码设置密码(需要进行身份验证)
 */

public class SetPwdResetActivity extends BaseActivity{
	private static final String TAG = "SetPwdResetActivity";
	private EditText pwdEt;
	/**
	 * Taken from the "token" intent extra in onCreate; null if the extra is missing, and sent as
	 * is.
	 */
	private String token;

	/**
	 * Only isSuccess closes the page; other responses leave the user on it to retry.
	 */
	private VolleyListenerHelper setPwdListener = new VolleyListenerHelper(){

		@Override
		public void handleSuccess(JSONObject oriData,
                ServerResponse response) {
			hideBaseProgressBar();
			LogUtil.i(TAG,"设置密码oriData="+oriData);
			if(response.isSuccess){
				Toast.makeText(SetPwdResetActivity.this, "密码设置成功", Toast.LENGTH_SHORT).show();
				finish();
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
		setContentView(R.layout.lay_act_set_pwd_reset);
		getBaseActivityHelper().init(true, R.string.str_set_pwd, null , -1);
		pwdEt = (EditText)findViewById(R.id.pwd);
		token = getIntent().getStringExtra("token");
	}

	/**
	 * Returns early with a toast when isMatchPassword rejects the text; otherwise sends the reset
	 * request.
	 */
	public void onSave(View v){
		if(!StringUtil.isMatchPassword(pwdEt.getText().toString())){
			Toast.makeText(this, R.string.str_input_error_pwd, Toast.LENGTH_SHORT).show();
			return ;
		}else{
			HashMap<String, Object> params = Utility.getRequestCommonInfoMap();
			params.put("token", token);
			params.put("password", pwdEt.getText().toString());
			// 日志中不输出密码和令牌
			HashMap<String, Object> logParams = new HashMap<String, Object>(params);
			logParams.remove("token");
			logParams.remove("password");
			LogUtil.i(TAG,"params="+logParams);
			BaseJsonDao<ServerResponse> dao = new BaseJsonDao("https://api.lending.example/userproduct/api/3.0.0/user/resetPasswordV2", Request.Method.POST, true, setPwdListener, params);
			dao.requestDataAsync();
			showBaseProgressBar();
		}
	}
}
