/*
 * Shows each class's lesson, teachers and classroom for a chosen date, lesson period and school
 * year, and lets the user edit those rows, manage named time slots and switch the timetable-based
 * air-conditioning setting. onCreate runs initAll, which binds views and fires EmsService2
 * requests with this activity handed in. Responses return through onSuccess, which dispatches on
 * apiName to a render or parse method that fills the shared lists and name arrays. The class query
 * waits, via loadCount, until both school years and lessons are rendered. Write requests show a
 * progress dialog that onSuccess or onFailure dismisses before reloading the changed data.
 */
package tw.com.gartavan.app.scss12.schapp.models.ems;

import app.api.EmsService2;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;
import app.util.DensityUtil;
import com.zhy.view.flowlayout.FlowLayout;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Implements ApiCallback so service replies arrive in onSuccess and onFailure, and ActionListener,
 * whose onCancel and onReset2 both end in finish().
 */
public class EmsLsnScheduleActivity extends AppCompatActivity implements ApiCallback, ActionListener {
    /**
     * Log tag made of the text after the last dot of the class name, here
     * "EmsLsnScheduleActivity"; onSuccess prefixes each logged response with it.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp schoolApp;
    private AccountData accountData;
    /**
     * Each write request replaces this with a new dialog before showing it, so onSuccess and
     * onFailure dismiss whichever dialog was shown last.
     */
    private ProgressDialog progressDialog;

    private LinearLayout contentLayout;
    private AlleTextView hintText;
    private RecyclerView recyclerView;
    private Switch airconSwitch;
    private AlleTextView airconText;
    private ImageView airconIcon;

    private FlexboxLayout flexbox;
    private TagFlowLayout tagLayout;
    private LinearLayout headerLayout;
    private ImageView dateLeftPic, dateRightPic, timeLeftPic, timeRightPic;
    private AlleTextView dateText, timeText;

    private ScheduleAdapter scheduleAdapter;
    private String startTime, endTime;
    /**
     * The selected day as an eight-character yyyyMMdd string; the date picker slices it at 4, 6
     * and 8 and writes it back in the same layout.
     */
    private String date = DateTools.currentTimestamp(8);
    /**
     * lessonIndex is the position in lessons used by the previous and next arrows, while
     * lessonOrder is that entry's "absorder", the value actually sent with the class query.
     */
    private int lessonOrder = 0, lessonIndex = 0;
    private ArrayList<JSONObject> lessons = new ArrayList<>();
    /**
     * Kept parallel to lessons, so a row picked in the period dialog indexes both arrays with the
     * same position.
     */
    private String[] lessonNames = new String[]{};
    private ArrayList<JSONObject> schoolYears = new ArrayList<>();
    /**
     * Value of the selected school-year tag; stays "0" until renderSchoolYears picks the first
     * entry, and is sent with a trailing percent sign in the class query.
     */
    private String yearValue = "0";
    private ArrayList<JSONObject> classList = new ArrayList<>();
    /**
     * Last getlsnadm response, kept so the header toggle can re-sort the same rows without another
     * request.
     */
    private JSONArray emsSetting = new JSONArray();
    /**
     * Counts how many of the two prerequisites, school years and lessons, have been rendered; the
     * class query is first sent when this reaches 2.
     */
    private int loadCount = 0;
    private ArrayList<JSONObject> subjects = new ArrayList<>();
    /**
     * Index 0 holds a prompt, so subjectNames[i + 1] matches subjects.get(i); teacherNames and
     * teachers follow the same shift by one.
     */
    private String[] subjectNames = new String[]{};
    private ArrayList<JSONObject> teachers = new ArrayList<>();
    private String[] teacherNames = new String[]{};
    private ArrayList<JSONObject> rooms = new ArrayList<>();
    /**
     * Unlike subjects and teachers, roomNames has no prompt row, so roomNames[i] matches
     * rooms.get(i) directly.
     */
    private String[] roomNames = new String[]{};
    /**
     * "1" sorts the class rows by clsno ascending and "2" descending; the header tap flips between
     * the two.
     */
    private String expandState = "1";

    private void initAll() {
        schoolApp = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");

        // Views are bound before the listeners and header are set up, because both use the bound
        // fields. The load requests then follow one after another without waiting on each other.
        // The class query is not sent here but after both school years and lessons have been
        // rendered.
        showFragment();
        bindViews();
        setupListeners();
        setupHeader();
        updateDateText();
        loadAirconEnable();
        requestScheduleList();
        loadSubjects();
        loadTeachers();
        loadClassrooms();
        loadSubjectOptions();
        loadSettings();
    }

    /**
     * Adds the toolbar fragment when the container is empty and replaces the existing one
     * otherwise, so repeated calls never stack two toolbars.
     */
    private void showFragment() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        if (manager.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance("依課表開啟授課教室冷氣", 1));
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("依課表開啟授課教室冷氣", 1));
            transaction.commit();
        }
    }

    // 畫面
    private void bindViews() {
        // root
        contentLayout = findViewById(R.id.contentLayout);
        hintText = findViewById(R.id.hintText);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        scheduleAdapter = new ScheduleAdapter(this);
        recyclerView.setAdapter(scheduleAdapter);

        airconSwitch = findViewById(R.id.lsnScheduleSwitch);
        airconText = findViewById(R.id.lsnScheduleText);
        airconIcon = findViewById(R.id.lsnScheduleIcon);

        // schedule
        flexbox = findViewById(R.id.flexbox);

        // lessonSchedule header
        tagLayout = findViewById(R.id.libflowLayout);
        headerLayout = findViewById(R.id.headerLayout);
        dateLeftPic = findViewById(R.id.dateLeftPic);
        dateRightPic = findViewById(R.id.dateRightPic);
        timeLeftPic = findViewById(R.id.timeLeftPic);
        timeRightPic = findViewById(R.id.timeRightPic);
        dateText = findViewById(R.id.dateText);
        timeText = findViewById(R.id.timeText);
    }

    /**
     * Inflates the collapsible header once. Each tap flips expandState between "1" and "2", swaps
     * the arrow icon and re-sorts the stored emsSetting, so the row order reverses without a
     * network call.
     */
    private void setupHeader() {
        // header
        View header = LayoutInflater.from(this).inflate(R.layout.models_ems_lsn_sche_header_item, null);
        headerLayout.addView(header);
        LinearLayout layout = header.findViewById(R.id.layout);
        ImageView icon = header.findViewById(R.id.icon);
        layout.setOnClickListener(v -> {
            if (getExpandState().equals("2")) {
                setExpandState("1");
                icon.setImageResource(R.drawable.icon_menu_up_white);
            } else {
                setExpandState("2");
                icon.setImageResource(R.drawable.icon_menu_down_white);
            }
            try {
                // Sorting goes through the saved response rather than classList, so classList is
                // rebuilt from emsSetting in the new order.
                sortClasses(emsSetting);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    private void setupListeners() {
        // 依學校課表設定教室冷氣說明
        airconIcon.setOnClickListener(v -> openMemoDialog());

        // 依學校課表設定教室冷氣開關
        airconSwitch.setOnClickListener(v -> toggleAircon());

        // 日期
        dateText.setOnClickListener(view -> {
            // DatePickerDialog months are zero-based: the dialog opens with the stored month minus
            // one, and month + 1 is written back.
            DatePickerDialog dpd = new DatePickerDialog(this, (datePicker, year, month, dayOfMonth) -> {
                String y = String.valueOf(year);
                String m = String.valueOf(month + 1);
                String d = String.valueOf(dayOfMonth);

                // month < 9 means the shown month is 1 to 9 and needs a leading zero; for example
                // month 2 and day 5 give "03" and "05", stored as year + "0305".
                if (month < 9) m = "0" + m;
                if (dayOfMonth < 10) d = "0" + d;
                setDate(y + m + d);
                refreshDateText();
                refreshSchedules();
            }, Integer.parseInt(getDate().substring(0, 4)), Integer.parseInt(getDate().substring(4, 6)) - 1, Integer.parseInt(getDate().substring(6, 8)));
            dpd.show();
        });

        // 時間
        timeText.setOnClickListener(view -> new AlertDialog.Builder(this).setTitle("請選擇節次")
                .setItems(getLessonNames(), (dialog, which) -> {
                    dialog.dismiss();
                    // which is the tapped row, and lessonNames was built in the same order as
                    // lessons, so the same position selects the lesson object.
                    JSONObject lesson = getLessonList().get(which);
                    setLessonIndex(which);
                    setLessonOrder(lesson.optInt("absorder"));
                    getTimeText().setText(lesson.optString("name"));
                    refreshSchedules();
                }).setNegativeButton("取消", null).show());

        // 日期前後
        dateLeftPic.setOnClickListener(view -> {
            // DateTools.addDays steps the yyyyMMdd string one day; the label is refreshed before
            // the class list is queried again.
            setDate(DateTools.addDays(getDate(), -1));
            refreshDateText();
            refreshSchedules();
        });
        dateRightPic.setOnClickListener(view -> {
            setDate(DateTools.addDays(getDate(), 1));
            refreshDateText();
            refreshSchedules();
        });

        // 時間前後
        timeLeftPic.setOnClickListener(view -> {
            // Stops at the first lesson: at index 0 the tap does nothing.
            if (getLessonIndex() > 0) {
                setLessonIndex(getLessonIndex() - 1);
                JSONObject lesson = getLessonList().get(getLessonIndex());
                setLessonOrder(lesson.optInt("absorder"));
                getTimeText().setText(lesson.optString("name"));
                refreshSchedules();
            }
        });
        timeRightPic.setOnClickListener(view -> {
            // Moves on only while a next lesson exists, so lessonIndex never passes lessons.size()
            // - 1; with no lessons loaded the tap does nothing.
            if (getLessonList().size() > getLessonIndex() + 1) {
                setLessonIndex(getLessonIndex() + 1);
                JSONObject lesson = getLessonList().get(getLessonIndex());
                setLessonOrder(lesson.optInt("absorder"));
                getTimeText().setText(lesson.optString("name"));
                refreshSchedules();
            }
        });
    }

    // tagFlowLayout
    private void renderSchoolYears(JSONArray para) throws JSONException {
        // Rebuilds the year list on each response, so the earlier selection is dropped and the
        // first entry becomes selected again.
        schoolYears = new ArrayList<>();
        for (int i = 0; i < para.length(); i++) {
            JSONObject year = para.getJSONObject(i);
            String label = year.optString("label");
            // A one-character label gets the suffix 年級 unless the value is "0"; for example label
            // "3" with value "3" becomes "3年級", while the value "0" entry keeps its label as is.
            if (!year.optString("value").equals("0")) {
                if (label.length() == 1) label = label.concat("年級");
            }
            year.put("label", label);
            schoolYears.add(year);

            // The first entry becomes the initial selection and its value the year filter used by
            // the first class query.
            if (i == 0) {
                setYearValue(year.optString("value"));
                year.put("selected", true);
            }
        }
        tagLayout.setAdapter(new TagAdapter<JSONObject>(schoolYears) {
            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);
                JSONObject selectedYear = getSchoolYears().get(position);
                try {
                    // Every flag is cleared first, so the following expression always sets the
                    // tapped year to true; the tags are then redrawn and the class list is queried
                    // again with the new year value.
                    for (int i = 0; i < getSchoolYears().size(); i++) {
                        JSONObject year = getSchoolYears().get(i);
                        year.put("selected", false);
                    }
                    selectedYear.put("selected", !selectedYear.has("selected") || !selectedYear.getBoolean("selected"));
                    setYearValue(selectedYear.optString("value"));
                    notifyDataChanged();
                    refreshSchedules();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public View getView(FlowLayout parent, int position, JSONObject jb) {
                View view = LayoutInflater.from(EmsLsnScheduleActivity.this).inflate(R.layout.models_ems_lsn_schedule_lib_item, parent, false);
                LinearLayout layout = view.findViewById(R.id.layout);
                ImageView icon = view.findViewById(R.id.icon);
                AlleTextView text = view.findViewById(R.id.text);
                try {
                    String label = jb.optString("label");
                    // An entry without a "selected" key counts as unselected and gets the plain
                    // background with the check icon hidden.
                    boolean selected = jb.has("selected") && jb.getBoolean("selected");
                    text.setText(label);
                    if (selected) {
                        layout.setBackgroundResource(R.drawable.pub_btn_white_blue_border3);
                        text.setTextColor(Color.parseColor("#0288d1"));
                        icon.setVisibility(View.VISIBLE);
                    } else {
                        layout.setBackgroundResource(R.drawable.pub_btn_white_press_3);
                        text.setTextColor(Color.parseColor("#383838"));
                        icon.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return view;
            }
        });

        // 學年與節次都載入後才查詢課表
        loadCount++;
        if (loadCount >= 2) requestLessonSchedules();
    }

    /**
     * Fills lessons and lessonNames in step from the response; with an empty array both stay empty
     * and lessonOrder keeps its previous value.
     */
    private void renderLessons(JSONArray para) throws JSONException {
        lessons = new ArrayList<>();
        lessonNames = new String[para.length()];
        for (int i = 0; i < para.length(); i++) {
            JSONObject lesson = para.getJSONObject(i);
            String name = lesson.optString("name");
            lessonNames[i] = name;
            lessons.add(lesson);

            // The first lesson becomes current by setting the fields directly rather than through
            // the setters, and it also sets the period label.
            if (i == 0) {
                timeText.setText(name);
                lessonOrder = lesson.optInt("absorder");
                lessonIndex = 0;
            }
        }

        loadCount++;
        if (loadCount >= 2) requestLessonSchedules();
    }

    /**
     * Builds the header date label from date; the edit dialog formats its date text the same way.
     */
    private void updateDateText() {
        String text = String.format("%s %s", DateTools.formatWithPattern(date, false, "71"), DateTools.wrapWeekday(date, "星期", ""));
        dateText.setText(text);
    }

    /**
     * Reads only the first row, and an empty array returns before any view changes.
     */
    private void applyAirconSetting(JSONArray para) throws JSONException {
        if (para.length() < 1) return;
        JSONObject setting = para.getJSONObject(0);

        // 0:不開啟 1:開啟
        String value = setting.optString("auto_switch_aircon");

        // "1" checks the switch and shows the class list and slot chips, and "0" shows only the
        // hint. Any other value, including a missing key, unchecks the switch and hides all three.
        airconSwitch.setChecked(value.equals("1"));
        airconText.setText(value.equals("1") ? "已啟動依學校課表開啟冷氣" : "未啟動依學校課表開啟冷氣");

        contentLayout.setVisibility(value.equals("1") ? View.VISIBLE : View.GONE);
        flexbox.setVisibility(value.equals("1") ? View.VISIBLE : View.GONE);
        hintText.setVisibility(value.equals("0") ? View.VISIBLE : View.GONE);
    }

    /**
     * Copies the response into a fresh classList, sorts it, then redraws the adapter, which reads
     * classList on every bind.
     */
    private void sortClassList(JSONArray para) throws JSONException {
        classList = new ArrayList<>();
        for (int i = 0; i < para.length(); i++) {
            JSONObject classItem = para.getJSONObject(i);
            classList.add(classItem);
        }
        Collections.sort(classList, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject t1, JSONObject t2) {
                // clsno is compared as plain text, so ascending order puts "10" before "9" and
                // "101" before "201".
                return getExpandState().equals("1") ?
                        t1.optString("clsno").compareTo(t2.optString("clsno")) : t2.optString("clsno").compareTo(t1.optString("clsno"));
            }
        });
        scheduleAdapter.notifyDataSetChanged();
    }

    /**
     * Fills rooms and roomNames by position, using each room's "classroom" text as the spinner
     * label; no prompt row is added.
     */
    private void parseRooms(JSONArray para) throws JSONException {
        rooms = new ArrayList<>();
        roomNames = new String[para.length()];
        for (int i = 0; i < para.length(); i++) {
            JSONObject room = para.getJSONObject(i);
            String classroom = room.optString("classroom");

            roomNames[i] = classroom;
            rooms.add(room);
        }
    }

    /**
     * The name array is one longer than the response so index 0 can hold the prompt; with an empty
     * response the spinner shows only the prompt.
     */
    private void parseSubjects(JSONArray para) throws JSONException {
        subjects = new ArrayList<>();
        subjectNames = new String[para.length() + 1];

        subjectNames[0] = "請選擇科目";
        for (int i = 0; i < para.length(); i++) {
            JSONObject subject = para.getJSONObject(i);
            String lcname = subject.optString("lcname");
            subjectNames[i + 1] = lcname;
            subjects.add(subject);
        }
    }

    /**
     * Same layout as parseSubjects: prompt at index 0, each "teaname" one slot after its object's
     * position in teachers.
     */
    private void parseTeachers(JSONArray para) throws JSONException {
        teachers = new ArrayList<>();
        teacherNames = new String[para.length() + 1];

        teacherNames[0] = "請選擇教師";
        for (int i = 0; i < para.length(); i++) {
            JSONObject teacher = para.getJSONObject(i);
            String teaname = teacher.optString("teaname");
            teacherNames[i + 1] = teaname;
            teachers.add(teacher);
        }
    }

    /**
     * Rebuilds the slot chips from scratch each time. Every schedule becomes a chip labelled "name
     * start~end" with its own delete confirmation. The add chip is appended after the loop, so it
     * always comes last.
     */
    private void renderSchedules(JSONArray para) throws JSONException {
        flexbox.removeAllViews();
        FlexboxLayout.LayoutParams params = new FlexboxLayout.LayoutParams(FlexboxLayout.LayoutParams.WRAP_CONTENT, FlexboxLayout.LayoutParams.WRAP_CONTENT);
        int margin = (int) DensityUtil.dpToPx(8, this);
        // One LayoutParams object with an 8 dp right and bottom margin is set on every slot chip.
        params.setMargins(0, 0, margin, margin);

        for (int i = 0; i < para.length(); i++) {
            JSONObject schedule = para.getJSONObject(i);
            String schedule_name = schedule.optString("schedule_name");
            String stime = schedule.optString("stime");
            String etime = schedule.optString("etime");
            // uuid is captured by the delete handler below and is the only value sent to identify
            // the slot.
            String uuid = schedule.optString("uuid");
            String name = String.format("%s %s~%s", schedule_name, DateTools.formatTime(stime), DateTools.formatTime(etime));
            View view = LayoutInflater.from(this).inflate(R.layout.models_ems_lsn_common_item, null);
            AlleTextView nameText = view.findViewById(R.id.nameText);
            ImageView delBtn = view.findViewById(R.id.delBtn);
            nameText.setText(name);
            delBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The slot is deleted only from the dialog's confirm button; the neutral
                    // button just closes the dialog.
                    String msg = String.format("是否要刪除%s", schedule_name);
                    new AlertDialog.Builder(EmsLsnScheduleActivity.this).setTitle(R.string.notice).setMessage(msg)
                            .setPositiveButton(R.string.confirm, (dialogInterface, which) -> {
                                deleteSchedule(uuid);
                                dialogInterface.dismiss();
                            })
                            .setNeutralButton(R.string.cancel, null).show();
                }
            });
            view.setLayoutParams(params);
            flexbox.addView(view);
        }

        // The add chip is added without the shared margin params.
        View addView = LayoutInflater.from(this).inflate(R.layout.models_ems_lsn_common_add_item, null);
        flexbox.addView(addView);
        addView.setOnClickListener(view -> showAddDialog());
    }

    // Dialog
    private void showAddDialog() {
        // Returns without a dialog when SchoolApp reports a rapid click; the edit and memo dialogs
        // start with the same check.
        if (SchoolApp.getInstance().isRapidClick()) return;

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_ems_lsn_common, null);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setView(view);

        // Both times are reset to "0000" so each time picker opens at 00:00. The click listeners
        // parse these as four-digit HHmm strings, so the values must keep that form.
        startTime = "0000";
        endTime = "0000";

        EditText clsEdit = view.findViewById(R.id.clsEdit);
        AlleTextView stimeText = view.findViewById(R.id.stimeText);
        AlleTextView etimeText = view.findViewById(R.id.etimeText);
        CardView confirmBtn = view.findViewById(R.id.confirmBtn);
        CardView cancelBtn = view.findViewById(R.id.cancelBtn);

        stimeText.setOnClickListener(new StartTimeClickListener(this, stimeText));
        etimeText.setOnClickListener(new EndTimeClickListener(this, etimeText));

        AlertDialog alertDialog = dialog.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setCancelable(false);

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clsEdit.getText().toString().isEmpty()) {
                    Toast.makeText(EmsLsnScheduleActivity.this, "請輸入時段名稱", Toast.LENGTH_LONG).show();
                    return;
                }
                // A time counts as chosen only once a picker has replaced the label's prompt text,
                // since the check compares the label to that text.
                if (stimeText.getText().toString().equals("請選擇起始時間")) {
                    Toast.makeText(EmsLsnScheduleActivity.this, "請選擇起始時間", Toast.LENGTH_LONG).show();
                    return;
                }
                if (etimeText.getText().toString().equals("請選擇結束時間")) {
                    Toast.makeText(EmsLsnScheduleActivity.this, "請選擇結束時間", Toast.LENGTH_LONG).show();
                    return;
                }
                addSchedule(clsEdit.getText().toString(), getStartTime(), getEndTime());
                alertDialog.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Prefills the dialog from the tapped class row: class name, the header's date format, the
     * current period label and three spinners matched against the loaded lists.
     */
    private void showEditDialog(JSONObject jb) {
        if (SchoolApp.getInstance().isRapidClick()) return;
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_ems_lsn_edit, null);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setView(view);

        TextView clsText = view.findViewById(R.id.clsText);
        TextView dateText = view.findViewById(R.id.dateText);
        TextView absorderText = view.findViewById(R.id.absorderText);
        Spinner lsnSpinner = view.findViewById(R.id.lsnSpinner);
        Spinner teaSpinner = view.findViewById(R.id.teaSpinner);
        Spinner roomSpinner = view.findViewById(R.id.roomSpinner);
        CheckBox applyCheck = view.findViewById(R.id.applyCheck);
        CardView confirmBtn = view.findViewById(R.id.confirmBtn);
        CardView cancelBtn = view.findViewById(R.id.cancelBtn);

        String classname = jb.optString("classname");
        String datetime = String.format("%s %s", DateTools.formatWithPattern(date, false, "71"), DateTools.wrapWeekday(date, "星期", ""));
        clsText.setText(classname);
        dateText.setText(datetime);
        // The period label is copied from the header, so the dialog edits the lesson currently
        // chosen there, not one stored in jb.
        absorderText.setText(getTimeText().getText().toString());

        ArrayAdapter<String> subjectAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, subjectNames);
        ArrayAdapter<String> teacherAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, teacherNames);
        ArrayAdapter<String> roomAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, roomNames);
        lsnSpinner.setAdapter(subjectAdapter);
        teaSpinner.setAdapter(teacherAdapter);
        roomSpinner.setAdapter(roomAdapter);

        String subject = jb.optString("subno");
        int teaid = jb.optInt("teaid");
        int roomid = jb.optInt("roomid");
        int lsnIndex = 0, teaIndex = 0, roomIndex = 0;

        // Subject and teacher matches are shifted by one past the prompt row; for example the
        // third teacher (i = 2) selects spinner row 3. Without a match the prompt stays selected.
        for (int i = 0; i < subjects.size(); i++) {
            if (subjects.get(i).optString("subno").equals(subject)) {
                lsnIndex = i + 1;
                break;
            }
        }
        for (int i = 0; i < teachers.size(); i++) {
            if (teachers.get(i).optInt("teaid") == teaid) {
                teaIndex = i + 1;
                break;
            }
        }
        for (int i = 0; i < rooms.size(); i++) {
            if (rooms.get(i).optInt("id") == roomid) {
                // No shift here because roomNames has no prompt row; without a match the first
                // room stays selected.
                roomIndex = i;
                break;
            }
        }
        lsnSpinner.setSelection(lsnIndex);
        teaSpinner.setSelection(teaIndex);
        roomSpinner.setSelection(roomIndex);

        AlertDialog alertDialog = dialog.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setCancelable(false);

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int lsnPos = lsnSpinner.getSelectedItemPosition();
                int teaPos = teaSpinner.getSelectedItemPosition();
                int roomPos = roomSpinner.getSelectedItemPosition();
                // Only the room position is used as a direct index into rooms. Without a selected
                // room nothing is saved.
                if (roomPos < 0 || roomPos >= getRoomList().size()) {
                    Toast.makeText(EmsLsnScheduleActivity.this, "請選擇教室", Toast.LENGTH_LONG).show();
                    return;
                }
                JSONObject room = getRoomList().get(roomPos);
                JSONObject add = new JSONObject();
                try {
                    add.put("id", jb.optInt("id"));
                    add.put("roomid", room.optInt("id"));
                    // Row 0 is the prompt, so teaPos 0 sends teaid 0 and any other row maps back
                    // to teachers.get(teaPos - 1). Subjects follow the same rule, with an empty
                    // subno for the prompt.
                    if (teaPos == 0) add.put("teaid", 0);
                    else {
                        add.put("teaid", getTeacherList().get(teaPos - 1).optInt("teaid"));
                    }
                    if (lsnPos == 0) add.put("subno", "");
                    else {
                        add.put("subno", getSubjectList().get(lsnPos - 1).optString("subno"));
                    }
                    // "repeat" is "1" when the apply check box is ticked and "0" otherwise.
                    add.put("repeat", applyCheck.isChecked() ? "1" : "0");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // jb's "id" is carried into the update, and the lsnadm_myupdate reply reloads the
                // class list.
                saveSchedule(add);
                alertDialog.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Shows the fixed explanation text, with no data loaded.
     */
    private void showMemoDialog() {
        if (SchoolApp.getInstance().isRapidClick()) return;
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_ems_lsn_memo, null);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setView(view);

        TextView memoText = view.findViewById(R.id.memoText);
        CardView confirmBtn = view.findViewById(R.id.confirmBtn);

        SpannableString string = new SpannableString("若依學校課表設定教室冷氣，系統會於設定之日期區間，自動將各班上課教室的冷氣進行啟停動作，設定完成後5~15分鐘生效。");
        // Each span colours a fixed character range red, so changing the text means moving these
        // offsets with it.
        string.setSpan(new ForegroundColorSpan(Color.RED), 2, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        string.setSpan(new ForegroundColorSpan(Color.RED), 25, 27, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        string.setSpan(new ForegroundColorSpan(Color.RED), 39, 43, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        memoText.setText(string);

        AlertDialog alertDialog = dialog.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setCancelable(false);

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    // 設定
    private void loadAirconEnable() {
        // Every loader sends an empty JSON body with the base URL and access token. Each reply
        // reaches onSuccess, which picks the handler by apiName, not by which method sent the
        // request.
        JSONObject jb = new JSONObject();
        EmsService2 service2 = new EmsService2(this);
        service2.getEmsSetting(schoolApp.getTargetUrlBase(), jb, schoolApp.getAccessToken());
    }

    private void loadSettings() {
        JSONObject jb = new JSONObject();
        EmsService2 service2 = new EmsService2(this);
        service2.getLsnadmLsnsubs(schoolApp.getTargetUrlBase(), jb, schoolApp.getAccessToken());
    }

    private void requestScheduleList() {
        JSONObject jb = new JSONObject();
        EmsService2 service2 = new EmsService2(this);
        service2.getLsnadmSchedules(schoolApp.getTargetUrlBase(), jb, schoolApp.getAccessToken());
    }

    private void loadSubjects() {
        JSONObject jb = new JSONObject();
        EmsService2 service2 = new EmsService2(this);
        service2.getLsnadmSchoolYears(schoolApp.getTargetUrlBase(), jb, schoolApp.getAccessToken());
    }

    private void loadClassrooms() {
        JSONObject jb = new JSONObject();
        EmsService2 service2 = new EmsService2(this);
        service2.getLsnadmSubdats(schoolApp.getTargetUrlBase(), jb, schoolApp.getAccessToken());
    }

    private void loadSubjectOptions() {
        JSONObject jb = new JSONObject();
        EmsService2 service2 = new EmsService2(this);
        service2.getTeabas(schoolApp.getTargetUrlBase(), jb, schoolApp.getAccessToken());
    }

    private void loadTeachers() {
        JSONObject jb = new JSONObject();
        EmsService2 service2 = new EmsService2(this);
        service2.setNabslsn(schoolApp.getTargetUrlBase(), jb, schoolApp.getAccessToken());
    }

    // 課表
    private void requestLessonSchedules() {
        // Queries the class list for the current date and lessonOrder plus the year value.
        JSONObject jb = new JSONObject();
        try {
            jb.put("1@lsn_date", date);
            jb.put("1@lesson", lessonOrder);
            // The year value goes out with a percent sign appended; for example year "2" is sent
            // as "2%", and the initial "0" as "0%".
            jb.put("2@clsno", yearValue.concat("%"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        EmsService2 service2 = new EmsService2(this);
        service2.getLsnadm(schoolApp.getTargetUrlBase(), jb, schoolApp.getAccessToken());
    }

    private void refreshSchedules() {
        requestLessonSchedules();
    }

    private void requestAddSchedule(String name, String st, String et) {
        // Each write request creates and shows a fresh progress dialog, which the matching
        // onSuccess case or onFailure dismisses. Times go out as the four-digit HHmm strings set
        // by the time pickers.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();
        JSONObject jb = new JSONObject();
        try {
            jb.put("schedule_name", name);
            jb.put("stime", st);
            jb.put("etime", et);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        EmsService2 service2 = new EmsService2(this);
        service2.lsnadmAddSchedule(schoolApp.getTargetUrlBase(), jb, schoolApp.getAccessToken());
    }

    private void requestDeleteSchedule(String uuid) {
        // The lsnadm_delete_schedule reply reloads the slot list, which rebuilds every chip.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();
        JSONObject jb = new JSONObject();
        try {
            jb.put("uuid", uuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        EmsService2 service2 = new EmsService2(this);
        service2.lsnadmDeleteSchedule(schoolApp.getTargetUrlBase(), jb, schoolApp.getAccessToken());
    }

    private void requestSaveSchedule(JSONObject jb) {
        // jb is the object built in the edit dialog, holding id, roomid, teaid, subno and repeat.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();
        EmsService2 service2 = new EmsService2(this);
        service2.lsnadmUpdate(schoolApp.getTargetUrlBase(), jb, schoolApp.getAccessToken());
    }

    private void requestAirconToggle() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();
        JSONObject jb = new JSONObject();
        try {
            // The switch has already changed its checked state when its click listener runs, so
            // isChecked is the state the user asked for. The update_enable_auto_switch_aircon
            // reply then reloads the setting, which sets the switch again from the server value.
            jb.put("enable", airconSwitch.isChecked() ? "1" : "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        EmsService2 service2 = new EmsService2(this);
        service2.updateEnableAutoSwitchAircon(schoolApp.getTargetUrlBase(), jb, schoolApp.getAccessToken());
    }

    // Get -------------------------------------------------------------------------------------------------------------------
    String getEndTime() {
        return endTime;
    }

    String getStartTime() {
        return startTime;
    }

    private String getDate() {
        return date;
    }

    private int getLessonIndex() {
        return lessonIndex;
    }

    private String[] getLessonNames() {
        return lessonNames;
    }

    private ArrayList<JSONObject> getSchoolYears() {
        return schoolYears;
    }

    private ArrayList<JSONObject> getLessonList() {
        return lessons;
    }

    private ArrayList<JSONObject> getClassList() {
        return classList;
    }

    private void sortClasses(JSONArray para) throws JSONException {
        sortClassList(para);
    }

    private ArrayList<JSONObject> getSubjectList() {
        return subjects;
    }

    private ArrayList<JSONObject> getTeacherList() {
        return teachers;
    }

    private ArrayList<JSONObject> getRoomList() {
        return rooms;
    }

    private AlleTextView getTimeText() {
        return timeText;
    }

    private String getExpandState() {
        return expandState;
    }


    // Set -------------------------------------------------------------------------------------------------------------------
    void setStartTime(String t) {
        this.startTime = t;
    }

    void setEndTime(String t) {
        this.endTime = t;
    }

    private void setYearValue(String v) {
        this.yearValue = v;
    }

    private void setLessonOrder(int order) {
        lessonOrder = order;
    }

    private void setDate(String d) {
        date = d;
    }

    private void setLessonIndex(int index) {
        lessonIndex = index;
    }

    private void setExpandState(String state) {
        expandState = state;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.models_ems_lsn_schedule);

        // initAll looks up views in this layout, so it must run after setContentView.
        initAll();
    }

    private void openMemoDialog() {
        showMemoDialog();
    }

    private void toggleAircon() {
        requestAirconToggle();
    }

    private void deleteSchedule(String uuid) {
        requestDeleteSchedule(uuid);
    }

    private void openEditDialog(JSONObject jb) {
        showEditDialog(jb);
    }

    private void refreshDateText() {
        updateDateText();
    }

    private void addSchedule(String name, String st, String et) {
        requestAddSchedule(name, st, et);
    }

    private void saveSchedule(JSONObject jb) {
        requestSaveSchedule(jb);
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onCancel() {
        // onReset2 and the back key both route here, so each of them closes the screen.
        finish();
    }

    @Override
    public void onReset2() {
        onCancel();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a back press closes the screen; auto-repeat events fall
        // through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject jsonObject) throws JSONException {
        AppLog.log(tag, "ApiName = " + apiName + " para = " + para);
        // Read replies fill lists or views. The write replies update_enable_auto_switch_aircon,
        // lsnadm_add_schedule, lsnadm_delete_schedule and lsnadm_myupdate dismiss the progress
        // dialog and reload what they changed. Unknown apiName values are ignored.
        switch (apiName) {
            case "lsnadm_school_years":
                renderSchoolYears(para);
                break;

            case "set_nabslsn":
                renderLessons(para);
                break;

            case "get_lsnadm_schedules":
                renderSchedules(para);
                break;

            case "get_ems_setting":
                applyAirconSetting(para);
                break;

            case "getlsnadm":
                // Stored before sorting so the header toggle can later re-sort the same rows.
                emsSetting = para;
                sortClassList(para);
                break;

            case "update_enable_auto_switch_aircon":
                try {
                    // Any exception from dismissing is swallowed so the reload below still runs.
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
                loadAirconEnable();
                break;

            case "lsnadm_add_schedule":
            case "lsnadm_delete_schedule":
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
                requestScheduleList();
                break;

            case "get_lsnadm_lsnsubs":
                parseRooms(para);
                break;

            case "get_lsnadm_subdats":
                parseSubjects(para);
                break;

            case "get_teabas":
                parseTeachers(para);
                break;

            case "lsnadm_myupdate":
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
                requestLessonSchedules();
                break;
        }
    }

    @Override
    public void onFailure(JSONObject jsonObject, String apiName) {
        try {
            // Everything, the dismiss included, is inside one try, so any exception ends the
            // method after printing the stack trace.
            progressDialog.dismiss();
            // error message parsing
            String errorMessage;
            if (jsonObject.has("message")) {
                errorMessage = jsonObject.getString("message");
            } else {
                errorMessage = getString(R.string.unkoown_error);
            }
            // Keeps the text after the first colon; for example "E1:No data" becomes "No data",
            // and with no colon indexOf returns -1, so the whole message is kept.
            String msg = errorMessage.substring(errorMessage.indexOf(":") + 1);
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(msg).setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads getClassList() on every call, so replacing classList and calling notifyDataSetChanged,
     * as sortClassList does, is enough to show new rows.
     */
    class ScheduleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;

        public ScheduleAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            // Zero rows until the first getlsnadm reply has been sorted into classList.
            return getClassList().size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ScheduleViewHolder scheduleViewHolder = (ScheduleViewHolder) holder;
            JSONObject cls = getClassList().get(position);
            String clsname = cls.optString("classname");
            String lcname = cls.optString("lcname");
            String teanames = cls.optString("teanames");
            String roomname = cls.optString("roomname");

            scheduleViewHolder.clsText.setText(clsname);
            scheduleViewHolder.lsnText.setText(lcname);
            scheduleViewHolder.teaText.setText(teanames);
            scheduleViewHolder.roomText.setText(roomname);
            // The handler captures this row's JSON object, which becomes jb in showEditDialog and
            // supplies the id sent back with the update.
            scheduleViewHolder.editPic.setOnClickListener(view -> openEditDialog(cls));
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = this.inflater.inflate(R.layout.models_ems_lsn_sche_item, parent, false);
            return new ScheduleViewHolder(view);
        }

        class ScheduleViewHolder extends RecyclerView.ViewHolder {
            AlleTextView clsText, lsnText, teaText, roomText;
            ImageView editPic;

            ScheduleViewHolder(View itemView) {
                super(itemView);
                clsText = itemView.findViewById(R.id.clsText);
                lsnText = itemView.findViewById(R.id.lsnText);
                teaText = itemView.findViewById(R.id.teaText);
                roomText = itemView.findViewById(R.id.roomText);
                editPic = itemView.findViewById(R.id.editPic);
            }
        }
    }
}
