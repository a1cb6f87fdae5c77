/*
 * Static screen that loads the points description layout and sets its title through the base
 * activity helper. It passes -1 where IntegralActivity passes a right icon resource.
 */
package cn.evralin.qianbaikuai.activity.mine.integral;

import android.os.Bundle;

import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.base.BaseActivity;

/**
 * 积分说明
 */
public class IntegralDescriptionActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_act_integral_description);
        getBaseActivityHelper().init(true, R.string.str_integral_description, null, -1);
    }
}
