/*
 * Registers one student health-care visit: the user picks a class and a student, toggles tags for
 * internal symptoms, external wounds and injured body parts, sets when and where it happened, and
 * submits a single record to the server. Each tag group is backed by a char array of '0'/'1' flags
 * indexed like its label array, and those arrays are sent as strings together with two-character
 * left/right states for eye, upper limb and lower limb. Place remarks are requested on start and
 * stored only when onSuccess receives them, so the place list shows extra remark options once that
 * reply has arrived. onConfirm validates the form before submitRecord builds the JSON, and an
 * insert reply whose value is "1" closes the screen.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth_old;

import app.util.DensityUtil;
import app.util.DateTools;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TimePicker;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.flexbox.FlexboxLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import app.callback.ApiCallback;
import app.api.StdHealthApi;
import app.data.AccountRepository;
import app.data.CourseCache;
import app.data.StudentStore;
import app.model.AccountData;
import app.model.BaseClassInfo;
import app.model.StudentInfo;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.base.NetworkStatusActivity;

import com.zhy.view.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Implements ApiCallback so every network reply comes back through onSuccess or onFailure,
 * dispatched by API name, and ActionListener for the onConfirm, onCancel and onReset2 callbacks.
 */
public class StdRegisterActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {

    /**
     * Keeps only the text after the last dot of the class name, e.g.
     * "tw.com.….StdRegisterActivity" becomes "StdRegisterActivity"; used as the log tag in
     * onSuccess.
     */
    private final String simpleClassName = getClass().getName()
            .substring(getClass().getName().lastIndexOf(".") + 1);

    private SchoolApp schoolApp;
    private AccountData accountData;
    private LayoutInflater inflater;
    /**
     * Assigned in onSuccess from the get_health_place_msg reply and null until then; each entry is
     * read for its "acc_place" code and its "content" remark text.
     */
    private JSONArray healthPlaceMsg;
    /**
     * Assigned in onSuccess from the get_health_memo_msg reply.
     */
    private JSONArray healthMemoMsg;

    /**
     * Both stay empty until a class is chosen, so opening the student list first queries
     * StudentStore with empty codes.
     */
    private String gradeCode = "";   // 從班級代碼取得
    private String classNo = "";     // 從班級代碼取得
    /**
     * Seat number of the chosen student, the value side of studentIdMap; cleared whenever a
     * different class is chosen.
     */
    private String studentId = "";   // 選取的座號
    /**
     * onConfirm refuses to submit while this is null, and submitRecord reads the id, sex and grade
     * from it.
     */
    private StudentInfo selectedStudent;
    /**
     * Timestamp in yyyyMMddHHmm taken once in initDateTime; when the "now" radio is checked it is
     * sent as is, so it records when the page opened, not when the form was submitted.
     */
    private String dateTimeText;     // 時間

    /**
     * dateKey, hourText and minuteText start as slices of dateTimeText and are overwritten by the
     * pickers; submitRecord concatenates them, e.g. dateKey + "09" + "05" gives a yyyyMMdd0905
     * timestamp.
     */
    private String dateKey = "";     // 精確到天，設定時間
    private String hourText = "";    // 精確到時
    private String minuteText = "";  // 精確到分
    /**
     * "1" to "10" for the listed places and "99" for the last one; null until a place is chosen,
     * and submitRecord turns a blank value into "0".
     */
    private String placeCode;
    /**
     * Remark text of a chosen remark option; reset to "" whenever a plain place entry is chosen.
     */
    private String placeMemo = "";
    /**
     * Two characters, left side first and right side second, '1' meaning selected; "10" means left
     * only. handState and footState follow the same layout.
     */
    private String eyeState = "00"; // 左右都沒點
    private String handState = "00";
    private String footState = "00";

    private AlleTextView tvClass;
    private AlleTextView tvName;
    private AlleTextView tvSex;
    private AlleTextView tvStudent;
    private TagFlowLayout tagflowInner;
    private TagFlowLayout tagflowOuter;
    private TagFlowLayout tagflowBodyPart;

    private AlleTextView tvCustomDate;
    private AlleTextView tvCustomTime;
    private RadioButton radioNowTime;
    private RadioButton radioCustomTime;

    private AlleTextView tvPlace;
    /**
     * Both sections are shown only while at least one wound flag is set; the wound tag handler
     * recomputes this on every toggle.
     */
    private LinearLayout hurtPlaceLayout;
    private LinearLayout hurtPartLayout;

    /**
     * Keyed by class name, so two classes with the same name leave only the last ID; rebuilt on
     * each loadClassNames call.
     */
    private HashMap<String, String> classIdMap;   // 班級代碼對應
    /**
     * Keys are the "seat name" labels shown in the list, values the seat number alone.
     */
    private HashMap<String, String> studentIdMap; // 姓名對應座號
    private String[] classNames;
    private String[] studentLabels;   // 座號 姓名

    private FlexboxLayout placeOtherOption;

    // 內科選項 (index 對應 '1' 位置)
    private final String[] symptomLabels = {
            "發燒", "暈眩", "噁心嘔吐", "頭痛", "牙痛",
            "胃痛", "腹痛", "腹瀉", "經痛", "氣喘",
            "流鼻血", "疹癢", "眼疾", "內科其他"
    };
    /**
     * One char per symptom label at the same index, toggled in the tag handler and sent as
     * "hsymptom"; its length must match symptomLabels because onConfirm compares it with a 14-zero
     * string.
     */
    private final char[] symptomFlags = {'0','0','0','0','0','0','0','0','0','0','0','0','0','0'};

    // 外科選項
    private final String[] woundLabels = {
            "擦傷", "裂割刺傷", "夾壓傷", "挫撞傷",
            "扭傷", "灼燙傷", "叮咬傷", "骨折", "舊傷", "外科其他"
    };
    /**
     * Sent as "asymptom"; onConfirm compares it with 10-character patterns, so it must stay the
     * same length as woundLabels.
     */
    private final char[] woundFlags = {'0','0','0','0','0','0','0','0','0','0'};

    // 受傷部位
    private final String[] bodyPartLabels = {
            "頭", "眼", "口腔", "顏面", "耳鼻喉", "頸",
            "胸", "腹", "背", "肩", "上肢", "腰",
            "下肢", "臀部", "會陰部"
    };
    /**
     * Sent as "bodyparts"; positions 1, 10 and 12 also carry a left/right state in eyeState,
     * handState and footState.
     */
    private final char[] bodyPartFlags = {'0','0','0','0','0','0','0','0','0','0','0','0','0','0','0'};

    // 地點
    private final String[] placeLabels = {
            "請選擇地點", "操場", "遊戲運動器材", "普通教室", "專科教室",
            "走廊", "樓梯", "地下室", "體育館活動中心", "廁所", "校外", "其他"
    };

    /**
     * The layout must be set before initPage, because bindViews looks up views in it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_std_register);
        initPage();
    }

    /**
     * The view steps must run in this order: bindViews fills the fields that initDateTime, the tag
     * setup methods and bindClickListeners then use.
     */
    private void initPage() {
        // 1. 取得 schoolApp
        schoolApp = SchoolApp.getInstance();
        schoolApp.registerActivity(this);
        // 2. 取得身份
        accountData = AccountRepository.getInstance(this).getAccount();
        // 3. 取得 inflater
        inflater = LayoutInflater.from(this);
        // 4. 查詢地點與統整理由資料
        fetchHealthOptions("place");
        // Both requests go out back to back, and their replies may arrive in either order because
        // onSuccess stores each one by API name.
        fetchHealthOptions("memo");
        // 5. 初始化畫面
        initTitle();
        bindViews();
        initDateTime();
        initSymptomFlow();
        initWoundFlow();
        initBodyPartFlow();
        bindClickListeners();
    }

    /**
     * A "title" string extra in the launching intent replaces the default toolbar title.
     */
    private void initTitle() {
        Intent intent = getIntent();
        String title = "健康照護系統";
        if (intent.hasExtra("title")) {
            title = intent.getStringExtra("title");
        }
        setToolbarTitle(title, 16);
    }

    private void bindViews() {
        tvClass = findViewById(R.id.tv_class);
        tvStudent = findViewById(R.id.tv_student);
        tvName = findViewById(R.id.tv_name);
        tvSex = findViewById(R.id.tv_sex);
        tagflowInner = findViewById(R.id.tagflow_inner);
        tagflowOuter = findViewById(R.id.tagflow_outer);
        tagflowBodyPart = findViewById(R.id.tagflow_bodypart);
        radioNowTime = findViewById(R.id.radio_now_time);
        radioCustomTime = findViewById(R.id.radio_custom_time);
        tvCustomDate = findViewById(R.id.tv_custom_date); // 指定 日期
        tvCustomTime = findViewById(R.id.tv_custom_time); // 指定 時間
        tvPlace = findViewById(R.id.tv_place);
        placeOtherOption = findViewById(R.id.place_other_option);
        hurtPartLayout = findViewById(R.id.hurtPart);
        hurtPlaceLayout = findViewById(R.id.hurtPlace);
    }

    /**
     * Relies on a 12-character yyyyMMddHHmm string: chars 0–8 are the date, 8–10 the hour and
     * 10–12 the minute, which seed the custom-time fields.
     */
    private void initDateTime() {
        dateTimeText = DateTools.currentTimestamp(12); // 取現在時間 yyyyMMddHHmm
        dateKey = dateTimeText.substring(0, 8);
        hourText = dateTimeText.substring(8,10);
        minuteText = dateTimeText.substring(10,12);
        // 現在時間
        radioNowTime.setText(String.format("剛剛發生的時間約  %s", DateTools.formatPattern(dateTimeText, true, "MM-dd HH:mm")));
        // 自訂時間日期
        tvCustomDate.setText(String.format("%s  ▼", DateTools.formatPattern(dateTimeText, true, "MM-dd")));
        // The custom date and time labels show the current moment until a picker overwrites them.
        tvCustomTime.setText(String.format("%s  ▼", DateTools.formatPattern(dateTimeText, true, "HH:mm")));
    }

    // 內科症狀標籤
    private void initSymptomFlow() {
        // Copies the labels into a new list so the adapter does not hold the backing array of
        // symptomLabels.
        List<String> items = new ArrayList<>(Arrays.asList(symptomLabels));
        tagflowInner.setAdapter(new TagAdapter<String>(items) {
            @Override
            public void onSelected(int position, View hv) {
                // The flag array, not the layout's own selection, is the source of truth: the
                // handler flips the flag and notifyDataChanged redraws every tag, letting getView
                // pick the colour from the flags.
                super.onSelected(position, hv);
                if(symptomFlags[position]=='1'){
                    symptomFlags[position]='0';
                }else {
                    symptomFlags[position]='1';
                }
                notifyDataChanged();
            }

            @Override
            public View getView(FlowLayout parent, int position, String s) {
                View v = inflater.inflate(R.layout.item_std_health_tagflow, parent, false);
                AlleTextView tvText = v.findViewById(com.youth.banner.R.id.text);
                // A label of three characters or fewer is measured with a three-character
                // placeholder first, so a one-character tag such as "頭" gets the same width as a
                // three-character one.
                if(s.length()<=3){
                    tvText.setText("一一一");
                    int width = DensityUtil.measureWidth(StdRegisterActivity.this, v);
                    tvText.setWidth(width);
                }
                tvText.setText(s);
                // Selected tags get the filled background with white text, unselected ones the
                // outlined background with black text.
                if(symptomFlags[position]=='1'){
                    tvText.setBackgroundResource(R.drawable.pub_btn_grey_stroke2);
                    tvText.setTextColor(Color.WHITE);
                }else {
                    tvText.setBackgroundResource(R.drawable.pub_btn_grey_stroke);
                    tvText.setTextColor(Color.BLACK);
                }
                return v;
            }
        });
    }
    /**
     * Same toggle-and-redraw pattern as the symptom tags, plus showing or hiding the injury detail
     * sections.
     */
    private void initWoundFlow() {
        List<String> items = new ArrayList<>(Arrays.asList(woundLabels));
        tagflowOuter.setAdapter(new TagAdapter<String>(items) {
            @Override
            public void onSelected(int position, View hv) {
                super.onSelected(position, hv);
                // Both sections are hidden first and shown again only if the scan below still
                // finds a set wound flag.
                hurtPartLayout.setVisibility(View.GONE);
                hurtPlaceLayout.setVisibility(View.GONE);
                if(woundFlags[position] == '1'){
                    woundFlags[position] = '0';
                }else {
                    woundFlags[position] = '1';
                }
                // If the toggle just cleared the last selected wound, no '1' remains, so both
                // sections stay hidden.
                boolean isWound = false;
                for (char flag : woundFlags) {
                    if(flag == '1'){
                        isWound = true;
                        break;
                    }
                }
                if(isWound){
                    hurtPartLayout.setVisibility(View.VISIBLE);
                    hurtPlaceLayout.setVisibility(View.VISIBLE);
                }
                notifyDataChanged();
            }

            @Override
            public View getView(FlowLayout parent, int position, String s) {
                View v = inflater.inflate(R.layout.item_std_health_tagflow, parent, false);
                AlleTextView tvText = v.findViewById(com.youth.banner.R.id.text);
                if(s.length()<=3){
                    tvText.setText("一一一");
                    int width = DensityUtil.measureWidth(StdRegisterActivity.this, v);
                    tvText.setWidth(width);
                }
                tvText.setText(s);
                if(woundFlags[position]=='1'){
                    tvText.setBackgroundResource(R.drawable.pub_btn_grey_stroke2);
                    tvText.setTextColor(Color.WHITE);
                }else {
                    tvText.setBackgroundResource(R.drawable.pub_btn_grey_stroke);
                    tvText.setTextColor(Color.BLACK);
                }
                return v;
            }
        });
    }
    /**
     * Same toggle-and-redraw pattern; eye, upper limb and lower limb also open a left/right
     * dialog.
     */
    private void initBodyPartFlow() {
        List<String> items = new ArrayList<>(Arrays.asList(bodyPartLabels));
        tagflowBodyPart.setAdapter(new TagAdapter<String>(items) {
            @Override
            public void onSelected(int position, View hv) {
                super.onSelected(position, hv);
                if(bodyPartFlags[position]=='1'){
                    // Deselecting eye, upper limb or lower limb resets its side state to "00", so
                    // an earlier left/right choice is not sent with an unselected part.
                    bodyPartFlags[position]='0';
                    // 重置眼、手、腳
                    if(position == 1){ //eye
                        eyeState = "00";
                    }else if(position == 10){ // hand
                        handState = "00";
                    }else if(position == 12){ // foot
                        footState = "00";
                    }
                }else {
                    // Only positions 1, 10 and 12 open a side dialog; every other body part just
                    // toggles its flag.
                    bodyPartFlags[position]='1'; // 開啟
                    // 開啟對話視窗
                    if(position == 1){ //eye
                        showBodyPartDialog("eye"); // 左 眼, 右 眼
                    }else if(position == 10){ // hand
                        showBodyPartDialog("hand"); // 左 上肢, 右 上肢
                    }else if(position == 12){ // foot
                        showBodyPartDialog("foot"); // 左 下肢, 右 下肢
                    }
                }
                notifyDataChanged();
            }

            @Override
            public View getView(FlowLayout parent, int position, String s) {
                View v = inflater.inflate(R.layout.item_std_health_tagflow, parent, false);
                AlleTextView tvText = v.findViewById(com.youth.banner.R.id.text);
                if(s.length()<=3){
                    tvText.setText("一一一");
                    int width = DensityUtil.measureWidth(StdRegisterActivity.this, v);
                    tvText.setWidth(width);
                }
                tvText.setText(s);
                if(bodyPartFlags[position]=='1'){
                    tvText.setBackgroundResource(R.drawable.pub_btn_grey_stroke2);
                    tvText.setTextColor(Color.WHITE);
                }else {
                    tvText.setBackgroundResource(R.drawable.pub_btn_grey_stroke);
                    tvText.setTextColor(Color.BLACK);
                }
                return v;
            }
        });
    }

    /**
     * One listener serves all five clickable labels and dispatches on the view ID.
     */
    private void bindClickListeners() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.tv_class:// 班級
                        // Class names are reloaded from CourseCache each time the list opens,
                        // which also rebuilds classIdMap.
                        showChoiceDialog("請選擇班級", "class", loadClassNames()); // 直接載入班級名稱
                        break;
                    case R.id.tv_student:// 學生姓名
                        // The student list depends on gradeCode and classNo, so it only matches
                        // real students after a class has been chosen.
                        showChoiceDialog("請選擇學生", "student", loadStudentNames()); // 直接載入學生名稱
                        break;
                    case R.id.tv_custom_date:// 指定日期
                        showDatePicker();
                        break;
                    case R.id.tv_custom_time:// 指定時間
                        showTimePicker();
                        break;
                    case R.id.tv_place:// 地點選單
                        showPlaceListDialog();
                        break;
                }
            }
        };
        tvClass.setOnClickListener(clickListener);
        tvStudent.setOnClickListener(clickListener);
        tvCustomDate.setOnClickListener(clickListener);
        tvCustomTime.setOnClickListener(clickListener);
        tvPlace.setOnClickListener(clickListener);

        // 選擇現在時間時，取消指定時間
        radioNowTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    radioCustomTime.setChecked(false);
                }
            }
        });
        // 選擇指定時間時，取消現在時間
        radioCustomTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    radioNowTime.setChecked(false);
                }
            }
        });
    }

    /**
     * Cancelling closes the screen without saving.
     */
    @Override
    public void onCancel() { finish(); } // 取消

    @Override
    public void onConfirm() {
        if(selectedStudent == null){
            showAlert(getString(R.string.notice), "請選擇學生");
            return;
        }
        // Fourteen zeros means no symptom is selected and ten zeros means no wound is selected.
        if(String.valueOf(symptomFlags).equals("00000000000000")
                && String.valueOf(woundFlags).equals("0000000000")){
            showAlert(getString(R.string.notice), "請選擇受傷部位、狀況");
            return ;
        }
        // The body-part and place checks apply when any wound is selected, except when the only
        // selected wound is the one at index 8 (舊傷), which gives the pattern "0000000010".
        if(!(String.valueOf(woundFlags).equals("0000000000")
                || String.valueOf(woundFlags).equals("0000000010"))){
            if(String.valueOf(bodyPartFlags).equals("000000000000000")){
                showAlert(getString(R.string.notice), "請選擇受傷部位");
                return ;
            }
            // A place code of "0" counts as no place, the same as a blank or null one.
            if(StringUtil.isBlank(placeCode) || placeCode.equals("0")){
                showAlert(getString(R.string.notice), "請選擇地點");
                return ;
            }
        }
        submitRecord();
    }

    @Override
    public void onReset2() {
    }

    // 選擇指定日期事件
    private void showDatePicker(){
        View customView = LayoutInflater.from(this).inflate(R.layout.dialog_date_picker, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(StdRegisterActivity.this);
        builder.setView(customView);
        AlertDialog dialog = builder.create();
        AlleTextView positiveBtn = customView.findViewById(R.id.positiveBtn);
        AlleTextView negativeBtn = customView.findViewById(R.id.negativeBtn);
        DatePicker datePicker = customView.findViewById(R.id.datePicker);
        // 限制日期最大值，最多可選到明天
        Calendar maxDateCalendar = Calendar.getInstance();
        maxDateCalendar.setTime(new Date()); // 當前日期
        maxDateCalendar.add(Calendar.DATE, 1);
        datePicker.setMaxDate(maxDateCalendar.getTime().getTime());
        // 確定
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // DatePicker months are 0-based, hence the +1; single digits are zero-padded, e.g.
                // month index 2 and day 7 give "03" and "07", dateKey "yyyy0307" and the label
                // "03/07".
                String mth = String.valueOf(datePicker.getMonth()+1);
                String day = String.valueOf(datePicker.getDayOfMonth());
                if(datePicker.getMonth()+1 < 10){
                    mth = "0" + mth;
                }
                if(datePicker.getDayOfMonth()<10){
                    day = "0" + day;
                }
                // 要傳給後端的日期
                dateKey = datePicker.getYear() + mth + day;
                // 要顯示的文字
                tvCustomDate.setText(mth + "/" + day);
                dialog.dismiss();
            }
        });
        // 取消
        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { dialog.dismiss(); }
        });
        dialog.show();
    }
    // 選擇指定的時間事件
    private void showTimePicker(){
        View customView = LayoutInflater.from(this).inflate(R.layout.dialog_time_picker, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(StdRegisterActivity.this);
        builder.setView(customView);
        AlertDialog dialog = builder.create();
        AlleTextView positiveBtn = customView.findViewById(R.id.positiveBtn);
        AlleTextView negativeBtn = customView.findViewById(R.id.negativeBtn);
        TimePicker timePicker = customView.findViewById(R.id.timePicker);
        // 確定
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String time;
                // Hour and minute are padded to two digits, e.g. 9 and 5 become "09" and "05", so
                // the concatenated timestamp keeps its fixed width.
                hourText = String.valueOf(timePicker.getCurrentHour());
                minuteText = String.valueOf(timePicker.getCurrentMinute());
                if(hourText.length()==1){
                    hourText = "0"+hourText;
                }
                if(minuteText.length()==1){
                    minuteText = "0"+minuteText;
                }
                time = hourText + ":" + minuteText;
                tvCustomTime.setText(time);
                dialog.dismiss();
            }
        });
        // 取消
        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { dialog.dismiss(); }
        });
        dialog.show();
    }
    // 選擇受傷地點列表事件
    private void showPlaceListDialog(){
        View customView = LayoutInflater.from(this).inflate(R.layout.dialog_stdhealth_place_list, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(StdRegisterActivity.this);
        RadioGroup radioGroup = customView.findViewById(R.id.placeList);
        List<String> items = new ArrayList<>();
        builder.setNegativeButton("取消", null);
        builder.setView(customView);
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        // These eleven names match placeLabels without its leading prompt entry, and the loop
        // bound of 11 depends on that length.
        String[] tagNames = {"操場","遊戲運動器材","普通教室","專科教室","走廊","樓梯","地下室","體育館活動中心","廁所","校外","其他"};
        for(int i=0; i<11; i++){
            RadioButton radioButton = new RadioButton(this);
            radioButton.setText(tagNames[i]);
            // Copies the loop counter into an effectively final local so the click listeners can
            // capture it.
            int index = i;
            radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tvPlace.setText(String.format("%s  ▼", radioButton.getText().toString()));
                    // The last entry, "其他" at index 10, maps to "99"; the others map to index + 1,
                    // e.g. "操場" at index 0 becomes "1".
                    if(index==10){
                        placeCode = "99";
                    }else {
                        placeCode = String.valueOf(index+1);// code = 1~...
                    }
                    // A plain place choice clears any remark chosen earlier.
                    placeMemo = "";
                    dialog.dismiss();
                }
            });
            radioGroup.addView(radioButton);
            // 地點代碼：位置index+1，其他為 99
            String code = String.valueOf(index+1);
            if(index==10){
                code = "99";
            }
            // 找出此地點代碼下的自訂備註文字
            for (int j = 0; healthPlaceMsg != null && j < healthPlaceMsg.length(); j++) {
                // 拿到 配置地點List Object
                JSONObject jsonobj = healthPlaceMsg.optJSONObject(j);
                if(code.equals(jsonobj.optString("acc_place"))){
                    String content = jsonobj.optString("content");
                    RadioButton extraBtn = new RadioButton(this);
                    extraBtn.setText(String.format("%s(%s)",tagNames[index],content));
                    extraBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            tvPlace.setText(String.format("%s  ▼", extraBtn.getText().toString()));
                            if(index==10){
                                placeCode = "99";
                            }else {
                                placeCode = String.valueOf(index+1);// code = 1~...
                            }
                            // A remark button sets the same place code as its base place and keeps
                            // the remark text as placeMemo.
                            placeMemo = content;
                            dialog.dismiss();
                        }
                    });
                    radioGroup.addView(extraBtn);
                }
            }
        }
        dialog.show();
    }
    // 選擇受傷地點事件
    private void showPlaceDialog(){
        View customView = LayoutInflater.from(this).inflate(R.layout.dialog_stdhealth_place, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(StdRegisterActivity.this);
        TagFlowLayout tagFlowLayout = customView.findViewById(R.id.placeFlowLayout);
        List<String> items = new ArrayList<>();
        builder.setNegativeButton("取消", null);
        builder.setView(customView);
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        // 取出配置地點的內容
        for(int i=0; i < healthPlaceMsg.length(); i++){
            // 拿到 配置地點List Object
            JSONObject jsonobj2 = healthPlaceMsg.optJSONObject(i);
            items.add(jsonobj2.optString("content"));
        }
        tagFlowLayout.setAdapter(new TagAdapter<String>(items) {
            @Override
            public void onSelected(int position, View hv) {
                super.onSelected(position, hv);
                placeMemo = items.get(position);
                // 只有自訂內容才會顯示(備註)
                String mmo = "";
                // The remark is wrapped in parentheses only when non-empty, giving a label such as
                // "其他(content) ▼" from the last entry of placeLabels.
                if(!"".equals(placeMemo)){
                    mmo = String.format("(%s)", placeMemo);
                }
                // 最後顯示的文字
                tvPlace.setText(String.format("%s ▼", placeLabels[placeLabels.length - 1] + mmo));
                dialog.dismiss();
            }

            @Override
            public View getView(FlowLayout parent, int position, String s) {
                // Reuses a guard item layout with its icon hidden and a black outline.
                View v = inflater
                        .inflate(R.layout.activity_guard_item, parent, false);
                LinearLayout linearLayout = (LinearLayout) v.findViewById(R.id.layout);
                ImageView img = (ImageView) v.findViewById(R.id.img);
                img.setVisibility(View.GONE);
                AlleTextView tv = (AlleTextView) v.findViewById(com.youth.banner.R.id.text);
                tv.setText(items.get(position));
                tv.setTextColor(Color.BLACK);
                linearLayout
                        .setBackgroundResource(R.drawable.pub_btn_black_stroke);
                return v;
            }
        });
        dialog.show();
    }

    // ===== Helper methods =====
    // 載入 班級名稱
    private String[] loadClassNames() {
        List<BaseClassInfo> classInfos = CourseCache
                .getInstance(StdRegisterActivity.this).getAll(); // 從班級權限拿取班級資訊
        classNames = new String[classInfos.size()];
        classIdMap = new HashMap<>();
        // 取得 班級名稱, 班級代碼
        for (int i = 0; i < classInfos.size(); i++) {
            String className = classInfos.get(i).getClassName();
            String classID = classInfos.get(i).getClassId();
            classNames[i] = className;
            classIdMap.put(className, classID);
        }
        return classNames;
    }
    // 載入 學生姓名
    private String[] loadStudentNames(){
        List<StudentInfo> studentInfos = StudentStore.getInstance(StdRegisterActivity.this)
                .listByNames(gradeCode, classNo); // 帶入選取班級的年級代碼與班級代碼
        // 取得 學生姓名, 學生座號
        studentLabels = new String[studentInfos.size()];
        studentIdMap = new HashMap<>();
        for (int i = 0; i < studentInfos.size(); i++) {
            String studentName = studentInfos.get(i).getName();
            String studentID = studentInfos.get(i).getSeatNo();
            studentLabels[i] = String.format("%s %s", studentID, studentName);
            studentIdMap.put(String.format("%s %s", studentID, studentName), studentID);
        }
        return studentLabels;
    }

    // 顯示提示訊息
    private void showAlert(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }
    // 單選選單（班級、學生、地點）
    private void showChoiceDialog(final String title, final String type, String[] items) {
        AlertDialog.Builder builder = new AlertDialog.Builder(StdRegisterActivity.this);
        builder.setTitle(title);

        // 以單選方式顯示，不預設選取
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss(); // 直接消失
                // 從 傳進來的 type 區分是哪個事件
                switch (type){
                    case "student": // 學生
                        // 透過 座號，拿取學生資料
                        String name = items[which];
                        // The label is first turned into a seat number, then the full student is
                        // looked up by grade code, class number and seat number.
                        studentId = studentIdMap.get(name);
                        tvStudent.setText(String.format("%s  ▼", studentId));
                        selectedStudent = StudentStore.getInstance(StdRegisterActivity.this)
                                .findByCompositeKey(gradeCode, classNo, studentId);
                        if(selectedStudent!=null){
                            // 顯示學生姓名與性別
                            String studentName = selectedStudent.getName();
                            String sex = selectedStudent.getSex();
                            tvName.setText(studentName);
                            // A sex code of "1" is shown as 男 in blue; any other code is shown as
                            // 女 in pink.
                            if(sex.equals("1")){
                                tvSex.setText("男");
                                tvSex.setTextColor(Color.parseColor("#0375d6"));
                            }else {
                                tvSex.setText("女");
                                tvSex.setTextColor(Color.parseColor("#ff769b"));
                            }
                        }
                        break;
                    case "class": // 班級
                        // Choosing a class clears a previously chosen student, so selectedStudent
                        // cannot remain set from another class.
                        if(!StringUtil.isBlank(studentId)){ // 切換不同班級，重設學生
                            studentId = "";
                            tvStudent.setText("請選擇座號  ▼");
                            tvName.setText("---");
                            tvSex.setText("-");
                            tvStudent.setVisibility(View.VISIBLE);
                            selectedStudent = null;
                        }
                        String className = items[which];
                        String classID = classIdMap.get(className);
                        // A class ID such as "101" splits into grade "1" and class "01"; an ID
                        // shorter than three characters leaves the previous codes unchanged.
                        if(classID.length()>=3){
                            gradeCode = classID.substring(0,1); // 1
                            classNo = classID.substring(1,3); // 01
                        }
                        tvClass.setText(String.format("%s  ▼", className));
                        break;
                    case "place": // 地點
                        placeOtherOption.setVisibility(View.INVISIBLE);
                        // Position 11 becomes "99" and opens the remark dialog; any other position
                        // is used as the code as is, e.g. position 3 gives "3".
                        if(which == 11){
                            placeCode = "99";
                            showPlaceDialog();
                        }else {
                            placeCode = String.valueOf(which);// code = 1~...
                        }
                        tvPlace.setText(String.format("%s  ▼", items[which]));
                        break;
                }
            }
        });
        builder.setNegativeButton("取消",null);
        builder.show(); //呼叫 show()
    }
    // 受傷部位，額外選項對話視窗
    private void showBodyPartDialog(String type){
        View customView = LayoutInflater.from(this).inflate(R.layout.dialog_stdhealth, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(StdRegisterActivity.this);
        builder.setCancelable(true);
        builder.setView(customView);
        AlertDialog dialog = builder.create();

        // Declare
        LinearLayout leftLayout = customView.findViewById(R.id.linear_left);
        ImageView leftIcon = customView.findViewById(R.id.img_left);
        AlleTextView leftText = customView.findViewById(R.id.tv_left);
        LinearLayout rightLayout = customView.findViewById(R.id.linear_right);
        ImageView rightIcon = customView.findViewById(R.id.img_right);
        AlleTextView rightText = customView.findViewById(R.id.tv_right);
        CardView cancelBtn = customView.findViewById(R.id.cardview_cancel);
        CardView confirmBtn = customView.findViewById(R.id.cardview_confirm);

        // Change view text
        switch (type){
            case "eye":
                leftText.setText("左眼");
                rightText.setText("右眼");
                break;
            case "hand":
                leftText.setText("左上肢");
                rightText.setText("右上肢");
                break;
            case "foot":
                leftText.setText("左下肢");
                rightText.setText("右下肢");
                break;
        }

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()){
                    case R.id.linear_left:
                        switch (type){
                            case "eye": // 左眼 事件
                                // Each tap flips only the left character and keeps the right one,
                                // e.g. "01" becomes "11" and "11" becomes "01".
                                if(eyeState.charAt(0) == '1'){
                                    eyeState = "0" + eyeState.charAt(1);
                                    leftIcon.setVisibility(View.GONE);
                                    leftText.setTextColor(Color.BLACK);
                                    leftLayout.setBackgroundResource(R.drawable.pub_btn_grey_stroke3);
                                }else {
                                    eyeState = "1" + eyeState.charAt(1);
                                    leftIcon.setVisibility(View.VISIBLE);
                                    leftText.setTextColor(Color.parseColor("#1fb28b"));
                                    leftLayout.setBackgroundResource(R.drawable.pub_btn_green_stroke4);
                                }
                                break;
                            case "hand": // 左手 事件
                                if(handState.charAt(0) == '1'){
                                    handState = "0" + handState.charAt(1);
                                    leftIcon.setVisibility(View.GONE);
                                    leftText.setTextColor(Color.BLACK);
                                    leftLayout.setBackgroundResource(R.drawable.pub_btn_grey_stroke3);
                                }else {
                                    handState = "1" + handState.charAt(1);
                                    leftIcon.setVisibility(View.VISIBLE);
                                    leftText.setTextColor(Color.parseColor("#1fb28b"));
                                    leftLayout.setBackgroundResource(R.drawable.pub_btn_green_stroke4);
                                }
                                break;
                            case "foot": // 左腳 事件
                                if(footState.charAt(0) == '1'){
                                    footState = "0" + footState.charAt(1);
                                    leftIcon.setVisibility(View.GONE);
                                    leftText.setTextColor(Color.BLACK);
                                    leftLayout.setBackgroundResource(R.drawable.pub_btn_grey_stroke3);
                                }else {
                                    footState = "1" +footState.charAt(1);
                                    leftIcon.setVisibility(View.VISIBLE);
                                    leftText.setTextColor(Color.parseColor("#1fb28b"));
                                    leftLayout.setBackgroundResource(R.drawable.pub_btn_green_stroke4);
                                }
                                break;
                        }
                        break;
                    case R.id.linear_right:
                        switch (type){
                            case "eye": // 右眼 事件
                                // Flips only the right character and keeps the left one, e.g. "10"
                                // becomes "11".
                                if(eyeState.charAt(1) == '1'){
                                    eyeState = eyeState.charAt(0) + "0";
                                    rightIcon.setVisibility(View.GONE);
                                    rightText.setTextColor(Color.BLACK);
                                    rightLayout.setBackgroundResource(R.drawable.pub_btn_grey_stroke3);
                                }else {
                                    eyeState = eyeState.charAt(0) + "1";
                                    rightIcon.setVisibility(View.VISIBLE);
                                    rightText.setTextColor(Color.parseColor("#1fb28b"));
                                    rightLayout.setBackgroundResource(R.drawable.pub_btn_green_stroke4);
                                }
                                break;
                            case "hand": // 右手 事件
                                if(handState.charAt(1) == '1'){
                                    handState = handState.charAt(0) + "0";
                                    rightIcon.setVisibility(View.GONE);
                                    rightText.setTextColor(Color.BLACK);
                                    rightLayout.setBackgroundResource(R.drawable.pub_btn_grey_stroke3);
                                }else {
                                    handState = handState.charAt(0) + "1";
                                    rightIcon.setVisibility(View.VISIBLE);
                                    rightText.setTextColor(Color.parseColor("#1fb28b"));
                                    rightLayout.setBackgroundResource(R.drawable.pub_btn_green_stroke4);
                                }
                                break;
                            case "foot": // 右腳 事件
                                if(footState.charAt(1) == '1'){
                                    footState = footState.charAt(0) + "0";
                                    rightIcon.setVisibility(View.GONE);
                                    rightText.setTextColor(Color.BLACK);
                                    rightLayout.setBackgroundResource(R.drawable.pub_btn_grey_stroke3);
                                }else {
                                    footState = footState.charAt(0) + "1";
                                    rightIcon.setVisibility(View.VISIBLE);
                                    rightText.setTextColor(Color.parseColor("#1fb28b"));
                                    rightLayout.setBackgroundResource(R.drawable.pub_btn_green_stroke4);
                                }
                                break;
                        }
                        break;
                    // Cancel clears both sides for this type, but the body-part tag itself stays
                    // selected.
                    case R.id.cardview_cancel:
                        switch (type){
                            case "eye":
                                // 左右都沒點
                                eyeState = "00";
                                break;
                            case "hand":
                                handState = "00";
                                break;
                            case "foot":
                                footState = "00";
                                break;
                        }
                        dialog.dismiss();
                        break;
                    case R.id.cardview_confirm:
                        dialog.dismiss();
                        break;
                }
            }
        };
        // Add Click Listener
        leftLayout.setOnClickListener(clickListener);
        rightLayout.setOnClickListener(clickListener);
        cancelBtn.setOnClickListener(clickListener);
        confirmBtn.setOnClickListener(clickListener);

        dialog.show();
    }

    /**
     * Sends {"type": type} to the matching endpoint; the reply comes back later through onSuccess
     * and is stored there.
     */
    private void fetchHealthOptions(String type) {
        StdHealthApi stdHealthApi = new StdHealthApi(this);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", type);
        } catch (Exception e){
            e.printStackTrace();
        }
        switch (type){
            case "place": // 配置地點
                stdHealthApi.getHealthPlaceMsg(
                        schoolApp.getTargetUrlBase(),
                        jsonObject,
                        schoolApp.getAccessToken());
                break;
            case "memo": // 統整理由
                stdHealthApi.getHealthMemoMsg(
                        schoolApp.getTargetUrlBase(),
                        jsonObject,
                        schoolApp.getAccessToken());
                break;
        }
    }

    // 送出資料
    private void submitRecord() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("pid", selectedStudent.getIdno()); // 學生id
            jsonObject.put("sexid", selectedStudent.getSex()); // 學生性別代碼
            jsonObject.put("gradeid", selectedStudent.getGrade()); // 學生gradeid
            // The checked "now" radio sends the page-open timestamp; otherwise dateKey, hourText
            // and minuteText are joined into the same 12-character format.
            if(radioNowTime.isChecked()){
                jsonObject.put("dates", dateTimeText); // 現在時間
            }else {
                jsonObject.put("dates", dateKey.concat(hourText).concat(minuteText)); // 指定日期與時間
            }
            // A blank place becomes "0" both in the payload and in the field itself.
            if(StringUtil.isBlank(placeCode)){
                placeCode = "0";
            }
            jsonObject.put("place", placeCode); // 受傷地點 1~
            // Each flag array is sent as its string of '0'/'1' characters, in the same order as
            // its label array.
            jsonObject.put("bodyparts", String.valueOf(bodyPartFlags)); // 受傷部位
            jsonObject.put("asymptom", String.valueOf(woundFlags)); // 外科症狀
            jsonObject.put("hsymptom", String.valueOf(symptomFlags)); // 內科症狀
            jsonObject.put("reg_type", "2");
            jsonObject.put("eye_memo", eyeState);
            jsonObject.put("hand_memo", handState);
            jsonObject.put("foot_memo", footState);
            jsonObject.put("place_memo", placeMemo); // 地點其他選項的備註
        } catch (Exception e){
            e.printStackTrace();
        }
        // The call returns at once; the outcome arrives in onSuccess under "insert_health_acc" or
        // in onFailure.
        new StdHealthApi(this).insertHealthAcc(
                schoolApp.getTargetUrlBase(),
                jsonObject,
                schoolApp.getAccessToken());
    }

    @Override
    public void onSuccess(JSONArray result, String apiName, JSONObject extra) throws JSONException {
        AppLog.log(simpleClassName,"ApiName = " + apiName + " para = " + result);
        switch (apiName){
            case "insert_health_acc": // 插入健康照護系統
                JSONObject jsonObject = result.getJSONObject(0);
                // Only a first result object whose "value" is "1" closes the screen; any other
                // value leaves the form open with no message.
                if(jsonObject.optString("value").equals("1")){
                    finish(); // Success 結束視窗
                }
                break;
            case "get_health_place_msg":
                healthPlaceMsg = result;
                break;
            case "get_health_memo_msg":
                healthMemoMsg = result;
                break;
        }
    }

    @Override
    public void onFailure(JSONObject error, String apiName) {
        try {
            String msg;
            if (error.has("message")) {
                msg = error.getString("message");
            } else {
                msg = getString(R.string.unkoown_error);
            }

            // Shows only the text after the first colon, e.g. "code:text" becomes "text"; without
            // a colon indexOf returns -1, so the whole message is shown.
            int pos = msg.indexOf(":");
            String colonMsg = msg.substring(pos + 1);
            new AlertDialog.Builder(StdRegisterActivity.this)
                    .setTitle(R.string.error)
                    .setMessage(colonMsg)
                    .setPositiveButton(R.string.confirm, null).show();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds a new toolbar fragment to modeltopLayout when none is there, and replaces the existing
     * one otherwise.
     */
    private void setToolbarTitle(String text, int pdp) {
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction fTransaction = fm.beginTransaction();
            Fragment fragment = fm.findFragmentById(R.id.modeltopLayout);
            //若尚未建立Toolbar
            if (fragment == null) {
                Fragment toolbarFragment = ToolbarFragment.newInstance(text, pdp);
                fTransaction.add(R.id.modeltopLayout, toolbarFragment);
                fTransaction.commit();
            } else {
                Fragment toolbarFragment = ToolbarFragment.newInstance(text, pdp);
                fTransaction.replace(R.id.modeltopLayout, toolbarFragment);
                fTransaction.commit();
            }
        }catch (Exception exception){exception.printStackTrace();}
    }

}
