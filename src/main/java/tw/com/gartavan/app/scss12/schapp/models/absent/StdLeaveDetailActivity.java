/*
 * Shows one student leave record, passed in as a JSON string in the intent extra "data", and lets
 * the user delete it or send it for approval through AbsentApi. onCreate runs initData, which
 * loads account, signer and module-permission data, parses the intent, adds the toolbar, finds
 * views, wires the buttons and finally calls bindData to fill the views. bindData needs findViews
 * to have run first and absentData to be parsed. The network calls pass this activity as the
 * callback, so replies come back to onSuccess or onFailure by API name. Each success path ends in
 * onCancel, which finishes the screen.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.makeramen.roundedimageview.RoundedImageView;

import files.FilePicker;

import app.api.AbsentApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.color.ColorMapper;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.CourseCache;
import app.data.ModuleAuthStore;
import app.data.StudentStore;
import app.model.AccountData;
import app.model.BaseClassInfo;
import app.model.StudentInfo;
import app.util.DateTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.FullScreenPicDialog;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;
import tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader;

public class StdLeaveDetailActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
    /**
     * Simple class name used as the log tag: everything after the last dot of the full name, e.g.
     * "a.b.StdLeaveDetailActivity" gives "StdLeaveDetailActivity".
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    private AlleTextView clsText, noText, nameText, sexText,
            groupText, lessonText,
            countText, applyText,
            statusText, libText, memoText, rejectReasonText;
    private RoundedImageView photoImage;
    private ImageView picImage;

    private CardView libLayout;

    /**
     * bindData hides both buttons first and then shows only sendBtn when the permission checks
     * pass.
     */
    private LinearLayout confirmBtn, sendBtn;

    private LayoutInflater inflater;

    private LinearLayout dateLayout, rejectLayout;;

    /**
     * Student id read from the "stdid" key of the record, or 0 if absent; bindData looks the
     * student up by it and uses it to load the photo.
     */
    private int stdId;
    private AccountData userInfo;
    /**
     * Value stored under the "web-absent" module key; when it equals "4", the delete button is
     * shown for any record that is not cancelled.
     */
    private String webApiPath;

    /**
     * The leave record parsed from the intent; every label on the screen and both button actions
     * read their values from it.
     */
    private JSONObject absentData;

    private boolean editable;// 可編輯
    private FilePicker filePicker;

    /**
     * Class info of the logged-in account; bindData compares its class id with the student's
     * grade+class key to decide whether to show the delete button.
     */
    private BaseClassInfo signer;
    private RelativeLayout stdLayout;

    private ImageTools imageTools;

    private SchoolApp session;

    /**
     * Stays null when the record has no "stdname", or when StudentStore has no match; the
     * permission check then skips the class-based branch.
     */
    private StudentInfo student;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = SchoolApp.getInstance();
        session.registerActivity(this);

        this.setContentView( R.layout.models_absent_std_leave_detail );
        initData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }else{
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Order matters: loadWebApiPath, readIntentData and findViews must all run before bindData,
     * which reads webApiPath, absentData and the view fields.
     */
    private void initData() {
        filePicker = new FilePicker(this);
        imageTools = new ImageTools(this);

        userInfo = AccountRepository.getInstance(this).getAccount();
        inflater = LayoutInflater.from(this);

        signer = AccountRepository.getInstance(this).getClassInfo(this);

        loadWebApiPath();

        readIntentData();

        showTopFragment("學生請假");

        findViews();
        setListeners();

        bindData();
    }

    private void loadWebApiPath() {
        ModuleAuthStore authStore = ModuleAuthStore.getInstance(this);
        webApiPath = authStore.getAuth("web-absent");
    }

    /**
     * Fills the screen from absentData in four steps: the student header (or the group text), the
     * status label and its color, the date rows, and the optional picture, then decides button
     * visibility.
     */
    private void bindData() {
        AppLog.log(tag, "abs = " + absentData);
        String stdname = absentData.optString("stdname");
        // An empty "stdname" means no single student: the student header and day count are hidden
        // and the group text is shown instead.
        if(stdname.isEmpty()){
            stdLayout.setVisibility(View.GONE);
            groupText.setVisibility(View.VISIBLE);
            countText.setVisibility(View.GONE);
        }else{

            student = StudentStore.getInstance(this)
                    .findById(stdId);

            // Returning here leaves every later field unset, so status, dates, memo and buttons
            // are never filled when the student is unknown.
            if(student == null) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.error)
                        .setMessage("找不到學生資料")
                        .setPositiveButton(R.string.confirm, null)
                        .show();

                return;
            }

            PersonalPhotoLoader.showStudentPhoto(photoImage, null, stdId);
            String year = student.getGrade();
            String sem = student.getClassNo();
            // Class key is grade followed by class number, e.g. "3" + "05" = "305"; the same key
            // is compared with the signer's class id further down.
            String ckey = year.concat(sem);
            BaseClassInfo course = CourseCache.getInstance(this).findByName(ckey);
            if(course!=null) clsText.setText(course.getClassName());
            String stdNo = String.format("%s號", student.getSeatNo());
            noText.setText(stdNo);
            nameText.setText(student.getName());
            // Sex code "1" maps to 男 (blue text); any other value maps to 女 (pink text).
            String std_sex = String.format("%s",
                    student.getSex().equals("1") ? "男" : "女");
            sexText.setText(std_sex);
            if(std_sex.equals("男")){
                sexText.setTextColor(Color.parseColor("#0375d6"));
            }else{
                sexText.setTextColor(Color.parseColor("#ea8bb0"));
            }
        }

        String del = absentData.optString("del");
        final String statusLabel;

        String state = absentData.optString("sign_status");

        String status = absentData.optString("last_history");
        String libId = absentData.optString("abslib");
        String libName = absentData.optString("abslibname");

        JSONArray dateAry = new JSONArray();
        // If "aldate_ary" is missing or is not an array, the exception is only printed and dateAry
        // stays empty, so the plain "aldate" text is shown instead.
        try {
            dateAry = absentData.getJSONArray("aldate_ary");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String lsnMemo = absentData.optString("lsnmemo");
        String picUrl  = absentData.optString("file1");

        String conPosName = absentData.optString("con_pos_name");
        String conUserName = absentData.optString("con_username");
        String time 	   = DateTools.formatWithPattern(absentData.optString("con_time"), false, "9");
        String opEnv 	   = absentData.optString("op_env");

        // Example: position "導師", user "王", time "10:00", env "APP" gives "導師 王 於10:00由APP申請".
        final String applyLabel = String.format("%s %s 於%s由%s申請", conPosName, conUserName, time, opEnv);
        final int days = absentData.optInt("days");
        final int lsns = absentData.optInt("lsns");
        // Example: days 2 and lsns 7 give "2日(合計7節)"; missing keys give 0.
        final String countLabel = String.format("%d日(合計%d節)", days, lsns);

        // Hidden by default; only the returned state ("2") makes the reject reason visible again.
        rejectLayout.setVisibility(View.GONE);

        // sign_status picks the label and color: "1" names the current signer, "2" and "9" name
        // the last signer, and any other value shows "last_history" as is, with the text color
        // left unchanged.
        switch( state ) {
            case "1" :
                statusLabel = String.format("%s %s簽核中",
                        absentData.optString("curr_sign_posname"),
                        absentData.optString("curr_sign_teaname"));
                statusText.setTextColor(Color.parseColor("#0ca000"));

                break;
            // A returned record also shows the signer's memo as the reject reason.
            case "2" :
                statusLabel = String.format("%s %s已退回",
                        absentData.optString("last_sign_posname"),
                        absentData.optString("last_sign_teaname"));
                String rejectReason = absentData.optString("sign_memo");
                rejectReasonText.setText(rejectReason);
                rejectLayout.setVisibility(View.VISIBLE);
                statusText.setTextColor(Color.parseColor("#f52a2a"));

                break;
            case "9" :
                statusLabel = String.format("%s %s已簽核",
                        absentData.optString("last_sign_posname"),
                        absentData.optString("last_sign_teaname"));
                statusText.setTextColor(Color.parseColor("#2f82b5"));
                break;
            default :
                statusLabel = status;
        }

        // A cancelled record ("del" equal to "1") overrides the status label with the canceller's
        // name and turns the text gray, whatever sign_status is.
        final String delLabel = "1".equals(del) ?
                String.format("%s %s已註銷",
                        absentData.optString("del_posname"),
                        absentData.optString("del_username")) :
                statusLabel;
        if("1".equals(del)){
            statusText.setTextColor(Color.parseColor("#a8a8a8"));
        }

        statusText.setText(delLabel);
        libText.setText(libName);
        // The card color is chosen from the leave-type code through ColorMapper and must be a
        // string Color.parseColor accepts, or parsing throws.
        final String lib_color_hex = ColorMapper.colorForCode(libId);
        libLayout.setCardBackgroundColor(Color.parseColor(lib_color_hex));

        countText.setText(countLabel);

        // 日期
        if(dateAry.length() > 0) {
            lessonText.setVisibility(View.GONE);
            // Cleared first so that only rows built from this record remain in the container.
            dateLayout.removeAllViews();

            try {
                // One inflated row per date entry: the date text plus an HTML line with "daylsn"
                // in darker gray and "actlsn" in lighter gray; a bad entry stops the loop and
                // leaves the rows already added.
                for (int i = 0; i < dateAry.length(); i++) {
                    JSONObject item =  dateAry.getJSONObject(i);
                    View v = inflater.inflate(R.layout.models_absent_date_list_item,null);
                    AlleTextView dateText = (AlleTextView)v.findViewById(R.id.dateText);
                    AlleTextView daylsnText = (AlleTextView)v.findViewById(R.id.daylsnText);

                    dateText.setText(item.optString("date"));
                    String date_output = item.optString("daylsn");
                    String lsnOutput = String.format("<font color=#777777>%s</font> <font color=#b7b7b7>%s</font>",
                            date_output, item.optString("actlsn"));
                    daylsnText.setText(Html.fromHtml(lsnOutput));

                    dateLayout.addView(v);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Fallback when no date array exists: each "|" in "aldate" becomes a line break, e.g.
            // "1/2|1/3" is shown as two lines.
            String aldate = absentData.optString("aldate");
            String output = aldate.replaceAll("\\|","\n");
            lessonText.setVisibility(View.VISIBLE);
            lessonText.setText(output);
        }

        memoText.setText(lsnMemo);
        // The picture view and its full-screen click handler are set only when "file1" is
        // non-empty; the full URL is that path appended to the session's base URL.
        if(!picUrl.equals("")){
            final String url = session.getTargetUrlBase().concat(picUrl);
            Glide.with(this)
                    .load(url)
                    .apply(new RequestOptions()
                            .override(session.getScreenWidth(), session.getScreenHeight()))
                    .into(picImage);

            picImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FullScreenPicDialog dialog = new FullScreenPicDialog(StdLeaveDetailActivity.this, url);
                    dialog.show();

                }
            });
        }

        applyText.setText(applyLabel);

        // Both buttons start hidden; the branches below only ever make sendBtn visible again.
        confirmBtn.setVisibility(View.GONE);
        sendBtn.setVisibility(View.GONE);

        // A cancelled record keeps both buttons hidden.
        if("1".equals(del)){     //已註銷

        } else {
            if (webApiPath.equals("4")) {        //權限1
                sendBtn.setVisibility(View.VISIBLE);
                if (state.equals("1")) {     //簽核中
                }
            } else if (signer != null && student != null) {        //權限2
                String course_key = student.getGrade().concat(student.getClassNo());
                if(course_key.equals(signer.getClassId())) { // 判斷簽核人
                    sendBtn.setVisibility(View.VISIBLE);
                    if (state.equals("1")) {     //簽核中
                    }
                }
            }
        }

    }

    /**
     * Asks for confirmation and, on confirm, sends the audit request for data_id; the sign
     * argument is not used in the request, and status only fills the message text.
     */
    private void showSignDialog(final int data_id, final String sign, String status){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.notice);
        builder.setMessage(getString(R.string.leave_agent_sure_to) + status + getString(R.string.leave_agent_this_leave));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                auditLeave(data_id);
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * Any parse failure is only printed, which leaves absentData null and stdId 0; editable
     * defaults to false when the extra is missing.
     */
    private void readIntentData() {
        try{
            String haystack = this.getIntent().getStringExtra("data");
            absentData = new JSONObject(haystack);
            stdId = absentData.optInt("stdid");
            editable = this.getIntent().getBooleanExtra("editable", false);
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    private void findViews() {
        stdLayout		= (RelativeLayout) findViewById(R.id.stdLayout);
        photoImage		= (RoundedImageView) findViewById(R.id.image);
        clsText         = (AlleTextView) findViewById(R.id.clsText);
        noText          = (AlleTextView) findViewById(R.id.noText);
        nameText        = (AlleTextView) findViewById(R.id.nameText);
        sexText         = (AlleTextView) findViewById(R.id.sexText);
        groupText		= (AlleTextView) findViewById(R.id.groupText);
        confirmBtn      = (LinearLayout) findViewById(R.id.confirmBtn);
        sendBtn         = (LinearLayout) findViewById(R.id.sendBtn);

        dateLayout		= (LinearLayout) findViewById(R.id.dateLayout);
        statusText      = (AlleTextView) findViewById(R.id.statusText);
        libLayout       = (CardView) findViewById(R.id.libLayout);
        libText         = (AlleTextView) findViewById(R.id.libText);
        memoText        = (AlleTextView) findViewById(R.id.memoText);
        applyText       = (AlleTextView) findViewById(R.id.applyText);
        picImage        = (ImageView) findViewById(R.id.pic);
        lessonText      = (AlleTextView) findViewById(R.id.lessonText);
        countText       = (AlleTextView) findViewById(R.id.countText);
        rejectReasonText = (AlleTextView) findViewById(R.id.rejectReasonText);
        rejectLayout    = (LinearLayout) findViewById(R.id.rejectLayout);
    }

    private void setListeners() {
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 刪除假單
                final String sdate = absentData.optString("sdate");
                // The prompt shows "sdate" formatted with pattern "7" followed by its weekday
                // label, e.g. a date plus its day name.
                String msg = String.format("確定要刪除 %s 的假單？",
                        DateTools.formatWithPattern(sdate, true, "7")
                                .concat(DateTools.weekdayLabel(sdate)));

                new AlertDialog.Builder(StdLeaveDetailActivity.this)
                        .setTitle(R.string.notice)
                        .setMessage(msg)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The record "id" is read when the user confirms, not when the
                                // dialog opens.
                                deleteLeave( absentData.optInt("id") );
                            }
                        })
                        .setNeutralButton(R.string.cancel, null)
                        .show();
            }
        });

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id is 0 if the record has no "id" key; the approval label from
                // R.string.classmgt_pass fills the dialog message.
                final int data_id = absentData.optInt("id");
                StdLeaveDetailActivity.this.showSignDialog(data_id, "1", getString(R.string.classmgt_pass));
            }
        });
    }

    /**
     * Adds the toolbar fragment on first use or replaces the existing one; commitAllowingStateLoss
     * lets the commit go through even after the state has been saved.
     */
    private void showTopFragment( final String title ) {
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if(fm.findFragmentById(R.id.modeltopLayout)==null) {
            ft.add(
                    R.id.modeltopLayout,
                    ToolbarFragment.newInstance(title, 4)
            );
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(
                    R.id.modeltopLayout,
                    ToolbarFragment.newInstance(title, 4)
            );
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Every exit path, including the back key, onReset2 and both API successes, goes through here.
     */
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

    /**
     * Sends {"id": id, "web": "1"} to the delete endpoint; its reply arrives in onSuccess under
     * "deleteAbs" or in onFailure.
     */
    protected void deleteLeave( int id ){
        try {
            JSONObject payload = new JSONObject();
            payload.put("id", id);
            payload.put("web", "1");

            new AbsentApi( this ).deleteAbs(
                    session.getTargetUrlBase(),
                    payload, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the server message, or a generic error string when the reply has no "message" key.
     */
    @Override
    public void onFailure(JSONObject jsonObject, String apiName) {
        try {
            String message  = jsonObject.has("message") ?
                    jsonObject.getString("message") :
                    getString(R.string.unkoown_error);
            // Keeps only the text after the first colon, e.g. "E01:資料錯誤" gives "資料錯誤"; with no
            // colon, indexOf gives -1 and the whole message is kept.
            int comma		= message.indexOf(":");
            String output	= message.substring(comma + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(output)
                    .setPositiveButton(R.string.confirm, null)
                    .show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends {"method": "auditleave", "id": data_id} through updateAbs; its reply is handled in
     * onSuccess under "updateAbs".
     */
    protected void auditLeave( int data_id ){
        try {
            JSONObject payload = new JSONObject();
            payload.put("method", "auditleave");
            payload.put("id", data_id);
            new AbsentApi(this).updateAbs(
                    session.getTargetUrlBase(),
                    payload, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches on the API name; a name matching neither case is only logged.
     */
    @Override
    public void onSuccess(JSONArray jsonArray, String apiName, JSONObject originJson) throws JSONException {
        AppLog.log(tag, "ApiName = " + apiName + " para = " + jsonArray);
        switch (apiName) {
            case "updateAbs":       //簽核時確認按鈕
                // A "value" above 0 in the first array element counts as success and closes the
                // screen; otherwise the response's "message" is shown and the screen stays open.
                int result = jsonArray.getJSONObject(0).getInt("value");
                if (result>0) {
                    Toast.makeText(this, "簽核成功", Toast.LENGTH_LONG).show();
                    onCancel();
                }else{
                    String msg = originJson.optString("message");
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.notice)
                            .setMessage(msg)
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                }
                break;
            // A delete reply that reaches this method always shows the success toast and closes
            // the screen, with no check of its contents.
            case "deleteAbs":       //註銷假單
                Toast.makeText(this, "註銷成功", Toast.LENGTH_LONG).show();
                onCancel();
                break;
        }
    }
}
