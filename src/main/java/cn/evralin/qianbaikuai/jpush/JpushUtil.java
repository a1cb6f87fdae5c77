/*
 * Connects the app to JPush. init starts the SDK, installs a notification style that uses the
 * launcher icon and the default sound, vibration and lights, and, if an account is logged in,
 * binds that account's uid as the push alias. Every alias and tag update reports to one shared
 * callback. getIntent turns a page name carried by a push into a prepared Intent from a fixed
 * table, and falls back to the home tab when the name is unknown. getAppKey and isValidTagAndAlias
 * are standalone helpers: one reads the manifest key, the other checks tag or alias text.
 */
package cn.evralin.qianbaikuai.jpush;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;
import cn.evralin.qianbaikuai.AppContext;
import cn.evralin.qianbaikuai.MainTabActivity;
import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.account.AccountUtils;
import cn.evralin.qianbaikuai.activity.auth.ContactInfoActivity;
import cn.evralin.qianbaikuai.activity.auth.IdentityInfoActivity;
import cn.evralin.qianbaikuai.activity.auth.WorkInfoActivity;
import cn.evralin.qianbaikuai.activity.homepage.ApplyLoanActivity;
import cn.evralin.qianbaikuai.activity.homepage.repay.RepayActivity;
import cn.evralin.qianbaikuai.activity.login.ForgetPwdActivity;
import cn.evralin.qianbaikuai.activity.login.LoginActivity;
import cn.evralin.qianbaikuai.activity.login.SignUpActivity;
import cn.evralin.qianbaikuai.activity.mine.accountmanager.AccountManagementActivity;
import cn.evralin.qianbaikuai.activity.mine.accountmanager.ChangePhoneActivity;
import cn.evralin.qianbaikuai.activity.mine.accountmanager.ChangePwdOldActivity;
import cn.evralin.qianbaikuai.activity.mine.bankcard.AddBankCardActivity;
import cn.evralin.qianbaikuai.activity.mine.bankcard.BankCardInfoActivity;
import cn.evralin.qianbaikuai.activity.mine.fee.FeeDescriptionActivity;
import cn.evralin.qianbaikuai.activity.mine.feedback.FeedbackActivity;
import cn.evralin.qianbaikuai.activity.mine.history.HistoryActivity;
import cn.evralin.qianbaikuai.activity.mine.message.MessageActivity;

import java.util.HashMap;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JpushUtil {
    public static final String DEFAULT_INTENT = "default";
    public final static String KEY_APP_KEY = "JPUSH_APPKEY";

    /**
     * Codes 0 and 6002 fall through with no action, and any other code builds a failure text that
     * includes the code.
     */
    private static final TagAliasCallback mAliasCallback = new TagAliasCallback() {

        @Override
        public void gotResult(final int code, final String alias, final Set<String> tags) {
            String logs;
            switch (code) {
                case 0:
                case 6002:
                    break;

                default:
                    logs = "Failed with errorCode = " + code;
            }
        }
    };

    /**
     * Filled once when the class loads, so AppContext.getContext() must already return a context
     * by then. getIntent returns these Intent instances themselves, not copies, so a change one
     * caller makes to an Intent is seen by later callers.
     */
    private static final HashMap<String, Intent> INTENT_MAP = new HashMap<String, Intent>() {
        {
            put(DEFAULT_INTENT, new Intent(AppContext.getContext(), MainTabActivity.class).putExtra("JUMP_TAB", MainTabActivity.TAB_HOME));
            // The "homepage" key carries TAB_CUSTOMER, the same as "customer"; only the default
            // entry carries TAB_HOME.
            put("homepage", new Intent(AppContext.getContext(), MainTabActivity.class).putExtra("JUMP_TAB", MainTabActivity.TAB_CUSTOMER));
            put("customer", new Intent(AppContext.getContext(), MainTabActivity.class).putExtra("JUMP_TAB", MainTabActivity.TAB_CUSTOMER));
            put("more", new Intent(AppContext.getContext(), MainTabActivity.class).putExtra("JUMP_TAB", MainTabActivity.TAB_MORE));

            put("customer_identify", new Intent(AppContext.getContext(), IdentityInfoActivity.class));
            put("customer_jobdescription", new Intent(AppContext.getContext(), WorkInfoActivity.class));
            put("customer_contact", new Intent(AppContext.getContext(), ContactInfoActivity.class));

            put("customer_debitcard", new Intent(AppContext.getContext(), BankCardInfoActivity.class));
            // This is the only entry that carries the extra_from extra, and it is set to false.
            put("customer_adddebitcard", new Intent(AppContext.getContext(), AddBankCardActivity.class).putExtra("extra_from", false));
            put("interestinfo", new Intent(AppContext.getContext(), FeeDescriptionActivity.class));
            put("pay", new Intent(AppContext.getContext(), RepayActivity.class));

            put("accountadmin", new Intent(AppContext.getContext(), AccountManagementActivity.class));
            put("pwchange", new Intent(AppContext.getContext(), ChangePwdOldActivity.class));
            put("cellphonechange", new Intent(AppContext.getContext(), ChangePhoneActivity.class));
            put("message", new Intent(AppContext.getContext(), MessageActivity.class));
            put("history", new Intent(AppContext.getContext(), HistoryActivity.class));
            put("borrow", new Intent(AppContext.getContext(), ApplyLoanActivity.class));
            put("suggestion", new Intent(AppContext.getContext(), FeedbackActivity.class));

            put("log", new Intent(AppContext.getContext(), LoginActivity.class));
            put("register", new Intent(AppContext.getContext(), SignUpActivity.class));
            put("getpwback", new Intent(AppContext.getContext(), ForgetPwdActivity.class));
        }
    };

    /**
     * The SDK is initialised before the notification builder and alias are set. The alias is bound
     * only when AccountUtils.getAccount returns true, and the account's uid is used as the alias
     * with no tags.
     */
    public static void init(Context context) {
        JPushInterface.setDebugMode(false);
        JPushInterface.init(context);

        BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(context);
        builder.statusBarDrawable = R.mipmap.ic_launcher;
        builder.notificationDefaults = Notification.DEFAULT_ALL;
        JPushInterface.setDefaultPushNotificationBuilder(builder);

        if (AccountUtils.getAccount(AppContext.getContext())) {
            setTagAndAlias(AccountUtils.getAccountUID(AppContext.getContext()), null);
        }
    }

    /**
     * Accepts CJK ideographs from U+4E00 to U+9FA5, digits, ASCII letters, underscore and hyphen.
     * Because of the {0,} quantifier, an empty string also matches. For example, "user_01" passes
     * and "a b" fails because of the space. A null s throws, since Pattern.matcher needs non-null
     * input.
     */
    public static boolean isValidTagAndAlias(String s) {
        Pattern p = Pattern.compile("^[\u4E00-\u9FA50-9a-zA-Z_-]{0,}$");
        Matcher m = p.matcher(s);
        return m.matches();
    }

    /**
     * Returns null when the package lookup fails, when there is no meta-data, when JPUSH_APPKEY is
     * absent, or when its length is not exactly 24. For example, a 23-character value yields null.
     */
    public static String getAppKey(Context context) {
        Bundle metaData = null;
        String appKey = null;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (null != ai) {
                metaData = ai.metaData;
            }
            if (null != metaData) {
                appKey = metaData.getString(KEY_APP_KEY);
                if ((null == appKey) || appKey.length() != 24) {
                    appKey = null;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {

        }
        return appKey;
    }

    // A null alias (logout) clears it: JPush keeps the old alias for null and clears it for "".
    public static void setTagAndAlias(String alias, Set<String> tags) {
        JPushInterface.setAliasAndTags(AppContext.getContext(), alias == null ? "" : alias, tags, mAliasCallback);
    }

    /**
     * Tries the named page first, then the "default" entry. For example, "pay" gives the
     * RepayActivity intent, while null or an unknown name gives the home-tab intent. The default
     * entry is put in the map and never removed, so the result is never null.
     */
    public static Intent getIntent(String page) {
        Intent intent = null;
        if (page != null) {
            intent = INTENT_MAP.get(page);
        }
        if (intent == null) {
            intent = INTENT_MAP.get(DEFAULT_INTENT);
        }
        return intent;
    }
}
