package app.util;

import android.app.Activity;

import app.core.AppLog;

/**
 * Logs an uncaught exception, closes the screen that installed the handler and hands the crash on
 * to the handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Activity activity;
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Activity activity) {
        this.activity = activity;
        this.previous = Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler
                ? ((CrashHandler) Thread.getDefaultUncaughtExceptionHandler()).previous
                : Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        AppLog.error(activity.getClass().getSimpleName(), "uncaught exception in " + thread.getName(), throwable);
        if (!activity.isFinishing())
            activity.finish();
        if (previous != null)
            previous.uncaughtException(thread, throwable);
    }
}
