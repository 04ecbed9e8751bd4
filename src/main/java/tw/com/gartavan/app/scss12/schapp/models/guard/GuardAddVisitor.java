/*
 * Runs the guard screen that records a new visitor or edits an existing one, gathering every
 * answer into the shared JSONObject para that is finally sent to the server. onCreate calls init,
 * which wires the views, reads the intent extras, builds the toolbar, listeners, NFC fragment and
 * reason tags, and in edit mode fills the form from para. Pickers, dialogs, camera or gallery
 * results, QR scans, keyboard-style scanner input and NFC callbacks each write their piece into
 * para. submit_data checks the form, uploads a new local photo first when there is one, and only
 * then calls newVistor; server replies for lookups, uploads and saves arrive in onSuccess or
 * onFailure. The SoundPool used for scan feedback exists only between onResume and onPause.
 */
package tw.com.gartavan.app.scss12.schapp.models.guard;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ParseException;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.aigestudio.wheelpicker.WheelPicker;
import com.bumptech.glide.Glide;
import com.zhy.view.flowlayout.TagFlowLayout;

import app.api.UploadService;
import app.api.GuardDataApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.CourseCache;
import app.data.DeptStore;
import app.data.PositionStore;
import app.data.TeacherCache;
import app.model.AccountData;
import app.model.BaseClassInfo;
import app.model.DeptInfo;
import app.model.PersonRecord;
import app.model.RoleInfo;

import nfc.NfcFragment;
import nfc.NfcListener;
import files.FilePicker;
import com.zhy.view.flowlayout.FlowLayout;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.FullScreenPicDialog;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;

public class GuardAddVisitor extends NetworkStatusActivity implements ApiCallback, ActionListener, NfcListener {
    /**
     * Characters typed by a hardware scanner build up here in dispatchKeyEvent until Enter
     * arrives; the whole string is then bound as the visitor card key and the buffer is emptied.
     */
    private String barcodeInput = "";
    /**
     * Created in onResume and released in onPause, so play calls in onActivityResult and
     * FeedbackRunnable rely on the activity having been resumed; id holds the sample handle
     * returned by load for that pool.
     */
    private SoundPool soundTool;
    private int id;
    private AccountData user;
    private SchoolApp session;
    /**
     * Set by the camera choice in showTakePicture and read back when the 9981 result arrives; a
     * null here at that point makes the result show a retry alert.
     */
    private File photoFile = null;
    /**
     * isModify selects updateReservation instead of newGuard on submit and enables setup_data at
     * start; isReservation keeps the add title on the toolbar and decides whether disableNoti is
     * sent.
     */
    private boolean isModify, isReservation;
    /**
     * The simple class name used as the log tag, taken after the last dot of the full name; for
     * example "a.b.GuardAddVisitor" gives "GuardAddVisitor".
     */
    private final String tag = this.getClass().getName().substring(
            this.getClass().getName().lastIndexOf(".") + 1);
    private ImageView photoImg;
    private EditText idnoEdit, phoneEdit, nameEdit, personCountEdit, carEdit;
    private AlleTextView personCountMaxText;
    private AlleTextView personCountMinText;
    private ImageTools imageTools;
    /**
     * Reason entries parsed from the "reason" extra; each is a JSONObject whose "reason" code and
     * "reason_name" label drive the tag list in setup_reason.
     */
    private JSONArray reasons = new JSONArray();
    /**
     * The request body shared by the whole screen: choices, text fields, photo path, card key and
     * temperature are all stored here, and the same object is passed to the lookup, new and update
     * calls.
     */
    private JSONObject para = new JSONObject();
    private List<DeptInfo> depts = new ArrayList<>();
    private List<PersonRecord> persons = new ArrayList<>();
    /**
     * The rows shown in the person dialog, in display order, so a dialog position indexes straight
     * into this list when a person is picked.
     */
    private List<JSONObject> laborInfos = new ArrayList<>();
    /**
     * Local or server paths of attached photos. The add button refuses new photos once one is
     * held, and each camera or gallery result replaces the list with a single entry.
     */
    private List<String> file_paths = new ArrayList<>();
    private LinearLayout layout, linear_add_pic, photo_linear, confirmLinear;
    private TagFlowLayout reasonLayout;
    private RelativeLayout photo_relative, deptRelative, personRelative, temperatureRelative;
    private AlleTextView deptText, personText, remindText, add_byText, temperatureText, tv_confirm;
    private FilePicker fileChooser;
    private ProgressDialog progressDialog;
    private FrameLayout fragmentView;
    private ImageView idnoImg, delete_photoImg;
    private LayoutInflater inflater;
    private CardView cardNfc;
    /**
     * Counts photo uploads still in flight; submit_data sets it to the number started and each
     * upload reply lowers it, and the save request goes out when it reaches zero.
     */
    private int filecount = 0;

    /**
     * Shows the NFC fragment only when the device has an adapter that is switched on; otherwise
     * the NFCfragment container is left as it is and cards can still be bound by QR or scanner.
     */
    private void init_nfc() {
        try {
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            if (nfcAdapter != null && nfcAdapter.isEnabled()) {
                fragmentView = findViewById(R.id.NFCfragment);
                show_nfc_fragment();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the form in a fixed order and stops at the first failure with an alert, so the user
     * sees one problem at a time. Reason, department and person must already be in para, since
     * only the pickers put them there.
     */
    private void submit_data() {
        try {
            String phone = phoneEdit.getText().toString();
            String idno = idnoEdit.getText().toString();
            String name = nameEdit.getText().toString();
            String car = carEdit.getText().toString();
            String visitor_count = personCountEdit.getText().toString();

            if (!para.has("reason")) {
                show_alert("提示", "請選擇事由");
                return;
            }
            // The reason code "06" makes the ID number required even when a phone number is given,
            // which the general phone-or-ID check below would otherwise accept.
            if (para.optString("reason").equals("06") && idno.equals("")) {
                show_alert("提示", "事由為「租借場地」時，身分證字號為必填欄位");
                return;
            }
            if (!para.has("interview_dept_name") || !para.has("interview_dept_id")) {
                show_alert("提示", "請選擇單位");
                return;
            }
            if (!para.has("interview_name") || !para.has("interview_idno")) {
                show_alert("提示", "請選擇人員");
                return;
            }
            if (phone.equals("") && idno.equals("")) {
                show_alert("提示", "請輸入手機號碼或身分證字號");
                return;
            }
            // Both numbers may be empty one at a time, but a non-empty value must be exactly 10
            // characters; for example a 9-character phone is refused while an empty phone with a
            // 10-character ID passes.
            if (phone.length() != 0 && phone.length() != 10) {
                show_alert("提示", "請輸入完整手機號碼");
                return;
            }
            if (idno.length() != 0 && idno.length() != 10) {
                show_alert("提示", "請輸入完整身分證字號");
                return;
            }

            // A count of "0" is refused as well as an empty field, since the focus listener turns
            // an empty or negative entry into "0".
            if (visitor_count.equals("") || visitor_count.equals("0")) {
                show_alert("提示", "請選擇來訪人數");
                return;
            }

            // A card key is required only while the card view is visible; when the intent marks a
            // rest-time visit the card view is hidden and this check is skipped.
            if (!para.has("rfid_key16") && cardNfc.getVisibility() == View.VISIBLE) {
                show_alert("提示", "請綁定訪客卡\n" + GuardActivity.getNfcHint());
                return;
            }

            // The text fields are copied into para only after every check passes, so a failed
            // attempt leaves para holding the values of the last successful fill.
            para.put("phone", phone);
            para.put("idno", idno);
            para.put("name", name);
            para.put("car", car);
            para.put("visitor_count", visitor_count);
            para.put("classify", "00");

            AppLog.d(tag, "para = " + para);

            // Nothing is sent until the user confirms. Paths already on the server go straight
            // into "file", and each local path is uploaded with a 1-based index; with no uploads
            // started the save is sent at once, otherwise onSuccess sends it after the last upload
            // reply.
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle("提示");
            adb.setMessage(isModify ? "確定編輯訪客？" : "確定新增訪客？");
            adb.setCancelable(false);
            adb.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Clears "file" and the counter before each attempt, so a repeated confirm
                        // does not reuse a path or count from an earlier try. In edit mode, a server
                        // file whose preview is still shown and that no new photo replaces is kept.
                        if (!isModify || !file_paths.isEmpty() || photo_relative.getVisibility() != View.VISIBLE) {
                            para.put("file", "");
                        }
                        filecount = 0;
                        for (int i = 0; i < file_paths.size(); i++) {
                            String para_file = para.getString("file");
                            String file_path = file_paths.get(i);
                            AppLog.d(tag, String.format("para_file = %s, file_path = %s", para_file, file_path));
                            // A path under /central/webapi/ is already a server path, as produced
                            // by the upload reply handling, so it is stored without another
                            // upload.
                            if (file_path.startsWith("/central/webapi/")) {
                                para.put("file", file_path);
                            } else {
                                upload_file(file_path, i + 1);
                                filecount++;
                            }
                        }

                        if (filecount == 0) {
                            newVistor();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            adb.setNegativeButton("取消", null);
            adb.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the launch extras. It touches cardNfc and photo_linear, so it must run after
     * view_init; isModify and isReservation are set here before the toolbar and setup_data read
     * them.
     */
    private void get_data() {
        Intent intent = getIntent();
        String data = intent.getStringExtra("reason");
        String tag_id = (intent.hasExtra("rfid_key16")) ? intent.getStringExtra("rfid_key16") : "";
        String object = (intent.hasExtra("object")) ? intent.getStringExtra("object") : "";
        isModify = intent.getBooleanExtra("edit_mode", false);
        isReservation = intent.getBooleanExtra("reservation", false);
        boolean isResttime = intent.getBooleanExtra("fromRest", false);
        AppLog.d(tag, "data = " + data + "rfid_key16 = " + tag_id);
        try {
            // A missing or malformed "reason" extra throws here, and the catch skips the rest of
            // this block, leaving para without the passed card key or object.
            reasons = new JSONArray(data);
            if (!tag_id.equals("")) {
                para.put("rfid_key16", tag_id);
            }
            if (!object.equals("")) {
                // When a pending record is passed, it replaces para as a whole, so keys put into
                // the earlier object are not carried over.
                para = new JSONObject(object);
                AppLog.d(tag, "待審資料：" + para);
            }
            // A visit coming from rest time hides both the card binding and the photo area;
            // set_tag_id and submit_data check the card view's visibility and skip binding for it.
            if (isResttime) {
                cardNfc.setVisibility(View.GONE);
                photo_linear.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the staff of one department: role position IDs for that department are joined into a
     * quoted, comma-separated list and passed to the teacher cache. For example, position IDs A
     * and B give "'A','B'" after the trailing comma is cut; with no match an empty string is
     * passed.
     */
    private void get_staff(String deptid) {
        List<RoleInfo> rolesAll = PositionStore.getInstance(this).getAll();

        StringBuilder idnosb = new StringBuilder();
        for (int i = 0; i < rolesAll.size(); i++) {
            RoleInfo role = rolesAll.get(i);
            if (role.getDeptId().equals(deptid)) {
                idnosb.append("'").append(role.getPosId()).append("',");
            }
        }
        String idnos = idnosb.toString();
        if (!idnos.equals("")) {
            idnos = idnos.substring(0, idnos.length() - 1);
        }

        persons = TeacherCache.getInstance(this).getTeachersByKeysUnsorted(idnos, user.getSchno());
    }

    /**
     * Binds a card key from NFC, QR or scanner input. It does nothing while the card view is gone,
     * so hidden-card visits never gain a key.
     */
    private void set_tag_id(String rfid_key) {
        if (cardNfc.getVisibility() == View.GONE)
            return;

        try {
            para.put("rfid_key16", rfid_key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        remindText.setText("已成功綁定數位證");
    }

    /**
     * Shared by the phone and ID fields: as soon as either reaches 10 characters a visitor lookup
     * is sent with that text as the keyword, so the form can be filled from an earlier visit.
     */
    private TextWatcher get_watcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String phone = s.toString();
                if (phone.length() == 10) {
                    getVistor_search(phone);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
    }

    /**
     * Copies para into the form. Phone and ID are only rewritten when they differ from the field
     * text, because setting them fires the text watcher, and a lookup reply calls this method
     * again, which would otherwise start another lookup. Blank values never overwrite a field.
     */
    private void setup_data() {
        if (!idnoEdit.getText().toString().equals(para.optString("idno")) &&
                !StringUtil.isBlank(para.optString("idno"))) {
            idnoEdit.setText(para.optString("idno"));
        }
        if (!phoneEdit.getText().toString().equals(para.optString("phone")) &&
                !StringUtil.isBlank(para.optString("phone"))) {
            phoneEdit.setText(para.optString("phone"));
        }
        if (!StringUtil.isBlank(para.optString("interview_dept_name"))) {
            deptText.setText(para.optString("interview_dept_name")); // interview_dept_name
        }
        if (!StringUtil.isBlank(para.optString("interview_name"))) {
            personText.setText(para.optString("interview_name")); // interview_name
        }
        if (!StringUtil.isBlank(para.optString("name"))) {
            nameEdit.setText(para.optString("name")); // name
        }
        if (!StringUtil.isBlank(para.optString("visitor_count"))) {
            personCountEdit.setText(para.optString("visitor_count")); // visitor_count
        }
        if (!StringUtil.isBlank(para.optString("car"))) {
            carEdit.setText(para.optString("car")); // car
        }
        if (!StringUtil.isBlank(para.optString("temperature"))) {
            temperatureText.setText(para.optString("temperature")); // temperature
        }
        String file = para.optString("file"); // file
        // A saved photo switches the form from the add button to the preview, the same switch
        // checkFilePath makes for a new local file.
        if (!StringUtil.isBlank(file)) {
            photo_relative.setVisibility(View.VISIBLE);
            linear_add_pic.setVisibility(View.GONE);
            // The photo bounds are one fifth of the screen width and height. For
            // example, a width of 100 gives 20.
            int maxWidth = session.getScreenWidth() / 5;
            int maxHeight = session.getScreenHeight() / 5;
            photoImg.setMaxWidth(maxWidth);
            photoImg.setMaxHeight(maxHeight);

            // A server file path is loaded with the server base URL prepended. Local files are
            // loaded from disk instead, in checkFilePath.
            Glide.with(this)
                    .load(session.getTargetUrlBase() + file)
                    .into(photoImg);
        }
    }

    /**
     * Order matters: session and user are needed by view_init, get_data must come after view_init
     * and before the toolbar and reason tags, and setup_data runs last so every view and para are
     * ready.
     */
    private void init() {
        session = SchoolApp.getInstance();
        user = AccountRepository.getInstance(this).getAccount();
        fileChooser = new FilePicker(this);
        imageTools = new ImageTools(this);
        progressDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);
        depts = DeptStore.getInstance(this).getEnabled();

        view_init();
        get_data();

        setup_model_toolbar();
        setup_listener();
        init_nfc();
        setup_reason();

        if (isModify) {
            setup_data();
        }
    }

    /**
     * Opens a two-wheel picker for body temperature: the left wheel gives whole degrees 34 to 43
     * and the centre wheel one decimal digit, so the result ranges from "34.0" to "43.9".
     */
    private void changeTemperature() {
        final String[] check_num = { "34", "35", "36", "37", "38", "39", "40", "41", "42", "43" };
        final String[] float_num = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };
        View mDialog = LayoutInflater.from(this).inflate(R.layout.dialog_wheel_picker, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(mDialog);
        final AlertDialog alertDialog = builder.create();

        AlleTextView positiveBtn = (AlleTextView) mDialog.findViewById(R.id.positiveBtn);
        AlleTextView negativeBtn = (AlleTextView) mDialog.findViewById(R.id.negativeBtn);

        List<String> data_left = new ArrayList<String>(Arrays.asList(check_num));
        List<String> data_mid = new ArrayList<String>(Arrays.asList(float_num));

        final WheelPicker wheel_left = (WheelPicker)mDialog.findViewById(R.id.main_wheel_left);
        final WheelPicker wheel_center = (WheelPicker)mDialog.findViewById(R.id.main_wheel_center);

        wheel_left.setData(data_left);
        wheel_center.setData(data_mid);

        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The wheel positions index the same arrays used to fill the wheels; for
                    // example positions 3 and 6 give "37" + "." + "6" = "37.6", which is shown and
                    // stored as a string.
                    String t = check_num[wheel_left.getCurrentItemPosition()] + "." + float_num[wheel_center.getCurrentItemPosition()];
                    temperatureText.setText(t);
                    para.put("temperature", t);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                alertDialog.dismiss();
            }
        });

        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Lets the user choose camera or gallery. The camera path keeps the returned file in photoFile
     * so the later result can find it; the gallery result carries its own path in the returned
     * intent.
     */
    private void showTakePicture() {
        final CharSequence[] items = { "相機", "圖片庫" };

        AlertDialog.Builder builder = new AlertDialog.Builder(GuardAddVisitor.this);
        builder.setTitle("請選擇照片來源");
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();

                switch (item) {
                    case 0:
                        photoFile = imageTools.captureImage();
                        break;
                    case 1:
                        fileChooser.pickFile("image/*");
                        break;
                }
            }
        });
        builder.setNeutralButton("取消", null);
        builder.show();
    }

    /**
     * Looks up every view used elsewhere; any later method that touches these fields must run
     * after this. The remind text shows either the bound-card message or the NFC hint, based on
     * the rfid_key16 key in para at this point.
     */
    private void view_init() {
        layout = findViewById(R.id.layout);
        personCountMaxText = findViewById(R.id.person_count_maxText);
        personCountMinText = findViewById(R.id.person_count_minText);

        linear_add_pic = findViewById(R.id.linear_add_pic);
        photo_linear = findViewById(R.id.linear_photo);

        phoneEdit = findViewById(R.id.phoneEdit);
        idnoEdit = findViewById(R.id.idnoEdit);
        carEdit = findViewById(R.id.carEdit);
        nameEdit = findViewById(R.id.nameEdit);
        personCountEdit = findViewById(R.id.person_countEdit);

        reasonLayout = findViewById(R.id.reasonFlowLayout);
        deptRelative = findViewById(R.id.deptRelative);
        personRelative = findViewById(R.id.personRelative);
        confirmLinear = findViewById(R.id.confirmLinear);

        deptText = findViewById(R.id.deptText);
        personText = findViewById(R.id.personText);
        remindText = findViewById(R.id.remindText);

        photo_relative = findViewById(R.id.photoRelative);
        photoImg = findViewById(R.id.photoImg);
        delete_photoImg = findViewById(R.id.delete_photoImg);
        add_byText = findViewById(R.id.add_byText);
        idnoImg = findViewById(R.id.idnoImg);

        cardNfc = findViewById(R.id.card_nfc);

        temperatureRelative = findViewById(R.id.temperatureRelative);
        temperatureText = findViewById(R.id.temperatureText);

        tv_confirm = findViewById(R.id.tv_confirm);

        if (para.has("rfid_key16")) {
            remindText.setText("已成功綁定數位證");
        } else {
            remindText.setText(GuardActivity.getNfcHint());
        }
        add_byText.setText("由 " + user.getName() + " 新增");
    }

    /**
     * One click listener serves every tappable view and branches on the view ID. Clicks are
     * ignored while the progress dialog is up, so a pending lookup, upload or save cannot be
     * overlapped by a new action.
     */
    private void setup_listener() {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (progressDialog.isShowing())
                    return;

                try {
                    String para_text = "";
                    String name, idno;
                    int init = 0;
                    String[] items;
                    switch (v.getId()) {
                        case R.id.deptRelative:
                            // The dialog items follow the order of depts, so the chosen position
                            // later indexes the same list in showChoiceDialog.
                            items = new String[depts.size()];

                            for (int i = 0; i < depts.size(); i++)
                                items[i] = depts.get(i).getName();

                            showChoiceDialog("選擇單位", "dept", items);
                            break;
                        case R.id.personRelative:
                            // Rebuilt on every open from the current department's staff. A person
                            // whose teacher ID matches a class in the course cache is shown as
                            // that class's homeroom teacher; anyone else is shown with the
                            // position name.
                            laborInfos = new ArrayList<>();
                            for (int i = 0; i < persons.size(); i++) {
                                JSONObject person = new JSONObject();
                                PersonRecord record = persons.get(i);
                                int classid = record.getTeaId();
                                String pos_name = PositionStore.getInstance(GuardAddVisitor.this)
                                        .getPosName(record.getPosId());

                                BaseClassInfo classInfo = CourseCache.getInstance(GuardAddVisitor.this).findById(classid);
                                String classid_text = "";
                                String classname = "";
                                if (classInfo != null) {
                                    classid_text = classInfo.getClassId();
                                    classname = classInfo.getClassName();
                                }
                                try {
                                    name = record.getName();
                                    idno = record.getIdno();
                                    person.put("name", name);
                                    person.put("idno", idno);
                                    if (StringUtil.isBlank(classname)) {
                                        person.put("pos_name", pos_name);
                                        person.put("isClassTeacher", false);
                                    } else {
                                        person.put("classid", classid_text);
                                        person.put("classname", classname);
                                        person.put("pos_name", classname + "導師");
                                        person.put("isClassTeacher", true);
                                    }
                                    laborInfos.add(person);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            // 單位名稱含處室名稱時不排序
                            boolean is_sort = true;
                            // Departments whose name contains one of these office names keep the
                            // cache order; all others are sorted by the comparator below.
                            String[] postList = new String[] { "教務", "學務", "總務", "輔導", "人事", "會計", "圖書" };
                            String title = para.optString("interview_dept_name");
                            for (String s : postList) {
                                if (title.contains(s)) {
                                    is_sort = false;
                                    break;
                                }
                            }

                            if (is_sort) {
                                Collections.sort(laborInfos, new Comparator<JSONObject>() {
                                    @Override
                                    public int compare(JSONObject o1, JSONObject o2) {
                                        // Class teachers come first and are ordered by class ID.
                                        // Everyone else is ordered by position name in descending
                                        // order. Ties on the position name fall back to the first
                                        // character of the name (an empty name sorts first),
                                        // compared with a Taiwan collator. Results are reduced to
                                        // -1, 0 or 1.
                                        boolean teacher1 = o1.optBoolean("isClassTeacher", false);
                                        boolean teacher2 = o2.optBoolean("isClassTeacher", false);
                                        if (teacher1 != teacher2) {
                                            return teacher1 ? -1 : 1;
                                        }
                                        if (teacher1) {
                                            String classid1 = o1.optString("classid");
                                            String classid2 = o2.optString("classid");
                                            int result = classid1.compareTo(classid2);
                                            return result == 0 ? 0 : (result > 0 ? 1 : -1);
                                        }
                                        String name1 = o1.optString("pos_name");
                                        String name2 = o2.optString("pos_name");

                                        int result = name1.compareTo(name2);
                                        if (result == 0) {
                                            Collator instance = Collator.getInstance(Locale.TAIWAN);
                                            name1 = o1.optString("name");
                                            name2 = o2.optString("name");
                                            name1 = name1.substring(0, Math.min(1, name1.length()));
                                            name2 = name2.substring(0, Math.min(1, name2.length()));
                                            result = instance.compare(name1, name2);
                                            if (result == 0) {
                                                return 0;
                                            } else {
                                                return result > 0 ? 1 : -1;
                                            }
                                        }
                                        return result > 0 ? -1 : 1;
                                    }
                                });
                            }

                            // Each item reads "position name" then "name", separated by a space,
                            // for example "1A導師 Lee" for a class teacher.
                            items = new String[laborInfos.size()];
                            for (int i = 0; i < laborInfos.size(); i++) {
                                JSONObject per = laborInfos.get(i);
                                items[i] = per.optString("pos_name") + " " + per.optString("name");
                            }

                            showChoiceDialog("選擇人員", "person", items);
                            break;
                        case R.id.person_count_maxText:
                            // Plus and minus treat an empty field as 0; plus from "3" gives "4",
                            // and minus stops at 0 so the count never goes negative from the
                            // buttons.
                            para_text = personCountEdit.getText().toString();
                            init = Integer.parseInt(para_text.equals("") ? "0" : para_text);
                            personCountEdit.setText(String.valueOf(init + 1));
                            break;
                        case R.id.person_count_minText:
                            para_text = personCountEdit.getText().toString();
                            init = Integer.parseInt(para_text.equals("") ? "0" : para_text);
                            if (init > 0)
                                personCountEdit.setText(String.valueOf(init - 1));
                            break;
                        case R.id.linear_add_pic:
                            // Only one photo is allowed; a second one needs the current photo
                            // deleted first.
                            if (file_paths.size() >= 1) {
                                Toast.makeText(GuardAddVisitor.this, "已達附檔上限", Toast.LENGTH_SHORT).show();
                                break;
                            }
                            showTakePicture();
                            break;
                        case R.id.confirmLinear:
                            submit_data();
                            break;
                        case R.id.photoImg:
                            // In edit mode the preview may show the server file, which is not in
                            // the path list.
                            FullScreenPicDialog dialog = new FullScreenPicDialog(GuardAddVisitor.this,
                                    file_paths.isEmpty() ? session.getTargetUrlBase() + para.optString("file") : file_paths.get(0));
                            dialog.show();
                            break;
                        // Deleting hides the preview and shows the add button again. An empty path
                        // list then makes submit_data clear "file" in edit mode too, because the
                        // preview is no longer visible.
                        case R.id.delete_photoImg:
                            AlertDialog.Builder adb = new AlertDialog.Builder(GuardAddVisitor.this);
                            adb.setTitle("確定刪除附檔?");
                            adb.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // 編輯模式下載入的伺服器附檔不在清單中
                                    if (!file_paths.isEmpty()) {
                                        file_paths.remove(0);
                                    }
                                    photo_relative.setVisibility(View.GONE);
                                    linear_add_pic.setVisibility(View.VISIBLE);
                                }
                            });
                            adb.setNegativeButton("取消", null);
                            AlertDialog ad = adb.create();
                            ad.show();
                            break;
                        // With camera permission the scanner opens with request code 200, whose
                        // result fills the ID field; without it only the permission request is
                        // made and the user must tap again.
                        case R.id.idnoImg:
                            if (ContextCompat.checkSelfPermission(GuardAddVisitor.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                                Intent intent = new Intent();
                                intent.setClass(GuardAddVisitor.this, QRCodeScannerView.class);
                                intent.putExtra("requestCode", 200);
                                GuardAddVisitor.this.startActivityForResult(intent, 200);
                            } else {
                                ActivityCompat.requestPermissions(GuardAddVisitor.this, new String[] { Manifest.permission.CAMERA }, 100);
                            }
                            break;
                        case R.id.temperatureRelative:
                            changeTemperature();
                            break;
                        // Same scanner as the ID button but with request code 100, whose result is
                        // bound as the visitor card key.
                        case R.id.card_nfc:
                            if (ContextCompat.checkSelfPermission(GuardAddVisitor.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                                Intent intent = new Intent();
                                intent.setClass(GuardAddVisitor.this, QRCodeScannerView.class);
                                intent.putExtra("requestCode", 100);
                                GuardAddVisitor.this.startActivityForResult(intent, 100);
                            } else {
                                ActivityCompat.requestPermissions(GuardAddVisitor.this, new String[] { Manifest.permission.CAMERA }, 100);
                            }
                            break;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

        };

        deptRelative.setOnClickListener(onClickListener);
        personRelative.setOnClickListener(onClickListener);
        personCountMaxText.setOnClickListener(onClickListener);
        personCountMinText.setOnClickListener(onClickListener);
        linear_add_pic.setOnClickListener(onClickListener);
        confirmLinear.setOnClickListener(onClickListener);

        cardNfc.setOnClickListener(onClickListener);

        photoImg.setOnClickListener(onClickListener);
        delete_photoImg.setOnClickListener(onClickListener);
        idnoImg.setOnClickListener(onClickListener);
        temperatureRelative.setOnClickListener(onClickListener);

        // Focusing the count field empties it for fresh typing; leaving it empty or with a minus
        // sign resets it to "0", which submit_data still refuses.
        personCountEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    personCountEdit.setText("");
                } else {
                    String _count = personCountEdit.getText().toString();
                    if (_count.equals("") || _count.contains("-")) {
                        personCountEdit.setText("0");
                    }
                }
            }
        });

        phoneEdit.addTextChangedListener(get_watcher());
        idnoEdit.addTextChangedListener(get_watcher());
    }

    /**
     * Puts an NfcFragment, with this activity as its listener, into the NFCfragment container;
     * scanned cards come back through onBarcodeScanned. State loss is allowed so the commit does
     * not throw after the state is saved.
     */
    private void show_nfc_fragment() {
        FragmentTransaction transaction;
        try {
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            if (nfcAdapter.isEnabled()) {
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.NFCfragment, new NfcFragment(this));
                transaction.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a newly chosen local photo using the same one-fifth-of-screen bounds as setup_data.
     * The image is only loaded when the file exists, but the preview area is switched on either
     * way.
     */
    private void checkFilePath(String file_path) {
        AppLog.d(tag, "file_path_list = " + file_paths);
        photo_relative.setVisibility(View.VISIBLE);
        linear_add_pic.setVisibility(View.GONE);

        int maxWidth = session.getScreenWidth();
        maxWidth /= 5;
        int maxHeight = session.getScreenHeight();
        maxHeight /= 5;
        photoImg.setMaxWidth(maxWidth);
        photoImg.setMaxHeight(maxHeight);

        File yourFile = new File(file_path);
        if (yourFile.exists()) {
            Glide.with(this)
                    .load(yourFile.getAbsolutePath())
                    .into(photoImg);
        }
    }

    /**
     * Builds one tag per reason entry. getView highlights the tag whose code equals para's reason,
     * and onSelected stores the new code and redraws all tags, so exactly the chosen one appears
     * selected.
     */
    private void setup_reason() {
        final List<JSONObject> reason_list = new ArrayList<JSONObject>();
        for (int i = 0; i < reasons.length(); i++) {
            reason_list.add(reasons.optJSONObject(i));
        }

        reasonLayout.setAdapter(new com.zhy.view.flowlayout.TagAdapter<JSONObject>(reason_list) {
            @Override
            public View getView(FlowLayout parent, int position, JSONObject s) {
                View view = inflater.inflate(R.layout.activity_guard_item, parent, false);
                LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout);
                ImageView imageView = (ImageView) view.findViewById(R.id.img);
                AlleTextView titleText = (AlleTextView) view.findViewById(com.youth.banner.R.id.text);
                String reason_name = s.has("reason_name")?s.optString("reason_name"):"";
                String reason = s.has("reason")?s.optString("reason"):"";

                String s_reason = para.has("reason") ? para.optString("reason") : "";
                titleText.setText(reason_name);

                if (s_reason.equals(reason)) {
                    titleText.setTextColor(Color.parseColor("#ffffff"));
                    imageView.setVisibility(View.VISIBLE);
                    layout.setBackgroundResource(R.drawable.pub_btn_green_stroke);
                } else {
                    titleText.setTextColor(Color.parseColor("#a8a8a8"));
                    imageView.setVisibility(View.GONE);
                    layout.setBackgroundResource(R.drawable.pub_btn_grey_stroke4);
                }

                return view;
            }

            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);
                try {
                    para.put("reason", reason_list.get(position).optString("reason"));
                    notifyDataChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The title switches to edit wording only for an edit that is not a reservation; a reservation
     * edit keeps the add title. An existing toolbar fragment is replaced rather than added a
     * second time.
     */
    private void setup_model_toolbar() {
        FragmentTransaction transaction;
        FragmentManager manager = getSupportFragmentManager();
        transaction = manager.beginTransaction();
        Fragment fragment = manager.findFragmentById(R.id.modeltopLayout);

        String title = "新增訪客";
        if (isModify && !isReservation) {
            title = "編輯訪客";
            tv_confirm.setText("確定修改");
        }

        if (fragment == null) {
            transaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            transaction.commitAllowingStateLoss();
        } else {
            transaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            transaction.commitAllowingStateLoss();
        }
    }

    private void show_alert(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /**
     * Handles the department and person pickers; the chosen position indexes depts or laborInfos,
     * which produced the items in the same order.
     */
    private void showChoiceDialog(String title, final String kind, final String[] wait_edit) {
        android.app.AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(title);
        alertDialog.setSingleChoiceItems(wait_edit, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                dialog.dismiss();

                try {
                    switch (kind) {
                        case "dept":
                            DeptInfo dept = depts.get(position);
                            String deptName = dept.getName();
                            String deptId = dept.getDeptId();
                            para.put("interview_dept_name", deptName);
                            para.put("interview_dept_id", deptId);
                            // A new department makes the earlier person invalid, so the person
                            // keys are removed, the label is reset and the staff list reloaded;
                            // submit_data then refuses until a person is picked again.
                            para.remove("interview_name"); // 切換單位時，移除預選人員
                            para.remove("interview_idno");
                            personText.setText("選擇人員");
                            deptText.setText(wait_edit[position]);
                            get_staff(deptId);
                            break;
                        case "person":
                            JSONObject person = laborInfos.get(position);
                            String name = person.optString("name");
                            String idno = person.optString("idno");
                            para.put("interview_name", name);
                            para.put("interview_idno", idno);
                            personText.setText(wait_edit[position]);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        alertDialog.setNegativeButton("取消", null);
        alertDialog.show();
    }

    /**
     * Cancelling the toolbar or pressing back closes the screen without saving.
     */
    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onConfirm() {
    }

    /**
     * Receives a card code off the UI thread and posts FeedbackRunnable to the UI thread, where it
     * vibrates, plays the card sound and binds the code through set_tag_id.
     */
    static class ScanRunnable implements Runnable {
        final String code;
        final GuardAddVisitor visitor;

        ScanRunnable(GuardAddVisitor visitor, String code) {
            this.visitor = visitor;
            this.code = code;
        }

        @Override
        public void run() {
            visitor.runOnUiThread(new FeedbackRunnable(this));
        }

        static class FeedbackRunnable implements Runnable {
            final ScanRunnable scanRunnable;

            FeedbackRunnable(ScanRunnable scanRunnable) {
                this.scanRunnable = scanRunnable;
            }

            @Override
            public void run() {
                ((Vibrator) scanRunnable.visitor.getApplication().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100L);
                scanRunnable.visitor.soundTool.play(scanRunnable.visitor.id, 15.0f, 15.0f, 1, 0, 1.0f);
                scanRunnable.visitor.set_tag_id(scanRunnable.code);
            }
        }
    }

    /**
     * Looks up an earlier visit by phone or ID number. The method name and keyword are written
     * into para itself, and the loading dialog stays up until onSuccess or onFailure dismisses it.
     */
    protected void getVistor_search(String phone) {
        try {
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
            para.put("method", "getVisitor");
            para.put("keyword", phone);
            GuardDataApi api = new GuardDataApi(this);
            api.fetchGuard(session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the final save: edit mode goes through updateReservation, otherwise a new record is
     * posted. Both are reached either directly from the confirm dialog or after the last photo
     * upload reply.
     */
    protected void newVistor() {
        if (isModify) {
            updateReservation();
        } else {
            try {
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();
                GuardDataApi api = new GuardDataApi(this);
                api.newGuard(session.getTargetUrlBase(), para, session.getAccessToken());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected void updateReservation() {
        try {
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
            para.put("method", "updateReserve");
            // Notifications are switched off for plain edits by adding disableNoti "1"; editing a
            // reservation leaves that key out.
            if (!isReservation)
                para.put("disableNoti", "1");
            GuardDataApi api = new GuardDataApi(this);
            api.setGuard(session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads one local photo with its index. The reply arrives in onSuccess under a name starting
     * with "uploadData", where the server path replaces the local one in para.
     */
    protected void upload_file(String file_path, int file_num) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            // Without a network the loading dialog is closed and a toast is shown, so the user can
            // confirm again once the network is back.
            if (session.isNetworkAvailable(this)) {
                UploadService uploader = new UploadService(this);
                JSONObject data = new JSONObject();
                data.put("file", file_path);

                uploader.uploadDataWithIndex(session.getTargetUrlBase(), data, session.getAccessToken(), file_path, file_num);
            } else {
                progressDialog.dismiss();
                Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes hardware input: back closes the screen, keys typed into a focused text field pass
     * through untouched, and other key-down events with a scan code are taken as scanner input.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // 按下返回鍵或取消
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return super.dispatchKeyEvent(event);
        }
        if (phoneEdit.hasFocus() || idnoEdit.hasFocus() || nameEdit.hasFocus() || personCountEdit.hasFocus() || carEdit.hasFocus()) {
            return super.dispatchKeyEvent(event);
        }

        // 掃描器輸入：累積字元，按下 Enter 時綁定卡號
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getScanCode() > 0) {
            // Enter ends a scan: the buffered characters are bound as the card key, the buffer is
            // emptied for the next card, and the device vibrates as feedback.
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                AppLog.d(tag, "barcode = " + barcodeInput);
                set_tag_id(barcodeInput);
                barcodeInput = "";
                ((Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100L);
            } else {
                AppLog.d("GuardAddVisitor", "dispatchKeyEvent: " + event);
                // Keys with no printable character give 0 and are skipped, so only real characters
                // reach the buffer.
                char c = (char) event.getUnicodeChar();
                if (c != 0)
                    barcodeInput += c;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Any touch hides the soft keyboard and moves focus to the root layout, which also makes the
     * count field lose focus and run its reset to "0".
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (getCurrentFocus() != null) {
            InputMethodManager mInput = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            mInput.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            layout.requestFocus();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onReset2() {
    }

    /**
     * Handles every successful reply, keyed by API name. Lookup replies merge known fields into
     * para and refresh the form, save replies close the screen or show the server message, and
     * upload replies count down and trigger the save.
     */
    @Override
    public void onSuccess(JSONArray para, String api_name, JSONObject extra) throws JSONException {
        AppLog.d(tag, "ApiName = " + api_name + " para = " + para + " extra = " + extra);
        String msg;
        switch (api_name) {
            case "getGuard":
                progressDialog.dismiss();
                // Only the first record of a lookup is used, and only keys it actually has
                // overwrite para, so fields the user already picked stay when the server omits
                // them. onChanged redraws the reason tags to mark the returned reason.
                if (para.length() > 0) {
                    JSONObject jsonObj = para.optJSONObject(0) == null ? new JSONObject() : para.optJSONObject(0);

                    if (jsonObj.has("classify")) // 類別
                        this.para.put("classify", jsonObj.optString("classify"));

                    if (jsonObj.has("name")) // 訪客姓名
                        this.para.put("name", jsonObj.optString("name"));

                    if (jsonObj.has("idno")) // 訪客身分證字號
                        this.para.put("idno", jsonObj.optString("idno"));

                    if (jsonObj.has("phone")) // 訪客電話
                        this.para.put("phone", jsonObj.optString("phone"));

                    if (jsonObj.has("car")) // 訪客車牌
                        this.para.put("car", jsonObj.optString("car"));

                    if (jsonObj.has("reason")) // 事由
                        this.para.put("reason", jsonObj.optString("reason"));

                    if (jsonObj.has("interview_idno")) // 人員身分證字號
                        this.para.put("interview_idno", jsonObj.optString("interview_idno"));

                    if (jsonObj.has("interview_name")) // 人員姓名
                        this.para.put("interview_name", jsonObj.optString("interview_name"));

                    if (jsonObj.has("interview_dept_id")) // 單位邏輯碼
                        this.para.put("interview_dept_id", jsonObj.optString("interview_dept_id"));

                    if (jsonObj.has("interview_dept_name")) // 單位名稱
                        this.para.put("interview_dept_name", jsonObj.optString("interview_dept_name"));

                    if (jsonObj.has("visitor_count")) // 來訪人數
                        this.para.put("visitor_count", jsonObj.optString("visitor_count"));

                    if (jsonObj.has("file")) // 檔案
                        this.para.put("file", jsonObj.optString("file"));

                    reasonLayout.onChanged();
                    setup_data();
                }
                break;
            case "setGuard":
            case "newGuard":
                progressDialog.dismiss();
                // A positive "value" in the first result means the save succeeded and the screen
                // closes; otherwise the server's "msg" from extra is shown, or an empty message
                // when it has none.
                if (para.optJSONObject(0).optInt("value") > 0) {
                    Toast.makeText(this, "新增成功", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    msg = extra.has("msg") ? extra.optString("msg") : "";
                    show_alert(getString(R.string.notice), msg);
                }
                break;
            default:
                // Upload reply names are split on "_" and matched by their first part; each reply
                // lowers filecount, and the save is sent once it reaches zero.
                if (api_name.split("_")[0].equals("uploadData")) {
                    filecount--;

                    if (para.length() > 0) {
                        JSONObject jsonObj = para.getJSONObject(0);
                        if (!jsonObj.isNull("file_list")) {
                            JSONArray filelist = jsonObj.getJSONArray("file_list");
                            if (filelist.length() > 0) {
                                JSONObject file = filelist.getJSONObject(0);
                                if (!file.isNull("filefullpath")) {
                                    this.para.getString("file");
                                    String file_path = file.getString("filefullpath");
                                    file_path = file_path.substring(file_path.indexOf("/central"));
                                    this.para.put("file", file_path);
                                }
                            }
                        }
                    }

                    if (filecount == 0) {
                        newVistor();
                    }
                }
                break;
        }
    }

    /**
     * Shows failures in an alert after closing the loading dialog. The message keeps only the text
     * after its first colon, so "Error: timeout" shows " timeout"; with no colon the whole message
     * is shown.
     */
    @Override
    public void onFailure(JSONObject response, String api_name) {
        try {
            progressDialog.dismiss();
            String msg;

            if (response.has("message")) {
                msg = response.getString("message");
            } else {
                msg = getString(R.string.unkoown_error);
            }
            msg = msg.substring(msg.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(msg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by the NFC fragment with a card code; a new thread hands it to ScanRunnable, which
     * finishes the work on the UI thread.
     */
    @Override
    public void onBarcodeScanned(String barcode) {
        new Thread(new ScanRunnable(this, barcode)).start();
    }

    /**
     * Request code 100 binds a scanned card key with a sound, 200 fills the ID field, 9981 takes
     * the photo in photoFile, and 9973 takes the picked file path. Both photo branches replace
     * file_paths with the single new path and show its preview.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String file_path;
        File file;
        if (requestCode == 100) {
            if (data != null) {
                soundTool.play(id, 15.0f, 15.0f, 1, 0, 1.0f);
                String qrcode = data.getStringExtra("scan_code");
                AppLog.d(tag, "qrcode = " + qrcode);
                set_tag_id(qrcode);
            }
        } else if (requestCode == 200) {
            if (data != null) {
                String barcode = data.getStringExtra("scan_code");
                AppLog.d(tag, "barcode = " + barcode);
                idnoEdit.setText(barcode);
            }
        } else if (requestCode == 9981 && resultCode == RESULT_OK) {
            if (photoFile != null) {
                AppLog.d(tag, SchoolApp.getInstance().getScreenWidth() + ", " + photoFile.getAbsolutePath());
                // The camera image's orientation is corrected before it is previewed or uploaded.
                imageTools.fixOrientation(photoFile);
                file_paths = new ArrayList<String>();
                file_paths.add(photoFile.getAbsolutePath());
                checkFilePath(photoFile.getAbsolutePath());
            } else {
                show_alert("錯誤", "請重新嘗試");
            }
        } else if (requestCode == 9973) {
            if (data != null) {
                file_path = FilePicker.getPath(this, data.getData());
                file = new File(file_path);
                if (file.exists()) {
                    AppLog.d(tag, "file exist!");
                    file_paths = new ArrayList<>();
                    file_paths.add(file_path);
                    checkFilePath(file_path);
                } else {
                    show_alert("錯誤", "找不到檔案");
                }
            }
        }
    }

    /**
     * Registers the activity with the app, sets the layout and runs init; the layout must be set
     * before init because view_init looks up its views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.activity_guard_add_visitor);
        init();
    }

    /**
     * The sound pool is released on every pause and rebuilt in onResume, so a paused screen holds
     * no sound resources.
     */
    @Override
    public void onPause() {
        super.onPause();
        soundTool.release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        soundTool = new SoundPool(3, AudioManager.STREAM_SYSTEM, 100);
        this.id = soundTool.load(this, R.raw.card, 1);
    }
}
