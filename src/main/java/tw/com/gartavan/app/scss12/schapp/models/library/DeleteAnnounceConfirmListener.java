/*
 * Runs the deletion once the user confirms, passing the post id held by the click listener to the
 * activity's deletePost request.
 */
package tw.com.gartavan.app.scss12.schapp.models.library;

import android.content.DialogInterface;

class DeleteAnnounceConfirmListener implements DialogInterface.OnClickListener {

    final DeleteAnnounceClickListener click;

    DeleteAnnounceConfirmListener(DeleteAnnounceClickListener click) {
        this.click = click;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        click.activity.deletePost(click.postId);
    }
}
