/*
 * Runs the loan application screen: the user picks an amount, a term and a debit card, requests an
 * SMS or voice code, accepts the agreement and submits. Product fees and user data are read from
 * the config and user-info managers on each resume, and the pickers write their choice back into
 * the text views. Validation and every request parameter are then read straight from those views'
 * text. A successful submit shows a confirmation dialog and starts a countdown; when it ends, user
 * info is fetched again and the screen finishes once that fetch succeeds. Screen entry, input,
 * button, submit and exit events are each sent to separate logging requests.
 */
package cn.evralin.qianbaikuai.activity.homepage;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.account.configinfo.ConfigInfo;
import cn.evralin.qianbaikuai.account.configinfo.ConfigInfoManager;
import cn.evralin.qianbaikuai.account.userinfo.UserInfo;
import cn.evralin.qianbaikuai.account.userinfo.UserInfoManager;
import cn.evralin.qianbaikuai.activity.SmsCodeViewHelper;
import cn.evralin.qianbaikuai.activity.mine.bankcard.AddBankCardActivity;
import cn.evralin.qianbaikuai.base.BaseActivity;
import cn.evralin.qianbaikuai.base.WebViewActivity;
import cn.evralin.qianbaikuai.network.dao.BaseJsonDao;
import cn.evralin.qianbaikuai.network.dao.GetUserInfoDao;
import cn.evralin.qianbaikuai.network.dao.ServerResponse;
import cn.evralin.qianbaikuai.network.dao.VolleyListenerHelper;
import cn.evralin.qianbaikuai.network.dao.log.ButtonLogDao;
import cn.evralin.qianbaikuai.network.dao.log.EnterUILogDao;
import cn.evralin.qianbaikuai.network.dao.log.ExitUILogDao;
import cn.evralin.qianbaikuai.network.dao.log.InputLogDao;
import cn.evralin.qianbaikuai.network.dao.log.SubmitLogDao;
import cn.evralin.qianbaikuai.utils.LogUtil;
import cn.evralin.qianbaikuai.utils.StringUtil;
import cn.evralin.qianbaikuai.utils.Utility;
import cn.evralin.qianbaikuai.vo.config.LoanProductFee;
import cn.evralin.qianbaikuai.vo.config.ProductFee;
import cn.evralin.qianbaikuai.vo.config.SelectableItem;
import cn.evralin.qianbaikuai.vo.profile.CreditAmount;
import cn.evralin.qianbaikuai.vo.profile.DebitCard;
import cn.evralin.qianbaikuai.vo.profile.User;
import cn.evralin.qianbaikuai.widget.CustomItemPicker;
import cn.evralin.qianbaikuai.widget.WheelView;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ApplyLoanActivity extends BaseActivity implements View.OnClickListener {
	private static String TAG = ApplyLoanActivity.class.getSimpleName();
	private static String PAGE = "ApplyLoan";
	private View rootView;
	private TextView loanCount;
	private TextView loanDay;
	private TextView loanGet;
	private TextView loanFee;
	private TextView bankCard;
	private EditText vcodeEt;
	private TextView vcodeTv;
	private TextView cannotReceiveTv;
	private SmsCodeViewHelper smsCodeViewHelper;
	private TextView apply_phone;
	private CheckBox agree;
	private TextView send;
	private TextView agreeDes;

	/**
	 * Loaded in bindView; updateFeeView looks up the fee and interest id for the chosen amount and
	 * term in its data.
	 */
	private ProductFee productFee;
	/**
	 * Amount items that the amount picker offers; each item's children are the terms offered for
	 * that amount.
	 */
	private ArrayList<SelectableItem> feeDes;
	private ArrayList<DebitCard> debitCard;
	/**
	 * Picker items for the debit cards, with ids 1, 2, 3… matching the order of debitCard.
	 */
	private ArrayList<SelectableItem> cardItems;
	/**
	 * Interest id of the most recent fee match found by updateFeeView; it is sent as "interestId"
	 * on submit.
	 */
	private int interestId;

	private Handler handler = new Handler();
	private AlertDialog dialog;
	/**
	 * Countdown counter for the success dialog; creatDialog sets it and the run Runnable
	 * decrements it.
	 */
	private int index;
	/**
	 * Maps each card's display string, as shown in bankCard, back to its card number so the submit
	 * can send the number. If two cards format to the same string, the later one wins.
	 */
	private HashMap<String, String> map = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.lay_act_apply_loan);
		getBaseActivityHelper().init(true, R.string.str_apply_loan, null, -1);

		initUI();

		// Fires on every edit, so one input log request is sent per changed character, not per
		// finished code.
		vcodeEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				new InputLogDao(ApplyLoanActivity.this).getInputLog(PAGE,
						"smsCode");
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		new EnterUILogDao(this).getEnterUILog(PAGE);

		// Rebinding on each resume picks up a card that was just added in AddBankCardActivity. It
		// also resets bankCard to the first card.
		bindView();
	}

	private void initUI() {
		rootView = findViewById(R.id.rootView);
		loanCount = (TextView) findViewById(R.id.count);
		loanCount.setOnClickListener(this);

		loanDay = (TextView) findViewById(R.id.day);
		loanDay.setOnClickListener(this);
		loanGet = (TextView) findViewById(R.id.get);
		loanFee = (TextView) findViewById(R.id.fee);

		bankCard = (TextView) findViewById(R.id.bank_card);
		bankCard.setOnClickListener(this);

		vcodeEt = (EditText) findViewById(R.id.vcode);
		vcodeTv = (TextView) findViewById(R.id.sendVcode);
		vcodeTv.setOnClickListener(this);
		cannotReceiveTv = (TextView) findViewById(R.id.cannotReceive);
		cannotReceiveTv.setOnClickListener(this);
		smsCodeViewHelper = new SmsCodeViewHelper(this, vcodeTv,
				cannotReceiveTv, "applyCode");

		apply_phone = (TextView) findViewById(R.id.apply_phone);
		agree = (CheckBox) findViewById(R.id.agreement);
		send = (TextView) findViewById(R.id.send);
		send.setOnClickListener(this);

		agreeDes = (TextView) findViewById(R.id.agreement_des);
		agreeDes.setOnClickListener(this);
	}

	/**
	 * Remaining credit is total credit minus used credit, cast to int. For example, 5000 of credit
	 * with 1200 used gives 3800. It is 0 when user info or the credit amount is missing.
	 */
	private int getAvialableCount() {
		int avaliableCount = 0;

		UserInfo userInfo = UserInfoManager.getInstance().getUserInfo();
		if (userInfo != null) {
			CreditAmount creditAmount = userInfo.getCreditAmount();
			if (creditAmount != null) {
				avaliableCount = (int) (creditAmount.creditAmount - creditAmount.usedAmount);
			}
		}

		return avaliableCount;
	}

	private void bindView() {
		ConfigInfo configInfo = ConfigInfoManager.getInstance().getConfigInfo();
		if (configInfo != null) {
			productFee = configInfo.getProductFee();
			if (productFee != null && productFee.data != null) {
				// Passes remaining credit so that the amount picker is built only from the
				// filtered list of products.
				feeDes = LoanProductFee.convertWithFilter(productFee.data,
						getAvialableCount());
			}
		}

		UserInfo info = UserInfoManager.getInstance().getUserInfo();
		if (info != null) {
			// Cleared before refilling so that display strings of removed cards do not remain;
			// this only runs when user info exists.
			map.clear();
			debitCard = info.getDebitCard();
			if (debitCard != null) {
				ArrayList<SelectableItem> cards = new ArrayList<SelectableItem>();
				for (int i = 0; i < debitCard.size(); i++) {
					SelectableItem item = new SelectableItem();
					item.id = i + 1;
					item.name = StringUtil.formatDebitCardForShow(debitCard
							.get(i));
					map.put(StringUtil.formatDebitCardForShow(debitCard.get(i)),
							debitCard.get(i).cardNo);

					cards.add(item);
				}
				cardItems = cards;
				// Preselects the first card, so a user with one card never needs the picker.
				if (debitCard.size() > 0) {
					bankCard.setText(cardItems.get(0).name);
				}
			}

			if (info.getUser() != null) {
				User user = info.getUser();
				apply_phone.setText(getString(R.string.str_apply_phone,
						StringUtil.formatAccount(user.username)));
			}
		}
	}

	/**
	 * Runs only when both views hold a valid choice; otherwise both result fields are blanked. The
	 * amount is parsed as an int and matched against each product's amount; within that product
	 * the term string is matched against each fee's period. With amount 1000 and a matching fee of
	 * 50.0, "get" shows 950.0 and "fee" shows 50.0. With no match, the fee stays 0 and the full
	 * amount is shown.
	 */
	private int updateFeeView() {
		int interestId = 0;
		float feeCount = 0;
		if (StringUtil.isMatchSelectableItem(loanCount.getText().toString())
				&& StringUtil
				.isMatchSelectableItem(loanDay.getText().toString())) {

			int amount = Integer.valueOf(loanCount.getText().toString());
			String day = loanDay.getText().toString();

			if (productFee != null) {
				for (LoanProductFee item : productFee.data) {
					if (item.amount == amount && item.feeList != null) {
						for (LoanProductFee.FeeList fee : item.feeList) {
							if (fee.period.equals(day)) {
								feeCount = fee.fee;
								interestId = fee.interestId;
								// Copied into the field because the submit reads the field, not
								// this method's return value.
								this.interestId = interestId;
								break;
							}
						}
					}
				}
			}

			loanGet.setText(getString(R.string.str_yuan,
					String.valueOf(amount - feeCount)));
			loanFee.setText(getString(R.string.str_yuan,
					String.valueOf(feeCount)));
		} else {
			loanGet.setText("");
			loanFee.setText("");
		}
		return interestId;
	}

	/**
	 * Checks run in a fixed order and stop at the first failure, which shows its own hint toast.
	 * Passing false skips the code check so a code can be requested before one is typed.
	 */
	private boolean checkInputValid(boolean checkVcode) {
		if (!StringUtil.isMatchSelectableItem(loanCount.getText().toString())) {
			Toast.makeText(ApplyLoanActivity.this, R.string.str_apply_count_hint,
					Toast.LENGTH_SHORT).show();
			return false;
		}

		if (!StringUtil.isMatchSelectableItem(loanDay.getText().toString())) {
			Toast.makeText(ApplyLoanActivity.this, R.string.str_apply_day_hint,
					Toast.LENGTH_SHORT).show();
			return false;
		}

		if (checkVcode && !StringUtil.isMatchVcode(
				vcodeEt.getText().toString())) {
			Toast.makeText(ApplyLoanActivity.this, R.string.str_input_error_vcode,
					Toast.LENGTH_SHORT).show();
			return false;
		}

		if (!StringUtil.isMatchBankcard(
				bankCard.getText().toString())) {
			Toast.makeText(ApplyLoanActivity.this, R.string.str_select_bankcard,
					Toast.LENGTH_SHORT).show();
			return false;
		}

		if (!agree.isChecked()) {
			Toast.makeText(ApplyLoanActivity.this, R.string.str_check_agreement,
					Toast.LENGTH_SHORT).show();
			return false;
		}

		return true;
	}

	@Override
	public void onClick(View v) {
		if (v == send) {
			if (checkInputValid(true)) {
				new SubmitLogDao(this).getSubmitLog(PAGE, "applyV2");

				HashMap<String, Object> params = Utility
						.getRequestCommonInfoMap();
				// interestId comes from the last updateFeeView match, not from the views, and
				// amount is parsed from the displayed text.
				params.put("interestId", interestId);
				if (!TextUtils.isEmpty(loanCount.getText().toString())) {
					params.put("amount", Integer.valueOf(loanCount.getText()
							.toString()));
				}
				// Looks up the card number by the displayed card text, which only works if
				// bankCard shows a string that bindView stored in map.
				params.put("cardNo",
						map.get(bankCard.getText().toString()));
				params.put("smsCode", vcodeEt.getText().toString());

				BaseJsonDao dao = new BaseJsonDao<>(
						"https://api.lender.example/userproduct/api/3.0.0/loan/applyV2", Method.POST, true,
						loanListener,
						params);
				dao.requestDataAsync();

				// The progress bar stays up until loanListener hides it on success or failure.
				showBaseProgressBar();
			}
		} else if (v == vcodeTv) {
			if (checkInputValid(false)) {
				new ButtonLogDao(this).getButtonLog(PAGE, "smsCode");
				// The voice branch below uses the same validation but sends no button log.
				smsCodeViewHelper.sendAuthCode(null, "sms");
			}
		} else if (v == cannotReceiveTv) {
			if (checkInputValid(false)) {
				smsCodeViewHelper.sendAuthCode(null, "voice");
			}
		} else if (v == loanCount) {
			// Nothing happens when no config was loaded, because no amount list exists to pick
			// from.
			if (feeDes != null) {
				int selectedId = SelectableItem.getItemIdFromString(feeDes,
						loanCount.getText().toString());
				CustomItemPicker.createCustomMenuDialog(PAGE, "amount",
						ApplyLoanActivity.this, feeDes, selectedId, amountListener);
			}
		} else if (v == loanDay) {
			if (feeDes != null) {
				// Terms depend on the amount, so they are found among the children of the
				// currently displayed amount item. With no amount chosen, the user is asked to
				// pick one first.
				SelectableItem days = SelectableItem.getChildItemFromName(
						feeDes, loanCount.getText().toString());
				if (days != null) {
					List<SelectableItem> positionlist = days.children;
					if (positionlist != null) {
						int selectedId = SelectableItem.getItemIdFromString(
								positionlist, loanDay.getText().toString());
						CustomItemPicker
								.createCustomMenuDialog(PAGE, "interestId",
										ApplyLoanActivity.this, positionlist,
										selectedId, dayListener);
					}
				} else {
					Toast.makeText(ApplyLoanActivity.this,
							R.string.str_apply_count_hint, Toast.LENGTH_SHORT)
							.show();
				}
			}
		} else if (v == bankCard) {

			if (cardItems != null && cardItems.size() > 0) {
				int selectedId = SelectableItem.getItemIdFromString(cardItems,
						bankCard.getText().toString());
				CustomItemPicker.createCustomMenuDialog(PAGE, "cardNo",
						ApplyLoanActivity.this, cardItems, selectedId,
						cardListener);
			} else {
				// With no card on file, the user is sent to add one instead; onResume then rebinds
				// the new card.
				Intent intent = new Intent();
				intent.setClass(ApplyLoanActivity.this, AddBankCardActivity.class);
				intent.putExtra("extra_from", false);
				startActivity(intent);
			}
		}else if (v == agreeDes) {
			// The popup shows itself from its constructor, so the instance needs no reference.
			new ConPopupWindow(this,rootView);
		}
	}

	/**
	 * Shows the success dialog and schedules the first countdown tick one second later. Starting
	 * at 3, the ticks go 3→2, 2→1, 1→0, so the dialog closes about three seconds after it appears.
	 */
	private void creatDialog() {
		index = 3;
		handler.postDelayed(run, 1000);
		dialog = new AlertDialog.Builder(ApplyLoanActivity.this).create();
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.lay_dialog_loan_ok);
		window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.CENTER);

	}

	private WheelView.OnWheelViewListener cardListener = new WheelView.OnWheelViewListener() {
		@Override
		public void onSelected(int selectedIndex, SelectableItem item) {
			bankCard.setText(item.getNameForShow());
		}
	};

	private WheelView.OnWheelViewListener amountListener = new WheelView.OnWheelViewListener() {
		@Override
		public void onSelected(int selectedIndex, SelectableItem item) {
			loanCount.setText(item.getNameForShow());
			// Resetting the term is needed because terms are offered per amount, so a term picked
			// for the old amount may not exist for the new one.
			loanDay.setText(R.string.str_default_selectable_hint);
			updateFeeView();
		}
	};

	private WheelView.OnWheelViewListener dayListener = new WheelView.OnWheelViewListener() {
		@Override
		public void onSelected(int selectedIndex, SelectableItem item) {
			loanDay.setText(item.getNameForShow());
			updateFeeView();
		}
	};

	/**
	 * The progress bar is hidden in both branches. The success dialog and toast appear only when
	 * the server reports success.
	 */
	private VolleyListenerHelper loanListener = new VolleyListenerHelper() {
		@Override
		public void handleSuccess(JSONObject oriData, ServerResponse response) {

			hideBaseProgressBar();

			if (response.isSuccess) {
				creatDialog();
				Toast.makeText(ApplyLoanActivity.this,
						R.string.str_apply_loan_success, Toast.LENGTH_SHORT)
						.show();
			}
		}

		@Override
		public void handleFail(VolleyError error) {

			hideBaseProgressBar();
		}
	};

	/**
	 * Reposts itself each second while index is positive. At zero it closes the dialog and
	 * refreshes user info, so a return to an earlier screen shows the new credit state.
	 */
	private Runnable run = new Runnable() {
		@Override
		public void run() {
			LogUtil.i(TAG, "index=" + index);
			index--;
			if (index > 0) {
				handler.postDelayed(run, 1000);
			} else if (index == 0) {
				dialog.cancel();
				new GetUserInfoDao(exitListener).getUserInfo();
			}
		}
	};

	/**
	 * The screen finishes only after the user-info refresh succeeds; on failure it stays open with
	 * the dialog already closed.
	 */
	private VolleyListenerHelper exitListener = new VolleyListenerHelper() {
		@Override
		public void handleSuccess(JSONObject oriData, ServerResponse response) {

			ApplyLoanActivity.this.finish();
		}

		@Override
		public void handleFail(VolleyError error) {

		}
	};

	@Override
	protected void onDestroy() {
		// A countdown still running would cancel the dialog of a destroyed screen.
		handler.removeCallbacks(run);
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
		new ExitUILogDao(this).getExitUILog(PAGE);
	}

	/**
	 * 借款合同
	 *
	 */
	private class ConPopupWindow extends PopupWindow {
		/**
		 * Builds a full-screen popup listing contract titles; tapping a title opens it in a web
		 * view, and the left button dismisses it. The animations start on the inflated views
		 * before the window is shown.
		 */
		public ConPopupWindow(Context mContext, View view) {
			View popupView = View.inflate(mContext,
					R.layout.lay_item_popupw_contract, null);

			Animation fade_in = AnimationUtils.loadAnimation(mContext, R.anim.fade_ins);
			popupView.startAnimation(fade_in);

			LinearLayout ll_popup = (LinearLayout) popupView.findViewById(R.id.ll_popup);
			Animation push_bottom_in = AnimationUtils.loadAnimation(mContext, R.anim.push_bottom_in_2);
			ll_popup.startAnimation(push_bottom_in);

			setWidth(WindowManager.LayoutParams.FILL_PARENT);
			setHeight(WindowManager.LayoutParams.FILL_PARENT);
			// A background drawable together with focusable and outside-touchable settings lets
			// outside taps and the back key dismiss the popup.
			setBackgroundDrawable(new BitmapDrawable());
			setFocusable(true);
			setOutsideTouchable(true);
			setContentView(popupView);
			showAsDropDown(view, 0,0);
			update();

			TextView contact1 = (TextView) popupView.findViewById(R.id.contact1);
			TextView contact2 = (TextView) popupView.findViewById(R.id.contact2);
			TextView contact3 = (TextView) popupView.findViewById(R.id.contact3);
			TextView contact4 = (TextView) popupView.findViewById(R.id.contact4);
			TextView contact5 = (TextView) popupView.findViewById(R.id.contact5);
			LinearLayout leftBtn = (LinearLayout) popupView.findViewById(R.id.leftBtn);

			contact1.setOnClickListener(new MyOnClick(contact1));
			contact2.setOnClickListener(new MyOnClick(contact2));
			contact3.setOnClickListener(new MyOnClick(contact3));
			contact4.setOnClickListener(new MyOnClick(contact4));
			contact5.setOnClickListener(new MyOnClick(contact5));
			leftBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}

		/**
		 * One listener per title view; it opens the web page for whatever text that view currently
		 * shows.
		 */
		private class MyOnClick implements View.OnClickListener {
			private TextView contactTv;
			private String contact;
			/**
			 * Keys must equal the exact text of the title views. Each listener instance builds its
			 * own copy of this map.
			 */
			HashMap<String, String> maps = new HashMap<String, String>() {
				{
					put("个人金融服务合同", "https://api.lender.example/userproduct/web/2.0.0//contract/personal/?sid=xxx&interestId=1&amount=1000&cardNo=6225xxxxxxxxxxx");
					put("广东南粤银行借款合同", "https://api.lender.example/userproduct/web/2.0.0//contract/nanyue/?sid=xxx&interestId=1&amount=1000&cardNo=6225xxxxxxxxxxx");
					put("广东南粤银行个人征信查询授权书", "https://api.lender.example/userproduct/web/2.0.0//contract/auth1/?sid=xxx&interestId=1&amount=1000&cardNo=6225xxxxxxxxxxx");
					put("广东南粤银行第三方数据查询授权书", "https://api.lender.example/userproduct/web/2.0.0//contract/auth2/?sid=xxx&interestId=1&amount=1000&cardNo=6225xxxxxxxxxxx");
					put("平台借款协议", "https://api.lender.example/userproduct/web/2.0.0//contract/daju/?sid=xxx&interestId=1&amount=1000&cardNo=6225xxxxxxxxxxx");
				}
			};

			public MyOnClick(TextView contactTv) {
				this.contactTv = contactTv;
			}

			@Override
			public void onClick(View v) {
				// If the view's text is not one of the map keys, contact is null and the web view
				// receives a null URL.
				contact = maps.get(contactTv.getText().toString());
				LogUtil.i(TAG, "contactTv="+contactTv.getText().toString());
				LogUtil.i(TAG, "contact="+contact);
				Intent intent = new Intent();
				intent.setClass(ApplyLoanActivity.this, WebViewActivity.class);
				intent.putExtra("web_title", contactTv.getText().toString());
				intent.putExtra("web_url", contact);
				startActivity(intent);
			}
		}
	}
}
