package cn.evralin.qianbaikuai.activity.llzf.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import cn.evralin.qianbaikuai.utils.LogUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON and dialog helpers for the LianLian payment flow.
 */
public class BaseHelper {
    private static final String TAG = "BaseHelper";

    /**
     * Parses a payment result. Never returns null: text that is not a JSON object gives an empty
     * object, so the caller's optString calls read "".
     */
    public static JSONObject string2JSON(String str) {
        if (str != null) {
            try {
                return new JSONObject(str);
            } catch (JSONException e) {
                LogUtil.e(TAG, "string2JSON: " + e.getMessage());
            }
        }
        return new JSONObject();
    }

    /**
     * Shows a simple message dialog with one confirm button. Nothing is shown for a finishing
     * activity.
     */
    public static void showDialog(Context context, String title, String message, int iconResId) {
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
            return;
        }
        new AlertDialog.Builder(context)
                .setIcon(iconResId)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("确认", null)
                .show();
    }

    /**
     * Writes the object's own instance fields as a JSON object, field name as key. Null fields are
     * left out. Returns "{}" for null.
     */
    public static String toJSONString(Object obj) {
        JSONObject json = new JSONObject();
        if (obj == null) {
            return json.toString();
        }
        for (Field field : obj.getClass().getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers) || field.isSynthetic()) {
                continue;
            }
            try {
                field.setAccessible(true);
                Object value = field.get(obj);
                if (value != null) {
                    json.put(field.getName(), value);
                }
            } catch (IllegalAccessException e) {
                LogUtil.e(TAG, "toJSONString: " + e.getMessage());
            } catch (JSONException e) {
                LogUtil.e(TAG, "toJSONString: " + e.getMessage());
            }
        }
        return json.toString();
    }
}
