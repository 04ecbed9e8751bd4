/*
 * Lets the user book a single piece of equipment or an equipment group, and shows whether it can
 * be lent. On creation it reads the item cached in SchoolApp by the previous screen and draws it.
 * It fills the four date and time fields with defaults, then asks ApiClient for fresh details, and
 * a "getEquip" reply redraws the card. The picker listeners write startDate, startTime, endDate,
 * endTime and the two calendars, which submitReserve later joins into the lend and return times of
 * the request. A "reserveEquip" reply either stores the item back in SchoolApp and opens the
 * success screen, or shows the message and the existing reservations in the list.
 */
package tw.com.gartavan.app.scss12.schapp.models.equip_lend;

import app.util.DensityUtil;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import app.callback.ApiCallback;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import app.api.ApiClient;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.ActionListener;
import app.core.SchoolApp;
import app.core.AppLog;
import app.core.ToolbarFragment;

import tw.com.gartavan.app.scss12.changhuaschapp.R;

/**
 * 設備預約頁面。
 * <p>
 * 這個類別比較大，是因為同時要支援：
 *   - 個別設備 / 群組設備兩種模式
 *   - 學期借用 / 指定日期兩種借用期間
 *   - 日期與時間選擇（共 4 組 DatePicker / TimePicker）
 */
public class EquipLendReserveActivity extends AppCompatActivity implements ActionListener, ApiCallback {

    /**
     * SchoolApp singleton that supplies the base URL and access token for both API requests.
     */
    private SchoolApp appSession;
    /**
     * Account whose name is written into teamNameText on every bindEquipInfo call.
     */
    private AccountData userProfile;

    /** 清單項目畫面 */
    private EquipLendReserveAdapter reserveAdapter;
    /**
     * Lists reserveList through reserveAdapter, and gets items only after a failed reservation.
     */
    private RecyclerView recyclerView;

    private LayoutInflater inflater;
    /**
     * Replaced by a new dialog on each request and dismissed on the UI thread when the reply or
     * failure arrives.
     */
    private ProgressDialog loadingDialog;

    /** activity名稱(debug用) */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    /** 上一頁暫存在 SchoolApp 的設備或群組資料（type 為 "group" 時是群組） */
    private JSONObject equipInfo = new JSONObject();

    /** 目前畫面顯示的設備資料（getEquip 回傳），預約成功時存回 SchoolApp */
    private JSONObject equipResponseInfo = new JSONObject();

    /** 預約失敗時回傳的已存在預約列表 */
    private ArrayList<JSONObject> reserveList = new ArrayList<>();

    /**
     * yyyyMMdd strings once a date is picked; while empty, refreshDateTimeViews fills them from
     * DateTools.currentTimestamp(8) before showing them.
     */
    private String startDate = "";
    private String endDate = "";
    /**
     * Four-digit HHmm strings appended to the dates, so the default lend value is the start date
     * followed by "0800", twelve characters in yyyyMMddHHmm form.
     */
    private String startTime = "0800";   // 開始時間 8 點
    private String endTime = "1700";     // 歸還時間 17 點

    /**
     * 以下4個欄位中可分為 2 個 picker小組，各自獨立：
     * - 開始日期
     * - 開始時間
     * - 歸還日期
     * - 歸還時間
     */
    TextView sdateText;    // 顯示 開始日期
    TextView stimeText;    // 顯示 開始時間
    TextView edateText;    // 顯示 歸還日期
    TextView etimeText;    // 顯示 歸還時間

    /**
     * Shown only when the bound item has type "group", hidden otherwise.
     */
    CardView groupTag;

    /** 預約失敗時顯示已存在的預約列表 */
    LinearLayout reserveLayout;
    /**
     * Visible only for groups, where equipCountText holds the number of entries in "equips".
     */
    LinearLayout equipCountLayout;

    /** 預約說明 */
    EditText memoEdit;

    /** 歸還日期要顯示：到本學期末 | 指定日期範圍 */
    RadioButton sesemRadio;           // 歸還到 單選項：整學期歸還
    /**
     * Also checked by the end date and end time pickers; the two radio listeners uncheck each
     * other so at most one is on.
     */
    RadioButton dateRadio;            // 歸還到 單選項：指定日期

    /**
     * Hidden until a reservation reply reports result of 0 or less, then shows the reply's msg.
     */
    TextView hintText;  // 預約失敗訊息
    TextView statusText;   // 借用狀態文字
    CardView statusLayout;            // 狀態底色，根據不同狀態要改變背景顏色

    /**
     * Clicking it runs submitReserve.
     */
    CardView confirmButton;
    TextView titleText;  // 設備或群組名稱

    /**
     * Shows lib_name from EquipLendCache for single items and is hidden for groups.
     */
    TextView typeText;
    TextView teamNameText;   // 借用人名稱

    /**
     * Each dialog is rebuilt on every click; the two time dialogs are set back to null when
     * cancelled.
     */
    private DatePickerDialog startDateDialog;   // 開始日期選擇
    private DatePickerDialog endDateDialog;   // 歸還日期選擇
    private TimePickerDialog startTimeDialog;   // 開始時間選擇
    private TimePickerDialog endTimeDialog;   // 歸還時間選擇

    /**
     * Hold the last picked date and time so a reopened picker starts at the previous choice; both
     * begin at the current moment. Picking a date replaces the calendar with midnight of that day,
     * so the next time picker opens at 00:00 while the time string keeps its value.
     */
    private final Calendar startCalendar = Calendar.getInstance();
    private final Calendar endCalendar = Calendar.getInstance();
    /**
     * Parses the yyyyMMdd strings built by the date pickers back into Dates for the calendars.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers with SchoolApp before the layout is set, then initData fills the views.
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.models_equip_lend_reserve);

        // Has to follow setContentView, because findViews inside initData looks up views in this
        // layout.
        initData();
    }

    /**
     * Order matters: the cached item must be loaded before it is bound, and the views must be
     * found before listeners are attached or text is set.
     */
    private void initData() {
        appSession = SchoolApp.getInstance();

        userProfile =  AccountRepository.getInstance(this).getAccount();

        inflater = LayoutInflater.from(this);
        reserveAdapter = new EquipLendReserveAdapter(this, reserveList);

        // Must come before bindEquipInfo and the type check below, otherwise equipInfo is still
        // the empty object.
        loadCachedEquip();
        setToolbarTitle("我要預約", 600);
        // Must precede setListeners, bindEquipInfo and refreshDateTimeViews, which all dereference
        // the view fields.
        findViews();
        setListeners();
        // First draw uses the cached data, so the card shows before the network reply redraws it.
        bindEquipInfo(equipInfo);

        // Fills empty dates with today and shows the default 08:00 and 17:00 times.
        refreshDateTimeViews();
        // A group is requested as type "2" with group_uuid and anything else as type "1" with
        // uuid, the same pairs submitReserve sends.
        if (equipInfo.optString("type").equals("group")) {
            /** 請求群組詳細資料 */
            requestEquipDetail("2", equipInfo.optString("group_uuid"));
        } else {
            requestEquipDetail("1", equipInfo.optString("uuid"));
        }
    }

    /**
     * 設定畫面上的設備資訊。
     * 群組顯示群組名稱與設備數量，個別設備顯示設備名稱與類別；
     * 狀態依 lend_status 顯示：可借用,借用中,已逾期,不可借用
     * */

    @SuppressLint("SetTextI18n")
    private void bindEquipInfo(JSONObject info){
        // The last bound object becomes equipResponseInfo, which handleReserveResult later stamps
        // with e_lend_time and stores in SchoolApp.
        equipResponseInfo = info;

        String type = info.optString("type");
        // 4dp converted to pixels; group titles get it on both sides, single item titles only on
        // the right.
        float d = DensityUtil.dpToPx(4.0F, this);
        int fakePadding = (int)d;
        if (type.equals("group")) {
            groupTag.setVisibility(View.VISIBLE);

            String name = info.optString("group_name");
            titleText.setText(name);
            titleText.setPadding(fakePadding,0,fakePadding, 0);
            // A missing "equips" key gives an empty array and a count of 0; optJSONArray returns
            // null when the value is not an array, which also shows "0".
            JSONArray equips;
            if (info.has("equips")) {
                equips = info.optJSONArray("equips");
            } else {
                equips = new JSONArray();
            }
            if (equips != null) {
                int count = equips.length();
                equipCountText.setText(String.valueOf(count));
            }else {
                equipCountText.setText("0");
            }
            equipCountLayout.setVisibility(View.VISIBLE);
            typeText.setVisibility(View.GONE);
        } else {
            /** 個別設備 */
            equipCountLayout.setVisibility(View.GONE);
            groupTag.setVisibility(View.GONE);
            typeText.setVisibility(View.VISIBLE);

            String name = info.optString("equip_name");
            titleText.setText(name);
            titleText.setPadding(0,0,fakePadding, 0);
            // The category name comes from EquipLendCache.objectMap; an unknown key leaves an
            // empty JSONObject, so lib_name shows as an empty string.
            String equipLibUuid = info.optString("equip_lib_uuid");
            JSONObject libMap = new JSONObject();
            if (EquipLendCache.objectMap.containsKey(equipLibUuid)) {
                libMap = EquipLendCache.objectMap.get(equipLibUuid);
            }
            String libName = libMap.optString("lib_name");
            typeText.setText(libName);
        }
        // Each known lend_status code sets both color and text; any other code leaves whatever the
        // previous bind showed.
        String lendStatus = info.optString("lend_status");
        switch(lendStatus){
            case "00":
                /** 可借用 綠色 */
                statusLayout.setCardBackgroundColor(Color.parseColor("#45a776"));
                statusText.setText("可借用");
                break;
            case "10":
                statusLayout.setCardBackgroundColor(Color.parseColor("#f7a728"));
                statusText.setText("借用中");
                break;
            case "11":
                statusLayout.setCardBackgroundColor(Color.parseColor("#eb4242"));
                statusText.setText("已逾期");
                break;
            case "99":
                statusLayout.setCardBackgroundColor(Color.parseColor("#8b8b8b"));
                statusText.setText("不可借用");
                break;
            default:
                break;
        }
        // The borrower shown is always the signed-in account, whichever item is bound.
        teamNameText.setText(userProfile.getName());
    }

    /**
     * 更新4個日期/時間顯示 textview 的文字。
     * 空的日期會直接用 DateTools.currentTimestamp(8) 補上。
     */
    @SuppressLint("SetTextI18n")
    private void refreshDateTimeViews(){
        // Dates are filled only when empty, so values set by the pickers survive the repeated
        // calls made after each pick.
        if (startDate.isEmpty()) {
            startDate = DateTools.currentTimestamp(8);
        }
        // The true flag and "71" are passed to DateTools unchanged; the end date uses the same
        // arguments.
        String s = DateTools.formatWithPattern(startDate,true,"71");
        sdateText.setText(s);

        s = DateTools.formatTime(startTime);
        stimeText.setText(s);

        // edate 歸還
        if (endDate.isEmpty()) {
            endDate = DateTools.currentTimestamp(8);
        }
        s = DateTools.formatWithPattern(endDate,true,"71");
        edateText.setText(s);
        s = DateTools.formatTime(endTime);
        etimeText.setText(s);

    }


    TextView equipCountText;
    private void findViews() {
        recyclerView = findViewById(R.id.recyclerView);
        // reserveAdapter is already built in initData before this runs, so the list is attached
        // with its backing list.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(reserveAdapter);

        titleText = findViewById(R.id.titleText);
        statusText = findViewById(R.id.statusText);
        // The group count view is bound to the layout's equipDetailText id.
        equipCountText = findViewById(R.id.equipDetailText);
        typeText = findViewById(R.id.typeText);
        teamNameText = findViewById(R.id.teanameText);
        sdateText = findViewById(R.id.sdateText);
        stimeText = findViewById(R.id.stimeText);
        edateText = findViewById(R.id.edateText);
        etimeText = findViewById(R.id.etimeText);
        hintText = findViewById(R.id.hintText);
        memoEdit = findViewById(R.id.memoEdit);
        groupTag = findViewById(R.id.groupTag);
        statusLayout = findViewById(R.id.statusLayout);
        confirmButton = findViewById(R.id.confirmBtn);
        sesemRadio = findViewById(R.id.sesemRadio);
        dateRadio = findViewById(R.id.dateRadio);
        reserveLayout = findViewById(R.id.reserveLayout);
        equipCountLayout = findViewById(R.id.equipCountLayout);
    }

    /**
     * 四個日期/時間顯示欄位各自掛上點擊事件：
     *
     *   sdateText (開始日期)  → DatePickerDialog
     *   stimeText (開始時間)  → TimePickerDialog
     *   edateText (歸還日期)  → DatePickerDialog
     *   etimeText (歸還時間)  → TimePickerDialog
     *
     * 選了歸還日期或時間後會自動勾選 dateRadio。
     */
    private void setListeners() {
        // Only the two date fields check isRapidClick; the time fields open a dialog on every
        // click.
        sdateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(SchoolApp.getInstance().isRapidClick()) return;

                // The picker opens at startCalendar's date; Calendar.MONTH is zero based, which
                // matches what DatePickerDialog expects.
                startDateDialog = new DatePickerDialog(EquipLendReserveActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                        String yyyy = String.valueOf(year);
                        String mm = String.valueOf(month + 1);
                        String dd = String.valueOf(dayOfMonth);
                        // month arrives zero based, so month < 9 means months 1 to 9 need a
                        // leading zero; e.g. month 2 and day 7 give "03" and "07".
                        startDate = yyyy + ((month < 9)?"0"+mm:mm) + ((dayOfMonth < 10)?"0"+dd:dd);
                        try {
                            // Parsing back keeps startCalendar in step with startDate so the next
                            // dialog opens on the picked day.
                            Date date = dateFormat.parse(startDate);
                            Objects.requireNonNull(date);
                            startCalendar.setTime(date);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        refreshDateTimeViews();

                    }
                }, startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DAY_OF_MONTH));
                startDateDialog.show();
            }
        });
        // Start time picker, whose result only changes the start fields and does not touch the
        // radio buttons.
        stimeText.setOnClickListener(new View.OnClickListener() {
            private void onTimeSet(TimePickerDialog datePickerDialog, int hourOfDay, int minute, int second) {
                String hh = String.valueOf(hourOfDay);
                String min = String.valueOf(minute);
                // Both parts are zero padded to HHmm, e.g. hour 9 and minute 5 give "0905".
                startTime = ( hourOfDay <10 ? "0"+hh : hh) + (minute < 10 ? "0"+min : min);
                // Only hour and minute change, so the date already in startCalendar is kept.
                startCalendar.set(Calendar.HOUR_OF_DAY,hourOfDay);
                startCalendar.set(Calendar.MINUTE,minute);
                refreshDateTimeViews();
            }

            private void onTimeCancel(DialogInterface dialogInterface) {
                startTimeDialog = null;
            }

            @Override
            public void onClick(View view) {
                // The final true opens the dialog in 24-hour mode at the calendar's current hour
                // and minute.
                startTimeDialog =  TimePickerDialog.newInstance((datePickerDialog1, hour, minute, second) -> {
                    // 使用 lambda 表示式簡化 OnTimeSetListener 接口的實現
                    onTimeSet(datePickerDialog1, hour, minute, second);
                }, startCalendar.get(Calendar.HOUR_OF_DAY), startCalendar.get(Calendar.MINUTE), true);

                startTimeDialog.setTimeInterval(1, 1, 10);

                startTimeDialog.setOnCancelListener(dialogInterface -> {
                    onTimeCancel(dialogInterface);
                });

                // 顯示時間選擇對話框
                startTimeDialog.show(getSupportFragmentManager(), "sTimePickerDialog");
            }
        });
        // End date picker, built the same way as the start one but writing endDate and
        // endCalendar.
        edateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(SchoolApp.getInstance().isRapidClick()) return;

                endDateDialog = new DatePickerDialog(EquipLendReserveActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                        String yyyy = String.valueOf(year);
                        String mm = String.valueOf(month + 1);
                        String dd = String.valueOf(dayOfMonth);
                        // Same zero padding as the start date, giving an eight-character yyyyMMdd
                        // string.
                        endDate = yyyy + ((month < 9)?"0"+mm:mm) + ((dayOfMonth < 10)?"0"+dd:dd);
                        try {
                            Date date = dateFormat.parse(endDate);
                            Objects.requireNonNull(date);
                            endCalendar.setTime(date);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        refreshDateTimeViews();
                        /** 選了歸還日期就改為指定日期 */
                        dateRadio.setChecked(true);
                    }
                }, endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH), endCalendar.get(Calendar.DAY_OF_MONTH));
                endDateDialog.show();
            }
        });
        // End time picker; unlike the start time it also switches the return choice to a specific
        // date.
        etimeText.setOnClickListener(new View.OnClickListener() {
            private void onTimeSet(TimePickerDialog datePickerDialog, int hourOfDay, int minute, int second) {
                String hh = String.valueOf(hourOfDay);
                String min = String.valueOf(minute);
                // Padded to HHmm like startTime, e.g. hour 17 and minute 0 give "1700".
                endTime = ( hourOfDay <10 ? "0"+hh : hh) + (minute < 10 ? "0"+min : min);
                endCalendar.set(Calendar.HOUR_OF_DAY,hourOfDay);
                endCalendar.set(Calendar.MINUTE,minute);
                refreshDateTimeViews();
                /** 選了歸還時間就改為指定日期 */
                dateRadio.setChecked(true);
            }

            private void onTimeCancel(DialogInterface dialogInterface) {
                endTimeDialog = null;
            }

            @Override
            public void onClick(View view) {
                endTimeDialog =  TimePickerDialog.newInstance((datePickerDialog1, hour, minute, second) -> {
                    // 使用 lambda 表示式簡化 OnTimeSetListener 接口的實現
                    onTimeSet(datePickerDialog1, hour, minute, second);
                }, endCalendar.get(Calendar.HOUR_OF_DAY), endCalendar.get(Calendar.MINUTE), true);

                endTimeDialog.setTimeInterval(1, 1, 10);

                endTimeDialog.setOnCancelListener(dialogInterface -> {
                    onTimeCancel(dialogInterface);
                });

                // 顯示時間選擇對話框
                endTimeDialog.show(getSupportFragmentManager(), "eTimePickerDialog");
            }
        });

        /**
         * 以下是處理 至學期歸還 或是 指定日期 兩個互斥的選項
         * **/
        sesemRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Reacting only to isChecked true stops a loop: unchecking the other button fires
                // its listener with false, which does nothing.
                if(isChecked) {
                    dateRadio.setChecked(false);
                    /**如果使用者要選學期的話代表直接送歸還時間為 0000就可以了*/
                }
            }
        });
        // Mirror of the listener above, so checking either button clears the other.
        dateRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    sesemRadio.setChecked(false);
                }
            }
        });

        /** 確定送出預約 */
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The rapid-click guard is inside submitReserve, not here.
                submitReserve();
            }
        });
    }

    /** 處理預約 API 的回應 */
    private void handleReserveResult(JSONArray responseData) throws JSONException {
        // Dismissed first so the dialog closes even when the empty-response check returns early.
        loadingDialog.dismiss();
        // An empty reply changes nothing on screen.
        if (responseData.length() < 1) return;

        JSONObject result = responseData.getJSONObject(0);
        // A missing or non-numeric "result" gives 0 from optInt and takes the failure branch.
        int res = result.optInt("result");

        if (res > 0) {
            /** 預約成功，把開始時間存回設備資料 */
            try {
                // The lend time is the start date followed by HHmm, put into the last bound item.
                equipResponseInfo.put("e_lend_time",startDate + startTime);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Written to the same SchoolApp slot loadCachedEquip reads, so the next screen sees
            // the updated item.
            SchoolApp.getInstance().setUserProfile(equipResponseInfo);
            startActivity(new Intent(this, EquipLendSucessActivity.class));
            // Set before onCancel calls finish so the caller receives RESULT_OK.
            setResult(Activity.RESULT_OK);
            onCancel();
        } else {
            /** 預約失敗，訊息框也要顯示 */
            String msg = result.optString("msg");
            // The failure message shows even when the reply has no reservelist; the list area is
            // then shown empty.
            hintText.setVisibility(View.VISIBLE);
            hintText.setText(msg);

            /** 有 reservelist 欄位就要顯示在上方，讓使用者看到已經存在的預約紀錄 */

            reserveLayout.setVisibility(View.VISIBLE);
            JSONArray reserveArray;
            if (result.has("reservelist")) {
                reserveArray = result.optJSONArray("reservelist");
            } else {
                reserveArray = new JSONArray();
            }

            // A fresh list replaces any earlier one, so a second failure shows only the latest
            // reservations.
            reserveList = new ArrayList<>();
            if (reserveArray!= null) {
                for (int i = 0; i < reserveArray.length(); i++) {
                    JSONObject obj = reserveArray.getJSONObject(i);
                    reserveList.add(obj);
                }
            }
            reserveAdapter.setItems(reserveList);
        }
    }

    /**
     * 切換 Activity 頂部的標題列（透過 ToolbarFragment 放到 R.id.modeltopLayout）。
     */
    private void setToolbarTitle(String titleText, int statusColor) {
        // Adds the toolbar fragment when the container is empty and replaces it otherwise;
        // commitAllowingStateLoss avoids an exception if state was already saved.
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        if (null == fm.findFragmentById(R.id.modeltopLayout)) {
            ft.add(R.id.modeltopLayout,
                    ToolbarFragment.newInstance(titleText, statusColor)
            );
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout,
                    ToolbarFragment.newInstance(titleText, statusColor)
            );
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onCancel() {
        // Shared exit path for the back key and a successful reservation.
        finish();
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onReset2() {

    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // Only the first back press (repeat count 0) finishes the screen and consumes the event;
        // held or other keys go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** ---------------------- API ---------------------- */

    /**
     * 取得設備（type=1）或群組（type=2）最新的資料，回應在 onSuccess 的 "getEquip"。
     */
    private void requestEquipDetail(String type, String uuid) {
        // A new progress dialog is created for each request and assigned to loadingDialog.
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage("資料處理中");
        loadingDialog.show();
        JSONObject info = new JSONObject();
        try {
            info.put("type", type);
            info.put("uuid", uuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient apiClient = new ApiClient(this);
        // The request uses the base URL and access token held by SchoolApp.
        apiClient.getEquip(appSession.getTargetUrlBase(), info, appSession.getAccessToken());
    }

    /**
     * 送出預約，回應在 onSuccess 的 "reserveEquip"。
     *
     * e_lend_time = yyyyMMddHHmm（預約開始時間）
     * e_return_time = yyyyMMddHHmm 或 0000（歸還時間，0000 為整學期）
     */
    private void postReserve(JSONObject info) {
        // Same dialog handling as requestEquipDetail; the reply path dismisses it.
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage("資料處理中");
        loadingDialog.show();
        ApiClient apiClient = new ApiClient(this);
        apiClient.reserveEquip(appSession.getTargetUrlBase(), info, appSession.getAccessToken());
    }

    /**
     * 彙整目前畫面上使用者填的所有資料，組成 POST body 送給預約 API。
     */
    private void submitReserve() {

        // Ignores taps that isRapidClick rejects, so quick double taps do not send two requests.
        if(SchoolApp.getInstance().isRapidClick()) return;
        String uuid;
        String type;
        // Chooses type and uuid exactly as initData does, from the cached item rather than the
        // latest reply.
        if (equipInfo.optString("type").equals("group")) {
            uuid = equipInfo.optString("group_uuid");
            type="2";
        } else {
            uuid = equipInfo.optString("uuid");
            type="1";
        }
        JSONObject info = new JSONObject();
        try {
            info.put("type",type);
            info.put("uuid",uuid);
            // The start date and time always form the lend time, whichever radio button is
            // checked.
            info.put("e_lend_time",startDate + startTime);
            /** 查看使用者要求學期還是區間 */
            //歸還到 單選項：整學期歸還
            if (sesemRadio.isChecked()) {
                // 整學期歸還送 0000 給 API
                info.put("e_return_time","0000");
            } else {
                // Used whenever sesemRadio is unchecked, including when neither button is checked.
                info.put("e_return_time",endDate + endTime);
            }
            info.put("reserve_memo",memoEdit.getText());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        postReserve(info);
    }

    /** 載入暫存 equip 資訊 */
    private void loadCachedEquip() {
        // Reads the item the previous screen stored; handleReserveResult writes back to the same
        // slot.
        equipInfo = SchoolApp.getInstance().getUserProfile();
    }

    /** 解析 getEquip 的回應，刷新畫面（狀態、數量）。 */
    private void handleGetEquip(JSONArray responseData) throws JSONException {
        // Only the first element of the reply is used.
        JSONObject gObj = responseData.getJSONObject(0);
        // The reply is given the cached type because bindEquipInfo branches on it; without it a
        // group would be drawn as a single item.
        gObj.put("type", equipInfo.opt("type"));
        bindEquipInfo(gObj);
    }

    /** ---------------------- Network ---------------------- */
    @Override
    public void onSuccess(JSONArray responseData, String apiName, JSONObject option) {
        // Logs every reply with the class name as tag before dispatching on apiName; other API
        // names are ignored.
        AppLog.d(className, "ApiName = " + apiName + " para = " + responseData);
        switch (apiName) {
            case "getEquip": {
                // The view work runs on the UI thread, and any exception from parsing is printed
                // and dropped, leaving the earlier drawing in place.
                EquipLendReserveActivity.super.runOnUiThread(new Runnable() {
                    @Override
                    public void run(){
                        loadingDialog.dismiss();
                        try {
                            handleGetEquip(responseData);
                        }
                        catch (Exception e) {e.printStackTrace();}
                    }
                });
                break;
            }
            // For this API the loading dialog is dismissed inside handleReserveResult.
            case "reserveEquip": {
                EquipLendReserveActivity.super.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            handleReserveResult(responseData);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
            }
        }
    }
    @Override
    public void onFailure(JSONObject jsonObject, String apiName) {

        // Runs on the UI thread because it dismisses the dialog and shows an AlertDialog.
        EquipLendReserveActivity.super.runOnUiThread(new Runnable() {
            @Override
            public void run(){
                try {
                    loadingDialog.dismiss();
                    String message;
                    if (jsonObject.has("message")) {
                        message = jsonObject.getString("message");
                    } else {
                        // Falls back to the app's unknown-error string when the failure object has
                        // no "message".
                        message = getString(R.string.unkoown_error);
                    }

                    // Drops everything up to and including the first colon, e.g. "Error: timeout"
                    // becomes " timeout"; with no colon indexOf gives -1, the index becomes 0 and
                    // the text is kept whole.
                    int index = message.indexOf(":") + 1;
                    message = message.substring(index);
                    // 跳出錯誤訊息
                    AlertDialog.Builder errorDialog = new AlertDialog.Builder(EquipLendReserveActivity.this);
                    errorDialog.setTitle(R.string.error)
                            .setMessage(message)
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
