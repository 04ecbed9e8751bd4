/*
 * Runs the home screen after login: it loads the stored account, sends a chain of server requests
 * and turns the replies into tabs, hot-key buttons, a module grid, summary cards, banners and an
 * iBeacon sign-in card. Every request takes this activity as its callback, so replies return
 * through onSuccess and onFailure, routed by apiName. The getProgram reply (applyPrograms) fills
 * the session's program and method maps and asks for module rights; that reply (applyProgramAuth)
 * fills ModuleAuthStore, sets dataReady and draws the grid and badges. A notification is acted on
 * only once both the base-data and rights replies have arrived.
 */
package tw.com.gartavan.app.scss12.schapp.homepage;

import app.util.DateTools;
import app.util.DensityUtil;
import app.util.DialogHelper;
import app.util.RemoteAccessTokenCache;

import app.api.AnnPushApi;
import app.api.AnnounceApi;
import app.api.AppMessageApi;
import app.api.AppProgramApi;
import app.api.AppServerApi;
import app.api.AppServiceApi;
import app.api.EduPointService;
import app.api.LeaveAgentApi;
import app.api.StdBasicApi;

import beacon.Beacon;
import beacon.BeaconScanner;
import beacon.BeaconSignal;

import app.base.NetworkStatusActivity;
import app.base.ScreenSaveUtil;

import app.callback.ApiCallback;

import app.channel.AppChannelFragment;

import app.core.ActionListener;
import app.core.AppLog;
import app.core.AutoDismissProgressDialog;
import app.core.ItemUpdateListener;
import app.core.KeyInputListener;
import app.core.MenuFragment;
import app.core.SchoolApp;
import app.core.TabFragment;
import app.core.TabSelectListener;
import app.core.TagSelectListener;
import app.core.ToolbarFragment;

import app.data.AccountRepository;
import app.data.AnnounceStore;
import app.data.CourseCache;
import app.data.DeptStore;
import app.data.ModuleAuthStore;
import app.data.PositionStore;
import app.data.SemesterCache;
import app.data.StudentStore;
import app.data.TeacherCache;
import app.data.UserCountCache;
import app.data.UserRoleCache;

import app.ems.schedule.EmsWidget;

import home.HomePageCallback;

import app.model.AccountData;
import app.model.AppPushConfig;
import app.model.BaseClassInfo;
import app.model.SchoolInfo;
import app.model.StudentInfo;

import app.qualatro.QualaTroRouter;

import app.statistics.BigDataFragment;
import app.statistics.StatisticFragment;

import schoolsearch.SchoolSearchFragment;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.makeramen.roundedimageview.RoundedImageView;
import com.youth.banner.Banner;
import com.youth.banner.adapter.BannerAdapter;
import com.youth.banner.indicator.CircleIndicator;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import pl.droidsonroids.gif.GifImageView;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.account.AccountRoleActivity;
import tw.com.gartavan.app.scss12.schapp.account.AgencyService;
import tw.com.gartavan.app.scss12.schapp.account.FullAnnounceActivity;
import tw.com.gartavan.app.scss12.schapp.account.QrcodeCheckActivity;
import tw.com.gartavan.app.scss12.schapp.account.RoleUtils;
import tw.com.gartavan.app.scss12.schapp.account.newtaipei.AccountLoginNewActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.guide.GuideActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.setting.SettingActivity;
import tw.com.gartavan.app.scss12.schapp.models.absent.BLESignActivity;
import tw.com.gartavan.app.scss12.schapp.models.absent.StdLeaveApplyActivity;
import tw.com.gartavan.app.scss12.schapp.models.absent.StdLeaveSelectClsStdActivity;
import tw.com.gartavan.app.scss12.schapp.models.ems.EmsSchMainActivity;
import tw.com.gartavan.app.scss12.schapp.models.ems.EmsService;
import tw.com.gartavan.app.scss12.schapp.models.guard.GuardAddVisitorRest;
import tw.com.gartavan.app.scss12.schapp.models.leave_agent.LeaveAgentApply;
import tw.com.gartavan.app.scss12.schapp.models.leave_agent_new.NewLeaveAgentActivity;
import tw.com.gartavan.app.scss12.schapp.models.leave_agent_new.NewLeavePunch;
import tw.com.gartavan.app.scss12.schapp.models.maintain.MaintainActivity;
import tw.com.gartavan.app.scss12.schapp.models.qualatro.QualaTroDetailActivity;
import tw.com.gartavan.app.scss12.schapp.models.pickup.PickupStdInfo;
import tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.PSRegActivity;
import tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.StdInfoActivity;
import tw.com.gartavan.app.scss12.schapp.screen_save.ScreenSaveService;
import tw.com.gartavan.app.scss12.schapp.screen_save.ScreenSaveSettingActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.FullScreenPicDialog;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;
import tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader;

/**
 * Implements the listener interfaces that its fragments, adapters and API helpers call back into.
 * onSuccess and onFailure are the single entry points for every server reply and switch on
 * apiName, so a new request needs a matching case there.
 */
public class HomePageNewActivity extends NetworkStatusActivity implements ApiCallback,
        TabSelectListener, ActionListener,
        HomePageCallback, TagSelectListener,
        KeyInputListener, ItemUpdateListener {

    /**
     * Set to true when the getAbsent0, getAbsent1 or getAbsent2 reply carries a non-empty abstime
     * in its first row. They are static, so they outlive this instance, and nothing here sets them
     * back to false.
     */
    public static boolean absent0Loaded;
    public static boolean absent1Loaded;
    public static boolean absent2Loaded;
    /**
     * Both flags are only ever set to true, inside buildMenuItems: isTestSchool when a teacher's
     * school number has 999 at positions 2 to 4, and hasSchoolRecord when AccountRepository
     * reports a record for a teacher at any other school.
     */
    public static boolean hasSchoolRecord;
    public static boolean isTestSchool;

    /**
     * Assigned first thing in onCreate, so it refers to the most recently created home screen.
     */
    public static HomePageNewActivity currentInstance;
    /**
     * Shown by loadBaseData and dismissed by the App_info_reflash case in either onSuccess or
     * onFailure.
     */
    private ProgressDialog initDialog;
    private SchoolApp session;

    /**
     * Turns list replies into card rows (parseList), stores per-school lists (saveLists) and sends
     * per-module refresh requests (dispatchRefresh), whose replies come back to onSuccess.
     */
    private HomePageLoader homePageLoader;

    private AccountData currentUser;
    private AlleTextView noDataText;
    private AlleTextView noModelDataText;
    private AlertDialog roleDialog;

    private AppChannelFragment educationFragment;
    private SchoolSearchFragment searchFragment;
    private StatisticFragment statisticFragment;
    private BigDataFragment bigDataFragment;
    private ToolbarFragment topFragment;
    private MenuFragment menuFragment;
    private TabFragment tabFragment;
    /**
     * Blocks a second launch while one is in flight. A grid tap sets it. It is cleared when the
     * launched screen returns (request codes 102 and 104), or when the SSO, link or account-status
     * reply or failure arrives. While it stays true, grid taps are ignored.
     */
    private boolean navigating;
    private JSONArray cardList;
    ProgramGridAdapter programGridAdapter;
    public DrawerLayout drawerLayout;
    private LinearLayout hotKeyLayout, userDataLayout, guestLayout,
            modelLayout, mainLayout;
    private RelativeLayout userLayout;
    private RecyclerView recyclerView, modelGrid;
    private NestedScrollView scrollView;
    private Banner banner;
    private AlleTextView nameText, roleText, posNameText, dayText, gotoRegisterText;
    private ImageView bannerImage;
    private RoundedImageView picView;
    private FrameLayout container;

    private final int defaultLimit = 100;
    /**
     * Card settings keyed by prog_name_en, plus the alias keys added in loadCardConfig.
     * refreshCards reads each card's order from it, and updateBadges refreshes only modules that
     * have a key here.
     */
    private HashMap<String, JSONObject> cardMap = new HashMap<>();

    /**
     * Class name after the last dot, used as the log tag; for a.b.HomePageNewActivity it is
     * HomePageNewActivity.
     */
    private final String simpleName = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private HomePageRecyclerViewAdapter recyclerViewAdapter;
    /**
     * Parsed rows per card key, filled by list replies in onSuccess. refreshCards makes one card
     * per entry, and onActivityResult with request code 912 empties the map.
     */
    private HashMap<String, JSONArray> listMap = new HashMap<>();
    /**
     * Double-back-to-exit state: the first key press sets it and backTimer clears it after 2000
     * ms, so a second press inside that window closes the app.
     */
    private Boolean backPressed = Boolean.FALSE;
    private final Timer backTimer = new Timer();

    private ArrayList<JSONObject> cardItems = new ArrayList<>();
    List<JSONObject> menuItems = new ArrayList<>();

    /**
     * Index into menuItems of the selected tab. onResume refreshes badges and the date only while
     * it is 0, and setupTabs passes it so that a rebuilt tab bar keeps the selection.
     */
    private int currentTab = 0;
    private ConstraintLayout rootLayout;
    /**
     * Role rows for the role dialog. switchToRole looks rows up by index, so the index must come
     * from the list the caller built. showRoleDialog, handleNotificationIntent and
     * applyAccountRoles each replace the list.
     */
    private List<JSONObject> roleList = new ArrayList<>();
    private AdBannerAdapter adAdapter;
    private String ssoSecret;
    /**
     * schoolDataLoaded is set by the App_info_reflash reply and programAuthLoaded by the
     * getProgauth_web reply. handleNotificationIntent runs when the second of the two arrives, in
     * whichever order they come.
     */
    private boolean schoolDataLoaded;
    private boolean programAuthLoaded;
    /**
     * Set at the end of applyProgramAuth. updateBadges does nothing until then, because the module
     * rights it walks are filled only by that method.
     */
    private boolean dataReady = false;
    private AutoDismissProgressDialog loadingDialog;
    /**
     * Version title and text from the getServerAnnounce reply, shown again by the drawer's about
     * and setting items.
     */
    private String versionTitle;
    private String versionContent;
    /**
     * Created by startBeaconRanging only when location, bluetooth and BLE are all available.
     * onPause and onResume stop and restart it when it exists.
     */
    BeaconScanner beaconScanner;
    ImageView ibeaconTitleImage;
    GifImageView ibeaconGif;
    ConstraintLayout ibeaconLayout;
    AlleTextView ibeaconLocationText;
    List<JSONObject> gridItems = new ArrayList<>();
    CardView ibeaconCard, ibeaconBtnCard;
    /**
     * Beacon preconditions: locationGranted and bluetoothOn come from checkBluetoothPermission and
     * the permission results; bleSupported comes from the device feature check.
     */
    boolean locationGranted;
    boolean bluetoothOn;
    boolean bleSupported;
    /**
     * Last getBeacon reply, kept so the permission-result handler can start ranging after the user
     * grants access.
     */
    JSONArray beaconArray = new JSONArray();
    private final ArrayList<JSONObject> pendingItems = new ArrayList<>();
    /**
     * Used as a set of program names the current role may use; the values are empty strings.
     * applyPrograms fills it, requestProgramAuth sends its keys as special_programs, and
     * applyProgramAuth checks rights against it.
     */
    HashMap<String, String> programFilter = new HashMap<>();
    private boolean ibeaconCardShown = false;
    private boolean beaconInitDone = false;
    private JSONArray bannerData = new JSONArray();
    private final int defaultPageSize = 50;
    /**
     * Counts replies, success or failure, to the two logout calls; reaching 2 triggers
     * resetAppState.
     */
    private int tokenUpdateCount = 0;
    /**
     * Unread count from the getSubscribe reply, copied into the education tab's unread_count each
     * time buildMenuItems runs.
     */
    private int unreadCount = 0;
    boolean specialYearFlag = false;
    /**
     * Launch counts per prog_name_en. They are seeded from the getAppmodulelog reply and raised by
     * onProgramClick, and refreshGrid sorts the grid by them.
     */
    private final HashMap<String, Integer> clickCounts = new HashMap<>();
    /**
     * Lets a failed getProgram request be retried once against another server before startup
     * continues with an empty program list.
     */
    private boolean firstLaunch = true;
    /**
     * Link of the banner item that started a QR-code SSO request; openQrcodeSso appends the
     * returned uuid to it.
     */
    String ssoBaseUrl = "";
    /**
     * Config of the strongest in-range beacon chosen by updateBeaconStatus, or null. A tap on the
     * card passes it to BLESignActivity.
     */
    JSONObject maxBeacon = null;

    /**
     * Counts checkBluetoothPermission calls. From the fourth call on it returns at once, which
     * ends the cycle of permission results and re-checks.
     */
    int permissionRetries = 0;

    /**
     * All three maps are keyed uuid_major_minor and built in startBeaconRanging. beaconKeys keeps
     * the configured order for updateBeaconStatus to walk.
     */
    Map<String, Boolean> beaconState = new HashMap<>();
    Map<String, JSONObject> beaconData = new HashMap<>();
    Map<String, Integer> beaconRssi = new HashMap<>();
    List<String> beaconKeys = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentInstance = this;
        // When the restored state holds this key, the task is finished and removed and nothing
        // else in onCreate runs, so every field set by initApp stays unset.
        if (savedInstanceState != null && savedInstanceState.get("com.google.app_measurement.screen_service") != null) {
            finishAndRemoveTask();
            return;
        }
        SchoolApp.getInstance().addActivity(this);
        setContentView(R.layout.homepage_main_new);
        // initApp may return early when no account is stored. Everything after it here still runs,
        // so the rating and screen-saver prompts do not depend on an account.
        initApp();

        // The rating prompt is offered only under the three package names tested;
        // showScoreRatingDialog itself decides whether to show it.
        if (getPackageName().equals("tw.com.ischool.ntpc") || getPackageName().equals("tw.com.gartavan.app.scss12.schapp") || getPackageName().equals("tw.com.gartavan.app.scss12.schteaapp")) {
            showScoreRatingDialog();
        }

        // The flag is cleared before the dialog is built, so the offer to resume the screen saver
        // appears once even if the user dismisses it.
        if (ScreenSaveUtil.isScreenSaveNotificationEnabled(this)) {
            ScreenSaveUtil.setScreenSaveNotificationEnabled(this, false);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("您在先前使用過螢幕保護功能，是否續用？")
                    .setCancelable(true)
                    .setPositiveButton("前往設定",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(HomePageNewActivity.this, ScreenSaveSettingActivity.class));
                                }
                            }).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scanning is stopped while the screen is hidden and restarted in onResume; any error from
        // the scanner is ignored.
        try {
            if (beaconScanner != null) {
                beaconScanner.stopScan();
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        // If initApp returned early without an account, the rest of onResume is skipped.
        if (currentUser == null) {
            super.onResume();
            return;
        }
        AppLog.d(simpleName, "countryid = " + currentUser.getCountry());
        // users of these counties are sent to their county's own app
        if (session.getAppId().equals("100") && currentUser.getCountry().equals("71")) {
            new AlertDialog.Builder(HomePageNewActivity.this)
                    .setTitle(R.string.notice)
                    .setCancelable(false)
                    .setMessage("金門縣已全縣啟用「金斗雲-智慧校園」APP，敬請金門縣的教師、家長下載使用「金斗雲-智慧校園」，即日起本APP將不提供金門縣學校登入。")
                    .setPositiveButton("前往下載", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Tries the store app through the market scheme first. When no
                                // activity handles that scheme, ActivityNotFoundException sends
                                // the user to the store's web page instead.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=tw.com.gartavan.app.scss12.kinmenschapp")));
                            } catch (ActivityNotFoundException e) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=tw.com.gartavan.app.scss12.kinmenschapp")));
                            }
                        }
                    }).setNeutralButton("我已下載", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // logout(true) revokes the token and removes the device record; the app state
                    // is wiped once both replies arrive.
                    logout(true);
                }
            }).show();
        }

        // Same prompt and buttons as the block above, for a second country code. Neither dialog
        // can be cancelled, so the user has to pick download or logout.
        if (session.getAppId().equals("100") && currentUser.getCountry().equals("15")) {
            new AlertDialog.Builder(HomePageNewActivity.this)
                    .setTitle(R.string.notice)
                    .setCancelable(false)
                    .setMessage("花蓮縣已全縣啟用「花蓮e校園」APP，敬請花蓮縣的教師、家長下載使用「花蓮e校園」，即日起本APP將不提供花蓮縣學校登入。")
                    .setPositiveButton("前往下載", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=tw.com.gartavan.app.scss12.hualienschapp")));
                            } catch (ActivityNotFoundException e) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=tw.com.gartavan.app.scss12.hualienschapp")));
                            }
                        }
                    }).setNeutralButton("我已下載", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    logout(true);
                }
            }).show();
        }

        // super.onResume runs after the prompts are queued. On the first tab the badges and date
        // are refreshed for signed-in roles only, and updateBadges itself waits for dataReady.
        super.onResume();
        if (currentTab == 0) {
            if (!currentUser.getRole().equals("tourist")) {
                updateBadges();
                updateDateText();
            }
        }

        // Starting a screen-saver session records the start time before the service starts. When
        // the feature is off the service is stopped, whether or not it was running.
        if (ScreenSaveUtil.isScreenSaveEnabled(this)) {
            ScreenSaveUtil.recordScreenSaveStartTime(this);
            startService(new Intent(getBaseContext(), ScreenSaveService.class));
            AppLog.d(simpleName, "開啟螢幕保護功能");
        } else {
            AppLog.d(simpleName, "不開啟螢幕保護功能");
            stopService(new Intent(getBaseContext(), ScreenSaveService.class));
        }

        try {
            if (beaconScanner != null) {
                // Pairs with the stopScan in onPause; the scanner exists only after ranging has
                // been started.
                beaconScanner.startScan();
            }
        } catch (Exception e) {
        }

        // reset blur
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Removes the blur that switchToRole puts on the drawer before it opens the role
            // screen, so the page shows sharp again on return.
            drawerLayout.setRenderEffect(null);
        }
    }

    @Override
    protected void onDestroy() {
        // Both services this activity may have started are stopped with it.
        stopService(new Intent(getBaseContext(), AgencyService.class));
        stopService(new Intent(getBaseContext(), ScreenSaveService.class));
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 2 is the BLUETOOTH_SCAN/CONNECT request and 5102 the fine-location request,
        // both made by checkBluetoothPermission. Only the first grant result is checked.
        if (requestCode == 2) {
            // BLUETOOTH_SCAN / BLUETOOTH_CONNECT
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // After a grant, ranging is retried with the last beacon list, the status text is
                // refreshed and the permission check runs again so the other permission can be
                // asked for. permissionRetries caps how often this can loop.
                bluetoothOn = true;
                try {
                    startBeaconRanging(beaconArray);
                    updateBeaconStatus();
                    checkBluetoothPermission();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // A denial only clears the flag; updateBeaconStatus then shows the prompt to turn
                // on bluetooth and location.
                bluetoothOn = false;
            }
        } else if (requestCode == 5102) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                locationGranted = true;
                AppLog.d(simpleName, "ACCESS_FINE_LOCATION 4");
                try {
                    startBeaconRanging(beaconArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                updateBeaconStatus();
                checkBluetoothPermission();
            } else {
                AppLog.d(simpleName, "ACCESS_FINE_LOCATION 5");
                locationGranted = false;
            }
        }
    }

    /**
     * Loads the account and, when there is one, binds views, adds fragments and sends the first
     * requests. The order of bindViews, setupMenuFragment and setupTopFragment matters, because
     * each later step uses what an earlier one set.
     */
    private void initApp() {
        session = SchoolApp.getInstance();
        homePageLoader = new HomePageLoader(this);
        currentUser = AccountRepository.getInstance(this).getAccount();
        // Without an account the dialog offers logout (resetAppState) or restart, and the method
        // returns before any view is bound. onResume checks currentUser for the same reason.
        if (currentUser == null) {
            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("登入狀態異常，請重新登入或是重啟")
                    .setPositiveButton("登出",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    resetAppState();
                                }
                            })
                    .setNegativeButton("重啟",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    restartApp();
                                }
                            })
                    .setNeutralButton(R.string.cancel, null)
                    .show();

            return;
        }
        // Adapters are built before bindViews because bindViews attaches recyclerViewAdapter to
        // the card list.
        recyclerViewAdapter = new HomePageRecyclerViewAdapter(this, cardItems);
        programGridAdapter = new ProgramGridAdapter(this);
        educationFragment = AppChannelFragment.newInstance(this);
        searchFragment = SchoolSearchFragment.newInstance();
        statisticFragment = StatisticFragment.newInstance();
        bigDataFragment = BigDataFragment.newInstance();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // When the device is marked as an agency device, AgencyService is started and the device
        // is logged to the agency server.
        if (prefs.getBoolean("is_agency", false)) {
            startService(new Intent(getBaseContext(), AgencyService.class));
            logAgencyDevice();
        }
        AppWidgetManager manager = (AppWidgetManager) getSystemService(APPWIDGET_SERVICE);
        // EmsService is started only when at least one EmsWidget is placed on the home screen.
        if (manager.getAppWidgetIds(new ComponentName(this, EmsWidget.class)).length > 0) {
            startService(new Intent(getBaseContext(), EmsService.class));
        }
        // setupTopFragment calls menuFragment.setSchoolName, so setupMenuFragment must run first.
        bindViews();
        setupMenuFragment();
        setupTopFragment(); // TOP layout 的titleFragment
        bindRegisterClick();
        // Tourists get their tabs at once and only the program list. Signed-in roles load card
        // settings, register the device and fetch announcements, module log, base data and the
        // program list, and they get their tabs later from applyPrograms.
        if (currentUser.getRole().equals("tourist")) {
            setUserVisibility(View.VISIBLE);
            setupTabs();
            requestProgramList();
        } else {
            loadCardConfig();
            registerDevice();
            loadAnnouncements();
            requestModuleLog();
            loadBaseData();
            requestProgramList();
            // Runs against whatever ModuleAuthStore holds at this point, before the getProgram
            // reply clears and refills it.
            checkPickupStudent();
        }
    }

    /**
     * Loads the card settings saved under CardList. The value 0 means none are saved yet; in that
     * case the session's default list is used and saved.
     */
    private void loadCardConfig() {
        cardMap = new HashMap<>();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String cardListString = prefs.getString("CardList", "0");

        if ("0".equals(cardListString)) {
            cardList = session.getDefaultCardList();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("CardList", cardList.toString());
            editor.apply();
        } else {
            try {
                cardList = new JSONArray(cardListString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        for (int i = 0; i < cardList.length(); i++) {
            try {
                JSONObject obj = cardList.getJSONObject(i);
                String progNameEn = obj.optString("prog_name_en");
                // Some modules share a card: dailymgt is also filed under web-ical and
                // web-calendar, web-lsnmgt under lsnmgt_new, and web-leave_agent under
                // app-staff-attendance, so updateBadges finds a card for each of those module
                // names.
                if (progNameEn.equals("dailymgt")) {
                    cardMap.put("web-ical", obj);
                    cardMap.put("web-calendar", obj);
                }
                if (progNameEn.equals("web-lsnmgt")) {
                    cardMap.put("lsnmgt_new", obj);
                }
                if (progNameEn.equals("web-leave_agent")) {
                    cardMap.put("app-staff-attendance", obj);
                }
                cardMap.put(progNameEn, obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Builds the date line as date plus weekday from the current timestamp, using DateTools'
     * formatting helpers.
     */
    private void updateDateText() {
        String timeStr = DateTools.currentTimestamp(8);
        String dateStr = DateTools.formatWithPattern(timeStr, false, "31");
        String dayOfWeek = DateTools.wrapWeekday(timeStr, "星期", "");
        dayText.setText(String.format("%s %s", dateStr, dayOfWeek));
    }

    private void bindViews() {
        scrollView = findViewById(R.id.nestedScrollview);
        mainLayout = findViewById(R.id.layout1);
        noDataText = findViewById(R.id.nodata);
        hotKeyLayout = findViewById(R.id.hotKeyLayout);
        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // recyclerViewAdapter must already exist here; refreshCards later hands it new items
        // through setItems.
        recyclerView.setAdapter(recyclerViewAdapter);
        drawerLayout = findViewById(R.id.drawer_layout);
        bannerImage = findViewById(R.id.changhua_banner_imageview);
        rootLayout = findViewById(R.id.constrainLayout);
        userLayout = findViewById(R.id.view);
        userDataLayout = findViewById(R.id.userdataLayout);
        guestLayout = findViewById(R.id.guestLayout);
        nameText = findViewById(R.id.nameText);
        roleText = findViewById(R.id.roleText);
        dayText = findViewById(R.id.dayText);
        posNameText = findViewById(R.id.posenameText);
        picView = findViewById(R.id.picView);
        gotoRegisterText = findViewById(R.id.gotoRegister);

        modelLayout = findViewById(R.id.layout2);
        modelGrid = findViewById(R.id.gridView);
        noModelDataText = findViewById(R.id.noModelData);
        container = findViewById(R.id.container);
        banner = findViewById(R.id.banner);
        // iBeacon card
        ibeaconCard = findViewById(R.id.ibeaconCardview);
        ibeaconBtnCard = findViewById(R.id.ibeaconBtnCardview);
        ibeaconLayout = findViewById(R.id.ibeaconConstrainLayout);
        ibeaconTitleImage = findViewById(R.id.ibeaconTitleImage);
        ibeaconGif = findViewById(R.id.ibeaconGif);
        ibeaconLocationText = findViewById(R.id.ibeaconLocationText);
    }

    /**
     * Rebuilds the hot-key bar from the session's hot-key list. A button is kept only if its role
     * string contains the user's role and its module is authorized in ModuleAuthStore. It runs
     * after the getPunchCard reply or failure, which comes after applyProgramAuth has filled the
     * store.
     */
    private void buildLauncherButtons() throws JSONException {
        session.loadHotKeys();

        List<JSONObject> buttonList = session.getHotKeyList();
        List<JSONObject> keepList = new ArrayList<>();

        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        hotKeyLayout.removeAllViews();

        for (int i = 0; i < buttonList.size(); i++) {
            JSONObject obj = buttonList.get(i);
            final String modelName = obj.getString("modelName");
            String progName = obj.getString("prog_name_en");
            final String roles = obj.getString("role");
            // contains is a substring test, so a role string such as sch,par matches both sch and
            // par.
            if (roles.contains(currentUser.getRole())) {
                // The leave button is kept when either leave module is authorized. It points at
                // app-staff-attendance whenever that module exists.
                if (progName.equals("web-leave_agent")) {
                    AppPushConfig leaveAgentConfig = ModuleAuthStore.getInstance(this).findByModule("web-leave_agent");
                    AppPushConfig staffAttendanceConfig = ModuleAuthStore.getInstance(this).findByModule("app-staff-attendance");
                    if (staffAttendanceConfig != null) progName = "app-staff-attendance";
                    if (leaveAgentConfig == null && staffAttendanceConfig == null) {
                        continue;
                    }
                } else {
                    AppPushConfig moduleConfig = ModuleAuthStore.getInstance(this).findByModule(progName);

                    if (moduleConfig == null) continue; // hide buttons of unauthorized modules
                }
                // image holds a drawable resource id, which is used directly.
                int imageRes = obj.getInt("image");
                View itemView = inflater.inflate(R.layout.activity_homepage_item, null);
                LinearLayout layout = itemView.findViewById(R.id.layout);
                AlleTextView text = itemView.findViewById(com.youth.banner.R.id.text);
                ImageView imageView = itemView.findViewById(R.id.pic);
                layout.setLayoutParams(params);
                text.setText(modelName);
                imageView.setImageResource(imageRes);
                // Copied into a final local because progName may have been changed above and the
                // listener needs the value as it was when the button was built.
                final String prog = progName;
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openModuleByName(modelName, prog);
                    }
                });
                // The divider depends on the position in the source list, not on how many buttons
                // were added. If the first source entry is skipped, the first shown button still
                // gets a divider before it.
                if (i > 0) {
                    AlleTextView line = new AlleTextView(this);
                    LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT);
                    line.setLayoutParams(lineParams);
                    line.setBackgroundColor(Color.BLACK);
                    hotKeyLayout.addView(line);
                }
                hotKeyLayout.addView(itemView);
            }
        }
    }

    /**
     * Adapter for the module grid. It reads the outer gridItems field, so refreshGrid can swap
     * that list and set the adapter again.
     */
    public class ProgramGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;

        public ProgramGridAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        class ProgramViewHolder extends RecyclerView.ViewHolder {

            AlleTextView titleText, unreadText;
            ImageView iconImage;
            ConstraintLayout itemLayout;

            ProgramViewHolder(View itemView) {
                super(itemView);
                titleText = itemView.findViewById(R.id.name);
                unreadText = itemView.findViewById(R.id.unreadText);
                iconImage = itemView.findViewById(R.id.modelImg);
                itemLayout = itemView.findViewById(R.id.layout);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.laucher_item, parent, false);
            return new ProgramViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final JSONObject item = gridItems.get(position);
            ProgramViewHolder viewHolder = (ProgramViewHolder) holder;

            String titleText = item.optString("prog_name");
            String programNameEn = item.optString("prog_name_en");
            int iconRes = item.optInt("icon");
            // This one long title gets a smaller font so it fits the cell.
            if ("三級輔導轉介與輔導紀錄".equals(titleText)) {
                viewHolder.titleText.setTextSize(7.0F);
            }
            viewHolder.titleText.setText(titleText);
            viewHolder.iconImage.setImageResource(iconRes);

            // Only the message hub cell shows a count, read from the badgenumber preference and
            // capped at 99: 150 is shown as 99, and 0 hides the badge.
            if (programNameEn.equals("web-msg_hub")) {  // show the unread message count
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HomePageNewActivity.this);
                int unreadCount = prefs.getInt("badgenumber", 0);
                if (unreadCount > 99) {
                    unreadCount = 99;
                }
                if (unreadCount > 0) {
                    viewHolder.unreadText.setVisibility(View.VISIBLE);
                    viewHolder.unreadText.setText(String.valueOf(unreadCount));
                } else {
                    viewHolder.unreadText.setVisibility(View.GONE);
                }
            } else {
                viewHolder.unreadText.setVisibility(View.GONE);
            }
            viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Ignores fast repeats and any tap while another launch is pending; navigating
                    // is cleared when that launch returns or its request answers.
                    if (session.isFastClick()) {
                        return;
                    }
                    if (navigating) {
                        return;
                    }
                    navigating = true;
                    openLauncherItem(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            return gridItems.size();
        }
    }

    /**
     * A new MenuFragment is made each time and either added or swapped in for the existing one.
     * commitAllowingStateLoss avoids an exception if the state was already saved.
     */
    private void setupMenuFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment existingMenu = fragmentManager.findFragmentById(R.id.menulist);
        if (existingMenu == null) {
            menuFragment = new MenuFragment(this, session);
            fragmentTransaction.add(R.id.menulist, menuFragment);
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            menuFragment = new MenuFragment(this, session);
            fragmentTransaction.replace(R.id.menulist, menuFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Builds the module grid and the drawer menu from the authorized modules that have an entry in
     * the session program map, then sorts the grid by launch count.
     */
    private void refreshGrid() {
        List<AppPushConfig> list = ModuleAuthStore.getInstance(this).getAll();
        JSONArray array = new JSONArray();
        List<JSONObject> objList;
        HashMap<String, JSONObject> pushMap = new HashMap<>();
        HashMap<String, JSONObject> programMap = session.getProgramMap();
        for (int i = 0; i < list.size(); i++) {
            AppPushConfig config = list.get(i);
            if (programMap.containsKey(config.getModule())) {
                JSONObject program = programMap.get(config.getModule());
                // program and pushObj are the same program-map object, so adding click below also
                // writes into the session's program entries.
                JSONObject pushObj = programMap.get(config.getModule());

                try {
                    // keyed by program name so entries with the same title appear once
                    String titleStr = program.getString("prog_name");
                    pushMap.put(titleStr, pushObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        objList = new ArrayList<>(pushMap.values());
        for (int j = 0; j < objList.size(); j++) {
            array.put(objList.get(j));
        }
        // The empty-state text shows when no authorized module has a program entry.
        if (array.length() < 1) {
            noModelDataText.setVisibility(View.VISIBLE);
        } else {
            noModelDataText.setVisibility(View.GONE);
        }

        // The drawer menu gets the unsorted array; only the grid below is sorted.
        menuFragment.buildMenu(array);

        // span count from the width of the widest label
        int cellWidth = 0;
        // A cell is inflated with a fixed sample label and measured, then 16 dp is added. For a
        // 1080-px screen and a 270-px cell the grid gets 1080 / 270 = 4 columns.
        View view = LayoutInflater.from(this).inflate(R.layout.laucher_item, null, false);
        AlleTextView sampleLabel = view.findViewById(R.id.name);
        sampleLabel.setText("新公告管理");
        cellWidth = DensityUtil.measureWidth(this, view);
        cellWidth += (int) DensityUtil.dpToPx(16.0F, this);

        int span = SchoolApp.getInstance().getScreenWidth() / cellWidth;
        gridItems = new ArrayList<>();

        for (int j = 0; j < array.length(); j++) {
            JSONObject obj = array.optJSONObject(j);
            try {
                // clickCounts.get returns null for modules with no log, and JSONObject.put with a
                // null value removes click, so optInt reads 0 for those modules.
                obj.put("click", clickCounts.get(obj.optString("prog_name_en")));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            gridItems.add(obj);
        }

        // Most-launched first, with ties ordered by title ignoring case: counts 3, 5 and 5 for
        // titles C, B and A give A, B, C.
        Collections.sort(gridItems, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject t1, JSONObject t2) {
                if (t1.optInt("click") != t2.optInt("click"))
                    return t2.optInt("click") - t1.optInt("click");
                return t1.optString("prog_name").compareToIgnoreCase(t2.optString("prog_name"));
            }
        });
        // A fresh GridLayoutManager is set on each refresh so the column count follows the new
        // measurement.
        modelGrid.setLayoutManager(new GridLayoutManager(this, span));
        modelGrid.setAdapter(programGridAdapter);
    }

    /**
     * Opens one grid or menu item. It logs the access, then goes by program name to an SSO
     * request, an external link, a learning resource or the item's own activity. Requests sent
     * here finish the launch in onSuccess, under the method or program name passed.
     */
    public void openLauncherItem(JSONObject item) {
        try {
            String progNameEn = item.optString("prog_name_en");
            logModuleAccess(progNameEn, item.optString("prog_name"));
            // model_class must hold a Class. If the key is missing, the JSONException is caught
            // below and nothing opens.
            Class cls = (Class) item.get("model_class");
            if (cls == null) {
                Toast.makeText(this, R.string.launcher_modul_error, Toast.LENGTH_LONG).show();
                return;
            }

            if (SchoolApp.SSO_PROGRAMS.contains(progNameEn)) {
                // ntpc_esa first exchanges the access token. The getTokenExchange reply stores the
                // secret and then opens the link, or checks a parent's account status first.
                if (progNameEn.equals("ntpc_esa")) {
                    // Each SSO branch shows a self-dismissing loading dialog and sends a request
                    // named after the program. That reply's case dismisses the dialog, releases
                    // the guard and opens the target.
                    loadingDialog = new AutoDismissProgressDialog(this, 300);
                    loadingDialog.setMessage(getString(R.string.loading));
                    loadingDialog.show();
                    sendAccessToken();
                } else if (progNameEn.equals("ntpc_platform")) {
                    loadingDialog = new AutoDismissProgressDialog(this, 300);
                    loadingDialog.setMessage(getString(R.string.loading));
                    loadingDialog.show();
                    requestSsoLogin("ntpc_sso_login");
                } else if (progNameEn.equals("ntpc_highschool")) {
                    loadingDialog = new AutoDismissProgressDialog(this, 300);
                    loadingDialog.setMessage(getString(R.string.loading));
                    loadingDialog.show();
                    requestSsoLogin("ntpc_highschool_login");
                } else if (progNameEn.equals("ntpc_camp")) {
                    loadingDialog = new AutoDismissProgressDialog(this, 300);
                    loadingDialog.setMessage(getString(R.string.loading));
                    loadingDialog.show();
                    requestSsoLogin("ntpc_camp");
                } else if (progNameEn.equals("ntpc_f4a_login")) {
                    loadingDialog = new AutoDismissProgressDialog(this, 300);
                    loadingDialog.setMessage(getString(R.string.loading));
                    loadingDialog.show();
                    requestSsoLogin("ntpc_f4a_login");
                } else if (progNameEn.equals("ntpc_oha_classroom")) {
                    loadingDialog = new AutoDismissProgressDialog(this, 300);
                    loadingDialog.setMessage(getString(R.string.loading));
                    loadingDialog.show();
                    requestSsoLogin("ntpc_oha_classroom");
                } else if (progNameEn.equals("ntpc_uniigym_login")) {
                    loadingDialog = new AutoDismissProgressDialog(this, 300);
                    loadingDialog.setMessage(getString(R.string.loading));
                    loadingDialog.show();
                    requestSsoLogin("ntpc_uniigym_login");
                } else {
                    // Parents first have their account status checked under this program name.
                    // Other roles open the link straight away and the guard is released.
                    if (currentUser.getRole().equals("par")) {
                        requestAccStatus(progNameEn);
                    } else {
                        openExternalLink("1", "", progNameEn);
                        navigating = false;
                    }
                }
            } else if (SchoolApp.LEARNING_PROGRAMS.contains(progNameEn)) {
                // Learning resources either search for a link by keyword, which the getLink reply
                // opens, or first ask with a dialog that can show a tutorial picture.
                switch (progNameEn) {
                    case "knowledge_video":
                        searchKeyword("knowledge");
                        break;
                    case "ntpc_junyi":
                        showTeachingDialog("即將前往均一教育平台", R.drawable.ntpc_junyi, "junyi");
                        break;
                    case "ntpc_learn":
                        showTeachingDialog("即將前往學習吧", R.drawable.ntpc_learn, "learn");
                        break;
                    case "ntpc_pagamo":
                        showTeachingDialog("即將前往pagamo", R.drawable.ntpc_pagamo, "pagamo");
                        break;
                    case "ntpc_adl":
                        searchKeyword("adl");
                        break;
                    case "ntpc_google":
                        showTeachingDialog("即將前往Google", R.drawable.ntpc_google, "google");
                        break;
                    case "ntpc_art":
                        searchKeyword("art");
                        break;
                    case "ntpc_yt":
                        // Tries the YouTube app first and falls back to any handler of the web
                        // link when that fails.
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setPackage("com.google.android.youtube");
                            intent.setData(Uri.parse("https://www.youtube.com/c/%E6%96%B0%E5%8C%97%E5%B8%82%E6%95%99%E8%82%B2%E5%B1%80ntpcedu"));
                            startActivity(intent);
                        } catch (Exception e) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("https://www.youtube.com/c/%E6%96%B0%E5%8C%97%E5%B8%82%E6%95%99%E8%82%B2%E5%B1%80ntpcedu"));
                            startActivity(intent);
                        }
                        navigating = false;

                        break;
                }
            } else {
                // Other modules open with request code 102, whose result clears navigating and
                // redraws the grid badges.
                Intent intent = new Intent(this, cls);
                Bundle bundle = new Bundle();
                bundle.putString("prog_name_en", progNameEn);
                intent.putExtra("prog_name_en", progNameEn);
                intent.putExtras(bundle);
                startActivityForResult(intent, 102);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one access-log record. With no account the user fields are null, and JSONObject.put
     * removes a key given null, so those fields are left out.
     */
    private void logModuleAccess(String progNameEn, String progName) {
        JSONObject para = new JSONObject();

        try {
            para.put("schno", currentUser == null ? null : currentUser.getSchno());
            para.put("name", currentUser == null ? null : currentUser.getName());
            para.put("posid", currentUser == null ? null : currentUser.getPosid());
            para.put("posname", currentUser == null ? null : currentUser.getPosname());
            para.put("progid", progNameEn);
            para.put("progname", progName);
            para.put("idno", currentUser == null ? null : currentUser.getIdentity());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new AppServerApi(this).insertModuleLog(session.getApiServerUrl(), para);
    }

    /**
     * Opens the screen for a hot-key label and logs it; a label not listed returns without logging
     * or opening anything.
     */
    private void openModuleByName(String modelName, String programNameEn) {
        Intent intent = new Intent();
        switch (modelName) {
            case "教師請假":
                // The session decides per school which teacher-leave screen is in use; the newer
                // screen is told the action apply.
                if (session.useNewLeaveAgent(this, currentUser.getSchno())) {
                    intent.putExtra("action", "apply");
                    intent.setClass(this, NewLeaveAgentActivity.class);
                } else {
                    intent.setClass(this, LeaveAgentApply.class);
                }
                break;
            case "學生請假":
                // Parents apply for their own child; teachers first pick a class and a student.
                if (currentUser.getRole().equals("par")) {
                    intent.setClass(this, StdLeaveApplyActivity.class);
                } else if (currentUser.getRole().equals("sch")) {
                    intent.setClass(this, StdLeaveSelectClsStdActivity.class);
                }
                break;
            case "線上打卡":
                intent.setClass(this, NewLeavePunch.class);
                break;
            case "設備報修":
                intent.setClass(this, MaintainActivity.class);
                intent.putExtra("model", "add");
                break;
            default:
                return;
        }
        logModuleAccess(programNameEn, modelName);
        startActivity(intent);
    }

    @Override
    public void onMenuClick() {
        drawerLayout.openDrawer(Gravity.START); // open drawer
    }

    /**
     * Handles drawer and menu actions by type. Whatever the type, the drawer is closed afterwards
     * if it is open.
     */
    @Override
    public void onItemUpdated(String type, JSONObject item, int position) {
        switch (type) {
            case "logout":
                new AlertDialog.Builder(this)
                        .setTitle(R.string.notice)
                        .setMessage("確認登出?")
                        .setPositiveButton(R.string.confirm,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        logout(true);
                                    }
                                })
                        .setNeutralButton(R.string.cancel, null)
                        .show();
                break;
            case "tab":
                // The tab bar is updated and onTabSelected runs too, so the visible content
                // changes along with the highlighted tab.
                tabFragment.setSelectedIndex(position);
                onTabSelected(position);
                break;
            case "prog":
                openLauncherItem(item);
                break;
            case "about":
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Falls back to the app version name when no version title came with the
                // announcements, and to a fixed text when there is no content.
                builder.setTitle(StringUtil.isBlank(versionTitle) ? session.getVersionName() : versionTitle);
                builder.setMessage(StringUtil.isBlank(versionContent) ? "尚無此版本資訊" : versionContent);
                builder.setPositiveButton("確定", null);
                builder.create().show();
                break;
            case "guide":
                startActivity(new Intent(this, GuideActivity.class));
                break;
            case "setting":
                Intent intent = new Intent(this, SettingActivity.class);
                intent.putExtra("versionTitle", versionTitle);
                intent.putExtra("versionContent", versionContent);
                startActivity(intent);
                break;
            case "switch_role":
                showRoleDialog();
                break;
        }
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    @Override
    public void onKeyInput(String key) {
        statisticFragment.setKeyword(key);
    }

    /**
     * Starts AccountRoleActivity for the role at this index of roleList. The current role
     * (loginChk true) or being offline stops it early.
     */
    private void switchToRole(int position) {
        JSONObject role = roleList.get(position);
        boolean loginChk = role.optBoolean("loginChk");
        String schoolType = role.optString("school_type");
        // A row without ca_index uses the current account's value.
        String caId = role.has("ca_index") ? role.optString("ca_index") : currentUser.getCaIndex();
        if (loginChk) {
            return;
        }
        if (!session.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, AccountRoleActivity.class);
        Bundle bundle = new Bundle();
        // When the screen was opened from a notification, the launching intent's extras are
        // reused, so the notification payload reaches the role screen along with the switch data.
        if (session.isFromNotification()) {
            bundle = getIntent().getExtras();
        }
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putString("targetUrl", currentUser.getIp());
        bundle.putString("ca_index", caId);
        bundle.putString("school_type", schoolType);
        bundle.putBoolean("changeRole", true);
        intent.putExtras(bundle);
        startActivity(intent);

        // blur the background while switching
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Blurs the page on Android 12 and up while the role screen is shown; onResume removes
            // the effect.
            drawerLayout.setRenderEffect(RenderEffect.createBlurEffect(10F, 10F, Shader.TileMode.REPEAT));
        }

    }

    @Override
    public void onSwitchRole() {
        showRoleDialog();
    }

    /**
     * Builds the toolbar fragment with a school name and a style code picked by role, and sets the
     * drawer's school name at the same time; menuFragment must already exist.
     */
    private void setupTopFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment existingTop = fragmentManager.findFragmentById(R.id.modeltopLayout);
        String role = currentUser.getRole();
        String schoolName = "";
        // School roles get style 2 under the one package name tested and 200 otherwise; parents
        // keep 200, and all other roles get 201.
        int style = 200;
        if (role.equals("sch") || role.equals("sol") || role.equals("std")) {
            schoolName = currentUser.getSchname();
            menuFragment.setSchoolName(schoolName);
            if (getPackageName().equals("tw.com.ischool.ntpc")) {
                style = 2;
            }
        } else if (role.equals("par")) {
            schoolName = currentUser.getSchname();
            menuFragment.setSchoolName(schoolName);
        } else {
            if (role.equals("crd")) {
                menuFragment.setSchoolName("新北校園通");
                schoolName = "新北校園通";
            } else if (role.equals("tourist")) {
                menuFragment.setSchoolName("訪客身分僅能查看部分功能");
                schoolName = "新北校園通";
            }
            style = 201;
        }
        if (existingTop == null) {
            topFragment = ToolbarFragment.newInstance(schoolName, style);
            fragmentTransaction.add(R.id.modeltopLayout, topFragment);
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            topFragment = ToolbarFragment.newInstance(schoolName, style);
            fragmentTransaction.replace(R.id.modeltopLayout, topFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Shows the content for the tab at this position. Every section is hidden first and then the
     * one matching the tab's name is shown, so renaming a tab in buildMenuItems needs the same
     * change in these switch labels.
     */
    @Override
    public void onTabSelected(int position) {
        if (position < 0) return;
        if (topFragment == null) return;
        currentTab = position;
        // menuItems is built if empty, so a tab selected before setupTabs still has a name to look
        // up.
        if (menuItems == null || menuItems.size() < 1) {
            buildMenuItems();
        }
        JSONObject obj = menuItems.get(position);
        String titleName = obj.optString("name");
        // The tab name is logged as both program id and program name.
        logModuleAccess(titleName, titleName);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The fragment currently in the container; if there is none the tab's fragment is added,
        // otherwise it replaces the current one.
        Fragment shownFragment = fragmentManager.findFragmentById(R.id.container);
        // 跟據index隱藏顯示控件
        banner.setVisibility(View.GONE);
        topFragment.setTopLayoutVisibility(View.VISIBLE);
        setUserVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);
        mainLayout.setVisibility(View.GONE);
        modelLayout.setVisibility(View.GONE);
        this.container.setVisibility(View.GONE);
        // Under this one package the first tab shows the module grid and a separate tab shows the
        // cards. Other packages show the cards on the first tab and the grid on the second.
        if (getPackageName().equals("tw.com.ischool.ntpc")) {
            switch (titleName) {
                case "教育放送臺":
                    this.container.setVisibility(View.VISIBLE);
                    if (shownFragment == null) {
                        fragmentTransaction.add(R.id.container, educationFragment);
                        fragmentTransaction.commitAllowingStateLoss();
                    } else {
                        fragmentTransaction.replace(R.id.container, educationFragment);
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                    break;
                case "校務大小事":
                    rootLayout.setBackgroundColor(Color.parseColor("#0B2767"));
                    scrollView.setVisibility(View.VISIBLE);
                    ibeaconCard.setVisibility(View.GONE);
                    mainLayout.setVisibility(View.VISIBLE);
                    updateBadges();
                    break;
                case "首頁":
                    rootLayout.setBackgroundColor(Color.WHITE);
                    scrollView.setVisibility(View.VISIBLE);
                    modelLayout.setVisibility(View.VISIBLE);
                    // Rebuilds the banner from the last getAD reply; an empty list hides it.
                    updateBanner(bannerData);
                    if (ibeaconCardShown) {
                        ibeaconCard.setVisibility(View.VISIBLE);
                    }
                    break;
                case "統計":
                    topFragment.setTopLayoutVisibility(View.GONE);
                    setUserVisibility(View.GONE);
                    this.container.setVisibility(View.VISIBLE);
                    if (shownFragment == null) {
                        fragmentTransaction.add(R.id.container, statisticFragment);
                        fragmentTransaction.commitAllowingStateLoss();
                    } else {
                        fragmentTransaction.replace(R.id.container, statisticFragment);
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                    break;
                case "學校資料查詢":
                    setUserVisibility(View.GONE);
                    this.container.setVisibility(View.VISIBLE);
                    // The search fragment starts with an empty message list each time this tab is
                    // opened.
                    Bundle bundle = new Bundle();
                    JSONArray array = new JSONArray();
                    bundle.putString("msglist", array.toString());
                    searchFragment.setArguments(bundle);
                    if (shownFragment == null) {
                        fragmentTransaction.add(R.id.container, searchFragment);
                        fragmentTransaction.commitAllowingStateLoss();
                    } else {
                        fragmentTransaction.replace(R.id.container, searchFragment);
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                    break;
                case "大數據":
                    topFragment.setTopLayoutVisibility(View.GONE);
                    setUserVisibility(View.GONE);
                    this.container.setVisibility(View.VISIBLE);
                    if (shownFragment == null) {
                        fragmentTransaction.add(R.id.container, bigDataFragment);
                        fragmentTransaction.commitAllowingStateLoss();
                    } else {
                        fragmentTransaction.replace(R.id.container, bigDataFragment);
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                    break;
            }
        } else {
            switch (titleName) {
                case "首頁":
                    rootLayout.setBackgroundColor(Color.parseColor("#0B2767"));
                    scrollView.setVisibility(View.VISIBLE);
                    mainLayout.setVisibility(View.VISIBLE);
                    if (ibeaconCardShown) {
                        ibeaconCard.setVisibility(View.VISIBLE);
                    }
                    updateBadges();
                    updateBanner(bannerData);
                    break;
                case "應用":
                    rootLayout.setBackgroundColor(Color.WHITE);
                    scrollView.setVisibility(View.VISIBLE);
                    modelLayout.setVisibility(View.VISIBLE);
                    ibeaconCard.setVisibility(View.GONE);

                    break;
                case "教育放送臺":
                    this.container.setVisibility(View.VISIBLE);
                    if (shownFragment == null) {
                        fragmentTransaction.add(R.id.container, educationFragment);
                        fragmentTransaction.commitAllowingStateLoss();
                    } else {
                        fragmentTransaction.replace(R.id.container, educationFragment);
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                    break;
                case "統計":
                    topFragment.setTopLayoutVisibility(View.GONE);
                    setUserVisibility(View.GONE);
                    this.container.setVisibility(View.VISIBLE);
                    if (shownFragment == null) {
                        fragmentTransaction.add(R.id.container, statisticFragment);
                        fragmentTransaction.commitAllowingStateLoss();
                    } else {
                        fragmentTransaction.replace(R.id.container, statisticFragment);
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                    break;
                case "大數據":
                    topFragment.setTopLayoutVisibility(View.GONE);
                    setUserVisibility(View.GONE);
                    this.container.setVisibility(View.VISIBLE);
                    if (shownFragment == null) {
                        fragmentTransaction.add(R.id.container, bigDataFragment);
                        fragmentTransaction.commitAllowingStateLoss();
                    } else {
                        fragmentTransaction.replace(R.id.container, bigDataFragment);
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                    break;

            }
        }
    }

    /**
     * Rebuilds menuItems and the tab-bar fragment. Each title passed is the tab object's JSON
     * text, and at most 5 tabs are passed as visible: 3 tabs give 3, and 7 give 5.
     */
    public void setupTabs() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentById(R.id.switchTabLayout);
        buildMenuItems();
        String[] titles = new String[menuItems.size()];
        for (int i = 0; i < menuItems.size(); i++) {
            JSONObject obj = menuItems.get(i);
            titles[i] = obj.toString();
        }
        int maxTab = 5;
        if (titles.length < maxTab) maxTab = titles.length;
        tabFragment = TabFragment.newInstance(titles, currentTab, maxTab);
        if (fragment == null) {
            fragmentTransaction.add(R.id.switchTabLayout, tabFragment);
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.replace(R.id.switchTabLayout, tabFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }


    /**
     * Title changes need no action on this screen.
     */
    @Override
    public void onTitleChanged(String title) {
    }

    @Override
    public void onProgramClick(String progName) {
        // The card or row has already opened its screen and logged the click; counting it here
        // keeps the grid's most-used order current until the next module log arrives.
        Integer count = clickCounts.get(progName);
        clickCounts.put(progName, count == null ? 1 : count + 1);
    }

    @Override
    public void onTagSelected(int id) {
        // Forwards the tag choice to the education fragment.
        educationFragment.selectTab(id);
    }

    @Override
    public void onConfirm() {
        // The QR scanner opens only when ImageTools reports the camera permission as granted.
        if (ImageTools.checkCameraPermission(this)) {
            startActivity(new Intent(this, QrcodeCheckActivity.class));
        }
    }

    /**
     * The home toolbar sends its drawer icon here.
     */
    @Override
    public void onCancel() {
        onMenuClick();
    }

    /**
     * The home toolbar sends its switch-role icon here.
     */
    @Override
    public void onReset2() {
        onSwitchRole();
    }

    // shows the user's name, role and class / position
    private void refreshUserInfo() {
        try {
            roleText.setVisibility(View.VISIBLE);
            String name = currentUser.getName();
            nameText.setText(name);
            String role = currentUser.getRole();
            // The default picture is set first, so a previous role's photo is replaced before the
            // new one loads.
            picView.setImageResource(R.drawable.icon_account_default);
            int themeColor = AccountRepository.getInstance(this).getRoleColor();
            userLayout.setBackgroundColor(themeColor);
            if (role.equals("sch")) {
                roleText.setText("教師");
                String posName = currentUser.getPosname();
                // The class shown after a teacher's position comes from the first cached role with
                // the same caIndex, giving text of the form position(class).
                List<SchoolInfo> roles = UserRoleCache.getInstance(this).findByCaIndex(currentUser.getCaIndex());
                if (roles.size() > 0) {
                    SchoolInfo schoolRole = roles.get(0);
                    if (!schoolRole.getProClassName().isEmpty()) {
                        posName = String.format("%s(%s)", posName, schoolRole.getProClassName());
                    }
                }
                posNameText.setText(posName);
                menuFragment.setUserInfo(posName);
                PersonalPhotoLoader.loadSelfPhoto(picView);
            } else if (role.equals("sol")) {
                roleText.setText("志工");
                posNameText.setText(currentUser.getPosname());
                menuFragment.setUserInfo(currentUser.getPosname());
                PersonalPhotoLoader.loadSelfPhoto(picView);
            } else if (role.equals("par")) {
                roleText.setText("家長");
                String stdId = currentUser.getParStdid();
                // Student details exist only after the App_info_reflash reply has filled the
                // caches. Until then a loading text is shown, and handleMessageList calls this
                // method again when the data arrives.
                if (schoolDataLoaded) {
                    final StudentInfo student = StudentStore.getInstance(this).findByIdText(stdId);
                    if (student != null) {
                        String clsNo = student.getClassNo();
                        String schno = student.getGrade();
                        String seatNo = student.getSeatNo();
                        // The class is found by grade and class number joined as one string: grade
                        // 3 and class 05 give 305.
                        BaseClassInfo classInfo = CourseCache.getInstance(this).findByName(schno.concat(clsno(clsNo)));
                        final String finalClassname;
                        if (classInfo != null) {
                            finalClassname = classInfo.getClassName();
                            String seatText = String.format("%s%s號 %s", classInfo.getClassName() != null ? classInfo.getClassName() : "", seatNo, student.getName());

                            // Under the three package names tested, the student number is added on
                            // a second line.
                            if (getPackageName().equals("tw.com.ischool.ntpc") || getPackageName().equals("tw.com.gartavan.app.scss12.schteaapp") || (getPackageName().equals("tw.com.gartavan.app.scss12.schapp"))) {
                                seatText = seatText.concat(String.format("\n學號%s", student.getStdNo()));
                            }
                            posNameText.setText(seatText);
                            menuFragment.setUserInfo(seatText);
                        } else {
                            finalClassname = "";
                            String seatText = String.format("%s號 %s", seatNo, student.getName());
                            if (getPackageName().equals("tw.com.ischool.ntpc") || getPackageName().equals("tw.com.gartavan.app.scss12.schteaapp") || (getPackageName().equals("tw.com.gartavan.app.scss12.schapp"))) {
                                seatText = seatText.concat(String.format("\n學號%s", student.getStdNo()));
                            }
                            posNameText.setText(seatText);
                            menuFragment.setUserInfo(seatText);
                        }
                        PersonalPhotoLoader.showStudentPhoto(picView, null, student.getStdId());
                        picView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The photo opens the student detail screen only when the method
                                // map has stdbasicmgt_direct; the user data area forwards its
                                // clicks to the photo.
                                if (SchoolApp.getInstance().getMethodMap().containsKey("stdbasicmgt_direct")) {
                                    Intent intent = new Intent(HomePageNewActivity.this, StdInfoActivity.class);
                                    intent.putExtra("idno", student.getIdno());
                                    intent.putExtra("classname", finalClassname);
                                    intent.putExtra("no", student.getSeatNo());
                                    intent.putExtra("name", student.getName());
                                    startActivity(intent);
                                }
                            }
                        });
                        userDataLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                picView.performClick();
                            }
                        });
                    } else {
                        posNameText.setText("暫無學生資料");
                        menuFragment.setUserInfo("暫無學生資料");
                    }
                } else {
                    posNameText.setText("學生資料載入中");
                    menuFragment.setUserInfo("學生資料載入中");
                }
            } else if (role.equals("std")) {
                roleText.setText("學生");
                if (schoolDataLoaded) {
                    final StudentInfo studentInfo = StudentStore.getInstance(this).findByIdText(currentUser.getParStdid());
                    if (studentInfo != null) {
                        String clsNo = studentInfo.getClassNo();
                        String schno = studentInfo.getGrade();
                        String seatNo = studentInfo.getSeatNo();
                        // Same class lookup as for parents. When no class is found nothing is
                        // written, so the previous text stays.
                        BaseClassInfo classInfo = CourseCache.getInstance(this).findByName(schno.concat(clsNo));
                        if (classInfo != null) {
                            String seatText = String.format("%s %s號", classInfo.getClassName(), seatNo);
                            if (getPackageName().equals("tw.com.ischool.ntpc") || getPackageName().equals("tw.com.gartavan.app.scss12.schteaapp") || (getPackageName().equals("tw.com.gartavan.app.scss12.schapp"))) {
                                seatText = seatText.concat(String.format("\n學號%s", studentInfo.getStdNo()));
                            }
                            posNameText.setText(seatText);
                            menuFragment.setUserInfo(seatText);
                        }
                        PersonalPhotoLoader.loadSelfPhoto(picView);
                    }
                } else {
                    posNameText.setText("學生資料載入中");
                    menuFragment.setUserInfo("學生資料載入中");
                }
            } else if (role.equals("crd")) {
                roleText.setText("民眾");
                posNameText.setText(currentUser.getPosname());
                menuFragment.setUserInfo(currentUser.getPosname());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the class number unchanged.
     */
    private static String clsno(String clsNo) {
        return clsNo;
    }

    /**
     * Tourists see the guest area without photo or user data. Other roles have the guest area set
     * INVISIBLE, which keeps its space in the layout.
     */
    private void setUserVisibility(int visibility) {
        if (currentUser.getRole().equals("tourist")) {
            userLayout.setVisibility(visibility);
            picView.setVisibility(View.GONE);
            guestLayout.setVisibility(visibility);
            userDataLayout.setVisibility(View.GONE);
        } else {
            userLayout.setVisibility(visibility);
            picView.setVisibility(visibility);
            guestLayout.setVisibility(View.INVISIBLE);
            userDataLayout.setVisibility(visibility);
        }
    }

    /**
     * Builds the tab list for the package and role, stores it in menuItems and in the session, and
     * returns the same tabs as a JSONArray. onTabSelected looks up menuItems by tab position and
     * then matches on the tab name.
     */
    private JSONArray buildMenuItems() {
        menuItems = new ArrayList<>();
        JSONArray array = new JSONArray();
        // statistics tabs are only for teachers of test schools
        boolean accessStatistics = false;
        if (currentUser.getRole().equals("sch")) {
            // startsWith with offset 2 tests characters 2 to 4, so a school number such as 01999
            // marks a test school.
            if (currentUser.getSchno().startsWith("999", 2)) {
                isTestSchool = true;
                accessStatistics = true;
            } else {
                if (AccountRepository.getInstance(this).hasRecord()) {
                    hasSchoolRecord = true;
                }
            }
        }

        // This one identity loses test-school statistics access; allowAll can still add the tabs.
        if (currentUser.getIdentity().equals("A0000000")) {
            accessStatistics = false;
        }
        try {
            String role = currentUser.getRole();
            if (getPackageName().equals("tw.com.ischool.ntpc")) {
                JSONObject homeTab = new JSONObject();
                homeTab.put("name", "首頁");
                homeTab.put("tagName", "首頁");
                homeTab.put("icon", R.drawable.icon_models_grey);
                homeTab.put("icon_select", R.drawable.icon_models_blue);
                homeTab.put("icon_menu", R.drawable.icon_models_white);
                menuItems.add(homeTab);
                array.put(homeTab);

                // Citizens and tourists get the school search tab; with allowAll every role gets
                // it.
                if (role.equals("crd") || role.equals("tourist") || session.allowAll) {
                    JSONObject searchTab = new JSONObject();
                    searchTab.put("name", "學校資料查詢");
                    searchTab.put("tagName", "學校資料查詢");
                    searchTab.put("icon", R.drawable.icon_school_building2);
                    searchTab.put("icon_select", R.drawable.icon_school_building_blue2);
                    searchTab.put("icon_menu", R.drawable.icon_school_building_white);
                    menuItems.add(searchTab);
                    array.put(searchTab);
                }

                if (!role.equals("crd") && !role.equals("tourist") || session.allowAll) {
                    JSONObject mainTab = new JSONObject();
                    mainTab.put("name", "校務大小事");
                    mainTab.put("tagName", "校務大小事");
                    mainTab.put("icon", R.drawable.icon_homepage_grey);
                    mainTab.put("icon_select", R.drawable.icon_homepage_blue);
                    mainTab.put("icon_menu", R.drawable.icon_homepage_white);
                    menuItems.add(mainTab);
                    array.put(mainTab);
                }

                JSONObject educationTab = new JSONObject();
                educationTab.put("name", "教育放送臺");
                educationTab.put("tagName", "教育放送臺");
                educationTab.put("icon", R.drawable.icon_station_grey);
                educationTab.put("icon_select", R.drawable.icon_station_blue);
                educationTab.put("icon_menu", R.drawable.icon_station_white);
                educationTab.put("unread_count", unreadCount);
                menuItems.add(educationTab);
                array.put(educationTab);

                // && binds tighter than ||, so the tab shows with allowAll, or with the method-map
                // entry together with test-school access.
                if (session.allowAll || session.getMethodMap().containsKey("app-statistic") && accessStatistics) {
                    JSONObject statisticTab = new JSONObject();
                    statisticTab.put("name", "統計");
                    statisticTab.put("tagName", "統計");
                    statisticTab.put("icon", R.drawable.icon_stat_grey);
                    statisticTab.put("icon_select", R.drawable.icon_stat_blue);
                    statisticTab.put("icon_menu", R.drawable.icon_stat_white);
                    menuItems.add(statisticTab);
                    array.put(statisticTab);
                }

                if (session.allowAll || session.getMethodMap().containsKey("app-statistic-new") && accessStatistics) {
                    JSONObject statisticTab = new JSONObject();
                    statisticTab.put("name", "大數據");
                    statisticTab.put("tagName", "大數據");
                    statisticTab.put("icon", R.drawable.icon_stat_grey);
                    statisticTab.put("icon_select", R.drawable.icon_stat_blue);
                    statisticTab.put("icon_menu", R.drawable.icon_stat_white);
                    menuItems.add(statisticTab);
                    array.put(statisticTab);
                }
            } else {
                JSONObject homeTab = new JSONObject();
                homeTab.put("name", "首頁");
                homeTab.put("tagName", "首頁");
                homeTab.put("icon", R.drawable.icon_homepage_grey);
                homeTab.put("icon_select", R.drawable.icon_homepage_blue);
                homeTab.put("icon_menu", R.drawable.icon_homepage_white);
                menuItems.add(homeTab);
                array.put(homeTab);

                JSONObject modelTab = new JSONObject();
                modelTab.put("name", "應用");
                modelTab.put("tagName", "應用");
                modelTab.put("icon", R.drawable.icon_models_grey);
                modelTab.put("icon_select", R.drawable.icon_models_blue);
                modelTab.put("icon_menu", R.drawable.icon_models_white);
                menuItems.add(modelTab);
                array.put(modelTab);

                // Outside this one package, the education tab needs app-annpush in the program
                // filter.
                if (session.allowAll || session.getProgramFilterMap().containsKey("app-annpush")) {
                    JSONObject educationTab = new JSONObject();
                    educationTab.put("name", "教育放送臺");
                    educationTab.put("tagName", "教育放送臺");
                    educationTab.put("icon", R.drawable.icon_station_grey);
                    educationTab.put("icon_select", R.drawable.icon_station_blue);
                    educationTab.put("icon_menu", R.drawable.icon_station_white);
                    educationTab.put("unread_count", unreadCount);
                    menuItems.add(educationTab);
                    array.put(educationTab);
                }
                if (session.allowAll || session.getMethodMap().containsKey("app-statistic") && accessStatistics) {
                    JSONObject statisticTab = new JSONObject();
                    statisticTab.put("name", "統計");
                    statisticTab.put("tagName", "統計");
                    statisticTab.put("icon", R.drawable.icon_stat_grey);
                    statisticTab.put("icon_select", R.drawable.icon_stat_blue);
                    statisticTab.put("icon_menu", R.drawable.icon_stat_white);
                    menuItems.add(statisticTab);
                    array.put(statisticTab);
                }
                if (session.allowAll || session.getMethodMap().containsKey("app-statistic-new") && accessStatistics) {
                    JSONObject bigDataTab = new JSONObject();
                    bigDataTab.put("name", "大數據");
                    bigDataTab.put("tagName", "大數據");
                    bigDataTab.put("icon", R.drawable.icon_stat_grey);
                    bigDataTab.put("icon_select", R.drawable.icon_stat_blue);
                    bigDataTab.put("icon_menu", R.drawable.icon_stat_white);
                    menuItems.add(bigDataTab);
                    array.put(bigDataTab);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The same tab list is also stored in the session.
        session.setTabList(menuItems);
        return array;
    }

    private void bindRegisterClick() {
        gotoRegisterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SchoolApp.getInstance().isFastClick()) {
                    return;
                }
                Intent intent = new Intent(HomePageNewActivity.this, AccountLoginNewActivity.class);
                // The login screen is told it was opened from the home page.
                intent.putExtra("from_homepage", true);
                startActivity(intent);
            }
        });
    }

    /**
     * Asks homePageLoader to refresh the card of each authorized module that has both a program
     * entry and a card setting; the replies arrive in onSuccess and rebuild the cards. Nothing
     * happens before applyProgramAuth sets dataReady.
     */
    private void updateBadges() {
        if (!dataReady) {
            return;
        }

        List<AppPushConfig> allConfigs = ModuleAuthStore.getInstance(this).getAll();
        HashMap<String, JSONObject> progMap = session.getProgramMap();
        for (int i = 0; i < allConfigs.size(); i++) {
            AppPushConfig item = allConfigs.get(i);
            if (progMap.containsKey(item.getModule())) {
                if (cardMap.containsKey(item.getModule())) {
                    homePageLoader.dispatchRefresh(item.getModule());
                }

                // Leave modules also refresh the dashboard card when one is configured:
                // web-leave_agent becomes web-leave_agent2 and app-staff-attendance becomes
                // app-staff-attendance2.
                if (item.getModule().equals("web-leave_agent") || item.getModule().equals("app-staff-attendance")) {
                    if (cardMap.containsKey("web-leave_agent2")) {
                        homePageLoader.dispatchRefresh(item.getModule() + "2");
                    }
                }
            }
        }
    }

    /**
     * A guard link passed in the launch intent is forwarded to the visitor screen;
     * applyProgramAuth calls this.
     */
    private void handleGuardIntent() {
        String guardUri = getIntent().getStringExtra("webGuardUri");
        if (guardUri != null) {
            Intent intent = new Intent(this, GuardAddVisitorRest.class);
            intent.putExtra("webGuardUri", guardUri);
            startActivity(intent);
        }
    }

    /**
     * Acts on the launch intent once school data and module rights are both loaded. A crash report
     * in the intent is sent, and a push notification either has its message marked read or
     * switches to the role it was sent to.
     */
    private void handleNotificationIntent() {
        if (getIntent().hasExtra("report")) {
            String reportMessage = getIntent().getStringExtra("report");
            AppLog.d(simpleName, reportMessage);
            reportError(reportMessage);
        }
        Bundle extra = getIntent().getExtras();
        if (extra == null) return;

        boolean fromNotify = extra.getBoolean("notification", false);

        // The session flag keeps the notification state across a role switch, during which
        // switchToRole reuses these extras.
        if (session.isFromNotification() || fromNotify) { // opened from a push notification
            session.setFromNotification(true);
            String revModuleName = extra.getString("module");

            if (revModuleName == null) {
                revModuleName = "";
            }

            String revSchno = extra.getString("schno");
            String revRole = extra.getString("revrole");
            String revStdId = extra.getString("revstdid");
            String revPosId = extra.getString("revposid");
            boolean changeRole = false;

            // Broadcast messages need no role check and are marked read right away; the
            // getappmessage2 reply then opens the message.
            if (revModuleName.equals("edu_annpush")) {
                int readmsgid = Integer.parseInt(extra.getString("messageid", "0"));
                markMessageRead(readmsgid);
                session.setFromNotification(false);
            } else {
                // A switch is needed when the push names another school, the same school with
                // another role, the same parent role with another child, or the same teacher role
                // with another position. For other roles, a matching school and role still switch.
                // Empty or absent fields match anything: same school with no role given stays.
                if (revSchno != null && !revSchno.isEmpty()) {
                    if (!revSchno.equals(currentUser.getSchno())) { // current account from different school
                        changeRole = true;
                    } else {
                        if (revRole == null || revRole.isEmpty()) {
                            AppLog.d(simpleName, "同校不指定身份，不切換");
                        } else {
                            if (!revRole.equals(currentUser.getRole())) {
                                changeRole = true;
                            } else { // same role, same school
                                if (revRole.equals("par")) {
                                    AppLog.d(simpleName, "確認登入的小孩");
                                    if (revStdId == null || revStdId.isEmpty()) {
                                        AppLog.d(simpleName, "同身份不指定子女，不切換");
                                    } else {
                                        changeRole = !revStdId.equals(currentUser.getParStdid());
                                    }
                                } else if (revRole.equals("sch")) {
                                    AppLog.d(simpleName, "確認登入的職務");
                                    if (revPosId == null || revPosId.isEmpty()) {
                                        AppLog.d(simpleName, "同身份不指定職務，不切換");
                                    } else {
                                        changeRole = !revPosId.equals(currentUser.getPosid());
                                    }
                                } else {
                                    changeRole = true;
                                }
                            }
                        }
                    }
                } else {
                    AppLog.d(simpleName, "推播沒指定學校，不切換");
                    changeRole = false;
                }
                if (changeRole) {
                    roleList = new ArrayList<>();
                    String caIndex = this.currentUser.getCaIndex();
                    for (SchoolInfo schoolInfo : UserRoleCache.getInstance(this).findAll()) {
                        JSONObject item = new JSONObject();
                        try {
                            item.put("idno", this.currentUser.getIdentity());
                            item.put("posid", schoolInfo.getPosId());
                            item.put("posname", schoolInfo.getPosname());
                            item.put("ca_index", schoolInfo.getCaIndex());
                            item.put("name", schoolInfo.getName());
                            item.put("schno", schoolInfo.getSchno());
                            item.put("schname", schoolInfo.getSchname());
                            item.put("seyear", schoolInfo.getSeyear());
                            item.put("sesem", schoolInfo.getSesem());
                            item.put("school_type", schoolInfo.getSchoolType());
                            item.put("role", schoolInfo.getRole());
                            item.put("stdname", schoolInfo.getStdname());
                            // loginChk marks the row of the current account.
                            item.put("loginChk", caIndex.equals(schoolInfo.getCaIndex()));
                            item.put("isHeader", false);
                            item.put("type", "role");
                            item.put("stdid", schoolInfo.getStdid());
                            item.put("stdclsname", schoolInfo.getStdclsname());
                            item.put("stdseatno", schoolInfo.getStdseatno());
                            item.put("domain", schoolInfo.getDomain());
                            item.put("domain_prefix", schoolInfo.getDomainPrefix());
                            item.put("pic", schoolInfo.getPic());
                            item.put("userid", schoolInfo.getUserid());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        roleList.add(item);
                    }
                    // best match first: exact position / child, then role, then school
                    int yesSchno = -1, yesRole = -1, yesPos = -1, yesPar = -1;
                    // Walking from the end down to index 0 lets each match overwrite the previous
                    // one, so every variable ends on the lowest matching index; with the school
                    // matching at rows 4 and 1, yesSchno ends as 1.
                    for (int i = (roleList.size() - 1); i >= 0; i--) {
                        JSONObject jObj = roleList.get(i);
                        String schno = jObj.optString("schno");
                        String role = jObj.optString("role");
                        if (revSchno != null && schno.equals(revSchno)) {
                            yesSchno = i;
                            if (revRole != null && role.equals(revRole)) {
                                yesRole = i;
                                if (role.equals("sch")) {
                                    String posid = jObj.optString("posid");
                                    if (revPosId != null && posid.equals(revPosId)) {
                                        yesPos = i;
                                    }
                                } else if (role.equals("par")) {
                                    String studentid = jObj.optString("stdid");
                                    if (revStdId != null && studentid.equals(revStdId)) {
                                        yesPar = i;
                                    }
                                }
                            }
                        }
                    }
                    // The most specific match wins: position, then child, then role, then school.
                    // With no match at all, the message is only marked read.
                    if (yesPos >= 0) {
                        this.switchToRole(yesPos);
                        return;
                    }
                    if (yesPar >= 0) {
                        this.switchToRole(yesPar);
                        return;
                    }
                    if (yesRole >= 0) {
                        this.switchToRole(yesRole);
                        return;
                    }
                    if (yesSchno >= 0) {
                        this.switchToRole(yesSchno);
                        return;
                    }
                    int readmsgid = Integer.parseInt(extra.getString("messageid", "0"));
                    markMessageRead(readmsgid);
                    session.setFromNotification(false);
                } else {
                    int readmsgid = Integer.parseInt(extra.getString("messageid", "0"));
                    markMessageRead(readmsgid);
                    session.setFromNotification(false);
                }
            }
        }
    }

    // 角色清單 start
    private void showRoleDialog() {
        // Rebuilds roleList from the cached roles each time the dialog opens, marking the current
        // account's row with loginChk; switchToRole reads from this same list by index.
        roleList = new ArrayList<>();
        String caIndex = currentUser.getCaIndex();
        for (SchoolInfo schoolInfo : UserRoleCache.getInstance(this).findAll()) {
            JSONObject item = new JSONObject();
            try {
                item.put("idno", currentUser.getIdentity());
                item.put("posid", schoolInfo.getPosId());
                item.put("posname", schoolInfo.getPosname());
                item.put("ca_index", schoolInfo.getCaIndex());
                item.put("name", schoolInfo.getName());
                item.put("schno", schoolInfo.getSchno());
                item.put("schname", schoolInfo.getSchname());
                item.put("seyear", schoolInfo.getSeyear());
                item.put("sesem", schoolInfo.getSesem());
                item.put("school_type", schoolInfo.getSchoolType());
                item.put("role", schoolInfo.getRole());
                item.put("stdname", schoolInfo.getStdname());
                item.put("loginChk", caIndex.equals(schoolInfo.getCaIndex()));
                item.put("isHeader", false);
                item.put("type", "role");
                item.put("stdid", schoolInfo.getStdid());
                item.put("stdclsname", schoolInfo.getStdclsname());
                item.put("stdseatno", schoolInfo.getStdseatno());
                item.put("domain", schoolInfo.getDomain());
                item.put("domain_prefix", schoolInfo.getDomainPrefix());
                item.put("pic", schoolInfo.getPic());
                item.put("pro_classname", schoolInfo.getProClassName());
                item.put("userid", schoolInfo.getUserid());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            roleList.add(item);
        }

        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_role_manager, null);
        roleDialog = new AlertDialog.Builder(this).create();
        roleDialog.setView(dialogView);
        ImageView closeBtn = dialogView.findViewById(R.id.closeBtn);
        RecyclerView recyclerView = dialogView.findViewById(R.id.recyclerView);

        RoleAdapter roleAdapter = new RoleAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(roleAdapter);

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                roleDialog.dismiss();
            }
        });
        roleDialog.show();
    }

    /**
     * Lists roleList in the role dialog; a row tap switches to that role and closes the dialog.
     */
    public class RoleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;

        public RoleAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        class RoleViewHolder extends RecyclerView.ViewHolder {

            RelativeLayout rowLayout;
            AlleTextView nameText, classText, schoolText;
            RoundedImageView picView;

            ImageView iconView;

            RoleViewHolder(View itemView) {
                super(itemView);
                rowLayout = itemView.findViewById(R.id.layout);
                nameText = itemView.findViewById(R.id.nameText);
                classText = itemView.findViewById(R.id.clsText);
                schoolText = itemView.findViewById(R.id.schText);
                picView = itemView.findViewById(R.id.picView);
                iconView = itemView.findViewById(com.youth.banner.R.id.icon);
                rowLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition is the row's current index in roleList.
                        switchToRole(getAdapterPosition());
                        roleDialog.dismiss();
                    }
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.activity_role_manager_item, parent, false);
            return new RoleViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject item = roleList.get(position);
            RoleViewHolder vh = (RoleViewHolder) holder;

            try {
                String role = item.has("role") ? item.getString("role") : "";
                String schoolName = item.has("schname") ? item.getString("schname") : "";
                String prefix = item.optString("domain_prefix");
                String domain = item.optString("domain");

                if (item.has("loginChk") && item.getBoolean("loginChk")) {
                    vh.rowLayout.setSelected(true);
                    vh.iconView.setVisibility(View.VISIBLE);
                } else {
                    vh.rowLayout.setSelected(false);
                    vh.iconView.setVisibility(View.GONE);
                }

                vh.nameText.setText(currentUser.getName());

                // A non-empty domain prefix is shown in brackets before the school name, as in (P)
                // School.
                if (prefix.length() > 0) {
                    schoolName = String.format("(%s) %s", prefix, schoolName);
                }

                vh.schoolText.setText(schoolName);
                if (role.equals("sch")) {
                    String schno = item.optString("schno");
                    String posName = item.has("posname") ? item.getString("posname") : "";
                    String posClassName = item.optString("pro_classname");
                    if (!posClassName.isEmpty()) {
                        posName = String.format("%s(%s)", posName, posClassName);
                    }
                    // A missing or non-numeric userid leaves userId null for the photo loader.
                    Integer userId = null;
                    try {
                        userId = Integer.parseInt(item.optString("userid"));
                    } catch (NumberFormatException ex) {
                    }

                    vh.classText.setText(posName);
                    PersonalPhotoLoader.showTeacherPhotoWithDomain(vh.picView, domain, schno, userId);
                } else if (role.equals("par")) {
                    String stdName = item.has("stdname") ? item.getString("stdname") : "";
                    String stdId = item.has("stdid") ? item.getString("stdid") : "";
                    String stdSeat = item.optString("stdseatno");
                    String stdCls = String.format("%s %s號", item.optString("stdclsname"), stdSeat);
                    String schno = item.optString("schno");
                    // Parent rows show the child's name with the parent suffix in place of the
                    // user's name.
                    String stdNameStr = String.format("%s家長", stdName);

                    vh.nameText.setText(stdNameStr);
                    vh.classText.setText(stdCls);
                    PersonalPhotoLoader.showStudentPhotoWithDomain(vh.picView, domain, schno, Integer.parseInt(stdId));
                } else if (role.equals("std")) {
                    String schno = item.optString("schno");
                    String stdSeat = item.optString("stdseatno");
                    String stdCls = item.optString("stdclsname");
                    Integer userId = null;
                    try {
                        userId = Integer.parseInt(item.optString("userid"));
                    } catch (NumberFormatException ex) {
                    }
                    String stdClsText = String.format("%s %s號", stdCls, stdSeat);

                    vh.classText.setText(stdClsText);
                    PersonalPhotoLoader.showStudentPhotoWithDomain(vh.picView, domain, schno, userId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return roleList.size();
        }
    }
    // 角色清單 end


    public class AdBannerAdapter extends BannerAdapter<JSONObject, AdBannerAdapter.AdViewHolder> {

        private final LayoutInflater inflater;

        /**
         * Starts with an empty list; the Banner's setDatas supplies the items.
         */
        public AdBannerAdapter(Context context) {
            super(new ArrayList<JSONObject>());
            this.inflater = LayoutInflater.from(context);
        }

        class AdViewHolder extends RecyclerView.ViewHolder {

            ImageView adImageView;

            public AdViewHolder(View itemView) {
                super(itemView);
                adImageView = itemView.findViewById(R.id.img_pic);
            }
        }

        @Override
        public AdViewHolder onCreateHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_ad_banner, parent, false);
            return new AdViewHolder(view);
        }

        @Override
        public void onBindView(AdViewHolder holder, JSONObject data, int position, int size) {
            String filepath = data.optString("filepath");
            String domain = data.optString("domain");
            // The image address is the item's domain plus filepath, or the session domain plus
            // filepath when the item has no domain.
            String defaultUrl = session.getDomain().concat(filepath);
            String finalUrl = !domain.isEmpty() ? domain.concat(filepath) : defaultUrl;
            String link = data.optString("link");
            final String linkToken = data.optString("link_token");

            ((RequestBuilder) Glide.with(HomePageNewActivity.this).load(finalUrl).error(R.drawable.icon_picture)).into(holder.adImageView);

            holder.adImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every tap is reported first. Then an inapp link is routed inside the app, a
                    // link with a token starts a QR-code SSO, and any other link opens in a
                    // browser.
                    reportAdClick(data.optString("uuid"));
                    if (!link.isEmpty()) {
                        if (link.contains("inapp")) {
                            // in-app link: inapp://module/action
                            JSONObject obj = new JSONObject();
                            String msgStr = link.replace("inapp://", "");
                            try {
                                String[] msgs = msgStr.split("/");
                                obj.put("module", msgs[0]);
                                obj.put("action", msgs[1]);
                                Intent intent = new Intent();
                                if (QualaTroRouter.resolveMessageIntent(HomePageNewActivity.this, intent, obj)) {
                                    startActivity(intent);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            if (!StringUtil.isBlank(linkToken)) {
                                // The link is kept as the base that openQrcodeSso adds the
                                // returned uuid to.
                                ssoBaseUrl = link;
                                requestQrcodeSso(linkToken);
                            } else {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                startActivity(intent);
                            }
                        }
                    }
                }
            });
        }
    }


    /**
     * Records the visit and shows the rating prompt only when the count equals exactly 50, so it
     * appears on that one occasion.
     */
    private void showScoreRatingDialog() {
        UserCountCache.getInstance(this).recordDate(DateTools.currentTimestamp(8));
        if (UserCountCache.getInstance(this).count() == 50) {
            View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_show_score, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogView);

            ImageView closeBtn = dialogView.findViewById(R.id.closeBtn);
            AlleTextView cancelText = dialogView.findViewById(R.id.cancelBtn);
            AlleTextView confirmText = dialogView.findViewById(R.id.confirmBtn);

            AlertDialog dialog = builder.create();
            // A transparent window background lets the layout's own shape show.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            cancelText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            confirmText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=".concat(getPackageName()))));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=".concat(getPackageName()))));
                    }
                }
            });
            dialog.show();
        }
    }

    private void showLotteryBanner() {
        if (SchoolApp.getInstance().isFastClick()) {
            return;
        }
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_changhua_lottery_banner, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);

        ImageView closeBtn = dialogView.findViewById(R.id.closeBtn);
        RelativeLayout linkBtn = dialogView.findViewById(R.id.linkBtn);
        AlleTextView content = dialogView.findViewById(R.id.contentText);

        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Not cancelable, so only the close button dismisses it.
        dialog.setCancelable(false);

        SpannableString spannableString = new SpannableString("親愛的家長您好：\n恭喜您獲得彰化縣政府舉辦「彰化校園e指通」用戶抽獎活動資格，每位學生有一個抽獎機會，雙親不會重複中獎。\n活動獎項、名額及時程安排請參閱連結活動辦法，彰化縣政府將透過教育處臉書粉絲專頁公開直播抽獎過程，直播連結請點擊本則公告下方超連結開啟。\n請關注直播抽獎資訊，如果您幸運中獎，獎項將委託貴子女就讀的學校轉交，請洽該校總務處兌獎。");
        // Colors characters 22 to 28 of the message; the end index 29 is exclusive.
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#8615bb")), 22, 29, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        content.setText(spannableString);

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        linkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/boe.chc.edu"));
                startActivity(intent);
            }
        });
        dialog.show();
    }

    /**
     * Confirms before leaving for a learning site. Going on searches the keyword, and the getLink
     * reply opens the site and clears navigating; the tutorial option shows a full-screen picture
     * and clears navigating itself.
     */
    private void showTeachingDialog(String message, int resId, String keyword) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.notice))
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("直接前往",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                searchKeyword(keyword);
                            }
                        }).setNegativeButton("觀看教學",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FullScreenPicDialog fullScreenPicDialog = new FullScreenPicDialog(HomePageNewActivity.this, resId);
                        fullScreenPicDialog.show();
                        navigating = false;
                    }
                }).show();
    }

    /**
     * Requests the beacon list for teachers and students when the method map has ibeacon_punchin.
     * The value -1, which applyPrograms sets for teachers without the right but with the function
     * switch on, turns the card off.
     */
    private void checkIbeaconPunch() {
        if (!session.getMethodMap().containsKey("ibeacon_punchin")) {
            return;
        }
        String period = session.getMethodMap().get("ibeacon_punchin");
        if ("-1".equals(period)) return;

        if (currentUser.getRole().equals("sch") || currentUser.getRole().equals("std")) {
            startIbeaconPunch();
        }
    }

    /**
     * Sends a log record for this agency device to the agency server.
     */
    private void logAgencyDevice() {
        try {
            JSONObject jObj = new JSONObject();
            jObj.put("domain", SchoolApp.getInstance().getDomain());
            jObj.put("name", currentUser.getName());
            jObj.put("idno", currentUser.getIdentity());
            jObj.put("posname", currentUser.getPosname());
            jObj.put("role", currentUser.getRole());
            jObj.put("method", "log_record");
            jObj.put("schno", currentUser.getSchno());
            jObj.put("deviceid", SchoolApp.getInstance().getDeviceId());
            jObj.put("schname", currentUser.getSchname());
            new AppProgramApi(this).fetchAgencyDevice("agency_device_log_record",
                    SchoolApp.getInstance().getAgencyServerUrl(), jObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends the current access token for exchange; the getTokenExchange reply carries the secret
     * used by the ntpc_esa link.
     */
    private void sendAccessToken() {
        AppServiceApi api = new AppServiceApi(this);
        Map<String, String> para = new HashMap<>();
        para.put("access_token", session.getAccessToken());
        api.getTokenExchange(SchoolApp.getInstance().getDomain(), para);
    }

    /**
     * The method name doubles as the request name, so the reply returns to onSuccess under the
     * same name as the program.
     */
    private void requestSsoLogin(String method) {
        AppServiceApi api = new AppServiceApi(this);
        JSONObject para = new JSONObject();
        try {
            para.put("method", method);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        api.ssoLogin(method, session.getDomain(), para, SchoolApp.getInstance().getAccessToken());
    }

    /**
     * The link token is sent as the method; the insert_qrcode_sso reply or failure finishes the
     * flow.
     */
    private void requestQrcodeSso(String method) {
        try {
            JSONObject para = new JSONObject();
            para.put("method", method);
            new AppProgramApi(this).insertQrcodeSsoProgram(SchoolApp.getInstance().getDomain(), para, SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the key-store entry and the agency settings, clears all session data and restarts
     * the app. Errors in the first part are logged, and the clear and restart still run.
     */
    private void resetAppState() {
        try {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            store.deleteEntry("ALLE");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("is_agency", false);
            editor.putString("agency_time", "");
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }

        SchoolApp.getInstance().clearAll();
        restartApp();
    }

    /**
     * With tokenAlive the counter is reset and both server calls are fired; resetAppState runs
     * once both have answered. Without it, only the screen-saver settings are cleared.
     */
    private void logout(boolean tokenAlive) {
        if (tokenAlive) {
            tokenUpdateCount = 0;
            disableAccessToken();
            deleteUserDevice();
        }
        ScreenSaveUtil.clearScreenSaveSettings(this);
    }

    private void disableAccessToken() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("method", "disableAccessToken");
            obj.put("access_token", session.getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new AppServiceApi(this).updateToken(session.getDomain(), obj, session.getAccessToken());
    }

    /**
     * Sends a crash report parsed from its text by labels. Each field is the text between one
     * label and the next, with spaces and newlines removed; 'Error Model: pkg.ui.Foo' with package
     * pkg becomes ui.Foo.
     */
    private void reportError(String reportData) {
        AppServerApi api = new AppServerApi(this);
        JSONObject paras = new JSONObject();
        try {
            paras.put("access_token", session.getAccessToken());
            paras.put("domain", session.getDomain());
            paras.put("deviceid", session.getDeviceId());
            paras.put("ostype", "0");
            paras.put("typeno", session.getTypeNo());
            paras.put("osver", session.getOsVersion());
            paras.put("optype", "ALLE");
            paras.put("opid", currentUser.getIdentityMd5());
            paras.put("schno", currentUser.getSchno());
            paras.put("idno_md5", currentUser.getIdentityMd5());
            paras.put("errorappid", getPackageName());
            String model = reportData.substring(reportData.indexOf("Error Model: "), reportData.indexOf("Error Program: "));
            model = model.replace("Error Model: ", "").replace("\n", "").replace(" ", "");
            // The app's package prefix is stripped from the class name.
            model = model.replace(getPackageName() + ".", "");
            paras.put("errormodel", model);
            String program = reportData.substring(reportData.indexOf("Error Program: "), reportData.indexOf("Phone Model: "));
            program = program.replace("Error Program: ", "").replace("\n", "").replace(" ", "");
            paras.put("errorprogram", program);
            // The message is everything from the stack label on, without the end marker.
            String messageData = reportData.substring(reportData.indexOf("Stack:\n")).replace("****  End of current Report ***", "");
            paras.put("errormessage", messageData);
            String versionName = reportData.substring(reportData.indexOf("Version: "), reportData.indexOf("Package: "));
            versionName = versionName.replace("Version: ", "").replace("\n", "").replace(" ", "");
            paras.put("appversion", versionName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        api.logAppException(session.getApiServerUrl(), paras);
    }

    /**
     * Registers this device and account on the API server, including the module rights currently
     * in ModuleAuthStore.
     */
    private void registerDevice() {
        AppServerApi api = new AppServerApi(this);
        JSONObject para = new JSONObject();
        try {
            para.put("domain", session.getDomain());
            para.put("access_token", currentUser.getAccessToken());
            para.put("county", currentUser.getCountryName());
            para.put("county_id", currentUser.getCountry());
            para.put("schno", currentUser.getSchno());
            para.put("schname", currentUser.getSchname());
            para.put("schtype", currentUser.getSchoolType());
            para.put("role", currentUser.getRole());
            para.put("idno", currentUser.getIdentity());
            para.put("posname", currentUser.getPosname());
            para.put("clsno", currentUser.getClsno());
            para.put("seyear", currentUser.getSeyear());
            para.put("sesem", currentUser.getSesem());
            para.put("deviceid", session.getDeviceId());
            para.put("ostype", "0");
            para.put("typeno", session.getTypeNo());
            para.put("osver", session.getOsVersion());
            para.put("regid", session.getRegId());
            para.put("appid", session.getAppId());
            // buildAuthJson reads ModuleAuthStore as it is now, which during initApp is before the
            // getProgram reply refills it.
            para.put("auths", ModuleAuthStore.getInstance(this).buildAuthJson(currentUser.getIdentity(), currentUser.getSchno()));
            para.put("version_id", getString(R.string.maintain_version_id));
            para.put("app_version", session.getVersionName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        api.insertUserRecord(session.getApiServerUrl(), para);
    }

    /**
     * Removes this device's record; its reply counts toward the logout reset.
     */
    private void deleteUserDevice() {
        JSONObject para = new JSONObject();
        try {
            para.put("appid", session.getAppId());
            para.put("deviceid", session.getDeviceId());
            para.put("domain", session.getDomain());
            para.put("access_token", currentUser.getAccessToken());
            para.put("idno", currentUser.getIdentity());
            para.put("version_id", getString(R.string.maintain_version_id));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new AppServerApi(this).deleteUserDevice(session.getApiServerUrl(), para);
    }

    /**
     * Starts the app's launch activity with CLEAR_TOP, then exits through the session.
     */
    public void restartApp() {
        Intent intent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        startActivity(intent);
        session.exitApp();
    }

    /**
     * Status 1 opens the program's page, 2 explains that the account application was rejected, and
     * any other value opens the account site.
     */
    private void openExternalLink(String status, String mobile, String progNameEn) {
        if (status.equals("1")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            switch (progNameEn) {
                case "ntpc_bank":
                    intent.setData(Uri.parse("https://bank.ntpc.edu.tw/b"));
                    break;
                case "ntpc_store":
                    intent.setData(Uri.parse("https://esa.ntpc.edu.tw/"));
                    break;
                case "ntpc_platform":
                    intent.setData(Uri.parse("https://pts.ntpc.edu.tw/#!/links"));
                    break;
                case "ntpc_bar":
                    try {
                        // newer Facebook apps open the https link, older ones the fb:// page link
                        if (getPackageManager().getPackageInfo("com.facebook.katana", 0).versionCode >= 3002850) {
                            intent.setData(Uri.parse("https://www.facebook.com/ntpcedugov/"));
                        } else {
                            intent.setData(Uri.parse("fb://page/" + "1839278099650322"));
                        }
                        // If no app handles the chosen link, the web page is used. An exception,
                        // for example when the Facebook app is not installed, leads to the same
                        // page.
                        if (intent.resolveActivity(getPackageManager()) == null) {
                            Log.d(simpleName, "resolveActivity空的，用 https");
                            intent.setData(Uri.parse("https://zh-tw.facebook.com/ntpcedugov/"));
                        }
                    } catch (Exception e) {
                        Log.d(simpleName, "新北學bar跳轉失敗 = " + e);
                        intent.setData(Uri.parse("https://zh-tw.facebook.com/ntpcedugov/"));
                    }
                    // The click is reported whichever link is opened.
                    reportNtpcBarClick();
                    break;
                case "ntpc_esa":
                    // Uses ssoSecret from the getTokenExchange reply, so that reply must arrive
                    // first.
                    intent.setData(Uri.parse(SchoolApp.getInstance().getDomain().concat("Login.do?method=app&uuid=").concat(ssoSecret)));
                    break;
                default:
                    break;
            }
            startActivity(intent);
        } else if (status.equals("2")) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("您的親師生平台帳號申請已由導師退件。")
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://esa.ntpc.edu.tw/"));
            startActivity(intent);
        }
    }

    /**
     * Receives every successful reply and routes it by apiName. Any exception inside a case is
     * logged and the rest of that case is skipped.
     */
    @Override
    public void onSuccess(JSONArray data, String apiName, JSONObject extra) {
        AppLog.d(simpleName, "ApiName = " + apiName + " para = " + data + " extra = " + extra);
        try {
            // The getAbsent0/1/2 replies mark their slot as loaded only when the first row has a
            // non-empty abstime.
            if (apiName.startsWith("getAbsent")) {
                if (data.length() > 0) {
                    final JSONObject record = data.getJSONObject(0);
                    String abstime = record.has("abstime") ? record.getString("abstime") : "";
                    if (abstime.length() > 0) {
                        int slot = -1;
                        switch (apiName) {
                            case "getAbsent0":
                                slot = 0;
                                break;
                            case "getAbsent1":
                                slot = 1;
                                break;
                            case "getAbsent2":
                                slot = 2;
                                break;
                        }
                        switch (slot) {
                            case 0:
                                absent0Loaded = true;
                                break;
                            case 1:
                                absent1Loaded = true;
                                break;
                            case 2:
                                absent2Loaded = true;
                                break;
                        }
                    }
                }
            } else if (apiName.startsWith("getBigdata_")) {
                statisticFragment.onBigdataLoaded(apiName, data);
            } else {
                switch (apiName) {
                    // Base data has arrived: the loading dialog closes, the lists are saved, the
                    // user info is redrawn, and the notification is handled if module rights are
                    // also loaded.
                    case "App_info_reflash":
                        try {
                            initDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        schoolDataLoaded = true;
                        handleMessageList(data);
                        if (schoolDataLoaded && programAuthLoaded) {
                            handleNotificationIntent();
                        }
                        break;
                    case "getPunchCard": {
                        JSONObject obj = data.optJSONObject(0) == null ? new JSONObject() : data.optJSONObject(0);
                        JSONObject settingObject = obj.optJSONObject("setting") == null ? new JSONObject() : obj.optJSONObject("setting");
                        if (obj.has("config")) {
                            JSONObject configObject = obj.optJSONObject("config");
                        } else {
                            JSONObject configObject = new JSONObject();
                        }
                        boolean internalIp = obj.optBoolean("is_internal_ip");


                        String mil = settingObject.optString("mil");
                        SchoolApp.getInstance().setMil(mil);

                        String punchCard = settingObject.optString("punch_card");
                        String punchCardIpLimit = settingObject.optString("punch_card_ip_limit");
                        // Punching is on only when punch_card is 1, and then mil 1 or
                        // punch_card_ip_limit 1 requires an internal IP. For example, punch_card
                        // 1, mil 0, limit 1 and an external IP give off.
                        if (punchCard.equals("1")) {
                            if (mil.equals("1") && !internalIp) {
                                SchoolApp.getInstance().setPunchCardEnabled(false);
                            } else {
                                SchoolApp.getInstance().setPunchCardEnabled(punchCardIpLimit.equals("1") ? internalIp : true);
                            }
                        } else {
                            SchoolApp.getInstance().setPunchCardEnabled(false);
                        }
                        // The hot-key bar is built once the punch setting is known; the failure
                        // case builds it too.
                        buildLauncherButtons();
                        break;
                    }
                    case "getAppmodulelog":
                        // Server launch counts replace the local ones before the grid is sorted.
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject moduleLog = data.optJSONObject(i);
                            clickCounts.put(moduleLog.optString("progid"), moduleLog.optInt("count"));
                        }
                        refreshGrid();
                        break;
                    case "getProgram":
                        applyPrograms(data, extra);
                        break;

                    case "getProgauth_web":
                        programAuthLoaded = true;
                        applyProgramAuth(data, extra);
                        if (schoolDataLoaded && programAuthLoaded) {
                            handleNotificationIntent();
                        }
                        break;
                    case "updateToken":
                    case "deleteUserDevice":
                        // Counts replies to updateToken and deleteUserDevice, whether they succeed
                        // or fail. logout(true) resets the counter to 0 and then fires both calls,
                        // so the app state is wiped only after both have answered.
                        tokenUpdateCount += 1;
                        if (tokenUpdateCount >= 2) {
                            resetAppState();
                        }
                        break;
                    case "getBeacon":
                        // The list is kept so that ranging can restart after permissions are
                        // granted.
                        beaconArray = data;
                        setupBeaconCard(data, extra);
                        break;
                    case "getAD":
                        bannerData = data;
                        updateBanner(data);
                        break;
                    case "getappmessage2":
                        openQualaTroDetail(data);
                        break;
                    case "scadat":
                        // List replies are filed under the card key that cardMap uses, and all
                        // cards are rebuilt.
                        listMap.put("dailymgt", homePageLoader.parseList("dailymgt", data, extra));
                        refreshCards();
                        break;
                    case "newLsnadm":
                    case "lsnadm":
                        listMap.put("web-lsnmgt", homePageLoader.parseList("web-lsnmgt", data, extra));
                        refreshCards();
                        break;
                    case "getDashboard":
                        listMap.put("web-leave_agent2", homePageLoader.parseList("web-leave_agent2", data, extra));
                        refreshCards();
                        break;
                    case "approve_list":
                        listMap.put("web-leave_agent", homePageLoader.parseList("web-leave_agent", data, extra));
                        refreshCards();
                        break;
                    case "getappmessage":
                        listMap.put("web-msg_hub", homePageLoader.parseList("web-msg_hub", data, extra));
                        refreshCards();
                        // The grid is notified as well, so the message hub badge is redrawn.
                        programGridAdapter.notifyDataSetChanged();
                        break;
                    case "getSubscribe":
                        updateUnreadCount(extra);
                        break;
                    case "getServerAnnounce":
                        handleAnnouncements(data, extra);
                        break;
                    // If the first row has showreg 1, the parent is asked to finish the account
                    // binding.
                    case "getShowReg": {
                        JSONObject regInfo = data.optJSONObject(0) == null ? new JSONObject() : data.optJSONObject(0);
                        if (regInfo.optString("showreg").equals("1")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle("提示");
                            builder.setMessage("您尚未完成臺北市親師生平台親子綁定 是否前往設定？");
                            builder.setCancelable(false);
                            builder.setPositiveButton("前往綁定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(HomePageNewActivity.this, PSRegActivity.class));
                                }
                            });
                            builder.setNegativeButton("暫不綁定", null);
                            builder.show();
                        }
                        break;
                    }
                    case "getBigdataGroup":
                        statisticFragment.setGroups(data);
                        break;
                    case "keywordSearch":
                    case "getSearchOption":
                    case "getNromalSearch":
                    // Search replies are handed to the search fragment as arguments, and it
                    // reloads from them.
                    case "getSchDetail": {
                        Bundle bundle = new Bundle();
                        bundle.putString("apiName", apiName);
                        bundle.putString("para", data.toString());
                        bundle.putString("extra", extra.toString());
                        searchFragment.setArguments(bundle);
                        searchFragment.loadArguments();
                        break;
                    }
                    case "insert_qrcode_sso":
                        openQrcodeSso(data, extra);
                        break;

                    case "ntpc_highschool_login":
                        handleExternalSite(extra);
                        break;
                    case "ntpc_f4a_login":
                        launchThirdPartyApp(extra, apiName);
                        break;
                    case "ntpc_uniigym_login":
                        launchThirdPartyApp(extra, apiName);
                        break;
                    case "ntpc_oha_classroom":
                        handleExternalSite(extra);
                        break;
                    case "ntpc_sso_login":
                        handleSsoLogin(extra);
                        break;
                    case "ntpc_camp":
                        handleExternalSite(extra);
                        break;
                    case "ntpc_platform":
                    case "ntpc_bank":
                    case "ntpc_store":
                    case "ntpc_bar":
                        navigating = false;
                        openExternalLink("1", "", apiName);
                        break;
                    // The guard is released first, and an empty reply opens nothing. Accounts
                    // flagged hasadaccount open directly; the others go by acc_status.
                    case "ntpc_esa": {
                        navigating = false;
                        if (data.length() == 0) {
                            return;
                        }
                        String acc_status = data.optJSONObject(0).optString("acc_status");
                        String mobile = data.optJSONObject(0).optString("mobile");
                        // users with an account go straight in
                        if (extra.optBoolean("hasadaccount")) {
                            openExternalLink("1", mobile, apiName);
                        } else {
                            openExternalLink(acc_status, mobile, apiName);
                        }
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        break;
                    }
                    case "getTokenExchange":
                        if (data.length() > 0) {
                            ssoSecret = data.getJSONObject(0).optString("secret");
                            // Parents still need an account status check before the link opens;
                            // the ntpc_esa reply finishes it.
                            if (currentUser.getRole().equals("par")) {
                                requestAccStatus("ntpc_esa");
                            } else {
                                openExternalLink("1", "", "ntpc_esa");
                                navigating = false;
                                loadingDialog.dismiss();
                            }
                        } else {
                            Toast.makeText(this, "代登入失敗", Toast.LENGTH_LONG).show();
                            navigating = false;
                        }
                        break;
                    // Opens the found path in the YouTube app, or with any handler if that fails;
                    // a blank path opens nothing.
                    case "getLink": {
                        String path = data.optJSONObject(0).optString("path");
                        navigating = false;

                        if (!StringUtil.isBlank(path)) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setPackage("com.google.android.youtube");
                                intent.setData(Uri.parse(path));
                                startActivity(intent);
                            } catch (Exception e) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(path));
                                startActivity(intent);
                            }
                        }
                        break;
                    }
                    case "ad_type":
                        showPopupBanner(data);
                        break;

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleMessageList(JSONArray data) throws JSONException {
        homePageLoader.saveLists(data, currentUser.getSchno());
        refreshUserInfo();
    }

    /**
     * With a uuid, the SSO page gets it as its access token; without one, the portal page opens.
     */
    private void handleSsoLogin(JSONObject extra) {
        loadingDialog.dismiss();
        navigating = false;

        String uuid = extra.optString("uuid");
        if (!StringUtil.isBlank(uuid)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://sso.ntpc.edu.tw/login.aspx?access_token=".concat(uuid)));
            startActivity(intent);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://pts.ntpc.edu.tw/#!/links"));
            startActivity(intent);
        }

    }

    private void handleExternalSite(JSONObject extra) {
        loadingDialog.dismiss();
        navigating = false;
        String url = extra.optString("url");
        if (!url.isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        }
    }

    /**
     * getLaunchIntentForPackage returns null when the app is not installed, so putExtra throws and
     * the catch offers the store page instead.
     */
    private void launchThirdPartyApp(JSONObject extra, String progName) {
        loadingDialog.dismiss();
        navigating = false;
        final String pkg = extra.optString("android_pkg");
        String token = extra.optString("token");
        String from = extra.optString("from");

        try {
            Intent intent = getPackageManager().getLaunchIntentForPackage(pkg);
            intent.putExtra("from", from);
            intent.putExtra("token", token);
            // The other app starts in a fresh task, with the token and source passed as extras.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
            String appName = "";
            if (progName.equals("ntpc_f4a_login")) {
                appName = "動健康";
            } else if (progName.equals("ntpc_uniigym_login")) {
                appName = "Uniigym";
            }
            DialogHelper dialogHelper = new DialogHelper(this);
            AlertDialog dialog = dialogHelper.buildMessageDialog(getString(R.string.notice), "尚未安裝" + appName + "，是否前往下載？")
                    .setPositiveButton("前往", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + pkg));

                                startActivityForResult(intent, 100);
                            } catch (ActivityNotFoundException anfe) {
                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=" + pkg));
                                startActivityForResult(intent, 100);

                            }
                        }
                    })
                    .create();
            dialog.show();
        }
    }

    /**
     * A uuid opens the saved banner link with the uuid and &app=true appended; otherwise the
     * server's error text, or a generic failure message, is shown.
     */
    private void openQrcodeSso(JSONArray data, JSONObject extra) {
        String uuid = extra.optString("uuid");
        String error = extra.optString("error");
        if (!StringUtil.isBlank(uuid)) {
            String url = String.format("%s%s&app=true", ssoBaseUrl, uuid);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } else {
            if (!StringUtil.isBlank(error)) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.error)
                        .setMessage(error)
                        .setPositiveButton(R.string.confirm, null)
                        .show();
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.error)
                        .setMessage("開啟失敗")
                        .setPositiveButton(R.string.confirm, null)
                        .show();
            }
        }
    }

    private void requestAdvertisement() {
        try {
            JSONObject para = new JSONObject();
            new AppProgramApi(this).getAdvertisement(SchoolApp.getInstance().getDomain(),
                    para, SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty list hides the banner. Otherwise a new adapter is set with a 5000 ms loop, and the
     * height is 32% of the screen width: 1080 px gives 345 px.
     */
    private void updateBanner(JSONArray data) {
        if (data.length() < 1) {
            banner.setVisibility(View.GONE);
            return;
        }
        banner.setVisibility(View.VISIBLE);
        adAdapter = new AdBannerAdapter(this);
        banner.setStartPosition(0)
                .setAdapter(adAdapter, true)
                .addBannerLifecycleObserver(this)
                .setIndicator(new CircleIndicator(this))
                .setLoopTime(5000L)
                .setBannerGalleryEffect(0, 5)
                .setIndicatorNormalColor(Color.parseColor("#e8e8e8"))
                .setIndicatorSelectedColor(Color.WHITE);

        banner.getLayoutParams().height = (int) (SchoolApp.getInstance().getScreenWidth() * 0.32);
        try {
            List<JSONObject> bannerList = new ArrayList<>();
            for (int i = 0; i < data.length(); i++) {
                bannerList.add(data.getJSONObject(i));
            }
            banner.setDatas(bannerList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The reply comes back as ad_type and opens the popup.
     */
    private void requestPopup(String type) {
        try {
            JSONObject para = new JSONObject();
            para.put("ad_type", type);
            new AppProgramApi(this).getPopupBanner("ad_type", SchoolApp.getInstance().getDomain(),
                    para, SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the popup banners. Ticking the box saves the current timestamp, and checkPopupBanner
     * skips the request while currentTimestamp(8) still returns that value.
     */
    private void showPopupBanner(JSONArray data) {
        if (data.length() < 1) {
            return;
        }
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_popup_banner, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        CheckBox checkBox = dialogView.findViewById(R.id.checkBox);
        ImageView closeBtn = dialogView.findViewById(R.id.closeBtn);
        Banner popupBanner = dialogView.findViewById(R.id.banner);
        AdBannerAdapter popupAdapter = new AdBannerAdapter(this);

        popupBanner.setStartPosition(0)
                .setAdapter(popupAdapter, true)
                .addBannerLifecycleObserver(this)
                .setIndicator(new CircleIndicator(this))
                .setLoopTime(5000L)
                .setIndicatorNormalColor(Color.parseColor("#e8e8e8"))
                .setIndicatorSelectedColor(Color.parseColor("#3994fd"));

        try {
            List<JSONObject> bannerList = new ArrayList<>();
            for (int i = 0; i < data.length(); i++) {
                bannerList.add(data.getJSONObject(i));
            }
            popupBanner.setDatas(bannerList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // 24 dp side insets keep the dialog off the screen edges.
        dialog.setView(dialogView, (int) DensityUtil.dpToPx(24.0F, this), 0, (int) DensityUtil.dpToPx(24.0F, this), 0);

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HomePageNewActivity.this);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("popup_date", DateTools.currentTimestamp(8));
                    editor.apply();
                }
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

    /**
     * Opens the message detail screen for the first returned message, flagged as coming from a
     * notification and carrying its id.
     */
    private void openQualaTroDetail(JSONArray data) throws JSONException {
        if (data.length() > 0) {
            String rawData = null;
            JSONObject message = data.getJSONObject(0);
            if (message.has("rawdata")) {
                rawData = message.getString("rawdata");
            }
            int msgId = message.optInt("id");
            Intent intent = new Intent(this, QualaTroDetailActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("notification", true);
            bundle.putString("messageid", String.valueOf(msgId));
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * Rebuilds the tab items so the education tab shows the new unread count.
     */
    public void updateUnreadCount(JSONObject extra) {
        unreadCount = extra.optInt("unread_count");
        if (tabFragment != null) {
            tabFragment.setItems(buildMenuItems());
        }
    }

    /**
     * Asks the main server for announcements for this app, country and school; the reply arrives
     * as getServerAnnounce.
     */
    private void loadAnnouncements() {
        try {
            JSONObject param = new JSONObject();
            param.put("method", "allann");
            param.put("ostype", "1");
            param.put("appid", SchoolApp.getInstance().getAppId());
            param.put("domain", session.getDomain());
            param.put("country_id", currentUser.getCountry());
            param.put("schno", currentUser.getSchno());
            param.put("version_name", session.getVersionName());
            param.put("version_id", getString(R.string.maintain_version_id));
            new AnnounceApi(this).fetchServerAnnounce(session.getMainServerUrl(), param);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the version notes once per installed version and opens the full announcement screen
     * for the entries to show. In blocked mode only entries flagged blocked are shown; otherwise
     * only ids not yet in AnnounceStore, so with ids 1, 2 and 3 and id 2 stored, 1 and 3 are
     * shown.
     */
    private void handleAnnouncements(JSONArray data, JSONObject extra) throws JSONException {
        String curVer = session.getVersionName();
        String recordVer = PreferenceManager.getDefaultSharedPreferences(this).getString("version_name", "");
        JSONObject versionInfo = extra.has("version_info") ? extra.getJSONObject("version_info") : new JSONObject();

        versionTitle = versionInfo.optString("title");
        versionContent = versionInfo.optString("content");

        // The current version is saved before the dialog, so the notes appear once after each
        // update.
        if (!curVer.equals(recordVer)) {

            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString("version_name", curVer)
                    .apply();

            if (versionContent.length() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(versionTitle);
                builder.setMessage(versionContent);
                builder.setPositiveButton("確定", null);
                builder.create().show();
            }
        }
        JSONArray dataList = new JSONArray();
        boolean blocked = extra.optBoolean("blocked");
        for (int i = 0; i < data.length(); i++) {
            JSONObject announcement = data.getJSONObject(i);
            int id = announcement.optInt("id");
            if (blocked) {
                if (announcement.getBoolean("blocked")) {
                    dataList.put(announcement);
                }
            } else {
                if (!AnnounceStore.getInstance(this).exists(id)) {
                    dataList.put(announcement);
                }
            }
        }

        if (dataList.length() > 0) {
            Intent intent = new Intent(this, FullAnnounceActivity.class);
            intent.putExtra("showData", dataList.toString());
            intent.putExtra("blocked", blocked);
            startActivity(intent);
        }
    }

    /**
     * Rebuilds all cards from listMap. Each card shows up to 3 rows, except the leave dashboard,
     * which shows all of them, and takes its order from cardMap, or 1 when no setting exists.
     */
    private void refreshCards() throws JSONException {
        cardItems = new ArrayList<>();
        for (Map.Entry<String, JSONArray> entry : listMap.entrySet()) {
            JSONObject card = new JSONObject();
            final String progNameEn = entry.getKey(); // 卡片標題
            JSONArray dataList = entry.getValue();
            card.put("prog_name_en", progNameEn);
            card.put("list_size", dataList.length());
            JSONArray showList = new JSONArray();
            int limit = 3;
            if (progNameEn.equals("web-leave_agent2")) {
                limit = dataList.length();
            }
            for (int i = 0; i < limit; i++) {
                if (dataList.length() > i) {
                    showList.put(dataList.getJSONObject(i));
                }
            }
            card.put("dataList", showList);

            JSONObject setting = cardMap.get(progNameEn);
            if (setting != null) {
                card.put("order", setting.optInt("order"));
            } else {
                card.put("order", 1);
            }
            cardItems.add(card);
        }

        // Ascending order. Cards with equal order keep the map's iteration order, which HashMap
        // does not fix.
        Collections.sort(cardItems, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject lObj, JSONObject rObj) {
                return lObj.optInt("order") - rObj.optInt("order");
            }
        });

        // The empty text depends on whether any list reply came in, not on whether the lists have
        // rows.
        if (listMap.size() > 0) {
            noDataText.setVisibility(View.GONE);
        } else {
            noDataText.setVisibility(View.VISIBLE);
        }
        this.recyclerViewAdapter.setItems(cardItems);
    }

    /**
     * Records a banner click with its uuid.
     */
    protected void reportAdClick(String uuid) {
        try {
            JSONObject para = new JSONObject();
            para.put("op_code", "advertisement_click");
            JSONObject data = new JSONObject();
            data.put("uuid", uuid);
            para.put("op_data", data);
            new EduPointService(this).insertRecord(session.getDomain(), para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void reportNtpcBarClick() {
        try {
            JSONObject para = new JSONObject();
            para.put("op_code", "ntpc_bar_click");
            para.put("op_data", new JSONObject());
            new EduPointService(this).insertRecord(session.getDomain(), para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the programs reply. Each program enabled in the user's role column is added to
     * programFilter and the session, and app-only programs go into the freshly cleared
     * ModuleAuthStore. The method map is built next, then startup continues: tourists build the
     * grid at once, other roles build tabs and ask for module rights.
     */
    private void applyPrograms(JSONArray data, JSONObject extra) throws JSONException {
        JSONArray methods;
        if (extra.has("method_list")) {
            methods = extra.getJSONArray("method_list");
        } else {
            methods = new JSONArray();
        }
        ModuleAuthStore.getInstance(this).clear();
        session.clearPrograms();
        for (int i = 0; i < data.length(); i++) {
            JSONObject obj = data.getJSONObject(i);
            String role = currentUser.getRole();
            String roleVal = "0";
            // Tourists and citizens use the citizen column, teachers and volunteers the sch
            // column. Any other role keeps 0 and gets no programs.
            switch (role) {
                case "tourist":
                case "crd":
                    roleVal = obj.optString("citizen");
                    break;
                case "sch":
                case "sol":
                    roleVal = obj.optString("sch");
                    break;
                case "par":
                    roleVal = obj.optString("par");
                    break;
                case "std":
                    roleVal = obj.optString("std");
                    break;
            }
            if (roleVal.equals("1")) {
                String switchVal = obj.optString("app_only_switch");
                String progNameEn = obj.optString("program_name_en");
                // App-only programs, and for parents the two health programs, are added to
                // ModuleAuthStore here with auth 1.
                if (switchVal.equals("1") || (role.equals("par") && (progNameEn.equals("stdhealth") || progNameEn.equals("web-health")))) {
                    AppPushConfig config = new AppPushConfig(null, "", "", "", "1", obj.optString("program_name"), progNameEn, "", Boolean.FALSE);
                    ModuleAuthStore.getInstance(this).add(config);
                }
                programFilter.put(progNameEn, "");
                // A related program is enabled together with its partner.
                if (session.getRelatedProgramMap().containsKey(progNameEn)) { // related modules are enabled together
                    programFilter.put(session.getRelatedProgramMap().get(progNameEn), "");
                }
                session.registerProgram(progNameEn);
            }
        }
        AppLog.d(simpleName, "programFilterMap = " + programFilter);
        session.setProgramFilterMap(programFilter);
        HashMap<String, String> methodFilter = new HashMap<>();
        for (int i = 0; i < methods.length(); i++) {
            JSONObject method = methods.getJSONObject(i);
            String methodVal = "";
            String progName = method.optString("program_name_en");
            // Teachers keep methods with sch 1, and ibeacon_punchin with is_func_switch 1 is kept
            // as -1, which checkIbeaconPunch treats as off. Parents and students keep their
            // flagged methods, and every other role keeps all methods.
            if (currentUser.getRole().equals("sch")) {
                if (method.optString("sch").equals("1")) {
                    methodVal = "";
                } else {
                    if ("ibeacon_punchin".equals(progName) && "1".equals(method.optString("is_func_switch"))) {
                        methodVal = "-1";
                    } else {
                        continue;
                    }
                }
            } else if (currentUser.getRole().equals("par")) {
                if (method.optString("par").equals("1")) {
                    methodVal = "";
                } else {
                    continue;
                }
            } else if (currentUser.getRole().equals("std")) {
                if (method.optString("std").equals("1")) {
                    methodVal = "";
                } else {
                    continue;
                }
            }
            methodFilter.put(progName, methodVal);
        }
        session.setMethodMap(methodFilter);
        AppLog.d(simpleName, "methodFilterMap = " + methodFilter);

        if (!currentUser.getRole().equals("tourist")) {
            setupTabs();
            requestProgramAuth();
            requestDetail();
        } else {
            session.buildPrograms(this, currentUser.getRole(), currentUser.getSchno());
            refreshGrid();
            refreshUserInfo();
        }

        // These checks read the method map just set.
        checkLotteryBanner();
        checkAdvertisement();
        checkIbeaconPunch();
        checkPopupBanner();
    }

    /**
     * Sends every program in programFilter as special_programs; the reply arrives as
     * getProgauth_web.
     */
    private void requestProgramAuth() {
        JSONObject para = new JSONObject();
        try {
            JSONArray programs = new JSONArray();
            for (String program : programFilter.keySet()) {
                programs.put(program);
            }
            para.put("method", "getByCa");
            para.put("special_programs", programs);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new AppServiceApi(this).getProgauthWeb(session.getDomain(), para, session.getAccessToken());
    }

    /**
     * Shows a blocking dialog, clears the base-data caches and, when online, requests fresh app
     * info; the App_info_reflash reply or failure closes the dialog.
     */
    private void loadBaseData() {
        initDialog = new ProgressDialog(this);
        initDialog.setMessage(getString(R.string.loading));
        initDialog.setCancelable(false);
        initDialog.show();
        CourseCache.getInstance(this).clear();
        DeptStore.getInstance(this).clear();
        PositionStore.getInstance(this).clear();
        SemesterCache.getInstance(this).clear();
        StudentStore.getInstance(this).clear();
        TeacherCache.getInstance(this).clear();
        if (session.isNetworkAvailable(this)) {
            new AppServiceApi(this).refreshAppInfo(session.getDomain(), new JSONObject(), session.getAccessToken());
        }
    }

    private void checkAdvertisement() {
        if (session.getMethodMap().containsKey("advertisement")) {
            requestAdvertisement();
        }
    }

    /**
     * Picks the program server from the domain: a few domains use their own server, two use the
     * main server, and the rest use the central server. A failure retries once after switching the
     * program server.
     */
    protected void requestProgramList() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("schno", currentUser.getSchno());

            AppProgramApi api = new AppProgramApi(this);
            if (session.getDomain().contains("mswebitr.mlc.edu.tw") || session.getDomain().contains("sch.nc.hcc.edu.tw") || session.getDomain().contains("test.vendor.example")) {
                api.getProgram(session.getDomain(), obj);
            } else if (session.getDomain().contains("tw.com.gartavan.app.scss12.schapp") || session.getDomain().contains("tw.com.gartavan.app.scss12.schteaapp")) {
                api.getProgram(session.getMainServerUrl(), obj);
            } else {
                api.getProgram(session.getCentralServerUrl(), obj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for the punch-card settings; the reply arrives as getPunchCard.
     */
    protected void requestSchoolInfo() {
        JSONObject para = new JSONObject();
        try {
            new LeaveAgentApi(this).getPunchCard(session.getDomain(), para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The reply comes back under apiName, so passing a program name routes it to that program's
     * case in onSuccess.
     */
    protected void requestAccStatus(String apiName) {
        JSONObject postObj = new JSONObject();
        try {
            postObj.put("method", "getAccStatus");
            postObj.put("paridno", currentUser.getIdentity());
            postObj.put("stdid", currentUser.getParStdid());
            new StdBasicApi(this).getAccStatus(apiName, session.getDomain(),
                    postObj, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void requestDetail() {
        JSONObject postObj = new JSONObject();
        try {
            postObj.put("method", "detail");
            if (currentUser.getRole().equals("tourist")) {
                return;
            }
            new AnnPushApi(this).fetchSubscribe(SchoolApp.getInstance().getDomain(), postObj, SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The getappmessage2 reply opens the message detail.
     */
    protected void markMessageRead(int messageid) {
        JSONObject para = new JSONObject();
        try {
            para.put("appid", session.getAppId());
            para.put("id", messageid);
            new AppMessageApi(this).getAppMessageV2(session.getDomain(), para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for this identity's launch counts. The getAppmodulelog reply sorts the grid, and a
     * failure requests the program list again.
     */
    protected void requestModuleLog() {
        JSONObject para = new JSONObject();
        try {
            para.put("method", "getModuleTimes");
            para.put("idno", currentUser.getIdentity());
            new AppServerApi(this).getAppModuleLog(SchoolApp.getInstance().getApiServerUrl(), para);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // -------------------------------------Ibeacon card -----------------------
    private void setupBeaconCard(JSONArray data, JSONObject extra) throws JSONException {
        // An empty list hides the card. Otherwise the card is styled, permissions are checked, the
        // status is shown and ranging starts.
        if (data.length() < 1) {
            ibeaconCardShown = false;
            ibeaconCard.setVisibility(View.GONE);
            return;
        }
        updateIbeaconUi();
        checkBluetoothPermission();
        ibeaconCardShown = true;
        ibeaconCard.setVisibility(View.VISIBLE);
        updateBeaconStatus();
        startBeaconRanging(data);
        ibeaconCard.setOnClickListener(view -> openBleSignActivity(view));
    }

    private void startBeaconRanging(JSONArray data) throws JSONException {
        if (locationGranted && bluetoothOn && bleSupported) {   // scan only with location, bluetooth and BLE available
            // A new scanner is made on each call. Enter, exit and range events all set the
            // beacon's state and recompute the nearest one.
            beaconScanner = new BeaconScanner(this);
            beaconScanner.setListener(new BeaconScanner.Listener() {
                @Override
                public void onBeaconEnter(Beacon beacon) {
                    beaconState.put(beacon.getKey(), Boolean.TRUE);
                    updateBeaconStatus();
                }

                @Override
                public void onBeaconExit(Beacon beacon) {
                    beaconState.put(beacon.getKey(), Boolean.FALSE);
                    updateBeaconStatus();
                }
            });
            beaconScanner.setRangeListener(new BeaconScanner.RangeListener() {
                @Override
                public void onRangeUpdate(BeaconSignal signal) {
                    beaconRssi.put(signal.getKey(), signal.getRssi());
                    beaconState.put(signal.getKey(), Boolean.TRUE);
                    updateBeaconStatus();
                }
            });

            for (int i = 0; i < data.length(); i++) {
                JSONObject beaconConfig = data.getJSONObject(i);
                String beaconUuid = beaconConfig.optString("beacon_uuid");
                int beaconMajor = beaconConfig.optInt("beacon_majorid");
                int beaconMinor = beaconConfig.optInt("beacon_minorid");
                // Keys join UUID, major and minor, so U, 1 and 2 give U_1_2; the scanner events
                // use the same keys.
                String key = beaconUuid + "_" + beaconMajor + "_" + beaconMinor;
                beaconState.put(key, Boolean.FALSE);
                beaconKeys.add(key);
                beaconData.put(key, beaconConfig);
                Beacon beacon = Beacon.of(beaconUuid, beaconMajor, beaconMinor);
                beaconScanner.addBeacon(beacon);
            }
            beaconScanner.startScan();

        }
    }

    private void openBleSignActivity(View v) {
        Intent intent = new Intent(this, BLESignActivity.class);
        if (maxBeacon != null) {
            intent.putExtra("maxBeacon", maxBeacon.toString());
        }
        startActivity(intent);
    }

    // card colors depend on the role
    private void updateIbeaconUi() {
        if (currentUser.getRole().equals("std")) {
            ibeaconTitleImage.setImageResource(R.drawable.icon_map_marker_white);
            // The background is loaded through Glide into a CustomTarget and set on the layout
            // when ready.
            Glide.with(this).load(R.drawable.icon_ibeacon_bg_orange).into(new CustomTarget<Drawable>() {
                @Override
                public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                    ibeaconLayout.setBackground(resource);
                }

                @Override
                public void onLoadCleared(Drawable placeholder) {

                }
            });

            ibeaconGif.setImageResource(R.drawable.animation_click_orange);
        } else {
            ibeaconTitleImage.setImageResource(R.drawable.icon_map_marker_orange);
            Glide.with(this).load(R.drawable.icon_ibeacon_bg_blue).into(new CustomTarget<Drawable>() {
                @Override
                public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                    ibeaconLayout.setBackground(resource);
                }

                @Override
                public void onLoadCleared(Drawable placeholder) {

                }
            });
            ibeaconGif.setImageResource(R.drawable.animation_click_blue);
        }
    }

    // picks the in-range beacon with the strongest signal
    private void updateBeaconStatus() {
        // RSSI is negative, so the smallest absolute value is the strongest signal: of -60 and
        // -75, -60 wins. A stored value of 0 counts as no reading and is skipped.
        maxBeacon = null;
        int compareVal = Integer.MAX_VALUE;
        for (int i = 0; i < beaconKeys.size(); i++) {
            String key = beaconKeys.get(i);
            if (beaconState.containsKey(key) && beaconState.get(key).booleanValue()) {
                final JSONObject candidate = beaconData.get(key);
                int rssi;
                if (beaconRssi.containsKey(key)) {
                    rssi = beaconRssi.get(key).intValue();
                } else {
                    rssi = 0;
                }

                if (rssi != 0 && Math.abs(rssi) < compareVal) {
                    compareVal = Math.abs(rssi);
                    maxBeacon = candidate;
                }
            }
        }

        if (maxBeacon != null) {
            ibeaconLocationText.setText(maxBeacon.optString("beacon_location"));
        } else {
            if (!locationGranted | !bluetoothOn) {
                ibeaconLocationText.setText("請開啟藍芽及定位功能");
            } else {
                if (!bleSupported) {
                    ibeaconLocationText.setText("裝置不支援BLE功能");
                } else {
                    ibeaconLocationText.setText("尚未偵測到區域");
                }
            }
        }
    }

    /**
     * Checks location, BLE and bluetooth state and asks for missing permissions; the answers
     * return to onRequestPermissionsResult. The fourth and later calls return at once.
     */
    private void checkBluetoothPermission() {
        if (++permissionRetries > 3) {
            return;
        }
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationGranted = true;
        } else {
            // If the system would show a rationale, no new request is made and location stays off.
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                locationGranted = false;
            } else {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 5102);
                locationGranted = false;
            }
        }

        bleSupported = getPackageManager().
                hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            bluetoothOn = false;
        } else {
            // On Android 12 and up, bluetoothOn reflects only the scan and connect permissions;
            // below that, it is whether the adapter is switched on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Android 12以上版本
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_DENIED && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_DENIED) {
                    bluetoothOn = true;
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, 2);
                    bluetoothOn = false;
                }
            } else {
                // Android 12以下版本
                bluetoothOn = bluetoothAdapter.isEnabled();
            }

        }
    }

    /**
     * Requests the popup banner unless the user chose to hide it and the stored timestamp still
     * equals currentTimestamp(8).
     */
    private void checkPopupBanner() {
        if (session.getMethodMap().containsKey("popup_banner")) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String savedDate = prefs.getString("popup_date", "");
            if (savedDate.equals(DateTools.currentTimestamp(8))) {
                AppLog.d(simpleName, "今日不再顯示");
                return;
            } else {
                requestPopup("1");
            }
        }
    }

    /**
     * The lottery banner shows only for parents, with the method enabled, under the one package
     * name tested.
     */
    private void checkLotteryBanner() {
        if (session.getMethodMap().containsKey("changhua_lotter_banner") && currentUser.getRole().equals("par")
                && getPackageName().equals("tw.com.gartavan.app.scss12.changhuaschapp")) {
            bannerImage.setVisibility(View.VISIBLE);
            Glide.with(this).load(R.drawable.icon_changhua_lotter_banner).into(bannerImage);
            bannerImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLotteryBanner();
                }
            });
        }
    }

    /**
     * Opens the pickup screen for a parent when the launch intent asks for it and the pickup
     * module has a non-zero right.
     */
    private void checkPickupStudent() {
        AppPushConfig pickupConfig = ModuleAuthStore.getInstance(this).findByModule("web-pickup");
        if (pickupConfig != null && !pickupConfig.getAuth().equals("0") && getIntent().getBooleanExtra("goPickupStdInfo", false)
                && currentUser.getRole().equals("par")) {
            Intent intent = new Intent(this, PickupStdInfo.class);
            startActivity(intent);
        }
    }

    private void startIbeaconPunch() {
        try {
            JSONObject para = new JSONObject();
            new AppProgramApi(this).getBeacon(session.getDomain(), para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up a link by keyword on the central server; the reply arrives as getLink.
     */
    private void searchKeyword(String keyword) {
        JSONObject para = new JSONObject();
        try {
            para.put("keyword", keyword);
        } catch (Exception e) {
            e.printStackTrace();
        }
        new AppProgramApi(this).fetchLink(session.getCentralServerUrl(), para, session.getAccessToken());
    }

    /**
     * Receives every failed reply and routes it by apiName.
     */
    @Override
    public void onFailure(JSONObject para, String apiName) {
        AppLog.d(simpleName, "ApiName = " + apiName + " para = " + para);
        try {
            switch (apiName) {
                case "App_info_reflash":
                    try {
                        // After this failure schoolDataLoaded stays false, so the notification is
                        // not handled and the student info keeps its loading text.
                        initDialog.dismiss();
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.error)
                                .setMessage("初始化資料異常")
                                .setPositiveButton(R.string.confirm, null)
                                .show();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                case "getAppmodulelog":
                    requestProgramList();
                    break;
                case "getPunchCard":
                    buildLauncherButtons();
                    break;
                case "getProgram":
                    // The first failure switches the program server to the API server and retries.
                    // A second failure continues with an empty program list, which still builds
                    // tabs and requests rights.
                    if (firstLaunch) { // retry once with the fallback program server
                        firstLaunch = false;
                        SchoolApp.getInstance().switchProgramServer(SchoolApp.getInstance().getApiServerUrl());
                        requestProgramList();
                        break;
                    }
                    applyPrograms(new JSONArray(), new JSONObject());
                    break;
                case "getProgauth":
                    menuFragment.buildMenu(new JSONArray());
                    break;
                case "updateToken":
                case "deleteUserDevice":
                    tokenUpdateCount += 1;
                    if (tokenUpdateCount >= 2) {
                        resetAppState();
                    }
                    break;
                case "insert_qrcode_sso":
                    try {
                        String errorMsg;
                        if (para.has("message")) {
                            errorMsg = para.getString("message");
                        } else {
                            errorMsg = getString(R.string.unkoown_error);
                        }
                        // Shows the text after the first colon, so CODE:text gives text; without a
                        // colon indexOf is -1 and the whole text is kept.
                        errorMsg = errorMsg.substring(errorMsg.indexOf(":") + 1);
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.error)
                                .setMessage(errorMsg)
                                .setPositiveButton(R.string.confirm, null)
                                .show();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                case "ntpc_esa":
                case "ntpc_bar":
                case "ntpc_bank":
                case "ntpc_store":
                case "ntpc_platform":
                case "getLink":
                case "getTokenExchange":
                    // Releasing the guard lets the grid be tapped again.
                    navigating = false;
                    break;
                // The portal page opens when SSO login fails, with request code 104 so the guard
                // is released on return.
                case "ntpc_sso_login": {
                    loadingDialog.dismiss();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://pts.ntpc.edu.tw/#!/links"));
                    startActivityForResult(intent, 104);
                    break;
                }
                case "getSSOToken": {
                    loadingDialog.dismiss();
                    navigating = false;
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://pts.ntpc.edu.tw/#!/links"));
                    startActivity(intent);
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 912 reloads the card settings and drops the lists; 102 and 104 release the launch
        // guard and redraw the grid badges; 103 with success clears the screen-saver settings
        // through logout(false).
        if (requestCode == 912) {
            loadCardConfig();
            listMap = new HashMap<>();
        } else if (requestCode == 102) {
            navigating = false;
            programGridAdapter.notifyDataSetChanged();
        } else if (requestCode == 103) {
            if (data != null && data.getBooleanExtra("success", false)) {
                logout(false);
            }
        } else if (requestCode == 104) {
            navigating = false;
            programGridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Fills ModuleAuthStore from the rights reply, then builds the program list. Roles are applied
     * first because they can set specialYearFlag, which decides below whether ntpc_highschool
     * stays. It then marks data ready, refreshes badges and grid, asks for punch-card settings,
     * and handles guard and widget launches.
     */
    private void applyProgramAuth(JSONArray data, JSONObject para) throws JSONException {
        if (data.length() < 1) {
            return;
        }
        JSONObject authData = data.getJSONObject(0);
        JSONArray roles = authData.getJSONArray("roles");
        JSONArray progs = authData.getJSONArray("progs");

        JSONObject specialPrograms = para.getJSONObject("special_programs");
        applyAccountRoles(roles);
        RemoteAccessTokenCache.refreshTokens();

        for (int i = 0; i < progs.length(); i++) {
            JSONObject push = progs.getJSONObject(i);
            String auth = "0";
            if (push.has("auth")) {
                auth = push.getString("auth");
            }
            String moduleVal = push.optString("prog_dir");
            // A right is kept only if it is non-zero and its program is in programFilter, or when
            // allowAll is set.
            if (!"0".equals(auth) && (programFilter.containsKey(moduleVal) || session.allowAll)) {
                ModuleAuthStore.getInstance(this).addAuth(push);
            }
        }

        Iterator<String> keys = specialPrograms.keys();
        while (keys.hasNext()) {
            String moduleName = keys.next();
            // Special programs whose value is 0 are removed, even if a right was granted above.
            if ("0".equals(specialPrograms.get(moduleName))) {
                ModuleAuthStore.getInstance(this).removeByModule(moduleName);
                AppLog.d(simpleName, "特殊權限模組，移除" + moduleName);
            } else {
                AppLog.d(simpleName, "特殊權限模組，" + moduleName + " = " + specialPrograms.get(moduleName));
            }
        }

        // The message hub is added when the rights reply did not include it.
        if (ModuleAuthStore.getInstance(this).findByModule("web-msg_hub") == null) {
            AppPushConfig qualaTro = new AppPushConfig(null, "", "", "", "4", "訊息通知", "web-msg_hub", "1021", Boolean.TRUE);
            ModuleAuthStore.getInstance(this).add(qualaTro);
        }

        // added for Lsnmgt
        if (ModuleAuthStore.getInstance(this).findByModule("web-lsnmgt") == null && ModuleAuthStore.getInstance(this).findByModule("act_register") != null) {
            AppPushConfig lsnmgt = new AppPushConfig(null, "", "", "", "1", "教學課表", "web-lsnmgt", "0305", Boolean.FALSE);
            ModuleAuthStore.getInstance(this).add(lsnmgt);
        }


        // added for Absent
        if (ModuleAuthStore.getInstance(this).findByModule("app-absent") != null) {
            AppPushConfig webAbsent = ModuleAuthStore.getInstance(this).findByModule("web-absent");
            if (webAbsent != null) {
                String absentVal = webAbsent.getAuth();
                ModuleAuthStore.getInstance(this).updateAuth("app-absent", absentVal);
            }
        }

        // added for healthV2
        if (session.allowAll || programFilter.containsKey("stdhealth") || programFilter.containsKey("web-health")) {
            AppPushConfig modelBefore = ModuleAuthStore.getInstance(this).findByModule("stdhealth");
            AppPushConfig modelAfter = ModuleAuthStore.getInstance(this).findByModule("web-health");
            if ((modelBefore != null) || modelAfter != null) {
                AppPushConfig healthModelV2;
                if (session.getMethodMap().containsKey("health_new_version")) {
                    healthModelV2 = new AppPushConfig(null, "", "", "", "1", "新版健康護照", "health_custom_entrance_new", "9999", Boolean.FALSE);
                } else {
                    healthModelV2 = new AppPushConfig(null, "", "", "", "1", "舊版健康護照", "health_custom_entrance", "9998", Boolean.FALSE);
                }
                ModuleAuthStore.getInstance(this).add(healthModelV2);
            }
        }
        // learning resources entrance
        if (session.allowAll || programFilter.containsKey("knowledge_video") || programFilter.containsKey("ntpc_art") || programFilter.containsKey("ntpc_junyi") ||
                programFilter.containsKey("ntpc_learn") || programFilter.containsKey("ntpc_pagamo") || programFilter.containsKey("ntpc_adl") ||
                programFilter.containsKey("ntpc_google")) {
            AppPushConfig learningEntry = new AppPushConfig(null, "", "", "", "1", "學習資源", "module_custom_entrance", "8888", Boolean.FALSE);
            ModuleAuthStore.getInstance(this).add(learningEntry);
        }

        // buildPrograms reads the filled store. ntpc_highschool is then removed unless
        // applyAccountRoles set specialYearFlag.
        session.buildPrograms(this, currentUser.getRole(), currentUser.getSchno());
        if (!specialYearFlag) {
            session.getProgramMap().remove("ntpc_highschool");
        }
        dataReady = true;
        updateBadges();
        refreshGrid();

        requestSchoolInfo();
        handleGuardIntent();

        boolean fromEmsWidget = getIntent().getBooleanExtra("emswidget", false);
        if (fromEmsWidget) {
            // The flag is cleared on the intent so that a later call does not reopen the widget
            // screen.
            getIntent().putExtra("emswidget", false); // open only once
            Intent intent = new Intent(this, EmsSchMainActivity.class);
            Bundle bundle = new Bundle();
            String progName = "app-ems";
            bundle.putString("prog_name_en", progName);
            intent.putExtra("prog_name_en", progName);
            intent.putExtra("emswidget", fromEmsWidget);
            intent.putExtras(bundle);
            startActivityForResult(intent, 102);
        }
    }

    /**
     * Filters the server roles. With none left, the user sees the reasons and can only log out.
     * Otherwise roleList and the role cache are rebuilt, and the app switches to the first role if
     * the current one was filtered out.
     */
    private void applyAccountRoles(JSONArray roles) throws JSONException {
        JSONArray filteredRoles = RoleUtils.filterRoles(this, roles);
        if (filteredRoles.length() == 0) {
            String reason = "";
            for (int i = 0; i < RoleUtils.messages.size(); i++) {
                // Reasons are numbered, so two messages give 1.first and 2.second on separate
                // lines.
                reason = reason.concat(String.format("%s.%s\n", i + 1, RoleUtils.messages.get(i)));
            }
            new AlertDialog.Builder(this)
                    .setTitle("目前您無可使用之身分，所有身分因以下幾點原因被過濾：")
                    .setMessage(reason)
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            logout(true);
                        }
                    })
                    .show();
        } else {
            this.roleList = new ArrayList<>();
            String caIndex = this.currentUser.getCaIndex();
            for (int i = 0; i < filteredRoles.length(); i++) {
                JSONObject role = filteredRoles.getJSONObject(i);
                role.put("idno", this.currentUser.getIdentity());
                role.put("name", this.currentUser.getName());
                role.put("school_type", role.optString("schooltype"));
                role.put("loginChk", caIndex.equals(role.optString("ca_index")));
                role.put("isHeader", false);
                role.put("type", "role");
                roleList.add(role);
            }
            boolean noCurrentRole = true;
            for (int i = 0; i < filteredRoles.length(); i++) {
                if (filteredRoles.optJSONObject(i).optString("ca_index").equals(currentUser.getCaIndex())) {
                    noCurrentRole = false;
                    break;
                }
            }
            UserRoleCache.getInstance(this).saveRoles(filteredRoles, currentUser.getName(), currentUser.getIdentity());

            if (noCurrentRole) {
                switchToRole(0);
            } else {
                // caIndex is used as an index into the unfiltered roles array to get this role's
                // school-year data.
                JSONObject data = roles.getJSONObject(Integer.parseInt(currentUser.getCaIndex()));
                AccountRepository.getInstance(this).updateSchoolYear(data);
                currentUser = AccountRepository.getInstance(this).getAccount();
                refreshUserInfo();
                String role = currentUser.getRole();
                if (role.equals("par") || role.equals("std")) {
                    String[] yearTypes = data.optString("schoolyeartype").split(",");
                    String[] yearNos = data.optString("schoolyearno2").split(",");
                    // The first digit of the class number is looked up in schoolyearno2, and the
                    // type at the same position in schoolyeartype is checked. For class 305,
                    // numbers 1,2,3 and types 1,1,4, the type is 4 and the flag is set.
                    String classGrade = currentUser.getClsno().substring(0, 1); // first digit of the class number

                    int index = Arrays.asList(yearNos).indexOf(classGrade);
                    if (index >= 0) {
                        if (yearTypes[index].equals("4")) {
                            specialYearFlag = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles every key press, not only back. An open drawer is closed; otherwise a first press
     * shows a hint and a second press within 2000 ms finishes and exits. The method returns false
     * in every case.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawer(Gravity.START);
            } else {
                if (!backPressed) {
                    backPressed = Boolean.TRUE;
                    Toast.makeText(getBaseContext(), R.string.close_check, Toast.LENGTH_SHORT).show();
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            backPressed = Boolean.FALSE;
                        }
                    };
                    // The timer thread clears the flag after 2000 ms.
                    backTimer.schedule(task, 2000L);
                } else {
                    finish();
                    SchoolApp.getInstance().exitApp();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

}
