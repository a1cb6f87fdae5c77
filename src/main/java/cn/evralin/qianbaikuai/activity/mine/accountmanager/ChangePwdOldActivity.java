/*
 * First step of the password change. It sends the current password to the server and, on success,
 * opens the new-password screen with the returned token, then closes itself. One specific error
 * code counts wrong attempts through the times field and a visible counter. When the counter
 * reaches zero, the account is logged out both remotely and locally and the login screen opens.
 * The counter lives in this activity instance, so it starts again at 4 each time the screen is
 * created.
 */
package cn.evralin.qianbaikuai.activity.mine.accountmanager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.evralin.qianbaikuai.AppContext;
import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.activity.login.LoginActivity;
import cn.evralin.qianbaikuai.base.BaseActivity;
import cn.evralin.qianbaikuai.network.dao.BaseJsonDao;
import cn.evralin.qianbaikuai.network.dao.ServerResponse;
import cn.evralin.qianbaikuai.network.dao.VolleyListenerHelper;
import cn.evralin.qianbaikuai.utils.ClearEditTextUtil;
import cn.evralin.qianbaikuai.utils.LogUtil;
import cn.evralin.qianbaikuai.utils.StringUtil;
import cn.evralin.qianbaikuai.utils.Utility;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONObject;

public class ChangePwdOldActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = ChangePwdOldActivity.class.getSimpleName();
    private EditText pwdOldEt;
    private TextView sendTv;
    private LinearLayout timesTips;
    private TextView timesTv;
    /**
     * Start of the countdown shown after a wrong password. It is post-decremented, so the
     * displayed number is the value before each decrement.
     */
    private int times = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_act_change_pwd_old);
        getBaseActivityHelper().init(true, R.string.str_change_pwd, null, -1);
        initUI();
        ClearEditTextUtil.ClearEditText(null, null, this, pwdOldEt);
    }

    private void initUI() {
        pwdOldEt = (EditText) findViewById(R.id.pwd);
        timesTips = (LinearLayout) findViewById(R.id.times_tips);
        // Hidden until the first wrong-password response arrives.
        timesTips.setVisibility(View.GONE);
        timesTv = (TextView) findViewById(R.id.times);
        sendTv = (TextView) findViewById(R.id.next);
        sendTv.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        if (v == sendTv) {
            if (checkInputValid(this, pwdOldEt.getText().toString())) {
                send();
            }
        }
    }

    private boolean checkInputValid(Context context, String oldpwd) {
        boolean rtn = true;

        // Local format check only; the comparison itself is made by the server through the
        // checkOldPassword request.
        if (!StringUtil.isMatchPassword(oldpwd)) {
            Toast.makeText(context, R.string.str_input_error_old_pwd, Toast.LENGTH_SHORT).show();
            rtn = false;
        }

        return rtn;
    }

    /**
     * Posts the old password with the common request fields. The result arrives in listenerHelper,
     * which also hides the progress bar started here.
     */
    public void send() {
        HashMap<String, Object> params = Utility.getRequestCommonInfoMap();
        params.put("oldPassword", pwdOldEt.getText().toString());

        BaseJsonDao dao = new BaseJsonDao<>("https://api.lender.example/userproduct/api/3.0.0/user/checkOldPassword",
                Request.Method.POST, true, listenerHelper, params);
        dao.requestDataAsync();
        showBaseProgressBar();
    }

    private VolleyListenerHelper listenerHelper = new VolleyListenerHelper() {

        @Override
        public void handleSuccess(JSONObject oriData, ServerResponse response) {
            hideBaseProgressBar();
            LogUtil.i(TAG, "输入旧密码结果 oriData=" + oriData);
            if (response.isSuccess) {
                // This token is what ChangePwdNewActivity later sends with the new password.
                String token = response.data.optString("token");
                Intent intent = new Intent(ChangePwdOldActivity.this, ChangePwdNewActivity.class);
                intent.putExtra("token", token);
                startActivity(intent);
                // Closing here means going back from the new-password screen does not return to
                // this one.
                finish();
            } else if (response.error != null && response.error.equals("E03010004")) {//错误次数
                timesTips.setVisibility(View.VISIBLE);
                // Trace: times starts at 4, so successive wrong attempts display 4, 3, 2, 1 and
                // then 0. The fifth such error triggers the logout below.
                timesTv.setText(String.valueOf(times--));
                // Reads back the number just written, which equals times before its decrement.
                if (Integer.parseInt(timesTv.getText().toString()) == 0) {
                    timesTips.setVisibility(View.GONE);
                    HashMap<String, Object> params = Utility.getRequestCommonInfoMap();
                    // The logout request goes out without waiting, through the empty
                    // logoutListener. The local logout and the move to the login screen happen at
                    // once.
                    BaseJsonDao dao = new BaseJsonDao("https://api.lender.example/userproduct/api/3.0.0/user/logout", Request.Method.POST,
                            true, logoutListener, params);
                    dao.requestDataAsync();
                    AppContext.getContext().logout(true);
                    Intent intent = new Intent(ChangePwdOldActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }

        @Override
        public void handleFail(VolleyError error) {
            hideBaseProgressBar();
        }

    };

    /**
     * Empty on both paths, so the outcome of the remote logout is ignored.
     */
    private VolleyListenerHelper logoutListener = new VolleyListenerHelper() {

        @Override
        public void handleSuccess(JSONObject oriData, ServerResponse response) {

        }

        @Override
        public void handleFail(VolleyError error) {

        }

    };
}
