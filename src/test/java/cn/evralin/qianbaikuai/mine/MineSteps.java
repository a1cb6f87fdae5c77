package cn.evralin.qianbaikuai.mine;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import cn.evralin.qianbaikuai.Screens;
import cn.evralin.qianbaikuai.network.dao.BaseJsonDao;
import cn.evralin.qianbaikuai.network.dao.SendAuthCodeDao;
import cn.evralin.qianbaikuai.network.dao.ServerResponse;
import cn.evralin.qianbaikuai.network.dao.VolleyListenerHelper;
import cn.evralin.qianbaikuai.utils.ImageUtil;
import cn.evralin.qianbaikuai.utils.Utility;

/** Issue 9's steps: screens, and server state made through the app's own daos (no other area's screens). */
final class MineSteps {

    static final String API = "https://api.lender.example/userproduct/api/3.0.0/";

    private MineSteps() {
    }

    static Activity open(Class<?> screen) {
        return Screens.open(new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The class name of the next screen the app started, or null. */
    static String started() {
        Intent next = Screens.nextStarted();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Waits for the next screen the app starts and takes it. */
    static Intent awaitStarted() {
        Screens.waitFor(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return Screens.nextStarted();
    }

    /** One encrypted POST with the stored session; the reply's envelope. */
    static JSONObject post(String path, Object... keyValues) {
        HashMap<String, Object> params = Utility.getRequestCommonInfoMap();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put((String) keyValues[i], keyValues[i + 1]);
        }
        final JSONObject[] reply = new JSONObject[1];
        new BaseJsonDao<>(API + path, Request.Method.POST, true, new VolleyListenerHelper() {
            @Override
            public void handleSuccess(JSONObject oriData, ServerResponse response) {
                reply[0] = oriData;
            }

            @Override
            public void handleFail(VolleyError error) {
                throw new AssertionError(error);
            }
        }.setToastInfo(false), null, params).requestDataAsync();
        Screens.waitFor(() -> reply[0] != null);
        return reply[0];
    }

    static JSONObject ok(String path, Object... keyValues) {
        JSONObject reply = post(path, keyValues);
        assertEquals(path + ": " + reply, 1, reply.optInt("status"));
        return reply;
    }

    /** The account's card: 62284000, the phone's last 8 digits, 000. */
    static String card(String phone) {
        return "62284000" + phone.substring(3) + "000";
    }

    /** Identity, job, contacts, photos and a card: what a borrow needs. */
    static void profile(String phone) throws Exception {
        ok("user/saveIdentityAllV2", "realname", "张测试", "cardId", "110101199001011234",
                "householdAddress.province", 440000, "householdAddress.city", 440100,
                "householdAddress.district", 440104, "householdAddress.address", "中山路1号",
                "address.province", 440000, "address.city", 440100, "address.district", 440104,
                "address.address", "中山路2号");
        ok("job/saveJob", "companyName", "测试公司", "hireDate", "201501", "companyTel", "88886666",
                "companyAddrProvince", 440000, "companyAddrCity", 440100, "companyAddrDistrict", 440104,
                "companyAddr", "中山路3号");
        JSONArray contacts = new JSONArray()
                .put(new JSONObject().put("name", "张父").put("mobile", "13940009901").put("relationship", 1))
                .put(new JSONObject().put("name", "李配").put("mobile", "13940009902").put("relationship", 2));
        ok("user/saveContact", "contact", contacts.toString());
        Map<String, File> files = new HashMap<>();
        for (String kind : new String[]{"face", "idCard1", "idCard2"}) {
            File f = File.createTempFile(kind, ".jpg");
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2, 3});
            }
            files.put(kind, f);
        }
        HashMap<String, Object> params = Utility.getRequestCommonInfoMap();
        params.put("beginDate", "20150101");
        params.put("endDate", "长期");
        assertEquals(200, ImageUtil.post(API + "user/uploadPersonalPhoto", params, files));
        ok("bank/bindCard", "cardType", 1, "cardNo", card(phone), "bankId", 1, "mobile", phone);
    }

    /** Applies for 1000 over 7 days (fee 50) and has it reviewed: the borrow is lent. Returns its nid. */
    static String lent(final String phone) {
        String before = lender.LenderServer.lastCode(phone);
        new SendAuthCodeDao(null).getCode(phone, "applyCode", "sms");
        Screens.waitFor(() -> !lender.LenderServer.lastCode(phone).equals(before));
        String nid = ok("loan/applyV2", "amount", 1000, "interestId", 1, "cardNo", card(phone),
                "smsCode", lender.LenderServer.lastCode(phone)).optJSONObject("data").optString("nid");
        assertEquals(5, ok("loan/fastApprove", "nid", nid).optJSONObject("data").optInt("status"));
        return nid;
    }

    /** Repays the borrow 2 days overdue: 9 days on on the server's clock, which then goes back. */
    static void repaidOverdue(String phone, String nid) {
        lender.LenderServer.advanceDays(9);
        try {
            ok("loan/lycheeRepayV2", "nid", nid, "cardNo", card(phone));
        } finally {
            lender.LenderServer.advanceDays(-9);
        }
    }
}
