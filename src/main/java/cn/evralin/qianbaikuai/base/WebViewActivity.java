/*
 * Hosts one web page in a WebView and links it to native actions. onCreate reads the URL, title
 * and flags from the launching Intent, then configures the WebView and loads the page. It then
 * asks for a list of runtime permissions. When login is required, the account sid is appended to
 * the URL as a query parameter. Page events drive native work: tel: links open the dialer, and
 * finishing the credit authorization callback page starts a status request whose success refreshes
 * user info and closes the activity. A script call to clickOnAndroid also closes it through
 * mHandler, and the right navigation button opens a share panel.
 */
package cn.evralin.qianbaikuai.base;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.evralin.qianbaikuai.AppContext;
import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.account.AccountUtils;
import cn.evralin.qianbaikuai.network.dao.BaseJsonDao;
import cn.evralin.qianbaikuai.network.dao.GetLoanInfoDao;
import cn.evralin.qianbaikuai.network.dao.ServerResponse;
import cn.evralin.qianbaikuai.network.dao.VolleyListenerHelper;
import cn.evralin.qianbaikuai.utils.LogUtil;
import cn.evralin.qianbaikuai.utils.SharedPreferencesUtil;
import cn.evralin.qianbaikuai.utils.Utility;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.util.HashMap;

import org.json.JSONObject;

public class WebViewActivity extends BaseActivity {
    private WebView mWebView;
    private String mUrl;
    private String mTitle;
    public static final String EXTRA_KEY_URL = "web_url";
    public static final String EXTRA_KEY_TITLE = "web_title";
    public static final String EXTRA_SHARE = "web_share";
    public static final String EXTRA_NEED_LOGIN ="NEED_LOGIN";
    public final static String TAG = WebViewActivity.class.getSimpleName();
    private boolean needLogin;
    private boolean needShare;

    /**
     * Finishes the activity on any message it receives. clickOnAndroid runs on the WebView's
     * JavaScript bridge thread, so it goes through this handler rather than calling finish()
     * itself.
     */
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            finish();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initWebView and loadUrl, because they read needShare, mTitle and mUrl,
        // which are set here.
        obtainDataFromIntent();
        setContentView(R.layout.lay_act_webview);
        initWebView();
        loadUrl();
        String[] mPermissionList = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_LOGS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.SET_DEBUG_APP,
                Manifest.permission.SYSTEM_ALERT_WINDOW, Manifest.permission.GET_ACCOUNTS};
        // Request code 100 identifies this request in the permission result callback. The request
        // is made after the page load has started, so loading does not wait for the user's answer.
        ActivityCompat.requestPermissions(this, mPermissionList, 100);
    }

    private void loadUrl() {
        // A missing or empty URL leaves the WebView blank rather than loading anything.
        if(!TextUtils.isEmpty(mUrl)) {
            mWebView.loadUrl(mUrl);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void initWebView() {
        /**
         * 操作：1、判断是否显示分享按钮
         *       2、显示title
         */
        if (needShare) {
            // The share icon is passed as the right-button resource only when the share extra was
            // true; otherwise -1 is passed.
            getBaseActivityHelper().init(true,mTitle,null,R.drawable.icon_share);
        }else{
            getBaseActivityHelper().init(true,mTitle,null,-1);
        }
        mWebView=(WebView) findViewById(R.id.webView);
        WebSettings webSetting = mWebView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        //支持通过JS打开新窗口
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setDatabaseEnabled(true);

        // A private app directory named database holds both the web database and the geolocation
        // data, so both settings point to the same path.
        String databasePath = getDir("database", Context.MODE_PRIVATE).getPath();
        webSetting.setDatabasePath(databasePath);
        webSetting.setGeolocationEnabled(true);
        webSetting.setGeolocationDatabasePath(databasePath);
        webSetting.setSupportMultipleWindows(true);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setAllowFileAccess(true);
        // LOAD_NO_CACHE sends every load to the network instead of the WebView cache.
        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.requestFocus();
        mWebView.requestFocusFromTouch();
        // These three hooks are protected so subclasses can replace the clients or the bridge
        // object. They run after the settings above and before loadUrl in onCreate.
        setWebChromeClient();
        setWebViewClient();
        addJavascriptInterface();
    }

    /**
     * If reading the extras throws, login is treated as not needed and the URL becomes empty;
     * needShare keeps its default of false. With login needed and a non-empty sid, the sid is
     * joined with & when the URL already has a query and with ? otherwise. For example, page?a=1
     * becomes page?a=1&sid=XYZ, and page becomes page?sid=XYZ.
     */
    private void obtainDataFromIntent() {
        try {
            needLogin = getIntent().getBooleanExtra(EXTRA_NEED_LOGIN, false);
            mUrl = getIntent().getStringExtra(EXTRA_KEY_URL);
            needShare = getIntent().getBooleanExtra(EXTRA_SHARE, false);
        } catch (Exception e) {
            needLogin = false;
            mUrl = "";
        }
        if(needLogin) {
            String sid = AccountUtils.getAccountSID(AppContext.getContext());

            if(!TextUtils.isEmpty(sid)){
                if(mUrl.contains("?")) {
                    mUrl+="&sid="+sid;
                }else {
                    mUrl+="?sid="+sid;
                }
            }
        }
        // A missing title leaves mTitle null, which onReceivedTitle treats like empty, so the
        // page's own title is shown instead.
        try {
            mTitle = getIntent().getStringExtra(EXTRA_KEY_TITLE);
        } catch (Exception e) {
            mTitle = "";
        }
    }

    /**
     * Fires a user-info refresh with a null listener, so its result is not used here. It then goes
     * back through the same WebView-history logic as the system back key.
     */
    @Override
    public void onLeftNaviBtnClick(View v) {
        new GetLoanInfoDao(null).getUserInfo();
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Steps back through the WebView's own history first. Only when there is no earlier page
        // does the activity handle back, which normally closes it.
        if(mWebView.canGoBack()) {
            mWebView.goBack();
        }
        else {
            super.onBackPressed();
        }
    }

    // 设置WebChromeClient，子类可重写
    protected void setWebChromeClient(){
        mWebView.setWebChromeClient(mWebChromeClient);
    }

    // 设置WebViewClient，子类可重写以监听加载事件
    protected void setWebViewClient(){
        mWebView.setWebViewClient(mWebViewClient);
    }
    /*
    * 添加Javascript接口。
    * @See  BaseJSInterface
    * */
    @SuppressLint("JavascriptInterface")
    protected void addJavascriptInterface(){
        // The bridge object is visible to page scripts under the name demo, so a page calls, for
        // example, demo.clickOnAndroid().
        mWebView.addJavascriptInterface(new BaseJSInterface(), "demo");
    }

    private WebChromeClient mWebChromeClient = new WebChromeClient(){
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // An explicit title from the Intent takes precedence; the page's document title is
            // shown only when none was given.
            if (TextUtils.isEmpty(mTitle)){
                getBaseActivityHelper().setNaviHeadTitle(title);
            }
        }
    };

    private WebViewClient mWebViewClient = new WebViewClient(){

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result;
            // tel: links go to the system dialer with ACTION_DIAL, which shows the number without
            // placing the call. Returning true tells the WebView the URL was handled; every other
            // URL gets the default behaviour.
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(intent);
                result = true;
            } else {
                result = super.shouldOverrideUrlLoading(view, url);
            }
            return result;
        }

        /**
         * 芝麻信用授权回调页加载完成后查询授权状态
         * */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            LogUtil.i(TAG,"onPageFinished="+url);
            // The contains check also matches the callback path with a query string attached. It
            // runs on every page finish, so reloading that page sends the status request again.
            // The progress bar shown below stays up until zhimaListener hides it.
            if(url.contains("credit/zhima/responseOpenId")){
                LogUtil.i(TAG,"-----------------finish");
                HashMap<String, Object> params = Utility.getRequestCommonInfoMap();
                BaseJsonDao baseJsonDao = new BaseJsonDao<>("https://api.lender.example/userproduct/api/3.0.0/zhima/isZhimaAuth", Request.Method.POST, true, zhimaListener, params);
                baseJsonDao.requestDataAsync();
                showBaseProgressBar();
            }
        }
    };

    /**
     * Handles the authorization status reply. Status 1 counts as authorized and chains a user-info
     * refresh whose listener closes the activity. Any other status, including a missing field
     * (optInt gives 0), only shows a failure toast and leaves the page open.
     */
    private VolleyListenerHelper zhimaListener = new VolleyListenerHelper() {
        @Override
        public void handleSuccess(JSONObject oriData, ServerResponse serverResponse) {
            hideBaseProgressBar();
            LogUtil.i(TAG, "芝麻oriData=" + oriData);
            if (oriData.optInt("status")==1){
                LogUtil.i(TAG, "授权成功");
                Toast.makeText(WebViewActivity.this, "授权成功",Toast.LENGTH_SHORT).show();
                new GetLoanInfoDao(listener).getUserInfo();
            }else {
                Toast.makeText(WebViewActivity.this, "授权失败",Toast.LENGTH_SHORT).show();
            }
        }
        @Override
        public void handleFail(VolleyError error) {
            // On a network failure the progress bar is hidden and the page stays open.
            hideBaseProgressBar();
        }
    }.setToastInfo(false);

    /**
     * Ends the authorization flow: once user info has been refreshed the activity closes, and on
     * failure it stays open.
     */
    private VolleyListenerHelper listener = new VolleyListenerHelper() {

        @Override
        public void handleSuccess(JSONObject oriData, ServerResponse serverResponse) {
            hideBaseProgressBar();
            LogUtil.i(TAG, "芝麻~oriData=" + oriData);
            finish();
        }
        @Override
        public void handleFail(VolleyError error) {
            hideBaseProgressBar();
        }
    }.setToastInfo(false);

    // 以"demo"为名注册到WebView，供页面中的JavaScript调用
    protected class BaseJSInterface{
        //如果target 大于等于API 17，则需要加上如下注解
        @JavascriptInterface
        public void notifyAndroid_Log(String info){

        };

        //如果target 大于等于API 17，则需要加上如下注解
        @JavascriptInterface
        public String getSid(String info) {
            return "test";
        }

        //如果target 大于等于API 17，则需要加上如下注解
        @JavascriptInterface
        public void login(String info){

        };

        /**
         * Called from page script on the bridge thread. The posted runnable sends an empty Message
         * to mHandler, and its arrival alone makes handleMessage finish the activity on the main
         * thread.
         */
        @JavascriptInterface
        public void clickOnAndroid() {
            LogUtil.i(TAG,"----------------------------");
            mHandler.post(new Runnable(){
                public void run() {
                    Message msg=new Message();
                    mHandler.sendMessage(msg);
                }
            });

        }
    }

    /**
     * Opens a share panel limited to two targets, using the app logo as the image. The invite
     * link's inviteCode is the value stored in shared preferences under "phone". Results arrive in
     * umShareListener.
     */
    @Override
    public void onRightNaviBtnClick(View v) {
        super.onRightNaviBtnClick(v);

        SHARE_MEDIA[] displaylist = new SHARE_MEDIA[] { SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE};
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.icon_logo320);
        UMImage image = new UMImage(this, bmp);
        String username = SharedPreferencesUtil.getStringValue(this, "phone");
        LogUtil.i(TAG,"username="+username);
        new ShareAction(this).setDisplayList(displaylist)
                .withText("即日起至2016年8月31日，注册成功即可有机会获得千元现金！")
                .withTitle("新人看过来！千元现金等你抢!")
                .withTargetUrl("https://api.lender.example/wap/invite?inviteCode=" + username)
                .withMedia(image)
                .setListenerList(umShareListener)
                .open();

    }

    /**
     * Shows a toast naming the target on success or failure; a cancelled share gives no feedback.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA share_media) {
            Toast.makeText(WebViewActivity.this, share_media.toString() + " 分享成功啦", Toast.LENGTH_SHORT).show();
        }
        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            Toast.makeText(WebViewActivity.this, share_media.toString() + " 分享失败啦", Toast.LENGTH_SHORT).show();
        }
        @Override
        public void onCancel(SHARE_MEDIA share_media) {
        }
    };
}
