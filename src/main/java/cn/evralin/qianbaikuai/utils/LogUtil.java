/*
 * Offers the usual Android log-level entry points, taking a tag, a message and optionally a
 * throwable, but every body is empty, so calls have no effect and nothing is written. The two
 * flags are constants fixed at false.
 */
package cn.evralin.qianbaikuai.utils;

public class LogUtil {
    public static final boolean ENABLE = false;
    public static final boolean DDBG = false;

    public static void i(String tag, String info) {
    }

    public static void d(String tag, String info) {
    }

    public static void e(String tag, String info) {
    }

    public static void w(String tag, String info) {
    }

    public static void v(String tag, String info) {
    }

    public static void i(String tag, String info, Throwable throwable) {
    }

    public static void d(String tag, String info, Throwable throwable) {
    }

    public static void e(String tag, String info, Throwable throwable) {
    }

    public static void w(String tag, String info, Throwable throwable) {
    }

    public static void v(String tag, String info, Throwable throwable) {
    }
}
