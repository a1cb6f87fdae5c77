/*
 * Drives the account-entry screens against the test server: password login, sign-up, SMS and voice
 * codes, password reset and third-party binding. Tests create accounts through Screens.signedUp,
 * clear the stored session with Entry.loggedOut, type into real screens, then check toasts, the
 * started screen and what AccountUtils stored. Server-side effects are counted from the request
 * log after mark, and codes are read back from that log by phone and purpose. Countdowns are
 * checked by advancing the main looper's clock instead of waiting in real time.
 */
package cn.evralin.qianbaikuai.login;

import static cn.evralin.qianbaikuai.Screens.click;
import static cn.evralin.qianbaikuai.Screens.code;
import static cn.evralin.qianbaikuai.Screens.count;
import static cn.evralin.qianbaikuai.Screens.mark;
import static cn.evralin.qianbaikuai.Screens.open;
import static cn.evralin.qianbaikuai.Screens.started;
import static cn.evralin.qianbaikuai.Screens.text;
import static cn.evralin.qianbaikuai.Screens.type;
import static cn.evralin.qianbaikuai.login.Entry.str;
import static cn.evralin.qianbaikuai.login.Entry.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.time.Duration;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.evralin.qianbaikuai.AppContext;
import cn.evralin.qianbaikuai.MainTabActivity;
import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.Screens;
import cn.evralin.qianbaikuai.account.AccountUtils;
import cn.evralin.qianbaikuai.account.userinfo.UserInfo;
import cn.evralin.qianbaikuai.activity.SmsCodeViewHelper;
import cn.evralin.qianbaikuai.activity.gesture.GestureEditActivity;
import cn.evralin.qianbaikuai.activity.gesture.view.LockPatternView;
import cn.evralin.qianbaikuai.activity.login.ForgetPwdActivity;
import cn.evralin.qianbaikuai.activity.login.LoginActivity;
import cn.evralin.qianbaikuai.activity.login.PhoneAuthActivity;
import cn.evralin.qianbaikuai.activity.login.SetPwdResetActivity;
import cn.evralin.qianbaikuai.activity.login.SetPwdThirdAuthActivity;
import cn.evralin.qianbaikuai.activity.login.SignUpActivity;
import cn.evralin.qianbaikuai.activity.mine.accountmanager.ChangePhoneActivity;
import cn.evralin.qianbaikuai.base.WebViewActivity;
import cn.evralin.qianbaikuai.utils.SharedPreferencesUtil;

/** Issue 4, jobs 1-5: password login, sign-up, SMS and voice codes, forgotten password, third-party login. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @BeforeClass
    public static void server() {
        // Started once, before any test in the class, and shared by all of them.
        Screens.startServer();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Fills in phone and password, taps login and returns the screen so callers can check whether
     * it finished.
     */
    private static LoginActivity login(String phone, String password) {
        LoginActivity screen = open(LoginActivity.class);
        type(screen, R.id.account, phone);
        type(screen, R.id.pwd, password);
        click(screen, R.id.login);
        return screen;
    }

    // ---------------------------------------------------------------- 1. password login

    @Test
    public void passwordLoginStoresTheSessionCachesTheUserAndOpensGestureSetup() {
        // The second sign-up leaves the cached user as another account, so the cache check below
        // proves that login rewrites it.
        Screens.signedUp("13900000010", "secret_1");
        Screens.signedUp("13900000011", "other_1"); // the cache now holds someone else
        Entry.loggedOut();
        int from = mark();
        LoginActivity screen = login("13900000010", "secret_1");
        // With no gesture saved, login opens gesture setup with the from-login flag and closes the
        // login screen.
        assertTrue(started(GestureEditActivity.class).getBooleanExtra(LoginActivity.FROM_LOGIN, false));
        assertTrue(screen.isFinishing());
        assertTrue(AccountUtils.getAccount(app()));
        assertFalse(SharedPreferencesUtil.getBooleanValue(app(), "is_first_launch", true));
        assertEquals("13900000010", AccountUtils.getAccountPhone(app()));
        assertTrue(AccountUtils.getAccountSID(app()).length() > 0);
        // The push alias is set to the account's uid on login.
        assertEquals(AccountUtils.getAccountUID(app()), cn.jpush.android.api.JPushInterface.getAlias());
        assertEquals("13900000010", UserInfo.getUserInfoFromDB().getUser().username);
        // Exactly one config fetch and one login event follow the login.
        assertEquals(1, count(from, "config/getConfig"));
        assertEquals(1, count(from, "EVENT submitEvent Login login"));

        // with a gesture saved the user goes straight to the main tabs
        AppContext.getContext().getLockPatternUtils().saveLockPattern(Arrays.asList(LockPatternView.Cell.of(0, 0),
                LockPatternView.Cell.of(1, 1), LockPatternView.Cell.of(2, 2), LockPatternView.Cell.of(2, 1)));
        // Once a pattern is saved, the same login goes straight to the main tabs.
        login("13900000010", "secret_1");
        started(MainTabActivity.class);
    }

    @Test
    public void badInputSendsNothingAndAWrongPasswordStoresNothing() {
        Screens.signedUp("13900000020", "secret_2");
        Entry.loggedOut();
        int from = mark();
        // A 10-digit phone and a password the screen rejects are both refused before any request;
        // the waitFor with a true condition lets pending work run before the login requests are
        // counted.
        login("1390000002", "secret_2");
        assertEquals(str(R.string.str_input_error_phone), ShadowToast.getTextOfLatestToast());
        login("13900000020", "bad pwd");
        assertEquals(str(R.string.str_input_error_pwd_login), ShadowToast.getTextOfLatestToast());
        Screens.waitFor(() -> true);
        assertEquals(0, count(from, "user/login"));

        // A well-formed but wrong password reaches the server; the screen stays open and no
        // session or sid is stored.
        LoginActivity screen = login("13900000020", "secret_3");
        waitToast("手机号或密码错误");
        assertFalse(screen.isFinishing());
        assertFalse(AccountUtils.getAccount(app()));
        assertEquals("", SharedPreferencesUtil.getStringValue(app(), "sid"));
        assertNull(Screens.nextStarted());

        // Skip opens the main tabs without an account.
        click(screen, R.id.skip);
        started(MainTabActivity.class);
    }

    // ---------------------------------------------------------------- 2. sign-up

    private static SignUpActivity signUpForm(String phone, String password) {
        // Marks before the code request so the lookup finds this phone's register code and not an
        // older one.
        int from = mark();
        SignUpActivity screen = open(SignUpActivity.class);
        type(screen, R.id.account, phone);
        click(screen, R.id.getVcode);
        type(screen, R.id.vcode, code(from, phone, "registerCode"));
        type(screen, R.id.pwd, password);
        return screen;
    }

    @Test
    public void signUpWithCodeAndInviterCreatesTheAccountLogsInAndOpensGestureSetup() {
        Screens.signedUp("13900000110", "inviter_1");
        Entry.loggedOut();
        int from = mark();
        SignUpActivity screen = signUpForm("13900000111", "newbie_1");
        type(screen, R.id.inviter, "13900000110");
        click(screen, R.id.signup);
        // Sign-up opens gesture setup without the from-login extra at all, unlike a password
        // login.
        assertFalse(started(GestureEditActivity.class).hasExtra(LoginActivity.FROM_LOGIN));
        assertTrue(screen.isFinishing());
        assertEquals("13900000111", AccountUtils.getAccountPhone(app()));
        assertEquals(AccountUtils.getAccountUID(app()), cn.jpush.android.api.JPushInterface.getAlias());
        // The inviter's phone is stored on the new user as invitedBy.
        assertEquals("13900000110", UserInfo.getUserInfoFromDB().getUser().invitedBy);
        assertEquals(1, count(from, "config/getConfig"));
    }

    @Test
    public void aWrongCodeOrUnknownInviterMakesNoAccount() {
        SignUpActivity screen = signUpForm("13900000120", "newbie_2");
        int from = mark();
        // A 10-digit inviter is refused on the screen, and no register request is sent.
        type(screen, R.id.inviter, "1390000011");
        click(screen, R.id.signup);
        assertEquals(str(R.string.str_input_error_inviter_phone), ShadowToast.getTextOfLatestToast());
        Screens.waitFor(() -> true);
        assertEquals(0, count(from, "user/register"));

        String code = text(screen, R.id.vcode);
        // Prefixing the code with x makes it wrong; the server then refuses an unknown inviter,
        // and no account is logged in.
        type(screen, R.id.vcode, "x" + code);
        type(screen, R.id.inviter, "");
        click(screen, R.id.signup);
        waitToast("验证码不正确");
        type(screen, R.id.vcode, code);
        type(screen, R.id.inviter, "13900000129");
        click(screen, R.id.signup);
        waitToast("邀请人不存在，请核对邀请人手机号");
        assertFalse(AccountUtils.getAccount(app()));
        // neither attempt made the account or used the code up
        type(screen, R.id.inviter, "");
        // Clearing the inviter and submitting again succeeds, so the refused attempts neither made
        // the account nor used up the code.
        click(screen, R.id.signup);
        started(GestureEditActivity.class);
    }

    @Test
    public void theAgreementLinksOpenTheWebPage() {
        TextView agreement = (TextView) open(SignUpActivity.class).findViewById(R.id.agreement_tv);
        // The agreement text carries exactly two link spans, register first and privacy second.
        URLSpan[] links = ((Spanned) agreement.getText()).getSpans(0, agreement.length(), URLSpan.class);
        assertEquals(2, links.length);
        for (String kind : new String[]{"register", "privacy"}) {
            links[kind.equals("register") ? 0 : 1].onClick(agreement);
            assertEquals("https://api.lender.example/userproduct/web/2.0.0//contract/" + kind + "/",
                    started(WebViewActivity.class).getStringExtra(WebViewActivity.EXTRA_KEY_URL));
        }
    }

    // ---------------------------------------------------------------- 3. SMS and voice codes

    /** Asks by SMS at once or by voice after the dialog's confirm, then checks the countdown. */
    private static void sendsAndCountsDown(Activity screen, int phoneId, String phone, int smsId, boolean voice,
            String purpose) {
        // The other view is the cannot-receive link, which starts the voice path and is disabled
        // along with the send view while counting.
        TextView send = (TextView) screen.findViewById(smsId);
        TextView other = (TextView) screen.findViewById(R.id.cannotReceive);
        String label = send.getText().toString(), counting = str(R.string.str_resend_des);
        int from = mark();
        type(screen, phoneId, phone);
        // SMS is sent on the click; voice first shows a confirm dialog, and nothing is sent until
        // its positive button.
        click(screen, voice ? R.id.cannotReceive : smsId);
        if (voice) {
            Screens.waitFor(() -> true);
            assertEquals("nothing is sent before the confirm", 0, count(from, "user/sendAuthCode"));
            ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        }
        // Waits until the server has issued the code for this phone and purpose.
        code(from, phone, purpose);
        Screens.waitFor(() -> !send.isEnabled());
        // The countdown label is the resend string with its placeholder set to 60.
        assertEquals(counting.replace("%1$s", "60"), send.getText().toString());
        assertFalse(other.isEnabled());
        // one tick a second (the looper's clock drifts a few ms a tick)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Strips the string's fixed text to leave the seconds; after 30 s of looper time 29 to 31
        // remain.
        int left = Integer.parseInt(send.getText().toString().replace(counting.replace("%1$s", ""), ""));
        assertTrue(String.valueOf(left), left >= 29 && left <= 31);
        // At 55 s both views are still disabled; at 65 s both are enabled and the label is back to
        // its start text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertFalse(send.isEnabled() || other.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(send.isEnabled() && other.isEnabled());
        assertEquals(label, send.getText().toString());
    }

    @Test
    public void eachScreenSendsItsCodeBySmsAtOnceOrByVoiceAfterTheConfirm() {
        // Each screen uses its own phone field, send button, channel and purpose, so each pairing
        // is checked separately.
        sendsAndCountsDown(open(SignUpActivity.class), R.id.account, "13900000510", R.id.getVcode,
                false, "registerCode");
        sendsAndCountsDown(open(PhoneAuthActivity.class), R.id.phone, "13900000511", R.id.getVcode,
                true, "fluxCode");
        Screens.signedUp("13900000512", "codes_1");
        sendsAndCountsDown(open(ForgetPwdActivity.class), R.id.phone, "13900000512", R.id.sendVcode,
                true, "forgetPasswordCode");
        sendsAndCountsDown(open(ChangePhoneActivity.class), R.id.phone, "13900000513",
                R.id.sendVcode, false, "changePhoneCode");
        // a borrow's code (no phone given, as ApplyLoanActivity asks) goes to the account's own phone
        int from = mark();
        // A helper given a null phone sends to the logged-in account's phone, the last one signed
        // up here.
        ForgetPwdActivity screen = open(ForgetPwdActivity.class);
        new SmsCodeViewHelper(screen, (TextView) screen.findViewById(R.id.sendVcode), null, "applyCode")
                .sendAuthCode(null, "sms");
        code(from, "13900000512", "applyCode");
        // a helper made within that minute counts the rest of it down
        Screens.waitFor(() -> !screen.findViewById(R.id.sendVcode).isEnabled());
        // A helper built on a fresh view within the same minute starts disabled, and 61 s later
        // the view is free.
        TextView again = new TextView(screen);
        new SmsCodeViewHelper(screen, again, "applyCode");
        assertFalse(again.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue("the send view is free again after the minute", again.isEnabled());
    }

    @Test
    public void aShortPhoneIsRefusedBeforeAnythingIsSentAndAFailedSendKeepsTheControls() {
        int from = mark();
        SignUpActivity screen = open(SignUpActivity.class);
        // The same short phone is refused for both SMS and voice: a toast, no confirm dialog and
        // no send request.
        type(screen, R.id.account, "1390000052");
        click(screen, R.id.getVcode);
        assertEquals(str(R.string.str_wrong_phone_des), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        click(screen, R.id.cannotReceive);
        assertEquals(str(R.string.str_wrong_phone_des), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        Screens.waitFor(() -> true);
        assertEquals(0, count(from, "user/sendAuthCode"));

        Screens.signedUp("13900000521", "codes_2");
        type(screen, R.id.account, "13900000521");
        // A registered phone is refused by the server on sign-up, and both controls stay enabled.
        click(screen, R.id.getVcode);
        waitToast("该手机号已注册");
        assertTrue(screen.findViewById(R.id.getVcode).isEnabled() && screen.findViewById(R.id.cannotReceive).isEnabled());
    }

    // ---------------------------------------------------------------- 4. forgotten password

    private static ForgetPwdActivity forgotten(String phone) {
        // Marks first so the reset code just requested is the one read back and typed.
        int from = mark();
        ForgetPwdActivity screen = open(ForgetPwdActivity.class);
        type(screen, R.id.phone, phone);
        click(screen, R.id.sendVcode);
        type(screen, R.id.vcode, code(from, phone, "forgetPasswordCode"));
        return screen;
    }

    private static SetPwdResetActivity newPassword(Intent reset, String password) {
        // Opens the reset screen from the intent the previous screen started, so the same token
        // can be reused.
        SetPwdResetActivity screen = (SetPwdResetActivity) Screens.open(reset);
        type(screen, R.id.pwd, password);
        click(screen, R.id.save);
        return screen;
    }

    @Test
    public void phoneCodeAndIdTailGiveATokenForANewPasswordThatLoginTakes() throws Exception {
        Screens.signedUp("13900000610", "before_1");
        // The saved ID ends in 123X, the tail the reset asks for.
        Screens.profile(0, 1, "44010619900101123X", null);
        Entry.loggedOut();

        ForgetPwdActivity screen = forgotten("13900000610");
        int from = mark();
        // A tail with a letter other than X is refused on the screen, and no check request is
        // sent.
        type(screen, R.id.idcard, "12a4");
        click(screen, R.id.next);
        assertEquals(str(R.string.str_input_error_id_card_tile), ShadowToast.getTextOfLatestToast());
        Screens.waitFor(() -> true);
        assertEquals(0, count(from, "checkResetPasswordInfo"));
        type(screen, R.id.idcard, "1234");
        // 1234 is well formed but wrong, so the server refuses it; 123X opens the reset screen and
        // closes this one.
        click(screen, R.id.next);
        waitToast("身份证后四位不正确");
        type(screen, R.id.idcard, "123X");
        click(screen, R.id.next);
        Intent reset = started(SetPwdResetActivity.class);
        assertTrue(screen.isFinishing());

        SetPwdResetActivity set = newPassword(reset, "after_1");
        waitToast("密码设置成功");
        assertTrue(set.isFinishing());
        // The same intent's token works only once; the second save is refused as expired.
        newPassword(reset, "after_2"); // the token is good once only
        waitToast("验证已过期，请重新验证");
        // After the reset the old password is refused and the new one logs in.
        login("13900000610", "before_1");
        waitToast("手机号或密码错误");
        login("13900000610", "after_1");
        started(GestureEditActivity.class);
    }

    @Test
    public void withoutARealnameNoTailIsAskedAndAWrongCodeIsRefused() {
        // Without a saved ID the reset skips the tail; only the code is checked.
        Screens.signedUp("13900000620", "before_2");
        Entry.loggedOut();
        ForgetPwdActivity screen = forgotten("13900000620");
        String code = text(screen, R.id.vcode);
        type(screen, R.id.vcode, "x" + code);
        click(screen, R.id.next);
        waitToast("验证码不正确");
        type(screen, R.id.vcode, code);
        click(screen, R.id.next);
        newPassword(started(SetPwdResetActivity.class), "after_3");
        waitToast("密码设置成功");
        login("13900000620", "after_3");
        started(GestureEditActivity.class);
    }

    // ---------------------------------------------------------------- 5. third-party login

    /** Binds the phone on the bind screen the intent opens, with a fresh code. */
    private static PhoneAuthActivity bind(Intent auth, String phone, boolean wrongCodeFirst) {
        // Marks before the send so the bind code for this phone is found.
        int from = mark();
        PhoneAuthActivity screen = (PhoneAuthActivity) Screens.open(auth);
        type(screen, R.id.phone, phone);
        click(screen, R.id.getVcode);
        String code = code(from, phone, "fluxCode");
        // Optionally first submits a wrong code and checks that it is refused and leaves no
        // session.
        if (wrongCodeFirst) {
            type(screen, R.id.vcode, "x" + code);
            click(screen, R.id.next);
            waitToast("验证码不正确");
            assertFalse(AccountUtils.getAccount(app()));
        }
        type(screen, R.id.vcode, code);
        click(screen, R.id.next);
        return screen;
    }

    @Test
    public void anUnboundWechatUserBindsAPhoneSetsAPasswordAndLaterLogsStraightIn() {
        int from = mark();
        LoginActivity login = open(LoginActivity.class);
        // The WECHAT channel opens the phone-binding screen and closes login.
        click(login, R.id.wchat);
        Intent auth = started(PhoneAuthActivity.class);
        assertEquals("WECHAT", auth.getStringExtra("channel"));
        assertTrue(login.isFinishing());
        bind(auth, "13900000710", false);
        Intent setPwd = started(SetPwdThirdAuthActivity.class);
        // After binding a new phone, a password step follows, and the profile is fetched from the
        // third-party endpoint once.
        Screens.waitFor(() -> count(from, "GET api.weixin.qq.com/sns/userinfo") == 1);
        SetPwdThirdAuthActivity set = (SetPwdThirdAuthActivity) Screens.open(setPwd);
        type(set, R.id.pwd, "third_1");
        click(set, R.id.save);
        started(GestureEditActivity.class);
        assertTrue(AccountUtils.getAccount(app()));
        assertEquals("13900000710", AccountUtils.getAccountPhone(app()));

        // the same WeChat user now logs straight in, and the password set above works too
        Entry.loggedOut();
        // Once bound, the same channel logs straight in as a login, and the profile is fetched a
        // second time.
        click(open(LoginActivity.class), R.id.wchat);
        assertTrue(started(GestureEditActivity.class).getBooleanExtra(LoginActivity.FROM_LOGIN, false));
        assertEquals("13900000710", AccountUtils.getAccountPhone(app()));
        Screens.waitFor(() -> count(from, "GET api.weixin.qq.com/sns/userinfo") == 2);
        // The password set in the third-party step also works for a plain login.
        login("13900000710", "third_1");
        started(GestureEditActivity.class);
    }

    @Test
    public void anExistingAccountBindsQqWithTheRightCodeAndOnlyOnce() {
        Screens.signedUp("13900000720", "qq_user_1");
        Entry.loggedOut();
        int from = mark();
        // The QQ channel's intent is built by hand, carrying the open id and the profile URL.
        Intent auth = new Intent(app(), PhoneAuthActivity.class).putExtra("channel", "QQ")
                .putExtra("openid", "QQ-OPEN-720")
                .putExtra("qq_url", "http://openapi.tencentyun.com/v3/user/get_info?openid=QQ-OPEN-720");
        bind(auth, "13900000720", true);
        // The account already has a password, so binding goes straight to gesture setup.
        started(GestureEditActivity.class); // it has a password: no password step
        assertEquals("13900000720", AccountUtils.getAccountPhone(app()));
        Screens.waitFor(() -> count(from, "GET openapi.tencentyun.com/v3/user/get_info") == 1);

        Entry.loggedOut();
        // A different open id on the same phone is refused as already bound, and no session is
        // stored.
        PhoneAuthActivity screen = bind(auth.putExtra("openid", "QQ-OPEN-OTHER"), "13900000720", false);
        waitToast("该手机号已被绑定，请勿重复绑定");
        assertFalse(screen.isFinishing());
        assertFalse(AccountUtils.getAccount(app()));
    }
}
