/*
 * Shows stored-value balances for classes and for staff in two tabs, and opens a detail screen for
 * the row the user picks. onCreate builds the views and sends four EmsService2 requests. Their
 * replies arrive in onSuccess, which routes each one by API name. The classroom reply is cached in
 * classroomArray, so year filtering and balance sorting can rebuild classList locally. A
 * department change instead asks the server for the staff list again. The settings reply sets the
 * alert threshold that both adapters use to colour amounts, and both adapters read the activity's
 * list fields directly, so each rebuild replaces the list and then calls notifyDataSetChanged.
 */
package tw.com.gartavan.app.scss12.schapp.models.ems;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.api.EmsService2;

import app.callback.ApiCallback;

import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.TagListFragment;
import app.core.TagSelectListener;
import app.core.ToolbarFragment;

import app.data.AccountRepository;
import app.data.CourseCache;
import app.data.DeptStore;

import app.model.AccountData;
import app.model.BaseClassInfo;
import app.model.DeptInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * The same instance receives API replies as ApiCallback, toolbar actions as ActionListener and tab
 * changes as TagSelectListener.
 */
public class EmsAddValueMainActivity extends AppCompatActivity implements ApiCallback, ActionListener, TagSelectListener {

    /**
     * Log tag made of the text after the last dot of the fully qualified name, e.g.
     * "EmsAddValueMainActivity".
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp schoolApp;
    private ProgressDialog progressDialog;
    /**
     * Rows currently shown in the class tab; filterClassList replaces this with a fresh list each
     * time rather than clearing it.
     */
    private ArrayList<JSONObject> classList = new ArrayList<>();
    private ArrayList<JSONObject> teacherList = new ArrayList<>();
    /**
     * Last full classroom reply, kept so year and sort changes can refilter without another
     * request; it is an empty array until that reply arrives.
     */
    private JSONArray classroomArray = new JSONArray();
    private RecyclerView classRecycler, teacherRecycler;
    private ClassAdapter classAdapter;
    private TeacherAdapter teacherAdapter;
    private LinearLayout headerContainer, yearLayout, deptLayout, teacherHeaderLayout;
    private AlleTextView yearText, deptText, hintText, balanceTitleText;
    /**
     * yearNames has an all-years entry at index 0, so its index i maps to yearArray index i-1;
     * deptNames shares indexes with deptList.
     */
    private String[] yearNames, deptNames;
    private JSONArray yearArray = new JSONArray();
    private List<DeptInfo> deptList = new ArrayList<>();
    private CardView hintCard;
    /**
     * Balances below this value are drawn red; it stays 0 until a settings reply with the alert
     * enabled sets it.
     */
    int balanceAlertMoney = 0;
    /**
     * An empty yearNo means no year filter; otherwise it is matched as a prefix of each row's
     * used_unit.
     */
    String yearNo = "";
    /**
     * When empty, the staff request is sent without a dept_id.
     */
    String deptId = "";
    // "" = unsorted, "1" = ascending by balance, "2" = descending by balance
    private String sortOrder = "";
    private final String emptyText = "";

    private AccountData accountData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers with the app singleton, which keeps track of open activities.
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.models_ems_add_value_main);
        // All view setup and the initial requests happen here, once per creation.
        initData();
    }

    private void initData() {
        schoolApp = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        classAdapter = new ClassAdapter(this);
        teacherAdapter = new TeacherAdapter(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        // Order matters: bindViews must run before addBalanceHeader, which adds into
        // headerContainer, and before loadDepartments, which writes deptText.
        setupTitle();
        setupTabs();
        bindViews();
        addBalanceHeader();
        setupFilterClicks();
        // Runs before requestTeacherStoredValues so the default department chosen here goes into
        // the first staff request.
        loadDepartments();
        // The four requests are independent and their replies can come back in any order; each is
        // handled by its own case in onSuccess.
        requestSettings();
        requestSchoolYears();
        requestClassroomStoredValues();
        requestTeacherStoredValues();
    }

    private void addBalanceHeader() {
        // Inflated without a parent and then added to the class-tab header container.
        View header = LayoutInflater.from(this).inflate(R.layout.models_ems_add_value_header_item, null);
        headerContainer.addView(header);
        balanceTitleText = header.findViewById(R.id.balanceTitleText);
        ImageView icon = header.findViewById(R.id.balanceIcon);
        balanceTitleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap cycles the sort: unsorted goes to ascending ("1"), descending ("2")
                // goes to ascending, and ascending goes to descending, with the icon following.
                if (sortOrder.isEmpty()) {
                    sortOrder = "1";
                    icon.setImageResource(R.drawable.icon_menu_up_white);
                } else if (sortOrder.equals("2")) {
                    sortOrder = "1";
                    icon.setImageResource(R.drawable.icon_menu_up_white);
                } else {
                    sortOrder = "2";
                    icon.setImageResource(R.drawable.icon_menu_down_white);
                }
                try {
                    // Refilters from the cached full reply, so the current year filter still
                    // applies after the sort changes.
                    filterClassList(classroomArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // The staff tab gets its own static header with no sort action.
        View headerTea = LayoutInflater.from(this).inflate(R.layout.models_ems_add_value_header_tea_item, null);
        teacherHeaderLayout.addView(headerTea);
    }

    private void bindViews() {
        headerContainer = findViewById(R.id.headerLayout);
        yearLayout = findViewById(R.id.yearLinearLayout);
        deptLayout = findViewById(R.id.deptLinearLayout);
        teacherHeaderLayout = findViewById(R.id.teaHeaderLayout);
        yearText = findViewById(R.id.yearText);
        deptText = findViewById(R.id.deptText);
        hintText = findViewById(R.id.hintText);
        hintCard = (CardView) findViewById(R.id.hintCardView);
        classRecycler = findViewById(R.id.recyclerView);
        // Both lists use a vertical LinearLayoutManager and are bound to adapters that were
        // created in initData.
        classRecycler.setLayoutManager(new LinearLayoutManager(this));
        classRecycler.setAdapter(classAdapter);
        teacherRecycler = findViewById(R.id.teaRecyclerView);
        teacherRecycler.setLayoutManager(new LinearLayoutManager(this));
        teacherRecycler.setAdapter(teacherAdapter);
    }

    private void setupFilterClicks() {
        yearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the year picker from yearNames, which parseSchoolYears fills from the
                // school_year reply.
                new AlertDialog.Builder(EmsAddValueMainActivity.this)
                        .setTitle("請選擇年級")
                        .setItems(yearNames, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Choice 0 is the all-years entry, so it clears the filter.
                                    if (which == 0) {
                                        yearNo = "";
                                    } else {
                                        // Shifts the index down by one to skip the all-years entry
                                        // at position 0.
                                        JSONObject yearObj = yearArray.getJSONObject(which - 1);
                                        yearNo = yearObj.optString("year_no");
                                    }
                                    yearText.setText(yearNames[which]);
                                    // Filtering is local, using the cached classroom reply.
                                    filterClassList(classroomArray);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNeutralButton("取消", null)
                        .show();
            }
        });
        deptLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(EmsAddValueMainActivity.this)
                        .setTitle("請選擇處室")
                        .setItems(deptNames, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // deptList and deptNames were built in the same loop, so a picked
                                // index maps directly to a DeptInfo.
                                DeptInfo deptInfo = deptList.get(which);
                                deptId = deptInfo.getDeptId();
                                deptText.setText(deptNames[which]);
                                // Staff rows are not cached, so a department change fetches them
                                // again with the new dept_id.
                                requestTeacherStoredValues();
                                dialog.dismiss();
                            }
                        })
                        .setNeutralButton("取消", null)
                        .show();
            }
        });
    }

    private void setupTabs() {
        androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
        // Adds the tab fragment when the container is empty and replaces it otherwise, so a
        // recreated activity does not stack two fragments.
        if (fm.findFragmentById(R.id.modeltabLayout) == null) {
            ft.add(R.id.modeltabLayout, TagListFragment.newInstance(buildTabTags(), 0));
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltabLayout, TagListFragment.newInstance(buildTabTags(), 0));
            ft.commitAllowingStateLoss();
        }
    }

    private JSONArray buildTabTags() {
        // Index 0 is the staff tab and index 1 the class tab, which matches onTagSelected treating
        // page 1 as the class view.
        String[] tabs = {"人員儲值作業", "班級儲值作業"};
        JSONArray tagArray = new JSONArray();
        for (String tagName : tabs) {
            JSONObject object = new JSONObject();
            try {
                object.put("tagName", tagName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            tagArray.put(object);
        }
        return tagArray;
    }

    private void requestSchoolYears() {
        JSONObject object = new JSONObject();
        new EmsService2(this).getSchoolYear(schoolApp.getTargetUrlBase(), object, schoolApp.getAccessToken());
    }

    private void requestTeacherStoredValues() {
        // Stays visible until showTeacherList or onFailure dismisses it.
        progressDialog.show();
        JSONObject object = new JSONObject();
        // dept_id is added only when a department is set; otherwise the request goes out empty.
        if (!deptId.isEmpty()) {
            try {
                object.put("dept_id", deptId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        new EmsService2(this).getStoredValueTeacher(schoolApp.getTargetUrlBase(), object, schoolApp.getAccessToken());
    }

    private void loadDepartments() {
        // Takes the enabled departments from the local store and fills deptNames at the same
        // indexes.
        deptList = DeptStore.getInstance(this).getEnabled();
        deptNames = new String[deptList.size()];
        for (int i = 0; i < deptList.size(); i++) {
            deptNames[i] = deptList.get(i).getName();

            // Presets the department whose name contains this text; the loop keeps going, so if
            // several match, the last one wins.
            if (deptList.get(i).getName().contains("導師")) {
                deptId = deptList.get(i).getDeptId();
                deptText.setText(deptList.get(i).getName());
            }
        }
    }

    private void requestClassroomStoredValues() {
        progressDialog.show();
        JSONObject object = new JSONObject();
        try {
            // The classroom request is scoped to the account's school-year value.
            object.put("seyear", accountData.getSeyear());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new EmsService2(this).getStoredValueClassroom(schoolApp.getTargetUrlBase(), object, schoolApp.getAccessToken());
    }

    private void requestSettings() {
        JSONObject object = new JSONObject();
        new EmsService2(this).getSetting(schoolApp.getTargetUrlBase(), object, schoolApp.getAccessToken());
    }

    private void parseSchoolYears(JSONArray arrays) throws JSONException {
        // An empty reply returns early and leaves yearNames as it was.
        if (arrays.length() < 1) return;
        // Only the first object of the reply is read, and its school_year_list is taken as the
        // year source.
        JSONArray yearsArray = arrays.getJSONObject(0).optJSONArray("school_year_list");
        yearArray = yearsArray;
        if (yearsArray != null) {
            // One extra slot is kept for the all-years entry, e.g. three years give four names.
            yearNames = new String[yearsArray.length() + 1];
            yearNames[0] = "所有年級";
            for (int i = 0; i < yearArray.length(); i++) {
                JSONObject year = yearArray.getJSONObject(i);
                String name = year.optString("year_name");
                yearNames[i + 1] = name;
            }
        } else {
            // Without a year list, only the all-years choice is offered.
            yearNames = new String[1];
            yearNames[0] = "所有年級";
        }
    }

    private void applyBalanceAlert(JSONArray arrays) throws JSONException {
        if (arrays.length() < 1) return;
        JSONObject setting = arrays.getJSONObject(0);
        // Only the string "1" enables the alert; any other value, including a missing key, hides
        // the hint card.
        if (setting.optString("balance_alert_enabled").equals("1")) {
            hintCard.setVisibility(View.VISIBLE);
            // optInt yields 0 when the key is missing or not numeric.
            balanceAlertMoney = setting.optInt("balance_alert_money");
            String hint = String.format("當儲值金低於%d元時，系統將會自動推播通知班導師", balanceAlertMoney);
            hintText.setText(hint);
        } else {
            hintCard.setVisibility(View.GONE);
        }
    }

    @Override
    public void onTagSelected(int pageNo) {
        // Page 1 shows the class view with the year filter and sortable header; any other page
        // shows the staff view with the department filter.
        if (pageNo == 1) {
            yearLayout.setVisibility(View.VISIBLE);
            deptLayout.setVisibility(View.GONE);
            classRecycler.setVisibility(View.VISIBLE);
            headerContainer.setVisibility(View.VISIBLE);
            teacherRecycler.setVisibility(View.GONE);
            teacherHeaderLayout.setVisibility(View.GONE);
        } else {
            yearLayout.setVisibility(View.GONE);
            deptLayout.setVisibility(View.VISIBLE);
            classRecycler.setVisibility(View.GONE);
            headerContainer.setVisibility(View.GONE);
            teacherRecycler.setVisibility(View.VISIBLE);
            teacherHeaderLayout.setVisibility(View.VISIBLE);
        }
    }

    private void filterClassList(JSONArray array) throws JSONException {
        // Errors while dismissing are ignored so the list still gets rebuilt.
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
        }
        classList = new ArrayList<>();
        JSONObject row;
        for (int i = 0; i < array.length(); i++) {
            row = array.getJSONObject(i);
            // Rows are kept when no year is chosen or used_unit starts with yearNo, e.g. yearNo
            // "1" keeps "101" and drops "201".
            boolean isTake = yearNo.isEmpty() || row.optString("used_unit").startsWith(yearNo);
            if (isTake)
                classList.add(row);
        }
        // When no sort is chosen, rows stay in the order the server sent them.
        if (!sortOrder.isEmpty()) {
            Collections.sort(classList, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject lhs, JSONObject rhs) {
                    // Compares the balances as ints; "1" puts smaller balances first and any other
                    // value puts larger ones first.
                    if (sortOrder.equals("1"))
                        return lhs.optInt("balance") - rhs.optInt("balance");
                    else
                        return rhs.optInt("balance") - lhs.optInt("balance");
                }
            });
        }
        // The adapter reads classList from the activity, so it sees the new list after this
        // notification.
        classAdapter.notifyDataSetChanged();
    }

    private void showTeacherList(JSONArray array) throws JSONException {
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
        }
        // The reply is shown as-is, with no local filtering or sorting.
        teacherList = new ArrayList<>();
        JSONObject row;
        for (int i = 0; i < array.length(); i++) {
            row = array.getJSONObject(i);
            teacherList.add(row);
        }
        teacherAdapter.notifyDataSetChanged();
    }

    class ClassAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public ClassAdapter(Context context) {
            // The inflater comes from the activity context and is reused for every row.
            inflater = LayoutInflater.from(context);
        }

        class ClassViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            AlleTextView teaText, nameText, balanceText, statusText;

            ClassViewHolder(View view) {
                super(view);
                layout = view.findViewById(R.id.layout);
                nameText = (AlleTextView) view.findViewById(R.id.clsText);
                teaText = (AlleTextView) view.findViewById(R.id.teaText);
                balanceText = (AlleTextView) view.findViewById(R.id.moneyText);
                statusText = (AlleTextView) view.findViewById(R.id.statusText);
            }
        }

        private final LayoutInflater inflater;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = inflater.inflate(R.layout.models_ems_add_value_list_item, viewGroup, false);
            return new ClassViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            final ClassViewHolder classHolder = (ClassViewHolder) holder;
            // Reads the outer field at bind time, so it always reflects the most recently built
            // list.
            final JSONObject item = classList.get(position);
            final String className = item.optString("classname");
            final String classId = item.optString("used_unit");
            // The homeroom teacher's name is looked up by the class's used_unit in CourseCache,
            // and the cell is left blank when nothing is found.
            BaseClassInfo baseClassInfo = CourseCache.getInstance(EmsAddValueMainActivity.this).findByName(classId);
            final double money = item.optDouble("balance");
            // Formats to one decimal place and then drops ".0", e.g. 120.0 gives "$120.0" and then
            // "$120", while 85.5 stays "$85.5".
            final String moneyStr = String.format("$%.1f", money).replace(".0", "");
            classHolder.nameText.setText(className);
            if (baseClassInfo != null) {
                classHolder.teaText.setText(baseClassInfo.getTeacherName());
            } else {
                classHolder.teaText.setText("");
            }
            classHolder.balanceText.setText(moneyStr);
            // Colours are chosen again on every bind, so recycled views never keep a stale colour.
            if (money < balanceAlertMoney) {
                classHolder.balanceText.setTextColor(Color.parseColor("#ff5252"));
            } else {
                classHolder.balanceText.setTextColor(Color.parseColor("#007bd2"));
            }
            classHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tapped row is handed to the detail screen through the app singleton
                    // rather than through the intent.
                    SchoolApp.getInstance().setUserProfile(item);
                    Intent intent = new Intent(EmsAddValueMainActivity.this, EmsAddValueClsActivity.class);
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return classList.size();
        }
    }

    class TeacherAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public TeacherAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        class TeacherViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            AlleTextView posText, teaText, moneyText;

            TeacherViewHolder(View view) {
                super(view);
                layout = view.findViewById(R.id.layout);
                posText = (AlleTextView) view.findViewById(R.id.posText);
                teaText = (AlleTextView) view.findViewById(R.id.teaText);
                moneyText = (AlleTextView) view.findViewById(R.id.moneyText);
            }
        }

        private final LayoutInflater inflater;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = inflater.inflate(R.layout.models_ems_add_value_list_tea_item, viewGroup, false);
            return new TeacherViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            final TeacherViewHolder teacherHolder = (TeacherViewHolder) holder;
            // Reads the activity's teacherList, which showTeacherList replaces on each reply.
            final JSONObject item = teacherList.get(position);
            final String posName = item.optString("pos_name");
            final String teaName = item.optString("teaname");
            final double money = item.optDouble("balance");
            // Uses the same money format as the class rows, e.g. 50.0 is shown as "$50".
            final String moneyStr = String.format("$%.1f", money).replace(".0", "");

            teacherHolder.posText.setText(posName);
            teacherHolder.teaText.setText(teaName);
            teacherHolder.moneyText.setText(moneyStr);

            if (money < balanceAlertMoney) {
                teacherHolder.moneyText.setTextColor(Color.parseColor("#ff5252"));
            } else {
                teacherHolder.moneyText.setTextColor(Color.parseColor("#007bd2"));
            }
            teacherHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SchoolApp.getInstance().setUserProfile(item);
                    Intent intent = new Intent(EmsAddValueMainActivity.this, EmsAddValueClsActivity.class);
                    // Opens the same detail screen as a class row, with this flag marking that the
                    // row came from the staff list.
                    intent.putExtra("fromTea", true);
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return teacherList.size();
        }
    }

    @Override
    public void onCancel() {
        // Toolbar cancel and the back key both close the screen through this method.
        finish();
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onReset2() {
        // Treated the same as cancel.
        onCancel();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event is handled here; repeats from a held key fall through to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void setupTitle() {
        androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
        // Follows the same add-or-replace rule as setupTabs for the toolbar fragment.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance("班級儲值管理", 1));
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("班級儲值管理", 1));
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onSuccess(JSONArray arrays, String apiName, JSONObject extra) throws JSONException {
        // Logs each reply with its API name before dispatching it.
        AppLog.debug(tag, "ApiName = " + apiName + " para = " + arrays);
        switch (apiName) {
            case "school_year":
                parseSchoolYears(arrays);
                break;
            // Keeps the full reply so later year or sort changes can refilter it locally.
            case "getStored_value_classroom":
                classroomArray = arrays;
                filterClassList(arrays);
                break;
            // Staff rows are displayed without being cached.
            case "getStored_value_teacher":
                showTeacherList(arrays);
                break;
            case "getSetting":
                applyBalanceAlert(arrays);
                break;
        }
    }

    @Override
    public void onFailure(JSONObject object, String apiname) {
        try {
            progressDialog.dismiss();
            // Uses the reply's message when present and otherwise a generic error string.
            String errormsg = object.has("message") ? object.getString("message") : this.getString(R.string.unkoown_error);
            // Keeps the text after the first colon, e.g. "CODE:Text" becomes "Text"; with no
            // colon, indexOf returns -1, so the whole message is kept.
            errormsg = errormsg.substring(errormsg.indexOf(":") + 1);
            new AlertDialog.Builder(EmsAddValueMainActivity.this)
                    .setTitle(R.string.error)
                    .setMessage(errormsg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            // Any failure while building the dialog is only logged, and the screen stays open.
            e.printStackTrace();
        }
    }
}
