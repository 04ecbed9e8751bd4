/*
 * A progress dialog that closes itself after a set number of seconds. show() starts a one-second
 * repeating timer whose ticks count up elapsedSeconds, and once the count passes timeoutSeconds
 * the tick calls dismiss(). dismiss() leaves the window open when the owning activity is finishing
 * or destroyed, but it cancels the timer in every case, so a later show() must build a new one.
 */
package app.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

public class AutoDismissProgressDialog extends ProgressDialog {
    private final Context context;
    private Timer timer;
    private int elapsedSeconds;
    /**
     * The 300-second default applies only with the one-argument constructor.
     */
    private int timeoutSeconds = 300;
    private String message;

    public AutoDismissProgressDialog(Context context) {
        super(context);
        this.context = context;
        timer = new Timer();
    }

    public AutoDismissProgressDialog(Context context, int timeout_s) {
        super(context);
        this.context = context;
        timeoutSeconds = timeout_s;
        timer = new Timer();
    }

    public void setTimeoutMessage(final String message) {
        this.message = message;
    }

    @Override
    public void dismiss() {

        //activity是否为销毁状态
        if (isShowing()) {
            if (context instanceof Activity) {
                if (!((Activity) context).isFinishing() && !((Activity) context).isDestroyed()) {
                    super.dismiss();
                }
            } else {
                super.dismiss();
            }
        }
        // Runs even when the window was not showing or was left open, so no further ticks arrive
        // after any dismiss() call.
        timer.cancel();
    }

    @Override
    public void show() {
        super.show();
        elapsedSeconds = 0;
        // java.util.Timer does not allow a cancelled timer or an already scheduled task to be
        // scheduled again, so each show() uses a fresh timer and task.
        timer.cancel();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                ticker.run();
            }
        }, 0, 1000);
    }

    private final TimerTask ticker = new TimerTask() {
        @Override
        public void run() {
            // The first tick fires at once and counts 1, so with a limit of 300 the 301st tick,
            // about 300 seconds after show(), is the first to exceed it.
            if (++elapsedSeconds > timeoutSeconds) {
                dismiss();
            }
        }
    };

}
