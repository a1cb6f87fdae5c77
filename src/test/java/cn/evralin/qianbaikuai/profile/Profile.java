package cn.evralin.qianbaikuai.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.Screens;
import cn.evralin.qianbaikuai.network.dao.BaseJsonDao;
import cn.evralin.qianbaikuai.network.dao.GetUserInfoDao;
import cn.evralin.qianbaikuai.network.dao.SendAuthCodeDao;
import cn.evralin.qianbaikuai.network.dao.ServerResponse;
import cn.evralin.qianbaikuai.network.dao.VolleyListenerHelper;
import cn.evralin.qianbaikuai.utils.ImageUtil;
import cn.evralin.qianbaikuai.utils.Utility;

/** What the profile tests share: screens, wheels, and accounts brought to a state through the server. */
final class Profile {

    static final String API = "https://api.lender.example/userproduct/api/3.0.0/";

    private Profile() {
    }

    static <T extends Activity> T open(Class<T> type) {
        return type.cast(Screens.open(new Intent(RuntimeEnvironment.getApplication(), type)));
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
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

    /** Posts the key/value pairs through BaseJsonDao and checks that the server accepted them. */
    static void send(String path, Object... pairs) {
        HashMap<String, Object> params = Utility.getRequestCommonInfoMap();
        for (int i = 0; i < pairs.length; i += 2) {
            params.put((String) pairs[i], pairs[i + 1]);
        }
        final JSONObject[] reply = new JSONObject[1];
        new BaseJsonDao<>(API + path, Request.Method.POST, true, done(reply), params).requestDataAsync();
        Screens.waitFor(() -> reply[0] != null);
        assertEquals(reply[0].toString(), 1, reply[0].optInt("status"));
    }

    private static VolleyListenerHelper done(final JSONObject[] reply) {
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

    /** Refreshes the cached profile as the app does after a login. */
    static void refresh() {
        final JSONObject[] reply = new JSONObject[1];
        new GetUserInfoDao(done(reply)).getUserInfo();
        Screens.waitFor(() -> reply[0] != null);
    }

    /** A new logged-in account whose identity (this ID number) is on the server and in the cache. */
    static void withIdentity(String phone, String cardId) {
        Screens.signedUp(phone, "abc123");
        send("user/saveIdentityAllV2", "realname", "王五", "cardId", cardId, "householdAddress.province", 440000,
                "householdAddress.city", 440100, "householdAddress.district", 440104,
                "householdAddress.address", "中山一路一号", "address.province", 440000, "address.city", 440100,
                "address.district", 440104, "address.address", "中山一路一号");
        refresh();
    }

    /** As withIdentity, then job, contact and photos on file, a card bound and a borrow under review. */
    static void withOpenBorrow(String phone, String cardId, String cardNo) throws Exception {
        withIdentity(phone, cardId);
        send("job/saveJob", "companyName", "某某科技公司", "companyTel", "88886666", "hireDate", "201503",
                "companyAddrProvince", 440000, "companyAddrCity", 440100, "companyAddrDistrict", 440104,
                "companyAddr", "天河路二号");
        send("user/saveContact", "contact", "[{\"name\":\"赵六\",\"mobile\":\"13950001999\",\"relationship\":1}]");
        Map<String, File> files = new HashMap<>();
        for (String part : new String[]{"face", "idcard1", "idcard2"}) {
            files.put(part, File.createTempFile(part, ".jpg"));
            ImageIO.write(new BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB), "jpg", files.get(part));
        }
        HashMap<String, Object> params = Utility.getRequestCommonInfoMap();
        params.put("beginDate", "20200101");
        params.put("endDate", "长期");
        assertEquals(200, ImageUtil.post(API + "user/uploadPersonalPhoto", params, files));
        send("bank/bindCard", "cardNo", cardNo, "bankId", 1, "mobile", phone, "cardType", 1);
        new SendAuthCodeDao(null).getCode(phone, "applyCode", "sms");
        Screens.waitFor(() -> lender.LenderServer.log().toString().contains("SMS " + phone + " applyCode"));
        send("loan/applyV2", "amount", 1000, "interestId", 1, "cardNo", cardNo,
                "smsCode", lender.LenderServer.lastCode(phone));
        refresh();
    }
}
