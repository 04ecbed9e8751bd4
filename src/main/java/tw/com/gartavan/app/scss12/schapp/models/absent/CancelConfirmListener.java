package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.content.DialogInterface;

import app.core.SchoolApp;

class CancelConfirmListener implements DialogInterface.OnClickListener {
    final CancelButtonListener button;

    CancelConfirmListener(final CancelButtonListener buttonListener) {
        this.button = buttonListener;
    }

    /**
     * A rapid repeated confirm is ignored, so the same leave form is not cancelled twice.
     */
    public void onClick(DialogInterface dialog, int whichButton) {
        if (SchoolApp.getInstance().isRapidClick()) {
            return;
        }
        // 註銷假單
        button.handler.activity.deleteAbsent(button.record.optInt("id"));
    }
}
