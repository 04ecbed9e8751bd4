/*
 * Lists the classrooms the signed-in user may manage, each with a pass-record button and, where
 * allowed, a remote door-open button. onCreate sends a card-feature check and a request for
 * today's schedule. The schedule reply fills lessons with this user's lessons and then requests
 * the classroom list, so the list is filtered only after lessons is filled. updateClassroomList
 * keeps the rooms the user may see in records, and ClassroomAdapter reads records for each row.
 * Every API reply arrives through onSuccess, which dispatches on the API name.
 */
package tw.com.gartavan.app.scss12.schapp.models.classmgt;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.api.ClassMgtApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.ModuleAuthStore;
import app.model.AccountData;
import app.util.DateTools;

public class ClassmgtActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
    private ListView listView;
    private ClassroomAdapter adapter = null;
    /**
     * Simple class name, taken as the text after the last dot of the full name, used as the log
     * tag.
     */
    private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private final int mode = 3;
    private AccountData accountData;
    private SchoolApp schoolApp;
    private ProgressDialog loadingDialog;
    private String authLevel = "";
    private ArrayList<HashMap<String, String>> records = new ArrayList<>();
    private final JSONArray emptyArray = new JSONArray();
    private AlleTextView emptyView;

    /**
     * Room id of the last row whose pass-record button was tapped; fetchSignlog sends it as
     * lsnsub_id.
     */
    private int lsnsubId = 0;
    private final String today = DateTools.currentTimestamp(8);
    private final Calendar calendar = Calendar.getInstance();
    private DatePickerDialog datePickerDialog;
    /**
     * This user's lessons for today, keyed by lsnsubid; filled by loadLessons and read by
     * updateClassroomList to decide which rooms are visible.
     */
    private final HashMap<Integer, JSONObject> lessons = new HashMap<>();
    /**
     * Becomes true once getCardIsOpen reports a positive count, and nothing here sets it back;
     * getView reads it on each bind.
     */
    private boolean cardOpen = false;

    private final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Only acts while the picker view is on screen.
            if (view.isShown()) {
                datePickerDialog.setTitle(getString(R.string.classmgt_select_sdate));
                AppLog.log("INFO", "year!! = " + year + ", month!! = " + month + ", dayOfMonth!! = " + day);
                // DatePicker months are zero-based. Month and day are padded to two digits, so
                // month 2 and day 7 become "03" and "07", and the date string is the year followed
                // by "0307".
                int realMonth = month + 1;
                String shortMonth = String.valueOf(realMonth);
                String shortDay = String.valueOf(day);
                String selectDate = year + (realMonth < 10 ? "0" + shortMonth : shortMonth) + (day < 10 ? "0" + shortDay : shortDay);
                fetchSignlog(selectDate);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers the activity with the app-wide SchoolApp before anything else runs.
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.models_classmgt_index);
        schoolApp = SchoolApp.getInstance();
        listView = findViewById(R.id.listView_administration);
        emptyView = findViewById(R.id.nodata);
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));
        setupTopBar();
        accountData = AccountRepository.getInstance(this).getAccount();
        // Level "4" disables all room filtering in updateClassroomList; any other value, including
        // "", limits the list.
        authLevel = ModuleAuthStore.getInstance(this).getAuth("web-classmgt");
        AppLog.log(className, "auth = " + authLevel);
        // The card check and the schedule fetch are sent one after the other; cardOpen only
        // affects rows bound after its reply has been handled.
        fetchCardIsOpen();
        fetchScadat();
        // Starts on the device's current date; picking a date loads that day's pass records for
        // lsnsubId.
        datePickerDialog = new DatePickerDialog(this, 0, dateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
    }

    /**
     * 決定取消事件
     *
     * @see ActionListener#onCancel()
     */
    @Override
    public void onCancel() {
        // Back key, onReset2 and the toolbar cancel all end up here and close the screen.
        finish();
    }

    /**
     * 決定確定事件
     *
     * @see ActionListener#onConfirm()
     */
    @Override
    public void onConfirm() {
    }

    @Override
    public void onReset2() {
        onCancel();
    }

    private void setupTopBar() {
        // 宣告Fragment(ToolbarFragment)管理器，用來管理Activity中元件狀態
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        // 宣告Fragment交易
        FragmentTransaction fragTransaction = fragmentManager.beginTransaction();
        // 透過R.id找到容器，再判斷是否有fragment存在
        Fragment fragment = fragmentManager.findFragmentById(R.id.modeltopLayout);
        // 設定要傳給ToolbarFragment的標題
        String title = getString(R.string.classmgt_title) + "場地管理";
        // 已經有fragment的話使用replace置換fragment標籤，沒有的話新增一個新的
        if (fragment == null) {
            fragTransaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            // commitAllowingStateLoss lets the commit go through without an exception even after
            // the activity's state has been saved.
            fragTransaction.commitAllowingStateLoss();
        } else {
            fragTransaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            fragTransaction.commitAllowingStateLoss();
        }

    }

    @Override
    public void onFailure(JSONObject params, String ApiName) {
        // Failures are only logged, so the loading dialog opened in fetchScadat stays up if the
        // schedule or room request fails.
        AppLog.log("INFO", "ApiName = " + ApiName + " para = " + params);
    }

    @Override
    public void onSuccess(JSONArray response, String ApiName, JSONObject params) throws JSONException {
        AppLog.log("INFO", "ApiName = " + ApiName + " para = " + response);
        switch (ApiName) {
            // "lsnsub" and "lsnsub_manage" replies both rebuild the room list in the same way.
            case "lsnsub":
                updateClassroomList(response);
                break;
            case "classmgt_scadat":
                loadLessons(response);
                break;
            case "lsnsub_manage":
                updateClassroomList(response);
                break;
            case "signlog":
                showPassRecords(response);
                break;
            case "remote_open_door":
                JSONObject item = response.getJSONObject(0) == null ? new JSONObject() : response.getJSONObject(0);
                // The reply counts as success only when the first object's "value" is exactly "1";
                // the alert reads remote door open succeeded or failed.
                String msg = item.optString("value").equals("1") ? "遠端開門成功" : "遠端開門失敗";
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.notice))
                        .setMessage(msg)
                        .setCancelable(true).setPositiveButton(R.string.confirm, null).show();
                break;
            case "getCardIsOpen":
                item = response.optJSONObject(0) == null ? new JSONObject() : response.optJSONObject(0);
                // A missing first object or missing count counts as zero, which leaves cardOpen
                // unchanged.
                int count = item.optInt("count", 0);
                if (count > 0) {
                    cardOpen = true;
                }
                break;
            default:
                break;
        }
    }

    void showPassRecords(JSONArray values) {
        // The records are shown as a plain list with no item click handling, closed by the "確定"
        // (OK) button.
        new AlertDialog.Builder(this).setTitle(R.string.classmgt_pass_record).setItems(formatRecords(values), null).setNegativeButton("確定", null).show();
    }

    /**
     * Builds one line per record: the name, or the card number when the name is empty, then CRLF,
     * then at most the first 19 characters of logtime, so a 23-character logtime is cut to 19 and
     * a shorter one is kept whole. An empty array gives an empty array. A JSONException, for
     * example a record without "name", stops the loop, and the remaining slots stay null.
     */
    private String[] formatRecords(JSONArray allReocrds) {
        if (allReocrds.length() < 1) {
            return new String[0];
        } else {
            String[] out = new String[allReocrds.length()];
            try {
                for (int i = 0, len = allReocrds.length(); i < len; i++) {
                    JSONObject record = allReocrds.getJSONObject(i);
                    String time = "";
                    if (record.has("logtime")) {
                        time = record.getString("logtime");
                    }
                    if (record.getString("name").length() > 0) {
                        out[i] = record.getString("name") + ": \r\n" + time.substring(0, Math.min(19, time.length()));
                    } else {
                        out[i] = record.getString("cardnumber") + ": \r\n" + time.substring(0, Math.min(19, time.length()));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return out;
        }
    }

    /**
     * For each scheduled lesson, follows participants[0].schs[0].teaid. Lessons with a null or
     * empty participants or schs, or without teaid, are skipped. A lesson is kept when teaid
     * matches the user id as a string. A later lesson with the same lsnsubid replaces the earlier
     * one. A kept lesson without lsnsubid throws JSONException to the caller.
     */
    private void loadLessons(JSONArray res) throws JSONException {
        for (int i = 0; i < res.length(); i++) {
            JSONObject o = res.getJSONObject(i);
            if (!o.isNull("participants")) {
                JSONArray arr = o.getJSONArray("participants");
                if (arr.length() < 1)
                    continue;
                JSONObject item = arr.getJSONObject(0);
                if (item.isNull("schs")) {
                    continue;
                }

                arr = item.getJSONArray("schs");
                if (arr.length() < 1)
                    continue;

                item = arr.getJSONObject(0);

                String userId = item.has("teaid") ? item.getString("teaid") : "";

                if (userId.equals(accountData.getUserid())) {
                    // 記錄此老師的課程資訊
                    int lsnsubId = o.getInt("lsnsubid");
                    lessons.put(lsnsubId, o);
                }
            }
        }

        AppLog.log(className, "map = " + lessons);

        // The room list is requested only after lessons is filled, because updateClassroomList
        // needs the lessons to decide which rooms to show.
        fetchLsnsubManage();
    }

    public void updateClassroomList(JSONArray res) throws JSONException {
        // 取得現在時間
        String nowTime = DateTools.currentTimestamp(12).substring(8, 12);
        AppLog.log(className, "nowTime = " + nowTime);
        ArrayList<HashMap<String, String>> tempList = new ArrayList<>();
        for (int i = 0, len = res.length(); i < len; i++) {
            JSONObject item = res.getJSONObject(i);
            boolean authorize = true;
            // Below level 4, a room is shown only when its teaid equals the user id, or when its
            // id is one of this user's lessons and the current time falls inside that lesson.
            if (!"4".equals(authLevel)) {
                boolean isOwnClass;
                if (item.has("teaid")) {
                    // getInt also accepts a numeric string; the value is turned back into a string
                    // to compare it with the user id.
                    int teaid = item.getInt("teaid");
                    isOwnClass = accountData.getUserid().equals(String.valueOf(teaid));
                    AppLog.log(className, "teaid = " + teaid);
                } else {
                    isOwnClass = false;
                }
                // 如果能取得教室的ID, 要來跟教室清單確認呀
                if (item.has("id")) {
                    int itemId = item.getInt("id");
                    AppLog.log(className, "lsnsubid = " + itemId);
                    if (lessons.containsKey(itemId)) {
                        JSONObject o = lessons.get(itemId);
                        String sTime = o.getString("stime");
                        String eTime = o.getString("etime");
                        // 不在課程時間內時，只顯示本人的教室
                        if (Integer.parseInt(sTime) > Integer.parseInt(nowTime) || Integer.parseInt(eTime) < Integer.parseInt(nowTime)) {
                            authorize = isOwnClass;
                        }
                    } else {
                        authorize = isOwnClass;
                    }
                } else {
                    authorize = isOwnClass;
                }
            }

            String classroom = item.getString("classroom");
            // A missing teaname or classadmin is shown as "無" (none).
            String teaname = item.has("teaname") ? item.getString("teaname") : "無";
            String classadmin = item.has("classadmin") ? item.getString("classadmin") : "無";
            JSONArray eqips = item.optJSONArray("eqips");

            if (authorize) {
                // A visible room without "id" throws JSONException here and ends the rebuild, so
                // the adapter is not reset and the loading dialog stays open.
                String id = item.getString("id");
                HashMap<String, String> tempMap = new HashMap<>();
                tempMap.put("classroom", classroom);
                tempMap.put("teaname", teaname);
                tempMap.put("classadmin", classadmin);
                tempMap.put("lsnsub_id", id);
                // Devices are kept as JSON text, or "" when absent; getView and the door listener
                // parse this text again.
                tempMap.put("eqips", eqips == null ? "" : eqips.toString());
                tempList.add(tempMap);
                // records points to the new list only once a room passes the filter; if none pass,
                // records keeps the list from the previous rebuild.
                records = tempList;
            }
        }
        if (records.size() < 1) {
            // 沒有資料
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        // A new adapter is set on every rebuild, and loadingDialog is dismissed only here.
        adapter = new ClassroomAdapter(this);
        listView.setAdapter(adapter);
        loadingDialog.dismiss();
    }

    protected void fetchCardIsOpen() {
        JSONObject params = new JSONObject();
        try {
            new ClassMgtApi(this).selectCardIsOpen(schoolApp.getTargetUrlBase(), params, schoolApp.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void fetchScadat() {
        // The loading dialog opened here covers the whole chain: schedule, then room list.
        loadingDialog.show();
        try {
            JSONObject params = new JSONObject();
            params.put("dbschema", accountData.getSchno());
            // Start and end are both today, so only today's lessons come back.
            params.put("scadat_date", today);
            params.put("scadat_date_end", today);
            new ClassMgtApi(this).selectScadat(schoolApp.getTargetUrlBase(), params, schoolApp.getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    protected void fetchSignlog(String date) {
        JSONObject params = new JSONObject();
        try {
            params.put("lsnsub_id", lsnsubId);
            // Asks for rows 1 to 250 of the one chosen day, which is sent as both start and end
            // time.
            params.put("start", 1);
            params.put("end", 250);
            params.put("starttime", date);
            params.put("endtime", date);
            new ClassMgtApi(this).selectSignlog(schoolApp.getTargetUrlBase(), params, schoolApp.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void fetchLsnsubManage() {
        JSONObject params = new JSONObject();
        try {
            // Asks for rows 1 to 1000 using method "select2".
            params.put("method", "select2");
            params.put("start", 1);
            params.put("end", 1000);
            new ClassMgtApi(this).selectLsnsubManage(schoolApp.getTargetUrlBase(), params, schoolApp.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one open request for one device. A device missing any of the four fields, or a null
     * device, throws inside the try, so no request is sent for it and nothing is shown to the
     * user.
     */
    protected void openRemoteDoor(JSONObject eqip) {
        JSONObject params = new JSONObject();
        try {
            params.put("conmain_ip", eqip.getString("conmain_ip"));
            params.put("siteno", eqip.getString("siteno"));
            params.put("port", eqip.getString("port"));
            params.put("rfid_uuid", eqip.getString("rfid_uuid"));
            params.put("openmode", "03");
            new ClassMgtApi(this).insertRemoteOpenDoor(schoolApp.getTargetUrlBase(), params, schoolApp.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of a held back key closes the screen; repeated events go to the
        // default handler.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Binds records to rows; getCount follows records, so a rebuild must reset the adapter to take
     * effect.
     */
    public class ClassroomAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        public ClassroomAdapter(Context ctx) {
            inflater = LayoutInflater.from(ctx);
        }

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int i) {
            // Items and ids are not used; row data is read straight from records by position.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder holder = null;
            final RecordClickListener recordListener;
            final OpenDoorClickListener doorListener;
            // Each new row gets one listener per button, stored as view tags under the button ids,
            // which are resource ids as setTag(int, Object) requires. Recycled rows reuse the same
            // listeners.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.models_classmgt_simple_adapter_item, viewGroup, false);
                holder.setClassroomView((AlleTextView) convertView.findViewById(R.id.administration_classroom));
                holder.setPeopleView((AlleTextView) convertView.findViewById(R.id.administration_people));
                holder.setPassRecordView((AlleTextView) convertView.findViewById(R.id.administration_passRecord));
                holder.setOpenDoorView((AlleTextView) convertView.findViewById(R.id.administration_openDoor));
                recordListener = new RecordClickListener();
                doorListener = new OpenDoorClickListener();
                holder.getOpenDoorView().setOnClickListener(doorListener);
                holder.getPassRecordView().setOnClickListener(recordListener);
                convertView.setTag(holder);
                convertView.setTag(holder.getOpenDoorView().getId(), doorListener);
                convertView.setTag(holder.getPassRecordView().getId(), recordListener);
            } else {
                holder = (ViewHolder) convertView.getTag();
                doorListener = (OpenDoorClickListener) convertView.getTag(holder.getOpenDoorView().getId());
                recordListener = (RecordClickListener) convertView.getTag(holder.getPassRecordView().getId());
            }

            try {
                String eqips = records.get(i).get("eqips");
                // The open-door button is shown only when the card feature is open and eqips
                // parses to a non-empty array. A parse failure hides it. This runs on every bind.
                if (cardOpen) {
                    JSONArray arr = new JSONArray(eqips);
                    if (arr.length() > 0) {
                        holder.getOpenDoorView().setVisibility(View.VISIBLE);
                    } else {
                        holder.getOpenDoorView().setVisibility(View.GONE);
                    }
                } else {
                    holder.getOpenDoorView().setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                holder.getOpenDoorView().setVisibility(View.GONE);
            }
            holder.getClassroomView().setText(records.get(i).get("classroom"));
            String adminName = records.get(i).get("classadmin").equals("") ? "無" : records.get(i).get("classadmin");
            holder.getPeopleView().setText("管理人：" + adminName);
            // Listeners are created once per row view, so their position is updated on each bind;
            // otherwise a recycled row would act on the room it showed before.
            doorListener.setPosition(i);
            recordListener.setPosition(i);
            return convertView;
        }

        class RecordClickListener implements View.OnClickListener {
            int position;

            public void setPosition(int position) {
                this.position = position;
            }

            @Override
            public void onClick(View view) {
                // Stores the room id on the activity before starting the use-record screen, which
                // also gets it as an extra.
                ClassmgtActivity.this.lsnsubId = Integer.parseInt(records.get(position).get("lsnsub_id"));
                Intent intent = new Intent(ClassmgtActivity.this, ClassmgtUseRecordActivity.class);
                intent.putExtra("lsnsub_id", lsnsubId);
                startActivity(intent);
            }
        }

        class OpenDoorClickListener implements View.OnClickListener {
            int position;

            public void setPosition(int position) {
                this.position = position;
            }

            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ClassmgtActivity.this);
                builder.setTitle(R.string.notice);
                builder.setMessage(R.string.classmgt_open_door_check);
                // Not cancelable: the user must pick confirm or "取消" (cancel).
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The devices are read at the moment of confirmation. Blank or unparsable
                        // text opens nothing, and each device in the array gets its own request
                        // and its own result alert.
                        String eqips = records.get(position).get("eqips");
                        if (!StringUtil.isBlank(eqips)) {
                            try {
                                JSONArray arr = new JSONArray(eqips);
                                for (int k=0; k < arr.length(); k++) {
                                    // optJSONObject gives null for a non-object entry;
                                    // openRemoteDoor catches the resulting exception and sends
                                    // nothing for that entry.
                                    JSONObject eqip = arr.optJSONObject(k);
                                    openRemoteDoor(eqip);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                builder.setNegativeButton("取消", null);
                builder.show();
            }
        }
    }
    /**
     * Holds the four text views of one row so that getView looks them up only once, when the row
     * view is inflated.
     */
    public final class ViewHolder {
        private AlleTextView classroomView;
        private AlleTextView peopleView;
        private AlleTextView passRecordView;
        private AlleTextView openDoorView;

        public void setClassroomView(AlleTextView classroomView) {
            this.classroomView = classroomView;
        }

        public AlleTextView getClassroomView() {
            return classroomView;
        }

        public void setPeopleView(AlleTextView peopleView) {
            this.peopleView = peopleView;
        }

        public AlleTextView getPeopleView() {
            return peopleView;
        }

        public void setPassRecordView(AlleTextView passRecordView) {
            this.passRecordView = passRecordView;
        }

        public void setOpenDoorView(AlleTextView openDoorView) {
            this.openDoorView = openDoorView;
        }

        public AlleTextView getPassRecordView() {
            return passRecordView;
        }

        public AlleTextView getOpenDoorView() {
            return openDoorView;
        }
    }
}
