/*
 * Confirm-button handler for the single-item delete-tag dialog; it passes the tag's uuid to
 * requestDeleteTag, or an empty string when the tag has none.
 */
package tw.com.gartavan.app.scss12.schapp.models.equip_lend;

import android.content.DialogInterface;

class DeleteTagDialogListener implements DialogInterface.OnClickListener {

    final DeleteTagClickListener listener;

    DeleteTagDialogListener(DeleteTagClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        listener.activity.requestDeleteTag(listener.tagJson.optString("uuid"));
    }
}
