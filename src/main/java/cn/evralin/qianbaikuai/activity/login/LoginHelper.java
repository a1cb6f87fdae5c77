/*
 * Stores a successful login: clears the first-launch flag, saves the session through AccountUtils
 * and sets the push alias to the user id.
 */
package cn.evralin.qianbaikuai.activity.login;

import android.content.Context;

import cn.evralin.qianbaikuai.AppContext;
import cn.evralin.qianbaikuai.account.AccountUtils;
import cn.evralin.qianbaikuai.jpush.JpushUtil;
import cn.evralin.qianbaikuai.utils.SharedPreferencesUtil;

/**
 * LoginHelper：用于处理登录成功后的结果
 */

public class LoginHelper {

    /**
     * <br>功能简述: 用于处理登录成功后的结果
     * @param context
     * @param sessionId
     * @param userId
     * @param userName
     */
    public static void processLoginSuccessResult(  Context context, String sessionId, String userId, String userName ) {

        // 标志着第一次启动设为false
        SharedPreferencesUtil.putBooleanValue(AppContext.getContext(), "is_first_launch", false);
        // Called from both LoginActivity login paths; the push alias below uses the same userId
        // saved here.
        AccountUtils.saveAccount( context, sessionId, userId, userName);//保存登陆状态
        // 设置极光推送的别名

        JpushUtil.setTagAndAlias( userId, null );
    }

}
