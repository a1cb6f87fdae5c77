/*
 * Robolectric tests of account management, the password change in two steps, the lockout after
 * wrong old passwords, and the phone change, all against one shared server. Each test signs up its
 * own phone number so that the server state left by other tests cannot collide with it. Screens
 * are opened through Screens.open, and tap() sets a field and then clicks a button. Outcomes are
 * checked through the intents recorded by started(), the latest toast and the locally stored
 * account. loginWorks() posts to the login endpoint directly, so the server's real password state
 * is checked apart from the UI.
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
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.evralin.qianbaikuai.AppContext;
import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.Screens;
import cn.evralin.qianbaikuai.account.AccountUtils;
import cn.evralin.qianbaikuai.account.userinfo.UserInfo;
import cn.evralin.qianbaikuai.activity.gesture.GestureManagerActivity;
import cn.evralin.qianbaikuai.activity.login.LoginActivity;
import cn.evralin.qianbaikuai.activity.login.SetPwdResetActivity;
import cn.evralin.qianbaikuai.activity.mine.accountmanager.AccountManagementActivity;
import cn.evralin.qianbaikuai.activity.mine.accountmanager.ChangePhoneActivity;
import cn.evralin.qianbaikuai.activity.mine.accountmanager.ChangePwdNewActivity;
import cn.evralin.qianbaikuai.activity.mine.accountmanager.ChangePwdOldActivity;
import cn.evralin.qianbaikuai.utils.SharedPreferencesUtil;
import cn.jpush.android.api.JPushInterface;

/** Issue 9, jobs 1-3: account management, password change, phone change. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @BeforeClass
    public static void server() {
        // Started once per class; every test here shares its users and clock.
        Screens.startServer();
    }

    /** Types the text into the field and taps the button. */
    private static void tap(Activity a, int field, String text, int button) {
        ((EditText) a.findViewById(field)).setText(text);
        // The text is set before the click because the click handler reads the field at that
        // moment.
        a.findViewById(button).performClick();
    }

    private static boolean loginWorks(String phone, String password) {
        // This bypasses the UI and the stored session. optInt gives 0 when status is absent, so
        // any reply other than status 1 counts as a failed login.
        return Screens.post("user/login", "username", phone, "password", password).optInt("status") == 1;
    }

    @Test
    public void rowsOpenTheirScreensAndLogoutEndsTheSessionAndClearsTheAlias() {
        Screens.signedUp("13940000001", "abc123");
        // Signing up logs in, and that login sets the push alias to the account UID.
        assertEquals("login sets the push alias", AccountUtils.getAccountUID(AppContext.getContext()),
                JPushInterface.getAlias());
        Activity screen = open(AccountManagementActivity.class);
        // Each row click is checked with started() right away, so each row is matched to the
        // screen it opened.
        screen.findViewById(R.id.pwd).performClick();
        started(ChangePwdOldActivity.class);
        screen.findViewById(R.id.phone).performClick();
        started(ChangePhoneActivity.class);
        screen.findViewById(R.id.gesture).performClick();
        started(GestureManagerActivity.class);

        screen.findViewById(R.id.logout).performClick();
        assertTrue(screen.isFinishing());
        // Logout only finishes the screen; no login or other screen is launched.
        assertNull("no screen is opened", Screens.nextStarted());
        assertFalse(AccountUtils.getAccount(AppContext.getContext()));
        assertNull("logout clears the push alias", JPushInterface.getAlias());
        // Ending the session on the server happens asynchronously, so the test polls until a
        // points request without a session comes back with that error code.
        Screens.waitFor(() -> "E00010001".equals(Screens.post("point/userPointStatus").optString("error")));
    }

    @Test
    public void theOldPasswordGivesATokenForTheNewOneWhichLoginThenAccepts() {
        Screens.signedUp("13940000002", "abc123");
        Activity old = open(ChangePwdOldActivity.class);
        // A three-character password fails the local check and shows the old-password input error
        // toast.
        tap(old, R.id.pwd, "abc", R.id.next);
        assertEquals(old.getString(R.string.str_input_error_old_pwd), ShadowToast.getTextOfLatestToast());
        tap(old, R.id.pwd, "abc123", R.id.next);
        Intent next = started(ChangePwdNewActivity.class);
        // The token is what carries the proof of the old password into the new-password step.
        assertFalse(next.getStringExtra("token").isEmpty());
        assertTrue(old.isFinishing());

        // Launching the recorded intent hands the token to the new-password screen.
        Activity fresh = Screens.open(next);
        tap(fresh, R.id.pwd, "new_pw.1", R.id.send);
        Screens.waitFor(fresh::isFinishing);
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
        // Both checks are needed: the new password must be accepted and the old one must no longer
        // be.
        assertTrue(loginWorks("13940000002", "new_pw.1"));
        assertFalse(loginWorks("13940000002", "abc123"));
    }

    @Test
    public void wrongOldPasswordsCountDownAndTheFifthLogsOut() {
        Screens.signedUp("13940000003", "abc123");
        Activity old = open(ChangePwdOldActivity.class);
        View tips = old.findViewById(R.id.times_tips);
        // Each wrong try shows the remaining count, from 4 down to 1. The tips view only becomes
        // visible once a try has failed, and the server reply is awaited each time.
        for (String left : new String[]{"4", "3", "2", "1"}) {
            tap(old, R.id.pwd, "wrong123", R.id.next);
            Screens.waitFor(() -> tips.getVisibility() == View.VISIBLE && left.equals(text(old, R.id.times)));
        }
        assertFalse(old.isFinishing());
        // The field still holds the wrong password, so a plain click makes the fifth try. That try
        // logs out and opens the login screen instead of showing a count.
        old.findViewById(R.id.next).performClick();
        started(LoginActivity.class);
        assertTrue(old.isFinishing());
        assertFalse(AccountUtils.getAccount(AppContext.getContext()));
        // The lockout only ends the session; the server still accepts the original password.
        assertTrue("the password itself is unchanged", loginWorks("13940000003", "abc123"));
    }

    @Test
    public void changingThePhoneStoresItAndOpensThePasswordStep() {
        Screens.signedUp("13940000004", "abc123");
        String fresh = "13940000005";
        Activity screen = open(ChangePhoneActivity.class);
        // Checks run in order: a 7-digit phone fails the phone check, then a valid phone with no
        // code fails the code check.
        tap(screen, R.id.phone, "1394000", R.id.next);
        assertEquals(screen.getString(R.string.str_input_error_phone_change), ShadowToast.getTextOfLatestToast());
        tap(screen, R.id.phone, fresh, R.id.next);
        assertEquals(screen.getString(R.string.str_input_error_vcode), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.sendVcode).performClick();
        // The test server keeps the last code sent per phone; sending is asynchronous, and the log
        // line confirms the SMS went out as a phone-change code.
        Screens.waitFor(() -> lender.LenderServer.lastCode(fresh) != null);
        assertTrue(lender.LenderServer.log().contains("SMS " + fresh + " changePhoneCode " + lender.LenderServer.lastCode(fresh)));
        ((EditText) screen.findViewById(R.id.vcode)).setText(lender.LenderServer.lastCode(fresh));
        // "12a4" fails the ID card check, while the blank value below passes, so a blank ID card
        // is accepted.
        tap(screen, R.id.idcard, "12a4", R.id.next);
        assertEquals(screen.getString(R.string.str_input_error_id_card_tile), ShadowToast.getTextOfLatestToast());

        tap(screen, R.id.idcard, "", R.id.next);
        Intent next = started(SetPwdResetActivity.class);
        assertFalse(next.getStringExtra("token").isEmpty());
        // The new number is written to preferences under "phone" before the screen finishes.
        assertEquals(fresh, SharedPreferencesUtil.getStringValue(screen, "phone"));
        Screens.waitFor(screen::isFinishing);
        // The user record in the local database is refreshed with the new username.
        assertEquals("the refreshed user", fresh, UserInfo.getUserInfoFromDB().getUser().username);
        // The server moved the account: the same password now logs in under the new number and no
        // longer under the old one.
        assertTrue(loginWorks(fresh, "abc123"));
        assertFalse(loginWorks("13940000004", "abc123"));
    }
}
