/*
 * Shows one student's pickup status and last-30-day pickup history, and lets a parent move the
 * pickup through its stages by posting status updates to the server. Startup runs a fixed chain:
 * initData resolves the student id (a parent's path also requests the pickup people), binds the
 * views, then calls loadPlaces. The getPlace reply fills placeMap and calls loadStdInfo, whose
 * reply sets status, childList, the action button and the record list. The button either opens the
 * departure dialog or sends a status update for every child, and each parUpdate reply reloads the
 * student info so the button follows the new status. The dialog, its tag adapters and
 * initPickupPeople share the selected-id and time fields.
 */
package tw.com.gartavan.app.scss12.schapp.models.pickup;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import app.api.PickupApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.CourseCache;
import app.data.PositionStore;
import app.data.StudentStore;
import app.data.TeacherCache;
import com.zhy.view.flowlayout.FlowLayout;
import app.model.AccountData;
import app.model.PersonRecord;
import app.model.StudentInfo;
import app.util.DateTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.MainActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader;

/**
 * Acts as the ApiCallback for every PickupApi request it makes, so each reply arrives in onSuccess
 * or onFailure keyed by the api name passed with the request; of ActionListener, only onCancel
 * does anything here, and it closes the screen.
 */
public class PickupStdInfo extends NetworkStatusActivity implements ApiCallback, ActionListener {

    /**
     * Simple class name used as the AppLog tag: everything after the last dot, so
     * a.b.PickupStdInfo becomes PickupStdInfo. getClass gives the runtime class, so a subclass
     * would log under its own name.
     */
    private final String className = PickupStdInfo.this.getClass().getName().substring(PickupStdInfo.this.getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp session;
    private LayoutInflater inflater;
    /**
     * Shared busy indicator: each request shows it, and every click handler returns early while it
     * is showing, so taps made during a request are dropped. Only the getStdInfo reply and
     * onFailure dismiss it.
     */
    private ProgressDialog loadingDialog;

    /**
     * stdId comes from loadStdId. status holds the status string of the first record in the last
     * non-empty getStdInfo reply for a parent account, and the action button branches on it;
     * before that reply it is still null.
     */
    private String stdId, status;
    /**
     * Children handled together in one pickup, taken from child_list in the getStdInfo reply; each
     * entry's stdidno is the id that updates are sent for.
     */
    private JSONArray childList = new JSONArray();
    /**
     * Candidate pickup people from getStdPeople; each may carry its own default pickup_place_id,
     * require_mins and car. Filled only for parent accounts.
     */
    private JSONArray peopleList = new JSONArray();
    /**
     * Open places from getPlace, listed as tags in the dialog; the same objects are also stored in
     * placeMap.
     */
    private JSONArray placeList = new JSONArray();
    /**
     * Maps a place id, as a string, to its place object, including the colorCode added in
     * onSuccess; the record adapter looks places up here. A later place with the same id replaces
     * an earlier one.
     */
    private final HashMap<String, JSONObject> placeMap = new HashMap<>();
    /**
     * Palette assigned to places by their list position, wrapping round after six.
     */
    private final String[] colors = {"#428AC7", "#2BC193", "#F4B60E", "#AE7DE8", "#ED77A9", "#FC9835"};

    // Dialog 學生學生,相關人員,地點
    private TagFlowLayout studentFlowLayout, peopleFlowLayout, placeFlowLayout;

    // Dialog
    private AlleTextView timeText, predictText;
    private EditText carEdit;
    private CardView predictCardView;

    // ToolBar
    private AlleTextView nameText, classNameText;
    private ImageView accountImage;

    // Information Layout
    private RecyclerView recyclerView;
    private AlleTextView noDataText;
    // 接送按鈕
    private ImageView btnImage;
    private AlleTextView btnText;
    private CardView btnCardView;
    private AccountData userInfo;

    /**
     * Student ids to pick up. showPickupDialog resets it to every child in childList, and the
     * student tags only display it, so every child is always included.
     */
    private final List<String> selectedStdIds = new ArrayList<>();
    /**
     * Dialog selections; an empty string means not chosen and blocks confirmation. requireMins is
     * the travel time in minutes, departureTime the stamp taken when the minutes were set, and
     * predictTime is departure plus those minutes. They are not cleared between dialog openings.
     */
    private String selectedPlaceId = "", selectedPeopleId = "", requireMins = "", departureTime = "", predictTime = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().addActivity(this);

        setContentView(R.layout.activity_pickup_std_info);
        PickupStdInfo.this.initData();
        // Notification 取消通知
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification id 2 is the id showArrivalNotification posts under, so opening this
            // screen clears a pending departure notification. From API 26 the platform manager is
            // used directly; below it, the compat wrapper is used.
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(2);
            }
        } else {
            NotificationManagerCompat.from(PickupStdInfo.this).cancel(2);
        }
    }

    private void initData() {
        session = SchoolApp.getInstance();
        // The account must be loaded first: loadStdId reads its role, bindViews reads its school
        // number, and initPickupPeople compares against its name.
        userInfo = AccountRepository.getInstance(PickupStdInfo.this).getAccount();

        // Created before loadStdId because a parent's path calls loadStdPeople at once, and that
        // shows this dialog.
        loadingDialog = new ProgressDialog(PickupStdInfo.this);
        inflater = LayoutInflater.from(PickupStdInfo.this);

        // Order matters: bindViews needs the student id to look up the student, the views must be
        // bound before setupButtons attaches its listener, and loadPlaces comes last because its
        // reply starts the loadStdInfo chain that writes to the bound views.
        loadStdId();
        bindViews();
        showTopFragment();

        setupButtons();

        loadPlaces();
    }

    /**
     * showTopFragment - 顯示上方的文字
     */
    private void showTopFragment() {
        FragmentManager fragmentManager = super.getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Adds the toolbar fragment the first time and replaces it when the container already
        // holds one, for example after recreation, so only one toolbar is shown.
        // commitAllowingStateLoss lets the commit run even after the activity state has been
        // saved.
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance("幼兒接送", 4));
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("幼兒接送", 4));
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * 彈出選單XD
     */
    private void showPickupDialog() {
        // Builds a fresh dialog on every call. Its views are stored in fields, so initPickupPeople
        // and showTimePicker always write into the dialog opened most recently.
        View dialogLayout = LayoutInflater.from(PickupStdInfo.this).inflate(R.layout.dialog_pickup_std_info, null);
        AlertDialog.Builder dialog = new AlertDialog.Builder(PickupStdInfo.this);
        dialog.setCancelable(true);
        dialog.setView(dialogLayout);
        final AlertDialog dialogBox = dialog.create();

        // FlowLayout
        studentFlowLayout = dialogLayout.findViewById(R.id.studentFlowLayout);
        peopleFlowLayout = dialogLayout.findViewById(R.id.peopleFlowLayout);
        placeFlowLayout = dialogLayout.findViewById(R.id.placeFlowLayout);

        LinearLayout studentLayout = dialogLayout.findViewById(R.id.studentLayout);
        LinearLayout timeLayout = dialogLayout.findViewById(R.id.timeLayout);
        CardView cancelBtnCardView = dialogLayout.findViewById(R.id.cancelCardView);
        CardView confirmBtnCardView = dialogLayout.findViewById(R.id.confirmCardView);

        timeText = dialogLayout.findViewById(R.id.timeText);
        predictText = dialogLayout.findViewById(R.id.predictText);
        carEdit = dialogLayout.findViewById(R.id.carEdit);
        predictCardView = dialogLayout.findViewById(R.id.predictCardView);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores taps while a request is in progress.
                if (loadingDialog.isShowing()) {
                    return;
                }
                switch (view.getId()) {
                    case R.id.timeLayout: {
                        // Travel-time choices in minutes; the one picked becomes requireMins.
                        String[] mins = new String[]{"5", "10", "15", "20", "30", "45", "60"};
                        showTimePicker(mins, timeText, predictText, predictCardView);
                        break;
                    }
                    case R.id.cancelCardView: {
                        dialogBox.dismiss();
                        break;
                    }
                    case R.id.confirmCardView: {
                        // Checks run in this order and stop at the first missing choice: students,
                        // then person, then place, then arrival time.
                        if (selectedStdIds.size() == 0) {
                            showMessageDialog("提示", "請選擇接送學生");
                        } else if (selectedPeopleId.equals("")) {
                            showMessageDialog("提示", "請選擇接送人員");
                        } else if (selectedPlaceId.equals("")) {
                            showMessageDialog("提示", "請選擇接送地點");
                        } else if (predictTime.equals("")) {
                            showMessageDialog("提示", "請選擇預計抵達時間");
                        } else {
                            // Sends one status 1 update per selected child, all with the same
                            // person, place, times and car. Each call shows the notification and
                            // each reply reloads the student info, so n children mean n requests
                            // and n reloads.
                            for (int i = 0; i < selectedStdIds.size(); i++) {
                                String stdIdNo = selectedStdIds.get(i);
                                sendPickupUpdate("1", stdIdNo, selectedPeopleId, selectedPlaceId, departureTime, predictTime, null, requireMins, carEdit.getText().toString());
                            }
                            // Closes right after sending, before any reply arrives; problems are
                            // reported later by onFailure or by the parUpdate branch of onSuccess.
                            dialogBox.dismiss();
                        }
                        break;
                    }
                }
            }
        };

        timeLayout.setOnClickListener(clickListener);
        cancelBtnCardView.setOnClickListener(clickListener);
        confirmBtnCardView.setOnClickListener(clickListener);

        // create data
        if (childList.length() > 1) {
            // The student row is shown only when more than one child is picked up together; with a
            // single child there is nothing to choose.
            studentLayout.setVisibility(View.VISIBLE);
        } else {
            studentLayout.setVisibility(View.GONE);
        }

        // Preselects every child; a child without stdidno contributes an empty string. Next,
        // initPickupPeople(null) preselects the person whose name equals the account name. The
        // adapters are set after that, so their first draw already shows these defaults.
        selectedStdIds.clear();
        for (int i = 0; i < childList.length(); i++) {
            JSONObject object = childList.optJSONObject(i);
            String stdIdNo = object.has("stdidno") ? object.optString("stdidno") : "";
            selectedStdIds.add(stdIdNo);
        }

        // 預設是監護人,並且預設為點選
        initPickupPeople(null);

        // 點選接送人員
        setupTagLayout("student", studentFlowLayout, toJsonList(childList));
        // Each list is copied into a List for TagAdapter; the type string selects which fields the
        // tag shows and which selection it reads.
        setupTagLayout("people", peopleFlowLayout, toJsonList(peopleList));
        setupTagLayout("place", placeFlowLayout, toJsonList(placeList));

        dialogBox.show();
    }

    /**
     * 初始化接送人員
     */
    private void initPickupPeople(String id) {
        // Finds the person to preselect. With id null it takes the first entry whose name equals
        // the account's name; otherwise it takes the entry whose numeric id, as a string, equals
        // id. A missing id reads as 0, so id "0" matches such an entry.
        JSONObject defaultObject = new JSONObject();
        for (int i = 0; i < peopleList.length(); i++) {
            JSONObject object = peopleList.optJSONObject(i);
            int peopleId = object.optInt("id");
            String name = object.has("name") ? object.optString("name") : "";
            if ((id == null && name.equals(userInfo.getName())) || (id != null && id.equals(String.valueOf(peopleId)))) { // default guard
                defaultObject = object;
                break;
            }
        }

        // An empty defaultObject means no match was found, and then the selections, times and
        // labels keep their current values.
        if (defaultObject.length() > 0) { // 預設帶入情況
            int peopleId = defaultObject.optInt("id");
            String pickup_place_id = defaultObject.has("pickup_place_id") ? defaultObject.optString("pickup_place_id") : "";
            String require_mins = defaultObject.has("require_mins") ? defaultObject.optString("require_mins") : "";
            String car = defaultObject.has("car") ? defaultObject.optString("car") : "";


            // Choosing a person replaces the place, minutes and car with that person's stored
            // values; an empty pickup_place_id clears the place choice.
            selectedPeopleId = String.valueOf(peopleId);
            selectedPlaceId = pickup_place_id;
            requireMins = require_mins;

            carEdit.setText(car);

            // Without stored minutes, only the labels are reset and the prediction card is hidden.
            if (requireMins.equals("")) {
                timeText.setText("選擇時間");
                predictCardView.setVisibility(View.GONE);
            } else {
                // The departure is stamped now and the arrival is predicted from it: with
                // require_mins "15" and a departure at 08:00, predictTime is 08:15 and the card
                // reads 預計 08:15 抵達. A non-numeric require_mins makes Integer.parseInt throw.
                departureTime = DateTools.currentTimestamp(14);
                predictTime = DateTools.addMinutes(departureTime, Integer.parseInt(requireMins));
                AppLog.print(className, String.format("%s,%s,%s", predictTime, departureTime, requireMins));

                timeText.setText(requireMins);
                predictText.setText(DateTools.formatPattern(predictTime, true, "預計 HH:mm 抵達"));
                predictCardView.setVisibility(View.VISIBLE);
            }
        }

        // Only a tap on a person (id non-null) refreshes the place tags. With id null this runs
        // before setupTagLayout, when placeFlowLayout has no adapter yet.
        if (id != null) {
            placeFlowLayout.getAdapter().notifyDataChanged();
        }
    }

    /**
     * 顯示出紀錄內容
     */
    private void showRecords(JSONArray jsonArray) {
        // Wraps the records in a new adapter and layout manager on each call, so the list always
        // shows the latest reply.
        List<JSONObject> objectList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            objectList.add(jsonArray.optJSONObject(i));
        }

        PickupRecordAdapter adapter = new PickupRecordAdapter(PickupStdInfo.this, objectList);
        LinearLayoutManager manager = new LinearLayoutManager(PickupStdInfo.this);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
    }

    private void bindViews() {
        accountImage = findViewById(R.id.accountImg);
        nameText = findViewById(R.id.nameText);
        classNameText = findViewById(R.id.classnameText);

        btnCardView = findViewById(R.id.btnCardView);

        recyclerView = findViewById(R.id.recyclerView);

        btnImage = findViewById(R.id.btnImg);
        btnText = findViewById(R.id.btnText);

        noDataText = findViewById(R.id.nodata);

        // Looks up the student by the id from loadStdId. If it is not found, the dialog's confirm
        // finishes the activity through onCancel; the dialog does not block, so initData still
        // goes on to setupButtons and loadPlaces.
        StudentInfo studentInfo = StudentStore.getInstance(PickupStdInfo.this).findByIdText(stdId);
        if (studentInfo == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(PickupStdInfo.this);
            builder.setTitle(R.string.notice)
                    .setMessage("找不到學生資料")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            onCancel();
                        }
                    }).show();
        } else {
            String grade = studentInfo.getGrade();
            String classNum = studentInfo.getClassNo();
            // The class name is looked up with grade and class number concatenated into one
            // string; for example, "3" and "05" give "305".
            String className_ = CourseCache.getInstance(this).getClassName(grade + classNum);

            PersonalPhotoLoader.showStudentPhoto(accountImage, userInfo.getSchno(), studentInfo.getStdId());

            nameText.setText(studentInfo.getName());
            classNameText.setText(className_);
        }
    }

    /**
     * @param type      清單種類（student、people、place）
     * @param flowLayou 要改變的flow物件
     * @param list      要新增的清單
     */
    private void setupTagLayout(final String type, TagFlowLayout flowLayou, final List<JSONObject> list) {

        // One adapter type serves all three tag lists; type decides which fields are shown and
        // which selection field is read or written.
        TagAdapter<JSONObject> adapterTag = new TagAdapter<JSONObject>(list) {
            @Override
            public View getView(FlowLayout parent, int position, JSONObject object) {
                View view = inflater.inflate(R.layout.activity_guard_item, parent, false);
                LinearLayout layout = view.findViewById(R.id.layout);
                ImageView checkImage = view.findViewById(R.id.img);
                AlleTextView contentText = view.findViewById(com.youth.banner.R.id.text);

                checkImage.setVisibility(View.GONE);

                // Every field is read for each tag whatever the type; an absent name gives an
                // empty label, and an absent id reads as 0.
                String stdName = object.has("name") ? object.optString("name") : "";
                String stdIdNo = object.has("stdidno") ? object.optString("stdidno") : "";

                String parName = object.has("name") ? object.optString("name") : "";
                String callText = object.has("call") ? object.optString("call") : "";
                int parId = object.optInt("id");

                String placeName = object.has("name") ? object.optString("name") : "";
                String subName = object.has("subname") ? object.optString("subname") : "";
                int placeId = object.optInt("id");

                // A tag is drawn selected when its key matches the current selection: any id in
                // selectedStdIds for students, selectedPeopleId for people, and selectedPlaceId
                // for places.
                boolean isSelected = false;
                switch (type) {
                    case "student": {
                        contentText.setText(stdName);
                        if (selectedStdIds.contains(stdIdNo)) {
                            isSelected = true;
                        }
                        break;
                    }
                    case "people": {
                        contentText.setText(parName);
                        if (selectedPeopleId.equals(String.valueOf(parId))) {
                            isSelected = true;
                        }
                        break;
                    }
                    case "place": {
                        contentText.setText(placeName);
                        if (selectedPlaceId.equals(String.valueOf(placeId))) {
                            isSelected = true;
                        }
                        break;
                    }
                }

                // Selected tags get white text, a visible check mark and the green outline; all
                // others get grey text and the grey outline.
                if (isSelected) {
                    contentText.setTextColor(Color.parseColor("#ffffff"));
                    checkImage.setVisibility(View.VISIBLE);
                    layout.setBackgroundResource(R.drawable.pub_btn_green_stroke3);
                } else {
                    contentText.setTextColor(Color.parseColor("#a8a8a8"));
                    checkImage.setVisibility(View.GONE);
                    layout.setBackgroundResource(R.drawable.pub_btn_grey_stroke4);
                }
                return view;
            }

            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);
                // Selection is kept in the fields, not in the library's own checked state. A
                // person tap stores the id and reapplies that person's defaults, a place tap
                // stores the place id, and a student tap changes nothing.
                JSONObject object = list.get(position);
                String stdIdNo = object.has("stdidno") ? object.optString("stdidno") : "";

                int guardId = object.optInt("id");
                int placeId = object.optInt("id");

                switch (type) {
                    case "people": {
                        selectedPeopleId = String.valueOf(guardId);
                        initPickupPeople(selectedPeopleId);
                        break;
                    }
                    case "place": {
                        selectedPlaceId = String.valueOf(placeId);
                        break;
                    }
                }

                // Redraws every tag so that only the newly matching ones are highlighted.
                this.notifyDataChanged();
            }
        };

        flowLayou.setAdapter(adapterTag); // 預設選現成監護人
    }

    private void setupButtons() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (loadingDialog.isShowing()) {
                    return;
                }
                switch (view.getId()) {
                    case R.id.btnCardView: {
                        // status is the first record's latest status: 1 asks the user to confirm
                        // arrival, 2 asks the user to confirm completion, and any other value
                        // opens the departure dialog.
                        if (status.equals("1")) {
                            new AlertDialog.Builder(PickupStdInfo.this)
                                    .setTitle("提示")
                                    .setMessage("是否已抵達？")
                                    .setCancelable(true)
                                    .setNegativeButton(R.string.cancel, null)
                                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // On confirm, every child in childList is marked
                                            // status 2 with the current time as the arrival time;
                                            // the other fields are null and are therefore left out
                                            // of the request.
                                            for (int i = 0; i < childList.length(); i++) {
                                                JSONObject object = childList.optJSONObject(i);
                                                String stdIdNo = object.has("stdidno") ? object.optString("stdidno") : "";
                                                sendPickupUpdate("2", stdIdNo, null, null, null, null, DateTools.currentTimestamp(14), null, null);
                                            }
                                        }
                                    })
                                    .show();
                        } else if (status.equals("2")) {
                            new AlertDialog.Builder(PickupStdInfo.this)
                                    .setTitle("提示")
                                    .setMessage("是否已完成接送？")
                                    .setCancelable(true)
                                    .setNegativeButton(R.string.cancel, null)
                                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Marks every child status 3, pickup finished, with no
                                            // extra fields.
                                            for (int i = 0; i < childList.length(); i++) {
                                                JSONObject object = childList.optJSONObject(i);
                                                String stdIdNo = object.has("stdidno") ? object.optString("stdidno") : "";
                                                sendPickupUpdate("3", stdIdNo, null, null, null, null, null, null, null);
                                            }
                                        }
                                    })
                                    .show();

                        } else { // Status 是 3 或 0
                            showPickupDialog();
                        }
                        break;
                    }
                }
            }
        };

        btnCardView.setOnClickListener(clickListener);
    }

    /**
     * Load Place
     */
    protected void loadPlaces() {
        // Shows the loading dialog and requests only open places; the reply arrives in onSuccess
        // as "getPlace", and a failed request goes to onFailure.
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("method", "getPlace");
            para.put("onlyOpen", "1");

            PickupApi pickupApi = new PickupApi(this);
            pickupApi.selectPickupSetting("getPlace", session.getServerUrl(), para, session.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 設定接送按鈕為目前狀態
     */
    protected void loadStdInfo() {

        try {
            loadingDialog.setMessage(getString(R.string.loading));
            loadingDialog.show();

            JSONObject para = new JSONObject();
            para.put("method", "getStdInfo");
            // Asks for records from 30 days before today up to today. Both dates come from
            // DateTools.currentTimestamp(8), and the start date is shifted back with addDays.
            para.put("sdate", DateTools.addDays(DateTools.currentTimestamp(8), -30));
            para.put("edate", DateTools.currentTimestamp(8));
            para.put("stdid", stdId);
            // A parent account also sends its user id as parid; other roles send only the student
            // id.
            if (userInfo.getRole().equals("par")) {
                para.put("parid", userInfo.getUserid());
            }

            PickupApi pickupApi = new PickupApi(this);
            pickupApi.selectPickup("getStdInfo", session.getServerUrl(), para, session.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 設定接送人員
     */
    protected void loadStdPeople() {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {
            JSONObject para = new JSONObject();
            // Requests the student's pickup people; a non-empty reply replaces peopleList. Its
            // success branch does not dismiss the loading dialog; the getStdInfo reply that
            // follows does.
            para.put("method", "getStdPeople");
            para.put("stdid", stdId);

            PickupApi pickupApi = new PickupApi(this);
            pickupApi.selectPickup("getStdPeople", session.getServerUrl(), para, session.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pickup Update
     */
    protected void sendPickupUpdate(String status, String stdIdNo, String peopleId, String placeId,
                                    String departureTime, String predictTime, String arrivalTime,
                                    String require_Mins, String car) {

        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();

        // The local notification is posted before the request is sent, whether or not the server
        // later accepts it.
        if (status.equals("1")) {
            String title = "幼兒接送通知";
            String content = "快速幼兒接送";
            showArrivalNotification(title, content);
        }

        try {
            // org.json removes a key whose value is put as null, so updates for statuses 2 and 3
            // carry only method, status and stdidno, plus the arrival time for status 2.
            JSONObject para = new JSONObject();
            para.put("method", "parUpdate");
            para.put("status", status);
            para.put("stdidno", stdIdNo);
            para.put("pickup_people_id", peopleId);
            para.put("pickup_place_id", placeId);
            para.put("pickup_departure_time", departureTime);
            para.put("pickup_predict_time", predictTime);
            para.put("pickup_arrival_time", arrivalTime);

            // Travel minutes and car are sent only when setting out.
            if (status.equals("1")) {
                para.put("require_mins", require_Mins);
                para.put("car", car);
            }

            PickupApi pickupApi = new PickupApi(this);
            pickupApi.updatePickup("parUpdate", session.getServerUrl(), para, session.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showArrivalNotification(String title, String content) {
        Intent i = new Intent(this, MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("notification", true);
        bundle.putBoolean("goPickupStdInfo", true);
        i.putExtras(bundle);

        // Request code 0 means later calls reuse the same PendingIntent (immutable, as Android 12+
        // requires). Tapping opens MainActivity with extras asking it to return to this screen.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_IMMUTABLE);
        // Uses the device's default notification sound.
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // From API 26, notifications need a channel, so channel "alle" is created with high
        // importance, lights and vibration before the notification is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            String description = getString(R.string.app_name);
            NotificationChannel channel = new NotificationChannel("alle",
                    name,
                    NotificationManager.IMPORTANCE_HIGH);

            channel.setDescription(description);
            channel.enableLights(true);
            channel.enableVibration(true);

            // The vibration pattern alternates off and on for one second each; the lights flash
            // red for three seconds on and three seconds off.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "alle")
                    .setPriority(NotificationManager.IMPORTANCE_HIGH)
                    .setSmallIcon(R.drawable.ic_launcher_white)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                    .setSound(soundUri)
                    .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                    .setLights(Color.RED, 3000, 3000)
                    .setContentIntent(pendingIntent)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
                // Posts under id 2, so a new departure replaces the previous notification and
                // onCreate can cancel it.
                notificationManager.notify(2, notificationBuilder.build());
            }

        } else {
            // Below API 26 the channel id is ignored and the priority is set on the notification
            // itself.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "alle")
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setSmallIcon(R.drawable.ic_launcher_white)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                    .setSound(soundUri)
                    .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                    .setLights(Color.RED, 3000, 3000)
                    .setContentIntent(pendingIntent);

            notificationBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE);

            notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            NotificationManagerCompat.from(this).notify(2, notificationBuilder.build());
        }
    }

    /**
     * Not cancelable: only the confirm button closes it.
     */
    private void showMessageDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(PickupStdInfo.this);
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    private void showTimePicker(final String[] options, final AlleTextView timeView, final AlleTextView predictView, final CardView predictCard) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(PickupStdInfo.this);
        builder.setTitle("選擇時間");
        // No item is preselected (-1). Picking one closes the list and recomputes the prediction
        // from now: picking "30" at 17:10 sets predictTime to 17:40 and the label to 預計 17:40 抵達.
        builder.setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                requireMins = options[which];
                departureTime = DateTools.currentTimestamp(14);
                predictTime = DateTools.addMinutes(departureTime, Integer.parseInt(requireMins));

                timeView.setText(requireMins);
                predictView.setText(DateTools.formatPattern(predictTime, true, "預計 HH:mm 抵達"));
                predictCard.setVisibility(View.VISIBLE);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    @Override
    public void onCancel() {
        // Closes the screen; the failed student lookup in bindViews calls this.
        finish();
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onReset2() {

    }

    /**
     * Copies the array into a list for TagAdapter; optJSONObject gives null for any entry that is
     * not an object.
     */
    private List<JSONObject> toJsonList(JSONArray jsonArray) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(jsonArray.optJSONObject(i));
        }
        return list;
    }

    private void loadStdId() {
        // A parent's student comes from the account, and that parent's pickup people are requested
        // at once. Other roles read the student id from the intent's stdid extra and never load
        // pickup people.
        if (userInfo.getRole().equals("par")) {
            stdId = userInfo.getParStdid();
            loadStdPeople();
        } else {
            stdId = getIntent().getStringExtra("stdid");
        }
    }

    @Override
    public void onFailure(JSONObject apiResult, String apiName) {
        try {
            // Always dismisses the loading dialog first. It then shows the server message with
            // everything up to the first colon removed, so "E12:No data" becomes "No data";
            // without a colon, indexOf returns -1 and the message is kept whole.
            loadingDialog.dismiss();

            String message = apiResult.has("message") ? apiResult.getString("message") : this.getString(R.string.unkoown_error);

            message = message.substring(message.indexOf(":") + 1);
            showMessageDialog(getString(R.string.error), message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra) throws JSONException {
        AppLog.print(className, "ApiName = " + apiName + " para = " + para + " extra = " + extra);
        switch (apiName) {
            case "getStdPeople": {
                // An empty reply keeps the previous list.
                if (para.length() > 0) {
                    peopleList = para;
                }
                break;
            }
            case "getStdInfo": {
                // The only success branch that dismisses the loading dialog; it closes the startup
                // chain.
                loadingDialog.dismiss();
                if (para.length() > 0) {
                    if (userInfo.getRole().equals("par")) {
                        // The first record's status and out_type decide the button. A non-object
                        // first entry is treated as an empty object, so status "" falls into the
                        // last branch.
                        JSONObject statusObj = para.optJSONObject(0) == null ? new JSONObject() : para.optJSONObject(0);

                        String status = statusObj.has("status") ? statusObj.optString("status") : "";
                        String out_type = statusObj.has("out_type") ? statusObj.optString("out_type") : "";

                        this.status = status;

                        // Status 1 (set out) shows the blue arrival button, and status 2 (arrived)
                        // the orange completion button. Status 3 with out_type other than 1, or
                        // status -1, hides the button. Every other value, including 0, empty and 3
                        // with out_type 1, shows the green start button.
                        if (status.equals("1")) {
                            btnCardView.setVisibility(View.VISIBLE);
                            btnCardView.setCardBackgroundColor(Color.parseColor("#249aff"));
                            btnImage.setImageResource(R.drawable.icon_pickup_car_w2);
                            btnText.setText("  我已抵達  ");
                        } else if (status.equals("2")) {
                            btnCardView.setVisibility(View.VISIBLE);
                            btnCardView.setCardBackgroundColor(Color.parseColor("#ffa700"));
                            btnImage.setImageResource(R.drawable.icon_confirm_white2);
                            btnText.setText("  完成接送  ");
                        } else if (status.equals("3") && !out_type.equals("1")) {
                            btnCardView.setVisibility(View.GONE);
                        } else if (status.equals("-1")) {
                            btnCardView.setVisibility(View.GONE);
                        } else { // 0或一開始沒資料
                            btnCardView.setVisibility(View.VISIBLE);
                            btnCardView.setCardBackgroundColor(Color.parseColor("#1fb28b"));
                            btnImage.setImageResource(R.drawable.icon_pickup_car_w2);
                            btnText.setText("出發接孩子");
                        }
                    } else {
                        // Only parent accounts get the action button.
                        btnCardView.setVisibility(View.GONE);
                    }

                    showRecords(para);
                    noDataText.setVisibility(View.GONE);
                } else {
                    // With no records, the list and status are left as they were and only the
                    // no-data text is shown.
                    noDataText.setVisibility(View.VISIBLE);
                }

                // childList is replaced on every reply, even an empty one; a reply without
                // child_list empties it, leaving no children for the button's updates.
                childList = extra.has("child_list") ? extra.optJSONArray("child_list") : new JSONArray();
                break;
            }
            case "parUpdate": {
                // A positive value in the first row means success; otherwise the server's msg is
                // shown when present. The student info is reloaded either way, so the button and
                // list follow the server.
                if (para.optJSONObject(0).optInt("value") > 0) {
                    Toast.makeText(PickupStdInfo.this, "操作成功", Toast.LENGTH_SHORT).show();
                } else {
                    if (extra.has("msg")) {
                        showMessageDialog("提示", extra.optString("msg"));
                    } else {
                        Toast.makeText(PickupStdInfo.this, "操作失敗", Toast.LENGTH_SHORT).show();
                    }
                }
                loadStdInfo();
                break;
            }
            case "getPlace": {
                if (para.length() > 0) {
                    // An empty reply keeps the previous places; the loop below then has nothing to
                    // run over.
                    placeList = para;
                }
                for (int i = 0; i < para.length(); i++) {
                    JSONObject object = para.optJSONObject(i);
                    // Each place gets a colour by position, wrapping round: the seventh place
                    // (index 6) gets colors[0]. The object is changed in place, so the placeList
                    // entries carry the colour too.
                    int id = object.optInt("id");
                    // 顏色依序循環使用
                    object.put("colorCode", colors[i % colors.length]);

                    placeMap.put(String.valueOf(id), object);
                }

                // Student info is loaded only after places, so the records are bound with placeMap
                // already filled.
                loadStdInfo(); // for 幼兒清單
                break;
            }
        }
    }

    /**
     * Binds one row per record from the getStdInfo reply, styling it by status and by the place
     * found in placeMap.
     */
    public class PickupRecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private List<JSONObject> items;

        public PickupRecordAdapter(Context context, List<JSONObject> items) {
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            JSONObject object = items.get(position);
            PickupRecordViewHolder holder = (PickupRecordViewHolder) viewHolder;
            String date = object.has("date") ? object.optString("date") : "";
            String status = object.has("status") ? object.optString("status") : ""; // 1:出發, 2:已抵達, 3:完成接送, 0:滯留, -1:請假
            String out_type = object.has("out_type") ? object.optString("out_type") : "";
            // A missing place id becomes "0" and a missing out_set_id becomes "0". An id not in
            // placeMap yields an empty place object, so its name, subname and colour are all
            // empty.
            String pickup_place_id = object.has("pickup_place_id") ? object.optString("pickup_place_id") : "0";
            String stdmemname = object.has("stdmemname") ? object.optString("stdmemname") : "";
            String out_time = object.has("out_time") ? object.optString("out_time") : "";
            String out_set_role = object.has("out_set_role") ? object.optString("out_set_role") : "";
            String out_set_id = object.has("out_set_id") ? object.optString("out_set_id") : "0";
            String predict_time = object.has("pickup_predict_time") ? object.optString("pickup_predict_time") : "";
            String arrival_time = object.has("pickup_arrival_time") ? object.optString("pickup_arrival_time") : "";

            JSONObject placeObj = new JSONObject();
            if (placeMap.containsKey(pickup_place_id)) {
                placeObj = placeMap.get(pickup_place_id);
            }

            String placeName = placeObj.has("name") ? placeObj.optString("name") : "";
            String subName = placeObj.has("subname") ? placeObj.optString("subname") : "";
            String colorCode = placeObj.has("colorCode") ? placeObj.optString("colorCode") : "";

            // Outline for the tag, stroked below in the row's colour.
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(3.0F);

            // Statuses 1 and 2 show the place's short name in the tag, padding a one-character
            // name so "A" becomes "  A  ", together with the place name; when the place has no
            // subname, both read 無.
            if (status.equals("1") || status.equals("2")) {
                if (subName.equals("")) {
                    holder.tagText.setText("  無  ");
                    holder.placeText.setText("無");
                } else {
                    if (subName.length() == 1) {
                        holder.tagText.setText(String.format("  %s  ", subName));
                    } else {
                        holder.tagText.setText(subName);
                    }

                    holder.placeText.setText(placeName);
                }

                holder.extraText.setVisibility(View.VISIBLE);
                holder.peopleText.setText(stdmemname);
                holder.extraText2.setVisibility(View.VISIBLE);
            } else if (status.equals("3")) {
                // Status 3 by school bus (out_type 1) uses fixed texts and its own colour.
                if (out_type.equals("1")) { // 校車
                    holder.tagText.setText("校車");
                    holder.extraText.setVisibility(View.GONE);
                    holder.peopleText.setText("搭乘校車");
                    holder.extraText2.setVisibility(View.GONE);
                    colorCode = "#c9795a";
                } else {
                    // Status 3 recorded by school staff shows the staff member's position and
                    // name, and grey is used when the record has no place.
                    if (out_set_role.equals("sch")) { // 教師帶的
                        if (placeName.equals("")) {
                            colorCode = "#b5b5b5";
                        }
                        holder.tagText.setText("  無  ");
                        holder.extraText.setVisibility(View.VISIBLE);

                        // out_set_id is parsed as an integer teacher id; if that staff member is
                        // not in TeacherCache, peopleText is left untouched.
                        PersonRecord record = TeacherCache.getInstance(PickupStdInfo.this).findById(Integer.parseInt(out_set_id));
                        if (record != null) {
                            String positionId = record.getPosId();
                            String name = record.getName();

                            String title = PositionStore.getInstance(PickupStdInfo.this).getPosName(positionId);
                            holder.peopleText.setText(String.format("%s %s", title, name));
                        }
                        holder.placeText.setText(placeName);
                        holder.extraText2.setText("登記離校");
                        holder.extraText2.setVisibility(View.VISIBLE);
                    } else if (out_set_role.equals("par")) { // 家長帶的
                        // Status 3 recorded by a parent is shown like statuses 1 and 2, in grey
                        // when the place has no subname.
                        if (subName.equals("")) {
                            holder.tagText.setText("  無  ");
                            holder.placeText.setText("無");
                            colorCode = "#b5b5b5";
                        } else {
                            if (subName.length() == 1) {
                                holder.tagText.setText(String.format("  %s  ", subName));
                            } else {
                                holder.tagText.setText(subName);
                            }
                            holder.placeText.setText(placeName);
                        }

                        holder.extraText.setVisibility(View.VISIBLE);
                        holder.peopleText.setText(stdmemname);
                        holder.extraText2.setVisibility(View.VISIBLE);
                    }
                }
            } else if (status.equals("0")) {
                // Statuses 0 (stayed) and -1 (leave) use fixed labels and colours and hide the
                // extra texts.
                holder.tagText.setText("滯留");
                holder.placeText.setText("滯留");
                holder.extraText.setVisibility(View.GONE);
                holder.peopleText.setText("");
                holder.extraText2.setVisibility(View.GONE);

                colorCode = "#99b119";
            } else if (status.equals("-1")) {
                holder.tagText.setText("請假");
                holder.placeText.setText("請假");
                holder.extraText.setVisibility(View.GONE);
                holder.peopleText.setText("");
                holder.extraText2.setVisibility(View.GONE);

                colorCode = "#40d3e6";
            } else if (status.equals("")) {
                // A record without a status gets the grey 無 tag; any other status value changes no
                // text.
                holder.tagText.setText("  無  ");
                holder.extraText.setVisibility(View.GONE);
                holder.peopleText.setText("");
                holder.extraText2.setVisibility(View.GONE);

                colorCode = "#b5b5b5";
            }

            // Any case that left the colour empty falls back to grey, so Color.parseColor gets a
            // value.
            if (colorCode == null || colorCode.equals("")) {
                colorCode = "#b5b5b5";
            }
            drawable.setStroke(2, Color.parseColor(colorCode));

            holder.tagText.setBackground(drawable);
            holder.tagText.setTextColor(Color.parseColor(colorCode));
            holder.placeText.setTextColor(Color.parseColor(colorCode));

            // The date is shown on two lines, with month/day above the weekday.
            holder.dateText.setText(DateTools.formatPattern(date, true, "MM/dd\n(E)"));
            if (out_time.equals("")) {
                holder.timeText.setText("無離校時間");
            } else {
                holder.timeText.setText(DateTools.formatPattern(out_time, true, "HH:mm 離校"));
            }

            // Only the first row shows the predicted time (status 1) or the arrival time (status
            // 2).
            if (position == 0) {
                if (status.equals("1")) {
                    holder.predictText.setText(DateTools.formatPattern(predict_time, true, "預計HH:mm抵達"));
                } else if (status.equals("2")) {
                    holder.predictText.setText(DateTools.formatPattern(arrival_time, true, "HH:mm已抵達"));
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.activity_pickup_std_info_item, parent, false);
            return new PickupRecordViewHolder(view);
        }

        class PickupRecordViewHolder extends RecyclerView.ViewHolder {
            AlleTextView dateText, tagText, peopleText, timeText, extraText, extraText2, placeText, predictText;
            LinearLayout peopleLayout;

            PickupRecordViewHolder(View view) {
                super(view);

                peopleLayout = view.findViewById(R.id.peopleLayout);

                dateText = view.findViewById(R.id.dateText);
                tagText = view.findViewById(R.id.tagText);
                peopleText = view.findViewById(R.id.peopleText);
                timeText = view.findViewById(R.id.timeText);
                extraText = view.findViewById(com.youth.banner.R.id.text);
                extraText2 = view.findViewById(com.youth.banner.R.id.text2);
                placeText = view.findViewById(R.id.placeText);
                predictText = view.findViewById(R.id.predictText);

                // tagText starts hidden; binding sets only its text and style.
                tagText.setVisibility(View.GONE);

            }
        }
    }
}
