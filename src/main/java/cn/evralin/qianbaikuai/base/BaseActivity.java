/*
 * Common base for the app's screens, handling a shared broadcast receiver, Umeng page statistics,
 * a lazily created progress dialog and the navigation-bar helper. Every instance registers for
 * foreground and background events: going to the background stores a timestamp in shared
 * preferences, and returning checks it. If the app was away for at least a minute and a gesture
 * pattern is saved, the user is logged out. A back_page intent extra can name a page to start when
 * this one finishes.
 */
package cn.evralin.qianbaikuai.base;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import cn.evralin.qianbaikuai.AppContext;
import cn.evralin.qianbaikuai.Foreground;
import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.activity.gesture.view.LockPatternUtils;
import cn.evralin.qianbaikuai.jpush.JpushUtil;
import cn.evralin.qianbaikuai.network.dao.log.EnterBackGroundLogDao;
import cn.evralin.qianbaikuai.network.dao.log.EnterForegroundLogDao;
import cn.evralin.qianbaikuai.utils.SharedPreferencesUtil;

import com.umeng.analytics.MobclickAgent;

public abstract class BaseActivity extends FragmentActivity implements Foreground.Listener {

	private static final String TAG = "BaseActivity";
	private BaseActivityHelper mBaseActivityHelper;

	private ProgressDialog mBaseProgressDialog;

	/**
	 * The finish action closes every live BaseActivity, since each one registers for it; the
	 * kickout action is received but nothing is done with it here.
	 */
	public static final String INTENT_ACTION_KICKOUT = "zx_intent_action_kickout";
	public static final String INTENT_ACTION_FINISH_ACTIVITY = "zx_intent_action_finish_activity";
	public static final String EXTRA_BACK_PAGE = "back_page";

	private BroadcastReceiver mActivityBroadCastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = null;
			try {
				action = intent != null ? intent.getAction() : null;
			} catch (Exception e) {
			}

			if (action.equals(INTENT_ACTION_FINISH_ACTIVITY)) {
				finish();
			} else if (action.equals(INTENT_ACTION_KICKOUT)) {
			}
		}
	};

	//退到后台的时间，毫秒值
	private long time1;
	//回到前台的时间，毫秒值
	private long time2;
	private Foreground.Binding listenerBinding;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter(INTENT_ACTION_FINISH_ACTIVITY);
		filter.addAction(INTENT_ACTION_KICKOUT);
		registerReceiver(mActivityBroadCastReceiver, filter);

		// The helper looks up views only when its methods are called, so subclasses call init
		// after setContentView, as MessageActivity does.
		mBaseActivityHelper = new BaseActivityHelper(this);

		String backPage = "";
		try {
			backPage = getIntent().getStringExtra(EXTRA_BACK_PAGE);
		} catch (Exception e) {
		}
		// Only a non-empty back_page extra sets backIntent. If JpushUtil.getIntent throws, none is
		// set, so closing starts no page.
		if (!TextUtils.isEmpty(backPage)) {
			try {
				backIntent = JpushUtil.getIntent(backPage);
			} catch (Exception e1) {
				backIntent = null;
			}
		}
		// The binding is kept so onDestroy can remove this activity from Foreground's listeners.
		listenerBinding = Foreground.get(getApplication()).addListener(this);
	}

	public BaseActivityHelper getBaseActivityHelper() {
		return mBaseActivityHelper;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// UMENG Start
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// UMENG
		MobclickAgent.onPause(this);
	}

	private Intent backIntent;

	@Override
	public void finish() {
		// Both the left navigation button and any other finish call go through here, so the back
		// page is started before this activity closes.
		if (backIntent != null) {
			startActivity(backIntent);
		}
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// This pairs with the registerReceiver call in onCreate.
		unregisterReceiver(mActivityBroadCastReceiver);
		super.onDestroy();
		listenerBinding.unbind();
	}


	public void showBaseProgressBar() {
		// The dialog is built once, cannot be cancelled, and is reused on later calls; nothing is
		// shown while the activity is finishing.
		if (!isFinishing()) {
			if (mBaseProgressDialog == null) {
				mBaseProgressDialog = new ProgressDialog(this);
				mBaseProgressDialog.setCancelable(false);
				mBaseProgressDialog.setMessage(getString(R.string.progress_sending));
			}
			mBaseProgressDialog.show();
		}
	}

	/**
	 * @Description: 退到前台
	 */
	@Override
	public void onBecameForeground() {
		new EnterForegroundLogDao(this).getEnterForegroundLogDao();
		time2 = System.currentTimeMillis();
		// The persisted value is read here, not the field, so the check still works if the process
		// was restarted while in the background.
		long time1 = SharedPreferencesUtil.getLongValue(this, "time1");
		// A value of 0 means no background time was ever stored. For example, with a saved
		// pattern, being away for 59 s keeps the session, while 60 s or more logs the user out.
		if (time1 != 0 && (time2 - time1) >= 60 * 1000
				&& AppContext.getContext().getLockPatternUtils().savedPatternExists()) {// 已设置手势
			AppContext.getContext().logout();
			LockPatternUtils.needGesture = true;
		}
	}

	/**
	 * @Description: 退到后台
	 */
	@Override
	public void onBecameBackground() {
		new EnterBackGroundLogDao(this).getEnterBackGroundLogDao();
		time1 = System.currentTimeMillis();
		SharedPreferencesUtil.putLongValue(this, "time1", time1);
	}

	@Override
	protected void onStop() {
		// Dismissing here keeps a dialog from staying up after the activity is no longer visible.
		hideBaseProgressBar();
		super.onStop();
	}

	public void hideBaseProgressBar() {
		if (mBaseProgressDialog != null) {
			mBaseProgressDialog.dismiss();
		}
	}


	public void onLeftNaviBtnClick(View v) {
		finish();
	}

	/**
	 * This is an empty hook that subclasses override to handle the right navigation button.
	 */
	public void onRightNaviBtnClick(View v) {

	}

	public void onTitleNaviBtnClick(View v) {

	}

}
