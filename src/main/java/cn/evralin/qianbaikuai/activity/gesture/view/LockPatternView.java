/*
 * Turns touch strokes over a 3x3 grid into an ordered list of cells and draws that list as rings,
 * dots and a connecting line. onTouchEvent routes down, move and up events to handlers that
 * hit-test each point through checkForNewHit and detectAndAddHit. Those append to mPattern and
 * mark mPatternDrawLookup in step, and report each addition to the listener. onSizeChanged must
 * run before hit tests and drawing, since both use the cell sizes it sets. resetPattern is the one
 * place that empties both the list and the lookup grid and drops the finger position, and each new
 * touch-down calls it first.
 */
package cn.evralin.qianbaikuai.activity.gesture.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 手势密码九宫格：a 3x3 grid of dots that the user connects with one stroke.
 * The cells are reported in the order they were touched; the drawing stays on screen after the
 * finger lifts until clearPattern() is called.
 */
public class LockPatternView extends View {

    private static final String TAG = "LockPatternView";

    /** Part of a cell's square, centred on the dot, that counts as a hit. */
    private static final float HIT_FACTOR = 0.6f;
    /** Radius of the outer ring, as a part of the cell's square. */
    private static final float RING_FACTOR = 0.32f;
    /** Radius of the inner dot of a selected cell, as a part of the cell's square. */
    private static final float DOT_FACTOR = 0.11f;

    /**
     * ARGB colours: unselected rings, then the selected rings, dots and line in Correct mode and
     * in Wrong mode.
     */
    private static final int COLOR_NORMAL = 0xFFCCCCCC;
    private static final int COLOR_CORRECT = 0xFF2F80ED;
    private static final int COLOR_WRONG = 0xFFC70C1E;

    /**
     * One of the nine positions of the grid. Instances are shared (one per position), so two
     * drawings of the same cells are equal as lists.
     */
    public static class Cell {
        private final int row;
        private final int column;

        /**
         * Filled once when the class loads; of() hands out only these, so comparing cells by
         * identity also works.
         */
        private static final Cell[][] sCells = new Cell[3][3];

        static {
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    sCells[i][j] = new Cell(i, j);
                }
            }
        }

        /**
         * Private so the nine instances in sCells are the only ones.
         */
        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        /**
         * @param row    0..2
         * @param column 0..2
         */
        public static Cell of(int row, int column) {
            // Checked here so a bad index fails with a message naming both values instead of an
            // array index error.
            if (row < 0 || row > 2 || column < 0 || column > 2) {
                throw new IllegalArgumentException("row and column must be in 0..2: " + row + "," + column);
            }
            return sCells[row][column];
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Cell)) return false;
            Cell other = (Cell) o;
            return row == other.row && column == other.column;
        }

        @Override
        public int hashCode() {
            // Gives each of the nine cells a distinct value from 0 to 8, for example (2,1) gives
            // 7.
            return row * 3 + column;
        }

        @Override
        public String toString() {
            return "(row=" + row + ",clmn=" + column + ")";
        }
    }

    /** How the current drawing is coloured. */
    public enum DisplayMode {
        /** Drawing in progress or accepted. */
        Correct,
        /** The drawing was rejected. */
        Wrong
    }

    /** Callbacks of one drawing. */
    public interface OnPatternListener {
        /** The finger touched a first cell. */
        void onPatternStart();

        /** The drawing was discarded before it was finished. */
        void onPatternCleared();

        /** A cell was added; the list holds every cell so far, in order. */
        void onPatternCellAdded(List<Cell> pattern);

        /** The finger lifted; the list holds the cells in order. */
        void onPatternDetected(List<Cell> pattern);
    }

    private OnPatternListener mOnPatternListener;
    /**
     * Cells in the order added. A cell never appears twice, because checkForNewHit refuses cells
     * already marked in mPatternDrawLookup and an in-between cell is added only when unmarked.
     * Capacity 9 fits a full grid.
     */
    private final ArrayList<Cell> mPattern = new ArrayList<Cell>(9);
    /**
     * Mirror of mPattern as a [row][column] grid for constant-time checks of whether a cell is
     * taken; it must be set and cleared together with mPattern.
     */
    private final boolean[][] mPatternDrawLookup = new boolean[3][3];
    /**
     * -1 means no finger position; onDraw checks for a non-negative x before drawing the line to
     * the finger.
     */
    private float mInProgressX = -1;
    private float mInProgressY = -1;
    /**
     * True from the first cell hit until the lift or cancel; only while it is true does onDraw
     * extend the line to the finger.
     */
    private boolean mPatternInProgress = false;
    private DisplayMode mPatternDisplayMode = DisplayMode.Correct;
    private boolean mTactileFeedbackEnabled = true;

    /**
     * Size of one cell after padding, set by onSizeChanged; zero until the first layout.
     */
    private float mSquareWidth;
    private float mSquareHeight;

    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mCurrentPath = new Path();

    public LockPatternView(Context context) {
        this(context, null);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mDotPaint.setStyle(Paint.Style.FILL);
        mPathPaint.setStyle(Paint.Style.STROKE);
        mPathPaint.setStrokeJoin(Paint.Join.ROUND);
        mPathPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnPatternListener(OnPatternListener onPatternListener) {
        mOnPatternListener = onPatternListener;
    }

    public void setTactileFeedbackEnabled(boolean tactileFeedbackEnabled) {
        mTactileFeedbackEnabled = tactileFeedbackEnabled;
    }

    /**
     * Colours the current drawing. The mode returns to Correct when a new drawing starts or the
     * pattern is cleared.
     */
    public void setDisplayMode(DisplayMode displayMode) {
        mPatternDisplayMode = displayMode;
        invalidate();
    }

    /** Removes the drawing from the screen. */
    public void clearPattern() {
        resetPattern();
    }

    private void resetPattern() {
        mPattern.clear();
        clearPatternDrawLookup();
        mPatternDisplayMode = DisplayMode.Correct;
        mInProgressX = -1;
        mInProgressY = -1;
        invalidate();
    }

    private void clearPatternDrawLookup() {
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                mPatternDrawLookup[i][j] = false;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 240 dp in pixels, used only when the parent sets no limit; at density 2.0 that is 480
        // px.
        int minSize = (int) (240 * getResources().getDisplayMetrics().density);
        int width = resolveMeasured(widthMeasureSpec, minSize);
        int height = resolveMeasured(heightMeasureSpec, minSize);
        // Square grid.
        int size = Math.min(width, height);
        // For example, AT_MOST 600 by 400 gives a 400 by 400 view, since resolveMeasured takes the
        // full offered size.
        setMeasuredDimension(size, size);
    }

    private int resolveMeasured(int measureSpec, int desired) {
        int specSize = MeasureSpec.getSize(measureSpec);
        switch (MeasureSpec.getMode(measureSpec)) {
            // No limit from the parent, so the minimum size is used.
            case MeasureSpec.UNSPECIFIED:
                return desired;
            case MeasureSpec.AT_MOST:
            case MeasureSpec.EXACTLY:
            default:
                // AT_MOST is treated like EXACTLY: the view fills all the space offered.
                return specSize;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Padding is taken off before splitting into thirds; width 330 with 15 px padding on each
        // side gives 100 px cells.
        mSquareWidth = (w - getPaddingLeft() - getPaddingRight()) / 3.0f;
        mSquareHeight = (h - getPaddingTop() - getPaddingBottom()) / 3.0f;
    }

    private float getCenterXForColumn(int column) {
        // With no padding and 100 px cells, column 2 is centred at 2 * 100 + 50 = 250.
        return getPaddingLeft() + column * mSquareWidth + mSquareWidth / 2f;
    }

    private float getCenterYForRow(int row) {
        return getPaddingTop() + row * mSquareHeight + mSquareHeight / 2f;
    }

    private int getRowHit(float y) {
        float hitSize = mSquareHeight * HIT_FACTOR;
        // The hit band is centred in each cell, leaving (1 - HIT_FACTOR) / 2 of the cell empty on
        // each side.
        float offset = getPaddingTop() + (mSquareHeight - hitSize) / 2f;
        // With 100 px rows and no padding the bands are 20..80, 120..180 and 220..280, so y = 100
        // falls between rows and returns -1.
        for (int i = 0; i < 3; i++) {
            float hitTop = offset + mSquareHeight * i;
            if (y >= hitTop && y <= hitTop + hitSize) {
                return i;
            }
        }
        return -1;
    }

    private int getColumnHit(float x) {
        float hitSize = mSquareWidth * HIT_FACTOR;
        float offset = getPaddingLeft() + (mSquareWidth - hitSize) / 2f;
        for (int i = 0; i < 3; i++) {
            // Same banding as getRowHit, applied to columns.
            float hitLeft = offset + mSquareWidth * i;
            if (x >= hitLeft && x <= hitLeft + hitSize) {
                return i;
            }
        }
        return -1;
    }

    private Cell checkForNewHit(float x, float y) {
        int row = getRowHit(y);
        if (row < 0) return null;
        int column = getColumnHit(x);
        if (column < 0) return null;
        // An already chosen cell is not a new hit, so passing over it again adds nothing.
        if (mPatternDrawLookup[row][column]) return null;
        return Cell.of(row, column);
    }

    /**
     * Adds the cell under (x, y), if any. A stroke that jumps over the cell between two others in
     * a straight line (for example from (0,0) to (0,2)) also takes the cell in between.
     */
    private Cell detectAndAddHit(float x, float y) {
        Cell cell = checkForNewHit(x, y);
        if (cell == null) {
            return null;
        }
        // The first cell has no predecessor, so no in-between cell is possible.
        if (!mPattern.isEmpty()) {
            Cell last = mPattern.get(mPattern.size() - 1);
            int dRow = cell.row - last.row;
            int dColumn = cell.column - last.column;
            // A gap is filled only when neither step is 1, so each step is 0 or 2: from (0,0) to
            // (2,2) the middle is (1,1); from (0,0) to (2,1) the column step is 1 and nothing is
            // inserted.
            if (Math.abs(dRow) != 1 && Math.abs(dColumn) != 1) {
                int midRow = last.row + dRow / 2;
                int midColumn = last.column + dColumn / 2;
                // A middle cell that is already taken is not added again; the stroke just crosses
                // it.
                if (!mPatternDrawLookup[midRow][midColumn]) {
                    // Added before the target so the list keeps the on-screen order of the stroke;
                    // the listener hears of it as a separate addition.
                    addCellToPattern(Cell.of(midRow, midColumn));
                }
            }
        }
        addCellToPattern(cell);
        if (mTactileFeedbackEnabled) {
            // One buzz per call, even when an in-between cell was added too;
            // FLAG_IGNORE_VIEW_SETTING makes it play even if the view's own haptic setting is off.
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
        }
        return cell;
    }

    private void addCellToPattern(Cell cell) {
        mPatternDrawLookup[cell.row][cell.column] = true;
        mPattern.add(cell);
        if (mOnPatternListener != null) {
            // A copy is passed, so a listener that keeps or changes the list does not alter
            // mPattern.
            mOnPatternListener.onPatternCellAdded(new ArrayList<Cell>(mPattern));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // Returning false leaves a disabled view's touches to its parent.
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                handleActionDown(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                handleActionMove(event);
                return true;
            case MotionEvent.ACTION_UP:
                handleActionUp();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // Only a stroke that has reached a cell is discarded and reported; a cancel before
                // any cell changes nothing.
                if (mPatternInProgress) {
                    mPatternInProgress = false;
                    resetPattern();
                    if (mOnPatternListener != null) {
                        mOnPatternListener.onPatternCleared();
                    }
                }
                return true;
        }
        // Other actions, such as a second pointer, are not consumed.
        return false;
    }

    private void handleActionDown(MotionEvent event) {
        // Each touch-down starts a fresh drawing and wipes any drawing still shown from the last
        // stroke.
        resetPattern();
        float x = event.getX();
        float y = event.getY();
        // The start is reported before the first cell is added.
        Cell hit = checkForNewHit(x, y);
        if (hit != null) {
            mPatternInProgress = true;
            mPatternDisplayMode = DisplayMode.Correct;
            if (mOnPatternListener != null) {
                mOnPatternListener.onPatternStart();
            }
            // Runs the hit test again and adds the cell; with the list just emptied, no in-between
            // cell is considered.
            detectAndAddHit(x, y);
        } else if (mPatternInProgress) {
            mPatternInProgress = false;
            if (mOnPatternListener != null) {
                mOnPatternListener.onPatternCleared();
            }
        }
        mInProgressX = x;
        mInProgressY = y;
        invalidate();
    }

    private void handleActionMove(MotionEvent event) {
        int historySize = event.getHistorySize();
        // Historical points come first, oldest to newest, then the current one, so a fast stroke
        // that crosses a cell between two frames still picks it up.
        for (int i = 0; i < historySize + 1; i++) {
            float x = i < historySize ? event.getHistoricalX(i) : event.getX();
            float y = i < historySize ? event.getHistoricalY(i) : event.getY();
            Cell hit = detectAndAddHit(x, y);
            if (hit != null && !mPatternInProgress) {
                // The stroke started outside every cell and has now reached one.
                mPatternInProgress = true;
                if (mOnPatternListener != null) {
                    mOnPatternListener.onPatternStart();
                }
            }
        }
        // The line to the finger ends at the latest point, not at a historical one.
        mInProgressX = event.getX();
        mInProgressY = event.getY();
        invalidate();
    }

    private void handleActionUp() {
        // A lift with no cell reports nothing; otherwise ending the stroke stops onDraw's line at
        // the last cell while the drawing stays on screen.
        if (!mPattern.isEmpty()) {
            mPatternInProgress = false;
            if (mOnPatternListener != null) {
                mOnPatternListener.onPatternDetected(new ArrayList<Cell>(mPattern));
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float square = Math.min(mSquareWidth, mSquareHeight);
        float ringRadius = square * RING_FACTOR;
        float dotRadius = square * DOT_FACTOR;
        int activeColor = mPatternDisplayMode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_CORRECT;

        // Lines between the chosen cells, then to the finger while drawing.
        if (!mPattern.isEmpty()) {
            // rewind drops the previous frame's path while keeping its storage for reuse.
            mCurrentPath.rewind();
            for (int i = 0; i < mPattern.size(); i++) {
                Cell cell = mPattern.get(i);
                float cx = getCenterXForColumn(cell.column);
                float cy = getCenterYForRow(cell.row);
                if (i == 0) {
                    mCurrentPath.moveTo(cx, cy);
                } else {
                    mCurrentPath.lineTo(cx, cy);
                }
            }
            // The x >= 0 check skips the finger segment when no position has been stored.
            if (mPatternInProgress && mInProgressX >= 0) {
                mCurrentPath.lineTo(mInProgressX, mInProgressY);
            }
            mPathPaint.setColor(activeColor);
            // Set after setColor, since setColor replaces the alpha with the colour's own.
            mPathPaint.setAlpha(160);
            mPathPaint.setStrokeWidth(dotRadius * 0.7f);
            canvas.drawPath(mCurrentPath, mPathPaint);
        }

        // The ring stroke is 2% of the cell but never under 2 px, so small grids keep visible
        // rings.
        mRingPaint.setStrokeWidth(Math.max(2f, square * 0.02f));
        // Rings and dots are drawn after the path so they sit on top of the line.
        for (int i = 0; i < 3; i++) {
            float cy = getCenterYForRow(i);
            for (int j = 0; j < 3; j++) {
                float cx = getCenterXForColumn(j);
                boolean selected = mPatternDrawLookup[i][j];
                mRingPaint.setColor(selected ? activeColor : COLOR_NORMAL);
                canvas.drawCircle(cx, cy, ringRadius, mRingPaint);
                if (selected) {
                    mDotPaint.setColor(activeColor);
                    canvas.drawCircle(cx, cy, dotRadius, mDotPaint);
                }
            }
        }
    }
}
