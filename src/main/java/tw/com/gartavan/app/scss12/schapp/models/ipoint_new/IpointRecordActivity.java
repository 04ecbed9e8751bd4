/*
 * Shows the history of one point activity in two tabs: a month-by-month list of points given or
 * deducted, and a per-semester list of prize exchanges and bids. initData reads the intent extras
 * into the activity data, start date, view flags and header values. The tab labels, arrows and
 * date label share one click listener that sets tabIndex, moves sdate or periodInfo, and starts a
 * request. Every request shows loadingDialog and is answered through onSuccess or onFailure. Both
 * dismiss the dialog, and onSuccess routes by api name to fill recordAdapter, ExchangeAdapter, a
 * record dialog or the top fragment.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.api.IpointApi;
import app.base.NetworkStatusActivity;
import adapter.PointRecordAdapter;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.CourseCache;
import app.model.AccountData;
import app.model.StudentInfo;
import app.util.DateTools;

/**
 * Receives server responses through ApiCallback, routed by api name. Of the ActionListener
 * callbacks, only onCancel does anything.
 */
public class IpointRecordActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {

    /**
     * The simple class name, used as the log tag. For this class it is "IpointRecordActivity".
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private LayoutInflater inflater;
    private AlleTextView tvPointRecord, tvUse, tvTitle;
    ImageView btnLast, btnNext;
    private SchoolApp schoolApp;
    private RecyclerView recyclerView;
    private JSONObject activityData;
    private String sdate = "";
    private String edate = "";
    private ProgressDialog loadingDialog;
    /**
     * Balance shown in the top fragment. It starts from the "mypoint" extra and is replaced by sum
     * minus sum_used minus bid_used when the getValidPoint response arrives.
     */
    private int myPoint;
    /**
     * Rebuilt on each getRecord or getGiveRecord response and handed to recordAdapter.
     */
    private List<JSONObject> giveRecords = new ArrayList<>();
    private List<JSONObject> exchangeRecords = new ArrayList<>();
    /**
     * Identity sent as permit_idno, exchange_idno or idno in most requests. It comes straight from
     * the "permit_idno" extra and can be null when the extra is absent.
     */
    private String permitIdno;
    private int totalPoint;
    /**
     * 1 selects the monthly point-record tab and 2 the semester exchange tab. The arrow buttons
     * and the date label branch on this value.
     */
    private int tabIndex = 1;
    private final int zero = 0;
    private final int initialZero = 0;
    boolean isPermitView = false;
    /**
     * Header texts and role for the permit or other-teacher view, copied from the top_* extras.
     * holdSumStr replaces the balance in give-record mode.
     */
    private String topName = "", topAccountRole = "", topSchno = "", topSubName = "",
            holdSumStr = "";
    private boolean isGiverRecord = false, isOtherTea = false, isAwdRecord = false;
    private Integer topUserId;
    /**
     * Mode passed to IpointTopFragment. initData clears it in give-record mode before the header
     * is rebuilt.
     */
    private String viewMode = "permit";


    private recordAdapter adapter;
    private ExchangeAdapter exchangeAdapter;
    private LinearLayout layoutDate;
    private RecyclerView recyclerViewUse;
    private AlleTextView tvRecordUsed;
    private AlleTextView tvNoData;
    private AlleTextView tvRecordDate;
    /**
     * JSON period holding "year" and "type". It stays null until the exchange tab is first opened,
     * which fills it from today's date.
     */
    private JSONObject periodInfo;
    private AccountData userInfo;
    private PointRecordAdapter simpleAdapter;
    /**
     * Header fragment. Each loadTopFragment call replaces it, so its refresh listener must be
     * attached again after every replacement.
     */
    IpointTopFragment pointFragment;
    private CardView cardAll, cardPlus, cardLess, cardTrans, cardUsed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_record_new);
        SchoolApp.getInstance().registerActivity(this);
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isAwdRecord) {
            tvUse.callOnClick();
        } else {
            tvPointRecord.callOnClick();
        }
        // In give-record mode the header shows holdSumStr, so the balance request is skipped.
        if (!isGiverRecord) {
            requestValidPoint();
        }
        if (pointFragment != null) {
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestPointRecord();
                }
            };
            pointFragment.setOnRefreshClick(onClickListener);
        }
    }

    /**
     * Must run after setContentView, because bindViews looks up the views in that layout. It
     * parses the extras first, so sdate and activityData are ready before the date label and the
     * toolbar title are set from them.
     */
    private void initData() {
        schoolApp = SchoolApp.getInstance();
        userInfo = AccountRepository.getInstance(this).getAccount();
        loadingDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);
        simpleAdapter = new PointRecordAdapter(this, new ArrayList<>());

        Intent intent = getIntent();
        String data = intent.getStringExtra("data");
        // Missing int extras fall back to 0 through zero and initialZero.
        myPoint = intent.getIntExtra("mypoint", zero);
        String permit_idno = intent.getStringExtra("permit_idno");
        String sdateExtra = intent.getStringExtra("sdate");
        isAwdRecord = intent.getBooleanExtra("isAwdRecord", false);
        isPermitView = intent.getBooleanExtra("isPermitView", false);
        isGiverRecord = intent.getBooleanExtra("isGiverRecord", false);
        holdSumStr = intent.getStringExtra("hold_sum_str");
        topName = intent.getStringExtra("top_name");
        topSubName = intent.getStringExtra("top_sub_name");
        isOtherTea = intent.getBooleanExtra("isOtherTea", false);
        topAccountRole = intent.getStringExtra("top_account_role");
        topSchno = intent.getStringExtra("top_schno");
        topUserId = intent.getIntExtra("top_userid", initialZero);
        try {
            // A blank or missing "data" extra gives an empty activity object, so later optString
            // calls such as "uuid" return empty strings.
            if (StringUtil.isBlank(data)) {
                activityData = new JSONObject();
            } else {
                activityData = new JSONObject(data);
            }
            permitIdno = permit_idno;
            // Only the first eight characters of the extra are kept, for example "20240315093000"
            // becomes "20240315". changeMonth and the date picker later read this value as four
            // year digits, two month digits and two day digits.
            if (StringUtil.isBlank(sdateExtra)) {
                sdate = DateTools.currentTimestamp(8);
            } else {
                sdate = sdateExtra.substring(0, 8);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        bindViews();
        setupClickListeners();
        loadTitleFragment();
        setupPlaceholder();

        // Until a tab is chosen, the label shows the full sdate with its weekday.
        tvRecordDate.setText(DateTools.formatPattern(sdate, true, "yyyy-MM-dd(E)"));
        adapter = new recordAdapter(this, new ArrayList<>());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        exchangeAdapter = new ExchangeAdapter(this, new ArrayList<>());
        recyclerViewUse.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewUse.setAdapter(exchangeAdapter);

        // The header is first built with the formatted myPoint. In give-record mode it is rebuilt
        // below with holdSumStr after viewMode is cleared.
        loadTopFragment(IpointHelper.formatPoint(myPoint));
        if (isAwdRecord) {
            // Opens the exchange tab at once. The request it starts shows loadingDialog, so the
            // same click from onResume is ignored by the listener's guard while that request is
            // pending.
            tvUse.callOnClick();
            tvTitle.setText("兌換紀錄");
        }
        if (isGiverRecord) {
            tvTitle.setText("給點歷程");
            viewMode = "";
            loadTopFragment(holdSumStr);
        }
    }

    private void bindViews() {
        cardAll = findViewById(R.id.card_record_all);
        cardPlus = findViewById(R.id.card_record_plus);
        cardLess = findViewById(R.id.card_record_less);
        cardTrans = findViewById(R.id.card_record_trans);
        cardUsed = findViewById(R.id.card_record_used);
        tvRecordUsed = findViewById(R.id.tv_record_used);
        tvNoData = findViewById(R.id.nodata);
        recyclerView = findViewById(R.id.recyclerView);
        tvPointRecord = findViewById(R.id.tv_point_record);
        tvUse = findViewById(R.id.tv_use);
        recyclerViewUse = findViewById(R.id.recyclerViewUse);
        layoutDate = findViewById(R.id.layout_date);
        tvRecordDate = findViewById(R.id.tv_record_date);
        btnLast = findViewById(R.id.btn_last);
        btnNext = findViewById(R.id.btn_next);
        tvTitle = findViewById(R.id.tv_title);
    }

    private void setupClickListeners() {
        // One listener serves five views and dispatches on the view id. The date label and the
        // arrows act on the month or on the period, depending on tabIndex.
        View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Any click while a request is loading is dropped. This keeps tab switches and
                // arrow presses from starting overlapping list requests.
                if (loadingDialog.isShowing()) {
                    return;
                }
                switch (v.getId()) {
                    case R.id.tv_point_record:
                        // The label returns to the full date, but changeMonth(0) below overwrites
                        // it with the month label and loads the month that contains sdate.
                        tvRecordDate.setText(DateTools.formatPattern(sdate, true, "yyyy-MM-dd(E)"));
                        tabIndex = 1;
                        tvPointRecord.setBackgroundColor(Color.parseColor("#ffffff"));
                        tvUse.setBackgroundColor(Color.parseColor("#eeeeee"));
                        changeMonth(0);
                        break;
                    case R.id.tv_use:
                        tabIndex = 2;
                        // The first visit to the exchange tab starts at the period holding today's
                        // date. Later visits keep the period chosen before.
                        if (periodInfo == null ) {
                            periodInfo = DateTools.toPeriod(DateTools.currentTimestamp(8));
                        }
                        // A period type of 0 is labelled 上學期, and any other value 下學期.
                        tvRecordDate.setText(String.format("%d學年 %s", periodInfo.optInt("year"), periodInfo.optInt("type") != 0 ? "下學期" : "上學期"));
                        tvUse.setBackgroundColor(Color.parseColor("#ffffff"));
                        tvPointRecord.setBackgroundColor(Color.parseColor("#eeeeee"));
                        requestPersonalList(permitIdno);
                        break;
                    case R.id.btn_next:
                        if (tabIndex == 1) {
                            changeMonth(1);
                        } else {
                            // Moves one period forward through DateTools, relabels, and reloads
                            // the exchange list for the new period.
                            periodInfo = DateTools.nextPeriod(periodInfo);
                            tvRecordDate.setText(String.format("%d學年 %s", periodInfo.optInt("year"), periodInfo.optInt("type") != 0 ? "下學期" : "上學期"));
                            requestPersonalList(permitIdno);
                        }
                        break;
                    case R.id.btn_last:
                        if (tabIndex == 1) {
                            changeMonth(-1);
                        } else {
                            periodInfo = DateTools.previousPeriod(periodInfo);
                            tvRecordDate.setText(String.format("%d學年 %s", periodInfo.optInt("year"), periodInfo.optInt("type") != 0 ? "下學期" : "上學期"));
                            requestPersonalList(permitIdno);
                        }
                        break;
                    case R.id.tv_record_date:
                        if (tabIndex == 1) {
                            showDatePickerDialog();
                        } else {
                            // Offers the periods that DateTools.periodRange builds from the
                            // activity's own sdate and edate.
                            openSemesterDialog(DateTools.periodRange(activityData.optString("sdate"), activityData.optString("edate")));
                        }
                        break;
                }
            }
        };

        btnLast.setOnClickListener(onClickListener);
        btnNext.setOnClickListener(onClickListener);
        tvPointRecord.setOnClickListener(onClickListener);
        tvUse.setOnClickListener(onClickListener);
        tvRecordDate.setOnClickListener(onClickListener);
    }


    private void setupPlaceholder() {
    }


    /**
     * Builds a new header fragment showing point. It uses the top_* values for the permit or
     * other-teacher view, and otherwise the signed-in account, with this activity as listener.
     */
    private void loadTopFragment(String point) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment target = manager.findFragmentById(R.id.ipoint_pub_top);
        if (isPermitView || isOtherTea) {
            pointFragment = IpointTopFragment.newInstance(viewMode, topName, topSubName, topAccountRole, topSchno, topUserId, point);
        } else {
            pointFragment = IpointTopFragment.newInstance(viewMode, userInfo, point, this);
        }
        // Adds the fragment on first use and replaces it afterward, so the container holds one
        // header at a time.
        if (target == null) {
            transaction.add(R.id.ipoint_pub_top, pointFragment);
            transaction.commit();
        } else {
            transaction.replace(R.id.ipoint_pub_top, pointFragment);
            transaction.commit();
        }
    }


    /**
     * Puts a toolbar titled with the activity's "activity_name" into the top layout. It adds on
     * first use and replaces afterward, like loadTopFragment.
     */
    private void loadTitleFragment() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment target = manager.findFragmentById(R.id.modeltopLayout);
        if (target == null) {
            transaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(activityData.optString("activity_name"), 4));
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(activityData.optString("activity_name"), 4));
            transaction.commit();
        }
    }

    /**
     * Loads point records for idno between sdate and edate. Both are set by changeMonth before
     * this is called from there.
     */
    private void requestRecord(String idno) {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("method", "getRecord");
            para.put("activity_uuid", activityData.optString("uuid"));
            para.put("permit_idno", idno);
            // Dates are sent with four zeros appended, for example "20231201" becomes
            // "202312010000".
            para.put("sdate", sdate.concat("0000"));
            para.put("edate", edate.concat("0000"));

            IpointApi api = new IpointApi(this);
            api.selectRecord("getRecord", schoolApp.getTargetUrlBase(), para, userInfo.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same date window as requestRecord, but it asks for records of points given by idno at school
     * schno.
     */
    private void requestGiveRecord(String idno, String schno) {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("method", "getGiveRecord");
            para.put("activity_uuid", activityData.optString("uuid"));
            para.put("idno", idno);
            para.put("schno", schno);
            para.put("sdate", sdate.concat("0000"));
            para.put("edate", edate.concat("0000"));

            IpointApi api = new IpointApi(this);
            api.selectRecord("getGiveRecord", schoolApp.getTargetUrlBase(), para, userInfo.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Loads exchanges for idno within the bounds of periodInfo. The caller must set periodInfo
     * first, since DateTools.periodStart and periodEnd read it.
     */
    private void requestPersonalList(String idno) {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("method", "getPersonalList");
            para.put("activity_uuid", activityData.optString("uuid"));
            para.put("exchange_idno", idno);
            para.put("sdate", DateTools.periodStart(periodInfo));
            para.put("edate", DateTools.periodEnd(periodInfo));
            para.put("get_exch", "1,1,1");
            IpointApi api = new IpointApi(this);
            api.selectExch("getPersonalList", schoolApp.getTargetUrlBase(), para, userInfo.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends the account's own identity, or permitIdno when viewing another teacher, because the
     * second put overwrites the first idno. The response opens showGiveRecordDialog.
     */
    private void requestPointRecord() {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("method", "getPointRecord");
            para.put("activity_uuid", activityData.optString("uuid"));
            para.put("idno", userInfo.getIdentity());
            if (isOtherTea) {
                para.put("idno", permitIdno);
            }
            IpointApi api = new IpointApi(this);
            api.selectPointmgt("getPointRecord", schoolApp.getTargetUrlBase(), para, userInfo.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Uses the getRecord method with get_valid_point set. The response totals arrive in the extra
     * object of onSuccess.
     */
    private void requestValidPoint() {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("method", "getRecord");
            para.put("activity_uuid", activityData.optString("uuid"));
            para.put("permit_idno", permitIdno);
            para.put("get_valid_point", "1");
            IpointApi api = new IpointApi(this);
            // The label "getValidPoint" passed here is what onSuccess matches on, even though the
            // method field reads getRecord.
            api.selectRecord("getValidPoint", SchoolApp.getInstance().getTargetUrlBase(), para, userInfo.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Sends an approval decision for the listed exchanges. The approver fields come from the
     * signed-in account, and status goes out as "type".
     */
    private void verifyExchange(JSONArray exchangeList, String status) {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("method", "verifyExchangeRecord");
            para.put("activity_uuid", activityData.optString("uuid"));
            para.put("exchange_list", exchangeList);
            para.put("approve_schno", userInfo.getSchno());
            para.put("approve_idno", userInfo.getIdentity());
            para.put("approve_name", userInfo.getName());
            para.put("approve_posid", userInfo.getPosid());
            para.put("approve_posname", userInfo.getPosname());
            para.put("approve_role", userInfo.getRole());
            // Student approvers also send class name and seat number. The class is found in
            // CourseCache by grade and class number joined into one key.
            if ("std".equals(userInfo.getRole())) {
                StudentInfo info = IpointHelper.getCurrentStudent();
                String className;
                try {
                    // If the lookup or any of these puts throws, both fields are left out and the
                    // request is still sent.
                    className = CourseCache.getInstance(this).findByName(info.getGrade() + info.getClassNo()).getClassName();
                    para.put("approve_classname", className);
                    para.put("approve_no", info.getStdNo());
                } catch (Exception e) {
                }
            }
            para.put("type", status);

            IpointApi api = new IpointApi(this);
            api.updateExch("verifyExchangeRecord", schoolApp.getTargetUrlBase(), para, userInfo.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra) throws JSONException {
        AppLog.log(tag, "ApiName = " + apiName + " para = " + para + " extra = " + extra);
        // Dismissed before the switch, so every api name, known or not, closes the loading dialog.
        loadingDialog.dismiss();
        switch (apiName) {
            case "getPointRecord":
                loadingDialog.dismiss();
                showGiveRecordDialog(para);
                break;
            case "getRecord":
            case "getGiveRecord":
                // Each response gets a new list, which recordAdapter then holds as its own
                // reference.
                giveRecords = new ArrayList<>();
                layoutDate.setVisibility(View.VISIBLE);
                recyclerViewUse.setVisibility(View.GONE);
                // An empty response shows the no-data text and hides the list. The adapter keeps
                // its previous rows, but they stay hidden.
                if (para.length() == 0) {
                    tvNoData.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    break;
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                    tvNoData.setVisibility(View.GONE);
                }
                for (int i = 0; i < para.length(); i++) {
                    JSONObject obj = para.optJSONObject(i);
                    // Each record is given a colour for its reason type, which recordAdapter reads
                    // for the type card.
                    obj.put("color", IpointHelper.getTypeColor(obj.optString("reason_type_id")));
                    giveRecords.add(obj);
                }
                adapter.updateItems(giveRecords);
                break;
            case "verifyExchangeRecord":
                // After an approval, clicking the exchange tab again reloads the list for the
                // current period. The guard lets the click through because the dialog was already
                // dismissed above.
                tvUse.callOnClick();
                break;
            case "getPersonalList":
                recyclerView.setVisibility(View.GONE);
                if (para.length() == 0) {
                    tvNoData.setVisibility(View.VISIBLE);
                    tvRecordUsed.setText(String.valueOf(0));
                    recyclerViewUse.setVisibility(View.GONE);
                    break;
                } else {
                    recyclerViewUse.setVisibility(View.VISIBLE);
                    tvNoData.setVisibility(View.GONE);
                }
                exchangeRecords = new ArrayList<>();
                // The used total is the sum of quantity times point over all records. For example,
                // 2 x 15 plus 1 x 40 gives 70. On an empty list this step is skipped, and the
                // total is set to zero above.
                int sum = 0;
                for (int i = 0; i < para.length(); i++) {
                    JSONObject obj = para.optJSONObject(i);

                    sum += obj.optInt("exchange_quantity") * obj.optInt("exchange_point");
                    // Every exchange row gets the same colour entry from IpointHelper.colors.
                    obj.put("color", IpointHelper.colors[3]);
                    exchangeRecords.add(obj);
                }
                tvRecordUsed.setText(String.valueOf(sum));
                exchangeAdapter.updateItems(exchangeRecords);
                break;
            case "getValidPoint":
                // Balance is sum minus sum_used minus bid_used, for example 120 - 30 - 20 gives
                // 70.
                totalPoint = extra.optInt("sum");
                int sumUsed = extra.optInt("sum_used");
                int bidUsed = extra.optInt("bid_used");
                myPoint = totalPoint - sumUsed - bidUsed;
                loadTopFragment(IpointHelper.formatPoint(myPoint));
                // Runs the committed header transaction at once, so the new fragment is in place
                // before its refresh listener is attached.
                getSupportFragmentManager().executePendingTransactions();
                pointFragment.setOnRefreshClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestPointRecord();
                    }
                });
                break;
        }

    }

    @Override
    public void onFailure(JSONObject error, String apiName) {
        loadingDialog.dismiss();
        String msg;
        try {
            if (error.has("message")) {
                msg = error.getString("message");
            } else {
                msg = getString(R.string.unkoown_error);
            }

            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(msg.substring(msg.indexOf(":") + 1))
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shifts sdate by change months, pins it to day 01, computes edate and the month label, then
     * requests that month. A change of 0 just reloads the current month.
     */
    private void changeMonth(int change) {
        // Month overflow is carried into the year. For example "20240115" with -1 gives month 0,
        // which becomes month 12 of 2023.
        int month = Integer.parseInt(sdate.substring(4, 6)) + change;
        int year = Integer.parseInt(sdate.substring(0, 4));

        if (month < 1) {
            month += 12;
            year -= 1;
        } else if (month > 12) {
            month -= 12;
            year += 1;
        }

        // The month is padded to two digits, so 2023 and 12 give "20231201", and 2024 and 3 give
        // "20240301".
        sdate = String.valueOf(year) + (month < 10 ? "0" + String.valueOf(month) : String.valueOf(month)) + "01";
        // edate is sdate moved forward by the number of days in that month, as DateTools computes
        // them.
        edate = DateTools.addDays(sdate, DateTools.daysInMonth(Integer.parseInt(sdate.substring(0, 4)), Integer.parseInt(sdate.substring(4, 6))));
        AppLog.log(tag, "sdate = " + sdate);
        AppLog.log(tag, "edate = " + edate);
        // The year shown is counted from 1911, so 2023 is shown as 112.
        tvRecordDate.setText(String.format("%d年 %d月份", year - 1911, month));

        // In give-record mode the list is loaded through getGiveRecord. Another teacher's view
        // uses permitIdno, and the own view uses the idno from IpointHelper.accountInfo. Outside
        // that mode the list comes from getRecord for permitIdno.
        if (isGiverRecord) {
            if (isOtherTea) {
                requestGiveRecord(permitIdno, userInfo.getSchno());
                return;
            }
            requestGiveRecord(IpointHelper.accountInfo.optString("idno"), userInfo.getSchno());
        } else {
            requestRecord(permitIdno);
        }
    }


    /**
     * Opens a picker at sdate. The picker counts months from 0, hence the minus one.
     */
    private void showDatePickerDialog() {
        // 从 sdate 取得年月日
        final int mYear = Integer.parseInt(sdate.substring(0, 4));
        final int mMonth = Integer.parseInt(sdate.substring(4, 6)) - 1;
        final int mDay = Integer.parseInt(sdate.substring(6, 8));

        // 创建 DatePickerDialog
        DatePickerDialog datePickerDialog = new DatePickerDialog(
                this,
                AlertDialog.THEME_HOLO_LIGHT,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        String mYearStr = String.valueOf(year);
                        String mMonthStr = String.valueOf(month + 1);
                        String mDayStr = String.valueOf(dayOfMonth);
                        // Month and day are padded to two digits, for example year 2024, month
                        // index 2 and day 5 give "20240305".
                        String sDate = String.format("%s%s%s", mYearStr, month < 9 ? "0" + mMonthStr : mMonthStr, dayOfMonth < 10 ? "0" + mDayStr : mDayStr);
                        tvRecordDate.setText(DateTools.formatPattern(sDate, true, "yyyy-MM-dd(E)"));
                        sdate = sDate;
                        // changeMonth(0) resets the day to 01, replaces the label with the month
                        // text and reloads. Only the picked year and month affect the query.
                        changeMonth(0);
                    }
                },
                mYear, mMonth, mDay);

        // 显示对话框
        datePickerDialog.show();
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

    }

    /**
     * Lists the given periods as radio buttons in a dialog titled 請選擇學期. Picking one makes it
     * periodInfo, relabels the date, reloads the exchange list and closes the dialog.
     */
    private void openSemesterDialog(List<JSONObject> periods) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_select_list, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        RadioGroup list = view.findViewById(R.id.list_layout);
        AlleTextView tvTitle = view.findViewById(R.id.tv_title);
        builder.setNegativeButton("取消", null);
        builder.setView(view);
        builder.setCancelable(true);
        tvTitle.setText("請選擇學期");
        AlertDialog listDialog = builder.create();

        for (int i = 0; i < periods.size(); i++) {
            JSONObject obj = periods.get(i);
            RadioButton radioButton = new RadioButton(this);
            // Same labelling as the tab: type 0 gives 上學期 and any other value 下學期.
            String text = String.format("%d學年 %s", obj.optInt("year"), obj.optInt("type") == 0 ? "上學期" : "下學期");
            radioButton.setText(text);
            radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    periodInfo = obj;
                    tvRecordDate.setText(text);
                    requestPersonalList(permitIdno);
                    listDialog.dismiss();
                }
            });
            list.addView(radioButton);
        }

        listDialog.show();
    }

    /**
     * Shows the getPointRecord response in a dialog through the shared simpleAdapter, whose rows
     * are replaced by each new response.
     */
    private void showGiveRecordDialog(JSONArray para) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_ipoint_giver_record, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(view);
        RecyclerView recordList = view.findViewById(R.id.recyclerView);
        recordList.setLayoutManager(new LinearLayoutManager(this));
        recordList.setAdapter(simpleAdapter);
        JSONObject record;
        ArrayList<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < para.length(); i++) {
            try {
                record = para.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
                // An entry that is not a JSON object is added as null, so list positions keep
                // matching the response.
                record = null;
            }
            list.add(record);
        }
        simpleAdapter.updateItems(list);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Binds exchange and bid records from getPersonalList. Rows with type_id "03" are bids, and
     * all other rows are exchanges that may still be cancelled.
     */
    public class ExchangeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater layoutInflater;
        private List<JSONObject> items;

        public ExchangeAdapter(Context context, List<JSONObject> dataList) {
            this.layoutInflater = LayoutInflater.from(context);
            this.items = dataList;
        }

        /**
         * Keeps the given list itself rather than a copy, and redraws every row.
         */
        public void updateItems(List<JSONObject> list) {
            this.items = list;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject obj = items.get(position);
            ExchangeHolder holder1 = (ExchangeHolder) holder;
            try {
                int commodity_exch_point = obj.optInt("commodity_exchange_point");
                int exchange_quant = obj.optInt("exchange_quantity");
                int exchange_point = obj.optInt("exchange_point");
                int bid_point = obj.optInt("bid_point");
                String uuid = obj.optString("uuid");
                String name = obj.optString("name");
                String memo = obj.optString("memo");
                String type_id = obj.optString("type_id");
                String color = obj.optString("color");
                String complete_date = obj.optString("complete_date");
                String approve_posname = obj.optString("approve_posname");
                String exchange_date = obj.optString("exchange_date");
                String approve_name = obj.optString("approve_name");
                String approve_idno = obj.optString("approve_idno");
                String approve_classname = obj.optString("approve_classname");
                String approve_no = obj.optString("approve_no");
                String approve_role = obj.optString("approve_role");
                String exchange_idno = obj.optString("exchange_idno");
                String picture = obj.optString("picture");
                String bid_statuse = obj.optString("commodity_status");
                String status = obj.optString("status");
                // The default point text is quantity times the unit point, for example 2 × 15
                // gives "30點". Bid rows overwrite it with bid_point.
                holder1.tvPoint.setText(String.format("%d點", exchange_point * exchange_quant));
                if (StringUtil.isBlank(picture)) {
                    holder1.iconGift.setImageResource(R.drawable.icon_ipoint_default_pic);
                } else {
                    // The picture path is appended to the server base url. If loading fails, the
                    // default icon is shown.
                    String url = schoolApp.getTargetUrlBase().concat(picture);
                    Glide.with(IpointRecordActivity.this)
                            .load(url).error(R.drawable.icon_ipoint_default_pic).into(holder1.iconGift);
                }

                if ("03".equals(type_id)) {
                    holder1.tvName.setText(name);
                    holder1.tvPoint.setText(String.format("%s點", bid_point));
                    // A bid with commodity_status "2" is closed. A complete_date marks it as won,
                    // with the closer named, and otherwise it is shown as not won. Any other
                    // status is shown as still bidding.
                    if ("2".equals(bid_statuse)) {
                        if (!StringUtil.isBlank(complete_date)) {
                            holder1.tvDate.setText(String.format("%s已得標", DateTools.formatWithPattern(complete_date, true, "8")));
                            holder1.tvGiver.setText(String.format("由%S %S結標", approve_name, approve_posname));
                        } else {
                            holder1.tvDate.setText(DateTools.formatWithPattern(exchange_date, true, "8") + "參與競標");
                            holder1.tvGiver.setText("未得標");
                        }
                    } else {
                        holder1.tvDate.setText(DateTools.formatWithPattern(exchange_date, true, "8") + "參與競標");
                        holder1.tvGiver.setText("獎品競標中");
                    }
                    holder1.iconGift.setOnClickListener(null);
                    holder1.tvExchangeNum.setVisibility(View.GONE);
                    holder1.btnCancel.setVisibility(View.GONE);
                } else {

                    String text = "";
                    // Status "0" is pending and the only state that shows the cancel button. "1"
                    // appends 核發, "2" appends 退回, and other values append nothing.
                    if ("0".equals(status)) {
                        holder1.tvGiver.setText("申請中");
                        holder1.btnCancel.setVisibility(View.VISIBLE);
                    } else {
                        holder1.btnCancel.setVisibility(View.GONE);
                        text = "1".equals(status) ? "核發" : "";
                        text = "2".equals(status) ? "退回" : text;
                        // The approver is written by role: students as class, seat number and
                        // name, parents with a 家長 prefix, and anyone else with position name and
                        // name.
                        if ("std".equals(approve_role)) {
                            holder1.tvGiver.setText(String.format("%s%s號 %s%s", approve_classname, approve_no, approve_name, text));
                        } else {
                            if ("par".equals(approve_role)) {
                                holder1.tvGiver.setText(String.format("由家長 %s%s", approve_name, text));
                            } else {
                                holder1.tvGiver.setText(String.format("由%s %s%s", approve_posname, approve_name, text));
                            }
                        }
                    }
                    holder1.tvDate.setText(DateTools.formatWithPattern(complete_date, true, "0"));
                    holder1.tvName.setText(name);
                    holder1.iconGift.setOnClickListener(null);
                    holder1.tvExchangeNum.setText(String.format("兌換數量 %d", exchange_quant));
                }
                // The listener is attached to every row, but the button is visible only on pending
                // exchange rows.
                holder1.btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sends the record's own uuid and quantity, with commodity_exchange_point
                        // as the point value.
                        sendExchange(exchange_idno, commodity_exch_point, uuid, exchange_quant);
                    }
                });
                IpointHelper.setEllipsize(holder1.tvName, TextUtils.TruncateAt.END, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = layoutInflater.inflate(R.layout.item_ipoint_use_new, parent, false);
            return new ExchangeHolder(view);
        }

        // 將兌換紀錄以退回 (type 2) 送出審核
        private void sendExchange(String idno, Integer exchange_point, String exch_record_uuid, Integer exchange_quant) {
            try {
                // The request always carries a one-element exchange list built from this row. A
                // JSONException while building it is dropped without sending.
                JSONArray list = new JSONArray();
                JSONObject obj = new JSONObject();
                obj.put("idno", idno);
                obj.put("exchange_point", exchange_point);
                obj.put("exch_record_uuid", exch_record_uuid);
                obj.put("exchange_quantity", exchange_quant);
                list.put(obj);
                verifyExchange(list, "2");
            } catch (JSONException e) {

            }
        }

        /**
         * Views of one exchange row, looked up once per inflated item_ipoint_use_new layout.
         */
        class ExchangeHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            AlleTextView tvName;
            AlleTextView tvPoint;
            AlleTextView tvUse;
            AlleTextView tvDate;
            ImageView iconGift;
            AlleTextView tvGiver;
            AlleTextView tvExchangeNum;
            AlleTextView btnCancel;

            ExchangeHolder(View view) {
                super(view);
                layout = view.findViewById(R.id.layout);
                tvName = view.findViewById(R.id.tv_name);
                tvPoint = view.findViewById(R.id.tv_point);
                tvUse = view.findViewById(R.id.tv_use);
                tvDate = view.findViewById(R.id.tv_date);
                iconGift = view.findViewById(R.id.icon_gift);
                tvGiver = view.findViewById(R.id.tv_giver);
                tvExchangeNum = view.findViewById(R.id.tv_exchange_num);
                btnCancel = view.findViewById(R.id.btn_cancel);
            }
        }
    }


    /**
     * Binds point records for the point-record tab, in giver and receiver layouts. A click on a
     * row opens its detail screen.
     */
    public class recordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater layoutInflater;
        private List<JSONObject> items;

        public recordAdapter(Context context, List<JSONObject> dataList) {
            this.layoutInflater = LayoutInflater.from(context);
            this.items = dataList;
        }

        public void updateItems(List<JSONObject> list) {
            this.items = list;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject obj = items.get(position);
            GiveHolder holder1 = (GiveHolder) holder;
            try {
                String reason_type_id = obj.optString("reason_type_id");
                String date = obj.optString("date");
                String uuid = obj.optString("uuid");
                String giverText;
                int point = obj.optInt("point");
                String give_name = obj.optString("give_name");
                String give_role = obj.optString("give_role");
                String classname = obj.optString("classname");
                String permit_name = obj.optString("permit_name");
                String reason = obj.optString("reason");
                String point_type_id = obj.optString("point_type_id");
                String color = obj.optString("color");
                // The type name looked up here also feeds the reason truncation below.
                String text = IpointHelper.typeNames.get(reason_type_id);
                // optString gives an empty string for a missing key, so a record without a reason
                // type hides the type card instead of parsing an empty colour.
                if ("".equals(reason_type_id) || null == reason_type_id) {
                    holder1.cardType.setVisibility(View.GONE);
                } else {
                    holder1.cardType.setCardBackgroundColor(Color.parseColor(color));
                    holder1.cardType.setVisibility(View.VISIBLE);
                }
                holder1.tvType.setText(text);
                // Positive points are drawn in blue with "+". Anything else, zero included, is
                // drawn in red with "-".
                holder1.pointIcon.setCardBackgroundColor(Color.parseColor(point > 0 ? "#1f62c7" : "#fa6565"));
                // The magnitude is shown without its sign, so -5 is shown as "5點" next to "-".
                holder1.tvPoint.setText(String.format("%s點", point > 0 ? point : point * -1));
                holder1.tvPoint.setTextColor(Color.parseColor(point > 0 ? "#1f62c7" : "#fa6565"));
                holder1.tvPointType.setTextColor(Color.parseColor(point > 0 ? "#1f62c7" : "#fa6565"));
                holder1.tvPointType.setText(point > 0 ? "+" : "-");
                holder1.pointIcon.setCardBackgroundColor(Color.parseColor(point > 0 ? "#1f62c7" : "#fa6565"));
                holder1.tvReason.setText(reason);

                // Point type "01" names the giver with a role label and 給點 or 扣點. Other types read
                // as system credit or debit, depending on the sign.
                if (point_type_id.equals("01")) {
                    giverText = String.format("%s%s %s", give_name, give_role.equals("sch") ? "老師" : (give_role.equals("par") ? "家長" : (give_role.equals("std") ? "學生" : "")), point > 0 ? "給點" : "扣點");
                } else {
                    giverText = point > 0 ? "系統入點" : "系統扣點";
                }
                // The giver screen shows who received the points rather than who gave them. An
                // empty reason is replaced by the record uuid, so the line is never blank.
                if (isGiverRecord) {
                    holder1.tvGiver.setText(classname + " " + permit_name);
                    if (StringUtil.isBlank(reason)) {
                        reason = "uuid = " + uuid;
                    }
                    holder1.tvReason.setText(reason);
                    IpointHelper.setEllipsize(holder1.tvGiver, TextUtils.TruncateAt.START, 1);
                } else {
                    holder1.tvGiver.setText(giverText);
                    IpointHelper.setEllipsize(holder1.tvGiver, TextUtils.TruncateAt.END, 1);
                }
                // Truncates the reason to two lines, using the type name text as passed to
                // IpointHelper.
                IpointHelper.truncateText(holder1.tvReason, TextUtils.TruncateAt.END, 2, text);
                holder1.tvDate.setText(DateTools.formatWithPattern(date, true, "0"));
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The detail screen gets the activity, this record and permitIdno as
                        // strings. permitIdno is sent only when it is not blank.
                        Intent intent = new Intent(IpointRecordActivity.this, IpointRecordDetailActivity.class);
                        intent.putExtra("data", activityData.toString());
                        intent.putExtra("object", obj.toString());
                        if (!StringUtil.isBlank(permitIdno)) {
                            intent.putExtra("permit_idno", permitIdno);
                        }
                        startActivity(intent);
                    }
                };
                holder1.layout.setOnClickListener(onClickListener);
                holder1.imgEnter.setOnClickListener(onClickListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = layoutInflater.inflate(R.layout.item_ipoint_record_new, parent, false);
            return new GiveHolder(view);
        }

        /**
         * Views of one point-record row, looked up once per inflated item_ipoint_record_new
         * layout.
         */
        class GiveHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            AlleTextView tvType, tvGiver, tvPoint, tvReason, tvDate, tvPointType;
            CardView pointIcon, cardType;
            ImageView imgEnter;

            GiveHolder(View view) {
                super(view);
                layout = view.findViewById(R.id.layout);
                tvType = view.findViewById(R.id.tv_type);
                tvGiver = view.findViewById(R.id.tv_giver);
                tvPoint = view.findViewById(R.id.tv_point);
                tvReason = view.findViewById(R.id.tv_reason);
                tvDate = view.findViewById(R.id.tv_date);
                pointIcon = view.findViewById(R.id.point_icon);
                imgEnter = view.findViewById(R.id.img_enter);
                cardType = view.findViewById(R.id.card_type);
                tvPointType = view.findViewById(R.id.tv_point_type);
            }
        }
    }
}
