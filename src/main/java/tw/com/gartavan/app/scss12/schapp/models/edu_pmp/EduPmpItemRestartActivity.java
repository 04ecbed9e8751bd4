/*
 * Restarts an existing project item: on creation it reads a uuid from the launching intent,
 * requests that item's detail, and fills the reply date, hour and minute and the repeat-day
 * setting from the response. Departments come from two comma-separated fields and are shown as
 * checkboxes in a three-column grid dialog, whose adapter reads the activity's dialogDepts and
 * writes picks straight into the shared selectedDepts list. Date, hour, minute and repeat days are
 * chosen through pickers that update the matching fields. Saving needs at least one department and
 * sends a "restart" update; both requests report back through onSuccess or onFailure, which close
 * the shared loading dialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.edu_pmp;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.EduPmpService;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.AutoDismissProgressDialog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class EduPmpItemRestartActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
    /**
     * Used only to parse the picked yyyyMMdd string back into the calendar, so the next date
     * picker opens on the chosen day.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

    /**
     * Binds dialogDepts to checkbox rows; it has no list of its own and reads listType,
     * dialogDepts and selectedDepts from the activity, so those must be set before
     * notifyDataSetChanged.
     */
    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        class ItemHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            AppCompatCheckBox checkBox;
            RecyclerView recyclerView;

            ItemHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                checkBox = itemView.findViewById(R.id.checkBox);
                recyclerView = itemView.findViewById(R.id.recyclerView);

                // The listener is attached once per holder and looks up the row by its current
                // adapter position, so a recycled holder always edits the item it now shows.
                // Storing "checked" in the JSON item lets onBindViewHolder restore the box later.
                // setChecked during binding also fires this listener, but with the value already
                // stored, so the flag and selectedDepts stay as they were.
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (getAdapterPosition() < 0) return;		// 項目無效
                        JSONObject item = dialogDepts.get(getAdapterPosition());
                        try {
                            item.put("checked", isChecked);
                            if (isChecked) {
                                // The indexOf guard keeps an item in selectedDepts at most once,
                                // even when binding re-fires a true state.
                                if (selectedDepts.indexOf(item) < 0) {
                                    selectedDepts.add(item);
                                }
                            } else {
                                selectedDepts.remove(item);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } );
            }
        }

        private final LayoutInflater inflater;
        private final Context context;

        public ItemAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            // Follows whatever dialogDepts points to; showDeptDialog points it at deptList before
            // notifying.
            return dialogDepts.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ItemHolder model = (ItemHolder) holder;

            JSONObject item = dialogDepts.get(position);
            // optBoolean gives false when "checked" is absent, so items freshly built by
            // showDetail start unchecked.
            boolean checked = item.optBoolean("checked");
            model.checkBox.setChecked(checked);

            // listType picks the label key: "lib" shows libname, "dept" shows dept_name, and any
            // other value leaves the checkbox text unchanged.
            if (listType.equals("lib")) {
                String label = item.optString("libname");
                model.checkBox.setText(label);
            }

            else if (listType.equals("dept")) {
                String label = item.optString("dept_name");
                model.checkBox.setText(label);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_edu_pmp_new_list_linear_item, parent, false);
            return new ItemHolder(view);
        }
    }

    private SchoolApp session;
    private AccountData accountData;
    private ItemAdapter adapter;
    /**
     * Simple class name used as the log tag, e.g. "EduPmpItemRestartActivity" from the full
     * package path.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private AlleTextView dateText;
    private AlleTextView deptText;
    private AlleTextView hourText;
    private AlleTextView minText;
    private AlleTextView durText;

    private ConstraintLayout deptButton;
    private ConstraintLayout hourButton;
    private ConstraintLayout minButton;
    private ConstraintLayout saveButton;
    private ConstraintLayout durButton;

    private AutoDismissProgressDialog loadingDialog;
    private DatePickerDialog datePicker;
    /**
     * Starts at the current time and changes only when a date is picked, so the first picker opens
     * on today rather than on the loaded reply date.
     */
    private final Calendar calendar = Calendar.getInstance();

    private String uuid;
    private String[] hourOptions;
    private String[] minuteOptions;
    private String[] dayOptions;
    private JSONObject detail;
    /**
     * Points at the list the dialog is showing; after showDeptDialog it is the same object as
     * deptList, not a copy.
     */
    private ArrayList<JSONObject> dialogDepts = new ArrayList<JSONObject>();
    private ArrayList<JSONObject> deptList = new ArrayList<JSONObject>();
    /**
     * Holds the same JSONObject instances as deptList, so remove in the checkbox listener finds
     * them by reference.
     */
    private final ArrayList<JSONObject> selectedDepts = new ArrayList<>();

    /**
     * Empty means no date yet; refreshDateText replaces it with today's date.
     */
    private String dateString = "";
    private String hourValue = "12";
    private String minuteValue = "00";
    private String listType = "";
    /**
     * 0 means repeating is off; sendRestart turns it into rply_repeat_enable "0".
     */
    private int repeatDays = 0;

    /**
     * Guards against double taps and blocks saving until at least one department is checked.
     */
    private void checkAndSubmit() {
        if (session.isRapidClick()) return;
        if (selectedDepts.size() < 1) {
            Toast.makeText(this, "請新增承辦單位", Toast.LENGTH_LONG).show();
            return;
        }

        sendRestart();
    }

    private void loadUuid() {
        Intent intent = getIntent();
        uuid = intent.getStringExtra("uuid");
    }

    /**
     * Built once and cached; the index equals the repeat-day count, so index 0 ("不使用") means off
     * and index 5 reads "5天". The range covers 0 to 30 days.
     */
    private String[] buildDayOptions() {
        if (dayOptions != null && dayOptions.length > 0) {
            return dayOptions;
        }

        dayOptions = new String[31];
        dayOptions[0] = "不使用";
        for (int i = 1; i < 31; i++) {
            dayOptions[i] = String.format("%d天", i);
        }
        return dayOptions;
    }

    /**
     * Zero-pads single digits, e.g. 7 becomes "07", so hourValue always adds exactly two
     * characters to rply_time.
     */
    private String[] buildHourOptions() {
        if (hourOptions != null && hourOptions.length > 0) {
            return hourOptions;
        }

        hourOptions = new String[24];
        for (int i = 0; i < 24; i++) {
            if (i < 10) {
                hourOptions[i] = "0" + String.valueOf(i);
            } else {
                hourOptions[i] = String.valueOf(i);
            }
        }
        return hourOptions;
    }

    /**
     * Only full and half hours can be chosen.
     */
    private String[] buildMinuteOptions() {
        if (minuteOptions != null && minuteOptions.length > 0) {
            return minuteOptions;
        }

        minuteOptions = new String[2];
        minuteOptions[0] = "00";
        minuteOptions[1] = "30";
        return minuteOptions;
    }

    /**
     * Order matters: the adapter must exist before any dialog binds it, views must be bound before
     * listeners are set and before the detail response writes to them, and uuid must be read
     * before loadDetail puts it in the request.
     */
    private void initialize() {
        accountData = AccountRepository.getInstance(this).getAccount();
        adapter = new ItemAdapter(this);
        showTopTitle("重啟專案");
        bindViews();
        loadUuid();
        setListeners();
        loadDetail();
    }

    /**
     * Runs when the "getItem" response arrives. An empty list only shows an error, leaving the
     * defaults (today, 12:00, no repeat) in place.
     */
    private void showDetail(JSONArray list) throws JSONException {
        loadingDialog.dismiss();
        if (list.length() < 1) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage("找不到專案資料")
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return;
        }

        JSONObject item = list.getJSONObject(0);
        detail = item;

        String schdeptarray = item.optString("schdeptarray");
        String schdeptname = item.optString("schdeptname");

        // Ids and names are paired by position, so both fields should list the same count in the
        // same order.
        String[] deptArray = schdeptarray.split(",");
        String[] deptName = schdeptname.split(",");

        // A fresh list on each load. selectedDepts is not filled from it, so nothing counts as
        // selected until the user checks boxes.
        deptList = new ArrayList<JSONObject>();
        for (int i = 0; i < deptArray.length; i++) {
            JSONObject temp = new JSONObject();
            temp.put("dept_id", deptArray[i]);
            temp.put("dept_name", deptName[i]);
            deptList.add(temp);
        }

        // rply_time is read as yyyyMMddHHmm: the first eight characters are the date, and a value
        // ending in "1430" gives hour "14" and minute "30".
        String rplyTime = item.optString("rply_time");
        dateString = rplyTime.substring(0, 8);
        hourValue = rplyTime.substring(8, 10);
        minuteValue = rplyTime.substring(10, 12);

        String isEnable = item.optString("rply_repeat_enable");
        int repeatDay = item.optInt("rply_repeat_days");

        refreshDateText();
        hourText.setText(hourValue);
        minText.setText(minuteValue);

        // A disabled flag of "0" overrides any stored day count.
        if (isEnable.equals("0")) {
            repeatDays = 0;
        } else {
            repeatDays = repeatDay;
        }
    }

    /**
     * Falls back to DateTools.currentTimestamp(8) and keeps that value in dateString, so the
     * rply_time sent later always has a date part.
     */
    private void refreshDateText() {
        if (dateString.equals("")) {
            dateString = DateTools.currentTimestamp(8);
        }

        String dateStr = DateTools.formatWithPattern(dateString, true, "72");
        dateText.setText( dateStr);
    }

    /**
     * Closes the screen; called from the back key and after a successful update.
     */
    @Override
    public void onCancel() {
        finish();
    }

    private void bindViews() {
        dateText = findViewById(R.id.dateBtn);
        deptText = findViewById(R.id.deptText);
        hourText = findViewById(R.id.hourText);
        minText = findViewById(R.id.minText);
        durText = findViewById(R.id.durText);
        deptButton = findViewById(R.id.deptBtn);
        hourButton = findViewById(R.id.hourBtn);
        minButton = findViewById(R.id.minBtn);
        saveButton = findViewById(R.id.saveBtn);
        durButton = findViewById(R.id.durBtn);
    }

    /**
     * Each dialog-opening handler checks isRapidClick first. Both deptButton and deptText open the
     * department dialog because saving it shows one and hides the other.
     */
    private void setListeners() {
        deptButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeptDialog();
            }
        } );

        deptText.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeptDialog();
            }
        } );

        dateText.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (session.isRapidClick()) return;

                // Opens on the calendar's stored date; DatePickerDialog months are 0-based.
                datePicker = new DatePickerDialog(EduPmpItemRestartActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                                String dateStr = String.valueOf(year);
                                String mon = String.valueOf(month + 1);
                                String day = String.valueOf(dayOfMonth);

                                // Months arrive 0-based, so month < 9 covers displayed months 1 to
                                // 9: month 2 becomes "3", then "03". A day of 5 becomes "05",
                                // giving an eight-character yyyyMMdd string.
                                mon = month < 9 ? "0" + mon : mon;
                                day = dayOfMonth < 10 ? "0" + day : day;

                                dateString = dateStr + mon + day;
                                refreshDateText();

                                try {
                                    // Keeps the calendar in step with dateString so reopening the
                                    // picker shows the chosen date.
                                    calendar.setTime( dateFormat.parse(dateString) );
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)
                );
                datePicker.show();
            }
        } );

        hourButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (session.isRapidClick()) return;
                new AlertDialog.Builder(EduPmpItemRestartActivity.this)
                    .setTitle("請選擇")
                    .setItems(buildHourOptions(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // buildHourOptions returns the cached array, so which indexes the same
                            // list the dialog showed.
                            hourValue = buildHourOptions()[which];
                            hourText.setText(hourValue);
                            dialog.dismiss();
                        }
                    }).setNegativeButton("取消", null)
                    .show();
            }
        } );

        minButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (session.isRapidClick()) return;
                new AlertDialog.Builder(EduPmpItemRestartActivity.this)
                    .setTitle("請選擇")
                    .setItems(buildMinuteOptions(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // As with hours, the cached array keeps the index matching the
                            // displayed entries.
                            minuteValue = buildMinuteOptions()[which];
                            minText.setText(minuteValue);
                            dialog.dismiss();
                        }
                    }).setNegativeButton("取消", null)
                    .show();
            }
        } );

        saveButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAndSubmit();
            }
        } );

        durButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (session.isRapidClick()) return;
                new AlertDialog.Builder(EduPmpItemRestartActivity.this)
                    .setTitle("請選擇")
                    .setItems(buildDayOptions(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The list index is the day count itself; choosing index 0 turns
                            // repeating off.
                            repeatDays = which;
                            String value = buildDayOptions()[which];
                            durText.setText(value);
                            dialog.dismiss();
                        }
                    }).setNegativeButton("取消", null)
                    .show();
            }
        } );
    }

    /**
     * Adds the toolbar fragment the first time and replaces it if one is already in the container,
     * so calling again just changes the title.
     */
    private void showTopTitle(String title) {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction ft = fragmentManager.beginTransaction();
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout,  ToolbarFragment.newInstance(title, 4));
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout,  ToolbarFragment.newInstance(title, 4));
            ft.commit();
        }
    }

    /**
     * Sets listType to "dept" before binding, so the adapter labels rows with dept_name.
     */
    private void showDeptDialog() {
        if (session.isRapidClick()) return;
        listType = "dept";

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_edu_pmp_new_dept, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);

        TextView titleText = view.findViewById(R.id.titleText);
        RecyclerView listView = view.findViewById(R.id.recyclerView);
        ConstraintLayout cancelBtn = view.findViewById(R.id.cancelBtn);
        ConstraintLayout saveBtn = view.findViewById(R.id.saveBtn);

        titleText.setText("重啟承辦單位");
        // Aliasing rather than copying means the "checked" flags written by the checkboxes stay in
        // deptList, and reopening the dialog shows earlier picks.
        dialogDepts = deptList;
        adapter.notifyDataSetChanged();

        listView.setLayoutManager(new GridLayoutManager(this, 3));
        listView.setAdapter(adapter);

        AlertDialog dialog = builder.create();
        // The window exists only after create, so the transparent background must be set between
        // create and show; it lets the inflated layout's own background show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        saveBtn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the on-screen label by joining names with two tabs, e.g. A and B give
                // "A\t\tB". With nothing selected, the add button returns and the text is hidden.
                if (selectedDepts.size() > 0) {
                    String deptName = "";
                    for (int i = 0; i < selectedDepts.size(); i++) {
                        JSONObject item = selectedDepts.get(i);
                        String tempName = item.optString("dept_name");
                        if (deptName.equals("")) {
                            deptName = tempName;
                        } else {
                            deptName = String.format("%s\t\t%s", deptName, tempName);
                        }
                    }
                    deptText.setText(deptName);
                    deptText.setVisibility(View.VISIBLE);
                    deptButton.setVisibility(View.GONE);
                } else {
                    deptText.setVisibility(View.GONE);
                    deptButton.setVisibility(View.VISIBLE);
                }
                dialog.dismiss();
            }
        } );

        // Cancel only closes the dialog. Checkbox changes were already applied to selectedDepts
        // and the item flags as they happened, so they are not undone.
        cancelBtn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * ActionListener hook that does nothing on this screen.
     */
    @Override
    public void onConfirm() {

    }

    /**
     * Sends method "detail" with the uuid; the reply comes back through onSuccess as "getItem".
     * Exceptions here are only printed.
     */
    protected void loadDetail() {
        loadingDialog = new AutoDismissProgressDialog(this, 300);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();

        try {
            JSONObject param = new JSONObject();
            param.put("method", "detail");
            param.put("uuid", uuid);

            EduPmpService service = new EduPmpService(this);
            service.getItem(session.getTargetUrlBase(), param, session.getAccessToken());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends method "restart". A new loading dialog replaces the shared field, and onSuccess or
     * onFailure dismisses it.
     */
    protected void sendRestart() {
        loadingDialog = new AutoDismissProgressDialog(this, 300);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();

        try {
            JSONObject param = new JSONObject();
            param.put("method", "restart");
            param.put("uuid", uuid);

            String deptId = "";
            String deptName = "";
            // Joins ids and names with commas in selection order, e.g. ids 3 then 7 give "3,7",
            // the same format showDetail splits.
            for (int i = 0; i < selectedDepts.size(); i++) {
                JSONObject item = selectedDepts.get(i);
                String itemId = item.optString("dept_id");
                String itemName = item.optString("dept_name");

                if (deptId.equals("")) {
                    deptId = itemId;
                } else {
                    deptId = String.format("%s,%s", deptId, itemId);
                }

                if (deptName.equals("")) {
                    deptName = itemName;
                } else {
                    deptName = String.format("%s,%s", deptName, itemName);
                }
            }

            param.put("schdeptarray", deptId);
            param.put("schdeptname", deptName);
            // Concatenates into yyyyMMddHHmm; the zero-padded hour and minute keep it at twelve
            // characters when dateString holds eight.
            param.put("rply_time", String.format("%s%s%s", dateString, hourValue, minuteValue));

            // rply_repeat_days is sent only when repeating is on.
            if (repeatDays == 0) {
                param.put("rply_repeat_enable", "0");
            } else {
                param.put("rply_repeat_enable", "1");
                param.put("rply_repeat_days", repeatDays);
            }

            EduPmpService service = new EduPmpService(this);
            service.updateItem(session.getTargetUrlBase(), param, session.getAccessToken());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ActionListener hook that does nothing on this screen.
     */
    @Override
    public void onReset2() {

    }

    /**
     * Shows the server message with everything up to the first colon removed: "E01:Token expired"
     * becomes "Token expired", and with no colon indexOf gives -1, so substring(0) keeps it all.
     * Any exception, such as a null result, is only printed.
     */
    @Override
    public void onFailure(JSONObject result, String apiName) {
        try {
            loadingDialog.dismiss();
            String message;
            if (result.has("message")) {
                message = result.getString("message");
            } else {
                message = getString(R.string.unkoown_error);
            }

            int colonIdx = message.indexOf(":");
            message = message.substring(colonIdx + 1);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session is set before initialize, which relies on it for the rapid-click check and
        // the tokens.
        session = SchoolApp.getInstance();
        session.registerActivity(this);
        setContentView(R.layout.models_edu_pmp_item_restart);
        initialize();
    }

    /**
     * Only the first back press is handled, not auto-repeats from a held key, and it is consumed
     * so the default back handling does not also run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Dispatches on apiName; other names are only logged. For "getItem" the dialog is dismissed
     * here and again in showDetail. For "updateItem" RESULT_OK is set before finishing, so the
     * caller can tell the restart succeeded.
     */
    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra) throws JSONException {
        AppLog.log(tag, "ApiName = " + apiName + " para = " + para);
        switch (apiName) {
            case "getItem":
                loadingDialog.dismiss();
                showDetail(para);
                break;

            case "updateItem":
                loadingDialog.dismiss();
                setResult(RESULT_OK);
                Toast.makeText(this, "資料處理成功", Toast.LENGTH_LONG).show();
                onCancel();
                break;
        }
    }
}
