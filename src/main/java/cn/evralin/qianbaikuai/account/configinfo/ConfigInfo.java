/*
 * Holds the app's downloaded configuration sections and persists them through the ConfigTable
 * content provider, as one key/value row per section. The key is the field name and the value is
 * that section's JSON. save2DB writes every non-empty section of a whole object, saveValue2DB
 * writes one section with its key built from a class name, and getConfigInfoFromDB merges all rows
 * into one JSON object and converts it back with JsonTool. Reading and writing meet only through
 * these keys, so a section's field name must equal its class's simple name with the first letter
 * lowered.
 */
package cn.evralin.qianbaikuai.account.configinfo;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import cn.evralin.qianbaikuai.AppContext;
import cn.evralin.qianbaikuai.database.ConfigTable;
import cn.evralin.qianbaikuai.utils.JsonTool;
import cn.evralin.qianbaikuai.vo.config.Area;
import cn.evralin.qianbaikuai.vo.config.BankList;
import cn.evralin.qianbaikuai.vo.config.Banner;
import cn.evralin.qianbaikuai.vo.config.ContactRelationship;
import cn.evralin.qianbaikuai.vo.config.CreditCardAmount;
import cn.evralin.qianbaikuai.vo.config.DataFeedbackType;
import cn.evralin.qianbaikuai.vo.config.EduDegree;
import cn.evralin.qianbaikuai.vo.config.JobIncomeRank;
import cn.evralin.qianbaikuai.vo.config.JobPosition;
import cn.evralin.qianbaikuai.vo.config.MarryStatus;
import cn.evralin.qianbaikuai.vo.config.ProductFee;
import cn.evralin.qianbaikuai.vo.config.UpgradeInfo;
import cn.evralin.qianbaikuai.vo.config.VenderInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigInfo {


    private DataFeedbackType dataFeedbackType;

    private Banner banner;

    private ProductFee productFee;//参数配置

    private CreditCardAmount creditCardAmount;

    private UpgradeInfo upgradeInfo;

    private VenderInfo venderInfo;


    private Area area;

    private JobIncomeRank jobIncomeRank;

    private JobPosition jobPosition;

    private BankList bankList;

    private ContactRelationship contactRelationship;

    private EduDegree eduDegree;

    private MarryStatus marryStatus;



    public DataFeedbackType getDataFeedbackType() {
        return dataFeedbackType;
    }

    public void setDataFeedbackType(DataFeedbackType dataFeedbackType) {
        this.dataFeedbackType = dataFeedbackType;
    }

    public Banner getBanner() {
        return banner;
    }

    public void setBanner(Banner banner) {
        this.banner = banner;
    }

    public ProductFee getProductFee() {
        return productFee;
    }

    public void setProductFee(ProductFee productFee) {
        this.productFee = productFee;
    }

    public CreditCardAmount getCreditCardAmount() {
        return creditCardAmount;
    }

    public void setCreditCardAmount(CreditCardAmount creditCardAmount) {
        this.creditCardAmount = creditCardAmount;
    }

    public UpgradeInfo getUpgradeInfo() {
        return upgradeInfo;
    }

    public void setUpgradeInfo(UpgradeInfo upgradeInfo) {
        this.upgradeInfo = upgradeInfo;
    }

    public VenderInfo getVenderInfo() {
        return venderInfo;
    }

    public void setVenderInfo(VenderInfo venderInfo) {
        this.venderInfo = venderInfo;
    }

    public Area getArea() {
        return area;
    }

    public void setArea(Area area) {
        this.area = area;
    }

    public JobIncomeRank getJobIncomeRank() {
        return jobIncomeRank;
    }

    public void setJobIncomeRank(JobIncomeRank jobIncomeRank) {
        this.jobIncomeRank = jobIncomeRank;
    }

    public JobPosition getJobPosition() {
        return jobPosition;
    }

    public void setJobPosition(JobPosition jobPosition) {
        this.jobPosition = jobPosition;
    }

    public BankList getBankList() {
        return bankList;
    }

    public void setBankList(BankList bankList) {
        this.bankList = bankList;
    }

    public ContactRelationship getContactRelationship() {
        return contactRelationship;
    }

    public void setContactRelationship(ContactRelationship contactRelationship) {
        this.contactRelationship = contactRelationship;
    }

    public EduDegree getEduDegree() {
        return eduDegree;
    }

    public void setEduDegree(EduDegree eduDegree) {
        this.eduDegree = eduDegree;
    }

    public MarryStatus getMarryStatus() {
        return marryStatus;
    }

    public void setMarryStatus(MarryStatus marryStatus) {
        this.marryStatus = marryStatus;
    }

    public static ConfigInfo getConfigInfoFromDB() {
        // A null cursor makes the method return null rather than an empty ConfigInfo, so callers
        // such as ConfigInfoManager can end up holding a null config.
        Cursor cursor = AppContext.getContext().getContentResolver().query(ConfigTable.CONTENT_URI, null, null, null, null);
        if (cursor != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                while (cursor.moveToNext()) {
                    String key = cursor.getString(cursor.getColumnIndex("key"));
                    String value = cursor.getString(cursor.getColumnIndex("value"));
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                        // Values starting with [ are parsed as arrays and everything else as
                        // objects, so each stored value must be JSON; a plain string such as abc
                        // throws JSONException here.
                        if (value.startsWith("[")) {
                            jsonObject.put(key, new JSONArray(value));
                        } else {
                            jsonObject.put(key, new JSONObject(value));
                        }
                    }
                }
            } catch (JSONException e) {
                // The catch sits outside the loop, so the first malformed row ends reading: rows
                // before it stay in jsonObject and are converted below, and later rows are
                // dropped.
                e.printStackTrace();
            }

            cursor.close();
            // Nested values are put as parsed JSON, so the combined string has the form
            // {"area":{...},"bankList":{...}} and maps field by field onto ConfigInfo.
            return JsonTool.fromJson(jsonObject.toString(), ConfigInfo.class);
        }
        return null;
    }

    public void save2DB() {
        // Serializing the whole object and walking its top-level keys yields one row per section;
        // optString turns each nested object or array back into its JSON text.
        String jsonStr = JsonTool.toJson(this);
        try {
            JSONObject obj = new JSONObject(jsonStr);
            Iterator<String> ite = obj.keys();
            List<ContentValues> values = new ArrayList<ContentValues>();
            while (ite.hasNext()) {
                String key = ite.next();
                String value = obj.optString(key);
                // Empty values are skipped here, and getConfigInfoFromDB ignores empty values as
                // well.
                if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                    continue;
                }
                ContentValues contentValues = new ContentValues();
                contentValues.put("key", key);
                contentValues.put("value", value);
                values.add(contentValues);
            }

            ContentValues[] contentValues = new ContentValues[values.size()];
            // All rows go in one bulkInsert call; when no section has a value the array is empty.
            AppContext.getContext().getContentResolver().bulkInsert(ConfigTable.CONTENT_URI, values.toArray(contentValues));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Single-row counterpart of save2DB, used by saveValue2DB.
     */
    private static void saveKV(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        AppContext.getContext().getContentResolver().insert(ConfigTable.CONTENT_URI, values);
    }

    public static void saveValue2DB(Object obj) {
        // obj must not be null, since its runtime class supplies the key.
        saveValue2DB(obj, obj.getClass());
    }

    /**
     * The key comes from clazz, not from obj, so a caller can store an object under another
     * section's name; clazz must have a non-empty simple name for the substring step.
     */
    public static void saveValue2DB(Object obj, Class clazz) {
        // Example: clazz BankList gives the key bankList, which matches the field of that name, so
        // getConfigInfoFromDB loads the value into getBankList.
        String key = clazz.getSimpleName();
        //首字母小写
        key = key.substring(0, 1).toLowerCase() + key.substring(1);
        String value = JsonTool.toJson(obj);
        saveKV(key, value);
    }

    /**
     * Only dataFeedbackType is printed; the other sections do not appear in the string.
     */
    @Override
    public String toString() {
        return "ConfigInfo{" +
                "dataFeedbackType=" + dataFeedbackType +
                '}';
    }
}
