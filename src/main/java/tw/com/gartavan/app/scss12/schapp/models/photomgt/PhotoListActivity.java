/*
 * Shows the user's photos in two or three tabs ("mine", an optional "class" tab, and the "all"
 * album grid), loads them page by page from the photo API, and lets the user tag people on a
 * photo. Every request goes through PhotoMgtApi and comes back to onSuccess or onFailure, which
 * dispatch on the API name. State is kept per tab in maps keyed by tabIndex: cached date groups,
 * paging bounds, a has-more flag and the event tags for the search dropdown. Tagging runs in this
 * order: the addTag action, then getPicDetail, then showPersonDialog, then confirm and
 * updatePhoto, and finally the cached photo is patched in place. The person dialog is a cascade
 * from year to class to person, or from department to person, built from local stores and sharing
 * selectedPersons and personMap.
 */
package tw.com.gartavan.app.scss12.schapp.models.photomgt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.makeramen.roundedimageview.RoundedImageView;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import app.callback.ApiCallback;

import app.adapter.GroupAdapter;
import app.adapter.PhotoActionListener;
import app.adapter.PhotoAdapter;
import app.adapter.StringSearchAdapter;

import app.api.PhotoMgtApi;

import app.base.NetworkStatusActivity;

import app.core.ActionListener;
import app.core.AppLog;
import app.core.DividerItemDecoration;
import app.core.SchoolApp;
import app.core.TabFragment;
import app.core.TabSelectListener;
import app.core.ToolbarFragment;

import app.data.AccountRepository;
import app.data.CourseCache;
import app.data.DeptStore;
import app.data.ModuleAuthStore;
import app.data.PositionStore;
import app.data.StudentStore;
import app.data.TeacherCache;

import app.model.AccountData;
import app.model.BaseClassInfo;
import app.model.DeptInfo;
import app.model.PersonRecord;
import app.model.RoleInfo;
import app.model.StudentInfo;

import app.util.DateTools;

import files.FilePicker;

import com.zhy.view.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.pub.FastScrollDelegate;
import tw.com.gartavan.app.scss12.schapp.pub.FastScrollRecyclerView;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;
import tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader;

/**
 * Results arrive through onSuccess and onFailure, tab changes through onTabSelected, and row
 * actions through onItemAction. All of them read and write the same per-tab fields below, so they
 * must agree on what tabIndex means at that moment.
 */
public class PhotoListActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, TabSelectListener, PhotoActionListener {

    /**
     * Static, so one value is shared by every instance and readable from other classes.
     * readAuthFromIntent overwrites it with whatever ModuleAuthStore returns for the prog_name_en
     * extra, which may differ from this initial value.
     */
    public static String authCode = "3";

    /**
     * Keeps only the text after the last dot of the runtime class name. For example,
     * "a.b.PhotoListActivity" gives "PhotoListActivity", which is used as the log tag.
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    // 內部變數
    private int tabIndex = 0;
    /**
     * Built by initTabs. Each entry carries name, type, icon and icon_select. tabIndex is a
     * position in this list and also the key into every per-tab map in this class.
     */
    private List<JSONObject> tabList = new ArrayList<>();
    /**
     * Holds the type of the selected tab: "mine", "class" or "all". It is sent as the getPicList
     * type, passed on to the more and download screens, and used by filterPhotos to choose between
     * listAdapter and albumAdapter.
     */
    private String selectedType = "mine";
    private AccountData userInfo;
    /**
     * Maps each tab index to the date groups loaded so far. Each group holds a "date" and an
     * "array" of photo objects. handlePhotoPage appends pages to the list for the current tab, and
     * onActivityResult discards everything after an album change.
     */
    private HashMap<Integer, ArrayList<JSONObject>> photoListMap = new HashMap<Integer, ArrayList<JSONObject>>();
    /**
     * Raw map from tab index to the server's hasmore Boolean. Keys 0 to 2 are preset, so the
     * unboxing cast in the scroll listener finds a value for each of the two or three tabs that
     * initTabs builds.
     */
    private HashMap hasMoreMap = new HashMap(){{
        put(0, true);
        put(1, true);
        put(2, true);
    }};
    private final int pageSize = 50 - 1;
    /**
     * First row number of the next getPicList request per tab, replaced by newstart after each
     * page. Keys 0 and 1 start at 1.
     */
    private HashMap startMap = new HashMap(){{
        put(0, 1);
        put(1, 1);
    }};
    /**
     * Last row of the next request. Only the map reference is final; handlePhotoPage still
     * replaces entries with newstart + 49, so each request spans 50 rows. For example, newstart 51
     * gives end 100.
     */
    private final HashMap endMap = new HashMap(){{
        put(0, 50);
        put(1, 50);
    }};
    /**
     * Maps each tab index to a HashMap whose keys are the tag_event strings seen in tageventlist
     * responses. Because keys are unique, a tag repeated across pages appears once in the search
     * dropdown.
     */
    private HashMap tagMap = new HashMap(){{
        put(0, new HashMap<>());
        put(1, new HashMap<>());
    }};
    /**
     * True from startPageLoad until the page answer or failure arrives. While it is true, the
     * scroll listener issues no further requests.
     */
    private boolean loading = false;
    private ProgressDialog progressDialog;
    /**
     * photoIndex and tagTime are captured by the addTag action. When updatePhoto succeeds, tagTime
     * is matched against a group's date and photoIndex indexes that group's array to find the
     * photo to patch.
     */
    private int photoIndex;
    private String tagTime;
    /**
     * The comma-joined id list last sent by the person dialog. It is written into the cached photo
     * once updatePhoto succeeds.
     */
    private String selectedTagPerson = "";
    /**
     * People tagged in the open dialog, each as {type person, title, value id}. refreshTagFlow
     * shows them as chips, and confirm joins their values into tag_person.
     */
    private ArrayList<JSONObject> selectedPersons = new ArrayList<>();
    /**
     * Set of selected person ids; the values are unused empty strings. It lets freshly built
     * person lists mark already-tagged people as selected, so the grid and the chips agree.
     */
    private HashMap<String, String> personMap = new HashMap<>();

    /**
     * Assigned in onCreate before initAll runs. It supplies the base URL and access token for
     * every API request here.
     */
    private SchoolApp session;
    private FilePicker filePicker;
    private LayoutInflater inflater;
    private ImageTools imageLoader;

    private TabFragment tabFragment;

    // UI
    private RoundedImageView photoImage;
    private AlleTextView classText;
    private AlleTextView noText;
    private AlleTextView nameText;
    /**
     * The grid shows the "all" tab and the fast-scroll listRecycler shows "mine" and "class".
     * onTabSelected switches their visibility, and filterPhotos fills whichever adapter matches
     * selectedType.
     */
    private RecyclerView gridRecycler;
    private GridLayoutManager gridLayoutManager;
    FastScrollRecyclerView listRecycler;
    private LinearLayoutManager linearLayoutManager;
    private GroupAdapter listAdapter;
    private AlleTextView noDataText;
    private RelativeLayout listLayout;
    private PhotoAdapter albumAdapter;
    private AutoCompleteTextView searchEdit;

    private LinearLayout searchLayout;
    private LinearLayout reportLayout;
    private AlleTextView reportCountText;
    private FloatingActionButton addButton;
    /**
     * Re-bound to the flow layout of each newly inflated person dialog in showPersonDialog.
     * refreshTagFlow writes into it, so that method must only run once a dialog has been built.
     */
    TagFlowLayout tagFlowLayout;
    /**
     * One PersonTagAdapter class serves all four grids. The same personAdapter instance is
     * attached to both the student and the teacher person grids of the dialog.
     */
    PersonTagAdapter yearAdapter;
    PersonTagAdapter classAdapter;
    PersonTagAdapter personAdapter;
    PersonTagAdapter deptAdapter;
    /**
     * yearList is filled asynchronously by the getbasyear answer, and deptList synchronously by
     * loadDeptList. classList and personList are replaced rather than cleared, so every
     * replacement must be handed to its adapter through setItems, because the adapter keeps the
     * list reference.
     */
    private final ArrayList<JSONObject> yearList = new ArrayList<>();
    private ArrayList<JSONObject> classList = new ArrayList<>();
    private ArrayList<JSONObject> personList = new ArrayList<>();
    private final ArrayList<JSONObject> deptList = new ArrayList<>();

    /**
     * Order matters. userInfo must be read before initTabs and loadUserHeader, which check the
     * role. initViews must come before setListeners and loadPhotos, whose callbacks use the views
     * and adapters. The tag adapters are only needed once the person dialog opens.
     */
    private void initAll() {
        filePicker = new FilePicker(this);
        imageLoader = new ImageTools(this);
        userInfo = AccountRepository.getInstance(this).getAccount();
        inflater = LayoutInflater.from(this);
        progressDialog = new ProgressDialog(this);

        readAuthFromIntent();
        initExtras();
        showTopFragment("照片管理");

        initTabs();
        initViews();
        setListeners();

        loadUserHeader();
        loadPhotos();

        initRepositories();
    }

    /**
     * Turns each enabled department into a chip object {type dept, title name, value deptId} and
     * appends it to deptList. A second call would add duplicates; initRepositories is the only
     * caller.
     */
    private void loadDeptList() {
        List<DeptInfo> deptInfos = DeptStore.getInstance(PhotoListActivity.this).getEnabled();
        for (int i = 0; i < deptInfos.size(); i++) {
            DeptInfo deptInfo = deptInfos.get(i);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("type", "dept");
                jsonObject.put("title", deptInfo.getName());
                jsonObject.put("value", deptInfo.getDeptId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            deptList.add(jsonObject);
        }
    }

    /**
     * The year request returns later through onSuccess, so yearList may still be empty when the
     * adapters are created here.
     */
    private void initRepositories() {
        loadSchoolYears();
        loadDeptList();
        yearAdapter = new PersonTagAdapter(this);
        classAdapter = new PersonTagAdapter(this);
        personAdapter = new PersonTagAdapter(this);
        deptAdapter = new PersonTagAdapter(this);
    }

    private void initExtras() {

    }

    /**
     * Sets loading before sending, so scroll events that arrive while the request is pending are
     * ignored. loadPhotos reads startMap and endMap, which the previous handlePhotoPage has
     * already advanced.
     */
    private void startPageLoad() {
        loading = true;
        loadPhotos();
    }

    /**
     * Driven by the select-all switches. Selecting adds a chip for each person in the visible list
     * that is not yet selected, then marks every row selected. Deselecting removes only the
     * visible people, so chips picked from other classes or departments survive. For example, if A
     * and B are selected, B is from another class, and the visible list is [A, C], deselecting
     * removes the ids of A and C and leaves [B].
     */
    private void selectAllPersons(boolean select) {
        if (select) {
            for (JSONObject jsonObject : personList) {
                // Already-selected rows are skipped so the same person never gets a second chip.
                if (!jsonObject.optBoolean("selected")) {
                    JSONObject selectedJson = new JSONObject();
                    try {
                        selectedJson.put("type", "person");
                        selectedJson.put("title", jsonObject.optString("title"));
                        selectedJson.put("value", jsonObject.optString("value"));

                        selectedPersons.add(selectedJson);
                        personMap.put(jsonObject.optString("value"), "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    jsonObject.put("selected", select);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }else {
            // Collects every id of the visible list so the chip list can be filtered in one pass
            // below.
            HashMap<String, String> removePersonMap = new HashMap<>();

            for (JSONObject jsonObject : personList) {
                String personId = jsonObject.optString("value");
                removePersonMap.put(personId, "");
                personMap.remove(personId);

                try {
                    jsonObject.put("selected", select);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            ArrayList<JSONObject> newList = new ArrayList<>();
            for (int i = 0; i < selectedPersons.size(); i++) {
                JSONObject jsonObject = selectedPersons.get(i);
                if (!removePersonMap.containsKey(jsonObject.optString("value"))) {
                    newList.add(jsonObject);
                }
            }

            // selectedPersons now refers to a new list, which is why refreshTagFlow below must
            // rebuild the chip adapter around it.
            selectedPersons = new ArrayList<>(newList);
        }

        refreshTagFlow();
        personAdapter.notifyDataSetChanged();
    }

    private void refreshPersonList() {
        // 現存個體
        personMap = new HashMap<>();

        // personMap is rebuilt from selectedPersons so its ids match the chips exactly before any
        // person list is rebuilt.
        for (JSONObject jsonObject : selectedPersons) {
            String personIdTemp = jsonObject.optString("value");
            personMap.put(personIdTemp, "");
        }

        AppLog.debug(logTag, "personMap = " + personMap);

        // Year and department selections and the class and person lists are reset on each dialog
        // open and tab switch. Only selectedPersons carries over.
        for (JSONObject jsonObject : yearList) {
            try {
                jsonObject.put("selected", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        classList = new ArrayList<>();
        personList = new ArrayList<>();

        classAdapter.setItems(classList);
        personAdapter.setItems(personList);

        // 只有一個年度，直接查詢班級
        if (yearList.size() == 1) {
            // With exactly one school year there is nothing to choose, so it is marked selected
            // and its classes are listed at once.
            for (JSONObject jsonObject : yearList) {
                try {
                    jsonObject.put("selected", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            String yearValue = yearList.get(0).optString("value");

            // The year value is used as a prefix to find the classes of that year in CourseCache.
            List<BaseClassInfo> classInfos = CourseCache.getInstance(this).findByPrefix(yearValue);

            classList = new ArrayList<>();
            personList = new ArrayList<>();

            for (int i = 0; i < classInfos.size(); i++) {
                BaseClassInfo classInfo = classInfos.get(i);

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("type", "class");
                    jsonObject.put("title", classInfo.getClassName());
                    jsonObject.put("value", classInfo.getClassId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                classList.add(jsonObject);
            }

            classAdapter.setItems(classList);

            personAdapter.setItems(personList);
        }

        for (JSONObject jsonObject : deptList) {
            try {
                jsonObject.put("selected", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The person list is emptied again, so even with a single year the user must tap a class
        // or department before any people appear.
        personList = new ArrayList<>();

        personAdapter.setItems(personList);
    }

    /**
     * Reads the prog_name_en extra and looks up its authorization code. A missing extra passes
     * null to ModuleAuthStore.getAuth.
     */
    private void readAuthFromIntent() {
        String progNameEn = getIntent().getStringExtra("prog_name_en");
        AppLog.debug(logTag, "prog_name_en = " + progNameEn);
        authCode = ModuleAuthStore.getInstance(this).getAuth(progNameEn);
        AppLog.debug(logTag, "auth = " + authCode);
    }

    /**
     * Fills the search dropdown from the keys of the current tab's tag map. A tab with no entry
     * yet gets an empty suggestion list.
     */
    private void updateTagAdapter() {
        HashMap tagItems = tagMap.containsKey(tabIndex) ? (HashMap) tagMap.get(tabIndex) : new HashMap();

        List<String> tagList = new ArrayList<String>(tagItems.keySet());
        AppLog.debug(logTag, "tagList = " + tagList);

        StringSearchAdapter searchAdapter = new StringSearchAdapter(PhotoListActivity.this, R.layout.models_photo_new, R.id.eventEdit, tagList);

        searchEdit.setAdapter(searchAdapter);
    }

    /**
     * With empty search text the whole cached list is passed through as the same reference.
     * Otherwise new groups are built that keep only photos whose tag_event contains the text as a
     * case-sensitive substring, and groups left with no photos are dropped. For example, a date
     * with three photos of which one matches becomes a group of one. The result goes to the
     * adapter of the current tab type.
     */
    private void filterPhotos(ArrayList<JSONObject> jadataList) {
        final String searchText = searchEdit.getText().toString();

        ArrayList<JSONObject> filterDataList = new ArrayList<>();

        if (!searchText.equals("")) {
            try {
                for (int i = 0; i < jadataList.size(); i++) {
                    JSONObject dateJson = jadataList.get(i);

                    String dateText = dateJson.optString("date");
                    JSONArray array = dateJson.optJSONArray("array");

                    // 過濾相簿事件內容
                    JSONArray filterArray = new JSONArray();
                    // A group without an "array" is treated as having no photos, so it is dropped
                    // while filtering.
                    if (array != null) {
                        for (int j = 0; j < array.length(); j++) {
                            JSONObject photoJson = array.getJSONObject(j);

                            String eventText = photoJson.optString("tag_event");

                            if (eventText.contains(searchText)) {
                                filterArray.put(photoJson);
                            }
                        }
                    }

                    JSONObject newListJson = new JSONObject();
                    if (filterArray.length() > 0) {
                        newListJson.put("date", dateText);
                        newListJson.put("array", filterArray);

                        filterDataList.add(newListJson);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else {
            filterDataList = jadataList;
        }


        if (selectedType.equals("mine") || selectedType.equals("class")) {
            listAdapter.setItems(filterDataList);
        }else if (selectedType.equals("all")) {
            albumAdapter.setItems(filterDataList);
        }


        // The empty message depends on the number of date groups, not photos. Note that
        // onTabSelected hides it again for the "all" tab.
        if (filterDataList.size() < 1) {
            noDataText.setVisibility(View.VISIBLE);
        }else {
            noDataText.setVisibility(View.GONE);
        }
    }

    private void initViews() {
        photoImage = (RoundedImageView) findViewById(R.id.image);
        classText = (AlleTextView) findViewById(R.id.clsText);
        noText = (AlleTextView) findViewById(R.id.noText);
        nameText = (AlleTextView) findViewById(R.id.nameText);
        listLayout = (RelativeLayout) findViewById(R.id.listLayout);
        noDataText = (AlleTextView) findViewById(R.id.nodata);

        // The fast-scroll list holds one row per date group, laid out vertically.
        listRecycler = (FastScrollRecyclerView) findViewById(R.id.listRecycle2);

        linearLayoutManager = new LinearLayoutManager(PhotoListActivity.this, LinearLayoutManager.VERTICAL, false);

        listRecycler.setLayoutManager(linearLayoutManager);

        listAdapter = new GroupAdapter(PhotoListActivity.this);

        listRecycler.setAdapter(listAdapter);

        // scroll bar的drawable
        listRecycler.getFastScrollDelegate().setThumbDrawable(getResources().getDrawable(R.drawable.scrollview_thumb2));
        // scroll bar高度百分比
        listRecycler.getFastScrollDelegate().setThumbHeightRatio(0.75);
        // 是否永遠顯示scroll bar
        listRecycler.getFastScrollDelegate().setThumbAlwaysVisible(false);

        FastScrollDelegate.FastScrollConfig config = new FastScrollDelegate.FastScrollConfig.FastScrollBuilder(listRecycler.getFastScrollDelegate()).setTextSize(12).build();
        listRecycler.getFastScrollDelegate().setIndicatorConfig(config);
        // While the thumb is dragged, the indicator shows the formatted date of the group at the
        // first visible row. The date is read from photoListMap for the current tab, so the cached
        // list and the adapter rows must stay aligned by position.
        listRecycler.getFastScrollDelegate().setFastScrollListener(new FastScrollDelegate.FastScrollListener() {
            @Override
            public void onFastScrollStart(View barView, FastScrollDelegate delegate) {
            }

            @Override
            public void onFastScrolled(View barView, FastScrollDelegate delegate, int itemPos, int barPos, float progress) {
                View view = listRecycler.getChildAt(0);
                final int firstPos = listRecycler.getChildAdapterPosition(view);
                final String text = DateTools.formatWithPattern(((JSONObject) (photoListMap.containsKey(tabIndex) ? photoListMap.get(tabIndex) : new ArrayList<>()).get(firstPos)).optString("date"), false, "21");
                delegate.setIndicatorText(text);
            }

            @Override
            public void onFastScrollEnd(View barView, FastScrollDelegate delegate) {
            }
        });


        gridRecycler = (RecyclerView) findViewById(R.id.gridRecycle);
        gridRecycler.addItemDecoration(new DividerItemDecoration(PhotoListActivity.this));
        // The album grid uses three columns with PhotoAdapter in view mode "2".
        gridLayoutManager = new GridLayoutManager(PhotoListActivity.this, 3);
        gridRecycler.setLayoutManager(gridLayoutManager);
        albumAdapter = new PhotoAdapter(PhotoListActivity.this);
        albumAdapter.setViewMode("2");
        gridRecycler.setAdapter(albumAdapter);

        addButton = (FloatingActionButton) findViewById(R.id.fab);
        searchEdit = (AutoCompleteTextView) findViewById(R.id.searchEdit);
        searchLayout = (LinearLayout) findViewById(R.id.searchLayout);
        reportLayout = (LinearLayout) findViewById(R.id.reportLayout);
        reportCountText = (AlleTextView) findViewById(R.id.reportCountText);
    }

    /**
     * A new TagAdapter is built around the current selectedPersons reference on every call,
     * because several paths replace that list. Tapping a chip removes the person from
     * selectedPersons and personMap, then unmarks the matching row of the visible person list.
     */
    private void refreshTagFlow() {
        TagAdapter mTagAdapter = new TagAdapter<JSONObject>(selectedPersons) {

            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);
                // The object is read before removal because the position is no longer valid
                // afterwards.
                JSONObject jsonObject = selectedPersons.get(position);

                selectedPersons.remove(position);
                super.notifyDataChanged();

                String personId = jsonObject.optString("value");
                AppLog.debug(logTag, "idno = " + personId);

                personMap.remove(personId);

                // Only the first row with that id in the currently shown person list is unmarked;
                // lists not on screen are rebuilt from personMap later.
                for (int i = 0; i < personList.size(); i++) {
                    JSONObject itemJson = personList.get(i);

                    if (itemJson.optString("value").equals(personId)) {
                        try {
                            itemJson.put("selected", false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }

                AppLog.debug(logTag, "personPersonList = " + personList);
                personAdapter.setItems(personList);
            }


            @Override
            public View getView(FlowLayout fp, int position, JSONObject jsonObject) {
                // Each chip shows an "@" and the person's title on a pink background.
                View view = inflater.inflate(R.layout.models_photo_new_lib_item, fp, false);

                LinearLayout mainLayout = (LinearLayout) view.findViewById(R.id.layout);
                TextView tagText = (AlleTextView) view.findViewById(R.id.tagText);
                TextView titleText = (AlleTextView) view.findViewById(R.id.titleText);

                titleText.setText(selectedPersons.get(position).optString("title"));
                tagText.setText("@");

                mainLayout.setBackgroundResource(R.drawable.pub_bg_pink3);

                return view;
            }
        };
        tagFlowLayout.setAdapter(mTagAdapter);
    }

    /**
     * Renders year, class, department and person chips, telling them apart by the "type" field of
     * each item. Its click handler drives the cascade by replacing classList and personList on the
     * enclosing activity and handing them to the sibling adapters.
     */
    public class PersonTagAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<JSONObject> items = new ArrayList<>();
        private final LayoutInflater inflater;
        private final Context context;

        public PersonTagAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        /**
         * Keeps the caller's list reference rather than a copy, so "selected" flags set on the
         * outer lists show up on the next notify.
         */
        public void setItems(ArrayList<JSONObject> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PersonTagViewHolder viewHolder = (PersonTagViewHolder) holder;
            JSONObject itemJson = items.get(position);

            String type = itemJson.optString("type");

            boolean selected = itemJson.optBoolean("selected");

            viewHolder.textView.setText(itemJson.optString("title"));
            viewHolder.textView.setSelected(selected);

            switch (type) {
                case "year":
                case "dept":
                    viewHolder.textView.setTextColor(Color.WHITE);
                    viewHolder.textView.setBackgroundResource(R.drawable.pub_bg_green_selected_green);
                    break;
                case "class":
                    viewHolder.textView.setBackgroundResource(R.drawable.pub_bg_white_selected_green);
                    if (selected) {
                        viewHolder.textView.setTextColor(Color.WHITE);
                    }else {
                        viewHolder.textView.setTextColor(Color.parseColor("#676767"));
                    }

                    break;
                case "person":
                    viewHolder.textView.setBackgroundResource(R.drawable.pub_bg_white_selected_pink);
                    if (selected) {
                        viewHolder.textView.setTextColor(Color.WHITE);
                    }else {
                        viewHolder.textView.setTextColor(Color.parseColor("#676767"));
                    }

                    break;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = inflater.inflate(R.layout.models_photo_new_person_childitem, parent, false);
            PersonTagViewHolder viewHolder = new PersonTagViewHolder(view);
            return viewHolder;
        }

        /**
         * The click listener is attached once per holder and reads the adapter position at click
         * time, because holders are recycled between rows.
         */
        class PersonTagViewHolder extends RecyclerView.ViewHolder {
            AlleTextView textView;

            PersonTagViewHolder(View view) {
                super(view);
                textView = (AlleTextView) view.findViewById(com.youth.banner.R.id.text);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A negative position means the row is no longer bound, for example during
                        // a pending data change, so the click is ignored.
                        if (getAdapterPosition() < 0) return;

                        JSONObject itemJson = items.get(getAdapterPosition());

                        String type = itemJson.optString("type");

                        try {
                            switch (type) {
                                // Person chips toggle. Deselecting removes the first chip with the
                                // same id and the id from personMap; selecting appends the row to
                                // selectedPersons and records its id. The chip area is then
                                // rebuilt.
                                case "person":
                                    itemJson.put("selected", !itemJson.optBoolean("selected"));

                                    String personId = itemJson.optString("value");

                                    if (!itemJson.optBoolean("selected")) {
                                        for (int i = 0; i < selectedPersons.size(); i++) {
                                            JSONObject personJson = selectedPersons.get(i);
                                            if (personJson.optString("value").equals(personId)) {
                                                selectedPersons.remove(i);
                                                break;
                                            }
                                        }

                                        personMap.remove(personId);
                                    }else {
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("type", "person");
                                        jsonObject.put("title", itemJson.optString("title"));
                                        jsonObject.put("value", personId);
                                        selectedPersons.add(itemJson);

                                        personMap.put(personId, "");
                                    }

                                    refreshTagFlow();
                                    break;
                                // Departments and, in the default branch, years and classes are
                                // single-choice: every item in this adapter is unselected before
                                // the tapped one is marked.
                                case "dept":
                                    for (JSONObject child : items) {
                                        child.put("selected", false);
                                    }
                                    itemJson.put("selected", true);
                                    break;
                                default:
                                    for (JSONObject year : items) {
                                        year.put("selected", false);
                                    }
                                    itemJson.put("selected", true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Redraws this adapter after the selected flags change. The sibling
                        // adapters are refreshed by the cascade below.
                        notifyDataSetChanged();

                        String idno;
                        switch (type) {
                            // Choosing a year lists that year's classes from CourseCache by prefix
                            // and empties the person list, so people from an earlier class are
                            // hidden but their chips remain.
                            case "year":
                                idno = itemJson.optString("value");

                                List<BaseClassInfo> classInfos = CourseCache.getInstance(context).findByPrefix(idno);

                                classList = new ArrayList<>();
                                personList = new ArrayList<>();

                                for (int i = 0; i < classInfos.size(); i++) {
                                    BaseClassInfo classInfo = classInfos.get(i);

                                    JSONObject jsonObject = new JSONObject();
                                    try {
                                        jsonObject.put("type", "class");
                                        jsonObject.put("title", classInfo.getClassName());
                                        jsonObject.put("value", classInfo.getClassId());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    classList.add(jsonObject);
                                }

                                classAdapter.setItems(classList);
                                personAdapter.setItems(personList);
                                break;
                            case "class":
                                idno = itemJson.optString("value");

                                // The class value is split into its first character and the next
                                // two, so it needs at least three characters. For example, "301"
                                // is looked up as "3" and "01".
                                List<StudentInfo> studentInfos = StudentStore.getInstance(context).listByNames(idno.substring(0, 1), idno.substring(1, 3));

                                personList = new ArrayList<>();
                                AppLog.debug(logTag, "personMap = " + personMap);

                                for (int i = 0; i < studentInfos.size(); i++) {
                                    StudentInfo studentInfo = studentInfos.get(i);

                                    JSONObject jsonObject = new JSONObject();
                                    try {
                                        jsonObject.put("type", "person");
                                        jsonObject.put("title", studentInfo.getName());
                                        jsonObject.put("value", studentInfo.getIdno());

                                        // Students whose id is already in personMap come back
                                        // preselected, so reopening a class shows existing tags.
                                        if (personMap.containsKey(studentInfo.getIdno())) {
                                            jsonObject.put("selected", true);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    personList.add(jsonObject);
                                }

                                AppLog.debug(logTag, "personPersonList = " + personList);
                                personAdapter.setItems(personList);
                                break;
                            case "dept":
                                String deptId = itemJson.optString("value");

                                List<RoleInfo> roleInfos = PositionStore.getInstance(context).getAll();

                                StringBuilder roleStringBuilder = new StringBuilder();
                                for (int i = 0; i < roleInfos.size(); i++) {
                                    RoleInfo roleInfo = roleInfos.get(i);

                                    // Keeps only the position ids belonging to the tapped
                                    // department and builds a quoted, comma-separated list. For
                                    // example, ids 11 and 12 give "'11','12'" once the trailing
                                    // comma is cut below; no match leaves an empty string.
                                    if (!roleInfo.getDeptId().equals(deptId)) continue;

                                    roleStringBuilder.append("'");
                                    roleStringBuilder.append(roleInfo.getPosId());
                                    roleStringBuilder.append("',");
                                }

                                String roles = roleStringBuilder.toString();
                                if (!roles.equals("")) {
                                    roles = roles.substring(0, roles.length() - 1);
                                }

                                // Teachers are fetched by that position list and the user's school
                                // number, then shown with previously tagged ids preselected.
                                List<PersonRecord> personRecords = TeacherCache.getInstance(context).getSortedTeachersByKeys(roles, userInfo.getSchno());

                                personList = new ArrayList<>();

                                for (int i = 0; i < personRecords.size(); i++) {
                                    PersonRecord personRecord = personRecords.get(i);

                                    JSONObject jsonObject = new JSONObject();
                                    try {
                                        jsonObject.put("type", "person");
                                        jsonObject.put("title", personRecord.getName());
                                        jsonObject.put("value", personRecord.getIdno());

                                        if (personMap.containsKey(personRecord.getIdno())) {
                                            jsonObject.put("selected", true);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    personList.add(jsonObject);
                                }

                                personAdapter.setItems(personList);
                                break;
                        }
                    }
                });
            }
        }

    }

    /**
     * Asks for the school years of the user's current year and semester. The answer is appended to
     * yearList in onSuccess under "getbasyear".
     */
    private void loadSchoolYears() {
        try {
            JSONObject jsonobject = new JSONObject();
            jsonobject.put("method", "getbasyear");
            jsonobject.put("seyear", userInfo.getSeyear());
            jsonobject.put("sesem", userInfo.getSesem());

            new PhotoMgtApi(this).getPhoto("getbasyear", session.getTargetUrlBase(), jsonobject, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setListeners() {
        listRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Guards against issuing several page requests while one is pending. The flag is
                // set in startPageLoad and cleared at the end of handlePhotoPage or in onFailure.
                if (loading) return;

                // Paging happens only while the server has reported more rows for this tab. A
                // request starts when the last visible row is the last cached group; for example,
                // with 20 groups cached, reaching position 19 loads the next page. It uses
                // linearLayoutManager, so only the date list pages on scroll.
                if ((Boolean) hasMoreMap.get(tabIndex)) {
                    ArrayList<JSONObject> list = photoListMap.containsKey(tabIndex) ? photoListMap.get(tabIndex) : new ArrayList<>();

                    if (linearLayoutManager.findLastVisibleItemPosition() == list.size() - 1) {
                        startPageLoad();
                    }
                }
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the new-album screen with request code 101; a RESULT_OK answer makes
                // onActivityResult discard the caches and reload.
                Intent intent = new Intent(PhotoListActivity.this, PhotoNewAlbumListActivity.class);
                intent.putExtra("isnew", true);
                startActivityForResult(intent, 101);
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Every keystroke re-filters the cached list of the current tab locally; no
                // request is sent.
                ArrayList<JSONObject> list = photoListMap.containsKey(tabIndex) ? photoListMap.get(tabIndex) : new ArrayList<>();
                filterPhotos(list);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Tapping or focusing the field opens the dropdown of known event tags without the user
        // having to type.
        searchEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchEdit.showDropDown();
            }
        });
        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    searchEdit.showDropDown();
                }
            }
        });
        reportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 1122 lets onActivityResult copy the returned "count" extra into the
                // report counter.
                startActivityForResult(new Intent(PhotoListActivity.this, PhotoReportListActivity.class), 1122);
            }
        });
    }

    /**
     * Adds the toolbar fragment, or replaces it if one is already in the container.
     * commitAllowingStateLoss avoids the exception a plain commit throws once the state has been
     * saved.
     */
    private void showTopFragment(String title) {
        FragmentManager fragMan = this.getSupportFragmentManager();
        FragmentTransaction fragTran = fragMan.beginTransaction();
        Fragment fragment = fragMan.findFragmentById(R.id.modeltopLayout);
        if (fragment == null) {
            fragment = ToolbarFragment.newInstance(title, 21);
            fragTran.add(R.id.modeltopLayout, fragment);
            fragTran.commitAllowingStateLoss();
        } else {
            fragment = ToolbarFragment.newInstance(title, 21);
            fragTran.replace(R.id.modeltopLayout, fragment);
            fragTran.commitAllowingStateLoss();
        }
    }

    /**
     * Parents and students get a student header and no add button. The student id comes from the
     * parent's linked student or the user's own id, and a missing student shows an error dialog
     * that closes the screen. School staff get their own photo, name and position, plus a class
     * name only when they are a class teacher. Any other role leaves the header untouched.
     */
    private void loadUserHeader() {
        switch (userInfo.getRole()) {
            case "par":
            case "std":
                addButton.hide();

                String stdId;
                if (userInfo.getRole().equals("par")) {
                    stdId = userInfo.getParStdid();
                }else if (userInfo.getRole().equals("std")) {
                    stdId = userInfo.getUserid();
                }else {
                    stdId = "0";
                }

                StudentInfo studentInfo = StudentStore.getInstance(this).findByIdText(stdId);

                if (studentInfo == null) {
                    new AlertDialog.Builder(PhotoListActivity.this).setTitle(R.string.error).setMessage("找不到學生資料").setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PhotoListActivity.this.finish();
                        }
                    }).show();
                    return;
                }

                // Seat numbers are suffixed with "號", so seat 5 becomes "5號".
                String stdNo = String.format("%s號", studentInfo.getSeatNo());

                // The class is looked up by the grade concatenated with the class number; if none
                // is found the class text is left as it was.
                BaseClassInfo classInfo = CourseCache.getInstance(this).findByName(studentInfo.getGrade().concat(studentInfo.getClassNo()));
                if (classInfo != null) {
                    classText.setText(classInfo.getClassName());
                }
                noText.setText(stdNo);
                nameText.setText(studentInfo.getName());
                PersonalPhotoLoader.showStudentPhoto(photoImage, userInfo.getSchno(), Integer.valueOf(stdId));

                break;
            case "sch":
                addButton.show();
                PersonalPhotoLoader.showTeacherPhoto(photoImage, userInfo.getSchno(), Integer.valueOf(userInfo.getUserid()));
                nameText.setText(userInfo.getName());
                noText.setText(userInfo.getPosname());
                if (AccountRepository.getInstance(this).isClassTeacher()) {
                    BaseClassInfo teacherClass = AccountRepository.getInstance(this).getClassInfo(this);

                    if (teacherClass != null) {
                        classText.setText(teacherClass.getClassName());
                    }
                }else {
                    classText.setText("");
                }
                break;
        }
    }

    /**
     * The id is the photo whose tags are being edited and is sent back by the confirm button. Each
     * call inflates a fresh dialog and re-binds tagFlowLayout to it before refreshTagFlow draws
     * the current chips. The student tab starts active, and switching tabs resets the cascade
     * through refreshPersonList while keeping selectedPersons.
     */
    private void showPersonDialog(final int id) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_photomgt_person, null);

        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setView(view);

        AlleTextView confirmBtn = (AlleTextView) view.findViewById(R.id.confirmBtn);
        final AlleTextView stdTab = (AlleTextView) view.findViewById(R.id.stdTab);
        final AlleTextView teaTab = (AlleTextView) view.findViewById(R.id.teaTab);
        final LinearLayout stdLayout = (LinearLayout) view.findViewById(R.id.stdLayout);
        final LinearLayout teaLayout = (LinearLayout) view.findViewById(R.id.teaLayout);

        tagFlowLayout = (TagFlowLayout) view.findViewById(R.id.libflowLayout);

        refreshTagFlow();

        stdTab.setSelected(true);
        teaTab.setSelected(false);
        stdTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stdLayout.setVisibility(View.VISIBLE);
                teaLayout.setVisibility(View.GONE);
                stdTab.setSelected(true);
                teaTab.setSelected(false);

                // 刷新人員列表
                refreshPersonList();
            }
        });
        teaTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stdLayout.setVisibility(View.GONE);
                teaLayout.setVisibility(View.VISIBLE);
                stdTab.setSelected(false);
                teaTab.setSelected(true);

                // 刷新人員列表
                refreshPersonList();
            }
        });

        // Runs before the year adapter gets its list, so selected flags are cleared and a single
        // year is preselected before the first draw.
        refreshPersonList();

        RecyclerView yearRecyclerView = (RecyclerView) view.findViewById(R.id.yearRecyclerView);
        yearRecyclerView.addItemDecoration(new DividerItemDecoration(this));
        yearRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        yearRecyclerView.setAdapter(yearAdapter);

        yearAdapter.setItems(yearList);

        RecyclerView classRecyclerView = (RecyclerView) view.findViewById(R.id.classRecyclerView);
        classRecyclerView.addItemDecoration(new DividerItemDecoration(this));
        classRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        classRecyclerView.setAdapter(classAdapter);


        RecyclerView stdpersonRecyclerView = (RecyclerView) view.findViewById(R.id.stdpersonRecyclerView);
        stdpersonRecyclerView.addItemDecoration(new DividerItemDecoration(this));
        stdpersonRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        // The same personAdapter also backs the teacher grid below; only the visible tab's layout
        // shows it, and refreshPersonList empties it on every tab switch.
        stdpersonRecyclerView.setAdapter(personAdapter);

        Switch stdSelectAllSwitch = (Switch) view.findViewById(R.id.stdselectAllSwitch);
        stdSelectAllSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean selected) {
                selectAllPersons(selected);
            }
        });

        RecyclerView deptRecyclerView = (RecyclerView) view.findViewById(R.id.deptRecyclerView);
        deptRecyclerView.addItemDecoration(new DividerItemDecoration(this));
        deptRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        deptRecyclerView.setAdapter(deptAdapter);

        deptAdapter.setItems(deptList);

        RecyclerView teapersonRecyclerView = (RecyclerView) view.findViewById(R.id.teapersonRecyclerView);
        teapersonRecyclerView.addItemDecoration(new DividerItemDecoration(this));
        teapersonRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        teapersonRecyclerView.setAdapter(personAdapter);

        Switch teaSelectAllSwitch = (Switch) view.findViewById(R.id.teaselectAllSwitch);
        teaSelectAllSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean selected) {
                selectAllPersons(selected);
            }
        });

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.debug(logTag, "personList.size() = " + selectedPersons.size());
                AppLog.debug(logTag, "personList = " + selectedPersons);

                // More than 50 people only shows a toast and keeps the dialog open without sending
                // anything; exactly 50 is accepted.
                if (selectedPersons.size() > 50) {
                    Toast.makeText(PhotoListActivity.this, "人員標籤超過50人", Toast.LENGTH_LONG).show();
                    return;
                }

                String tagPersonText = "";

                // Builds ",a,b,c" and then drops the leading comma to get "a,b,c". An empty
                // selection sends an empty tag_person.
                for (int i = 0; i < selectedPersons.size(); i++) {
                    JSONObject personobject = selectedPersons.get(i);
                    String tagPerson = String.format("%s,%s", tagPersonText, personobject.optString("value"));
                    tagPersonText = tagPerson;
                }

                if (tagPersonText.startsWith(",")) {
                    tagPersonText = tagPersonText.substring(1);
                }

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("id", id);
                    jsonObject.put("tag_person", tagPersonText);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Kept so the updatePhoto success branch can write the same value into the cached
                // photo without reloading.
                selectedTagPerson = tagPersonText;

                updatePhotoTags(jsonObject);

                alertDialog.dismiss();
            }
        });

        alertDialog.show();

        AppLog.debug(logTag, "personMap = " + personMap);
    }

    /**
     * Always builds "mine" and "all". "class" is inserted between them only for class teachers,
     * parents and students, so the position of "all" is 1 or 2 depending on the user. Each tab's
     * JSON is passed to TabFragment as a string.
     */
    public void initTabs() {
        FragmentManager fragMan = this.getSupportFragmentManager();
        FragmentTransaction fragTran = fragMan.beginTransaction();
        Fragment fragment = fragMan.findFragmentById(R.id.switchTabLayout);

        tabList = new ArrayList<>();
        try {
            JSONObject mineJson = new JSONObject();
            mineJson.put("name", "我的");
            mineJson.put("type", "mine");
            mineJson.put("icon", R.drawable.icon_stack_grey);
            mineJson.put("icon_select", R.drawable.icon_stack_blue);
            tabList.add(mineJson);

            // The class tab exists only when isClassTeacher is true or the role is par or std. Otherwise
            // the tabs are mine and all, and tab index 1 means "all".
            if (AccountRepository.getInstance(this).isClassTeacher() || userInfo.getRole().equals("par") || userInfo.getRole().equals("std")) {
                JSONObject classJson = new JSONObject();
                classJson.put("name", "班級");
                classJson.put("type", "class");
                classJson.put("icon", R.drawable.icon_cls_grey);
                classJson.put("icon_select", R.drawable.icon_cls_blue);
                tabList.add(classJson);
            }

            JSONObject allJson = new JSONObject();
            allJson.put("name", "相簿");
            allJson.put("type", "all");
            allJson.put("icon", R.drawable.icon_grid_grey);
            allJson.put("icon_select", R.drawable.icon_grid_blue);
            tabList.add(allJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        int size = tabList.size();
        String[] tabArray = new String[size];
        for (int i = 0; i < tabList.size(); i++) {
            tabArray[i] = tabList.get(i).toString();
        }

        // With two or three tabs, size >= 4 ? 4 : size evaluates to the tab count.
        TabFragment newTabFragment = TabFragment.newInstanceWithType(tabArray, 0, size >= 4 ? 4 : size, 4);
        tabFragment = newTabFragment;
        if (fragment == null) {
            fragTran.add(R.id.switchTabLayout, newTabFragment);
            fragTran.commitAllowingStateLoss();
        } else {
            fragTran.replace(R.id.switchTabLayout, newTabFragment);
            fragTran.commitAllowingStateLoss();
        }
    }

    @Override
    public void onItemAction(String action, JSONObject photo) {
        AppLog.debug(logTag, "photo = " + photo);
        if (action.equals("more")) {
            String uploadTime = photo.optString("upload_time");

            // The first eight characters of upload_time are passed as the date, and values shorter
            // than that are ignored. The end extra is the photo count plus 9, so a count of 3
            // sends 12.
            if (uploadTime.length() >= 8) {
                String date = uploadTime.substring(0, 8);
                int count = photo.optInt("count");

                Intent intent = new Intent(this, PhotoListMoreActivity.class);
                intent.putExtra("date", date);
                intent.putExtra("type", selectedType);
                intent.putExtra("end", count + 9);

                startActivity(intent);
            }
        }else if (action.equals("album_more")) {
            // Opens an existing album for editing with request code 102, which reloads the photos
            // on RESULT_OK.
            Intent intent = new Intent(this, PhotoNewAlbumListActivity.class);
            intent.putExtra("isnew", false);
            intent.putExtra("album", photo.toString());
            startActivityForResult(intent, 102);
        }else if (action.equals("detail")) {
            // Collects the ids of every photo in all cached groups of the current tab, in display
            // order, so the detail screen can move between them. Groups without an "array"
            // contribute nothing.
            ArrayList<JSONObject> photoList = photoListMap.containsKey(tabIndex) ? photoListMap.get(tabIndex) : new ArrayList<>();

            ArrayList<Integer> idArray = new ArrayList<>();

            for (int i = 0; i < photoList.size(); i++) {
                JSONObject json = photoList.get(i);
                JSONArray array = json.has("array") ? json.optJSONArray("array") : new JSONArray();
                for (int j = 0; j < array.length(); j++) {
                    try {
                        idArray.add(array.getJSONObject(j).optInt("id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            final int[] idIntArray = new int[idArray.size()];
            for (int i = 0; i < idArray.size(); i++) {
                idIntArray[i] = idArray.get(i);
            }

            final int id = photo.optInt("id");
            Intent intent = new Intent(PhotoListActivity.this, PhotoDetailNewActivity.class);
            intent.putExtra("id", id);
            intent.putExtra("idarray", idIntArray);
            startActivityForResult(intent, 103);
        }else if (action.equals("download")) {
            Intent intent = new Intent(PhotoListActivity.this, PhotoListDownloadActivity.class);
            intent.putExtra("type", selectedType);
            startActivityForResult(intent, 102);
        }else if (action.equals("addTag")) {
            // The progress dialog stays up until the getPicDetail answer or a failure. The index
            // and tag_time are remembered for patching the cache after updatePhoto.
            progressDialog.show();
            photoIndex = photo.optInt("index");
            tagTime = photo.optString("tag_time");
            AppLog.debug(logTag, "photoIndex = " + photoIndex);
            loadPhotoDetail(photo.optInt("id"));
        }
    }

    @Override
    public void onCancel() {
        // Finishing is the exit for the back key, onReset2 and this callback alike.
        finish();
    }

    /**
     * Requests the current tab's page using its start and end bounds. For parents, the idno
     * becomes the linked student's idno when that student is found locally; otherwise the user's
     * own identity is sent. need_count_photo_tag is always "1".
     */
    protected void loadPhotos() {
        try {
            JSONObject jsonobject = new JSONObject();
            jsonobject.put("method", "getPicList");
            jsonobject.put("type", selectedType);
            jsonobject.put("start", startMap.get(tabIndex));
            jsonobject.put("end", endMap.get(tabIndex));

            String idno = userInfo.getIdentity();

            if (userInfo.getRole().equals("par")) {
                StudentInfo studentInfo = StudentStore.getInstance(this).findByIdText(userInfo.getParStdid());
                if (studentInfo != null) {
                    idno = studentInfo.getIdno();
                }
            }

            jsonobject.put("idno", idno);

            jsonobject.put("need_count_photo_tag", "1");

            new PhotoMgtApi(this).getPhoto("getPicList", session.getTargetUrlBase(), jsonobject, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The answer opens the person dialog with the photo's existing tags; see the getPicDetail
     * branch of onSuccess.
     */
    protected void loadPhotoDetail(int id) {
        try {
            JSONObject jsonobject = new JSONObject();
            jsonobject.put("method", "getPicDetail");
            jsonobject.put("id", id);

            new PhotoMgtApi(this).getPhoto("getPicDetail", session.getTargetUrlBase(), jsonobject, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The report count shown is the length of the returned array.
     */
    protected void loadReport() {
        try {
            JSONObject jsonobject = new JSONObject();
            jsonobject.put("method", "getReport");

            new PhotoMgtApi(this).getPhoto("getReport", session.getTargetUrlBase(), jsonobject, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the progress dialog, which is dismissed by the updatePhoto success branch or by
     * onFailure.
     */
    protected void updatePhotoTags(JSONObject jsonObject) {
        try {
            progressDialog.show();

            new PhotoMgtApi(this).updatePhoto("updatePhoto", session.getTargetUrlBase(), jsonObject, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfirm() {
        startActivity(new Intent(PhotoListActivity.this, PhotoSearchListActivity.class));
    }

    /**
     * Re-selecting the current tab does nothing. For "mine" and "class" the dropdown is refreshed
     * and the cached list re-filtered, and no request is made even if nothing is cached. For "all"
     * the first visit loads a page, and the grid replaces the list.
     */
    @Override
    public void onTabSelected(int position) {
        AppLog.debug(logTag, "index = " + position);

        if (position == tabIndex) return;

        tabIndex = position;
        selectedType = tabList.get(position).optString("type");
        AppLog.debug(logTag, "type = " + selectedType);

        ArrayList<JSONObject> list = photoListMap.containsKey(tabIndex) ? photoListMap.get(tabIndex) : new ArrayList<>();

        if (selectedType.equals("mine") || selectedType.equals("class")) {
            updateTagAdapter();
            filterPhotos(list);

            listRecycler.setVisibility(View.VISIBLE);
            gridRecycler.setVisibility(View.GONE);
        }else if (selectedType.equals("all")) {
            if (list.size() < 1) {
                loadPhotos();
            }

            listRecycler.setVisibility(View.GONE);
            gridRecycler.setVisibility(View.VISIBLE);
            noDataText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSelectionChanged(int position) {

    }

    @Override
    public void onReset2() {
        onCancel();
    }

    @Override
    public void onFailure(JSONObject response, String apiName) {
        if ("getPicList".equals(apiName)) {
            loading = false;
        }
        try {
            String errorMessage;
            if (response.has("message")) {
                errorMessage = response.getString("message");
            }else {
                errorMessage = getString(R.string.unkoown_error);
            }

            errorMessage = errorMessage.substring(errorMessage.indexOf(":") + 1);
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(errorMessage).setPositiveButton(R.string.confirm, null).show();
            // Dismissing also covers failures of getPicDetail and updatePhoto, which showed the
            // progress dialog.
            progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 101 and 102 (album changes) reset paging, tags and cached lists, then
        // reload the current tab. Code 1122 copies a non-empty returned count into the report
        // counter, and 103 reloads the report count. Any result other than RESULT_OK is ignored.
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == 101 || requestCode == 102) {
                hasMoreMap = new HashMap() {{
                    put(0, true);
                    put(1, true);
                    put(2, true);
                }};
                startMap = new HashMap() {{
                    put(0, 1);
                    put(1, 1);
                }};
                tagMap = new HashMap() {{
                    put(0, new HashMap<>());
                    put(1, new HashMap<>());
                }};
                photoListMap = new HashMap<>();

                loadPhotos();
            }else if (requestCode == 1122) {
                if (data != null) {
                    String count = data.getStringExtra("count");
                    if (count != null && !count.equals("")) {
                        reportCountText.setText(count);
                    }
                }
            }else if (requestCode == 103) {
                loadReport();
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The session must be set and the activity registered before initAll, because the requests
        // started there read the base URL and token from it.
        super.onCreate(savedInstanceState);
        session = SchoolApp.getInstance();
        session.registerActivity(this);
        setContentView(R.layout.models_photo_list);

        initAll();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Only the first press of the back key closes the screen through onCancel; repeat events
        // from a held key go to the default handling.
        if((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            onCancel();
            return true;
        }else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onSuccess(JSONArray para, String ApiName, JSONObject response) throws JSONException {
        AppLog.debug(logTag, "ApiName = " + ApiName + " para = " + para);
        // Each case matches the API name given when the request was sent; names without a case are
        // ignored.
        switch (ApiName) {
            case "getbasyear":
                // Each school year becomes a chip {type year, title yearname, value year} appended
                // to yearList, which the year adapter shares by reference.
                for (int i = 0; i < para.length(); i++) {
                    JSONObject itemJson = para.getJSONObject(i);

                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("type", "year");
                        jsonObject.put("title", itemJson.optString("yearname"));
                        jsonObject.put("value", itemJson.optString("year"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    yearList.add(jsonObject);
                }
                break;
            case "getPicList":
                handlePhotoPage(para, response);
                break;
            case "updatePhoto":
                // Finds every cached group whose date equals the remembered tagTime and writes the
                // new tag list into the photo at photoIndex, then re-filters so the row redraws. A
                // photoIndex outside that group's array makes getJSONObject throw a JSONException
                // out of this method.
                progressDialog.dismiss();
                ArrayList<JSONObject> list = photoListMap.containsKey(tabIndex) ? photoListMap.get(tabIndex) : new ArrayList<>();

                for (int i = 0; i < list.size(); i++) {
                    JSONObject json = list.get(i);

                    if (json.optString("date").equals(tagTime)) {
                        JSONArray array = json.has("array") ? json.getJSONArray("array") : new JSONArray();

                        JSONObject photo = array.getJSONObject(photoIndex);

                        photo.put("tag_person", selectedTagPerson);
                    }
                }

                filterPhotos(list);

                AppLog.debug(logTag, "list = " + list);
                AppLog.debug(logTag, "listMap = " + photoListMap);
                break;
            case "getPicDetail":
                progressDialog.dismiss();

                // An empty detail answer only shows a toast and no dialog opens.
                if (para.length()<1){
                    Toast.makeText(PhotoListActivity.this, "資料異常", Toast.LENGTH_LONG).show();
                }else {
                    JSONObject PhotoItem = para.getJSONObject(0);


                    // The selection is rebuilt from the photo's stored tags, discarding whatever
                    // the previous dialog left behind.
                    selectedPersons = new ArrayList<>();

                    String tag_person = PhotoItem.optString("tag_person");
                    AppLog.debug(logTag, "tag_person = " + tag_person);
                    JSONArray tagpersondesclist = PhotoItem.optJSONArray("tagpersondesclist");
                    AppLog.debug(logTag, "tagpersondesclist = " + tagpersondesclist);

                    // Names and ids are paired by position. The i-th entry of tagpersondesclist is
                    // matched with the i-th comma-separated id in tag_person, so both must come in
                    // the same order. Names beyond the number of ids are skipped.
                    if (tagpersondesclist != null && !tag_person.equals("")) {
                        final String[] tagPersonArray = tag_person.split(",");

                        for (int i = 0; i < tagpersondesclist.length() && i < tagPersonArray.length; i++) {
                            try {
                                String personName = tagpersondesclist.getString(i);
                                final JSONObject jsonObject = new JSONObject();
                                jsonObject.put("type", "person");
                                jsonObject.put("title", personName);
                                jsonObject.put("value", tagPersonArray[i]);

                                selectedPersons.add(jsonObject);
                            }catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    showPersonDialog(PhotoItem.optInt("id"));
                }
                break;
            case "getReport":
                // The counter shows the number of entries in the report answer.
                reportCountText.setText(String.valueOf(para.length()));
                break;
        }
    }

    /**
     * Applies one page for the current tab: paging bounds come from newstart (for example, 51
     * gives start 51 and end 100), the groups are appended to the cached list, the view is
     * re-filtered, and the new event tags are merged into the dropdown. The report banner is shown
     * when report_count is positive. tabIndex is read when the answer arrives, so the page goes to
     * whichever tab is selected then.
     */
    private void handlePhotoPage(JSONArray para, JSONObject response) throws JSONException {
        // 重新設置start
        hasMoreMap.put(tabIndex, response.optBoolean("hasmore"));
        startMap.put(tabIndex, response.optInt("newstart"));
        endMap.put(tabIndex, response.optInt("newstart") + 49);

        int reportCount = response.optInt("report_count");

        ArrayList<JSONObject> list = photoListMap.containsKey(tabIndex) ? photoListMap.get(tabIndex) : new ArrayList<>();

        for (int i = 0; i < para.length(); i++) {
            list.add(para.getJSONObject(i));
        }

        photoListMap.put(tabIndex, list);

        filterPhotos(list);


        JSONArray jsonArray = response.optJSONArray("tageventlist");
        // New tags are merged into the existing map, so tags from earlier pages stay available in
        // the dropdown.
        HashMap hashMap = tagMap.containsKey(tabIndex) ? (HashMap) tagMap.get(tabIndex) : new HashMap();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                String tag = jsonArray.getString(i);
                hashMap.put(tag, tag);
            }
        }

        tagMap.put(tabIndex, hashMap);

        updateTagAdapter();

        // Cleared here after a successful page, and in onFailure after a failed getPicList, so
        // the scroll listener can keep paging.
        loading = false;

        // A zero count leaves the banner's visibility as it was; it is never hidden here.
        if (reportCount > 0) {
            reportLayout.setVisibility(View.VISIBLE);
            reportCountText.setText(String.valueOf(reportCount));
        }
    }
}
