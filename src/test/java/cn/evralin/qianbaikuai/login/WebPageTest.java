/*
 * Robolectric tests of the web page screen, run against the local server that Screens starts once
 * for the class. Each case opens the activity through page(), which packs the URL, the optional
 * title and the login and share flags into an intent. The tests then read the shadow web view
 * through web() to see which URL was loaded. They fire the chrome and view client callbacks by
 * hand and check the navigation bar, toasts and finishing state. The second test brackets actions
 * with mark() so that count() sees only the server requests those actions caused.
 */
package cn.evralin.qianbaikuai.login;

import static cn.evralin.qianbaikuai.Screens.click;
import static cn.evralin.qianbaikuai.Screens.count;
import static cn.evralin.qianbaikuai.Screens.mark;
import static cn.evralin.qianbaikuai.Screens.open;
import static cn.evralin.qianbaikuai.Screens.text;
import static cn.evralin.qianbaikuai.login.Entry.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.webkit.WebView;

import java.net.URL;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.Screens;
import cn.evralin.qianbaikuai.account.AccountUtils;
import cn.evralin.qianbaikuai.base.WebViewActivity;

/** Issue 4, job 6: the web page screen. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    @BeforeClass
    public static void server() {
        // This runs once before any test in the class, so both tests share one server and its
        // accumulated state, which is why each signs up its own phone number.
        Screens.startServer();
    }

    private static WebViewActivity page(String url, String title, boolean login, boolean share) {
        Intent extras = new Intent().putExtra(WebViewActivity.EXTRA_KEY_URL, url)
                .putExtra(WebViewActivity.EXTRA_NEED_LOGIN, login).putExtra(WebViewActivity.EXTRA_SHARE, share);
        // When no title is given, the extra is left out rather than put as null. The first case
        // shows that a given title wins over the page's own title, and the second case shows that
        // without one the page's title is used.
        if (title != null) {
            extras.putExtra(WebViewActivity.EXTRA_KEY_TITLE, title);
        }
        return open(WebViewActivity.class, extras);
    }

    private static ShadowWebView web(WebViewActivity page) {
        // The shadow exposes the last loaded URL and the installed clients, because Robolectric
        // never actually renders or loads the page.
        return shadowOf((WebView) page.findViewById(R.id.webView));
    }

    @Test
    public void loadsTheUrlWithTheSidTitlesItAndSharesTheInviteLink() {
        Screens.signedUp("13900000810", "web_p_1");
        String sid = AccountUtils.getAccountSID(RuntimeEnvironment.getApplication());
        WebViewActivity page = page("https://api.lender.example/a?x=1", "活动", true, false);
        // With login required, the account sid is appended: "&sid=" here because the URL already
        // has a query, "?sid=" below where it has none.
        assertEquals("https://api.lender.example/a?x=1&sid=" + sid, web(page).getLastLoadedUrl());
        // The callback is fired directly with a null view because no real page load ever reports a
        // title.
        web(page).getWebChromeClient().onReceivedTitle(null, "页面标题");
        assertEquals("活动", text(page, R.id.naviTitle));
        // With sharing off the right button has no image; with sharing on it gets one, and tapping
        // it ends in the share toast.
        assertNull(((ImageView) page.findViewById(R.id.rightBtnImg)).getDrawable());

        page = page("https://api.lender.example/b", null, true, true);
        assertEquals("https://api.lender.example/b?sid=" + sid, web(page).getLastLoadedUrl());
        web(page).getWebChromeClient().onReceivedTitle(null, "页面标题");
        assertEquals("页面标题", text(page, R.id.naviTitle));
        assertTrue(((ImageView) page.findViewById(R.id.rightBtnImg)).getDrawable() != null);
        click(page, R.id.rightBtn);
        waitToast("WEIXIN 分享成功啦");

        page = page("https://api.lender.example/c", null, false, false);
        // Without login, the URL is loaded exactly as given, with no sid added.
        assertEquals("https://api.lender.example/c", web(page).getLastLoadedUrl());
    }

    @Test
    public void theZhimaCallbackAsksTheServerAndTheBackButtonRefreshesTheLoanInfo() throws Exception {
        Screens.signedUp("13900000820", "web_p_2");
        WebViewActivity page = page("https://api.lender.example/userproduct/web/2.0.0/credit/zhima/responseOpenId"
                + "?open_id=Z820", null, true, false);
        String url = web(page).getLastLoadedUrl();
        // Finishing the callback page makes the activity ask the server about the consent. Before
        // the URL itself has been fetched, the answer is a failure toast and the screen stays
        // open.
        web(page).getWebViewClient().onPageFinished(null, url);
        waitToast("授权失败");
        assertFalse(page.isFinishing());

        // the page the web view shows is where the lender records the consent
        try (java.util.Scanner in = new java.util.Scanner(new URL(url).openStream(), "UTF-8")) {
            assertTrue(in.useDelimiter("\\A").next().contains("授权成功"));
        }
        int from = mark();
        web(page).getWebViewClient().onPageFinished(null, url);
        waitToast("授权成功");
        Screens.waitFor(page::isFinishing);
        // Exactly one user info request since the mark shows that success refreshes the user once
        // before finishing.
        assertEquals(1, count(from, "user/getInfoV3"));

        page = page("https://api.lender.example/d", null, false, false);
        int back = mark();
        // The left button finishes at once, but the user info refresh runs asynchronously, so the
        // count is polled rather than read immediately.
        click(page, R.id.leftBtn);
        assertTrue(page.isFinishing());
        Screens.waitFor(() -> count(back, "user/getInfoV3") == 1);
    }
}
