package cn.evralin.qianbaikuai.repay;

import static cn.evralin.qianbaikuai.Screens.ok;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;

import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.Screens;

/**
 * Issue 8's accounts (phones 1393000nnnn, cards 62283000…), made on the replacement server through the app's
 * own daos: a complete profile, bound cards, a points ticket, a borrow; and what the tests read off the screens.
 */
final class Lent {

    private Lent() {
    }

    static String phone(int n) {
        return String.format("1393000%04d", n);
    }

    static String card(int n) {
        return String.format("62283000%011d", n);
    }

    /** User n, logged in, profile complete (aged 18–60), with the cards bound (bank ids 1, 2, …). */
    static void profiled(int n, String... cards) throws Exception {
        Screens.signedUp(phone(n), "repay8pass");
        Screens.profile(0, 4, "110101199001011234", "长期");
        for (int i = 0; i < cards.length; i++) {
            Screens.bind(cards[i], i + 1);
        }
    }

    /** Five days of signing in (100 points) buy the 1元 ticket; the server's clock moves 4 days. */
    static void ticket() {
        for (int day = 0; day < 5; day++) {
            if (day > 0) {
                lender.LenderServer.advanceDays(1);
            }
            ok("point/sign");
        }
        ok("point/exchange", "id", 1);
    }

    /** Applies for 1000元 over 7 days on the card; with lend the review lends it. The app's cache then holds it. */
    static String borrow(String card, boolean lend) {
        String nid = Screens.applied(card);
        if (lend) {
            Screens.reviewed(nid);
        }
        return nid;
    }

    static int resId(Drawable d) {
        return shadowOf(d).getCreatedFromResId();
    }

    /** Row i of the screen's card list, once loaded and laid out. */
    static View row(Activity screen, int i) {
        ListView list = (ListView) screen.findViewById(R.id.list);
        Screens.waitFor(() -> list.getAdapter().getCount() > i);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.getChildAt(i);
    }
}
