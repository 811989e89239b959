/*
 * Logging entry points named by level; their bodies are empty as shown, so calls from the other
 * files produce no output.
 */
package net.soldetix.dart.util;

public class SkyLog {

    private static final String prefix = "###### ";

    public static void d(String tag, String format, Object... args) {
    }

    public static void e(String tag, String format, Object... args) {
    }

    public static void e(String tag, String message, Exception xcp) {
    }

    public static void i(String tag, String format, Object... args) {
    }

    public static void v(String tag, String format, Object... args) {
    }

    public static void w(String tag, String format, Object... args) {
    }

}
