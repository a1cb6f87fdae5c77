package cn.evralin.qianbaikuai.activity.llzf.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import cn.evralin.qianbaikuai.utils.LogUtil;

import stubs.llpay.LlPayStandIn;

/**
 * Starts a LianLian payment and hands the result back through the caller's Handler: a Message
 * with {@code what} as given and {@code obj} the result JSON string ({@code ret_code},
 * {@code ret_msg}, {@code result_pay}). The SDK itself is the stand-in in stubs/sdk, which never
 * really pays.
 */
public class MobileSecurePayer {
    private static final String TAG = "MobileSecurePayer";

    /**
     * @param content  the order, as BaseHelper.toJSONString(PayOrder)
     * @param handler  receives the result; it is posted, never delivered inside this call
     * @param what     the Message's what
     * @param activity the screen paying; nothing is started for a finishing one
     * @param isTestMode the SDK's test-environment flag
     * @return whether the payment was started
     */
    public boolean pay(final String content, final Handler handler, final int what, Activity activity, boolean isTestMode) {
        if (handler == null || activity == null || activity.isFinishing()) {
            return false;
        }
        LogUtil.i(TAG, "pay testMode=" + isTestMode);
        // The result is queued on the caller's handler, so it arrives after pay() has returned,
        // as a real payment's would.
        String result = LlPayStandIn.pay(content);
        handler.sendMessage(handler.obtainMessage(what, result));
        return true;
    }
}
