/*
 * Process-wide holder for UserInfo: its getter reloads from the database on every call, while
 * updateInfo replaces the held object and writes it back through save2DB.
 */
package cn.evralin.qianbaikuai.account.userinfo;

import cn.evralin.qianbaikuai.utils.LogUtil;

public class UserInfoManager {


    private static final String TAG = "UserInfoManager";


    private static UserInfoManager self;

    public static synchronized UserInfoManager getInstance() {
        if (self == null) {
            self = new UserInfoManager();
        }
        return self;
    }

    public void clear() {
        self = null;
    }

    private UserInfoManager() {
        this.userInfo = UserInfo.getUserInfoFromDB();
    }

    private UserInfo userInfo;

    public UserInfo getUserInfo() {

        // The cached field is overwritten on each call, so changes made only in memory are lost
        // unless they were saved first.
        userInfo = UserInfo.getUserInfoFromDB();

        return userInfo;
    }

    public void updateInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
        LogUtil.i(TAG, "userInfo=" + this.userInfo);
        this.userInfo.save2DB();

    }
}
