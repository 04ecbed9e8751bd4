/*
 * Runs the deletion once the user confirms, passing the photo id held by the click listener to the
 * activity's deletePhoto request.
 */
package tw.com.gartavan.app.scss12.schapp.models.library;

import android.content.DialogInterface;

class DeletePhotoConfirmListener implements DialogInterface.OnClickListener {

    final DeletePhotoClickListener click;

    DeletePhotoConfirmListener(DeletePhotoClickListener click) {
        this.click = click;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        click.activity.deletePhoto(click.photoId);
    }
}
