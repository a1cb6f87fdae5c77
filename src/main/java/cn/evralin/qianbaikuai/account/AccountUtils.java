/*
 * Keeps the signed-in account in shared preferences. saveAccount stores the session id, user id
 * and phone and raises the is_account_exist flag, and the getters hand these back only once
 * is_first_launch reads false. Logging out comes in two forms, and both lower the flag and call
 * JpushUtil.setTagAndAlias with nulls: removeAccount also nulls the three strings, while
 * exitAccount leaves them in place.
 */
package cn.evralin.qianbaikuai.account;

import android.accounts.AccountAuthenticatorActivity;
import android.content.Context;

import cn.evralin.qianbaikuai.jpush.JpushUtil;
import cn.evralin.qianbaikuai.utils.SharedPreferencesUtil;

/**
 * 账户操作类
 */

public class AccountUtils extends AccountAuthenticatorActivity {


    private final static String TAG = "AccountUtils";


    public static void saveAccount(Context ctx, String sid,
                                   String user_id,  String phone) {
        SharedPreferencesUtil.putStringValue(ctx, "sid", sid);
        SharedPreferencesUtil.putStringValue(ctx, "user_id", user_id);
        SharedPreferencesUtil.putStringValue(ctx, "phone", phone);
        saveAccountExits(ctx, true);
    }

    public static void saveAccountExits(Context ctx, boolean isExit) {
        SharedPreferencesUtil.putBooleanValue(ctx, "is_account_exist", isExit);
    }

    public static boolean getAccount(Context ctx) {


        // is_first_launch is read with true as the fallback, so when nothing is stored under it
        // this returns false even if is_account_exist is true.
        boolean first = SharedPreferencesUtil.getBooleanValue(ctx, "is_first_launch", true);
        if (first) {
            return false;
        }

        boolean hasAccount = SharedPreferencesUtil.getBooleanValue(ctx, "is_account_exist");
        if (hasAccount) {
            return true;
        } else {
            return false;
        }
    }

    public static String getAccountSID(Context ctx) {
        // Same first-launch gate as getAccount; the stored sid is still returned after
        // exitAccount, which only lowers the flag.
        boolean first = SharedPreferencesUtil.getBooleanValue(ctx, "is_first_launch", true);
        if (!first) {
            return SharedPreferencesUtil.getStringValue(ctx, "sid");
        }
        return null;
    }

    public static String getAccountUID(Context ctx) {
        boolean first = SharedPreferencesUtil.getBooleanValue(ctx, "is_first_launch", true);
        if (!first) {
            return SharedPreferencesUtil.getStringValue(ctx, "user_id");

        }
        return null;
    }

    public static String getAccountPhone(Context ctx) {
        boolean first = SharedPreferencesUtil.getBooleanValue(ctx, "is_first_launch", true);
        if (!first) {
            return SharedPreferencesUtil.getStringValue(ctx, "phone");

        }
        return null;
    }


    public static void removeAccount(Context ctx) {
        SharedPreferencesUtil.putStringValue(ctx, "sid",
                null);
        SharedPreferencesUtil.putStringValue(ctx, "user_id",
                null);
        SharedPreferencesUtil.putStringValue(ctx, "phone",
                null);
        saveAccountExits(ctx, false);
        JpushUtil.setTagAndAlias(null,null);
    }


    /**
     * 退出，不删除用户信息
     */
    public static void exitAccount(Context ctx) {
        // Unlike removeAccount, the sid, user id and phone stay stored, so getAccountSID and the
        // other getters still return them afterwards.
        saveAccountExits(ctx, false);
        JpushUtil.setTagAndAlias(null,null);
    }

}
