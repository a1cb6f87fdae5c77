/*
 * A process-wide singleton that holds the update state: whether a check or a download is running,
 * and one pending request to show the description. autoUpdate sets checking and requests a fresh
 * config. checkListener then calls checkDone, which clears the flag and shows the deferred
 * description. show reads the upgrade info from the cached config, compares it with the installed
 * package and builds the dialog. The dialog's update button calls download, which runs UpdateLogic
 * on a worker thread and posts progress and the result through mainHandler. It then renames the
 * file and opens the installer.
 */
package cn.evralin.qianbaikuai.update;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import cn.evralin.qianbaikuai.AppContext;
import cn.evralin.qianbaikuai.account.configinfo.ConfigInfo;
import cn.evralin.qianbaikuai.account.configinfo.ConfigInfoManager;
import cn.evralin.qianbaikuai.base.BaseActivity;
import cn.evralin.qianbaikuai.network.dao.GetConfigDao;
import cn.evralin.qianbaikuai.network.dao.ServerResponse;
import cn.evralin.qianbaikuai.network.dao.VolleyListenerHelper;
import cn.evralin.qianbaikuai.update.packageUpdate.UpdateInfo;
import cn.evralin.qianbaikuai.update.packageUpdate.UpdateLogic;
import cn.evralin.qianbaikuai.utils.LogUtil;
import cn.evralin.qianbaikuai.vo.config.UpgradeInfo;
import cn.evralin.qianbaikuai.widget.MaterialDialogBuilder;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;

import java.io.File;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * App update: compares the config's upgradeInfo with the installed version, tells the user, and
 * downloads and opens the new package through UpdateLogic.
 * <p>
 * {@link #autoUpdate()} asks the server for a fresh config (with the upgrade info);
 * {@link #showUpdateDescription(Activity, boolean)} shows the new version's description, or, when
 * asked to, that the app is up to date. A description asked for while the check is running is
 * shown once the check has answered.
 */
public class UpdateManager {
    private static final String TAG = "UpdateManager";

    private static UpdateManager instance;

    /**
     * Bound to the main looper, so the worker thread's progress updates, dialog calls and toasts
     * run on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * True from autoUpdate until checkDone; while it is true, descriptions are deferred.
     */
    private boolean checking = false;
    private boolean downloading = false;
    /**
     * Held weakly so an activity that closes during the check is not kept alive. A second deferred
     * call replaces the first.
     */
    private WeakReference<Activity> pendingActivity;
    private boolean pendingShowLatest;

    private UpdateManager() {
    }

    public static synchronized UpdateManager getInstance() {
        if (instance == null) {
            instance = new UpdateManager();
        }
        return instance;
    }

    /**
     * Refreshes the config, and with it the upgrade info, from the server. Does nothing while a
     * check is already running.
     */
    public void autoUpdate() {
        if (checking) {
            return;
        }
        // Set before the request, so a synchronous exception must go through checkDone to clear it
        // again.
        checking = true;
        try {
            new GetConfigDao(checkListener).getConfig();
        } catch (RuntimeException e) {
            // E.g. the request queue is not set up: fall back to the cached config.
            LogUtil.e(TAG, "autoUpdate: " + e.getMessage());
            // Answers any pending description from the cached config; with showIfLatest and no
            // newer version, the user sees the check-failed toast.
            checkDone(false);
        }
    }

    /**
     * Shows the new version's description with an update button. With no newer version,
     * showIfLatest makes it say so; otherwise nothing is shown.
     */
    public void showUpdateDescription(Activity activity, boolean showIfLatest) {
        if (activity == null) {
            return;
        }
        // A check is running: remember only the latest activity and flag, and show a progress bar
        // until checkDone.
        if (checking) {
            pendingActivity = new WeakReference<>(activity);
            pendingShowLatest = showIfLatest;
            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).showBaseProgressBar();
            }
            return;
        }
        // Not checking, so this uses whatever config is cached. checkedOk is true here, so
        // showIfLatest shows the up-to-date toast even if no check ever ran.
        show(activity, showIfLatest, true);
    }

    /**
     * Keeps the default toast flag, so a failed config request or a non-1 status also shows its
     * message.
     */
    private VolleyListenerHelper checkListener = new VolleyListenerHelper() {
        @Override
        public void handleSuccess(JSONObject oriData, ServerResponse response) {
            // A reply whose status is not 1 counts as a failed check.
            checkDone(response.isSuccess);
        }

        @Override
        public void handleFail(VolleyError error) {
            checkDone(false);
        }
    };

    private void checkDone(boolean checkedOk) {
        checking = false;
        // The reference is cleared before showing, so a later checkDone cannot show the same
        // description twice.
        Activity activity = pendingActivity != null ? pendingActivity.get() : null;
        pendingActivity = null;
        if (activity != null) {
            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).hideBaseProgressBar();
            }
            show(activity, pendingShowLatest, checkedOk);
        }
    }

    private void show(final Activity activity, boolean showIfLatest, boolean checkedOk) {
        // A finishing activity cannot host a dialog, so nothing is shown.
        if (activity.isFinishing()) {
            return;
        }
        final UpgradeInfo info = getUpgradeInfo();
        if (isNewVersion(info)) {
            // A forced update turns off back and outside-touch dismissal and drops the "later"
            // button, so the only way out is to update.
            boolean force = info.force == 1;
            MaterialDialog.Builder builder = new MaterialDialogBuilder(activity);
            // For example, latestVersion "2.1" adds " 2.1" to the title; an empty remark falls
            // back to the default text.
            builder.title("发现新版本" + (TextUtils.isEmpty(info.latestVersion) ? "" : " " + info.latestVersion))
                    .content(TextUtils.isEmpty(info.remark) ? "有新版本可以更新" : info.remark)
                    .positiveText("立即更新")
                    .cancelable(!force)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            super.onPositive(dialog);
                            download(activity, info);
                        }
                    });
            if (!force) {
                builder.negativeText("以后再说");
            }
            builder.build().show();
        } else if (showIfLatest) {
            // checkedOk chooses between the up-to-date message and the check-failed message.
            Toast.makeText(activity, checkedOk ? "当前已是最新版本" : "检查更新失败，请稍后再试", Toast.LENGTH_SHORT).show();
        }
    }

    private UpgradeInfo getUpgradeInfo() {
        ConfigInfo config = ConfigInfoManager.getInstance().getConfigInfo();
        // A missing config or missing upgrade info counts as no update.
        return config != null ? config.getUpgradeInfo() : null;
    }

    /**
     * Newer when latestVersionCode is above the installed versionCode; when the server gives no
     * code, latestVersion is compared with versionName number by number ("1.10" is above "1.9").
     */
    private boolean isNewVersion(UpgradeInfo info) {
        // Without a download URL there is nothing to offer.
        if (info == null || TextUtils.isEmpty(info.downloadUrl)) {
            return false;
        }
        Context context = AppContext.getContext();
        PackageInfo pinfo;
        try {
            pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        // A code of 0 or less means the server gave none, so the version names are compared
        // instead.
        if (info.latestVersionCode > 0) {
            return info.latestVersionCode > pinfo.versionCode;
        }
        return compareVersion(info.latestVersion, pinfo.versionName) > 0;
    }

    private static int compareVersion(String v1, String v2) {
        // Trims and splits on dots; a null version has no parts. Missing parts count as 0, so
        // "2.0" against "2" gives 0, which is not newer.
        String[] a = v1 == null ? new String[0] : v1.trim().split("\\.");
        String[] b = v2 == null ? new String[0] : v2.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? leadingNumber(a[i]) : 0;
            int y = i < b.length ? leadingNumber(b[i]) : 0;
            if (x != y) {
                return x > y ? 1 : -1;
            }
        }
        return 0;
    }

    /**
     * Reads digits up to the first non-digit: "3rc" gives 3, while "rc1" and "" give 0. So
     * "2.1-beta" against "2.1" gives equal.
     */
    private static int leadingNumber(String part) {
        int n = 0;
        for (int i = 0; i < part.length() && Character.isDigit(part.charAt(i)); i++) {
            n = n * 10 + (part.charAt(i) - '0');
        }
        return n;
    }

    /**
     * Downloads on a worker thread with a progress dialog, then opens the package installer.
     */
    private void download(Activity activity, UpgradeInfo info) {
        // Only one download at a time. The flag is cleared on the main thread once the worker
        // finishes, whether it succeeded or failed.
        if (downloading) {
            Toast.makeText(activity, "新版本正在下载中", Toast.LENGTH_SHORT).show();
            return;
        }
        downloading = true;
        // The application context outlives the activity, so it is the one used for downloading,
        // installing and the failure toast.
        final Context appContext = activity.getApplicationContext();
        final WeakReference<Activity> activityRef = new WeakReference<>(activity);

        final ProgressDialog progress = new ProgressDialog(activity);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setTitle("正在下载新版本");
        progress.setMax(100);
        // Cancelling a non-forced download only hides the dialog; the thread keeps running and
        // still opens the installer.
        progress.setCancelable(info.force != 1);
        progress.show();

        final UpdateInfo updateInfo = new UpdateInfo();
        updateInfo.vname = info.latestVersion;
        updateInfo.downloadUrl = info.downloadUrl;
        updateInfo.pmd5 = info.md5;
        updateInfo.psize = info.size;

        final UpdateLogic logic = new UpdateLogic();
        logic.setOnDownloadProgressListener(new UpdateLogic.DownloadProgressListener() {
            @Override
            public void onProgress(final int now) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Clamped to the dialog's 0..100 range: 105 shows 100 and -1 shows 0.
                        progress.setProgress(Math.max(0, Math.min(100, now)));
                    }
                });
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = null;
                try {
                    // Any exception leaves file null, which ends in the download-failed toast.
                    file = logic.downloadApk(appContext, updateInfo);
                } catch (Exception e) {
                    LogUtil.e(TAG, "download: " + e.getMessage());
                }
                // The rename is done on the worker thread, before the result is posted.
                final File apk = file != null ? toApkFile(file) : null;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        downloading = false;
                        Activity owner = activityRef.get();
                        // The dialog is dismissed only while its activity is alive and the dialog
                        // is showing, since dismissing it after its window is gone can throw.
                        if (owner != null && !owner.isFinishing() && progress.isShowing()) {
                            progress.dismiss();
                        }
                        if (apk != null) {
                            install(appContext, apk);
                        } else {
                            Toast.makeText(appContext, "下载失败，请稍后再试", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * UpdateLogic leaves the finished download with its ".temp" suffix; the installer gets the
     * file renamed to ".apk".
     */
    private static File toApkFile(File file) {
        String path = file.getAbsolutePath();
        if (!path.endsWith(".temp")) {
            return file;
        }
        // For example, "/x/a.apk.temp" becomes "/x/a.apk" and "/x/a.temp" becomes "/x/a.apk".
        String base = path.substring(0, path.length() - ".temp".length());
        File apk = new File(base.endsWith(".apk") ? base : base + ".apk");
        // An existing file of that name is deleted first, so the rename can take its place.
        if (apk.exists()) {
            apk.delete();
        }
        // If the rename fails, the ".temp" file is handed on unchanged.
        return file.renameTo(apk) ? apk : file;
    }

    private static void install(Context context, File apk) {
        // Readable by every user, so the installer process can read the file from the app's
        // storage.
        apk.setReadable(true, false);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        // Needed because the activity is started from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "无法打开安装程序", Toast.LENGTH_SHORT).show();
        }
    }
}
