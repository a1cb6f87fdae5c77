package cn.evralin.qianbaikuai.update.packageUpdate;

import cn.evralin.qianbaikuai.AppContext;
import cn.evralin.qianbaikuai.utils.LogUtil;
import cn.evralin.qianbaikuai.utils.Utility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Downloads one file to a given path over HttpURLConnection, synchronously on the calling thread.
 * A partial file left at the path by an earlier attempt is resumed with a Range request when the
 * expected size is known and the server answers 206; otherwise the download starts over. The
 * download counts only when the file ends with the expected size and MD5.
 */
public class SmartDownloader {
    private static final String TAG = "SmartDownloader";
    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;
    private static final int BUFFER_SIZE = 8 * 1024;

    public interface OnDownloadListener {
        /**
         * @param progress percent of the whole file, 0 to 100
         */
        void onProgress(int progress);

        /**
         * @return true to download only while the active network is Wi-Fi
         */
        boolean isOnlyWifi();
    }

    public SmartDownloader() {
    }

    /**
     * @param url        where to fetch the file
     * @param filePath   where to write it; a partial file there is resumed
     * @param expectedMd5 expected MD5 of the whole file in hex (case ignored); null or empty skips the check
     * @param fileLength expected size in bytes; 0 or less skips the size check and disables resuming
     * @param l          progress and network policy; may be null
     * @return true when the file at filePath is complete and verified
     */
    public boolean smartDownloadFile(String url, String filePath, String expectedMd5, long fileLength,
                                     OnDownloadListener l) {
        if (url == null || url.length() == 0 || filePath == null || filePath.length() == 0) {
            LogUtil.e(TAG, "bad arguments url=" + url + " filePath=" + filePath);
            return false;
        }
        File file = new File(filePath);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            LogUtil.e(TAG, "cannot create " + parent);
            return false;
        }

        boolean sizeKnown = fileLength > 0;
        boolean md5Known = expectedMd5 != null && expectedMd5.trim().length() > 0;
        long existing = file.exists() ? file.length() : 0;
        if (existing > 0) {
            if ((sizeKnown && existing == fileLength) || (!sizeKnown && md5Known)) {
                // Possibly finished by an earlier attempt.
                if (isComplete(file, expectedMd5, fileLength)) {
                    LogUtil.i(TAG, "already downloaded: " + filePath);
                    notifyProgress(l, 100);
                    return true;
                }
                deleteFile(file);
            } else if (!sizeKnown || existing > fileLength) {
                // Nothing to resume against.
                deleteFile(file);
            }
        }

        if (!networkAllowed(l)) {
            LogUtil.i(TAG, "only Wi-Fi allowed, not on Wi-Fi");
            return false;
        }

        if (!download(url, file, fileLength, l)) {
            return false;
        }

        if (!isComplete(file, expectedMd5, fileLength)) {
            LogUtil.e(TAG, "size or md5 mismatch, deleting " + filePath);
            deleteFile(file);
            return false;
        }
        return true;
    }

    /**
     * Fetches url into file, appending to what is already there when the server honours the
     * Range request. Returns false on a network or file error (a partial file is kept so that the
     * next call can resume) or when the server sends more bytes than expected (the file is
     * deleted).
     */
    private boolean download(String url, File file, long fileLength, OnDownloadListener l) {
        long existing = file.exists() ? file.length() : 0;
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestMethod("GET");
            conn.setInstanceFollowRedirects(true);
            // Sizes and offsets are those of the raw file.
            conn.setRequestProperty("Accept-Encoding", "identity");
            if (existing > 0) {
                conn.setRequestProperty("Range", "bytes=" + existing + "-");
            }

            int code = conn.getResponseCode();
            LogUtil.i(TAG, "url=" + url + " code=" + code + " existing=" + existing);
            boolean append;
            if (code == HttpURLConnection.HTTP_PARTIAL) {
                if (existing == 0 || rangeStart(conn.getHeaderField("Content-Range")) != existing) {
                    // A range that does not continue the file on disk cannot be used.
                    LogUtil.e(TAG, "unusable partial response " + conn.getHeaderField("Content-Range"));
                    deleteFile(file);
                    return false;
                }
                append = true;
            } else if (code == HttpURLConnection.HTTP_OK) {
                // The server ignored the Range header: start over.
                append = false;
                existing = 0;
            } else if (code == 416 && existing > 0) {
                // Nothing lies past the bytes already on disk; the caller verifies them.
                return true;
            } else {
                LogUtil.e(TAG, "unexpected response code " + code);
                return false;
            }

            long contentLength = parseLong(conn.getHeaderField("Content-Length"));
            long total = fileLength > 0 ? fileLength : (contentLength >= 0 ? existing + contentLength : -1);

            in = new BufferedInputStream(conn.getInputStream(), BUFFER_SIZE);
            out = new FileOutputStream(file, append);
            byte[] buffer = new byte[BUFFER_SIZE];
            long done = existing;
            int lastProgress = -1;
            if (total > 0) {
                lastProgress = (int) (done * 100 / total);
                notifyProgress(l, lastProgress);
            }
            int n;
            while ((n = in.read(buffer)) != -1) {
                if (fileLength > 0 && done + n > fileLength) {
                    LogUtil.e(TAG, "more data than the expected " + fileLength + " bytes");
                    out.close();
                    out = null;
                    deleteFile(file);
                    return false;
                }
                out.write(buffer, 0, n);
                done += n;
                if (total > 0) {
                    int progress = (int) (done * 100 / total);
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        notifyProgress(l, progress);
                        if (!networkAllowed(l)) {
                            // Keep the partial file for a later resume.
                            LogUtil.i(TAG, "left Wi-Fi, stopping at " + done);
                            return false;
                        }
                    }
                }
            }
            out.flush();
            LogUtil.i(TAG, "downloaded " + done + " bytes to " + file.getPath());
            return true;
        } catch (IOException e) {
            LogUtil.e(TAG, "download failed: " + e);
            return false;
        } finally {
            closeQuietly(out);
            closeQuietly(in);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static boolean isComplete(File file, String expectedMd5, long fileLength) {
        if (!file.exists()) {
            return false;
        }
        if (fileLength > 0 && file.length() != fileLength) {
            LogUtil.e(TAG, "size " + file.length() + " != expected " + fileLength);
            return false;
        }
        if (expectedMd5 != null && expectedMd5.trim().length() > 0) {
            String md5 = fileMd5(file);
            if (md5 == null || !md5.equalsIgnoreCase(expectedMd5.trim())) {
                LogUtil.e(TAG, "md5 " + md5 + " != expected " + expectedMd5);
                return false;
            }
        }
        return true;
    }

    /**
     * Lower-case hex MD5 of the file, or null when it cannot be read.
     */
    private static String fileMd5(File file) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[BUFFER_SIZE];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                sb.append(Character.forDigit((b >> 4) & 0xf, 16));
                sb.append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (IOException e) {
            LogUtil.e(TAG, "md5 read failed: " + e);
            return null;
        } catch (NoSuchAlgorithmException e) {
            LogUtil.e(TAG, "no md5: " + e);
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * First byte position of a "bytes start-end/total" header, or -1.
     */
    private static long rangeStart(String contentRange) {
        if (contentRange == null) {
            return -1;
        }
        String value = contentRange.trim();
        if (value.startsWith("bytes")) {
            value = value.substring(5).trim();
        }
        int dash = value.indexOf('-');
        return dash > 0 ? parseLong(value.substring(0, dash)) : -1;
    }

    private static long parseLong(String s) {
        if (s == null) {
            return -1;
        }
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static boolean networkAllowed(OnDownloadListener l) {
        return l == null || !l.isOnlyWifi() || Utility.isWifi(AppContext.getContext());
    }

    private static void notifyProgress(OnDownloadListener l, int progress) {
        if (l != null) {
            l.onProgress(progress);
        }
    }

    private static void deleteFile(File file) {
        if (file.exists() && !file.delete()) {
            LogUtil.e(TAG, "cannot delete " + file.getPath());
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing more to do
            }
        }
    }
}
