/*
 * Runs the attendance module's main screen, which has two pages picked by a top tag bar: a
 * rollcall page for one date and a leave page with three switch tabs (approve slips, query slips,
 * per-student absence counts). onCreate calls initAll, which builds adapters, fragments and views
 * and then calls loadOption; handleOption reads the config flags and the user's role, builds the
 * class list and semester, and starts the rollcall page with loadStats. Each request goes through
 * AbsentApi with this activity as its ApiCallback. onSuccess dispatches on the api name to update
 * methods, which replace a list field and notify the adapter that reads it. The inner adapters
 * read those list fields and config flags directly, so a list field must be replaced before its
 * adapter is notified.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.api.AbsentApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.color.ColorMapper;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.DateBarFragment;
import app.core.KeyInputListener;
import app.core.SchoolApp;
import app.core.TabFragment;
import app.core.TabSelectListener;
import app.core.TagListFragment;
import app.core.TagSelectListener;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.CourseCache;
import app.data.ModuleAuthStore;
import app.data.SemesterCache;
import app.data.StudentStore;
import app.model.AccountData;
import app.model.BaseClassInfo;
import app.model.PersonRecord2;
import app.model.StudentInfo;
import app.util.DateTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.app_absent.APPAbsentClsDetailActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_absent.APPAbsentListActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_absent.APPAbsentStudentFilterActivity;
import tw.com.gartavan.app.scss12.schapp.models.morning_absent.MorningAbsentClassActivity;
import tw.com.gartavan.app.scss12.schapp.models.morning_absent.MorningAbsentSchoolActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader;
import tw.com.gartavan.app.scss12.schapp.tools.image.PinchImageView;

public class AbsentMainActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, KeyInputListener, TagSelectListener, TabSelectListener {
    /**
     * Simple class name used as the log tag: everything after the last dot of the full class name,
     * for example "AbsentMainActivity".
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private ProgressDialog progressDialog;
    private RecyclerView mainRecycler;
    private MainListAdapter mainAdapter;
    private AccountData userInfo;
    /**
     * Combined rows of the rollcall page, rebuilt from the three lists below by rebuildMainList
     * and read by MainListAdapter by position.
     */
    private ArrayList<JSONObject> mainList = new ArrayList<>();
    /**
     * Rollcall entries from the school-wide request (loadAllRollCall); rows without an "absorder"
     * key are class rollcalls and rows with one are lesson rollcalls.
     */
    private ArrayList<JSONObject> rollcallList = new ArrayList<>();
    /**
     * Rollcall rows built by updateClassLsnAdms for users who are neither school-wide nor rollcall
     * teachers.
     */
    private ArrayList<JSONObject> classRollcallList = new ArrayList<>();
    /**
     * RFID arrival group rows; rebuildMainList marks them as headers so they use the morning-stats
     * layout.
     */
    private ArrayList<JSONObject> rfidList = new ArrayList<>();
    private List<JSONObject> approveList = new ArrayList<>();
    /**
     * Date of the rollcall page; sdate below is the separate date of the leave query tab, and
     * onKeyInput decides which of the two a date-bar pick changes.
     */
    private String date = DateTools.currentTimestamp(8);
    /**
     * Index of the selected top tag: 0 is the rollcall page and any other index is the leave page.
     */
    private int pageMode = 0;
    private LinearLayout rollcallLayout;
    ApproveAdapter approveAdapter;
    private ArrayList<JSONObject> absentStdList = new ArrayList<>();
    private TabFragment switchTabFragment;
    private StdAbsentAdapter stdAbsentAdapter;
    /**
     * Config flags from the option response, compared against "1"; while they hold "0", RFID rows,
     * the departure section and both rollcall kinds stay hidden until handleOption sets them.
     */
    String lateMgt = "0";
    String leaveMgt = "0";
    String rollcallStatus1 = "0";
    String rollcallStatus2 = "0";
    boolean isDaySetYo = false;
    /**
     * Stats scope sent to the RFID group request and to the filter screen: stays "2" for
     * school-wide users, becomes "0" for a class teacher with a class and "9" for other users,
     * which makes loadStdStats return without a request.
     */
    private String statsType = "2";
    /**
     * Deadline for class rollcall, shown on the school-wide class rollcall row.
     */
    private String rollcallEndTime = "";
    private AlertDialog confirmDialog;
    /**
     * "1" for approve and "2" for reject; set by the confirm dialogs and read when the updateAbs
     * response picks its success message.
     */
    private String actionType = "";
    /**
     * Set only in handleOption, when the user's id is in the configured rollcall teacher list;
     * together with authLevel "4" it turns on the school-wide views.
     */
    private boolean isRollcallTeacher = false;
    private boolean fromMsg;
    private String method;
    private TagListFragment tabFragment;
    /**
     * Module auth level read in readAuthConfig; the value "4" unlocks the school-wide views
     * everywhere it is checked.
     */
    private String authLevel = "1";
    /**
     * True for auth level "4" or for a class teacher; shows the add-leave buttons.
     */
    private boolean canRollcall = false;
    private LinearLayout rollcallAbsentLayout;
    private AlleTextView titleText;
    private AlleTextView noDataText;
    private LinearLayout addBtn2;
    private LinearLayout stdRollcallLayout;
    private AlleTextView stdRollcallText;
    /**
     * Number of unapproved slips, shown as the badge count on the first switch tab.
     */
    private int approveCount = 0;
    /**
     * Last switch tab that was actually entered; denied tabs revert to it, and onTagSelected
     * re-enters it.
     */
    private int switchIndex = 0;
    private String sdate = DateTools.currentTimestamp(8);
    LeaveAdapter leaveAdapter;
    GroupAdapter groupAdapter;
    private List<JSONObject> leaveList = new ArrayList<>();
    private CardView stopLsnCard;
    private AlleTextView stopLsnText;
    /**
     * Switch tab descriptors in display order; their index matches the tab index handled in
     * onTabSelected.
     */
    private ArrayList<JSONObject> switchItems;
    private LinearLayout absentLayout;
    private LinearLayout addBtn;
    private LinearLayout absMenuLayout;
    private LinearLayout absSemBtn;
    private LinearLayout absClsBtn;
    private LinearLayout searchBtn;
    private AlleTextView absSemText;
    private AlleTextView absClsText;
    private AlleTextView noData2Text;
    private AlleTextView hintText;
    CardView multiSendBtn;
    RelativeLayout multiSendLayout;
    AlleTextView selectAllBtn;
    AlleTextView selectCountText;
    /**
     * The account's own class from AccountRepository; it may be null, so every use checks it
     * first.
     */
    private BaseClassInfo selectedClass;
    /**
     * Semester and class of the per-student counts tab; the semester and class pickers change them
     * and loadCalcList sends them.
     */
    private String seyear;
    private String sesem;
    private String classId;
    private List<PersonRecord2> semesterList;
    private List<BaseClassInfo> classList;
    private ArrayList<JSONObject> groupList = new ArrayList<>();
    /**
     * Whether a class is available for the query and stats tabs; set by initSemesterAndClass, and
     * when false those tabs show an access notice.
     */
    private boolean hasClass = false;
    // school year -> whether that year belongs to the senior high school system
    private final HashMap<String, Boolean> yearSpanMap = new HashMap<>();
    /**
     * True when at least one year in yearSpanMap maps to true; it enables the redirect notice and
     * hint on the stats tab.
     */
    private boolean hasSpecialYear = false;
    private RecyclerView parRecycler;
    private RecyclerView stdRecycler;
    /**
     * Student shown in the emergency dialog; kept so a successful parent notice can reload that
     * student's notice records.
     */
    private JSONObject currentStd;
    private NotiAdapter notiAdapter;
    private ParAdapter parAdapter;

    private RecyclerView absentRecycler;
    /**
     * Comma-joined lesson orders from the last getSetnyearlsn response, for example "1,2,5"; sent
     * with each parent notice.
     */
    private String leaveAbsorders = "";
    private ArrayList<JSONObject> notiList = new ArrayList<>();
    private ArrayList<JSONObject> parList = new ArrayList<>();
    /**
     * Counters for batch approval: requests sent and responses (success or failure) received; the
     * result is reported once responseCount reaches requestCount.
     */
    int requestCount = 0;
    int responseCount = 0;

    /**
     * Asks for the lesson rollcall entries of the current date for a non-school-wide user; the
     * "get_lsnadm" response reaches updateClassLsnAdms. An exception while building the request is
     * only printed, so no response follows and the page keeps its old rows.
     */
    protected void loadLsnAdm() {
        try {
            JSONObject para_ar = new JSONObject();
            para_ar.put("date", this.date);
            para_ar.put("absent", "1");
            new AbsentApi(this).getLsnAdm(
                    SchoolApp.getInstance().getTargetUrlBase(),
                    para_ar, SchoolApp.getInstance().getAccessToken()
            );
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Asks for the survey status of the current rollcall date; the "get_stop_lsn" response sets
     * the survey card's text.
     */
    protected void checkDate() {
        JSONObject para_ar = new JSONObject();
        try {
            para_ar.put("date", this.date);
            para_ar.put("method", "date_check");
            new AbsentApi(this).getStopLsn(
                    SchoolApp.getInstance().getTargetUrlBase(),
                    para_ar, SchoolApp.getInstance().getAccessToken()
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * School-wide rollcall overview for the date; the response is tagged "getAllRollCallData" and
     * passed to updateRollcallList.
     */
    protected void loadAllRollCall() {
        try {
            JSONObject para_ar = new JSONObject();
            para_ar.put("date", this.date);
            para_ar.put("method", "getAllRollCallData");
            new AbsentApi(this).getStdAttend(
                    "getAllRollCallData", SchoolApp.getInstance().getTargetUrlBase(),
                    para_ar, SchoolApp.getInstance().getAccessToken()
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * First request of the screen: the module config and year list for the account's semester. It
     * shows the progress dialog, which handleOption or onFailure dismisses, and every later load
     * on the page waits on handleOption.
     */
    protected void loadOption() {
        this.progressDialog.setMessage(getString(R.string.loading));
        this.progressDialog.show();
        try {
            JSONObject para_ar = new JSONObject();
            para_ar.put("basyear", "1");
            para_ar.put("config", "1");
            para_ar.put("seyear", userInfo.getSeyear());
            para_ar.put("sesem", userInfo.getSesem());
            new AbsentApi(this).getOption(
                    SchoolApp.getInstance().getTargetUrlBase(),
                    para_ar, SchoolApp.getInstance().getAccessToken()
            );
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Per-student absence counts for the chosen class and semester; the "getsmscalc" response goes
     * to updateGroupList, and a failure clears the list.
     */
    protected void loadCalcList() {
        try {
            JSONObject para_ar = new JSONObject();
            para_ar.put("method", "getCalcList");
            para_ar.put("classid", this.classId);
            para_ar.put("seyear", this.seyear);
            para_ar.put("sesem", this.sesem);
            new AbsentApi(this).getSmsCalc(
                    SchoolApp.getInstance().getTargetUrlBase(),
                    para_ar, SchoolApp.getInstance().getAccessToken()
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 學生詳細 > 送家長通知
    protected void sendStdLeaveRemind(JSONObject j_object, JSONObject p_object) {
        // Sends the rollcall date, the lesson orders from the latest checkIsClass response, the
        // parent's id number and the student id; the "insertNoti" response reloads the records of
        // currentStd or shows a failure toast.
        this.progressDialog.setMessage(getString(R.string.loading));
        this.progressDialog.show();
        try {
            JSONObject para_ar = new JSONObject();
            para_ar.put("date", this.date);
            para_ar.put("leave_absorders", this.leaveAbsorders);
            para_ar.put("method", "stdleave_remind");
            para_ar.put("paridno", p_object.optString("idno"));
            para_ar.put("stdid", j_object.opt("stdid"));
            new AbsentApi(this).insertNoti(
                    SchoolApp.getInstance().getTargetUrlBase(),
                    para_ar, SchoolApp.getInstance().getAccessToken()
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leave slips for sdate; class teachers who have a class are limited to it through "clsno".
     * The response is tagged "normal" and fills the query tab.
     */
    protected void loadNormal() {
        try {
            JSONObject para_ar = new JSONObject();
            para_ar.put("method", "normal");
            para_ar.put("sdate", this.sdate);
            if (AccountRepository.getInstance(this).isClassTeacher() && this.selectedClass != null) {
                para_ar.put("clsno", this.selectedClass.getClassId());
            }
            new AbsentApi(this).getStdLeave(
                    "normal", SchoolApp.getInstance().getTargetUrlBase(),
                    para_ar, SchoolApp.getInstance().getAccessToken()
            );
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Statistics type "9" means the user has no class scope, so no request is made; type "0" also
     * sends the selected class. The "rfidattendgroup" response becomes the RFID header rows.
     */
    protected void loadStdStats() {
        if (this.statsType.equals("9")) {
            return;
        }
        try {
            JSONObject para_ar = new JSONObject();
            para_ar.put("stats_type", this.statsType);
            para_ar.put("date", this.date);
            if (this.statsType.equals("0")) {
                para_ar.put("classid", this.classId);
            }

            new AbsentApi(this).getRfidAttendGroup(
                    SchoolApp.getInstance().getTargetUrlBase(),
                    para_ar, SchoolApp.getInstance().getAccessToken()
            );

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Loads the slips waiting for this user's approval; updateApproveList also refreshes the badge
     * count on the first switch tab.
     */
    protected void loadUnapproved() {
        try {
            JSONObject para_ar = new JSONObject();
            para_ar.put("method", "unapproved");
            new AbsentApi(this).getStdLeave(
                    "unapproved", SchoolApp.getInstance().getTargetUrlBase(),
                    para_ar, SchoolApp.getInstance().getAccessToken()
            );
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Single approval within a batch. The callback name "multi_auditleave" makes onSuccess and
     * onFailure count this response toward requestCount, and no progress dialog is shown here
     * because the batch dialog already shows one.
     */
    protected void auditLeave(int id) {
        try {
            JSONObject para_ar = new JSONObject();
            para_ar.put("method", "auditleave");
            para_ar.put("id", id);
            new AbsentApi(this).updateStdLeave(
                    "multi_auditleave", SchoolApp.getInstance().getTargetUrlBase(),
                    para_ar, SchoolApp.getInstance().getAccessToken()
            );
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Creates a new ProgressDialog that replaces the field, so later dismiss calls act on this
     * one. Only result "2" adds the rejection and its memo; for any other value only the id is
     * sent, which approves. The response arrives as "updateAbs".
     */
    protected void auditLeaveWithMemo(int id, String result, String memo) {
        try {
            this.progressDialog = new ProgressDialog(this);
            this.progressDialog.setMessage(getString(R.string.loading));
            this.progressDialog.show();
            JSONObject para_ar = new JSONObject();
            para_ar.put("method", "auditleave");
            para_ar.put("id", id);
            if (result.equals("2")) {
                para_ar.put("result", "2");
                para_ar.put("sign_memo", memo);
            }
            new AbsentApi(this).updateAbs(
                    SchoolApp.getInstance().getTargetUrlBase(),
                    para_ar, SchoolApp.getInstance().getAccessToken()
            );
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Confirms a student-submitted lesson rollcall unchanged by sending an empty student array.
     * The year is the first character of the class number, for example "701" gives "7"; an empty
     * class number makes substring throw, which the catch prints, and then nothing is sent while
     * the progress dialog stays open.
     */
    protected void submitLsnRollcall(JSONObject j_object) {
        this.progressDialog.setMessage(getString(R.string.loading));
        this.progressDialog.show();
        try {
            JSONObject para_ar = new JSONObject();
            para_ar.put("date", j_object.optString("lsn_date"));
            para_ar.put("absorder", j_object.optInt("absorder"));
            para_ar.put("jary", new JSONArray());
            para_ar.put("year", j_object.optString("clsno_new").substring(0, 1));
            para_ar.put("classid", j_object.optString("clsno_new"));
            new AbsentApi(this).updateStAbsentLsn(
                    SchoolApp.getInstance().getTargetUrlBase(),
                    para_ar, SchoolApp.getInstance().getAccessToken()
            );
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Cancels a leave slip by id; the "deleteAbs" response shows a toast and reloads the query
     * list.
     */
    protected void requestDelete(int id) {
        try {
            JSONObject para_ar = new JSONObject();
            para_ar.put("id", id);
            para_ar.put("web", "1");
            new AbsentApi(this).deleteAbs(
                    SchoolApp.getInstance().getTargetUrlBase(),
                    para_ar, SchoolApp.getInstance().getAccessToken()
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Absent students of the rollcall date; class teachers also send the semester and, when known,
     * their own class. The response is tagged "getAbsentList" and fills the absent banner and its
     * dialog list.
     */
    protected void loadDayStats() {
        JSONObject para_ar = new JSONObject();
        try {
            para_ar.put("method", "daystats");
            para_ar.put("date", this.date);
            para_ar.put("absent", "1");
            para_ar.put("app", "1");
            if (AccountRepository.getInstance(this).isClassTeacher()) {
                para_ar.put("seyear", userInfo.getSeyear());
                para_ar.put("sesem", userInfo.getSesem());
                if (this.selectedClass != null) {
                    para_ar.put("clsno", this.selectedClass.getClassId());
                }
            }
            new AbsentApi(this).getNabsDate(
                    "getAbsentList", SchoolApp.getInstance().getTargetUrlBase(),
                    para_ar, SchoolApp.getInstance().getAccessToken()
            );

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 父母通知紀錄
    protected void loadParRecord(JSONObject std) {
        // The "getNoti" response refills notiList, which the emergency dialog shows.
        try {
            JSONObject para_ar = new JSONObject();
            para_ar.put("date", this.date);
            para_ar.put("method", "par_record");
            para_ar.put("stdid", std.opt("id"));
            new AbsentApi(this).getNoti(
                    SchoolApp.getInstance().getTargetUrlBase(),
                    para_ar, SchoolApp.getInstance().getAccessToken()
            );

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refresh entry point of the rollcall page, called on start, on date change and after rollcall
     * screens return. The "getstats" response decides from "is_class" whether to run
     * refreshByOption or show the no-data text.
     */
    protected void loadStats() {
        JSONObject para_ar = new JSONObject();
        try {
            para_ar.put("method", "getstats");
            para_ar.put("date", this.date);
            para_ar.put("rollcall_type", "2");
            new AbsentApi(this).getSetNabsDate(
                    "getstats", SchoolApp.getInstance().getTargetUrlBase(),
                    para_ar, SchoolApp.getInstance().getAccessToken()
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The "getSetnyearlsn" response rebuilds leaveAbsorders, which later parent notices send.
     */
    protected void checkIsClass(String year) {
        try {
            JSONObject para_ar = new JSONObject();
            para_ar.put("checkisclass", "1");
            para_ar.put("date", this.date);
            para_ar.put("year", year);
            new AbsentApi(this).getSetNYearLsn(
                    SchoolApp.getInstance().getTargetUrlBase(),
                    para_ar, SchoolApp.getInstance().getAccessToken()
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Student-submitted rollcalls waiting for teacher approval; the response count drives the
     * banner that opens the review screen.
     */
    protected void loadSignRollCall() {
        try {
            JSONObject para_ar = new JSONObject();
            para_ar.put("method", "getSignRollCallDatas");
            new AbsentApi(this).getCadreRollcall(
                    "getSignRollCallDatas", SchoolApp.getInstance().getTargetUrlBase(),
                    para_ar, SchoolApp.getInstance().getAccessToken()
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCancel() {
        // Toolbar cancel, the back key and onReset2 all end here and close the screen.
        finish();
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onTabSelected(int i) {

        this.findViewById(R.id.absentModeldatebarConstrainLayout).setVisibility(View.GONE);
        this.addBtn.setVisibility(View.GONE);
        this.absMenuLayout.setVisibility(View.GONE);
        this.hintText.setVisibility(View.GONE);
        this.multiSendLayout.setVisibility(View.GONE);

        if (i == 0) {
            // Approve tab: shows the batch bar, reloads the slips and swaps the shared recycler to
            // the approve adapter.
            this.multiSendLayout.setVisibility(View.VISIBLE);
            this.loadUnapproved();
            this.absentRecycler.setAdapter(this.approveAdapter);
        } else if (i == 1) {

            // Query tab needs a class from initSemesterAndClass; otherwise a notice appears and
            // confirming it re-enters the last accepted tab.
            if (!this.hasClass) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.notice)
                        .setMessage("本功能開放對象：「學生出缺席」之管理權、編輯權班級導師，謝謝。")
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // When the denied tab is already the stored index, re-entering it
                                // would show the same notice again, so the handler stops.
                                if (i == switchIndex) {
                                    return;
                                }
                                try {
                                    onTabSelected(switchIndex);
                                    switchTabFragment.setSelectedIndex(switchIndex);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).show();
                return;
            }

            // The date bar and, for users allowed to roll call, the add button are only part of
            // the query tab.
            this.loadNormal();
            this.absentRecycler.setAdapter(this.leaveAdapter);
            this.findViewById(R.id.absentModeldatebarConstrainLayout).setVisibility(View.VISIBLE);
            if (this.canRollcall) {
                this.addBtn.setVisibility(View.VISIBLE);
            }

        } else if (i == 2) {

            // on the ntpc app, years moved to the senior high school system are queried elsewhere
            boolean special = true;
            // special stays true only when the package matches, some year is flagged, and either
            // the school type is "4" or a non-school-wide class teacher's class year maps to true.
            // Example: class "305" gives year "3"; if yearSpanMap holds "3"→true the redirect
            // notice appears, and if it holds false or no entry the tab opens.
            if (this.getPackageName().equals("tw.com.ischool.ntpc") && this.hasSpecialYear) {
                if (!this.userInfo.getSchoolType().equals("4")) {
                    AppLog.log(this.tag, "有其他學制");
                    if (!this.authLevel.equals("4") && AccountRepository.getInstance(this).isClassTeacher()) {
                        String year = this.userInfo.getProClassid().substring(0, 1);
                        if (!this.yearSpanMap.containsKey(year) || !this.yearSpanMap.get(year)) {
                            special = false;
                        }
                    } else {
                        special = false;
                    }
                }
            } else {
                special = false;
            }

            if (special) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.notice)
                        .setMessage("自111學年度起，本頁查詢功能移至高中職系統查詢，請老師至WEB校務H功能(高中職校務)進行查詢。")
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (i == switchIndex) {
                                    return;
                                }
                                onTabSelected(switchIndex);
                                switchTabFragment.setSelectedIndex(switchIndex);
                            }
                        }).show();
                return;
            }

            // Same class requirement as the query tab, checked after the redirect notice so that
            // notice takes priority.
            if (!this.hasClass) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.notice)
                        .setMessage("本功能開放對象：「學生出缺席」之管理權、編輯權班級導師，謝謝。")
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (i == switchIndex) {
                                    return;
                                }
                                onTabSelected(switchIndex);
                                switchTabFragment.setSelectedIndex(switchIndex);
                            }
                        }).show();
                return;
            }

            // The semester and class menu and, when some year is flagged, the hint are shown only
            // on the counts tab, which loads data for the current seyear, sesem and classId.
            this.absMenuLayout.setVisibility(View.VISIBLE);
            if (this.hasSpecialYear) {
                this.hintText.setVisibility(View.VISIBLE);
            }
            this.loadCalcList();
            this.absentRecycler.setAdapter(this.groupAdapter);
        }

        this.switchIndex = i;

    }

    @Override
    public void onReset2() {
        // Treated the same as cancel.
        onCancel();
    }

    @Override
    public void onTagSelected(int index) {
        // Tag 0 shows the rollcall page. Any other tag rebuilds the switch tabs so the badge shows
        // the current approveCount, then re-enters the stored tab, which starts that tab's load.
        this.pageMode = index;
        if (index == 0) {
            this.rollcallLayout.setVisibility(View.VISIBLE);
            this.absentLayout.setVisibility(View.GONE);
        } else {
            this.rollcallLayout.setVisibility(View.GONE);
            this.absentLayout.setVisibility(View.VISIBLE);
            this.setupSwitchTab();
            this.onTabSelected(this.switchIndex);
        }
    }

    @Override
    public void onKeyInput(String selectedDate) {
        // Both date bars report here, so the visible page decides the target: the rollcall page
        // sets date and reloads stats, the leave page sets sdate and reloads slips. checkDate
        // always sends date, so a pick on the leave page re-checks the survey for the unchanged
        // rollcall date.
        AppLog.log(this.tag, "date = " + selectedDate);
        if (this.rollcallLayout.getVisibility() == View.VISIBLE) {
            this.date = selectedDate;
            this.loadStats();
        } else {
            this.sdate = selectedDate;
            this.loadNormal();
        }
        if (SchoolApp.getInstance().getPermissions().containsKey("absent_stop_lsn")) {
            this.checkDate();
        }
    }

    public void updateRfidList(JSONArray p_array) throws JSONException {
        // Replaces the list with a new one and then rebuilds the combined rows, so MainListAdapter
        // only sees the new content after notify.
        this.rfidList = new ArrayList<>();
        for (int i = 0; i < p_array.length(); i++) {
            JSONObject j_object = p_array.getJSONObject(i);
            this.rfidList.add(j_object);
        }
        this.rebuildMainList();
    }

    public void updateRollcallList(JSONArray p_array, JSONObject extra) throws JSONException {
        // Replaces the school-wide rollcall entries; rebuildMainList filters them by the two
        // rollcall flags.
        this.rollcallList = new ArrayList<>();
        for (int i = 0; i < p_array.length(); i++) {
            JSONObject j_object = p_array.getJSONObject(i);
            this.rollcallList.add(j_object);
        }
        this.rebuildMainList();
    }

    public void updateClassLsnAdms(JSONArray p_array, JSONObject extra) throws JSONException {

        // Builds the rows for a non-school-wide user. The response extra becomes the class
        // rollcall row only when class rollcall is on and it has "tutor_set_nabsdate"; it has no
        // "absorder" key, so it is rendered as a class rollcall.
        JSONArray classLsnAdmArray = extra.optJSONArray("lsnadms");
        this.classRollcallList = new ArrayList<>();

        if (this.rollcallStatus1.equals("1")) {
            if (extra.has("tutor_set_nabsdate")) {
                if (this.selectedClass != null && AccountRepository.getInstance(this).isClassTeacher()) {
                    // Class teachers see their class name before the label; other users see only
                    // the generic class rollcall label.
                    extra.put("name", String.format("%s 班級點名", this.selectedClass.getClassName()));
                } else {
                    extra.put("name", "班級點名");
                }
                this.classRollcallList.add(extra);
            }
        }

        // Lesson entries are added only when lesson rollcall is on. Each gets an integer
        // "absorder" parsed from "lesson" (for example "3" gives 3), which marks it as a lesson
        // row for the adapter; a non-numeric lesson makes parseInt throw.
        if (classLsnAdmArray != null) {
            if (this.rollcallStatus2.equals("1")) {
                for (int i = 0; i < classLsnAdmArray.length(); i++) {
                    JSONObject j_object = classLsnAdmArray.getJSONObject(i);
                    j_object.put("absorder", Integer.parseInt(j_object.optString("lesson")));
                    j_object.put("name", j_object.optString("lesson_name"));
                    this.classRollcallList.add(j_object);
                }
            }
        }
        this.rebuildMainList();
    }

    public void setupSwitchTab() {
        // Rebuilds the switch tab fragment with fresh descriptors so the badge count and selected
        // index are current; it adds the fragment the first time and replaces it afterwards.
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentById(R.id.switchTabLayout);

        this.buildSwitchItems();
        int count = this.switchItems.size();
        String[] tabNames = new String[count];
        for (int i = 0; i < this.switchItems.size(); i++) {
            JSONObject j_obj = this.switchItems.get(i);
            // Each tab descriptor is passed as its JSON text.
            tabNames[i] = j_obj.toString();
        }
        // At most five tabs are shown at once; with the three current descriptors, showCount is 3.
        int showCount = count >= 5 ? 5 : count;

        this.switchTabFragment = TabFragment.newInstanceWithType(tabNames, this.switchIndex, showCount, 13);
        if (fragment == null) {
            fragmentTransaction.add(R.id.switchTabLayout, this.switchTabFragment);
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.switchTabLayout, this.switchTabFragment);
            fragmentTransaction.commit();
        }

    }

    /**
     * Fills switchItems and returns the same three descriptors as a JSONArray in the order
     * approve, query, stats, matching tab indices 0, 1 and 2 in onTabSelected. Only the approve
     * item carries a count.
     */
    private JSONArray buildSwitchItems() {
        this.switchItems = new ArrayList<>();
        JSONArray jArray = new JSONArray();
        try {
            JSONObject approveItem = new JSONObject();
            approveItem.put("name", "假單審核");
            approveItem.put("count", this.approveCount);
            approveItem.put("selectedIcon", R.drawable.icon_pen_white2);
            approveItem.put("unselectedIcon", R.drawable.icon_pen_tiffany3);
            this.switchItems.add(approveItem);
            jArray.put(approveItem);
            JSONObject queryItem = new JSONObject();
            queryItem.put("name", "假單查詢");
            queryItem.put("selectedIcon", R.drawable.icon_magnifier_white3);
            queryItem.put("unselectedIcon", R.drawable.icon_magnifier_tiffany);
            this.switchItems.add(queryItem);
            jArray.put(queryItem);
            JSONObject statItem = new JSONObject();
            statItem.put("name", "出缺統計");
            statItem.put("selectedIcon", R.drawable.icon_stat_white2);
            statItem.put("unselectedIcon", R.drawable.icon_stat_tiffany);
            this.switchItems.add(statItem);
            jArray.put(statItem);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jArray;
    }

    /**
     * Flattens the counts response into one list: each student object is marked as a header and
     * followed by its "libs" entries, each tagged with the student's id. Example: two students
     * with two and zero libs give four rows. The objects from the response are changed in place.
     */
    private void updateGroupList(JSONArray p_array) throws JSONException {

        this.groupList = new ArrayList<>();

        for (int i = 0; i < p_array.length(); i++) {
            JSONObject j_object = p_array.getJSONObject(i);
            j_object.put("isHeader", true);
            this.groupList.add(j_object);
            JSONArray lib_ary;
            if (j_object.has("libs")) {
                lib_ary = j_object.getJSONArray("libs");
            } else {
                lib_ary = new JSONArray();
            }
            for (int j = 0; j < lib_ary.length(); j++) {
                JSONObject k_object = lib_ary.getJSONObject(j);
                k_object.put("stdid", j_object.opt("stdid"));
                this.groupList.add(k_object);
            }
        }
        this.groupAdapter.notifyDataSetChanged();
        // noData2Text is shared by all three switch tabs, so each update sets it for its own list.
        if (this.groupList.size() < 1) {
            this.noData2Text.setVisibility(View.VISIBLE);
        } else {
            this.noData2Text.setVisibility(View.GONE);
        }

    }

    /**
     * Replaces the unapproved slips, updates the badge count, sorts and resets the selection text;
     * slips from a new response carry no "checked" key, so none start selected.
     */
    private void updateApproveList(JSONArray p_array) throws JSONException {

        this.approveList = new ArrayList<>();
        for (int i = 0; i < p_array.length(); i++) {
            JSONObject j_object = p_array.getJSONObject(i);
            this.approveList.add(j_object);
        }
        this.approveCount = this.approveList.size();
        try {
            JSONArray j_ary2 = this.buildSwitchItems();
            this.switchTabFragment.setItems(j_ary2);
        } catch (Exception e) {
            // the switch tab may not be created yet
        }

        // Newest first by comparing "con_time" as strings, which matches time order when all
        // values share one fixed-width format; a missing value becomes an empty string and sorts
        // last.
        Collections.sort(this.approveList, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject s1, JSONObject s2) {
                return s2.optString("con_time").compareTo(s1.optString("con_time"));
            }
        });

        this.approveAdapter.notifyDataSetChanged();

        if (this.approveList.size() < 1) {
            this.noData2Text.setVisibility(View.VISIBLE);
        } else {
            this.noData2Text.setVisibility(View.GONE);
        }
        this.selectCountText.setText("請勾選假單");
    }

    /**
     * Replaces the query tab's slips; an empty response shows the no-data text.
     */
    private void updateNormalList(JSONArray p_array) throws JSONException {

        this.leaveList = new ArrayList<>();
        for (int i = 0; i < p_array.length(); i++) {
            JSONObject j_object = p_array.getJSONObject(i);
            this.leaveList.add(j_object);
        }
        this.leaveAdapter.notifyDataSetChanged();
        if (this.leaveList.size() < 1) {
            this.noData2Text.setVisibility(View.VISIBLE);
        } else {
            this.noData2Text.setVisibility(View.GONE);
        }

    }

    @Override
    public void onSuccess(JSONArray p_array, String apiName, JSONObject extra) throws JSONException {

        AppLog.log(this.tag, "ApiName = " + apiName + " para = " + p_array);
        AppLog.log(this.tag, "ApiName = " + apiName + " extra = " + extra);

        switch (apiName) {
            case "get_stop_lsn": {

                // Status "1" means filled in and "2" means not required; any other status, or no
                // entry at all, shows the not-filled text.
                if (p_array.length() > 0) {
                    JSONObject jObject = p_array.getJSONObject(0);
                    String status = jObject.optString("status");
                    switch (status) {
                        case "1":
                            this.stopLsnText.setText("暫停實體課問卷調查(填寫完成)");
                            break;
                        case "2":
                            this.stopLsnText.setText("暫停實體課問卷調查(無需填寫)");
                            break;
                        default:
                            this.stopLsnText.setText("暫停實體課問卷調查(尚未填寫)");
                            break;
                    }

                } else {
                    this.stopLsnText.setText("暫停實體課問卷調查(尚未填寫)");
                }

                break;
            }
            case "getoption":
                this.handleOption(extra);
                break;
            case "getsmscalc":
                this.updateGroupList(p_array);
                break;
            case "unapproved":
                this.updateApproveList(p_array);
                break;
            case "normal":
                this.updateNormalList(p_array);
                break;
            case "getstats":
                // The rollcall page only loads its rows when the server reports a class day for
                // the date; otherwise the list is hidden and the no-data text shown.
                if (extra.optBoolean("is_class")) {
                    this.mainRecycler.setVisibility(View.VISIBLE);
                    this.noDataText.setVisibility(View.GONE);
                    this.refreshByOption();
                } else {
                    this.mainRecycler.setVisibility(View.GONE);
                    this.noDataText.setVisibility(View.VISIBLE);
                }
                break;
            case "rfidattendgroup":
                this.updateRfidList(p_array);
                break;
            case "getAllRollCallData":
                this.updateRollcallList(p_array, extra);
                break;
            case "get_lsnadm":
                this.updateClassLsnAdms(p_array, extra);
                break;
            case "getAbsentList": {

                JSONArray stds;
                // A missing "stds" key counts as no absent students, which hides the banner.
                if (extra.has("stds")) {
                    stds = extra.getJSONArray("stds");
                } else {
                    stds = new JSONArray();
                }

                this.absentStdList = new ArrayList<>();
                for (int j = 0; j < stds.length(); j++) {
                    JSONObject j_object = stds.getJSONObject(j);
                    this.absentStdList.add(j_object);
                }

                int absentCount = stds.length();
                // The banner appears only when someone is absent, for example 3 students gives the
                // text "今日有 3 名學生缺曠".
                if (absentCount > 0) {
                    this.rollcallAbsentLayout.setVisibility(View.VISIBLE);
                    String text = String.format("今日有 %d 名學生缺曠", absentCount);
                    this.titleText.setText(text);
                } else {
                    this.rollcallAbsentLayout.setVisibility(View.GONE);
                }

                break;
            }
            case "multi_auditleave": {

                // Each approval in a batch answers separately. Only the response that brings
                // responseCount up to requestCount dismisses the progress dialog and reports,
                // judged by that response's "value" alone. Example: three checked slips send three
                // requests, and the first two responses change nothing visible.
                this.responseCount++;
                if (this.responseCount >= this.requestCount) {
                    this.progressDialog.dismiss();
                    int ret = p_array.getJSONObject(0).getInt("value");
                    if (ret > 0) {
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.notice)
                                .setMessage("核准成功")
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Tapping OK reloads the pending slips and closes the
                                        // batch confirm dialog kept in confirmDialog.
                                        loadUnapproved();
                                        confirmDialog.dismiss();
                                    }
                                }).show();
                    } else {
                        String message = extra.optString("message");
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.notice)
                                .setMessage(message)
                                .setPositiveButton(R.string.confirm, null).show();
                    }
                }

                break;
            }
            case "deleteAbs":
                Toast.makeText(this, "註銷成功", Toast.LENGTH_LONG).show();
                this.loadNormal();
                break;
            case "updateAbs": {
                this.progressDialog.dismiss();
                String msg = "核准成功";
                // actionType from the confirm dialog decides the wording: "1" reports an approval
                // and any other value a rejection.
                if (!this.actionType.equals("1")) {
                    msg = "退回成功";
                }
                int ret = p_array.getJSONObject(0).getInt("value");
                // A positive "value" means the server applied the change; otherwise its "message"
                // is shown and the confirm dialog stays open.
                if (ret > 0) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.notice)
                            .setMessage(msg)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    loadUnapproved();
                                    confirmDialog.dismiss();
                                }
                            }).show();
                } else {
                    String message = extra.optString("message");
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.notice)
                            .setMessage(message)
                            .setPositiveButton(R.string.confirm, null).show();
                }
                break;
            }
            case "getSignRollCallDatas":

                // The banner counts pending student-submitted rollcalls, for example 2 gives "您有 2
                // 筆 課堂點名待核可"; it is hidden when there are none.
                if (p_array.length() > 0) {
                    this.stdRollcallLayout.setVisibility(View.VISIBLE);
                    String teaText = String.format("您有 %d 筆 課堂點名待核可", p_array.length());
                    this.stdRollcallText.setText(teaText);
                } else {
                    this.stdRollcallLayout.setVisibility(View.GONE);
                }
                break;
            case "insertNoti": {

                // optInt gives 0 when "value" is missing, so a response without it is reported as
                // a failed send; a success reloads the notice records of currentStd.
                int ret2 = p_array.getJSONObject(0).optInt("value");
                if (ret2 == 0) {
                    Toast.makeText(this, "發送失敗", Toast.LENGTH_LONG).show();
                } else {
                    this.loadParRecord(this.currentStd);
                }

                this.progressDialog.dismiss();
                break;
            }
            case "getNoti":

                this.notiList = new ArrayList<>();
                for (int i = 0; i < p_array.length(); i++) {
                    JSONObject j_object = p_array.getJSONObject(i);
                    this.notiList.add(j_object);
                }
                this.notiAdapter.notifyDataSetChanged();

                break;
            case "getSetnyearlsn": {

                // Joins the "absorder" values with commas in response order, for example 1, 2 and
                // 4 give "1,2,4"; the field is cleared first so values from an earlier student do
                // not carry over.
                JSONArray ary = extra.optJSONArray("nyearlsns");
                this.leaveAbsorders = "";
                for (int i = 0; i < ary.length(); i++) {
                    JSONObject j_object = ary.getJSONObject(i);
                    String data = j_object.optString("absorder");
                    if (this.leaveAbsorders.equals("")) {
                        this.leaveAbsorders = data;
                    } else {
                        this.leaveAbsorders = String.format("%s,%s", this.leaveAbsorders, data);
                    }
                }

                break;
            }
            case "updateStabsentlsn":

                // After a confirmed lesson rollcall, reloading the stats refreshes the rows on the
                // rollcall page.
                this.progressDialog.dismiss();
                this.loadStats();
                break;
            default:
                break;
        }

    }

    /**
     * Builds the combined rollcall rows in a fixed order: RFID group headers (only when late
     * management is "1"), then the class-scoped rows, then school-wide entries filtered by kind.
     * Entries without "absorder" are class rollcalls shown when flag 1 is "1"; entries with it are
     * lesson rollcalls shown when flag 2 is "1". Example: flags "1" and "0" keep only class
     * rollcall entries.
     */
    public void rebuildMainList() throws JSONException {
        this.mainList = new ArrayList<>();
        if (this.lateMgt.equals("1")) {
            if (this.rfidList.size() > 0) {
                for (int i = 0; i < this.rfidList.size(); i++) {
                    JSONObject j_object = this.rfidList.get(i);
                    // The header flag is written onto the RFID objects themselves; MainListAdapter
                    // reads it to choose the morning layout.
                    j_object.put("isHeader", true);
                    this.mainList.add(j_object);
                }
            }
        }

        // The class-scoped rows were already filtered by the flags in updateClassLsnAdms, so they
        // are added unfiltered here.
        for (int i = 0; i < this.classRollcallList.size(); i++) {
            JSONObject j_object = this.classRollcallList.get(i);
            this.mainList.add(j_object);
        }

        for (int i = 0; i < this.rollcallList.size(); i++) {
            JSONObject j_object = this.rollcallList.get(i);
            boolean isShow = false;

            Integer absorder = j_object.has("absorder") ? j_object.optInt("absorder") : null;
            if (absorder == null) {
                isShow = this.rollcallStatus1.equals("1");
            } else {
                isShow = this.rollcallStatus2.equals("1");
            }

            if (isShow) {
                this.mainList.add(j_object);
            }
        }

        // The no-data text is set from the rebuilt size before the adapter redraws.
        if (this.mainList.size() < 1) {
            this.noDataText.setVisibility(View.VISIBLE);
        } else {
            this.noDataText.setVisibility(View.GONE);
        }

        this.mainAdapter.notifyDataSetChanged();

    }

    /**
     * Starts the loads of the rollcall page according to config and role. Each response rebuilds
     * mainList on its own, so the rows fill in as responses arrive.
     */
    private void refreshByOption() {
        if (this.rollcallStatus1.equals("1") || this.rollcallStatus2.equals("1")) {
            // School-wide users and rollcall teachers get the school-wide overview; everyone else
            // gets the entries for their own lessons.
            if (this.authLevel.equals("4") || this.isRollcallTeacher) {
                this.loadAllRollCall();
            } else {
                this.loadLsnAdm();
            }
        }

        if (this.lateMgt.equals("1")) {
            this.loadStdStats();
        }
        // The absent-students banner is loaded only for school-wide users and class teachers.
        if (this.authLevel.equals("4") || AccountRepository.getInstance(this).isClassTeacher()) {
            this.loadDayStats();
        }
    }

    @Override
    public void onFailure(JSONObject j_object, String apiName) {
        try {
            // A failed counts request empties that tab instead of leaving the previous class's
            // rows.
            if (apiName.equals("getsmscalc")) {
                this.updateGroupList(new JSONArray());
            } else if (apiName.equals("multi_auditleave")) {
                // A failed batch approval still counts as a response, so the batch can finish; the
                // last one reloads the pending slips.
                this.responseCount++;
                if (this.responseCount >= this.requestCount) {
                    this.progressDialog.dismiss();
                    this.loadUnapproved();
                }
            }

            String message;
            if (j_object.has("message")) {
                message = j_object.getString("message");
            } else {
                message = getString(R.string.unkoown_error);
            }
            // Shows only the text after the first colon, for example "E01:Token expired" becomes
            // "Token expired"; without a colon indexOf returns -1, so the whole message is kept.
            message = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null).show();
            // Every failure, including each failed request of a batch, shows its own error dialog
            // and dismisses the progress dialog.
            this.progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // request codes: 23837 new leave, 11022 rollcall, 1002 leave detail, 777 student rollcall review
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The resultCode is not checked, so each listed screen triggers its reload on any return;
        // 23837 re-enters the query tab, which reloads it and shows its date bar.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 23837) {
            this.onTabSelected(1);
        } else if (requestCode == 11022) {
            this.loadStats();
        } else if (requestCode == 1002) {
            this.loadNormal();
        } else if (requestCode == 777) {
            this.loadSignRollCall();
            this.loadStats();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers the activity with the app object, then sets the layout before initAll, because
        // initAll finds views in it.
        SchoolApp.getInstance().addActivity(this);
        setContentView(R.layout.models_absent_main);
        this.initAll();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press is handled (repeat count 0) and closes the screen; repeats
        // from a held key go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            this.onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // Adapters
    class MainListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;

        public MainListAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemViewType(int pos) {
            int viewType = 0;
            JSONObject item = mainList.get(pos);
            if (item.optBoolean("isHeader")) {
                viewType = 1; // 標頭的 ViewType 為 1
            }
            return viewType;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) { // 標頭
                View itemView = inflater.inflate(R.layout.models_absent_main_morning_item, parent, false);
                return new MorningViewHolder(itemView);
            } else {
                View itemView = inflater.inflate(R.layout.models_absent_main_lsn_item, parent, false);
                return new RowViewHolder(itemView);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
            int viewType = getItemViewType(pos);
            JSONObject j_object = mainList.get(pos);
            if (viewType == 1) { // 標頭
                MorningViewHolder vh = (MorningViewHolder) holder;

                try {

                    if (j_object.has("std_num")) {
                        j_object.getInt("std_num");
                    }

                    // Missing count keys default to 0; a value that getInt cannot read as a number
                    // throws JSONException, which skips the rest of this binding.
                    int readCount = 0;
                    if (j_object.has("sign1_read")) {
                        readCount = j_object.getInt("sign1_read");
                    }

                    int lateCount = 0;
                    if (j_object.has("sign1_late")) {
                        lateCount = j_object.getInt("sign1_late");
                    }

                    int nodataCount = 0;
                    if (j_object.has("sign1_nodata")) {
                        nodataCount = j_object.getInt("sign1_nodata");
                    }

                    int leaveCount = 0;
                    if (j_object.has("sign1_leave")) {
                        leaveCount = j_object.getInt("sign1_leave");
                    }

                    int forgetCount = 0;
                    if (j_object.has("sign1_forget")) {
                        forgetCount = j_object.getInt("sign1_forget");
                    }

                    int missingCount = 0;
                    if (j_object.has("sign1_missing")) {
                        missingCount = j_object.getInt("sign1_missing");
                    }

                    String signText = String.format("到校刷卡%d人", readCount);
                    vh.signText.setText(signText);

                    String unsignText = String.format("未刷卡%d人", nodataCount);
                    vh.unsignText.setText(unsignText);

                    String absText = String.format("無資料%d人", missingCount);
                    vh.absText.setText(absText);

                    String leaveText = String.format("請假%d人", leaveCount);
                    vh.leaveText.setText(leaveText);

                    String lateText = String.format("遲到%d人", lateCount);
                    vh.lateText.setText(lateText);

                    String inschText = String.format("已到校未刷%d人", forgetCount);
                    vh.inschText.setText(inschText);

                    // The departure section shows only when leave management is "1"; its two
                    // counts default to 0 when missing.
                    if (leaveMgt.equals("1")) {

                        vh.leaveLayout.setVisibility(View.VISIBLE);

                        int leaveReadCount = j_object.optInt("sign2_read");
                        int leaveNodataCount = j_object.optInt("sign2_nodata");
                        String leaveSignText = String.format("離校刷卡%d人", leaveReadCount);
                        vh.leaveSignText.setText(leaveSignText);
                        String leaveUnsignText = String.format("未刷卡%d人", leaveNodataCount);
                        vh.leaveUnsignText.setText(leaveUnsignText);
                    } else {
                        vh.leaveLayout.setVisibility(View.GONE);
                    }

                    // School-wide users open the school list with stats type "1"; others open the
                    // class detail screen.
                    vh.layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (authLevel.equals("4") || isRollcallTeacher) {
                                Intent intent = new Intent(AbsentMainActivity.this, APPAbsentListActivity.class);
                                intent.putExtra("date", date);
                                intent.putExtra("stats_type", "1");
                                intent.putExtra("fromAbsent", true);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(AbsentMainActivity.this, APPAbsentClsDetailActivity.class);
                                startActivity(intent);
                            }
                        }
                    });

                    // Each count opens the student filter with the category key matching that
                    // count, for example the missing count passes "missing".
                    vh.absText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openFilterByStats(j_object, "missing");
                        }
                    });

                    vh.inschText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openFilterByStats(j_object, "forget");
                        }
                    });

                    vh.leaveText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openFilterByStats(j_object, "leave");
                        }
                    });

                    vh.signText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openFilterByStats(j_object, "reader");
                        }
                    });

                    vh.unsignText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openFilterByStats(j_object, "nodata");
                        }
                    });

                    vh.lateText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openFilterByStats(j_object, "late");
                        }
                    });

                    vh.arriveLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openFilterByStats(j_object, "all");
                        }
                    });

                    vh.leaveSignText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openFilterByStats(j_object, "reader2");
                        }
                    });

                    vh.leaveUnsignText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openFilterByStats(j_object, "nodata2");
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            } else { // 項目
                RowViewHolder vh = (RowViewHolder) holder;

                // Views shown by only some branches are reset first because holders are recycled;
                // a holder used before by a lesson row could otherwise keep its buttons.
                vh.lsnTime2Text.setVisibility(View.GONE);
                vh.absentText.setVisibility(View.GONE);
                vh.itemView.findViewById(R.id.border).setVisibility(View.GONE);
                vh.confirmBtn.setVisibility(View.GONE);
                vh.editBtn.setVisibility(View.GONE);

                AppLog.log(tag, "object = " + j_object);

                String name = j_object.optString("name");
                // A row without "absorder" is a class rollcall and a row with it is a lesson
                // rollcall, the same rule rebuildMainList uses.
                Integer absorder = j_object.has("absorder") ? j_object.optInt("absorder") : null;

                vh.lsnText.setText(name);

                if (absorder == null) {
                    // School-wide class rollcall row: shows completed and pending class counts and
                    // the deadline, and opens the school rollcall view with rollcall type "1";
                    // returning with code 11022 reloads the stats.
                    if ((authLevel.equals("4") || isRollcallTeacher)) {

                        vh.lsnTime2Text.setVisibility(View.VISIBLE);

                        vh.colorbar.setBackgroundColor(Color.parseColor("#1188d9"));
                        vh.lsnInfoLayout.setVisibility(View.GONE);
                        vh.statLayout.setVisibility(View.VISIBLE);
                        vh.rollcallLayout.setVisibility(View.GONE);
                        vh.recyclerView.setVisibility(View.GONE);
                        vh.icon.setVisibility(View.VISIBLE);
                        vh.spanLayout.setVisibility(View.VISIBLE);
                        vh.spanBtn.setVisibility(View.INVISIBLE);

                        int symptom = j_object.optInt("symptom");
                        int complete = j_object.optInt("complete_roll_call");
                        int incomplete = j_object.optInt("incomplete_roll_call");
                        vh.doneText.setText(String.format("完成點名 %d班", complete));
                        vh.yetText.setText(String.format("尚未完成 %d班", incomplete));

                        vh.lsnTime2Text.setText(String.format("請於%s前完成點名", DateTools.formatTime(rollcallEndTime)));
                        vh.layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                SchoolApp.getInstance().setUserProfile(j_object);
                                Intent intent = new Intent(AbsentMainActivity.this, MorningAbsentSchoolActivity.class);
                                intent.putExtra("rollcall_type", "1");
                                intent.putExtra("date", date);
                                intent.putExtra("fromAbsent", true);
                                startActivityForResult(intent, 11022);
                            }
                        });


                    } else {
                        // Own-class rollcall row: shows the rollcall button or the completion
                        // status and a toggle for the class's lesson records.
                        vh.colorbar.setBackgroundColor(Color.parseColor("#1188d9"));
                        vh.lsnInfoLayout.setVisibility(View.GONE);
                        vh.statLayout.setVisibility(View.INVISIBLE);
                        vh.rollcallLayout.setVisibility(View.VISIBLE);
                        vh.recyclerView.setVisibility(View.GONE);
                        vh.icon.setVisibility(View.VISIBLE);
                        vh.spanLayout.setVisibility(View.GONE);
                        vh.spanBtn.setVisibility(View.VISIBLE);

                        ((RelativeLayout.LayoutParams) vh.lsnTime2Text.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, vh.lsnTime2Text.getId());

                        vh.itemView.findViewById(R.id.border).setVisibility(View.VISIBLE);

                        JSONObject ta_setnabsd;
                        // A missing "tutor_set_nabsdate" becomes an empty object, so ldatetime is
                        // empty and the row shows the rollcall button.
                        if (j_object.has("tutor_set_nabsdate")) {
                            ta_setnabsd = j_object.optJSONObject("tutor_set_nabsdate");
                        } else {
                            ta_setnabsd = new JSONObject();
                        }
                        String ldatetime = ta_setnabsd.optString("ldatetime");

                        vh.absentText.setVisibility(View.INVISIBLE);

                        // 科任資訊
                        if (j_object.optBoolean("is_span")) {
                            vh.spanBtn.setCardBackgroundColor(Color.parseColor("#b1b1b1"));
                            vh.spanText.setText("班級點名紀錄");
                            vh.spanIcon.setImageResource(R.drawable.icon_chevron_up);
                            vh.recyclerView.setVisibility(View.VISIBLE);

                            JSONArray jArray = j_object.optJSONArray("tutor_lsnadms");
                            if (jArray != null) {
                                vh.lsnAdapter = new LessonAdapter(AbsentMainActivity.this, jArray);
                                vh.recyclerView.setAdapter(vh.lsnAdapter);
                            }
                        } else {
                            vh.recyclerView.setVisibility(View.GONE);
                            vh.spanBtn.setCardBackgroundColor(Color.parseColor("#38b7c7"));
                            vh.spanText.setText("班級點名紀錄");
                            vh.spanIcon.setImageResource(R.drawable.icon_chevron_down);
                        }

                        vh.newStatusText.setVisibility(View.GONE);

                        // 班級點名狀態
                        if (ldatetime.equals("")) {
                            vh.rollcallBtn.setVisibility(View.VISIBLE);
                            vh.statusLayout.setVisibility(View.GONE);
                        } else {
                            vh.rollcallBtn.setVisibility(View.GONE);
                            vh.statusLayout.setVisibility(View.VISIBLE);
                            String status = String.format("%s %s完成點名", ta_setnabsd.optString("teaname"),
                                    DateTools.formatWithPattern(ldatetime, false, "6"));
                            vh.statusText.setText(status);
                        }

                        vh.rollcallBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                try {
                                    // The label is renamed before the row is stored as the app's
                                    // shared profile for the class rollcall screen.
                                    j_object.put("name", "班級點名");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                SchoolApp.getInstance().setUserProfile(j_object);

                                Intent intent = new Intent(AbsentMainActivity.this, MorningAbsentClassActivity.class);
                                intent.putExtra("nowDate", date);
                                intent.putExtra("classid", j_object.optString("tutor_class"));
                                intent.putExtra("auth", authLevel);
                                if (isRollcallTeacher) {
                                    intent.putExtra("auth", "4");
                                }
                                intent.putExtra("rollcall_type", "1");
                                startActivityForResult(intent, 11022);
                            }
                        });

                        vh.layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Tapping anywhere on the row acts like the rollcall button.
                                vh.rollcallBtn.performClick();
                            }
                        });

                    }
                } else {

                    // School-wide lesson row: completed and pending class counts and the lesson's
                    // time range, for example stime and etime formatted into "start-end"; it opens
                    // the school view with rollcall type "2" and this lesson's order.
                    if (authLevel.equals("4") || isRollcallTeacher) {

                        vh.lsnTime2Text.setVisibility(View.VISIBLE);

                        vh.colorbar.setBackgroundColor(Color.parseColor("#38b7c7"));
                        vh.lsnInfoLayout.setVisibility(View.GONE);
                        vh.statLayout.setVisibility(View.VISIBLE);
                        vh.rollcallLayout.setVisibility(View.GONE);
                        vh.recyclerView.setVisibility(View.GONE);
                        vh.icon.setVisibility(View.VISIBLE);
                        vh.spanLayout.setVisibility(View.VISIBLE);
                        vh.spanBtn.setVisibility(View.INVISIBLE);

                        int complete = j_object.optInt("complete_roll_call");
                        int incomplete = j_object.optInt("incomplete_roll_call");

                        String stime = j_object.optString("stime");
                        String etime = j_object.optString("etime");

                        String sdt = DateTools.formatTime(stime);
                        String edt = DateTools.formatTime(etime);
                        String lsn_time = String.format("%s-%s", sdt, edt);

                        vh.doneText.setText(String.format("完成點名 %d班", complete));
                        vh.yetText.setText(String.format("尚未完成 %d班", incomplete));

                        vh.lsnTime2Text.setText(lsn_time);
                        vh.layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                SchoolApp.getInstance().setUserProfile(j_object);
                                Intent intent = new Intent(AbsentMainActivity.this, MorningAbsentSchoolActivity.class);
                                intent.putExtra("rollcall_type", "2");
                                intent.putExtra("date", date);
                                intent.putExtra("absorder", absorder);
                                intent.putExtra("fromAbsent", true);
                                startActivityForResult(intent, 11022);
                            }
                        });
                    } else {

                        String lsnName = j_object.optString("lesson_name");
                        String stime = j_object.optString("stime");
                        String etime = j_object.optString("etime");

                        String sdt = DateTools.formatTime(stime);
                        String edt = DateTools.formatTime(etime);
                        String lsn_time = String.format("%s-%s", sdt, edt);

                        // Teacher and course names fall back from the original to the new field
                        // when the original is empty.
                        String teaname_org = j_object.optString("teaname_org");
                        if (teaname_org == null || teaname_org.isEmpty()) {
                            teaname_org = j_object.optString("teaname_new");
                        }

                        JSONObject ta_setnabsd;
                        if (j_object.has("set_nabsdate")) {
                            ta_setnabsd = j_object.optJSONObject("set_nabsdate");
                        } else {
                            ta_setnabsd = new JSONObject();
                        }
                        String ldatetime = ta_setnabsd.optString("ldatetime");

                        String lcname_org = j_object.optString("lcname_org");
                        if (lcname_org == null || lcname_org.isEmpty()) {
                            lcname_org = j_object.optString("lcname_new");
                        }
                        String lsnLabel = String.format("%s %s %s", lsnName, j_object.optString("classname_new"), lcname_org);

                        // Absent count shown on the row; a pending student submission with an
                        // "acrr.c" value replaces it below.
                        int nabsCount = j_object.optInt("nabsdate_cdla");

                        String acr_sign_status = j_object.optString("acr_sign_status");
                        String acr_pass_time = j_object.optString("acr_pass_time");

                        vh.colorbar.setBackgroundColor(Color.parseColor("#38b7c7"));
                        vh.spanLayout.setVisibility(View.GONE);
                        vh.lsnInfoLayout.setVisibility(View.VISIBLE);
                        vh.statLayout.setVisibility(View.INVISIBLE);
                        vh.rollcallLayout.setVisibility(View.VISIBLE);
                        vh.recyclerView.setVisibility(View.GONE);
                        vh.icon.setVisibility(View.VISIBLE);
                        vh.spanBtn.setVisibility(View.INVISIBLE);

                        vh.lsnText.setText(lsnLabel);
                        vh.teanameText.setText(teaname_org);
                        vh.lsnTimeText.setText(lsn_time);

                        vh.lsnTimeText.setVisibility(View.GONE);
                        vh.statusLayout.setVisibility(View.GONE);

                        vh.newStatusText.setVisibility(View.VISIBLE);

                        // Sign status "0" is a student-submitted rollcall awaiting the teacher:
                        // confirm and edit buttons appear and the status names the student and the
                        // submission time.
                        if (acr_sign_status.equals("0")) {

                            vh.rollcallBtn.setVisibility(View.INVISIBLE);

                            String acr_rollcall_time = j_object.optString("acr_rollcall_time");
                            String stdName = j_object.optString("acr_stdname");
                            String status = String.format("(%s %s完成點名)", stdName,
                                    DateTools.formatWithPattern(acr_rollcall_time, false, "6"));

                            vh.confirmBtn.setVisibility(View.VISIBLE);
                            vh.editBtn.setVisibility(View.VISIBLE);
                            vh.newStatusText.setText(status);
                            vh.newStatusText.setTextColor(Color.parseColor("#315a7e"));

                            JSONObject acrr = j_object.optJSONObject("acrr");
                            if (acrr != null) {
                                if (acrr.has("c")) {
                                    nabsCount = acrr.optInt("c");
                                }
                            }


                        } else if (acr_sign_status.equals("1")) {

                            vh.rollcallBtn.setVisibility(View.INVISIBLE);
                            vh.editBtn.setVisibility(View.VISIBLE);

                            String teaName = j_object.optString("acr_pass_teaname");
                            String status = String.format("(%s %s完成點名)", teaName,
                                    DateTools.formatWithPattern(acr_pass_time, false, "6"));
                            vh.newStatusText.setText(status);
                            vh.newStatusText.setTextColor(Color.parseColor("#315a7e"));

                        } else {

                            // Without a student submission the row falls back to the teacher's own
                            // rollcall: no completion time shows the rollcall button in grey,
                            // otherwise the completion status.
                            if (ldatetime.equals("")) {
                                vh.rollcallBtn.setVisibility(View.VISIBLE);
                                vh.newStatusText.setText("尚未完成點名");
                                vh.newStatusText.setTextColor(Color.parseColor("#cecece"));
                            } else {
                                vh.rollcallBtn.setVisibility(View.INVISIBLE);
                                String status = String.format("(%s %s完成點名)", ta_setnabsd.optString("teaname"),
                                        DateTools.formatWithPattern(ldatetime, false, "6"));
                                vh.newStatusText.setText(status);
                                vh.newStatusText.setTextColor(Color.parseColor("#315a7e"));
                            }

                        }

                        // A positive count shows in red, for example 2 gives "曠課 2人". With no
                        // absences, a student-submitted row shows everyone present from "std_num"
                        // (30 gives "30人全到"), and any other row hides the text.
                        if (nabsCount > 0) {
                            String nabs_text = String.format("曠課 %d人", nabsCount);
                            vh.absentText.setText(nabs_text);
                            vh.absentText.setVisibility(View.VISIBLE);
                            vh.absentText.setTextColor(Color.parseColor("#ff4141"));
                        } else {

                            if (acr_sign_status.equals("1") || acr_sign_status.equals("0")) {
                                int totalCount = j_object.optInt("std_num");
                                String nabs_text = String.format("%d人全到", totalCount);
                                vh.absentText.setText(nabs_text);
                                vh.absentText.setVisibility(View.VISIBLE);
                                vh.absentText.setTextColor(Color.parseColor("#498e24"));
                            } else {
                                vh.absentText.setVisibility(View.INVISIBLE);
                            }
                        }

                        vh.rollcallBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    j_object.put("name", j_object.optString("lesson_name"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                SchoolApp.getInstance().setUserProfile(j_object);

                                // The lesson order comes from the "lesson" string, for example "3"
                                // gives 3, and is passed as absorder to the class rollcall screen;
                                // a non-numeric value makes parseInt throw.
                                int lesson = Integer.parseInt(j_object.optString("lesson"));
                                Intent intent = new Intent(AbsentMainActivity.this, MorningAbsentClassActivity.class);
                                intent.putExtra("nowDate", date);
                                intent.putExtra("classid", j_object.optString("clsno"));
                                intent.putExtra("auth", authLevel);
                                if (isRollcallTeacher) {
                                    intent.putExtra("auth", "4");
                                }
                                intent.putExtra("rollcall_type", "2");
                                intent.putExtra("absorder", lesson);
                                startActivityForResult(intent, 11022);

                            }
                        });

                        vh.layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                vh.rollcallBtn.performClick();
                            }
                        });

                        vh.confirmBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Confirms the student submission as is; the response reloads the
                                // stats.
                                submitLsnRollcall(j_object);
                            }
                        });

                        vh.editBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    j_object.put("name", j_object.optString("lesson_name"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                SchoolApp.getInstance().setUserProfile(j_object);

                                int lesson = Integer.parseInt(j_object.optString("lesson"));
                                Intent intent = new Intent(AbsentMainActivity.this, MorningAbsentClassActivity.class);
                                intent.putExtra("nowDate", date);
                                intent.putExtra("classid", j_object.optString("clsno"));
                                intent.putExtra("auth", authLevel);
                                if (isRollcallTeacher) {
                                    intent.putExtra("auth", "4");
                                }
                                // Same screen as the rollcall button, opened in edit mode.
                                intent.putExtra("isedit", true);
                                intent.putExtra("rollcall_type", "2");
                                intent.putExtra("absorder", lesson);
                                startActivityForResult(intent, 11022);
                            }
                        });

                    }
                }

            }

        }

        @Override
        public int getItemCount() {
            return mainList.size();
        }

        // 標題 VH
        class MorningViewHolder extends RecyclerView.ViewHolder {
            ConstraintLayout layout;
            RelativeLayout arriveLayout;
            AlleTextView signText;
            AlleTextView lateText;
            AlleTextView unsignText;
            AlleTextView leaveText;
            AlleTextView inschText;
            AlleTextView absText;
            RelativeLayout leaveLayout;
            AlleTextView leaveSignText;
            AlleTextView leaveUnsignText;

            public MorningViewHolder(View itemView) {
                super(itemView);

                this.layout = itemView.findViewById(R.id.layout);
                this.arriveLayout = itemView.findViewById(R.id.arriveLayout);
                this.signText = itemView.findViewById(R.id.signText);
                this.lateText = itemView.findViewById(R.id.lateText);
                this.unsignText = itemView.findViewById(R.id.unsignText);
                this.leaveText = itemView.findViewById(R.id.leaveText);
                this.inschText = itemView.findViewById(R.id.inschText);
                this.absText = itemView.findViewById(R.id.absText);
                this.leaveLayout = itemView.findViewById(R.id.leaveLayout);
                this.leaveSignText = itemView.findViewById(R.id.leaveSignText);
                this.leaveUnsignText = itemView.findViewById(R.id.leaveUnsignText);

            }
        }

        class RowViewHolder extends RecyclerView.ViewHolder {

            ConstraintLayout layout;
            View colorbar;
            AlleTextView lsnText;
            AlleTextView lsnTimeText;
            AlleTextView lsnTime2Text;
            AlleTextView doneText;
            AlleTextView yetDivider;
            AlleTextView yetText;
            LinearLayout statLayout;
            ImageView icon;
            AlleTextView teanameText;
            AlleTextView statusText;
            LinearLayout statusLayout;
            CardView rollcallBtn;
            CardView spanBtn;
            AlleTextView spanText;
            AlleTextView divider;
            RecyclerView recyclerView;
            LinearLayout lsnInfoLayout;
            LinearLayout rollcallLayout;
            ImageView spanIcon;
            RelativeLayout spanLayout;
            AlleTextView absentText;
            AlleTextView border;
            LessonAdapter lsnAdapter;
            AlleTextView newStatusText;
            CardView confirmBtn;
            CardView editBtn;

            public RowViewHolder(View view) {
                super(view);

                this.layout = view.findViewById(R.id.layout);

                this.colorbar = view.findViewById(R.id.colorbar);
                this.lsnText = view.findViewById(R.id.lsnText);
                this.lsnTimeText = view.findViewById(R.id.lsnTimeText);
                this.lsnTime2Text = view.findViewById(R.id.lsnTime2Text);
                this.doneText = view.findViewById(R.id.doneText);

                this.yetDivider = view.findViewById(R.id.yetDivider);
                this.yetText = view.findViewById(R.id.yetText);

                this.statLayout = view.findViewById(R.id.statLayout);
                this.icon = view.findViewById(com.youth.banner.R.id.icon);
                this.teanameText = view.findViewById(R.id.teanameText);
                this.statusText = view.findViewById(R.id.statusText);
                this.statusLayout = view.findViewById(R.id.statusLayout);
                this.rollcallBtn = view.findViewById(R.id.rollcallBtn);

                this.spanBtn = view.findViewById(R.id.spanBtn);
                this.spanText = view.findViewById(R.id.spanText);

                this.divider = view.findViewById(R.id.divider);
                this.recyclerView = view.findViewById(R.id.recyclerView);
                this.recyclerView.setLayoutManager(new LinearLayoutManager(AbsentMainActivity.this, LinearLayoutManager.VERTICAL, false));

                lsnInfoLayout = view.findViewById(R.id.lsnInfoLayout);
                this.rollcallLayout = view.findViewById(R.id.rollcallLayout);

                this.spanIcon = view.findViewById(R.id.spanIcon);
                this.spanLayout = view.findViewById(R.id.spanLayout);
                this.absentText = view.findViewById(R.id.absentText);
                this.border = view.findViewById(R.id.border);

                this.newStatusText = view.findViewById(R.id.newStatusText);
                this.confirmBtn = view.findViewById(R.id.confirmBtn);
                this.editBtn = view.findViewById(R.id.editBtn);

                // Flips the row's "is_span" flag and rebinds only that row, which shows or hides
                // the nested lesson list. A position below 0 means the holder is no longer bound,
                // so the tap is ignored.
                this.spanBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (getAdapterPosition() < 0) {
                            return;
                        }
                        try {
                            JSONObject jObject = mainList.get(getAdapterPosition());
                            mainList.get(getAdapterPosition()).put("is_span", !jObject.optBoolean("is_span"));
                            MainListAdapter.this.notifyItemChanged(getAdapterPosition());

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

            }

        }

    }

    /**
     * Binds each unapproved slip with approve and reject actions, its date rows, an optional
     * attachment and a checkbox for batch approval kept in the slip's "checked" key.
     */
    public class ApproveAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;

        public ApproveAdapter(Context p_context) {
            this.inflater = LayoutInflater.from(p_context);
            this.context = p_context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_absent_main_approve_list_item, parent, false);
            return new ApproveViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {

            JSONObject j_object = approveList.get(position);
            ApproveViewHolder vh = (ApproveViewHolder) holder;
            try {
                String stdno = j_object.optString("stdno");
                String stdname = j_object.optString("stdname");

                String className = j_object.optString("classname");

                // The label is class, seat number and name, for example "701 5號 name"; a slip
                // without a student name is a group slip and shows no day count.
                String name = String.format("%s %s號 %s", className, stdno, stdname);
                String stabsentGroup = j_object.optString("group");

                String stabsentID = j_object.optString("abslib");
                String stabsentName = j_object.optString("abslibname");
                // The leave-type colour comes from ColorMapper by the type code and is parsed as a
                // hex colour.
                String colorHex = ColorMapper.colorForCode(stabsentID);

                int askDates = j_object.optInt("days");
                int askCount = j_object.optInt("lsns");

                // Days and lessons, for example 2 days and 14 lessons give "2日(合計14節)".
                String days = String.format("%d日(合計%d節)", askDates, askCount);

                String conTime = DateTools.formatWithPattern(j_object.optString("con_time"), true, "9");
                String unitName = j_object.optString("con_pos_name");
                String con_username = j_object.optString("con_username");

                String conText = String.format("%s %s %s請假", conTime, unitName, con_username);

                String memo = j_object.optString("lsnmemo");
                if (stdname.isEmpty()) {
                    name = "團體假單";
                    days = "";
                }

                boolean checked = j_object.optBoolean("checked");

                vh.stdnameText.setText(name);
                vh.libText.setText(stabsentName);
                vh.libCard.setCardBackgroundColor(Color.parseColor(colorHex));
                vh.countText.setText(days);
                vh.applyNameText.setText(conText);
                vh.memoText.setText(memo);
                vh.checkBox.setChecked(checked);

                JSONArray jArray;
                if (j_object.has("aldate_ary")) {
                    jArray = j_object.getJSONArray("aldate_ary");
                } else {
                    jArray = new JSONArray();
                }

                // A slip without "id" uses 0.
                int id;
                if (j_object.has("id")) {
                    id = j_object.getInt("id");
                } else {
                    id = 0;
                }

                String f_path = j_object.optString("file1");

                int finalId = id;
                // Approve and reject both open the confirm dialog, with type "1" and "2".
                vh.approveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String message = String.format("確定要核准 %s 的假單？", j_object.optString("stdname"));
                        AbsentMainActivity.this.showConfirmDialog(finalId, message, "1");
                    }
                });

                vh.rejectBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String message = String.format("確定要退回 %s 的假單？", j_object.optString("stdname"));
                        AbsentMainActivity.this.showConfirmDialog(finalId, message, "2");
                    }
                });

                // Old date rows are removed first because the holder may be recycled from another
                // slip.
                vh.dateLayout.removeAllViews();

                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject j = jArray.getJSONObject(i);
                    View view = inflater.inflate(R.layout.models_absent_date_list_item, null);
                    TextView textView = view.findViewById(R.id.dateText);
                    TextView lsnText = view.findViewById(R.id.daylsnText);
                    textView.setText(j.optString("date"));
                    lsnText.setText(Html.fromHtml(String.format("<font color=#777777>%s</font> <font color=#b7b7b7>%s</font>",
                            j.optString("daylsn"), j.optString("actlsn"))));
                    vh.dateLayout.addView(view);
                }

                if (f_path.length() > 0) {
                    vh.picLayout.setVisibility(View.VISIBLE);
                    // The attachment URL is the school server's base URL with the file path appended.
                    String url = SchoolApp.getInstance().getTargetUrlBase().concat(f_path);
                    Glide.with(AbsentMainActivity.this)
                            .load(url)
                            .into(vh.pic);
                    vh.picText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String text = String.format("%s %s號 %s 附件圖片", j_object.optString("classname"),
                                    j_object.optString("stdno"), j_object.optString("stdname"));
                            AbsentMainActivity.this.showPicDialog(text, url);
                        }
                    });
                    // Shows only the file name after the last slash, for example "upload/a/b.jpg"
                    // gives "b.jpg".
                    vh.picText.setText(f_path.substring(f_path.lastIndexOf("/") + 1));
                } else {
                    vh.picLayout.setVisibility(View.GONE);
                }

                // Toggles the slip from the checked value captured at bind time; notifyItemChanged
                // rebinds the row, so the next tap captures the new value. The selected count is
                // then recounted over the whole list.
                vh.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        try {
                            j_object.put("checked", !checked);
                            approveAdapter.notifyItemChanged(position);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        int count = 0;
                        for (int i = 0; i < approveList.size(); i++) {
                            JSONObject item = approveList.get(i);
                            if (item.optBoolean("checked")) {
                                count++;
                            }
                        }

                        if (count == 0) {
                            selectCountText.setText("請勾選假單");
                        } else {
                            selectCountText.setText(String.format("已選擇 %d筆假單", count));
                        }

                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        public int getItemCount() {
            return approveList.size();
        }

        class ApproveViewHolder extends RecyclerView.ViewHolder {
            AlleTextView stdnameText;
            AlleTextView libText;
            AlleTextView countText;
            AlleTextView applyNameText;
            AlleTextView memoText;
            AlleTextView picText;
            LinearLayout dateLayout;
            LinearLayout picLayout;
            LinearLayout rejectBtn;
            LinearLayout approveBtn;
            ImageView pic;
            CardView libCard;
            CheckBox checkBox;

            ApproveViewHolder(View view) {
                super(view);
                this.stdnameText = view.findViewById(R.id.stdnameText);
                this.libText = view.findViewById(R.id.libText);
                this.countText = view.findViewById(R.id.countText);
                this.applyNameText = view.findViewById(R.id.applyNameText);
                this.memoText = view.findViewById(R.id.memoText);
                this.picText = view.findViewById(R.id.picText);
                this.dateLayout = view.findViewById(R.id.dateLayout);
                this.picLayout = view.findViewById(R.id.picLayout);
                this.rejectBtn = view.findViewById(R.id.rejectBtn);
                this.approveBtn = view.findViewById(R.id.approveBtn);
                this.pic = view.findViewById(R.id.pic);
                this.libCard = view.findViewById(R.id.libCard);
                this.checkBox = view.findViewById(R.id.checkBox);
            }
        }

    }

    /**
     * Binds the queried leave slips with their signing status, dates, attachment and a cancel
     * action.
     */
    class LeaveAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;
        private final Context context;

        public LeaveAdapter(Context p_context) {
            this.inflater = LayoutInflater.from(p_context);
            this.context = p_context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_absent_list_item, parent, false);
            return new LeaveViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            LeaveViewHolder vh = (LeaveViewHolder) holder;
            JSONObject j_object = leaveList.get(position);

            try {

                // Missing fields default to empty text, except the submitter role, which defaults
                // to the parent label.
                String sdate = "";
                if (j_object.has("sdate")) {
                    sdate = j_object.getString("sdate");
                }

                String abslib = j_object.optString("abslib");
                String abslibname = j_object.optString("abslibname");

                String con_username = "";
                if (j_object.has("con_username")) {
                    con_username = j_object.getString("con_username");
                }

                String posname = "家長";
                if (j_object.has("con_pos_name")) {
                    posname = j_object.getString("con_pos_name");
                }

                String sign_status = "";
                if (j_object.has("sign_status")) {
                    sign_status = j_object.getString("sign_status");
                }

                String classname = "";
                if (j_object.has("classname")) {
                    classname = j_object.getString("classname");
                }

                String stdno = "";
                if (j_object.has("stdno")) {
                    stdno = j_object.getString("stdno");
                }
                stdno = String.format("%s號", stdno);

                String stdname = "";
                if (j_object.has("stdname")) {
                    stdname = j_object.getString("stdname");
                }

                String del = j_object.optString("del");

                String conTime = DateTools.formatWithPattern(j_object.optString("con_time"), true, "9");
                conTime.concat(DateTools.weekdayLabel(sdate));

                String con_text = String.format("%s %s請假", posname, con_username);

                JSONArray date_ary;
                if (j_object.has("aldate_ary")) {
                    date_ary = j_object.getJSONArray("aldate_ary");
                } else {
                    date_ary = new JSONArray();
                }

                String f_path = j_object.optString("file1");
                int dayCount = j_object.optInt("days");
                int lessonCount = j_object.optInt("lsns");

                String days = String.format("%d日(合計%d節)", dayCount, lessonCount);

                // A slip without a student name is a group slip: class and seat are hidden and
                // there is no day count.
                if (stdname.isEmpty()) {
                    stdname = "團體假單";
                    vh.clsText.setVisibility(View.GONE);
                    vh.noText.setVisibility(View.GONE);
                    days = "";
                } else {
                    vh.clsText.setVisibility(View.VISIBLE);
                    vh.noText.setVisibility(View.VISIBLE);
                }

                vh.rejectReasonText.setVisibility(View.GONE);

                String result;
                // Sign status "1" is in progress (green, current signer), "2" returned (red, with
                // the reason shown), "9" signed (blue, last signer); any other value shows a
                // generic signed text.
                switch (sign_status) {
                    case "1":
                        result = String.format("%s %s簽核中", j_object.optString("curr_sign_posname"),
                                j_object.optString("curr_sign_teaname"));
                        vh.statusText.setTextColor(Color.parseColor("#0ca000"));
                        break;
                    case "2":
                        result = String.format("%s %s已退回", j_object.optString("last_sign_posname"),
                                j_object.optString("last_sign_teaname"));
                        vh.statusText.setTextColor(Color.parseColor("#f52a2a"));
                        vh.rejectReasonText.setVisibility(View.VISIBLE);
                        String text = String.format("退回原因：%s", j_object.optString("sign_memo"));
                        vh.rejectReasonText.setText(text);
                        break;
                    case "9":
                        result = String.format("%s %s已簽核", j_object.optString("last_sign_posname"),
                                j_object.optString("last_sign_teaname"));
                        vh.statusText.setTextColor(Color.parseColor("#2f82b5"));
                        break;
                    default:
                        result = "已簽核";
                }
                // A cancelled slip replaces the signing status with who cancelled it, in grey.
                if ("1".equals(del)) {
                    result = String.format("%s %s已註銷", j_object.optString("del_posname"),
                            j_object.optString("del_username"));
                    vh.statusText.setTextColor(Color.parseColor("#a8a8a8"));
                }

                // Type codes "C" and "A" (either case) replace the submitter line with a notice
                // that a leave slip still has to be filed.
                if (abslib.equalsIgnoreCase("C") || abslib.equalsIgnoreCase("A")) {
                    con_text = "須補請假";
                }
                int libColor = Color.parseColor(ColorMapper.colorForCode(abslib));

                vh.libLayout.setCardBackgroundColor(libColor);

                StudentInfo std = StudentStore.getInstance(AbsentMainActivity.this).findById(j_object.optInt("stdid"));

                // The cancel button is shown only for slips not cancelled, and only to school-wide
                // users or to a class teacher whose class id equals the student's grade and class
                // number joined, for example "7" and "01" give "701".
                vh.confirmBtn.setVisibility(View.GONE);
                vh.sendBtn.setVisibility(View.GONE);
                if (!"1".equals(del)) {
                    if (authLevel.equals("4") || isRollcallTeacher) {
                        vh.sendBtn.setVisibility(View.VISIBLE);
                    } else if (AbsentMainActivity.this.selectedClass != null && std != null) {
                        if (std.getGrade().concat(std.getClassNo()).equals(AbsentMainActivity.this.selectedClass.getClassId())) {
                            vh.sendBtn.setVisibility(View.VISIBLE);
                        }
                    }
                }

                vh.dateText.setText(conTime);
                vh.libText.setText(abslibname);
                vh.countText.setText(days);
                vh.reasonText.setText(con_text);

                // Slips with per-day data list one row per day; others show "aldate" with each "|"
                // turned into a line break, for example "a|b" gives two lines.
                if (date_ary.length() > 0) {
                    vh.lessonText.setVisibility(View.GONE);
                    vh.dateLayout.removeAllViews();

                    for (int i = 0; i < date_ary.length(); i++) {
                        JSONObject j = date_ary.getJSONObject(i);

                        View view = inflater.inflate(R.layout.models_absent_date_list_item, null);
                        TextView textView = view.findViewById(R.id.dateText);
                        TextView lsnText = view.findViewById(R.id.daylsnText);
                        textView.setText(j.optString("date"));
                        lsnText.setText(Html.fromHtml(String.format("<font color=#777777>%s</font> <font color=#b7b7b7>%s</font>",
                                j.optString("daylsn"), j.optString("actlsn"))));
                        vh.dateLayout.addView(view);
                    }

                } else {
                    String aldate = "";
                    if (j_object.has("aldate")) {
                        aldate = j_object.getString("aldate");
                    }
                    aldate = aldate.replaceAll("\\|", "\n");
                    vh.lessonText.setVisibility(View.VISIBLE);
                    vh.lessonText.setText(aldate);
                }

                vh.statusText.setText(result);
                vh.clsText.setText(classname);
                vh.noText.setText(stdno);
                vh.nameText.setText(stdname);
                if (f_path.length() > 0) {
                    vh.filePic.setVisibility(View.VISIBLE);
                    String url = SchoolApp.getInstance().getTargetUrlBase().concat(f_path);
                    vh.filePic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String text = String.format("%s %s號 %s 附件圖片", j_object.optString("classname"),
                                    j_object.optString("stdno"), j_object.optString("stdname"));
                            AbsentMainActivity.this.showPicDialog(text, url);
                        }
                    });

                } else {
                    vh.filePic.setVisibility(View.GONE);
                }

                // The write-back time is shown only when the package name matches and
                // "sync_status" is "2".
                if (AbsentMainActivity.this.getPackageName().equals("tw.com.gartavan.app.scss12.yunlinschapp")) {

                    String sync_status = j_object.optString("sync_status");
                    if (sync_status.equals("2")) {
                        vh.syncTimeLayout.setVisibility(View.VISIBLE);
                        String syncTime = String.format("回寫時間: %s", DateTools.formatWithPattern(j_object.optString("sync_time"), false, "8"));
                        vh.syncTimeText.setText(syncTime);
                    } else {
                        vh.syncTimeLayout.setVisibility(View.GONE);
                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        public int getItemCount() {
            return leaveList.size();
        }

        class LeaveViewHolder extends RecyclerView.ViewHolder {

            AlleTextView dateText;
            CardView libLayout;
            AlleTextView libText;
            AlleTextView reasonText;
            AlleTextView statusText;
            AlleTextView lessonText;
            LinearLayout sendBtn;
            AlleTextView clsText;
            AlleTextView noText;
            AlleTextView nameText;
            LinearLayout dateLayout;
            ImageView filePic;
            LinearLayout confirmBtn;
            LinearLayout layout;
            AlleTextView rejectReasonText;
            AlleTextView countText;
            AlleTextView syncTimeText;
            LinearLayout syncTimeLayout;

            LeaveViewHolder(View view) {
                super(view);
                this.dateText = view.findViewById(R.id.dateText);
                this.libLayout = view.findViewById(R.id.libLayout);
                this.libText = view.findViewById(R.id.libText);
                this.reasonText = view.findViewById(R.id.reasonText);
                this.statusText = view.findViewById(R.id.statusText);
                this.lessonText = view.findViewById(R.id.lessonText);
                this.sendBtn = view.findViewById(R.id.sendBtn);
                this.clsText = view.findViewById(R.id.clsText);
                this.noText = view.findViewById(R.id.noText);
                this.nameText = view.findViewById(R.id.nameText);
                this.dateLayout = view.findViewById(R.id.dateLayout);
                this.filePic = view.findViewById(R.id.filePic);
                this.confirmBtn = view.findViewById(R.id.confirmBtn);
                this.layout = view.findViewById(R.id.layout);
                this.rejectReasonText = view.findViewById(R.id.rejectReasonText);
                this.countText = view.findViewById(R.id.countText);
                this.syncTimeLayout = view.findViewById(R.id.syncTimeLayout);
                this.syncTimeText = view.findViewById(R.id.syncTimeText);
                // Opens the slip detail as editable only while signing is in progress (status
                // "1"); returning with code 1002 reloads the list.
                this.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (getAdapterPosition() < 0) {
                            return;
                        }

                        JSONObject object = leaveList.get(getAdapterPosition());
                        AppLog.log(tag, "abs = " + object);

                        Intent intent = new Intent(AbsentMainActivity.this, StdLeaveDetailActivity.class);
                        intent.putExtra("data", object.toString());
                        boolean flag = object.optString("sign_status").equals("1");
                        AppLog.log(tag, "flag = " + flag);
                        intent.putExtra("editable", flag);
                        startActivityForResult(intent, 1002);
                    }
                });
                // Asks for confirmation, ignores rapid repeat taps, then cancels the slip by id.
                this.sendBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (getAdapterPosition() < 0) {
                            return;
                        }

                        JSONObject object = leaveList.get(getAdapterPosition());
                        String message = String.format("確定要註銷 %s 的假單？", object.optString("stdname"));
                        new AlertDialog.Builder(AbsentMainActivity.this)
                                .setTitle(R.string.notice)
                                .setMessage(message)
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                        if (SchoolApp.getInstance().isRapidClick()) {
                                            return;
                                        }

                                        requestDelete(object.optInt("id"));

                                    }
                                })
                                .setNeutralButton(R.string.cancel, null).show();
                    }
                });
            }


        }

    }


    /**
     * Renders the flattened counts list from updateGroupList: student headers and the per-type
     * count rows under them; both kinds open the student detail.
     */
    class GroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;

        public GroupAdapter(Context p_context) {
            this.inflater = LayoutInflater.from(p_context);
            this.context = p_context;
        }

        @Override
        public int getItemViewType(int pos) {
            int viewType = 0;
            JSONObject item = groupList.get(pos);
            if (item.optBoolean("isHeader")) {
                viewType = 1; // 標頭的 ViewType 為 1
            }
            return viewType;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) { // 標頭
                View itemView = inflater.inflate(R.layout.models_absent_std_main_group_item, parent, false);
                return new GroupHeaderViewHolder(itemView);
            } else {
                View itemView = inflater.inflate(R.layout.models_absent_std_main_child_item2, parent, false);
                return new GroupChildViewHolder(itemView);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            JSONObject j_object = groupList.get(position);

            if (viewType == 1) { // 標頭

                GroupHeaderViewHolder vh = (GroupHeaderViewHolder) holder;
                String stdno = j_object.optString("no");
                String name = j_object.optString("stdname");

                String seatText = String.format("%s 號", stdno);
                String nameLabel = String.format("%s", name);
                vh.dateText.setText(seatText);
                vh.weekText.setText(nameLabel);
                vh.layout.setBackgroundColor(Color.parseColor("#f4f4f4"));
                vh.dateText.setTextColor(Color.parseColor("#262626"));
                vh.weekText.setTextColor(Color.parseColor("#262626"));

            } else { // 項目
                GroupChildViewHolder vh = (GroupChildViewHolder) holder;
                // Each count row shows the type code, its count and a colour bar from ColorMapper
                // by that code.
                String label = j_object.optString("label");
                int count = j_object.optInt("count");
                String text = String.format(Locale.TAIWAN, "%d", count);
                String colorHex = ColorMapper.colorForCode(label);
                vh.clsText.setText(label);
                vh.lsnNameText.setText(text);
                vh.colorbar.setBackgroundColor(Color.parseColor(colorHex));
            }

        }

        @Override
        public int getItemCount() {
            return groupList.size();
        }


        class GroupChildViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout layout;
            AlleTextView clsText;
            AlleTextView lsnNameText;
            View colorbar;

            public GroupChildViewHolder(View itemView) {
                super(itemView);
                this.layout = itemView.findViewById(R.id.layout);
                this.clsText = itemView.findViewById(R.id.clsText);
                this.lsnNameText = itemView.findViewById(R.id.lsnNameText);
                this.colorbar = itemView.findViewById(R.id.colorbar);

                // Passes the adapter position, which openStdDetail checks for -1.
                this.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openStdDetail(getAdapterPosition());
                    }
                });

            }

        }

        class GroupHeaderViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout layout;
            AlleTextView dateText;
            AlleTextView weekText;

            public GroupHeaderViewHolder(View itemView) {
                super(itemView);
                this.layout = itemView.findViewById(R.id.layout);
                this.dateText = itemView.findViewById(R.id.dateText);
                this.weekText = itemView.findViewById(R.id.weekText);

                this.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openStdDetail(getAdapterPosition());
                    }
                });
            }

        }

    }

    /**
     * Lists the day's absent students in the banner dialog; tapping one opens the emergency dialog
     * for parent notices.
     */
    class StdAbsentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;

        public StdAbsentAdapter(Context p_context) {
            this.inflater = LayoutInflater.from(p_context);
            this.context = p_context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_absent_std_main_absent_item, parent, false);
            return new StdAbsentViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            StdAbsentViewHolder vh = (StdAbsentViewHolder) holder;
            JSONObject j_object = absentStdList.get(position);

            String name = j_object.optString("name");
            String classname = j_object.optString("classname");
            String stdno = j_object.optString("no");
            String abslib_name = j_object.optString("abslibname");
            String namestr = String.format("%s(%s %s號)", name, classname, stdno);
            int study_no = j_object.optInt("id");
            StudentInfo info = StudentStore.getInstance(AbsentMainActivity.this).findById(study_no);
            // The photo is loaded only when StudentStore knows the student id.
            if (info != null) {
                PersonalPhotoLoader.showStudentPhoto(
                        vh.photo, AbsentMainActivity.this.userInfo.getSchno(), study_no);
            }

            String stabsentid = j_object.optString("abslib");
            String teaText = String.format("%s老師 %s紀錄", j_object.optString("con_username"),
                    DateTools.formatWithPattern(j_object.optString("con_time"), false, "6"));

            // Lesson names are joined with "、", for example "1" and "2" give "1、2"; an entry that
            // cannot be read is printed and skipped.
            JSONArray jary = j_object.optJSONArray("lsns");
            String lsn_daytime = "";
            if (jary != null) {
                for (int i = 0; i < jary.length(); i++) {
                    try {
                        String data = jary.getString(i);
                        if (lsn_daytime.isEmpty()) {
                            lsn_daytime = data;
                        } else {
                            lsn_daytime = String.format("%s、%s", lsn_daytime, data);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            int stabsent_id_color = Color.parseColor(ColorMapper.colorForCode(stabsentid));
            vh.libLayout.setCardBackgroundColor(stabsent_id_color);

            vh.nameText.setText(namestr);
            vh.libText.setText(abslib_name);
            vh.teaText.setText(teaText);
            vh.lsnText.setText(lsn_daytime);

        }

        @Override
        public int getItemCount() {
            return absentStdList.size();
        }

        class StdAbsentViewHolder extends RecyclerView.ViewHolder {
            RoundedImageView photo;
            AlleTextView nameText;
            AlleTextView teaText;
            AlleTextView libText;
            AlleTextView lsnText;
            AlleTextView leaveText;
            CardView libLayout;
            CardView leaveBtn;
            CardView dataLayout;
            LinearLayout layout;
            CardView notiBtn;

            StdAbsentViewHolder(View view) {
                super(view);

                this.photo = view.findViewById(R.id.image);
                this.nameText = view.findViewById(R.id.nameText);
                this.teaText = view.findViewById(R.id.teaText);
                this.libText = view.findViewById(R.id.libText);
                this.lsnText = view.findViewById(R.id.lsnText);
                this.leaveText = view.findViewById(R.id.leaveText);
                this.libLayout = view.findViewById(R.id.libLayout);
                this.leaveBtn = view.findViewById(R.id.leaveBtn);
                // This list hides the leave button and data section and shows the notice button.
                this.leaveBtn.setVisibility(View.GONE);
                this.dataLayout = view.findViewById(R.id.dataLayout);
                this.dataLayout.setVisibility(View.GONE);
                this.layout = view.findViewById(R.id.layout);
                this.notiBtn = view.findViewById(R.id.notiBtn);
                this.notiBtn.setVisibility(View.VISIBLE);

                this.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (getAdapterPosition() < 0) return;
                        try {
                            JSONObject j_object = absentStdList.get(getAdapterPosition());
                            AbsentMainActivity.this.showEmergencyDialog(j_object);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

            }

        }

    }

    /**
     * Lists the student's parents in the emergency dialog, each with a button that sends a leave
     * notice.
     */
    class ParAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final AbsentMainActivity activity = AbsentMainActivity.this;
        private final LayoutInflater inflater;
        private final Context context;

        public ParAdapter(Context p_context) {
            this.inflater = LayoutInflater.from(p_context);
            this.context = p_context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_morning_absent_dialog_par_list_item, parent, false);
            return new ParViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            ParViewHolder vh = (ParViewHolder) holder;
            JSONObject j_object = parList.get(position);

            String type = j_object.optString("parlibno");
            String type_title = "";
            // Relation codes 1 to 4 map to father, mother, guardian and other; any other code
            // leaves the title empty.
            switch (type) {
                case "1":
                    type_title = "父親";
                    break;
                case "2":
                    type_title = "母親";
                    break;
                case "3":
                    type_title = "監護人";
                    break;
                case "4":
                    type_title = "其他";
                    break;
            }

            String pname = j_object.optString("name");
            vh.nameTitle.setText(type_title);
            vh.nameText.setText(pname);
            vh.sendBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // the parent entry carries both the student id and the parent id number
                    sendStdLeaveRemind(j_object, j_object);
                }
            });

        }

        @Override
        public int getItemCount() {
            return parList.size();
        }

        class ParViewHolder extends RecyclerView.ViewHolder {
            AlleTextView nameTitle;
            AlleTextView nameText;
            AlleTextView sendBtn;

            public ParViewHolder(View itemView) {
                super(itemView);

                this.nameTitle = itemView.findViewById(R.id.nameTitle);
                this.nameText = itemView.findViewById(R.id.nameText);
                this.sendBtn = itemView.findViewById(R.id.sendBtn);

            }
        }

    }

    /**
     * Lists the parent notices already sent, each with the send time and the read status of the
     * recipient.
     */
    class NotiAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;

        public NotiAdapter(Context p_context) {
            this.inflater = LayoutInflater.from(p_context);
            this.context = p_context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_morning_absent_dialog_msg_list_item, parent, false);
            return new NotiViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            NotiViewHolder vh = (NotiViewHolder) holder;
            JSONObject j_object = notiList.get(position);

            String sms_factsnd = j_object.optString("sms_factsnd");
            String text = String.format("%s 發送推播",
                    DateTools.formatWithPattern(sms_factsnd, false, "8"));

            String rawdata = j_object.optString("rawdata");
            String read_time = j_object.optString("read_time");
            try {
                // The recipient's name and relation are read from the JSON text in "rawdata"; only
                // relation "1" (father) or "2" (mother) fills a section, so other codes show just
                // the time.
                JSONObject rawobj = new JSONObject(rawdata);
                String name = rawobj.optString("history_name");
                String parlibno = rawobj.optString("parlibno");
                vh.fLayout.setVisibility(View.GONE);
                vh.mLayout.setVisibility(View.GONE);
                if (parlibno.equals("1")) {

                    vh.fLayout.setVisibility(View.VISIBLE);
                    vh.fnameText.setText(name);
                    // An empty read time means the notice is still unread.
                    if (read_time.isEmpty()) {
                        vh.fstatusText.setText("未讀");
                        vh.fstatusText.setTextColor(Color.parseColor("#888888"));
                    } else {
                        vh.fstatusText.setText("已讀");
                        vh.fstatusText.setTextColor(Color.parseColor("#4a8343"));
                    }

                } else if (parlibno.equals("2")) {

                    vh.mLayout.setVisibility(View.VISIBLE);
                    vh.mnameText.setText(name);
                    if (read_time.isEmpty()) {
                        vh.mstatusText.setText("未讀");
                        vh.mstatusText.setTextColor(Color.parseColor("#888888"));
                    } else {
                        vh.mstatusText.setText("已讀");
                        vh.mstatusText.setTextColor(Color.parseColor("#4a8343"));
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            vh.timeText.setText(text);


        }

        @Override
        public int getItemCount() {
            return notiList.size();
        }

        class NotiViewHolder extends RecyclerView.ViewHolder {

            AlleTextView timeText;

            AlleTextView fnameText;
            AlleTextView fstatusText;

            AlleTextView mnameText;
            AlleTextView mstatusText;

            LinearLayout fLayout;
            LinearLayout mLayout;

            public NotiViewHolder(View itemView) {
                super(itemView);

                this.timeText = itemView.findViewById(R.id.timeText);

                this.fnameText = itemView.findViewById(R.id.fnameText);
                this.fstatusText = itemView.findViewById(R.id.fstatusText);

                this.mnameText = itemView.findViewById(R.id.mnameText);
                this.mstatusText = itemView.findViewById(R.id.mstatusText);

                this.fLayout = itemView.findViewById(R.id.flayout);
                this.mLayout = itemView.findViewById(R.id.mlayout);

            }
        }

    }

    /**
     * Lists the lessons of the expanded own-class rollcall row, copied from the JSONArray when the
     * adapter is created; an entry that is not an object is printed and skipped.
     */
    class LessonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final List<JSONObject> lessons = new ArrayList<>();

        public LessonAdapter(Context context, JSONArray jsonArray) {
            this.inflater = LayoutInflater.from(context);
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject j_object = jsonArray.getJSONObject(i);
                    lessons.add(j_object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_absent_main_lesson_item, parent, false);
            return new LessonViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            JSONObject j_object = lessons.get(position);

            LessonViewHolder vh = (LessonViewHolder) holder;

            String lessonName = j_object.optString("lesson_name");
            String stime = j_object.optString("stime");
            String etime = j_object.optString("etime");
            String timetext = String.format("%s-%s", DateTools.formatTime(stime), DateTools.formatTime(etime));

            String tname = j_object.optString("teaname_org");
            String teaname = "";
            if (tname == null || tname.isEmpty()) {
                teaname = j_object.optString("teaname_new");
            } else {
                teaname = tname;
            }

            JSONObject jsonObject = j_object.optJSONObject("set_nabsdate");
            if (jsonObject == null) {
                jsonObject = new JSONObject();
            }
            String ldatetime = jsonObject.optString("ldatetime");

            String lcname_org = j_object.optString("lcname_org");
            if (lcname_org == null || lcname_org.isEmpty()) {
                lcname_org = j_object.optString("lcname_new");
            }
            String curr_teaname = String.format("%s %s %s", lessonName, j_object.optString("classname_new"), lcname_org);

            int nabsCount = j_object.optInt("nabsdate_cdla");
            String text = String.format("曠課 %d人", nabsCount);

            vh.lsnText.setText(curr_teaname);
            vh.lsnTimeText.setText(timetext);
            vh.teanameText.setText(teaname);

            // No completion time shows the rollcall button; otherwise the status names the teacher
            // and time.
            if (ldatetime.equals("")) {
                vh.rollcallBtn.setVisibility(View.VISIBLE);
                vh.statusLayout.setVisibility(View.GONE);
                vh.absentText.setVisibility(View.GONE);
            } else {
                vh.rollcallBtn.setVisibility(View.GONE);
                vh.statusLayout.setVisibility(View.VISIBLE);
                vh.absentText.setVisibility(View.VISIBLE);
                String status = String.format("%s %s完成點名", jsonObject.optString("teaname"),
                        DateTools.formatWithPattern(ldatetime, false, "6"));
                vh.statusText.setText(status);
            }

            // The absent count is shown only when positive, whatever the completion branch set.
            if (nabsCount > 0) {
                vh.absentText.setVisibility(View.VISIBLE);
            } else {
                vh.absentText.setVisibility(View.GONE);
            }

            vh.absentText.setText(text);

        }

        @Override
        public int getItemCount() {
            return lessons.size();
        }

        class LessonViewHolder extends RecyclerView.ViewHolder {
            ConstraintLayout layout;
            AlleTextView lsnText;
            AlleTextView lsnTimeText;
            AlleTextView teanameText;
            AlleTextView statusText;
            AlleTextView absentText;
            LinearLayout statusLayout;
            CardView rollcallBtn;

            public LessonViewHolder(View view) {
                super(view);
                this.layout = view.findViewById(R.id.layout);
                this.lsnText = view.findViewById(R.id.lsnText);
                this.lsnTimeText = view.findViewById(R.id.lsnTimeText);
                this.teanameText = view.findViewById(R.id.teanameText);
                this.statusText = view.findViewById(R.id.statusText);
                this.absentText = view.findViewById(R.id.absentText);
                this.statusLayout = view.findViewById(R.id.statusLayout);
                this.rollcallBtn = view.findViewById(R.id.rollcallBtn);

                // Tapping the row acts like the rollcall button.
                this.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        rollcallBtn.performClick();
                    }
                });

                // Opens the class rollcall screen for this lesson, with the lesson string parsed
                // as absorder and auth "4" for rollcall teachers; returning with code 11022
                // reloads the stats.
                this.rollcallBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (getAdapterPosition() < 0) {
                            return;
                        }

                        JSONObject j_object = lessons.get(getAdapterPosition());
                        try {
                            j_object.put("name", j_object.optString("lesson_name"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        SchoolApp.getInstance().setUserProfile(j_object);

                        int lesson = Integer.parseInt(j_object.optString("lesson"));
                        Intent intent = new Intent(AbsentMainActivity.this, MorningAbsentClassActivity.class);
                        intent.putExtra("nowDate", date);
                        intent.putExtra("classid", j_object.optString("clsno"));
                        intent.putExtra("auth", authLevel);
                        if (isRollcallTeacher) {
                            intent.putExtra("auth", "4");
                        }
                        intent.putExtra("rollcall_type", "2");
                        intent.putExtra("absorder", lesson);
                        startActivityForResult(intent, 11022);
                    }
                });
            }

        }

    }

    // Dialogs
    private void showStdDialog() {

        // Shows the absent students from the last day-stats response, titled with their count,
        // through the shared stdAbsentAdapter.
        View messageView = LayoutInflater.from(this).inflate(R.layout.dialog_absent_std_main, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(messageView);

        AlleTextView titleText = messageView.findViewById(R.id.titleText);
        RecyclerView recyclerView = messageView.findViewById(R.id.recyclerView);
        ConstraintLayout cancelBtn = messageView.findViewById(R.id.cancelBtn);
        ImageView closeBtn = messageView.findViewById(R.id.closeBtn);

        String text = String.format("共 %d 筆缺曠紀錄", this.absentStdList.size());

        titleText.setText(text);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(this.stdAbsentAdapter);
        this.stdAbsentAdapter.notifyDataSetChanged();

        AlertDialog reasonDialog = builder.create();
        // The window background is made transparent so only the inflated layout's own background
        // shows.
        reasonDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reasonDialog.dismiss();
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reasonDialog.dismiss();
            }
        });

        reasonDialog.show();

    }

    /**
     * Confirm dialog for approving (type "1") or rejecting (type "2") one slip. It stores
     * actionType for the response message and keeps the dialog in confirmDialog so the success
     * alert can close it.
     */
    private void showConfirmDialog(int id, String msg, String type) {

        View messageView = LayoutInflater.from(this).inflate(R.layout.dialog_absent_main_confirm, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(messageView);

        AlleTextView contentText = messageView.findViewById(R.id.contentText);
        final AlleTextView emsText = messageView.findViewById(R.id.emsText);
        final EditText memoEdit = messageView.findViewById(R.id.memoEdit);
        ConstraintLayout cancelBtn = messageView.findViewById(R.id.cancelBtn);
        ConstraintLayout confirmBtn = messageView.findViewById(R.id.confirmBtn);
        AlleTextView hintText = messageView.findViewById(R.id.hintText);

        memoEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Live character count against 200, for example twelve typed characters show
                // "12/200".
                emsText.setText(String.format("%d/200", charSequence.length()));
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        contentText.setText(msg);
        if (type.equals("1")) {
            // Approval hides the memo; its text is still passed on, but auditLeaveWithMemo only
            // sends a memo for result "2".
            memoEdit.setVisibility(View.GONE);
            emsText.setVisibility(View.GONE);
        } else {
            memoEdit.setVisibility(View.VISIBLE);
            emsText.setVisibility(View.VISIBLE);
        }

        this.actionType = type;

        if (this.getPackageName().equals("tw.com.gartavan.app.scss12.yunlinschapp")) {
            hintText.setVisibility(View.VISIBLE);
        } else {
            hintText.setVisibility(View.GONE);
        }

        this.confirmDialog = builder.create();
        this.confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Rapid repeat taps are ignored so the slip is not sent twice.
                if (SchoolApp.getInstance().isRapidClick()) {
                    return;
                }

                auditLeaveWithMemo(id, type, memoEdit.getText().toString());
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDialog.dismiss();
            }
        });

        this.confirmDialog.show();

    }

    /**
     * Batch approval of every checked slip. The counters are reset before counting; with nothing
     * checked an alert appears and no confirm dialog is built.
     */
    private void showBatchConfirmDialog() {

        View messageView = LayoutInflater.from(this).inflate(R.layout.dialog_absent_main_confirm, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(messageView);

        AlleTextView contentText = messageView.findViewById(R.id.contentText);
        final AlleTextView emsText = messageView.findViewById(R.id.emsText);
        final EditText memoEdit = messageView.findViewById(R.id.memoEdit);
        ConstraintLayout cancelBtn = messageView.findViewById(R.id.cancelBtn);
        ConstraintLayout confirmBtn = messageView.findViewById(R.id.confirmBtn);
        AlleTextView hintText = messageView.findViewById(R.id.hintText);

        this.requestCount = 0;
        this.responseCount = 0;

        int count = 0;
        for (int i = 0; i < approveList.size(); i++) {
            JSONObject j_object = approveList.get(i);
            if (j_object.optBoolean("checked")) {
                count++;
            }
        }

        if (count == 0) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("請先選擇假單")
                    .setPositiveButton(R.string.confirm, null).show();
            return;
        }

        String text = String.format("確定要批次核准 %d筆假單？", count);
        contentText.setText(text);

        memoEdit.setVisibility(View.GONE);
        emsText.setVisibility(View.GONE);

        this.actionType = "1";

        if (this.getPackageName().equals("tw.com.gartavan.app.scss12.yunlinschapp")) {
            hintText.setVisibility(View.VISIBLE);
        } else {
            hintText.setVisibility(View.GONE);
        }

        this.confirmDialog = builder.create();
        this.confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (SchoolApp.getInstance().isRapidClick()) {
                    return;
                }

                // A new progress dialog replaces the field; the response of the last request
                // dismisses it.
                AbsentMainActivity.this.progressDialog = new ProgressDialog(AbsentMainActivity.this);
                AbsentMainActivity.this.progressDialog.setMessage(getString(R.string.loading));
                AbsentMainActivity.this.progressDialog.show();

                for (int i = 0; i < approveList.size(); i++) {
                    JSONObject j_object = approveList.get(i);
                    if (j_object.optBoolean("checked")) {
                        // requestCount is raised before each request, so it ends equal to the
                        // number of checked slips.
                        requestCount++;
                        int id = j_object.optInt("id");
                        auditLeave(id);
                    }
                }

            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDialog.dismiss();
            }
        });

        this.confirmDialog.show();

    }

    /**
     * Shows an attachment in a zoomable view loaded at the screen width and four fifths of the
     * screen height, for example 1080 by 2400 gives 1080 by 1920.
     */
    private void showPicDialog(String title, String url) {
        View messageView = LayoutInflater.from(this).inflate(R.layout.dialog_absent_main_pic, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(messageView);

        AlleTextView titleText = messageView.findViewById(R.id.titleText);
        PinchImageView pic = messageView.findViewById(R.id.pic);
        ConstraintLayout cancelBtn = messageView.findViewById(R.id.cancelBtn);

        titleText.setText(title);
        Glide.with(this)
                .load(url)
                .apply(new RequestOptions().override(
                        SchoolApp.getInstance().getScreenWidth(),
                        SchoolApp.getInstance().getScreenHeight() / 5 * 4))
                .into(pic);

        AlertDialog reasonDialog = builder.create();
        reasonDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reasonDialog.dismiss();
            }
        });
        reasonDialog.show();
    }

    /**
     * Emergency dialog for one absent student. Rapid taps are ignored, the student becomes
     * currentStd, and two requests start: lesson orders for notices and the notice history.
     */
    private void showEmergencyDialog(JSONObject j_object) throws JSONException {

        if (SchoolApp.getInstance().isRapidClick()) {
            return;
        }

        View messageView = LayoutInflater.from(this).inflate(R.layout.dialog_morning_absent_emergency, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(messageView);
        this.currentStd = j_object;
        this.checkIsClass(j_object.optString("year"));
        this.loadParRecord(j_object);

        ImageView closeBtn = messageView.findViewById(R.id.closeBtn);
        RoundedImageView image = messageView.findViewById(R.id.image);
        AlleTextView nameText = messageView.findViewById(R.id.nameText);
        CardView libLayout = messageView.findViewById(R.id.libLayout);
        AlleTextView libText = messageView.findViewById(R.id.libText);
        AlleTextView teaText = messageView.findViewById(R.id.teaText);
        // parRecycler shows the notice history and stdRecycler shows the parents, bound to
        // notiAdapter and parAdapter.
        this.parRecycler = messageView.findViewById(R.id.recyclerView);
        this.parRecycler.setLayoutManager(new LinearLayoutManager(this));
        this.parRecycler.setAdapter(this.notiAdapter);
        this.stdRecycler = messageView.findViewById(R.id.parRecyclerView);
        this.stdRecycler.setLayoutManager(new LinearLayoutManager(this));
        this.stdRecycler.setAdapter(this.parAdapter);

        String name = j_object.optString("name");
        String classname = j_object.optString("classname");
        String no = j_object.optString("no");
        String abslibname = j_object.optString("abslibname");
        String stdLabel = String.format("%s(%s %s號)", name, classname, no);

        int id = j_object.optInt("id");

        StudentStore.getInstance(this).findById(id);
        PersonalPhotoLoader.showStudentPhoto(image, this.userInfo.getSchno(), id);

        String abslib = j_object.optString("abslib");
        String tableText = String.format("%s老師 %s紀錄", j_object.optString("con_username"),
                DateTools.formatWithPattern(j_object.optString("con_time"), false, "4"));

        JSONArray ja_emersubary = j_object.optJSONArray("lsns");
        if (ja_emersubary != null) {
            String lsns = "";
            for (int i = 0; i < ja_emersubary.length(); i++) {
                String data = ja_emersubary.getString(i);
                if (lsns.isEmpty()) {
                    lsns = data;
                } else {
                    lsns = String.format("%s、%s", lsns, data);
                }
            }
        }

        JSONArray jary;
        if (j_object.has("parbasarray")) {
            jary = j_object.getJSONArray("parbasarray");
        } else {
            jary = new JSONArray();
        }

        // Each parent entry is tagged with the student id, so the send button can pass the same
        // object for both the parent id number and the student id.
        this.parList = new ArrayList<>();
        for (int i = 0; i < jary.length(); i++) {
            JSONObject pobj = jary.getJSONObject(i);
            pobj.put("stdid", id);
            this.parList.add(pobj);
        }
        this.parAdapter.notifyDataSetChanged();

        libLayout.setCardBackgroundColor(Color.parseColor(ColorMapper.colorForCode(abslib)));
        nameText.setText(stdLabel);
        libText.setText(abslibname);
        teaText.setText(tableText);

        AlertDialog reasonDialog = builder.create();
        reasonDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reasonDialog.dismiss();
            }
        });
        reasonDialog.show();

    }

    // Helpers
    private void readIntentExtras() {

        // Opened from a notification, these two extras make handleOption jump to the leave page.
        this.fromMsg = this.getIntent().getBooleanExtra("isFromMsg", false);
        this.method = this.getIntent().getStringExtra("method");

    }

    /**
     * Reads the module auth level; auth level "4" or being a class teacher allows adding rollcall
     * and leave.
     */
    private void readAuthConfig() {
        this.getIntent().getExtras();
        this.authLevel = ModuleAuthStore.getInstance(this).getAuth("web-absent");
        if (this.authLevel.equals("4")) {
            this.canRollcall = true;
        } else if (AccountRepository.getInstance(this).isClassTeacher()) {
            this.canRollcall = true;
        }
    }

    /**
     * Names in classList order, so the index picked in the dialog maps back to the same class.
     */
    private String[] getClassNames() {
        String[] names = new String[this.classList.size()];
        for (int i = 0; i < this.classList.size(); i++) {
            names[i] = this.classList.get(i).getClassName();
        }
        return names;
    }

    private String[] getSemesterNames() {
        // Reloads semesterList on every call so the picked index matches the names shown.
        this.semesterList = SemesterCache.getInstance(this).findRange("6", userInfo.getSeyear(), userInfo.getSesem());
        String[] names = new String[this.semesterList.size()];
        for (int i = 0; i < this.semesterList.size(); i++) {
            PersonRecord2 info = this.semesterList.get(i);
            names[i] = String.format("%s學年度 第%s學期", info.getSeyear(), info.getSesem());
        }
        return names;
    }

    private void openFilter(JSONObject j_object, String type) {
        Intent intent = new Intent(AbsentMainActivity.this, APPAbsentStudentFilterActivity.class);
        intent.putExtra("data", j_object.toString());
        intent.putExtra("stats_type", "0");
        intent.putExtra("type", type);
        startActivity(intent);
    }

    /**
     * Type "0" goes through openFilter with the class scope; any other type passes the current
     * statsType to the same filter screen.
     */
    private void openFilterByStats(JSONObject j_object, String type) {

        if (this.statsType.equals("0")) {
            this.openFilter(j_object, type);
        } else {
            Intent intent = new Intent(AbsentMainActivity.this, APPAbsentStudentFilterActivity.class);
            intent.putExtra("data", j_object.toString());
            intent.putExtra("stats_type", this.statsType);
            intent.putExtra("type", type);
            startActivity(intent);

        }

    }

    /**
     * Adds the chosen semester to the row object before passing it on, so the detail screen uses
     * the same semester as the counts; a position of -1 (unbound holder) is ignored.
     */
    private void openStdDetail(int position) {
        if (position < 0) return;
        JSONObject j_object = this.groupList.get(position);
        try {
            j_object.put("seyear", this.seyear);
            j_object.put("sesem", this.sesem);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(this, AbsentStdDetailActivity.class);
        intent.putExtra("data", j_object.toString());
        startActivityForResult(intent, 1991);
    }

    /**
     * Keeps only classes whose year is not flagged true in yearSpanMap, for example with "1"→true
     * all year-1 classes are dropped; it must run after handleOption has filled the map.
     */
    private List<BaseClassInfo> loadClassList() {
        List<BaseClassInfo> allClasses = CourseCache.getInstance(this).getAll();
        this.classList = new ArrayList<>();
        for (int i = 0; i < allClasses.size(); i++) {
            BaseClassInfo info = allClasses.get(i);
            String year = info.getYear();
            if (!this.yearSpanMap.containsKey(year) || !this.yearSpanMap.get(year)) {
                this.classList.add(info);
            }
        }
        return this.classList;
    }

    /**
     * Sets the semester from the account and chooses the class scope. A non-school-wide class
     * teacher is fixed to their own class with the picker hidden and stats type "0"; other
     * non-school-wide users get stats type "9". School-wide users default to the first class, and
     * an empty list leaves hasClass false and classId unset.
     */
    private void initSemesterAndClass() {
        this.seyear = userInfo.getSeyear();
        this.sesem = userInfo.getSesem();
        String semText = String.format("%s學年度 第%s學期", this.seyear, this.sesem);
        this.absSemText.setText(semText);
        if (!this.authLevel.equals("4") && !this.isRollcallTeacher) {
            if (this.selectedClass != null && AccountRepository.getInstance(this).isClassTeacher()) {
                this.absClsText.setText(this.selectedClass.getClassName());
                this.classId = this.selectedClass.getClassId();
                this.hasClass = true;
                this.absClsBtn.setVisibility(View.GONE);
                this.statsType = "0";
            } else {
                this.statsType = "9";
            }
        } else {
            if (this.classList.size() < 1) {
                this.hasClass = false;
                return;
            }
            BaseClassInfo first = this.classList.get(0);
            this.absClsText.setText(first.getClassName());
            this.classId = first.getClassId();
            this.hasClass = true;
        }
    }

    /**
     * Applies the option response and starts the page. Missing config sections leave the defaults.
     * The call order matters: loadClassList needs yearSpanMap, initSemesterAndClass needs
     * classList and isRollcallTeacher, and loadStats then uses the resulting flags.
     */
    private void handleOption(JSONObject extra) {
        this.progressDialog.dismiss();
        JSONObject config = extra.optJSONObject("config");
        JSONObject rollcallConfig = extra.optJSONObject("rollcallconfig");
        JSONObject sysConfig = extra.optJSONObject("sysconfig");
        if (config != null) {
            this.lateMgt = config.optString("late_mgt");
            this.leaveMgt = config.optString("leave_mgt");
        }
        if (rollcallConfig != null) {
            this.rollcallStatus1 = rollcallConfig.optString("rollcall_status1");
            this.rollcallStatus2 = rollcallConfig.optString("rollcall_status2");
            this.rollcallEndTime = rollcallConfig.optString("rollcall_etime1");
            // The user is a rollcall teacher when their id appears in the comma-separated list,
            // for example "T01,T02" matches a user id of "T02"; the flag is only ever set to true
            // here.
            String[] teacherIds = rollcallConfig.optString("rollcall_teaids1").split(",");
            for (String teacherId : teacherIds) {
                if (teacherId.equals(this.userInfo.getUserid())) {
                    this.isRollcallTeacher = true;
                }
            }
        }
        if (sysConfig != null) {
            this.isDaySetYo = sysConfig.optBoolean("is_dayset_yo");
        }
        // Only when the package name matches is the year list read: each year maps to whether its
        // school type is "4", and any true value sets hasSpecialYear.
        if (this.getPackageName().equals("tw.com.ischool.ntpc")) {
            JSONArray years;
            if (extra.has("basyear")) {
                years = extra.optJSONArray("basyear");
            } else {
                years = new JSONArray();
            }
            for (int i = 0; i < years.length(); i++) {
                JSONObject yearObject = years.optJSONObject(i);
                this.yearSpanMap.put(yearObject.optString("year"), yearObject.optString("schtype").equals("4"));
            }
            this.hasSpecialYear = this.yearSpanMap.containsValue(Boolean.TRUE);
        }
        this.loadClassList();
        this.initSemesterAndClass();
        this.loadStats();
        // Arriving from a leave-approval notification switches straight to the leave page and
        // moves the tag bar to match.
        if (this.fromMsg && this.method.equals("auditstdleave")) {
            this.onTagSelected(1);
            this.tabFragment.setSelectedIndex(1);
        }
    }

    /**
     * Two tags in the order rollcall page, leave page, matching the indices used by onTagSelected.
     */
    private JSONArray buildTabNames() {
        JSONArray jArray = new JSONArray();
        String[] names = {"點名作業", "學生請假"};
        for (int i = 0; i < 2; i++) {
            JSONObject j_object = new JSONObject();
            try {
                j_object.put("tagName", names[i]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jArray.put(j_object);
        }
        return jArray;
    }

    private void setupTopFragment() {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentById(R.id.modeltopLayout);
        String title;
        // The toolbar title depends on the package name.
        if (this.getPackageName().equals("tw.com.ischool.ntpc")) {
            title = "上課YO";
        } else {
            title = "學生出缺席";
        }
        if (fragment == null) {
            fragmentTransaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            fragmentTransaction.commit();
        }
    }

    private void setupTabFragment() {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentById(R.id.modeltabLayout);
        TagListFragment tagFragment = TagListFragment.newInstance(this.buildTabNames(), this.pageMode);
        // Kept in a field so handleOption can move the selected tag after a notification opens the
        // screen.
        this.tabFragment = tagFragment;
        if (fragment == null) {
            fragmentTransaction.add(R.id.modeltabLayout, tagFragment);
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.modeltabLayout, tagFragment);
            fragmentTransaction.commit();
        }
    }

    // date bar of the rollcall page
    private void setupDateBar() {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (fragmentManager.findFragmentById(R.id.modeldatebarLayout) == null) {
            // Passes this activity as the listener, so picks in this bar arrive in onKeyInput.
            fragmentTransaction.add(R.id.modeldatebarLayout, new DateBarFragment(this, this.date));
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.modeldatebarLayout, new DateBarFragment(this, this.date));
            fragmentTransaction.commit();
        }
    }

    // date bar of the leave query tab
    private void setupModelDateBar() {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (fragmentManager.findFragmentById(R.id.absentModeldatebarLayout) == null) {
            fragmentTransaction.add(R.id.absentModeldatebarLayout, new DateBarFragment(this, this.sdate));
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.absentModeldatebarLayout, new DateBarFragment(this, this.sdate));
            fragmentTransaction.commit();
        }
    }

    private void bindViews() {
        this.rollcallLayout = findViewById(R.id.rollcallLayout);
        this.mainRecycler = findViewById(R.id.recyclerView);
        this.mainRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // mainAdapter was created earlier in initAll, so the recycler gets a live adapter here.
        this.mainRecycler.setAdapter(this.mainAdapter);
        this.rollcallAbsentLayout = findViewById(R.id.rollcallAbsentLayout);
        this.titleText = findViewById(R.id.titleText);
        this.noDataText = findViewById(R.id.nodata);
        this.addBtn2 = findViewById(R.id.addBtn2);
        // canRollcall is set by readAuthConfig, which must run before this.
        if (this.canRollcall) {
            this.addBtn2.setVisibility(View.VISIBLE);
        }
        this.stdRollcallLayout = findViewById(R.id.stdRollcallLayout);
        this.stdRollcallText = findViewById(R.id.stdRollcallText);
        this.absentLayout = findViewById(R.id.absentLayout);
        this.addBtn = findViewById(R.id.addBtn);
        this.absentRecycler = findViewById(R.id.absentRecyclerView);
        this.absentRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        this.absMenuLayout = findViewById(R.id.absMenuLayout);
        this.absSemBtn = findViewById(R.id.absSemBtn);
        this.absClsBtn = findViewById(R.id.absClsBtn);
        this.absSemText = findViewById(R.id.absSemText);
        this.absClsText = findViewById(R.id.absClsText);
        this.searchBtn = findViewById(R.id.searchBtn);
        this.noData2Text = findViewById(R.id.nodata2);
        this.hintText = findViewById(R.id.hintText);
        this.stopLsnCard = findViewById(R.id.stop_lsn_card);
        this.stopLsnText = findViewById(R.id.stop_lsnText);
        this.multiSendBtn = findViewById(R.id.approveMultiSendBtn);
        this.multiSendLayout = findViewById(R.id.approveMultiSendLayout);
        this.selectAllBtn = findViewById(R.id.approveSelectAllBtn);
        this.selectCountText = findViewById(R.id.approveSelectCountText);
    }

    private void bindListeners() {
        // Opens the new-leave screen; returning with code 23837 re-enters the query tab.
        this.addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AbsentMainActivity.this, StdLeaveSelectClsStdActivity.class);
                startActivityForResult(intent, 23837);
            }
        });
        // The second add button acts like the first.
        this.addBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addBtn.performClick();
            }
        });
        this.absSemBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Single-choice semester picker with nothing preselected (-1); a pick updates
                // seyear and sesem and reloads the counts.
                new AlertDialog.Builder(AbsentMainActivity.this)
                        .setTitle("請選擇學年期")
                        .setSingleChoiceItems(getSemesterNames(), -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PersonRecord2 info = semesterList.get(which);
                                seyear = info.getSeyear();
                                sesem = info.getSesem();
                                String semText = String.format("%s學年度 第%s學期", seyear, sesem);
                                absSemText.setText(semText);
                                loadCalcList();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        });
        this.absClsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A picked class replaces classId and reloads the counts.
                new AlertDialog.Builder(AbsentMainActivity.this)
                        .setTitle("請選擇班級")
                        .setSingleChoiceItems(getClassNames(), -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                BaseClassInfo info = classList.get(which);
                                absClsText.setText(info.getClassName());
                                classId = info.getClassId();
                                loadCalcList();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        });
        this.rollcallAbsentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStdDialog();
            }
        });
        this.searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AbsentMainActivity.this, StdLeaveSelectClsStdActivity.class);
                intent.putExtra("is_search", true);
                startActivity(intent);
            }
        });
        this.stopLsnCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(AbsentMainActivity.this, StopLsnActivity.class));
            }
        });
        this.multiSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBatchConfirmDialog();
            }
        });
        // The button text decides the action: if it reads select-all, every slip is checked and
        // the count equals the list size (five slips give "已選擇 5筆假單"); otherwise every slip is
        // unchecked and the count resets.
        this.selectAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int size = approveList.size();
                boolean selectAll = selectAllBtn.getText().toString().equals(getString(R.string.select_all));
                if (selectAll) {
                    selectAllBtn.setText(R.string.dis_select_all);
                } else {
                    selectAllBtn.setText(R.string.select_all);
                    size = 0;
                }
                for (int i = 0; i < approveList.size(); i++) {
                    JSONObject j_object = approveList.get(i);
                    try {
                        j_object.put("checked", selectAll);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                approveAdapter.notifyDataSetChanged();
                if (size == 0) {
                    selectCountText.setText("請勾選假單");
                } else {
                    selectCountText.setText(String.format("已選擇 %d筆假單", size));
                }
            }
        });
        this.stdRollcallLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returning from the review screen with code 777 reloads both the pending banner
                // and the stats.
                startActivityForResult(new Intent(AbsentMainActivity.this, AbsentVerifyStdRollcallActivity.class), 777);
            }
        });
    }

    private void initAll() {

        // Account, adapters and the progress dialog are created first because views, listeners and
        // responses all use them.
        this.userInfo = AccountRepository.getInstance(this).getAccount();
        this.mainAdapter = new MainListAdapter(this);
        this.progressDialog = new ProgressDialog(this);
        this.selectedClass = AccountRepository.getInstance(this).getClassInfo(this);

        this.notiAdapter = new NotiAdapter(this);
        this.parAdapter = new ParAdapter(this);
        this.stdAbsentAdapter = new StdAbsentAdapter(this);

        this.approveAdapter = new ApproveAdapter(this);
        this.leaveAdapter = new LeaveAdapter(this);
        this.groupAdapter = new GroupAdapter(this);

        // readAuthConfig must run before bindViews, which reads canRollcall; loadOption runs last
        // because handleOption changes views that bindViews has found.
        this.readIntentExtras();
        this.readAuthConfig();
        this.setupTopFragment();
        this.setupTabFragment();
        this.setupDateBar();
        this.setupModelDateBar();
        this.bindViews();
        this.bindListeners();
        this.loadOption();

        if (SchoolApp.getInstance().getPermissions().containsKey("stdbasicmgt_position")) {
            this.loadSignRollCall();
        }

        // The survey card and its status check appear only with the stop-lesson permission and for
        // school-wide users or class teachers.
        if (SchoolApp.getInstance().getPermissions().containsKey("absent_stop_lsn")
                && (this.authLevel.equals("4") || AccountRepository.getInstance(this).isClassTeacher())) {
            this.stopLsnCard.setVisibility(View.VISIBLE);
            this.checkDate();
        } else {
            this.stopLsnCard.setVisibility(View.GONE);
        }

    }

}
