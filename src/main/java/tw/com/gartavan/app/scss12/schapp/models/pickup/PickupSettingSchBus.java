/*
 * An Android screen for choosing which students ride the school bus and the bus departure time,
 * for a chosen school-year term. onCreate calls initData, which binds the views, builds the term
 * labels and calls loadSchBus. Each request shows loadingDialog, and its reply comes back through
 * onSuccess or onFailure, keyed by the API name. A "getSchBus" reply clears the pending toggles
 * and is grouped by showBusList into class records, which BusGroupAdapter shows as foldable rows
 * of student tags. Tapping a tag records the toggle in selectedIds and statusMap; onConfirm sends
 * them through saveSchBus, and any save reply handled by onSuccess reloads the list.
 */
package tw.com.gartavan.app.scss12.schapp.models.pickup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import app.data.SemesterCache;
import app.model.AccountData;
import app.model.PersonRecord2;

import com.zhy.view.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class PickupSettingSchBus extends NetworkStatusActivity implements ApiCallback, ActionListener {

    /**
     * The simple class name is the text after the last dot of the full name, so
     * "a.b.PickupSettingSchBus" gives "PickupSettingSchBus". It is used only as the log tag.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    //local & cache
    private SchoolApp session;
    private AccountData userInfo;
    private String schoolYear;
    private String semester;
    /**
     * Entry i of periodNames labels entry i of periodList, and showChoiceDialog relies on this
     * pairing to map a picked row back to its term record.
     */
    private List<PersonRecord2> periodList = new ArrayList<>();
    private String[] periodNames = new String[]{};
    /**
     * Holds the ids of students whose tag was tapped an odd number of times since the last load.
     * statusMap holds each such id's new status, "1" or "2". onSuccess resets both for every
     * "getSchBus" reply.
     */
    private List<String> selectedIds = new ArrayList<>();
    private HashMap<String,String> statusMap = new HashMap<>();
    /**
     * The click listener checks isShowing on this dialog, so no new picker opens while a request
     * is running.
     */
    private ProgressDialog loadingDialog;

    //UI components
    private LinearLayout schoolYearLayout;
    private LinearLayout timeLayout;
    private AlleTextView schoolYearText;
    private AlleTextView timeText;
    private AlleTextView noDataText;
    private RecyclerView recyclerView;

    //Adapter
    private BusGroupAdapter busAdapter;

    /**
     * Views must be bound before setListeners and before the loop below sets schoolYearText.
     * busAdapter is attached before loadSchBus, because the reply calls busAdapter.setItems.
     */
    private void initData() {

        session = SchoolApp.getInstance();
        userInfo = AccountRepository.getInstance(this).getAccount();
        loadingDialog = new ProgressDialog(this);

        bindViews();
        replaceTitleFragment();
        setListeners();

        //學年期資料
        periodList = SemesterCache.getInstance(this).getAll();
        periodNames = new String[periodList.size()];

        // The starting term is the account's current term. Its label is set only when a cached
        // record has the same seyear and sesem.
        schoolYear = userInfo.getSeyear();
        semester = userInfo.getSesem();

        for (int i = 0; i < periodList.size(); i++) {
            String tmpSeyear = periodList.get(i).getSeyear();
            String tmpSesem = periodList.get(i).getSesem();
            // For example, seyear "112" with sesem "1" gives "112 上", and sesem "2" gives "112 下".
            // Any other sesem leaves periodNames[i] null.
            if (tmpSesem.equals("1")) {
                periodNames[i] = String.format("%s 上", tmpSeyear);
            } else if (tmpSesem.equals("2")) {
                periodNames[i] = String.format("%s 下", tmpSeyear);
            }
            if(tmpSeyear.equals(schoolYear) && tmpSesem.equals(semester)){
                schoolYearText.setText(periodNames[i]);
            }
        }

        //list
        busAdapter = new BusGroupAdapter(this, new ArrayList<>());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(busAdapter);

        loadSchBus();
    }

    /**
     * The picker opens at 17:00 in 24-hour mode. The chosen time is padded to four digits in HHmm
     * form, so 8:05 gives "0805" and 17:30 gives "1730". It is saved at once for the current term.
     */
    private void showTimePicker() {
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                AppLog.log(tag, "hourOfDay = " + hourOfDay);
                AppLog.log(tag, "minute = " + minute);

                String sHourOfDay = String.valueOf(hourOfDay);
                String sMinute = String.valueOf(minute);
                if (hourOfDay < 10) sHourOfDay = "0" + sHourOfDay;
                if (minute < 10) sMinute = "0" + sMinute;
                saveOutTime(sHourOfDay + sMinute);
            }
        }, 17, 0, true).show();
    }

    /**
     * Called only with a non-empty array. The departure time comes from the first row only and is
     * read as HHmm, so "1730" shows as 17:30. The other rows are grouped only by consecutive runs
     * of equal year and classno, so each class appears once only if the server returns the rows
     * ordered by class.
     */
    private void showBusList(JSONArray schBusList) {
        List<JSONObject> list = new ArrayList<>();
        String outTime = "";
        String tmpYear = "";
        String tmpClassNo = "";
        int studentCount = 0;

        JSONArray studentStatusList = new JSONArray();
        JSONObject bus = schBusList.optJSONObject(0);

        // Seeding the group key from row 0 means the first loop pass never closes an empty group.
        if (bus.has("year")) {
            tmpYear = bus.optString("year");
        }
        if (bus.has("classno")) {
            tmpClassNo = bus.optString("classno");
        }
        if (bus.has("out_time")) {
            outTime = bus.optString("out_time");
        }

        if (outTime.equals("")) {
            timeText.setText("未設定乘車時間");
        } else {
            String hour = outTime.substring(0, 2);
            String minute = outTime.substring(2);
            timeText.setText(String.format("乘車時間 %s:%s", hour, minute));
        }

        //group by year + classno, counting students with status 1
        for (int i = 0; i < schBusList.length(); i++) {
            JSONObject tmpBus = schBusList.optJSONObject(i);
            String year = "";
            String classNo = "";
            String status = "";
            if (tmpBus.has("year")) {
                year = tmpBus.optString("year");
            }
            if (tmpBus.has("classno")) {
                classNo = tmpBus.optString("classno");
            }
            if (tmpBus.has("status")) {
                status = tmpBus.optString("status");
            }

            if (!tmpYear.equals(year) || !tmpClassNo.equals(classNo)) {
                JSONObject classRecord = new JSONObject();
                try {
                    // The class name is looked up by year and classno joined as text, so year "3"
                    // with classno "05" gives the key "305".
                    String className = CourseCache.getInstance(this).getClassName(tmpYear + tmpClassNo);
                    classRecord.put("title", className);
                    classRecord.put("count", studentCount);
                    // Every group starts collapsed after each load.
                    classRecord.put("fold", true);
                    classRecord.put("normal", studentStatusList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                list.add(classRecord);

                tmpYear = year;
                tmpClassNo = classNo;
                studentStatusList = new JSONArray();
                studentCount = 0;
            }
            // The row object itself goes into the group, so the adapter's tags edit these same
            // JSONObjects.
            studentStatusList.put(tmpBus);
            if(status.equals("1")){
                studentCount++;
            }

            // The last row always closes the open group, so a single-row input still yields one
            // group.
            if (i == schBusList.length() - 1) {
                JSONObject classRecord = new JSONObject();
                try {
                    String className = CourseCache.getInstance(this).getClassName(tmpYear + tmpClassNo);
                    classRecord.put("title", className);
                    classRecord.put("count", studentCount);
                    classRecord.put("fold", true);
                    classRecord.put("normal", studentStatusList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                list.add(classRecord);
            }
        }

        AppLog.log(tag, "schBusList = " + list);
        busAdapter.setItems(list);
    }

    private void bindViews() {
        schoolYearLayout = findViewById(R.id.seyearLayout);
        timeLayout = findViewById(R.id.timeLayout);
        schoolYearText = findViewById(R.id.seyearText);
        timeText = findViewById(R.id.timeText);
        noDataText = findViewById(R.id.nodata);
        recyclerView = findViewById(R.id.recyclerView);
    }

    /**
     * One listener serves both rows and tells them apart by view id.
     */
    private void setListeners() {
        View.OnClickListener onclick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (loadingDialog.isShowing()) return;
                int id = view.getId();
                if (id == R.id.seyearLayout) {
                    showChoiceDialog("選擇學年期", "", periodNames);
                } else if (id == R.id.timeLayout) {
                    showTimePicker();
                }
            }
        };
        schoolYearLayout.setOnClickListener(onclick);
        timeLayout.setOnClickListener(onclick);
    }

    private void replaceTitleFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The toolbar fragment is added on the first call and replaced afterwards, so the
        // container never holds two toolbars. commitAllowingStateLoss lets the commit go through
        // even after the state has been saved.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance("設定搭乘校車學生", 30));
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("設定搭乘校車學生", 30));
            ft.commitAllowingStateLoss();
        }
    }

    private void showMessageDialog(String title, String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /**
     * No item is preselected (-1). The switch on message has only a default branch, so every pick
     * takes the periodList record at the same index, updates the label and the term, and reloads
     * the list.
     */
    private void showChoiceDialog(String title, String message, final String[] times) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(title);
        alert.setSingleChoiceItems(times, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {

                dialogInterface.dismiss();

                switch (message) {
                    default:
                        PersonRecord2 record = periodList.get(which);
                        schoolYearText.setText(times[which]);
                        schoolYear = record.getSeyear();
                        semester = record.getSesem();

                        loadSchBus();
                        break;
                }
            }
        });
        alert.setNegativeButton(R.string.cancel, null);
        alert.show();
    }

    /**
     * Reached from the ActionListener and from the back key. If any tag toggle is unsaved, a
     * confirmation is shown before finishing; otherwise the screen finishes at once.
     */
    @Override
    public void onCancel() {
        if(selectedIds.size() > 0) {
            new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("尚未儲存設定，確定返回並遺失所有設定？")
                    .setCancelable(true)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    }).show();
        }else{
            finish();
        }
    }

    /**
     * The check reads the label text, so saving is blocked whenever timeText shows the not-set
     * message. Ids whose new status is "1" go to ids_status_1, and all others go to ids_status_2,
     * each with a comma in front. For example, toggles 5→1 and 9→2 give ",5" and ",9". The first
     * comma is removed before sending, and an empty list is sent as null. If nothing was toggled,
     * nothing happens.
     */
    @Override
    public void onConfirm() {

        if(timeText.getText().toString().equals("未設定乘車時間")){
            showMessageDialog("提示", "未設定乘車時間");
            return;
        }

        String ids_status_1 = "";
        String ids_status_2 = "";
        for (int i = 0; i < selectedIds.size(); i++) {
            String tmpId = selectedIds.get(i);
            String status = statusMap.get(tmpId);
            if (status != null && status.equals("1")) {
                ids_status_1 = ids_status_1.concat(","+tmpId);
            } else {
                ids_status_2 = ids_status_2.concat(","+tmpId);
            }
        }
        if (ids_status_1.length() > 0 || ids_status_2.length() > 0){
            final String finalIds_status_1 = ids_status_1;
            final String finalIds_status_2 = ids_status_2;
            new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("是否儲存設定(設定將在隔日生效)")
                    .setCancelable(true)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            saveSchBus(
                                    finalIds_status_1.length() > 0 ? finalIds_status_1.substring(1) : null,
                                    finalIds_status_2.length() > 0 ? finalIds_status_2.substring(1) : null
                            );
                        }
                    }).show();
        }
    }

    @Override
    public void onReset2() {

    }

    /**
     * Only the text after the first colon is shown, so "E01:timeout" shows "timeout". With no
     * colon, indexOf returns -1 and the whole message is kept.
     */
    @Override
    public void onFailure(JSONObject response, String apiName) {
        try {
            loadingDialog.dismiss();
            String message = response.has("message") ? response.getString("message") : getString(R.string.unkoown_error);
            String error = message.substring(message.indexOf(":") + 1);
            showMessageDialog(getString(R.string.error),error);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SchoolApp.getInstance().registerActivity(this);

        setContentView(R.layout.activity_pickup_setting_sch_bus);

        initData();
    }

    /**
     * Only a first press (repeat count 0) is redirected to onCancel for the unsaved check;
     * held-key repeats go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A "getSchBus" reply resets the pending toggles, because the reloaded rows carry the server's
     * statuses. An empty result clears the list, resets the time label and shows the no-data text.
     */
    @Override
    public void onSuccess(JSONArray result, String apiName, JSONObject response) {

        AppLog.log(tag, "ApiName = " + apiName + " para = " + result + " extra = " + response);
        loadingDialog.dismiss();

        switch (apiName) {
            case "getSchBus" :
                selectedIds = new ArrayList<>();
                statusMap = new HashMap<>();
                if(result.length()>0){
                    showBusList(result);
                    noDataText.setVisibility(View.GONE);
                }else{
                    busAdapter.setItems(new ArrayList<>());
                    timeText.setText("未設定乘車時間");
                    noDataText.setVisibility(View.VISIBLE);
                }
                break;
            case "setSchBusOutTime" :
            case "setSchBus" :
                // Both save replies are judged by "value" in the first result object. If it is
                // greater than 0, a success toast is shown. Otherwise the response's "msg" is
                // shown if present, or a failure toast if not. Either way, the list is reloaded.
                if(result.optJSONObject(0).optInt("value") > 0){
                    Toast.makeText(this, "修改成功", Toast.LENGTH_SHORT).show();
                }else{
                    if(response.has("msg")){
                        showMessageDialog("提示", response.optString("msg"));
                    }else{
                        Toast.makeText(this, "修改失敗", Toast.LENGTH_SHORT).show();
                    }
                }
                loadSchBus();
                break;
        }
    }

    /**
     * Binds the group records built by showBusList. Each record carries title, count, fold and its
     * student rows under "normal".
     */
    public class BusGroupAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;
        private List<JSONObject> items;

        public BusGroupAdapter(Context context, List<JSONObject> items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        /**
         * Redraws every row without replacing items; it is called after JSON values have been
         * changed in place.
         */
        public void refresh(){
            AppLog.log(tag, "list = " + items);
            notifyDataSetChanged();
        }

        public void setItems(List<JSONObject> items) {
            this.items = items;
            AppLog.log(tag, "list = " + items);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new GroupViewHolder(inflater.inflate(R.layout.activity_pickup_setting_sch_bus_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            JSONObject item = items.get(position);
            GroupViewHolder viewHolder = (GroupViewHolder) holder;

            String title = item.has("title") ? item.optString("title") : "";
            int count =  item.optInt("count");
            final boolean fold = item.optBoolean("fold");
            final JSONArray stuStatusList = item.has("normal") ? item.optJSONArray("normal") : new JSONArray();
            viewHolder.titleText.setText(title);
            viewHolder.countText.setText(count + "人");

            // A collapsed group hides its tags and shows a right chevron; an expanded group shows
            // its tags and a down chevron.
            if(fold) {
                viewHolder.tagLayout.setVisibility(View.GONE);
                viewHolder.arrowIcon.setImageResource(R.drawable.icon_chevron_right);
            } else {
                viewHolder.tagLayout.setVisibility(View.VISIBLE);
                viewHolder.arrowIcon.setImageResource(R.drawable.icon_chevron_down);
            }

            // The tags share their JSONObjects with the group's "normal" array, so status flips
            // made in onSelected stay in items across refresh.
            final List<JSONObject> tags = new ArrayList<>();
            for(int i=0 ; i < stuStatusList.length();i++){
                tags.add(stuStatusList.optJSONObject(i));
            }

            // The first tap adds the id, with the opposite of the status read at tap time, and a
            // second tap removes it again. Either way, the row's own status is flipped so that the
            // tag redraws. Example: student 7 with status "1" → the first tap stores "7"→"2" and
            // flips the row to "2"; the next tap reads "2", drops "7" and flips the row back to
            // "1".
            viewHolder.tagLayout.setAdapter(new com.zhy.view.flowlayout.TagAdapter<JSONObject>(tags){
                @Override
                public void onSelected(int i, View view) {
                    super.onSelected(i, view);

                    try {
                        // The id is read with optInt and used as text, so a row without an id is
                        // tracked as "0".
                        int id = tags.get(i).optInt("id");
                        String status = tags.get(i).optString("status");
                        if(selectedIds.contains(String.valueOf(id))){
                            selectedIds.remove(String.valueOf(id));
                            statusMap.remove(String.valueOf(id));
                        }else{
                            selectedIds.add(String.valueOf(id));
                            if(status.equals("1")){
                                statusMap.put(String.valueOf(id), "2");
                            }else{
                                statusMap.put(String.valueOf(id), "1");
                            }
                        }

                        if(status.equals("1")){
                            tags.get(i).put("status", "2");
                        }else{
                            tags.get(i).put("status", "1");
                        }

                        refresh();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // A tag with status "1" is drawn green, with a check icon and white text; any
                // other status is drawn grey, with the icon hidden.
                @Override
                public View getView(FlowLayout parent, int i, JSONObject jsonObject) {
                    View convertView = inflater.inflate(R.layout.activity_guard_item, parent, false);
                    LinearLayout  layout = convertView.findViewById(R.id.layout);
                    ImageView img = convertView.findViewById(R.id.img);
                    AlleTextView text =  convertView.findViewById(com.youth.banner.R.id.text);

                    String stdname = jsonObject.has("stdname") ? jsonObject.optString("stdname") : "";
                    String status = jsonObject.has("status") ? jsonObject.optString("status") : "";

                    img.setImageResource(R.drawable.icon_correct);
                    text.setText(stdname);
                    if(status.equals("1")){
                        text.setTextColor(Color.parseColor("#ffffff"));
                        img.setVisibility(View.VISIBLE);
                        layout.setBackgroundResource(R.drawable.pub_btn_green_stroke3);
                    }else{
                        text.setTextColor(Color.parseColor("#898989"));
                        img.setVisibility(View.GONE);
                        layout.setBackgroundResource(R.drawable.pub_btn_grey_stroke4);
                    }

                    return convertView;
                }
            });

            // fold was captured when this row was bound, so the tap stores its opposite, and
            // refresh rebinds the row with the new value.
            viewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {
                        items.get(position).put("fold", !fold);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    refresh();
                }
            });
        }

        class GroupViewHolder extends RecyclerView.ViewHolder {

            LinearLayout container;
            AlleTextView titleText;
            AlleTextView countText;
            ImageView arrowIcon;
            TagFlowLayout tagLayout;

            /**
             * Looks up the header, count, chevron and tag views once for each inflated row.
             */
            GroupViewHolder(View view) {
                super(view);
                container = view.findViewById(R.id.layout);
                titleText = view.findViewById(com.youth.banner.R.id.title);
                countText = view.findViewById(R.id.count);
                arrowIcon = view.findViewById(com.youth.banner.R.id.icon);
                tagLayout = view.findViewById(R.id.tagFlowLayout);
            }
        }
    }

    /**
     * Requests the bus rows for the selected term. The reply comes to onSuccess as "getSchBus".
     * Exceptions while building the request are only printed.
     */
    protected void loadSchBus() {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();

        try {

            JSONObject data = new JSONObject();
            data.put("method", "getSchBus");
            data.put("seyear", schoolYear);
            data.put("sesem", semester);

            PickupApi api = new PickupApi(this);
            api.selectPickupSetting("getSchBus" ,session.getTargetUrlBase(), data, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the two id lists without a term. A null list is left out of the request, because
     * JSONObject.put with a null value removes the key.
     */
    protected void saveSchBus(String idsStatus1, String idsStatus2) {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();

        try {

            JSONObject data = new JSONObject();
            data.put("method", "setSchBus");
            data.put("ids_status_1", idsStatus1);
            data.put("ids_status_2", idsStatus2);

            PickupApi api = new PickupApi(this);
            api.updatePickupSetting("setSchBus" ,session.getTargetUrlBase(), data, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the four-digit HHmm time for the selected term. The reply is handled as
     * "setSchBusOutTime", which reloads the list.
     */
    protected void saveOutTime(String outTime) {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();

        try {

            JSONObject data = new JSONObject();
            data.put("method", "setSchBusOutTime");
            data.put("seyear", schoolYear);
            data.put("sesem", semester);
            data.put("out_time", outTime);

            PickupApi api = new PickupApi(this);
            api.updatePickupSetting("setSchBusOutTime" ,session.getTargetUrlBase(), data, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
