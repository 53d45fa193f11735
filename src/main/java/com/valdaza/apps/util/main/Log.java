/*
 * Every method is static and stateless. The d, i and v overloads have empty bodies, so only the
 * caller's argument evaluation runs. The e and w overloads forward their arguments unchanged.
 */
package com.valdaza.apps.util.main;

/**
 * Logging wrapper: debug, info and verbose messages are dropped; errors and warnings
 * are passed on to {@link android.util.Log}.
 */
public final class Log {

    /**
     * Arguments built by the caller, such as concatenated strings, are still computed even though
     * nothing is written.
     */
    public static void d(String tag, String text, Throwable t) {
    }

    public static void d(String tag, String text) {
    }

    public static void e(String tag, String text) {
        android.util.Log.e(tag, text);
    }

    public static void e(String tag, String text, Throwable t) {
        android.util.Log.e(tag, text, t);
    }

    public static void i(String tag, String text, Throwable t) {
    }

    public static void i(String tag, String text) {
    }

    public static void v(String tag, String text, Throwable t) {
    }

    public static void v(String tag, String text) {
    }

    public static void w(String tag, String text, Throwable t) {
        android.util.Log.w(tag, text, t);
    }

    public static void w(String tag, String text) {
        android.util.Log.w(tag, text);
    }

    /**
     * Writes only the throwable, with no message text.
     */
    public static void w(String tag, Throwable t) {
        android.util.Log.w(tag, t);
    }

}
