package cn.evralin.qianbaikuai.activity.mine.fee;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import cn.evralin.qianbaikuai.utils.Utility;

/**
 * Strip above a fee seek bar that holds the floating label. The callers move the label by calling
 * layout() on it at every progress change, so this layout never chooses a place for a child that
 * has already been laid out: it only keeps it where it is. A child that has no bounds yet is put
 * at the left edge with the default label size.
 */
abstract class FeeLoanLabelLayout extends ViewGroup {
    /**
     * Height of the label in dp, the same 20dp the callers pass to layout().
     */
    static final int LABEL_HEIGHT_DP = 20;

    public FeeLoanLabelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Width in dp of a label that the caller has not placed yet.
     */
    abstract int getDefaultLabelWidthDp();

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int labelHeight = Utility.dp2px(getContext(), LABEL_HEIGHT_DP);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            // A placed child is measured at the size the caller gave it, so that its text is
            // wrapped and centred within the bounds it really has.
            int width = child.getWidth() > 0 ? child.getWidth()
                    : Utility.dp2px(getContext(), getDefaultLabelWidthDp());
            int height = child.getHeight() > 0 ? child.getHeight() : labelHeight;
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        int minHeight = getPaddingTop() + labelHeight + getPaddingBottom();
        setMeasuredDimension(
                resolveSize(Math.max(getSuggestedMinimumWidth(), getPaddingLeft() + getPaddingRight()), widthMeasureSpec),
                resolveSize(Math.max(getSuggestedMinimumHeight(), minHeight), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            if (child.getWidth() > 0 || child.getHeight() > 0) {
                // Same bounds again: the child stays put and its pending layout request is served.
                child.layout(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
            } else {
                int left = getPaddingLeft();
                int top = getPaddingTop();
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            }
        }
    }
}
