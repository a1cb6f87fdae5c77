/*
 * Shows the outcome of a repayment from one string extra, EXTRA_RESULT. One code gives the success
 * icons and message, another a pending notice, and two others fixed failure messages. Any other
 * string is itself shown as the failure text. The extra has to be present, because it is compared
 * with equals before anything else.
 */
package cn.evralin.qianbaikuai.activity.homepage.repay;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.base.BaseActivity;
import cn.evralin.qianbaikuai.utils.LogUtil;

/**
 * 还款结果
 *
 */
public class RepayResultActivity extends BaseActivity
{

    public static final String EXTRA_RESULT = "EXTRA_RESULT";
    private static final String TAG = "RepayResultActivity";
    private TextView content;
    private ImageView iconStatus;
    private ImageView icon;
    private int index = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_act_result);
        // 默认显示标题栏返回按钮
        getBaseActivityHelper().init(true, R.string.str_repay_result, null, -1);
        initUI();
    }

    private void initUI()
    {
        String msg = getIntent().getStringExtra(EXTRA_RESULT);
        LogUtil.i(TAG, "msg=" + msg);
        content = (TextView)findViewById(R.id.content);
        iconStatus = (ImageView)findViewById(R.id.icon_status);
        icon = (ImageView)findViewById(R.id.icon);
        // Matching is exact and case-sensitive against the four strings below; anything else falls
        // through to the final branch.
        if(msg.equals("E00000000"))
        {
            iconStatus.setImageResource(R.drawable.icon_repay_success);
            icon.setImageResource(R.drawable.icon_repay_success_);
            content.setText("恭喜您，还款成功。");
            content.setTextColor(getResources().getColor(R.color.color_tv_blue_light));
        }
        else if(msg.equals("E00070000"))
        {
            // The pending case keeps the icons from the layout and changes only the text and its
            // colour.
            content.setText("请求受理中，请留意最新消息。");
            content.setTextColor(getResources().getColor(R.color.color_tv_orange));
        }
        else if(msg.equals("ELSECODE"))
        {
            iconStatus.setImageResource(R.drawable.icon_repay_fail);
            icon.setImageResource(R.drawable.icon_repay_fail_);
            content.setText("还款失败，请联系示例借客服。");
            content.setTextColor(getResources().getColor(R.color.color_tv_orange));
        }
        else if(msg.equals("false"))
        {
            iconStatus.setImageResource(R.drawable.icon_repay_fail);
            icon.setImageResource(R.drawable.icon_repay_fail_);
            content.setText("还款失败。");
            content.setTextColor(getResources().getColor(R.color.color_tv_orange));
        }
        else
        {
            // Unrecognised results are shown word for word with the failure icons, so any message
            // the caller passes reaches the user as it is.
            iconStatus.setImageResource(R.drawable.icon_repay_fail);
            icon.setImageResource(R.drawable.icon_repay_fail_);
            content.setText(msg);
            content.setTextColor(getResources().getColor(R.color.color_tv_orange));
        }
    }
}
