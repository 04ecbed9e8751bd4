package maintain;

import android.content.DialogInterface;

import org.json.JSONException;

/**
 * Stores the chosen status number and name and shows the name in the view.
 */
class StatusChoiceListener implements DialogInterface.OnClickListener {

    final StatusClickListener dialog;

    StatusChoiceListener(StatusClickListener d) {
        this.dialog = d;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        dialog.dismiss();

        try {

            // The tapped index selects a key from statusKeys, and that key's value in statusMap
            // becomes the status number.
            MaintainSearchFragment.setStatusNo(this.dialog.fragment, this.dialog.statusMap.get(this.dialog.statusKeys[which]));
            MaintainSearchFragment.setStatusName(this.dialog.fragment, this.dialog.statusKeys[which]);
            this.dialog.statusChooseView.setText(this.dialog.statusKeys[which]);
            this.dialog.statusChooseView.setTextColor(MaintainSearchFragment.getTodayColorValue(this.dialog.fragment));



        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
