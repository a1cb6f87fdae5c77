/*
 * Reports the device's connection state from the active NetworkInfo of ConnectivityManager. Both
 * public methods go through getActiveNetworkInfo, which turns a null context, a missing service or
 * a SecurityException into null, and that null counts as not connected. getNetworkTypeName uses
 * the application context from AppContext, while isNetworkAvailable uses the context it is given.
 * Mobile connections are labelled by getMobileTypeName from the radio subtype.
 */
package cn.evralin.qianbaikuai.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import cn.evralin.qianbaikuai.AppContext;

/**
 * Connection state of the device.
 */
public class NetworkUtil {
    private static final String TAG = "NetworkUtil";

    /**
     * Labels returned by getNetworkTypeName; types other than Wi-Fi and mobile are not mapped to
     * these.
     */
    private static final String NETWORK_NONE = "none";
    private static final String NETWORK_WIFI = "wifi";
    private static final String NETWORK_2G = "2g";
    private static final String NETWORK_3G = "3g";
    private static final String NETWORK_4G = "4g";
    private static final String NETWORK_5G = "5g";
    private static final String NETWORK_UNKNOWN = "unknown";

    /**
     * "wifi", "2g", "3g", "4g", "5g", "none" when not connected, or the lower-case type name
     * (e.g. "ethernet"), "unknown" for an unrecognised mobile type.
     */
    public static String getNetworkTypeName() {
        NetworkInfo info = getActiveNetworkInfo(AppContext.getContext());
        // A network that exists but is still connecting counts as none, the same test
        // isNetworkAvailable applies.
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NETWORK_WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return getMobileTypeName(info.getSubtype());
            default:
                // Any other type falls back to the system's type name, lower-cased with the
                // default locale; a null name gives "unknown".
                String typeName = info.getTypeName();
                return typeName != null ? typeName.toLowerCase() : NETWORK_UNKNOWN;
        }
    }

    /**
     * A null context, a missing service or a missing permission all give false.
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * Null when there is no connection or the ACCESS_NETWORK_STATE permission is missing.
     */
    private static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return null;
        }
        try {
            // Without ACCESS_NETWORK_STATE this call throws; catching the exception makes the
            // callers report "none" or false instead of crashing.
            return manager.getActiveNetworkInfo();
        } catch (SecurityException e) {
            LogUtil.e(TAG, "no permission to read network state", e);
            return null;
        }
    }

    /**
     * subtype is a TelephonyManager NETWORK_TYPE_* value from NetworkInfo.getSubtype. For example,
     * LTE gives "4g" and NR gives "5g"; IWLAN is grouped with 4G, and NETWORK_TYPE_UNKNOWN or any
     * unlisted value gives "unknown".
     */
    private static String getMobileTypeName(int subtype) {
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return NETWORK_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return NETWORK_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return NETWORK_4G;
            case TelephonyManager.NETWORK_TYPE_NR:
                return NETWORK_5G;
            default:
                return NETWORK_UNKNOWN;
        }
    }
}
