/*
 * Shows a form for creating a project record, or for editing the one named by the uuid extra, and
 * sends it through EduPmpService; every reply comes back through onSuccess or onFailure, keyed by
 * API name. onCreate fills the department list from local storage and then asks for the work
 * batches. Once the batches arrive, a present uuid triggers the detail request, and showDetail
 * ticks the boxes by id. Ticks are kept in boolean arrays that match libList and deptList index
 * for index, and refreshTexts redraws every label from the fields. The toolbar confirm validates
 * and submits, and an insert or update success sets RESULT_OK and finishes.
 */
package tw.com.gartavan.app.scss12.schapp.models.edu_pmp;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import app.api.EduPmpService;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.DeptStore;
import app.data.PositionStore;
import app.model.AccountData;
import app.model.DeptInfo;
import app.core.AutoDismissProgressDialog;
import app.util.DateTools;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * New project ("專案"), or the edit of the project named by the "uuid" extra: name, description,
 * importance, budget, work batches (edupmp_lib), the departments in charge, and the report
 * deadline with its repeat cycle. Finishes with RESULT_OK once the item is saved.
 */
public class EduPmpItemNewActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
    /**
     * Simple class name after the last dot, used only to prefix log lines in onSuccess.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * The position plus one is the importance code sent to the server, so index 0 is code "1" and
     * index 2 is code "3".
     */
    private static final String[] IMPT_NAMES = new String[]{"普通", "重要", "緊急"};

    private SchoolApp session;
    private AccountData accountData;
    private AutoDismissProgressDialog loadingDialog;
    private EditText nameEdit, memoEdit, fundEdit, fundSourceEdit;
    private AlleTextView imptText, libText, deptText, dateText, hourText, minText, durText;

    private String uuid;
    private final List<JSONObject> libList = new ArrayList<>();
    private final List<DeptInfo> deptList = new ArrayList<>();
    /**
     * Must always have the same length as libList because joinChecked and showDetail index both
     * together; it is replaced whenever a getLib reply rebuilds libList.
     */
    private boolean[] libChecked = new boolean[0];
    private boolean[] deptChecked = new boolean[0];
    /**
     * Importance is kept as the string code "1" to "3", not as an index.
     */
    private String impt = "1";
    /**
     * Eight-digit yyyyMMdd; the date picker listener parses fixed substrings of it, and submit
     * appends hour and minute to it.
     */
    private String dateString = "";
    private String hourValue = "12";
    private String minuteValue = "00";
    /**
     * Zero means repeating is switched off; 1 to 30 is the cycle in days.
     */
    private int repeatDays = 0;
    private JSONObject detail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = SchoolApp.getInstance();
        session.registerActivity(this);
        setContentView(R.layout.models_edu_pmp_item_new);
        accountData = AccountRepository.getInstance(this).getAccount();
        uuid = getIntent().getStringExtra("uuid");
        showTopTitle(StringUtil.isBlank(uuid) ? "新增專案" : "編輯專案");
        bindViews();
        setListeners();

        // The department ticks are sized only after the list is filled, so both have equal length
        // from the start.
        deptList.addAll(DeptStore.getInstance(this).getEnabled());
        deptChecked = new boolean[deptList.size()];
        // The date picker reads characters 0 to 8 of this value as year, month and day, so it has
        // to keep that eight-digit layout.
        dateString = DateTools.currentTimestamp(8);
        refreshTexts();
        // The batches load before any detail, because showDetail writes into libChecked, which
        // only gets its proper size when the getLib reply arrives.
        loadLibs();
    }

    private void bindViews() {
        nameEdit = findViewById(R.id.nameEdit);
        memoEdit = findViewById(R.id.memoEdit);
        fundEdit = findViewById(R.id.fundEdit);
        fundSourceEdit = findViewById(R.id.fundSourceEdit);
        imptText = findViewById(R.id.imptText);
        libText = findViewById(R.id.libText);
        deptText = findViewById(R.id.deptText);
        dateText = findViewById(R.id.dateBtn);
        hourText = findViewById(R.id.hourText);
        minText = findViewById(R.id.minText);
        durText = findViewById(R.id.durText);
    }

    private void setListeners() {
        findViewById(R.id.imptBtn).setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle("請選擇")
                .setItems(IMPT_NAMES, (dialog, which) -> {
                    // The tapped row is zero-based, so row 1 ("重要") becomes code "2".
                    impt = String.valueOf(which + 1);
                    refreshTexts();
                }).setNegativeButton("取消", null).show());

        findViewById(R.id.libBtn).setOnClickListener(v -> {
            String[] names = new String[libList.size()];
            for (int i = 0; i < names.length; i++) names[i] = libList.get(i).optString("libname");
            new AlertDialog.Builder(this)
                    .setTitle("工作梯次")
                    .setMultiChoiceItems(names, libChecked, (dialog, which, isChecked) -> libChecked[which] = isChecked)
                    .setPositiveButton(R.string.confirm, (dialog, which) -> refreshTexts())
                    .show();
        });

        findViewById(R.id.deptBtn).setOnClickListener(v -> {
            String[] names = new String[deptList.size()];
            for (int i = 0; i < names.length; i++) names[i] = deptList.get(i).getName();
            new AlertDialog.Builder(this)
                    .setTitle("承辦單位")
                    .setMultiChoiceItems(names, deptChecked, (dialog, which, isChecked) -> deptChecked[which] = isChecked)
                    .setPositiveButton(R.string.confirm, (dialog, which) -> refreshTexts())
                    .show();
        });

        dateText.setOnClickListener(v -> {
            // Ignores a second tap in quick succession so that two pickers are not stacked.
            if (session.isRapidClick()) return;
            Calendar calendar = Calendar.getInstance();
            // Calendar months are zero-based, so the "MM" digits are lowered by one; for example,
            // "03" becomes month index 2.
            calendar.set(Integer.parseInt(dateString.substring(0, 4)), Integer.parseInt(dateString.substring(4, 6)) - 1,
                    Integer.parseInt(dateString.substring(6, 8)));
            new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                    // Adds the month back and zero-pads, rebuilding the same eight-digit layout
                    // the click handler parses.
                    dateString = String.format("%04d%02d%02d", year, month + 1, day);
                    refreshTexts();
                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
        });

        findViewById(R.id.hourBtn).setOnClickListener(v -> {
            final String[] hours = new String[24];
            for (int i = 0; i < 24; i++) hours[i] = String.format("%02d", i);
            new AlertDialog.Builder(this).setTitle("請選擇")
                    .setItems(hours, (dialog, which) -> {
                        hourValue = hours[which];
                        refreshTexts();
                    }).setNegativeButton("取消", null).show();
        });

        findViewById(R.id.minBtn).setOnClickListener(v -> {
            // Only whole and half hours are offered; a minute value loaded from a stored record is
            // shown as it is.
            final String[] minutes = new String[]{"00", "30"};
            new AlertDialog.Builder(this).setTitle("請選擇")
                    .setItems(minutes, (dialog, which) -> {
                        minuteValue = minutes[which];
                        refreshTexts();
                    }).setNegativeButton("取消", null).show();
        });

        findViewById(R.id.durBtn).setOnClickListener(v -> {
            final String[] days = new String[31];
            days[0] = "不使用";
            for (int i = 1; i < 31; i++) days[i] = String.format("%d天", i);
            new AlertDialog.Builder(this).setTitle("請選擇")
                    .setItems(days, (dialog, which) -> {
                        // The row index is the day count itself: row 0 ("不使用") gives 0, meaning
                        // off, and row 5 ("5天") gives 5.
                        repeatDays = which;
                        refreshTexts();
                    }).setNegativeButton("取消", null).show();
        });
    }

    private void refreshTexts() {
        // Clamps the code into the name table, so "0" shows the first name and "9" shows the last.
        imptText.setText(IMPT_NAMES[Math.max(0, Math.min(IMPT_NAMES.length - 1, Integer.parseInt(impt) - 1))]);
        libText.setText(joinChecked(true, false));
        deptText.setText(joinChecked(false, false));
        dateText.setText(DateTools.formatWithPattern(dateString, true, "72"));
        hourText.setText(hourValue);
        minText.setText(minuteValue);
        durText.setText(repeatDays == 0 ? "不使用" : String.format("%d天", repeatDays));
    }

    /**
     * The checked work batches (uuid) or departments (dept id), or their names, joined with
     * commas in list order, so the id and name lists stay aligned as in schdeptarray/schdeptname.
     */
    private String joinChecked(boolean libs, boolean ids) {
        StringBuilder joined = new StringBuilder();
        int size = libs ? libList.size() : deptList.size();
        for (int i = 0; i < size; i++) {
            // Skips unticked entries; this relies on the tick array being exactly as long as the
            // list it walks.
            if (!(libs ? libChecked[i] : deptChecked[i])) continue;
            String value;
            if (libs) value = ids ? libList.get(i).optString("uuid") : libList.get(i).optString("libname");
            else value = ids ? deptList.get(i).getDeptId() : deptList.get(i).getName();
            // Commas go only between values, so ticking entries 0 and 2 of three gives "a,c", and
            // ticking none gives an empty string, which checkAndSubmit treats as no department.
            if (joined.length() > 0) joined.append(",");
            joined.append(value);
        }
        return joined.toString();
    }

    private void showTopTitle(String title) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // A fragment is added the first time and replaced on later calls, so toolbars never stack
        // in the container.
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 6));
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 6));
        }
        ft.commit();
    }

    private void showLoading() {
        // Each call creates a new dialog, and the field always points to the newest one; onSuccess
        // and onFailure dismiss whatever it holds.
        loadingDialog = new AutoDismissProgressDialog(this, 300);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
    }

    protected void loadLibs() {
        showLoading();
        // Sends empty parameters, and the list arrives in onSuccess under "getLib".
        new EduPmpService(this).getLib(session.getTargetUrlBase(), new JSONObject(), session.getAccessToken());
    }

    protected void loadDetail() {
        showLoading();
        try {
            JSONObject param = new JSONObject();
            param.put("method", "detail");
            param.put("uuid", uuid);
            // The reply arrives in onSuccess under "getItem", and its array is passed to
            // showDetail.
            new EduPmpService(this).getItem(session.getTargetUrlBase(), param, session.getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the form from the stored project: the lists are ticked by the ids it names.
     */
    private void showDetail(JSONArray list) throws JSONException {
        // An empty reply leaves the form at its defaults and only shows an error.
        if (list.length() < 1) {
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage("找不到專案資料")
                    .setPositiveButton(R.string.confirm, null).show();
            return;
        }
        detail = list.getJSONObject(0);
        nameEdit.setText(detail.optString("itemname"));
        memoEdit.setText(detail.optString("memo"));
        fundEdit.setText(detail.optString("fund"));
        fundSourceEdit.setText(detail.optString("fund_source"));
        if (!StringUtil.isBlank(detail.optString("impt"))) impt = detail.optString("impt");
        List<String> libIds = split(detail.optString("libarray"));
        // Ticks each loaded batch whose uuid the record lists; ids the record names that are not
        // in the loaded list are dropped without notice.
        for (int i = 0; i < libList.size(); i++) libChecked[i] = libIds.contains(libList.get(i).optString("uuid"));
        List<String> deptIds = split(detail.optString("schdeptarray"));
        for (int i = 0; i < deptList.size(); i++) deptChecked[i] = deptIds.contains(deptList.get(i).getDeptId());
        String rplyTime = detail.optString("rply_time");
        // rply_time is read as yyyyMMddHHmm and split 8/2/2; a shorter value keeps the current
        // date and the defaults 12:00.
        if (rplyTime.length() >= 12) {
            dateString = rplyTime.substring(0, 8);
            hourValue = rplyTime.substring(8, 10);
            minuteValue = rplyTime.substring(10, 12);
        }
        // The day count is used only when the enable flag is "1"; otherwise, or when it is
        // missing, repeating is off.
        repeatDays = "1".equals(detail.optString("rply_repeat_enable")) ? detail.optInt("rply_repeat_days") : 0;
        refreshTexts();
    }

    private static List<String> split(String joined) {
        List<String> parts = new ArrayList<>();
        // Line breaks are removed before splitting, and empty pieces from doubled or trailing
        // commas are skipped.
        for (String part : joined.replaceAll("\n", "").split(",")) {
            if (!part.isEmpty()) parts.add(part.trim());
        }
        return parts;
    }

    private void checkAndSubmit() {
        // The name is checked first, then at least one ticked department; the first failure shows
        // a toast and nothing is sent.
        if (StringUtil.isBlank(nameEdit.getText().toString())) {
            Toast.makeText(this, "請輸入專案名稱", Toast.LENGTH_LONG).show();
        } else if (StringUtil.isBlank(joinChecked(false, true))) {
            Toast.makeText(this, "請新增承辦單位", Toast.LENGTH_LONG).show();
        } else {
            submit();
        }
    }

    protected void submit() {
        showLoading();
        try {
            JSONObject param = new JSONObject();
            // The presence of a uuid alone chooses update over insert, for both the method field
            // and the service call.
            boolean editing = !StringUtil.isBlank(uuid);
            param.put("method", editing ? "update" : "insert");
            if (editing) param.put("uuid", uuid);
            param.put("itemname", nameEdit.getText().toString());
            param.put("memo", memoEdit.getText().toString());
            param.put("impt", impt);
            param.put("impt_name", IMPT_NAMES[Integer.parseInt(impt) - 1]);
            String fund = fundEdit.getText().toString().trim();
            // An empty budget is sent as 0; any other non-integer text throws here and reaches the
            // catch below.
            param.put("fund", fund.isEmpty() ? 0 : Integer.parseInt(fund));
            param.put("fund_source", fundSourceEdit.getText().toString());
            param.put("libarray", joinChecked(true, true));
            param.put("libname", joinChecked(true, false));
            param.put("schdeptarray", joinChecked(false, true));
            param.put("schdeptname", joinChecked(false, false));
            // Concatenates yyyyMMdd, HH and mm into the twelve-character form that showDetail
            // splits when reading back.
            param.put("rply_time", String.format("%s%s%s", dateString, hourValue, minuteValue));
            if (repeatDays == 0) {
                param.put("rply_repeat_enable", "0");
            } else {
                param.put("rply_repeat_enable", "1");
                // The day count is sent only when repeating is on.
                param.put("rply_repeat_days", repeatDays);
            }
            // Creator, owner department and creation time are sent only on insert, so an update
            // does not include them.
            if (!editing) {
                param.put("con_user", accountData.getIdentity());
                param.put("con_user_name", accountData.getName());
                param.put("teaid", accountData.getUserid());
                param.put("schdept", PositionStore.getInstance(this).getDeptIdByPos(accountData.getPosid()));
                param.put("create_time", DateTools.currentTimestamp(14));
            }
            EduPmpService service = new EduPmpService(this);
            if (editing) {
                service.updateItem(session.getTargetUrlBase(), param, session.getAccessToken());
            } else {
                service.insertItem(session.getTargetUrlBase(), param, session.getAccessToken());
            }
        } catch (Exception e) {
            // No request was sent, so the loading dialog is closed here; every exception while
            // building the request, not only a bad budget, ends in this message.
            loadingDialog.dismiss();
            Toast.makeText(this, "經費請輸入數字", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra) throws JSONException {
        AppLog.log(tag, "ApiName = " + apiName + " para = " + para);
        loadingDialog.dismiss();
        // Routes the reply by API name; an unlisted name only closes the loading dialog.
        switch (apiName) {
            case "getLib":
                libList.clear();
                for (int i = 0; i < para.length(); i++) libList.add(para.getJSONObject(i));
                // A fresh list clears all batch ticks, and the detail is requested only after
                // this, so showDetail finds an array of the right size.
                libChecked = new boolean[libList.size()];
                if (!StringUtil.isBlank(uuid)) loadDetail();
                break;
            case "getItem":
                showDetail(para);
                break;
            case "insertItem":
            case "updateItem":
                // RESULT_OK tells the caller that a record was saved; the activity then closes.
                setResult(RESULT_OK);
                Toast.makeText(this, "資料處理成功", Toast.LENGTH_LONG).show();
                finish();
                break;
        }
    }

    @Override
    public void onFailure(JSONObject result, String apiName) {
        try {
            loadingDialog.dismiss();
            String message = result.has("message") ? result.getString("message") : getString(R.string.unkoown_error);
            // Keeps only the text after the first colon, so "code:text" shows "text"; with no
            // colon, indexOf gives -1 and the whole message stays.
            message = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(message)
                    .setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfirm() {
        // The toolbar confirm goes through validation, never straight to submit.
        checkAndSubmit();
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onReset2() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event is handled and it goes through onCancel, which finishes
        // without setting a result, so the caller gets RESULT_CANCELED; repeated key events fall
        // through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
