/*
 * Lets a parent or school account file a leave request for one student. It shows the student, a
 * single-choice list of leave types, date rows with selectable lessons, a memo and an optional
 * photo, then sends them. Setup reads the account and intent, finds the student and requests
 * options and calendar data; onSuccess routes each reply by its API name. The rows in dateList and
 * the per-date lessons in lessonMap are shared by the row adapter and submitLeave, which validates
 * the choices, uploads any photo first, then inserts the leave. Parent accounts may first need a
 * biometric check or a password.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.flexbox.FlexboxLayout;
import com.makeramen.roundedimageview.RoundedImageView;
import com.zhy.view.flowlayout.TagFlowLayout;

import app.api.AbsentApi;
import app.api.EduPointService;
import app.api.UploadService;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.CourseCache;
import app.data.StudentStore;
import app.model.AccountData;
import app.model.BaseClassInfo;
import app.model.StudentInfo;
import app.util.DateTools;

import files.FilePicker;

import com.zhy.view.flowlayout.FlowLayout;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.pub.PwdInputView;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.FullScreenPicDialog;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;
import tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader;

public class StdLeaveApplyActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
    /**
     * Short class name for log lines: everything after the last dot of the full name, so
     * "a.b.StdLeaveApplyActivity" becomes "StdLeaveApplyActivity".
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".")+1);
    /**
     * Parses the yyyyMMdd strings built from picker results and from row dates, so that pickers
     * can reopen on the chosen day.
     */
    private final SimpleDateFormat sdfInput = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
    //Info
    private int studentId;
    /**
     * Looked up by studentId in initData. If the lookup returns null, setup stops after an error
     * dialog, so the views, listeners and requests that read this field are only set up when a
     * student was found.
     */
    private StudentInfo student;
    private AccountData loginInfo;
    private SchoolApp session;
    private ProgressDialog progressDialog;
    private LayoutInflater inflater;
    private DateListAdapter dateAdapter;

    private boolean isNewView;
    /**
     * When the intent carries isNewView or hasDate, these choose which lessons start selected on
     * loaded dates. leaveLesson holds a clscode and leaveAbsorders a comma list of lesson orders;
     * leaveLesson wins when both are present.
     */
    private String leaveLesson, leaveAbsorders, leaveDate;

    //param
    private boolean hasDate;

    //Image
    private RoundedImageView photoImage;
    private AlleTextView classText, numberText, nameText, sexText;

    //Lib
    private TagFlowLayout libFlowLayout;
    /**
     * Leave types from the options reply, each given a "selected" flag; submitLeave takes the
     * first one marked selected. Stays null until bindLibOptions runs for an allowed role.
     */
    private ArrayList<JSONObject> leaveTypes;
    /**
     * Maps a date string to the lesson objects loaded for that date, each carrying a "selected"
     * flag. The row adapter toggles the flags and submitLeave reads them. Loading the same date
     * again replaces its list, and entries are not removed when a row is deleted.
     */
    private final HashMap<String, ArrayList<JSONObject>> lessonMap = new HashMap<>();
    /**
     * Code-to-label table filled from simbollibs_all in bindLibOptions.
     */
    private final HashMap<String, String> libMap = new HashMap<>();

    //Date Select
    private RadioButton normalRadio, longRadio;
    private RecyclerView dateRecycler;
    private LinearLayout addButton;
    private FlexboxLayout datePickerLayout;
    private AlleTextView startDateText, endDateText;

    //Memo
    private EditText memoEdit;

    //Upload
    private LinearLayout uploadButton, picLayout;
    private ImageView picImage, delButton;
    private AlleTextView picText, counterText;

    private DatePickerDialog startDatePicker, endDatePicker;
    /**
     * Hold the current start and end of the long-leave range, so the next picker opens on the last
     * chosen day.
     */
    private final Calendar startCalendar = Calendar.getInstance();
    private final Calendar endCalendar = Calendar.getInstance();
    /**
     * Rows of the date list, re-sorted by their "date" string after each load; submitLeave walks
     * only these rows, whatever lessonMap still holds.
     */
    private ArrayList<JSONObject> dateList = new ArrayList<>();
    /**
     * Latest date loaded so far, starting from DateTools.currentTimestamp(8). Once rows exist,
     * loadCalendar asks for the day after it.
     */
    private String selectedDate = DateTools.currentTimestamp(8);

    private FilePicker filePicker;
    private ImageTools imagePicker;
    /**
     * Set when the camera option is chosen, and read back when the camera result returns.
     */
    private File cameraFile = null;
    /**
     * Local path of the attachment. Empty means no photo, so submitLeave skips the upload and
     * sends no file field.
     */
    private String picPath = "";

    //SEND
    private String abslibCode = "";
    private AlleTextView sendButton;
    /**
     * Rebuilt on every submit, holding only the date rows that have at least one selected lesson.
     */
    private JSONArray submitDates = new JSONArray();

    //DATE
    private String startDate = "", endDate = "";

    private NestedScrollView scrollView;

    /**
     * The "parapp" config value from the options reply; a parent account may apply only when it is
     * "1".
     */
    private String parApp = "0";

    //Biometric
    private boolean passEnabled = false;
    private boolean isFPEnabled = false;
    /**
     * Compared with the typed password once four characters are entered in showPasswordDialog.
     */
    private String passValue = "";
    private Executor executor;
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;

    /**
     * Picks the student and any preselection from the intent. Parent accounts ignore the "stdid"
     * extra and use the student bound to the login, so loginInfo must be loaded first. With
     * hasDate, the "date" extra overrides the isNewView date, and an empty result falls back to
     * today. Exceptions are caught and printed, which leaves the fields as far as they were set.
     */
    private void readIntent() {
        try {
            Intent intent = getIntent();
            if (loginInfo.getRole().equals("par")) {
                studentId = Integer.parseInt(loginInfo.getParStdid());
            }
            else studentId = intent.getIntExtra("stdid",0);
            isNewView = intent.getBooleanExtra("isNewView",false);
            if (isNewView) {
                leaveDate = intent.getStringExtra("leave_date");
                leaveLesson = intent.getStringExtra("leave_lesson");
                leaveAbsorders = intent.getStringExtra("leave_absorders");
                selectedDate = leaveDate;
            }
            hasDate = intent.getBooleanExtra("hasDate", false);
            if (hasDate) {
                selectedDate = intent.getStringExtra("date");
                leaveAbsorders = intent.getStringExtra("leave_absorders");
            }
            if (selectedDate.equals("")) selectedDate = DateTools.currentTimestamp(8);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the leave-signature preferences. The prompt is built only when both the password
     * switch and the biometric switch are on. Otherwise biometricPrompt stays null, and the send
     * path shows the password dialog or submits directly. Called again from onActivityResult to
     * pick up changed settings.
     */
    private void initBiometric() {
        passEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("STD_LEAVE_PASS_ENABLE", false);
        if (passEnabled) {
            passValue = PreferenceManager.getDefaultSharedPreferences(this).getString("STD_LEAVE_PASS_VALUE", "");
            isFPEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("STD_LEAVE_BIOMETRIC_ENABLE", false);
            if (isFPEnabled) {
                executor = ContextCompat.getMainExecutor(this);
                biometricPrompt = new BiometricPrompt(StdLeaveApplyActivity.this,
                        executor, new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode,
                                                      CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);
                        // A user cancel closes silently. Any other error goes to the password
                        // dialog, including the "use password" negative button, which the
                        // biometric library reports through this callback.
                        if (errorCode == BiometricPrompt.ERROR_USER_CANCELED) return;
                        showPasswordDialog();
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();
                        // A non-matching attempt only shows a toast; the prompt stays open for
                        // another try.
                        Toast.makeText(getApplicationContext(), "認證失敗", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult
                                                              result) {
                        super.onAuthenticationSucceeded(result);
                        try {
                            // A successful biometric check sends the request at once, without a
                            // second confirmation.
                            submitLeave();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                promptInfo = new BiometricPrompt.PromptInfo.Builder()
                        .setTitle("使用家長簽章來送出學生請假單")
                        .setNegativeButtonText("使用密碼").build();
            }
        }
    }

    /**
     * Order matters here. loginInfo must exist before readIntent, and readIntent must set
     * studentId before the student lookup. Views are found before listeners are bound and before
     * any request goes out, because the replies write into those views. If the student is missing,
     * the method returns right after the dialog and nothing else is set up.
     */
    private void initData() {
        filePicker = new FilePicker(this);
        imagePicker = new ImageTools(this);
        loginInfo = AccountRepository.getInstance(this).getAccount();
        dateAdapter = new DateListAdapter(this);
        inflater = LayoutInflater.from(this);
        initBiometric();
        readIntent();

        student = StudentStore.getInstance(this).findById(studentId);
        if (this.student == null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setCancelable(false)
                    .setMessage("找不到學生資料")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            StdLeaveApplyActivity.this.finish();
                        }
                    }).show();
            return;
        }
        showTopFragment("學生請假");
        bindViews();
        bindListeners();

        bindStudentInfo();
        // requestOptions and loadCalendar both send requests right away. loadCalendar also opens
        // the progress dialog that its reply later dismisses.
        requestOptions();

        loadCalendar();
        updateDateLabels();
    }

    /**
     * Adds one date row. The first row asks for selectedDate itself; later rows ask for the day
     * after selectedDate, which onSingleDateLoaded advances to the newest date loaded. Starting on
     * day D, repeated taps load D, then D+1, then D+2.
     */
    private void loadCalendar() {
        String nextDate = DateTools.addDays(selectedDate, 1);
        // Position -1 makes the reply append a new row rather than replace an existing one.
        requestCalendar(-1, dateList.size() == 0 ? selectedDate: nextDate);
    }

    /**
     * Set while a submit is in flight so the send button ignores taps. It is cleared on each
     * validation stop, failure reply, missing network or rejected insert. After a successful
     * insert it stays set, because the screen then closes.
     */
    private boolean submitting;
    /**
     * Validates and sends the form. A leave type must be chosen, and at least one lesson on some
     * date must be selected. Each failed check closes the progress dialog, clears submitting and
     * shows a notice. If a photo is attached it is uploaded first, and its reply triggers
     * submitDates; without a photo, submitDates runs at once with an empty path.
     */
    private void submitLeave() throws JSONException {
        submitting = true;
        AppLog.log(tag, "lessonListMap = " + lessonMap);
        AppLog.log(tag, "dateList = " + dateList);

        //請假原因
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        abslibCode = "";
        boolean isAbsLibSelected = false;
        // The tag adapter leaves at most one type selected, so the first hit is the user's choice.
        for (int i = 0; i < leaveTypes.size(); i++) {
            JSONObject obj = leaveTypes.get(i);
            if (obj.getBoolean("selected")) {
                abslibCode = obj.getString("value");
                isAbsLibSelected = true;
                break;
            }
        }
        if (!isAbsLibSelected) {
            submitting = false;
            progressDialog.dismiss();
            new AlertDialog.Builder(this)
                .setTitle(R.string.notice)
                .setMessage("請選擇請假類別")
                .setPositiveButton(R.string.confirm, null)
                .show();
            return;
        }

        //PARAM
        submitDates = new JSONArray();

        //日期 + 節次
        boolean allNull = true;
        // For each row, collect its selected lessons. Activity lessons (lsn_type "act") go into
        // "acts" by clscode, and all others go into "lsnids" by id. Example: lessons with ids 5
        // and 7 plus an activity with clscode A give lsnids [5,7] and acts ["A"].
        for (int i = 0; i < dateList.size(); i++) {
            JSONObject d_obj = dateList.get(i);
            String date = d_obj.optString("date");
            // The student id is written onto every row object, because each row is sent as its own
            // entry in "dates".
            d_obj.put("stdid", studentId);
            // Both range loads and single loads register an entry for each date they add, which is
            // empty on non-class days.
            ArrayList<JSONObject> lessonList = lessonMap.get(date);

            int lessonSelect = 0;
            JSONArray lsnids = new JSONArray();
            JSONArray acts = new JSONArray();
            for (int j = 0; j < lessonList.size(); j++) {
                JSONObject lesson_obj = lessonList.get(j);
                if (lesson_obj.getBoolean("selected")) {
                    String type = lesson_obj.has("lsn_type") ? lesson_obj.getString("lsn_type"):"";
                    if (type.equals("act")) {
                        String name = lesson_obj.has("clsname") ? lesson_obj.getString("clsname"):"";
                        String clscode = lesson_obj.has("clscode") ? lesson_obj.getString("clscode"):"";
                        acts.put(clscode);
                    }
                    else {
                        lsnids.put(lesson_obj.optInt("id"));
                    }
                    lessonSelect ++;
                }
            }
            d_obj.put("lsnids", lsnids);
            d_obj.put("acts", acts);

            if (lessonSelect > 0) allNull = false;
            // Rows with nothing selected are left out of the request. They don't block sending as
            // long as some other row has a selection.
            if (!(lsnids.length() <= 0 && acts.length() <= 0)) {
                submitDates.put(d_obj);
            }
        }
        AppLog.log(tag, "dates = " + submitDates);
        if (allNull) {
            submitting = false;
            progressDialog.dismiss();
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("請選擇請假節次")
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return;
        }

        // With an attachment, the insert waits for the upload reply ("absent_uploadData"), which
        // passes the stored path on to submitDates.
        if (picPath.length() > 0) uploadFile(picPath);
        else submitDates("");
    }

    /**
     * Fills the header with the photo, the class name found from grade plus class number, the seat
     * number with the 號 suffix, the name and the sex. When the class lookup returns null, the
     * class text keeps its layout value.
     */
    private void bindStudentInfo() {
        PersonalPhotoLoader.showStudentPhoto(photoImage, loginInfo.getSchno(), studentId);
        //Class
        String classno = student.getGrade().concat(student.getClassNo());
        BaseClassInfo classInfo = CourseCache.getInstance(this).findByName(classno);
        if (classInfo != null) classText.setText(classInfo.getClassName());

        //Number
        String numberString = String.format("%s號", student.getSeatNo());
        numberText.setText(numberString);

        //Name
        nameText.setText(student.getName());

        //Sex
        String sex = String.format("%s", !student.getSex().equals("1") ? "女":"男");
        // Sex code "1" shows 男 in blue; any other value shows 女 in pink.
        sexText.setText(sex);
        if(sex.equals("男")) sexText.setTextColor(Color.parseColor("#0375d6"));
        else sexText.setTextColor(Color.parseColor("#ea8bb0"));
    }

    /**
     * An empty start or end date defaults to today before both labels are formatted with DateTools
     * pattern "7". The fields keep those defaults, so requestDateInfo sends today for any end the
     * user has not picked.
     */
    private void updateDateLabels() {
        if(startDate.isEmpty()) startDate = DateTools.currentTimestamp(8);
        String sdate = DateTools.formatWithPattern(startDate, true, "7");
        startDateText.setText(sdate);
        if(endDate.isEmpty()) endDate = DateTools.currentTimestamp(8);
        String edate = DateTools.formatWithPattern(endDate, true, "7");
        endDateText.setText(edate);
    }

    /**
     * Only looks up views, so it must run before bindListeners and before any reply arrives. The
     * recycler gets a vertical layout and the shared dateAdapter.
     */
    private void bindViews() {
        //Image
        photoImage = findViewById(R.id.image);
        classText = findViewById(R.id.clsText);
        numberText = findViewById(R.id.noText);
        nameText = findViewById(R.id.nameText);
        sexText = findViewById(R.id.sexText);

        //Layout
        scrollView = findViewById(R.id.nestedScrollview);
        sendButton = findViewById(R.id.sendBtn);

        //Lib Flow Layout
        libFlowLayout = findViewById(R.id.libflowLayout);

        // Memo
        memoEdit = findViewById(R.id.memoEdit);

        //add button
        addButton = findViewById(R.id.addBtn);

        //DateList
        dateRecycler = findViewById(R.id.recyclerView);
        dateRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        dateRecycler.setAdapter(dateAdapter);

        //Pic Layout
        uploadButton = findViewById(R.id.uploadBtn);
        picLayout = findViewById(R.id.picLayout);
        picImage = findViewById(R.id.pic);
        delButton = findViewById(R.id.delBtn);
        picText = findViewById(R.id.picText);
        counterText = findViewById(R.id.emsText);

        //Radio
        normalRadio = findViewById(R.id.normalCheck);
        longRadio = findViewById(R.id.longCheck);

        //Date Picker Layout
        datePickerLayout = findViewById(R.id.datePickerLayout);
        startDateText = findViewById(R.id.sdateText);
        endDateText = findViewById(R.id.edateText);
    }

    private JSONArray simbolLibs, simbolLibsAll;
    /**
     * Handles the options reply. School accounts ("sch") may always apply; parent accounts only
     * when config parapp is "1"; any other role is refused. A refusal shows a non-cancelable
     * notice that closes the screen on confirm. When allowed, the simbollibs entries become
     * leaveTypes with "selected" set to false, and libMap is filled from simbollibs_all. A missing
     * array counts as empty.
     */
    private void bindLibOptions(JSONArray result, JSONObject obj) throws JSONException {
        JSONObject config = obj.has("config") ? obj.getJSONObject("config"):new JSONObject();

        //Reason
        simbolLibs = obj.has("simbollibs") ? obj.getJSONArray("simbollibs"):new JSONArray();
        AppLog.log(tag, "simbollibs = " + simbolLibs);

        simbolLibsAll = obj.has("simbollibs_all") ? obj.getJSONArray("simbollibs_all"):new JSONArray();
        AppLog.log(tag, "simbollibs_all = " + simbolLibsAll);

        parApp = config.optString("parapp");

        boolean isEnable = false;
        if (loginInfo.getRole().equals("sch")) isEnable = true;
        else {
            if (loginInfo.getRole().equals("par")) {
                isEnable = parApp.equals("1");
            }
        }
        if (isEnable) {
            leaveTypes = new ArrayList<>();
            for (int i = 0; i < simbolLibs.length(); i++) {
                JSONObject o = simbolLibs.getJSONObject(i);
                o.put("selected", false);
                leaveTypes.add(o);
            }
            for (int i = 0; i < simbolLibsAll.length(); i++) {
                JSONObject o = simbolLibsAll.getJSONObject(i);
                String value = o.getString("value");
                String label = o.getString("label");
                libMap.put(value, label);
            }
            AppLog.log(tag, "libMap = " + libMap);
            libFlowLayout.setAdapter(new com.zhy.view.flowlayout.TagAdapter<JSONObject>(leaveTypes) {
                @Override
                public void onSelected(int position, View view) {
                    super.onSelected(position, view);
                    JSONObject option = leaveTypes.get(position);
                    try {
                        // The loop also clears the tapped option, so the toggle below always lands
                        // on true. A tap selects that type and deselects all others, and tapping
                        // the selected type again keeps it selected.
                        for (int i = 0; i < leaveTypes.size(); i++) {
                            JSONObject obj = leaveTypes.get(i);
                            obj.put("selected", false);
                        }
                        boolean selected = option.has("selected") ? option.getBoolean("selected") : false;
                        selected = !selected;
                        option.put("selected", selected);
                        notifyDataChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public View getView(FlowLayout parent, int position, JSONObject obj) {
                    //Setup
                    View view = inflater.inflate(R.layout.models_absent_std_new_lib_item, parent, false);
                    LinearLayout layout = view.findViewById(R.id.layout);
                    ImageView iconImage = view.findViewById(R.id.icon);
                    AlleTextView itemText = view.findViewById(R.id.text);
                    try {
                        String label = obj.has("label") ? obj.getString("label"):"";
                        boolean selected = obj.has("selected") ? obj.getBoolean("selected"):false;
                        itemText.setText(label);
                        // Selected tags get a purple background, white text and a visible check
                        // icon; unselected ones get a white background, grey text and a hidden
                        // icon.
                        if (selected) {
                            layout.setBackgroundResource(R.drawable.pub_btn_purple_press2);
                            itemText.setTextColor(Color.WHITE);
                            iconImage.setVisibility(View.VISIBLE);
                        }
                        else {
                            layout.setBackgroundResource(R.drawable.pub_btn_white_press_3);
                            itemText.setTextColor(getResources().getColor(R.color.md_grey_500));
                            iconImage.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    return view;
                }
            });
        } else {
            // Refused roles never get leaveTypes built, and confirming this dialog closes the
            // screen.
            new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage("目前尚未開放家長申請學生請假")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onCancel();
                        }
                    }).setCancelable(false).show();
        }
    }

    /**
     * Wires up the send, add-date and upload buttons, photo removal, the memo counter, the
     * long-leave switch and both range pickers.
     */
    private void bindListeners() {
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rapid repeat taps, and taps while a submit is running, are dropped before the
                // confirmation dialog opens.
                if (session.isRapidClick()) return;
                if (submitting) return;

                new AlertDialog.Builder(StdLeaveApplyActivity.this)
                        .setTitle(R.string.notice)
                        .setMessage("確認送出假單？")
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Parents with the signature switch on must authenticate
                                    // first, by biometric prompt if it is enabled and otherwise by
                                    // the password dialog. Other parents and school users submit
                                    // straight away. Exceptions are only printed.
                                    if (loginInfo.getRole().equals("par")) {
                                        if (passEnabled) {
                                            if (isFPEnabled) {
                                                biometricPrompt.authenticate(promptInfo);
                                            } else showPasswordDialog();
                                        }
                                        else submitLeave();
                                    }
                                    else submitLeave();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .setNeutralButton(R.string.cancel, null).show();
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap requests one more date, the day after the newest loaded one.
                loadCalendar();
            }
        });

        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Choosing the camera stores the target file for onActivityResult; choosing the
                // gallery opens a picker limited to images.
                new AlertDialog.Builder(StdLeaveApplyActivity.this)
                        .setTitle("請選擇照片來源")
                        .setSingleChoiceItems(new String[]{"相機", "圖片庫"}, -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                switch (which) {
                                    case 0:
                                        cameraFile = imagePicker.captureImage();
                                        break;
                                    case 1:
                                        filePicker.pickFile("image/*");
                                        break;
                                }
                            }
                        })
                        .setNeutralButton("取消", null)
                        .show();
            }
        });

        delButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the path is what drops the attachment from the next submit; the image
                // file itself is left in place.
                picPath = "";
                uploadButton.setVisibility(View.VISIBLE);
                picLayout.setVisibility(View.GONE);
            }
        });

        memoEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Shows the memo length out of 200; for example, 37 characters show "37/200". This
                // code only displays the count and enforces no cap.
                counterText.setText(String.format("%d/200", charSequence.length()));
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Turning on long leave shows the range pickers and loads every date in the current range
        // at once, replacing the existing rows. Turning it off only hides the pickers and keeps
        // the loaded rows.
        longRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    datePickerLayout.setVisibility(View.VISIBLE);
                    requestDateInfo();
                } else {
                    datePickerLayout.setVisibility(View.GONE);
                }
            }
        });

        startDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SchoolApp.getInstance().isRapidClick()) return;
                startDatePicker = new DatePickerDialog(StdLeaveApplyActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year1, int month1, int day1) {
                                String year = String.valueOf(year1);
                                String month = String.valueOf(month1 + 1);
                                String day = String.valueOf(day1);
                                // Pads to two digits. The picker month is zero-based, so month1
                                // below 9 means a one-digit month: month1 8 becomes "09", while
                                // month1 9 becomes "10" with no padding. Days below 10 get a
                                // leading zero, so 5 becomes "05".
                                if (month1 < 9) month = "0" + month;
                                if (day1 < 10) day = "0" + day;

                                startDate = year + month + day;
                                try {
                                    // Moves startCalendar to the picked day so the picker reopens
                                    // there. If parsing fails the labels are not refreshed, but
                                    // the range is still requested.
                                    startCalendar.setTime(Objects.requireNonNull(sdfInput.parse(startDate)));
                                    updateDateLabels();
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                // Any change to either end reloads the whole range and replaces
                                // the rows.
                                requestDateInfo();
                            }
                        }, startCalendar.get(Calendar.YEAR),
                        startCalendar.get(Calendar.MONTH),
                        startCalendar.get(Calendar.DAY_OF_MONTH));
                startDatePicker.show();
            }
        });

        endDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SchoolApp.getInstance().isRapidClick()) return;
                endDatePicker = new DatePickerDialog(StdLeaveApplyActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year1, int month1, int day1) {

                                String year = String.valueOf(year1);
                                String month = String.valueOf(month1 + 1);
                                String day = String.valueOf(day1);
                                if (month1 < 9) month = "0" + month;
                                if (day1 < 10) day = "0" + day;

                                // Mirrors the start picker: store the end, move endCalendar,
                                // refresh the labels and reload the range.
                                endDate = year + month + day;
                                try {
                                    endCalendar.setTime(Objects.requireNonNull(sdfInput.parse(endDate)));
                                    updateDateLabels();
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                requestDateInfo();
                            }
                        }, endCalendar.get(Calendar.YEAR),
                        endCalendar.get(Calendar.MONTH),
                        endCalendar.get(Calendar.DAY_OF_MONTH));
                endDatePicker.show();
            }
        });
    }

    /**
     * Called by the back key, the refusal dialog, the success dialog and onReset2; all it does is
     * finish the activity.
     */
    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onConfirm() {

    }

    /**
     * Requests every date between startDate and endDate under the API name "long", which onSuccess
     * routes to onCalendarLoaded. The non-cancelable progress dialog is closed by that handler or
     * by onFailure.
     */
    protected void requestDateInfo() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();
        try {
            JSONObject obj = new JSONObject();
            obj.put("method", "getdate");
            obj.put("date", startDate);
            obj.put("date2", endDate);
            obj.put("stdid", studentId);
            new AbsentApi(this).getSetSchCalendar("long", session.getTargetUrlBase(), obj, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests one date. The API name carries the target row: -1 gives "getcalendar" (append), and
     * any other index n gives "getcalendar_n". For example, 2 gives "getcalendar_2", which
     * onSuccess splits back into 2 to replace that row.
     */
    protected void requestCalendar(int position, String date) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();
        try {
            String APIName = String.format("getcalendar_%d", position);
            if (position == -1) APIName = "getcalendar";
            JSONObject obj = new JSONObject();
            obj.put("method", "getdate");
            obj.put("date", date);
            obj.put("stdid", studentId);
            new AbsentApi(this).getSetSchCalendar(APIName, session.getTargetUrlBase(), obj, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for the leave-type lists and config for the student's grade; bindLibOptions handles the
     * reply.
     */
    protected void requestOptions() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("simbollib", "1");
            obj.put("config", "1");
            obj.put("year", student.getGrade());
            new AbsentApi(this).getOption(session.getTargetUrlBase(), obj, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the leave request: the chosen type code, the filtered date rows, the memo text and,
     * when given, the uploaded file path. Called by submitLeave when there is no photo, or by the
     * upload reply.
     */
    protected void submitDates(String path) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("abslib", abslibCode);
            obj.put("dates", submitDates);
            obj.put("lsnmemo", memoEdit.getText().toString());
            if (path.length() > 0) obj.put("file1", path);
            new AbsentApi(this).insertAbs(session.getTargetUrlBase(), obj, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * After a successful insert, records an event with the leave type, the student id and the
     * class number (grade plus class number). Its "insert_record" reply is ignored.
     */
    protected void requestStdLeaveApply() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("op_code", "stdleave_apply");
            JSONObject opData = new JSONObject();
            opData.put("abslib", abslibCode);
            opData.put("stdid", studentId);
            String classno = student.getGrade().concat(student.getClassNo());
            opData.put("clsno", classno);
            obj.put("op_data", opData);
            new EduPointService(this).insertRecord(session.getTargetUrlBase(), obj, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReset2() {
        onCancel();
    }

    protected void uploadFile(String filePath) {
        // Without a network connection, closes the progress dialog and clears submitting so the
        // user can retry. Otherwise the upload reply arrives as "absent_uploadData".
        if (session.isNetworkAvailable(this)) {
            UploadService uploadHelper = new UploadService(this);
            JSONObject para = new JSONObject();

            try {
                para.put("file", filePath);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            uploadHelper.uploadAbsentData(session.getTargetUrlBase(), para, session.getAccessToken(), filePath);
        } else {
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
            progressDialog.dismiss();
            submitting = false;
        }
    }

    @Override
    public void onFailure(JSONObject result, String apiName) {
        try {
            String message = result.has("message") ? result.getString("message") : getString(R.string.unkoown_error);
            String msg = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(msg)
                    .setPositiveButton(R.string.confirm, null).show();
            progressDialog.dismiss();
            submitting = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray result, String apiName, JSONObject obj) throws JSONException {
        AppLog.log(tag, "ApiName = " + apiName + " para = " + result);
        switch (apiName) {
            case "getoption":
                bindLibOptions(result, obj);
                break;
            case "insertAbs":
                progressDialog.dismiss();
                // A positive "value" in the first result means the leave was stored. The event is
                // then recorded and a notice shown, with an extra paper-proof reminder when
                // check_paper is "1". Confirming the notice sets RESULT_OK and closes the screen.
                // The dialog is skipped if the activity is already finishing.
                if (result.getJSONObject(0).getInt("value") > 0) { //已新增
                    requestStdLeaveApply();
                    boolean isCheckout = obj.optString("check_paper").equals("1");
                    String msg = "新增成功\n學生假單送出後需完成校方簽核流程後，方得生效!";
                    if (isCheckout) msg = String.format("%s\n提醒您，這筆假單需繳付紙本證明，請記得交付給學校 !", "新增成功\n學生假單送出後需完成校方簽核流程後，方得生效!");
                    if (!isFinishing()) {
                        new AlertDialog.Builder(StdLeaveApplyActivity.this)
                                .setTitle(R.string.notice)
                                .setMessage(msg)
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        setResult(RESULT_OK);
                                        onCancel();
                                    }
                                }).show();
                    }
                } else {
                    // A value of zero or less means nothing was stored. The server's
                    // need_file_message is shown, and sending is allowed again.
                    submitting = false;
                    //表示 該假別需要傳正式的檔案
                    if (!isFinishing()) {
                        String msg = obj.optString("need_file_message");
                        new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(msg)
                                .setPositiveButton(R.string.confirm, null).show();
                    }
                }
                break;
            case "getcalendar":
                onSingleDateLoaded(-1, result);
                break;
            case "long":
                onCalendarLoaded(result);
                break;
            case "absent_uploadData":
                // Keeps the part of the first file's filefullpath that starts at "/central"; for
                // example, "/data/x/central/a.jpg" becomes "/central/a.jpg". An empty result or a
                // missing or empty file list still submits, just without a file.
                if (result.length() > 0) {
                    JSONObject uploadResult = result.getJSONObject(0);
                    if (!uploadResult.isNull("file_list")) {
                        JSONArray arr = uploadResult.getJSONArray("file_list");
                        if (arr.length() > 0) {
                            JSONObject object = arr.getJSONObject(0);
                            String value = object.optString("filefullpath");
                            submitDates(value.substring(value.indexOf("/central")));
                        } else {
                            submitDates("");
                        }
                    } else {
                        submitDates("");
                    }
                } else {
                    submitDates("");
                }
                break;
            case "insert_record":
                break;
            default:
                // Names such as "getcalendar_3" carry the row index after the underscore, and that
                // row is replaced.
                if (apiName.startsWith("getcalendar")) {
                    //取得指定日期的課表
                    int position = Integer.parseInt(apiName.split("_")[1]);
                    onSingleDateLoaded(position, result);
                }
                break;
        }
    }

    /**
     * Handles the range reply. dateList is replaced with the returned dates, each marked allcheck;
     * on class days every lesson starts selected, and non-class days get an empty lesson list.
     * lessonMap is not cleared, so entries for dates outside the range remain, but only rows in
     * dateList are submitted. The rows are then sorted by date string.
     */
    private void onCalendarLoaded(JSONArray result) throws JSONException {
        progressDialog.dismiss();
        // selectedDate restarts at today and moves forward to any later returned date, so the next
        // added row continues after the range.
        selectedDate = DateTools.currentTimestamp(8);
        dateList = new ArrayList<>();
        for (int i = 0; i < result.length(); i++) {
            JSONObject obj = result.getJSONObject(i);
            String date = obj.optString("date");
            if (DateTools.isBefore(selectedDate, date))
                selectedDate = date;

            obj.put("allcheck", true);
            dateList.add(obj);
            JSONArray nyearlsns = obj.has("nyearlsns") ? obj.optJSONArray("nyearlsns") : new JSONArray();
            String isClass = obj.optString("isclass");
            ArrayList<JSONObject> lessonList = new ArrayList<>();
            if (isClass.equals("1")) {
                for (int j = 0; j < nyearlsns.length(); j++) {
                    try {
                        JSONObject lesson_obj = nyearlsns.getJSONObject(j);
                        lesson_obj.put("selected", true);
                        lessonList.add(lesson_obj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                AppLog.log(tag, "lessonList = " + lessonList);
            }
            lessonMap.put(date, lessonList);
        }

        //order
        Collections.sort(dateList, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject u1, JSONObject u2) {
                String str1 = u1.optString("date");
                String str2 = u2.optString("date");
                return str1.compareTo(str2);
            }
        });
        // The adapter reads dateList directly, so it must be told after the list object is
        // replaced.
        dateAdapter.notifyDataSetChanged();
    }

    /**
     * Adds the toolbar fragment on the first call and replaces it on later calls.
     * commitAllowingStateLoss lets the commit go through even after state has been saved.
     */
    private void showTopFragment(String title) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTransaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Handles a single-date reply. On class days lessons start unselected, unless the screen was
     * opened with isNewView or hasDate. In that case leaveLesson, if set, selects the lesson with
     * that clscode; otherwise each lesson whose absorder appears in leaveAbsorders is selected, so
     * "1,3" selects orders 1 and 3.
     */
    private void onSingleDateLoaded(int position, JSONArray result) throws JSONException {
        progressDialog.dismiss();
        // An empty reply only closes the progress dialog; no row is added.
        if (result.length() < 1) return;
        JSONObject obj = result.getJSONObject(0);

        JSONArray nyearlsns = obj.has("nyearlsns") ? obj.optJSONArray("nyearlsns") : new JSONArray();
        String isClass = obj.optString("isclass");

        String date = obj.optString("date");
        ArrayList<JSONObject> lessonList = new ArrayList<>();
        if (isClass.equals("1")) {
            for (int j = 0; j < nyearlsns.length(); j++) {
                try {
                    JSONObject lesson_obj = nyearlsns.getJSONObject(j);
                    lesson_obj.put("selected", false);
                    // These flags are never reset in this class, so every later single load
                    // applies the same preselection.
                    if (isNewView || hasDate) {
                        if (leaveLesson != null && !leaveLesson.isEmpty()) {
                            String lsn = lesson_obj.has("clscode") ? lesson_obj.getString("clscode"):"";
                            if (lsn.equals(leaveLesson)) lesson_obj.put("selected", true);
                        }
                        else {
                            if (leaveAbsorders != null && !leaveAbsorders.isEmpty()) {
                                int order = lesson_obj.optInt("absorder");
                                for (String str: leaveAbsorders.split(",")) {
                                    if (String.valueOf(order).equals(str)) {
                                        lesson_obj.put("selected", true);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    lessonList.add(lesson_obj);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            AppLog.log(tag, "lessonList = " + lessonList);
        }
        lessonMap.put(date, lessonList);

        // -1 appends a row; any other position replaces the row whose date the user re-picked.
        if (position == -1) dateList.add(obj);
        else dateList.set(position, obj);

        //order
        Collections.sort(dateList, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject u1, JSONObject u2) {
                String str1 = u1.optString("date");
                String str2 = u2.optString("date");
                return str1.compareTo(str2);
            }
        });
        dateAdapter.notifyDataSetChanged();

        // After a date loads, the view scrolls to the screen height.
        scrollView.scrollTo(0, SchoolApp.getInstance().getScreenHeight());

        // Advances selectedDate only when this date is later, so the next added row follows the
        // newest date.
        if (DateTools.isBefore(selectedDate, date))
            selectedDate = date;

    }

    /**
     * Password entry for a parent's signature. The check fires when the input reaches four
     * characters. A match submits and closes the dialog. A mismatch shows a toast and clears the
     * input, which fires the watcher again at length 0 without effect.
     */
    private void showPasswordDialog() {
        final View dialogView = LayoutInflater.from(this)
                .inflate(R.layout.dialog_password, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setView(dialogView);
        TextView confirmBtn = dialogView.findViewById(R.id.titleText);
        PwdInputView pwdInputView = dialogView.findViewById(R.id.pwd_input_view);
        TextView cancelBtn = dialogView.findViewById(R.id.cancelBtn);
        confirmBtn.setText("輸入密碼");
        pwdInputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence inputText, int start, int before, int count) {
                AppLog.log(tag, "count = " + count);
                if (inputText.length() == 4) {
                    if (passValue.equals(inputText.toString())) {
                        try {
                            submitLeave();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        dialog.dismiss();
                    }
                    else {
                        Toast.makeText(StdLeaveApplyActivity.this, "密碼錯誤", Toast.LENGTH_LONG).show();
                        pwdInputView.setText("");
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
        pwdInputView.requestFocus();
        // The keyboard is requested 200 ms after the dialog shows, once the field is attached and
        // has focus.
        pwdInputView.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(pwdInputView, 0);
            }
        }, 200);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // This branch uses cameraFile and only acts on RESULT_OK with a stored file. Orientation
        // is fixed before the path is kept and previewed, and tapping the preview opens the image
        // full screen.
        if (requestCode == 9981) { //拍照
            try {
                if (resultCode == RESULT_OK && cameraFile != null) {
                    imagePicker.fixOrientation(cameraFile);
                    picPath = cameraFile.getAbsolutePath();
                    uploadButton.setVisibility(View.GONE);
                    picLayout.setVisibility(View.VISIBLE);
                    Glide.with(this).load(picPath).into(picImage);
                    picText.setText(cameraFile.getName());
                    picImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            new FullScreenPicDialog(StdLeaveApplyActivity.this, picPath).show();
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 9973) { //挑選圖片
            // A cancelled pick returns no data and is ignored. Otherwise the content URI is
            // resolved to a file path, which is used only if the file exists; if not, an error
            // dialog appears.
            if (data == null) return;
            try {
                String StrPicFile = FilePicker.getPath(this, data.getData());
                File file = new File(StrPicFile);
                if (file.exists()) {
                    picPath = file.getAbsolutePath();
                    uploadButton.setVisibility(View.GONE);
                    picLayout.setVisibility(View.VISIBLE);
                    Glide.with(this).load(picPath).into(picImage);
                    picText.setText(file.getName());
                    picImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            new FullScreenPicDialog(StdLeaveApplyActivity.this, picPath).show();
                        }
                    });
                } else {
                    new AlertDialog.Builder(StdLeaveApplyActivity.this)
                            .setTitle("錯誤")
                            .setMessage("找不到檔案")
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // For this request code, reloads the signature preferences and rebuilds the biometric
            // prompt.
            if (requestCode == 1122) { //FP
                initBiometric();
            }
        }
    }

    /**
     * Registers with the app session before loading the layout. session must be set before
     * initData, because the requests and listeners read it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = SchoolApp.getInstance();
        session.registerActivity(this);
        setContentView(R.layout.models_absent_std_leave_apply);
        initData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press, not key repeats, finishes the screen and consumes the event;
        // everything else gets default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Renders the rows of dateList. Each row shows the formatted date with its weekday, a button
     * to re-pick the date, a select-all box, lesson tags from lessonMap and a delete button. It
     * reads the activity's lists directly, so any change to them needs a notify call.
     */
    class DateListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;

        public DateListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return dateList.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            final DateViewHolder dateHolder = (DateViewHolder) holder;

            final JSONObject d_obj = dateList.get(position);
            String isClass = d_obj.optString("isclass");
            final String date = d_obj.optString("date");
            String sdate = DateTools.formatWithPattern(date, true, "7");

            String day = DateTools.weekdayLabel(date);
            final String text = String.format("%s%s", sdate, day);
            boolean isAllCheck = d_obj.optBoolean("allcheck");
            // The listener is cleared before setting the checked state; otherwise a recycled
            // holder's old listener would fire and rewrite another date's lesson flags. Rows from
            // single loads have no allcheck key and start unchecked.
            dateHolder.selectAllCheck.setOnCheckedChangeListener(null);
            dateHolder.selectAllCheck.setChecked(isAllCheck);

            // Opens the picker on the row's current day and requests the picked date for this
            // row's position. The row changes only when the reply arrives.
            dateHolder.dateBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Date d = sdfInput.parse(date);
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(d);
                        new DatePickerDialog(StdLeaveApplyActivity.this,
                                (datePicker, year1, month1, day1) -> {
                                    String year = String.valueOf(year1);
                                    String month = String.valueOf(month1 + 1);
                                    String day = String.valueOf(day1);
                                    if (month1 < 9) month = "0" + month;
                                    if (day1 < 10) day = "0" + day;

                                    String strDate = year + month + day;
                                    String sdate = DateTools.formatWithPattern(strDate, true, "7");
                                    String wday = DateTools.weekdayLabel(strDate);
                                    final String newText = String.format("%s%s", sdate, wday);

                                    requestCalendar(position, strDate);
                                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                                calendar.get(Calendar.DAY_OF_MONTH)).show();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            });

            // Sets every lesson of this date to the box's state, and stores the state as allcheck
            // so that rebinding shows it again.
            dateHolder.selectAllCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isAllCheck) {
                    ArrayList<JSONObject> lessonList = lessonMap.get(date);
                    for (int i = 0; i < lessonList.size(); i++) {
                        JSONObject obj = lessonList.get(i);
                        try {
                            obj.put("selected", isAllCheck);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    dateHolder.lessonFlow.getAdapter().notifyDataChanged();

                    try {
                        d_obj.put("allcheck", isAllCheck);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            dateHolder.dateText.setText(text);

            ArrayList<JSONObject> lessonList = lessonMap.get(date);
            // Non-class days show the holiday name followed by 不上課, or the row's date text when no
            // holiday name is given.
            if (isClass.equals("1")) {
                dateHolder.isClassText.setVisibility(View.GONE);
            } else {
                String holiday = d_obj.optString("holiday");
                String strHoliday = "";
                strHoliday = holiday.concat("不上課");

                if (holiday.isEmpty()) strHoliday = text.concat("不上課");
                dateHolder.isClassText.setVisibility(View.VISIBLE);
                dateHolder.isClassText.setText(strHoliday);
            }
            // A tap flips only that lesson's flag, so unlike leave types, several lessons can be
            // selected at once.
            dateHolder.lessonFlow.setAdapter(new com.zhy.view.flowlayout.TagAdapter<JSONObject>(lessonList) {
                @Override
                public void onSelected(int lessonPosition, View view) {
                    super.onSelected(lessonPosition, view);
                    try {
                        ArrayList<JSONObject> lessonList = lessonMap.get(date);
                        JSONObject obj = lessonList.get(lessonPosition);
                        boolean selected = !obj.optBoolean("selected");
                        obj.put("selected", selected);
                        notifyDataChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public View getView(FlowLayout parent, int position, JSONObject obj) {
                    //Setup
                    View view = inflater.inflate(R.layout.models_absent_std_new_lib_item, parent, false);
                    LinearLayout layout = view.findViewById(R.id.layout);
                    ImageView iconImage = view.findViewById(R.id.icon);
                    AlleTextView itemText = view.findViewById(R.id.text);
                    try {
                        String label = "";
                        boolean selected = obj.has("selected") ? obj.getBoolean("selected") : false;
                        // Activity lessons show their class name with formatted start and end
                        // times, as in "name stime-etime"; other lessons show their "name".
                        boolean isAct = obj.has("lsn_type") ? obj.getString("lsn_type").equals("act"):false;
                        if (isAct) {
                            String name = obj.has("clsname") ? obj.getString("clsname"):"";
                            String stime = obj.has("stime") ? obj.getString("stime"):"";
                            String etime = obj.has("etime") ? obj.getString("etime"):"";
                            label = String.format("%s %s-%s", name, DateTools.formatTime(stime), DateTools.formatTime(etime));
                        }
                        else label = obj.has("name") ? obj.getString("name") : "";
                        itemText.setText(label);
                        if (selected) {
                            layout.setBackgroundResource(R.drawable.pub_btn_purple_press2);
                            itemText.setTextColor(Color.WHITE);
                            iconImage.setVisibility(View.VISIBLE);
                        } else {
                            layout.setBackgroundResource(R.drawable.pub_btn_white_press_3);
                            itemText.setTextColor(getResources().getColor(R.color.md_grey_500));
                            iconImage.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    return view;
                }
            });

            // Removes only the row; its lessonMap entry stays but is no longer submitted.
            // notifyDataSetChanged rebinds every row, so the positions captured by each row's
            // listeners are refreshed.
            dateHolder.delButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        dateList.remove(position);
                        notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_std_leave_list_apply_item, parent, false);
            return new DateViewHolder(view);
        }

        /**
         * Caches the row's views so binding does not repeat the lookups.
         */
        class DateViewHolder extends RecyclerView.ViewHolder {
            AlleTextView dateText, dateBtn, isClassText;
            TagFlowLayout lessonFlow;
            CheckBox selectAllCheck;
            ImageView delButton;

            DateViewHolder(View itemView) {
                super(itemView);
                dateText = itemView.findViewById(R.id.dateText);
                dateBtn = itemView.findViewById(R.id.dateBtn);
                lessonFlow = itemView.findViewById(R.id.lessonflowLayout);
                selectAllCheck = itemView.findViewById(R.id.selectAllCheckBox);
                isClassText = itemView.findViewById(R.id.isclassText);
                delButton = itemView.findViewById(R.id.delBtn);
            }
        }
    }
}
