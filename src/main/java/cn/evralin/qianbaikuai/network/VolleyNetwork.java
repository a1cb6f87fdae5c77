/*
 * Holds two process-wide Volley request queues, a plain one and one built over SslHttpStack, and
 * sets the user agent string. init must run before either getter, or the getter throws
 * IllegalStateException. init calls setUserAgent before it creates the queues.
 */
package cn.evralin.qianbaikuai.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import cn.evralin.qianbaikuai.AppContext;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.Locale;

public class VolleyNetwork {
    private static RequestQueue mRequestQueue;
    private static RequestQueue mSSLRequestQueue;

    private VolleyNetwork() {

    }

    public static void init(Context context) {
        setUserAgent(context);
        mRequestQueue = Volley.newRequestQueue(context);
        // This queue is built from AppContext.getContext(), not from the context passed to init.
        mSSLRequestQueue = Volley.newRequestQueue(AppContext.getContext(), new SslHttpStack(true));
    }

    public static void setUserAgent(Context context) {
        Volley.setUserAgent(buildUserAgent(context));
    }

    public static RequestQueue getRequestQueue() {
        if (mRequestQueue != null) {
            return mRequestQueue;
        } else {
            throw new IllegalStateException("RequestQueue not initialized");
        }
    }

    public static RequestQueue getSSLRequestQueue() {
        if (mSSLRequestQueue != null) {
            return mSSLRequestQueue;
        } else {
            throw new IllegalStateException("RequestQueue not initialized");
        }
    }

    /**
     * Builds brand/model/Android/release/versionCode/versionName/locale/density followed by "x".
     * The two version fields are left out if the package lookup fails. For example, a density of
     * 2.0 ends the string with "/2x", while 1.5 ends it with "/1.5x".
     */
    private static String buildUserAgent(Context context) {
        StringBuilder builder = new StringBuilder();
        builder.append(Build.BRAND).append("/").append(Build.MODEL)
                .append("/").append("Android/").append(Build.VERSION.RELEASE)
                .append("/");
        try {
            PackageInfo packageInfo = context
                    .getPackageManager().getPackageInfo(
                            context.getPackageName(), 0);
            builder.append(packageInfo.versionCode).append("/")
                    .append(packageInfo.versionName).append("/");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        builder.append(Locale.getDefault().toString()).append("/");
        float density = context.getResources().getDisplayMetrics().density;
        // A non-zero fractional part keeps the float form; otherwise the integer cast avoids
        // printing "2.0".
        if (density - (int) density > 0) {
            builder.append(density);
        } else {
            builder.append((int) density);
        }
        builder.append("x");
        return builder.toString();
    }
}
