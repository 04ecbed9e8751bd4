/*
 * Shows the details of one leave request that arrives as JSON in the intent extra "data". The
 * screen is filled from that object first, then asynchronous LeaveAgentApi requests follow, and
 * their replies come back through onSuccess or onFailure keyed by api name. Some state carries
 * across calls: leaveEid is set only by the "getReqleave" reply and later sent by
 * downloadAttachment, and downloadFileName is set before a download request and read when the
 * "getReqleaveDownload" reply arrives. Every request shows the same progressDialog, and the reply
 * handlers dismiss it. The order in initPage matters: the intent must be parsed and the views
 * bound before bindLeaveDetail and bindClickListeners touch them.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;

import files.DownloadCallback;
import files.FileDownloader;
import files.FilePicker;

import app.api.LeaveAgentApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.ModuleAuthStore;
import app.model.AccountData;
import app.model.AppPushConfig;
import app.util.DateTools;

import config.AppConfig;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Activity for a single leave request. It gets server replies through ApiCallback, toolbar-style
 * actions through ActionListener, and finished file downloads through DownloadCallback. Its
 * onCancel is also called directly after a successful revoke or cancel, which closes the screen.
 */
public class NewLeaveAgentMyDetail extends NetworkStatusActivity implements ApiCallback, ActionListener, DownloadCallback {
    /**
     * Log tag made from the text after the last dot of the class name, such as
     * "NewLeaveAgentMyDetail". If the name had no dot, lastIndexOf returns -1, so the substring
     * starts at 0 and keeps the whole name.
     */
    private final String        simpleName = getClass().getName().substring(getClass().getName().lastIndexOf(".")+1);

    private SchoolApp session;
    private LayoutInflater inflater;
    private AccountData userInfo;
    /**
     * Starts as an empty object, so if the intent JSON fails to parse, the opt calls in
     * bindLeaveDetail return their defaults.
     */
    private JSONObject leaveData = new JSONObject();
    private ProgressDialog progressDialog;
    /**
     * Stays null until the "getReqleave" reply sets it from the reply's "eid" field;
     * downloadAttachment sends it as the request's "eid".
     */
    private String leaveEid;
    /**
     * Written by downloadAttachment just before the request and read in the "getReqleaveDownload"
     * branch of onSuccess. The two steps therefore share this one slot.
     */
    private String            downloadFileName = "";
    /**
     * When true, the department and name line is shown above the category; otherwise that view is
     * hidden.
     */
    private boolean fromToday = false;

    private ImageView accountImage;
    private LinearLayout applicationLayout;
    private AlleTextView positionText, nameText, sexText;
    private LinearLayout file1Layout,file2Layout,file3Layout,abroadLayout;
    private LinearLayout trueDateLayout, compLayout;
    private CardView deleteCard;
    /**
     * Maps attachment slot "1", "2" or "3" to the text after the last dot of that file's path.
     * bindLeaveDetail fills it only for slots that have a file.
     */
    private final HashMap<String, String> fileExtensions = new HashMap<>();
    private AlleTextView abroadDateText, abroadPlaceText, abroadCityText, abroadConnectText, abroadFileText;
    AlleTextView file1Text, file2Text, file3Text;
    private AlleTextView absentTitleText, absentDateText;
    private AlleTextView classNameText, typeText, totalText, timeText;
    private CardView categoryCard, supplyCard;
    /**
     * The card color is chosen by reqclassify_no modulo the array length, which is 33. For
     * example, code 17 picks index 17 and code 40 picks index 7.
     */
    private final String []categoryColors= {
            "#24BB9D", "#8186E2", "#474b90", "#D1475C", "#88b266","#88b266","#82EEE0","#CCCCFF","#89B1B1","#78ADD8","#EA95BB","#9BB957","#88b2d2","#C9B16B","#73bdff","#FD7C6A","#9F95DB","#FFBB2F","#73bdff","#88b266","#474b90","#88b266","#FD7C6A","#666699","#4B7272","#E270A4","#637832","#81613D","#2D5A88","#6666CC","#FFBB2F","#CC66FF","#FF9E1C"
    };
    private AlleTextView reasonTitleText, placeTitleText;
    private AlleTextView reasonText, placeText, altText1, altNameText, altText2,altText, holdText1, holdNameText, holdText2;
    private AlleTextView supplyTitleText, supplyText, trueDateTitleText, trueDateText;
    private AlleTextView memoTitleText, memoText, categoryText, deleteText;
    private AlleTextView publicToRestText, roadToRestText, publicToPayText;
    /**
     * Maps a req_supply code to the text shown in altText. A code that is not present yields an
     * empty string.
     */
    private JSONObject codeDescriptions = new JSONObject();

    /**
     * Copies the leave JSON and the fromToday flag from the launching intent. If parsing throws
     * JSONException, the trace is printed and leaveData keeps its earlier value.
     */
    private void readIntentData(){
        Intent in = getIntent();
        String data = in.getStringExtra("data");
        fromToday = in.getBooleanExtra("fromToday", false);

        AppLog.debug(simpleName, "data = " + data);
        try{
            leaveData = new JSONObject(data);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Runs once from onCreate after the layout is set. The session, account and dialog must exist
     * before bindLeaveDetail, because that method uses userInfo, session and progressDialog.
     */
    private void initPage(){
        session = SchoolApp.getInstance();
        userInfo = AccountRepository.getInstance(this).getAccount();
        inflater = LayoutInflater.from(this);
        progressDialog = new ProgressDialog(this);
        codeDescriptions = AppConfig.getCodeDescriptions();
        // Must come before bindLeaveDetail, which reads only leaveData and fromToday.
        readIntentData();
        // Fills every view field; bindLeaveDetail and bindClickListeners call methods on them
        // right after.
        bindViews();
        showTitleFragment();
        bindLeaveDetail();   // 展示請假單項目和內容
        bindClickListeners();
        // Any exception while filling the header is printed and caught. This leaves the rest of
        // the already-bound page in place.
        try{
            positionText.setText(userInfo.getPosname() == null ? "" : userInfo.getPosname());
            nameText.setText(userInfo.getName()== null ? "" : userInfo.getName());
            String picPath = userInfo.getPic();
            // Only a non-empty picture path is loaded, prefixed with the session's server base; on
            // a load error Glide shows the default account icon.
            if(!"".equals(picPath)) {
                String picUrl= session.getTargetUrlBase() + picPath;
                AppLog.debug(simpleName, "picurl = " + picUrl);
                Glide.with(this)
                        .load(picUrl)
                        .error(R.drawable.icon_account_default)
                        .into(accountImage);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Builds a cancelable dialog that asks for a reason. A blank reason makes confirm do nothing,
     * and the dialog stays open.
     */
    private void showRevokeDialog() {
        View dialogView = LayoutInflater.from (this).inflate (R.layout.dialog_leave_agent_req_del, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder (this);
        builder.setCancelable(true);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        final EditText reasonEdit = dialogView.findViewById(R.id.edit_reason);
        CardView cancelCard = dialogView.findViewById(R.id.cardview_cancel);
        CardView confirmCard = dialogView.findViewById(R.id.cardview_confirm);
        cancelCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        confirmCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String reason = reasonEdit.getText().toString();
                if(!StringUtil.isBlank(reason)) {
                    // The choice rests on the button's label. "申請註銷" sends an applyrevoke request;
                    // any other label, such as the "註銷" set in bindLeaveDetail, sends a cancelMode
                    // request. Both use the leave's "id", which is 0 when the key is missing.
                    if ((deleteText.getText()).equals("申請註銷")) {
                        submitRevoke(leaveData.optInt("id"), reason);
                    } else {
                        submitCancel(leaveData.optInt("id"), reason);
                    }
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }
    /**
     * Called from the "getReqleaveDownload" reply with the full binary URL and the name saved by
     * downloadAttachment.
     */
    private void downloadFile(String fileUrl, String fileName) {
            FileDownloader.download(this, fileUrl, fileName);
    }
    /**
     * Fills every section of the detail page from leaveData, hiding any section with no data. It
     * also starts the async detail request and, for compensatory categories, the comp-record
     * request; their replies fill more views later in onSuccess.
     */
    @SuppressLint("SetTextI18n")
    private void bindLeaveDetail(){
        // Step 1: process leave main data
        int id = leaveData.optInt("id");
        // Compared with the logged-in user's id to decide if the revoke button applies, and sent
        // with the comp-record query.
        int teaid = leaveData.optInt("teaid");

        // Each has/opt pair yields an empty string for a missing key. For the three totals the
        // default is "0" instead, which matters because the summary below treats "0" as absent.
        String req_status_desc = leaveData.has("catagory_desc") ? leaveData.optString("catagory_desc"):"";
        String req_status = leaveData.has("req_status") ? leaveData.optString("req_status"):"";
        String xdept = leaveData.has("posname")? leaveData.optString("posname"):"";
        String name = leaveData.has("teaname") ? leaveData.optString("teaname"):"";
        String catagory = leaveData.has("reqclassify_name") ? leaveData.optString("reqclassify_name"):"";
        String catagory_id = leaveData.has("reqclassify_no") ? leaveData.optString("reqclassify_no"):"";
        String travel_option = leaveData.has("c14") ? leaveData.optString("c14"):"";

        String req_start = leaveData.has("req_start") ? leaveData.optString("req_start"):"";
        String req_end = leaveData.has("req_end") ? leaveData.optString("req_end"):"";
        String reason = leaveData.has("req_reason") ? leaveData.optString("req_reason"):"";
        String place = leaveData.has("req_place") ? leaveData.optString("req_place"):"";
        String adv_dept_name = leaveData.has("alt_dept_name") ? leaveData.optString("alt_dept_name"):"";
        String alt_name = leaveData.has("req_alt_name") ? leaveData.optString("req_alt_name"):"";
        String supply_str = leaveData.has("req_supply") ? leaveData.optString("req_supply"):"";
        String hold_dept_name = leaveData.has("hold_dept_name") ? leaveData.optString("hold_dept_name"):"";
        String hold_name = leaveData.has("req_hold_name") ? leaveData.optString("req_hold_name"):"";
        String supply_infomation = leaveData.has("req_supply_txt") ? leaveData.optString("req_supply_txt"):"";
        String memo = leaveData.has("req_memo") ? leaveData.optString("req_memo"):"";
        String total_day = leaveData.has("req_total_day") ? leaveData.optString("req_total_day"):"0";
        String total_hour = leaveData.has("req_total_hour") ? leaveData.optString("req_total_hour"):"0";
        String total_min= leaveData.has("req_total_min") ? leaveData.optString("req_total_min"):"0";
        String file1= leaveData.has("file1") ? leaveData.optString("file1"):"";
        String file2= leaveData.has("file2") ? leaveData.optString("file2"):"";
        String file3= leaveData.has("file3") ? leaveData.optString("file3"):"";
        String spec_type = leaveData.optString("spec_type");
        // The lookup key joins category and spec type with an underscore, for example "14_3". A
        // missing entry gives null, which isBlank treats as blank, so no suffix is added.
        String spec_type_names = NewLeaveAgentActivity.spectypeLabels.get(String.format("%s_%s", catagory_id, spec_type));
        // 顯示事實發生日
        final String turedate = leaveData.optString("turedate");
        // An unknown category falls back to an empty object. As a result, optBoolean("turedate")
        // is false and the fact date section is hidden.
        JSONObject leaveType = NewLeaveAgentActivity.leaveTypes.get(catagory_id);
        if(leaveType == null) {
            leaveType = new JSONObject();
            AppLog.debug(simpleName, "leaveType is null");
        }
        boolean trueDateOption = leaveType.optBoolean("turedate");
        // Uses "事實發生日" as the label when the leave type gives no description.
        String trueDateDesc = leaveType.optString("turedate_desc", "事實發生日");
        // 出國部份
        String go_abroad_sdate = leaveData.optString("go_abroad_sdate");
        String go_abroad_edate = leaveData.optString("go_abroad_edate");
        String go_abroad_nation = leaveData.optString("go_abroad_nation");
        String go_abroad_place = leaveData.optString("go_abroad_place");
        String go_abroad_contact = leaveData.optString("go_abroad_contactme");
        String go_abroad_file = leaveData.optString("go_abroad_file");

        String object = leaveData.optString("_object");

        int pos_cps_hours = leaveData.optInt("pos_cps_hours");
        int travel_cps_hours = leaveData.optInt("travel_cps_hours");
        String apply_travel_expense_status = leaveData.optString("apply_travel_expense_status");

        // Step 2: process detail leave data
        requestLeaveDetail(id);

        // With no config for the module, the auth value is "0", so the second button branch below
        // cannot match.
        AppPushConfig config = ModuleAuthStore.getInstance(this).findByModule("app-staff-attendance");
        String staff_attendance = config == null ? "0" : config.getAuth();

        // 決定中間的按鈕
        if(req_status.equals("9") && (!leaveData.has("import_uuid") && NewLeaveAgentActivity.applyRevokeLeave.equals("1")) && userInfo.getUserid().equals(String.valueOf(teaid))) {
            // apply revoke leave (申請註銷)
            deleteCard.setVisibility(View.VISIBLE);
        } else if((req_status.equals("1") || req_status.equals("-1") || req_status.equals("-2") || req_status.equals("9")) && (!leaveData.has("import_uuid") && !"1".equals(NewLeaveAgentActivity.applyRevokeLeave)) && staff_attendance.equals("4")) {
            // This branch needs status 1, -1, -2 or 9, no import_uuid, the revoke-apply switch not
            // set to "1", and attendance auth "4". Relabeling to "註銷" makes showRevokeDialog call
            // submitCancel. The first branch keeps the layout's label and requires status 9, no
            // import_uuid, the switch set to "1" and the leave to belong to the logged-in user.
            deleteCard.setVisibility(View.VISIBLE);
            deleteText.setText("註銷");
        } else {
            deleteCard.setVisibility(View.GONE);
        }

        // 顯示請假時間
        // 合計
        String totalInfo = "合計";
        // Builds the summary from the non-"0" parts in order. For example, day "1", hour "0" and
        // min "30" give "合計1日30分". The strings are compared, not parsed, so "00" would still be
        // appended.
        if(!total_day.equals("0")){
            totalInfo = totalInfo.concat(String.format("%s日", total_day));
        }
        if(!total_hour.equals("0")){
            totalInfo = totalInfo.concat(String.format("%s時", total_hour));
        }
        if(!total_min.equals("0")){
            totalInfo = totalInfo.concat(String.format("%s分", total_min));
        }
        // When every part is "0", the text is cleared, so the summary view shows nothing instead
        // of a bare "合計".
        if(total_day.equals("0") && total_hour.equals("0") && total_min.equals("0")){
            totalInfo = "";
        }

        // 類別
        if(!StringUtil.isBlank(spec_type_names)) {
            // Appends the spec type label after a dash, giving "category-spec".
            catagory = catagory.concat("-").concat(spec_type_names);
        }

        // A c14 value of "1" appends one travel label and hides the abroad block. "0" appends the
        // other label and fills and shows the abroad block. Any other value appends nothing and
        // hides the block.
        if(travel_option.equals("1")) {
            catagory = catagory.concat(getString(R.string.leave_agent_foreign_travel2));
            abroadLayout.setVisibility(View.GONE);
        } else if(travel_option.equals("0")){
            catagory = catagory.concat(getString(R.string.leave_agent_dimestic_travel2));
            abroadLayout.setVisibility(View.VISIBLE);
            abroadDateText.setText(String.format("%s-%s", DateTools.formatPattern(go_abroad_sdate, true, "yyyy-MM-dd(E)"), DateTools.formatPattern(go_abroad_edate, true, "yyyy-MM-dd(E)")));
            abroadPlaceText.setText(go_abroad_place);
            abroadCityText.setText(go_abroad_nation);
            abroadConnectText.setText(go_abroad_contact);
            abroadFileText.setText(go_abroad_file);
            // The underline marks the file name as clickable; bindClickListeners routes its clicks
            // to downloadAttachment("go_abroad_file").
            abroadFileText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        } else {
            abroadLayout.setVisibility(View.GONE);
        }

        // 如果是補休假, 需要重新讀取補休假的記錄資料
        if(catagory_id.equals("17") || catagory_id.equals("27") || catagory_id.equals("28") || catagory_id.equals("29")){
            // Categories 17, 27, 28 and 29 load their compensatory records. The "getComp" reply
            // replaces the contents of compLayout, and the same four codes hide the memo below.
            loadCompDetails(teaid, catagory_id, id);
        }

        // 時間
        String time;
        // Both times must be at least eight characters long, or substring throws. When the first
        // eight characters match, the end is shown as time only; otherwise it is shown with its
        // full date.
        String start_sub = req_start.substring(0, 8);
        String end_sub = req_end.substring(0, 8);
        if(start_sub.equals(end_sub)){
            time = String.format("%s ~ %s", DateTools.formatPattern(req_start, true, "yyyy-MM-dd(E)HH:mm"), DateTools.formatPattern(req_end, true, "HH:mm"));
        } else {
            time = String.format("%s ~ %s", DateTools.formatPattern(req_start, true, "yyyy-MM-dd(E)HH:mm"), DateTools.formatPattern(req_end, true, "yyyy-MM-dd(E)HH:mm"));
        }

        // The fact date shows only when the leave type enables it and turedate is non-blank.
        // Category 14 shows it only for spec_type "3", and category 12 adds the _object text after
        // the date.
        if(trueDateOption && !StringUtil.isBlank(turedate)) {
            if(catagory_id.equals("14")){
                if(spec_type.equals("3")) {
                    trueDateTitleText.setText(trueDateDesc);
                    trueDateText.setText(DateTools.formatPattern(turedate, true, "yyyy-MM-dd(E)"));
                } else {
                    trueDateLayout.setVisibility(View.GONE);
                }
            } else if(catagory_id.equals("12")) {
                trueDateTitleText.setText(trueDateDesc);
                trueDateText.setText(String.format("%s %s", DateTools.formatPattern(turedate, true, "yyyy-MM-dd(E)"), object));
            } else {
                trueDateTitleText.setText(trueDateDesc);
                trueDateText.setText(DateTools.formatPattern(turedate, true, "yyyy-MM-dd(E)"));
            }
        } else {
            trueDateLayout.setVisibility(View.GONE);
        }

        //原因, 如果沒有原因就把 title 一起影藏
        if(reason.equals("")) {
            reasonTitleText.setVisibility(View.GONE);
            reasonText.setVisibility(View.GONE);
        }
        //地點, 如果沒有地點就把 title 一起影藏
        if(place.equals("")) {
            placeTitleText.setVisibility(View.GONE);
            placeText.setVisibility(View.GONE);
        }
        //代理人, 如果沒有代理人就把 title 一起影藏
        if(adv_dept_name.equals("") && alt_name.equals("")) {
            // The agent rows are hidden only when both the department and the name are empty.
            altText1.setVisibility(View.GONE);
            altText2.setVisibility(View.GONE);
            altNameText.setVisibility(View.GONE);
        }
        //使用課務, 如果沒有就把 title 一起影藏
        String supply = "";
        // An empty code hides the whole supply card. Otherwise the code is turned into its
        // description for altText.
        if(supply_str.equals("")) {
            supplyCard.setVisibility(View.GONE);
        } else {
            supply = codeDescriptions.optString(supply_str);
        }
        //執行課務者, 如果沒有就把 title 一起影藏
        if(hold_dept_name.equals("") && hold_name.equals("")) {
            // As with the agent, both the department and the name must be empty to hide these
            // rows.
            holdText1.setVisibility(View.GONE);
            holdText2.setVisibility(View.GONE);
            holdNameText.setVisibility(View.GONE);
        }
        //課務說明, 如果沒有就把 title 一起影藏
        if(supply_infomation.equals("")) {
            supplyTitleText.setVisibility(View.GONE);
            supplyText.setVisibility(View.GONE);
        }

        // Compensatory categories always hide the memo; other categories show it when it is not
        // empty. The else branch sets VISIBLE explicitly instead of relying on the layout.
        if(catagory_id.equals("17") || catagory_id.equals("27") || catagory_id.equals("28") || catagory_id.equals("29") || (memo.isEmpty())) {
            memoTitleText.setVisibility(View.GONE);
            memoText.setVisibility(View.GONE);
        } else {
            memoTitleText.setVisibility(View.VISIBLE);
            memoText.setVisibility(View.VISIBLE);
        }

        // Statuses "2", "3" and "-9" share one text color. Every other status, including unknown
        // ones, uses the other color.
        switch(req_status){
            case "1":
                categoryText.setTextColor(Color.parseColor("#329cc3"));
                break;
            case "2":
                categoryText.setTextColor(Color.parseColor("#ff6969"));
                break;
            case "3":
                categoryText.setTextColor(Color.parseColor("#ff6969"));
                break;
            case "9":
                categoryText.setTextColor(Color.parseColor("#329cc3"));
                break;
            case "-1":
                categoryText.setTextColor(Color.parseColor("#329cc3"));
                break;
            case "-2":
                categoryText.setTextColor(Color.parseColor("#329cc3"));
                break;
            case "-9":
                categoryText.setTextColor(Color.parseColor("#ff6969"));
                break;
            default:
                categoryText.setTextColor(Color.parseColor("#329cc3"));
        }

        // 顯示檔案
        SpannableString modifyFile1 = null, modifyFile2 = null, modifyFile3 = null;
        if(file1.equals("")){
            //如果沒附加檔案就把 layout 一起影藏
            file1Layout.setVisibility(View.GONE);
        } else {
            //只顯示檔名, 路徑不要顯示
            String [] tmp1 = file1.split("/");
            // Only the last path segment is shown, with its first 18 characters dropped. A
            // 25-character segment shows its last 7, and a segment shorter than 18 characters
            // makes substring throw.
            modifyFile1 = new SpannableString(tmp1[tmp1.length - 1].substring(12 + 6));

            modifyFile1.setSpan(new UnderlineSpan(), 0, modifyFile1.length(), 0);
            // The extension is the text after the last dot of the whole path. A path with no dot
            // stores the entire path.
            String [] tmp2 = file1.split("\\.");
            fileExtensions.put("1", tmp2[tmp2.length - 1]);
        }
        if(file2.equals("")){
            //如果沒附加檔案就把 layout 一起影藏
            file2Layout.setVisibility(View.GONE);
        } else {
            //只顯示檔名, 路徑不要顯示
            String [] tmp1 = file2.split("/");
            modifyFile2 = new SpannableString(tmp1[tmp1.length - 1].substring(12 + 6));

            modifyFile2.setSpan(new UnderlineSpan(), 0, modifyFile2.length(), 0);
            String [] tmp2 = file2.split("\\.");
            fileExtensions.put("2", tmp2[tmp2.length - 1]);
        }
        if(file3.equals("")){
            //如果沒附加檔案就把 layout 一起影藏
            file3Layout.setVisibility(View.GONE);
        } else {
            //只顯示檔名, 路徑不要顯示
            String [] tmp1 = file3.split("/");
            modifyFile3 = new SpannableString(tmp1[tmp1.length - 1].substring(12 + 6));

            modifyFile3.setSpan(new UnderlineSpan(), 0, modifyFile3.length(), 0);
            String [] tmp2 = file3.split("\\.");
            fileExtensions.put("3", tmp2[tmp2.length - 1]);
        }

        // Set text to view
        if(fromToday) {
            // 有來源的情況才需要處理
            String teacherInfo = String.format("%s %s", xdept, name);
            // Shows the department and the name, separated by a space.
            classNameText.setText(teacherInfo);
        } else {
            classNameText.setVisibility(View.GONE);
        }

        // catagory_id must be a non-negative integer string. Empty or non-numeric text throws
        // NumberFormatException, and a negative code gives a negative index.
        categoryCard.setCardBackgroundColor(Color.parseColor(categoryColors[Integer.parseInt(catagory_id) % categoryColors.length]));
        typeText.setText(catagory);
        totalText.setText(totalInfo);
        timeText.setText(time);
        reasonText.setText(reason);
        placeText.setText(place);
        altNameText.setText(String.format("%s %s", adv_dept_name, alt_name));
        altText.setText(supply);
        holdNameText.setText(String.format("%s %s", hold_dept_name, hold_name));
        supplyText.setText(supply_infomation);
        memoText.setText(memo);
        // Slots with no file pass null, which leaves the text empty; their layouts were already
        // hidden above.
        file1Text.setText(modifyFile1);
        file2Text.setText(modifyFile2);
        file3Text.setText(modifyFile3);
        // 設定補休假狀態
        if(pos_cps_hours>0) {
            // Hours of zero or less hide the line instead of showing "0".
            publicToRestText.setText(String.format("申請職務可補休時數 %s 時", pos_cps_hours));
        } else {
            publicToRestText.setVisibility(View.GONE);
        }
        // 設定出差補休狀態
        if(travel_cps_hours>0) {
            roadToRestText.setText(String.format("申請路程可補休時數 %s 時", travel_cps_hours));
        } else {
            roadToRestText.setVisibility(View.GONE);
        }
        // 設定差旅費申請狀態
        publicToPayText.setVisibility(apply_travel_expense_status.equals("0") ? View.VISIBLE:View.GONE);
    }

    /**
     * Looks up every view from the layout set in onCreate. It must run before any other method
     * touches these fields.
     */
    private void bindViews(){
        accountImage = findViewById(R.id.accountImg);
        positionText = findViewById(R.id.positionText);
        nameText = findViewById(R.id.nameText);
        sexText = findViewById(R.id.sexText);
        applicationLayout = findViewById(R.id.applicationLinear);
        classNameText = findViewById(R.id.classNameText);
        categoryCard = findViewById(R.id.cardView1);
        typeText = findViewById(R.id.typeText);
        totalText = findViewById(R.id.total);
        timeText = findViewById(R.id.timeText);
        reasonTitleText = findViewById(R.id.reason_titleText);
        reasonText = findViewById(R.id.reasonText);
        placeTitleText = findViewById(R.id.place_titleText);
        placeText = findViewById(R.id.placeText);
        altText1 = findViewById(R.id.altText1);
        altNameText = findViewById(R.id.altNameText);
        altText2 = findViewById(R.id.altText2);
        supplyCard = findViewById(R.id.cardView2);
        altText = findViewById(R.id.altText);
        holdText1 = findViewById(R.id.holdText1);
        holdNameText = findViewById(R.id.holdNameText);
        holdText2 = findViewById(R.id.holdText2);
        supplyTitleText = findViewById(R.id.supply_titleText);
        supplyText = findViewById(R.id.supplyText);
        memoTitleText = findViewById(R.id.memo_titleText);
        memoText = findViewById(R.id.memoText);
        file1Layout = findViewById(R.id.file1Layout);
        file1Text = findViewById(R.id.file1Text);
        file2Layout = findViewById(R.id.file2Layout);
        file2Text = findViewById(R.id.file2Text);
        file3Layout = findViewById(R.id.file3Layout);
        file3Text = findViewById(R.id.file3Text);
        categoryText = findViewById(R.id.catagoryText);
        deleteText = findViewById(R.id.tv_del);
        trueDateLayout = findViewById(R.id.linear_truedate);
        trueDateTitleText = findViewById(R.id.tv_truedate_title);
        trueDateText = findViewById(R.id.tv_truedate);
        compLayout = findViewById(R.id.linear_comp);
        abroadLayout = findViewById(R.id.linear_abroad);
        abroadDateText = findViewById(R.id.tv_abroad_date);
        abroadPlaceText = findViewById(R.id.tv_abroad_place);
        abroadCityText = findViewById(R.id.tv_abroad_city);
        abroadConnectText = findViewById(R.id.tv_abroad_connect);
        abroadFileText = findViewById(R.id.tv_abroad_file);
        deleteCard = findViewById(R.id.cardview_del);
        publicToRestText = findViewById(R.id.tv_public_to_rest);
        roadToRestText = findViewById(R.id.tv_road_to_rest);
        publicToPayText  = findViewById(R.id.tv_public_to_pay);
    }

    /**
     * Uses one listener that switches on the clicked view's id. The three file rows pass slot keys
     * "1" to "3", the abroad file passes its own key, and the delete card opens the reason dialog.
     */
    private void bindClickListeners(){
        View.OnClickListener clicker = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.file1Layout:
                        downloadAttachment("1");
                        break;
                    case R.id.file2Layout:
                        downloadAttachment("2");
                        break;
                    case R.id.file3Layout:
                        downloadAttachment("3");
                        break;
                    case R.id.tv_abroad_file:
                        downloadAttachment("go_abroad_file");
                        break;
                    case R.id.cardview_del:
                        showRevokeDialog();
                        break;
                }
            }
        };
        file1Layout.setOnClickListener(clicker);
        file2Layout.setOnClickListener(clicker);
        file3Layout.setOnClickListener(clicker);
        abroadFileText.setOnClickListener(clicker);
        deleteCard.setOnClickListener(clicker);
    }

    /**
     * Places the toolbar fragment in modeltopLayout, adding it when the container is empty and
     * replacing the existing one otherwise. commitAllowingStateLoss avoids the exception a plain
     * commit throws after state has been saved, at the cost of possibly losing the change.
     */
    private void showTitleFragment(){
        FragmentManager fm = getSupportFragmentManager();
        @SuppressLint("CommitTransaction") FragmentTransaction ft = fm.beginTransaction();
        Fragment titlemagrxFragment = fm.findFragmentById(R.id.modeltopLayout);
        //依傳入之title字串,設定這個Fragment
        String title = getString(R.string.leave_agent_title);

        if(titlemagrxFragment == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 1));
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 1));
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Closes the screen. The "setDel" reply also calls this after a successful revoke or cancel.
     */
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
     * The toast and the file opening are posted with runOnUiThread. From Android Q onward the path
     * is parsed as a Uri; on older versions it is turned into a File, and an IOException there is
     * only printed.
     */
    @Override
    public void onDownloadComplete(JSONObject result, final String path) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(NewLeaveAgentMyDetail.this, "下載完成", Toast.LENGTH_LONG).show();
                AppLog.debug(simpleName, "path = " + path);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Uri pdfUri = Uri.parse(path);
                    FilePicker.openUri(NewLeaveAgentMyDetail.this, pdfUri);
                } else {
                    try {
                        File pdfFile = FilePicker.toFile(path);
                        FilePicker.openFile(NewLeaveAgentMyDetail.this, pdfFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
    /**
     * Dismisses the dialog and shows the error text after its first colon. For example, "E1: Not
     * found" becomes " Not found" with its leading space. With no colon, indexOf gives -1, so the
     * whole text is shown, and a missing "message" falls back to a resource string.
     */
    @Override
    public void onFailure(JSONObject error, String apiName) {
        try {
            progressDialog.dismiss();
            String messageEn;
            if(error.has("message")) {
                messageEn = error.getString("message");
            } else {
                messageEn = getString(R.string.unkoown_error);
            }
            String message = messageEn.substring(messageEn.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Sends a "select2" query for the leave's compensatory records. The reply comes back to
     * onSuccess under "getComp", where it fills compLayout.
     */
    @SuppressLint("SetTextI18n")
    protected void loadCompDetails(int teaid, String catagory, int id){
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("method", "select2");
            para.put("teaid", teaid);
            para.put("memoonly", "1");
            para.put("reqclassify_no", catagory);
            para.put("leave_id", id);
            para.put("angular", "1");
            LeaveAgentApi myApi = new LeaveAgentApi(this);
            myApi.selectCpsleaveData("getComp", session.getTargetUrlBase(),
                    para,
                    session.getAccessToken());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Requests the approval data for this leave, passing the id as a string. The "getReqleave"
     * reply sets leaveEid and the approver text.
     */
    protected void requestLeaveDetail(int leaveId) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("reqleave_id", String.valueOf(leaveId));
            para.put("angular", "1");
            LeaveAgentApi myApi = new LeaveAgentApi(this);
            myApi.getReqleave(session.getTargetUrlBase(),
                    para,
                    session.getAccessToken());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Registers the activity with the app and sets the layout before initPage, because bindViews
     * looks up views in that layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.activity_new_leave_agent_my_detail);
        initPage();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    /**
     * Requests a download token for one attachment. A click while any request's dialog is showing
     * is ignored, so only one request is in flight from here.
     */
    protected void downloadAttachment(String file_key){
        // file_key: 1, 2, 3, go_abroad_file
        if(progressDialog.isShowing()) return;
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject para = new JSONObject();

            // Until the detail reply has arrived, leaveEid is null, and org.json's put with a null
            // value leaves "eid" out of the request.
            para.put("eid", leaveEid);
            para.put("file_key", file_key);  // 附件編號, 範圍為1,2,3 或 go_abroad_file
            // The saved name comes from leaveData key "file" plus the key, or "go_abroad_file" itself.
            // For example, key "1" reads "file1", and only the text after its last slash is kept.
            String fileKey = file_key.equals("go_abroad_file") ? file_key : String.format("file%s", file_key);
            String filepath = leaveData.optString(fileKey);
            downloadFileName = filepath.substring(filepath.lastIndexOf("/") + 1);
            para.put("angular", "1");
            LeaveAgentApi myApi = new LeaveAgentApi(this);
            myApi.getReqleaveDownload(session.getTargetUrlBase(),
                    para,
                    session.getAccessToken());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Sends method "applyrevoke" with the reason. The reply returns under the "setDel" name, like
     * submitCancel.
     */
    protected void submitRevoke(int id, String reason){
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("method", "applyrevoke");
            para.put("id", id);
            para.put("revoke_apply_reason", reason);
            para.put("angular", "1");
            LeaveAgentApi myApi = new LeaveAgentApi(this);
            myApi.updateReqleave("setDel", session.getTargetUrlBase(),
                    para,
                    session.getAccessToken());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Unlike submitRevoke, this sends no method key; it sets cancelMode "1" with the same reason
     * field.
     */
    protected void submitCancel(int id, String reason){
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("id", id);
            para.put("cancelMode", "1");
            para.put("revoke_apply_reason", reason);
            para.put("angular", "1");
            LeaveAgentApi myApi = new LeaveAgentApi(this);
            myApi.updateReqleave("setDel", session.getTargetUrlBase(),
                    para,
                    session.getAccessToken());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Dispatches every reply by api name after dismissing the shared progress dialog. A
     * JSONException from a get call here propagates to the caller.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onSuccess(JSONArray jsonArray, String apiName, JSONObject extra) throws JSONException {
        // 讀取異步回傳
        AppLog.debug(simpleName, "ApiName = " + apiName + " para = " + jsonArray + " extra = " + extra);
        progressDialog.dismiss();
        switch(apiName) {
            // An empty reply array leaves leaveEid null and the approver text unchanged.
            case "getReqleave":
                //get doc info from here
                if(jsonArray.length() == 0)
                    return;
                JSONObject fold = jsonArray.getJSONObject(0);
                String catagory = "";
                String catagoryDesc = "";
                String memo = "";
                leaveEid = fold.has("eid")? fold.getString("eid"):"";
                // getJSONArray throws if "approve_flow" is missing, so the approver text is not
                // set.
                JSONArray leave_mutiple_status = fold.getJSONArray("approve_flow");

                // The loop stops at the first step whose result is "0" or "2"; otherwise it ends
                // on the last step. For example, results "1", "0", "0" show the second step. An
                // empty flow shows empty names.
                for(int i =0; i< leave_mutiple_status.length(); i++){
                    JSONObject current_status = leave_mutiple_status.getJSONObject(i);
                    catagory = current_status.getString("pos_desc");
                    catagoryDesc = current_status.getString("result_desc");
                    memo = current_status.getString("memo");
                    String req_s = current_status.getString("result");
                    if(req_s.equals("0") || req_s.equals("2")) {  // 這裡只需要當前狀態
                        break;
                    }
                }
                categoryText.setText(String.format("簽核人員 %s %s\n%s", catagory, catagoryDesc, memo));
                break;
            case "getComp": {
                if (jsonArray.length() > 0) {
                    // Old rows are cleared before refilling, so a repeated reply does not
                    // duplicate them. An empty reply keeps whatever is already there.
                    compLayout.removeAllViews();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.optJSONObject(i);
                        String classify_name = item.optString("classify_name");
                        String reason = item.optString("reason");
                        String used_day = item.optString("used_day", "0");
                        String used_hour = item.optString("used_hour", "0");
                        String used_min = item.optString("used_min", "0");
                        LinearLayout layoutCompItem = (LinearLayout) inflater.inflate(R.layout.item_leave_agent_detail_comp, null);
                        AlleTextView tvTitle = layoutCompItem.findViewById(R.id.tv_title);
                        AlleTextView tvName = layoutCompItem.findViewById(R.id.tv_name);
                        AlleTextView tvReason = layoutCompItem.findViewById(R.id.tv_reason);
                        AlleTextView tvTime = layoutCompItem.findViewById(R.id.tv_time);

                        // Only the first row shows the title; INVISIBLE rather than GONE keeps the
                        // later rows aligned with it.
                        if (i != 0) {
                            tvTitle.setVisibility(View.INVISIBLE);
                        }
                        tvName.setText(classify_name);
                        tvReason.setText(String.format("原因：%s", reason));

                        // Zero parts are left out, so "0", "2", "30" gives "合計2時30分". Unlike the
                        // main summary, all zeros still show a bare "合計".
                        String timeStr = String.format("合計%s%s%s",
                                used_day.equals("0") ? "" : used_day + "日",
                                used_hour.equals("0") ? "" : used_hour + "時",
                                used_min.equals("0") ? "" : used_min + "分");

                        tvTime.setText(timeStr);

                        compLayout.addView(layoutCompItem);
                    }
                }
                break;
            }
            case "getReqleaveDownload":
                // With no "uuid" in the extra, the URL ends at the service path.
                String uuid = extra.has("uuid") ? extra.getString("uuid"):"";
                String finalUrl = session.getTargetUrlBase() + "/oauth_download/service/binary/" + uuid;
                downloadFile(finalUrl, downloadFileName);
                break;
            case "setDel":
                // Success is a first item whose "value" is above 0; it shows a toast and then
                // closes the screen through onCancel. Any other reply gives no message.
                JSONObject item = jsonArray.optJSONObject(0);
                if(item != null) {
                    if(item.optInt("value", 0) > 0) {
                        Toast.makeText(this, "申請註銷成功", Toast.LENGTH_SHORT).show();
                        this.onCancel();
                    }
                }
                break;
        }
    }
}
