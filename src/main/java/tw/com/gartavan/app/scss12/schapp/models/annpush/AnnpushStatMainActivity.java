/*
 * Shows the read and signed statistics for one pushed announcement. The intent extra "data"
 * supplies the id, the "msglib" value and the content text. init sends one request through
 * HomeBookApi, and onSuccess hands each "getHomeBook" result to showHomeBook. showHomeBook
 * rebuilds three things from the first reply object: the tab strip, the per-group RecyclerView
 * rows and a grouped horizontal bar chart. Picking a tab sends another request for that tab's key.
 * Tapping a row opens AnnpushStatDetailActivity with the announcement payload and that row's
 * object. All of this runs on one shared libList, tabArray and progressDialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.annpush;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import app.api.HomeBookApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.FloatValueFormatter;
import app.core.SchoolApp;
import app.core.TabFragment;
import app.core.TabSelectListener;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Acts as its own ApiCallback for the network replies, as ActionListener for the toolbar's cancel,
 * confirm and reset actions, and as TabSelectListener for the tab strip.
 */
public class AnnpushStatMainActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, TabSelectListener {


    /**
     * Keeps only the text after the last dot of the class name, so "a.b.AnnpushStatMainActivity"
     * gives "AnnpushStatMainActivity", used as the log tag.
     */
    private final String tag=this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".")+1);
    private SchoolApp session;
    private AccountData userInfo;
    private AlleTextView  contentText;

    private LayoutInflater inflater;
    private StatAdapter statAdapter;

    /**
     * Parsed intent payload; it supplies statId, msgLib and the content text, and is forwarded
     * whole to the detail screen.
     */
    private JSONObject dataObject = new JSONObject();
    /**
     * Replaced by a fresh list on each non-empty reply; the adapter reads it through getLibList,
     * so it always sees the current list.
     */
    private ArrayList<JSONObject> libList= new ArrayList<>();
    /**
     * Holds the last received tabs; onTabSelected indexes into it to find the tab key.
     */
    private JSONArray tabArray= new JSONArray();
    private TabFragment tabFragment;
    private int statId;
    private ImageView  expandButton;
    private RecyclerView  recyclerView;
    private HorizontalBarChart barChart;

    private ProgressDialog progressDialog;
    /**
     * Passed to TabFragment when tabs are rebuilt, so a recreated strip gets the index chosen
     * last.
     */
    private int selectedTab=0;
    /**
     * When this equals "02", both request methods switch the API method to the club variant.
     */
    private String msgLib="";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session= SchoolApp.getInstance();
        session.registerActivity(this);

        setContentView(R.layout.models_annpush_stat_main);
        init();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of a held back key finishes the screen; repeat events fall through
        // to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onTabSelected(int index) {
        AppLog.log(tag,"index = "+index);
        // Stored before the request, so the tab fragment rebuilt from the reply is created with
        // this index.
        selectedTab=index;
        try {
            // An index outside tabArray throws here; the exception is only logged and no request
            // is sent.
            JSONObject lib=tabArray.getJSONObject(index);
            AppLog.log(tag,"lib = "+lib);
            requestTab(lib.optString("key"));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReset2() {

    }

    @Override
    public void onSuccess(JSONArray array, String apiName, JSONObject jsonObject) throws JSONException {
        AppLog.log(tag,"ApiName = "+apiName+" para = "+array);

        // Only the "getHomeBook" api name is handled; any other name is ignored and the progress
        // dialog stays open.
        switch (apiName){

            case "getHomeBook":
                showHomeBook(array);
                break;

        }
    }

    @Override
    public void onFailure(JSONObject jsonObject, String apiName) {
        try {
            // Closes the spinner before the alert so the dialog does not stay over the error.
            progressDialog.dismiss();
            String msg = jsonObject.has("message") ? jsonObject.getString("message") : getString(R.string.unkoown_error);
            // Drops everything up to and including the first colon: "E01: timeout" becomes "
            // timeout". With no colon, indexOf gives -1 and the whole message is kept.
            msg = msg.substring(msg.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error).setMessage(msg).setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Order matters: the dialog and adapter must exist before views are wired, and loadIntentData
     * must run before requestStat reads statId and msgLib.
     */
    private void init() {
        userInfo= AccountRepository.getInstance(this).getAccount();//數據存儲器
        inflater = LayoutInflater.from(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        statAdapter = new StatAdapter(this);
        loadIntentData();
        setupToolbar("公告推播");
        bindViews();
        setupListeners();
        setupContent();
        requestStat();
    }

    private void loadIntentData() {
        String para = this.getIntent().getStringExtra("data");
        try {
            // If parsing fails, dataObject keeps its empty initial value, statId stays 0 and
            // msgLib stays "".
            dataObject = new JSONObject(para);
            statId=dataObject.optInt("id");
            msgLib=dataObject.optString("msglib");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void bindViews() {
        expandButton = findViewById(R.id.expandBtn);
        contentText = findViewById(R.id.contentText);
        recyclerView = findViewById(R.id.recyclerView);
        barChart = findViewById(R.id.chart1);
    }

    private  void  showHomeBook(JSONArray resultData) throws JSONException {

        // Dismissed before the length check, so an empty reply still clears the spinner.
        progressDialog.dismiss();

        // An empty reply leaves the previous rows, tabs and chart as they were.
        if (resultData.length()<1) return;
        libList= new ArrayList<>();

        // Only the first element of the result array is read; any further elements are ignored.
        JSONObject data= resultData.getJSONObject(0);
        // A reply without "tabs" keeps the earlier tabArray and tab fragment.
        if (data.has("tabs")){

            tabArray= data.getJSONArray("tabs");
            AppLog.log(tag,"tabs = "+tabArray);
            showTabs(tabArray);
        }
        JSONArray libs=data.has("libs")?data.getJSONArray("libs"):new JSONArray();
        for (int i=0;i<libs.length();i++){

            JSONObject obj=libs.getJSONObject(i);
            libList.add(obj);
        }
        // The adapter must be told after libList has been reassigned, because it reads the list
        // only when it binds rows.
        statAdapter.refresh();
        renderChart(libs);

    }

    /**
     * Builds one bar group per lib, with a read bar and a signed bar, both as percentages on a
     * 0–100 axis.
     */
    private void renderChart(JSONArray array) throws JSONException {
        ArrayList<BarEntry> readValues = new ArrayList<>();
        ArrayList<BarEntry> writeValues = new ArrayList<>();
        ArrayList<String> xAxisValues = new ArrayList<>();

        // Walks from last to first, so labels and entries are filled in the same reversed order
        // and list position k in each refers to the same lib.
        for (int i = array.length() - 1; i >= 0; i--) {
            JSONObject object = array.getJSONObject(i);
            xAxisValues.add(object.optString("value"));
            // A missing percentage becomes a zero-length bar, so every lib still gets a group and
            // a label.
            float readPercent = (float) (object.has("readpercent") ? object.optDouble("readpercent") : 0);
            float writePercent = (float) (object.has("writepercent") ? object.optDouble("writepercent") : 0);
            readValues.add(new BarEntry(i, readPercent));
            writeValues.add(new BarEntry(i, writePercent));
        }

        // Gives each lib 200 px of minimum height, so three libs make the chart at least 600 px
        // tall.
        barChart.setMinimumHeight(xAxisValues.size() * 200);

        XAxis xAxis = barChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);//X軸顯示在下方
        xAxis.setGranularity(1f);//軸間隔

        // Centring puts each label in the middle of its one-unit group: with three groups the
        // labels sit at 0.5, 1.5 and 2.5.
        xAxis.setCenterAxisLabels(true);
        xAxis.setAvoidFirstLastClipping(true);
        xAxis.setLabelCount(xAxisValues.size());
        xAxis.setTextSize(14);
        xAxis.setValueFormatter(new FloatValueFormatter() {
            @Override
            public String formatFloat(float value) {
                // Truncates the axis value to pick the label, so 1.5 maps to index 1; values
                // outside the list get an empty label.
                if (value >= 0 && value < xAxisValues.size()) {
                    return xAxisValues.get((int) value);
                }

                return "";
            }
        });
        YAxis leftAxis = barChart.getAxisLeft();
        leftAxis.setDrawGridLines(false);
        leftAxis.setSpaceTop(20f);
        // Fixed at 0–100 so bars from different replies share one percentage scale.
        leftAxis.setAxisMinimum(0f);
        leftAxis.setAxisMaximum(100);

        barChart.getAxisRight();
        barChart.getAxisRight().setEnabled(false);


        BarDataSet writeSet;
        BarDataSet readSet;

        // readSet holds the read percentages and writeSet holds the
        // signed percentages. The legend entries built in setupContent must keep these same
        // colours and labels, because setCustom replaces the automatic legend.
        readSet = new BarDataSet(readValues, "已讀");

        readSet.setColor(Color.parseColor("#ffb612"));
        writeSet = new BarDataSet(writeValues, "已簽");
        writeSet.setColor(Color.parseColor("#4067bf"));



        // Within each group the signed bar comes first and the read bar second.
        BarData data = new BarData(writeSet, readSet);
        data.setHighlightEnabled(false);
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(14);
        data.setValueTextColor(Color.parseColor("#a5a5a5"));

        barChart.setData(data);
        // With two sets, a bar width of 0.25, a bar space of 0.08 and a group space of 0.34, each
        // group is 2 × (0.25 + 0.08) + 0.34 = 1.0 wide. The axis therefore runs from 0 to the lib
        // count, for example 0 to 3.
        barChart.getBarData().setBarWidth(0.25f);
        barChart.getXAxis().setAxisMinimum(0);
        barChart.getXAxis().setAxisMaximum(0 + barChart.getBarData().getGroupWidth(0.34f, 0.08f) * xAxisValues.size());

        // Must run after setData and after the bar width is set; it spaces the entries into
        // side-by-side groups starting at x = 0.
        barChart.groupBars(0, 0.34f, 0.08f);
        barChart.invalidate();
    }


    private void setupListeners() {


        // Expanding is one-way: the text is shown in full and the button is hidden, with no way to
        // collapse it again.
        expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                getContentText().setEllipsize(null);
                getContentText().setMaxLines(Integer.MAX_VALUE);

                getExpandButton().setVisibility(View.GONE);
            }
        });




    }

    private void setupToolbar(String title) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Adds the toolbar when the container is empty and replaces it otherwise.
        // commitAllowingStateLoss lets the commit go through even after the state has been saved.
        Fragment currentFragment = fragmentManager.findFragmentById(R.id.modeltopLayout);

        if (currentFragment == null) {
            ToolbarFragment f = ToolbarFragment.newInstance(title, 4);
            transaction.add(R.id.modeltopLayout, f);
            transaction.commitAllowingStateLoss();
        } else {
            ToolbarFragment f = ToolbarFragment.newInstance(title, 4);
            transaction.replace(R.id.modeltopLayout, f);
            transaction.commitAllowingStateLoss();
        }

    }


    private void setupContent() {

        contentText.setText(dataObject.optString("content"));
        // The listener stays registered, so this check runs on every layout pass, not just the
        // first.
        contentText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                Paint myPaint=getContentText().getPaint();

                myPaint.setTextSize(getContentText().getTextSize());

                int stringWidth=(int)myPaint.measureText(getContentText().getText().toString());
                int controlWidth=getContentText().getWidth();

                // the whole text fits on one line, so the expand button is not needed
                if (stringWidth <= controlWidth) {
                    if (getExpandButton().getVisibility() == View.VISIBLE) {
                        getExpandButton().setVisibility(View.GONE);
                    }
                }



            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(statAdapter);

        barChart.getDescription().setEnabled(false);
        barChart.setPinchZoom(false);
        barChart.setDrawBarShadow(false);
        barChart.setDrawGridBackground(false);

        Legend legend = barChart.getLegend();
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false);
        legend.setXEntrySpace(16);
        legend.setTextSize(14f);

        // These entries replace the automatic legend, so their colours and labels must match the
        // two data sets in renderChart.
        List<LegendEntry> entries = new ArrayList<>();

        LegendEntry en1 = new LegendEntry();
        en1.formColor = Color.parseColor("#ffb612");
        en1.label = "已讀";
        entries.add(en1);
        LegendEntry en2 = new LegendEntry();
        en2.formColor = Color.parseColor("#4067bf");
        en2.label = "已簽";
        entries.add(en2);
        legend.setCustom(entries);

    }

    private ImageView getExpandButton() {
        return expandButton;
    }

    private AlleTextView getContentText() {
        return contentText;
    }

    private ArrayList<JSONObject> getLibList() {
        return libList;
    }

    private JSONObject getDataObject() {
        return dataObject;
    }

    /**
     * Asks for the overall statistics of announcement statId; the reply comes back through
     * onSuccess or onFailure.
     */
    protected  void  requestStat(){

        progressDialog.show();
        JSONObject data=new JSONObject();
        try {

            data.put("method","getAnnpushStat");//記得配對api名子
            data.put("id",statId);

            // Putting "method" again overwrites the first value, so the club variant replaces the
            // default one.
            if(msgLib.equals("02")) {
                data.put("method", "getAnnpushClubStat");//記得配對api名子
            }

            HomeBookApi api=new HomeBookApi(this);
            api.getHomeBook(session.getTargetUrlBase(),data,session.getAccessToken());


        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Sends the same request as requestStat, plus returnType "getTab" and the chosen tab key; the
     * reply rebuilds the tabs, rows and chart.
     */
    protected  void  requestTab (String tab){

        progressDialog.show();
        JSONObject data=new JSONObject();
        try {

            data.put("method","getAnnpushStat");//記得配對api名子
            data.put("id",statId);
            data.put("returnType","getTab");
            data.put("tab",tab);
            if(msgLib.equals("02")) {
                data.put("method", "getAnnpushClubStat");//記得配對api名子
            }
            HomeBookApi api=new HomeBookApi(this);
            api.getHomeBook(session.getTargetUrlBase(),data,session.getAccessToken());


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows one row per lib with its name and its total, read and signed head counts. Tapping a
     * row opens the detail screen for that lib.
     */
    class StatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

        private final Context context;
        private final LayoutInflater inflater;

        public StatAdapter(Context context){
            inflater=LayoutInflater.from(context);
            this.context=context;
        }

        public void refresh() {
            notifyDataSetChanged();
        }
        @Override
        public int getItemCount() {
            // Reads the activity's list on every call, so a reassigned libList is picked up after
            // refresh.
            return getLibList().size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            StatViewHolder holder1= (StatViewHolder) holder;

            JSONObject object=getLibList().get(position);

            holder1.titleText.setText(object.optString("value"));

            // A missing count shows as 0; each count is shown with a 人 suffix, so 12 becomes
            // "12人".
            int total=object.optInt("total");
            int read =object.optInt("read");
            int write =object.optInt("write");
            holder1.totalText.setText(String.format("%d人",total));
            holder1.readText.setText(String.format("%d人",read));
            holder1.writeText.setText(String.format("%d人",write));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Passing false lets RecyclerView attach the row itself; the parent is used only for
            // layout parameters.
            View view=inflater.inflate(R.layout.models_annpush_stat_main_list_item,parent,false);
            return new StatViewHolder(view);
        }

        class StatViewHolder extends RecyclerView.ViewHolder{
            AlleTextView titleText,totalText,readText,writeText;
            LinearLayout layout;

            StatViewHolder(View view){
                super(view);
                titleText=(AlleTextView)  view.findViewById(R.id.titleText);
                totalText=(AlleTextView)  view.findViewById(R.id.totalText);
                readText=(AlleTextView)  view.findViewById(R.id.readText);
                writeText=(AlleTextView)  view.findViewById(R.id.writeText);
                layout=(LinearLayout) view.findViewById(R.id.layout);

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // A negative position means the row is being removed or is not yet laid
                        // out, so the tap is ignored.
                        if (getAdapterPosition()<0) return;
                        JSONObject object=getLibList().get(getAdapterPosition());
                        AppLog.log(AnnpushStatMainActivity.this.tag,"object = "+object);

                        Intent intent=new Intent(AnnpushStatMainActivity.this,AnnpushStatDetailActivity.class);

                        // The detail screen gets the whole announcement payload under "data" and
                        // the tapped lib under "para", both as JSON strings.
                        intent.putExtra("data",getDataObject().toString());
                        intent.putExtra("para",object.toString());
                        startActivity(intent);
                    }
                });
            }
        }
    }


    /**
     * Turns each tab object into its JSON string and rebuilds the tab fragment with the current
     * selectedTab.
     */
    public  void  showTabs(JSONArray array){


        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment  tabF = fragmentManager.findFragmentById(R.id.switchTabLayout);
        AppLog.log(tag,"fragment = "+tabF);

        String[] tabs=new String[array.length()];
        try {
            for (int i=0;i<array.length();i++){
                // If reading a tab fails part way, the exception is only logged and the remaining
                // slots stay null.
                tabs[i]=array.getJSONObject(i).toString();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // At most four tabs are shown at once: six tabs give 4, two give 2.
        int tabNum=tabs.length>=4?4:tabs.length;
        tabFragment= TabFragment.newInstanceWithType(tabs,selectedTab,tabNum,2);
        // Same add-or-replace pattern as the toolbar, so a later reply swaps in a new tab
        // fragment.
        if (tabF == null) {
            transaction.add(R.id.switchTabLayout, tabFragment);
            transaction.commitAllowingStateLoss();
        } else {
            transaction.replace(R.id.switchTabLayout, tabFragment);
            transaction.commitAllowingStateLoss();
        }
    }
}
