/*
 * Lets a user give points for one activity and one reason to a chosen set of students. At startup
 * the "data" and "reason" intent extras become JSON, and the reason fills a card and seeds the
 * point counter, which the plus and minus cards change one step at a time. Students come in from a
 * chooser screen as a list of ids, or one at a time through onBarcodeScanned, and each path keeps
 * selectedStudentList, the rows in linear_stdList and tv_StdCount in step. On send, after a
 * confirmation, givePoint runs straight away, or the photo is uploaded first and onSuccess hands
 * the server path to givePoint. mDialog is shown while a request runs and is dismissed in
 * onSuccess or onFailure, and the shared click listener ignores taps while it is showing.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.CourseCache;
import app.data.StudentStore;
import app.model.AccountData;
import app.model.StudentInfo;
import app.api.UploadService;
import app.api.IpointApi;
import app.base.NetworkStatusActivity;
import nfc.NfcListener;
import nfc.NfcFragment;
import files.FilePicker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;
import tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader;

/**
 * Passes itself into IpointApi and UploadService as the ApiCallback, and onSuccess tells the
 * replies apart by method name: the "manualGivePoint" name given to insertRecord, or names that
 * start with uploadData. It also passes itself into NfcFragment as the NfcListener.
 */
public class IpointGive2Activity extends NetworkStatusActivity
        implements ApiCallback, ActionListener, NfcListener {
    private SchoolApp mApp;
    private AccountData accountData;
    private ProgressDialog mDialog;
    private LayoutInflater mInflater;
    private AlleTextView tv_point, tv_nfc, tv_StdCount;
    private ImageView img_pic, img_delete;
    private FilePicker mFilePicker;
    private ImageTools mImageTools;
    private CardView cardview_less, cardview_plus, cardview_takepic, cardview_chooseStd;
    private EditText edit_memo;
    private LinearLayout linear_reason, linear_stdList, linear_send;
    private RelativeLayout relative_photo;
    /**
     * jsonData holds the activity: its uuid goes out as activity_uuid, and the whole object is
     * passed on to the chooser. jsonReason holds the chosen reason. getIntentData sets each one to
     * an empty object when its extra is blank, so optString then gives defaults.
     */
    private JSONObject jsonData, jsonReason;
    /**
     * A blank value means there is no photo. The gallery and camera results set it, img_delete
     * clears it, and sendToNext checks it to decide whether to upload before giving points.
     */
    private String picturePath;
    /**
     * Keeps only the text after the last dot of the full class name, so a name such as
     * a.b.IpointGive2Activity gives IpointGive2Activity.
     */
    private final String TAG = getClass().getName()
            .substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * Holds the file that captureImage returned when the camera was picked, so that the camera
     * branch of onActivityResult can read it back. It stays null until the camera is chosen.
     */
    private File tempFile = null;
    /**
     * Its order matches the rows in linear_stdList, and its size is what tv_StdCount shows. Each
     * add path checks contains first, so a student is listed once, going by StudentInfo equality.
     */
    private final List<StudentInfo> selectedStudentList = new ArrayList<>();

    /**
     * Swaps the take-photo card for the preview area. If the file does not exist, the preview is
     * still shown, but no image is loaded into img_pic.
     */
    private void showPic(String imagePath) {
        cardview_takepic.setVisibility(View.GONE);
        relative_photo.setVisibility(View.VISIBLE);
        // The preview is capped at a fifth of the screen width and height.
        img_pic.setMaxWidth(mApp.getScreenWidth() / 5);
        img_pic.setMaxHeight(mApp.getScreenHeight() / 5);
        File imgFile = new File(imagePath);
        if (imgFile.exists()) {
            Glide.with(this).load(imgFile.getAbsolutePath()).into(img_pic);
        }
    }

    /**
     * Inflates one row for the student, with photo, class, seat, name and sex, and appends it to
     * linear_stdList. The caller adds the student to selectedStudentList and updates the count.
     * Any exception is printed, and then the row is not added.
     */
    private void addStudent(StudentInfo student) {
        try {
            LinearLayout item_studentLayout = (LinearLayout) mInflater
                    .inflate(R.layout.item_student, null);
            RoundedImageView img_photo = (RoundedImageView) item_studentLayout.findViewById(R.id.img_pic);
            TextView tv_studentName = (AlleTextView) item_studentLayout.findViewById(R.id.tv_name);
            ImageView img_icon = (ImageView) item_studentLayout.findViewById(R.id.img_icon);
            img_icon.setImageResource(R.drawable.icon_x_grey2);
            int student_id = student.getStdId();
            String student_grade = student.getGrade();
            String student_classNo = student.getClassNo();
            String student_seat = student.getSeatNo();
            String student_name = student.getName();
            // A sex value of "1" gives 男 in blue. Any other value gives 女 in pink.
            String student_sex = student.getSex().equals("1") ? "男" : "女";
            String student_sexColor = student.getSex().equals("1") ? "#2085da" : "#f56b90";
            // Grade and class number are concatenated to form the key for the class name
            // lookup.
            String student_className = CourseCache.getInstance(this)
                            .getClassName(student_grade.concat(student_classNo));
            PersonalPhotoLoader.showStudentPhoto(img_photo, accountData.getSchno(), student_id);
            // Builds a label such as "<class name> 12號 <name> 男". The two spans below find the
            // name and the sex by the first place each occurs in this string.
            String string = String.format("%s %s號 %s %s", student_className, student_seat,
                    student_name, student_sex);
            SpannableString sp = new SpannableString(string);

            sp.setSpan(new StyleSpan(Typeface.BOLD), //粗体
                    string.indexOf(student_name),string.indexOf(student_name)+ student_name.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            sp.setSpan(new ForegroundColorSpan(Color.parseColor(student_sexColor)),//改變文字顏色
                    string.indexOf(student_sex),string.indexOf(student_sex)+ student_sex.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            tv_studentName.setText(sp);

            // The listener keeps this student and this row, so tapping the grey x removes exactly
            // that pair and then shows the new list size.
            img_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedStudentList.remove(student);
                    linear_stdList.removeView(item_studentLayout);
                    tv_StdCount.setText(String.valueOf(selectedStudentList.size()));
                }
            });

            linear_stdList.addView(item_studentLayout);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both branches put a new ToolbarFragment titled "IPoint" into modeltopLayout. An existing
     * fragment there is replaced rather than reused. commitAllowingStateLoss lets the commit go
     * ahead even after the state has been saved.
     */
    private void addFragment() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment fragment = manager.findFragmentById(R.id.modeltopLayout);
        if (fragment == null) {
            fragment = ToolbarFragment.newInstance("IPoint",4);
            transaction.add(R.id.modeltopLayout, fragment);
            transaction.commitAllowingStateLoss();
        }
        else {
            fragment = ToolbarFragment.newInstance("IPoint",4);
            transaction.replace(R.id.modeltopLayout, fragment);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Reads the reason's fields from jsonReason, shows its point in the counter and adds one
     * reason card to linear_reason. The card colour comes from the point type and the sign of the
     * point.
     */
    private void addReason() {
        String give_type = jsonReason.optString("point_type_id");
        String reason_type = jsonReason.optString("type_id");
        // A missing point defaults to "0", so the counter and the parseInt calls below always get
        // a number string when the key is absent.
        String point = jsonReason.optString("point", "0");
        String reason_interval = jsonReason.optString("interval_id");
        String point_limit = jsonReason.optString("point_limit_id");
        String reason_title = jsonReason.optString("reason");
        String reasonType_name = IpointHelper.typeNames.get(reason_type);
        String interval_name = IpointHelper.intervalNames.get(reason_interval);
        String point_limit_name = IpointHelper.pointLimitNames.get(point_limit);
        String color;

        // Type "01" with a point of 3 takes threeColors[0], and with -2 takes threeColors[1]. Type
        // "01" with 0 matches neither, and like any other type it gets the grey "#e6e6e6". Type
        // "02" always takes threeColors[2].
        if (give_type.equals("01") && Integer.parseInt(point) > 0){
            color = IpointHelper.threeColors[0];
        }
        else if (give_type.equals("01") && Integer.parseInt(point) < 0){
            color = IpointHelper.threeColors[1];
        }
        else if (give_type.equals("02")){
            color = IpointHelper.threeColors[2];
        }
        else{
            color = "#e6e6e6";
        }

        tv_point.setText(point);

        relative_photo.setVisibility(View.GONE);

        LinearLayout item_reasonLayout = (LinearLayout) mInflater.inflate(R.layout.item_ipoint_reason, null);

        CardView cardview_type = (CardView) item_reasonLayout.findViewById(R.id.card_type);
        TextView tv_type = (AlleTextView) item_reasonLayout.findViewById(R.id.tv_type);
        TextView tv_reason = (AlleTextView) item_reasonLayout.findViewById(R.id.tv_reason);
        TextView view_point = (AlleTextView) item_reasonLayout.findViewById(R.id.tv_point);
        View view = item_reasonLayout.findViewById(R.id.view);
        // The reason row's own point text and divider are hidden, because the counter above shows
        // the point.
        view_point.setVisibility(View.GONE);
        view.setVisibility(View.GONE);

        cardview_type.setCardBackgroundColor(Color.parseColor(color));
        tv_type.setText(reasonType_name);
        tv_reason.setText(String.format("%s", reason_title));

        linear_reason.addView(item_reasonLayout);
    }

    private void showAlert(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(R.string.confirm, null).show();
    }

    /**
     * Sends one manualGivePoint request that lists every selected student in permit_list, each
     * marked with the role "std" and the signed-in account's school number. imgPath is "" when
     * there is no photo, or else the "/central" path cut from the upload reply. The result comes
     * back in onSuccess, which dismisses the loading dialog shown here.
     */
    private void givePoint(String imgPath) {
        mDialog.setMessage(getString(R.string.loading));
        mDialog.show();
        try {
            JSONArray array = new JSONArray();
            for (StudentInfo infos : selectedStudentList) {
                JSONObject give_std = new JSONObject();
                give_std.put("permit_schno", accountData.getSchno());
                give_std.put("permit_idno", infos.getIdno());
                give_std.put("permit_name", infos.getName());
                give_std.put("permit_role", "std");
                array.put(give_std);
            }
            JSONObject para = new JSONObject();
            para.put("method", "manualGivePoint");
            para.put("activity_uuid", jsonData.optString("uuid"));
            para.put("reason_uuid", jsonReason.optString("uuid"));
            para.put("reason_type_id", jsonReason.optString("type_id"));
            para.put("memo", edit_memo.getText().toString());
            para.put("picture", imgPath);
            // This is the point for each student, read from the counter. The confirmation in
            // sendToNext shows this value times the number of students as the total.
            para.put("point", Integer.parseInt(tv_point.getText().toString()));
            para.put("give_schno", accountData.getSchno());
            para.put("give_idno", accountData.getIdentity());
            para.put("give_name", accountData.getName());
            para.put("give_posid", accountData.getPosid());
            para.put("give_posname", accountData.getPosname());
            para.put("give_role", accountData.getRole());
            para.put("point_limit_id", jsonReason.optString("point_limit_id"));
            para.put("reason_interval_id", jsonReason.optString("interval_id"));
            para.put("permit_list", array);
            IpointApi api = new IpointApi(this);
            api.insertRecord("manualGivePoint", mApp.getTargetUrlBase(), para, accountData.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the NFC fragment only when the device has an adapter and it is turned on. Otherwise
     * nothing happens, and students can still be chosen from the class list.
     */
    private void nfc() {
        try {
            NfcAdapter nfc = NfcAdapter.getDefaultAdapter(this);
            if (nfc != null && nfc.isEnabled()) {
                //nfc已開啟
                showNfc();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the point before the students, so a zero point is reported even when no student is
     * chosen. For example, with 3 students at 2 points each, the confirmation gives 3 students and
     * a total of 6. On confirm, a blank picturePath goes straight to givePoint(""). Otherwise the
     * photo is uploaded with index 0, and giving points goes on in onSuccess.
     */
    private void sendToNext() {
        try {
            int point = Integer.parseInt(tv_point.getText().toString());
            if (point == 0){
                showAlert(getString(R.string.notice), "點數不可為0");
                return;
            }

            if (selectedStudentList.size() == 0){
                showAlert(getString(R.string.notice), "請選擇學生");
                return;
            }

            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.notice))
                    .setMessage(String.format("確定將點數核發給選定的%s名學生？\n" +
                                    "總計將核發出%s點。", selectedStudentList.size(), point * selectedStudentList.size()))
                    .setCancelable(true)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (StringUtil.isBlank(picturePath)) {
                                givePoint("");
                            }
                            else{
                                IpointGive2Activity.this.uploadFile(picturePath, 0);
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void pickUpImage() {
        // The items are camera first, then gallery, and their positions 0 and 1 are the which
        // values the switch below checks.
        String[] list = {"相機", "圖片庫"};
        new AlertDialog.Builder(this)
                .setTitle("請選擇照片來源")
                .setSingleChoiceItems(list, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        switch (which) {
                            case 0:
                                // The returned file is kept so that the camera result can read it.
                                // The gallery choice asks mFilePicker for any image MIME type.
                                tempFile = mImageTools.captureImage();
                                break;
                            case 1:
                                mFilePicker.pickFile("image/*");
                                break;
                        }
                    }
                }).setNeutralButton("取消", null).show();
    }

    /**
     * Parsing fails only when an extra is present but is not valid JSON. Then the exception is
     * printed, and that field keeps whatever value it had before.
     */
    private void getIntentData() {
        Intent intent = getIntent();
        String data = intent.getStringExtra("data");
        String reason = intent.getStringExtra("reason");

        try {
            if (StringUtil.isBlank(data))
                jsonData = new JSONObject();
            else
                jsonData = new JSONObject(data);

            if (StringUtil.isBlank(reason))
                jsonReason = new JSONObject();
            else
                jsonReason = new JSONObject(reason);

            AppLog.debug(TAG, "data = " + data);
            AppLog.debug(TAG, "reason = " + reason);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void init() {
        mApp = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        mDialog = new ProgressDialog(this);
        mInflater = LayoutInflater.from(this);
        mFilePicker = new FilePicker(this);
        mImageTools = new ImageTools(this);
        // Intent data must be parsed before addReason, which reads jsonReason, and views must be
        // bound before listeners and addReason use them.
        getIntentData();
        initialViews();
        initialListeners();
        addFragment();
        addReason();
        // Only when the app reports NFC as enabled does the prompt change to mention tapping a
        // card, and the device adapter is then checked in nfc().
        if (mApp.isNfcEnabled()) {
            tv_nfc.setText("從班級選學生或感應數位證");
            nfc();
        }
    }

    private void initialViews() {
        linear_reason = (LinearLayout) findViewById(R.id.linear_reason);
        cardview_less = (CardView) findViewById(R.id.cardview_less);
        tv_point = (AlleTextView) findViewById(R.id.tv_point);
        cardview_plus = (CardView) findViewById(R.id.cardview_plus);
        edit_memo = (EditText) findViewById(R.id.edit_memo);
        cardview_takepic = (CardView) findViewById(R.id.cardview_takepic);
        relative_photo = (RelativeLayout) findViewById(R.id.relative_photo);
        img_pic = (ImageView) findViewById(R.id.img_pic);
        img_delete = (ImageView) findViewById(R.id.img_delete);
        tv_nfc = (AlleTextView) findViewById(R.id.tv_nfc);
        cardview_chooseStd = (CardView) findViewById(R.id.cardview_choose_std);
        tv_StdCount = (AlleTextView) findViewById(R.id.tv_std_count);
        linear_stdList = (LinearLayout) findViewById(R.id.linear_std_list);
        linear_send = (LinearLayout) findViewById(R.id.linear_send);
    }

    /**
     * One listener serves all six clickable views and picks the action by view id. It returns
     * early while mDialog is showing, so the point, the photo and the list cannot change during a
     * request.
     */
    private void initialListeners() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDialog.isShowing())
                    return;
                Intent intent = null;
                switch (v.getId()) {
                    case R.id.cardview_less:
                        // The point text is parsed each time, so tv_point must always hold a plain
                        // integer; addReason seeds it from the reason's point, defaulting to "0".
                        int point_less = Integer.parseInt(tv_point.getText().toString());
                        tv_point.setText(String.valueOf(point_less - 1 ));
                        break;
                    case R.id.cardview_plus:
                        int point_plus = Integer.parseInt(tv_point.getText().toString());
                        tv_point.setText(String.valueOf(point_plus + 1 ));
                        break;
                    case R.id.cardview_takepic:
                        pickUpImage();
                        break;
                    // Clearing picturePath makes sendToNext skip the upload. The default picture
                    // icon is restored, and the take-photo card is shown again.
                    case R.id.img_delete:
                        picturePath = "";
                        img_pic.setImageResource(R.drawable.icon_picture);
                        cardview_takepic.setVisibility(View.VISIBLE);
                        relative_photo.setVisibility(View.GONE);
                        break;
                    case R.id.cardview_choose_std:
                        // The current ids are sent so the chooser can start from the current
                        // selection. Its answer returns under request code 100.
                        String[] stdIdnoArray = new String[selectedStudentList.size()];
                        for (int i = 0; i < selectedStudentList.size(); i++) {
                            stdIdnoArray[i] = selectedStudentList.get(i).getIdno();
                        }
                        intent = new Intent(IpointGive2Activity.this, IpointGiveChooseStdActivity.class);
                        intent.putExtra("stdIdnoArray", stdIdnoArray);
                        intent.putExtra("data", jsonData.toString());
                        startActivityForResult(intent, 100);
                        break;
                    case R.id.linear_send:
                        sendToNext();
                        break;
                }
            }
        };

        cardview_less.setOnClickListener(listener);
        cardview_plus.setOnClickListener(listener);
        cardview_takepic.setOnClickListener(listener);
        cardview_chooseStd.setOnClickListener(listener);
        img_delete.setOnClickListener(listener);
        linear_send.setOnClickListener(listener);
    }

    /**
     * Puts a new NfcFragment, built with this activity as its listener, into the NFCfragment
     * container. The adapter's enabled state is checked again here, and any exception is printed.
     */
    private void showNfc(){
        try {
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            if (nfcAdapter.isEnabled()) {
                FragmentManager manager = IpointGive2Activity.this.getSupportFragmentManager();
                FragmentTransaction ft = manager.beginTransaction();
                ft.replace(R.id.NFCfragment, new NfcFragment(this));
                ft.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the loading dialog, then uploads the file at path when the network is available,
     * passing index through to the uploader. The reply comes to onSuccess under a method name that
     * starts with uploadData. When offline, only a toast is shown.
     */
    protected void uploadFile(String path,int index) {
        mDialog.setMessage(getString(R.string.loading));
        mDialog.show();
        try {
            if (mApp.isNetworkAvailable(this)) {
                UploadService fileUploader = new UploadService(this);
                JSONObject request = new JSONObject();
                request.put("file", path);
                fileUploader.uploadDataWithIndex(mApp.getTargetUrlBase(), request, mApp.getAccessToken(),path, index);
            }
            else
                Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * setContentView must run before init, because initialViews looks up every view in this
     * layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_give2);
        SchoolApp.getInstance().registerActivity(this);
        init();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 9973: //圖片庫
                // The picked URI is turned into a file path, and it is used only if that file
                // exists. Otherwise an error alert is shown, and picturePath keeps its earlier
                // value.
                if (data != null) {
                    Uri uri = data.getData();
                    String path = FilePicker.getPath(this, uri);
                    File file = new File(path);
                    if (file.exists()) {
                        picturePath = path;
                        showPic(picturePath);
                    }
                    else {
                        showAlert("錯誤", "找不到檔案");
                    }
                }
                break;
            case 9981: //相機
                // Only a RESULT_OK capture is used. The orientation is fixed on tempFile before
                // its path is stored and shown.
                if (resultCode == RESULT_OK) {
                    if (tempFile != null) {
                        AppLog.debug(TAG, SchoolApp.getInstance().getScreenWidth() + ", " + tempFile.getAbsolutePath());
                        mImageTools.fixOrientation(tempFile);
                        picturePath = tempFile.getAbsolutePath();
                        showPic(tempFile.getAbsolutePath());
                    }
                    else {
                        showAlert("錯誤", "請重新嘗試");
                    }
                }
                break;
            case 100: //選學生
                if (data != null) {
                    // The current selection is passed out and the chooser returns the whole
                    // selection, so the list is rebuilt from it and a student unticked there is
                    // dropped here too.
                    String[] arrayStrings = data.hasExtra("stdIdnoArray") ? data.getStringArrayExtra("stdIdnoArray") : new String[0];
                    selectedStudentList.clear();
                    linear_stdList.removeAllViews();
                    // The count is reset to 0 before the rebuild, so an empty or missing id array
                    // leaves the screen showing 0 students.
                    tv_StdCount.setText(String.valueOf(selectedStudentList.size()));
                    for (String str : arrayStrings) {
                        StudentInfo student = StudentStore.getInstance(this).findByCardId(str);
                        // Repeated ids are skipped, so they do not add duplicate rows; this relies
                        // on StudentInfo equality.
                        if (student != null && !selectedStudentList.contains(student)) {
                            selectedStudentList.add(student);
                            addStudent(student);
                            tv_StdCount.setText(String.valueOf(selectedStudentList.size()));
                        }
                    }
                }
                break;
        }
    }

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

    @Override
    public void onSuccess(JSONArray jsonArray, String method, JSONObject jsonObject)
            throws JSONException {
        AppLog.debug(TAG, "ApiName = " + method + " para = " + jsonArray + " extra = " + jsonObject);
        mDialog.dismiss();
        switch (method) {
            case "manualGivePoint":
                // The grant counts as done when the first element's "value" is above 0. The screen
                // then finishes with RESULT_OK. Otherwise the reply's "msg" is shown, or "給點失敗"
                // when it is missing.
                int count = jsonArray.optJSONObject(0).optInt("value");
                if (count > 0) {
                    Toast.makeText(this, "給點成功", Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                }
                else {
                    Toast.makeText(this, jsonObject.optString("msg", "給點失敗"), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                // The part before the first underscore is compared, so a name such as
                // "uploadData_0" matches.
                if (method.split("_")[0].equals("uploadData")) {
                    if (jsonArray.length() > 0) {
                        JSONObject uploadData = jsonArray.getJSONObject(0);
                        if (!uploadData.isNull("file_list")) {
                            JSONArray file_list = uploadData.getJSONArray("file_list");
                            if (file_list.length() > 0) {
                                JSONObject json = file_list.getJSONObject(0);
                                if (!json.isNull("filefullpath")) {
                                    String filePath = json.getString("filefullpath");
                                    // Keeps the part from "/central" onward, so
                                    // "x/y/central/a.jpg" becomes "/central/a.jpg", and that is
                                    // sent as the picture.
                                    String central = filePath.substring(filePath.indexOf("/central"));
                                    givePoint(central);
                                }
                            }
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onFailure(JSONObject jsonObject, String method) {
        mDialog.dismiss();
        try {
            String msg = null;
            if (jsonObject.has("message")) {
                msg = jsonObject.getString("message");
            }
            else {
                msg = getString(R.string.unkoown_error);
            }
            // Drops everything up to the first colon, so "E01: timeout" becomes " timeout". With
            // no colon, indexOf gives -1, the start becomes 0, and the whole message is kept.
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

    @Override
    public void onBarcodeScanned(String data) {
        StudentInfo student = StudentStore.getInstance(this).findByCode(data);
        if (student != null && !selectedStudentList.contains(student)) {
            selectedStudentList.add(student);
            addStudent(student);
            tv_StdCount.setText(String.valueOf(selectedStudentList.size()));
        }
    }
}
