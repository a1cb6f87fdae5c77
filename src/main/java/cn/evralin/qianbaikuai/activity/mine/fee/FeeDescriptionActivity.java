/*
 * Shows a loan fee table from the cached config: one seek bar picks an amount tier, a second picks
 * a period within that tier, and text views show the period, the fee and the amount left after the
 * fee. bindView reads the config from ConfigInfoManager, converts productFee.data into
 * SelectableItem tiers and uses them to size both bars. updateFeeView then reads each bar's
 * progress as an index into productFee.data and that tier's feeList. Every progress change moves a
 * floating label above the bar that moved and refreshes the text.
 */
package cn.evralin.qianbaikuai.activity.mine.fee;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.account.configinfo.ConfigInfo;
import cn.evralin.qianbaikuai.account.configinfo.ConfigInfoManager;
import cn.evralin.qianbaikuai.base.BaseActivity;
import cn.evralin.qianbaikuai.utils.LogUtil;
import cn.evralin.qianbaikuai.utils.Utility;
import cn.evralin.qianbaikuai.vo.config.LoanProductFee;
import cn.evralin.qianbaikuai.vo.config.ProductFee;
import cn.evralin.qianbaikuai.vo.config.SelectableItem;

import java.util.List;

public class FeeDescriptionActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener {
    private static final String TAG = "FeeDescriptionActivity";
    /**
     * Tiers built from productFee.data; their count sets the amount bar's range and the first
     * tier's children set the day bar's range.
     */
    private List<SelectableItem> feeDes;
    /**
     * Config fee data kept for updateFeeView; while it is null the fee text is never filled.
     */
    private ProductFee productFee;
    /**
     * Widths in dp of the floating day and amount labels, used both for their first layout and
     * when onProgressChanged moves them.
     */
    private static final int DAY_WIDTH_DP = 85, MONEY_WIDTH_DP = 100;
    private SeekBar amountSb, daySb;
    /**
     * Display width in px, read once in initUI and used as the track length when mapping bar
     * progress to a label position.
     */
    private int screenWidth;
    private FeeLoanMoneyLayout amountLl;
    private FeeLoanDayLayout dayLl;
    /**
     * Floating labels created in code and added to amountLl and dayLl; onProgressChanged moves
     * them and updateFeeView rewrites their text.
     */
    private TextView loanMoneyText, loanDayText;
    private TextView get, day, fee, maxDay, maxMoney, minDay, minMoney;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_act_fee_des);
        getBaseActivityHelper().init(true, R.string.str_fee_des, null, -1);
        // initUI must come first, because bindView sets the bar maxima and updateFeeView writes
        // into the views that initUI looks up.
        initUI();
        bindView();
    }

    private void initUI() {
        amountSb = (SeekBar) findViewById(R.id.seekBar);
        amountLl = (FeeLoanMoneyLayout) findViewById(R.id.amount_layout);
        daySb = (SeekBar) findViewById(R.id.seekBar2);
        dayLl = (FeeLoanDayLayout) findViewById(R.id.day_layout);
        get = (TextView) findViewById(R.id.get);
        day = (TextView) findViewById(R.id.day);
        fee = (TextView) findViewById(R.id.fee);
        minMoney = (TextView) findViewById(R.id.minMoney);
        maxMoney = (TextView) findViewById(R.id.maxMoney);
        minDay = (TextView) findViewById(R.id.minDay);
        maxDay = (TextView) findViewById(R.id.maxDay);


        screenWidth = getWindowManager().getDefaultDisplay().getWidth();

        loanMoneyText = new TextView(this);
        loanMoneyText.setBackgroundResource(R.drawable.bg_fee_move);
        loanMoneyText.setTextColor(Color.parseColor("#FFFFFF"));
        loanMoneyText.setTextSize(13f);
        loanMoneyText.setGravity(Gravity.CENTER);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
        // Added with match-parent params, then given explicit bounds by layout(): 10px from the
        // left, MONEY_WIDTH_DP wide and LABEL_HEIGHT_DP tall.
        amountLl.addView(loanMoneyText, params);
        loanMoneyText.setText("借款金额");
        loanMoneyText.layout(10, 0, 10 + Utility.dp2px(this, MONEY_WIDTH_DP),
				Utility.dp2px(this, FeeLoanLabelLayout.LABEL_HEIGHT_DP));


        loanDayText = new TextView(this);
        loanDayText.setBackgroundResource(R.drawable.bg_fee_move);
        loanDayText.setTextColor(Color.parseColor("#FFFFFF"));
        loanDayText.setTextSize(13f);
        loanDayText.setGravity(Gravity.CENTER);
        params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
        dayLl.addView(loanDayText, params);
        loanDayText.setText("借款天数");
        loanDayText.layout(10, 0, 10 + Utility.dp2px(this, DAY_WIDTH_DP),
				Utility.dp2px(this, FeeLoanLabelLayout.LABEL_HEIGHT_DP));

        // Both bars share this activity as their listener; onProgressChanged tells them apart by
        // comparing the bar it gets against amountSb.
        amountSb.setOnSeekBarChangeListener(this);
        daySb.setOnSeekBarChangeListener(this);

        // Loads a fixed fee introduction page into the page's WebView.
        WebView feeIntro = (WebView) findViewById(R.id.fee_intro);
        feeIntro.loadUrl("https://api.app.example/userproduct/web/2.0.0//intro/fee");
    }

    //绑定页面数据
    private void bindView() {
        // A null config, null fee data or empty tier list stops here, which leaves the bars at
        // their layout defaults and the fee text unfilled.
        ConfigInfo configInfo = ConfigInfoManager.getInstance().getConfigInfo();
        if (configInfo != null) {
            productFee = configInfo.getProductFee();
            if (productFee != null && productFee.data != null) {
                feeDes = LoanProductFee.convert(productFee.data);
                if (feeDes != null && feeDes.size() > 0) {
                    // Progress runs from 0 to size-1, so each bar position is one index into the
                    // tiers; for example, 5 tiers give a max of 4.
                    amountSb.setMax(feeDes.size() - 1);
                    SelectableItem feeDesItem = feeDes.get(0);
                    if (feeDesItem.children != null && feeDesItem.children.size() > 0) {
                        // The day range is taken from the first tier only; if the chosen tier has
                        // no fee entry at the day progress, updateFeeView leaves the text as it
                        // was.
                        daySb.setMax(feeDesItem.children.size() - 1);
                    }
                    // Called directly so that the first tier and first period show before any
                    // drag.
                    updateFeeView();
                }
            }
        }
    }

	private void updateFeeView() {
        LogUtil.i(TAG, "-----------updateFeeView");
        if (productFee != null) {
            // The progress values serve as indexes, first into productFee.data and then into that
            // tier's feeList.
            int indexAmount = amountSb.getProgress();
            int indexDay = daySb.getProgress();
            if (productFee.data != null && productFee.data.size() > indexAmount) {
                // The bound labels show the first and last tier's amount, whatever the current
                // selection is.
                minMoney.setText(String.valueOf(productFee.data.get(0).amount));
                maxMoney.setText(String.valueOf(productFee.data.get(productFee.data.size() - 1).amount));
                // The period bounds come from the first tier's first and last fee entries, so that
                // tier needs at least one fee entry or get(0) throws.
                String minStr = productFee.data.get(0).feeList.get(0).period;
                // Keeps all but the last character of the period string; a one-character period
                // would show as empty.
                minDay.setText(minStr.substring(0, minStr.length() - 1));
                String maxStr = productFee.data.get(0).feeList.get(productFee.data.get(0).feeList.size() - 1).period;
                maxDay.setText(maxStr.substring(0, maxStr.length() - 1));

                LoanProductFee loanProductFee = productFee.data.get(indexAmount);
                if (loanProductFee != null && loanProductFee.feeList.size() > indexDay) {
                    day.setText(loanProductFee.feeList.get(indexDay).period);//天数
                    fee.setText(getString(R.string.str_yuan, String.valueOf(loanProductFee.feeList.get(indexDay).fee)));//费用

                    // Shows the amount left after the fee; for example, a tier of 1000 with a fee
                    // of 100 shows 900 through str_yuan.
                    get.setText(getString(R.string.str_yuan, String.valueOf(loanProductFee.amount - loanProductFee.feeList.get(indexDay).fee)));
                    loanMoneyText.setText("借款金额" + loanProductFee.amount + "元");
                    loanDayText.setText("借款天数" + loanProductFee.feeList.get(indexDay).period);
                }
            }
        }
    }

    /**
     * Moves the floating label of the bar that changed so it is centred over the thumb's estimated
     * x, then refreshes the text; any bar that is not amountSb takes the day branch.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Integer px step per bar index. For example, 1080px with max 4 gives step 270, so
        // progress 2 puts pos at 540. A max of 0 (a single step) counts as 1.
        int step = screenWidth / Math.max(seekBar.getMax(), 1);
        int pos = step * progress;
        if (seekBar == amountSb) {
            LogUtil.i(TAG, "amountSb   progress=" + progress);
            int width = Utility.dp2px(this, MONEY_WIDTH_DP);
            // Centres the label on pos, then clamps it. If 100dp comes out as 300px and 5dp as
            // 15px, progress 0 gives left -150, which is raised to 15, so the label spans 15 to
            // 315.
            int left = pos - width / 2;
            int right = left + width;
            if (left < Utility.dp2px(this, 5)) {
                left = Utility.dp2px(this, 5);
                right = left + width;
            }
            // The right-margin test compares values in dp, while the correction is made in px. At
            // 1080px and density 3 with pos 1080, left is 930 and right is 1230; 360dp minus 410dp
            // is under 25, so right becomes 1080-75=1005 and left becomes 705.
            if (Utility.px2dp(this, screenWidth)
					- Utility.px2dp(this, right) < 25) {
                right = screenWidth - Utility.dp2px(this, 25);
                left = right - width;
            }
            loanMoneyText.layout(left, 0, right, Utility.dp2px(this, FeeLoanLabelLayout.LABEL_HEIGHT_DP));
            updateFeeView();
        } else {
            LogUtil.i(TAG, "daySb   progress=" + progress);

            // Uses the same clamping as the amount branch, but with the narrower DAY_WIDTH_DP
            // label.
            int width = Utility.dp2px(this, DAY_WIDTH_DP);
            int left = pos - width / 2;
            int right = left + width;
            if (left < Utility.dp2px(this, 5)) {
                left = Utility.dp2px(this, 5);
                right = left + width;
            }
            if (Utility.px2dp(this, screenWidth)
					- Utility.px2dp(this, right) < 25) {
                right = screenWidth - Utility.dp2px(this, 25);
                left = right - width;
            }
            loanDayText.layout(left, 0, right, Utility.dp2px(this, FeeLoanLabelLayout.LABEL_HEIGHT_DP));
            updateFeeView();
        }
    }

    /**
     * Touch start and stop need no handling, because all the work happens in onProgressChanged.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Rounds dp times the display density to the nearest px; for example, 10dp at density 2.75
     * gives 27.5+0.5, truncated to 28.
     */
    private int dp2Px(float dp) {
        float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * The inverse of dp2Px, rounding px divided by density; for example, 28px at density 2.75
     * gives 10.18+0.5, truncated to 10.
     */
    private int px2Dp(float px){
        float scale = getResources().getDisplayMetrics().density;
        return (int) (px / scale + 0.5f);
    }


}
