/*
 * Shows a list of repair-application records that a statistics query returns. On creation the
 * activity reads a date range, list type, key and title from the launching intent. It puts a
 * toolbar fragment with that title at the top, then sends the query through PrtyFixApi, whose
 * reply arrives in onSuccess or onFailure. A "getstatistic" reply is copied into the items field,
 * which the inner adapter reads for its count, its binding and its clicks. Tapping a row opens
 * FixaplyDetailActivity for that record's id, and a RESULT_OK return re-runs the query and sets
 * RESULT_OK on this activity too.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.fixaply;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.callback.ApiCallback;

import app.api.PrtyFixApi;

import app.core.ActionListener;
import app.core.SchoolApp;
import app.core.ToolbarFragment;

import app.data.AccountRepository;

import app.model.AccountData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;

/**
 * Among the ActionListener callbacks only onCancel acts, closing the screen; onConfirm and
 * onReset2 are empty.
 */
public class FixaplyStatisticListActivity extends AppCompatActivity implements ActionListener, ApiCallback {

    private SchoolApp session;
    private AccountData accountData;
    private ToolbarFragment titleFragment;
    private RecyclerView recyclerView;

    /**
     * Replaced by a fresh list on each non-empty reply; the adapter reads this field, not a copy,
     * so it always sees the current list. An empty reply leaves the previous list and adapter as
     * they were.
     */
    private ArrayList<JSONObject> items = new ArrayList<>();
    /**
     * Filled from intent extras. A missing extra leaves the field null, and putting a null into
     * the request JSONObject leaves that key out.
     */
    private String startDate = "", endDate = "", listType = "", listKey = "";
    private String title = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must hold the recyclerView and modeltopLayout views that later steps look up.
        setContentView(R.layout.activity_setting_auth);
        SchoolApp.getInstance().registerActivity(this);
        initData();
    }

    private void readIntentExtras() {
        startDate = getIntent().getStringExtra("sdate");
        endDate = getIntent().getStringExtra("edate");
        listType = getIntent().getStringExtra("type");
        listKey = getIntent().getStringExtra("key");
        title = getIntent().getStringExtra("title");
    }

    /**
     * Order matters: extras are read before showTitleFragment because it uses title, and the
     * RecyclerView is found before the request goes out so showStatistics has a view to fill.
     */
    private void initData() {
        session = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        readIntentExtras();
        showTitleFragment();
        initRecyclerView();
        initListeners();
        requestStatistics();

    }

    private void initRecyclerView() {
        recyclerView = findViewById(R.id.recyclerView);
    }

    private void initListeners() {
    }

    /**
     * A reply with no elements only shows a no-data toast. Otherwise each element becomes a
     * JSONObject in items, and a new adapter and layout manager are attached each time rather than
     * the old adapter being notified.
     */
    private void showStatistics(JSONArray response) throws JSONException {
        if (response.length() < 1) {
            Toast.makeText(this, "找不到資料", Toast.LENGTH_LONG).show();
            return;
        }
        items = new ArrayList<>();
        for (int i = 0; i < response.length(); i++) {
            items.add(response.getJSONObject(i));
        }
        FixaplyStatisticListActivity.StatisticAdapter adapter = new FixaplyStatisticListActivity.StatisticAdapter(FixaplyStatisticListActivity.this);
        recyclerView.setLayoutManager(new LinearLayoutManager(FixaplyStatisticListActivity.this));
        recyclerView.setAdapter(adapter);
    }

    /**
     * A JSONException while building the parameters is only printed, and the request is still sent
     * with whatever keys were set.
     */
    private void requestStatistics() {
        JSONObject para = new JSONObject();
        try {
            para.put("sdate", startDate);
            para.put("edate", endDate);
            para.put("list_type", listType);
            para.put("list_key", listKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The server base URL and access token come from the app session; the reply is routed back
        // to this activity as the ApiCallback.
        new PrtyFixApi(this).getStatistic(session.getTargetUrlBase(), para, session.getAccessToken());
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
     * Adds the toolbar fragment when the container is empty. If the container already holds a
     * fragment, it replaces it and records the change on the back stack.
     */
    public void showTitleFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment old_fragment = fm.findFragmentById(R.id.modeltopLayout);
        titleFragment = ToolbarFragment.newInstance(title, 1);
        if (old_fragment == null) {
            ft.add(R.id.modeltopLayout, titleFragment);
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, titleFragment);
            ft.addToBackStack(ToolbarFragment.class.getSimpleName());
            ft.commit();
        }
    }

    @Override
    public void onFailure(JSONObject response, String apiName) {
        Log.e("FixaplyNewActivity", "ApiName = " + apiName + " para = " + response);
        String temp = "";
        try {
            if (response.has("message"))
                temp = response.getString("message");
            else temp = getString(R.string.unkoown_error);
            // Keeps only the text after the first colon; with no colon, indexOf gives -1, so the
            // whole message is kept. The result is printed and shown to the user as a toast.
            temp = temp.substring(temp.indexOf(":") + 1);
            System.out.println("message = " + temp);
            Toast.makeText(this, temp, Toast.LENGTH_LONG).show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK refreshes the list, whatever the request code; other results leave the
        // list alone.
        if (resultCode == RESULT_OK) {
            requestStatistics();
            setResult(RESULT_OK);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 攔截返回鍵
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSuccess(JSONArray response, String apiName, JSONObject extra) throws JSONException {
        Log.i("FixaplyNewActivity", "ApiName = " + apiName + " para = " + response + " extra = " + extra);
        // Only the "getstatistic" name is acted on, and other names are ignored. A JSONException
        // from showStatistics propagates to the caller, as the throws clause allows.
        switch (apiName) {
            case "getstatistic": {
                showStatistics(response);
                break;
            }
        }
    }

    public class StatisticAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Bar colors by index: 0 for overdue records in status "10", 1 by default, 2 for status
         * "80", 3 for appeal cases.
         */
        private String[] colors = {"#dd5353", "#0088b1", "#0ac4a0", "#b2007b"};
        private LayoutInflater inflater;

        public StatisticAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        class StatisticViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout, colorBar;
            TextView timeText, overdueText, schnameText,
                    equiText, addrText, statusText, memoText,
                    appealText, casenoText, statusTag;

            StatisticViewHolder(View itemView) {
                super(itemView);
                {
                    layout = itemView.findViewById(R.id.layout);
                    colorBar = itemView.findViewById(R.id.colorBar);
                    timeText = itemView.findViewById(R.id.timeText);
                    overdueText = itemView.findViewById(R.id.overdueText);
                    schnameText = itemView.findViewById(R.id.schnameText);
                    equiText = itemView.findViewById(R.id.equiText);
                    addrText = itemView.findViewById(R.id.addrText);
                    statusText = itemView.findViewById(R.id.statusText);
                    memoText = itemView.findViewById(R.id.memoText);
                    appealText = itemView.findViewById(R.id.appealText);
                    casenoText = itemView.findViewById(R.id.casenoText);
                    statusTag = itemView.findViewById(R.id.statusTag);

                    // getAdapterPosition is negative when the holder has no current position, such
                    // as during a list change, so the click is dropped then. A missing or
                    // non-integer "id" only prints the error and the detail screen opens without
                    // an id. Request code 1 reaches onActivityResult, which does not check it.
                    layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (getAdapterPosition() < 0) {
                                return;
                            }
                            JSONObject item = items.get(getAdapterPosition());
                            Intent intent = new Intent(FixaplyStatisticListActivity.this, FixaplyDetailActivity.class);
                            try {
                                intent.putExtra("id", item.getInt("id"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            startActivityForResult(intent, 1);
                        }
                    });
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.homepage_mine_list_item, parent, false);
            return new FixaplyStatisticListActivity.StatisticAdapter.StatisticViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int type = this.getItemViewType(position);
            JSONObject item = items.get(position);
            FixaplyStatisticListActivity.StatisticAdapter.StatisticViewHolder statisticViewHolder = (FixaplyStatisticListActivity.StatisticAdapter.StatisticViewHolder) holder;
            try {
                String schname = item.has("schname") ? item.getString("schname") : "";
                String staffName = item.has("staff_name") ? item.getString("staff_name") : "";
                String status = item.has("status") ? item.getString("status") : "";

                //colorBar
                {
                    // Holders are recycled, so the default color is set first and each later rule
                    // overwrites it. The last match wins: status "80", then overdue with status
                    // "10", then appeal "1". For example, status "10" with overtot 3 and appeal
                    // "1" ends with colors[3].
                    String color = colors[1];
                    statisticViewHolder.colorBar.setBackgroundColor(Color.parseColor(color));
                }

                //status
                String statusVal = "";
                // The tag is hidden first so a recycled row does not keep an earlier tag. Only
                // statuses "90", "20" and "30" show it. An unknown status leaves statusVal empty.
                statisticViewHolder.statusTag.setVisibility(View.GONE);
                switch (status) {
                    case "00":
                        statusVal = "未受理";
                        break;
                    case "90":
                        //非本案維修範圍
                        statusVal = "已完修";
                        statisticViewHolder.statusTag.setText("非本案維修範圍");
                        statisticViewHolder.statusTag.setBackgroundResource(R.drawable.pub_background_green3);
                        statisticViewHolder.statusTag.setVisibility(View.VISIBLE);
                        break;
                    case "20":
                        statusVal = "處理中";
                        //送回原廠
                        statisticViewHolder.statusTag.setText("送回原廠");
                        statisticViewHolder.statusTag.setBackgroundResource(R.drawable.pub_background_blue);
                        statisticViewHolder.statusTag.setVisibility(View.VISIBLE);
                        break;
                    case "30":
                        statusVal = "處理中";
                        //待料中
                        statisticViewHolder.statusTag.setText("待料中");
                        statisticViewHolder.statusTag.setBackgroundResource(R.drawable.pub_background_blue);
                        statisticViewHolder.statusTag.setVisibility(View.VISIBLE);
                        break;
                    case "80":
                        statusVal = "已完修";
                        statisticViewHolder.colorBar.setBackgroundColor(Color.parseColor(colors[2]));
                        break;
                    case "10":
                        statusVal = "處理中";
                        break;
                }
                String caseTime = item.optString("case_time_format");
                // optString returns "" for a missing key. For example, name "A" and
                // case_time_format "10:00" give "A 10:00", and both missing give a single space.
                String timeVal = String.format("%s %s", item.optString("name"), caseTime);
                String addrVal = item.has("place") ? item.getString("place") : "";
                // A present but non-numeric "overtot" makes getInt throw. The catch below then
                // skips every remaining setter for this row, so views can keep values from a
                // recycled row.
                int overtot = item.has("overtot") ? item.getInt("overtot") : 0;
                String memoVal = item.has("memo") ? item.getString("memo") : "";
                String appealVal = item.optString("appeal");
                // Name and spec are joined with no separator before the count. For example,
                // eqipname "Fan", eqipspec "X1" and counts 2 give "FanX1 數量：2". A missing counts
                // shows 0.
                String equiVal = String.format("%s%s 數量：%d",
                        item.has("eqipname") ? item.getString("eqipname") : "",
                        item.has("eqipspec") ? item.getString("eqipspec") : "",
                        item.has("counts") ? item.getInt("counts") : 0);
                String casenoVal = String.format("案號:%s", item.optString("caseno"));
                statisticViewHolder.schnameText.setText(schname);
                statisticViewHolder.statusText.setText(statusVal);
                statisticViewHolder.equiText.setText(equiVal);
                statisticViewHolder.timeText.setText(timeVal);
                statisticViewHolder.addrText.setText(addrVal);
                statisticViewHolder.casenoText.setText(casenoVal);

                //overtot
                if (overtot > 0) {
                    statisticViewHolder.overdueText.setVisibility(View.VISIBLE);
                    if (status.equals("10")) {
                        //逾期且狀態為 10 時 colorBar - 紅
                        statisticViewHolder.colorBar.setBackgroundColor(Color.parseColor(colors[0]));
                    }
                } else
                    statisticViewHolder.overdueText.setVisibility(View.GONE);

                statisticViewHolder.memoText.setText(memoVal);

                //appeal
                if (appealVal.equals("1")) {
                    statisticViewHolder.appealText.setVisibility(View.VISIBLE);
                    //colorBar - 申訴案件
                    statisticViewHolder.colorBar.setBackgroundColor(Color.parseColor(colors[3]));
                } else
                    statisticViewHolder.appealText.setVisibility(View.GONE);


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
