/*
 * Robolectric tests for the repay screen, the card screen in each of its three pay channels
 * (fast_repay, wing_repay, ll_repay) and the repay result screen, all against one shared server.
 * Lent prepares the user, cards, points ticket and borrow, and some tests also move the server's
 * clock or open and close LianLian orders directly. The helpers open the card screen with a
 * channel flag and ticket id, tap the first card, and follow the started RepayResultActivity to
 * read its text. Tests that change shared state (the server clock, the default ProxySelector, the
 * paid flag of LlPayStandIn) put it back in finally blocks, so later tests start the same way.
 */
package cn.evralin.qianbaikuai.repay;

import static cn.evralin.qianbaikuai.repay.Lent.resId;
import static cn.evralin.qianbaikuai.repay.Lent.row;
import static cn.evralin.qianbaikuai.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.Screens;
import cn.evralin.qianbaikuai.account.AccountUtils;
import cn.evralin.qianbaikuai.activity.homepage.repay.RepayActivity;
import cn.evralin.qianbaikuai.activity.homepage.repay.RepayResultActivity;
import cn.evralin.qianbaikuai.activity.mine.bankcard.BankCardInfoActivity;
import stubs.llpay.LlPayStandIn;

/** Issue 8: the repay screen, the three repay channels and the result screen. */
@RunWith(RobolectricTestRunner.class)
public class RepayTest {

    /**
     * Started once per class; every screen here reads the borrow and cards from this server.
     */
    @BeforeClass
    public static void server() {
        Screens.startServer();
    }

    /** The card screen for a channel (and ticket) as RepayActivity starts it. */
    private static Activity cards(String channel, long ticketId) {
        // The channel goes in as a boolean extra named by the channel, next to the ticket id, the
        // same way the repay screen builds its intent in the first test.
        return Screens.open(new Intent(RuntimeEnvironment.getApplication(), BankCardInfoActivity.class)
                .putExtra(channel, true).putExtra("ticketId", ticketId));
    }

    /** The text of the result screen the app opens next. */
    private static String result() {
        // Reads the intent the app just started, opens that result screen and returns the text of
        // its content view.
        return text(Screens.open(Screens.started(RepayResultActivity.class)), R.id.content);
    }

    /** Taps the first card and follows the app to the result screen. */
    private static String payAndResult(Activity screen) {
        // The card's background view is the tap target that starts payment.
        row(screen, 0).findViewById(R.id.bg).performClick();
        return result();
    }

    private static JSONObject borrow() throws Exception {
        // withBorrow = 1 asks for the borrow in the user info, and its status and canRepay are
        // what the tests check.
        return Screens.ok("user/getInfoV3", "withBorrow", 1).data.getJSONObject("borrow");
    }

    /**
     * With a 1000 loan lent for 7 days and the clock moved 8 days, the screen shows 1005 due (1000
     * principal plus 5 overdue interest), and the 1 ticket bought with 100 points is taken off it
     * and marked used once the repayment goes through.
     */
    @Test
    public void repayScreenShowsTheDueAmountAndTheTicketComesOffIt() throws Exception {
        Lent.profiled(1, Lent.card(1));
        Lent.ticket();
        Lent.borrow(Lent.card(1), true);
        // Added to the 4 days Lent.ticket already moved the clock.
        lender.LenderServer.advanceDays(8); // one day past due
        try {

            Activity repay = Screens.open(RepayActivity.class);
            // The points view shows last, so waiting for it means the borrow and the points have
            // both loaded.
            Screens.waitFor(() -> repay.findViewById(R.id.userPoint).getVisibility() == View.VISIBLE);
            assertEquals(View.VISIBLE, repay.findViewById(R.id.layout_repay).getVisibility());
            assertEquals(View.GONE, repay.findViewById(R.id.layout_norepay).getVisibility());
            assertEquals("1005", text(repay, R.id.count));
            assertEquals("1", text(repay, R.id.pastDay));
            ViewGroup periods = (ViewGroup) repay.findViewById(R.id.period_layout);
            // Two fee rows: principal and overdue interest.
            assertEquals(2, periods.getChildCount());
            assertEquals("本金", text(periods.getChildAt(0), R.id.period_type));
            assertEquals("1000.00元", text(periods.getChildAt(0), R.id.period_money));
            assertEquals("逾期费用", text(periods.getChildAt(1), R.id.period_type));
            assertEquals("逾期罚息5.0元", text(periods.getChildAt(1), R.id.period_money));
            assertEquals("100", text(repay, R.id.cost));
            assertEquals("1", text(repay, R.id.value));

            View detail = repay.findViewById(R.id.detail_layout), unfold = repay.findViewById(R.id.unfold);
            // Each tap switches the detail view and the arrow icon; two taps leave it folded.
            unfold.performClick();
            assertEquals(View.VISIBLE, detail.getVisibility());
            assertEquals(R.drawable.icon_arrow_up, resId(((ImageView) unfold).getDrawable()));
            unfold.performClick();
            assertEquals(View.GONE, detail.getVisibility());

            View agree = repay.findViewById(R.id.agreement);
            // Ticking the agreement applies the ticket: 1005 − 1 = 1004; ticking again removes it.
            agree.performClick();
            assertEquals("1004", text(repay, R.id.count));
            agree.performClick();
            assertEquals("1005", text(repay, R.id.count));
            // A third tap leaves it ticked, so the ticket goes with the fast repay.
            agree.performClick();
            repay.findViewById(R.id.fastrepay).performClick();
            Intent fast = Screens.started(BankCardInfoActivity.class);
            assertTrue(fast.getBooleanExtra("fast_repay", false));
            // Defaults to 0 if the extra is missing, which the assertion below would catch.
            long ticketId = fast.getLongExtra("ticketId", 0);

            assertEquals("恭喜您，还款成功。", payAndResult(Screens.open(fast)));
            // The first exchange record is the ticket bought in Lent.ticket.
            JSONObject used = Screens.ok("point/exchangeRecord").data.getJSONArray("exchangeRecords").getJSONObject(0);
            assertEquals(ticketId, used.getLong("id"));
            assertEquals("the ticket went with the repayment", 1, used.getInt("status"));
            // Status 7 is what a repaid borrow reads, here and in
            // wingRepayConfirmsTheCardThenPaysOrFails.
            assertEquals(7, borrow().getInt("status"));
        } finally {
            // 4 + 8 = 12 days back, so the next test sees the server's clock where it began.
            lender.LenderServer.advanceDays(-12); // back from the ticket's 4 days and these 8
        }
    }

    /**
     * A user with no lent borrow gets the no-repay view; crafted replies then check the empty and
     * fee-less cases, and the agreement text is checked for three coloured spans.
     */
    @Test
    public void withoutALentBorrowNoRepayShowsAndTheAgreementIsColoured() throws Exception {
        Lent.profiled(2);
        Activity repay = Screens.open(RepayActivity.class);
        Screens.waitFor(() -> repay.findViewById(R.id.layout_norepay).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, repay.findViewById(R.id.layout_repay).getVisibility());
        // A reply is passed straight to the screen's repayListener field, reaching cases the
        // server would not produce.
        Screens.answer(repay, "repayListener", "{\"status\":1,\"data\":{}}");
        assertEquals("no borrow in the reply", View.VISIBLE, repay.findViewById(R.id.layout_norepay).getVisibility());
        // Status 5 with no overdue fields, so the count is the unpaid amount alone.
        Screens.answer(repay, "repayListener", "{\"status\":1,\"data\":{\"borrow\":{\"status\":5,\"unpaidAmount\":1000,\"amount\":1000}}}");
        assertEquals("a borrow without fee rows", "1000", text(repay, R.id.count));

        Spanned text = (Spanned) ((TextView) repay.findViewById(R.id.text)).getText();
        assertEquals("勾选即表示同意《积分抵扣协议》，使用积分抵扣部分还款金额", text.toString());
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(3, spans.length);
        // The span covers exactly the bracketed agreement title, characters 7 to 15.
        assertEquals(7, text.getSpanStart(spans[1]));
        assertEquals(15, text.getSpanEnd(spans[1]));
        assertEquals(Color.rgb(47, 128, 237), spans[1].getForegroundColor());
        assertEquals(Color.rgb(102, 102, 102), spans[2].getForegroundColor());
    }

    /**
     * The fast channel shows a busy toast when the server cannot be reached, and the result screen
     * shows the pending, server-message and unknown-code texts for the other answers.
     */
    @Test
    public void fastRepayAnswersOtherThanPaidShowTheirTexts() throws Exception {
        Lent.profiled(3, Lent.card(3));
        String nid = Lent.borrow(Lent.card(3), true);

        Activity screen = cards("fast_repay", 0);
        View card = row(screen, 0).findViewById(R.id.bg);
        ProxySelector direct = ProxySelector.getDefault();
        // Every connection goes through a proxy on port 1 of localhost, where nothing listens, so
        // the request fails.
        ProxySelector.setDefault(new ProxySelector() { // no way to the server
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        try {
            card.performClick();
            Screens.waitFor(() -> ShadowToast.showedToast("服务器繁忙，请稍后再试"));
        } finally {
            // Put back even if the wait fails, or every later test would lose the server too.
            ProxySelector.setDefault(direct);
        }

        // Opens a LianLian order on the server first, so the next fast repay gets the pending
        // answer.
        Screens.ok("loan/lianlianSdkPayV2", "nid", nid, "cardNo", Lent.card(3));
        assertEquals("请求受理中，请留意最新消息。", payAndResult(cards("fast_repay", 0)));
        // Ticket id 999 was never bought, so the server turns it down with its own text.
        assertEquals("the server's message", "还款券不可用", payAndResult(cards("fast_repay", 999)));

        screen = cards("fast_repay", 0);
        row(screen, 0);
        // The account is saved again under the same uid and phone, with "expired" as its second
        // argument; the pay answer that follows carries a code the result screen does not know.
        AccountUtils.saveAccount(screen, "expired", AccountUtils.getAccountUID(screen), Lent.phone(3));
        assertEquals("an answer of no known code", "还款失败，请联系示例借客服。", payAndResult(screen));
    }

    /**
     * The wing channel asks for confirmation naming the bank and the card's last four digits;
     * while a LianLian order is open the repay fails, and once the order is notified as closed it
     * succeeds.
     */
    @Test
    public void wingRepayConfirmsTheCardThenPaysOrFails() throws Exception {
        Lent.profiled(4, Lent.card(4));
        String nid = Lent.borrow(Lent.card(4), true);
        // The order number is kept so the notify call below can close this order.
        String order = Screens.ok("loan/lianlianSdkPayV2", "nid", nid, "cardNo", Lent.card(4)).data.optString("no_order");

        row(cards("wing_repay", 0), 0).findViewById(R.id.bg).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("确定使用中国工商银行" + Lent.card(4).substring(15) + "的银行卡进行还款吗？",
                text(dialog.getWindow().getDecorView(), R.id.content));
        dialog.findViewById(R.id.repay).performClick();
        assertEquals("an open LianLian order refuses it", "还款失败。", result());

        // transStatus 2 closes the open order, so the retry is no longer blocked.
        Screens.ok("loan/lianlianSdkPayNotify", "billNo", order, "transStatus", 2, "msg", "{}");
        row(cards("wing_repay", 0), 0).findViewById(R.id.bg).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.repay).performClick();
        assertEquals("恭喜您，还款成功。", result());
        assertEquals(7, borrow().getInt("status"));
    }

    /**
     * The LianLian channel reports an unfinished payment in an alert with the status code and
     * tells the server, which reopens the borrow for repaying; once the pay flag is set to paid,
     * the same tap reaches the success text.
     */
    @Test
    public void lianLianUnpaidIsReportedAndPaidReachesTheResult() throws Exception {
        Lent.profiled(5, Lent.card(5));
        Lent.borrow(Lent.card(5), true);
        Activity screen = cards("ll_repay", 0);
        int before = Screens.mark();
        row(screen, 0).findViewById(R.id.bg).performClick();
        // Waits for the app's notify request, which it sends after the unpaid answer.
        Screens.waitFor(() -> Screens.count(before, "loan/lianlianSdkPayNotify") > 0);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("提示", shadowOf(alert).getTitle().toString());
        assertEquals("支付未完成，交易状态码:9999", shadowOf(alert).getMessage().toString());
        // The alert is followed by a user info reload; waiting for it makes sure the notify was
        // handled before canRepay is read.
        Screens.waitFor(() -> Screens.count(before, "user/getInfoV3") > 0);
        assertEquals("the report closed the order", 1, borrow().getInt("canRepay"));

        // Reset in finally, since the flag stays set for other tests.
        LlPayStandIn.setPaidForTests(true);
        try {
            assertEquals("恭喜您，还款成功。", payAndResult(screen));
        } finally {
            LlPayStandIn.setPaidForTests(false);
        }
    }

    /**
     * Each case gives an EXTRA_RESULT value and the expected text, text colour, status icon and
     * small icon; the last case's text comes back unchanged as the shown text.
     */
    @Test
    public void resultScreenShowsIconTextAndColourForEachCode() {
        int ok = R.drawable.icon_repay_success, ok_ = R.drawable.icon_repay_success_;
        int fail = R.drawable.icon_repay_fail, fail_ = R.drawable.icon_repay_fail_;
        // Columns: result value, text, colour, status icon, small icon.
        Object[][] cases = {
                {"E00000000", "恭喜您，还款成功。", 0xFF4DA6FF, ok, ok_},
                {"E00070000", "请求受理中，请留意最新消息。", 0xFFFF8A00,
                        android.R.drawable.ic_dialog_info, android.R.drawable.ic_popup_sync},
                {"ELSECODE", "还款失败，请联系示例借客服。", 0xFFFF8A00, fail, fail_},
                {"false", "还款失败。", 0xFFFF8A00, fail, fail_},
                {"卡内余额不足", "卡内余额不足", 0xFFFF8A00, fail, fail_}};
        for (Object[] c : cases) {
            // A new result screen for each case, so no case sees the state of the one before.
            Activity result = Screens.open(new Intent(RuntimeEnvironment.getApplication(), RepayResultActivity.class)
                    .putExtra("EXTRA_RESULT", (String) c[0]));
            TextView content = (TextView) result.findViewById(R.id.content);
            assertEquals(c[1], content.getText().toString());
            // The result value is the assertion message, so a failure names its case.
            assertEquals((String) c[0], c[2], content.getCurrentTextColor());
            assertEquals((String) c[0], c[3], resId(((ImageView) result.findViewById(R.id.icon_status)).getDrawable()));
            assertEquals((String) c[0], c[4], resId(((ImageView) result.findViewById(R.id.icon)).getDrawable()));
        }
    }
}
