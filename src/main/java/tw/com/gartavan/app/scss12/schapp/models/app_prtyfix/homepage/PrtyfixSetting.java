/*
 * Shows a settings screen as one RecyclerView list of grouped rows (managers, school entries,
 * contracts, companies and staff), with dialogs that add or edit entries and confirmation dialogs
 * that delete them. Every server call builds a PrtyFixApi from this activity plus the base URL and
 * access token held by SchoolApp, and onSuccess routes each reply by its apiName either to a
 * renderer or, after a save or delete, to a reload. All renderers write into the shared items
 * list, which the inner adapter reads directly, and they tag each JSON row with a view_type that
 * picks its layout and its binding. onCreate and initPage must set appSession and bind the views
 * before any request is sent. The user's role ("sch" or "com") decides whether the company filter
 * options are loaded and whether setting requests carry AppConfig.cno.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.homepage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.PrtyFixApi;
import app.callback.ApiCallback;
import app.config.AppConfig;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.CrashHandler;
import app.util.DateTools;
import app.util.DensityUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.contract.ContractDetailActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.contract.ContractNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.setting.SettingAuthActivity;

/**
 * Acts as the ApiCallback for every PrtyFixApi it creates and as the ActionListener for the
 * toolbar-style callbacks. All of its list state lives in the fields below and is rebuilt from
 * server replies.
 */
public class PrtyfixSetting extends AppCompatActivity implements ApiCallback, ActionListener {

    /**
     * Set in onCreate before initPage runs. Every request method reads the target URL base and the
     * access token from it, so no request may be sent before it is assigned.
     */
    private SchoolApp appSession;
    private AccountData userInfo;
    private ToolbarFragment toolbarFragment;

    /**
     * Created in bindViews and created again at the end of renderSettings. It holds no data of its
     * own and reads the outer items field on each call.
     */
    private PrtyfixSettingAdapter adapter = null;
    private boolean isDemo = false;
    /**
     * Rows shown by the adapter, one JSONObject per row, each carrying a view_type from 1 to 7.
     * Replacing this list shows nothing until the adapter is notified or replaced.
     */
    private ArrayList<JSONObject> items = new ArrayList<>();
    /**
     * Parallel to schTypeNames: spinner position i in the school-manager dialog selects
     * schTypeList entry i, so both arrays must be rebuilt together, as renderSettings does.
     */
    private JSONArray schTypeList = new JSONArray();
    /**
     * Maps a type "value" to its display "name". Rows and delete messages look up their schlib
     * here. It is only ever added to, so entries from earlier replies remain unless a later reply
     * overwrites the same key.
     */
    private HashMap<String, String> schTypeNameMap = new HashMap<>();
    private String[] schTypeNames = {};
    /**
     * Parallel to schUserNames: the edu-manager dialog's spinner position indexes this array.
     */
    private JSONArray schUserList = new JSONArray();
    private String[] schUserNames = {};
    /**
     * Index i becomes the id of radio button i in the edu-manager dialog, so the checked id is
     * used directly as an index into this array.
     */
    private JSONArray eduAuthList = new JSONArray();
    /**
     * Entry 0 is always the "全部廠商" item added by renderCompanyOptions, and the rest follow in
     * reply order. Spinner positions index this array one to one.
     */
    private JSONArray companyList = new JSONArray();
    private JSONArray staffAuthList = new JSONArray();
    /**
     * Current company filter. An empty string means no filter, and it is compared before each
     * spinner-triggered request to avoid repeating a reload.
     */
    private String selectedCno = "";
    /**
     * Both come from the launching intent. requestCompanyList and requestStaffList send them, and
     * contract rows forward mobile to the detail screen.
     */
    private String companyUuid = "";
    private String mobile = "";

    private LinearLayout contractLayout;
    private RecyclerView groupRecycler;
    private TextView contractNowCountText, contractFinCountText;
    private Spinner companySpinner;
    private LinearLayout contractNowCountBtn, contractFinCountBtn;
    private ImageView qrcodeBtn;

    /**
     * getStringExtra returns null for a missing extra. A null value put into an org.json object
     * removes the key, so the later requests then go out without that parameter.
     */
    private void readIntentExtras() {
        Intent intent;
        intent = getIntent();
        mobile = intent.getStringExtra("mobile");
        companyUuid = intent.getStringExtra("company_uuid");
    }

    //開啟新增合約
    private void openContractNew() {
        // Uses request code 1 like every other launch here. onActivityResult ignores the code and
        // reloads on any RESULT_OK.
        Intent intent = new Intent(PrtyfixSetting.this, ContractNewActivity.class);
        startActivityForResult(intent, 1);
    }

    /**
     * Order matters: the toolbar fragment and views must exist before listeners are attached, and
     * the adapter must be set before any reply handler calls notifyDataSetChanged on it.
     */
    private void initPage() {

        userInfo = AccountRepository.getInstance(this).getAccount();
        isDemo = userInfo.getSchno().endsWith("9999");

        readIntentExtras();
        showSettingFragment();
        bindViews();
        bindListeners();
        updateQrButtonVisibility();
        // Always runs. Its reply starts the staff-then-contracts chain through showStaffList and
        // showContractList.
        requestCompanyList();
        // Only the "sch" role gets the company filter options. For other roles the spinner never
        // receives an adapter, and its listener ignores them anyway.
        if (userInfo.getRole().equals("sch")){
            requestOptions();
        }
    }

    /**
     * Only ever switches the button on. For roles other than "com" it keeps whatever visibility
     * the layout declares.
     */
    private void updateQrButtonVisibility() {
        if (userInfo.getRole().equals("com")){
            qrcodeBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called from a group header's action button with that header's type. An unlisted type,
     * including an empty string, does nothing.
     */
    private void dispatchAddAction(String type) {
        switch (type) {
            case "sch_manager": {
                showSchManagerDialog();
                break;
            }
            case "edu_manager": {
                showEduManagerDialog();
                break;
            }
            case "staff": {
                // A new staff entry passes isEdit false. The empty object is then only held and is
                // never read for prefilling.
                showStaffDialog(false, new JSONObject());
                break;
            }
            case "contract": {
                openContractNew();
                break;
            }
        }
    }

    /**
     * Replaces the whole list with a staff header (view_type 1, type "staff") followed by one
     * view_type 6 row per reply entry. The entries are tagged in place inside the reply array.
     */
    private void showStaffList(JSONArray list, JSONObject extra) throws JSONException {
        items = new ArrayList<>();
        JSONObject object = new JSONObject();
        object.put("title", "人員列表");
        object.put("type", "staff");
        object.put("view_type", 1);
        items.add(object);
        for (int j = 0; j < list.length(); j++) {
            JSONObject staffObj = list.getJSONObject(j);
            staffObj.put("view_type", 6);
            items.add(staffObj);
        }
        adapter.notifyDataSetChanged();
        // Chains the contract request, whose reply is appended below these staff rows by
        // showContractList. The staff rows must therefore be rendered before that reply arrives.
        requestStaffList();
    }

    /**
     * Unlike showStaffList, this does not reset items. It appends a contract header and view_type
     * 5 rows after whatever the list already holds.
     */
    private void showContractList(JSONArray list, JSONObject extra) throws JSONException {

        JSONObject object = new JSONObject();
        object.put("title", "專案列表");
        object.put("type", "contract");
        object.put("view_type", 1);
        items.add(object);
        for (int j = 0; j < list.length(); j++) {
            JSONObject l = list.getJSONObject(j);
            l.put("view_type", 5);
            items.add(l);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * 為了redius顏色所做的
     */
    private Drawable tintStateDrawable(Drawable backgroundSrc) {
        // Every path returns this same object. The method works by changing the children of the
        // state list in place, not by building a new drawable.
        Drawable resultDrawable = backgroundSrc;

        // Throws ClassCastException if the drawable is not a StateListDrawable. The only caller
        // passes R.drawable.pub_btn_blue_press5.
        Drawable.ConstantState drawableState = ((StateListDrawable) backgroundSrc).getConstantState();

        try {
            // getChildren is reached through reflection on the container's constant state. If it
            // cannot be found or invoked, the exception is printed and the drawable is returned
            // untinted.
            Method getChildren = drawableState.getClass().getMethod("getChildren");
            getChildren.setAccessible(true);
            Drawable[] drawables = (Drawable[]) getChildren.invoke(drawableState);

            // A 2dp corner radius converted to pixels for the current screen density, applied to
            // every child.
            float radius = DensityUtil.dpToPx(2, this);
            for (int i = 0; i < drawables.length; i++) {
                GradientDrawable gradientDrawable = (GradientDrawable) drawables[i];
                // A null child stops the loop and returns at once. Children already handled keep
                // their new color and radius.
                if (gradientDrawable == null) {
                    return backgroundSrc;
                }
                // Child 0 gets the first color and every later child gets the second. Each cast
                // assumes that every child is a GradientDrawable.
                switch (i) {
                    case 0:
                        gradientDrawable.setColor(Color.parseColor("#0088b1"));
                        gradientDrawable.setCornerRadius(radius);
                        break;
                    default:
                        gradientDrawable.setColor(Color.parseColor("#1565C0"));
                        gradientDrawable.setCornerRadius(radius);
                }
            }
            resultDrawable = backgroundSrc;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return resultDrawable;
    }

    /**
     * Must run after setContentView. The adapter installed here starts with the empty items list,
     * so the list shows nothing until a reply arrives.
     */
    private void bindViews() {
        contractLayout = findViewById(R.id.contractLayout);
        groupRecycler = findViewById(R.id.layout4recyclerView);
        contractNowCountText = findViewById(R.id.contractNowCountText);
        contractFinCountText = findViewById(R.id.contractFinCountText);
        companySpinner = findViewById((R.id.contractCompSpin));
        contractNowCountBtn = findViewById(R.id.contractNowCountBtn);
        contractFinCountBtn = findViewById(R.id.contractFinCountBtn);
        qrcodeBtn = findViewById(R.id.qrcodeBtn);


        adapter = new PrtyfixSettingAdapter(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        groupRecycler.setLayoutManager(layoutManager);
        groupRecycler.setAdapter(adapter);
    }

    private void bindListeners() {

        // Clears the company filter before moving the spinner to entry 0. The spinner listener
        // then sees the "全部廠商" item with selectedCno empty and returns without a request, so only
        // requestSettings runs.
        contractNowCountBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                selectedCno = "";
                companySpinner.setSelection(0);
                requestSettings();
            }
        });

        // Asks for the settings with type "outdate", adding AppConfig.cno for the "com" role, the
        // same way requestSettings does. The filter is reset first so the spinner listener sends
        // nothing extra.
        contractFinCountBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject params = new JSONObject();
                try {
                    params.put("method", "setting");
                    params.put("type", "outdate");
                    if (userInfo.getRole().equals("com")){
                        params.put("cno", AppConfig.cno);
                    }
                    selectedCno = "";
                    companySpinner.setSelection(0);
                    sendSettingsRequest(params);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Only acts for the "sch" role. Other roles can move the spinner without triggering any
        // request.
        companySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                try {
                    if (userInfo.getRole().equals("sch")) {

                        String selectedText = ((String) companySpinner.getSelectedItem());
                        // For the first item the request is sent only when a filter was active,
                        // which avoids reloading when the spinner lands on entry 0 while no filter
                        // is set.
                        if (selectedText.equals("全部廠商")) {
                            if (selectedCno.equals("")) {
                                return;
                            } else {
                                selectedCno = "";
                                requestSettings();
                                return;
                            }
                        }

                        // Valid because the spinner entries were built in the same order as
                        // companyList. A missing "cno" leaves it as an empty string.
                        JSONObject object = companyList.getJSONObject(position);
                        String cno = "";
                        if (object.has("cno")) {
                            cno = object.getString("cno");
                        }
                        // While selectedCno holds "tmp_cno", choosing a company sends no request
                        // and keeps the stored filter.
                        if (selectedCno.equals("tmp_cno")){
                            return;
                        }
                        JSONObject params = new JSONObject();
                        try {
                            params.put("method", "setting");
                            params.put("type", "company");
                            params.put("cno", cno);
                            // Stored before sending, so a later choice of entry 0 knows that a
                            // filter is active and reloads the unfiltered settings.
                            selectedCno = cno;
                            sendSettingsRequest(params);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        qrcodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

    }

    /**
     * Builds the whole list from a getsetting reply. An empty array shows "無回傳值" and returns. By
     * then items is already a new empty list, and the adapter is notified so the old rows are
     * cleared. The extra object also supplies the dialog option lists and
     * the two contract counters. Missing keys fall back to empty lists or 0.
     */
    private void renderSettings(JSONArray array, JSONObject extra) throws JSONException {
        items = new ArrayList<>();

        if (array.length() < 1){
            adapter.notifyDataSetChanged();
            Toast.makeText(this, "無回傳值", Toast.LENGTH_LONG).show();
            return;
        }

        AppLog.log("PrtyfixSetting", "here_test_extra = " + extra);
        AppLog.log("PrtyfixSetting", "here_test_extra_length = " + extra.length());
        // Dialog option lists come from the same reply as the rows. A missing key yields an empty
        // list, and the matching dialog then shows no choices.
        schTypeList = extra.has("schtype_list") ? extra.getJSONArray("schtype_list") : new JSONArray();
        schUserList = extra.has("schuser_list") ? extra.getJSONArray("schuser_list") : new JSONArray();
        eduAuthList = extra.has("edu_auth_list") ? extra.getJSONArray("edu_auth_list") : new JSONArray();
        staffAuthList = extra.has("staff_auth_list") ? extra.getJSONArray("staff_auth_list") : new JSONArray();

        // For example, extra {"cnt_now":4} shows 4 in the current counter and 0 in the finished
        // counter.
        int cntOut = extra.has("cnt_out") ? extra.getInt("cnt_out") : 0;
        int cntNow = extra.has("cnt_now") ? extra.getInt("cnt_now") : 0;
        contractNowCountText.setText(String.valueOf(cntNow));
        contractFinCountText.setText(String.valueOf(cntOut));

        // Sized to the list, so index i of the names always matches index i of schTypeList for the
        // school-manager dialog.
        schTypeNames = new String[schTypeList.length()];
        for (int i = 0; i < schTypeList.length(); i++) {
            JSONObject type = schTypeList.getJSONObject(i);
            String value = type.has("value") ? type.getString("value") : "";
            String name = type.has("name") ? type.getString("name") : "";
            schTypeNameMap.put(value, name);
            schTypeNames[i] = name;
        }

        schUserNames = new String[schUserList.length()];
        for (int i = 0; i < schUserList.length(); i++) {
            JSONObject user = schUserList.getJSONObject(i);
            String unitName = user.has("unit_name") ? user.getString("unit_name") : "";
            String name = user.has("name") ? user.getString("name") : "";
            // For example, unit_name "A" and name "B" give "A B". A missing field becomes an empty
            // string, which leaves a single space at that edge.
            String disp = String.format("%s %s", unitName, name);
            schUserNames[i] = disp;
        }

        AppLog.log("PrtyfixSetting", "here_test_para_length = " + array.length());

        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);

            JSONObject object = new JSONObject();
            // get throws JSONException when a group lacks "title" or "type". That ends rendering
            // part way, and onSuccess catches the exception.
            object.put("title", obj.get("title"));
            object.put("type", obj.get("type"));
            object.put("view_type", 1);
            items.add(object);

            String groupType;

            if (obj.has("type")){
                groupType = obj.getString("type");
            }else{
                groupType = "";
            }

            // The group type chooses how the group's "list" is expanded into rows. Any other type
            // gets only its header row.
            switch (groupType) {
                case "sch_manager": {
                    JSONArray list = obj.has("list") ? obj.getJSONArray("list") : new JSONArray();
                    for (int j = 0; j < list.length(); j++) {
                        JSONObject l = list.getJSONObject(j);
                        // Copying the group's type and title into each manager row lets the
                        // adapter and confirmDeleteManager tell school managers apart from edu
                        // managers.
                        l.put("view_type", 2);
                        l.put("type", obj.get("type"));
                        l.put("title", obj.get("title"));
                        items.add(l);
                    }
                    // A trailing view_type 3 row with no type. Its click opens
                    // SettingAuthActivity.
                    JSONObject empty = new JSONObject();
                    empty.put("title", "查看全校人員名單");
                    empty.put("view_type", 3);
                    items.add(empty);
                    break;
                }
                case "edu_manager": {
                    JSONArray schList = obj.has("list") ? obj.getJSONArray("list") : new JSONArray();
                    for (int j = 0; j < schList.length(); j++) {
                        JSONObject school = schList.getJSONObject(j);
                        // Each school becomes a view_type 4 title row, followed directly by its
                        // own managers as view_type 2 rows.
                        school.put("view_type", 4);
                        items.add(school);
                        JSONArray managers = school.has("list") ? school.getJSONArray("list") : new JSONArray();
                        for (int x = 0; x < managers.length(); x++) {
                            JSONObject manager = managers.getJSONObject(x);
                            manager.put("view_type", 2);
                            manager.put("type", obj.get("type"));
                            manager.put("title", obj.get("title"));
                            // The school title is kept as "subtitle" so that the delete
                            // confirmation can name the school.
                            manager.put("subtitle", school.get("title"));
                            items.add(manager);
                        }
                    }
                    break;
                }
                case "contract": {
                    JSONArray list = obj.has("list") ? obj.getJSONArray("list") : new JSONArray();
                    for (int j = 0; j < list.length(); j++) {
                        JSONObject l = list.getJSONObject(j);
                        l.put("view_type", 5);
                        items.add(l);
                    }
                    break;
                }
                case "company": {
                    JSONArray list = obj.has("list") ? obj.getJSONArray("list") : new JSONArray();
                    for (int j = 0; j < list.length(); j++) {
                        JSONObject l = list.getJSONObject(j);
                        l.put("view_type", 7);
                        items.add(l);
                    }
                    break;
                }
                case "staff": {
                    JSONArray list = obj.has("list") ? obj.getJSONArray("list") : new JSONArray();
                    for (int j = 0; j < list.length(); j++) {
                        JSONObject l = list.getJSONObject(j);
                        l.put("view_type", 6);
                        items.add(l);
                    }
                    break;
                }
            }
        }
        // A fresh adapter and layout manager take the place of notifyDataSetChanged. The new
        // adapter reads the new items list on its first layout.
        adapter = new PrtyfixSettingAdapter(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        groupRecycler.setLayoutManager(layoutManager);
        groupRecycler.setAdapter(adapter);
    }

    /**
     * Rebuilds companyList and the spinner entries from extra.all_company_list. Its
     * position-to-entry mapping is the one the spinner listener depends on.
     */
    private void renderCompanyOptions(JSONObject extra) throws JSONException {
        AppLog.log("PrtyfixSetting", "here_test_extra_length = " + extra.length());
        companyList = new JSONArray();
        JSONArray list = extra.has("all_company_list") ? extra.getJSONArray("all_company_list") : new JSONArray();
        // The synthetic first entry carries cno "" and countTag true, so it is shown without a
        // count and selecting it means no filter.
        JSONObject allObject = new JSONObject();
        allObject.put("name", "全部廠商");
        allObject.put("cno", "");
        allObject.put("countTag", true);
        companyList.put(allObject);
        for (int i = 0; i < list.length(); i++) {
            companyList.put(list.getJSONObject(i));
        }

        String[] companyNames = new String[companyList.length()];
        for (int i = 0; i < companyList.length(); i++) {
            JSONObject option = companyList.getJSONObject(i);
            // The count suffix appears only when countTag is false. For example, name "X" with
            // cnt_count 3 shows "X(3)", and a missing cnt_count shows "X(0)".
            boolean isCount = option.has("countTag") ? option.getBoolean("countTag") : false;
            int count = option.has("cnt_count") ? option.getInt("cnt_count") : 0;
            String name = option.has("name") ? option.getString("name") : "";
            String companyName = String.format("%s(%d)", name, count);
            companyNames[i] = isCount ? name : companyName;
        }

        ArrayAdapter companyOptions = new ArrayAdapter(this, R.layout.spinner_item2, companyNames);
        companySpinner.setAdapter(companyOptions);
    }

    /**
     * Lets the user grant one eduAuthList permission to one person from schUserList, then sends
     * setEduManager through insertModuleAuth.
     */
    private void showEduManagerDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View convertView = inflater.inflate(R.layout.dialog_bureau_new, null);

        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setView(convertView);

        Spinner schuserSpin = convertView.findViewById(R.id.schuserSpin);
        RadioGroup radioGroup = convertView.findViewById(R.id.radioGroup);
        TextView cancelBtn = convertView.findViewById(R.id.cancelBtn);
        TextView confirmBtn = convertView.findViewById(R.id.confirmBtn);
        RadioButton[] radioButtons = new RadioButton[eduAuthList.length()];
        for (int i = 0; i < eduAuthList.length(); i++) {
            try {
                JSONObject obj = eduAuthList.getJSONObject(i);
                String name = obj.has("name") ? obj.getString("name") : "";
                radioButtons[i] = new RadioButton(PrtyfixSetting.this);
                radioButtons[i].setText(name);
                // Each button's id equals its index, so the RadioGroup's checked id is an
                // eduAuthList index. A button that fails to parse leaves that index without a
                // button.
                radioButtons[i].setId(i);
                radioButtons[i].setButtonTintList(new ColorStateList(
                        new int[][]{new int[]{android.R.attr.state_enabled}},
                        new int[]{(Color.parseColor("#009688"))}
                ));
                radioGroup.addView(radioButtons[i]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Entries come from schUserNames, so spinner position i matches schUserList entry i.
        schuserSpin.setAdapter(new ArrayAdapter(this, R.layout.spinner_item2, schUserNames));

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // With an empty schUserList the position is -1, and getJSONObject throws. The
                    // catch below then skips the save.
                    JSONObject schuser = schUserList.getJSONObject(schuserSpin.getSelectedItemPosition());
                    System.out.println("schuser = " + schuser);
                    // Is -1 when no radio button is checked. eduAuthList.getJSONObject(-1) then
                    // throws, and nothing is sent.
                    int id = radioGroup.getCheckedRadioButtonId();
                    System.out.println("id = " + id);
                    JSONObject eduAuth = eduAuthList.getJSONObject(id);
                    System.out.println("edu_auth = " + eduAuth);

                    JSONObject params = new JSONObject();
                    params.put("method", "setEduManager");
                    // get throws if the chosen person lacks any of these keys, and the dialog then
                    // closes without a save.
                    params.put("idno", schuser.get("idno"));
                    params.put("schlib", schuser.get("schlib"));
                    params.put("unit", schuser.get("unit"));
                    params.put("unit_name", schuser.get("unit_name"));
                    params.put("posname", schuser.get("posname"));
                    params.put("name", schuser.get("name"));
                    params.put("auth", eduAuth.get("value"));

                    sendManagerSave(params);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs whether or not the request was sent, so a failed parse closes the dialog
                // silently.
                dialog.dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Serves both adding (isEdit false) and editing (isEdit true) a staff entry. In edit mode
     * staffObj supplies the prefilled values and the uuid.
     */
    private void showStaffDialog(boolean isEdit, final JSONObject staffObj) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View convertView = inflater.inflate(R.layout.dialog_staff_new, null);

        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setView(convertView);

        final EditText nameEdit = convertView.findViewById(R.id.nameEdit);
        final EditText mobileEdit = convertView.findViewById(R.id.mobileEdit);
        EditText mailEdit = convertView.findViewById(R.id.mailEdit);
        LinearLayout authLayout = convertView.findViewById(R.id.authLayout);
        TextView cancelBtn = convertView.findViewById(R.id.cancelBtn);
        TextView confirmBtn = convertView.findViewById(R.id.confirmBtn);

        Drawable drawable = ContextCompat.getDrawable(this,R.drawable.pub_btn_blue_press5); //選擇drawable
        confirmBtn.setBackground(tintStateDrawable(drawable));


        final Switch auth1Switch = convertView.findViewById(R.id.auth1Switch);
        final Switch auth2Switch = convertView.findViewById(R.id.auth2Switch);

        // Each switch's tag names the JSON key it controls. The same tags are read to prefill the
        // switches and to build the request.
        final Switch[] switches = new Switch[]{
                auth1Switch, auth2Switch
        };


        if (isEdit) {
            TextView titleText = convertView.findViewById(R.id.titleText);
            titleText.setText("編輯人員");
            nameEdit.setText(staffObj.optString("name"));
            mobileEdit.setText(staffObj.optString("mobile"));
            mailEdit.setText(staffObj.optString("mail"));
            // In edit mode the mobile number cannot be changed.
            mobileEdit.setEnabled(false);
        }

        if (isEdit) {
            for (Switch s : switches) {
                // Only the value "1" turns a switch on. A missing key gives an empty string and
                // leaves the switch off.
                String value = staffObj.optString(s.getTag().toString());
                if (value.equals("1")) {
                    s.setChecked(true);
                }
            }
        }

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the mobile field is required. An empty name or mail is sent as an empty
                // string.
                if (mobileEdit.getText().length() < 1) {
                    Toast.makeText(PrtyfixSetting.this, "請輸入手機號碼", Toast.LENGTH_LONG).show();
                    return;
                }

                JSONObject obj = new JSONObject();
                try {
                    obj.put("name", nameEdit.getText().toString());
                    obj.put("mobile", mobileEdit.getText().toString());
                    obj.put("mail", mailEdit.getText().toString());
                    // Both keys default to "0". Each checked switch then overwrites its own tag
                    // key with "1".
                    obj.put("auth1", "0");
                    obj.put("auth2", "0");
                    for (Switch s : switches) {
                        System.out.println("id = " + s.getTag().toString());
                        System.out.println("name = " + s.getText().toString());
                        if (s.isChecked()) {
                            obj.put(s.getTag().toString(), "1");
                        }
                    }

                    // An edit sends the row's uuid as company_staff_uuid to updateCompanyStaff. A
                    // new entry sends the company uuid, AppConfig.cno and auth4 "0" to
                    // insertCompanyStaff.
                    if (isEdit) {

                        obj.put("company_staff_uuid", staffObj.optString("uuid"));
                        System.out.println("data = " + obj);
                        sendStaffSave(obj);

                    } else {
                        obj.put("prty_company_uuid", companyUuid);
                        obj.put("cno", AppConfig.cno);
                        obj.put("auth4", "0");
                        System.out.println("data = " + obj);
                        sendCompanyInsert(obj);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Grants a school-type manager permission: the chosen schTypeList value plus the typed
     * position name go to insertModuleAuth as setSchManager.
     */
    private void showSchManagerDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View convertView = inflater.inflate(R.layout.dialog_sch_pos_new, null);

        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setView(convertView);

        final EditText nameEdit = convertView.findViewById(R.id.nameEdit);
        TextView cancelBtn = convertView.findViewById(R.id.cancelBtn);
        TextView confirmBtn = convertView.findViewById(R.id.confirmBtn);
        Spinner schtypeSpin = convertView.findViewById(R.id.schtypeSpin);
        schtypeSpin.setAdapter(new ArrayAdapter(this, R.layout.spinner_item2, schTypeNames));

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            System.out.println("nameEdit = " + nameEdit.getText().toString());
                try {
                    // The spinner shows schTypeNames, so this position indexes schTypeList. An
                    // empty list gives -1, and the lookup throws.
                    int id = schtypeSpin.getSelectedItemPosition();
                    JSONObject schType = schTypeList.getJSONObject(id);
                    System.out.println("schtype = " + schType);
                    JSONObject params = new JSONObject();
                    params.put("method", "setSchManager");
                    params.put("schlib", schType.get("value"));
                    params.put("posname", nameEdit.getText().toString());

                    sendManagerSave(params);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    //刪除人員 api
    private void sendDelete(JSONObject params) {
        final PrtyFixApi api = new PrtyFixApi(this);
        api.deleteCompanyStaff(
                appSession.getTargetUrlBase(),
                params,
                appSession.getAccessToken()
        );
    }

    /**
     * Deletes a manager permission row by its numeric id through deleteModuleAuth. The
     * "deletemodule_auth" reply reloads the settings.
     */
    private void sendDeleteById(int id) {
        JSONObject params = new JSONObject();
        try {
            params.put("id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final PrtyFixApi api = new PrtyFixApi(this);
        api.deleteModuleAuth(
                appSession.getTargetUrlBase(),
                params,
                appSession.getAccessToken()
        );
    }

    //取得人員列表
    private void requestCompanyList() {
        JSONObject params = new JSONObject();
        try {
            params.put("company_uuid", companyUuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final PrtyFixApi api = new PrtyFixApi(this);
        api.getCompanyStaffs(
                appSession.getTargetUrlBase(),
                params,
                appSession.getAccessToken()
        );
    }

    /**
     * Fetches contracts with the intent's mobile and company_uuid, and the getContracts reply is
     * appended by showContractList.
     */
    private void requestStaffList() {
        JSONObject params = new JSONObject();
        try {
            params.put("mobile", mobile);
            params.put("company_uuid", companyUuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final PrtyFixApi api = new PrtyFixApi(this);
        api.getContracts(
                appSession.getTargetUrlBase(),
                params,
                appSession.getAccessToken()
        );
    }

    //叫出功能api
    private void requestSettings() {
        AppLog.log("PrtyfixSetting", "first");

        JSONObject params = new JSONObject();
        try {
            params.put("method", "setting");
            if (userInfo.getRole().equals("com")){
                params.put("cno", AppConfig.cno);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final PrtyFixApi api = new PrtyFixApi(this);
        api.getSetting(
                appSession.getTargetUrlBase(),
                params,
                appSession.getAccessToken()
        );
    }

    /**
     * Same endpoint as requestSettings, with parameters prepared by the caller (the outdate and
     * company filters).
     */
    private void sendSettingsRequest(JSONObject params) {
        final PrtyFixApi api = new PrtyFixApi(this);
        api.getSetting(
                appSession.getTargetUrlBase(),
                params,
                appSession.getAccessToken()
        );
    }

    /**
     * Fetches the option lists. Its "options" reply fills the company spinner through
     * renderCompanyOptions.
     */
    private void requestOptions() {
        AppLog.log("PrtyfixSetting", "second");
        JSONObject params = new JSONObject();
        try {
            params.put("method", "options");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final PrtyFixApi api = new PrtyFixApi(this);
        api.getSettingSelect(
                "options",
                appSession.getTargetUrlBase(),
                params,
                appSession.getAccessToken()
        );
    }

    /**
     * Each of these three helpers sends a save built by a dialog. onSuccess then reloads either
     * the settings or the company staff, depending on the reply name.
     */
    private void sendCompanyInsert(JSONObject params) {
        final PrtyFixApi api = new PrtyFixApi(this);
        api.insertCompanyStaff(
                appSession.getTargetUrlBase(),
                params,
                appSession.getAccessToken()
        );
    }

    private void sendManagerSave(JSONObject params) {
        final PrtyFixApi api = new PrtyFixApi(this);
        api.insertModuleAuth(
                appSession.getTargetUrlBase(),
                params,
                appSession.getAccessToken()
        );
    }

    private void sendStaffSave(JSONObject params) {
        final PrtyFixApi api = new PrtyFixApi(this);
        api.updateCompanyStaff(
                appSession.getTargetUrlBase(),
                params,
                appSession.getAccessToken()
        );
    }

    /**
     * Builds the message from the row's type. School managers show the schlib's type name from
     * schTypeNameMap, while edu managers show position, name and school subtitle. Any other type
     * gets an empty message.
     */
    private void confirmDeleteManager(final JSONObject object) {
        System.out.println("object = " + object);

        try {
            String type = object.has("type") ? object.getString("type") : "";
            String message = "";
            if (type.equals("sch_manager")) {
                String schlib = object.has("schlib") ? object.getString("schlib") : "";
                String posname = object.has("posname") ? object.getString("posname") : "";
                // For example, schlib "1" mapped to "T" with posname "P" gives "是否刪除T P的管理權限".
                message = String.format("是否刪除%s %s的管理權限", schTypeNameMap.get(schlib), posname);
            } else if (type.equals("edu_manager")) {
                String subtitle = object.has("subtitle") ? object.getString("subtitle") : "";
                String posname = object.has("posname") ? object.getString("posname") : "";
                String name = object.has("name") ? object.getString("name") : "";
                message = String.format("是否刪除%s %s的 %s 身份", posname, name, subtitle);
            }


            new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(
                    message
            ).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // A row without an integer id throws here, and nothing is deleted.
                        sendDeleteById(object.getInt("id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }).setNeutralButton(R.string.cancel, null).show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Confirms deleting a row by name. Only type "staff" sends a request, so the "company" call
     * made by view_type 7 rows closes the dialog without one.
     */
    private void confirmDeleteStaff(final JSONObject object, final String type) {
        System.out.println("object = " + object);

        try {

            String name = object.has("name") ? object.getString("name") : "";
            String message = String.format("是否刪除%s", name);

            new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(
                    message
            ).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {

                        if (type.equals("staff")) {
                            JSONObject params = new JSONObject();
                            // optString returns an empty string for a missing uuid, and the
                            // request still goes out with it.
                            params.put("company_staff_uuid", object.optString("uuid"));
                            sendDelete(params);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }).setNeutralButton(R.string.cancel, null).show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * ActionListener callbacks: only onCancel acts, closing this screen.
     */
    @Override
    public void onConfirm() {

    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onReset2() {

    }


    /**
     * Adds the toolbar fragment when the container is empty, and otherwise replaces it and records
     * the change on the back stack. Either way toolbarFragment points at the new instance.
     */
    public void showSettingFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment exist = fm.findFragmentById(R.id.modeltopLayout);
        ToolbarFragment fragment = ToolbarFragment.newInstance("設定", 1);
        toolbarFragment = fragment;
        if (exist == null) {
            ft.add(R.id.modeltopLayout, fragment);
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, fragment);
            ft.addToBackStack(ToolbarFragment.class.getSimpleName());
            ft.commit();
        }
    }

    /**
     * Failures are only logged. The list and the counters keep their previous contents.
     */
    @Override
    public void onFailure(JSONObject response, String apiName) {
        AppLog.log("PrtyfixSetting", "ApiName = " + apiName + " para = " + response);
    }

    /**
     * Switches on resultCode, not requestCode, so any child launched from here that returns
     * RESULT_OK reloads the settings, plus the options for the "sch" role.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (resultCode) {
            case RESULT_OK:
                requestSettings();
                if (userInfo.getRole().equals("sch")) {
                    requestOptions();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installed first so that failures during setup also reach CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        SchoolApp.getInstance().registerActivity(this);
        // Must be assigned before initPage, since the requests sent there read the URL base and
        // the token from it.
        appSession = SchoolApp.getInstance();
        setContentView(R.layout.activity_prtyfix_setting);
        initPage();
    }

    /**
     * Reply names split into three groups: list renderers, module_auth and lower-case
     * company_staff saves that reload the settings, and camel-case CompanyStaff saves that reload
     * the staff list.
     */
    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra) {
        AppLog.log("PrtyfixSetting", "ApiName = " + apiName + " para = " + para + " extra = " + extra);
        try {
            switch (apiName) {
                case "options": {
                    renderCompanyOptions(extra);
                    break;
                }
                case "getsetting": {
                    renderSettings(para, extra);
                    break;
                }
                case "getCompanyStaffs": {
                    AppLog.log("PrtyfixSetting", "para = " + para);
                    AppLog.log("PrtyfixSetting", "extra = " + extra);
                    showStaffList(para, extra);
                    break;
                }
                case "getContracts": {
                    AppLog.log("PrtyfixSetting", "para = " + para);
                    AppLog.log("PrtyfixSetting", "extra = " + extra);
                    showContractList(para, extra);
                    break;
                }
                case "deletemodule_auth":
                case "insertmodule_auth":
                case "updatecompany_staff":
                case "insertcompany_staff":
                case "deletecompany_staff": {
                    Toast.makeText(this, "儲存成功", Toast.LENGTH_LONG).show();
                    requestSettings();
                    break;
                }
                // setResult(RESULT_OK) marks this screen as having changed data for whoever
                // launched it. requestCompanyList then restarts the staff-then-contracts chain.
                case "insertCompanyStaff":
                case "updateCompanyStaff":
                case "deleteCompanyStaff": {
                    Toast.makeText(this, "儲存成功", Toast.LENGTH_LONG).show();
                    setResult(RESULT_OK);
                    requestCompanyList();
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            // Any exception from a renderer, JSON or otherwise, is caught here and printed,
            // leaving the list as far as it was built.
            e.printStackTrace();
        }
    }

    /**
     * An inner class, so it reads the activity's items field and calls its dialog and delete
     * methods directly.
     */
    public class PrtyfixSettingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private LayoutInflater inflater;
        public PrtyfixSettingAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            try {
                return items.get(position).getInt("view_type");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);
            final JSONObject item = items.get(position);
            switch (type) {
                case 1: {
                    try {
                        GroupViewHolder viewHolder = (GroupViewHolder) holder;
                        String title = item.has("title") ? item.getString("title") : "";
                        String btnText = "";
                        String btnType;
                        if (item.has("type")){
                            btnType = item.getString("type");
                        }else{
                            btnType = "";
                        }
                        // The three staff-style types show the action button with "新增人員". Contract
                        // headers only change the label text.
                        switch (btnType) {
                            case "sch_manager":
                            case "edu_manager":
                            case "staff": {
                                btnText = "新增人員";
                                viewHolder.actionBtn.setVisibility(View.VISIBLE);
                                break;
                            }
                            case "contract":{
                                btnText = "新增專案";
                                break;
                            }
                        }
                        viewHolder.titleText.setText(title);
                        viewHolder.actionText.setText(btnText);
                        // Copied to a final variable because btnType is assigned in branches, and
                        // the anonymous listener needs an effectively final value.
                        final String finalBtnType = btnType;
                        viewHolder.actionBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dispatchAddAction(finalBtnType);
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case 2: {
                    try {
                        ChildViewHolder viewHolder = (ChildViewHolder) holder;
                        String itemType;
                        if (item.has("type")){
                            itemType = item.getString("type");
                        }else{
                            itemType = "";
                        }
                        if (itemType.equals("sch_manager")) {
                            String posName = item.has("posname") ? item.getString("posname") : "";
                            String schType = item.has("schlib") ? item.getString("schlib") : "";
                            viewHolder.posText.setText(posName);
                            // The schlib code is turned into its display name through
                            // schTypeNameMap, which renderSettings fills from the same reply.
                            viewHolder.nameText.setText(schTypeNameMap.get(schType));
                        } else if (itemType.equals("edu_manager")) {
                            String posName = item.has("posname") ? item.getString("posname") : "";
                            String name = item.has("name") ? item.getString("name") : "";
                            viewHolder.posText.setText(posName);
                            viewHolder.nameText.setText(name);
                        }

                        // The row object itself is passed, so the delete dialog can read the type,
                        // subtitle and id that renderSettings copied into it.
                        viewHolder.delBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                confirmDeleteManager(item);
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                // The "more" row has no data to bind. Its click opens SettingAuthActivity for
                // result, and RESULT_OK reloads the list.
                case 3: {
                    final ChildViewHolder viewHolder = (ChildViewHolder) holder;
                    viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(PrtyfixSetting.this, SettingAuthActivity.class);
                            startActivityForResult(intent, 1);
                        }
                    });
                    break;
                }
                case 4: {
                    try {
                        ChildViewHolder viewHolder = (ChildViewHolder) holder;
                        String title = item.has("title") ? item.getString("title") : "";
                        viewHolder.childTitleText.setText(title);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case 5: {
                    try {
                        ChildViewHolder viewHolder = (ChildViewHolder) holder;
                        String contractName = item.has("cnt_name") ? item.getString("cnt_name") : "";
                        String contractNo = item.has("cnt_no") ? item.getString("cnt_no") : "";
                        String deptname = item.has("sch_deptname") ? item.getString("sch_deptname") : "";
                        String teaname = item.has("sch_teaname") ? item.getString("sch_teaname") : "";
                        String tel = item.has("sch_tel") ? item.getString("sch_tel") : "";
                        String ext = item.has("sch_ext") ? item.getString("sch_ext") : "";
                        String sdate = item.has("sdate") ? item.getString("sdate") : "";
                        String edate = item.has("edate") ? item.getString("edate") : "";
                        String ltdName = item.has("ltd_name") ? item.getString("ltd_name") : "";
                        String ltdCno = item.has("ltd_cno") ? item.getString("ltd_cno") : "";
                        String ltdWrkName = item.has("ltd_wrkname") ? item.getString("ltd_wrkname") : "";
                        String ltdWrkMobile = item.has("ltd_wrkmobile") ? item.getString("ltd_wrkmobile") : "";
                        String ltdWrkmail = item.has("ltd_wrkemail") ? item.getString("ltd_wrkemail") : "";

                        // For example, cnt_name "N" with cnt_no "7" shows "N【7】".
                        String contract = String.format("%s【%s】", contractName, contractNo);
                        String teaName = "";
                        // Without a department, teacher "T" and tel "123" give "T 123". A
                        // department "D" gives "D T 123", and ext "5" then adds " 分機5".
                        if ("".equals(deptname)) {
                            teaName = String.format("%s %s", teaname, tel);
                        } else {
                            teaName = String.format("%s %s %s", deptname, teaname, tel);
                        }
                        if (!"".equals(ext)) {
                            teaName = String.format("%s 分機%s", teaName, ext);
                        }
                        sdate = DateTools.formatWithPattern(sdate,true, "7");
                        edate = DateTools.formatWithPattern(edate,true, "7");
                        String date = String.format("%s ~ %s", sdate, edate);
                        String company = String.format("%s %s", ltdName, ltdCno);
                        String wrkName = String.format("%s %s", ltdWrkName, ltdWrkMobile);

                        viewHolder.contactText.setText(contract);
                        viewHolder.teaNameText.setText(teaName);
                        viewHolder.dateText.setText(date);
                        viewHolder.compText.setText(company);
                        viewHolder.wrkNameText.setText(wrkName);
                        viewHolder.wrkEmailText.setText(ltdWrkmail);
                        viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(PrtyfixSetting.this, ContractDetailActivity.class);
                                try {
                                    // If "id" or "uuid" is missing, the exception skips the
                                    // remaining extras, but the detail activity is still started.
                                    intent.putExtra("id", item.getInt("id"));
                                    intent.putExtra("contract_uuid", item.getString("uuid"));
                                    intent.putExtra("mobile", mobile);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                startActivityForResult(intent, 1);
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case 6: {
                    ChildViewHolder viewHolder = (ChildViewHolder) holder;

                    String name = item.optString("name");
                    String app = item.optString("app");
                    // This local mobile hides the activity's field of the same name inside this
                    // case.
                    String mobile = item.optString("mobile");
                    String mail = item.optString("mail");
                    String auth4 = item.optString("auth4");
                    String auth2 = item.optString("auth2");
                    String auth1 = item.optString("auth1");

                    viewHolder.nameText.setText(name);

                    // Only "1" counts as verified. Both branches set the background, text color
                    // and label, so recycled holders never keep the previous state.
                    if (app.equals("1")) {
                        viewHolder.leftLayout.setBackgroundColor(Color.parseColor("#0ac4a0"));
                        viewHolder.statusText.setTextColor(Color.parseColor("#d8ff00"));
                        viewHolder.statusText.setText("已驗證");
                    } else {
                        viewHolder.leftLayout.setBackgroundColor(Color.parseColor("#888888"));
                        viewHolder.statusText.setTextColor(Color.parseColor("#ffa3a3"));
                        viewHolder.statusText.setText("未驗證");
                    }

                    viewHolder.mobileText.setText(mobile);
                    viewHolder.mailText.setText(mail);

                    // Badges are added fresh on every bind, so the old ones must be removed first.
                    viewHolder.authLayout.removeAllViews();
                    if (auth4.equals("1")) {
                        View convertView = inflater.inflate(R.layout.activity_prtyfix_setting_child_comp_item_child_item, null);
                        TextView titleText = convertView.findViewById(R.id.titleText);
                        titleText.setText("管理者");
                        viewHolder.authLayout.addView(convertView);
                        // A manager (auth4) row hides its delete button; every other row shows
                        // it, so a holder recycled from a manager's row gets it back.
                        viewHolder.delBtn.setVisibility(View.GONE);
                    } else {
                        viewHolder.delBtn.setVisibility(View.VISIBLE);
                    }

                    if (auth2.equals("1")) {
                        View convertView = inflater.inflate(R.layout.activity_prtyfix_setting_child_comp_item_child_item, null);
                        TextView titleText = convertView.findViewById(R.id.titleText);
                        titleText.setText("派案人員");
                        viewHolder.authLayout.addView(convertView);
                    }

                    if (auth1.equals("1")) {
                        View convertView = inflater.inflate(R.layout.activity_prtyfix_setting_child_comp_item_child_item, null);
                        TextView titleText = convertView.findViewById(R.id.titleText);
                        titleText.setText("維修人員");
                        viewHolder.authLayout.addView(convertView);
                    }

                    // Delete asks through confirmDeleteStaff as type "staff". Edit reopens the
                    // staff dialog prefilled from this row.
                    viewHolder.delBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            confirmDeleteStaff(item, "staff");
                        }
                    });

                    viewHolder.editBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showStaffDialog(true, item);
                        }
                    });
                    break;
                }
                // Company rows show name, cno, tel and fax plus the same three permission badges
                // as staff rows.
                case 7: {
                    ChildViewHolder viewHolder = (ChildViewHolder) holder;
                    String name = item.optString("name");
                    String cno = item.optString("cno");
                    String fax = item.optString("fax");
                    String tel = item.optString("tel");
                    String auth4 = item.optString("auth4");
                    String auth2 = item.optString("auth2");
                    String auth1 = item.optString("auth1");
                    viewHolder.nameText.setText(name);
                    viewHolder.cnoText.setText(cno);
                    viewHolder.telText.setText(tel);
                    viewHolder.faxText.setText(fax);

                    // recycled rows keep their old labels otherwise
                    viewHolder.authLayout.removeAllViews();
                    if (auth4.equals("1")) {
                        View convertView = inflater.inflate(R.layout.activity_prtyfix_setting_child_comp_item_child_item, null);
                        TextView titleText = convertView.findViewById(R.id.titleText);
                        titleText.setText("管理者");
                        viewHolder.authLayout.addView(convertView);
                    }

                    if (auth2.equals("1")) {
                        View convertView = inflater.inflate(R.layout.activity_prtyfix_setting_child_comp_item_child_item, null);
                        TextView titleText = convertView.findViewById(R.id.titleText);
                        titleText.setText("派案人員");
                        viewHolder.authLayout.addView(convertView);
                    }

                    if (auth1.equals("1")) {
                        View convertView = inflater.inflate(R.layout.activity_prtyfix_setting_child_comp_item_child_item, null);
                        TextView titleText = convertView.findViewById(R.id.titleText);
                        titleText.setText("維修人員");
                        viewHolder.authLayout.addView(convertView);
                    }

                    // quitBtn passes type "company". confirmDeleteStaff shows the question but
                    // sends a request only for type "staff".
                    viewHolder.quitBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            confirmDeleteStaff(item, "company");
                        }
                    });
                    break;
                }

            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // This first inflation is kept only for the fallback below. Each listed view type
            // inflates its own layout.
            View view = inflater.inflate(R.layout.activity_prtyfix_setting_group_item, parent, false);

            switch (viewType) {
                case 1: {
                    view = inflater.inflate(R.layout.activity_prtyfix_setting_group_item, parent, false);
                    return new GroupViewHolder(view);
                }
                case 2: {
                    view = inflater.inflate(R.layout.activity_prtyfix_setting_child_sch_item, parent, false);
                    return new ChildViewHolder(view);
                }
                case 3: {
                    view = inflater.inflate(R.layout.activity_prtyfix_setting_child_more_item, parent, false);
                    return new ChildViewHolder(view);
                }
                case 4: {
                    view = inflater.inflate(R.layout.activity_prtyfix_setting_child_auth_item, parent, false);
                    return new ChildViewHolder(view);
                }
                case 5: {
                    view = inflater.inflate(R.layout.activity_prtyfix_setting_child_contract_item, parent, false);
                    return new ChildViewHolder(view);
                }
                case 6: {
                    view = inflater.inflate(R.layout.activity_prtyfix_setting_child_comp_item, parent, false);
                    return new ChildViewHolder(view);
                }
                case 7: {
                    view = inflater.inflate(R.layout.activity_prtyfix_setting_child_boss_item, parent, false);
                    return new ChildViewHolder(view);
                }
            }
            // An unlisted view type gets the group layout and a GroupViewHolder, which
            // onBindViewHolder then leaves unbound.
            return new GroupViewHolder(view);
        }

        class GroupViewHolder extends RecyclerView.ViewHolder {

            ImageView iconView;
            TextView titleText;
            LinearLayout actionBtn;
            TextView actionText;

            GroupViewHolder(View itemView) {
                super(itemView);
                iconView = itemView.findViewById(R.id.iconView);
                titleText = itemView.findViewById(R.id.titleText);
                actionBtn = itemView.findViewById(R.id.actionBtn);
                actionText = itemView.findViewById(R.id.actionText);
            }
        }

        /**
         * One holder serves six different layouts. findViewById leaves fields null when a layout
         * lacks that id, and each bind case touches only the fields its own layout has.
         */
        class ChildViewHolder extends RecyclerView.ViewHolder {
            LinearLayout leftLayout, authLayout;
            TextView nameText, statusText, mobileText, mailText, cnoText, telText, faxText, quitBtn, posText;
            TextView childTitleText, contactText, teaNameText, dateText, compText, wrkNameText, wrkEmailText;
            ImageView delBtn, editBtn;
            LinearLayout itemLayout;

            ChildViewHolder(View itemView) {
                super(itemView);
                leftLayout = itemView.findViewById(R.id.leftLayout);
                nameText = itemView.findViewById(R.id.nameText);
                statusText = itemView.findViewById(R.id.statusText);
                mobileText = itemView.findViewById(R.id.mobileText);
                mailText = itemView.findViewById(R.id.mailText);
                cnoText = itemView.findViewById(R.id.cnoText);
                telText = itemView.findViewById(R.id.telText);
                faxText = itemView.findViewById(R.id.faxText);
                quitBtn = itemView.findViewById(R.id.quitBtn);
                authLayout = itemView.findViewById(R.id.authLayout);
                posText = itemView.findViewById(R.id.posText);
                delBtn = itemView.findViewById(R.id.delBtn);
                editBtn = itemView.findViewById(R.id.editBtn);
                // Reads R.id.titleText, the same id that GroupViewHolder uses for its titleText.
                childTitleText = itemView.findViewById(R.id.titleText);
                contactText = itemView.findViewById(R.id.contactText);
                teaNameText = itemView.findViewById(R.id.sch_teanameText);
                dateText = itemView.findViewById(R.id.dateText);
                compText = itemView.findViewById(R.id.compText);
                wrkNameText = itemView.findViewById(R.id.ltd_wrknameText);
                wrkEmailText = itemView.findViewById(R.id.ltd_wrkemailText);
                itemLayout = itemView.findViewById(R.id.layout);
            }
        }
    }
}
