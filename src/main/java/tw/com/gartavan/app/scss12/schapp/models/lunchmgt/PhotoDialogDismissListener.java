/*
 * Runs whenever the meal photo dialog closes, by any path. It clears the activity's edit dialog
 * through setEditDialog(null), reaching the activity through the option listener.
 */
package tw.com.gartavan.app.scss12.schapp.models.lunchmgt;

import android.content.DialogInterface;

/**
 * Drops the activity's reference to the photo dialog once it is closed.
 */
class PhotoDialogDismissListener implements DialogInterface.OnDismissListener {
	final MealOptionListener optionListener;
	PhotoDialogDismissListener(MealOptionListener listener) { this.optionListener = listener; }

	@Override
	public void onDismiss(DialogInterface dialog) {
		optionListener.listener.activity.setEditDialog(null);
	}
}
