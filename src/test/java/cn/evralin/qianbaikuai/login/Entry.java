package cn.evralin.qianbaikuai.login;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.evralin.qianbaikuai.Screens;

/** What the account-entry tests share: strings, toasts, a logged-out phone. */
final class Entry {

    private Entry() {
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static void waitToast(String text) {
        Screens.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Forgets the stored session, as on a phone where nobody is logged in. */
    static void loggedOut() {
        RuntimeEnvironment.getApplication().getSharedPreferences("xmoney", 0).edit().clear().commit();
    }
}
