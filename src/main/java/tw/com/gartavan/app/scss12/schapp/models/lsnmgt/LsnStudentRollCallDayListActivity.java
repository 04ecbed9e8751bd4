/*
 * Shows a day of roll-call entries as a vertical timeline list. When the screen is created, the
 * list is filled with ten empty JSON objects. DayAdapter styles each row by its position alone:
 * line colour, circle marker, padding and status text change at fixed positions, and the
 * background alternates. API callbacks only write to the log.
 */
package tw.com.gartavan.app.scss12.schapp.models.lsnmgt;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.pub.HorizontalLinePic;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class LsnStudentRollCallDayListActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {

    private RoundedImageView photo;
    private AlleTextView dateText;
    private AlleTextView clsText; //班級
    private AlleTextView noText; //座號
    private AlleTextView nameText;//學生個人姓名
    private RecyclerView recyclerView;

    private SchoolApp session;
    private AccountData userInfo;
    /**
     * Simple class name used as the log tag, e.g. "a.b.Foo" gives "Foo".
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.models_lsn_student_rollcall_day_list);
        initData();
    }

    private void initData() {
        session = SchoolApp.getInstance();
        userInfo = AccountRepository.getInstance(this).getAccount();

        // Views are bound first because initList sets the RecyclerView's layout manager and
        // adapter.
        bindViews();
        setTopTitle(getString(R.string.lsn_class_rollcall));
        setupListeners();
        initList();
    }

    /**
     * Rows counted by DayAdapter.getItemCount; the empty objects are never read during binding.
     */
    private List<JSONObject> items = new ArrayList<>();
    private void initList(){
        items = new ArrayList<>();
        // Ten entries give positions 0 to 9, the full range that onBindViewHolder's branches test.
        for(int i = 0;i<10;i++){
            items.add(new JSONObject());
        }
            LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);
            DayAdapter adapter= new DayAdapter(this);
            recyclerView.setAdapter(adapter);
    }

    class DayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;

        public DayAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int i) {
            DayHolder itemHolder = (DayHolder)  holder;
            // Holders are recycled, so the reader label is hidden on every bind; only positions 7
            // to 9 show it again.
            itemHolder.readerText.setVisibility(View.GONE);
            // Positions 5 and 6 use the orange line with a circle and orange status text, each
            // with its own label.
            if(i==5){
                itemHolder.horizontalLinePic.setLineColor("#ff5823");
                itemHolder.horizontalLinePic.setShowCircle(true);
                itemHolder.timeText.setPadding(8,0,0,0);
                itemHolder.statusText.setTextColor(Color.parseColor("#ff5823"));
                itemHolder.statusText.setText("登記缺席");
            }else if(i==6){
                itemHolder.horizontalLinePic.setLineColor("#ff5823");
                itemHolder.horizontalLinePic.setShowCircle(true);
                itemHolder.lessonText.setText("");
                itemHolder.timeText.setPadding(8,0,0,0);
                itemHolder.statusText.setTextColor(Color.parseColor("#ff5823"));
                itemHolder.statusText.setText("發出通知");
            }else if(i==7 || i==8 || i==9){
                itemHolder.readerText.setVisibility(View.VISIBLE);
                itemHolder.horizontalLinePic.setLineColor("#01bbd2");
                itemHolder.horizontalLinePic.setShowCircle(false);
                itemHolder.lessonText.setText("");
                itemHolder.teaNameText.setText("");
                itemHolder.timeText.setPadding(32,0,0,0);
                itemHolder.statusText.setTextColor(Color.parseColor("#01bbd2"));
                itemHolder.statusText.setText("APP已讀");
                // Position 9 overrides the colour and text just set for 7 to 9.
                if(i==9){
                    itemHolder.statusText.setTextColor(Color.parseColor("#88b266"));
                    itemHolder.statusText.setText("APP請病假");
                }
            }else {
                itemHolder.horizontalLinePic.setLineColor("#01bbd2");
                itemHolder.horizontalLinePic.setShowCircle(true);
                itemHolder.timeText.setPadding(8,0,0,0);
                itemHolder.statusText.setTextColor(Color.parseColor("#01bbd2"));
                itemHolder.statusText.setText("APP已讀");
            }
            // Even positions are white and odd ones grey, e.g. position 5 is grey and position 6
            // is white.
            if(i%2==0){
                itemHolder.layout.setBackgroundColor(Color.WHITE);
            }else{
                itemHolder.layout.setBackgroundColor(context.getColor(R.color.md_grey_300));
            }


        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.models_lsn_student_roll_call_day_list_item,parent,false);
            return new DayHolder(itemView);
        }

        class DayHolder extends RecyclerView.ViewHolder {
            AlleTextView lessonText;
            AlleTextView teaNameText;
            AlleTextView timeText;
            AlleTextView statusText;
            AlleTextView readerText;
            HorizontalLinePic horizontalLinePic;
            LinearLayout layout2;
            LinearLayout layout;

            DayHolder(@NonNull View itemView) {
                super(itemView);
                lessonText = itemView.findViewById(R.id.lessonText);
                teaNameText = itemView.findViewById(R.id.teanameText);
                timeText = itemView.findViewById(R.id.timeText);
                statusText = itemView.findViewById(R.id.statusText);
                readerText = itemView.findViewById(R.id.readerText);
                horizontalLinePic = itemView.findViewById(R.id.horizontalLinePic);
                layout2 = itemView.findViewById(R.id.layout2);
                layout = itemView.findViewById(R.id.layout);


            }
        }
    }




    private void bindViews() {
        photo = findViewById(R.id.image);
        dateText = findViewById(R.id.datetext);
        clsText = findViewById(R.id.clsText);
        noText = findViewById(R.id.noText);
        nameText = findViewById(R.id.nameText);
        recyclerView = findViewById(R.id.recyclerView);
    }

    private void setupListeners() {

    }

    /**
     * Adds the toolbar fragment the first time and replaces it afterwards; commitAllowingStateLoss
     * avoids an exception once state is saved.
     */
    private void setTopTitle(String title) {
        FragmentManager fmg = getSupportFragmentManager();
        FragmentTransaction ft = fmg.beginTransaction();

        if (fmg.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            ft.commitAllowingStateLoss();
        }
    }


    @Override
    public void onCancel() {
        // Cancel from the toolbar closes the screen.
        this.finish();
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onReset2() {
    }


    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject params) {
        // Every reply is logged; no case in the switch below changes the screen.
        AppLog.log(tag, "成功 = > ApiName =  " + apiName + " para = " + para);

        try {
            switch (apiName) {
                case "":

                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(JSONObject reason, String apiName) {
        // Failures are only logged.
        AppLog.log(tag, "失敗 = >  " + reason);
    }
}
