/*
 * Reads and writes single values in one private SharedPreferences file, with a put and a get
 * method for each type. Each put opens an editor and commits synchronously, so the value is stored
 * when the call returns but the calling thread waits for the write. Getters accept a null Context
 * and then return the type's default (empty string, 0, 0L or false); putters call methods on the
 * Context directly.
 */
package cn.evralin.qianbaikuai.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

/**
 * SharedPreferences 操作工具类
 *
 */
public class SharedPreferencesUtil {

	/**
	 * All keys share this one file, so key names must be unique across callers; DeviceUtil also
	 * stores its device id here.
	 */
	private static final String SP_NAME = "xmoney";
	public static final String KEY_IS_GUIDE_PAGE_SHOW = "first_use";
    public static final String KEY_IMPORT_CONTACT = "KEY_IMPORT_CONTACT";
    public static final String KEY_IMPORT_EMER_CONTACT = "KEY_IMPORT_EMER_CONTACT";
	public static final String USER_ID = "user_id";
    public static final String PHONE = "phone";
    public static final String SID = "sid";
    public static final String IS_ACCOUNT_EXIST = "is_account_exist";
    public static final String SP_FIRST_LAUNCH_BOOLEAN = "is_first_launch";

	/**
	 * Returns the same file the other methods read and write.
	 */
	public static SharedPreferences getUISharedPreferences(Context context){
		return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	}

	public static void putStringValue(Context context,String key,String value){
		SharedPreferences settings = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		Editor edit = settings.edit();
		edit.putString(key, value);
		// commit writes before returning, and its boolean result is ignored.
		edit.commit();
	}

	public static String getStringValue(Context context,String key){
		if(context == null){
			return "";
		}
		SharedPreferences settings = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		// A missing key reads as "" rather than null, so callers cannot tell an unset key from a
		// stored empty string.
		return settings.getString(key, "");
	}

	public static void putIntValue(Context context,String key,int value){
		SharedPreferences settings = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		Editor edit = settings.edit();
		edit.putInt(key, value);
		edit.commit();
	}

	public static int getIntValue(Context context,String key){
		int value = 0;
		if(context != null){
			SharedPreferences settings = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
			value = settings.getInt(key, 0);
		}
		return value;
	}

    /**
     * The value is a boxed Long, so passing null throws NullPointerException when it is unboxed.
     */
    public static void putLongValue(Context context,String key,Long value){
        SharedPreferences settings = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        Editor edit = settings.edit();
        edit.putLong(key, value);
        edit.commit();
    }

    public static long getLongValue(Context context,String key){
        long value = 0l;
        if(context != null){
            SharedPreferences settings = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            // A missing key reads as 0, the same as a stored 0.
            value = settings.getLong(key, 0l);
        }
        return value;
    }

	public static void putBooleanValue(Context context,String key,boolean value){
        SharedPreferences settings = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        Editor edit = settings.edit();
        edit.putBoolean(key, value);
        edit.commit();
    }

	/**
	 * @return defValue = false;
	 */
	public static boolean getBooleanValue(Context context,String key){
        boolean value = false;
        if(context != null){
            value = getBooleanValue(context, key,false);
        }
        return value;
    }

	/**
	 * Returns defValue both when the context is null and when the key is absent.
	 */
	public static boolean getBooleanValue(Context context,String key,boolean defValue){
        boolean value = defValue;
        if(context != null){
            SharedPreferences settings = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            value = settings.getBoolean(key, defValue);
        }
        return value;
    }

}
