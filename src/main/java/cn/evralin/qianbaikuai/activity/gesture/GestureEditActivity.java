/*
 * Lets the user draw a new unlock pattern twice and stores it once both drawings match. The
 * LockPatternView reports each finished drawing to mChooseNewLockPatternListener. The first
 * drawing of at least four cells is copied into mChosenPattern and shown on a 3x3 preview grid.
 * The second drawing is compared against it. A match saves the pattern through the shared
 * LockPatternUtils, then either opens the main tab screen when the intent carries fromLogin or
 * closes this screen. A mismatch shows the wrong state and clears the view one second later.
 * mIsFirstInput decides which phase a drawing belongs to, and mChosenPattern survives recreation
 * through the instance-state bundle.
 */
package cn.evralin.qianbaikuai.activity.gesture;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import cn.evralin.qianbaikuai.AppContext;
import cn.evralin.qianbaikuai.MainTabActivity;
import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.activity.gesture.view.LockPatternUtils;
import cn.evralin.qianbaikuai.activity.gesture.view.LockPatternView;
import cn.evralin.qianbaikuai.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 手势密码设置或者修改
 */
public class GestureEditActivity extends BaseActivity implements
        View.OnClickListener {
    private static final String TAG = "GestureEditActivity";
    public static final String PARAM_PHONE_NUMBER = "PARAM_PHONE_NUMBER";
    public static final String PARAM_INTENT_CODE = "PARAM_INTENT_CODE";
    public static final String PARAM_IS_FIRST_ADVICE = "PARAM_IS_FIRST_ADVICE";
    /**
     * Bundle key under which onSaveInstanceState stores the first drawing as a string; onCreate
     * reads it back with stringToPattern.
     */
    private static final String KEY_PATTERN_CHOICE = "CHOSEN_PATTERN";

    private TextView mTextTip;
    private TextView mTextReset;
    /**
     * Stays true until a drawing of four or more cells is accepted. Drawings that are too short
     * return before the flag is cleared, and the reset link sets it back to true.
     */
    private boolean mIsFirstInput = true;

    private LockPatternView mLockPatternView;

    /**
     * Null until a valid first drawing exists. The second drawing is compared to it with
     * List.equals, so both the cells and their order must match.
     */
    protected List<LockPatternView.Cell> mChosenPattern = null;

    /**
     * Indexed [row][column], the same order Cell.getRow and Cell.getColumn report.
     */
    private View[][] mPreviewViews = new View[3][3];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_act_gesture_edit);
        setUpViews();
        initPreviewViews();
        // The bundle is non-null only when the activity is recreated. Only the pattern is restored
        // here; mIsFirstInput starts out true again, so the next valid drawing is taken as a new
        // first input.
        if (savedInstanceState != null) {
            String patternString = savedInstanceState
                    .getString(KEY_PATTERN_CHOICE);
            // The cells of the pattern stay out of the log.
            Log.i(TAG, "patternString restored=" + (patternString != null));
            if (patternString != null) {
                mChosenPattern = LockPatternUtils
                        .stringToPattern(patternString);
            }
        }
    }

    /**
     * Preview ids run in row-major order, so id n lands at [n/3][n%3]. For example, preview_5 goes
     * to [1][2].
     */
    private void initPreviewViews() {
        mPreviewViews = new View[3][3];
        mPreviewViews[0][0] = findViewById(R.id.gesturepwd_setting_preview_0);
        mPreviewViews[0][1] = findViewById(R.id.gesturepwd_setting_preview_1);
        mPreviewViews[0][2] = findViewById(R.id.gesturepwd_setting_preview_2);
        mPreviewViews[1][0] = findViewById(R.id.gesturepwd_setting_preview_3);
        mPreviewViews[1][1] = findViewById(R.id.gesturepwd_setting_preview_4);
        mPreviewViews[1][2] = findViewById(R.id.gesturepwd_setting_preview_5);
        mPreviewViews[2][0] = findViewById(R.id.gesturepwd_setting_preview_6);
        mPreviewViews[2][1] = findViewById(R.id.gesturepwd_setting_preview_7);
        mPreviewViews[2][2] = findViewById(R.id.gesturepwd_setting_preview_8);
    }

    /**
     * Every cell gets the plain background first, then the cells of the pattern get the selected
     * one.
     */
    private void updatePreviewViews() {
        if (mChosenPattern != null) {
            Log.i("way", "result = " + mChosenPattern.size() + " cells");
            // Every cell first gets its plain look from the layout back, so only this drawing shows.
            for (View[] row : mPreviewViews) {
                for (View preview : row) {
                    preview.setBackgroundColor(0xFFDDDDDD);
                }
            }
            // Each cell's row and column index straight into the 3x3 grid, so both must lie in
            // 0..2.
            for (LockPatternView.Cell cell : mChosenPattern) {
                mPreviewViews[cell.getRow()][cell.getColumn()]
                        .setBackgroundResource(R.drawable.icon_gesture_grid_selected);
            }
        }
    }

    /**
     * Removing the pending clear first leaves at most one clear queued. A second mismatch inside
     * the second restarts the one-second delay instead of adding another clear.
     */
    private void postClearPatternRunnable() {
        mLockPatternView.removeCallbacks(mClearPatternRunnable);
        mLockPatternView.postDelayed(mClearPatternRunnable, 1000);
    }

    private void setUpViews() {
        findViewById(R.id.back).setOnClickListener(this);
        mTextReset = (TextView) findViewById(R.id.text_reset);
        mTextReset.setClickable(false);
        mTextTip = (TextView) findViewById(R.id.text_tip);
        mLockPatternView = (LockPatternView) findViewById(R.id.gesturepwd_create_lockview);
        mLockPatternView.setOnPatternListener(mChooseNewLockPatternListener);
        mLockPatternView.setTactileFeedbackEnabled(true);
        mTextReset.setOnClickListener(this);
    }

    protected LockPatternView.OnPatternListener mChooseNewLockPatternListener = new LockPatternView.OnPatternListener() {

        // Drops a pending delayed clear, so it cannot wipe a drawing that has just begun.
        public void onPatternStart() {
            mLockPatternView.removeCallbacks(mClearPatternRunnable);
        }

        public void onPatternCleared() {
            mLockPatternView.removeCallbacks(mClearPatternRunnable);
        }

        public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {

        }

        public void onPatternDetected(List<LockPatternView.Cell> pattern) {

            if (pattern == null)
                return;

            // A drawing of three or fewer cells is rejected in either phase. The early return
            // skips the mIsFirstInput update, so the current phase does not change.
            if (pattern.size() < 4) {
                mTextTip.setText(Html.fromHtml("<font color='#c70c1e'>"
                        + "最少链接4个点, 请重新输入" + "</font>"));
                mLockPatternView.clearPattern();
                return;
            }

            if (mIsFirstInput) {
                Log.i(TAG, "首次");
                // 输入的第一次密码
                mChosenPattern = new ArrayList<LockPatternView.Cell>(pattern);
                Log.i(TAG, "----------1--------");
                mLockPatternView.clearPattern();
                mTextReset.setClickable(true);
                mTextReset.setText(getString(R.string.str_reset_gesture));
                mTextTip.setText(getString(R.string.str_set_gesture_again));
                updatePreviewViews();
            } else {
                Log.i(TAG, "不是首次");
                // 输入的第二次密码
                if (mChosenPattern.equals(pattern)) {
                    new LockPatternUtils(AppContext.getContext());
                    // Sets the shared static flag. GestureVerifyActivity also sets this flag on
                    // reset and clears it on close or lockout.
                    LockPatternUtils.needGesture=true;
                    Log.i(TAG, "---------2---------");
                    mLockPatternView.clearPattern();
                    saveChosenPatternAndFinish();
                } else {
                    // 两次密码不一致
                    mTextTip.setText(Html.fromHtml("<font color='#c70c1e'>"
                            + "与上一次绘制不一致，请重新绘制" + "</font>"));
                    Animation shakeAnimation = AnimationUtils.loadAnimation(
                            GestureEditActivity.this, R.anim.shake);
                    mTextTip.startAnimation(shakeAnimation);
                    // The wrong-state display remains until mClearPatternRunnable runs one second
                    // later, or until a new drawing cancels it.
                    mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                    postClearPatternRunnable();
                }
            }
            // Reached after both phases. After a mismatch the flag stays false, so every later
            // drawing is compared against the same first pattern until the reset link is used.
            mIsFirstInput = false;
        }
    };

    /**
     * Posted through the view, so it runs on the main thread.
     */
    private Runnable mClearPatternRunnable = new Runnable() {
        public void run() {
            mLockPatternView.clearPattern();
        }
    };

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            // The next valid drawing becomes a new first input. mChosenPattern and the preview
            // remain until that drawing replaces them.
            case R.id.text_reset:
                mIsFirstInput = true;
                mTextTip.setText(getString(R.string.str_set_gesture));
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is written before a first drawing exists. In that case onCreate finds no string
        // and leaves mChosenPattern null.
        if (mChosenPattern != null) {
            outState.putString(KEY_PATTERN_CHOICE,
                    LockPatternUtils.patternToString(mChosenPattern));
        }
    }

    private void saveChosenPatternAndFinish() {
        if (mChosenPattern != null) {
            AppContext.getContext().getLockPatternUtils()
                    .saveLockPattern(mChosenPattern);
            Toast.makeText(GestureEditActivity.this, "密码设置成功", Toast.LENGTH_SHORT)
                    .show();
            // On the fromLogin path the main tab screen starts without finish(), so this activity
            // stays on the back stack.
            if (getIntent().getBooleanExtra("fromLogin", false)) {
                startActivity(new Intent(this, MainTabActivity.class));
            } else {
                finish();
            }
        }
    }
}
