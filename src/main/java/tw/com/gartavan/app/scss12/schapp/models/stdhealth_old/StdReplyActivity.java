/*
 * Shows one student health-visit record received as JSON in the launching intent, and lets staff
 * edit it and save it back. onCreate calls initialize, which requests the memo and place lists,
 * loads the record into stdObject, looks up the views, wires the listeners and fills the screen in
 * that order. Every picker and dialog writes its choice straight into stdObject or into the
 * char-array state fields beside it. onConfirm uploads any local photos first and counts them in
 * pendingUploads; each uploadData success lowers the count, and at zero submitReply merges the
 * screen state into stdObject and sends it. A successful save closes the activity.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth_old;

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
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.aigestudio.wheelpicker.WheelPicker;
import com.bumptech.glide.Glide;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import app.callback.ApiCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.api.StdHealthApi;
import app.api.UploadService;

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
import tw.com.gartavan.app.scss12.schapp.models.stdhealth.StdRecordActivity;

import app.model.AccountData;
import app.model.RoleInfo;
import app.model.StudentInfo;

import app.base.NetworkStatusActivity;

import files.FilePicker;

import com.zhy.view.flowlayout.FlowLayout;

/**
 * Server replies come back through onSuccess and onFailure and are told apart by their apiId
 * string. onConfirm starts a save and onCancel closes the screen.
 */
public class StdReplyActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
    private LinearLayout heatLayout;
    private LinearLayout timeLayout;
    private LinearLayout recordLayout;
    private LinearLayout historyLayout;
    private ImageView studentPhoto;
    private AlleTextView studentNameView;
    private AlleTextView genderText;
    private AlleTextView classNoText;
    private AlleTextView accCountText;
    private AlleTextView historyText;
    private AlleTextView dateText;
    private AlleTextView placeText;
    private AlleTextView placeLabelText;
    private AlleTextView extraLabelText;
    private AlleTextView bodyText;
    private AlleTextView symptomText;
    private AlleTextView heatText;
    private AlleTextView timeText;
    private AlleTextView teacherRoleText;

    private TagFlowLayout restFlowLayout;
    private LinearLayout photoLayout;

    private LayoutInflater inflater;
    private ProgressDialog loadingDialog;
    private SchoolApp session;
    private ImageTools imageHelper;
    private FilePicker fileHelper;
    private AccountData user;
    /**
     * Simple class name used as the log tag, cut after the last dot; for example
     * "a.b.StdReplyActivity" gives "StdReplyActivity".
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    private AlleTextView memoButtonText;
    private CheckBox importCheckBox;
    private EditText memoEdit;

    //通知書欄位
    private AlleTextView parNotiTimeText;
    private AlleTextView teaNotiTimeText;
    private AlleTextView dirNotiTimeText;
    private AlleTextView prnNotiTimeText;

    private AlleTextView placeEditText;
    private AlleTextView bodyEditText;
    private AlleTextView symptomEditText;
    private AlleTextView addPhotoText;
    /**
     * Stays null until the get_health_place_msg reply arrives. Each entry is read for its
     * "acc_place" code and its "content" text by showPlacePicker.
     */
    private JSONArray placeMessages;
    private Spinner durationSpinner;

    /**
     * Set when the camera option is chosen. onActivityResult reads it back when the camera
     * returns, so it must outlive the round trip to the camera.
     */
    private File cameraFile = null;

    /**
     * The leave time is kept as three parts: the first eight characters of a timestamp, then
     * two-digit hour and minute strings. submitReply joins them into a twelve-character
     * "leave_time".
     */
    private String leaveDate = "";
    private String leaveHour = "";
    private String leaveMinute = "";

    private CheckBox parentCheckBox;
    private CheckBox teacherCheckBox;
    private CheckBox directorCheckBox;
    private CheckBox principalCheckBox;

    private CheckBox attentionCheckBox;

    private final Boolean alwaysTrue = true;
    private int stdId;

    /**
     * The record being edited. Pickers write into it as the user works, and submitReply sends this
     * same object, so any edit here is part of the save.
     */
    private JSONObject stdObject = new JSONObject();
    /**
     * Filled in bindStudentData: hours holds "00" to "23", minutes "00" to "59", temperatureTens
     * "34" to "43", and temperatureOnes "0" to "9".
     */
    private String[] hours;
    private String[] minutes;
    private String[] temperatureTens;
    private String[] temperatureOnes;

    /**
     * Indexed by the numeric "place" code. Code 0 (also used for a blank place) gives the empty
     * name, and codes 1 to 11 give names. Code "99" is handled separately as "其他".
     */
    private final String[] placeNames = {
            "", "操場", "遊戲運動器材", "普通教室", "專科教室", "走廊", "樓梯", "地下室", "體育館活動中心", "廁所", "校外", "其他"
    };

    /**
     * Position i matches character i of the "hsymptom" string. Position 0 ("發燒", fever) is the one
     * submitReply checks before it allows a missing temperature.
     */
    private final String[] internalSymptoms = {
            "發燒", "暈眩", "噁心嘔吐", "頭痛", "牙痛", "胃痛", "腹痛", "腹瀉", "經痛", "氣喘",
            "流鼻血", "疹癢", "眼疾", "內科其他"
    };

    /**
     * Position i matches character i of the "asymptom" string. If any of these is set, the place
     * and body-part fields are shown.
     */
    private final String[] externalSymptoms = {
            "擦傷", "裂割刺傷", "夾壓傷", "挫撞傷", "扭傷", "灼燙傷", "叮咬傷", "骨折", "舊傷", "外科其他"
    };

    /**
     * Position i matches character i of "bodyparts". Positions 1, 10 and 12 also have a left/right
     * memo ("eye_memo", "hand_memo", "foot_memo").
     */
    private final String[] bodyPartNames = {
            "頭", "眼", "口腔", "顏面", "耳鼻喉", "頸", "胸", "腹", "背", "肩", "上肢", "腰", "下肢", "臀部", "會陰部"
    };

    /**
     * Position i matches character i of "msymptom". Position 3 ("休息觀察") controls whether the
     * rest-duration spinner is visible and whether a duration is required.
     */
    private final String[] restOptions = {
            "傷口處理", "冰敷", "熱敷", "休息觀察", "通知家長", "家長帶回", "校方送醫", "衛生教育", "處理其他"
    };

    /**
     * Index 0 is a prompt that counts as "no duration". The other entries are parsed by the number
     * in front of "分鐘" (minutes) or "小時" (hours).
     */
    private final String[] durationOptions = {
            "請選擇休息觀察時間", "5分鐘", "10分鐘", "15分鐘", "20分鐘", "25分鐘", "30分鐘", "45分鐘", "1小時", "2小時",
            "3小時", "4小時", "5小時", "6小時", "7小時", "8小時"
    };

    /**
     * Each array holds one '0'/'1' flag per option list. bindStudentData and showSymptomDialog
     * replace them with the record's strings, so their real length comes from the data.
     */
    private char[] msymptomState = {'0', '0', '0', '0', '0', '0', '0', '0', '0'};
    private char[] hsymptomState = {'0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'};
    private char[] asymptomState = {'0', '0', '0', '0', '0', '0', '0', '0', '0', '0'};

    /**
     * Integer part and tenth digit of the temperature, as chosen on the wheels or parsed from
     * "heat". An empty value means none has been picked.
     */
    private String temperatureTen = "";
    private String temperatureOne = "";
    /**
     * Set just before the update request goes out and cleared only in onFailure, so a second
     * submitReply while a save is pending sends nothing.
     */
    private boolean submitting = false;
    /**
     * Every thumbnail currently shown, holding server paths (containing "/central") or local file
     * paths. Delete buttons and the ten-photo limit both work on this list.
     */
    private final List<String> photoPaths = new ArrayList<>();
    /**
     * Server paths collected for the current save. onConfirm resets it; kept server photos are
     * added at once and uploaded ones are added as each reply arrives.
     */
    private List<String> uploadedPaths = new ArrayList<>();
    /**
     * Number of uploads started by onConfirm that have not yet returned a success. When it reaches
     * zero, the save is sent.
     */
    private int pendingUploads = 0;
    /**
     * Memo templates from get_health_memo_msg. memoIndex remembers the last choice so the picker
     * opens on it.
     */
    private JSONArray memoMessages;
    private int memoIndex = 0;
    /**
     * Set while bindStudentData reads the record's "place_memo".
     */
    private String placeMemo = "";

    /**
     * Side picker for eye, upper limb or lower limb. Each memo is two characters: the first is the
     * left side and the second the right, with '1' meaning selected. Every click re-reads the
     * three memos from stdObject, changes one character, and writes all three back. For example,
     * eye_memo "01" followed by a tap on the left button becomes "11". Cancel resets only the part
     * passed in to "00"; confirm just closes.
     */
    private void showBodyPartDialog(final String bodyPart) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_stdhealth, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setView(dialogView);
        final AlertDialog dialog = dialogBuilder.create();

        final LinearLayout leftButton = dialogView.findViewById(R.id.linear_left);
        final ImageView leftImage = dialogView.findViewById(R.id.img_left);
        final AlleTextView leftText = dialogView.findViewById(R.id.tv_left);
        final LinearLayout rightButton = dialogView.findViewById(R.id.linear_right);
        final ImageView rightImage = dialogView.findViewById(R.id.img_right);
        final AlleTextView rightText = dialogView.findViewById(R.id.tv_right);
        final CardView buttonCancel = dialogView.findViewById(R.id.cardview_cancel);
        final CardView buttonConfirm = dialogView.findViewById(R.id.cardview_confirm);

        /// 判定bodyPart的值，代入左右肢體的文字
        switch (bodyPart) {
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

        View.OnClickListener leftAndRightListener;
        View.OnClickListener lrListener = leftAndRightListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // optString falls back to "00" only when the key is absent, so blank values are
                // replaced below as well, because charAt(0) and charAt(1) need two characters.
                String eyeMemo = stdObject.optString("eye_memo", "00");
                String handMemo = stdObject.optString("hand_memo", "00");
                String footMemo = stdObject.optString("foot_memo", "00");

                if (StringUtil.isBlank(eyeMemo)) {
                    eyeMemo = "00";
                }

                if (StringUtil.isBlank(handMemo)) {
                    handMemo = "00";
                }

                if (StringUtil.isBlank(footMemo)) {
                    footMemo = "00";
                }

                AppLog.debug(tag, "eye_memo = " + eyeMemo + "hand_memo = " + handMemo + "foot_memo = " + footMemo);

                // Branches on the clicked view's id, so the two side buttons and both dialog
                // buttons share this one listener.
                switch (v.getId()) {
                    case R.id.linear_left:
                        switch (bodyPart) {
                            case "eye":
                                /// 判定左眼是否為已選取狀態(eye_memo.charAt(0) == '1')
                                /// 代入不同的顯示狀態

                                if (eyeMemo.charAt(0) == '1') {
                                    // Clears the left flag and keeps the right one; for example,
                                    // "11" becomes "01". The right-side branches below do the
                                    // reverse.
                                    eyeMemo = '0' + String.valueOf(eyeMemo.charAt(1));
                                    leftImage.setVisibility(View.GONE);
                                    leftText.setTextColor(Color.BLACK);
                                    leftButton.setBackgroundResource(R.drawable.pub_btn_grey_stroke3);
                                } else {
                                    eyeMemo = '1' + String.valueOf(eyeMemo.charAt(1));
                                    leftImage.setVisibility(View.VISIBLE);
                                    leftText.setTextColor(Color.parseColor("#1fb28b"));
                                    leftButton.setBackgroundResource(R.drawable.pub_btn_green_stroke4);
                                }

                                break;

                            case "foot":
                                if (footMemo.charAt(0) == '1') {
                                    footMemo = '0' + String.valueOf(footMemo.charAt(1));
                                    leftImage.setVisibility(View.GONE);
                                    leftText.setTextColor(Color.BLACK);
                                    leftButton.setBackgroundResource(R.drawable.pub_btn_grey_stroke3);
                                } else {
                                    footMemo = '1' + String.valueOf(footMemo.charAt(1));
                                    leftImage.setVisibility(View.VISIBLE);
                                    leftText.setTextColor(Color.parseColor("#1fb28b"));
                                    leftButton.setBackgroundResource(R.drawable.pub_btn_green_stroke4);
                                }

                                break;

                            case "hand":
                                if (handMemo.charAt(0) == '1') {
                                    handMemo = "0" + handMemo.charAt(1);
                                    leftImage.setVisibility(View.GONE);
                                    leftText.setTextColor(Color.BLACK);
                                    leftButton.setBackgroundResource(R.drawable.pub_btn_grey_stroke3);
                                } else {
                                    handMemo = "1" + handMemo.charAt(1);
                                    leftImage.setVisibility(View.VISIBLE);
                                    leftText.setTextColor(Color.parseColor("#1fb28b"));
                                    leftButton.setBackgroundResource(R.drawable.pub_btn_green_stroke4);
                                }

                                break;
                        }

                        break;

                    case R.id.linear_right:
                        switch (bodyPart) {
                            case "eye":
                                /// 判定右眼是否為已選取狀態(eye_memo.charAt(1) == '1')
                                /// 代入不同的顯示狀態
                                if (eyeMemo.charAt(1) == '1') {
                                    eyeMemo = eyeMemo.charAt(0) + "0";
                                    rightImage.setVisibility(View.GONE);
                                    rightText.setTextColor(Color.BLACK);
                                    rightButton.setBackgroundResource(R.drawable.pub_btn_grey_stroke3);
                                } else {
                                    eyeMemo = eyeMemo.charAt(0) + "1";
                                    rightImage.setVisibility(View.VISIBLE);
                                    rightText.setTextColor(Color.parseColor("#1fb28b"));
                                    rightButton.setBackgroundResource(R.drawable.pub_btn_green_stroke4);
                                }

                                break;

                            case "foot":
                                if (footMemo.charAt(1) == '1') {
                                    footMemo = footMemo.charAt(0) + "0";
                                    rightImage.setVisibility(View.GONE);
                                    rightText.setTextColor(Color.BLACK);
                                    rightButton.setBackgroundResource(R.drawable.pub_btn_grey_stroke3);
                                } else {
                                    footMemo = footMemo.charAt(0) + "1";
                                    rightImage.setVisibility(View.VISIBLE);
                                    rightText.setTextColor(Color.parseColor("#1fb28b"));
                                    rightButton.setBackgroundResource(R.drawable.pub_btn_green_stroke4);
                                }

                                break;
                            case "hand":
                                if (handMemo.charAt(1) == '1') {
                                    handMemo = handMemo.charAt(0) + "0";
                                    rightImage.setVisibility(View.GONE);
                                    rightText.setTextColor(Color.BLACK);
                                    rightButton.setBackgroundResource(R.drawable.pub_btn_grey_stroke3);
                                } else {
                                    handMemo = handMemo.charAt(0) + "1";
                                    rightImage.setVisibility(View.VISIBLE);
                                    rightText.setTextColor(Color.parseColor("#1fb28b"));
                                    rightButton.setBackgroundResource(R.drawable.pub_btn_green_stroke4);
                                }

                                break;
                        }

                        break;

                    // Toggles are already saved by the time cancel is pressed, so cancel has to
                    // reset the memo explicitly to undo them.
                    case R.id.cardview_cancel:
                        switch (bodyPart) {
                            case "eye":
                                eyeMemo = "00";

                                break;

                            case "hand":
                                handMemo = "00";
                                break;

                            case "foot":
                                footMemo = "00";
                                break;
                        }

                        dialog.dismiss();
                        break;

                    case R.id.cardview_confirm:
                        dialog.dismiss();
                        break;
                }

                // Runs after every click, including cancel and confirm, so each toggle reaches
                // stdObject right away rather than waiting for confirm.
                try {
                    stdObject.put("eye_memo", eyeMemo);
                    stdObject.put("hand_memo", handMemo);
                    stdObject.put("foot_memo", footMemo);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        /// 綁定監聽器
        leftButton.setOnClickListener(leftAndRightListener);
        rightButton.setOnClickListener(leftAndRightListener);
        buttonCancel.setOnClickListener(leftAndRightListener);
        buttonConfirm.setOnClickListener(leftAndRightListener);

        /// 顯示介面
        dialog.show();
    }

    /**
     * Reads the record id and its JSON. The title falls back to "健康照護系統" when the extra is
     * missing. If the JSON fails to parse, stdObject stays empty and the toolbar is not added,
     * because loadTopFragment comes after the parse.
     */
    private void loadIntentData() {
        try {
            Intent intent = getIntent();
            stdId = intent.getIntExtra("id", 0);
            String json = intent.getStringExtra("object");
            stdObject = new JSONObject(json);
            String title = intent.hasExtra("title") ? intent.getStringExtra("title") : "健康照護系統";
            loadTopFragment(title, 0x00000011);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the spinner choice into minutes. For example, "45分鐘" gives 45, "2小時" gives 2 × 60 =
     * 120, and the prompt at index 0 gives 0.
     */
    private int getDurationMinutes() {
        int selectedIndex = durationSpinner.getSelectedItemPosition();
        if (selectedIndex == 0) {
            return 0;
        }

        String selectedItem = durationOptions[selectedIndex];
        int minutes = 0;
        if (selectedItem.contains("分鐘")) {
            minutes = Integer.parseInt(selectedItem.replaceAll("分鐘", ""));
        } else if (selectedItem.contains("小時")) {
            int hours = Integer.parseInt(selectedItem.replaceAll("小時", ""));
            minutes = hours * 60;
        }
        return minutes;
    }

    /**
     * Counterpart of showExtraViews. The place and body-part rows are hidden whenever no external
     * symptom is selected.
     */
    private void hideExtraViews() {
        placeLabelText.setVisibility(View.GONE);
        placeText.setVisibility(View.GONE);
        placeEditText.setVisibility(View.GONE);
        extraLabelText.setVisibility(View.GONE);
        bodyText.setVisibility(View.GONE);
        bodyEditText.setVisibility(View.GONE);
    }

    /**
     * The order matters. findViews must run before setupListeners and bindStudentData touch the
     * views, and setupListeners gives the duration spinner its adapter before bindStudentData
     * selects an item in it. The two fetches go out first so their replies can arrive while the
     * screen is built.
     */
    private void initialize() {
        session = SchoolApp.getInstance();
        session.registerActivity(this);
        user = AccountRepository.getInstance(this).getAccount();
        inflater = LayoutInflater.from(this);
        loadingDialog = new ProgressDialog(this);
        fileHelper = new FilePicker(this);
        imageHelper = new ImageTools(this);

        fetchMemos("memo");
        fetchMemos("place");

        loadIntentData();
        findViews();
        setupListeners();
        bindStudentData();
    }

    /**
     * If the memo templates have not arrived yet, asks for them again and shows a loading toast
     * instead of the dialog. The user has to tap again once they arrive.
     */
    private void showMemoPicker() {
        if (memoMessages == null) {
            fetchMemos("memo");
            Toast.makeText(this, R.string.loading, Toast.LENGTH_SHORT).show();
            return;
        }
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View imageBoard = layoutInflater.inflate(R.layout.dialog_stdhealth_memo, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);

        final List<String> contentList = new ArrayList<>();
        builder.setTitle("常用醫囑");

        String content = "";
        for (int i = 0; i < memoMessages.length(); i++) {
            try {
                content = memoMessages.getJSONObject(i).getString("content");
            } catch (Exception e) {
                e.printStackTrace();
            }

            contentList.add(content);
        }

        final String[] contents = contentList.toArray(new String[memoMessages.length()]);

        builder.setNegativeButton("取消", null);

        // Picking an entry replaces the whole memo text, not just part of it, and becomes the
        // preselected entry next time.
        builder.setSingleChoiceItems(contents, memoIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                memoIndex = which;
                memoEdit.setText(contents[which]);
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Finds the spinner entry for a stored minute count by building both an hours label and a
     * minutes label. For example, 45 gives "0小時" and "45分鐘", which matches index 7. 120 gives
     * "2小時" and "0分鐘", which matches index 9. A count with no matching entry, or zero, gives index
     * 0.
     */
    private int findDurationIndex(int minutes) {
        int hours = minutes / 60;
        int remainingMinutes = minutes % 60;

        String hourString = hours + "小時";
        String minuteString = remainingMinutes + "分鐘";

        if (hours == 0 && remainingMinutes == 0) {
            return 0;
        }

        for (int i = 0; i < durationOptions.length; i++) {
            String option = durationOptions[i];
            if (option.equals(hourString) || option.equals(minuteString)) {
                return i;
            }
        }

        return 0;
    }

    /**
     * The camera option keeps the target file in cameraFile. The other two options open the file
     * picker with an image or application MIME filter. Results come back through onActivityResult.
     */
    private void showAttachmentPicker() {
        new AlertDialog.Builder(this)
                .setTitle("請選擇附件")
                .setSingleChoiceItems(new String[]{"相機", "圖片庫", "上傳附件"}, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        switch (which) {
                            case 0:
                                cameraFile = imageHelper.captureImage();
                                break;
                            case 1:
                                fileHelper.pickFile("image/*");
                                break;
                            case 2:
                                fileHelper.pickFile("application/*");
                                break;
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Fills the screen from stdObject. It shows student details, place, body parts and symptoms,
     * sets the rest tags, builds the picker value arrays, restores the duration, leave time and
     * temperature, loads the memo, requests the visit count, marks the record read for director or
     * principal users, and shows the notification status lines and photos.
     */
    private void bindStudentData() {
        AppLog.debug(tag, "stdObject = " + stdObject.toString());

        // The student is looked up by the record's "pid". If the student is missing, a dialog
        // closes the screen, and the early return skips everything below.
        StudentInfo student = StudentStore.getInstance(this).findByCardId(stdObject.optString("pid"));

        memoButtonText.setText(Html.fromHtml(String.format("<u>%s</u>", memoButtonText.getText().toString())));

        if (student == null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("找不到學生資料")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onCancel();
                        }
                    }).show();
            return;
        }

        // The photo is keyed by the account's school number and the student id found in the local
        // store.
        PersonalPhotoLoader.showStudentPhoto(studentPhoto, user.getSchno(), student.getStdId());

        String stdName = stdObject.optString("stdname");
        studentNameView.setText(stdName);

        // "1" shows male. Any other value, including a missing one, shows female.
        if (stdObject.optString("sexid").equals("1")) {
            genderText.setText("男");
            genderText.setTextColor(Color.parseColor("#cce8ff"));
        } else {
            genderText.setText("女");
            genderText.setTextColor(Color.parseColor("#ff769b"));
        }

        // The class name is looked up by the year followed by the class number, for example "3" +
        // "05" gives "305". The student number is then appended.
        String className = CourseCache.getInstance(this).getClassName(stdObject.optString("stdyear").concat(stdObject.optString("stdclassno")));
        String classNo = stdObject.optString("stdno");
        String classAndNumber = String.format("%s %s號", className, classNo);
        classNoText.setText(classAndNumber);

        /// 處理病史
        String previousHistory = stdObject.optString("history"); /// 病史
        historyText.setText(previousHistory);
        // The history row is made visible only when there is history text to show.
        if (previousHistory.length() != 0) {
            historyLayout.setVisibility(View.VISIBLE);
        }
        /// 處理記錄日
        String dates = stdObject.optString("dates");
        // The first twelve characters of "dates" are formatted for display, so the field is
        // expected to be at least twelve characters long.
        String displayDate = DateTools.toDisplayDate(dates.substring(0, 12));
        dateText.setText(displayDate);

        /// 資料庫記錄的學生發生地點
        String place = stdObject.optString("place"),
                placeMemo_ = "";

        /// 資料庫記錄的學生發生地點說明
        if ("".equals(placeMemo = stdObject.optString("place_memo"))) {
            placeMemo_ = "";
        } else {
            placeMemo_ = String.format("(%s)", placeMemo);
        }

        if (org.jsoup.helper.StringUtil.isBlank(place)) {
            place = "0"; /// 將沒有記錄的地點資料設定為無
        }

        // For example, place "3" with place_memo "A" shows "普通教室(A)". Place "99" with no memo
        // shows just "其他".
        if (place.equals("99")) {
            placeText.setText("其他" + placeMemo_);
        } else {
            placeText.setText(placeNames[Integer.parseInt(place)].concat(placeMemo_));
        }

        // Joins the names of the flagged parts with "、" and adds a side label for eyes and limbs.
        // For example, bodyparts "01000000000" with eye_memo "10" gives "眼(左眼)". A memo of "00"
        // adds no label.
        char[] bodyparts = stdObject.optString("bodyparts").toCharArray();
        String eyeMemo = stdObject.optString("eye_memo", "00");
        String handMemo = stdObject.optString("hand_memo", "00");
        String footMemo = stdObject.optString("foot_memo", "00");
        String bodyString = "";

        for (int i = 0; i < bodyparts.length; i++) {
            if (bodyparts[i] == '1') {
                bodyString = bodyString.equals("") ? bodyString.concat(this.bodyPartNames[i])
                        : bodyString.concat("、").concat(this.bodyPartNames[i]);

                if (i == 1) {
                    if (eyeMemo.equals("10")) {
                        bodyString = bodyString.concat("(左眼)");
                    } else if (eyeMemo.equals("01")) {
                        bodyString = bodyString.concat("(右眼)");
                    } else if (eyeMemo.equals("11")) {
                        bodyString = bodyString.concat("(雙眼)");
                    }
                } else if (i == 10) {
                    if (handMemo.equals("10")) {
                        bodyString = bodyString.concat("(左上肢)");
                    } else if (handMemo.equals("01")) {
                        bodyString = bodyString.concat("(右上肢)");
                    } else if (handMemo.equals("11")) {
                        bodyString = bodyString.concat("(雙上肢)");
                    }
                } else if (i == 12) {
                    if (footMemo.equals("10")) {
                        bodyString = bodyString.concat("(左下肢)");
                    } else if (footMemo.equals("01")) {
                        bodyString = bodyString.concat("(右下肢)");
                    } else if (footMemo.equals("11")) {
                        bodyString = bodyString.concat("(雙下肢)");
                    }
                }
            }

            AppLog.debug(tag, String.format("bodyparts[%d] = %s", i, bodyparts[i]));
        }

        bodyText.setText(bodyString);


        /// 處理學生內科症狀
        char[] hsymptoms = stdObject.optString("hsymptom").toCharArray();
        // Internal and external symptoms are joined into one line, internal first. For example,
        // hsymptom flags at 0 and 3 plus an asymptom flag at 0 give "發燒、頭痛、擦傷".
        String thisHsymptom = "";

        for (int i = 0; i < hsymptoms.length; i++) {
            if (hsymptoms[i] == '1') {
                if (thisHsymptom.equals("")) {
                    thisHsymptom = thisHsymptom.concat(internalSymptoms[i]);
                } else {
                    thisHsymptom = thisHsymptom.concat("、").concat(internalSymptoms[i]);
                }
            }
        }
        /// 處理學生外科症狀
        char[] asymptoms = stdObject.optString("asymptom").toCharArray();

        // The first external symptom found reveals the place and body rows. They stay hidden when
        // asymptom has no '1'.
        for (int i = 0; i < asymptoms.length; i++) {
            if (asymptoms[i] == '1') {
                showExtraViews();

                if (thisHsymptom.equals("")) {
                    thisHsymptom = thisHsymptom.concat(externalSymptoms[i]);
                } else {
                    thisHsymptom = thisHsymptom.concat("、").concat(externalSymptoms[i]);
                }
            }
        }

        symptomText.setText(thisHsymptom);
        /// 處理方式狀態
        msymptomState = stdObject.optString("msymptom").toCharArray();

        // Runs after msymptomState is loaded so the treatment tags are drawn with the record's
        // selections.
        setupRestFlow();

        /// 從重大收錄
        if (stdObject.optString("import").equals("1")) {
            importCheckBox.setChecked(true);
        }
        /// time
        hours = new String[24];
        // Zero-padded so each entry is two characters, for example 7 becomes "07".
        for (int i = 0; i < 24; i++) {
            if (i < 10) {
                hours[i] = "0" + i;
            } else {
                hours[i] = "" + i;
            }
        }
        minutes = new String[60];
        for (int i = 0; i < 60; i++) {
            if (i < 10) {
                minutes[i] = "0" + i;
            } else {
                minutes[i] = "" + i;
            }
        }
        // The temperature wheels offer 34 to 43 for the integer part and 0 to 9 for the tenth.
        temperatureTens = new String[10];
        temperatureOnes = new String[10];
        for (int i = 0; i < 10; i++) {
            temperatureTens[i] = String.valueOf(i + 34);
        }
        for (int i = 0; i < 10; i++) {
            temperatureOnes[i] = String.valueOf(i);
        }

        // Restores the stored rest duration. setSelection can also fire the spinner listener from
        // setupListeners, which recalculates the leave time from the same values.
        int dataMins = stdObject.optInt("mins");
        int durationIndex = findDurationIndex(dataMins);
        durationSpinner.setSelection(durationIndex);

        /// 開始解析資料
        /// 時間處理
        String time;
        // Uses the stored leave time when present. Otherwise, or when it is blank, uses the
        // current 14-character timestamp, whose first twelve characters cover date, hour and
        // minute.
        if (stdObject.has("leave_time")) {
            time = stdObject.optString("leave_time");
        } else {
            time = DateTools.currentTimestamp(14);
        }

        /// 如果沒有時間資料，則抓取現在的時間
        if (time.equals("")) {
            time = DateTools.currentTimestamp(14);
        }

        /// 截取日期與時間到個別的時間參數
        leaveDate = time.substring(0, 8);
        // The hour and minute are cut at fixed positions, so the value must hold at least twelve
        // characters.
        leaveHour = time.substring(8, 10);
        leaveMinute = time.substring(10, 12);

        /// 確保小時分鐘長度都為2
        if (leaveHour.length() == 1) {
            leaveHour = "0".concat(leaveHour);
        }
        if (leaveMinute.length() == 1) {
            leaveMinute = "0".concat(leaveMinute);
        }

        String timeString = leaveHour + ":" + leaveMinute;
        timeText.setText(timeString);

        /// 體溫處理
        String bodyTemperature;
        // "0" means not measured. Any other non-empty value is split at its dot, so "37.5" gives
        // temperatureTen "37" and temperatureOne "5" for the wheels to preselect. Such values must
        // therefore contain a dot.
        if (stdObject.has("heat")) {
            bodyTemperature = stdObject.optString("heat");
        } else {
            bodyTemperature = "";
        }

        if (bodyTemperature.equals("0")) {
            heatText.setText("未測量");
        } else if (!bodyTemperature.equals("")) {
            temperatureTen = bodyTemperature.split("\\.")[0];
            AppLog.debug(tag, "ten = " + temperatureTen);
            temperatureOne = bodyTemperature.split("\\.")[1];
            AppLog.debug(tag, "one = " + temperatureOne);

            if (temperatureTen.equals("0")) {
                heatText.setText("未測量");
            } else {
                heatText.setText(bodyTemperature);
            }
        }

        /// 處理教師備註
        String teacherMemo = stdObject.optString("memos");
        // The memo is loaded as text. The memo picker later replaces it wholesale.
        memoEdit.setText(teacherMemo);

        // The reply arrives as "get_health_acc", whose "totalcount" becomes the visit count shown
        // in onSuccess.
        fetchAppList(stdObject.optString("sem"), stdObject.optString("schyears"), stdObject.optString("pid"));

        /// 找出主任職稱
        String teacherPosition = "";
        // Looks for the director title in priority order: "學務主任", then "教務主任", then "教導主任". The
        // first one found in the position store is used as the label for the director notification
        // line.
        List<RoleInfo> roles = PositionStore.getInstance(this).getAll();

        for (int i = 0; i < roles.size(); i++) {
            if (roles.get(i).getTitle().equals("學務主任")) {
                teacherPosition = roles.get(i).getTitle();
                break;
            }
        }

        if (teacherPosition.equals("")) {
            for (int i = 0; i < roles.size(); i++) {
                if (roles.get(i).getTitle().equals("教務主任")) {
                    teacherPosition = roles.get(i).getTitle();
                    break;
                }
            }
        }

        if (teacherPosition.equals("")) {
            for (int i = 0; i < roles.size(); i++) {
                if (roles.get(i).getTitle().equals("教導主任")) {
                    teacherPosition = roles.get(i).getTitle();
                    break;
                }
            }
        }

        if (!teacherPosition.equals("")) {
            teacherRoleText.setText(teacherPosition);
        }

        // A user whose position matches that title marks the record read as "director". A user
        // whose position is "校長" marks it read as "principle".
        if (teacherPosition.equals(user.getPosname())) {
            markAsRead(stdId, "director");
        }

        if (user.getPosname().equals("校長")) {
            markAsRead(stdId, "principle");
        }

        // Each recipient line shows the formatted send time if there is one. Otherwise it shows
        // "發送失敗" when the recipient's flag is "1", or "未設定發送" when it is not. For example, a blank
        // par_notitime with par_noti "1" gives "家長：發送失敗".
        String parNoti = stdObject.optString("par_noti", "0"); /// 家長是否通知過
        String parNotiTime = stdObject.optString("par_notitime"); /// 家長通知過的時間
        String parReadTime = stdObject.optString("par_readtime"); /// 家長讀取時間
        String parSignTime = stdObject.optString("par_signtime"); /// 家長簽名時間
        String parNotiReadTime = stdObject.optString("par_noti_readtime");

        /// 以下為老師，但與家長相同
        String teaNoti = stdObject.optString("tea_noti", "0");
        String teaNotiTime = stdObject.optString("tea_notitime");
        String teaReadTime = stdObject.optString("tea_readtime");
        String teaSignTime = stdObject.optString("tea_signtime");
        String teaNotiReadTime = stdObject.optString("tea_noti_readtime");

        /// 以下為主任，但與家長相同
        String dirNoti = stdObject.optString("dir_noti", "0");
        String dirNotiTime = stdObject.optString("dir_notitime");
        String dirReadTime = stdObject.optString("dir_readtime");
        String dirNotiReadTime = stdObject.optString("dir_noti_readtime");

        /// 以下為校長，但與家長相同
        String prnNoti = stdObject.optString("prn_noti", "0");
        String prnNotiTime = stdObject.optString("prn_notitime");
        String prnReadTime = stdObject.optString("prn_readtime");
        String prnNotiReadTime = stdObject.optString("prn_noti_readtime");

        String photos = stdObject.optString("photo_paths");
        String ParAttention = stdObject.optString("par_attention");

        String parNotiTimeString = !StringUtil.isBlank(parNotiTime) ? "家長：".concat(DateTools.formatPattern(parNotiTime, true, "yyyy-MM-dd HH:mm:ss")) :
                parNoti.equals("1") ? "家長：".concat("發送失敗") : "家長：".concat("未設定發送");

        String teaNotiTimeString = !StringUtil.isBlank(teaNotiTime) ? "導師：".concat(DateTools.formatPattern(teaNotiTime, true, "yyyy-MM-dd HH:mm:ss")) :
                teaNoti.equals("1") ? "導師：".concat("發送失敗") : "導師：".concat("未設定發送");

        String dirNotiTimeString = !StringUtil.isBlank(dirNotiTime) ? teacherPosition.concat("：").concat(DateTools.formatPattern(dirNotiTime, true, "yyyy-MM-dd HH:mm:ss")) :
                dirNoti.equals("1") ? teacherPosition.concat("：").concat("發送失敗") : teacherPosition.concat("：").concat("未設定發送");

        String prnNotiTimeString = !StringUtil.isBlank(prnNotiTime) ? "校長：".concat(DateTools.formatPattern(prnNotiTime, true, "yyyy-MM-dd HH:mm:ss")) :
                prnNoti.equals("1") ? "校長：".concat("發送失敗") : "校長：".concat("未設定發送");

        parNotiTimeText.setText(parNotiTimeString);
        teaNotiTimeText.setText(teaNotiTimeString);
        dirNotiTimeText.setText(dirNotiTimeString);
        prnNotiTimeText.setText(prnNotiTimeString);


        // "photo_paths" is comma-separated. Empty pieces from a blank value or doubled commas are
        // skipped, and every other piece becomes a thumbnail and an entry in photoPaths.
        for (String photo : photos.split(",")) {
            if (!photo.isEmpty()) {
                addPhotoView(photo);
            }

        }

        // Only checks the box. An unchecked box leaves the layout's default.
        if (ParAttention.equals("1")) {
            attentionCheckBox.setChecked(true);
        }
    }

    /**
     * Paths containing "/central" are server paths and are loaded after the server base URL prefix
     * from session. Any other path is loaded as a local file. The path is also added to
     * photoPaths.
     */
    private void addPhotoView(String fullpath) {
        final View itemView = inflater.inflate(R.layout.item_photo, null);
        ImageView photoImage = itemView.findViewById(R.id.img_photo);
        ImageView photoDelete = itemView.findViewById(R.id.img_delete);
        if (fullpath.contains("/central")) {
            Glide.with(this)
                    .load(session.getTargetUrlBase().concat(fullpath))
                    .error(R.drawable.icon_picture)
                    .into(photoImage);
        } else {
            Glide.with(this)
                    .load(fullpath)
                    .into(photoImage);
        }

        // List.remove(Object) drops only the first equal path, so a duplicated photo leaves one
        // entry per remaining thumbnail.
        photoDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoLayout.removeView(itemView);
                photoPaths.remove(fullpath);
            }
        });
        photoLayout.addView(itemView);
        // Adding to photoPaths here is what the ten-photo limit and onConfirm's upload step count.
        photoPaths.add(fullpath);
    }

    /**
     * Connects each field to its view in activity_std_reply. This must run before any method that
     * reads these fields.
     */
    private void findViews() {
        studentPhoto = ((ImageView) findViewById(R.id.replyImg1));
        studentNameView = ((AlleTextView) findViewById(R.id.replyText1));
        genderText = ((AlleTextView) findViewById(R.id.replyText2));
        classNoText = ((AlleTextView) findViewById(R.id.replyText3));
        accCountText = ((AlleTextView) findViewById(R.id.replyText5));
        recordLayout = ((LinearLayout) findViewById(R.id.replyLayout1));

        historyLayout = ((LinearLayout) findViewById(R.id.replyLayout2));
        historyText = ((AlleTextView) findViewById(R.id.replyText6));
        dateText = ((AlleTextView) findViewById(R.id.replyText8));
        placeLabelText = ((AlleTextView) findViewById(R.id.replyText9));
        placeText = ((AlleTextView) findViewById(R.id.replyText10));
        bodyText = ((AlleTextView) findViewById(R.id.replyText12));
        symptomText = ((AlleTextView) findViewById(R.id.replyText14));
        durationSpinner = (Spinner) findViewById(R.id.replySpinner1);
        importCheckBox = ((CheckBox) findViewById(R.id.replyCheckBox1));
        memoEdit = ((EditText) findViewById(R.id.replyEdit1));
        parentCheckBox = ((CheckBox) findViewById(R.id.replyCheckBox2));
        teacherCheckBox = ((CheckBox) findViewById(R.id.replyCheckBox3));
        directorCheckBox = ((CheckBox) findViewById(R.id.replyCheckBox4));
        principalCheckBox = ((CheckBox) findViewById(R.id.replyCheckBox5));
        heatText = ((AlleTextView) findViewById(R.id.replySpinnerText2));
        timeText = ((AlleTextView) findViewById(R.id.replySpinnerText3));
        heatLayout = ((LinearLayout) findViewById(R.id.replySpinnerLayout1));
        timeLayout = ((LinearLayout) findViewById(R.id.replySpinnerLayout2));
        teacherRoleText = ((AlleTextView) findViewById(R.id.replyText25));
        parNotiTimeText = findViewById(R.id.par_noti_time);
        teaNotiTimeText = findViewById(R.id.tea_noti_time);
        dirNotiTimeText = findViewById(R.id.dir_noti_time);
        prnNotiTimeText = findViewById(R.id.prn_noti_time);
        restFlowLayout = ((TagFlowLayout) findViewById(R.id.replyFlowLayout));

        extraLabelText = findViewById(R.id.replyText11);
        placeEditText = findViewById(R.id.tv_place_edit);
        bodyEditText = ((AlleTextView) findViewById(R.id.tv_body_edit));
        symptomEditText = ((AlleTextView) findViewById(R.id.tv_symptom_edit));

        photoLayout = (LinearLayout) findViewById(R.id.linear_photo);
        addPhotoText = (AlleTextView) findViewById(R.id.tv_add_photo);

        attentionCheckBox = (CheckBox) findViewById(R.id.chk_par_attention);

        memoButtonText = findViewById(R.id.memoButton);

    }

    private void setupListeners() {
        // Opens the student's record history for the same pid, with showWebHealth set to false.
        recordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StdReplyActivity.this, StdRecordActivity.class);
                intent.putExtra("pid", stdObject.optString("pid"));
                intent.putExtra("showWebHealth", false);
                startActivity(intent);
            }
        });

        // The adapter has to be in place before bindStudentData restores the selection by index.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, durationOptions);
        durationSpinner.setAdapter(adapter);
        // Moves the leave time by the change in rest duration. For example, a stored mins of 10
        // with leave time 10:30, changed to "30分鐘", shifts by 30 − 10 = 20 minutes to 10:50. The
        // result replaces leaveDate, leaveHour and leaveMinute.
        durationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int dataMins = stdObject.optInt("mins");
                int mins = getDurationMinutes();

                AppLog.debug(tag, "mins = " + mins + ", data_mins = " + dataMins);

                String leaveTime = stdObject.optString("leave_time");
                // A blank value, or one ending in "0000", is replaced by the current
                // twelve-character timestamp as the base for the shift.
                if (StringUtil.isBlank(leaveTime) || leaveTime.endsWith("0000")) {
                    leaveTime = DateTools.currentTimestamp(12);
                }

                String calculatedTime = DateTools.addMinutes(leaveTime, mins - dataMins);
                leaveDate = calculatedTime.substring(0, 8);
                leaveHour = calculatedTime.substring(8, 10);
                leaveMinute = calculatedTime.substring(10, 12);

                timeText.setText(String.format("%s:%s", leaveHour, leaveMinute));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        heatLayout.setOnClickListener(new View.OnClickListener() {
            /// 滾輪選單
            @Override
            public void onClick(View v) {
                showWheelPicker();
            }
        });

        timeLayout.setOnClickListener(new View.OnClickListener() {
            /// 時間選單
            @Override
            public void onClick(View v) {
                showTimePicker();
            }
        });

        /// 地點欄位
        placeEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPlacePicker();
            }
        });

        /// 受傷部位選擇對話框
        bodyEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The default of fifteen '0's gives one flag per body part. substring(i, i + 1)
                // needs the stored string to be at least as long as bodyPartNames.
                String bodyparts = stdObject.optString("bodyparts", "000000000000000");
                final boolean[] selectedState = new boolean[bodyPartNames.length];

                for (int i = 0; i < bodyPartNames.length; i++) {
                    selectedState[i] = bodyparts.substring(i, i + 1).equals("1");
                }
                final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(StdReplyActivity.this);
                dialogBuilder.setTitle("選擇受傷部位");
                dialogBuilder.setMultiChoiceItems(bodyPartNames, selectedState, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Checking eye, upper limb or lower limb opens the side picker at once.
                        // Unchecking resets that side memo straight away, even if this dialog is
                        // later cancelled.
                        selectedState[which] = isChecked;

                        /// isChecked等於true代表選中
                        if (isChecked) {
                            /// 判斷勾選的部位
                            if (which == 1) { /// 眼睛
                                showBodyPartDialog("eye");

                            } else if (which == 10) { /// 手
                                showBodyPartDialog("hand");

                            } else if (which == 12) { /// 腳
                                showBodyPartDialog("foot");
                            }
                        } else {
                            // Clearing the memo on uncheck keeps no left/right label once a part
                            // is no longer selected.
                            try {
                                /// 判斷取消勾選的部位
                                /// 並清空左右肢體或左右眼狀態
                                if (which == 1) { /// 眼睛
                                    stdObject.put("eye_memo", "00");

                                } else if (which == 10) { /// 手
                                    stdObject.put("hand_memo", "00");

                                } else if (which == 12) { /// 腳
                                    stdObject.put("foot_memo", "00");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

                // Rebuilds "bodyparts" and the display text from the checked flags, and labels
                // sides from the memos. Each name is prefixed with "、" and the first one is cut
                // off later. For example, parts 0 and 1 with eye_memo "11" give "、頭、眼(雙眼)", which
                // is shown as "頭、眼(雙眼)".
                dialogBuilder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String thisbodyParts = "";
                        String bodyString = "";

                        for (int i = 0; i < selectedState.length; i++) {
                            if (selectedState[i]) {
                                thisbodyParts = thisbodyParts.concat("1");
                                bodyString = bodyString.concat("、" + bodyPartNames[i]);

                                /// 判斷左右肢體是否加括號
                                if (i == 1) {
                                    switch (stdObject.optString("eye_memo", "00")) {
                                        /// if 左眼被選中，則顯示(左眼)
                                        case "10":
                                            bodyString = bodyString.concat("(左眼)");
                                            break;

                                        /// if 右眼被選中，則顯示(右眼)
                                        case "01":
                                            bodyString = bodyString.concat("(右眼)");
                                            break;

                                        /// if 左右眼皆有被選中，則顯示(雙眼)
                                        case "11":
                                            bodyString = bodyString.concat("(雙眼)");
                                            break;
                                    }
                                } else if (i == 10) {
                                    switch (stdObject.optString("hand_memo", "00")) {
                                        /// 判斷是否有選取左手，並補上括號
                                        case "10":
                                            bodyString = bodyString.concat("(左手)");
                                            break;
                                        /// 判斷是否有選取右手，並補上括號
                                        case "01":
                                            bodyString = bodyString.concat("(右手)");
                                            break;
                                        /// 判斷是否雙手都有選取，並補上括號
                                        case "11":
                                            bodyString = bodyString.concat("(雙手)");
                                            break;
                                    }
                                } else if (i == 12) {
                                    switch (stdObject.optString("foot_memo", "00")) {
                                        /// 判斷是否有選取左腳，並補上括號
                                        case "10":
                                            bodyString = bodyString.concat("(左腳)");
                                            break;
                                        /// 判斷是否有選取右腳，並補上括號
                                        case "01":
                                            bodyString = bodyString.concat("(右腳)");
                                            break;
                                        /// 判斷是否有選取雙腳，並補上括號
                                        case "11":
                                            bodyString = bodyString.concat("(雙腳)");
                                            break;
                                    }
                                }
                            } else {
                                thisbodyParts = thisbodyParts.concat("0");
                            }
                        }

                        AppLog.debug(tag, "修改過的bodyparts = " + thisbodyParts + ", " + bodyString);

                        if (StringUtil.isBlank(bodyString)) {
                            bodyText.setText("");
                        } else {
                            bodyText.setText(bodyString.substring(1));
                        }

                        try {
                            // Only the confirm button writes bodyparts. Cancel keeps the old flags
                            // but not any memo resets already made above.
                            stdObject.put("bodyparts", thisbodyParts);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                dialogBuilder.setNegativeButton("取消", null);
                dialogBuilder.show();
            }
        });

        /// 症狀欄位
        /// 判定為內外科症狀
        symptomEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSymptomDialog();
            }
        });
        /// 新增照片
        addPhotoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // photoPaths holds both kept and new photos, so the limit of ten counts them
                // together.
                if (photoPaths.size() >= 10) {
                    showMessage(getString(R.string.notice), "照片上限為10張");
                } else {
                    showAttachmentPicker();
                }
            }
        });

        /// 點選醫囑提供各欄位內建之回覆模組
        memoButtonText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMemoPicker();
            }
        });
    }

    /**
     * Draws the treatment tags. Each tap flips its flag in msymptomState, and notifyDataChanged
     * redraws all tags so getView reapplies the styles. Tag 3 also shows or hides the duration
     * spinner and sets "rest_status" to "1" or "0", unless the record's rest_status was "2" when
     * this method ran.
     */
    private void setupRestFlow() {
        final List<String> restList = new ArrayList<>();
        Collections.addAll(restList, restOptions);
        // Captured once here, so a "2" in the record stops the tags from ever overwriting
        // rest_status on this screen.
        final String restStatus = stdObject.optString("rest_status");
        restFlowLayout.setAdapter(new TagAdapter<String>(restList) {
            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);
                if (msymptomState[position] == '0') {
                    msymptomState[position] = '1';
                } else {
                    msymptomState[position] = '0';
                }
                notifyDataChanged();
            }

            @Override
            public View getView(FlowLayout parent, final int position, String s) {
                View view = inflater.inflate(R.layout.activity_guard_item, parent, false);
                LinearLayout container = view.findViewById(R.id.layout);
                ImageView imageView = view.findViewById(R.id.img);
                AlleTextView textView = view.findViewById(com.youth.banner.R.id.text);
                imageView.setVisibility(View.GONE);
                textView.setText(s);

                try {
                    if (msymptomState[position] == '0') {
                        container.setBackgroundResource(R.drawable.pub_btn_grey_stroke);
                        textView.setTextColor(Color.parseColor("#000000"));

                        // Redrawing the rest tag is what toggles the spinner and rest_status, so
                        // every notifyDataChanged also updates stdObject.
                        if (position == 3) {
                            durationSpinner.setVisibility(View.GONE);

                            if (!restStatus.equals("2")) {
                                stdObject.put("rest_status", "0");
                            }
                        }
                    } else {
                        container.setBackgroundResource(R.drawable.pub_btn_grey_stroke2);
                        textView.setTextColor(Color.parseColor("#ffffff"));

                        if (position == 3) {
                            durationSpinner.setVisibility(View.VISIBLE);

                            if (!restStatus.equals("2")) {
                                stdObject.put("rest_status", "1");
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return view;
            }
        });
    }

    /**
     * Adds the toolbar fragment when the container is empty and replaces it otherwise.
     * commitAllowingStateLoss lets the commit go through even after the activity state has been
     * saved.
     */
    private void loadTopFragment(String title , int fragmentId) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction childtransaction = fragmentManager.beginTransaction();

            if(fragmentManager.findFragmentById(R.id.modeltopLayout) == null)
            {
                childtransaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title,fragmentId));
                childtransaction.commitAllowingStateLoss();
            }
            else
            {
                childtransaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title,fragmentId));
                childtransaction.commitAllowingStateLoss();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Confirm takes the picker's hour and minute and pads them to two digits, so 9 and 5 show as
     * "09:05". leaveDate is left as it was, so only the time of day changes. Cancel discards the
     * choice.
     */
    private void showTimePicker() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_time_picker, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder.setView(dialogView);
        final AlertDialog dialog = dialogBuilder.create();

        final AlleTextView buttonConfirm = (AlleTextView) dialogView.findViewById(R.id.positiveBtn);
        final AlleTextView buttonCancel = (AlleTextView) dialogView.findViewById(R.id.negativeBtn);
        final TimePicker timePicker = (TimePicker) dialogView.findViewById(R.id.timePicker);

        buttonConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leaveHour = String.valueOf(timePicker.getCurrentHour());
                leaveMinute = String.valueOf(timePicker.getCurrentMinute());

                if (leaveHour.length() == 1) {
                    leaveHour = "0".concat(leaveHour);
                }
                if (leaveMinute.length() == 1) {
                    leaveMinute = "0".concat(leaveMinute);
                }

                String timeString = leaveHour + ":" + leaveMinute;
                timeText.setText(timeString);
                dialog.dismiss();
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Reveals the place and body-part rows and their edit buttons. This is called when at least
     * one external symptom is present.
     */
    private void showExtraViews() {
        placeLabelText.setVisibility(View.VISIBLE);
        placeText.setVisibility(View.VISIBLE);
        placeEditText.setVisibility(View.VISIBLE);
        extraLabelText.setVisibility(View.VISIBLE);
        bodyText.setVisibility(View.VISIBLE);
        bodyEditText.setVisibility(View.VISIBLE);
    }

    /// 地點資料建立
    private void showPlacePicker() {
        // Builds one radio button for each of the eleven base places. Under each, it adds one more
        // for every memo template whose "acc_place" matches that place's code. Choosing an option
        // closes the dialog. The buttons are rebuilt on each opening, and none is preselected.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_stdhealth_place_list, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        final RadioGroup layout = (RadioGroup) dialogView.findViewById(R.id.placeList);
        final List<String> placeTusList = new ArrayList<>();

        dialogBuilder.setNegativeButton("取消", null);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(true);
        final AlertDialog thisDialog = dialogBuilder.create();
        // The codes derived from this list are index + 1 for the first ten (for example "普通教室" at
        // index 2 stores "3") and "99" for "其他" at index 10, matching how bindStudentData reads
        // them.
        final String[] placeNameList = {"操場", "遊戲運動器材", "普通教室", "專科教室", "走廊", "樓梯", "地下室", "體育館活動中心", "廁所", "校外"
                , "其他"};


        /// 新增資料庫沒有的原始地點可選項目
        for (int i = 0; i < 11; i++) {
            final RadioButton radioButton = new RadioButton(this);
            radioButton.setText(placeNameList[i]);
            final int index = i;
            radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    placeText.setText(radioButton.getText().toString());

                    try {
                        if (index == 10) {
                            stdObject.put("place", "99");
                        } else {
                            stdObject.put("place", String.valueOf(index + 1));
                        }

                        // A base place clears any earlier place memo, so a stale description does
                        // not stay attached to a new place.
                        stdObject.put("place_memo", "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    thisDialog.dismiss();
                }
            });

            layout.addView(radioButton);

            /// 加入資料庫記錄中屬於此地點的說明選項
            final String accplace = index == 10 ? "99" : String.valueOf(index + 1);

            // The null check lets the dialog open before the place templates arrive, showing only
            // the base places.
            for (int j = 0; placeMessages != null && j < placeMessages.length(); j++) {
                JSONObject obj = placeMessages.optJSONObject(j);
                if (accplace.equals(obj.optString("acc_place"))) {
                    final String placeMemo = obj.optString("content");
                    final RadioButton placeRadioButton = new RadioButton(this);
                    // For example, a template with acc_place "3" and content "A" appears as
                    // "普通教室(A)" and stores place "3" with place_memo "A".
                    placeRadioButton.setText(String.format("%s(%s)", placeNameList[i], placeMemo));
                    placeRadioButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            placeText.setText(placeRadioButton.getText().toString());

                            try {
                                if (index == 10) {
                                    stdObject.put("place", "99");
                                } else {
                                    stdObject.put("place", String.valueOf(index + 1));
                                }

                                stdObject.put("place_memo", placeMemo);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                            thisDialog.dismiss();
                        }
                    });

                    layout.addView(placeRadioButton);
                }
            }

        }

        thisDialog.show();
    }

    /**
     * Two wheels pick the integer part and the tenth digit. Confirm writes them to temperatureTen
     * and temperatureOne, which submitReply later joins as "heat".
     */
    private void showWheelPicker() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_wheel_picker, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder.setView(dialogView);
        final AlertDialog dialog = dialogBuilder.create();

        final AlleTextView buttonConfirm = (AlleTextView) dialogView.findViewById(R.id.positiveBtn);
        final AlleTextView buttonCancel = (AlleTextView) dialogView.findViewById(R.id.negativeBtn);

        final List<String> dataList1st = new ArrayList<>(Arrays.asList(temperatureTens));
        final List<String> dataList2nd = new ArrayList<>(Arrays.asList(temperatureOnes));

        final WheelPicker wheel1 = (WheelPicker) dialogView.findViewById(R.id.main_wheel_left);
        final WheelPicker wheel2 = (WheelPicker) dialogView.findViewById(R.id.main_wheel_center);

        wheel1.setData(dataList1st);
        wheel2.setData(dataList2nd);
        // Preselects the current values. indexOf gives -1 when no temperature has been set yet.
        wheel1.setSelectedItemPosition(dataList1st.indexOf(temperatureTen));
        wheel2.setSelectedItemPosition(dataList2nd.indexOf(temperatureOne));

        buttonConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppLog.debug(tag, "wheel1.getCurrentItemPosition() = " + wheel1.getCurrentItemPosition());
                AppLog.debug(tag, "wheel2.getCurrentItemPosition() = " + wheel2.getCurrentItemPosition());

                temperatureTen = temperatureTens[wheel1.getCurrentItemPosition()];
                temperatureOne = temperatureOnes[wheel2.getCurrentItemPosition()];

                // The local heatText shadows the field, so the view is reached through
                // StdReplyActivity.this. For example, wheels at 37 and 5 show "37.5".
                String heatText = temperatureTen + "." + temperatureOne;
                StdReplyActivity.this.heatText.setText(heatText);
                dialog.dismiss();
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * A non-cancelable notice with a single confirm button. Any exception while building or
     * showing it is only printed.
     */
    private void showMessage(String title, String message) {
        try {
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Edits the internal and external symptom flags as two tag grids. The flag arrays are reloaded
     * from stdObject each time the dialog opens, so toggles from a cancelled opening are dropped.
     * Only confirm writes "asymptom" and "hsymptom" back and rebuilds the symptom line.
     */
    private void showSymptomDialog() {
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_std_health_symptom, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setView(dialogView);
        final AlertDialog dialog = dialogBuilder.create();

        /// 初始化各元件
        TagFlowLayout flowLayout1 = dialogView.findViewById(R.id.tagflow_inner);
        TagFlowLayout flowLayout2 = dialogView.findViewById(R.id.tagflow_outer);
        AlleTextView buttonCancel = dialogView.findViewById(R.id.cancelBtn);
        AlleTextView buttonConfirm = dialogView.findViewById(R.id.confirmBtn);

        /// 取得資料庫記錄中的症狀狀態
        asymptomState = stdObject.optString("asymptom").toCharArray();
        // The grids read these arrays by position, so their lengths come from the stored strings.
        hsymptomState = stdObject.optString("hsymptom").toCharArray();

        /// 將字串陣列轉成List
        final List<String> innerList = new ArrayList<>(Arrays.asList(internalSymptoms));
        final List<String> outerList = new ArrayList<>(Arrays.asList(externalSymptoms));


        flowLayout1.setAdapter(new TagAdapter<String>(innerList) {
            @Override
            public View getView(FlowLayout parent, final int position, String s) {
                View view = inflater.inflate(R.layout.item_std_health_tagflow, parent, false);
                AlleTextView textView = view.findViewById(com.youth.banner.R.id.text);
                // Labels of up to three characters are first measured with a three-character
                // placeholder and given that width, so short tags line up at a common width before
                // the real text is set.
                if (s.length() <= 3) {
                    textView.setText("一一一");
                    textView.setWidth(DensityUtil.measureWidth(StdReplyActivity.this, view));
                }
                textView.setText(s);

                if (hsymptomState[position] == '1') {
                    textView.setBackgroundResource(R.drawable.pub_btn_grey_stroke2);
                    textView.setTextColor(Color.WHITE);
                } else {
                    textView.setBackgroundResource(R.drawable.pub_btn_grey_stroke);
                    textView.setTextColor(Color.BLACK);
                }

                return view;
            }

            @Override
            public void onSelected(int position, View view) {
                // A tap flips the flag, and notifyDataChanged redraws the grid so getView shows
                // the new state.
                super.onSelected(position, view);
                if (hsymptomState[position] == '1') {
                    hsymptomState[position] = '0';
                } else {
                    hsymptomState[position] = '1';
                }
                notifyDataChanged();
            }
        });

        flowLayout2.setAdapter(new TagAdapter<String>(outerList) {
            @Override
            public View getView(FlowLayout parent, final int position, String s) {
                View view = inflater.inflate(R.layout.item_std_health_tagflow, parent, false);
                AlleTextView textView = view.findViewById(com.youth.banner.R.id.text);
                if (s.length() <= 3) {
                    textView.setText("一一一");
                    textView.setWidth(DensityUtil.measureWidth(StdReplyActivity.this, view));
                }
                textView.setText(s);

                if (StdReplyActivity.this.asymptomState[position] == '1') {
                    textView.setBackgroundResource(R.drawable.pub_btn_grey_stroke2);
                    textView.setTextColor(Color.WHITE);
                } else {
                    textView.setBackgroundResource(R.drawable.pub_btn_grey_stroke);
                    textView.setTextColor(Color.BLACK);
                }

                return view;
            }

            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);
                if (asymptomState[position] == '1') {
                    asymptomState[position] = '0';
                } else {
                    asymptomState[position] = '1';
                }
                notifyDataChanged();
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        buttonConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AppLog.debug(tag, "asymptom = " + String.valueOf(asymptomState)
                            + ", hsymptom = " + String.valueOf(hsymptomState));

                    // Both strings are written back in full, in the same order as the option
                    // arrays.
                    stdObject.put("asymptom", String.valueOf(asymptomState));
                    stdObject.put("hsymptom", String.valueOf(hsymptomState));

                    String symptomString = "";

                    for (int i = 0; i < hsymptomState.length; i++) {
                        if (hsymptomState[i] == '1') {
                            if (symptomString.equals("")) {
                                symptomString = symptomString.concat(internalSymptoms[i]);
                            } else {
                                symptomString = symptomString.concat("、").concat(internalSymptoms[i]);
                            }
                        }
                    }

                    // Hides the extra rows first so they end up shown only if an external symptom
                    // is still selected after this edit.
                    hideExtraViews();

                    for (int i = 0; i < asymptomState.length; i++) {
                        if (asymptomState[i] == '1') {
                            showExtraViews();

                            if (symptomString.equals("")) {
                                symptomString = symptomString.concat(externalSymptoms[i]);
                            } else {
                                symptomString = symptomString.concat("、").concat(externalSymptoms[i]);
                            }
                        }
                    }

                    symptomText.setText(symptomString);
                    dialog.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        dialog.show();
    }

    /**
     * Asks for the student's visit list for the given semester and school year. onSuccess reads
     * only the "totalcount" from the reply.
     */
    private void fetchAppList(String sem, String schyears, String pid) {
        JSONObject data = new JSONObject();
        try {
            data.put("method", "getAppList");
            data.put("sem", sem);
            data.put("pid", pid);
            data.put("schyears", schyears);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppLog.debug(tag, "data = " + data);
        new StdHealthApi(this)
                .getHealthAcc(session.getTargetUrlBase(), data, session.getAccessToken());
    }

    /**
     * "memo" and "place" each send a different request. Replies arrive as get_health_memo_msg and
     * get_health_place_msg. Any other type builds the body but sends nothing.
     */
    private void fetchMemos(String type) {
        StdHealthApi api = new StdHealthApi(this);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", type);
        } catch (Exception e) {
            e.printStackTrace();
        }

        switch (type) {
            case "memo":
                api.getHealthMemoMsg(session.getTargetUrlBase(), jsonObject, session.getAccessToken());
                break;
            case "place":
                api.getHealthPlaceMsg(session.getTargetUrlBase(), jsonObject, session.getAccessToken());
                break;
        }
    }

    /**
     * Records that the current user has read record id, with type "director" or "principle". The
     * reply id "update_read" has no case in onSuccess, so a success only produces the log line.
     */
    private void markAsRead(int id, String type) {
        JSONObject data = new JSONObject();
        try {
            data.put("method", "read");
            data.put("id", id);
            data.put("idno", user.getIdentity());
            data.put("type", type);
            data.put("name", user.getName());
            data.put("_posname", user.getPosname());
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppLog.debug(tag, "data = " + data);
        new StdHealthApi(this)
                .updateHealthAccRaw("update_read", session.getTargetUrlBase(), data, session.getAccessToken());
    }

    /**
     * jsonObject is the same object as stdObject, so every put below also changes the record on
     * screen. The treatment, temperature, leave time, memo, flags and photos are merged in, then
     * the update is sent once.
     */
    private void submitReply(List<String> paths) {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();

        JSONObject jsonObject = stdObject;

        try {
            // A duration is sent only while the rest tag (position 3) is selected. Otherwise
            // "mins" becomes 0.
            if (msymptomState[3] == '1') {
                jsonObject.put("mins", getDurationMinutes());
            } else {
                jsonObject.put("mins", 0);
            }

            // Both temperature parts set gives, for example, "37" + "." + "5" = "37.5". When
            // either part is missing, a record flagged with fever stops the save with a toast;
            // otherwise "heat" is sent as "0".
            if (!temperatureTen.equals("未測量") && !temperatureTen.equals("")
                    && !temperatureOne.equals("未測量") && !temperatureOne.equals("")) {
                String heat = temperatureTen.concat(".").concat(temperatureOne);
                jsonObject.put("heat", heat);
            } else {
                /// 如果學生有發燒的話，但後面體溫單位沒填
                /// 需要防呆
                if (stdObject.optString("hsymptom").charAt(0) == '1') {
                    Toast.makeText(StdReplyActivity.this, "學生有填寫發燒，請選擇體溫。", Toast.LENGTH_SHORT).show();
                    loadingDialog.dismiss();
                    return;
                } else {
                    jsonObject.put("heat", "0");
                }

            }

            // Sent as the date part followed by the two-digit hour and minute, twelve characters
            // in all.
            jsonObject.put("leave_time", leaveDate.concat(leaveHour).concat(leaveMinute));
            jsonObject.put("memos", memoEdit.getText().toString());

            if (importCheckBox.isChecked()) {
                jsonObject.put("import", "1");
            } else {
                jsonObject.put("import", "0");
            }

            // The treatment flags are sent as one string, for example "000100000" when only the
            // rest tag is selected.
            jsonObject.put("msymptom", String.valueOf(msymptomState));
            jsonObject.put("status", "1");
            jsonObject.put("method", "");
            jsonObject.put("reply_type", "2");

            if (parentCheckBox.isChecked()) {
                jsonObject.put("parent", "1");
            } else {
                jsonObject.put("parent", "0");
            }

            if (teacherCheckBox.isChecked()) {
                jsonObject.put("teacher", "1");
            } else {
                jsonObject.put("teacher", "0");
            }

            /// 處理管理職
            if (directorCheckBox.isChecked()) {
                jsonObject.put("director", "1");
            } else {
                jsonObject.put("director", "0");
            }

            if (principalCheckBox.isChecked()) {
                jsonObject.put("principle", "1");
            } else {
                jsonObject.put("principle", "0");
            }

            // The paths are comma-joined and the leading comma is dropped. For example,
            // ["/central/a", "/central/b"] gives "/central/a,/central/b", and an empty list gives
            // "".
            if (paths != null) {
                String photoString = "";
                for (String path : paths) {
                    photoString = photoString.concat(",").concat(path);
                }

                photoString = !photoString.isEmpty() ? photoString.substring(1) : photoString;
                jsonObject.put("photo_paths", photoString);
            }

            // Written only when checked. An unchecked box leaves whatever value the record already
            // had.
            if (attentionCheckBox.isChecked()) {
                jsonObject.put("par_attention", "1");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The guard comes after the fields are merged, so a call while a save is pending updates
        // stdObject but sends nothing.
        if (submitting) {
            return;
        }

        submitting = true;
        AppLog.debug(tag, "data = " + jsonObject);

        new StdHealthApi(this).updateHealthAcc(session.getTargetUrlBase(), jsonObject, session.getAccessToken());
    }

    /**
     * Leaves the screen without saving.
     */
    @Override
    public void onCancel() {
        finish();
    }

    /**
     * With the rest tag selected, a duration is required. Server paths (containing "/central") are
     * kept as they are, and every local file is uploaded and counted. For example, one server
     * photo and two local photos give uploadedPaths of size 1 and pendingUploads of 2; the save
     * goes out after both upload replies arrive. With no local files, it saves at once.
     */
    @Override
    public void onConfirm() {
        uploadedPaths = new ArrayList<>();
        pendingUploads = 0;

        if (msymptomState[3] == '1' && getDurationMinutes() == 0) {
            Toast.makeText(StdReplyActivity.this, "請選擇休息觀察時間", Toast.LENGTH_SHORT).show();
        } else {
            // With no photos, the save goes out with an empty list, so "photo_paths" becomes "".
            if (photoPaths.size() == 0) {
                submitReply(uploadedPaths);
            } else {
                boolean nothingToUpload = true;
                for (String path : photoPaths) {
                    // The kept server paths come first in the saved list, and uploaded paths
                    // follow in the order their replies arrive.
                    if (path.contains("/central")) {
                        uploadedPaths.add(path);
                    } else {
                        pendingUploads++;

                        uploadFile(path);

                        nothingToUpload = false;
                    }
                }

                if (nothingToUpload) {
                    submitReply(uploadedPaths);
                }
            }
        }
    }

    @Override
    public void onReset2() {

    }

    /**
     * Only save and upload failures clear the submitting guard and the loading dialog, so a new
     * onConfirm can start over. A failed upload does not lower pendingUploads, so that save
     * attempt does not continue. Other failures just show the message.
     */
    @Override
    public void onFailure(JSONObject error, String apiId) {
        if ("update_health_acc".equals(apiId) || "uploadData".equals(apiId)) {
            submitting = false;
            loadingDialog.dismiss();
        }
        try {
            String message = error.has("message") ? error.getString("message") : getString(R.string.unkoown_error);
            // Shows the text after the first colon, so "E01:timeout" becomes "timeout". A message
            // with no colon gives indexOf −1, and substring(0) keeps it whole.
            message = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        /// 9973：選取檔案，9981：相機拍照
        switch (requestCode) {
            // A cancelled pick returns no data and is ignored. Otherwise the URI is turned into a
            // file path, and the file must exist before it is added.
            case 9973:
                if (data != null) {
                    Uri uri = data.getData();
                    String selectedPath = FilePicker.getPath(this, uri);
                    if (new File(selectedPath).exists()) {
                        addPhotoView(selectedPath);

                    } else {
                        showMessage(getString(R.string.error), "找不到檔案");
                    }
                }
                break;
            // The photo is added only when the camera reports RESULT_OK and the target file from
            // showAttachmentPicker is still set.
            case 9981:
                if (resultCode == RESULT_OK) {
                    if (cameraFile != null) {
                        // The image's orientation is corrected before it is shown or later
                        // uploaded.
                        imageHelper.fixOrientation(cameraFile);

                        addPhotoView(cameraFile.getAbsolutePath());
                    } else {
                        showMessage(getString(R.string.error), "請重新嘗試");
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_std_reply);
        // The layout must be set before initialize, because findViews looks up views in it.
        initialize();
    }

    /**
     * Uploads one local file into the "stdhealth" folder. Its result returns as "uploadData". When
     * offline, it dismisses the loading dialog and shows a toast without lowering pendingUploads,
     * so the save waits until the next onConfirm resets the counters.
     */
    protected void uploadFile(String filePath) {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();

        try {
            if (session.isNetworkAvailable(this)) {
                JSONObject params = new JSONObject();
                params.put("db", "false");
                params.put("file", "true");
                params.put("overwrite", "false");
                params.put("folder_name", "stdhealth");
                params.put("scope", "public");
                new UploadService(this).uploadData(session.getTargetUrlBase(), params, session.getAccessToken(), filePath);
            } else {
                loadingDialog.dismiss();
                Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray para, String apiId, JSONObject extra) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiId + " para = " + para);
        switch (apiId) {
            // The visit count comes from the reply's extra object, not from the array.
            case "get_health_acc":
                String totalcount = extra.optString("totalcount");
                accCountText.setText(totalcount);
                break;

            // A successful save closes the screen, so the later steps of onConfirm need no
            // cleanup.
            case "update_health_acc":
                Toast.makeText(this, "儲存成功", Toast.LENGTH_SHORT).show();
                loadingDialog.dismiss();
                finish();
                break;

            case "get_health_place_msg":
                // placeMessages and memoMessages arrive asynchronously. Until then the place picker
                // lists only the plain places and the memo picker asks for the memos again.
                placeMessages = para;
                break;

            case "get_health_memo_msg":
                memoMessages = para;
                break;

            // Takes the stored path of the first file in the reply and keeps it from "/central"
            // onward, so "prefix/central/stdhealth/a.jpg" becomes "/central/stdhealth/a.jpg", the
            // form addPhotoView treats as a server path.
            case "uploadData":
                if (para.length() > 0) {
                    JSONObject obj = para.getJSONObject(0);
                    if (!obj.isNull("file_list")) {
                        JSONArray fileList = obj.getJSONArray("file_list");
                        if (fileList.length() > 0) {
                            JSONObject result = fileList.getJSONObject(0);
                            if (!result.isNull("filefullpath")) {
                                String fullPath = result.getString("filefullpath");
                                String replacementPath = fullPath.substring(fullPath.indexOf("/central"));
                                uploadedPaths.add(replacementPath);
                            }
                        }
                    }
                }

                // Counts down even when the reply held no path, so a reply without a file still
                // lets the save go ahead without that photo.
                pendingUploads--;
                if (pendingUploads == 0) {
                    submitReply(uploadedPaths);
                }
                break;

        }
    }


}
