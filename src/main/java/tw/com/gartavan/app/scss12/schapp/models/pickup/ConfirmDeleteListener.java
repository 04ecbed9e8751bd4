/*
 * Runs the confirmed deletion: when the dialog's positive button is tapped, it calls the
 * activity's deleteDuty with the id held by its DeleteClickListener.
 */
package tw.com.gartavan.app.scss12.schapp.models.pickup;

import android.content.DialogInterface;

class ConfirmDeleteListener implements DialogInterface.OnClickListener {
    final DeleteClickListener deleteListener;

    ConfirmDeleteListener(DeleteClickListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        deleteListener.activity.deleteDuty(deleteListener.id);
    }
}
