/*
 * Asks the user to confirm deleting one library announcement. The positive button hands this
 * listener to DeleteAnnounceConfirmListener, which reads activity and postId back from it.
 */
package tw.com.gartavan.app.scss12.schapp.models.library;

import android.app.AlertDialog;
import android.view.View;

import tw.com.gartavan.app.scss12.changhuaschapp.R;

class DeleteAnnounceClickListener implements View.OnClickListener {

    final LibIntroManageActivity activity;
    final int postId;

    DeleteAnnounceClickListener(LibIntroManageActivity activity, int postId) {
        this.activity = activity;
        this.postId = postId;
    }

    @Override
    public void onClick(View v) {
        // Cancelling, or tapping outside the dialog, sends no request because the negative button
        // has no listener.
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.notice))
                .setMessage("確定刪除公告?")
                .setCancelable(true)
                .setPositiveButton(R.string.confirm, new DeleteAnnounceConfirmListener(this))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
