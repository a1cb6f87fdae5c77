/*
 * Shows a launch image and then routes the user once, either at once or after one second. If
 * "first_use" is not set, it fires an asynchronous activation POST and opens the guide. If the
 * caller asked for login and no account is present, it opens gesture verification or login.
 * Otherwise it opens the main tabs and forwards the JUMP_TAB index. Each path ends by finishing
 * this activity.
 */
package cn.evralin.qianbaikuai.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import cn.evralin.qianbaikuai.AppContext;
import cn.evralin.qianbaikuai.MainTabActivity;
import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.account.AccountUtils;
import cn.evralin.qianbaikuai.activity.gesture.GestureVerifyActivity;
import cn.evralin.qianbaikuai.activity.gesture.view.LockPatternUtils;
import cn.evralin.qianbaikuai.activity.login.LoginActivity;
import cn.evralin.qianbaikuai.base.BaseActivity;
import cn.evralin.qianbaikuai.network.dao.BaseJsonDao;
import cn.evralin.qianbaikuai.network.dao.ServerResponse;
import cn.evralin.qianbaikuai.network.dao.VolleyListenerHelper;
import cn.evralin.qianbaikuai.utils.ImageUtil;
import cn.evralin.qianbaikuai.utils.SharedPreferencesUtil;
import cn.evralin.qianbaikuai.utils.Utility;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 初始化显示界面Activity
 *
 */
public class InitActivity extends BaseActivity {

    private static final String TAG = "InitActivity";

    private ImageView image;

    /**
     * Both flags come from the launching intent, and both stay false when the extras are absent.
     */
    private boolean needLogin = false;
    private boolean notDelay = false;

    public static final String EXTRA_NEED_LOGIN = "need_login";
    public static final String EXTRA_NOT_DELAY = "not_delay";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_act_init);
        image = (ImageView) findViewById(R.id.image);
        image.setImageBitmap(ImageUtil.readBitMap(this, R.mipmap.icon_init_page));
        try{
            needLogin = getIntent().getBooleanExtra(EXTRA_NEED_LOGIN,false);
            notDelay = getIntent().getBooleanExtra(EXTRA_NOT_DELAY,false);
        }catch(Exception e){
            needLogin = false;
        }

        if(notDelay){
            initActivity();
        }else{
            // The Handler is created on the UI thread, so initActivity runs there after 1000 ms.
            // Callers pass EXTRA_NOT_DELAY to skip this wait.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    initActivity();
                }
            },1000);
        }
    }

    private void initActivity(){
        // This branch keeps being taken until GuidePageActivity stores "first_use" as true.
        if(!SharedPreferencesUtil.getBooleanValue(InitActivity.this,"first_use")){
            HashMap<String, Object> map = Utility.getRequestCommonInfoMap();

            BaseJsonDao dao = new BaseJsonDao<>("https://api.lender.example/userproduct/api/3.0.0/user/activate",
                    Request.Method.POST,
                    true,
                    listener,
                    map);
            // The request runs asynchronously, and this activity finishes right after, so its
            // result cannot change where the user goes.
            dao.requestDataAsync();

            Intent intent = new Intent(InitActivity.this, GuidePageActivity.class);
            startActivity(intent);
        }else if(needLogin && !AccountUtils.getAccount(this)){
            Intent intent = new Intent();

            // The gesture screen is chosen only when a pattern is saved and the static needGesture
            // flag is set. Otherwise the user goes to login.
            if(AppContext.getContext().getLockPatternUtils().savedPatternExists()&&LockPatternUtils.needGesture){
                intent.setClass(this, GestureVerifyActivity.class);
            }else{
                intent.setClass(this, LoginActivity.class);
            }
            startActivity(intent);
        }else{
            Intent intent = new Intent(InitActivity.this, MainTabActivity.class);
            // Defaults to tab 0 when the extra is missing or reading it throws, and is passed on
            // under the same key.
            int tab = 0;
            try{
                tab = getIntent().getIntExtra("JUMP_TAB",0);
            }catch(Exception e){}
            intent.putExtra("JUMP_TAB",tab);
            startActivity(intent);
        }
        // Runs after every branch, so the launch screen never stays in the back stack.
        InitActivity.this.finish();
    }

    /**
     * Receives the activation response. Neither callback acts on it, so navigation never depends
     * on it.
     */
    private VolleyListenerHelper listener = new VolleyListenerHelper() {
        @Override
        public void handleSuccess(JSONObject oriData, ServerResponse response) {
            if(response.isSuccess){
            }
        }

        @Override
        public void handleFail(VolleyError error) {
        }
    };
}
