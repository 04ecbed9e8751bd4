/*
 * Handles the positive button of the submit dialog by asking the activity to fetch the request by
 * id under getReqleave_send, whose reply starts sendLeaveRequest and the remaining submission
 * steps.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import android.content.DialogInterface;

class SubmitConfirmListener
        implements DialogInterface.OnClickListener {

    final SubmitClickListener clickListener;

    SubmitConfirmListener(SubmitClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        clickListener.adapter.activity.requestLeaveById(String.valueOf(clickListener.id), "getReqleave_send");
    }
}
