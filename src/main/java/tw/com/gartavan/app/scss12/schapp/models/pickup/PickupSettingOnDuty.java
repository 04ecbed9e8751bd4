/*
 * Activity for assigning teachers to pickup duty places and listing the duties of one date.
 * onCreate runs initialize, which calls fetchPlaces. The getPlace reply colors and caches the
 * places, then calls fetchDuties for today, and the getOnDuty reply fills the DutyAdapter list. A
 * date passed to onKeyInput reloads that list. onConfirm opens the setting dialog, where a place,
 * department, teacher and date range are chosen and a newOnDuty request is sent with the weekday
 * dates. A row's delete icon goes through DeleteClickListener to deleteDuty. All requests share
 * progressDialog and reply through onSuccess or onFailure, keyed by API name.
 */
package tw.com.gartavan.app.scss12.schapp.models.pickup;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.api.PickupApi;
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
import app.data.DeptStore;
import app.data.PositionStore;
import app.data.TeacherCache;
import com.zhy.view.flowlayout.FlowLayout;
import app.model.AccountData;
import app.model.BaseClassInfo;
import app.model.DeptInfo;
import app.model.PersonRecord;
import app.model.RoleInfo;
import app.util.DateTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class PickupSettingOnDuty extends NetworkStatusActivity implements ApiCallback, ActionListener, KeyInputListener {

    /**
     * Log tag made from the text after the last dot of the runtime class name, so a class named
     * x.y.PickupSettingOnDuty gives PickupSettingOnDuty.
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    private RecyclerView recyclerView;
    /**
     * Shown while a request is in flight and dismissed in onSuccess or onFailure; the setting
     * dialog's listener ignores taps while it is showing.
     */
    private ProgressDialog progressDialog;
    /**
     * Made visible when a getOnDuty reply holds no records.
     */
    private AlleTextView emptyText;

    private SchoolApp session;

    private LayoutInflater inflater;
    /**
     * Places from the getPlace reply keyed by their id as a string, each already carrying its
     * colorCode; duty rows find their place here by pickup_place_id.
     */
    private final HashMap<String, JSONObject> placesById = new HashMap<>();
    /**
     * Assigned by list position. After the sixth place, the colors start over from the first.
     */
    private final String[] colorCodes = {"#428AC7", "#2BC193", "#F4B60E", "#AE7DE8", "#ED77A9", "#FC9835"};

    /**
     * Enabled departments loaded in initialize; the department chooser's labels are built in this
     * order, so a tapped index maps straight back to an entry.
     */
    private List<DeptInfo> deptList;
    /**
     * Teachers of the last chosen department, replaced by loadPersonsByDept; the teacher chooser's
     * labels share its indexes.
     */
    private List<PersonRecord> personList;

    private DutyAdapter dutyAdapter;
    /**
     * Raw getPlace reply and the source of the place tags in the setting dialog; it stays empty
     * until that reply arrives.
     */
    private JSONArray placeArray;

    /**
     * This dialog and the views below belong to the setting dialog and are rebound on every
     * showSettingDialog call, so the date and chooser callbacks write into the latest dialog.
     */
    private AlertDialog dialog;
    private TagFlowLayout tagLayout;
    private RelativeLayout deptLayout;
    private RelativeLayout personLayout;
    private LinearLayout startDateLayout;
    private LinearLayout endDateLayout;
    private AlleTextView deptText;
    private AlleTextView personText;
    private AlleTextView startDateText;
    private AlleTextView endDateText;
    private AlleTextView cancelButton;
    private AlleTextView confirmButton;

    /**
     * Date in yyyyMMdd form sent with getOnDuty; set to today after places load and replaced by
     * onKeyInput.
     */
    private String selectedDate;
    /**
     * Date bar at the top, created in setupDatePickerFragment and handed an empty date after each
     * delete reply.
     */
    private DateBarFragment datePickerFragment;

    private AccountData userInfo;

    /**
     * Setting dialog state, reset by onConfirm: an empty place id means no place chosen, a person
     * with a null name means no teacher chosen, and both dates are yyyyMMdd strings.
     */
    private String selectedPlaceId;
    private PersonRecord selectedPerson;
    private String startDate;
    private String endDate;


    /**
     * Empty collections let the choosers and the tag list work before any data has loaded.
     */
    public PickupSettingOnDuty() {
        deptList = new ArrayList<>();
        personList = new ArrayList<>();
        placeArray = new JSONArray();
        selectedPlaceId = "";
    }

    /**
     * Opens a date picker preset to today and stores the picked day in startDate or endDate,
     * chosen by dateField ("sdate" or "edate"), along with the matching label; the labels must
     * already be bound by showSettingDialog.
     */
    private void showDatePicker(final String dateField) {

        String currentDate = DateTools.currentTimestamp(8);

        // currentTimestamp(8) is read as yyyyMMdd, and the month is made zero-based because
        // DatePickerDialog counts months from 0.
        int year = Integer.parseInt(currentDate.substring(0, 4));
        int month = Integer.parseInt(currentDate.substring(4, 6)) - 1;
        int day = Integer.parseInt(currentDate.substring(6, 8));

        DatePickerDialog picker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

                String yyyy = String.valueOf(year);
                // The month goes back to one-based, then both parts are zero-padded so the result
                // always has eight digits: month index 2 and day 7 become 03 and 07.
                String MM = String.valueOf(month + 1);
                String dd = String.valueOf(dayOfMonth);

                month += 1;
                if(month < 10) MM = "0" + MM;
                if(dayOfMonth < 10) dd = "0" + dd;

                String myDate = String.format("%s%s%s", yyyy, MM, dd);

                switch(dateField) {
                    case "sdate":
                        startDate = myDate;
                        startDateText.setText(DateTools.formatPattern(myDate, true, "yyyy/MM/dd(E)"));
                        break;
                    case "edate":
                        endDate = myDate;
                        endDateText.setText(DateTools.formatPattern(myDate, true, "yyyy/MM/dd(E)"));
                        break;
                }
            }
        }, year, month, day);

        picker.show();
    }

    /**
     * Builds and shows the form for a new duty: both dates default to today, the place tags come
     * from placeArray, and one click listener serves every control by view id.
     */
    private void showSettingDialog() {

        @SuppressLint("InflateParams") View layout = LayoutInflater.from(this).inflate(R.layout.dialog_pickup_setting_on_duty, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(layout);

        dialog = builder.create();

        tagLayout = layout.findViewById(R.id.tagFlowLayout);
        deptLayout = layout.findViewById(R.id.deptRelative);
        personLayout = layout.findViewById(R.id.personRelative);
        startDateLayout = layout.findViewById(R.id.sdateLinear);
        endDateLayout = layout.findViewById(R.id.edateLinear);
        deptText = layout.findViewById(R.id.deptText);
        personText = layout.findViewById(R.id.personText);
        startDateText = layout.findViewById(R.id.sdateText);
        endDateText = layout.findViewById(R.id.edateText);
        cancelButton = layout.findViewById(R.id.cancelText);
        confirmButton = layout.findViewById(R.id.confirmText);


        startDate = DateTools.currentTimestamp(8);
        startDateText.setText(DateTools.formatPattern(startDate, true, "yyyy/MM/dd(E)"));

        endDate = startDate;
        endDateText.setText(DateTools.formatPattern(endDate, true, "yyyy/MM/dd(E)"));
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Taps are ignored while a request is running, so no choice or submission is made
                // while a reply is pending.
                if(progressDialog.isShowing()) return;

                // Each case matches the id of the tapped view; all six controls share this
                // listener.
                switch(v.getId()) {
                    case R.id.deptRelative:

                        // Shared by both chooser cases and the confirm loop; each use resets it in
                        // its own for statement.
                        int i;
                        String[] deptListStr = new String[deptList.size()];

                        for(i = 0; i < deptList.size(); i++) {
                            deptListStr[i] = deptList.get(i).getName();
                        }

                        showSingleChoice("選擇處室", "dept", deptListStr);
                        break;
                    case R.id.personRelative:

                        String[] personListStr = new String[personList.size()];

                        for(i = 0; i < personList.size(); i++) {

                            PersonRecord person = personList.get(i);

                            // The teacher's teaId is looked up in the course cache to get a class
                            // name; when no class is found, the name stays empty.
                            int courseId = person.getTeaId();
                            String posId = person.getPosId();
                            String posName = PositionStore.getInstance(PickupSettingOnDuty.this).getPosName(posId);

                            BaseClassInfo classInfo = CourseCache.getInstance(PickupSettingOnDuty.this).findById(courseId);

                            String className = "";

                            if(classInfo != null) className = classInfo.getClassName();

                            // Holders of the position 導師 are labelled by class name plus that
                            // title, others by position name, each followed by the teacher's name.
                            if(posName.equals("導師")) {
                                personListStr[i] = String.format("%s導師 %s", className, person.getName());
                            } else {
                                personListStr[i] = String.format("%s %s", posName, person.getName());
                            }
                        }

                        showSingleChoice("選擇值班老師", "person", personListStr);
                        break;
                    case R.id.sdateLinear:
                        showDatePicker("sdate");
                        break;
                    case R.id.edateLinear:
                        showDatePicker("edate");
                        break;
                    case R.id.cancelText:
                        dialog.dismiss();
                        break;
                    case R.id.confirmText:
                        try {

                            // Checks run in this order and stop at the first failure with an
                            // alert; the return skips the dismiss below, so the form stays open
                            // for correction.
                            if(selectedPlaceId.equals("")) {
                                showAlert("提示", "請選擇值班地點");
                                return;
                            }

                            if(selectedPerson.getName() == null) {
                                showAlert("提示", "請選擇值班老師");
                                return;
                            }

                            if (startDate.equals("")) {
                                showAlert("提示", "請選擇起始日期");
                                return;
                            }

                            if (endDate.equals("")) {
                                showAlert("提示", "請選擇到期日期");
                                return;
                            }

                            // A positive day count from the start date to today means the start
                            // lies before today, which is refused.
                            if (DateTools.daysBetween(startDate, DateTools.currentTimestamp(8)) > 0) {
                                showAlert("提示", "起始日期不可小於今日");
                                return;
                            }

                            // Number of days from start to end; with equal dates it is 0 and the
                            // loop below checks just that one day.
                            int commuteTime = DateTools.daysBetween(startDate, endDate);

                            if (commuteTime < 0) {
                                showAlert("提示", "起始日期不可大於結束日期");
                                return;
                            }

                            String datesStr = "";

                            // Only weekdays in the selected range are scheduled
                            for(i = 0; i <= commuteTime; i++) {

                                String date = DateTools.addDays(startDate, i);

                                // Only days whose weekdayIndex is 1 through 5 are kept, each
                                // appended with a leading comma.
                                if(DateTools.weekdayIndex(date) > 0 && DateTools.weekdayIndex(date) < 6) {
                                    datesStr = datesStr + String.format(",%s", date);
                                }
                            }

                            // substring(1) drops the comma placed before the first date, so two
                            // kept days d1 and d2 go out as d1,d2.
                            createDuty(datesStr.substring(1), String.valueOf(selectedPerson.getTeaId()), selectedPlaceId, selectedPerson.getName(), selectedPerson.getIdno());

                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // Reached after createDuty is sent or after a parse error; failed checks
                        // return earlier and keep the form.
                        dialog.dismiss();
                        break;
                }
            }
        };

        deptLayout.setOnClickListener(listener);
        personLayout.setOnClickListener(listener);
        startDateLayout.setOnClickListener(listener);
        endDateLayout.setOnClickListener(listener);
        cancelButton.setOnClickListener(listener);
        confirmButton.setOnClickListener(listener);

        // Runs after the dialog views are bound, because the adapter renders into tagLayout.
        setupTagAdapter();

        dialog.show();
    }

    /**
     * Copies the getOnDuty array into a list of objects and hands it to the adapter, which swaps
     * its items and redraws.
     */
    private void showDuties(JSONArray array) {

        List<JSONObject> list = new ArrayList<>();

        for(int i = 0; i < array.length(); i++) {
            list.add(array.optJSONObject(i));
        }

        dutyAdapter.setItems(list);
    }

    /**
     * Puts a fresh DateBarFragment starting at today in the container, adding it when the
     * container is empty and replacing the existing one otherwise; this activity is passed to it.
     */
    private void setupDatePickerFragment() {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        Fragment fragment = fragmentManager.findFragmentById(R.id.modelDatePickerLayout);

        if (fragment == null) {
            datePickerFragment = new DateBarFragment(this, DateTools.currentTimestamp(8), "#5399eb", "1", true);
            fragmentTransaction.add(R.id.modelDatePickerLayout, datePickerFragment);
            fragmentTransaction.commit();
        } else {
            datePickerFragment = new DateBarFragment(this, DateTools.currentTimestamp(8), "#5399eb", "1", true);
            fragmentTransaction.replace(R.id.modelDatePickerLayout, datePickerFragment);
            fragmentTransaction.commit();
        }
    }

    private void bindViews() {
        recyclerView = findViewById(R.id.recyclerView);
        emptyText = findViewById(R.id.nodata);
    }

    /**
     * Wraps placeArray in a tag adapter; selecting a tag stores that place's id and redraws all
     * tags so only the matching one is highlighted.
     */
    private void setupTagAdapter() {

        List<JSONObject> places = new ArrayList<>();

        for(int i = 0; i < placeArray.length(); i++) {
            places.add(placeArray.optJSONObject(i));
        }

        TagAdapter<JSONObject> tagLayoutAdapter = new TagAdapter<JSONObject>(places) {

            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);

                JSONObject subPlace = places.get(position);
                // The id is kept as a string so it compares directly with selectedPlaceId and the
                // placesById keys.
                String placeID = String.valueOf(subPlace.optInt("id"));

                selectedPlaceId = placeID;

                this.notifyDataChanged();
            }

            @Override
            public View getView(FlowLayout parent, int position, JSONObject subPlace) {
                View typeView = inflater.inflate(R.layout.activity_guard_item, parent, false);

                LinearLayout layout = typeView.findViewById(R.id.layout);

                ImageView icon = typeView.findViewById(R.id.img);
                AlleTextView text = typeView.findViewById(com.youth.banner.R.id.text);

                String placeName = "";
                int placeID = 0;

                // A place without subname shows an empty tag, and a missing id reads as 0.
                if(subPlace.has("subname")) placeName = subPlace.optString("subname");
                placeID = subPlace.optInt("id");

                text.setText(placeName);

                // The selected place gets white text, a visible icon and the green outline; all
                // others get grey text with the icon hidden.
                if(selectedPlaceId.equals(String.valueOf(placeID))) {
                    text.setTextColor(Color.parseColor("#ffffff"));
                    icon.setVisibility(View.VISIBLE);
                    layout.setBackgroundResource(R.drawable.pub_btn_green_stroke3);
                } else {
                    text.setTextColor(Color.parseColor("#a8a8a8"));
                    icon.setVisibility(View.GONE);
                    layout.setBackgroundResource(R.drawable.pub_btn_grey_stroke4);
                }

                return typeView;
            }
        };

        tagLayout.setAdapter(tagLayoutAdapter);
    }

    private void setupExtras() {

    }

    /**
     * Puts the toolbar titled 設定值班老師 in the top container, adding or replacing it the same way as
     * the date bar.
     */
    private void setupTitleFragment() {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        Fragment fragment = fragmentManager.findFragmentById(R.id.modeltopLayout);

        if (fragment == null) {
            fragmentTransaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance("設定值班老師", 29));
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("設定值班老師", 29));
            fragmentTransaction.commit();
        }
    }

    /**
     * Shows a non-cancelable notice that only its confirm button closes; logTitle and logContent
     * are its title and body.
     */
    private void showAlert(String logTitle, String logContent) {

        new AlertDialog.Builder(this)
                .setTitle(logTitle)
                .setMessage(logContent)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /**
     * Opens a list with nothing preselected (-1). A tap closes it at once and then, by type,
     * either loads that department's teachers or stores the chosen teacher. The tapped index is
     * applied to deptList or personList, so items must be built in the same order as that list.
     */
    private void showSingleChoice(String title, final String type, final String[] items) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                switch(type) {
                    case "dept":
                        String selectedDeptID = deptList.get(which).getDeptId();
                        String selectedDeptName = deptList.get(which).getName();

                        // The new department's teachers replace personList before the teacher
                        // chooser is opened again.
                        deptText.setText(items[which]);

                        loadPersonsByDept(selectedDeptID);
                        break;
                    case "person":
                        selectedPerson = personList.get(which);
                        personText.setText(items[which]);
                        break;
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Collects the department's position ids as a quoted, comma-separated list and asks the
     * teacher cache for those teachers, sorted, for the user's school.
     */
    private void loadPersonsByDept(String selectedDeptID) {

        // Quoted, comma-separated position ids belonging to the department
        StringBuilder inStmt = new StringBuilder();
        List<RoleInfo> positionInfoList = PositionStore.getInstance(this).getAll();

        for(int i = 0; i < positionInfoList.size(); i++) {
            if(positionInfoList.get(i).getDeptId().equals(selectedDeptID)) {
                inStmt.append(String.format("'%s',", positionInfoList.get(i).getPosId()));
            }
        }

        String posids = inStmt.toString();

        // Drops the trailing comma: positions p1 and p2 give 'p1','p2', which becomes 'p1','p2'
        // without the final comma; with no match the string stays empty.
        if (!posids.equals("")) {
            posids = posids.substring(0, posids.length() - 1);
        }

        personList = TeacherCache.getInstance(this).getSortedTeachersByKeys(posids, userInfo.getSchno());
    }

    /**
     * Order matters: the account, progress dialog, departments and inflater are set before the
     * views and fragments, and the adapter is attached before fetchPlaces starts the
     * place-then-duty request chain.
     */
    private void initialize() {

        session = SchoolApp.getInstance();
        userInfo = AccountRepository.getInstance(this).getAccount();
        progressDialog = new ProgressDialog(this);

        deptList = DeptStore.getInstance(this).getEnabled();
        inflater = LayoutInflater.from(this);

        bindViews();

        setupTitleFragment();
        setupDatePickerFragment();
        setupExtras();

        dutyAdapter = new DutyAdapter(this, new ArrayList<JSONObject>());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(dutyAdapter);

        fetchPlaces();
    }

    /**
     * Requests the duties of selectedDate; the reply arrives in onSuccess as getOnDuty.
     */
    protected void fetchDuties() {

        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        try {
            JSONObject para = new JSONObject();

            para.put("method", "getOnDuty");
            para.put("date", selectedDate);

            // The first argument names the request, and the same name is what onSuccess switches
            // on.
            new PickupApi(this).selectPickupSetting("getOnDuty", session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Requests places with onlyOpen set to 1; its reply stores them and then calls fetchDuties, so
     * the first duty load follows the place load.
     */
    protected void fetchPlaces() {

        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        try {
            JSONObject para = new JSONObject();

            para.put("method", "getPlace");
            para.put("onlyOpen", "1");

            new PickupApi(this).selectPickupSetting("getPlace", session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void onCancel() {
        finish();
    }

    /**
     * Sends one newOnDuty request covering every date in the comma-separated dates string, for one
     * teacher and one place; the reply is handled under newOnDuty in onSuccess.
     */
    protected void createDuty(String dates, String teaid, String placeID, String teaname, String teaidno) {

        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        try {
            JSONObject para = new JSONObject();

            para.put("method", "newOnDuty");
            para.put("dates", dates);
            para.put("teaid", teaid);
            para.put("pickup_place_id", placeID);
            para.put("teaname", teaname);
            para.put("teaidno", teaidno);

            new PickupApi(this).insertPickupSetting("newOnDuty", session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Marks a duty record with status 0 through the setOnDuty update; the reply is handled under
     * setOnDuty in onSuccess.
     */
    protected void deleteDuty(int id) {

        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        try {
            JSONObject para = new JSONObject();

            para.put("method", "setOnDuty");
            para.put("status", "0");
            para.put("id", id);

            new PickupApi(this).updatePickupSetting("setOnDuty", session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Clears the form state before opening a new setting dialog, so each dialog starts with no
     * place and no teacher; showSettingDialog then sets both dates to today.
     */
    @Override
    public void onConfirm() {

        selectedPerson = new PersonRecord();
        selectedPlaceId = "";
        startDate = "";
        endDate = "";

        showSettingDialog();
    }

    @Override
    public void onReset2() {

    }

    /**
     * Closes the progress dialog and shows the error's message, falling back to a string resource
     * when the message key is missing.
     */
    @Override
    public void onFailure(JSONObject error, String ApiName) {

        try {
            progressDialog.dismiss();
            String message;

            if (error.has("message")) {
                message = error.getString("message");
            } else {
                message = getString(R.string.unkoown_error);
            }

            // Keeps the text after the first colon, so 'Error: timeout' becomes ' timeout'; with
            // no colon, indexOf gives -1 and the whole message stays.
            message = message.substring(message.indexOf(":") + 1);

            showAlert(getString(R.string.error), message);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers with the app singleton before the layout is set and initialize starts loading.
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.activity_pickup_setting_on_duty);

        initialize();
    }

    /**
     * Stores the given date as selectedDate and reloads the duty list for it.
     */
    @Override
    public void onKeyInput(String data) {

        selectedDate = data;

        fetchDuties();
    }

    /**
     * Dispatches each reply by API name; every branch except getPlace closes the progress dialog,
     * because getPlace calls fetchDuties at once, which shows it again.
     */
    @Override
    public void onSuccess(JSONArray para, String ApiName, JSONObject extra) throws JSONException {

        AppLog.log(tag, "ApiName = " + ApiName + " para = " + para + " extra = " + extra);

        switch(ApiName) {
            case "getPlace":

                // Kept for the setting dialog's tags; the objects in it also receive the colorCode
                // added below.
                placeArray = para;

                // Each place gets a display color by its position in the list
                for(int i = 0; i < para.length(); i++) {

                    JSONObject place = para.optJSONObject(i);

                    int placeID = place.optInt("id");
                    // After the sixth place, the colors start over from the first.
                    place.put("colorCode", colorCodes[i % colorCodes.length]);
                    // The same objects sit in placeArray and placesById, so both see the new
                    // colorCode.
                    placesById.put(String.valueOf(placeID), place);
                }

                // The first duty load is for today.
                selectedDate = DateTools.currentTimestamp(8);

                fetchDuties();
                break;
            case "getOnDuty":

                progressDialog.dismiss();

                // The empty-list text is toggled before the adapter gets the new items.
                if (para.length() == 0) {
                    emptyText.setVisibility(View.VISIBLE);
                } else {
                    emptyText.setVisibility(View.GONE);
                }

                showDuties(para);
                break;
            case "setOnDuty":

                progressDialog.dismiss();

                // A value above 0 in the first element counts as success; otherwise the server's
                // msg from extra is shown when present, and a failure toast appears when it is
                // not.
                if (para.optJSONObject(0).optInt("value") > 0) {
                    Toast.makeText(this, "刪除成功", Toast.LENGTH_SHORT).show();
                } else {

                    if(extra.has("msg")) {
                        showAlert("提示", extra.optString("msg"));
                    } else {
                        Toast.makeText(this, "刪除失敗", Toast.LENGTH_SHORT).show();
                    }
                }

                // The date bar gets an empty date after every delete reply, whether or not the
                // delete succeeded.
                datePickerFragment.setDate("");
                break;
            case "newOnDuty":

                progressDialog.dismiss();

                // Uses the same success test as the setOnDuty branch.
                if (para.optJSONObject(0).optInt("value") > 0) {
                    Toast.makeText(this, "新增成功", Toast.LENGTH_SHORT).show();
                } else {

                    if(extra.has("msg")) {
                        showAlert("提示", extra.optString("msg"));
                    } else {
                        Toast.makeText(this, "新增失敗", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    /**
     * Lists the duty records of the chosen date; each row shows its place tag in the place's
     * color, the teacher's position and name, the place name, and a delete icon for today and
     * later dates.
     */
    public class DutyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;
        private List<JSONObject> items;

        class DutyViewHolder extends RecyclerView.ViewHolder {
            AlleTextView tagText;
            AlleTextView nameText;
            AlleTextView placeText;
            ImageView deleteButton;

            DutyViewHolder(View itemView) {
                super(itemView);

                tagText = itemView.findViewById(R.id.tagText);
                nameText = itemView.findViewById(R.id.nameText);
                placeText = itemView.findViewById(R.id.placeText);
                deleteButton = itemView.findViewById(R.id.deleteImg);
            }
        }

        public DutyAdapter(Context context, List<JSONObject> data) {
            inflater = LayoutInflater.from(context);
            items = data;
        }

        /**
         * Replaces the whole list and redraws every row; the given list is used as is.
         */
        public void setItems(List<JSONObject> list) {

            this.items = list;
            AppLog.log(tag, "list = " + list);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }


        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

            JSONObject json = items.get(position);

            DutyViewHolder dutyHolder = (DutyViewHolder) holder;

            int id = json.optInt("id");

            // Missing keys fall back to defaults: "0" for the place and teacher ids, empty text
            // for the name and date.
            String placeID = "0";
            if (json.has("pickup_place_id")) placeID = json.optString("pickup_place_id");
            String teaid = "0";
            if (json.has("teaid")) teaid = json.optString("teaid");
            String teaname = "";
            if (json.has("teaname")) teaname = json.optString("teaname");
            String date = "";
            if (json.has("date")) date = json.optString("date");

            JSONObject place;

            // A place missing from placesById is replaced by an empty object, which leaves its
            // name, subname and color empty.
            if(placesById.containsKey(placeID)) {
                place = placesById.get(placeID);
            } else {
                place = new JSONObject();
            }

            String placeName = "";
            if (place.has("name")) placeName = place.optString("name");
            String placeSubname = "";
            if (place.has("subname")) placeSubname = place.optString("subname");
            String placeColor = "";
            if (place.has("colorCode")) placeColor = place.optString("colorCode");

            // The teacher id is parsed as an int for the cache lookup; when the cache has no such
            // teacher, or the teacher has no position, the position name stays empty.
            PersonRecord teacher = TeacherCache.getInstance(PickupSettingOnDuty.this).findById(Integer.parseInt(teaid));

            String posID = null;
            String posName = "";

            if(teacher != null) posID = teacher.getPosId();
            if(posID != null) posName = PositionStore.getInstance(PickupSettingOnDuty.this).getPosName(posID);

            // The tag's outline and text both use the place's color, with a 3 pixel corner radius
            // and a 2 pixel stroke.
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(3);
            drawable.setStroke(2, Color.parseColor(placeColor));
            dutyHolder.tagText.setBackground(drawable);
            dutyHolder.tagText.setTextColor(Color.parseColor(placeColor));

            try {

                // Only today's and future duties can be deleted
                if (DateTools.daysBetween(DateTools.currentTimestamp(8), date) >= 0) {
                    dutyHolder.deleteButton.setVisibility(View.VISIBLE);
                } else {
                    dutyHolder.deleteButton.setVisibility(View.GONE);
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }

            // A one-character subname is padded with two spaces on each side, widening the tag;
            // longer subnames are shown as they are.
            if (placeSubname.length() == 1) {
                dutyHolder.tagText.setText(String.format("  %s  ", placeSubname));
            } else {
                dutyHolder.tagText.setText(placeSubname);
            }

            dutyHolder.nameText.setText(String.format("%s %s", posName, teaname));
            dutyHolder.placeText.setText(placeName);

            // Each bind attaches a new listener that carries this row's record id and a
            // confirmation message with the position, the name and the date as MM/dd.
            dutyHolder.deleteButton.setOnClickListener(new DeleteClickListener(
                    PickupSettingOnDuty.this,
                    String.format("確定刪除%s %s於%s的值班紀錄？", posName, teaname, DateTools.formatPattern(date, true, "MM/dd")),
                    id
            ));
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            // Every row uses the same item layout, so viewType is not read.
            View view = inflater.inflate(R.layout.activity_pickup_setting_on_duty_item, parent, false);

            return new DutyViewHolder(view);
        }
    }
}
