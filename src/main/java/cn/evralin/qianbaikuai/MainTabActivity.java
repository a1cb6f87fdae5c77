/*
 * Shows the main screen as three content views switched by visibility, while the home fragment
 * stays alive and is only shown or hidden. onCreate sends the bottom tabs and every row of the
 * other two tabs to one click handler. It then restores or adds the home fragment and picks the
 * first tab from the saved state or the launching intent; onNewIntent can switch tabs later.
 * selectTab is the one place that changes currentTab, the fragment's visibility and the tab
 * buttons. Rows either open their screen at once or first pass the login gate, which may send the
 * user to gesture unlock or login instead.
 */
package cn.evralin.qianbaikuai;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import cn.evralin.qianbaikuai.account.AccountUtils;
import cn.evralin.qianbaikuai.activity.auth.ContactInfoActivity;
import cn.evralin.qianbaikuai.activity.auth.IdentityInfoActivity;
import cn.evralin.qianbaikuai.activity.auth.TakePhotoActivity;
import cn.evralin.qianbaikuai.activity.auth.WorkInfoActivity;
import cn.evralin.qianbaikuai.activity.gesture.GestureVerifyActivity;
import cn.evralin.qianbaikuai.activity.gesture.view.LockPatternUtils;
import cn.evralin.qianbaikuai.activity.homepage.HomePageFragment;
import cn.evralin.qianbaikuai.activity.login.LoginActivity;
import cn.evralin.qianbaikuai.activity.mine.ContactUsActivity;
import cn.evralin.qianbaikuai.activity.mine.SetActivity;
import cn.evralin.qianbaikuai.activity.mine.accountmanager.AccountManagementActivity;
import cn.evralin.qianbaikuai.activity.mine.bankcard.BankCardInfoActivity;
import cn.evralin.qianbaikuai.activity.mine.fee.FeeDescriptionActivity;
import cn.evralin.qianbaikuai.activity.mine.feedback.FeedbackActivity;
import cn.evralin.qianbaikuai.activity.mine.history.HistoryActivity;
import cn.evralin.qianbaikuai.activity.mine.integral.IntegralActivity;
import cn.evralin.qianbaikuai.activity.mine.message.MessageActivity;
import cn.evralin.qianbaikuai.base.BaseActivity;
import cn.evralin.qianbaikuai.utils.LogUtil;

/**
 * 主界面: three tabs picked from the bottom bar. Tab 0 is the home page (HomePageFragment),
 * tab 1 the user's own pages, tab 2 the general ones. The int extra "JUMP_TAB" picks the tab
 * shown first (0 by default).
 */
public class MainTabActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "MainTabActivity";
    public static final String EXTRA_JUMP_TAB = "JUMP_TAB";

    public static final int TAB_HOME = 0;
    public static final int TAB_CUSTOMER = 1;
    public static final int TAB_MORE = 2;

    private static final String TAG_HOME_FRAGMENT = "home";
    private static final String KEY_CURRENT_TAB = "current_tab";

    /**
     * Opaque ARGB colours for the tab labels, applied in selectTab alongside the selected state.
     */
    private static final int COLOR_TAB_SELECTED = 0xFF2F80ED;
    private static final int COLOR_TAB_NORMAL = 0xFF888888;

    private View homeContent, customerContent, moreContent;
    private TextView[] tabButtons;
    private HomePageFragment homePageFragment;
    /**
     * Starts at -1, which selectTab never produces after clamping, so the first selectTab call
     * always applies the views instead of returning early.
     */
    private int currentTab = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_act_main_tab);

        homeContent = findViewById(R.id.tab_home_content);
        customerContent = findViewById(R.id.tab_customer_content);
        moreContent = findViewById(R.id.tab_more_content);
        tabButtons = new TextView[]{
                (TextView) findViewById(R.id.tab_btn_home),
                (TextView) findViewById(R.id.tab_btn_customer),
                (TextView) findViewById(R.id.tab_btn_more)
        };
        for (TextView tab : tabButtons) {
            tab.setOnClickListener(this);
        }
        int[] rows = {
                R.id.row_identity, R.id.row_work, R.id.row_contact, R.id.row_photo,
                R.id.row_bankcard, R.id.row_history, R.id.row_integral, R.id.row_message,
                R.id.row_account,
                R.id.row_fee, R.id.row_feedback, R.id.row_contact_us, R.id.row_set
        };
        for (int id : rows) {
            findViewById(id).setOnClickListener(this);
        }

        // The home fragment is added once; after a recreation the fragment manager has already
        // restored it. It is only shown and hidden afterwards, never rebuilt, because it registers
        // on the event bus when its view is created.
        FragmentManager fm = getSupportFragmentManager();
        Fragment found = fm.findFragmentByTag(TAG_HOME_FRAGMENT);
        if (found instanceof HomePageFragment) {
            homePageFragment = (HomePageFragment) found;
        } else {
            homePageFragment = new HomePageFragment();
            fm.beginTransaction()
                    .add(R.id.tab_home_content, homePageFragment, TAG_HOME_FRAGMENT)
                    .commit();
        }

        int tab;
        // A saved tab wins over the intent extra, so after recreation the user stays on the tab
        // they had picked rather than the one the screen was launched with.
        if (savedInstanceState != null) {
            tab = savedInstanceState.getInt(KEY_CURRENT_TAB, TAB_HOME);
        } else {
            tab = getIntent().getIntExtra(EXTRA_JUMP_TAB, TAB_HOME);
        }
        selectTab(tab);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the new extras, not those of the
        // first launch.
        setIntent(intent);
        // Without the extra the current tab is kept; reading it with the default would otherwise
        // force the home tab on every new intent.
        if (intent.hasExtra(EXTRA_JUMP_TAB)) {
            selectTab(intent.getIntExtra(EXTRA_JUMP_TAB, TAB_HOME));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CURRENT_TAB, currentTab);
    }

    /**
     * Shows one tab. Values other than 1 and 2 show the home tab.
     */
    public void selectTab(int tab) {
        // Clamps any other value to home, e.g. selectTab(5) or selectTab(-1) both show tab 0, so
        // currentTab always stays in 0..2.
        if (tab != TAB_CUSTOMER && tab != TAB_MORE) {
            tab = TAB_HOME;
        }
        LogUtil.i(TAG, "selectTab " + tab);
        // Repeated taps on the active tab return here without starting a fragment transaction.
        if (tab == currentTab) {
            return;
        }
        currentTab = tab;

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (tab == TAB_HOME) {
            ft.show(homePageFragment);
        } else {
            ft.hide(homePageFragment);
        }
        // selectTab can run from onNewIntent after the state was saved, where commit() would
        // throw; a lost show/hide is applied again by the selectTab in the next onCreate, since
        // currentTab restarts at -1.
        ft.commitAllowingStateLoss();

        // The home fragment sits inside homeContent, so hiding the container and hiding the
        // fragment happen together for the other two tabs.
        homeContent.setVisibility(tab == TAB_HOME ? View.VISIBLE : View.GONE);
        customerContent.setVisibility(tab == TAB_CUSTOMER ? View.VISIBLE : View.GONE);
        moreContent.setVisibility(tab == TAB_MORE ? View.VISIBLE : View.GONE);
        // The button array order matches the tab constants (home 0, customer 1, more 2), so the
        // index i compares directly with tab.
        for (int i = 0; i < tabButtons.length; i++) {
            tabButtons[i].setSelected(i == tab);
            tabButtons[i].setTextColor(i == tab ? COLOR_TAB_SELECTED : COLOR_TAB_NORMAL);
        }
    }

    /**
     * The same gate as the home page: without a logged-in account, opens the gesture unlock when
     * a gesture is saved and required, else the login screen.
     *
     * @return true when logged in
     */
    private boolean checkLogin() {
        if (AccountUtils.getAccount(AppContext.getContext())) {
            return true;
        }
        Intent intent = new Intent();
        // Gesture unlock is chosen only when a non-empty pattern file exists and the in-memory
        // needGesture flag is set; otherwise the user goes to the password login.
        if (AppContext.getContext().getLockPatternUtils().savedPatternExists() && LockPatternUtils.needGesture) {
            intent.setClass(this, GestureVerifyActivity.class);
        } else {
            intent.setClass(this, LoginActivity.class);
        }
        // The requested page is not opened: after logging in, the user has to tap the row again.
        startActivity(intent);
        return false;
    }

    private void open(Class<?> target, boolean needLogin) {
        // checkLogin, with its redirect, runs only for rows that need an account; the others open
        // directly.
        if (needLogin && !checkLogin()) {
            return;
        }
        startActivity(new Intent(this, target));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_btn_home:
                selectTab(TAB_HOME);
                break;
            case R.id.tab_btn_customer:
                selectTab(TAB_CUSTOMER);
                break;
            case R.id.tab_btn_more:
                selectTab(TAB_MORE);
                break;
            // 我的: every page reads or changes the account.
            case R.id.row_identity:
                open(IdentityInfoActivity.class, true);
                break;
            case R.id.row_work:
                open(WorkInfoActivity.class, true);
                break;
            case R.id.row_contact:
                open(ContactInfoActivity.class, true);
                break;
            case R.id.row_photo:
                open(TakePhotoActivity.class, true);
                break;
            case R.id.row_bankcard:
                open(BankCardInfoActivity.class, true);
                break;
            case R.id.row_history:
                open(HistoryActivity.class, true);
                break;
            case R.id.row_integral:
                open(IntegralActivity.class, true);
                break;
            case R.id.row_message:
                open(MessageActivity.class, true);
                break;
            case R.id.row_account:
                open(AccountManagementActivity.class, true);
                break;
            // 更多: general pages, open without an account.
            case R.id.row_fee:
                open(FeeDescriptionActivity.class, false);
                break;
            case R.id.row_feedback:
                open(FeedbackActivity.class, false);
                break;
            case R.id.row_contact_us:
                open(ContactUsActivity.class, false);
                break;
            case R.id.row_set:
                open(SetActivity.class, false);
                break;
        }
    }
}
