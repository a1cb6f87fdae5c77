package cn.evralin.qianbaikuai.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.evralin.qianbaikuai.vo.config.SelectableItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A scrolling wheel of SelectableItem names. It shows offset rows above and below the selected
 * row, which is marked by two lines; after a drag or fling the wheel snaps to the nearest row
 * and reports it to the listener.
 *
 * Indexes (getSeletedIndex() and the listener's selectedIndex) count rows including the offset
 * blank rows at the top, so the first item is at getOffset() and -1 means no items.
 */
public class WheelView extends ScrollView {

    public interface OnWheelViewListener {
        void onSelected(int selectedIndex, SelectableItem item);
    }

    private static final int DEFAULT_OFFSET = 1;
    private static final int COLOR_SELECTED = 0xFF0288CE;
    private static final int COLOR_NORMAL = 0xFFBBBBBB;
    private static final int COLOR_LINE = 0xFF83CDE6;
    private static final float TEXT_SIZE_SP = 18f;
    private static final int SETTLE_CHECK_DELAY = 50;

    private LinearLayout views;
    private final List<SelectableItem> items = new ArrayList<SelectableItem>();
    private int offset = DEFAULT_OFFSET;
    /** Position in items of the selected item, -1 when there are none. */
    private int selectedIndex = -1;
    private SelectableItem defaultItem;
    private int itemHeight;
    private int lastScrollY;
    private boolean scrollPending;
    private Paint linePaint;
    private OnWheelViewListener onWheelViewListener;
    private Runnable settleTask;

    public WheelView(Context context) {
        super(context);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(View.OVER_SCROLL_NEVER);

        views = new LinearLayout(context);
        views.setOrientation(LinearLayout.VERTICAL);
        addView(views, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        TextView template = createItemView("");
        template.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        itemHeight = Math.max(template.getMeasuredHeight(), 1);

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(COLOR_LINE);
        linePaint.setStrokeWidth(dp2px(1));

        settleTask = new Runnable() {
            @Override
            public void run() {
                int newY = getScrollY();
                if (lastScrollY != newY) {
                    // Still moving (fling): check again later.
                    lastScrollY = newY;
                    postDelayed(settleTask, SETTLE_CHECK_DELAY);
                    return;
                }
                settle(newY);
            }
        };
    }

    /**
     * Rows shown above and below the selected row. Call before setItems, or the items are laid
     * out again.
     */
    public void setOffset(int offset) {
        this.offset = Math.max(offset, 0);
        rebuildViews();
        requestLayout();
    }

    public int getOffset() {
        return offset;
    }

    /**
     * Replaces the items and selects the first one, which also becomes the default item. null
     * clears the wheel.
     */
    public void setItems(List<SelectableItem> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        selectedIndex = items.isEmpty() ? -1 : 0;
        defaultItem = items.isEmpty() ? null : items.get(0);
        rebuildViews();
        scrollToSelection();
    }

    /**
     * Selects the item whose id is id (the first item when none has it) without notifying the
     * listener. That item is the default item until the next setItems.
     */
    public void setSeletionId(int id) {
        if (items.isEmpty()) {
            return;
        }
        int index = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id == id) {
                index = i;
                break;
            }
        }
        selectedIndex = index;
        defaultItem = items.get(index);
        scrollToSelection();
    }

    public void setOnWheelViewListener(OnWheelViewListener listener) {
        this.onWheelViewListener = listener;
    }

    public int getSeletedIndex() {
        return selectedIndex < 0 ? -1 : selectedIndex + offset;
    }

    /**
     * The item shown before any scroll: the one chosen by setSeletionId, else the first item.
     */
    public SelectableItem getDefaultItem() {
        return defaultItem;
    }

    public SelectableItem getSeletedItem() {
        if (selectedIndex < 0 || selectedIndex >= items.size()) {
            return null;
        }
        return items.get(selectedIndex);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Always exactly offset rows, the selected row, offset rows.
        int height = itemHeight * (offset * 2 + 1);
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (scrollPending) {
            // The rows only have their height once laid out, so a scroll asked for before that
            // is done here.
            scrollPending = false;
            scrollTo(0, Math.max(selectedIndex, 0) * itemHeight);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = super.onTouchEvent(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            lastScrollY = getScrollY();
            removeCallbacks(settleTask);
            postDelayed(settleTask, SETTLE_CHECK_DELAY);
        }
        return result;
    }

    @Override
    public void fling(int velocityY) {
        // Slower flings keep the wheel controllable.
        super.fling(velocityY / 3);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        refreshItemViews(Math.round((float) t / itemHeight));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The canvas is in content coordinates, so the lines follow the scroll position to stay
        // fixed around the middle row.
        float top = getScrollY() + itemHeight * offset;
        float bottom = top + itemHeight;
        canvas.drawLine(0, top, getWidth(), top, linePaint);
        canvas.drawLine(0, bottom, getWidth(), bottom, linePaint);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(settleTask);
        super.onDetachedFromWindow();
    }

    /**
     * Snaps to the row nearest to y and reports it when it differs from the previous selection.
     */
    private void settle(int y) {
        if (items.isEmpty()) {
            return;
        }
        int index = Math.round((float) y / itemHeight);
        index = Math.max(0, Math.min(index, items.size() - 1));
        int targetY = index * itemHeight;
        if (targetY != y) {
            smoothScrollTo(0, targetY);
        }
        boolean changed = index != selectedIndex;
        selectedIndex = index;
        refreshItemViews(index);
        if (changed && onWheelViewListener != null) {
            onWheelViewListener.onSelected(getSeletedIndex(), items.get(index));
        }
    }

    private void scrollToSelection() {
        removeCallbacks(settleTask);
        scrollPending = true;
        scrollTo(0, Math.max(selectedIndex, 0) * itemHeight);
        refreshItemViews(selectedIndex);
        requestLayout();
    }

    private void rebuildViews() {
        views.removeAllViews();
        if (items.isEmpty()) {
            return;
        }
        for (int i = 0; i < offset; i++) {
            addItemView("");
        }
        for (SelectableItem item : items) {
            addItemView(item.getNameForShow());
        }
        for (int i = 0; i < offset; i++) {
            addItemView("");
        }
        refreshItemViews(selectedIndex);
    }

    private void addItemView(String text) {
        views.addView(createItemView(text),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight));
    }

    private TextView createItemView(String text) {
        TextView tv = new TextView(getContext());
        tv.setSingleLine(true);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
        tv.setGravity(Gravity.CENTER);
        int padding = dp2px(8);
        tv.setPadding(dp2px(15), padding, dp2px(15), padding);
        tv.setTextColor(COLOR_NORMAL);
        tv.setText(text == null ? "" : text);
        return tv;
    }

    /**
     * Colours the row of the item at position (in items) as selected, the others as normal.
     */
    private void refreshItemViews(int position) {
        int selectedRow = position + offset;
        for (int i = 0; i < views.getChildCount(); i++) {
            View child = views.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTextColor(i == selectedRow ? COLOR_SELECTED : COLOR_NORMAL);
            }
        }
    }

    private int dp2px(float dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
