/*
 * Second step of the password change. It takes the token handed over by the old-password screen,
 * checks the new password locally and posts both to the server. On a successful response the
 * screen closes and a toast confirms the change. On a rejection or network failure only the
 * progress bar is hidden, and the user can try again.
 */
package cn.evralin.qianbaikuai.activity.mine.accountmanager;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.evralin.qianbaikuai.R;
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

public class ChangePwdNewActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = ChangePwdNewActivity.class.getSimpleName();
    private EditText pwNewEt;
    private TextView sendTv;
    /**
     * Read from the launching intent's "token" extra; it is null if the extra is absent and is
     * sent as-is with the new password.
     */
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_act_change_pwd_new);
        getBaseActivityHelper().init(true, R.string.str_change_pwd, null, -1);
        initUI();
        ClearEditTextUtil.ClearEditText(null, null, this, pwNewEt);
    }

    private void initUI() {
        pwNewEt = (EditText) findViewById(R.id.pwd);
        sendTv = (TextView) findViewById(R.id.send);
        sendTv.setOnClickListener(this);
        // Read during initUI, so it is set before any click can call send().
        token = getIntent().getStringExtra("token");
    }


    @Override
    public void onClick(View v) {
        if (v == sendTv) {
            if (checkInputValid(this, pwNewEt.getText().toString())) {
                send();
            }
        }
    }

    /**
     * Only the StringUtil password pattern is checked; a mismatch shows a toast and blocks the
     * request.
     */
    private boolean checkInputValid(Context context, String newpwd) {
        boolean rtn = true;
        if (!StringUtil.isMatchPassword(newpwd)) {
            Toast.makeText(context, R.string.str_input_error_new_pwd, Toast.LENGTH_SHORT).show();
            rtn = false;
        }
        return rtn;
    }

    /**
     * 输入新密码网络请求
     */
    public void send() {
        HashMap<String, Object> params = Utility.getRequestCommonInfoMap();
        params.put("token", token);//token
        params.put("password", pwNewEt.getText().toString());

        BaseJsonDao dao = new BaseJsonDao<>("https://api.lender.example/userproduct/api/3.0.0/user/modifyPasswordV2",
                Request.Method.POST, true, listenerHelper, null, params);
        dao.requestDataAsync();
        showBaseProgressBar();

    }

    /**
     * Both callbacks hide the progress bar shown by send(). The screen closes only when the server
     * reports success.
     */
    private VolleyListenerHelper listenerHelper = new VolleyListenerHelper() {

        @Override
        public void handleSuccess(JSONObject oriData, ServerResponse response) {
            hideBaseProgressBar();
            LogUtil.i(TAG, "输入新密码结果 oriData=" + oriData);
            if (response.isSuccess) {
                // finish only schedules the close, so the toast that follows still runs and is
                // shown.
                finish();
                Toast.makeText(ChangePwdNewActivity.this, "密码修改成功", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void handleFail(VolleyError error) {
            hideBaseProgressBar();
        }

    };
}
