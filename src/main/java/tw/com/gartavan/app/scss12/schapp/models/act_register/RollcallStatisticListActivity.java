/*
 * Shows daily rollcall statistics for activities on a chosen date, and for accounts whose
 * "act_register" auth value is "4" it adds a two-tab bar whose second tab lists activities
 * instead. onCreate sets the layout, then initPage builds the toolbar, the optional tabs, the
 * views and the date picker, and calls onTagSelected(0) to send the first statistics request. Both
 * requests go through AbsentApi with this activity as the callback, and onSuccess routes each
 * result by API name to handleStatisticResult or handleActList. The two result lists share one
 * RecyclerView and one empty-state text, each handler attaching its own adapter. Tapping a row
 * starts a detail activity with that row's JSON passed as a string extra.
 */
package tw.com.gartavan.app.scss12.schapp.models.act_register;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.AbsentApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.TagListFragment;
import app.core.TagSelectListener;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.ModuleAuthStore;
import app.model.AccountData;
import app.util.DateTools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.lsnmgt.LsnmgtAgentNoteActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the API callback, toolbar action listener and tab listener, so every request result,
 * toolbar action and tab change comes back into this one instance.
 */
public class RollcallStatisticListActivity extends NetworkStatusActivity
        implements ApiCallback, ActionListener, TagSelectListener {

    /**
     * Created once in initPage and attached again each time statistics arrive; it reads
     * summaryItems from the enclosing activity.
     */
    private SummaryAdapter     summaryAdapter;
    private TagListFragment tabFragment;
    private SchoolApp       schoolApp;
    private AccountData     accountData;
    private LayoutInflater  inflater;
    /**
     * Captured when the activity is constructed and used only to give the date picker its initial
     * year, month and day.
     */
    private final Calendar calendar = Calendar.getInstance();
    private RelativeLayout  listLayout;
    private AlleTextView    emptyText;
    private RecyclerView    listRecycle;
    private AlleTextView    dateText;
    private DatePickerDialog datePicker;
    /**
     * Sent as the date of each statistics request; onDateSet writes it as year, two-digit month
     * and two-digit day with no separators.
     */
    private String           selectedDate = "";
    private ArrayList<JSONObject> summaryItems = new ArrayList<>();
    /**
     * Holds the auth value returned for "act_register"; "4" turns on the tab bar and leaves idno
     * out of the statistics request.
     */
    private String                moduleName;
    private LinearLayout          contentLayout;
    /**
     * Replaced with a new list on each activity-list result; ActListAdapter and openActDetail both
     * index into it.
     */
    private ArrayList<JSONObject> actItems = new ArrayList<>();
    /**
     * Keeps only the text after the last dot of the class name, so the log tag is the bare class
     * name without its package.
     */
    private final String    className =
            this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    /**
     * Order matters: the account must be loaded before any request is built, and bindViews must
     * run before initListeners and onTagSelected, because both use views it looks up.
     */
    private void initPage() {
        accountData = AccountRepository.getInstance(this).getAccount();
        inflater = LayoutInflater.from(this);
        summaryAdapter = new SummaryAdapter(this);
        moduleName = ModuleAuthStore.getInstance(this).getAuth("act_register");
        initToolbar("點名統計查詢");

        if (moduleName.equals("4")) {
            initTabLayout();
        }
        bindViews();
        initListeners();
        // The first statistics request uses this value until the user picks another date.
        selectedDate = DateTools.currentTimestamp(8);
        dateText.setText(DateTools.formatWithPattern(selectedDate, false, "7"));
        // Sends the first statistics request even when no tab bar was added, since index 0 is the
        // statistics view.
        onTagSelected(0);
    }

    /**
     * A position of -1 is what getAdapterPosition gives while the list is changing, so such a tap
     * is ignored.
     */
    private void openActDetail(int position){
        if (position < 0) return;
        JSONObject object = actItems.get(position);

        JSONObject temp = new JSONObject();
        try {
            // subno and clscode are both filled from clscode.
            temp.put("subno",object.optString("clscode"));
            temp.put("clscode",object.optString("clscode"));
            temp.put("clsname",object.optString("clsname"));
            temp.put("clsbgndate",object.optString("clsbgndate"));
            temp.put("clsenddate",object.optString("clsenddate"));
            // If "id" is missing, getInt throws, the exception is only logged, and placename,
            // schno and status are not copied; the intent is still started with the fields copied
            // so far.
            temp.put("id",object.getInt("id"));
            temp.put("placename",object.optString("placename"));
            temp.put("schno",object.optString("schno"));
            temp.put("status",object.optString("status"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(this, LsnmgtAgentNoteActivity.class);
        intent.putExtra("data",temp.toString());
        intent.putExtra("from_act_register",true);

        startActivity(intent);
    }

    /**
     * Rebuilds actItems from the response and gives every item a "color" field before a fresh
     * ActListAdapter is attached.
     */
    private void handleActList(JSONArray array) throws JSONException {
        actItems = new ArrayList<>();
        JSONObject item;
        // Items with the same activity name share one label color
        HashMap<String, String> tag = new HashMap<>();
        for (int i = 0; i < array.length(); i++) {
            item = array.getJSONObject(i);
            try {
                // The first distinct actname gets colors[0], the next colors[1], and so on; names
                // A, B, A get colors[0], colors[1], colors[0].
                String key = item.optString("actname");
                if (tag.containsKey(key)) {
                    item.put("color", tag.get(key));
                } else {
                    // tag.size() is read before tag.put, so the item and the map get the same
                    // palette index. An eleventh distinct name makes colors[10] throw, which the
                    // catch only logs, so that item is added with no color.
                    item.put("color", colors[tag.size()]);
                    tag.put(key, colors[tag.size()]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            actItems.add(item);
        }
        ActListAdapter adapter = new ActListAdapter(this);
        listRecycle.setAdapter(adapter);

        // The empty-state text is shown only when the response held no items.
        if (actItems.size() < 1) {
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
        }
    }


    /**
     * Runs once from initPage; calling it again would add a second divider decoration to the list.
     */
    private void bindViews() {
        listLayout = findViewById(R.id.listLayout);
        emptyText = findViewById(R.id.nodata);
        listRecycle = findViewById(R.id.listRecycle);
        contentLayout = findViewById(R.id.dLayout);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false);
        listRecycle.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(this,
                        DividerItemDecoration.VERTICAL);
        listRecycle.addItemDecoration(dividerItemDecoration);
        // The date label lives under the R.id.birthdayText id in this layout.
        dateText = findViewById(R.id.birthdayText);
    }

    /**
     * The click listener only reads datePicker when the label is tapped, by which time the dialog
     * below has been built.
     */
    private void initListeners() {
        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                datePicker.show();
            }
        });
        datePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                String myYear = String.valueOf(year);
                String myMonth = String.valueOf(monthOfYear + 1);
                String myDay = String.valueOf(dayOfMonth);

                if (monthOfYear < 9) {
                    myMonth = '0' + myMonth;
                }
                if (dayOfMonth < 10) {
                    myDay = '0' + myDay;
                }
                selectedDate = myYear + myMonth + myDay;
                String show = DateTools.formatWithPattern(selectedDate, false, "7");
                dateText.setText(show);
                // Sends the statistics request again for the newly picked date.
                showClassroomPicker();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Adds the tab fragment when the container is empty and replaces it otherwise, so calling this
     * twice leaves only one tab bar; index 0 starts selected.
     */
    private void initTabLayout() {
        FragmentManager fmr = getSupportFragmentManager();
        FragmentTransaction ft = fmr.beginTransaction();

        if (fmr.findFragmentById(R.id.modeltabLayout) == null) {
            tabFragment = TagListFragment.newInstance(buildTabItems(), 0);
            ft.add(R.id.modeltabLayout, tabFragment);
            ft.commitAllowingStateLoss();
        } else {
            tabFragment = TagListFragment.newInstance(buildTabItems(), 0);
            ft.replace(R.id.modeltabLayout, tabFragment);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Uses the same add-or-replace rule as initTabLayout, so the container holds one toolbar.
     */
    private void initToolbar(String name) {
        FragmentManager fmr = getSupportFragmentManager();
        FragmentTransaction ft = fmr.beginTransaction();

        if (fmr.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(name, 4));
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(name, 4));
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Ten label colors; list items take them in order of first appearance of their grouping key.
     */
    public static final String[] colors = {"#e67d74", "#33b679", "#f5511e", "#f6bf26", "#0a8044", "#039ce5", "#4051b6", "#7986cb", "#8e24aa", "#d50001"};

    /**
     * Works like handleActList but groups colors by actcode, and it attaches the shared
     * summaryAdapter again so the list shows the new summaryItems.
     */
    private void handleStatisticResult(JSONArray array) throws JSONException {
        summaryItems = new ArrayList<>();
        JSONObject item;
        // Items with the same activity code share one label color
        HashMap<String, String> tag = new HashMap<>();
        for (int i = 0; i < array.length(); i++) {
            item = array.getJSONObject(i);
            try {
                String key = item.optString("actcode");
                if (tag.containsKey(key)) {
                    item.put("color", tag.get(key));
                } else {
                    item.put("color", colors[tag.size()]);
                    tag.put(key, colors[tag.size()]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            summaryItems.add(item);
        }
        listRecycle.setAdapter(summaryAdapter);
        if (summaryItems.size() > 0) {
            emptyText.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds rows from the enclosing activity's actItems; a new instance is made for each
     * activity-list response.
     */
    class ActListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater layoutInflater;
        private final Context        context;

        public ActListAdapter(Context context) {
            this.layoutInflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = layoutInflater.inflate(R.layout.models_absent_cls_lsn_statistic_act_list_item, parent, false);
            return new ActListViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            JSONObject item = actItems.get(position);
            ActListViewHolder holder = (ActListViewHolder) viewHolder;
            try {
                // Each missing field falls back to an empty string, or to 0 for cls_order, so
                // partial items still bind.
                String name = item.has("clsname") ? item.getString("clsname") : "";
                String actname = item.has("actname") ? item.getString("actname") : "";
                int weekIndex = item.has("cls_order") ? item.getInt("cls_order") : 0;
                String week = item.has("clstimes_period") ? item.getString("clstimes_period") : "";
                // Each "/" in the period text becomes a line break, so "A/B" shows as two lines.
                String lsn = week.replaceAll("/", "\n");
                String color = item.optString("color");
                try {
                    // An empty or invalid color is only logged, so the label keeps whatever
                    // background it had before.
                    holder.libText.setBackgroundColor(Color.parseColor(color));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Puts the order number before the class name: cls_order 3 and clsname "X" give "3
                // X".
                String col1 = String.format("%d %s", weekIndex, name);
                holder.nameText.setText(col1);
                holder.libText.setText(actname);
                holder.weekText.setText(lsn);
                // Hides the label when there is no activity name and shows it otherwise, so a
                // recycled view does not keep it hidden.
                if (actname.equals("")) {
                    holder.libText.setVisibility(View.GONE);
                } else {
                    holder.libText.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return actItems.size();
        }

        /**
         * Each row click passes the holder's current adapter position to openActDetail, which
         * drops -1.
         */
        class ActListViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout layout;
            AlleTextView   nameText, libText, weekText;

            ActListViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                nameText = itemView.findViewById(R.id.nameText);
                libText = itemView.findViewById(R.id.libText);
                weekText = itemView.findViewById(R.id.weekText);
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openActDetail(getAdapterPosition());
                    }
                });
            }
        }
    }

    /**
     * Binds one card per statistics item from summaryItems, with counts of classes and students
     * for that activity and date.
     */
    class SummaryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater layoutInflater;
        private final Context        context;

        public SummaryAdapter(Context context) {
            this.layoutInflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = layoutInflater.inflate(R.layout.models_absent_cls_lsn_statistic_list_item, parent, false);
            return new SummaryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            JSONObject item = summaryItems.get(position);
            SummaryViewHolder holder = (SummaryViewHolder) viewHolder;
            try {
                String date;
                String dateStr = item.has("date") ? item.getString("date") : "";
                // Appends the weekday label to the formatted date, both computed from the same raw
                // date string.
                date = DateTools.formatWithPattern(dateStr, false, "7") + DateTools.weekdayLabel(dateStr);
                String row1 = item.has("actname") ? item.getString("actname") : "";
                String start = item.has("trbgntime") ? item.getString("trbgntime") : "";
                String end = item.has("trendtime") ? item.getString("trendtime") : "";
                // Formats both times and joins them as "start-end".
                String row2 = String.format("%s-%s", DateTools.formatTime(start), DateTools.formatTime(end));
                int row3Int = item.has("rollcall_ck") ? item.getInt("rollcall_ck") : 0;
                int row4Int = item.has("rollcall_un") ? item.getInt("rollcall_un") : 0;

                // The two class counts read as "N classes finished rollcall," and "N not yet
                // finished".
                String row3 = String.format("%d班完成點名，", row3Int);
                String row4 = String.format("%d班尚未完成", row4Int);

                int std_num = item.has("std_num") ? item.getInt("std_num") : 0;
                int std_show = item.has("std_show") ? item.getInt("std_show") : 0;
                int std_abs = item.has("std_abs") ? item.getInt("std_abs") : 0;
                int std_dayoff = item.has("std_dayoff") ? item.getInt("std_dayoff") : 0;
                // Students not yet marked are derived as the remainder: std_num 30, std_show 25,
                // std_abs 2 and std_dayoff 1 give 2. Nothing clamps the result, so it goes
                // negative if the other counts add up to more than std_num.
                int std_undo = std_num - std_show - std_abs - std_dayoff;
                String row5 = String.format("應到%d人", std_num);
                String row6 = String.format("出席%d人", std_show);
                String row7 = String.format("未點名%d人", std_undo);
                String row8 = String.format("請假%d人", std_dayoff);
                String row9 = String.format("缺席%d人", std_abs);

                String color = item.optString("color");
                try {
                    // As in ActListAdapter, a bad color is only logged and the label keeps its
                    // earlier background.
                    holder.libText.setBackgroundColor(Color.parseColor(color));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                holder.dateText.setText(date);
                holder.libText.setText(row1);
                holder.timeText.setText(row2);
                holder.doneText.setText(row3);
                holder.undoClsText.setText(row4);
                holder.shouldText.setText(row5);
                holder.normalText.setText(row6);
                holder.undoText.setText(row7);
                holder.leaveText.setText(row8);
                holder.missText.setText(row9);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return summaryItems.size();
        }

        class SummaryViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout layout;
            AlleTextView dateText,libText, reasonText, doneText, undoClsText,
                    shouldText, normalText, undoText, leaveText, missText,lsnText, timeText;

            SummaryViewHolder(View view) {
                super(view);
                layout = view.findViewById(R.id.layout);
                dateText = view.findViewById(R.id.dateText);
                libText = view.findViewById(R.id.libText);
                reasonText = view.findViewById(R.id.reasonText);
                doneText = view.findViewById(R.id.doneText);
                undoClsText = view.findViewById(R.id.undoClsText);
                shouldText = view.findViewById(R.id.shouldText);
                normalText = view.findViewById(R.id.normalText);
                undoText = view.findViewById(R.id.undoText);
                leaveText = view.findViewById(R.id.leaveText);
                missText = view.findViewById(R.id.missText);
                lsnText = view.findViewById(R.id.lsnText);
                timeText = view.findViewById(R.id.timeText);

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Ignores taps that arrive while the position is -1 during a list change.
                        if (getAdapterPosition() < 0) {
                            return;
                        }
                        Intent intent = new Intent(RollcallStatisticListActivity.this, RollcallStatisticDetailActivity.class);
                        // Passes the whole summary item, including the added "color" field, as a
                        // JSON string.
                        intent.putExtra("data", summaryItems.get(getAdapterPosition()).toString());
                        startActivity(intent);

                    }
                });
            }
        }
    }

    /**
     * The order of these titles sets the indices that onTagSelected receives: 0 for the statistics
     * view and 1 for the activity list.
     */
    private JSONArray buildTabItems() {
        JSONArray result = new JSONArray();
        String[] tags = new String[]{"點名統計查詢", "指定代課"};
        for (int index = 0; index < tags.length; index++) {
            String title = tags[index];
            JSONObject item = new JSONObject();
            try {
                item.put("tagName", title);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            result.put(item);
        }
        return result;
    }

    /**
     * Closing the toolbar and pressing back both end up here and finish the activity.
     */
    @Override
    public void onCancel() {
        this.finish();
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onReset2() {
        onCancel();
    }

    /**
     * Index 0 shows the date row and reloads statistics for selectedDate. Index 1 hides the date
     * row and requests the activity list. Any other index does nothing.
     */
    @Override
    public void onTagSelected(int index) {
        if (index == 0) {
            contentLayout.setVisibility(View.VISIBLE);
            showClassroomPicker();
        } else if (index == 1) {
            contentLayout.setVisibility(View.GONE);
            requestSignList();
        }
    }

    /**
     * Shows the server message after its first colon: "E1:Not found" becomes "Not found". With no
     * colon, indexOf gives -1, so the whole message is kept. A missing message falls back to the
     * generic error string.
     */
    @Override
    public void onFailure(JSONObject result, String method) {
        try {
            String errorMsg = result.has("message") ? result.getString("message") : getString(R.string.unkoown_error);
            errorMsg = errorMsg.substring(errorMsg.indexOf(":") + 1);
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(errorMsg).setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the activity with SchoolApp, and sets the layout before initPage because initPage
     * looks up views from it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        schoolApp = SchoolApp.getInstance();
        schoolApp.registerActivity(this);
        setContentView(R.layout.models_absent_cls_lsn_statistic_list);
        initPage();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event, with repeat count 0, finishes the screen; repeats while the
        // key is held go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Always sends the current timestamp as the date, not selectedDate; the API name
     * "getActsignList" is the key onSuccess uses to route the reply to handleActList.
     */
    protected void requestSignList() {
        JSONObject para = new JSONObject();
        try {
            para.put("schno", accountData.getSchno());
            para.put("method", "getActsignList");
            para.put("date", DateTools.currentTimestamp(8));
            AbsentApi absApi = new AbsentApi(this);
            absApi.getActStatistic("getActsignList", schoolApp.getTargetUrlBase(), para, schoolApp.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the statistics request under the API name "get_act_statistic", which onSuccess routes
     * to handleStatisticResult, while the body carries method "getActList".
     */
    protected void showClassroomPicker() {
        JSONObject para = new JSONObject();
        try {
            para.put("schno", accountData.getSchno());
            para.put("method", "getActList");
            para.put("date", selectedDate);
            // For any auth value other than "4", the account identity is added as idno.
            if (!moduleName.equals("4")) {
                para.put("idno", accountData.getIdentity());
            }
            AbsentApi absApi = new AbsentApi(this);
            absApi.getActStatistic("get_act_statistic", schoolApp.getTargetUrlBase(), para, schoolApp.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs each response, then picks the handler by API name; any other name is ignored. A
     * JSONException from a handler is passed on to the caller.
     */
    @Override
    public void onSuccess(JSONArray result, String apiName, JSONObject extra) throws JSONException {
        AppLog.log(className, "ApiName = " + apiName + " para = " + result);
        switch (apiName) {
            case "get_act_statistic":
                handleStatisticResult(result);
                break;
            case "getActsignList":
                handleActList(result);
                break;
        }
    }

}
