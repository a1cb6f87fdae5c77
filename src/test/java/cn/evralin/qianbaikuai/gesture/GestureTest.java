/*
 * Tests the gesture lock through its screens by drawing patterns as touch strokes on the lock
 * view. A pattern is written as digits 0 to 8, one per cell, read left to right and top to bottom.
 * The tests cover setting a pattern twice to confirm it, verifying with a count of tries left,
 * resetting and closing behind the old pattern, the manager switch, and the gates that ask for the
 * lock once needGesture is set and a pattern is saved. Checks read the tip texts, toasts, the
 * colours of the painted dots and the intents started. needGesture is a static, so it is reset
 * before each test.
 */
package cn.evralin.qianbaikuai.gesture;

import static cn.evralin.qianbaikuai.Screens.click;
import static cn.evralin.qianbaikuai.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import cn.evralin.qianbaikuai.AppContext;
import cn.evralin.qianbaikuai.MainTabActivity;
import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.Screens;
import cn.evralin.qianbaikuai.account.AccountUtils;
import cn.evralin.qianbaikuai.activity.InitActivity;
import cn.evralin.qianbaikuai.activity.gesture.GestureEditActivity;
import cn.evralin.qianbaikuai.activity.gesture.GestureManagerActivity;
import cn.evralin.qianbaikuai.activity.gesture.GestureVerifyActivity;
import cn.evralin.qianbaikuai.activity.gesture.view.LockPatternUtils;
import cn.evralin.qianbaikuai.activity.gesture.view.LockPatternView;
import cn.evralin.qianbaikuai.activity.login.LoginActivity;
import cn.evralin.qianbaikuai.utils.SharedPreferencesUtil;

/** Issue 5: the gesture lock (set, verify, reset, close, manage) and where it is asked for. */
@RunWith(RobolectricTestRunner.class)
public class GestureTest {

    /**
     * Cells 0, 1, 2, 5 and 8: the top row left to right, then down the right column.
     */
    private static final String SAVED = "01258";
    /**
     * The colour, as ARGB, that the first lit dot must have after a mismatched drawing.
     */
    private static final int RED = 0xFFC70C1E;

    private Application app;

    @BeforeClass
    public static void server() {
        Screens.startServer();
    }

    @Before
    public void fresh() {
        app = RuntimeEnvironment.getApplication();
        // The flag is static and outlives a test, so each test starts with the lock not asked for.
        LockPatternUtils.needGesture = false;
    }

    @Test
    public void setDrawsTwiceThenSavesAndGoesOn() {
        Activity edit = Screens.open(new Intent(app, GestureEditActivity.class).putExtra("fromLogin", true));
        LockPatternView view = (LockPatternView) edit.findViewById(R.id.gesturepwd_create_lockview);
        // Three cells, fewer than the minimum the tip names; the stroke is rejected and cleared at
        // once.
        draw(edit, "012");
        assertTrue(text(edit, R.id.text_tip).contains("最少链接4个点"));
        assertTrue("the short drawing is cleared", dots(view).isEmpty());

        // The first valid drawing is held and not saved; the tip asks for it again and the reset
        // link appears.
        draw(edit, SAVED);
        assertEquals(edit.getString(R.string.str_set_gesture_again), text(edit, R.id.text_tip));
        assertEquals(edit.getString(R.string.str_reset_gesture), text(edit, R.id.text_reset));
        preview(edit, SAVED);
        assertTrue(dots(view).isEmpty());
        // Scans every Robolectric log line so that no cell's row is ever written to the log.
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            assertFalse("no cell of the pattern is logged: " + log.msg,
                    log.msg.contains("row=") || log.msg.contains("getRow"));
        }

        // Five cells that differ from the held drawing: the dots stay lit in the error colour for
        // a second, and nothing is saved.
        draw(edit, "03678");
        assertTrue(text(edit, R.id.text_tip).contains("与上一次绘制不一致"));
        assertNotNull("the tip shakes", edit.findViewById(R.id.text_tip).getAnimation());
        assertEquals(5, dots(view).size());
        assertEquals("wrong drawing shows red", RED, (int) dots(view).get(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue("cleared after a second", dots(view).isEmpty());
        assertFalse(new LockPatternUtils(app).savedPatternExists());

        draw(edit, "0258"); // a straight stroke over cell 1 takes it in between: 0,1,2,5,8
        assertEquals("密码设置成功", ShadowToast.getTextOfLatestToast());
        LockPatternUtils again = new LockPatternUtils(app);
        assertTrue(again.savedPatternExists());
        assertTrue(again.checkPattern(cells(SAVED)));
        assertTrue(LockPatternUtils.needGesture);
        // The save from login starts the main tabs. The edit screen is not finished here, so it
        // stays beneath them.
        assertEquals(MainTabActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());
        assertFalse("from login the screen stays under the tabs", edit.isFinishing());

        Activity change = Screens.open(new Intent(app, GestureEditActivity.class));
        // Opened without fromLogin. The reset link drops the held drawing, so 3456 is drawn twice
        // as the new pattern; on saving, the screen closes and starts nothing.
        draw(change, "0125");
        click(change, R.id.text_reset);
        draw(change, "3456");
        preview(change, "3456");
        draw(change, "3456");
        assertTrue("not from login: the screen closes", change.isFinishing());
        assertNull(Screens.nextStarted());
        assertTrue(new LockPatternUtils(app).checkPattern(cells("3456")));
        assertFalse(new LockPatternUtils(app).checkPattern(cells(SAVED)));
    }

    @Test
    public void verifyUnlocksWithTheSavedPatternAndCountsWrongOnes() {
        lockedAccount("13910000002");
        int before = Screens.mark();
        Activity verify = Screens.open(new Intent(app, GestureVerifyActivity.class));
        // Opening the verify screen fetches the user info; the test waits for that request,
        // counted since the mark.
        Screens.waitFor(() -> Screens.count(before, "user/getInfoV3") > 0);
        assertEquals(View.VISIBLE, verify.findViewById(R.id.other_login).getVisibility());

        draw(verify, "0123");
        // A wrong pattern of four cells uses one of five tries and shakes the tip.
        assertEquals("密码错误，还可以再输入4次", text(verify, R.id.text_tip));
        assertNotNull(verify.findViewById(R.id.text_tip).getAnimation());
        // Three cells give a toast instead, and the count of tries left stays as it was.
        draw(verify, "012");
        assertEquals("输入长度不够，请重试", ShadowToast.getTextOfLatestToast());
        assertEquals("a short drawing is not counted", "密码错误，还可以再输入4次", text(verify, R.id.text_tip));
        // The same five cells in reverse (85210) count as wrong, so the order of the cells
        // matters.
        draw(verify, new StringBuilder(SAVED).reverse().toString());
        assertEquals("cells count in order", "密码错误，还可以再输入3次", text(verify, R.id.text_tip));

        draw(verify, SAVED);
        assertEquals("解锁成功", ShadowToast.getTextOfLatestToast());
        assertEquals(MainTabActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());
        assertTrue(verify.isFinishing());
        // Unlocking sets the account flag again, while the saved pattern stays.
        assertTrue("account flag restored", AccountUtils.getAccount(app));
        assertTrue("the lock stays set", AppContext.getContext().getLockPatternUtils().savedPatternExists());
    }

    @Test
    public void fifthWrongPatternClearsTheLockAndAsksForThePassword() {
        lockedAccount("13910000003");
        ActivityController<GestureVerifyActivity> screen = Robolectric.buildActivity(GestureVerifyActivity.class).setup();
        Activity verify = screen.get();
        // Each wrong try lowers the tries left: 4, 3, 2, then 1 after the fourth.
        for (int i = 1; i <= 4; i++) {
            draw(verify, "3678");
            assertEquals("密码错误，还可以再输入" + (5 - i) + "次", text(verify, R.id.text_tip));
            assertFalse(verify.isFinishing());
            if (i == 2) {
                // Recreating the screen after the second try must keep the count, so the third try
                // reports 2 left.
                verify = screen.recreate().get(); // turning the phone keeps the count
            }
        }
        assertTrue(AppContext.getContext().getLockPatternUtils().savedPatternExists());
        draw(verify, "3678");
        // The fifth wrong try deletes the saved pattern, clears the flag and sends the user to
        // login with the phone number filled in.
        assertFalse(AppContext.getContext().getLockPatternUtils().savedPatternExists());
        assertFalse(LockPatternUtils.needGesture);
        Intent login = Screens.nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("13910000003", login.getStringExtra("username"));
        assertTrue(verify.isFinishing());
    }

    @Test
    public void verifyLinksOpenLoginOnce() {
        lockedAccount("13910000004");
        Activity verify = Screens.open(new Intent(app, GestureVerifyActivity.class));
        verify.findViewById(R.id.verify_pwd).performClick();
        Intent byPassword = Screens.nextStarted();
        assertEquals(LoginActivity.class.getName(), byPassword.getComponent().getClassName());
        assertEquals("13910000004", byPassword.getStringExtra("username"));
        assertTrue(verify.isFinishing());

        // A back_page target is started by every finish(): "other login" must finish once.
        Activity other = Screens.open(new Intent(app, GestureVerifyActivity.class).putExtra("back_page", "home"));
        other.findViewById(R.id.other_login).performClick();
        // started() gives the intents with the one nextStarted hands out first placed last;
        // exactly two screens, login and then the home tabs, must have been started.
        assertEquals(Arrays.asList(LoginActivity.class.getName(), MainTabActivity.class.getName()), started());
        assertTrue(other.isFinishing());

        Activity back = Screens.open(new Intent(app, GestureVerifyActivity.class));
        // Back only finishes the screen, and nothing is started.
        back.findViewById(R.id.back).performClick();
        assertTrue(back.isFinishing());
        assertNull(Screens.nextStarted());
    }

    @Test
    public void resetAndCloseAskForTheOldPatternFirst() {
        lockedAccount("13910000005");
        AccountUtils.saveAccountExits(app, true);
        // With needReset the screen asks for the old pattern and hides the other-login link.
        Activity reset = Screens.open(new Intent(app, GestureVerifyActivity.class).putExtra("needReset", true));
        assertEquals("请输入原手势密码", text(reset, R.id.text));
        assertEquals(View.GONE, reset.findViewById(R.id.other_login).getVisibility());
        // A wrong old pattern is refused without starting anything, unlike the normal verify that
        // counts tries.
        draw(reset, "3678");
        assertNull("a wrong old pattern opens nothing", Screens.nextStarted());
        draw(reset, SAVED);
        Intent edit = Screens.nextStarted();
        assertEquals(GestureEditActivity.class.getName(), edit.getComponent().getClassName());
        // The edit screen opened from a reset is not from login, so it closes itself once saving
        // is done.
        assertFalse(edit.getBooleanExtra("fromLogin", false));
        assertTrue(reset.isFinishing());
        assertTrue(LockPatternUtils.needGesture);
        Activity editing = Screens.open(edit);
        draw(editing, "1345");
        draw(editing, "1345");
        assertTrue(editing.isFinishing());
        assertTrue(AppContext.getContext().getLockPatternUtils().checkPattern(cells("1345")));

        Activity close = Screens.open(new Intent(app, GestureVerifyActivity.class).putExtra("needClose", true));
        assertEquals("请输入原手势密码", text(close, R.id.text));
        // The pattern is now 1345, so SAVED is refused and the lock stays.
        draw(close, SAVED);
        assertTrue("the old pattern no longer opens it", AppContext.getContext().getLockPatternUtils().savedPatternExists());
        // The right pattern with needClose deletes the lock, clears the flag and finishes the
        // screen without starting another.
        draw(close, "1345");
        assertFalse(AppContext.getContext().getLockPatternUtils().savedPatternExists());
        assertFalse(LockPatternUtils.needGesture);
        assertTrue(close.isFinishing());
        assertNull(Screens.nextStarted());
    }

    @Test
    public void managerShowsTheSwitchByTheSavedPattern() {
        ActivityController<GestureManagerActivity> controller =
                Robolectric.buildActivity(GestureManagerActivity.class).setup();
        Activity manager = controller.get();
        // With no pattern saved, the switch shows the closed icon, the change row is hidden, and a
        // click on the switch opens the edit screen.
        assertSwitch(manager, R.drawable.icon_gesture_close, View.GONE);
        manager.findViewById(R.id.gesture_switch).performClick();
        assertEquals(GestureEditActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());

        AppContext.getContext().getLockPatternUtils().saveLockPattern(cells(SAVED));
        // The switch state is read again on resume, so a pattern saved while the screen was paused
        // shows the open icon.
        controller.pause().resume();
        assertSwitch(manager, R.drawable.icon_gesture_open, View.VISIBLE);
        manager.findViewById(R.id.gesture_switch).performClick();
        // With a pattern saved, the switch opens verify with needClose, and the change row opens
        // verify with needReset.
        Intent close = Screens.nextStarted();
        assertEquals(GestureVerifyActivity.class.getName(), close.getComponent().getClassName());
        assertTrue(close.getBooleanExtra("needClose", false));
        manager.findViewById(R.id.change_gesture).performClick();
        Intent change = Screens.nextStarted();
        assertEquals(GestureVerifyActivity.class.getName(), change.getComponent().getClassName());
        assertTrue(change.getBooleanExtra("needReset", false));

        controller.pause().resume(); // back from the unfinished close: the stored state again
        assertSwitch(manager, R.drawable.icon_gesture_open, View.VISIBLE);
    }

    @Test
    public void theLockIsAskedForAfterAMinuteAwayAtEveryGate() {
        Screens.signedUp("13910000006", "abc12345");
        SharedPreferencesUtil.putBooleanValue(app, "first_use", true);
        ActivityController<MainTabActivity> main = Robolectric.buildActivity(MainTabActivity.class).setup();
        // Sixty-one seconds away with no saved pattern keeps the session.
        away(main, 61);
        assertTrue("no saved pattern: the session stays", AccountUtils.getAccount(app));

        AppContext.getContext().getLockPatternUtils().saveLockPattern(cells(SAVED));
        // With a pattern saved, the same absence logs out and sets needGesture.
        away(main, 61);
        assertFalse(AccountUtils.getAccount(app));
        assertTrue(LockPatternUtils.needGesture);

        // Old starts are dropped, so each gate below is checked by the one intent it starts.
        shadowOf(app).clearNextStartedActivities();
        main.get().findViewById(R.id.apply).performClick();
        assertEquals(GestureVerifyActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());
        ViewPager banner = (ViewPager) main.get().findViewById(R.id.viewPager);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.getChildAt(0).performClick();
        assertEquals(GestureVerifyActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());
        // The splash with need-login and no delay is the third gate; it also goes to the verify
        // screen.
        Robolectric.buildActivity(InitActivity.class, new Intent().putExtra(InitActivity.EXTRA_NEED_LOGIN, true)
                .putExtra(InitActivity.EXTRA_NOT_DELAY, true)).setup();
        Intent verify = Screens.nextStarted();
        assertEquals(GestureVerifyActivity.class.getName(), verify.getComponent().getClassName());

        draw(Screens.open(verify), SAVED);
        assertTrue("drawing it unlocks", AccountUtils.getAccount(app));

        // A new process does not ask for it (the flag lives in memory), nor does a cleared lock.
        AccountUtils.exitAccount(app);
        LockPatternUtils.needGesture = false;
        shadowOf(app).clearNextStartedActivities();
        // With needGesture false, a signed-out user gets login rather than the lock.
        main.get().findViewById(R.id.apply).performClick();
        assertEquals(LoginActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());
        LockPatternUtils.needGesture = true;
        AppContext.getContext().getLockPatternUtils().clearLock();
        // With the flag set but the lock cleared, login is asked for again.
        banner.getChildAt(0).performClick();
        assertEquals(LoginActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());
    }

    // ---- helpers ----

    /** A signed-up account whose session is locked behind the saved gesture, as after a minute away. */
    private void lockedAccount(String phone) {
        // Signs up, saves SAVED, logs out and sets the flag in that order, so the session exists
        // to be locked and the lock is then required.
        Screens.signedUp(phone, "abc12345");
        AppContext.getContext().getLockPatternUtils().saveLockPattern(cells(SAVED));
        AppContext.getContext().logout();
        LockPatternUtils.needGesture = true;
        // Intents from the sign-up are dropped, so a test's first nextStarted is its own.
        shadowOf(app).clearNextStartedActivities();
    }

    private void away(ActivityController<?> screen, int seconds) {
        screen.pause().stop();
        // Writes the stored time as now minus the given seconds, between the stop and the restart;
        // 61 gives now minus 61000 ms.
        SharedPreferencesUtil.putLongValue(app, "time1", System.currentTimeMillis() - seconds * 1000L);
        screen.restart().resume();
        // Runs what the resume posted to the main looper before the caller checks the session.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertSwitch(Activity manager, int icon, int changeVisibility) {
        // Compares the resource id the switch's drawable was created from, because two drawables
        // cannot be told apart by equality.
        assertEquals(icon, shadowOf(((android.widget.ImageView) manager.findViewById(R.id.gesture_switch))
                .getDrawable()).getCreatedFromResId());
        assertEquals(changeVisibility, manager.findViewById(R.id.change_gesture).getVisibility());
    }

    private static List<LockPatternView.Cell> cells(String digits) {
        List<LockPatternView.Cell> cells = new ArrayList<>();
        for (char c : digits.toCharArray()) {
            // Digit d gives row d / 3 and column d % 3, so '5' is row 1, column 2.
            cells.add(LockPatternView.Cell.of((c - '0') / 3, (c - '0') % 3));
        }
        return cells;
    }

    /** One stroke as a finger draws it: down on the first cell centre, moves over the others, up. */
    /** The small preview marks exactly the cells of the drawing taken. */
    private static void preview(Activity edit, String cells) {
        // For each of the nine preview cells, the selected background must be shown if and only if
        // that digit is in the drawing.
        for (int n = 0; n < 9; n++) {
            View cell = edit.findViewById(edit.getResources()
                    .getIdentifier("gesturepwd_setting_preview_" + n, "id", edit.getPackageName()));
            // '0' + n is a char code, so indexOf looks for the digit character; for example n = 5
            // looks for '5'.
            assertEquals("preview " + n, cells.indexOf('0' + n) >= 0,
                    shadowOf(cell.getBackground()).getCreatedFromResId() == R.drawable.icon_gesture_grid_selected);
        }
    }

    private static void draw(Activity screen, String digits) {
        LockPatternView view = (LockPatternView) screen.findViewById(R.id.gesturepwd_create_lockview);
        // Each cell is a third of the view, and the centre of cell c is ((c % 3) + 0.5) * w, ((c /
        // 3) + 0.5) * h. In a 300-pixel square, cell 5 is at 250, 150.
        float w = view.getWidth() / 3f, h = view.getHeight() / 3f;
        assertTrue("lock view laid out", w > 0 && h > 0);
        // All the events of a stroke share one down time, so the view takes them as a single
        // gesture.
        long down = SystemClock.uptimeMillis();
        float x = 0, y = 0;
        for (int i = 0; i < digits.length(); i++) {
            int c = digits.charAt(i) - '0';
            x = (c % 3 + 0.5f) * w;
            y = (c / 3 + 0.5f) * h;
            touch(view, down, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y);
        }
        // The up comes at the last cell's centre. With no digits, only an up at 0, 0 is sent.
        touch(view, down, MotionEvent.ACTION_UP, x, y);
    }

    private static void touch(View view, long down, int action, float x, float y) {
        // Each event is sent straight to the lock view and recycled after dispatch.
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Colours of the filled dots the lock view paints, one per lit cell. */
    private static List<Integer> dots(LockPatternView view) {
        final List<Integer> dots = new ArrayList<>();
        // Paints the view onto a Canvas whose drawCircle records the colour of each filled circle.
        // Outlined circles and other drawing calls are not recorded.
        view.draw(new Canvas() {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                if (paint.getStyle() == Paint.Style.FILL) {
                    dots.add(paint.getColor());
                }
            }
        });
        return dots;
    }

    /** The screens started since the last call, in the order they were started. */
    private static List<String> started() {
        List<String> names = new ArrayList<>();
        // Drains nextStarted until it gives null, inserting each name at the front, so the list
        // runs opposite to the order the intents are handed out.
        for (Intent i; (i = Screens.nextStarted()) != null; ) {
            names.add(0, i.getComponent().getClassName());
        }
        return names;
    }
}
