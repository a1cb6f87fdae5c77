package com.umeng.socialize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

/**
 * Stand-in for the Umeng social SDK's ShareAction (not served here). It keeps what it is given and
 * sends nothing: open() shows no share board; it stands for the user picking the first platform
 * of the display list (WEIXIN when the list is empty) and answers every listener's onResult with
 * that platform, on the main thread.
 */
public class ShareAction {
    private final Activity activity;
    private SHARE_MEDIA[] displayList = new SHARE_MEDIA[0];
    private UMShareListener[] listeners = new UMShareListener[0];
    private String text;
    private String title;
    private String targetUrl;
    private UMImage media;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... list) {
        displayList = list == null ? new SHARE_MEDIA[0] : list;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withTitle(String title) {
        this.title = title;
        return this;
    }

    public ShareAction withTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
        return this;
    }

    public ShareAction withMedia(UMImage media) {
        this.media = media;
        return this;
    }

    public ShareAction setListenerList(UMShareListener... listeners) {
        this.listeners = listeners == null ? new UMShareListener[0] : listeners;
        return this;
    }

    public void open() {
        final SHARE_MEDIA platform = displayList.length > 0 && displayList[0] != null
                ? displayList[0] : SHARE_MEDIA.WEIXIN;
        final UMShareListener[] targets = listeners;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (UMShareListener listener : targets) {
                    if (listener != null) {
                        listener.onResult(platform);
                    }
                }
            }
        });
    }
}
