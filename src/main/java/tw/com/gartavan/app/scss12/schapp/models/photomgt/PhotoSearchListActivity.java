/*
 * Lets the user build a set of search tags, page through the matching photos grouped by date, and
 * change the person tags of one photo. Tags come from the autocomplete suggestions fetched at
 * start and from a class chosen through the year and class dialogs. They collect in selectedTags,
 * which both flow layouts show and requestPhotoList sends as tag_list. Each server call goes
 * through PhotoMgtApi with this activity as callback, and onSuccess or onFailure dispatch on the
 * api name given with the request. Person tagging runs in this order: addTag, then getPicDetail,
 * then the person dialog, then updatePhoto, which writes the new ids into the photo located by
 * tagTime and photoIndex.
 */
package tw.com.gartavan.app.scss12.schapp.models.photomgt;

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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zhy.view.flowlayout.TagFlowLayout;

import app.adapter.GroupAdapter;
import app.adapter.JsonSearchAdapter;
import app.adapter.PhotoActionListener;
import app.api.PhotoMgtApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.DividerItemDecoration;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.CourseCache;
import app.data.DeptStore;
import app.data.PositionStore;
import app.data.SemesterCache;
import app.data.StudentStore;
import app.data.TeacherCache;
import app.model.AccountData;
import app.model.BaseClassInfo;
import app.model.DeptInfo;
import app.model.PersonRecord;
import app.model.PersonRecord2;
import app.model.RoleInfo;
import app.model.StudentInfo;
import app.util.DateTools;

import files.FilePicker;

import com.zhy.view.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.pub.FastScrollDelegate;
import tw.com.gartavan.app.scss12.schapp.pub.FastScrollRecyclerView;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;

/**
 * Every PhotoMgtApi request below passes this activity as its callback, so all replies arrive in
 * onSuccess or onFailure. Photo list actions arrive in onItemAction by action name.
 */
public class PhotoSearchListActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, PhotoActionListener {
    /**
     * Keeps the text after the last dot of the runtime class name, for example
     * a.b.PhotoSearchListActivity becomes PhotoSearchListActivity. It is used only as the log tag.
     */
    private final String TAG = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    /**
     * Suggestion objects for the search box, filled by loadSearchTags. Each object gets a title
     * prefixed with @ for a teacher or student name, or # for a plain tag. The same object is what
     * a pick adds to selectedTags.
     */
    private final ArrayList<JSONObject> tagItems = new ArrayList<>();
    /**
     * Date groups of the current result, in server order, each with a date and an array of photos.
     * A new search replaces it with an empty list, and each page is appended to it. The photo
     * adapter and the fast-scroll indicator both index into it by position.
     */
    private ArrayList<JSONObject> photoItems = new ArrayList<JSONObject>();
    /**
     * Tags chosen for the search. Both flow-layout adapters wrap this one list, every photo list
     * request sends it as tag_list, and the download action passes its string form.
     */
    private final ArrayList<JSONObject> selectedTags = new ArrayList<JSONObject>();
    /**
     * Copied from the hasmore field of the last page. When it is false, scrolling to the bottom
     * requests nothing more.
     */
    private boolean hasMore = false;
    /**
     * Sent as start and end of the next photo list request. appendPhotos replaces both with the
     * window the server reports next.
     */
    private int startIndex = 1;
    private int endIndex = 50;
    /**
     * Distance from start to end of a request window. With newstart 51 the next request asks for
     * 51 to 100, the same 50-wide span as the initial 1 to 50.
     */
    private final int pageSize = 49;
    /**
     * Keeps the scroll listener from sending a second page request while one is in flight. It
     * starts true, so no scroll-triggered request happens before a first page arrives or a
     * getPicList failure clears it.
     */
    private boolean loading = true;
    /**
     * Comma-joined ids last submitted from the person dialog. They are kept so the updatePhoto
     * reply can write them into the matching photo.
     */
    private String tagPerson = "";
    /**
     * Persons chosen in the person dialog, each with type person, title and idno.
     * selectedPersonMap holds the same idnos as keys with empty values, so lookup is quick when
     * person lists are rebuilt. Code that changes one list updates the other, and the reset
     * methods rebuild the map from this list.
     */
    private ArrayList<JSONObject> selectedPersons = new ArrayList<>();
    private HashMap<String, String> selectedPersonMap = new HashMap<>();
    /**
     * Year buttons for the person dialog, appended from the getbasyear reply with type year, title
     * and value.
     */
    private final ArrayList<JSONObject> yearItems = new ArrayList<>();
    /**
     * Class and person buttons currently shown in the person dialog. Each year, class or dept
     * choice replaces them with new lists, and the adapters hold whichever list they were last
     * given.
     */
    private ArrayList<JSONObject> classItems = new ArrayList<>();
    private ArrayList<JSONObject> personItems = new ArrayList<>();
    /**
     * Department buttons for the teacher tab, built once from the local store by loadDepts.
     */
    private final ArrayList<JSONObject> deptItems = new ArrayList<>();
    /**
     * One semester record per distinct year, in the same order as yearNames, so a dialog index
     * selects both the label and the record.
     */
    private final ArrayList<PersonRecord2> yearRecords = new ArrayList<>();
    /**
     * Class objects for the year last loaded, parallel to classNames, so the class dialog's index
     * picks the matching object.
     */
    private ArrayList<JSONObject> classRecords = new ArrayList<>();
    private final ArrayList<JSONObject> pendingItems = new ArrayList<>();
    private final HashMap<String, String> selectedKeys = new HashMap<>();
    /**
     * Year shown on the year button when the screen opens. loadYears sets it to the account's
     * year.
     */
    private int selectedYearIndex = 0;
    /**
     * Class lists already fetched, keyed by year, so picking the same year again skips the
     * network.
     */
    private final HashMap<String, JSONArray> classCache = new HashMap<>();
    /**
     * Year whose classes were last requested or shown. The getBascls reply is cached under
     * whatever value this holds when the reply arrives.
     */
    private String selectedYear = "";
    private SchoolApp session;
    private AccountData userInfo;

    private FilePicker filePicker;
    private ImageTools imageHelper;

    private LayoutInflater inflater;

    private ProgressDialog progressDialog;

    private GroupAdapter photoAdapter;

    LinearLayout layout2;

    FastScrollRecyclerView photoRecycler;

    AlleTextView noDataText;

    RelativeLayout searchPanel;

    private TagFlowLayout libFlowLayout;

    private TagFlowLayout libFlowLayout2;

    private AutoCompleteTextView searchEdit;

    private LinearLayout yearButton;

    private LinearLayout classButton;

    private AlleTextView classText;

    private AlleTextView yearText;

    private AlleTextView confirmButton;

    private AlleTextView photoCountText;

    private AlleTextView researchButton;

    private LinearLayoutManager layoutManager;

    /**
     * Position inside a date group and the date of that group. Both are saved on addTag and used
     * by the updatePhoto reply to find the photo to change.
     */
    private int photoIndex;
    private String tagTime;

    @Override
    public void onSelectionChanged(int selectedYearIndex) {

    }

    /**
     * The back key and onReset2 both end here, so each closes the screen the same way.
     */
    @Override
    public void onCancel() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = SchoolApp.getInstance();
        session.registerActivity(this);
        setContentView(R.layout.models_photo_search_list);
        // initAll looks up views by id, so the layout must be set before it runs.
        initAll();
    }

    /**
     * Order matters. bindViews must run before setListeners and initLists, which use the bound
     * views. requestSearchTags and requestYears only start network calls; their results arrive
     * later through onSuccess.
     */
    private void initAll() {
        filePicker = new FilePicker(this);
        imageHelper = new ImageTools(this);
        userInfo = AccountRepository.getInstance(this).getAccount();
        this.inflater = LayoutInflater.from(this);
        progressDialog = new ProgressDialog(this);

        bindViews();

        initDefaults();

        showTopFragment("搜尋");

        setListeners();
        requestSearchTags();

        initLists();
    }

    private void initDefaults() {
    }

    /**
     * loadYears must come before loadClassesForYear, which reads yearNames and yearRecords at
     * selectedYearIndex. The four adapters are created here but attached to views only when the
     * person dialog opens. yearItems fills from the getbasyear reply, so the dialog shows whatever
     * has arrived by then.
     */
    private void initLists() {

        requestYears();
        loadDepts();
        loadYears();
        yearAdapter = new TagItemAdapter(this);
        classAdapter = new TagItemAdapter(this);
        personAdapter = new TagItemAdapter(this);
        deptAdapter = new TagItemAdapter(this);
        loadClassesForYear(selectedYearIndex);
    }

    /**
     * Turns each enabled department into a dept button object with title and value. A
     * JSONException only skips the failed put; the object is still added.
     */
    private void loadDepts() {
        List<DeptInfo> deptList = DeptStore.getInstance(this).getEnabled();
        for (int i = 0; i < deptList.size(); i++) {
            DeptInfo deptInfo = deptList.get(i);

            JSONObject deptJson = new JSONObject();
            try {
                deptJson.put("type", "dept");
                deptJson.put("title", deptInfo.getName());
                deptJson.put("value", deptInfo.getDeptId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            deptItems.add(deptJson);
        }
    }

    /**
     * Builds yearNames and yearRecords in matching order from the cached semester records. For
     * example, records with seyear A, A and B give the labels A學年度 and B學年度, and the A entry holds
     * the second A record.
     */
    private void loadYears() {
        List<PersonRecord2> yearList = SemesterCache.getInstance(this).getAll();
        // Deduplicates by seyear while keeping first-seen order. A later record with the same seyear
        // replaces the value but not the position.
        LinkedHashMap<String, PersonRecord2> yearMap = new LinkedHashMap<>();
        for (PersonRecord2 record : yearList) {
            yearMap.put(record.getSeyear(), record);
        }
        yearNames = new String[yearMap.size()];
        int index = 0;
        for (Map.Entry<String, PersonRecord2> entry : yearMap.entrySet()) {
            // Preselects the account's current year. If no year matches, the index stays 0.
            if (entry.getKey().equals(userInfo.getSeyear()))
                selectedYearIndex = index;
            yearNames[index] = entry.getKey().concat("學年度");
            yearRecords.add(entry.getValue());
            index++;
        }
    }

    /**
     * Shows the chosen year, resets the class label, and refreshes classNames for the class
     * dialog, either from classCache or by a request. index must be a valid position in yearNames
     * and yearRecords. When a request is sent, classNames keeps its previous contents until the
     * getBascls reply arrives.
     */
    private void loadClassesForYear(int index) {
        yearText.setText(yearNames[index]);
        classText.setText("請選擇班級");
        selectedYear = yearRecords.get(index).getSeyear();
        if (classCache.containsKey(selectedYear)) {
            try {
                parseClassList(classCache.get(selectedYear));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            requestClasses(selectedYear);
        }
    }

    /**
     * Setting loading blocks further scroll-triggered requests until appendPhotos or onFailure
     * clears it.
     */
    private void loadMorePhotos() {
        loading = true;
        requestPhotoList();
    }

    /**
     * Applies the select-all switch only to the persons listed right now. Turning it on adds each
     * listed person not yet selected, so nobody is added twice. Turning it off removes exactly the
     * listed ids and keeps persons chosen from other classes or depts. For example, with A and B
     * chosen and B and C listed, switching off leaves only A.
     */
    private void selectAllPersons(boolean selected) {
        if (selected) {
            for (JSONObject json : personItems) {
                if (!json.optBoolean("selected")) {
                    JSONObject currentJson = new JSONObject();
                    try {
                        currentJson.put("type", "person");
                        currentJson.put("title", json.optString("title"));
                        currentJson.put("idno", json.optString("value"));
                        selectedPersons.add(currentJson);
                        selectedPersonMap.put(json.optString("value"), "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    json.put("selected", selected);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Ids of the listed persons, used below to filter selectedPersons.
            HashMap<String, String> currentPersonMap = new HashMap<>();
            for (JSONObject json : personItems) {
                String value = json.optString("value");
                currentPersonMap.put(value, "");
                selectedPersonMap.remove(value);
                try {
                    json.put("selected", selected);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            ArrayList<JSONObject> tmpList = new ArrayList<>();
            for (int i = 0; i < selectedPersons.size(); i++) {
                JSONObject json = selectedPersons.get(i);
                if (!currentPersonMap.containsKey(json.optString("idno")))
                    tmpList.add(json);
            }
            selectedPersons = new ArrayList<>(tmpList);
        }
        // refreshPersonTags needs personFlowLayout, which showPersonDialog assigns. Only the two
        // select-all switches of that dialog call this method.
        refreshPersonTags();
        personAdapter.notifyDataSetChanged();
    }

    /**
     * Runs when the person dialog opens and when the student tab is chosen. It clears year
     * highlights and empties the class and person lists, but keeps selectedPersons. The map is
     * rebuilt from selectedPersons first so the two agree, for example after getPicDetail replaced
     * the list.
     */
    private void resetYearSelection() {
        selectedPersonMap = new HashMap<>();
        for (JSONObject json : selectedPersons) {
            selectedPersonMap.put(json.optString("idno"), "");
        }
        for (JSONObject json : yearItems) {
            try {
                json.put("selected", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        classItems = new ArrayList<>();
        personItems = new ArrayList<>();
        classAdapter.setItems(classItems);
        personAdapter.setItems(personItems);
    }

    /**
     * Teacher-tab counterpart of resetYearSelection. It clears dept highlights and empties the
     * person list, and leaves classItems and selectedPersons as they are.
     */
    private void resetDeptSelection() {
        selectedPersonMap = new HashMap<>();
        for (JSONObject json : selectedPersons) {
            selectedPersonMap.put(json.optString("idno"), "");
        }
        for (JSONObject json : deptItems) {
            try {
                json.put("selected", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        personItems = new ArrayList<>();
        personAdapter.setItems(personItems);
    }

    /**
     * Fills classNames and classRecords in parallel from a class list. The records are the objects
     * inside the array itself, so a title the class dialog adds later also appears in the cached
     * array. A non-object element throws to the caller.
     */
    private void parseClassList(JSONArray orilist) throws JSONException {
        classNames = new String[orilist.length()];
        classRecords = new ArrayList<>();
        for (int i = 0; i < orilist.length(); i++) {
            JSONObject classJson = orilist.getJSONObject(i);
            classRecords.add(classJson);
            classNames[i] = classJson.optString("classname");
        }
    }

    private String[] yearNames;
    private String[] classNames;

    /**
     * Adds the toolbar fragment the first time and replaces it on later calls, so the container
     * holds one toolbar. The 4 is passed to ToolbarFragment unchanged.
     */
    private void showTopFragment(String title) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTransaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            fragmentTransaction.commit();
        }
    }

    /**
     * Renders selectedTags in the search panel. Tapping a tag removes it from selectedTags and
     * redraws, so the next search uses the shorter list.
     */
    com.zhy.view.flowlayout.TagAdapter<JSONObject> libAdapter = new com.zhy.view.flowlayout.TagAdapter<JSONObject>(selectedTags) {
        @Override
        public View getView(final FlowLayout parent, int position, JSONObject json) {
            View v = inflater.inflate(R.layout.models_photo_new_lib_item, parent, false);

            LinearLayout layout = (LinearLayout) v.findViewById(R.id.layout);
            TextView text = (AlleTextView) v.findViewById(R.id.tagText);
            TextView textTest = (AlleTextView) v.findViewById(R.id.titleText);
            ImageView delBtn = (ImageView) v.findViewById(R.id.delBtn);

            JSONObject currentJson = selectedTags.get(position);
            final String type = currentJson.optString("type");
            textTest.setText(currentJson.optString("title"));

            // Only cls, person and event types get a colored background and an empty tag text. Any
            // other type keeps what the inflated layout provides.
            switch (type) {
                case "cls":
                    text.setText("");
                    layout.setBackgroundResource(R.drawable.pub_bg_green3);
                    break;
                case "person":
                    text.setText("");
                    layout.setBackgroundResource(R.drawable.pub_bg_pink3);
                    break;
                case "event":
                    text.setText("");
                    layout.setBackgroundResource(R.drawable.pub_bg_blue5);
                    break;
            }
            return v;
        }

        @Override
        public void onSelected(int position, View view) {
            super.onSelected(position, view);
            JSONObject currentJson = selectedTags.get(position);
            final String type = currentJson.optString("type");
            final String title = currentJson.optString("title");
            final String value = currentJson.optString("value");
            selectedTags.remove(position);
            notifyDataChanged();
        }
    };

    /**
     * Same rendering over the same selectedTags list, for the flow layout shown with the results.
     * Removing a tag here also restarts the search from the first page while the search panel is
     * hidden, so the visible results follow the remaining tags.
     */
    com.zhy.view.flowlayout.TagAdapter<JSONObject> libAdapter2 = new com.zhy.view.flowlayout.TagAdapter<JSONObject>(selectedTags) {
        @Override
        public View getView(final FlowLayout parent, int position, JSONObject json) {
            View v = inflater.inflate(R.layout.models_photo_new_lib_item, parent, false);

            LinearLayout layout = (LinearLayout) v.findViewById(R.id.layout);
            TextView text = (AlleTextView) v.findViewById(R.id.tagText);
            TextView textTest = (AlleTextView) v.findViewById(R.id.titleText);
            ImageView delBtn = (ImageView) v.findViewById(R.id.delBtn);

            JSONObject currentJson = selectedTags.get(position);
            final String type = currentJson.optString("type");
            textTest.setText(currentJson.optString("title"));

            switch (type) {
                case "cls":
                    text.setText("");
                    layout.setBackgroundResource(R.drawable.pub_bg_green3);
                    break;
                case "person":
                    text.setText("");
                    layout.setBackgroundResource(R.drawable.pub_bg_pink3);
                    break;
                case "event":
                    text.setText("");
                    layout.setBackgroundResource(R.drawable.pub_bg_blue5);
                    break;
            }
            return v;
        }

        @Override
        public void onSelected(int position, View view) {
            super.onSelected(position, view);
            JSONObject currentJson = selectedTags.get(position);
            final String type = currentJson.optString("type");
            final String title = currentJson.optString("title");
            final String value = currentJson.optString("value");
            selectedTags.remove(position);
            notifyDataChanged();
            if (searchPanel.getVisibility() == View.GONE) {
                startIndex = 1;
                photoItems = new ArrayList<>();
                requestPhotoList();
            }
        }
    };

    /**
     * The argument is not read. Setting the adapters again makes both flow layouts rebuild their
     * tag views from selectedTags.
     */
    private void refreshFlowLayouts(JSONObject json) {
        libFlowLayout.setAdapter(libAdapter);
        libFlowLayout2.setAdapter(libAdapter2);
    }

    /**
     * Recreates the person dialog's tag strip from selectedPersons, each shown with an @ prefix.
     * Tapping a tag removes the person from selectedPersons and selectedPersonMap and unmarks the
     * same id in the current personItems. It then rebinds the person grid so the button's
     * highlight goes away.
     */
    private void refreshPersonTags() {
        personFlowLayout.setAdapter(new com.zhy.view.flowlayout.TagAdapter<JSONObject>(selectedPersons) {
            @Override
            public View getView(final FlowLayout parent, int position, JSONObject json) {
                View v = inflater.inflate(R.layout.models_photo_new_lib_item, parent, false);

                LinearLayout layout = (LinearLayout) v.findViewById(R.id.layout);
                TextView text = (AlleTextView) v.findViewById(R.id.tagText);
                TextView textTest = (AlleTextView) v.findViewById(R.id.titleText);

                JSONObject currentJson = selectedPersons.get(position);
                textTest.setText(currentJson.optString("title"));

                text.setText("@");
                layout.setBackgroundResource(R.drawable.pub_bg_pink3);
                return v;
            }

            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);
                JSONObject currentJson = selectedPersons.get(position);
                selectedPersons.remove(position);
                notifyDataChanged();
                String idno = currentJson.optString("idno");
                AppLog.debug(TAG, "idno = " + idno);
                selectedPersonMap.remove(idno);
                // Only the first person button with that id is unmarked; the loop stops there.
                for (int i = 0; i < personItems.size(); i++) {
                    JSONObject json = personItems.get(i);
                    if (!json.optString("value").equals(idno))
                        continue;

                    try {
                        json.put("selected", false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
                }
                AppLog.debug(TAG, "personPersonList = " + personItems);
                personAdapter.setItems(personItems);
            }
        });
    }

    TagItemAdapter yearAdapter;
    TagItemAdapter classAdapter;
    TagItemAdapter personAdapter;
    TagItemAdapter deptAdapter;

    /**
     * Finds the views and sets up the photo list: a vertical GroupAdapter list with a fast-scroll
     * thumb that does not hide and an indicator showing the date of the top group.
     */
    private void bindViews() {
        layout2 = (LinearLayout) findViewById(R.id.layout2);
        noDataText = (AlleTextView) findViewById(R.id.noData);
        photoRecycler = (FastScrollRecyclerView) findViewById(R.id.listRecycle2);
        layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        photoRecycler.setLayoutManager(layoutManager);
        photoAdapter = new GroupAdapter(this);
        photoAdapter.setShowMore(false);
        photoRecycler.setAdapter(photoAdapter);

        photoRecycler.getFastScrollDelegate().setThumbDrawable(getResources().getDrawable(R.drawable.scrollview_thumb2));
        photoRecycler.getFastScrollDelegate().setThumbAutoHide(false);

        final FastScrollDelegate.FastScrollConfig config = new FastScrollDelegate.FastScrollConfig.FastScrollBuilder(photoRecycler.getFastScrollDelegate()).setTextSize(12).build();
        photoRecycler.getFastScrollDelegate().setIndicatorConfig(config);

        photoRecycler.getFastScrollDelegate().setOnFastScrollListener(new FastScrollDelegate.FastScrollListener() {
            @Override
            public void onFastScrollStart(View view, FastScrollDelegate delegate) {

            }

            @Override
            public void onFastScrolled(View view, FastScrollDelegate delegate, int scrollState, int offset, float direction) {
                // Reads the first attached child's adapter position and uses it directly as an
                // index into photoItems, so adapter positions must match the order of the date
                // groups.
                View v = photoRecycler.getChildAt(0);
                final int position = photoRecycler.getChildAdapterPosition(v);
                JSONObject currentJson = photoItems.get(position);
                String date = currentJson.optString("date");
                date = DateTools.formatWithPattern(date, false, "21");
                delegate.setIndicatorText(date);
            }

            @Override
            public void onFastScrollEnd(View view, FastScrollDelegate delegate) {

            }
        });

        searchPanel = (RelativeLayout) findViewById(R.id.layout1);
        libFlowLayout = (TagFlowLayout) findViewById(R.id.libflowLayout);
        libFlowLayout2 = (TagFlowLayout) findViewById(R.id.libflowLayout2);
        searchEdit = (AutoCompleteTextView) findViewById(R.id.searchEdit);
        yearButton = (LinearLayout) findViewById(R.id.clsSeyearBtn);
        classButton = (LinearLayout) findViewById(R.id.clsClassBtn);
        classText = (AlleTextView) findViewById(R.id.clsClassText);
        yearText = (AlleTextView) findViewById(R.id.clsSeyearText);
        confirmButton = (AlleTextView) findViewById(R.id.confirmBtn);
        photoCountText = (AlleTextView) findViewById(R.id.photoCountText);
        researchButton = (AlleTextView) findViewById(R.id.researchBtn);
    }

    TagFlowLayout personFlowLayout;

    /**
     * Handles one getPicList page. It copies the paging state from the additional object and
     * appends the groups to photoItems; for example, newstart 51 sets startIndex to 51 and
     * endIndex to 100. A missing field reads as false or 0, and a false hasmore ends paging.
     * loading is cleared last so the scroll listener can ask for the next page.
     */
    private void appendPhotos(JSONArray orilist, JSONObject json) throws JSONException {
        hasMore = json.optBoolean("hasmore");
        startIndex = json.optInt("newstart");
        endIndex = json.optInt("newstart") + pageSize;
        int total = json.optInt("photo_count");

        for (int i = 0; i < orilist.length(); i++) {
            photoItems.add(orilist.getJSONObject(i));
        }
        // The no-data label depends on all groups loaded so far, not only on this page.
        if (photoItems.size() > 0)
            noDataText.setVisibility(View.GONE);
        else
            noDataText.setVisibility(View.VISIBLE);

        photoAdapter.setItems(photoItems);
        loading = false;
        // The total photo_count from the reply is shown, not the number of groups loaded.
        photoCountText.setText(String.valueOf(total));
    }

    private void setListeners() {
        photoRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The loading check keeps repeated scroll events from sending duplicate requests
                // while a page is on its way. The next page is asked for only when more exist and
                // the last group is visible.
                if (loading)
                    return;
                if (hasMore && layoutManager.findLastVisibleItemPosition() == photoItems.size() - 1) {
                    //bottom of list!
                    loadMorePhotos();
                }
            }
        });
        searchEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the drop-down on tap shows suggestions before any text is typed.
                searchEdit.showDropDown();
            }
        });
        searchEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppLog.debug(TAG, "position = " + position);
                // The clicked item is a suggestion object from tagItems and is added as it is, so
                // picking the same suggestion twice adds it twice. The text is cleared afterwards
                // for the next pick.
                JSONObject tagJson = (JSONObject) parent.getItemAtPosition(position);
                AppLog.debug(TAG, "item = " + tagJson);
                selectedTags.add(tagJson);
                refreshFlowLayouts(new JSONObject());

                searchEdit.setText("");
            }
        });

        yearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (session.isRapidClick())
                    return;
                showYearDialog();
            }
        });
        classButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (session.isRapidClick())
                    return;
                showClassDialog();
            }
        });
        // Starts a new search. It hides the panel, empties photoItems, sets startIndex to 1, and
        // requests the first page with the current tags.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (session.isRapidClick())
                    return;
                searchPanel.setVisibility(View.GONE);
                startIndex = 1;
                photoItems = new ArrayList<>();
                requestPhotoList();
                hideKeyboard(searchEdit);
            }
        });
        // Shows the search panel again without clearing tags or results. Notifying libAdapter
        // redraws its view of selectedTags, which libAdapter2 may have shortened in the meantime.
        researchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchPanel.setVisibility(View.VISIBLE);
                libAdapter.notifyDataChanged();
            }
        });
    }

    /**
     * Flattens the getSearchTag reply. Each element may hold teas, stds and tags arrays, and every
     * entry gets a title written into itself: @ plus teaname, @ plus name, or # plus tag, so a tag
     * entry X becomes #X. Entries collect in tagItems in that order and become the autocomplete
     * source. tagList is only logged.
     */
    private void loadSearchTags(JSONArray orilist) throws JSONException {
        List<String> tagList = new ArrayList<>();
        for (int i = 0; i < orilist.length(); i++) {
            JSONObject json = orilist.getJSONObject(i);
            JSONArray teaArray = json.optJSONArray("teas");
            JSONArray stdArray = json.optJSONArray("stds");
            JSONArray tagArray = json.optJSONArray("tags");
            if (teaArray != null) {
                for (int j = 0; j < teaArray.length(); j++) {
                    JSONObject teaJson = teaArray.getJSONObject(j);
                    String title = "@".concat(teaJson.optString("teaname"));
                    teaJson.put("title", title);
                    tagItems.add(teaJson);
                    tagList.add(title);
                }
            }
            if (stdArray != null) {
                for (int j = 0; j < stdArray.length(); j++) {
                    JSONObject stdJson = stdArray.getJSONObject(j);
                    String title = "@".concat(stdJson.optString("name"));
                    stdJson.put("title", title);
                    tagItems.add(stdJson);
                    tagList.add(title);
                }
            }
            if (tagArray != null) {
                for (int j = 0; j < tagArray.length(); j++) {
                    JSONObject tagJson = tagArray.getJSONObject(j);
                    String title = "#".concat(tagJson.optString("tag"));
                    tagJson.put("title", title);
                    tagItems.add(tagJson);
                    tagList.add(title);
                }
            }
        }
        AppLog.debug(TAG, "tagList = " + tagList);
        JsonSearchAdapter searchAdapter = new JsonSearchAdapter(this, R.layout.models_photo_search_list, R.id.searchEdit, tagItems);
        searchEdit.setAdapter(searchAdapter);
    }

    /**
     * Lists classNames for the year last loaded. Picking one shows its name on the class button
     * and sets a title of the form seyear學年度 classname on the matching object from classRecords.
     * That object is then added to selectedTags; choosing the same class again adds the same
     * object a second time.
     */
    private void showClassDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle("請選擇班級")
                .setSingleChoiceItems(classNames, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        classText.setText(classNames[which]);
                        JSONObject classJson = classRecords.get(which);
                        AppLog.debug(TAG, "cls = " + classJson);
                        String title = String.format("%s學年度 %s", classJson.optString("seyear"), classJson.optString("classname"));
                        try {
                            classJson.put("title", title);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        selectedTags.add(classJson);
                        refreshFlowLayouts(new JSONObject());
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * The choice only changes which classes the class dialog offers. Picking a year alone adds no
     * tag.
     */
    private void showYearDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle("請選擇學年")
                .setSingleChoiceItems(yearNames, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        loadClassesForYear(which);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Builds the person-tag dialog for photo id. selectedPersons must already hold the photo's
     * current persons, as the getPicDetail branch of onSuccess sets them. The student tab narrows
     * by year, then class, then person; the teacher tab narrows by dept, then person. Each tab
     * switch clears that tab's highlights and empties the shared person list, while
     * selectedPersons stays.
     */
    private void showPersonDialog(int id) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_photomgt_person, null);
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setView(view);

        AlleTextView confirmButton = (AlleTextView) view.findViewById(R.id.confirmBtn);

        AlleTextView stdTab = (AlleTextView) view.findViewById(R.id.stdTab);
        AlleTextView teaTab = (AlleTextView) view.findViewById(R.id.teaTab);
        LinearLayout stdLayout = (LinearLayout) view.findViewById(R.id.stdLayout);
        LinearLayout teaLayout = (LinearLayout) view.findViewById(R.id.teaLayout);

        // personFlowLayout is assigned here, before the person dialog's switches or grids can call
        // refreshPersonTags.
        personFlowLayout = (TagFlowLayout) view.findViewById(R.id.libflowLayout);
        refreshPersonTags();

        stdTab.setSelected(true);
        teaTab.setSelected(false);

        stdTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stdLayout.setVisibility(View.VISIBLE);
                teaLayout.setVisibility(View.GONE);
                stdTab.setSelected(true);
                teaTab.setSelected(false);
                resetYearSelection();
            }
        });

        teaTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stdLayout.setVisibility(View.GONE);
                teaLayout.setVisibility(View.VISIBLE);
                stdTab.setSelected(false);
                teaTab.setSelected(true);
                resetDeptSelection();
            }
        });

        // Both resets run before the grids are attached. They clear highlights and lists left from
        // an earlier dialog and make selectedPersonMap match selectedPersons.
        resetYearSelection();
        resetDeptSelection();

        RecyclerView yearRecyclerView = (RecyclerView) view.findViewById(R.id.yearRecyclerView);
        yearRecyclerView.addItemDecoration(new DividerItemDecoration(this));
        yearRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        yearRecyclerView.setAdapter(yearAdapter);
        yearAdapter.setItems(yearItems);

        RecyclerView classRcyclerView = (RecyclerView) view.findViewById(R.id.classRecyclerView);
        classRcyclerView.addItemDecoration(new DividerItemDecoration(this));
        classRcyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        classRcyclerView.setAdapter(classAdapter);

        RecyclerView personRecyclerView = (RecyclerView) view.findViewById(R.id.stdpersonRecyclerView);
        personRecyclerView.addItemDecoration(new DividerItemDecoration(this));
        personRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        personRecyclerView.setAdapter(personAdapter);

        Switch stdSelectAllSwitch = (Switch) view.findViewById(R.id.stdselectAllSwitch);
        stdSelectAllSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                selectAllPersons(isChecked);
            }
        });

        RecyclerView deptRecyclerView = (RecyclerView) view.findViewById(R.id.deptRecyclerView);
        deptRecyclerView.addItemDecoration(new DividerItemDecoration(this));
        deptRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        deptRecyclerView.setAdapter(deptAdapter);
        deptAdapter.setItems(deptItems);

        RecyclerView teaPeronRecyclerView = (RecyclerView) view.findViewById(R.id.teapersonRecyclerView);
        teaPeronRecyclerView.addItemDecoration(new DividerItemDecoration(this));
        teaPeronRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        // The teacher grid uses the same personAdapter as the student grid, so both show whatever
        // personItems was last set.
        teaPeronRecyclerView.setAdapter(personAdapter);

        Switch teaSelectAllSwitch = (Switch) view.findViewById(R.id.teaselectAllSwitch);
        teaSelectAllSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                selectAllPersons(isChecked);
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLog.debug(TAG, "personList.size() = " + selectedPersons.size());
                AppLog.debug(TAG, "personList = " + selectedPersons);
                // More than 50 chosen persons is refused with a message, and the dialog stays
                // open.
                if (selectedPersons.size() > 50) {
                    Toast.makeText(PhotoSearchListActivity.this, "人員標籤超過50人", Toast.LENGTH_LONG).show();
                    return;
                }
                // Builds the id list by adding a comma before each id and then dropping the
                // leading one. Ids X and Y give ,X, then ,X,Y, then X,Y. With no persons an empty
                // string is sent.
                String tagPersons = "";
                for (int i = 0; i < selectedPersons.size(); i++) {
                    JSONObject json = selectedPersons.get(i);
                    tagPersons = String.format("%s,%s", tagPersons, json.optString("idno"));
                }
                if (tagPersons.startsWith(","))
                    tagPersons = tagPersons.substring(1);
                JSONObject paraJson = new JSONObject();
                try {
                    paraJson.put("id", id);
                    paraJson.put("tag_person", tagPersons);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // tagPerson is saved before the request because onSuccess writes this saved copy
                // into photoItems rather than reading it from the reply.
                tagPerson = tagPersons;
                requestUpdatePhoto(paraJson);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Each request method builds a JSON body with a method name and passes it to PhotoMgtApi with
     * this activity as callback. The first argument is the api name that onSuccess and onFailure
     * switch on. Exceptions are only printed.
     */
    private void requestYears() {
        try {
            JSONObject json = new JSONObject();
            json.put("method", "getbasyear");
            json.put("seyear", userInfo.getSeyear());
            json.put("sesem", userInfo.getSesem());
            PhotoMgtApi api = new PhotoMgtApi(this);
            api.getPhoto("getbasyear", session.getTargetUrlBase(), json, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The body method is bascls, while the api name that onSuccess matches is getBascls.
     */
    protected void requestClasses(String seyear) {
        try {
            JSONObject json = new JSONObject();
            json.put("method", "bascls");
            json.put("seyear", seyear);
            PhotoMgtApi api = new PhotoMgtApi(this);
            api.getPhoto("getBascls", session.getTargetUrlBase(), json, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the current window and every selected tag. The idno is the account's identity, except
     * for role par, where the linked student's idno is used when StudentStore finds that student.
     */
    protected void requestPhotoList() {
        try {
            JSONObject json = new JSONObject();
            json.put("method", "getPicList");
            json.put("type", "search");
            json.put("start", startIndex);
            json.put("end", endIndex);
            json.put("tag_list", new JSONArray(selectedTags));

            String idno = userInfo.getIdentity();
            if (userInfo.getRole().equals("par")) {
                StudentInfo stdInfo = StudentStore.getInstance(this).findByIdText(userInfo.getParStdid());
                if (stdInfo != null)
                    idno = stdInfo.getIdno();
            }
            json.put("idno", idno);

            PhotoMgtApi api = new PhotoMgtApi(this);
            api.getPhoto("getPicList", session.getTargetUrlBase(), json, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The addTag action calls this. The reply fills selectedPersons and opens the person dialog.
     */
    protected void requestPhotoDetail(int id) {
        try {
            JSONObject json = new JSONObject();
            json.put("method", "getPicDetail");
            json.put("id", id);
            PhotoMgtApi api = new PhotoMgtApi(this);
            api.getPhoto("getPicDetail", session.getTargetUrlBase(), json, session.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The progress dialog is dismissed in the updatePhoto branch of onSuccess, or in onFailure.
     */
    protected void requestUpdatePhoto(JSONObject paraJson) {
        try {
            progressDialog.show();
            PhotoMgtApi api = new PhotoMgtApi(this);
            api.updatePhoto("updatePhoto", session.getTargetUrlBase(), paraJson, session.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void requestSearchTags() {
        try {
            JSONObject json = new JSONObject();
            json.put("method", "getSearchTag");
            PhotoMgtApi api = new PhotoMgtApi(this);
            api.getPhoto("getSearchTag", session.getTargetUrlBase(), json, session.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onReset2() {
        onCancel();
    }

    /**
     * A null view is ignored, so the keyboard stays as it is.
     */
    public void hideKeyboard(View v) {
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * A first back press closes the screen through onCancel and is consumed. Repeat events from a
     * held key go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Clears loading only for getPicList, so paging can be retried by scrolling. The shown message
     * drops everything up to the first colon, so E1:Timeout shows Timeout. Text with no colon is
     * shown whole, because indexOf gives -1 and substring starts at 0.
     */
    @Override
    public void onFailure(JSONObject result, String apiName) {
        if ("getPicList".equals(apiName))
            loading = false;
        progressDialog.dismiss();
        try {
            String message = result.has("message") ? result.getString("message") : getString(R.string.unkoown_error);
            message = message.substring(message.indexOf(":") + 1);  // 取得狀態錯誤訊息
            AlertDialog newDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches each reply by the api name given when the request was made. additional carries
     * extra reply fields and is read only for getPicList paging.
     */
    @Override
    public void onSuccess(JSONArray orilist, String apiName, JSONObject additional) throws JSONException {
        AppLog.debug(TAG, "ApiName = " + apiName + " para = " + orilist);
        switch (apiName) {
            case "getSearchTag":
                loadSearchTags(orilist);
                break;
            case "getPicList":
                appendPhotos(orilist, additional);
                break;
            // Replaces selectedPersons with the photo's current person tags, so the dialog starts
            // from what the photo has. For example, tag_person X,Y with names n1 and n2 gives X
            // named n1 and Y named n2. Ids with no matching name are skipped too. An empty
            // tag_person or a missing name list gives an empty selection.
            case "getPicDetail": {
                progressDialog.dismiss();
                if (orilist.length() < 1) {
                    Toast.makeText(this, "資料異常", Toast.LENGTH_LONG).show();
                    return;
                }
                JSONObject itemJson = orilist.getJSONObject(0);
                selectedPersons = new ArrayList<>();
                String tag_person = itemJson.optString("tag_person");
                AppLog.debug(TAG, "tag_person = " + tag_person);
                JSONArray oldtagpersonlist = itemJson.optJSONArray("tagpersondesclist");
                AppLog.debug(TAG, "tagpersondesclist = " + oldtagpersonlist);
                // Names in tagpersondesclist are paired by position with the comma-separated ids
                // in tag_person. Names beyond the number of ids are skipped.
                if (oldtagpersonlist != null && !tag_person.equals("")) {
                    String[] temArray = tag_person.split(",");
                    for (int i = 0; i < oldtagpersonlist.length() && i < temArray.length; i++) {
                        try {
                            JSONObject json = new JSONObject();
                            String title = oldtagpersonlist.getString(i);
                            json.put("type", "person");
                            json.put("title", title);
                            json.put("idno", temArray[i]);
                            selectedPersons.add(json);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                showPersonDialog(itemJson.optInt("id"));
                break;
            }
            // Writes tagPerson into the photo at photoIndex of each group whose date equals
            // tagTime, then rebinds the list. photoIndex must be a valid position in that group's
            // array, or getJSONObject throws out of onSuccess.
            case "updatePhoto":
                progressDialog.dismiss();

                for (int i = 0; i < photoItems.size(); i++) {
                    JSONObject json = photoItems.get(i);
                    if (json.optString("date").equals(tagTime)) {
                        JSONArray currentArray = json.has("array") ? json.getJSONArray("array") : new JSONArray();
                        JSONObject currentJson = currentArray.getJSONObject(photoIndex);
                        currentJson.put("tag_person", tagPerson);
                    }
                }
                photoAdapter.setItems(photoItems);
                break;
            // Appends one year button per element, with its title from yearname and its value from
            // year. yearItems is not cleared first.
            case "getbasyear":
                for (int i = 0; i < orilist.length(); i++) {
                    JSONObject json = orilist.getJSONObject(i);
                    JSONObject yearJson = new JSONObject();
                    try {
                        yearJson.put("type", "year");
                        yearJson.put("title", json.optString("yearname"));
                        yearJson.put("value", json.optString("year"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    yearItems.add(yearJson);
                }
                break;
            // Caches the class list under selectedYear and parses it for the class dialog. The
            // loop only logs the cache.
            case "getBascls":
                classCache.put(selectedYear, orilist);
                AppLog.debug(TAG, "clsOrilistMap = " + classCache);
                for (Map.Entry<String, JSONArray> entry : classCache.entrySet()) {
                    AppLog.debug(TAG, entry.getKey());
                    AppLog.debug(TAG, "entry = " + entry.getValue());
                }
                parseClassList(orilist);
                break;
        }
    }

    @Override
    public void onItemAction(String action, JSONObject json) {

        // Collects the ids of every loaded photo across all date groups, in list order, so the
        // detail screen can step between them. Only pages loaded so far are included.
        if (action.equals("detail")) {
            ArrayList<Integer> idList = new ArrayList<>();
            for (int j = 0; j < photoItems.size(); j++) {
                JSONObject photoJson = photoItems.get(j);
                JSONArray photoArray = photoJson.has("array") ? photoJson.optJSONArray("array") : new JSONArray();
                for (int i = 0; i < photoArray.length(); i++) {
                    try {
                        JSONObject currentJson = photoArray.getJSONObject(i);
                        idList.add(currentJson.optInt("id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            int[] idarray = new int[idList.size()];
            for (int i = 0; i < idList.size(); i++) {
                idarray[i] = idList.get(i);
            }
            int id = json.optInt("id");
            Intent intent = new Intent(this, PhotoDetailNewActivity.class);
            intent.putExtra("id", id);
            intent.putExtra("idarray", idarray);
            startActivity(intent);
        } else if (action.equals("download")) {
            // The tags go to the download screen as the string form of the list, with request code
            // 103.
            Intent intent = new Intent(this, PhotoListDownloadActivity.class);
            intent.putExtra("type", "search");
            intent.putExtra("tag_list", selectedTags.toString());
            startActivityForResult(intent, 103);
        } else if (action.equals("addTag")) {
            // Saves the photo's index within its group and the group's tag_time, then fetches its
            // details. The getPicDetail reply or a failure dismisses the progress dialog.
            progressDialog.show();
            photoIndex = json.optInt("index");
            tagTime = json.optString("tag_time");
            AppLog.debug(TAG, "photoIndex = " + photoIndex);
            requestPhotoDetail(json.optInt("id"));
        }
    }

    /**
     * Grid adapter for the year, class, dept and person buttons in the person dialog. It holds the
     * list it is given, not a copy, so marking an item selected changes the activity's list
     * directly. Non-person buttons act as a single choice within their list and load the next
     * level. Person buttons toggle and keep selectedPersons and selectedPersonMap in step.
     */
    public class TagItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<JSONObject> items = new ArrayList<>();
        private final LayoutInflater inflater;


        private final Context context;

        public TagItemAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        /**
         * Stores the list itself and redraws; later changes to that list show on the next notify.
         */
        public void setItems(ArrayList<JSONObject> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_photo_new_person_childitem, parent, false);
            TagViewHolder viewHolder = new TagViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            TagViewHolder viewHolder = (TagViewHolder) holder;
            JSONObject json = items.get(position);
            String type = json.optString("type");
            boolean selected = json.optBoolean("selected");

            viewHolder.tagTextView.setText(json.optString("title"));
            viewHolder.tagTextView.setSelected(selected);
            // dept and year always use white text. class and person use white text when selected
            // and grey otherwise. The view's selected state follows the item in every case.
            switch (type) {
                case "dept":
                case "year":
                    viewHolder.tagTextView.setTextColor(Color.WHITE);
                    viewHolder.tagTextView.setBackgroundResource(R.drawable.pub_bg_green_selected_green);
                    break;
                case "class":
                    viewHolder.tagTextView.setBackgroundResource(R.drawable.pub_bg_white_selected_green);
                    if (selected)
                        viewHolder.tagTextView.setTextColor(Color.WHITE);
                    else
                        viewHolder.tagTextView.setTextColor(Color.parseColor("#676767"));
                    break;
                case "person":
                    viewHolder.tagTextView.setBackgroundResource(R.drawable.pub_bg_white_selected_pink);
                    if (selected)
                        viewHolder.tagTextView.setTextColor(Color.WHITE);
                    else
                        viewHolder.tagTextView.setTextColor(Color.parseColor("#676767"));
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        class TagViewHolder extends RecyclerView.ViewHolder {

            AlleTextView tagTextView;

            TagViewHolder(View itemView) {
                super(itemView);
                tagTextView = (AlleTextView) itemView.findViewById(R.id.text);

                tagTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // getAdapterPosition is negative while the item is being removed or before
                        // layout, so such taps are ignored.
                        if (getAdapterPosition() < 0)
                            return;
                        final JSONObject json = items.get(getAdapterPosition());
                        String type = json.optString("type");

                        try {
                            // For non-person items every item in this list is cleared before the
                            // tapped one is marked, so exactly one stays marked.
                            if (!type.equals("person")) {
                                for (JSONObject item : items) {
                                    item.put("selected", false);
                                }
                                json.put("selected", true);
                            } else {
                                // Toggles the person. Unmarking removes the first entry with this
                                // id from selectedPersons and drops it from the map; marking adds
                                // a new entry to both. The tag strip is then rebuilt.
                                json.put("selected", !json.optBoolean("selected"));

                                String currentValue = json.optString("value");
                                if (!json.optBoolean("selected")) {
                                    for (int i = 0; i < selectedPersons.size(); i++) {
                                        JSONObject currentJson = selectedPersons.get(i);
                                        if (currentJson.optString("idno").equals(currentValue)) {
                                            selectedPersons.remove(i);
                                            break;
                                        }
                                    }
                                    selectedPersonMap.remove(currentValue);
                                } else {
                                    JSONObject currentJson = new JSONObject();
                                    currentJson.put("type", "person");
                                    currentJson.put("title", json.optString("title"));
                                    currentJson.put("idno", currentValue);
                                    selectedPersons.add(currentJson);
                                    selectedPersonMap.put(currentValue, "");
                                }
                                refreshPersonTags();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Redraws this grid before the level below is rebuilt.
                        notifyDataSetChanged();

                        switch (type) {
                            // Rebuilds the class list from CourseCache.findByPrefix with the
                            // tapped year value. Persons are emptied, since no class of the new
                            // year is chosen yet.
                            case "year":
                                String seyear = json.optString("value");
                                List<BaseClassInfo> classList = CourseCache.getInstance(context).findByPrefix(seyear);
                                classItems = new ArrayList<>();
                                personItems = new ArrayList<>();
                                for (int i = 0; i < classList.size(); i++) {
                                    BaseClassInfo classInfo = classList.get(i);
                                    JSONObject classJson = new JSONObject();
                                    try {
                                        classJson.put("type", "class");
                                        classJson.put("title", classInfo.getClassName());
                                        classJson.put("value", classInfo.getClassId());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    classItems.add(classJson);
                                }
                                classAdapter.setItems(classItems);
                                personAdapter.setItems(personItems);
                                break;

                            // Splits the class id into its first character and the next two to
                            // look up students; a value 301 gives 3 and 01. The id needs at least
                            // three characters, or substring throws. Persons already chosen, found
                            // through selectedPersonMap, come back marked.
                            case "class":
                                String classid = json.optString("value");
                                List<StudentInfo> list = StudentStore.getInstance(context)
                                        .listByNames(classid.substring(0, 1), classid.substring(1, 3));
                                personItems = new ArrayList<>();
                                for (int i = 0; i < list.size(); i++) {
                                    StudentInfo info = list.get(i);
                                    JSONObject personJson = new JSONObject();
                                    try {
                                        personJson.put("type", "person");
                                        personJson.put("title", info.getName());
                                        personJson.put("value", info.getIdno());
                                        if (selectedPersonMap.containsKey(info.getIdno()))
                                            personJson.put("selected", true);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    personItems.add(personJson);
                                }
                                personAdapter.setItems(personItems);
                                break;

                            // Collects the position ids of every role in the tapped dept as a
                            // quoted, comma-separated list. Ids P1 and P2 give 'P1','P2' once the
                            // trailing comma is cut. With no match the list stays empty and is
                            // passed as it is. Teachers are then fetched for these keys and the
                            // account's school number, and ones already chosen come back marked.
                            case "dept":
                                String dept = json.optString("value");
                                List<RoleInfo> deptList = PositionStore.getInstance(context).getAll();
                                StringBuilder teaval = new StringBuilder();
                                for (int j = 0; j < deptList.size(); j++) {
                                    RoleInfo deptInfo = deptList.get(j);
                                    if (!deptInfo.getDeptId().equals(dept))
                                        continue;
                                    teaval.append("'");
                                    teaval.append(deptInfo.getPosId());
                                    teaval.append("',");
                                }
                                String vals = teaval.toString();
                                if (!vals.equals(""))
                                    vals = vals.substring(0, vals.length() - 1);
                                List<PersonRecord> list2 = TeacherCache.getInstance(context)
                                        .getSortedTeachersByKeys(vals, userInfo.getSchno());
                                personItems = new ArrayList<>();
                                for (int i = 0; i < list2.size(); i++) {
                                    PersonRecord info = list2.get(i);
                                    JSONObject personJson = new JSONObject();
                                    try {
                                        personJson.put("type", "person");
                                        personJson.put("title", info.getName());
                                        personJson.put("value", info.getIdno());
                                        if (selectedPersonMap.containsKey(info.getIdno()))
                                            personJson.put("selected", true);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    personItems.add(personJson);
                                }
                                personAdapter.setItems(personItems);
                                break;
                        }
                    }
                });
            }
        }
    }
}
