/*
 * Drives a "get code" TextView for sending verification codes. For the listed code types it first
 * checks the phone number, and voice codes need a confirmation dialog before SendAuthCodeDao is
 * asked to send. On success the label turns into a one-second countdown driven by UIHandler
 * messages. During the countdown the text view, and the voice view if given, are disabled. When it
 * reaches 0 the original label is restored and the views are enabled again. lastRequestTime is
 * static, so the 60-second cooldown is shared by every instance, and the three-argument
 * constructor resumes any cooldown still running.
 */
package cn.evralin.qianbaikuai.activity;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.base.BaseActivity;
import cn.evralin.qianbaikuai.network.dao.SendAuthCodeDao;
import cn.evralin.qianbaikuai.utils.StringUtil;
import cn.evralin.qianbaikuai.utils.SystemTimeUtil;
import cn.evralin.qianbaikuai.widget.MaterialDialogBuilder;

import com.afollestad.materialdialogs.MaterialDialog;

import java.lang.ref.WeakReference;

/**
 * 描述：验证码helper帮助类
 *
 */
public class SmsCodeViewHelper {

    private static final String TAG = "SmsCodeViewHelper";

    public static final int MSG_REFRESH_VALIDATE_SMS_CODE_COUNTDOWN = 0;

    private BaseActivity activity;
    private TextView textView;
    private TextView voiceView;
    private String type;
    private UIHandler mHandler;

    /**
     * Captured at construction, this is the label that is restored when the countdown reaches 0.
     */
    private String textViewContent;

    /**
     * Set only after a successful send, and shared by all instances in the process.
     */
    private static long lastRequestTime = 0;

    private static final int TIME_INTERVAL = 60;

    /**
     * Accepts an optional voice view, but unlike the three-argument constructor it does not resume
     * a running cooldown.
     */
    public SmsCodeViewHelper(BaseActivity mActivity, TextView mTextView, TextView mVVoiceView, String userType) {
        activity = mActivity;
        textView = mTextView;
        if (mVVoiceView != null) {
            voiceView = mVVoiceView;
        }
        type = userType;
        mHandler = new UIHandler(mActivity);
        textViewContent = mTextView.getText().toString();
    }

    public SmsCodeViewHelper(BaseActivity mActivity, TextView mTextView, String userType) {
        activity = mActivity;
        textView = mTextView;
        type = userType;
        mHandler = new UIHandler(mActivity);
        textViewContent = mTextView.getText().toString();

        // Gives the remaining cooldown in whole seconds. For example, 25 000 ms past gives 60 - 25
        // = 35, so the view starts out disabled and counts down from 35.
        int remainSecond = (int) (TIME_INTERVAL - SystemTimeUtil.getPastTime(lastRequestTime) / 1000);
        if (remainSecond > 0) {
            textView.setEnabled(false);
            refreshValiateSMSCodeCountdown(remainSecond);
        }
    }

    /**
     * On success it disables the views, starts the 60-second countdown and records the send time.
     * On failure it only hides the progress bar, so the views stay enabled and the user can retry.
     */
    private SendAuthCodeDao.AuthListener listener = new SendAuthCodeDao.AuthListener() {
        @Override
        public void onSuccess(String message) {
            activity.hideBaseProgressBar();
            textView.setEnabled(false);
            if (voiceView != null) {
                voiceView.setEnabled(false);
            }
            refreshValiateSMSCodeCountdown(TIME_INTERVAL);
            lastRequestTime = SystemTimeUtil.getCurrentTimeMillis();
        }

        @Override
        public void onFail(String message) {
            activity.hideBaseProgressBar();
        }
    };

    /**
     * Field initializers run in textual order, so listener must be declared above this line;
     * otherwise the dao would receive null.
     */
    private SendAuthCodeDao dao = new SendAuthCodeDao(listener);

    /**
     * The phone is validated only for the seven listed types; any other type is sent without a
     * check. A null type throws here.
     */
    public void sendAuthCode(final String phone, final String sendType) {
        //手机验证码校验
        if (type.equals("registerCode") || type.equals("changePhoneCode")
                || type.equals("forgetPasswordCode") || type.equals("phoneServiceCode")
                || type.equals("taobaoCode") || type.equals("jingdongCode")
                || type.equals("fluxCode")) {
            if (!StringUtil.isMatchPhone(phone)) {
                Toast.makeText(activity, R.string.str_wrong_phone_des, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Calling equals on the literal avoids a NullPointerException when sendType is null. For
        // voice, the request and progress bar start only if the user confirms.
        if ("voice".equals(sendType)) {
            MaterialDialog.Builder dialogBuilder = new MaterialDialogBuilder(activity);
            dialogBuilder.title(R.string.str_voice_code_title)
                    .content(R.string.str_voice_code_content)
                    .positiveText(R.string.str_confirm)
                    .cancelable(true)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            super.onPositive(dialog);
                            dao.getCode(phone, type, sendType);
                            activity.showBaseProgressBar();
                        }
                    })
                    .build().show();

        } else {
            dao.getCode(phone, type, sendType);
            activity.showBaseProgressBar();
        }

    }

    /**
     * Shows the current value and posts it to the handler one second later; the handler then calls
     * back here with the value minus one. From 3 the label shows 3, 2, 1, 0 and is restored about
     * 4 seconds later; from 60 it takes about 61 seconds.
     */
    public void refreshValiateSMSCodeCountdown(int time) {
        textView.setText(activity.getString(R.string.str_resend_des, String.valueOf(time)));
        Message msg = new Message();
        msg.what = MSG_REFRESH_VALIDATE_SMS_CODE_COUNTDOWN;
        msg.arg1 = time;
        mHandler.sendMessageDelayed(msg, 1000);
    }

    /**
     * Holds the activity weakly, so a pending countdown message does not keep a closed screen
     * alive.
     */
    public class UIHandler extends Handler {
        private WeakReference<Activity> mActivity;

        public UIHandler(Activity activity) {
            mActivity = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // A gone or finishing activity stops the chain, and the label keeps its last countdown
            // text.
            if (msg.what != MSG_REFRESH_VALIDATE_SMS_CODE_COUNTDOWN || mActivity.get() == null || mActivity.get().isFinishing()) {
                return;
            }

            // Zero ends the countdown, so no further message is posted.
            if (msg.arg1 == 0) {
                textView.setText(textViewContent);
                textView.setEnabled(true);
                if (voiceView != null) {
                    voiceView.setEnabled(true);
                }
            } else {
                refreshValiateSMSCodeCountdown(msg.arg1 - 1);
            }
        }
    }
}
