/*
 * Opens a 24-hour TimePickerDialog for a new slot's end time, starting at the hour and minute
 * parsed from the activity's HHmm end time, so "0000" opens at 00:00. It passes itself to
 * EndTimeSetListener, which reaches the activity and label through these fields.
 */
package tw.com.gartavan.app.scss12.schapp.models.ems;

import android.app.TimePickerDialog;
import android.view.View;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

class EndTimeClickListener implements View.OnClickListener {
    final EmsLsnScheduleActivity activity;
    final AlleTextView textView;

    EndTimeClickListener(EmsLsnScheduleActivity activity, AlleTextView textView) {
        this.activity = activity;
        this.textView = textView;
    }

    @Override
    public void onClick(View view) {
        // The stored end time must be at least four digits, since the hour comes from characters 0
        // to 2 and the minute from 2 to 4.
        TimePickerDialog tpd = new TimePickerDialog(
                activity,
                new EndTimeSetListener(this),
                Integer.parseInt(activity.getEndTime().substring(0, 2)),
                Integer.parseInt(activity.getEndTime().substring(2, 4)),
                true
        );

        tpd.show();
    }
}
