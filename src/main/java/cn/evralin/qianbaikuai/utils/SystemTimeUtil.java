/*
 * Keeps a clock anchored to a server timestamp. setSystemTime stores that timestamp together with
 * the monotonic elapsedRealtime reading, and later reads add the time elapsed since. Before that
 * first call, the device wall clock is used.
 */
package cn.evralin.qianbaikuai.utils;

import android.os.SystemClock;

public class SystemTimeUtil {    
	private static boolean fetchTime = false;
	private static long serviceTime = 0;
	private static long bootTime = 0;

	public static void setSystemTime(long serverTime) {
		serviceTime = serverTime;
		bootTime = SystemClock.elapsedRealtime();
		fetchTime = true;
	}
	
	public static boolean isFetchTime() {
		return fetchTime;
	}
	
	public static long getCurrentTimeMillis() {
		long result = System.currentTimeMillis();
		if (isFetchTime()) {
			result = serviceTime
					+ SystemClock.elapsedRealtime() - bootTime;
		}
		return result;
	}
	
	public static long getPastTime(long time) {
		return getCurrentTimeMillis() - time;
	}
}
