/*
 * Shows the signed-in user's counseling cases grouped by stage. On create it asks the counseling
 * API for per-stage counts, builds one tab per stage in tabLayout and clicks the first tab, which
 * requests that stage's case list. Both replies come back through onSuccess, which switches on the
 * API name. List rows are drawn by the inner CaseAdapter, and tapping a row opens
 * CounselingCaseActivity with the case uuid. Every request reads session and userInfo, so init
 * must fill them before the first load; caseButtons is shared by all tab click handlers.
 */
package tw.com.gartavan.app.scss12.schapp.models.counseling;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.api.CounselingApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.counseling.CounselingViews;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class CounselingCaseListActivity extends NetworkStatusActivity implements ActionListener, ApiCallback {

    /**
     * Keeps only the text after the last dot of the class name for use as the log tag, e.g.
     * "a.b.CounselingCaseListActivity" gives "CounselingCaseListActivity"; with no dot,
     * lastIndexOf gives -1 and the whole name is kept.
     */
    private final String simpleName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp session;
    private AccountData userInfo;
    private ProgressDialog progressDialog;
    // layout
    private LinearLayout tabLayout;
    private CardView searchCard;
    private AlleTextView nameText, searchText;
    private RecyclerView recyclerView;
    private CaseAdapter adapter;
    /**
     * Holds every stage tab so a click can first reset all of them to the unselected look;
     * onSuccess swaps in a fresh list on each count reply.
     */
    private List<AlleTextView> caseButtons = new ArrayList<>();

    private void prepareLayout() {

    }

    /**
     * Order matters: session and userInfo must be set before loadCaseCount reads them, bindViews
     * must run before the views are used, and the adapter is attached before any reply can call
     * setData on it.
     */
    private void init() {
        session = SchoolApp.getInstance();
        userInfo = AccountRepository.getInstance(this).getAccount();
        progressDialog = new ProgressDialog(this);
        prepareLayout();
        bindViews();
        setupToolbar();
        adapter = new CaseAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // init layout data
        nameText.setText(CounselingViews.greeting(this));
        loadCaseCount();
    }

    private void bindViews() {
        nameText = findViewById(R.id.tv_name);
        searchCard = findViewById(R.id.cardview_search);
        searchText = findViewById(R.id.tv_search);
        tabLayout = findViewById(R.id.linear_tab);
        recyclerView = findViewById(R.id.recyclerView);
    }

    /**
     * Adds the toolbar fragment to modeltopLayout, or replaces one the fragment manager already
     * holds there, so only one toolbar is shown; any exception is printed and the screen carries
     * on without it.
     */
    private void setupToolbar() {
        try {
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Fragment currentFragment = fragmentManager.findFragmentById(R.id.modeltopLayout);
            if (currentFragment == null) {
                fragmentTransaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance("學生輔導工作", 4));
                fragmentTransaction.commit();
            } else {
                fragmentTransaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("學生輔導工作", 4));
                fragmentTransaction.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the stage code, description and count with opt* getters, so missing fields become ""
     * and 0; e.g. {"csl_stage_desc":"X","count":3} gives the label "X 3". Tabs are appended in
     * reply order and start in the unselected style.
     */
    private void addStageTab(JSONObject stageObj) {
        String stage = stageObj.optString("csl_stage");
        String stageDesc = stageObj.optString("csl_stage_desc");
        int count = stageObj.optInt("count");
        int margin = (int) getResources().getDimension(R.dimen.margin_half);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(margin, margin, margin, margin);
        AlleTextView button = new AlleTextView(this);
        button.setText(String.format("%s %s", stageDesc, count));
        button.setTextSize(14);
        button.setTextColor(Color.parseColor("#0e7ba0"));
        button.setBackgroundResource(R.drawable.pub_bg_white16);
        button.setLayoutParams(params);
        caseButtons.add(button);
        tabLayout.addView(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets every tab before highlighting this one, so exactly one tab looks
                // selected, then loads the list for the stage code captured when the tab was
                // built.
                for (AlleTextView mButton : caseButtons) {
                    mButton.setTextColor(Color.parseColor("#0e7ba0"));
                    mButton.setBackgroundResource(R.drawable.pub_bg_white16);
                }
                button.setTextColor(Color.WHITE);
                button.setBackgroundResource(R.drawable.pub_bg_blue13);
                loadCaseList(stage);
            }
        });
    }

    /**
     * The dialog cannot be dismissed by back or outside touch; only the confirm button, which has
     * no listener of its own, closes it.
     */
    private void showDialog(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null).show();
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onCancel() {
        // Cancelling from the listener closes this screen.
        finish();
    }

    @Override
    public void onReset2() {

    }

    /**
     * Sends school number and identity with keyword "getCslCount"; the same string is passed as
     * the API name that onSuccess matches. A JSONException is only printed, so the request still
     * goes out with whatever fields were put.
     */
    protected void loadCaseCount() {
        JSONObject para = new JSONObject();
        try {
            para.put("keyword", "getCslCount");
            para.put("schno", userInfo.getSchno());
            para.put("idno", userInfo.getIdentity());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CounselingApi api = new CounselingApi(this);
        api.selectCslMain("getCslCount", session.getTargetUrlBase(), para, session.getAccessToken());
    }

    /**
     * Same request shape as loadCaseCount plus csl_stage, answered under "getCslList" and rendered
     * by the adapter.
     */
    protected void loadCaseList(String stage) {
        JSONObject para = new JSONObject();
        try {
            para.put("keyword", "getCslList");
            para.put("csl_stage", stage);
            para.put("schno", userInfo.getSchno());
            para.put("idno", userInfo.getIdentity());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CounselingApi api = new CounselingApi(this);
        api.selectCslMain("getCslList", session.getTargetUrlBase(), para, session.getAccessToken());
    }

    /**
     * Shows only the text after the first colon of the error message, e.g. "E01:timeout" shows
     * "timeout"; with no colon indexOf returns -1, so the substring starts at 0 and the whole
     * message is shown.
     */
    @Override
    public void onFailure(final JSONObject errorObj, String apiName) {
        try {
            progressDialog.dismiss();
            String message = errorObj.has("message") ? errorObj.getString("message") : getString(R.string.unkoown_error);
            message = message.substring(message.indexOf(":") + 1);
            showDialog(getString(R.string.error), message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before init, since bindViews looks up its views.
        setContentView(R.layout.activity_counseling_case_list);
        SchoolApp.getInstance().registerActivity(this);

        init();
    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra) {
        AppLog.log(simpleName, "ApiName = " + apiName + ", para = " + para + ", extra = " + extra);
        switch (apiName) {
            case "getCslCount":  // 個案計數
                if (para.length() > 0) {
                    caseButtons = new ArrayList<>();
                    for (int i = 0; i < para.length(); i++) {
                        JSONObject stageObj = para.optJSONObject(i);
                        // A null element becomes an empty object so it still yields a tab,
                        // labelled " 0".
                        if (stageObj == null) {
                            stageObj = new JSONObject();
                        }
                        addStageTab(stageObj);
                    }
                    if (caseButtons.size() > 0) {
                        // Clicking the first tab in code selects it and loads its cases, so the
                        // list fills without a user tap.
                        caseButtons.get(0).callOnClick();
                    }
                }
                break;
            case "getCslList":  // 個案列表
                if (para.length() > 0) {
                    // An empty list reply clears the adapter, so no rows from the previously
                    // selected stage stay on screen.
                    adapter.setData(para);
                } else {
                    adapter.setData(new JSONArray());
                }
                break;
        }
    }

    /**
     * Renders one row per element of a JSONArray; setData swaps the whole array and redraws every
     * row.
     */
    public class CaseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;
        private final int marginPx;
        /**
         * Starts empty so the list shows no rows, rather than failing, before the first reply
         * arrives.
         */
        private JSONArray data = new JSONArray();

        public CaseAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            marginPx = (int) context.getResources().getDimension(R.dimen.margin);
        }

        @SuppressLint("NotifyDataSetChanged")
        public void setData(JSONArray data) {
            this.data = data;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return data.length();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
            CaseViewHolder mHolder = (CaseViewHolder) holder;
            final JSONObject csl = data.optJSONObject(position);
            // get data
            final String stdName = csl.optString("name");
            String schName = csl.optString("schsname");
            String stage = csl.optString("csl_stage");
            String stageDesc = csl.optString("csl_stage_desc");
            String type = csl.optString("csl_type");
            String typeDesc = csl.optString("csl_type_desc");
            String conTime = csl.optString("con_time");
            String modTime = csl.optString("mod_time");
            String stdYear = csl.optString("std_year");
            String uuid = csl.optString("uuid");
            String peoName = csl.optString("csl_tea_name");
            String typeCode = csl.optString("type_code");
            // Uses the short school name and falls back to "schname" when it is blank.
            if (StringUtil.isBlank(schName)) {
                schName = csl.optString("schname");
            }
            // set data
            SpannableString spName = new SpannableString(String.format("%s %s %s", stdName, schName, CounselingViews.gradeName(stdYear)));
            // Bolds only the student name, characters 0 to its length; e.g. a three-letter name
            // bolds characters 0 to 3.
            spName.setSpan(new StyleSpan(Typeface.BOLD), 0, stdName.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            if (!peoName.isEmpty()) {
                mHolder.contentText.setText(String.format("%s專輔", peoName));
            } else {
                // Clears the text because row views are recycled and would otherwise keep the
                // counselor of an earlier case.
                mHolder.contentText.setText("");
            }

            // Shows the modified time when present, otherwise the creation time, both as
            // yyyy-MM-dd.
            if (modTime.isEmpty()) {
                mHolder.dateText.setText(DateTools.formatPattern(conTime, true, "yyyy-MM-dd"));
            } else {
                mHolder.dateText.setText(DateTools.formatPattern(modTime, true, "yyyy-MM-dd"));
            }
            // The tag card is colored by case type, while the bar and the stage text are colored
            // by stage.
            mHolder.tagCard.setCardBackgroundColor(CounselingViews.stageColor(type));
            mHolder.barView.setBackgroundColor(CounselingViews.signStatusColor(stage));
            mHolder.stageText.setTextColor(CounselingViews.signStatusColor(stage));
            mHolder.tagText.setText(typeDesc);
            mHolder.nameText.setText(spName);
            mHolder.stageText.setText(stageDesc);
            mHolder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the uuid is passed; the case screen uses it to identify the case.
                    Intent intent = new Intent(CounselingCaseListActivity.this, CounselingCaseActivity.class);
                    intent.putExtra("uuid", uuid);
                    startActivity(intent);
                }
            });
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            // attachToRoot is false because RecyclerView attaches the row view itself.
            View view = inflater.inflate(R.layout.item_counseling4, viewGroup, false);
            return new CaseViewHolder(view);
        }

        /**
         * Looks up each row view once so binding does not search the layout again.
         */
        class CaseViewHolder extends RecyclerView.ViewHolder {
            CardView cardView, tagCard;
            View barView;
            AlleTextView tagText, nameText, stageText, dateText, contentText;

            CaseViewHolder(@NonNull View itemView) {
                super(itemView);
                cardView = itemView.findViewById(R.id.cardview);
                tagCard = itemView.findViewById(R.id.cardview_tag);
                barView = itemView.findViewById(R.id.view_bar);
                tagText = itemView.findViewById(R.id.tv_tag);
                nameText = itemView.findViewById(R.id.tv_name);
                stageText = itemView.findViewById(R.id.tv_stage);
                dateText = itemView.findViewById(R.id.tv_date);
                contentText = itemView.findViewById(R.id.tv_content);
            }
        }
    }
}
