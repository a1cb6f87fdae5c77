package cn.evralin.qianbaikuai;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;

import cn.evralin.qianbaikuai.account.AccountUtils;
import cn.evralin.qianbaikuai.activity.gesture.view.LockPatternUtils;
import cn.evralin.qianbaikuai.jpush.JpushUtil;
import cn.evralin.qianbaikuai.network.VolleyNetwork;
import cn.evralin.qianbaikuai.network.dao.GetBannerDao;
import cn.evralin.qianbaikuai.network.dao.GetConfigDao;
import cn.evralin.qianbaikuai.utils.CustomImageLoaderConfig;
import cn.evralin.qianbaikuai.utils.DeviceUtil;
import cn.evralin.qianbaikuai.utils.LogUtil;

/**
 * The application: sets up networking, device info, image loading and push, and holds the
 * state shared by every screen (the gesture lock, the login state).
 */
public class AppContext extends Application {

    private static final String TAG = "AppContext";

    private static AppContext instance;

    private LockPatternUtils mLockPatternUtils;

    public static AppContext getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        // Set first: JpushUtil, the database provider and the network layer read it.
        instance = this;
        super.onCreate();
        VolleyNetwork.init(this);
        DeviceUtil.initDeviceInfos();
        ImageLoader.getInstance().init(CustomImageLoaderConfig.getDefaultConfig(this));
        JpushUtil.init(this);
        // Counts started activities from the first one on; every BaseActivity listens to it for
        // the background/foreground logs and the gesture re-lock.
        Foreground.init(this);
        // The fee table and the homepage banners load at start, so a guest's screens show them.
        new GetConfigDao(null).getConfig();
        new GetBannerDao(this, null).getBanner();
        LogUtil.i(TAG, "onCreate");
    }

    /**
     * The one LockPatternUtils of the app.
     */
    public synchronized LockPatternUtils getLockPatternUtils() {
        if (mLockPatternUtils == null) {
            mLockPatternUtils = new LockPatternUtils(this);
        }
        return mLockPatternUtils;
    }

    /**
     * Locks the session: the account counts as logged out, but sid, user id and phone stay
     * stored, so drawing the saved gesture can unlock it again.
     */
    public void logout() {
        logout(false);
    }

    /**
     * @param clearGesture true for a real logout (the user logs out, or is forced out): the saved
     *                     gesture is removed too, since it would otherwise unlock the session
     *                     again without a password
     */
    public void logout(boolean clearGesture) {
        LogUtil.i(TAG, "logout clearGesture=" + clearGesture);
        AccountUtils.exitAccount(this);
        if (clearGesture) {
            getLockPatternUtils().clearLock();
        }
    }
}
