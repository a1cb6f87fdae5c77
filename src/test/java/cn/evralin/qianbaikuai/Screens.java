package cn.evralin.qianbaikuai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import cn.evralin.qianbaikuai.account.AccountUtils;
import cn.evralin.qianbaikuai.account.configinfo.ConfigInfoManager;
import cn.evralin.qianbaikuai.activity.login.LoginHelper;
import cn.evralin.qianbaikuai.database.PennyDatabaseOperator;
import cn.evralin.qianbaikuai.network.dao.BaseJsonDao;
import cn.evralin.qianbaikuai.network.dao.GetConfigDao;
import cn.evralin.qianbaikuai.network.dao.GetUserInfoDao;
import cn.evralin.qianbaikuai.network.dao.SendAuthCodeDao;
import cn.evralin.qianbaikuai.network.dao.ServerResponse;
import cn.evralin.qianbaikuai.network.dao.VolleyListenerHelper;
import cn.evralin.qianbaikuai.utils.ImageUtil;
import cn.evralin.qianbaikuai.utils.Utility;

/**
 * What the tests and the start share: the replacement server, requests and accounts made through the app's daos,
 * waiting for answers, opening and following screens.
 */
public final class Screens {
    public static final String API = "https://api.lender.example/userproduct/api/3.0.0/";

    private Screens() {
    }

    /** The app as a new install starts: the caches that earlier tests in this JVM filled are gone. */
    public static class FreshInstall extends AppContext {
        @Override
        public void onCreate() {
            PennyDatabaseOperator.mSocialDatabaseHelperMap.clear();
            if (AppContext.getContext() != null) {
                ConfigInfoManager.getInstance().clear();
            }
            super.onCreate();
        }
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
        JSONObject session = ok("user/register", "username", phone, "password", password,
                "smsCode", lender.LenderServer.lastCode(phone)).data.optJSONObject("session");
        LoginHelper.processLoginSuccessResult(AppContext.getContext(), session.optString("sid"),
                session.optString("userId"), phone);
        refresh();
        config();
        return phone;
    }

    /** Hands the reply's envelope on, without a toast; a network error fails the test. */
    public static VolleyListenerHelper listener(final JSONObject[] reply) {
        return new VolleyListenerHelper() {
            @Override
            public void handleSuccess(JSONObject oriData, ServerResponse response) {
                reply[0] = oriData;
            }

            @Override
            public void handleFail(VolleyError error) {
                throw new AssertionError(error);
            }
        }.setToastInfo(false);
    }

    /** One POST through the app's BaseJsonDao: the common params plus the key/value pairs; the reply's envelope. */
    public static JSONObject post(String path, Object... keyValues) {
        HashMap<String, Object> params = Utility.getRequestCommonInfoMap();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put((String) keyValues[i], keyValues[i + 1]);
        }
        JSONObject[] reply = new JSONObject[1];
        new BaseJsonDao<>(API + path, Request.Method.POST, true, listener(reply), params).requestDataAsync();
        waitFor(() -> reply[0] != null);
        return reply[0];
    }

    /** As post, and the server must accept it. */
    public static ServerResponse ok(String path, Object... keyValues) {
        ServerResponse reply = new ServerResponse(post(path, keyValues));
        assertTrue(path + ": " + reply.msg, reply.isSuccess);
        return reply;
    }

    /** The user info refresh as the app makes it (GetUserInfoDao, which posts event 6). */
    public static void refresh() {
        JSONObject[] reply = new JSONObject[1];
        new GetUserInfoDao(listener(reply)).getUserInfo();
        waitFor(() -> reply[0] != null);
    }

    /** The config as the start loads it (GetConfigDao, which posts event 5); the reply. */
    public static JSONObject config() {
        JSONObject[] reply = new JSONObject[1];
        new GetConfigDao(listener(reply)).getConfig();
        waitFor(() -> reply[0] != null);
        return reply[0];
    }

    /**
     * Saves the logged-in user's profile steps from..to-1 on the server: 0 identity (this ID number), 1 job,
     * 2 a contact, 3 photos (the ID valid until idEnd).
     */
    public static void profile(int from, int to, String cardId, String idEnd) throws IOException {
        for (int step = from; step < to; step++) {
            if (step == 0) {
                ok("user/saveIdentityAllV2", "realname", "张三", "cardId", cardId,
                        "householdAddress.province", 440000, "householdAddress.city", 440100,
                        "householdAddress.district", 440104, "householdAddress.address", "中山路1号",
                        "address.province", 440000, "address.city", 440100, "address.district", 440104,
                        "address.address", "中山路2号");
            } else if (step == 1) {
                ok("job/saveJob", "companyName", "示例公司", "companyTel", "12345678", "hireDate", "201501",
                        "companyAddr", "天河路3号", "companyAddrProvince", 440000, "companyAddrCity", 440100,
                        "companyAddrDistrict", 440104);
            } else if (step == 2) {
                ok("user/saveContact", "contact", "[{\"name\":\"李四\",\"mobile\":\"13900000001\",\"relationship\":1}]");
            } else {
                HashMap<String, Object> params = Utility.getRequestCommonInfoMap();
                params.put("beginDate", "20100101");
                params.put("endDate", idEnd);
                Map<String, File> files = new HashMap<>();
                for (String kind : new String[]{"face", "idcard1", "idcard2"}) {
                    files.put(kind, File.createTempFile(kind, ".jpg"));
                    ImageIO.write(new BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB), "jpg", files.get(kind));
                }
                assertEquals(200, ImageUtil.post(API + "user/uploadPersonalPhoto", params, files));
            }
        }
    }

    /** Binds the debit card of the bank to the logged-in user, with the account's phone. */
    public static void bind(String cardNo, int bankId) {
        ok("bank/bindCard", "cardType", 1, "cardNo", cardNo, "bankId", bankId, "mobile", phone());
    }

    /** Applies for 1000 yuan over 7 days on the card with the code the server sent; refreshes; the borrow's nid. */
    public static String applied(String cardNo) {
        int from = mark();
        new SendAuthCodeDao(null).getCode(null, "applyCode", "sms");
        String nid = ok("loan/applyV2", "interestId", 1, "amount", 1000, "cardNo", cardNo,
                "smsCode", code(from, phone(), "applyCode")).data.optString("nid");
        refresh();
        return nid;
    }

    /** The server's review (fastApprove lends to adults, refuses minors); refreshes; the borrow's status. */
    public static int reviewed(String nid) {
        int status = ok("loan/fastApprove", "nid", nid).data.optInt("status");
        refresh();
        return status;
    }

    private static String phone() {
        return AccountUtils.getAccountPhone(AppContext.getContext());
    }

    /** Where the server's log ends now. */
    public static int mark() {
        return lender.LenderServer.log().size();
    }

    /** How many lines of the server's log after line from contain the text. */
    public static int count(int from, String text) {
        List<String> log = lender.LenderServer.log();
        return (int) log.subList(from, log.size()).stream().filter(line -> line.contains(text)).count();
    }

    /** The code the server sent to the phone for the purpose after log line from, waiting for it. */
    public static String code(int from, String phone, String purpose) {
        String[] code = new String[1];
        waitFor(() -> {
            List<String> log = lender.LenderServer.log();
            for (String line : log.subList(from, log.size())) {
                if (line.startsWith("SMS " + phone + " " + purpose + " ")) {
                    code[0] = line.substring(line.lastIndexOf(' ') + 1);
                }
            }
            return code[0] != null;
        });
        return code[0];
    }

    /** The next activity the app started, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits for the next screen the app starts. */
    public static Intent started() {
        Intent[] next = new Intent[1];
        waitFor(() -> next[0] != null || (next[0] = nextStarted()) != null);
        return next[0];
    }

    /** Waits for the next screen the app starts and checks which it is. */
    public static Intent started(Class<?> type) {
        Intent next = started();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    public static <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent());
    }

    /** Opens the screen with the extras, as the app starts it. */
    public static <T extends Activity> T open(Class<T> type, Intent extras) {
        return type.cast(open(new Intent(extras).setClass(RuntimeEnvironment.getApplication(), type)));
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

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    public static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    public static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    public static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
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

    /** Hands the listener in the owner's field a reply of a shape the replacement server never sends. */
    public static void answer(Object owner, String field, String reply) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(field);
        f.setAccessible(true);
        ((VolleyListenerHelper) f.get(owner)).getResponseListener().onResponse(new JSONObject(reply));
    }
}
