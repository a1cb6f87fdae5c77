/*
 * Keeps app-wide status values (network state, unread message count, version status) in one lazily
 * created instance and lets other code observe changes through an Otto event bus. Each update
 * method stores the new value and, only when asked, posts a StatusChangedEvent carrying a type
 * constant and that value; notifyEvent posts one without storing anything. Construction also
 * starts a background HandlerThread whose Handler runs the callbacks of the content observers
 * built here.
 */
package cn.evralin.qianbaikuai.utils;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import cn.evralin.qianbaikuai.AppContext;

import com.squareup.otto.Bus;
import com.squareup.otto.Produce;
import com.squareup.otto.ThreadEnforcer;

public class AppStatusManager {
    public static final String TAG = AppStatusManager.class.getSimpleName();

    private static final String WORKING_THREAD_NAME = "working_thread_AppStatusManager";

    private static AppStatusManager self = null;

    private final Bus mBus = new Bus(ThreadEnforcer.ANY);

    /**
     * -1 marks the network and version states as not yet known; resetStatus puts them back to -1
     * and the unread count back to 0.
     */
    private int mNetStatus = -1;
    private int mUnreadMessageCount = 0;
    private int mVersionStatus = -1;


    private HandlerThread mWorkingThread;

    private Handler mWorkingHandler;

    private AppStatusManager() {
        init();
    }

    /**
     * Builds the instance, and with it the working thread, on the first call; later calls return
     * that same object.
     */
    public static AppStatusManager getInstance() {

        if (self == null) {
            self = new AppStatusManager();
        }

        return self;
    }

    public void resetStatus() {
        mNetStatus = -1;
        mVersionStatus = -1;
        mUnreadMessageCount = 0;
    }

    private void init() {
        mWorkingThread = new HandlerThread(WORKING_THREAD_NAME);
        mWorkingThread.start();

        // The Handler is bound to the worker thread's Looper, and getLooper only has one once the
        // thread is started, so start must come first.
        mWorkingHandler = new Handler(mWorkingThread.getLooper());

        registerContentObserver();
    }

    public Bus getBus() {
        return mBus;
    }

    private void registerContentObserver() {
    }

    private ContentObserver createContactRequestObserver() {
        return new ContentObserver(mWorkingHandler) {

            @Override
            public void onChange(boolean selfChange) {
                // Forwards the older one-argument callback to the two-argument form with a null
                // Uri, so both callback forms reach one body.
                this.onChange(selfChange, null);
            }

            @Override
            public void onChange(boolean selfChange, final Uri uri) {

            }

        };
    }

    private ContentObserver createThreadsObserver() {
        return new ContentObserver(mWorkingHandler) {

            @Override
            public void onChange(boolean selfChange) {
                // Same forwarding as the contact-request observer: a null Uri reaches the
                // two-argument form.
                this.onChange(selfChange, null);
            }

            @Override
            public void onChange(boolean selfChange, final Uri uri) {

            }

        };
    }

    /**
     * Resolves an unknown (-1) state on first read by asking NetworkUtil, storing 1 for available
     * or 0 otherwise, without posting an event; later reads return the stored value until an
     * update or reset.
     */
    public int getNetStatus() {

        if (mNetStatus == -1) {
            final boolean isAvaiable = NetworkUtil.isNetworkAvailable(AppContext.getContext());
            updateNetStatus(isAvaiable ? 1 : 0, false);
        }

        return mNetStatus;
    }

    public int getUnreadMessageCount() {
        return mUnreadMessageCount;
    }

    public void updateNetStatus(final int status, final boolean notifyEvent) {
        mNetStatus = status;

        if (notifyEvent) {
            mBus.post(produceStatusChangedEvent(StatusChangedEvent.TYPE_NET_STATUS, mNetStatus));
        }
    }

    public void updateUnreadMessageCount(final int count, final boolean notifyEvent) {
        mUnreadMessageCount = count;

        if (notifyEvent) {
            mBus.post(produceStatusChangedEvent(StatusChangedEvent.TYPE_UNREAD_MESSAGE, mUnreadMessageCount));
        }
    }

    public void updateVersionStatus (int status, boolean notifyEvent) {
        mVersionStatus = status;

        if (notifyEvent) {
            mBus.post(produceStatusChangedEvent(StatusChangedEvent.TYPE_UPDATE, mVersionStatus));
        }
    }

    public void notifyEvent(final int type, final int status) {
        mBus.post(produceStatusChangedEvent(type, status));
    }

    @Produce
    public StatusChangedEvent produceStatusChangedEvent(final int type, final int status) {
        return new StatusChangedEvent(type, status);
    }

    /**
     * The type constant tells subscribers which value status holds; for example, TYPE_NET_STATUS
     * with status 1 means available, as getNetStatus stores it.
     */
    public class StatusChangedEvent {
        public static final int TYPE_UNREAD_MESSAGE = 1;
        public static final int TYPE_NET_STATUS = 2;
        public static final int TYPE_UPDATE = 3;
        public static final int TYPE_USER_LOGIN = 4;
        public static final int TYPE_CONFIG_CHANGE = 5;
        public static final int TYPE_USERINFO_CHANGE = 6;

        public int status;
        public int type;

        public StatusChangedEvent(final int type, final int status) {
            this.type = type;
            this.status = status;
        }
    }
}
