/*
 * Lets the user spread a required number of leave hours across several leave-balance records and
 * send the choice back to the calling screen. The intent supplies the required total, a
 * classification number and any earlier selection as "id,days,hours/" records. On create, the
 * screen asks LeaveAgentApi for the balances, and onSuccess merges them with the earlier selection
 * into return_list, which the inner adapter shows. Tapping a row fills or clears it, and the
 * adapter recounts total_choose, which this activity and the adapter share. Confirm succeeds only
 * when chosen equals needed; back or cancel returns RESULT_CANCELED.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import app.api.LeaveAgentApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class NewLeaveAgentApplyComp extends NetworkStatusActivity implements ApiCallback, ActionListener {

    /**
     * Keeps the text after the last dot of the class name, e.g. "NewLeaveAgentApplyComp", for log
     * lines.
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp session;
    private AccountData user;
    private ProgressDialog dialog;
    private RoundedImageView accountImage;
    private AlleTextView positionText, nameText, sexText, chooseText, needText;
    private LinearLayout applicationLayout;
    private RecyclerView recyclerView;
    private CardView correctCardView;
    /**
     * Hours to cover, read from the "total" extra; all hour values here count a day as 8 hours.
     */
    private int total_need;
    private String reqclassify_no;
    /**
     * Sum of use_hour over return_list; set in handleLeaveData and recounted from zero in
     * updateItems.
     */
    private int total_choose = 0;
    /**
     * Earlier selection from the "data" extra, one {id, hour} object per record, with days already
     * turned into hours.
     */
    private final List<JSONObject> recordList = new ArrayList<>();
    /**
     * Row objects {id, reason, limited_day, use_hour, not_use_hour}; the adapter gets this same
     * list, so a tap changes it in place.
     */
    private final List<JSONObject> return_list = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.activity_new_leave_agent_apply_comp);

        initData();
    }

    private void initData() {
        session = SchoolApp.getInstance();
        user = AccountRepository.getInstance(this).getAccount();

        // Views must be bound before parseIntent, which writes needText and chooseText.
        bindViews();
        parseIntent();
        addTitleFragment();
        setupConfirmListener();

        try {
            positionText.setText(user.getPosname() == null ? "" : user.getPosname());

            nameText.setText(user.getName() == null ? "" : user.getName());

            String picurl = user.getPic();
            // Only a non-empty picture path gets the server base URL put in front; Glide shows the
            // default icon if loading fails.
            if (!"".equals(picurl)) {
                picurl = session.getTargetUrlBase() + picurl;
                AppLog.log(logTag, "picurl = " + picurl);
                Glide.with(this).load(picurl).error(R.drawable.icon_account_default).into(accountImage);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The progress dialog stays up until onSuccess or onFailure dismisses it.
        requestLeaveData();
        dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.loading));
        dialog.show();
    }

    private void parseIntent() {
        Intent intent = getIntent();
        String get_record = intent.getStringExtra("data");
        total_need = intent.getIntExtra("total", 0);
        reqclassify_no = intent.getStringExtra("reqclassify_no");
        AppLog.log(logTag, "data = " + get_record + "      total_need = " + total_need);

        // Shows hours as days and hours, e.g. total_need 20 gives "2日4時".
        needText.setText(String.format("%s日%s時", total_need / 8, total_need % 8));
        chooseText.setText("0日0時");

        // Each record is "id,days,hours/". The last character, the final slash, is dropped before
        // splitting. E.g. "A,1,3/B,,4/" gives A with 1*8+3=11 hours and B with 0*8+4=4, since an
        // empty field counts as 0.
        if (!get_record.equals("")) {
            get_record = get_record.substring(0, get_record.length() - 1);
            String[] record = get_record.split("/");
            for (int i = 0; i < record.length; i++) {
                String[] sep = record[i].split(",");
                try {
                    JSONObject items = new JSONObject();
                    items.put("id", sep[0]);
                    items.put("hour",
                            (Integer.parseInt(sep[1].equals("") ? "0" : sep[1]) * 8)
                                    + Integer.parseInt(sep[2].equals("") ? "0" : sep[2]));
                    recordList.add(items);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            AppLog.log(logTag, "record_list = " + recordList);
        }
    }

    /**
     * Builds one row per balance record. Its remaining hours are rest_day*8+rest_hour, less any
     * hours the earlier selection gave that id. E.g. 2 days 3 hours is 19; a saved 11 leaves
     * use_hour 11 and not_use_hour 8. A missing field keeps its default: empty text or "0".
     */
    private void handleLeaveData(JSONArray response) throws JSONException {
        for (int i = 0; i < response.length(); i++) {
            final JSONObject jsonObject = response.getJSONObject(i);
            String id = "";
            String rest_day = "0";
            String rest_hour = "0";
            String reason = "";
            String limited_day = "";
            if (jsonObject.has("id")) {
                id = jsonObject.getString("id");
            }
            if (jsonObject.has("rest_day")) {
                rest_day = jsonObject.getString("rest_day");
            }
            if (jsonObject.has("rest_hour")) {
                rest_hour = jsonObject.getString("rest_hour");
            }
            if (jsonObject.has("reason")) {
                reason = jsonObject.getString("reason");
            }
            if (jsonObject.has("limited_day")) {
                limited_day = jsonObject.getString("limited_day");
            }

            JSONObject return_items_json = new JSONObject();
            return_items_json.put("id", id);
            return_items_json.put("reason", reason);
            return_items_json.put("limited_day", limited_day);//到期日

            int remain_hour = (Integer.parseInt(rest_day) * 8) + Integer.parseInt(rest_hour);
            int choose = 0;
            // Only the first saved record with a matching id is used, because of the break; ids
            // with no match get use_hour 0.
            for (int rec = 0; rec < recordList.size(); rec++) {
                String id_re = "";
                String hour_re = "0";
                JSONObject items = recordList.get(rec);
                if (items.has("id"))
                    id_re = items.getString("id");
                if (items.has("hour"))
                    hour_re = items.getString("hour");

                if (id.equals(id_re)) {
                    choose = Integer.parseInt(hour_re);
                    remain_hour -= choose;
                    break;
                }
            }
            return_items_json.put("use_hour", choose);//使用時數
            return_items_json.put("not_use_hour", remain_hour);//剩餘時數
            total_choose += choose;
            return_list.add(return_items_json);
        }

        // Shows what is still needed and what is chosen after the earlier selection is applied,
        // e.g. need 20 and chosen 11 shows "1日1時" and "1日3時".
        needText.setText(String.format("%s日%s時", (total_need - total_choose) / 8, (total_need - total_choose) % 8));
        chooseText.setText(String.format("%s日%s時", total_choose / 8, total_choose % 8));
        AppLog.log(logTag, "return_list = "+return_list);
        LeaveHourAdapter adapter = new LeaveHourAdapter(this, return_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    private void bindViews() {
        accountImage = findViewById(R.id.accountImg);
        positionText = findViewById(R.id.positionText);
        nameText = findViewById(R.id.nameText);
        sexText = findViewById(R.id.sexText);
        applicationLayout = findViewById(R.id.applicationLinear);
        recyclerView = findViewById(R.id.recyclerView);
        chooseText = findViewById(R.id.chooseText);
        needText = findViewById(R.id.needText);
        correctCardView = findViewById(R.id.correctCardView);
    }

    private void setupConfirmListener() {
        correctCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is sent only on an exact match; more or fewer hours shows the toast
                // and the screen stays open.
                if (total_need == total_choose) {
                    String req_memo = "";
                    for (int i = 0; i < return_list.size(); i++) {
                        JSONObject items = return_list.get(i);
                        String id = "";
                        if (items.has("id"))
                            id = items.optString("id");
                        int hour = items.optInt("use_hour");

                        // Rows with no chosen hours are left out. Each kept row is written as
                        // "id,0,hours/", e.g. "A,0,11/", which parseIntent reads back as 0*8+11
                        // hours.
                        if (hour != 0) {
                            req_memo = req_memo.concat(String.format("%s,%s,%s/", id, "0", hour));
                        }
                    }
                    AppLog.log(logTag, "補休單 = "+req_memo);
                    Intent intent = new Intent();
                    intent.putExtra("req_memo", req_memo);
                    intent.putExtra("total_need", total_need);
                    // RESULT_FIRST_USER tells the caller a selection came back, apart from
                    // RESULT_CANCELED on cancel.
                    setResult(RESULT_FIRST_USER, intent);
                    finish();
                } else {
                    Toast.makeText(NewLeaveAgentApplyComp.this, "補休時數不足", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void addTitleFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        Fragment fragment = fm.findFragmentById(R.id.modeltopLayout);
        String subMenuName = getString(R.string.leave_agent_title);

        // Adds the toolbar the first time and replaces it if the container already holds a
        // fragment; commitAllowingStateLoss lets the commit go through even after state has been
        // saved.
        if (fragment == null) {
            transaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(subMenuName, 4));
            transaction.commitAllowingStateLoss();
        } else {
            transaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(subMenuName, 4));
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * ActionListener callback with no action on this screen.
     */
    @Override
    public void onConfirm() {

    }

    /**
     * ActionListener callback with no action on this screen.
     */
    @Override
    public void onReset2() {

    }

    //API===============================================================================================================
    @Override
    public void onSuccess(JSONArray response, String apiName, JSONObject args) throws JSONException {
        AppLog.log(logTag, "ApiName = " + apiName + " para = "+response+ " extra = " + args);
        // The dialog is dismissed before the apiName check, so any response ends loading. An empty
        // list shows no rows and keeps the values set in parseIntent.
        dialog.dismiss();
        // Only the "cpsleave_data" reply is handled; an empty array returns early, before any row
        // is built.
        switch (apiName) {
            case "cpsleave_data":
                if (response.length() < 1) {
                    return;
                }
                handleLeaveData(response);
                break;

        }
    }

    @Override
    public void onFailure(JSONObject errResponse, String apiName) {
        try {
            dialog.dismiss();
            // Takes the text after the first colon, e.g. "E01:Bad" becomes "Bad"; with no colon
            // indexOf gives -1, so the whole message is kept.
            String message = errResponse.has("message") ? errResponse.getString("message") : getString(R.string.unkoown_error);
            message = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(NewLeaveAgentApplyComp.this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for the user's leave balances for reqclassify_no; the reply arrives through onSuccess
     * or onFailure. The user id is sent as a number, and any error while building the request is
     * only logged.
     */
    protected void requestLeaveData() {
        try {
            JSONObject jsonRequestObject = new JSONObject();
            jsonRequestObject.put("method", "select2");
            jsonRequestObject.put("teaid", Integer.parseInt(user.getUserid()));
            jsonRequestObject.put("time_over", "0");
            jsonRequestObject.put("show_visible_only", "1");
            jsonRequestObject.put("reqclassify_no", reqclassify_no);
            jsonRequestObject.put("angular", "1");

            LeaveAgentApi leaveAgentApiconn = new LeaveAgentApi(this);
            leaveAgentApiconn.cpsleaveData(session.getTargetUrlBase(), jsonRequestObject, session.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // A repeat count of 0 means only the first key-down of a held back key cancels the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Inner (non-static) adapter, so it reads and writes the activity's total_need, total_choose,
     * return_list and summary texts directly.
     */
    public class LeaveHourAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private List<JSONObject> items;

        public LeaveHourAdapter(Context context, List<JSONObject> itemList) {
            this.inflater = LayoutInflater.from(context);
            this.items = itemList;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.activity_new_leave_agent_apply_comp_list, parent, false);
            HourViewHolder viewHolder = new HourViewHolder(view);
            return viewHolder;
        }

        /**
         * Recounts total_choose from zero as the sum of use_hour in newItems, so it stays right
         * however rows were changed, then refreshes both summaries and rebinds every row.
         */
        public void updateItems(List<JSONObject> newItems) {
            total_choose = 0;
            for (int i = 0; i < newItems.size(); i++) {
                int hour = newItems.get(i).optInt("use_hour");
                total_choose += hour;
            }
            AppLog.log(logTag,String.format("return_list = %s", return_list));
            needText.setText(String.format("%s日%s時", (total_need - total_choose) / 8, (total_need - total_choose) % 8));
            chooseText.setText(String.format("%s日%s時", (total_choose) / 8, (total_choose) % 8));
            this.items = newItems;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject currentItem = items.get(position);
            HourViewHolder hourHolder = (HourViewHolder) holder;

            try {
                String id = "";
                if (currentItem.has("id"))
                    id = currentItem.getString("id");
                String reason = "";
                if (currentItem.has("reason"))
                    reason = currentItem.getString("reason");
                String limited_day = "";
                if (currentItem.has("limited_day"))
                    limited_day = currentItem.getString("limited_day");
                // getInt throws here if a row lacks use_hour or not_use_hour; the catch below then
                // leaves the row unbound.
                int use_hour = currentItem.getInt("use_hour");
                int notuse_hour = currentItem.getInt("not_use_hour");

                hourHolder.reasonText.setText(reason);
                if (!limited_day.equals("")) {
                    hourHolder.deadlineText.setText(String.format("%s 到期", DateTools.formatPattern(limited_day, true, "yyyy-MM-dd")));
                }
                // A selected row shows its remaining hours in red plus the chosen-hours card; an
                // unselected row shows the remaining balance as days and hours in grey and hides
                // the card.
                if (use_hour > 0) {
                    hourHolder.remainText.setTextColor(Color.parseColor("#ff6969"));
                    hourHolder.remainText.setText(String.format("剩餘 0日%s時", notuse_hour));
                    hourHolder.cardView.setVisibility(View.VISIBLE);
                    hourHolder.chooseText.setText(String.format("已選擇%s時", use_hour));
                } else {
                    hourHolder.remainText.setTextColor(Color.parseColor("#bdbdbd"));
                    hourHolder.remainText.setText(String.format("剩餘 %s日%s時", notuse_hour / 8, notuse_hour % 8));
                    hourHolder.cardView.setVisibility(View.GONE);
                }
                hourHolder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Tapping a selected row clears it and gives its hours back, e.g. use
                            // 9 and remaining 10 becomes use 0 and remaining 19.
                            if (use_hour > 0) {//裡面有值則清零
                                currentItem.put("use_hour", 0);
                                currentItem.put("not_use_hour", notuse_hour + use_hour);
                                // currentItem is already the object at this position, so removing
                                // and re-adding keeps the order while updateItems recounts the
                                // totals.
                                return_list.remove(position);
                                return_list.add(position, currentItem);
                                updateItems(return_list);
                            } else {//裡面無值則補休 total_need - total_choose
                                // Takes the smaller of what is still needed and what this row
                                // holds. E.g. need 20, chosen 11 and row 19: 9 < 19, so use 9 and
                                // leave 10. A row of 5 hours gives use 5 and leave 0.
                                if (total_need - total_choose < notuse_hour) {
                                    currentItem.put("use_hour", total_need - total_choose);
                                    currentItem.put("not_use_hour", notuse_hour - (total_need - total_choose));
                                } else {
                                    currentItem.put("use_hour", notuse_hour);
                                    currentItem.put("not_use_hour", 0);
                                }
                                return_list.remove(position);
                                return_list.add(position, currentItem);
                                updateItems(return_list);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Holds one row's views, looked up once when onCreateViewHolder inflates the row layout.
         */
        class HourViewHolder extends RecyclerView.ViewHolder {
            AlleTextView reasonText, remainText, chooseText, deadlineText;
            RelativeLayout layout;
            CardView cardView;

            HourViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                reasonText = itemView.findViewById(com.youth.banner.R.id.title);
                remainText = itemView.findViewById(R.id.content);
                chooseText = itemView.findViewById(R.id.choose);
                deadlineText = itemView.findViewById(R.id.deadline);
                cardView = itemView.findViewById(R.id.cardview);
            }
        }
    }

}
