/*
 * Shows, for one date, a two-level list of temperature measurement progress: grade-year rows
 * first, then the class rows of a tapped year. Loading is chained: requestGroupList fetches the
 * group list, and its success fills the year rows and then calls requestTemperature, whose result
 * bindTemperatureData turns into per-class summaries and summed per-year totals. The adapter reads
 * the shared items list, both summary maps and the enable flags at bind time, so counts appear
 * only after the second response. viewMode records the current level, and back, onCancel and
 * onReset2 step from classes to years or finish at the year level.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.api.HomeBookApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.DateBarFragment;
import app.core.KeyInputListener;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;

public class TempGroupListActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, KeyInputListener {

    /**
     * Simple class name used as the log tag, taken from after the last dot of the full name, e.g.
     * "a.b.TempGroupListActivity" gives "TempGroupListActivity".
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    private LinearLayout clsLayout;
    private AlleTextView clsText, countText;
    private AlleTextView noDataText;
    private RecyclerView listRecycle;

    private AccountData accountData;

    private final Calendar calendar = Calendar.getInstance();

    private ToolbarFragment topBar;

    private LayoutInflater layoutInflater;
    private SchoolApp schoolApp;

    TempGroupListActivity.GroupAdapter adapter;
    /**
     * Rows currently shown; refreshItems swaps in a new list that the adapter reads through the
     * outer class, so every swap must be followed by notifyDataSetChanged.
     */
    private ArrayList<JSONObject> items = new ArrayList<>();

    /**
     * Overwritten in initPage by the intent's "nowDate" extra before the first request is sent.
     */
    private String nowDate = DateTools.currentTimestamp(8);


    /**
     * Empty until the first group list arrives, "year" at the top level and "cls" after a year is
     * opened; while it is empty, onCancel does nothing.
     */
    private String viewMode = "";
    private String year = "";

    /**
     * Kept so onCancel can restore the year rows without a new request.
     */
    private JSONArray yearList;

    /**
     * Per grade-year totals keyed by the first character of a class id; rebuilt on each
     * temperature response.
     */
    private HashMap<String, JSONObject> yearSummaries = new HashMap<>();

    /**
     * Temperature entries keyed by class id, including an entry under "" when an item has no class
     * id.
     */
    private HashMap<String, JSONObject> classSummaries = new HashMap<>();

    /**
     * Both stay false until a temperature response arrives, so the two count texts in every row
     * are hidden until then.
     */
    private boolean teaEnable, parEnable;

    private void readDateFromIntent() {
        nowDate = getIntent().getStringExtra("nowDate");
    }

    /**
     * The adapter is built before bindViews attaches it, and the date is read before the date bar
     * is created so the bar shows it; the request goes last because its callbacks write to the
     * bound views.
     */
    private void initPage() {
        accountData = AccountRepository.getInstance(this).getAccount();
        AppLog.d(tag, "accountData = " + accountData);
        layoutInflater = LayoutInflater.from(this);

        adapter = new GroupAdapter(this);

        setupTopBar("\u5168\u6821\u9ad4\u6eab\u91cf\u6e2c");

        readDateFromIntent();

        setupDateBar();

        bindViews();
        setupListeners();

        requestGroupList();
    }

    /**
     * Copies each array element into a fresh list; an empty array shows the no-data text, and a
     * non-object element throws before the adapter is told.
     */
    private void refreshItems(JSONArray forRecyclerView) throws JSONException {
        items = new ArrayList<>();
        for (int i = 0; i < forRecyclerView.length(); i++) {
            JSONObject item = forRecyclerView.getJSONObject(i);
            items.add(item);
        }

        if(items.size() < 1)
            noDataText.setVisibility(View.VISIBLE);
        else
            noDataText.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
    }

    private void setupDateBar() {
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // A date bar already in the container is replaced rather than added a second time;
        // commitAllowingStateLoss lets the commit run even after state has been saved.
        if (fm.findFragmentById(R.id.modeldatebarLayout) == null) {
            ft.add(R.id.modeldatebarLayout, new DateBarFragment(this, nowDate));
            ft.commitAllowingStateLoss();

        } else {
            ft.replace(R.id.modeldatebarLayout, new DateBarFragment(this, nowDate));
            ft.commitAllowingStateLoss();
        }
    }

    private void bindViews() {
        clsLayout = findViewById(R.id.clsLayout);
        clsText = findViewById(R.id.clsText);
        noDataText = findViewById(R.id.nodata);
        listRecycle = findViewById(R.id.listRecycle);
        countText = findViewById(R.id.countText);

        LinearLayoutManager layoutManager = new LinearLayoutManager(TempGroupListActivity.this, LinearLayoutManager.VERTICAL, false);
        listRecycle.setLayoutManager(layoutManager);
        listRecycle.setAdapter(adapter);

    }

    private void setupListeners() {
        countText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TempGroupListActivity.this, TempReplyListActivity.class);
                intent.putExtra("nowDate", nowDate);
                // An empty class id with isSch set opens the whole-school reply list; it is
                // started without a request code, so returning does not reload counts as class
                // rows do.
                intent.putExtra("classid", "");
                intent.putExtra("isSch", true);
                startActivity(intent);
            }
        });

    }

    /**
     * Worked example: classes "101" with tea 3, par 2 and "102" with tea 4, par 1 give year "1"
     * tea 7, par 3. The year entry starts as a copy of the first class seen, so only the two
     * counts are summed and its other fields come from that class.
     */
    private void bindTemperatureData(JSONArray jsonArray, JSONObject jsonObject) throws JSONException {
        teaEnable = jsonObject.optBoolean("clm2_temp_tea_enable");
        parEnable = jsonObject.optBoolean("clm2_temp_par_enable");

        int hotCount = jsonObject.optInt("temperature_hot_count");
        String countString = String.format("%d\u4f4d\u767c\u71d2", hotCount);
        countText.setText(countString);
        // The hot count is shown only when it is non-zero.
        if(hotCount != 0) {
            countText.setVisibility(View.VISIBLE);
        } else {
            countText.setVisibility(View.GONE);
        }

        yearSummaries = new HashMap<>();
        classSummaries = new HashMap<>();

        for(int i=0; i<jsonArray.length(); i++) {
            JSONObject item = jsonArray.getJSONObject(i);
            String classid = item.optString("classid");

            classSummaries.put(classid, item);

            if(!classid.equals("")) {
                // the first character of the class id is the grade year
                String year = classid.substring(0, 1);
                if(yearSummaries.containsKey(year)) {
                    JSONObject itemYear = yearSummaries.get(year);
                    itemYear.put("temperature_tea_count", itemYear.optInt("temperature_tea_count") + item.optInt("temperature_tea_count"));
                    itemYear.put("temperature_par_count", itemYear.optInt("temperature_par_count") + item.optInt("temperature_par_count"));

                    yearSummaries.put(year, itemYear);
                } else {
                    // Copied through toString so that adding later classes to the year total
                    // leaves the first class's own entry in classSummaries unchanged.
                    JSONObject itemYear = new JSONObject(item.toString());
                    itemYear.put("year", year);
                    yearSummaries.put(year, itemYear);
                }
            }
        }

        // Rebinds all rows so they pick up the new summaries and enable flags.
        adapter.notifyDataSetChanged();
    }

    private void setupTopBar(String titleString) {
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            // topBar is kept so later view switches can change its title text.
            topBar = ToolbarFragment.newInstance(titleString, 4);
            ft.add(R.id.modeltopLayout, topBar);
            ft.commitAllowingStateLoss();
        } else {
            topBar = ToolbarFragment.newInstance(titleString, 4);
            ft.replace(R.id.modeltopLayout, topBar);
            ft.commitAllowingStateLoss();
        }

    }

    /**
     * A year row carries its classes in "cls"; that array is read first, so if it is missing the
     * caught exception leaves the view unchanged.
     */
    private void showYearDetail(JSONObject item) {
        try{
            JSONArray cls = item.getJSONArray("cls");
            year = item.optString("year");
            String yearname = item.getString("yearname");
            topBar.setTitleText(yearname + "\u9ad4\u6eab\u91cf\u6e2c");
            clsText.setText(yearname);

            viewMode = "cls";
            refreshItems(cls);
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * At the class level this restores the year rows from the stored yearList; at the year level
     * it closes the activity.
     */
    @Override
    public void onCancel() {
        if(viewMode.equals("year")) {
            finish();
        } else if(viewMode.equals("cls")) {
            topBar.setTitleText("\u5168\u6821\u9ad4\u6eab\u91cf\u6e2c");
            viewMode = "year";
            clsText.setText("\u5168\u6821");

            try {
                refreshItems(yearList);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onConfirm() {
    }

    /**
     * Handled the same way as back.
     */
    @Override
    public void onReset2() {
        onCancel();
    }

    @Override
    public void onFailure(final JSONObject jsonError, final String apiName) {
        try {
            String message;
            if (jsonError.has("message"))
                message = jsonError.getString("message");
            else
                message = getString(R.string.unkoown_error);
            // Keeps the text after the first colon, e.g. "E01:Timeout" becomes "Timeout"; with no
            // colon indexOf returns -1 and the whole message is kept.
            message = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only a failed group-list request acts like back when the
                                    // dialog is confirmed; a failed temperature request just
                                    // closes the dialog.
                                    if (apiName.equals("getHomeBook")) {
                                        onCancel();
                                    }
                                }
                            }).show();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1003 is the request code used when a class row opens its reply list; on return only the
        // temperature counts are reloaded, whatever the result code.
        if(requestCode == 1003) {
            requestTemperature();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        schoolApp = SchoolApp.getInstance();
        schoolApp.registerActivity(this);
        setContentView(R.layout.models_temp_group_list);
        initPage();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press is taken; repeats from a held key fall through to the default
        // handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onKeyInput(String forDate) {
        nowDate = forDate;
        countText.setVisibility(View.GONE);
        requestGroupList();
    }

    /**
     * The result arrives in onSuccess under the name "getHomeBook", where it starts the
     * temperature request.
     */
    protected void requestGroupList() {
        JSONObject para = new JSONObject();
        try {
            para.put("method", "getGroupList");
            para.put("date", nowDate);
            HomeBookApi api = new HomeBookApi(this);
            api.getHomeBook(schoolApp.getTargetUrlBase(), para, schoolApp.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The result arrives in onSuccess under the name "getTemperature".
     */
    protected void requestTemperature() {
        JSONObject para = new JSONObject();
        try {
            para.put("date", nowDate);
            para.put("multiple", "1");
            HomeBookApi api = new HomeBookApi(this);
            api.getTemperature(schoolApp.getTargetUrlBase(), para, schoolApp.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onSuccess(JSONArray jsonArray, String apiName, JSONObject jsonObject) throws JSONException {
        AppLog.d(tag, "ApiName = " + apiName + " para = " + jsonArray);
        // Responses under any other API name are ignored.
        switch (apiName) {
            case "getHomeBook":
                yearList = jsonArray;
                topBar.setTitleText("\u5168\u6821\u9ad4\u6eab\u91cf\u6e2c");
                viewMode = "year";
                clsText.setText("\u5168\u6821");
                refreshItems(yearList);
                // Temperature is requested only once the year rows are in place, so the summaries
                // are applied to the current list.
                requestTemperature();
                break;
            case "getTemperature":
                bindTemperatureData(jsonArray, jsonObject);
                break;
        }
    }

    class GroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;
        private final Context context;

        public GroupAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            // The row type chooses which summary map is read; a row with no match uses an empty
            // object, so both counts read 0, e.g. "(0/30)" for 30 students.
            JSONObject data = items.get(position);
            GroupViewHolder vh = (GroupViewHolder) holder;
            String type = data.optString("type");
            int stdcount = data.optInt("stdcount");
            JSONObject summary = new JSONObject();
            if(type.equals("year")) {
                String yearname = data.optString("yearname");
                vh.titleText.setText(yearname);
                String year = data.optString("year");

                if(yearSummaries.containsKey(year))
                    summary = yearSummaries.get(year);
                else {
                    summary = new JSONObject();
                }

            } else if(type.equals("cls")) {
                String classname = data.optString("classname");
                String classid = data.optString("classid");
                vh.titleText.setText(classname);

                if(classSummaries.containsKey(classid))
                    summary = classSummaries.get(classid);
                else {
                    summary = new JSONObject();
                }
            }

            // optInt yields 0 for missing keys, so rows show zero counts until the temperature
            // response fills the maps.
            String teaCount = String.format("\u5c0e\u5e2b\u91cf\u6e2c(%d/%d)", summary.optInt("temperature_tea_count"), stdcount);
            String parCount = String.format("\u5bb6\u9577\u91cf\u6e2c(%d/%d)", summary.optInt("temperature_par_count"), stdcount);

            vh.teaCountText.setText(teaCount);
            vh.parCountText.setText(parCount);

            if(parEnable) {
                vh.parCountText.setVisibility(View.VISIBLE);
            } else {
                vh.parCountText.setVisibility(View.GONE);
            }

            if(teaEnable) {
                vh.teaCountText.setVisibility(View.VISIBLE);
            } else {
                vh.teaCountText.setVisibility(View.GONE);
            }

            // Year rows drill down in place; class rows open that class's reply list with request
            // code 1003 so counts reload on return.
            vh.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(type.equals("year")) {
                        showYearDetail(data);
                    } else {
                        Intent intent = new Intent(TempGroupListActivity.this, TempReplyListActivity.class);
                        intent.putExtra("nowDate", nowDate);
                        intent.putExtra("classid", data.optString("classid"));
                        startActivityForResult(intent, 1003);
                    }
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // attachToRoot is false because the RecyclerView adds the item view to the parent
            // itself.
            View v = inflater.inflate(R.layout.models_temp_group_list_item, parent, false);
            return new GroupViewHolder(v);
        }

        class GroupViewHolder extends RecyclerView.ViewHolder {
            AlleTextView titleText, teaCountText, parCountText;
            CardView cardView;
            GroupViewHolder(View itemView) {
                super(itemView);
                titleText = itemView.findViewById(R.id.titleText);
                parCountText = itemView.findViewById(R.id.parCountText);
                teaCountText = itemView.findViewById(R.id.teaCountText);
                cardView = itemView.findViewById(R.id.cardview);
            }
        }
    }

}
