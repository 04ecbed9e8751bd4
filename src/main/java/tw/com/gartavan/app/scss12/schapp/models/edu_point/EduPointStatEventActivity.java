/*
 * Shows event point statistics: a header with member and point totals, two tabs for ongoing and
 * past events, and a list of events that a keyword search can narrow. On creation the activity
 * sets up the toolbar, the drawer and the lists, then requests status "1" through EduPointService.
 * The answer arrives in onSuccess, and showStatistics then fills the header, rebuilds the tabs
 * with fresh counts and reloads the event lists. Selecting a tab sends a new request. The search
 * dialog filters the loaded events locally. Tapping an event stores it in SchoolApp and opens
 * EduPointStatSchoolActivity.
 */
package tw.com.gartavan.app.scss12.schapp.models.edu_point;

import app.util.DateTools;
import app.util.DensityUtil;

import app.callback.ApiCallback;
import app.model.AccountData;
import app.data.AccountRepository;

import adapter.ClsListAdapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.text.ParseException;
import java.util.ArrayList;

import app.api.EduPointService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.core.TabFragment;
import app.core.TabSelectListener;

import tw.com.gartavan.app.scss12.changhuaschapp.R;

public class EduPointStatEventActivity extends AppCompatActivity
        implements ApiCallback, ActionListener, TabSelectListener {
    /**
     * Keeps only the text after the last dot of the class name, so for this top-level class the
     * log tag is "EduPointStatEventActivity".
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp schoolApp;
    private AccountData accountData;
    private ProgressDialog progressDialog;
    private EventAdapkter eventAdapter;
    private ClsListAdapter navAdapter;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ImageView navCloseButton;
    private RecyclerView navRecyclerView, eventRecyclerView;
    private LinearLayout memberCountLayout;
    private TextView memberCountText, allPointText, usedPointText, unusedPointText;

    private ArrayList<JSONObject> navItemList;
    /**
     * nowEventCount and endEventCount come from the latest statistics response and become the
     * numbers in the two tab labels. selectedIndex comes from the launching intent.
     */
    private int selectedIndex = 0, nowEventCount, endEventCount;

    private final ArrayList<JSONObject> emptyEventList = new ArrayList<>();

    /**
     * Holds the tab chosen last. Each showStatistics call passes it back to the rebuilt
     * TabFragment so the same tab stays selected after reloading.
     */
    private int selectedTab = 0;             /* 紀錄Tab的目前頁數 0:進行中 1:過去的; */

    /**
     * Static accessors let the inner adapter and the anonymous listeners reach private state.
     * getFilteredEvents returns the list object itself, so the adapter always reads whichever list
     * filteredEventList refers to at that moment.
     */
    static ArrayList getFilteredEvents(EduPointStatEventActivity activity) {
        return activity.filteredEventList;
    }

    static DrawerLayout getDrawerLayout(EduPointStatEventActivity activity) {
        return activity.drawerLayout;
    }

    static int getSelectedIndex(EduPointStatEventActivity activity) {
        return activity.selectedIndex;
    }

    /* 套用搜尋條件 */
    static void applySearch(EduPointStatEventActivity activity, String keyword) {
        activity.filterEvents(keyword);
    }

    /**
     * allEventList holds every event from the last response. filteredEventList is what the adapter
     * shows: either a separate list holding the same JSONObjects, or the very same list as
     * allEventList after an empty search.
     */
    private ArrayList<JSONObject> allEventList = new ArrayList<>(), filteredEventList = new ArrayList<>();

    /* 根據關鍵字過濾事件清單 */
    private void filterEvents(String keyword) {
        // An empty keyword points the filtered list back at the full list instead of copying it.
        // Any other keyword builds a new list of events whose "name" or "memo" contains the
        // keyword as a case-sensitive substring. For example, "運動" keeps an event named "校園運動會".
        if ("".equals(keyword)) {
            filteredEventList = allEventList;
        } else {
            filteredEventList = new ArrayList<>();
            for (JSONObject event : allEventList) {
                String title = event.optString("name");
                String description = event.optString("memo");
                if (title.contains(keyword) || description.contains(keyword)) {
                    filteredEventList.add(event);
                }
            }
        }
        // The adapter must be told explicitly, because it only reads the list through
        // getFilteredEvents.
        eventAdapter.notifyDataSetChanged();
    }

    private void initData() {
        schoolApp = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        // Both adapters must exist before initViews attaches them to the RecyclerViews. The
        // request goes out last, so its callback finds the views ready.
        eventAdapter = new EventAdapkter(this);
        navAdapter = new ClsListAdapter(this);
        initTopFragment();
        initViews();
        initCloseButton();
        requestEvents("1");                  /*進入邊時api status給1*/
    }

    private void loadSelectedIndex() {
        Intent intent = getIntent();
        // The "index" extra defaults to 0 when absent. It marks the drawer selection and is
        // forwarded unchanged when an event is opened.
        this.selectedIndex = intent.getIntExtra("index", 0);
        this.navAdapter.setSelectedPosition(this.selectedIndex);
    }

    private void initViews() {
        drawerLayout = findViewById(R.id.drawer_layout);              /* 初始化抽屜選單 */
        navigationView = findViewById(R.id.navigationView);
        // Integer arithmetic: on a 1080-pixel-wide screen the drawer becomes 1080 * 2 / 5 = 432
        // pixels wide.
        navigationView.getLayoutParams().width = schoolApp.getScreenWidth() * 2 / 5;     /* 設定抽屜選單的寬度 */

        navCloseButton = findViewById(R.id.nav_closeBtn);

        navRecyclerView = findViewById(R.id.nav_RecyclerView);             /* 設定RecyclerView */
        navRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        navRecyclerView.setAdapter(navAdapter);

        eventRecyclerView = findViewById(R.id.recyclerView);              /* 設定RecyclerView */
        eventRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        eventRecyclerView.setAdapter(eventAdapter);

        /* Header */
        memberCountLayout = findViewById(R.id.memberCountView);
        memberCountText = findViewById(R.id.memberCountText);
        allPointText = findViewById(R.id.allPointText);
        usedPointText = findViewById(R.id.usedPointText);
        unusedPointText = findViewById(R.id.unusedPointText);
    }

    private void initCloseButton() {
        this.navCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the drawer only when it is open on the END side, which is the side
                // onConfirm opens.
                if (getDrawerLayout(EduPointStatEventActivity.this).isDrawerOpen(Gravity.END)) {
                    getDrawerLayout(EduPointStatEventActivity.this).closeDrawer(Gravity.END);
                }
            }
        });
    }

    /* 顯示統計資料 */
    private void showStatistics(JSONArray data, final JSONObject response) throws JSONException {
        // Dismisses the dialog created by the latest requestEvents call before the UI is filled.
        progressDialog.dismiss();
        // optInt returns 0 for a missing key, so a response without member_count still shows the
        // header row as "0人".
        int memberCount = response.optInt("member_count");
        int allPoint = response.optInt("total_bonus");
        int usedPoint = response.optInt("used_bonus");
        int unusedPoint = response.optInt("remain_bonus");
        this.nowEventCount = response.optInt("now_event_count");
        this.endEventCount = response.optInt("end_event_count");

        // Runs after the two event counts are stored, because buildNavItems reads them into the
        // tab labels.
        showSwitchTab(selectedTab);

        /* Header */
        if (memberCount >= 0) memberCountLayout.setVisibility(View.VISIBLE);
        else memberCountLayout.setVisibility(View.GONE);

        // "%," groups digits with the default locale's separator. In a locale that uses commas,
        // 12345 total_bonus shows as "12,345點".
        String title = String.format("%,d人", memberCount);
        memberCountText.setText(title);
        allPointText.setText(String.format("%,d點", allPoint));
        usedPointText.setText(String.format("%,d點", usedPoint));
        unusedPointText.setText(String.format("%,d點", unusedPoint));

        // Both lists are rebuilt from the response, so a search applied before this reload no
        // longer applies. Every event appears in both lists.
        this.allEventList = new ArrayList<>();                      /* 初始化全部的事件清單 */
        this.filteredEventList = new ArrayList<>();                 /* 初始化過濾後的事件清單 */
        for (int i = 0; i < data.length(); ++i) {
            JSONObject event = data.getJSONObject(i);
            allEventList.add(event);
            filteredEventList.add(event);
        }

        this.eventAdapter.notifyDataSetChanged();
    }

    private JSONArray buildNavItems() {
        /* NavItem */
        this.navItemList = new ArrayList<>();
        JSONArray navItems = new JSONArray();
        // Label example: with now_event_count 3 the first tab reads "進行中的活動(3)".
        String[] navNames = new String[]{
                "進行中的活動" + "(" + this.nowEventCount + ")",
                "過去的活動" + "(" + this.endEventCount + ")"};
        for (int i = 0; i < navNames.length; ++i) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("name", navNames[i]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.navItemList.add(jsonObject);
            navItems.put(jsonObject);
        }
        return navItems;
    }

    private void initTopFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Adds the toolbar the first time. Otherwise it replaces the existing one, so the
        // container never holds two. commitAllowingStateLoss lets the commit run even after the
        // activity's state has been saved, at the cost of losing the change if that state is
        // restored.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout,
                    ToolbarFragment.newInstance("活動積點統計", 402));
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout,
                    ToolbarFragment.newInstance("活動積點統計", 402));
            ft.commitAllowingStateLoss();
        }
    }

    /* 顯示搜尋對話框 */
    private void showSearchDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View convertView = inflater.inflate(R.layout.dialog_edu_point_search_activity, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(convertView);

        TextView customTitle = convertView.findViewById(R.id.customTitle);
        final ImageView closeBtn = convertView.findViewById(R.id.closeBtn);
        final EditText contentEdit = convertView.findViewById(R.id.contentEdit);
        final TextView goBtn = convertView.findViewById(R.id.goBtn);

        customTitle.setText("搜尋活動");

        final AlertDialog dialog = builder.create();
        // A transparent window background lets the inflated layout's own background show. The view
        // is then set again with 24dp left and right insets.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setView(convertView, (int) DensityUtil.dpToPx(24f, this),
                0, (int) DensityUtil.dpToPx(24f, this), 0);

        goBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyword is used exactly as typed, with no trimming. An empty field restores
                // the full list, and a single space keeps only events whose name or memo contains
                // a space.
                String keyword = contentEdit.getText().toString();
                applySearch(EduPointStatEventActivity.this, keyword);
                dialog.dismiss();
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public void onCancel() {
        // Called for the back key through onKeyDown, as well as by whatever triggers this listener
        // callback.
        this.finish();
    }

    @Override
    public void onConfirm() {
        // Opens the drawer on the same END side that the close button checks.
        drawerLayout.openDrawer(Gravity.END);
    }

    @Override
    public void onTabSelected(int position) {
        this.selectedTab = position;
        // Tab positions map to API status values offset by one: tab 0 requests "1", the status
        // used on entry, and tab 1 requests "2".
        requestEvents(String.valueOf(position + 1));
    }

    @Override
    public void onReset2() {
        Log.d(className, "EduPointStatEventActivity.doLauncher");
        // This ActionListener callback opens the keyword search dialog.
        showSearchDialog();
    }

    /* 顯示切換頁面tab */
    public void showSwitchTab(int select) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = fm.findFragmentById(R.id.switchTabLayout);

        // Refills navItemList. Its returned array is not used here; the tabs are read from
        // navItemList.
        buildNavItems();

        String[] tabs = new String[navItemList.size()];
        for (int i = 0; i < navItemList.size(); i++) {
            // Each tab string is the JSON text of its nav item, such as {"name":"過去的活動(2)"}, not
            // the bare label.
            tabs[i] = navItemList.get(i).toString();
        }

        // The visible tab count is capped at 4. With the two items built here it is 2.
        TabFragment tabFragment = TabFragment.newInstanceWithType(tabs, select, tabs.length >= 4 ? 4 : tabs.length, 18);

        /* 初始化 */
        if (fragment == null) {
            // As with the toolbar, the first call adds the fragment and later calls replace it, so
            // every response produces a fresh TabFragment with updated counts.
            ft.add(R.id.switchTabLayout, tabFragment);
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.switchTabLayout, tabFragment);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onFailure(JSONObject jsonObject, String apiName) {
        try {
            this.progressDialog.dismiss();
            String title = this.getString(R.string.unkoown_error);
            if (jsonObject.has("message")) {
                title = jsonObject.getString("message");
            }
            // Keeps only the text after the first colon: "E01:Token expired" becomes "Token
            // expired". With no colon, indexOf gives -1, so substring(0) keeps the whole message.
            title = title.substring(title.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(title)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity registers itself with the app singleton before inflating its layout.
        // initData needs the layout in place because it looks up views.
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.models_edu_point_stat_event);
        initData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event is handled and consumed. Auto-repeated events fall through
        // to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reread on every resume, so the selection follows the intent even after returning from
        // the school activity.
        this.loadSelectedIndex();
    }

    /* 請求事件資料 */
    protected void requestEvents(String status) {
        // A new dialog is created for each request and replaces the field. The success and failure
        // paths dismiss whichever dialog the field holds at that point.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();
        try {
            JSONObject data = new JSONObject();
            data.put("method", "event");
            data.put("status", status);
            // The request goes to the app's base URL with its access token. The outcome returns
            // through this activity's ApiCallback methods, with onSuccess keyed by api name.
            new EduPointService(this).selectStat(schoolApp.getTargetUrlBase(), data, schoolApp.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray data, String apiName, JSONObject response) throws JSONException {
        AppLog.log(className, "ApiName = " + apiName + " para = " + data);
        // Only "select_stat" results are handled. Any other api name is logged and ignored.
        switch (apiName) {
            case "select_stat":
                showStatistics(data, response);
                break;
        }
    }

    /**
     * Binds filtered events to cards. It reads the activity's current filtered list on every count
     * and bind call instead of keeping its own copy.
     */
    class EventAdapkter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;

        public EventAdapkter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return getFilteredEvents(EduPointStatEventActivity.this).size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_edu_point_stat_event_item, parent, false);
            return new TagItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            TagItemViewHolder itemHolder = (TagItemViewHolder) holder;
            final JSONObject event = (JSONObject) getFilteredEvents(EduPointStatEventActivity.this).get(position);
            String title = event.optString("name");
            String startDate = event.optString("sdate");
            String endDate = event.optString("edate");
            // An end date starting with "9999" is shown as "無期限" instead of a formatted date. Both
            // dates use DateTools.formatWithPattern with the same arguments.
            String date = String.format("%s~%s", DateTools.formatWithPattern(startDate, true, "72"), endDate.startsWith("9999") ? "無期限" : DateTools.formatWithPattern(endDate, true, "72"));
            int point = event.optInt("points");
            String content = event.optString("memo");
            String point_role = event.optString("point_role");
            int personCount = event.optInt("event_member");
            int pointCount = event.optInt("event_bonus");

            //List item
            itemHolder.titleText.setText(title);
            try {
                // Expects sdate to begin with eight characters, which are passed as the start of
                // the day count. The "new" badge stays visible while DateTools.daysBetween gives 7
                // or less and is hidden at 8 or more. A ParseException is printed and leaves the
                // badge as it was.
                long distane_day = DateTools.daysBetween(event.optString("sdate").substring(0, 8), DateTools.currentTimestamp(8));        /* 計算新功能日期 */
                if (distane_day > 7)
                    itemHolder.newTagText.setVisibility(View.GONE);
                else
                    itemHolder.newTagText.setVisibility(View.VISIBLE);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            /* API給的point_role資料，所需要顯示的Tag必須包含，名稱是縮寫 */
            if (point_role.equals("")) {            //沒給point_role資料則什麼都沒選取，要把四個Tag都顯示出來
                itemHolder.parTagText.setVisibility(View.VISIBLE);
                itemHolder.stdTagText.setVisibility(View.VISIBLE);
                itemHolder.teaTagText.setVisibility(View.VISIBLE);
                itemHolder.crdTagText.setVisibility(View.VISIBLE);
            } else {
                if (point_role.contains("par"))
                    itemHolder.parTagText.setVisibility(View.VISIBLE);
                else
                    itemHolder.parTagText.setVisibility(View.GONE);

                if (point_role.contains("std"))
                    itemHolder.stdTagText.setVisibility(View.VISIBLE);
                else
                    itemHolder.stdTagText.setVisibility(View.GONE);

                if (point_role.contains("sch"))
                    itemHolder.teaTagText.setVisibility(View.VISIBLE);
                else
                    itemHolder.teaTagText.setVisibility(View.GONE);

                if (point_role.contains("crd"))
                    itemHolder.crdTagText.setVisibility(View.VISIBLE);
                else
                    itemHolder.crdTagText.setVisibility(View.GONE);
            }
            itemHolder.dateText.setText(date);
            itemHolder.pointText.setText(String.valueOf(point));
            itemHolder.contentText.setText(content);
            itemHolder.personCountText.setText(String.valueOf(personCount));
            itemHolder.pointCountText.setText(String.valueOf(pointCount));

            // The listener captures this row's event. The event is stored through
            // SchoolApp.setUserProfile before the school activity starts, and the drawer index
            // travels with the intent.
            itemHolder.cardLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SchoolApp.getInstance().setUserProfile(event);
                    Intent intent = new Intent(EduPointStatEventActivity.this, EduPointStatSchoolActivity.class);
                    intent.putExtra("index", getSelectedIndex(EduPointStatEventActivity.this));
                    startActivity(intent);
                }
            });
        }

        /**
         * Looks up each card's views once, when the holder is created, so binding only sets text
         * and visibility.
         */
        class TagItemViewHolder extends RecyclerView.ViewHolder {
            CardView cardLayout;
            TextView titleText;
            TextView stdTagText, parTagText, teaTagText, crdTagText;
            TextView pointText;
            TextView dateText;
            TextView contentText;
            TextView personCountText;
            TextView pointCountText;
            TextView newTagText;

            TagItemViewHolder(View view) {
                super(view);
                cardLayout = view.findViewById(R.id.layout);
                titleText = view.findViewById(R.id.titleText);
                stdTagText = view.findViewById(R.id.stdTagText);
                parTagText = view.findViewById(R.id.parTagText);
                teaTagText = view.findViewById(R.id.teaTagText);
                crdTagText = view.findViewById(R.id.crdTagText);
                pointText = view.findViewById(R.id.pointText);
                dateText = view.findViewById(R.id.dateText);
                contentText = view.findViewById(R.id.contentText);
                personCountText = view.findViewById(R.id.personCountText);
                pointCountText = view.findViewById(R.id.pointCountText);
                newTagText = view.findViewById(R.id.newTagText);
            }
        }
    }

}
