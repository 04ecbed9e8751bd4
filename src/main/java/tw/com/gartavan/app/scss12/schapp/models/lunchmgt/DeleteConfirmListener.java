/*
 * Handles the confirm button of the delete-photo prompt. It asks the server to delete the photo's
 * uuid, removes the photo from the dialog list at once, and closes the photo dialog once no photos
 * remain.
 */
package tw.com.gartavan.app.scss12.schapp.models.lunchmgt;

import android.content.DialogInterface;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
	final PhotoDeleteClickListener listener;
	DeleteConfirmListener(PhotoDeleteClickListener listener) { this.listener = listener; }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		try {
			listener.activity.deletePhoto(listener.uuid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		listener.adapter.removeItem(listener.position);
		listener.adapter.notifyDataSetChanged();
		if (listener.adapter.getCount() == 0) {
			listener.activity.getEditDialog().dismiss();
		}
	}
}
