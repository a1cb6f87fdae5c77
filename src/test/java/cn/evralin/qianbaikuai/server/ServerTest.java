package cn.evralin.qianbaikuai.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import cn.evralin.qianbaikuai.Screens;
import cn.evralin.qianbaikuai.account.configinfo.ConfigInfoManager;
import cn.evralin.qianbaikuai.account.userinfo.UserInfo;
import cn.evralin.qianbaikuai.database.PennyDatabaseOperator;
import cn.evralin.qianbaikuai.network.dao.BaseJsonDao;
import cn.evralin.qianbaikuai.network.dao.GetConfigDao;
import cn.evralin.qianbaikuai.network.dao.ServerResponse;
import cn.evralin.qianbaikuai.network.dao.VolleyListenerHelper;
import cn.evralin.qianbaikuai.utils.Utility;

/** Issue 3: the app's own daos against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    private static final String API = "https://api.lender.example/userproduct/api/3.0.0/";

    @BeforeClass
    public static void server() {
        Screens.startServer();
    }

    /** Sends one request through BaseJsonDao and waits for the reply's envelope. */
    private static JSONObject[] send(String path, HashMap<String, Object> params) {
        final JSONObject[] reply = new JSONObject[1];
        new BaseJsonDao<>(API + path, Request.Method.POST, true, listener(reply), params).requestDataAsync();
        Screens.waitFor(() -> reply[0] != null);
        return reply;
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

    @Test
    public void configFillsTheManagerAndASectionHeldAtItsVersionIsKept() {
        // As at a new start, which empties the statics other tests filled: the config comes from this test's empty provider.
        PennyDatabaseOperator.mSocialDatabaseHelperMap.clear();
        ConfigInfoManager.getInstance().clear();
        JSONObject[] first = new JSONObject[1];
        new GetConfigDao(listener(first)).getConfig();
        Screens.waitFor(() -> first[0] != null);
        assertEquals(200, first[0].optJSONObject("data").optJSONObject("bankList").optInt("status"));
        int banks = ConfigInfoManager.getInstance().getConfigInfo().getBankList().data.size();
        assertTrue(banks > 0);

        JSONObject[] again = new JSONObject[1];
        new GetConfigDao(listener(again)).getConfig();
        Screens.waitFor(() -> again[0] != null);
        assertNotEquals(200, again[0].optJSONObject("data").optJSONObject("bankList").optInt("status"));
        assertEquals(banks, ConfigInfoManager.getInstance().getConfigInfo().getBankList().data.size());
    }

    @Test
    public void registerThenLoginAndTheUserIsStoredInTheProvider() {
        String phone = Screens.signedUp("13800003001", "abc123");
        assertEquals(phone, UserInfo.getUserInfoFromDB().getUser().username);

        HashMap<String, Object> login = Utility.getRequestCommonInfoMap();
        login.put("username", phone);
        login.put("password", "abc123");
        JSONObject reply = send("user/login", login)[0];
        assertEquals(1, reply.optInt("status"));
        assertFalse(reply.optJSONObject("data").optJSONObject("session").optString("sid").isEmpty());
    }

    @Test
    public void aWrongCodeAndAWrongPasswordFailWithTheirCodes() {
        Screens.signedUp("13800003002", "abc123");
        HashMap<String, Object> register = Utility.getRequestCommonInfoMap();
        register.put("username", "13800003003");
        register.put("password", "abc123");
        register.put("smsCode", "000000");
        JSONObject reply = send("user/register", register)[0];
        assertEquals(0, reply.optInt("status"));
        assertEquals("E00060002", reply.optString("error"));

        HashMap<String, Object> login = Utility.getRequestCommonInfoMap();
        login.put("username", "13800003002");
        login.put("password", "wrong1");
        reply = send("user/login", login)[0];
        assertEquals(0, reply.optInt("status"));
        assertEquals("E03010003", reply.optString("error"));
        assertFalse(reply.optString("msg").isEmpty());
    }
}
