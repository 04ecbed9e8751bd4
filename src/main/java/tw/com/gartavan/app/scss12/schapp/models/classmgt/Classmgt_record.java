/*
 * Shows the approved reservations for one place on one date. onCreate binds views, reads the date
 * and place from the launching Intent, and sends two requests: one for the day's reservation
 * records and one for the semester's lesson periods. Both answers come back through onSuccess,
 * keyed by API name. "classmgt_scadat" filters the records into a RecordAdapter on the
 * RecyclerView, and "lesson" stores the periods in the lessons field that the adapter reads while
 * binding each row. The answers may arrive in either order, so the lesson branch refreshes an
 * existing adapter. Back, cancel and reset all close the screen.
 */
package tw.com.gartavan.app.scss12.schapp.models.classmgt;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ClassMgtApi;
import app.api.ScoreMgtApi;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Acts as the callback for both API calls and for the toolbar's actions, where onCancel and
 * onReset2 finish the activity.
 */
public class Classmgt_record extends NetworkStatusActivity implements ApiCallback, ActionListener {
    /**
     * Keeps only the text after the last dot of the class name, so "a.b.Classmgt_record" gives
     * "Classmgt_record", which showRecords uses as its log tag.
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private AlleTextView titleText;
    /**
     * Supplies the base URL and access token passed with both requests.
     */
    private SchoolApp session;
    private String date, place;
    private AccountData accountData;
    private String webSetting = "";
    /**
     * Starts empty so that a row bound before the "lesson" answer arrives loops zero times instead
     * of failing; onSuccess replaces the whole array.
     */
    private JSONArray lessons = new JSONArray();
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.activity_classmgt_record);
        session = SchoolApp.getInstance();

        // findViews must run before initArgs, because initArgs writes to titleText.
        findViews();
        initArgs();
        showTitleFragment();

        // 取得學期、帳戶與模組權限資訊，供後續查詢時帶入參數使用
        try {
            // If this throws, the failure is only printed and loadLessonList is not run.
            accountData = AccountRepository.getInstance(this).getAccount();
            ModuleAuthStore moduleAuthStore = ModuleAuthStore.getInstance(this);
            webSetting = moduleAuthStore.getAuth("web-classmgt");

            loadLessonList();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects "date" and "place" extras; showRecords later compares place against each record's
     * preclassname.
     */
    private void initArgs() {
        // 從上一頁取得要瀏覽的日期與地點，作為本頁查詢條件
        Intent intent = getIntent();
        date = intent.getStringExtra("date");
        place = intent.getStringExtra("place");
        // The title joins the place with the date as formatted by DateTools; String.format prints
        // a missing place as "null".
        titleText.setText(String.format("%s %s預約記錄", place, DateTools.formatWithPattern(date,false,"71")));

        // The records request is sent here, before onCreate calls loadLessonList, so the records
        // answer may be shown before the periods are known.
        loadDailyRecords(date); // 取得當天資料
    }

    /**
     * Keeps a record only when preclassname equals place and lsnsubchk is "1". For place "Lab A",
     * a record with preclassname "Lab A" and lsnsubchk "0" is dropped. A record missing either key
     * throws JSONException, which is caught so that only that record is skipped. Each call builds
     * a new adapter that replaces the previous list.
     */
    private void showRecords(JSONArray data, JSONObject para) {
        // 依地點篩選已核准的記錄後，交給 adapter 呈現
        List<JSONObject> mData = new ArrayList<>();
        for(int i=0;i<data.length();i++){
            try {
                String preclassname = data.getJSONObject(i).getString("preclassname");
                String lsnsubchk = data.getJSONObject(i).getString("lsnsubchk");
                if(place.equals(preclassname)&&lsnsubchk.equals("1")){mData.add(data.getJSONObject(i));}
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        AppLog.log(className,"data = "+mData);
        RecordAdapter adapter = new RecordAdapter(this, mData);
        // A grid with one column lays the rows out as a single vertical list.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        recyclerView.setAdapter(adapter);
    }

    private void findViews() {
        // 綁定頁面上的標題與記錄列表元件
        titleText = findViewById(R.id.record_title);
        recyclerView = findViewById(R.id.RecyclerView);
    }

    private void showTitleFragment() {
        // 載入標題區塊，讓使用者知道目前顯示的是當日預約記錄
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentById(R.id.modeltopLayout);
        String title = getString(R.string.classmgt_title_verify) + "-" + "當日預約記錄";

        // Adds the toolbar on first creation and replaces the existing one otherwise, so the
        // container never holds two toolbars.
        if (fragment == null) {
            fragmentTransaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            fragmentTransaction.commit();
        }
    }

    // 當日預約
    private void loadDailyRecords(String date) {
        // 呼叫後端查詢選定日期的預約記錄
        try {
            // The start and end dates get the same value, so the query covers exactly one day.
            JSONObject para = new JSONObject();
            para.put("scadat_date", date);
            para.put("scadat_date_end", date);
            para.put("chkstatus", "1");
            para.put("is_unsigned", "1");

            // The answer arrives in onSuccess under the name "classmgt_scadat", or in onFailure.
            new ClassMgtApi(this).selectScadat(session.getTargetUrlBase(),para,session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfirm() {
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onReset2() {
        // Reset behaves like cancel and closes the activity.
        onCancel();
    }

    protected void loadLessonList() {
        // 取得節次資訊，供記錄依開始時間顯示節次名稱
        try {
            JSONObject para = new JSONObject();
            para.put("seyear", accountData.getSeyear());
            para.put("sesem", accountData.getSesem());
            para.put("dbschema", accountData.getSchno());

            // The semester year, term and school number come from accountData. The result arrives
            // in onSuccess under the name "lesson".
            new ScoreMgtApi(this).getLesson(session.getTargetUrlBase(),para,session.getAccessToken());
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }

    @Override
    public void onFailure(JSONObject respond, String ApiName) {
        // A failure of either request is only logged, and the list stays as it was.
        AppLog.log("fail", "ApiName = " + ApiName + " para = " + respond);
    }

    @Override
    public void onSuccess(JSONArray data, String ApiName, JSONObject para) {
        AppLog.log("success", "ApiName = " + ApiName + " para = " + data);
        // 依 API 名稱保存節次資料或顯示預約記錄
        switch (ApiName) {
            case "lesson":
                lessons = data;
                // If records were shown before the periods arrived, rebinding lets each row pick
                // up its lesson name. When no adapter exists yet, the new lessons are read when
                // the records are bound later.
                if (recyclerView.getAdapter() != null) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
                break;
            case "classmgt_scadat":
                showRecords(data,para);
                break;
        }
    }

    // 按下實體button返回鍵
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press is handled here; repeated events from a held key go to the default
        // handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Holds the filtered list from showRecords and uses it as is. Each row reads the activity's
     * lessons through getLessons when it is bound.
     */
    public class RecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        // 將每筆預約記錄轉換成可捲動列表，方便使用者瀏覽
        private final List<JSONObject> items;
        private final LayoutInflater inflater;

        public RecordAdapter(Context context, List<JSONObject> items) {
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // 針對每一筆預約建立顯示模板，後續再填入實際資料
            View view = inflater.inflate(R.layout.item_classmgt, parent, false);
            return new RecordViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // 逐筆填入時間、教師或地點等資訊到對應的畫面元件
            RecordViewHolder Rholder = (RecordViewHolder) holder;
            try {
                JSONObject item = items.get(position);
                String stime = "";
                String etime = "";
                String preclassname = "";
                String creator = "";
                String extension = "";
                String con_time = "";
                String title = "";
                String mode = item.optString("mode");
                String lesson = "";
                // Both defaults are localized strings, and target keeps its default until a
                // participant school name replaces it.
                String target = getString(R.string.classmgt_none);
                String manage_teaname = getString(R.string.classmgt_no_setting);
                String status = "";


                // Times are stored as four digits, so "0810" becomes "08:10". A value shorter than
                // four characters throws and ends this bind.
                if (item.has("stime"))
                    stime = item.getString("stime").substring(0,2).concat(":").concat(item.getString("stime").substring(2,4));
                if (item.has("etime"))
                    etime = item.getString("etime").substring(0,2).concat(":").concat(item.getString("etime").substring(2,4));
                if (item.has("preclassname"))
                    preclassname = item.getString("preclassname");
                if (item.has("creator"))
                    creator = item.getString("creator");
                if (item.has("schextn"))
                    extension = item.getString("schextn");
                if (item.has("con_time"))
                    con_time = DateTools.formatWithPattern(item.getString("con_time"),false,"8");

                if (item.has("title"))
                    title = item.getString("title");

                // A non-empty extension is wrapped in full-width brackets after the phone label,
                // so "123" becomes "【" + label + "123】".
                if (extension.length() > 0)
                    extension = "【" + getString(R.string.classmgt_ext_phone) + extension + "】";

                // The three parts are joined with single spaces, so a missing creator, extension
                // or time leaves an extra space instead of shifting the other parts.
                String con_info = String.format("%s %s %s", creator, extension, con_time);

                // Collects every "name" found under participants[].schs[] into one string.
                if (item.has("participants")) { // 與會人員
                    JSONArray part = item.getJSONArray("participants");
                    if (part.length() > 0 ){
                        for (int i = 0; i < part.length(); i++) {
                            JSONObject par = part.getJSONObject(i);
                            if (par.has("schs")) {
                                JSONArray schs = par.getJSONArray("schs");
                                for (int j = 0; j < schs.length(); j++) {
                                    JSONObject sch = schs.getJSONObject(j);
                                    if (sch.has("name")) {
                                        // The first name replaces the default text and later names
                                        // are appended with "、", so names A then B give "A、B".
                                        if (getString(R.string.classmgt_none).equals(target)) {
                                            target = sch.getString("name");
                                        } else {
                                            target += "、" + sch.getString("name");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if (item.has("manage_teaname"))
                    manage_teaname = item.getString("manage_teaname");

                // 申請狀態
                if (item.has("lsnsubchk")) {
                    // Maps "0" through "3" to status labels, each with its own color. Any other
                    // value leaves status empty and the text color unchanged.
                    String lsnsubchk = item.getString("lsnsubchk");

                    switch (lsnsubchk) {
                        case "0":
                            status = "待審核";
                            break;
                        case "1":
                            status = "已核准";
                            break;
                        case "2":
                            status = "已退回";
                            break;
                        case "3":
                            status = "已註銷";
                            break;
                    }
                    if (status.equals("待審核")) {
                        Rholder.status_text.setTextColor(Color.parseColor("#5097de"));
                    } else if (status.equals("已核准")) {
                        Rholder.status_text.setTextColor(Color.parseColor("#1fb28b"));
                    } else if (status.equals("已退回")) {
                        Rholder.status_text.setTextColor(Color.parseColor("#ff6868"));
                    } else if (status.equals("已註銷")) {
                        Rholder.status_text.setTextColor(Color.parseColor("#ff6868"));
                    }
                }

                if (item.has("creator")) {
                    creator = item.getString("creator");
                }

                // Only modes "1" and "2" get a period name; for any other mode, lesson stays
                // empty.
                if (mode.equals("1") || mode.equals("2")) { // 依開始時間對應節次名稱
                    // This reads the lessons field at bind time. If the "lesson" response has not
                    // arrived yet, the loop sees the empty initial array and the row shows no
                    // lesson name until the list is refreshed when lessons arrive later.
                    for (int i = 0; i < getLessons(Classmgt_record.this).length(); i++) {
                        String time = getLessons(Classmgt_record.this).getJSONObject(i).getString("stime");
                        // Each period's stime is formatted like the record's start time before the
                        // comparison, and when several periods match, the last one wins. A period
                        // "0810" named P turns preclassname "Lab A" into "Lab A P".
                        if (time.substring(0, 2).concat(":").concat(time.substring(2, 4)).equals(stime)) {
                            lesson = " " + getLessons(Classmgt_record.this).getJSONObject(i).getString("name");
                        }
                    }
                }
                // 圖像化
                Rholder.start_time_text.setText(stime);
                Rholder.end_time_text.setText(etime);
                Rholder.preclassname_text.setText(preclassname.concat(lesson));
                Rholder.content_text.setText(con_info);
                Rholder.title_text.setText(title);
                Rholder.status_text.setText(status);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        class RecordViewHolder extends RecyclerView.ViewHolder {
            LinearLayout item1_Layout, item2_Layout;
            AlleTextView start_time_text, end_time_text;
            AlleTextView preclassname_text;
            AlleTextView content_text;
            AlleTextView title_text;
            AlleTextView status_text;
            ImageView delete_btn;

            RecordViewHolder(View itemView) {
                super(itemView);
                // 每個項目卡片裡的文字與按鈕都可動態呈現資訊
                item1_Layout = itemView.findViewById(R.id.item_layout1);
                start_time_text = itemView.findViewById(R.id.start_time_text);
                end_time_text = itemView.findViewById(R.id.end_time_text);
                item2_Layout = itemView.findViewById(R.id.item_layout2);
                title_text = itemView.findViewById(R.id.title_text);
                preclassname_text = itemView.findViewById(R.id.preclassname_text);
                content_text = itemView.findViewById(R.id.content_text);
                delete_btn = itemView.findViewById(R.id.delete_btn);
                status_text = itemView.findViewById(R.id.status_text);
                // 隱藏刪除按鈕與狀態文字

                delete_btn.setVisibility(View.INVISIBLE);
                // The delete button and the status text are set invisible once per holder, and
                // binding never changes their visibility.
                status_text.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Static accessor the adapter uses to read the activity's current lessons array.
     */
    static JSONArray getLessons(Classmgt_record classmgt_record) {
        return classmgt_record.lessons;
    }
}
