/*
 * Shows the details of a single points event in Android text views, and keeps an end-side
 * navigation drawer next to them. onCreate registers the activity and calls initPage, which reads
 * the event JSON from the SchoolApp singleton, attaches the toolbar fragment, finds the views and
 * wires the drawer close button. It then formats each event field into display text. onResume
 * re-reads the "index" intent extra so the drawer list highlights the right entry. The ApiCallback
 * failure path shows an error dialog, and a back press or onCancel finishes the activity.
 */
package tw.com.gartavan.app.scss12.schapp.models.edu_point;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.TabSelectListener;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;

import adapter.ClsListAdapter;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;

public class EduPointEventDetailActivity extends AppCompatActivity implements ApiCallback, ActionListener, TabSelectListener {
    /**
     * Takes the text after the last dot of the fully qualified class name, which is the simple
     * class name, and uses it as the log tag.
     */
    private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    private SchoolApp schoolApp;
    private AccountData accountData;
    private ProgressDialog progressDialog;

    private final ArrayList<JSONObject> eventList = new ArrayList<>();

    /**
     * Holds the "index" intent extra, defaulting to 0, and is refreshed on every resume.
     */
    private int selectedIndex = 0;

    /**
     * Starts as an empty object so optString/optInt calls return defaults if no data arrives.
     * loadEventInfo replaces it before bindEventInfo runs.
     */
    private JSONObject eventInfo = new JSONObject();

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ClsListAdapter navAdapter;
    private ImageView closeButton;
    private RecyclerView navRecycler;

    private TextView codeNameText;
    private TextView eventNameText;
    private TextView eventMemoText;
    private TextView eventDateText;
    private TextView roleText;
    private TextView pointText;
    private TextView multiText;
    private TextView freqText;
    private TextView limitText;
    private TextView deadlineText;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers with the shared SchoolApp before inflating the layout.
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.models_edu_point_event_detail);

        initPage();

    }

    @Override
    public void onSuccess(JSONArray result, String serviceName, JSONObject logData) {
        // Success results are only logged, and nothing on screen changes here.
        AppLog.log(className, "ApiName = " + serviceName + " para = " + result);
    }

    @Override
    public void onFailure(JSONObject result, String serviceName) {
        try {
            // Dismissing a dialog that is not showing is harmless, so this runs even though this
            // activity never shows it.
            progressDialog.dismiss();
            String errorString = (result.has("message")) ? result.getString("message") : getString(R.string.unkoown_error);
            // Keeps the text after the first colon. "E01:Bad token" becomes "Bad token", and a
            // message with no colon stays whole because indexOf gives -1 and the substring starts
            // at 0.
            errorString = errorString.substring(errorString.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(errorString)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            // Any failure while building the error dialog is only printed, so the activity stays
            // open with no message.
            e.printStackTrace();
        }
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onReset2() {

    }

    @Override
    public void onConfirm() {
        // ActionListener confirm opens the drawer from the end side. setupDrawerToggle's close
        // button is the matching way to close it.
        drawerLayout.openDrawer(GravityCompat.END);
    }

    @Override
    public void onTabSelected(int position) {

    }

    private void initPage() {
        // The order matters: the data must be loaded and the views found before bindEventInfo
        // writes text into them, and closeButton must exist before setupDrawerToggle wires it.
        schoolApp = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();

        navAdapter = new ClsListAdapter(this);


        // The dialog is created but never shown on this page. It exists so onFailure has an object
        // to dismiss.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");

        loadEventInfo();
        setupTopFragment();
        findViews();
        setupDrawerToggle();

        bindEventInfo();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The index is read on every resume, not only in onCreate, so the drawer highlight follows
        // the current intent.
        loadSelectedIndex();
    }

    private void loadSelectedIndex() {
        selectedIndex = getIntent().getIntExtra("index", 0);
        // Passes the index to the drawer adapter so that list can mark the selected entry.
        navAdapter.setSelectedIndex(selectedIndex);
    }

    private void loadEventInfo() {
        // The event fields are read from the object that SchoolApp returns as the user profile.
        // Fields it lacks show as empty text or 0.
        eventInfo = schoolApp.getUserProfile();
    }

    private void bindEventInfo() {
        String codeMemo = eventInfo.optString("code_memo");
        String name = eventInfo.optString("name");
        String memo = eventInfo.optString("memo");

        String sdate = eventInfo.optString("sdate");
        String edate = eventInfo.optString("edate");

        // Formats both ends of the event period with pattern "72" and joins them into two lines: a
        // start line, then an end line.
        String eventDateString = String.format("%s 起，\n至 %s止", DateTools.formatWithPattern(sdate, true, "72"), DateTools.formatWithPattern(edate, true, "72"));

        String point_role = eventInfo.optString("point_role");
        // point_role is a comma list of role codes. Each known code becomes a Chinese role label
        // joined by "、", and unknown codes are skipped.
        String[] roleValues = point_role.split(",");
        String roleString = "";

        // Example: "std,par" builds "、學生" and then "、學生、家長". The leading separator is removed
        // below, giving "學生、家長".
        for (String role : roleValues) {
            switch (role) {
                case "std":
                    roleString = roleString.concat("、").concat("學生");
                    break;
                case "par":
                    roleString = roleString.concat("、").concat("家長");
                    break;
                case "sch":
                    roleString = roleString.concat("、").concat("教師");
                    break;
                case "crd":
                    roleString = roleString.concat("、").concat("民眾");
                    break;
            }
        }
        // Each append puts "、" in front of the label, so only the first separator needs stripping.
        // "、" is not a regex metacharacter, so replaceFirst matches it literally.
        if (roleString.startsWith("、")) {
            roleString = roleString.replaceFirst("、", "");
        }
        // An empty point_role splits to a single "" that matches no case, so all four role labels
        // are listed instead.
        if (point_role.equals("")) {
            roleString = "學生、家長、教師、民眾";
        }

        // A missing "points" field gives 0, so the text reads "0點/次".
        String pointString = String.format("%d點/次", eventInfo.optInt("points"));

        String is_multi = eventInfo.optString("is_multi");
        String multiString = is_multi.equals("1") ? "是" : "否";

        String multi_freq = eventInfo.optString("multi_freq");
        String freqString;
        // Only when is_multi is "1" is multi_freq read as "days,count". For example, "7,3" becomes
        // "7天3次". Any other value shows that the event cannot repeat.
        if (is_multi.equals("1")) {
            String[] freqValues = multi_freq.split(",");
            freqString = String.format("%s天%s次", freqValues[0], freqValues[1]);
        } else {
            freqString = "不可重複";
        }

        int point_limited = eventInfo.optInt("point_limited");
        String limitString = String.format("%d點", point_limited);
        // A limit of 0 is shown as unlimited places. Any other value, such as 50, is shown as
        // "50點".
        limitString = point_limited == 0 ? "不限名額" : limitString;

        String deadlineString = eventInfo.optString("point_deadline");
        // The deadline uses pattern "7", unlike the "72" used for the event period.
        deadlineString = DateTools.formatWithPattern(deadlineString, true, "7");

        codeNameText.setText(codeMemo);
        eventNameText.setText(name);
        eventMemoText.setText(memo);
        eventDateText.setText(eventDateString);
        roleText.setText(roleString);
        pointText.setText(pointString);
        multiText.setText(multiString);
        freqText.setText(freqString);
        limitText.setText(limitString);
        deadlineText.setText(deadlineString);
    }

    private void findViews() {
        drawerLayout = findViewById(R.id.drawer_layout);

        navigationView = findViewById(R.id.navigationView);
        // The drawer width is two fifths of the value returned by getScreenWidth.
        navigationView.getLayoutParams().width = schoolApp.getScreenWidth() * 2 / 5;
        closeButton = findViewById(R.id.nav_closeBtn);

        navRecycler = findViewById(R.id.nav_RecyclerView);
        // The drawer list needs a layout manager before it can show any rows.
        navRecycler.setLayoutManager(new LinearLayoutManager(this));
        navRecycler.setAdapter(navAdapter);

        codeNameText = findViewById(R.id.codeNameText);
        eventNameText = findViewById(R.id.eventNameText);
        eventMemoText = findViewById(R.id.eventMemoText);
        eventDateText = findViewById(R.id.eventDateText);
        roleText = findViewById(R.id.roleText);
        pointText = findViewById(R.id.pointText);
        multiText = findViewById(R.id.multiText);
        freqText = findViewById(R.id.freqText);
        limitText = findViewById(R.id.limitText);
        deadlineText = findViewById(R.id.deadlineText);
    }

    private void setupDrawerToggle() {
        // The button only closes the drawer; if the drawer is already closed, a click does
        // nothing.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
                    drawerLayout.closeDrawer(GravityCompat.END);
                }
            }
        });

    }

    private void setupTopFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Adds the toolbar fragment when the container is empty and replaces it when one is
        // already there, for example after a recreation. commitAllowingStateLoss lets the commit
        // go through even after state has been saved.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance("活動積點統計", 401));
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("活動積點統計", 401));
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event is handled: it finishes the activity and returns true to
        // consume the key. Repeat events from a held key go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            onCancel();  // 執行上一頁
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
