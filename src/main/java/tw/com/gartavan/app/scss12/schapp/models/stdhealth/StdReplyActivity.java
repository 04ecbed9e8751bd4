/*
 * Shows one student's health-room visit record and lets staff edit and send a reply. The record
 * JSON from the Intent becomes stdObject, and bindStudentData fills the screen from it. The edit
 * dialogs for place, body parts, symptoms, temperature, leave time and rest measures write back
 * into stdObject or into the activity's flag and time fields. On confirm, local photos are
 * uploaded first, and submitReply sends the merged record once the last upload answers. Every
 * server reply, whether memo templates, place notes, visit count, upload or update, comes back
 * through onSuccess or onFailure keyed by api name.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import app.util.DateTools;
import app.util.DensityUtil;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.aigestudio.wheelpicker.WheelPicker;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import app.callback.ApiCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.api.UploadService;
import app.api.StdHealthApi;

import app.data.AccountRepository;
import app.data.CourseCache;
import app.data.PositionStore;
import app.data.StudentStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;
import tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader;

import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;

import app.model.AccountData;
import app.model.RoleInfo;
import app.model.StudentInfo;

import app.base.NetworkStatusActivity;

import files.FilePicker;
import com.zhy.view.flowlayout.FlowLayout;
import app.health.HealthCommon;

/**
 * 保健室健康資料回覆頁面
 */
public class StdReplyActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {


    /**
     * Simple class name, the text after the last dot of the full name, used as the tag for every
     * AppLog.debug call in this activity.
     */
    private final String logTag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    // region UI Components - 學生資訊顯示區
    private ImageView photoView;
    private AlleTextView classView;
    private AlleTextView genderView;
    private AlleTextView historyView;
    /**
     * Shows totalcount from the get_health_acc response, so it stays empty until that call
     * returns.
     */
    private AlleTextView countView;
    /**
     * Tag list of rest measures; each tag's on/off state lives in restStatusFlags at the same
     * index.
     */
    private TagFlowLayout restFlowLayout;
    private AlleTextView symptomView;
    private AlleTextView bodyView;
    /**
     * Labels for the place and body-part rows; showExtraViews and hideExtraViews show or hide them
     * together with those rows.
     */
    private AlleTextView extraView2, extraView1;
    private AlleTextView placeView;
    private AlleTextView dateView;
    /**
     * recordLayout opens StdRecordActivity for this student; historyLayout is made visible only
     * when the record carries a non-empty history text.
     */
    private LinearLayout recordLayout, historyLayout;
    private AlleTextView replyImageNameText;
    // endregion

    // region UI Components - 時間與時長選擇區
    private LinearLayout timeLayout, heatLayout;
    /**
     * Shows the chosen temperature as tens.ones, or 未測量 when the record holds 0.
     */
    private AlleTextView heatView;
    /**
     * Shows only leaveHour:leaveMinute; the date part of the leave time is kept separately in
     * leaveDate.
     */
    private AlleTextView leaveTimeView;
    /**
     * Rest-observation length chooser over durationNames; its visibility follows the on/off state
     * of rest measure index 3.
     */
    private Spinner durationSpinner;
    // endregion

    // region UI Components - 通知設定區
    private CheckBox importCheckBox;
    /**
     * importCheckBox is pre-checked when the record's import field is "1" and sent back as import
     * "1" or "0". Each recipient box sends "1" for its recipient in submitReply when checked and
     * "0" when not.
     */
    private CheckBox parentCheckBox, teacherCheckBox, principalCheckBox, directorCheckBox;
    /**
     * Shows the director title chosen in bindStudentData, if one was found.
     */
    private AlleTextView roleView;
    /**
     * Each shows one recipient's notice state: the send time, 發送失敗 or 未設定發送.
     */
    private AlleTextView parentNotiView, teacherNotiView, directorNotiView, principalNotiView;
    /**
     * Pre-checked from par_attention; submitReply writes par_attention only when it is checked.
     */
    private CheckBox attentionCheckBox;
    // endregion

    // region UI Components - 其他互動元件
    private AlleTextView placeEditView, bodyEditView, symptomEditView, addPhotoView, memoButtonView;
    /**
     * Free-text orders sent as memos; choosing a template replaces the whole text.
     */
    private EditText memoEdit;
    /**
     * Holds one thumbnail row per entry of photoPaths; addPhoto adds the row and the path
     * together, and its delete button removes both.
     */
    private LinearLayout photoLayout;
    // endregion

    // region External Classes & Utilities
    private SchoolApp session;
    /**
     * Account of the logged-in user: school number for photos, and identity, name and position
     * title for read marks and the director check.
     */
    private AccountData userInfo;
    private LayoutInflater layoutInflater;
    /**
     * Shared by uploads and the final submit; it is dismissed on update success, on any failure,
     * on the fever check and when there is no network.
     */
    private ProgressDialog progressDialog;
    /**
     * Opens the system chooser for gallery images or other files; the chosen item returns through
     * onActivityResult.
     */
    private FilePicker filePicker;
    /**
     * Starts camera capture into a file and fixes the orientation of the captured file afterwards.
     */
    private ImageTools imagePicker;
    // endregion

    // region Feature-Specific State
    private File cameraFile = null;
    // endregion

    // region Data Dictionaries & Symbolic Flags
    private JSONArray memoTemplates;
    /**
     * memoTemplates and placeMsgArray hold the get_health_memo_msg and get_health_place_msg
     * responses, and each stays null until its response arrives. Each place note carries acc_place
     * and content.
     */
    private JSONArray placeMsgArray;
    /**
     * placeNames is indexed by the stored place code: index 0 is the blank shown when place is
     * missing, and code "99" shows 其他 without indexing. symptomNames, injuryNames and
     * bodyPartNames name the positions of hsymptom, asymptom and bodyparts. restStatusNames names
     * msymptom positions, and durationNames feeds the spinner, where index 0 is a prompt that
     * means zero minutes.
     */
    private final String[] placeNames = {"", "操場", "遊戲運動器材", "普通教室", "專科教室", "走廊", "樓梯", "地下室", "體育館活動中心", "廁所", "校外", "其他",},
                                    symptomNames = {"發燒", "暈眩", "噁心嘔吐", "頭痛", "牙痛", "胃痛", "腹痛", "腹瀉", "經痛", "氣喘", "流鼻血", "疹癢", "眼疾", "內科其他"},
                                     injuryNames = {"擦傷", "裂割刺傷", "夾壓傷", "挫撞傷", "扭傷", "灼燙傷", "叮咬傷", "骨折", "舊傷", "外科其他"},
                                   bodyPartNames = {"頭", "眼", "口腔", "顏面", "耳鼻喉", "頸", "胸", "腹", "背", "肩", "上肢", "腰", "下肢", "臀部", "會陰部",},
                                  restStatusNames = {"傷口處理", "冰敷", "熱敷", "休息觀察", "通知家長", "家長帶回", "校方送醫", "衛生教育", "處理其他",},
                                   durationNames = {"請選擇休息觀察時間", "5分鐘", "10分鐘", "15分鐘", "20分鐘", "25分鐘", "30分鐘", "45分鐘", "1小時", "2小時", "3小時", "4小時", "5小時", "6小時", "7小時", "8小時",};
    /**
     * Per-position '0'/'1' flags matching restStatusNames, symptomNames and injuryNames. They are
     * replaced by the record's msymptom, hsymptom and asymptom strings, so after that their length
     * follows the server string.
     */
    private char[] restStatusFlags = {'0', '0', '0', '0', '0', '0', '0', '0', '0'},
                   healthSymptomFlags = {'0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'},
                   injurySymptomFlags = {'0', '0', '0', '0', '0', '0', '0', '0', '0', '0'};
    // 時、分字串陣列
    private String[] hourStrings;
    private String[] minuteStrings;
    // 體溫滾輪使用的整數位與小數位
    private String[] tensDigits;
    /**
     * tensDigits holds "34" to "43" and onesDigits "0" to "9", both filled in bindStudentData;
     * tens "36" with ones "5" gives 36.5.
     */
    private String[] onesDigits;
    // endregion

    // region Student Data State
    private JSONObject stdObject = new JSONObject();
    /**
     * Record id from the Intent extra id, 0 if absent; used only for read marks.
     */
    private int recordId;
    /**
     * Position of the last chosen memo template, preselected when the list opens again.
     */
    private int memoIndex = 0;
    private final Boolean trueFlag = true;
    /**
     * Set once an update request is sent, so a second confirm sends nothing; only a failed
     * update_health_acc clears it.
     */
    private boolean submitted = false;
    /**
     * Paths currently shown as thumbnails: server paths containing /central, and local file paths
     * still to be uploaded.
     */
    private final List<String> photoPaths = new ArrayList<>();
    /**
     * Server paths sent as photo_paths; each confirm rebuilds it from the kept server paths plus
     * the upload results.
     */
    private List<String> centralPaths = new ArrayList<>();
    /**
     * Number of local uploads still outstanding; submitReply runs when it drops to zero.
     */
    private int pendingUploads = 0;
    /**
     * place_memo from the record, shown in parentheses after the place name.
     */
    private String placeMemo = "";
    /**
     * leaveDate is the first 8 characters of the leave timestamp, and leaveHour and leaveMinute
     * are two digits each. heatTens and heatOnes are the temperature parts and stay empty until a
     * temperature exists.
     */
    private String leaveDate = "", leaveHour = "", leaveMinute = "", heatTens = "", heatOnes = "";
    // endregion


    /**
     * 解析上一頁傳入的 Intent 資料：id 為記錄編號，object 為學生資料 JSON 字串。
     */
    private void loadIntentData() {
        // If the object extra is not valid JSON, the exception is only printed and stdObject keeps
        // its empty initial object.
        try {
            Intent intent = getIntent();
            recordId = intent.getIntExtra("id", 0);
            String objStr = intent.getStringExtra("object");
            stdObject = new JSONObject(objStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the spinner choice into minutes: index 0 (the prompt) gives 0, "45分鐘" gives 45, and
     * "2小時" gives 60 × 2 = 120.
     */
    private int getDurationMinutes() {
        int index = durationSpinner.getSelectedItemPosition(), minutes = 0;
        if (index == 0) return minutes;
        String duration = durationNames[index];
        if (duration.contains("分鐘")) minutes = Integer.parseInt(duration.replaceAll("分鐘", ""));
        else if (duration.contains("小時")) minutes = 60 * Integer.parseInt(duration.replaceAll("小時", ""));
        return minutes;
    }

    /**
     * 初始化 Activity 狀態與資料
     */
    private void initViews() {
        // session must be set before requestDictionary, which reads its base URL and token; both
        // dictionary requests answer later through onSuccess.
        session = SchoolApp.getInstance();
        session.registerActivity(this);
        requestDictionary("memo");
        requestDictionary("place");
        userInfo = AccountRepository.getInstance(this).getAccount();
        layoutInflater = LayoutInflater.from(this);
        progressDialog = new ProgressDialog(this);
        filePicker = new FilePicker(this);
        imagePicker = new ImageTools(this);
        // Intent data has to be loaded before bindStudentData reads stdObject.
        loadIntentData();
        findViews();
        // setListeners gives durationSpinner its adapter, which has to exist before
        // bindStudentData selects the stored duration.
        setListeners();
        bindStudentData();
        showTopFragment();

    }

    /**
     * 將學生資料綁定到畫面上各元件，例如姓名、班級、保健狀態。
     */
    private void bindStudentData() {
        AppLog.debug(logTag, "stdObject = " + stdObject.toString());
        // Looks the student up locally by the record's pid; with no match, a dialog closes the
        // screen and nothing else is bound.
        StudentInfo studentInfo = StudentStore.getInstance(this).findByCardId(stdObject.optString("pid"));
        /* 綁定「常用醫囑」按鈕底線 */
        memoButtonView.setText(Html.fromHtml(String.format("<u>%s</u>", memoButtonView.getText().toString())));

        if (studentInfo == null) {
            new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage("找不到學生資料").setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onCancel();
                }
            }).show();
            return;
        }

        PersonalPhotoLoader.showStudentPhoto(photoView, userInfo.getSchno(), studentInfo.getStdId());
        replyImageNameText.setText(stdObject.optString("stdname"));
// ------------- 性別填寫---------------
        if (stdObject.optString("sexid").equals("1")) {
            // sexid "1" shows 男; any other value, including a missing one, shows 女.
            genderView.setText("男");
            genderView.setTextColor(Color.parseColor("#cce8ff"));
        } else {
            genderView.setText("女");
            genderView.setTextColor(Color.parseColor("#ff769b"));
        }
// ------------- 班級填寫---------------
        String stdYear = stdObject.optString("stdyear");
        String stdClassNo = stdObject.optString("stdclassno");
        // The class key is year and class number joined as text, so year "3" and class "05" give
        // "305".
        String classNum = CourseCache.getInstance(this).getClassName(stdYear.concat(stdClassNo));
        classView.setText(String.format("%s %s號", classNum, stdObject.optString("stdno")));
// ------------- 病史填寫---------------
        String history = stdObject.optString("history");
        historyView.setText(history);
        if (history.length() != 0) historyLayout.setVisibility(View.VISIBLE);// 無病史則不顯示
// ------------- 時間填寫---------------
        dateView.setText(DateTools.toDisplayDate(stdObject.optString("dates").substring(0, 12)));
// ------------- 地點狀況填寫---------------
        String place = stdObject.optString("place"), place_memo;
        placeMemo = stdObject.optString("place_memo");
        if ("".equals(placeMemo)) place_memo = "";
        else place_memo = String.format("(%s)", placeMemo);
        // A blank place becomes "0", which shows placeNames[0], the empty entry, followed by any
        // place memo.
        if (StringUtil.isBlank(place)) place = "0";
        // Code "99" shows 其他; other codes index placeNames directly, so code 3 with memo A shows
        // 普通教室(A).
        if (place.equals("99")) placeView.setText("其他".concat(place_memo));
        else placeView.setText(placeNames[Integer.parseInt(place)].concat(place_memo));
// -------------受傷部位顯示-------------------
        String eye_memo, hand_memo, foot_memo, injuryText = "", bodyParts = stdObject.optString("bodyparts");
        char[] bodyPartFlags = bodyParts.toCharArray();
        // A missing side memo defaults to "00", which adds no side text.
        eye_memo = stdObject.optString("eye_memo", "00");
        hand_memo = stdObject.optString("hand_memo", "00");
        foot_memo = stdObject.optString("foot_memo", "00");
        // Each '1' at position i appends bodyPartNames[i], joined with 、. Positions 1, 10 and 12
        // also add a side from a two-character memo: first character left, second right. bodyparts
        // 010000000010000 with eye_memo 10 and hand_memo 11 shows 眼(左眼)、上肢(雙上肢).
        for (int i = 0; i < bodyPartFlags.length; i++) {
            if (bodyPartFlags[i] == '1') {
                if (injuryText.equals("")) injuryText = injuryText.concat(bodyPartNames[i]);
                else injuryText = injuryText.concat("、").concat(bodyPartNames[i]);
                if (i == 1) {
                    if (eye_memo.equals("10")) injuryText = injuryText.concat("(左眼)");
                    else if (eye_memo.equals("01")) injuryText = injuryText.concat("(右眼)");
                    else if (eye_memo.equals("11")) injuryText = injuryText.concat("(雙眼)");
                } else if (i == 10) {
                    if (hand_memo.equals("10")) injuryText = injuryText.concat("(左上肢)");
                    else if (hand_memo.equals("01")) injuryText = injuryText.concat("(右上肢)");
                    else if (hand_memo.equals("11")) injuryText = injuryText.concat("(雙上肢)");
                } else if (i == 12) {
                    if (foot_memo.equals("10")) injuryText = injuryText.concat("(左下肢)");
                    else if (foot_memo.equals("01")) injuryText = injuryText.concat("(右下肢)");
                    else if (foot_memo.equals("11")) injuryText = injuryText.concat("(雙下肢)");
                }
            }
            AppLog.debug(logTag, String.format("bodyparts[%d] = %s", i, bodyPartFlags[i]));
        }
        bodyView.setText(injuryText);
// ------------- 症狀顯示（內科）---------------
        String health_symptoms = stdObject.optString("hsymptom");
        char[] symptomFlags = health_symptoms.toCharArray();
        String symptomText = "";
        // Medical symptom names come first; surgical names are then appended to the same text.
        for (int i = 0; i < symptomFlags.length; i++)
            if (symptomFlags[i] == '1') if (symptomText.equals("")) symptomText = symptomText.concat(symptomNames[i]);
            else symptomText = symptomText.concat("、").concat(symptomNames[i]);
// 外科症狀
        String asymptoms = stdObject.optString("asymptom");
        char[] woundFlags = asymptoms.toCharArray();
        // Any surgical flag reveals the place and body-part rows; with none they keep their layout
        // visibility.
        for (int i = 0; i < woundFlags.length; i++)
            if (woundFlags[i] == '1') {
                showExtraViews();
                if (symptomText.equals("")) symptomText = symptomText.concat(injuryNames[i]);
                else symptomText = symptomText.concat("、").concat(injuryNames[i]);
            }
        symptomView.setText(symptomText);
// ------------- 休息觀察-安全帶回填寫---------------
        restStatusFlags = stdObject.optString("msymptom").toCharArray();
        // Rest tags are built from restStatusFlags, so the record's msymptom string has to be
        // loaded into it first.
        getLoadReplyRestFlowLayout();
        //------------保建志業電子化保健紀錄填寫區------
        if (stdObject.optString("import").equals("1")) importCheckBox.setChecked(true);
// ---------------時、分資料
        hourStrings = new String[24];
        // Zero-padded hours "00" to "23" and minutes "00" to "59".
        for (int i = 0; i < 24; i++) {
            if (i < 10) hourStrings[i] = "0" + i;
            else hourStrings[i] = "" + i;
        }
        minuteStrings = new String[60];
        for (int i = 0; i < 60; i++) {
            if (i < 10) minuteStrings[i] = "0" + i;
            else minuteStrings[i] = "" + i;
        }
        // ---------------體溫滾輪資料
        tensDigits = new String[10];
        onesDigits = new String[10];
        // The integer part runs 34 to 43 and the decimal digit 0 to 9, so the wheel covers 34.0 to
        // 43.9.
        for (int i = 0; i < tensDigits.length; i++) tensDigits[i] = String.valueOf(i + 34);
        for (int i = 0; i < onesDigits.length; i++) onesDigits[i] = String.valueOf(i);
        // ------------- 休息觀察-時間計算---------------
        int mins1 = stdObject.optInt("mins");
        // Maps the stored minutes back to a spinner row; 45 gives index 7 ("45分鐘") and 120 gives
        // index 9 ("2小時").
        int data_mins = findDurationIndex(mins1);
        durationSpinner.setSelection(data_mins);
//------------- 畫面上返校時間顯示---------------
        String leave_time;
        // When leave_time is missing or empty, the current timestamp (14 characters requested) is
        // used instead. Its first 12 characters are then split into date, hour and minute.
        if (stdObject.has("leave_time")) {
            leave_time = stdObject.optString("leave_time");
        } else {
            leave_time = DateTools.currentTimestamp(14);
        }
        if (leave_time.equals("")) {
            leave_time = DateTools.currentTimestamp(14);
        }
        leaveDate = leave_time.substring(0, 8);
        leaveHour = leave_time.substring(8, 10);
        leaveMinute = leave_time.substring(10, 12);
        if (leaveHour.length() == 1) leaveHour = "0".concat(leaveHour);
        if (leaveMinute.length() == 1) leaveMinute = "0".concat(leaveMinute);
        String leaveTimeText = String.format("%s:%s", leaveHour, leaveMinute);
        leaveTimeView.setText(leaveTimeText);

// ------------- 體溫顯示---------------
        String stdtemp = stdObject.has("heat") ? stdObject.optString("heat") : "";
        // heat "0" means not measured. Otherwise "36.5" splits at the dot into heatTens "36" and
        // heatOnes "5", and a tens part of "0" also shows 未測量.
        if (stdtemp.equals("0")) heatView.setText("未測量");
        else if (!stdtemp.equals("")) {
            String[] stdheat = stdtemp.split("\\.");
            heatTens = stdheat[0];
            AppLog.debug(logTag, "ten = " + heatTens);
            heatOnes = stdheat[1];
            AppLog.debug(logTag, "one = " + heatOnes);
            if (heatTens.equals("0")) heatView.setText("未測量");
            else heatView.setText(stdtemp);
        }
// ------------- 醫囑顯示---------------
        String memos = stdObject.optString("memos");
        memoEdit.setText(memos);
// -------取得負責主任------
        loadAppList(stdObject.optString("sem"), stdObject.optString("schyears"), stdObject.optString("pid"));
        // The director title is chosen by priority: 學務主任 if any stored position has it, else 教務主任,
        // else 教導主任. If none exists, roleName stays empty and roleView keeps its layout text.
        List<RoleInfo> roleList = PositionStore.getInstance(this).getAll();
        String roleName = "";

        for (int i = 0; i < roleList.size(); i++) {
            String list_rolename = roleList.get(i).getTitle();
            if (list_rolename.equals("學務主任")) {
                roleName = list_rolename;
                break;
            }
        }

        if (roleName.equals("")) {
            for (int i = 0; i < roleList.size(); i++) {
                String list_rolename = roleList.get(i).getTitle();
                if (list_rolename.equals("教務主任")) {
                    roleName = list_rolename;
                    break;
                }
            }
        }

        if (roleName.equals("")) {
            for (int i = 0; i < roleList.size(); i++) {
                String list_rolename = roleList.get(i).getTitle();
                if (list_rolename.equals("教導主任")) {
                    roleName = list_rolename;
                    break;
                }
            }
        }

        if (!roleName.equals("")) roleView.setText(roleName);

        //======== 主任已讀====================================
        if (roleName.equals(userInfo.getPosname())) markAsRead(recordId, "director");
        // Opening the record as the matched director title sends a director read mark; a user
        // titled 校長 sends a principle read mark.
        if (userInfo.getPosname().equals("校長")) markAsRead(recordId, "principle");
        //=====================================================

        // 通知發送時間
        String par_noti = stdObject.optString("par_noti", "0");
        String par_noti_time = stdObject.optString("par_notitime");
        String par_noti_read = stdObject.optString("par_readtime");
        String par_noti_sign = stdObject.optString("par_signtime");
        String par_noti_noti = stdObject.optString("par_noti_readtime");
        String tea_noti = stdObject.optString("tea_noti", "0");
        String tea_noti_time = stdObject.optString("tea_notitime");
        String tea_noti_read = stdObject.optString("tea_readtime");
        String tea_noti_sign = stdObject.optString("tea_signtime");
        String tea_noti_noti = stdObject.optString("tea_noti_readtime");
        String dir_noti = stdObject.optString("dir_noti", "0");
        String dir_noti_time = stdObject.optString("dir_notitime");
        String dir_noti_read = stdObject.optString("dir_readtime");
        String dir_noti_noti = stdObject.optString("dir_noti_readtime");
        String prn_noti = stdObject.optString("prn_noti", "0");
        String prn_noti_time = stdObject.optString("prn_notitime");
        String prn_noti_read = stdObject.optString("prn_readtime");
        String prn_noti_noti = stdObject.optString("prn_noti_readtime");
        String photo_paths = stdObject.optString("photo_paths");
        String par_attention = stdObject.optString("par_attention");

        // Notice flags default to "0" when absent. Each line shows the send time when one exists,
        // else 發送失敗 when the flag is "1", else 未設定發送.
        if (!StringUtil.isBlank(par_noti_time))
            par_noti_time = "家長：".concat(DateTools.formatPattern(par_noti_time, true, "yyyy-MM-dd HH:mm:ss"));
        else if (par_noti.equals("1")) par_noti_time = "家長：".concat("發送失敗");
        else par_noti_time = "家長：".concat("未設定發送");
        if (!StringUtil.isBlank(tea_noti_time))
            tea_noti_time = "導師：".concat(DateTools.formatPattern(tea_noti_time, true, "yyyy-MM-dd HH:mm:ss"));
        else if (tea_noti.equals("1")) tea_noti_time = "導師：".concat("發送失敗");
        else tea_noti_time = "導師：".concat("未設定發送");
        // The director line uses the title found above as its prefix, so with no title it begins
        // with just the colon.
        if (!StringUtil.isBlank(dir_noti_time))
            dir_noti_time = roleName.concat("：").concat(DateTools.formatPattern(dir_noti_time, true, "yyyy-MM-dd HH:mm:ss"));
        else if (dir_noti.equals("1")) dir_noti_time = roleName.concat("：").concat("發送失敗");
        else dir_noti_time = roleName.concat("：").concat("未設定發送");
        if (!StringUtil.isBlank(prn_noti_time))
            prn_noti_time = "校長：".concat(DateTools.formatPattern(prn_noti_time, true, "yyyy-MM-dd HH:mm:ss"));
        else if (prn_noti.equals("1")) prn_noti_time = "校長：".concat("發送失敗");
        else prn_noti_time = "校長：".concat("未設定發送");

        parentNotiView.setText(par_noti_time);
        teacherNotiView.setText(tea_noti_time);
        directorNotiView.setText(dir_noti_time);
        principalNotiView.setText(prn_noti_time);

        // ---------------照片取得---------------
        String[] pathArray = photo_paths.split(",");
        // photo_paths is a comma list; empty pieces, including the one an empty string yields, are
        // skipped.
        for (String path : pathArray) {
            if (path.isEmpty()) continue;
            addPhoto(path);
        }

        if (par_attention.equals("1")) attentionCheckBox.setChecked(true);
    }

    /**
     * Adds one thumbnail with a delete button and appends the path to photoPaths; delete removes
     * the view and the first path equal to this one.
     */
    private void addPhoto(String path) {
        View view = layoutInflater.inflate(R.layout.item_photo, null);
        ImageView icon = view.findViewById(R.id.img_photo);
        ImageView delete = view.findViewById(R.id.img_delete);
        // Paths containing "/central" are already on the server and load through the base URL prefix.
        // All others are local files that onConfirm still has to upload.
        if (path.contains("/central")) {
            // Server paths are appended to the base URL; if that load fails, the picture icon is
            // shown.
            String url = session.getTargetUrlBase().concat(path);
            ((RequestBuilder) Glide.with(this).load(url).error(R.drawable.icon_picture)).into(icon);
        } else {
            Glide.with(this).load(path).into(icon);
        }
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoLayout.removeView(view);
                photoPaths.remove(path);
            }
        });
        photoLayout.addView(view);
        photoPaths.add(path);
    }

    /**
     * Must run before setListeners and bindStudentData, which both use these fields.
     */
    private void findViews() {
        //照片
        photoView = findViewById(R.id.replyImg1);
        replyImageNameText = findViewById(R.id.replyText1);
        //性別
        genderView = findViewById(R.id.replyText2);
        //班級
        classView = findViewById(R.id.replyText3);
        // 統計次數
        countView = findViewById(R.id.replyText5);
        recordLayout = findViewById(R.id.replyLayout1);
        historyLayout = findViewById(R.id.replyLayout2);
        historyView = findViewById(R.id.replyText6);
        dateView = findViewById(R.id.replyText8);
        extraView1 = findViewById(R.id.replyText9);
        placeView = findViewById(R.id.replyText10);
        extraView2 = findViewById(R.id.replyText11);
        bodyView = findViewById(R.id.replyText12);
        symptomView = findViewById(R.id.replyText14);
        durationSpinner = findViewById(R.id.replySpinner1);
        //--------保建志業電子化保健紀錄-----------
        importCheckBox = findViewById(R.id.replyCheckBox1);
        // -------------------------------
        memoEdit = findViewById(R.id.replyEdit1);
        // ----------勾選各單位選單-------------
        parentCheckBox = findViewById(R.id.replyCheckBox2);
        teacherCheckBox = findViewById(R.id.replyCheckBox3);
        directorCheckBox = findViewById(R.id.replyCheckBox4);
        principalCheckBox = findViewById(R.id.replyCheckBox5);
        heatView = findViewById(R.id.replySpinnerText2);
        leaveTimeView = findViewById(R.id.replySpinnerText3);
        heatLayout = findViewById(R.id.replySpinnerLayout1);
        timeLayout = findViewById(R.id.replySpinnerLayout2);
        roleView = findViewById(R.id.replyText25);
        parentNotiView = findViewById(R.id.par_noti_time);
        teacherNotiView = findViewById(R.id.tea_noti_time);
        directorNotiView = findViewById(R.id.dir_noti_time);
        principalNotiView = findViewById(R.id.prn_noti_time);
        restFlowLayout = findViewById(R.id.replyFlowLayout);
        placeEditView = findViewById(R.id.tv_place_edit);
        bodyEditView = findViewById(R.id.tv_body_edit);
        symptomEditView = findViewById(R.id.tv_symptom_edit);
        photoLayout = findViewById(R.id.linear_photo);
        addPhotoView = findViewById(R.id.tv_add_photo);
        attentionCheckBox = findViewById(R.id.chk_par_attention);
        memoButtonView = findViewById(R.id.memoButton);
    }

    /**
     * Wires every tap target and the duration spinner; it also sets the spinner's adapter, so it
     * has to run before the stored duration is selected.
     */
    private void setListeners() {

        recordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Opens the student's record list, passing only pid.
                Intent intent = new Intent(StdReplyActivity.this, StdRecordActivity.class);
                intent.putExtra("pid", stdObject.optString("pid"));
                startActivity(intent);
            }
        });
        AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Recomputes the leave time from the stored one by adding the difference between
                // the chosen minutes and the stored mins. With stored mins 10 and a choice of
                // 30分鐘, a stored 10:30 becomes 10:50.
                int data_mins = stdObject.optInt("mins");
                int mins = getDurationMinutes();
                AppLog.debug(logTag, "mins = " + mins + ", data_mins = " + data_mins);
                String leaveTime = stdObject.optString("leave_time");
                // A blank stored leave time, or one ending in 0000, is replaced by the current
                // 12-character timestamp as the base.
                if (StringUtil.isBlank(leaveTime) || leaveTime.endsWith("0000")) {
                    leaveTime = DateTools.currentTimestamp(12);
                }
                leaveTime = DateTools.addMinutes(leaveTime, mins - data_mins);
                // This replaces any time picked earlier in showTimePicker.
                leaveDate = leaveTime.substring(0, 8);
                leaveHour = leaveTime.substring(8, 10);
                leaveMinute = leaveTime.substring(10, 12);
                leaveTimeView.setText(String.format("%s:%s", leaveHour, leaveMinute));

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        };
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, durationNames);
        durationSpinner.setAdapter(adapter);
        durationSpinner.setOnItemSelectedListener(itemSelectedListener);
        heatLayout.setOnClickListener(new View.OnClickListener() {    // 用戶手動選擇體溫
            @Override
            public void onClick(View view) {
                // Opens the temperature wheel dialog.
                showDurationWheel();

            }
        });

        timeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTimePicker();
            }
        });

        placeEditView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPlacePicker();
            }
        });

        bodyEditView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked states are rebuilt from the current bodyparts each time the dialog
                // opens, defaulting to 15 zeros; bodyparts itself changes only on 確定.
                final String bodyparts = stdObject.optString("bodyparts", "000000000000000");
                final boolean[] checked = new boolean[bodyPartNames.length];
                for (int i = 0; i < checked.length; i++) checked[i] = bodyparts.substring(i, i + 1).equals("1");
                AlertDialog.Builder builder = new AlertDialog.Builder(StdReplyActivity.this);
                builder.setTitle("選擇受傷部位");
                builder.setMultiChoiceItems(bodyPartNames, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i, boolean isChecked) {
                        checked[i] = isChecked;
                        if (isChecked) {
                            // 勾選眼、上肢、下肢時，另外詢問左右側
                            if (i == 1) showInjurySideDialog("eye");
                            else if (i == 10) showInjurySideDialog("hand");
                            else if (i == 12) showInjurySideDialog("foot");
                        } else {
                            // Unchecking eye, upper limb or lower limb clears that side memo to
                            // "00" at once, even if the dialog is then cancelled.
                            try {
                                if (i == 1) stdObject.put("eye_memo", "00");
                                else if (i == 10) stdObject.put("hand_memo", "00");
                                else if (i == 12) stdObject.put("foot_memo", "00");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

                builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Builds a new flag string with one character per body part, plus a
                        // display text where each piece starts with 、 and the first one is cut off
                        // below. Checks at 0 and 1 with eye_memo 01 give code 110000000000000 and
                        // text 頭、眼(右眼).
                        String code = "", value = "";
                        for (int i = 0; i < checked.length; i++) {
                            if (checked[i]) {
                                code = code.concat("1");
                                value = value.concat("、" + bodyPartNames[i]);
                                String description_memo;
                                if (i == 1) {
                                    description_memo = stdObject.optString("eye_memo", "00");
                                    switch (description_memo) {
                                        case "01":
                                            value = value.concat("(右眼)");
                                            break;
                                        case "10":
                                            value = value.concat("(左眼)");
                                            break;
                                        case "11":
                                            value = value.concat("(雙眼)");
                                            break;
                                    }
                                } else if (i == 10) {
                                    description_memo = stdObject.optString("hand_memo", "00");
                                    switch (description_memo) {
                                        case "01":
                                            value = value.concat("(右手)");
                                            break;
                                        case "10":
                                            value = value.concat("(左手)");
                                            break;
                                        case "11":
                                            value = value.concat("(雙手)");
                                            break;
                                    }
                                } else if (i == 12) {
                                    description_memo = stdObject.optString("foot_memo", "00");
                                    switch (description_memo) {
                                        case "01":
                                            value = value.concat("(右腳)");
                                            break;
                                        case "10":
                                            value = value.concat("(左腳)");
                                            break;
                                        case "11":
                                            value = value.concat("(雙腳)");
                                            break;
                                    }
                                }
                            } else {
                                code = code.concat("0");
                            }
                        }
                        AppLog.debug(logTag, "修改過的bodyparts = " + code + ", " + value);

                        if (StringUtil.isBlank(value)) {
                            bodyView.setText("");
                        } else {
                            bodyView.setText(value.substring(1));
                        }
                        try {
                            stdObject.put("bodyparts", code);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
                builder.setNegativeButton("取消", null);
                builder.show();

            }
        });

        symptomEditView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSymptomDialog();
            }
        });

        addPhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // At most 10 photos; the count includes both server and local photos.
                if (photoPaths.size() >= 10) {
                    showMessageDialog(getString(R.string.notice), "照片上限為10張");
                } else {
                    showAttachmentPicker();
                }

            }
        });

        memoButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMemoTemplates();
            }
        });
    }

    /**
     * Lists template contents in a single-choice dialog, and picking one replaces the memo text
     * and closes the dialog. If templates have not arrived yet, it requests them again and only
     * shows a loading toast.
     */
    private void showMemoTemplates() {
        if (memoTemplates == null) {
            requestDictionary("memo");
            Toast.makeText(this, R.string.loading, Toast.LENGTH_SHORT).show();
            return;
        }
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_stdhealth_memo, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setCancelable(true);
        List<String> memoArray = new ArrayList<>();
        String content = "";
        for (int i = 0; i < memoTemplates.length(); i++) {

            try {
                JSONObject object = memoTemplates.getJSONObject(i);
                content = object.getString("content");

            } catch (Exception e) {
                e.printStackTrace();
            }
            memoArray.add(content);
        }
        final String[] list = memoArray.toArray(new String[memoTemplates.length()]);

        builder.setTitle("常用醫囑");
        builder.setNegativeButton("取消", null);
        builder.setSingleChoiceItems(list, memoIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                memoIndex = i;
                memoEdit.setText(list[memoIndex]);
                dialogInterface.dismiss();
            }
        });
        builder.show();

    }


    /**
     * Builds both an hour label and a minute label from the minutes and returns the first
     * durationNames row equal to either. 45 gives hours 0 and "45分鐘", index 7; 120 gives "2小時",
     * index 9.
     */
    private int findDurationIndex(int minutes) {
        // 1. 拆成小時與分鐘
        int hours = minutes / 60;
        int mins = minutes % 60;

        // 2. 產生對應的字串
        String hourStr = hours + "小時";
        String minStr = mins + "分鐘";

        // 3. 比對 durationNames 找到索引
        if (hours == 0 && mins == 0) return 0; // 如果是 0，直接指向第一個顯示的項目
        for (int i = 0; i < durationNames.length; i++) {
            if (durationNames[i].equals(hourStr) || durationNames[i].equals(minStr)) {
                return i;
            }
        }
        // 若找不到（例如剛好不存在 21 分鐘），預設回到 0
        return 0;
    }

    private void showAttachmentPicker() {
        String title = "請選擇附件";
        String[] list = {"相機", "圖片庫", "上傳附件"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setSingleChoiceItems(list, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                switch (i) {
                    case 0:
                        cameraFile = imagePicker.captureImage();
                        break;
                    case 1:
                        filePicker.openPicker("image/*");
                        break;
                    case 2:
                        filePicker.openPicker("application/*");
                        break;
                }
            }
        }).setNegativeButton("取消", null).show();
    }

    /**
     * Builds the rest-measure tags from restStatusFlags. rest_status is read once here, and a
     * value of "2" is never overwritten. Otherwise redrawing tag 3 (休息觀察) writes rest_status "1"
     * or "0" and shows or hides the duration spinner.
     */
    private void getLoadReplyRestFlowLayout() {
        List<String> list = new ArrayList<>();
        Collections.addAll(list, restStatusNames);
        String rest_status = stdObject.optString("rest_status");
        TagAdapter<String> adapter = new TagAdapter<String>(list) {
            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);
                // Flips the flag at the tapped position; notifyDataChanged redraws every tag, and
                // getView then reapplies colours and the spinner visibility from the flags.
                if (restStatusFlags[position] == '0') restStatusFlags[position] = '1';
                else restStatusFlags[position] = '0';

                notifyDataChanged();
            }

            @Override
            public View getView(FlowLayout parent, int position, String obj) {
                View view = layoutInflater.inflate(R.layout.activity_guard_item, parent, false);
                LinearLayout layout = view.findViewById(R.id.layout);
                ImageView img = view.findViewById(R.id.img);
                AlleTextView text = view.findViewById(com.youth.banner.R.id.text);

                img.setVisibility(View.GONE);
                text.setText(obj);

                try {
                    if (restStatusFlags[position] == '0') {
                        layout.setBackgroundResource(R.drawable.pub_btn_grey_stroke);
                        text.setTextColor(Color.parseColor("#000000"));
                        // "休息觀察"的item被取消選取，隱藏Spinner。
                        if (position == 3) {
                            durationSpinner.setVisibility(View.GONE);
                            if (!rest_status.equals("2")) stdObject.put("rest_status", "0");
                        }
                    } else {
                        layout.setBackgroundResource(R.drawable.pub_btn_grey_stroke2);
                        text.setTextColor(Color.parseColor("#ffffff"));
                        // "休息觀察"的item被選取，顯示Spinner。
                        if (position == 3) {
                            durationSpinner.setVisibility(View.VISIBLE);
                            if (!rest_status.equals("2")) stdObject.put("rest_status", "1");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return view;
            }
        };

        restFlowLayout.setAdapter(adapter);
    }

    /**
     * Puts a ToolbarFragment titled from HealthCommon into the top container, adding it the first
     * time and replacing it otherwise. The state-loss commit does not throw if the activity state
     * is already saved.
     */
    private void showTopFragment() {
        try {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            Fragment fragment = manager.findFragmentById(R.id.modeltopLayout);
            String title = HealthCommon.getInstance().getHealthTitle(this, true);
            if (fragment == null) {
                transaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 17));
                transaction.commitAllowingStateLoss();
            } else {
                transaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 17));
                transaction.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets only the leave hour and minute, zero-padded to two digits, so 9 and 5 show as 09:05;
     * leaveDate is kept.
     */
    private void showTimePicker() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_time_picker, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        AlertDialog dialog = builder.create();

        AlleTextView positiveBtn = view.findViewById(R.id.positiveBtn);
        AlleTextView negativeBtn = view.findViewById(R.id.negativeBtn);
        TimePicker timePicker = view.findViewById(R.id.timePicker);

        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                leaveHour = String.valueOf(timePicker.getCurrentHour());
                leaveMinute = String.valueOf(timePicker.getCurrentMinute());
                if (leaveHour.length() == 1) leaveHour = "0".concat(leaveHour);
                if (leaveMinute.length() == 1) leaveMinute = "0".concat(leaveMinute);
                String timeStr = leaveHour + ":" + leaveMinute;
                leaveTimeView.setText(timeStr);
                dialog.dismiss();
            }
        });

        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    // 選擇受傷部位（眼、上肢、下肢）的左右側，結果以兩位 0/1 字串記錄
    private void showInjurySideDialog(final String body_label) {
        View injuryView = LayoutInflater.from(this).inflate(R.layout.dialog_stdhealth, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(injuryView);
        AlertDialog injuryDialog = builder.create();
        final LinearLayout leftLayout = injuryView.findViewById(R.id.linear_left);
        final ImageView leftImage = injuryView.findViewById(R.id.img_left);
        final AlleTextView leftText = injuryView.findViewById(R.id.tv_left);
        final LinearLayout rightLayout = injuryView.findViewById(R.id.linear_right);
        final ImageView rightImage = injuryView.findViewById(R.id.img_right);
        final AlleTextView rightText = injuryView.findViewById(R.id.tv_right);
        final View cardview_cancel = injuryView.findViewById(R.id.cardview_cancel);
        final View cardview_confirm = injuryView.findViewById(R.id.cardview_confirm);
        switch (body_label) {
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
        // Each tap reloads the three side memos from stdObject, with blank becoming "00", flips
        // one character and writes all three back. The choice is therefore stored before 確定 is
        // pressed.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String eye_memo, hand_memo, foot_memo;
                eye_memo = stdObject.optString("eye_memo", "00");
                hand_memo = stdObject.optString("hand_memo", "00");
                foot_memo = stdObject.optString("foot_memo", "00");
                if (StringUtil.isBlank(eye_memo)) eye_memo = "00";
                if (StringUtil.isBlank(hand_memo)) hand_memo = "00";
                if (StringUtil.isBlank(foot_memo)) foot_memo = "00";
                AppLog.debug(logTag, "eye_memo = " + eye_memo + "hand_memo = " + hand_memo + "foot_memo = " + foot_memo);
                switch (view.getId()) {
                    // Left toggles the first character: 00 becomes 10, and 11 becomes 01.
                    case R.id.linear_left:
                        switch (body_label) {
                            case "eye":
                                if (eye_memo.charAt(0) == '1') {
                                    eye_memo = "0" + eye_memo.charAt(1);
                                    leftImage.setVisibility(View.GONE);
                                    leftText.setTextColor(Color.BLACK);
                                    leftLayout.setBackgroundResource(R.drawable.pub_btn_grey_stroke3);
                                } else {
                                    eye_memo = "1" + eye_memo.charAt(1);
                                    leftImage.setVisibility(View.VISIBLE);
                                    leftText.setTextColor(Color.parseColor("#1fb28b"));
                                    leftLayout.setBackgroundResource(R.drawable.pub_btn_green_stroke4);
                                }
                                break;
                            case "hand":
                                if (hand_memo.charAt(0) == '1') {
                                    hand_memo = "0" + hand_memo.charAt(1);
                                    leftImage.setVisibility(View.GONE);
                                    leftText.setTextColor(Color.BLACK);
                                    leftLayout.setBackgroundResource(R.drawable.pub_btn_grey_stroke3);
                                } else {
                                    hand_memo = "1" + hand_memo.charAt(1);
                                    leftImage.setVisibility(View.VISIBLE);
                                    leftText.setTextColor(Color.parseColor("#1fb28b"));
                                    leftLayout.setBackgroundResource(R.drawable.pub_btn_green_stroke4);
                                }
                                break;
                            case "foot":
                                if (foot_memo.charAt(0) == '1') {
                                    foot_memo = "0" + foot_memo.charAt(1);
                                    leftImage.setVisibility(View.GONE);
                                    leftText.setTextColor(Color.BLACK);
                                    leftLayout.setBackgroundResource(R.drawable.pub_btn_grey_stroke3);
                                } else {
                                    foot_memo = "1" + foot_memo.charAt(1);
                                    leftImage.setVisibility(View.VISIBLE);
                                    leftText.setTextColor(Color.parseColor("#1fb28b"));
                                    leftLayout.setBackgroundResource(R.drawable.pub_btn_green_stroke4);
                                }
                                break;
                        }
                        break;
                    // Right toggles the second character: 00 becomes 01, and 10 becomes 11.
                    case R.id.linear_right:
                        switch (body_label) {
                            case "eye":
                                if (eye_memo.charAt(1) == '1') {
                                    eye_memo = eye_memo.charAt(0) + "0";
                                    rightImage.setVisibility(View.GONE);
                                    rightText.setTextColor(Color.BLACK);
                                    rightLayout.setBackgroundResource(R.drawable.pub_btn_grey_stroke3);
                                } else {
                                    eye_memo = eye_memo.charAt(0) + "1";
                                    rightImage.setVisibility(View.VISIBLE);
                                    rightText.setTextColor(Color.parseColor("#1fb28b"));
                                    rightLayout.setBackgroundResource(R.drawable.pub_btn_green_stroke4);
                                }
                                break;
                            case "hand":
                                if (hand_memo.charAt(1) == '1') {
                                    hand_memo = hand_memo.charAt(0) + "0";
                                    rightImage.setVisibility(View.GONE);
                                    rightText.setTextColor(Color.BLACK);
                                    rightLayout.setBackgroundResource(R.drawable.pub_btn_grey_stroke3);
                                } else {
                                    hand_memo = hand_memo.charAt(0) + "1";
                                    rightImage.setVisibility(View.VISIBLE);
                                    rightText.setTextColor(Color.parseColor("#1fb28b"));
                                    rightLayout.setBackgroundResource(R.drawable.pub_btn_green_stroke4);
                                }
                                break;
                            case "foot":
                                if (foot_memo.charAt(1) == '1') {
                                    foot_memo = foot_memo.charAt(0) + "0";
                                    rightImage.setVisibility(View.GONE);
                                    rightText.setTextColor(Color.BLACK);
                                    rightLayout.setBackgroundResource(R.drawable.pub_btn_grey_stroke3);
                                } else {
                                    foot_memo = foot_memo.charAt(0) + "1";
                                    rightImage.setVisibility(View.VISIBLE);
                                    rightText.setTextColor(Color.parseColor("#1fb28b"));
                                    rightLayout.setBackgroundResource(R.drawable.pub_btn_green_stroke4);
                                }
                                break;
                        }

                        break;
                    // Cancel resets only this body part's memo to "00"; confirm just closes and
                    // keeps what the taps stored.
                    case R.id.cardview_cancel:
                        switch (body_label) {
                            case "eye":
                                eye_memo = "00";
                                break;
                            case "hand":
                                hand_memo = "00";
                                break;
                            case "foot":
                                foot_memo = "00";
                                break;
                        }
                        injuryDialog.dismiss();
                        break;
                    case R.id.cardview_confirm:
                        injuryDialog.dismiss();
                        break;
                }
                try {
                    stdObject.put("eye_memo", eye_memo);
                    stdObject.put("hand_memo", hand_memo);
                    stdObject.put("foot_memo", foot_memo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        leftLayout.setOnClickListener(clickListener);
        rightLayout.setOnClickListener(clickListener);
        cardview_cancel.setOnClickListener(clickListener);
        cardview_confirm.setOnClickListener(clickListener);
        injuryDialog.show();
    }

    // 有外科症狀時顯示受傷地點與部位欄位
    private void showExtraViews() {
        extraView1.setVisibility(View.VISIBLE);
        placeView.setVisibility(View.VISIBLE);
        placeEditView.setVisibility(View.VISIBLE);
        extraView2.setVisibility(View.VISIBLE);
        bodyView.setVisibility(View.VISIBLE);
        bodyEditView.setVisibility(View.VISIBLE);
    }

    /**
     * Lists the 11 places as radio buttons. Picking one stores place code i + 1, or "99" for 其他 at
     * i = 10, clears place_memo and shows the name.
     */
    private void showPlacePicker() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_stdhealth_place_list, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        RadioGroup radioGroup = view.findViewById(R.id.placeList);
        List<TextView> radioButtonList = new ArrayList<>();

        builder.setNegativeButton("取消", null);
        builder.setView(view);
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();

        // Same order as placeNames without its blank entry, so button i matches placeNames[i + 1].
        String[] placeArray = new String[]{"操場", "遊戲運動器材", "普通教室", "專科教室", "走廊", "樓梯", "地下室", "體育館活動中心", "廁所", "校外", "其他"};
        for (int i = 0; i < 11; i++) {//訂定選項設定
            RadioButton rb = new RadioButton(this);
            rb.setText(placeArray[i]);
            final int index = i;
            rb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    placeView.setText(rb.getText().toString());
                    try {
                        if (index == 10) stdObject.put("place", "99");
                        else stdObject.put("place", String.valueOf(index + 1));
                        stdObject.put("place_memo", "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                }
            });
            radioGroup.addView(rb);
            // 訂定自訂義選項
            String whichPlace;
            if (i == 10) {
                whichPlace = "99";
            } else {
                whichPlace = String.valueOf(i + 1);
            }

            // Server-defined notes are matched to a place by acc_place and listed right after that
            // place's button. placeMsgArray is null until get_health_place_msg returns, and
            // until then only the plain places are listed.
            for (int j = 0; placeMsgArray != null && j < placeMsgArray.length(); j++) {
                JSONObject jsonObject = placeMsgArray.optJSONObject(j);
                if (whichPlace.equals(jsonObject.optString("acc_place"))) {
                    final String content = jsonObject.optString("content");
                    RadioButton rb2 = new RadioButton(this);
                    // Shown as place(note), so 操場 with note A gives 操場(A); choosing it stores that
                    // note as place_memo.
                    rb2.setText(String.format("%s(%s)", placeArray[i], content));
                    rb2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            placeView.setText(rb2.getText().toString());
                            try {
                                if (index == 10) {
                                    stdObject.put("place", "99");
                                } else {
                                    stdObject.put("place", String.valueOf(index + 1));
                                }
                                stdObject.put("place_memo", content);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            dialog.dismiss();
                        }
                    });
                    radioGroup.addView(rb2);
                }
            }
        }
        dialog.show();
    }

    /**
     * 顯示體溫選擇滾輪視窗
     */
    private void showDurationWheel() {
        View view = LayoutInflater.from(StdReplyActivity.this).inflate(R.layout.dialog_wheel_picker, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(StdReplyActivity.this);
        builder.setView(view);
        AlertDialog dialog = builder.create();

        AlleTextView positiveBtn = view.findViewById(R.id.positiveBtn);
        AlleTextView negativeBtn = view.findViewById(R.id.negativeBtn);
        List<String> dataList1 = new ArrayList<>(Arrays.asList(tensDigits));
        List<String> dataList2 = new ArrayList<>(Arrays.asList(onesDigits));
        WheelPicker wheel1 = view.findViewById(R.id.main_wheel_left);
        WheelPicker wheel2 = view.findViewById(R.id.main_wheel_center);
        wheel1.setData(dataList1);
        wheel2.setData(dataList2);

        // The wheels start at the current heatTens and heatOnes within the "34".."43" and "0".."9"
        // lists.
        wheel1.setSelectedItemPosition(dataList1.indexOf(heatTens));
        wheel2.setSelectedItemPosition(dataList2.indexOf(heatOnes));
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLog.debug(logTag, "wheel1.getCurrentItemPosition() = " + wheel1.getCurrentItemPosition());
                AppLog.debug(logTag, "wheel2.getCurrentItemPosition() = " + wheel2.getCurrentItemPosition());

                // Confirm stores the picked parts, so positions 2 and 5 give 36.5, and shows them;
                // the value is sent only by submitReply.
                heatTens = tensDigits[wheel1.getCurrentItemPosition()];
                heatOnes = onesDigits[wheel2.getCurrentItemPosition()];
                String heat_value = heatTens + "." + heatOnes;
                heatView.setText(heat_value);
                dialog.dismiss();
            }
        });
        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * 彈跳訊息視窗
     */
    private void showMessageDialog(String title, String message) {
        try {
            new AlertDialog.Builder(StdReplyActivity.this).setTitle(title).setMessage(message).setCancelable(false).setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // region Symptom
    private void showSymptomDialog() {
        // Edits medical and surgical symptoms in two tag lists. Flags are reloaded from stdObject
        // each time, so tapping tags and then cancelling stores nothing. Confirm writes both flag
        // strings back and rebuilds the symptom text and the place and body-part rows.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_std_health_symptom, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(view);
        AlertDialog dialog = builder.create();

        final TagFlowLayout flowInner = view.findViewById(R.id.tagflow_inner);
        final TagFlowLayout flowOuter = view.findViewById(R.id.tagflow_outer);
        AlleTextView cancelBtn = view.findViewById(R.id.cancelBtn);
        AlleTextView confirmBtn = view.findViewById(R.id.confirmBtn);

        injurySymptomFlags = stdObject.optString("asymptom").toCharArray();
        healthSymptomFlags = stdObject.optString("hsymptom").toCharArray();
        List<String> list1 = new ArrayList<>(Arrays.asList(symptomNames));
        List<String> list2 = new ArrayList<>(Arrays.asList(injuryNames));

        TagAdapter<String> adapter1 = new TagAdapter<String>(list1) {
            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);
                if (healthSymptomFlags[position] == '1') healthSymptomFlags[position] = '0';
                else healthSymptomFlags[position] = '1';
                notifyDataChanged();
            }

            @Override
            public View getView(FlowLayout parent, int position, String s) {
                View view = layoutInflater.inflate(R.layout.item_std_health_tagflow, parent, false);
                AlleTextView tagView = view.findViewById(com.youth.banner.R.id.text);
                // Labels of 3 or fewer characters are sized to the width of a 3-character
                // placeholder, so short tags share one width.
                if (s.length() <= 3) {
                    tagView.setText("一一一");
                    tagView.setWidth(DensityUtil.measureWidth(StdReplyActivity.this, view));
                }
                tagView.setText(s);
                if (healthSymptomFlags[position] == '1') {
                    tagView.setBackgroundResource(R.drawable.pub_btn_grey_stroke2);
                    tagView.setTextColor(Color.WHITE);
                } else {
                    tagView.setBackgroundResource(R.drawable.pub_btn_grey_stroke);
                    tagView.setTextColor(Color.BLACK);
                }
                return view;
            }
        };

        TagAdapter<String> adapter2 = new TagAdapter<String>(list2) {
            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);
                if (injurySymptomFlags[position] == '1') injurySymptomFlags[position] = '0';
                else injurySymptomFlags[position] = '1';
                notifyDataChanged();
            }

            @Override
            public View getView(FlowLayout parent, int position, String s) {
                View view = layoutInflater.inflate(R.layout.item_std_health_tagflow, parent, false);
                AlleTextView tagView = view.findViewById(com.youth.banner.R.id.text);
                if (s.length() <= 3) {
                    tagView.setText("一一一");
                    tagView.setWidth(DensityUtil.measureWidth(StdReplyActivity.this, view));
                }
                tagView.setText(s);
                if (injurySymptomFlags[position] == '1') {
                    tagView.setBackgroundResource(R.drawable.pub_btn_grey_stroke2);
                    tagView.setTextColor(Color.WHITE);
                } else {
                    tagView.setBackgroundResource(R.drawable.pub_btn_grey_stroke);
                    tagView.setTextColor(Color.BLACK);
                }
                return view;
            }
        };

        flowInner.setAdapter(adapter1);
        flowOuter.setAdapter(adapter2);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    AppLog.debug(logTag, "asymptom = " + String.valueOf(injurySymptomFlags) + ", hsymptom = " + String.valueOf(healthSymptomFlags));
                    stdObject.put("asymptom", String.valueOf(injurySymptomFlags));
                    stdObject.put("hsymptom", String.valueOf(healthSymptomFlags));
                    String symptomStr = "";
                    for (int i = 0; i < healthSymptomFlags.length; i++) {
                        if (healthSymptomFlags[i] == '1') {
                            if (symptomStr.equals("")) {
                                symptomStr = symptomStr.concat(symptomNames[i]);
                            } else {
                                symptomStr = symptomStr.concat("、").concat(symptomNames[i]);
                            }
                        }
                    }

                    // The rows are hidden first and shown again only if some surgical flag is set.
                    hideExtraViews();

                    for (int i = 0; i < injurySymptomFlags.length; i++) {
                        if (injurySymptomFlags[i] == '1') {
                            showExtraViews();
                            if (symptomStr.equals("")) symptomStr = symptomStr.concat(injuryNames[i]);
                            else symptomStr = symptomStr.concat("、").concat(injuryNames[i]);
                        }
                    }

                    symptomView.setText(symptomStr);
                    dialog.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        dialog.show();
    }

    private void hideExtraViews() {
        extraView1.setVisibility(View.GONE);
        placeView.setVisibility(View.GONE);
        placeEditView.setVisibility(View.GONE);
        extraView2.setVisibility(View.GONE);
        bodyView.setVisibility(View.GONE);
        bodyEditView.setVisibility(View.GONE);
    }
    // endregion

    // region Api
    private void loadAppList(String sem, String schyears, String pid) {
        // Requests the student's visit records for the term; onSuccess uses only totalcount from
        // the answer.
        JSONObject object = new JSONObject();
        try {
            object.put("method", "getAppList");
            object.put("sem", sem);
            object.put("pid", pid);
            object.put("schyears", schyears);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppLog.debug(logTag, "data = " + object);
        new StdHealthApi(this).getHealthAcc(session.getTargetUrlBase(), object, session.getAccessToken());
    }

    /**
     * Fetches memo templates or place notes, and any other type sends nothing; the answer arrives
     * in onSuccess as get_health_memo_msg or get_health_place_msg.
     */
    private void requestDictionary(String type) {
        StdHealthApi api = new StdHealthApi(this);
        JSONObject object = new JSONObject();
        try {
            object.put("type", type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        switch (type) {
            case "memo":
                api.getHealthMemoMsg(session.getTargetUrlBase(), object, session.getAccessToken());
                break;
            case "place":
                api.getHealthPlaceMsg(session.getTargetUrlBase(), object, session.getAccessToken());
                break;
        }
    }

    /**
     * Sends a read mark for record id under the given role type, with the user's identity, name
     * and title.
     */
    private void markAsRead(int id, String type) {
        JSONObject object = new JSONObject();
        try {
            object.put("method", "read");
            object.put("id", id);
            object.put("idno", userInfo.getIdentity());
            object.put("type", type);
            object.put("name", userInfo.getName());
            object.put("_posname", userInfo.getPosname());
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppLog.debug(logTag, "data = " + object);
        new StdHealthApi(this).updateHealthAccRaw("update_read", session.getTargetUrlBase(), object, session.getAccessToken());
    }

    /**
     * Writes the form into stdObject itself, since object is the same reference, and sends it as
     * an update. The fever check can stop before anything is sent. The submitted guard comes after
     * every put, so a blocked second call still rewrites the fields.
     */
    private void submitReply(List<String> list) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        JSONObject object = stdObject;
        try {
            // 獲取選取項目的時間，如果選取"未選取"項目則預設為0
            if (restStatusFlags[3] == '1') {
                // mins counts only while rest measure 3 is on; otherwise 0 is sent whatever the
                // spinner shows.
                object.put("mins", getDurationMinutes());
            } else {
                object.put("mins", 0);
            }
            // 體溫判斷：未選擇體溫時 has_heat 為 true
            boolean has_heat = false;
            has_heat = heatTens.equals("未測量") || heatTens.equals("") || heatOnes.equals("未測量") || heatOnes.equals("");
            if (has_heat) {
                // Position 0 of hsymptom is 發燒, so fever marked with no temperature refuses the
                // reply. Without fever, heat "0" is sent, which bindStudentData shows as 未測量.
                if (stdObject.optString("hsymptom").charAt(0) == '1') {
                    Toast.makeText(this, "學生有填寫發燒，請選擇體溫。", Toast.LENGTH_SHORT).show();
                    // 有發燒症狀卻沒填寫體溫，跳出提醒訊息、不給回覆
                    progressDialog.dismiss();
                    return;
                } else {
                    object.put("heat", "0");
                }
            } else {
                String heat = heatTens.concat(".").concat(heatOnes);
                object.put("heat", heat);
            }
            // leave_time is rebuilt as date + hour + minute, so hour 09 and minute 05 make it end
            // in 0905.
            String temp = leaveDate.concat(leaveHour).concat(leaveMinute);
            object.put("leave_time", temp);
            object.put("memos", memoEdit.getText().toString());
            object.put("import", importCheckBox.isChecked() ? "1" : "0");
            object.put("msymptom", String.valueOf(restStatusFlags));
            // 通知各家長、老師、主任、校長
            object.put("status", "1");
            // status "1" and reply_type "2" are fixed values sent with every reply.
            object.put("method", "");
            object.put("reply_type", "2");
            if (parentCheckBox.isChecked()) object.put("parent", "1");
            else object.put("parent", "0");
            if (teacherCheckBox.isChecked()) object.put("teacher", "1");
            else object.put("teacher", "0");
            if (directorCheckBox.isChecked()) object.put("director", "1");
            else object.put("director", "0");
            if (principalCheckBox.isChecked()) object.put("principle", "1");
            else object.put("principle", "0");
            // The paths are comma-joined and the leading comma trimmed; an empty list sends an
            // empty string.
            if (list != null) {
                String photo_paths = "";
                for (String path : list) {
                    photo_paths = photo_paths.concat(",").concat(path);
                }//remove first letter ","
                photo_paths = photo_paths.isEmpty() ? photo_paths : photo_paths.substring(1);
                object.put("photo_paths", photo_paths);
            }

            // Unchecked leaves any existing par_attention value in stdObject as it was.
            if (attentionCheckBox.isChecked()) object.put("par_attention", "1");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (submitted) return;
        else submitted = true;
        AppLog.debug(logTag, "data = " + object);
        new StdHealthApi(this).updateHealthAcc(session.getTargetUrlBase(), object, session.getAccessToken());
    }

    /**
     * Uploads one local file; the result returns as uploadData in onSuccess or through onFailure.
     * Without network the dialog closes, the file is not sent, and pendingUploads stays above zero
     * until the next confirm resets it.
     */
    protected void uploadPhoto(String fullpath) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            if (session.isNetworkAvailable(this)) {
                JSONObject params = new JSONObject();
                params.put("db", "false");
                params.put("file", "true");
                params.put("overwrite", "false");
                params.put("folder_name", "stdhealth");
                params.put("scope", "public");
                new UploadService(this).uploadData(session.getTargetUrlBase(), params, session.getAccessToken(), fullpath);
            } else {
                progressDialog.dismiss();
                Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    // endregion

    @Override
    public void onCancel() {
        finish();

    }

    @Override
    public void onConfirm() {
        // Resets the path list and counter first, so a retry does not carry old results. Then it
        // rejects a rest observation with no duration, submits at once when no photo needs
        // uploading, or uploads each local photo. With 2 server photos and 1 local one,
        // centralPaths starts with 2 and pendingUploads is 1.
        centralPaths = new ArrayList<>();
        pendingUploads = 0;
        if (restStatusFlags[3] == '1' && getDurationMinutes() == 0) {
            Toast.makeText(this, "請選擇休息觀察時間", Toast.LENGTH_SHORT).show();
        } else if (photoPaths.size() == 0) {
            submitReply(centralPaths);
        } else {
            // in_thread stays true only when every photo is already on the server.
            boolean in_thread = true;
            for (String path : photoPaths) {
                if (path.contains("/central")) {
                    centralPaths.add(path);
                } else {
                    pendingUploads += 1;
                    uploadPhoto(path);
                    in_thread = false;
                }
            }
            if (in_thread) submitReply(centralPaths);
        }
    }

    @Override
    public void onReset2() {

    }

    @Override
    public void onFailure(JSONObject obj, String apiname) {
        // Any failure closes the progress dialog; only a failed update clears submitted so the
        // reply can be sent again.
        progressDialog.dismiss();
        if ("update_health_acc".equals(apiname)) submitted = false;
        try {
            String errorMsg = obj.has("message") ? obj.getString("message") : getString(R.string.unkoown_error);
            // Shows the text after the first colon, so E1:bad shows bad; a message with no colon
            // is shown whole.
            String message = errorMsg.substring(errorMsg.indexOf(":") + 1);
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(message).setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 9981 takes the file in cameraFile and fixes its orientation before adding
        // it.
        if (requestCode == 9981) {
            if (resultCode == RESULT_OK) {
                if (cameraFile != null) {
                    imagePicker.fixOrientation(cameraFile);
                    addPhoto(cameraFile.getAbsolutePath());
                } else {
                    showMessageDialog(getString(R.string.error), "請重新嘗試");
                }
            }
        } else if (requestCode == 9973) {
            // Request code 9973 resolves the returned Uri to a path and adds it only if that file
            // exists.
            if (data != null) {
                Uri uri = data.getData();
                String path = FilePicker.getPath(this, uri);
                if (new File(path).exists()) {
                    addPhoto(path);
                } else {
                    showMessageDialog(getString(R.string.error), "找不到檔案");
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initViews looks up views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_std_reply);
        initViews();
    }

    /**
     * Routes each response by api name. The dictionary responses only store their arrays, which
     * the dialogs read when they open.
     */
    @Override
    public void onSuccess(JSONArray para, String apiname, JSONObject obj) throws JSONException {

        AppLog.debug(logTag, "ApiName = " + apiname + " para = " + para);

        switch (apiname) {
            case "get_health_memo_msg":
                memoTemplates = para;
                break;
            case "get_health_place_msg":
                placeMsgArray = para;
                break;
            case "get_health_acc":
                String count = obj.optString("totalcount");
                countView.setText(count);
                break;
            case "update_health_acc":
                Toast.makeText(this, "儲存成功", Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
                finish();
                break;
            // Takes the first file's filefullpath and keeps the part from /central on, so
            // /x/central/a.jpg becomes /central/a.jpg.
            case "uploadData":
                JSONArray array;
                JSONObject result;
                String path;
                if (para.length() > 0) {
                    result = para.getJSONObject(0);
                    if (!result.isNull("file_list")) {
                        array = result.getJSONArray("file_list");
                        if (array.length() > 0) {
                            result = array.getJSONObject(0);
                            if (!result.isNull("filefullpath")) {
                                path = result.getString("filefullpath");
                                path = path.substring(path.indexOf("/central"));
                                centralPaths.add(path);
                            }
                        }
                    }
                }

                // Counts down once per upload response, even one without a path, and submits once
                // the last outstanding upload has answered.
                if (--pendingUploads == 0) submitReply(centralPaths);


                break;
        }
    }
}
