/*
 * Drives the home tab and the loan application screen against the test server through Robolectric,
 * one borrow situation per test. Each test saves account, profile, card or loan state through
 * Screens, then reads the home fragment's views or starts screens and checks the labels, amounts,
 * toasts and started activities. The open helper records every controller it builds in a static
 * list, and close destroys them after each test, so home fragments from earlier tests stop
 * reacting to the shared event bus. Tests that change server time, static flags or the shared
 * config restore them in finally blocks, because later tests read the same singletons.
 */
package cn.evralin.qianbaikuai.home;

import static cn.evralin.qianbaikuai.Screens.click;
import static cn.evralin.qianbaikuai.Screens.count;
import static cn.evralin.qianbaikuai.Screens.refresh;
import static cn.evralin.qianbaikuai.Screens.started;
import static cn.evralin.qianbaikuai.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.evralin.qianbaikuai.AppContext;
import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.MainTabActivity;
import cn.evralin.qianbaikuai.Screens;
import cn.evralin.qianbaikuai.account.configinfo.ConfigInfoManager;
import cn.evralin.qianbaikuai.activity.auth.ContactInfoActivity;
import cn.evralin.qianbaikuai.activity.auth.IdentityInfoActivity;
import cn.evralin.qianbaikuai.activity.auth.TakePhotoActivity;
import cn.evralin.qianbaikuai.activity.auth.WorkInfoActivity;
import cn.evralin.qianbaikuai.activity.gesture.GestureVerifyActivity;
import cn.evralin.qianbaikuai.activity.gesture.view.LockPatternUtils;
import cn.evralin.qianbaikuai.activity.gesture.view.LockPatternView;
import cn.evralin.qianbaikuai.activity.homepage.ApplyLoanActivity;
import cn.evralin.qianbaikuai.activity.homepage.banner.ImageAdapter;
import cn.evralin.qianbaikuai.activity.homepage.repay.RepayActivity;
import cn.evralin.qianbaikuai.activity.login.LoginActivity;
import cn.evralin.qianbaikuai.activity.mine.bankcard.AddBankCardActivity;
import cn.evralin.qianbaikuai.activity.mine.fee.FeeDescriptionActivity;
import cn.evralin.qianbaikuai.base.WebViewActivity;
import cn.evralin.qianbaikuai.utils.AppStatusManager;
import cn.evralin.qianbaikuai.utils.SharedPreferencesUtil;
import cn.evralin.qianbaikuai.utils.StringUtil;
import cn.evralin.qianbaikuai.vo.config.Banner;
import cn.evralin.qianbaikuai.vo.config.BannerItem;
import cn.evralin.qianbaikuai.vo.config.LoanProductFee;
import cn.evralin.qianbaikuai.widget.WheelView;

/** Issue 6: the home tab (borrow states, fee sliders, banner, apply gate, acceleration) and the loan application. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @BeforeClass
    public static void server() {
        // Runs once per class, before any test, so every test talks to the same running server.
        Screens.startServer();
    }

    /** IDs born 1990 (the review lends) or 2015 (the review refuses). */
    private static final String ADULT = "440104199001011234", MINOR = "440104201501011234";
    /**
     * Static so that open, a static helper, can record controllers; close empties it after each
     * test.
     */
    private static final List<ActivityController<?>> OPEN = new ArrayList<>();

    /** Destroys what the test opened, so no old home fragment stays on the event bus. */
    @After
    public void close() {
        // Controllers are torn down in the order they were opened; each goes through pause, stop
        // and destroy, the order the activity lifecycle requires.
        for (ActivityController<?> c : OPEN) {
            c.pause().stop().destroy();
        }
        OPEN.clear();
    }

    private static ActivityController<? extends Activity> open(Class<? extends Activity> type) {
        // setup drives the activity through create, start and resume, so its fragments and views
        // exist as soon as this returns.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type).setup();
        OPEN.add(c);
        return c;
    }

    private static View home(ActivityController<? extends Activity> main) {
        // The home fragment is looked up by its tag inside the main tab activity; its root view is
        // what the tests search for ids.
        return ((MainTabActivity) main.get()).getSupportFragmentManager().findFragmentByTag("home").getView();
    }

    private static View home() {
        return home(open(MainTabActivity.class));
    }

    /** A new account with the first steps of its profile saved (4: complete, the ID valid for good). */
    private static String profiled(String phone, String id, int steps) throws Exception {
        // Every profiled account uses the same password; the ID expiry passed here is the
        // long-term value, so these IDs do not run out.
        Screens.signedUp(phone, "pass1234");
        Screens.profile(0, steps, id, "长期");
        // Refresh makes the open screens reload what the server now holds.
        refresh();
        return phone;
    }

    /** Binds the account's debit card; returns its number. */
    private static String card(String phone) {
        // The card number is a fixed prefix plus the phone, so each account gets its own number;
        // for phone 13920000001 it is 62220213920000001.
        String cardNo = "622202" + phone;
        Screens.bind(cardNo, 1);
        refresh();
        return cardNo;
    }

    private static void state(View home, String status, String money, String button) {
        // The apply button's label is the signal that the state has loaded; only after it matches
        // are the status line and the amount compared.
        Screens.waitFor(() -> text(home, R.id.apply).equals(button));
        assertEquals(status, text(home, R.id.status));
        assertEquals(money, text(home, R.id.money));
    }

    private static String row(View home, int i) {
        // Rows are the children of the repay detail layout in display order; each row reads as its
        // title, a space, then its content.
        View row = ((LinearLayout) home.findViewById(R.id.repay_detail)).getChildAt(i);
        return text(row, R.id.title) + " " + text(row, R.id.content);
    }

    /** Waits for the progress list to show the step first (the server sends the newest first). */
    private static void lastStep(View home, String title) {
        ListView list = (ListView) home.findViewById(R.id.listView);
        // getView with a null convert view builds a fresh row for position 0, and that row's title
        // is compared; an empty list keeps the wait going.
        Screens.waitFor(() -> list.getAdapter().getCount() > 0
                && text(list.getAdapter().getView(0, null, list), R.id.title).equals(title));
    }

    @Test
    public void homeFollowsTheBorrowFromApplyToRepaid() throws Exception {
        // With all 4 steps saved and no card or loan yet, home starts in the estimated-credit
        // apply state.
        String phone = profiled("13920000001", ADULT, 4);
        View home = home();
        state(home, "预估额度（元）", "3000", "我 要 借 款");
        assertEquals(View.VISIBLE, home.findViewById(R.id.apply_layout).getVisibility());

        String card = card(phone);
        String nid = Screens.applied(card);
        // After the application the amount is shown as 1000.0, while the lent state further down
        // shows 1000.
        state(home, "申请借款中（元）", "1000.0", "加 速 审 核");
        assertEquals(View.VISIBLE, home.findViewById(R.id.applying_layout).getVisibility());
        lastStep(home, "提交申请");
        // The progress list is also cached in preferences under a per-user key, so it can be shown
        // before the server answers.
        assertTrue(SharedPreferencesUtil.getStringValue(RuntimeEnvironment.getApplication(),
                StringUtil.bindUid("key_cache_progress")).contains("提交申请"));

        Screens.reviewed(nid);
        state(home, "当前需还（元）", "1000", "我 要 还 款");
        assertEquals("借款金额 1000.0元", row(home, 2));
        // A fresh loan is due in 7 days.
        assertEquals("距离还款日 7", row(home, 3));
        // Moving the server 10 days ahead puts the 7-day loan 10 - 7 = 3 days overdue, which is
        // what the row shows after the refresh; the finally block moves time back for the later
        // tests.
        lender.LenderServer.advanceDays(10);
        try {
            refresh();
            Screens.waitFor(() -> row(home, 3).equals("逾期天数 3天"));
            assertEquals("逾期罚息 15.0元", row(home, 4));
        } finally {
            lender.LenderServer.advanceDays(-10);
        }
        click(home, R.id.apply);
        started(RepayActivity.class);

        // Repays through the API directly instead of through the repay screen, then expects home
        // to show the full 3000 credit as available again.
        Screens.ok("loan/onekeyRepayV2", "nid", nid, "cardNo", card);
        refresh();
        state(home, "可用额度（元）", "3000", "我 要 借 款");
    }

    @Test
    public void refusedLoanReappliesThroughTheEligibilityCheck() throws Exception {
        String phone = profiled("13920000002", MINOR, 4);
        // Seeds a stale cached progress list before home opens; lastStep then shows the server's
        // newest step replacing it at the top.
        SharedPreferencesUtil.putStringValue(RuntimeEnvironment.getApplication(),
                StringUtil.bindUid("key_cache_progress"), "[{\"title\":\"提交申请\",\"time\":\"昨天\"}]");
        View home = home();
        Screens.reviewed(Screens.applied(card(phone)));
        // The MINOR ID makes the review refuse, so the credit stays available and the button
        // offers to apply again.
        state(home, "可用额度（元）", "3000", "重 新 申 请");
        lastStep(home, "审核未通过");

        // Built without open because it is destroyed straight away; its home fragment is kept so a
        // reply can reach it after it is detached.
        ActivityController<? extends Activity> gone = Robolectric.buildActivity(MainTabActivity.class).setup();
        Object fragment = ((MainTabActivity) gone.get()).getSupportFragmentManager().findFragmentByTag("home");
        gone.pause().stop().destroy();
        // Feeds the detached fragment's user-info listener a reply; no loan screen may start from
        // it.
        Screens.answer(fragment, "userInfoListener", "{\"status\":1}");
        assertNull("no loan screen from a detached home", Screens.nextStarted());

        // mark fixes the point in the server log from which count tallies requests.
        int from = Screens.mark();
        click(home, R.id.apply);
        started(ApplyLoanActivity.class);
        // Tapping apply in the refused state asks both the eligibility and the user-info endpoints
        // before the loan screen opens.
        assertTrue(count(from, "loan/canApplyV3") > 0 && count(from, "user/getInfoV3") > 0);

        // Signing up another account while the same home view stays open; home switches to that
        // new account's apply state, with an estimate of 600.
        Screens.signedUp("13920000006", "pass1234");
        state(home, "预估额度（元）", "600", "我 要 借 款");
        assertEquals("a new account's home shows the apply state", View.VISIBLE,
                home.findViewById(R.id.apply_layout).getVisibility());
    }

    @Test
    public void guestTapsGoThroughTheLoginGate() {
        // Only the config is loaded and nobody signs up, so each gated tap ends on the login
        // screen, the banner page's tap too.
        Screens.config();
        View home = home();
        click(home, R.id.apply);
        started(LoginActivity.class);
        ((ViewPager) home.findViewById(R.id.viewPager)).getChildAt(0).performClick();
        started(LoginActivity.class);

        // With a saved pattern and the static needGesture flag set, the apply tap asks for the
        // gesture instead of opening the login screen; the flag is static, so the finally block
        // resets it for the other tests.
        AppContext.getContext().getLockPatternUtils().saveLockPattern(Arrays.asList(LockPatternView.Cell.of(0, 0),
                LockPatternView.Cell.of(0, 1), LockPatternView.Cell.of(0, 2), LockPatternView.Cell.of(1, 2)));
        LockPatternUtils.needGesture = true;
        try {
            click(home, R.id.apply);
            started(GestureVerifyActivity.class);
        } finally {
            LockPatternUtils.needGesture = false;
        }
    }

    private static void slide(Activity screen, View root) {
        SeekBar amount = (SeekBar) root.findViewById(R.id.seekBar), days = (SeekBar) root.findViewById(R.id.seekBar2);
        // Max 2 gives three amount steps and max 1 gives two day steps, matching 1000 to 3000 and
        // 7 to 14 days.
        assertEquals("2 1", amount.getMax() + " " + days.getMax());
        int[] ids = {R.id.minMoney, R.id.maxMoney, R.id.minDay, R.id.maxDay, R.id.day, R.id.fee, R.id.get};
        StringBuilder shown = new StringBuilder();
        for (int id : ids) {
            shown.append(text(root, id)).append(' ');
        }
        // At progress 0 the 1000 loan for 7 days costs 50.0, leaving 1000 - 50 = 950.0 to receive.
        assertEquals("1000 3000 7 14 7天 50.0元 950.0元 ", shown.toString());
        amount.setProgress(1);
        days.setProgress(1);
        // At 2000 for 14 days the fee is 180.0 and 2000 - 180 = 1820.0 is received.
        assertEquals("14天 180.0元 1820.0元", text(root, R.id.day) + " " + text(root, R.id.fee) + " " + text(root, R.id.get));
        TextView money = (TextView) ((ViewGroup) root.findViewById(R.id.amount_layout)).getChildAt(0);
        TextView day = (TextView) ((ViewGroup) root.findViewById(R.id.day_layout)).getChildAt(0);
        assertEquals("借款金额2000元 借款天数14天", money.getText() + " " + day.getText());
        int width = screen.getWindowManager().getDefaultDisplay().getWidth();
        // Progress 1 of max 2 is the middle step, so the amount label's centre sits at half the
        // screen width.
        assertEquals("centred on the middle step", width / 2, (money.getLeft() + money.getRight()) / 2);
        // The day bar is at its end, so its label's right edge must be 25dp short of the right
        // screen edge, within 1 pixel.
        assertEquals("25dp short of the edge", width - 25 * screen.getResources().getDisplayMetrics().density,
                day.getRight(), 1);
        View decor = screen.getWindow().getDecorView();
        // A height spec of 0 is the unspecified mode; this runs a full measure and layout pass to
        // check that the label positions survive it.
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), 0);
        decor.layout(0, 0, width, decor.getMeasuredHeight());
        assertEquals("a layout pass keeps the label", width / 2, (money.getLeft() + money.getRight()) / 2);
    }

    @Test
    public void feeSlidersShowTheFeeAndMoveTheirLabels() {
        Screens.config();
        View home = home();
        slide((Activity) home.getContext(), home);

        FeeDescriptionActivity fees = (FeeDescriptionActivity) open(FeeDescriptionActivity.class).get();
        // The fee description screen uses the same seekbars and labels as home, so the same checks
        // run on its decor view.
        slide(fees, fees.getWindow().getDecorView());
        assertTrue(shadowOf((WebView) fees.findViewById(R.id.fee_intro)).getLastLoadedUrl().endsWith("/intro/fee"));

        List<LoanProductFee> amounts = ConfigInfoManager.getInstance().getConfigInfo().getProductFee().data;
        List<LoanProductFee> all = new ArrayList<>(amounts);
        // Trims the shared config's fee list to its first amount; both screens then offer only
        // 1000. The finally block restores the full list, because the config is a singleton the
        // other tests read.
        amounts.subList(1, amounts.size()).clear();
        try {
            View one = home();
            assertEquals("one amount", "1000 1000", text(one, R.id.minMoney) + " " + text(one, R.id.maxMoney));
            assertEquals("950.0元", text(open(FeeDescriptionActivity.class).get(), R.id.get));
        } finally {
            amounts.clear();
            amounts.addAll(all);
        }
    }

    /** The config's banners (name, location pairs) replaced, then event 5 as GetConfigDao posts it. */
    private static void banners(String... items) {
        // Builds the replacement banner list from name and location pairs: items[i] is the name
        // used for the image and link paths, and items[i + 1] is the location.
        Banner banner = new Banner();
        banner.data = new ArrayList<>();
        for (int i = 0; i < items.length; i += 2) {
            BannerItem item = new BannerItem();
            item.src = "https://api.lender.example/userproduct/images/" + items[i] + ".png";
            item.href = "https://api.lender.example/userproduct/web/2.0.0//intro/" + items[i];
            item.location = items[i + 1];
            banner.data.add(item);
        }
        ConfigInfoManager.getInstance().getConfigInfo().setBanner(banner);
        // Event 5 with argument 0 makes the home fragment reread the banners; idling the main
        // looper lets it handle the event before the assertions.
        AppStatusManager.getInstance().notifyEvent(5, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The frames that end the pager's smooth scroll; it then reports the idle state. */
    private static void settle(ViewPager pager) {
        // Runs 700 ms of looper time, then two scroll computations, the frames the pager needs to
        // finish moving.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        pager.computeScroll();
        pager.computeScroll();
    }

    @Test
    public void bannerShowsTheBuiltInImageOneLoadedImageOrRotatingPages() {
        Screens.signedUp("13920000003", "pass1234");
        View home = home();
        ImageView image = (ImageView) home.findViewById(R.id.homeBanner);
        ViewPager pager = (ViewPager) home.findViewById(R.id.viewPager);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(View.GONE, image.getVisibility());
        assertTrue(pager.getAdapter() instanceof ImageAdapter);
        // The pager starts at page 400, moves one page every 3 seconds, and is settled between
        // advances so the next 3 s wait lands on 402.
        assertEquals(400, pager.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(401, pager.getCurrentItem());
        settle(pager);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(402, pager.getCurrentItem());
        pager.getChildAt(0).performClick();
        Intent web = started(WebViewActivity.class);
        // A banner page opens the web screen on its intro link with sharing turned on.
        assertTrue(web.getStringExtra("web_url").contains("/intro/"));
        assertTrue(web.getBooleanExtra("web_share", false));

        assertEquals("no banners, no pages", 0, new ImageAdapter(home.getContext(), new ArrayList<>()).getCount());

        Banner saved = ConfigInfoManager.getInstance().getConfigInfo().getBanner();
        try {
            int from = Screens.mark();
            // Two banners, and only "only" has the homepage location, so the pager is hidden and
            // the single image is loaded from its URL.
            banners("elsewhere", "more", "only", "homepage");
            assertEquals(View.GONE, pager.getVisibility());
            assertEquals(View.VISIBLE, image.getVisibility());
            Screens.waitFor(() -> count(from, "GET api.lender.example/userproduct/images/only.png") > 0
                    && image.getDrawable() != null);
            image.performClick();
            assertTrue(started(WebViewActivity.class).getStringExtra("web_url").endsWith("/intro/only"));

            // With no banners the image falls back to the built-in drawable, and tapping it starts
            // nothing.
            banners();
            assertEquals(R.drawable.icon_hp_banner, shadowOf(image.getDrawable()).getCreatedFromResId());
            image.performClick();
            assertNull(Screens.nextStarted());
        } finally {
            // Restores the saved banner object whatever happens above, since the config is shared.
            ConfigInfoManager.getInstance().getConfigInfo().setBanner(saved);
        }
    }

    @Test
    public void applyOpensTheFirstMissingStepOrTheUpdateDialog() throws Exception {
        profiled("13920000004", ADULT, 0);
        View home = home();
        // BASIC_ISO_DATE gives yyyyMMdd; the ID is saved as valid until tomorrow, so moving the
        // server 2 days ahead makes it expired.
        String tomorrow = LocalDate.now().plusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE);
        Class<?>[] steps = {IdentityInfoActivity.class, WorkInfoActivity.class, ContactInfoActivity.class,
                TakePhotoActivity.class};
        for (int i = 0; i < steps.length; i++) {
            // Each tap opens the first step not yet saved; saving step i through the server and
            // refreshing makes the next tap open step i + 1.
            click(home, R.id.apply);
            started(steps[i]);
            Screens.profile(i, i + 1, ADULT, tomorrow);
            refresh();
        }
        lender.LenderServer.advanceDays(2);
        try {
            click(home, R.id.apply);
            // With the ID expired, the apply tap shows the update dialog instead of a step; its
            // update button reopens the photo step with the overdue flag, and cancel just closes
            // the dialog.
            Dialog dialog = updateDialog(null);
            click(dialog.getWindow().getDecorView(), R.id.update);
            assertTrue(started(TakePhotoActivity.class).getBooleanExtra("overdue_tips", false));
            assertFalse(dialog.isShowing());
            click(home, R.id.apply);
            Dialog again = updateDialog(dialog);
            click(again.getWindow().getDecorView(), R.id.cancel);
            assertFalse(again.isShowing());
            assertNull(Screens.nextStarted());
        } finally {
            lender.LenderServer.advanceDays(-2);
        }
    }

    private static Dialog updateDialog(Dialog old) {
        // A dialog counts only if it is not the old one, is showing, and has an update button;
        // passing null accepts the first such dialog.
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() != old && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.update) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void accelerationHoldsForAnHourAndTheReviewLends() throws Exception {
        String phone = profiled("13920000005", ADULT, 4);
        Screens.applied(card(phone));
        ActivityController<? extends Activity> main = open(MainTabActivity.class);
        View home = home(main);
        state(home, "申请借款中（元）", "1000.0", "加 速 审 核");
        assertTrue(home.findViewById(R.id.apply).isEnabled());
        String key = StringUtil.bindUid("accelerate_time");
        Context app = RuntimeEnvironment.getApplication();
        // A stored time 59 minutes ago is inside the hour, so the button reads as already sped up
        // and is disabled; at 61 minutes it is offered again.
        SharedPreferencesUtil.putLongValue(app, key, System.currentTimeMillis() - 59 * 60 * 1000L);
        refresh();
        state(home, "申请借款中（元）", "1000.0", "已 加 速");
        assertFalse(home.findViewById(R.id.apply).isEnabled());
        SharedPreferencesUtil.putLongValue(app, key, System.currentTimeMillis() - 61 * 60 * 1000L);
        refresh();
        state(home, "申请借款中（元）", "1000.0", "加 速 审 核");

        int from = Screens.mark();
        click(home, R.id.apply);
        assertEquals("已 加 速", text(home, R.id.apply));
        assertFalse(home.findViewById(R.id.apply).isEnabled());
        // The tap stores the current time as the new acceleration start; 5000 ms of slack covers
        // the time the test itself takes.
        assertEquals(System.currentTimeMillis(), SharedPreferencesUtil.getLongValue(app, key), 5000);
        Screens.waitFor(() -> count(from, "POST api.lender.example/userproduct/api/3.0.0/loan/fastApprove") > 0);

        // Pausing and resuming makes home reload, and the ADULT ID's review has lent by then, so
        // the repay state shows.
        main.pause().resume();
        state(home, "当前需还（元）", "1000", "我 要 还 款");
    }

    private static void toast(Activity screen, int id, String expected) {
        // Clicks the view in the screen's decor and reads the last toast, which holds the
        // validation message.
        click(screen.getWindow().getDecorView(), id);
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
    }

    /** Opens the picker the field shows, returns its rows and picks the item with the id. */
    private static String pick(Activity screen, int field, int itemId) {
        // The latest dialog before the click is kept so that a reused old dialog cannot pass as
        // the picker.
        Dialog before = ShadowDialog.getLatestDialog();
        click(screen.getWindow().getDecorView(), field);
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker != before && picker.isShowing());
        WheelView wheel = (WheelView) picker.findViewById(R.id.wv);
        // The wheel's first child holds the rows; each row's text joins the result with a trailing
        // bar, so empty rows show as empty fields.
        ViewGroup rows = (ViewGroup) wheel.getChildAt(0);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            shown.append(((TextView) rows.getChildAt(i)).getText()).append('|');
        }
        // The item is chosen by its id, then confirmed with the OK button.
        wheel.setSeletionId(itemId);
        click(picker.getWindow().getDecorView(), R.id.select_ok);
        return shown.toString();
    }

    @Test
    public void submitChecksEachFieldInOrderThenAppliesAndHomeShowsTheReview() throws Exception {
        String phone = profiled("13920000011", ADULT, 4);
        String card = card(phone);
        View home = home();
        Activity screen = open(ApplyLoanActivity.class).get();
        View window = screen.getWindow().getDecorView();
        // The card label is the bank name plus the card number's last 4 digits.
        assertEquals("中国工商银行" + card.substring(card.length() - 4), text(window, R.id.bank_card));
        assertEquals("验证码将发送至手机139****0011", text(window, R.id.apply_phone));

        // Validation runs in a fixed order: amount, then days, then the code; each missing field
        // blocks the day picker or the submit with its own toast.
        toast(screen, R.id.day, "请选择借款金额");
        toast(screen, R.id.send, "请选择借款金额");
        // The rows carry an empty entry at each end around 1000, 2000 and 3000; picking an amount
        // resets the day field to its placeholder.
        assertEquals("|1000|2000|3000||", pick(screen, R.id.count, 2000));
        assertEquals("请选择", text(window, R.id.day));
        toast(screen, R.id.send, "请选择借款天数");
        assertEquals("|7天|14天||", pick(screen, R.id.day, 2));
        assertEquals("1820.0元 180.0元", text(window, R.id.get) + " " + text(window, R.id.fee));
        toast(screen, R.id.send, "请输入验证码");

        CheckBox agreement = (CheckBox) screen.findViewById(R.id.agreement);
        toast(screen, R.id.sendVcode, "请阅读并同意借款协议");
        agreement.setChecked(true);
        int from = Screens.mark();
        // Sends the code only once the agreement is ticked; the code is then read back from the
        // server log and typed in.
        click(window, R.id.sendVcode);
        ((EditText) screen.findViewById(R.id.vcode)).setText(Screens.code(from, phone, "applyCode"));
        Screens.waitFor(() -> count(from, "EVENT buttoneEnd ApplyLoan smsCode") > 0);
        // Unticking after the code was sent still blocks the submit.
        agreement.setChecked(false);
        toast(screen, R.id.send, "请阅读并同意借款协议");

        agreement.setChecked(true);
        click(window, R.id.send);
        Screens.waitFor(() -> "借款申请已提交".equals(ShadowToast.getTextOfLatestToast()));
        Dialog done = ShadowDialog.getLatestDialog();
        assertTrue(done.isShowing());
        // The done dialog closes after 3 seconds, the screen finishes, and home, still open, shows
        // the applying state with the 2000.0 just asked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(done.isShowing());
        Screens.waitFor(screen::isFinishing);
        Screens.waitFor(() -> text(home, R.id.apply).equals("加 速 审 核"));
        assertEquals("2000.0", text(home, R.id.money));
    }

    @Test
    public void amountsStayWithinTheCreditACardlessUserAddsACardAndContractsOpen() throws Exception {
        profiled("13920000012", ADULT, 3);
        Activity screen = open(ApplyLoanActivity.class).get();
        View window = screen.getWindow().getDecorView();
        // With 3 profile steps and a credit of 2400, only 1000 and 2000 fit, so 3000 is left out
        // of the rows.
        assertEquals("credit 2400 leaves out 3000", "|1000|2000||", pick(screen, R.id.count, 1000));
        pick(screen, R.id.day, 1);
        ((EditText) screen.findViewById(R.id.vcode)).setText("123456");
        ((CheckBox) screen.findViewById(R.id.agreement)).setChecked(true);
        // Every other field is filled, so only the missing card blocks the submit; tapping the
        // card field opens the add-card screen with extra_from false.
        toast(screen, R.id.send, "请选择收款银行卡");
        click(window, R.id.bank_card);
        assertFalse(started(AddBankCardActivity.class).getBooleanExtra("extra_from", true));

        click(window, R.id.agreement_des);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        String[] paths = {"personal", "nanyue", "auth1", "auth2", "daju"};
        int[] ids = {R.id.contact1, R.id.contact2, R.id.contact3, R.id.contact4, R.id.contact5};
        // Each of the five contract links opens the web screen titled with the link's own text, at
        // a URL built from its path and a query.
        for (int i = 0; i < ids.length; i++) {
            click(popup.getContentView(), ids[i]);
            Intent web = started(WebViewActivity.class);
            assertEquals(text(popup.getContentView(), ids[i]), web.getStringExtra("web_title"));
            assertTrue(web.getStringExtra("web_url").startsWith(
                    "https://api.lender.example/userproduct/web/2.0.0//contract/" + paths[i] + "/?"));
        }
        // The popup's left button closes it.
        click(popup.getContentView(), R.id.leftBtn);
        assertFalse(popup.isShowing());
    }
}
