/*
 * Lists tuition bills and lets a row open its detail screen. onCreate sets the session, and then
 * initialize creates the adapter, binds the views and runs checkAuth. checkAuth picks the visible
 * header from the module's auth value, may close the screen for users who are not class teachers,
 * sets clsNo and sends the bill request. The paperless-status request is sent separately right
 * after. Its two replies can come in either order. "getBillList" replaces records and the
 * counters, while "getNopaper" sets nopaperEnabled and rebinds the rows so each shows or hides its
 * paperless box. Tapping a row passes that row's JSON and the current flag to
 * PayeasyClsDetailActivity.
 */
package tw.com.gartavan.app.scss12.schapp.models.payeasy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import app.api.TuitionApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.ModuleAuthStore;
import app.model.AccountData;
import app.model.BaseClassInfo;
import app.util.DateTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class PayeasyClsListActivity extends NetworkStatusActivity implements ApiCallback, ActionListener{
    /**
     * The simple class name: "a.b.PayeasyClsListActivity" becomes "PayeasyClsListActivity".
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * showBillList assigns a new list here. The adapter reaches it through the outer instance on
     * each call, so it always sees the latest list.
     */
    private List<JSONObject> records = new ArrayList<>();

    /**
     * Stays "" unless a "sch" role user has class info. It is sent as "clsno" only for class
     * teachers.
     */
    private String clsNo = "";

    private SchoolApp session;
    private AccountData userInfo;

    private RecyclerView recyclerView;
    private LinearLayout countLayout, nopaperLayout, searchLayout, searchBtn;
    private AlleTextView noDataText, nameText, appCountText, nopaperCountText;
    private EditText searchText;

    PayeasyAdapter adapter;
    private BaseClassInfo classInfo;

    /**
     * Stays false until the "getNopaper" reply arrives. A row tapped earlier passes false to the
     * detail screen.
     */
    boolean nopaperEnabled = false;

    /**
     * bindViews must run before checkAuth, which sets the visibility and text of bound views.
     * requestNopaperStatus is still sent after checkAuth has shown its closing dialog.
     */
    private void initialize() {
        adapter = new PayeasyAdapter(this);
        userInfo = AccountRepository.getInstance(this).getAccount();
        showTopBar("學雜費繳費");

        bindViews();


        checkAuth();
        requestNopaperStatus();
    }

    /**
     * The position comes from getAdapterPosition; the click handler skips the NO_POSITION (-1) it
     * gives while the list is changing.
     */
    private void startDetail(int position) {
        // Reads from whichever list records holds at tap time and passes the row to the detail
        // screen as a JSON string.
        JSONObject itemData = records.get(position);
        Intent intent = new Intent(this, PayeasyClsDetailActivity.class);
        intent.putExtra("data", itemData.toString());
        intent.putExtra("is_sch_enable_nopaper", nopaperEnabled);
        startActivity(intent);
    }

    private void checkAuth() {
        // The "prog_name_en" extra serves as the key for looking up this module's auth value.
        String question_id = getIntent().getStringExtra("prog_name_en");
        //權限
        String auth = ModuleAuthStore.getInstance(this).getAuth(question_id);
        AppLog.d(tag, "auth = "+auth);
        switch (auth) {
            // Auth "4" hides the teacher name line and skips the class-teacher check.
            case "4":
                nameText.setVisibility(View.GONE);
                searchLayout.setVisibility(View.VISIBLE);
                break;
            // "1" and every other value go through the class-teacher check.
            case "1":
            default:
                // A user who is not a class teacher gets a dialog that cannot be cancelled and
                // whose button finishes the activity. The return also skips the bill request.
                if ( ! AccountRepository.getInstance(this).isClassTeacher()) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.notice)
                            .setCancelable(false)
                            .setMessage("本功能開放對象：「學費代收」之管理權、班級導師、家長，謝謝")
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    finish();
                                }
                            })
                            .show();
                    return;
                }
                String className = "";
                // Only the "sch" role loads class info; for other roles clsNo and className stay
                // "".
                if(userInfo.getRole().equals("sch")){
                    classInfo = AccountRepository.getInstance(this).getClassInfo(this);
                    if (classInfo != null) {
                        clsNo = classInfo.getClassId();
                        className = classInfo.getClassName();
                    }
                }
                // For example, class "三年一班", position "導師" and name "N" give "三年一班 導師N". With no
                // class info, the line starts with a space.
                nameText.setText(String.format("%s %s%s", className, userInfo.getPosname(), userInfo.getName()));
                nameText.setVisibility(View.VISIBLE);
                searchLayout.setVisibility(View.GONE);
                break;
        }
        searchLayout.setVisibility(View.GONE);
        // Reached for auth "4" and for class teachers, so those are the only cases that request
        // bills.
        requestBillList();
    }

    private void bindViews() {
        noDataText = findViewById(R.id.noData);
        nameText = findViewById(R.id.nameText);
        recyclerView = findViewById(R.id.recyclerView);
        countLayout = findViewById(R.id.countLayout);
        appCountText = findViewById(R.id.appCountText);
        nopaperCountText = findViewById(R.id.nopaperCountText);
        nopaperLayout = findViewById(R.id.nopaperLayout);

        searchLayout = findViewById(R.id.searchLayout);
        searchBtn = findViewById(R.id.searchBtn);
        searchText = findViewById(R.id.searchText);
    }

    private void showBillList(JSONArray array, JSONObject extra) throws JSONException {
        // A fresh list replaces the old one, so the rows of the earlier reply are dropped.
        records = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject tmpJson = array.getJSONObject(i);
            records.add(tmpJson);
        }
        // The layout manager and adapter are attached again on each reply, which makes the list
        // rebind against the new records.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        if (records.size() < 1) {
            noDataText.setVisibility(View.VISIBLE);
        } else {
            noDataText.setVisibility(View.GONE);
        }

        // optInt gives 0 for a missing key. A count of 12 is shown as "12人".
        int appCount = extra.optInt("app");
        int nopaperCount = extra.optInt("nopaper");
        String appStr =String.format("%d人", appCount);
        String nopaperStr =String.format("%d人", nopaperCount);

        appCountText.setText(appStr);
        nopaperCountText.setText(nopaperStr);
    }

    private void showTopBar(String title){
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            // Follows the same add-or-replace pattern as the other screens, so a second call swaps
            // the toolbar instead of stacking one.
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onConfirm() {
    }

    @Override
    public void onReset2() {
        // Here the reset action simply closes the screen, just like cancel.
        onCancel();
    }

    public void requestBillList() {
        JSONObject jsonObject = new JSONObject();
        try {
            // The school number gets an "s" prefix: "123456" becomes "s123456".
            jsonObject.put("dbschema", "s".concat(userInfo.getSchno()));
            // clsno is added only for class teachers and may be "" when no class info was found.
            if(AccountRepository.getInstance(this).isClassTeacher())
            {
                jsonObject.put("clsno", clsNo);
            }
            TuitionApi tuitionApi = new TuitionApi((this));
            tuitionApi.getBillList(session.getTargetUrlBase(),
                    jsonObject, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestNopaperStatus() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("schno", userInfo.getSchno());
            TuitionApi tuitionApi = new TuitionApi((this));
            tuitionApi.getNopaper(session.getTargetUrlBase(),
                    jsonObject, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(JSONObject errPara, String api) {
        AppLog.d(tag, "ApiName = "+api+" para = "+errPara);

        try {
            String message;
            if (errPara.has("message")) {
                message = errPara.getString("message");
            } else {
                message = getString(R.string.unkoown_error);
            }
            // Keeps only the text after the first colon. A message without a colon stays whole,
            // because indexOf -1 plus 1 is 0.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = SchoolApp.getInstance();
        session.registerActivity(this);
        setContentView(R.layout.models_payeasy_cls_list);

        initialize();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSuccess(JSONArray para, String api, JSONObject extra) throws JSONException {
        AppLog.d(tag, "ApiName = "+api+" para = "+para);
        switch (api) {
        case "getBillList":
            showBillList(para, extra);
            break;
        case "getNopaper":
            // optBoolean gives false when the key is missing. The refresh makes bound rows update
            // their paperless box.
            nopaperEnabled = extra.optBoolean("is_sch_enable_nopaper");
            adapter.notifyDataSetChanged();
            break;
        }
    }

    /**
     * Reads the outer records and nopaperEnabled each time a row is bound, so changes to either
     * appear on the next notify.
     */
    public class PayeasyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final Context context;
        private final LayoutInflater inflater;
        private final DecimalFormat moneyFormat = new DecimalFormat("###,###,###");
        public PayeasyAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return records.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            JSONObject itemData = records.get(position);
            PayeasyViewHolder payeasyViewHolder = (PayeasyViewHolder) holder;
            String title = itemData.optString("name");
            String date1 = itemData.optString("sdate");
            String date2 = itemData.optString("edate");
            int cost =  itemData.optInt("expected");
            int done =  itemData.optInt("actual");
            int nopaper =  itemData.optInt("nopaper");
            int christic =  itemData.optInt("christic");
            // The outstanding amount is expected minus actual, floored at 0. For example, 5000
            // expected and 6000 paid give -1000, which is shown as 0.
            int rest =  cost - done;

            rest = (rest < 0) ? 0 : rest;

            // Stays 0 if parsing fails, and that hides the warning.
            int diffDays = 0;
            try {
                String nowDate = DateTools.currentTimestamp(8);
                // Counts days from now to the raw end date. Only a positive result shows the
                // warning, for example 5 gives "剩餘5天".
                diffDays = DateTools.daysBetween(nowDate, date2);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if(diffDays>0)
            {
                payeasyViewHolder.warnText.setText(String.format("剩餘%d天", diffDays));
                payeasyViewHolder.warnText.setVisibility(View.VISIBLE);
            }
            else
            {
                payeasyViewHolder.warnText.setVisibility(View.GONE);
            }

            // Reformatting happens after the day count, which needs the raw edate.
            date1 = DateTools.formatWithPattern(date1,false,"7");
            date2 = DateTools.formatWithPattern(date2,false,"7");
            payeasyViewHolder.titleText.setText(title);
            payeasyViewHolder.dateText.setText(String.format("%s~%s",date1,date2));

            // Amounts are shown as plain integers, and a missing key shows as 0.
            payeasyViewHolder.totalText.setText(String.valueOf(cost));
            payeasyViewHolder.reductionText.setText(String.valueOf(christic));
            payeasyViewHolder.doneText.setText(String.valueOf(done));
            payeasyViewHolder.arrearageText.setText(String.valueOf(rest));
            payeasyViewHolder.nopaperText.setText(String.valueOf(nopaper));

            // Both branches are needed, because recycled holders keep the visibility set by their
            // previous binding.
            if(nopaperEnabled){
                payeasyViewHolder.nopaperFlex.setVisibility(View.VISIBLE);
            }
            else {
                payeasyViewHolder.nopaperFlex.setVisibility(View.GONE);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.models_payeasy_cls_list_item, parent, false);
            return new PayeasyViewHolder(itemView);
        }


        class PayeasyViewHolder extends RecyclerView.ViewHolder {

            RelativeLayout itemLayout;
            AlleTextView titleText, dateText, warnText, totalText, reductionText, doneText, arrearageText, nopaperText;
            FlexboxLayout nopaperFlex;


            PayeasyViewHolder(View itemView) {
                super(itemView);
                itemLayout = itemView.findViewById(R.id.layout);
                titleText = itemView.findViewById(R.id.titleText);
                dateText = itemView.findViewById(R.id.dateText);
                warnText = itemView.findViewById(R.id.warnText);
                totalText = itemView.findViewById(R.id.totalText);
                reductionText = itemView.findViewById(R.id.reductionText);
                doneText = itemView.findViewById(R.id.doneText);
                arrearageText = itemView.findViewById(R.id.arrearageText);
                nopaperText = itemView.findViewById(R.id.nopaperText);
                nopaperFlex = itemView.findViewById(R.id.nopaperLayout);

                // getAdapterPosition is read when the click happens, so the row that opens matches
                // the current list and not the position at bind time.
                itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = getAdapterPosition();
                        if (pos != RecyclerView.NO_POSITION) {
                            startDetail(pos);
                        }
                    }
                });
            }
        }
    }
}
