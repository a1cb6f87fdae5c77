package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the Umeng social SDK's WeChat callback activity (not served here), the superclass
 * of the app's wxapi.WXEntryActivity. No WeChat client answers here, so there is no callback to
 * hand on: the activity closes as soon as it is created.
 */
public class WXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
