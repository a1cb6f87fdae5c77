package cn.evralin.qianbaikuai.activity.gesture.view;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import cn.evralin.qianbaikuai.utils.LogUtil;

/**
 * 手势密码工具类: keeps the gesture pattern in a private file of the app
 * (files dir / LOCK_PATTERN_FILE). A pattern is written as one digit per cell, in drawing order,
 * the digit being row * 3 + column (so the top row is 0, 1, 2).
 */
public class LockPatternUtils {

    private static final String TAG = "LockPatternUtils";
    private static final Charset CHARSET = Charset.forName("UTF-8");

    /** Whether a saved pattern must be drawn before the account is used again. Memory only. */
    public static boolean needGesture;

    /** Name of the pattern file under the app's files dir. */
    public static String LOCK_PATTERN_FILE = "gesture.key";

    /** Files dir of the app, set (again) by every new instance. */
    private static volatile File sFilesDir;

    public LockPatternUtils(Context context) {
        Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        sFilesDir = appContext.getFilesDir();
    }

    private File getPatternFile() {
        return new File(sFilesDir, LOCK_PATTERN_FILE);
    }

    /**
     * @return one digit per cell, in order; "" for a null or empty pattern
     */
    public static String patternToString(List<LockPatternView.Cell> pattern) {
        if (pattern == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(pattern.size());
        for (LockPatternView.Cell cell : pattern) {
            sb.append((char) ('0' + cell.getRow() * 3 + cell.getColumn()));
        }
        return sb.toString();
    }

    /**
     * Reverse of patternToString. Characters other than the digits 0..8 are skipped.
     */
    public static List<LockPatternView.Cell> stringToPattern(String string) {
        List<LockPatternView.Cell> result = new ArrayList<LockPatternView.Cell>();
        if (string == null) {
            return result;
        }
        for (int i = 0; i < string.length(); i++) {
            int b = string.charAt(i) - '0';
            if (b >= 0 && b <= 8) {
                result.add(LockPatternView.Cell.of(b / 3, b % 3));
            }
        }
        return result;
    }

    /**
     * @return the stored pattern string, or null when none is stored or it cannot be read
     */
    private String readSavedPattern() {
        File file = getPatternFile();
        if (!file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[64];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), CHARSET);
        } catch (IOException e) {
            LogUtil.e(TAG, "read pattern failed", e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * @return true while a non-empty pattern is stored
     */
    public boolean savedPatternExists() {
        String saved = readSavedPattern();
        return saved != null && !stringToPattern(saved).isEmpty();
    }

    /**
     * Stores the pattern, replacing any earlier one. A null or empty pattern removes it.
     */
    public void saveLockPattern(List<LockPatternView.Cell> pattern) {
        if (pattern == null || pattern.isEmpty()) {
            clearLock();
            return;
        }
        File file = getPatternFile();
        File tmp = new File(file.getPath() + ".tmp");
        OutputStream out = null;
        try {
            out = new FileOutputStream(tmp);
            out.write(patternToString(pattern).getBytes(CHARSET));
            out.close();
            out = null;
            if (!tmp.renameTo(file)) {
                throw new IOException("rename to " + file + " failed");
            }
        } catch (IOException e) {
            LogUtil.e(TAG, "save pattern failed", e);
            tmp.delete();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Compares the drawing with the stored pattern cell by cell, in order.
     *
     * @return false when no pattern is stored
     */
    public boolean checkPattern(List<LockPatternView.Cell> pattern) {
        if (pattern == null) {
            return false;
        }
        String saved = readSavedPattern();
        if (saved == null) {
            return false;
        }
        List<LockPatternView.Cell> savedPattern = stringToPattern(saved);
        if (savedPattern.isEmpty() || savedPattern.size() != pattern.size()) {
            return false;
        }
        for (int i = 0; i < savedPattern.size(); i++) {
            LockPatternView.Cell a = savedPattern.get(i);
            LockPatternView.Cell b = pattern.get(i);
            if (b == null || a.getRow() != b.getRow() || a.getColumn() != b.getColumn()) {
                return false;
            }
        }
        return true;
    }

    /** Removes the stored pattern. */
    public void clearLock() {
        File file = getPatternFile();
        if (file.exists() && !file.delete()) {
            LogUtil.e(TAG, "delete pattern failed: " + file);
        }
    }
}
