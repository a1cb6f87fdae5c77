package cn.evralin.qianbaikuai;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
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
    /** Activities between onStart and onStop (a set, so a repeated callback counts once). */
    private final Set<Activity> started = new HashSet<Activity>();
    private boolean inBackground = false;

    private final Application application;

    private Foreground(Application application) {
        this.application = application;
    }

    /**
     * Installs the callbacks on the application the first time, then returns the same object
     * (a new one only if asked for another Application object).
     */
    public static synchronized Foreground init(Application application) {
        if (instance == null || instance.application != application) {
            instance = new Foreground(application);
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public static Foreground get(Application application) {
        return init(application);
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
        started.add(activity);
        if (started.size() == 1 && inBackground) {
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
        if (!started.remove(activity)) {
            return;
        }
        // A screen recreated for a configuration change starts again at once.
        if (started.isEmpty() && !activity.isChangingConfigurations() && !inBackground) {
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
        // Normally already removed in onActivityStopped.
        started.remove(activity);
    }
}
