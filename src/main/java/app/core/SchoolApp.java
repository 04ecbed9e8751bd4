/*
 * Holds one process-wide SchoolApp that screens share through getInstance, so a value set by one
 * screen is seen by the next. A context arrives through setAppContext or registerActivity, and
 * takeContext reads the screen size and the scss server from initial.json once. After sign-in, the
 * enabled programs come in through registerProgram and setProgramFilterMap. buildPrograms turns
 * them, together with the static PROGRAM_TABLE, into the home grid's programMap. clearSession
 * undoes the sign-in state, and the open-activity list lets screens finish each other by class
 * name or all at once.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.RequestQueue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.data.ModuleAuthStore;
import app.lesson.ui.KeyValue;
import app.lesson.ui.LessonInfo;
import tw.com.gartavan.app.scss12.changhuaschapp.R;

/**
 * The app-wide session: the settings MainActivity copies from assets/initial.json, the tokens and
 * device identifiers of the signed-in account, the request queues, the open activities, the screen
 * size, the program map of the home grid and the per-module state that screens hand to each other.
 * A plain singleton: MainActivity hands it the context (setAppContext); the first activity that
 * registers does so too when no context was given yet.
 *
 * Several screens reach one value under different accessor names (for example the school server's
 * base URL as getTargetUrlBase, getApiUrl or getDomain); each value is kept in one
 * field and every name reads or writes that field.
 */
public class SchoolApp {

    private static SchoolApp instance;

    /** Programs that sign in to an outside system instead of opening a screen of the app. */
    public static final List<String> SSO_PROGRAMS = Arrays.asList("ntpc_esa", "ntpc_platform",
            "ntpc_highschool", "ntpc_camp", "ntpc_f4a_login", "ntpc_oha_classroom", "ntpc_uniigym_login");

    /** Programs that lead to an outside learning site. */
    public static final List<String> LEARNING_PROGRAMS = Arrays.asList("knowledge_video", "ntpc_junyi",
            "ntpc_learn", "ntpc_pagamo", "ntpc_adl", "ntpc_google", "ntpc_art", "ntpc_yt");

    /** Header colours by role: sch, par, std, crd, tourist, others. */
    public static final String[] colorPalette = {"#2b8fd6", "#f08c3c", "#3cb371", "#8e6cc4", "#7f8c8d", "#34495e"};

    /**
     * getTagColors returns this array itself, so a caller that writes into it changes it for every
     * later caller.
     */
    private static final String[] TAG_COLORS = {"#2b8fd6", "#f08c3c", "#3cb371", "#e25d5d", "#8e6cc4", "#17a2b8", "#d4a017"};

    private static final String[] WEEK_BACKGROUNDS = {"#e25d5d", "#f08c3c", "#d4a017", "#3cb371", "#17a2b8", "#2b8fd6", "#8e6cc4"};

    /**
     * Positional format strings: %1$s is the base URL and the later numbered arguments fill the
     * query. No format uses %2$s, so the caller's second argument is always skipped and the order
     * of the rest must follow these numbers.
     */
    private static final String LOGIN_URL_FORMAT = "%1$soauth_auth/service/oauth2/authorize?response_type=code&client_id=%4$s&redirect_uri=%3$s&device_id=%5$s&secret=%6$s";
    private static final String TOKEN_URL_FORMAT = "%1$soauth_auth/service/oauth2/token?grant_type=authorization_code&redirect_uri=%3$s&client_id=%4$s&client_secret=%5$s&code=%6$s&device_id=%7$s";
    private static final String REFRESH_URL_FORMAT = "%1$soauth_auth/service/oauth2/token?grant_type=preauth_token&redirect_uri=%3$s&client_id=%4$s&client_secret=%5$s&device_id=%6$s&preauth_token=%7$s";
    /** Redirect target of the sign-in pages, on the fixed server; the login WebViews catch its "code=". */
    private static final String CODE_PROCESS_PATH = "oauth_auth/code_process.jsp";

    /**
     * The minimum gap, in milliseconds, between two clicks that isRapidClick accepts.
     */
    private static final long CLICK_INTERVAL = 600;

    /** Program table: prog_name_en -> name, icon, entry class name (per role where it differs). */
    private static final LinkedHashMap<String, String[]> PROGRAM_TABLE = new LinkedHashMap<>();
    /**
     * Icon resource ids per program, kept apart from PROGRAM_TABLE because that table holds only
     * strings.
     */
    private static final HashMap<String, Integer> PROGRAM_ICONS = new HashMap<>();
    /** Programs that the home page adds itself, without the server's program list. */
    private static final List<String> LOCAL_PROGRAMS = Arrays.asList("web-msg_hub", "web-lsnmgt",
            "health_custom_entrance", "health_custom_entrance_new", "module_custom_entrance");
    /**
     * Package prefix shared by the entry class names below; buildPrograms loads each of them by
     * name with Class.forName.
     */
    private static final String M = "tw.com.gartavan.app.scss12.schapp.models.";

    static {
        // name, icon, staff class, parent/student class (null = the same)
        addProgram("web-msg_hub", "訊息通知", R.drawable.icon_msg_h, M + "qualatro.QualaTroActivity", null);
        // Where a second class is given it serves parents and students: here staff open
        // AbsentMainActivity, while parents and students open AbsentStdMainActivity.
        addProgram("web-absent", "學生出缺席", R.drawable.icon_std_check, M + "absent.AbsentMainActivity", M + "absent.AbsentStdMainActivity");
        addProgram("app-absent", "APP刷卡出缺席", R.drawable.icon_std_list, M + "app_absent.APPAbsentListActivity", null);
        addProgram("web-absent_rfid", "RFID到離校", R.drawable.icon_scan, M + "absent_rfid.AbsentRfidMainActivity", null);
        addProgram("app-morning_absent", "上課YO", R.drawable.icon_std_lsn, M + "morning_absent.MorningAbsentSchoolActivity", null);
        addProgram("act_register", "活動點名", R.drawable.icon_cal_check, M + "act_register.RollcallStatisticListActivity", M + "act_register.ActListActivity");
        addProgram("web-announce", "公告管理", R.drawable.icon_announce_blue, M + "announce.NewAnnounceActivity", null);
        addProgram("web-annpush", "新公告管理", R.drawable.icon_ann2, M + "annpush.AnnpushListActivity", null);
        addProgram("web-prtyfix", "統購維修", R.drawable.icon_edit_pen, M + "app_prtyfix.homepage.PrtyfixMain", null);
        addProgram("web-awrd", "獎懲登錄", R.drawable.icon_crown_yellow, M + "awrd.AwrdActivity", null);
        addProgram("rew_pun", "學生獎懲", R.drawable.icon_star_yellow, M + "rew_pun.RewPunClassListActivity", M + "rew_pun.RewPunMainActivity");
        addProgram("c_lesson", "研習課程", R.drawable.icon_course, M + "c_lesson.C_lessonMainActivity", null);
        addProgram("web-card_fill", "線上補發卡", R.drawable.icon_acc_cards, M + "card_people.CardPeopleListActivity", null);
        addProgram("web-classmgt", "場地預約", R.drawable.icon_room_check, M + "classmgt.ClassmgtNewActivity", null);
        addProgram("web-comm-book", "班級生活圈", R.drawable.icon_comment_blue, M + "comm_book.CommMainActivity", null);
        addProgram("web-counseling", "三級輔導轉介與輔導紀錄", R.drawable.icon_people_blue, M + "counseling.CounselingActivity", null);
        addProgram("dailymgt", "行事曆", R.drawable.icon_calendar_h, M + "dailymgt.DailymgtNewActivity", null);
        addProgram("edu_pmp", "專案管理", R.drawable.icon_plan, M + "edu_pmp.EduPmpHomepageActivity", null);
        addProgram("web-edu-point", "揪i點", R.drawable.icon_p_coin_blue2, M + "edu_point.EduPointSelfActivity", null);
        addProgram("app-edu_hr", "教育104", R.drawable.icon_eduhr_memo, M + "eduhr.EduHRListActivity", null);
        addProgram("edumap", "教育在地通", R.drawable.icon_map_green, M + "edumap.EduMapActivity", null);
        addProgram("app-ems", "校園能源管理", R.drawable.icon_flash, M + "ems.EmsSchMainActivity", null);
        addProgram("equip_lend", "設備借用", R.drawable.icon_lend_green, M + "equip_lend.EquipLendListActivity", null);
        addProgram("etest", "會考e點靈", R.drawable.icon_paper_pen_green, M + "etest.EtestActivity", null);
        addProgram("web-guard", "訪客管理", R.drawable.icon_guard5, M + "guard.GuardActivity", null);
        addProgram("app-clm2", "聯絡簿", R.drawable.icon_hmbook, M + "hmbook.HMBookMainActivity", null);
        // Two program names lead to the same screen; either key opens it when enabled, and both
        // can appear in programMap at once.
        addProgram("web-clm2", "聯絡簿", R.drawable.icon_hmbook, M + "hmbook.HMBookMainActivity", null);
        addProgram("web-ipoint", "IPoint", R.drawable.icon_ipoint_dark_blue_p, M + "ipoint_new.IpointListActivity", null);
        addProgram("web-leave_agent", "教職員請假", R.drawable.icon_tea_leave_list_h, M + "leave_agent.LeaveAgentActivity", null);
        addProgram("app-staff-attendance", "教職員差勤", R.drawable.icon_tea_leave_h2, M + "leave_agent_new.NewLeaveAgentActivity", null);
        addProgram("library", "圖書館", R.drawable.icon_lib_book, M + "library.LibIntroActivity", null);
        addProgram("web-lsnmgt", "教學課表", R.drawable.icon_lsn_h, M + "lsnmgt.LsnmgtListNewActivity", null);
        addProgram("web-lunchmgt", "午餐", R.drawable.icon_leaf, M + "lunchmgt.LunchmgtNewActivity", null);
        addProgram("lunchmgt", "午餐", R.drawable.icon_leaf, M + "lunchmgt.LunchmgtNewActivity", null);
        addProgram("web-maintain", "設備報修", R.drawable.icon_edit, M + "maintain.MaintainActivity", null);
        addProgram("national_lib", "全國閱讀", R.drawable.icon_book, M + "national_lib.National_libMainNewActivity", null);
        addProgram("web-national_lib", "全國閱讀", R.drawable.icon_book, M + "national_lib.National_libMainNewActivity", null);
        addProgram("onecard", "一卡通", R.drawable.icon_card_default, M + "onecard.OnecardListActivity", null);
        addProgram("payeasy", "繳費", R.drawable.icon_bag_blue, M + "payeasy.PayeasyClsListActivity", M + "payeasy.PayeasyStdListActivity");
        addProgram("web-photomgt", "校園相簿", R.drawable.icon_picture, M + "photomgt.PhotoListActivity", null);
        addProgram("web-pickup", "幼兒接送", R.drawable.icon_car, M + "pickup.PickupActivity", M + "pickup.PickupStdInfo");
        addProgram("web-schsearch", "學校資料查詢", R.drawable.icon_school_building_blue2, M + "school_search.SchoolSearchActivity", null);
        addProgram("web-scoremgt", "成績查詢", R.drawable.icon_score_sem, M + "scoremgt.ScoremgtClassListActivity", M + "scoremgt.ScoremgtMainNewActivity");
        addProgram("scoremgt", "成績查詢", R.drawable.icon_score_sem, M + "scoremgt.ScoremgtClassListActivity", M + "scoremgt.ScoremgtMainNewActivity");
        addProgram("lsh", "服務學習", R.drawable.icon_heart_green, M + "service_learn.ServiceClsListActivity", null);
        addProgram("web-heromgt", "榮譽榜", R.drawable.icon_degree_gold, M + "srvhro.SrvhroClsListActivity", null);
        addProgram("web-stdbasicmgt", "學生查詢", R.drawable.icon_identity, M + "stdbasicmgt.StdBasicListActivity", null);
        addProgram("stdbasicmgt", "學生查詢", R.drawable.icon_identity, M + "stdbasicmgt.StdBasicListActivity", null);
        addProgram("health_custom_entrance_new", "新版健康護照", R.drawable.icon_health_check, M + "stdhealth.HealthActivity", null);
        addProgram("health_custom_entrance", "舊版健康護照", R.drawable.icon_health_check2, M + "stdhealth_old.StdHealthActivity", null);
        addProgram("suggest", "意見受理", R.drawable.icon_msg2, M + "suggest.SuggestListActivity", null);
        addProgram("app-survey123", "電子問卷", R.drawable.icon_paper_green, M + "survey.SurveyListActivity", null);
        addProgram("web-survey123", "電子問卷", R.drawable.icon_paper_green, M + "survey.SurveyListActivity", null);
        addProgram("tuition", "學費", R.drawable.icon_file_blue2, M + "tuition.TuitionListActivity", null);
        addProgram("module_custom_entrance", "學習資源", R.drawable.icon_learn, "tw.com.gartavan.app.scss12.schapp.homepage.module.SubModuleActivity", null);
        // Opened by the home page itself (sign-in to an outside system or an outside site).
        addProgram("ntpc_esa", "校務行政", R.drawable.icon_link, null, null);
        addProgram("ntpc_platform", "親師生平台", R.drawable.icon_link, null, null);
        addProgram("ntpc_highschool", "高中職入口", R.drawable.icon_link, null, null);
        addProgram("ntpc_camp", "營隊活動", R.drawable.icon_link, null, null);
        addProgram("ntpc_f4a_login", "F4A", R.drawable.icon_link, null, null);
        addProgram("ntpc_oha_classroom", "OHA教室", R.drawable.icon_link, null, null);
        addProgram("ntpc_uniigym_login", "Uniigym", R.drawable.icon_link, null, null);
        addProgram("knowledge_video", "學力大爆發", R.drawable.icon_knowledge_video, null, null);
        addProgram("ntpc_art", "藝術E樂園", R.drawable.icon_art_paradise, null, null);
        addProgram("ntpc_junyi", "均一", R.drawable.icon_junyi, null, null);
        addProgram("ntpc_learn", "學習吧", R.drawable.icon_learn, null, null);
        addProgram("ntpc_pagamo", "PaGamO", R.drawable.icon_pagamo, null, null);
        addProgram("ntpc_adl", "因材網", R.drawable.icon_adl, null, null);
        addProgram("ntpc_google", "Google", R.drawable.icon_google, null, null);
        addProgram("ntpc_yt", "新北教育YouTube", R.drawable.icon_youtube_blue, null, null);
    }

    /**
     * Each row is {name, staff class, user class}. A repeated key would replace the earlier row
     * but keep its first position, since LinkedHashMap keeps the original insertion order.
     */
    private static void addProgram(String progNameEn, String progName, int icon, String staffClass, String userClass) {
        PROGRAM_TABLE.put(progNameEn, new String[]{progName, staffClass, userClass});
        PROGRAM_ICONS.put(progNameEn, icon);
    }

    // ---- settings and identifiers (one field per value) ----
    private String targetUrlBase = "";      // the school server
    private String fixedTargetUrlBase = ""; // the fixed scss server
    private String alleUrlBase = "";        // the program server
    private String scssBaseUrl = "";        // announcements and version
    private String accessToken = "";
    private String preauthToken = "";
    private String deviceId = "";
    private String deviceModel = "";
    private String osVersion = "";
    private String appId = "";
    private String versionName = "";
    private String clientId = "";
    private String clientSecret = "";
    private String regId = "";
    private String loginAccount = "";
    private JSONArray platformList = new JSONArray();
    private boolean selectSchool;
    private boolean loginEnabled;
    private boolean smsEnabled;
    private boolean adEnabled;
    /**
     * Fixed at 0 and only returned by getApiTimeoutRetry; no setter changes it.
     */
    private final int apiTimeoutRetry = 0;

    // ---- session state ----
    private Context appContext;
    /**
     * Set by the first takeContext, so the screen size and initial.json are read only once per
     * process.
     */
    private boolean initialRead;
    /**
     * Request queues keyed by name; this class only hands out the map, and callers fill and read
     * it.
     */
    private final HashMap<String, RequestQueue> requestQueues = new HashMap<>();
    /**
     * Weak references let a destroyed activity that never unregisters still be garbage-collected.
     * Cleared entries are skipped by the counting walks and pruned by finishActivitiesMatching.
     */
    private final List<WeakReference<Activity>> activities = new ArrayList<>();
    /**
     * Starts one interval in the past, so the very first click is never treated as rapid: now
     * minus -600 is at least 600.
     */
    private long lastClickTime = -CLICK_INTERVAL;
    private int screenWidth;
    private int screenHeight;
    private boolean nfcEnabled;
    private boolean syncEnabled;
    private boolean firstLaunch;
    private boolean fromNotification;
    private int navIndex;
    private JSONObject userProfile = new JSONObject();
    private ArrayList<JSONObject> pendingItems = new ArrayList<>();

    // ---- programs and permissions ----
    private final HashMap<String, JSONObject> programMap = new HashMap<>();
    /**
     * Program names the server enabled, added one at a time by registerProgram; buildPrograms
     * reads them and clearPrograms empties the set.
     */
    private final HashSet<String> registeredPrograms = new HashSet<>();
    /**
     * Enabled programs of the current role. Only its keys matter, both for isDismissed and for
     * buildPrograms.
     */
    private HashMap<String, String> programFilterMap = new HashMap<>();
    private HashMap<String, String> methodMap = new HashMap<>();
    private final HashMap<String, String> relatedProgramMap = new HashMap<>();
    private List<JSONObject> tabList = new ArrayList<>();
    private final List<JSONObject> hotKeyList = new ArrayList<>();
    private boolean punchCardEnabled;
    private String internalIpLimit = "";
    /** Switches that open every program, school or feature; no setting turns them on. */
    public final boolean allowAll = false;
    public final boolean initialized = false;
    public final boolean passwordExempt = false;

    // ---- sign-in lookups ----
    private HashMap<String, String> parRegSchoolMap = new HashMap<>();
    private String parRegReleaseSwitch = "";
    private HashMap<String, String> openIdSchoolMap = new HashMap<>();
    private String openIdReleaseSwitch = "";

    // ---- c_lesson state ----
    public double lessonHours;
    public List<LessonInfo> themeList = new ArrayList<>();
    /**
     * The counts live inside a LessonInfo created only for this field. Only its counts object is
     * kept, and the c_lesson setters below write into it.
     */
    private final LessonInfo.LessonCounts lessonCounts = new LessonInfo().counts;
    private final List<KeyValue> areas = new ArrayList<>();
    private KeyValue selectedArea;

    /**
     * Fixed at construction. getRelatedProgramMap hands out this map itself, so a change a caller
     * makes is seen by everyone.
     */
    public SchoolApp() {
        relatedProgramMap.put("web-absent", "app-absent");
        relatedProgramMap.put("web-clm2", "app-clm2");
        relatedProgramMap.put("national_lib", "web-national_lib");
        relatedProgramMap.put("lunchmgt", "web-lunchmgt");
        relatedProgramMap.put("stdhealth", "web-health");
    }

    public static SchoolApp getInstance() {
        if (instance == null) {
            instance = new SchoolApp();
        }
        return instance;
    }

    /**
     * Takes the first context the app hands over: it serves the stores and requests, gives the
     * screen size until MainActivity measures it, and reads the announcement server from
     * initial.json (fixedTargetURLBase) until MainActivity has tested the servers.
     */
    private void takeContext(Context context) {
        // Only the first context is kept here; setAppContext replaces it afterwards in any case.
        if (appContext == null) {
            appContext = context;
        }
        // initialRead makes this block run once, although setAppContext and registerActivity call
        // takeContext every time they are used.
        if (!initialRead) {
            initialRead = true;
            screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            screenHeight = context.getResources().getDisplayMetrics().heightPixels;
            // Until MainActivity sets scssBaseUrl, announcements use this value from initial.json.
            // An unreadable file or a missing key leaves it empty.
            scssBaseUrl = readInitialSetting(context, "fixedTargetURLBase");
        }
    }

    private String readInitialSetting(Context context, String key) {
        StringBuilder buf = new StringBuilder();
        // Reads the whole asset as UTF-8 on every call. Lines are joined without separators, which
        // JSON parsing does not need.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(context.getAssets().open("initial.json"), "UTF-8"))) {
            String line;
            while ((line = in.readLine()) != null)
                buf.append(line);
            return new JSONObject(buf.toString()).optString(key);
        } catch (Exception e) {
            AppLog.error("SchoolApp", "initial.json not read", e);
            return "";
        }
    }

    /**
     * An outside address that a screen names in its code (the guide's pages, the carrier check),
     * unless initial.json points it elsewhere under KEY.
     */
    public String getNamedUrl(String key, String named) {
        // Before any context is taken the named address is always used, and an empty or missing
        // setting falls back to it too.
        String url = appContext == null ? "" : readInitialSetting(appContext, key);
        return url.isEmpty() ? named : url;
    }

    // ---- the school server ----
    public String getTargetUrlBase() { return targetUrlBase; }
    public String getApiUrl() { return targetUrlBase; }
    public String getBaseUrl() { return targetUrlBase; }
    public String getServerUrl() { return targetUrlBase; }
    public String getApiBase() { return targetUrlBase; }
    public String getApiDomain() { return targetUrlBase; }
    public String getDomain() { return targetUrlBase; }
    public String getAgencyUrl() { return targetUrlBase; }
    public String getAgencyServerUrl() { return targetUrlBase; }
    public void setTargetUrlBase(String url) { targetUrlBase = url; }

    // ---- the fixed scss server ----
    public String getFixedTargetUrlBase() { return fixedTargetUrlBase; }
    public String getFixedIp() { return fixedTargetUrlBase; }
    public String getApiServerUrl() { return fixedTargetUrlBase; }
    public void setFixedTargetUrlBase(String url) { fixedTargetUrlBase = url; }

    // ---- the program server ----
    public String getAlleUrlBase() { return alleUrlBase; }
    public String getServiceUrl() { return alleUrlBase; }
    public String getProgramUrl() { return alleUrlBase; }
    public String getMainServerUrl() { return alleUrlBase; }
    public String getCentralServerUrl() { return alleUrlBase; }
    public void setAlleUrlBase(String url) { alleUrlBase = url; }
    public void setAlleTargetUrlBase(String url) { alleUrlBase = url; }
    public void switchProgramServer(String url) { alleUrlBase = url; }

    // ---- announcements, version and certificates ----
    public String getScssBaseUrl() { return scssBaseUrl; }
    public void setScssBaseUrl(String url) { scssBaseUrl = url; }
    public String getCertBaseUrl() { return scssBaseUrl; }

    // ---- tokens ----
    public String getAccessToken() { return accessToken; }
    public String getApiToken() { return accessToken; }
    public String getToken() { return accessToken; }
    public String getUploadToken() { return accessToken; }
    public void setAccessToken(String token) { accessToken = token; }
    public String getPreauthToken() { return preauthToken; }
    public void setPreauthToken(String token) { preauthToken = token; }

    // ---- device and app ----
    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String id) { deviceId = id; }
    public String getTypeNo() { return deviceModel; }
    public String getDeviceModel() { return deviceModel; }
    public void setDeviceModel(String model) { deviceModel = model; }
    public String getOsVersion() { return osVersion; }
    public void setOsVersion(String version) { osVersion = version; }
    public String getAppId() { return appId; }
    public void setAppId(String id) { appId = id; }
    public String getVersionName() { return versionName; }
    public void setVersionName(String name) { versionName = name; }
    public String getRegId() { return regId; }
    public void setRegId(String token) { regId = token; }
    /** The account typed on a login screen. */
    public void setLoginAccount(String account) { loginAccount = account; }

    // ---- OAuth client ----
    public String getClientId() { return clientId; }
    public void setClientId(String id) { clientId = id; }
    public String getClientSecret() { return clientSecret; }
    public void setClientSecret(String secret) { clientSecret = secret; }
    /**
     * Joins the fixed server's base and the path with no separator, so fixedTargetUrlBase needs
     * its trailing slash for the redirect target to be well formed.
     */
    public String getCodeProcessPath() { return fixedTargetUrlBase + CODE_PROCESS_PATH; }
    public String getCallbackUrl() { return getCodeProcessPath(); }
    public String getLoginUrlFormat() { return LOGIN_URL_FORMAT; }
    public String getAuthorizeUrlFormat() { return LOGIN_URL_FORMAT; }
    public String getTokenUrlFormat() { return TOKEN_URL_FORMAT; }
    public String getRefreshUrlFormat() { return REFRESH_URL_FORMAT; }

    // ---- initial.json switches ----
    public boolean isSelectSchool() { return selectSchool; }
    public void setSelectSchool(boolean selectSchool) { this.selectSchool = selectSchool; }
    public void setLoginEnabled(boolean loginEnabled) { this.loginEnabled = loginEnabled; }
    public void setSmsEnabled(boolean smsEnabled) { this.smsEnabled = smsEnabled; }
    public void setAdEnabled(boolean adEnabled) { this.adEnabled = adEnabled; }
    public JSONArray getMenuConfig() { return platformList; }
    public JSONArray getPlatformList() { return platformList; }
    /**
     * A null list becomes empty, so getPlatformList and getMenuConfig never return null.
     */
    public void setMenuConfig(JSONArray list) { platformList = list == null ? new JSONArray() : list; }
    public int getApiTimeoutRetry() { return apiTimeoutRetry; }

    // ---- context and request queues ----
    public Context getAppContext() { return appContext; }
    public void setAppContext(Context context) {
        // takeContext runs first so the one-time reads happen. The given context then replaces any
        // stored one, unlike registerActivity, which keeps the first.
        takeContext(context);
        appContext = context;
    }
    public HashMap<String, RequestQueue> getRequestQueues() { return requestQueues; }

    public boolean isNetworkAvailable(Context context) {
        // A missing connectivity service or no active network counts as offline, and so does a
        // network that is present but not connected.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null)
            return false;
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // ---- open activities ----
    public void registerActivity(Activity activity) {
        // The application context is passed instead of the activity, so the stored context
        // outlives the activity that registered.
        takeContext(activity.getApplicationContext());
        synchronized (activities) {
            // Duplicates are found by identity, so registering the same activity twice keeps one
            // entry. Cleared references are not pruned here.
            for (WeakReference<Activity> ref : activities) {
                if (ref.get() == activity)
                    return;
            }
            activities.add(new WeakReference<>(activity));
        }
    }

    public void addActivity(Activity activity) { registerActivity(activity); }

    public void attach(Activity activity) { registerActivity(activity); }

    public int getActivityCount() {
        int count = 0;
        synchronized (activities) {
            for (WeakReference<Activity> ref : activities) {
                Activity activity = ref.get();
                // Counts only activities still alive, leaving out cleared references and finishing
                // or destroyed activities.
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed())
                    count++;
            }
        }
        return count;
    }

    /** Finishes every registered activity whose class has the given simple name. */
    public void finishActivitiesMatching(String simpleName) {
        synchronized (activities) {
            // Walks backwards so that removing entry i does not shift the entries still to be
            // visited. Cleared references are pruned on the way.
            for (int i = activities.size() - 1; i >= 0; i--) {
                Activity activity = activities.get(i).get();
                if (activity == null) {
                    activities.remove(i);
                } else if (activity.getClass().getSimpleName().equals(simpleName)) {
                    activity.finish();
                    activities.remove(i);
                }
            }
        }
    }

    /** Finishes every registered activity; an activity started just before registers anew. */
    public void finishAllAndExit() {
        // The live activities are copied and the list is emptied inside the lock; finish is then
        // called on the copy outside it.
        List<Activity> open = new ArrayList<>();
        synchronized (activities) {
            for (WeakReference<Activity> ref : activities) {
                Activity activity = ref.get();
                if (activity != null)
                    open.add(activity);
            }
            activities.clear();
        }
        for (Activity activity : open) {
            if (!activity.isFinishing())
                activity.finish();
        }
    }

    public void exitApp() { finishAllAndExit(); }

    // ---- click debounce ----
    public boolean isRapidClick() {
        long now = android.os.SystemClock.uptimeMillis();
        // A click less than 600 ms after the last accepted one counts as rapid and does not move
        // lastClickTime. With taps every 300 ms, the taps at 0 and 600 are accepted and the one at
        // 300 is not. uptimeMillis is not affected by changes to the wall clock.
        if (now - lastClickTime < CLICK_INTERVAL)
            return true;
        lastClickTime = now;
        return false;
    }

    /**
     * All four names share one lastClickTime, so calling two of them for a single tap makes the
     * second one report rapid.
     */
    public boolean isFastClick() { return isRapidClick(); }
    public boolean isDoubleClick() { return isRapidClick(); }
    public boolean isClickLocked() { return isRapidClick(); }

    // ---- screen ----
    public int getScreenWidth() { return screenWidth; }
    public int getImageWidth() { return screenWidth; }
    public void setScreenWidth(int width) { screenWidth = width; }
    public int getScreenHeight() { return screenHeight; }
    public int getImageHeight() { return screenHeight; }
    public void setScreenHeight(int height) { screenHeight = height; }

    // ---- session flags ----
    public boolean isNfcEnabled() { return nfcEnabled; }
    public void setNfcEnabled(boolean nfcEnabled) { this.nfcEnabled = nfcEnabled; }
    public boolean getSyncEnabled() { return syncEnabled; }
    public void setSyncEnabled(boolean syncEnabled) { this.syncEnabled = syncEnabled; }
    public boolean getFirstLaunch() { return firstLaunch; }
    public void setFirstLaunch(boolean firstLaunch) { this.firstLaunch = firstLaunch; }
    public boolean isFromNotification() { return fromNotification; }
    public void setFromNotification(boolean fromNotification) { this.fromNotification = fromNotification; }
    public int getNavIndex() { return navIndex; }
    public void setNavIndex(int navIndex) { this.navIndex = navIndex; }

    // ---- the JSON one screen hands to the next ----
    public JSONObject getUserProfile() { return userProfile; }
    public JSONObject getCardInfo() { return userProfile; }
    public JSONObject getEmsGroup() { return userProfile; }
    /**
     * A null becomes a new empty object, so getUserProfile and its aliases never return null. The
     * object is stored as given, so a screen's later changes to it are seen by the next reader.
     */
    public void setUserProfile(JSONObject data) { userProfile = data == null ? new JSONObject() : data; }
    public void setEmsClassroom(JSONObject room) { setUserProfile(room); }
    public ArrayList<JSONObject> getPendingItems() { return pendingItems; }
    public void setPendingItems(ArrayList<JSONObject> items) { pendingItems = items == null ? new ArrayList<JSONObject>() : items; }

    /** Drops the signed-in session; the settings read from initial.json stay. */
    public void clearSession() {
        // The server addresses, device and client identifiers, switches and screen size stay. The
        // sign-in lookups, the c_lesson state, the hot keys and the open-activity list are also
        // left as they were.
        accessToken = "";
        preauthToken = "";
        loginAccount = "";
        userProfile = new JSONObject();
        pendingItems = new ArrayList<>();
        // Empties both the registered names and the built map, so buildPrograms must run again
        // after the next sign-in.
        clearPrograms();
        programFilterMap = new HashMap<>();
        methodMap = new HashMap<>();
        tabList = new ArrayList<>();
        fromNotification = false;
        syncEnabled = false;
        punchCardEnabled = false;
        internalIpLimit = "";
    }

    public void clearAll() { clearSession(); }
    public void clearUserData() { clearSession(); }

    // ---- permissions ----
    /** The method switches granted to the current role (method name -> "" or "-1"). */
    @SuppressWarnings("rawtypes")
    public HashMap getPermissions() { return methodMap; }
    public HashMap<String, String> getMethodMap() { return methodMap; }
    public Map<String, String> getEnabledFeatures() { return methodMap; }
    public void setMethodMap(HashMap<String, String> map) { methodMap = map == null ? new HashMap<String, String>() : map; }
    /** The programs enabled for the current role (program name -> ""). */
    public HashMap<String, String> getProgramFilterMap() { return programFilterMap; }
    public void setProgramFilterMap(HashMap<String, String> map) { programFilterMap = map == null ? new HashMap<String, String>() : map; }
    public HashMap<String, String> getRelatedProgramMap() { return relatedProgramMap; }
    /**
     * True whenever the name is a key of the enabled-program map; the map's values are not looked
     * at.
     */
    public boolean isDismissed(String progNameEn) { return programFilterMap.containsKey(progNameEn); }

    public boolean isStaffAttendanceEnabled(Context context, String schno) {
        // Only asks ModuleAuthStore whether the module has an entry; schno is not used.
        return ModuleAuthStore.getInstance(context).findByModule("app-staff-attendance") != null;
    }

    public boolean useNewLeaveAgent(Context context, String schno) {
        return isStaffAttendanceEnabled(context, schno);
    }

    public void setPunchCardEnabled(boolean enabled) { punchCardEnabled = enabled; }
    public void setMil(String mil) { internalIpLimit = mil == null ? "" : mil; }
    public String getInternalIpLimit() { return internalIpLimit; }

    // ---- the program map ----
    public HashMap<String, JSONObject> getProgramMap() { return programMap; }
    /**
     * A repeated name is kept once. Nothing is built until buildPrograms runs.
     */
    public void registerProgram(String progNameEn) { registeredPrograms.add(progNameEn); }

    public void clearPrograms() {
        registeredPrograms.clear();
        programMap.clear();
    }

    /**
     * Fills the program map with the programs the server enabled for this role (and those the home
     * page adds itself): prog_name, prog_name_en, icon and model_class, the screen that opens it.
     * A program whose screen is not in this build is left out. Programs the home page handles
     * itself (SSO_PROGRAMS, LEARNING_PROGRAMS) carry the home page's class.
     */
    public void buildPrograms(Activity home, String role, String schno) {
        programMap.clear();
        // Every role other than "par" and "std", including a null or unknown role, gets the staff
        // classes.
        boolean staff = !("par".equals(role) || "std".equals(role));
        for (Map.Entry<String, String[]> entry : PROGRAM_TABLE.entrySet()) {
            String key = entry.getKey();
            // A program is kept when the server registered it, the role's filter map lists it, or
            // the home page adds it itself; every other program is skipped.
            if (!registeredPrograms.contains(key) && !programFilterMap.containsKey(key) && !LOCAL_PROGRAMS.contains(key))
                continue;
            String[] row = entry.getValue();
            Class<?> modelClass;
            // A null staff class marks a program that the home page opens itself, so its entry
            // class is the home activity's own class.
            if (row[1] == null) {
                modelClass = home.getClass();
            } else {
                // Parents and students use the second class when one is given. For "payeasy", a
                // parent gets PayeasyStdListActivity while staff get PayeasyClsListActivity.
                String className = (!staff && row[2] != null) ? row[2] : row[1];
                try {
                    // Loading by name lets a build leave a module out: the resulting
                    // ClassNotFoundException drops only that program.
                    modelClass = Class.forName(className);
                } catch (ClassNotFoundException e) {
                    AppLog.d("SchoolApp", "no screen for " + key + ": " + className);
                    continue;
                }
            }
            try {
                JSONObject program = new JSONObject();
                program.put("prog_name", row[0]);
                program.put("prog_name_en", key);
                // icon is stored as an Integer resource id and model_class as the Class object
                // itself, not as JSON strings.
                program.put("icon", PROGRAM_ICONS.get(key));
                program.put("model_class", modelClass);
                // programMap is a HashMap, so it does not keep PROGRAM_TABLE's order.
                programMap.put(key, program);
            } catch (JSONException e) {
                AppLog.error("SchoolApp", e);
            }
        }
    }

    public void setTabList(List<JSONObject> tabs) { tabList = tabs == null ? new ArrayList<JSONObject>() : tabs; }
    public List<JSONObject> getListItems() { return tabList; }

    /** The home page's default cards, in order. */
    public JSONArray getDefaultCardList() {
        JSONArray cards = new JSONArray();
        String[][] defaults = {
                {"web-msg_hub", "訊息通知"},
                {"dailymgt", "行事曆"},
                {"web-lsnmgt", "今日課表"},
                {"web-leave_agent", "請假審核"},
                {"web-leave_agent2", "請假資訊"}};
        try {
            for (int i = 0; i < defaults.length; i++) {
                JSONObject card = new JSONObject();
                card.put("prog_name_en", defaults[i][0]);
                card.put("modelName", defaults[i][1]);
                // order counts from 1 in array order, so dailymgt gets 2 and web-leave_agent2 gets
                // 5.
                card.put("order", i + 1);
                cards.put(card);
            }
        } catch (JSONException e) {
            AppLog.error("SchoolApp", e);
        }
        return cards;
    }

    public JSONArray buildDefaultMenu() { return getDefaultCardList(); }

    /** Rebuilds the quick buttons of the home page; the punch button only while punching is on. */
    public void loadHotKeys() {
        hotKeyList.clear();
        addHotKey("教師請假", "web-leave_agent", "sch", R.drawable.icon_tea_leave_h2);
        addHotKey("學生請假", "web-absent", "sch,par", R.drawable.icon_std_leave_on);
        // setPunchCardEnabled has to run before loadHotKeys for the punch button to appear or
        // vanish, because the list is rebuilt only here.
        if (punchCardEnabled)
            addHotKey("線上打卡", "app-staff-attendance", "sch", R.drawable.icon_pickup_clock_green);
        addHotKey("設備報修", "web-maintain", "sch", R.drawable.icon_edit_pen);
    }

    private void addHotKey(String modelName, String progNameEn, String roles, int image) {
        try {
            JSONObject key = new JSONObject();
            key.put("modelName", modelName);
            key.put("prog_name_en", progNameEn);
            // Roles are one comma-separated string such as "sch,par"; this class does not split
            // it.
            key.put("role", roles);
            key.put("image", image);
            hotKeyList.add(key);
        } catch (JSONException e) {
            AppLog.error("SchoolApp", e);
        }
    }

    public List<JSONObject> getHotKeyList() { return hotKeyList; }

    // ---- sign-in lookups ----
    public HashMap<String, String> getParRegSchoolMap() { return parRegSchoolMap; }
    public HashMap<String, String> getSectionMap() { return parRegSchoolMap; }
    public HashMap<String, String> getSchoolMap() { return parRegSchoolMap; }
    public HashMap<String, String> getSchoolAccountMap() { return parRegSchoolMap; }
    /**
     * Unlike the other map setters, these store a null map as given, so the matching getters can
     * then return null.
     */
    public void setParRegSchoolMap(HashMap<String, String> map) { parRegSchoolMap = map; }
    public void setSectionMap(HashMap<String, String> map) { parRegSchoolMap = map; }
    public String getParRegReleaseSwitch() { return parRegReleaseSwitch; }
    public String getUnreadCount() { return parRegReleaseSwitch; }
    public void setParRegReleaseSwitch(String value) { parRegReleaseSwitch = value; }
    public void setUnreadCount(String value) { parRegReleaseSwitch = value; }
    public HashMap<String, String> getOpenIdSchoolMap() { return openIdSchoolMap; }
    public HashMap<String, String> getSessionMap() { return openIdSchoolMap; }
    public void setOpenIdSchoolMap(HashMap<String, String> map) { openIdSchoolMap = map; }
    public void setSessionMap(HashMap<String, String> map) { openIdSchoolMap = map; }
    public String getOpenIdReleaseSwitch() { return openIdReleaseSwitch; }
    public void setOpenIdReleaseSwitch(String value) { openIdReleaseSwitch = value; }
    public void setPendingCount(String value) { openIdReleaseSwitch = value; }

    /** Levels of a school type, by the type's 0-based index. */
    public List<String> listSchoolLevels(String typeIndex) {
        String[][] levels = {
                {"國小"}, {"國中"}, {"高中"}, {"高職"}, {"國中", "高中"}, {"國小", "國中"},
                {"國中補校"}, {"國小補校"}, {"綜合高中"}, {"高中進修學校"}, {"高職進修學校"}};
        try {
            // The index is trimmed before parsing, so " 4 " gives [國中, 高中]. A null or non-numeric
            // index, or one outside 0..10, gives an empty list.
            int index = Integer.parseInt(typeIndex.trim());
            if (index >= 0 && index < levels.length)
                return new ArrayList<>(Arrays.asList(levels[index]));
        } catch (Exception e) {
            // A null Throwable is passed, so only the message is logged. An out-of-range index
            // returns empty without any log.
            AppLog.error("SchoolApp", "school type " + typeIndex, null);
        }
        return new ArrayList<>();
    }

    // ---- c_lesson ----
    public LessonInfo.LessonCounts getColorSet() { return lessonCounts; }
    public void setSignCount(Integer count) { lessonCounts.signCount = count; }
    public void setLikeCount(Integer count) { lessonCounts.likeCount = count; }
    public void setHandleCount(Integer count) { lessonCounts.handleCount = count; }
    public void setAllCount(Integer count) { lessonCounts.allCount = count; }
    public void setFollowCount(int count) { lessonCounts.followCount = count; }
    /**
     * Writes followCount, the same field that setFollowCount writes.
     */
    public void setTertiary(int followCount) { lessonCounts.followCount = followCount; }
    public List<KeyValue> getAreas() { return areas; }
    public KeyValue getSelectedArea() { return selectedArea; }

    /**
     * Replaces the area list with one KeyValue per row, using id as the key and name as the value.
     * Non-object rows are skipped, and rows must not be null.
     */
    public void setNewTaipeiAreas(JSONArray rows) {
        areas.clear();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null)
                continue;
            KeyValue area = new KeyValue();
            area.key = row.optString("id");
            area.value = row.optString("name");
            areas.add(area);
        }
    }

    public void setUserCity(JSONObject city) {
        KeyValue area = new KeyValue();
        // The selected area's key comes from the city's "area" field, not from "id" as in
        // setNewTaipeiAreas.
        area.key = city.optString("area");
        area.value = city.optString("name");
        selectedArea = area;
    }

    // ---- colours ----
    public String[] getTagColors() { return TAG_COLORS; }

    /** One {"background": colour} per weekday, Sunday first. */
    public JSONArray getWeekThemes() {
        JSONArray themes = new JSONArray();
        try {
            // Each weekday gets a fresh object on every call, so a caller changing one theme does
            // not affect later calls.
            for (String background : WEEK_BACKGROUNDS)
                themes.put(new JSONObject().put("background", background));
        } catch (JSONException e) {
            AppLog.error("SchoolApp", e);
        }
        return themes;
    }

    public JSONArray getThemes() { return getWeekThemes(); }
    /**
     * ARGB ints. On the cover colour, the 0x99 alpha (153 of 255) makes the black about 60%
     * opaque.
     */
    public int getNoteTextColor() { return 0xFF9E9E9E; }
    public int getContentTextColor() { return 0xFF333333; }
    public int getCoverColor() { return 0x99000000; }
}
