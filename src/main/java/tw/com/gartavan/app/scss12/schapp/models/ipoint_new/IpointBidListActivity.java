/*
 * Shows the bid records of one commodity in an activity and lets the user end its bidding. setUp
 * reads the activity JSON ("data") and commodity JSON ("object") extras, wires the end-bid button,
 * builds the toolbar and adapter, and requests the bid list. IpointApi replies arrive in onSuccess
 * or onFailure, keyed by API name. The commodity's status decides both how the end-bid button
 * looks and whether a click sends the "endBid" request. A successful end with no message closes
 * the screen.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import app.util.DateTools;

import app.model.AccountData;
import app.model.BaseClassInfo;
import app.model.StudentInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class IpointBidListActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {

    // Variable
    private final String simpleClassName = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    // UI
    private RecyclerView recyclerView;
    private BidAdapter adapter;
    /**
     * Shown in place of the list when the bid reply is empty.
     */
    private AlleTextView noDataView;
    /**
     * Its first child is cast to AlleTextView when the button is relabelled in setUp.
     */
    private LinearLayout endBidButton;

    // Data
    private SchoolApp sessionManager;
    private AccountData userInfo;
    private ProgressDialog progressDialog;
    private JSONObject activityData;
    /**
     * Source of activity_uuid, uuid and status for both requests; it is read once from the extras
     * and no reply updates it.
     */
    private JSONObject commodityData;

    /**
     * Blank extras give empty objects, so later optString reads return empty strings. One catch
     * covers both parses, so if the first parse fails the second is skipped.
     */
    private void readExtras() {
        Intent bundle = getIntent();
        String activityDataStr = bundle.getStringExtra("data");
        String commodityDataStr = bundle.getStringExtra("object");

        try {
            if (StringUtil.isBlank(activityDataStr)) {
                this.activityData = new JSONObject();
            } else {
                this.activityData = new JSONObject(activityDataStr);
            }

            if (StringUtil.isBlank(commodityDataStr)) {
                this.commodityData = new JSONObject();
            } else {
                this.commodityData = new JSONObject(commodityDataStr);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_bid_list);
        SchoolApp.getInstance().registerActivity(this);

        this.setUp();
    }

    /**
     * The extras are read before the toolbar title, the status check and the request use them, and
     * setEndBidClick runs after bindViews because it needs the button.
     */
    private void setUp() {
        // 初始化
        this.sessionManager = SchoolApp.getInstance();
        this.userInfo = AccountRepository.getInstance(this).getAccount();
        this.progressDialog = new ProgressDialog(this);

        // 讀取資訊
        this.readExtras();

        // View
        this.bindViews();
        this.setEndBidClick();
        this.setupToolbar();

        // Status
        String status = this.commodityData.optString("status");
        // Status "1" grays the button's first child and changes its label, which relies on that
        // child being an AlleTextView.
        if("1".equals(status)){
            endBidButton.getChildAt(0).setBackgroundColor(Color.GRAY);
            ((AlleTextView) endBidButton.getChildAt(0)).setText("已結標");
        }

        // RecyclerView
        this.adapter = new BidAdapter(this, new ArrayList<>());
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.recyclerView.setAdapter(adapter);

        // Request
        this.requestBidRecords(this.commodityData);
    }
    private void bindViews() {
        this.recyclerView = findViewById(R.id.recyclerView);
        this.noDataView  = findViewById(R.id.noData);
        this.endBidButton = findViewById(R.id.btn_endBid);
    }

    /**
     * The status is read again from commodityData at click time, so it matches what setUp used to
     * style the button.
     */
    private void setEndBidClick() {
        this.endBidButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String status = commodityData.optString("status");
                // Only end the bid when it has not been ended yet
                if (!"1".equals(status)) {
                    requestEndBid();
                }
            }
        });
    }

    /**
     * Adds the toolbar fragment into modeltopLayout, or replaces one already there, so only one
     * sits in that container; the title is the activity name.
     */
    private void setupToolbar() {
        // Toolbar
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment frg = fragmentManager.findFragmentById(R.id.modeltopLayout);
        ToolbarFragment toolbarFragment = null;

        if (frg == null) {
            // B. If Fragment doesn't exist, add a fragment
            toolbarFragment = ToolbarFragment.newInstance(this.activityData.optString("activity_name"), 4);
            fragmentTransaction.add(R.id.modeltopLayout, toolbarFragment);
            fragmentTransaction.commit();
        } else {
            // B. If Fragment exists, replace the fragment
            toolbarFragment = ToolbarFragment.newInstance(this.activityData.optString("activity_name"), 4);
            fragmentTransaction.replace(R.id.modeltopLayout, toolbarFragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * Both ids come from the commodity object, not from activityData; the reply arrives under
     * "getBidRecordList".
     */
    private void requestBidRecords(JSONObject commodityData) {
        this.progressDialog.setMessage(getString(R.string.loading));
        this.progressDialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("method", "getBidRecordList");
            para.put("activity_uuid", commodityData.optString("activity_uuid"));
            para.put("commodity_uuid", commodityData.optString("uuid"));

            IpointApi api = new IpointApi(this);
            api.selectExch("getBidRecordList", this.sessionManager.getTargetUrlBase(), para, this.userInfo.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the same two commodity ids through updateExch; the reply arrives under "endBid".
     */
    private void requestEndBid(){
        this.progressDialog.setMessage(getString(R.string.loading));
        this.progressDialog.show();

        try {
            JSONObject para = new JSONObject();
            para.put("method", "endBid");
            para.put("activity_uuid", this.commodityData.optString("activity_uuid"));
            para.put("commodity_uuid", this.commodityData.optString("uuid"));

            IpointApi api = new IpointApi(this);
            api.updateExch("endBid", this.sessionManager.getTargetUrlBase(), para, this.userInfo.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra) {
        AppLog.debug(simpleClassName, "ApiName = " + apiName + " para = " + para + " extra = " + extra);
        progressDialog.dismiss();
        switch (apiName) {
            case "endBid":
                // isNull is true when "msg" is absent or JSON null, so only a reply without a
                // message finishes the activity; a message is shown as a toast and the screen
                // stays.
                if (!extra.isNull("msg")) {
                    Toast.makeText(this, extra.optString("msg"), Toast.LENGTH_SHORT).show();
                }
                else {
                    finish();
                }
                break;
            case "getBidRecordList":
                // An empty reply hides the list and shows noDataView; a non-empty one copies each
                // element into a new list for the adapter.
                if (para.length() > 0) {
                    this.recyclerView.setVisibility(View.VISIBLE);
                    this.noDataView.setVisibility(View.GONE);

                    List<JSONObject> bidList = new ArrayList<>();
                    for(int i = 0; i< para.length(); i++){
                        bidList.add(para.optJSONObject(i));
                    }
                    adapter.setItems(bidList);
                } else {
                    this.recyclerView.setVisibility(View.GONE);
                    this.noDataView.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    public void onFailure(JSONObject response, String apiName) {
        // Only logs and dismisses the dialog; no case acts, so nothing is shown to the user.
        AppLog.debug(simpleClassName, "ApiName = " + apiName + " para = " + response);
        progressDialog.dismiss();
        switch (apiName) {
            case "":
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
    public void onReset2() {

    }

    /**
     * setItems replaces the whole list and redraws every row.
     */
    public class BidAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private List<JSONObject> items;

        public BidAdapter(Context context, List<JSONObject> items) {
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        public void setItems(List<JSONObject> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

            JSONObject item = items.get(position);
            BidViewHolder bidViewHolder = (BidViewHolder) holder;

            try {
                String date = item.optString("exchange_date");
                String idno = item.optString("exchange_idno");
                int point = item.optInt("bid_point");
                // The bidder is found by card ID in the local student store; if no student is
                // found, the following calls throw into the catch and the row is left unbound.
                StudentInfo studentInfo = StudentStore.getInstance(IpointBidListActivity.this).findByCardId(idno);
                String classNo = studentInfo.getClassNo();
                String grade = studentInfo.getGrade();
                String seat = studentInfo.getSeatNo();
                String name = studentInfo.getName();
                // The class is looked up by grade followed by class number, e.g. "7" and "01" give
                // "701".
                BaseClassInfo classInfo = CourseCache.getInstance(IpointBidListActivity.this).findByName(grade.concat(classNo));

                if (classInfo != null) {
                    // replace(char, char) swaps every occurrence of the name's second character
                    // for 'O', so "ABC" becomes "AOC" and "ABB" becomes "AOO"; a name shorter than
                    // two characters throws into the catch.
                    name = name.replace(name.charAt(1), 'O');
                    // With a class found, the text is the class name, the seat with 號, then the
                    // masked name with no space before it.
                    bidViewHolder.nameView.setText(String.format("%s %s號", classInfo.getClassName(), seat) + name);
                } else {
                    name = name.replace(name.charAt(1), 'O');
                    // Without a class, grade and class number are shown as stored, e.g. "7年01班 12號
                    // AOC".
                    bidViewHolder.nameView.setText(String.format("%s年%s班 %s號 %s", grade, classNo, seat, name));
                }
                bidViewHolder.pointView.setText(String.valueOf(point));
                // Only the first 12 characters of exchange_date go to DateTools; a shorter string
                // throws into the catch.
                bidViewHolder.dateView.setText(DateTools.toDisplayDate(date.substring(0, 12)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_ipoint_bid_new, parent, false);
            return new BidViewHolder(view);
        }

        /**
         * Holds the point, name and date views of item_ipoint_bid_new.
         */
        class BidViewHolder extends RecyclerView.ViewHolder {

            AlleTextView pointView, nameView, dateView;

            BidViewHolder(@NonNull View itemView) {
                super(itemView);
                this.pointView = itemView.findViewById(R.id.tv_point);
                this.nameView = itemView.findViewById(R.id.tv_name);
                this.dateView = itemView.findViewById(R.id.tv_date);
            }
        }
    }

    /**
     * Returns the activity's own commodity object, so changes made through it are seen by the
     * activity.
     */
    static JSONObject getCommodityData(IpointBidListActivity activity){
        return activity.commodityData;
    }

    /**
     * Calls requestEndBid directly, without the status check the button's click handler makes.
     */
    static void endBidAction(IpointBidListActivity activity){
        activity.requestEndBid();
    }
}
