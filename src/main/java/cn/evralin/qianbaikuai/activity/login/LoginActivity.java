/*
 * Drives the login screen: password login posts the typed account to the login endpoint, while the
 * three social buttons run a Umeng OAuth flow whose openId and channel are posted to the
 * third-party login endpoint. On success, both paths store the session through LoginHelper. They
 * then chain three callbacks in order: user info, then config, then a jump to the main tabs or to
 * gesture setup, depending on whether a pattern is saved. A non-success third-party reply instead
 * hands channel, openId and the three profile URLs to PhoneAuthActivity. The fields channel,
 * openId and the profile URLs are written in onComplete and read later by authListener.
 */
package cn.evralin.qianbaikuai.activity.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.evralin.qianbaikuai.AppContext;
import cn.evralin.qianbaikuai.MainTabActivity;
import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.activity.gesture.GestureEditActivity;
import cn.evralin.qianbaikuai.activity.gesture.view.LockPatternUtils;
import cn.evralin.qianbaikuai.base.BaseActivity;
import cn.evralin.qianbaikuai.network.dao.BaseJsonDao;
import cn.evralin.qianbaikuai.network.dao.GetConfigDao;
import cn.evralin.qianbaikuai.network.dao.GetUserInfoDao;
import cn.evralin.qianbaikuai.network.dao.ServerResponse;
import cn.evralin.qianbaikuai.network.dao.VolleyListenerHelper;
import cn.evralin.qianbaikuai.network.dao.log.ButtonLogDao;
import cn.evralin.qianbaikuai.network.dao.log.EnterUILogDao;
import cn.evralin.qianbaikuai.network.dao.log.ExitUILogDao;
import cn.evralin.qianbaikuai.network.dao.log.SubmitLogDao;
import cn.evralin.qianbaikuai.network.dao.thirdinfo.GetQqInfoDao;
import cn.evralin.qianbaikuai.network.dao.thirdinfo.GetWchatInfoDao;
import cn.evralin.qianbaikuai.network.dao.thirdinfo.GetWeiboInfoDao;
import cn.evralin.qianbaikuai.utils.AppStatusManager;
import cn.evralin.qianbaikuai.utils.ClearEditTextUtil;
import cn.evralin.qianbaikuai.utils.DeviceUtil;
import cn.evralin.qianbaikuai.utils.LogUtil;
import cn.evralin.qianbaikuai.utils.StringUtil;
import cn.evralin.qianbaikuai.utils.Utility;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * 登录
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private final static String TAG = LoginActivity.class.getSimpleName();
    private static final String PAGE = "Login";
    /**
     * Intent extra key that mConfigListener sets to true when it sends the user to
     * GestureEditActivity.
     */
    public static final String FROM_LOGIN = "fromLogin";

    /**
     * Request code for the sign-up screen; onActivityResult finishes this activity when that
     * request returns RESULT_OK.
     */
    private static final int REQUEST_CODE_SIGNUP = 0;
    private ImageView skip;
    private EditText accountEt, passwordEt;
    private TextView forgetTv, loginTv;
    private ImageView signup;
    private ImageView qq,wchat,weibo;
    private UMShareAPI mShareAPI;

    /**
     * Channel values sent to the third-party login endpoint and passed on as the LOGIN_CHANNEL
     * extra; authListener compares channel against them to pick which profile service to query.
     */
    public static final String LOGIN_WECHAT = "WECHAT";
    public static final String LOGIN_WEIBO = "WEIBO";
    public static final String LOGIN_QQ = "QQ";
    public static final String LOGIN_OPENID = "openid";
    public static final String LOGIN_CHANNEL = "channel";

    /**
     * Set by umAuthListener.onComplete and read by authListener, so they hold the most recent
     * OAuth result; both stay null until an authorization completes.
     */
    private String channel;
    private String openId;


    /**
     * Extra keys for passing the three profile-request URLs to PhoneAuthActivity when third-party
     * login does not succeed.
     */
    public static final String WCHAT_URL = "wchat_url";
    public static final String WEIBO_URL = "weibo_url";
    public static final String QQ_URL = "qq_url";
    /**
     * All three are rebuilt on every onComplete, whichever platform authorized; on success
     * authListener requests only the one matching channel, while on failure all three are
     * forwarded.
     */
    private String qqUrl;
    private String weiboUrl;
    private String wchatUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_act_login);
        getBaseActivityHelper().init(true, R.string.str_login, null, -1);
        initUI();
        bindView();
        // Kept for both onClick, which starts OAuth through it, and onActivityResult, which
        // forwards results to it.
        mShareAPI = UMShareAPI.get( this );
        LogUtil.i(TAG,"mShareAPI1="+mShareAPI);
        ClearEditTextUtil.ClearEditText(PAGE, "username", this, accountEt, true);
        ClearEditTextUtil.ClearEditText(PAGE, "password", this, passwordEt, true);
    }

    private void initUI() {
        skip = (ImageView) findViewById(R.id.skip);
        accountEt = (EditText) findViewById(R.id.account);
        passwordEt = (EditText) findViewById(R.id.pwd);
        forgetTv = (TextView) findViewById(R.id.forget_pwd);
        loginTv = (TextView) findViewById(R.id.login);
        signup= (ImageView) findViewById(R.id.signup);
        wchat= (ImageView) findViewById(R.id.wchat);
        qq= (ImageView) findViewById(R.id.qq);
        weibo= (ImageView) findViewById(R.id.weibo);
        skip.setOnClickListener(this);
        forgetTv.setOnClickListener(this);
        loginTv.setOnClickListener(this);
        signup.setOnClickListener(this);
        wchat.setOnClickListener(this);
        qq.setOnClickListener(this);
        weibo.setOnClickListener(this);
    }

    /**
     * Prefills the account field from a "username" extra. When that extra is non-empty, the skip
     * button is hidden, which also makes onKeyDown treat Back as a jump to MainTabActivity.
     */
    private void bindView() {
        Intent intent = getIntent();
        if (intent.getStringExtra("username") != null && intent.getStringExtra("username").length() > 0) {
            String username = intent.getStringExtra("username");
            accountEt.setText(username);
            skip.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by comparing the clicked view with the stored references; every branch except
        // password login first sends a button log, while login() sends a submit log instead.
        if (v == skip) {
            new ButtonLogDao(this).getButtonLog(PAGE, "closeLogin");
            Intent intent = new Intent();
            intent.setClass(this, MainTabActivity.class);
            startActivity(intent);
            finish();
        } else if (v == loginTv) {
            if (checkInputValid(this, accountEt, passwordEt, null)) {
                login();//登录
            }
        } else if (v == forgetTv) {
            new ButtonLogDao(this).getButtonLog(PAGE, "loginUiToForgetPwd");
            Intent intent = new Intent();
            intent.setClass(this, ForgetPwdActivity.class);
            startActivity(intent);
        } else if (v == signup) {
            new ButtonLogDao(this).getButtonLog(PAGE, "loginUiToSignUp");
            Intent intent = new Intent();
            intent.setClass(this, SignUpActivity.class);
            startActivityForResult(intent, REQUEST_CODE_SIGNUP);
            finish();
        } else if (v == wchat) {
            new ButtonLogDao(this).getButtonLog(PAGE, "wechatLogin");
            SHARE_MEDIA platform = SHARE_MEDIA.WEIXIN;
            // All three social buttons share umAuthListener; the SHARE_MEDIA value chosen here is
            // what onComplete later maps to a channel.
            mShareAPI.doOauthVerify( this, platform, umAuthListener);
        } else if (v == qq) {
            new ButtonLogDao(this).getButtonLog(PAGE, "qqLogin");
            SHARE_MEDIA platform = SHARE_MEDIA.QQ;
            mShareAPI.doOauthVerify( this, platform, umAuthListener);
            LogUtil.i(TAG,"mShareAPI2="+mShareAPI);
        } else if (v == weibo) {
            new ButtonLogDao(this).getButtonLog(PAGE, "weiboLogin");
            SHARE_MEDIA platform = SHARE_MEDIA.SINA;
            mShareAPI.doOauthVerify( this, platform, umAuthListener);
        }

    }

    private UMAuthListener umAuthListener = new UMAuthListener() {


        // Picks the openId key per platform: Sina returns it as "uid", while WeChat and QQ use
        // "openid".
        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            Set<String> keySet = data.keySet();
            for (String key: keySet) {
                LogUtil.i(TAG, "key===="+key);
            }
            // Common request fields come from Utility; openId and channel are added on top.
            HashMap<String, Object> params = Utility.getRequestCommonInfoMap();
            LogUtil.i(TAG,"platform.toString()="+platform.toString());
            // Matches on the enum's string form; a platform outside these three leaves openId and
            // channel as they were from any earlier authorization.
            if(platform.toString().equals("SINA")){
                openId =data.get("uid");
                channel =LOGIN_WEIBO;
            }else if(platform.toString().equals("WEIXIN")){
                openId =data.get("openid");
                channel =LOGIN_WECHAT;
            }else if(platform.toString().equals("QQ")){
                openId =data.get("openid");
                channel =LOGIN_QQ;
            }
            //设置额以外请求参数
            params.put("openId", openId);
            params.put("channel", channel);
            LogUtil.i(TAG,"---------------------------------params="+params);
            // Posts openId and channel with the common fields; the reply goes to authListener,
            // which hides the progress bar shown just below.
            BaseJsonDao dao = new BaseJsonDao("https://api.lender.example/userproduct/api/3.0.0/user/thirdAuthLogin", Request.Method.POST, true, authListener, params);
            dao.requestDataAsync();
            showBaseProgressBar();
            // Built from the same token map whatever the platform, so a key absent for this
            // platform is concatenated as the text "null".
            wchatUrl = "https://api.weixin.qq.com/sns/userinfo?access_token=" + data.get("access_token") + "&openid=" + data.get("openid");
            weiboUrl = "https://api.weibo.com/2/users/show.json?access_token=" + data.get("access_token") + "&uid=" + data.get("uid");
            // Signs the QQ user-info request from the same openid, token and local IP that go into
            // qqParams.
            String sig=getSig(data)
                    ;
            // Query for the QQ user-info call; sig is already URL-encoded by getSig, so it is
            // appended as is.
            String qqParams = "?appid=YOUR_QQ_APP_ID&format=json&openkey="
                    +data.get("access_token")+"&openid="+data.get("openid")+"&sig="+sig+
                    "&pf=qzone&userip="+ DeviceUtil.getLocalIpAddress();
            qqUrl = "http://openapi.tencentyun.com/v3/user/get_info" + qqParams;

        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
            // Only a short toast: no request is sent, so openId and channel keep their previous
            // values.
            Toast.makeText(getApplicationContext(),"授权失败",Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {

        }
    };
    /**
     * On success, stores the session, starts the matching profile fetch and the user-info chain. A
     * reply with isSuccess false sends the user to PhoneAuthActivity with everything gathered in
     * onComplete.
     */
    private VolleyListenerHelper  authListener=new VolleyListenerHelper() {

        @Override
        public void handleSuccess(JSONObject oriData, ServerResponse response) {
            hideBaseProgressBar();
            LogUtil.i(TAG, "第三方绑定oriData=" + oriData);
            if (response.isSuccess) {
                String sessionId = response.data.optJSONObject("session").optString("sid");
                String userId = response.data.optJSONObject("session").optString("userId");
                // Unlike password login, the username comes from the server reply here, since no
                // account was typed.
                String userName = response.data.optString("username");
                LogUtil.i(TAG,"userId="+userId+",userName="+userName);
                LoginHelper.processLoginSuccessResult(LoginActivity.this, sessionId, userId, userName);
                //获取第三方个人资料
                if(channel.equals(LOGIN_WECHAT)){
                    new GetWchatInfoDao(LoginActivity.this, null).getWchatInfo(wchatUrl);
                }else if(channel.equals(LOGIN_WEIBO)){
                    new GetWeiboInfoDao(LoginActivity.this, null).getWeiboInfo(weiboUrl);
                }else if(channel.equals(LOGIN_QQ)) {
                    new GetQqInfoDao(LoginActivity.this, null).getQqInfo(qqUrl);
                }
                getUserInfo();//获取个人资料

            } else {
                // Any non-success reply lands here; this screen finishes, so PhoneAuthActivity
                // receives the full OAuth context as extras.
                Intent intent=new Intent(LoginActivity.this,PhoneAuthActivity.class);
                intent.putExtra(LOGIN_CHANNEL,channel);
                intent.putExtra(LOGIN_OPENID,openId);
                intent.putExtra(WCHAT_URL,wchatUrl);
                intent.putExtra(WEIBO_URL,weiboUrl);
                intent.putExtra(QQ_URL,qqUrl);
                startActivity(intent);
                finish();
            }
        }

        @Override
        public void handleFail(VolleyError error) {
            hideBaseProgressBar();
        }

    }.setToastInfo(false);

    /**
     * Checks phone, then password, then vcode, and stops at the first failure, so at most one
     * toast is shown. A null view skips its check; onClick passes vcodeTv as null, so only phone
     * and password are validated there.
     */
    private boolean checkInputValid(Context context, TextView phoneTv, TextView pwdTv, TextView vcodeTv) {
        boolean result = true;
        if (phoneTv != null && !StringUtil.isMatchPhone(phoneTv.getText().toString())) {
            Toast.makeText(context, R.string.str_input_error_phone, Toast.LENGTH_SHORT).show();
            result = false;
        } else if (pwdTv != null && !StringUtil.isMatchPassword(pwdTv.getText().toString())) {
            Toast.makeText(context, R.string.str_input_error_pwd_login, Toast.LENGTH_SHORT).show();
            result = false;
        } else if (vcodeTv != null && !StringUtil.isMatchVcode(vcodeTv.getText().toString())) {
            Toast.makeText(context, R.string.str_input_error_vcode, Toast.LENGTH_SHORT).show();
            result = false;
        }
        return result;
    }

    /**
     * Captured in login() when the request is sent, and read by mLoginListener, which does not
     * parse a username from the reply.
     */
    private String userName = null;

    private void login() {
        new SubmitLogDao(this).getSubmitLog(PAGE, "login");
        userName = accountEt.getText().toString();
        HashMap<String, Object> params = Utility.getRequestCommonInfoMap();
        params.put("username", accountEt.getText().toString());
        params.put("password", passwordEt.getText().toString());
        BaseJsonDao dao = new BaseJsonDao("https://api.lender.example/userproduct/api/3.0.0/user/login", Request.Method.POST, true, mLoginListener, null, params);
        dao.requestDataAsync();
        showBaseProgressBar();
    }

    /**
     * Password-login reply. On success, stores the session under the typed name and starts the
     * user-info then config chain; a non-success reply only hides the progress bar and leaves the
     * user here.
     */
    private VolleyListenerHelper mLoginListener = new VolleyListenerHelper() {

        @Override
        public void handleSuccess(JSONObject oriData, ServerResponse response) {
            hideBaseProgressBar();
            if (response.isSuccess) {
                LogUtil.i(TAG,"-----------------------------------chengg00");
                String sessionId = response.data.optJSONObject("session").optString("sid");
                String userId = response.data.optJSONObject("session").optString("userId");
                LoginHelper.processLoginSuccessResult(LoginActivity.this, sessionId, userId, userName);
                getUserInfo();//获取个人资料

            }
        }

        @Override
        public void handleFail(VolleyError error) {
            hideBaseProgressBar();
        }

    };

    /**
     * Shared second step for both login paths; it shows the progress bar again, and
     * mUserInfoListener hides it on success or failure.
     */
    private void getUserInfo() {
        GetUserInfoDao dao = new GetUserInfoDao(mUserInfoListener);
        dao.getUserInfo();
        showBaseProgressBar();
    }

    /**
     * Only a successful user-info reply moves on to fetching config; otherwise the chain stops
     * with the user still on this screen.
     */
    private VolleyListenerHelper mUserInfoListener = new VolleyListenerHelper() {

        @Override
        public void handleSuccess(JSONObject oriData, ServerResponse response) {
            hideBaseProgressBar();
            if (response.isSuccess) {
                LogUtil.i(TAG,"-----------------------------------chengg11");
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
     * Final step: broadcasts the login event and chooses the next screen from the saved-pattern
     * state.
     */
    private VolleyListenerHelper mConfigListener = new VolleyListenerHelper() {

        @Override
        public void handleSuccess(JSONObject oriData, ServerResponse response) {
            hideBaseProgressBar();
            if (response.isSuccess) {
                AppStatusManager.getInstance().notifyEvent(AppStatusManager.StatusChangedEvent.TYPE_USER_LOGIN, 0);
                // needGesture is set before a LockPatternUtils is constructed; that new instance
                // is not kept, and the saved-pattern check below goes through the one held by
                // AppContext.
                LockPatternUtils.needGesture = true;
                new LockPatternUtils(LoginActivity.this);
                Intent intent = new Intent();
                LogUtil.i(TAG,"手势密码是否存在="+AppContext.getContext().getLockPatternUtils().savedPatternExists());
                if (AppContext.getContext().getLockPatternUtils().savedPatternExists()){
                    intent.setClass(LoginActivity.this, MainTabActivity.class);
                    // finish() only marks this activity to close, so the startActivity call after
                    // the branch still launches the chosen screen.
                    finish();
                }else {
                    intent.setClass(LoginActivity.this, GestureEditActivity.class);
                    intent.putExtra(FROM_LOGIN, true);
                    finish();
                }
                LogUtil.i(TAG,"-----------------------------------chengg22");
                startActivity(intent);
            }
        }

        @Override
        public void handleFail(VolleyError error) {
            hideBaseProgressBar();
        }

    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the sign-up request is handled here. Every result, including that one, is then also
        // forwarded to UMShareAPI, through which the OAuth flows started in onClick report back.
        switch (requestCode) {
            case REQUEST_CODE_SIGNUP:
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;
        }
        mShareAPI.onActivityResult( requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A hidden skip button means the screen was opened with a prefilled username. Back then
        // opens MainTabActivity and finishes, and the super call still runs afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK && skip.getVisibility() == View.GONE) {
            LogUtil.i(TAG, "lala");
            startActivity(new Intent(LoginActivity.this, MainTabActivity.class));
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 计算腾讯开放平台接口的签名
     * sig = base64(hmac_sha1(key, 待签名字符串))，结果再做URL编码
     *
     * @param data 授权返回的数据
     * @return 签名
     */
    private String getSig(Map<String, String> data) {
        // Builds the source string as method, encoded path and encoded params joined by "&". The
        // params here are in alphabetical key order (appid, format, openid, openkey, pf, userip),
        // while qqParams in onComplete lists openkey before openid.
        String qqUrlUrl = URLEncoder.encode("/v3/user/get_info");
        String qqParamsExceptSig = "appid=YOUR_QQ_APP_ID&format=json&openid=" + data.get("openid") + "&openkey=" + data.get("access_token") + "&pf=qzone&userip=" + DeviceUtil.getLocalIpAddress();
        String qqParamsExceptSigUrl = URLEncoder.encode(qqParamsExceptSig);
        // This double-encoded form is only logged; the signed string uses the single-encoded
        // qqParamsExceptSigUrl.
        String qqParamsUrl = URLEncoder.encode(qqParamsExceptSigUrl);
        LogUtil.i(TAG,"qqParamsUrl="+qqParamsUrl);
        String url = "GET&" + qqUrlUrl + "&" + qqParamsExceptSigUrl;
        String encryptKey = "YOUR_QQ_APP_KEY&";
        String sigBase64 = Base64.encodeToString(DeviceUtil.HmacSHA1Encrypt(url, encryptKey),
                Base64.DEFAULT);
        LogUtil.i(TAG, "sigBase64=" + sigBase64);
        // trim removes the line break that Base64.DEFAULT appends before URL-encoding, so the
        // result can go straight into the qqParams query.
        String sig = URLEncoder.encode(sigBase64.trim());
        LogUtil.i(TAG, "sig=" + sig);
        return sig;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including returns from other screens, so each sends an enter-page
        // log.
        new EnterUILogDao(this).getEnterUILog(PAGE);
    }

    @Override
    public void finish() {
        super.finish();
        new ExitUILogDao(this).getExitUILog(PAGE);
    }

}
