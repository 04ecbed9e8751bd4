/*
 * Shows one day's body-temperature readings for students in one class or in the whole school, and
 * lets an enabled teacher add, edit, re-time or delete readings. onCreate runs initViews, which
 * reads the intent extras, mounts the toolbar and date-bar fragments, binds views and calls
 * loadSettings. The "getText" reply in onSuccess sets the permission flags and calls reloadData;
 * the "getTemperature" reply goes through showTemperatures, which fills dataList and refreshes the
 * inner adapter. Edits from the save button, the temperature dialog or the time picker change
 * dataList records in place and send them through saveTemperature; a successful insert triggers
 * another reload.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.EduPointService;
import app.api.HomeBookApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.DateBarFragment;
import app.core.KeyInputListener;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.CourseCache;
import app.model.AccountData;
import app.model.BaseClassInfo;
import app.util.DateTools;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class TempReplyListActivity extends NetworkStatusActivity implements ApiCallback,
        ActionListener, KeyInputListener {

    /**
     * Simple class name used as the log tag: the text after the last '.' of the full name, so
     * "a.b.TempReplyListActivity" gives "TempReplyListActivity".
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp schoolApp;
    private LayoutInflater inflater;
    private TempReplyAdapter adapter;
    private AccountData accountData;
    private RecyclerView recyclerView;
    private AlleTextView classText;
    private AlleTextView noDataText;
    private AlleTextView countText;
    private LinearLayout saveLayout;
    /**
     * Shared with the inner adapter, which reads it by position. Dialogs and the save button
     * change its JSONObjects in place before sending them, and showTemperatures replaces it with a
     * new list on every load.
     */
    private ArrayList<JSONObject> dataList = new ArrayList<>();
    /**
     * False until the "getText" response arrives, so edit, delete, add and save controls stay
     * hidden and the dialogs return early before that.
     */
    private boolean teaEnabled;
    private boolean parEnabled;
    /**
     * Whole-school mode, taken from the "isSch" extra. It omits clsno when loading, flattens
     * nested rows, prefixes class names and turns off all editing controls.
     */
    private boolean isSchool;
    private String classId;
    private String date = DateTools.currentTimestamp(8);
    /**
     * Lazily built label array. showTempDialog's click handler indexes into it directly with the
     * chosen item position.
     */
    private String[] tempOptions;

    /**
     * Must run before setupDateBar and loadClassName, because both read date, isSchool or classId.
     */
    private void readIntentExtras() {
        isSchool = getIntent().getBooleanExtra("isSch", false);
        date = getIntent().getStringExtra("nowDate");
        classId = getIntent().getStringExtra("classid");
    }

    /**
     * Returns the cached array once it exists, so the labels are built at most once per activity.
     */
    private String[] buildTempOptions() {
        if (tempOptions != null && tempOptions.length > 0) {
            return tempOptions;
        }

        // 35.0 to 43.9 in steps of 0.1
        tempOptions = new String[90];
        for (int i = 0; i < 90; i++) {
            // Integer offset divided as a float: i = 0 gives 350 / 10.0 = 35.0 and "35.0°C"; i =
            // 15 gives 36.5 and "36.5°C".
            tempOptions[i] = String.valueOf((i + 350) / 10.0F) + "\u00B0C";
        }

        return tempOptions;
    }

    /**
     * Order matters. The adapter must exist before bindViews attaches it, and the extras must be
     * read before the date bar is built. loadSettings comes last because its response starts the
     * first data load, which needs date, classId and the bound views.
     */
    private void initViews() {
        accountData = AccountRepository.getInstance(this).getAccount();
        inflater = LayoutInflater.from(this);
        adapter = new TempReplyAdapter(this);
        readIntentExtras();
        setupTopBar("體溫量測");
        setupDateBar();
        bindViews();
        setupSaveButton();
        loadClassName();
        loadSettings();
    }

    /**
     * In class mode classId is looked up in CourseCache; when no match is found the label keeps
     * its layout text.
     */
    private void loadClassName() {
        if (isSchool) {
            classText.setText("全校");
        } else {
            BaseClassInfo classInfo = CourseCache.getInstance(this).findByName(classId);
            if (classInfo != null) {
                classText.setText(classInfo.getClassName());
            }
        }
    }

    /**
     * Shows the fever-count label only when extra's temperature_hot_count is non-zero, then builds
     * dataList. In school mode each row carries a "list" array whose students are appended, and
     * rows without it are skipped; two rows of 3 and 2 students give 5 items. In class mode each
     * row is one item.
     */
    private void showTemperatures(JSONArray dataArray, JSONObject extra) throws JSONException {
        // A fresh list is assigned to the field. The adapter reads the field through the outer
        // instance, so notifyDataSetChanged sees the new contents.
        dataList = new ArrayList<>();
        int hotCount = extra.optInt("temperature_hot_count");
        String countLabel = String.format("%d\u4f4d\u767c\u71d2", hotCount);
        countText.setText(countLabel);
        if (hotCount != 0) {
            countText.setVisibility(View.VISIBLE);
        } else {
            countText.setVisibility(View.GONE);
        }

        for (int i = 0; i < dataArray.length(); i++) {
            JSONObject row = dataArray.getJSONObject(i);
            if (isSchool) {
                JSONArray list = row.optJSONArray("list");
                if (list != null) {
                    for (int j = 0; j < list.length(); j++) {
                        dataList.add(list.getJSONObject(j));
                    }
                }
            } else {
                dataList.add(row);
            }
        }

        if (dataList.size() > 0) {
            noDataText.setVisibility(View.GONE);
        } else {
            noDataText.setVisibility(View.VISIBLE);
        }

        adapter.notifyDataSetChanged();

        // The save button shows only in class mode, with teacher editing enabled, and when
        // DateTools.isBefore(current timestamp, date) is false, which is the same check that
        // blocks future readings in showTempDialog.
        if (isSchool) {
            saveLayout.setVisibility(View.GONE);
        } else if (teaEnabled) {
            if (DateTools.isBefore(DateTools.currentTimestamp(8), date)) {
                saveLayout.setVisibility(View.GONE);
            } else {
                saveLayout.setVisibility(View.VISIBLE);
            }
        } else {
            saveLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Adds the date bar when the container is empty and replaces it otherwise, so repeat calls
     * never stack fragments. commitAllowingStateLoss lets the commit go through even after state
     * has been saved.
     */
    private void setupDateBar() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (fragmentManager.findFragmentById(R.id.modeldatebarLayout) == null) {
            transaction.add(R.id.modeldatebarLayout, new DateBarFragment(this, date));
            transaction.commitAllowingStateLoss();
            return;
        }
        transaction.replace(R.id.modeldatebarLayout, new DateBarFragment(this, date));
        transaction.commitAllowingStateLoss();
    }

    /**
     * Wires the list as a vertical, non-reversed LinearLayoutManager backed by the adapter created
     * in initViews.
     */
    private void bindViews() {
        classText = (AlleTextView) findViewById(R.id.clsText);
        noDataText = (AlleTextView) findViewById(R.id.nodata);
        recyclerView = (RecyclerView) findViewById(R.id.listRecycle);
        LinearLayoutManager layoutManager = new LinearLayoutManager(
                this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        countText = (AlleTextView) findViewById(R.id.countText);
        saveLayout = (LinearLayout) findViewById(R.id.saveBtn);
    }

    /**
     * Sends every dataList row in one insert request. Clicks are ignored while
     * schoolApp.isRapidClick() returns true. Any exception while building is only printed, and the
     * partly filled params are still sent.
     */
    private void setupSaveButton() {
        saveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (schoolApp.isRapidClick()) {
                    return;
                }
                JSONObject params = new JSONObject();
                try {
                    params.put("date", date);
                    params.put("clsno", classId);
                    JSONArray stds = new JSONArray();
                    for (int i = 0; i < dataList.size(); i++) {
                        JSONObject item = dataList.get(i);
                        // Missing teacher readings are sent as "0"
                        if (item.isNull("temperature_tea")) {
                            item.put("temperature_tea", "0");
                        }
                        stds.put(item);
                    }
                    params.put("stds", stds);
                    params.put("multiple", "1");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                saveTemperature(params);
            }
        });
    }

    /**
     * Same add-or-replace pattern as setupDateBar, so the toolbar fragment is never duplicated.
     */
    private void setupTopBar(String title) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            transaction.commitAllowingStateLoss();
            return;
        }
        transaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
        transaction.commitAllowingStateLoss();
    }

    /**
     * Returns silently when teacher editing is off, and shows a toast instead of the dialog for a
     * future date. The chosen label has its "°C" suffix removed, so "36.5°C" becomes "36.5". That
     * value is stored under "temperature" for type "par" and "temperature_tea" otherwise, in the
     * record taken from dataList.
     */
    private void showTempDialog(JSONObject record, String type, int id, String time) {
        if (!teaEnabled) {
            return;
        }
        if (DateTools.isBefore(DateTools.currentTimestamp(8), date)) {
            Toast.makeText(this, "不允許填寫未來體溫", Toast.LENGTH_LONG).show();
            return;
        }

        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle("請選擇體溫")
                .setItems(buildTempOptions(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (schoolApp.isRapidClick()) {
                            return;
                        }
                        JSONObject params = new JSONObject();
                        try {
                            params.put("date", date);
                            params.put("clsno", classId);
                            JSONArray stds = new JSONArray();
                            if (type.equals("par")) {
                                // tempOptions is already filled here because setItems called
                                // buildTempOptions() before the dialog was shown.
                                record.put("temperature", tempOptions[which].replace("\u00B0C", ""));
                            } else {
                                record.put("temperature_tea", tempOptions[which].replace("\u00B0C", ""));
                            }
                            // id 0 comes from the card's add button and means a new reading, so no
                            // id or time is attached. A non-zero id edits an existing reading and
                            // carries its time: med_date plus med_time for parent rows, reply_time
                            // for teacher rows.
                            if (id != 0) {
                                record.put("id", id);
                                if (type.equals("par")) {
                                    record.put("med_date", date);
                                    // med_time is time formatted with DateTools pattern "4", with
                                    // every ':' removed.
                                    record.put("med_time", DateTools.formatWithPattern(time, false, "4").replace(":", ""));
                                } else {
                                    record.put("reply_time", time);
                                }
                            }
                            stds.put(record);
                            params.put("stds", stds);
                            params.put("multiple", "1");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        AppLog.log(className, "insert params = " + params);
                        saveTemperature(params);
                        // The request is only issued here; its result arrives later through
                        // onSuccess or onFailure.
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Teacher-only and class-mode only. The reading's time is parsed to seed a 24-hour picker. A
     * parse or number failure is printed and no dialog appears. The adapter binds this picker only
     * for teacher rows, so the "par" branch is not reached from the shown listeners.
     */
    private void showTimePicker(JSONObject record, int id, String temperature, String type, String time) {
        if (!teaEnabled) {
            return;
        }
        if (isSchool) {
            return;
        }
        try {
            DateTools dateTools = new DateTools();
            dateTools.parse2(time);
            int hour = Integer.parseInt(dateTools.getHour());
            int minute = Integer.parseInt(dateTools.getMinute());
            TimePickerDialog timeDialog = new TimePickerDialog(
                    this,
                    TimePickerDialog.THEME_HOLO_LIGHT,
                    new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
                            if (schoolApp.isRapidClick()) {
                                return;
                            }
                            String hourLabel;
                            // Values 0 to 9 give 0 when divided by 10 and get a leading zero: hour
                            // 7 becomes "07", hour 14 stays "14".
                            if (selectedHour / 10 == 0) {
                                hourLabel = String.format("0%s", selectedHour);
                            } else {
                                hourLabel = String.format("%s", selectedHour);
                            }
                            String minuteLabel;
                            if (selectedMinute / 10 == 0) {
                                minuteLabel = String.format("0%s", selectedMinute);
                            } else {
                                minuteLabel = String.format("%s", selectedMinute);
                            }
                            // The selected date with hour and minute appended as four digits, such
                            // as date followed by "0730" for 7:30.
                            String selectedTime = date.concat(String.format("%s%s", hourLabel, minuteLabel));
                            JSONObject params = new JSONObject();
                            try {
                                params.put("date", date);
                                params.put("clsno", classId);
                                JSONArray stds = new JSONArray();
                                JSONObject item = new JSONObject();
                                // id is always set here, unlike showTempDialog, because the picker
                                // is only reachable from an existing reading.
                                record.put("id", id);
                                if (type.equals("tea")) {
                                    record.put("reply_time", selectedTime);
                                    record.put("temperature_tea", temperature);
                                } else {
                                    record.put("med_date", date);
                                    record.put("med_time", String.format("%s%s", hourLabel, minuteLabel));
                                    record.put("temperature", temperature);
                                }
                                stds.put(record);
                                params.put("stds", stds);
                                params.put("multiple", "1");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            AppLog.log(className, "insert params = " + params);
                            saveTemperature(params);
                        }
                    }, hour, minute, true);
            timeDialog.setTitle("請選擇時間");
            timeDialog.show();
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called after a successful insert. It posts op_code "clm2_teause" with type
     * "update_temperature" for the current date and class through EduPointService; any failure is
     * only printed.
     */
    protected void sendTemperatureUpdate() {
        try {
            JSONObject params = new JSONObject();
            params.put("op_code", "clm2_teause");
            JSONObject opData = new JSONObject();
            opData.put("clm2_type", "update_temperature");
            opData.put("date", date);
            opData.put("clsno", classId);
            params.put("op_data", opData);
            EduPointService pointService = new EduPointService(this);
            pointService.insertRecord(schoolApp.getTargetUrlBase(), params, schoolApp.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the screen; the back key and onReset2 both route here.
     */
    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onConfirm() {
    }

    @Override
    public void onReset2() {
        onCancel();
    }

    /**
     * Uses the response's "message", or the unkoown_error string when there is none, and shows
     * only the text after the first ':'. "E01:Bad date" shows "Bad date"; with no ':' indexOf
     * returns -1, so substring(0) keeps the whole message.
     */
    @Override
    public void onFailure(JSONObject resultObj, String methodName) {
        try {
            String message;
            if (resultObj.has("message")) {
                message = resultObj.getString("message");
            } else {
                message = getString(R.string.unkoown_error);
            }
            String errorText = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(this).setTitle(R.string.error)
                    .setMessage(errorText).setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The content view must be set before initViews, because bindViews looks up views in this
     * layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        schoolApp = SchoolApp.getInstance();
        schoolApp.registerActivity(this);
        setContentView(R.layout.models_temp_reply_list);
        initViews();
    }

    /**
     * Only the first back-key event (repeat count 0) closes the screen and is consumed; repeats
     * and other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    /**
     * The date bar reports a newly chosen date. The old fever count is hidden until the new
     * response sets it again.
     */
    @Override
    public void onKeyInput(String newDate) {
        date = newDate;
        countText.setVisibility(View.GONE);
        reloadData();
    }

    /**
     * Dispatches each API reply by methodName. A successful insert sends the follow-up update,
     * reloads the list and sets RESULT_OK for the caller. "getText" stores both permission flags
     * and starts the first list load. Unknown names are ignored.
     */
    @Override
    public void onSuccess(JSONArray result, String methodName, JSONObject extra) throws JSONException {
        AppLog.log(className, "ApiName = " + methodName + " para = " + result);
        AppLog.log(className, " extra = " + extra);

        switch (methodName) {
            case "getTemperature":
                showTemperatures(result, extra);
                break;
            case "insertTemperature":
                sendTemperatureUpdate();
                Toast.makeText(this, "儲存完成", Toast.LENGTH_LONG).show();
                reloadData();
                setResult(RESULT_OK);
                break;
            case "deleteTemperature":
                // The first result object's "value" counts as success when it is positive; 0 or a
                // missing key shows the failure toast without reloading.
                int value = result.optJSONObject(0).optInt("value");
                if (value > 0) {
                    reloadData();
                    Toast.makeText(this, "刪除成功", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, "刪除失敗", Toast.LENGTH_LONG).show();
                }
                break;
            case "getText":
                teaEnabled = extra.optBoolean("clm2_temp_tea_enable");
                parEnabled = extra.optBoolean("clm2_temp_par_enable");
                reloadData();
                break;
            default:
                break;
        }
    }

    /**
     * Sends a delete built by the adapter's delete buttons; the reply is handled as
     * "deleteTemperature" in onSuccess.
     */
    protected void sendDelete(JSONObject params) {
        try {
            HomeBookApi api = new HomeBookApi(this);
            api.deleteTemperature(schoolApp.getTargetUrlBase(), params, schoolApp.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * clsno is sent only in class mode, so school mode asks for every class on the date. The reply
     * goes to showTemperatures.
     */
    protected void reloadData() {
        JSONObject params = new JSONObject();
        try {
            params.put("date", date);
            params.put("multiple", "1");
            if (!isSchool) {
                params.put("clsno", classId);
            }
            HomeBookApi api = new HomeBookApi(this);
            api.getTemperature(schoolApp.getTargetUrlBase(), params, schoolApp.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends empty params; the reply's extra carries clm2_temp_tea_enable and clm2_temp_par_enable.
     */
    protected void loadSettings() {
        JSONObject params = new JSONObject();
        try {
            HomeBookApi api = new HomeBookApi(this);
            api.getText(schoolApp.getTargetUrlBase(), params, schoolApp.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by the save button, the temperature dialog and the time picker; each success leads to
     * the "insertTemperature" branch of onSuccess.
     */
    protected void saveTemperature(JSONObject params) {
        try {
            HomeBookApi api = new HomeBookApi(this);
            api.insertTemperature(schoolApp.getTargetUrlBase(), params, schoolApp.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows one card per dataList entry, with a sub-row for each teacher or parent reading. The
     * tea and par fields hold only the most recently inflated sub-row, so bindItemListeners and
     * the setText calls must follow inflateItemView for the same type before the next inflation
     * overwrites them.
     */
    class TempReplyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;
        private LinearLayout parItemLayout;
        private ImageView parEditBtn;
        private ImageView parDeleteBtn;
        private AlleTextView parTimeText;
        private AlleTextView parText;
        private AlleTextView parLibText;
        private AlleTextView parTempText;
        private LinearLayout teaItemLayout;
        private AlleTextView teaText;
        private AlleTextView teaLibText;
        private AlleTextView teaTempText;
        private ImageView teaEditBtn;
        private ImageView teaDeleteBtn;
        private AlleTextView teaTimeText;
        private LayoutInflater itemInflater;

        public TempReplyAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        /**
         * Attaches listeners to the sub-row views currently held in the fields. position, id,
         * temperature and time are captured at bind time, and dataList.get(position) is read at
         * click time. The teacher row gets a time picker, edit and delete; the parent row gets
         * edit and delete only.
         */
        private void bindItemListeners(String type, int position, int id, String temperature, String time) {
            switch (type) {
                case "tea":
                    teaTimeText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showTimePicker(dataList.get(position), id, temperature, type, time);
                        }
                    });
                    teaEditBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showTempDialog(dataList.get(position), "tea", id, time);
                        }
                    });
                    teaDeleteBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (schoolApp.isRapidClick()) {
                                return;
                            }
                            JSONObject params = new JSONObject();
                            try {
                                params.put("method", "deleteTemperature");
                                params.put("id", id);
                                // The delete request carries the current timestamp as its date,
                                // not the date selected in the date bar.
                                params.put("date", DateTools.currentTimestamp(8));
                                params.put("clsno", classId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            sendDelete(params);
                        }
                    });
                    break;
                case "par":
                    parEditBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showTempDialog(dataList.get(position), "par", id, time);
                        }
                    });
                    parDeleteBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (schoolApp.isRapidClick()) {
                                return;
                            }
                            JSONObject params = new JSONObject();
                            try {
                                params.put("method", "deleteTemperature");
                                params.put("id", id);
                                params.put("date", DateTools.currentTimestamp(8));
                                params.put("clsno", classId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            sendDelete(params);
                        }
                    });
                    break;
                default:
                    break;
            }
        }

        /**
         * Each call inflates a new sub-row layout and overwrites that type's six view fields; an
         * unknown type leaves them unchanged.
         */
        private void inflateItemView(String type) {
            switch (type) {
                case "tea":
                    View teaItemView = itemInflater.inflate(R.layout.models_temp_reply_list_item2, null);
                    teaItemLayout = (LinearLayout) teaItemView.findViewById(R.id.tealistItem);
                    teaTimeText = (AlleTextView) teaItemLayout.findViewById(R.id.teaTimeText);
                    teaText = (AlleTextView) teaItemLayout.findViewById(R.id.teaText);
                    teaLibText = (AlleTextView) teaItemLayout.findViewById(R.id.teaLibText);
                    teaTempText = (AlleTextView) teaItemLayout.findViewById(R.id.teaTempText);
                    teaEditBtn = (ImageView) teaItemLayout.findViewById(R.id.teaEditBtn);
                    teaDeleteBtn = (ImageView) teaItemLayout.findViewById(R.id.teaDeleteBtn);
                    break;
                case "par":
                    View parItemView = itemInflater.inflate(R.layout.models_temp_reply_list_item3, null);
                    parItemLayout = (LinearLayout) parItemView.findViewById(R.id.parlistItem);
                    parTimeText = (AlleTextView) parItemLayout.findViewById(R.id.parTimeText);
                    parText = (AlleTextView) parItemLayout.findViewById(R.id.parText);
                    parLibText = (AlleTextView) parItemLayout.findViewById(R.id.parLibText);
                    parTempText = (AlleTextView) parItemLayout.findViewById(R.id.parTempText);
                    parEditBtn = (ImageView) parItemLayout.findViewById(R.id.parEditBtn);
                    parDeleteBtn = (ImageView) parItemLayout.findViewById(R.id.parDeleteBtn);
                    break;
                default:
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }

        /**
         * Clears both reading containers first, because holders are recycled and would otherwise
         * keep old sub-rows. It then walks temp_data_list twice, once for teacher values and once
         * for parent values, and any entry with hot = true tints the card. Two entries, one with
         * temperature_tea 37.8 and one with temperature_par 36.4, give a teacher row marked as
         * fever and a parent row marked normal.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            String temperature;
            String time;
            int id;
            JSONObject item = dataList.get(position);
            TempReplyViewHolder viewHolder = (TempReplyViewHolder) holder;
            JSONArray tempList = item.optJSONArray("temp_data_list");
            String stdName = item.optString("stdname");
            String clsNo = item.optString("clsno");
            String clsName = CourseCache.getInstance(context).getClassName(clsNo);
            String seatNo = item.optString("seatno");
            String teaTemp = item.optString("temperature_tea");
            boolean hasTeaItem = false;
            boolean hasParItem = false;
            boolean hot = false;
            viewHolder.teaLayout.setVisibility(View.VISIBLE);
            viewHolder.teaLayout.removeAllViews();
            itemInflater = LayoutInflater.from(TempReplyListActivity.this);
            if (tempList != null) {
                for (int i = 0; i < tempList.length(); i++) {
                    if (tempList.optJSONObject(i).optBoolean("hot", false)) {
                        hot = true;
                    }
                    temperature = tempList.optJSONObject(i).optString("temperature_tea");
                    time = tempList.optJSONObject(i).optString("time_tea");
                    String timeLabel = DateTools.formatWithPattern(time, true, "4");
                    id = tempList.optJSONObject(i).optInt("id");
                    // optString returns "" for a missing key, so entries without a teacher value
                    // add no teacher sub-row.
                    if (!temperature.equals("")) {
                        inflateItemView("tea");
                        viewHolder.teaLayout.addView(teaItemLayout);
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) teaItemLayout
                                .getLayoutParams();
                        // Adds a 15-pixel top margin between stacked sub-rows; setMargins takes
                        // pixel values.
                        layoutParams.setMargins(0, 15, 0, 0);
                        bindItemListeners("tea", position, id, temperature, time);
                        teaTimeText.setText(timeLabel);
                        teaText.setText("導師量測");
                        teaLibText.setVisibility(View.VISIBLE);
                        // A value of 37.5 or more gets the fever label on a red background;
                        // anything lower is labelled normal. A value of exactly 0.0, such as the
                        // "0" the save button writes for missing readings, hides the temperature
                        // text.
                        if (Double.parseDouble(temperature) >= 37.5) {
                            teaLibText.setText("發燒");
                            teaLibText.setBackgroundResource(R.drawable.pub_bg_red6);
                            teaTempText.setVisibility(View.VISIBLE);
                        } else {
                            teaLibText.setText("正常");
                            teaLibText.setBackgroundResource(R.drawable.pub_bg_yellow);
                            if (Double.parseDouble(temperature) == 0.0) {
                                teaTempText.setVisibility(View.GONE);
                            } else {
                                teaTempText.setVisibility(View.VISIBLE);
                            }
                        }
                        teaTempText.setText(temperature.concat("\u00B0C"));
                        // Edit and delete show only in class mode with teacher editing enabled.
                        if (isSchool) {
                            teaEditBtn.setVisibility(View.GONE);
                            teaDeleteBtn.setVisibility(View.GONE);
                        } else if (!teaEnabled) {
                            teaEditBtn.setVisibility(View.GONE);
                            teaDeleteBtn.setVisibility(View.GONE);
                        } else {
                            teaEditBtn.setVisibility(View.VISIBLE);
                            teaDeleteBtn.setVisibility(View.VISIBLE);
                        }
                        hasTeaItem = true;
                    }
                }
            }

            viewHolder.parLayout.setVisibility(View.VISIBLE);
            viewHolder.parLayout.removeAllViews();
            itemInflater = LayoutInflater.from(TempReplyListActivity.this);
            if (tempList != null) {
                for (int i = 0; i < tempList.length(); i++) {
                    if (tempList.optJSONObject(i).optBoolean("hot", false)) {
                        hot = true;
                    }
                    temperature = tempList.optJSONObject(i).optString("temperature_par");
                    time = tempList.optJSONObject(i).optString("time_par");
                    String timeLabel = DateTools.formatWithPattern(time, true, "4");
                    id = tempList.optJSONObject(i).optInt("id");
                    if (!temperature.equals("")) {
                        inflateItemView("par");
                        viewHolder.parLayout.addView(parItemLayout);
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) parItemLayout
                                .getLayoutParams();
                        layoutParams.setMargins(0, 15, 0, 0);
                        bindItemListeners("par", position, id, temperature, time);
                        parTimeText.setText(timeLabel);
                        parText.setText("家長量測");
                        parLibText.setVisibility(View.VISIBLE);
                        if (Double.parseDouble(temperature) >= 37.5) {
                            parLibText.setText("發燒");
                            parLibText.setBackgroundResource(R.drawable.pub_bg_red6);
                        } else {
                            parLibText.setText("正常");
                            parLibText.setBackgroundResource(R.drawable.pub_bg_yellow);
                        }
                        parTempText.setText(temperature.concat("\u00B0C"));
                        // Parent readings never show edit or delete, so their listeners bound
                        // above cannot be clicked.
                        parEditBtn.setVisibility(View.GONE);
                        parDeleteBtn.setVisibility(View.GONE);
                        hasParItem = true;
                    }
                }
            }

            // The placeholder shows only when neither pass added a sub-row, including when
            // temp_data_list is absent.
            if (!hasParItem && !hasTeaItem) {
                viewHolder.nonLayout.setVisibility(View.VISIBLE);
            } else {
                viewHolder.nonLayout.setVisibility(View.GONE);
            }

            viewHolder.nameText.setText(stdName);
            // In school mode the class name from CourseCache is placed before the seat number,
            // because students from several classes share one list.
            if (isSchool) {
                viewHolder.noText.setText(clsName.concat(seatNo.concat("")));
            } else {
                viewHolder.noText.setText(seatNo.concat(""));
            }

            // The add button follows the same rule as the save button: class mode, teacher enabled
            // and a date that is not in the future.
            if (isSchool) {
                viewHolder.addBtn.setVisibility(View.GONE);
            } else if (teaEnabled) {
                if (DateTools.isBefore(DateTools.currentTimestamp(8), date)) {
                    viewHolder.addBtn.setVisibility(View.GONE);
                } else {
                    viewHolder.addBtn.setVisibility(View.VISIBLE);
                }
            } else {
                viewHolder.addBtn.setVisibility(View.GONE);
            }

            // A light pink background marks a student with at least one hot reading; other cards
            // are reset to white because views are reused.
            if (hot) {
                viewHolder.cardView.setCardBackgroundColor(Color.parseColor("#FFEBEE"));
            } else {
                viewHolder.cardView.setCardBackgroundColor(Color.WHITE);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated against the RecyclerView parent with attachToRoot false, which lets
            // RecyclerView attach the view itself.
            View view = inflater.inflate(R.layout.models_temp_reply_list_item, parent, false);
            return new TempReplyViewHolder(view);
        }

        /**
         * Holds one card's views. The add button's listener is set once per holder and reads
         * getAdapterPosition() at click time, so it follows the holder as it is rebound. It opens
         * the teacher dialog with id 0 and a null time to create a new reading.
         */
        class TempReplyViewHolder extends RecyclerView.ViewHolder {

            CardView cardView;
            AlleTextView noText;
            AlleTextView nameText;
            LinearLayout parLayout;
            LinearLayout teaLayout;
            LinearLayout nonLayout;
            ImageView addBtn;

            TempReplyViewHolder(View itemView) {
                super(itemView);
                cardView = (CardView) itemView.findViewById(R.id.cardview);
                parLayout = (LinearLayout) itemView.findViewById(R.id.parLayout);
                teaLayout = (LinearLayout) itemView.findViewById(R.id.teaLayout);
                nonLayout = (LinearLayout) itemView.findViewById(R.id.nonLayout);
                noText = (AlleTextView) itemView.findViewById(R.id.noText);
                nameText = (AlleTextView) itemView.findViewById(R.id.nameText);
                addBtn = (ImageView) itemView.findViewById(R.id.addBtn);
                addBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showTempDialog(dataList.get(getAdapterPosition()), "tea", 0, null);
                    }
                });
            }
        }
    }
}
