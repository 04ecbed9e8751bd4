/*
 * Handles a pick in the status dialog: it closes the dialog, looks up the picked label in the
 * status map to get the status number, stores number and label in the search fragment, and shows
 * the label in today's theme colour.
 */
package maintain;

import android.content.DialogInterface;

import org.json.JSONException;

class StatusChoiceListener implements DialogInterface.OnClickListener {

    final StatusClickListener clickListener;

    StatusChoiceListener(StatusClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        dialog.dismiss();

        try {

            // statusKeys came from this same map, so the lookup finds its key.
            MaintainSearchFragment.setStatusNo(this.clickListener.fragment, this.clickListener.statusMap.get(this.clickListener.statusKeys[which]));
            MaintainSearchFragment.setStatusName(this.clickListener.fragment, this.clickListener.statusKeys[which]);
            this.clickListener.statusChooseView.setText(this.clickListener.statusKeys[which]);
            this.clickListener.statusChooseView.setTextColor(MaintainSearchFragment.getTodayColorValue(this.clickListener.fragment));



        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
