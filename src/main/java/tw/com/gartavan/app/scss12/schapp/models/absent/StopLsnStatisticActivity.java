/*
 * Shows a month's per-date summary: each row carries a status code, counts of done and undone
 * classes, and class and student counts. initData wires the list, a toolbar fragment and a month
 * date bar, then loadStatistic asks AbsentApi for the month held in the month field. Replies come
 * back through the ApiCallback methods: onSuccess swaps the items list and refreshes DateAdapter,
 * which reads that same list, while onFailure shows a dialog. onKeyInput changes month and
 * reloads, and tapping a row opens StopLsnStatisticClsActivity for that row's date.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;

import app.api.AbsentApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.DateBarFragment2;
import app.core.KeyInputListener;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.model.AccountData;
import app.data.AccountRepository;
import app.util.DateTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Acts as its own API callback, toolbar action listener and date-bar input listener, so this one
 * instance is handed to AbsentApi and DateBarFragment2.
 */
public class StopLsnStatisticActivity extends NetworkStatusActivity
        implements ApiCallback, ActionListener, KeyInputListener {
    private SchoolApp session;
    private AccountData userInfo;
    /**
     * Shared with DateAdapter, which reads this field on every count and bind; updateItems
     * replaces it as a whole instead of editing it in place.
     */
    private ArrayList<JSONObject> items = new ArrayList<>();
    /**
     * Simple class name used as the log tag, cut after the last dot, e.g.
     * "a.b.StopLsnStatisticActivity" gives "StopLsnStatisticActivity".
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private DateAdapter adapter;
    /**
     * Month sent with each request and handed to the date bar; it starts from
     * DateTools.currentTimestamp(6) and changes only in onKeyInput.
     */
    private String month = DateTools.currentTimestamp(6);
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.models_stop_lsn_statistic);
        initData();
    }

    /**
     * The adapter must exist before setupRecyclerView attaches it, and loadStatistic runs last so
     * the reply finds the list already in place.
     */
    private void initData() {
        session = SchoolApp.getInstance();
        userInfo = AccountRepository.getInstance(StopLsnStatisticActivity.this).getAccount();
        adapter = new DateAdapter(this);
        setupRecyclerView();
        setupTopBar();
        setupDateBar();
        setupPlaceholder();
        loadStatistic();
    }

    private void setupRecyclerView() {
        recyclerView = findViewById(R.id.listRecycle);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Builds a fresh list rather than clearing the old one; an empty array yields no rows, and a
     * non-object element throws JSONException out through onSuccess.
     */
    private void updateItems(JSONArray array) throws JSONException {
        items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            items.add(array.getJSONObject(i));
        }
        adapter.notifyDataSetChanged();
    }

    private void setupPlaceholder() {

    }

    /**
     * Adds the fragment when the container is empty and replaces it otherwise, so a re-run leaves
     * one date bar bound to the current month; commitAllowingStateLoss lets the commit go ahead
     * even after instance state has been saved.
     */
    private void setupDateBar() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (fragmentManager.findFragmentById(R.id.modeldatebarLayout) == null) {
            fragmentTransaction.add(
                    R.id.modeldatebarLayout,
                    new DateBarFragment2(this, month));
            fragmentTransaction.commitAllowingStateLoss();

        } else {
            fragmentTransaction.replace(R.id.modeldatebarLayout,  new DateBarFragment2(this, month));
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Same add-or-replace pattern as setupDateBar, here for the toolbar with its fixed title.
     */
    private void setupTopBar() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTransaction.add(
                    R.id.modeltopLayout,
                    ToolbarFragment.newInstance("暫停實體課問卷調查統計", 4));
            fragmentTransaction.commitAllowingStateLoss();

        } else {
            fragmentTransaction.replace(
                    R.id.modeltopLayout, ToolbarFragment.newInstance("暫停實體課問卷調查統計", 4)
            );
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onConfirm() {

    }

    /**
     * Handled like cancel, so it closes the screen.
     */
    @Override
    public void onReset2() {
        onCancel();
    }

    /**
     * Request body is {"method":"statisticMonth","month":month}; the answer arrives later through
     * onSuccess or onFailure with this activity as callback. If building or sending throws, the
     * stack trace is printed and the user sees nothing.
     */
    protected void loadStatistic() {
        JSONObject para = new JSONObject();
        try {
            para.put("method", "statisticMonth");
            para.put("month", month);
            new AbsentApi(this).getStopLsn(SchoolApp.getInstance().getTargetUrlBase(), para, SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(JSONObject jsonObject, String apiName) {
        try {
            // Keeps only the text after the first colon; with no colon indexOf gives -1, so
            // substring(0) keeps the whole message. For "E1: timeout" the dialog shows " timeout".
            String error_message = jsonObject.has("message") ? jsonObject.getString("message") : getString(R.string.unkoown_error);
            error_message = error_message.substring(error_message.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(error_message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // The repeat check ignores auto-repeat so a held key closes the screen only once.
        if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode,keyEvent);
    }

    @Override
    public void onKeyInput(String s) {
        // Reached when the date bar reports a new value; the list keeps its old rows until the new
        // reply lands in updateItems.
        month = s;
        loadStatistic();
    }

    @Override
    public void onSuccess(JSONArray jsonArray, String apiName, JSONObject jsonObject) throws JSONException {
        AppLog.log(className, "ApiName = " + apiName + " para = " + jsonArray);
        // Only replies named "get_stop_lsn" touch the list; other names are logged and ignored.
        switch (apiName) {
            case "get_stop_lsn":
                updateItems(jsonArray);
                break;
        }
    }

    class DateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;

        public DateAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            DateViewHolder holderItem = (DateViewHolder) holder;
            JSONObject item = items.get(position);
            int doneCount  = item.optInt("donecount"); //完成調查佔班
            int undoneCount  = item.optInt("undonecount"); //未填調查班數
            int stdCount = item.optInt("std_count");
            int clsCount = item.optInt("cls_count");
            // Class count first, then student count, e.g. cls_count 3 and std_count 12 give "3班
            // 12位".
            String absent = String.format("%d班 %d位", clsCount, stdCount);
            final String date = item.optString("date");
            final String dateWithDay = DateTools.formatWithPattern(date, false, "34");
            String status = item.optString("status");
            // Holders are recycled, so background and date colour are reset here before status "1"
            // may override them.
            holderItem.layout.setBackgroundColor(Color.WHITE);
            holderItem.dateText.setTextColor(Color.BLACK);
            String statusStr;
            // Codes "0" and "2" share one label and black text, "3" is grey, "1" is highlighted in
            // orange, and any other code gets the default label.
            switch (status) {
                case "1":
                    holderItem.layout.setBackgroundColor(Color.parseColor("#fdfcf7"));
                    holderItem.dateText.setTextColor(Color.parseColor("#e06715"));
                    holderItem.statusText.setTextColor(Color.parseColor("#e06715"));
                    statusStr = "全校暫停實體課";
                    break;
                case "0":
                case "2":
                    holderItem.statusText.setTextColor(Color.BLACK);
                    statusStr = "全校正常上課或部分班級暫停實體課";
                    break;
                case "3":
                    holderItem.statusText.setTextColor(Color.parseColor("#777777"));
                    statusStr = "尚未填寫";
                    break;
                default:
                    statusStr = "全校正常上課";
                    break;
            }
            holderItem.dateText.setText(dateWithDay);
            holderItem.statusText.setText(statusStr);
            holderItem.doneText.setText(String.format("完成 %d班", doneCount));
            holderItem.undoneText.setText(String.format("未填 %d班", undoneCount));
            holderItem.absentText.setText(absent);
            holderItem.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(StopLsnStatisticActivity.this, StopLsnStatisticClsActivity.class);
                    // Passes the raw date field, not the formatted dateWithDay, because the next
                    // screen sends this value back as its request date.
                    intent.putExtra("date", date);
                    startActivity(intent);
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View mItemView = inflater.inflate(R.layout.models_stop_lsn_statistic_list_item, parent, false);
            return new DateViewHolder(mItemView);
        }

        /**
         * Looks up the row's views once per holder so binding only sets text and colours.
         */
        class DateViewHolder extends RecyclerView.ViewHolder {
            AlleTextView dateText, statusText, doneText, undoneText;
            AlleTextView absentText;
            RelativeLayout layout;
            FlexboxLayout flexboxLayout;
            public DateViewHolder(View itemView) {
                super(itemView);
                dateText = itemView.findViewById(R.id.dateText);
                statusText = itemView.findViewById(R.id.statusText);
                doneText = itemView.findViewById(R.id.doneText);
                undoneText = itemView.findViewById(R.id.undoneText);
                absentText = itemView.findViewById(R.id.absentText);
                layout = itemView.findViewById(R.id.layout);
                flexboxLayout = itemView.findViewById(R.id.flexbox_layout);
            }
        }
    }


}
