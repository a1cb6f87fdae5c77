/*
 * Fills the form from the cached config and UserInfo on create. A tap on a relationship opens a
 * wheel picker, and a tap on import launches the phone picker, whose result fills the row whose
 * index equals the request code. Save or Next validates both rows, builds a JSON array and posts
 * it. On success the accepted contacts go into the cached UserInfo and its row, a fresh UserInfo
 * is requested, and the page either moves to the photo step or returns to its caller. Page entry,
 * exit, import taps and submits are each reported through separate log requests.
 */
package cn.evralin.qianbaikuai.activity.auth;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.evralin.qianbaikuai.AppContext;
import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.account.AccountUtils;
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
import cn.evralin.qianbaikuai.network.dao.log.ButtonLogDao;
import cn.evralin.qianbaikuai.network.dao.log.EnterUILogDao;
import cn.evralin.qianbaikuai.network.dao.log.ExitUILogDao;
import cn.evralin.qianbaikuai.network.dao.log.SubmitLogDao;
import cn.evralin.qianbaikuai.utils.ClearEditTextUtil;
import cn.evralin.qianbaikuai.utils.LogUtil;
import cn.evralin.qianbaikuai.utils.SharedPreferencesUtil;
import cn.evralin.qianbaikuai.utils.StringUtil;
import cn.evralin.qianbaikuai.utils.Utility;
import cn.evralin.qianbaikuai.vo.config.ContactRelationship;
import cn.evralin.qianbaikuai.vo.config.SelectableItem;
import cn.evralin.qianbaikuai.vo.profile.Contact;
import cn.evralin.qianbaikuai.widget.CustomItemPicker;
import cn.evralin.qianbaikuai.widget.WheelView;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contacts step of the auth flow: two contacts (a usual contact and an emergency contact), each
 * with a relationship from the contactRelationship config, a name and a mobile number, typed or
 * imported from the address book. They are saved in one request; Next then continues to
 * TakePhotoActivity, Save returns RESULT_OK to the caller.
 */
public class ContactInfoActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = ContactInfoActivity.class.getSimpleName();
    private static final String PAGE = "ContactInfo";
    private static final int CONTACT_COUNT = 2;
    /** Request codes of the address book picker are the contact indexes. */
    private static final int PICK_CONTACT = 0;
    private static final int PICK_EMER_CONTACT = 1;
    /** Per contact: the label used in messages and the pref recording an address book import. */
    private static final String[] CONTACT_LABELS = {"联系人", "紧急联系人"};
    /**
     * Indexed like the views: 0 for the usual contact, 1 for the emergency contact.
     */
    private static final String[] IMPORT_KEYS = {SharedPreferencesUtil.KEY_IMPORT_CONTACT,
            SharedPreferencesUtil.KEY_IMPORT_EMER_CONTACT};

    private TextView[] relationships = new TextView[CONTACT_COUNT];
    private EditText[] names = new EditText[CONTACT_COUNT];
    private EditText[] phones = new EditText[CONTACT_COUNT];
    private TextView next;
    private TextView save;

    private ContactRelationship contactRelationship;
    /** The contacts last sent, stored locally once the server accepts them. */
    private ArrayList<Contact> sentContacts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_act_auth_contact);
        getBaseActivityHelper().init(true, "联系人信息", null, -1);

        initUI();
        bindView();

        new CheckCanApplyDao(this).getCanApply();

        ClearEditTextUtil.ClearEditText(PAGE, "contact.name", this, names[0]);
        ClearEditTextUtil.ClearEditText(PAGE, "contact.mobile", this, phones[0]);
        ClearEditTextUtil.ClearEditText(PAGE, "emerContact.name", this, names[1]);
        ClearEditTextUtil.ClearEditText(PAGE, "emerContact.mobile", this, phones[1]);
    }

    private void initUI() {
        relationships[0] = (TextView) findViewById(R.id.relationship1);
        relationships[1] = (TextView) findViewById(R.id.relationship2);
        names[0] = (EditText) findViewById(R.id.name1);
        names[1] = (EditText) findViewById(R.id.name2);
        phones[0] = (EditText) findViewById(R.id.phone1);
        phones[1] = (EditText) findViewById(R.id.phone2);
        for (TextView relationship : relationships) {
            relationship.setOnClickListener(this);
        }
        findViewById(R.id.import1).setOnClickListener(this);
        findViewById(R.id.import2).setOnClickListener(this);

        next = (TextView) findViewById(R.id.next);
        save = (TextView) findViewById(R.id.save);

        // Next shows only when user info exists and the photos (the following step) are not
        // complete; otherwise Save returns to the caller.
        boolean needNext = false;
        UserInfo info = UserInfoManager.getInstance().getUserInfo();
        // A photo-complete value of 1 means the next step is done; with no cached UserInfo the
        // page also falls back to Save.
        if (info != null && info.getPhotoComplete() != 1) {
            needNext = true;
        }
        if (needNext) {
            next.setVisibility(View.VISIBLE);
            save.setVisibility(View.GONE);
        } else {
            next.setVisibility(View.GONE);
            save.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the form from the cached config and contacts. A stored relationship id that the
     * config does not know leaves the label at its layout text.
     */
    private void bindView() {
        ConfigInfo configInfo = ConfigInfoManager.getInstance().getConfigInfo();
        if (configInfo != null) {
            contactRelationship = configInfo.getContactRelationship();
        }

        UserInfo info = UserInfoManager.getInstance().getUserInfo();
        ArrayList<Contact> contacts = info == null ? null : info.getContact();
        if (contacts == null) {
            return;
        }
        // Bounded by both counts, so a stored list with a single contact fills only the first row
        // and leaves the second at its layout values.
        for (int i = 0; i < CONTACT_COUNT && i < contacts.size(); i++) {
            Contact contact = contacts.get(i);
            if (contact == null) {
                continue;
            }
            // Contacts whose relationship is still the default id are not looked up, so the label
            // keeps its layout text.
            if (contactRelationship != null && contact.relationship != SelectableItem.DEFAULT_ID) {
                String text = SelectableItem.getItemNameFromId(contactRelationship.data, contact.relationship);
                if (text != null) {
                    relationships[i].setText(text);
                }
            }
            // Null name or mobile becomes an empty field rather than the text "null".
            names[i].setText(contact.name == null ? "" : contact.name);
            phones[i].setText(contact.mobile == null ? "" : contact.mobile);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.relationship1) {
            showRelationshipDialog(0);
        } else if (id == R.id.relationship2) {
            showRelationshipDialog(1);
        } else if (id == R.id.import1) {
            pickFromAddressBook(PICK_CONTACT);
        } else if (id == R.id.import2) {
            pickFromAddressBook(PICK_EMER_CONTACT);
        }
    }

    private void showRelationshipDialog(final int index) {
        if (contactRelationship == null || contactRelationship.data == null) {
            return;
        }
        // The current selection comes from the label text, so the wheel opens on whatever
        // relationship the row shows now.
        int selectedId = SelectableItem.getItemIdFromString(contactRelationship.data,
                relationships[index].getText().toString());
        CustomItemPicker.createCustomMenuDialog(PAGE, index == 0 ? "contact.relationship" : "emerContact.relationship",
                this, contactRelationship.data, selectedId, new WheelView.OnWheelViewListener() {

                    @Override
                    public void onSelected(int selectedIndex, SelectableItem item) {
                        relationships[index].setText(item.getNameForShow());
                    }
                });
    }

    private void pickFromAddressBook(int index) {
        // The import tap is logged before any check that an address book app exists.
        new ButtonLogDao(this).getButtonLog(PAGE, index == PICK_CONTACT ? "importContact" : "importEmerContact");
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        // With no app able to handle the pick, startActivityForResult is skipped and a toast tells
        // the user no address book was found.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, index);
        } else {
            Toast.makeText(this, "未找到通讯录", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the two picker codes pass, which also keeps requestCode a valid index into names,
        // phones and IMPORT_KEYS below.
        if (requestCode != PICK_CONTACT && requestCode != PICK_EMER_CONTACT) {
            return;
        }
        // A cancelled pick, or one without a row Uri, leaves the form unchanged.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        String[] picked = readPickedPhone(data.getData());
        if (picked == null) {
            Toast.makeText(this, "读取联系人失败，请在设置中检查通讯录权限是否开启", Toast.LENGTH_SHORT).show();
            return;
        }
        names[requestCode].setText(picked[0] == null ? "" : picked[0]);
        phones[requestCode].setText(picked[1] == null ? ""
                : StringUtil.formatPhoneNumber(picked[1].replace("-", "")));
        // The import flag is set only after a row was read successfully.
        SharedPreferencesUtil.putBooleanValue(this, IMPORT_KEYS[requestCode], true);
    }

    /**
     * @return {display name, number} of the picked phone row, or null when it cannot be read
     */
    private String[] readPickedPhone(Uri uri) {
        Cursor cursor = null;
        try {
            // The projection fixes the column order, so index 0 below is the display name and
            // index 1 the number.
            cursor = getContentResolver().query(uri, new String[]{
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return new String[]{cursor.getString(0), cursor.getString(1)};
            }
        } catch (Exception e) {
            // Any exception from the query is logged and ends as a null result, which the caller
            // turns into the permission toast.
            LogUtil.e(TAG, "read contact failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public void OnSave(View view) {
        boolean needNext = false;
        save(needNext);
    }

    public void OnNext(View view) {
        boolean needNext = true;
        save(needNext);
    }

    /**
     * Save and Next run the same path and differ only in which listener handles the response.
     */
    private void save(boolean needNext) {
        // On a validation failure nothing is logged or sent; the toast from checkInputValid is the
        // only feedback.
        if (!checkInputValid()) {
            return;
        }
        new SubmitLogDao(this).getSubmitLog(PAGE, "saveContact");

        ArrayList<Contact> contacts = new ArrayList<Contact>();
        JSONArray array = new JSONArray();
        try {
            for (int i = 0; i < CONTACT_COUNT; i++) {
                Contact contact = new Contact();
                // checkInputValid has already required a non-null config and a label matching a
                // selectable item, so the label maps back to its relationship id here.
                contact.relationship = SelectableItem.getItemIdFromString(contactRelationship.data,
                        relationships[i].getText().toString());
                // Trimmed the same way as in checkInputValid, so the values sent are the ones that
                // were validated.
                contact.name = names[i].getText().toString().trim();
                contact.mobile = phones[i].getText().toString().trim();
                contacts.add(contact);

                JSONObject item = new JSONObject();
                item.put("name", contact.name);
                item.put("mobile", contact.mobile);
                item.put("relationship", contact.relationship);
                array.put(item);
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, "contact json", e);
            return;
        }
        // Kept for saveData, which runs only after the server accepts the request; a later save
        // replaces it.
        sentContacts = contacts;

        HashMap<String, Object> params = Utility.getRequestCommonInfoMap();
        // The common request fields plus one "contact" string holding a two-element array, each
        // element of the form {"name":…,"mobile":…,"relationship":id}.
        params.put("contact", array.toString());
        LogUtil.i(TAG, "params=" + params);

        BaseJsonDao dao = new BaseJsonDao<>("https://api.lender.example/userproduct/api/3.0.0/user/saveContact",
                Request.Method.POST, true, needNext ? nextListener : listener, params);
        dao.requestDataAsync();
        // The progress bar is hidden again in both success and fail callbacks of either listener.
        showBaseProgressBar();
    }

    /**
     * Checks run contact by contact, in screen order, and stop at the first failure.
     */
    private boolean checkInputValid() {
        // Each contact's trimmed number is compared with the logged-in account's phone.
        String ownPhone = AccountUtils.getAccountPhone(this);
        for (int i = 0; i < CONTACT_COUNT; i++) {
            String label = CONTACT_LABELS[i];
            if (contactRelationship == null
                    || !StringUtil.isMatchSelectableItem(relationships[i].getText().toString())) {
                Toast.makeText(this, "请选择" + label + "与您的关系", Toast.LENGTH_SHORT).show();
                return false;
            }
            if (!StringUtil.isMatchIdCardName(names[i].getText().toString().trim())) {
                Toast.makeText(this, "请输入" + label + "的真实姓名", Toast.LENGTH_SHORT).show();
                return false;
            }
            String phone = phones[i].getText().toString().trim();
            // The number must pass both the phone pattern and the digits-only check.
            if (!StringUtil.isMatchPhone(phone) || !StringUtil.isNumber(phone)) {
                Toast.makeText(this, "请输入" + label + "正确的手机号码", Toast.LENGTH_SHORT).show();
                return false;
            }
            if (phone.equals(ownPhone)) {
                Toast.makeText(this, label + "的手机号码不能是本人手机号码", Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        // Runs only after both rows passed their own checks, so the same number in both rows is
        // the last error reported.
        if (phones[0].getText().toString().trim().equals(phones[1].getText().toString().trim())) {
            Toast.makeText(this, "联系人与紧急联系人的手机号码不能相同", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private VolleyListenerHelper nextListener = new VolleyListenerHelper() {

        @Override
        public void handleSuccess(JSONObject oriData, ServerResponse response) {
            hideBaseProgressBar();
            // A response that is not a success hides the progress bar but keeps the page open with
            // the user's input.
            if (response.isSuccess) {
                Toast.makeText(AppContext.getContext(), R.string.str_save_ok, Toast.LENGTH_SHORT).show();
                // The server copy is refreshed in the background while saveData updates the local
                // copy straight away.
                new GetUserInfoDao(null).getUserInfo(); //更新UserInfo
                saveData();

                // This page finishes, so going back from the photo step skips the contacts form.
                startActivity(new Intent(ContactInfoActivity.this, TakePhotoActivity.class));
                finish();
            }
        }

        @Override
        public void handleFail(VolleyError error) {
            hideBaseProgressBar();
        }
    };

    private VolleyListenerHelper listener = new VolleyListenerHelper() {

        @Override
        public void handleSuccess(JSONObject oriData, ServerResponse response) {
            hideBaseProgressBar();
            if (response.isSuccess) {
                Toast.makeText(AppContext.getContext(), R.string.str_save_ok, Toast.LENGTH_SHORT).show();
                new GetUserInfoDao(null).getUserInfo(); //更新UserInfo
                saveData();

                // Tells the caller the contacts were saved before this page closes.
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
     * Writes the contacts just accepted by the server into the cached UserInfo and its row
     * "contact". Nothing happens when there is no cached UserInfo.
     */
    private void saveData() {
        UserInfo info = UserInfoManager.getInstance().getUserInfo();
        if (info != null && sentContacts != null) {
            info.setContact(sentContacts);
            UserInfo.saveValue2DB(sentContacts, Contact.class);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reported on every resume, including returns from the picker and the address book.
        new EnterUILogDao(this).getEnterUILog(PAGE);
    }

    @Override
    public void finish() {
        super.finish();
        // Runs on every finish, including the ones after a successful save.
        new ExitUILogDao(this).getExitUILog(PAGE);
    }
}
