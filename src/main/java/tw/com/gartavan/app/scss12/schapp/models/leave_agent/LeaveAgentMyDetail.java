/*
 * Shows the detail of one of the user's own leave requests, passed in as JSON in the "data" intent
 * extra, and lets the user download its attachments. onCreate runs initScreen, which reads the
 * extras, binds views, adds the toolbar fragment, fills the screen from the JSON in bindDetail and
 * wires the attachment clicks. bindDetail also calls requestLeaveDetail, whose "getReqleave" reply
 * in onSuccess sets the approval text and leaveEid, the id that later download requests send. A
 * click on an attachment stores its shown name in selectedFileName and requests a download; the
 * "getReqleaveDownload" reply builds a URL for FileDownloader, and onDownloadComplete opens the
 * saved file. The one progressDialog covers every API call and also acts as the busy flag that
 * requestFileDownload checks.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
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

import app.callback.ApiCallback;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import app.api.LeaveAgentApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.ActionListener;
import app.core.SchoolApp;
import app.core.AppLog;
import app.core.ToolbarFragment;

import app.model.AccountData;

import app.data.AccountRepository;

import app.base.NetworkStatusActivity;

import app.util.DateTools;

public class LeaveAgentMyDetail extends NetworkStatusActivity implements ApiCallback, ActionListener, DownloadCallback {
    /**
     * Short class name for log tags, taken as the text after the last dot of the full class name.
     */
    private final String simpleName = getClass().getName().substring(getClass().getName().lastIndexOf(".")+1);

    private ImageView accountImg;
    private AlleTextView positionText;
    private AlleTextView nameText;
    private AlleTextView sexText;
    private AlleTextView classNameText;
    private AlleTextView typeText;
    private AlleTextView totalText;
    private AlleTextView timeText;
    private AlleTextView reasonTitleText;
    private AlleTextView reasonText;
    private AlleTextView placeTitleText;
    private AlleTextView placeText;
    private AlleTextView altText1;
    private AlleTextView altNameText;
    private AlleTextView altText2;
    private AlleTextView altText;
    private AlleTextView holdText1;
    private AlleTextView holdNameText;
    private AlleTextView holdText2;
    private AlleTextView supplyTitleText;
    private AlleTextView supplyText;
    private AlleTextView memoTitleText;
    private AlleTextView memoText;
    private AlleTextView catagoryText;
    private LinearLayout applicationLinear;
    private CardView cardView1;
    private CardView cardView2;
    private LinearLayout file1Layout;
    AlleTextView file1Text;
    private LinearLayout file2Layout;
    AlleTextView file2Text;
    private LinearLayout file3Layout;
    AlleTextView file3Text;

    private ProgressDialog progressDialog;

    private AccountData user;
    private SchoolApp session;
    /**
     * Starts as an empty object so that bindDetail falls back to its defaults if the extra cannot
     * be parsed.
     */
    private JSONObject requestJson = new JSONObject();
    /**
     * Set from the "fromToday" extra; when true, the position and teacher name are shown in
     * classNameText, otherwise that view is blanked.
     */
    private boolean fromToday = false;
    /**
     * Filled only by the "getReqleave" reply and sent as "eid" in each download request, so
     * downloads depend on that reply having arrived.
     */
    private String leaveEid;
    private final HashMap<String, String> fileNames = new HashMap<>();
    /**
     * Card background colors picked by the request's classify number modulo the table length, 33
     * entries; for example 17 maps to index 17 and 40 to index 7. Some colors appear more than
     * once, so different classify numbers can share a color.
     */
    private final String[] cardColors = {"#24BB9D", "#8186E2", "#474b90", "#D1475C", "#88b266",
            "#88b266", "#82EEE0","#CCCCFF", "#89B1B1", "#78ADD8", "#EA95BB", "#9BB957", "#88b2d2",
            "#C9B16B", "#73bdff", "#FD7C6A", "#9F95DB", "#FFBB2F", "#73bdff", "#88b266", "#474b90",
            "#88b266", "#FD7C6A", "#666699", "#4B7272", "#E270A4", "#637832", "#81613D", "#2D5A88",
            "#6666CC", "#FFBB2F", "#CC66FF", "#FF9E1C"};
    /**
     * Shown name of the attachment last clicked; setupFileClicks writes it before each download
     * request and openFile passes it to FileDownloader.
     */
    private String selectedFileName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.activity_leave_agent_my_detail);
        initScreen();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Parses the "data" extra into requestJson; on a JSONException the error is only printed and
     * requestJson stays as it was.
     */
    private void readIntentData() {
        final Intent intent = getIntent();
        final String data = intent.getStringExtra("data");
        fromToday = intent.getBooleanExtra("fromToday", false);
        AppLog.log(simpleName, "data = " + data);
        try {
            requestJson = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters: readIntentData must fill requestJson and bindViews must find the views before
     * bindDetail reads both. The progress dialog is created first because bindDetail starts a
     * request that shows it.
     */
    private void initScreen() {
        this.session = SchoolApp.getInstance();
        user = AccountRepository.getInstance(this).getAccount();
        progressDialog = new ProgressDialog(this);
        readIntentData();
        bindViews();
        showTitleFragment();
        bindDetail();
        setupFileClicks();

        // The header fields are in a try block, so a failure here is printed and the rest of the
        // screen stays as bound.
        try {
            positionText.setText(user.getPosname() == null ? "" : user.getPosname());
            nameText.setText(user.getName() == null ? "" : user.getName());

            final String picurl;
            String imgurl = user.getPic();
            // An empty picture path skips the image load and leaves the layout's image; otherwise
            // the relative path is appended to the server base URL, and Glide shows the default
            // account icon if the load fails.
            if (!"".equals(imgurl)) {
                picurl = session.getTargetUrlBase() + imgurl;
                AppLog.log(simpleName, "picurl = " + picurl);
                Glide.with(this).load(picurl).error(R.drawable.icon_account_default).into(accountImg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the built URL to FileDownloader with the clicked file's shown name; this activity is
     * passed as context and receives onDownloadComplete as the DownloadCallback.
     */
    private void openFile(String url) {
        AppLog.log(simpleName, "file url = " + url);
        FileDownloader.download(this, url, selectedFileName);
    }

    /**
     * Reads each field only if its key is present, defaulting to an empty string, or to "0" for
     * the three duration parts, then hides the sections with no data and fills the rest. It also
     * starts the approval flow request, whose reply arrives later in onSuccess.
     */
    private void bindDetail() {
        final String id = requestJson.has("id") ? requestJson.optString("id") : "";
        final String catagoryDesc = requestJson.has("catagory_desc") ? requestJson.optString("catagory_desc") : "";
        final String reqStatus = requestJson.has("req_status") ? requestJson.optString("req_status") : "";
        final String posName = requestJson.has("posname") ? requestJson.optString("posname") : "";
        final String teaName = requestJson.has("teaname") ? requestJson.optString("teaname") : "";
        String reqclassifyName = requestJson.has("reqclassify_name") ? requestJson.optString("reqclassify_name") : "";
        final String reqclassifyNo = requestJson.has("reqclassify_no") ? requestJson.optString("reqclassify_no") : "";
        final String c14 = requestJson.has("c14") ? requestJson.optString("c14") : "";
        final String reqStart = requestJson.has("req_start") ? requestJson.optString("req_start") : "";
        final String reqEnd = requestJson.has("req_end") ? requestJson.optString("req_end") : "";
        final String reqReason = requestJson.has("req_reason") ? requestJson.optString("req_reason") : "";
        final String reqPlace = requestJson.has("req_place") ? requestJson.optString("req_place") : "";
        final String altDeptName = requestJson.has("alt_dept_name") ? requestJson.optString("alt_dept_name") : "";
        final String altName = requestJson.has("req_alt_name") ? requestJson.optString("req_alt_name") : "";
        final String reqSupply = requestJson.has("req_supply") ? requestJson.optString("req_supply") : "";
        final String holdDeptName = requestJson.has("hold_dept_name") ? requestJson.optString("hold_dept_name") : "";
        final String holdName = requestJson.has("req_hold_name") ? requestJson.optString("req_hold_name") : "";
        final String reqSupplyTxt = requestJson.has("req_supply_txt") ? requestJson.optString("req_supply_txt") : "";
        final String reqMemo = requestJson.has("req_memo") ? requestJson.optString("req_memo") : "";
        final String totalDay = requestJson.has("req_total_day") ? requestJson.optString("req_total_day") : "0";
        final String totalHour = requestJson.has("req_total_hour") ? requestJson.optString("req_total_hour") : "0";
        final String totalMin = requestJson.has("req_total_min") ? requestJson.optString("req_total_min") : "0";
        final String file1 = requestJson.has("file1") ? requestJson.optString("file1") : "";
        final String file2 = requestJson.has("file2") ? requestJson.optString("file2") : "";
        final String file3 = requestJson.has("file3") ? requestJson.optString("file3") : "";

        // The request is sent before the views are filled, so the progress dialog stays up while
        // the remote approval data loads.
        requestLeaveDetail(id);

        // Builds the duration label from nonzero parts only; for example day "1", hour "0", minute
        // "30" gives "合計1日30分", and all three "0" gives an empty label.
        String timeCount = "合計";
        if (!totalDay.equals("0"))timeCount = timeCount.concat(String.format("%s日", totalDay));
        if (!totalHour.equals("0"))timeCount = timeCount.concat(String.format("%s時", totalHour));
        if (!totalMin.equals("0"))timeCount = timeCount.concat(String.format("%s分", totalMin));
        if (totalDay.equals("0") && totalHour.equals("0") && totalMin.equals("0"))timeCount = "";
        // The nested if/else pair binds to the inner if: only for classify number "1", c14 "2"
        // appends the domestic-travel string, "1" appends the foreign-travel string, and any other
        // c14 leaves the name as is.
        if (reqclassifyNo.equals("1")) //國內國外出差
            if (c14.equals("2")) //國內
                reqclassifyName = reqclassifyName.concat(getString(R.string.leave_agent_dimestic_travel2));
            else if (c14.equals("1")) //國外
                reqclassifyName = reqclassifyName.concat(getString(R.string.leave_agent_foreign_travel2));

        String time;
        // The first eight characters of start and end are compared; when they match, the end is
        // shown as time only ("HH:mm"), otherwise both ends carry the full "yyyy-MM-dd(E)HH:mm"
        // pattern.
        if (reqStart.substring(0, 8).equals(reqEnd.substring(0, 8)))
            time = String.format("%s ~ %s", DateTools.formatPattern(reqStart, true, "yyyy-MM-dd(E)HH:mm"), DateTools.formatPattern(reqEnd, true, "HH:mm"));
        else
            time = String.format("%s ~ %s", DateTools.formatPattern(reqStart, true, "yyyy-MM-dd(E)HH:mm"), DateTools.formatPattern(reqEnd, true, "yyyy-MM-dd(E)HH:mm"));

        if (reqReason.equals("")) {
            reasonTitleText.setVisibility(View.GONE);
            reasonText.setVisibility(View.GONE);
        }

        if (reqPlace.equals("")) {
            placeTitleText.setVisibility(View.GONE);
            placeText.setVisibility(View.GONE);
        }

        // The substitute line is hidden only when both department and name are empty; if one is
        // present the line shows with a space joining the two.
        if (altDeptName.equals("") && altName.equals("")) {
            altText1.setVisibility(View.GONE);
            altText2.setVisibility(View.GONE);
            altNameText.setVisibility(View.GONE);
        }

        // An empty req_supply hides the whole second card. Codes "0", "1" and "2" map to three
        // substitute-teaching labels, and any other code leaves altType empty while the card stays
        // visible.
        String altType = "";
        if (reqSupply.equals(""))
            cardView2.setVisibility(View.GONE);
        else
            switch (reqSupply) {
                case "0": altType = "公費代課";
                    break;
                case "1": altType = "自費代課";
                    break;
                case "2": altType = "不排代課";
                    break;
            }

        if (holdDeptName.equals("") && holdName.equals("")) {
            holdText1.setVisibility(View.GONE);
            holdText2.setVisibility(View.GONE);
            holdNameText.setVisibility(View.GONE);
        }

        if (reqSupplyTxt.equals("")) {
            supplyTitleText.setVisibility(View.GONE);
            supplyText.setVisibility(View.GONE);
        }

        // The memo is hidden when empty and also always for classify number "17", even if a memo
        // exists.
        if (reqMemo.equals("") || reqclassifyNo.equals("17")) {
            memoTitleText.setVisibility(View.GONE);
            memoText.setVisibility(View.GONE);
        }

        // Colors the approval text: statuses "2", "3" and "-9" get the second color, while "1",
        // "9", "-1", "-2" and any other value get the first.
        switch (reqStatus) {
            case "1":
                catagoryText.setTextColor(Color.parseColor("#329cc3"));
                break;
            case "9":
                catagoryText.setTextColor(Color.parseColor("#329cc3"));
                break;
            case "-1":
                catagoryText.setTextColor(Color.parseColor("#329cc3"));
                break;
            case "-2":
                catagoryText.setTextColor(Color.parseColor("#329cc3"));
                break;
            case "2":
                catagoryText.setTextColor(Color.parseColor("#ff6969"));
                break;
            case "3":
                catagoryText.setTextColor(Color.parseColor("#ff6969"));
                break;
            case "-9":
                catagoryText.setTextColor(Color.parseColor("#ff6969"));
                break;
            default:
                catagoryText.setTextColor(Color.parseColor("#329cc3"));
        }

        // Each attachment slot works the same way: an empty path hides its row; otherwise the
        // label is the last path segment with its first 18 characters dropped, underlined, and the
        // text after the last dot of the whole path is stored in fileNames under the slot key "1",
        // "2" or "3".
        SpannableString spanText1 = null;
        if (file1.equals("")) {
            file1Layout.setVisibility(View.GONE);
        } else {
            //下面語法是想找出檔名
            String[] path = file1.split("/");
            spanText1 = new SpannableString(path[path.length - 1].substring(18));
            spanText1.setSpan(new UnderlineSpan(), 0, spanText1.length(), 0);
            String[] fileType = file1.split("\\.");
            fileNames.put("1", fileType[fileType.length - 1]);
        }
        SpannableString spanText2 = null;
        if (file2.equals("")) {
            file2Layout.setVisibility(View.GONE);
        } else {
            String[] path = file2.split("/");
            spanText2 = new SpannableString(path[path.length - 1].substring(18));
            spanText2.setSpan(new UnderlineSpan(), 0, spanText2.length(), 0);
            String[] fileType = file2.split("\\.");
            fileNames.put("2", fileType[fileType.length - 1]);
        }
        SpannableString spanText3 = null;
        if (file3.equals("")) {
            file3Layout.setVisibility(View.GONE);
        } else {
            String[] path = file3.split("/");
            spanText3 = new SpannableString(path[path.length - 1].substring(18));
            spanText3.setSpan(new UnderlineSpan(), 0, spanText3.length(), 0);
            String[] fileType = file3.split("\\.");
            fileNames.put("3", fileType[fileType.length - 1]);
        }

        // Position and teacher name are shown only when the screen was opened with fromToday set.
        if (fromToday)
            classNameText.setText(String.format("%s %s", posName, teaName));
        else
            classNameText.setText("");
        // The classify number is parsed as an integer and reduced modulo the table length to pick
        // the card color.
        cardView1.setCardBackgroundColor(Color.parseColor(cardColors[Integer.parseInt(reqclassifyNo) % cardColors.length]));
        typeText.setText(reqclassifyName);
        totalText.setText(timeCount);
        timeText.setText(time);
        reasonText.setText(reqReason);
        placeText.setText(reqPlace);
        altNameText.setText(String.format("%s %s", altDeptName, altName));
        altText.setText(altType);
        holdNameText.setText(String.format("%s %s", holdDeptName, holdName));
        supplyText.setText(reqSupplyTxt);
        memoText.setText(reqMemo);
        // Hidden slots keep a null span, so their text views are set to no text.
        file1Text.setText(spanText1);
        file2Text.setText(spanText2);
        file3Text.setText(spanText3);
    }

    /**
     * Looks up every view from activity_leave_agent_my_detail; must run before bindDetail and
     * setupFileClicks, which use these fields.
     */
    private void bindViews() {
        accountImg = findViewById(R.id.accountImg);
        positionText = (AlleTextView)findViewById(R.id.positionText);
        nameText = (AlleTextView)findViewById(R.id.nameText);
        sexText = (AlleTextView)findViewById(R.id.sexText);
        applicationLinear = (LinearLayout)findViewById(R.id.applicationLinear);
        classNameText = (AlleTextView)findViewById(R.id.classNameText);
        cardView1 = (CardView)findViewById(R.id.cardView1);
        typeText = (AlleTextView)findViewById(R.id.typeText);
        totalText = (AlleTextView)findViewById(R.id.total);
        timeText = (AlleTextView)findViewById(R.id.timeText);
        reasonTitleText = (AlleTextView)findViewById(R.id.reason_titleText);
        reasonText = (AlleTextView)findViewById(R.id.reasonText);
        placeTitleText = (AlleTextView)findViewById(R.id.place_titleText);
        placeText = (AlleTextView)findViewById(R.id.placeText);
        altText1 = (AlleTextView)findViewById(R.id.altText1);
        altNameText = (AlleTextView)findViewById(R.id.altNameText);
        altText2 = (AlleTextView)findViewById(R.id.altText2);
        cardView2 = (CardView)findViewById(R.id.cardView2);
        altText = (AlleTextView)findViewById(R.id.altText);
        holdText1 = (AlleTextView)findViewById(R.id.holdText1);
        holdNameText = (AlleTextView)findViewById(R.id.holdNameText);
        holdText2 = (AlleTextView)findViewById(R.id.holdText2);
        supplyTitleText = (AlleTextView)findViewById(R.id.supply_titleText);
        supplyText = (AlleTextView)findViewById(R.id.supplyText);
        memoTitleText = (AlleTextView)findViewById(R.id.memo_titleText);
        memoText = (AlleTextView)findViewById(R.id.memoText);
        file1Layout = (LinearLayout)findViewById(R.id.file1Layout);
        file1Text = (AlleTextView)findViewById(R.id.file1Text);
        file2Layout = (LinearLayout)findViewById(R.id.file2Layout);
        file2Text = (AlleTextView)findViewById(R.id.file2Text);
        file3Layout = (LinearLayout)findViewById(R.id.file3Layout);
        file3Text = (AlleTextView)findViewById(R.id.file3Text);
        catagoryText = (AlleTextView)findViewById(R.id.catagoryText);
    }

    /**
     * One listener serves all three attachment rows and tells them apart by view id; each branch
     * records the row's shown name and requests download with its slot key, the same key
     * bindDetail used.
     */
    private void setupFileClicks() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final int id = view.getId();
                switch (id) {
                    case R.id.file1Layout:
                        selectedFileName = file1Text.getText().toString();
                        requestFileDownload("1");
                        break;
                    case R.id.file2Layout:
                        selectedFileName = file2Text.getText().toString();
                        requestFileDownload("2");
                        break;
                    case R.id.file3Layout:
                        selectedFileName = file3Text.getText().toString();
                        requestFileDownload("3");
                        break;
                }
            }
        };

        file1Layout.setOnClickListener(listener);
        file2Layout.setOnClickListener(listener);
        file3Layout.setOnClickListener(listener);
    }

    /**
     * Adds the toolbar fragment to modeltopLayout, or replaces the one already there, so only one
     * toolbar is attached; commitAllowingStateLoss lets the commit go through even after the state
     * has been saved.
     */
    private void showTitleFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();
        Fragment f = fm.findFragmentById(R.id.modeltopLayout);
        String title = getString(R.string.leave_agent_title);
        if (f == null) {
            tx.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 1));
            tx.commitAllowingStateLoss();
        } else {
            tx.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 1));
            tx.commitAllowingStateLoss();
        }
    }

    @Override
    public void onReset2() {
    }

    /**
     * The ActionListener cancel action closes this screen.
     */
    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onConfirm() {
    }

    /**
     * Every reply first dismisses the shared progress dialog, then is dispatched by API name;
     * names other than the two handled are ignored after logging.
     */
    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra) throws JSONException {
        AppLog.log(simpleName, "ApiName = " + apiName + " para = " + para + " extra = " + extra);
        progressDialog.dismiss();
        switch(apiName) {
            case "getReqleave":
                // An empty result array leaves catagoryText and leaveEid unchanged, so downloads
                // then send a null eid.
                if(para.length() != 0){
                    JSONObject results = para.getJSONObject(0);
                    leaveEid = results.has("eid")?results.getString("eid"): "";
                    JSONArray approveArr = results.getJSONArray("approve_flow");

                    String posDesc="";
                    String resultDesc = "", memo = "";

                    // Walks the approval steps in order, keeping the latest step's values, and
                    // stops at the first step whose result is "0" or "2", so that step is shown;
                    // if none matches, the last step is shown. An empty flow shows the label with
                    // empty parts.
                    for(int i=0; i<approveArr.length(); i++){
                        JSONObject step = approveArr.getJSONObject(i);
                        posDesc = step.getString("pos_desc");
                        resultDesc = step.getString("result_desc");
                        memo = step.getString("memo");

                        String result = step.getString("result");
                        if(result.equals("0") || result.equals("2"))break;
                    }
                    // The approval text puts position and result on the first line and the step's
                    // memo on the second.
                    catagoryText.setText(String.format("簽核人員 %s %s\n%s", posDesc, resultDesc, memo));
                }
            break;
            case "getReqleaveDownload":
                String downloadUUID = extra.has("uuid")? extra.getString("uuid") :"";
                // The download URL is the base URL plus a fixed binary path and the
                // uuid from extra; a missing uuid gives a URL ending in the bare path.
                final String downloadURL = session.getTargetUrlBase() + "/oauth_download/service/binary/" + downloadUUID;
                openFile(downloadURL);
            break;
        }
    }

    /**
     * Shows the server message, or a generic error string when there is none, in a dialog. The
     * text after the first colon is kept, and a message with no colon is shown whole because
     * indexOf gives -1 and the cut starts at 0. Any exception here is only printed.
     */
    @Override
    public void onFailure(JSONObject result, String apiName) {
        try {
            progressDialog.dismiss();
            String message = result.has("message")?result.getString("message"):getString(R.string.unkoown_error);
            message = message.substring(message.indexOf(":")+1);
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(message).setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the loading dialog, then asks for the approval flow of one request; the reply comes
     * back through onSuccess or onFailure, which dismiss the dialog.
     */
    protected void requestLeaveDetail(String reqleaveId){
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        try{
            JSONObject params = new JSONObject();
            params.put("reqleave_id", reqleaveId);
            new LeaveAgentApi(this).getReqleave(session.getTargetUrlBase(), params, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at once while the dialog is showing, so a click during the detail load or another
     * download is dropped, though the click has already changed selectedFileName. The slot key is
     * sent as "file_key" with the request's eid.
     */
    protected void requestFileDownload(String type){
        if(progressDialog.isShowing())return;
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try{
            final JSONObject params = new JSONObject();
            params.put("eid", leaveEid);
            params.put("file_key", type);
            new LeaveAgentApi(this).getReqleaveDownload(session.getTargetUrlBase(), params, session.getAccessToken());
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Switches to the main thread before showing the toast and opening the file. On Android Q and
     * later the path is parsed as a Uri and opened through FilePicker.openUri; on older versions
     * it is turned into a File, and an IOException there is only printed.
     */
    @Override
    public void onDownloadComplete(final JSONObject results, final String path) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(LeaveAgentMyDetail.this, "下載完成", Toast.LENGTH_LONG).show();
                AppLog.log(simpleName, "path = " + path);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    final Uri uri = Uri.parse(path);
                    FilePicker.openUri(LeaveAgentMyDetail.this, uri);
                } else {
                    try {
                        File file = FilePicker.fileFromPath(path);
                        FilePicker.openFile(LeaveAgentMyDetail.this, file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
