/*
 * Lets the user drill down through one activity's point records, from school types to schools,
 * years, classes and students, fetching each list from the server. setUpScreen picks the starting
 * level from the intent's activity data and the account mode. addLevel then sets the title and
 * sends a getSearch request, and onSuccess hands the rows to SearchAdapter. Tapping a row stores
 * its key in a shared field (schoolType, schoolNo, schoolYear or classId) and calls addLevel for
 * the next level. historyStack and titleHistory grow together and the back button pops both; the
 * rank button sends a getRank request filtered by the current level and shows the reply in a
 * dialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.IpointApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.model.BaseClassInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class IpointSearchActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {

    private SchoolApp schoolApp;
    private AccountData userInfo;
    private ProgressDialog progressDialog;
    private LayoutInflater inflater;
    private SearchAdapter adapter;

    /**
     * Parsed from the intent extra: its "uuid" goes into every request, "schtypes" limits the
     * school types offered and "activity_name" labels the share view.
     */
    private JSONObject activityData;
    private List<JSONObject> currentItems;
    /**
     * Level on screen: 0 is the local school-type list, 1 filters by schoolType, 2 by schoolNo, 3
     * by schoolNo and schoolYear, 4 by schoolNo and classId; requestRank reads it to pick the same
     * filters.
     */
    private int level;
    /**
     * Keeps only the simple class name, e.g. "a.b.IpointSearchActivity" becomes
     * "IpointSearchActivity".
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private String schoolType;
    /**
     * School of the last search that named one; the adapter compares it with the user's own school
     * to decide whether student names are masked.
     */
    private String currentSchoolNo;
    private String schoolNo;
    private String classId;
    private String schoolYear;

    // Navigation history for back functionality
    private final List<List<JSONObject>> historyStack = new ArrayList<>();
    /**
     * Kept in step with historyStack, entry i being the title of list i. addLevel pushes a title
     * before the reply arrives, so this list can briefly be one longer, which onFailure uses to
     * detect a failed step.
     */
    private final List<String> titleHistory = new ArrayList<>();

    private LinearLayout activityLayout;
    private ImageView backButton;
    private AlleTextView noDataText, rankButton, titleText;
    private RecyclerView recyclerView;

    public IpointSearchActivity() {
        super();
        this.level = 0;
        this.currentItems = new ArrayList<>();
    }

    private void readIntentData() {
        // A blank extra yields an empty object, so the later optString lookups return empty
        // strings instead of failing.
        String jsonStr = getIntent().getStringExtra("data");
        try {
            if (StringUtil.isBlank(jsonStr))
                activityData = new JSONObject();
            else
                activityData = new JSONObject(jsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setUpScreen() {
        schoolApp = SchoolApp.getInstance();
        userInfo = AccountRepository.getInstance(this).getAccount();
        progressDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);
        // Must run before anything reads activityData, and findViews must run before addLevel
        // because addLevel writes to titleText.
        readIntentData();

        findViews();
        setClickListeners();
        showTopFragment();

        IpointHelper.addShareView(this, activityLayout, "search", activityData.optString("activity_name"));

        // Created before any addLevel call, since level 0 fills the adapter directly without a
        // request.
        adapter = new SearchAdapter(this, new ArrayList<>());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        if (IpointHelper.isPointsEnabled()) {
            // Comma-separated school-type values; each is matched against the "value" key of
            // IpointHelper.schoolTypes.
            String schtypes = activityData.optString("schtypes");

            if (StringUtil.isBlank(schtypes)) {
                currentItems = IpointHelper.schoolTypes;
                addLevel(0, "學制");
            } else {
                List<String> schtypeList = Arrays.asList(schtypes.split(","));
                // With several values, e.g. "1,3", only the matching school types are offered at
                // level 0; with exactly one, the type list is skipped and level 1 opens at once.
                if (schtypeList.size() > 1) {
                    List<JSONObject> filteredItems = new ArrayList<>();
                    for (JSONObject item : IpointHelper.schoolTypes) {
                        if (schtypeList.contains(item.optString("value"))) {
                            filteredItems.add(item);
                        }
                    }
                    currentItems = filteredItems;
                    addLevel(0, "學制");
                } else {
                    schoolType = schtypeList.get(0);
                    // The single value is shifted down by one before lookup, e.g. "2" asks
                    // listSchoolLevels("1"), and the first returned entry becomes the title.
                    List<String> titles = schoolApp.listSchoolLevels(String.valueOf((Integer.parseInt(schtypeList.get(0)) - 1)));
                    addLevel(1, titles.get(0));
                }
            }
        } else if (IpointHelper.isSchoolMode()) {
            // School mode jumps straight to the student list of the user's own class.
            BaseClassInfo classInfo = AccountRepository.getInstance(this).getClassInfo(this);
            classId = classInfo.getClassId();
            // Level 4 sends the user's own school number together with the class id.
            schoolNo = userInfo.getSchno();
            addLevel(4, classInfo.getClassName());
        } else {
            // Otherwise the browse starts at the year list of the user's own school.
            schoolNo = userInfo.getSchno();
            addLevel(2, userInfo.getSchname());
        }
    }

    /**
     * Lists ranked students in the order the server returned them, numbered from 1, with the point
     * sum beside each name.
     */
    private void showRankDialog(JSONArray data) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_ipoint_rank, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(dialogView);
        Dialog dialog = builder.create();
        LinearLayout linearList = dialogView.findViewById(R.id.linear_list);

        for (int i = 0; i < data.length(); i++) {
            LinearLayout rowLayout = (LinearLayout) inflater.inflate(R.layout.item_student, null);

            ImageView img_pic = rowLayout.findViewById(R.id.img_pic);
            ImageView img_icon = rowLayout.findViewById(R.id.img_icon);
            AlleTextView tv_name = rowLayout.findViewById(R.id.tv_name);
            AlleTextView tv_content = rowLayout.findViewById(R.id.tv_content);

            img_pic.setVisibility(View.GONE);
            img_icon.setVisibility(View.GONE);

            JSONObject p = data.optJSONObject(i);
            String permit_name = p.optString("permit_name");
            String permit_schno = p.optString("permit_schno");
            int sum = p.optInt("sum");

            StringBuilder name = new StringBuilder(permit_name);
            // Names from other schools get their second character replaced, e.g. "ABC" becomes
            // "AOC"; one-character names stay as they are.
            if (!permit_schno.equals(userInfo.getSchno())) {
                if (name.length() > 1) name.setCharAt(1, 'O');
            }

            // Produces text such as "1 AOC" for the first row.
            tv_name.setText(String.format("%s %s", i + 1, name));
            tv_content.setText(String.format("%s點", sum));

            linearList.addView(rowLayout);
        }

        dialog.show();
    }

    private void findViews() {
        activityLayout = findViewById(R.id.linear_activity);
        backButton = findViewById(R.id.img_search_back);
        titleText = findViewById(R.id.tv_search_title);
        rankButton = findViewById(R.id.tv_search_rank);
        noDataText = findViewById(R.id.nodata);
        recyclerView = findViewById(R.id.recyclerView);
    }

    private void setClickListeners() {
        // Pops the current level: shows the previous list and title, then drops the last entry of
        // both stacks so they stay the same length.
        backButton.setOnClickListener(v -> {
            int size = historyStack.size();
            if (size > 0) {
                // The list handed back is already on the stack, so updateItems does not push it
                // again.
                adapter.updateItems(historyStack.get(size - 2));
                titleText.setText(titleHistory.get(size - 2));
                historyStack.remove(size - 1);
                titleHistory.remove(size - 1);
                level -= 1;
            }
            // Once only the root list remains there is nothing to go back to.
            if (historyStack.size() == 1) {
                backButton.setVisibility(View.INVISIBLE);
            }
        });

        rankButton.setOnClickListener(v -> requestRank());
    }

    private void showTopFragment() {
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();

        // Adds the toolbar on first creation and replaces it otherwise, so only one toolbar
        // fragment ends up in the container.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout,
                    ToolbarFragment.newInstance("IPoint-查詢積點", 4));
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout,
                    ToolbarFragment.newInstance("IPoint-查詢積點", 4));
            ft.commit();
        }
    }

    /**
     * Enters a level: records its title, shows or hides the back button, and either shows the
     * local list or sends a search whose reply pushes the new list through onSuccess.
     */
    private void addLevel(int levelKey, String title) {
        level = levelKey;
        titleText.setText(title);
        titleHistory.add(title);

        if (titleHistory.size() > 1) {
            backButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.INVISIBLE);
        }

        // Each case reads fields set by the row tap that led here, so those fields must be
        // assigned before addLevel is called.
        switch (levelKey) {
            case 0:
                adapter.updateItems(currentItems);
                break;
            case 1:
                requestSearch(schoolType, null, null, null);
                break;
            case 2:
                requestSearch(null, schoolNo, null, null);
                break;
            case 3:
                requestSearch(null, schoolNo, schoolYear, null);
                break;
            case 4:
                requestSearch(null, schoolNo, null, classId);
                break;
        }
    }

    /**
     * Asks for a ranking at the current scope; at level 0 no filter is added, so the ranking
     * covers the whole activity.
     */
    private void requestRank() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        try {
            JSONObject p = new JSONObject();
            p.put("method", "getRecord");
            p.put("activity_uuid", activityData.optString("uuid"));

            AppLog.log(logTag, "show = " + level);
            switch (level) {
                case 1:
                    p.put("permit_schtype", schoolType);
                    break;
                case 2:
                    p.put("permit_schno", schoolNo);
                    break;
                case 3:
                    p.put("permit_schno", schoolNo);
                    p.put("permit_year", schoolYear);
                    break;
                case 4:
                    p.put("permit_schno", schoolNo);
                    p.put("permit_classid", classId);
                    break;
            }
            // Same getRecord method as the search; get_type and the apiName "getRank" make
            // onSuccess route the reply to showRankDialog.
            p.put("get_type", "rank");

            IpointApi ipointApi = new IpointApi(this);
            ipointApi.selectRecord("getRank", schoolApp.getTargetUrlBase(), p, userInfo.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestSearch(String permitSchType, String permitSchNo, String permitYear, String permitClassId) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        try {
            JSONObject p = new JSONObject();
            p.put("method", "getRecord");
            p.put("activity_uuid", activityData.optString("uuid"));

            // Filters are chosen by priority: school plus class, then school plus year, then
            // school alone, then school type; blank arguments are ignored.
            if (!StringUtil.isBlank(permitSchNo) && !StringUtil.isBlank(permitClassId)) {
                p.put("permit_schno", permitSchNo);
                p.put("permit_classid", permitClassId);
            } else if (!StringUtil.isBlank(permitSchNo) && !StringUtil.isBlank(permitYear)) {
                p.put("permit_schno", permitSchNo);
                p.put("permit_year", permitYear);
            } else if (!StringUtil.isBlank(permitSchNo)) {
                p.put("permit_schno", permitSchNo);
            } else if (!StringUtil.isBlank(permitSchType)) {
                p.put("permit_schtype", permitSchType);
            }

            // Remembered so the adapter can tell whether the returned students belong to the
            // user's school.
            if (!StringUtil.isBlank(permitSchNo)) {
                currentSchoolNo = permitSchNo;
            }

            IpointApi ipointApi = new IpointApi(this);
            // The apiName "getSearch" comes back in onSuccess or onFailure to pick the handler.
            ipointApi.selectRecord("getSearch", schoolApp.getTargetUrlBase(), p, userInfo.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCancel() {
        // Closing from the listener ends the activity.
        finish();
    }

    @Override
    public void onConfirm() {
    }

    @Override
    public void onReset2() {
    }

    @Override
    public void onFailure(JSONObject errorObj, String apiName) {
        progressDialog.dismiss();
        // A failed search leaves the level entered by addLevel without a list, so step back to
        // the level whose list is still shown.
        if ("getSearch".equals(apiName) && titleHistory.size() > 1 && titleHistory.size() > historyStack.size()) {
            titleHistory.remove(titleHistory.size() - 1);
            titleText.setText(titleHistory.get(titleHistory.size() - 1));
            level -= 1;
            backButton.setVisibility(titleHistory.size() > 1 ? View.VISIBLE : View.INVISIBLE);
        }
        try {
            String message = errorObj.has("message") ?
                    errorObj.getString("message") :
                    getString(R.string.unkoown_error);

            // Keeps the text after the first colon, e.g. "E01:Bad token" becomes "Bad token"; with
            // no colon indexOf gives -1 and the whole message is kept.
            message = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setUpScreen looks up views.
        setContentView(R.layout.activity_ipoint_search);
        SchoolApp.getInstance().registerActivity(this);
        setUpScreen();
    }

    @Override
    public void onSuccess(JSONArray data, String apiName, JSONObject extra) {
        AppLog.log(logTag, "ApiName = " + apiName + " para = " + data + " extra = " + extra);
        progressDialog.dismiss();
        switch (apiName) {
            case "getSearch":
                // Copies the JSONArray into a new list, so each reply is a new list object that
                // updateItems pushes onto historyStack.
                List<JSONObject> items = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    items.add(data.optJSONObject(i));
                }
                adapter.updateItems(items);
                noDataText.setVisibility(View.GONE);
                break;
            case "getRank":
                showRankDialog(data);
                break;
        }
    }

    public class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;
        private List<JSONObject> items;

        public SearchAdapter(Context context, List<JSONObject> items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        /**
         * Replaces the shown rows and records the list as a new history step, so every list
         * displayed becomes a level the back button can return to.
         */
        public void updateItems(List<JSONObject> newItems) {
            items = newItems;
            notifyDataSetChanged();
            // List.contains compares lists with equals, so redisplaying a list already on the
            // stack, as the back button does, does not add a duplicate step.
            if (!historyStack.contains(newItems)) {
                historyStack.add(newItems);
            }
            // Empty lists show the no-data text in place of rows.
            if (items.size() > 0)
                noDataText.setVisibility(View.GONE);
            else
                noDataText.setVisibility(View.VISIBLE);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject item = items.get(position);
            ItemViewHolder viewHolder = (ItemViewHolder) holder;

            try {
                final String text = item.optString("text");
                final String value = item.optString("value");
                final String name = item.optString("name");
                final String permit_schno = item.optString("permit_schno");
                final String year = item.optString("year");
                final String classname = item.optString("classname");
                // Reads the same "year" key as year and is used to build the class id.
                final String classYear = item.optString("year");
                final String classNo = item.optString("classno");
                final String permit_name = item.optString("permit_name");
                final String permit_idno = item.optString("permit_idno");
                int sum = item.optInt("sum");

                View.OnClickListener itemOnClick = null;
                // Reset on every bind because a recycled row may come from the school-type level,
                // which hides this view.
                viewHolder.contentText.setVisibility(View.VISIBLE);

                // Keys are checked in this order and the first match decides the row kind, so a
                // row carrying both permit_name and year is treated as a student.
                if (item.has("permit_name")) { // Student
                    // Names are shown in full only when the listed school is the user's own;
                    // otherwise the second character is masked as in the rank dialog.
                    if (currentSchoolNo.equals(userInfo.getSchno())) {
                        viewHolder.nameText.setText(permit_name);
                    } else {
                        StringBuilder permitNameMask = new StringBuilder(permit_name);
                        if (permitNameMask.length() > 1)
                            permitNameMask.setCharAt(1, 'O');
                        viewHolder.nameText.setText(permitNameMask.toString());
                    }
                    // A listener that does nothing still replaces any tap action left on a
                    // recycled row.
                    itemOnClick = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // do nothing
                        }
                    };
                } else if (item.has("classname")) { // Class
                    viewHolder.nameText.setText(classname);
                    itemOnClick = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Class id joins year and class number, e.g. year "3" and classno "05"
                            // give "305".
                            classId = String.format("%s%s", classYear, classNo);
                            addLevel(4, classname);
                        }
                    };
                } else if (item.has("year")) { // Year
                    viewHolder.nameText.setText(String.format("%s年級", year));
                    itemOnClick = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Stored before addLevel because level 3 reads schoolYear when
                            // building its request.
                            schoolYear = year;
                            addLevel(3, String.format("%s年級", year));
                        }
                    };
                } else if (item.has("sname")) { // School
                    viewHolder.nameText.setText(name);
                    itemOnClick = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The school chosen here stays the filter for the year, class and rank
                            // requests below it.
                            schoolNo = permit_schno;
                            addLevel(2, name);
                        }
                    };
                } else if (item.has("text")) { // School type
                    viewHolder.nameText.setText(text);
                    viewHolder.contentText.setVisibility(View.GONE);
                    itemOnClick = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Level 1 sends this value as permit_schtype.
                            schoolType = value;
                            addLevel(1, text);
                        }
                    };
                }

                // optInt gives 0 when a row has no "sum".
                viewHolder.contentText.setText(String.valueOf(sum));
                // A row matching no kind gets null, which clears any listener from its previous
                // use.
                viewHolder.layout.setOnClickListener(itemOnClick);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_student, parent, false);
            return new ItemViewHolder(view);
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            ImageView picImage, iconImage;
            AlleTextView nameText, contentText;

            ItemViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                picImage = itemView.findViewById(R.id.img_pic);
                iconImage = itemView.findViewById(R.id.img_icon);
                nameText = itemView.findViewById(R.id.tv_name);
                contentText = itemView.findViewById(R.id.tv_content);

                // Only the picture is hidden; the icon keeps its layout visibility.
                picImage.setVisibility(View.GONE);
            }
        }
    }
}
