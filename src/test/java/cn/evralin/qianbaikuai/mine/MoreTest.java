/*
 * Robolectric tests that drive the message list, feedback, contact-us, settings and update
 * screens, and the back-page navigation that happens when a screen closes. Each test opens
 * activities through the Screens helpers against a local server that is started once for the
 * class. Results are read from shadow toasts, the latest shadow dialog, started intents,
 * preferences and the ConfigInfoManager, AppStatusManager and VolleyNetwork singletons, so these
 * stay shared between tests. Before waiting for a dialog that a network reply will open,
 * ShadowDialog is reset so that a dialog left from an earlier step cannot satisfy the wait.
 */
package cn.evralin.qianbaikuai.mine;

import static cn.evralin.qianbaikuai.Screens.open;
import static cn.evralin.qianbaikuai.Screens.started;
import static cn.evralin.qianbaikuai.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Cache;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.Screens;
import cn.evralin.qianbaikuai.account.configinfo.ConfigInfoManager;
import cn.evralin.qianbaikuai.activity.mine.ContactUsActivity;
import cn.evralin.qianbaikuai.activity.mine.SetActivity;
import cn.evralin.qianbaikuai.activity.mine.fee.FeeDescriptionActivity;
import cn.evralin.qianbaikuai.activity.mine.feedback.FeedbackActivity;
import cn.evralin.qianbaikuai.activity.mine.feedback.FeedbackSucceedActivity;
import cn.evralin.qianbaikuai.activity.mine.message.Message;
import cn.evralin.qianbaikuai.activity.mine.message.MessageActivity;
import cn.evralin.qianbaikuai.base.WebViewActivity;
import cn.evralin.qianbaikuai.network.VolleyNetwork;
import cn.evralin.qianbaikuai.utils.AppStatusManager;
import cn.evralin.qianbaikuai.utils.FileUtil;
import cn.evralin.qianbaikuai.utils.SharedPreferencesUtil;
import cn.evralin.qianbaikuai.utils.StringUtil;
import cn.evralin.qianbaikuai.vo.config.UpgradeInfo;
import cn.evralin.qianbaikuai.vo.config.VenderInfo;

/** Issue 9, jobs 6-10: messages, feedback, contact us, settings and update, push pages. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {

    @BeforeClass
    public static void server() {
        // Sign-up, config, message and update replies in every test come from this server, so it
        // must be running before the first test.
        Screens.startServer();
    }

    /**
     * Robolectric's application, which gives the preferences and the package manager the app
     * itself reads.
     */
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void cachedMessagesShowAtOnceThenTheServersReplaceThemAndTheUnreadCount() {
        Screens.signedUp("13940000031", "abc123");
        // The cache key goes through StringUtil.bindUid after sign-up, so it is the same key the
        // message screen reads for this user.
        String key = StringUtil.bindUid("key_cache_message");
        // The seeded item has a numeric addTime, which the screen can parse, so it shows before
        // any request is made.
        SharedPreferencesUtil.putStringValue(app(), key, "[{\"title\":\"旧消息\",\"content\":\"缓存\",\"addTime\":1}]");
        // A non-zero count is set so that the zero asserted later proves the screen cleared it
        // after the server's reply.
        AppStatusManager.getInstance().updateUnreadMessageCount(3, false);
        // Only create() runs here, so the list seen next can only have come from the cache.
        ActivityController<MessageActivity> controller = Robolectric.buildActivity(MessageActivity.class).create();
        ListView list = (ListView) controller.get().findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("旧消息", ((Message) list.getAdapter().getItem(0)).title);
        controller.start().resume();
        // The count stays 1 after the wait, so the server's list replaced the cached item rather
        // than being added to it.
        Screens.waitFor(() -> "欢迎加入示例借".equals(((Message) list.getAdapter().getItem(0)).title));
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(SharedPreferencesUtil.getStringValue(app(), key).contains("欢迎加入示例借"));
        assertEquals(0, AppStatusManager.getInstance().getUnreadMessageCount());

        // An addTime given as text instead of a number makes this cache unreadable.
        SharedPreferencesUtil.putStringValue(app(), key, "[{\"title\":\"旧消息\",\"addTime\":\"昨天\"}]");
        ListView again = (ListView) Robolectric.buildActivity(MessageActivity.class).create().get().findViewById(R.id.list);
        assertEquals("an unreadable cache shows nothing", 0, again.getAdapter().getCount());
        // Although the cache yields nothing, the server's reply still fills the list.
        Screens.waitFor(() -> again.getAdapter().getCount() == 1);
    }

    @Test
    public void feedbackNeedsATypeAndThreeCharactersThenReachesTheServer() {
        Screens.signedUp("13940000032", "abc123");
        Activity screen = open(FeedbackActivity.class);
        EditText content = (EditText) screen.findViewById(R.id.content);
        content.setText("借款很方便");
        // The type label starts on the default item, and submitting with valid content is refused,
        // so the type is checked before the content.
        assertEquals(screen.getString(R.string.str_default_selectable_item_type), text(screen, R.id.type));
        screen.findViewById(R.id.submit).performClick();
        assertEquals("请选择问题类型", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.type).performClick();
        // Confirming the picker without moving it selects an item, and that item must be one of
        // the config's feedback types.
        ShadowDialog.getLatestDialog().findViewById(R.id.select_ok).performClick();
        assertTrue(ConfigInfoManager.getInstance().getConfigInfo().getDataFeedbackType().data.stream()
                .anyMatch(t -> t.name.equals(text(screen, R.id.type))));
        // Three characters counting the spaces are still refused, so surrounding spaces do not
        // count toward the minimum of three.
        content.setText(" 好 ");
        screen.findViewById(R.id.submit).performClick();
        assertEquals("反馈内容不能少于3个字", ShadowToast.getTextOfLatestToast());

        content.setText("借款很方便");
        screen.findViewById(R.id.submit).performClick();
        // started() checks that the success screen was launched, and the feedback screen then
        // finishes.
        started(FeedbackSucceedActivity.class);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void contactUsShowsTheVendorsPhoneOpensAboutUsAndDials() {
        // With the config cleared, the screen falls back to its default phone number.
        ConfigInfoManager.getInstance().clear();
        assertEquals("no config: the default", "4001234567", text(open(ContactUsActivity.class), R.id.service_phone));
        Screens.signedUp("13940000033", "abc123");
        VenderInfo vender = ConfigInfoManager.getInstance().getConfigInfo().getVenderInfo();
        // The vendor's number is changed only while the screen is created and is then put back,
        // which shows the screen reads it once at creation.
        vender.servicePhone = "4008001234";
        Activity screen = open(ContactUsActivity.class);
        vender.servicePhone = "4001234567";
        assertEquals("4008001234", text(screen, R.id.service_phone));

        screen.findViewById(R.id.aboutus).performClick();
        Intent about = Screens.nextStarted();
        assertEquals(WebViewActivity.class.getName(), about.getComponent().getClassName());
        // The about-us page is opened in the web view with a URL made from the API base and the
        // intro path.
        assertEquals("https://api.lender.example/userproduct/web/2.0.0//intro/aboutus", about.getStringExtra("web_url"));
        assertEquals("关于我们", about.getStringExtra("web_title"));

        screen.findViewById(R.id.phone_kf).performClick();
        // Tapping the phone shows a confirmation dialog titled with the number before anything is
        // dialled.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("4008001234", dialog.getTitleView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Intent call = Screens.nextStarted();
        // Either the dial action or the call action is accepted, as long as the data is a tel: URI
        // of the vendor's number.
        assertTrue(call.getAction(), Intent.ACTION_DIAL.equals(call.getAction()) || Intent.ACTION_CALL.equals(call.getAction()));
        assertEquals("tel:4008001234", call.getDataString());
    }

    /** Taps "check update" and waits for the new version's dialog. */
    private static MaterialDialog newVersion(Activity set) {
        // Reset first so that the wait below can only be satisfied by a dialog opened by this tap.
        ShadowDialog.reset();
        set.findViewById(R.id.check_update).performClick();
        // The update check answers from the network, so the dialog appears asynchronously.
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aNewerVersionIsDescribedAndOnlyAnIntactDownloadIsInstalled() throws Exception {
        Activity set = open(SetActivity.class);
        // The version label shows the installed versionName.
        assertEquals("1.0.0", text(set, R.id.version));
        // An entry is put into each of the three caches (the Volley response cache, and the image
        // loader's memory and disk caches) so that one tap can be shown to empty all of them.
        Cache.Entry entry = new Cache.Entry();
        entry.data = new byte[] {1};
        VolleyNetwork.getRequestQueue().getCache().put("answer", entry);
        ImageLoader images = ImageLoader.getInstance();
        Bitmap picture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        images.getMemoryCache().put("banner_4x4", picture);
        images.getDiskCache().save("banner", picture);
        set.findViewById(R.id.clear_cache).performClick();
        assertEquals("清除缓存成功", ShadowToast.getTextOfLatestToast());
        assertNull(VolleyNetwork.getRequestQueue().getCache().get("answer"));
        assertTrue(images.getMemoryCache().keys().isEmpty());
        assertNull(images.getDiskCache().get("banner"));
        // The fee row opens the fee description screen.
        set.findViewById(R.id.fee).performClick();
        started(FeeDescriptionActivity.class);

        // Any APK left from an earlier run is deleted, so the download starts fresh and the
        // existence check after the failure means something.
        File apk = new File(FileUtil.getUpdatePath("1.1.0"));
        apk.delete();
        MaterialDialog dialog = newVersion(set);
        // The title and content come from the server's upgrade info: its version name and its
        // numbered notes.
        assertEquals("发现新版本 1.1.0", dialog.getTitleView().getText().toString());
        assertEquals("1. 借款流程更顺畅\n2. 修复已知问题", dialog.getContentView().getText().toString());
        UpgradeInfo upgrade = ConfigInfoManager.getInstance().getConfigInfo().getUpgradeInfo();
        String md5 = upgrade.md5;
        // The expected MD5 is swapped for a different value, and the test expects the downloaded
        // file to be rejected because of it.
        upgrade.md5 = "00000000000000000000000000000000";
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Screens.waitFor(() -> "下载失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure neither the final file nor its .temp file is left on disk.
        assertFalse("a file failing its MD5 is not kept", apk.exists() || new File(apk + ".temp").exists());
        // No install intent was started for the rejected file.
        assertNull(Screens.nextStarted());

        newVersion(set).getActionButton(DialogAction.POSITIVE).performClick();
        // The second download passes its check, and the install is started as an ACTION_VIEW
        // intent for the APK file.
        Intent install = started();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getAbsolutePath(), install.getData().getPath());
        byte[] bytes = Files.readAllBytes(apk.toPath());
        // The file on disk has exactly the advertised size.
        assertEquals(upgrade.size, bytes.length);
        // %032x pads the hex form of the digest to 32 digits, so a digest whose first byte is zero
        // keeps its leading zeros and still equals the server's string.
        assertEquals(md5, String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes))));

        // The installed version code is raised to 2 so that the server's version is no longer
        // newer than the installed one.
        PackageInfo installed = Shadows.shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
        installed.setLongVersionCode(2);
        ShadowDialog.reset();
        set.findViewById(R.id.check_update).performClick();
        Screens.waitFor(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        // The up-to-date case only toasts; no MaterialDialog is opened.
        assertFalse("no update dialog", ShadowDialog.getLatestDialog() instanceof MaterialDialog);
    }

    /** The page a screen opened with this back_page starts when it closes (finish or the back button). */
    private static Intent back(String page, boolean button) {
        // FeedbackSucceedActivity is used as the closing screen, and back_page names the page it
        // should start when it closes.
        Activity screen = Screens.open(new Intent(app(), FeedbackSucceedActivity.class).putExtra("back_page", page));
        // Opening the screen starts nothing, so any intent seen later came from closing it.
        assertNull(Screens.nextStarted());
        if (button) {
            // leftBtn is the title bar's back button; the other branch closes the screen with
            // finish().
            screen.findViewById(R.id.leftBtn).performClick();
        } else {
            screen.finish();
        }
        return Screens.nextStarted();
    }

    @Test
    public void eachBackPageNameOpensItsScreenWhenTheScreenCloses() {
        // Each entry is the back_page name and the activity path; for example "pay
        // homepage.repay.Repay" must start
        // cn.evralin.qianbaikuai.activity.homepage.repay.RepayActivity.
        String[] pages = {"customer_identify auth.IdentityInfo", "customer_jobdescription auth.WorkInfo",
                "customer_contact auth.ContactInfo", "customer_debitcard mine.bankcard.BankCardInfo",
                "customer_adddebitcard mine.bankcard.AddBankCard", "interestinfo mine.fee.FeeDescription",
                "pay homepage.repay.Repay", "accountadmin mine.accountmanager.AccountManagement",
                "pwchange mine.accountmanager.ChangePwdOld", "cellphonechange mine.accountmanager.ChangePhone",
                "message mine.message.Message", "history mine.history.History", "borrow homepage.ApplyLoan",
                "suggestion mine.feedback.Feedback", "log login.Login", "register login.SignUp",
                "getpwback login.ForgetPwd"};
        for (String page : pages) {
            String[] f = page.split(" ");
            assertEquals(f[0], "cn.evralin.qianbaikuai.activity." + f[1] + "Activity",
                    back(f[0], false).getComponent().getClassName());
        }
        // Tab names go to MainTabActivity with a JUMP_TAB extra. The default of -1 catches a
        // missing extra, and an unknown name lands on tab 0, the same as "default".
        for (String tab : new String[]{"homepage 1", "customer 1", "more 2", "default 0", "unknown 0"}) {
            String[] f = tab.split(" ");
            Intent main = back(f[0], true);
            assertEquals("cn.evralin.qianbaikuai.MainTabActivity", main.getComponent().getClassName());
            assertEquals(f[0], Integer.parseInt(f[1]), main.getIntExtra("JUMP_TAB", -1));
        }
        // A screen opened without back_page starts nothing when it closes.
        open(FeedbackSucceedActivity.class).finish();
        assertNull("no back_page, no page", Screens.nextStarted());
    }
}
