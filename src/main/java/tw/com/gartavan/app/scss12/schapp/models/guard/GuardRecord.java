/*
 * Shows a guard-desk log screen for one record category, chosen by the classify intent extra,
 * listing reservations, today's entries and recent history in a single RecyclerView. On every
 * resume it asks GuardDataApi for the list. The getGuard branch of onSuccess stores three JSON
 * arrays, and refreshList flattens them into header and record objects for GuardRecordAdapter.
 * Hardware key input is buffered into a barcode and handed to GuardCardDialog on Enter, the same
 * path onBarcodeScanned uses. The confirm action opens a date-range dialog that requests an Excel
 * export for a receiver address, and package rows offer a pickup action that posts through
 * requestPickup and then reloads the list.
 */
package tw.com.gartavan.app.scss12.schapp.models.guard;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import app.api.GuardDataApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.guard.GuardCardDialog;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.PositionStore;
import app.data.StudentStore;
import app.data.TeacherCache;
import com.zhy.view.flowlayout.FlowLayout;
import app.model.AccountData;
import app.model.PersonRecord;
import app.model.StudentInfo;
import nfc.NfcFragment;
import nfc.NfcListener;
import files.FilePicker;
import app.util.DateTools;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.FullScreenPicDialog;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;

public class GuardRecord extends NetworkStatusActivity implements ApiCallback, ActionListener, NfcListener {
    /**
     * Simple class name used as the log tag: everything after the last dot, so a name ending in
     * .GuardRecord yields GuardRecord.
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".")+1);
    private SchoolApp session;
    private ProgressDialog progressDialog;
    private LayoutInflater inflater;
    private String title = "";
    private String classify;    //00:訪客登記，01:常客登記，02:外聘登記，03:志工登記，04:遲到登記，05:離校登記，06:教師請假，07:包裹登記
    /**
     * Empty when the intent has no interview_idno extra; an empty value in visitor mode is what
     * makes requestGuardList ask for reservations as well.
     */
    private String interviewIdno="";
    private RecyclerView recyclerView;
    private GuardRecordAdapter adapter;
    /**
     * Raw reason array from the intent, kept so visitor rows can forward it unchanged to
     * GuardAddVisitor.
     */
    private JSONArray reasons;
    /**
     * Characters collected from hardware key events since the last Enter; dispatchKeyEvent submits
     * and clears it.
     */
    private String barcodeBuffer = "";
    private FilePicker filePicker;
    private final File cacheFile = null;
    private ImageTools imagePicker;
    /**
     * The three source lists start empty so refreshList has something to flatten before the first
     * response. Each one is replaced wholesale on a getGuard response, never merged.
     */
    private JSONArray todayList = new JSONArray();
    private JSONArray historyList = new JSONArray();
    private JSONArray reservationList = new JSONArray();
    /**
     * Kept as a field so a successful getExcel response can close the dialog that started it;
     * onConfirm rebuilds it each time.
     */
    private AlertDialog excelDialog;
    private AlleTextView sdateText;
    private AlleTextView edateText;
    private EditText emailEdit;
    /**
     * yyyyMMdd strings set by the date picker. They stay null until a date is picked and keep
     * their values across later openings of the export dialog.
     */
    private String sdate;
    private String edate;
    private AccountData accountData = null;
    /**
     * Code-to-label lookups filled from the intent extras. The key is the code stored on each
     * record (reason, pkg_type, pkg_storage_method) and the value is its *_name label, which the
     * adapter shows.
     */
    private final HashMap<String, String> reasonNames = new HashMap<>();
    private final HashMap<String, String> pkgTypeNames = new HashMap<>();
    private final HashMap<String, String> storageMethodNames = new HashMap<>();

    /**
     * Non-cancelable single-button dialog used for the failure results in onSuccess.
     */
    private void showAlert(String title, String message) {
        new android.app.AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.activity_guard_record);
        // initPage runs here, before the first onResume, so classify, the label maps and the
        // adapter exist when requestGuardList and its response arrive.
        initPage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, not only on creation, so the list reflects edits made in
        // GuardAddVisitor after returning to this screen.
        requestGuardList();
    }

    private void checkNfc() {
        try {
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            // The NFC fragment is attached only when the device has an adapter and it is switched
            // on; hardware key scans still work without it.
            if (nfcAdapter != null && nfcAdapter.isEnabled()) {
                FrameLayout nfcFragment = (FrameLayout) findViewById(R.id.NFCfragment);
                showNfcFragment();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the title, the category and the optional interview id from the intent. It also parses
     * the reason, package type and storage method arrays that the adapter later turns into labels.
     */
    private void readIntentExtras() {
        String reason;
        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        classify = intent.getStringExtra("classify");
        interviewIdno = intent.hasExtra("interview_idno") ? intent.getStringExtra("interview_idno") : "";
        reason = intent.getStringExtra("reason");
        String pkgType = intent.getStringExtra("pkg_type");
        String pkgMethod = intent.getStringExtra("pkg_storage");
        try {
            // All three arrays are parsed before any loop runs, so a JSONException from any of
            // them leaves all three maps empty.
            reasons = new JSONArray(reason);
            JSONArray pkgTypes = new JSONArray(pkgType);
            JSONArray pkgMethods = new JSONArray(pkgMethod);
            int i;
            for (i=0; i < reasons.length(); i++) {
                JSONObject jsonObject = reasons.getJSONObject(i);
                String key = jsonObject.has("reason_name") ? jsonObject.optString("reason_name") : "";
                String val = jsonObject.has("reason") ? jsonObject.optString("reason") : "";
                // Entries lacking the code key are stored under the empty string, and a repeated
                // code keeps the last entry's name.
                reasonNames.put(val, key);
            }
            for (i = 0;i < pkgTypes.length(); i++) {
                JSONObject jsonObject = pkgTypes.getJSONObject(i);
                String key = jsonObject.has("pkg_type_name") ? jsonObject.optString("pkg_type_name") : "";
                String val = jsonObject.has("pkg_type") ? jsonObject.optString("pkg_type") : "";
                pkgTypeNames.put(val, key);
            }
            for (i = 0;i < pkgMethods.length(); i++) {
                JSONObject jsonObject = pkgMethods.getJSONObject(i);
                String key = jsonObject.has("pkg_storage_method_name") ? jsonObject.optString("pkg_storage_method_name") : "";
                String val = jsonObject.has("pkg_storage_method") ? jsonObject.optString("pkg_storage_method") : "";
                storageMethodNames.put(val, key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBarcodeScanned(String barcode) {
        submitBarcode(barcode);
    }

    private void submitBarcode(String barcode) {
        // Both onBarcodeScanned and the Enter handling in dispatchKeyEvent end here, with the
        // activity as the context.
        GuardCardDialog.getInstance().start(this, barcode);
    }

    /**
     * Sets up the helpers and the empty list; the order matters because later steps read state
     * that earlier steps fill.
     */
    private void initPage() {
        session = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        filePicker = new FilePicker(this);
        imagePicker = new ImageTools(this);
        progressDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);
        // readIntentExtras must run before showTopFragment, which reads title and classify, and
        // before any request that sends classify.
        readIntentExtras();
        findRecyclerView();
        showTopFragment();
        initHook();
        checkNfc();
        // The adapter starts with an empty list; refreshList later swaps in the flattened rows.
        adapter = new GuardRecordAdapter(this, new ArrayList<>());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    private void showDatePicker(final String type) {
        // Reads today as yyyyMMdd and slices it into year, month and day for the picker's first
        // selection. The month is reduced by one because DatePickerDialog months are zero-based.
        String dateString = DateTools.currentTimestamp(8);

        int year = Integer.parseInt(dateString.substring(0, 4));
        int month = Integer.parseInt(dateString.substring(4, 6)) - 1;
        int day = Integer.parseInt(dateString.substring(6, 8));
        DatePickerDialog dpd = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                String y = String.valueOf(year);
                String m = String.valueOf(month + 1);
                String d = String.valueOf(dayOfMonth);
                // Zero-pads back to yyyyMMdd. month holds the zero-based index, so month < 9 means
                // the shown month is 1 to 9: index 2 becomes 03, day 5 becomes 05, and index 9
                // becomes 10 with no padding.
                String date = String.format("%s%s%s", y, month < 9 ? "0" + m : m, dayOfMonth < 10 ? "0" + d : d);
                // The type string picks which label and which request field receive the date; any
                // other value is ignored.
                switch (type) {
                    case "sdate":
                        sdateText.setText(DateTools.formatPattern(date, true, "yyyy-MM-dd"));
                        sdate = date;
                        break;
                    case "edate":
                        edateText.setText(DateTools.formatPattern(date, true, "yyyy-MM-dd"));
                        edate = date;
                        break;
                }
            }
        }, year, month, day);
        dpd.show();
    }

    /**
     * Flattens the three lists into one row list in a fixed order: an optional reservation header
     * and its rows, the today header and its rows, then the history header and its rows. For
     * example, 2 reservations, 3 today and no history give 8 rows: header, 2 rows, header, 3 rows,
     * header.
     */
    private void refreshList() throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        // The reservation section appears only when there is at least one reservation. The today
        // and history headers are added even at count zero.
        if (reservationList.length() > 0) {
            JSONObject reservationHeader = new JSONObject();
            reservationHeader.put("count", reservationList.length());
            // The adapter recognises header rows by the presence of the header key; its value 0, 1
            // or 2 selects the section styling.
            reservationHeader.put("header", "0");
            list.add(reservationHeader);
            for (int i=0; i < reservationList.length(); i++) {
                JSONObject jsonObject = reservationList.optJSONObject(i);
                // The flags are written into the same objects held by the source arrays, so the
                // adapter can tell reservation and history rows apart without knowing section
                // positions.
                jsonObject.put("reservation", true);
                list.add(jsonObject);
            }
        }
        JSONObject todayHeader = new JSONObject();
        todayHeader.put("count", todayList.length());
        todayHeader.put("header", "1");
        list.add(todayHeader);
        for (int i=0; i < todayList.length(); i++) {
            JSONObject jsonObject = todayList.optJSONObject(i);
            list.add(jsonObject);
        }
        JSONObject historyHeader = new JSONObject();
        historyHeader.put("count", historyList.length());
        historyHeader.put("header", "2");
        list.add(historyHeader);
        for (int i=0; i < historyList.length(); i++) {
            JSONObject jsonObject = historyList.optJSONObject(i);
            jsonObject.put("history", true);
            list.add(jsonObject);
        }
        AppLog.debug(className, "data = "+list);
        // setItems replaces the list and redraws every row.
        adapter.setItems(list);
    }

    private void findRecyclerView() {
        recyclerView = findViewById(R.id.recyclerView);
    }

    private void initHook() {

    }

    private void showNfcFragment() {
        try {
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            if (nfcAdapter.isEnabled()) {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // The fragment receives this activity as its NfcListener, and replace keeps at
                // most one instance in the container.
                ft.replace(R.id.NFCfragment, new NfcFragment(this));
                ft.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the toolbar variant; only visitor mode ("00") can get 0x23, and only when
     * isPrincipalOrDirector() is true. It uses add the first time and replace afterwards, so repeated calls
     * never stack toolbars.
     */
    private void showTopFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment existingFragment = fm.findFragmentById(R.id.modeltopLayout);
        accountData.getPosname();
        int topType;
        if (classify.equals("00")) {
            if (AccountRepository.getInstance(this).isPrincipalOrDirector()) {
                topType = 0x23;
            } else {
                topType = 0x04;
            }
        } else {
            topType = 0x04;
        }
        if (existingFragment == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, topType));
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, topType));
            ft.commit();
        }
    }

    /**
     * Sends the picked range and the typed receiver as a getExcel request. If a date was never
     * picked, its value is null and org.json's put drops that key instead of sending it.
     */
    protected void requestExcel(String sdate, String edate, String email) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        final JSONObject requestData;
        try {
            requestData = new JSONObject();
            requestData.put("method", "getExcel");
            requestData.put("sdate", sdate);
            requestData.put("edate", edate);
            requestData.put("receiver", email);
            GuardDataApi api = new GuardDataApi(this);
            // The result is handled by the getExcel branch of onSuccess, which treats a non-blank
            // uuid as success.
            api.selectGuardManage("getExcel", session.getTargetUrlBase(), requestData, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void requestGuardList() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        final JSONObject requestData;
        try {
            String current = DateTools.currentTimestamp(8);

            requestData = new JSONObject();
            requestData.put("method", "getGuardList");
            requestData.put("classify", classify);
            requestData.put("interview_idno", interviewIdno);
            // The window runs from DateTools.addDays(today, -30) up to today, both built from the
            // same currentTimestamp(8) value.
            requestData.put("sdate", DateTools.addDays(current, -30));
            requestData.put("edate", current);
            // Reservations are requested only in visitor mode with no interview filter; the flag
            // is sent as the string 1 or 0.
            if (classify.equals("00") && interviewIdno.equals("")) {
                requestData.put("reservation", "1");
            } else {
                requestData.put("reservation", "0");
            }
            final GuardDataApi api = new GuardDataApi(this);
            // The reply is handled by the getGuard branch of onSuccess, which fills the three
            // lists and calls refreshList.
            api.fetchGuard(session.getTargetUrlBase(), requestData, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void requestPickup(JSONObject obj, String id) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        final JSONObject requestData;
        try {
            // requestData is the row object itself, not a copy. classify and pkg_ids are written
            // onto the item the adapter is showing, and the whole row is sent to setGuard.
            requestData = obj;
            requestData.put("classify", "07");
            requestData.put("pkg_ids", id);
            GuardDataApi api = new GuardDataApi(this);
            // When the setGuard reply's value is 1, onSuccess reloads the list, which replaces the
            // modified row.
            api.setGuard(session.getTargetUrlBase(), requestData, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCancel() {
        // Used both by the ActionListener cancel and by the back key, so either one closes the
        // screen.
        finish();
    }

    @Override
    public void onConfirm() {
        // The confirm action builds a fresh export dialog each time it runs. It has start and end
        // date rows, a receiver field, and cancel and confirm cards.
        View outerView = LayoutInflater.from(this).inflate(R.layout.dialog_guard_excel, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(outerView);
        excelDialog = builder.create();

        LinearLayout sdateLinear = outerView.findViewById(R.id.sdateLinear);
        LinearLayout edateLinear = outerView.findViewById(R.id.edateLinear);
        CardView cancelCard = outerView.findViewById(R.id.card_cancel);
        CardView confirmCard = outerView.findViewById(R.id.card_confirm);

        sdateText = outerView.findViewById(R.id.sdateText);
        edateText = outerView.findViewById(R.id.edateText);
        emailEdit = outerView.findViewById(R.id.emailEdit);

        // One listener serves all four controls and dispatches on the clicked view id.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.sdateLinear:
                        showDatePicker("sdate");
                        break;
                    case R.id.edateLinear:
                        showDatePicker("edate");
                        break;
                    case R.id.card_cancel:
                        excelDialog.dismiss();
                        break;
                    case R.id.card_confirm:
                        // Confirm does not close the dialog. It stays open until getExcel
                        // succeeds, so after a failure the user can try again.
                        requestExcel(sdate, edate, emailEdit.getText().toString());
                        break;
                }
            }
        };

        sdateLinear.setOnClickListener(listener);
        edateLinear.setOnClickListener(listener);
        cancelCard.setOnClickListener(listener);
        confirmCard.setOnClickListener(listener);

        excelDialog.show();
    }

    @Override
    @SuppressLint("RestrictedApi")
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back with no repeat closes the screen but still passes the event on to the superclass.
        if (event.getKeyCode()==KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return super.dispatchKeyEvent(event);
        }

        // Only key-down events that carry a hardware scan code, other than Num Lock, feed the
        // barcode buffer. This captures a scanner acting as a keyboard, while events without a
        // scan code pass straight through.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getScanCode()>0 && event.getKeyCode()!= KeyEvent.KEYCODE_NUM_LOCK) {
            if (event.getKeyCode()== KeyEvent.KEYCODE_ENTER) {
                AppLog.debug(className, "barcode = " + barcodeBuffer);
                // Enter ends a scan: the buffer is submitted, cleared for the next scan and
                // confirmed with a 100 ms vibration. Returning false without calling super keeps
                // the Enter from reaching the focused view.
                submitBarcode(barcodeBuffer);
                barcodeBuffer = "";
                Vibrator v = (Vibrator)this.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(100);
                return false;
            } else {
                AppLog.debug("GuardAddVisitor", "dispatchKeyEvent: "+event);
                char keyChar = (char) event.getUnicodeChar();
                // Keys with no printable character, such as modifiers, give 0 and are skipped.
                if (keyChar != 0) {
                    barcodeBuffer+=keyChar;
                }
            }
        }

        return super.dispatchKeyEvent(event);

    }

    @Override
    public void onReset2() {

    }

    /**
     * Any failure closes the progress dialog and shows a single error alert.
     */
    @Override
    public void onFailure(JSONObject obj, String tag) {
        try {
            progressDialog.dismiss();
            String errMsg;
            if (obj.has("message")) {
                errMsg = obj.getString("message");
            } else {
                errMsg = getString(R.string.unkoown_error);
            }
            // Shows only the text after the first colon. With no colon, indexOf gives -1 and the
            // whole message stays, so E1:timeout becomes timeout and timeout stays timeout.
            errMsg = errMsg.substring(errMsg.indexOf(":") + 1);
            AlertDialog.Builder alerBuilder = new AlertDialog.Builder(this);
            alerBuilder.setTitle(R.string.error).setMessage(errMsg).setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray ary, String tag, JSONObject obj) throws JSONException {
        AppLog.debug(className, "ApiName = "+tag+" para = "+ary+" extra = "+obj);
        // The progress dialog is closed for every tag, including tags the switch does not handle.
        progressDialog.dismiss();
        switch (tag) {
            case "getExcel":
                progressDialog.dismiss();
                // Success is judged by a non-blank uuid in the extra object; on failure the export
                // dialog stays open.
                if (StringUtil.isBlank(obj.optString("uuid"))) {
                    showAlert("提示", "操作失敗");
                } else {
                    excelDialog.dismiss();
                    Toast.makeText(this, "操作成功", Toast.LENGTH_SHORT).show();
                }
                break;
            case "getGuard":
                // Only the first array element is read. A missing list key becomes an empty array,
                // so the today and history sections still get a header with count 0.
                JSONObject jsonObject = ary.getJSONObject(0);
                todayList = jsonObject.has("list_today") ? jsonObject.optJSONArray("list_today") : new JSONArray();
                historyList = jsonObject.has("list_history") ? jsonObject.optJSONArray("list_history") : new JSONArray();
                reservationList = jsonObject.has("list_reservation") ? jsonObject.optJSONArray("list_reservation") : new JSONArray();
                refreshList();
                break;
            case "setGuard":
                progressDialog.dismiss();
                String result = ary.getJSONObject(0).optString("value");
                // Anything other than the string 1 in the first element's value counts as failure;
                // success triggers a fresh requestGuardList.
                if ((result == null) || !result.equals("1")) {
                    showAlert("提示", "操作失敗");
                } else {
                    requestGuardList();
                }
                break;
        }
    }

    /**
     * Renders the list flattened by refreshList with two view types, section header and record,
     * chosen by whether the object has a header key. Holders are recycled, so binds set
     * visibilities, colours and click listeners explicitly instead of relying on layout defaults.
     */
    public class GuardRecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<JSONObject> items;
        /**
         * View type ids returned by getItemViewType and matched in onCreateViewHolder.
         */
        private final int headerType = 0;
        private final int itemType = 1;
        private final LayoutInflater inflater;

        public GuardRecordAdapter(Context context, List<JSONObject> items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        /**
         * Replaces the list reference and redraws all rows, with no per-item diffing.
         */
        public void setItems(List<JSONObject> newItems) {
            this.items = newItems;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).has("header") ? headerType : itemType;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            final JSONObject item = items.get(position);
            final int itemViewType = getItemViewType(position);
            // Flags added by refreshList; header rows and today rows do not have them.
            final boolean isReservation = item.optBoolean("reservation", false);
            final boolean isHistory = item.optBoolean("history", false);
            if (itemViewType == headerType) {
                final HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                // Header 0 is the reservation section, 1 the today section and 2 the history
                // section; 0 and 1 share the white styling below.
                String headerStatus = item.optString("header");
                int dataCount = item.optInt("count");
                if (headerStatus.equals("0") || headerStatus.equals("1")) {
                    if (headerStatus.equals("0")) {
                        headerViewHolder.iconImage.setImageResource(R.drawable.icon_guard_vis2);
                        headerViewHolder.titleText.setText("未發卡");
                    } else {
                        // The today header's icon and title come from the screen-wide classify
                        // field, not from any row; the 07 title marks packages still awaiting
                        // pickup.
                        switch (classify) {
                            // 0:(00)訪客、1:(01)常客、2:(02)外聘、3:(03)志工、4:(04)遲到、5:(05)離校、6:(06)教師請假、7:(07)包裹
                            case "00"://訪客
                                headerViewHolder.iconImage.setImageResource(R.drawable.icon_guard_vis2);
                                headerViewHolder.titleText.setText("目前在校");
                                break;
                            case "01"://常客
                                headerViewHolder.iconImage.setImageResource(R.drawable.icon_guard_sol2);
                                headerViewHolder.titleText.setText("目前在校");
                                break;
                            case "02"://外聘
                                headerViewHolder.iconImage.setImageResource(R.drawable.icon_guard_req2);
                                headerViewHolder.titleText.setText("目前在校");
                                break;
                            case "03"://志工
                                headerViewHolder.iconImage.setImageResource(R.drawable.icon_guard_vol2);
                                headerViewHolder.titleText.setText("目前在校");
                                break;
                            case "04"://遲到
                                headerViewHolder.iconImage.setImageResource(R.drawable.icon_guard_std_come3);
                                headerViewHolder.titleText.setText("今日紀錄");
                                break;
                            case "05"://離校
                                headerViewHolder.iconImage.setImageResource(R.drawable.icon_guard_std_leave2);
                                headerViewHolder.titleText.setText("今日紀錄");
                                break;
                            case "06"://教師請假
                                headerViewHolder.iconImage.setImageResource(R.drawable.icon_guard_tea_leave3);
                                headerViewHolder.titleText.setText("今日紀錄");
                                break;
                            case "07"://包裹
                                headerViewHolder.iconImage.setImageResource(R.drawable.icon_guard_package4);
                                headerViewHolder.titleText.setText("未領取");
                                break;
                        }
                    }
                    headerViewHolder.countText.setText(String.valueOf(dataCount));
                    headerViewHolder.rootLayout.setBackgroundColor(Color.parseColor("#ffffff"));
                    headerViewHolder.titleText.setTextColor(Color.parseColor("#2493f2"));
                    headerViewHolder.cardView.setCardBackgroundColor(Color.parseColor("#ededed"));
                    headerViewHolder.countText.setTextColor(Color.parseColor("#2493f2"));
                    // Styling is set in both branches because a recycled header holder can move
                    // between sections; the top bar shows only above the history section.
                    headerViewHolder.topBar.setVisibility(View.GONE);
                } else {
                    headerViewHolder.iconImage.setImageResource(R.drawable.icon_history);
                    if (classify.equals("07")) {
                        headerViewHolder.titleText.setText("已領取(30日內)");
                    } else {
                        headerViewHolder.titleText.setText("歷史紀錄(30日內)");
                    }
                    headerViewHolder.countText.setText(String.valueOf(dataCount));
                    headerViewHolder.rootLayout.setBackgroundColor(Color.parseColor("#F5F5F5"));
                    headerViewHolder.titleText.setTextColor(Color.parseColor("#646464"));
                    headerViewHolder.cardView.setCardBackgroundColor(Color.parseColor("#c9c9c9"));
                    headerViewHolder.countText.setTextColor(Color.parseColor("#646464"));
                    headerViewHolder.topBar.setVisibility(View.VISIBLE);
                }
                // Headers never react to taps.
                headerViewHolder.rootLayout.setOnClickListener(null);
            } else {
                final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                final boolean reservationFlag = isReservation;
                // This local classify shadows the activity field: record rows are styled by their
                // own classify value, while headers use the screen's value.
                String classify;
                int id = item.optInt("id");
                String idno;
                String name;
                String phone;
                String car;
                String deptName;
                String interviewName;
                String reason;
                String visitorCount;
                String pkgType;
                String pkgMethod;
                String rfidKey;
                String file;
                String temperature;
                String startTime;
                String endTime;
                // Missing keys become empty strings, except visitor_count, which defaults to 0, so
                // later equals checks and parsing see defined values.
                classify = item.has("classify") ? item.optString("classify") : "";
                name = item.has("name") ? item.optString("name") : "";
                idno = item.has("idno") ? item.optString("idno") : "";
                phone = item.has("phone") ? item.optString("phone") : "";
                car = item.has("car") ? item.optString("car") : "";
                deptName = item.has("interview_dept_name") ? item.optString("interview_dept_name") : "";
                interviewName = item.has("interview_name") ? item.optString("interview_name") : "";
                reason = item.has("reason") ? item.optString("reason") : "";
                visitorCount = item.has("visitor_count") ? item.optString("visitor_count") : "0";
                startTime = item.has("come_time") ? item.optString("come_time") : "";
                endTime = item.has("leave_time") ? item.optString("leave_time") : "";
                pkgType = item.has("pkg_type") ? item.optString("pkg_type") : "";
                pkgMethod = item.has("pkg_storage_method") ? item.optString("pkg_storage_method") : "";
                rfidKey = item.has("rfid_key16") ? item.optString("rfid_key16") : "";
                file = item.has("file") ? item.optString("file") : "";
                temperature = item.has("temperature") ? item.optString("temperature") : "";
                // Each branch sets the visibility of all three optional cards, since a recycled
                // holder may still show cards from another category.
                switch (classify) {
                    // 0:(00)訪客、1:(01)常客、2:(02)外聘、3:(03)志工、4:(04)遲到、5:(05)離校、6:(06)教師請假、7:(07)包裹
                    case "00"://訪客
                        // The extra-visitors card appears only for parties of two or more: a count
                        // of 3 shows 3人, and a count of 1 hides the card.
                        if (Integer.parseInt(visitorCount) > 1) {
                            itemViewHolder.visitorCard.setVisibility(View.VISIBLE);
                        } else {
                            itemViewHolder.visitorCard.setVisibility(View.GONE);
                        }
                        itemViewHolder.packageCard.setVisibility(View.GONE);
                        itemViewHolder.storageCard.setVisibility(View.GONE);
                        itemViewHolder.typeCard.setCardBackgroundColor(Color.parseColor("#46a5e0"));
                        itemViewHolder.classifyText.setText("訪客");
                        // For visitors the main line shows the reason's label; the visitor's own
                        // name goes into the tag rows below instead.
                        itemViewHolder.nameText.setText(reasonNames.get(reason));
                        itemViewHolder.visitorCountText.setText(String.format("%s人", visitorCount));
                        break;
                    case "01"://常客
                        itemViewHolder.visitorCard.setVisibility(View.GONE);
                        itemViewHolder.packageCard.setVisibility(View.GONE);
                        itemViewHolder.storageCard.setVisibility(View.GONE);
                        itemViewHolder.typeCard.setCardBackgroundColor(Color.parseColor("#27a88f"));
                        itemViewHolder.classifyText.setText("常客");
                        itemViewHolder.nameText.setText(name);
                        break;
                    case "02"://外聘
                        itemViewHolder.visitorCard.setVisibility(View.GONE);
                        itemViewHolder.packageCard.setVisibility(View.GONE);
                        itemViewHolder.storageCard.setVisibility(View.GONE);
                        itemViewHolder.typeCard.setCardBackgroundColor(Color.parseColor("#9384c3"));
                        itemViewHolder.classifyText.setText("外聘");
                        itemViewHolder.nameText.setText(name);
                        break;
                    case "03"://志工
                        itemViewHolder.visitorCard.setVisibility(View.GONE);
                        itemViewHolder.packageCard.setVisibility(View.GONE);
                        itemViewHolder.storageCard.setVisibility(View.GONE);
                        itemViewHolder.typeCard.setCardBackgroundColor(Color.parseColor("#e8a72d"));
                        itemViewHolder.classifyText.setText("志工");
                        itemViewHolder.nameText.setText(name);
                        break;
                    case "04"://遲到
                        itemViewHolder.visitorCard.setVisibility(View.GONE);
                        itemViewHolder.packageCard.setVisibility(View.GONE);
                        itemViewHolder.storageCard.setVisibility(View.GONE);
                        itemViewHolder.typeCard.setCardBackgroundColor(Color.parseColor("#e35c4a"));
                        itemViewHolder.classifyText.setText("遲到");
                        if (!idno.equals("")) {
                            // The idno is looked up as a student card id. A hit shows grade,
                            // class, seat number and name, and a miss leaves the line blank rather
                            // than falling back to name.
                            StudentInfo info = StudentStore.getInstance(GuardRecord.this).findByCardId(idno);
                            if (info != null) {
                                itemViewHolder.nameText.setText(String.format("%s%s %s號 %s", info.getGrade(), info.getClassNo(), info.getSeatNo(), name));
                            } else {
                                itemViewHolder.nameText.setText("");
                            }
                        } else {
                            itemViewHolder.nameText.setText(name);
                        }
                        break;
                    case "05"://離校
                        itemViewHolder.visitorCard.setVisibility(View.GONE);
                        itemViewHolder.packageCard.setVisibility(View.GONE);
                        itemViewHolder.storageCard.setVisibility(View.GONE);
                        itemViewHolder.typeCard.setCardBackgroundColor(Color.parseColor("#2e6abc"));
                        itemViewHolder.classifyText.setText("離校");
                        if (!idno.equals("")) {
                            StudentInfo info = StudentStore.getInstance(GuardRecord.this).findByCardId(idno);
                            if (info != null) {
                                itemViewHolder.nameText.setText(String.format("%s%s %s號 %s", info.getGrade(), info.getClassNo(), info.getSeatNo(), name));
                            } else {
                                itemViewHolder.nameText.setText("");
                            }
                        } else {
                            itemViewHolder.nameText.setText(name);
                        }
                        break;
                    case "06"://教師請假
                        itemViewHolder.visitorCard.setVisibility(View.GONE);
                        itemViewHolder.packageCard.setVisibility(View.GONE);
                        itemViewHolder.storageCard.setVisibility(View.GONE);
                        itemViewHolder.typeCard.setCardBackgroundColor(Color.parseColor("#4b7c35"));
                        itemViewHolder.classifyText.setText("教師");
                        if (!idno.equals("")) {
                            // A teacher found in the cache gets a position name, looked up by
                            // position id, before the name. A missing teacher or an empty idno
                            // shows the plain name.
                            PersonRecord teacher = TeacherCache.getInstance(GuardRecord.this).findTeacher(idno);
                            if (teacher != null) {
                                PositionStore positionStore = PositionStore.getInstance(GuardRecord.this);
                                String deptIdno = teacher.getPosId() == null ? "" : teacher.getPosId();
                                String posName = positionStore.getPosName(deptIdno);
                                itemViewHolder.nameText.setText(String.format("%s %s", posName, name));
                            } else {
                                itemViewHolder.nameText.setText(name);
                            }
                        } else {
                            itemViewHolder.nameText.setText(name);
                        }
                        break;
                    case "07"://包裹
                        itemViewHolder.visitorCard.setVisibility(View.GONE);
                        itemViewHolder.packageCard.setVisibility(View.VISIBLE);
                        // The storage card is shown only when the package has a storage method
                        // code.
                        if (pkgMethod.equals("")) {
                            itemViewHolder.storageCard.setVisibility(View.GONE);
                        } else {
                            itemViewHolder.storageCard.setVisibility(View.VISIBLE);
                        }
                        itemViewHolder.typeCard.setCardBackgroundColor(Color.parseColor("#f27b89"));
                        itemViewHolder.classifyText.setText("包裹");
                        itemViewHolder.nameText.setText(String.format("%s %s", deptName, interviewName));
                        // Codes are turned into labels with the maps built in readIntentExtras.
                        itemViewHolder.packageTypeText.setText(pkgTypeNames.get(pkgType));
                        itemViewHolder.storageText.setText(storageMethodNames.get(pkgMethod));
                        break;
                }
                // startEvent and endEvent are appended to the date pattern below, so each time
                // label reads as a time followed by the event word.
                String startEvent;
                String endEvent;
                if (classify.equals("07")) {
                    startEvent = " 抵達";
                    // For packages the end label depends on rfid_key16: a present key marks a
                    // sensed pickup, and an empty one a manual pickup.
                    endEvent = rfidKey.equals("") ? " 手動領取" : " 感應領取";
                } else {
                    startEvent = " 入校";
                    endEvent = " 離校";
                }
                //當前日期時間
                if (startTime.startsWith(DateTools.currentTimestamp(8))) {
                    // Times that start with today's yyyyMMdd need only HH:mm. The else-if branch
                    // adds month, day and weekday for older times, and an empty time hides the
                    // label.
                    itemViewHolder.arrivalTimeText.setVisibility(View.VISIBLE);
                    itemViewHolder.arrivalTimeText.setText(DateTools.formatPattern(startTime, false, "HH:mm" + startEvent));
                } else if (!startTime.equals("")) {
                    itemViewHolder.arrivalTimeText.setVisibility(View.VISIBLE);
                    itemViewHolder.arrivalTimeText.setText(DateTools.formatPattern(startTime, false, "MM/dd(E)HH:mm" + startEvent));
                } else {
                    itemViewHolder.arrivalTimeText.setVisibility(View.GONE);
                }
                // The pickup button is hidden by default. It is shown below only for a package
                // with no leave time, that is, one not yet collected.
                itemViewHolder.actionCard.setVisibility(View.GONE);
                if (endTime.startsWith(DateTools.currentTimestamp(8))) {
                    itemViewHolder.leaveTimeText.setVisibility(View.VISIBLE);
                    itemViewHolder.leaveTimeText.setText(DateTools.formatPattern(endTime, false, "HH:mm" + endEvent));
                } else if (!endTime.equals("")) {
                    itemViewHolder.leaveTimeText.setVisibility(View.VISIBLE);
                    itemViewHolder.leaveTimeText.setText(DateTools.formatPattern(endTime, false, "MM/dd(E)HH:mm" + endEvent));
                } else {
                    itemViewHolder.leaveTimeText.setVisibility(View.GONE);
                    if (classify.equals("07")) {
                        itemViewHolder.actionCard.setVisibility(View.VISIBLE);
                    }
                }
                if (!file.equals("")) {
                    itemViewHolder.photoImage.setVisibility(View.VISIBLE);
                    // The image URL is built by prefixing session.getTargetUrlBase() to the file
                    // path.
                    final String picUrl = session.getTargetUrlBase().concat(file);
                    Glide.with(GuardRecord.this)
                            .load(picUrl)
                            .into(itemViewHolder.photoImage);
                    itemViewHolder.photoImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping the thumbnail opens the same URL full screen.
                            new FullScreenPicDialog(GuardRecord.this, picUrl).show();
                        }
                    });
                } else {
                    // Hidden when the record has no file, so a recycled holder does not keep an
                    // older photo visible.
                    itemViewHolder.photoImage.setVisibility(View.GONE);
                }
                // Detail tags are built only for the four categories 00 to 03.
                if (classify.equals("00") || classify.equals("01") || classify.equals("02") || classify.equals("03")) {
                    List<JSONObject> tagList = new ArrayList<>();
                    try {
                        if (!name.equals("")) {
                            // The name tag is added only for visitors, because their main line
                            // shows the reason instead of the name.
                            if (classify.equals("00")) {
                                JSONObject object = new JSONObject();
                                object.put("icon", R.drawable.icon_account_grey);
                                object.put("text", name);
                                tagList.add(object);
                            }
                        }
                        if (!phone.equals("")) {
                            JSONObject object = new JSONObject();
                            object.put("icon", R.drawable.icon_phone2);
                            object.put("text", phone);
                            tagList.add(object);
                        }
                        if (!idno.equals("")) {
                            JSONObject object = new JSONObject();
                            object.put("icon", R.drawable.icon_identity);
                            // Masks the middle of the id while keeping its length. With n
                            // characters, the first n/3 stay, n/3 + 1 stars follow, and the rest
                            // resumes at index 2*(n/3)+1. A 10-character id keeps 3 characters,
                            // then 4 stars, then its last 3.
                            int idx = idno.length() / 3;
                            String temp = "";
                            for (int i = 0; i <= idx; i++) {
                                temp = temp.concat("*");
                            }
                            object.put("text", idno.substring(0, idx).concat(temp).concat(idno.substring(idx*2+1)));
                            tagList.add(object);
                        }
                        if (!car.equals("")) {
                            JSONObject object = new JSONObject();
                            object.put("icon", R.drawable.icon_car);
                            object.put("text", car);
                            tagList.add(object);
                        }
                        if (!deptName.equals("")) {
                            JSONObject object = new JSONObject();
                            object.put("icon", R.drawable.icon_dept);
                            object.put("text", String.format("%s %s", deptName, interviewName));
                            tagList.add(object);
                        }
                        if (!temperature.equals("")) {
                            JSONObject object = new JSONObject();
                            object.put("icon", R.drawable.icon_temperture);
                            object.put("text", temperature);
                            // Marks the tag for the colour rule applied when the tag rows are
                            // rendered.
                            object.put("isTemperature", true);
                            tagList.add(object);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    itemViewHolder.tagFlow.setAdapter(new TagAdapter<JSONObject>(tagList) {
                        @Override
                        public View getView(FlowLayout flowParent, int i, JSONObject jsonObject) {
                            View view = inflater.inflate(R.layout.activity_guard_record_tag, flowParent, false);
                            LinearLayout parent = view.findViewById(R.id.linearLayout);
                            ImageView imgView = view.findViewById(R.id.imageView);
                            AlleTextView textView = view.findViewById(R.id.textView);
                            textView.setMinWidth(session.getScreenWidth() - imgView.getWidth());
                            int icon = jsonObject.optInt("icon");
                            String text = jsonObject.optString("text");
                            imgView.setImageResource(icon);
                            textView.setText(text);
                            return view;
                        }
                    });
                    // Clears the tags from the previous binding before adding this row's tags.
                    itemViewHolder.tagContainer.removeAllViews();
                    for (JSONObject object: tagList) {
                        View view = inflater.inflate(R.layout.activity_guard_record_tag, null);
                        ImageView imgView = view.findViewById(R.id.imageView);
                        AlleTextView textView = view.findViewById(R.id.textView);
                        int icon = object.optInt("icon");
                        String text = object.optString("text");
                        boolean isTemperature = object.optBoolean("isTemperature");
                        imgView.setImageResource(icon);
                        if (isTemperature) {
                            // Temperature colouring: 38.0 or above is red, below 37.0 is green,
                            // and anything between is orange, so 37.5 shows orange. The text also
                            // gets a 體溫 prefix and a ºC suffix.
                            float temp = Float.parseFloat(text);
                            textView.setText(String.format("體溫%sºC", text));
                            if (temp >= 38.0f) {
                                textView.setTextColor(Color.RED);
                            } else if (temp < 37.0f) {
                                textView.setTextColor(Color.parseColor("#00AA00"));
                            } else {
                                textView.setTextColor(Color.parseColor("#FFA000"));
                            }
                        } else {
                            textView.setText(text);
                            textView.setTextColor(Color.BLACK);
                        }
                        itemViewHolder.tagContainer.addView(view);
                    }
                }
                // Every record row gets a pickup listener, but actionCard is visible only for
                // uncollected packages, so only those rows can trigger it.
                itemViewHolder.actionCard.setOnClickListener(
                        new PickupClickListener(GuardRecord.this, item, id)
                );
                // Only visitor rows outside the history section open GuardAddVisitor in edit mode.
                // They pass the row JSON, the reason list and whether the row came from the
                // reservation section; other rows drop any earlier click listener.
                if (classify.equals("00") && !isHistory) {
                    itemViewHolder.enterIcon.setVisibility(View.VISIBLE);
                    itemViewHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(GuardRecord.this, GuardAddVisitor.class);
                            intent.putExtra("object", item.toString());
                            intent.putExtra("reason", reasons.toString());
                            intent.putExtra("reservation", reservationFlag);
                            intent.putExtra("edit_mode", true);
                            startActivity(intent);
                        }
                    });
                } else {
                    itemViewHolder.enterIcon.setVisibility(View.GONE);
                    itemViewHolder.rootLayout.setOnClickListener(null);
                }
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Headers use cell_header; every other view type uses the record layout.
            if (viewType == headerType) {
                View outerView = inflater.inflate(R.layout.cell_header, parent, false);
                return new HeaderViewHolder(outerView);
            } else {
                View outerView = inflater.inflate(R.layout.activity_guard_record_list, parent, false);
                return new ItemViewHolder(outerView);
            }
        }

        /**
         * Header holder: binds the cell views once and makes visible the parts every header uses;
         * topBar is toggled on each bind.
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder {
            LinearLayout rootLayout;
            View topBar;
            View bottomBar;
            ImageView iconImage;
            ImageView switchImage;
            AlleTextView titleText;
            AlleTextView countText;
            CardView cardView;

            HeaderViewHolder(View outerView) {
                super(outerView);
                rootLayout = outerView.findViewById(R.id.layout);
                topBar = outerView.findViewById(R.id.bar_topView);
                bottomBar = outerView.findViewById(R.id.bar_botView);
                iconImage = outerView.findViewById(R.id.iconImg);
                switchImage = outerView.findViewById(R.id.switchImg);
                titleText = outerView.findViewById(R.id.titleText);
                countText = outerView.findViewById(R.id.countText);
                cardView = outerView.findViewById(R.id.cardView);
                iconImage.setVisibility(View.VISIBLE);
                titleText.setVisibility(View.VISIBLE);
                cardView.setVisibility(View.VISIBLE);
                countText.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Record holder: looks up each view a record bind touches, with tagFlow starting hidden.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout rootLayout;
            LinearLayout tagContainer;
            CardView typeCard;
            CardView visitorCard;
            CardView packageCard;
            CardView storageCard;
            CardView actionCard;
            AlleTextView classifyText;
            AlleTextView nameText;
            AlleTextView visitorCountText;
            AlleTextView packageTypeText;
            AlleTextView storageText;
            AlleTextView arrivalTimeText;
            AlleTextView leaveTimeText;
            TagFlowLayout tagFlow;
            ImageView photoImage;
            ImageView enterIcon;

            ItemViewHolder(View outerView) {
                super(outerView);
                rootLayout = outerView.findViewById(R.id.layout);
                tagContainer = outerView.findViewById(R.id.linear_item);
                typeCard = outerView.findViewById(R.id.cardView1);
                visitorCard = outerView.findViewById(R.id.cardView2);
                packageCard = outerView.findViewById(R.id.cardView3);
                storageCard = outerView.findViewById(R.id.cardView4);
                actionCard = outerView.findViewById(R.id.cardView5);
                classifyText = outerView.findViewById(R.id.classify);
                nameText = outerView.findViewById(com.youth.banner.R.id.title);
                visitorCountText = outerView.findViewById(R.id.tag1);
                packageTypeText = outerView.findViewById(R.id.tag2);
                storageText = outerView.findViewById(R.id.tag3);
                arrivalTimeText = outerView.findViewById(R.id.time1);
                leaveTimeText = outerView.findViewById(R.id.time2);
                tagFlow = outerView.findViewById(R.id.flowLayout);
                photoImage = outerView.findViewById(R.id.image);
                enterIcon = outerView.findViewById(R.id.img_enter);
                tagFlow.setVisibility(View.GONE);
            }
        }
    }
}
