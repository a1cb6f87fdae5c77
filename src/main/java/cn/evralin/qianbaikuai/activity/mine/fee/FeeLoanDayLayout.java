package cn.evralin.qianbaikuai.activity.mine.fee;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Holds the floating "借款天数" label above the period seek bar. The label is 85dp wide.
 */
public class FeeLoanDayLayout extends FeeLoanLabelLayout {
    private static final int LABEL_WIDTH_DP = 85;

    public FeeLoanDayLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    int getDefaultLabelWidthDp() {
        return LABEL_WIDTH_DP;
    }
}
