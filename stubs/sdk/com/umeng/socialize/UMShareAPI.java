package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the Umeng social SDK's UMShareAPI (not served here). Sign-in opens no client and
 * uses no network: doOauthVerify answers the listener's onComplete on the main thread with data
 * derived from the platform alone, so each platform always signs in as the same user:
 * "uid" and "openid" = upper-case hex MD5 of "uid:" + platform name (e.g. "uid:WEIXIN"),
 * "access_token" = lower-case hex MD5 of "token:" + platform name, "expires_in" = "7776000".
 * onActivityResult has nothing to deliver, since no sign-in waits on another activity.
 */
public class UMShareAPI {
    private static UMShareAPI instance;

    private UMShareAPI() {
    }

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    public void doOauthVerify(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (platform == null) {
                    listener.onError(null, 0, new IllegalArgumentException("platform is null"));
                    return;
                }
                Map<String, String> data = new HashMap<String, String>();
                String uid = md5Hex("uid:" + platform.name()).toUpperCase(Locale.US);
                data.put("uid", uid);
                data.put("openid", uid);
                data.put("access_token", md5Hex("token:" + platform.name()));
                data.put("expires_in", "7776000");
                listener.onComplete(platform, 0, data);
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Nothing is pending: doOauthVerify answers without starting another activity.
    }

    private static String md5Hex(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
