package cn.evralin.qianbaikuai.repay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.Screens;
import cn.evralin.qianbaikuai.network.dao.BaseJsonDao;
import cn.evralin.qianbaikuai.network.dao.GetUserInfoDao;
import cn.evralin.qianbaikuai.network.dao.ServerResponse;
import cn.evralin.qianbaikuai.network.dao.VolleyListenerHelper;
import cn.evralin.qianbaikuai.utils.ImageUtil;
import cn.evralin.qianbaikuai.utils.Utility;

/**
 * Issue 8's accounts (phones 1393000nnnn, cards 62283000…), made on the replacement server
 * through the app's own BaseJsonDao and ImageUtil: a complete profile, bound cards, a points
 * ticket, a borrow; and what the tests read off the screens.
 */
final class Lent {
    static final String API = "https://api.lender.example/userproduct/api/3.0.0/";

    private Lent() {
    }

    static String phone(int n) {
        return String.format("1393000%04d", n);
    }

    static String card(int n) {
        return String.format("62283000%011d", n);
    }

    /** One request with the common params plus key/value pairs; the raw reply. */
    static JSONObject raw(String path, Object... kv) {
        HashMap<String, Object> map = Utility.getRequestCommonInfoMap();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        final JSONObject[] reply = new JSONObject[1];
        new BaseJsonDao<>(API + path, Request.Method.POST, true, listener(reply), map).requestDataAsync();
        Screens.waitFor(() -> reply[0] != null);
        return reply[0];
    }

    private static VolleyListenerHelper listener(final JSONObject[] reply) {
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

    static ServerResponse ok(String path, Object... kv) {
        ServerResponse r = new ServerResponse(raw(path, kv));
        assertTrue(path + ": " + r.msg, r.isSuccess);
        return r;
    }

    /** User n, logged in, profile complete (aged 18–60), with the cards bound (bank ids 1, 2, …). */
    static void profiled(int n, String... cards) throws Exception {
        Screens.signedUp(phone(n), "repay8pass");
        ok("user/saveIdentityAllV2", "realname", "测试", "cardId", "110101199001011234",
                "householdAddress.province", 440000, "householdAddress.city", 440100,
                "householdAddress.district", 440104, "householdAddress.address", "中山路1号",
                "address.province", 440000, "address.city", 440100, "address.district", 440104,
                "address.address", "中山路1号");
        ok("job/saveJob", "companyName", "示例公司", "companyTel", "20001234", "hireDate", "201801",
                "companyAddrProvince", 440000, "companyAddrCity", 440100, "companyAddrDistrict", 440104,
                "companyAddr", "中山路2号");
        ok("user/saveContact", "contact", "[{\"name\":\"张三\",\"mobile\":\"13900000001\",\"relationship\":1}]");
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2, 3});
        }
        HashMap<String, Object> params = Utility.getRequestCommonInfoMap();
        params.put("endDate", "长期");
        HashMap<String, File> files = new HashMap<>();
        for (String kind : new String[]{"face", "idCard1", "idCard2"}) {
            files.put(kind, photo);
        }
        assertEquals(200, ImageUtil.post(API + "user/uploadPersonalPhoto", params, files));
        for (int i = 0; i < cards.length; i++) {
            ok("bank/bindCard", "cardType", 1, "cardNo", cards[i], "bankId", i + 1, "mobile", phone(n));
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
    static String borrow(int n, String card, boolean lend) {
        ok("user/sendAuthCode", "type", "applyCode", "sendType", "sms");
        String nid = ok("loan/applyV2", "interestId", 1, "amount", 1000, "cardNo", card,
                "smsCode", lender.LenderServer.lastCode(phone(n))).data.optString("nid");
        if (lend) {
            ok("loan/fastApprove", "nid", nid);
        }
        final JSONObject[] reply = new JSONObject[1];
        new GetUserInfoDao(listener(reply)).getUserInfo();
        Screens.waitFor(() -> reply[0] != null);
        return nid;
    }

    /** Waits until the app starts a screen of that class (earlier starts are passed over). */
    static Intent started(Class<?> type) {
        final Intent[] found = new Intent[1];
        Screens.waitFor(() -> {
            for (Intent i = Screens.nextStarted(); i != null && found[0] == null; i = Screens.nextStarted()) {
                if (i.getComponent().getClassName().equals(type.getName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Whether the server's log holds a request to the path after line from. */
    static boolean sent(int from, String path) {
        List<String> log = lender.LenderServer.log();
        for (int i = from; i < log.size(); i++) {
            if (log.get(i).endsWith("/" + path)) {
                return true;
            }
        }
        return false;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return text(screen.findViewById(android.R.id.content), id);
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
