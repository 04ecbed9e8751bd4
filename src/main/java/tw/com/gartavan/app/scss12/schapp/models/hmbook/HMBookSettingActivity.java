/*
 * Screen where a school's home-book settings are loaded from the server, edited and saved back. On
 * creation it requests the year-and-class list and the saved settings. onSuccess routes each reply
 * by API name, and both replies feed populateLists, which rebuilds three flat JSONObject lists:
 * class rows under year headers, medicine years and temperature years. Inner RecyclerView adapters
 * show these lists and flip their "selected" flags in place. Confirming folds the flags back into
 * comma-separated strings in onConfirm, and saveTexts posts them together with the switch states
 * through insertText; a successful save requests the settings again. Custom medicine times live in
 * customTimes, edited through an add dialog and a delete button on each row.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.api.HomeBookApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;

/**
 * Receives API replies through ApiCallback (onSuccess, onFailure) and the confirm, cancel and
 * onReset2 actions through ActionListener.
 */
public class HMBookSettingActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {

    /**
     * Class name without its package, used as the log tag; for example "x.y.HMBookSettingActivity"
     * gives "HMBookSettingActivity".
     */
    private final String simpleName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp session;
    private ToolbarFragment topBarFragment;

    /**
     * Computed once per instance and sent as the "date" parameter of every group list request made
     * by this screen.
     */
    private final String randomKey = DateTools.currentTimestamp(8);

    /**
     * Read in initialize; saveTexts takes the school number from it, so it has to be set before
     * any save.
     */
    private AccountData accountData;

    /**
     * The expansion flags here and below are kept apart from the views' visibility, so
     * populateLists and the getText handling can reapply the expanded or collapsed state after
     * lists are rebuilt.
     */
    boolean tempListExpanded;
    /**
     * These booleans hold the values last loaded by getText and are pushed into the switches
     * there; saveTexts reads the switches themselves, so these only mirror what was loaded.
     */
    private boolean teacherPublic;
    private boolean autoTimeEnabled;
    private boolean teacherSign;
    private boolean teacherMessage;
    private boolean customTimeEnabled;
    private boolean tempTeaEnabled;
    private boolean tempParEnabled;

    private Switch publicSwitch;
    private Switch teacherSignSwitch;
    private Switch teacherMessageSwitch;
    private Switch tempTeaSwitch;
    private Switch tempParSwitch;
    private Switch autoTimeSwitch;
    private Switch customTimeSwitch;

    private RelativeLayout hmbookSpanLayout;
    private ImageView hmbookSpanIcon;
    private RelativeLayout medicineSpanLayout;
    private ImageView medicineSpanIcon;
    private RecyclerView medicineRecycler;
    private RecyclerView listRecycler;

    private RelativeLayout tempTeaLayout;
    private RelativeLayout tempParLayout;
    private RelativeLayout parMsgLayout;
    private RelativeLayout autoNotiLayout;
    private RelativeLayout medicineTimeLayout;
    private RelativeLayout medicineTimeSpanLayout;
    private ImageView medicineTimeSpanIcon;
    private RecyclerView medicineTimeRecycler;
    private RelativeLayout tempSpanLayout;
    private ImageView tempSpanIcon;
    private RecyclerView tempRecycler;
    AlleTextView medicineAddButton;

    TimeAdapter timeAdapter;

    /**
     * Raw year array from the last getHomeBook reply. The getText handling rebuilds the lists from
     * it, and until that reply arrives it is empty, so lists built from it then have no rows.
     */
    JSONArray savedYears = new JSONArray();
    /**
     * Flat list for ClassListAdapter: each year object (item_type 1) followed by its class objects
     * (item_type 0), with a "selected" flag on the class rows.
     */
    private ArrayList<JSONObject> classItems = new ArrayList<>();
    /**
     * One row per year, holding yearname, year and selected; tempYears below has the same form.
     */
    private ArrayList<JSONObject> medicineYears = new ArrayList<>();
    /**
     * Each entry holds one "time" string. TimeAdapter reads this field on every call, so a
     * replaced list is shown after notifyDataSetChanged.
     */
    private ArrayList<JSONObject> customTimes = new ArrayList<>();
    private ArrayList<JSONObject> tempYears = new ArrayList<>();

    /**
     * Comma-separated classids that are switched off, for example "B,C"; set from getText extras
     * and rebuilt by onConfirm before each save.
     */
    String disabledClasses = "";
    /**
     * Comma-separated year values with medicine enabled, for example "1,3"; tempGrades below has
     * the same form for temperature.
     */
    String medicineGrades = "";
    String tempGrades = "";

    boolean medicineListExpanded = false;
    boolean classListExpanded = false;
    boolean medicineTimeExpanded = false;

    /**
     * The order matters: timeAdapter must exist before findViews attaches it, and views and
     * listeners must be bound before the two requests whose replies write into them.
     */
    private void initialize(){

        accountData = AccountRepository.getInstance(this).getAccount();
        timeAdapter = new TimeAdapter(this);

        this.setTopBarTitle("設定");

        findViews();
        setListeners();

        // The two requests may answer in either order, and both replies call populateLists. If
        // getText answers first, its rebuild sees an empty savedYears, and the later getHomeBook
        // reply rebuilds with the strings already loaded. Either way the final lists combine the
        // loaded years with the loaded selections.
        loadGroupList();
        insertTexts();
    }

    /**
     * Rebuilds all three lists from scratch and installs new adapters, taking every selection from
     * disabledClasses, medicineGrades and tempGrades. Toggles not yet folded into those strings by
     * onConfirm are reset by this rebuild.
     */
    private void populateLists(JSONArray years) throws JSONException {

        classItems = new ArrayList<>();
        medicineYears = new ArrayList<>();
        tempYears = new ArrayList<>();

        for(int i = 0; i < years.length(); i++){

            JSONObject year = years.getJSONObject(i);
            // Header rows start with their "all" toggle off; item_type 1 makes ClassListAdapter
            // inflate the group layout for them.
            year.put("all", false);
            year.put("item_type", 1);

            classItems.add(year);

            // A year without a "cls" array adds only its header row.
            JSONArray clss =year.optJSONArray("cls");
            if(clss != null){
                for(int j = 0; j < clss.length(); j++){

                    JSONObject cls = clss.getJSONObject(j);

                    String clssid = cls.optString("classid");

                    // A class counts as enabled unless its classid is one of the entries in the
                    // comma-separated disabledClasses string. Only whole entries match. An empty
                    // string leaves every class enabled.
                    boolean selected = !("," + disabledClasses + ",").contains("," + clssid + ",");
                    cls.put("selected", selected);
                    // item_type 0 marks a class row, both for ClassListAdapter and for the
                    // collection loop in onConfirm.
                    cls.put("item_type", 0);
                    classItems.add(cls);
                }
            }

            // 穿堂課年級
            JSONObject medicineYear = new JSONObject();
            // medicineYear is a new object rather than the year itself, so its "selected" flag
            // stays separate from the class list and from the temperature list.
            medicineYear.put("yearname", year.opt("yearname"));
            medicineYear.put("year", year.opt("year"));

            // A year is selected when medicineGrades contains its value as text; for example, with
            // "1,3" year 3 is selected and year 2 is not.
            medicineYear.put("selected", medicineGrades.contains(String.valueOf(year.opt("year"))));
            medicineYears.add(medicineYear);

            // 體溫年級
            JSONObject tempYear = new JSONObject();
            tempYear.put("yearname", year.opt("yearname"));
            tempYear.put("year", year.opt("year"));

            // Same text test, this time against tempGrades.
            tempYear.put("selected", tempGrades.contains(String.valueOf(year.opt("year"))));
            tempYears.add(tempYear);
        }

        //設定課程清單的Adapter
        ClassListAdapter adapter = new ClassListAdapter(this);
        // The adapter reads classItems through the activity, so it shows the list just built.
        listRecycler.setAdapter(adapter);

        if(classListExpanded){
            listRecycler.setVisibility(View.VISIBLE);
        }else{
            listRecycler.setVisibility(View.GONE);
        }

        //設定穿堂課年級的Adapter
        MedicineYearAdapter medicineAdapter = new MedicineYearAdapter(this);
        medicineRecycler.setAdapter(medicineAdapter);

        // Visibility follows medicineListExpanded, which the header click keeps in step with the
        // list, so a rebuild leaves the section as the user last set it; the temperature list
        // below works the same way.
        if(medicineListExpanded){
            medicineRecycler.setVisibility(View.VISIBLE);
        }else{
            medicineRecycler.setVisibility(View.GONE);
        }

        //設定定時體溫年級的Adapter
        TempYearAdapter tempAdapter = new TempYearAdapter(this);
        tempRecycler.setAdapter(tempAdapter);

        if(tempListExpanded){
            tempRecycler.setVisibility(View.VISIBLE);
        }else{
            tempRecycler.setVisibility(View.GONE);
        }

    }

    private void findViews(){

        // switch1 is the site-wide switch that saveTexts sends as clm2_teacher_public.
        publicSwitch = findViewById(R.id.switch1);
        hmbookSpanLayout = findViewById(R.id.hmbookSpanLayout);
        hmbookSpanIcon = findViewById(R.id.hmbookSpanIcon);

        listRecycler = findViewById(R.id.listRecycle);
        LinearLayoutManager parLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        listRecycler.setLayoutManager(parLayoutManager);

        medicineSpanLayout = findViewById(R.id.medicineSpanLayout);
        medicineSpanIcon = findViewById(R.id.medicineSpanIcon);

        medicineRecycler = findViewById(R.id.medicineRecyclerView);
        LinearLayoutManager medicineLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        medicineRecycler.setLayoutManager(medicineLayoutManager);

        medicineTimeLayout = findViewById(R.id.medicineTimeLayout);
        medicineTimeSpanLayout = findViewById(R.id.medicineTimeSpanLayout);
        medicineTimeSpanIcon = findViewById(R.id.medicineTimeSpanIcon);

        medicineTimeRecycler = findViewById(R.id.medicineTimeRecyclerView);
        LinearLayoutManager medicineTimeLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        medicineTimeRecycler.setLayoutManager(medicineTimeLayoutManager);
        // timeAdapter must already have been created by initialize at this point.
        medicineTimeRecycler.setAdapter(timeAdapter);

        tempTeaLayout = findViewById(R.id.temp_tea_layout);
        tempParLayout = findViewById(R.id.temp_par_layout);
        tempSpanLayout = findViewById(R.id.tempSpanLayout);
        tempSpanIcon = findViewById(R.id.tempSpanIcon);

        tempRecycler = findViewById(R.id.tempRecyclerView);
        LinearLayoutManager tempTimeLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        tempRecycler.setLayoutManager(tempTimeLayoutManager);


        parMsgLayout = findViewById(R.id.parmsgLayout);
        autoNotiLayout = findViewById(R.id.auto_noti_layout);

        teacherSignSwitch = findViewById(R.id.switch4);
        teacherMessageSwitch = findViewById(R.id.switch5);
        tempTeaSwitch = findViewById(R.id.switch6);
        tempParSwitch = findViewById(R.id.switch7);
        autoTimeSwitch = findViewById(R.id.switch8);
        customTimeSwitch = findViewById(R.id.switch9);

        // Without the clm2_temperature permission, the temperature switches, header and list are
        // hidden. The getText handling checks the same key and leaves them hidden.
        if(!SchoolApp.getInstance().getPermissions().containsKey("clm2_temperature")){
            tempParLayout.setVisibility(View.GONE);
            tempTeaLayout.setVisibility(View.GONE);

            tempSpanLayout.setVisibility(View.GONE);
            tempRecycler.setVisibility(View.GONE);
        }

        medicineAddButton = findViewById(R.id.medicineAddBtn);
    }

    private void setListeners(){

        // 全站顯示開關選項
        hmbookSpanLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(listRecycler.getVisibility() == View.VISIBLE){

                    listRecycler.setVisibility(View.GONE);
                    hmbookSpanIcon.setImageResource(R.drawable.icon_chevron_right);

                }else{

                    listRecycler.setVisibility(View.VISIBLE);
                    hmbookSpanIcon.setImageResource(R.drawable.icon_chevron_down);
                }

            }
        });

        // 穿堂課開關選項
        medicineSpanLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The flag and the visibility change together, so later rebuilds restore this
                // state.
                if(medicineListExpanded){
                    medicineListExpanded = false;
                    medicineRecycler.setVisibility(View.GONE);
                    medicineSpanIcon.setImageResource(R.drawable.icon_chevron_right);

                }else{
                    medicineListExpanded = true;
                    medicineRecycler.setVisibility(View.VISIBLE);
                    medicineSpanIcon.setImageResource(R.drawable.icon_chevron_down);
                }

            }
        });
        // 定時體溫年級選項
        tempSpanLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(tempListExpanded){
                    tempListExpanded = false;

                    tempRecycler.setVisibility(View.GONE);
                    tempSpanIcon.setImageResource(R.drawable.icon_chevron_right);

                }else{
                    tempListExpanded = true;
                    tempRecycler.setVisibility(View.VISIBLE);
                    tempSpanIcon.setImageResource(R.drawable.icon_chevron_down);
                }

            }
        });

        // While the switch is on, the time header is shown and the list reopens only if it was
        // expanded before; turning the switch off hides both. The switch value itself is read
        // again by saveTexts at save time.
        customTimeSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(customTimeSwitch.isChecked()){


                    if(medicineTimeExpanded){
                        medicineTimeRecycler.setVisibility(View.VISIBLE);
                    }else{
                        medicineTimeRecycler.setVisibility(View.GONE);
                    }
                    medicineTimeSpanLayout.setVisibility(View.VISIBLE);
                }else{
                    medicineTimeRecycler.setVisibility(View.GONE);
                    medicineTimeSpanLayout.setVisibility(View.GONE);
                }
            }
        });

        medicineTimeSpanLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is what the custom time switch and the getText handling consult when
                // they show the list again.
                if(medicineTimeExpanded){
                    medicineTimeExpanded = false;

                    medicineTimeRecycler.setVisibility(View.GONE);
                    medicineTimeSpanIcon.setImageResource(R.drawable.icon_chevron_right);
                }else{
                    medicineTimeExpanded = true;

                    medicineTimeRecycler.setVisibility(View.VISIBLE);
                    medicineTimeSpanIcon.setImageResource(R.drawable.icon_chevron_down);
                }

            }
        });

        // Opens the dialog that appends a custom time to customTimes.
        medicineAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddTimeDialog();
            }
        });
    }

    /**
     * Adds the toolbar fragment the first time and replaces it on later calls, so repeated calls
     * never stack two fragments in modeltopLayout.
     */
    private void setTopBarTitle(String title){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {

            topBarFragment = ToolbarFragment.newInstance(title, 61);
            fragmentTransaction.add(R.id.modeltopLayout, topBarFragment);
            fragmentTransaction.commit();

        } else {

            topBarFragment = ToolbarFragment.newInstance(title, 61);
            fragmentTransaction.replace(R.id.modeltopLayout, topBarFragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * Builds the dialog from its own layout, with custom confirm and cancel views; the window
     * background is made transparent so only the layout's own drawing shows.
     */
    private void showAddTimeDialog(){
        View addTimeDialogView = LayoutInflater.from(HMBookSettingActivity.this).inflate(R.layout.dialog_hmbook_setting_time, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(HMBookSettingActivity.this);
        dialogBuilder.setView(addTimeDialogView);

        EditText memoEdit = addTimeDialogView.findViewById(R.id.memoEdit);
        ConstraintLayout cancelBtn = addTimeDialogView.findViewById(R.id.cancelBtn);
        ConstraintLayout confirmBtn = addTimeDialogView.findViewById(R.id.confirmBtn);
        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));;
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When isRapidClick() reports true, the tap is dropped and the dialog stays open.
                if (SchoolApp.getInstance().isRapidClick()) {
                    return;
                }
                JSONObject item = new JSONObject();
                try {
                    // The text is stored exactly as typed, so an empty field adds an entry with an
                    // empty time. A new time reaches the server only when the settings are
                    // confirmed with the custom time switch on.
                    item.put("time", memoEdit.getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                customTimes.add(item);
                timeAdapter.notifyDataSetChanged();
                alertDialog.dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();

    }

    @Override
    public void onCancel() {
        // Closes the screen without saving; the back key and onReset2 route here as well.
        finish();
    }

    @Override
    public void onConfirm() {

        disabledClasses = "";

        //get class settings
        for(int i = 0; i < classItems.size(); i++){
            JSONObject cls = classItems.get(i);
            int itemType = cls.optInt("item_type");

            if(itemType == 0){
                boolean selected = cls.optBoolean("selected");

                if(!selected){
                    String clssid = cls.optString("classid");
                    disabledClasses = disabledClasses.concat(",").concat(clssid);
                }
            }
        }

        AppLog.log(simpleName, "clss = " + disabledClasses);
        if(disabledClasses.startsWith(",")){
            disabledClasses = disabledClasses.substring(1);
        }
        AppLog.log(simpleName, "clss = " + disabledClasses);

        //get mediicine grade
        medicineGrades = "";
        // Unlike classes, the selected years are collected here: years 1 and 3 checked give
        // ",1,3", trimmed to "1,3", and none checked gives "".
        for(int i = 0; i < medicineYears.size(); i++){
            JSONObject year = medicineYears.get(i);
            boolean selected = year.optBoolean("selected");

            if(selected){
                String sYear = year.optString("year");
                medicineGrades = medicineGrades.concat(",").concat(sYear);
            }
        }
        if(medicineGrades.startsWith(",")){
            medicineGrades = medicineGrades.substring(1);
        }

        //get temp grade
        tempGrades = "";
        for(int i = 0; i < tempYears.size(); i++){
            JSONObject year = tempYears.get(i);
            boolean selected = year.optBoolean("selected");

            if(selected){
                String sYear = year.optString("year");
                tempGrades = tempGrades.concat(",").concat(sYear);
            }
        }
        if(tempGrades.startsWith(",")){
            tempGrades = tempGrades.substring(1);
        }

        // saveTexts must run after the strings are rebuilt, because it sends them as they stand.
        saveTexts();
    }

    @Override
    public void onReset2() {
        onCancel();
    }

    @Override
    public void onFailure(JSONObject errorObj, String apiName) {
        // Shows the server's "message" if present, otherwise the generic error string; any
        // exception while building the dialog is only printed.
        try {
            String errorText;

            if (errorObj.has("message")) {
                errorText = errorObj.getString("message");
            } else {
                errorText = getString(R.string.unkoown_error);
            }

            // Keeps only the text after the first colon: "E01:Timeout" shows "Timeout". Without a
            // colon, indexOf gives -1 and substring(0) keeps the whole text.
            int index =errorText.indexOf(":");
            errorText =errorText.substring(index+1);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(errorText)
                    .setPositiveButton(R.string.confirm, null)
                    .show();

            if ("getText".equals(apiName)) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = SchoolApp.getInstance();
        session.registerActivity(this);

        // The layout must be set before initialize, because findViews looks up its views in it.
        setContentView(R.layout.models_hm_book_setting);


        initialize();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back key event closes the screen; repeat events from a held key go to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSuccess(JSONArray resultArray, String apiName, JSONObject extras) throws JSONException {
        AppLog.log(simpleName, "ApiName = " + apiName +  " para = " +  resultArray + " extra = " + extras);
        switch (apiName) {
            case "getHomeBook": {

                //get class list

                savedYears = resultArray;
                populateLists(resultArray);
                break;
            }
            case "insertText": {
                // After a save the settings are requested again, so the screen redraws from what
                // the server returns; the toast reports the save.
                insertTexts();
                Toast.makeText(this, "儲存成功", Toast.LENGTH_LONG).show();
                break;
            }
            case "getText": {

                // optBoolean yields false for a missing key, so an absent setting shows its switch
                // off.
                teacherPublic = extras.optBoolean("clm2_teacher_public");
                // optString yields "" for a missing key, which leaves every class enabled and no
                // year selected in the rebuild below.
                disabledClasses = extras.optString("clm2_disable_bascls");
                medicineGrades = extras.optString("medicine_enable_grade");
                tempGrades = extras.optString("temp_enable_grade");

                publicSwitch.setChecked(teacherPublic);

                // Rebuilds with the strings just loaded; if getHomeBook has not answered yet,
                // savedYears is empty, and that reply rebuilds the lists later.
                populateLists(this.savedYears);

                // The medicine section appears only when the server sent this key, even if its
                // value is empty.
                if(extras.has("medicine_enable_grade")){
                    medicineSpanLayout.setVisibility(View.VISIBLE);

                    if(medicineListExpanded){
                        medicineRecycler.setVisibility(View.VISIBLE);
                    }else{
                        medicineRecycler.setVisibility(View.GONE);
                    }
                }else{
                    medicineSpanLayout.setVisibility(View.GONE);
                    medicineRecycler.setVisibility(View.GONE);
                }

                if(SchoolApp.getInstance().getPermissions().containsKey("clm2_temperature")){
                    // Checked only under the temperature permission; without it, the views hidden
                    // in findViews stay hidden.
                    if(extras.has("temp_enable_grade")){
                        tempSpanLayout.setVisibility(View.VISIBLE);

                        if(tempListExpanded){
                            tempRecycler.setVisibility(View.VISIBLE);
                        }else{
                            tempRecycler.setVisibility(View.GONE);
                        }
                    }else{
                        tempSpanLayout.setVisibility(View.GONE);
                        tempRecycler.setVisibility(View.GONE);
                    }

                }

                // The auto notification row appears only when the key is present, whatever its
                // value.
                if(extras.has("clm2_teacher_auto_time")){
                    // 自動傳送通知
                    autoNotiLayout.setVisibility(View.VISIBLE);
                }else{
                    autoNotiLayout.setVisibility(View.GONE);
                }


                teacherSign = extras.optBoolean("clm2_teacher_sign");
                teacherSignSwitch.setChecked(teacherSign);

                teacherMessage = extras.optBoolean("clm2_teacher_message");
                teacherMessageSwitch.setChecked(teacherMessage);

                tempTeaEnabled = extras.optBoolean("clm2_temp_tea_enable");
                tempTeaSwitch.setChecked(tempTeaEnabled);

                tempParEnabled = extras.optBoolean("clm2_temp_par_enable");
                tempParSwitch.setChecked(tempParEnabled);


                autoTimeEnabled= extras.optBoolean("clm2_teacher_auto_time");
                autoTimeSwitch.setChecked(autoTimeEnabled);

                customTimeEnabled= extras.optBoolean("medicine_custom_time_enable");
                customTimeSwitch.setChecked(customTimeEnabled);

                //  自訂時間
                String mCustomTimes = extras.optString("medicine_custom_times");

                // String.split drops trailing empty strings but returns one empty string for empty
                // input: "08:00,12:30" gives two rows, while "" gives one row with an empty time.
                String[] times = mCustomTimes.split(",");

                customTimes = new ArrayList<>();
                for(int i = 0; i < times.length; i++){
                    String time = times[i];
                    JSONObject item = new JSONObject();
                    item.put("time", time);
                    customTimes.add(item);
                }

                // Needed because customTimes now refers to a new list.
                timeAdapter.notifyDataSetChanged();

                // 自訂穿堂給藥時間
                if(customTimeEnabled){
                    medicineTimeSpanLayout.setVisibility(View.VISIBLE);

                    if(medicineTimeExpanded){
                        medicineTimeRecycler.setVisibility(View.VISIBLE);
                    }else{
                        medicineTimeRecycler.setVisibility(View.GONE);
                    }

                }else{
                    medicineTimeSpanLayout.setVisibility(View.GONE);
                    medicineTimeRecycler.setVisibility(View.GONE);

                }


                break;
            }

        }
    }

    //取得Group List
    protected void loadGroupList() {
        // Requests the year and class list with method getGroupList and the per-instance
        // randomKey; exceptions while building or sending are only printed.
        JSONObject params = new JSONObject();

        try {
            params.put("method", "getGroupList");
            params.put("date",randomKey);

            HomeBookApi api = new HomeBookApi(this);
            api.getHomeBook(session.getTargetUrlBase(), params, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void insertTexts() {
        // Requests the saved settings through HomeBookApi.getText with empty params; it runs at
        // start and again after each successful save.
        JSONObject params = new JSONObject();

        try {

            HomeBookApi api = new HomeBookApi(this);
            api.getText(session.getTargetUrlBase(), params, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void saveTexts(){

        // Posts every setting as a {text_title, text_content} pair inside "texts". Switches are
        // sent as "1" or "0", read from the views at this moment, and the three selection strings
        // have to be rebuilt by onConfirm beforehand.
        JSONObject params = new JSONObject();
        try {
            JSONArray texts = new JSONArray();
            JSONObject item = new JSONObject();
            JSONObject disabledClassesItem = new JSONObject();
            JSONObject medicineGradesItem = new JSONObject();
            JSONObject tempGradesItem = new JSONObject();
            JSONObject teacherSignItem = new JSONObject();
            JSONObject teacherMessageItem = new JSONObject();
            JSONObject tempTeaItem = new JSONObject();
            JSONObject tempParItem = new JSONObject();

            // 全站開關
            item.put("text_content", publicSwitch.isChecked() ? "1" : "0");
            item.put("text_title", "clm2_teacher_public");
            texts.put(item);

            // 聯絡簿
            disabledClassesItem.put("text_content", disabledClasses);
            disabledClassesItem.put("text_title", "clm2_disable_bascls");
            texts.put(disabledClassesItem);

            // 穿堂課
            medicineGradesItem.put("text_content", medicineGrades);
            medicineGradesItem.put("text_title", "medicine_enable_grade");
            texts.put(medicineGradesItem);

            // 定時體溫
            tempGradesItem.put("text_content", tempGrades);
            tempGradesItem.put("text_title", "temp_enable_grade");
            texts.put(tempGradesItem);

            // 教師簽到
            teacherSignItem.put("text_content", teacherSignSwitch.isChecked() ? "1" : "0");
            teacherSignItem.put("text_title", "clm2_teacher_sign");
            texts.put(teacherSignItem);

            teacherMessageItem.put("text_content", teacherMessageSwitch.isChecked() ? "1" : "0");
            teacherMessageItem.put("text_title", "clm2_teacher_message");
            texts.put(teacherMessageItem);

            tempTeaItem.put("text_content", tempTeaSwitch.isChecked() ? "1" : "0");
            tempTeaItem.put("text_title", "clm2_temp_tea_enable");
            texts.put(tempTeaItem);

            tempParItem.put("text_content", tempParSwitch.isChecked() ? "1" : "0");
            tempParItem.put("text_title", "clm2_temp_par_enable");
            texts.put(tempParItem);

            // 自動傳送
            JSONObject autoTimeItem = new JSONObject();
            autoTimeItem.put("text_content", autoTimeSwitch.isChecked() ? "1" : "0");
            autoTimeItem.put("text_title", "clm2_teacher_auto_time");
            // Only this entry carries text_content_1, the school number from the account
            // data.
            autoTimeItem.put("text_content_1", accountData.getSchno());
            texts.put(autoTimeItem);

            // 自訂時間
            JSONObject customTimeEnableItem = new JSONObject();
            customTimeEnableItem.put("text_content", customTimeSwitch.isChecked() ? "1" : "0");
            customTimeEnableItem.put("text_title", "medicine_custom_time_enable");
            texts.put(customTimeEnableItem);

            // The custom times entry is sent only while the switch is on. Times are joined with
            // commas: "08:00" and "12:30" give "08:00,12:30", and an empty list gives "".
            if(customTimeSwitch.isChecked()){
                String customTimeText = "";

                for(int i = 0; i < customTimes.size(); i++){
                    JSONObject time = customTimes.get(i);
                    String timeStr = time.optString("time");
                    // The first time starts the string, so no leading comma appears.
                    if(customTimeText.isEmpty()){
                        customTimeText = timeStr;
                    }else{
                        customTimeText = String.format("%s,%s", customTimeText, timeStr);
                    }
                }

                JSONObject customTimesItem = new JSONObject();
                customTimesItem.put("text_content", customTimeText);
                customTimesItem.put("text_title", "medicine_custom_times");
                texts.put(customTimesItem);
            }



            params.put("texts", texts);

            HomeBookApi api = new HomeBookApi(this);
            api.insertText(session.getTargetUrlBase(), params, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows customTimes with a delete button on each row; it holds no data of its own and reads
     * the activity's current list.
     */
    public class TimeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;

        public TimeAdapter(Context context) {

            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return customTimes.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

            JSONObject course = customTimes.get(position);
            TimeHolder timeHolder = ((TimeHolder) holder);

            String streetCode = course.optString("time");

            timeHolder.nameText.setText(streetCode);

            timeHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the row at the position bound here and redraws; notifyDataSetChanged
                    // rebinds every row, so each delete button is bound to its current position
                    // again.
                    customTimes.remove(position);
                    timeAdapter.notifyDataSetChanged();
                }
            });

        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            View itemView;
            itemView = inflater.inflate(R.layout.models_hmbook_setting_time_item, parent, false);
            return new HMBookSettingActivity.TimeAdapter.TimeHolder(itemView);


        }

        class TimeHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            AlleTextView nameText;
            AlleTextView deleteButton;

            TimeHolder(@NonNull View view) {
                super(view);

                layout = view.findViewById(R.id.layout);
                nameText = view.findViewById(R.id.nameText);
                deleteButton = view.findViewById(R.id.delBtn);
            }
        }
    }

    /**
     * Two view types over classItems: year headers (1), each with an all button, and class rows
     * (0), each with a checkbox.
     */
    public class ClassListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;

        public ClassListAdapter(Context context) {

            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return classItems.size();
        }

        /**
         * Falls back to 0, a class row, when item_type is missing or unreadable.
         */
        @Override
        public int getItemViewType(int position) {
            try {
                JSONObject item = classItems.get(position);

                if(item.has("item_type")){
                    return item.getInt("item_type");
                }else{
                    return 0;
                }

            } catch (JSONException e){
                e.printStackTrace();
            }

            return 0;

        }


        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

            int itemType = getItemViewType(position);

            JSONObject rowItem = classItems.get(position);

            // The holder cast matches because onCreateViewHolder inflated it for the same view
            // type.
            if(itemType == 1){

                GroupHolder groupHolder = ((ClassListAdapter.GroupHolder) holder);

                String yearname = rowItem.optString("yearname");

                groupHolder.titleText.setText(yearname);
            }else if(itemType == 0){

                ClassHolder classHolder = ((ClassListAdapter.ClassHolder) holder);

                String classname = rowItem.optString("classname");
                boolean selected = rowItem.optBoolean("selected");
                classHolder.nameText.setText(classname);
                classHolder.selectCheck.setChecked(selected);
                // The checkbox label shows 開啟 or 關閉 from the stored flag, so it updates on the
                // rebind after each toggle.
                classHolder.selectCheck.setText(selected ? "開啟" : "關閉");
            }



        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            View itemView;

            // View type 1 gets the group layout; every other value, 0 included, gets the class row
            // layout.
            if(viewType == 1){
                itemView = inflater.inflate(R.layout.models_hmbook_setting_group_item, parent, false);
                return new ClassListAdapter.GroupHolder(itemView);
            }else{
                itemView = inflater.inflate(R.layout.models_hmbook_setting_list_item, parent, false);
                return new ClassListAdapter.ClassHolder(itemView);
            }


        }

        class GroupHolder extends RecyclerView.ViewHolder {
            AlleTextView allButton;
            AlleTextView titleText;

            GroupHolder(@NonNull View view) {
                super(view);
                titleText = view.findViewById(R.id.titleText);
                allButton = view.findViewById(R.id.allBtn);

                allButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition is negative when the row is no longer bound to a
                        // position, so such taps are ignored.
                        int pos = getAdapterPosition();
                        if (pos < 0) return;

                        JSONObject item = classItems.get(pos);
                        String year = item.optString("year");

                        // Each tap flips the header's own "all" flag and applies that value to its
                        // classes. Taps therefore alternate between all on and all off, whatever
                        // the individual checkboxes show.
                        boolean isAll = item.optBoolean("all");
                        isAll = !isAll;
                        try {
                            item.put("all", isAll);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        for(int i = 0; i < classItems.size(); i++){

                            JSONObject data = classItems.get(i);
                            String clssid = data.optString("classid");
                            int itemType = data.optInt("item_type");

                            // A class belongs to the year when its classid starts with the year
                            // value; for example, year "1" sets classid "101". Header rows are
                            // skipped by their item_type.
                            if(itemType == 0 && clssid.startsWith(year)){
                                try {
                                    data.put("selected", isAll);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        notifyDataSetChanged();
                    }
                });
            }
        }

        class ClassHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            CheckBox selectCheck;
            AlleTextView nameText;

            ClassHolder(@NonNull View view) {
                super(view);

                layout = view.findViewById(R.id.layout);
                nameText = view.findViewById(R.id.nameText);
                selectCheck = view.findViewById(R.id.selectCheck);

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                         // A tap anywhere on the row goes to the checkbox, so the checkbox handler
                         // alone does the toggle.
                         selectCheck.performClick();
                    }
                });

                selectCheck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = getAdapterPosition();
                        if (pos < 0) return;

                        JSONObject course = classItems.get(pos);
                        try {
                            // Flips the stored flag, and the redraw then syncs the checkbox and
                            // its label to it. The saved string is rebuilt only in onConfirm.
                            course.put("selected", !course.optBoolean("selected"));
                        } catch (JSONException e){
                            e.printStackTrace();
                        }

                        notifyDataSetChanged();
                    }

                });
            }
        }
    }

    /**
     * One checkbox row per entry of medicineYears; its selections become medicineGrades in
     * onConfirm.
     */
    public class MedicineYearAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;

        public MedicineYearAdapter(Context context) {

            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return medicineYears.size();
        }


        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {


            JSONObject rowItem = medicineYears.get(position);

            MedicineYearHolder groupHolder = ((MedicineYearAdapter.MedicineYearHolder) holder);

            String nameText = rowItem.optString("yearname");
            boolean selected = rowItem.optBoolean("selected");

            groupHolder.nameText.setText(nameText);
            groupHolder.selectCheck.setChecked(selected);
            groupHolder.selectCheck.setText(selected ? "開啟" : "關閉");
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            View itemView;

            itemView = inflater.inflate(R.layout.models_hmbook_setting_year_item, parent, false);
            return new MedicineYearHolder(itemView);

        }

        class MedicineYearHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            CheckBox selectCheck;
            AlleTextView nameText;

            MedicineYearHolder(@NonNull View view) {
                super(view);

                layout = view.findViewById(R.id.layout);
                nameText = view.findViewById(R.id.nameText);
                selectCheck = view.findViewById(R.id.selectCheck);

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectCheck.performClick();
                        // performClick already redraws through the checkbox handler, so this call
                        // redraws a second time.
                        notifyDataSetChanged();
                    }
                });

                selectCheck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = getAdapterPosition();
                        // Same negative-position guard as in ClassHolder.
                        if (pos < 0) return;

                        JSONObject course = medicineYears.get(pos);
                        try {
                            course.put("selected", !course.optBoolean("selected"));
                        } catch (JSONException e){
                            e.printStackTrace();
                        }

                        notifyDataSetChanged();
                    }

                });
            }
        }
    }

    /**
     * Same rows and toggling as MedicineYearAdapter, but over tempYears, whose selections become
     * tempGrades in onConfirm.
     */
    public class TempYearAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;

        public TempYearAdapter(Context context) {

            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return tempYears.size();
        }


        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {


            JSONObject rowItem = tempYears.get(position);

            TempYearHolder groupHolder = ((TempYearAdapter.TempYearHolder) holder);

            String nameText = rowItem.optString("yearname");
            boolean selected = rowItem.optBoolean("selected");

            groupHolder.nameText.setText(nameText);
            groupHolder.selectCheck.setChecked(selected);
            groupHolder.selectCheck.setText(selected ? "開啟" : "關閉");
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            View itemView;

            itemView = inflater.inflate(R.layout.models_hmbook_setting_year_item, parent, false);
            return new TempYearHolder(itemView);

        }

        class TempYearHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            CheckBox selectCheck;
            AlleTextView nameText;

            TempYearHolder(@NonNull View view) {
                super(view);

                layout = view.findViewById(R.id.layout);
                nameText = view.findViewById(R.id.nameText);
                selectCheck = view.findViewById(R.id.selectCheck);

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectCheck.performClick();
                        notifyDataSetChanged();
                    }
                });

                selectCheck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = getAdapterPosition();
                        if (pos < 0) return;

                        JSONObject course = tempYears.get(pos);
                        try {
                            // Flips the stored flag; the redraw then updates the checkbox and its
                            // 開啟 or 關閉 label.
                            course.put("selected", !course.optBoolean("selected"));
                        } catch (JSONException e){
                            e.printStackTrace();
                        }

                        notifyDataSetChanged();
                    }

                });
            }
        }
    }
}
