/*
 * Robolectric tests for the photo step: the face photo is taken through a camera app that the test
 * plays, both ID sides come from the CaptureActivity scanner fed through nextCard, and the upload
 * is followed by the user info and the stored file paths. A static list of handled request URLs,
 * filled by a listener on the shared Volley queue, lets a test wait for one particular reply by
 * counting URLs. Before each test the FileProvider path cache is cleared, a camera app is
 * registered, face.faceCount is set to 1 and the list is emptied. The last test also checks that
 * every profile step reports the lock while a borrow is open.
 */
package cn.evralin.qianbaikuai.profile;

import static cn.evralin.qianbaikuai.profile.Profile.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.ImageView;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NoCache;
import com.kankan.face.face;

import cn.evralin.qianbaikuai.R;
import cn.evralin.qianbaikuai.Screens;
import cn.evralin.qianbaikuai.account.userinfo.UserInfo;
import cn.evralin.qianbaikuai.account.userinfo.UserInfoManager;
import cn.evralin.qianbaikuai.activity.auth.ContactInfoActivity;
import cn.evralin.qianbaikuai.activity.auth.IdentityInfoActivity;
import cn.evralin.qianbaikuai.activity.auth.TakePhotoActivity;
import cn.evralin.qianbaikuai.activity.auth.WorkInfoActivity;
import cn.evralin.qianbaikuai.network.VolleyNetwork;
import cn.evralin.qianbaikuai.utils.SharedPreferencesUtil;
import dalravex.exocrengine.EXIDCardResult;
import dalravex.idcard.CaptureActivity;

/** Issue 7: the photo step (face by the camera, ID sides by the OCR stand-in, upload) and the lock. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {

    /** URLs of the requests whose answers the app has handled. */
    private static final List<String> answered = Collections.synchronizedList(new ArrayList<String>());

    @BeforeClass
    public static void startServer() {
        // Accounts, identities and photo uploads all go through this server, so it is started once
        // before any test.
        Screens.startServer();
    }

    @Before
    public void cameraAndAnswers() throws Exception {
        // The file provider keeps the first test's folders; each test has its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so it is reached by reflection and read with
        // get(null).
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Without an activity that resolves ACTION_IMAGE_CAPTURE, the app would find no camera app
        // to start for the face photo.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Shoot";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // The face count is set back to one for each test, because one test sets it to two.
        face.faceCount = 1;
        answered.clear();
        // The listener records the URL of each request the queue finishes, and answers() counts
        // these URLs.
        VolleyNetwork.getRequestQueue().addRequestFinishedListener(
                (RequestQueue.RequestFinishedListener<Object>) request -> answered.add(request.getUrl()));
    }

    private static int answers(String path) {
        // The listener adds URLs from the queue's threads; a synchronizedList still needs to be
        // locked by hand while it is streamed.
        synchronized (answered) {
            return (int) answered.stream().filter(url -> url.contains(path)).count();
        }
    }

    /** Opens the step and waits until it has handled the photos on file. */
    private static TakePhotoActivity openStep() {
        // Taking the count before opening lets the wait below accept only the reply that this
        // opening produced.
        int before = answers("getPersonalPhotoPathV2");
        TakePhotoActivity a = Screens.open(TakePhotoActivity.class);
        Screens.waitFor(() -> answers("getPersonalPhotoPathV2") > before);
        return a;
    }

    /** Plays the camera app: writes a picture (or none) where the app asked and returns the result; the face stays private. */
    private static void camera(Activity a, boolean picture, int result) throws Exception {
        a.findViewById(R.id.faceImg).performClick();
        ShadowActivity.IntentForResult shot = shadowOf(a).getNextStartedActivityForResult();
        // EXTRA_OUTPUT is the URI the app wants the picture written to, so the fake camera writes
        // there and returns no data.
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (picture) {
            // A 480x640 bitmap filled with one colour is saved as a JPEG at quality 90 through the
            // content resolver.
            Bitmap bitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xFFC8A088);
            try (OutputStream out = a.getContentResolver().openOutputStream(output)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        // The result carries null data, so the app has to read the picture from the output URI.
        shadowOf(a).receiveResult(shot.intent, result, null);
        File shared = Environment.getExternalStorageDirectory();
        // Neither a face.bmp file nor the output URI may be under external storage, so the face
        // photo never sits in shared storage.
        assertFalse(output.toString(), new File(shared, "face.bmp").exists() || output.getPath().startsWith(shared.getPath()));
    }

    /** Hands the card to the OCR stand-in, taps the side's image and returns the scanner's result. */
    private static void scan(Activity a, int type, String number, String validity) {
        EXIDCardResult card = new EXIDCardResult();
        card.type = type;
        card.cardnum = number;
        // Only the back side carries an issuing office; the front scan has none.
        card.office = type == 1 ? null : "某某市公安局";
        card.validdate = validity;
        CaptureActivity.nextCard = card;
        a.findViewById(type == 1 ? R.id.idCard1Img : R.id.idCard2Img).performClick();
        ShadowActivity.IntentForResult start = shadowOf(a).getNextStartedActivityForResult();
        // The scanner is asked for the front only when the tapped image is the front, which is
        // passed as ShouldFront.
        assertEquals(type == 1, start.intent.getBooleanExtra("ShouldFront", false));
        // The scanner runs through setup() with the app's intent, and its result code and result
        // intent are then handed back to the step.
        Activity scanner = Robolectric.buildActivity(CaptureActivity.class, start.intent).setup().get();
        shadowOf(a).receiveResult(start.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    private static String validFor(int days) {
        // Builds a "start-end" validity string whose end lies the given number of days from now.
        // The multiplication is done in long: 30 days is 2,592,000,000 ms, which is more than an
        // int can hold.
        return "20200101-" + new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() + days * 86400000L));
    }

    private static String pref(String key) {
        // The preference keys are prefixed with the first test's phone number, so this helper
        // reads only that account.
        return SharedPreferencesUtil.getStringValue(RuntimeEnvironment.getApplication(), "13950000011" + key);
    }

    private static void upload(TakePhotoActivity a, int button) {
        a.findViewById(button).performClick();
        // A successful upload finishes the step and then toasts the save message.
        Screens.waitFor(a::isFinishing);
        assertEquals("保存成功", toast());
    }

    private static ImageView image(Activity a, int id) {
        return (ImageView) a.findViewById(id);
    }

    @Test
    public void faceAndBothSidesAreUploadedCountedAndShownFromFileOrServerNextTime() throws Exception {
        Profile.withIdentity("13950000011", "110101199001015011");
        TakePhotoActivity a = openStep();
        camera(a, true, Activity.RESULT_OK);
        assertNotNull(image(a, R.id.faceImg).getDrawable());
        scan(a, 1, "110101199001015011", null);
        // A front scan toasts the number it read.
        assertEquals("110101199001015011", toast());
        scan(a, 2, null, "20200101-长期");
        upload(a, R.id.next);
        UserInfo info = UserInfoManager.getInstance().getUserInfo();
        // After the upload the photos are marked complete, and the credit amount reaches 1800.
        assertEquals(1, info.getPhotoComplete());
        assertEquals("identity and photos count 60 points", 1800f, info.getCreditAmount().creditAmount, 0);
        String facePath = pref("facePath");

        // The face is shown from its file; the front, whose file is gone, is fetched from the server.
        assertTrue(new File(pref("idCard1Path")).delete());
        int fetched = answers("getUserPhotosV2");
        TakePhotoActivity again = openStep();
        assertNotNull(image(again, R.id.faceImg).getDrawable());
        Screens.waitFor(() -> image(again, R.id.idCard1Img).getDrawable() != null);
        // Exactly one photo fetch happened, and its result was written back to the front's file.
        assertEquals(fetched + 1, answers("getUserPhotosV2"));
        assertTrue(new File(pref("idCard1Path")).length() > 0);
        again.findViewById(R.id.save).performClick();
        // Saving with all photos already on file and nothing new taken is refused.
        assertEquals("with photos on file one new is needed", again.getString(R.string.str_input_error_change), toast());
        // Renewing only the back after a cancelled face shot keeps the face on file.
        camera(again, false, Activity.RESULT_CANCELED);
        scan(again, 2, null, validFor(30));
        upload(again, R.id.save);
        // Saving sets RESULT_OK for the caller before the screen finishes.
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertEquals(facePath, pref("facePath"));
        assertTrue(new File(facePath).length() > 0);
    }

    @Test
    public void eachPhotoIsCheckedInOrderBeforeTheUpload() throws Exception {
        Profile.withIdentity("13950000012", "11010119900101501X");
        TakePhotoActivity a = openStep();
        a.findViewById(R.id.save).performClick();
        // With no photos at all, the face is the first thing reported missing.
        assertEquals(a.getString(R.string.str_input_error_face), toast());
        // When two faces are detected, the photo is refused.
        face.faceCount = 2;
        camera(a, true, Activity.RESULT_OK);
        assertEquals("人脸识别失败，请重试", toast());
        face.faceCount = 1;
        // The camera reports OK but writes no picture, and the step asks for a retake.
        camera(a, false, Activity.RESULT_OK);
        assertEquals("拍照失败哦~请再拍一次", toast());
        camera(a, true, Activity.RESULT_OK);
        a.findViewById(R.id.save).performClick();
        assertEquals(a.getString(R.string.str_input_error_idCard1), toast());
        scan(a, 1, "110101199001015012", null);
        // A front number that differs from the stored identity is refused.
        assertEquals("身份证号码不匹配", toast());
        scan(a, 1, "11010119900101501X", null);
        a.findViewById(R.id.save).performClick();
        assertEquals(a.getString(R.string.str_input_error_idCard2), toast());
        // A card ending in 5 days is refused as about to expire, while one ending in 11 days is
        // accepted.
        scan(a, 2, null, validFor(5));
        assertEquals("您的身份证即将过期，请使用有效身份证", toast());
        // A validity that does not fit the expected pattern is refused as incorrect photo info.
        scan(a, 2, null, "2020-2040");
        assertEquals("您的照片信息不正确，请重新识别", toast());
        scan(a, 2, null, validFor(11));
        // The photos are saved, but the user info refresh after them finds no network.
        Field queue = VolleyNetwork.class.getDeclaredField("mRequestQueue");
        queue.setAccessible(true);
        Object online = queue.get(null);
        RequestQueue offline = new RequestQueue(new NoCache(), request -> {
            throw new NoConnectionError();
        });
        offline.start();
        queue.set(null, offline);
        try {
            a.findViewById(R.id.next).performClick();
            Screens.waitFor(a::isFinishing);
        } finally {
            queue.set(null, online);
            offline.stop();
        }
        // showedToast checks every toast shown, since other toasts may appear after the save
        // message.
        assertTrue(ShadowToast.showedToast("保存成功"));
        // The progress dialog is closed even though the refresh that followed failed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void whileABorrowIsOpenEachStepSaysInfoIsLockedAndARefusedUploadClosesTheProgress() throws Exception {
        Profile.withOpenBorrow("13950000014", "110101199001015014", "6228500000000000014");
        for (Class<? extends Activity> step : Arrays.asList(IdentityInfoActivity.class, WorkInfoActivity.class,
                ContactInfoActivity.class, TakePhotoActivity.class)) {
            // The toast shadow is reset for each step, so the wait can only match a toast shown by
            // that step.
            ShadowToast.reset();
            Screens.open(step);
            Screens.waitFor(() -> "借款还清前，不允许修改信息。".equals(toast()));
        }
        TakePhotoActivity a = openStep();
        scan(a, 2, null, validFor(30));
        a.findViewById(R.id.save).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The server refuses the upload, and the progress dialog closes while the screen stays
        // open.
        Screens.waitFor(() -> !progress.isShowing());
        assertFalse(a.isFinishing());
        assertEquals("上传失败，请重新拍照", toast());
        a.findViewById(R.id.save).performClick();
        // After the refusal the rejected back image is dropped, so saving again asks for a new
        // photo.
        assertEquals("the deleted back is taken again", a.getString(R.string.str_input_error_change), toast());
    }
}
