/*
 * Robolectric tests of the loan history list, the points screen with its daily sign-in, the points
 * detail list and the exchange tabs. Server data is prepared through Screens helpers: sign-up,
 * profile, card binding, applying for and reviewing a loan, and moving the server clock. row()
 * idles the main looper before reading a list child, so that the adapter's rows are laid out.
 * lines() flattens a history row's unfolded detail into "title=content" strings. cursorAt() runs
 * the tab cursor's animation to its end and reads the resulting x offset. Asynchronous server
 * replies are awaited with Screens.waitFor before any assertion on them.
 */
package cn.evralin.qianbaikuai.mine;

import static cn.evralin.qianbaikuai.Screens.open;
import static cn.evralin.qianbaikuai.Screens.started;
import static cn.evralin.qianbaikuai.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.Screens;
import cn.evralin.qianbaikuai.activity.homepage.repay.RepayActivity;
import cn.evralin.qianbaikuai.activity.mine.history.HistoryActivity;
import cn.evralin.qianbaikuai.activity.mine.integral.IntegralActivity;
import cn.evralin.qianbaikuai.activity.mine.integral.IntegralDescriptionActivity;
import cn.evralin.qianbaikuai.activity.mine.integral.IntegralDetailActivity;

/** Issue 9, jobs 4-5: the loan history; points, the daily sign, their detail and the exchange tabs. */
@RunWith(RobolectricTestRunner.class)
public class HistoryPointsTest {

    @BeforeClass
    public static void server() {
        // Started once per class, so the clock shift in the history test must be undone for the
        // others.
        Screens.startServer();
    }

    /** The list's row i once the list is laid out. */
    private static View row(ListView list, int i) {
        // Running the looper's pending tasks first means rows the adapter posted are attached
        // before getChildAt reads them.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(i);
    }

    /** A history row's detail lines as "title=content", none while folded. */
    private static List<String> lines(View row) {
        ViewGroup detail = (ViewGroup) row.findViewById(R.id.detail_layout);
        List<String> out = new ArrayList<>();
        // Visibility is part of the loop condition, so a folded row yields an empty list, which
        // the tests assert as size 0.
        for (int i = 0; detail.getVisibility() == View.VISIBLE && i < detail.getChildCount(); i++) {
            out.add(text(detail.getChildAt(i), R.id.title) + "=" + text(detail.getChildAt(i), R.id.content));
        }
        return out;
    }

    /** Applies for 1000 over 7 days (fee 50) and has it reviewed: the borrow is lent. Returns its nid. */
    private static String lent(String card) {
        String nid = Screens.applied(card);
        // The assertion stops the test early if the review does not end with status 5.
        assertEquals(5, Screens.reviewed(nid));
        return nid;
    }

    @Test
    public void loansShowTheirStatusUnfoldTheirDetailsAndAnUnpaidOneOpensRepay() throws Exception {
        String phone = Screens.signedUp("13940000011", "abc123");
        // The card number is built from the phone, for example 13940000011 gives "62284000" +
        // "40000011" + "000", so each test user gets its own card.
        String card = "62284000" + phone.substring(3) + "000";
        Screens.profile(0, 4, "110101199001011234", "长期");
        Screens.bind(card, 1);
        String nid = lent(card);
        // A 7-day loan repaid 9 days later is 2 days overdue. The finally block moves the clock
        // back even if the repayment fails, so the shared server is not left shifted.
        lender.LenderServer.advanceDays(9); // repaid 2 days overdue
        try {
            Screens.ok("loan/lycheeRepayV2", "nid", nid, "cardNo", card);
        } finally {
            lender.LenderServer.advanceDays(-9);
        }
        // The second loan stays unpaid; the list shows it first, above the repaid one.
        lent(card);

        ListView list = (ListView) open(HistoryActivity.class).findViewById(R.id.list);
        Screens.waitFor(() -> list.getAdapter().getCount() == 2);
        View unpaid = row(list, 0), repaid = row(list, 1);
        assertEquals("1000.00", text(unpaid, R.id.applyCount));
        assertEquals("待还款", text(unpaid, R.id.repay_status2));
        assertEquals(View.VISIBLE, unpaid.findViewById(R.id.repay).getVisibility());
        assertEquals("已还款", text(repaid, R.id.repay_status));
        assertEquals(View.GONE, repaid.findViewById(R.id.repay).getVisibility());

        repaid.findViewById(R.id.detailImg1).performClick();
        List<String> overdue = lines(row(list, 1));
        // The received amount is the 1000 principal less the 50 fee, which is 950.00.
        assertEquals("[到账金额=950.00元, 借款周期=7天, 借款费用=50.00元]", overdue.subList(0, 3).toString());
        assertEquals("[逾期金额=10.00元, 减免金额=0.00元, 逾期天数=2天, 本金=1000.00元, 逾期罚息=10.00元, 还款方式=快捷还款]",
                overdue.subList(5, 11).toString());
        // The row has 12 detail lines in all; the two between the checked ranges are not asserted.
        assertEquals(12, overdue.size());

        // Rows are fetched again after every click because the list re-binds its views. Opening
        // row 0 also folds row 1.
        row(list, 0).findViewById(R.id.detailImg2).performClick();
        assertEquals("only one row is open", 5, lines(row(list, 0)).size());
        assertEquals(0, lines(row(list, 1)).size());
        // The merged fold control closes the row, and the next tap on the detail image opens it
        // again.
        row(list, 0).findViewById(R.id.merge_detailImg).performClick();
        assertEquals(0, lines(row(list, 0)).size());
        row(list, 0).findViewById(R.id.detailImg2).performClick();
        assertEquals("a folded row opens again at the first tap", 5, lines(row(list, 0)).size());

        row(list, 0).findViewById(R.id.repay).performClick();
        started(RepayActivity.class);
    }

    private static ListView pointsDetail() {
        ListView list = (ListView) open(IntegralDetailActivity.class).findViewById(R.id.listView);
        // The detail list loads asynchronously, so the helper waits for at least one entry before
        // returning it.
        Screens.waitFor(() -> list.getAdapter().getCount() > 0);
        return list;
    }

    @Test
    public void signOnceADayAndTheDetailHeadsEachDay() throws Exception {
        Screens.signedUp("13940000021", "abc123");
        ListView one = pointsDetail();
        assertEquals("注册赠送积分", text(row(one, 0), R.id.remark));
        assertEquals("a lone entry has its day header", View.VISIBLE,
                row(one, 0).findViewById(R.id.time_layout).getVisibility());
        Activity detail = (Activity) one.getContext();
        // This feeds a hand-made reply to the activity's "listener". The log entry lacks the usual
        // fields, so the points figure updates to 5 while the list keeps its one earlier entry.
        Screens.answer(detail, "listener", "{\"status\":1,\"data\":{\"point\":5,\"userPointChangeLogs\":[{\"addTime\":\"昨天\"}]}}");
        assertEquals("an unreadable log keeps the list", "5 1", text(detail, R.id.point) + " " + one.getCount());

        IntegralActivity screen = open(IntegralActivity.class);
        View sign = screen.findViewById(R.id.signStatus);
        Screens.waitFor(() -> "100".equals(text(screen, R.id.point)));
        // Sign-up leaves 100 points. One sign moves 100 to 110, the total from 0 to 1, and the
        // next reward from 10 to 15.
        assertEquals("0 今日 10", text(screen, R.id.totalSign) + " " + text(screen, R.id.day) + " " + text(screen, R.id.nextSignPoint));
        assertTrue(sign.isEnabled());
        sign.performClick();
        Screens.waitFor(() -> "110".equals(text(screen, R.id.point)));
        assertEquals("签到成功", ShadowToast.getTextOfLatestToast());
        assertEquals("1 明日 15", text(screen, R.id.totalSign) + " " + text(screen, R.id.day) + " " + text(screen, R.id.nextSignPoint));
        assertFalse(sign.isEnabled());
        // performClick still reaches the click handler on a disabled view, so the second try gets
        // the already-signed toast and the points stay at 110.
        sign.performClick();
        Screens.waitFor(() -> "今日已签到，明天再来吧".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("110", text(screen, R.id.point));

        ListView two = pointsDetail();
        // The newest entry, the +10 sign, comes first. Both of today's entries share one day
        // header, shown on the first and hidden on the second.
        assertEquals("+10", text(row(two, 0), R.id.particulars));
        assertEquals(View.VISIBLE, row(two, 0).findViewById(R.id.time_layout).getVisibility());
        assertEquals("the day's second entry", View.GONE, row(two, 1).findViewById(R.id.time_layout).getVisibility());

        screen.findViewById(R.id.rightBtn).performClick();
        started(IntegralDescriptionActivity.class);
    }

    /** Where the cursor's animation leaves it: its x offset at the end. */
    private static float cursorAt(IntegralActivity screen) {
        Animation move = screen.findViewById(R.id.cursor).getAnimation();
        // Sizes of 1 are enough because the cursor's translation is in absolute pixels. Asking for
        // the transformation at time 10000 from a start of 0 is taken as past the animation's end,
        // giving its final state.
        move.initialize(1, 1, 1, 1);
        move.setStartTime(0);
        Transformation end = new Transformation();
        move.getTransformation(10000, end);
        float[] m = new float[9];
        end.getMatrix().getValues(m);
        // Index 2 of the 3x3 matrix values is the x translation.
        return m[2];
    }

    @Test
    public void anExchangeSpendsPointsAndShowsInTheRecordTabWithTheCursor() {
        Screens.signedUp("13940000022", "abc123");
        int from = Screens.mark();
        IntegralActivity screen = open(IntegralActivity.class);
        ViewPager pager = (ViewPager) screen.findViewById(R.id.viewPager);
        ListView offers = (ListView) pager.getChildAt(0).findViewById(R.id.list);
        Screens.waitFor(() -> offers.getAdapter().getCount() == 3 && "100".equals(text(screen, R.id.point)));
        // The screen asks for the points twice (create and resume): let the second answer land first.
        Screens.waitFor(() -> Screens.count(from, "point/userPointStatus") >= 2);
        try {
            // The fixed pause gives the second points reply time to arrive, and idling the looper
            // then applies it, so later point reads do not flip back.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1元还款券", text(row(offers, 0), R.id.name));
        assertEquals("450积分", text(row(offers, 1), R.id.cost));
        // The 450-point offer costs more than the 100 points held, so it only toasts. The first
        // offer costs 100 and needs the dialog's positive button, which brings the points to 0.
        row(offers, 1).findViewById(R.id.exchange).performClick();
        assertEquals("积分不足，暂不能兑换", ShadowToast.getTextOfLatestToast());
        row(offers, 0).findViewById(R.id.exchange).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Screens.waitFor(() -> "0".equals(text(screen, R.id.point)));
        assertEquals("兑换成功", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.integral_exchange_record).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals("the cursor moves under the second tab",
                screen.getResources().getDisplayMetrics().widthPixels / 2, cursorAt(screen), 0.5f);
        ListView records = (ListView) pager.getChildAt(1).findViewById(R.id.list);
        // The record tab fetches its list on demand, so the single record is awaited.
        Screens.waitFor(() -> records.getAdapter().getCount() == 1);
        assertEquals("1元还款券 -100积分 未使用", text(row(records, 0), R.id.name) + " "
                + text(row(records, 0), R.id.cost) + " " + text(row(records, 0), R.id.status));

        screen.findViewById(R.id.integral_exchange).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals("back under the first tab", 0f, cursorAt(screen), 0.5f);
    }
}
