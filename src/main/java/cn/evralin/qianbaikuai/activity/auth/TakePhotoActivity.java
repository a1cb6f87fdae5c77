/*
 * Collects the three identity photos a user must supply (a face photo and the front and back of an
 * ID card) and uploads them in one request. On start it asks the server for a timestamp for each
 * stored photo. It reuses a locally cached file whose path contains that timestamp and downloads
 * only the rest, through three per-photo listeners. New photos come back through onActivityResult:
 * the face from the system camera, checked by a face counter, and the card sides from the scanning
 * activity, checked against the account's ID number and the card's expiry. Each accepted photo
 * sets a status flag to 1 and a timestamp that names its file. save checks those flags, uploads,
 * and on success stores the file paths in shared preferences under keys made from PHONE plus a
 * suffix.
 */
package cn.evralin.qianbaikuai.activity.auth;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.account.userinfo.UserInfo;
import cn.evralin.qianbaikuai.account.userinfo.UserInfoManager;
import cn.evralin.qianbaikuai.base.BaseActivity;
import cn.evralin.qianbaikuai.network.dao.BaseJsonDao;
import cn.evralin.qianbaikuai.network.dao.CheckCanApplyDao;
import cn.evralin.qianbaikuai.network.dao.GetSomeUserInfoDao;
import cn.evralin.qianbaikuai.network.dao.ServerResponse;
import cn.evralin.qianbaikuai.network.dao.VolleyListenerHelper;
import cn.evralin.qianbaikuai.network.dao.log.ButtonLogDao;
import cn.evralin.qianbaikuai.network.dao.log.EnterUILogDao;
import cn.evralin.qianbaikuai.network.dao.log.ExitUILogDao;
import cn.evralin.qianbaikuai.network.dao.log.SubmitLogDao;
import cn.evralin.qianbaikuai.utils.ImageUtil;
import cn.evralin.qianbaikuai.utils.LogUtil;
import cn.evralin.qianbaikuai.utils.SharedPreferencesUtil;
import cn.evralin.qianbaikuai.utils.Utility;
import cn.evralin.qianbaikuai.vo.profile.Realname;
import cn.evralin.qianbaikuai.vo.profile.User;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.kankan.face.face;

import dalravex.exocrengine.DictManager;
import dalravex.exocrengine.EXIDCardResult;
import dalravex.idcard.CaptureActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TakePhotoActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = TakePhotoActivity.class.getSimpleName();
    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them to tell
     * the face camera apart from the two card-side scans.
     */
    protected static final int FACE = 0;
    protected static final int IDCARD_1 = 1;
    private static final int IDCARD_2 = 2;
    /**
     * Value placed in Message.arg1 so that handler shows the saved toast on the main thread.
     */
    private static final int SAVE = 3;
    /**
     * Boolean extra passed to CaptureActivity: true when idCard1Img asked for the front side,
     * false for the back.
     */
    private static final String INTNET_FRONT = "ShouldFront";
    /**
     * Page name sent with the button, enter and exit logs.
     */
    private static final String PAGE = "TakePicture";

    /**
     * Boolean intent extra; when the server reports no stored photos, it decides whether
     * overdueTips is shown.
     */
    public static final String OVERDUE_TIPS = "overdue_tips";
    /**
     * Username of the current user, used as a prefix for the preference keys so each account keeps
     * its own cached photo paths; set in bindView.
     */
    private static String PHONE;
    /**
     * Set in initUI: SD_PATH is the cache folder that receives the raw camera shot and face.bmp,
     * and APP_PATH is the files folder where accepted photos are kept.
     */
    public static String SD_PATH = null;
    public static String APP_PATH = null;
    /**
     * Suffixes appended to PHONE to form the preference keys that hold each photo's local path.
     */
    private static String FACE_PATH = "facePath";
    private static String IDCARD1_PATH = "idCard1Path";
    private static String IDCARD2_PATH = "idCard2Path";

    private ImageView faceImg;
    private ImageView idCard1Img;
    private ImageView idCard2Img;

    /**
     * Files handed to the upload in save. They are set when a photo is downloaded or accepted, and
     * save creates a placeholder named from the timestamp for any that is still null.
     */
    private File faceFile;
    private File idCard1File;
    private File idCard2File;
    /**
     * Target of the current face shot in the cache folder; it is only meaningful between the face
     * click and the matching result.
     */
    private File mFile;

    /**
     * Cached paths read from preferences in listener and compared against the server timestamps.
     */
    private String facePath;
    private String idCard1Path;
    private String idCard2Path;

    /**
     * 1 once the matching photo passed its check in this session, 0 otherwise; checkInputValid
     * reads them, and a failed upload resets them.
     */
    private int faceStatus;
    private int idCard1Status;
    private int idCard2Status;

    /**
     * Validity dates read from the back of the ID card and sent with the upload; endDate may hold
     * the long-term marker 长期 instead of a date.
     */
    private String beginDate;

    private String endDate;
    /**
     * Timestamp of each photo, given by the server on load or taken from the clock on capture. It
     * prefixes the file name, as in 12345face.jpg, and is sent as that photo's path value on save.
     */
    private String faceTS;
    private String idCard1TS;
    private String idCard2TS;

    private TextView overdueTips;

    private TextView save;

    /**
     * Last scan result from CaptureActivity, shared by both card-side branches.
     */
    private EXIDCardResult capture;

    /**
     * Handles getPersonalPhotoPathV2, which returns one timestamp per stored photo. An empty
     * timestamp means nothing is stored for that photo. Otherwise the cached path is reused when
     * it contains the timestamp and still decodes, and a download starts only when it does not.
     */
    private VolleyListenerHelper listener = new VolleyListenerHelper() {

        @Override
        public void handleSuccess(JSONObject oriData, ServerResponse response) {
            LogUtil.i(TAG, "照片认证 oriData=" + oriData);
            if (response.isSuccess) {
                overdueTips.setVisibility(View.GONE);
                // Example: a facePath of 12345 matches a cached path ending in 12345face.jpg, so
                // the bitmap is shown and no request is made; a cached path from an older
                // timestamp fails contains and triggers a download.
                faceTS = response.data.optString("facePath");
                idCard1TS = response.data.optString("idcard1Path");
                idCard2TS = response.data.optString("idcard2Path");
                boolean needFace = true;
                boolean needIdCard1 = true;
                boolean needIdCard2 = true;

                // 计算是否需要重新下载人脸照片
                if ("".equals(faceTS)) {
                    needFace = false;
                } else {
                    facePath = SharedPreferencesUtil.getStringValue(
                            TakePhotoActivity.this, PHONE + FACE_PATH);
                    if (facePath != null && facePath.length() > 0
                            && facePath.contains(faceTS)) {
                        // A cached file that no longer decodes, such as one deleted after a failed
                        // upload, leaves needFace true so the photo is fetched again.
                        Bitmap faceBitmap = BitmapFactory.decodeFile(facePath,
                                null);
                        if (faceBitmap != null) {
                            faceImg.setImageBitmap(faceBitmap);
                            needFace = false;
                        }
                    }
                }
                LogUtil.i(TAG, "needFace=" + needFace);

                if (needFace) {
                    // Only withFace is 1, so this request asks for just the face image, which
                    // faceListener decodes; the two card requests below differ only in which flag
                    // is set and which listener handles the answer.
                    HashMap<String, Object> params = Utility
                            .getRequestCommonInfoMap();
                    params.put("withAvator", 0);
                    params.put("withFace", 1);
                    params.put("withIdcard1", 0);
                    params.put("withIdcard2", 0);
                    BaseJsonDao dao = new BaseJsonDao<>(
                            "https://api.lender.example/userproduct/api/3.0.0/user/getUserPhotosV2", Request.Method.GET, true,
                            faceListener, params);
                    dao.requestDataAsync();
                }

                // 计算是否需要重新下载身份证正面照片
                if ("".equals(idCard1TS)) {
                    needIdCard1 = false;
                } else {
                    idCard1Path = SharedPreferencesUtil.getStringValue(
                            TakePhotoActivity.this, PHONE + IDCARD1_PATH);
                    if (idCard1Path != null && idCard1Path.length() > 0
                            && idCard1Path.contains(idCard1TS)) {
                        Bitmap idcard1Bitmap = BitmapFactory.decodeFile(
                                idCard1Path, null);
                        if (idcard1Bitmap != null) {
                            idCard1Img.setImageBitmap(idcard1Bitmap);
                            needIdCard1 = false;
                        }
                    }
                }
                LogUtil.i(TAG, "needIdCard1=" + needIdCard1);

                if (needIdCard1) {
                    HashMap<String, Object> params = Utility
                            .getRequestCommonInfoMap();
                    params.put("withAvator", 0);
                    params.put("withFace", 0);
                    params.put("withIdcard1", 1);
                    params.put("withIdcard2", 0);
                    BaseJsonDao dao = new BaseJsonDao<>(
                            "https://api.lender.example/userproduct/api/3.0.0/user/getUserPhotosV2", Request.Method.GET, true,
                            idCard1Listener, params);
                    dao.requestDataAsync();
                }

                // 计算是否需要重新下载身份证反面照片
                if ("".equals(idCard2TS)) {
                    needIdCard2 = false;
                } else {
                    idCard2Path = SharedPreferencesUtil.getStringValue(
                            TakePhotoActivity.this, PHONE + IDCARD2_PATH);
                    if (idCard2Path != null && idCard2Path.length() > 0
                            && idCard2Path.contains(idCard2TS)) {
                        Bitmap idCard2Bitmap = BitmapFactory.decodeFile(
                                idCard2Path, null);
                        if (idCard2Bitmap != null) {
                            idCard2Img.setImageBitmap(idCard2Bitmap);
                            needIdCard2 = false;
                        }
                    }
                }
                LogUtil.i(TAG, "needIdCard2=" + needIdCard2);

                if (needIdCard2) {
                    HashMap<String, Object> params = Utility
                            .getRequestCommonInfoMap();
                    params.put("withAvator", 0);
                    params.put("withFace", 0);
                    params.put("withIdcard1", 0);
                    params.put("withIdcard2", 1);
                    BaseJsonDao dao = new BaseJsonDao<>(
                            "https://api.lender.example/userproduct/api/3.0.0/user/getUserPhotosV2", Request.Method.GET, true,
                            idCard2Listener, params);
                    dao.requestDataAsync();
                }

            } else {
                // No stored photos: forget every cached path for this user, restore the
                // placeholder images and clear the statuses, so all three photos must be captured.
                overdueTips.setVisibility(getIntent().getBooleanExtra(
                        OVERDUE_TIPS, false) ? View.VISIBLE : View.GONE);
                SharedPreferencesUtil.putStringValue(TakePhotoActivity.this,
                        PHONE + FACE_PATH, "");
                SharedPreferencesUtil.putStringValue(TakePhotoActivity.this,
                        PHONE + IDCARD1_PATH, "");
                SharedPreferencesUtil.putStringValue(TakePhotoActivity.this,
                        PHONE + IDCARD2_PATH, "");
                faceImg.setImageResource(R.drawable.icon_auth_photo);
                idCard1Img.setImageResource(R.drawable.icon_auth_photo);
                idCard2Img.setImageResource(R.drawable.icon_auth_photo);
                faceStatus = 0;
                idCard1Status = 0;
                idCard2Status = 0;
            }
        }

        // Network failures are ignored here, so the screen keeps its placeholder images.
        @Override
        public void handleFail(VolleyError error) {

        }
    }.setToastInfo(false);

    /**
     * Writes the base64 face image into APP_PATH under the current faceTS and shows it. The path
     * is recorded in preferences only when the file decodes, so a bad download is fetched again on
     * the next visit.
     */
    private VolleyListenerHelper faceListener = new VolleyListenerHelper() {

        @Override
        public void handleSuccess(JSONObject oriData, ServerResponse response) {
            hideBaseProgressBar();
            if (response.isSuccess) {
                String face = response.data.optString("face");
                if (face != null) {
                    // listener set faceTS before starting this request, so the file name carries
                    // the timestamp that the cache check looks for.
                    faceFile = new File(APP_PATH, faceTS + "face.jpg");
                    createFile(faceFile);
                    String facePath = faceFile.getPath();
                    ImageUtil.base64ToFile(face, facePath);
                    Bitmap faceBitmap = BitmapFactory.decodeFile(facePath, null);
                    if (faceBitmap != null) {
                        faceImg.setImageBitmap(faceBitmap);
                        SharedPreferencesUtil.putStringValue(
                                TakePhotoActivity.this, PHONE + FACE_PATH,
                                facePath);
                    }
                }
            }
        }

        @Override
        public void handleFail(VolleyError error) {
            hideBaseProgressBar();

        }
    };

    /**
     * Same steps as faceListener for the card front, named and keyed by idCard1TS.
     */
    private VolleyListenerHelper idCard1Listener = new VolleyListenerHelper() {

        @Override
        public void handleSuccess(JSONObject oriData, ServerResponse response) {
            hideBaseProgressBar();
            if (response.isSuccess) {
                String idcard1 = response.data.optString("idcard1");
                if (idcard1 != null) {
                    idCard1File = new File(APP_PATH, idCard1TS + "idCard1.jpg");
                    createFile(idCard1File);
                    String idCard1Path = idCard1File.getPath();
                    ImageUtil.base64ToFile(idcard1, idCard1Path);
                    Bitmap idcard1Bitmap = BitmapFactory.decodeFile(idCard1Path,
                            null);
                    if (idcard1Bitmap != null) {
                        idCard1Img.setImageBitmap(idcard1Bitmap);
                        SharedPreferencesUtil.putStringValue(
                                TakePhotoActivity.this, PHONE + IDCARD1_PATH,
                                idCard1Path);
                    }
                }
            }
        }

        @Override
        public void handleFail(VolleyError error) {
            hideBaseProgressBar();

        }
    };

    /**
     * Same steps as faceListener for the card back, named and keyed by idCard2TS.
     */
    private VolleyListenerHelper idCard2Listener = new VolleyListenerHelper() {

        @Override
        public void handleSuccess(JSONObject oriData, ServerResponse response) {
            hideBaseProgressBar();
            if (response.isSuccess) {
                String idcard2 = response.data.optString("idcard2");
                if (idcard2 != null) {
                    idCard2File = new File(APP_PATH, idCard2TS + "idCard2.jpg");
                    createFile(idCard2File);
                    String idCard2Path = idCard2File.getPath();
                    ImageUtil.base64ToFile(idcard2, idCard2Path);
                    Bitmap idcard2Bitmap = BitmapFactory.decodeFile(idCard2Path,
                            null);
                    if (idcard2Bitmap != null) {
                        idCard2Img.setImageBitmap(idcard2Bitmap);
                        SharedPreferencesUtil.putStringValue(
                                TakePhotoActivity.this, PHONE + IDCARD2_PATH,
                                idCard2Path);
                    }
                }
            }
        }

        @Override
        public void handleFail(VolleyError error) {
            hideBaseProgressBar();

        }
    };

    /**
     * Used for the user-info refresh after a successful upload; the screen closes whether that
     * refresh succeeds or fails.
     */
    private VolleyListenerHelper exitListener = new VolleyListenerHelper() {

        @Override
        public void handleSuccess(JSONObject oriData, ServerResponse response) {
            hideBaseProgressBar();
            finish();
        }

        // The photos are saved; only the refresh of the user info failed.
        @Override
        public void handleFail(VolleyError error) {
            hideBaseProgressBar();
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_act_auth_takephoto);
        getBaseActivityHelper().init(true, R.string.str_auth_photo, null, -1);
        // initUI must run before bindView, because the photo-path response touches the image views
        // and overdueTips, and the downloads write under APP_PATH.
        initUI();
        bindView();
        // Loads the dictionary used by the card scanner; onDestroy releases it with FinishDict.
        DictManager.InitDict(this);
        CheckCanApplyDao dao = new CheckCanApplyDao(TakePhotoActivity.this);
        dao.getCanApply();
    }

    private void initUI() {
        // The camera output and face.bmp stay in the app's private cache folder, which the camera
        // app writes through the file provider.
        SD_PATH = getApplicationContext().getCacheDir().getPath();
        // Accepted photos are copied here, outside the cache, and these are the paths stored in
        // preferences.
        APP_PATH = getApplicationContext().getFilesDir().getAbsolutePath();
        overdueTips = (TextView) findViewById(R.id.overdue_tips);
        faceImg = (ImageView) findViewById(R.id.faceImg);
        idCard1Img = (ImageView) findViewById(R.id.idCard1Img);
        idCard2Img = (ImageView) findViewById(R.id.idCard2Img);
        save = (TextView) findViewById(R.id.save);
        faceImg.setOnClickListener(this);
        idCard1Img.setOnClickListener(this);
        idCard2Img.setOnClickListener(this);
        save.setOnClickListener(this);

    }

    /**
     * Loads the current user's photo timestamps; the answer goes to listener, which may start up
     * to three downloads.
     */
    private void bindView() {
        UserInfo info = UserInfoManager.getInstance().getUserInfo();
        User user = info.getUser();
        // With no user, PHONE keeps whatever value the static field already held, and the
        // preference keys use that prefix.
        if (user != null) {
            PHONE = user.username;
        }
        HashMap<String, Object> params = Utility.getRequestCommonInfoMap();
        // Asks for the face and both card timestamps but not the avatar.
        params.put("withAvatorPath", 0);
        params.put("withFacePath", 1);
        params.put("withIdcard1Path", 1);
        params.put("withIdcard2Path", 1);
        BaseJsonDao dao = new BaseJsonDao<>(
                "https://api.lender.example/userproduct/api/3.0.0/user/getPersonalPhotoPathV2", Request.Method.GET, true, listener,
                params);
        dao.requestDataAsync();
    }

    /**
     * The face branch accepts only RESULT_OK with a non-empty file. The card branches accept only
     * CaptureActivity.REQUEST_DATA_ENTRY as the result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.i(TAG, "onActivityResult");
        switch (requestCode) {
            case FACE:
                if (resultCode == RESULT_OK) {
                    // Reset before the check, so a retake that fails discards an earlier accepted
                    // face; a cancelled camera leaves the status as it was.
                    faceStatus = 0;
                    if (mFile != null && mFile.length() > 0) {
                        ImageUtil.zipImage(mFile.getAbsolutePath());
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = false;
                        // Decodes at a quarter of the width and height (1/16 of the pixels) for
                        // detection only; the full-size file is what gets kept.
                        options.inSampleSize = 4;
                        Bitmap bitmap = BitmapFactory.decodeFile(mFile.getPath(), options);
                        bitmap = ImageUtil.convertToBlackWhite(bitmap);
                        // GetFaceCount reads SD_PATH/face.bmp, so this step relies on saveBmp
                        // writing that name into the cache folder.
                        ImageUtil.saveBmp(bitmap, "face.bmp");
                        int isFace = face.GetFaceCount(SD_PATH + "/face.bmp");
                        LogUtil.i(TAG, "isFace=" + isFace);
                        // Exactly one face is required: zero faces or several both lead to the
                        // retry toast, and the shot is deleted.
                        if (isFace == 1) {
                            faceStatus = 1;
                            // The timestamp is recovered from the shot's name, e.g. 12345face.jpg
                            // gives 12345, so the kept copy in APP_PATH gets the same
                            // 12345face.jpg name.
                            faceTS = mFile.getName().replace("face.jpg", "");
                            // The shot is copied through base64 from the cache file to APP_PATH,
                            // and the cache copy is then deleted.
                            String base64 = ImageUtil.fileToBase64(mFile.getPath());
                            File file = new File(APP_PATH, faceTS + "face.jpg");
                            String fileName = file.getPath();
                            ImageUtil.base64ToFile(base64, fileName);
                            LogUtil.i(TAG, "file.getAbsolutePath()="
                                    + file.getAbsolutePath());
                            LogUtil.i(TAG, "file.length()=" + file.length());
                            mFile.delete();
                            faceFile = file;
                            faceImg.setScaleType(ImageView.ScaleType.FIT_XY);
                            faceImg.setImageURI(Uri.fromFile(faceFile));
                        } else {
                            Toast.makeText(TakePhotoActivity.this, "人脸识别失败，请重试", Toast.LENGTH_SHORT)
                                    .show();
                            mFile.delete();
                            return;
                        }
                    } else {
                        Toast.makeText(TakePhotoActivity.this, "拍照失败哦~请再拍一次",
                                Toast.LENGTH_SHORT).show();
                    }

                }

                break;
            case IDCARD_1:
                // Logged for every result of the front scan, before its result code is checked.
                LogUtil.i(TAG, "======================识别成功");
                if (resultCode == CaptureActivity.REQUEST_DATA_ENTRY) {
                    idCard1Status = 0;
                    if (data != null) {
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                            capture = extras
                                    .getParcelable("dalravex.idcard.scanResult");
                            if (capture != null) {
                                int type = capture.type;
                                // Only type 1 counts as a front scan; any other type is ignored
                                // without a message.
                                if (type == 1) {
                                    UserInfo info = UserInfoManager
                                            .getInstance().getUserInfo();
                                    if (info != null) {
                                        Realname realname = info.getRealname();
                                        // The scanned number must equal the real-name card ID
                                        // already on the account; a mismatch keeps the status at
                                        // 0.
                                        if (realname != null
                                                && realname.cardId
                                                .equals(capture.cardnum)) {
                                            idCard1Status = 1;
                                            Toast.makeText(TakePhotoActivity.this, capture.cardnum,
                                                    Toast.LENGTH_SHORT).show();
                                            // Unlike the face, the card timestamp comes from the
                                            // clock. The scanner's static full-size front bitmap
                                            // is written as a quality-100 JPEG, then
                                            // ImageUtil.zipImage runs on that file.
                                            long time = System
                                                    .currentTimeMillis();
                                            idCard1TS = String.valueOf(time);
                                            File file = new File(APP_PATH,
                                                    idCard1TS + "idCard1.jpg");
                                            createFile(file);
                                            saveJpeg(CaptureActivity.IDCardFrontFullImage,
                                                    file.getPath());
                                            ImageUtil.zipImage(file.getPath());
                                            idCard1File = file;
                                            idCard1Img.setScaleType(ImageView.ScaleType.FIT_XY);
                                            idCard1Img
                                                    .setImageBitmap(CaptureActivity.IDCardFrontFullImage);
                                        } else {
                                            Toast.makeText(TakePhotoActivity.this,
                                                    "身份证号码不匹配",
                                                    Toast.LENGTH_SHORT).show();
                                        }

                                    }
                                }
                            }
                        }
                    } else {
                        // A scan result without data is taken as a denied camera permission.
                        Toast.makeText(TakePhotoActivity.this, "请在设置中检查拍照权限是否开启",
                                Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case IDCARD_2:
                // The data check comes before the result code here, so any result that carries
                // data resets idCard2Status to 0.
                if (data != null) {
                    idCard2Status = 0;
                    if (resultCode == CaptureActivity.REQUEST_DATA_ENTRY) {
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                            capture = extras
                                    .getParcelable("dalravex.idcard.scanResult");
                            if (capture != null) {
                                int type = capture.type;
                                // Any type other than 1 is taken as the back side, which must
                                // carry both an issuing office and a validity string.
                                if (type != 1) {
                                    String office = capture.office;
                                    String validdate = capture.validdate;
                                    LogUtil.i(TAG, "validdate=" + validdate
                                            + ",office=" + office);
                                    // A validity containing 长期 has no end date: the first 8
                                    // characters become beginDate, endDate is stored as 长期, and no
                                    // expiry check is made.
                                    if (office != null && validdate != null
                                            && validdate.contains("长期")) {
                                        idCard2Status = 1;
                                        beginDate = validdate.substring(0, 8);
                                        endDate = "长期";
                                        long time = System.currentTimeMillis();
                                        idCard2TS = String.valueOf(time);
                                        File file = new File(APP_PATH,
                                                idCard2TS + "idCard2.jpg");
                                        createFile(file);
                                        saveJpeg(CaptureActivity.IDCardBackFullImage,
                                                file.getPath());
                                        ImageUtil.zipImage(file.getPath());
                                        idCard2File = file;
                                        idCard2Img.setScaleType(ImageView.ScaleType.FIT_XY);
                                        idCard2Img
                                                .setImageBitmap(CaptureActivity.IDCardBackFullImage);
                                    } else if (office != null
                                            && validdate != null
                                            && validdate.length() == 17) {
                                        // A 17-character validity is read as an 8-character begin
                                        // date, one separator and an 8-character end date, via
                                        // substring(0, 8) and substring(9).
                                        beginDate = validdate.substring(0, 8);
                                        endDate = validdate.substring(9);
                                        if (beginDate.length() == endDate
                                                .length()
                                                && endDate.length() == 8) {

                                            // endDate is parsed as yyyyMMdd, giving the start of
                                            // that day in the device's time zone; an unparsable
                                            // date stops here with the re-scan toast.
                                            long endDateMs = 0;
                                            try {
                                                SimpleDateFormat df = new SimpleDateFormat(
                                                        "yyyyMMdd");
                                                endDateMs = df.parse(endDate)
                                                        .getTime();
                                                System.out.println(endDateMs);
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                                Toast.makeText(TakePhotoActivity.this,
                                                        "您的照片信息不正确，请重新识别",
                                                        Toast.LENGTH_SHORT).show();
                                                return;
                                            }

                                            // The card must stay valid for more than 10 days:
                                            // 24*60*60*1000*10 = 864,000,000 ms, which still fits
                                            // in an int. An end date 10 days away or less shows
                                            // the expiry toast and keeps the status at 0.
                                            long time = System
                                                    .currentTimeMillis();
                                            // 有效期需超过10天
                                            if (endDateMs - time > 24 * 60
                                                    * 60 * 1000 * 10) {
                                                // Saving follows the same steps as the front side,
                                                // writing the scanner's static back bitmap.
                                                idCard2Status = 1;
                                                idCard2TS = String
                                                        .valueOf(time);
                                                File file = new File(APP_PATH,
                                                        idCard2TS
                                                                + "idCard2.jpg");
                                                createFile(file);
                                                saveJpeg(
                                                        CaptureActivity.IDCardBackFullImage,
                                                        file.getPath());
                                                ImageUtil.zipImage(file
                                                        .getPath());
                                                idCard2File = file;
                                                idCard2Img
                                                        .setScaleType(ImageView.ScaleType.FIT_XY);
                                                idCard2Img
                                                        .setImageBitmap(CaptureActivity.IDCardBackFullImage);
                                            } else {
                                                Toast.makeText(
                                                        TakePhotoActivity.this,
                                                        "您的身份证即将过期，请使用有效身份证",
                                                        Toast.LENGTH_SHORT)
                                                        .show();
                                            }
                                        } else {
                                            Toast.makeText(TakePhotoActivity.this,
                                                    "您的照片信息不正确，请重新识别",
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Toast.makeText(TakePhotoActivity.this,
                                                "您的照片信息不正确，请重新识别",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        }
                    }
                } else {
                    Toast.makeText(TakePhotoActivity.this, "请在设置中检查拍照权限是否开启",
                            Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * After checkInputValid passes, uploads all three photos on a background thread; needNext only
     * decides whether RESULT_OK is set. On HTTP 200 the paths are cached and the user info is
     * refreshed, and its listener closes the screen. Any other code deletes the three local files.
     */
    private void save(final boolean needNext) {

        if (checkInputValid()) {
            new SubmitLogDao(TakePhotoActivity.this).getSubmitLog(
                    "TakePicture", "uploadPersonalPhoto");
            // A photo that was neither retaken nor downloaded still needs a file entry, so an
            // empty file named from the server timestamp is created; createNewFile leaves an
            // existing file untouched.
            if (faceFile == null) {
                faceFile = new File(APP_PATH, faceTS + "face.jpg");
                createFile(faceFile);
            }

            if (idCard1File == null) {
                idCard1File = new File(APP_PATH, idCard1TS + "idCard1.jpg");
                createFile(idCard1File);
            }

            if (idCard2File == null) {
                idCard2File = new File(APP_PATH, idCard2TS + "idCard2.jpg");
                createFile(idCard2File);
            }

            final HashMap<String, Object> params = Utility
                    .getRequestCommonInfoMap();
            // The server receives timestamps, not local paths, under the path keys.
            params.put("facePath", faceTS);
            params.put("idcard1Path", idCard1TS);
            params.put("idcard2Path", idCard2TS);
            params.put("beginDate", beginDate);
            params.put("endDate", endDate);
            LogUtil.i(TAG, "params=" + params);

            final Map<String, File> files = new HashMap<String, File>();
            files.put("face", faceFile);
            files.put("idCard1", idCard1File);
            files.put("idCard2", idCard2File);
            // The progress bar stays up until exitListener runs or the failure runnable hides it.
            showBaseProgressBar();
            // ImageUtil.post runs off the main thread, and the UI is touched only through handler
            // and runOnUiThread.
            new Thread() {
                @Override
                public void run() {
                    int code = ImageUtil.post(
                            "https://api.lender.example/userproduct/api/3.0.0/user/uploadPersonalPhoto",
                            params, files);
                    LogUtil.i(TAG, "code=" + code);
                    if (code == 200) {
                        // Recording these paths lets the next visit's cache check reuse the files
                        // instead of downloading them.
                        SharedPreferencesUtil.putStringValue(
                                TakePhotoActivity.this, PHONE + FACE_PATH,
                                faceFile.getPath());
                        SharedPreferencesUtil.putStringValue(
                                TakePhotoActivity.this, PHONE + IDCARD1_PATH,
                                idCard1File.getPath());
                        SharedPreferencesUtil.putStringValue(
                                TakePhotoActivity.this, PHONE + IDCARD2_PATH,
                                idCard2File.getPath());
                        if (needNext) {
                            GetSomeUserInfoDao dao = new GetSomeUserInfoDao(
                                    exitListener);
                            dao.getUserInfo("withCreditAmount");
                            // handler shows the saved toast on the main thread, since this code
                            // runs on the worker thread.
                            Message msg = new Message();
                            msg.arg1 = SAVE;
                            handler.sendMessage(msg);
                        } else {
                            GetSomeUserInfoDao dao = new GetSomeUserInfoDao(
                                    exitListener);
                            dao.getUserInfo("withCreditAmount");
                            Message msg = new Message();
                            msg.arg1 = SAVE;
                            handler.sendMessage(msg);
                            // Only the save-button path sets RESULT_OK; the next-button path
                            // leaves the activity result unset.
                            TakePhotoActivity.this.setResult(RESULT_OK);
                        }

                    } else {
                        // 上传失败时删除本地照片
                        for (Map.Entry<String, File> file : files.entrySet()) {
                            file.getValue().delete();
                        }
                        // The status fields are reset on the main thread together with the toast.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideBaseProgressBar();
                                // The photos are gone, so each must be taken again.
                                faceStatus = 0;
                                idCard1Status = 0;
                                idCard2Status = 0;
                                Toast.makeText(TakePhotoActivity.this, "上传失败，请重新拍照",
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }.start();
        }


    }

    /**
     * Runs the same upload as the save button but with needNext true, which leaves the activity
     * result unset.
     */
    public void OnNext(View view) {
        boolean needNext = true;
        save(needNext);
    }

    /**
     * Created with the no-argument constructor while the activity is built, so it runs on the main
     * thread's looper; this is how the upload thread shows the saved toast.
     */
    private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.arg1) {
                case SAVE:
                    Toast.makeText(TakePhotoActivity.this, R.string.str_save_ok,
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * When photoComplete is 1, at least one of the three photos must have been accepted in this
     * session. Otherwise all three are required, and only the first missing one is reported, in
     * the order face, front, back.
     */
    private boolean checkInputValid() {
        boolean result = true;
        UserInfo info = UserInfoManager.getInstance().getUserInfo();
        if (info != null && info.getPhotoComplete() == 1) {
            if (faceStatus != 1 && idCard1Status != 1
                    && idCard2Status != 1) {
                result = false;
                Toast.makeText(TakePhotoActivity.this,
                        R.string.str_input_error_change,
                        Toast.LENGTH_SHORT).show();
            } else {
                result = true;
            }
        } else {
            if (faceStatus != 1) {
                result = false;
                Toast.makeText(TakePhotoActivity.this,
                        R.string.str_input_error_face,
                        Toast.LENGTH_SHORT).show();

            } else if (idCard1Status != 1) {
                result = false;
                Toast.makeText(TakePhotoActivity.this,
                        R.string.str_input_error_idCard1,
                        Toast.LENGTH_SHORT).show();
            } else if (idCard2Status != 1) {
                result = false;
                Toast.makeText(TakePhotoActivity.this,
                        R.string.str_input_error_idCard2,
                        Toast.LENGTH_SHORT).show();
            }
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.faceImg:
                new ButtonLogDao(this).getButtonLog(PAGE, "takephoto");
                Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                long time = System.currentTimeMillis();
                // Each shot gets a fresh timestamped name in the cache folder, e.g. 12345face.jpg;
                // onActivityResult later takes the timestamp back out of that name.
                mFile = new File(SD_PATH, time + "face.jpg");
                // If no camera app can handle the intent, nothing happens and mFile is never
                // written.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    // The file provider authority is the package name plus .fileprovider, and the
                    // write grant lets the camera app fill the file.
                    intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
                            FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", mFile));
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    startActivityForResult(intent, FACE); // this starts the
                    // default camera app

                }
                break;
            case R.id.idCard1Img:
                new ButtonLogDao(TakePhotoActivity.this).getButtonLog(PAGE,
                        "idcardFront");
                // The camera is probed before the scanner starts; when it cannot be opened, the
                // permission toast is shown instead.
                if (!hardwareSupportCheck()) {
                    Toast.makeText(TakePhotoActivity.this, "请在设置中检查拍照权限是否开启",
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                Intent scanIntent = new Intent(TakePhotoActivity.this,
                        CaptureActivity.class);
                // true asks CaptureActivity for the front side; its result arrives under IDCARD_1.
                scanIntent.putExtra(INTNET_FRONT, true);
                startActivityForResult(scanIntent, IDCARD_1);
                break;
            case R.id.idCard2Img:

                new ButtonLogDao(TakePhotoActivity.this).getButtonLog(PAGE,
                        "idcardBack");
                if (!hardwareSupportCheck()) {
                    Toast.makeText(TakePhotoActivity.this, "请在设置中检查拍照权限是否开启",
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                Intent scanIntent2 = new Intent(TakePhotoActivity.this,
                        CaptureActivity.class);
                // false asks for the back side; its result arrives under IDCARD_2.
                scanIntent2.putExtra(INTNET_FRONT, false);
                startActivityForResult(scanIntent2, IDCARD_2);
                break;

            case R.id.save:
                boolean needNext = false;
                save(needNext);
                break;

            default:
                break;
        }

    }

    /**
     * Tests camera access by opening and at once releasing the default camera. Camera.open throws
     * a RuntimeException when the camera is in use or not allowed, and returns null when there is
     * no back-facing camera; both give false. Releasing it leaves the camera free for the scanner.
     */
    public static boolean hardwareSupportCheck() {
        Camera c = null;
        boolean ret = true;
        try {
            c = Camera.open();
        } catch (RuntimeException e) {
            ret = false;
        }
        if (c == null) {
            ret = false;
        } else {
            if (ret) {
                c.release();
            }
        }
        return ret;
    }

    /**
     * Writes the bitmap as a quality-100 JPEG. Errors are only printed, so the file may be left
     * empty without the caller being told.
     */
    private void saveJpeg(Bitmap bm, String path) {
        try {
            FileOutputStream fout = new FileOutputStream(path);
            BufferedOutputStream bos = new BufferedOutputStream(fout);
            bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * createNewFile does nothing when the file already exists, and an IOException is only printed,
     * so callers carry on either way.
     */
    private void createFile(File file) {
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The enter log is sent on every resume, including returns from the camera and the
        // scanner.
        new EnterUILogDao(TakePhotoActivity.this).getEnterUILog(PAGE);
    }

    @Override
    public void finish() {
        super.finish();
        // Logged here so that every call to finish, including the ones from exitListener, sends
        // the exit log.
        new ExitUILogDao(TakePhotoActivity.this).getExitUILog(PAGE);
    }

    @Override
    protected void onDestroy() {
        // Frees the dictionary loaded in onCreate before the activity is torn down.
        DictManager.FinishDict();
        super.onDestroy();
    }
}
