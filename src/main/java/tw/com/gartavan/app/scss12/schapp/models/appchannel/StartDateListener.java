/*
 * Chains a date picker into a time picker to set a channel's start date and time on
 * AppChannelEditActivity. onDateSet saves the chosen day as a zero-padded year, month, day string
 * and opens a 24-hour time picker preset from the start calendar. When a time is picked, a
 * zero-padded hour-minute string is saved, day plus time is parsed with the activity's shared
 * format into the start calendar, and the date texts are redrawn. Cancelling the time picker
 * clears the stored picker but keeps the day already saved.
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

class StartDateListener implements DatePickerDialog.OnDateSetListener {
        AppChannelEditActivity activity;
    /**
     * Pads both fields to two digits, so 14:00 gives "1400".
     */
    private TimePickerDialog.OnTimeSetListener sTimeListener = (view, hourOfDay, minute, second)-> {
        String mH = String.valueOf(hourOfDay);
        String mM = String.valueOf(minute);
        if(hourOfDay<10)
            mH = "0".concat(mH);
        if(minute<10)
            mM = "0".concat(mM);

        activity.setStartTime(mH.concat(mM));

        try {
            // On a ParseException the start calendar is left unchanged while the start time string
            // is already updated; the error is only printed.
            activity.getStartCalendar().setTime(Objects.requireNonNull(AppChannelEditActivity.getDateFormat().parse((activity.getStartDay().concat(activity.getStartTime())))));
            activity.updateDateTexts();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    };
    private DialogInterface.OnCancelListener sTimeCancelListener = dialog -> {
        Log.d("TimePicker", "Dialog was cancelled");
        activity.setStartPicker(null);
    };

        StartDateListener(AppChannelEditActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            String mY = String.valueOf(year);
            // monthOfYear counts from zero, so the padding test is against 9: monthOfYear 0 gives
            // "01" and 9 gives "10".
            String mM = String.valueOf(monthOfYear + 1);
            String mD = String.valueOf(dayOfMonth);
            if(monthOfYear<9)
                mM = "0" + mM;
            if(dayOfMonth<10)
                mD = "0" + mD;

            activity.setStartDay(mY + mM + mD);
            activity.setStartPicker(TimePickerDialog.newInstance(sTimeListener,
                    activity.getStartCalendar().get(Calendar.HOUR_OF_DAY),
                    activity.getStartCalendar().get(Calendar.MINUTE),
                    true));
            // Hours step by 1; minutes and seconds by 10.
            activity.getStartPicker().setTimeInterval(1, 10, 10);
            activity.getStartPicker().setOnCancelListener(sTimeCancelListener);
            activity.getStartPicker().show(activity.getSupportFragmentManager(), "sTimePickerDialog");
        }
    }
