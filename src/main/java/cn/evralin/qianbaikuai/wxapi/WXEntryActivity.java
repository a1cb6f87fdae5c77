/*
 * Reuses the Umeng social library's WeChat callback activity unchanged, adding no behavior.
 */
package cn.evralin.qianbaikuai.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {

}
