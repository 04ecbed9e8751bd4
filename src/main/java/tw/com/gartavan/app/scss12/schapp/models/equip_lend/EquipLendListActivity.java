/*
 * Shows equipment-lending lists in one of two layouts, chosen by the manage_mode intent extra. The
 * borrower layout has tabs that load equipment by type. The management layout has an equipment
 * search, per-teacher lending records and a reservation search. Tab selection drives the screen:
 * onTabSelected sets which panels are visible and starts a request through ApiClient, and
 * onSuccess or onFailure post to the UI thread, fill the adapters and dismiss the shared progress
 * dialog. Row actions arrive in onAction, which calls the lending or notification API or opens a
 * child screen through resultLauncher, and an OK result from a child reloads the current tab.
 */
package tw.com.gartavan.app.scss12.schapp.models.equip_lend;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiClient;
import app.callback.ApiCallback;
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.TabFragment;
import app.core.TabSelectListener;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.DeptStore;
import app.data.PositionStore;
import app.data.TeacherCache;

import app.model.AccountData;
import app.model.DeptInfo;
import app.model.PersonRecord;
import app.model.RoleInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;

public class EquipLendListActivity extends AppCompatActivity implements ApiCallback, ActionListener, TabSelectListener, EquipLendActionListener {

    /**
     * Keeps only the simple class name for log messages: for a name ending in
     * "equip_lend.EquipLendListActivity", the text after the last dot is "EquipLendListActivity".
     */
    private final String logTag = this.getClass().getName().substring(
            this.getClass().getName().lastIndexOf(".") + 1);

    private SchoolApp schoolApp;
    private AccountData accountData;
    private RecyclerView recyclerView;
    private RecyclerView personRecyclerView;
    /**
     * Registered in the constructor so that it exists before the activity starts, as the Activity
     * Result API requires; it is used for child screens whose OK result should refresh this list.
     */
    ActivityResultLauncher<Intent> resultLauncher;
    /**
     * "1" selects the management layout (equipment, person and reservation query tabs). Any other
     * value selects the borrower tabs. readManageMode overwrites this with the intent extra, when
     * the intent has one.
     */
    private String manageMode = "0";

    /**
     * Feeds recyclerView with equipment rows, while sectionAdapter feeds personRecyclerView with
     * the three lending sections of one chosen teacher.
     */
    private EquipLendListAdapter listAdapter;
    private EquipLendSectionAdapter sectionAdapter;
    private LayoutInflater inflater;

    /**
     * Rows currently handed to listAdapter; handleEquipList replaces this with a new list on each
     * equipment response instead of clearing it.
     */
    private ArrayList<JSONObject> currentItems = new ArrayList<>();
    private ArrayList<JSONObject> sectionItems = new ArrayList<JSONObject>();
    private ProgressDialog progressDialog;

    /**
     * Last equipment-query result (tab 0) and last reservation result (tab 2), shown at once when
     * the user returns to those tabs while a fresh request runs.
     */
    private ArrayList<JSONObject> equipItems = new ArrayList<>();
    private ArrayList<JSONObject> reserveItems = new ArrayList<>();

    /**
     * Index of the active tab; onTabSelected stores it, and handleEquipList uses it to decide
     * which cache a response belongs to.
     */
    private int selectedTab = 0;

    public EquipLendListActivity() {
        // Reports RESULT_OK upward so that this screen's own caller also sees the change, then
        // reruns onTabSelected to reload the visible tab.
        resultLauncher = registerForActivityResult(new StartActivityForResult(), result -> {
            AppLog.debug(logTag, "EquipLendListActivity");
            if (result.getResultCode() == RESULT_OK) {
                setResult(RESULT_OK);
                onTabSelected(selectedTab);
            }
        });
    }

    /**
     * Picker label caches. Library, status and department names are built once when first
     * non-empty, while teacher names are rebuilt each time the picker opens for the chosen
     * department.
     */
    private String[] libNames;
    private String[] statusNames;
    private String[] deptNames;
    private String[] teacherNames;

    TextView typeText;
    TextView statusText;
    TextView deptText;
    TextView teacherText;
    LinearLayout searchLayout;
    LinearLayout equipSearchLayout;
    LinearLayout teacherSearchLayout;
    LinearLayout reserveSearchLayout;
    EditText equipNoEdit;
    EditText reserveNoEdit;
    LinearLayout typeBtn;
    LinearLayout statusBtn;
    LinearLayout deptBtn;
    LinearLayout teacherBtn;
    CardView equipSearchBtn;

    CardView reserveSearchBtn;

    /**
     * Current management filter choices, empty until a picker or setupDefaults selects an entry;
     * selectedDeptId limits the teacher picker and selectedTeacherId is sent as idno.
     */
    private String selectedLibUuid = "";
    private String selectedStatusKey = "";
    private String selectedDeptId = "";
    private String selectedTeacherId = "";

    /**
     * Status choices with a display "value" and a request "key"; empty until buildStatusOptions
     * runs in management mode, so statusNamesArray yields no labels before that.
     */
    private JSONArray statusOptions = new JSONArray();

    /**
     * Tab objects of the current layout; onTabSelected reads tab names from here, so buildTabs
     * must have run first.
     */
    private ArrayList<JSONObject> tabItems;

    /**
     * Labels come from DeptStore's enabled departments in list order, so picker index i matches
     * getEnabled().get(i) in selectDept as long as that list does not change. The array is cached
     * once non-empty, and an empty result is retried on the next call.
     */
    private String[] deptNamesArray() {
        if (deptNames == null || deptNames.length == 0) {
            List<DeptInfo> deptList = DeptStore
                    .getInstance(this).getEnabled();
            deptNames = new String[deptList.size()];
            for (int i = 0; i < deptList.size(); i++) {
                DeptInfo dept = deptList.get(i);
                deptNames[i] = dept.getName();
            }
        }

        return deptNames;
    }

    /**
     * Reads lib_name from each entry of EquipLendCache.equips. An entry that is not a JSON object
     * leaves a null label at its index, and index alignment with selectLib relies on both reading
     * the same shared array.
     */
    private String[] libNamesArray() {
        if (libNames == null || libNames.length == 0) {
            libNames = new String[EquipLendCache.equips.length()];
            for (int i = 0; i < EquipLendCache.equips.length(); i++) {
                try {
                    JSONObject lib = EquipLendCache.equips.getJSONObject(i);
                    libNames[i] = lib.optString("lib_name");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return libNames;
    }

    /**
     * Labels follow statusOptions order, so picker index i maps to the same entry in selectStatus;
     * cached once non-empty.
     */
    private String[] statusNamesArray() {
        if (statusNames == null || statusNames.length == 0) {
            statusNames = new String[statusOptions.length()];
            for (int i = 0; i < statusOptions.length(); i++) {
                try {
                    JSONObject item = statusOptions.getJSONObject(i);
                    statusNames[i] = item.optString("value");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return statusNames;
    }

    /**
     * Collects the position keys of every role whose department id equals deptId into a quoted
     * list: keys P1 and P2 give "'P1','P2',", and the trailing comma is cut to "'P1','P2'". Each
     * label is the person's position name, a space, then the person's name. The list is rebuilt on
     * every call, so switching departments changes the choices.
     */
    private String[] teacherNamesArray(String deptId) {
        List<RoleInfo> teachers = PositionStore.getInstance(this).getAll();
        // quoted, comma-separated keys of the department's teachers
        StringBuilder teacherBuilder = new StringBuilder();
        for (int i = 0; i < teachers.size(); i++) {
            RoleInfo teacher = teachers.get(i);
            if (teacher.getDeptId().equals(deptId)) {
                teacherBuilder.append("'").append(teacher.getPosId()).append("',");
            }
        }
        String teacherIds = teacherBuilder.toString();
        // Trims only when something was appended, because on an empty string substring(0, -1)
        // would throw.
        if (!teacherIds.equals("")) {
            teacherIds = teacherIds.substring(0, teacherIds.length() - 1);
        }

        List<PersonRecord> personList = TeacherCache.getInstance(this)
                .getSortedTeachersByKeys(teacherIds, accountData.getSchno());
        teacherNames = new String[personList.size()];
        for (int i = 0; i < personList.size(); i++) {
            PersonRecord person = personList.get(i);
            String deptIdValue = person.getPosId();
            String personName = PositionStore.getInstance(this).getPosName(deptIdValue);
            String name = personName.concat(" ").concat(person.getName());
            teacherNames[i] = name;
        }

        return teacherNames;
    }

    /**
     * Also rebuilds the tabItems field. Each tab is a JSON object holding only "name", with the
     * borrower labels by default and the three management labels when manageMode is "1". The order
     * here fixes the indexes used by setViewMode and handleEquipList.
     */
    private JSONArray buildTabs() {
        tabItems = new ArrayList<>();
        JSONArray items = new JSONArray();
        String[] tabs = new String[]{"全部", "群組", "可借用"};

        if (manageMode.equals("1")) {
            tabs = new String[]{"設備查詢", "人員查詢", "預約情形"};
        }

        for (int i = 0; i < tabs.length; i++) {
            JSONObject item = new JSONObject();
            try {
                item.put("name", tabs[i]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            tabItems.add(item);
            items.put(item);
        }
        return items;
    }

    /**
     * Passes each tab as its JSON text, with at most four visible at once (three tabs give 3, six
     * would give 4); the value 19 is passed on unchanged. An existing fragment is replaced rather
     * than added again, so only one tab bar sits in the container, and commitAllowingStateLoss
     * lets the commit run even after state has been saved.
     */
    public void showTabFragment(int currentIndex) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment oldTabFragment = fm
                .findFragmentById(R.id.switchTabLayout);
        JSONArray tabList = buildTabs();

        int count = tabList.length();

        // This local array shadows the tabItems field; this.tabItems refers to the list that
        // buildTabs just filled.
        String[] tabItems = new String[count];
        for (int i = 0; i < tabList.length(); i++) {
            tabItems[i] = this.tabItems.get(i).toString();
        }
        count = tabItems.length;
        TabFragment tabFragment = TabFragment.newInstanceWithType(tabItems,
                currentIndex, (count >= 4 ? 4 : count), 19);

        if (oldTabFragment == null) {
            ft.add(R.id.switchTabLayout, tabFragment);
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.switchTabLayout, tabFragment);
            ft.commitAllowingStateLoss();
        }

    }

    /**
     * Order matters here. The mode is read before the toolbar and tabs are built, because both
     * depend on it. findViews runs before onTabSelected, which touches views. setupDefaults runs
     * last, after the views exist, to fill the management filter labels; tab 0 requests do not use
     * those filters, so loading before the defaults are set is fine.
     */
    private void initialize() {
        schoolApp = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        listAdapter = new EquipLendListAdapter(this, currentItems);
        sectionAdapter = new EquipLendSectionAdapter(this, sectionItems);
        inflater = LayoutInflater.from(this);

        readManageMode();
        // Both layouts use the same toolbar title and pass a different mode number.
        if (manageMode.equals("1")) {
            showTopFragment(604);
        } else {
            showTopFragment(602);
        }
        showTabFragment(selectedTab);
        findViews();
        bindListeners();
        listAdapter.setLendFilter(manageMode);
        onTabSelected(selectedTab);
        setupDefaults();
    }

    /**
     * Uses the same add-or-replace pattern as showTabFragment, applied to the toolbar container.
     */
    private void showTopFragment(int pos) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment topFragment = fm
                .findFragmentById(R.id.modeltopLayout);
        if (topFragment == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance("設備查詢", pos));
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("設備查詢", pos));
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Without the extra, the field default "0" keeps the borrower layout.
     */
    private void readManageMode() {
        Intent intent = getIntent();
        if (intent.hasExtra("manage_mode")) manageMode = intent.getStringExtra("manage_mode");
    }

    /**
     * Must run after setContentView; binds both lists to their adapters with vertical layout
     * managers.
     */
    private void findViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(listAdapter);

        personRecyclerView = (RecyclerView) findViewById(R.id.personRecyclerView);
        personRecyclerView
                .setLayoutManager(new LinearLayoutManager(this));
        personRecyclerView.setAdapter(sectionAdapter);

        typeText = (TextView) findViewById(R.id.typeText);
        statusText = (TextView) findViewById(R.id.statusText);
        deptText = (TextView) findViewById(R.id.deptText);
        teacherText = (TextView) findViewById(R.id.teaText);

        searchLayout = (LinearLayout) findViewById(R.id.searchLayout);
        equipSearchLayout = (LinearLayout) findViewById(R.id.equipSearchLayout);
        teacherSearchLayout = (LinearLayout) findViewById(R.id.teaSearchLayout);
        reserveSearchLayout = (LinearLayout) findViewById(R.id.reserveSearchLayout);

        equipNoEdit = (EditText) findViewById(R.id.equipNoEdit);
        reserveNoEdit = (EditText) findViewById(R.id.reserveNoEdit);
        typeBtn = (LinearLayout) findViewById(R.id.typeBtn);
        statusBtn = (LinearLayout) findViewById(R.id.statusBtn);
        deptBtn = (LinearLayout) findViewById(R.id.deptBtn);
        teacherBtn = (LinearLayout) findViewById(R.id.teaBtn);
        equipSearchBtn = (CardView) findViewById(R.id.equipSearchBtn);
        reserveSearchBtn = (CardView) findViewById(R.id.reserveSearchBtn);

    }

    /**
     * Each filter control opens one picker or starts one request. The teacher picker reads
     * selectedDeptId at click time, so it follows the latest department choice.
     */
    private void bindListeners() {
        typeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLibPicker();
            }
        });
        statusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStatusPicker();
            }
        });
        equipSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestEquipSearch();
            }
        });
        deptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeptPicker();
            }
        });
        teacherBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTeacherPicker(selectedDeptId);
            }
        });
        reserveSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendReservedSearch();
            }
        });
    }

    /**
     * Only the management layout has filters. The first library is chosen, the status list is
     * built before its first entry is selected (selectStatus reads statusOptions), and the first
     * enabled department is chosen. No teacher is preselected, so no lending request starts here.
     */
    private void setupDefaults() {
        if (manageMode.equals("1")) {
            selectLib(0);
            buildStatusOptions();
            selectStatus(0);
            selectDept(0);
        }
    }

    /**
     * Builds the six status entries in picker order; index 0 has key "all", so the default
     * equipment search is not filtered by status.
     */
    private void buildStatusOptions() {
        statusOptions = new JSONArray();
        try {
            JSONObject allStatus = new JSONObject();
            allStatus.put("value", "全部");
            allStatus.put("key", "all");
            statusOptions.put(allStatus);

            JSONObject lendStatus = new JSONObject();
            lendStatus.put("value", "可借用");
            lendStatus.put("key", "lendable");
            statusOptions.put(lendStatus);

            JSONObject returnStatus = new JSONObject();
            returnStatus.put("value", "借用中");
            returnStatus.put("key", "lending");
            statusOptions.put(returnStatus);

            JSONObject overStatus = new JSONObject();
            overStatus.put("value", "已逾期");
            overStatus.put("key", "overdue");
            statusOptions.put(overStatus);

            JSONObject reservedStatus = new JSONObject();
            reservedStatus.put("value", "已預約");
            reservedStatus.put("key", "reserved");
            statusOptions.put(reservedStatus);

            JSONObject disableStatus = new JSONObject();
            disableStatus.put("value", "不可借用");
            disableStatus.put("key", "notlendable");
            statusOptions.put(disableStatus);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the row to the child screen through SchoolApp.setUserProfile before launching.
     * "reserve" and any unrecognised key open a child whose OK result refreshes this list, while
     * "lend" and "notify" call the API directly.
     */
    @Override
    public void onAction(JSONObject item, String actionKey) {
        if (actionKey.equals("reserve")) {
            SchoolApp.getInstance().setUserProfile(item);
            resultLauncher.launch(new Intent(this, EquipLendReserveActivity.class));
        } else if (actionKey.equals("lend")) {
            lendEquip(item);
        } else if (actionKey.equals("notify")) {
            notifyEquip(item);
        }else {
		    SchoolApp.getInstance().setUserProfile(item);
            resultLauncher.launch(new Intent(this, EquipLendDetailActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.models_equip_lend_main_list);
        initialize();
    }

    /**
     * Visibility is reset before the switch, so each tab starts from the equipment list with
     * search panels hidden. setViewMode receives the tab index, not its name.
     */
    @Override
    public void onTabSelected(int selectedItem) {
        selectedTab = selectedItem;
        // The name comes from buildTabs, so the case labels below must match those labels exactly,
        // or no branch runs.
        String tabName = tabItems.get(selectedItem).optString("name");

        searchLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        personRecyclerView.setVisibility(View.GONE);
        listAdapter.setViewMode(selectedTab);
        switch (tabName) {
            case "全部":
                loadByType("all");
                break;
            case "群組":
                loadByType("group");
                break;
            case "可借用":
                loadByType("lendable");
                break;
            case "設備查詢":
                searchLayout.setVisibility(View.GONE);
                equipSearchLayout.setVisibility(View.GONE);
                teacherSearchLayout.setVisibility(View.GONE);
                reserveSearchLayout.setVisibility(View.GONE);
                // Shows the cached result of the last equipment query at once; handleEquipList
                // replaces it when the new response arrives.
                currentItems = equipItems;
                listAdapter.setData(currentItems);

                JSONObject params = new JSONObject();
                try {
                    params.put("type", "all");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                requestEquipList(params);
                break;
            case "人員查詢":
                // The person tab sends no request here; its sections load only after a teacher is
                // picked.
                searchLayout.setVisibility(View.VISIBLE);
                equipSearchLayout.setVisibility(View.GONE);
                teacherSearchLayout.setVisibility(View.VISIBLE);
                reserveSearchLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                personRecyclerView.setVisibility(View.VISIBLE);
                break;
            case "預約情形":
                searchLayout.setVisibility(View.VISIBLE);
                equipSearchLayout.setVisibility(View.GONE);
                teacherSearchLayout.setVisibility(View.GONE);
                reserveSearchLayout.setVisibility(View.VISIBLE);
                // Shows the last reservation result at once, then refreshes it with the current
                // keyword.
                currentItems = reserveItems;
                listAdapter.setData(currentItems);
                sendReservedSearch();
                break;
        }
    }

    /**
     * Always opens the search screen in management mode, whatever this screen's own mode is.
     */
    @Override
    public void onReset2() {
        Intent intent = new Intent(this, EquipLendSearchActivity.class);
		intent.putExtra("manage_mode", "1");
        startActivity(intent);
    }

    /**
     * In management mode the borrow/return screen is launched for a result, so a completed action
     * reloads the tab; the borrower search screen is started without one.
     */
    @Override
    public void onConfirm() {
        if (manageMode.equals("1")) {
            resultLauncher.launch(new Intent(this, EquipLendBorrowReturnActivity.class));
        } else {
            startActivity(new Intent(this, EquipLendSearchActivity.class));
        }
    }

    @Override
    public void onCancel() {
        finish();
    }

    /**
     * Only the first event of a back press finishes the screen; repeats and other keys get the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * isRapidClick stops a quick second tap from stacking dialogs. The dialog closes only by
     * picking an item or pressing cancel, and cancel leaves the selection unchanged.
     */
    private void showLibPicker() {
        if (SchoolApp.getInstance().isRapidClick()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle("請選擇類別")
                .setItems(libNamesArray(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        selectLib(which);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void showStatusPicker() {
        if (SchoolApp.getInstance().isRapidClick()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle("請選擇狀態")
                .setItems(statusNamesArray(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        selectStatus(which);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void showDeptPicker() {
        if (SchoolApp.getInstance().isRapidClick()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle("請選擇處室")
                .setItems(deptNamesArray(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        selectDept(which);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * The label order here must match the list that selectTeacher rebuilds, since only the picked
     * index is passed on.
     */
    private void showTeacherPicker(String deptId) {
        if (SchoolApp.getInstance().isRapidClick()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle("請選擇教師")
                .setItems(teacherNamesArray(deptId), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        selectTeacher(which);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * An index outside EquipLendCache.equips makes getJSONObject throw, which is caught here and
     * leaves the previous uuid and label; for example, selectLib(0) on an empty cache keeps
     * selectedLibUuid as "".
     */
    private void selectLib(int position) {
        try {
            JSONObject lib = EquipLendCache.equips.getJSONObject(position);
            selectedLibUuid = lib.optString("uuid");
            typeText.setText(lib.optString("lib_name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void selectStatus(int position) {
        try {
            JSONObject option = statusOptions.getJSONObject(position);
            selectedStatusKey = option.optString("key");
            statusText.setText(option.optString("value"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks the department up again by index in the enabled list; position must be valid for that
     * list.
     */
    private void selectDept(int position) {
        DeptInfo dept = DeptStore
                .getInstance(this).getEnabled().get(position);
        selectedDeptId = dept.getDeptId();
        deptText.setText(dept.getName());
    }

    /**
     * Rebuilds the same quoted key list as teacherNamesArray for selectedDeptId and indexes the
     * same sorted list, so the picked row maps to the person shown at that position. It then
     * requests that person's lending records by idno.
     */
    private void selectTeacher(int position) {
        List<RoleInfo> teachers = PositionStore.getInstance(this).getAll();
        // quoted, comma-separated keys of the department's teachers
        StringBuilder teacherBuilder = new StringBuilder();
        for (int i = 0; i < teachers.size(); i++) {
            RoleInfo teacher = teachers.get(i);
            if (teacher.getDeptId().equals(selectedDeptId)) {
                teacherBuilder.append("'").append(teacher.getPosId()).append("',");
            }
        }
        String teacherIds = teacherBuilder.toString();
        if (!teacherIds.equals("")) {
            teacherIds = teacherIds.substring(0, teacherIds.length() - 1);
        }

        List<PersonRecord> personList = TeacherCache.getInstance(this)
                .getSortedTeachersByKeys(teacherIds, accountData.getSchno());
        PersonRecord person = personList.get(position);
        selectedTeacherId = person.getIdno();
        teacherText.setText(person.getName());
        requestTeacherEquip();
    }

    /**
     * Sends the chosen status key, the typed equipment number and a one-element list holding the
     * chosen library uuid; all three are sent even when empty.
     */
    private void requestEquipSearch() {
        JSONObject params = new JSONObject();
        try {
            params.put("type", selectedStatusKey);
            params.put("keyword", equipNoEdit.getText());
            JSONArray libs = new JSONArray();
            libs.put(selectedLibUuid);
            params.put("equipLibUUIDs", libs);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestEquipList(params);
    }

    /**
     * The reservation list comes from the getEquips endpoint with type "reserved", so its response
     * also goes through handleEquipList.
     */
    private void sendReservedSearch() {
        JSONObject params = new JSONObject();
        try {
            params.put("type", "reserved");
            params.put("keyword", reserveNoEdit.getText());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestEquipList(params);

    }

    /**
     * API callbacks may arrive off the main thread, so each branch posts its UI work with
     * runOnUiThread. An apiName not listed here is ignored.
     */
    @Override
    public void onSuccess(final JSONArray result, String apiName,
                          JSONObject logData) {
        AppLog.debug(logTag, "ApiName = " + apiName + " para = " + result);
        switch (apiName) {
            case "getEquips":
                EquipLendListActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            handleEquipList(result);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;

            case "getUserEquips":
                EquipLendListActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            handleLendingResult(result);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
            case "lendEquip":
                EquipLendListActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        try {
                            // Only the first array element is read, and a positive "result" means
                            // the lend succeeded.
                            JSONObject result0 = result.getJSONObject(0);
                            int lendResult = result0.optInt("result");
                            if (lendResult > 0) {
                                new AlertDialog.Builder(EquipLendListActivity.this)
                                        .setTitle(R.string.notice)
                                        .setMessage("借出成功")
                                        .setPositiveButton(R.string.confirm,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                // Clicking the reservation search button reruns
                                                // sendReservedSearch, which refreshes the
                                                // reservation list after the lend.
                                                reserveSearchBtn.performClick();
                                            }
                                        }).show();
                            } else {
                                String message = result0.optString("msg");
                                // Uses a default failure text when the server sends no msg.
                                if (message.isEmpty()) {
                                    message = "借出失敗";
                                }
                                new AlertDialog.Builder(EquipLendListActivity.this)
                                        .setTitle(R.string.notice)
                                        .setMessage(message)
                                        .setPositiveButton(R.string.confirm,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {

                                            }
                                        }).show();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
                break;
            case "equipmentNotification":
                EquipLendListActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        try {
                            JSONObject result0 = result.getJSONObject(0);
                            int count = result0.optInt("count");
                            // Only a positive count shows a dialog; a zero or missing count just
                            // closes the progress dialog.
                            if (count > 0) {
                                new AlertDialog.Builder(EquipLendListActivity.this)
                                        .setTitle(R.string.notice)
                                        .setMessage("推播成功")
                                        .setPositiveButton(R.string.confirm, null).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
        }
    }

    /**
     * Each request puts a new progress dialog in the shared field, and the matching response
     * handler dismisses whatever dialog the field holds at that time.
     */
    private void requestEquipList(JSONObject params) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();
        ApiClient client = new ApiClient(EquipLendListActivity.this);
        client.getEquips(schoolApp.getTargetUrlBase(),
                params, schoolApp.getAccessToken());
    }

    /**
     * Copies the array into a fresh list. For tab 0 it also becomes equipItems and for tab 2
     * reserveItems, in either layout; tab 1 results are shown but not kept.
     */
    private void handleEquipList(JSONArray result) throws JSONException {
        progressDialog.dismiss();

        currentItems = new ArrayList<JSONObject>();
        for (int i = 0; i < result.length(); i++) {
            JSONObject equip = result.getJSONObject(i);
            currentItems.add(equip);
        }
        listAdapter.setData(currentItems);
        if (selectedTab == 0) {
            equipItems = currentItems;
        } else if (selectedTab == 2) {
            reserveItems = currentItems;
        }

    }

    /**
     * Handles failures of every API call made here, closing the progress dialog before showing the
     * error; a response without "message" shows the unknown-error string.
     */
    @Override
    public void onFailure(final JSONObject response, String apiName) {
        EquipLendListActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    progressDialog.dismiss();
                    String message = response.has("message") ? response
                            .getString("message") : getString(R.string.unkoown_error);
                    // Keeps the text after the first colon, so "E01:Not allowed" becomes "Not
                    // allowed". With no colon, indexOf returns -1, the start index becomes 0 and
                    // the whole message is kept.
                    message = message.substring(message.indexOf(":") + 1);
                    new AlertDialog.Builder(EquipLendListActivity.this)
                            .setTitle(R.string.error)
                            .setMessage(message)
                            .setPositiveButton(R.string.confirm,
                            null).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends the chosen teacher's idno; the getUserEquips response is built into sections by
     * handleLendingResult.
     */
    private void requestTeacherEquip() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();
        JSONObject params = new JSONObject();
        try {
            params.put("idno", selectedTeacherId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient client = new ApiClient(EquipLendListActivity.this);
        client.getUserEquips(schoolApp.getTargetUrlBase(),
                params, schoolApp.getAccessToken());
    }

    /**
     * Builds three sections: current loans, reservations and past loans. Each is a JSON object
     * holding a title with its entry count, the entries and a datas_type tag. A missing key gives
     * an empty array, so a response without reserveDatas yields a reservation title with count 0.
     * The local reserveItems shadows the field of the same name.
     */
    private void handleLendingResult(JSONArray result) throws JSONException {
        progressDialog.dismiss();
        JSONObject data = result.getJSONObject(0);
        JSONArray lendingEquip;

        if (data.has("lendingDatas")) {
            lendingEquip = data.optJSONArray("lendingDatas");
        } else {
            lendingEquip = new JSONArray();
        }

        JSONArray reserveEquip;
        if (data.has("reserveDatas")) {
            reserveEquip = data.optJSONArray("reserveDatas");
        } else {
            reserveEquip = new JSONArray();
        }

        JSONArray lendedEquip;
        if (data.has("lendedDatas")) {
            lendedEquip = data.optJSONArray("lendedDatas");
        } else {
            lendedEquip = new JSONArray();
        }

        sectionItems = new ArrayList<>();

        JSONObject lendingItems = new JSONObject();
        lendingItems.put("title",
                String.format("目前借用%d筆", lendingEquip.length()));
        lendingItems.put("datas", lendingEquip);
        lendingItems.put("datas_type", "lendingDatas");
        sectionItems.add(lendingItems);

        JSONObject reserveItems = new JSONObject();
        reserveItems.put("title",
                String.format("預約清單%d筆", reserveEquip.length()));
        reserveItems.put("datas", reserveEquip);
        reserveItems.put("datas_type", "reserveDatas");
        sectionItems.add(reserveItems);

        JSONObject lendedItems = new JSONObject();
        lendedItems.put("title",
                String.format("歷次借用%d筆", lendedEquip.length()));
        lendedItems.put("datas", lendedEquip);
        lendedItems.put("datas_type", "lendedDatas");
        sectionItems.add(lendedItems);
        sectionAdapter.setData(sectionItems);
    }

    /**
     * Group rows are notified by group_uuid in groupUuidList, and other rows by their own uuid in
     * basUuidList, each as a one-element list.
     */
    private void notifyEquip(JSONObject equipData) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();
        JSONObject content = new JSONObject();
        try {
            String type = equipData.optString("type");
            JSONArray list;
            if (type.equals("group")) {
                String uuid = equipData.optString("group_uuid");
                list = new JSONArray();
                list.put(uuid);
                content.put("groupUuidList", list);
            } else {
                String uuid = equipData.optString("uuid");
                list = new JSONArray();
                list.put(uuid);
                content.put("basUuidList", list);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        ApiClient client = new ApiClient(EquipLendListActivity.this);
        client.sendEquipmentNotification(schoolApp.getTargetUrlBase(),
                content, schoolApp.getAccessToken());
    }

    /**
     * Sends type "2" with group_uuid for groups and "1" with uuid otherwise, copies the
     * reservation fields into the lend fields, and marks from_reserve as "1". opt returns null for
     * a missing field, and JSONObject.put with a null value removes the key, so missing fields are
     * left out. e_return_time is sent as s_return_time, while e_lend_time keeps its name.
     */
    private void lendEquip(JSONObject equipData) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();
        JSONObject content = new JSONObject();
        String type = equipData.optString("type");
        try {
            if (type.equals("group")) {
                content.put("type", "2");
                String uuid = equipData.optString("group_uuid");
                content.put("uuid", uuid);
            } else {
                content.put("type", "1");
                String uuid = equipData.optString("uuid");
                content.put("uuid", uuid);
            }

            Object user = equipData.opt("reserve_user");
            content.put("lend_user", user);
            Object deptId = equipData.opt("reserve_deptid");
            content.put("lend_deptid", deptId);
            Object deptName = equipData.opt("reserve_deptname");
            content.put("lend_deptname", deptName);
            Object position = equipData.opt("reserve_posname");
            content.put("lend_posname", position);
            Object userName = equipData.opt("reserve_username");
            content.put("lend_username", userName);
            Object returnTime = equipData.opt("e_return_time");
            content.put("s_return_time", returnTime);
            Object memo = equipData.opt("reserve_memo");
            content.put("memo", memo);
            content.put("from_reserve", "1");
            Object leandTime = equipData.opt("e_lend_time");
            content.put("e_lend_time", leandTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ApiClient client = new ApiClient(EquipLendListActivity.this);
        client.lendEquip(schoolApp.getTargetUrlBase(),
                content, schoolApp.getAccessToken());
    }

    /**
     * Borrower tabs call this with "all", "group" or "lendable"; the response goes through the
     * getEquips branch into handleEquipList.
     */
    private void loadByType(String type) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();
        JSONObject params = new JSONObject();
        try {
            params.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient client = new ApiClient(EquipLendListActivity.this);
        client.getEquips(schoolApp.getTargetUrlBase(),
                params, schoolApp.getAccessToken());
    }

}
