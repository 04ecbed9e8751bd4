/*
 * Activity that shows one person passed in through intent extras and manages that person's entry
 * cards and entry/exit records on two tabs. Intent extras fill the person fields once in onCreate.
 * After that, onResume and tab selection request either the card list or the date-ranged record
 * list through GuardDataApi. Replies come back through onSuccess or onFailure, keyed by an api
 * name, and each reply redraws the list, chains the next request or closes the screen. Card codes
 * can come from the QR scanner activity, the NFC fragment or a hardware scanner typing into the
 * card dialog, and all of them end in applyCardCode. Binding runs getRfidStatus before insertRfid,
 * and a headshot change runs camera or gallery, then upload, then updateSolHeadshot.
 */
package tw.com.gartavan.app.scss12.schapp.models.guard;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import app.api.UploadService;
import app.api.GuardDataApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.TagListFragment;
import app.core.TagSelectListener;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.TeacherCache;
import files.FilePicker;
import app.model.AccountData;
import app.model.PersonRecord;
import nfc.NfcListener;
import nfc.NfcFragment;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;
import app.util.DateTools;

public class GuardManageRecord extends NetworkStatusActivity implements ApiCallback, ActionListener, TagSelectListener, NfcListener {

    /**
     * Simple class name used as the log tag: everything after the last dot of the full class name,
     * so a name ending ".GuardManageRecord" gives "GuardManageRecord".
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    // Data
    private SoundPool soundPool;
    private SchoolApp session;
    private AccountData accountData;
    /**
     * Id of the card sound that onResume loads into soundPool; it is played on each NFC scan.
     */
    private int soundId;
    /**
     * Shared by most requests: it is shown before a call and dismissed in onSuccess or onFailure.
     * While it shows, setupClickListeners ignores taps on the header views.
     */
    private ProgressDialog progressDialog;

    private final boolean initialized = false;

    private ImageTools imageTools;
    private FilePicker fileChooser;
    /**
     * File the camera writes to. It is set when the camera option is chosen and read back when
     * result 9981 arrives; null means no capture file is known.
     */
    private File photoFile = null;

    // View
    private AlertDialog recordDialog;
    private AlertDialog cardDialog;
    private AlertDialog headshotDialog;
    /**
     * Bound only when the date range dialog is built, so the limit_sdate and limit_edate picker
     * branches rely on that dialog having been opened first.
     */
    private AlleTextView sdateText;
    private AlleTextView edateText;

    private RoundedImageView pictureImg;
    private AlleTextView nameText;
    private AlleTextView groupText;
    private LinearLayout phoneLinear;
    private AlleTextView phoneText;
    private LinearLayout startLinear;
    private AlleTextView startText;
    private LinearLayout endLinear;
    private AlleTextView endText;
    private RecyclerView recyclerView;
    private GuardAdapter adapter;
    private AlleTextView noData;
    private LinearLayout dateLayout;
    private AlleTextView establishText;
    private CardView deleteAllCard;

    /**
     * Record search range as yyyyMMdd strings. initViews sets it to the last 30 days, and the
     * sdate and edate pickers change it.
     */
    private String startDate;
    private String endDate;

    AlleTextView limitText;
    private AlleTextView addText;

    /**
     * Person's validity window as yyyyMMdd strings. It is loaded from the intent, edited in the
     * range dialog and sent by updateSol.
     */
    private String limitStartDate = "";
    private String limitEndDate = "";

    private EditText cardEdit;
    private AlleTextView cardText;
    private AlleTextView cancelText;
    private AlleTextView confirmText;

    /**
     * Code of the card being bound, read from the QR scanner, NFC or the hardware scanner; it
     * stays empty until one is read.
     */
    private String cardCode = "";
    /**
     * Printed card number typed in the card dialog. It is captured on confirm and sent with
     * insertRfid.
     */
    private String rfidKeyOut = "";
    private String pendingMessage;


    // olddata
    private int solBasId;
    /**
     * Record ids from the intent, where 0 means absent. solBasId decides whether the validity line
     * is styled and editable.
     */
    private int reqOutId;
    /**
     * Person kind from the intent: "sol", "vol", "req" or anything else. It picks the title, the
     * picture source, the search classify code and whether headshot editing and group names apply.
     */
    private String type;
    private String picture;
    private String teaName;
    private String idNo;
    private String group;
    private String phone;
    /**
     * Volunteer group list whose entries carry an id and an optional group name. bindViews uses it
     * to turn the comma-separated group ids into names.
     */
    private JSONArray solGroups;
    private String conUser;
    private String conTime;
    /**
     * Server path from the last upload, trimmed to begin at "/central". onSuccess copies it into
     * picture once updateSolHeadshot succeeds.
     */
    private String uploadedPath;

    // status
    private int tabIndex;
    /**
     * Comma-led list of the ids of cards whose status is "60", for example ",5,9", built by
     * showRecords. The delete-all action drops the first character and sends "5,9".
     */
    private String deleteIds = "";

    // barcode
    private String scanBuffer = "";

    /**
     * Required by ActionListener; this screen has nothing to reset.
     */
    @Override
    public void onReset2() {
    }

    /**
     * ActionListener cancel closes the screen without saving anything.
     */
    @Override
    public void onCancel() {
        finish();
    }

    /**
     * ActionListener confirm asks the user to confirm removing this person, then deleteSol sends
     * the request. A positive "delSol" reply finishes the activity.
     */
    @Override
    public void onConfirm() {
        new AlertDialog.Builder(this).setTitle("提示")
                .setMessage("確定要刪除此人員")
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        deleteSol();
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Adds the NFC fragment only when the device has an NFC adapter and it is switched on. Any
     * exception is logged, and the screen keeps working without NFC.
     */
    private void initNfc() {
        try {
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            if(nfcAdapter != null) {
                if(nfcAdapter.isEnabled()) {
                    FrameLayout nfcFrame = findViewById(R.id.NFCfragment);
                    startNfcFragment();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the person's fields from the launching intent. Int ids default to 0 when absent, and
     * 0 is treated elsewhere as "no such record". String extras may be null when missing.
     * solGroups stays null if "solsrgp" is missing or not valid JSON.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        solBasId = intent.getIntExtra("solbasid", 0);
        reqOutId = intent.getIntExtra("reqoutid", 0);
        type = intent.getStringExtra("type");
        picture = intent.getStringExtra("picture");
        teaName = intent.getStringExtra("teaname");
        idNo = intent.getStringExtra("idno");
        group = intent.getStringExtra("group");
        phone = intent.getStringExtra("phone");
        limitStartDate = intent.getStringExtra("limit_sdate");
        limitEndDate = intent.getStringExtra("limit_edate");
        conUser = intent.getStringExtra("con_user");
        conTime = intent.getStringExtra("con_time");
        try {
            solGroups = new JSONArray(intent.getStringExtra("solsrgp"));
        } catch(JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Common sink for every card source: it stores the code and tells the user in the card dialog
     * that a digital certificate is bound. It sends nothing; the request goes out only when the
     * dialog's confirm is tapped.
     */
    private void applyCardCode(String para) {
        cardCode = para;
        cardText.setText("已成功綁定數位證");
    }

    /**
     * Order matters here. readIntentExtras must run before bindViews and setupTopBar, which read
     * type, phone and the dates. bindViews must run before setupClickListeners, which attaches
     * listeners to the views it found.
     */
    private void initViews() {
        session = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        progressDialog = new ProgressDialog(this);
        imageTools = new ImageTools(this);
        fileChooser = new FilePicker(this);
        readIntentExtras();
        bindViews();
        setupTopBar();
        setupTabBar();
        initNfc();
        setupCardDialog();
        setupClickListeners();
        // Default search window: from 30 days before today up to today. No list is loaded here;
        // onResume, which follows onCreate, loads the current tab.
        startDate = DateTools.addDays(DateTools.currentTimestamp(8), -30);
        endDate = DateTools.currentTimestamp(8);
    }

    /**
     * Opens a picker preset to today and writes the chosen date as yyyyMMdd into the field named
     * by field. The sdate and edate fields also rerun the record search, while the limit fields
     * only update the open range dialog.
     */
    private void showDatePicker(final String field) {
        String today = DateTools.currentTimestamp(8);
        // today is yyyyMMdd, so characters 0-4, 4-6 and 6-8 are the year, month and day. The month
        // is lowered by one to the 0-based index the dialog expects.
        int year  = Integer.parseInt(today.substring(0, 4));
        int month = Integer.parseInt(today.substring(4, 6)) - 1;
        int day   = Integer.parseInt(today.substring(6, 8));
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int y, int m, int d) {
                String yy = String.valueOf(y);
                String mm = String.valueOf(m + 1);
                String dd = String.valueOf(d);
                // DatePicker months are 0-based, so m + 1 is padded only when m < 9. Index 8
                // becomes "09", while index 9 becomes "10" with no padding. Days are padded below
                // 10.
                if (m < 9)
                    mm = "0" + mm;
                if (d < 10)
                    dd = "0" + dd;
                String value = String.format("%s%s%s", yy, mm, dd);
                switch (field) {
                    case "sdate" :
                        startDate = value;
                        searchGuardList();
                        break;
                    case "edate" :
                        endDate = value;
                        searchGuardList();
                        break;
                    case "limit_sdate" :
                        sdateText.setText(DateTools.formatPattern(value, true, "yyyy/MM/dd"));
                        limitStartDate = value;
                        break;
                    case "limit_edate" :
                        edateText.setText(DateTools.formatPattern(value, true, "yyyy/MM/dd"));
                        limitEndDate = value;
                        break;
                }
            }
        }, year, month, day).show();
    }

    /**
     * Shows the current headshot with cancel, delete and edit actions, and every action closes the
     * dialog afterwards. Delete sends an empty picture through updateHeadshot. Edit opens the
     * camera or gallery choice, whose result goes through onActivityResult and uploadPhoto.
     */
    private void showHeadshotDialog() {
        View view = LayoutInflater.from(this).inflate(
                R.layout.dialog_guard_manage_headshot, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(view);
        headshotDialog = builder.create();

        ImageView pictureImg = view.findViewById(R.id.imageView);
        AlleTextView cancelText = view.findViewById(R.id.tv_cancel);
        AlleTextView deleteText = view.findViewById(R.id.tv_delete);
        AlleTextView editText = view.findViewById(R.id.tv_edit);

        // A relative picture path is joined to the session's base URL; a blank path shows the
        // default account icon.
        if(!StringUtil.isBlank(picture)){
            String url = session.getTargetUrlBase().concat(picture);
            Glide.with(this).load(url).into(pictureImg);
        } else {
            pictureImg.setImageResource(R.drawable.icon_account_default);
        }

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.tv_cancel :
                        break;
                    case R.id.tv_delete :
                        updateHeadshot("");
                        break;
                    case R.id.tv_edit :
                        showPhotoSourceDialog();
                        break;
                }
                headshotDialog.dismiss();
            }
        };
        cancelText.setOnClickListener(listener);
        deleteText.setOnClickListener(listener);
        editText.setOnClickListener(listener);

        headshotDialog.show();
    }

    /**
     * Reuses this screen's own intent, so the add-card screen gets the same person extras. When
     * that screen closes, onResume reloads the card list.
     */
    private void openCardAdd() {
        startActivity(getIntent().setClass(this, GuardManageRecordAddCard.class));
    }

    /**
     * Builds a new dialog each time it opens and rebinds sdateText and edateText to it, prefilled
     * with the current limit dates.
     */
    private void showDateRangeDialog() {
        View view = LayoutInflater.from(this).inflate(
                R.layout.dialog_guard_manage_record2, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(view);
        recordDialog = builder.create();

        LinearLayout sdateLinear = view.findViewById(R.id.sdateLinear);
        LinearLayout edateLinear = view.findViewById(R.id.edateLinear);
        sdateText = view.findViewById(R.id.sdateText);
        edateText = view.findViewById(R.id.edateText);
        AlleTextView cancelText = view.findViewById(R.id.cancelText);
        AlleTextView confirmText = view.findViewById(R.id.confirmText);

        sdateText.setText(DateTools.formatPattern(limitStartDate, true, "yyyy/MM/dd"));
        edateText.setText(DateTools.formatPattern(limitEndDate, true, "yyyy/MM/dd"));


        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch(view.getId()){
                    case R.id.sdateLinear :
                        showDatePicker("limit_sdate");
                        break;
                    case R.id.edateLinear :
                        showDatePicker("limit_edate");
                        break;
                    case R.id.cancelText :
                        recordDialog.dismiss();
                        break;
                    case R.id.confirmText :
                        try {
                            // Nothing happens unless both dates are set. A negative day count
                            // means the end comes before the start and shows an error. Otherwise
                            // updateSol is sent and the dialog closes, and the success reply
                            // finishes the activity.
                            if(!limitStartDate.equals("") && !limitEndDate.equals("")){
                                int date = DateTools.daysBetween(limitStartDate, limitEndDate);
                                if(date < 0){
                                    showMessage(getString(R.string.notice), "日期錯誤");
                                } else{
                                    updateSol();
                                    recordDialog.dismiss();
                                }
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        };
        sdateLinear.setOnClickListener(listener);
        edateLinear.setOnClickListener(listener);
        cancelText.setOnClickListener(listener);
        confirmText.setOnClickListener(listener);

        recordDialog.show();
    }

    /**
     * Choice 0 starts a camera capture and keeps the returned file in photoFile for
     * onActivityResult. Choice 1 opens a picker for any image type. The list dialog closes as soon
     * as an item is picked.
     */
    private void showPhotoSourceDialog() {
        new AlertDialog.Builder(this)
                .setTitle("請選擇")
                .setSingleChoiceItems(new String[]{"相機", "圖片庫"}, -1,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                switch (which) {
                                    case 0:
                                        photoFile = imageTools.captureImage();
                                        break;
                                    case 1:
                                        fileChooser.pickFile("image/*");
                                        break;
                                }
                            }
                        }).setNeutralButton("取消", null).show();
    }

    /**
     * Builds a new adapter from each server reply instead of updating the old one. While walking
     * the rows it appends the id of every row whose status is "60" to deleteIds, for the
     * delete-all action.
     */
    private void showRecords(JSONArray records) throws JSONException {
        List<JSONObject> items = new ArrayList<>();

        for(int i = 0 ; i < records.length() ; i++) {
            JSONObject para = records.optJSONObject(i);
            int id = para.optInt("id");
            if(para.optString("status").equals("60")){
                deleteIds = deleteIds.concat(String.format(",%s", id));
            }
            items.add(para);
        }

        // On the card tab, three placeholder rows marked empty are appended. The adapter binds
        // them invisible, so they take up space at the end of the list without showing any
        // content.
        if(tabIndex == 0) {
            for (int i = 0; i < 3; i++) {
                JSONObject data = new JSONObject();
                data.put("empty", true);
                items.add(data);
            }
        }
        AppLog.d(tag, "data = " + items);
        adapter = new GuardAdapter(this, items);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Finds the screen's views and fills the header from the intent fields: picture, phone, name,
     * validity line, creator line and, for volunteers, group names.
     */
    private void bindViews() {
        pictureImg = findViewById(R.id.pictureImg);
        nameText = findViewById(R.id.nameText);
        groupText = findViewById(R.id.groupText);
        phoneLinear = findViewById(R.id.phoneLinear);
        phoneText = findViewById(R.id.phoneText);
        limitText = findViewById(R.id.card_limitText);
        addText = findViewById(R.id.addText);
        startLinear = findViewById(R.id.date_startLinear);
        startText = findViewById(R.id.date_startText);
        endLinear = findViewById(R.id.date_endLinear);
        endText = findViewById(R.id.date_endText);
        noData = findViewById(R.id.noData);
        recyclerView = findViewById(R.id.recyclerView);
        dateLayout = findViewById(R.id.dateLayout);
        establishText = findViewById(R.id.establishText);
        deleteAllCard = findViewById(R.id.card_delete_all);

        // data
        if(type.equals("req")){
            // req people load a picture from a fixed address keyed by idNo and fall back to the
            // default icon on error. All other types use the stored picture path.
            String url = "https://portal.example/central/webapi/2020/public/DB2ADMIN/web-appparser/personal/"
                    + idNo + ".png";
            ((RequestBuilder) Glide.with(this).load(url).error(R.drawable.icon_account_default)).into(pictureImg);
        } else {
            if (!StringUtil.isBlank(picture)) {
                String url = session.getTargetUrlBase().concat(picture);
                Glide.with(this).load(url).into(pictureImg);
            } else {
                pictureImg.setImageResource(R.drawable.icon_account_default);
            }
        }

        // An empty phone hides the whole phone row.
        if(phone.equals("")){
            phoneLinear.setVisibility(View.GONE);
        } else{
            phoneText.setText(phone);
        }

        nameText.setText(teaName);

        // Validity line cases: with no end date, a solBasId above 0 shows "no record yet" and any
        // other id hides the line. An end date before today shows "expired". Otherwise the
        // formatted end date is shown.
        String check = "";
        if(limitEndDate.equals("")){
            if(solBasId > 0) {
                check = "人員效期：尚無紀錄";
            } else{
                limitText.setVisibility(View.GONE);
            }
        } else{
            // Both sides are yyyyMMdd digits, so comparing them as numbers orders them the same
            // way as the calendar. substring(0,8) drops any time part of the stored end date.
            if(Long.parseLong(limitEndDate.substring(0,8)) < Long.parseLong(DateTools.currentTimestamp(8))) {
                check = "人員效期：已逾期";
            } else {
                check = String.format("人員效期：%s", DateTools.formatPattern(limitEndDate, true, "yyyy/MM/dd"));
            }
        }
        SpannableString content = new SpannableString(check);
        // Underline and blue mark the line as tappable. This matches the click handler, which
        // opens the range editor only when solBasId is not 0.
        if(solBasId != 0) {
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            content.setSpan(new ForegroundColorSpan(Color.parseColor("#1c70b7")), 0, content.length(), 0);
        }
        limitText.setText(content);

        String user = "";
        String time = "";
        // The creator name and time appear only when conUser matches a cached teacher. Otherwise
        // both stay empty and the creator line is hidden.
        PersonRecord teacher = TeacherCache.getInstance(this).findTeacher(conUser);
        if(teacher != null){
            user = teacher.getName();
            time = DateTools.formatPattern(conTime, true, "yyyy/MM/dd");
        }

        if((user == null || user.equals("")) && time.equals("")) {
            establishText.setVisibility(View.GONE);
        } else {
            establishText.setText(String.format("%s 於%s建立", user, time));
        }

        // Volunteer groups: solGroups becomes a map from id to name. Each id in the
        // comma-separated group string is looked up and the names are joined with "、", so "3,7"
        // with groups named A and B shows "A、B".
        if(type.equals("vol")) {
            HashMap<String, String> dataMap = new HashMap<>();
            for(int i = 0 ; i < solGroups.length() ; i++){
                JSONObject para = solGroups.optJSONObject(i);
                int id = para.optInt("id");
                String gname = "";
                if(para.has("group")) {
                    gname = para.optString("group");
                }
                dataMap.put(String.valueOf(id), gname);
            }
            String gname = "";
            String[] gids = group.split(",");
            for(int i = 0 ; i < gids.length ; i++){
                String tmp = dataMap.get(gids[i]);
                if(gname.equals("")) {
                    gname = tmp;
                } else{
                    gname = gname + "、" + tmp;
                }
            }
            groupText.setText(gname);
        }

    }

    /**
     * One listener serves the header and list-control views. Taps are ignored while the progress
     * dialog shows, so these views start no second request while one is pending.
     */
    private void setupClickListeners() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (progressDialog.isShowing()) {
                    return;
                }
                switch (view.getId()) {
                    case R.id.pictureImg :
                        // Headshot editing applies only to sol and vol people.
                        if(type.equals("sol") || type.equals("vol")) {
                            showHeadshotDialog();
                        }
                        break;
                    case R.id.card_limitText :
                        if(solBasId != 0) {
                            showDateRangeDialog();
                        }
                        break;
                    case R.id.date_startLinear :
                        showDatePicker("sdate");
                        break;
                    case R.id.date_endLinear :
                        showDatePicker("edate");
                        break;
                    case R.id.addText :
                        openCardAdd();
                        break;
                    case R.id.card_delete_all :
                        // When no card has status "60" there is nothing to cancel, so the tap is
                        // ignored.
                        if(StringUtil.isBlank(deleteIds)){
                            return;
                        }
                        new AlertDialog.Builder(GuardManageRecord.this).setTitle("提示")
                                .setMessage("確定將所有卡片註銷?")
                                .setCancelable(false)
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // substring(1) drops the leading comma that showRecords
                                        // puts before every id.
                                        deleteRfidByIds(deleteIds.substring(1));
                                    }
                                }).setNegativeButton(R.string.cancel, null).show();
                        break;
                }
            }
        };
        addText.setOnClickListener(listener);
        startLinear.setOnClickListener(listener);
        endLinear.setOnClickListener(listener);
        limitText.setOnClickListener(listener);
        deleteAllCard.setOnClickListener(listener);
        pictureImg.setOnClickListener(listener);
    }

    // NFC
    private void startNfcFragment(){
        // Replaces the NFC container with a new NfcFragment given this activity, which receives
        // scans through onBarcodeScanned. commitAllowingStateLoss lets the commit go through even
        // after the activity state has been saved.
        try {
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            if(nfcAdapter.isEnabled()) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction Transaction = fragmentManager.beginTransaction();
                NfcFragment nfcFragment = new NfcFragment(this);
                Transaction.replace(R.id.NFCfragment, nfcFragment);
                Transaction.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the card binding dialog once. It collects a card code and a typed printed number, and
     * confirm starts the getRfidStatus then insertRfid chain.
     */
    private void setupCardDialog() {
        View view = LayoutInflater.from(this).inflate(
                R.layout.dialog_guard_manage_record, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(view);
        cardDialog = builder.create();

        cardText = view.findViewById(R.id.cardText);
        cardEdit = view.findViewById(R.id.cardEdit);
        cancelText = view.findViewById(R.id.cancelText);
        confirmText = view.findViewById(R.id.confirmText);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int vid = view.getId();
                switch (vid){
                    // With camera permission granted, tapping the card text opens the QR scanner
                    // under request code 100. Without it, the tap only requests the permission.
                    case R.id.cardText :
                        if (ContextCompat.checkSelfPermission(GuardManageRecord.this,
                                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            Intent intent = new Intent();
                            intent.setClass(GuardManageRecord.this, QRCodeScannerView.class);
                            startActivityForResult(intent, 100);
                        } else {
                            ActivityCompat.requestPermissions(GuardManageRecord.this,
                                    new String[]{Manifest.permission.CAMERA}, 100);
                        }
                        break;
                    case R.id.cancelText :
                            cardDialog.dismiss();
                        break;
                    case R.id.confirmText :
                        // The typed printed number is read at confirm time and kept for the
                        // insertRfid call that follows the status check.
                        rfidKeyOut = cardEdit.getText().toString();
                        if(cardCode.equals("")){
                            showMessage("提示", pendingMessage);
                        }
                        queryRfidStatus(cardCode);
                        cardDialog.dismiss();
                        break;
                }
            }
        };
        cardText.setOnClickListener(listener);
        cancelText.setOnClickListener(listener);
        confirmText.setOnClickListener(listener);

        // 點擊空白消失鍵盤
        View layout = view.findViewById(R.id.layout);
        // Touching blank space in the dialog moves focus off the edit box. The key listener below
        // buffers scanner keys only while the edit box lacks focus.
        layout.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                cardEdit.clearFocus();
                cardText.requestFocus();
                return true;
            }
        });

        // keypad
        cardDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @SuppressLint("RestrictedApi")
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                AppLog.d("GuardManageAdd", "dispatchKeyEvent: " + keyEvent.toString() + ", focus: " + cardEdit.hasFocus());
                // Only key-up events that carry a hardware scan code count as scanner input, and
                // only while the edit box lacks focus, so typing into the box is not captured.
                // Characters collect in scanBuffer until Enter, which applies the code, clears the
                // buffer and the box, and vibrates.
                if (keyEvent.getAction() == KeyEvent.ACTION_UP && keyEvent.getScanCode() > 0) {
                    if (!cardEdit.hasFocus()) {
                        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                            AppLog.d(tag, "barcode = " + scanBuffer);
                            applyCardCode(scanBuffer);
                            scanBuffer = "";
                            cardEdit.setText("");
                            Vibrator vib = (Vibrator) getApplication().getSystemService(Service.VIBRATOR_SERVICE);
                            vib.vibrate(100);
                        } else {
                            char uni = (char) keyEvent.getUnicodeChar();
                            // Keys with no printable character report 0 and are skipped.
                            if (uni != 0) {
                                scanBuffer += uni;
                            }
                        }
                    }
                }
                // Every key is also passed to the activity's dispatchKeyEvent, and its result
                // tells the dialog whether the key was consumed.
                return dispatchKeyEvent(keyEvent);
            }
        });
    }

    /**
     * Places a two-tab bar, card management then access records, with index 0 selected. The first
     * time it adds the fragment, and if the container already holds one it replaces it. Tab
     * changes reach onTagSelected.
     */
    private void setupTabBar(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment oFragmentO = fragmentManager.findFragmentById(R.id.modeltabLayout);
        JSONArray tag = new JSONArray();
        String[] arr2 = {"卡片管理", "出入紀錄"};
        for (int i = 0; i < arr2.length; i++) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("tagName", arr2[i]);
                tag.put(obj);
            } catch(JSONException e) {
                e.printStackTrace();
            }
        }
        if (oFragmentO == null) {
            ft.add(R.id.modeltabLayout, TagListFragment.newInstance(tag, 0));
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltabLayout, TagListFragment.newInstance(tag, 0));
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Chooses the toolbar title and mode from type: sol and vol keep mode 26, while req and any
     * other type use mode 4. Like the tab bar, it adds the fragment or replaces an existing one.
     */
    private void setupTopBar(){
        // Toolbar
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment oFragmentO = fragmentManager.findFragmentById(R.id.modeltopLayout);
        String title = "";
        int mode = 26;
        if(type.equals("sol")) {
            title = "常客管理";
        } else if(type.equals("vol")) {
            title = "志工管理";
        } else if(type.equals("req")){
            title = "外聘教師管理";
            mode = 4;
        } else {
            title = "人員管理";
            mode = 4;
        }
        if (oFragmentO == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, mode));
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, mode));
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Notice dialog that can only be closed with its confirm button.
     */
    private void showMessage(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null).show();
    }

    /**
     * Cancels one card by id. The reply arrives under "delRfid" and reloads the card list when its
     * value is positive.
     */
    protected void deleteRfid(final int id) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("method", "deleteRfid");
            para.put("id", id);
            GuardDataApi api = new GuardDataApi(this);
            api.deleteManage("delRfid", session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same request as deleteRfid, but it carries a comma-separated id list under "ids" for
     * delete-all and shares the "delRfid" reply handling.
     */
    protected void deleteRfidByIds(final String ids) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("method", "deleteRfid");
            para.put("ids", ids);
            GuardDataApi api = new GuardDataApi(this);
            api.deleteManage("delRfid", session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes this person by solBasId. A positive value in the "delSol" reply finishes the
     * activity.
     */
    protected void deleteSol() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("method", "deleteSol");
            para.put("solbasid", solBasId);
            GuardDataApi api = new GuardDataApi(this);
            api.deleteManage("delSol", session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the cards registered to idNo; showRecords draws the reply.
     */
    protected void loadCardList() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("method", "getCardList");
            para.put("idno", idNo);
            GuardDataApi api = new GuardDataApi(this);
            api.selectCard(session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the list before changing tabIndex, so no row built for one tab is rebound while
     * getItemViewType already reports the other. Tab 0 shows the add button and loads cards, and
     * tab 1 shows the date bar and searches records. Delete-all stays hidden on both tabs.
     */
    @Override
    public void onTagSelected(int index) {
        adapter.clearItems();
        tabIndex = index;
        switch (index) {
            case 0:
                dateLayout.setVisibility(View.GONE);
                addText.setVisibility(View.VISIBLE);
                deleteAllCard.setVisibility(View.GONE);
                loadCardList();
                break;
            case 1:
                dateLayout.setVisibility(View.VISIBLE);
                addText.setVisibility(View.GONE);
                deleteAllCard.setVisibility(View.GONE);
                searchGuardList();
                break;
        }
    }

    /**
     * Refreshes the shown date range, then searches access records for idNo between startDate and
     * endDate. type maps to classify as sol "01", req "02" and vol "03"; any other type sends an
     * empty string.
     */
    protected void searchGuardList() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            startText.setText(DateTools.formatPattern(startDate, true, "yyyy/MM/dd"));
            endText.setText(DateTools.formatPattern(endDate, true, "yyyy/MM/dd"));
            String classify = "";
            if(type.equals("sol")){
                classify = "01";
            } else if(type.equals("vol")){
                classify = "03";
            } else if(type.equals("req")){
                classify = "02";
            }

            JSONObject para = new JSONObject();
            para.put("method", "searchGuardList");
            para.put("classify", classify);
            para.put("key", idNo);
            para.put("sdate", startDate);
            para.put("edate", endDate);
            GuardDataApi api = new GuardDataApi(this);
            api.fetchGuard(session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * First step of binding: it sends the card code and name so the card can be checked. onSuccess
     * under "getRfidStatus" then calls insertRfid, asking the user first when the returned value
     * is "0".
     */
    protected void queryRfidStatus(String code) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("method", "getRfidStatus");
            para.put("rfid_key16", code);
            para.put("name", teaName);
            GuardDataApi api = new GuardDataApi(this);
            api.insertManage("getRfidStatus", session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the card to this person using both ids, the printed number and the card code. A
     * positive value in the reply counts as success and reloads the cards.
     */
    protected void insertRfid(String keyout, String code) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("method", "insertRfid");
            para.put("solbasid", solBasId);
            para.put("reqoutid", reqOutId);
            para.put("rfid_keyout", keyout);
            para.put("rfid_key16", code);
            GuardDataApi api = new GuardDataApi(this);
            api.insertManage("insertRfid", session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the validity window together with the account's seyear and sesem. A positive reply
     * value finishes the activity.
     */
    protected void updateSol(){
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("method", "updateSol");
            para.put("solbasid", solBasId);
            para.put("sdate", limitStartDate);
            para.put("edate", limitEndDate);
            para.put("seyear", accountData.getSeyear());
            para.put("sesem", accountData.getSesem());
            GuardDataApi api = new GuardDataApi(this);
            api.updateManage("updateSol", session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the stored picture path, where an empty path removes it. This request does not show the
     * progress dialog.
     */
    protected void updateHeadshot(String picture) {
        try {
            JSONObject para = new JSONObject();
            para.put("method", "updateSolHeadshot");
            para.put("solbasid", solBasId);
            para.put("picture", picture);
            GuardDataApi api = new GuardDataApi(this);
            api.updateManage("updateSolHeadshot", session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the server message, or a generic error text, cut after the first colon. "E01:Not
     * found" becomes "Not found", and a message with no colon stays whole because indexOf returns
     * -1 and substring(0) keeps everything.
     */
    @Override
    public void onFailure(JSONObject data, String apiName) {
        try {
            progressDialog.dismiss();
            String msg = data.has("message") ? data.getString("message") : getString(R.string.unkoown_error);
            msg = msg.substring(msg.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(msg)
                    .setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads a local image when the network is available, and the "upload" reply passes the
     * stored path on to updateHeadshot. Without a network connection a toast is shown instead.
     */
    protected void uploadPhoto(String filePath) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            if (session.isNetworkAvailable(this)) {
                UploadService api = new UploadService(this);
                JSONObject json = new JSONObject();
                json.put("file", filePath);
                api.uploadAppParserFile("upload",
                        session.getTargetUrlBase(), json,
                        session.getAccessToken(), filePath);
            } else {
                Toast.makeText(this,
                        R.string.no_network, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles three results. 100 carries a scanned QR code into applyCardCode. 9981 is treated as
     * the camera capture and uploads photoFile after fixing its orientation. 9973 resolves the
     * picked image's path and uploads it if the file exists.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 100) {
            if (data != null) {
                String qrcode = data.getStringExtra("scan_code");
                AppLog.d(tag, "qrcode = " + qrcode);
                applyCardCode(qrcode);
            }
        } else if(requestCode == 9981) {
            // A canceled capture does nothing. When photoFile is null no capture file is known, so
            // the user is asked to try again.
            if (resultCode == RESULT_OK) {
                if (photoFile != null) {
                    AppLog.d(tag, SchoolApp.getInstance().getScreenWidth()+ ", " + photoFile.getAbsolutePath());
                    imageTools.fixOrientation(photoFile);
                    uploadPhoto(photoFile.getAbsolutePath());
                } else {
                    showMessage("錯誤", "請重新嘗試");
                }
            }
        } else if(requestCode == 9973) {
            if (data != null) {
                String path = FilePicker.getPath(this, data.getData());
                if (new File(path).exists()) {
                    AppLog.d(tag, "file exist!");
                    uploadPhoto(path);
                } else {
                    showMessage("錯誤", "找不到檔案");
                }
            }
        }
    }

    /**
     * Registers with the app, sets the layout and runs initViews. The lists load later, in
     * onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.activity_guard_manage_record);
        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AppLog.d(tag, String.valueOf(event));
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Releases the sound pool. onResume builds a new one, so every pause is followed by a fresh
     * pool before the next scan sound.
     */
    @Override
    public void onPause() {
        super.onPause();
        soundPool.release();
    }

    /**
     * Builds the sound and reloads the selected tab's list each time the screen returns, for
     * example after adding a card on the add-card screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Up to 3 streams at once on the system audio stream; loading the sound runs in the
        // background.
        soundPool = new SoundPool(3, AudioManager.STREAM_SYSTEM, 100);
        soundId = soundPool.load(this, R.raw.card, 1);
        // Reloads whichever tab is showing. tabIndex starts at 0, so the card list loads first.
        if (tabIndex == 1) {
            searchGuardList();
        } else {
            loadCardList();
        }
    }


    /**
     * NFC callback. The new thread only hands the work back to the UI thread, where it vibrates,
     * plays the card sound and applies the code, because views may only be changed on that thread.
     */
    @Override
    public void onBarcodeScanned(String code) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Vibrator vib = (Vibrator) getApplication().getSystemService(Service.VIBRATOR_SERVICE);
                        vib.vibrate(100);
                        soundPool.play(soundId, 15, 15, 1, 0, 1);
                        AppLog.d(tag, "rfid = " + code);
                        applyCardCode(code);
                    }
                });
            }
        });
        thread.start();
    }

    @Override
    public void onSuccess(JSONArray response, String apiName, JSONObject extra) throws JSONException {
        AppLog.d(tag, "ApiName = " + apiName + " para = " + response + " extra = " + extra);
        // Dismissed once for every reply before the switch, so the repeated dismiss calls in the
        // cases below have no further effect.
        progressDialog.dismiss();
        switch (apiName) {
            case "getRfidStatus" :
                progressDialog.dismiss();
                JSONObject data = response.getJSONObject(0);
                // A status value of "0" makes the user confirm the server's message before
                // binding; any other value binds at once. Both paths use the printed number and
                // code captured by the card dialog.
                if (data.optString("value").equals("0")) {
                    String msg = "";
                    if (extra.has("msg")) {
                        msg = extra.optString("msg");
                    }
                    new AlertDialog.Builder(this).setTitle("提示").setMessage(msg)
                            .setCancelable(false)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    insertRfid(rfidKeyOut, cardCode);
                                }
                            }).setNegativeButton(R.string.cancel, null).show();
                } else{
                    insertRfid(rfidKeyOut, cardCode);
                }
                break;
            case "getCard" :
            case "getGuard" :
                // Both list replies switch the empty-list message, then showRecords redraws. The
                // card tab still gets its placeholder rows when the reply is empty.
                if(response.length() > 0){
                    noData.setVisibility(View.GONE);
                } else{
                    noData.setVisibility(View.VISIBLE);
                }
                showRecords(response);
                break;
            case "insertRfid" :
                progressDialog.dismiss();
                JSONObject insertStatus = response.optJSONObject(0);
                // A positive value counts as success. Otherwise the server's msg is shown, or a
                // default failure text when msg is absent.
                int insertId = insertStatus.optInt("value");
                if(insertId > 0) {
                    Toast.makeText(this, "綁定成功", Toast.LENGTH_SHORT).show();
                    loadCardList();
                } else {
                    String msg = "綁定失敗";
                    if(extra.has("msg")){
                        msg = extra.optString("msg");
                    }
                    showMessage(getString(R.string.notice), msg);
                }
                break;
            case "delRfid" :
                progressDialog.dismiss();
                JSONObject delRfid = response.optJSONObject(0);
                int delRid = delRfid.optInt("value");
                if(delRid > 0) {
                    Toast.makeText(this, "註銷成功", Toast.LENGTH_SHORT).show();
                    loadCardList();
                } else {
                    String msg = "註銷失敗";
                    if(extra.has("msg")){
                        msg = extra.optString("msg");
                    }
                    showMessage(getString(R.string.notice), msg);
                }
                break;
            case "delSol" :
                progressDialog.dismiss();
                JSONObject delSol = response.optJSONObject(0);
                int delSid = delSol.optInt("value");
                if(delSid > 0) {
                    Toast.makeText(this, "註銷成功", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    String msg = "註銷失敗";
                    if(extra.has("msg")){
                        msg = extra.optString("msg");
                    }
                    showMessage(getString(R.string.notice), msg);
                }
                break;
            case "updateSol" :
                progressDialog.dismiss();
                JSONObject upSol = response.optJSONObject(0);
                int sid = upSol.optInt("value");
                if(sid > 0) {
                    Toast.makeText(this, "修改成功", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    String msg = "綁定失敗";
                    if(extra.has("msg")){
                        msg = extra.optString("msg");
                    }
                    showMessage(getString(R.string.notice), msg);
                }
                break;
            case "upload" :
                progressDialog.dismiss();
                // Takes the first file's full path from file_list and keeps only the part from
                // "/central" on. A path ending in "/central/p/a.png" becomes "/central/p/a.png",
                // which is then joined to the base URL like picture and sent to updateHeadshot.
                JSONObject resp = response.length() > 0 ? response.getJSONObject(0) : null;
                if(resp != null && !resp.isNull("file_list")){
                    JSONArray array = resp.getJSONArray("file_list");
                    if(array.length() > 0){
                        JSONObject file = array.getJSONObject(0);
                        if(!file.isNull("filefullpath")) {
                            uploadedPath = file.getString("filefullpath");
                            uploadedPath = uploadedPath.substring(uploadedPath.indexOf("/central"));
                            updateHeadshot(uploadedPath);
                        }
                    }
                }
                break;
            case "updateSolHeadshot":
                progressDialog.dismiss();
                // The stored picture becomes the last uploaded path, and the header image reloads
                // from it. A blank path shows the default icon.
                picture = uploadedPath;
                if(!StringUtil.isBlank(picture)){
                    String url = session.getTargetUrlBase().concat(picture);
                    Glide.with(this).load(url).into(pictureImg);
                } else{
                    pictureImg.setImageResource(R.drawable.icon_account_default);
                }
                break;
        }

    }

    /**
     * Inner class, so it reads the activity's tabIndex: every row gets the card layout on tab 0
     * and the record layout on tab 1. Rows marked empty are bound invisible.
     */
    public class GuardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;
        private final int TYPE_CARD = 0;
        private final int TYPE_RECORD = 1;
        private List<JSONObject> items;

        public GuardAdapter(Context context, List<JSONObject> items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        /**
         * Swaps in a new empty list instead of clearing the list passed in, then redraws.
         */
        public void clearItems() {
            this.items = new ArrayList<>();
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Every position gets the same type, so the current tab alone decides the layout.
            return tabIndex;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final JSONObject data = items.get(position);
            int viewType = getItemViewType(position);
            if(viewType == TYPE_RECORD) {
                final RecordViewHolder rHolder = (RecordViewHolder) holder;
                if(data.optBoolean("empty")){
                    rHolder.layout.setVisibility(View.INVISIBLE);
                } else {
                    rHolder.layout.setVisibility(View.VISIBLE);
                }
                // The date shows come_time's day and is then overwritten by leave_time's day when
                // that exists, so a row with both times shows the leave date. A missing time
                // leaves its text empty.
                String come_time = "";
                if(data.has("come_time")){
                    come_time = data.optString("come_time");
                }
                String leave_time = "";
                if(data.has("leave_time")){
                    leave_time = data.optString("leave_time");
                }
                if(!come_time.equals("")){
                    rHolder.dateText.setText(DateTools.formatPattern(come_time, true, "MM/dd(E)"));
                    rHolder.comeTimeText.setText(DateTools.formatPattern(come_time, true, "HH:mm 入校"));
                } else{
                    rHolder.comeTimeText.setText("");
                }
                if(!leave_time.equals("")) {
                    rHolder.dateText.setText(DateTools.formatPattern(leave_time, true, "MM/dd(E)"));
                    rHolder.leaveTimeText.setText(DateTools.formatPattern(leave_time, true, "HH:mm 離校"));
                } else{
                    rHolder.leaveTimeText.setText("");
                }
            } else if(viewType == TYPE_CARD) {
                CardViewHolder cHolder = (CardViewHolder) holder;
                if(data.optBoolean("empty")){
                    cHolder.layout.setVisibility(View.INVISIBLE);
                } else {
                    cHolder.layout.setVisibility(View.VISIBLE);
                }
                final int id = data.optInt("id");
                final String rfid_keyout = data.has("rfid_keyout") ? data.optString("rfid_keyout") : "";
                String status = data.has("status") ? data.optString("status") : "";
                String rfid_key16 = data.has("rfid_key16") ? data.optString("rfid_key16") : "";
                String edate = data.has("edate") ? data.optString("edate") : "";
                String text = "";
                // The check box is hidden on every card row.
                cHolder.checkBox.setVisibility(View.GONE);
                // Status "60" cards are green and show the expiry date, or "usable" when there is
                // none, plus a delete button that asks before calling deleteRfid. Other cards hide
                // the delete button: grey with "no digital certificate" when rfid_key16 is empty,
                // red "unusable" otherwise.
                if(status.equals("60")) {
                    cHolder.cardView.setCardBackgroundColor(Color.parseColor("#1fb28b"));
                    cHolder.cardImg.setImageResource(R.drawable.icon_card_white);
                    text = edate.equals("") ? "可使用" : String.format("效期至%s", DateTools.formatPattern(edate, true, "yyyy/MM/dd"));
                    cHolder.deleteImg.setVisibility(View.VISIBLE);
                    cHolder.deleteImg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            new AlertDialog.Builder(GuardManageRecord.this).setTitle("提示")
                                    .setMessage("確定停用「" + rfid_keyout + "」?")
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            deleteRfid(id);
                                        }
                                    }).setNegativeButton(R.string.cancel, null).show();
                        }
                    });
                } else{
                    if(rfid_key16.equals("")) {
                        cHolder.cardView.setCardBackgroundColor(Color.parseColor("#b2b2b2"));
                        cHolder.cardImg.setImageResource(R.drawable.icon_x_white);
                        text = "無數位證";
                    } else {
                        cHolder.cardView.setCardBackgroundColor(Color.parseColor("#e04f4f"));
                        cHolder.cardImg.setImageResource(R.drawable.icon_card_white);
                        text = "不可使用";
                    }
                    cHolder.deleteImg.setVisibility(View.GONE);
                }
                // A card with no printed number shows a placeholder text instead.
                if(rfid_keyout.equals("")){
                    cHolder.keyText.setText("無卡片外觀碼");
                } else {
                    cHolder.keyText.setText(rfid_keyout);
                }
                cHolder.cardText.setText(text);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // A viewType of 1 gets the record layout; any other value gets the card layout.
            if(viewType == TYPE_RECORD) {
                View view = inflater.inflate(R.layout.activity_guard_manage_record_list,
                        parent, false);
                return new RecordViewHolder(view);
            } else{
                View view = inflater.inflate(R.layout.activity_guard_manage_record_list2,
                        parent, false);
                return new CardViewHolder(view);
            }

        }

        /**
         * Holds one record row's views: the date and the come and leave times.
         */
        class RecordViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            AlleTextView dateText;
            AlleTextView comeTimeText;
            AlleTextView leaveTimeText;
            RecordViewHolder(View view) {
                super(view);
                layout = view.findViewById(R.id.layout);
                dateText = view.findViewById(R.id.dateText);
                comeTimeText = view.findViewById(R.id.come_timeText);
                leaveTimeText = view.findViewById(R.id.leave_timeText);
            }
        }

        /**
         * Holds one card row's views, including the colored card, its status icon and the delete
         * button.
         */
        class CardViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            AlleTextView keyText;
            AlleTextView cardText;
            ImageView cardImg;
            ImageView deleteImg;
            CardView cardView;
            CheckBox checkBox;
            CardViewHolder(View view) {
                super(view);
                layout = view.findViewById(R.id.layout);
                keyText = view.findViewById(R.id.rfid_keyout);
                cardText = view.findViewById(R.id.cardText);
                cardImg = view.findViewById(R.id.cardImg);
                cardView = view.findViewById(R.id.cardView);
                deleteImg = view.findViewById(R.id.deleteImg);
                checkBox = view.findViewById(R.id.checkBox);
            }
        }
    }
}
