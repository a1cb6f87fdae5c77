/*
 * Shows the feedback success layout, with the shared base title bar set to the feedback title; it
 * has no logic beyond onCreate.
 */
package cn.evralin.qianbaikuai.activity.mine.feedback;

import android.os.Bundle;

import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.base.BaseActivity;

public class FeedbackSucceedActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_act_feedback_succeed);
        getBaseActivityHelper().init(true, R.string.str_feedback, null, -1);
    }
}
