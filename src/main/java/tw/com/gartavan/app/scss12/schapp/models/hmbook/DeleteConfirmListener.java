/*
 * Handles the confirm button of the delete dialog by passing the record's uuid, read through the
 * DeleteClickListener it holds, to the activity's sendUuid.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import android.content.DialogInterface;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final DeleteClickListener clickListener;

    DeleteConfirmListener(DeleteClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.clickListener.activity.sendUuid(this.clickListener.record.optString("uuid"));
    }
}
