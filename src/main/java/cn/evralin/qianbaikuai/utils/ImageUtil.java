/*
 * Static helpers for image files and bitmaps: Base64 to and from files, shrinking a photo in place
 * to a JPEG of bounded size, a grey copy of a bitmap, a raw 24-bit BMP writer, resource decoding,
 * and a multipart upload that sends encrypted JSON params plus file parts. The methods share no
 * state. readFile, copy, copyFile and closeQuietly do the stream work for the public ones. Bad or
 * missing input returns early without touching any file.
 */
package cn.evralin.qianbaikuai.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Base64;

import cn.evralin.qianbaikuai.AppContext;
import cn.evralin.qianbaikuai.network.EncryptedJsonRequest;
import cn.evralin.qianbaikuai.network.dao.BaseJsonDao;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Image files: Base64 conversion, compression, grey conversion, BMP output and multipart upload.
 * Failures are logged, never thrown.
 */
public class ImageUtil {
    private static final String TAG = "ImageUtil";

    /** Longest edge a compressed photo keeps. */
    private static final int ZIP_MAX_EDGE = 1280;
    /** Compression stops once the file is at most this size. */
    private static final long ZIP_TARGET_BYTES = 300 * 1024;
    /**
     * Quality starts at 90 and falls in steps of 10, so at most five encodings are tried: 90, 80,
     * 70, 60, 50.
     */
    private static final int ZIP_START_QUALITY = 90;
    private static final int ZIP_MIN_QUALITY = 50;

    /**
     * Upload timeouts in milliseconds: 30 s to connect, 60 s per read.
     */
    private static final int CONNECT_TIMEOUT = 30 * 1000;
    private static final int READ_TIMEOUT = 60 * 1000;
    /**
     * Multipart framing: each part opens with two hyphens plus the boundary, and every line ends
     * in CRLF as multipart/form-data requires.
     */
    private static final String LINE_END = "\r\n";
    private static final String TWO_HYPHENS = "--";

    /**
     * Writes the decoded bytes to path. An empty or invalid string writes nothing.
     */
    public static void base64ToFile(String base64, String path) {
        // A null path or a null or empty string returns before any file is opened, so an existing
        // file at path stays as it was.
        if (TextUtils.isEmpty(base64) || path == null) {
            return;
        }
        byte[] bytes;
        try {
            // Base64.DEFAULT accepts line breaks in the input; malformed text throws
            // IllegalArgumentException, which is caught below.
            bytes = Base64.decode(base64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG, "invalid base64", e);
            return;
        }
        FileOutputStream out = null;
        try {
            // Any existing file at path is overwritten, not appended to.
            out = new FileOutputStream(path);
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            LogUtil.e(TAG, "cannot write " + path, e);
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * Base64 without line breaks of the file's bytes, or null when it cannot be read.
     */
    public static String fileToBase64(String path) {
        byte[] bytes = readFile(path);
        // NO_WRAP emits no line breaks, where DEFAULT would break the output every 76 characters.
        return bytes == null ? null : Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Rewrites the image at path as a JPEG whose longest edge is at most 1280 px, lowering the
     * quality step by step until the file is at most 300 KB (or quality 50 is reached). Files that
     * are already small enough are left alone.
     */
    public static void zipImage(String path) {
        if (path == null) {
            return;
        }
        File file = new File(path);
        if (!file.exists() || file.length() == 0) {
            return;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // With inJustDecodeBounds only the dimensions are read and no pixel memory is allocated; a
        // file that is not an image leaves outWidth and outHeight at -1, which the next check
        // catches.
        BitmapFactory.decodeFile(path, bounds);
        int width = bounds.outWidth;
        int height = bounds.outHeight;
        if (width <= 0 || height <= 0) {
            return;
        }
        int longest = Math.max(width, height);
        // Both conditions must hold to skip: a 1000 px image of 500 KB is still recompressed, and
        // so is a 2000 px image of 100 KB.
        if (longest <= ZIP_MAX_EDGE && file.length() <= ZIP_TARGET_BYTES) {
            return;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        int sampleSize = 1;
        // Picks the largest power-of-two sample size that keeps the decoded longest edge at or
        // above 1280, so the decode never undershoots; e.g. longest 4000: 4000/2 = 2000 >= 1280
        // gives 2, then 4000/4 = 1000 stops the loop, decoding about 2000 px.
        while (longest / (sampleSize * 2) >= ZIP_MAX_EDGE) {
            sampleSize *= 2;
        }
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return;
        }
        int decodedLongest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // Exact scaling to 1280 on the longest edge, keeping the aspect ratio; e.g. 2000x1500
        // gives scale 0.64 and 1280x960. Math.max(1, ...) stops a very thin side from rounding to
        // 0.
        if (decodedLongest > ZIP_MAX_EDGE) {
            float scale = (float) ZIP_MAX_EDGE / decodedLongest;
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                    Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            // createScaledBitmap can return the same object when no change is needed, and
            // recycling it then would free the bitmap still in use.
            if (scaled != bitmap) {
                bitmap.recycle();
                bitmap = scaled;
            }
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = ZIP_START_QUALITY;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        // Each pass re-encodes from the bitmap rather than recompressing the JPEG bytes. At
        // quality 50 the loop stops even when the result is still above 300 KB, and that result is
        // written anyway.
        while (baos.size() > ZIP_TARGET_BYTES && quality > ZIP_MIN_QUALITY) {
            quality -= 10;
            baos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }
        // Freed before writing, since the JPEG bytes already sit in baos.
        bitmap.recycle();

        FileOutputStream out = null;
        try {
            // The source file is overwritten in place, so the path keeps its name but now holds
            // JPEG data whatever the original format was.
            out = new FileOutputStream(file);
            baos.writeTo(out);
            out.flush();
        } catch (IOException e) {
            LogUtil.e(TAG, "cannot write " + path, e);
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * A grey copy (luma 0.3 R + 0.59 G + 0.11 B) of the same size. null gives null.
     */
    public static Bitmap convertToBlackWhite(Bitmap bmp) {
        if (bmp == null) {
            return null;
        }
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        // Holds every pixel at once: a 1000x1000 bitmap needs 1,000,000 ints, about 4 MB.
        int[] pixels = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int color = pixels[i];
            // The weights add to 1.0, so grey stays within 0 to 255; e.g. pure red (255, 0, 0)
            // gives (int) 76.5 = 76. Alpha is dropped, and every output pixel is opaque.
            int grey = (int) (Color.red(color) * 0.3f + Color.green(color) * 0.59f + Color.blue(color) * 0.11f);
            pixels[i] = Color.argb(0xFF, grey, grey, grey);
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * Writes the bitmap as a 24-bit uncompressed BMP file named fileName in the app's private
     * cache folder (Context.getCacheDir()).
     */
    public static void saveBmp(Bitmap bitmap, String fileName) {
        if (bitmap == null || fileName == null) {
            return;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Each row takes 3 bytes per pixel rounded up to a multiple of 4; e.g. width 5: (15 + 3) /
        // 4 * 4 = 16, one padding byte. Padding bytes stay 0 from the array's initialization.
        int rowSize = (width * 3 + 3) / 4 * 4;
        int imageSize = rowSize * height;
        // 54 is the 14-byte file header plus the 40-byte info header; pixel data starts right
        // after them, which is why offset 10 also holds 54.
        int fileSize = 54 + imageSize;
        byte[] data = new byte[fileSize];

        // BITMAPFILEHEADER
        data[0] = 'B';
        data[1] = 'M';
        putIntLE(data, 2, fileSize);
        putIntLE(data, 10, 54);
        // BITMAPINFOHEADER
        putIntLE(data, 14, 40);
        putIntLE(data, 18, width);
        // A positive height marks a bottom-up BMP, matching the order in which rows are written
        // below.
        putIntLE(data, 22, height);
        // Planes must be 1, and offset 28 holds 24 bits per pixel for B, G, R with no alpha; the
        // compression field at offset 30 stays 0, meaning uncompressed.
        data[26] = 1;
        data[28] = 24;
        putIntLE(data, 34, imageSize);
        putIntLE(data, 38, 2835);
        putIntLE(data, 42, 2835);

        // Rows go bottom-up, each pixel as B, G, R, each row padded to 4 bytes.
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            // Reads one source row at a time, the last row first, so besides data only width ints
            // are held.
            bitmap.getPixels(row, 0, width, 0, height - 1 - y, width, 1);
            int offset = 54 + y * rowSize;
            for (int x = 0; x < width; x++) {
                int color = row[x];
                data[offset++] = (byte) Color.blue(color);
                data[offset++] = (byte) Color.green(color);
                data[offset++] = (byte) Color.red(color);
            }
        }

        // An existing file with this name in the cache directory is overwritten.
        File file = new File(AppContext.getContext().getCacheDir(), fileName);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(data);
            out.flush();
        } catch (IOException e) {
            LogUtil.e(TAG, "cannot write " + file, e);
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * Decodes a bitmap resource as RGB_565 at its stored size (no density scaling).
     */
    public static Bitmap readBitMap(Context context, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 takes 2 bytes per pixel instead of 4 and has no alpha. Decoding the raw stream,
        // not going through decodeResource, is what skips density scaling.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        InputStream is = context.getResources().openRawResource(resId);
        try {
            return BitmapFactory.decodeStream(is, null, options);
        } finally {
            // The stream is closed even when decoding throws; a resource that is not an image
            // decodes to null.
            closeQuietly(is);
        }
    }

    /**
     * Uploads a multipart/form-data POST and returns the HTTP status code, or -1 when the request
     * could not be made. The params go, as one JSON object encrypted like every other request,
     * in the field "reqData" (the Base64 text as is: multipart values are not URL-encoded). Each
     * file goes in a part named by its key; missing files are skipped. Must run off the main
     * thread.
     */
    public static int post(String url, HashMap<String, Object> params, Map<String, File> files) {
        // A random boundary is unlikely to occur inside file bytes or the encrypted text; the UUID
        // without dashes adds 32 hex characters after the prefix.
        String boundary = "----qbk" + UUID.randomUUID().toString().replace("-", "");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "utf-8");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            // Opening the output stream connects and sends the request headers, so every
            // setRequestProperty call must come before this line.
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            if (params != null) {
                // The whole params map becomes one JSON string before encryption; an empty map
                // still sends the field, holding the encrypted form of "{}".
                String reqData = EncryptedJsonRequest.encryptString(toJsonString(params));
                StringBuilder part = new StringBuilder();
                part.append(TWO_HYPHENS).append(boundary).append(LINE_END);
                part.append("Content-Disposition: form-data; name=\"")
                        .append(BaseJsonDao.DEFAULT_REQUEST_KEY).append("\"").append(LINE_END);
                part.append("Content-Type: text/plain; charset=utf-8").append(LINE_END);
                part.append(LINE_END);
                part.append(reqData).append(LINE_END);
                out.write(part.toString().getBytes("utf-8"));
            }
            if (files != null) {
                for (Map.Entry<String, File> entry : files.entrySet()) {
                    File file = entry.getValue();
                    // Entries whose value is null, missing or a directory send no part at all, so
                    // the server can see fewer file fields than the map has entries.
                    if (file == null || !file.isFile()) {
                        continue;
                    }
                    // The type is guessed from the file extension, e.g. photo.jpg gives
                    // image/jpeg; an unknown extension falls back to a generic binary type.
                    String contentType = URLConnection.guessContentTypeFromName(file.getName());
                    if (contentType == null) {
                        contentType = "application/octet-stream";
                    }
                    StringBuilder part = new StringBuilder();
                    part.append(TWO_HYPHENS).append(boundary).append(LINE_END);
                    part.append("Content-Disposition: form-data; name=\"").append(entry.getKey())
                            .append("\"; filename=\"").append(file.getName()).append("\"").append(LINE_END);
                    part.append("Content-Type: ").append(contentType).append(LINE_END);
                    part.append(LINE_END);
                    out.write(part.toString().getBytes("utf-8"));
                    copyFile(file, out);
                    // The CRLF after the bytes ends the part body before the next delimiter.
                    out.write(LINE_END.getBytes("utf-8"));
                }
            }
            // The closing delimiter also carries two hyphens after the boundary, which marks the
            // end of the multipart body.
            out.write((TWO_HYPHENS + boundary + TWO_HYPHENS + LINE_END).getBytes("utf-8"));
            out.flush();
            out.close();

            // Any status, including 4xx and 5xx, is returned as is; only an IOException yields -1.
            int code = conn.getResponseCode();
            // The reply body is read only to log it and free the connection.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            // getErrorStream can be null when an error reply has no body, and then nothing is
            // logged.
            if (in != null) {
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                copy(in, reply);
                closeQuietly(in);
                // The reply is decoded as UTF-8 whatever charset the server declared.
                LogUtil.i(TAG, "upload reply=" + reply.toString("utf-8"));
            }
            return code;
        } catch (IOException e) {
            LogUtil.e(TAG, "upload failed", e);
            return -1;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Same JSON as the other requests: a null value leaves its key out, and a value JSONObject
     * rejects ends the object there.
     */
    private static String toJsonString(HashMap<String, Object> params) {
        JSONObject json = new JSONObject();
        try {
            // HashMap iteration order is unspecified, so the key order in the JSON, and which keys
            // come before a rejected value, can vary from call to call.
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, "bad param", e);
        }
        // Returns whatever was put before any failure, never null.
        return json.toString();
    }

    private static byte[] readFile(String path) {
        if (path == null) {
            return null;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            // The whole file is buffered in memory before it is encoded.
            return out.toByteArray();
        } catch (IOException e) {
            LogUtil.e(TAG, "cannot read " + path, e);
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    private static void copyFile(File file, OutputStream out) throws IOException {
        // Opened before the try, so a FileNotFoundException here propagates to post with nothing
        // to close.
        FileInputStream in = new FileInputStream(file);
        try {
            copy(in, out);
        } finally {
            closeQuietly(in);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies until end of stream; neither stream is closed here, since the callers own them.
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }

    private static void putIntLE(byte[] data, int offset, int value) {
        // Little-endian, as BMP requires: 54 is written as 0x36, 0x00, 0x00, 0x00. Each (byte)
        // cast keeps the low 8 bits of its shift.
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
        data[offset + 2] = (byte) (value >> 16);
        data[offset + 3] = (byte) (value >> 24);
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // A close failure is logged, not thrown, so it does not change the result the
                // caller gets.
                LogUtil.e(TAG, "close failed", e);
            }
        }
    }
}
