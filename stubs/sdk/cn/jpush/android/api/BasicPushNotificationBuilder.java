package cn.jpush.android.api;

import android.content.Context;

/**
 * Stand-in for the JPush client's default notification style (not served here): it holds the
 * status bar icon and the Notification.DEFAULT_* flags the app sets. No push arrives here, so it
 * never builds a notification.
 */
public class BasicPushNotificationBuilder {
    public int statusBarDrawable;
    public int notificationDefaults;

    public BasicPushNotificationBuilder(Context context) {
    }
}
