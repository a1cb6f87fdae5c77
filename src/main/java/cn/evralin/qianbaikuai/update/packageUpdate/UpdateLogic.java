/*
 * Downloads an update package to a temporary file through SmartDownloader, passing the expected
 * md5 and size, and forwards progress to one optional listener. downloadApk builds the target path
 * and hands off to smartDownloadFile, whose anonymous callback reads the listener field set by
 * setOnDownloadProgressListener.
 */
package cn.evralin.qianbaikuai.update.packageUpdate;

import android.content.Context;

import cn.evralin.qianbaikuai.utils.FileUtil;

import java.io.File;

public class UpdateLogic {
    private static final String TAG = "UpdateLogic";
    private DownloadProgressListener mDownloadProgressListener;

    public File downloadApk(Context context, UpdateInfo info) {
        // The target is the version's update path with .temp appended, so the returned File keeps
        // that suffix.
        String tempFileName = FileUtil.getUpdatePath(info.vname) + ".temp";
        // The package md5 and size are passed as the downloader's expectedMd5 and expected length.
        return smartDownloadFile(info.downloadUrl, tempFileName, info.pmd5, info.psize, info);
    }

    public File smartDownloadFile(String sUrl, String filePath, String expectedMd5, final long fileLength, UpdateInfo info) {
        SmartDownloader downloader = new SmartDownloader();
        boolean ret = downloader.smartDownloadFile(sUrl, filePath, expectedMd5, fileLength,
                new SmartDownloader.OnDownloadListener() {

                    @Override
                    public void onProgress(int progress) {
                        // The field is read on each callback, so setting or clearing the listener
                        // mid-download takes effect on the next progress report.
                        if (mDownloadProgressListener != null) {
                            mDownloadProgressListener.onProgress(progress);
                        }
                    }

                    @Override
                    public boolean isOnlyWifi() {
                        // Always false, so the downloader is never asked to limit itself to Wi-Fi.
                        return false;
                    }
                });

        // A failed download yields null rather than a File, so callers must check for it.
        return ret ? new File(filePath) : null;
    }


    /**
     * set on download progress
     *
     * @param progressListener progressListener
     */
    public void setOnDownloadProgressListener(DownloadProgressListener progressListener) {
        mDownloadProgressListener = progressListener;
    }

    public interface DownloadProgressListener {
        /**
         * on progress
         *
         * @param now now progress
         */
        void onProgress(int now);
    }
}
