/*
 * Starts a call to a number from any kind of context. It builds a tel: intent, adjusts it to the
 * context it was given, and turns a failed start into a log entry and a short toast instead of an
 * exception.
 */
package cn.evralin.qianbaikuai.utils.phoneinfo;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import cn.evralin.qianbaikuai.utils.LogUtil;

/**
 * Phone actions.
 */
public class ContactInfo {
    private static final String TAG = "ContactInfo";

    /**
     * Calls the number directly when the app holds CALL_PHONE, otherwise opens the dialer with the
     * number filled in.
     */
    public static void callPhone(Context context, String phone) {
        // A null context or an empty number does nothing, and no toast is shown.
        if (context == null || TextUtils.isEmpty(phone)) {
            return;
        }
        // The permission is checked on every call, so a grant made later takes effect on the next
        // call.
        boolean canCall = context.checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED;
        Intent intent = new Intent(canCall ? Intent.ACTION_CALL : Intent.ACTION_DIAL,
                Uri.parse("tel:" + phone.trim()));
        // Starting an activity from a context that is not an Activity, such as the Application,
        // needs FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            LogUtil.e(TAG, "cannot call " + phone, e);
            Toast.makeText(context, "无法拨打电话", Toast.LENGTH_SHORT).show();
        }
    }
}
