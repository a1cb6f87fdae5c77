/*
 * Account management screen that leads to the password-change, phone-change and gesture screens
 * and handles logout. Taps on all four rows go through onClick, which tells them apart by view id.
 * Logout sends a server request without waiting for it, clears the local session through
 * AppContext and closes the screen. It then resets two static fields on LockPatternUtils.
 */
package cn.evralin.qianbaikuai.activity.mine.accountmanager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.evralin.qianbaikuai.AppContext;
import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.activity.gesture.GestureManagerActivity;
import cn.evralin.qianbaikuai.activity.gesture.view.LockPatternUtils;
import cn.evralin.qianbaikuai.base.BaseActivity;
import cn.evralin.qianbaikuai.network.dao.BaseJsonDao;
import cn.evralin.qianbaikuai.network.dao.ServerResponse;
import cn.evralin.qianbaikuai.network.dao.VolleyListenerHelper;
import cn.evralin.qianbaikuai.utils.Utility;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Description: 账号管理
 */
public class AccountManagementActivity extends BaseActivity implements View.OnClickListener {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_act_account_manager);
        // Registers this activity as the click listener for every row, so onClick is the single
        // place where taps are handled.
        getBaseActivityHelper().init(true, R.string.str_account_manage, null, -1);
        findViewById(R.id.pwd).setOnClickListener(this);
        findViewById(R.id.phone).setOnClickListener(this);
        findViewById(R.id.gesture).setOnClickListener(this);
        findViewById(R.id.logout).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        if (v.getId() == R.id.pwd) {
            intent = new Intent();
            intent.setClass(AccountManagementActivity.this, ChangePwdOldActivity.class);
            startActivity(intent);

        } else if (v.getId() == R.id.phone) {
            intent = new Intent();
            intent.setClass(AccountManagementActivity.this, ChangePhoneActivity.class);
            startActivity(intent);

        } else if (v.getId() == R.id.gesture) {
            intent = new Intent();
            intent.setClass(AccountManagementActivity.this, GestureManagerActivity.class);
            startActivity(intent);

        } else if (v.getId() == R.id.logout) {
            logout();
            // Runs after logout() has already called finish(); finish only schedules the close, so
            // these static assignments still execute.
            LockPatternUtils.needGesture = false;
            LockPatternUtils.LOCK_PATTERN_FILE = "gesture.key";
        }
    }

    /**
     * Sends the logout request asynchronously and never waits for a reply. Both callbacks are
     * empty, so the local session is cleared and the screen closed whether or not the server call
     * succeeds.
     */
    private void logout() {
        HashMap<String, Object> params = Utility.getRequestCommonInfoMap();
        BaseJsonDao dao = new BaseJsonDao("https://api.lender.example/userproduct/api/3.0.0/user/logout", Request.Method.POST,
                true, new VolleyListenerHelper() {

            @Override
            public void handleSuccess(JSONObject oriData, ServerResponse response) {


            }

            @Override
            public void handleFail(VolleyError error) {

            }
        }, params);
        dao.requestDataAsync();
        AppContext.getContext().logout(true);
        finish();
    }

}
