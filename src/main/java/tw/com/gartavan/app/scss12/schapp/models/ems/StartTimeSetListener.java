/*
 * Receives the picked start time, pads hour and minute to two digits each and stores them as HHmm
 * on the activity through the click listener's fields, for example 9 and 30 become "0930", then
 * shows the DateTools.formatTime form in the label.
 */
package tw.com.gartavan.app.scss12.schapp.models.ems;

import app.util.DateTools;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

class StartTimeSetListener implements TimePickerDialog.OnTimeSetListener {

    final StartTimeClickListener clickListener;

    StartTimeSetListener(StartTimeClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hr, int mi) {
        String hour = String.valueOf(hr);
        String minute = String.valueOf(mi);

        // Padding keeps the stored value four characters long, which StartTimeClickListener relies
        // on when it reopens the picker.
        if (hr < 10) hour = "0" + hour;
        if (mi < 10) minute = "0" + minute;

        clickListener.activity.setStartTime(hour + minute);
        clickListener.textView.setText(DateTools.formatTime(clickListener.activity.getStartTime()));
    }

}
