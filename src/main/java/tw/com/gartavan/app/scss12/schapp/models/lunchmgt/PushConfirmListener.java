/*
 * Confirm button of the push prompt; it calls the activity's refreshData, which sends the push
 * request.
 */
package tw.com.gartavan.app.scss12.schapp.models.lunchmgt;

import android.content.DialogInterface;

class PushConfirmListener implements DialogInterface.OnClickListener {
	final MealOptionListener optionListener;
	PushConfirmListener(MealOptionListener listener) { this.optionListener = listener; }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		optionListener.listener.activity.refreshData();
	}
}
