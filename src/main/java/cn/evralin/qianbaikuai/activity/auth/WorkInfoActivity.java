/*
 * Collects a user's employment details (company, department, phone parts, hire date, region,
 * street address, job sector, position and income band) and submits them to the server. On create
 * it finds the views, fills them from the cached user info and config lists, and attaches input
 * logging to the text fields. The picker dialogs write the chosen names into label views. Saving
 * reads those names back and turns them into ids, then posts the form asynchronously. One of two
 * response listeners then updates the cached Job and either opens the contact step or returns
 * RESULT_OK to the caller.
 */
package cn.evralin.qianbaikuai.activity.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.evralin.qianbaikuai.AppContext;
import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.account.configinfo.ConfigInfo;
import cn.evralin.qianbaikuai.account.configinfo.ConfigInfoManager;
import cn.evralin.qianbaikuai.account.userinfo.UserInfo;
import cn.evralin.qianbaikuai.account.userinfo.UserInfoManager;
import cn.evralin.qianbaikuai.base.BaseActivity;
import cn.evralin.qianbaikuai.network.dao.BaseJsonDao;
import cn.evralin.qianbaikuai.network.dao.CheckCanApplyDao;
import cn.evralin.qianbaikuai.network.dao.GetSomeUserInfoDao;
import cn.evralin.qianbaikuai.network.dao.ServerResponse;
import cn.evralin.qianbaikuai.network.dao.VolleyListenerHelper;
import cn.evralin.qianbaikuai.network.dao.log.EnterUILogDao;
import cn.evralin.qianbaikuai.network.dao.log.ExitUILogDao;
import cn.evralin.qianbaikuai.network.dao.log.InputLogDao;
import cn.evralin.qianbaikuai.network.dao.log.SubmitLogDao;
import cn.evralin.qianbaikuai.utils.ClearEditTextUtil;
import cn.evralin.qianbaikuai.utils.DatePickDialogUtil;
import cn.evralin.qianbaikuai.utils.LogUtil;
import cn.evralin.qianbaikuai.utils.StringUtil;
import cn.evralin.qianbaikuai.utils.Utility;
import cn.evralin.qianbaikuai.vo.config.Area;
import cn.evralin.qianbaikuai.vo.config.JobIncomeRank;
import cn.evralin.qianbaikuai.vo.config.JobPosition;
import cn.evralin.qianbaikuai.vo.config.SelectableItem;
import cn.evralin.qianbaikuai.vo.profile.Job;
import cn.evralin.qianbaikuai.widget.CustomItemPicker;
import cn.evralin.qianbaikuai.widget.WheelView;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class WorkInfoActivity extends BaseActivity implements View.OnClickListener {
	
	private static final String PAGE = "WorkInfo";
	private EditText comName,comDepart,comAddress;
	private EditText comPhone,comPhoneDis,comPhoneExtension;
	private TextView jobSectorTv, jobPositionTv ;
	private TextView jobIncomeTv;
	private TextView comTime;
	private TextView comAddressSelector;
	private TextView next;
	private TextView save;
	private Area area;
	private JobPosition jobPosition;
	private JobIncomeRank jobIncomeRank;
	private Job job;
	/**
	 * Province, city and district ids, in that order. They are first prepared by initIndex from
	 * the area config, then overwritten by the saved job in bindView, and handed to the address
	 * dialog. save and saveData both read them later.
	 */
	private int[] workAddressSelectedids = new int[3];
	private static final String TAG = WorkInfoActivity.class.getSimpleName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lay_act_auth_work);
		getBaseActivityHelper().init(true, R.string.str_auth_work, null, -1);
		
		// initUI must run first because bindView writes into the views that initUI looks up.
		initUI();
		bindView();
		
		//检测用户信息是否可以申请
		new CheckCanApplyDao(this).getCanApply();
		//工作单位
		ClearEditTextUtil.ClearEditText("WorkInfo", "companyName", this, comName);
		//所在部门
		ClearEditTextUtil.ClearEditText("WorkInfo", "department", this, comDepart);
		//工作详细地址
		ClearEditTextUtil.ClearEditText("WorkInfo", "companyAddr", this, comAddress);
		//区号为输入框时使用
		etOnFocusChange("companyTelArea", comPhoneDis);
		//号码
		etOnFocusChange("companyTel", comPhone);
		//分机号
		etOnFocusChange("companyTelExtNumber", comPhoneExtension);
		
	}
	
	
	/**
	 * isActive is true when some view is active in the input method. The keyboard is then hidden
	 * using comName's window token, which works because every field shares this activity's window.
	 */
	private void closeInputMethod(){
		
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
		boolean isOpen = imm.isActive();
		if (isOpen) {
			imm.hideSoftInputFromWindow(comName.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		
	}
	
	public void initUI(){
		
		comName = (EditText) findViewById(R.id.company);
		comPhone = (EditText) findViewById(R.id.phone);
		comPhoneExtension =  (EditText) findViewById(R.id.phone_extension);
		comPhoneDis = (EditText) findViewById(R.id.phone_dis);
		comDepart = (EditText) findViewById(R.id.workDepart);
		comTime = (TextView) findViewById(R.id.workTime);
		comTime.setOnClickListener(this);
		comAddressSelector = (TextView) findViewById(R.id.work_address);
		comAddressSelector.setOnClickListener(this);
		comAddress = (EditText) findViewById(R.id.work_address_detail);
		jobSectorTv = (TextView) findViewById(R.id.work);
		jobSectorTv.setOnClickListener(this);
		jobPositionTv = (TextView) findViewById(R.id.position);
		jobPositionTv.setOnClickListener(this);
		jobIncomeTv = (TextView) findViewById(R.id.income);
		jobIncomeTv.setOnClickListener(this);
		
		next = (TextView)findViewById(R.id.next);
		save = (TextView)findViewById(R.id.save);
		// needNext becomes true only when cached user info exists and has no contacts. That shows
		// the Next button, which leads on to the contact screen. With no cached user info at all,
		// the flag stays false and the Save button is shown instead.
		boolean needNext = false;
		UserInfo info = UserInfoManager.getInstance().getUserInfo();
		if( info!= null){
			if (info.getContact() != null && info.getContact().size() > 0) {
				needNext = false;
			} else {
				needNext = true;
			}
		
		}
		if(needNext){
			next.setVisibility(View.VISIBLE);
			save.setVisibility(View.GONE);
		}else{
			next.setVisibility(View.GONE);
			save.setVisibility(View.VISIBLE);
		}
		
		
		//隐藏默认必须弹出输入法
		closeInputMethod();
		
	}
	
	public void bindView(){
		
		// Without config, jobPosition, jobIncomeRank and area stay null. onClick then opens no
		// pickers for them, and save skips the sector, position and income ids.
		ConfigInfo configInfo = ConfigInfoManager.getInstance().getConfigInfo();
		if (configInfo != null) {
			this.jobPosition = configInfo.getJobPosition();
			this.jobIncomeRank = configInfo.getJobIncomeRank();
			this.area = configInfo.getArea();
			CustomItemPicker.initIndex(area, workAddressSelectedids);
		}
		
		UserInfo info = UserInfoManager.getInstance().getUserInfo();
		if( info!= null){
			job = info.getJob();
			if(job!=null){
				// Null job fields are shown as empty text so the validators later see "" rather
				// than the word null.
				comName.setText(job.companyName==null? "" :job.companyName);
				comPhoneDis.setText(job.companyTelArea ==null? "" : job.companyTelArea);
				comPhone.setText(job.companyTel ==null? "" : job.companyTel);
				comPhoneExtension.setText(job.companyTelExtNumber ==null? "" : job.companyTelExtNumber);
				comDepart.setText(job.department ==null? "" : job.department);
				comTime.setText(job.hireDate ==null? "" : job.hireDate);
				
				comAddress.setText(job.companyAddr ==null? "" : job.companyAddr);
				workAddressSelectedids[0] = job.companyAddrProvince;
				workAddressSelectedids[1] = job.companyAddrCity;
				workAddressSelectedids[2] = job.companyAddrDistrict;
				// The region label is rebuilt from the saved ids. area may still be null here if
				// config was missing.
				comAddressSelector.setText(CustomItemPicker.getAddressForShow(area, workAddressSelectedids));
			}
			
			if (jobPosition != null && job != null) {
				// The sector name is looked up from the saved category id. The returned text is
				// compared to the placeholder, and on a match both labels are left as the layout
				// has them. Otherwise the sector item is found again by its shown name, and the
				// position name is looked up among that item's children.
				String jobSectorText = SelectableItem.getItemNameFromId(jobPosition.data, job.positionCategoryId);
				if (!jobSectorText.equals("请选择")) {
					jobSectorTv.setText(jobSectorText);
					SelectableItem item = SelectableItem.getChildItemFromName(
							jobPosition.data, jobSectorTv.getText().toString());
					if (item != null && item.children != null
							&& item.children.size() > 0) {
						jobPositionTv.setText(SelectableItem.getItemNameFromId(
								item.children, job.positionId));
					}
				}
			}
			
			// The income label is set from incomeRankId, whatever the lookup returns.
			if (jobIncomeRank != null && job != null) {
				jobIncomeTv.setText(SelectableItem.getItemNameFromId(
						jobIncomeRank.data, job.incomeRankId));
			}
		
		}
		
	}
	
	/**
	 * Each picker preselects the entry whose id matches the current label text. The two leading
	 * strings are the page and field keys passed to the dialog helpers.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.work_address:
			if (area != null) {
				CustomItemPicker.createAddressDialog("WorkInfo", "companyPcd", this, area, workAddressSelectedids, workAddressListener);
			}
			break;
		case R.id.work:
			if (jobPosition != null && jobPosition.data != null) {
				int selectedId = SelectableItem.getItemIdFromString(
						jobPosition.data, jobSectorTv.getText().toString());
				CustomItemPicker.createCustomMenuDialog("WorkInfo", "positionCategoryId", this,
						jobPosition.data, selectedId, sectorListener);
			}
			break;
		case R.id.position:
			if (jobPosition != null && jobPosition.data != null) {
				SelectableItem sector = SelectableItem.getChildItemFromName(
						jobPosition.data, jobSectorTv.getText().toString());
				// A position can only be chosen after a sector. If the sector label matches no
				// item, for example when it still shows the hint, a toast asks for the sector and
				// no dialog opens.
				if (sector == null) {
					Toast.makeText(this,
							R.string.str_input_error_work_cate, Toast.LENGTH_SHORT).show();
					return;
				}
				List<SelectableItem> positionlist = sector.children;
				if (positionlist != null) {
					int selectedId = SelectableItem.getItemIdFromString(
							positionlist, jobPositionTv.getText().toString());
					CustomItemPicker.createCustomMenuDialog("WorkInfo", "positionId", this, 
							positionlist, selectedId, positionListener);
				}
			}
			break;
		case R.id.income:
			if (jobIncomeRank != null && jobIncomeRank.data != null) {
				int selectedId = SelectableItem.getItemIdFromString(
						jobIncomeRank.data, jobIncomeTv.getText().toString());
				CustomItemPicker.createCustomMenuDialog("WorkInfo", "incomeRankId", this, 
						jobIncomeRank.data, selectedId,
						incomeListener);
			}
			break;
		case R.id.workTime:
			String initStartDateTime;
			// An empty label, or one shorter than six characters, starts the picker at a fixed
			// six-character default. A label like "201305" or longer is passed through unchanged.
			if(TextUtils.isEmpty(comTime.getText().toString())||comTime.getText().toString().length() < 6){
				initStartDateTime = "201305";
			}else{
				initStartDateTime = comTime.getText().toString();
			}
			LogUtil.i(TAG, "initStartDateTime="+initStartDateTime);
			DatePickDialogUtil dateTimePicKDialog = new DatePickDialogUtil(
					WorkInfoActivity.this, initStartDateTime);
			dateTimePicKDialog.dateTimePicKDialog("WorkInfo", "hireDate", WorkInfoActivity.this, comTime);
			break;

		default:
			break;
		}
	}

	/**
	 * Choosing a sector resets the position to the hint text. Positions are children of one
	 * sector, so an old position name would not be found among the new sector's children.
	 */
	private WheelView.OnWheelViewListener sectorListener = new WheelView.OnWheelViewListener() {
		public void onSelected(int selectedIndex, SelectableItem jobSector) {
			jobSectorTv.setText(jobSector.getNameForShow());
			jobPositionTv.setText(R.string.str_default_selectable_hint);
		}
	};
	
	private WheelView.OnWheelViewListener positionListener = new WheelView.OnWheelViewListener() {
		public void onSelected(int selectedIndex, SelectableItem jobPosition) {
			jobPositionTv.setText(jobPosition.getNameForShow());
		}
	};

	private WheelView.OnWheelViewListener incomeListener = new WheelView.OnWheelViewListener() {
		public void onSelected(int selectedIndex, SelectableItem jobIncomeRank) {
			jobIncomeTv.setText(jobIncomeRank.getNameForShow());
		}
	};
	
	private CustomItemPicker.DialogListener workAddressListener = new CustomItemPicker.DialogListener(){
		@Override
		public void OnItemSelected(int[] selectedItem , String result) {
			comAddressSelector.setText(result);
		}
	};
	/**
	 * 注册我的工作界面网络返回监听
	 * */
	private VolleyListenerHelper nextListener = new VolleyListenerHelper() {
		
		@Override
		public void handleSuccess(JSONObject oriData, ServerResponse response) {
			hideBaseProgressBar();
			if (response.isSuccess) {
				//刷新缓存中的userInfo
				GetSomeUserInfoDao dao = new GetSomeUserInfoDao(null);
				dao.getUserInfo("withJob", "withCreditAmount");
				Toast.makeText(AppContext.getContext(), R.string.str_save_ok, Toast.LENGTH_SHORT)
				.show();
		        saveData();	
		        Intent intent = new Intent(WorkInfoActivity.this, ContactInfoActivity.class);
		        intent.putExtra("needNext", true);
		        startActivity(intent);
		        finish();
			}
		}
		
		@Override
		public void handleFail(VolleyError error) {
			hideBaseProgressBar();
		}
	};
	
	
	/**
	 * 注册我的工作界面网络返回监听
	 * */
	private VolleyListenerHelper listener = new VolleyListenerHelper() {
		
		@Override
		public void handleSuccess(JSONObject oriData, ServerResponse response) {
			hideBaseProgressBar();
			if (response.isSuccess) {
				//刷新缓存中的userInfo
				GetSomeUserInfoDao dao = new GetSomeUserInfoDao(null);
				dao.getUserInfo("withJob", "withCreditAmount");
				Toast.makeText(AppContext.getContext(), R.string.str_save_ok, Toast.LENGTH_SHORT)
				.show();
		        saveData();	
		        setResult(RESULT_OK);
		        finish();
			}
		}
		
		@Override
		public void handleFail(VolleyError error) {
			hideBaseProgressBar();
		}
	};

	/**
	 * The checks run in a fixed order, and the first one that fails shows its toast and returns
	 * false, so only one error appears at a time. The picker fields are checked on their label
	 * text with isMatchSelectableItem.
	 */
	private boolean checkInputValid() {
		if (!(StringUtil.isMatchComName(comName.getText().toString()))) {
			Toast.makeText(this, R.string.str_input_error_comName,
					Toast.LENGTH_SHORT).show();
			return false;
		}
		if (!(StringUtil.isMatchComTelArea(comPhoneDis.getText().toString()))) {
			Toast.makeText(this, R.string.str_input_error_comPhoneDis,
					Toast.LENGTH_SHORT).show();
			return false;
		}
		if (!(StringUtil.isMatchComTel(comPhone.getText().toString()))) {
			Toast.makeText(this, R.string.str_input_error_comPhone,
					Toast.LENGTH_SHORT).show();
			return false;
		}
		if (!(StringUtil.isMatchComTelExtension(comPhoneExtension.getText()
				.toString()))) {
			Toast.makeText(this, R.string.str_input_error_comPhoneExtension,
					Toast.LENGTH_SHORT).show();
			return false;
		}
		if (!(StringUtil.isMatchSelectableItem(jobSectorTv.getText()
				.toString()))) {
			Toast.makeText(this, R.string.str_input_error_work_cate,
					Toast.LENGTH_SHORT).show();
			return false;
		}
		if (!(StringUtil.isMatchSelectableItem(jobPositionTv.getText()
				.toString()))) {
			Toast.makeText(this, R.string.str_input_error_work_position,
					Toast.LENGTH_SHORT).show();
			return false;
		}
		if (!(StringUtil.isMatchSelectableItem(jobIncomeTv.getText().toString()))) {
			Toast.makeText(this, R.string.str_input_error_work_income,
					Toast.LENGTH_SHORT).show();
			return false;
		}
		if (!(StringUtil.isMatchComDepart(comDepart.getText()
				.toString()))) {
			Toast.makeText(this, R.string.str_input_error_work_depart,
					Toast.LENGTH_SHORT).show();
			return false;
		}
		if (!(StringUtil.isMatchComTime(comTime.getText()
				.toString()))) {
			Toast.makeText(this, R.string.str_input_error_work_time,
					Toast.LENGTH_SHORT).show();
			return false;
		}
		if (!(StringUtil.isMatchSelectableItem(comAddressSelector.getText()
				.toString()))) {
			Toast.makeText(this, R.string.str_input_error_comLocation,
					Toast.LENGTH_SHORT).show();
			return false;
		}
		if (!StringUtil.isMatchAddress(comAddress.getText().toString())) {
			Toast.makeText(this, R.string.str_input_error_comAddress,
					Toast.LENGTH_SHORT).show();
			return false;
		}

		return true;
	}
	/**
	 * These ids are set inside save and read later by saveData when the response arrives. They
	 * stay 0 if the config lists were missing.
	 */
	private  int sectorId = 0, positionId = 0, incomeRankId = 0;
	/**
	 * 下一步
	 * @param view
	 */
	public void OnNext(View view) {
		// Next and Save share one path; the flag only chooses which response listener handles the
		// result.
		boolean needNext = true;
		save(needNext);
	}
	/**
	 * 保存按钮
	 * @param view
	 */
	public void OnSave(View view) {
		boolean needNext = false;
		save(needNext);
	}
	
	/**
	 * Nothing is sent unless every field passes checkInputValid. The submit log is then recorded,
	 * and the common request map is filled with the raw text of each field.
	 */
	private void save(boolean needNext){
		if (checkInputValid()) {
			
			//Submit Log
			new SubmitLogDao(this).getSubmitLog("WorkInfo", "saveJob");
			HashMap<String, Object> params = Utility.getRequestCommonInfoMap();
			params.put("companyName", comName.getText().toString());
			params.put("companyTelArea", comPhoneDis.getText().toString());
			params.put("companyTel", comPhone.getText().toString());
			params.put("companyTelExtNumber", comPhoneExtension.getText()
					.toString());
			params.put("department", comDepart.getText().toString());
			params.put("hireDate", comTime.getText().toString());
			params.put("companyAddr", comAddress.getText().toString());
			
			// Ids come from a reverse lookup of the label text. If the sector label shows an
			// item's name, that item's id is sent, and the sector found by that id supplies the
			// child list used to resolve the position label.
			if (jobPosition != null) {
				sectorId = SelectableItem.getItemIdFromString(jobPosition.data,
						jobSectorTv.getText().toString());
				params.put("positionCategoryId", sectorId);
				List<SelectableItem> positionlist = SelectableItem
						.getChildItemFromId(jobPosition.data, sectorId).children;
				positionId = SelectableItem.getItemIdFromString(positionlist,
						jobPositionTv.getText().toString());
				params.put("positionId", positionId);
			}
			
			if (jobIncomeRank != null) {
				incomeRankId = SelectableItem.getItemIdFromString(
						jobIncomeRank.data, jobIncomeTv.getText().toString());
				params.put("incomeRankId", incomeRankId);
			}
			
			// The address ids are sent straight from workAddressSelectedids, so the picked region
			// must end up in this array. workAddressListener only updates the label.
			params.put("companyAddrProvince", workAddressSelectedids[0]);
			params.put("companyAddrCity", workAddressSelectedids[1]);
			params.put("companyAddrDistrict", workAddressSelectedids[2]);
			
			
			// Both branches post the same params to the same endpoint; only the listener differs.
			BaseJsonDao dao = null;
			if(needNext){
				dao = new BaseJsonDao(
						"https://api.lender.example/userproduct/api/3.0.0/job/saveJob",
						Request.Method.POST, true, nextListener,
						params);
			}else{
				dao = new BaseJsonDao(
						"https://api.lender.example/userproduct/api/3.0.0/job/saveJob",
						Request.Method.POST, true, listener,
						params);
			}
			// The request starts before the progress bar appears, and each listener hides it again
			// on success or failure.
			dao.requestDataAsync();
			showBaseProgressBar();
		}
	}

	/**
	 * 将个人信息保存到缓存中
	 * */
	private void saveData(){
		// With no cached user info, nothing is stored. A missing Job is created so the first save
		// still reaches the cache.
		UserInfo info =UserInfoManager.getInstance().getUserInfo();
		if(info != null){
			Job j = info.getJob();
			if(j == null){
				j  = new Job();
			}
			j.companyName = comName.getText().toString();
			j.companyTelArea = comPhoneDis.getText().toString();
			j.companyTel = comPhone.getText().toString();
			j.companyTelExtNumber = comPhoneExtension.getText()
					.toString() == null ? " " : comPhoneExtension.getText().toString();
			j.department = comDepart.getText().toString();
			j.hireDate = comTime.getText().toString();
			
			j.companyAddr = comAddress.getText().toString();
			
			j.companyAddrProvince = workAddressSelectedids[0];
			j.companyAddrCity = workAddressSelectedids[1];
			j.companyAddrDistrict = workAddressSelectedids[2];
			// These ids are the values computed during the last save call, not values read again
			// from the labels.
			j.positionId = positionId;
			j.positionCategoryId= sectorId;
			j.incomeRankId = incomeRankId;
			info.setJob(j);
			
			// The updated Job is persisted to the database as well as set on the cached user info.
			UserInfo.saveValue2DB(j);
		}
	}
	
	/**
	 * The input log fires each time the field loses focus, so a field visited several times is
	 * logged several times. opName is the field key sent with that log.
	 */
	private void etOnFocusChange(final String opName,EditText et){
		et.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
					if(!hasFocus){
						//Input Log
						new InputLogDao(
								WorkInfoActivity.this).getInputLog("WorkInfo", opName);
					}
			}
		});
	}
	
	 
	@Override
	protected void onResume() {
		super.onResume();
		//Enter Log
		new EnterUILogDao(this).getEnterUILog(PAGE);
	};
	
	@Override
	public void finish() {
		super.finish();
		//Exit Log
		new ExitUILogDao(this).getExitUILog(PAGE);
	}
	

}
