/*
 * Loads the reasons an activity offers, groups them by type_id and shows them at two levels: a
 * list of types with their visible counts, then the reasons of one chosen type. loadReasons runs
 * on every resume, and its reply comes back through onSuccess, which rebuilds reasonsByType and
 * redraws the list. The filter tabs set filterType, and updateFilterFlags turns it into the flags
 * that matchesFilter reads before any counting or listing. The adapter the RecyclerView holds
 * records the current level, so back first returns to the types and only then closes the screen.
 * In give mode, reasons are narrowed by role and each row gets a button that opens
 * IpointGiveActivity.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.api.IpointApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;

/**
 * Acts as its own ApiCallback, so every IpointApi request made here returns to onSuccess or
 * onFailure under the name passed with the request; it also handles the onCancel and onConfirm
 * actions.
 */
public class IpointReasonActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
    private SchoolApp schoolApp;
    private AccountData accountData;
    private ProgressDialog loadingDialog;
    private LayoutInflater inflater;
    private ReasonAdapter reasonAdapter;
    private ReasonTypeAdapter typeAdapter;
    private AlleTextView emptyView;
    private LinearLayout allCard;
    private LinearLayout positiveCard;
    private LinearLayout negativeCard;
    private LinearLayout systemCard;
    private LinearLayout choiceLayout;
    private AlleTextView allText;
    private AlleTextView positiveText;
    private AlleTextView negativeText;
    private AlleTextView systemText;
    private RecyclerView recyclerView;
    private FloatingActionButton newButton;
    /**
     * Activity JSON from the "data" extra. Its uuid keys the requests, activity_name titles the
     * toolbar and is_manage enables editing, and it is passed as-is to every screen started from
     * here.
     */
    private JSONObject activityData;
    private LinearLayout giveView;

    /**
     * Class name without its package, e.g. "x.y.IpointReasonActivity" gives
     * "IpointReasonActivity"; it is the log tag in onSuccess.
     */
    private final String simpleClassName = getClass().getName()
            .substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * True only when the intent's "function" extra is "give". It must be set before the screen is
     * built, since setupScreen and the request parameters depend on it.
     */
    private boolean giveMode = false;
    private boolean isParent = false;
    /**
     * The current tab. applyTabSelection sets it, and updateFilterFlags derives the four fields
     * below from it.
     */
    private FilterType filterType = FilterType.ALL;
    /**
     * Reasons grouped by type_id and rebuilt from scratch on each getReason result. A reason
     * without type_id goes under the empty-string key, since optString returns "" for a missing
     * field.
     */
    private Map<String, List<JSONObject>> reasonsByType = new HashMap<>();
    private String selectedTypeId = "";
    /**
     * Only updateFilterFlags writes these; reading them without calling it first gives the values
     * of the previous filter.
     */
    String pointFilterCode = "";
    boolean filterPositive = false;
    boolean filterNegative = false;
    boolean filterAll = false;

    /**
     * The constant order matches tab indices 0 to 3 in applyTabSelection and the color and
     * background arrays it indexes.
     */
    public enum FilterType {
        ALL,
        PLUS,
        MINUS,
        SYSTEM
    }

    /**
     * Shows the loading dialog, which onSuccess or onFailure dismisses; while it is showing, the
     * tab listener ignores taps.
     */
    private void loadReasons() {
        this.loadingDialog.setMessage(getString(R.string.loading));
        this.loadingDialog.show();
        try{
            JSONObject para = new JSONObject();
            para.put("method", "getReason");
            para.put("activity_uuid", this.activityData.optString("uuid"));
            // Outside give mode the request also asks for disabled reasons, which the reason rows
            // mark when status is "8".
            if (!giveMode) {
                para.put("get_disable_reason", "1");
            }

            IpointApi api = new IpointApi(this);
            api.selectReason("getReason", this.schoolApp.getTargetUrlBase(), para, this.accountData.getAccessToken());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Appends to the type's list, creating the list on first use, so reasons keep their arrival
     * order within each type.
     */
    private void addReasonByType(JSONObject reason) {
        final String typeId = reason.optString("type_id");
        List<JSONObject> reasons = new ArrayList<>();
        if (this.reasonsByType.containsKey(typeId)) {
            reasons = this.reasonsByType.get(typeId);
        }
        reasons.add(reason);
        this.reasonsByType.put(typeId, reasons);
    }

    /**
     * typeId must be a key already present in reasonsByType. The filter flags are recomputed from
     * filterType before counting.
     */
    private int countVisibleReasons(String typeId) {
        this.updateFilterFlags();
        int count = 0;
        // A typeId missing from the map gives null here, and the iterator call would then throw,
        // hence the key precondition.
        List<JSONObject> reasons = this.reasonsByType.get(typeId);
        Iterator<JSONObject> reasonIt = reasons.iterator();
        while (reasonIt.hasNext()) {
            JSONObject item = reasonIt.next();
            if (this.matchesFilter(item)) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Recomputes the flags, then keeps each reason that matchesFilter accepts, in its original
     * order; the input list is left unchanged.
     */
    private List filterVisibleReasons(List<JSONObject> reasons) {
        ArrayList<JSONObject> result = new ArrayList<>();
        this.updateFilterFlags();
        for (JSONObject item : reasons) {
            if (matchesFilter(item)) {
                result.add(item);
            }
        }
        return result;
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_reason_new);
        SchoolApp.getInstance().registerActivity(this);
        // setupScreen builds the views but requests nothing; the first load happens in onResume,
        // which follows onCreate.
        setupScreen();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Only the first back event is consumed and routed to onCancel; repeat events from a held
        // key go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            this.onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the list after returning from the new-reason or give
        // screens.
        this.loadReasons();
    }


    private void readIntentData() {
        final Intent intent = this.getIntent();
        final String data = intent.getStringExtra("data");
        final String function = intent.getStringExtra("function");
        // Any other or missing "function" value leaves giveMode false.
        if ("give".equals(function)) {
            this.giveMode = true;
        }
        try {
            // A missing or blank "data" extra yields an empty object, so later optString calls
            // return "" and optBoolean returns false.
            if (StringUtil.isBlank(data)) {
                this.activityData = new JSONObject();
            } else {
                this.activityData = new JSONObject(data);
            }
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * selectedTypeId is a type id set by a tap in the type list. A type that is no longer one of
     * the map keys yields an empty list.
     */
    private List getSelectedReasons() {
        List<JSONObject> reasons = this.reasonsByType.get(this.selectedTypeId);
        return this.filterVisibleReasons(reasons != null ? reasons : new ArrayList<JSONObject>());
    }

    /**
     * Builds one summary per type that has at least one reason passing the current filter. For
     * example, under the PLUS tab a type whose reasons all have negative points is left out.
     * Entries follow HashMap key order, which is not sorted.
     */
    private List buildTypeSummaries() {
        ArrayList<JSONObject> result = new ArrayList<JSONObject>();
        try {
            for (String typeId : this.reasonsByType.keySet()) {
                int count = this.countVisibleReasons(typeId);
                if (count > 0) {
                    // ReasonTypeAdapter reads type_id and count from these entries; the count
                    // appears in the row text.
                    result.add(new JSONObject().put("type_id", typeId).put("isType", true).put("count", count));
                }
            }
        } catch (JSONException e) {}
        return result;
    }

    /**
     * Clears all four flags, then sets them from filterType; every caller runs this just before
     * using matchesFilter.
     */
    private void updateFilterFlags() {
        this.pointFilterCode = "";
        this.filterPositive = false;
        this.filterNegative = false;
        this.filterAll = false;
        // Net effect: ALL leaves filterAll true, so every reason matches. PLUS and MINUS both use
        // code "01" and differ only in which sign flag is set. SYSTEM uses "02" and sets no sign
        // flag.
        switch (this.filterType) {
            default: {
                this.filterAll = true;
            }
            case PLUS: {
                this.pointFilterCode = "01";
                this.filterPositive = true;
                break;
            }
            case MINUS: {
                this.pointFilterCode = "01";
                this.filterNegative = true;
                break;
            }
            case SYSTEM: {
                this.pointFilterCode = "02";
            }
        }
    }

    /**
     * Order matters here: readIntentData must run before showTitleFragment and the is_manage
     * check, which read activityData and giveMode, and accountData must be set before the role
     * check.
     */
    private  void setupScreen()
    {
        this.schoolApp = SchoolApp.getInstance();
        //取得會話用物件
        this.accountData = AccountRepository.getInstance(this).getAccount();
        //設定讀取圖示物件
        this.loadingDialog = new ProgressDialog(this);
        //轉換介面用物件
        this.inflater = LayoutInflater.from(this);

        this.readIntentData();
        this.bindViews();
        this.bindClickListeners();
        // isParent is true only for role "par". It decides the title menu text and, in give mode,
        // which reasons are kept.
        this.isParent = this.accountData.getRole().equals("par");
        //設定頁面標題文字
        this.showTitleFragment();
        //取得陣列型的 Adapter 用物件
        this.reasonAdapter = new ReasonAdapter(this, new ArrayList());
        this.typeAdapter = new ReasonTypeAdapter(this, new ArrayList());
        //取得多列表格顯示用物件
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The screen starts at the type level; isReasonListShown tells the levels apart by
        // checking this adapter.
        this.recyclerView.setAdapter(this.typeAdapter);
        //管理才可以新增
        if (this.activityData.optBoolean("is_manage")) {
            this.newButton.setVisibility(View.VISIBLE);
        } else {
            this.newButton.setVisibility(View.INVISIBLE);
        }
        this.choiceLayout.setVisibility(View.VISIBLE);
        // Give mode removes both the add button and the filter tabs from the layout, whatever
        // is_manage says.
        if (this.giveMode) {
            this.newButton.setVisibility(View.GONE);
            this.choiceLayout.setVisibility(View.GONE);
            for (int i = 0; i < IpointHelper.pointTypes.size(); ++i) {
                IpointHelper.pointTypes.get(i).optString("id");
                IpointHelper.pointTypes.get(i).optString("name");
            }
        }
    }

    /**
     * The adapter instance is the only record of whether the reason level or the type level is on
     * screen.
     */
    private boolean isReasonListShown() {
        return this.recyclerView.getAdapter() instanceof ReasonAdapter;
    }

    /**
     * Matches by substring on four fixed strings, so any position name that contains one of them
     * counts.
     */
    private boolean isAdminRole(String role) {
        return role.contains("\u6821\u9577")
                || role.contains("\u4e3b\u4efb") || role.contains("\u7d44\u9577") || role.contains("\u5e79\u4e8b");
    }

    /**
     * A reason passes when filterAll is set, or when its point_type_id equals pointFilterCode and
     * its point has the sign the filter needs. Under MINUS, "01" with point "-2" passes, "3"
     * fails, and "02" fails without any parsing. Point 0 fails both PLUS and MINUS. point is
     * parsed only after the type check passes and a sign flag is set; a non-numeric value there
     * throws NumberFormatException.
     */
    private boolean matchesFilter(JSONObject reason) {
        String typeId = reason.optString("point_type_id");
        String numStr = reason.optString("point");
        return this.filterAll || typeId.equals(this.pointFilterCode) && (!this.filterNegative || Integer.parseInt(numStr) < 0)
                && (!this.filterPositive || Integer.parseInt(numStr) > 0);
    }

    private void bindViews()
    {
        this.allCard = (LinearLayout)this.findViewById(R.id.card_reason_all);
        this.positiveCard = (LinearLayout)this.findViewById(R.id.card_reason_positive);
        this.negativeCard = (LinearLayout)this.findViewById(R.id.card_reason_negative);
        this.systemCard = (LinearLayout)this.findViewById(R.id.card_reason_system);

        this.newButton = (FloatingActionButton)this.findViewById(R.id.btn_new);
        this.emptyView = (AlleTextView)this.findViewById(R.id.nodata);
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recyclerView);

        this.allText = (AlleTextView)this.findViewById(R.id.tv_reason_all);
        this.positiveText = (AlleTextView)this.findViewById(R.id.tv_reason_positive);
        this.negativeText = (AlleTextView)this.findViewById(R.id.tv_reason_negative);
        this.systemText = (AlleTextView)this.findViewById(R.id.tv_reason_system);
        this.giveView = (LinearLayout)this.findViewById(R.id.give_view);
        this.choiceLayout = (LinearLayout)this.findViewById(R.id.linear_reason_choice);
    }

    /**
     * One listener serves the add button and the four tabs, choosing the action by view id.
     */
    private void bindClickListeners()
    {

        View.OnClickListener tabClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loadingDialog.isShowing()){return;}   //資料更新中不受理點選任何物件
                switch (v.getId()) {
                    case R.id.btn_new: {
                        // The add screen receives the activity JSON; onResume reloads the list on
                        // return.
                        final Intent intent = new Intent(IpointReasonActivity.this, IpointNewReasonActivity.class);
                        intent.putExtra("data", activityData.toString());
                        startActivity(intent);
                        break;
                    }

                    case R.id.card_reason_all: {
                        applyTabSelection(0);
                        break;
                    }

                    case R.id.card_reason_positive: {
                        applyTabSelection(1);
                        break;
                    }

                    case R.id.card_reason_negative: {
                        applyTabSelection(2);
                        break;
                    }

                    case R.id.card_reason_system: {
                        applyTabSelection(3);
                        break;
                    }
                }
            }
        };

        this.newButton.setOnClickListener(tabClickListener);
        this.allCard.setOnClickListener(tabClickListener);
        this.positiveCard.setOnClickListener(tabClickListener);
        this.negativeCard.setOnClickListener(tabClickListener);
        this.systemCard.setOnClickListener(tabClickListener);

    }


    /**
     * Adds the toolbar fragment the first time and replaces it afterwards, so repeated calls leave
     * only one toolbar.
     */
    private void showTitleFragment()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentById(R.id.modeltopLayout);

        String strTitleName = this.activityData.optString("activity_name");
        // Menu text is set only for a parent in give mode; onConfirm then requests that parent's
        // give history.
        String strMenu1Name = this.isParent && this.giveMode ? "給點紀錄" : "";

        if (fragment == null)
        {
            fragmentTransaction.add(R.id.modeltopLayout,
                    ToolbarFragment.newCustomInstanceWithMenuText(strTitleName, 0 ,strMenu1Name));
            fragmentTransaction.commit();
        }
        else
        {
            fragmentTransaction.replace(R.id.modeltopLayout,
                    ToolbarFragment.newCustomInstanceWithMenuText(strTitleName, 0,strMenu1Name));
            fragmentTransaction.commit();
        }
    }

    /**
     * Resets all four tabs to unselected, records the filter for the given index and redraws
     * whichever level is shown under that filter. The index also picks a color and background from
     * IpointHelper, so those arrays need at least four entries in FilterType order.
     */
    private void applyTabSelection(int selectType) {
        emptyView.setVisibility(View.VISIBLE);
        allCard.setBackgroundResource(R.drawable.icon_reason_unselected_bg);
        positiveCard.setBackgroundResource(R.drawable.icon_reason_unselected_bg);
        negativeCard.setBackgroundResource(R.drawable.icon_reason_unselected_bg);
        systemCard.setBackgroundResource(R.drawable.icon_reason_unselected_bg);
        allText.setTextColor(Color.parseColor("#b4b4b4"));
        positiveText.setTextColor(Color.parseColor("#b4b4b4"));
        negativeText.setTextColor(Color.parseColor("#b4b4b4"));
        systemText.setTextColor(Color.parseColor("#b4b4b4"));
        // These are placeholders that the switch replaces; for an index outside 0 to 3 they stay
        // detached and filterType keeps its old value.
        AlleTextView selectTabText = new AlleTextView(this);
        LinearLayout selectCard = new LinearLayout(this);
        switch (selectType) {
            case 0: {
                this.filterType = FilterType.ALL;
                selectCard = allCard;
                selectTabText = allText;
                break;
            }
            case 1: {
                this.filterType = FilterType.PLUS;
                selectCard = positiveCard;
                selectTabText = positiveText;
                break;
            }
            case 2: {
                this.filterType = FilterType.MINUS;
                selectCard = negativeCard;
                selectTabText = negativeText;
                break;
            }
            case 3: {
                this.filterType = FilterType.SYSTEM;
                selectCard = systemCard;
                selectTabText = systemText;
            }
        }
        // In give mode only filterType changes; no list is redrawn and no tab is highlighted.
        if (!giveMode) {
            if (isReasonListShown()) {
                this.showReasonsAdapter();
            } else {
                this.showTypeSummaries();
            }
            selectTabText.setTextColor(Color.parseColor(IpointHelper.typeColors[selectType]));
            selectCard.setBackgroundResource(IpointHelper.getTypeBackgrounds()[selectType]);
        }
    }

    /**
     * Shows selectedTypeId's reasons filtered by the current tab. Setting this adapter is what
     * isReasonListShown later detects.
     */
    private void showReasonsAdapter() {
        this.recyclerView.setAdapter(this.reasonAdapter);
        this.reasonAdapter.updateItems(this.getSelectedReasons());
    }

    /**
     * Recomputes the counts under the current filter, so switching tabs can drop types from the
     * list or bring them back.
     */
    private void showTypeSummaries() {
        this.recyclerView.setAdapter(this.typeAdapter);
        this.typeAdapter.updateTypes(this.buildTypeSummaries());
    }

    /**
     * Requests this parent's give history for the activity and the current student. The reply
     * arrives in onSuccess as "getParApply", the name passed to selectRecord, not the method
     * field.
     */
    private void loadParApplies() {
        this.loadingDialog.setMessage(this.getString(R.string.loading));
        this.loadingDialog.show();
        try {
            final JSONObject para = new JSONObject();
            para.put("method", "getParGiveHistory");
            para.put("activity_uuid", this.activityData.optString("uuid"));
            para.put("give_idno", this.accountData.getIdentity());
            para.put("permit_idno", IpointHelper.getCurrentStudent().getIdno());
            para.put("schno", this.accountData.getSchno());

            final IpointApi api = new IpointApi(this);
            api.selectRecord("getParApply", this.schoolApp.getTargetUrlBase(), para, this.accountData.getAccessToken());
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * From the reason level, back returns to the type level; from the type level, the screen
     * closes.
     */
    @Override
    public void onCancel() {
        if (isReasonListShown()) {
            // Counts are recomputed from reasonsByType under the current tab, without a new
            // request.
            showTypeSummaries();
        } else {
            finish();
        }
    }

    /**
     * Starts the parent give-history request; its result opens IpointParApplyActivity.
     */
    @Override
    public void onConfirm() {
        this.loadParApplies();
    }

    /**
     * Dismisses the dialog, then shows the message text after its first colon: "E01: timeout"
     * shows " timeout". With no colon, indexOf gives -1 and the whole text is shown. A missing
     * message falls back to the unknown-error string.
     */
    @Override
    public void onFailure(final JSONObject error , String apiName) {
        this.loadingDialog.dismiss();
        try {
            final String message = error.has("message") ? error.getString("message")
                    : this.getString(R.string.unkoown_error);
            final String errorText = message.substring(message.indexOf(":") + 1);
            final AlertDialog.Builder builder = new AlertDialog.Builder
                    (this)
                    .setTitle(R.string.error).setMessage(
                            errorText).setPositiveButton(
                            R.string.confirm, null);
            builder.show();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Declared by the implemented interface; no action is needed here.
     */
    @Override
    public void onReset2() {
    }

    /**
     * The dialog is dismissed before dispatching on apiName. This order is needed because the
     * getReason branch clicks the All tab, and the tab listener ignores clicks while the dialog is
     * showing.
     */
    @Override
    public void onSuccess(final JSONArray data, final String apiName,JSONObject extra) throws JSONException
    {
        AppLog.info(simpleClassName,  "ApiName = " + apiName +  " para = " + data + " extra = " + extra);

        loadingDialog.dismiss();
        switch (apiName)
        {
            case "getReason" : {

                // A fresh map means reasons from an earlier load never mix with this one.
                this.reasonsByType = new HashMap<String, List<JSONObject>>();
                int lenth = data.length();
                if (lenth > 0) {
                    for (int i = 0; i < lenth; ++i) {
                        JSONObject item = data.optJSONObject(i);
                        String pointTypeId = item.optString("point_type_id");
                        String typeId = item.optString("type_id");
                        String parAccess = item.optString("par_access");
                        String staffOnly = item.optString("staff_only");
                        // Stores the type's color on each reason; ReasonAdapter reads it back,
                        // with a gray default.
                        item.put("color", IpointHelper.getTypeColor(typeId));
                        // Give-mode rules, tried in order: point_type_id "02" is dropped;
                        // staff_only "1" with an admin position is kept; a non-parent keeps
                        // reasons that are not staff_only; anything else is kept only when
                        // par_access is "1". So a parent without an admin position keeps only
                        // par_access "1" reasons.
                        if (this.giveMode) {
                            if (pointTypeId.equals("02")) continue;
                            if ("1".equals(staffOnly) && this.isAdminRole(this.accountData.getPosname())) {
                                this.addReasonByType(item);
                                continue;
                            }
                            if (!this.isParent && !"1".equals(staffOnly)) {
                                this.addReasonByType(item);
                                continue;
                            }
                            if (!"1".equals(parAccess)) continue;
                            this.addReasonByType(item);
                            continue;
                        }
                        // Outside give mode every reason is kept, including the disabled ones
                        // loadReasons asked for.
                        this.addReasonByType(item);
                    }
                }
                // The list is refreshed on every result, so an empty one clears what the screen
                // last showed.
                if (this.giveMode) {
                    // Give mode shows the type list directly, under the current filter.
                    this.giveView.setVisibility(View.VISIBLE);
                    this.showTypeSummaries();
                } else {
                    this.giveView.setVisibility(View.GONE);
                    // The simulated All-tab click resets the filter to ALL and redraws the level
                    // currently shown.
                    this.allCard.callOnClick();
                }
                break;
            }
            // A first-element value above zero counts as success. Either way the list is reloaded,
            // and the reload shows the dialog again.
            case "updateIpointReason": {
                if (data.optJSONObject(0).optInt("value") > 0) {
                    Toast.makeText(this, "\u65b0\u589e\u4e8b\u7531\u6210\u529f", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "\u65b0\u589e\u4e8b\u7531\u5931\u6557", Toast.LENGTH_SHORT).show();
                }
                this.loadReasons();
                break;
            }
            case "updateReasonStatus": {
                // Same pattern for a status change: the toast depends on value, and a reload
                // follows.
                if (data.optJSONObject(0).optInt("value") > 0) {
                    Toast.makeText(this, "\u8a2d\u5b9a\u6210\u529f", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "\u8a2d\u5b9a\u5931\u6557", Toast.LENGTH_SHORT).show();
                }
                this.loadReasons();
                break;
            }
            case "getParApply": {
                // Hands the raw result array to IpointParApplyActivity, with the parent flag and
                // the activity JSON.
                Intent intent = new Intent(this, IpointParApplyActivity.class);
                intent.putExtra("data", this.activityData.toString());
                intent.putExtra("isPar", true);
                intent.putExtra("applyList", data.toString());
                this.startActivity(intent);
            }
        }
    }

    /**
     * Adapter for one type's reasons. updateItems replaces its list as a whole and also toggles
     * the empty view that both adapters share.
     */
    public class ReasonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<JSONObject> items;
        private final LayoutInflater inflater;

        public ReasonAdapter(Context context, List<JSONObject> list) {
            this.inflater = LayoutInflater.from(context);
            this.items = list;
        }

        /**
         * An empty list shows the empty view; the list is stored by reference and a full refresh
         * follows.
         */
        public void updateItems(List<JSONObject> list) {
            if (list.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
            this.items = list;
            this.notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            JSONObject item = this.items.get(position);
            ReasonViewHolder holder = (ReasonViewHolder)viewHolder;
            try {
                String typeId = item.optString("type_id");
                String reasonText = item.optString("reason");
                int pointValue = item.optInt("point");
                String pointLimitId = item.optString("point_limit_id");
                String typeColor = item.optString("color", "#e6e6e6");
                String parAccess = item.optString("par_access");
                String staffOnly = item.optString("staff_only");
                String typeName = IpointHelper.typeNames.get(typeId);
                String status = item.optString("status");


                // Both badges are hidden first because rows are reused; without this a row could
                // keep the badge of an earlier reason.
                holder.parLayout.setVisibility(View.GONE);
                holder.giveButton.setVisibility(View.GONE);
                // At most one badge shows: give mode shows the give button; otherwise par_access
                // "1" takes precedence over staff_only "1".
                if (giveMode) {
                    holder.giveButton.setVisibility(View.VISIBLE);
                } else if ("1".equals(parAccess)) {
                    holder.parLayout.setVisibility(View.VISIBLE);
                    ((AlleTextView) holder.parLayout.getChildAt(1)).setText("\u5bb6\u9577");
                } else if ("1".equals(staffOnly)) {
                    holder.parLayout.setVisibility(View.VISIBLE);
                    ((AlleTextView) holder.parLayout.getChildAt(1)).setText("\u884c\u653f");
                }
                // An empty type_id hides the type card, since optString returns "" rather than
                // null for a missing field.
                if ("".equals(typeId) || typeId == null) {
                    holder.typeCard.setVisibility(View.GONE);
                    holder.typeText.setText(typeName);
                } else {
                    holder.typeCard.setCardBackgroundColor(Color.parseColor(typeColor));
                    holder.typeText.setText(typeName);
                }
                // Shows the size and the sign separately: point -3 shows "3" in red with "-", and
                // 5 shows "5" in blue with "+". A 0, or a missing or non-numeric point that optInt
                // turns into 0, shows in red with "-".
                holder.pointText.setText(String.format("%s點", pointValue < 0 ? pointValue * -1 : pointValue));
                holder.pointText.setTextColor(Color.parseColor(pointValue > 0 ? "#1f62c7" : "#fa6565"));
                holder.pointTypeText.setTextColor(Color.parseColor(pointValue > 0 ? "#1f62c7" : "#fa6565"));
                holder.pointTypeText.setText(pointValue > 0 ? "+" : "-");
                holder.pointIconCard.setCardBackgroundColor(Color.parseColor(pointValue > 0 ? "#1f62c7" : "#fa6565"));

                // This listener is set even when the button is hidden; it sends the activity and
                // this reason to IpointGiveActivity.
                holder.giveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(IpointReasonActivity.this, IpointGiveActivity.class);
                        intent.putExtra("data", activityData.toString());
                        intent.putExtra("reason", item.toString());
                        startActivity(intent);
                    }
                });

                // Status "8" shows the not-in-use overlay on the row.
                if (status.equals("8")) {
                    holder.notUseLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.notUseLayout.setVisibility(View.GONE);
                }

                holder.reasonText.setText(reasonText);
                IpointHelper.truncateText(
                        holder.reasonText,
                        TextUtils.TruncateAt.END,
                        2,
                        typeName);
                // Tapping a row opens the reason for editing.
                holder.rootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(IpointReasonActivity.this, IpointNewReasonActivity.class);
                        intent.putExtra("reasonObj", item.toString());
                        intent.putExtra("data", activityData.toString());
                        startActivity(intent);
                    }
                });

                // Keep this after the listener above: in give mode, or when the activity is not
                // managed, it replaces that listener with one that does nothing.
                if (giveMode || !activityData.optBoolean("is_manage", false)) {
                    holder.rootLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = this.inflater.inflate(R.layout.item_ipoint_reason_new, parent, false);
            return new ReasonViewHolder(v);
        }

        /**
         * Holds the row's views, looked up once per inflated row.
         */
        class ReasonViewHolder extends RecyclerView.ViewHolder {
            LinearLayout rootLayout;
            LinearLayout parLayout;
            AlleTextView reasonText;
            CardView typeCard;
            AlleTextView typeText;
            AlleTextView pointText;
            AlleTextView pointTypeText;
            AlleTextView limitText;
            AlleTextView intervalText;
            CardView pointIconCard;
            AlleTextView giveButton;
            ConstraintLayout innerLayout;
            LinearLayout pointInfoLayout;
            LinearLayout notUseLayout;

            ReasonViewHolder(View view) {
                super(view);
                this.rootLayout = (LinearLayout) view.findViewById(R.id.layout);
                this.typeCard = (CardView) view.findViewById(R.id.card_type);
                this.typeText = (AlleTextView) view.findViewById(R.id.tv_type);
                this.reasonText = (AlleTextView) view.findViewById(R.id.tv_reason);
                this.pointText = (AlleTextView) view.findViewById(R.id.tv_point);
                this.limitText = (AlleTextView) view.findViewById(R.id.tv_limit);
                this.intervalText = (AlleTextView) view.findViewById(R.id.tv_interval);
                this.pointIconCard = (CardView) view.findViewById(R.id.point_icon);
                this.giveButton = (AlleTextView) view.findViewById(R.id.btn_give);
                this.parLayout = (LinearLayout) view.findViewById(R.id.layout_par);
                this.pointTypeText = (AlleTextView) view.findViewById(R.id.tv_point_type);
                this.notUseLayout = (LinearLayout) view.findViewById(R.id.status_notuse);
                this.pointInfoLayout = (LinearLayout) view.findViewById(R.id.point_info);
                this.innerLayout = (ConstraintLayout) view.findViewById(R.id.inner_layout);
            }
        }
    }

    /**
     * Adapter for the type level, with one row per summary from buildTypeSummaries.
     */
    public class ReasonTypeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<JSONObject> types;
        private final LayoutInflater inflater;

        public ReasonTypeAdapter(Context context, List<JSONObject> list) {
            this.inflater = LayoutInflater.from(context);
            this.types = list;
        }

        public void updateTypes(List<JSONObject> list) {
            if (list.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
            this.types = list;
            this.notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return this.types.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            JSONObject item = this.types.get(position);
            ReasonTypeViewHolder holder = (ReasonTypeViewHolder)viewHolder;
            try {
                final String typeId = item.optString("type_id");
                int typeCount = item.optInt("count", 0);
                String typeName = IpointHelper.typeNames.get(typeId);
                String typeColor = IpointHelper.getTypeColor(typeId);
                // Row text combines the type name with the visible count from the summary.
                holder.typeText.setText(String.format("%s (共有%d項)", typeName, typeCount));
                holder.typeText.setTextColor(Color.parseColor(typeColor));
                holder.rootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stores the tapped type, then switches to the reason level, where
                        // getSelectedReasons filters that type by the current tab.
                        selectedTypeId = typeId;
                        showReasonsAdapter();
                    }
                });
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = this.inflater.inflate(R.layout.item_ipoint_reason_type_new, parent, false);
            return new ReasonTypeViewHolder(v);
        }

        class ReasonTypeViewHolder extends RecyclerView.ViewHolder {
            LinearLayout rootLayout;
            AlleTextView typeText;

            ReasonTypeViewHolder(View view) {
                super(view);
                this.rootLayout = (LinearLayout) view.findViewById(R.id.layout);
                this.typeText = (AlleTextView) view.findViewById(R.id.tv_type);
            }
        }
    }
}
