/*
 * Runs when the void-leave dialog is confirmed. Unless SchoolApp reports a rapid click, it calls
 * deleteAbsent on the handler's activity with the record's "id", which optInt reads as 0 when the
 * key is missing.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.content.DialogInterface;

import app.core.SchoolApp;

class CancelConfirmListener implements DialogInterface.OnClickListener {
    final CancelButtonListener buttonListener;

    CancelConfirmListener(final CancelButtonListener buttonListener) {
        this.buttonListener = buttonListener;
    }

    public void onClick(DialogInterface dialog, int whichButton) {
        if (SchoolApp.getInstance().isRapidClick()) {
            return;
        }
        // 註銷假單
        buttonListener.handler.activity.deleteAbsent(buttonListener.record.optInt("id"));
    }
}
