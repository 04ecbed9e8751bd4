/*
 * Handles the delete control on a draft row: it asks for confirmation in a dialog on the adapter's
 * activity, and 確定 passes this listener to DeleteConfirmListener, which reads the stored id, while
 * 取消 just closes the dialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import android.app.AlertDialog;
import android.view.View;

class DeleteClickListener
        implements View.OnClickListener {

    final int id;
    final NewLeaveAgentMyList.LeaveListAdapter adapter;

    DeleteClickListener(NewLeaveAgentMyList.LeaveListAdapter adapter, int id) {
        this.adapter = adapter;
        this.id = id;
    }

    @Override
    public void onClick(View view) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(adapter.activity);
        dialog.setTitle("刪除假單");
        dialog.setMessage("刪除後資料將不再出現在列表中，確定刪除？");
        dialog.setPositiveButton("確定", new DeleteConfirmListener(this));
        dialog.setNegativeButton("取消", null);
        dialog.create().show();
    }
}
