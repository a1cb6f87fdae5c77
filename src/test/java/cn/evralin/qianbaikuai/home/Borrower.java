package cn.evralin.qianbaikuai.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import cn.evralin.qianbaikuai.MainTabActivity;
import cn.evralin.qianbaikuai.Screens;
import cn.evralin.qianbaikuai.network.dao.BaseJsonDao;
import cn.evralin.qianbaikuai.network.dao.GetConfigDao;
import cn.evralin.qianbaikuai.network.dao.GetUserInfoDao;
import cn.evralin.qianbaikuai.network.dao.SendAuthCodeDao;
import cn.evralin.qianbaikuai.network.dao.ServerResponse;
import cn.evralin.qianbaikuai.network.dao.VolleyListenerHelper;
import cn.evralin.qianbaikuai.utils.ImageUtil;
import cn.evralin.qianbaikuai.utils.Utility;

/**
 * Issue 6 accounts, made through the calls the profile, card and loan screens make (the app's
 * BaseJsonDao, ImageUtil and daos), and the screens the tests open.
 */
final class Borrower {
    static final String API = "https://api.lender.example/userproduct/api/3.0.0/";
    /** First 14 digits of an ID: born 1990 (the review lends) or 2015 (the review refuses). */
    static final String ADULT = "44010419900101", MINOR = "44010420150101";
    private static final List<ActivityController<?>> OPEN = new ArrayList<>();

    private Borrower() {
    }

    static ServerResponse call(String path, Object... keyValues) {
        HashMap<String, Object> params = Utility.getRequestCommonInfoMap();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put((String) keyValues[i], keyValues[i + 1]);
        }
        ServerResponse[] reply = new ServerResponse[1];
        new BaseJsonDao<>(API + path, Request.Method.POST, true, listener(r -> reply[0] = r), params).requestDataAsync();
        Screens.waitFor(() -> reply[0] != null);
        assertTrue(path + ": " + reply[0].msg, reply[0].isSuccess);
        return reply[0];
    }

    private static VolleyListenerHelper listener(java.util.function.Consumer<ServerResponse> done) {
        return new VolleyListenerHelper() {
            @Override
            public void handleSuccess(JSONObject oriData, ServerResponse response) {
                done.accept(response);
            }

            @Override
            public void handleFail(VolleyError error) {
                throw new AssertionError(error);
            }
        }.setToastInfo(false);
    }

    /** A new account with the first {@code steps} profile steps saved (4: complete, ID valid for good). */
    static String profiled(String phone, String born, int steps) throws IOException {
        Screens.signedUp(phone, "pass1234");
        steps(0, steps, born, "长期");
        return phone;
    }

    /** Saves steps from..to-1 of identity, work, contacts and photos (ID valid until idEnd); refreshes. */
    static void steps(int from, int to, String born, String idEnd) throws IOException {
        for (int step = from; step < to; step++) {
            if (step == 0) {
                call("user/saveIdentityAllV2", "realname", "张三", "cardId", born + "1234",
                        "householdAddress.province", 440000, "householdAddress.city", 440100,
                        "householdAddress.district", 440104, "householdAddress.address", "中山路1号",
                        "address.province", 440000, "address.city", 440100, "address.district", 440104,
                        "address.address", "中山路2号");
            } else if (step == 1) {
                call("job/saveJob", "companyName", "示例公司", "companyTel", "12345678", "hireDate", "201501",
                        "companyAddr", "天河路3号", "companyAddrProvince", 440000, "companyAddrCity", 440100,
                        "companyAddrDistrict", 440104);
            } else if (step == 2) {
                call("user/saveContact", "contact", "[{\"name\":\"李四\",\"mobile\":\"13900000001\",\"relationship\":1}]");
            } else {
                HashMap<String, Object> params = Utility.getRequestCommonInfoMap();
                params.put("beginDate", "20100101");
                params.put("endDate", idEnd);
                Map<String, File> files = new HashMap<>();
                for (String kind : new String[]{"face", "idCard1", "idCard2"}) {
                    File f = File.createTempFile(kind, ".jpg");
                    try (FileOutputStream out = new FileOutputStream(f)) {
                        out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1});
                    }
                    files.put(kind, f);
                }
                assertEquals(200, ImageUtil.post(API + "user/uploadPersonalPhoto", params, files));
            }
        }
        refresh();
    }

    /** Binds the account's debit card; returns its number. */
    static String card(String phone) {
        String cardNo = "622202" + phone;
        call("bank/bindCard", "cardNo", cardNo, "bankId", 1, "mobile", "13900000002", "cardType", 1);
        refresh();
        return cardNo;
    }

    /** Applies for 1000 yuan over 7 days with the code the server sent; returns the borrow's nid. */
    static String applied(String phone, String cardNo) {
        int from = lender.LenderServer.log().size();
        new SendAuthCodeDao(null).getCode(null, "applyCode", "sms");
        String nid = call("loan/applyV2", "interestId", 1, "amount", 1000, "cardNo", cardNo,
                "smsCode", applyCode(phone, from)).data.optString("nid");
        refresh();
        return nid;
    }

    /** The server's review (fastApprove lends to adults, refuses minors). */
    static void reviewed(String nid) {
        call("loan/fastApprove", "nid", nid);
        refresh();
    }

    static void repaid(String nid, String cardNo) {
        call("loan/onekeyRepayV2", "nid", nid, "cardNo", cardNo);
        refresh();
    }

    /** The apply code the server sent to the phone after log line {@code from}. */
    static String applyCode(String phone, int from) {
        String[] code = new String[1];
        Screens.waitFor(() -> {
            List<String> log = lender.LenderServer.log();
            for (String line : log.subList(from, log.size())) {
                if (line.startsWith("SMS " + phone + " applyCode ")) {
                    code[0] = line.substring(line.lastIndexOf(' ') + 1);
                }
            }
            return code[0] != null;
        });
        return code[0];
    }

    /** The user info refresh as the app makes it (GetUserInfoDao, which posts event 6). */
    static void refresh() {
        boolean[] done = new boolean[1];
        new GetUserInfoDao(listener(r -> done[0] = true)).getUserInfo();
        Screens.waitFor(() -> done[0]);
    }

    /** The config as the start loads it (GetConfigDao, which posts event 5). */
    static void config() {
        boolean[] done = new boolean[1];
        new GetConfigDao(listener(r -> done[0] = true)).getConfig();
        Screens.waitFor(() -> done[0]);
    }

    static boolean logged(int from, String text) {
        List<String> log = lender.LenderServer.log();
        return log.subList(from, log.size()).stream().anyMatch(line -> line.contains(text));
    }

    static ActivityController<? extends Activity> open(Class<? extends Activity> type) {
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type).setup();
        OPEN.add(c);
        return c;
    }

    static View home(ActivityController<? extends Activity> main) {
        return ((MainTabActivity) main.get()).getSupportFragmentManager().findFragmentByTag("home").getView();
    }

    static View home() {
        return home(open(MainTabActivity.class));
    }

    /** Destroys what the test opened, so no old home fragment stays on the event bus. */
    static void closeAll() {
        for (ActivityController<?> c : OPEN) {
            c.pause().stop().destroy();
        }
        OPEN.clear();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    /** Waits for the next screen the app starts and checks which it is. */
    static Intent started(Class<?> type) {
        Intent[] next = new Intent[1];
        Screens.waitFor(() -> next[0] != null || (next[0] = Screens.nextStarted()) != null);
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return next[0];
    }
}
