/*
 * Collects a teacher's leave request, either a new one or an existing one whose JSON arrives in
 * the "data" extra, and saves it as a draft or sends it. initData binds the views, draws the
 * defaults and fires the lookup requests. Every reply comes back through onSuccess, keyed by API
 * name, and onLoadStep counts them so fillForm can restore an edited request only after all
 * lookups are in. The shared params object holds the form state: pickers, tag taps, radio changes
 * and dates all write into it, applyLeaveRules shows or hides blocks from the chosen type's flags,
 * and checkOverlap asks the server for the per-day breakdown. Submitting runs submitForm's checks,
 * builds submitParams, uploads new attachments, fetches substitute lessons and only then inserts
 * or updates the request.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.android.flexbox.FlexboxLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import app.api.AppServiceApi;
import app.api.UploadService;
import app.api.LeaveAgentApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import config.AppConfig;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.DeptStore;
import app.data.TeacherCache;
import app.data.UserRoleCache;
import datepicker.DatePicker2;
import datepicker.DateSelectListener;
import files.FilePicker;
import com.zhy.view.flowlayout.FlowLayout;
import app.model.AccountData;
import app.model.PersonRecord;
import app.util.DateTools;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;

/**
 * Acts as its own callback target. ApiCallback brings every server reply into onSuccess or
 * onFailure, DateSelectListener brings DatePicker2 results into onDateSelected, and
 * ActionListener's onCancel closes the screen, which is also how a successful save ends.
 */
public class NewLeaveAgentApply2 extends NetworkStatusActivity implements ApiCallback,ActionListener, DateSelectListener {
    private AlleTextView trueDateTitle,leaveTypeText,leaveSubTypeText,workTimeText,leaveStartText
            ,leaveToEndText,leaveEndText,totalTimeText,remindText,roadToRestText
            ,trueDateText,altDeptText,altNameText,reasonText,abroadStartText
            ,abroadEndText,abroadAddFileText,holdDeptText,holdNameText,addFileText;
    AlleTextView compText;
    AlleTextView holdQuickText;
    AlleTextView altQuickText;
    private LinearLayout leaveTypeBlock,leaveSubTypeBlock,c14Block,compBlock,leaveStartBlock,leaveEndBlock;
    private LinearLayout trueDateBlock,trueDateRow,placeBlock,altDeptBlock,altNameBlock,reasonBlock,abroadBlock
            ,abroadStartBlock,abroadEndBlock,abroadFileBlock,holdDeptBlock,holdNameBlock,ctcBlock,supplyTxtBlock
            ,fileList,memoBlock;
    private CheckBox holidayCheck,lunchCheck,publicToRestCheck,publicToPayCheck,abroadDateCheck,turedateExtendCheck;
    private EditText publicToRestEdit,roadToRestEdit,placeEdit,reasonEdit,abroadCountryEdit,abroadConnectEdit,abroadMemoEdit,supplyTxtEdit,memoEdit;
    private RadioGroup allDayGroup;
    private RadioButton allDayRadio, amRadio, pmRadio, customRadio;
    private FlexboxLayout publicToRestFlex;
    private CardView saveCard,sendCard;
    private ImageView accountImage;
    private AlleTextView nameText,sexText,positionText,unitText;
    private TagFlowLayout c14Tags,abroadPlaceTags,ctcTags,reqSupplyTags;
    /**
     * Request code for the compensatory-leave screen started from tv_comp. onActivityResult
     * matches the same value as the literal case 101, so both must change together.
     */
    private final int requestCode = 101;
    private LayoutInflater inflater;

    // logTag
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".")+1);
    private SchoolApp session;

    private File photoFile = null;

    /**
     * Working copy of the form. In edit mode it starts as the passed-in request JSON. req_start
     * and req_end hold yyyyMMddHHmm strings, and most other keys mirror the names of the submitted
     * fields.
     */
    private JSONObject params = new JSONObject();
    /**
     * Request body for insert or update. submitForm rebuilds it, upload replies add file paths to
     * it, and sendLeaveRequest adds switch_info before sending.
     */
    private JSONObject submitParams = new JSONObject();

    // 假別資訊
    private JSONArray leaveTypes = new JSONArray();
    /**
     * Leave types keyed by their "no" value, rebuilt from the getLeaveType reply. applyLeaveRules,
     * fillForm and submitForm read flags such as cps, turedate and showc14 from the entry for the
     * current reqclassify_no.
     */
    private HashMap<String,JSONObject> leaveTypeMap = new HashMap<>();
    /**
     * Per-type minimum unit codes that apply to this teacher's leave status. applyLeaveRules
     * prefers them over the type's own unit unless the type uses compensatory leave.
     */
    private HashMap<String,String> limitUnits = new HashMap<>();
    private final int defaultIndex = 0;
    /**
     * One yyyyMMdd string for each day from the leave start to the leave end, filled by
     * loadCtcCards. ctcSelected holds the chosen days by value, not by index, so selections
     * survive a rebuild of this list.
     */
    private List<String> ctcDates = new ArrayList<>();
    /**
     * Minimum unit used for types with the cps flag, read from the getTeaStatus reply.
     */
    private String cpsUnit;
    private AccountData teacher;

    private JSONArray schoolPositions = new JSONArray();

    private JSONArray altPositions = new JSONArray();
    private JSONArray altQuickList = new JSONArray(); // 快速選取
    private JSONArray holdPositions = new JSONArray();
    private JSONArray holdQuickList = new JSONArray(); // 快速選取
    /**
     * Leave length in hours, with each day counted as 8, summed from the req_cycle_date reply and
     * sent to the compensatory-leave screen as "total".
     */
    private int totalHours = 0;
    private String leaveStatus;
    /**
     * Single-element array describing the leave span, built in the req_cycle_date reply and sent
     * both with the request and with the substitute-lesson query.
     */
    private JSONArray dateInfo = new JSONArray();
    /**
     * Raw per-day reply of the last overlap check, passed to checkTeacherLeave so substitutes are
     * checked against the same days.
     */
    private JSONArray cycleDates = new JSONArray();
    private boolean altEssential = true;
    private final HashMap<String,JSONObject> requestMap = new HashMap<>();
    private JSONArray spectypes = new JSONArray();
    private JSONArray subTypes = new JSONArray(); // 詳細假別
    private JSONArray reasons = new JSONArray();// 事由
    private JSONArray filteredReasons = new JSONArray();// 過濾事由
    private final String[] domesticForeign = {"國內","國外"};
    /**
     * Index into domesticForeign. getView turns 0 into c14 "1" and 1 into c14 "0".
     */
    private int c14Index = 0;
    private final String[] abroadPlaces = {"大陸", "港澳", "其他國家"};
    /**
     * Index into abroadPlaces, with -1 meaning nothing picked. submitForm refuses to send an
     * abroad leave while it is negative.
     */
    private int abroadPlaceIndex = -1;
    private final List<String> ctcSelected = new ArrayList<>();
    private int reqSupplyIndex = -1;
    private DatePicker2 datePicker;

    /**
     * Attachment entries for the main list. Each is either a local path still to upload or a
     * server path beginning with /central/webapi/ from an edited request. addAttachment caps the
     * list at three by hiding the add link.
     */
    private final List<String> fileNames = new ArrayList<>();
    /**
     * Counts uploads still in flight for each list. The confirm handler sets these counts, and the
     * upload replies count them down. fetchSubstitutes starts only when both are zero.
     */
    private int pendingLeaveUploads = 0;
    private final List<String> abroadFiles = new ArrayList<>();
    private int pendingAbroadUploads = 0;
    /**
     * Number of initial lookup replies received, checked against nine in onLoadStep.
     */
    private int loadCount = 0;

    private boolean editMode = false;
    private ImageTools imageHelper;
    private FilePicker fileHelper;
    /**
     * Chooses which list the next attachment joins: 1 for the main list, 2 for the abroad list. It
     * is set before the file dialog opens and read in addAttachment.
     */
    private int fileTarget;
    private ProgressDialog requestDialog;
    private ProgressDialog pageLoadingDialog;

    // 是否結束預設載入
    private boolean ready = true;
    private JSONArray reqClassify12Objects = new JSONArray();
    private JSONArray outTeachers = new JSONArray();
    /**
     * Label of the supply tag drawn as selected, captured in getView and mapped to a code by
     * AppConfig.mapSupply at submit.
     */
    private String selectedSupply = "";
    private JSONObject supplyList = new JSONObject();

    /**
     * Office hours as two-digit strings from the getAttdetbydate reply. They stay null until that
     * reply arrives, which is why showLeaveDefaults falls back to "00".
     */
    private String amAttachHour,amAttachMin,amDetachHour,amDetachMin
            ,pmAttachHour,pmAttachMin,pmDetachHour,pmDetachMin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The activity registers with the app before its layout is set. The layout must exist
        // before initData, because bindViews looks up every view.
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.activity_new_leave_agent_apply2);

        initData();
    }

    /**
     * Looks up every view once. Other methods assume these fields are set, so this must run before
     * bindListeners and showLeaveDefaults.
     */
    private void bindViews(){
        accountImage = findViewById(R.id.accountImg);
        positionText = findViewById(R.id.positionText); // 職稱
        nameText = findViewById(R.id.nameText); // 姓名
        sexText = findViewById(R.id.sexText); // 性別
        saveCard = findViewById(R.id.saveCardView);
        sendCard = findViewById(R.id.sendCardView);
        unitText = findViewById(R.id.tv_unit);
        leaveTypeText = findViewById(R.id.tv_leave_type);
        leaveSubTypeText = findViewById(R.id.tv_leave_sub_type);
        c14Block = findViewById(R.id.linear_c14_block);
        c14Tags = findViewById(R.id.tagflow_c14);
        workTimeText = findViewById(R.id.tv_work_time);
        leaveStartText = findViewById(R.id.tv_leave_sdate);
        leaveToEndText = findViewById(R.id.tv_leave_to_edate);
        leaveEndText = findViewById(R.id.tv_leave_edate);
        totalTimeText = findViewById(R.id.tv_leave_total_time);
        remindText = findViewById(R.id.tv_leave_remind);
        roadToRestText = findViewById(R.id.tv_road_to_rest);
        compText = findViewById(R.id.tv_comp);
        trueDateTitle = findViewById(R.id.tv_true_date_title);
        trueDateText = findViewById(R.id.tv_true_date);
        altDeptText = findViewById(R.id.tv_alt_dept);
        altNameText = findViewById(R.id.tv_alt_name);
        altQuickText = findViewById(R.id.tv_alt_quick);
        reasonText = findViewById(R.id.tv_reason);
        abroadStartText = findViewById(R.id.tv_abroad_sdate);
        abroadEndText = findViewById(R.id.tv_abroad_edate);
        abroadAddFileText = findViewById(R.id.tv_abroad_add_file);
        holdDeptText = findViewById(R.id.tv_hold_dept);
        holdNameText = findViewById(R.id.tv_hold_name);
        holdQuickText = findViewById(R.id.tv_hold_quick);
        addFileText = findViewById(R.id.tv_add_file);

        leaveTypeBlock = findViewById(R.id.linear_leave_type);
        leaveSubTypeBlock = findViewById(R.id.linear_leave_sub_type);
        leaveStartBlock = findViewById(R.id.linear_leave_sdate);
        leaveEndBlock = findViewById(R.id.linear_leave_edate);
        compBlock = findViewById(R.id.linear_comp_block);
        trueDateBlock = findViewById(R.id.linear_true_date_block);
        trueDateRow = findViewById(R.id.linear_true_date);
        placeBlock = findViewById(R.id.linear_place_block);
        altDeptBlock = findViewById(R.id.linear_alt_dept);
        altNameBlock = findViewById(R.id.linear_alt_name);
        reasonBlock = findViewById(R.id.linear_reason);
        abroadBlock = findViewById(R.id.linear_abroad_block);
        abroadStartBlock = findViewById(R.id.linear_abroad_sdate);
        abroadEndBlock = findViewById(R.id.linear_abroad_edate);
        abroadFileBlock = findViewById(R.id.linear_abroad_file);
        holdDeptBlock = findViewById(R.id.linear_hold_dept);
        holdNameBlock = findViewById(R.id.linear_hold_name);
        ctcBlock = findViewById(R.id.linear_ctc_block);
        supplyTxtBlock = findViewById(R.id.linear_supply_txt_block);
        memoBlock = findViewById(R.id.leave_memoLinear);
        fileList = findViewById(R.id.linear_file);

        holidayCheck = findViewById(R.id.chkBox_holiday);
        lunchCheck = findViewById(R.id.chkBox_lunch);
        publicToRestCheck = findViewById(R.id.chkBox_public_to_rest);
        publicToPayCheck = findViewById(R.id.chkBox_public_to_pay);
        abroadDateCheck = findViewById(R.id.chkBox_abroad_date);
        turedateExtendCheck = findViewById(R.id.chkBox_turedate_extend);

        publicToRestEdit = findViewById(R.id.edit_public_to_rest);
        roadToRestEdit = findViewById(R.id.edit_road_to_rest);
        placeEdit = findViewById(R.id.edit_place);
        reasonEdit = findViewById(R.id.edit_reason);
        abroadCountryEdit = findViewById(R.id.edit_abroad_country);
        abroadConnectEdit = findViewById(R.id.edit_abroad_connect);
        abroadMemoEdit = findViewById(R.id.edit_abroad_memo);
        supplyTxtEdit = findViewById(R.id.edit_supply_txt);
        memoEdit = findViewById(R.id.leave_memoEdit);

        allDayGroup = findViewById(R.id.radioGrp_allday);
        allDayRadio = findViewById(R.id.radioBtn_allday);
        amRadio = findViewById(R.id.radioBtn_am);
        pmRadio = findViewById(R.id.radioBtn_pm);
        customRadio = findViewById(R.id.radioBtn_custom);

        publicToRestFlex = findViewById(R.id.flexbox_public_to_rest);
        abroadPlaceTags = findViewById(R.id.tagflow_abroad_place);

        ctcTags = findViewById(R.id.tagflow_ctc);

        reqSupplyTags = findViewById(R.id.tagflow_req_supply);
    }

    /**
     * Attaches one shared click listener that dispatches by view id, and a separate listener that
     * rebuilds the start and end times whenever the time-of-day mode changes.
     */
    private void bindListeners(){
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    params.optString("req_start","197001010000");
                    // Falls back to a far-future stamp when no end is set yet. The custom start
                    // picker receives this value along with the morning start time.
                    String readyEdate = params.optString("req_end","297001010000");
                    // 上午上班時間
                    String currentSdate = String.format("%s%s",amAttachHour,amAttachMin);
                    // 下午下班時間
                    String readyEdate2 = String.format("%s%s",pmDetachHour,pmDetachMin);

                    switch (v.getId()) {
                        case R.id.chkBox_holiday:
                        case R.id.chkBox_lunch:
                            checkOverlap();
                            break;
                        case R.id.linear_abroad_edate:
                            datePicker.show(NewLeaveAgentApply2.this, "", "", "", "abroad_edate");
                            break;
                        case R.id.linear_abroad_sdate:
                            datePicker.show(NewLeaveAgentApply2.this, "", "", "", "abroad_sdate");
                            break;
                        case R.id.linear_alt_dept:
                            showPicker("alt_dept");
                            break;
                        case R.id.linear_alt_name:
                            showPicker("alt_name");
                            break;
                        case R.id.linear_hold_dept:
                            showPicker("hold_dept");
                            break;
                        case R.id.linear_hold_name:
                            showPicker("hold_name");
                            break;
                        case R.id.linear_leave_edate:
                            // In custom mode the pickers receive time strings built from params
                            // and the office hours. In the other modes they get empty strings,
                            // because only the date part matters there.
                            if (allDayGroup.getCheckedRadioButtonId() == R.id.radioBtn_custom) {
                                datePicker.show(NewLeaveAgentApply2.this, "", "", readyEdate2, "leave_edate");
                                break;
                            }
                            datePicker.show(NewLeaveAgentApply2.this, "", "", "", "leave_edate");
                            break;
                        case R.id.linear_leave_sdate:
                            if (allDayGroup.getCheckedRadioButtonId() == R.id.radioBtn_custom) {
                                datePicker.show(NewLeaveAgentApply2.this, "", readyEdate, currentSdate, "leave_sdate");
                                break;
                            }
                            datePicker.show(NewLeaveAgentApply2.this, "", "", "", "leave_sdate");
                            break;
                        case R.id.linear_leave_sub_type:
                            showPicker("leave_sub_type");
                            break;
                        case R.id.linear_leave_type:
                            showPicker("leave_type");
                            break;
                        case R.id.linear_reason:
                            showPicker("reason");
                            break;
                        case R.id.linear_true_date:
                            // The true-date picker gets fixed wide bounds, so any date can be
                            // chosen.
                            datePicker.show(NewLeaveAgentApply2.this, "19700101", "29700101", "", "true_date");
                            break;
                        case R.id.saveCardView:
                            // The value in catagory decides the outcome: 1 saves a draft and 2
                            // sends. submitForm picks the confirm message from it, and onSuccess
                            // picks the success toast from it.
                            params.put("catagory",1);
                            submitForm();
                            break;
                        case R.id.sendCardView:
                            params.put("catagory",2);
                            submitForm();
                            break;
                        case R.id.tv_abroad_add_file:
                            // The target is set before the dialog so that whatever file comes back
                            // through onActivityResult lands in the abroad list rather than the
                            // main list.
                            fileTarget = 2;
                            showImageSourceDialog();
                            break;
                        case R.id.tv_add_file:
                            fileTarget = 1;
                            showImageSourceDialog();
                            break;
                        case R.id.tv_comp:
                            // The compensatory-leave screen receives the current selection, the
                            // leave length in hours and the type. Its result is handled in
                            // onActivityResult under request code 101.
                            Intent it = new Intent(NewLeaveAgentApply2.this, NewLeaveAgentApplyComp.class);
                            it.putExtra("data", params.optString("req_memo"));
                            it.putExtra("total", totalHours);
                            it.putExtra("reqclassify_no", params.optString("reqclassify_no"));
                            startActivityForResult(it, requestCode);
                            break;
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        saveCard.setOnClickListener(listener);
        sendCard.setOnClickListener(listener);
        leaveTypeBlock.setOnClickListener(listener);
        leaveSubTypeBlock.setOnClickListener(listener);
        leaveStartBlock.setOnClickListener(listener);
        leaveEndBlock.setOnClickListener(listener);
        compText.setOnClickListener(listener);
        trueDateRow.setOnClickListener(listener);
        altDeptBlock.setOnClickListener(listener);
        altNameBlock.setOnClickListener(listener);
        reasonBlock.setOnClickListener(listener);
        abroadDateCheck.setOnClickListener(listener);
        abroadStartBlock.setOnClickListener(listener);
        abroadEndBlock.setOnClickListener(listener);
        abroadAddFileText.setOnClickListener(listener);
        holdDeptBlock.setOnClickListener(listener);
        holdNameBlock.setOnClickListener(listener);

        addFileText.setOnClickListener(listener);
        // Counting holidays or the lunch break changes the day breakdown, so these two boxes also
        // rerun checkOverlap.
        lunchCheck.setOnClickListener(listener);
        holidayCheck.setOnClickListener(listener);

        allDayGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                try {
                    // Only the first eight characters (yyyyMMdd) are kept. A missing or short
                    // value makes substring throw, which the catch below absorbs while the overlap
                    // check still runs.
                    String readSdate = params.optString("req_start").substring(0,8);
                    String readyEdate = params.optString("req_end").substring(0,8);
                    String dRead = "yyyy-MM-dd(E)";
                    switch (i) {
                        case R.id.radioBtn_allday:
                        case R.id.radioBtn_am:
                        case R.id.radioBtn_pm:
                            leaveToEndText.setVisibility(View.GONE);
                            leaveEndBlock.setVisibility(View.GONE);
                            lunchCheck.setVisibility(View.GONE);
                            break;
                        case R.id.radioBtn_custom:
                            dRead = "yyyy-MM-dd(E) HH:mm";
                            leaveToEndText.setVisibility(View.VISIBLE);
                            leaveEndBlock.setVisibility(View.VISIBLE);
                            lunchCheck.setVisibility(View.VISIBLE);
                            break;
                        default:
                            break;
                    }

                    // 依照時段組出起訖時間
                    switch (i) {
                        // checkOverlap, called at the end, rebuilds both values once more from
                        // their first eight characters and the office hours for modes 0 to 2. That
                        // makes it the final word on the stored times.
                        case R.id.radioBtn_allday: // 全天
                            params.put("allday", "0");
                            readSdate = readSdate.concat(amAttachHour).concat(amAttachMin);
                            readyEdate = readSdate.concat(pmDetachHour).concat(pmDetachMin);
                            break;
                        case R.id.radioBtn_am: // 上午
                            params.put("allday", "1");
                            readSdate = readSdate.concat(amAttachHour).concat(amAttachMin);
                            readyEdate = readSdate.concat(amDetachHour).concat(amDetachMin);
                            break;
                        case R.id.radioBtn_custom: // 自訂
                            params.put("allday", "3");
                            readSdate = readSdate.concat(amAttachHour).concat(amAttachMin);
                            readyEdate = readyEdate.concat(pmDetachHour).concat(pmDetachMin);
                            break;
                        case R.id.radioBtn_pm: // 下午
                            // allday is stored as a code: 0 full day, 1 morning, 2 afternoon, 3
                            // custom. checkOverlap and onDateSelected use the same codes.
                            params.put("allday", "2");
                            readSdate = readSdate.concat(pmAttachHour).concat(pmAttachMin);
                            readyEdate = readSdate.concat(pmDetachHour).concat(pmDetachMin);
                            break;
                        default:
                            break;
                    }
                    params.put("req_start", readSdate);
                    params.put("req_end", readyEdate);
                    leaveStartText.setText(DateTools.formatPattern(readSdate, true, dRead));
                    leaveEndText.setText(DateTools.formatPattern(readyEdate, true, dRead));

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // This runs outside the try, so an overlap check is attempted even when building
                // the times failed.
                checkOverlap();

            }
        });
    }

    /**
     * A non-blank "data" extra switches the screen into edit mode and replaces params with the
     * parsed request. A missing or blank extra leaves an empty params, which means a new request.
     */
    private void readIntentData() {
        Intent intent = getIntent();
        String data;
        if (intent.hasExtra("data")) {
            data = intent.getStringExtra("data");
        } else {
            data = "";
        }
        if (!StringUtil.isBlank(data)) {
            try {
                editMode = true; // 編輯狀態
                params = new JSONObject(data);
                AppLog.debug(logTag, "編輯假單 pubparams = " + params);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The order matters. Intent data is read before the defaults are drawn, so showLeaveDefaults
     * sees an edited request's req_start and leaves it alone. Views are bound before listeners and
     * defaults, because both use the fields.
     */
    private void initData() {
        session = SchoolApp.getInstance();
        teacher = AccountRepository.getInstance(this).getAccount();
        requestDialog = new ProgressDialog(this);
        pageLoadingDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);
        fileHelper = new FilePicker(this);
        imageHelper = new ImageTools(this);
        datePicker = new DatePicker2(this);
        readIntentData();
        bindViews();
        bindListeners();
        setupToolbar();
        showLeaveDefaults();

        positionText.setText(teacher.getPosname());
        nameText.setText(teacher.getName());
        String photo = teacher.getPic();
        // The photo path is relative, so it is joined to the school's base URL. Glide falls back
        // to the default account icon on error.
        if (!StringUtil.isBlank(photo)) {
            String photoUrl = session.getTargetUrlBase() + photo;
            ((RequestBuilder) Glide.with(this).load(photoUrl)
                    .error(R.drawable.icon_account_default)).into(accountImage);
        }
        // This dialog stays up until onLoadStep has counted all nine lookup replies.
        pageLoadingDialog.setMessage(getString(R.string.loading));
        pageLoadingDialog.show();
        supplyList = AppConfig.getReqSupply();

        // These six requests start the load. The getTeaStatus reply then starts three more (leave
        // types, sub-types and office hours), which together make the nine replies onLoadStep
        // waits for.
        fetchSchoolPositions();
        fetchTeaStatus();
        fetchAltRequired();
        fetchReasons();
        fetchReqClassify12();
        fetchOutTeachers();
    }

    /**
     * Hides every optional block and resets the reason row to the free-text "other" choice, so
     * applyLeaveRules can start from a clean screen and show only what the current type needs. It
     * also selects the full-day mode at its end.
     */
    private void showLeaveDefaults() {

        leaveSubTypeBlock.setVisibility(View.GONE);
        c14Block.setVisibility(View.GONE);
        if (customRadio.isChecked()) {
            leaveToEndText.setVisibility(View.VISIBLE);
            leaveEndBlock.setVisibility(View.VISIBLE);
            lunchCheck.setVisibility(View.VISIBLE);
        } else{
            leaveToEndText.setVisibility(View.GONE);
            leaveEndBlock.setVisibility(View.GONE);
            lunchCheck.setVisibility(View.GONE);
        }
        publicToRestFlex.setVisibility(View.GONE);
        roadToRestText.setVisibility(View.GONE);
        roadToRestEdit.setVisibility(View.GONE);
        publicToPayCheck.setVisibility(View.GONE);
        compBlock.setVisibility(View.GONE);
        trueDateBlock.setVisibility(View.GONE);
        placeBlock.setVisibility(View.GONE);
        reasonBlock.setVisibility(View.GONE);
        abroadBlock.setVisibility(View.GONE);
        ctcBlock.setVisibility(View.GONE);
        supplyTxtBlock.setVisibility(View.GONE);
        memoBlock.setVisibility(View.GONE);
        reasonBlock.setVisibility(View.GONE);

        reasonText.setText("其他");
        reasonEdit.setVisibility(View.VISIBLE);
        // Only a request without a start gets today's date. An edited request keeps its loaded
        // times. Before the office hours arrive, each missing part becomes "00", so both stamps
        // read today's date plus "0000".
        if(!params.has("req_start")) {
            try {
                // 設置預設開始時間
                String currentDate = DateTools.currentTimestamp(8);

                params.put("req_start", String.format("%s%s%s", currentDate, StringUtil.isBlank(amAttachHour) ? "00" : amAttachHour, StringUtil.isBlank(amAttachMin) ? "00" : amAttachMin));
                params.put("req_end", String.format("%s%s%s", currentDate, StringUtil.isBlank(pmDetachHour) ? "00" : pmDetachHour, StringUtil.isBlank(pmDetachMin) ? "00" : pmDetachMin));
                params.put("allday", "0");

                leaveStartText.setText(DateTools.formatPattern(currentDate, true, "yyyy-MM-dd(E)"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // Each call recreates the tag adapters, so their drawn selection follows the current index
        // fields.
        setupTagFlow(c14Tags,"c14");
        setupTagFlow(abroadPlaceTags,"abroad_place");
        setupTagFlow(reqSupplyTags,"req_supply");

        // Selects full day through a click. The group's listener, and with it the time rebuild and
        // overlap check, runs only when this changes the checked button.
        allDayRadio.callOnClick();
    }

    /**
     * Restores an edited request into the views. onLoadStep calls it once every lookup has
     * answered, because it needs leaveTypeMap, the sub-types and the office hours. ready stays
     * false throughout, so the many state changes here do not each trigger an overlap request. The
     * single check happens through applyLeaveRules at the end.
     */
    private void fillForm(){

        ready = false; // 載入單據期間暫停檢查
        AppLog.debug(logTag,"pubparams = "+params);

        String reqclassifyName = params.optString("reqclassify_name");
        params.optString("spec_type");
        String reqclassifyNo = params.optString("reqclassify_no");
        String c14 = params.optString("c14");
        String cardList = params.optString("card_list");
        String allday = params.optString("allday");
        String reqStart = params.optString("req_start");
        String reqEnd = params.optString("req_end");
        String reqHoliday = params.optString("req_holiday");
        String reqLunchBreak = params.optString("req_lunch_break");
        String applyCpsleaveData = params.optString("apply_cpsleave_data");
        String applyTravelExpenseStatus = params.optString("apply_travel_expense_status");
        int posCpsHours = params.optInt("pos_cps_hours");
        int travelCpsHours = params.optInt("travel_cps_hours");
        String tureDate = params.optString("turedate");
        String altDeptName = params.optString("alt_dept_name");
        String reqAltName = params.optString("req_alt_name");
        String goAbroadSdate = params.optString("go_abroad_sdate");
        String goAbroadEdate = params.optString("go_abroad_edate");
        String goAbroadNation = params.optString("go_abroad_nation");
        String goAbroadPlace = params.optString("go_abroad_place");
        String goAbroadContact = params.optString("go_abroad_contactme");
        String goAbroadMemo = params.optString("go_abroad_memo");
        String goAbroadFile = params.optString("go_abroad_file");
        String holdDeptName = params.optString("hold_dept_name");
        String reqHoldName = params.optString("req_hold_name");
        String reqPlace = params.optString("req_place");
        String reqSupply = params.optString("req_supply");
        String reqSupplyTxt = params.optString("req_supply_txt");
        String reqMemo = params.optString("req_memo");
        // 顯示補休資料
        String reqTotalHour = params.optString("req_total_hour");
        String reqTotalDay = params.optString("req_total_day");
        String file1 = params.optString("file1");
        String file2 = params.optString("file2");
        String file3 = params.optString("file3");

        AppLog.debug(logTag, "reqclassify_no = " + reqclassifyNo);

        JSONObject leaveType = leaveTypeMap.get(reqclassifyNo);
        AppLog.debug(logTag, "leaveType = " + leaveType);

        boolean optCps = leaveType.optBoolean("cps");

        // 填預設資訊
        leaveTypeText.setText(reqclassifyName);
        // A stored c14 of "1" selects the first tag, and "0" or "2" select the second. Redrawing
        // makes getView write c14 back from the index, so a stored "2" becomes "0" from here on.
        // Any other value keeps the previous index.
        switch (c14){
            case "0":
            case "2":
                c14Index = 1;
                break;
            case "1":
                c14Index = 0;
                break;
        }
        AppLog.debug(logTag, "c14Index = " + c14Index);
        c14Tags.getAdapter().notifyDataChanged();

        // Checking a radio button fires the group listener, which rewrites req_start and req_end.
        // Its overlap call returns at once because ready is false.
        switch (allday) {
            case "0":
                allDayRadio.setChecked(true);
                break;
            case "1":
                amRadio.setChecked(true);
                break;
            case "2":
                pmRadio.setChecked(true);
                break;
            case "3":
                customRadio.setChecked(true);
                break;
        }
        // Feeding the stored stamps back through onDateSelected rebuilds both times and labels for
        // the restored mode.
        onDateSelected(reqStart,"leave_sdate");
        onDateSelected(reqEnd,"leave_edate");

        holidayCheck.setChecked(reqHoliday.equals("1"));
        lunchCheck.setChecked(reqLunchBreak.equals("1"));
        publicToRestCheck.setChecked(applyCpsleaveData.equals("1"));
        publicToPayCheck.setChecked(applyTravelExpenseStatus.equals("0"));
        publicToRestEdit.setText(String.valueOf(posCpsHours));
        roadToRestEdit.setText(String.valueOf(travelCpsHours));
        // For types with the cps flag, the link text shows either a prompt to choose a
        // compensatory-leave record or a green-tick summary of the saved day and hour totals.
        if(optCps){ // 顯示補休資料
            SpannableString span;

            if(StringUtil.isBlank(reqMemo)){
                span = new SpannableString("選擇補休單");
                span.setSpan(new UnderlineSpan(),0,span.length(),0);
                span.setSpan(new ForegroundColorSpan(Color.parseColor("#1c70b7")) , 0 , 5 , Spanned.SPAN_INCLUSIVE_EXCLUSIVE );
            } else{
                ImageSpan image;
                String text = String.format("  已選擇補休單(%s日%s時)",reqTotalDay,reqTotalHour);
                // The tick icon is scaled to half the picture size and replaces the first of the
                // two leading spaces through an ImageSpan on range 0 to 1.
                Bitmap bm = ImageTools.scaleBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.icon_correct_green),(int)getResources().getDimension(R.dimen.pic_size_half));
                image = new ImageSpan(this,bm, ImageSpan.ALIGN_BASELINE);
                span = new SpannableString(text);
                span.setSpan(new UnderlineSpan(),0,text.length(),Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                span.setSpan(new ForegroundColorSpan(Color.parseColor("#09b7b7")) , 0 , text.length() , Spanned.SPAN_INCLUSIVE_EXCLUSIVE );
                span.setSpan(image,0,1,Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            compText.setText(span);
        }

        if(!StringUtil.isBlank(tureDate))
            onDateSelected(tureDate,"true_date");

        placeEdit.setText(reqPlace);

        if(!StringUtil.isBlank(altDeptName))
            altDeptText.setText(altDeptName);
        if(!StringUtil.isBlank(reqAltName)){
            // A stored name such as "x - y" keeps only the part after the separator, giving "y".
            if(reqAltName.contains(" - ")){
                reqAltName = reqAltName.split(" - ")[1];
            }
            altNameText.setText(reqAltName);
        }
        if(!StringUtil.isBlank(goAbroadSdate))
            onDateSelected(goAbroadSdate,"abroad_sdate");
        if(!StringUtil.isBlank(goAbroadEdate))
            onDateSelected(goAbroadEdate,"abroad_edate");

        // A nation that matches none of the three place labels leaves abroadPlaceIndex at -1, so
        // the place must be picked again before sending.
        for(int i = 0;i < abroadPlaces.length;i++){
            if(abroadPlaces[i].equals(goAbroadNation))
                abroadPlaceIndex = i;
        }
        abroadPlaceTags.getAdapter().notifyDataChanged();
        abroadCountryEdit.setText(goAbroadPlace);
        abroadConnectEdit.setText(goAbroadContact);
        abroadMemoEdit.setText(goAbroadMemo);

        // fileTarget is switched before each group of addAttachment calls. The abroad file goes to
        // the abroad list with target 2, and file1 to file3 go to the main list with target 1.
        fileTarget = 2;
        if(!StringUtil.isBlank(goAbroadFile))
            addAttachment(goAbroadFile);

        if(!StringUtil.isBlank(holdDeptName))
            holdDeptText.setText(holdDeptName);
        if(!StringUtil.isBlank(reqHoldName))
            holdNameText.setText(reqHoldName);

        // 依 card_list 還原已選取的日期
        String currentDate = reqStart.substring(0,8);
        String[] cardFlags = cardList.split(",");
        for(int i=0;i<cardFlags.length;i++){
            String flag = cardFlags[i];
            if(flag.equals("1")){
                ctcSelected.add(DateTools.addDays(currentDate,i));
            }
        }

        // The supply tag index is found by matching the stored code against each option's "value".
        // No match leaves the earlier index.
        JSONArray labelArray = AppConfig.getSupplyList();
        for(int i=0;i<labelArray.length();i++){
            JSONObject labelObj = labelArray.optJSONObject(i);
            if(reqSupply.equals(labelObj.optString("value"))){
                reqSupplyIndex = i;
                break;
            }
        }
        reqSupplyTags.getAdapter().notifyDataChanged();
        supplyTxtEdit.setText(reqSupplyTxt);
        // Types 17, 27, 28 and 29 never show the memo box, so their req_memo is not treated as
        // memo text. applyLeaveRules and submitForm use the same four codes.
        if(!reqclassifyNo.equals("17")){
            if(!reqclassifyNo.equals("27")){
                if(!reqclassifyNo.equals("28")){
                    if(!reqclassifyNo.equals("29")) {
                        memoEdit.setText(reqMemo);
                    }
                }
            }
        }
        fileTarget = 1;
        if(!StringUtil.isBlank(file1)){
            addAttachment(file1);
        }
        if(!StringUtil.isBlank(file2)){
            addAttachment(file2);
        }
        if(!StringUtil.isBlank(file3)){
            addAttachment(file3);
        }

        // 結束旗標
        ready = true;
        applyLeaveRules();
    }

    /**
     * The reply, named getSchposition, fills schoolPositions. The department pickers use that
     * list, each entry carrying dept_id, dept_name and a positions array.
     */
    private void fetchSchoolPositions(){
        try {
            JSONObject params2 = new JSONObject();
            params2.put("angular","1");
            AppServiceApi api = new AppServiceApi(this);
            api.getSchPositionDetail("getSchposition",session.getTargetUrlBase(),params2,session.getAccessToken());
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Adds one removable row showing the path, in the list chosen by fileTarget. The main list
     * hides its add link at three entries and the abroad list at one. Delete removes the path by
     * value, so two identical paths are removed first-match first.
     */
    private void addAttachment(String url) {
        View file = inflater.inflate(R.layout.activity_new_leave_agent_apply_list2,null,false);
        TextView fileText = file.findViewById(R.id.file_name);
        View fileDelete = file.findViewById(R.id.delete);

        fileText.setText(url);

        if(fileTarget == 1) {
            fileNames.add(url);
            fileList.addView(file);
            if(fileNames.size() == 3){
                addFileText.setVisibility(View.GONE);
            }
            fileDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fileNames.remove(url);
                    fileList.removeView(file);
                    if(fileNames.size() < 3){
                        addFileText.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else{
            abroadFiles.add(url);
            abroadFileBlock.addView(file);
            if(abroadFiles.size() == 1){
                abroadAddFileText.setVisibility(View.GONE);
            }
            fileDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    abroadFiles.remove(url);
                    abroadFileBlock.removeView(file);
                    if(abroadFiles.size() < 1){
                        abroadAddFileText.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Fills the two quick-select lines with one clickable name for each suggestion from the
     * getTeaStatus reply. A tap fills the department, position, id and name fields for the
     * substitute in params and the labels, then checks whether that teacher is on leave during the
     * current days.
     */
    private void buildQuickSelect() {

        SpannableStringBuilder ssb = new SpannableStringBuilder("快速選取：");

        for (int i = 0; i < altQuickList.length(); i++) {
            JSONObject item = altQuickList.optJSONObject(i);
            int teaId = item.optInt("teaid");
            String dept = item.optString("dept");
            String teaName = item.optString("teaname");
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    try{
                        DeptStore deptStore = DeptStore.getInstance(NewLeaveAgentApply2.this);
                        String deptName = deptStore.getDeptName(dept);
                        // The department name comes from the local DeptStore and the position id
                        // from the local TeacherCache, both looked up by the ids in the
                        // suggestion.
                        String posId = TeacherCache.getInstance(NewLeaveAgentApply2.this).findById(teaId).getPosId();

                        params.put("alt_dept_name",deptName);
                        params.put("alt_posid",posId);
                        params.put("req_alt",teaId);
                        params.put("req_alt_name",teaName);
                        params.put("alt_dept",dept);

                        altDeptText.setText(deptName);
                        altNameText.setText(teaName);
                        checkTeacherLeave(String.valueOf(teaId),"alt");
                    } catch (Exception ex){
                        ex.printStackTrace();
                    }

                }
            };
            String tText = String.format(" %s ",teaName);
            SpannableString span = new SpannableString(tText);
            // Each name is padded with one space on each side, and only the name itself is
            // underlined and clickable. For " ab " that is range 1 to 3.
            span.setSpan(new UnderlineSpan(),1,teaName.length()+1,Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            span.setSpan(clickableSpan, 1 , teaName.length() + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            ssb.append(span);
        }

        // LinkMovementMethod is what lets the ClickableSpans receive taps in a plain text view.
        altQuickText.setMovementMethod(LinkMovementMethod.getInstance());
        altQuickText.setHighlightColor(getResources().getColor(R.color.colorPrimary));
        altQuickText.setText(ssb);
        // 導護代理人快速選取
        ssb = new SpannableStringBuilder("快速選取：");

        for (int i = 0; i < holdQuickList.length(); i++) {
            JSONObject item = holdQuickList.optJSONObject(i);
            int teaId = item.optInt("teaid");
            String dept = item.optString("dept");
            String teaName = item.optString("teaname");
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    try{
                        DeptStore deptStore = DeptStore.getInstance(NewLeaveAgentApply2.this);
                        String deptName = deptStore.getDeptName(dept);
                        String posId = TeacherCache.getInstance(NewLeaveAgentApply2.this).findById(teaId).getPosId();

                        params.put("hold_dept_name",deptName);
                        params.put("hold_posid",posId);
                        params.put("req_hold",teaId);
                        params.put("req_hold_name",teaName);
                        params.put("hold_dept",dept);

                        holdDeptText.setText(deptName);
                        holdNameText.setText(teaName);
                        checkTeacherLeave(String.valueOf(teaId),"hold");
                    } catch (Exception ex){
                        ex.printStackTrace();
                    }

                }
            };
            String tText = String.format(" %s ",teaName);
            SpannableString span = new SpannableString(tText);
            span.setSpan(new UnderlineSpan(),1,teaName.length()+1,Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            span.setSpan(clickableSpan, 1 , teaName.length() + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            ssb.append(span);
        }

        holdQuickText.setMovementMethod(LinkMovementMethod.getInstance());
        holdQuickText.setHighlightColor(getResources().getColor(R.color.colorPrimary));
        holdQuickText.setText(ssb);
    }

    /**
     * Redraws the form for the current leave type. After resetting to defaults, it shows the
     * place, supply text, true date, domestic/abroad, sub-type, hours-in-lieu and compensatory
     * blocks according to the type's flags, sets the minimum-unit text, narrows the reasons to
     * this type and ends with an overlap check. It runs after a type is picked and at the end of
     * fillForm.
     */
    private void applyLeaveRules(){
        try {
            // 預設檢視
            showLeaveDefaults();
            String reqclassifyNo = params.optString("reqclassify_no");
            params.optString("c14");
            String specType = params.optString("spec_type");
            // Sub-types must be filtered before the visibility checks below, which depend on
            // subTypes.length().
            filterSubTypes(reqclassifyNo);

            // 找出假別
            JSONObject leaveType = leaveTypeMap.get(reqclassifyNo);
            AppLog.debug(logTag, "leaveType = " + leaveType);
            String unit = leaveType.optString("unit");
            String unitDesc = leaveType.optString("unit_desc");
            String tureDateDesc = leaveType.optString("turedate_desc","事實發生日");
            leaveType.optString("name");
            leaveType.optBoolean("card");

            boolean reqPlace = leaveType.optBoolean("reqplace"); // 請假地點
            boolean reqSupplyTxt = leaveType.optBoolean("reqsupplytxt");
            boolean tureDate = leaveType.optBoolean("turedate"); // 有無事實發生日
            boolean showC14 = leaveType.optBoolean("showc14"); // 國內/外
            boolean specTypeFlag = leaveType.optBoolean("spectype");
            boolean applyCps = leaveType.optBoolean("apply_cps");
            boolean cps = leaveType.optBoolean("cps");

            // 地點
            if(reqPlace)
                placeBlock.setVisibility(View.VISIBLE);
            if(reqSupplyTxt)
                supplyTxtBlock.setVisibility(View.VISIBLE);
            if(tureDate){
                trueDateBlock.setVisibility(View.VISIBLE);
                trueDateTitle.setText(tureDateDesc);
                // Type 14 shows the true date only for sub-type 3. The sub-type picker and
                // submitForm apply the same rule.
                if(reqclassifyNo.equals("14") && !specType.equals("3")){
                    trueDateBlock.setVisibility(View.GONE);
                }
            }
            if(showC14){
                c14Block.setVisibility(View.VISIBLE);
            }

            if(specTypeFlag) {
                if (subTypes.length() > 0) {
                    leaveSubTypeBlock.setVisibility(View.VISIBLE);
                }
            } else if(reqclassifyNo.equals("12")){
                leaveSubTypeText.setText("選擇喪亡對象");
                if (subTypes.length() > 0) {
                    leaveSubTypeBlock.setVisibility(View.VISIBLE);
                }
                // Type 12 keeps its choice under "object", so any "code" value is dropped here.
                params.remove("code");
            }

            if(applyCps) {
                publicToRestFlex.setVisibility(View.VISIBLE);
                // Only type 15 also asks for travel hours in lieu.
                if (reqclassifyNo.equals("15")) {
                    roadToRestText.setVisibility(View.VISIBLE);
                    roadToRestEdit.setVisibility(View.VISIBLE);
                }
            }

            // Compensatory types take their unit from cpsUnit. Every call clears req_memo and
            // resets the link, including the call at the end of fillForm, so a compensatory-leave
            // record must be chosen again after the type is redrawn.
            if(cps){
                compBlock.setVisibility(View.VISIBLE);
                unit = cpsUnit;
                params.put("req_memo","");
                SpannableString span = new SpannableString("選擇補休單");
                span.setSpan(new UnderlineSpan(),0,span.length(),0);
                span.setSpan(new ForegroundColorSpan(Color.parseColor("#1c70b7")) , 0 , 5 , Spanned.SPAN_INCLUSIVE_EXCLUSIVE );
                compText.setText(span);
            } else if(limitUnits.containsKey(reqclassifyNo)){
                unit = limitUnits.get(reqclassifyNo);
            }
            // The unit codes 0 to 3 stand for minute, hour, half day and day, each with a rounding
            // reminder. Any other code keeps the type's own unit_desc.
            if("0".equals(unit)){
                unitDesc = "分鐘";
                remindText.setText("(不足1分鐘，以1分鐘計算)");
            } else if("1".equals(unit)){
                unitDesc = "小時";
                remindText.setText("(不足1小時，以1小時計算)");
            } else if("2".equals(unit)){
                unitDesc = "半天";
                remindText.setText("(不足半天，以半天計算)");
            } else if("3".equals(unit)){
                unitDesc = "天";
                remindText.setText("(不足1天，以1天計算)");
            }

            unitText.setText(String.format("最小單位：%s",unitDesc));
            // The reason row appears only when at least one preset reason belongs to this type.
            filteredReasons = new JSONArray();
            for(int i=0;i<reasons.length();i++){
                JSONObject item = reasons.optJSONObject(i);
                if(item.optString("reqtype").equals(reqclassifyNo)){
                    filteredReasons.put(item);
                    reasonBlock.setVisibility(View.VISIBLE);
                }
            }
            // A restored reason that matches a preset is shown as the selection, and the free-text
            // box is cleared and hidden. Otherwise it stays as free text under the default "other"
            // choice.
            String reqReason = params.optString("req_reason");
            if(!StringUtil.isBlank(reqReason)){
                reasonEdit.setText(reqReason);
                if(filteredReasons.length() > 0){
                    for(int i=0;i<filteredReasons.length();i++){
                        String reason = filteredReasons.optJSONObject(i).optString("reason");
                        if(reqReason.equals(reason)){
                            reasonText.setText(reason);
                            reasonEdit.setText("");
                            reasonEdit.setVisibility(View.GONE);
                            break;
                        }
                    }
                }
            }

            if(reqclassifyNo.equals("14")){
                publicToPayCheck.setVisibility(View.VISIBLE);
            } else{
                publicToPayCheck.setVisibility(View.GONE);
            }
            if(!reqclassifyNo.equals("17") && !reqclassifyNo.equals("27") && !reqclassifyNo.equals("28") && !reqclassifyNo.equals("29")){
                memoBlock.setVisibility(View.VISIBLE);
            } else{
                memoBlock.setVisibility(View.GONE);
            }

            checkOverlap();

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Keeps only the sub-types whose "no" equals the chosen type. For type 12 the list is replaced
     * wholesale by reqClassify12Objects, whose entries carry code and name instead of label and
     * value.
     */
    private void filterSubTypes(String reqclassifyNo){
        subTypes = new JSONArray();
        for (int i = 0; i < spectypes.length(); i++) {
            JSONObject item = spectypes.optJSONObject(i);
            String no = item.optString("no");
            if (no.equals(reqclassifyNo)) {
                subTypes.put(item);
            }
        }

        // 喪假改用喪亡對象
        if(reqclassifyNo.equals("12")){
            subTypes = reqClassify12Objects;
        }
    }

    /**
     * Builds the options and adapter for one tag group. A tap updates the group's selection field
     * and redraws every tag, and getView paints the selected ones. For the ctc key the adapter is
     * given the ctcDates list itself, so loadCtcCards calls this again after it replaces that
     * list.
     */
    private void setupTagFlow(final TagFlowLayout tagFlow, final String key) {

        List<String> textArray = new ArrayList<>();

        switch (key){
            case "req_supply":
                JSONArray labelArray = AppConfig.getSupplyList();
                String[] labels = new String[labelArray.length()];
                for(int i=0;i<labelArray.length();i++){
                    labels[i] = labelArray.optJSONObject(i).optString("label");
                }
                textArray.addAll(Arrays.asList(labels));
                break;
            case "abroad_place":
                textArray.addAll(Arrays.asList(abroadPlaces));
                break;
            case "c14":
                textArray.addAll(Arrays.asList(domesticForeign));
                break;
            case "ctc":
                textArray = ctcDates;
                break;
            default:
                break;
        }
        tagFlow.setAdapter(new TagAdapter<String>(textArray) {
            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);
                switch (key){
                    case "req_supply":
                        reqSupplyIndex = position;
                        break;
                    case "abroad_place":
                        abroadPlaceIndex = position;
                        break;
                    case "c14":
                        c14Index = position;
                        break;
                    case "ctc":
                        // Day cards toggle on and off independently. The other groups keep a
                        // single selected index.
                        String ctcDate = ctcDates.get(position);
                        if(ctcSelected.contains(ctcDate)){
                            ctcSelected.remove(ctcDate);

                        } else{
                            ctcSelected.add(ctcDate);
                        }
                        AppLog.debug(logTag, "ctcArray = " + ctcDates);
                        AppLog.debug(logTag, "ctcIndex = " + ctcSelected);
                        break;
                    default:
                        break;
                }
                // The redraw is what applies the new selection, and for c14 it also applies the
                // side effects in getView.
                notifyDataChanged();
            }

            @Override
            public View getView(FlowLayout parent, int position, String data) {

                View item = inflater.inflate(R.layout.item_type1, parent, false);

                View layout = item.findViewById(R.id.layout);
                ImageView checkImg = item.findViewById(R.id.img);
                AlleTextView text = item.findViewById(com.youth.banner.R.id.text);
                text.setText(data);

                // The c14 tag writes the chosen value into params every time it is drawn. Domestic
                // (index 0) hides the abroad block and rebuilds the day cards. Abroad hides the
                // cards and shows the abroad block.
                if(key.equals("c14") && c14Index==position){
                    text.setTextColor(Color.parseColor("#ffffff"));
                    layout.setBackgroundResource(R.drawable.pub_btn_green_stroke);
                    checkImg.setVisibility(View.VISIBLE);
                    try {
                        if (c14Index == 0) {
                            params.put("c14", "1");
                            abroadBlock.setVisibility(View.GONE);
                            loadCtcCards();
                        } else{
                            params.put("c14", "0");
                            ctcBlock.setVisibility(View.GONE);
                            abroadBlock.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }

                }
                else if(key.equals("abroad_place") && abroadPlaceIndex==position){
                    text.setTextColor(Color.parseColor("#ffffff"));
                    layout.setBackgroundResource(R.drawable.pub_btn_green_stroke);
                    checkImg.setVisibility(View.VISIBLE);
                }
                else if(key.equals("ctc") && ctcSelected.contains(ctcDates.get(position))){
                    text.setTextColor(Color.parseColor("#ffffff"));
                    layout.setBackgroundResource(R.drawable.pub_btn_green_stroke);
                    checkImg.setVisibility(View.VISIBLE);
                }
                else if(key.equals("req_supply") && reqSupplyIndex == position){
                    text.setTextColor(Color.parseColor("#ffffff"));
                    layout.setBackgroundResource(R.drawable.pub_btn_green_stroke);
                    // selectedSupply is taken from the drawn selected tag, so it holds the label
                    // of the last selected tag that was drawn. submitForm maps it to a code.
                    selectedSupply =  text.getText().toString();
                    checkImg.setVisibility(View.VISIBLE);
                }
                else{
                    text.setTextColor(Color.parseColor("#a8a8a8"));
                    layout.setBackgroundResource(R.drawable.pub_btn_grey_stroke4);
                    checkImg.setVisibility(View.GONE);
                }

                return item;
            }
        });
    }

    /**
     * Adds the toolbar fragment the first time and replaces it on later calls, with type 4 passed
     * to ToolbarFragment. commitAllowingStateLoss lets this run even after state has been saved.
     */
    private void setupToolbar() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment fragment = fm.findFragmentById(R.id.modeltopLayout);
        String title = getString(R.string.leave_agent_title);

        int type = 4;

        if (fragment == null) {
            fragment = ToolbarFragment.newInstance(title, type);
            ft.add(R.id.modeltopLayout, fragment);
            ft.commitAllowingStateLoss();
        } else {
            fragment = ToolbarFragment.newInstance(title, type);
            ft.replace(R.id.modeltopLayout, fragment);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * A non-cancelable message with a single confirm button that does nothing but close.
     */
    private void showAlert(String title, String message) {

        try {

            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the form in screen order and stops at the first problem with an alert. Each check
     * applies only while its block is visible, so hidden sections never block sending. Then it
     * copies the entered values into params, builds submitParams from params and the type's flags,
     * and asks for confirmation before uploading and sending.
     */
    private void submitForm() {
        try {
            if (StringUtil.isBlank(params.optString("reqclassify_no"))) {
                showAlert(getString(R.string.notice), "請選擇請假類別");
                return;
            }
            // Type 12 requires a chosen "object". Every other type with a visible sub-type row
            // requires spec_type.
            if (leaveSubTypeBlock.getVisibility() == View.VISIBLE) {
                if (params.optString("reqclassify_no").equals("12")) {
                    if (StringUtil.isBlank(params.optString("object"))) {
                        showAlert(getString(R.string.notice), "請選擇喪亡對象");
                        return;
                    }
                } else if (StringUtil.isBlank(params.optString("spec_type"))) {
                    showAlert(getString(R.string.notice), "請選擇請假子類別");
                    return;
                }
            }
            if (c14Block.getVisibility() == View.VISIBLE && StringUtil.isBlank(params.optString("c14"))) {
                showAlert(getString(R.string.notice), "請選擇國內外");
                return;
            }
            if (StringUtil.isBlank(params.optString("req_start"))) {
                showAlert(getString(R.string.notice), "請選擇日期");
                return;
            }
            if (leaveEndBlock.getVisibility() == View.VISIBLE && StringUtil.isBlank(params.optString("req_end"))) {
                showAlert(getString(R.string.notice), "請選擇結束日期");
                return;
            }
            // Hours must parse as whole numbers. An empty or non-numeric box shows the matching
            // prompt and stops.
            if (publicToRestFlex.getVisibility() == View.VISIBLE && publicToRestCheck.isChecked()) {
                try {
                    int hours = Integer.parseInt(publicToRestEdit.getText().toString());
                    params.put("pos_cps_hours", hours);
                } catch (Exception e) {
                    showAlert(getString(R.string.notice), "請輸入職務補休時數");
                    return;
                }
                if (roadToRestEdit.getVisibility() == View.VISIBLE) {
                    try {
                        int hours = Integer.parseInt(roadToRestEdit.getText().toString());
                        params.put("travel_cps_hours", hours);
                    } catch (Exception e) {
                        showAlert(getString(R.string.notice), "請輸入路程補休時數");
                        return;
                    }
                }
            }
            if (compBlock.getVisibility() == View.VISIBLE && StringUtil.isBlank(params.optString("req_memo"))) {
                showAlert(getString(R.string.notice), "請選擇補休單");
                return;
            }
            if (trueDateBlock.getVisibility() == View.VISIBLE && StringUtil.isBlank(params.optString("turedate"))) {
                showAlert(getString(R.string.notice), "請選擇事實發生日");
                return;
            }
            // An extended true date needs at least one attachment in the main file list as proof.
            if (trueDateBlock.getVisibility() == View.VISIBLE && turedateExtendCheck.isChecked()) {
                if (fileNames.size() == 0) {
                    showAlert(getString(R.string.notice), "請附上核准延長附件");
                    return;
                }
                params.put("turedate_extend", "1");
            }
            if (placeBlock.getVisibility() == View.VISIBLE && StringUtil.isBlank(placeEdit.getText().toString())) {
                showAlert(getString(R.string.notice), "請輸入地點");
                return;
            }
            params.put("req_place", placeEdit.getText().toString());
            if (reasonEdit.getVisibility() == View.VISIBLE && StringUtil.isBlank(reasonEdit.getText().toString())) {
                showAlert(getString(R.string.notice), "請輸入請假事由");
                return;
            }
            // A preset reason is sent as its label. When the row is hidden or reads "other", the
            // free text is sent.
            if (reasonBlock.getVisibility() == View.VISIBLE && !reasonText.getText().toString().equals("其他")) {
                params.put("req_reason", reasonText.getText().toString());
            } else {
                params.put("req_reason", reasonEdit.getText().toString());
            }
            if (abroadBlock.getVisibility() == View.VISIBLE) {
                if (StringUtil.isBlank(params.optString("go_abroad_sdate"))) {
                    showAlert(getString(R.string.notice), "請選擇出國日期");
                    return;
                }
                if (StringUtil.isBlank(params.optString("go_abroad_edate"))) {
                    showAlert(getString(R.string.notice), "請選擇出國結束日期");
                    return;
                }
                int placeIndex = abroadPlaceIndex;
                if (placeIndex < 0) {
                    showAlert(getString(R.string.notice), "請選擇出國地點");
                    return;
                }
                params.put("go_abroad_nation", abroadPlaces[placeIndex]);
                if (StringUtil.isBlank(abroadCountryEdit.getText().toString())) {
                    showAlert(getString(R.string.notice), "請輸入出國抵達城市或國家");
                    return;
                }
                params.put("go_abroad_place", abroadCountryEdit.getText().toString());
                if (StringUtil.isBlank(abroadConnectEdit.getText().toString())) {
                    showAlert(getString(R.string.notice), "請輸入出國聯繫方式");
                    return;
                }
                params.put("go_abroad_contactme", abroadConnectEdit.getText().toString());
                params.put("go_abroad_memo", abroadMemoEdit.getText().toString());
                // Places 0 and 1 of abroadPlaces require an abroad attachment. The third place may
                // be sent without one.
                if (abroadFiles.size() == 0) {
                    int selectedPlace = abroadPlaceIndex;
                    if (selectedPlace == 0 || selectedPlace == 1) {
                        showAlert(getString(R.string.notice), "出國地點選 大陸或港澳，必需上傳附件檔案");
                        return;
                    }
                }
            }
            String reqStart = params.optString("req_start");
            String reqEnd = params.optString("req_end");
            // Both stamps have a fixed width (yyyyMMddHHmm), so numeric order equals time order.
            // For example, a start at 0800 on a later day compares greater than a 1700 end on an
            // earlier day.
            if (Long.parseLong(reqStart) > Long.parseLong(reqEnd)) {
                showAlert(getString(R.string.notice), "請假日期設定錯誤");
                AppLog.debug(logTag, "請假日期設定錯誤");
                return;
            }
            AppLog.debug(logTag, "reqOnselected =" + selectedSupply);
            AppLog.debug(logTag, "SupplyList =" + AppConfig.getSupplyList());
            AppLog.debug(logTag, "Reqsupply =" + AppConfig.getReqSupply());
            AppLog.debug(logTag, "mapres =" + AppConfig.mapSupply(selectedSupply));
            params.put("req_supply", AppConfig.mapSupply(selectedSupply));
            int ctcVisibility = ctcBlock.getVisibility();
            String emptyValue = "";
            if (ctcVisibility == View.VISIBLE) {
                // 每個日期以 1/0 表示是否選取
                String cardList = "";
                for (int i = 0; i < ctcDates.size(); i++) {
                    cardList = ctcSelected.contains(ctcDates.get(i)) ? cardList.concat(",1") : cardList.concat(",0");
                }
                if (cardList.length() > 0) {
                    cardList = cardList.substring(1);
                }
                params.put("card_list", cardList);
                if (cardList.contains("1")) {
                    params.put("card", "1");
                } else {
                    params.put("card", "0");
                }
            } else {
                // When the day cards are hidden, both fields still get "0".
                params.put("card", "0");
                params.put("card_list", "0");
            }
            String reqclassifyNo = params.optString("reqclassify_no");
            String specType = params.optString("spec_type");
            JSONObject leaveType = leaveTypeMap.get(reqclassifyNo);
            leaveType.optString("unit");
            leaveType.optString("unit_desc");
            leaveType.optString("turedate_desc", "事實發生日");
            leaveType.optString("name");
            leaveType.optBoolean("card");
            boolean reqPlace = leaveType.optBoolean("reqplace");
            boolean reqSupplyTxt = leaveType.optBoolean("reqsupplytxt");
            boolean tureDate = leaveType.optBoolean("turedate");
            boolean showC14 = leaveType.optBoolean("showc14");
            boolean specTypeFlag = leaveType.optBoolean("spectype");
            boolean applyCps = leaveType.optBoolean("apply_cps");
            boolean cps = leaveType.optBoolean("cps");
            // A fresh body is built on each submit, so fields from an abandoned attempt do not
            // carry over. The id is added only when editing, which is how the update call knows
            // which request to change.
            submitParams = new JSONObject();
            if (editMode) {
                submitParams.put("id", params.optInt("id"));
            }
            submitParams.put("date_info", dateInfo);
            submitParams.put("country", teacher.getCountry());
            // The school type comes from the first role cached for the teacher's caIndex.
            submitParams.put("schooltype", UserRoleCache.getInstance(this).findByCaIndex(teacher.getCaIndex()).get(0).getSchoolType());
            submitParams.put("angular", "1");
            submitParams.put("catagory", params.optString("catagory"));
            submitParams.put("teaid", Integer.parseInt(teacher.getUserid()));
            submitParams.put("teaname", teacher.getName());
            submitParams.put("dept", "");
            submitParams.put("posid", teacher.getPosid());
            submitParams.put("seyear", teacher.getSeyear());
            submitParams.put("sesem", teacher.getSesem());
            submitParams.put("req_start", params.optString("req_start"));
            submitParams.put("req_end", params.optString("req_end"));
            submitParams.put("req_reason", params.optString("req_reason"));
            submitParams.put("req_holiday", holidayCheck.isChecked() ? "1" : "");
            submitParams.put("req_lunch_break", lunchCheck.isChecked() ? "1" : "");
            submitParams.put("req_supply", params.optString("req_supply"));
            submitParams.put("reqclassify_no", params.optString("reqclassify_no"));
            submitParams.put("reqclassify_name", params.optString("reqclassify_name"));
            submitParams.put("agency_tea", "");
            submitParams.put("allday", params.optString("allday", "0"));
            submitParams.put("leavestatue", leaveStatus);
            // Substitute fields are sent only when a substitute was picked. Changing department
            // removes req_alt and req_hold, so an emptied choice sends none of them.
            if (params.has("req_alt")) {
                submitParams.put("req_alt", params.optString("req_alt"));
                submitParams.put("req_alt_name", params.optString("req_alt_name"));
                submitParams.put("alt_dept", params.optString("alt_dept"));
                submitParams.put("req_alt_name", params.optString("req_alt_name"));
                submitParams.put("alt_posid", params.optString("alt_posid"));
                submitParams.put("alt_posid_name", params.optString("alt_posid_name"));
            }
            if (params.has("req_hold")) {
                submitParams.put("req_hold", params.optString("req_hold"));
                submitParams.put("req_hold_name", params.optString("req_hold_name"));
                submitParams.put("hold_dept", params.optString("hold_dept"));
                submitParams.put("hold_dept_name", params.optString("hold_dept_name"));
                submitParams.put("hold_posid", params.optString("hold_posid"));
                submitParams.put("hold_posid_name", params.optString("hold_posid_name"));
            }
            if (reqclassifyNo.equals("12")) {
                submitParams.put("object", params.optString("object"));
            }
            if (reqPlace) {
                submitParams.put("req_place", params.optString("req_place"));
            }
            // For compensatory types req_memo carries the chosen compensatory-leave record. For
            // the other types it carries the memo box, except for the four types that hide it.
            if (cps) {
                submitParams.put("req_memo", params.optString("req_memo"));
            } else if (!reqclassifyNo.equals("17") && !reqclassifyNo.equals("27") && !reqclassifyNo.equals("28") && !reqclassifyNo.equals("29")) {
                submitParams.put("req_memo", memoEdit.getText().toString());
            }
            if (reqSupplyTxt) {
                submitParams.put("req_supply_txt", supplyTxtEdit.getText().toString());
            }
            // A type that uses sub-types but has none chosen is sent with spec_type "1".
            if (specTypeFlag) {
                if (specType.isEmpty()) {
                    specType = "1";
                }
                submitParams.put("spec_type", specType);
            }
            // Abroad details are sent only when c14 is "0", the value getView writes for the
            // abroad tag.
            if (showC14) {
                submitParams.put("c14", params.optString("c14"));
                submitParams.put("card", params.optString("card"));
                submitParams.put("card_list", params.optString("card_list"));
                if (params.optString("c14").equals("0")) {
                    submitParams.put("go_abroad_sdate", params.optString("go_abroad_sdate"));
                    submitParams.put("go_abroad_edate", params.optString("go_abroad_edate"));
                    submitParams.put("go_abroad_contactme", params.optString("go_abroad_contactme"));
                    submitParams.put("go_abroad_memo", params.optString("go_abroad_memo"));
                    submitParams.put("go_abroad_nation", params.optString("go_abroad_nation"));
                    submitParams.put("go_abroad_place", params.optString("go_abroad_place"));
                }
            }
            if (tureDate && (!reqclassifyNo.equals("14") || specType.equals("3"))) {
                submitParams.put("turedate", params.optString("turedate"));
                submitParams.put("turedate_extend", params.optString("turedate_extend"));
            }
            if (applyCps) {
                submitParams.put("apply_cpsleave_data", publicToRestCheck.isChecked() ? "1" : emptyValue);
                submitParams.put("pos_cps_hours", params.optInt("pos_cps_hours"));
                if (reqclassifyNo.equals("15")) {
                    submitParams.put("travel_cps_hours", params.optInt("travel_cps_hours"));
                }
            }
            if (reqclassifyNo.equals("14") && publicToPayCheck.isChecked()) {
                submitParams.put("apply_travel_expense_status", "0");
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.notice);
            if (params.optString("catagory").equals("1")) {
                builder.setMessage(R.string.leave_agent_apply_insert_check2);
            } else {
                builder.setMessage(R.string.leave_agent_apply_insert_check);
            }
            AppLog.debug(logTag, "pubparams =" + params);
            builder.setCancelable(false);
            // Paths already on the server, which start with /central/webapi/, go into submitParams
            // directly. Local files are uploaded with index 1 to 3 for the main list and 4 for the
            // single abroad file, matching the upload handling at the end of onSuccess. When
            // nothing needs uploading, the substitute lookup starts here. Otherwise the last
            // upload reply starts it.
            builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        pendingLeaveUploads = 0;
                        pendingAbroadUploads = 0;
                        // 已上傳過的檔案直接帶入路徑，其餘先上傳
                        for (int i = 0; i < fileNames.size(); i++) {
                            String path = fileNames.get(i);
                            if (path.startsWith("/central/webapi/")) {
                                submitParams.put(String.format("file%s", i + 1), path);
                            } else {
                                uploadFile(path, i + 1);
                                pendingLeaveUploads++;
                            }
                        }
                        for (int i = 0; i < abroadFiles.size(); i++) {
                            String path = abroadFiles.get(i);
                            if (path.startsWith("/central/webapi/")) {
                                submitParams.put("go_abroad_file", path);
                            } else {
                                uploadFile(path, i + 1 + 3);
                                pendingAbroadUploads++;
                            }
                        }
                        if (pendingLeaveUploads == 0 && pendingAbroadUploads == 0) {
                            fetchSubstitutes();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            builder.setNegativeButton("取消", null);
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 初始資料共九個請求，全部回應後才結束載入
    private void onLoadStep() {
        if (++loadCount == 9) {
            if (editMode) {
                fillForm();
            }
            pageLoadingDialog.dismiss();
        }
    }

    /**
     * Builds the option labels for one picker, shows them as a single-choice list and writes the
     * tapped choice back into params and the labels. Choices arrive as an index, so each list's
     * order must match the array it is read from in the click handler.
     */
    private void showPicker(final String type) {
        String[] items = new String[0];
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (type) {
            case "reason": {
                builder.setTitle("選擇請假事由");
                // Slot 0 is always "other" and the type's preset reasons follow, so an empty
                // filteredReasons still offers the free-text choice.
                items = new String[filteredReasons.length() + 1];
                items[0] = "其他";
                for (int i = 1; i < filteredReasons.length() + 1; i++) {
                    items[i] = filteredReasons.optJSONObject(i - 1).optString("reason");
                }
                break;
            }
            case "leave_sub_type": {
                String reqclassifyNo = params.optString("reqclassify_no");
                if (reqclassifyNo.equals("12")) {
                    builder.setTitle("選擇喪亡對象");
                    items = new String[reqClassify12Objects.length()];
                    for (int i = 0; i < reqClassify12Objects.length(); i++) {
                        items[i] = reqClassify12Objects.optJSONObject(i).optString("name");
                    }
                    break;
                }
                builder.setTitle("選擇請假子類別");
                // filterSubTypes has already kept only this type's entries, so every slot gets a
                // label and the index matches subTypes.
                items = new String[subTypes.length()];
                for (int i = 0; i < subTypes.length(); i++) {
                    JSONObject item = subTypes.optJSONObject(i);
                    String label = item.optString("label");
                    if (item.optString("no").equals(reqclassifyNo)) {
                        items[i] = label;
                    }
                }
                break;
            }
            case "leave_type": {
                builder.setTitle("選擇請假類別");
                items = new String[leaveTypes.length()];
                for (int i = 0; i < leaveTypes.length(); i++) {
                    JSONObject item = leaveTypes.optJSONObject(i);
                    items[i] = item.has("name") ? item.optString("name") : "";
                }
                break;
            }
            case "hold_dept": {
                builder.setTitle("選擇導護代理處室");
                // When external teachers exist, the list gains one extra last slot for them. With
                // 5 departments the external entry is index 5, and the click handler recognises it
                // by its label.
                items = new String[outTeachers.length() > 0 ? schoolPositions.length() + 1 : schoolPositions.length()];
                for (int i = 0; i < schoolPositions.length(); i++) {
                    JSONObject item = schoolPositions.optJSONObject(i);
                    items[i] = item.has("dept_name") ? item.optString("dept_name") : "";
                }
                if (outTeachers.length() > 0) {
                    items[schoolPositions.length()] = "外聘教師";
                }
                break;
            }
            case "hold_name": {
                // Collects the distinct position ids of the chosen department as a quoted list
                // such as 'a','b', and loads the matching teachers from TeacherCache. It drops the
                // applicant by name and rebuilds holdPositions as one row per person, so the
                // tapped index maps to that person's posid, position name and teaid.
                HashMap map = new HashMap<>();
                builder.setTitle("選擇導護代理人員");
                StringBuilder posIds = new StringBuilder();
                for (int i = 0; i < holdPositions.length(); i++) {
                    JSONObject item = holdPositions.optJSONObject(i);
                    String posId;
                    if (item.has("pos_id")) {
                        posId = item.optString("pos_id");
                    } else if (item.has("posid")) {
                        posId = item.optString("posid");
                    } else {
                        posId = "";
                    }
                    String posName = item.has("pos_name") ? item.optString("pos_name")
                            : item.has("posname") ? item.optString("posname") : "";
                    if (!map.containsKey(posId)) {
                        map.put(posId, posName);
                        posIds.append("'");
                        posIds.append(posId);
                        posIds.append("',");
                    }
                }
                if (!posIds.toString().equals("")) {
                    // The trailing comma is cut, so "'a','b'," becomes "'a','b'".
                    StringBuilder idList = new StringBuilder(posIds.substring(0, posIds.length() - 1));
                    List<PersonRecord> people = TeacherCache.getInstance(this).getTeachersByKeysUnsorted(idList.toString(), teacher.getSchno());
                    String myName = teacher.getName();
                    for (int i = 0; i < people.size(); i++) {
                        if (people.get(i).getName().equals(myName)) {
                            people.remove(i);
                        }
                    }
                    items = new String[people.size()];
                    holdPositions = new JSONArray();
                    for (int i = 0; i < people.size(); i++) {
                        String teaName = people.get(i).getName();
                        String posId = people.get(i).getPosId();
                        String teaId = String.valueOf(people.get(i).getTeaId());
                        items[i] = teaName;
                        JSONObject item = new JSONObject();
                        try {
                            item.put("posid", posId);
                            item.put("posidName", map.get(posId));
                            item.put("teaid", teaId);
                            item.put("teaName", teaName);
                            holdPositions.put(item);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
                // With no positions, as after choosing the external-teacher department, the list
                // shows the external teachers' names, and the index maps into outTeachers.
                if ("外聘教師".equals(holdDeptText.getText().toString())) {
                    items = new String[outTeachers.length()];
                    for (int i = 0; i < outTeachers.length(); i++) {
                        items[i] = outTeachers.optJSONObject(i).optString("out_name");
                    }
                }
                break;
            }
            case "alt_dept": {
                builder.setTitle("選擇職務代理處室");
                items = new String[outTeachers.length() > 0 ? schoolPositions.length() + 1 : schoolPositions.length()];
                for (int i = 0; i < schoolPositions.length(); i++) {
                    JSONObject item = schoolPositions.optJSONObject(i);
                    items[i] = item.has("dept_name") ? item.optString("dept_name") : "";
                }
                if (outTeachers.length() > 0) {
                    items[schoolPositions.length()] = "外聘教師";
                }
                break;
            }
            case "alt_name": {
                // Mirrors the hold_name case for the job substitute, rebuilding altPositions per
                // person.
                HashMap map = new HashMap<>();
                builder.setTitle("選擇職務代理人員");
                StringBuilder posIds = new StringBuilder();
                for (int i = 0; i < altPositions.length(); i++) {
                    JSONObject item = altPositions.optJSONObject(i);
                    String posId;
                    if (item.has("pos_id")) {
                        posId = item.optString("pos_id");
                    } else if (item.has("posid")) {
                        posId = item.optString("posid");
                    } else {
                        posId = "";
                    }
                    String posName = item.has("pos_name") ? item.optString("pos_name")
                            : item.has("posname") ? item.optString("posname") : "";
                    if (!map.containsKey(posId)) {
                        map.put(posId, posName);
                        posIds.append("'");
                        posIds.append(posId);
                        posIds.append("',");
                    }
                }
                AppLog.debug(logTag, "constr = " + posIds);
                if (!posIds.toString().equals("")) {
                    StringBuilder idList = new StringBuilder(posIds.substring(0, posIds.length() - 1));
                    List<PersonRecord> people = TeacherCache.getInstance(this).getTeachersByKeysUnsorted(idList.toString(), teacher.getSchno());
                    String myName = teacher.getName();
                    for (int i = 0; i < people.size(); i++) {
                        if (people.get(i).getName().equals(myName)) {
                            people.remove(i);
                        }
                    }
                    items = new String[people.size()];
                    altPositions = new JSONArray();
                    for (int i = 0; i < people.size(); i++) {
                        String teaName = people.get(i).getName();
                        String posId = people.get(i).getPosId();
                        String teaId = String.valueOf(people.get(i).getTeaId());
                        items[i] = teaName;
                        JSONObject item = new JSONObject();
                        try {
                            item.put("posid", posId);
                            item.put("posidName", map.get(posId));
                            item.put("teaid", teaId);
                            item.put("teaName", teaName);
                            altPositions.put(item);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
                if ("外聘教師".equals(altDeptText.getText().toString())) {
                    items = new String[outTeachers.length()];
                    for (int i = 0; i < outTeachers.length(); i++) {
                        items[i] = outTeachers.optJSONObject(i).optString("out_name");
                    }
                }
                break;
            }
            default:
                return;
        }
        final String[] choices = items;
        // Passing -1 means no entry starts selected, so any tap, even on the first item, counts as
        // a new choice.
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                try {
                    switch (type) {
                        // A new type clears the old sub-type before applyLeaveRules redraws the
                        // form for it.
                        case "leave_type": {
                            JSONObject item = leaveTypes.optJSONObject(which);
                            String no = item.optString("no");
                            String name = item.optString("name");
                            leaveTypeText.setText(name);
                            params.put("reqclassify_name", name);
                            params.put("reqclassify_no", no);
                            leaveSubTypeText.setText("選擇請假子類別");
                            params.remove("spec_type");
                            applyLeaveRules();
                            break;
                        }
                        case "leave_sub_type": {
                            String reqclassifyNo = params.optString("reqclassify_no");
                            if (reqclassifyNo.equals("12")) {
                                JSONObject item = reqClassify12Objects.optJSONObject(which);
                                String code = item.optString("code");
                                String name = item.optString("name");
                                leaveSubTypeText.setText(name);
                                params.put("object", code);
                                break;
                            }
                            JSONObject item = subTypes.optJSONObject(which);
                            String label = item.optString("label");
                            String value = item.optString("value");
                            leaveSubTypeText.setText(label);
                            params.put("spec_type", value);
                            // Only sub-type 3 of type 14 needs a true date, so picking it shows
                            // that block with the type's label, and any other value hides it.
                            if (reqclassifyNo.equals("14")) {
                                if (value.equals("3")) {
                                    String desc = leaveTypeMap.get(reqclassifyNo).optString("turedate_desc", "事實發生日");
                                    trueDateBlock.setVisibility(View.VISIBLE);
                                    trueDateTitle.setText(desc);
                                    break;
                                }
                                trueDateBlock.setVisibility(View.GONE);
                            }
                            break;
                        }
                        case "alt_dept": {
                            // The external-teacher department is stored as "reqout" with no
                            // department name, and the position list is emptied so the name picker
                            // falls back to outTeachers.
                            if ("外聘教師".equals(choices[which])) {
                                altDeptText.setText("外聘教師");
                                params.put("alt_dept", "reqout");
                                params.put("alt_dept_name", null);
                                altPositions = new JSONArray();
                            } else {
                                JSONObject item = schoolPositions.optJSONObject(which);
                                String deptId = item.optString("dept_id");
                                String deptName = item.optString("dept_name");
                                altPositions = item.optJSONArray("positions") == null ? new JSONArray()
                                        : item.optJSONArray("positions");
                                altDeptText.setText(deptName);
                                params.put("alt_dept", deptId);
                                params.put("alt_dept_name", deptName);
                            }
                            // Changing department drops any previously chosen person, so no stale
                            // substitute is sent.
                            altNameText.setText("選擇人員");
                            params.remove("alt_posid");
                            params.remove("alt_posid_name");
                            params.remove("req_alt");
                            params.remove("req_alt_name");
                            break;
                        }
                        case "alt_name": {
                            altNameText.setText(choices[which]);
                            // An external substitute is identified only by its "id" in
                            // outTeachers. Its position and name fields are set to null and no
                            // leave check is made.
                            if ("外聘教師".equals(altDeptText.getText().toString())) {
                                JSONObject item = outTeachers.optJSONObject(which);
                                params.put("alt_posid", null);
                                params.put("alt_posid_name", null);
                                params.put("req_alt", item.optInt("id"));
                                params.put("req_alt_name", null);
                                break;
                            }
                            // getJSONObject and getString throw on a missing row or key. The catch
                            // below then stops the choice from being stored, although the name
                            // label has already changed.
                            JSONObject item = altPositions.getJSONObject(which);
                            String teaName = item.getString("teaName");
                            String posidName = item.getString("posidName");
                            String posid = item.getString("posid");
                            String teaid = item.getString("teaid");
                            params.put("alt_posid", posid);
                            params.put("alt_posid_name", posidName);
                            params.put("req_alt", Integer.parseInt(teaid));
                            params.put("req_alt_name", teaName);
                            checkTeacherLeave(teaid, "alt");
                            break;
                        }
                        case "hold_dept": {
                            if ("外聘教師".equals(choices[which])) {
                                holdDeptText.setText("外聘教師");
                                params.put("hold_dept", "reqout");
                                params.put("hold_dept_name", null);
                                holdPositions = new JSONArray();
                            } else {
                                JSONObject item = schoolPositions.optJSONObject(which);
                                String deptId = item.optString("dept_id");
                                String deptName = item.optString("dept_name");
                                holdPositions = item.optJSONArray("positions") == null ? new JSONArray()
                                        : item.optJSONArray("positions");
                                holdDeptText.setText(deptName);
                                params.put("hold_dept", deptId);
                                params.put("hold_dept_name", deptName);
                            }
                            holdNameText.setText("選擇人員");
                            params.remove("hold_posid");
                            params.remove("hold_posid_name");
                            params.remove("req_hold");
                            params.remove("req_hold_name");
                            break;
                        }
                        case "hold_name": {
                            holdNameText.setText(choices[which]);
                            if ("外聘教師".equals(holdDeptText.getText().toString())) {
                                JSONObject item = outTeachers.optJSONObject(which);
                                params.put("hold_posid", null);
                                params.put("req_hold", item.optInt("id"));
                                params.put("req_hold_name", null);
                                break;
                            }
                            JSONObject item = holdPositions.getJSONObject(which);
                            String teaName = item.getString("teaName");
                            String posidName = item.getString("posidName");
                            String posid = item.getString("posid");
                            String teaid = item.getString("teaid");
                            params.put("hold_posid", posid);
                            params.put("hold_posid_name", posidName);
                            params.put("req_hold", Integer.parseInt(teaid));
                            params.put("req_hold_name", teaName);
                            checkTeacherLeave(teaid, "hold");
                            break;
                        }
                        case "reason":
                            reasonText.setText(choices[which]);
                            if (which == 0) {
                                reasonEdit.setVisibility(View.VISIBLE);
                                break;
                            }
                            reasonEdit.setVisibility(View.GONE);
                            break;
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * Offers the camera, the image gallery or any application file. Camera results arrive in
     * onActivityResult through the 9981 branch, which uses photoFile, and picked files through the
     * 9973 branch, which resolves the path with FilePicker.getPath.
     */
    private void showImageSourceDialog() {
        new AlertDialog.Builder(this).setTitle("請選擇照片來源")
                .setSingleChoiceItems(new String[]{"相機", "圖片庫", "上傳附件"}, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (which != 0) {
                            if (which != 1) {
                                if (which == 2) {
                                    fileHelper.pickFile("application/*");
                                }
                            } else {
                                fileHelper.pickFile("image/*");
                            }
                        } else {
                            photoFile = imageHelper.captureImage();
                        }
                    }
                }).setNeutralButton("取消", null).show();
    }

    // 列出請假區間內每一天供選取
    private void loadCtcCards() {
        String reqclassifyNo = params.optString("reqclassify_no");
        JSONObject leaveType = leaveTypeMap.get(reqclassifyNo);
        if (leaveType != null) {
            boolean card = leaveType.optBoolean("card");
            if (leaveType.optBoolean("showc14")) {
                ctcDates = new ArrayList<>();
                String startDate = params.optString("req_start").substring(0, 8);
                String endDate = params.optString("req_end").substring(0, 8);
                if (Long.parseLong(startDate) > Long.parseLong(endDate)) {
                    showAlert(getString(R.string.notice), "請假日期設定錯誤，無法設定國民旅遊卡");
                    return;
                }
                // Days are compared as yyyyMMdd numbers, and DateTools.addDays steps forward one
                // day at a time.
                for (; Long.parseLong(startDate) <= Long.parseLong(endDate); startDate = DateTools.addDays(startDate, 1)) {
                    ctcDates.add(startDate);
                }
                AppLog.debug(logTag, "ctcArray = " + ctcDates);
                setupTagFlow(ctcTags, "ctc");
                if (card) {
                    ctcBlock.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    // 重組請假起訖時間後查詢重複請假
    protected void checkOverlap(){

        if(!ready) return;

        try {
            String req_start = params.optString("req_start"); // yyyyMMddHHmm
            String req_end = params.optString("req_end");
            String reqclassifyNo = params.optString("reqclassify_no");
            String allday = params.optString("allday");
            params.optString("c14");
            switch (allday) {
                case "0": // 全天
                    params.put("req_start", String.format("%s%s%s", req_start.substring(0,8),amAttachHour,amAttachMin));
                    params.put("req_end", String.format("%s%s%s", req_end.substring(0,8),pmDetachHour,pmDetachMin));
                    break;
                case "1": // 上午
                    params.put("req_start", String.format("%s%s%s", req_start.substring(0,8),amAttachHour,amAttachMin));
                    params.put("req_end", String.format("%s%s%s", req_end.substring(0,8),amDetachHour,amDetachMin));
                    break;
                case "2": // 下午
                    params.put("req_start", String.format("%s%s%s", req_start.substring(0,8),pmAttachHour,pmAttachMin));
                    params.put("req_end", String.format("%s%s%s", req_end.substring(0,8),pmDetachHour,pmDetachMin));
                    break;
                default:
                    break;
            }
            req_start = params.optString("req_start");
            req_end = params.optString("req_end");

            // The domestic choice of type "1" rebuilds the day cards, because the leave span may
            // have changed.
            if(reqclassifyNo.equals("1") && c14Index == 0){
                loadCtcCards();
            }

            // This alert appears on any date or mode change made before a leave type is chosen.
            if(reqclassifyNo.equals("")){
                showAlert(getString(R.string.notice),
                        "請選擇假別");
                return;
            }

            long sdate = Long.parseLong(req_start);
            long edate = Long.parseLong(req_end);


            // A reversed span sends no request, so the previous breakdown and dateInfo stay as
            // they were.
            if(sdate > edate){
                AppLog.debug(logTag,"請假日期設定錯誤");
                return;
            }

            requestDialog.setMessage(getString(R.string.leave_agent_loading_check_dul));
            requestDialog.show();

            // From here, params names the request body and hides the form field. That is why the
            // checkboxes below are reached through this.
            JSONObject params = new JSONObject();
            params.put("start_date", req_start.substring(0,8)); // 請假區間
            params.put("end_date", req_end.substring(0,8));
            params.put("cycle_day_str", "");
            params.put("day_type", allday);
            // Only custom mode sends times, taken from the HH at positions 8 to 10 and the mm at
            // positions 10 to 12 of each stamp.
            if("3".equals(allday)){
                String start_time = req_start;
                String end_time = req_end;

                params.put("start_hr", start_time.substring(8,10));
                params.put("end_hr", end_time.substring(8,10));
                params.put("start_min", start_time.substring(10,12));
                params.put("end_min", end_time.substring(10,12));
            }
            params.put("holiday", this.holidayCheck.isChecked()?"1":""); // 是否包含國定假日
            params.put("count_break", this.lunchCheck.isChecked()?"1":"");
            params.put("no",leaveStatus);
            params.put("teaid", Integer.parseInt(teacher.getUserid()));
            params.put("reqclassify_no", reqclassifyNo); // 假別號碼
            params.put("angular", "1");

            new LeaveAgentApi(this).selectReqCycleDate(session.getTargetUrlBase(),params,  session.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onConfirm() {

    }

    /**
     * Finishes the activity. The success path of a save also ends here, after setting RESULT_OK.
     */
    @Override
    public void onCancel() {
        finish();
    }

    /**
     * The reply, getAttdetbydate, sets the office hours that every time rebuild depends on, using
     * today's date and the teacher's leave status.
     */
    protected void fetchAttendance(){
        try {
            JSONObject params = new JSONObject();
            params.put("method","attdetbydate");
            params.put("leavestatue",leaveStatus);
            params.put("date",DateTools.currentTimestamp(8)); // 目前日期

            new LeaveAgentApi(this).selectReqstatue("getAttdetbydate",session.getTargetUrlBase(),params,session.getAccessToken());
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    protected void fetchLeaveTypes(){
        try {
            JSONObject params = new JSONObject();
            params.put("getreqlimitday", "1");
            params.put("angular","1");

            new LeaveAgentApi(this).selectReqclassify("getLeaveType",session.getTargetUrlBase(),params,session.getAccessToken());
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The shared requestDialog opens here. The next reply of any kind closes it, because onSuccess
     * and onFailure dismiss it first.
     */
    protected void fetchSpectypes(){

        requestDialog.setMessage(getString(R.string.loading));
        requestDialog.show();
        JSONObject params = new JSONObject();
        try {

            params.put("method","spectype");
            params.put("leavestatue", leaveStatus);

            params.put("angular","1");

            new LeaveAgentApi(this).selectReqclassify("getSpectype",session.getTargetUrlBase(),params,session.getAccessToken());
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    protected void fetchReqClassify12(){

        try {

            JSONObject params = new JSONObject();
            params.put("method", "reqclassify12object");

            params.put("angular","1");

            new LeaveAgentApi(this).selectReqclassify("getReqclassify12object",session.getTargetUrlBase(),params,session.getAccessToken());
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The API name carries the check type, so the reply arrives as getReqleaveTool_alt or
     * getReqleaveTool_hold and warns about the matching substitute. The days checked are those
     * from the last overlap reply.
     */
    protected void checkTeacherLeave(String teacher_id, String checkType){

        try {

            JSONObject params = new JSONObject();

            params.put("angular", "1");
            params.put("method", "checkTeacherHasLeave");
            params.put("date_info", cycleDates);
            params.put("teaid", teacher_id);

            new LeaveAgentApi(this).selectReqleaveToolList(String.format("getReqleaveTool_%s", checkType),session.getTargetUrlBase(),params,session.getAccessToken());
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    protected void fetchOutTeachers(){
        JSONObject params = new JSONObject();
        try {

            params.put("only_visible", "1");
            params.put("angular","1");

            new LeaveAgentApi(this).selectReqout("getReqout",session.getTargetUrlBase(),new JSONObject(), session.getAccessToken());
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    protected void fetchReasons(){
        JSONObject params = new JSONObject();
        try {

            params.put("angular","1");

            new LeaveAgentApi(this).selectReqreason("getReqreason",session.getTargetUrlBase(),params,session.getAccessToken());
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The first link in the load chain. Its reply supplies the leave status and the compensatory
     * unit, starts the type, sub-type and office-hours requests, and fills the quick-select names.
     */
    protected void fetchTeaStatus(){

        try {

            JSONObject params = new JSONObject();
            params.put("atschool", "1");
            params.put("getAltAndHoldInfo", "1");
            params.put("teaid", Integer.parseInt(teacher.getUserid()));
            params.put("angular","1");

            LeaveAgentApi api = new LeaveAgentApi(this);
            api.selectTeaStatue("getTeaStatus", session.getTargetUrlBase() ,params, session.getAccessToken());

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The final step after the substitute lookup. The returned lesson list is attached as
     * switch_info, and the request is sent as an update when editing or as an insert otherwise.
     */
    protected void sendLeaveRequest(JSONArray model){

        try {

            submitParams.put("switch_info", model);
            submitParams.put("angular", "1");

            LeaveAgentApi api = new LeaveAgentApi(this);
            if(editMode){
                api.updateReqleave("setReqleave", session.getTargetUrlBase(), submitParams, session.getAccessToken());
            } else{
                api.insertReqleave("newReqleave", session.getTargetUrlBase(), submitParams, session.getAccessToken());
            }

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Asks for the lessons that need substitutes over dateInfo. Its getSublsn reply calls
     * sendLeaveRequest.
     */
    protected void fetchSubstitutes(){
        try {

            JSONObject params = new JSONObject();
            params.put("seyear", teacher.getSeyear());
            params.put("sesem", teacher.getSesem());
            params.put("teaid", Integer.parseInt(teacher.getUserid()));
            params.put("date_info", dateInfo);
            params.put("angular","1");

            new LeaveAgentApi(this).selectSublsn("getSublsn",session.getTargetUrlBase(),params,session.getAccessToken());
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The reply arrives under the name reruireAlt and sets altEssential.
     */
    protected void fetchAltRequired() {
        try {

            JSONObject params = new JSONObject();
            params.put("angular", "1");

            new LeaveAgentApi(this).requireAlt(session.getTargetUrlBase(), params, session.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads one local file. The reply arrives as uploadData_<reqIndex>, and onSuccess uses the
     * index to decide where the stored path goes. Without a network only a toast is shown.
     */
    protected void uploadFile(String filePath, int reqIndex){
        requestDialog.setMessage(getString(R.string.loading));
        requestDialog.show();

        try {
            boolean isNetwork = session.isNetworkAvailable(this);
            if(isNetwork){
                JSONObject params = new JSONObject();
                params.put("file",filePath);

                new UploadService(this).uploadDataWithIndex(session.getTargetUrlBase(),params, session.getAccessToken(),filePath,reqIndex);
            } else{
                Toast.makeText(this,R.string.no_network,Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onReset2() {

    }

    /**
     * Everything up to and including the first colon of the server message is dropped. For
     * example, "code: bad file" becomes " bad file". A message mentioning the whitelist is
     * replaced with the list of allowed file extensions.
     */
    @Override
    public void onFailure(JSONObject result, String apiName) {

        requestDialog.dismiss();

        String message = result.has("message") ?
                result.optString("message") :
                getString(R.string.unkoown_error);

        message = message.substring(message.indexOf(":")+1);

        String text;
        if(message.contains("白名單")){
            text = "只提供副檔名為pdf, xls, xlsx, doc, docx的檔案上傳";
        } else {
            text = message;
        }
        showAlert(getString(R.string.error),text);
    }

    /**
     * Handles every date picker result by its tag. For the leave start in modes 0 to 2, both
     * stamps are rebuilt from the picked day and the office hours. Custom mode keeps the picked
     * time and changes only the start. Leave dates then trigger an overlap check, and the other
     * tags only store and show the date.
     */
    @Override
    public void onDateSelected(String date, String tag) {

        AppLog.debug(logTag,"date = "+date+", tag = "+tag);
        // 日期格式 yyyyMMddHHmm

        String dateRead = DateTools.formatPattern(date,true,"yyyy-MM-dd(E)"); // 只抓日期
        String timeRead = DateTools.formatPattern(date,true,"yyyy-MM-dd(E) HH:mm"); // 抓日期與時間
        String allday = params.optString("allday","0");
        try {
            switch (tag) {
                case "leave_sdate": // 開始時間
                    switch (allday){
                        case "0":
                            params.put("req_start", String.format("%s%s%s", date.substring(0,8), amAttachHour, amAttachMin));
                            params.put("req_end", String.format("%s%s%s", date.substring(0,8), pmDetachHour, pmDetachMin));
                            break;
                        case "1":
                            params.put("req_start", String.format("%s%s%s", date.substring(0,8), amAttachHour, amAttachMin));
                            params.put("req_end", String.format("%s%s%s", date.substring(0,8), amDetachHour, amDetachMin));
                            break;
                        case "2":
                            params.put("req_start", String.format("%s%s%s", date.substring(0,8), pmAttachHour, pmAttachMin));
                            params.put("req_end", String.format("%s%s%s", date.substring(0,8), pmDetachHour, pmDetachMin));
                            break;
                        case "3":
                            params.put("req_start", date.substring(0,12));
                            break;
                        default:
                            break;
                    }

                    leaveStartText.setText(allday.equals("3") ? timeRead : dateRead);
                    checkOverlap();
                    break;
                case "leave_edate":
                    // The end is stored exactly as picked. checkOverlap then replaces its time
                    // part for modes 0 to 2.
                    params.put("req_end",date);
                    leaveEndText.setText(allday.equals("3") ? timeRead : dateRead);

                    checkOverlap();
                    break;
                case "true_date":
                    params.put("turedate",date);
                    trueDateText.setText(dateRead);
                    break;
                case "abroad_sdate":
                    params.put("go_abroad_sdate",date);
                    abroadStartText.setText(dateRead);
                    break;
                case "abroad_edate":
                    params.put("go_abroad_edate",date);
                    abroadEndText.setText(dateRead);
                    break;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 9973 is a picked file, 101 is the compensatory-leave screen and 9981 is a camera
        // capture. The two file branches rely on fileTarget, set before the dialog, to choose the
        // list.
        switch (requestCode) {
            case 9973:
                if (data != null) {
                    String path = FilePicker.getPath(this, data.getData());
                    File file = new File(path);
                    if(file.exists()) {
                        addAttachment(path);
                    } else{
                        showAlert(getString(R.string.error),"找不到檔案");
                    }
                }
                break;
            case 101:
                // Any positive result code counts as a selection. The screen returns the chosen
                // records as req_memo and the hours they cover as total_need.
                if(resultCode > 0){
                    try{
                        String complement = data.getStringExtra("req_memo");
                        int totalNeed = data.getIntExtra("total_need",0);

                        params.put("req_memo",complement);

                        // Hours are split into 8-hour days, so a total_need of 20 reads as 2 days
                        // and 4 hours.
                        String text = String.format("  已選擇補休單(%s日%s時)",totalNeed / 8, totalNeed % 8);

                        Bitmap bm = ImageTools.scaleBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.icon_correct_green),(int)getResources().getDimension(R.dimen.pic_size_half));
                        ImageSpan image = new ImageSpan(this,bm, ImageSpan.ALIGN_BASELINE);
                        SpannableString span = new SpannableString(text);
                        span.setSpan(new UnderlineSpan(),0,text.length(),Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        span.setSpan(new ForegroundColorSpan(Color.parseColor("#09b7b7")) , 0 , text.length() , Spanned.SPAN_INCLUSIVE_EXCLUSIVE );
                        span.setSpan(image,0,1,Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        compText.setText(span);
                    } catch (JSONException e){
                        e.printStackTrace();
                    }
                }
                break;

            case 9981:
                if (resultCode == RESULT_OK) {
                    if (photoFile != null) {
                        imageHelper.fixOrientation(photoFile);
                        String path = photoFile.getAbsolutePath();
                        addAttachment(path);
                    }else {
                        showAlert(getString(R.string.error), "請重新嘗試");
                    }
                }
                break;
        }
    }

    /**
     * Routes every server reply by API name. The nine load replies store their lists and call
     * onLoadStep. The overlap reply recomputes the leave length and dateInfo. Upload replies count
     * down and start the substitute lookup when both counters reach zero. The insert or update
     * reply shows the result and closes the screen on success.
     */
    @Override
    public void onSuccess(JSONArray jsonArray, String apiName, JSONObject msgObj) throws JSONException {
        AppLog.debug(logTag,"ApiName = "+apiName +" para = "+jsonArray +" extra = "+msgObj);
        requestDialog.dismiss();

        switch (apiName){
            case "getReqleaveTool_hold": {
                if(jsonArray.length() > 0){
                    JSONObject item = jsonArray.optJSONObject(0);
                    boolean atSchool = item.optBoolean("is_at_school");

                    if(!atSchool){
                        String hold_name = holdNameText.getText().toString();
                        String msg = String.format("%s於您的請假時間內已請假，無法擔任導代", hold_name);
                        showAlert(getString(R.string.notice),msg);
                    }
                }
                break;
            }
            case "getSchposition":
                schoolPositions = jsonArray;
                onLoadStep();
                break;
            case "getTeaStatus": {
                // The next three requests start only if the teacher status came back. Without it
                // the load can never reach nine replies.
                if(jsonArray.length() > 0) {
                    JSONObject obj = jsonArray.getJSONObject(0);
                    cpsUnit = obj.optString("cps_unit");
                    leaveStatus = obj.optString("leavestatue");

                    fetchLeaveTypes();
                    fetchSpectypes();
                    fetchAttendance();
                }

                // 職務代理人與導護代理人快速選取
                altQuickList = msgObj.optJSONArray("req_alts") == null ? new JSONArray() : msgObj.optJSONArray("req_alts");
                holdQuickList = msgObj.optJSONArray("req_holds") == null ? new JSONArray() : msgObj.optJSONArray("req_holds");
                buildQuickSelect();
                onLoadStep();
                break;
            }
            case "getReqclassify12object":
                reqClassify12Objects = msgObj.optJSONArray("reqclassify12object");
                onLoadStep();
                break;
            case "getSpectype": {

                spectypes = msgObj.has("spectypes") ? msgObj.optJSONArray("spectypes") : new JSONArray();

                String reqclassifyNo = params.optString("reqclassify_no");
                String specTypeStr = params.optString("spec_type");

                // In edit mode the stored sub-type value is turned back into its label. Both the
                // type number and the value must match.
                if(!StringUtil.isBlank(reqclassifyNo) && !StringUtil.isBlank(specTypeStr)){
                    for (int i = 0; i < spectypes.length(); i++) {
                        JSONObject item = spectypes.optJSONObject(i);
                        String typeName = item.optString("label");
                        String typeNo = item.optString("value");
                        if(reqclassifyNo.equals(item.optString("no")) && specTypeStr.equals(typeNo)){
                            leaveSubTypeText.setText(typeName);
                        }
                    }
                }
                onLoadStep();
                break;
            }
            case "getAttdetbydate": {
                // 上下班時間
                JSONObject attendance;
                // A missing attendance object leaves every office-hour part as an empty string, so
                // rebuilt stamps would hold only the date.
                if (msgObj.has("attdetobj")) {
                    attendance = msgObj.optJSONObject("attdetobj");
                } else {
                    attendance = new JSONObject();
                }
                String name = attendance.optString("name");
                amAttachHour = attendance.optString("am_attatch_hr");
                amAttachMin = attendance.optString("am_attatch_min");
                amDetachHour = attendance.optString("am_detatch_hr");
                amDetachMin = attendance.optString("am_detatch_min");
                pmAttachHour = attendance.optString("pm_attatch_hr");
                pmAttachMin = attendance.optString("pm_attatch_min");
                pmDetachHour = attendance.optString("pm_detatch_hr");
                pmDetachMin = attendance.optString("pm_detatch_min");
                workTimeText.setText(String.format("(%s %s:%s~%s:%s,%s:%s~%s:%s)", name, amAttachHour, amAttachMin,
                        amDetachHour, amDetachMin, pmAttachHour, pmAttachMin, pmDetachHour, pmDetachMin));
                onLoadStep();
                break;
            }
            // Each day adds total_days times 8 plus total_hours. Two days and three hours give 19
            // hours, shown as "2日 3小時". Any day whose item has can_leave is listed, joined with
            // "、", in a duplicate-leave warning.
            case "req_cycle_date": {
                totalHours = 0;
                cycleDates = jsonArray;
                String hasLeavePerson = "";
                for(int i=0;i<jsonArray.length();i++){
                    JSONObject item = jsonArray.getJSONObject(i);
                    String date = item.optString("date");
                    int total_day = item.optInt("total_days");
                    int total_hr = item.optInt("total_hours");
                    totalHours = totalHours + total_day * 8 + total_hr;

                    if(item.has("can_leave")){
                        String day = DateTools.formatPattern(date,true,"yyyy-MM-dd(E)");
                        if(hasLeavePerson.equals("")) {
                            hasLeavePerson = hasLeavePerson.concat(day);
                        } else{
                            hasLeavePerson = hasLeavePerson.concat("、"+day);
                        }
                    }
                }

                if(!hasLeavePerson.equals("")){
                    showAlert(getString(R.string.notice),String.format("%s重複請假",hasLeavePerson));
                }

                // dateInfo always holds exactly one summary object for the whole span. Times are
                // included only in custom mode.
                dateInfo = new JSONArray();
                JSONObject newObj = new JSONObject();

                String req_start = params.optString("req_start"); // yyyyMMddHHmm
                String req_end = params.optString("req_end");
                String allday = params.optString("allday");

                newObj.put("total_day",totalHours / 8);
                newObj.put("total_hour",totalHours % 8);
                newObj.put("day_type",allday);
                newObj.put("start_date",req_start.substring(0,8));
                newObj.put("end_date",req_end.substring(0,8));

                if("3".equals(allday)){
                    newObj.put("start_hour",req_start.substring(8,10));
                    newObj.put("end_hour",req_end.substring(8,10));
                    newObj.put("start_min",req_start.substring(10,12));
                    newObj.put("end_min",req_end.substring(10,12));
                }

                dateInfo.put(newObj);

                totalTimeText.setText(String.format("%s日 %s小時",totalHours / 8,totalHours % 8));

                // 請假日確認後，若已有代理人則再檢查其是否請假
                if(params.has("req_alt")){
                    checkTeacherLeave(params.optString("req_alt"), "alt");
                }
                if(params.has("req_hold")){
                    checkTeacherLeave(params.optString("req_hold"), "hold");
                }
                break;
            }
            case "getReqreason":
                reasons = jsonArray;
                onLoadStep();
                break;
            case "getReqout":
                outTeachers = jsonArray;
                onLoadStep();
                break;
            case "getSublsn":
                sendLeaveRequest(jsonArray);
                break;
            case "newReqleave": //新假申請
            case "setReqleave": {
                JSONObject obj;
                if(jsonArray.length() > 0) {
                    obj = jsonArray.optJSONObject(0);
                } else {
                    obj = new JSONObject();
                }

                // A value of 1 or more means success. A value of 0 shows the first available text
                // among message, error_message and the joined error_messages, falling back to an
                // unknown-error string. Negative values show nothing.
                int value = obj.optInt("value");
                if (value < 1) {
                    if (value == 0) {
                        String errorMessage = msgObj.optString("message");
                        String errorMsg = msgObj.optString("error_message");
                        JSONArray errorMsgs = msgObj.optJSONArray("error_messages");

                        if (StringUtil.isBlank(errorMessage)) {
                            if (!StringUtil.isBlank(errorMsg)) {
                                errorMessage = errorMsg;
                            } else if (errorMsgs != null && errorMsgs.length() > 0) {
                                // Quotes and brackets are stripped, so ["a","b"] reads a,b.
                                errorMessage = errorMsgs.toString().replaceAll("\"", "").replaceAll("\\[", "").replaceAll("]", "");
                            } else {
                                errorMessage = getString(R.string.unkoown_error);
                            }
                        }
                        showAlert(getString(R.string.error), errorMessage);
                    }
                } else {
                    if(params.optInt("catagory") == 1){
                        Toast.makeText(this, R.string.leave_agent_leave_save_success,Toast.LENGTH_SHORT).show();
                    } else
                        Toast.makeText(this, R.string.leave_agent_leave_insert_success,Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    onCancel();
                }
                break;
            }
            case "getReqleaveTool_alt": {
                if(jsonArray.length() > 0){
                    JSONObject item = jsonArray.optJSONObject(0);
                    boolean atSchool = item.optBoolean("is_at_school");

                    if(!atSchool){
                        String alt_name = altNameText.getText().toString();
                        String msg = String.format("%s於您的請假時間內已請假，無法擔任職代", alt_name);
                        showAlert(getString(R.string.notice),msg);
                    }
                }
                break;
            }
            case "getLeaveType": {
                leaveTypes = jsonArray;
                leaveTypeMap = new HashMap<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject req = jsonArray.optJSONObject(i);
                    String reqNo = req.optString("no");
                    leaveTypeMap.put(reqNo, req);
                }

                // 依請假狀態取得各假別最小單位
                JSONArray reqLimitDays = msgObj.getJSONArray("reqlimitdays");
                limitUnits = new HashMap<>();
                for(int i = 0; i < reqLimitDays.length(); i++){
                    JSONObject item = reqLimitDays.getJSONObject(i);

                    String no = item.has("no") ? item.getString("no") : "";
                    String statueNo = item.has("statue_no") ? item.getString("statue_no") : "";
                    String unit = item.has("unit") ? item.getString("unit") : "";

                    if(item.has("unit") && leaveStatus.equals(statueNo)){
                        limitUnits.put(no,unit);
                    }
                }
                onLoadStep();
                break;
            }
            case "reruireAlt":
                if(jsonArray.length() > 0){
                    altEssential = jsonArray.optJSONObject(0).optBoolean("is_req_alt_essential");
                }
                onLoadStep();
                break;
            default: {
                // Upload replies are named uploadData_<index>. Indexes 1 to 3 fill file1 to file3,
                // and index 4 fills the abroad file.
                String[] apiNameSplit = apiName.split("_");
                String targetName = apiNameSplit[1];
                if(apiNameSplit[0].equals("uploadData")){

                    if(Integer.parseInt(targetName) <= 3){
                        pendingLeaveUploads--;
                        if(jsonArray.length()>0){
                            JSONObject item = jsonArray.getJSONObject(0);
                            if(!item.isNull("file_list")){
                                JSONArray file_list = item.getJSONArray("file_list");
                                if(file_list.length()>0){
                                    JSONObject file = file_list.getJSONObject(0);
                                    if(!file.isNull("filefullpath")) {
                                        String fileFullPath = file.getString("filefullpath");
                                        // Only the part from "/central" onward is kept. For
                                        // example, "prefix/central/webapi/x" becomes
                                        // "/central/webapi/x", the same form the confirm handler
                                        // passes through unchanged for files already uploaded.
                                        fileFullPath = fileFullPath.substring(fileFullPath.indexOf("/central")); // 只保留 /central 之後的路徑

                                        submitParams.put("file" + targetName, fileFullPath);
                                    }

                                }
                            }
                        }
                    }
                    else if(Integer.parseInt(targetName) == 4){
                        pendingAbroadUploads--;
                        if(jsonArray.length()>0){
                            JSONObject item = jsonArray.getJSONObject(0);
                            if(!item.isNull("file_list")){
                                JSONArray file_list = item.getJSONArray("file_list");
                                if(file_list.length()>0){
                                    JSONObject file = file_list.getJSONObject(0);
                                    if(!file.isNull("filefullpath")) {
                                        String fileFullPath = file.getString("filefullpath");
                                        fileFullPath = fileFullPath.substring(fileFullPath.indexOf("/central")); // 只保留 /central 之後的路徑
                                        submitParams.put("go_abroad_file", fileFullPath);
                                    }
                                }
                            }
                        }
                    }

                    // 全部上傳完成後取得送出資訊
                    if (pendingLeaveUploads == 0 && pendingAbroadUploads == 0) {
                        fetchSubstitutes();
                    }
                }
                break;
            }
        }
    }
}
