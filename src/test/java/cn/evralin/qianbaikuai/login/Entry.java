package cn.evralin.qianbaikuai.login;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import cn.evralin.qianbaikuai.Screens;
import cn.evralin.qianbaikuai.network.dao.BaseJsonDao;
import cn.evralin.qianbaikuai.network.dao.ServerResponse;
import cn.evralin.qianbaikuai.network.dao.VolleyListenerHelper;
import cn.evralin.qianbaikuai.utils.Utility;

/** What the account-entry tests share: opening screens, typing, clicking, reading the server's log. */
final class Entry {

    private Entry() {
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Class<T> type, Intent extras) {
        return (T) Screens.open(new Intent(extras).setClass(RuntimeEnvironment.getApplication(), type));
    }

    static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static int mark() {
        return lender.LenderServer.log().size();
    }

    /** How many lines of the server's log since the mark contain the text. */
    static int count(int from, String text) {
        List<String> log = lender.LenderServer.log();
        int n = 0;
        for (int i = from; i < log.size(); i++) {
            n += log.get(i).contains(text) ? 1 : 0;
        }
        return n;
    }

    static void waitToast(String text) {
        Screens.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits until the app starts a screen and asserts that it is the given one. */
    static Intent waitStarted(Class<?> type) {
        Intent[] next = new Intent[1];
        Screens.waitFor(() -> next[0] != null || (next[0] = Screens.nextStarted()) != null);
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** The code the server sent to the phone for the purpose since the mark, waiting for it. */
    static String code(int from, String phone, String purpose) {
        String[] code = new String[1];
        Screens.waitFor(() -> {
            List<String> log = lender.LenderServer.log();
            for (int i = log.size() - 1; i >= from; i--) {
                if (log.get(i).startsWith("SMS " + phone + " " + purpose + " ")) {
                    code[0] = log.get(i).split(" ")[3];
                    return true;
                }
            }
            return false;
        });
        return code[0];
    }

    /** Posts one request as the app's daos do (common params added) and returns the answer. */
    static ServerResponse post(String path, Map<String, Object> params) {
        HashMap<String, Object> map = Utility.getRequestCommonInfoMap();
        map.putAll(params);
        ServerResponse[] reply = new ServerResponse[1];
        new BaseJsonDao<>("https://api.lender.example/userproduct/api/3.0.0/" + path, Request.Method.POST, true,
                new VolleyListenerHelper() {
                    @Override
                    public void handleSuccess(JSONObject oriData, ServerResponse response) {
                        reply[0] = response;
                    }

                    @Override
                    public void handleFail(VolleyError error) {
                        throw new AssertionError(error);
                    }
                }.setToastInfo(false), null, map).requestDataAsync();
        Screens.waitFor(() -> reply[0] != null);
        return reply[0];
    }

    /** Forgets the stored session, as on a phone where nobody is logged in. */
    static void loggedOut() {
        RuntimeEnvironment.getApplication().getSharedPreferences("xmoney", 0).edit().clear().commit();
    }
}
