/*
 * Robolectric tests for the bank-card list screen and the add-card screen, run against the server
 * started once for the class. Lent creates each test's user and cards on that server, and the
 * helpers here build the list screen, count its adapter rows, read the server's card list, fake a
 * finger drag and pump drawing frames. Each test signs up its own phone number (users 6 to 10), so
 * the tests share the server but never a user.
 */
package cn.evralin.qianbaikuai.repay;

import static cn.evralin.qianbaikuai.repay.Lent.resId;
import static cn.evralin.qianbaikuai.repay.Lent.row;
import static cn.evralin.qianbaikuai.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.Screens;
import cn.evralin.qianbaikuai.account.userinfo.UserInfoManager;
import cn.evralin.qianbaikuai.activity.mine.bankcard.AddBankCardActivity;
import cn.evralin.qianbaikuai.activity.mine.bankcard.BankCardInfoActivity;
import cn.evralin.qianbaikuai.vo.profile.DebitCard;

/** Issue 8: the bank card list, adding a card and deleting one. */
@RunWith(RobolectricTestRunner.class)
public class BankCardTest {

    /**
     * Runs once before any test, because every screen here loads its cards from this server.
     */
    @BeforeClass
    public static void server() {
        Screens.startServer();
    }

    /**
     * Goes through create, start and resume, so the screen's card request is already sent when it
     * returns.
     */
    private static Activity cards() {
        return Robolectric.buildActivity(BankCardInfoActivity.class).setup().get();
    }

    /**
     * Counts adapter entries rather than child views, so it counts cards that are loaded but not
     * yet laid out.
     */
    private static int count(Activity screen) {
        return ((ListView) screen.findViewById(R.id.list)).getAdapter().getCount();
    }

    /** The server's list of the user's cards. */
    private static String serverCards() {
        // Asks the server directly, so the assertions check what was stored there and not the
        // app's cache.
        return Screens.post("bank/getCardList").optJSONArray("data").toString();
    }

    /** Drags the row left past its delete area, as a finger would. */
    private static void swipe(View row) {
        // Down and move events share this down time, so the row handles them as one gesture.
        long t = SystemClock.uptimeMillis();
        float y = row.getHeight() / 2f;
        // The finger starts at x = 250, halfway down the row.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, y, 0));
        // Ten moves of 20 px, 10 ms apart, bring the finger from 250 to 50 by t + 100.
        for (int i = 1; i <= 10; i++) {
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 250 - 20 * i, y, 0));
        }
        // The lift at t + 110 ends a 200 px drag to the left.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 50, y, 0));
    }

    /** Draws the list frame by frame for half a second, as the screen does while a row slides. */
    private static void frames(View list) {
        // The bitmap takes the list's size, so the list must be laid out before this runs, which
        // row() makes sure of.
        Canvas canvas = new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888));
        // 30 frames of 16 ms each give about 480 ms of drawing and main-looper time.
        for (int i = 0; i < 30; i++) {
            list.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /**
     * Two cards bound with bank ids 1 and 2 should show as two styled rows, and a card bound while
     * the add screen is open should show after that screen returns OK.
     */
    @Test
    public void listShowsEachCardWithItsBankIconAndAddingReloadsIt() throws Exception {
        Lent.profiled(6, Lent.card(61), Lent.card(62));
        Activity screen = cards();
        // Row 1 is fetched first, so the wait inside row() holds until both cards are loaded.
        View second = row(screen, 1), first = row(screen, 0);
        assertEquals("中国工商银行", text(first, R.id.bankname));
        // Lent.card gives 19 digits, so substring(15) keeps the last four; for card 61 that is
        // "0061" after the masked groups.
        assertEquals("****  ****  ****  " + Lent.card(61).substring(15), text(first, R.id.cardNumber));
        assertEquals("储蓄卡", text(first, R.id.cardtype));
        // The drawable's source resource id identifies which bank icon the row chose.
        assertEquals(R.drawable.icon_bank_zggs, resId(((ImageView) first.findViewById(R.id.icon)).getDrawable()));
        assertEquals(R.drawable.icon_bg_bank_red, resId(first.findViewById(R.id.bg).getBackground()));
        assertEquals("中国建设银行", text(second, R.id.bankname));
        assertEquals(R.drawable.icon_bank_zgjs, resId(((ImageView) second.findViewById(R.id.icon)).getDrawable()));
        assertEquals(R.drawable.icon_bg_bank_blue, resId(second.findViewById(R.id.bg).getBackground()));

        // The right header button starts the add screen for a result, which the next line picks
        // up.
        screen.findViewById(R.id.rightBtn).performClick();
        Intent add = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(AddBankCardActivity.class.getName(), add.getComponent().getClassName());
        // The third card is bound on the server directly, standing for what the add screen would
        // save.
        Screens.bind(Lent.card(63), 3);
        // Returning OK has to make the list reload, which the wait on three rows proves.
        shadowOf(screen).receiveResult(add, Activity.RESULT_OK, null);
        Screens.waitFor(() -> count(screen) == 3);
    }

    /**
     * A user with no cards is sent straight to the add screen; the list then stays only if that
     * screen returns OK.
     */
    @Test
    public void withoutCardsTheAddScreenOpensAndTheListStaysOnlyWithACard() throws Exception {
        Screens.signedUp(Lent.phone(7), "repay8pass");
        Activity screen = cards();
        // No tap is made: the empty list opened the add screen by itself.
        Intent add = Screens.started(AddBankCardActivity.class);
        Screens.bind(Lent.card(71), 1);
        shadowOf(screen).receiveResult(add, Activity.RESULT_OK, null);
        Screens.waitFor(() -> count(screen) == 1);
        assertFalse("a card was added: the list stays", screen.isFinishing());

        // A second user, so the list for this part starts empty again.
        Screens.signedUp(Lent.phone(8), "repay8pass");
        Activity empty = cards();
        add = Screens.started(AddBankCardActivity.class);
        // A cancelled add leaves the list with nothing to show, so it finishes.
        shadowOf(empty).receiveResult(add, Activity.RESULT_CANCELED, null);
        assertTrue("back without a card closes the empty list", empty.isFinishing());
    }

    /**
     * Fields are checked in order (card number, bank, phone), one toast per failing field, before
     * a save binds the card on the server and in the cache.
     */
    @Test
    public void addCardChecksEachFieldThenBindsAndStoresIt() throws Exception {
        Screens.signedUp(Lent.phone(9), "repay8pass");
        AddBankCardActivity add = Robolectric.buildActivity(AddBankCardActivity.class).setup().get();
        EditText num = (EditText) add.findViewById(R.id.num), phone = (EditText) add.findViewById(R.id.phone);
        // 12 digits, one short of the 13 the toast asks for.
        num.setText("622830001234");
        // The click handler is called directly, with no view passed in.
        add.OnSave(null);
        assertEquals("请输入正确的银行卡号（13-19位数字）", ShadowToast.getTextOfLatestToast());
        // A valid 19-digit number gets the check past the card number, so the toast moves on to
        // the missing bank.
        num.setText(Lent.card(91));
        add.OnSave(null);
        assertEquals("请选择开户银行", ShadowToast.getTextOfLatestToast());
        add.findViewById(R.id.bank).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.select_ok).performClick();
        assertEquals("中国工商银行", ((TextView) add.findViewById(R.id.bank)).getText().toString());
        // 10 digits, one short of a phone number.
        phone.setText("1393000009");
        add.OnSave(null);
        assertEquals("请输入正确的11位手机号码", ShadowToast.getTextOfLatestToast());

        // Lent.phone gives the 11 digits the check wants.
        phone.setText(Lent.phone(9));
        add.OnSave(null);
        Screens.waitFor(add::isFinishing);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // The saved card is read from the user info cache, which the save must have updated as
        // well as the server.
        DebitCard stored = UserInfoManager.getInstance().getUserInfo().getDebitCard().get(0);
        assertEquals(Lent.card(91), stored.cardNo);
        assertEquals("中国工商银行", stored.bankName);
        assertTrue(serverCards().contains(Lent.card(91)));

        // A fresh add screen with the same card and phone, so this time the server refuses the
        // save as a duplicate.
        AddBankCardActivity again = Robolectric.buildActivity(AddBankCardActivity.class).setup().get();
        ((EditText) again.findViewById(R.id.num)).setText(Lent.card(91));
        ((EditText) again.findViewById(R.id.phone)).setText(Lent.phone(9));
        again.findViewById(R.id.bank).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.select_ok).performClick();
        // The bank is chosen through the dialog again, since each screen starts with no bank.
        again.OnSave(null);
        Screens.waitFor(again::isFinishing);
        assertEquals("the server's message", "该银行卡已绑定，请勿重复添加", ShadowToast.getTextOfLatestToast());
        // A refused save still finishes the screen, but with CANCELED, so the list does not
        // reload.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
    }

    /**
     * A swipe reveals a row's delete icon, and confirming in the dialog deletes the card on the
     * server; once the user has a borrow, the same steps are refused and no delete request is
     * sent.
     */
    @Test
    public void swipedCardIsDeletedUnlessABorrowIsOpen() throws Exception {
        Lent.profiled(10, Lent.card(101), Lent.card(102));
        Activity screen = cards();
        View row = row(screen, 0);
        View delete = row.findViewById(R.id.delete);
        // Before any swipe the icon is laid out at or past the row's right edge, so it cannot be
        // seen.
        assertTrue("the delete icon starts off the row", delete.getLeft() >= row.getWidth());
        swipe(row);
        // After the swipe the icon's right edge lines up with the row's right edge.
        assertEquals("the swipe shows the delete icon", row.getWidth() - delete.getWidth(), delete.getLeft());
        delete.performClick();
        // The confirm dialog has its own button with the same id, so it is looked up in the dialog
        // rather than in the row.
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        Screens.waitFor(() -> count(screen) == 1);
        // The server's list, not the screen's, shows the delete really took place.
        assertFalse(serverCards().contains(Lent.card(101)));
        assertFalse("the confirm dialog closes", ShadowDialog.getLatestDialog().isShowing());
        row = row(screen, 0);
        // Drawing frames lets any slide animation run, so the reused row is checked after it
        // settles.
        frames((View) row.getParent());
        assertTrue("the remaining row is drawn shut", row.findViewById(R.id.delete).getLeft() >= row.getWidth());

        // The borrow is applied for but not lent (false), which is already enough to block the
        // delete.
        Lent.borrow(Lent.card(102), false);
        Activity again = cards();
        row = row(again, 0);
        swipe(row);
        // Taken before the tap, so the count below covers only the requests the tap could cause.
        int before = Screens.mark();
        row.findViewById(R.id.delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        assertEquals("您的借款未还清，暂不支持此操作", ShadowToast.getTextOfLatestToast());
        // A wait whose condition is true at once; it comes before the request count is read.
        Screens.waitFor(() -> true);
        // No delete request reached the server: the refusal came from the app, shown by the toast
        // above.
        assertEquals(0, Screens.count(before, "bank/disableBankCard"));
        assertEquals(1, count(again));
    }
}
