package cn.evralin.qianbaikuai.activity.mine.bankcard;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A list row that swipes left to show a delete area.
 * <p>
 * The first child is the row content and fills the width; the second child is the delete area,
 * laid out just right of the content and pulled into view as the content moves left. A release
 * past half the delete width (or a fling to the left) settles the row open, anything else settles
 * it closed. {@link OnSwipeChangeListener#onDown} is reported on every touch-down, {@code onOpen}
 * and {@code onClose} once the row has settled in the new state. A tap on the content of an open
 * row closes it.
 */
public class SwipeView extends FrameLayout {

    private View contentView;
    private View deleteView;
    private int deleteWidth;
    /** Left edge of the content, kept so a new layout pass does not snap a moved row back. */
    private int contentLeft;

    private ViewDragHelper dragHelper;
    private int touchSlop;
    private float downX, downY;
    private boolean closeOnUp;
    private boolean isOpen = false;

    private OnSwipeChangeListener onSwipeChangeListener;

    public interface OnSwipeChangeListener {
        void onOpen(SwipeView swipeView);

        void onDown(SwipeView swipeView);

        void onClose(SwipeView swipeView);
    }

    public SwipeView(Context context) {
        this(context, null);
    }

    public SwipeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dragHelper = ViewDragHelper.create(this, 1.0f, dragCallback);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnSwipeChangeListener(OnSwipeChangeListener listener) {
        this.onSwipeChangeListener = listener;
    }

    /**
     * Slides the row back shut. A row that is not laid out yet is shut at once.
     */
    public void close() {
        if (contentView == null) {
            return;
        }
        if (getWidth() == 0 || !ViewCompat.isLaidOut(this)) {
            contentLeft = 0;
            requestLayout();
            dispatchState(0);
            return;
        }
        settle(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() < 2) {
            throw new IllegalStateException("SwipeView needs two children: the content and the delete area");
        }
        contentView = getChildAt(0);
        deleteView = getChildAt(1);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (contentView == null || deleteView == null) {
            super.onLayout(changed, left, top, right, bottom);
            return;
        }
        int width = right - left;
        int height = bottom - top;
        deleteWidth = deleteView.getMeasuredWidth();
        if (contentLeft < -deleteWidth) {
            contentLeft = -deleteWidth;
        }
        contentView.layout(contentLeft, 0, contentLeft + width, height);
        deleteView.layout(contentLeft + width, 0, contentLeft + width + deleteWidth, height);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (contentView == null) {
            return super.onInterceptTouchEvent(ev);
        }
        boolean intercept = dragHelper.shouldInterceptTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                if (onSwipeChangeListener != null) {
                    onSwipeChangeListener.onDown(this);
                }
                // A tap on the content of an open row only closes it.
                closeOnUp = isOpen && ev.getX() < contentView.getRight();
                if (closeOnUp) {
                    intercept = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                keepHorizontalDrag(ev);
                break;
            default:
                break;
        }
        return intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (contentView == null) {
            return super.onTouchEvent(ev);
        }
        dragHelper.processTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                keepHorizontalDrag(ev);
                break;
            case MotionEvent.ACTION_UP:
                if (closeOnUp && dragHelper.getViewDragState() == ViewDragHelper.STATE_IDLE) {
                    settle(false);
                }
                closeOnUp = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                closeOnUp = false;
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    /** Keeps the list from scrolling once the finger clearly moves sideways. */
    private void keepHorizontalDrag(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        float dy = Math.abs(ev.getY() - downY);
        if (dx > touchSlop && dx > dy && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    private void settle(boolean open) {
        int target = open ? -deleteWidth : 0;
        if (dragHelper.smoothSlideViewTo(contentView, target, 0)) {
            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            dispatchState(contentView.getLeft());
        }
    }

    /** Reports a change once the row rests fully open or fully shut. */
    private void dispatchState(int left) {
        if (deleteWidth > 0 && left == -deleteWidth && !isOpen) {
            isOpen = true;
            if (onSwipeChangeListener != null) {
                onSwipeChangeListener.onOpen(this);
            }
        } else if (left == 0 && isOpen) {
            isOpen = false;
            if (onSwipeChangeListener != null) {
                onSwipeChangeListener.onClose(this);
            }
        }
    }

    private final ViewDragHelper.Callback dragCallback = new ViewDragHelper.Callback() {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return child == contentView || child == deleteView;
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return deleteWidth;
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            if (child == contentView) {
                return Math.max(-deleteWidth, Math.min(0, left));
            }
            int width = getWidth();
            return Math.max(width - deleteWidth, Math.min(width, left));
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            // The other child follows, so content and delete area move as one strip.
            if (changedView == contentView) {
                deleteView.offsetLeftAndRight(dx);
            } else {
                contentView.offsetLeftAndRight(dx);
            }
            contentLeft = contentView.getLeft();
            invalidate();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            boolean open;
            if (xvel < -dragHelper.getMinVelocity()) {
                open = true;
            } else if (xvel > dragHelper.getMinVelocity()) {
                open = false;
            } else {
                open = contentView.getLeft() < -deleteWidth / 2;
            }
            settle(open);
        }

        @Override
        public void onViewDragStateChanged(int state) {
            if (state == ViewDragHelper.STATE_IDLE) {
                dispatchState(contentView.getLeft());
            }
        }
    };
}
