package cn.evralin.qianbaikuai.activity.mine.fee;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Holds the floating "借款金额" label above the amount seek bar. The label is 100dp wide.
 */
public class FeeLoanMoneyLayout extends FeeLoanLabelLayout {
    private static final int LABEL_WIDTH_DP = 100;

    public FeeLoanMoneyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    int getDefaultLabelWidthDp() {
        return LABEL_WIDTH_DP;
    }
}
