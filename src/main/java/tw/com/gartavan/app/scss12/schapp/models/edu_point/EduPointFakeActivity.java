/*
 * Shows activity-point statistics: a toolbar fragment, a two-tab strip, four totals and a list of
 * event cards, with a navigation drawer on the end side. Data arrives through the ApiCallback
 * onSuccess. A "select_stat" response fills the totals and the per-tab event counts, and its para
 * array replaces the events list. The inner EventAdapter reads that list straight from the outer
 * field, so it sees each new list once notified. The tab strip is rebuilt from those counts and
 * currentTab. The ActionListener confirm callback opens the drawer, and cancel or the back key
 * finishes the activity.
 */
package tw.com.gartavan.app.scss12.schapp.models.edu_point;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.DateTools;
import app.callback.ApiCallback;
import adapter.ClsListAdapter;
import app.data.AccountRepository;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.TabFragment;
import app.core.TabSelectListener;
import app.core.ToolbarFragment;
import app.model.AccountData;

public class EduPointFakeActivity extends AppCompatActivity
        implements ApiCallback, ActionListener, TabSelectListener {
    /**
     * Simple class name used as the log tag, taken after the last dot of the full name;
     * "a.b.EduPointFakeActivity" becomes "EduPointFakeActivity".
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private final ArrayList<JSONObject> items = new ArrayList<>();
    /**
     * Read from the launching intent's "index" extra on every resume and passed on to the drawer
     * list adapter.
     */
    private int selectedIndex = 0;
    private ProgressDialog progressDialog;
    private SchoolApp appSession;
    private AccountData accountData;

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ImageView closeButton;
    private RecyclerView navRecyclerView;
    private ClsListAdapter navAdapter;

    private TextView memberCountText;
    private TextView totalBonusText;
    private TextView usedBonusText;
    private TextView remainBonusText;

    /**
     * Rebuilt on each buildTabTitles call and then read by setupSwitchTab; it is null until the
     * first build.
     */
    private ArrayList<JSONObject> tabItems;

    /**
     * Filled from the stat response before the tab strip is rebuilt, because the tab titles show
     * these counts.
     */
    private int nowEventCount;
    private int endEventCount;

    /**
     * Shared with EventAdapter, which reads this field for its item count and its bindings.
     * showStat assigns a fresh list, so the adapter must be notified after each assignment.
     */
    private ArrayList<JSONObject> events = new ArrayList<>();

    private int currentTab = 0; //0: 進行中, 1: 過去的
    private EventAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.models_edu_point_fake);
        initComponents();
    }

    private void initComponents() {
        appSession = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();

        // Both adapters must exist before bindViews, which attaches them to their RecyclerViews.
        adapter = new EventAdapter(this);
        navAdapter = new ClsListAdapter(this);

        setupTopFragment();
        bindViews();
        setupCloseButton();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Running this on every resume, not only in onCreate, makes the drawer selection follow
        // the current intent; a missing extra selects index 0.
        applyIntentIndex();
    }

    private void applyIntentIndex() {
        selectedIndex = getIntent().getIntExtra("index", 0);
        navAdapter.setSelectedIndex(selectedIndex);
    }

    private void bindViews() {
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.navigationView);
        // The drawer width is derived from the screen width: a width of 100 px gives 40 px.
        navigationView.getLayoutParams().width = appSession.getScreenWidth() * 2 / 5;
        closeButton = findViewById(R.id.nav_closeBtn);
        navRecyclerView = findViewById(R.id.nav_RecyclerView);
        navRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        navRecyclerView.setAdapter(navAdapter);
        memberCountText = findViewById(R.id.memberCountText);
        totalBonusText = findViewById(R.id.allPointText);
        usedBonusText = findViewById(R.id.usedPointText);
        remainBonusText = findViewById(R.id.unusedPointText);
        RecyclerView eventRecyclerView = findViewById(R.id.eventRecyclerView);
        eventRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        eventRecyclerView.setAdapter(adapter);
    }

    private void setupCloseButton() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing only when the end drawer is open leaves a closed drawer untouched.
                if (drawerLayout.isDrawerOpen(Gravity.END))
                    drawerLayout.closeDrawer(Gravity.END);
            }
        });
    }

    /**
     * Handles a "select_stat" result: the response object holds the totals and counts, and para
     * holds one JSON object per event.
     */
    private void showStat(JSONArray para, JSONObject response) throws JSONException {
        if (progressDialog != null)
            progressDialog.dismiss();

        // optInt yields 0 for a missing or non-numeric key, so absent totals show as zero.
        final int memberCount = response.optInt("member_count");
        final int totalBonus = response.optInt("total_bonus");
        final int usedBonus = response.optInt("used_bonus");
        final int remainBonus = response.optInt("remain_bonus");

        nowEventCount = response.optInt("now_event_count");
        endEventCount = response.optInt("end_event_count");

        // Passing currentTab keeps the tab the user last picked selected after the strip is
        // rebuilt with the new counts.
        setupSwitchTab(currentTab);

        // %,d groups thousands with the default locale's separator; in a locale that uses commas,
        // 1234 shows as "1,234" plus the suffix.
        memberCountText.setText(String.format("%,d人", memberCount));
        totalBonusText.setText(String.format("%,d點", totalBonus));
        usedBonusText.setText(String.format("%,d點", usedBonus));
        remainBonusText.setText(String.format("%,d點", remainBonus));

        events = new ArrayList<>();

        // An element that is not a JSON object makes getJSONObject throw JSONException, which
        // leaves through onSuccess. The totals are already shown by then, and the old list stays
        // visible.
        for (int i = 0; i < para.length(); i++) {
            JSONObject event = para.getJSONObject(i);
            events.add(event);
        }

        // A full refresh is needed because the whole list object was replaced, not edited.
        adapter.notifyDataSetChanged();
    }

    /**
     * Fills tabItems as a side effect, which setupSwitchTab depends on; it ignores the returned
     * array. With counts 3 and 5 the titles end in "(3)" and "(5)".
     */
    private JSONArray buildTabTitles() {
        tabItems = new ArrayList<>();
        JSONArray returnArray = new JSONArray();

        String[] titles = new String[]{"進行中的活動(" + nowEventCount + ")", "過去的活動(" + endEventCount + ")"};

        for (int i = 0; i < titles.length; i++) {
            JSONObject temp = new JSONObject();
            try {
                temp.put("name", titles[i]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            tabItems.add(temp);
            returnArray.put(temp);
        }
        return returnArray;
    }

    // 設置頂部工具列 Fragment
    private void setupTopFragment() {
        // 取得 FragmentManager 及 FragmentTransaction
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // 判斷 modeltopLayout 是否已有 Fragment
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            ToolbarFragment toolBarFragment =
                    ToolbarFragment.newInstance("活動積點統計", 401); // 建立 Fragment
            // 動態加入 modeltopLayout 進 Layout 中
            fragmentTransaction.add(R.id.modeltopLayout, toolBarFragment);
            fragmentTransaction.commitAllowingStateLoss(); // 確定並提交
        } else {
            // When a toolbar already occupies the container, for example one restored after
            // recreation, it is swapped for a fresh instance rather than kept.
            ToolbarFragment toolBarFragment =
                    ToolbarFragment.newInstance("活動積點統計", 401);

            fragmentTransaction.replace(R.id.modeltopLayout, toolBarFragment);
            // commitAllowingStateLoss lets the commit go through even after the state has been
            // saved, at the cost of the change possibly not being restored.
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject response) throws JSONException {
        AppLog.debug(className, "ApiName = " + apiName + " para = " + para);
        // Other API names are logged above but otherwise ignored.
        switch (apiName) {
            case "select_stat":
                showStat(para, response);
                break;
        }
    }

    @Override
    public void onReset2() {

    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onConfirm() {
        drawerLayout.openDrawer(Gravity.END);
    }

    @Override
    public void onTabSelected(int index) {
        currentTab = index;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of a held back key is routed to onCancel and consumed. Repeats and
        // other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void setupSwitchTab(int switchIndex) {
        FragmentManager fragmentManager = getSupportFragmentManager();                 //取得FragmentManager
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();  //以及FragmentTransaction

        // Looked up before the new fragment is built, to choose between add and replace below.
        Fragment container = fragmentManager.findFragmentById(R.id.switchTabLayout);

        buildTabTitles();
        // Each tab is passed as its JSON text, such as {"name":"..."}, because TabFragment takes
        // strings.
        String[] itemStringify = new String[tabItems.size()];
        for (int i = 0; i < tabItems.size(); i++) {
            itemStringify[i] = tabItems.get(i).toString();
        }

        // At most four tabs are laid out at once; with the two titles built here the count stays
        // 2.
        int tabItemCount = itemStringify.length;
        if (tabItemCount >= 4)
            tabItemCount = 4;

        TabFragment tabFragment = TabFragment.newInstanceWithType
                (itemStringify, switchIndex, tabItemCount, 18);

        if (container == null) {
            fragmentTransaction.add(R.id.switchTabLayout, tabFragment);  //動態加入switchTabLayout進Layout
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.replace(R.id.switchTabLayout, tabFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onFailure(JSONObject para, String apiName) {
        // Any exception in this block, including one from dismiss or from reading the message, is
        // printed at the bottom, and no alert is shown.
        try {
            progressDialog.dismiss();
            String message;
            if (para.has("message"))
                message = para.getString("message");
            else
                message = getString(R.string.unkoown_error);
            // Keeps the text after the first colon: "E01:Timeout" becomes "Timeout". With no
            // colon, indexOf gives -1, so the whole message is kept.
            message = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the views of one event card, looked up once per inflated item so that binding does not
     * search the view tree again.
     */
    class EventViewHolder extends RecyclerView.ViewHolder {
        CardView cardLayout;
        TextView titleText;
        TextView stdTagText;
        TextView parTagText;
        TextView teaTagText;
        TextView crdTagText;
        TextView pointText;
        TextView dateText;
        TextView contentText;
        TextView personCountText;
        TextView pointCountText;
        TextView newTagText;

        EventViewHolder(View view) {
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

    /**
     * Has no list of its own; every call reads the enclosing activity's current events field.
     */
    class EventAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;

        public EventAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return events.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // attachToRoot is false because RecyclerView attaches the item view itself; viewGroup
            // is passed only so the layout parameters resolve.
            View view = inflater.inflate(R.layout.models_edu_point_stat_event_item, viewGroup, false);
            return new EventViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            EventViewHolder eventHolder = (EventViewHolder) holder;
            JSONObject eventObject = events.get(position);
            String title = eventObject.optString("name");
            String sDate = eventObject.optString("sdate");
            String eDate = eventObject.optString("edate");
            // Shows start and end as "start~end", both formatted with the same DateTools pattern.
            String dateString = String.format("%s~%s", DateTools.formatWithPattern(sDate, true, "72"),
                    DateTools.formatWithPattern(eDate, true, "72"));
            // Missing numeric fields bind as 0 and missing strings as empty text.
            int point = eventObject.optInt("points");
            String content = eventObject.optString("memo");
            String memberRange = eventObject.optString("point_role");
            int claimPersonCount = eventObject.optInt("event_member");
            int claimPointCount = eventObject.optInt("event_bonus");

            eventHolder.titleText.setText(title);

            try {
                // Compares the first eight characters of the start date with an eight-character
                // current timestamp. A gap of more than seven days hides the new tag, and seven or
                // fewer shows it. sDate needs at least eight characters, because a shorter one
                // throws StringIndexOutOfBoundsException, which this catch does not handle.
                if (DateTools.daysBetween(sDate.substring(0, 8), DateTools.currentTimestamp(8)) > 7)
                    eventHolder.newTagText.setVisibility(View.GONE);
                else
                    eventHolder.newTagText.setVisibility(View.VISIBLE);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // An empty point_role shows all four audience tags. Otherwise each tag depends on a
            // substring match: "std,par" shows the std and par tags and hides the other two.
            if (memberRange.equals("")) {
                eventHolder.parTagText.setVisibility(View.VISIBLE);
                eventHolder.stdTagText.setVisibility(View.VISIBLE);
                eventHolder.teaTagText.setVisibility(View.VISIBLE);
                eventHolder.crdTagText.setVisibility(View.VISIBLE);
            } else {
                // Every branch sets visibility explicitly, so a recycled holder never keeps the
                // tags of its previous event.
                if (memberRange.contains("par"))
                    eventHolder.parTagText.setVisibility(View.VISIBLE);
                else
                    eventHolder.parTagText.setVisibility(View.GONE);

                if (memberRange.contains("std"))
                    eventHolder.stdTagText.setVisibility(View.VISIBLE);
                else
                    eventHolder.stdTagText.setVisibility(View.GONE);

                // The teaTagText tag is keyed on "sch" in the role string.
                if (memberRange.contains("sch"))
                    eventHolder.teaTagText.setVisibility(View.VISIBLE);
                else
                    eventHolder.teaTagText.setVisibility(View.GONE);

                if (memberRange.contains("crd"))
                    eventHolder.crdTagText.setVisibility(View.VISIBLE);
                else
                    eventHolder.crdTagText.setVisibility(View.GONE);
            }
            // The counts are converted with String.valueOf, because setText with a bare int would
            // be read as a string resource id.
            eventHolder.dateText.setText(dateString);
            eventHolder.pointText.setText(String.valueOf(point));
            eventHolder.contentText.setText(content);
            eventHolder.personCountText.setText(String.valueOf(claimPersonCount));
            eventHolder.pointCountText.setText(String.valueOf(claimPointCount));
            eventHolder.cardLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
        }
    }
}
