/*
 * Lists one student's RFID arrival and departure records for a month. onCreate chooses the search
 * key by account role: "std" builds it from the logged-in student's grade, class and seat, "sch"
 * reads it from a JSON string in the intent extra "data", and any other role first calls
 * getParrel, whose first result handleStudentFound turns into a key. Each path then calls
 * requestRecordsByMonth, whose reply onSuccess routes to showRecords, which refills records and
 * sets a new adapter. month, searchKey and records are shared between these steps, and
 * progressDialog is shown per request and dismissed on failure, on an empty getParrel result or
 * when records arrive.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent_rfid;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.callback.ApiCallback;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.api.ParrelApi;
import app.api.AttendanceRfidApi;

import app.data.StudentStore;
import app.data.CourseCache;
import app.data.AccountRepository;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.ActionListener;
import app.core.SchoolApp;
import app.core.AppLog;
import app.core.ToolbarFragment;

import app.model.StudentInfo;
import app.model.AccountData;
import app.model.BaseClassInfo;

import app.util.DateTools;

import app.base.NetworkStatusActivity;

/**
 * AbsentRfidStdRecordActivity：
 * RFID簽到紀錄頁面，依月份列出學生的到校、離校時間與狀態
 */
public class AbsentRfidStdRecordActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    /**
     * Its role picks the loading path and its userid finds the student for the "std" role.
     */
    private AccountData userInfo;  //RFID記錄模板代入userInfo
    /**
     * Supplies the base URL and access token for both requests.
     */
    private SchoolApp session;  //RFID記錄模板代入應用程式中回呼API用戶端

    private AlleTextView dateText;  //日期
    private AlleTextView noDataText;  //無資料提示
    private ListView listView; //紀錄列表
    private LinearLayout addLayout; //新增按鈕
    private ProgressDialog progressDialog;

    //API回呼
    @Override
    public void onSuccess(JSONArray jsonArray, String apiName, JSONObject para) throws JSONException {
        AppLog.log(tag, "ApiName = " + apiName + " para = " + jsonArray);
        switch (apiName) {
            case "getParrel":
                handleStudentFound(jsonArray);
                break;

            case "rfid_attend_student":
                showRecords(jsonArray);
                break;
            default:
                break;
        }
    }

    @Override
    public void onFailure(JSONObject result, String apiName) {
        AppLog.log(tag, "ApiName = " + apiName + " para = " + result);
        progressDialog.dismiss();
    }

    //目前日期與查詢月份
    private final Calendar calendar = Calendar.getInstance();
    /**
     * Starts as a 6-digit timestamp but onCreate overwrites it with yyyyMM from calendar, and the
     * "sch" path overwrites it again from the passed date.
     */
    private String month = DateTools.currentTimestamp(6);

    /**
     * Read by the adapter's getCount and getView; showRecords replaces the list on each reply.
     */
    List<JSONObject> records = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.models_absent_rfid_std_record);
        session = SchoolApp.getInstance();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        userInfo = AccountRepository.getInstance(this).getAccount();
        initViews();
        bindListeners();
        //取得當前的日期
        Date date = calendar.getTime();
        // The same moment formatted twice: yyyyMM goes into the request, yyyy-MM is the visible
        // label.
        DateFormat fmt = new SimpleDateFormat("yyyyMM", Locale.TAIWAN);
        DateFormat fmt2 = new SimpleDateFormat("yyyy-MM", Locale.TAIWAN);
        month = fmt.format(date);
        dateText.setText(fmt2.format(date));

        //依使用者身分載入資料
        switch (userInfo.getRole()) {
            case "std":
                // The student is found by the account's userid text; if none, an error dialog
                // whose confirm closes the screen is shown and return skips the request.
                StudentInfo stdInfo = StudentStore.getInstance(this).findByIdText(userInfo.getUserid());
                if (stdInfo == null) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.error)
                            .setMessage("找不到對應的學生資料")
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    onCancel();
                                }
                            })
                            .show();
                    return;
                }
                // The key is grade + class number + seat number joined as strings, the same form
                // on all three paths.
                searchKey = stdInfo.getGrade().concat(stdInfo.getClassNo().concat(stdInfo.getSeatNo()));
                // The class is looked up by year + classNo; a missing entry skips the title and
                // the records are still requested.
                BaseClassInfo info = CourseCache.getInstance(this).findByKey(stdInfo.getGrade() + stdInfo.getClassNo());
                if (info != null) {
                    String stdTitle = info.getClassName() + " " + stdInfo.getName();
                    showTitle(stdTitle);
                }
                requestRecordsByMonth();
                break;
            case "sch":
                // Expects "data" to hold classname, name, date, year, classno and no; any missing
                // key throws a JSONException, caught here, so no request is made.
                Bundle data = this.getIntent().getExtras();
                try {
                    JSONObject paraData = new JSONObject(data.getString("data"));
                    String stdTitle2 = paraData.getString("classname") + " " + paraData.getString("name");
                    String semdate = paraData.getString("date");
                    searchKey = paraData.getString("year").concat(paraData.getString("classno").concat(paraData.getString("no")));
                    // month is the first six characters of date, and the label puts a dash between
                    // characters 0–4 and 4–6.
                    month = semdate.substring(0, 6);
                    String dateStr = String.format("%s-%s", semdate.substring(0, 4), semdate.substring(4, 6));
                    dateText.setText(dateStr);
                    showTitle(stdTitle2);
                    requestRecordsByMonth();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            // Any other role asks getParrel with an empty search object; the reply continues in
            // handleStudentFound.
            default:
                requestAllRecords();
                break;
        }
    }

    private String searchKey;

    /**
     * An empty array closes the progress dialog and stops. Only the first element's integer "id"
     * is used, to find the student locally.
     */
    private void handleStudentFound(JSONArray parrelArray) throws JSONException {
        if (parrelArray.length() < 1) {
            progressDialog.dismiss();
            return;
        }

        JSONObject parrelStd = parrelArray.getJSONObject(0);
        int stdId = parrelStd.getInt("id");
        StudentInfo stdInfo = StudentStore.getInstance(this).findById(stdId);
        if (stdInfo == null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage("找不到對應的學生資料")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onCancel();
                        }
                    })
                    .show();
            return;
        }
        searchKey = stdInfo.getGrade().concat(stdInfo.getClassNo().concat(stdInfo.getSeatNo()));
        // The title lookup is wrapped so that a missing class entry throws inside the try and is
        // printed, and the records are still requested below.
        try {
            BaseClassInfo info = CourseCache.getInstance(this).findByKey(stdInfo.getGrade() + stdInfo.getClassNo());
            String stdTitle = info.getClassName() + " " + stdInfo.getName();
            showTitle(stdTitle);
        } catch (Exception e) {
            e.printStackTrace();
        }
        requestRecordsByMonth();
    }

    //初始化畫面元件與列表標題列
    private void initViews() {
        listView = findViewById(R.id.listview);
        noDataText = findViewById(R.id.noData);
        dateText = findViewById(R.id.date);
        addLayout = findViewById(R.id.addbtn);

        //列表標題列
        LayoutInflater headerInflater = LayoutInflater.from(this);
        // The header uses the same item layout as the rows, so the columns line up, and it is
        // added before any adapter is set.
        View title = headerInflater.inflate(R.layout.models_absent_rfid_std_record_item, null);
        AlleTextView headerDate = title.findViewById(R.id.date);
        headerDate.setText(R.string.absent_date);
        AlleTextView stime = title.findViewById(R.id.stime);
        stime.setText(R.string.absent_go_to_school);
        AlleTextView etime = title.findViewById(R.id.etime);
        etime.setText(R.string.absent_out_of_school);
        AlleTextView status = title.findViewById(R.id.status);
        status.setText(R.string.absent_status);
        // Same green as the odd data rows.
        title.setBackgroundColor(Color.parseColor("#D5EED7"));
        listView.addHeaderView(title);
    }

    //日期點擊事件
    private void bindListeners() {
        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doNothing();
            }
        });
    }

    private void doNothing() {
    }

    //顯示簽到紀錄
    private void showRecords(JSONArray array) throws JSONException {
        records = new ArrayList<>();
        progressDialog.dismiss();
        if (array.length() > 0) {
            noDataText.setVisibility(View.GONE);
        } else {
            noDataText.setVisibility(View.VISIBLE);
        }

        for (int i = 0; i < array.length(); i++) {
            JSONObject data = array.getJSONObject(i);
            records.add(data);
        }
        //自定义适配器
        RecordAdapter adapter = new RecordAdapter(this);
        listView.setAdapter(adapter);
    }

    //自定义适配器
    public class RecordAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        public RecordAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        //数据个数
        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        //加载列表项，UI
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RecordAdapter.ViewHolder holder;
            if (convertView == null) {
                holder = new RecordAdapter.ViewHolder();
                convertView = inflater.inflate(R.layout.models_absent_rfid_std_record_item, parent, false);
                holder.dateText = convertView.findViewById(R.id.date);
                holder.signInText = convertView.findViewById(R.id.stime);
                holder.signOutText = convertView.findViewById(R.id.etime);
                holder.statusText = convertView.findViewById(R.id.status);
                convertView.setTag(holder);
            } else {
                holder = (RecordAdapter.ViewHolder) convertView.getTag();
            }
            JSONObject record = records.get(position);

            try {
                String date = record.getString("date");
                String weekday = DateTools.wrapWeekday(date, "(", ")");
                String signInTime;
                if (record.has("sign1_time")) {
                    signInTime = record.getString("sign1_time");
                } else {
                    signInTime = getString(R.string.absent_not_tag);
                }

                String signOutTime;
                if (record.has("sign2_time")) {
                    signOutTime = record.getString("sign2_time");
                } else {
                    signOutTime = getString(R.string.absent_not_tag);
                }

                String status = "";
                // Status text builds up, e.g. both flags "1" give the late text followed by the
                // early text; neither gives an empty string.
                if (record.has("sign1_late") && "1".equals(record.getString("sign1_late"))) {
                    status += getString(R.string.absent_late);
                    holder.signInText.setTextColor(Color.parseColor("#FF0000"));
                } else {
                    // Black is set explicitly because a recycled row may still be red from an
                    // earlier record.
                    holder.signInText.setTextColor(Color.parseColor("#000000"));
                }

                if (record.has("sign2_early") && "1".equals(record.getString("sign2_early"))) {
                    status += getString(R.string.absent_early);
                    holder.signOutText.setTextColor(Color.parseColor("#FF0000"));
                } else {
                    holder.signOutText.setTextColor(Color.parseColor("#000000"));
                }

                // Compared against the placeholder text so only real times go to the formatter.
                if (!getString(R.string.absent_not_tag).equals(signInTime)) {
                    signInTime = DateTools.formatWithPattern(signInTime, false, "4");
                }

                if (!getString(R.string.absent_not_tag).equals(signOutTime)) {
                    signOutTime = DateTools.formatWithPattern(signOutTime, false, "4");
                }
                holder.dateText.setText(String.format("%s%s", date, weekday));
                holder.signInText.setText(signInTime);
                holder.signOutText.setText(signOutTime);
                holder.statusText.setText(status);
                holder.statusText.setTextColor(Color.parseColor("#FF0000"));
                //将ListView的单数行与双数行显示不同背景色
                if (position % 2 == 1) {
                    convertView.setBackgroundColor(Color.parseColor("#D5EED7"));
                } else {
                    convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }

        //列表項目元件
        public final class ViewHolder {
            AlleTextView dateText;
            AlleTextView signInText;
            AlleTextView signOutText;
            AlleTextView statusText;
        }
    }

    //依月份查詢學生簽到紀錄
    protected void requestRecordsByMonth() {
        progressDialog.show();
        JSONObject param = new JSONObject();
        try {
            param.put("month", month);
            param.put("search", searchKey);
            new AttendanceRfidApi(this).fetchRfidAttendStudent(session.getTargetUrlBase(), param, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //查詢學生資料
    protected void requestAllRecords() {
        progressDialog.show();
        JSONObject studentSearch = new JSONObject();
        try {
            new ParrelApi(this).getParrel(session.getTargetUrlBase(), studentSearch, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //設置標題列
    private void showTitle(String stdTitle) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentById(R.id.modeltopLayout);
        ToolbarFragment toolbar = ToolbarFragment.newInstance(stdTitle, 4);
        if (null == fragment) {
            transaction.add(R.id.modeltopLayout, toolbar);
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, toolbar);
            transaction.commit();
        }
    }

    //按返回按鈕時呼叫
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Unlike the sign screen, back closes this screen directly with no password.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    //關閉頁面
    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onReset2() {
        onCancel();
    }
}
