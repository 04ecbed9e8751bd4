/*
 * Dialog button listener that, when the submit confirmation is accepted, calls submitApplication
 * on the activity it was built with.
 */
package tw.com.gartavan.app.scss12.schapp.models.card_people;

import android.content.DialogInterface;

class SubmitClickListener implements DialogInterface.OnClickListener {

    final CardPeopleApplyActivity activity;

    SubmitClickListener(CardPeopleApplyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
        activity.submitApplication();
    }
}
