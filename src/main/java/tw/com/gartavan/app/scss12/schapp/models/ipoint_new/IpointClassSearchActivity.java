/*
 * Shows a list of students for one class, or for a name search, and opens a student's point record
 * or the rank screen from it. initData reads the intent extras, binds the views and the toolbar,
 * then fills ClassSearchAdapter from StudentStore, either through showClassStudents when a class
 * id is given or through searchMatching on the search word. Each row is a JSONObject with
 * permit_name, permit_idno and no. The adapter also looks the student up again in StudentStore to
 * get the photo, class and sex. Tapping the rank text sends a rank request whose JSON array answer
 * comes back through onSuccess and is passed on to IpointRankActivity.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import app.api.IpointApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.CourseCache;
import app.data.StudentStore;
import app.model.AccountData;
import app.model.BaseClassInfo;
import app.model.StudentInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader;

public class IpointClassSearchActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {

    /**
     * Simple class name used as the log tag, taken after the last dot; for example
     * "a.b.IpointClassSearchActivity" gives "IpointClassSearchActivity".
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp schoolApp;
    private ProgressDialog progressDialog;
    private LayoutInflater inflater;
    private AlleTextView titleText;

    private AlleTextView rankText;
    private ImageView dotImage;

    private AlleTextView noDataText;
    private RecyclerView recyclerView;

    private ClassSearchAdapter adapter;
    /**
     * Scope of the rank request read by requestRank. It starts at 3, and showClassStudents sets it
     * to whatever mode it is given, which is 4 for a class roster.
     */
    private int showMode = 3;

    private final List<JSONObject> students = new ArrayList<>();
    /**
     * Every distinct list handed to ClassSearchAdapter.updateItems is appended here.
     */
    private final List<List<JSONObject>> groupedStudents = new ArrayList<>();
    private AccountData user;
    private JSONObject data;
    /**
     * Each title shown by showClassStudents is appended. The dot image is visible only while
     * exactly one title has been recorded.
     */
    private final List<String> titleHistory = new ArrayList<>();
    /**
     * Request scope values for requestRank. schoolNo and permitClassId are filled in the class-id
     * branch of initData.
     */
    private String schoolNo, year, permitClassId;
    private String searchWord;
    LinearLayout layout;
    String classId;
    private String schoolType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_search_class);
        SchoolApp.getInstance().registerActivity(this);
        initData();
    }

    /**
     * Order matters here. The extras must be read before the toolbar uses data, and the views must
     * be found before the adapter and the empty-text view are touched.
     */
    private void initData() {
        schoolApp = SchoolApp.getInstance();
        user = AccountRepository.getInstance(this).getAccount();
        progressDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);

        readIntentExtras();

        findViews();
        setListeners();
        setupTopFragment();

        // Starts with an empty list so that updateItems can later swap in the real rows without
        // rebuilding the adapter.
        adapter = new ClassSearchAdapter(this, new ArrayList<>());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // With a class id, the class roster is shown in mode 4. Otherwise the header layout is
        // hidden and the local store is searched by searchWord. A class id missing from the cache
        // is used as it is, also as the title.
        if (!StringUtil.isBlank(classId)) {
            // The class id from the intent is passed to findByName. When it matches, the cached
            // class supplies the id used in rank requests and the display name.
            BaseClassInfo tmpClsInfo = CourseCache.getInstance(this).findByName(classId);
            permitClassId = tmpClsInfo != null ? tmpClsInfo.getClassId() : classId;
            schoolNo = user.getSchno();
            showClassStudents(4, tmpClsInfo != null ? tmpClsInfo.getClassName() : classId);
        } else {
            layout.setVisibility(View.GONE);
            List<JSONObject> items = new ArrayList<>();
            StudentStore studentStore = StudentStore.getInstance(this);
            // Builds rows in the same JSON shape as the class roster, so one adapter binds both
            // modes.
            List<StudentInfo> studentInfoList = studentStore.searchMatching(searchWord);
            for (int i = 0; i < studentInfoList.size(); i++) {
                StudentInfo studentInfo = studentInfoList.get(i);
                JSONObject jObj = new JSONObject();
                try {
                    jObj.put("permit_name", studentInfo.getName());
                    jObj.put("permit_idno", studentInfo.getIdno());
                    jObj.put("no", studentInfo.getSeatNo());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                items.add(jObj);
            }
            // The header layout stays hidden in search mode, so the rank text cannot be tapped and
            // showMode keeps its starting value of 3.
            adapter.updateItems(items);
        }
    }

    /**
     * Reads the "data", "search_word" and "classid" extras. A blank or missing "data" becomes an
     * empty JSONObject. Malformed JSON is printed and leaves data null.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        String dataStr = intent.getStringExtra("data");
        searchWord = intent.getStringExtra("search_word");
        classId = intent.getStringExtra("classid");
        try {
            if (StringUtil.isBlank(dataStr)) {
                data = new JSONObject();
            } else {
                data = new JSONObject(dataStr);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void findViews() {
        titleText = findViewById(R.id.tv_search_title);
        rankText = findViewById(R.id.tv_search_rank);
        noDataText = findViewById(R.id.nodata);
        recyclerView = findViewById(R.id.recyclerView);
        dotImage = findViewById(R.id.img_dot);
        layout=findViewById(R.id.layout);
    }

    /**
     * The only listener is the rank text, which starts requestRank.
     */
    private void setListeners() {
        rankText.setOnClickListener(v -> {
            requestRank();
        });
    }

    /**
     * Adds the toolbar the first time and replaces it if the container already holds a fragment,
     * for example after the activity is recreated. commitAllowingStateLoss lets the commit go
     * through even after the state has been saved.
     */
    private void setupTopFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(data.optString("activity_name"), 4));
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(data.optString("activity_name"), 4));
            ft.commitAllowingStateLoss();

        }
    }

    /**
     * Binds the JSON rows to list items. It also reads the activity's StudentStore, user and
     * searchWord, and controls the activity's noDataText.
     */
    public class ClassSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private List<JSONObject> items;

        public ClassSearchAdapter(Context context, List<JSONObject> items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        /**
         * Replaces the whole list and redraws every row. The no-data text is shown only when the
         * new list is empty.
         */
        public void updateItems(List<JSONObject> newItems) {
            this.items = newItems;
            notifyDataSetChanged();
            // contains uses list equality, which compares elements with JSONObject equals, so
            // freshly built lists are normally all added.
            if (!groupedStudents.contains(newItems)) {
                groupedStudents.add(newItems);
            }
            if (items.size() > 0) {
                noDataText.setVisibility(View.GONE);
            } else {
                noDataText.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            JSONObject data = items.get(position);
            ClassSearchHolder classSearchHolder = (ClassSearchHolder) holder;

            try {
                String strPermitName = data.optString("permit_name");
                String permitIdno = data.optString("permit_idno");
                String no = data.optString("no");
                StudentStore studentStore = StudentStore.getInstance(IpointClassSearchActivity.this);
                // The row only carries name, card id and seat number. Photo, class and sex come
                // from the full StudentInfo looked up by card id.
                StudentInfo studentInfo = studentStore.findByCardId(permitIdno);
                PersonalPhotoLoader.showStudentPhoto(classSearchHolder.photo, user.getSchno(), studentInfo.getStdId());
                // Roster rows show just the seat, such as "5號". Search results can come from
                // several classes, so they add the class name built from grade plus class number.
                String seatLabel = String.format("%s號", no);
                if (!StringUtil.isBlank(searchWord)) {
                    String grade = studentInfo.getGrade();  //年級
                    String classNo = studentInfo.getClassNo();   //班
                    String classId = grade.concat(classNo);
                    seatLabel=String.format("%s %s號", CourseCache.getInstance(IpointClassSearchActivity.this).getClassName(classId),no);
                }
                classSearchHolder.numberText.setText(seatLabel);
                classSearchHolder.nameText.setText(strPermitName);
                // Sex code "1" gives 男 in blue; any other value gives 女 in pink.
                classSearchHolder.sexText.setText(studentInfo.getSex().equals("1")?"男":"女");
                classSearchHolder.sexText.setTextColor(Color.parseColor(studentInfo.getSex().equals("1")?"#53b0ff":"#ea8bb0"));

                // Captures this row's card id and name, so each row opens the record screen for
                // its own student.
                View.OnClickListener itemOnClickLis = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(IpointClassSearchActivity.this, IpointRecordActivity.class);
                        intent.putExtra("data", IpointClassSearchActivity.this.data.toString());
                        intent.putExtra("function", "record");
                        intent.putExtra("permit_idno", permitIdno);
                        intent.putExtra("top_name", strPermitName);
                        intent.putExtra("isPermitView", true);
                        // addTopExtras adds the header fields (class and seat, role, school, user
                        // id) that the record screen shows above the student's name.
                        startActivity(addTopExtras(intent, permitIdno));
                    }
                };

                classSearchHolder.itemLayout.setOnClickListener(itemOnClickLis);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.models_ipoint_class_search_list_item, parent, false);
            return new ClassSearchHolder(itemView);
        }

        class ClassSearchHolder extends RecyclerView.ViewHolder {
            RelativeLayout itemLayout;
            RoundedImageView photo;
            AlleTextView numberText;
            AlleTextView nameText;
            AlleTextView sexText;

            ClassSearchHolder(View view) {
                super(view);
                itemLayout = view.findViewById(R.id.layout);
                photo = view.findViewById(R.id.image);
                numberText = view.findViewById(R.id.number);
                nameText = view.findViewById(R.id.name);
                sexText = view.findViewById(R.id.sex);
            }
        }
    }

    /**
     * Builds the header sub-title from the StudentInfo found by card id. Grade concatenated with
     * class number is the key for the class-name lookup.
     */
    private Intent addTopExtras(Intent intent, String strCardId) {
        StudentStore studentStore = StudentStore.getInstance(this);
        StudentInfo studentInfo = studentStore.findByCardId(strCardId);
        Integer userId = studentInfo.getStdId();  //userid
        String grade = studentInfo.getGrade();  //年級
        String classNo = studentInfo.getClassNo();   //班
        String classId = grade.concat(classNo);
        String no = studentInfo.getSeatNo();

        BaseClassInfo clsInfo = CourseCache.getInstance(this).findByName(classId);
        String subName;
        // With no cached class the number is spelled out; for example grade "3", class "01", seat
        // "05" gives "3年01班 05號".
        if (clsInfo != null)
            subName = String.format("%s %s號", clsInfo.getClassName(), no);
        else
            subName = String.format("%s年%s班 %s號", grade, classNo, no);

        return intent.putExtra("top_sub_name", subName).putExtra("top_account_role", "std").putExtra("top_schno", user.getSchno()).putExtra("top_userid", userId);
    }

    /**
     * Sets the rank mode, pushes the title into the history, then loads the roster for classId
     * from StudentStore.
     */
    private void showClassStudents(int mode, String title) {
        showMode = mode;
        titleText.setText(title);
        titleHistory.add(title);
        if (titleHistory.size() > 1) {
            dotImage.setVisibility(View.GONE);
        } else {
            dotImage.setVisibility(View.VISIBLE);
        }
        List<JSONObject> items = new ArrayList<>();

        StudentStore studentStore = StudentStore.getInstance(this);
        // classId is split into its first character and characters 1 to 2; for example "301" gives
        // "3" and "01". The id must be at least three characters long or substring throws. The raw
        // classId is used here, not permitClassId.
        List<StudentInfo> studentInfoList = studentStore.listByNames(classId.substring(0, 1), classId.substring(1, 3));

        for (int i = 0; i < studentInfoList.size(); i++) {
            StudentInfo studentInfo = studentInfoList.get(i);
            JSONObject jObj = new JSONObject();
            try {
                jObj.put("permit_name", studentInfo.getName());
                jObj.put("permit_idno", studentInfo.getIdno());
                jObj.put("no", studentInfo.getSeatNo());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            items.add(jObj);
        }
        adapter.updateItems(items);
    }

    /**
     * Shows the progress dialog, which onSuccess or onFailure dismisses. If building the request
     * throws, the exception is printed and the dialog stays open.
     */
    private void requestRank() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("method", "getRecord");
            para.put("activity_uuid", data.optString("uuid"));
            AppLog.debug(tag, "show = " + showMode);
            // Each mode adds its own scope keys. A mode outside 1 to 4 sends only the method, the
            // activity uuid and get_type.
            switch (showMode) {
                case 1:
                    para.put("permit_schtype", schoolType);
                    break;
                case 2:
                    para.put("permit_schno", schoolNo);
                    break;
                case 3:
                    para.put("permit_schno", schoolNo);
                    para.put("permit_year", year);
                    break;
                case 4:
                    para.put("permit_schno", schoolNo);
                    para.put("permit_classid", permitClassId);
                    break;
            }
            para.put("get_type", "rank");
            IpointApi ipointApi = new IpointApi(this);
            // The name "getRank" is echoed back to onSuccess, where it selects the branch that
            // opens IpointRankActivity.
            ipointApi.selectRecord("getRank", schoolApp.getTargetUrlBase(), para, user.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from the toolbar's cancel action; it closes this screen.
     */
    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onReset2() {

    }

    /**
     * Dismisses the progress dialog and shows the server message in an alert, or a generic error
     * when the error has no "message" key.
     */
    @Override
    public void onFailure(JSONObject error, String apiName) {
        progressDialog.dismiss();
        try {
            String message;
            if (error.has("message")) {
                message = error.getString("message");
            } else {
                message = getString(R.string.unkoown_error);
            }
            // Keeps only the text after the first colon; for example "E01:Not found" gives "Not
            // found". With no colon, indexOf returns -1 and the whole message is kept.
            message = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(message).setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray result, String apiName, JSONObject extra) {
        AppLog.debug(tag, "ApiName = " + apiName + " para = "
                + result + " extra = " + extra);
        progressDialog.dismiss();
        switch (apiName) {
            // Passes on the activity data, the raw rank array and the current showMode, so the
            // rank screen knows which scope was asked for.
            case "getRank":
                Intent intent = new Intent();
                intent.putExtra("function", "rank");
                intent.putExtra("data", data.toString());
                intent.putExtra("rank_data", result.toString());
                intent.putExtra("show", showMode);
                intent.setClass(this, IpointRankActivity.class);
                startActivity(intent);
                break;
            // Copies each array element into the list; optJSONObject yields null for an element
            // that is not an object.
            case "getSearch":
                List<JSONObject> items = new ArrayList<>();
                if (result.length() > 0) {
                    for (int i = 0; i < result.length(); i++) {
                        items.add(result.optJSONObject(i));
                    }
                    // Toggles the list itself as well as the no-data text, which updateItems then
                    // sets again from the same size.
                    recyclerView.setVisibility(View.VISIBLE);
                    noDataText.setVisibility(View.GONE);
                } else {
                    recyclerView.setVisibility(View.GONE);
                    noDataText.setVisibility(View.VISIBLE);
                }
                adapter.updateItems(items);
                break;
        }
    }
}
