/*
 * Static helpers shared across the app: gzip decompression, process and foreground checks, dp/px
 * conversion, notification cancelling, heap and network checks, manifest metadata lookup, intent
 * flag presets, per-account cache keys, media URI to path lookup, and the common field map sent
 * with requests. Most methods stand alone. isUIProcess builds on getCurrProcessName, and
 * getImageUrl chains isLocalUrl into formatFileURL. The key builders and the common map read the
 * signed-in account through AppContext, so AppContext must be able to return its Context before
 * any method without a Context parameter is called.
 */
package cn.evralin.qianbaikuai.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import cn.evralin.qianbaikuai.AppContext;
import cn.evralin.qianbaikuai.account.AccountUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class Utility {
	
	private static final String TAG = "Utility";
	private static final String SCHEME_FILE = "file";
	private static final String SCHEME_CONTENT = "content";
	private Context context;
	
	/**zip文件处理方法。*/
	public static byte[] unGZIP(byte[] src) throws Exception {
		byte[] unzipped = null;
		ByteArrayInputStream bis = new ByteArrayInputStream(src);
		GZIPInputStream gzipInputStream = null;
		try {
			gzipInputStream = new GZIPInputStream(bis);
			byte[] buf = new byte[2 * 1024];
			int readLenth = -1;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// read returns -1 at end of stream, which ends the loop; chunks of up to 2 KB are
			// appended in order and the output buffer grows as needed.
			while ((readLenth = gzipInputStream.read(buf)) > 0) {
				bos.write(buf, 0, readLenth);
			}
			bos.flush();
			bos.close();
			unzipped = bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			throw new Exception("unGZIP failed", e);
		} finally {
			if (gzipInputStream != null) {
				gzipInputStream.close();
			}
			if (bis != null) {
				bis.close();
			}
		}
		return unzipped;
	}

	/**获取当前活动的进程名。*/
	public static String getCurrProcessName(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Stays empty when the process list is null or holds no entry for this pid.
		String currProcessName = "";
		List<RunningAppProcessInfo> apps = am.getRunningAppProcesses();
		if (apps != null) {
			int pid = android.os.Process.myPid();
			for (RunningAppProcessInfo appInfo : apps) {
				if (pid == appInfo.pid) {
					currProcessName = appInfo.processName;
					break;
				}
			}
		}
		return currProcessName;
	}
	
	/**判断当前活动进程是否是主进程。*/
	public static boolean isUIProcess(Context context) {
		String packageName = context.getPackageName();
		String currProcessName = getCurrProcessName(context);
		// An app's main process is named after its package, so a match means the UI process; an
		// empty lookup result never matches.
		return packageName.equals(currProcessName);
	}
	
	/**按照当前屏幕的分辨率将目标DP值换成像素值。*/
	public static int dp2px(Context context, float dpValue) {
	    final float scale = context.getResources().getDisplayMetrics().density;
	    // Adding 0.5 before truncation rounds positive values to the nearest pixel: density 2.0
	    // and 10.3 dp give 20.6 + 0.5 = 21.1, so 21.
	    return (int) (dpValue * scale + 0.5f);
	}
	
	/**按照当前屏幕的分辨率将目标像素值转换成DP值。*/
	public static int px2dp(Context context, float pxValue) {
	    final float scale = context.getResources().getDisplayMetrics().density;
	    // Same rounding the other way: 45 px at density 3.0 gives 15.0 + 0.5, so 15.
	    return (int) (pxValue / scale + 0.5f);
	}
	
	/**判断当前应用是否在前台运行。*/
	public static boolean isForeground(Context context){
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
		boolean foreground = false;
		// Only the entry whose process name equals the package is checked, and the loop stops
		// there either way, so other processes never affect the result.
		for(RunningAppProcessInfo appProcess : appProcesses){
			if(appProcess.processName.equals(context.getPackageName())){
				if(appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
					foreground = true;
				}
				break;
			}
		}
		return foreground;
	}
	
	/**根据id取消一个通知。*/
	public static void cancelNotication(int id) {
		NotificationManager notificationManager = (NotificationManager)AppContext.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(id);
	}
	
	/**判断内存是否低*/
	public static boolean isMemoryLow() {
		LogUtil.d("memory", "total memory:" + Runtime.getRuntime().totalMemory());
		LogUtil.d("memory", "total memory:" + Runtime.getRuntime().maxMemory());
		// Ratio of heap already reserved to the heap ceiling; for example 120 MB out of 192 MB
		// gives 0.625, which is above 0.6, so memory counts as low.
		float rate = 1f * Runtime.getRuntime().totalMemory() / Runtime.getRuntime().maxMemory();
		if (rate > 0.6) {
			return true;
		}
		return false;
	}
	
	/**获取当前应用的版本号。**/
	public static int getVersionCode() {
		// Returned when the package lookup throws, because the empty catch leaves this value
		// unchanged.
		int versionCode = -1;
		try {
			PackageInfo pInfo = AppContext.getContext().getPackageManager().getPackageInfo(AppContext.getContext().getPackageName(), 0);
			versionCode = pInfo.versionCode;
		} catch (Exception e) {
		}
		return versionCode;
	}
	
	public static void setIntentFlagSingleWithRecreated(Intent intent) {
		// CLEAR_TOP finishes the activities above an existing instance, and a standard-launch-mode
		// target is itself recreated; NEW_TASK allows starting from a non-activity context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	public static void setIntentFlagSingleWithoutRecreated(Intent intent) {
		// Adding SINGLE_TOP keeps the existing instance once those above it are cleared, and hands
		// it the intent through onNewIntent instead of recreating it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	}
	
	/**判断移动网络是否为wifi*/
	public static boolean isWifi(Context context) {
		ConnectivityManager con = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = con.getActiveNetworkInfo();
		// No active network, or one that is not yet connected, counts as not wifi.
		if(networkInfo == null || !networkInfo.isConnected()){
			return false;
		}
		String typeName = networkInfo.getTypeName();
		// The comparison ignores case, so "WIFI" and "wifi" both match.
		if("wifi".equalsIgnoreCase(typeName)){
			return true;
		}
		return false;
	}
	
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetInfo != null && activeNetInfo.isConnected();
	}
			
	/**获取移动网络名称*/
	public static String getNetworkName(Context context) {
		String operatorName = null;
		ConnectivityManager con = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = con.getActiveNetworkInfo();
		// Returns null when nothing is connected.
		if(networkInfo == null || !networkInfo.isConnected()){
			return operatorName;
		}
		String typeName = networkInfo.getTypeName();
		if("wifi".equalsIgnoreCase(typeName)){
			operatorName = "wifi";
		}else{
			// For non-wifi networks, NetworkInfo's extra info string is returned as is and can
			// itself be null.
			operatorName = networkInfo.getExtraInfo();
		}
		return operatorName;
	}
	
	
	/**获取AndroidMetaDATA中给定的键所对应的值。*/
	public static String getAppMetaData(Context ctx, String key) {
		if (ctx == null || TextUtils.isEmpty(key)) {
			return null;
		}
		String resultData = null;
		try {
			PackageManager packageManager = ctx.getPackageManager();
			if (packageManager != null) {
				// GET_META_DATA is required; without it metaData is not filled in.
				ApplicationInfo applicationInfo = packageManager.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
				if (applicationInfo != null) {
					if (applicationInfo.metaData != null) {
						// A key absent from the metadata makes get return null and toString throw,
						// and the broad catch below then leaves the result null. Non-string values
						// such as numbers come back in their toString form.
						resultData = applicationInfo.metaData.get(key).toString();
					}
				}
			}
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return resultData;
	}
	
	public static boolean isFormalEvn() {
		// Returns the constant true, so every caller takes the same branch.
		return true;
	}
	
	public static HashMap<String, Object> getRequestCommonInfoMap() {
		// A new map is built on each call, so callers may add request-specific fields; values are
		// read at call time from the account and DeviceUtil.
		HashMap<String, Object> info = new HashMap<String, Object>();
		info.put("sid", AccountUtils.getAccountSID(AppContext.getContext()));
		info.put("imei", DeviceUtil.mImei);
		info.put("mac", DeviceUtil.getLocalMacAddress());
		info.put("deviceModel", DeviceUtil.mDeviceModel);
		info.put("deviceOs", DeviceUtil.mFirmware);
		info.put("devicePlatform", DeviceUtil.mOs);
		info.put("productVersion", DeviceUtil.mClientVersionDescription);
		info.put("marketChannel", DeviceUtil.mUmengChannel);
		info.put("addProduct", "qianbaikuai");
		info.put("addChannel", "app");
		// The location fields are fixed strings: status "1", source gps, type WGS84, and both
		// coordinates "0.0".
		info.put("locStatus", String.valueOf(1));
		info.put("locSource", "gps");
		info.put("locType", "WGS84");
		info.put("locLng", String.valueOf(0.0));
		info.put("locLat", String.valueOf(0.0));
		info.put("networkType", NetworkUtil.getNetworkTypeName());
		info.put("cid", DeviceUtil.getCid());
		info.put("deviceId", DeviceUtil.generateDeviceId());
		return info;
	}
	
	

	public static String formatFileURL(String url) {
		String result = url;
		Uri uri = Uri.fromFile(new File(url));
		String uriStr = uri.toString();
		try {
			result = URLDecoder.decode(uriStr, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/*
	 * 非http/https地址按本地文件转换成文件URL
	 * */
	public static String getImageUrl(String imgUrl) {
		return isLocalUrl(imgUrl) ? formatFileURL(imgUrl) : imgUrl;
	}
	
	public static boolean isLocalUrl(String imgUrl) {
		// Null counts as not local, so getImageUrl returns null unchanged; anything StringUtil
		// does not accept as an http URL is treated as a local path.
		return imgUrl != null && !StringUtil.isHttpUrl(imgUrl);
	}
	
	public static String getUploadedContactCacheKey() {
		String key = "uploaded_contact_cache_json";
		// Prefixing the account UID keeps each account's cached data under its own key.
		return AccountUtils.getAccountUID(AppContext.getContext()) + key;
	}
	
	public static String getLocalRecommandContactCacheKey() {
		String key = "local_contact_cache_json";
		// Same per-account prefixing; the four key builders differ only in their suffix.
		return AccountUtils.getAccountUID(AppContext.getContext()) + key;
	}
	
	public static String getEnableRecommandContactKey() {
		String key = "enable_recommend_contact";
		return AccountUtils.getAccountUID(AppContext.getContext()) + key;
	}
	
	public static String getPrivacyConfigKey() {
		String key = "privacy_config";
		return AccountUtils.getAccountUID(AppContext.getContext()) + key;
	}
	
	public static String getFilePathFromMediaUri(ContentResolver contentResolver, Uri uri) {
		if(uri == null)
			return null;
		
		if (SCHEME_FILE.equals(uri.getScheme())) {
            // A file URI already carries the path, so no query is made.
            return uri.getPath();
        } else if (SCHEME_CONTENT.equals(uri.getScheme())) {
			Cursor cursor = null;
			try {
				String[] proj = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME };
				cursor = contentResolver.query(uri, proj, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					int columnIndex;
					// URIs from this gallery provider are read from the display name column
					// instead of the data column.
					if (uri.toString().startsWith("content://com.google.android.gallery3d")) {
						columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
					} else {
						columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
					}
					
					// getColumnIndex returns -1 when the provider lacks the column, which falls
					// through to null.
					if (columnIndex != -1) {
						return cursor.getString(columnIndex);
					}
				}

			} catch (SecurityException e) {
				// Some provider may throw exception
			} finally {
				// The cursor is closed on every exit, including the early return of the path.
				if(cursor != null) {
					cursor.close();	
					cursor = null;
				}
			}
		}
		// Other schemes, an empty or null cursor, a missing column, or a SecurityException all end
		// here with null.
		return null;
	}
}
