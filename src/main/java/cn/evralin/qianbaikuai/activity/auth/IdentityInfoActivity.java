/*
 * Collects and submits the user's identity profile: real name, ID card number, household and
 * residential addresses, school, education, marital status and the QQ account. onCreate looks up
 * the views, then bindView fills them from the cached ConfigInfo and UserInfo. The picker
 * listeners only change label text, and save later turns that text back into ids. save validates
 * the form with checkInputValid and posts it asynchronously. On success, saveData mirrors the form
 * into the cached UserInfo and the database, and the screen then either moves on to
 * WorkInfoActivity or returns RESULT_OK. cardName and cardId hold the raw stored values, while the
 * name and ID fields show formatted versions of them.
 */
package cn.evralin.qianbaikuai.activity.auth;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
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
import cn.evralin.qianbaikuai.network.dao.GetUserInfoDao;
import cn.evralin.qianbaikuai.network.dao.ServerResponse;
import cn.evralin.qianbaikuai.network.dao.VolleyListenerHelper;
import cn.evralin.qianbaikuai.network.dao.log.EnterUILogDao;
import cn.evralin.qianbaikuai.network.dao.log.ExitUILogDao;
import cn.evralin.qianbaikuai.network.dao.log.SubmitLogDao;
import cn.evralin.qianbaikuai.utils.ClearEditTextUtil;
import cn.evralin.qianbaikuai.utils.LogUtil;
import cn.evralin.qianbaikuai.utils.StringUtil;
import cn.evralin.qianbaikuai.utils.Utility;
import cn.evralin.qianbaikuai.vo.config.Area;
import cn.evralin.qianbaikuai.vo.config.EduDegree;
import cn.evralin.qianbaikuai.vo.config.MarryStatus;
import cn.evralin.qianbaikuai.vo.config.SelectableItem;
import cn.evralin.qianbaikuai.vo.profile.Address;
import cn.evralin.qianbaikuai.vo.profile.HouseholdAddress;
import cn.evralin.qianbaikuai.vo.profile.Qq;
import cn.evralin.qianbaikuai.vo.profile.Realname;
import cn.evralin.qianbaikuai.vo.profile.User;
import cn.evralin.qianbaikuai.widget.CustomItemPicker;
import cn.evralin.qianbaikuai.widget.WheelView;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONObject;

public class IdentityInfoActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Log tag used by the LogUtil calls in bindView and save.
     */
    private static final String TAG = IdentityInfoActivity.class.getSimpleName();
    /**
     * Page key passed to ClearEditTextUtil, both picker dialog builders, and the enter, exit and
     * submit log DAOs.
     */
    private static final String PAGE = "IdentityInfo";

    private EditText name;
    private EditText idCard;
    private TextView identify_num_tips;
    private TextView liveAddress;
    private EditText liveAddressDetail;
    private TextView homeAddress;
    private EditText homeAddressDetail;
    private TextView education;
    private TextView marriage;
    private EditText school;
    private EditText QQ;
    private TextView next;
    private TextView save;

    private User user;
    private Realname realname;
    private Address address;
    private HouseholdAddress householdAddress;
    private EduDegree eduDegree;
    private MarryStatus marryStatus;
    private Qq qq;
    private Area area;

    /**
     * Holds the residential province, city and district ids in that order, which save sends as
     * address.province, address.city and address.district. bindView seeds the array from the area
     * config and then overwrites it with a stored address when one exists.
     */
    private int[] liveAddressSelectedids = new int[3];
    private int[] homeAddressSelectedids = new int[3];
    /**
     * Raw ID number from the loaded realname record. A null value means save and saveData use the
     * ID field's text instead, and save sets it to null once that text no longer matches the
     * formatted stored value.
     */
    private String cardId = null;
    /**
     * Raw real name from the loaded realname record, with the same null rule as cardId.
     */
    private String cardName = null;
    /**
     * Set only by bindView; save and saveData read the school field's text instead.
     */
    private String eduSchool = null;
    /**
     * Set only by bindView; save and saveData read the QQ field's text instead.
     */
    private String account = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must run before initUI, whose findViewById calls need the layout. initUI
        // must run before bindView, which writes into those views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_act_auth_identity);
        getBaseActivityHelper().init(true, R.string.str_auth_id, null, -1);

        initUI();
        bindView();

        new CheckCanApplyDao(this).getCanApply();

        // Each clear helper is registered under the same key that save uses for that field's
        // request parameter, for example "qq" and "address.address".
        ClearEditTextUtil.ClearEditText(PAGE, "eduSchool", this, school);
        ClearEditTextUtil.ClearEditText(PAGE, "qq", this, QQ);
        ClearEditTextUtil.ClearEditText(PAGE, "realname", this, name);
        ClearEditTextUtil.ClearEditText(PAGE, "cardId", this, idCard);
        ClearEditTextUtil.ClearEditText(PAGE, "address.address", this, liveAddressDetail);
        ClearEditTextUtil.ClearEditText(PAGE, "householdAddress.address", this, homeAddressDetail);
    }

    /**
     * Looks up the views, attaches the ID watcher and click listeners, and shows exactly one of
     * the Next or Save buttons.
     */
    public void initUI() {
        name = (EditText) findViewById(R.id.name);
        idCard = (EditText) findViewById(R.id.id_card_num);
        idCard.addTextChangedListener(new myText());
        identify_num_tips = (TextView) findViewById(R.id.identify_num_tips);
        education = (TextView) findViewById(R.id.education);
        education.setOnClickListener(this);
        marriage = (TextView) findViewById(R.id.marriage);
        marriage.setOnClickListener(this);
        homeAddress = (TextView) findViewById(R.id.home_address);
        homeAddress.setOnClickListener(this);
        homeAddressDetail = (EditText) findViewById(R.id.home_address_detail);
        homeAddressDetail.clearFocus();
        liveAddress = (TextView) findViewById(R.id.live_address);
        liveAddress.setOnClickListener(this);
        liveAddressDetail = (EditText) findViewById(R.id.live_address_detail);
        liveAddressDetail.clearFocus();
        school = (EditText) findViewById(R.id.school);
        QQ = (EditText) findViewById(R.id.QQ);

        next = (TextView) findViewById(R.id.next);
        save = (TextView) findViewById(R.id.save);

        //判断是否显示下一步
        boolean needNext = false;
        // Next is shown only when a cached UserInfo exists and its job record, hire date or hire
        // date text is missing. For example, a hireDate of "" has length 0, so Next is shown. With
        // no cached UserInfo, needNext stays false and Save is shown.
        UserInfo info = UserInfoManager.getInstance().getUserInfo();
        if (info != null){
            if (info.getJob() == null || info.getJob().hireDate == null || info.getJob().hireDate.length() == 0)
                needNext = true;
            else
                needNext = false;
        }

        // The Next button leads to save(true) through OnNext, and the Save button to save(false)
        // through OnSave.
        if(needNext){
            next.setVisibility(View.VISIBLE);
            save.setVisibility(View.GONE);
        }else{
            next.setVisibility(View.GONE);
            save.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the form from the cached config and user records. Config is read first because area,
     * eduDegree and marryStatus are needed to turn stored ids into display text. If either cache
     * is null, the matching part of the form stays as the layout left it.
     */
    public void bindView() {
        ConfigInfo configInfo = ConfigInfoManager.getInstance().getConfigInfo();
        LogUtil.i(TAG, "configInfo="+configInfo);
        if (configInfo != null) {
            eduDegree = configInfo.getEduDegree();
            marryStatus = configInfo.getMarryStatus();
            area = configInfo.getArea();
            // Seeds both id arrays from area, so they hold values even when the user has no stored
            // address. The stored ids below replace these values.
            CustomItemPicker.initIndex(area,homeAddressSelectedids);
            CustomItemPicker.initIndex(area,liveAddressSelectedids);
        }

        UserInfo info = UserInfoManager.getInstance().getUserInfo();
        if (info != null) {
            address = info.getAddress();
            householdAddress = info.getHouseholdAddress();

            if (householdAddress != null) {
                homeAddressSelectedids[0] = householdAddress.province;
                homeAddressSelectedids[1] = householdAddress.city;
                homeAddressSelectedids[2] = householdAddress.district;
                if (householdAddress != null) {
                    homeAddress.setText(CustomItemPicker.getAddressForShow(area, homeAddressSelectedids));
                }
                homeAddressDetail.setText(householdAddress.address);
            }

            realname = info.getRealname();
            if (realname != null) {
                // The fields show the formatted name and ID, while the raw values go into cardName
                // and cardId. This is why save compares the field text against the formatted form
                // of the stored value to detect an edit.
                name.setText(StringUtil.formatNameForShow(realname.realname));
                idCard.setText(StringUtil.formatIdCardForShow(realname.cardId));
                cardId = realname.cardId;
                cardName = realname.realname;

                // A status of 1 locks the name and ID fields. Any other status leaves them
                // editable.
                if (realname.status == 1) {
                    // auth success
                    name.setEnabled(false);
                    idCard.setEnabled(false);
                    name.setFocusable(false);
                    idCard.setFocusable(false);
                } else {
                    name.setEnabled(true);
                    idCard.setEnabled(true);
                }
            }

            user = info.getUser();

            if (user != null) {
                if (user.eduSchool != null) {
                    eduSchool = user.eduSchool;
                    school.setText(eduSchool);
                } else {
                    school.setText("");
                }

                if (eduDegree != null) {
                    // When the looked-up name equals this literal, the education label keeps its
                    // layout text instead of showing it.
                    String educationText = SelectableItem.getItemNameFromId(eduDegree.data, user.eduDegree);
                    if (!educationText.equals("请选择"))
                        education.setText(educationText);
                }

                if (marryStatus != null) {
                    String marriageText = SelectableItem.getItemNameFromId(marryStatus.data, user.marryStatus);
                    if (!marriageText.equals("请选择"))
                        marriage.setText(marriageText);
                }
            }

            //居住信息
            if (address != null) {
                liveAddressSelectedids[0] = address.province;
                liveAddressSelectedids[1] = address.city;
                liveAddressSelectedids[2] = address.district;
                if (address != null) {
                    liveAddress.setText(CustomItemPicker.getAddressForShow(area, liveAddressSelectedids));
                }
                liveAddressDetail.setText(address.address);
            }
            //qq信息
            qq = info.getQq();
            // A null account is shown as an empty field.
            if (qq != null) {
                account = qq.account;
                QQ.setText(account == null ? "" : account);
            }
        }
    }

    //id card input listener
    private class myText implements TextWatcher{

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Hides the length tip when each edit starts. afterTextChanged decides whether it
            // shows again.
            identify_num_tips.setVisibility(View.GONE);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (idCard.getText().toString() != null){
                // After trimming, only exactly 18 characters hide the tip. For example, a
                // 17-character entry shows it, and 18 characters followed by a space hide it.
                if (idCard.getText().toString().trim().length() != 18)
                    identify_num_tips.setVisibility(View.VISIBLE);
                else
                    identify_num_tips.setVisibility(View.GONE);
            }
        }
    }

    //menu窗口
    private WheelView.OnWheelViewListener educationListener = new WheelView.OnWheelViewListener() {

        @Override
        public void onSelected(int selectedIndex, SelectableItem item) {
            // Only the label changes. save and saveData get the education id back from this text
            // with getItemIdFromString, so the label is the only record of the choice.
            education.setText(item.getNameForShow());
        }
    };

    private WheelView.OnWheelViewListener marriageListener = new WheelView.OnWheelViewListener() {

        @Override
        public void onSelected(int selectedIndex, SelectableItem item) {
            // Only the label changes. The marital status id is taken from this text again at save
            // time.
            marriage.setText(item.getNameForShow());
        }
    };

    //地址选择窗口
    private CustomItemPicker.DialogListener liveListener = new CustomItemPicker.DialogListener(){

        @Override
        public void OnItemSelected(int[] selectedItem, String result) {
            // Only the displayed text is set here. save reads the province, city and district from
            // liveAddressSelectedids, which this listener does not write.
            liveAddress.setText(result);
        }
    };

    private CustomItemPicker.DialogListener homeListener = new CustomItemPicker.DialogListener() {

        @Override
        public void OnItemSelected(int[] selectedItem, String result) {
            // Only the displayed text is set here. save reads the ids from homeAddressSelectedids,
            // which this listener does not write.
            homeAddress.setText(result);
        }
    };

    @Override
    public void onClick(View v) {
        // The address views are matched by id, and education and marriage by view identity. Each
        // dialog opens only when its config data is loaded; otherwise the click does nothing.
        if (v.getId() == R.id.home_address){
            //户籍地址
            if (area != null) {
                CustomItemPicker.createAddressDialog(PAGE, "householdAddress.pcd", this, area, homeAddressSelectedids, homeListener);
            }
        }else if(v == education){
            //最高学历
            if (eduDegree != null && eduDegree.data != null) {
                // Maps the current label text back to an id, so the dialog opens on the current
                // choice.
                int selectedId = SelectableItem.getItemIdFromString(eduDegree.data, education.getText().toString());
                CustomItemPicker.createCustomMenuDialog(PAGE, "eduDegree", this, eduDegree.data, selectedId, educationListener);
            }
        }else if(v == marriage){
            //婚姻状况
            if (marryStatus != null && marryStatus.data != null) {
                int selectedId = SelectableItem.getItemIdFromString(marryStatus.data, marriage.getText().toString());
                CustomItemPicker.createCustomMenuDialog(PAGE, "marryStatus", this, marryStatus.data, selectedId, marriageListener);
            }
        }else if(v.getId() == R.id.live_address){
            //居住地址
            if (area != null) {
                CustomItemPicker.createAddressDialog(PAGE, "address.pcd", this, area, liveAddressSelectedids, liveListener);
            }
        }
    }

    /**
     * Public with a View parameter so it can serve as a click handler. Saves, then returns to the
     * caller.
     */
    public void OnSave(View view) {
        boolean needNext = false;
        save(needNext);
    }

    /**
     * Public with a View parameter so it can serve as a click handler. Saves, then continues to
     * WorkInfoActivity.
     */
    public void OnNext(View view) {
        boolean needNext = true;
        save(needNext);
    }

    private void save(boolean needNext) {
        // A field whose text no longer shows the stored value was edited: its text is checked and
        // sent instead.
        if (!name.getText().toString().equals(StringUtil.formatNameForShow(cardName))) cardName = null;
        if (!idCard.getText().toString().equals(StringUtil.formatIdCardForShow(cardId))) cardId = null;
        // When a check fails, checkInputValid has already shown its toast, and nothing is logged
        // or sent.
        if (checkInputValid()) {

            // The submit log is sent before the request, so it is recorded even if the save later
            // fails.
            new SubmitLogDao(this).getSubmitLog(PAGE, "saveIdentityAll");
            //传入参数
            HashMap<String, Object> params = Utility.getRequestCommonInfoMap();
            // While the fields still show a loaded realname record, the stored cardName and cardId
            // are sent, not the field text, because the fields only hold the display-formatted
            // values. Field text is sent when no record existed or the field was edited.
            params.put("realname", cardName == null ? name.getText().toString() : cardName);
            params.put("cardId", cardId == null ? idCard.getText().toString() : cardId);
            // The address ids come from the arrays as they stand, not from the label text.
            params.put("householdAddress.province", homeAddressSelectedids[0]);
            params.put("householdAddress.city", homeAddressSelectedids[1]);
            params.put("householdAddress.district", homeAddressSelectedids[2]);
            params.put("householdAddress.address", homeAddressDetail.getText().toString());
            params.put("eduSchool", school.getText().toString());
            // Without loaded config, eduDegree and marryStatus are left out of the request.
            if (eduDegree != null)
                params.put("eduDegree", SelectableItem.getItemIdFromString(eduDegree.data, education.getText().toString()));
            if (marryStatus != null)
                params.put("marryStatus", SelectableItem.getItemIdFromString(marryStatus.data, marriage.getText().toString()));
            params.put("address.province", liveAddressSelectedids[0]);
            params.put("address.city", liveAddressSelectedids[1]);
            params.put("address.district", liveAddressSelectedids[2]);
            params.put("address.address", liveAddressDetail.getText().toString());
            params.put("qq", QQ.getText().toString());
            LogUtil.i(TAG,"params="+params);

            BaseJsonDao dao;
            // Both branches post to the same endpoint with the same params. Only the success
            // listener differs, and that decides where the screen goes next.
            if(needNext){
                dao = new BaseJsonDao("https://api.lender.example/userproduct/api/3.0.0/user/saveIdentityAllV2", Method.POST, true, nextListener, params);
            }else{
                dao = new BaseJsonDao("https://api.lender.example/userproduct/api/3.0.0/user/saveIdentityAllV2", Method.POST, true, listener, params);
            }

            // The progress bar shown here is hidden by whichever listener runs, on success, on a
            // failed response or on a network error.
            dao.requestDataAsync();
            showBaseProgressBar();
        }
    }

    /**
     * Runs the checks in form order and stops at the first failure, showing that field's toast.
     * The name and ID checks pass when either the field text or the stored raw value matches, so
     * an unedited formatted display still passes through cardName or cardId.
     */
    private boolean checkInputValid() {
        if (!StringUtil.isMatchIdCardName(name.getText().toString()) && !StringUtil.isMatchIdCardName(cardName)) {
            Toast.makeText(this, R.string.str_input_error_idcardname, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!StringUtil.isMatchIdCard(idCard.getText().toString()) && !StringUtil.isMatchIdCard(cardId)) {
            Toast.makeText(this, R.string.str_input_error_idcard, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!StringUtil.isMatchSelectableItem(homeAddress.getText().toString())) {
            Toast.makeText(this, R.string.str_input_error_home_location, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!StringUtil.isMatchAddress(homeAddressDetail.getText().toString())) {
            Toast.makeText(this, R.string.str_input_error_home_address, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!StringUtil.isMatchSchool(school.getText().toString())) {
            Toast.makeText(this, R.string.str_input_error_school, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!StringUtil.isMatchSelectableItem(education.getText().toString())) {
            Toast.makeText(this, R.string.str_input_error_education, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!StringUtil.isMatchSelectableItem(marriage.getText().toString())) {
            Toast.makeText(this, R.string.str_input_error_marriage, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!StringUtil.isMatchSelectableItem(liveAddress.getText().toString())) {
            Toast.makeText(this, R.string.str_input_error_live_location, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!StringUtil.isMatchAddress(liveAddressDetail.getText().toString())) {
            Toast.makeText(this, R.string.str_input_error_live_address, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!StringUtil.isMatchQQ(QQ.getText().toString())) {
            Toast.makeText(this, R.string.str_input_error_qq, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    private VolleyListenerHelper nextListener = new VolleyListenerHelper(){

        @Override
        public void handleSuccess(JSONObject oriData, ServerResponse response)
        {
            hideBaseProgressBar();
            // A response that is not successful only hides the progress bar; the form stays open
            // for another try.
            if(response.isSuccess){
                Toast.makeText(AppContext.getContext(), R.string.str_save_ok, Toast.LENGTH_SHORT).show();
                // The refresh request is issued before saveData. saveData writes the local cache
                // and database straight away, without waiting for that response.
                new GetUserInfoDao(null).getUserInfo(); //更新UserInfo
                saveData();

                // Continues the flow with needNext set, then finishes this screen so going back
                // does not return to it.
                Intent intent = new Intent(IdentityInfoActivity.this, WorkInfoActivity.class);
                intent.putExtra("needNext", true);
                startActivity(intent);
                finish();
            }
        }

        @Override
        public void handleFail(VolleyError error)
        {
            hideBaseProgressBar();
        }
    };

    private VolleyListenerHelper listener = new VolleyListenerHelper(){

        @Override
        public void handleSuccess(JSONObject oriData, ServerResponse response)
        {
            hideBaseProgressBar();
            if(response.isSuccess){
                Toast.makeText(AppContext.getContext(), R.string.str_save_ok, Toast.LENGTH_SHORT).show();
                new GetUserInfoDao(null).getUserInfo(); //更新UserInfo
                saveData();

                // Lets the caller know the profile was saved before this screen closes.
                setResult(RESULT_OK);
                finish();
            }
        }

        @Override
        public void handleFail(VolleyError error)
        {
            hideBaseProgressBar();
        }
    };

    /**
     * Copies the submitted values into the cached UserInfo and the database, creating each record
     * object when it is missing. The values are derived exactly as in save, so the cache matches
     * the request. Nothing is written when no UserInfo is cached.
     */
    private void saveData() {
		// update cached user info and db
    	UserInfo info = UserInfoManager.getInstance().getUserInfo();
    	if (info != null) {
    		User user = info.getUser();
    	
	    	if (user == null) {
	    		user = new User();
	    	}
	    	
	    	if (eduDegree != null)
                user.eduDegree = SelectableItem.getItemIdFromString(eduDegree.data, education.getText().toString());
            if (marryStatus != null)
                user.marryStatus = SelectableItem.getItemIdFromString(marryStatus.data, marriage.getText().toString());
            user.eduSchool = school.getText().toString();
	    	
	    	info.setUser(user);
	    	UserInfo.saveValue2DB(user);
	    	
	    	Realname realname = info.getRealname();
	    	
	    	if (realname == null) {
	    		realname = new Realname();
	    	}
            // Once status is 1, the next bindView locks the name and ID fields.
            realname.status = 1; // auth ok
            // Same choice as the request parameters: the stored raw value when the field was not
            // edited, otherwise the field text.
            realname.realname = cardName == null ? name.getText().toString() : cardName;
            realname.cardId = cardId == null ? idCard.getText().toString() : cardId;
	    	
	    	info.setRealname(realname);
	    	UserInfo.saveValue2DB(realname);
	    	
	    	HouseholdAddress householdAddress = info.getHouseholdAddress();
	    	
	    	if (householdAddress == null) {
	    		householdAddress = new HouseholdAddress();
	    	}
	    	
	    	// Uses the id arrays, as the request did, so the cached household address matches what
	    	// was sent.
	    	householdAddress.province = homeAddressSelectedids[0];
	    	householdAddress.city = homeAddressSelectedids[1];
	    	householdAddress.district = homeAddressSelectedids[2];
	    	householdAddress.address = homeAddressDetail.getText().toString();
	    	
	    	info.setHouseholdAddress(householdAddress);
	    	UserInfo.saveValue2DB(householdAddress);
	    	
	    	Address address = info.getAddress();
	    	
	    	if (address == null) {
	    		address = new Address();
	    	}
	    	
	    	address.province = liveAddressSelectedids[0];
	    	address.city = liveAddressSelectedids[1];
	    	address.district = liveAddressSelectedids[2];
	    	address.address = liveAddressDetail.getText().toString();
	    	
	    	info.setAddress(address);
	    	UserInfo.saveValue2DB(address);

	    	Qq qq = info.getQq();
	    	
	    	if (qq == null) {
	    		qq = new Qq();
	    	}
	    	
	    	// The field text is stored even when it is empty.
	    	qq.account = QQ.getText().toString();
	    	
	    	info.setQq(qq);
	    	UserInfo.saveValue2DB(qq);
    	}
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
        // An enter log is sent every time the screen comes to the foreground, including after
        // returning from a picker or another screen.
        new EnterUILogDao(this).getEnterUILog(PAGE);
    }
    
    @Override
    public void finish() {
    	// The exit log is sent after super.finish on every call, including the finish calls made
    	// by both success listeners.
    	super.finish();
    	new ExitUILogDao(this).getExitUILog(PAGE);
    }
}
