/*
 * Lists the people of one kind, chosen by the "type" intent extra ("sol", "req" or "vol"), and
 * lets staff change them one at a time or in batches. The list is reloaded from the server on
 * every resume; for "vol" the records are regrouped under group headers before the adapter shows
 * them. A toolbar action sets a batch mode from 1 to 4, and rows are then selected by list
 * position. The confirm button turns the selected positions into comma lists of ids and sends an
 * update, revoke, issue or fetch request through GuardDataApi. Each reply returns to onSuccess or
 * onFailure under its method name, which closes the progress dialog, usually resets the mode and
 * reloads. Codes read by the NFC fragment or by a hardware scanner typing into the window all go
 * to GuardCardDialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.guard;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import app.api.GuardDataApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.guard.GuardCardDialog;
import app.model.AccountData;
import app.util.DateTools;

import barcode.BarcodeGenerator;

import nfc.NfcFragment;
import nfc.NfcListener;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class GuardManageList extends NetworkStatusActivity implements ApiCallback, ActionListener, NfcListener {
    /**
     * The simple class name, cut after the last dot (for example "a.b.GuardManageList" gives
     * "GuardManageList"), used as the log tag.
     */
    private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private ToolbarFragment toolbarFragment;
    private SchoolApp session;
    private AccountData userInfo;
    private ProgressDialog progressDialog;

    private GuardAdapter adapter;
    private LinearLayout btnLayout;
    private AlleTextView confirmBtn;
    private AlleTextView cancelBtn;
    private String type;
    private RecyclerView recyclerView;
    private AlleTextView noDataText;
    /**
     * Collects the characters a hardware scanner types between Enter presses; dispatchKeyEvent
     * empties it after each scan.
     */
    private String scanBuffer = "";
    /**
     * Group definitions from the last getList reply ("solsrgp"), with one extra no-group entry of
     * id -1 appended in onSuccess. populateList matches record group ids against these ids, and
     * onConfirm strips the last entry before handing the groups to the add screen.
     */
    private JSONArray groupArray = new JSONArray();
    /**
     * Besides naming the batch action, mode decides whether a row tap opens the detail screen or
     * toggles selection, which rows toggleSelection accepts, and what both the confirm button and
     * onConfirm do. Cancel and most successful replies set it back to 0.
     */
    private int mode = 0; // 0 原模式, 1 更改有效期, 2 註銷卡片, 3 配发 QRcode, 4 产生 QRcode 图片

    /**
     * Holds adapter positions as strings, not server ids; the confirm button maps them back
     * through adapter.items, so they only mean something while that list is unchanged. onReset2
     * and onConfirm start a new list each time.
     */
    private List<String> selectedIds = new ArrayList<>();
    private AlertDialog recordDialog;
    /**
     * Both dates are yyyyMMdd strings, set to today when the date range dialog opens, changed by
     * the date picker and sent by updateSol.
     */
    private String limitStartDate = "", limitEndDate = "";
    private AlleTextView sdateText, edateText;

    /**
     * Must run before setupTopFragment, which picks the title and icon from type.
     */
    private void readIntentExtras() {
        type = getIntent().getStringExtra("type");
    }

    /**
     * The NFC fragment is placed only when the device has an NFC adapter that is switched on; any
     * exception is printed and swallowed, so the screen still opens without NFC.
     */
    private void initNfc() {
        try {
            NfcAdapter mAdapter = NfcAdapter.getDefaultAdapter(this);
            if (mAdapter != null && mAdapter.isEnabled()) {
                FrameLayout NFClay = findViewById(R.id.NFCfragment);
                showNfcFragment();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both the NFC callback and the hardware scanner path end here, handing the code and this
     * activity to the shared GuardCardDialog.
     */
    private void scanBarcode(String scanBuffer) {
        GuardCardDialog.getInstance().start(this, scanBuffer);
    }

    /**
     * Order matters: session and account are read first, type before the toolbar is built, and
     * views are bound before listeners and the adapter use them. The adapter starts empty; rows
     * arrive when onResume calls loadList.
     */
    private void initAll() {
        session = SchoolApp.getInstance();
        userInfo = AccountRepository.getInstance(this).getAccount();
        progressDialog = new ProgressDialog(this);

        readIntentExtras();
        bindViews();
        setupTopFragment();
        setupClickListeners();
        initNfc();

        adapter = new GuardAdapter(this, new ArrayList<>());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Not cancellable by tapping outside; only the positive button runs yesListener, the negative
     * button just closes.
     */
    private void showConfirmDialog(String title, String msg, DialogInterface.OnClickListener yesListener) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, yesListener)
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * The picker always opens on today, not on the date already chosen. Today is taken as a
     * yyyyMMdd string and split at fixed offsets: characters 0-4 are the year, 4-6 the month, 6-8
     * the day.
     */
    private void showDatePicker(String type) {
        // 取得今天的日期
        String day =  DateTools.currentTimestamp(8);
        int year = Integer.parseInt(day.substring(0, 4));
        // DatePickerDialog counts months from 0, so the parsed month is lowered by one.
        int month = Integer.parseInt(day.substring(4, 6)) - 1;
        int dayOfMonth = Integer.parseInt(day.substring(6, 8));
        // 建立 DatePickerDialog
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // 用戶選擇了日期後執行的回調
                String yearStr = String.valueOf(year);
                // Month and day are zero-padded to two digits: month index 2 becomes "3" then
                // "03", index 9 becomes "10" unpadded, and day 5 becomes "05", so the result is
                // always year plus four digits.
                String monthStr = String.valueOf(monthOfYear + 1);
                if (monthOfYear < 9) monthStr = "0".concat(monthStr);
                String dayStr = String.valueOf(dayOfMonth);
                if (dayOfMonth < 10) dayStr = "0".concat(dayStr);
                String dateStr = String.format("%s%s%s", yearStr, monthStr, dayStr);

                // This type is the method parameter, not the field of the same name; it chooses
                // which date field and label the picked date updates.
                switch (type) {
                    case "limit_sdate":
                        sdateText.setText(DateTools.formatPattern(dateStr, true, "yyyy/MM/dd"));
                        limitStartDate = dateStr;
                        break;
                    case "limit_edate":
                        edateText.setText(DateTools.formatPattern(dateStr, true, "yyyy/MM/dd"));
                        limitEndDate = dateStr;
                        break;
                }
            }
        }, year, month, dayOfMonth);

        // 顯示DatePickerDialog
        datePickerDialog.show();
    }

    /**
     * Builds the batch validity dialog for mode 1. Both dates are reset to today each time it
     * opens, and the dialog is kept in recordDialog so the click listener can close it. solBasIds
     * is the comma list without its leading comma.
     */
    private void showDateRangeDialog(String solBasIds) {
        LayoutInflater factory = LayoutInflater.from(this);
        final View view = factory.inflate(R.layout.dialog_guard_manage_record2, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(view);
        recordDialog = builder.create();

        LinearLayout sdateLayout = view.findViewById(R.id.sdateLinear);
        LinearLayout edateLayout = view.findViewById(R.id.edateLinear);
        sdateText = view.findViewById(R.id.sdateText);
        edateText = view.findViewById(R.id.edateText);
        AlleTextView cancelBtn = view.findViewById(R.id.cancelText);
        AlleTextView confirmBtn = view.findViewById(R.id.confirmText);

        // 取得今天的日期
        limitStartDate = DateTools.currentTimestamp(8);
        limitEndDate = DateTools.currentTimestamp(8);
        sdateText.setText(DateTools.formatPattern(limitStartDate, true, "yyyy/MM/dd"));
        edateText.setText(DateTools.formatPattern(limitEndDate, true, "yyyy/MM/dd"));

        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.sdateLinear:
                        showDatePicker("limit_sdate");
                        break;
                    case R.id.edateLinear:
                        showDatePicker("limit_edate");
                        break;
                    case R.id.confirmText:
                        try {
                            // A negative day count means the end date is before the start date, so
                            // an error is shown and the dialog stays open; equal dates (0 days)
                            // are accepted. The dialog closes right after the request is sent,
                            // before the reply.
                            if (limitStartDate.equals("") || limitEndDate.equals("")) return;
                            long days = DateTools.daysBetween(limitStartDate, limitEndDate);
                            if (days < 0) {
                                showMessageDialog(getString(R.string.notice), "日期錯誤");
                                return;
                            }
                            updateSol(solBasIds);
                            recordDialog.dismiss();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.cancelText:
                        recordDialog.dismiss();
                        break;
                }
            }
        };

        sdateLayout.setOnClickListener(listener);
        edateLayout.setOnClickListener(listener);
        cancelBtn.setOnClickListener(listener);
        confirmBtn.setOnClickListener(listener);
        recordDialog.show();
    }

    /**
     * For "vol", records are regrouped in groupArray order, so the list positions used by
     * selection include header rows. For other types the records are shown as received.
     */
    private void populateList(JSONArray result) {
        List<JSONObject> list = new ArrayList<>();

        if (type.equals("vol")) {
            for (int i = 0; i < groupArray.length(); i++) {
                // Missing entries are replaced by empty objects so the loops never stop on a gap
                // in the array.
                JSONObject groupObj = groupArray.optJSONObject(i) == null ? new JSONObject() : groupArray.optJSONObject(i);
                int id = groupObj.optInt("id");
                String group = groupObj.has("group") ? groupObj.optString("group") : "";

                List<JSONObject> items = new ArrayList<>();
                for (int j = 0; j < result.length(); j++) {
                    JSONObject record = result.optJSONObject(j) == null ? new JSONObject() : result.optJSONObject(j);
                    String recordGroups = record.has("group") ? record.optString("group") : "";
                    // A record with no group gets "-1", which matches the no-group entry that
                    // onSuccess appends to groupArray.
                    if (recordGroups.equals("")) recordGroups = "-1";

                    // A record may list several groups, as in "2,5", and then appears under each
                    // matching group. Example: groups {id 2, "A"} and {id -1, no group}, records
                    // r1 with "2" and r2 with "" give: header A (count 1), r1, no-group header
                    // (count 1), r2.
                    String[] groups = recordGroups.split(",");
                    for (int k = 0; k < groups.length; k++) {
                        if (groups[k].equals(String.valueOf(id))) items.add(record);
                    }
                }
                // A header is added only when the group has a name and at least one record;
                // records of an unnamed group are still added, without a header.
                if (!group.equals("") && items.size() > 0) {
                    try {
                        JSONObject append = new JSONObject();
                        append.put("group", group);
                        append.put("count", items.size());
                        append.put("header", true);
                        list.add(append);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                list.addAll(items);
            }
        } else {
            for (int i = 0; i < result.length(); i++) {
                list.add(result.optJSONObject(i));
            }
        }
        adapter.setItems(list);
    }

    /**
     * The batch button bar stays hidden until onReset2 enters a batch mode.
     */
    private void bindViews() {
        recyclerView = findViewById(R.id.recyclerView);
        btnLayout = findViewById(R.id.btnLayout);
        confirmBtn = findViewById(R.id.confirmBtn);
        cancelBtn = findViewById(R.id.cancelBtn);
        noDataText = findViewById(R.id.nodata);
        btnLayout.setVisibility(View.GONE);
    }

    /**
     * Wires the batch bar. Clicks are ignored while the progress dialog is showing, so a second
     * tap cannot send the same request twice.
     */
    private void setupClickListeners() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (progressDialog.isShowing()) return;

                switch (view.getId()) {
                    case R.id.confirmBtn:
                        if (selectedIds.size() == 0) return;
                        String solBasIds = "";
                        String idnos = "";

                        // Each selected position gives its record's solbasid and idno, each added
                        // with a leading comma: positions "3" and "5" with solbasid 11 and 12 and
                        // the same idno X give ",11,12" and ",X". An idno is skipped when its text
                        // already appears in the list, and substring(1) later drops the leading
                        // comma.
                        for (String str : selectedIds) {
                            JSONObject object = adapter.items.get(Integer.parseInt(str));
                            int solBasId = object.optInt("solbasid");
                            String idno = object.optString("idno");

                            solBasIds = String.format("%s,%s", solBasIds, solBasId);
                            if (!idnos.contains(idno)) {
                                idnos = String.format("%s,%s", idnos, idno);
                            }
                        }
                        AppLog.debug(className, "solbasidStr = " + solBasIds);
                        AppLog.debug(className, "idnoStr = " + idnos);

                        // Mode 1 first asks for the date range, modes 2 to 4 ask for confirmation
                        // and then send their request; mode 0 does nothing here.
                        switch (mode) {
                            case 1:
                                showDateRangeDialog(solBasIds.substring(1)); // 設定日期範圍後 updateSol
                                break;
                            case 2:
                                final String idnoStr_2 = idnos;
                                showConfirmDialog(getString(R.string.notice), "確定批次註銷人員卡片?", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        deleteRfidByIdnos(idnoStr_2.substring(1));
                                    }
                                });
                                break;
                            case 3:
                                final String idnoStr_3 = idnos;
                                showConfirmDialog(getString(R.string.notice), "確定批次配發人員 QRcode?", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        insertRfidByIdnos(idnoStr_3.substring(1));
                                    }
                                });
                                break;
                            case 4:
                                final String idnoStr_4 = idnos;
                                showConfirmDialog(getString(R.string.notice), "確定批次產生人員 QRCode 圖片?", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        queryRfidByIdnos(idnoStr_4.substring(1));
                                    }
                                });
                                break;
                        }
                        break;
                    // Leaves batch mode: hides the bar, restores toolbar icon 25 and redraws so
                    // checkboxes are hidden. selectedIds is kept until the next mode is entered.
                    case R.id.cancelBtn:
                        mode = 0;
                        btnLayout.setVisibility(View.GONE);
                        toolbarFragment.applyShowIcon(25);
                        adapter.refresh();
                        break;
                }
            }
        };
        confirmBtn.setOnClickListener(listener);
        cancelBtn.setOnClickListener(listener);
    }

    /**
     * Replaces whatever is in the NFC container with a new NfcFragment that reports to this
     * activity; commitAllowingStateLoss keeps the commit from throwing if the activity state was
     * already saved.
     */
    private void showNfcFragment() {
        try {
            NfcAdapter mAdapter = NfcAdapter.getDefaultAdapter(this);
            if (mAdapter.isEnabled()) {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                NfcFragment nfcBar = new NfcFragment(this);
                ft.replace(R.id.NFCfragment, nfcBar);
                ft.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Title and icon id depend on type; any other type keeps the default title with icon 4, and
     * "req" changes only the title. The new fragment is stored in toolbarFragment because later
     * code calls applyShowIcon on it.
     */
    private void setupTopFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment topFragment = fm.findFragmentById(R.id.modeltopLayout);

        String topTitle = "人員管理";
        int iconRstId = 4;
        switch (type) {
            case "sol":
                topTitle = "常客管理";
                iconRstId = 25;
                break;
            case "req":
                topTitle = "外聘教師管理";
                break;
            case "vol":
                topTitle = "志工管理";
                iconRstId = 25;
                break;
        }

        if (topFragment == null) {
            ft.add(R.id.modeltopLayout, toolbarFragment = ToolbarFragment.newInstance(topTitle, iconRstId));
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, toolbarFragment = ToolbarFragment.newInstance(topTitle, iconRstId));
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * A notice with only a confirm button that just closes it; not cancellable by tapping outside.
     */
    private void showMessageDialog(String title, String msg) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /**
     * Lets the user pick which of four text lines to print under each code, all checked at first.
     * checkedItems is changed by the checkbox listener and read when confirming, so the confirm
     * button sees the user's last choice.
     */
    private void showPrintOptions(JSONArray array) {
        String[] options = new String[]{"學校名稱", "人員身分類別", "人員姓名", "卡片編號"};
        boolean[] checkedItems = new boolean[]{true, true, true, true};
        new AlertDialog.Builder(this)
                .setTitle("請選擇顯示項目")
                .setMultiChoiceItems(options, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checkedItems[which] = isChecked;
                    }
                })
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        List<JSONObject> list = new ArrayList<>();

                        for (int i = 0; i < array.length(); i++) {
                            JSONObject label = new JSONObject();
                            JSONObject person = array.optJSONObject(i);
                            String name = person.optString("name");
                            String rfid_key16 = person.optString("rfid_key16");
                            try {
                                // Lines are joined with newlines, but the type and the name share
                                // one line: with all four checked the text is school, newline,
                                // type plus two spaces plus name, newline, card number. With only
                                // name and card number it is name, newline, card number; with none
                                // checked it is empty.
                                String content = "";

                                if (checkedItems[0]) {
                                    content = userInfo.getSchname();
                                }

                                if (checkedItems[1]) {
                                    if (checkedItems[0]) {
                                        content = content.concat("\n");
                                    }
                                    String typeName;
                                    switch (type) {
                                        case "sol":
                                            typeName = "常客";
                                            break;
                                        case "req":
                                            typeName = "外聘教師";
                                            break;
                                        case "vol":
                                            typeName = "志工";
                                            break;
                                        default:
                                            typeName = "";
                                    }
                                    content = content.concat(String.format("%s  ", typeName));
                                }

                                if (checkedItems[2]) {
                                    // The name starts a new line only when the school is shown and
                                    // the type is not; after the type it stays on the type's line.
                                    if (checkedItems[0] && !checkedItems[1]) {
                                        content = content.concat("\n");
                                    }
                                    content = content.concat(name);
                                }

                                if (checkedItems[3]) {
                                    if (checkedItems[0] || checkedItems[1] || checkedItems[2]) {
                                        content = content.concat("\n");
                                    }
                                    content = content.concat(rfid_key16);
                                }

                                // The printed code is always rfid_key16, whether or not the card
                                // number option is checked; that option only adds its text.
                                label.put("code", person.optString("rfid_key16"));
                                label.put("content", content);
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            list.add(label);
                        }
                        // Each label passed on has "code" and "content", one per person in the
                        // reply, in reply order.
                        BarcodeGenerator barcodeGenerator = new BarcodeGenerator(GuardManageList.this);
                        barcodeGenerator.generate(list);
                    }
                })
                .setNeutralButton("取消", null)
                .show();
    }

    /**
     * Closes the screen; the Back key also comes here.
     */
    @Override
    public void onCancel() {
        finish();
    }

    /**
     * The activity is registered with SchoolApp first; initAll must follow setContentView because
     * it looks up views from the layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.activity_guard_manage_list);
        initAll();
    }

    /**
     * Reloads on every resume, so returning from the detail or add screen shows fresh data.
     */
    protected void onResume() {
        super.onResume();
        loadList();
    }

    /**
     * Shows two kinds of rows, group headers and person rows, from one list of JSON objects.
     * setItems replaces the list wholesale; the activity reads items directly to map selected
     * positions back to records.
     */
    public class GuardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<JSONObject> items;
        private final LayoutInflater inflater;
        private final int typeHeader = 0;
        private final int typeItem = 1;

        public GuardAdapter(Context context, List<JSONObject> list) {
            inflater = LayoutInflater.from(context);
            items = list;
        }

        /**
         * Redraws the same list, used after the mode or the selection changes so checkboxes and
         * arrows update.
         */
        public void refresh() {
            AppLog.debug(className, "list = " + items);
            notifyDataSetChanged();
        }

        public void setItems(List<JSONObject> list) {
            items = list;
            AppLog.debug(className, "list = " + list);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Any object that has a "header" key counts as a header, whatever its value; only
            // populateList adds such objects.
            JSONObject object = items.get(position);

            if (object.has("header")) {
                return typeHeader;
            } else {
                return typeItem;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == typeHeader) {
                View view = inflater.inflate(R.layout.cell_header, parent, false);
                return new HeaderHolder(view);
            } else {
                View view = inflater.inflate(R.layout.activity_guard_manage_list_list, parent, false);
                return new ItemHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject object = items.get(position);
            int viewType = getItemViewType(position);

            // Header rows show the group name and the member count with "人" appended, as "3人".
            if (viewType == typeHeader) {
                HeaderHolder headerHolder = (HeaderHolder) holder;
                String group = object.has("group") ? object.optString("group") : "";
                int count = object.optInt("count");

                headerHolder.titleText.setText(group);
                headerHolder.countText.setText(String.valueOf(count).concat("人"));
            } else if (viewType == typeItem) {
                ItemHolder itemHolder = (ItemHolder) holder;

                // optInt gives 0 when the id is missing, and those values are passed on unchanged
                // to the detail screen.
                int solBasId = object.optInt("solbasid");
                int reqOutId = object.optInt("reqoutid");
                String idno = object.has("idno") ? object.optString("idno") : "";
                String teaName = object.has("teaname") ? object.optString("teaname") : "";
                String teaMobil = object.has("teamobil") ? object.optString("teamobil") : "";
                String teaPhone = object.has("teaphone") ? object.optString("teaphone") : "";
                String group = object.has("group") ? object.optString("group") : "";
                String groupName = object.has("group_name") ? object.optString("group_name") : "";
                String rfid_key16 = object.has("rfid_key16") ? object.optString("rfid_key16") : "";
                String status = object.has("status") ? object.optString("status") : "";

                String picture = object.has("picture") ? object.optString("picture") : "";
                String sdate = object.has("sdate") ? object.optString("sdate") : "";
                String edate = object.has("edate") ? object.optString("edate") : "";
                String conUser = object.has("con_user") ? object.optString("con_user") : "";
                String conTime = object.has("con_time") ? object.optString("con_time") : "";

                // For "req" the photo comes from a fixed external address built from idno plus
                // ".png". Other types load the "picture" path relative to the session base URL, or
                // show the default icon when it is blank. Failed loads fall back to the same icon.
                String photoUrl = "";
                if (type.equals("req")) {
                    photoUrl = "https://teacher-photos.example/central/webapi/2020/public/DB2ADMIN/web-appparser/personal/"
                            + idno + ".png";
                    Glide.with(GuardManageList.this)
                            .load(photoUrl)
                            .error(R.drawable.icon_account_default)
                            .into(itemHolder.photo);

                } else {
                    if (StringUtil.isBlank(picture)) {
                        itemHolder.photo.setImageResource(R.drawable.icon_account_default);
                    } else {
                        Glide.with(GuardManageList.this)
                                .load(session.getTargetUrlBase().concat(picture))
                                .error(R.drawable.icon_account_default)
                                .into(itemHolder.photo);
                    }
                }


                itemHolder.nameText.setText(teaName);

                // Both phone views are made visible again on every bind because holders are
                // reused; the mobile number wins over the landline, and both are hidden when
                // neither exists.
                itemHolder.phoneImg.setVisibility(View.VISIBLE);
                itemHolder.phoneText.setVisibility(View.VISIBLE);
                if (teaMobil.equals("")) {
                    if (teaPhone.equals("")) {
                        itemHolder.phoneImg.setVisibility(View.GONE);
                        itemHolder.phoneText.setVisibility(View.GONE);
                    } else {
                        itemHolder.phoneText.setText(teaPhone);
                    }
                } else {
                    itemHolder.phoneText.setText(teaMobil);
                }

                // The first eight characters of edate are compared as a number with today's
                // yyyyMMdd, so only a date strictly before today counts as expired; an end date of
                // today still shows as valid.
                if (edate.equals("")) {
                    itemHolder.limitText.setVisibility(View.GONE);
                } else {
                    itemHolder.limitText.setVisibility(View.VISIBLE);
                    if (Long.parseLong(edate.substring(0, 8)) < Long.parseLong(DateTools.currentTimestamp(8))) {
                        itemHolder.limitText.setText("人員效期：已逾期");
                    } else {
                        itemHolder.limitText.setText(String.format("人員效期：%s", DateTools.formatPattern(edate, true, "yyyy/MM/dd")));
                    }
                }

                // The card badge shows only for status "60"; the same status decides which rows
                // modes 2 and 4 may select.
                if (status.equals("60")) {
                    itemHolder.cardView.setVisibility(View.VISIBLE);
                } else {
                    itemHolder.cardView.setVisibility(View.GONE);
                }

                // The checked state is reset from selectedIds on every bind, since a reused holder
                // would otherwise keep a previous row's tick.
                itemHolder.checkBox.setChecked(selectedIds.contains(String.valueOf(position)));

                // 傳進匿名類別需要是 final 宣告
                String finalIdno = idno;
                String finalTeaName = teaName;
                String finalPicture = picture;
                String finalGroup = group;
                String finalTeaMobil = teaMobil;
                String finalTeaPhone = teaPhone;
                String finalSdate = sdate;
                String finalEdate = edate;
                String finalConUser = conUser;
                String finalConTime = conTime;
                // mode is read when the tap happens, not when the row was bound. In mode 0 the tap
                // opens GuardManageRecord with this row's fields, the phone chosen by the same
                // mobile-first rule, and the current group list.
                itemHolder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mode != 0) {
                            toggleSelection(itemHolder.checkBox, position, status);
                        } else {
                            Intent it = new Intent(GuardManageList.this, GuardManageRecord.class);
                            it.putExtra("type",type);
                            it.putExtra("solbasid", solBasId);
                            it.putExtra("reqoutid", reqOutId);

                            it.putExtra("picture", finalPicture);
                            it.putExtra("teaname", finalTeaName);
                            it.putExtra("idno", finalIdno);
                            it.putExtra("group", finalGroup);
                            it.putExtra("phone", finalTeaMobil.equals("") ? finalTeaPhone : finalTeaMobil);
                            it.putExtra("limit_sdate", finalSdate);
                            it.putExtra("limit_edate", finalEdate);
                            it.putExtra("con_user", finalConUser);
                            it.putExtra("con_time", finalConTime);
                            it.putExtra("solsrgp", groupArray.toString());

                            startActivity(it);
                        }
                    }
                });

                // Mode 0 shows the arrow and hides the checkbox; batch modes do the opposite, and
                // both the row and the checkbox then toggle selection for the position captured at
                // bind time.
                if (mode == 0) {
                    itemHolder.checkBox.setVisibility(View.GONE);
                    itemHolder.nextImg.setVisibility(View.VISIBLE);
                }else {
                    itemHolder.checkBox.setVisibility(View.VISIBLE);
                    itemHolder.nextImg.setVisibility(View.GONE);

                    itemHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            toggleSelection(itemHolder.checkBox, position, status);
                        }
                    });
                }
            }
        }

        /**
         * In modes 2 and 4, rows without status "60" cannot be chosen and their box is forced back
         * to unchecked. Otherwise the position is added or removed and the box set to match.
         */
        private void toggleSelection(CheckBox checkBox, int position, String status) {
            if ((mode == 2 || mode == 4) && !status.equals("60")) {
                checkBox.setChecked(false);
                return;
            }

            if (selectedIds.contains(String.valueOf(position))) {
                selectedIds.remove(String.valueOf(position));
                checkBox.setChecked(false);
            } else {
                selectedIds.add(String.valueOf(position));
                checkBox.setChecked(true);
            }
        }

        /**
         * Header styling is fixed once in the constructor, since every header row looks the same.
         */
        class HeaderHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            View topView;
            View botView;
            ImageView iconImg;
            ImageView switchImg;
            AlleTextView titleText;
            AlleTextView countText;
            CardView cardView;

            HeaderHolder(View view) {
                super(view);
                layout = view.findViewById(R.id.layout);
                topView = view.findViewById(R.id.bar_topView);
                botView = view.findViewById(R.id.bar_botView);
                iconImg = view.findViewById(R.id.iconImg);
                switchImg = view.findViewById(R.id.switchImg);
                titleText = view.findViewById(R.id.titleText);
                countText = view.findViewById(R.id.countText);
                cardView = view.findViewById(R.id.cardView);

                titleText.setVisibility(View.VISIBLE);
                cardView.setVisibility(View.VISIBLE);
                countText.setVisibility(View.VISIBLE);
                layout.setBackgroundColor(Color.parseColor("#F5F5F5"));
                titleText.setTextColor(Color.parseColor("#1c65c7"));
                cardView.setCardBackgroundColor(Color.parseColor("#ededed"));
                countText.setTextColor(Color.parseColor("#646464"));
            }
        }

        class ItemHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            RoundedImageView photo;
            AlleTextView nameText;
            ImageView phoneImg;
            AlleTextView phoneText;
            AlleTextView limitText;
            CardView cardView;
            ImageView nextImg;
            CheckBox checkBox;

            ItemHolder(View view) {
                super(view);
                layout = view.findViewById(R.id.layout);
                photo = view.findViewById(R.id.photoImg);
                nameText = view.findViewById(R.id.nameText);
                phoneImg = view.findViewById(R.id.phoneImg);
                phoneText = view.findViewById(R.id.phoneText);
                limitText = view.findViewById(R.id.limitText);
                cardView = view.findViewById(R.id.cardView);
                nextImg = view.findViewById(R.id.img_next);
                checkBox = view.findViewById(R.id.checkBox);
            }
        }
    }


    /**
     * Every branch closes the progress dialog first. Each method name matches the one given to
     * GuardDataApi by the request methods below.
     */
    @Override
    public void onSuccess(JSONArray para, String ApiName, JSONObject extra) throws JSONException {
        AppLog.debug(className, "ApiName = " + ApiName + " para = " + para + " extra = " + extra);
        switch (ApiName) {
            case "getList":
                progressDialog.dismiss();
                // groupArray is rebuilt from each reply, and the no-group entry of id -1 is
                // appended so there is exactly one of it at the end.
                groupArray = extra.optJSONArray("solsrgp") == null ? new JSONArray() : extra.optJSONArray("solsrgp");

                JSONObject object = new JSONObject();
                object.put("group", "無組別");
                object.put("id", -1);
                groupArray.put(object);

                // An empty reply only shows the no-data text and skips populateList.
                if (para.length() > 0) {
                    noDataText.setVisibility(View.GONE);
                    populateList(para);
                } else {
                    noDataText.setVisibility(View.VISIBLE);
                }
                break;
            case "updateSol":
                progressDialog.dismiss();
                // Success means the first object's "value" is above 0. Then batch mode ends and
                // the list reloads; otherwise the server's "msg" is shown, or a default text when
                // there is none.
                if (para.optJSONObject(0).optInt("value") > 0) {
                    Toast.makeText(this, "修改成功", Toast.LENGTH_SHORT).show();
                    mode = 0;
                    btnLayout.setVisibility(View.GONE);
                    toolbarFragment.applyShowIcon(25);
                    loadList();
                } else {
                    String msg = "修改失敗";
                    if (extra.has("msg")) msg = extra.optString("msg");
                    showMessageDialog(getString(R.string.notice), msg);
                }
                break;
            case "deleteRfidByIdnos":
                progressDialog.dismiss();
                if (para.optJSONObject(0).optInt("value") > 0) {
                    Toast.makeText(this, "註銷成功", Toast.LENGTH_SHORT).show();
                    mode = 0;
                    btnLayout.setVisibility(View.GONE);
                    toolbarFragment.applyShowIcon(25);
                    loadList();
                } else {
                    String msg = "修改失敗";
                    if (extra.has("msg")) msg = extra.optString("msg");
                    showMessageDialog(getString(R.string.notice), msg);
                }
                break;
            // The reply goes straight to the print options, and batch mode ends without a reload
            // because no data changed.
            case "getRfidByIdnos":
                progressDialog.dismiss();
                showPrintOptions(para);
                mode = 0;
                btnLayout.setVisibility(View.GONE);
                toolbarFragment.applyShowIcon(25);
                adapter.refresh();
                break;
            // On success the issued codes in extra "results" can be printed right away. In both
            // outcomes batch mode ends and the list reloads.
            case "insertRfidByIdnos":
                progressDialog.dismiss();
                if (para.optJSONObject(0).optInt("value") > 0) {
                    final JSONArray results = extra.getJSONArray("results");
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.notice)
                            .setMessage("是否產生配發的 QRcode 圖片?")
                            .setCancelable(false)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    showPrintOptions(results);
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                } else {
                    String msg = "新增失敗";
                    if (extra.has("msg")) msg = extra.optString("msg");
                    showMessageDialog(getString(R.string.notice), msg);
                }
                mode = 0;
                btnLayout.setVisibility(View.GONE);
                toolbarFragment.applyShowIcon(25);
                loadList();
                break;
        }
    }

    /**
     * Shows the server message, or a default text when there is none, cut after its first colon:
     * "E01:Timeout" shows "Timeout", and a message without a colon is shown whole because indexOf
     * gives -1.
     */
    @Override
    public void onFailure(JSONObject errObj, String ApiName) {
        try {
            progressDialog.dismiss();

            String message = getString(R.string.unkoown_error);
            if (errObj.has("message")) {
                message = errObj.getString("message");
            }
            message = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(this).setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for the list for this type, school year and semester; the reply arrives in onSuccess
     * under "getList".
     */
    protected void loadList() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("method", "getList");
            para.put("type", type);
            para.put("seyear", userInfo.getSeyear());
            para.put("sesem", userInfo.getSesem());

            GuardDataApi api = new GuardDataApi(this);
            api.selectManage("getList", session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the dates held in limitStartDate and limitEndDate, so it is called only after the date
     * range dialog has set and checked them.
     */
    protected void updateSol(String solbasids) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        try {
            JSONObject para = new JSONObject();
            para.put("method", "updateSol");
            para.put("solbasids", solbasids);
            para.put("sdate", limitStartDate);
            para.put("edate", limitEndDate);
            para.put("seyear", userInfo.getSeyear());
            para.put("sesem", userInfo.getSesem());

            GuardDataApi api = new GuardDataApi(this);
            api.updateManage("updateSol", session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * idnos is the comma list of person ids built by the confirm button; the reply is handled in
     * onSuccess under "deleteRfidByIdnos".
     */
    protected void deleteRfidByIdnos(String idnos) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        try {
            JSONObject para = new JSONObject();
            para.put("method", "deleteRfidByIdnos");
            para.put("idnos", idnos);

            GuardDataApi api = new GuardDataApi(this);
            api.deleteManage("deleteRfidByIdnos", session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The server's type code is mapped from the screen type: sol gives "1", vol "2", req "3"; any
     * other type sends no type.
     */
    protected void insertRfidByIdnos(String idnos) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        try {
            JSONObject para = new JSONObject();
            para.put("method", "insertRfidByIdnos");
            para.put("idnos", idnos);
            para.put("seyear", userInfo.getSeyear());
            switch (type) {
                case "sol":
                    para.put("type", "1");
                    break;
                case "vol":
                    para.put("type", "2");
                    break;
                case "req":
                    para.put("type", "3");
                    break;
            }

            GuardDataApi api = new GuardDataApi(this);
            api.insertManage("insertRfidByIdnos", session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sent with method "getRfidByIdnos", so the reply arrives in onSuccess under that name and
     * opens the print options.
     */
    protected void queryRfidByIdnos(String idnos) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("method", "getRfidByIdnos");
            para.put("idnos", idnos);

            GuardDataApi api = new GuardDataApi(this);
            api.selectManage("getRfidByIdnos", session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Toolbar confirm action. In mode 0 it opens the add screen; in batch modes it selects all
     * rows the mode allows.
     */
    @Override
    public void onConfirm() {
        switch (mode) {
            case 0:
                // Drops the appended no-group entry before passing the groups on; onResume reloads
                // the list, so groupArray is rebuilt on return.
                groupArray.remove(groupArray.length() - 1); // 移除无组别
                Intent it = new Intent(this, GuardManageAdd.class);
                it.putExtra("type",type);
                it.putExtra("solsrgp", groupArray.toString());
                startActivity(it);
                break;
            case 1:
            case 3:
                selectedIds = new ArrayList<>();
                // Every position is added, header rows of the grouped list included.
                for (int i = 0; i < adapter.items.size(); i++) {
                    selectedIds.add(String.valueOf(i));
                }
                adapter.refresh();
                break;
            case 2:
                selectedIds = new ArrayList<>();
                // Only rows with status "60" are selected; header rows have no status and are left
                // out.
                for (int i = 0; i < adapter.items.size(); i++) {
                    JSONObject object = adapter.items.get(i);
                    String status = object.optString("status");
                    if (status.equals("60")) selectedIds.add(String.valueOf(i));
                }
                adapter.refresh();
                break;
            case 4:
                selectedIds = new ArrayList<>();
                for (int i = 0; i < adapter.items.size(); i++) {
                    JSONObject object = adapter.items.get(i);
                    String status = object.optString("status");
                    if (status.equals("60")) selectedIds.add(String.valueOf(i));
                }
                adapter.refresh();
                break;
        }
    }

    /**
     * Toolbar action that picks a batch mode: menu entries 0 to 3 map to modes 1 to 4. Choosing
     * one clears the selection, shows the button bar, switches the toolbar icon to 251 and
     * redraws; the cancel button leaves the mode unchanged.
     */
    @Override
    public void onReset2() {
        final String[] items = new String[]{"批次修改人員效期", "批次註銷所有卡片", "批次配發人員 QRcode", "批次產生人員 QRCode 圖片"};
        new AlertDialog.Builder(this)
                .setTitle("請選擇")
                .setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        switch (which) {
                            case 0:
                                mode = 1;
                                break;
                            case 1:
                                mode = 2;
                                break;
                            case 2:
                                mode = 3;
                                break;
                            case 3:
                                mode = 4;
                                break;
                        }

                        selectedIds = new ArrayList<>();
                        btnLayout.setVisibility(View.VISIBLE);
                        toolbarFragment.applyShowIcon(251);
                        adapter.refresh();
                    }
                })
                .setNeutralButton("取消", null)
                .show();
    }

    /**
     * Callback from the NFC fragment; it takes the same path as a hardware scan.
     */
    @Override
    public void onBarcodeScanned(String msg) {
        scanBarcode(msg);
    }

    @Override
    @SuppressLint("RestrictedApi")
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back with no repeat closes the screen but still passes the event on.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return super.dispatchKeyEvent(event);
        }

        // Hardware scanners send their characters as key events. Only key-downs with a real scan
        // code are collected, and Num Lock is skipped.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getScanCode() > 0 && event.getKeyCode() != KeyEvent.KEYCODE_NUM_LOCK) {

            // Enter ends a scan. The buffer is processed and cleared, the device
            // vibrates for 100 ms, and the event is consumed by returning false without passing it
            // on.
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                AppLog.debug(className, "barcode = " + scanBuffer);
                scanBarcode(scanBuffer);
                scanBuffer = "";
                Vibrator vb = (Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE);
                vb.vibrate(100);
                return false;
            } else {
                AppLog.debug("GuardAddVisitor", "dispatchKeyEvent: " + event);
                // getUnicodeChar gives 0 for keys that produce no character, such as Shift, so
                // those never reach the buffer.
                char pressedKey = (char) event.getUnicodeChar();
                // Every other key-down that produces a character adds it to the buffer until
                // Enter arrives.
                if (pressedKey != 0) scanBuffer += pressedKey;
            }

        }
        // Key-ups, and keys without a scan code or Num Lock, take the normal path.
        return super.dispatchKeyEvent(event);
    }
}
