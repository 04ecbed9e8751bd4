/*
 * Shows one tuition charge in detail. The summary arrives as JSON in the launching intent, and the
 * per-class breakdown is fetched with getBillListSt. Tapping a class swaps the class list for two
 * tabs: that class's students and its per-item statistics. Tapping a student fetches the bill with
 * getBill and opens PayeasyStdDetailActivity. The three adapters read the activity's students,
 * stdItems and classes fields directly, and pendingClass carries the tapped student across the
 * async bill request. A class teacher (with class info, payeasyType not "4") never sees the list:
 * the request carries their clsno and the first returned class opens at once.
 */
package tw.com.gartavan.app.scss12.schapp.models.payeasy;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.api.TuitionApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.TagListFragment;
import app.core.TagSelectListener;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.CourseCache;
import app.data.ModuleAuthStore;
import app.model.AccountData;
import app.util.DateTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class PayeasyClsDetailActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, TagSelectListener {

    /**
     * Simple class name, the text after the last dot of the fully qualified name, used only as the
     * log tag.
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp session;
    private AccountData accountData;
    /**
     * Students of the class now open, read by StudentAdapter; onClassClick assigns a fresh list
     * each time, and the adapter sees it because it reads the field on every call.
     */
    private List<JSONObject> students = new ArrayList<>();
    /**
     * Per-item statistics of the class now open, read by CategoryAdapter and rebuilt alongside
     * students.
     */
    private List<JSONObject> stdItems = new ArrayList<>();
    /**
     * One object per class from the getBillListSt response; ClassAdapter binds these and
     * onClassClick indexes into them by adapter position.
     */
    private List<JSONObject> classes = new ArrayList<>();
    /**
     * Charge-wide summary parsed from the "data" extra; if parsing fails it stays this empty
     * object, so the opt* reads below yield 0 or "" and the requested charge_id becomes "0".
     */
    private JSONObject dataObject = new JSONObject();
    /**
     * Auth value of the "payeasy" module; "4" forces the class-list layout even for a class
     * teacher. Stays empty when the lookup throws, which acts as any non-"4" value.
     */
    private String payeasyType = "";
    /**
     * Read from the "is_sch_enable_nopaper" extra; toggles the nopaper column in the header, class
     * rows and header row, the leaf icon in student rows, and is passed on to the student detail
     * screen.
     */
    private boolean nopaperEnabled;

    private ProgressDialog progressDialog;

    private TagListFragment tabFragment;

    private StudentAdapter studentAdapter;
    private CategoryAdapter categoryAdapter;
    private ClassAdapter classAdapter;

    private AlleTextView titleText;
    private AlleTextView dateText;
    private AlleTextView warnText;
    private AlleTextView totalText;
    private AlleTextView reductionText;
    private AlleTextView doneText;
    private AlleTextView arrearageText;
    private AlleTextView nopaperText;

    private AlleTextView noDataText;
    private AlleTextView nameText;
    private RecyclerView recyclerView;
    private RecyclerView recyclerView2;

    private RecyclerView basclsRecyclerView;
    private LinearLayout basclsHeaderLayout;
    private LinearLayout basclsLayout;
    private FlexboxLayout nopaperLayout;

    private FrameLayout modelTabLayout;

    private LinearLayout searchLayout;
    private LinearLayout searchBtn;
    private EditText searchText;

    /**
     * Student tapped last, held until the getBill response arrives; that response is dropped while
     * this is null.
     */
    private JSONObject pendingClass;

    /**
     * Two-level back handling. A class teacher outside type "4" has no class list to return to, so
     * the screen closes. Otherwise, if the class list is hidden (a class is open), the list is
     * shown again and the header totals are reset from dataObject, because onClassClick overwrote
     * them with that class's figures. With the list already showing, the screen closes.
     */
    @Override
    public void onCancel() {
        if (AccountRepository.getInstance(this).isClassTeacher() && AccountRepository.getInstance(this).getClassInfo(this) != null && !"4".equals(payeasyType)) {
            finish();
        } else if (basclsLayout.getVisibility() == View.GONE) {
            basclsLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            recyclerView2.setVisibility(View.GONE);
            searchLayout.setVisibility(View.VISIBLE);
            modelTabLayout.setVisibility(View.GONE);
            nameText.setVisibility(View.GONE);
            searchLayout.setVisibility(View.GONE);

            // Same derivation as updateHeader: arrearage is expected minus actual, clamped at zero
            // so overpayment never shows as a negative amount; e.g. expected 30, actual 32 gives
            // -2, shown as 0.
            int actual = dataObject.optInt("actual");
            int expected = dataObject.optInt("expected");
            int nopaper = dataObject.optInt("nopaper");
            int christic = dataObject.optInt("christic");
            int arrearage = expected - actual;
            if (arrearage < 0) {
                arrearage = 0;
            }
            totalText.setText(String.valueOf(expected));
            reductionText.setText(String.valueOf(christic));
            doneText.setText(String.valueOf(actual));
            arrearageText.setText(String.valueOf(arrearage));
            nopaperText.setText(String.valueOf(nopaper));
        } else {
            finish();
        }
    }

    /**
     * Required by ActionListener; does nothing here.
     */
    @Override
    public void onConfirm() {

    }

    /**
     * Routes this action through the same two-level back logic as the hardware back key.
     */
    @Override
    public void onReset2() {
        onCancel();
    }

    /**
     * Logs the failed call and shows an error dialog. The text is the "message" field when
     * present, else a generic string; any exception while building the dialog is only printed.
     */
    @Override
    public void onFailure(JSONObject parameter, String api_name) {
        AppLog.log(className, "ApiName = " + api_name + " para = " + parameter);
        try {
            String errMsg = "";
            if (parameter.has("message")) {
                errMsg = parameter.getString("message");
            } else {
                errMsg = getString(R.string.unkoown_error);
            }
            // Keeps the text after the first colon, e.g. "E01:Bill not found" becomes "Bill not
            // found"; with no colon, indexOf gives -1 and substring(0) keeps the whole string.
            errMsg = errMsg.substring(errMsg.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(errMsg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers with the SchoolApp session and sets the layout. payeasyType must be read before
     * init, because init's layout and request choices branch on it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = SchoolApp.getInstance();
        session.registerActivity(this);
        setContentView(R.layout.models_payeasy_cls_detail);

        try {
            // Any exception from the lookup is printed and payeasyType stays empty.
            payeasyType = ModuleAuthStore.getInstance(this).findByModule("payeasy").getAuth();
        } catch (Exception e) {
            e.printStackTrace();
        }

        init();
    }

    /**
     * Only the first back press (repeat count 0) is consumed and routed through onCancel; held-key
     * repeats and other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Order matters. readIntentData fills dataObject and nopaperEnabled, and bindViews finds the
     * views and sets the adapters, before updateHeader and showTabs use them. requestBillList
     * comes last; its response fills classes through showClassList.
     */
    private void init() {
        accountData = AccountRepository.getInstance(this).getAccount();
        showToolbar("學雜費繳費");
        readIntentData();
        bindViews();
        updateHeader();
        showTabs();
        requestBillList();
    }

    /**
     * Copies the launch extras into fields; a parse failure is printed and leaves dataObject as
     * the empty object from the field declaration.
     */
    private void readIntentData() {
        String data = getIntent().getStringExtra("data");
        nopaperEnabled = getIntent().getBooleanExtra("is_sch_enable_nopaper", false);
        try {
            dataObject = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * First picks the visible panes by role. Type "4" and non-class-teachers get the class list. A
     * class teacher gets a title of their own class name, position name and name, and the list is
     * hidden. Then it fills the charge-wide header from dataObject.
     */
    private void updateHeader() {
        String title;

        if ("4".equals(payeasyType)) {
            nameText.setVisibility(View.GONE);
            searchLayout.setVisibility(View.VISIBLE);
            modelTabLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            recyclerView2.setVisibility(View.GONE);
            basclsLayout.setVisibility(View.VISIBLE);
        } else if (AccountRepository.getInstance(this).isClassTeacher() && AccountRepository.getInstance(this).getClassInfo(this) != null) {
            String clsno = accountData.getProClassid();
            title = String.format("%s %s%s",
                    CourseCache.getInstance(this).getClassName(clsno),
                    accountData.getPosname(),
                    accountData.getName());
            nameText.setText(title);
            searchLayout.setVisibility(View.GONE);
            basclsLayout.setVisibility(View.GONE);
        } else {
            nameText.setVisibility(View.GONE);
            searchLayout.setVisibility(View.VISIBLE);
            modelTabLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            recyclerView2.setVisibility(View.GONE);
            basclsLayout.setVisibility(View.VISIBLE);
        }
        // Whatever branch ran above, the search row ends hidden.
        searchLayout.setVisibility(View.GONE);

        String name = dataObject.optString("name");
        String sdate = dataObject.optString("sdate");
        String edate = dataObject.optString("edate");
        int actual = dataObject.optInt("actual");
        int expected = dataObject.optInt("expected");
        int nopaper = dataObject.optInt("nopaper");
        int christic = dataObject.optInt("christic");
        int arrearage = expected - actual;
        if (arrearage < 0) {
            arrearage = 0;
        }

        // Stays 0 if the date can't be parsed, which hides the remaining-days warning below.
        int day = 0;
        try {
            // Days from the current timestamp to the charge's end date, as computed by DateTools.
            day = DateTools.daysBetween(DateTools.currentTimestamp(8), edate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Period text shown as start~end, both dates formatted by the same DateTools pattern.
        String time = String.format("%s~%s", DateTools.formatWithPattern(sdate, false, "7"), DateTools.formatWithPattern(edate, false, "7"));
        titleText.setText(name);
        dateText.setText(time);
        // Only a positive day count shows the "N days remaining" warning; zero or negative hides
        // it.
        if (day > 0) {
            warnText.setText(String.format("剩餘%d天", day));
            warnText.setVisibility(View.VISIBLE);
        } else {
            warnText.setVisibility(View.GONE);
        }
        totalText.setText(String.valueOf(expected));
        reductionText.setText(String.valueOf(christic));
        doneText.setText(String.valueOf(actual));
        arrearageText.setText(String.valueOf(arrearage));
        nopaperText.setText(String.valueOf(nopaper));

        // The header's nopaper column follows the school-level flag from the intent.
        if (nopaperEnabled) {
            nopaperLayout.setVisibility(View.VISIBLE);
        } else {
            nopaperLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up every view used later and attaches the three adapters, each with its own
     * LinearLayoutManager. The adapters read the list fields, which are empty until showClassList
     * and onClassClick fill them.
     */
    private void bindViews() {
        modelTabLayout = (FrameLayout) findViewById(R.id.modeltabLayout);
        noDataText = (AlleTextView) findViewById(R.id.noData);
        nameText = (AlleTextView) findViewById(R.id.nameText);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView2 = (RecyclerView) findViewById(R.id.recyclerView2);

        basclsRecyclerView = (RecyclerView) findViewById(R.id.basclsRecyclerView);
        basclsHeaderLayout = (LinearLayout) findViewById(R.id.basclsHeaderLayout);
        basclsLayout = (LinearLayout) findViewById(R.id.basclsLayout);
        nopaperLayout = (FlexboxLayout) findViewById(R.id.nopaperLayout);

        titleText = (AlleTextView) findViewById(R.id.titleText);
        dateText = (AlleTextView) findViewById(R.id.dateText);
        warnText = (AlleTextView) findViewById(R.id.warnText);
        totalText = (AlleTextView) findViewById(R.id.totalText);
        reductionText = (AlleTextView) findViewById(R.id.reductionText);
        doneText = (AlleTextView) findViewById(R.id.doneText);
        arrearageText = (AlleTextView) findViewById(R.id.arrearageText);
        nopaperText = (AlleTextView) findViewById(R.id.nopaperText);

        searchLayout = (LinearLayout) findViewById(R.id.searchLayout);
        searchBtn = (LinearLayout) findViewById(R.id.searchBtn);
        searchText = (EditText) findViewById(R.id.searchText);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        studentAdapter = new StudentAdapter(this);
        recyclerView.setAdapter(studentAdapter);

        categoryAdapter = new CategoryAdapter(this);
        recyclerView2.setLayoutManager(new LinearLayoutManager(this));
        recyclerView2.setAdapter(categoryAdapter);

        classAdapter = new ClassAdapter(this);
        basclsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        basclsRecyclerView.setAdapter(classAdapter);
    }

    /**
     * Dispatches API responses by name. getBillListSt fills the class list. getBill needs a
     * pending student and a non-empty array. Its first element becomes the detail record, given
     * classname, name and no from that student, plus a pay_data array holding charge_unit,
     * charge_status, charge_date and charge_time from every element. It then dismisses the
     * progress dialog and opens the student detail screen.
     */
    @Override
    public void onSuccess(JSONArray parameter, String api_name, JSONObject json_obj) throws JSONException {
        AppLog.log(className, "ApiName = " + api_name + " para = " + parameter);
        switch (api_name) {
            case "getBillListSt":
                showClassList(parameter, json_obj);
                break;
            case "getBill":
                if (pendingClass == null) {
                    return;
                }
                if (parameter.length() == 0) {
                    return;
                }
                // The first bill element is the base record; later elements only add entries to
                // pay_data.
                JSONObject newData = parameter.getJSONObject(0);
                newData.put("classname", pendingClass.getString("classname"));
                newData.put("name", pendingClass.getString("name"));
                newData.put("no", pendingClass.getString("no"));
                // Cleared before the record is built, so a second getBill response without a new
                // tap is ignored.
                pendingClass = null;
                JSONObject item;
                JSONArray payDataArray = new JSONArray();

                // getString throws JSONException when any of these fields is absent; that leaves
                // onSuccess before the detail screen starts.
                for (int i = 0; i < parameter.length(); i++) {
                    JSONObject innerData = parameter.getJSONObject(i);
                    item = new JSONObject();
                    item.put("charge_unit", innerData.getString("charge_unit"));
                    item.put("charge_status", innerData.getString("charge_status"));
                    item.put("charge_date", innerData.getString("charge_date"));
                    item.put("charge_time", innerData.getString("charge_time"));

                    payDataArray.put(item);
                }
                newData.put("pay_data", payDataArray);

                progressDialog.dismiss();

                // The detail screen receives the enriched record as a JSON string plus the same
                // nopaper flag this screen got.
                Intent intent = new Intent(this, PayeasyStdDetailActivity.class);
                intent.putExtra("data", newData.toString());
                intent.putExtra("is_sch_enable_nopaper", nopaperEnabled);
                startActivity(intent);
                break;
        }
    }

    /**
     * Replaces all three lists, fills classes from the response and refreshes ClassAdapter. An
     * empty response only shows the no-data text. Otherwise one inflated class row is added above
     * the list as the column header, and a class teacher's first class opens automatically.
     */
    private void showClassList(JSONArray parameter, JSONObject json_obj) throws JSONException {
        students = new ArrayList<>();
        stdItems = new ArrayList<>();
        classes = new ArrayList<>();
        for (int i = 0; i < parameter.length(); i++) {
            JSONObject object = parameter.getJSONObject(i);
            classes.add(object);
        }
        classAdapter.notifyDataSetChanged();
        if (classes.size() < 1) {
            noDataText.setVisibility(View.VISIBLE);
        } else {
            noDataText.setVisibility(View.GONE);

            // The header reuses the class-row layout so its cells have the same widths as the rows
            // below.
            View header = LayoutInflater.from(this).inflate(R.layout.models_payeasy_cls_detail_bascls_item, null);
            // INVISIBLE rather than GONE keeps the space these views take, so the header cells
            // stay aligned with the row columns.
            header.findViewById(R.id.clsText).setVisibility(View.INVISIBLE);
            // This icon id is resolved through another library's R class, not the app's own.
            header.findViewById(com.youth.banner.R.id.icon).setVisibility(View.INVISIBLE);
            header.findViewById(R.id.divier).setVisibility(View.INVISIBLE);
            // Padding on the header cells is zeroed.
            header.findViewById(R.id.clsText).setPadding(0, 0, 0, 0);
            header.findViewById(R.id.totalText).setPadding(0, 0, 0, 0);
            header.findViewById(R.id.reductionText).setPadding(0, 0, 0, 0);
            header.findViewById(R.id.doneText).setPadding(0, 0, 0, 0);
            header.findViewById(R.id.arrearageText).setPadding(0, 0, 0, 0);
            header.findViewById(R.id.nopaperText).setPadding(0, 0, 0, 0);
            // The header's nopaper cell follows the same flag as the rows, so the column counts
            // match.
            if (nopaperEnabled) {
                header.findViewById(R.id.nopaperLayout).setVisibility(View.VISIBLE);
            } else {
                header.findViewById(R.id.nopaperLayout).setVisibility(View.GONE);
            }
            basclsHeaderLayout.addView(header);

            // Same condition as in requestBillList, where the request carried the teacher's clsno,
            // so index 0 is opened directly and the list is never shown.
            if (!"4".equals(payeasyType) && AccountRepository.getInstance(this).isClassTeacher() && AccountRepository.getInstance(this).getClassInfo(this) != null) {
                onClassClick(0);
            }
        }
    }

    /**
     * Puts a fresh two-tab TagListFragment with index 0 selected into modeltabLayout, adding it
     * the first time and replacing any existing one after. The field keeps the new instance
     * because onClassClick later calls setSelectedIndex on it.
     */
    private void showTabs() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        if (fm.findFragmentById(R.id.modeltabLayout) == null) {
            tabFragment = TagListFragment.newInstance(buildTabNames(), 0);
            ft.add(R.id.modeltabLayout, tabFragment);
        } else {
            tabFragment = TagListFragment.newInstance(buildTabNames(), 0);
            ft.replace(R.id.modeltabLayout, tabFragment);
        }
        ft.commit();
    }

    /**
     * Adds or replaces the toolbar fragment in modeltopLayout with the given title.
     */
    private void showToolbar(String title) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
        }
        ft.commit();
    }

    /**
     * Builds the tab list as objects with a "tagName" key: the payment list, then the item
     * statistics. Their order fixes the positions 0 and 1 handled in onTagSelected.
     */
    private JSONArray buildTabNames() {
        String[] tabNames = new String[]{"繳費名單", "項目統計"};
        JSONArray categoryItems = new JSONArray();

        for (int i = 0; i < tabNames.length; i++) {
            String name = tabNames[i];
            JSONObject item = new JSONObject();
            try {
                item.put("tagName", name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            categoryItems.put(item);
        }
        return categoryItems;
    }

    /**
     * Hides both lists, then shows the student list for position 0 or the item statistics for
     * position 1; any other position leaves both hidden.
     */
    @Override
    public void onTagSelected(int position) {
        recyclerView.setVisibility(View.GONE);
        recyclerView2.setVisibility(View.GONE);
        switch (position) {
            case 0:
                recyclerView.setVisibility(View.VISIBLE);
                break;
            case 1:
                recyclerView2.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Binds the open class's students, one row each, showing number and name, payment status,
     * formatted amount and flag icons or badges. A row tap opens that student's bill.
     */
    public class StudentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final DecimalFormat decimalFormat = new DecimalFormat("###,###,###");
        private final LayoutInflater inflater;
        private final Context context;

        public StudentAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return students.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_payeasy_cls_detail_item, parent, false);
            return new StudentViewHolder(view);
        }

        class StudentViewHolder extends RecyclerView.ViewHolder {

            RelativeLayout layout;
            AlleTextView nameText;
            AlleTextView reductionText;
            AlleTextView overpaymentText;
            AlleTextView statusText;
            AlleTextView moneyText;
            ImageView appIcon;
            ImageView nopaperIcon;

            StudentViewHolder(View itemView) {
                super(itemView);

                layout = (RelativeLayout) itemView.findViewById(R.id.layout);
                nameText = (AlleTextView) itemView.findViewById(R.id.nameText);
                reductionText = (AlleTextView) itemView.findViewById(R.id.reductionText);
                overpaymentText = (AlleTextView) itemView.findViewById(R.id.overpaymentText);
                statusText = (AlleTextView) itemView.findViewById(R.id.statusText);
                moneyText = (AlleTextView) itemView.findViewById(R.id.moneyText);
                appIcon = (ImageView) itemView.findViewById(R.id.appIcon);
                nopaperIcon = (ImageView) itemView.findViewById(R.id.nopaperIcon);

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Position is NO_POSITION while the item is being removed or the data is
                        // changing; the guard avoids indexing students with it.
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            onStudentClick(position);
                        }
                    }
                });
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Every field is read with optString, so a missing key becomes "" and falls into the
            // default branch of each check below.
            JSONObject data = students.get(position);
            StudentViewHolder viewHolder = (StudentViewHolder) holder;

            String app = data.optString("app");
            String no = data.optString("no");
            String money = data.optString("money");
            String name = String.format("%s號 %s", no, data.optString("name"));
            String nopaperStatus = data.optString("nopaper_status");
            String christic = data.optString("christic");
            String chargeStatus = data.optString("charge_status");
            String chargeUnit = data.optString("charge_unit");
            String overpaid = data.optString("overpaid");

            viewHolder.nameText.setText(name);

            // charge_status "1" shows the charge_unit text as the status; "p" or "t" in either
            // case shows "paid, pending clearance"; anything else, including "", shows "not yet
            // paid" in a second colour.
            if (chargeStatus.equals("1")) {
                viewHolder.statusText.setText(chargeUnit);
                viewHolder.statusText.setTextColor(Color.parseColor("#538b53"));
            } else if (chargeStatus.equalsIgnoreCase("p") || chargeStatus.equalsIgnoreCase("t")) {
                viewHolder.statusText.setText("已繳待銷");
                viewHolder.statusText.setTextColor(Color.parseColor("#538b53"));
            } else {
                viewHolder.statusText.setText("尚未繳費");
                viewHolder.statusText.setTextColor(Color.parseColor("#ff4545"));
            }

            // Formats with US grouping, e.g. "12500" becomes "12,500元". A non-numeric or empty
            // value makes parseDouble throw, and the raw text is shown instead, so "" becomes "元".
            try {
                NumberFormat formatter = NumberFormat.getNumberInstance(Locale.US);
                String moneyStr = formatter.format(Double.parseDouble(money));
                viewHolder.moneyText.setText(String.format("%s元", moneyStr));
            } catch (Exception e) {
                viewHolder.moneyText.setText(String.format("%s元", money));
            }

            // The app icon shows only for app "1".
            if (app.equals("1")) {
                viewHolder.appIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.appIcon.setVisibility(View.GONE);
            }

            // With the nopaper feature on, the leaf image shows status "1" as the coloured leaf
            // and any other value as the grey one; with it off, the icon is hidden.
            if (nopaperEnabled) {
                if (nopaperStatus.equals("1")) {
                    viewHolder.nopaperIcon.setImageResource(R.drawable.icon_leaf);
                } else {
                    viewHolder.nopaperIcon.setImageResource(R.drawable.icon_leaf_grey);
                }
            } else {
                viewHolder.nopaperIcon.setVisibility(View.GONE);
            }

            // The reduction and overpayment badges each appear only when their flag is exactly
            // "1".
            if (christic.equals("1")) {
                viewHolder.reductionText.setVisibility(View.VISIBLE);
            } else {
                viewHolder.reductionText.setVisibility(View.GONE);
            }

            if (overpaid.equals("1")) {
                viewHolder.overpaymentText.setVisibility(View.VISIBLE);
            } else {
                viewHolder.overpaymentText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds the per-item statistics of the open class. Each row shows actual over expected for
     * people and for money; e.g. peopleactual 25 and peopleexpected 30 show "25" and " / 30人".
     * Rows are not clickable.
     */
    public class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final DecimalFormat decimalFormat = new DecimalFormat("###,###,###");
        private final LayoutInflater inflater;
        private final Context context;

        public CategoryAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return stdItems.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_payeasy_cls_detail_lib_item, parent, false);
            return new CategoryViewHolder(view);
        }

        class CategoryViewHolder extends RecyclerView.ViewHolder {

            RelativeLayout layout;
            AlleTextView nameText;
            AlleTextView personText;
            AlleTextView personTotalText;
            AlleTextView moneyText;
            AlleTextView moneyTotalText;

            CategoryViewHolder(View itemView) {
                super(itemView);

                layout = (RelativeLayout) itemView.findViewById(R.id.layout);
                nameText = (AlleTextView) itemView.findViewById(R.id.nameText);
                personText = (AlleTextView) itemView.findViewById(R.id.personText);
                personTotalText = (AlleTextView) itemView.findViewById(R.id.personTotalText);
                moneyText = (AlleTextView) itemView.findViewById(R.id.moneyText);
                moneyTotalText = (AlleTextView) itemView.findViewById(R.id.moneyTotalText);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject data = stdItems.get(position);
            CategoryViewHolder viewHolder = (CategoryViewHolder) holder;

            String name = data.optString("name");
            int peopleActual = data.optInt("peopleactual");
            int peopleExpected = data.optInt("peopleexpected");
            int moneyActual = data.optInt("moneyactual");
            int moneyExpected = data.optInt("moneyexpected");

            viewHolder.nameText.setText(name);
            viewHolder.personText.setText(String.valueOf(peopleActual));
            viewHolder.personTotalText.setText(String.format(" / %d人", peopleExpected));
            viewHolder.moneyText.setText(String.valueOf(moneyActual));
            viewHolder.moneyTotalText.setText(String.format(" / %d元", moneyExpected));
        }
    }

    /**
     * Binds one summary row per class, with expected, reduction, paid, arrearage and nopaper
     * counts; a row tap opens that class through onClassClick.
     */
    public class ClassAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;
        private final Context context;

        public ClassAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return classes.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_payeasy_cls_detail_bascls_item, parent, false);
            return new ClassViewHolder(view);
        }

        class ClassViewHolder extends RecyclerView.ViewHolder {

            RelativeLayout layout;
            AlleTextView clsText;
            AlleTextView totalText;
            AlleTextView reductionText;
            AlleTextView doneText;
            AlleTextView arrearageText;
            AlleTextView nopaperText;
            ImageView nopaperIcon;
            LinearLayout nopaperLayout;

            ClassViewHolder(View itemView) {
                super(itemView);

                layout = (RelativeLayout) itemView.findViewById(R.id.layout);
                clsText = (AlleTextView) itemView.findViewById(R.id.clsText);
                totalText = (AlleTextView) itemView.findViewById(R.id.totalText);
                reductionText = (AlleTextView) itemView.findViewById(R.id.reductionText);
                doneText = (AlleTextView) itemView.findViewById(R.id.doneText);
                arrearageText = (AlleTextView) itemView.findViewById(R.id.arrearageText);
                nopaperText = (AlleTextView) itemView.findViewById(R.id.nopaperText);

                nopaperIcon = (ImageView) itemView.findViewById(R.id.nopaperIcon);
                nopaperLayout = (LinearLayout) itemView.findViewById(R.id.nopaperLayout);

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            onClassClick(position);
                        }
                    }
                });
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject data = classes.get(position);
            ClassViewHolder viewHolder = (ClassViewHolder) holder;

            String name = data.optString("classname");
            int actual = data.optInt("actual");
            int expected = data.optInt("expected");
            int nopaper = data.optInt("nopaper");
            // Arrearage is clamped at zero as in the header, so a class that collected more than
            // expected shows 0.
            int arrearage = expected - actual;
            int christic = data.optInt("christic");
            if (arrearage < 0) {
                arrearage = 0;
            }

            // Each column gets its own fixed background tint; the header row built in
            // showClassList skips onBindViewHolder and keeps the layout's own backgrounds.
            viewHolder.totalText.setBackgroundColor(Color.parseColor("#f7f7f7"));
            viewHolder.reductionText.setBackgroundColor(Color.parseColor("#f7fdff"));
            viewHolder.doneText.setBackgroundColor(Color.parseColor("#fffff7"));
            viewHolder.arrearageText.setBackgroundColor(Color.parseColor("#fff7f8"));
            viewHolder.nopaperLayout.setBackgroundColor(Color.parseColor("#f8fff8"));
            // The nopaper icon is hidden in every class row; only the count is shown.
            viewHolder.nopaperIcon.setVisibility(View.GONE);

            viewHolder.clsText.setText(name);
            viewHolder.totalText.setText(String.valueOf(expected));
            viewHolder.reductionText.setText(String.valueOf(christic));
            viewHolder.doneText.setText(String.valueOf(actual));
            viewHolder.arrearageText.setText(String.valueOf(arrearage));
            viewHolder.nopaperText.setText(String.valueOf(nopaper));

            if (nopaperEnabled) {
                viewHolder.nopaperLayout.setVisibility(View.VISIBLE);
            } else {
                viewHolder.nopaperLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens one class. It copies its "students" array (tagging each with the class name) and its
     * "stditems" array into fresh lists; a missing array leaves the list empty. It titles the
     * screen with the class and its homeroom teacher, shows the tabs and the student list, and
     * hides the class list. The header totals become this class's figures, which onCancel later
     * restores.
     */
    private void onClassClick(int position) {
        this.students = new ArrayList<>();
        JSONObject object = classes.get(position);

        String name = object.optString("classname");
        JSONArray tmpStudents = object.optJSONArray("students");
        if (tmpStudents != null) {
            for (int i = 0; i < tmpStudents.length(); i++) {
                try {
                    JSONObject item = tmpStudents.getJSONObject(i);
                    // The student objects are the same instances held inside classes, so the
                    // classname written here stays on them; onSuccess later reads it from
                    // pendingClass.
                    item.put("classname", name);
                    this.students.add(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        this.stdItems = new ArrayList<>();
        JSONArray tmpStdItems = object.optJSONArray("stditems");
        if (tmpStdItems != null) {
            for (int i = 0; i < tmpStdItems.length(); i++) {
                try {
                    JSONObject item = tmpStdItems.getJSONObject(i);
                    this.stdItems.add(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Title format is the class name, then "homeroom teacher" followed by teaname.
        String titleName = String.format("%s 導師%s", name, object.optString("teaname"));
        nameText.setText(titleName);

        recyclerView.setVisibility(View.VISIBLE);
        modelTabLayout.setVisibility(View.VISIBLE);
        basclsLayout.setVisibility(View.GONE);

        searchLayout.setVisibility(View.GONE);
        nameText.setVisibility(View.VISIBLE);
        int actual = object.optInt("actual");
        int expected = object.optInt("expected");
        int nopaper = object.optInt("nopaper");
        int christic = object.optInt("christic");
        int arrearage = expected - actual;
        if (arrearage < 0) {
            arrearage = 0;
        }
        totalText.setText(String.valueOf(expected));
        reductionText.setText(String.valueOf(christic));
        doneText.setText(String.valueOf(actual));
        arrearageText.setText(String.valueOf(arrearage));
        nopaperText.setText(String.valueOf(nopaper));

        // Resets the visible list to tab 0 and moves the fragment's highlight to match.
        // tabFragment must already exist, which init ensures by calling showTabs first.
        onTagSelected(0);
        tabFragment.setSelectedIndex(0);

        // The adapters read the list fields, so they are notified after the fields are replaced.
        studentAdapter.notifyDataSetChanged();
        categoryAdapter.notifyDataSetChanged();
    }

    /**
     * Stores the tapped student for the getBill response, then requests that student's bill by
     * barcode_2. A student without barcode_2 aborts with a RuntimeException wrapping the
     * JSONException.
     */
    private void onStudentClick(int position) {
        JSONObject object = students.get(position);
        AppLog.log(className, "object = " + object);
        pendingClass = object;
        try {
            requestBarcode(object.getString("barcode_2"));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Shows a "processing data" progress dialog, which the getBill success path dismisses, then
     * posts the school number and barcode with the session's base URL and access token. Each call
     * creates a new dialog and replaces the field. Exceptions are only printed.
     */
    public void requestBarcode(final String barcode2) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();
        JSONObject model = new JSONObject();
        try {
            model.put("schno", accountData.getSchno());
            model.put("barcode_2", barcode2);

            new TuitionApi(this).getBill(session.getTargetUrlBase(), model, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the class breakdown of this charge. charge_id is the summary's id as a string, "0"
     * when absent. A class teacher outside type "4" also sends their class id as clsno; the
     * response is handled by showClassList.
     */
    public void requestBillList() {
        JSONObject model = new JSONObject();
        try {
            model.put("charge_id", String.valueOf(dataObject.optInt("id")));
            if (!"4".equals(payeasyType) && AccountRepository.getInstance(this).isClassTeacher() && AccountRepository.getInstance(this).getClassInfo(this) != null) {
                String clsno = accountData.getProClassid();
                model.put("clsno", clsno);
            }
            new TuitionApi(this).getBillListSt(session.getTargetUrlBase(), model, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
