package com.umeng.socialize.media;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the Umeng social SDK's Weibo share callback activity (not served here), the
 * superclass of the app's activity.mine.share.WBShareActivity. No Weibo client answers here, so
 * there is no callback to hand on: the activity closes as soon as it is created.
 */
public class WBShareCallBackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
