/*
 * Shows one class's students for a chosen date, each with a count of home-book messages and an
 * expandable list of parent and teacher messages. onCreate sets the session and calls initData,
 * which reads the intent, role and class data, builds the top bar and date bar, and fills the list
 * with bare student rows. initData then requests the class settings; when they arrive, onSuccess
 * stores them in textData and requests the reply list, whose response bindStudentList merges into
 * the students list by student id. Changing the date, finishing the reply screen with request code
 * 1991 or marking messages read each call loadReplyList again. The adapter reads the activity's
 * students, textData, expandedMap, canReply and userRole fields directly, so it always renders
 * whatever those fields hold when it rebinds.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import files.DownloadCallback;
import files.FileDownloader;
import files.FilePicker;

import app.callback.ApiCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.data.AccountRepository;
import app.data.CourseCache;
import app.data.ModuleAuthStore;
import app.data.StudentStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.FullScreenPicDialog;
import tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader;

import app.core.ActionListener;
import app.core.DateBarFragment;
import app.core.KeyInputListener;
import app.core.SchoolApp;
import app.core.AppLog;
import app.core.ToolbarFragment;

import app.model.StudentInfo;
import app.model.AccountData;
import app.model.BaseClassInfo;

import app.api.HomeBookApi;

import app.base.NetworkStatusActivity;

import app.util.DateTools;

public class HMBookReplyListActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, KeyInputListener, DownloadCallback {
    private LayoutInflater inflater;
    /**
     * Keeps only the simple class name for log tags, e.g. "a.b.HMBookReplyListActivity" becomes
     * "HMBookReplyListActivity"; with no dot, lastIndexOf gives -1 and the whole name is kept.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private HMBookReplyListActivity.GroupAdapter groupAdapter;
    /**
     * Row data for the adapter, one JSON object per student; bindStudentList replaces the list
     * rather than clearing it, which works because the adapter reads this field on every call.
     */
    private ArrayList<JSONObject> students = new ArrayList<>();

    private AlleTextView clsText, noDataText;
    private RecyclerView recyclerView;
    private AccountData userInfo;
    private SchoolApp session;
    /**
     * This default lasts only until readIntentExtras runs; getStringExtra returns null when the
     * caller sent no "nowDate" extra.
     */
    private String nowDate = DateTools.currentTimestamp(8);
    /**
     * Set to true only in loadStudents, when the course cache links the user to this class and the
     * user is a class teacher.
     */
    private boolean canReply = false;
    private AlleTextView countCommentText;
    private LinearLayout countCommentLayout;
    private String classId;
    private BaseClassInfo classInfo;
    /**
     * Settings returned by the getText call; until they arrive, optBoolean returns false for every
     * key, so count rows and the summary stay hidden.
     */
    private JSONObject textData = new JSONObject();

    /**
     * Maps a student id to whether that student's message list is open; a missing key counts as
     * closed.
     */
    private HashMap<Integer, Boolean> expandedMap = new HashMap<>();
    /**
     * Stays "1" unless loadUserRole finds a module permission or the head/IT staff case.
     */
    private String userRole = "1";

    /**
     * Inflates one message row, picking the parent layout when role is "par" and the teacher
     * layout for any other role, fills it in, and appends it to the student's listLayout.
     */
    private void bindReplyView(LinearLayout listLayout, final JSONObject jsonObject){
        View view;
        String role = jsonObject.optString("role");
        if(role.equals("par")) {
            view = inflater.inflate(R.layout.models_hm_book_reply_list_par_item, null);
        } else{
            view = inflater.inflate(R.layout.models_hm_book_reply_list_tea_item, null);
        }
        TextView titleText = view.findViewById(R.id.titleText);
        AlleTextView subtitleText = view.findViewById(R.id.subtitleText);
        TextView timeText = view.findViewById(R.id.timeText);
        AlleTextView replyBtn = view.findViewById(R.id.replyBtn);
        LinearLayout fileLayout = view.findViewById(R.id.fileLayout);
        TextView fileNameText = view.findViewById(R.id.fileNameText);
        ImageView pic = view.findViewById(R.id.pic);

        String content = jsonObject.optString("content");
        String time = jsonObject.optString("rplytime");

        // Parent titles combine the student name with a label chosen from parlibno: "1" and "2"
        // have their own labels, and any other value keeps the generic parent label.
        if(role.equals("par")) {
            String stdidNo = jsonObject.optString("parlibno");
            String cont = "家長";
            switch (stdidNo){
                case "1":
                    cont = "爸爸";
                    break;
                case "2":
                    cont = "媽媽";
                    break;
            }
            titleText.setText(String.format("%s的%s",jsonObject.optString("stdname"),cont));
        } else{
            titleText.setText(String.format("%s老師", jsonObject.optString("teaname")));
        }
        // The raw rplytime is replaced by DateTools' relative-time text before it is shown.
        time = DateTools.timeAgo(time);
        // 檔案
        String fileName = jsonObject.optString("filename");
        String filePath = jsonObject.optString("filepath");
        // The file URL is the session's server base URL followed by the server file path; it is
        // built even when there is no file, but it is used only when a filename exists.
        final String fileUrl = SchoolApp.getInstance().getTargetUrlBase().concat(filePath);
        // A message with a file shows the file in place of the text; with no filename, the text is
        // shown and both file views are hidden.
        if(!fileName.isEmpty()){
            subtitleText.setVisibility(View.GONE);
            // The check is on the lowercased name's ending, so "Photo.JPG" loads inline through
            // Glide, and tapping it opens the full-screen dialog; a name such as "plan.pdf" goes
            // to the download branch.
            if(fileName.toLowerCase().endsWith("png") || fileName.toLowerCase().endsWith("jpeg") || fileName.toLowerCase().endsWith("jpg") ){
                pic.setVisibility(View.VISIBLE);
                Glide.with(this)
                        .load(fileUrl)
                        .placeholder(R.drawable.icon_camera_w)
                        .into(pic);
                pic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new FullScreenPicDialog(HMBookReplyListActivity.this, fileUrl).show();
                    }
                });
            } else{
                fileLayout.setVisibility(View.VISIBLE);
                fileNameText.setText(fileName);
                fileLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // When the download finishes, FileDownloader is expected to report back
                        // through onDownloadComplete, which this activity implements as its
                        // DownloadCallback.
                        FileDownloader.download(HMBookReplyListActivity.this, fileUrl, fileName);
                    }
                });
            }
        } else{
            fileLayout.setVisibility(View.GONE);
            pic.setVisibility(View.GONE);
            subtitleText.setVisibility(View.VISIBLE);
        }

        // The content is set even when subtitleText is hidden for a file message.
        subtitleText.setText(content);
        timeText.setText(time);
        // Message rows never show their own reply button; replying goes through the student row's
        // commentBtn.
        replyBtn.setVisibility(View.GONE);
        listLayout.addView(view);
    }

    private void readIntentExtras() {
        nowDate = getIntent().getStringExtra("nowDate");
        classId = getIntent().getStringExtra("classid");
    }

    /**
     * The order matters: extras come before setupDateBar because the date bar is built with
     * nowDate, and findViews comes before loadStudents, which writes to clsText, recyclerView and
     * noDataText. loadMessageSettings is last because its response starts the first reply-list
     * load.
     */
    private void initData() {
        userInfo = AccountRepository.getInstance(this).getAccount();
        inflater = LayoutInflater.from(this);
        groupAdapter = new HMBookReplyListActivity.GroupAdapter(this);
        readIntentExtras();
        loadUserRole();
        setupTopBar("家長留言");
        setupDateBar();
        findViews();
        setupEmptyState();
        loadStudents();
        loadMessageSettings();

    }
    // 取得用戶權限
    private void loadUserRole() {
        // A module permission for "app-clm2" decides the role; without it, only head or IT staff
        // get "4", and everyone else keeps "1".
        if (session.getProgramFilterMap().containsKey("app-clm2")) {
            userRole = ModuleAuthStore.getInstance(this).getAuth("app-clm2");
        } else{
            if(AccountRepository.getInstance(this).isHeadOrItStaff()){
                userRole = "4";
            }
        }
    }

    /**
     * Fills the list with rows that carry only id, name and number, so students appear before the
     * server's message data arrives.
     */
    private void loadStudents(){
        // Any exception here, such as findByName returning nothing so that getClassName throws, is
        // only printed; canReply then stays false, and the student list is still built below.
        try {
            classInfo = CourseCache.getInstance(this).findByName(classId);
            clsText.setText(classInfo.getClassName());
            if(CourseCache.getInstance(this).containsId(userInfo.getUserid(), classId)) {
                if(AccountRepository.getInstance(this).isClassTeacher()) {
                    canReply = true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // classId is split into its first character and the next two, e.g. "301" gives "3" and
        // "01", so it must have at least three characters or substring throws.
        List<StudentInfo> studentInfos = StudentStore.getInstance(this).listByNames(classId.substring(0,1), classId.substring(1,3));
        for(int i=0;i<studentInfos.size();i++){
            StudentInfo studentInfo = studentInfos.get(i);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("stdid", studentInfo.getStdId());
                jsonObject.put("stdname", studentInfo.getName());
                jsonObject.put("stdno", studentInfo.getStdNo());
            } catch (Exception e) {
                e.printStackTrace();
            }
            students.add(jsonObject);
        }

        // The adapter is attached only here; later updates only change students and call
        // notifyDataSetChanged.
        recyclerView.setAdapter(groupAdapter);
        groupAdapter.notifyDataSetChanged();
        if(students.size() > 0){
            noDataText.setVisibility(View.GONE);
        } else{
            noDataText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * jsonArray is the reply-list payload and msgCount is the full response object, which carries
     * the class-wide totals.
     */
    private void bindStudentList(JSONArray jsonArray, JSONObject msgCount) throws JSONException {

        String signDisableKey = "clm2_sign_disable_".concat(classId);
        AppLog.log(tag, "clm2_sign_disable_key = " + signDisableKey);
        boolean signDisableEnabled = textData.optBoolean(signDisableKey);
        AppLog.log(tag, "clm2_sign_disable_value = " + signDisableEnabled);
        String messageEnableKey = "clm2_message_enable_".concat(classId);
        boolean messageEnabled = textData.optBoolean(messageEnableKey);
        // The class summary is shown only when the message-enable flag for this class is true and
        // the school number does not start with "17".
        if(messageEnabled){
            countCommentLayout.setVisibility(View.VISIBLE);
            if(userInfo.getSchno().startsWith("17")){
                countCommentLayout.setVisibility(View.GONE);
            }
        } else{
            countCommentLayout.setVisibility(View.GONE);
        }

        students = new ArrayList<>();
        int totalMsgCount = msgCount.optInt("total_msg_count");
        int totalUnreadCount = msgCount.optInt("total_unread_par_count");
        String text = String.format("共 %d 則留言，有 %d 則未讀", totalMsgCount, totalUnreadCount);
        countCommentText.setText(text);

        // The student roster comes from the local store, so row order follows StudentStore and not
        // the server; students the server does not mention still get a row.
        List<StudentInfo> studentInfos = StudentStore.getInstance(this).listByNames(classId.substring(0,1), classId.substring(1,3));

        JSONObject stdJson = new JSONObject();
        // Only the first array element is read, as an object keyed by student id strings; e.g.
        // {"1023": {...}} gives student 1023 its server fields plus id, name and number, and
        // everyone else gets a bare row.
        if(jsonArray.length() > 0){
            stdJson = jsonArray.getJSONObject(0);
        }

        for(int i=0;i<studentInfos.size();i++){
            StudentInfo studentInfo = studentInfos.get(i);
            if(stdJson.has(String.valueOf(studentInfo.getStdId()))){
                JSONObject jsonObject = stdJson.getJSONObject(String.valueOf(studentInfo.getStdId()));
                jsonObject.put("stdid", studentInfo.getStdId());
                jsonObject.put("stdname", studentInfo.getName());
                jsonObject.put("stdno", studentInfo.getStdNo());
                students.add(jsonObject);
            } else{
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("stdid", studentInfo.getStdId());
                jsonObject.put("stdname", studentInfo.getName());
                jsonObject.put("stdno", studentInfo.getStdNo());
                students.add(jsonObject);
            }
        }

        if(students.size() > 0){
            noDataText.setVisibility(View.GONE);
        } else{
            noDataText.setVisibility(View.VISIBLE);
        }

        groupAdapter.notifyDataSetChanged();
    }

    /**
     * Adds the date bar on first use and replaces it otherwise; each time it is a new fragment
     * built with this activity and the current nowDate.
     */
    private void setupDateBar() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentById(R.id.modeldatebarLayout);
        if (fragment == null) {
            transaction.add(R.id.modeldatebarLayout, new DateBarFragment(this, nowDate));
            transaction.commit();
        } else {
            transaction.replace(R.id.modeldatebarLayout, new DateBarFragment(this, nowDate));
            transaction.commit();
        }
    }

    private void findViews() {
        clsText = findViewById(R.id.clsText);
        noDataText = findViewById(R.id.nodata);
        recyclerView = findViewById(R.id.listRecycle);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        countCommentText = findViewById(R.id.countCommentText);
        countCommentLayout = findViewById(R.id.countCommentLayout);
    }

    private void setupEmptyState() {

    }
    /**
     * Same add-or-replace pattern as setupDateBar, for the toolbar fragment built from the title.
     */
    private void setupTopBar(String title) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentById(R.id.modeltopLayout);
        if (fragment == null) {
            transaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            transaction.commit();
        }
    }

    @Override
    public void onCancel() {
        // Closing the screen is the only cancel behaviour; the back key and onReset2 both go
        // through here.
        finish();
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onReset2() {
        onCancel();
    }

    @Override
    public void onDownloadComplete(JSONObject jsonObject, final String path) {
        // Toasts and starting another app must run on the UI thread, so the whole handler is
        // posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(HMBookReplyListActivity.this, "下載完成", Toast.LENGTH_LONG).show();
                AppLog.log(tag, "path = " +path);
                // From Android Q on, path is parsed as a URI string; on older versions it is
                // treated as a file path, and an IOException from that is only printed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Uri uri = Uri.parse(path);
                    FilePicker.openUri(HMBookReplyListActivity.this, uri);
                } else {
                    try {
                        File file = FilePicker.fromPath(path);
                        FilePicker.openFile(HMBookReplyListActivity.this, file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onFailure(JSONObject jsonObject, String apiName) {
        try {
            // Falls back to the unknown-error string resource when the response has no message.
            String msg = jsonObject.has("message") ? jsonObject.getString("message") : getString(R.string.unkoown_error);
            // Drops everything up to the first colon, e.g. "E01:Token expired" becomes "Token
            // expired"; with no colon, indexOf gives -1, so the whole text is kept.
            msg = msg.substring(msg.indexOf(":") + 1);
            new AlertDialog.Builder(this).setTitle(R.string.error)
                    .setMessage(msg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1991 is the request code commentBtn uses to open HMBookEditActivity; the list reloads
        // whatever resultCode the edit screen returns.
        if(requestCode == 1991){
            loadReplyList();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // session must be set before initData, because loadUserRole and every request read it.
        session = SchoolApp.getInstance();
        session.registerActivity(this);
        setContentView(R.layout.models_hm_book_reply_list);


        initData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press is handled here; auto-repeat events go to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK  && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // 變更日期
    @Override
    public void onKeyInput(String date) {
        // Opening states are cleared so that every row starts closed for the newly chosen date.
        expandedMap = new HashMap<>();
        this.nowDate = date;
        loadReplyList();
    }

    @Override
    public void onSuccess(JSONArray jsonArray, String apiName, JSONObject responseJson) throws JSONException {
        AppLog.log(tag, "ApiName = " + apiName +" para = " + jsonArray);
        // Each API name starts a different step; names not listed are ignored.
        switch(apiName){
            case "getHmrply":
                // The getHmrply response object carries the totals, so it is passed as
                // bindStudentList's msgCount.
                bindStudentList(jsonArray, responseJson);
                break;
            case "updateHmrply":
                // 重新載入留言
                loadReplyList();
                break;
            case "getText":
                // The whole response is kept as the settings object and later read by keys such as
                // "clm2_message_enable_" plus the class id.
                textData = responseJson;
                // 重新載入留言
                loadReplyList();
                break;
        }
    }

    // 載入留言列表
    protected void loadReplyList(){

        JSONObject task = new JSONObject();
        try {
            task.put("method", "getParsignList");
            task.put("date", nowDate);
            task.put("clsno", classId);
            HomeBookApi homeBookApi = new HomeBookApi(this);
            homeBookApi.getHmrply(session.getTargetUrlBase(), task, session.getAccessToken());
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Requests the class's message settings; the getText case in onSuccess stores them and then
     * loads the reply list.
     */
    protected void loadMessageSettings(){
        JSONObject task = new JSONObject();
        try {
            task.put("clsno", classId);
            HomeBookApi homeBookApi = new HomeBookApi(this);
            homeBookApi.getText(session.getTargetUrlBase(), task, session.getAccessToken());
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Sends the comma-joined message ids to updateHmrply; the updateHmrply case in onSuccess
     * reloads the list, so the unread counts update.
     */
    protected void markParMessagesRead(String ids){
        JSONObject task = new JSONObject();
        try {
            task.put("method", "setParMessageRead");
            task.put("ids", ids);
            HomeBookApi homeBookApi = new HomeBookApi(this);
            homeBookApi.updateHmrply(session.getTargetUrlBase(), task, session.getAccessToken());
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Renders one row per entry in the activity's students list and reads the activity's fields,
     * so it has no data of its own.
     */
    class GroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;

        public GroupAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return students.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int index) {
            final JSONObject jsonObject = students.get(index);
            GroupViewHolder groupViewHolder = (GroupViewHolder)holder;
            int stdid = 0;
            String stdNo = "";
            String stdName = "";
            String msgCount = "0";
            String remindTime = "";
            try {
                // Missing keys keep the defaults, so a row with no "stdno" shows only the number
                // suffix, and a row with no "stdid" uses 0.
                stdid = jsonObject.has("stdid") ? jsonObject.getInt("stdid") : stdid;
                stdNo = jsonObject.has("stdno") ? jsonObject.getString("stdno") : stdNo;
                stdNo = String.format("%s號", stdNo);
                stdName = jsonObject.has("stdname") ? jsonObject.getString("stdname") : stdName;
                msgCount = jsonObject.optString("hmrply");
                if(jsonObject.has("remind_time")){
                    remindTime = jsonObject.getString("remind_time");
                }

                JSONArray messages = new JSONArray();
                if(jsonObject.has("messages")){
                    messages = jsonObject.getJSONArray("messages");
                }
                // The per-student total is the length of the messages array, while the unread
                // figure comes from the server's unread_par_count.
                int commentCount = messages.length();
                // 是否啟用評語
                String messageEnableKey = "clm2_message_enable_".concat(classId);
                boolean messageEnabled = textData.optBoolean(messageEnableKey);

                int unReadCount = jsonObject.optInt("unread_par_count");

                JSONArray parrels = new JSONArray();
                if(jsonObject.has("parrels")){
                    parrels = jsonObject.getJSONArray("parrels");
                }

                PersonalPhotoLoader.showStudentPhoto(groupViewHolder.picView, userInfo.getSchno(), stdid);

                groupViewHolder.noText.setText(stdNo);
                groupViewHolder.nameText.setText(stdName);
                // The unregistered label appears only when the student has no parrels entries.
                if(parrels.length() > 0){
                    groupViewHolder.unRegText.setVisibility(View.GONE);

                } else{
                    groupViewHolder.unRegText.setVisibility(View.VISIBLE);
                }
                // With no messages, the count row is hidden, so its tap handler cannot be reached
                // for that student.
                if(commentCount > 0) {
                    String text = String.format("共 %d 則留言，有 %d 則未讀", commentCount, unReadCount);
                    groupViewHolder.countText.setText(text);
                    if(messageEnabled){
                        groupViewHolder.countLayout.setVisibility(View.VISIBLE);
                        if(userInfo.getSchno().startsWith("17")){
                            groupViewHolder.countLayout.setVisibility(View.GONE);
                        }
                    } else{
                        groupViewHolder.countLayout.setVisibility(View.GONE);
                    }
                    if(unReadCount > 0) {
                        groupViewHolder.unreadIcon.setVisibility(View.VISIBLE);
                    } else{
                        groupViewHolder.unreadIcon.setVisibility(View.GONE);
                    }
                } else{
                    groupViewHolder.countLayout.setVisibility(View.GONE);
                }

                // Cleared first because recycled holders would otherwise stack the previous
                // student's message rows.
                groupViewHolder.listLayout.removeAllViews();
                if(expandedMap.containsKey(stdid) && expandedMap.get(stdid)){
                    groupViewHolder.listLayout.setVisibility(View.VISIBLE);
                    for(int i=0;i<messages.length();i++){
                        JSONObject message = messages.getJSONObject(i);
                        bindReplyView(groupViewHolder.listLayout, message);
                    }
                } else{
                    groupViewHolder.listLayout.setVisibility(View.GONE);
                }

                // Copies captured by the click listener, which runs after this method has
                // returned.
                JSONArray finalMessages = messages;
                final int finalStdid = stdid;
                groupViewHolder.countLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opening requires reply rights, an initialized session or role "4";
                        // everyone else only gets the toast.
                        if(canReply || session.initialized || userRole.equals("4")){
                            // Flips the stored state, and a missing key counts as closed, so the
                            // first tap opens the row; notifyDataSetChanged then rebinds every
                            // row.
                            expandedMap.put(finalStdid, !(expandedMap.containsKey(finalStdid) && expandedMap.get(finalStdid)));
                            groupAdapter.notifyDataSetChanged();

                            // Read marking runs only when the server reports unread messages for
                            // this student; ids become a comma-joined list such as "12,15,20" of
                            // parent messages whose readtime is empty.
                            if(unReadCount > 0){
                                String ids = "";
                                for(int i=0;i<finalMessages.length();i++){
                                    try {
                                        JSONObject message = finalMessages.getJSONObject(i);
                                        String readTime = message.optString("readtime");
                                        String role = message.optString("role");
                                        int id = message.optInt("id");
                                        if(readTime.isEmpty() && role.equals("par")){
                                            if(ids.isEmpty()){
                                                ids = String.valueOf(id);
                                            } else {
                                                ids = String.format("%s,%s", ids, id);
                                            }
                                        }
                                    } catch (JSONException e){
                                        e.printStackTrace();
                                    }

                                }
                                if(!ids.isEmpty()) {
                                   markParMessagesRead(ids);
                                }
                            }
                        } else {
                            Toast.makeText(HMBookReplyListActivity.this, "家長留言僅供導師、管理權查看", Toast.LENGTH_LONG).show();
                        }
                    }
                });

                // Reply rights or an initialized session are required here; role "4" alone does
                // not allow replying, unlike opening the list.
                groupViewHolder.commentBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(canReply || session.initialized){
                            // The student's whole row JSON is handed over through SchoolApp's user
                            // profile rather than as an intent extra, and it must be set before
                            // the edit screen starts.
                            SchoolApp.getInstance().setUserProfile(jsonObject);
                            Intent intent = new Intent(HMBookReplyListActivity.this, HMBookEditActivity.class);
                            intent.putExtra("nowDate", nowDate);
                            intent.putExtra("method", "replyToPar");
                            startActivityForResult(intent, 1991);
                        } else {
                            Toast.makeText(HMBookReplyListActivity.this, "留言給家長僅供導師使用", Toast.LENGTH_LONG).show();
                        }
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated against the parent without attaching, since RecyclerView adds the view
            // itself.
            View view = inflater.inflate(R.layout.models_hm_book_reply_list_group_item, parent, false);
            return new GroupViewHolder(view);
        }

        class GroupViewHolder extends RecyclerView.ViewHolder {

            ImageView unreadIcon, picView;
            AlleTextView noText, nameText, countText, unRegText;
            CardView cardView;
            LinearLayout listLayout, msgLayout, commentBtn, countLayout;
            /**
             * Looks up the row's views once, when the holder is created, so each rebind only sets
             * their contents.
             */
            GroupViewHolder(View itemView) {
                super(itemView);
                unreadIcon = itemView.findViewById(R.id.unreadIcon);
                picView = itemView.findViewById(R.id.picView);
                noText = itemView.findViewById(R.id.noText);
                cardView = itemView.findViewById(R.id.cardview);
                nameText = itemView.findViewById(R.id.nameText);
                countText = itemView.findViewById(R.id.countText);
                countLayout = itemView.findViewById(R.id.countLayout);
                unRegText = itemView.findViewById(R.id.unRegText);
                listLayout = itemView.findViewById(R.id.listLayout);
                msgLayout = itemView.findViewById(R.id.msgLayout);
                commentBtn = itemView.findViewById(R.id.commentBtn);

                // 權限
                HashMap<String, Integer> permMap = SchoolApp.getInstance().getPermissions();
                // 開啟回復功能
                if(!permMap.containsKey("clm2_parmsg")){
                    msgLayout.setVisibility(View.GONE);
                }

            }
        }
    }

}
