/*
 * Handles the confirm button of the delete-tag dialog raised from a group member row by sending
 * that tag's uuid to the activity's delete request.
 */
package tw.com.gartavan.app.scss12.schapp.models.equip_lend;

import android.content.DialogInterface;

class AdapterDeleteTagDialogListener implements DialogInterface.OnClickListener {

    final AdapterDeleteTagClickListener listener;

    AdapterDeleteTagDialogListener(AdapterDeleteTagClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        listener.activity.requestDeleteTag(listener.tagJson.optString("uuid"));
    }
}
