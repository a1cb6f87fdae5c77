/*
 * Tests the start of the app against the server that is started once for the class: the splash
 * handing over to the guide or the main tabs, the tab switching, the re-lock after time in the
 * background, device info and the database caches. Tests that check requests first take a mark,
 * then wait until the request count since that mark turns positive, so calls made by earlier tests
 * are not counted. Screens the app starts are read back as intents, one at a time, through
 * nextStarted.
 */
package cn.evralin.qianbaikuai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import cn.evralin.qianbaikuai.account.AccountUtils;
import cn.evralin.qianbaikuai.account.configinfo.ConfigInfo;
import cn.evralin.qianbaikuai.account.configinfo.ConfigInfoManager;
import cn.evralin.qianbaikuai.account.userinfo.UserInfo;
import cn.evralin.qianbaikuai.activity.GuidePageActivity;
import cn.evralin.qianbaikuai.activity.InitActivity;
import cn.evralin.qianbaikuai.activity.gesture.view.LockPatternUtils;
import cn.evralin.qianbaikuai.activity.gesture.view.LockPatternView;
import cn.evralin.qianbaikuai.activity.login.LoginActivity;
import cn.evralin.qianbaikuai.activity.mine.SetActivity;
import cn.evralin.qianbaikuai.activity.mine.message.MessageActivity;
import cn.evralin.qianbaikuai.utils.DeviceUtil;
import cn.evralin.qianbaikuai.utils.SharedPreferencesUtil;
import cn.evralin.qianbaikuai.utils.Utility;
import cn.evralin.qianbaikuai.vo.config.BannerItem;
import cn.evralin.qianbaikuai.vo.config.EduDegree;
import cn.evralin.qianbaikuai.vo.config.SelectableItem;
import cn.evralin.qianbaikuai.vo.profile.User;

/** Issue 2: the start (splash, guide, main tabs), the background re-lock and the caches. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void server() {
        Screens.startServer();
    }

    /**
     * Builds and sets up the splash activity with the given extras, then advances the main looper
     * one second so its delayed work runs. The splash must be finishing by then, and the intent it
     * started is returned, or null if it started none.
     */
    private static Intent launch(Intent extras) {
        ActivityController<InitActivity> init = Robolectric.buildActivity(InitActivity.class, extras).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(init.get().isFinishing());
        return Screens.nextStarted();
    }

    @Test
    @Config(application = Screens.FreshInstall.class)
    public void firstLaunchActivatesThenGuideEntersMainTabWithTheServersFeesAndBanners() {
        // The mark is taken before the launch, so only the activate and beginApp requests of this
        // launch are counted.
        int before = Screens.mark();
        Intent guide = launch(new Intent());
        assertEquals(GuidePageActivity.class.getName(), guide.getComponent().getClassName());
        Screens.waitFor(() -> Screens.count(before, "user/activate") > 0);

        GuidePageActivity page = (GuidePageActivity) Screens.open(guide);
        ViewPager pager = (ViewPager) page.findViewById(R.id.page);
        // Goes straight to the third page without animation; only after the idle is the enter
        // button there to be found visible.
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        Screens.visibleEnter(pager).performClick();
        // The enter click is what records the first use, so a later launch skips the guide; the
        // test that follows sets the same flag to reach the main tabs directly.
        assertTrue(SharedPreferencesUtil.getBooleanValue(page, "first_use"));
        Intent main = Screens.nextStarted();
        assertEquals(MainTabActivity.class.getName(), main.getComponent().getClassName());
        Screens.waitFor(() -> Screens.count(before, "beginApp") > 0);
        ConfigInfoManager configs = ConfigInfoManager.getInstance();
        // The fee and banner configs arrive asynchronously, so the test waits for both before the
        // home tab reads them.
        Screens.waitFor(() -> configs.getConfigInfo().getProductFee() != null && configs.getConfigInfo().getBanner() != null);

        View home = ((MainTabActivity) Screens.open(main)).getSupportFragmentManager().findFragmentByTag("home").getView();
        // The five texts are joined with single spaces, giving minimum, maximum, term, fee and
        // amount received in that order, as filled from the server's product fee.
        assertEquals("1000 3000 7天 50.0元 950.0元", Screens.text(home, R.id.minMoney) + " " + Screens.text(home, R.id.maxMoney)
                + " " + Screens.text(home, R.id.day) + " " + Screens.text(home, R.id.fee) + " " + Screens.text(home, R.id.get));
        assertEquals("the server's two homepage banners rotate", View.VISIBLE, home.findViewById(R.id.viewPager).getVisibility());
        StringBuilder banners = new StringBuilder();
        for (BannerItem item : configs.getConfigInfo().getBanner().data) {
            // Keeps the part after the last slash, so a src ending in /banner1.png adds
            // "banner1.png " with a trailing space. This is why the expected string below ends in
            // a space.
            banners.append(item.src.substring(item.src.lastIndexOf('/') + 1)).append(' ');
            assertFalse("an https image is a web address", Utility.isLocalUrl(item.src));
            // A remote image address comes back from getImageUrl unchanged.
            assertEquals(item.src, Utility.getImageUrl(item.src));
        }
        assertEquals("banner1.png banner2.png ", banners.toString());
    }

    @Test
    public void laterLaunchOpensMainTabWithTheTabOrLoginWhenAsked() {
        SharedPreferencesUtil.putBooleanValue(RuntimeEnvironment.getApplication(), "first_use", true);
        // The JUMP_TAB extra is passed through to the main-tab intent unchanged.
        Intent main = launch(new Intent().putExtra("JUMP_TAB", 2));
        assertEquals(MainTabActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(2, main.getIntExtra("JUMP_TAB", -1));

        // The need-login extra sends the splash to the login screen instead of the tabs.
        Intent login = launch(new Intent().putExtra(InitActivity.EXTRA_NEED_LOGIN, true));
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    }

    @Test
    public void mainTabShowsTheNamedTabAndItsRowsOpenTheirScreens() throws Exception {
        MainTabActivity main = (MainTabActivity) Screens.open(
                new Intent(RuntimeEnvironment.getApplication(), MainTabActivity.class).putExtra("JUMP_TAB", 2));
        // JUMP_TAB 2 shows the more tab's content and hides the home content.
        assertEquals(View.VISIBLE, main.findViewById(R.id.tab_more_content).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.tab_home_content).getVisibility());
        assertEquals("later starts bring this one main screen forward", ActivityInfo.LAUNCH_SINGLE_TASK,
                main.getPackageManager().getActivityInfo(main.getComponentName(), 0).launchMode);
        // A later intent reaches the running screen through onNewIntent, and tab 0 brings the home
        // content back.
        main.onNewIntent(new Intent(main, MainTabActivity.class).putExtra("JUMP_TAB", 0));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tab_home_content).getVisibility());
        main.findViewById(R.id.tab_btn_more).performClick();
        main.findViewById(R.id.row_set).performClick();
        assertEquals(SetActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());

        main.findViewById(R.id.tab_btn_customer).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.tab_customer_content).getVisibility());
        main.findViewById(R.id.row_message).performClick();
        assertEquals("a guest goes through the login gate", LoginActivity.class.getName(),
                Screens.nextStarted().getComponent().getClassName());

        // The account and the cleared first-launch flag together count as signed in, so the same
        // row click now opens the messages screen instead of login.
        AccountUtils.saveAccount(main, "sid-1", "u1", "13800000000");
        SharedPreferencesUtil.putBooleanValue(main, SharedPreferencesUtil.SP_FIRST_LAUNCH_BOOLEAN, false);
        main.findViewById(R.id.row_message).performClick();
        assertEquals(MessageActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());
    }

    @Test
    public void backgroundAndBackAreLoggedAndAMinuteAwayRelocks() {
        AccountUtils.saveAccount(RuntimeEnvironment.getApplication(), "sid-1", "u1", "13800000000");
        SharedPreferencesUtil.putBooleanValue(RuntimeEnvironment.getApplication(), SharedPreferencesUtil.SP_FIRST_LAUNCH_BOOLEAN, false);
        // Four cells, the top row and then one step down on the right, so that a lock pattern
        // exists and the re-lock can apply.
        AppContext.getContext().getLockPatternUtils().saveLockPattern(Arrays.asList(
                LockPatternView.Cell.of(0, 0), LockPatternView.Cell.of(0, 1),
                LockPatternView.Cell.of(0, 2), LockPatternView.Cell.of(1, 2)));
        int before = Screens.mark();
        ActivityController<SetActivity> screen = Robolectric.buildActivity(SetActivity.class).setup();

        // Pause and stop send the app to the background, which the server sees as a
        // DidEnterBackground request; restart and resume bring it back with WillEnterForeground.
        screen.pause().stop();
        Screens.waitFor(() -> Screens.count(before, "DidEnterBackground") > 0);
        screen.restart().resume();
        Screens.waitFor(() -> Screens.count(before, "WillEnterForeground") > 0);
        assertTrue("a short absence keeps the session", AccountUtils.getAccount(RuntimeEnvironment.getApplication()));

        screen.pause().stop();
        // Backdates the stored time by 61 seconds after the stop and before the restart, so the
        // resume sees more than a minute away. The session is then dropped and the gesture is
        // required.
        SharedPreferencesUtil.putLongValue(RuntimeEnvironment.getApplication(), "time1", System.currentTimeMillis() - 61 * 1000L);
        screen.restart().resume();
        assertFalse(AccountUtils.getAccount(RuntimeEnvironment.getApplication()));
        assertTrue(LockPatternUtils.needGesture);
    }

    @Test
    public void deviceInfoLoadsWithoutThePhonePermissionAndTheAddressLeavesWifiOff() {
        Context app = RuntimeEnvironment.getApplication();
        // With the phone-state permission refused, reading the phone's ids would fail.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        // Cleared first, so a non-null value afterwards proves initDeviceInfos got past the
        // refused ids.
        DeviceUtil.mDeviceId = null;
        DeviceUtil.initDeviceInfos();
        assertNotNull("the fetches after the phone's ids still run", DeviceUtil.mDeviceId);

        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        // With wifi off the local address reads as all zeros, and asking for it must not switch
        // wifi on.
        assertEquals("0.0.0.0", DeviceUtil.getLocalIpAddress());
        assertFalse("the user's wifi stays off", wifi.isWifiEnabled());
    }

    @Test
    public void configAndUserCachesRoundTripThroughTheProvider() {
        ConfigInfo config = new ConfigInfo();
        EduDegree edu = new EduDegree();
        // One selectable item with version 7; both the version and the item's name must survive
        // the write to the database and the read back.
        edu.data = new ArrayList<>(Arrays.asList(new SelectableItem(3, "本科", null)));
        edu.version = 7;
        config.setEduDegree(edu);
        config.save2DB();
        ConfigInfo read = ConfigInfo.getConfigInfoFromDB();
        assertEquals(7, read.getEduDegree().getVersion());
        assertEquals("本科", read.getEduDegree().getSelectableItems().get(0).name);

        UserInfo user = new UserInfo();
        User u = new User();
        u.username = "13800000000";
        user.setUser(u);
        // Only the username is set; reading back must rebuild the nested User as well as the
        // wrapper.
        user.save2DB();
        UserInfo back = UserInfo.getUserInfoFromDB();
        assertNotNull(back.getUser());
        assertEquals("13800000000", back.getUser().username);
    }
}
