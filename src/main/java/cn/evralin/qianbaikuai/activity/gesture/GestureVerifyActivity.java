/*
 * Checks a drawn pattern against the stored one and acts on the mode the screen was opened in.
 * bindView reads the needReset and needClose intent extras. needReset opens GestureEditActivity,
 * needClose clears the stored lock, and with neither the app unlocks, reports a login event to
 * AppStatusManager and opens the main tab screen. Wrong drawings of four or more cells count
 * toward a limit of five; the fifth clears the lock and sends the user to LoginActivity with the
 * stored phone number. Each onResume also starts an asynchronous user-info request whose response
 * is only logged.
 */
package cn.evralin.qianbaikuai.activity.gesture;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import cn.evralin.qianbaikuai.AppContext;
import cn.evralin.qianbaikuai.MainTabActivity;
import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.account.AccountUtils;
import cn.evralin.qianbaikuai.activity.gesture.view.LockPatternUtils;
import cn.evralin.qianbaikuai.activity.gesture.view.LockPatternView;
import cn.evralin.qianbaikuai.activity.login.LoginActivity;
import cn.evralin.qianbaikuai.base.BaseActivity;
import cn.evralin.qianbaikuai.network.dao.BaseJsonDao;
import cn.evralin.qianbaikuai.network.dao.ServerResponse;
import cn.evralin.qianbaikuai.network.dao.VolleyListenerHelper;
import cn.evralin.qianbaikuai.utils.AppStatusManager;
import cn.evralin.qianbaikuai.utils.LogUtil;
import cn.evralin.qianbaikuai.utils.SharedPreferencesUtil;
import cn.evralin.qianbaikuai.utils.Utility;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 手势解锁密码
 */
public class GestureVerifyActivity extends BaseActivity implements
        View.OnClickListener {
    private static final String TAG = "GestureVerifyActivity";
    public static final String PARAM_PHONE_NUMBER = "PARAM_PHONE_NUMBER";
    public static final String PARAM_INTENT_CODE = "PARAM_INTENT_CODE";
    private TextView mText, mTextTip;
    private LockPatternView mLockPatternView;
    private TextView verifyPwd, otherLogin;
    private static final String KEY_FAILED_ATTEMPTS = "FAILED_ATTEMPTS";
    /**
     * Counts wrong drawings of 4 or more cells. It is kept across recreation through
     * onSaveInstanceState under KEY_FAILED_ATTEMPTS.
     */
    private int mFailedPatternAttemptsSinceLastTimeout = 0;
    private Handler mHandler = new Handler();
    private CountDownTimer mCountdownTimer = null;
    /**
     * Set from intent extras in bindView. When both are false, the screen acts as the app-entry
     * unlock.
     */
    private boolean needReset;
    private boolean needClose;
    /**
     * Read from the "phone" preference in bindView and handed to LoginActivity as the username
     * extra.
     */
    private String username;
    private VolleyListenerHelper listener = new VolleyListenerHelper() {
        @Override
        public void handleSuccess(JSONObject oriData, ServerResponse response) {
            LogUtil.i(TAG, "--------------=" + oriData);
        }

        @Override
        public void handleFail(VolleyError error) {

        }
    }.setToastInfo(false);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_act_gesture_verify);
        intUI();
        bindView();
        // Restoring the counter after onCreate means a rotation does not give back used attempts.
        if (savedInstanceState != null) {
            mFailedPatternAttemptsSinceLastTimeout = savedInstanceState.getInt(KEY_FAILED_ATTEMPTS);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_FAILED_ATTEMPTS, mFailedPatternAttemptsSinceLastTimeout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.i(TAG, "onResume");
        // A new request with the common request parameters is sent on every resume; listener
        // handles its response.
        HashMap<String, Object> param = Utility.getRequestCommonInfoMap();
        BaseJsonDao dao = new BaseJsonDao<>(
                "https://api.lender.example/userproduct/api/3.0.0/user/getInfoV3", Request.Method.GET,
                true, listener, param);
        dao.requestDataAsync();
    }

    private void intUI() {
        findViewById(R.id.back).setOnClickListener(this);
        mText = (TextView) findViewById(R.id.text);
        mTextTip = (TextView) findViewById(R.id.text_tip);
        verifyPwd = (TextView) findViewById(R.id.verify_pwd);
        mLockPatternView = (LockPatternView) findViewById(R.id.gesturepwd_create_lockview);
        otherLogin = (TextView) findViewById(R.id.other_login);
        mLockPatternView.setOnPatternListener(mChooseNewLockPatternListener);
        mLockPatternView.setTactileFeedbackEnabled(true);
        verifyPwd.setOnClickListener(this);
        otherLogin.setOnClickListener(this);

    }

    private void bindView() {
        Intent intent = getIntent();
        needReset = intent.getBooleanExtra("needReset", false);
        needClose = intent.getBooleanExtra("needClose", false);
        LogUtil.i(TAG, "needReset=" + needReset + ",needClose=" + needClose);
        // In either change mode the other-login link is hidden and the helper's first argument is
        // true. The entry unlock passes false and shows the link.
        if (needReset || needClose) {
            getBaseActivityHelper().init(true,R.string.str_vertify_gesture, null, -1);
            mText.setText("请输入原手势密码");
            otherLogin.setVisibility(View.GONE);
        } else {
            getBaseActivityHelper().init(false, R.string.str_vertify_gesture, null, -1);
            mText.setText("输入手势密码");
            otherLogin.setVisibility(View.VISIBLE);
        }

        username = SharedPreferencesUtil.getStringValue(AppContext.getContext(), "phone");
        LogUtil.i(TAG, "----------------username=" + username);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCountdownTimer != null)
            mCountdownTimer.cancel();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both this link and verify_pwd open LoginActivity and finish this screen; only
            // verify_pwd passes the stored username.
            case R.id.other_login:
                Intent i = new Intent(this, LoginActivity.class);
                startActivity(i);
                this.finish();
                break;
            case R.id.back:
                this.finish();
                break;
            case R.id.verify_pwd:
                Intent verify = new Intent(this, LoginActivity.class);
                verify.putExtra("username", username);
                startActivity(verify);
                this.finish();
                break;
        }
    }

    protected LockPatternView.OnPatternListener mChooseNewLockPatternListener = new LockPatternView.OnPatternListener() {

        public void onPatternStart() {
            mLockPatternView.removeCallbacks(mClearPatternRunnable);
        }

        public void onPatternCleared() {
            mLockPatternView.removeCallbacks(mClearPatternRunnable);
        }

        public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {

        }

        public void onPatternDetected(List<LockPatternView.Cell> pattern) {
            if (pattern == null)
                return;
            if (AppContext.getContext().getLockPatternUtils()
                    .checkPattern(pattern)) {
                new LockPatternUtils(AppContext.getContext());
                mLockPatternView
                        .setDisplayMode(LockPatternView.DisplayMode.Correct);
                Toast.makeText(GestureVerifyActivity.this, "解锁成功",
                        Toast.LENGTH_SHORT).show();
                // needReset is tested before needClose, so if both extras are true, the reset path
                // wins.
                if (needReset) {
                    Intent intent = new Intent(GestureVerifyActivity.this,
                            GestureEditActivity.class);
                    startActivity(intent);
                    finish();
                    // finish() only schedules the activity's end, so this static flag is still set
                    // afterward.
                    LockPatternUtils.needGesture=true;
                } else if (needClose) {
                    AppContext.getContext().getLockPatternUtils().clearLock();
                    LockPatternUtils.needGesture=false;
                    finish();
                } else {
                    // Entry-unlock path: reports the login event, opens the main tab screen, and
                    // records the saved account through AccountUtils.
                    showBaseProgressBar();
                    AppStatusManager.getInstance().notifyEvent(AppStatusManager.StatusChangedEvent.TYPE_USER_LOGIN, 0);
                    Intent intent = new Intent(GestureVerifyActivity.this,
                            MainTabActivity.class);
                    startActivity(intent);
                    finish();
                    AccountUtils.saveAccountExits(GestureVerifyActivity.this, true);
                }
            } else {
                mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                // A wrong drawing of fewer than four cells is shown as wrong and gets a toast, but
                // it does not count toward the limit.
                if (pattern.size() >= 4) {
                    mFailedPatternAttemptsSinceLastTimeout++;
                    // Worked example: the first failure gives retry 4 and the tip offers four more
                    // tries. The fifth failure gives retry 0, which clears the stored lock, resets
                    // needGesture and opens LoginActivity.
                    int retry = 5 - mFailedPatternAttemptsSinceLastTimeout;
                    if (retry >= 0) {
                        if (retry == 0) {
                            AppContext.getContext().getLockPatternUtils().clearLock();
                            LockPatternUtils.needGesture=false;
                            Intent intent = new Intent(GestureVerifyActivity.this, LoginActivity.class);
                            intent.putExtra("username", username);
                            startActivity(intent);
                            finish();
                        }
                        // The shake and tip also run on the retry 0 path while the activity is
                        // finishing.
                        Animation shakeAnimation = AnimationUtils.loadAnimation(
                                GestureVerifyActivity.this, R.anim.shake);
                        mTextTip.startAnimation(shakeAnimation);
                        mTextTip.setText("密码错误，还可以再输入" + retry + "次");
                        mTextTip.setTextColor(Color.RED);
                    }
                } else {
                    Toast.makeText(GestureVerifyActivity.this, "输入长度不够，请重试",
                            Toast.LENGTH_SHORT).show();
                }
                // The delayed clear is posted only below five failures, so after the fifth the
                // wrong pattern stays on screen as the activity closes.
                if (mFailedPatternAttemptsSinceLastTimeout < 5) {
                    mLockPatternView.postDelayed(mClearPatternRunnable, 1000);
                }
            }
        }
    };

    /**
     * Posted one second after a failure; onPatternStart and onPatternCleared remove it when a new
     * drawing begins or the view is cleared.
     */
    private Runnable mClearPatternRunnable = new Runnable() {
        public void run() {
            mLockPatternView.clearPattern();
        }
    };

}
