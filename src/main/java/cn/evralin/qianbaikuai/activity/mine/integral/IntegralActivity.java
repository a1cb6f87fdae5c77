/*
 * Shows the user's sign-in points summary, lets them sign in for the day, and hosts a two-page
 * ViewPager of exchange and exchange-record fragments under a sliding tab cursor. bindView posts
 * the status request, and its listener fills the counters, enables the sign button and caches
 * signStatus in shared preferences. A successful sign-in caches status 1 and calls bindView again
 * to refresh the screen. initeCursor must run before initUI, because the cursor width and the tab
 * animations use bmWidth.
 */
package cn.evralin.qianbaikuai.activity.mine.integral;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.activity.mine.ViewPagerAdapter;
import cn.evralin.qianbaikuai.base.BaseActivity;
import cn.evralin.qianbaikuai.network.dao.BaseJsonDao;
import cn.evralin.qianbaikuai.network.dao.ServerResponse;
import cn.evralin.qianbaikuai.network.dao.VolleyListenerHelper;
import cn.evralin.qianbaikuai.utils.LogUtil;
import cn.evralin.qianbaikuai.utils.SharedPreferencesUtil;
import cn.evralin.qianbaikuai.utils.Utility;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 积分
 */
public class IntegralActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "IntegralActivity";

    private TextView mTotalSign, mPoint;
    private TextView mDay, mNextSignPoint;
    private ImageView mSignStatus;

    private TextView detail;
    private TextView exchange;
    private TextView exchangeRecord;
    private TextView cursorView;
    private ViewPager mViewPager;
    private List<Fragment> fragmentList = new ArrayList<>();
    private ViewPagerAdapter adapter;

    private Animation animation;
    private int currentItem;
    private int bmWidth;

    /**
     * Status callback: it hides the progress bar shown by bindView on both success and failure,
     * and touches the views only when the server reports success. Missing JSON keys read as 0
     * through optInt.
     */
    private VolleyListenerHelper listener = new VolleyListenerHelper() {
        @Override
        public void handleSuccess(JSONObject oriData, ServerResponse response) {
            hideBaseProgressBar();
            if (response.isSuccess) {
                LogUtil.i(TAG, "积分情况2=" + oriData);
                int signStatus = response.data.optInt("signStatus");
                int totalSign = response.data.optInt("totalSign");
                int point = response.data.optInt("point");
                int nextSignPoint = response.data.optInt("nextSignPoint");
                // signStatus 0 means the user has not signed in yet today, so the button is
                // clickable and the label reads today. Any other value disables the button, and
                // the label switches to tomorrow next to the next sign-in point count.
                mSignStatus.setEnabled(signStatus == 0 ? true : false);
                SharedPreferencesUtil.putIntValue(IntegralActivity.this, "signStatus", signStatus);
                mTotalSign.setText(String.valueOf(totalSign));
                mPoint.setText(String.valueOf(point));
                mDay.setText(signStatus == 0 ? "今日" : "明日");
                mNextSignPoint.setText(String.valueOf(nextSignPoint));
            }
        }

        @Override
        public void handleFail(VolleyError error) {
            hideBaseProgressBar();
        }
    };

    /**
     * Sign-in callback: no progress bar is shown for this request, so neither branch hides one,
     * and a failure leaves the screen unchanged.
     */
    private VolleyListenerHelper signListener = new VolleyListenerHelper() {
        @Override
        public void handleSuccess(JSONObject oriData, ServerResponse response) {
            if (response.isSuccess) {
                Toast.makeText(IntegralActivity.this, "签到成功", Toast.LENGTH_SHORT).show();
                // The cached status is set to 1 at once, then bindView requests the status again
                // so the counters and the button reflect the server's values.
                SharedPreferencesUtil.putIntValue(IntegralActivity.this, "signStatus", 1);
                bindView();
            }
        }

        @Override
        public void handleFail(VolleyError error) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_act_integral);
        getBaseActivityHelper().init(true, R.string.str_integral, null, R.drawable.icon_integral_unknow);
        initeCursor();
        initUI();
        bindView();
    }

    /**
     * onResume follows onCreate on first launch, so the status request is sent twice at that
     * point. Later resumes refresh it after returning from the detail or description screens.
     */
    @Override
    protected void onResume() {
        super.onResume();
        bindView();
    }

    private void initeCursor() {
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        int width_win = metric.widthPixels;
        // Each of the two tabs spans half the screen. On a 1080-pixel-wide display bmWidth is 540,
        // so the cursor slides between offsets 0 and 540.
        bmWidth = width_win / 2;
        currentItem = 0;
    }

    private void initUI() {
        mTotalSign = (TextView) findViewById(R.id.totalSign);
        mPoint = (TextView) findViewById(R.id.point);
        mDay = (TextView) findViewById(R.id.day);
        mNextSignPoint = (TextView) findViewById(R.id.nextSignPoint);
        mSignStatus = (ImageView) findViewById(R.id.signStatus);
        detail = (TextView) findViewById(R.id.integral_detail);
        exchange = (TextView) findViewById(R.id.integral_exchange);
        exchangeRecord = (TextView) findViewById(R.id.integral_exchange_record);
        cursorView = (TextView) findViewById(R.id.cursor);
        // Needs bmWidth from initeCursor, which onCreate calls first.
        cursorView.setWidth(bmWidth);
        mViewPager = (ViewPager) findViewById(R.id.viewPager);

        mSignStatus.setOnClickListener(this);
        detail.setOnClickListener(this);
        exchange.setOnClickListener(this);
        exchangeRecord.setOnClickListener(this);

        // Insertion order fixes the page positions: 0 is the exchange list and 1 the record list.
        // This matches the tab clicks and the cases in onPageSelected.
        fragmentList.add(new InExchangeFragment());
        fragmentList.add(new InRecordFragment());
        adapter = new ViewPagerAdapter(getSupportFragmentManager(), fragmentList);
        mViewPager.setAdapter(adapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        exchange.setTextColor(getResources().getColor(R.color.color_tv_gray_deep));
                        exchangeRecord.setTextColor(getResources().getColor(R.color.color_tv_gray));
                        // Each animation starts from the other tab's offset, which holds because
                        // only two pages exist. fillAfter keeps the cursor at its end position
                        // after the 150 ms slide.
                        animation = new TranslateAnimation(bmWidth, 0, 0, 0);
                        break;
                    case 1:
                        exchangeRecord.setTextColor(getResources().getColor(R.color.color_tv_gray_deep));
                        exchange.setTextColor(getResources().getColor(R.color.color_tv_gray));
                        animation = new TranslateAnimation(0, bmWidth, 0, 0);
                        break;
                }
                currentItem = position;
                animation.setDuration(150);
                animation.setFillAfter(true);
                cursorView.startAnimation(animation);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Each call builds a fresh request with the common parameter map. The progress bar shown after
     * the request starts is hidden by listener on either outcome.
     */
    private void bindView() {
        HashMap<String, Object> params = Utility.getRequestCommonInfoMap();
        BaseJsonDao dao = new BaseJsonDao<>("https://api.lending.example/userproduct/api/3.0.0/point/userPointStatus",
                Request.Method.POST, true, listener, params);
        dao.requestDataAsync();
        showBaseProgressBar();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.integral_detail:
                Intent intent = new Intent(this, IntegralDetailActivity.class);
                startActivity(intent);
                break;
            // The sign button stays clickable until the refreshed status disables it. A second tap
            // before then sends another sign-in request.
            case R.id.signStatus:
                HashMap<String, Object> params = Utility.getRequestCommonInfoMap();
                BaseJsonDao dao = new BaseJsonDao<>("https://api.lending.example/userproduct/api/3.0.0/point/sign",
                        Request.Method.POST, true, signListener, params);
                dao.requestDataAsync();
                break;
            case R.id.integral_exchange:
                // Switching the page in code fires onPageSelected, which recolours the tabs and
                // slides the cursor.
                mViewPager.setCurrentItem(0);
                break;
            case R.id.integral_exchange_record:
                mViewPager.setCurrentItem(1);
                break;
        }
    }

    /**
     * The right navigation button, whose icon is given in onCreate, opens the points description
     * screen.
     */
    @Override
    public void onRightNaviBtnClick(View v) {
        super.onRightNaviBtnClick(v);
        Intent intent = new Intent(this, IntegralDescriptionActivity.class);
        startActivity(intent);
    }
}
