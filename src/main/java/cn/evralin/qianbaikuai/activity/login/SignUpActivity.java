/*
 * Registers a new account from phone number, password, SMS code and an optional invite code, then
 * signs the user in. The three listener fields form a chain: a successful register response stores
 * the session and requests user info, user info success fetches config, and config success
 * announces the login and opens gesture setup. An unsuccessful response or a network error at any
 * step hides the progress bar and leaves the user on this screen. Throughout, log DAOs record
 * screen entry on resume, exit in finish, button taps, the submit and the SMS field losing focus.
 */
package cn.evralin.qianbaikuai.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.evralin.qianbaikuai.MainTabActivity;
import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.activity.SmsCodeViewHelper;
import cn.evralin.qianbaikuai.activity.gesture.GestureEditActivity;
import cn.evralin.qianbaikuai.base.BaseActivity;
import cn.evralin.qianbaikuai.network.dao.BaseJsonDao;
import cn.evralin.qianbaikuai.network.dao.GetConfigDao;
import cn.evralin.qianbaikuai.network.dao.GetUserInfoDao;
import cn.evralin.qianbaikuai.network.dao.ServerResponse;
import cn.evralin.qianbaikuai.network.dao.VolleyListenerHelper;
import cn.evralin.qianbaikuai.network.dao.log.ButtonLogDao;
import cn.evralin.qianbaikuai.network.dao.log.EnterUILogDao;
import cn.evralin.qianbaikuai.network.dao.log.ExitUILogDao;
import cn.evralin.qianbaikuai.network.dao.log.InputLogDao;
import cn.evralin.qianbaikuai.network.dao.log.SubmitLogDao;
import cn.evralin.qianbaikuai.utils.AppStatusManager;
import cn.evralin.qianbaikuai.utils.ClearEditTextUtil;
import cn.evralin.qianbaikuai.utils.StringUtil;
import cn.evralin.qianbaikuai.utils.Utility;
import cn.evralin.qianbaikuai.utils.WebSpan;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONObject;

/** 
*@explain  注册界面
*/
public class SignUpActivity extends BaseActivity implements View.OnClickListener {

	public static final String TAG = SignUpActivity.class.getSimpleName();
	
	private ImageView skip;
	private EditText accountEt;
	private EditText pwdEt;
	private EditText inviterEt;
	
	private EditText vcodeEt;
	private SmsCodeViewHelper smsCodeViewHelper;
	private TextView vcodeTv;
	private TextView cannotReceiveTv;
	private TextView signup;
	private ImageView login;
	
	public static final String PAGE = "SignUp";
	
	/**
	 * First step of the chain: reads sid, userId and username from the "session" object of the
	 * response data and hands them to LoginHelper before asking for user info.
	 */
	private VolleyListenerHelper mSignUpListenerHelper = new VolleyListenerHelper() {

		@Override
		public void handleSuccess(JSONObject oriData, ServerResponse response) {
			if(response.isSuccess){
				String session = response.data.optJSONObject("session").optString("sid");
				String userId = response.data.optJSONObject("session").optString("userId");
				String username = response.data.optJSONObject("session").optString("username");
				//保存session
				LoginHelper.processLoginSuccessResult(SignUpActivity.this, session, userId, username);
				// The progress bar is not hidden here on purpose; it stays up until the config
				// step finishes or a later step fails.
				getUserInfo();
			}else {
				hideBaseProgressBar();
			}
		}

		@Override
		public void handleFail(VolleyError error) {
			hideBaseProgressBar();
		}
		
	};
	
	/**
	 * Second step: on success it starts the config fetch, and mConfigListener is what hides the
	 * progress bar on the success path.
	 */
	private VolleyListenerHelper mUserInfoListener = new VolleyListenerHelper() {

		@Override
		public void handleSuccess(JSONObject oriData, ServerResponse response) {
			if(response.isSuccess){
				GetConfigDao dao = new GetConfigDao(mConfigListener);
				dao.getConfig();
			}else {
				hideBaseProgressBar();
			}
		}

		@Override
		public void handleFail(VolleyError error) {
			hideBaseProgressBar();
		}
		
	};
	
	
	/**
	 * Last step: hides the progress bar before checking the result, so both an unsuccessful
	 * response and a success clear it.
	 */
	private VolleyListenerHelper mConfigListener = new VolleyListenerHelper() {

		@Override
		public void handleSuccess(JSONObject oriData, ServerResponse response) {
			hideBaseProgressBar();
			if(response.isSuccess){
				AppStatusManager.getInstance().notifyEvent(AppStatusManager.StatusChangedEvent.TYPE_USER_LOGIN, 0);
				// RESULT_OK tells a caller that started this screen for a result that the user is
				// now signed in.
				setResult(RESULT_OK);
				Intent intent = new Intent();
				intent.setClass(SignUpActivity.this, GestureEditActivity.class);
				startActivity(intent);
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
		setContentView(R.layout.lay_act_signup);
		getBaseActivityHelper().init(true, R.string.str_signup, null, -1);
		initUI();
		ClearEditTextUtil.ClearEditText(PAGE, "username", this, accountEt, true);
		ClearEditTextUtil.ClearEditText(PAGE, "password", this, pwdEt, true);
		ClearEditTextUtil.ClearEditText(PAGE, "inviteCode", this, inviterEt, true);
		//设置监听事件
		vcodeEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					InputLogDao input = new InputLogDao(SignUpActivity.this);
					input.getInputLog(PAGE, "smsCode");
				}
			}
		});
	}

	private void initUI() {
		skip = (ImageView)findViewById(R.id.skip);
		accountEt = (EditText)findViewById(R.id.account);
		vcodeEt = (EditText)findViewById(R.id.vcode);
		pwdEt = (EditText)findViewById(R.id.pwd);
		inviterEt = (EditText)findViewById(R.id.inviter);
		vcodeTv = (TextView)findViewById(R.id.getVcode);
		cannotReceiveTv = (TextView)findViewById(R.id.cannotReceive);
		// The helper drives both the send-code text and the voice fallback text, tagged with the
		// "registerCode" type.
		smsCodeViewHelper = new SmsCodeViewHelper(this, vcodeTv, cannotReceiveTv, "registerCode");
		signup = (TextView)findViewById(R.id.signup);
		login = (ImageView)findViewById(R.id.login);
		
		skip.setOnClickListener(this);
		vcodeTv.setOnClickListener(this);
		cannotReceiveTv.setOnClickListener(this);
		signup.setOnClickListener(this);
		login.setOnClickListener(this);
		TextView agreeTv = (TextView)findViewById(R.id.agreement_tv);
		// HTML with two anchors, one for the registration agreement and one for privacy;
		// WebSpan.bindContent makes them tappable in agreeTv.
		String content = "* 点击注册按钮表示同意<a href=\"https://api.lender.example/userproduct/web/2.0.0//contract/register/\">《注册服务协议》</a>和<a href=\"https://api.lender.example/userproduct/web/2.0.0//contract/privacy/\">《隐私服务》</a>";
		WebSpan.bindContent(agreeTv, content, this);
	}

	@Override
	public void onClick(View v) {
		// Branches compare view identity with the fields set in initUI, so initUI must have run
		// before any click arrives.
		if(v == skip){
			ButtonLogDao dao = new ButtonLogDao(this);
			dao.getButtonLog(PAGE, "closeSignup");
			Intent intent = new Intent();
			intent.setClass(this, MainTabActivity.class);
			startActivity(intent);
			finish();
		}else if(v == vcodeTv){
			ButtonLogDao dao = new ButtonLogDao(this);
			dao.getButtonLog(PAGE, "clkSignupPhoneAuth");
			// The raw account text is passed without phone validation here; this link asks for
			// "sms", while the cannot-receive link below asks for "voice".
			smsCodeViewHelper.sendAuthCode(accountEt.getText().toString(), "sms");
		}else if(v == cannotReceiveTv){
			ButtonLogDao dao = new ButtonLogDao(this);
			dao.getButtonLog(PAGE, "clkUnableRecPhoneAuth");
			smsCodeViewHelper.sendAuthCode(accountEt.getText().toString(), "voice");
		}else if(v == signup){
			// No button log here; signup() writes a submit log instead, and only once all checks
			// pass.
			if(checkInputValid()){
				signup();
			}
		}else if(v == login){
			ButtonLogDao dao = new ButtonLogDao(this);
			dao.getButtonLog(PAGE, "SignupUiToLogin");
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			finish();
		}
	}

	private void signup() {
		SubmitLogDao submit = new SubmitLogDao(this);
		submit.getSubmitLog(PAGE, "register");
		// Starts from the common request map and adds the form fields under the keys the register
		// endpoint reads.
		HashMap<String, Object> map = Utility.getRequestCommonInfoMap();
		map.put("username", accountEt.getText().toString());
		map.put("password", pwdEt.getText().toString());
		map.put("smsCode", vcodeEt.getText().toString());
		// "inviteCode" is always sent, as an empty string when the field is blank.
		String inviter = "";
		if(!TextUtils.isEmpty(inviterEt.getText().toString())){
			inviter = inviterEt.getText().toString();
		}
		map.put("inviteCode", inviter);
		// Async POST whose reply goes to mSignUpListenerHelper; the progress bar is shown after
		// the request is queued.
		BaseJsonDao dao = new BaseJsonDao<>("https://api.lender.example/userproduct/api/3.0.0/user/register", Method.POST, true,  mSignUpListenerHelper, null, map);
		dao.requestDataAsync();
		this.showBaseProgressBar();
	}

	/**
	 * Checks run in a fixed order and stop at the first failure, so only one toast appears; for
	 * example, a bad phone together with a bad password shows only the phone error. When every
	 * check passes, result is still true.
	 */
	private boolean checkInputValid() {
		boolean result = true;
		if(!StringUtil.isMatchPhone(accountEt.getText().toString())){
			Toast.makeText(this, R.string.str_input_error_phone, Toast.LENGTH_SHORT).show();
			return false;
		}else if(!StringUtil.isMatchPassword(pwdEt.getText().toString())){
			Toast.makeText(this, R.string.str_input_error_pwd, Toast.LENGTH_SHORT).show();
			return false;
		}else if(!StringUtil.isMatchVcode(vcodeEt.getText().toString())){
			Toast.makeText(this, R.string.str_input_error_vcode, Toast.LENGTH_SHORT).show();
			return false;
		}else if(!StringUtil.isMatchInviter(inviterEt.getText().toString())){
			Toast.makeText(this, R.string.str_input_error_inviter_phone, Toast.LENGTH_SHORT).show();
			return false;
		}
		return result;
	}
	
	private void getUserInfo(){
		GetUserInfoDao dao = new GetUserInfoDao(mUserInfoListener);
		dao.getUserInfo();
		this.showBaseProgressBar();
	}
	

	/**
	 * Runs on every return to the screen, so the enter log can fire more than once per instance.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		EnterUILogDao enter = new EnterUILogDao(this);
		enter.getEnterUILog(PAGE);
	}

	/**
	 * Every exit path goes through here (skip, go to login, finishing after signup), so each one
	 * writes the exit log.
	 */
	@Override
	public void finish() {
		super.finish();
		ExitUILogDao exit = new ExitUILogDao(this);
		exit.getExitUILog(PAGE);
	}
	
}
