/*
 * Holds the user's profile, credit and verification data and mirrors it in the UserInfoTable
 * content provider as key/value rows, one per top-level field. Each value is the field's JSON, or
 * plain text for numbers. getUserInfoFromDB merges all rows into one JSON object and converts it
 * with JsonTool. save2DB writes every field of the current object, while saveValue and
 * saveValue2DB write a single field keyed by a class name with its first letter lowered. saveValue
 * also sets the matching in-memory field by reflection, keeping this object and its row in step.
 */
package cn.evralin.qianbaikuai.account.userinfo;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import cn.evralin.qianbaikuai.AppContext;
import cn.evralin.qianbaikuai.database.UserInfoTable;
import cn.evralin.qianbaikuai.utils.JsonTool;
import cn.evralin.qianbaikuai.utils.LogUtil;
import cn.evralin.qianbaikuai.vo.profile.Address;
import cn.evralin.qianbaikuai.vo.profile.Borrow;
import cn.evralin.qianbaikuai.vo.profile.Contact;
import cn.evralin.qianbaikuai.vo.profile.CreditAmount;
import cn.evralin.qianbaikuai.vo.profile.CreditScore;
import cn.evralin.qianbaikuai.vo.profile.DebitCard;
import cn.evralin.qianbaikuai.vo.profile.HouseholdAddress;
import cn.evralin.qianbaikuai.vo.profile.Job;
import cn.evralin.qianbaikuai.vo.profile.Qq;
import cn.evralin.qianbaikuai.vo.profile.Realname;
import cn.evralin.qianbaikuai.vo.profile.User;
import cn.evralin.qianbaikuai.vo.profile.Zhima;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

    private static final String TAG = "UserInfo";
    /**
     * 个人信息
     */
    private User user;
    private Realname realname;

    /**
     * 额度信息
     */
    private CreditScore creditScore;
    private CreditAmount creditAmount;
    private Borrow borrow;
    private Job job;


    /**
     * Stored as one JSON array row under the key contact; saveValue needs Contact.class as clazz
     * to reach setContact.
     */
    private ArrayList<Contact> contact;
    private Address address;
    private Qq qq;
    private Zhima zhima;
    private HouseholdAddress householdAddress;


    /**
     * 流程信息
     */
    private int lastOverdueStatus;

    /**
     * Int fields such as this one are stored as plain text, for example 1 becomes the value "1",
     * and they come back as strings through the last branch of getUserInfoFromDB.
     */
    private int photoComplete;

    private int mobileStatus;


    private int qqStatus;//QQ认证状态
    private int weChatAuth;//微信认证状态
    private int weiboStatus;//微博认证状态
    private int jingdongStatus;//京东认证状态

    private ArrayList<DebitCard> debitCard;


    public ArrayList<DebitCard> getDebitCard() {
        return debitCard;
    }

    public void setDebitCard(ArrayList<DebitCard> debitCard) {
        this.debitCard = debitCard;
    }

    public HouseholdAddress getHouseholdAddress() {
        return householdAddress;
    }

    public void setHouseholdAddress(HouseholdAddress householdAddress) {
        this.householdAddress = householdAddress;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Realname getRealname() {
        return realname;
    }

    public void setRealname(Realname realname) {
        this.realname = realname;
    }

    public CreditScore getCreditScore() {
        return creditScore;
    }

    public void setCreditScore(CreditScore creditScore) {
        this.creditScore = creditScore;
    }

    public CreditAmount getCreditAmount() {
        return creditAmount;
    }

    public void setCreditAmount(CreditAmount creditAmount) {
        this.creditAmount = creditAmount;
    }

    public Borrow getBorrow() {
        return borrow;
    }

    public void setBorrow(Borrow borrow) {
        this.borrow = borrow;
    }

    public Job getJob() {
        return job;
    }

    public void setJob(Job job) {
        this.job = job;
    }

    public ArrayList<Contact> getContact() {
        return contact;
    }

    public void setContact(ArrayList<Contact> contact) {
        this.contact = contact;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public Qq getQq() {
        return qq;
    }

    public void setQq(Qq qq) {
        this.qq = qq;
    }

    public int getLastOverdueStatus() {
        return lastOverdueStatus;
    }

    public void setLastOverdueStatus(int lastOverdueStatus) {
        this.lastOverdueStatus = lastOverdueStatus;
    }

    public int getPhotoComplete() {
        return photoComplete;
    }

    public void setPhotoComplete(int photoComplete) {
        this.photoComplete = photoComplete;
    }

    public Zhima getZhima() {
        return zhima;
    }

    public void setZhima(Zhima zhima) {
        this.zhima = zhima;
    }

    public int getMobileStatus() {
        return mobileStatus;
    }

    public void setMobileStatus(int mobileStatus) {
        this.mobileStatus = mobileStatus;
    }

    public int getQqStatus() {
        return qqStatus;
    }

    public void setQqStatus(int qqStatus) {
        this.qqStatus = qqStatus;
    }

    public int getWeChatAuth() {
        return weChatAuth;
    }

    public void setWeChatAuth(int weChatAuth) {
        this.weChatAuth = weChatAuth;
    }

    public int getWeiboStatus() {
        return weiboStatus;
    }

    public void setWeiboStatus(int weiboStatus) {
        this.weiboStatus = weiboStatus;
    }

    public int getJingdongStatus() {
        return jingdongStatus;
    }

    public void setJingdongStatus(int jingdongStatus) {
        this.jingdongStatus = jingdongStatus;
    }

    public static UserInfo getUserInfoFromDB() {
        // Returned as-is when the query yields no cursor, so the caller gets an empty object
        // rather than null, unlike ConfigInfo.getConfigInfoFromDB.
        UserInfo userInfo = new UserInfo();
        Cursor cursor = AppContext.getContext().getContentResolver().query(UserInfoTable.CONTENT_URI, null, null, null, null);
        if (cursor != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                while (cursor.moveToNext()) {
                    String key = cursor.getString(cursor.getColumnIndex("key"));
                    String value = cursor.getString(cursor.getColumnIndex("value"));
                    // Rows that save2DB wrote with an empty value are skipped here, so those
                    // fields are simply absent from the JSON handed to JsonTool.
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                        if (value.startsWith("[")) {
                            jsonObject.put(key, new JSONArray(value));
                        } else if (value.startsWith("{")) {
                            jsonObject.put(key, new JSONObject(value));
                        } else {
                            // Anything not starting with [ or { is put as a plain string, which
                            // covers the int fields that save2DB wrote through optString; unlike
                            // in ConfigInfo, such rows do not throw.
                            jsonObject.put(key, value);
                        }
                    }
                }
            } catch (JSONException e) {
                // A malformed array or object row stops the loop, since the catch is outside it;
                // rows read before it are still converted below.
                e.printStackTrace();
            }

            cursor.close();
            userInfo = JsonTool.fromJson(jsonObject.toString(), UserInfo.class);
        }
        return userInfo;
    }

    public void save2DB() {
        // Walks the top-level keys of this object's own JSON; optString gives nested objects and
        // arrays as JSON text and numbers as their digits.
        String jsonStr = JsonTool.toJson(this);
        try {
            JSONObject obj = new JSONObject(jsonStr);
            Iterator<String> ite = obj.keys();
            LogUtil.i(TAG, "keys=" + ite);
            List<ContentValues> values = new ArrayList<ContentValues>();
            while (ite.hasNext()) {
                String key = ite.next();
                String value = obj.optString(key);
                LogUtil.i(TAG, "key=======" + key);
                LogUtil.i(TAG, "value======" + value);
                // A non-empty key and value become a normal row. An empty value still gets a row
                // with an empty string, while an empty key with a non-empty value is dropped.
                if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                    if (TextUtils.isEmpty(value)) {//空值存为空字符串
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("key", key);
                        contentValues.put("value", "");
                        values.add(contentValues);
                    }
                } else {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("key", key);
                    contentValues.put("value", value);
                    values.add(contentValues);
                }

            }

            ContentValues[] contentValues = new ContentValues[values.size()];
            AppContext.getContext().getContentResolver().bulkInsert(UserInfoTable.CONTENT_URI, values.toArray(contentValues));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void saveKV(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        AppContext.getContext().getContentResolver().insert(UserInfoTable.CONTENT_URI, values);
    }

    public <T> void saveValue(T obj) {
        saveValue(obj, obj.getClass());
    }

    /**
     * obj must be non-null. The key and the setter name both come from clazz's simple name, while
     * the setter's parameter type is obj's runtime class and must match exactly.
     */
    public <T> void saveValue(T obj, Class clazz) {
        String name = clazz.getSimpleName();
        //首字母小写
        String key = name.substring(0, 1).toLowerCase() + name.substring(1);
        try {
            // Example: saveValue(list, Contact.class) with an ArrayList looks up
            // setContact(ArrayList), which exists, and stores the row under contact;
            // saveValue(list) would look up setArrayList and not find it.
            Method setMethod = UserInfo.class.getDeclaredMethod("set" + name, obj.getClass());
            setMethod.invoke(this, obj);
        } catch (Exception e) {
            // A failed lookup or call is only printed, and the row below is written anyway, so the
            // stored value can differ from this object's field.
            e.printStackTrace();
        }
        String value = JsonTool.toJson(obj);
        saveKV(key, value);
    }

    public static void saveValue2DB(Object obj) {
        saveValue2DB(obj, obj.getClass());
    }

    /**
     * Same key rule as saveValue, but static and without touching any UserInfo instance, so a held
     * copy stays stale until it is reloaded from the database.
     */
    public static void saveValue2DB(Object obj, Class clazz) {
        String key = clazz.getSimpleName();
        //首字母小写
        key = key.substring(0, 1).toLowerCase() + key.substring(1);
        String value = JsonTool.toJson(obj);
        saveKV(key, value);
    }


    /**
     * Only user and qq are included.
     */
    @Override
    public String toString() {
        return "UserInfo{" +
                ", user=" + user +
                ", qq=" + qq +
                '}';
    }
}
