package cn.evralin.qianbaikuai.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Gson with its defaults: public field names are the keys, null fields are left out, numeric
 * strings are accepted for number fields. Malformed input gives null.
 */
public class JsonTool {
    private static final String TAG = "JsonTool";
    private static final Gson GSON = new Gson();

    public static <T> T fromJson(String json, Class<T> cls) {
        try {
            return GSON.fromJson(json, cls);
        } catch (JsonParseException e) {
            LogUtil.e(TAG, "fromJson failed: " + json, e);
            return null;
        }
    }

    public static <T> T fromJson(String json, Type type) {
        try {
            return GSON.fromJson(json, type);
        } catch (JsonParseException e) {
            LogUtil.e(TAG, "fromJson failed: " + json, e);
            return null;
        }
    }

    public static String toJson(Object obj) {
        return GSON.toJson(obj);
    }
}
