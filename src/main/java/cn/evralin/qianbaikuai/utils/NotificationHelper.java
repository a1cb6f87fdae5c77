/*
 * Keeps one lazily created singleton that holds the system NotificationManager and cancels the
 * app's notifications by fixed id. The NOTIFY_TYPE constants act as notification ids, so
 * cancelling type N removes whatever was posted under id N. The CANCEL_TYPE values only choose
 * which group cancelNotification(int) clears.
 */
package cn.evralin.qianbaikuai.utils;

import android.app.NotificationManager;
import android.content.Context;

import cn.evralin.qianbaikuai.AppContext;

/**
 * 消息通知
 *
 */

public class NotificationHelper {

    public static final int CANCEL_TYPE_ADD_CONTACT = 0;
    public static final int CANCEL_TYPE_MESSAGE = 1;

    public static final int NOTIFY_TYPE_MESSAGE = 0;
    public static final int NOTIFY_TYPE_MESSAGE_SINGLE = 1 ;
    public static final int NOTIFY_TYPE_MESSAGE_GROUP = 2;
    public static final int NOTIFY_TYPE_MESSAGE_REQUEST_ADD_FRIEND=3;
    public static final long NOTIFY_SOUND_VIR_INTERVAR = 3000;  //声音通知间隔

    private String currentNotificationChatId = "";   //单聊或群聊
    private String currentNotificationAddRequestUid = "";    //是否收到添加好友
    private long lastSoundVirNotifyTimeStamp = 0;   //声音通知的时间戳

    private NotificationManager mNotificationManager;
    private static final long[] VIBRATE_PARAM = new long[]{100, 200, 300, 200};     //自定义震动频率

    private static NotificationHelper instance;

    /**
     * Synchronized, so two threads making the first call at once still create only one instance.
     */
    public static synchronized NotificationHelper getInstance() {
         if (instance == null) {
             instance = new NotificationHelper();
         }
        return instance;
    }

    /**
     * The first getInstance call needs AppContext.getContext() to return a Context.
     */
    private NotificationHelper() {
        mNotificationManager = (NotificationManager) AppContext.getContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }


    public void cancelNotification(int type){
        // Any type other than CANCEL_TYPE_ADD_CONTACT, not only CANCEL_TYPE_MESSAGE, clears the
        // three message ids.
        if (type == CANCEL_TYPE_ADD_CONTACT) {
            mNotificationManager.cancel(NOTIFY_TYPE_MESSAGE_REQUEST_ADD_FRIEND);
        } else {
            mNotificationManager.cancel(NOTIFY_TYPE_MESSAGE);
            mNotificationManager.cancel(NOTIFY_TYPE_MESSAGE_SINGLE);
            mNotificationManager.cancel(NOTIFY_TYPE_MESSAGE_GROUP);
        }
    }

    /**
     * Clears all four ids, i.e. both branches of cancelNotification(int) together.
     */
    public void cancelNotification(){
        mNotificationManager.cancel(NOTIFY_TYPE_MESSAGE);
        mNotificationManager.cancel(NOTIFY_TYPE_MESSAGE_SINGLE);
        mNotificationManager.cancel(NOTIFY_TYPE_MESSAGE_GROUP);
        mNotificationManager.cancel(NOTIFY_TYPE_MESSAGE_REQUEST_ADD_FRIEND);
    }
}
