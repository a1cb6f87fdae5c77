/*
 * Password-recovery screen that collects a phone number, an SMS code and the tail of an ID card.
 * Code requests go through SmsCodeViewHelper by SMS or by voice. The next button checks the three
 * fields locally, then posts them to the server with a progress bar shown. On success the returned
 * token is passed to SetPwdResetActivity and this screen closes; on failure only the progress bar
 * is hidden.
 */
package cn.evralin.qianbaikuai.activity.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.activity.SmsCodeViewHelper;
import cn.evralin.qianbaikuai.base.BaseActivity;
import cn.evralin.qianbaikuai.network.dao.BaseJsonDao;
import cn.evralin.qianbaikuai.network.dao.ServerResponse;
import cn.evralin.qianbaikuai.network.dao.VolleyListenerHelper;
import cn.evralin.qianbaikuai.utils.ClearEditTextUtil;
import cn.evralin.qianbaikuai.utils.LogUtil;
import cn.evralin.qianbaikuai.utils.StringUtil;
import cn.evralin.qianbaikuai.utils.Utility;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 重置或找回密码
 * 
 */
public class ForgetPwdActivity extends BaseActivity implements OnClickListener {
	private static final String TAG = ForgetPwdActivity.class.getSimpleName();

	// logic
	private SmsCodeViewHelper smsCodeViewHelper;
	/**
	 * The view fields are bound in initUI and stay null until onCreate calls it.
	 */
	private EditText phoneEt;
	private TextView sendTv;
	private EditText vcodeEt;
	private TextView vcodeTv;
	private TextView cannotReceiveTv;
	private EditText idEt;

	// dao
	private VolleyListenerHelper listenerHelper = new VolleyListenerHelper() {

		// Hides the progress bar shown when the request started, then leaves the screen only when
		// the server reports success.
		@Override
		public void handleSuccess(JSONObject oriData, ServerResponse response) {
			hideBaseProgressBar();
			LogUtil.i(TAG, "忘记密码 isSuccess=" + response.isSuccess);

			if (response.isSuccess) {
				// optString gives an empty string rather than null if the token is missing, so the
				// next screen always receives a string extra.
				String token = response.data.optString("token");

				Intent intent = new Intent(ForgetPwdActivity.this,
						SetPwdResetActivity.class);
				intent.putExtra("token", token);
				startActivity(intent);
				// Finishing removes this screen, so going back from the reset screen does not
				// return to it.
				finish();
			}
		}

		@Override
		public void handleFail(VolleyError e) {
			// Errors only clear the progress bar, and the user stays on the form to retry.
			hideBaseProgressBar();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lay_act_forget_pwd);
		getBaseActivityHelper().init(true, R.string.str_forget_pwd, null, -1);

		// This must run before the ClearEditText calls, since they use phoneEt and idEt, which are
		// null until initUI binds them.
		initUI();

		ClearEditTextUtil.ClearEditText(null, null, this, phoneEt);
		ClearEditTextUtil.ClearEditText(null, null, this, idEt);
	}

	private void initUI() {
		phoneEt = (EditText) findViewById(R.id.phone);
		vcodeEt = (EditText) findViewById(R.id.vcode);
		idEt = (EditText) findViewById(R.id.idcard);
		vcodeTv = (TextView) findViewById(R.id.sendVcode);
		vcodeTv.setOnClickListener(this);
		cannotReceiveTv = (TextView) findViewById(R.id.cannotReceive);
		cannotReceiveTv.setOnClickListener(this);
		sendTv = (TextView) findViewById(R.id.next);
		sendTv.setOnClickListener(this);

		// Both trigger views go to the helper, which handles sending codes for this flow.
		smsCodeViewHelper = new SmsCodeViewHelper(this, vcodeTv,
				cannotReceiveTv, "forgetPasswordCode");
	}

	@Override
	public void onClick(View v) {
		// Clicks are told apart by comparing the view's identity with the bound fields.
		if (v == vcodeTv) {
			// 发送短信验证码
			smsCodeViewHelper.sendAuthCode(phoneEt.getText().toString(), "sms");

		} else if (v == cannotReceiveTv) {
			// Uses the same phone text as the SMS path and asks for delivery by voice call; the
			// phone is not checked by checkInputValid on this path.
			smsCodeViewHelper
					.sendAuthCode(phoneEt.getText().toString(), "voice");

		} else if (v == sendTv) {
			if (checkInputValid(this, phoneEt, vcodeEt, idEt)) {
				// 找回密码验证
				HashMap<String, Object> paraMap = Utility
						.getRequestCommonInfoMap();
				paraMap.put("username", phoneEt.getText().toString());
				paraMap.put("smsCode", vcodeEt.getText().toString());
				paraMap.put("idCardTail", idEt.getText().toString());
				// This call uses the six-argument constructor, passing null between the listener
				// and the parameter map.
				BaseJsonDao dao = new BaseJsonDao(
						"https://api.lender.example/userproduct/api/3.0.0/user/checkResetPasswordInfo",
						Method.POST, true, listenerHelper, null, paraMap);
				dao.requestDataAsync();
				// The bar is hidden by whichever callback fires, success or failure.
				showBaseProgressBar();
			}
		}
	}

	/**
	 * Checks phone, then code, then ID tail, and stops at the first failure with one toast. A null
	 * view skips its check. For example, a valid phone with a bad code shows only the code error
	 * and returns false, and the ID tail is not examined.
	 */
	private boolean checkInputValid(Context context, TextView phone,
			TextView vcode, TextView cardNum) {
		boolean isValid = true;
		if (phone != null
				&& !StringUtil.isMatchPhone(phone.getText().toString())) {
			Toast.makeText(context, R.string.str_input_error_phone,
					Toast.LENGTH_SHORT).show();
			isValid = false;
		} else if (vcode != null
				&& !StringUtil.isMatchVcode(vcode.getText().toString())) {
			Toast.makeText(context, R.string.str_input_error_vcode,
					Toast.LENGTH_SHORT).show();
			isValid = false;
		} else if (cardNum != null
				&& !StringUtil.isMatchIdCardTile(cardNum.getText().toString())) {
			Toast.makeText(context, R.string.str_input_error_id_card_tile,
					Toast.LENGTH_SHORT).show();
			isValid = false;
		}

		return isValid;
	}
}
