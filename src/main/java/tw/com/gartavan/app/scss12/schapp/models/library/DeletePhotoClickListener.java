/*
 * Asks the user to confirm deleting one library photo. The positive button hands this listener to
 * DeletePhotoConfirmListener, which reads activity and photoId back from it.
 */
package tw.com.gartavan.app.scss12.schapp.models.library;

import android.app.AlertDialog;
import android.view.View;

import tw.com.gartavan.app.scss12.changhuaschapp.R;

class DeletePhotoClickListener implements View.OnClickListener {

    final LibIntroManageActivity activity;
    final int photoId;

    DeletePhotoClickListener(LibIntroManageActivity activity, int photoId) {
        this.activity = activity;
        this.photoId = photoId;
    }

    @Override
    public void onClick(View v) {
        // Cancelling, or tapping outside the dialog, sends no request because the negative button
        // has no listener.
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.notice))
                .setMessage("確定刪除照片?")
                .setCancelable(true)
                .setPositiveButton(R.string.confirm, new DeletePhotoConfirmListener(this))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
