/*
 * Binds a third-party login, identified by the openId and channel passed in the launching intent,
 * to a phone number that the user proves with an SMS or voice code. Tapping next validates both
 * fields and posts the bind request. bindListener stores the returned session and fetches the
 * channel's profile. Then it either chains user info, config and the gesture or main screen, or
 * hands over to SetPwdThirdAuthActivity. Each request shows the base progress bar, and each
 * callback hides it, including failures.
 */
package cn.evralin.qianbaikuai.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.evralin.qianbaikuai.AppContext;
import cn.evralin.qianbaikuai.MainTabActivity;
import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.account.AccountUtils;
import cn.evralin.qianbaikuai.activity.SmsCodeViewHelper;
import cn.evralin.qianbaikuai.activity.gesture.GestureEditActivity;
import cn.evralin.qianbaikuai.activity.gesture.view.LockPatternUtils;
import cn.evralin.qianbaikuai.base.BaseActivity;
import cn.evralin.qianbaikuai.network.dao.BaseJsonDao;
import cn.evralin.qianbaikuai.network.dao.GetConfigDao;
import cn.evralin.qianbaikuai.network.dao.GetUserInfoDao;
import cn.evralin.qianbaikuai.network.dao.ServerResponse;
import cn.evralin.qianbaikuai.network.dao.VolleyListenerHelper;
import cn.evralin.qianbaikuai.network.dao.thirdinfo.GetQqInfoDao;
import cn.evralin.qianbaikuai.network.dao.thirdinfo.GetWchatInfoDao;
import cn.evralin.qianbaikuai.network.dao.thirdinfo.GetWeiboInfoDao;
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
 * 第三方登录绑定手机页
 */

public class PhoneAuthActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = PhoneAuthActivity.class.getSimpleName();
    private EditText phoneEt;
    private EditText vcodeEt;
    private TextView vcodeTv;
    private TextView cannotReceiveTv;
    private SmsCodeViewHelper smsCodeViewHelper;
    /**
     * Read from the intent in initUI and sent with the bind request; channel also selects which
     * third-party profile request runs after binding.
     */
    private String openId;
    private String channel; //第三方标志
    /**
     * These three profile URLs come from intent extras and stay null when absent; only the one
     * matching channel is used.
     */
    private String wchatUrl = null;
    private String weiboUrl = null;
    private String qqUrl = null;

    /**
     * First step of the chain, handling the bind response. setToastInfo(false) is set on it, and
     * the failure toasts below are shown by the handler itself.
     */
    private VolleyListenerHelper bindListener = new VolleyListenerHelper(){

        @Override
        public void handleSuccess(JSONObject oriData,
                                  ServerResponse response) {
            hideBaseProgressBar();
            LogUtil.i(TAG,"绑定oriData="+oriData);
            // The session is read whenever data is present, even if isSuccess is false. So the
            // set-password branch below runs after LoginHelper has already stored the session and
            // phone.
            if(response.data != null){
                String sessionId = response.data.optJSONObject("session").optString("sid");
                String userId = response.data.optJSONObject("session").optString("userId");
                LogUtil.i(TAG,"userId="+userId);
                LoginHelper.processLoginSuccessResult(PhoneAuthActivity.this, sessionId, userId, phoneEt.getText().toString());

                // Only "WECHAT", "WEIBO" and "QQ" trigger a profile request; any other channel
                // fetches nothing. Each DAO gets a null listener, so its result is not handled on
                // this page.
                if(channel.equals("WECHAT")){
                    GetWchatInfoDao dao = new GetWchatInfoDao(PhoneAuthActivity.this,null);
                    dao.getWchatInfo(wchatUrl);
                }else if(channel.equals("WEIBO")){
                    GetWeiboInfoDao dao = new GetWeiboInfoDao(PhoneAuthActivity.this,null);
                    dao.getWeiboInfo(weiboUrl);
                }else if(channel.equals("QQ")){
                    GetQqInfoDao dao = new GetQqInfoDao(PhoneAuthActivity.this,null);
                    dao.getQqInfo(qqUrl);
                }
            }
            //设置过密码的自动登录，没设置过密码的提示设置密码
            if(response.isSuccess){
                // Success starts the user info, then config, then navigation chain.
                getUserInfo();
            }else{
                // The error code is read from the raw JSON. optString returns an empty string when
                // the key is missing, so that case falls through to the data checks.
                String error = oriData.optString("error");
                if(error.equals("E03010075")){
                    Toast.makeText(PhoneAuthActivity.this,"该手机号已被绑定，请勿重复绑定", Toast.LENGTH_SHORT).show();
                } else if(error.equals("E00060002")){
                    Toast.makeText(PhoneAuthActivity.this, "验证码不正确", Toast.LENGTH_SHORT).show();
                } else if(response.data == null){
                    // No session came back: the binding failed, and no account waits for a password.
                    Toast.makeText(PhoneAuthActivity.this, response.msg, Toast.LENGTH_SHORT).show();
                } else{
                    // A failed bind that still returned a session marks the account as having no
                    // password and opens the third-party password page. finish() drops this page
                    // from the back stack.
                    AccountUtils.saveAccountExits(PhoneAuthActivity.this,false);
                    Intent intent = new Intent(PhoneAuthActivity.this, SetPwdThirdAuthActivity.class);
                    startActivity(intent);
                    finish();
                }
            }

        }

        @Override
        public void handleFail(VolleyError error) {
            // Network failures only hide the progress bar; no toast is shown here.
            hideBaseProgressBar();
        }

    }.setToastInfo(false);

    /**
     * Second step: a successful user-info response requests the config, and any other outcome ends
     * the chain with the progress bar hidden.
     */
    private VolleyListenerHelper mUserInfoListener = new VolleyListenerHelper(){

        @Override
        public void handleSuccess(JSONObject oriData,
                                  ServerResponse response) {
            hideBaseProgressBar();
            if(response.isSuccess){
                //获取配置信息
                GetConfigDao dao = new GetConfigDao(mConfigListener);
                dao.getConfig();
            }
        }

        @Override
        public void handleFail(VolleyError error) {
            hideBaseProgressBar();
        }

    };

    /**
     * Last step: after config loads, it broadcasts the login event, requires gesture verification,
     * and creates LockPatternUtils before the saved-pattern check reads it through AppContext.
     */
    private VolleyListenerHelper mConfigListener = new VolleyListenerHelper(){

        @Override
        public void handleSuccess(JSONObject oriData,
                                  ServerResponse response) {
            hideBaseProgressBar();
            if(response.isSuccess){
                AppStatusManager.getInstance().notifyEvent(AppStatusManager.StatusChangedEvent.TYPE_USER_LOGIN,0);
                LockPatternUtils.needGesture = true;//需要输入手势密码验证
                new LockPatternUtils(PhoneAuthActivity.this); // 将LockPatternUtils类提前初始化
                Intent intent = new Intent();
                LogUtil.i(TAG,"手势密码是否存在="+ AppContext.getContext().getLockPatternUtils().savedPatternExists());
                // With a saved gesture pattern the user goes straight to the main tabs; otherwise
                // GestureEditActivity opens to create one. Both branches finish this page.
                if(AppContext.getContext().getLockPatternUtils().savedPatternExists()) {
                    intent.setClass(PhoneAuthActivity.this, MainTabActivity.class);
                    finish();
                }else {
                    intent.setClass(PhoneAuthActivity.this, GestureEditActivity.class);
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
        setContentView(R.layout.lay_act_phone_auth);
        getBaseActivityHelper().init(true, R.string.str_auth_vertify, null , -1);
        initUI();
        ClearEditTextUtil.ClearEditText(null, null, this, phoneEt);
    }

    /**
     * Intent extras are read before the views are found, so a null extra leaves the matching field
     * null rather than failing here.
     */
    private void initUI(){
        Intent intent = getIntent();
        channel = intent.getStringExtra("channel");
        openId = intent.getStringExtra("openid");
        wchatUrl = intent.getStringExtra("wchat_url");
        weiboUrl = intent.getStringExtra("weibo_url");
        qqUrl = intent.getStringExtra("qq_url");
        phoneEt = (EditText)findViewById(R.id.phone);
        vcodeEt = (EditText)findViewById(R.id.vcode);
        vcodeTv = (TextView)findViewById(R.id.getVcode);
        cannotReceiveTv = (TextView)findViewById(R.id.cannotReceive);
        // One helper drives both the get-code and cannot-receive links; onClick passes it the
        // phone text.
        smsCodeViewHelper = new SmsCodeViewHelper(this,vcodeTv,cannotReceiveTv,"fluxCode");
        vcodeTv.setOnClickListener(this);
        cannotReceiveTv.setOnClickListener(this);
        findViewById(R.id.next).setOnClickListener(this);
    }

    /**
     * Checks the phone first and the code second, so only the first invalid field gets a toast and
     * no request is sent.
     */
    private boolean checkInputValid(){
        if(!StringUtil.isMatchPhone(phoneEt.getText().toString())){
            Toast.makeText(this, R.string.str_input_error_phone, Toast.LENGTH_SHORT).show();
            return false;
        }else if(!StringUtil.isMatchVcode(vcodeEt.getText().toString())){
            Toast.makeText(this, R.string.str_input_error_vcode, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cannotReceive:
                // The cannot-receive link asks for a "voice" code and getVcode asks for "sms".
                // Neither validates the phone text before sending.
                smsCodeViewHelper.sendAuthCode(phoneEt.getText().toString(),"voice");
                break;
            case R.id.next:
                if(checkInputValid()){
                    // Starts from the common request map and adds the third-party id, channel,
                    // phone as username and the entered code.
                    HashMap<String, Object> params = Utility.getRequestCommonInfoMap();
                    params.put("openId", openId);
                    params.put("channel", channel);//"WECHAT","WEIBO","QQ"
                    params.put("username", phoneEt.getText().toString());
                    params.put("smsCode", vcodeEt.getText().toString());
                    LogUtil.i(TAG,"---------------------------------params="+params);
                    // The POST is dispatched asynchronously and its response lands in
                    // bindListener, which hides the progress bar shown just after.
                    BaseJsonDao<ServerResponse> dao = new BaseJsonDao("https://api.lending.example/userproduct/api/3.0.0/user/bindThirdAuth",
                            Request.Method.POST, true, bindListener, params);
                    dao.requestDataAsync();
                    showBaseProgressBar();
                }
                break;
            case R.id.getVcode:
                smsCodeViewHelper.sendAuthCode(phoneEt.getText().toString(),"sms");
                break;
            default:
                break;
        }
    }

    /**
     * Shows the progress bar again because bindListener hid it before calling here;
     * mUserInfoListener hides it in every outcome.
     */
    private void getUserInfo(){
        GetUserInfoDao dao = new GetUserInfoDao(mUserInfoListener);
        dao.getUserInfo();
        showBaseProgressBar();
    }
}
