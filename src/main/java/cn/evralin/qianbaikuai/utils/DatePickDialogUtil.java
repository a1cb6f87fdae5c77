/*
 * Shows a year-and-month picker in an AlertDialog and writes the chosen month as a yyyyMM string
 * into a given TextView. dateTimePicKDialog inflates the layout and hands the DatePicker to init.
 * init seeds the picker from the yyyyMM start value or from the current month. The dialog then
 * hides the platform's day spinner. The instance itself is the picker's change listener:
 * onDateChanged reads the picker and stores the formatted text in dateTime, which the confirm
 * button shows and records through SelectLogDao.
 */
package cn.evralin.qianbaikuai.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.network.dao.log.SelectLogDao;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 提供年月选择对话框功能
 */
public class DatePickDialogUtil implements DatePicker.OnDateChangedListener{
    private static final String TAG = "DatePickDialogUtil";
    private DatePicker datePicker;
    private AlertDialog ad;
    /**
     * Last yyyyMM text formatted from the picker; null until onDateChanged first runs.
     */
    private String dateTime;
    private String initDateTime;
    private Activity activity;


    /**
     * 未指定初始日期时使用当前时间
     *
     * @param activity
     *            ：调用的父activity
     * @param initDateTime
     *            初始日期时间值，作为yyyyMM格式，如"201312"
     */
    public DatePickDialogUtil(Activity activity, String initDateTime) {
        this.activity = activity;
        this.initDateTime = initDateTime;

    }

    /**
     * 添加日期和时间改变监听事件
     *
     * @param datePicker
     */
    public void init(DatePicker datePicker) {

        Calendar calendar = Calendar.getInstance();
        LogUtil.i(TAG, "calendar=" + calendar.toString());
        // With no initial value, the field gets the current month in the yyyyMM form, so a second
        // opening starts on the same month.
        if (!(initDateTime == null || "".equals(initDateTime))) {
            calendar = this.getCalendarByInintData(initDateTime);
        } else {
            initDateTime = new SimpleDateFormat("yyyyMM").format(calendar.getTime());
        }
        datePicker.init(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH) , calendar.get(Calendar.DAY_OF_MONTH), this);
    }

    /**
     *弹出日期时间选择对话框
     * @param page
     * @param opName
     * @param context
     * @param comTime
     * @return
     */

    public AlertDialog dateTimePicKDialog(final String page, final String opName, final Context context, final TextView comTime) {
        LinearLayout dateTimeLayout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.lay_act_common_datetime, null);

        datePicker = (DatePicker) dateTimeLayout.findViewById(R.id.datepicker);
        init(datePicker);


        // 日期Div全部隐藏
        int day = context.getResources().getIdentifier("android:id/day", null,null);
        if(0 != day){
            View dayPicker = dateTimeLayout.findViewById(day);
            if (null != dayPicker) {
                dayPicker.setVisibility(View.GONE);
            }
        }

        ad = new AlertDialog.Builder(activity)
        .setView(dateTimeLayout)
        .setPositiveButton("完成", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Recomputes dateTime from the picker itself, since the arguments are ignored, so
                // a month the user never touched still yields text.
                onDateChanged(null, 0, 0, 0);
                LogUtil.i(TAG, "dateTime=" + dateTime);
                comTime.setText(dateTime);

                //记录选择日志
                SelectLogDao selectLog = new SelectLogDao(context);
                selectLog.getSelectLog(page, opName);
            }
        }).show();
        return ad;
    }

    @Override
     public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
         Calendar calendar = Calendar.getInstance();
         calendar.set(datePicker.getYear(), datePicker.getMonth(),datePicker.getDayOfMonth());
         //把Date_type转成通用的201512格式
         SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
         dateTime = sdf.format(calendar.getTime());
     }

    /**
     * 将yyyyMM格式的初始日期拆分成年 月,并赋值给calendar
     * (日设为0，即取该月的最后一天)
     *
     * @param initDateTime
     *            初始日期时间值 字符串型
     * @return Calendar
     */

    private Calendar getCalendarByInintData(String initDateTime) {
        Calendar calendar = Calendar.getInstance();
        // Needs at least four characters, or substring throws; a non-numeric part makes valueOf
        // below throw NumberFormatException.
        String yearStr = initDateTime.substring(0,4);
        String monthStr = initDateTime.substring(4);

        LogUtil.i(TAG, "initDateTime=" + initDateTime);

        LogUtil.i(TAG, "yearStr=" + yearStr);
        LogUtil.i(TAG, "monthStr=" + monthStr);


        int currentYear = Integer.valueOf(yearStr.trim()).intValue();
        int currentMonth = Integer.valueOf(monthStr.trim()).intValue();
        // The yyyyMM month counts from 1 but Calendar counts from 0, and day 0 rolls back one day
        // in the default lenient Calendar. So "201312" sets month index 12 (January 2014), then
        // day 0, giving 31 December 2013, the intended month.
        calendar.set(currentYear, currentMonth, 0);
        return calendar;

    }
}
