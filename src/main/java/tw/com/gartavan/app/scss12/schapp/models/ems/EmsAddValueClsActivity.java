/*
 * Shows a prepaid balance and its history in one of three modes chosen from intent extras: the
 * signed-in person (is_self), a person from the profile (fromTea), or otherwise a classroom.
 * initData sends requests through EmsService2, and every reply comes back to onSuccess, which
 * dispatches on the API name. A month-list reply fills monthArray and builds a tab strip with one
 * tab per month plus a final stored-records tab. Selecting a tab in onTabSelected requests that
 * month's usage or the stored records. Each history reply replaces historyList, and HistoryAdapter
 * formats rows according to allLoaded, which records whether the stored-records tab is showing.
 */
package tw.com.gartavan.app.scss12.schapp.models.ems;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.EmsService2;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.TabFragment;
import app.core.TabSelectListener;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.CourseCache;
import app.model.AccountData;
import app.model.BaseClassInfo;
import app.util.DateTools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Serves as the ApiCallback for every EmsService2 it creates, so all request results arrive in
 * onSuccess or onFailure on this instance.
 */
public class EmsAddValueClsActivity extends AppCompatActivity implements ApiCallback, ActionListener, TabSelectListener {
    /**
     * Keeps only the text after the last dot of the class name, so "…ems.EmsAddValueClsActivity"
     * gives "EmsAddValueClsActivity".
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp session;
    private AccountData accountData;
    private ProgressDialog progressDialog;

    private LinearLayout headerLayout;
    private AlleTextView classText;
    private AlleTextView teacherText;
    private AlleTextView balanceText;
    private AlleTextView hintText;
    private CardView hintCardView;
    private AlleTextView headerTitleText;
    private RecyclerView recyclerView;
    private HistoryAdapter historyAdapter;

    /**
     * Read by HistoryAdapter for its row count and row data. It starts empty, so no rows show
     * until a history reply arrives.
     */
    private ArrayList<JSONObject> historyList= new ArrayList<>();
    /**
     * Rebuilt by each buildMonthItems call; its order matches the tab indexes passed to
     * onTabSelected.
     */
    private ArrayList<JSONObject> switchItems;

    /**
     * Profile JSON from SchoolApp. Which keys are read depends on the mode: teaname and idno for
     * the teacher path, uuid, classname and used_unit for the class path.
     */
    private JSONObject classInfo;
    /**
     * Last month-list reply. Its length is also the index of the stored-records tab, and it stays
     * null until that reply arrives, so onTabSelected may only run after it.
     */
    private JSONArray monthArray;
    /**
     * Set only by onStoredValueByToken, and used as the person id on the self path.
     */
    private String idNo;

    /**
     * Threshold from the settings reply; it is shown only in the hint text.
     */
    int alertMoney=0;

    /**
     * True while the stored-records tab is selected; the adapter reads it at bind time to pick
     * which JSON keys and layout a row uses.
     */
    private boolean allLoaded=false;

    /**
     * When true, the stored-records tab is selected first instead of the first month.
     */
    private boolean fromStored=false;
    private boolean fromTeacher;
    private boolean isSelf;

    /**
     * Order matters: the adapter must exist before findViews attaches it, and bindHeader and
     * addHeaderView need the views that findViews looks up.
     */
    private void initData() {
        session = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();

        historyAdapter = new HistoryAdapter(this);
        classInfo = SchoolApp.getInstance().getUserProfile();

        fromStored= getIntent().getBooleanExtra("fromStored", false);
        fromTeacher= getIntent().getBooleanExtra("fromTea", false);
        isSelf= getIntent().getBooleanExtra("is_self", false);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        findViews();
        bindHeader();
        addHeaderView();
        initOptions();

        // The self path learns its idno from the token reply first. The teacher path already has
        // one in the profile. The class path fetches the alert settings and the class month list
        // independently.
        if (isSelf){
            requestSelfData();
        }

        else if (fromTeacher){
            requestIdHistory(classInfo.optString("idno"));
        }

        else {
            requestOverview();
            requestMonths();
        }
    }

    /**
     * Fills the header right away for the teacher and class paths. The self path gets its header
     * later, in onStoredValueByToken.
     */
    private void bindHeader() {
        if (!isSelf) {
            if (fromTeacher) {
                String teaName = classInfo.optString("teaname");
                // "%.1f" then dropping ".0" removes a zero decimal, so 120.0 shows as "120" while
                // 120.5 stays "120.5".
                String balance = String.format("%.1f", classInfo.optDouble("balance")).replace(".0", "");

                String _teaName = String.format("老師%s", teaName);

                classText.setText("");
                teacherText.setText(_teaName);
                balanceText.setText(balance);

                showTopFragment(teaName);
            } else {
                String usedUnit = classInfo.optString("used_unit");
                String className = classInfo.optString("classname");
                // Falls back to _used_unit when classname is missing or empty.
                if (className.isEmpty()) className = classInfo.optString("_used_unit");
                String balance = String.format("%.1f", classInfo.optDouble("balance")).replace(".0", "");

                String teaName = "";
                // This local BaseClassInfo hides the classInfo field within this block. If the
                // cache has no class named used_unit, the teacher name stays empty and the label
                // is just the prefix.
                BaseClassInfo classInfo = CourseCache.getInstance(this).findByName(usedUnit);
                if (classInfo != null) teaName = classInfo.getTeacherName();

                classText.setText(className);
                String _teaName = String.format("導師%s", teaName);
                teacherText.setText(_teaName);
                balanceText.setText(balance);

                showTopFragment(className);
            }
        }
    }

    private void findViews() {
        headerLayout= findViewById(R.id.headerLayout);
        classText= findViewById(R.id.clsText);
        teacherText= findViewById(R.id.teaText);
        balanceText= findViewById(R.id.moneyText);
        hintText= findViewById(R.id.hintText);
        hintCardView= findViewById(R.id.hintCardView);

        recyclerView= findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(historyAdapter);
    }

    private void addHeaderView() {
        // Inflated without a parent and then added to headerLayout; headerTitleText is later shown
        // or hidden by onTabSelected.
        View v= LayoutInflater.from(this).inflate(R.layout.models_ems_add_value_cls_header_item, null);
        headerLayout.addView(v);
        headerTitleText= v.findViewById(R.id.headerTitleText);
    }

    /**
     * Shared handler for all four history replies. It stops the progress dialog and swaps in a
     * fresh list, which the adapter renders using the current allLoaded flag.
     */
    private void setHistoryList(JSONArray para) throws JSONException {
        try {
            // Dismissing is wrapped so that a dialog that is not showing cannot stop the list
            // update.
            progressDialog.dismiss();
        } catch (Exception e) {
            // do nothing
        }
        // Assigns a new list rather than clearing the old one; the adapter reads the field each
        // time, so it sees the replacement.
        historyList= new ArrayList<>();
        for (int i= 0; i<para.length(); i++){
            JSONObject each= para.getJSONObject(i);
            historyList.add(each);
        }
        historyAdapter.notifyDataSetChanged();
    }

    private void initOptions() {

    }

    /**
     * With three months, fromStored selects index 3, which is the appended stored-records tab;
     * otherwise index 0, the first month. An empty list gives index 0, which equals length 0, so
     * the stored-records tab is selected either way.
     */
    private void onMonthList(JSONArray para) {
        monthArray= para;
        if (fromStored) {
            showSwitchTab(monthArray.length());
            onTabSelected(monthArray.length());
        } else {
            showSwitchTab(0);
            onTabSelected(0);
        }
    }

    /**
     * Reads only the first element of the token reply. An empty reply returns here, so no history
     * is requested and the dialog shown by requestSelfData stays up.
     */
    private void onStoredValueByToken(JSONArray para) throws JSONException {
        if (para.length()<1) return;
        JSONObject each= para.getJSONObject(0);
        String teaName= each.optString("teaname");
        String balance= String.format("%.1f", each.optDouble("balance")).replace(".0", "");

        String _teaName= String.format("老師%s", teaName);

        // Must be stored before requestIdHistory, because the later month and stored-record
        // requests on the self path read idNo.
        idNo= each.optString("idno");

        // init data
        classText.setText("");
        teacherText.setText(_teaName);
        balanceText.setText(balance);

        showTopFragment(teaName);
        requestIdHistory(idNo);
    }

    /**
     * Only the exact string "1" turns the hint on; any other value, or a missing key, hides the
     * card.
     */
    private void onSetting(JSONArray para) throws JSONException {
        if (para.length()<1) return;
        JSONObject each= para.getJSONObject(0);
        String ifAlter= each.optString("balance_alert_enabled");
        if (ifAlter.equals("1")) {
            // display alter hint
            hintCardView.setVisibility(View.VISIBLE);
            alertMoney= each.optInt("balance_alert_money");
            // %d formats alertMoney as a whole number inside the notice text.
            String m= String.format("當儲值金低於%d元時，系統將會自動推播通知班導師", alertMoney);
            hintText.setText(m);
        } else {
            hintCardView.setVisibility(View.GONE);
        }
    }

    /**
     * Produces one item named by month_desc for each month and then one final stored-records item,
     * so tab index i maps to monthArray[i] and index monthArray.length() is the stored-records
     * tab.
     */
    private JSONArray buildMonthItems() {
        switchItems = new ArrayList<>();
        JSONArray para= new JSONArray();
        for (int i=0; i<monthArray.length(); i++) {
            try {
                // init monthItem
                JSONObject each = monthArray.getJSONObject(i);
                JSONObject item = new JSONObject();
                item.put("name", each.optString("month_desc"));
                switchItems.add(item);
                para.put(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // init historyItem
        try {
            // Added after the loop so that it is always the last tab, which is the position
            // onTabSelected tests for.
            JSONObject each = new JSONObject();
            each.put("name", "儲值紀錄");
            switchItems.add(each);
            para.put(each);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return para;
    }

    ////////////////////////////////* fragment control */////////////////////////////////////////////

    private void showTopFragment(String className) {
        // Adds the toolbar the first time and replaces it afterwards, so repeated calls leave one
        // toolbar. A name of "X" gives the title "X使用歷程".
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment fragment = fm.findFragmentById(R.id.modeltopLayout);
        String topTitle = String.format("%s使用歷程", className);
        int mode = 1;
        if (fragment == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(topTitle, mode));
            // commitAllowingStateLoss lets the commit go through even when it runs from a network
            // callback after the activity state has been saved.
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(topTitle, mode));
            ft.commitAllowingStateLoss();
        }
    }

    ////////////////////////////////* RequestApi */////////////////////////////////////////////

    private void requestOverview() {
        // Sends an empty parameter object; the getSetting reply reaches onSetting.
        JSONObject para= new JSONObject();
        EmsService2 service2= new EmsService2(this);
        service2.getSetting(session.getApiUrl(), para, session.getApiToken());
    }

    /**
     * The self path sends idNo, the teacher path sends the profile idno, and both call the
     * per-person endpoint; the class path sends the classroom uuid to the class endpoint. All
     * replies end in setHistoryList.
     */
    private void requestStoredData() {
        progressDialog.show();
        JSONObject para= new JSONObject();
        try {
            if (isSelf) {
                para.put("idno", idNo);
                EmsService2 service2= new EmsService2(this);
                service2.getStoredHistoryPeo(session.getApiUrl(), para, session.getApiToken());
            }

            else if (fromTeacher){
                para.put("idno", classInfo.optString("idno"));
                EmsService2 service2= new EmsService2(this);
                service2.getStoredHistoryPeo(session.getApiUrl(), para, session.getApiToken());
            }

            else {
                para.put("classroom_uuid", classInfo.optString("uuid"));
                EmsService2 service2= new EmsService2(this);
                service2.getStoredHistory(session.getApiUrl(), para, session.getApiToken());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog shown here is not dismissed by the token reply; it goes away only when a history
     * list arrives or a request fails.
     */
    private void requestSelfData() {
        progressDialog.show();
        JSONObject para= new JSONObject();
        EmsService2 service2= new EmsService2(this);
        service2.getStoredValueByToken(session.getApiUrl(), para, session.getApiToken());
    }

    /**
     * Class path: asks for one month's usage by school year, classroom uuid, year and month; the
     * reply is "getwatt_day".
     */
    private void requestHistoryByMonth(String year, String month) {
        progressDialog.show();
        JSONObject para= new JSONObject();
        try {
            para.put("seyear", accountData.getSeyear());
            para.put("classroom_uuid", classInfo.optString("uuid"));
            para.put("vyear", year);
            para.put("vmonth", month);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        EmsService2 service2= new EmsService2(this);
        service2.getWattDay(session.getApiUrl(), para, session.getApiToken());
    }

    /**
     * No progress dialog here; the reply "getwatt_month" builds the tabs through onMonthList.
     */
    private void requestMonths() {
        JSONObject para= new JSONObject();
        try {
            para.put("seyear", accountData.getSeyear());
            para.put("classroom_uuid", classInfo.optString("uuid"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        EmsService2 service2= new EmsService2(this);
        service2.getWattMonth(session.getApiUrl(), para, session.getApiToken());
    }

    /**
     * Per-person counterpart of requestHistoryByMonth, used on the self and teacher paths; the
     * reply is "peo_getwatt_day".
     */
    private void requestIdHistoryByMonth(String year, String month) {
        progressDialog.show();
        JSONObject para= new JSONObject();
        try {
            para.put("seyear", accountData.getSeyear());
            // The self path sends the idno from the token reply, held in idNo. The teacher path
            // sends the idno from the profile.
            para.put("idno", isSelf ? idNo : classInfo.optString("idno"));
            para.put("vyear", year);
            para.put("vmonth", month);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        EmsService2 service2= new EmsService2(this);
        service2.peoGetWattDay(session.getApiUrl(), para, session.getApiToken());
    }

    /**
     * Asks for the person's month list; its "peo_getwatt_month" reply takes the same onMonthList
     * path as the class month list.
     */
    private void requestIdHistory(String idno) {
        JSONObject para= new JSONObject();
        try {
            para.put("seyear", accountData.getSeyear());
            para.put("idno", idno);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        EmsService2 service2= new EmsService2(this);
        service2.peoGetWattMonth(session.getApiUrl(), para, session.getApiToken());
    }

    //================================* ActionListener */===============================+//
    @Override
    public void onCancel() {
        // Ends the activity; reached from the back key and from onReset2.
        finish();
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onTabSelected(int index) {
        // Index equal to the month count is the stored-records tab that buildMonthItems appends
        // last.
        if (monthArray.length() == index) { // 儲值記錄
            requestStoredData();
            // The flag changes as soon as the request is sent, so rows bound after this point read
            // the stored-record keys.
            allLoaded = true;
            headerTitleText.setVisibility(View.GONE);
        } else { // 除了最後一個 都是月份
            allLoaded = false;
            headerTitleText.setVisibility(View.VISIBLE);
            try {
                JSONObject each= monthArray.getJSONObject(index);
                String vYear= each.optString("vyear");
                String vMonth= each.optString("vmonth");

                // Both per-person paths use the idno-based request; only the class path uses the
                // classroom uuid.
                if (fromTeacher || isSelf) requestIdHistoryByMonth(vYear, vMonth);
                else {
                    requestHistoryByMonth(vYear, vMonth);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onReset2() {
        // Treated the same as cancel, so the activity closes.
        onCancel();
    }

    @Override
    public void onFailure(JSONObject para, String ApiName) {
        // Shows one error dialog for any failed request. Exceptions thrown while building it, such
        // as a non-string message, are caught and only printed.
        try {
            AlertDialog.Builder dialog = null;
            progressDialog.dismiss();
            String message;
            if (para.has("message")) {
                message = para.getString("message");
            } else message = getString(R.string.unkoown_error);
            // Keeps the text after the first colon, so "code:text" shows "text". With no colon,
            // indexOf gives -1, the start is 0, and the whole message is kept.
            String message2 = message.substring(message.indexOf(":")+1);

            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message2).setPositiveButton(R.string.confirm, null);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onSuccess(JSONArray para, String ApiName, JSONObject result) throws JSONException {
        AppLog.log(logTag,"ApiName = " + ApiName + " para = " + para);
        switch (ApiName) {
            case "getwatt_month":
                onMonthList(para);
                break;
            case "peo_getwatt_month":
                onMonthList(para);
                break;
            case "getwatt_day":
                setHistoryList(para);
                break;
            case "getStored_history":
                setHistoryList(para);
                break;
            case "peo_getwatt_day":
                setHistoryList(para);
                break;
            case "getStored_history_peo":
                setHistoryList(para);
                break;
            case "getStored_value_by_token":
                onStoredValueByToken(para);
                break;
            case "getSetting":
                onSetting(para);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initData, because findViews looks up views inside it.
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.models_ems_add_value_cls);
        initData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press event closes the activity and is consumed; repeated key events
        // fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Rebuilds the items on each call, then adds or replaces the tab fragment in switchTabLayout.
     */
    public void showSwitchTab(int selTabIndex) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = fm.findFragmentById(R.id.switchTabLayout);

        buildMonthItems();
        int size = switchItems.size();
        String[] string = new String[size];
        for (int i=0; i<switchItems.size(); i++) {
            // Each tab is passed as the JSON text of its item, for example {"name":"…"}.
            string[i] = switchItems.get(i).toString();
        }

        // The third argument is capped at 4: six items pass 4, two items pass 2.
        TabFragment _fragment = TabFragment.newInstanceWithType(string, selTabIndex, size >= 4 ? 4 : size, 14);
        if (fragment == null) {
            ft.add(R.id.switchTabLayout, _fragment);
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.switchTabLayout, _fragment);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Inner class, so it reads the activity's historyList and allLoaded directly instead of
     * holding its own copy.
     */
    class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;

        public HistoryAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        class HistoryViewHolder extends RecyclerView.ViewHolder {
            LinearLayout rootLayout;
            AlleTextView dateText;
            AlleTextView contentText;
            AlleTextView amountText;
            AlleTextView balanceText;

            HistoryViewHolder(View itemView) {
                super(itemView);
                rootLayout= itemView.findViewById(R.id.layout);
                dateText= itemView.findViewById(R.id.dateText);
                contentText= itemView.findViewById(R.id.historyText);
                amountText= itemView.findViewById(R.id.moneyText);
                balanceText= itemView.findViewById(R.id.balText);
            }
        }

        @Override
        public int getItemCount() {
            return historyList.size();
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only ever creates HistoryViewHolder.
            final EmsAddValueClsActivity.HistoryAdapter.HistoryViewHolder historyHolder = (EmsAddValueClsActivity.HistoryAdapter.HistoryViewHolder) holder;

            JSONObject each= historyList.get(position);
            // Stored-record rows use con_time, stored_display_name and stored_value and hide the
            // balance. Monthly usage rows use date, type, memo, money and balance.
            if (allLoaded) {
                String date= each.optString("con_time");
                String type= each.optString("stored_display_name");
                int amount= each.optInt("stored_value");

                SpannableString ss;
                // dateText
                date= DateTools.formatWithPattern(date, false, "33");

                // amountText
                String whichType;
                // A negative stored_value is labelled as a refund in green; zero or positive is
                // labelled as a top-up in orange.
                if (amount < 0) {
                    whichType= "退費 " + type;
                    ss= new SpannableString(whichType);
                    ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#1da58b"));
                    ForegroundColorSpan fcs2 = new ForegroundColorSpan(Color.parseColor("#6e6e6e"));
                    // The first three characters are the two-character label plus its space, which
                    // get the accent colour; the rest of the text is grey.
                    ss.setSpan(fcs, 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ss.setSpan(fcs2, 3, whichType.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    historyHolder.amountText.setTextColor(Color.parseColor("#1da58b"));
                    // A negative amount already carries its sign, so -50 shows as "-50".
                    type= "".concat(String.valueOf(amount));
                } else {
                    whichType= "儲值 " + type;
                    ss= new SpannableString(whichType);
                    ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#ff891f"));
                    ForegroundColorSpan fcs2 = new ForegroundColorSpan(Color.parseColor("#6e6e6e"));
                    ss.setSpan(fcs, 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ss.setSpan(fcs2, 3, whichType.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    historyHolder.amountText.setTextColor(Color.parseColor("#fd902f"));
                    // Non-negative amounts get an explicit plus, so 50 shows as "+50" and 0 as
                    // "+0".
                    type= "+".concat(String.valueOf(amount));
                }

                historyHolder.dateText.setText(date);
                historyHolder.contentText.setText(ss);
                historyHolder.amountText.setText(type);

                // Visibility is set on every bind because row views are reused across both row
                // formats.
                historyHolder.balanceText.setVisibility(View.GONE);
            } else {
                String date= each.optString("date");
                String type= each.optString("type");
                String content= each.optString("memo");
                int amount= each.optInt("money");
                // Same zero-decimal trimming as the header, with a dollar prefix: 120.0 gives
                // "$120".
                String balance= String.format("$%.1f", each.optDouble("balance")).replace(".0", "");

                SpannableString ss;
                // dateText
                date= DateTools.formatWithPattern(date, false, "33");

                // amountText
                String whichType;
                // A type of "used" is always labelled as usage, and the amount is shown without an
                // added sign. Any other type is split into refund or top-up by the sign of money.
                if (type.equals("used")) {
                    whichType= "使用 " + content;
                    ss= new SpannableString(whichType);
                    ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#1da58b"));
                    ForegroundColorSpan fcs2 = new ForegroundColorSpan(Color.parseColor("#6e6e6e"));
                    ss.setSpan(fcs, 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ss.setSpan(fcs2, 3, whichType.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    historyHolder.amountText.setTextColor(Color.parseColor("#1da58b"));
                    content= "".concat(String.valueOf(amount));
                } else {
                    if (amount < 0) {
                        whichType= "退費 " + content;
                        ss= new SpannableString(whichType);
                        ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#1da58b"));
                        ForegroundColorSpan fcs2 = new ForegroundColorSpan(Color.parseColor("#6e6e6e"));
                        ss.setSpan(fcs, 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ss.setSpan(fcs2, 3, whichType.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        historyHolder.amountText.setTextColor(Color.parseColor("#1da58b"));
                        content= "".concat(String.valueOf(amount));
                    } else {
                        whichType= "儲值 " + content;
                        ss= new SpannableString(whichType);
                        ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#ff891f"));
                        ForegroundColorSpan fcs2 = new ForegroundColorSpan(Color.parseColor("#6e6e6e"));
                        ss.setSpan(fcs, 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ss.setSpan(fcs2, 3, whichType.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        historyHolder.amountText.setTextColor(Color.parseColor("#fd902f"));
                        content= "+".concat(String.valueOf(amount));
                    }
                }

                historyHolder.dateText.setText(date);
                historyHolder.contentText.setText(ss);
                historyHolder.amountText.setText(content);
                historyHolder.balanceText.setText(balance);

                // Turned back on here because a reused row may have been hidden by the
                // stored-records branch.
                historyHolder.balanceText.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated against the parent for its layout parameters but not attached; RecyclerView
            // attaches the row itself.
            View v = inflater.inflate(R.layout.models_ems_add_value_cls_list_item, parent, false);
            return new EmsAddValueClsActivity.HistoryAdapter.HistoryViewHolder(v);
        }
    }
}
