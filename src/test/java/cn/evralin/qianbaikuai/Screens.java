package cn.evralin.qianbaikuai;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import cn.evralin.qianbaikuai.activity.login.LoginHelper;
import cn.evralin.qianbaikuai.network.dao.BaseJsonDao;
import cn.evralin.qianbaikuai.network.dao.GetConfigDao;
import cn.evralin.qianbaikuai.network.dao.GetUserInfoDao;
import cn.evralin.qianbaikuai.network.dao.SendAuthCodeDao;
import cn.evralin.qianbaikuai.network.dao.ServerResponse;
import cn.evralin.qianbaikuai.network.dao.VolleyListenerHelper;
import cn.evralin.qianbaikuai.utils.Utility;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the tests and the start share: the replacement server, waiting for answers, following screens. */
public final class Screens {

    private Screens() {
    }

    public static void startServer() {
        lender.LenderServer.start();
    }

    /** Runs the main looper until the condition holds (Volley answers arrive on it), at most 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 200 && !met; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idle();
            met = condition.getAsBoolean();
        }
        assertTrue("condition not met in time", met);
    }

    /**
     * A new account on the replacement server, signed up and logged in through the app's own daos as the
     * sign-up screen does it (code from the server's SMS log, register, LoginHelper, user info and config).
     */
    public static String signedUp(final String phone, String password) {
        new SendAuthCodeDao(null).getCode(phone, "registerCode", "sms");
        waitFor(() -> lender.LenderServer.lastCode(phone) != null);
        HashMap<String, Object> map = Utility.getRequestCommonInfoMap();
        map.put("username", phone);
        map.put("password", password);
        map.put("smsCode", lender.LenderServer.lastCode(phone));
        final ServerResponse[] reply = new ServerResponse[1];
        new BaseJsonDao<>("https://api.lender.example/userproduct/api/3.0.0/user/register", Request.Method.POST,
                true, new VolleyListenerHelper() {
                    @Override
                    public void handleSuccess(JSONObject oriData, ServerResponse response) {
                        reply[0] = response;
                    }

                    @Override
                    public void handleFail(VolleyError error) {
                        throw new AssertionError(error);
                    }
                }, null, map).requestDataAsync();
        waitFor(() -> reply[0] != null);
        assertTrue(reply[0].msg, reply[0].isSuccess);
        JSONObject session = reply[0].data.optJSONObject("session");
        LoginHelper.processLoginSuccessResult(AppContext.getContext(), session.optString("sid"),
                session.optString("userId"), phone);
        final boolean[] done = new boolean[2];
        new GetUserInfoDao(done(done, 0)).getUserInfo();
        new GetConfigDao(done(done, 1)).getConfig();
        waitFor(() -> done[0] && done[1]);
        return phone;
    }

    private static VolleyListenerHelper done(final boolean[] done, final int i) {
        return new VolleyListenerHelper() {
            @Override
            public void handleSuccess(JSONObject oriData, ServerResponse response) {
                done[i] = true;
            }

            @Override
            public void handleFail(VolleyError error) {
                throw new AssertionError(error);
            }
        };
    }

    /** The next activity the app started, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Creates, starts and resumes the activity the intent names, as the host would. */
    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) {
        try {
            Class<? extends Activity> type =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The guide's enter button, which only its last page shows. */
    public static View visibleEnter(android.view.ViewGroup pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View enter = pager.getChildAt(i).findViewById(R.id.enter);
            if (enter != null && enter.getVisibility() == View.VISIBLE) {
                return enter;
            }
        }
        throw new AssertionError("no page shows the enter button");
    }

    /** Writes a picture of the activity's window to the file (needs native graphics). */
    public static void picture(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
