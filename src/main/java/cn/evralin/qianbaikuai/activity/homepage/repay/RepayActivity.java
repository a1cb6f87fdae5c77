/*
 * Shows the amount owed on the user's current borrow and lets the user pick a repayment channel.
 * onCreate binds the views, builds the coloured points-deduction agreement text and sends a GET
 * for the user's info. When the reply holds a borrow with status 5, it fills in the amount, due
 * day, overdue days and fee breakdown, and sends a POST for exchangeable points; that reply shows
 * or hides the deduction row. Ticking the agreement box subtracts the deduction value from the
 * shown amount and records the points id as ticketId. Each of the three repay buttons opens
 * BankCardInfoActivity with its own flag and that ticketId.
 */
package cn.evralin.qianbaikuai.activity.homepage.repay;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.activity.mine.bankcard.BankCardInfoActivity;
import cn.evralin.qianbaikuai.base.BaseActivity;
import cn.evralin.qianbaikuai.network.dao.BaseJsonDao;
import cn.evralin.qianbaikuai.network.dao.ServerResponse;
import cn.evralin.qianbaikuai.network.dao.VolleyListenerHelper;
import cn.evralin.qianbaikuai.network.dao.log.EnterUILogDao;
import cn.evralin.qianbaikuai.network.dao.log.ExitUILogDao;
import cn.evralin.qianbaikuai.utils.JsonTool;
import cn.evralin.qianbaikuai.utils.LogUtil;
import cn.evralin.qianbaikuai.utils.StringUtil;
import cn.evralin.qianbaikuai.utils.Utility;
import cn.evralin.qianbaikuai.vo.profile.PeriodRepayDtlInfos;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 在线还款
 *
 */
public class RepayActivity extends BaseActivity implements View.OnClickListener
{
    private static final String PAGE = "Repay";

    private static final String TAG = RepayActivity.class.getSimpleName();

    // 应还款总额
    private TextView needPay;
    // 展开还款明细
    private LinearLayout detailLayout;
    // 展开按钮
    private ImageView unfold;
    // 【逾期】最后还款时间
    private TextView lastPayDay;
    // 逾期天数
    private TextView pastDay;
    // 逾期天数布局
    private LinearLayout pastDayLayout;
    // 还款详情布局
    private View repayLayout;
    // 无需还款时显示的布局
    private View norepayLayout;
    // LayoutInflater
    private LayoutInflater mInflater;
    // 逾期费用布局
    private LinearLayout periodLayout;
    // 积分抵扣布局
    private RelativeLayout userPoint;
    // 抵扣
    private TextView mCost;
    // 抵用
    private TextView mValue;
    // 同意
    private CheckBox agree;
    // 积分抵扣文本和协议
    private TextView text;
    // 积分抵扣金额
    private int value;
    /**
     * id comes from the points reply. ticketId copies it only while the agreement box is ticked
     * and is 0 otherwise; it is the value the repay buttons pass on.
     */
    private long id, ticketId;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_act_repay);
        // 默认显示标题栏返回按钮
        getBaseActivityHelper().init(true, R.string.str_repay, null, -1);
        // initUI has to run first: initText writes into the text view, and the reply handlers
        // started by bindView fill the views that initUI looks up.
        initUI();
        initText();
        bindView();
    }

    private void initUI()
    {
        needPay = (TextView)findViewById(R.id.count);
        detailLayout = (LinearLayout)findViewById(R.id.detail_layout);
        unfold = (ImageView)findViewById(R.id.unfold);
        lastPayDay = (TextView)findViewById(R.id.lastPayTime);
        pastDay = (TextView)findViewById(R.id.pastDay);
        pastDayLayout = (LinearLayout)findViewById(R.id.pastDay_layout);
        repayLayout = findViewById(R.id.layout_repay);
        norepayLayout = findViewById(R.id.layout_norepay);
        mInflater = LayoutInflater.from(this);
        periodLayout = (LinearLayout)findViewById(R.id.period_layout);
        userPoint = (RelativeLayout)findViewById(R.id.userPoint);
        mCost = (TextView)findViewById(R.id.cost);
        mValue = (TextView)findViewById(R.id.value);
        agree = (CheckBox)findViewById(R.id.agreement);
        text = (TextView)findViewById(R.id.text);
        agree.setOnClickListener(this);
        unfold.setOnClickListener(this);
        findViewById(R.id.fastrepay).setOnClickListener(this);
        findViewById(R.id.llrepay).setOnClickListener(this);
        findViewById(R.id.wingrepay).setOnClickListener(this);
    }

    // 积分抵扣协议
    private void initText()
    {
        //字符串中字符串的颜色，其中“，”是分割符
        String[] colors = this.getResources().getStringArray(R.array.repay_colors);
        //字符串的内容
        String[] contents = this.getResources().getStringArray(R.array.repay_contents);
        // All content pieces are joined first; the second loop then colours each piece in turn
        // with the colour entry at the same index.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < contents.length; i++)
        {
            sb.append(contents[i]);
        }
        SpannableStringBuilder spannable = new SpannableStringBuilder(sb.toString());
        int begin = 0;
        for (int j = 0; j < colors.length; j++)
        {
            String color = colors[j];
            LogUtil.i(TAG, "color=" + color);
            // Each colour entry is decimal "r,g,b". For example, contents ["ab", "cde"] give spans
            // [0,2) and [2,5). The loop runs over colors, so colors must not have more entries
            // than contents.
            String[] s = color.split(",");
            int r = Integer.parseInt(s[0]);
            int g = Integer.parseInt(s[1]);
            int b = Integer.parseInt(s[2]);
            int mColor = Color.rgb(r, g, b);
            int textLenth = contents[j].length();
            // With EXCLUSIVE_INCLUSIVE, text inserted at a span's end takes its colour but text
            // inserted at its start does not.
            spannable.setSpan(new ForegroundColorSpan(mColor), begin, begin + textLenth, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            begin = begin + textLenth;
        }
        text.setText(spannable);
    }

    private void bindView()
    {
        // 构建HTTP请求
        HashMap<String, Object> params = Utility.getRequestCommonInfoMap();
        // withBorrow=1 is added to the common request parameters; the reply is handled by
        // repayListener.
        params.put("withBorrow", String.valueOf(1));
        BaseJsonDao dao = new BaseJsonDao<>("https://api.lender.example/userproduct/api/3.0.0/user/getInfoV3", Request.Method.GET,
                true, repayListener, params, null);
        dao.requestDataAsync();
    }

    // 还款信息
    private VolleyListenerHelper repayListener = new VolleyListenerHelper()
    {
        @Override
        public void handleFail(VolleyError error)
        {
            // On failure only the progress bar is hidden; both layouts keep the visibility they
            // already had.
            hideBaseProgressBar();
        }

        @Override
        public void handleSuccess(JSONObject oriData, ServerResponse response)
        {
            hideBaseProgressBar();
            LogUtil.i(TAG, "借款信息oriData=" + oriData);
            // When isSuccess is false nothing changes apart from hiding the progress bar.
            if(response.isSuccess)
            {
                // A reply without a borrow object (no current loan) shows the no-repayment layout.
                if(response.data != null && response.data.optJSONObject("borrow") != null)
                {
                    JSONObject object = response.data.optJSONObject("borrow");
                    // Missing keys fall back to the org.json opt defaults: 0 for ints, NaN for
                    // doubles and an empty string for strings.
                    int status = object.optInt("status");
                    double unpaidAmount = object.optDouble("unpaidAmount");
                    String dueDay = object.optString("dueDay");
                    int dayPassDue = object.optInt("dayPassDue");
                    double amount = object.optDouble("amount");
                    String nid = object.optString("nid");
                    JSONArray array = object.optJSONArray("periodRepayDtlInfos");
                    // Fee rows are parsed only when the array is present; otherwise
                    // periodRepayDtlInfos stays null and the fee section is hidden below.
                    ArrayList<PeriodRepayDtlInfos> periodRepayDtlInfos = array == null ? null : JsonTool.fromJson(array.toString(),
                            new TypeToken<ArrayList<PeriodRepayDtlInfos>>()
                    {
                    }.getType());
                    LogUtil.i(TAG, "status=" + status);
                    LogUtil.i(TAG, "unpaidAmount=" + unpaidAmount);
                    LogUtil.i(TAG, "dueDay=" + dueDay);
                    LogUtil.i(TAG, "dayPassDue=" + dayPassDue);
                    LogUtil.i(TAG, "amount=" + amount);
                    LogUtil.i(TAG, "nid=" + nid);
                    LogUtil.i(TAG, "periodRepayDtlInfos=" + periodRepayDtlInfos);
                    // 状态为5时显示还款信息
                    if(status == 5)
                    {
                        // 构建HTTP请求
                        HashMap<String, Object> pointParams = Utility.getRequestCommonInfoMap();
                        // The points request sends the borrow amount and nid; its reply goes to
                        // pointListener, which sets value and id for the agreement box.
                        pointParams.put("borrowAmount", amount);
                        pointParams.put("nid", nid);
                        LogUtil.i(TAG, "pointParams=" + pointParams);
                        BaseJsonDao pointDao = new BaseJsonDao<>("https://api.lender.example/userproduct/api/3.0.0/point/getAvailableExchangePoint",
                                Request.Method.POST, true, pointListener, pointParams);
                        pointDao.requestDataAsync();

                        repayLayout.setVisibility(View.VISIBLE);
                        norepayLayout.setVisibility(View.GONE);
                        // The agreement checkbox later reads this text back with Integer.parseInt,
                        // so it has to stay a plain integer string.
                        needPay.setText(StringUtil.formatMoney2Int(unpaidAmount));
                        lastPayDay.setText(dueDay);
                        // The overdue row is only ever made visible here, never hidden, so when
                        // dayPassDue is 0 it keeps the visibility set by the layout.
                        if(dayPassDue > 0)
                        {
                            pastDayLayout.setVisibility(View.VISIBLE);
                            pastDay.setText(String.valueOf(dayPassDue));
                        }
                        if(periodRepayDtlInfos != null)
                        {
                            String values = "";
                            for(PeriodRepayDtlInfos infos : periodRepayDtlInfos)
                            {
                                // The section becomes visible only when the list has at least one
                                // entry; an empty list leaves its visibility unchanged.
                                periodLayout.setVisibility(View.VISIBLE);
                                // The principal ("本金") gets its own row with formatted money;
                                // every other fee is folded into one combined overdue-fee row.
                                if(infos.feeName.equals("本金"))
                                {
                                    periodLayout.addView(genView(infos.feeName, RepayActivity.this.getString(R.string.str_yuan, StringUtil.formatMoney(infos.curReceiveAmount))));
                                }
                                else
                                {
                                    String s = "";
                                    // Negative amounts lose their sign because the leading "-" of
                                    // the string is dropped; for example, -12.5 is shown as 12.5.
                                    if(infos.curReceiveAmount < 0)
                                    {
                                        s = String.valueOf(infos.curReceiveAmount).substring(1);
                                    }
                                    else
                                    {
                                        s = String.valueOf(infos.curReceiveAmount);
                                    }
                                    String value = infos.feeName + RepayActivity.this.getString(R.string.str_yuan, s);
                                    // Every part ends with "/", so the last one is trimmed below;
                                    // for example, parts X and Y build "X/Y/" and the row shows
                                    // "X/Y".
                                    values = values + value + "/";
                                    LogUtil.i(TAG, "values=" + values);

                                }
                            }
                            // Empty when only principal rows were present, in which case no
                            // overdue-fee row is added.
                            if(values.length() > 0)
                            {
                                LogUtil.i(TAG, "逾期费用=" + values.substring(0, values.length()-1));
                                periodLayout.addView(genView("逾期费用",values.substring(0, values.length()-1)));
                            }
                        }
                        else
                        {
                            periodLayout.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        // Any status other than 5 shows the no-repayment layout instead of the
                        // details.
                        repayLayout.setVisibility(View.GONE);
                        norepayLayout.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    repayLayout.setVisibility(View.GONE);
                    norepayLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    // 积分抵扣
    private VolleyListenerHelper pointListener = new VolleyListenerHelper()
    {
        @Override
        public void handleFail(VolleyError error)
        {
            hideBaseProgressBar();
            // Without a points reply the deduction row is hidden, so value and id keep their
            // previous values, which start at 0.
            userPoint.setVisibility(View.GONE);
        }

        @Override
        public void handleSuccess(JSONObject oriData, ServerResponse response)
        {
            LogUtil.i(TAG, "积分抵扣oriData=" + oriData);
            LogUtil.i(TAG, "response.data=" + response.data);
            hideBaseProgressBar();
            if(response.isSuccess && response.data != null)
            {
                userPoint.setVisibility(View.VISIBLE);
                int cost = response.data.optInt("cost");
                // value and id are stored in fields for the agreement checkbox; cost is only
                // displayed.
                value = response.data.optInt("value");
                id = response.data.optLong("id");
                mCost.setText(String.valueOf(cost));
                mValue.setText(String.valueOf(value));
            }
            else
            {
                userPoint.setVisibility(View.GONE);
            }
        }
    };

    private View genView(String title, String content)
    {
        // Inflated without a parent, so the root layout attributes in the row XML are not applied
        // and addView uses the container's default layout params.
        View result = mInflater.inflate(R.layout.lay_item_repay_peroid_detail, null);
        TextView periodType = (TextView)result.findViewById(R.id.period_type);
        periodType.setText(title);
        TextView periodMoney = (TextView)result.findViewById(R.id.period_money);
        periodMoney.setText(content);
        return result;
    }

    @Override
    public void onClick(View v) {
        // A visible detail section is collapsed and a hidden one is expanded.
        if(v.getId() == R.id.unfold)
        {
            if(detailLayout.getVisibility() == View.VISIBLE)
            {
                unfold.setImageResource(R.drawable.icon_arrow_down);
                detailLayout.setVisibility(View.GONE);
            }
            else
            {
                unfold.setImageResource(R.drawable.icon_arrow_up);
                detailLayout.setVisibility(View.VISIBLE);
            }
        }
        else if(v.getId() == R.id.fastrepay)
        {
            // All three channels open BankCardInfoActivity and differ only in the name of the
            // boolean extra. ticketId is 0 unless the agreement box is ticked.
            Intent intent = new Intent();
            intent.setClass(this, BankCardInfoActivity.class);
            intent.putExtra("fast_repay", true);
            LogUtil.i(TAG, "ticketId=" + ticketId);
            intent.putExtra("ticketId", ticketId);
            startActivity(intent);
        }
        else if(v.getId() == R.id.llrepay)
        {
            Intent intent = new Intent();
            intent.setClass(this, BankCardInfoActivity.class);
            intent.putExtra("ll_repay", true);
            intent.putExtra("ticketId", ticketId);
            startActivity(intent);
        }
        else if(v.getId() == R.id.wingrepay)
        {
            Intent intent = new Intent();
            intent.setClass(this, BankCardInfoActivity.class);
            intent.putExtra("wing_repay", true);
            intent.putExtra("ticketId", ticketId);
            startActivity(intent);
        }
        else if(v.getId() == R.id.agreement)
        {
            LogUtil.i(TAG, "agree.isChecked()=" + agree.isChecked());
            // isChecked already shows the new state when the click reaches this listener. For
            // example, a shown amount of 1000 with value 30 becomes 970 on ticking and 1000 again
            // on unticking.
            if(agree.isChecked())
            {
                ticketId = id;
                needPay.setText(String.valueOf(Integer.parseInt(needPay.getText().toString()) - value));
                LogUtil.i(TAG, "needPay.getText().toString()111=" + needPay.getText().toString());
            }
            else
            {
                ticketId = 0;
                needPay.setText(String.valueOf(Integer.parseInt(needPay.getText().toString()) + value));
                LogUtil.i(TAG, "needPay.getText().toString()222=" + needPay.getText().toString());
            }
        }
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        // 进入UI统计
        EnterUILogDao enterUILogDao = new EnterUILogDao(this);
        // The enter log is sent on every resume, but the exit log only when finish is called, so
        // leaving the screen any other way records no exit here.
        enterUILogDao.getEnterUILog(PAGE);
    }

    @Override
    public void finish()
    {
        super.finish();
        // 离开UI统计
        ExitUILogDao exitUILogDao = new ExitUILogDao(this);
        exitUILogDao.getExitUILog(PAGE);
    }
}
