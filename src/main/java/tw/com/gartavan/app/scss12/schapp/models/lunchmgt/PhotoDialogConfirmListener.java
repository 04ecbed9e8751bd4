/*
 * Handles the confirm button of the meal photo dialog by dismissing the dialog, which also fires
 * any dismiss listener set on it.
 */
package tw.com.gartavan.app.scss12.schapp.models.lunchmgt;

import android.content.DialogInterface;

/**
 * Confirm button of the meal's photo dialog; the deletions were already sent, so it only closes.
 */
class PhotoDialogConfirmListener implements DialogInterface.OnClickListener {
	final MealOptionListener optionListener;
	PhotoDialogConfirmListener(MealOptionListener listener) { this.optionListener = listener; }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
