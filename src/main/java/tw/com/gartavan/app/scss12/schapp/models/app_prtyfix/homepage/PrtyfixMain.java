/*
 * Runs the main screen of a repair-case module. On creation it loads the account, registers the
 * device, and requests the search options and the staff member's company list. Every server reply
 * comes back through onSuccess, which dispatches on the API name to fill one of three panels: home
 * messages, the case list or statistics. The "getinit" reply picks the first company and calls
 * onTagSelected, which shows the current panel and requests its data. The three RecyclerView
 * adapters read the activity's item lists directly, and the shared searchJson filter built in the
 * search dialog is sent with both the list and the statistics requests.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.homepage;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.makeramen.roundedimageview.RoundedImageView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;

import app.api.AppServerApi;
import app.api.PrtyFixApi;
import app.callback.ApiCallback;
import app.config.AppConfig;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.TabFragment;
import app.core.TabSelectListener;
import app.core.TagSelectListener;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.CrashHandler;
import app.util.DateTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.fixaply.FixaplyDetailActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.fixaply.FixaplyNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.fixaply.FixaplyStatisticListActivity;
import tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader;

/**
 * Every API helper here is constructed with this activity, whose onSuccess and onFailure handle
 * replies by API name. TagSelectListener switches the top-level panels and TabSelectListener picks
 * a case-list sub-tab. The ActionListener methods onCancel and onConfirm close the screen or open
 * settings, and onCancel also serves the back key.
 */
public class PrtyfixMain extends AppCompatActivity implements ApiCallback, TagSelectListener, TabSelectListener, ActionListener {
    private SchoolApp session;
    private AccountData accountData;
    private Boolean isReady = false;
    private RecyclerView layout2RecyclerView, layout3RecyclerView, listView;
    private DrawerLayout drawerLayout;
    private RoundedImageView photoView;
    private TextView nameText, schPosText, sdateText, edateText, layout3StartText, layout3EndText, searchText, layout3SearchText;
    private LinearLayout companyChooseBtn, sdateBtn, edateBtn, layout1, layout3, layout3StartBtn, layout3EndBtn;
    private RelativeLayout layout2, searchBtn, layout3SearchBtn;
    private FloatingActionButton addButton;
    /**
     * Two independent date ranges: startDate/endDate belong to the case list tab and
     * layout3StartDate/layout3EndDate to the statistics tab. The date picker parses and writes
     * them as yyyyMMdd strings.
     */
    private String startDate, endDate, layout3StartDate, layout3EndDate;
    private Timer timer = new Timer();
    /**
     * Index of the visible panel as passed to onTagSelected: 0 home, 1 case list, 2 statistics. It
     * starts at 1, so the first "getinit" reply opens the case list. The date picker and the
     * search dialog read it to decide which range to change and which request to repeat.
     */
    private int selectedTab = 1;
    /**
     * countArray holds the sub-tab entries from the last list reply, and onTabSelected reads the
     * chosen entry's "path" from it. companyList is the raw "getinit" reply, which the company
     * chooser reads.
     */
    private JSONArray countArray, companyList;
    /**
     * Path of the chosen sub-tab, sent as "tab_k" with each list request; it stays empty until a
     * sub-tab is selected.
     */
    private String tabPath = "";
    private TabFragment tabFragment;
    private ToolbarFragment topFragment;
    /**
     * Set by showCompany from an entry of companyList and null until the first "getinit" reply.
     * loadFixaplyList, onConfirm and the case-detail click handler all read it.
     */
    private AppConfig companyInfo;
    private boolean isTestDomain = false;

    //custom scheduleList
    private ArrayList<JSONObject> scheduleItems = new ArrayList<JSONObject>();
    /**
     * Rows shown by MineListAdapter. showFixaplyList replaces the whole list rather than mutating
     * it.
     */
    private ArrayList<JSONObject> fixaplyItems = new ArrayList<JSONObject>();
    /**
     * First element of the "selectutils" reply, holding the option arrays the search dialog turns
     * into spinners. Until that reply arrives it is empty, and each spinner then shows only its
     * placeholder.
     */
    private JSONObject optionsJson = new JSONObject();
    /**
     * Current search filter. The dialog's confirm button rebuilds it from scratch, the dialog uses
     * it to restore earlier selections, and it is sent as "searchObj" with both list and
     * statistics requests.
     */
    private JSONObject searchJson = new JSONObject();
    /**
     * Rows for StatisticAdapter, built by showStatistics as group headers followed by their
     * entries.
     */
    private ArrayList<JSONObject> statItems = new ArrayList<JSONObject>();
    /**
     * These three arrays hold the sub-lists currently loaded into the school, brand and spec
     * spinners. The cascading listeners replace them, and the confirm button maps spinner position
     * p back to element p - 1 of these arrays, so each must match what its spinner shows.
     */
    JSONArray schoolArray = new JSONArray();
    JSONArray brandArray = new JSONArray();
    JSONArray specArray = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Installed before any view setup or loading, so a crash in those steps also reaches
        // CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.activity_main_prtyfix);

        initView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any child screen opened with request code 1 that reports
        // success triggers a full reload, starting from the company list, because "getinit"
        // re-selects the company and then reloads the current tab.
        if (resultCode == RESULT_OK) {
            loadUserData();
        }
    }

    private void checkCrashReport() {
        // Acts only when the launching intent carries a "report" extra. The text is logged at
        // error level and handed to sendErrorReport, which cuts it into fields.
        if (getIntent().hasExtra("report")) {
            String report = getIntent().getStringExtra("report");
            Log.e("PrtyfixMain", report);
            sendErrorReport(report);
        }
    }

    /**
     * The order matters. The account must be loaded before bindViews reads its role, and bindViews
     * must run before setListeners, initDates and showUserInfo touch the views. The last three
     * calls only start requests; their results arrive later through onSuccess, so nothing here
     * waits for the company list.
     */
    private void initView() {
        session = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        isTestDomain = accountData.getSchno().endsWith("9999");
        showTopFragment();
        checkCrashReport();
        bindViews();
        setListeners();
        initDates();
        showUserInfo();
        registerDevice();
        loadSearchOptions();
        loadUserData();
    }

    private void initDates() {
        // Both ranges cover the sixty days ending today. The end is the current timestamp in
        // DateTools pattern 8, and the start is DateTools.addDays of that value by -60. The text
        // views show the same values through display pattern "7".
        endDate = DateTools.currentTimestamp(8);
        startDate = DateTools.addDays(endDate, -60);

        layout3EndDate = DateTools.currentTimestamp(8);
        layout3StartDate = DateTools.addDays(layout3EndDate, -60);

        sdateText.setText(DateTools.formatWithPattern(startDate, false, "7"));
        edateText.setText(DateTools.formatWithPattern(endDate, false, "7"));
        layout3StartText.setText(DateTools.formatWithPattern(layout3StartDate, false, "7"));
        layout3EndText.setText(DateTools.formatWithPattern(layout3EndDate, false, "7"));
    }

    private void showUserInfo() {
        // Shows the account before any company is known; once "getinit" answers, showCompany
        // overwrites both text views.
        String name = String.format("%s", accountData.getName());
        nameText.setText(name);

        String schPos = String.format("%s%s", accountData.getSchname(), accountData.getPosname());

        // For accounts with role "com", the school-and-position line is replaced by the app name
        // plus one role label. The label is taken from AppConfig's static flags in the order
        // manager, assign, repair, so a user with all three flags gets only the manager label.
        // With no flag set, only the app name shows.
        if (accountData.getRole().equals("com")) {
            String role = "";

            if ("1".equals(AppConfig.managerFlag)) {
                role = "管理人員";
            } else if ("1".equals(AppConfig.assignFlag)) {
                role = "派案人員";
            } else if ("1".equals(AppConfig.repairFlag)) {
                role = "維修人員";
            }

            schPos = String.format("%s%s", AppConfig.appName, role);
        }

        schPosText.setText(schPos);
        PersonalPhotoLoader.loadSelfPhoto(photoView);
    }

    @SuppressLint("RestrictedApi")
    private void bindViews() {
        drawerLayout = findViewById(R.id.drawer_layout);
        nameText = findViewById(R.id.nameText);
        schPosText = findViewById(R.id.schPosText);
        photoView = findViewById(R.id.picView);
        companyChooseBtn = findViewById(R.id.companyChooseBtn);
        layout1 = findViewById(R.id.layout1);
        listView = findViewById(R.id.recyclerView);

        layout2 = findViewById(R.id.layout2);
        sdateBtn = findViewById(R.id.sdateBtn);
        edateBtn = findViewById(R.id.edateBtn);
        sdateText = findViewById(R.id.sdateText);
        edateText = findViewById(R.id.edateText);
        searchBtn = findViewById(R.id.searchBtn);
        searchText = findViewById(R.id.searchText);

        layout2RecyclerView = findViewById(R.id.layout2recyclerView);
        addButton = findViewById(R.id.floatingActionButton);

        // The new-case button is kept only for role "sch"; every other role loses it, so the click
        // handler in setListeners can only fire for that role.
        if (!accountData.getRole().equals("sch")) {
            addButton.setVisibility(View.GONE);
        }

        layout3 = findViewById(R.id.layout3);
        layout3StartBtn = findViewById(R.id.layout3sdateBtn);
        layout3EndBtn = findViewById(R.id.layout3edateBtn);
        layout3StartText = findViewById(R.id.layout3sdateText);
        layout3EndText = findViewById(R.id.layout3edateText);
        layout3SearchBtn = findViewById(R.id.layout3searchBtn);
        layout3SearchText = findViewById(R.id.layout3searchText);
        layout3RecyclerView = findViewById(R.id.layout3recyclerView);
    }

    private void showCountData(JSONArray para, JSONObject extra) throws JSONException {
        // When both are empty, the reply carried nothing usable: a toast is shown and the tabs and
        // list keep their previous content. Otherwise the sub-tabs are rebuilt from "countarray"
        // (empty when the key is absent), and then the list is rebuilt from para.
        if (para.length() < 1 && extra.length() < 1) {
            Toast.makeText(this, "無回傳值", Toast.LENGTH_LONG).show();
            return;
        }
        countArray = extra.has("countarray") ? extra.getJSONArray("countarray") : new JSONArray();
        showTabs(countArray);
        showFixaplyList(para);
    }

    private void showSchedule(JSONArray list) throws JSONException {
        // An empty reply clears the items and returns before a new adapter is attached.
        scheduleItems = new ArrayList<>();
        if (list.length() < 1) {
            return;
        } else {
            // Only the first element of the reply is read. Its items are flattened into one list:
            // a message header, the messages, a schedule header, then the schedule entries. Each
            // row is tagged with isHeader and a type of "msg" or "sche" so the adapter can pick a
            // layout and a binding. Both headers are added even when their section is empty.
            JSONObject map = list.getJSONObject(0);
            JSONArray scheduleList = map.has("schedule") ? map.getJSONArray("schedule") : new JSONArray();
            JSONArray messageList = map.has("message") ? map.getJSONArray("message") : new JSONArray();

            JSONObject messageHeader = new JSONObject();
            messageHeader.put("isHeader", true);
            messageHeader.put("title", "訊息通知");
            messageHeader.put("type", "msg");
            scheduleItems.add(messageHeader);
            for (int i = 0; i < messageList.length(); i++) {
                JSONObject obj = messageList.getJSONObject(i);
                obj.put("isHeader", false);
                obj.put("type", "msg");
                scheduleItems.add(obj);
            }
            JSONObject scheduleHeader = new JSONObject();
            scheduleHeader.put("isHeader", true);
            scheduleHeader.put("title", "今日行程");
            scheduleHeader.put("type", "sche");
            scheduleItems.add(scheduleHeader);
            for (int i = 0; i < scheduleList.length(); i++) {
                JSONObject obj = scheduleList.getJSONObject(i);
                obj.put("isHeader", false);
                obj.put("type", "sche");
                scheduleItems.add(obj);
            }

            // A new adapter is set on each reply. Because it reads scheduleItems from the
            // activity, it shows the list just built without any notify call.
            ScheduleAdapter adapter = new ScheduleAdapter(this);
            listView.setLayoutManager(new LinearLayoutManager(this));
            listView.setAdapter(adapter);
        }
    }

    //子類別 - MineItemHolder
    public class MineListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private LayoutInflater inflater;
        /**
         * Bar colours by index: 0 marks an overdue case in status "10", 1 is the default, 2 marks
         * the completed statuses "80" and "90", and 3 marks an appeal.
         */
        private String[] statusColors = new String[]{"#dd5353", "#0088b1", "#0ac4a0", "#b2007b"};

        public MineListAdapter(Context context) { //constructor
            inflater = LayoutInflater.from(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.activity_prtyfix_mine_list_item, parent, false);
            return new MineItemHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);
            JSONObject item = fixaplyItems.get(position);
            MineItemHolder itemHolder = (MineItemHolder) holder;

            try {
                String schname = item.has("schname") ? item.getString("schname") : "";
                String staff_name = item.has("staff_name") ? item.getString("staff_name") : "";
                String status = item.has("status") ? item.getString("status") : "";
                String statusName = "";
                // Bar colour and tag are reset on every bind because holders are recycled. Without
                // this reset, a row could keep the tag or colour of the row previously bound to
                // it.
                itemHolder.colorBar.setBackgroundColor(Color.parseColor(statusColors[1]));
                itemHolder.statusTag.setVisibility(View.GONE);

                // Status "00" and "10" set only the label. "20" and "30" share the "10" label and
                // add a blue tag. "80" and "90" turn the bar green, and "90" also adds a green
                // tag. Any other status gets no label.
                switch (status) {
                    case "00":
                        statusName = "未受理";
                        break;
                    case "10":
                        statusName = "處理中";
                        break;
                    case "20":
                        statusName = "處理中";
                        itemHolder.statusTag.setText("送回原廠");
                        itemHolder.statusTag.setBackgroundResource(R.drawable.pub_background_blue);
                        itemHolder.statusTag.setVisibility(View.VISIBLE);
                        break;
                    case "30":
                        statusName = "處理中";
                        itemHolder.statusTag.setText("待料中");
                        itemHolder.statusTag.setBackgroundResource(R.drawable.pub_background_blue);
                        itemHolder.statusTag.setVisibility(View.VISIBLE);
                        break;
                    case "80":
                        statusName = "已完修";
                        itemHolder.colorBar.setBackgroundColor(Color.parseColor(statusColors[2]));
                        break;
                    case "90":
                        statusName = "已完修";
                        itemHolder.colorBar.setBackgroundColor(Color.parseColor(statusColors[2]));
                        itemHolder.statusTag.setText("非本案維修範圍");
                        itemHolder.statusTag.setBackgroundResource(R.drawable.pub_background_green3);
                        itemHolder.statusTag.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }

                String caseTime = item.has("case_time") ? item.getString("case_time") : "";
                // The case time is formatted with DateTools pattern "82" and prefixed with the
                // value of "name" and a space.
                caseTime = DateTools.formatWithPattern(caseTime, true, "82"); //日期
                caseTime = String.format("%s %s", item.optString("name"), caseTime); //姓名+日期
                String place = item.has("place") ? item.getString("place") : "";
                int overtot = item.has("overtot") ? item.getInt("overtot") : 0;
                String memo = item.has("memo") ? item.getString("memo") : "";
                String appeal = item.optString("appeal");

                String eqipname = item.has("eqipname") ? item.getString("eqipname") : "";
                String eqipspec = item.has("eqipspec") ? item.getString("eqipspec") : "";
                int counts = item.has("counts") ? item.getInt("counts") : 0;
                // Example: eqipname "A", eqipspec "B" and counts 3 give "A【B】數量：3". Missing keys
                // fall back to empty text and 0.
                String equiStr = String.format("%s【%s】數量：%d", eqipname, eqipspec, counts);

                String caseno = String.format("案號:%s", item.optString("caseno"));

                itemHolder.schnameText.setText(schname);
                itemHolder.statusText.setText(statusName);
                itemHolder.equiText.setText(equiStr);
                itemHolder.timeText.setText(caseTime);
                itemHolder.addrText.setText(place);
                itemHolder.caseNoText.setText(caseno);

                // The colour rules run in a fixed order and later ones win: the status colour
                // first, then red only for an overdue status "10", then purple for any appealed
                // case. For example, status "80" with appeal "1" ends purple. Status "10" with
                // overtot 2 ends red, with the overdue label shown.
                if (overtot > 0) {
                    itemHolder.overdueText.setVisibility(View.VISIBLE);

                    if (status.equals("10")) {
                        itemHolder.colorBar.setBackgroundColor(Color.parseColor(statusColors[0]));
                    }
                } else {
                    itemHolder.overdueText.setVisibility(View.GONE);
                }

                itemHolder.memoText.setText(memo);

                if (appeal.equals("1")) {
                    itemHolder.appealText.setVisibility(View.VISIBLE);
                    itemHolder.colorBar.setBackgroundColor(Color.parseColor(statusColors[3]));
                } else {
                    itemHolder.appealText.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return fixaplyItems.size();
        }

        class MineItemHolder extends RecyclerView.ViewHolder {
            LinearLayout layout, colorBar;
            TextView schnameText, addrText, timeText, memoText, equiText, statusText, caseNoText, appealText, overdueText, statusTag;

            MineItemHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                colorBar = itemView.findViewById(R.id.colorBar);
                timeText = itemView.findViewById(R.id.timeText);
                overdueText = itemView.findViewById(R.id.overdueText);
                schnameText = itemView.findViewById(R.id.schnameText);
                equiText = itemView.findViewById(R.id.equiText);
                addrText = itemView.findViewById(R.id.addrText);
                statusText = itemView.findViewById(R.id.statusText);
                memoText = itemView.findViewById(R.id.memoText);
                appealText = itemView.findViewById(R.id.appealText);
                caseNoText = itemView.findViewById(R.id.casenoText);
                statusTag = itemView.findViewById(R.id.statusTag);

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // getAdapterPosition is negative while the holder has no bound position,
                        // for example during removal, and the click is ignored then.
                        if (getAdapterPosition() < 0) {
                            return;
                        }
                        JSONObject item = fixaplyItems.get(getAdapterPosition());
                        Intent intent = new Intent(PrtyfixMain.this, FixaplyDetailActivity.class);

                        // A missing "id" or "uuid" throws before the remaining extras are added,
                        // but the detail screen is still started. Its RESULT_OK return sends the
                        // screen through onActivityResult's full reload.
                        try {
                            intent.putExtra("id", item.getInt("id"));
                            intent.putExtra("fixaply_uuid", item.getString("uuid"));
                            intent.putExtra("company_uuid", companyInfo.getCompanyUuid());
                            intent.putExtra("company_staff_uuid", companyInfo.getStaffUuid());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        startActivityForResult(intent, 1);
                    }
                });
            }
        }
    }

    //子類別- ScheduleChildHolder
    public class ScheduleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private LayoutInflater inflater;

        public ScheduleAdapter(Context context) { //constructor
            inflater = LayoutInflater.from(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            // View type 1 comes from getItemViewType for header rows and gets the group layout;
            // every other row gets the child layout.
            if (viewType == 1) {
                View view = inflater.inflate(R.layout.activity_main_prtyfix_group_item, parent, false);
                holder = new GroupHeaderHolder(view);
            } else {
                View view = inflater.inflate(R.layout.activity_main_prtyfix_child_item, parent, false);
                holder = new ScheduleChildHolder(view);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);
            JSONObject item = scheduleItems.get(position);

            if (type == 1) {
                GroupHeaderHolder itemHolder = (GroupHeaderHolder) holder;
                try {
                    String title = item.has("title") ? item.getString("title") : "";
                    itemHolder.titleText.setText(title);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                ScheduleChildHolder itemHolder = (ScheduleChildHolder) holder;

                try {
                    String rowType = item.has("type") ? item.getString("type") : "";
                    String schname = "", addr = "", equiName = "", name = "";

                    switch (rowType) {
                        case "sche":
                            schname = item.optString("schname");
                            addr = item.has("place") ? item.getString("place") : "";
                            equiName = item.has("eqipname") ? item.getString("eqipname") : "";
                            String eqipspec = item.has("eqipspec") ? item.getString("eqipspec") : "";
                            int count = item.has("counts") ? item.getInt("counts") : 0;
                            String equiStr = String.format("%s%s 數量：%d", equiName, eqipspec, count);
                            // Contact line example: name "A", tel "123" and tel_ext "45" give "A
                            // 123 #45".
                            name = String.format("%s %s #%s", item.optString("name"), item.optString("tel"), item.optString("tel_ext"));//tel :市話 tel_ext:分機

                            itemHolder.schnameText.setText(schname);
                            itemHolder.addrText.setText(addr);
                            itemHolder.equiText.setText(equiStr);
                            itemHolder.nameText.setText(name);
                            // Schedule rows use the green time bar and hide the date. The message
                            // branch below sets both back, which is needed because a recycled
                            // holder may last have shown the other kind of row.
                            itemHolder.timeLayout.setBackgroundColor(Color.parseColor("#0ac4a0"));
                            itemHolder.dateText.setVisibility(View.GONE);
                            break;

                        //行動派案 - 訊息通知
                        case "msg":
                            String sms_schsnd = item.optString("sms_schsnd");
                            // The send time "sms_schsnd" is split into a date and a time with
                            // DateTools patterns "3" and "4". The message text goes into the
                            // school-name view, and the three schedule-only fields are cleared so
                            // a recycled holder shows nothing stale.
                            String datestr = DateTools.formatWithPattern(sms_schsnd, false, "3");
                            String timestr = DateTools.formatWithPattern(sms_schsnd, false, "4");
                            String sms_cont = item.optString("sms_cont");

                            itemHolder.dateText.setText(datestr);
                            itemHolder.timeText.setText(timestr);
                            itemHolder.schnameText.setText(sms_cont);
                            itemHolder.addrText.setText("");
                            itemHolder.equiText.setText("");
                            itemHolder.nameText.setText("");
                            itemHolder.timeLayout.setBackgroundColor(Color.parseColor("#707070"));
                            itemHolder.dateText.setVisibility(View.VISIBLE);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public int getItemCount() {
            return scheduleItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Returns 1 for rows whose isHeader is true and 0 otherwise. A row without isHeader
            // throws JSONException, which is caught here, so that row renders as a child;
            // showSchedule sets the key on every row it adds.
            int type = 0;
            try {
                boolean isHeader = scheduleItems.get(position).getBoolean("isHeader");

                if (isHeader) {
                    type = 1;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return type;
        }

        class ScheduleChildHolder extends RecyclerView.ViewHolder {
            ConstraintLayout layout;
            TextView dateText;
            TextView timeText;
            TextView statusText;
            TextView nameText;
            TextView schnameText;
            TextView addrText;
            TextView equiText;
            LinearLayout timeLayout;

            ScheduleChildHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                dateText = itemView.findViewById(R.id.dateText);
                timeText = itemView.findViewById(R.id.timeText);
                statusText = itemView.findViewById(R.id.statusText);
                schnameText = itemView.findViewById(R.id.schnameText);
                nameText = itemView.findViewById(R.id.nameText);
                addrText = itemView.findViewById(R.id.addrText);
                equiText = itemView.findViewById(R.id.equiText);
                timeLayout = itemView.findViewById(R.id.timeLayout);

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }
        }

        class GroupHeaderHolder extends RecyclerView.ViewHolder {
            ImageView iconView;
            TextView titleText;

            /**
             * Header holder shared by the header rows: only titleText is bound, and iconView keeps
             * whatever the layout defines.
             */
            GroupHeaderHolder(View itemView) {
                super(itemView);
                iconView = itemView.findViewById(R.id.iconView);
                titleText = itemView.findViewById(R.id.titleText);
            }
        }
    }

    //子類別 - StatisticChildHolder
    public class StatisticAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private LayoutInflater inflater;

        public StatisticAdapter(Context context) { //constructor
            inflater = LayoutInflater.from(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            if (viewType == 1) {
                View view = inflater.inflate(R.layout.activity_main_prtyfix_group_item, parent, false);
                holder = new GroupHeaderHolder(view);
            } else {
                View view = inflater.inflate(R.layout.activity_prtyfix_statistic_child_item, parent, false);
                holder = new StatisticChildHolder(view);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);
            JSONObject item = statItems.get(position);

            if (type == 1) {
                GroupHeaderHolder itemHolder = (GroupHeaderHolder) holder;
                try {
                    String title = item.has("title") ? item.getString("title") : "";
                    itemHolder.titleText.setText(title);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                StatisticChildHolder itemHolder = (StatisticChildHolder) holder;

                try {
                    // Each child row carries its group's type and unit, copied by showStatistics.
                    // The unit is a template in which "@" is replaced by the count field that
                    // matches the type: overtime_total, appeal_count or fix_count. For example, a
                    // unit of "@ items" with fix_count 4 shows "4 items". optInt yields 0 when the
                    // count is missing.
                    String rowType = item.has("type") ? item.getString("type") : "";
                    String cntname = item.optString("cnt_name");
                    String schname = item.optString("schname");
                    String unit = item.optString("unit");
                    System.out.println("unit = " + unit);

                    // School rows show schname on the right and contract rows show cnt_name, and
                    // each of the four types has its own bar colour. A type outside these four
                    // sets only the left text.
                    switch (rowType) {
                        case "overdue_contract":
                            int overtime_total = item.optInt("overtime_total");
                            unit = unit.replace("@", String.valueOf(overtime_total));

                            itemHolder.rightText.setText(cntname);
                            itemHolder.timeLayout.setBackgroundColor(Color.parseColor("#dd5353"));
                            break;
                        case "appeal_contract":
                            int appeal_count = item.optInt("appeal_count");
                            unit = unit.replace("@", String.valueOf(appeal_count));

                            itemHolder.rightText.setText(cntname);
                            itemHolder.timeLayout.setBackgroundColor(Color.parseColor("#b2007b"));
                            break;
                        case "fixaply_school":
                            int fix_count = item.optInt("fix_count");
                            unit = unit.replace("@", String.valueOf(fix_count));

                            itemHolder.rightText.setText(schname);
                            itemHolder.timeLayout.setBackgroundColor(Color.parseColor("#ff9d00"));
                            break;
                        case "fixaply_contract":
                            int fix_count_con = item.optInt("fix_count");
                            unit = unit.replace("@", String.valueOf(fix_count_con));

                            itemHolder.rightText.setText(cntname);
                            itemHolder.timeLayout.setBackgroundColor(Color.parseColor("#30a7f2"));
                            break;
                    }
                    itemHolder.leftText.setText(unit);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public int getItemCount() {
            return statItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Same header rule as the schedule adapter. Headers here are the group objects
            // themselves, which showStatistics marks with isHeader true.
            int type = 0;
            try {
                boolean isHeader = statItems.get(position).getBoolean("isHeader");

                if (isHeader) {
                    type = 1;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return type;
        }

        class StatisticChildHolder extends RecyclerView.ViewHolder {
            ConstraintLayout layout;
            TextView leftText, rightText, nameText;
            LinearLayout timeLayout;

            StatisticChildHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                leftText = itemView.findViewById(R.id.leftText);
                rightText = itemView.findViewById(R.id.rightText);
                nameText = itemView.findViewById(R.id.nameText);
                timeLayout = itemView.findViewById(R.id.timeLayout);

                layout.setOnClickListener(new View.OnClickListener() { //統計中item
                    @Override
                    public void onClick(View v) {
                        // Opens the list of cases behind one statistic. Types containing "school"
                        // are keyed by schno and titled by schname; all others use cnt_no and
                        // cnt_name. The statistics date range goes along so the opened list
                        // matches the numbers shown.
                        if (getAdapterPosition() < 0) {
                            return;
                        }
                        JSONObject item = statItems.get(getAdapterPosition());
                        Intent intent = new Intent(PrtyfixMain.this, FixaplyStatisticListActivity.class);
                        intent.putExtra("type", item.optString("type"));

                        if (item.optString("type").contains("school")) {
                            intent.putExtra("key", item.optString("schno"));
                            intent.putExtra("title", item.optString("schname"));
                        } else {
                            intent.putExtra("key", item.optString("cnt_no"));
                            intent.putExtra("title", item.optString("cnt_name"));
                        }

                        intent.putExtra("sdate", layout3StartDate);
                        intent.putExtra("edate", layout3EndDate);
                        startActivityForResult(intent, 1);
                    }
                });
            }
        }

        class GroupHeaderHolder extends RecyclerView.ViewHolder {
            ImageView iconView;
            TextView titleText;

            GroupHeaderHolder(View itemView) {
                super(itemView);
                iconView = itemView.findViewById(R.id.iconView);
                titleText = itemView.findViewById(R.id.titleText);
            }
        }
    }

    private void showCompany(JSONObject item) {
        // Sets companyInfo, which later list requests, the settings screen and the detail screen
        // all read.
        companyInfo = new AppConfig(item);
        nameText.setText(companyInfo.getName());

        String role = "";
        if ("1".equals(companyInfo.isManager())) {
            role += "管理、";
        }
        if ("1".equals(companyInfo.isAssign())) {
            role += "派案、";
        }
        if ("1".equals(companyInfo.isRepair())) {
            role += "維修、";
        }
        // Each role flag equal to "1" appends a label followed by a separator, and
        // replaceFirst(".$", "") then removes the last character, which is the trailing separator.
        // Example: manager and repair set give "管理、維修、", then "管理、維修", shown after the display
        // name as " (管理、維修)". With no flag set, nothing is appended.
        role = role.equals("") ? role : " (" + role.replaceFirst(".$", "") + ")";
        schPosText.setText(companyInfo.getDisplayName() + role);
    }

    private void showFixaplyList(JSONArray list) throws JSONException {
        // Copies the reply into a fresh list and attaches a new MineListAdapter each time, so no
        // notify call is needed.
        fixaplyItems = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject obj = list.getJSONObject(i);
            fixaplyItems.add(obj);
        }
        MineListAdapter adapter = new MineListAdapter(this);
        layout2RecyclerView.setLayoutManager(new LinearLayoutManager(this));
        layout2RecyclerView.setAdapter(adapter);
    }

    @Override
    public void onCancel() {
        // Closes the screen; onKeyDown also routes the back key here.
        finish();
    }

    @Override
    public void onConfirm() {
        // Opens the settings screen for the current company with request code 1. This requires
        // companyInfo to have been set by a "getinit" reply.
        Intent in = new Intent(PrtyfixMain.this, PrtyfixSetting.class);
        in.putExtra("mobile", companyInfo.getMobile());
        in.putExtra("company_uuid", companyInfo.getCompanyUuid());
        startActivityForResult(in, 1);
    }

    @Override
    public void onTabSelected(int index) {
        System.out.println("index = " + index);

        try {
            // index is a position in countArray, the same list showTabs built the sub-tabs from,
            // so the two stay aligned while both come from one reply. An out-of-range index or a
            // null countArray is caught, and no request is made.
            JSONObject item = countArray.getJSONObject(index);
            tabPath = item.has("path") ? item.getString("path") : "";
            loadFixaplyList();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showSearchDialog() {
        // Builds the filter dialog from optionsJson and the current searchJson. Every spinner puts
        // a placeholder at position 0, so option i sits at position i + 1, and a saved value is
        // restored by matching it against each option. Two chains cascade: city fills school, and
        // equipment fills brand, which fills spec. Confirm writes a new searchJson and repeats the
        // visible tab's request.
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_fixaply_keyword_search, null);
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setView(view);
        final EditText nameEdit = view.findViewById(R.id.nameEdit);
        TextView cancelBtn = view.findViewById(R.id.cancelBtn);
        TextView confirmBtn = view.findViewById(R.id.confirmBtn);
        TextView backBtn = view.findViewById(R.id.backBtn);
        Spinner citySpinner = view.findViewById(R.id.citySpin);
        Spinner schSpinner = view.findViewById(R.id.schSpin);
        Spinner libSpinner = view.findViewById(R.id.libSpin);
        Spinner brandSpinner = view.findViewById(R.id.brandSpin);
        Spinner contractSpinner = view.findViewById(R.id.contractSpin);
        Spinner compSpinner = view.findViewById(R.id.compSpin);
        Spinner statusSpinner = view.findViewById(R.id.statusSpin);
        Spinner overdueSpinner = view.findViewById(R.id.overdueSpin);
        Spinner equipSpinner = view.findViewById(R.id.equipSpin);
        final Switch selfSwitch = view.findViewById(R.id.selfswitch);

        try {
            // The keyword and the personal switch are restored first; confirm always stores
            // personal as "1" or "0".
            if (searchJson.has("keyword")) {
                nameEdit.setText(searchJson.optString("keyword"));
            }
            if (searchJson.has("personal")) {
                selfSwitch.setChecked(searchJson.optString("personal").equals("1"));
            }
            String[] spinnerItems = null;
            final JSONArray schoolOptions = optionsJson.has("school_options") ? optionsJson.getJSONArray("school_options") : new JSONArray();
            final JSONArray contractOptions = optionsJson.has("contract_options") ? optionsJson.getJSONArray("contract_options") : new JSONArray();
            final JSONArray companyOptions = optionsJson.has("company_options") ? optionsJson.getJSONArray("company_options") : new JSONArray();
            final JSONArray statusOptions = optionsJson.has("fixaply_status_options") ? optionsJson.getJSONArray("fixaply_status_options") : new JSONArray();
            final JSONArray overdueOptions = optionsJson.has("overdue_status_options") ? optionsJson.getJSONArray("overdue_status_options") : new JSONArray();
            final JSONArray eqipOptions = optionsJson.has("eqip_options") ? optionsJson.getJSONArray("eqip_options") : new JSONArray();

            // Example: with three cities and a saved city_id equal to the second city's id,
            // spinnerItems holds the placeholder plus three city names, and selection ends as 2.
            int selection = 0;
            spinnerItems = new String[schoolOptions.length() + 1];
            spinnerItems[0] = "請選擇";

            //選縣市系統與學校
            for (int i = 0; i < schoolOptions.length(); i++) {
                JSONObject item = schoolOptions.getJSONObject(i);
                spinnerItems[i + 1] = item.optString("city");

                if (searchJson.has("city_id") && searchJson.optString("city_id").equals(item.optString("id"))) {
                    selection = i + 1;
                }
            }
            citySpinner.setAdapter(new ArrayAdapter<String>(this, R.layout.spinner_item2, spinnerItems));
            citySpinner.setSelection(selection);
            citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    //citySpin
                    try {
                        // The placeholder leaves the school spinner with only its own placeholder.
                        // Any other city loads that city's sch_list, points schoolArray at it so
                        // confirm can map positions back, and reselects a saved schno if it is in
                        // the list.
                        if (position == 0) {
                            String[] options = new String[]{"請選擇"};
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(PrtyfixMain.this, R.layout.spinner_item2, options);
                            schSpinner.setAdapter(adapter);
                        } else {
                            JSONObject item = schoolOptions.getJSONObject(position - 1);
                            JSONArray list = item.has("sch_list") ? item.getJSONArray("sch_list") : new JSONArray();
                            schoolArray = list;
                            String[] options = new String[list.length() + 1];
                            options[0] = "請選擇";
                            int selection = 0;

                            for (int i = 0; i < list.length(); i++) {
                                JSONObject school = list.getJSONObject(i);
                                options[i + 1] = school.optString("name");

                                if (searchJson.has("schno") && searchJson.optString("schno").equals(school.optString("schno"))) {
                                    selection = i + 1;
                                }
                            }

                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(PrtyfixMain.this, R.layout.spinner_item2, options);
                            schSpinner.setAdapter(adapter);
                            schSpinner.setSelection(selection);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });


            //contract
            String[] spinner5Items = new String[contractOptions.length() + 1];
            // The contract, company, status and overdue spinners follow the same pattern without
            // cascading. Contract and company match by cnt_no and cno, while status and overdue
            // match the saved value against each option's "value".
            spinner5Items[0] = "請選擇";
            int selection5 = 0;

            for (int i = 0; i < contractOptions.length(); i++) {
                JSONObject item = contractOptions.getJSONObject(i);
                spinner5Items[i + 1] = item.optString("cnt_name");

                if (searchJson.has("cnt_no") && searchJson.optString("cnt_no").equals(item.optString("cnt_no"))) {
                    selection5 = i + 1;
                }
            }

            ArrayAdapter<String> adapter5 = new ArrayAdapter<String>(this, R.layout.spinner_item2, spinner5Items);
            contractSpinner.setAdapter(adapter5);
            contractSpinner.setSelection(selection5);

            //company
            String[] spinner6Items = new String[companyOptions.length() + 1];
            spinner6Items[0] = "請選擇";
            int selection6 = 0;

            for (int i = 0; i < companyOptions.length(); i++) {
                JSONObject item = companyOptions.getJSONObject(i);
                spinner6Items[i + 1] = item.optString("name");

                if (searchJson.has("cno") && searchJson.optString("cno").equals(item.optString("cno"))) {
                    selection6 = i + 1;
                }
            }

            ArrayAdapter<String> adapter6 = new ArrayAdapter<String>(this, R.layout.spinner_item2, spinner6Items);
            compSpinner.setAdapter(adapter6);
            compSpinner.setSelection(selection6);

            //status
            String[] spinner7Items = new String[statusOptions.length() + 1];
            spinner7Items[0] = "請選擇";
            int selection7 = 0;
            for (int i = 0; i < statusOptions.length(); i++) {
                JSONObject item = statusOptions.getJSONObject(i);
                spinner7Items[i + 1] = item.optString("name");

                if (searchJson.has("status") && searchJson.optString("status").equals(item.optString("value"))) {
                    selection7 = i + 1;
                }
            }

            ArrayAdapter<String> adapter7 = new ArrayAdapter<String>(this, R.layout.spinner_item2, spinner7Items);
            statusSpinner.setAdapter(adapter7);
            statusSpinner.setSelection(selection7);

            //overdue
            String[] spinner8Items = new String[overdueOptions.length() + 1];
            spinner8Items[0] = "請選擇";
            int selection8 = 0;

            for (int i = 0; i < overdueOptions.length(); i++) {
                JSONObject item = overdueOptions.getJSONObject(i);
                spinner8Items[i + 1] = item.optString("name");

                if (searchJson.has("overdue") && searchJson.optString("overdue").equals(item.optString("value"))) {
                    selection8 = i + 1;
                }
            }

            ArrayAdapter<String> adapter8 = new ArrayAdapter<String>(this, R.layout.spinner_item2, spinner8Items);
            overdueSpinner.setAdapter(adapter8);
            overdueSpinner.setSelection(selection8);

            //eqipOptions: equipment, brand_list: brand, spec_list: spec
            String[] spinner9Items = new String[eqipOptions.length() + 1];
            spinner9Items[0] = "請選擇";
            int selection9 = 0;

            for (int i = 0; i < eqipOptions.length(); i++) {
                JSONObject item = eqipOptions.getJSONObject(i);
                spinner9Items[i + 1] = item.optString("eqipname");

                if (searchJson.has("eqipname") && searchJson.optString("eqipname").equals(item.optString("eqipname"))) {
                    selection9 = i + 1;
                }
            }

            ArrayAdapter<String> adapter9 = new ArrayAdapter<String>(this, R.layout.spinner_item2, spinner9Items);
            libSpinner.setAdapter(adapter9);
            libSpinner.setSelection(selection9);
            libSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    //libSpin
                    try {
                        // The placeholder clears both the brand and the spec spinner. Any other
                        // choice makes brandArray the chosen equipment's brand_list, and only then
                        // is the brand listener installed, which fills the spec spinner from
                        // brandArray.
                        if (position == 0) {
                            String[] options = new String[]{"請選擇"};
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(PrtyfixMain.this, R.layout.spinner_item2, options);
                            brandSpinner.setAdapter(adapter); //品牌

                            String[] options2 = new String[]{"請選擇"};
                            ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(PrtyfixMain.this, R.layout.spinner_item2, options2);
                            equipSpinner.setAdapter(adapter2);//型號

                        } else {
                            JSONObject item = eqipOptions.getJSONObject(position - 1);
                            JSONArray list = item.has("brand_list") ? item.getJSONArray("brand_list") : new JSONArray();
                            brandArray = list;
                            String[] options = new String[list.length() + 1];
                            options[0] = "請選擇";
                            int selection = 0;

                            for (int i = 0; i < list.length(); i++) {
                                JSONObject brand = list.getJSONObject(i);
                                options[i + 1] = brand.optString("brand");
                                if (searchJson.has("brand") && searchJson.optString("brand").equals(brand.optString("brand"))) {
                                    selection = i + 1;
                                }
                            }
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(PrtyfixMain.this, R.layout.spinner_item2, options);
                            brandSpinner.setAdapter(adapter);
                            brandSpinner.setSelection(selection);

                            //brandSpinner
                            brandSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    try {
                                        if (position == 0) {
                                            String[] options = new String[]{"請選擇"};
                                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(PrtyfixMain.this, R.layout.spinner_item2, options);
                                            equipSpinner.setAdapter(adapter);
                                        } else {
                                            // Position p maps to brandArray element p - 1.
                                            // specArray is pointed at that brand's spec_list so
                                            // confirm can read the chosen spec.
                                            JSONObject item = brandArray.getJSONObject(position - 1);
                                            JSONArray list = item.has("spec_list") ? item.getJSONArray("spec_list") : new JSONArray();
                                            specArray = list;
                                            String[] options = new String[list.length() + 1];
                                            options[0] = "請選擇";
                                            int selection = 0;

                                            for (int i = 0; i < list.length(); i++) {
                                                JSONObject item2 = list.getJSONObject(i);
                                                options[i + 1] = item2.optString("eqipspec");

                                                if (searchJson.has("eqipspec") && searchJson.optString("eqipspec").equals(item2.optString("eqipspec"))) {
                                                    selection = i + 1;
                                                }
                                            }
                                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(PrtyfixMain.this, R.layout.spinner_item2, options);
                                            equipSpinner.setAdapter(adapter);
                                            equipSpinner.setSelection(selection);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                public void onNothingSelected(AdapterView<?> parent) {
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            final AlertDialog searchDialog = dialog;
            final Spinner finalContractSpinner = contractSpinner;
            final Spinner finalCompSpinner = compSpinner;
            final Spinner finalOverdueSpinner = overdueSpinner;
            final Spinner finalEquipSpinner = equipSpinner;
            final Spinner finalStatusSpinner = statusSpinner;
            final Spinner finalLibSpinner = libSpinner;
            final Spinner finalBrandSpinner = brandSpinner;

            confirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The filter is rebuilt from scratch, so any criterion left at its placeholder
                    // is dropped. Each spinner at position p > 0 maps to element p - 1 of its
                    // source array, and school, brand and spec use the arrays the cascades loaded
                    // last. The school entry also supplies city_id, so the city spinner writes no
                    // key of its own. "personal" and "keyword" are written last unless an earlier
                    // step throws.
                    searchJson = new JSONObject();

                    try {
                        if (schSpinner.getSelectedItemPosition() > 0) {
                            JSONObject item = schoolArray.getJSONObject(schSpinner.getSelectedItemPosition() - 1);
                            searchJson.put("schno", item.optString("schno"));
                            searchJson.put("city_id", item.optString("city_id"));
                        }

                        if (finalContractSpinner.getSelectedItemPosition() > 0) {
                            JSONObject item = contractOptions.getJSONObject(finalContractSpinner.getSelectedItemPosition() - 1);
                            searchJson.put("cnt_no", item.optString("cnt_no"));
                        }

                        if (finalCompSpinner.getSelectedItemPosition() > 0) {
                            JSONObject item = companyOptions.getJSONObject(finalCompSpinner.getSelectedItemPosition() - 1);
                            searchJson.put("cno", item.optString("cno"));
                        }

                        if (finalStatusSpinner.getSelectedItemPosition() > 0) {
                            JSONObject item = statusOptions.getJSONObject(finalStatusSpinner.getSelectedItemPosition() - 1);
                            searchJson.put("status", item.optString("value"));
                        }

                        if (finalOverdueSpinner.getSelectedItemPosition() > 0) {
                            JSONObject item = overdueOptions.getJSONObject(finalOverdueSpinner.getSelectedItemPosition() - 1);
                            searchJson.put("overdue", item.optString("value"));
                        }

                        if (finalLibSpinner.getSelectedItemPosition() > 0) {
                            JSONObject item = eqipOptions.getJSONObject(finalLibSpinner.getSelectedItemPosition() - 1);
                            searchJson.put("eqipname", item.optString("eqipname"));
                        }
                        if (finalBrandSpinner.getSelectedItemPosition() > 0) {
                            JSONObject item = brandArray.getJSONObject(finalBrandSpinner.getSelectedItemPosition() - 1);
                            searchJson.put("brand", item.optString("brand"));
                        }
                        if (finalEquipSpinner.getSelectedItemPosition() > 0) {
                            JSONObject item = specArray.getJSONObject(finalEquipSpinner.getSelectedItemPosition() - 1);
                            searchJson.put("eqipspec", item.optString("eqipspec"));
                        }

                        searchJson.put("personal", selfSwitch.isChecked() ? "1" : "0");

                        searchJson.put("keyword", nameEdit.getText().toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Only the list and statistics tabs reload here. On the home tab the new
                    // filter is just stored and goes out with later list or statistics requests.
                    if (selectedTab == 1) {
                        loadFixaplyList();
                    } else if (selectedTab == 2) {
                        loadSearchResults();
                    }

                    // The search buttons of both tabs turn grey when every control is at its
                    // default and orange when any filter is active.
                    if (!(nameEdit.getText().length() > 0 ||
                            citySpinner.getSelectedItemPosition() > 0 ||
                            schSpinner.getSelectedItemPosition() > 0 ||
                            finalLibSpinner.getSelectedItemPosition() > 0 ||
                            finalBrandSpinner.getSelectedItemPosition() > 0 ||
                            finalContractSpinner.getSelectedItemPosition() > 0 ||
                            finalCompSpinner.getSelectedItemPosition() > 0 ||
                            finalStatusSpinner.getSelectedItemPosition() > 0 ||
                            finalOverdueSpinner.getSelectedItemPosition() > 0 ||
                            finalEquipSpinner.getSelectedItemPosition() > 0 ||
                            selfSwitch.isChecked())) {
                        searchText.setTextColor(Color.parseColor("#9a9a9a"));
                        searchBtn.setBackgroundResource(R.drawable.pub_btn_white_press_2);
                        layout3SearchText.setTextColor(Color.parseColor("#9a9a9a"));
                        layout3SearchBtn.setBackgroundResource(R.drawable.pub_btn_white_press_2);
                    } else {
                        searchText.setTextColor(Color.parseColor("#f7931e"));
                        searchBtn.setBackgroundResource(R.drawable.pub_btn_white_border_orange);
                        layout3SearchText.setTextColor(Color.parseColor("#f7931e"));
                        layout3SearchBtn.setBackgroundResource(R.drawable.pub_btn_white_border_orange);
                    }

                    searchDialog.dismiss();
                }
            });

            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resets the controls to their placeholders without touching searchJson; the
                    // stored filter changes only when confirm is pressed.
                    nameEdit.setText("");
                    citySpinner.setSelection(0);
                    schSpinner.setSelection(0);
                    finalLibSpinner.setSelection(0);
                    finalBrandSpinner.setSelection(0);
                    finalContractSpinner.setSelection(0);
                    finalCompSpinner.setSelection(0);
                    finalStatusSpinner.setSelection(0);
                    finalOverdueSpinner.setSelection(0);
                    finalEquipSpinner.setSelection(0);
                    selfSwitch.setChecked(false);
                }
            });

            final AlertDialog dismissDialog = dialog;
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes the dialog without changing searchJson or reloading anything.
                    dismissDialog.dismiss();
                }
            });
        } catch (JSONException e) {
            // If optionsJson holds one of these keys with a value that is not an array, the rest
            // of the setup is skipped, and the dialog is still shown with the controls configured
            // so far.
            e.printStackTrace();
        }

        dialog.show();
    }

    @Override
    public void onReset2() {

    }

    @Override
    public void onTagSelected(int index) {
        System.out.println("index = " + index);
        // The index is stored first because the date picker and the search dialog read
        // selectedTab. Cases 0 to 2 each show one panel and start that panel's request. Index 3
        // only hides the home and statistics panels and requests nothing.
        selectedTab = index;
        switch (index) {
            case 1:
                try {
                    layout1.setVisibility(View.GONE);
                    layout2.setVisibility(View.VISIBLE);
                    layout3.setVisibility(View.GONE);
                    loadFixaplyList();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    layout1.setVisibility(View.GONE);
                    layout2.setVisibility(View.GONE);
                    layout3.setVisibility(View.VISIBLE);
                    loadSearchResults();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 0:
                try {
                    layout1.setVisibility(View.VISIBLE);
                    layout2.setVisibility(View.GONE);
                    layout3.setVisibility(View.GONE);
                    loadHomeIndex();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                try {
                    layout1.setVisibility(View.GONE);
                    layout3.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra) {
        AppLog.log("PrtyfixMain", "ApiName = " + apiName + " para = " + para + " extra = " + extra);

        try {
            // Dispatches on the API name. "getprty_fixaply" passes the array and extra straight
            // through, while "getFixaplyList" wraps them in its first element as "list" and
            // "extra"; both end in showCountData. Any exception from a handler is caught here, so
            // a malformed reply leaves the screen as it was.
            switch (apiName) {
                case "getprty_fixaply":
                    showCountData(para, extra);
                    break;

                case "getFixaplyList":
                    JSONObject reply = para.getJSONObject(0);
                    JSONArray fixaplyList = reply.getJSONArray("list");

                    Log.d("PrtyfixMain", "here_para = " + fixaplyList);
                    showCountData(fixaplyList, reply.getJSONObject("extra"));
                    break;
                case "selectutils":
                    setOptions(para);
                    break;
                case "getinit": //取得派案公司列表
                    AppLog.log("PrtyfixMain", "para = " + para + " extra = " + extra);
                    // The first company becomes current and the current tab reloads, so the first
                    // "getinit" opens the case list; later replies, such as after a RESULT_OK
                    // return, reset the selection to the first company.
                    companyList = para;
                    showCompany(para.optJSONObject(0));
                    onTagSelected(selectedTab);
                    break;
                case "selectmessage":
                    showSchedule(para);
                    break;
                case "getstatistic":
                    showStatistics(para);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setOptions(JSONArray para) throws JSONException {
        // An empty reply keeps the previous options.
        if (para.length() < 1) {
            return;
        }
        optionsJson = para.getJSONObject(0);
    }

    private void showStatistics(JSONArray list) throws JSONException {
        // Flattens the groups. Each group object itself becomes a header row, followed by its
        // "list" entries, which get the group's type and unit copied onto them because the adapter
        // and the click handler read both from the child row. Example: two groups with 3 and 0
        // entries give 5 rows.
        statItems = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject map = list.getJSONObject(i);
            String type = map.optString("type");
            map.put("isHeader", true);
            statItems.add(map);
            JSONArray subList = map.has("list") ? map.getJSONArray("list") : new JSONArray();

            for (int j = 0; j < subList.length(); j++) {
                JSONObject item = subList.getJSONObject(j);
                item.put("isHeader", false);
                item.put("type", type);
                item.put("unit", map.optString("unit"));
                statItems.add(item);
            }
        }

        StatisticAdapter adapter = new StatisticAdapter(this);
        layout3RecyclerView.setLayoutManager(new LinearLayoutManager(this));
        layout3RecyclerView.setAdapter(adapter);
    }

    @Override
    public void onFailure(JSONObject response, String apiName) {
        // Failures are only printed; the screen keeps its previous content and nothing is retried.
        System.out.println("ApiName = " + apiName + " para = " + response);
    }

    //fragment
    public void showTabs(JSONArray menu) throws JSONException {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment existingTabFragment = manager.findFragmentById(R.id.modeltabLayout);
        // Each menu entry becomes a string through toString, so a JSON object is passed as its
        // JSON text. The new fragment replaces any existing one, so the sub-tabs always reflect
        // the latest countArray.
        String[] items = new String[menu.length()];

        for (int i = 0; i < menu.length(); i++) {
            items[i] = menu.get(i).toString();
        }

        tabFragment = TabFragment
                .newInstanceWithType(items, 0, items.length, 20);

        if (existingTabFragment == null) {
            transaction.add(R.id.modeltabLayout, tabFragment, TabFragment.class.getName());
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltabLayout, tabFragment, TabFragment.class.getName());
            transaction.commit();
        }
    }

    //fragment
    public void showTopFragment() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment existingTopFragment = manager.findFragmentById(R.id.modeltopLayout);
        // Adds the toolbar on first creation. If a fragment already sits in the container, it is
        // replaced and the transaction goes on the back stack.
        topFragment = ToolbarFragment.newInstance("統購維修", 24);

        if (existingTopFragment == null) {
            transaction.add(R.id.modeltopLayout, topFragment);
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, topFragment);
            transaction.addToBackStack(ToolbarFragment.class.getSimpleName());
            transaction.commit();
        }
    }

    /**
     * Requires companyInfo to be set, which "getinit" does. The request uses the list tab's date
     * range, the selected tab path and the search filter.
     */
    private void loadFixaplyList() {
        JSONObject para = new JSONObject();
        try {
            para.put("mobile", companyInfo.getMobile());
            para.put("company_uuid", companyInfo.getCompanyUuid());
            para.put("case_times", startDate);
            para.put("case_timee", endDate);
            para.put("tab_k", tabPath);
            para.put("searchObj", searchJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The reply arrives as "getFixaplyList".
        PrtyFixApi api = new PrtyFixApi(this);
        api.getFixaplyList(session.getTargetUrlBase(), para, session.getAccessToken());
    }

    private void loadUserData() {
        JSONObject para6 = new JSONObject();
        try {
            // The mobile value is taken from the account's stored mobile. The reply arrives as
            // "getinit".
            para6.put("mobile", accountData.getMobile());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PrtyFixApi api = new PrtyFixApi(this);
        api.getCompanyStaffInit(session.getTargetUrlBase(), para6, session.getAccessToken());
    }

    private void registerDevice() {
        AppServerApi api = new AppServerApi(this);
        JSONObject para = new JSONObject();
        try {
            // Sent to the fixed base URL, while the session's target base goes in as "domain". The
            // token is the account's own, and ostype is always "0".
            para.put("domain", session.getTargetUrlBase());
            para.put("access_token", accountData.getAccessToken());
            para.put("schno", accountData.getSchno());
            para.put("idno", accountData.getIdentity());
            para.put("deviceid", session.getDeviceId());
            para.put("ostype", "0");
            para.put("typeno", session.getDeviceModel());
            para.put("osver", session.getOsVersion());
            para.put("regid", session.getRegId());
            para.put("appid", session.getAppId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        api.insertUserRecord(session.getFixedTargetUrlBase(), para);
    }

    private void sendErrorReport(String report) {
        AppServerApi api = new AppServerApi(this);
        JSONObject para = new JSONObject();
        try {
            para.put("access_token", session.getAccessToken());
            para.put("domain", session.getTargetUrlBase());
            para.put("deviceid", session.getDeviceId());
            para.put("ostype", "0");
            para.put("typeno", session.getDeviceModel());
            para.put("osver", session.getOsVersion());
            para.put("optype", "ALLE");
            para.put("opid", accountData.getIdentityMd5());
            para.put("schno", accountData.getSchno());
            para.put("idno_md5", accountData.getIdentityMd5());
            para.put("errorappid", getPackageName());
            // Each field is cut from the report between two markers, after which the label,
            // newlines and spaces are removed; the model also loses the package-name prefix. The
            // report must contain "Error Model: " before "Error Program: " before "Phone Model: ",
            // and "Version: " before "Package: ". If a marker is missing, indexOf gives -1 and
            // substring throws an unchecked exception that this method does not catch.
            String model = report.substring(report.indexOf("Error Model: "), report.indexOf("Error Program: "));
            para.put("errormodel", model.replace("Error Model: ", "").replace("\n", "").replace(" ", "").replace(getPackageName() + ".", ""));
            String program = report.substring(report.indexOf("Error Program: "), report.indexOf("Phone Model: "));
            para.put("errorprogram", program.replace("Error Program: ", "").replace("\n", "").replace(" ", ""));
            // The message keeps everything from "Stack:" onward, with the end-of-report marker
            // removed.
            String msg = report.substring(report.indexOf("Stack:\n"));
            para.put("errormessage", msg.replace("****  End of current Report ***", ""));
            String version = report.substring(report.indexOf("Version: "), report.indexOf("Package: "));
            para.put("appversion", version.replace("Version: ", "").replace("\n", "").replace(" ", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        api.logAppException(session.getFixedTargetUrlBase(), para);
    }

    //Tab1
    private void loadHomeIndex() { //行動派案
        JSONObject para = new JSONObject();
        try {
            // Requests the home panel's messages and schedule with method "index"; the reply comes
            // back as "selectmessage".
            para.put("method", "index");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        PrtyFixApi api = new PrtyFixApi(this);
        api.selectMessage(session.getTargetUrlBase(), para, session.getAccessToken());
    }

    private void loadSearchResults() { //統購維修統計
        JSONObject para = new JSONObject();
        try {
            // Uses the statistics tab's own date range together with the shared filter; the reply
            // arrives as "getstatistic".
            para.put("sdate", layout3StartDate);
            para.put("edate", layout3EndDate);
            para.put("searchObj", searchJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        PrtyFixApi api = new PrtyFixApi(this);
        api.getStatistic(session.getTargetUrlBase(), para, session.getAccessToken());
    }

    private void loadSearchOptions() {
        JSONObject para = new JSONObject();
        try {
            // Fetches the option lists for the search dialog; the reply arrives as "selectutils"
            // and is kept in optionsJson.
            para.put("method", "search_options");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        PrtyFixApi api = new PrtyFixApi(this);
        api.selectUtils(session.getTargetUrlBase(), para, session.getAccessToken());
    }

    private void setListeners() {
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts the new-case screen with request code 1, so a RESULT_OK return reloads
                // everything from the company list.
                startActivityForResult(new Intent(PrtyfixMain.this, FixaplyNewActivity.class), 1);
            }
        });

        companyChooseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isRapidClick drops repeated taps. The chooser reads companyList, so it requires
                // the "getinit" reply to have arrived.
                if (SchoolApp.getInstance().isRapidClick()) {
                    return;
                }

                String[] items = new String[companyList.length()];

                for (int i = 0; i < companyList.length(); i++) {
                    items[i] = companyList.optJSONObject(i).optString("company_text");
                }

                new AlertDialog.Builder(PrtyfixMain.this)
                        .setCancelable(false)
                        .setTitle("請選擇廠商")
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Choosing a company swaps companyInfo and reloads whichever tab
                                // is visible for the new company.
                                showCompany(companyList.optJSONObject(which));
                                AppLog.log("PrtyfixMain", "切換廠商為：" + companyList.optJSONObject(which).optString("company_text"));
                                onTagSelected(selectedTab);
                                dialog.dismiss();
                            }
                        }).setNegativeButton("取消", null)
                        .show();
            }
        });

        sdateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list-tab buttons pass the list dates and the statistics buttons pass the
                // statistics dates only to preset the picker. Which field receives the chosen date
                // is decided inside the picker by selectedTab.
                showDatePickerDialog(startDate, "s");
            }
        });

        edateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog(endDate, "e");
            }
        });

        layout3StartBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog(layout3StartDate, "s");
            }
        });

        layout3EndBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog(layout3EndDate, "e");
            }
        });

        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchDialog();
            }
        });

        layout3SearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchDialog();
            }
        });
    }

    //showDatetPicker - 案件日期
    private void showDatePickerDialog(String dateStr, final String type) {
        final Calendar calendar = Calendar.getInstance();
        // dateStr is parsed as yyyyMMdd to preset the picker; if parsing fails, the calendar keeps
        // the current date.
        DateFormat format = new SimpleDateFormat("yyyyMMdd");

        try {
            calendar.setTime(format.parse(dateStr));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                String y = String.valueOf(year);
                String m = String.valueOf(month + 1);
                String d = String.valueOf(dayOfMonth);
                // DatePicker months are zero-based, so m is month + 1, zero-padded when month < 9.
                // Example: month 8 and day 5 give m "9", padded to "09", and d "05"; month 9 gives
                // "10" with no padding.
                String dateStr = y + ((month < 9) ? "0" + m : m) + ((dayOfMonth < 10) ? "0" + d : d);

                // The target field is chosen by selectedTab rather than by which button opened the
                // picker. The statistics tab then reloads its statistics; any other tab reloads
                // the list.
                if (type.equals("s")) {
                    if (selectedTab == 1) {
                        startDate = dateStr;
                        sdateText.setText(DateTools.formatWithPattern(startDate, false, "7"));
                    } else if (selectedTab == 2) {
                        layout3StartDate = dateStr;
                        layout3StartText.setText(DateTools.formatWithPattern(layout3StartDate, false, "7"));
                    }
                } else if (type.equals("e")) {
                    if (selectedTab == 1) {
                        endDate = dateStr;
                        edateText.setText(DateTools.formatWithPattern(endDate, false, "7"));
                    } else if (selectedTab == 2) {
                        layout3EndDate = dateStr;
                        layout3EndText.setText(DateTools.formatWithPattern(layout3EndDate, false, "7"));
                    }
                }

                if (selectedTab == 2) {
                    loadSearchResults();
                } else {
                    loadFixaplyList();
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event is handled: it closes the screen through onCancel and is
        // consumed. Key repeats and other keys go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

}
