/*
 * Handles the positive button of the delete dialog by passing the originating click listener's
 * request id to the activity's deleteLeave, which sends the deletion and then reloads the lists.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import android.content.DialogInterface;

class DeleteConfirmListener
        implements
        DialogInterface.OnClickListener {

    final DeleteClickListener clickListener;

    DeleteConfirmListener(DeleteClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        clickListener.adapter.activity.deleteLeave(clickListener.id);
    }
}
