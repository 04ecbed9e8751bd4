/*
 * Presents a bottom-sheet form for creating or editing a schedule and hands the result to the host
 * activity's saveSchedule as a JSONObject. The form collects a name, an open or close action, a
 * one-time or weekly timing with an execution time, target groups, and, for target "1", a mode,
 * temperature and fan speed. onCreateView binds the views, wires the click handlers and reads the
 * "data" and "isEdit" arguments. In edit mode it copies the stored JSON into the state fields,
 * then runs every render method once. From then on, each click handler changes one private field
 * and calls its matching render method. The send handler reads those fields plus the selection
 * state held in the day views and in groupList.
 */
package app.ems.schedule;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.cardview.widget.CardView;

import app.util.DateTools;
import app.util.DensityUtil;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.zhy.view.flowlayout.FlowLayout;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.ems.EmsGroupMainActivity;
import tw.com.gartavan.app.scss12.schapp.models.ems.EmsSchMainActivity;
import tw.com.gartavan.app.scss12.schapp.models.ems.EmsScheduleMainActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Must be given an arguments bundle before it is shown; onCreateView reads "data" and "isEdit"
 * from it without checking for null.
 */
public class EmsScheduleSheet extends BottomSheetDialogFragment {

    private LinearLayout titleLayout;
    private EditText nameEdit;
    private LinearLayout startDateLayout;
    private LinearLayout startDateBtn;
    private LinearLayout endDateLayout;
    private LinearLayout endDateBtn;
    private AlleTextView startDateText;
    private AlleTextView endDateText;
    private RadioButton endDateTrueRadio;
    private RadioButton endDateFalseRadio;
    private TagFlowLayout groupFlowLayout;
    private DatePickerDialog dateDialog;
    private AlleTextView oneTimeText;
    private AlleTextView cycleText;
    private AlleTextView temperatureText;
    private ImageView turnDownBtn;
    private CardView sendCardView;
    private AlleTextView dateText;
    private ImageView turnUpBtn;
    private AlleTextView timeText;
    private LinearLayout timeBtn;
    private LinearLayout dateBtn;
    private LinearLayout frequencyLayout;
    private LinearLayout speedLayout;
    private AlleTextView mondayText;
    private AlleTextView tuesdayText;
    private AlleTextView wednesdayText;
    private AlleTextView thursdayText;
    private AlleTextView fridayText;
    private AlleTextView saturdayText;
    private AlleTextView sundayText;
    private LinearLayout tempLayout;
    private AlleTextView lowFanBtn;
    private AlleTextView midFanBtn;
    private AlleTextView highFanBtn;
    private AlleTextView autoFanBtn;
    private AlleTextView coolBtn;
    private AlleTextView heatBtn;
    private AlleTextView dryBtn;
    private AlleTextView fanBtn;
    private AlleTextView autoBtn;
    private LinearLayout modeLayout;
    private RadioButton groupRadio;
    private RadioButton deviceRadio;

    private AlleTextView titleText;
    private AlleTextView closeBton;
    private AlleTextView openBtn;
    private ImageView closeIcon;
    private DatePickerDialog startDateDialog;
    private DatePickerDialog endDateDialog;
    /**
     * Execution time of the schedule, sent as execute_minute and execute_hour;
     * updateDateTimeDisplay keeps both equal to dateCalendar's time fields.
     */
    private int minute;
    private int hour;
    /**
     * Read from the isEdit argument and passed unchanged to the host's saveSchedule.
     */
    private boolean editMode;
    private TimePickerDialog timePicker;
    /**
     * Set in onAttach; every date picker and the end-date error dialog is built on it.
     */
    private Context hostContext;

    /**
     * Holds both the one-time date and the execution time. The date picker changes only its date
     * part and the time picker only its hour and minute, and then updateDateTimeDisplay re-derives
     * oneTimeDate, hour and minute from it.
     */
    private final Calendar dateCalendar = Calendar.getInstance();

    /**
     * Backs the weekly schedule's start date. It starts at the current moment, so a new schedule
     * starts today.
     */
    private final Calendar startDateCalendar = Calendar.getInstance();

    /**
     * Backs the weekly schedule's optional end date. Like the start calendar, it defaults to
     * today.
     */
    private final Calendar endDateCalendar = Calendar.getInstance();

    /**
     * Every date string in this form uses this eight-digit pattern, both when it is sent and when
     * it is parsed back in edit mode.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

    /**
     * Rebuilt by populateGroups. Each entry carries a "selected" flag that the tag adapter flips
     * and the send handler reads.
     */
    private ArrayList<JSONObject> groupList = new ArrayList<>();

    /**
     * Kept between 20 and 30 only by the plus and minus handlers; a value from an edited schedule
     * is loaded as it is.
     */
    private int temperature = 28;
    /**
     * 0 for the close button and 1 for the open button; sent as schedule_action.
     */
    private int action = 0;
    /**
     * Codes 0 to 4 follow the button wiring in bindClickListeners: 0 cool, 1 dry, 2 fan, 3 auto, 4
     * heat. Mode 2 locks the temperature.
     */
    private int mode = 2;
    /**
     * Codes follow the fan button wiring: 0 auto, 1 low, 2 mid, 3 high.
     */
    private int fanSpeed = 1;
    /**
     * "1" for a one-time schedule and "2" for a weekly one. It decides which date rows are shown
     * and which date fields are sent.
     */
    private String scheduleType = "2";
    private String oneTimeDate = "";
    private String timeCode = "";
    /**
     * Weekly start date as yyyyMMdd. updateStartDateLabel overwrites it from startDateCalendar
     * during onCreateView, so it is filled once the view exists.
     */
    private String cycleStartDate = "";
    /**
     * Weekly end date as yyyyMMdd. updateEndDateLabel overwrites it from endDateCalendar, so even
     * an edited schedule with no end ends up holding a date here.
     */
    private String endDate = "";
    /**
     * "1" when the device radio is chosen and "2" for the group radio. Only target "1" shows and
     * sends mode, temperature and fan speed.
     */
    private String opTarget = "2";

    /**
     * Returns a new sheet on every call and also stores it in the static instance field, replacing
     * any earlier one.
     */
    public static synchronized EmsScheduleSheet getInstance() {
        instance = new EmsScheduleSheet();
        return instance;
    }

    public static EmsScheduleSheet instance = null;

    /**
     * Derives oneTimeDate, hour and minute from dateCalendar and shows them. For example, hour 9
     * and minute 5 display as 09:05. Both pickers call it last, so the fields and labels always
     * match the calendar.
     */
    private void updateDateTimeDisplay() {
        oneTimeDate = dateFormat.format(dateCalendar.getTime());
        String localizedDate = DateTools.formatWithPattern(oneTimeDate, true, "7");
        dateText.setText(localizedDate);

        hour = dateCalendar.get(Calendar.HOUR_OF_DAY);
        minute = dateCalendar.get(Calendar.MINUTE);

        String hourStr = String.valueOf(hour);
        String minuteStr = String.valueOf(minute);

        // Pads each part to two digits so the label keeps a fixed HH:mm width.
        if (hour < 10) hourStr = "0".concat(hourStr);
        if (minute < 10) minuteStr = "0".concat(minuteStr);

        timeCode = hourStr.concat(minuteStr);
        timeText.setText(String.format("%s:%s", hourStr, minuteStr));
    }

    /**
     * Overwrites endDate from endDateCalendar, so the calendar, not the string, is the value that
     * holds after onCreateView.
     */
    private void updateEndDateLabel() {
        endDate = dateFormat.format(endDateCalendar.getTime());
        String localizedDate = DateTools.formatWithPattern(endDate, true, "7");
        endDateText.setText(localizedDate);
    }

    /**
     * Clears all four fan buttons, then highlights the one matching n_speed. A value outside 0 to
     * 3 leaves none highlighted, while fanSpeed still holds that value.
     */
    private void selectFanSpeed(int n_speed) {
        //風速
        fanSpeed = n_speed;

        lowFanBtn.setSelected(false);
        midFanBtn.setSelected(false);
        highFanBtn.setSelected(false);
        autoFanBtn.setSelected(false);

        lowFanBtn.setTextColor(Color.parseColor("#1a1a1a"));
        midFanBtn.setTextColor(Color.parseColor("#1a1a1a"));
        highFanBtn.setTextColor(Color.parseColor("#1a1a1a"));
        autoFanBtn.setTextColor(Color.parseColor("#1a1a1a"));


        switch (fanSpeed) {
            case 0:
                autoFanBtn.setSelected(true);
                autoFanBtn.setTextColor(Color.WHITE);
                break;
            case 1:
                lowFanBtn.setSelected(true);
                lowFanBtn.setTextColor(Color.WHITE);
                break;
            case 2:
                midFanBtn.setSelected(true);
                midFanBtn.setTextColor(Color.WHITE);
                break;
            case 3:
                highFanBtn.setSelected(true);
                highFanBtn.setTextColor(Color.WHITE);
                break;
        }
    }

    /**
     * Must run before bindClickListeners and every render method, because they all use these
     * fields. groupRadio is bound to radioButton2 and deviceRadio to radioButton1.
     */
    private void bindViews(View view) {
        closeIcon = view.findViewById(R.id.iv_close);
        titleLayout = view.findViewById(R.id.titleLayout);
        groupFlowLayout = view.findViewById(R.id.groupLayout);
        cycleText = view.findViewById(R.id.cycleText);
        oneTimeText = view.findViewById(R.id.oneTimeText);
        mondayText = view.findViewById(R.id.mondayText);
        tuesdayText = view.findViewById(R.id.tuesdayText);
        wednesdayText = view.findViewById(R.id.wednesdayText);
        thursdayText = view.findViewById(R.id.thursdayText);
        fridayText = view.findViewById(R.id.fridayText);
        saturdayText = view.findViewById(R.id.saturdayText);
        sundayText = view.findViewById(R.id.sundayText);
        dateText = view.findViewById(R.id.dateText);
        timeText = view.findViewById(R.id.timeText);
        dateBtn = view.findViewById(R.id.dateBtn);
        timeBtn = view.findViewById(R.id.timeBtn);
        titleText = view.findViewById(R.id.titleText);

        closeBton = view.findViewById(R.id.closeBtn);
        openBtn = view.findViewById(R.id.openBtn);

        fanBtn = view.findViewById(R.id.fanBtn);
        coolBtn = view.findViewById(R.id.coolBtn);
        heatBtn = view.findViewById(R.id.heatBtn);
        dryBtn = view.findViewById(R.id.dryBtn);
        autoBtn = view.findViewById(R.id.autoBtn);

        temperatureText = view.findViewById(R.id.tempText);
        lowFanBtn = view.findViewById(R.id.lowBtn);
        midFanBtn = view.findViewById(R.id.midBtn);
        highFanBtn = view.findViewById(R.id.highBtn);
        autoFanBtn = view.findViewById(R.id.autoFanBtn);

        turnDownBtn = view.findViewById(R.id.turnDownBtn);
        turnUpBtn = view.findViewById(R.id.turnUpBtn);
        sendCardView = view.findViewById(R.id.sendCardView);
        frequencyLayout = view.findViewById(R.id.frequencyLayout);
        speedLayout = view.findViewById(R.id.speedLayout);
        tempLayout = view.findViewById(R.id.tempLayout);
        modeLayout = view.findViewById(R.id.modeLayout);

        groupRadio = view.findViewById(R.id.radioButton2);
        deviceRadio = view.findViewById(R.id.radioButton1);
        nameEdit = view.findViewById(R.id.nameEdit);

        startDateLayout = view.findViewById(R.id.sdateLayout);
        startDateBtn = view.findViewById(R.id.sdateBtn);

        endDateLayout = view.findViewById(R.id.edateLayout);
        endDateBtn = view.findViewById(R.id.edateBtn);

        startDateText = view.findViewById(R.id.sdateText);
        endDateText = view.findViewById(R.id.edateText);

        endDateTrueRadio = view.findViewById(R.id.edateTrueRadio);
        endDateFalseRadio = view.findViewById(R.id.edateFalseRadio);
    }

    /**
     * Each handler updates one state field and calls its render method. Nothing is sent until the
     * send card is tapped.
     */
    private void bindClickListeners() {
        // 關閉選視窗
        closeIcon.setOnClickListener(v -> {
            dismiss();
        });

        // Choosing close hides the mode, temperature and fan rows through setPowerAction. The
        // stored mode, temperature and fan values are kept for a later switch back to open.
        closeBton.setOnClickListener(v -> {
            action = 0;
            setPowerAction(action);
        });

        openBtn.setOnClickListener(v -> {
            action = 1;
            setPowerAction(action);
        });

        fanBtn.setOnClickListener(v -> {
            mode = 2;
            selectMode(mode);
        });

        coolBtn.setOnClickListener(v -> {
            mode = 0;
            selectMode(mode);
        });

        dryBtn.setOnClickListener(v -> {
            mode = 1;
            selectMode(mode);
        });

        autoBtn.setOnClickListener(v -> {
            mode = 3;
            selectMode(mode);
        });

        heatBtn.setOnClickListener(v -> {
            mode = 4;
            selectMode(mode);
        });

        // Taps are ignored in mode 2, matching the grey icons that selectMode sets. Otherwise the
        // temperature steps up by one and stops at 30.
        turnUpBtn.setOnClickListener(v -> {
            if (mode == 2) return;

            if (temperature < 30) {
                temperature++;
                updateTemperatureLabel();
            }
        });

        turnDownBtn.setOnClickListener(v -> {
            if (mode == 2) return;

            // At 20 further taps do nothing, so these buttons never move the value outside 20 to
            // 30.
            if (temperature > 20) {
                temperature--;
                updateTemperatureLabel();
            }
        });

        lowFanBtn.setOnClickListener(v -> {
            fanSpeed = 1;
            selectFanSpeed(fanSpeed);
        });

        midFanBtn.setOnClickListener(v -> {
            fanSpeed = 2;
            selectFanSpeed(fanSpeed);
        });

        highFanBtn.setOnClickListener(v -> {
            fanSpeed = 3;
            selectFanSpeed(fanSpeed);
        });

        autoFanBtn.setOnClickListener(v -> {
            fanSpeed = 0;
            selectFanSpeed(fanSpeed);
        });

        // Builds the schedule JSON from the current fields and view selections. Any exception
        // while building is only printed, and the sheet stays open because dismiss is skipped.
        sendCardView.setOnClickListener(v -> {
            try {
                JSONObject scheduleJO = new JSONObject();
                scheduleJO.put("schedule_name", nameEdit.getText().toString());
                scheduleJO.put("schedule_action", String.valueOf(action));
                scheduleJO.put("schedule_type", scheduleType);

                // Weekly schedules send the day string, the start date and an optional end date.
                // One-time schedules send only their date, under sdate.
                if (scheduleType.equals("2")) {
                    String daysOfWeek = "";

                    // Days are appended in Sunday-first order, so Monday and Friday selected gives
                    // "15". With no day selected, an empty string is sent.
                    if (sundayText.isSelected()) daysOfWeek += "0";
                    if (mondayText.isSelected()) daysOfWeek += "1";
                    if (tuesdayText.isSelected()) daysOfWeek += "2";
                    if (wednesdayText.isSelected()) daysOfWeek += "3";
                    if (thursdayText.isSelected()) daysOfWeek += "4";
                    if (fridayText.isSelected()) daysOfWeek += "5";
                    if (saturdayText.isSelected()) daysOfWeek += "6";

                    scheduleJO.put("schedule_days_of_week", daysOfWeek);
                    scheduleJO.put("sdate", cycleStartDate);


                    // Both yyyyMMdd strings compare correctly as numbers, because a later day
                    // always gives a larger eight-digit value. An earlier end date shows the error
                    // dialog and returns before saving or dismissing.
                    if (endDateTrueRadio.isChecked()) {
                        double start = Double.parseDouble(cycleStartDate);
                        double end = Double.parseDouble(endDate);

                        if (end < start) {
                            new AlertDialog.Builder(hostContext)
                                    .setTitle(R.string.error)
                                    .setMessage("結束日期不可小於開始日期")
                                    .setPositiveButton(R.string.confirm, null)
                                    .show();
                            return;
                        }

                        scheduleJO.put("edate", endDate);
                    } else {
                        // Without an end date the field is sent as an empty string rather than
                        // left out.
                        scheduleJO.put("edate", "");
                    }
                } else {
                    scheduleJO.put("sdate", oneTimeDate);
                }

                // hour and minute are sent as numbers for both schedule types.
                scheduleJO.put("execute_hour", hour);
                scheduleJO.put("execute_minute", minute);

                // Joins the uuids of selected groups with commas, in list order. For example, with
                // groups a, b and c and only a and c selected, the result is "a,c".
                String groupUuids = "";
                for (int i = 0; i < groupList.size(); i++) {
                    JSONObject groupJO = groupList.get(i);
                    if (groupJO.optBoolean("selected")) {
                        String uuid = groupJO.optString("uuid");
                        groupUuids = groupUuids.isEmpty() ? uuid : String.format("%s,%s", groupUuids, uuid);
                    }
                }
                scheduleJO.put("group_uuids", groupUuids);
                scheduleJO.put("op_target", opTarget);

                // Sent only for target "1", which mirrors setPowerAction showing these rows only
                // for that target.
                if (opTarget.equals("1")) {
                    scheduleJO.put("schedule_mode", String.valueOf(mode));
                    scheduleJO.put("set_temper", temperature);
                    scheduleJO.put("fan_speed", String.valueOf(fanSpeed));
                }

                // Only these two host types receive the schedule. With any other host the sheet
                // still dismisses without saving.
                if (getActivity() instanceof EmsScheduleMainActivity) {
                    ((EmsScheduleMainActivity) getActivity()).saveSchedule(scheduleJO, editMode);
                } else if (getActivity() instanceof EmsGroupMainActivity) {
                    ((EmsGroupMainActivity) getActivity()).saveSchedule(scheduleJO, editMode);
                }

                dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        oneTimeText.setOnClickListener(v -> {
            setScheduleType("1");
        });

        cycleText.setOnClickListener(v -> {
            setScheduleType("2");
        });

        mondayText.setOnClickListener(v -> {
            toggleDay(1);
        });

        tuesdayText.setOnClickListener(v -> {
            toggleDay(2);
        });

        wednesdayText.setOnClickListener(v -> {
            toggleDay(3);
        });

        thursdayText.setOnClickListener(v -> {
            toggleDay(4);
        });

        fridayText.setOnClickListener(v -> {
            toggleDay(5);
        });

        saturdayText.setOnClickListener(v -> {
            toggleDay(6);
        });

        sundayText.setOnClickListener(v -> {
            toggleDay(0);
        });

        // Picks the one-time date. The listener gets a zero-based month, so month < 9 means the
        // shown month is below 10 and needs a leading zero; for example, month 2 becomes "03".
        dateBtn.setOnClickListener(view1 -> {
            dateDialog = new DatePickerDialog(
                    hostContext,
                    (datePicker, year, month, day) -> {
                        String yearStr = String.valueOf(year);
                        String monthStr = String.valueOf(month + 1);
                        String dayStr = String.valueOf(day);

                        if (month < 9) monthStr = "0" + monthStr;
                        if (day < 10) dayStr = "0" + dayStr;

                        oneTimeDate = yearStr + monthStr + dayStr;

                        try {
                            // Parsing the date string resets the time to midnight, so the stored
                            // hour and minute are put back before the display is refreshed.
                            dateCalendar.setTime(dateFormat.parse(oneTimeDate));
                            dateCalendar.set(Calendar.HOUR_OF_DAY, hour);
                            dateCalendar.set(Calendar.MINUTE, minute);
                            updateDateTimeDisplay();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    },
                    dateCalendar.get(Calendar.YEAR),
                    dateCalendar.get(Calendar.MONTH),
                    dateCalendar.get(Calendar.DAY_OF_MONTH)
            );

            dateDialog.show();
        });

        // Updates hour, minute and dateCalendar's time fields, while its date part stays as it was
        // picked. The picker's seconds value is ignored.
        timeBtn.setOnClickListener(v -> {
            timePicker = TimePickerDialog.newInstance(
                    (rdt, h, m, s) -> {
                        hour = h;
                        minute = m;

                        String hourStr = String.valueOf(h);
                        String minuteStr = String.valueOf(m);

                        if (h < 10) hourStr = "0".concat(hourStr);
                        if (m < 10) minuteStr = "0".concat(minuteStr);

                        timeCode = hourStr.concat(minuteStr);

                        dateCalendar.set(Calendar.HOUR_OF_DAY, h);
                        dateCalendar.set(Calendar.MINUTE, m);

                        updateDateTimeDisplay();
                    },
                    dateCalendar.get(Calendar.HOUR_OF_DAY),
                    dateCalendar.get(Calendar.MINUTE),
                    true
            );
            //set pick time interval
            timePicker.setTimeInterval(1, 1, 10);
            timePicker.setOnCancelListener((dialog) -> {
                timePicker = null;
            });
            timePicker.show(getFragmentManager(), "timePickerDialog");
        });

        // Radio clicks act only when the button ends up checked. Switching target re-runs
        // setPowerAction through restoreSelections, so the mode, temperature and fan rows appear
        // or hide at once.
        deviceRadio.setOnClickListener(v -> {
            if (deviceRadio.isChecked()) {
                opTarget = "1";
                restoreSelections();
            }
        });

        groupRadio.setOnClickListener(v -> {
            if (groupRadio.isChecked()) {
                opTarget = "2";
                restoreSelections();
            }
        });

        // Uses the same zero-based month padding as the one-time picker but a separate calendar,
        // so the weekly range never touches the one-time date or the execution time.
        startDateBtn.setOnClickListener(v -> {
            startDateDialog = new DatePickerDialog(
                    hostContext,
                    (datePicker, year, month, day) -> {
                        String yearStr = String.valueOf(year);
                        String monthStr = String.valueOf(month + 1);
                        String dayStr = String.valueOf(day);

                        if (month < 9) monthStr = "0" + monthStr;
                        if (day < 10) dayStr = "0" + dayStr;

                        cycleStartDate = yearStr + monthStr + dayStr;

                        try {
                            startDateCalendar.setTime(dateFormat.parse(cycleStartDate));
                            updateStartDateLabel();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    },
                    startDateCalendar.get(Calendar.YEAR),
                    startDateCalendar.get(Calendar.MONTH),
                    startDateCalendar.get(Calendar.DAY_OF_MONTH)
            );

            startDateDialog.show();
        });

        endDateBtn.setOnClickListener(v -> {
            endDateDialog = new DatePickerDialog(
                    hostContext,
                    (datePicker, year, month, day) -> {
                        String yearStr = String.valueOf(year);
                        String monthStr = String.valueOf(month + 1);
                        String dayStr = String.valueOf(day);

                        if (month < 9) monthStr = "0" + monthStr;
                        if (day < 10) dayStr = "0" + dayStr;

                        endDate = yearStr + monthStr + dayStr;

                        try {
                            endDateCalendar.setTime(dateFormat.parse(endDate));
                            updateEndDateLabel();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    },
                    endDateCalendar.get(Calendar.YEAR),
                    endDateCalendar.get(Calendar.MONTH),
                    endDateCalendar.get(Calendar.DAY_OF_MONTH)
            );

            endDateDialog.show();
        });
    }

    /**
     * Resets all mode buttons and the plus/minus icons to their normal look, then highlights
     * n_mode. Only mode 2 swaps in grey icons, matching the handlers that ignore temperature taps
     * in that mode.
     */
    private void selectMode(int n_mode) {
        //模式
        mode = n_mode;
        fanBtn.setSelected(false);
        coolBtn.setSelected(false);
        dryBtn.setSelected(false);
        autoBtn.setSelected(false);
        heatBtn.setSelected(false);

        fanBtn.setTextColor(Color.parseColor("#1a1a1a"));
        coolBtn.setTextColor(Color.parseColor("#1a1a1a"));
        dryBtn.setTextColor(Color.parseColor("#1a1a1a"));
        heatBtn.setTextColor(Color.parseColor("#1a1a1a"));
        autoBtn.setTextColor(Color.parseColor("#1a1a1a"));

        turnDownBtn.setImageResource(R.drawable.icon_minus_blue);
        turnUpBtn.setImageResource(R.drawable.icon_plus_blue4);

        switch (mode) {
            case 0:
                coolBtn.setSelected(true);
                coolBtn.setTextColor(Color.WHITE);
                break;
            case 1:
                dryBtn.setSelected(true);
                dryBtn.setTextColor(Color.WHITE);
                break;
            case 2:
                fanBtn.setSelected(true);
                fanBtn.setTextColor(Color.WHITE);

                // temperature cannot be changed in fan mode
                turnDownBtn.setImageResource(R.drawable.icon_minus_grey);
                turnUpBtn.setImageResource(R.drawable.icon_plus_grey2);
                break;
            case 3:
                autoBtn.setSelected(true);
                autoBtn.setTextColor(Color.WHITE);
                break;
            case 4:
                heatBtn.setSelected(true);
                heatBtn.setTextColor(Color.WHITE);
                break;
        }
    }

    /**
     * Syncs the radio pair with opTarget: any value other than "2" checks the device radio. Then
     * it re-renders the rows that depend on the power action.
     */
    private void restoreSelections() {
        if (opTarget.equals("2")) {
            groupRadio.setChecked(true);
        } else {
            deviceRadio.setChecked(true);
        }
        setPowerAction(action);
    }

    /**
     * Any value other than 0 is treated as open. The mode, temperature and fan rows are visible
     * only when open is chosen and opTarget is "1".
     */
    private void setPowerAction(int n_action) {
        // 關閉選項
        action = n_action;

        if (action == 0) {
            closeBton.setSelected(true);
            closeBton.setTextColor(Color.WHITE);

            openBtn.setSelected(false);
            openBtn.setTextColor(Color.parseColor("#1a1a1a"));

            modeLayout.setVisibility(View.GONE);
            tempLayout.setVisibility(View.GONE);
            speedLayout.setVisibility(View.GONE);
        } else {
            closeBton.setSelected(false);
            closeBton.setTextColor(Color.parseColor("#1a1a1a"));

            openBtn.setSelected(true);
            openBtn.setTextColor(Color.WHITE);

            if (opTarget.equals("1")) {
                modeLayout.setVisibility(View.VISIBLE);
                tempLayout.setVisibility(View.VISIBLE);
                speedLayout.setVisibility(View.VISIBLE);
            } else {
                modeLayout.setVisibility(View.GONE);
                tempLayout.setVisibility(View.GONE);
                speedLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Any type other than "1" is treated as weekly. A weekly type shows the day row and the start
     * and end date rows and hides the one-time date button.
     */
    private void setScheduleType(String n_type) {
        //類型
        scheduleType = n_type;

        if (scheduleType.equals("1")) {
            cycleText.setSelected(false);
            cycleText.setTextColor(Color.parseColor("#383838"));

            oneTimeText.setSelected(true);
            oneTimeText.setTextColor(Color.WHITE);

            frequencyLayout.setVisibility(View.GONE);
            dateBtn.setVisibility(View.VISIBLE);
            startDateLayout.setVisibility(View.GONE);
            endDateLayout.setVisibility(View.GONE);
        } else {
            cycleText.setSelected(true);
            cycleText.setTextColor(Color.WHITE);

            oneTimeText.setSelected(false);
            oneTimeText.setTextColor(Color.parseColor("#383838"));

            frequencyLayout.setVisibility(View.VISIBLE);
            dateBtn.setVisibility(View.GONE);
            startDateLayout.setVisibility(View.VISIBLE);
            endDateLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Overwrites cycleStartDate from startDateCalendar. Because onCreateView calls it at the end,
     * a new schedule starts with today's date.
     */
    private void updateStartDateLabel() {
        cycleStartDate = dateFormat.format(startDateCalendar.getTime());
        String localizedDate = DateTools.formatWithPattern(cycleStartDate, true, "7");
        startDateText.setText(localizedDate);
    }

    /**
     * Renders the value with a °C suffix; for example, 28 shows as 28°C.
     */
    private void updateTemperatureLabel() {
        String text = String.format("%d°C", temperature);
        temperatureText.setText(text);
    }

    /**
     * Flips one day view's selected state and text color, with index 0 for Sunday through 6 for
     * Saturday, the same digits the send handler writes. An index outside 0 to 6 is ignored. Day
     * selection lives only in these views, not in a field.
     */
    private void toggleDay(int dayIndex) {
        AlleTextView target = null;

        switch (dayIndex) {
            case 0: target = sundayText; break;
            case 1: target = mondayText; break;
            case 2: target = tuesdayText; break;
            case 3: target = wednesdayText; break;
            case 4: target = thursdayText; break;
            case 5: target = fridayText; break;
            case 6: target = saturdayText; break;
        }

        if (target != null) {
            boolean isSelected = target.isSelected();

            target.setSelected(!isSelected);
            target.setTextColor(isSelected ? Color.parseColor("#383838") : Color.WHITE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        hostContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the sheet's style here in onCreate, before the dialog is built, because setStyle
        // has no effect once the dialog exists.
        setStyle(STYLE_NORMAL, R.style.BottomSheetDialogBg);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_ems_schedule_sheet, container, false);

        //bind view
        bindViews(view);

        //bind listener
        bindClickListeners();

        // The "data" argument holds the schedule JSON in edit mode; "isEdit" defaults to false.
        Bundle arguments = getArguments();
        String scheduleString = arguments.getString("data");
        editMode = arguments.getBoolean("isEdit", false);
        // This static flag hides the target hint when changing the target is allowed. In edit mode
        // it also decides whether both radios stay enabled.
        if (EmsSchMainActivity.allowChgScheduleOp) {
            view.findViewById(R.id.target_hintText).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.target_hintText).setVisibility(View.VISIBLE);
        }

        // Edit mode copies the stored schedule into the state fields. A failure anywhere jumps to
        // the catch, which keeps the fields set so far and leaves the defaults for the rest; the
        // title is still set afterwards.
        if (editMode) {
            try {
                JSONObject scheduleJO = new JSONObject(scheduleString);
                String name = scheduleJO.optString("schedule_name");
                // schedule_action, schedule_mode and fan_speed are read as strings and then
                // parsed. A missing key gives an empty string, which makes Integer.parseInt throw.
                action = Integer.parseInt(scheduleJO.optString("schedule_action"));
                opTarget = scheduleJO.optString("op_target");
                scheduleType = scheduleJO.optString("schedule_type");
                cycleStartDate = scheduleJO.optString("sdate");
                endDate = scheduleJO.optString("edate");

                // An empty end date checks the no-end radio. updateEndDateLabel still fills
                // endDate later, but that date is sent only if the other radio is chosen.
                if (endDate.isEmpty()) {
                    endDateFalseRadio.setChecked(true);
                }

                if (opTarget.equals("1")) {
                    temperature = scheduleJO.optInt("set_temper");
                    mode = Integer.parseInt(scheduleJO.optString("schedule_mode"));
                    fanSpeed = Integer.parseInt(scheduleJO.optString("fan_speed"));
                }

                // A one-time schedule keeps its date in sdate, so here sdate goes to dateCalendar
                // instead of the start calendar.
                if (scheduleType.equals("1")) {
                    oneTimeDate = scheduleJO.optString("sdate");
                    dateCalendar.setTime(dateFormat.parse(oneTimeDate));
                } else {
                    startDateCalendar.setTime(dateFormat.parse(cycleStartDate));

                    if (!endDate.isEmpty()) {
                        endDateCalendar.setTime(dateFormat.parse(endDate));
                    }

                    String daysOfWeek = scheduleJO.optString("schedule_days_of_week");

                    // toggleDay flips a day's state, so each day is toggled exactly once here,
                    // when its digit appears in the stored string.
                    if (daysOfWeek.contains("0")) toggleDay(0);
                    if (daysOfWeek.contains("1")) toggleDay(1);
                    if (daysOfWeek.contains("2")) toggleDay(2);
                    if (daysOfWeek.contains("3")) toggleDay(3);
                    if (daysOfWeek.contains("4")) toggleDay(4);
                    if (daysOfWeek.contains("5")) toggleDay(5);
                    if (daysOfWeek.contains("6")) toggleDay(6);
                }

                hour = scheduleJO.optInt("execute_hour");
                minute = scheduleJO.optInt("execute_minute");

                // Puts the stored time onto dateCalendar after any date parse, which would have
                // reset it to midnight.
                dateCalendar.set(Calendar.HOUR_OF_DAY, hour);
                dateCalendar.set(Calendar.MINUTE, minute);

                // Pre-marks each group whose uuid occurs in the stored comma-joined string, using
                // a substring match on that string.
                populateGroups(inflater, scheduleJO.optString("group_uuids"));

                // Unchecking the device radio here does not check the group radio;
                // restoreSelections at the end of onCreateView does that from opTarget.
                deviceRadio.setChecked(opTarget.equals("1"));

                    if (EmsSchMainActivity.allowChgScheduleOp) {
                        deviceRadio.setEnabled(true);
                        groupRadio.setEnabled(true);
                    } else {
                        deviceRadio.setEnabled(false);
                        groupRadio.setEnabled(false);
                    }

                nameEdit.setText(name);
            } catch (Exception e) {
                e.printStackTrace();
            }
            titleText.setText("編輯排程");
        } else {
            // A new schedule starts with no group selected and all state fields at their defaults.
            populateGroups(inflater, "");
            titleText.setText("建立新排程");
        }

        // Renders every state field into the views in one pass, after any edit-mode loading, so
        // new and edited schedules share the same display path.
        setScheduleType(scheduleType);
        setPowerAction(action);
        selectMode(mode);
        updateTemperatureLabel();
        selectFanSpeed(fanSpeed);
        updateDateTimeDisplay();
        restoreSelections();
        updateStartDateLabel();
        updateEndDateLabel();

        return view;
    }

    /**
     * Rebuilds groupList from EmsCache's group array and marks each group selected when its uuid
     * appears in groupUuids. An entry that fails to read is skipped. It then installs an adapter
     * that draws tags from that flag and flips it on tap.
     */
    private void populateGroups(LayoutInflater inflater, String groupUuids) {
        groupList = new ArrayList<>();
        JSONArray treeJA = EmsCache.getInstance().getGroupArray();

        for (int i = 0; i < treeJA.length(); i++) {
            try {
                JSONObject jsonObject = treeJA.getJSONObject(i);
                jsonObject.put("selected", groupUuids.contains(jsonObject.optString("uuid")));
                groupList.add(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        TagAdapter<JSONObject> adapter = new TagAdapter<JSONObject>(groupList) {
            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);

                JSONObject groupJO = groupList.get(position);

                try {
                    groupJO.put("selected", !groupJO.optBoolean("selected"));
                    notifyDataChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public View getView(FlowLayout parent, int position, JSONObject item) {
                // Inflates a new item view on every call and styles its background and text color
                // from the selected flag.
                View convertView = inflater.inflate(R.layout.dialog_ems_schedule_sheet_list_item, parent, false);
                LinearLayout layout = convertView.findViewById(R.id.layout);
                ImageView icon = convertView.findViewById(com.youth.banner.R.id.icon);
                AlleTextView nameText = convertView.findViewById(R.id.nameText);

                String name = item.optString("name");
                boolean selected = item.optBoolean("selected");

                nameText.setText(name);
                layout.setSelected(selected);

                if (selected) {
                    layout.setBackgroundResource(R.drawable.pub_btn_blue_select4);
                    nameText.setTextColor(Color.WHITE);
                } else {
                    layout.setBackgroundResource(R.drawable.pub_btn_blue_select3);
                    nameText.setTextColor(Color.parseColor("#1a1a1a"));
                }

                return convertView;
            }
        };

        groupFlowLayout.setAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        FrameLayout bottomSheet = (FrameLayout) requireDialog().findViewById(R.id.design_bottom_sheet);
        ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
        layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
        BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
        behavior.setPeekHeight(3000);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        behavior.setFitToContents(false);
        behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View view, float slideOffset) {
            }

            @Override
            public void onStateChanged(View view, int newState) {
            }
        });
    }

    @Override
    public void dismiss() {
        DensityUtil.hideKeyboard(getContext(), getView());
        super.dismiss();
    }

    @Override
    public void onCancel(DialogInterface di) {
        dismiss();
        super.onCancel(di);
    }
}
