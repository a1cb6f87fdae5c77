/*
 * Shows whether a gesture lock is stored and routes the user to turn it on, turn it off, or change
 * it. bindView asks the shared LockPatternUtils whether a saved pattern exists. It then sets the
 * switch icon and the open flag, and shows the change link only when a pattern is stored. bindView
 * runs in onCreate and again in onResume, so the screen reflects what the screens it launched have
 * changed. Turning the lock off or changing it goes through GestureVerifyActivity with needClose
 * or needReset. Turning it on opens GestureEditActivity directly.
 */
package cn.evralin.qianbaikuai.activity.gesture;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.evralin.qianbaikuai.AppContext;
import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.base.BaseActivity;
import cn.evralin.qianbaikuai.utils.LogUtil;

public class GestureManagerActivity extends BaseActivity implements
        View.OnClickListener{
    private static final String TAG = "GestureManagerActivity";
    private ImageView gestureSwitch;
    private TextView changeGesture;
    /**
     * Mirrors the latest bindView result; onClick uses it to choose between turning the lock off
     * and turning it on.
     */
    private boolean open;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_act_gesture_manager);
        getBaseActivityHelper().init(true, R.string.str_gesture, null, -1);
        initUI();
        bindView();

    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.i(TAG, "onResume");
        // Re-reads the stored state after returning from the verify or edit screens.
        bindView();
    }
    private void initUI() {
        gestureSwitch = (ImageView) findViewById(R.id.gesture_switch);
        changeGesture = (TextView) findViewById(R.id.change_gesture);
        gestureSwitch.setOnClickListener(this);
        changeGesture.setOnClickListener(this);
    }

    private void bindView() {
        LogUtil.i(TAG, "sdf======" + AppContext.getContext().getLockPatternUtils().savedPatternExists());
        if (AppContext.getContext().getLockPatternUtils().savedPatternExists()) {
            gestureSwitch.setImageResource(R.drawable.icon_gesture_open);
            changeGesture.setVisibility(View.VISIBLE);
            open = true;
        } else {
            gestureSwitch.setImageResource(R.drawable.icon_gesture_close);
            changeGesture.setVisibility(View.GONE);
            open = false;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.gesture_switch:
                LogUtil.i(TAG, "open1 = " + open);
                if (open) {
                    // The icon flips right away, but the next onResume calls bindView again. If
                    // the user backs out of verification, the icon returns to open because the
                    // pattern is still stored.
                    gestureSwitch.setImageResource(R.drawable.icon_gesture_close);
                    Intent deleteGesture = new Intent(GestureManagerActivity.this, GestureVerifyActivity.class);
                    deleteGesture.putExtra("needClose", true);
                    startActivity(deleteGesture);
                } else {
                    gestureSwitch.setImageResource(R.drawable.icon_gesture_open);
                    Intent i = new Intent(GestureManagerActivity.this, GestureEditActivity.class);
                    startActivity(i);
                }
                break;
            case R.id.change_gesture:
                Intent i = new Intent(GestureManagerActivity.this, GestureVerifyActivity.class);
                i.putExtra("needReset", true);
                startActivity(i);
                break;
            default:
                break;
        }
    }
}
