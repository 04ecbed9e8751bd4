/*
 * Static wrappers over android.util.Log. The message methods differ only in priority: log, debug
 * and d write at DEBUG, verbose at VERBOSE, and info and print at INFO. All of them go through
 * write, which uses Log.println.
 */
package app.core;

import android.util.Log;

/**
 * The app's log, written to Android's Log. log, debug, d, a, info and print all take a tag and a
 * message; error also takes the exception. A null message is written as "null".
 */
public class AppLog {

    /** Set only by an instrument build; while on, the screen saver stays off. */
    private static boolean instrumentMode = false;

    private static void write(int priority, String tag, String msg) {
        // String.valueOf turns a null tag into "null" as well, not only a null message.
        Log.println(priority, String.valueOf(tag), String.valueOf(msg));
    }

    public static void log(String tag, String msg) {
        write(Log.DEBUG, tag, msg);
    }

    public static void debug(String tag, String msg) {
        write(Log.DEBUG, tag, msg);
    }

    public static void d(String tag, String msg) {
        write(Log.DEBUG, tag, msg);
    }

    public static void verbose(String tag, String msg) {
        write(Log.VERBOSE, tag, msg);
    }

    public static void info(String tag, String msg) {
        write(Log.INFO, tag, msg);
    }

    public static void print(String tag, String msg) {
        write(Log.INFO, tag, msg);
    }

    public static void error(String tag, Throwable tr) {
        // With no message given, the exception's own toString becomes the message, and its stack
        // trace follows.
        Log.e(String.valueOf(tag), String.valueOf(tr), tr);
    }

    public static void error(String tag, String msg, Throwable tr) {
        Log.e(String.valueOf(tag), String.valueOf(msg), tr);
    }

    public static boolean isInstrumentMode() {
        return instrumentMode;
    }
}
