package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the JPush client's JPushInterface (not served here). Nothing is registered with a
 * push server; it keeps the alias and tags it is given so a test can read them back. As in JPush, a null alias or
 * null tags leave the kept value unchanged and "" or an empty set clears it. Every
 * setAliasAndTags answers the callback on the main thread with code 0 and the alias and tags it
 * was given.
 */
public class JPushInterface {
    private static String alias;
    private static Set<String> tags = Collections.emptySet();

    public static void setDebugMode(boolean debug) {
    }

    public static void init(Context context) {
    }

    public static void setDefaultPushNotificationBuilder(BasicPushNotificationBuilder builder) {
    }

    public static void setAliasAndTags(Context context, final String newAlias, final Set<String> newTags,
                                       final TagAliasCallback callback) {
        synchronized (JPushInterface.class) {
            if (newAlias != null) {
                alias = newAlias.length() == 0 ? null : newAlias;
            }
            if (newTags != null) {
                tags = Collections.unmodifiableSet(new LinkedHashSet<String>(newTags));
            }
        }
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.gotResult(0, newAlias, newTags);
                }
            });
        }
    }

    /** The alias kept now; null when none is set. */
    public static synchronized String getAlias() {
        return alias;
    }

    /** The tags kept now; empty when none are set. */
    public static synchronized Set<String> getTags() {
        return tags;
    }
}
