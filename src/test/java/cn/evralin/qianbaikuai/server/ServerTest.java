/*
 * Starts the replacement server once, then drives the app's own code and the Screens helpers
 * against it. The tests cover four things: config sections held at the current version not being
 * resent, the banner dao handing its reply on, sign-up and login storing the user, and the error
 * codes for a wrong SMS code or a wrong password.
 */
package cn.evralin.qianbaikuai.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cn.evralin.qianbaikuai.Screens;
import cn.evralin.qianbaikuai.account.configinfo.ConfigInfoManager;
import cn.evralin.qianbaikuai.account.userinfo.UserInfo;
import cn.evralin.qianbaikuai.network.dao.GetBannerDao;

/** Issue 3: the app's own daos against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    @BeforeClass
    public static void server() {
        // Runs once for the whole class, so every test shares one server and its state. That is
        // why each test uses its own phone number.
        Screens.startServer();
    }

    @Test
    @Config(application = Screens.FreshInstall.class)
    public void configFillsTheManagerAndASectionHeldAtItsVersionIsKept() {
        assertEquals(200, Screens.config().optJSONObject("data").optJSONObject("bankList").optInt("status"));
        int banks = ConfigInfoManager.getInstance().getConfigInfo().getBankList().data.size();
        assertTrue(banks > 0);

        // The second config call is expected to answer bankList with a status other than 200. The
        // next check shows that the manager keeps the banks it already holds.
        assertNotEquals(200, Screens.config().optJSONObject("data").optJSONObject("bankList").optInt("status"));
        assertEquals(banks, ConfigInfoManager.getInstance().getConfigInfo().getBankList().data.size());
    }

    @Test
    public void bannerDaoHandsTheRepliedBannersToItsCaller() {
        // The one-slot array lets the listener hand the reply back to the test, which then waits
        // until the slot is filled.
        JSONObject[] reply = new JSONObject[1];
        new GetBannerDao(RuntimeEnvironment.getApplication(), Screens.listener(reply)).getBanner();
        Screens.waitFor(() -> reply[0] != null);
        // The served banner list is expected to hold exactly two entries.
        assertEquals(2, reply[0].optJSONArray("data").length());
    }

    @Test
    public void registerThenLoginAndTheUserIsStoredInTheProvider() {
        String phone = Screens.signedUp("13800003001", "abc123");
        assertEquals(phone, UserInfo.getUserInfoFromDB().getUser().username);

        JSONObject reply = Screens.post("user/login", "username", phone, "password", "abc123");
        assertEquals(1, reply.optInt("status"));
        assertFalse(reply.optJSONObject("data").optJSONObject("session").optString("sid").isEmpty());
    }

    @Test
    public void aWrongCodeAndAWrongPasswordFailWithTheirCodes() {
        Screens.signedUp("13800003002", "abc123");
        // The code "000000" is not expected to match, so register fails with E00060002.
        JSONObject reply = Screens.post("user/register", "username", "13800003003", "password", "abc123", "smsCode", "000000");
        assertEquals(0, reply.optInt("status"));
        assertEquals("E00060002", reply.optString("error"));

        // A wrong password for a signed-up phone must fail with E03010003 and a non-empty message.
        reply = Screens.post("user/login", "username", "13800003002", "password", "wrong1");
        assertEquals(0, reply.optInt("status"));
        assertEquals("E03010003", reply.optString("error"));
        assertFalse(reply.optString("msg").isEmpty());
    }
}
