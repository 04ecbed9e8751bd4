/*
 * Shows the signed-in user's surveys in a list, with up to three tabs: "我的問卷", "問卷列表" and "開放問卷".
 * Each list comes from SurveyApi, filtered by the search box. onCreate calls setup, which reads
 * the app mode and intent extras, binds views and builds the toolbar and tab fragments. Choosing a
 * tab or pressing search runs onTabSelected, then requestSurveys; the reply arrives in onSuccess,
 * and onListLoaded fills surveyList, refreshes the adapter and rebuilds the tabs with the new
 * counts. The adapter, openSurvey and onTabSelected all share currentIndex and tabItems, so
 * updateTabs must run before any of them reads a tab title.
 */
package tw.com.gartavan.app.scss12.schapp.models.survey;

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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import app.api.SurveyApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.TabFragment;
import app.core.TabSelectListener;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.ModuleAuthStore;
import app.model.AccountData;
import app.util.DateTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Acts as its own API callback (onSuccess/onFailure), toolbar listener
 * (onCancel/onConfirm/onReset2) and tab listener (onTabSelected).
 */
public class SurveySearchActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, TabSelectListener {

    /**
     * The simple class name, taken after the last dot of the full name, so log lines read
     * "SurveySearchActivity".
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * Locale.UK groups thousands with commas, so a count of 1234 in the stats row prints as
     * "1,234".
     */
    private final NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.UK);
    private SurveyListAdapter adapter;
    private LayoutInflater inflater;
    private AccountData accountData;

    private RecyclerView recyclerView;
    private AlleTextView noDataText;
    private EditText searchInput;
    private RelativeLayout searchLayout;
    private ImageView searchButton;

    /**
     * Replaced with a new list on each load rather than cleared. The adapter reads this field
     * directly each time, so the new list is what it shows.
     */
    private ArrayList<JSONObject> surveyList = new ArrayList<>();
    private ArrayList<JSONObject> tabItems;//分頁資料
    private boolean fromMessage;
    private String surveyUuid;
    private String currentTitle; //目前分頁
    private TabFragment tabFragment;
    /**
     * Tab badge counts in tab order: index 0 is "我的問卷", 1 is "問卷列表", 2 is "開放問卷". They stay 0
     * until the first list reply arrives.
     */
    private final Integer[] counts = {0,0,0};
    /**
     * Index into tabItems for the active tab. It is read by the adapter and openSurvey to pick
     * which status scheme and open action apply.
     */
    private int currentIndex = 0;
    /**
     * Module authorization level. Only "4" shows the tab bar and the finished/unfinished stats;
     * any other value hides the tabs.
     */
    private String mode = "1";


    /**
     * 讀取APP模式
     */
    private void loadAppMode() {
        try {
            // If the lookup throws, mode keeps its default of "1", which hides the tab bar in
            // setup.
            mode = ModuleAuthStore.getInstance(this).findByModule("app-survey123").getAuth();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 讀取上個頁面傳來的訊息 來自訊息中心
     */
    private void readIntentExtras() {
        fromMessage = getIntent().getBooleanExtra("fromMsg", false);
        if (fromMessage) {
            surveyUuid = getIntent().getStringExtra("survey_uuid");
            // A message link always targets "問卷列表" (index 1), so the later openSurvey call uses
            // that tab's sheet dialog.
            currentIndex = 1;
        }
        AppLog.log(tag, "nowIndex = " + currentIndex);
    }

    private void setup() {
        accountData = AccountRepository.getInstance(this).getAccount();
        adapter = new SurveyListAdapter(this);
        inflater = LayoutInflater.from(this);
        // Only matters for non-integer values; the stats row passes ints, so nothing prints after
        // the decimal point.
        numberFormat.setMaximumFractionDigits(3);
        loadAppMode();
        readIntentExtras();
        bindViews();
        showSurveyFragment();
        updateTabs();
        setupSearch();
        // This runs after updateTabs has already built the tabs with the earlier index. In non-"4"
        // mode the bar is hidden and later requests and opens use "問卷列表".
        if (!mode.equals("4")) {
            findViewById(R.id.switchTabLayout).setVisibility(View.GONE);
            currentIndex = 1;

        }
    }

    private void bindViews() {
        recyclerView = findViewById(R.id.recyclerView);
        noDataText = findViewById(R.id.nodata);
        searchInput = findViewById(R.id.searchEdit);
        searchLayout = findViewById(R.id.searchLayout);
        searchButton = findViewById(R.id.searchBtn);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        int color = AccountRepository.getInstance(this).getRoleColor();
        searchLayout.setBackgroundColor(color);
    }

    private void onListLoaded(JSONArray result, JSONObject message) throws JSONException {
        // A fresh list per response, so results from a previous tab or keyword never mix with the
        // new ones.
        surveyList = new ArrayList<>();
        for (int i = 0; i < result.length(); i++) {
            JSONObject object = result.getJSONObject(i);
            if (fromMessage) {
                String uuid = object.optString("uuid");
                if (uuid.equals(surveyUuid)) {
                    AppLog.log(tag, "uuid = " + uuid);
                    // openSurvey clears fromMessage, so only the first matching uuid opens a
                    // survey and later reloads don't reopen it. The object is still added to the
                    // list below.
                    openSurvey(object);
                }
            }
            surveyList.add(object);
        }
        if (surveyList.size() > 0) {
            noDataText.setVisibility(View.GONE);
        } else {
            noDataText.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
        // optInt gives 0 when the server omits a count, so a badge falls back to 0 rather than
        // failing.
        counts[0] = message.optInt("mylist_count");
        counts[1] = message.optInt("normal_count");
        counts[2] = message.optInt("open_count");
        // Rebuilds the tab fragment so the badges show the counts just received.
        updateTabs();
    }

    private void setupSearch() {
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-requests the current tab; requestSurveys reads the keyword from the search
                // box at call time.
                onTabSelected(currentIndex);
            }
        });
    }

    private void showSurveyFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentById(R.id.modeltopLayout);
        // The toolbar is added on first creation and replaced if one already sits in the
        // container, so the container never holds two toolbars.
        if (fragment == null) {
            transaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance("電子問卷", 1));
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("電子問卷", 1));
            transaction.commit();
        }

    }

    private void openSurvey(JSONObject object) {
        fromMessage = false;
        AppLog.log(tag, "object = " + object);
        // Picks the open action from the active tab's title; a title matching no case does
        // nothing.
        String title = tabItems.get(currentIndex).optString("title");
        switch (title) {
            case "我的問卷":
                Intent intent = new Intent(this, SurveyDetailActivity.class);
                // SurveyDetailActivity gets the survey through this shared app-wide slot, not
                // through intent extras.
                SchoolApp.getInstance().setUserProfile(object);
                // On return, onActivityResult reloads the current tab for RESULT_OK whatever the
                // request code.
                startActivityForResult(intent, 100);
                break;
            case "問卷列表":
            case "開放問卷":
                String resultUuid = object.optString("result_uuid");
                String param = object.optString("param");
                // The URL reaches the dialog through its arguments bundle under the key "url".
                SurveySheetDialog sheet = SurveySheetDialog.getInstance();
                Bundle bundle = new Bundle();
                // The URL prefix is whatever getTargetUrlBase returns. The path is appended
                // directly, so that value must end in a separator. A non-empty "param" takes
                // precedence over "result_uuid". If both are empty, a notice is shown and no sheet
                // opens.
                String url = String.format("%smodule/survey123/module/survey123/a4/welcome?uuid=%s", SchoolApp.getInstance().getTargetUrlBase(), resultUuid);
                if (!param.isEmpty()) {
                    url = String.format("%smodule/survey123/module/survey123/a4/welcome?param=%s", SchoolApp.getInstance().getTargetUrlBase(), param);
                } else if (resultUuid.isEmpty()) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.notice)
                            .setMessage("找不到問卷")
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                    return;
                }
                AppLog.log(tag, "url = " + url);
                bundle.putString("url", url);
                sheet.setArguments(bundle);
                sheet.show(getSupportFragmentManager(), "surveySheetDialog");
                break;
        }
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onTabSelected(int position) {
        JSONObject obj;
        currentIndex = position;
        // onTabSelected is the only place that sets currentTitle, and the adapter compares it when
        // binding rows.
        currentTitle = String.valueOf(tabItems.get(position).optString("title"));
        switch (currentTitle) {
            case "我的問卷":
                obj = new JSONObject();
                try {
                    // Each tab differs only in "method": "mylist" for my surveys, none for the
                    // general list, "open" for open surveys. requestSurveys then adds the keyword.
                    obj.put("method", "mylist");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                requestSurveys(obj);
                break;
            case "問卷列表":

                // The general list sends no method at all, only the keyword that requestSurveys
                // adds.
                requestSurveys(new JSONObject());
                break;
            case "開放問卷":
                obj = new JSONObject();
                try {
                    obj.put("method", "open");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                requestSurveys(obj);
                break;
        }
    }

    @Override
    public void onReset2() {
        onCancel();
    }

    @Override
    public void onFailure(JSONObject response, String apiName) {
        try {
            String text;
            if (response.has("message"))
                text = response.getString("message");
            else
                text = getString(R.string.unkoown_error);
            // Keeps the text after the first colon; with no colon, indexOf gives -1 and the whole
            // text is kept. For example "E1:Not found" shows "Not found".
            text = text.substring(text.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(text)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateTabs() {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentById(R.id.switchTabLayout);
        tabItems = new ArrayList<>();

        try {
            JSONObject item0 = new JSONObject();
            item0.put("title", "我的問卷");
            item0.put("value", counts[0].toString());
            tabItems.add(item0);

            JSONObject item1 = new JSONObject();
            item1.put("title", "問卷列表");
            item1.put("value", counts[1].toString());
            tabItems.add(item1);

            JSONObject item2 = new JSONObject();
            item2.put("title", "開放問卷");
            item2.put("value", counts[2].toString());
            tabItems.add(item2);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        int size = tabItems.size();
        String[] titles = new String[size];
        for (int i = 0; i < tabItems.size(); ++i) {
            // Each tab entry is passed as the JSON text of its object, holding both title and
            // count value, not as a bare title.
            titles[i] = tabItems.get(i).toString();
        }
        // Caps the visible tab count at 5; with the three tabs built here, size stays 3.
        if (size >= 5)
            size = 5;
        // A new TabFragment is built on every call, with currentIndex as its selected position, so
        // the highlighted tab follows the current index.
        tabFragment = TabFragment.newInstanceWithType(titles, currentIndex, size, 11);
        if (fragment == null) {
            transaction.add(R.id.switchTabLayout, tabFragment);
            transaction.commit();
        } else {
            transaction.replace(R.id.switchTabLayout, tabFragment);
            transaction.commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.log(tag, "requestCode = " + requestCode);
        if (resultCode == RESULT_OK) {
            // Any RESULT_OK reloads the active tab, so changes made in the detail screen show up
            // in the list.
            onTabSelected(currentIndex);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The app singleton is told about this activity before the layout is set and setup runs.
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.models_survey_search);
        setup();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key press is handled, and it finishes through onCancel. Repeats from
        // a held key fall through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void requestSurveys(JSONObject obj) {
        try {
            String keyword = searchInput.getText().toString();
            // Writes into the caller's object, and an empty search box still sends an empty
            // "keyword".
            obj.put("keyword", keyword);
            SurveyApi api = new SurveyApi(this);
            // Passing this as the callback means the reply arrives in onSuccess or onFailure on
            // this activity.
            api.getSurveyList(SchoolApp.getInstance().getTargetUrlBase(), obj, SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray result, String apiName, JSONObject message) throws JSONException {
        AppLog.log(tag, "ApiName = " + apiName + " para = " + result);
        // Only the "getList" reply fills the list; replies under any other API name are logged and
        // otherwise ignored.
        if (apiName.equals("getList")) {
            onListLoaded(result, message);
        }
    }


    class SurveyListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;

        public SurveyListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            // Reads the outer list on each call, so the count tracks surveyList even after
            // onListLoaded swaps in a new list.
            return surveyList.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            SurveyViewHolder viewHolder = (SurveyViewHolder) holder;
            JSONObject obj = surveyList.get(position);
            // The two tab groups read different fields: "我的問卷" uses "status" (0 to 3) and the
            // other two tabs use "result_status" (1 to 3).
            String result_status = obj.optString("result_status"); //問卷狀態
            String status = obj.optString("status"); //問卷狀態
            String name = obj.optString("name");
            String stime = obj.optString("stime");
            String etime = obj.optString("etime");
            stime = DateTools.formatWithPattern(stime, false, "8");
            etime = DateTools.formatWithPattern(etime, false, "8");
            String schName = obj.optString("schname");
            String teaName = obj.optString("teaname");
            // School name and teacher name are joined with no separator: schname "A" and teaname
            // "B" give "AB 發布".
            String publisher = String.format("%s%s 發布", schName, teaName);
            String impname = obj.optString("impt_name");
            JSONObject calc = obj.optJSONObject("calc");
            // The scheme for each row comes from the active tab, so every row is redrawn by
            // notifyDataSetChanged after a tab switch.
            String title = String.valueOf(tabItems.get(currentIndex).optString("title"));
            switch (title) {
                case "我的問卷":
                    if (status.equals("0")) {
                        viewHolder.statusText.setText("草稿");
                        viewHolder.statusCard.setCardBackgroundColor(Color.parseColor("#19a6e5"));
                        viewHolder.itemLayout.setBackgroundColor(Color.parseColor("#e6f7ff"));
                    } else if (status.equals("1")) {
                        viewHolder.statusText.setText("填寫中");
                        viewHolder.statusCard.setCardBackgroundColor(Color.parseColor("#12a38c"));
                        viewHolder.itemLayout.setBackgroundColor(Color.parseColor("#f0fff0"));
                    } else if (status.equals("2")) {
                        viewHolder.statusText.setText("已截止");
                        viewHolder.statusCard.setCardBackgroundColor(Color.parseColor("#909090"));
                        viewHolder.itemLayout.setBackgroundColor(Color.parseColor("#fafbfd"));
                    } else if (status.equals("3")) {
                        viewHolder.statusText.setText("已下架");
                        viewHolder.statusCard.setCardBackgroundColor(Color.parseColor("#f57368"));
                        viewHolder.itemLayout.setBackgroundColor(Color.parseColor("#fff1f0"));
                    }
                    break;
                case "問卷列表":
                case "開放問卷":
                    if (result_status.equals("1")) {
                        viewHolder.statusText.setText("填寫中");
                        viewHolder.statusCard.setCardBackgroundColor(Color.parseColor("#09a38c"));
                        viewHolder.itemLayout.setBackgroundColor(Color.parseColor("#f0fff0"));
                    } else if (result_status.equals("2")) {
                        viewHolder.statusText.setText("已填寫");
                        viewHolder.statusCard.setCardBackgroundColor(Color.parseColor("#868686"));
                        viewHolder.itemLayout.setBackgroundColor(Color.parseColor("#fafbfd"));
                    } else if (result_status.equals("3")) {
                        viewHolder.statusText.setText("已截止");
                        viewHolder.statusCard.setCardBackgroundColor(Color.parseColor("#ff5797"));
                        viewHolder.itemLayout.setBackgroundColor(Color.parseColor("#fff5f5"));
                    }
                    break;
            }

            viewHolder.titleText.setText(name);
            viewHolder.startTimeText.setText(stime);
            viewHolder.endTimeText.setText(etime);
            viewHolder.publisherText.setText(publisher);
            viewHolder.imptText.setText(impname);
            // The stats row is shown only on "我的問卷". The counts inside it are filled only when
            // calc is present and mode is "4".
            if (currentTitle.equals("我的問卷")) {
                viewHolder.statLayout.setVisibility(View.VISIBLE);
            } else {
                viewHolder.statLayout.setVisibility(View.GONE);
            }
            if (calc != null && mode.equals("4")) {
                int all = calc.optInt("total");
                int finish = calc.optInt("finished");
                int unfinish = calc.optInt("unfinished");
                // Each count goes through numberFormat, so 1500 prints as "全部1,500人".
                viewHolder.allCountText.setText(String.format("全部%s人", numberFormat.format(all)));
                viewHolder.doneCountText.setText(String.format("已填寫%s人", numberFormat.format(finish)));
                viewHolder.undoneCountText.setText(String.format("未填寫%s人", numberFormat.format(unfinish)));
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_survey_list_item, parent, false);
            return new SurveyViewHolder(view);
        }

        class SurveyViewHolder extends RecyclerView.ViewHolder {

            LinearLayout itemLayout;
            CardView statusCard;
            AlleTextView titleText, startTimeText, endTimeText, publisherText, statusText, imptText;
            AlleTextView allCountText, doneCountText, undoneCountText;
            CardView allCountCard, doneCountCard, undoneCountCard;
            FlexboxLayout statLayout;

            SurveyViewHolder(@NonNull View itemView) {
                super(itemView);

                itemLayout = itemView.findViewById(R.id.layout);
                statusCard = itemView.findViewById(R.id.statusLayout);
                statusText = itemView.findViewById(R.id.statusText);

                titleText = itemView.findViewById(R.id.titleText);
                startTimeText = itemView.findViewById(R.id.stimeText);
                endTimeText = itemView.findViewById(R.id.etimeText);
                publisherText = itemView.findViewById(R.id.publisherText);
                imptText = itemView.findViewById(R.id.imptText);

                allCountText = itemView.findViewById(R.id.allCountText);
                doneCountText = itemView.findViewById(R.id.doneCountText);
                undoneCountText = itemView.findViewById(R.id.undoneCountText);
                allCountCard = itemView.findViewById(R.id.allCountCard);
                doneCountCard = itemView.findViewById(R.id.doneCountCard);
                undoneCountCard = itemView.findViewById(R.id.undoneCountCard);
                statLayout = itemView.findViewById(R.id.statLayout);
                itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // getAdapterPosition returns a negative value when the holder no longer
                        // maps to an item, such as during a list refresh. Returning early avoids
                        // indexing surveyList with it.
                        if (getAdapterPosition() < 0)
                            return;
                        // The object comes from the current surveyList, and openSurvey decides the
                        // action from the active tab.
                        JSONObject obj = surveyList.get(getAdapterPosition());
                        openSurvey(obj);

                    }
                });

            }
        }
    }
}
