package cn.evralin.qianbaikuai.profile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.time.Duration;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.Screens;

/** What the profile tests share: screens, wheels, and accounts brought to a state through the server. */
final class Profile {

    private Profile() {
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Taps the view, drags each wheel of the dialog it opens to its row (0 = first item) and confirms. */
    static void pick(Activity a, int id, int... rows) {
        a.findViewById(id).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        int[] wheels = rows.length == 1 ? new int[]{R.id.wv} : new int[]{R.id.wv1, R.id.wv2, R.id.wv3};
        for (int i = 0; i < rows.length; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ViewGroup wheel = (ViewGroup) dialog.findViewById(wheels[i]);
            ViewGroup items = (ViewGroup) wheel.getChildAt(0);
            wheel.scrollTo(0, items.getHeight() / items.getChildCount() * rows[i]);
            long t = SystemClock.uptimeMillis();
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        dialog.findViewById(R.id.select_ok).performClick();
    }

    /** A new logged-in account whose identity (this ID number) is on the server and in the cache. */
    static void withIdentity(String phone, String cardId) throws Exception {
        Screens.signedUp(phone, "abc123");
        Screens.profile(0, 1, cardId, null);
        Screens.refresh();
    }

    /** As withIdentity, then job, contact and photos on file, a card bound and a borrow under review. */
    static void withOpenBorrow(String phone, String cardId, String cardNo) throws Exception {
        withIdentity(phone, cardId);
        Screens.profile(1, 4, cardId, "长期");
        Screens.bind(cardNo, 1);
        Screens.applied(cardNo);
    }
}
