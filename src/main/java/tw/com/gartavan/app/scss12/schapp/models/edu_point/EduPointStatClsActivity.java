/*
 * Shows one event's point statistics per person, with an optional class filter, and a dialog
 * listing one person's point records. On create it reads the event and school objects from the
 * user profile held by SchoolApp, fills the header and requests class statistics through
 * EduPointService. Replies come back to onSuccess, which sends them by api name either to showStat
 * (fills personList) or to showPersonRecordDialog (fills recordList). Tapping a person row stores
 * that row in selectedPerson and requests that person's records. The spinner sets clsNo and
 * reloads, and the toolbar callbacks open the class drawer or close the screen.
 */
package tw.com.gartavan.app.scss12.schapp.models.edu_point;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;

import app.api.EduPointService;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.TabSelectListener;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.CourseCache;
import app.model.AccountData;
import app.model.BaseClassInfo;
import app.util.DateTools;

import adapter.ClsListAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Results of EduPointService requests arrive in onSuccess and onFailure. onConfirm opens the class
 * drawer, onCancel finishes the screen, and the tab and reset callbacks do nothing.
 */
public class EduPointStatClsActivity extends AppCompatActivity implements ApiCallback, ActionListener, TabSelectListener {
    /**
     * Keeps the text after the last dot of the class name, for example
     * "a.b.EduPointStatClsActivity" becomes "EduPointStatClsActivity"; with no dot, lastIndexOf
     * gives -1, so the start is 0 and the whole name is kept.
     */
    private final String tag= getClass().getName().substring(getClass().getName().lastIndexOf(".")+1);
    private SchoolApp appSession;
    private AccountData accountData;
    private ProgressDialog progressDialog;
    private PersonPointAdapter personAdapter;
    private ClsListAdapter clsAdapter;
    private RecordAdapter recordAdapter;
    private final ArrayList<JSONObject> pointList = new ArrayList<>();
    /**
     * clsIndex comes from the "index" extra on each resume and is passed on to the event detail
     * screen.
     */
    private int itemWidth,clsIndex = 0;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ImageView closeBtn;
    private RecyclerView clsRecyclerView;
    private TextView titleText, schNameText, stdTagText, parTagText, teaTagText, crdTagText, recordCountText, pointCountText,noTitleText, timeTitleText;
    private Spinner clsSpinner;
    private RecyclerView personRecyclerView;
    /**
     * Both lists are replaced, not cleared, on each reply; the inner adapters read these fields on
     * every call, so notifyDataSetChanged is enough for them to see the new list.
     */
    private ArrayList<JSONObject> personList = new ArrayList<>(), recordList = new ArrayList<>();
    /**
     * Start empty but are overwritten by loadEventData; optJSONObject gives null when the profile
     * lacks "event" or "school", so the profile is expected to hold both.
     */
    private JSONObject schoolObj = new JSONObject(), eventObj = new JSONObject(), selectedPerson=new JSONObject();
    /**
     * An empty string means all classes, the first spinner entry; otherwise it holds a class id,
     * sent as "clsno".
     */
    private String clsNo="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must run before initView, because findViews looks up views in this
        // layout.
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.models_edu_point_stat_cls);
        initView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode==KeyEvent.KEYCODE_BACK){
            // Only the first back event of a press is routed to onCancel, which finishes the
            // screen; repeated events from a held key fall through to the default handling.
            if(event.getRepeatCount()==0){
                onCancel();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, after onCreate has built clsAdapter, so the drawer list's
        // selection follows the intent's "index", or 0 when it is absent.
        readIntentIndex();
    }

    private void loadEventData() {
        // Both objects feed the header text and the request parameters.
        JSONObject userObj=SchoolApp.getInstance().getUserProfile();
        eventObj=userObj.optJSONObject("event");
        schoolObj=userObj.optJSONObject("school");
    }

    private void initView() {
        appSession= SchoolApp.getInstance();
        accountData= AccountRepository.getInstance(this).getAccount();
        personAdapter=new PersonPointAdapter(this);
        clsAdapter=new ClsListAdapter(this);
        recordAdapter=new RecordAdapter(this);
        progressDialog=new ProgressDialog(this);
        // Must run before bindHeader and loadClsStat, which read eventObj and schoolObj.
        loadEventData();
        // Derived from the screen width reported by SchoolApp, truncated to int, e.g. 700 /
        // 3.5 = 200.
        itemWidth= (int) (SchoolApp.getInstance().getScreenWidth()/3.5);
        showTopFragment();
        // findViews must precede bindHeader, setupListeners and setupClsSpinner, since they use
        // the views it assigns.
        findViews();
        bindHeader();
        showTopFragment();
        setupListeners();
        setupClsSpinner();
        // First load uses clsNo "", that is, all classes.
        loadClsStat();
    }

    private void readIntentIndex() {
        clsIndex = getIntent().getIntExtra("index",0);
        clsAdapter.setSelectedIndex(clsIndex);
    }

    private void setupClsSpinner() {
        final List<BaseClassInfo> classes;
        classes = CourseCache.getInstance(this).getAll();
        // One slot larger than the class list so that index 0 holds the all-classes entry; class i
        // sits at position i+1. For example, 3 cached classes give 4 entries.
        String[] classNames = new String[classes.size()+1];
        classNames[0]="全部";
        for (int i=0; i<classes.size(); i++){
            classNames[i+1] = classes.get(i).getClassName();
        }
        ArrayAdapter<String> classArrayAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, classNames);
        clsSpinner.setAdapter(classArrayAdapter);
        clsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String no="";
                if(position==0){
                    no="";
                }else{
                    // Subtracts one to undo the shift, so spinner position 2 picks the class at
                    // list index 1.
                    no=classes.get(position-1).getClassId();
                }

                // Reloads only when the chosen class differs. The spinner reports its initial
                // position 0 on its own; that gives "", which equals the starting clsNo, so it
                // does not repeat the request made in initView.
                if(!no.equals(clsNo)){
                    clsNo=no;
                    loadClsStat();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void findViews() {
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.navigationView);
        // Drawer width is two fifths of the screen; multiplying before dividing keeps integer
        // precision, for example 1080*2/5 = 432.
        navigationView.getLayoutParams().width=appSession.getScreenWidth()*2/5;
        closeBtn = findViewById(R.id.nav_closeBtn);
        clsRecyclerView = findViewById(R.id.nav_RecyclerView);
        clsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        clsRecyclerView.setAdapter(clsAdapter);

        personRecyclerView = findViewById(R.id.recyclerView);
        personRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        personRecyclerView.setAdapter(personAdapter);

        titleText = findViewById(R.id.titleText);
        schNameText = findViewById(R.id.schnameText);
        stdTagText = findViewById(R.id.stdTagText);
        parTagText = findViewById(R.id.parTagText);
        teaTagText = findViewById(R.id.teaTagText);
        crdTagText = findViewById(R.id.crdTagText);
        recordCountText = findViewById(R.id.recordCountText);
        pointCountText = findViewById(R.id.pointCountText);
        noTitleText = findViewById(R.id.noTitleText);
        timeTitleText = findViewById(R.id.timeTitleText);
        clsSpinner = findViewById(R.id.clsSpinner);
    }

    private void setupListeners() {
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the end-side drawer only when it is open.
                if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
                    drawerLayout.closeDrawer(GravityCompat.END);
                }
            }
        });

        titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stores the event object as the app's user profile before opening the detail
                // screen, along with the current class index.
                SchoolApp.getInstance().setUserProfile(eventObj);
                Intent intent = new Intent(EduPointStatClsActivity.this, EduPointEventDetailActivity.class);
                intent.putExtra("index",clsIndex);
                startActivity(intent);
            }
        });
    }


    @Override
    public void onConfirm() {
        // Opens the drawer on the end side, which holds the class list.
        drawerLayout.openDrawer(GravityCompat.END);
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onTabSelected(int position) {

    }

    @Override
    public void onReset2() {

    }

    protected void loadClsStat(){
        // A new progress dialog is shown for each request; showStat or onFailure dismisses it.
        progressDialog=new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();
        try{
            JSONObject para=new JSONObject();
            para.put("method","cls");
            para.put("event_uuid",eventObj.optString("uuid"));
            para.put("schno",schoolObj.optString("schno"));
            para.put("clsno",clsNo);
            // The reply comes back through this activity's ApiCallback methods; onSuccess handles
            // the "select_stat" api name by calling showStat.
            new EduPointService(this).selectStat(appSession.getTargetUrlBase(),para,appSession.getAccessToken());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    protected void loadPersonStat(String idno){
        progressDialog=new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();
        try{
            JSONObject para=new JSONObject();
            para.put("method","person");
            para.put("idno",idno);
            // Sent under the key "person", which onSuccess routes to showPersonRecordDialog.
            new EduPointService(this).selectStatByKey("person",appSession.getTargetUrlBase(),para,appSession.getAccessToken());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray response, String apiName, JSONObject extra) throws JSONException {
        AppLog.log(tag,"ApiName = "+apiName+" para = "+response);
        // Api names other than the two cases are only logged.
        switch (apiName){
            case "select_stat":
                showStat(response, extra);
            break;
            case "person":
                showPersonRecordDialog(response, extra);
                break;
        }
    }

    private void showStat(JSONArray response, JSONObject extra) throws JSONException {
        progressDialog.dismiss();
        // optInt gives 0 when a count is absent. "%,d" adds grouping separators, so 12345 shows as
        // "12,345筆" under a locale that uses commas.
        int recordCount =  extra.optInt("record_count");
        int pointCount = extra.optInt("bonus_count");
        recordCountText.setText(String.format("%,d筆",recordCount));
        pointCountText.setText(String.format("%,d點",pointCount));
        // The adapter reads personList on each call, so assigning a fresh list and notifying shows
        // the new rows.
        personList=new ArrayList<>();
        for(int i=0;i<response.length();i++){
            JSONObject obj=response.getJSONObject(i);
            personList.add(obj);
        }
        personAdapter.notifyDataSetChanged();
    }

    @Override
    public void onFailure(JSONObject mErrorReason, String apiName) {
        try {
            progressDialog.dismiss();
            // Uses the reply's "message", or a generic error text when there is none.
            String errorMessage = mErrorReason.has("message") ? mErrorReason.getString("message") : getString(R.string.unkoown_error);
            // Keeps what follows the first colon, for example "E01: Timeout" becomes " Timeout";
            // without a colon, indexOf gives -1 and the whole text stays.
            errorMessage = errorMessage.substring(errorMessage.indexOf(":") + 1);
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(errorMessage).setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showTopFragment(){
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // Adds the toolbar fragment when the container is empty and replaces it otherwise.
        // commitAllowingStateLoss lets the commit proceed even after the activity state has been
        // saved.
        if(manager.findFragmentById(R.id.modeltopLayout)==null){
            transaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance("活動積點統計",401));
            transaction.commitAllowingStateLoss();
        }else {
            transaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("活動積點統計",401));
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Inner class: it reads the activity's current personList directly and calls back into
     * loadPersonStat.
     */
    class PersonPointAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;

        public PersonPointAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return personList.size();

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_edu_point_stat_cls_item, parent, false);
            return new PersonPointAdapter.PersonPointHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder h, int i) {
            PersonPointHolder holder= (PersonPointHolder) h;
            JSONObject obj=personList.get(i);
            String name=obj.optString("name");
            String clsName=obj.optString("posname");
            // A missing "points" shows as 0; the date goes through DateTools with the pattern
            // argument "7".
            int points=obj.optInt("points");
            String bonus_source=obj.optString("event_name");
            String bonus_date= DateTools.formatWithPattern(obj.optString("bonus_date"), true, "7");
            holder.nameText.setText(name);
            holder.clsText.setText(clsName);
            holder.pointText.setText(String.valueOf(points));
            holder.contentText.setText(bonus_source);
            holder.timeText.setText(bonus_date);
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // selectedPerson must be set before the request, because
                    // showPersonRecordDialog builds the dialog header from it when the reply
                    // arrives.
                    selectedPerson=obj;
                    loadPersonStat(obj.optString("idno"));
                }
            });
        }

        class PersonPointHolder extends RecyclerView.ViewHolder {
            CardView layout;
            AlleTextView nameText;
            TextView clsText, pointText, contentText, timeText;

            PersonPointHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                clsText = itemView.findViewById(R.id.clsText);
                nameText = itemView.findViewById(R.id.nameText);
                pointText = itemView.findViewById(R.id.pointText);
                contentText = itemView.findViewById(R.id.contentText);
                timeText = itemView.findViewById(R.id.timeText);
            }
        }
    }

    /**
     * Fills the event title and the school line, then shows the role tags the event allows.
     */
    private void bindHeader() {
        String name= eventObj.optString("name");
        String pointRole=eventObj.optString("point_role");
        String schoolInfo = String.format("%s %s",schoolObj.optString("area_name"),schoolObj.optString("schname"));
        titleText.setText(name);
        schNameText.setText(schoolInfo);
        // optString gives "" when "point_role" is absent, so a missing or empty role shows all
        // four tags.
        if(pointRole.equals("")){
            parTagText.setVisibility(View.VISIBLE);
            stdTagText.setVisibility(View.VISIBLE);
            teaTagText.setVisibility(View.VISIBLE);
            crdTagText.setVisibility(View.VISIBLE);
        }else{
            // Each tag depends on a substring test, for example "std,par" shows the student and
            // parent tags and hides the other two; the teacher tag follows "sch".
            if(pointRole.contains("par")){
                parTagText.setVisibility(View.VISIBLE);
            }else{
                parTagText.setVisibility(View.GONE);
            }
            if(pointRole.contains("std")){
                stdTagText.setVisibility(View.VISIBLE);
            }else{
                stdTagText.setVisibility(View.GONE);
            }
            if(pointRole.contains("sch")){
                teaTagText.setVisibility(View.VISIBLE);
            }else{
                teaTagText.setVisibility(View.GONE);
            }
            if(pointRole.contains("crd")){
                crdTagText.setVisibility(View.VISIBLE);
            }else {
                crdTagText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Inner class that reads the activity's current recordList.
     */
    class RecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;

        public RecordAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return recordList.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_edu_point_stat_person_item, parent, false);
            return new RecordHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder h, int i) {
            RecordHolder holder= (RecordHolder) h;
            JSONObject obj=recordList.get(i);

            String bonusMode=obj.optString("bonus_mode");//0-扣點，其他-加點
            String eventName=obj.optString("event_name");
            int points= obj.optInt("points");
            String conTime= DateTools.formatWithPattern(obj.optString("con_time"), true, "8");
            // A deduction shows the trade tag and red text with a minus added, so points 5 become
            // "-5"; any other mode shows the add tag and green text without a sign.
            if(bonusMode.equals("0")){
                holder.addTagText.setVisibility(View.GONE);
                holder.tradeTagText.setVisibility(View.VISIBLE);
                holder.pointText.setTextColor(Color.parseColor("#ff0000"));
                holder.pointText.setText(String.format("-%d",points));
            }else{
                holder.addTagText.setVisibility(View.VISIBLE);
                holder.tradeTagText.setVisibility(View.GONE);
                holder.pointText.setTextColor(Color.parseColor("#41a582"));
                holder.pointText.setText(String.valueOf(points));
            }
            holder.titleText.setText(eventName);
            holder.timeText.setText(conTime);

            // Alternates row colours by position: even rows are white and odd rows light grey.
            if(i%2==0){
                holder.layout.setBackgroundColor(Color.WHITE);
            }else{
                holder.layout.setBackgroundColor(Color.parseColor("#f5f5f5"));
            }

        }

        class RecordHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            TextView addTagText,tradeTagText, titleText, pointText, timeText;

            RecordHolder(View itemView) {
                super(itemView);
                layout=itemView.findViewById(R.id.layout);
                addTagText = itemView.findViewById(R.id.addTagText);
                tradeTagText = itemView.findViewById(R.id.tradeTagText);
                titleText = itemView.findViewById(R.id.titleText);
                pointText = itemView.findViewById(R.id.pointText);
                timeText = itemView.findViewById(R.id.timeText);

            }
        }
    }

    /**
     * Builds a new dialog for each reply but reuses the shared recordAdapter; recordList is
     * replaced before the notify call so the new list shows.
     */
    private void showPersonRecordDialog(JSONArray response, JSONObject extra) throws JSONException {
        progressDialog.dismiss();
        recordList=new ArrayList<>();
        for(int i=0;i<response.length();i++){
            JSONObject obj=response.getJSONObject(i);
            recordList.add(obj);
        }
        View view = LayoutInflater.from(EduPointStatClsActivity.this).inflate(R.layout.dialog_edu_point_stat_cls_person_record, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(EduPointStatClsActivity.this);
        builder.setView(view);
        AlleTextView nameText=view.findViewById(R.id.nameText);
        TextView pointText=view.findViewById(R.id.pointText),
                recordTitleText=view.findViewById(R.id.recordTitleText),
                timeTitleText=view.findViewById(R.id.timeTitleText);
        ImageView closeImg=view.findViewById(R.id.closeBtn);
        RecyclerView  recyclerView=view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(recordAdapter);
        recordAdapter.notifyDataSetChanged();
        // The total comes from the reply's extra data, not from summing the rows, and is 0 when
        // absent.
        int totalPoints=extra.optInt("bonus_total");
        String area= schoolObj.optString("area_name");
        String schName= schoolObj.optString("schname");
        String bonusRole = selectedPerson.optString("bonus_role");
        JSONObject roleObj = selectedPerson.optJSONObject("role_obj");
        String posName = selectedPerson.optString("posname");
        String name = selectedPerson.optString("name");
        String personInfo="";
        // Student and school roles print area, school, position and name; the parent role prints a
        // fixed parent label in place of the position; any other role leaves the line empty.
        switch (bonusRole){
            case"std":
                String no =roleObj.optString("no");
                personInfo=String.format("%s %s %s %s",area,schName,posName,name);
            break;
            case"sch":
                personInfo=String.format("%s %s %s %s",area,schName,posName,name);
            break;
            case "par":
                personInfo=String.format("%s %s 家長 %s",area,schName,name);
        }
        pointText.setText(String.valueOf(totalPoints));
        nameText.setText(personInfo);
        final AlertDialog dialog = builder.create();
        // Called after create so that the window exists; the transparent background leaves only
        // the inflated layout visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Dismisses only this dialog instance, which the listener captures.
        closeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

}
