package cn.evralin.qianbaikuai;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.evralin.qianbaikuai.utils.LogUtil;

/**
 * Tells listeners when the whole app goes to the background (its last visible activity stops)
 * and when it comes back (an activity starts again after that). Moving from one screen to
 * another, or recreating a screen for a configuration change, reports nothing. The cold start
 * itself is not reported as coming back.
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "Foreground";

    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }

    public interface Binding {
        void unbind();
    }

    private static Foreground instance;

    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    /** Activities between onStart and onStop. */
    private int startedCount = 0;
    private boolean inBackground = false;

    private Foreground() {
    }

    /**
     * Installs the callbacks on the application the first time, then returns the same object.
     */
    public static synchronized Foreground init(Application application) {
        if (instance == null) {
            instance = new Foreground();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public static Foreground get(Application application) {
        return init(application);
    }

    /** @return true while at least one activity of the app is started */
    public boolean isForeground() {
        return startedCount > 0;
    }

    public Binding addListener(final Listener listener) {
        listeners.add(listener);
        return new Binding() {
            @Override
            public void unbind() {
                listeners.remove(listener);
            }
        };
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
        if (startedCount == 1 && inBackground) {
            inBackground = false;
            LogUtil.i(TAG, "became foreground");
            for (Listener l : listeners) {
                try {
                    l.onBecameForeground();
                } catch (Exception e) {
                    LogUtil.e(TAG, "listener threw", e);
                }
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (startedCount > 0) {
            startedCount--;
        }
        // A screen recreated for a configuration change starts again at once.
        if (startedCount == 0 && !activity.isChangingConfigurations() && !inBackground) {
            inBackground = true;
            LogUtil.i(TAG, "became background");
            for (Listener l : listeners) {
                try {
                    l.onBecameBackground();
                } catch (Exception e) {
                    LogUtil.e(TAG, "listener threw", e);
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
