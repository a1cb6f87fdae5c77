package cn.evralin.qianbaikuai.utils;

import android.content.Context;

import cn.evralin.qianbaikuai.AppContext;

import java.io.File;

/**
 * File locations used by the app.
 */
public class FileUtil {
    private static final String UPDATE_DIR = "update";

    /**
     * Path of the downloaded package for version vname, e.g. ".../files/update/qianbaikuai_1.2.0.apk".
     * It lives in the app's external files directory so the package installer can read it, or in
     * the internal files directory when no external storage is mounted. The directory is created.
     */
    public static String getUpdatePath(String vname) {
        Context context = AppContext.getContext();
        File dir = context.getExternalFilesDir(UPDATE_DIR);
        if (dir == null) {
            dir = new File(context.getFilesDir(), UPDATE_DIR);
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, "qianbaikuai_" + vname + ".apk").getAbsolutePath();
    }
}
