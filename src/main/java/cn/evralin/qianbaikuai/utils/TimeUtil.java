/*
 * Turns millisecond timestamps into list and chat labels. doGetFormatDateTime measures the day gap
 * against SystemTimeUtil's clock. It then picks a time, "yesterday", a weekday name or a date, and
 * adds a period-of-day prefix under zh_CN. isToday uses the device clock instead.
 */
package cn.evralin.qianbaikuai.utils;

import android.content.Context;
import android.text.format.Time;

import cn.evralin.qianbaikuai.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class TimeUtil {
	
	/**
	 * Compares year and day of year in the default zone against System.currentTimeMillis, so it
	 * can differ from the server-adjusted labels.
	 */
	public static boolean isToday(final long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        int y = c.get(Calendar.YEAR);
        int d = c.get(Calendar.DAY_OF_YEAR);
        c.setTimeInMillis(System.currentTimeMillis());
        return y == c.get(Calendar.YEAR) && d == c.get(Calendar.DAY_OF_YEAR);
    }
	
    /**
     * Today shows the time; any other day shows only the day label.
     */
    public static String getFormatDateTimeStr(final long time, final Context ctx) {
    	return doGetFormatDateTime(time, ctx, 0);
    }
    
    /**
     * Other days show the label, a space, then the time.
     */
    public static String getFormatDateTimeForChatList(final long time, final Context ctx) {
        return doGetFormatDateTime(time, ctx, 1);
    }
    
    private static String doGetFormatDateTime(long time, final Context ctx, int type) {
    	
    	long milliTime = time;
        String loc = ctx.getResources().getConfiguration().locale.toString();
        // Only exactly "zh_CN" counts as Chinese; other locales take the 12-hour path.
        boolean isChinese = loc.equals("zh_CN");
        
        TimeZone tz = TimeZone.getDefault();
        // The raw offset excludes daylight saving, so day boundaries here follow standard time.
        int currentJulianDay = Time.getJulianDay(
        		SystemTimeUtil.getCurrentTimeMillis(), tz.getRawOffset());
        int timeJulianDay = Time.getJulianDay(time, tz.getRawOffset());
        int gap = currentJulianDay - timeJulianDay;
        
        Calendar calendar = Calendar.getInstance();
        // With Monday as the first day, a Sunday falls in the same week as the preceding Monday to
        // Saturday.
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setTimeZone(tz);
        calendar.setTimeInMillis(time);
        int timeWeek = calendar.get(Calendar.WEEK_OF_YEAR);
        int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
        int year = calendar.get(Calendar.YEAR);
        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        
        // Under zh_CN, 14:30 becomes the afternoon word plus "14:30". Other locales get the "h:mm
        // aaa" form.
        StringBuilder sb = new StringBuilder(
        		isChinese ? sChatterTimeFormat24.format(milliTime) : sChatterTimeFormat12.format(milliTime));
        if (isChinese) {
            sb.insert(0, getTimeScope(ctx, hourOfDay));
        }
        
        // A gap of 0 keeps just the time. Otherwise type 0 clears it, type 1 keeps it after a
        // space, and the label is inserted in front.
        if (gap != 0) {
            calendar.setTimeInMillis(SystemTimeUtil.getCurrentTimeMillis());
            int week = calendar.get(Calendar.WEEK_OF_YEAR);
            int currentYear = calendar.get(Calendar.YEAR);
            if (type == 0) {
                sb.delete(0, sb.length());
            }
            else {
                sb.insert(0, " ");
            }
        	// If yesterday was in the previous year, this test fails first and the dated form with
        	// year is used. A later day in the same week gets a weekday name, since only a gap of
        	// 1 is special.
        	if (year == currentYear) {
                if (gap == 1) {
            		sb.insert(0, ctx.getString(R.string.list_yesterday));
        	} else if (timeWeek == week) {
                		sb.insert(0, getWeekName(ctx, weekDay));
            		} else if(isChinese){
                		sb.insert(0, new SimpleDateFormat(ctx.getString(R.string.list_date_format)).format(milliTime));
	        	} else {
	                sb.insert(0, new SimpleDateFormat(ctx.getString(R.string.list_date_format_with_year)).format(milliTime));
	            }
	        } else {
	            sb.insert(0, new SimpleDateFormat(ctx.getString(R.string.list_date_format_with_year)).format(milliTime));
	        }
	    }
        return sb.toString();
    }
    /**
     * Hours 0–5 give before dawn, 6–11 morning, 12 noon, 13–17 afternoon, and everything else
     * evening.
     */
    private static String getTimeScope(final Context ctx, final int hour) {
        String scope = null;
        if (hour >= 0 && hour < 6) {
            scope = ctx.getString(R.string.list_time_before_dawn);
        } else if (hour >= 6 && hour < 12) {
            scope = ctx.getString(R.string.list_time_morning);
        } else if (hour >= 12 && hour < 13) {
            scope = ctx.getString(R.string.list_time_noon);
        } else if (hour >= 13 && hour < 18) {
            scope = ctx.getString(R.string.list_time_afternoon);
        } else {
            scope = ctx.getString(R.string.list_time_evening);
        }
        
        return scope;
    }
    
    private static String getWeekName(final Context context, final int weekDay){
    	switch (weekDay) {
		case Calendar.SUNDAY:
			return context.getString(R.string.list_sunday);
		case Calendar.MONDAY:
			return context.getString(R.string.list_monday);
		case Calendar.TUESDAY:
			return context.getString(R.string.list_tuesday);
		case Calendar.WEDNESDAY:
			return context.getString(R.string.list_wednesday);
		case Calendar.THURSDAY:
			return context.getString(R.string.list_thursday);
		case Calendar.FRIDAY:
			return context.getString(R.string.list_friday);
		case Calendar.SATURDAY:
			return context.getString(R.string.list_saturday);

		default:
			break;
		}
    	
    	return null;
    }
    
    /**
     * Static initializers finish before any method runs, so declaring these last does not matter.
     */
    private static final SimpleDateFormat sChatterTimeFormat24 = new SimpleDateFormat("HH:mm");
    private static final SimpleDateFormat sChatterTimeFormat12 = new SimpleDateFormat("h:mm aaa");
}
