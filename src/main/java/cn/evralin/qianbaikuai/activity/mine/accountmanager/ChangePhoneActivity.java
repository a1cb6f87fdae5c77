/*
 * Lets a user move the account to a new phone number by checking an SMS or voice code and the tail
 * of the ID card. SmsCodeViewHelper sends the codes, and the next button validates the three
 * fields and posts them to the server. On success the phone is saved to preferences, a login
 * status event is broadcast and the password-reset screen opens with the returned token. A
 * user-info refresh then starts, and its success closes this screen. The check response goes to
 * listenerHelper and the refresh response goes to listener.
 */
package cn.evralin.qianbaikuai.activity.mine.accountmanager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.activity.SmsCodeViewHelper;
import cn.evralin.qianbaikuai.activity.login.SetPwdResetActivity;
import cn.evralin.qianbaikuai.base.BaseActivity;
import cn.evralin.qianbaikuai.network.dao.BaseJsonDao;
import cn.evralin.qianbaikuai.network.dao.GetSomeUserInfoDao;
import cn.evralin.qianbaikuai.network.dao.ServerResponse;
import cn.evralin.qianbaikuai.network.dao.VolleyListenerHelper;
import cn.evralin.qianbaikuai.utils.AppStatusManager;
import cn.evralin.qianbaikuai.utils.ClearEditTextUtil;
import cn.evralin.qianbaikuai.utils.LogUtil;
import cn.evralin.qianbaikuai.utils.SharedPreferencesUtil;
import cn.evralin.qianbaikuai.utils.StringUtil;
import cn.evralin.qianbaikuai.utils.Utility;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONObject;

public class ChangePhoneActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = ChangePhoneActivity.class.getSimpleName();

    private EditText phoneEt;
    private EditText idEt;
    private EditText vcodeEt;
    private TextView vcodeTv;
    private TextView sendTv;
    private TextView cannotReceiveTv;

    /**
     * Drives the send-code button and the cannot-receive link, keyed with "changePhoneCode".
     */
    private SmsCodeViewHelper smsCodeViewHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_act_change_phone);
        getBaseActivityHelper().init(true, R.string.str_change_phone, null, -1);
        initUI();
        ClearEditTextUtil.ClearEditText(null, null, this, phoneEt);
        ClearEditTextUtil.ClearEditText(null, null, this, idEt);
    }

    private void initUI() {
        phoneEt = (EditText) findViewById(R.id.phone);
        idEt = (EditText) findViewById(R.id.idcard);
        vcodeEt = (EditText) findViewById(R.id.vcode);
        vcodeTv = (TextView) findViewById(R.id.sendVcode);
        vcodeTv.setOnClickListener(this);
        sendTv = (TextView) findViewById(R.id.next);
        sendTv.setOnClickListener(this);
        cannotReceiveTv = (TextView) findViewById(R.id.cannotReceive);
        cannotReceiveTv.setOnClickListener(this);
        // Must be created after vcodeTv and cannotReceiveTv are looked up, since it receives those
        // views.
        smsCodeViewHelper = new SmsCodeViewHelper(this, vcodeTv, cannotReceiveTv, "changePhoneCode");
    }


    @Override
    public void onClick(View v) {
        // Views are compared by identity against the cached fields, so only the three views wired
        // in initUI trigger actions.
        if (v == vcodeTv) {
            // Sends whatever is typed in the phone field with no local check here; the
            // cannot-receive link reuses the same helper with "voice".
            smsCodeViewHelper.sendAuthCode(phoneEt.getText().toString(), "sms");
        } else if (v == cannotReceiveTv) {
            smsCodeViewHelper.sendAuthCode(phoneEt.getText().toString(), "voice");
        } else if (v == sendTv) {
            // Argument order matters, because the phone, the code and the ID tail are checked in
            // that sequence.
            if (checkInputValid(this, phoneEt, vcodeEt, idEt)) {
                HashMap<String, Object> params = Utility.getRequestCommonInfoMap();
                params.put("username", phoneEt.getText().toString());//新手机号
                params.put("idCardTail", idEt.getText().toString());//身份证尾号
                params.put("smsCode", vcodeEt.getText().toString());//验证码

                BaseJsonDao dao = new BaseJsonDao("https://api.lender.example/userproduct/api/3.0.0/user/modifyUsernameCheck",
                        Request.Method.POST, true, listenerHelper, null, params);
                dao.requestDataAsync();
                // The progress bar is hidden by either callback of listenerHelper.
                showBaseProgressBar();
            }
        }
    }

    /**
     * Checks the phone, then the verification code, then the ID-card tail, and stops at the first
     * failure, so each tap shows at most one toast. For example, a bad phone together with a bad
     * code shows only the phone message. A null view skips its check, and true is returned only
     * when every non-null field matches.
     */
    private boolean checkInputValid(Context context, TextView phoneTv, TextView vcodeTv, TextView idCardTv) {
        boolean rtn = true;
        if (phoneTv != null && !StringUtil.isMatchPhone(phoneTv.getText().toString())) {
            Toast.makeText(context, R.string.str_input_error_phone_change, Toast.LENGTH_SHORT).show();
            rtn = false;
        } else if (vcodeTv != null && !StringUtil.isMatchVcode(vcodeTv.getText().toString())) {
            Toast.makeText(context, R.string.str_input_error_vcode, Toast.LENGTH_SHORT).show();
            rtn = false;
        } else if (idCardTv != null && !StringUtil.isMatchIdCardTile(idCardTv.getText().toString())) {
            Toast.makeText(context, R.string.str_input_error_id_card_tile, Toast.LENGTH_SHORT).show();
            rtn = false;
        }
        return rtn;
    }

    private VolleyListenerHelper listenerHelper = new VolleyListenerHelper() {

        @Override
        public void handleSuccess(JSONObject oriData, ServerResponse response) {
            hideBaseProgressBar();
            LogUtil.i(TAG, "更换手机号oriData=" + oriData);
            if (response.isSuccess) {
                AppStatusManager.getInstance().notifyEvent(AppStatusManager.StatusChangedEvent.TYPE_USER_LOGIN, 0);
                SharedPreferencesUtil.putStringValue(ChangePhoneActivity.this, "phone", phoneEt.getText().toString());
                // optString yields an empty string when data has no token, and that value is still
                // passed on to the reset screen.
                String token = response.data.optString("token");
                SharedPreferencesUtil.putStringValue(ChangePhoneActivity.this, "phone", phoneEt.getText().toString());
                Intent intent = new Intent(ChangePhoneActivity.this, SetPwdResetActivity.class);
                intent.putExtra("token", token);
                startActivity(intent);
                // The user-info refresh starts after the reset screen is launched; this activity
                // finishes only if that refresh succeeds.
                GetSomeUserInfoDao dao = new GetSomeUserInfoDao(listener);
                dao.getUserInfo("withUser");
            }

        }

        @Override
        public void handleFail(VolleyError error) {
            hideBaseProgressBar();
        }

    };

    /**
     * Callback for the user-info refresh: success closes this screen, failure leaves it open.
     */
    private VolleyListenerHelper listener = new VolleyListenerHelper() {

        @Override
        public void handleSuccess(JSONObject oriData, ServerResponse response) {
            finish();
        }

        @Override
        public void handleFail(VolleyError error) {

        }

    };
}
