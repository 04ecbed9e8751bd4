/*
 * Handles a tap on a duty row's delete icon by showing a cancelable confirmation dialog with that
 * row's message. Only the confirm button acts: it hands this listener to ConfirmDeleteListener,
 * which reads the activity and id from it.
 */
package tw.com.gartavan.app.scss12.schapp.models.pickup;

import android.app.AlertDialog;
import android.view.View;

import tw.com.gartavan.app.scss12.changhuaschapp.R;

class DeleteClickListener implements View.OnClickListener {
    final PickupSettingOnDuty activity;
    final String message;
    final int id;

    DeleteClickListener(PickupSettingOnDuty activity, String message, int id) {
        this.activity = activity;
        this.message = message;
        this.id = id;
    }

    @Override
    public void onClick(View v) {
        new AlertDialog.Builder(activity)
                .setTitle("提示")
                .setMessage(message)
                .setCancelable(true)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, new ConfirmDeleteListener(this))
                .show();
    }
}
