/*
 * Shows the detail page of one activity roll-call statistic, built from a lesson JSON object
 * passed as the "data" intent extra, with a summary header and three tabbed lists: classes and
 * their roll-call state, students on leave, and absent students. The page loads in this order: it
 * reads the intent, adds the toolbar and tab fragments, binds the header, then requests the first
 * tab's list. Each list comes back through onSuccess, is stored in its own array and copied into
 * displayList, and a new adapter is built in the matching mode. Row buttons open dialogs that can
 * send a reminder notification or change a student's roll-call status, and a successful status
 * change reloads the current tab.
 */
package tw.com.gartavan.app.scss12.schapp.models.act_register;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.AbsentApi;
import api.RollcallApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.color.ColorMapper;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.TagListFragment;
import app.core.TagSelectListener;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

//Roll call statistics detail page (點名狀況統計 明細資料)

public class RollcallStatisticDetailActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, TagSelectListener {

    private LayoutInflater inflater;
    /**
     * Keeps only the part of the class name after the last dot, so
     * "a.b.RollcallStatisticDetailActivity" becomes "RollcallStatisticDetailActivity"; it is used
     * as the tag for each AppLog call.
     */
    private final String logTag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp session;
    private AccountData userInfo;


    //Interface
    private AlleTextView dateText,libText,timeText,reasonText,doneText,undoClsText;
    private AlleTextView shouldText,normalText,undoText,leaveText,missText,nodataText;
    private RelativeLayout listLayout;
    private RecyclerView listRecycle;
    /**
     * Rows for the list on screen. The adapter reads this field directly, so showList replaces it
     * and then builds a new adapter; changing the list without a new adapter would leave the view
     * out of step.
     */
    private ArrayList<JSONObject> displayList;
    /**
     * Lesson summary parsed from the intent. The header, every list request, the remind payload
     * and the status update all read its "date", so it must be set before any of them run.
     */
    private JSONObject lessonData;

    /**
     * One cached result per tab, each replaced when its own request returns. They start empty so
     * showList works before any response arrives.
     */
    private JSONArray absentList = new JSONArray();
    private JSONArray leaveList = new JSONArray();
    private JSONArray clsList = new JSONArray();

    /**
     * Tab index 0 to 2, kept so a successful status update can reload the same tab.
     */
    private int currentTab = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = SchoolApp.getInstance();
        // Registers this page with the app session before the layout is set; the session object
        // also supplies the server URL, access token, device id and screen width used below.
        session.registerActivity(this);
        setContentView(R.layout.models_absent_cls_lsn_statistic_detail);

        initPage();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press event finishes the page; repeats from a held key go to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void loadIntentData(){
        try {
            // If the extra is missing or not valid JSON, the exception is only printed and
            // lessonData stays null, and every later method that reads it relies on this step.
            String data = getIntent().getStringExtra("data");
            lessonData = new JSONObject(data);
        } catch (Exception e ){
            e.printStackTrace();
        }
    }

    private void initPage(){
        userInfo = AccountRepository.getInstance(this).getAccount();
        inflater = LayoutInflater.from(this);

        // Must come before bindViews and onTagSelected, because both read lessonData.
        loadIntentData();

        showTopFragment("點名統計查詢");
        // Tab 0 is marked selected in the tab fragment; onTagSelected(0) below loads the data for
        // that same tab, since adding the fragment does not request anything here.
        showTabFragment(0);

        bindViews();
        initListeners();

        // Starts the first network request, for the class list, which arrives later through
        // onSuccess.
        onTagSelected(0);

    }

    private void showRemindDialog(final String type,final JSONObject item){
        String title = "";
        // Only "miss" (remind parents) and "cls" (remind teachers) set a title; any other type
        // gives an empty message and a payload with no method.
        if (type.equals("miss")){
            title = "是否發送推播給家長";
        }else if (type.equals("cls")){
            title = "是否發送推播給老師";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.notice)
                .setMessage(title)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Builds the notification payload. getString throws if the row has no
                        // "clscode" or "clsname", and then the catch below means nothing is sent.
                        try {
                            JSONObject para = new JSONObject();
                            para.put("clscode",item.getString("clscode"));
                            para.put("clsname",item.getString("clsname"));
                            para.put("date",lessonData.optString("date"));

                            // Absent-student reminders carry the student id, the recording
                            // teacher's name and phone, and the parent array; class reminders
                            // carry only the teacher list. The "method" value tells the server
                            // which kind it is.
                            if (type.equals("miss")){
                                para.put("stdid",item.optInt("stdid"));
                                para.put("method", "act_stdleave_remind");
                                para.put("duty_name",item.optString("duty_name"));
                                para.put("pars",item.optJSONArray("parbasarray"));
                                para.put("duty_tel",item.optString("duty_tel"));
                            }else if (type.equals("cls")){
                                para.put("method","act_rollcall_remind");
                                para.put("teas",item.optJSONArray("tealist"));
                            }

                            // Sent only after the user presses confirm; the neutral button closes
                            // the dialog without sending.
                            sendRemind(para);

                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                })
                .setNeutralButton(R.string.cancel, null);
        builder.show();
    }

    private void handleListResult(String apiName, JSONArray list){
        // Each API name stores its array and redraws with the matching adapter mode: getClsList →
        // "cls", getLeaveList → "leave", getAbsentList → "miss". Other names are ignored.
        switch (apiName){
            case "getAbsentList":
                absentList = list;
                showList("miss");
                break;
            case "getLeaveList":
                leaveList = list;
                showList("leave");
                break;
            case "getClsList":
                clsList = list;
                showList("cls");
                break;
        }
    }
    private void showList(String mode){
        // A fresh list each time, so rows from the previous tab never mix in. An element that is
        // not a JSON object is skipped with a printed stack trace, and the rest are still shown.
        displayList = new ArrayList<>();
        if (mode.equals("cls")){
            for (int i = 0 ; i < clsList.length() ; i++){
                try{
                    displayList.add(clsList.getJSONObject(i));
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }

        }else if (mode.equals("leave")){
            for (int i = 0 ; i < leaveList.length() ; i++){
                try{
                    displayList.add(leaveList.getJSONObject(i));
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }

        }else if (mode.equals("miss")){
            for (int i = 0 ; i < absentList.length() ; i++){
                try{
                    displayList.add(absentList.getJSONObject(i));
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        }

        // The adapter mode picks the row layout and binding, so it must match the array just
        // copied into displayList.
        RollcallStatisticAdapter oAdapter = new RollcallStatisticAdapter(this,mode);
        listRecycle.setAdapter(oAdapter);

        // The "no data" label is shown exactly when the list is empty, including when the request
        // failed and the cached array is still the initial empty one.
        if (displayList.size() > 0){
            nodataText.setVisibility(View.GONE);
        }else{
            nodataText.setVisibility(View.VISIBLE);
        }
    }

    private void bindViews(){
        dateText = findViewById(R.id.dateText);
        libText = findViewById(R.id.libText);
        timeText = findViewById(R.id.timeText);
        reasonText = findViewById(R.id.reasonText);
        doneText = findViewById(R.id.doneText);
        undoClsText = findViewById(R.id.undoClsText);
        shouldText = findViewById(R.id.shouldText);
        normalText = findViewById(R.id.normalText);
        undoText = findViewById(R.id.undoText);
        leaveText = findViewById(R.id.leaveText);
        missText = findViewById(R.id.missText);
        listLayout = findViewById(R.id.listLayout);
        nodataText = findViewById(R.id.nodata);

        listRecycle = findViewById(R.id.listRecycle);
        // Sets a vertical divider and a vertical, non-reversed linear layout before any adapter is
        // attached.
        DividerItemDecoration divider = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        listRecycle.addItemDecoration(divider);

        LinearLayoutManager llm = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
        listRecycle.setLayoutManager(llm);

        try{
            // Each field falls back to an empty string or 0 when absent, so a lesson with few
            // fields still shows a header.
            String date = lessonData.has("date") ? lessonData.getString("date") : "";
            // The date line is the date in the "7" pattern of DateTools followed by its weekday
            // label.
            String dateWeek = String.format("%s%s",DateTools.formatWithPattern(date,false,"7"),DateTools.weekdayLabel(date));

            String class_name = lessonData.has("actname") ? lessonData.getString("actname") : "";

            String trbgntime = lessonData.has("trbgntime") ? lessonData.getString("trbgntime") : "";
            String trendtime = lessonData.has("trendtime") ? lessonData.getString("trendtime") : "";
            String timeInterval = String.format("%s-%s",DateTools.formatTime(trbgntime), DateTools.formatTime(trendtime));

            // getInt throws if a count is present but not numeric; the outer catch then skips all
            // the setText calls below, and the header stays as it is in the layout.
            int cnt_rollcall_ck = lessonData.has("rollcall_ck") ? lessonData.getInt("rollcall_ck") : 0;
            int cnt_rollcall_un = lessonData.has("rollcall_un") ? lessonData.getInt("rollcall_un") : 0;
            String rollcall_ck = String.format("%d班完成點名，",cnt_rollcall_ck);
            String rollcall_un = String.format("%d班尚未完成",cnt_rollcall_un);

            int cnt_std_num = lessonData.has("std_num") ? lessonData.getInt("std_num") : 0;
            int cnt_std_show = lessonData.has("std_show") ? lessonData.getInt("std_show") : 0;
            int cnt_std_abs = lessonData.has("std_abs") ? lessonData.getInt("std_abs") : 0;
            int cnt_std_leave = lessonData.has("std_dayoff") ? lessonData.getInt("std_dayoff") : 0;
            // Students not yet called is what remains after attendance, absence and leave. For
            // example 30 expected, 25 present, 2 absent and 1 on leave gives 2 not yet called. The
            // result can be negative if the server counts add up to more than std_num.
            int cnt_std_rest = cnt_std_num - cnt_std_show - cnt_std_abs - cnt_std_leave;
            String should = String.format("應到%d人",cnt_std_num);
            String healthy = String.format("出席%d人",cnt_std_show);
            String unclassified = String.format("未點名%d人",cnt_std_rest);
            String leave = String.format("請假%d人",cnt_std_leave);
            String missing = String.format("缺席%d人",cnt_std_abs);

            String color = lessonData.optString("color");
            // The colour parse has its own try, so a missing or malformed colour only leaves the
            // background unset and the text fields below are still filled.
            try{
                libText.setBackgroundColor(Color.parseColor(color));
            }catch (Exception e){
                e.printStackTrace();
            }

            dateText.setText(dateWeek);
            libText.setText(class_name);
            timeText.setText(timeInterval);

            doneText.setText(rollcall_ck);
            undoClsText.setText(rollcall_un);

            shouldText.setText(should);
            normalText.setText(healthy);
            undoText.setText(unclassified);
            leaveText.setText(leave);
            missText.setText(missing);

        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    private void initListeners(){

    }

    @Override
    public void onTagSelected(int position) {
        currentTab = position;
        switch (position){
            case 0:
                requestList("getClsList");
                break;
            case 1:
                requestList("getLeaveList");
                break;
            case 2:
                requestList("getAbsentList");
                break;
        }
    }

    private void showTabFragment(int selected){
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The first call adds the fragment; later calls replace it, so the container never holds
        // two tab fragments.
        if (fm.findFragmentById(R.id.modeltabLayout) == null) {
            ft.add(R.id.modeltabLayout, TagListFragment.newInstance(buildTabItems(), selected));
            ft.commit();
        } else {
            ft.replace(R.id.modeltabLayout, TagListFragment.newInstance(buildTabItems(), selected));
            ft.commit();
        }
    }

    private void showTopFragment(String title){
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title,4));
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title,4));
            ft.commit();
        }
    }

    /**
     * The order of these labels sets the tab positions that onTagSelected maps to requests: 0
     * classes, 1 leave, 2 absent.
     */
    private JSONArray buildTabItems(){
        String[] labels = {"班級點名情形","請假學生查詢","缺席學生查詢"};

        JSONArray items = new JSONArray();
        for (String label : labels) {
            JSONObject item = new JSONObject();
            try {
                item.put("tagName", label);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            items.put(item);
        }

        return items;
    }

    /**
     * Adapter for one list mode, fixed when it is built. It reads the outer displayList and calls
     * the outer dialog methods, so it works only as an inner class of this page.
     */
    class RollcallStatisticAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        private final LayoutInflater inflater;
        private final Context context;
        private final String mode;

        /**
         * The mode string must be "cls", "leave" or "miss"; any other value inflates no row view.
         */
        public RollcallStatisticAdapter (Context ct, String md){
            inflater = LayoutInflater.from(ct);
            context = ct;
            mode = md;
        }

        @Override
        public int getItemCount() {
            return displayList.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder,final int position) {
            // The cast is valid because onCreateViewHolder only creates this ViewHolder type.
            ViewHolder vh = (ViewHolder)holder;

            final JSONObject item = displayList.get(position);
            try{
                if (mode.equals("cls")){
                    String clsname = item.has("clsname") ? item.getString("clsname") : "";
                    String cls_sign = item.has("cls_sign") ? item.getString("cls_sign") : "";
                    String cls_signtime = item.has("cls_signtime") ? item.getString("cls_signtime") : "";
                    String remind_time = item.has("remind_time") ? item.getString("remind_time") : "";

                    //老師清單(tealist)
                    JSONArray tealist = item.has("tealist") ? item.getJSONArray("tealist") : new JSONArray();
                    String tenames = "";
                    // Joins the teacher names with commas and no trailing separator: for names A
                    // and B the first pass gives "A" and the second gives "A,B".
                    for (int j = 0; j < tealist.length(); j++ ){
                        JSONObject teaitem = tealist.getJSONObject(j);
                        String teaname = teaitem.has("teaname") ? teaitem.getString("teaname") : "";

                        tenames = tenames.equals("") ? teaname : String.format("%s,%s",tenames,teaname);
                    }


                    vh.clsText.setText(clsname);
                    vh.nameText.setText(tenames);

                    // A value of "1" marks the class as signed. This branch hides the send button
                    // and the remind text, and the else branch shows the send button and sets the
                    // remind text's visibility, so a recycled row never keeps the state of a row
                    // bound to it earlier.
                    if (cls_sign.equals("1")){
                        String temp = DateTools.formatWithPattern(cls_signtime,false,"4");
                        // If the sign time does not begin with the lesson date string, the "6"
                        // pattern of DateTools is used in place of "4".
                        if (!cls_signtime.startsWith(lessonData.getString("date"))){
                            temp = DateTools.formatWithPattern(cls_signtime,false,"6");
                        }
                        //簽署教師
                        JSONObject cls_signtea = item.has("cls_signtea") ? item.optJSONObject("cls_signtea") : new JSONObject();
                        String teaname = cls_signtea.optString("teaname");

                        temp = String.format("%s %s完成點名", teaname,temp);
                        vh.statusText.setText(temp);
                        // Signed rows use grey text; unsigned rows below get a blank status in a
                        // red colour.
                        vh.statusText.setTextColor(getResources().getColor(R.color.md_grey_700));
                        vh.sendBtn.setVisibility(View.GONE);
                        vh.remindText.setVisibility(View.GONE);
                    }else{
                        vh.statusText.setText("");
                        vh.statusText.setTextColor(Color.parseColor("#ff798a"));

                        vh.sendBtn.setVisibility(View.VISIBLE);
                        // The label is built even when remind_time is empty; the check below then
                        // hides it in that case.
                        String temp = DateTools.formatWithPattern(remind_time,false,"4");
                        String remindtime = String.format("%s已提醒",temp);
                        vh.remindText.setText(remindtime);

                        if (remind_time.equals("")){
                            vh.remindText.setVisibility(View.GONE);
                        }else{
                            vh.remindText.setVisibility(View.VISIBLE);
                        }
                    }

                    // Opens the "cls" remind dialog with this row's data, so the payload carries
                    // the teacher list.
                    vh.sendBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showRemindDialog(mode,item);
                        }
                    });

                }else if (mode.equals("leave")){
                    String clsname = item.has("clsname") ? item.getString("clsname") : "";
                    String name = item.has("name") ? item.getString("name") : "";
                    String classname = item.has("classname") ? item.getString("classname") : "";
                    String seatno = item.has("seatno") ? item.getString("seatno") : "";
                    String libname = item.has("libname") ? item.getString("libname"): "";
                    String names = String.format("%s(%s %s號)",name,classname,seatno);

                    // The default record line shows the sign time in the "4" pattern followed by
                    // the recording teacher's name.
                    String signtime = item.has("signtime") ? item.getString("signtime") : "";
                    JSONObject std_leave_info = item.has("std_leave_info") ? item.getJSONObject("std_leave_info"): null;
                    String duty_name = item.optString("duty_name");
                    String records =  String.format("%s %s老師紀錄",DateTools.formatWithPattern(signtime,false,"4"),duty_name);

                    // When the row has leave details, the record line is replaced by the contact's
                    // position, name and the sign time in the "8" pattern.
                    if (std_leave_info != null){
                        String con_pos_name = std_leave_info.has("con_pos_name") ? std_leave_info.getString("con_pos_name") : "";
                        String con_username = std_leave_info.has("con_username") ? std_leave_info.getString("con_username") : "";
                        String lsnmemo = std_leave_info.has("lsnmemo") ? std_leave_info.getString("lsnmemo") : "";

                        records = String.format("%s %s %s請假",con_pos_name,con_username,DateTools.formatWithPattern(signtime,false,"8"));
                    }

                    //取得假別
                    String abslib = item.optString("abslib");
                    AppLog.log(logTag,"abslib = "+abslib);
                    // The card colour comes from ColorMapper for the row's abslib code.
                    vh.libLayout.setCardBackgroundColor(Color.parseColor(ColorMapper.colorForCode(abslib)));

                    vh.clsText.setText(clsname);
                    vh.nameText.setText(names);
                    vh.libText.setText(libname);
                    vh.timeText.setText(records);

                    // Tapping the label opens the status picker for this student, which can send a
                    // roll-call update.
                    vh.libText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showLibDialog(item);
                        }
                    });

                }else if (mode.equals("miss")){
                    String clsname = item.has("clsname") ? item.getString("clsname") : "";
                    String name = item.has("name") ? item.getString("name") : "";
                    String classname = item.has("classname") ? item.getString("classname") : "";
                    String seatno = item.has("seatno") ? item.getString("seatno") : "";
                    String libname = item.has("libname") ? item.getString("libname"): "";
                    String names = String.format("%s(%s %s號)",name,classname,seatno);

                    String signtime = item.has("signtime") ? item.getString("signtime") : "";
                    String duty_name = item.optString("duty_name");
                    String records =  String.format("%s %s老師紀錄",DateTools.formatWithPattern(signtime,false,"4"),duty_name);

                    //家長
                    JSONArray parbaseArray = item.has("parbasarray") ? item.getJSONArray("parbasarray") : new JSONArray();

                    //緊急聯絡人
                    JSONArray emergArray = item.has("famarray") ? item.getJSONArray("famarray"): new JSONArray();

                    //取得假別
                    String abslib = item.optString("abslib");

                    // A missing remind_time gives an empty string, which hides the remind label
                    // below.
                    String remindtime = item.optString("remind_time");
                    AppLog.log(logTag,"remind_time = "+remindtime);

                    vh.libLayout.setCardBackgroundColor(Color.parseColor(ColorMapper.colorForCode(abslib)));

                    vh.clsText.setText(clsname);
                    vh.nameText.setText(names);
                    vh.libText.setText(libname);
                    vh.timeText.setText(records);

                    // The reminder button shows only when the student has at least one parent
                    // entry, the group the "miss" reminder is sent to.
                    if (parbaseArray.length() > 0) {
                        vh.sendBtn.setVisibility(View.VISIBLE);

                    } else {
                        vh.sendBtn.setVisibility(View.GONE);

                    }
                    // Both branches set visibility, so recycled rows do not keep a stale remind
                    // label.
                    if (remindtime.equals("")){
                        vh.remindText.setVisibility(View.GONE);
                    }else{
                        vh.remindText.setVisibility(View.VISIBLE);
                        String temp = DateTools.formatWithPattern(remindtime,false,"4");
                        String remindLabel = String.format("%s已提醒",temp);
                        vh.remindText.setText(remindLabel);
                    }

                    // Sends a "miss" reminder, whose payload carries stdid, the recording
                    // teacher's name and phone, and the parent array.
                    vh.sendBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showRemindDialog(mode,item);
                        }
                    });

                    // Shows the famarray contacts, titled with the same name, class and seat text
                    // as the row.
                    vh.callBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showEmergencyDialog(emergArray,names);
                        }
                    });

                    vh.libText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showLibDialog(item);
                        }
                    });
                }

            }catch (JSONException e){
                e.printStackTrace();
            }

        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = null;

            // Each mode has its own row layout; the ViewHolder below looks up only the views that
            // layout holds.
            if (mode.equals("cls")){
                itemView = inflater.inflate(R.layout.models_absent_cls_lsn_statistic_detail_undo_cls_list_item, parent, false);
            }else if (mode.equals("leave")){
                itemView = inflater.inflate(R.layout.models_absent_cls_lsn_statistic_detail_leave_std_list_item, parent, false);
            }else if (mode.equals("miss")){
                itemView = inflater.inflate(R.layout.models_absent_cls_lsn_statistic_detail_miss_std_list_item, parent, false);
            }

            ViewHolder holder = new ViewHolder(itemView);

            return holder;
        }


        /**
         * Fields not used by the current mode stay null; the bind code for each mode touches only
         * the fields set for that mode.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout layout;
            ImageView icon;
            AlleTextView clsText,nameText,statusText,sendBtn,remindText,libText,timeText,step1,step2,step3,callBtn;
            CardView libLayout;

            public ViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                icon = itemView.findViewById(R.id.icon);

                // The same mode checks as onCreateViewHolder, so each lookup runs against the
                // layout inflated for that mode.
                if (mode.equals("cls")){
                    clsText = itemView.findViewById(R.id.clsText);
                    nameText = itemView.findViewById(R.id.nameText);
                    statusText = itemView.findViewById(R.id.statusText);
                    sendBtn = itemView.findViewById(R.id.sendBtn);
                    remindText = itemView.findViewById(R.id.remindText);
                }
                if (mode.equals("leave")){
                    clsText = itemView.findViewById(R.id.clsText);
                    nameText = itemView.findViewById(R.id.nameText);
                    libText = itemView.findViewById(R.id.libText);
                    libLayout = itemView.findViewById(R.id.libLayout);
                    timeText = itemView.findViewById(R.id.timeText);
                    step1 = itemView.findViewById(R.id.step1);
                    step2 = itemView.findViewById(R.id.step2);
                    step3 = itemView.findViewById(R.id.step3);
                }
                if (mode.equals("miss")){
                    clsText = itemView.findViewById(R.id.clsText);
                    nameText = itemView.findViewById(R.id.nameText);
                    libText = itemView.findViewById(R.id.libText);
                    libLayout = itemView.findViewById(R.id.libLayout);
                    timeText = itemView.findViewById(R.id.timeText);
                    step1 = itemView.findViewById(R.id.step1);
                    step2 = itemView.findViewById(R.id.step2);
                    step3 = itemView.findViewById(R.id.step3);
                    sendBtn = itemView.findViewById(R.id.sendBtn);
                    callBtn = itemView.findViewById(R.id.callBtn);
                    remindText = itemView.findViewById(R.id.remindText);
                }

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });
            }
        }
    }

    /**
     * Opens a single-choice list of the statuses in the row's "abslist". Choosing one asks for
     * confirmation and then sends that status code through sendRollcallUpdate.
     */
    private void showLibDialog(JSONObject item){

        try {
            LayoutInflater inflater = LayoutInflater.from(this);

            View view = inflater.inflate(R.layout.models_lsn_student_rollcall_lib_dialog, null);
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setView(view)
                    .create();

            ListView listview = view.findViewById(R.id.listview);
            AlleTextView text1 = view.findViewById(R.id.text1);
            AlleTextView text2 = view.findViewById(R.id.text2);
            AlleTextView text3 = view.findViewById(R.id.text3);

            // A missing "abslist" gives an empty list, and the dialog then shows no choices.
            final JSONArray abslist = item.has("abslist") ? item.getJSONArray("abslist") : new JSONArray();

            final HashMap<String,String> libMap = new HashMap<>();
            int cnt = abslist.length();
            final String[] libs = new String[cnt];

            // getString throws if an entry has no "lib" or "name"; the outer catch then drops the
            // whole dialog.
            for (int i =0 ; i < abslist.length() ;i++){
                JSONObject lib = abslist.getJSONObject(i);

                String abslib = lib.getString("lib");
                String name = lib.getString("name");

                // An empty code is keyed as "0" in libMap, which this method only logs. A repeated
                // code overwrites the earlier name in the map, but libs keeps every entry.
                if (abslib.equals("")){
                    abslib = "0";
                }

                // libs[i] lines up with abslist index i, so the clicked position can be mapped
                // back to its code.
                libs[i] = name;
                libMap.put(abslib, name);
            }
            AppLog.log(logTag, "libMap = "+libMap);

            // getView syncs each CheckedTextView with the ListView's checked state, so the chosen
            // row shows its check mark after scrolling or redraws.
            ArrayAdapter<CharSequence> oAdapter = new ArrayAdapter<CharSequence>(this, R.layout.models_lsn_student_rollcall_lib_item, libs) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);

                    // The parent is the ListView that this adapter is attached to below, so the
                    // cast holds.
                    ListView listView = (ListView) parent;
                    boolean isChecked = listView.isItemChecked(position);

                    //Toggle checked/unchecked icon
                    CheckedTextView textView = (CheckedTextView)view.findViewById(android.R.id.text1);
                    textView.setChecked(isChecked);
                    return view;
                }
            };


            // The seat label is the class name and seat number followed by the "號" suffix.
            final String nameTitle = String.format("%s %s號",item.optString("classname"),item.optString("seatno"));

            listview.setAdapter(oAdapter);
            listview.setChoiceMode( ListView.CHOICE_MODE_SINGLE);

            String libname = item.has("libname") ? item.getString("libname"): "";
            // Pre-checks the first choice whose name equals the row's current libname. If none
            // matches, nothing is checked.
            for (int i = 0; i < cnt; i++){
                if (libname.equals(libs[i])){
                    //item checked
                    listview.setItemChecked(i, true);
                    break;
                }
            }


            String clsname = item.has("clsname") ? item.getString("clsname"): "";
            String name = item.has("name") ? item.getString("name"): "";

            text1.setText(clsname);
            text2.setText(nameTitle);
            text3.setText(name);

            // A tap opens a second confirm dialog and closes this list right away; the update is
            // sent only if that second dialog is confirmed.
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int which, long l) {
                    AppLog.log(logTag,"which = "+which);

                    try {
                        // Reads the code from abslist at the same index, so the raw "lib" value is
                        // sent, not the "0" substitute used in libMap.
                        JSONObject selected = abslist.getJSONObject(which);
                        final String lib = selected.getString("lib");
                        final String libname = libs[which];

                        new AlertDialog.Builder(RollcallStatisticDetailActivity.this)
                                .setTitle(R.string.notice)
                                .setMessage("是否要將點名狀態更改為"+libname+"?")
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                            sendRollcallUpdate(item,lib);
                                    }
                                })
                                .setNegativeButton(R.string.cancel, null)
                                .show();

                    }catch (JSONException e){
                        e.printStackTrace();
                    }

                    // Runs whether or not the lookup above succeeded, so any tap closes the
                    // picker.
                    alertDialog.dismiss();
                }
            });

            alertDialog.show();
            // Width is two-thirds of getScreenWidth. The division comes first, so a value of
            // 90 gives 60 and a value of 100 gives 66. setLayout only takes effect after show().
            alertDialog.getWindow().setLayout(session.getScreenWidth() / 3 * 2, LinearLayout.LayoutParams.WRAP_CONTENT);
            alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        }catch (Exception e){
            e.printStackTrace();
        }



    }

    private void showEmergencyDialog(JSONArray emergencys, String titles){


        // Inflated without a parent because the view is handed to the dialog builder.
        final View emergencyView = LayoutInflater.from(this).inflate(R.layout.dialog_emergency, null);

        AlertDialog.Builder emergencyAlert = new AlertDialog.Builder(this);
        emergencyAlert.setView(emergencyView);
        emergencyAlert.setPositiveButton(R.string.confirm, null);

        emergencyAlert.setTitle(titles+"聯絡人資料");

        final AlertDialog emergencyDialog = emergencyAlert.create();
        final LinearLayout allLayout = (LinearLayout)emergencyView.findViewById(R.id.layout);
        // Clears any children from the inflated layout, so only the contacts added below are
        // shown.
        allLayout.removeAllViews();

        // Adds one row per contact; an entry that fails to parse is skipped and the rest are still
        // shown.
        for (int i = 0 ; i < emergencys.length() ; i++){
            try {
                JSONObject item = emergencys.getJSONObject(i);

                final View emergencychida = LayoutInflater.from(this).inflate(R.layout.dialog_emergency_item, null);
                AlleTextView titleText = (AlleTextView)emergencychida.findViewById(R.id.titleText);
                AlleTextView gsmText = (AlleTextView)emergencychida.findViewById(R.id.gsmText);
                AlleTextView htelText= (AlleTextView)emergencychida.findViewById(R.id.htelText);
                AlleTextView otelText = (AlleTextView)emergencychida.findViewById(R.id.otelText);
                AlleTextView mailText = (AlleTextView)emergencychida.findViewById(R.id.mailText);

                // Each missing field shows as empty text; the title joins "call" and "name" with a
                // space.
                String call = item.has("call") ? item.getString("call") : "";
                String name = item.has("name") ? item.getString("name") : "";
                String gsm = item.has("gsm") ? item.getString("gsm") : "";
                String htel = item.has("htel") ? item.getString("htel") : "";
                String otel = item.has("otel") ? item.getString("otel") : "";
                String mail = item.has("mail") ? item.getString("mail") : "";

                String titletext = String.format("%s %s",call,name);
                titleText.setText(titletext);

                //Call To
                gsmText.setText(gsm);
                htelText.setText(htel);
                otelText.setText(otel);

                mailText.setText(mail);

                allLayout.addView(emergencychida);
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // An empty array still shows the dialog, with only the title and confirm button.
        emergencyDialog.show();

    }


    /**
     * Builds a roll-call update for one student with the chosen status code and sends it through
     * RollcallApi; the result comes back in onSuccess as "updaterollcall" or in onFailure.
     */
    private void sendRollcallUpdate(JSONObject item,String status){
        JSONObject para = new JSONObject();
        try {
            para.put("schno",userInfo.getSchno());
            para.put("lsndate",lessonData.getString("date"));
            para.put("lesson","");

            // The row's "clsno" and "clscode" are sent as class and subject; getString throws if
            // either is missing, and then nothing is sent.
            para.put("clsno", item.getString("clsno"));
            para.put("subno", item.getString("clscode"));
            para.put("chklib", "20");
            para.put("cls_sign", "1");

            // The user id must parse as an integer; otherwise NumberFormatException is caught
            // below and no request is made.
            para.put("teaid", Integer.parseInt(userInfo.getUserid()));
            para.put("ssid", session.getDeviceId());

            JSONObject cls_signtea = new JSONObject();
            cls_signtea.put("idno", userInfo.getIdentity());
            cls_signtea.put("teaname", userInfo.getName());
            cls_signtea.put("app", "1");
            para.put("cls_signtea", cls_signtea);

            // The update always carries exactly one student. item.get keeps stdid in the JSON type
            // the server sent.
            JSONArray stdList = new JSONArray();
            JSONObject student = new JSONObject();
            student.put("abslib", status);
            student.put("idno", item.getString("idno"));
            student.put("stdid", item.get("stdid"));

            stdList.put(student);
            para.put("students", stdList);

            para.put("app", "1");

            // The activity is passed as the callback, so the reply reaches onSuccess or onFailure.
            RollcallApi api = new RollcallApi(this);
            api.updaterollcall(session.getTargetUrlBase(),para, session.getAccessToken());

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onCancel() {
        this.finish();
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onReset2() {
        onCancel();
    }

    @Override
    public void onSuccess(JSONArray oResult, String apiName, JSONObject json) {
        AppLog.log(logTag, "ApiName = "+apiName+" para = "+oResult);
        switch (apiName){
            case "getAbsentList":
            case "getLeaveList":
            case "getClsList":
                handleListResult(apiName, oResult);
                break;
            // After a status change, the current tab is requested again so the lists show the new
            // state.
            case "updaterollcall":
                Toast.makeText(this,"變更點名狀態成功",Toast.LENGTH_SHORT).show();
                onTagSelected(currentTab);
                break;
        }

    }

    @Override
    public void onFailure(JSONObject error, String apiName) {
        try {
            // A missing "message" falls back to the app's generic error string.
            String temp = error.has("message") ? error.getString("message") : getString(R.string.unkoown_error);

            // Keeps the text after the first colon: "E01:timeout" becomes "timeout". With no
            // colon, indexOf returns -1, so the whole message is kept.
            String alert_message = temp.substring(temp.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(alert_message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends the named list request for this lesson; the reply comes back through onSuccess with
     * the same name.
     */
    protected void requestList(String name){
        JSONObject para = new JSONObject();
        try {

            para.put("schno", userInfo.getSchno());
            para.put("method",name);
            para.put("date",lessonData.getString("date"));
            // get throws if "sect_code" or "actcode" is absent, and the catch then skips the
            // request; the values are sent in the type they have in lessonData.
            para.put("sect_code",lessonData.get("sect_code"));
            para.put("actcode",lessonData.get("actcode"));

            AbsentApi api = new AbsentApi(this);
            // The method name goes both in the payload and as the first argument, which is the
            // name onSuccess receives.
            api.getActStatistic(name, session.getTargetUrlBase(), para, session.getAccessToken());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends the remind payload built by showRemindDialog; the reply is handled in onSuccess and
     * onFailure, where no case matches "insertNoti".
     */
    protected void sendRemind(JSONObject para){
        try {

            AbsentApi api = new AbsentApi(this);
            api.insertNoti(session.getTargetUrlBase(), para, session.getAccessToken());

        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
