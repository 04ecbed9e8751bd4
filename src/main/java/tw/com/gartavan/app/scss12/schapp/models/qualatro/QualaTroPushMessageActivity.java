/*
 * Builds a screen for composing a push message to teachers. On start it collects the teachers for
 * each enabled department by that department's position keys and wraps them in DeptGroup and
 * TeacherItem objects. It also asks the app server which ID numbers have the app registered. The
 * user ticks teachers in an expandable department list on an overlay page, and onConfirm copies
 * every checked TeacherItem into selectedTeachers, which feeds both the two-slot summary and the
 * removable recipient list. The send button checks the content and the recipients, asks for
 * confirmation and posts the message, and onSuccess routes each server reply by its API name. The
 * same TeacherItem objects sit in deptGroups and selectedTeachers, so a flag changed through one
 * view is seen by the other.
 */
package tw.com.gartavan.app.scss12.schapp.models.qualatro;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import app.api.AppMessageApi;
import app.api.AppServerApi;

import app.base.NetworkStatusActivity;

import app.callback.ApiCallback;

import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;

import app.data.AccountRepository;
import app.data.DeptStore;
import app.data.PositionStore;
import app.data.TeacherCache;

import app.model.AccountData;
import app.model.DeptInfo;
import app.model.PersonRecord;
import app.model.RoleInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Acts as ApiCallback for the registration check and the message send, and as ActionListener for
 * onCancel, onConfirm and onReset2; the back key is also routed to onCancel.
 */
public class QualaTroPushMessageActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
    /**
     * Simple class name used as the log tag: the substring after the last dot of the fully
     * qualified name, so a.b.QualaTroPushMessageActivity gives QualaTroPushMessageActivity.
     */
    private final String tag = this.getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private DeptExpandableAdapter deptAdapter;
    private SelectedTeacherAdapter selectedAdapter;
    private SchoolApp session;

    LinearLayout recipientLayout, modeLayout;
    RelativeLayout addPageLayout, sendLayout, sendLayout2, recGridLayout;
    AlleTextView recTextView, nameText, nameText2, noDataText, recCountText;
    EditText memoEdit, titleEdit;
    ListView recListView, searchListView;
    ExpandableListView expandableList;
    CheckBox appCheckBox, smsCheckBox, mailCheckBox;
    RoundedImageView avatarImage, avatarImage2;

    SearchView searchView;
    ImageView sendButton;
    private ProgressDialog progressDialog;
    private AccountData userInfo;

    /**
     * Rebuilt on every non-empty search query and null until the first one; each entry keeps group
     * and child indexes into deptGroups so a tapped result can be scrolled to.
     */
    private ArrayList<SearchResult> searchResults;

    /**
     * One entry per enabled department, filled once by loadTeachers; positions in this list are
     * the group positions used by deptAdapter and stored in SearchResult.
     */
    private final ArrayList<DeptGroup> deptGroups = new ArrayList<>();
    /**
     * Replaced by a new list on each onConfirm and shrunk by the close button in the recipient
     * list; it holds the same TeacherItem objects as deptGroups, not copies.
     */
    private ArrayList<TeacherItem> selectedTeachers = new ArrayList<>();

    /**
     * True while the full recipient list (recGridLayout) is shown in place of the two-slot
     * summary; showGridView and showSummaryView act only when this flag says the state actually
     * changes.
     */
    private boolean  isGridShown = false;

    /**
     * Department header of the picker; checked only mirrors the group checkbox and is set from it,
     * never worked out from the teachers' own flags.
     */
    class DeptGroup {
        final String deptName;
        final String deptId;
        final ArrayList<TeacherItem> teachers = new ArrayList<>();
        boolean checked;

        /**
         * Turns each PersonRecord into an unchecked TeacherItem marked as having no app and tagged
         * with this department, keeping the records' order so a child position equals the list
         * index. A teacher listed under two departments becomes two separate items.
         */
        public DeptGroup (DeptInfo dept, List<PersonRecord> records) {
            deptName = dept.getName();
            deptId = dept.getDeptId();
            for (int i = 0; i < records.size(); i++) {
                PersonRecord record = records.get(i);
                TeacherItem ti = new TeacherItem();
                ti.deptId = dept.getDeptId();
                ti.deptName = dept.getName();
                ti.teacherId = record.getTeaId();
                ti.teacherName = record.getName();
                ti.idNumber = record.getIdno();
                ti.checked = false;
                ti.hasApp = false;
                ti.imageUrl = record.getPic();
                teachers.add(ti);
            }

        }

    }

    /**
     * Selection state for one teacher within one department: checked is toggled by the picker and
     * read by onConfirm, and hasApp is set by markAppRegistered.
     */
    class TeacherItem {
        String deptId;
        String deptName;
        String teacherName;
        int teacherId;
        String idNumber;
        boolean checked;
        boolean hasApp;
        String imageUrl;

        /**
         * Compares teacherId only, so items for the same teacher in different departments count as
         * equal.
         */
        @Override
        public boolean equals(Object obj) {
            TeacherItem ti = (TeacherItem) obj;
            return ti.teacherId == teacherId;
        }

        @Override
        public String toString() {
            return "TeacherItem{" +
                    "dept_id='" + deptId + '\'' +
                    ", dept_name='" + deptName + '\'' +
                    ", teaname='" + teacherName + '\'' +
                    ", teaid=" + teacherId +
                    ", idno='" + idNumber + '\'' +
                    ", check=" + checked +
                    ", device=" + hasApp +
                    ", image='" + imageUrl + '\'' +
                    '}';
        }
    }

    /**
     * Locates a name match by its group and child index in deptGroups; the indexes stay valid
     * because deptGroups is never reordered after loadTeachers.
     */
    class SearchResult {
        SearchResult(int groupPosition, int childPosition, String name) {
            this.groupPosition = groupPosition;
            this.childPosition = childPosition;
            this.name = name;
        }
        int groupPosition;
        int childPosition;
        String name;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.models_qualatro_push);
        // Registers with the app singleton first; the same singleton is kept as session for the
        // server URLs, access token, app id and network checks.
        SchoolApp.getInstance().registerActivity(this);
        session = SchoolApp.getInstance();
        // Both adapters must exist before initialize runs, because bindViews attaches them to
        // their lists.
        selectedAdapter = new SelectedTeacherAdapter(this);
        deptAdapter = new DeptExpandableAdapter();

        // The account must be loaded before initialize, since loadTeachers filters teachers by its
        // school number; an exception in either step is printed and the activity stays open with
        // whatever was already set up.
        try {
            userInfo = AccountRepository.getInstance(this).getAccount();
            initialize();
        }
        catch (Exception e) {e.printStackTrace();}
    }

    /**
     * The toolbar variant 4 set here is the one restored whenever the picker page is hidden (see
     * onCancel and onConfirm). bindViews must come before setListeners, which attaches listeners
     * to the bound views.
     */
    private void initialize() {
        showTitleFragment(4);
        bindViews();
        loadTeachers();
        setListeners();
        progressDialog = new ProgressDialog(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of back is handled here, and it goes through onCancel so an open
        // picker page closes before the activity finishes; repeats fall through to the default
        // handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onReset2() {
    }

    /**
     * Backs recListView with selectedTeachers. The field is read at each call, so after onConfirm
     * assigns a new list, calling notifyDataSetChanged is enough. Rows are addressed only by
     * position, since getItem returns null and getItemId 0 for every row.
     */
    private class SelectedTeacherAdapter extends BaseAdapter
    {
        LayoutInflater inflater;
        Context context;

        public SelectedTeacherAdapter(Context c)
        {
            this.context = c;
            this.inflater = LayoutInflater.from(c);
        }
        @Override
        public int getCount() {
            return selectedTeachers.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses convertView through the holder stored in its tag, then binds the teacher at
         * position: name, department name, avatar and a close button.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            SelectedViewHolder holder;
            if (convertView == null) {
                holder = new SelectedViewHolder();
                v = inflater.inflate(R.layout.models_qualatro_item, parent, false);
                holder.closeButton  = v.findViewById(R.id.close);
                holder.name = v.findViewById(R.id.name);
                holder.office = v.findViewById(R.id.office);
                holder.avatar = v.findViewById(R.id.image);
                v.setTag(holder);
            }
            else {
                v = convertView;
                holder = (SelectedViewHolder) v.getTag();
            }

            final TeacherItem ti = selectedTeachers.get(position);

            holder.name.setText(ti.teacherName);
            holder.office.setText(ti.deptName);
            // Avatar URLs are relative and are prefixed with the session's server base URL; an
            // empty path shows the default icon.
            if (!ti.imageUrl.equals(""))
                Glide.with(QualaTroPushMessageActivity.this)
                        .load(session.getTargetUrlBase()  + ti.imageUrl)
                        .placeholder(R.drawable.icon_account_default)
                        .into(holder.avatar);
            else
                holder.avatar.setImageResource(R.drawable.icon_account_default);

            // The listener captures this row's position at bind time; the notifyDataSetChanged
            // after a removal rebinds the rows, so later taps use the new positions.
            holder.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removing a teacher here drops it from the selected list and clears its
                    // checked flag in deptGroups, so the next onConfirm leaves it out.
                    selectedTeachers.remove(position).checked = false;
                    // When the last recipient is removed, the full list closes and the summary
                    // comes back; showSummaryView does nothing if the list was not open.
                    if (selectedTeachers.size() == 0)
                        showSummaryView();
                    notifyDataSetChanged();
                }
            });
            return v;
        }
        class SelectedViewHolder {
            RoundedImageView avatar;
            ImageView closeButton;
            AlleTextView name, office;
        }
    }

    /**
     * Shows deptGroups as groups and their teachers as children. Group and child ids are simply
     * their positions and are declared stable, which holds because deptGroups is built once.
     */
    private class DeptExpandableAdapter extends BaseExpandableListAdapter {
        LayoutInflater inflater = LayoutInflater.from(QualaTroPushMessageActivity.this);
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Returns the group's whole teacher list and ignores childPosition; the group checkbox
            // listener relies on this when it casts the result to a list.
            return deptGroups.get(groupPosition).teachers;
        }
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }
        @SuppressLint("SetTextI18n")
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View v;
            TeacherChildViewHolder holder;
            if (convertView == null) {
                holder = new TeacherChildViewHolder();
                v = inflater.inflate(R.layout.models_qualatro_push_childitem, parent, false);
                holder.childLayout = v.findViewById(R.id.child_item);
                holder.avatar = v.findViewById(R.id.image);
                holder.name = v.findViewById(R.id.name);
                holder.appStatus = v.findViewById(R.id.app);
                holder.checkBox = v.findViewById(R.id.checkBox);
                v.setTag(holder);
            }
            else {
                v = convertView;
                holder = (TeacherChildViewHolder) v.getTag();
            }

            // Views are recycled, so every part of the row is set again here from ti, including
            // the checkbox state applied below.
            final TeacherItem ti = deptGroups.get(groupPosition).teachers.get(childPosition);

            if (!ti.imageUrl.equals(""))
                Glide.with(QualaTroPushMessageActivity.this)
                        .load(session.getTargetUrlBase()  + ti.imageUrl)
                        .placeholder(R.drawable.icon_account_default)
                        .into(holder.avatar);
            else
                holder.avatar.setImageResource(R.drawable.icon_account_default);
            holder.name.setText(ti.teacherName);

            // Teachers known to have the app are drawn in black with the status label hidden; the
            // others are grayed and carry the no-app label.
            if (ti.hasApp) {
                holder.appStatus.setText(R.string.qualatro_has_app);
                holder.appStatus.setVisibility(View.GONE);
                holder.name.setTextColor(Color.parseColor("#000000"));
            }
            else {
                holder.appStatus.setText(R.string.qualatro_no_app);
                holder.appStatus.setVisibility(View.VISIBLE);
                holder.name.setTextColor(Color.parseColor("#777777"));
                holder.appStatus.setTextColor(Color.parseColor("#777777"));
            }

            // A tap flips both the visible checkbox and ti.checked; the flag must be written to ti
            // because recycled rows read it back when they are bound.
            holder.childLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CheckBox cbx = view.findViewById(R.id.checkBox);
                    AlleTextView name = view.findViewById(R.id.name);
                    if (cbx.isChecked()) {
                        ti.checked = false;
                        cbx.setChecked(false);
                    }
                    else {
                        ti.checked = true;
                        cbx.setChecked(true);
                    }
                }
            });

            // The child checkbox has no change listener, so setting it here only shows ti.checked
            // and does not alter it.
            holder.checkBox.setChecked(ti.checked);

            return v;
        }
        class TeacherChildViewHolder
        {
            RoundedImageView avatar;
            AlleTextView name;
            AlleTextView appStatus;
            RelativeLayout childLayout;
            CheckBox checkBox;
        }
        @Override
        public int getChildrenCount(int groupPosition) {
            return deptGroups.get(groupPosition).teachers.size();
        }
        @Override
        public Object getGroup(int groupPosition) {
            return deptGroups.get(groupPosition);
        }
        @Override
        public int getGroupCount() {
            return deptGroups.size();
        }
        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }
        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View v;
            DeptGroupViewHolder holder;
            if (convertView == null) {
                holder = new DeptGroupViewHolder();
                v = inflater.inflate(R.layout.models_qualatro_push_groupitem, parent, false);
                holder.layout = v.findViewById(R.id.layout);
                holder.deptName = v.findViewById(R.id.dept_name);
                holder.deptChosenCount = v.findViewById(R.id.dept_choosen_num);
                holder.checkBox = v.findViewById(R.id.checkBox);
                v.setTag(holder);
            }
            else {
                v = convertView;
                holder = (DeptGroupViewHolder) v.getTag();
            }
            final DeptGroup dg = deptGroups.get(groupPosition);
            int count = dg.teachers.size();
            // The header shows the department name and its total number of teachers, such as a
            // name followed by (3) for three teachers; the number is the group size, not the count
            // of checked teachers.
            String child_selected_size = String.format("%s(%d)",dg.deptName, count);
            holder.deptName.setText(child_selected_size);
            // Each group is expanded whenever its header is bound, so the picker shows all
            // teachers; onConfirm collapses the groups again.
            expandableList.expandGroup(groupPosition);
            // The old listener is removed and the stored state set before the listener for the
            // current group is attached, so binding a recycled view does not re-apply dg.checked
            // to every teacher.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(dg.checked);
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Sets every teacher in the group to the new state and refreshes, which
                    // rebinds the child checkboxes from their flags. Unticking one teacher
                    // afterwards does not clear dg.checked.
                    dg.checked = isChecked;
                    AppLog.debug(tag, "isChecked = " + isChecked);
                    if (isChecked) {
                        // getChild returns the group's full teacher list, so its second argument
                        // has no effect here.
                        ArrayList<TeacherItem> alTeacherItem = (ArrayList<TeacherItem>)getChild(groupPosition,groupPosition);
                        for (int i = 0; i < alTeacherItem.size(); i++)
                            alTeacherItem.get(i).checked = true;
                    }
                    else {
                        ArrayList<TeacherItem> alTeacherItem = (ArrayList<TeacherItem>)getChild(groupPosition,groupPosition);
                        for (int i = 0; i < alTeacherItem.size(); i++)
                            alTeacherItem.get(i).checked = false;
                    }
                    notifyDataSetChanged();
                }
            });
            return v;
        }
        class DeptGroupViewHolder
        {
            AlleTextView deptName, deptChosenCount;
            RelativeLayout layout;
            CheckBox checkBox;
        }
        @Override
        public boolean hasStableIds() {
            return true;
        }
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Leaves the grid state: it hides the full list, shows the summary slots and the count label,
     * then lets updateSummary set their final visibility from selectedTeachers.
     */
    private void showSummaryView() {
        if (isGridShown) {
            isGridShown = false;
            recGridLayout.setVisibility(View.GONE);
            recCountText.setVisibility(View.VISIBLE);
            sendLayout.setVisibility(View.VISIBLE);
            sendLayout2.setVisibility(View.VISIBLE);
            updateSummary();
        }
    }

    /**
     * The summary slots are made INVISIBLE rather than GONE, so they keep their space while the
     * full removable list is shown.
     */
    private void showGridView() {
        if (!isGridShown) {
            isGridShown = true;
            sendLayout.setVisibility(View.INVISIBLE);
            sendLayout2.setVisibility(View.INVISIBLE);
            recGridLayout.setVisibility(View.VISIBLE);
            recCountText.setVisibility(View.GONE);
        }
    }

    /**
     * Case-sensitive substring match over every teacher name, in group order then child order; the
     * query "ab" matches "xaby" but not "xABy". A teacher listed in two departments gives two
     * results.
     */
    private void filterTeacherList(String query) {
        searchResults = new ArrayList<>();
        for (int i = 0; i < deptGroups.size(); i++) {
            ArrayList<TeacherItem> alTeacherItem = deptGroups.get(i).teachers;
            for (int j = 0; j < alTeacherItem.size(); j++) {
                TeacherItem item = alTeacherItem.get(j);
                if (item.teacherName.contains(query))
                    searchResults.add(new SearchResult(i, j, item.teacherName));
            }
        }
    }

    /**
     * For each enabled department, collects its position ids, fetches the school's teachers who
     * hold them and builds a DeptGroup. The ID numbers from all departments go into one array for
     * a single registration check, which is sent after the loop.
     */
    private void loadTeachers() {
        JSONArray jsonArray = new JSONArray();
        JSONArray UserDevicevr = new JSONArray();

        List<DeptInfo> depts = DeptStore.getInstance(this).getEnabled();
        for (int i = 0; i < depts.size(); i++) {
            DeptInfo dept = depts.get(i);
            List<RoleInfo> cooRooList = PositionStore.getInstance(this).findByDept(dept.getDeptId());
            ArrayList<String> rool_key = new ArrayList<>();
            for (RoleInfo k : cooRooList)
                rool_key.add(k.getPosId());
            // userInfo must already be set here, which onCreate does before initialize.
            List<PersonRecord> teachers = TeacherCache.getInstance(this).getTeachersByKeys(rool_key, userInfo.getSchno());
            for (PersonRecord t : teachers) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("idno", t.getIdno());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                jsonArray.put(jsonObject);
                UserDevicevr.put(t.getIdno());
            }
            DeptGroup deptGroup = new DeptGroup(dept, teachers);
            deptGroups.add(deptGroup);
        }
        // The reply reaches onSuccess as getUserDevice; markAppRegistered then changes only the
        // TeacherItem flags, and the rows show them when they are next bound.
        checkRegistration(UserDevicevr);
    }

    /**
     * Fills up to two summary slots from the first two selected teachers and shows the rest as a
     * count. With 5 selected, the slots show items 0 and 1 and the label reads +3; with none
     * selected, both slots hide and recTextView shows instead.
     */
    private void updateSummary() {
        if (selectedTeachers.size() > 0) {
            TeacherItem ti = selectedTeachers.get(0);
            if (!ti.imageUrl.equals(""))
                Glide.with(this)
                        .load(session.getTargetUrlBase() + ti.imageUrl)
                        .placeholder(R.drawable.icon_account_default)
                        .into(avatarImage);
            else
                avatarImage.setImageResource(R.drawable.icon_account_default);
            nameText.setText(ti.teacherName);
            sendLayout.setVisibility(View.VISIBLE);
            if (selectedTeachers.size() > 1) {
                ti = selectedTeachers.get(1);
                if (!ti.imageUrl.equals(""))
                    Glide.with(this)
                            .load(session.getTargetUrlBase() + ti.imageUrl)
                            .placeholder(R.drawable.icon_account_default)
                            .into(avatarImage2);
                else
                    avatarImage2.setImageResource(R.drawable.icon_account_default);
                nameText2.setText(ti.teacherName);
                sendLayout2.setVisibility(View.VISIBLE);
            }
            else
                sendLayout2.setVisibility(View.GONE);
            recTextView.setVisibility(View.GONE);
        }
        else {
            sendLayout.setVisibility(View.GONE);
            sendLayout2.setVisibility(View.GONE);
            recTextView.setVisibility(View.VISIBLE);
        }
        // The count label appears only while the full list is hidden, because the open list
        // already shows every recipient.
        if (selectedTeachers.size() > 2 && !isGridShown) {
            recCountText.setVisibility(View.VISIBLE);
            String remainText = "+" + (selectedTeachers.size() - 2);
            recCountText.setText(remainText);
        }
        else {
            recCountText.setVisibility(View.GONE);
            recCountText.setText("");
        }
    }

    /**
     * Sizes a ListView to show all its rows at once by measuring each row unconstrained and adding
     * the dividers between them; 3 rows of 100 px with a 2 px divider give 300 + 2 × 2 = 304 px.
     */
    public static void setListViewHeight(ListView listView) {

        Adapter listAdapter = listView.getAdapter();
        // Check for nullAdapter
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
        // Calculate distance between the item dividers
        layoutParams.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(layoutParams);
    }

    /**
     * Looks up every view and attaches both adapters; it must run before setListeners and before
     * any adapter refresh.
     */
    private void bindViews() {
        recipientLayout = findViewById(R.id.recLayout);
        sendLayout = findViewById(R.id.send_layout);
        sendLayout2 = findViewById(R.id.send_layout2);
        modeLayout = findViewById(R.id.modeLayout);
        addPageLayout = findViewById(R.id.add_page);
        recGridLayout = findViewById(R.id.recGV);

        noDataText = findViewById(R.id.nodata);
        recCountText = findViewById(R.id.recCount);
        nameText = findViewById(R.id.name);
        nameText2 = findViewById(R.id.name2);
        recTextView = findViewById(R.id.recTV);
        memoEdit = findViewById(R.id.memoET);
        titleEdit = findViewById(R.id.titleET);

        searchListView = findViewById(R.id.search_listview);
        recListView = findViewById(R.id.recLV);
        recListView.setAdapter(selectedAdapter);

        expandableList = findViewById(R.id.expandableListView);
        expandableList.setAdapter(deptAdapter);

        appCheckBox = findViewById(R.id.app);
        smsCheckBox = findViewById(R.id.sms);
        mailCheckBox = findViewById(R.id.mail);
        avatarImage = findViewById(R.id.image);
        avatarImage2 = findViewById(R.id.image2);
        sendButton = findViewById(R.id.send);
        searchView = findViewById(R.id.search_view);
        // Clears focus so the search box does not start out focused.
        searchView.clearFocus();
    }

    private void setListeners() {
        //選擇接收人資料
        recipientLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                addPageLayout.setVisibility(View.VISIBLE);
                showTitleFragment(15);
            }
        });

        // Checks the message body first and then the recipients; a confirmation is asked only when
        // both are present, and the network is checked only after the user confirms.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                if (!appCheckBox.isChecked() && !smsCheckBox.isChecked() && !mailCheckBox.isChecked())
                    ;

                if (memoEdit.getText().toString().equals(""))
                    Toast.makeText(QualaTroPushMessageActivity.this, R.string.qualatro_input_content, Toast.LENGTH_SHORT).show();
                else if (selectedTeachers.size() < 1)
                    Toast.makeText(QualaTroPushMessageActivity.this, R.string.qualatro_select_obj, Toast.LENGTH_SHORT).show();
                else {
                    new AlertDialog.Builder(QualaTroPushMessageActivity.this).setTitle(R.string.notice)
                            .setMessage(R.string.qualatro_send_message_check)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if (!session.isNetworkAvailable(QualaTroPushMessageActivity.this))
                                        Toast.makeText(QualaTroPushMessageActivity.this,R.string.no_network, Toast.LENGTH_SHORT).show();
                                    else {
                                        // The request is started before the progress dialog is
                                        // shown; onSuccess dismisses the dialog when the send
                                        // reply arrives.
                                        sendPushMessage();
                                        progressDialog.setMessage(getString(R.string.loading));
                                        progressDialog.show();
                                    }
                                }
                            })
                            .setNeutralButton("取消", null).show();
                }
            }
        });

        // Tapping either summary slot opens the full recipient list.
        sendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGridView();
            }
        });
        sendLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGridView();
            }
        });

        // Tapping a row or the list area returns to the summary view.
        recListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                showSummaryView();
            }
        });
        recGridLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSummaryView();
            }
        });

        // Each text change rebuilds searchResults and the dropdown; a blank or whitespace-only
        // query only hides the dropdown and leaves the earlier searchResults in place.
        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                query = query.trim();
                if (query.length() > 0) {
                    filterTeacherList(query);
                    for (int i = 0; i < searchResults.size(); i++)
                        AppLog.debug(tag, searchResults.get(i).name
                                + " groupPos=" + searchResults.get(i).groupPosition
                                + " childPos=" + searchResults.get(i).childPosition);
                    // The dropdown holds the names in the same order as searchResults, so a tapped
                    // position indexes both.
                    String[] alAterList = new String[searchResults.size()];
                    for (int i = 0; i < searchResults.size(); i++)
                        alAterList[i] = searchResults.get(i).name;
                    ArrayAdapter listAdapter = new ArrayAdapter(QualaTroPushMessageActivity.this,
                            android.R.layout.simple_list_item_1,
                            alAterList);
                    searchListView.setAdapter(listAdapter);
                    searchListView.setVisibility(View.VISIBLE);
                }
                else
                    searchListView.setVisibility(View.GONE);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        };

        searchView.setOnQueryTextListener(queryTextListener);
        // Brings the tapped match into view by expanding its group and selecting the child; the
        // teacher's checked state is left unchanged.
        searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                searchListView.setVisibility(View.GONE);
                searchView.clearFocus();
                expandableList.requestFocus();
                expandableList.expandGroup(searchResults.get(i).groupPosition);
                expandableList.setSelectedChild(searchResults.get(i).groupPosition, searchResults.get(i).childPosition, true);
                AppLog.debug(tag, searchResults.get(i).name + " groupPos=" + searchResults.get(i).groupPosition
                        + " childPos=" + searchResults.get(i).childPosition);
            }
        });
    }
    /**
     * Puts a new ToolbarFragment with the given menu id into the top container: it is added the
     * first time and replaced after that. Both branches build the same fragment and differ only in
     * add versus replace.
     */
    private void showTitleFragment(int menuID){
        FragmentManager fm=getSupportFragmentManager();
        FragmentTransaction fragmentTransaction=fm.beginTransaction();
        Fragment fragment=fm.findFragmentById(R.id.modeltopLayout);
        String label = getString(R.string.qualatro_title);
        if(fragment==null){
            fragment=ToolbarFragment.newInstance(label,menuID);
            fragmentTransaction.add(R.id.modeltopLayout,fragment);
            fragmentTransaction.commit();
        }else{
            fragment=ToolbarFragment.newInstance(label,menuID);
            fragmentTransaction.replace(R.id.modeltopLayout,fragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * Back and cancel both arrive here. With the picker page open, only that page closes and
     * toolbar variant 4 returns; otherwise the activity finishes and the draft is dropped.
     */
    @Override
    public void onCancel() {
        hideKeyboard();//隱藏鍵盤
        if (addPageLayout.getVisibility() == View.VISIBLE){
            addPageLayout.setVisibility(View.GONE);
            showTitleFragment(4);
        }
        else
            finish();
    }

    /**
     * Closes the picker and rebuilds selectedTeachers from every checked item, in department order
     * then teacher order, so a teacher checked in two departments appears twice. It then refreshes
     * the list, fixes its height to the content, updates the summary and collapses all groups.
     */
    @Override
    public void onConfirm() {
        hideKeyboard();
        addPageLayout.setVisibility(View.GONE);
        showTitleFragment(4);
        selectedTeachers = new ArrayList<>();
        for (int i = 0; i < deptGroups.size(); i++) {
            ArrayList<TeacherItem> alTeacherItem = deptGroups.get(i).teachers;
            for (int j = 0; j < alTeacherItem.size(); j++) {
                TeacherItem item = alTeacherItem.get(j);
                if (item.checked)
                    selectedTeachers.add(item);
            }
        }
        AppLog.debug(tag, "teacherListSIZE=" + selectedTeachers.size());
        selectedAdapter.notifyDataSetChanged();
        QualaTroPushMessageActivity.setListViewHeight(recListView);
        updateSummary(); // 更新接收人摘要
        for (int i = 0; i < deptGroups.size(); i++) {
            expandableList.collapseGroup(i);
        }
        expandableList.setSelection(0);
    }

    @Override
    public void onFailure(JSONObject obj, String apiName) {
    }

    /**
     * Dispatches by apiName: getUserDevice carries the registration map, while insertappmessage
     * and sendMsg carry the send result. Any other name is only logged.
     */
    @Override
    public void onSuccess(JSONArray json, String apiName, JSONObject obj) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " para = " + json);
        switch (apiName) {
            case "getUserDevice":
                try {
                    markAppRegistered(json);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "insertappmessage":
            case "sendMsg":
                progressDialog.dismiss();
                boolean bSend = false;
                String desc = "";
                // If a key is missing, the send counts as failed with an empty message. On success
                // the server text is shown in a toast and the activity closes; otherwise the text
                // is shown and the draft stays for another try.
                if (obj.has("send_tag")) {
                    bSend = obj.getBoolean("send_tag");
                }
                if (obj.has("send_desc")) {
                    desc = obj.getString("send_desc");
                }
                if (bSend) {
                    Toast.makeText(this,desc, Toast.LENGTH_SHORT).show();
                    finish();
                }
                else {
                    Toast.makeText(this,desc, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Does nothing when no view has focus, since the window token is taken from the focused view.
     */
    public void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Builds the request from the account and the form: one {idno} object per selected teacher,
     * msg_type holding only APP, the title, the body and an empty rawdata object. Any error while
     * building it, such as a non-numeric user id in parseInt, is printed and no request is sent.
     */
    protected void sendPushMessage() {
        JSONObject dataParam = new JSONObject();
        try {
            JSONArray sendList = new JSONArray();
            JSONArray array = new JSONArray();

            JSONObject jsonObject;
            for (TeacherItem ti : selectedTeachers) {
                jsonObject = new JSONObject();
                jsonObject.put("idno", ti.idNumber);
                sendList.put(jsonObject);
            }
            array.put("APP");

            dataParam.put("teaid", Integer.parseInt(userInfo.getUserid()));
            dataParam.put("tea_idno", userInfo.getIdentity());
            dataParam.put("schno", userInfo.getSchno());
            dataParam.put("msg_type", array);
            dataParam.put("send_list", sendList);
            dataParam.put("title", titleEdit.getText().toString());
            dataParam.put("content", memoEdit.getText().toString());
            dataParam.put("rawdata", new JSONObject());

            new AppMessageApi(this).insertAppMessage(session.getTargetUrlBase(), dataParam, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the app server which ID numbers have registered this app id. It uses the fixed server
     * base, not the school base used for sending, and the answer is handled as getUserDevice in
     * onSuccess.
     */
    protected void checkRegistration(JSONArray paramsArray) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("idnolist", paramsArray);
            jsonObject.put("appid", session.getAppId());
            jsonObject.put("method", "checkRegist");
            new AppServerApi(this).fetchUserDevice(session.getFixedTargetUrlBase(), jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads only the first object of the reply, treated as a map from ID number to boolean; an
     * empty reply changes nothing. Each teacher's ID is looked up as stored, upper-cased and
     * lower-cased, so a stored abc also matches the key ABC. Any true value sets hasApp; a false
     * or missing key never clears it.
     */
    private void markAppRegistered(JSONArray json) throws JSONException {
        if (json.length() < 1)
            return;
        JSONObject jsonObject = json.getJSONObject(0);
        AppLog.debug(tag, "object = " + jsonObject);
        for (int i = 0; i < deptGroups.size(); i++) {
            ArrayList<TeacherItem> alTeacherItem = deptGroups.get(i).teachers;
            for (TeacherItem attTeacher : alTeacherItem) {
                AppLog.debug(tag, "teaItem = " + attTeacher);
                if (jsonObject.has(attTeacher.idNumber)) {
                    AppLog.debug(tag, "has idno");
                    if (jsonObject.getBoolean(attTeacher.idNumber)) {
                        AppLog.debug(tag, "idno true");
                        attTeacher.hasApp = true;
                    }
                }
                if (jsonObject.has(attTeacher.idNumber.toUpperCase())) {
                    AppLog.debug(tag, "has idno");
                    if (jsonObject.getBoolean(attTeacher.idNumber.toUpperCase())) {
                        AppLog.debug(tag, "idno true");
                        attTeacher.hasApp = true;
                    }
                }
                if (jsonObject.has(attTeacher.idNumber.toLowerCase())) {
                    AppLog.debug(tag, "has idno");
                    if (jsonObject.getBoolean(attTeacher.idNumber.toLowerCase())) {
                        AppLog.debug(tag, "idno true");
                        attTeacher.hasApp = true;
                    }
                }
            }
        }
    }
}
