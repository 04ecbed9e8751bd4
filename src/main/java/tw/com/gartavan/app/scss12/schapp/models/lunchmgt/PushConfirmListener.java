package tw.com.gartavan.app.scss12.schapp.models.lunchmgt;

import android.content.DialogInterface;

/**
 * Confirm button of the push prompt; sends the notification through the activity.
 */
class PushConfirmListener implements DialogInterface.OnClickListener {
	final MealOptionListener option;
	PushConfirmListener(MealOptionListener listener) { this.option = listener; }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		option.listener.activity.refreshData();
	}
}
