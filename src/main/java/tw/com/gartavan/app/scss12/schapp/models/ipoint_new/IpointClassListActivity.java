/*
 * Shows the cached courses as a grid of class labels, optionally limited by the grades listed in
 * the JSON "data" extra, and opens the search screen for a tapped class or a typed word. onCreate
 * calls initData, which parses the extra, sets up the toolbar and views, wires the search button
 * and then builds the class list. buildClassList fills classList and calls updateList, which
 * points displayList at the list for the current viewMode and sets the grid span. The inner
 * adapter reads displayList and viewMode from the activity, so both must be updated before
 * notifyDataSetChanged. The back key goes through onCancel, which either finishes the activity or
 * returns from "std" mode to the class grid.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import app.util.DensityUtil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.data.AccountRepository;
import app.data.CourseCache;
import app.data.StudentStore;
import app.callback.ApiCallback;
import app.base.NetworkStatusActivity;
import app.model.AccountData;
import app.model.BaseClassInfo;
import app.model.StudentInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.rew_pun.RewPunMainActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader;

import app.core.ActionListener;
import app.core.SchoolApp;
import app.core.AppLog;
import app.core.ToolbarFragment;

public class IpointClassListActivity  extends NetworkStatusActivity implements ActionListener, ApiCallback{
    /**
     * Log tag made from the text after the last dot of the full class name, so
     * "a.b.IpointClassListActivity" becomes "IpointClassListActivity".
     */
    private final String simpleName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp schoolApp;
    private AccountData userInfo;
    private LayoutInflater inflater;
    private ClassListAdapter adapter;
    // toolbar
    private ToolbarFragment toolbarFragment;
    // view
    private RecyclerView recyclerView;
    LinearLayout searchLayout;
    EditText searchEdit;
    CardView searchBtn;
    // variable
    private String viewMode = "";
    /**
     * Never null once initData has run. Its "activity_name" and "grades" keys are read here, and
     * the whole object is forwarded as text to the search activity.
     */
    private JSONObject dataJson;
    /**
     * Holds a reference to classList, yearList or stdList rather than a copy; the adapter's item
     * count and bindings come from whichever list it currently points at.
     */
    private List<JSONObject> displayList = new ArrayList<>();
    private final List<JSONObject> yearList = new ArrayList<>();
    private List<JSONObject> classList = new ArrayList<>();
    private List<JSONObject> stdList = new ArrayList<>();
    /**
     * Number of class labels per grid row, set in buildClassList. It is used both for padding
     * whole rows and as the GridLayoutManager span, so the two always agree.
     */
    private int columnCount;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        schoolApp = SchoolApp.getInstance();
        schoolApp.registerActivity(this);
        setContentView(R.layout.models_ipoint_class_list);
        initData();
    }

    /**
     * Order matters here: the adapter must exist before bindViews attaches it, and bindViews must
     * run before setupSearchButton and buildClassList, which use searchBtn and recyclerView.
     */
    private void initData() {
        userInfo = AccountRepository.getInstance(this).getAccount();
        inflater = LayoutInflater.from(this);
        adapter = new ClassListAdapter(this);

        Intent intent = getIntent();
        String jsonData = intent.getStringExtra("data");
        // A missing, blank or unparsable extra falls back to an empty object, so optString returns
        // "" for every key and the grade filter lets all classes through.
        if (StringUtil.isBlank(jsonData)) {
            dataJson = new JSONObject();
        } else {
            try {
                dataJson = new JSONObject(jsonData);
            } catch (JSONException e) {
                e.printStackTrace();
                dataJson = new JSONObject();
            }
        }
        String activityName = dataJson.optString("activity_name");
        setupTitleFragment(activityName);
        bindViews();

        setupSearchButton();

        buildClassList();
    }

    /**
     * Returns true when the filter is empty or the year code is not recognised. Letters map to
     * two-digit grades and digits are matched as substrings: with filter "10,11", year "b" passes
     * because "11" is present, while "c" fails.
     */
    private boolean matchesGradeFilter(String gradesFilter, String year) {
        if (gradesFilter.isEmpty()) return true;
        switch (year) {
            case "A": case "a": return gradesFilter.contains("10");
            case "B": case "b": return gradesFilter.contains("11");
            case "C": case "c": return gradesFilter.contains("12");
            case "1": case "2": case "3": case "4":
            case "5": case "6": case "7": case "8": case "9":
                return gradesFilter.contains(year);
            default: return true;
        }
    }

    private void buildClassList() {
        viewMode = "cls";
        List<BaseClassInfo> allClasses = CourseCache.getInstance(this).getAll();
        classList = new ArrayList<>();
        JSONObject item = null;
        String year = "";

        // One list item with a placeholder label is inflated without a parent only to measure a
        // cell width. The screen width is then divided by it with integer division, so a 1080 px
        // screen and 250 px cells give 4 columns.
        View sampleView = inflater.inflate(R.layout.models_std_basic_list_item, null, false);
        AlleTextView nameText = sampleView.findViewById(R.id.nameText);
        nameText.setText(" 一年一班 ");

        // number of class labels that fit in one row
        columnCount = schoolApp.getScreenWidth() / DensityUtil.measureWidth(this, sampleView);

        // An absent "grades" key gives "", which disables filtering in matchesGradeFilter.
        String gradesFilter = dataJson.optString("grades");

        for (int i = 0; i < allClasses.size(); i++) {
            try {
                BaseClassInfo classInfo = allClasses.get(i);
                String currentYear = classInfo.getYear();
                // When the year changes, the list is padded with empty JSONObjects until its size
                // is a multiple of columnCount, so each year starts a new grid row. With 4 columns
                // and 6 classes in year 1, two blanks are added and year 2 starts at index 8. For
                // the first class, year is "" and the size is 0, so no padding is added.
                if (!currentYear.equals(year)) {
                    // pad the row so each year starts on a new line
                    while (classList.size() % columnCount != 0) {
                        classList.add(new JSONObject());
                    }
                    year = currentYear;
                }
                if (matchesGradeFilter(gradesFilter, year)) {
                    // The keys "year", "classid" and "title" are the ones onBindViewHolder reads.
                    // Padding objects have none of them, which is how the adapter recognises them
                    // and hides them.
                    item = new JSONObject();
                    item.put("year", year);
                    item.put("classid", classInfo.getClassId());
                    item.put("title", classInfo.getClassName());
                    classList.add(item);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        updateList();
    }

    // findViewById 和 recyclerView 配置
    private void bindViews() {
        // The RecyclerView gets its layout manager later, in updateList, not here.
        recyclerView = (RecyclerView) findViewById(R.id.listRecycle);
        searchLayout = (LinearLayout) findViewById(R.id.searchLayout);
        searchEdit = (EditText) findViewById(R.id.searchEdit);
        searchBtn = (CardView) findViewById(R.id.searchBtn);
        recyclerView.setAdapter(adapter);
    }

    /**
     * In the "year" case the layout manager is left unchanged. An unknown mode keeps the previous
     * displayList but still triggers a rebind.
     */
    private void updateList() {
        // 根據 viewMode 設置 列表 & 列數
        switch(viewMode) {
            case "cls":
                displayList = classList;
                recyclerView.setLayoutManager(new GridLayoutManager(this, columnCount));
                break;
            case "year":
                displayList = yearList;
                break;
            case "std":
                displayList = stdList;
                recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
                break;
        }

        AppLog.debug(simpleName, "list = " + displayList);

        // A full rebind is needed because displayList may now reference a different list, so
        // fine-grained change notifications would not line up.
        adapter.notifyDataSetChanged();
    }

    private void setupSearchButton() {
        // The search word is read when the button is clicked, not when the listener is set, so the
        // current text of the field is sent along with the unchanged dataJson.
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(IpointClassListActivity.this, IpointClassSearchActivity.class);
                intent.putExtra("function", "saerch");
                intent.putExtra("data", dataJson.toString());
                intent.putExtra("search_word", searchEdit.getText().toString());
                startActivity(intent);
            }
        });
    }

    /**
     * The toolbar is added when the container is empty and replaced when a fragment is already
     * there, for example one restored after the activity is recreated. Either way toolbarFragment
     * refers to the new instance.
     */
    private void setupTitleFragment(String activityName) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            toolbarFragment = ToolbarFragment.newInstance(activityName, 115);
            transaction.add(R.id.modeltopLayout, toolbarFragment);
            transaction.commit();
        } else {
            toolbarFragment = ToolbarFragment.newInstance(activityName, 115);
            transaction.replace(R.id.modeltopLayout, toolbarFragment);
            transaction.commit();
        }
    }

    /**
     * The view type depends on the activity's viewMode, not on the item, so every row in one list
     * shares a single layout.
     */
    class ClassListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int VIEW_TYPE_CLASS = 0;
        private final int VIEW_TYPE_STUDENT = 1;
        private final LayoutInflater inflater;
        private final Context context;
        public ClassListAdapter(Context context) {
            super();
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_CLASS) {
                View view = inflater.inflate(R.layout.models_std_basic_list_item, parent, false);
                return new ClassViewHolder(view);
            } else {
                View view = inflater.inflate(R.layout.activity_std_basic_list_search_item, parent, false);
                return new StudentViewHolder(view);
            }

        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // A missing "year" defaults to "0", and the letters a, b and c become 1, 2 and 3 so
            // the parity test can colour alternate years. For example, "b" becomes 2 and gets the
            // grey background, while "3" gets the blue one.
            JSONObject json = displayList.get(position);
            int viewType = getItemViewType(position);
            String title = json.optString("title");
            try {
                if (viewType == VIEW_TYPE_CLASS) {
                    ClassViewHolder classHolder = (ClassViewHolder) holder;
                    String year = json.optString("year", "0").toLowerCase(Locale.ROOT);
                    switch(year) {
                        case "a":
                            year = "1";
                            break;
                        case "b":
                            year = "2";
                            break;
                        case "c":
                            year = "3";
                            break;
                    }
                    final String classId = json.optString("classid");
                    classHolder.nameText.setText(title);
                    // Padding cells have no classid and are made INVISIBLE rather than GONE, so
                    // they still take up their grid slot and keep the rows aligned.
                    if (StringUtil.isBlank(classId)) {
                        classHolder.nameText.setVisibility(View.INVISIBLE);
                    } else {
                        classHolder.nameText.setVisibility(View.VISIBLE);
                    }
                    if (Integer.parseInt(year) % 2 == 0) {
                        classHolder.nameText.setBackgroundResource(R.drawable.pub_btn_grey_press4);
                    } else {
                        classHolder.nameText.setBackgroundResource(R.drawable.pub_btn_blue_press11);
                    }

                    classHolder.textLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Stops padding cells from opening the search screen.
                            if (StringUtil.isBlank(classId)) return;

                            //切換到 搜尋頁
                            Intent intent = new Intent(IpointClassListActivity.this, IpointClassSearchActivity.class);
                            intent.putExtra("function", "saerch");
                            intent.putExtra("data", dataJson.toString());
                            intent.putExtra("classid", classId);
                            startActivity(intent);
                        }
                    });
                } else if (viewType == VIEW_TYPE_STUDENT) {
                    StudentViewHolder studentHolder = (StudentViewHolder) holder;
                    // Cleared first because holders are recycled; without this, a row whose
                    // student is not found would still show the previous row's gender label.
                    studentHolder.secondaryText.setText("");
                    // optInt returns 0 when "stdid" is absent, and that 0 is used for both the
                    // lookup and the click intent.
                    final int stdId = json.optInt("stdid");
                    StudentInfo studentInfo = StudentStore.getInstance(IpointClassListActivity.this).findById(stdId);
                    if (studentInfo != null) {
                        // The class name is looked up with the grade concatenated to the class
                        // number as the key.
                        String className =
                            CourseCache.getInstance(IpointClassListActivity.this)
                                .getClassName(studentInfo.getGrade().concat(studentInfo.getClassNo()));
                        PersonalPhotoLoader.showStudentPhoto(studentHolder.avatarImage,
                            userInfo.getSchno(), stdId);
                        studentHolder.primaryText.setText(String.format("%s %s", className,
                            title));
                        // A sex value of "1" shows a blue " 男"; any other value shows a pink " 女".
                        if (studentInfo.getSex().equals("1")) {
                            studentHolder.secondaryText.setText(" 男");
                            studentHolder.secondaryText.setTextColor(
                                Color.parseColor("#4c7fe0"));
                        } else {
                            studentHolder.secondaryText.setText(" 女");
                            studentHolder.secondaryText.setTextColor(
                                Color.parseColor("#ff769b"));
                        }
                    } else {
                        studentHolder.avatarImage.setImageResource(
                            R.drawable.icon_account_default);
                        studentHolder.primaryText.setText("");
                    }
                    // The listener is set even when no student info was found, so the reward and
                    // punishment screen still opens with the stdid.
                    studentHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(IpointClassListActivity.this, RewPunMainActivity.class);
                            intent.putExtra("stdid", stdId);
                            startActivity(intent);
                        }
                    });
                }


            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public int getItemViewType(int position) {
            // Only "cls" maps to class cells; "year", "std" and any other mode use the student
            // layout.
            if (viewMode.equals("cls")) {
                return VIEW_TYPE_CLASS;
            }
            return VIEW_TYPE_STUDENT;
        }

        @Override
        public int getItemCount() {
            return displayList.size();
        }

        /**
         * The click listener goes on textLayout, not on nameText.
         */
        class ClassViewHolder extends RecyclerView.ViewHolder {
            AlleTextView nameText;
            RelativeLayout textLayout;

            ClassViewHolder(@NonNull View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.nameText);
                textLayout = itemView.findViewById(R.id.textLayout);
            }
        }

        /**
         * The badge is hidden and the right arrow shown once, when the holder is created, because
         * no bind path changes their visibility.
         */
        class StudentViewHolder extends RecyclerView.ViewHolder {
            LinearLayout itemLayout;
            AlleTextView primaryText;
            AlleTextView secondaryText;
            RoundedImageView avatarImage;
            ImageView badgeImage;
            ImageView rightImage;

            StudentViewHolder(@NonNull View itemView) {
                super(itemView);
                itemLayout = itemView.findViewById(R.id.search_itemLayout1);
                primaryText = itemView.findViewById(R.id.search_itemText1);
                secondaryText = itemView.findViewById(R.id.search_itemText2);
                avatarImage = itemView.findViewById(R.id.search_itemImg1);
                badgeImage = itemView.findViewById(R.id.search_itemImg2);
                rightImage = itemView.findViewById(R.id.img_right);
                badgeImage.setVisibility(View.GONE);
                rightImage.setVisibility(View.VISIBLE);
            }
        }
    }

    //處理頁面狀態
    @Override
    public void onCancel() {
        // From the class grid, back closes the activity; from the student list, it switches back
        // to the grid and rebinds. In "year" mode nothing happens.
        if (viewMode.equals("cls")) {
            finish();
        } else if (viewMode.equals("std")) {
            viewMode = "cls";
            updateList();
        }
    }

    @Override
    public void onConfirm() {

    }

    /**
     * Focus is requested only when the bar becomes visible, so the user can type at once.
     */
    @Override
    public void onReset2() {
        // toggle the search bar
        if (searchLayout.getVisibility() == View.VISIBLE) {
            searchLayout.setVisibility(View.GONE);
        } else {
            searchLayout.setVisibility(View.VISIBLE);
            searchEdit.requestFocus();
        }
    }

    /**
     * Only logs the call; the switch has no cases, so no API result changes the screen.
     */
    @Override
    public void onSuccess(JSONArray array, String apiName, JSONObject object) {
        AppLog.debug(simpleName, "ApiName = " + apiName + " para = " + array);
        switch (apiName) {

        }
    }

    /**
     * Any exception while reading the message or building the dialog is caught and logged, so a
     * failure callback never crashes the activity.
     */
    @Override
    public void onFailure(JSONObject object, String apiName) {
        try {
            String msg;
            if (object.has("message")) {
                msg = object.getString("message");
            } else {
                msg = getString(R.string.unkoown_error);
            }
            // Keeps the text after the first colon: "E01:Timeout" becomes "Timeout". With no
            // colon, indexOf returns -1 and substring(0) keeps the whole message.
            msg = msg.substring(msg.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(msg)
                .setPositiveButton(R.string.confirm, null)
                .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press is handled and consumed here; repeat events from a held key go
        // to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
