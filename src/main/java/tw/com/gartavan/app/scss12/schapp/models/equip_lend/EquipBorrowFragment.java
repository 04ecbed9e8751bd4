/*
 * Runs the borrow screen of the equipment lending flow: the user picks a department and a teacher,
 * a return date and time or the semester option, and builds a list of equipment by scanning or
 * typing a number. Confirming sends one "check_" request per listed item through the host
 * EquipLendBorrowReturnActivity, and onBorrowResult collects each reply into statusList. Once
 * every item comes back as "可借用", a second round of "send_" requests goes out, and
 * onBorrowFinished counts those replies before swapping the list for a success panel.
 * BorrowAdapter renders the shared equipList and reads statusList to show a per-row message.
 */
package tw.com.gartavan.app.scss12.schapp.models.equip_lend;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import app.core.AppLog;
import app.core.SchoolApp;
import app.data.AccountRepository;
import app.data.DeptStore;
import app.data.PositionStore;
import app.data.TeacherCache;
import app.util.DateTools;
import app.util.DensityUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.AccountData;
import app.model.DeptInfo;
import app.model.PersonRecord;
import app.model.RoleInfo;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class EquipBorrowFragment extends Fragment {
    /**
     * Tag used for the debug logs of both the fragment and its adapter.
     */
    String logTag = "BorrowFragment";
    /**
     * Department names shown in the picker. They are built once by loadDeptNames and stay
     * index-aligned with deptList.
     */
    private String[] deptItems;
    private String teacherId = "";
    private String teacherName;
    private String teacherIdno;
    private String teaposName;
    private String teausername;
    private Context context;
    private AccountData userInfo;


    private TimePickerDialog timePickerDialog;
    private DatePickerDialog datePickerDialog;
    /**
     * Items chosen for borrowing, as scan or lookup JSON objects. The adapter holds this same list
     * reference, and both request rounds iterate it.
     */
    private ArrayList<JSONObject> equipList = new ArrayList<JSONObject>();
    /**
     * Used as a set of item keys, with empty values, to reject duplicates. The key is group_uuid
     * for groups and uuid otherwise, so it must be kept in step with equipList on every add,
     * remove and clear.
     */
    private HashMap<String, String> eqipLists = new HashMap<String, String>();
    BorrowAdapter adapter;
    private ProgressDialog progressDialog;
    /**
     * Holds the dept_id and dept_name for each picker row, at the same index as deptItems, so a
     * tapped index can be mapped back to an id.
     */
    private final ArrayList<HashMap<String, Object>> deptList = new ArrayList<HashMap<String, Object>>();
    /**
     * Rebuilt on every teacher picker open. Each row maps teaid, teaname, idno, posname and
     * username, at the same index as the names shown.
     */
    private ArrayList<HashMap<String, Object>> teacherList = new ArrayList<HashMap<String,
            Object>>();

    private RecyclerView recyclerView;
    TextView deptText, teacherText, dateText, timeText, countText, successText;
    AlleTextView titleText;
    TextView deptTitleText, timeTitleText, dateTitleText, noTitleText;
    EditText memoEdit, noEdit;
    CheckBox semesterCheck;
    LinearLayout deptButton, teacherButton, hintLayout;
    CardView addButton, confirmButton, listCard;
    ImageView scanButton, picImage;
    ConstraintLayout successLayout;

    /**
     * Both stay empty until a department is picked. Confirm refuses to send while deptId is empty.
     */
    String deptId = "";
    String deptName = "";
    /**
     * Held as "yyyyMMdd" after picking. Confirm joins it with time into the 12-character
     * s_return_time value.
     */
    String date = "";
    /**
     * Held as "HHmm", with each part zero-padded to two digits.
     */
    String time = "";
    /**
     * Seeds the date and time pickers with their start values and is updated by each pick, so
     * reopening a picker shows the last choice.
     */
    private Calendar calendar = Calendar.getInstance();
    private SimpleDateFormat dfDate = new SimpleDateFormat("yyyyMMdd");
    /**
     * Counters for the "check_" round. totalCount is the number of items sent, doneCount counts
     * replies of any kind, and okCount counts "可借用" replies.
     */
    int totalCount = 0;
    int doneCount = 0;
    int okCount = 0;
    /**
     * Last check reply per item key. The adapter reads it to show a row's hint, and each confirm
     * replaces it with a new map.
     */
    HashMap<String, String> statusList = new HashMap<String, String>();
    /**
     * successCount is the number of items sent in the "send_" round, and finishCount counts its
     * replies.
     */
    int successCount = 0;
    int finishCount = 0;
    int failCount = 0;

    // 建立Intent管理者，跟使用者要求權限
    ActivityResultLauncher<Intent> scanLauncher;
    ActivityResultLauncher<String> permissionLauncher;

    /**
     * Both launchers are registered in the constructor because AndroidX only accepts
     * registerForActivityResult before the fragment is created. The permission launcher's callback
     * then starts the scan launcher.
     */
    public EquipBorrowFragment() {
        scanLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                // 建立回傳結果callback
                this::onScanResult);

        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                this::onCameraPermissionResult);
    }

    public static EquipBorrowFragment newInstance() {
        return new EquipBorrowFragment();
    }


    /**
     * Stores the context for dialogs and adapters, and loads the account whose school number is
     * used later to filter teachers.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        this.userInfo = AccountRepository.getInstance(context).getAccount();

    }

    /**
     * bindViews must run first, because setTitleTexts, setListeners and the RecyclerView setup all
     * dereference the fields it fills.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_equip_lend_borrow, container, false);
        bindViews(view);
        setTitleTexts();
        setListeners();
        recyclerView.setLayoutManager(new LinearLayoutManager(this.context));
        recyclerView.setHasFixedSize(true);
        // The adapter gets the fragment's own equipList instance, so changes to the list show up
        // after notifyDataSetChanged.
        adapter = new BorrowAdapter(this.context, this.equipList);
        recyclerView.setAdapter(adapter);
        return view;
    }

    /**
     * The four section titles come from string resources parsed as HTML, so markup in those
     * strings is rendered rather than shown as text.
     */
    private void setTitleTexts() {
        deptTitleText.setText(Html.fromHtml(getResources().getString(R.string.equipteastring)));
        timeTitleText.setText(Html.fromHtml(getResources().getString(R.string.equiptimestring)));
        dateTitleText.setText(Html.fromHtml(getResources().getString(R.string.equipetimestring)));
        noTitleText.setText(Html.fromHtml(getResources().getString(R.string.equipnostring)));


    }

    /**
     * Each field must match an id in fragment_equip_lend_borrow. A missing id leaves the field
     * null and crashes at first use.
     */
    private void bindViews(View view) {
        recyclerView = view.findViewById(R.id.recyclerView);
        deptText = view.findViewById(R.id.deptText);
        teacherText = view.findViewById(R.id.teaText);
        dateText = view.findViewById(R.id.edateText);
        timeText = view.findViewById(R.id.etimeText);
        countText = view.findViewById(R.id.countText);
        successText = view.findViewById(R.id.sucText);
        titleText = view.findViewById(R.id.titleText);
        deptTitleText = view.findViewById(R.id.deptTitle);
        timeTitleText = view.findViewById(R.id.timeTitle);
        dateTitleText = view.findViewById(R.id.edateTitle);
        noTitleText = view.findViewById(R.id.noTitle);
        memoEdit = view.findViewById(R.id.memoEdit);
        noEdit = view.findViewById(R.id.noEdit);
        semesterCheck = view.findViewById(R.id.sesemCheck);
        deptButton = view.findViewById(R.id.deptBtn);
        teacherButton = view.findViewById(R.id.teaBtn);
        hintLayout = view.findViewById(R.id.hintLayout);
        addButton = view.findViewById(R.id.addBtn);
        confirmButton = view.findViewById(R.id.confirmBtn);
        listCard = view.findViewById(R.id.listCard);
        scanButton = view.findViewById(R.id.scanBtn);
        picImage = view.findViewById(R.id.pic);
        successLayout = view.findViewById(R.id.successLayout);
    }


    /**
     * Wires all the screen controls. Date and time feed the return time, add and scan feed
     * equipList, and confirm starts the check round.
     */
    private void setListeners() {
        // 選擇單位
        deptButton.setOnClickListener((v) -> {
            showDeptPicker();
        });

        // 選擇老師
        teacherButton.setOnClickListener((v) -> {
            showTeacherPicker(deptId);
        });

        // 選擇日期
        dateText.setOnClickListener((v) -> {
            // Only the date field guards against rapid taps, so a double tap cannot open two date
            // dialogs.
            if (SchoolApp.getInstance().isRapidClick()) return;
            // The listener receives a zero-based month. For month index 2 and day 5, mm becomes
            // "3" then "03" and dd becomes "05", so date ends in "0305".
            datePickerDialog = new DatePickerDialog(context, (view, year, month, day) -> {
                String yyyy = String.valueOf(year);
                String mm = String.valueOf(month + 1);
                String dd = String.valueOf(day);
                // The test is month < 9 rather than < 10 because the value was already raised by
                // one. Index 8 gives "9", which needs a pad, while index 9 gives "10", which does
                // not.
                if (month < 9) mm = "0" + mm;
                if (day < 10) dd = "0" + dd;
                date = yyyy + mm + dd;

                // 更新calendar
                try {
                    // Parsing "yyyyMMdd" gives midnight, so this also resets the calendar's hour
                    // and minute to 00:00. The next time picker opens there.
                    calendar.setTime(Objects.requireNonNull(dfDate.parse(date)));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                String dateOut = DateTools.formatWithPattern(date, true, "71");
                dateText.setText(dateOut);
                // Picking an explicit date or time clears the semester option, since with it
                // checked the chosen date and time are not sent.
                semesterCheck.setChecked(false);
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
            datePickerDialog.show();
        });

        // 選擇時間
        timeText.setOnClickListener((v) -> {
            // Builds the "HHmm" string the same way the date is built. Hour 9 and minute 5 give
            // "0905".
            timePickerDialog = TimePickerDialog.newInstance((view, hourOfDay, minute, second) -> {
                String h = String.valueOf(hourOfDay);
                String m = String.valueOf(minute);
                if (hourOfDay < 10) h = "0".concat(h);
                if (minute < 10) m = "0".concat(m);
                time = h.concat(m);
                // 更新calendar
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                semesterCheck.setChecked(false);
                String timeOut = DateTools.formatTime(time);
                timeText.setText(timeOut);
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
            // The picker steps hours and minutes by 1 and seconds by 10. The seconds value is
            // never used.
            timePickerDialog.setTimeInterval(1, 1, 10);
            // Dropping the reference on cancel means every tap builds a fresh dialog seeded from
            // the calendar.
            timePickerDialog.setOnCancelListener(dialog -> {
                timePickerDialog = null;
            });
            timePickerDialog.show(getParentFragmentManager(), "eTimePickerDialog");
        });

        // A typed number is not added here. It goes to the host activity's checkEquipTag with the
        // "borrow" mode. An empty field only shows a notice.
        addButton.setOnClickListener((v) -> {
            String nostr = noEdit.getText().toString();
            if (nostr.isEmpty()) {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.notice)
                        .setMessage("請輸入設備編號/財產編號")
                        .setPositiveButton(R.string.confirm, null)
                        .show();
            } else {
                EquipLendBorrowReturnActivity lendActivity = (EquipLendBorrowReturnActivity) getActivity();
                lendActivity.checkEquipTag(nostr, "borrow");
            }
        });

        // Validation runs in order: department, teacher, then date and time unless the semester
        // box is checked, then a non-empty list. The first failure shows a notice and stops, so no
        // request goes out.
        confirmButton.setOnClickListener((v) -> {
            if (deptId.isEmpty()) {
                new AlertDialog.Builder(context).setTitle(R.string.notice).setMessage("請選擇教師").setPositiveButton(R.string.confirm, null)
                        .show();
                return;
            }

            if (teacherId.isEmpty()) {
                new AlertDialog.Builder(context).setTitle(R.string.notice).setMessage("請選擇教師").setPositiveButton(R.string.confirm, null)
                        .show();
                return;
            }

            if (!semesterCheck.isChecked()) {
                if (date.isEmpty()) {
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.notice)
                            .setMessage("請選擇日期")
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                    return;
                }

                if (time.isEmpty()) {
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.notice)
                            .setMessage("請選擇時間")
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                    return;
                }
            }

            if (equipList.size() < 1) {
                new AlertDialog.Builder(context).setTitle(R.string.notice).setMessage("請加入設備").setPositiveButton(R.string.confirm, null)
                        .show();
                return;
            }
            // Resetting before sending makes the count start at zero for this round, and a fresh
            // statusList clears the row messages from any earlier attempt.
            statusList = new HashMap<String, String>();
            totalCount = equipList.size();
            doneCount = 0;
            okCount = 0;
            // The dialog stays up until onBorrowResult has counted totalCount replies.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("資料處理中");
            progressDialog.show();
            for (int i = 0; i < equipList.size(); i++) {
                JSONObject object = equipList.get(i);
                JSONObject sendObj = new JSONObject();
                try {
                    // Groups are sent as type "2" keyed by group_uuid, and single items as type
                    // "1" keyed by uuid. This is the same key used by eqipLists, statusList and
                    // the adapter.
                    if (object.optString("type").equals("group")) {
                        sendObj.put("type", "2");
                        sendObj.put("uuid", object.optString("group_uuid"));
                    } else {
                        sendObj.put("type", "1");
                        sendObj.put("uuid", object.optString("uuid"));
                    }

                    sendObj.put("lend_user", teacherIdno);
                    sendObj.put("lend_deptid", deptId);
                    sendObj.put("lend_deptname", deptName);
                    sendObj.put("lend_posname", teaposName);
                    sendObj.put("lend_username", teausername);
                    // With the semester box checked, the literal "0000" is sent instead of a date.
                    // Otherwise a date and time such as "yyyyMMdd" + "0905" are joined into one
                    // 12-character string.
                    sendObj.put("s_return_time", semesterCheck.isChecked() ? "0000" : date.concat(time));
                    sendObj.put("memo", memoEdit.getText().toString());
                    sendObj.put("e_lend_time", DateTools.currentTimestamp(12));
                    // check = "1" marks this round as an availability check. The later "send_"
                    // round builds the same fields without it.
                    sendObj.put("check", "1");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The "check_" prefix on the item key lets replies for this round be told apart
                // from the "send_" round.
                String key = "check_".concat(sendObj.optString("uuid"));
                EquipLendBorrowReturnActivity lendActivity = (EquipLendBorrowReturnActivity) getActivity();
                lendActivity.sendRequest(key, sendObj);
            }

        });

        scanButton.setOnClickListener((v) -> {
            // Scanning always asks for camera permission first. The scan screen is opened only
            // from the permission callback.
            permissionLauncher.launch(Manifest.permission.CAMERA);
        });
    }

    /**
     * If the permission is granted, the scan activity opens with from = "borrow" and its reply
     * arrives in onScanResult. If it is denied, a dialog asks the user to enable the camera in
     * settings.
     */
    private void onCameraPermissionResult(Boolean result) {
        // result: 是否被允許
        if (result) {
            Intent intent = new Intent(context, EquipLendScanActivity.class);
            intent.putExtra("from", "borrow");
            scanLauncher.launch(intent);
        } else {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.notice)
                    .setMessage("需要相機權限才能開啟掃描功能，請前往設定畫面，替校務系統開啟相機權限")
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        }
    }

    /**
     * 接受掃描的結果（跳出掃描後）
     *
     * @param result 如果有提供資料，會出現在這裡
     */

    private void onScanResult(ActivityResult result) {
        AppLog.log(logTag, "");

        // Any other result code, such as a cancelled scan, leaves the list unchanged.
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            String objstr = data.getStringExtra("object");
            Log.d(logTag, "objstr = " + objstr);
            try {
                addScannedEquip(new JSONObject(objstr));

            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

        }
    }

    /**
     * Adds one item from a scan or a lookup. Items whose lend_status is not "00" are refused by
     * showing the hint layout, and duplicate keys are ignored without notice.
     */
    public void addScannedEquip(JSONObject object) {
        // After a finished borrow the success panel is showing. Adding a new item brings the list
        // and confirm button back, so a new batch can start.
        if (successLayout.getVisibility() == View.VISIBLE) {
            listCard.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.VISIBLE);
            successLayout.setVisibility(View.GONE);
        }
        // The number field is cleared before the status check, so it is empty even when the item
        // is refused.
        noEdit.setText("");
        String lendstatus = object.optString("lend_status");
        if (!lendstatus.equals("00")) {
            hintLayout.setVisibility(View.VISIBLE);
            return;
        }
        String type = object.optString("type");
        String uuid = object.optString("uuid");
        if (type.equals("group")) uuid = object.optString("group_uuid");
        // Groups are keyed by group_uuid, so the same group cannot be added twice, and neither can
        // the same single item.
        if (eqipLists.containsKey(uuid)) return;
        eqipLists.put(uuid, "");
        equipList.add(object);
        adapter.setEquipList(equipList);
        updateCountText();
        DensityUtil.hideKeyboard(this.context, noEdit);
    }

    /**
     * Shows the item count, for example "共 3 樣設備" for three items.
     */
    private void updateCountText() {
        String countString = String.format("共 %d 樣設備", equipList.size());
        countText.setText(countString);
    }

    /**
     * row and uuid must refer to the same entry. The index removes the item from equipList, and
     * the uuid removes its duplicate-check key from eqipLists.
     */
    public void removeEquip(int row, String uuid) {
        eqipLists.remove(uuid);
        equipList.remove(row);
        adapter.setEquipList(equipList);
        updateCountText();
    }

    /**
     * The dialog cannot be dismissed by tapping outside it. Picking a row sets deptId and deptName
     * from deptList at the tapped index, and the picked teacher is left unchanged.
     */
    private void showDeptPicker() {
        new AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle(R.string.select_dept)
                .setItems(loadDeptNames(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        deptId = (String) deptList.get(which).get("dept_id");
                        deptName = (String) deptList.get(which).get("dept_name");
                        deptText.setText(deptName);
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Builds deptItems and deptList together from the enabled departments and reuses them on later
     * calls. An empty result is not cached, so the store is queried again next time.
     */
    private String[] loadDeptNames() {
        if (this.deptItems != null && this.deptItems.length > 0) return this.deptItems;
        List<DeptInfo> infos = DeptStore.getInstance(this.context).getEnabled();
        this.deptItems = new String[infos.size()];
        for (int i = 0; i < infos.size(); i++) {
            HashMap<String, Object> hashMap = new HashMap<String, Object>();
            DeptInfo info = infos.get(i);
            String dept_id = info.getDeptId();
            String dept_name = info.getName();
            deptItems[i] = dept_name;
            hashMap.put("dept_id", dept_id);
            hashMap.put("dept_name", dept_name);
            this.deptList.add(hashMap);
        }
        return this.deptItems;
    }

    /**
     * Rows come from loadTeacherNames(deptId). A tap copies that row's id, name, idno, position
     * name and username into the fields sent with each request, then sets the list title to
     * department and teacher name.
     */
    private void showTeacherPicker(String deptId) {
        new AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle(R.string.select_dept_person)
                .setItems(loadTeacherNames(deptId), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        teacherId = (String) teacherList.get(which).get("teaid");
                        teacherName = (String) teacherList.get(which).get("teaname");
                        teacherIdno = (String) teacherList.get(which).get("idno");
                        teaposName = (String) teacherList.get(which).get("posname");
                        teausername = (String) teacherList.get(which).get("username");
                        teacherText.setText(teacherName);
                        String listTitle = String.format("%s %s 的借用清單", deptName, teacherName);
                        titleText.setText(listTitle);
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Finds the position ids that belong to the department and passes them as a quoted,
     * comma-separated key list to TeacherCache, together with the user's school number.
     */
    private String[] loadTeacherNames(String deptId) {
        teacherList = new ArrayList<HashMap<String, Object>>();

        List<RoleInfo> infos = PositionStore.getInstance(this.context).getAll();

        StringBuilder posIds = new StringBuilder();

        // For positions A and B this builds "'A','B',". The trailing comma is cut below, leaving
        // "'A','B'".
        for (int j = 0; j < infos.size(); j++) {
            RoleInfo roleinfo = infos.get(j);
            if (roleinfo.getDeptId().equals(deptId)) {
                posIds.append("'");
                posIds.append(roleinfo.getPosId());
                posIds.append("',");
            }
        }

        String posIdList = posIds.toString();
        // When the department has no positions, the empty string is passed on unchanged.
        if (!posIdList.equals("")) {
            posIdList = posIdList.substring(0, posIdList.length() - 1);
        }

        List<PersonRecord> teachers = TeacherCache.getInstance(context).getSortedTeachersByKeys(posIdList, userInfo.getSchno());
        for (int j = 0; j < teachers.size(); j++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            PersonRecord personinfo = teachers.get(j);
            String id = String.valueOf(personinfo.getTeaId());
            String name = personinfo.getName();

            String posid = personinfo.getPosId();
            String posname = PositionStore.getInstance(context).getPosName(posid);
            map.put("teaid", id);
            // The picker label is the name followed directly by the position name. The bare name
            // and the position name are also kept separately for the request fields.
            map.put("teaname", name.concat(posname));
            map.put("idno", personinfo.getIdno());
            map.put("posname", posname);
            map.put("username", name);
            teacherList.add(map);
        }

        // The names array is built from teacherList in the same order, so a tapped index in the
        // dialog matches a teacherList row.
        String[] names = new String[teacherList.size()];
        for (int j = 0, size = teacherList.size(); j < size; j++) {
            names[j] = String.valueOf(teacherList.get(j).get("teaname"));
        }
        return names;
    }

    /**
     * Handles one check reply per item key. The key must match the uuid or group_uuid that was
     * sent, or the row shows no message. The second round starts only when all totalCount replies
     * are "可借用".
     */
    public void onBorrowResult(String uuid, String result) {
        statusList.put(uuid, result);
        adapter.refresh();
        // Because okCount never exceeds doneCount, the first dialog is always dismissed before the
        // second one is created.
        doneCount += 1;
        if (doneCount >= totalCount) progressDialog.dismiss();
        // For example, with 3 items and 2 "可借用" replies, doneCount reaches 3 and the dialog
        // closes, but okCount stays at 2. Nothing is sent, and the third row shows its message.
        if (result.equals("可借用")) okCount += 1;
        if (okCount == totalCount) {
            successCount = equipList.size();
            finishCount = 0;
            failCount = 0;
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("資料處理中");
            progressDialog.show();
            for (int i = 0; i < equipList.size(); i++) {
                JSONObject object = equipList.get(i);
                JSONObject sendObj = new JSONObject();
                try {
                    if (object.optString("type").equals("group")) {
                        sendObj.put("type", "2");
                        sendObj.put("uuid", object.optString("group_uuid"));
                    } else {
                        sendObj.put("type", "1");
                        sendObj.put("uuid", object.optString("uuid"));
                    }

                    sendObj.put("lend_user", teacherIdno);
                    sendObj.put("lend_deptid", deptId);
                    sendObj.put("lend_deptname", deptName);
                    sendObj.put("lend_posname", teaposName);
                    sendObj.put("lend_username", teausername);
                    sendObj.put("s_return_time", semesterCheck.isChecked() ? "0000" : date.concat(time));
                    sendObj.put("memo", memoEdit.getText().toString());
                    sendObj.put("e_lend_time", DateTools.currentTimestamp(12));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The "send_" prefix marks the actual lending requests. onBorrowFinished counts
                // their replies against successCount.
                String key = "send_".concat(sendObj.optString("uuid"));
                EquipLendBorrowReturnActivity lendActivity = (EquipLendBorrowReturnActivity) getActivity();
                lendActivity.sendRequest(key, sendObj);
            }
        }
    }

    /**
     * Called once per "send_" reply. The success screen replaces the list only after successCount
     * replies, and successCount is set when the second round starts. The lent items are then
     * cleared from equipList and eqipLists, so they are not sent again.
     */
    public void onBorrowFinished() {
        finishCount += 1;
        if (finishCount >= successCount) {
            progressDialog.dismiss();
            equipList.clear();
            eqipLists.clear();
            adapter.setEquipList(equipList);
            updateCountText();
            // The list card and confirm button are hidden until addScannedEquip sees the success
            // panel and shows them again.
            listCard.setVisibility(View.GONE);
            confirmButton.setVisibility(View.GONE);
            successLayout.setVisibility(View.VISIBLE);
            successText.setText(String.format("共 %d 樣設備已借用成功！", successCount));
        }
    }

    /**
     * Inner, non-static adapter, so it can read the fragment's statusList and call removeEquip
     * when a row's delete button is tapped.
     */
    public class BorrowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;
        /**
         * Points to the fragment's equipList, and setEquipList passes that same instance back in.
         */
        private ArrayList<JSONObject> equipList;

        public BorrowAdapter(Context context, ArrayList<JSONObject> list) {
            inflater = LayoutInflater.from(context);
            this.equipList = list;
            this.context = context;
        }

        /**
         * Holds the views of one row from fragment_equip_lend_borrow_item.
         */
        class BorrowItemHolder extends RecyclerView.ViewHolder {
            LinearLayout itemLayout, hintLayout;
            TextView titleText, typeText, dividerView;
            CardView groupCard;
            AlleTextView hintText;
            ImageView deleteButton;
            TextView countText;

            BorrowItemHolder(@NonNull View itemView) {
                super(itemView);
                itemLayout = itemView.findViewById(R.id.layout);
                groupCard = itemView.findViewById(R.id.groupText);
                titleText = itemView.findViewById(R.id.titleText);
                typeText = itemView.findViewById(R.id.typeText);
                dividerView = itemView.findViewById(R.id.divider);
                hintLayout = itemView.findViewById(R.id.hintLayout);
                deleteButton = itemView.findViewById(R.id.delBtn);
                hintText = itemView.findViewById(R.id.hintText);
                countText = itemView.findViewById(R.id.countText);
            }
        }

        /**
         * Rebinds every row so new statusList messages appear. The list reference is left
         * unchanged.
         */
        public void refresh() {
            notifyDataSetChanged();
        }

        /**
         * Rebinding every row also refreshes the positions captured by the delete listeners after
         * a removal.
         */
        public void setEquipList(ArrayList<JSONObject> equipList) {
            this.equipList = equipList;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return equipList.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Each row reads its name, type label, status message and, for groups, the member
            // count from the item JSON and the shared caches.
            BorrowItemHolder itemHolder = (BorrowItemHolder) holder;
            JSONObject q = equipList.get(position);
            Log.d(logTag, "object = " + q);
            String type = q.optString("type");
            String title = q.optString("equip_name");
            String libUuid = q.optString("equip_lib_uuid");
            // The type label is lib_name from EquipLendCache keyed by equip_lib_uuid. An unknown
            // key gives an empty object, so the label is empty and hidden for single items.
            JSONObject libObj = EquipLendCache.objectMap.containsKey(libUuid) ? EquipLendCache.objectMap.get(libUuid) : new JSONObject();
            String typeStr = libObj.optString("lib_name");
            String uuid = q.optString("uuid");
            if (type.equals("group")) {
                title = q.optString("group_name");
                uuid = q.optString("group_uuid");
            }
            String msg = "";
            // The row looks up its message with the same key rule used when sending: group_uuid
            // for groups, uuid otherwise.
            if (statusList.containsKey(uuid)) {
                msg = statusList.get(uuid);
            }
            // The group count is the length of the "equips" array, and 0 when the key is absent.
            JSONArray eqAry = q.has("equips") ? q.optJSONArray("equips") : new JSONArray();
            // setFlags replaces all paint flags with underline only, so anti-aliasing is turned
            // back on in the next step.
            itemHolder.titleText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            itemHolder.titleText.getPaint().setAntiAlias(true);
            itemHolder.titleText.setText(title);
            itemHolder.typeText.setText(typeStr);
            if (type.equals("group")) {
                itemHolder.groupCard.setVisibility(View.VISIBLE);
                itemHolder.typeText.setVisibility(View.GONE);
                itemHolder.countText.setVisibility(View.VISIBLE);
                itemHolder.countText.setText(String.format("設備數量：%d", eqAry.length()));
            } else {
                itemHolder.groupCard.setVisibility(View.GONE);
                itemHolder.countText.setVisibility(View.GONE);
                if (typeStr.isEmpty()) {
                    itemHolder.typeText.setVisibility(View.GONE);
                } else itemHolder.typeText.setVisibility(View.VISIBLE);
            }

            // The divider under the last row is made invisible but keeps its space, so the row
            // height stays the same.
            if (position == getItemCount() - 1) {
                itemHolder.dividerView.setVisibility(View.INVISIBLE);
            } else {
                itemHolder.dividerView.setVisibility(View.VISIBLE);
            }

            // The hint appears only for a non-empty reply other than "可借用", which means the item
            // failed the check.
            if (msg.isEmpty() || msg.equals("可借用")) {
                itemHolder.hintLayout.setVisibility(View.GONE);
            } else {
                itemHolder.hintLayout.setVisibility(View.VISIBLE);
                itemHolder.hintText.setText(msg);
            }

            // Tapping a row hands its data to the detail screen through SchoolApp's user profile
            // and opens EquipLendDetailActivity.
            itemHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JSONObject detail = q;
                    try {
                        // The detail screen gets a copy of this list object whose "uuid" is
                        // replaced with equip_bas_uuid; the row keeps its own uuid.
                        detail = new JSONObject(q.toString());
                        detail.put("uuid", q.opt("equip_bas_uuid"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    SchoolApp.getInstance().setUserProfile(detail);
                    context.startActivity(new Intent(context, EquipLendDetailActivity.class));
                }
            });

            // Copied into a final local so the delete listener can use the key chosen above for
            // this row.
            String finalUuid = uuid;
            itemHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeEquip(position, finalUuid);
                }
            });
        }

        /**
         * Every row uses the same layout, so viewType is not used.
         */
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.fragment_equip_lend_borrow_item, parent, false);
            return new EquipBorrowFragment.BorrowAdapter.BorrowItemHolder(view);
        }
    }
}
