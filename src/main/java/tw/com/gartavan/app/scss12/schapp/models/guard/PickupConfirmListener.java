/*
 * Runs on the confirm button of the pickup dialog and passes the originating listener's row, with
 * its id as a string, to requestPickup.
 */
package tw.com.gartavan.app.scss12.schapp.models.guard;

import android.content.DialogInterface;

class PickupConfirmListener implements DialogInterface.OnClickListener {

    final PickupClickListener clickListener;

    PickupConfirmListener(PickupClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        clickListener.guardRecord.requestPickup(clickListener.item, String.valueOf(clickListener.id));
    }
}
