/*
 * Lists the per-class status for one date, reached from the monthly summary with the date passed
 * as an intent extra. initData builds the list and its fixed header, reads the date, adds the
 * toolbar and a DateBarFragment, then loadStatistic asks AbsentApi for that date. Replies come
 * back through onSuccess, which replaces the shared items list that ClsAdapter reads, or
 * onFailure, which shows an error dialog. onKeyInput switches the date and reloads without
 * rebuilding the screen.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.AbsentApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.DateBarFragment;
import app.core.KeyInputListener;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.model.AccountData;
import app.data.AccountRepository;
import app.util.DateTools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class StopLsnStatisticClsActivity extends NetworkStatusActivity
        implements ApiCallback, ActionListener, KeyInputListener {
    private SchoolApp session;
    private AccountData userInfo;
    private ArrayList<JSONObject> items = new ArrayList<>();
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private ClsAdapter adapter;
    /**
     * Request date; the value from DateTools.currentTimestamp(8) set here is overwritten by
     * readDateExtra during onCreate.
     */
    private String date = DateTools.currentTimestamp(8);
    private RecyclerView recyclerView;
    private LinearLayout headerLayout;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.models_stop_lsn_statistic_cls);
        initData();
    }

    /**
     * Uses the "date" extra when present and non-empty, otherwise falls back to
     * DateTools.currentTimestamp(8), so date is never null or empty when loadStatistic runs.
     */
    private void readDateExtra() {
        date = getIntent().getStringExtra("date");
        if (date == null || date.isEmpty()) {
            date = DateTools.currentTimestamp(8);
        }
    }

    /**
     * readDateExtra must come before setupDateBar and loadStatistic, which both use date, and
     * setupRecyclerView must come before addHeader, which needs the headerLayout found there.
     */
    private void initData() {
        session = SchoolApp.getInstance();
        userInfo = AccountRepository.getInstance(StopLsnStatisticClsActivity.this).getAccount();
        adapter = new ClsAdapter(this);
        setupRecyclerView();
        readDateExtra();
        setupTopBar();
        setupDateBar();
        setupPlaceholder();
        addHeader();
        loadStatistic();
    }

    private void setupRecyclerView() {
        recyclerView = findViewById(R.id.listRecycle);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // The header goes into this separate container rather than in as a list row, so adapter
        // positions match items indices directly.
        headerLayout = findViewById(R.id.headerLayout);
    }

    /**
     * Runs once per onCreate; onKeyInput does not call it, so changing the date keeps a single
     * header.
     */
    private void addHeader() {
        View headerView = LayoutInflater.from(this).inflate(R.layout.models_stop_lsn_statistic_cls_header_item, null);
        headerLayout.addView(headerView);
    }

    /**
     * Replaces the list as a whole; ClsAdapter sees the new rows because it reads the outer items
     * field on each call.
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
     * Add-or-replace keeps one date bar in the container, bound to the date resolved from the
     * intent.
     */
    private void setupDateBar() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (fragmentManager.findFragmentById(R.id.modeldatebarLayout) == null) {
            fragmentTransaction.add(
                    R.id.modeldatebarLayout,
                    new DateBarFragment(this, date));
            fragmentTransaction.commitAllowingStateLoss();

        } else {
            fragmentTransaction.replace(R.id.modeldatebarLayout,  new DateBarFragment(this, date));
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Same add-or-replace pattern as setupDateBar, with the same fixed toolbar title as the
     * monthly screen.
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

    @Override
    public void onReset2() {
        onCancel();
    }

    /**
     * Sends {"method":"statisticDate","date":date} through AbsentApi with this activity as
     * callback; exceptions while building or sending are only printed.
     */
    protected void loadStatistic() {
        JSONObject para = new JSONObject();
        try {
            para.put("method", "statisticDate");
            para.put("date", date);
            new AbsentApi(this).getStopLsn(SchoolApp.getInstance().getTargetUrlBase(), para, SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(JSONObject jsonObject, String apiName) {
        try {
            // Text after the first colon is shown; with no colon the whole message stays, e.g.
            // "E1: timeout" shows " timeout" and "timeout" shows "timeout".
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
        if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode,keyEvent);
    }

    @Override
    public void onKeyInput(String s) {
        // Called when the date bar reports a new date; the old rows stay until the reply is
        // handled.
        this.date = s;
        loadStatistic();
    }

    @Override
    public void onSuccess(JSONArray jsonArray, String apiName, JSONObject jsonObject) throws JSONException {
        AppLog.log(className, "ApiName = " + apiName + " para = " + jsonArray);
        // Only "get_stop_lsn" replies update the list; any other apiName is just logged.
        switch (apiName) {
            case "get_stop_lsn":
                updateItems(jsonArray);
                break;
        }
    }

    class ClsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;

        public ClsAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ClsViewHolder holderItem = (ClsViewHolder) holder;
            JSONObject item = items.get(position);
            String classname = item.optString("classname");
            String status = item.optString("status");
            int count = item.optInt("count");
            String statusStr = "";
            holderItem.stdText.setText(String.valueOf(count));
            holderItem.clsText.setText(classname);
            // Codes "1" and "4" share the orange colour, "2" is blue, "0" dark grey and "3" light
            // grey; "3" falls through to default, which only breaks, and any unlisted code leaves
            // statusStr empty.
            switch (status) {
                case "0":
                    statusStr = "全班正常上課";
                    holderItem.resultText.setTextColor(Color.parseColor("#383838"));
                    break;
                case "1":
                    statusStr = "全班暫停實體課";
                    holderItem.resultText.setTextColor(Color.parseColor("#e06715"));
                    break;
                case "2":
                    statusStr = "部分學生暫停實體課";
                    holderItem.resultText.setTextColor(Color.parseColor("#2e489f"));
                    break;
                case "4":
                    statusStr = "全校暫停實體課";
                    holderItem.resultText.setTextColor(Color.parseColor("#e06715"));
                    break;
                case "3":
                    statusStr = "尚未填寫";
                    holderItem.resultText.setTextColor(Color.parseColor("#777777"));
                default:
                    break;
            }
            holderItem.resultText.setText(statusStr);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View mItemView = inflater.inflate(R.layout.models_stop_lsn_statistic_cls_list_item, parent, false);
            return new ClsViewHolder(mItemView);
        }

        /**
         * Finds the three text views once per holder, so binding only sets their text and colour.
         */
        class ClsViewHolder extends RecyclerView.ViewHolder {
            AlleTextView clsText, stdText, resultText;
            public ClsViewHolder(View itemView) {
                super(itemView);
                clsText = itemView.findViewById(R.id.clsText);
                resultText = itemView.findViewById(R.id.resultText);
                stdText = itemView.findViewById(R.id.stdText);
            }
        }
    }


}
