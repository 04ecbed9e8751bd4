/*
 * Shows a date-grouped list of entries fetched from a remote API and opens a detail screen for a
 * tapped entry. On every resume the activity sends a request whose body names the method
 * "getApproveList" to HomeBookApi, with itself as the callback. A success reported under the API
 * name "getHomeBook" rebuilds the shared items list, inserting a header row before each new date
 * and one footer row at the end. The inner adapter reads that list to pick among three row kinds.
 * Back presses and onReset2 end the screen with RESULT_OK.
 */
package tw.com.gartavan.app.scss12.schapp.models.annpush;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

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
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;

public class AnnpushApproveListActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
    /**
     * Keeps only the text after the last dot of the class name, so the tag is the simple class
     * name "AnnpushApproveListActivity".
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    private RecyclerView listView;
    private AlleTextView emptyText;
    /**
     * Mixes three row shapes: synthetic headers ({"isHeader":true,"date":...}), one synthetic
     * footer ({"isLast":true}), and the server objects themselves. showApproveList swaps in a new
     * list, and the adapter still sees it because it reads this field on every call.
     */
    private ArrayList<JSONObject> items = new ArrayList<>();
    private ApproveAdapter adapter;



    /**
     * Set in onCreate before setupPage runs; it supplies the rapid-click guard, the target URL
     * base and the access token.
     */
    private SchoolApp session;


    private AccountData userInfo;
    private LayoutInflater inflater;

    /**
     * The adapter is only built here; it is attached to the RecyclerView later, when the first
     * successful response reaches showApproveList.
     */
    private void setupPage() {
        userInfo = AccountRepository.getInstance(this).getAccount();
        inflater = LayoutInflater.from(this);
        adapter = new ApproveAdapter(this);
        setToolbarTitle("審核列表");
        bindViews();
        initData();

    }

    /**
     * An inner, non-static class, so getItemCount and the bind and view-type methods read the
     * activity's current items field directly.
     */
    class ApproveAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;

        public ApproveAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }


        @Override
        public int getItemCount() {
            return items.size();
        }


        /**
         * Maps rows to view types: 1 for a header, 2 for the footer, 0 for anything else. The
         * has() checks make missing flags count as false. A flag holding a non-boolean value such
         * as "yes" makes getBoolean throw, and that row falls back to type 0.
         */
        @Override
        public int getItemViewType(int position) {
            JSONObject obj = items.get(position);
            boolean isHeader = false;
            boolean isLast = false;
            try {
                isHeader = obj.has("isHeader") && obj.getBoolean("isHeader");
                isLast = obj.has("isLast") && obj.getBoolean("isLast");
            } catch (JSONException e) {
                e.printStackTrace();
                return 0;
            }
            if (isHeader) {
                return 1;
            } else if (isLast) {
                return 2;
            } else {
                return 0;
            }
        }


        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The type is recomputed from the same rule onCreateViewHolder used, so each cast
            // below matches the holder class created for that type.
            int viewType = getItemViewType(position);
            JSONObject obj = items.get(position);

            if (viewType == 1) {
                DateViewHolder holder1 = (DateViewHolder) holder;
                try {
                    String date = "";
                    if (obj.has("date")) {
                        date = obj.getString("date");
                    }
                    // The weekday is taken from the raw date string because the next line
                    // overwrites date with its reformatted text.
                    String weekOfDate = DateTools.wrapWeekday(date, "星期", "");
                    date = DateTools.formatWithPattern(date, false, "32");
                    String dateText = String.format("%s %s", date, weekOfDate);
                    holder1.dateText.setText(dateText);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (viewType == 2) {
                DateViewHolder holder1 = (DateViewHolder) holder;
                // Types 1 and 2 use separate recycling pools, so this grey footer styling is never
                // reused for a header row.
                holder1.dateText.setText("沒有更多訊息了");
                holder1.dateText.setTextColor(Color.parseColor("#818181"));
            } else {
                ItemViewHolder holder1 = (ItemViewHolder) holder;
                try {
                    String msglib = obj.optString("msglib");
                    String content = "";
                    if (obj.has("content")) {
                        content = obj.getString("content");
                    }
                    String apptime = "";
                    if (obj.has("apptime")) {
                        apptime = obj.getString("apptime");
                    }
                    String appname = "";
                    if (obj.has("appname")) {
                        appname = obj.getString("appname");
                    }
                    String readtime;
                    if (obj.has("readtime")) {
                        readtime = obj.getString("readtime");
                    }

                    String status = obj.optString("status");


                    // Produces "appname formatted-apptime". A missing appname or apptime is passed
                    // on as an empty string.
                    String mixText = String.format("%s %s", appname, DateTools.formatWithPattern(apptime, false, "4"));
                    // "1" hides the label, "2" shows a blue "(審核中)" and "3" shows a red "(已退回)".
                    // Any other status leaves the label's visibility, text and color as this
                    // recycled holder last had them.
                    switch (status) {
                        case "1":
                            holder1.statusText.setVisibility(View.GONE);
                            break;
                        case "2":
                            holder1.statusText.setVisibility(View.VISIBLE);
                            holder1.statusText.setText("(審核中)");
                            holder1.statusText.setTextColor(Color.parseColor("#2196f3"));
                            break;
                        case "3":
                            holder1.statusText.setVisibility(View.VISIBLE);
                            holder1.statusText.setText("(已退回)");
                            holder1.statusText.setTextColor(Color.parseColor("#ff5252"));
                            break;
                    }
                    holder1.titleText.setText(content);
                    holder1.timeText.setText(mixText);
                    // The read icon and approve label from the shared child layout are always
                    // hidden in this list.
                    holder1.readIcon.setVisibility(View.GONE);
                    holder1.approveText.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view;
            // Headers and the footer share the group layout and DateViewHolder; only type-0 rows
            // get the child layout with the card.
            if (viewType == 1) {
                view = inflater.inflate(R.layout.models_annpush_list_group_item, parent, false);
                return new DateViewHolder(view);
            } else if (viewType == 2) {
                view = inflater.inflate(R.layout.models_annpush_list_group_item, parent, false);
                return new DateViewHolder(view);
            } else {
                view = inflater.inflate(R.layout.models_annpush_list_child_item, parent, false);
                return new ItemViewHolder(view);
            }
        }

        class DateViewHolder extends RecyclerView.ViewHolder {

            AlleTextView dateText;

            DateViewHolder(@NonNull View itemView) {
                super(itemView);
                dateText = itemView.findViewById(R.id.dateText);
            }
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {

            AlleTextView titleText;
            AlleTextView timeText;
            CardView cardView;
            ImageView readIcon;
            AlleTextView statusText;
            AlleTextView approveText;

            ItemViewHolder(@NonNull View itemView) {
                super(itemView);
                titleText = itemView.findViewById(R.id.titleText);
                timeText = itemView.findViewById(R.id.timeText);
                cardView = itemView.findViewById(R.id.cardview);
                readIcon = itemView.findViewById(R.id.readIcon);
                statusText = itemView.findViewById(R.id.statusText);
                approveText = itemView.findViewById(R.id.approveText);

                // The listener is attached once when the holder is created, and the position is
                // read at tap time, so the holder still opens the right row after it is rebound to
                // other data.
                cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition can be NO_POSITION (-1) while the layout is updating,
                        // so such a tap is ignored.
                        int position = getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) {
                            return;
                        }
                        AnnpushApproveListActivity.this.openDetail(position);
                    }
                });
            }


        }

    }

    /**
     * Returns early on rapid repeat taps and on header or footer rows. A missing or non-numeric
     * "id" reaches the detail screen as 0 through optInt.
     */
    private void openDetail(int position) {
        if (session.isRapidClick()) {
            return;
        }
        final JSONObject item = items.get(position);
        boolean isDate = false;
        boolean isFooter = false;
        try {
            isDate = item.has("isHeader") && item.getBoolean("isHeader");
            isFooter = item.has("isLast") && item.getBoolean("isLast");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (isDate || isFooter) {
            return;
        }

        Intent i = new Intent(this, AnnpushDetailActivity.class);
        i.putExtra("id", item.optInt("id"));
        i.putExtra("type", "approve");
        startActivity(i);
    }


    /**
     * Walks the response in order and adds a header whenever the date differs from the previous
     * row's. For dates A, A, B the list becomes header A, row, row, header B, row, footer: six
     * entries. Because lastDate starts empty, leading rows without a "date" get no header, and an
     * empty array yields only the footer.
     */
    private void showApproveList(JSONArray result, JSONObject dataObj) throws JSONException {
        items = new ArrayList<>();

        String lastDate = "";
        for (int i = 0; i < result.length(); i++) {
            JSONObject obj = result.getJSONObject(i);
            String date = "";
            if (obj.has("date")) {
                date = obj.getString("date");
            }
            String readtime;
            if (obj.has("readtime")) {
                readtime = obj.getString("readtime");
            }

            // a date header row goes before each new date
            if (!lastDate.equals(date)) {
                JSONObject tmp = new JSONObject();
                tmp.put("isHeader", true);
                tmp.put("date", date);
                items.add(tmp);
                lastDate = date;
            }
            items.add(obj);
        }
        JSONObject tmp = new JSONObject();
        tmp.put("isLast", true);
        this.items.add(tmp);

        // Setting the adapter on each load attaches it the first time; notifyDataSetChanged then
        // redraws from the replaced list.
        listView.setAdapter(this.adapter);
        this.adapter.notifyDataSetChanged();
    }


    /**
     * Must run after setContentView, because it looks up views in the inflated layout and gives
     * the RecyclerView a vertical linear layout.
     */
    private void bindViews() {
        emptyText = (AlleTextView) findViewById(R.id.nodata);
        listView = (RecyclerView) findViewById(R.id.listRecycle);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(layoutManager);
    }

    private void initData() {
    }

    /**
     * Adds a ToolbarFragment to modeltopLayout, or replaces the one already there, so the
     * container holds a single toolbar. commitAllowingStateLoss lets the commit go through even
     * after the activity's state has been saved.
     */
    private void setToolbarTitle(String title) {
        //Step 1. 取得 supportfragmentManager
        FragmentManager fm = getSupportFragmentManager();
        //Step 2. 取開始交易
        FragmentTransaction transaction = fm.beginTransaction();
        Fragment oldFragment = fm.findFragmentById(R.id.modeltopLayout);
        if (oldFragment == null) {
            //Step 3. add 元件進交易
            transaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            //Step 4. 確認交易
            transaction.commitAllowingStateLoss();
        } else {
            // Replace 取代已經存在的 fragment
            transaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            //Step 4. 確認交易
            transaction.commitAllowingStateLoss();
        }
    }


    @Override
    public void onConfirm() {

    }


    @Override
    public void onCancel() {
        // The back key and onReset2 both route here, so every exit on those paths reports
        // RESULT_OK to the caller.
        AnnpushApproveListActivity.this.setResult(Activity.RESULT_OK);
        finish();
    }


    @Override
    public void onReset2() {
        onCancel();
    }


    /**
     * The reply comes back through onSuccess or onFailure on this activity. An exception while
     * building or sending the request is only printed, and no dialog is shown.
     */
    protected void requestApproveList() {
        final JSONObject j = new JSONObject();
        try {
            j.put("method", "getApproveList");
            final HomeBookApi api = new HomeBookApi(this);
            api.getHomeBook(session.getTargetUrlBase(), j, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onFailure(JSONObject resObj, String apiName) {
        try {

            String err;
            if (resObj.has("message")) {
                err = resObj.getString("message");
            } else {
                err = getString(R.string.unkoown_error);
            }
            // Drops everything up to and including the first colon: "Error: timeout" becomes "
            // timeout", with its leading space. With no colon, indexOf gives -1, so the whole
            // message is kept.
            err = err.substring(err.indexOf(":") + 1);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(err)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The session must be assigned before setupPage, and the layout set before bindViews,
        // because later steps rely on both.
        super.onCreate(savedInstanceState);
        session = SchoolApp.getInstance();
        session.registerActivity(this);
        setContentView(R.layout.models_lsnmgt_annpush_list);
        setupPage();


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Checking repeat count 0 means a held back key triggers onCancel once, not on every
        // repeat event.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Requesting on every resume reloads the list when the user comes back from the detail
        // screen.
        requestApproveList();
    }


    @Override
    public void onSuccess(JSONArray res, String apiName, JSONObject reqJson) throws JSONException {
        AppLog.log(tag, "ApiName = " + apiName + " para = " + res);
        // Only "getHomeBook" updates the list, and other API names are ignored. A JSONException
        // thrown while building rows propagates to the caller.
        switch (apiName) {
            case "getHomeBook":
                showApproveList(res, reqJson);
                break;
        }
    }
}
