/*
 * Robolectric tests for the identity, work and contact steps, with each test signing up its own
 * account. Fields are filled one at a time, and Next is pressed after each so that the validation
 * messages appear in the order the step checks them; Profile.pick turns the selection wheels. Once
 * a step is accepted it saves to the server and the local store, finishes, and starts the
 * following step. Each test then reads the stored values and reopens the step to check how they
 * are shown.
 */
package cn.evralin.qianbaikuai.profile;

import static cn.evralin.qianbaikuai.Screens.open;
import static cn.evralin.qianbaikuai.Screens.text;
import static cn.evralin.qianbaikuai.Screens.type;
import static cn.evralin.qianbaikuai.profile.Profile.pick;
import static cn.evralin.qianbaikuai.profile.Profile.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.Screens;
import cn.evralin.qianbaikuai.account.userinfo.UserInfo;
import cn.evralin.qianbaikuai.account.userinfo.UserInfoManager;
import cn.evralin.qianbaikuai.activity.auth.ContactInfoActivity;
import cn.evralin.qianbaikuai.activity.auth.IdentityInfoActivity;
import cn.evralin.qianbaikuai.activity.auth.TakePhotoActivity;
import cn.evralin.qianbaikuai.activity.auth.WorkInfoActivity;
import cn.evralin.qianbaikuai.utils.DatePickDialogUtil;
import cn.evralin.qianbaikuai.vo.profile.Contact;
import cn.evralin.qianbaikuai.vo.profile.Job;
import cn.evralin.qianbaikuai.vo.profile.Realname;

/** Issue 7: the identity, work and contact steps. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @BeforeClass
    public static void server() {
        // Sign-up and step saving go to this server, so it starts once before the tests.
        Screens.startServer();
    }

    /** Presses Next, waits for the server to accept the step and returns the screen started after it. */
    private static String next(Activity a) {
        a.findViewById(R.id.next).performClick();
        // The screen finishes only after the server accepts the step, so the wait covers the whole
        // save.
        Screens.waitFor(a::isFinishing);
        assertEquals("保存成功", toast());
        return Screens.nextStarted().getComponent().getClassName();
    }

    /** Presses Next and checks the toast it shows (the error string's id, or a literal). */
    private static void refused(Activity a, Object error) {
        a.findViewById(R.id.next).performClick();
        // The error is either a string resource id (an Integer) or literal text.
        assertEquals(error instanceof Integer ? a.getString((Integer) error) : error, toast());
    }

    /** Opens the month picker, sets the month if given (1-12) and presses its button. */
    private static void month(Activity a, int year, int month) {
        a.findViewById(R.id.workTime).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // A year of 0 leaves the picker on its current date.
        if (year > 0) {
            ((DatePicker) dialog.findViewById(R.id.datepicker)).updateDate(year, month - 1, 1);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the field update that the button posted take effect before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void identityStepChecksEachFieldInOrderSavesGoesToWorkAndThenLocksTheName() {
        Screens.signedUp("13950000001", "abc123");
        Realname unverified = new Realname(); // its fields stay open, and the corrections below count
        unverified.realname = "张三";
        unverified.cardId = "110101199001015009";
        // Stored before the screen opens, so the step starts prefilled with this name and number.
        UserInfo.saveValue2DB(unverified);
        IdentityInfoActivity a = open(IdentityInfoActivity.class);
        assertEquals(View.VISIBLE, a.findViewById(R.id.next).getVisibility());
        // The changed name is refused with the ID-name message.
        type(a, R.id.name, "老王");
        refused(a, R.string.str_input_error_idcardname);
        type(a, R.id.name, "李四");
        // A 17-digit number shows the inline tip and is refused; the 18-digit number that follows
        // hides the tip.
        type(a, R.id.id_card_num, "11010119900101500");
        assertEquals(View.VISIBLE, a.findViewById(R.id.identify_num_tips).getVisibility());
        refused(a, R.string.str_input_error_idcard);
        type(a, R.id.id_card_num, "110101199001015001");
        assertEquals(View.GONE, a.findViewById(R.id.identify_num_tips).getVisibility());
        refused(a, R.string.str_input_error_home_location);
        // Wheel rows 1, 0 and 1 for province, city and district give 浙江省杭州市西湖区, which is stored as
        // district 330106.
        pick(a, R.id.home_address, 1, 0, 1);
        assertEquals("浙江省杭州市西湖区", text(a, R.id.home_address));
        type(a, R.id.home_address_detail, "一号");
        refused(a, R.string.str_input_error_home_address);
        type(a, R.id.home_address_detail, "文三路一号");
        type(a, R.id.school, "浙大");
        refused(a, R.string.str_input_error_school);
        type(a, R.id.school, "浙江工业大学");
        refused(a, R.string.str_input_error_education);
        // Education row 2 is stored as eduDegree 3 and shown as 本科, and marriage row 1 is stored
        // as 2, so each stored code is the row plus one.
        pick(a, R.id.education, 2);
        refused(a, R.string.str_input_error_marriage);
        pick(a, R.id.marriage, 1);
        refused(a, R.string.str_input_error_live_location);
        pick(a, R.id.live_address, 0, 1, 0);
        assertEquals("广东省深圳市福田区", text(a, R.id.live_address));
        refused(a, R.string.str_input_error_live_address);
        type(a, R.id.live_address_detail, "深南大道二号");
        type(a, R.id.QQ, "1234");
        // A four-digit QQ number is refused, and the eight-digit one is accepted.
        refused(a, R.string.str_input_error_qq);
        type(a, R.id.QQ, "12345678");
        assertEquals(WorkInfoActivity.class.getName(), next(a));

        UserInfo stored = UserInfo.getUserInfoFromDB();
        assertEquals("110101199001015001", stored.getRealname().cardId);
        assertEquals(330106, stored.getHouseholdAddress().district);
        assertEquals(3, stored.getUser().eduDegree);
        assertEquals(2, stored.getUser().marryStatus);
        assertEquals("12345678", stored.getQq().account);
        IdentityInfoActivity again = open(IdentityInfoActivity.class);
        // On reopening, the name is masked except for its last character and the ID number except
        // for its last four digits, and both fields are disabled.
        assertEquals("*四", text(again, R.id.name));
        assertEquals("**************5001", text(again, R.id.id_card_num));
        assertFalse(again.findViewById(R.id.name).isEnabled());
        assertFalse(again.findViewById(R.id.id_card_num).isEnabled());
        assertEquals("本科", text(again, R.id.education));
        // The locked, masked fields still send the stored name and number.
        assertEquals(WorkInfoActivity.class.getName(), next(again));
    }

    @Test
    public void workStepChecksEachFieldInOrderSavesAndGoesToContacts() throws Exception {
        Profile.withIdentity("13950000003", "110101199001015003");
        WorkInfoActivity a = open(WorkInfoActivity.class);
        a.findViewById(R.id.position).performClick();
        // The position wheel cannot open until a sector has been chosen.
        assertEquals("a position needs a sector", a.getString(R.string.str_input_error_work_cate), toast());
        type(a, R.id.company, "某公司");
        refused(a, R.string.str_input_error_comName);
        type(a, R.id.company, "某某科技公司");
        type(a, R.id.phone_dis, "05");
        // A two-digit area code and a six-digit phone number are refused; four and eight digits
        // are accepted.
        refused(a, R.string.str_input_error_comPhoneDis);
        type(a, R.id.phone_dis, "0571");
        type(a, R.id.phone, "888866");
        refused(a, R.string.str_input_error_comPhone);
        type(a, R.id.phone, "88886666");
        refused(a, R.string.str_input_error_work_cate);
        pick(a, R.id.work, 0);
        refused(a, R.string.str_input_error_work_position);
        // Sector row 0 with position row 1 gives 产品经理.
        pick(a, R.id.position, 1);
        assertEquals("产品经理", text(a, R.id.position));
        pick(a, R.id.work, 1);
        // Choosing another sector resets the position to the placeholder.
        assertEquals("a new sector clears the position", "请选择", text(a, R.id.position));
        // Sector row 1 with position row 0 is stored as category 2 and position 201, which show as
        // 银行职员 when the step is reopened.
        pick(a, R.id.position, 0);
        refused(a, R.string.str_input_error_work_income);
        // Income row 2 is stored as incomeRankId 3.
        pick(a, R.id.income, 2);
        type(a, R.id.workDepart, "柜");
        refused(a, R.string.str_input_error_work_depart);
        type(a, R.id.workDepart, "柜台");
        refused(a, R.string.str_input_error_work_time);
        // Confirming without setting a date fills the field with the picker's starting month.
        month(a, 0, 0);
        assertEquals("the month picker starts at 201305", "201305", text(a, R.id.workTime));
        month(a, 2015, 3);
        assertEquals("201503", text(a, R.id.workTime));
        refused(a, R.string.str_input_error_comLocation);
        // Address rows 1, 1 and 1 give 浙江省宁波市江北区, which is stored as district 330205.
        pick(a, R.id.work_address, 1, 1, 1);
        refused(a, R.string.str_input_error_comAddress);
        type(a, R.id.work_address_detail, "江北大道三号");
        assertEquals(ContactInfoActivity.class.getName(), next(a));

        Job job = UserInfo.getUserInfoFromDB().getJob();
        assertEquals("201503", job.hireDate);
        assertEquals(2, job.positionCategoryId);
        assertEquals(201, job.positionId);
        assertEquals(3, job.incomeRankId);
        assertEquals(330205, job.companyAddrDistrict);
        WorkInfoActivity again = open(WorkInfoActivity.class);
        assertEquals("银行职员", text(again, R.id.position));
        assertEquals("浙江省宁波市江北区", text(again, R.id.work_address));
        month(again, 0, 0);
        assertEquals("the month picker opens at the stored month", "201503", text(again, R.id.workTime));
        DatePickDialogUtil unset = new DatePickDialogUtil(again, null);
        // A picker built with no stored month is opened and dismissed, then opened again, and it
        // still starts on the current month.
        unset.dateTimePicKDialog(null, null, again, new TextView(again)).dismiss();
        DatePicker reopened = (DatePicker) unset.dateTimePicKDialog(null, null, again, new TextView(again)).findViewById(R.id.datepicker);
        assertEquals("opened again with no month given, it stays on this month", Calendar.getInstance().get(Calendar.MONTH), reopened.getMonth());
    }

    @Test
    public void contactStepChecksBothContactsSavesThemForTheHomeCheckAndGoesToPhotos() {
        Screens.signedUp("13950000005", "abc123");
        ContactInfoActivity a = open(ContactInfoActivity.class);
        refused(a, "请选择联系人与您的关系");
        // Relationship row 0 is picked, and then the first contact's name and phone are checked.
        pick(a, R.id.relationship1, 0);
        type(a, R.id.name1, "老李");
        refused(a, "请输入联系人的真实姓名");
        type(a, R.id.name1, "李大");
        type(a, R.id.phone1, "1395000010");
        // A ten-digit phone number is refused, and so is the user's own number.
        refused(a, "请输入联系人正确的手机号码");
        type(a, R.id.phone1, "13950000005");
        refused(a, "联系人的手机号码不能是本人手机号码");
        type(a, R.id.phone1, "13950000105");
        refused(a, "请选择紧急联系人与您的关系");
        pick(a, R.id.relationship2, 4);
        type(a, R.id.name2, "赵二");
        type(a, R.id.phone2, "13950000105");
        // The emergency contact may not share the first contact's number.
        refused(a, "联系人与紧急联系人的手机号码不能相同");
        type(a, R.id.phone2, "13950000205");
        assertEquals(TakePhotoActivity.class.getName(), next(a));

        // Both contacts are stored, the emergency contact second; its relationship row 4 is stored
        // as 5 and shown as 朋友.
        List<Contact> contacts = UserInfoManager.getInstance().getUserInfo().getContact();
        assertEquals(2, contacts.size());
        assertEquals("13950000205", contacts.get(1).mobile);
        assertEquals(5, contacts.get(1).relationship);
        ContactInfoActivity again = open(ContactInfoActivity.class);
        assertEquals("朋友", text(again, R.id.relationship2));
        assertEquals("李大", text(again, R.id.name1));
    }
}
