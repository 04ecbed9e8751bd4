/*
 * Chains a date picker into a time picker to set a channel's end date and time on
 * AppChannelEditActivity. onDateSet stores the chosen day as a zero-padded year, month, day string
 * and opens a 24-hour time picker preset from the activity's end calendar. Its listener stores a
 * zero-padded hour-minute string, parses day plus time with the activity's shared format into the
 * end calendar and refreshes the date texts. Cancelling the time picker clears the stored picker,
 * while the day already set stays.
 */
package tw.com.gartavan.app.scss12.schapp.models.appchannel;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.DatePicker;

import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Objects;

class EndDateListener implements DatePickerDialog.OnDateSetListener {
        AppChannelEditActivity activity;
    /**
     * Pads hour and minute to two digits, so 9:05 gives "0905".
     */
    private TimePickerDialog.OnTimeSetListener eTimeListener = (view, hourOfDay, minute, second)-> {
        String mH = String.valueOf(hourOfDay);
        String mM = String.valueOf(minute);
        if(hourOfDay<10)
            mH = "0".concat(mH);
        if(minute<10)
            mM = "0".concat(mM);

        activity.setEndTime(mH.concat(mM));

        try {
            // A ParseException is only printed, leaving the end calendar as it was even though the
            // end time string has already changed.
            activity.getEndCalendar().setTime(Objects.requireNonNull(AppChannelEditActivity.getDateFormat().parse((activity.getEndDay().concat(activity.getEndTime())))));
            activity.updateDateTexts();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    };
    private DialogInterface.OnCancelListener eTimeCancelListener = dialog -> {
        Log.d("TimePicker", "Dialog was cancelled");
        activity.setEndPicker(null);
    };

        EndDateListener(AppChannelEditActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            String mY = String.valueOf(year);
            // monthOfYear counts from zero, so the padding test uses 9: monthOfYear 2 becomes "03"
            // and 11 becomes "12".
            String mM = String.valueOf(monthOfYear + 1);
            String mD = String.valueOf(dayOfMonth);
            if(monthOfYear<9)
                mM = "0" + mM;
            if(dayOfMonth<10)
                mD = "0" + mD;

            activity.setEndDay(mY + mM + mD);
            activity.setEndPicker(TimePickerDialog.newInstance(eTimeListener,
                    activity.getEndCalendar().get(Calendar.HOUR_OF_DAY),
                    activity.getEndCalendar().get(Calendar.MINUTE),
                    true));
            // Hours step by 1, minutes and seconds by 10.
            activity.getEndPicker().setTimeInterval(1, 10, 10);
            activity.getEndPicker().setOnCancelListener(eTimeCancelListener);
            activity.getEndPicker().show(activity.getSupportFragmentManager(), "eTimePickerDialog");
        }
    }
