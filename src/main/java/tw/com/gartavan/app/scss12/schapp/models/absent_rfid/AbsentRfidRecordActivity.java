/*
 * Shows RFID attendance counts for a chosen date as a spinner of school-wide and grade rows above
 * an expandable list of rows with their counts. loadData sends the date to the attendance API, and
 * onSuccess passes the returned rows to populateSpinner, which fills the spinner and keeps the
 * array in rfidAttendGroups. Picking a spinner item runs buildExpandableList, which filters that
 * same array into groupList and childList; RecordAdapter reads those two lists directly. Tapping a
 * school or grade row moves the spinner, tapping a class row opens AbsentRfidClassActivity, and
 * picking a new date reloads everything through updateDateLabel.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent_rfid;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.api.AttendanceRfidApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.ErrorDialogHelper;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class AbsentRfidRecordActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
    /**
     * Must equal the apiName that AttendanceRfidApi reports to onSuccess, or the response is
     * ignored and the loading dialog stays open.
     */
    private static final String API_RFID_ATTEND_GROUP = "rfid_attend_group";

    /**
     * Keeps only the text after the last dot of the class name, so the log tag is the simple name
     * AbsentRfidRecordActivity.
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private final ErrorDialogHelper errorDialogHelper = new ErrorDialogHelper(this);

    private SchoolApp session;
    private ProgressDialog loadingDialog;
    private AccountData userInfo;

    private Spinner spinner;
    private AlleTextView noDataView;
    private AlleTextView dateView;
    private ExpandableListView expandableListView;

    /**
     * Starts at the current moment and is the state the date picker opens at; updateDateLabel
     * derives selectedDate from it after each pick.
     */
    private final Calendar calendar = Calendar.getInstance();
    /**
     * Request date sent to the API and forwarded to the class screen; updateDateLabel replaces it
     * with a yyyyMMdd string.
     */
    private String selectedDate = DateTools.currentTimestamp(8);
    /**
     * The last API response; buildExpandableList filters it and writes a "title" key into its
     * objects, so those titles stay on the shared rows.
     */
    private JSONArray rfidAttendGroups = new JSONArray();

    /**
     * Parallel to childList: group i is shown with the children in childList.get(i), and
     * RecordAdapter indexes both by group position.
     */
    private List<JSONObject> groupList = new ArrayList<>();
    private List<List<JSONObject>> childList = new ArrayList<>();

    /**
     * Keys are positions in the spinner's string list. Only rows with stats_type "2" or "1" are
     * stored, each under the position of its spinner item.
     */
    private final SparseArray<JSONObject> spinnerItems = new SparseArray<>();

    /**
     * Replaced by a new adapter on every rebuild rather than notified, because the lists it reads
     * are reassigned.
     */
    private AbsentRfidRecordActivity.RecordAdapter groupAdapter;

    // ========== Activity lifecycle ==========

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.models_absent_rfid_record);

        session = SchoolApp.getInstance();
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));
        // Read here but not used elsewhere in this class.
        userInfo = AccountRepository.getInstance(this).getAccount();

        // Runs before loadData so the toolbar is in place before the loading dialog appears.
        showTitleFragment();
        bindViews();
        setListeners();
        loadData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a back press closes the screen; consuming it keeps later
        // repeats from reaching the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // ========== View setup ==========

    private void bindViews() {
        spinner = findViewById(R.id.spinner);
        expandableListView = findViewById(R.id.expandableListView);
        noDataView = findViewById(R.id.noData);
        dateView = findViewById(R.id.date);

        // Same label building as updateDateLabel: a formatted date followed by the weekday wrapped
        // in parentheses.
        String dateDisplay = DateTools.formatWithPattern(selectedDate, false, "7");
        dateDisplay += DateTools.wrapWeekday(selectedDate, "(", ")");
        dateView.setText(dateDisplay);
    }

    /**
     * Hides the no-data view for a non-empty response. An empty response shows it, clears the list
     * and gives the spinner no items.
     */
    private void populateSpinner(JSONArray data) throws JSONException {
        // A non-empty response leaves the list as it is here; the new list is built when the
        // spinner reports a selection on its new items.
        if (data.length() > 0) noDataView.setVisibility(View.GONE);
        else {
            noDataView.setVisibility(View.VISIBLE);
            groupList = new ArrayList<>();
            childList = new ArrayList<>();
            groupAdapter = new RecordAdapter(this);
            expandableListView.setAdapter(groupAdapter);
        }
        // Cleared every time because keys are spinner positions from the previous response and
        // would point at stale rows.
        spinnerItems.clear();

        rfidAttendGroups = data;
        List<String> items = new ArrayList<>();

        // Rows are kept in response order, so the spinner order matches the order of the "2" and
        // "1" rows in the data. Rows of any other type get no item. If the data holds none of the
        // two types, the spinner gets no items and the list keeps what it showed before.
        for (int i = 0; i < data.length(); i++) {
            JSONObject obj = data.getJSONObject(i);
            String statsType = obj.getString("stats_type");
            int count = obj.getInt("std_num");

            if (statsType.equals("2")) {
                items.add(getString(R.string.absent_all_school_student) + count + ")");
                spinnerItems.put(items.size() - 1, obj);
            } else if (statsType.equals("1")) {
                // For example a row with year "3" and std_num 12 is shown as the third-grade name
                // followed by "(12)".
                items.add(getGradeName(obj.getString("year")) + "(" + count + ")");
                spinnerItems.put(items.size() - 1, obj);
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, items);
        spinner.setAdapter(adapter);
    }

    /**
     * Precondition: rfidAttendGroups already holds the response that selectedGroup came from.
     * Every group gets a one-element child list holding the same JSON object as the group, so each
     * row expands to its own counts.
     */
    private void buildExpandableList(JSONObject selectedGroup) throws JSONException {
        String selectedType = selectedGroup.getString("stats_type");
        // Fresh lists rather than clear(), so the previous adapter's data is not changed under it
        // before the new adapter is set.
        groupList = new ArrayList<>();
        childList = new ArrayList<>();

        for (int i = 0; i < rfidAttendGroups.length(); i++) {
            List<JSONObject> children = new ArrayList<>();
            JSONObject child = rfidAttendGroups.getJSONObject(i);
            String childType = child.getString("stats_type");
            int count = child.getInt("std_num");

            // Only "1" (grade) and "2" (school) selections add rows; any other stats_type leaves
            // both lists empty and the list blank.
            switch (selectedType) {
                case "1":
                    // A grade selection shows that grade's own row plus its class rows: every
                    // non-school row whose year matches. For example, with year "2" selected, a
                    // "1" row and two "0" rows with year "2" give three groups.
                    if (!childType.equals("2")) {
                        String year = selectedGroup.getString("year");
                        if (year.equals(child.getString("year"))) {
                            // The grade row is titled with the grade name and count, and a class
                            // row with its classname and count, such as a classname followed by
                            // "(30)".
                            child.put("title", childType.equals("1") ? getGradeName(year) + "(" + count + ")" : child.getString("classname") + "(" + count + ")");
                            groupList.add(child);
                            children.add(child);
                            // Each match gets its own child list, so groupList and childList grow
                            // in step and keep equal sizes.
                            childList.add(children);
                        }
                    }
                    break;
                case "2":
                    // A school selection shows the school row and all grade rows, without class
                    // rows, using the same filter and order as populateSpinner.
                    if (childType.equals("2") || childType.equals("1")) {
                        String title = childType.equals("2")
                                ? getString(R.string.absent_all_school_student) + count + ")"
                                : childType.equals("1") ? getGradeName(child.getString("year")) + "(" + count + ")" : "";
                        // The title is stored on the row so getGroupView can read it without
                        // knowing the selection type.
                        child.put("title", title);
                        groupList.add(child);
                        children.add(child);
                        childList.add(children);
                    }
                    break;
            }
        }
        AppLog.log(logTag, "groupList = " + groupList);
        AppLog.log(logTag, "childList = " + childList);
        // A new adapter makes the ExpandableListView reread the group count and drop its old
        // expanded state.
        groupAdapter = new RecordAdapter(this);
        expandableListView.setAdapter(groupAdapter);
    }

    private void setListeners() {
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Every spinner position was stored by populateSpinner, so this lookup finds the
                // row behind the chosen label.
                JSONObject selected = spinnerItems.get(position);
                AppLog.log(logTag, "group = " + selected);
                try {
                    buildExpandableList(selected);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // The child clicked holds the same object as its group, so its stats_type decides what the
        // tap does.
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                JSONObject student = childList.get(groupPosition).get(childPosition);
                handleStatsType(student, groupPosition);
                // Returning false reports the click as not consumed.
                return false;
            }
        });

        // Tapping the date label opens the picker; picking a date triggers a new request.
        dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker();
            }
        });
    }

    // School and grade rows move the spinner; class rows ("0") open the class details
    private void handleStatsType(JSONObject group, int position) {
        try {
            String type = group.getString("stats_type");
            // A stats_type outside "0", "1" and "2" leaves -1, and the tap does nothing.
            int complexType = -1;
            switch (type) {
                case "0":
                    complexType = 2;
                    break;
                case "1":
                    complexType = 1;
                    break;
                case "2":
                    complexType = 0;
                    break;
            }

            if (complexType == 0 || complexType == 1) {
                // The list position is used as the spinner position. When the school row is
                // selected the list was built with the spinner's own filter and order, so the
                // positions line up.
                spinner.setSelection(position);
            } else if (complexType == 2) {
                openClassActivity(group);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // ========== UI actions ==========

    private void showTitleFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment modeltopFrag = fragmentManager.findFragmentById(R.id.modeltopLayout);
        // A toolbar fragment can already exist in the container, for example when the activity is
        // rebuilt with its saved fragments. It is replaced so only one toolbar is shown.
        if (modeltopFrag == null) {
            fragmentTransaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(getString(R.string.absent_title_record), 4));
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(getString(R.string.absent_title_record), 4));
            fragmentTransaction.commit();
        }
    }

    private void showDatePicker() {
        // The picker opens at the calendar's current values, so it reopens at the last picked
        // date.
        DatePickerDialog datePickerDialog = new DatePickerDialog(AbsentRfidRecordActivity.this, 0,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // The month from the picker is zero-based, the same as Calendar's, so it
                        // goes in unchanged.
                        calendar.set(year, month, dayOfMonth);
                        updateDateLabel();
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.setTitle(R.string.absent_select_date);
        datePickerDialog.show();
    }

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

    // ========== API ==========

    protected void loadData() {
        // The dialog is shown before the request and dismissed only in onSuccess for this API or
        // in onFailure.
        loadingDialog.show();
        JSONObject param = new JSONObject();
        try {
            // The API receives only the date, in the current selectedDate format, plus the
            // session's base URL and access token.
            param.put("date", selectedDate);
            new AttendanceRfidApi(this).fetchRfidAttendGroup(session.getTargetUrlBase(), param, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray response, String apiName, JSONObject extra) throws JSONException {
        // Callbacks for any API arrive here, so the name picks the handler; unknown names are only
        // logged.
        AppLog.log(logTag, "ApiName = " + apiName + " para = " + response);
        switch (apiName) {
            case API_RFID_ATTEND_GROUP:
                populateSpinner(response);
                // Dismissed after the spinner is filled, so the dialog stays up while the data is
                // applied.
                loadingDialog.dismiss();
                break;
        }
    }

    @Override
    public void onFailure(JSONObject error, String apiName) {
        // Any API failure closes the dialog and shows the error object in a dialog, leaving the
        // previous data on screen.
        AppLog.log(logTag, "ApiName = " + apiName + " para = " + error);
        loadingDialog.dismiss();
        errorDialogHelper.showErrorDialog(error);
    }

    // ========== Adapter ==========

    public class RecordAdapter extends BaseExpandableListAdapter {
        /**
         * Reads the activity's groupList and childList at each call instead of keeping its own
         * copy, so it must be replaced whenever those lists are reassigned.
         */
        private final LayoutInflater inflater;

        RecordAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return childList.get(groupPosition).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are all 0 and hasStableIds is false, so the list view tracks rows by position
            // only.
            return 0;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View listItemView, ViewGroup parent) {
            // A recycled view carries its ChildViewHolder in its tag, so findViewById runs only
            // when a view is first inflated.
            View mView = listItemView;
            ChildViewHolder childViewHolder;
            try {
                if (mView != null) {
                    childViewHolder = (ChildViewHolder) mView.getTag();
                } else {
                    mView = inflater.inflate(R.layout.models_absent_rfid_child_item, parent, false);
                    childViewHolder = new ChildViewHolder();
                    childViewHolder.sign1Normal = mView.findViewById(R.id.sign1_normal);
                    childViewHolder.sign1Late = mView.findViewById(R.id.sign1_late);
                    childViewHolder.sign1Complement = mView.findViewById(R.id.sign1_complement);
                    childViewHolder.sign1Leave = mView.findViewById(R.id.sign1_leave);
                    childViewHolder.sign1Lose = mView.findViewById(R.id.sign1_lose);
                    childViewHolder.sign1Nodata = mView.findViewById(R.id.sign1_nodata);
                    childViewHolder.sign2Normal = mView.findViewById(R.id.sign2_normal);
                    childViewHolder.sign2Late = mView.findViewById(R.id.sign2_late);
                    childViewHolder.sign2Complement = mView.findViewById(R.id.sign2_complement);
                    childViewHolder.sign2Leave = mView.findViewById(R.id.sign2_leave);
                    childViewHolder.sign2Lose = mView.findViewById(R.id.sign2_lose);
                    childViewHolder.sign2Nodata = mView.findViewById(R.id.sign2_nodata);
                    mView.setTag(childViewHolder);
                }

                JSONObject student = (JSONObject) getChild(groupPosition, childPosition);
                // A missing key counts as 0, so a row without some counts still draws and those
                // cells are hidden.
                int sign1Normal = student.has("sign1_normal") ? student.getInt("sign1_normal") : 0;
                int sign1Late = student.has("sign1_late") ? student.getInt("sign1_late") : 0;
                int sign1Complement = student.has("sign1_complement") ? student.getInt("sign1_complement") : 0;
                int sign1Leave = student.has("sign1_leave") ? student.getInt("sign1_leave") : 0;
                int sign1Lose = student.has("sign1_lose") ? student.getInt("sign1_lose") : 0;
                int sign1Nodata = student.has("sign1_nodata") ? student.getInt("sign1_nodata") : 0;
                int sign2Normal = student.has("sign2_normal") ? student.getInt("sign2_normal") : 0;
                int sign2Late = student.has("sign2_late") ? student.getInt("sign2_late") : 0;
                int sign2Complement = student.has("sign2_complement") ? student.getInt("sign2_complement") : 0;
                int sign2Leave = student.has("sign2_leave") ? student.getInt("sign2_leave") : 0;
                int sign2Lose = student.has("sign2_lose") ? student.getInt("sign2_lose") : 0;
                int sign2Nodata = student.has("sign2_nodata") ? student.getInt("sign2_nodata") : 0;

                // Each count is set in both branches, so a recycled view never shows a value from
                // the row it showed before. INVISIBLE rather than GONE keeps the cell's space, so
                // the columns stay aligned across rows.
                if (sign1Normal == 0) childViewHolder.sign1Normal.setVisibility(View.INVISIBLE);
                else {
                    childViewHolder.sign1Normal.setVisibility(View.VISIBLE);
                    childViewHolder.sign1Normal.setText(String.valueOf(sign1Normal));
                }

                if (sign1Late == 0) childViewHolder.sign1Late.setVisibility(View.INVISIBLE);
                else {
                    childViewHolder.sign1Late.setVisibility(View.VISIBLE);
                    childViewHolder.sign1Late.setText(String.valueOf(sign1Late));
                }

                if (sign1Complement == 0) childViewHolder.sign1Complement.setVisibility(View.INVISIBLE);
                else {
                    childViewHolder.sign1Complement.setVisibility(View.VISIBLE);
                    childViewHolder.sign1Complement.setText(String.valueOf(sign1Complement));
                }

                if (sign1Leave == 0) childViewHolder.sign1Leave.setVisibility(View.INVISIBLE);
                else {
                    childViewHolder.sign1Leave.setVisibility(View.VISIBLE);
                    childViewHolder.sign1Leave.setText(String.valueOf(sign1Leave));
                }

                if (sign1Lose == 0) childViewHolder.sign1Lose.setVisibility(View.INVISIBLE);
                else {
                    childViewHolder.sign1Lose.setVisibility(View.VISIBLE);
                    childViewHolder.sign1Lose.setText(String.valueOf(sign1Lose));
                }

                if (sign1Nodata == 0) childViewHolder.sign1Nodata.setVisibility(View.INVISIBLE);
                else {
                    childViewHolder.sign1Nodata.setVisibility(View.VISIBLE);
                    childViewHolder.sign1Nodata.setText(String.valueOf(sign1Nodata));
                }

                if (sign2Normal == 0) childViewHolder.sign2Normal.setVisibility(View.INVISIBLE);
                else {
                    childViewHolder.sign2Normal.setVisibility(View.VISIBLE);
                    childViewHolder.sign2Normal.setText(String.valueOf(sign2Normal));
                }

                if (sign2Late == 0) childViewHolder.sign2Late.setVisibility(View.INVISIBLE);
                else {
                    childViewHolder.sign2Late.setVisibility(View.VISIBLE);
                    childViewHolder.sign2Late.setText(String.valueOf(sign2Late));
                }

                if (sign2Complement == 0) childViewHolder.sign2Complement.setVisibility(View.INVISIBLE);
                else {
                    childViewHolder.sign2Complement.setVisibility(View.VISIBLE);
                    childViewHolder.sign2Complement.setText(String.valueOf(sign2Complement));
                }

                if (sign2Leave == 0) childViewHolder.sign2Leave.setVisibility(View.INVISIBLE);
                else {
                    childViewHolder.sign2Leave.setVisibility(View.VISIBLE);
                    childViewHolder.sign2Leave.setText(String.valueOf(sign2Leave));
                }

                if (sign2Lose == 0) childViewHolder.sign2Lose.setVisibility(View.INVISIBLE);
                else {
                    childViewHolder.sign2Lose.setVisibility(View.VISIBLE);
                    childViewHolder.sign2Lose.setText(String.valueOf(sign2Lose));
                }

                if (sign2Nodata == 0) childViewHolder.sign2Nodata.setVisibility(View.INVISIBLE);
                else {
                    childViewHolder.sign2Nodata.setVisibility(View.VISIBLE);
                    childViewHolder.sign2Nodata.setText(String.valueOf(sign2Nodata));
                }

            } catch (Exception e) {
                // A failed read leaves the view as it was and still returns it, so the list keeps
                // drawing.
                e.printStackTrace();
            }
            return mView;
        }

        /**
         * Holds the twelve count cells, six for sign1 and six for sign2, so recycled rows skip the
         * lookups.
         */
        private class ChildViewHolder {
            AlleTextView sign1Normal;
            AlleTextView sign1Late;
            AlleTextView sign1Complement;
            AlleTextView sign1Leave;
            AlleTextView sign1Lose;
            AlleTextView sign1Nodata;
            AlleTextView sign2Normal;
            AlleTextView sign2Late;
            AlleTextView sign2Complement;
            AlleTextView sign2Leave;
            AlleTextView sign2Lose;
            AlleTextView sign2Nodata;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Always 1 for lists built by buildExpandableList.
            return childList.get(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groupList.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groupList.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View listItemView, ViewGroup parent) {
            // Same recycling pattern as the child view, with the holder stored in the view's tag.
            GroupViewHolder holder = null;
            try {
                if (listItemView == null) {
                    holder = new GroupViewHolder();
                    listItemView = inflater.inflate(R.layout.models_absent_rfid_group_item, parent, false);
                    holder.groupTitle = listItemView.findViewById(R.id.GroupTitle);
                    holder.moreButton = listItemView.findViewById(R.id.MoreBtn);
                    listItemView.setTag(holder);
                } else {
                    holder = (GroupViewHolder) listItemView.getTag();
                }

                JSONObject group = (JSONObject) getGroup(groupPosition);
                // Relies on buildExpandableList having written "title"; a row without it throws,
                // the catch logs it, and the row shows whatever it held before.
                String title = group.getString("title");
                holder.groupTitle.setText(title);
                // The chevron points down for an open group and right for a closed one.
                if (isExpanded) {
                    holder.moreButton.setImageResource(R.drawable.icon_chevron_down);
                } else {
                    holder.moreButton.setImageResource(R.drawable.icon_chevron_right);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return listItemView;
        }

        private class GroupViewHolder {
            AlleTextView groupTitle;
            ImageView moreButton;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children must be selectable or onChildClick in setListeners would not fire.
            return true;
        }
    }

    // ========== Utilities ==========

    private void openClassActivity(JSONObject group) {
        // Passes the class row as JSON text, including the added title, and the current date as
        // extras.
        Intent intent = new Intent(this, AbsentRfidClassActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("data", group.toString());
        bundle.putString("date", selectedDate);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void updateDateLabel() {
        Date currentdate = calendar.getTime();
        // Formats the picked date as an eight-digit year, month and day string, the same form sent
        // as the request date.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN);
        selectedDate = format.format(currentdate);
        String dateStr = DateTools.formatWithPattern(selectedDate, false, "7");
        dateStr += DateTools.wrapWeekday(selectedDate, "(", ")");
        // Appending an empty string leaves the label equal to the formatted date plus weekday.
        dateView.setText(String.format("%s%s", dateStr, ""));
        // Every date pick sends a new request, and the response rebuilds the spinner and the list.
        loadData();
    }

    private String getGradeName(String grade) {
        // Digits "1" to "9" map to their grade strings, and "A", "B" and "C" match in either case;
        // for example "b" gives the same name as "B".
        switch (grade) {
            case "1":
                return getString(R.string.absent_grade1);
            case "2":
                return getString(R.string.absent_grade2);
            case "3":
                return getString(R.string.absent_grade3);
            case "4":
                return getString(R.string.absent_grade4);
            case "5":
                return getString(R.string.absent_grade5);
            case "6":
                return getString(R.string.absent_grade6);
            case "7":
                return getString(R.string.absent_grade7);
            case "8":
                return getString(R.string.absent_grade8);
            case "9":
                return getString(R.string.absent_grade9);
            case "A":
            case "a":
                return getString(R.string.absent_gradea);
            case "B":
            case "b":
                return getString(R.string.absent_gradeb);
            case "C":
            case "c":
                return getString(R.string.absent_gradec);
        }
        // Any other code gives an empty name, so the label is just the count in parentheses.
        return "";
    }
}
