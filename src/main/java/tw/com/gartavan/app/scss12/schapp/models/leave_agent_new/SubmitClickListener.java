/*
 * Handles the send control on a draft row: it shows a confirmation dialog on the adapter's
 * activity, and only 確定 continues, through SubmitConfirmListener, into the multi-step submission
 * for the stored request id.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import android.app.AlertDialog;
import android.view.View;

class SubmitClickListener
        implements View.OnClickListener {

    final int id;
    final NewLeaveAgentMyList.LeaveListAdapter adapter;

    SubmitClickListener(NewLeaveAgentMyList.LeaveListAdapter adapter, int id) {
        this.adapter = adapter;
        this.id = id;
    }

    @Override
    public void onClick(View view) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this.adapter.activity);
        dialog.setTitle("提交假單");
        dialog.setMessage("確定提交假單？");
        dialog.setPositiveButton("確定", new SubmitConfirmListener(this));
        dialog.setNegativeButton("取消", null);
        dialog.create().show();
    }
}
