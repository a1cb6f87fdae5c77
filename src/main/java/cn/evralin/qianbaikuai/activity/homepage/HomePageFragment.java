/*
 * Home tab of the loan app. Once the user is logged in, it shows one of three panels (apply,
 * applying or repay), chosen from the cached user's borrow status, plus one bottom button whose
 * current label decides what a click does. Two seek bars index into the product fee table from the
 * config to show period, fee and net amount, and drag floating labels along with their thumbs. A
 * banner area shows a default image, one configured image, or a ViewPager that ImageHandler
 * scrolls automatically. Config and user-info events from the app bus re-run bindViewPager and
 * bindView. The bus is registered in onCreateView and unregistered in onDestroy. An apply click
 * runs three steps in order: a can-apply request, then a user-info refresh, then the loan
 * application screen.
 */
package cn.evralin.qianbaikuai.activity.homepage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.evralin.qianbaikuai.AppContext;
import cn.evralin.qianbaikuai.MainTabActivity;
import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.account.AccountUtils;
import cn.evralin.qianbaikuai.account.configinfo.ConfigInfo;
import cn.evralin.qianbaikuai.account.configinfo.ConfigInfoManager;
import cn.evralin.qianbaikuai.account.userinfo.UserInfo;
import cn.evralin.qianbaikuai.account.userinfo.UserInfoManager;
import cn.evralin.qianbaikuai.activity.auth.ContactInfoActivity;
import cn.evralin.qianbaikuai.activity.auth.IdentityInfoActivity;
import cn.evralin.qianbaikuai.activity.auth.TakePhotoActivity;
import cn.evralin.qianbaikuai.activity.auth.WorkInfoActivity;
import cn.evralin.qianbaikuai.activity.gesture.GestureVerifyActivity;
import cn.evralin.qianbaikuai.activity.gesture.view.LockPatternUtils;
import cn.evralin.qianbaikuai.activity.homepage.banner.ImageAdapter;
import cn.evralin.qianbaikuai.activity.homepage.banner.ImageHandler;
import cn.evralin.qianbaikuai.activity.homepage.progress.BorrowProgressInfo;
import cn.evralin.qianbaikuai.activity.homepage.progress.ProgressAdapter;
import cn.evralin.qianbaikuai.activity.homepage.repay.RepayActivity;
import cn.evralin.qianbaikuai.activity.login.LoginActivity;
import cn.evralin.qianbaikuai.activity.mine.fee.FeeLoanDayLayout;
import cn.evralin.qianbaikuai.activity.mine.fee.FeeLoanMoneyLayout;
import cn.evralin.qianbaikuai.base.WebViewActivity;
import cn.evralin.qianbaikuai.network.dao.BaseJsonDao;
import cn.evralin.qianbaikuai.network.dao.GetLoanInfoDao;
import cn.evralin.qianbaikuai.network.dao.GetUserInfoDao;
import cn.evralin.qianbaikuai.network.dao.ServerResponse;
import cn.evralin.qianbaikuai.network.dao.VolleyListenerHelper;
import cn.evralin.qianbaikuai.utils.AppStatusManager;
import cn.evralin.qianbaikuai.utils.CustomImageLoaderConfig;
import cn.evralin.qianbaikuai.utils.JsonTool;
import cn.evralin.qianbaikuai.utils.LogUtil;
import cn.evralin.qianbaikuai.utils.SharedPreferencesUtil;
import cn.evralin.qianbaikuai.utils.StringUtil;
import cn.evralin.qianbaikuai.utils.Utility;
import cn.evralin.qianbaikuai.vo.config.Banner;
import cn.evralin.qianbaikuai.vo.config.BannerItem;
import cn.evralin.qianbaikuai.vo.config.LoanProductFee;
import cn.evralin.qianbaikuai.vo.config.ProductFee;
import cn.evralin.qianbaikuai.vo.config.SelectableItem;
import cn.evralin.qianbaikuai.vo.profile.Borrow;
import cn.evralin.qianbaikuai.vo.profile.CreditAmount;
import cn.evralin.qianbaikuai.vo.profile.PeriodRepayDtlInfos;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首页
 */
public class HomePageFragment extends Fragment implements View.OnClickListener,
        ImageHandler.PagerHolder,SeekBar.OnSeekBarChangeListener{

    private static final String TAG = "HomePageFragment";
    /**
     * Width in dp of the floating amount label. initUI and onProgressChanged both size and
     * position that label from it, so a change here moves both.
     */
    private static final int MONEY_WIDTH_DP = 100;
    /**
     * Width in dp of the floating day label, used the same way as MONEY_WIDTH_DP for loanDayText.
     */
    private static final int DAY_WIDTH_DP = 85;
    //sharedPreferences key
    private static final String KEY_CACHE_DATA = "key_cache_progress";

    //会显示的状态
    private static final String STATUS_AVAILABLE = "可用额度（元）";
    /**
     * Shown instead of STATUS_AVAILABLE. apply() writes STATUS_AVAILABLE itself, so this label
     * must be set after apply() runs.
     */
    private static final String STATUS_EST_AVAILABLE = "预估额度（元）";
    private static final String STATUS_REPAY = "当前需还（元）";
    private static final String STATUS_APPLYING = "申请借款中（元）";
    //按钮上的文字
    private static final String REAPPLY = "重 新 申 请";
    /**
     * The button labels double as the button's state. onClick compares applyTv's text with APPLY,
     * REAPPLY, ACCELERATE and REPAY, so a button showing any other label does nothing on click.
     */
    private static final String APPLY = "我 要 借 款";
    private static final String REPAY = "我 要 还 款";
    private static final String LENDOK = "放 款 成 功";
    private static final String ACCELERATE = "加 速 审 核";
    private static final String ACCELERATE_OK = "已 加 速";
    /**
     * Preference key, bound to the user id by StringUtil.bindUid, that stores the millisecond time
     * of the last accelerate click. applying() reads it to keep the button disabled for one hour.
     */
    private static final String ACCELERATE_TIME = "accelerate_time";
    // 待申请状态 --------------
    private ViewGroup applyLayout;
    /**
     * applyLayout, applyingLayout and repayLayout are switched by apply(), reapply(), applying()
     * and repay(). Each of these makes one panel visible and hides the other two.
     */
    private ViewGroup applyingLayout;

    // 申请借款中状态 --------------
    private TextView moneyTv;

    // 还款状态 ---------------
    private LinearLayout repayDetail;
    /**
     * Panel that holds repayDetail. It is visible only after repay().
     */
    private ViewGroup repayLayout;

    // 底部按钮
    private TextView statusTv;
    /**
     * The single bottom button. Its text is set by the panel methods and read back by onClick to
     * choose an action.
     */
    private TextView applyTv;

    /**
     * List of the latest borrow progress steps. The rows come from the cache first, then from the
     * network.
     */
    private ListView progressListView;
    private ProgressAdapter progressAdapter;
    /**
     * The adapter gets this exact list instance in initUI. Both loaders therefore refill it with
     * clear() and addAll() instead of assigning a new list, which would leave the adapter showing
     * the old one.
     */
    private List<BorrowProgressInfo> progressList = new ArrayList<>();
    /**
     * Set by creatUpdateDialog. The cancel and update branches of onClick close it, so it must
     * exist before those ids can be clicked.
     */
    private AlertDialog dialog;
    /**
     * amountSb's progress is an index into productFee.data (the amount tiers). daySb's progress is
     * an index into the chosen tier's feeList (the periods).
     */
    private SeekBar amountSb;
    private SeekBar daySb;
    private FeeLoanMoneyLayout amountLl;
    private FeeLoanDayLayout dayLl;
    /**
     * Converted from productFee.data in initSeekBar. It is used only to size the seek bar maxima.
     */
    private List<SelectableItem> feeDes;
    private ProductFee productFee;
    /**
     * Display width in pixels, read once in initUI. onProgressChanged places the floating labels
     * in proportion to it.
     */
    private int screenWidth;
    /**
     * Views filled by updateFeeView: the range ends, the chosen period, the fee, and the amount
     * received after the fee.
     */
    private TextView minMoney,maxMoney,minDay,maxDay,day,fee,get;
    /**
     * Floating labels built in code and added to amountLl and dayLl. Their position is set by hand
     * with layout(), not by the parent.
     */
    private TextView loanMoneyText;
    private TextView loanDayText;
    /**
     * Set in onAttach and cleared in onDetach. Network callbacks can arrive after the fragment is
     * detached, which is why several of them check it for null.
     */
    private Context mContext;
    /**
     * Kept so onStatusChanged can post rebinding work to the view. It stays null until
     * onCreateView has run.
     */
    private View rootView;
    /**
     * Built from mContext in initUI. genView uses it to inflate the repay detail rows.
     */
    private LayoutInflater mInflater;



    /**
     * Handles the reply to getData. On success with a "data" array, it replaces the shown progress
     * and caches the raw array under the user-bound key, so getCacheData can show it on the next
     * bind. A reply that is not a success leaves the list and the cache as they were.
     */
    private VolleyListenerHelper progressListener = new VolleyListenerHelper() {
        @Override
        public void handleSuccess(JSONObject oriData, ServerResponse response) {
            if (response.isSuccess) {
                JSONArray ja = oriData.optJSONArray("data");
                if(ja != null) {
                    // A parse result of null keeps the old rows on screen. The raw array below is
                    // still written to the cache.
                    List<BorrowProgressInfo> data = JsonTool.fromJson(ja.toString(), new TypeToken<ArrayList<BorrowProgressInfo>>(){}.getType());
                    if(data != null){
                        progressList.clear();
                        progressList.addAll(data);
                        progressAdapter.notifyDataSetChanged();
                    }

                    LogUtil.i(TAG, "progressList=" + progressList);

                    // After detach there is no context to write preferences with, so only the
                    // in-memory list is updated.
                    if(mContext != null) {//不为空缓存数据
                        SharedPreferencesUtil.putStringValue(mContext, StringUtil.bindUid(KEY_CACHE_DATA), ja.toString());
                        LogUtil.i(TAG, "StringUtil.bindUid(KEY_CACHE_DATA)=" + StringUtil.bindUid(KEY_CACHE_DATA));
                    }
                }
            }
        }

        // A network failure leaves whatever progress is already shown, cached or earlier, in
        // place.
        @Override
        public void handleFail(VolleyError volleyError) {

        }
    };


    //------------首页滚动广告条(使用数据是否要重新绑定)---------
    // 广告条（图片处理）
    private ViewPager viewPager ;
    /**
     * Built with this fragment as its PagerHolder. The handler reads the pager back through
     * getViewPager to move between pages.
     */
    private ImageHandler imgHandler = new ImageHandler(this);
    // 广告图片（图片处理）
    private ImageView homeBanner;
    // 广告条到目前的所有的广告列表（图片处理）
    private List<BannerItem> allBannerItems = null;
    // 显示的广告列表（图片处理）
    private List<BannerItem> currentBannerItems = null;
    // 广告条最新内容（图片处理）.
    private List<BannerItem> bannerItems;

    /**
     * Second step of the apply flow. checkCanApply's success path asks for fresh user info. When
     * that succeeds, the loan application screen opens. Otherwise the progress bar shown by
     * checkCanApply is hidden.
     */
    private VolleyListenerHelper userInfoListener = new VolleyListenerHelper() {
        @Override
        public void handleSuccess(JSONObject oriData, ServerResponse response) {
            if(response.isSuccess) {
                // Assumes the host is a MainTabActivity. After detach (null context) there is no
                // bar to hide and no screen to start the loan from.
                MainTabActivity activity = (MainTabActivity) mContext;
                if (activity != null) {
                    activity.hideBaseProgressBar();
                    startLoan();
                }
            } else {
                // A server-side refusal only hides the spinner. No message is shown here.
                setProgressbar(false);
            }
        }

        @Override
        public void handleFail(VolleyError volleyError) {
            setProgressbar(false);
        }
    };
    /**
     * Shows or hides the host activity's progress bar. When the fragment is detached, mContext is
     * null and neither happens.
     */
    private void setProgressbar(boolean show) {
        MainTabActivity activity = (MainTabActivity) mContext;
        if(show) {
            if (activity != null) {
                activity.showBaseProgressBar();
            }
        } else {
            if (activity != null) {
                activity.hideBaseProgressBar();
            }
        }
    }

    /**
     * Opens the loan application screen from mContext. Its only caller has already checked that
     * mContext is not null.
     */
    private void startLoan() {
        Intent intent = new Intent();
        intent.setClass(mContext, ApplyLoanActivity.class);
        startActivity(intent);
    }

    /**
     * One handler for the bottom button, the banner image, the pager and the two update-dialog
     * buttons. A logged-out user is first sent to gesture verification when a saved pattern exists
     * and LockPatternUtils.needGesture is set, otherwise to login. In that case none of the switch
     * cases run.
     */
    @Override
    public void onClick(View v) {

        if (!AccountUtils.getAccount(AppContext.getContext())) {
            Intent intent = new Intent();
            if(AppContext.getContext().getLockPatternUtils().savedPatternExists()&&LockPatternUtils.needGesture)
                intent.setClass(mContext, GestureVerifyActivity.class);
            else
                intent.setClass(mContext, LoginActivity.class);
            startActivity(intent);
            return;
        }

        // The cancel and update ids exist only in the dialog built by creatUpdateDialog, so dialog
        // is already set when they arrive.
        switch (v.getId()) {
            case R.id.cancel:
                dialog.cancel();
                break;
            case R.id.update:
                Intent intent = new Intent(getActivity(),TakePhotoActivity.class);
                // Opens photo capture with the overdue_tips extra set to true, then closes the
                // update dialog.
                intent.putExtra("overdue_tips",true);
                startActivity(intent);
                dialog.cancel();
                break;

            case R.id.apply:
                // APPLY and REAPPLY both start the can-apply check. Which label shows depends on
                // the status bindView found.
                if (applyTv.getText().toString().equals(APPLY) || applyTv.getText().toString().equals(REAPPLY)) {
                    checkCanApply();
                } else if(applyTv.getText().toString().equals(ACCELERATE)){
                    // Accelerate sends the current borrow's nid and the stored user id with the
                    // common request params. The reply is ignored by both empty callbacks.
                    HashMap<String, Object> params = Utility.getRequestCommonInfoMap();
                    UserInfo userInfo = UserInfoManager.getInstance().getUserInfo();
                    // The ACCELERATE label is only set by applying(), and bindView calls that only
                    // after finding a non-null borrow. That is what this lookup relies on.
                    String nid = userInfo.getBorrow().nid;
                    params.put("nid",nid);
                    String userId = SharedPreferencesUtil.getStringValue(mContext, "user_id");
                    params.put("userId",userId);
                    BaseJsonDao<Object> dao = new BaseJsonDao("https://api.lender.example/userproduct/api/3.0.0/loan/fastApprove",
                            Request.Method.POST, true, new VolleyListenerHelper() {
                        @Override
                        public void handleSuccess(JSONObject oriData, ServerResponse response) {

                        }

                        @Override
                        public void handleFail(VolleyError volleyError) {

                        }
                    }, params);
                    dao.requestDataAsync();

                    // The button changes state as soon as the request is queued, whatever the
                    // server answers.
                    applyTv.setText(ACCELERATE_OK);
                    setEnabled(applyTv,false);
                    // The saved time lets applying() keep the button in the accelerated state for
                    // an hour after bindView runs again.
                    SharedPreferencesUtil.putLongValue(mContext,StringUtil.bindUid(ACCELERATE_TIME),System.currentTimeMillis());
                }else if(applyTv.getText().toString().equals(REPAY)){
                    Intent intentRepay = new Intent();
                    intentRepay.setClass(mContext, RepayActivity.class);
                    startActivity(intentRepay);
                }
                break;
            case R.id.homeBanner:
                //判断广告个数
                if (currentBannerItems.size() > 0) {
                    Intent bannerIntent = new Intent();
                    bannerIntent.setClass(getActivity(), WebViewActivity.class);
                    bannerIntent.putExtra("web_title",
                            getText(R.string.tab_main));

                    bannerIntent.putExtra("web_url", currentBannerItems.get(0).href);

                    getActivity().startActivity(bannerIntent);
                }
                break;
            default:
                break;
        }
    }


    /**
     * First step of the apply flow. It sends the can-apply request with the common params and
     * shows the host's progress bar. canloanListener or userInfoListener hides that bar later. The
     * cast assumes an attached MainTabActivity host.
     */
    private void checkCanApply(){
        HashMap<String, Object> params = Utility.getRequestCommonInfoMap();
        BaseJsonDao<Object> dao = new BaseJsonDao("https://api.lender.example/userproduct/api/3.0.0/loan/canApplyV3", Request.Method.GET,
                true, canloanListener, params);
        dao.requestDataAsync();

        MainTabActivity activity = (MainTabActivity) mContext;
        activity.showBaseProgressBar();
    }


    /**
     * Routes the can-apply answer. Success chains a user-info request that leads to
     * userInfoListener. On failure the bar is hidden and three listed error codes go to
     * checkApply, one code opens the update dialog, and any other code shows the server's message.
     */
    private VolleyListenerHelper canloanListener = new VolleyListenerHelper() {
        @Override
        public void handleSuccess(JSONObject oriData, ServerResponse response) {
            if (response.isSuccess) {
                GetUserInfoDao dao = new GetUserInfoDao(userInfoListener);
                dao.getUserInfo();
            } else {
                setProgressbar(false);
                // The error codes are compared as exact strings, so a code with any other text
                // falls through to the message toast.
                if (response.error != null &&
                        (response.error.equals("E03010028") || response.error.equals("E03010013")|| response.error.equals("E03010029"))) {//还没有填写信息
                    checkApply();
                } else if(response.error != null && response.error.equals("E03030103")) {
                    creatUpdateDialog();
                } else {//非正确返回
                    // The server's msg is preferred over the bare error code. When both are empty,
                    // no toast appears.
                    if (!TextUtils.isEmpty(response.msg)) {
                        Toast.makeText(AppContext.getContext(), response.msg,Toast.LENGTH_SHORT).show();
                    } else if (!TextUtils.isEmpty(response.error)) {
                        Toast.makeText(AppContext.getContext(), response.error,Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        @Override
        public void handleFail(VolleyError volleyError) {
            // A transport failure hides the bar and shows the generic server error text.
            setProgressbar(false);
            Toast.makeText(AppContext.getContext(), AppContext.getContext().getString(R.string.str_server_error),Toast.LENGTH_SHORT).show();
        }
    }.setToastInfo(false);

    /**
     * Order matters here. initUI finds the views and sets mInflater, then bindView (which ends
     * with initSeekBar) and bindViewPager use them. The bus is registered last, so later events
     * rebind an already built view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent, so no layout params from the container are applied to the
        // root view.
        rootView = inflater.inflate(R.layout.lay_fg_homepage,null,false);

        initUI(rootView);
        bindView();
        bindViewPager();

        AppStatusManager.getInstance().getBus().register(this);
        return rootView;
    }

    // 配置数据
    private void initSeekBar(){
        // Sets the amount bar's max to the tier count minus one, and the day bar's max to the
        // period count of the first tier minus one. For example, 5 tiers with 4 periods give
        // maxima 4 and 3, so each step is one table entry. A missing config or fee table leaves
        // both bars as they are and skips the fee refresh.
        ConfigInfo configInfo = ConfigInfoManager.getInstance().getConfigInfo();
        if(configInfo != null) {
            productFee = configInfo.getProductFee();
            if(productFee != null && productFee.data != null){
                feeDes = LoanProductFee.convert(productFee.data);

                if(feeDes != null && feeDes.size() > 0) {
                    amountSb.setMax(feeDes.size()-1);
                    SelectableItem si = feeDes.get(0);
                    if(si.children != null && si.children.size() > 0)
                        daySb.setMax(si.children.size() - 1);

                    updateFeeView();
                }
            }
        }
    }

    /**
     * Reads the progress JSON cached by progressListener under the user-bound key. An empty value
     * means nothing was cached for this user yet.
     */
    private void getCacheData() {
        String cache = SharedPreferencesUtil.getStringValue(mContext, StringUtil.bindUid(KEY_CACHE_DATA));
        LogUtil.i(TAG, "cache=" + cache);
        if(!TextUtils.isEmpty(cache)){
            List<BorrowProgressInfo> data = JsonTool.fromJson(cache,
                    new TypeToken<ArrayList<BorrowProgressInfo>>(){}.getType());
            // Shows the cached progress right away. The getData call that follows replaces it when
            // the server answers. A cache that does not parse leaves the list as it is.
            if(data != null) {
                progressList.clear();
                progressList.addAll(data);
                LogUtil.i(TAG, "getCacheData progressList=" + progressList);
                progressAdapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Requests the latest borrow progress with the common params. progressListener applies the
     * reply and refreshes the cache.
     */
    private void getData() {
        HashMap<String, Object> params = Utility.getRequestCommonInfoMap();
        BaseJsonDao<Object> dao = new BaseJsonDao("https://api.lender.example/userproduct/api/3.0.0/loan/getLastBorrowProgressV2",
                Request.Method.GET, true, progressListener, params);
        dao.requestDataAsync();
    }

    /**
     * Chooses the panel from the cached user info. Status 5 with canRepay 1 shows the repay panel.
     * Status 5 otherwise shows the applying panel with a disabled loan-success label. Statuses 2
     * and 6 show the reapply panel, 7 shows the apply panel, and any other status shows the
     * applying panel. When logged out, or when the user info or borrow is null, only initSeekBar
     * runs.
     */
    private void bindView() {
        boolean account = AccountUtils.getAccount(mContext);

        if (account) {
            UserInfo userInfo = UserInfoManager.getInstance().getUserInfo();
            if (userInfo != null) {
                Borrow borrow = userInfo.getBorrow();
                CreditAmount creditAmount = userInfo.getCreditAmount();

                if(borrow != null){
                    // An addTime of 0 is treated as no borrow yet and takes the final else branch.
                    if(borrow.addTime != 0) {
                        int status = borrow.status;
                        LogUtil.i(TAG,"status="+status);
                        // 根据状态调整界面 --------------------------------------------
                        if (status == 5) {
                            LogUtil.i(TAG,"borrow.canRepay="+borrow.canRepay);
                            if(borrow.canRepay == 1){
                                // 还款状态
                                repayDetail.removeAllViews();

                                repay();
                                moneyTv.setText(StringUtil.formatMoney2Int(borrow.unpaidAmount));

                                LogUtil.i(TAG,"----------------------------------");
                                // Flag 1 rows are gray with the blue icon. The overdue and
                                // countdown rows pass -1 and turn orange.
                                repayDetail.addView(genView("申请时间",
                                        StringUtil.formatTimeStamp2Day2(borrow.addTime),
                                        1));
                                repayDetail.addView(genView("到期时间",
                                        borrow.dueDay,1));

                                repayDetail.addView(genView("借款金额",
                                        getString(R.string.str_yuan,String.valueOf(borrow.amount)),1));

                                // When overdue, it adds a row with the overdue day count, then one
                                // orange row for each repayment item whose fee name is not
                                // principal.
                                if (borrow.dayPassDue > 0) {
                                    repayDetail.addView(genView("逾期天数",
                                            getString(R.string.str_day, String.valueOf(borrow.dayPassDue))
                                            , -1));

                                    if (borrow.periodRepayDtlInfos != null) {
                                        for (PeriodRepayDtlInfos info : borrow.periodRepayDtlInfos) {
                                            if (!info.feeName.equals("本金")) {
                                                // A negative amount is shown without its sign by
                                                // cutting the first character off its text form. For
                                                // example, -12 becomes "12".
                                                String amount = info.curReceiveAmount < 0 ? String.valueOf(info.curReceiveAmount).substring(1) : String.valueOf(info.curReceiveAmount);
                                                repayDetail.addView(genView(info.feeName,
                                                        getString(R.string.str_yuan, amount)
                                                        , -1));
                                            }
                                        }
                                    }
                                } else {
                                    // When not overdue, a single orange row shows daysBeforeDue.
                                    repayDetail.addView(genView("距离还款日",
                                            String.valueOf(borrow.daysBeforeDue)
                                            , -1));
                                }
                            } else {
                                moneyTv.setText(String.valueOf(borrow.amount));
                                applying();
                                // This overrides the ACCELERATE label that applying() just set.
                                // The button is then disabled, and onClick would ignore the label
                                // anyway.
                                applyTv.setText("放 款 成 功");
                                setEnabled(applyTv, false);
                                // The progress list shows the cached steps right away, and getData
                                // replaces them when the server replies.
                                getCacheData();
                                getData();
                            }

                        } else if (status == 2 ||
                                status == 6 ||
                                status == 7) {

                            if (creditAmount != null) {
                                // With no credit amount, the money text keeps whatever it showed
                                // before.
                                moneyTv.setText(StringUtil.formatMoney2Int(creditAmount.availableAmount));
                            }
                            if (status == 2 ||
                                    status == 6 ) {
                                // 待申请状态
                                reapply();
                                getCacheData();
                                getData();
                            } else {
                                // apply() resets statusTv to STATUS_AVAILABLE, so the estimate
                                // label must be written after it, as it is here.
                                apply();
                                //估算额度
                                if(userInfo.getLastOverdueStatus() == 1){
                                    statusTv.setText(STATUS_EST_AVAILABLE);
                                }
                            }
                        } else {
                            applying();
                            moneyTv.setText(String.valueOf(borrow.amount));
                            getCacheData();
                            getData();
                        }
                    }else{
                        //未申请过
                        apply();
                        // A user who never borrowed always sees the estimated label, set after
                        // apply() for the same reason as above.
                        statusTv.setText(STATUS_EST_AVAILABLE);
                        if (creditAmount != null) {
                            moneyTv.setText(StringUtil.formatMoney2Int(creditAmount.availableAmount));
                        }
                    }
                }
            }
        }

        // Runs on every bindView, logged in or not, so the fee calculator is always filled from
        // the config.
        initSeekBar();
    }

    /**
     * Apply panel: an enabled APPLY button with the available-amount label.
     */
    private void apply() {
        applyLayout.setVisibility(View.VISIBLE);
        applyingLayout.setVisibility(View.GONE);
        repayLayout.setVisibility(View.GONE);
        applyTv.setText(APPLY);
        setEnabled(applyTv, true);
        statusTv.setText(STATUS_AVAILABLE);
    }

    /**
     * Reapply panel: reuses the applying layout, with an enabled REAPPLY button.
     */
    private void reapply() {
        applyLayout.setVisibility(View.GONE);
        applyingLayout.setVisibility(View.VISIBLE);
        repayLayout.setVisibility(View.GONE);
        applyTv.setText(REAPPLY);
        setEnabled(applyTv, true);
        statusTv.setText(STATUS_AVAILABLE);
    }

    /**
     * Applying panel. The button is ACCELERATE or ACCELERATE_OK depending on how long ago the last
     * accelerate click was.
     */
    private void applying() {
        applyLayout.setVisibility(View.GONE);
        applyingLayout.setVisibility(View.VISIBLE);
        repayLayout.setVisibility(View.GONE);
        applyTv.setText(ACCELERATE);
        statusTv.setText(STATUS_APPLYING);

        // Milliseconds since the stored accelerate click. Below 60*60*1000 = 3,600,000 (one hour),
        // the button stays disabled. For example, a click 20 minutes ago gives 1,200,000, which
        // keeps it disabled.
        long l = SharedPreferencesUtil.getLongValue(mContext, StringUtil.bindUid(ACCELERATE_TIME));
        LogUtil.i(TAG,"----------------------="+(System.currentTimeMillis()-l));
        if(System.currentTimeMillis()-l < 60*60*1000){
            applyTv.setText(ACCELERATE_OK);
            setEnabled(applyTv, false);
        }else {
            applyTv.setText(ACCELERATE);
            setEnabled(applyTv, true);
        }
    }

    /**
     * Sets applyTv's enabled flag and colours tv's text white when enabled, blue when disabled.
     * Every caller in this class passes applyTv as tv.
     */
    public void setEnabled(TextView tv,boolean canEnabled){
        if(canEnabled){
            applyTv.setEnabled(true);
            tv.setTextColor(getResources().getColor(R.color.color_white));
        }else {
            applyTv.setEnabled(false);
            tv.setTextColor(getResources().getColor(R.color.color_tv_blue));
        }
    }

    /**
     * Repay panel: an enabled REPAY button, which onClick turns into opening the repay screen.
     */
    private void repay() {
        applyLayout.setVisibility(View.GONE);
        applyingLayout.setVisibility(View.GONE);
        repayLayout.setVisibility(View.VISIBLE);
        applyTv.setText(REPAY);
        setEnabled(applyTv,true);

        statusTv.setText(STATUS_REPAY);
    }

    /**
     * 1 蓝色
     * 其他 橙色
     */
    private View genView(String title,String content,int flag){
        // Inflates one detail row without a parent. The caller adds it to repayDetail.
        View result = mInflater.inflate(R.layout.lay_item_hp_repay_detail,null);

        ImageView mImg = (ImageView) result.findViewById(R.id.img);
        TextView mTitle = (TextView) result.findViewById(R.id.title);
        mTitle.setText(title);
        TextView mContent  = (TextView) result.findViewById(R.id.content);
        mContent.setText(content);


        // Flag 1 gives gray text and the blue icon. Any other value gives orange text and the
        // orange icon.
        if(flag == 1) {
            mTitle.setTextColor(getResources().getColor(R.color.color_tv_gray));
            mContent.setTextColor(getResources().getColor(R.color.color_tv_gray_deep));
            mImg.setImageResource(R.drawable.icon_hp_blue);
        } else {
            mTitle.setTextColor(getResources().getColor(R.color.color_tv_orange));
            mContent.setTextColor(getResources().getColor(R.color.color_tv_orange));
            mImg.setImageResource(R.drawable.icon_hp_orange);
        }
        return result;
    }

    //dialog
    private void creatUpdateDialog(){
        // Builds and shows the update dialog and keeps it in the field so onClick can cancel it.
        // Both buttons go through onClick, which checks login before reaching their cases.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.lay_dialog_update_info,
                null);
        dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.setView(view);
        dialog.show();

        TextView cancel = (TextView) view.findViewById(R.id.cancel);
        TextView update = (TextView) view.findViewById(R.id.update);

        cancel.setOnClickListener(this);
        update.setOnClickListener(this);
    }

    // 跳转到第一个未填写的认证信息页面
    private void checkApply() {
        // Opens the first incomplete step, checked in a fixed order: identity, work, contact,
        // photo. If all four are filled, nothing opens. Each check returns false when there is no
        // user info, so in that case the identity screen opens.
        Intent intent = new Intent();
        if (!isIdInfoFilled()) {
            intent.setClass(mContext, IdentityInfoActivity.class);
            startActivity(intent);
        } else if (!isWorkInfoFilled()) {
            intent.setClass(mContext, WorkInfoActivity.class);
            startActivity(intent);
        } else if (!isContactInfoFilled()) {
            intent.setClass(mContext, ContactInfoActivity.class);
            startActivity(intent);
        } else if (!isTakePhotoFilled()) {
            intent.setClass(mContext, TakePhotoActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Filled only when both the real name and the user object are present.
     */
    private boolean isIdInfoFilled(){
        boolean result = false;

        UserInfo userInfo = UserInfoManager.getInstance().getUserInfo();
        if(userInfo != null){
            if(userInfo.getRealname()==null||userInfo.getUser() == null)
                result = false;
            else
                result = true;
        }

        return result;
    }

    /**
     * Filled only when a job exists and its hireDate is non-null and not empty.
     */
    private boolean isWorkInfoFilled(){
        boolean result = false;

        UserInfo userInfo = UserInfoManager.getInstance().getUserInfo();
        if(userInfo != null){
            if(userInfo.getJob()==null||userInfo.getJob().hireDate==null||userInfo.getJob().hireDate.length()==0)
                result = false;
            else
                result = true;
        }

        return result;
    }

    /**
     * Filled only when the contact list is present and has at least one entry.
     */
    private boolean isContactInfoFilled(){
        boolean result = false;

        UserInfo userInfo = UserInfoManager.getInstance().getUserInfo();
        if(userInfo != null){
            if(userInfo.getContact() == null ||  userInfo.getContact().size() <= 0)
                result = false;
            else
                result = true;
        }

        return result;
    }

    /**
     * Filled only when photoComplete equals 1. Any other value, including 0, counts as not done.
     */
    private boolean isTakePhotoFilled(){
        boolean result = false;

        UserInfo userInfo = UserInfoManager.getInstance().getUserInfo();
        if(userInfo != null){
            if(userInfo.getPhotoComplete() != 1)
                result = false;
            else
                result = true;
        }

        return result;
    }

    /**************图片广告条处理 Start ********************/
    @Override
    public ImageHandler getImageHandler() {
        // Handler that drives the banner auto-scroll. It is called by ImageHandler through the
        // PagerHolder interface.
        return imgHandler;
    }

    @Override
    public ViewPager getViewPager() {
        // Lets ImageHandler move the pager it scrolls.
        return viewPager;
    }

    /**
     * Rebuilds the banner area from the config only when the banner list differs from the previous
     * one, by size or by any element's equals. It then keeps the items whose location is
     * "homepage". Zero items show the default image, one item loads its src into homeBanner, and
     * more items fill the auto-scrolling pager.
     */
    private void bindViewPager() {
        // Starts empty, so a missing config or banner list counts as zero banners.
        bannerItems = new ArrayList<BannerItem>();
        // 获取广告 -------------------
        ConfigInfo configInfo = ConfigInfoManager.getInstance()
                .getConfigInfo();
        if(configInfo != null) {
            Banner banner = configInfo.getBanner();
            if (banner != null && banner.data != null) {
                bannerItems = banner.data;
            }
        }

        // 比较新老广告 决定是否需要更新 ------------------
        boolean isChanged = false;
        // The first call always counts as changed, because allBannerItems starts null.
        if (allBannerItems != null&&allBannerItems.size()==bannerItems.size()) {
            for(int i=0;i<allBannerItems.size();i++){
                if(!allBannerItems.get(i).equals(bannerItems.get(i))){
                    isChanged = true;
                    break;
                }
            }
        } else {
            isChanged = true;
        }
        if (isChanged) {
            allBannerItems = bannerItems;
            // The map only ever holds the "homepage" key. Each successful add stores the same list
            // under that key again.
            Map<String, ArrayList<BannerItem>> items = new HashMap<String,ArrayList<BannerItem>>();

            // 取出现在需要显示的广告
            ArrayList<BannerItem> homepageItems = new ArrayList<BannerItem>();

            for(int i=0;i<allBannerItems.size();i++){
                String location = allBannerItems.get(i).location;
                if(location.equals("homepage")){
                    if(homepageItems.add(allBannerItems.get(i))){
                        items.put("homepage", homepageItems);
                    }
                }
            }
            // No homepage items leaves the map empty, hence the null check that follows.
            currentBannerItems = items.get("homepage");
            // 没有首页广告时按空列表处理
            if(currentBannerItems == null){
                currentBannerItems = new ArrayList<BannerItem>();
            }

            if(currentBannerItems.size() == 0){
                homeBanner.setVisibility(View.VISIBLE);
                viewPager.setVisibility(View.GONE);
                homeBanner.setImageResource(R.drawable.icon_hp_banner);
            }else if(currentBannerItems.size() == 1){
                homeBanner.setVisibility(View.VISIBLE);
                viewPager.setVisibility(View.GONE);
                ImageLoader.getInstance().displayImage(currentBannerItems.get(0).src, homeBanner, CustomImageLoaderConfig.getListDisplayImageOptions());
            }else{
                homeBanner.setVisibility(View.GONE);
                viewPager.setVisibility(View.VISIBLE);

                // Without a context, the adapter cannot be built, and the pager stays visible but
                // empty.
                if(mContext != null) {
                    ImageAdapter adapter = new ImageAdapter(mContext, currentBannerItems);

                    viewPager.setAdapter(adapter);
                    viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                        @Override
                        public void onPageSelected(int position) {
                            // Passes the selected position to the handler in arg1.
                            imgHandler.sendMessage(Message.obtain(imgHandler,
                                    ImageHandler.MSG_PAGE_CHANGED, position, 0));
                        }

                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {
                            switch (state) {
                                // Dragging pauses the auto-scroll. When scrolling ends, an update
                                // is scheduled after ImageHandler.MSG_DELAY.
                                case ViewPager.SCROLL_STATE_DRAGGING:// 手势滑动中
                                    imgHandler.sendEmptyMessage(ImageHandler.MSG_KEEP_SILENT);
                                    break;
                                case ViewPager.SCROLL_STATE_IDLE:// 滑动结束，即切换完毕或者加载完毕
                                    imgHandler
                                            .sendEmptyMessageDelayed(ImageHandler.MSG_UPDATE_IMAGE,
                                                    ImageHandler.MSG_DELAY);
                                    break;
                                default:
                                    break;
                            }
                        }
                    });

                    // 设置当前广告 --------------
                    // 设置一个较大的数
                    int item = (currentBannerItems.size() > 0) ? currentBannerItems.size()*200 : Integer.MAX_VALUE/2;
                    viewPager.setCurrentItem(item);
                    // Starts the auto-scroll after the handler's delay.
                    imgHandler.sendEmptyMessageDelayed(ImageHandler.MSG_START_INIT,
                            ImageHandler.MSG_DELAY);
                }
            }
        }
    }
    /**************图片广告条处理 End ********************/

    // 界面初始化
    private void initUI(View rootView) {
        // Needs mContext, which onAttach sets before onCreateView calls this.
        amountSb = (SeekBar) rootView.findViewById(R.id.seekBar);
        amountLl = (FeeLoanMoneyLayout) rootView.findViewById(R.id.amount_layout);
        daySb = (SeekBar) rootView.findViewById(R.id.seekBar2);
        dayLl = (FeeLoanDayLayout) rootView.findViewById(R.id.day_layout);
        get = (TextView) rootView.findViewById(R.id.get);
        day = (TextView) rootView.findViewById(R.id.day);
        fee = (TextView) rootView.findViewById(R.id.fee);
        minMoney = (TextView) rootView.findViewById(R.id.minMoney);
        maxMoney = (TextView) rootView.findViewById(R.id.maxMoney);
        minDay = (TextView) rootView.findViewById(R.id.minDay);
        maxDay = (TextView) rootView.findViewById(R.id.maxDay);

        // Width in pixels of the default display, read once. It does not track later size changes.
        screenWidth = (getActivity()).getWindowManager().getDefaultDisplay().getWidth();

        // The amount label is created in code and added to amountLl. It is first laid out 10 px
        // from the left, MONEY_WIDTH_DP wide and 20 dp tall. onProgressChanged later lays it out
        // again by hand.
        loanMoneyText = new TextView(mContext);
        loanMoneyText.setBackgroundResource(R.drawable.bg_fee_move);
        loanMoneyText.setTextColor(Color.parseColor("#FFFFFF"));
        loanMoneyText.setTextSize(13);
        loanMoneyText.setGravity(Gravity.CENTER);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        amountLl.addView(loanMoneyText , params);
        loanMoneyText.setText("借款金额");
        loanMoneyText.layout(10,0,10+Utility.dp2px(mContext,MONEY_WIDTH_DP),Utility.dp2px(mContext,20));

        // Same setup for the day label in dayLl, using DAY_WIDTH_DP.
        loanDayText = new TextView(mContext);
        loanDayText.setBackgroundResource(R.drawable.bg_fee_move);
        loanDayText.setTextColor(Color.parseColor("#FFFFFF"));
        loanDayText.setTextSize(13);
        loanDayText.setGravity(Gravity.CENTER);
        ViewGroup.LayoutParams params2 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        dayLl.addView(loanDayText , params2);
        loanDayText.setText("借款天数");
        loanDayText.layout(10, 0, 10 + Utility.dp2px(mContext, DAY_WIDTH_DP), Utility.dp2px(mContext, 20));

        applyLayout = (ViewGroup) rootView.findViewById(R.id.apply_layout);
        applyingLayout = (ViewGroup) rootView.findViewById(R.id.applying_layout);
        repayLayout = (ViewGroup) rootView.findViewById(R.id.repay_layout);

        applyTv = (TextView) rootView.findViewById(R.id.apply);
        statusTv = (TextView) rootView.findViewById(R.id.status);

        moneyTv = (TextView) rootView.findViewById(R.id.money);
        progressListView = (ListView) rootView.findViewById(R.id.listView);

        repayDetail = (LinearLayout) rootView.findViewById(R.id.repay_detail);

        mInflater = LayoutInflater.from(mContext);

        homeBanner = (ImageView) rootView.findViewById(R.id.homeBanner);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);

        amountSb.setOnSeekBarChangeListener(this);
        daySb.setOnSeekBarChangeListener(this);
        applyTv.setOnClickListener(this);
        homeBanner.setOnClickListener(this);
        // The pager's id has no case in onClick, so a pager click only runs the login check.
        viewPager.setOnClickListener(this);

        // The adapter gets the shared progressList instance that both loaders refill in place.
        progressAdapter = new ProgressAdapter(mContext,progressList);
        progressListView.setAdapter(progressAdapter);
    }


    //计算服务费或利息
    private void updateFeeView(){
        // Reads both bar positions as table indexes. It returns without changes when the fee table
        // is missing, when the amount index is past the last tier, or when the day index is past
        // the tier's period list. The range ends use the first and last tier, and the first tier's
        // first and last period with their last character cut off.
        if(productFee == null)
            return;

        int indexAmount = amountSb.getProgress();
        int indexDay = daySb.getProgress();

        if(productFee.data == null || productFee.data.size() <= indexAmount)
            return;

        //设置最小最大额度
        minMoney.setText(String.valueOf(productFee.data.get(0).amount));
        maxMoney.setText(String.valueOf(productFee.data.get(productFee.data.size()-1).amount));
        //天数
        String minPeriod = productFee.data.get(0).feeList.get(0).period;
        minDay.setText(minPeriod.substring(0,minPeriod.length()-1));
        String maxPeriod = productFee.data.get(0).feeList.get(productFee.data.get(0).feeList.size()-1).period;
        maxDay.setText(maxPeriod.substring(0, maxPeriod.length() - 1));

        LoanProductFee currentFee = productFee.data.get(indexAmount);
        if(currentFee == null || currentFee.feeList.size() <= indexDay)
            return;

        day.setText(currentFee.feeList.get(indexDay).period);
        fee.setText(String.valueOf(currentFee.feeList.get(indexDay).fee)+"元");
        // Received amount is the tier amount minus the period's fee. For example, 1000 and 80 show
        // "920元".
        get.setText(String.valueOf(currentFee.amount-currentFee.feeList.get(indexDay).fee)+"元");

        loanMoneyText.setText("借款金额"+currentFee.amount+"元");
        loanDayText.setText("借款天数"+currentFee.feeList.get(indexDay).period);
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {

        // Spacing per step in pixels: e.g. a 1080 px screen and a max of 9 give step = 120, so
        // progress 3 moves the label centre to 360 px. A max of 0 (a single step) counts as 1.
        int step = screenWidth/Math.max(seekBar.getMax(), 1);
        int moveLength = step*progress;

        if(seekBar == amountSb){
            LogUtil.i(TAG, "amountSb   progress=" + progress);

            int width = Utility.dp2px(mContext, MONEY_WIDTH_DP);
            // Centres the label on the thumb position. With 360 px and a 300 px label (100 dp at
            // density 3), left is 210 and right is 510.
            int left = moveLength-width/2;
            int right = left+width;


            // Keeps the label at least 5 dp from the left edge. At progress 0 and density 3, left
            // -150 becomes 15 and right becomes 315.
            if(left < Utility.dp2px(mContext,5)) {
                left = Utility.dp2px(mContext, 5);
                right = left+width;
            }
            // The right gap is compared in dp. Under 25 dp, the label is pinned 25 dp from the
            // right edge. On a 1080 px screen at density 3, right becomes 1005 and left becomes
            // 705.
            if(Utility.px2dp(mContext,screenWidth)-Utility.px2dp(mContext,right) < 25){
                right = screenWidth-Utility.dp2px(mContext,25);
                left = right - width;
            }


            loanMoneyText.layout(left,0,right,Utility.dp2px(mContext,20));

            // Each move of either bar recomputes all fee views from both current positions.
            updateFeeView();

        }else{
            LogUtil.i(TAG,"daySb   progress="+progress);

            // Same centring and edge clamping as the amount label, with DAY_WIDTH_DP as the width.
            int width = Utility.dp2px(mContext, DAY_WIDTH_DP);
            int left = moveLength-width/2;
            int right = left+width;

            if(left < Utility.dp2px(mContext,5)) {
                left = Utility.dp2px(mContext, 5);
                right = left + width;
            }
            if(Utility.px2dp(mContext,screenWidth)-Utility.px2dp(mContext,right) < 25){
                right = screenWidth-Utility.dp2px(mContext,25);
                left = right - width;
            }


            loanDayText.layout(left,0,right,Utility.dp2px(mContext,20));

            updateFeeView();

        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Bus handler. Both rebinds are posted to rootView, so they run on the view's UI thread.
     * Events that arrive before onCreateView sets rootView are dropped.
     */
    @Subscribe
    public void onStatusChanged(AppStatusManager.StatusChangedEvent event) {
        Log.e("liuwei", "homepageFragment event.type" + event.type);
        switch (event.type) {
            // A config change rebuilds only the banners. bindViewPager skips the work if the list
            // did not change.
            case AppStatusManager.StatusChangedEvent.TYPE_CONFIG_CHANGE:
                if (rootView != null) {
                    rootView.post(new Runnable() {

                        @Override
                        public void run() {
                            bindViewPager();
                        }
                    });
                }
                break;
            // A user-info change rebinds the panel, the progress list and the seek bars.
            case AppStatusManager.StatusChangedEvent.TYPE_USERINFO_CHANGE:
                if (rootView != null) {
                    rootView.post(new Runnable() {

                        @Override
                        public void run() {
                            bindView();
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // Sets mContext before onCreateView needs it for views and adapters.
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public void onDetach() {
        // Clearing mContext makes late network callbacks skip their work through their null
        // checks.
        super.onDetach();
        mContext = null;
    }

    @Override
    public void onResume() {
        // When logged in, it asks for the latest loan info each time the tab resumes, with no
        // listener of its own.
        super.onResume();

        LogUtil.i(TAG, "onResume");
        if (AccountUtils.getAccount(mContext)) {
            // 查询借款信息
            new GetLoanInfoDao(null).getUserInfo();
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreateView, so no further bus events reach this
        // fragment.
        AppStatusManager.getInstance().getBus().unregister(this);
        super.onDestroy();
    }

}
