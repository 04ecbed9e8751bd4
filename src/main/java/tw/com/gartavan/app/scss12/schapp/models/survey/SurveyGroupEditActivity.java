/*
 * Edits a named group of survey recipients, in either a create mode or an edit mode. On start,
 * init reads the edit flag, takes the existing group from the app-wide profile in edit mode, and
 * asks SurveyApi for the option lists. onSuccess then hands the "getOption" reply to parseOptions,
 * which fills each ordered list and its value-keyed map and rebuilds the group's saved members as
 * display rows in personList. The add dialog shows one radio button per role, and the role's
 * sub_option string decides which spinners appear; the chosen entries are appended to personList,
 * which PersonListAdapter shows with a delete button on each row. Confirm sends the name and the
 * stripped member list through insertSurveyGroup, and its success reply sets RESULT_OK and
 * finishes the screen.
 */
package tw.com.gartavan.app.scss12.schapp.models.survey;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.askjeffreyliu.flexboxradiogroup.FlexBoxSingleCheckableGroup;

import app.api.SurveyApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.TabSelectListener;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class SurveyGroupEditActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, TabSelectListener {
    /**
     * Logging tag made of the class's simple name: everything after the last dot, so
     * "a.b.SurveyGroupEditActivity" becomes "SurveyGroupEditActivity".
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".")+1);
    private RecyclerView recyclerView;
    private PersonListAdapter adapter;
    private EditText nameEdit;
    private CardView addBtn, cancelBtn, confirmBtn;
    private boolean isEdit;
    private AccountData accountData;
    /**
     * Starts empty so that, in create mode, optString("group_name") and optJSONArray("sendto")
     * give "" and null and nothing is preloaded.
     */
    private JSONObject groupData = new JSONObject();
    private String groupUuid = "";
    /**
     * Each list keeps the server's order, so a spinner position equals the list index. The
     * matching map below keys the same objects by "value", for looking up names while restoring
     * saved members.
     */
    private final ArrayList<JSONObject> posList = new ArrayList<>();
    private final ArrayList<JSONObject> gradeList = new ArrayList<>();
    private final ArrayList<JSONObject> extraList = new ArrayList<>();
    /**
     * The group's members as mutable JSON rows. The dialog, the restore step, the row delete
     * button and submitGroup all read or change this one list, and the adapter shows it directly.
     */
    private final ArrayList<JSONObject> personList = new ArrayList<>();
    private final ArrayList<JSONObject> areaList = new ArrayList<>();
    private final ArrayList<JSONObject> cityList = new ArrayList<>();
    private final ArrayList<JSONObject> schtypeList = new ArrayList<>();
    private final ArrayList<JSONObject> schoolList = new ArrayList<>();
    private final ArrayList<JSONObject> clsstdList = new ArrayList<>();
    /**
     * Radio buttons in the add dialog get their index here as their id, so a checked id maps
     * straight back to a role object.
     */
    private JSONArray roleList = new JSONArray();

    private final HashMap<String, JSONObject> roleMap = new HashMap<>();
    private final HashMap<String, JSONObject> schoolMap = new HashMap<>();
    private final HashMap<String, JSONObject> posMap = new HashMap<>();
    private final HashMap<String, JSONObject> gradeMap = new HashMap<>();
    private final HashMap<String, JSONObject> areaMap = new HashMap<>();
    /**
     * City and class-student entries are keyed by int, while the other maps use string keys.
     */
    private final HashMap<Integer, JSONObject> cityMap = new HashMap<>();
    private final HashMap<String, JSONObject> schtypeMap = new HashMap<>();
    private final HashMap<Integer, JSONObject> clsstdMap = new HashMap<>();

    private ProgressDialog progressDialog;

    // 讀取 intent
    private void readIntentExtras(){
        Intent intent = getIntent();
        // The assignment inside the condition both stores the edit flag and branches on it; a
        // missing extra means create mode.
        if(isEdit = intent.getBooleanExtra("isedit",false)){
            // In edit mode the group being edited is read from SchoolApp's user profile, not from
            // the intent, so it must be placed there before this screen starts.
            groupData = SchoolApp.getInstance().getUserProfile();
            groupUuid = groupData.optString("uuid");
        }
    }

    private void init(){
        // The order matters: the adapter must exist before bindViews attaches it, and
        // readIntentExtras must run before showTopFragment (its title depends on isEdit) and
        // before the name is filled in. loadOptions is asynchronous, and its reply later reads
        // groupData.
        accountData = AccountRepository.getInstance(this).getAccount();
        adapter = new PersonListAdapter(this);
        readIntentExtras();
        bindViews();
        showTopFragment();
        bindListeners();
        loadOptions();
        nameEdit.setText(groupData.optString("group_name"));
    }


    private void bindViews(){
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        nameEdit = findViewById(R.id.nameEdit);
        addBtn = findViewById(R.id.addBtn);
        cancelBtn = findViewById(R.id.cancelBtn);
        confirmBtn = findViewById(R.id.confirmBtn);
    }


    private void bindListeners(){
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    showAddPersonDialog();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitGroup();
            }
        });
    }

    /**
     * Builds the spinner's labels in the same order as the list, which lets the add handler turn
     * getSelectedItemPosition() back into list.get(position). setAdapter also resets the selection
     * to the first item.
     */
    private void populateSpinner(ArrayList<JSONObject> list, Spinner spinner){
        String[] namelist = new String[list.size()];
        for (int i=0; i<list.size(); i++){
            // A missing "name" gives "", so that entry shows as a blank row rather than being
            // skipped.
            namelist[i] = new String(list.get(i).optString("name"));
        }
        ArrayAdapter spAdapter = new ArrayAdapter(SurveyGroupEditActivity.this, R.layout.spinner_item2, namelist);
        spinner.setAdapter(spAdapter);
    }


    // 單位下拉選單 選項
    private void parseOptions(JSONObject jsonObject) throws JSONException {
        // A missing key is treated as an empty array, so that category simply has no options.
        JSONArray positions = jsonObject.has("schpos_list") ? jsonObject.optJSONArray("schpos_list") : new JSONArray();
        for (int i=0; i<positions.length(); i++){
            JSONObject obj = positions.getJSONObject(i);
            String key = obj.optString("value");
            // The entry with an empty value is the catch-all choice. Only its display name
            // changes; it stays at its server position so spinner indexes stay in line with the
            // list.
            if(key.equals("")){
                obj.put("name", "全部職別");
            }
            posMap.put(key, obj);
            posList.add(obj);
        }

        JSONArray grade = jsonObject.has("grade_list") ? jsonObject.optJSONArray("grade_list") : new JSONArray();
        for (int i=0; i<grade.length(); i++){
            JSONObject obj = grade.getJSONObject(i);
            String key = obj.optString("value");
            if(key.equals("")){
                obj.put("name", "全部年級");
            }
            gradeMap.put(key, obj);
            gradeList.add(obj);
        }


        // Roles get no catch-all renaming and no list copy: roleList itself backs both the radio
        // buttons and the index lookups.
        roleList = jsonObject.has("role_list") ? jsonObject.optJSONArray("role_list") : new JSONArray();
        for (int i=0; i<roleList.length(); i++){
            JSONObject obj = roleList.getJSONObject(i);
            String key = obj.optString("value");
            roleMap.put(key, obj);
        }
        JSONArray schoolData = jsonObject.optJSONArray("school_list");
        if (schoolData != null){
            for (int i=0; i< schoolData.length(); i++){
                JSONObject obj = schoolData.getJSONObject(i);
                String key = obj.optString("value");
                if(key.equals("")){
                    obj.put("name", "全部學校");
                }
                schoolMap.put(key, obj);
                schoolList.add(obj);
            }
        }

        JSONArray areaData = jsonObject.optJSONArray("area_list");
        if (areaData != null){
            for (int i=0; i<areaData.length(); i++){
                JSONObject obj = areaData.getJSONObject(i);
                String key = obj.optString("value");
                if(key.equals("")){
                    obj.put("name", "全部行政區");
                }
                areaMap.put(key, obj);
                areaList.add(obj);
            }
        }

        JSONArray cityData = jsonObject.optJSONArray("city_list");
        if (cityData != null){
            for (int i=0; i< cityData.length(); i++){
                JSONObject obj = cityData.getJSONObject(i);
                // City values are ints. The catch-all is found by its name rather than its value
                // and forced to key 0, which the later checks for a key above 0 treat as "no
                // city".
                int key = obj.optInt("value");
                if(obj.optString("name").equals("全部")){
                    obj.put("name", "全部鄉鎮市");
                    key = 0;
                }
                cityMap.put(key, obj);
                cityList.add(obj);
            }
        }

        JSONArray schtypeData = jsonObject.optJSONArray("schtype_list");
        if (schtypeData != null){
            for (int i=0; i< schtypeData.length(); i++){
                JSONObject obj = schtypeData.getJSONObject(i);
                String key = obj.optString("value");
                if(key.equals("")){
                    obj.put("name", "全部學制");
                }
                schtypeMap.put(key, obj);
                schtypeList.add(obj);
            }
        }

        JSONArray clsstdData = jsonObject.optJSONArray("clsstd_list");
        if (clsstdData != null){
            for (int i=0; i< clsstdData.length(); i++){
                JSONObject obj = clsstdData.getJSONObject(i);
                // As with cities, the entry named 全部 is stored under key 0 and so never matches a
                // stdid above 0; its name is written back unchanged.
                int key = obj.optInt("value");
                if(obj.optString("name").equals("全部")){
                    obj.put("name", "全部");
                    key = 0;
                }
                clsstdMap.put(key, obj);
                clsstdList.add(obj);
            }
        }


        // Restoring saved members happens here, not in init, because turning their stored values
        // into display names needs the maps filled just above.
        JSONArray groupSendTo = groupData.optJSONArray("sendto");
        if (groupSendTo != null) {
            for (int i = 0; i < groupSendTo.length(); i++) {
                try {
                    JSONObject obj = groupSendTo.getJSONObject(i);
                    // Copies the member through its JSON text, so the name fields added below go
                    // into a new object and not into groupData's own array.
                    JSONObject personParam = new JSONObject(obj.toString());
                    String role = obj.optString("role");


                    // An unknown role leaves role_name unset and subOption empty, so none of the
                    // name lookups below run, but the row is still added.
                    JSONObject roleObj = roleMap.get(role);
                    String subOption = "";
                    if(roleObj!=null){
                        personParam.put("role_name", roleObj.optString("name"));
                        subOption = roleObj.optString("sub_option");
                    }

                    // contains is a substring test on the role's sub_option string; each category
                    // below is looked up only when its word appears there.
                    if (subOption.contains("school")){
                        String schno = obj.optString("schno");
                        if(schno.length()>0){
                            JSONObject o = schoolMap.get(schno);
                            if(o!=null)
                                personParam.put("school_name", o.optString("name"));
                        }
                    }


                    if (subOption.contains("area")){
                        String area_no = obj.optString("area");
                        if(area_no.length()>0){
                            JSONObject o = areaMap.get(area_no);
                            if(o!=null)
                                personParam.put("area_name", o.optString("name"));
                        }
                    }


                    if (subOption.contains("city")){
                        int cityKey = obj.optInt("city_id");
                        // A city id of 0 or missing means the catch-all or no city, so no name is
                        // added.
                        if(cityKey>0){
                            JSONObject o = cityMap.get(cityKey);
                            if(o!=null)
                                personParam.put("city_name", o.optString("name"));
                        }
                    }


                    if (subOption.contains("schtype")){
                        String schtype = obj.optString("schtype");
                        if(schtype.length()>0){
                            JSONObject o = schtypeMap.get(schtype);
                            if(o!=null)
                                personParam.put("schtype_name", o.optString("name"));
                        }
                    }


                    if (subOption.contains("schpos")){
                        String posId = obj.optString("pos_id");
                        if(posId.length()>0){
                            JSONObject o = posMap.get(posId);
                            if(o!=null)
                                personParam.put("schpos_name", o.optString("name"));
                        }
                    }


                    if (subOption.contains("grade")){
                        String gradeValue = obj.optString("grade");
                        if(gradeValue.length()>0){
                            JSONObject o = gradeMap.get(gradeValue);
                            if(o!=null)
                                personParam.put("grade_name", o.optString("name"));
                        }
                    }


                    if (subOption.contains("clsstd")){
                        int stdid = obj.optInt("stdid");
                        if(stdid>0){
                            JSONObject o = clsstdMap.get(stdid);
                            if(o!=null)
                                personParam.put("std_name", o.optString("name"));
                        }
                    }


                    // Each saved member becomes a row even if some lookups failed; a JSONException
                    // on one member skips only that member.
                    personList.add(personParam);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            AppLog.debug(tag, "personList = " + personList);
            // One refresh after all rows are added; it runs only when the saved group has a sendto
            // array.
            adapter.notifyDataSetChanged();
        }

    }


    /**
     * Both branches create a fresh toolbar fragment; an existing one, for example after
     * recreation, is replaced rather than kept.
     */
    private void showTopFragment(){
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment topFragment = fm.findFragmentById(R.id.modeltopLayout);
        String title = isEdit ? "編輯常用群組" : "新增常用群組";

        if(topFragment == null){
            topFragment = ToolbarFragment.newInstance(title, 1);
            ft.add(R.id.modeltopLayout, topFragment);
            ft.commitAllowingStateLoss();
        }else{
            topFragment = ToolbarFragment.newInstance(title, 1);
            ft.replace(R.id.modeltopLayout, topFragment);
            ft.commitAllowingStateLoss();
        }
    }

    private void showAddPersonDialog() throws JSONException {
        // Returns early without a dialog when SchoolApp reports a rapid repeat click, so a double
        // tap opens only one dialog.
        if(SchoolApp.getInstance().isRapidClick())
            return;
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_app_channel_edit_person,null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);

        ImageView closeBtn = dialogView.findViewById(R.id.closeBtn);
        FlexBoxSingleCheckableGroup radioGroup = dialogView.findViewById(R.id.radioGroup);
        for(int i=0; i<roleList.length(); i++){
            String name = roleList.getJSONObject(i).optString("name");
            RadioButton radioBtn = new RadioButton(this);
            radioBtn.setTextColor(Color.parseColor("#00586e"));

            radioBtn.setText(name);
            // The id is the role's index in roleList; the checked-change and add handlers both
            // depend on this.
            radioBtn.setId(i);
            radioGroup.addView(radioBtn);
        }
        AlleTextView schnameText = dialogView.findViewById(R.id.schnameText);
        Spinner spinner = dialogView.findViewById(R.id.spinner);
        Spinner areaSpinner = dialogView.findViewById(R.id.areaSpinner);
        Spinner citySpinner = dialogView.findViewById(R.id.citySpinner);
        Spinner schtypeSpinner = dialogView.findViewById(R.id.schtypeSpinner);
        Spinner schoolSpinner = dialogView.findViewById(R.id.schoolSpinner);

        CardView resetBtn = dialogView.findViewById(R.id.resetBtn);
        CardView addBtn = dialogView.findViewById(R.id.addBtn);
        schnameText.setText(accountData.getSchname());

        radioGroup.setOnCheckedChangeListener(new FlexBoxSingleCheckableGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(FlexBoxSingleCheckableGroup group, int checkedId) {

                // Every spinner is hidden first, so switching roles shows only the spinners the
                // newly checked role names.
                areaSpinner.setVisibility(View.GONE);
                citySpinner.setVisibility(View.GONE);
                schtypeSpinner.setVisibility(View.GONE);
                schoolSpinner.setVisibility(View.GONE);
                spinner.setVisibility(View.GONE);

                // A cleared check or an id outside roleList's range gives null, which leaves all
                // spinners hidden.
                JSONObject subOption = roleList.optJSONObject(checkedId);
                if (subOption != null){
                    String allOption = subOption.optString("sub_option");
                    if(allOption.contains("area")){
                        areaSpinner.setVisibility(View.VISIBLE);
                        populateSpinner(areaList, areaSpinner);
                    }
                    if(allOption.contains("city")){
                        citySpinner.setVisibility(View.VISIBLE);
                        populateSpinner(cityList, citySpinner);
                    }
                    if(allOption.contains("schtype")){
                        schtypeSpinner.setVisibility(View.VISIBLE);
                        populateSpinner(schtypeList, schtypeSpinner);
                    }
                    if(allOption.contains("school")){
                        schoolSpinner.setVisibility(View.VISIBLE);
                        populateSpinner(schoolList, schoolSpinner);
                    }
                    // schpos, grade and clsstd share one spinner. If a role names more than one of
                    // them, the last one populated (clsstd, then grade, then schpos) decides its
                    // items.
                    if(allOption.contains("schpos")){
                        spinner.setVisibility(View.VISIBLE);
                        populateSpinner(posList, spinner);
                    }
                    if(allOption.contains("grade")){
                        spinner.setVisibility(View.VISIBLE);
                        populateSpinner(gradeList, spinner);
                    }
                    if(allOption.contains("clsstd")){
                        spinner.setVisibility(View.VISIBLE);
                        populateSpinner(clsstdList, spinner);
                    }
                }

            }

        });



        final AlertDialog dialog = builder.create();
        // A transparent window background lets the dialog layout draw its own card shape.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        resetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioGroup.clearCheck();
            }
        });
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int selectedId = radioGroup.getCheckedRadioButtonId();
                    // With no role checked the lookup yields null: nothing is added, but the
                    // dialog still closes below.
                    JSONObject roleObj = roleList.optJSONObject(selectedId);
                    if (roleObj != null){
                        String role = roleObj.optString("value");
                        String subOption = roleObj.optString("sub_option");
                        JSONObject personParam = new JSONObject();
                        if(subOption.contains("area")){
                            // The spinner position indexes the list because populateSpinner built
                            // its labels in list order. Choosing the catch-all (empty value)
                            // stores no field, so the row shows only the role name.
                            JSONObject selectObj = areaList.get(areaSpinner.getSelectedItemPosition());
                            if(!selectObj.optString("value").equals("")){
                                personParam.put("area_no", selectObj.opt("value"));
                                personParam.put("area_name", selectObj.opt("name"));
                            }
                        }
                        if(subOption.contains("city")){
                            JSONObject selectObj = cityList.get(citySpinner.getSelectedItemPosition());
                            // Only real cities (value above 0) are stored; the catch-all with key
                            // 0 adds nothing.
                            if(selectObj.optInt("value")>0){
                                personParam.put("city_id", selectObj.opt("value"));
                                personParam.put("city_name", selectObj.opt("name"));
                            }
                        }
                        if(subOption.contains("schtype")){
                            JSONObject selectObj = schtypeList.get(schtypeSpinner.getSelectedItemPosition());
                            if(!selectObj.optString("value").equals("")){
                                personParam.put("schtype", selectObj.opt("value"));
                                personParam.put("schtype_name", selectObj.opt("name"));
                            }
                        }
                        if(subOption.contains("school")){
                            JSONObject selectObj = schoolList.get(schoolSpinner.getSelectedItemPosition());
                            if(!selectObj.optString("value").equals("")){
                                personParam.put("schno", selectObj.opt("value"));
                                personParam.put("school_name", selectObj.opt("name"));
                            }
                        }
                        if(subOption.contains("schpos")){
                            // Reads the shared spinner's position against posList; grade and
                            // clsstd below read the same position against their own lists.
                            JSONObject selectObj = posList.get(spinner.getSelectedItemPosition());
                            if(!selectObj.optString("value").equals("")){
                                personParam.put("pos_id", selectObj.opt("value"));
                                personParam.put("schpos_name", selectObj.opt("name"));
                            }
                        }
                        if(subOption.contains("grade")){
                            JSONObject selectObj = gradeList.get(spinner.getSelectedItemPosition());
                            AppLog.debug(tag, "data = " + selectObj);
                            if(!selectObj.optString("value").equals("")){
                                personParam.put("grade", selectObj.opt("value"));
                                personParam.put("grade_name", selectObj.opt("name"));
                            }
                        }
                        if(subOption.contains("clsstd")){
                            JSONObject selectObj = clsstdList.get(spinner.getSelectedItemPosition());
                            AppLog.debug(tag, "data = " + selectObj);
                            if(selectObj.optInt("value")>0){
                                personParam.put("stdid", selectObj.opt("value"));
                                personParam.put("std_name", selectObj.opt("name"));
                            }
                            // clsno is always taken from the account's class for clsstd roles,
                            // even when the catch-all student entry is chosen.
                            personParam.put("clsno", accountData.getProClassid());
                        }
                        // role and role_name are stored for every added row, whatever else was
                        // selected.
                        personParam.put("role", role);
                        personParam.put("role_name", roleObj.opt("name"));
                        personList.add(personParam);


                    }



                    adapter.notifyDataSetChanged();
                    AppLog.debug(tag, "personList = " + personList);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                dialog.dismiss();
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onCancel() {
        // Closing the screen without saving; the back key and onReset2 also come here, and the
        // insertGroup success path reaches it after setting RESULT_OK.
        finish();
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onTabSelected(int position) {

    }

    @Override
    public void onReset2() {
        // Treated the same as cancel, so the screen closes without saving.
        onCancel();
    }

    @Override
    public void onFailure(JSONObject response, String apiName) {
        // Dismisses the spinner shown by submitGroup, if one exists, before reporting the error.
        if(progressDialog != null) progressDialog.dismiss();
        try {
            String message = response.has("message") ? response.getString("message") : getString(R.string.unkoown_error);
            // Keeps only the text after the first colon: "E01:expired" becomes "expired". A
            // message without a colon gives indexOf -1, so substring(0) keeps it whole.
            message = message.substring(message.indexOf(":")+1);
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(message).setPositiveButton(R.string.confirm, null).show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers with SchoolApp before the layout is set and init builds the screen.
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.models_survey_group_edit);

        init();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Only the first back-key event is handled (repeat count 0) and consumed by returning
        // true, so held-key repeats fall through to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0){
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSuccess(JSONArray jsonArray, String apiName, JSONObject response) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " para = " + jsonArray);
        switch (apiName){
            // The option reply fills every list and map and restores the saved members. Adding a
            // person before it arrives shows no roles.
            case "getOption":
                parseOptions(response);
                break;
            case "insertGroup":
                // progressDialog was created in submitGroup before the insert request, so it
                // exists on this path.
                progressDialog.dismiss();
                this.setResult(RESULT_OK);
                onCancel();
                break;
        }

    }


    protected void loadOptions(){
        // Request flags for the option lists; the reply returns through onSuccess under
        // "getOption".
        JSONObject param = new JSONObject();
        try {
            param.put("area", "1");
            param.put("city", "1");
            param.put("role", "1");
            param.put("relation", "1");
            param.put("schtype", "1");
            param.put("school", "1");
            param.put("grade", "1");
            param.put("schpos", "1");
            param.put("return_type", "webapi");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        new SurveyApi(this).getSurveyOption(SchoolApp.getInstance().getTargetUrlBase(), param, SchoolApp.getInstance().getAccessToken());
    }
    
    public void submitGroup(){
        // The progress dialog stays up until onSuccess, onFailure or the catch below dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();
        try {
            // Payload: the group's name plus a sendto array with one entry per row in personList.
            // uuid is added only when editing an existing group.
            JSONObject sendto = new JSONObject();
            sendto.put("group_name", nameEdit.getText().toString());
            JSONArray sendtoArray = new JSONArray();
            for (int i=0; i<personList.size(); i++){
                JSONObject person = personList.get(i);
                JSONObject data = new JSONObject();
                // Only non-empty codes are copied, and display names are dropped. For example,
                // {role:"t", role_name:"x", area_no:"3", area_name:"y"} becomes {area_no:"3",
                // role:"t"}.
                if(person.has("area_no") && person.optString("area_no").length()>0){
                    data.put("area_no", person.opt("area_no"));
                }
                // city_id and stdid are copied whenever present, because the add handler stores
                // them only for values above 0.
                if(person.has("city_id")) {
                    data.put("city_id", person.opt("city_id"));
                }
                if(person.has("schtype") && person.optString("schtype").length()>0){
                    data.put("schtype", person.opt("schtype"));
                }

                if(person.has("schno") && person.optString("schno").length()>0){
                    data.put("schno", person.opt("schno"));
                }

                if(person.has("pos_id") && person.optString("pos_id").length()>0){
                    data.put("pos_id", person.opt("pos_id"));
                }

                if(person.has("grade") && person.optString("grade").length()>0){
                    data.put("grade", person.opt("grade"));
                }

                if(person.has("role") && person.optString("role").length()>0){
                    data.put("role", person.opt("role"));
                }

                if(person.has("clsno") && person.optString("clsno").length()>0){
                    data.put("clsno", person.opt("clsno"));
                }

                if(person.has("stdid")){
                    data.put("stdid", person.opt("stdid"));
                }

                // Every row adds one entry, even if none of its fields passed the checks above.
                sendtoArray.put(data);
            }
            sendto.put("sendto", sendtoArray);
            if(isEdit){
                sendto.put("uuid", groupUuid);
            }
            SurveyApi surveyApi = new SurveyApi(this);
            surveyApi.insertSurveyGroup(SchoolApp.getInstance().getTargetUrlBase(), sendto, SchoolApp.getInstance().getAccessToken());

        }catch (Exception e){
            progressDialog.dismiss();
            e.printStackTrace();
        }

    }









    /**
     * Reads the activity's personList directly, not a copy, so every change to that list must be
     * followed by a notify call.
     */
    class PersonListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

        private final LayoutInflater inflater;
        private final Context context;

        public PersonListAdapter(Context context){
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }
        @Override
        public int getItemCount() {
            return personList.size();
        }
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject data = personList.get(position);
            PersonViewHolder personViewHolder = (PersonViewHolder) holder;
            String areaName = data.optString("area_name");
            String cityName = data.optString("city_name");
            String schtypeName = data.optString("schtype_name");
            String schoolName = data.optString("school_name");
            String schposName = data.optString("schpos_name");
            String gradeName = data.optString("grade_name");
            String roleName = data.optString("role_name");
            String stdName = data.optString("std_name");
            // Joins the non-empty names in a fixed order, each with a leading space: an area "X"
            // and a role "Y" give " X Y".
            String allName = "";
            if(!areaName.isEmpty()){
                allName += " "+areaName;
            }
            if(!cityName.isEmpty()){
                allName += " "+cityName;
            }
            if(!schtypeName.isEmpty()){
                allName += " "+schtypeName;
            }
            if(!schoolName.isEmpty()){
                allName += " "+schoolName;
            }
            if(!schposName.isEmpty()){
                allName += " "+schposName;
            }
            if(!gradeName.isEmpty()){
                allName += " "+gradeName;
            }
            if(!roleName.isEmpty()){
                allName += " "+roleName;
            }
            if(!stdName.isEmpty()){
                allName += " "+stdName;
            }


            personViewHolder.titleText.setText(allName);

        }
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // One item layout serves every row; the delete button is wired once per holder in its
            // constructor.
            View itemView = inflater.inflate(R.layout.models_app_channel_edit_person_item, parent, false);
            return new PersonViewHolder(itemView);
        }



        class PersonViewHolder extends RecyclerView.ViewHolder{

            AlleTextView titleText;
            ImageView delBtn;

            PersonViewHolder(View convertView){
                super(convertView);
                titleText = convertView.findViewById(R.id.titleText);
                delBtn = convertView.findViewById(R.id.delBtn);
                delBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition can be NO_POSITION (-1) while a layout change is
                        // pending; such a tap is ignored.
                        int pos = getAdapterPosition();
                        if(pos == RecyclerView.NO_POSITION) return;
                        // The position is read at tap time, so the right row is removed even after
                        // earlier deletions. A full refresh then rebinds the remaining rows.
                        personList.remove(pos);
                        PersonListAdapter.this.notifyDataSetChanged();
                    }
                });
            }

        }

    }



}
