package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Umeng analytics SDK's MobclickAgent (not served here). It sends nothing: it
 * records every page session it is told of, in call order, as "onResume:" or "onPause:" followed
 * by the class name of the Context, in a static list a test can read with getEvents().
 */
public class MobclickAgent {
    public static final String ON_RESUME = "onResume";
    public static final String ON_PAUSE = "onPause";

    private static final List<String> EVENTS = new ArrayList<String>();

    public static void onResume(Context context) {
        record(ON_RESUME, context);
    }

    public static void onPause(Context context) {
        record(ON_PAUSE, context);
    }

    /** A copy of the recorded events, oldest first. */
    public static List<String> getEvents() {
        synchronized (EVENTS) {
            return new ArrayList<String>(EVENTS);
        }
    }

    private static void record(String event, Context context) {
        String name = context == null ? "null" : context.getClass().getName();
        synchronized (EVENTS) {
            EVENTS.add(event + ":" + name);
        }
    }
}
