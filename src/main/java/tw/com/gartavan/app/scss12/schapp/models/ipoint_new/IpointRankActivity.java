/*
 * Shows a ranking list of point totals that the launching Intent supplies as JSON. onCreate sets
 * the layout, registers the activity with SchoolApp and runs setupView. setupView parses the
 * "data", "rank_data" and "show" extras and binds the views. It installs a toolbar from
 * activity_name, stamps each entry with its position as "rank" and hands the list to the inner
 * RankAdapter. The adapter draws a medal icon for the first three positions and a numbered label
 * for the rest, plus an optional class line and the point total.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.NetworkStatusActivity;
import app.core.ActionListener;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class IpointRankActivity extends NetworkStatusActivity implements ActionListener {
    private LayoutInflater inflater;
    private RankAdapter adapter;
    private SchoolApp schoolApp;
    private AccountData accountData;
    private ProgressDialog progressDialog;
    /**
     * Both start empty, so setupView can still read them when an extra is missing or fails to
     * parse.
     */
    private JSONObject activityData = new JSONObject();
    private JSONArray rankData = new JSONArray();
    private RecyclerView recyclerView;
    /**
     * Only 2, 3 and 4 map to a rank-type label in setupView; any other value, including the
     * default 0, hides typeText.
     */
    private int showType = 0;
    private AlleTextView noDataText;
    TextView typeText;

    private void loadIntentData() {
        Intent intent = getIntent();

        String data_string = intent.getStringExtra("data");
        String rank_data_string = intent.getStringExtra("rank_data");

        showType = intent.getIntExtra("show", 0); // 表示排行的種類

        // On a JSONException the field being parsed keeps its old value. A bad "data" string also
        // skips the rank_data parse, leaving rankData as the empty array.
        try {
            if (StringUtil.isBlank(data_string)) {
                activityData = new JSONObject();
            } else {
                activityData = new JSONObject(data_string);
            }

            if (StringUtil.isBlank(rank_data_string)) {
                rankData = new JSONArray();
            } else {
                rankData = new JSONArray(rank_data_string);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setupView() {
        schoolApp = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        progressDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);


        // loadIntentData must run before setupToolbar, which reads activity_name. findViews must
        // run before the empty check and the typeText switch below, which touch the views.
        loadIntentData();
        findViews();
        initListeners();
        setupToolbar();

        List<JSONObject> rankItems = new ArrayList<>();

        // This does not return: with no entries the loop runs zero times and the adapter is still
        // attached with an empty list.
        if (rankData.length() == 0) {
            noDataText.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

        // The rank is the entry's position in the received array, so the server's order alone
        // decides the ranking and equal totals still get distinct ranks. For example, the third
        // element gets rank 2 and shows the copper icon.
        for (int i = 0; i < rankData.length(); i++) {
            JSONObject data = rankData.optJSONObject(i);

            try {
                data.put("rank", i);  // 0 是第一名
            } catch (Exception e) {
                e.printStackTrace();
            }
            rankItems.add(data);
        }

        adapter = new RankAdapter(this, rankItems);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);


        switch (showType)
        {
            case 2:typeText.setText("校排");break;
            case 3:typeText.setText("年排");break;
            case 4:typeText.setText("班排");break;
            default:typeText.setVisibility(View.GONE);
        }

    }

    private void findViews() {
        recyclerView = findViewById(R.id.recyclerView);
        noDataText = findViewById(R.id.nodata);
        typeText = findViewById(R.id.typeText);
    }

    private void initListeners() {

    }

    /**
     * Adds the toolbar fragment when the container is empty and replaces the existing one
     * otherwise. commitAllowingStateLoss lets the commit go through even after the activity state
     * has been saved.
     */
    private void setupToolbar() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(activityData.optString("activity_name"), 4));
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(activityData.optString("activity_name"), 4));
            ft.commitAllowingStateLoss();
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_rank_new);
        SchoolApp.getInstance().registerActivity(this);
        setupView();
    }



    /**
     * Uses a single view type and keeps the list it is given. getItemCount reflects that list's
     * size.
     */
    public class RankAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;
        private final List<JSONObject> items;

        public RankAdapter(Context context, List<JSONObject> items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }


        class RankViewHolder extends RecyclerView.ViewHolder {

            AlleTextView nameText;
            AlleTextView classText;
            AlleTextView pointText;
            AlleTextView rankText;
            ImageView rankImage;

            RankViewHolder(View view) {
                super(view);
                nameText = view.findViewById(R.id.tv_name);
                classText = view.findViewById(R.id.tv_class);
                pointText = view.findViewById(R.id.tv_point);
                rankText = view.findViewById(R.id.tv_rank);
                rankImage = view.findViewById(R.id.img_rank);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int listPosition) {
            JSONObject object = items.get(listPosition);
            // The cast holds because onCreateViewHolder is the only source of holders here, and it
            // always returns a RankViewHolder.
            RankViewHolder viewHolder = (RankViewHolder) holder;

            String name = object.optString("permit_name");
            String permitSchno = object.optString("permit_schno");
            String no = object.optString("no");
            String classNo = object.optString("classno");
            String year = object.optString("year");
            int point = object.optInt("sum");
            int rank = object.optInt("rank");

            // Holders are recycled, so both views are reset on every bind. Otherwise a holder that
            // last showed a numbered label would keep it when reused for a medal row.
            viewHolder.rankText.setVisibility(View.GONE);
            viewHolder.rankImage.setVisibility(View.VISIBLE);

            // Positions 0 to 2 get icons. Any other rank shows its one-based number, for example
            // rank 5 becomes "  6 . ".
            switch (rank)
            {
                case 0:
                    viewHolder.rankImage.setImageResource(R.drawable.icon_ipoint_award_gold);
                    break;
                case 1:
                    viewHolder.rankImage.setImageResource(R.drawable.icon_ipoint_award_silver);
                    break;
                case 2:
                    viewHolder.rankImage.setImageResource(R.drawable.icon_ipoint_award_copper);
                    break;
                default:
                    viewHolder.rankImage.setVisibility(View.GONE);
                    viewHolder.rankText.setVisibility(View.VISIBLE);
                    viewHolder.rankText.setText(String.format("  %d . ", rank + 1));
                    break;

            }


            // optString gives "" for a missing key, which counts as blank, so the class line
            // appears only when all three values are present. For example, year "3", classNo "2"
            // and no "15" give "3年2班15號".
            if (!StringUtil.isBlank(year) && !StringUtil.isBlank(no) && !StringUtil.isBlank(classNo)) {
                viewHolder.classText.setVisibility(View.VISIBLE);
                viewHolder.classText.setText(String.format("%s年%s班%s號", year, classNo, no));
            } else {
                viewHolder.classText.setVisibility(View.GONE);
            }

            viewHolder.nameText.setText(name);
            // optInt yields 0 when "sum" is absent, so such a row shows the formatted zero
            // followed by 點.
            viewHolder.pointText.setText(String.format("%s點", IpointHelper.formatPoint(point)));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_rank_new, parent, false);
            return new RankViewHolder(view);
        }
    }

}
