/*
 * Runs when the push dialog is confirmed. A click that SchoolApp reports as rapid is dropped;
 * otherwise sendStdLeaveRemind is called on the adapter's activity with the record the button
 * listener holds.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.content.DialogInterface;

import app.core.SchoolApp;

/**
 * 確認後發送推播給家長
 */
class PushConfirmListener implements DialogInterface.OnClickListener {
    final PushButtonListener buttonListener;

    PushConfirmListener(final PushButtonListener buttonListener) {
        this.buttonListener = buttonListener;
    }

    public void onClick(DialogInterface dialog, int whichButton) {
        if (SchoolApp.getInstance().isRapidClick()) {
            return;
        }

        // The same record is passed as both arguments to sendStdLeaveRemind.
        buttonListener.adapter.activity.sendStdLeaveRemind(buttonListener.record, buttonListener.record);
    }
}
