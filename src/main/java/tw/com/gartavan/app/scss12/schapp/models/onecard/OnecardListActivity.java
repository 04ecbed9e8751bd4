/*
 * Shows one month of card spending for the account's student. onCreate sets the session, and then
 * initialize builds the top bar and date bar, binds the views and sends the card-charge request
 * for the month held in date. The reply comes back through onSuccess under "getipass".
 * showCardData then fills the balance and summary lines and refills records, which the inner
 * adapter reads directly. A date picked in the date bar arrives through onKeyInput, which stores
 * it and requests again, so date is the state shared between the bar and the request.
 */
package tw.com.gartavan.app.scss12.schapp.models.onecard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.api.CardChargeApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.DateBarFragment2;
import app.core.KeyInputListener;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.StudentStore;
import app.model.AccountData;
import app.model.StudentInfo;
import app.util.DateTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class OnecardListActivity extends NetworkStatusActivity
        implements ApiCallback, ActionListener, KeyInputListener {

    /**
     * Holds the month text sent as "sdate" and handed to the date bar. It starts from
     * DateTools.currentTimestamp(6) and is later replaced with whatever text onKeyInput receives.
     */
    private String date = DateTools.currentTimestamp(6);

    private SchoolApp session;
    private AccountData userInfo;
    /**
     * This list is final and holds the rows of the latest reply. The adapter reads it directly, so
     * it must be changed on the UI thread and followed by a notify call.
     */
    private final ArrayList<JSONObject> records = new ArrayList<>();
    /**
     * Created in initialize before bindViews runs, because bindViews attaches it to the
     * RecyclerView.
     */
    private OnecardAdapter adapter;

    private RecyclerView recyclerView;
    private LinearLayout onecardLayout;
    private AlleTextView balanceText;
    private AlleTextView totalText;
    private AlleTextView noDataText;


    /**
     * The order matters: the adapter must exist before bindViews sets it on the list, and the
     * views must be bound before requestCardData, whose reply writes into them.
     */
    private void initialize() {
        userInfo = AccountRepository.getInstance(this).getAccount();
        adapter = new OnecardAdapter(this);

        showTopBar("數位學生證(一卡通)");
        showDateBar();
        bindViews();
        setupHooks();
        requestCardData();
    }

    private void bindViews() {
        noDataText = findViewById(R.id.nodata);
        recyclerView = findViewById(R.id.listRecycle);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        onecardLayout = findViewById(R.id.onecardLayout);
        balanceText = findViewById(R.id.onecardText);
        totalText = findViewById(R.id.onecardTotalText);
    }

    /**
     * The rows of this response replace the earlier ones, such as those of the month shown before
     * a date change.
     */
    private void showCardData(JSONArray array, JSONObject extra) throws JSONException {
        // optInt gives 0 when "balance" is missing or not a number, so a reply without it shows
        // "0".
        int balance = extra.optInt("balance");
        balanceText.setText(String.valueOf(balance));
        StudentStore studentStore = StudentStore.getInstance(this);
        // The summary line is only rewritten when the student is found; otherwise totalText keeps
        // its earlier text, such as that of the previous month.
        StudentInfo studentInfo = studentStore.findByIdText(userInfo.getParStdid());
        if (studentInfo != null) {
            // %,d groups digits by the default locale. For example, name "A", 3 records and 1250
            // spent give "A本月共有3筆消費，總金額1,250元" where the separator is a comma.
            String template = "%s本月共有%d筆消費，總金額%,d元";
            String totalTextString = String.format(
                    template,
                    studentInfo.getName(),
                    extra.optInt("total_count"),
                    extra.optInt("total_spent")
            );
            totalText.setText(totalTextString);
        }

        // Clearing first makes the new rows replace the old ones instead of adding to them.
        records.clear();
        for (int i = 0; i < array.length(); i++) {
            JSONObject record = array.getJSONObject(i);
            records.add(record);
        }

        // The "no data" view shows when this response has no rows.
        if (records.size() < 1) {
            noDataText.setVisibility(View.VISIBLE);
        } else {
            noDataText.setVisibility(View.GONE);
        }
        // A full refresh is used because both the number of rows and their contents may have
        // changed.
        adapter.notifyDataSetChanged();
    }

    private void setupHooks() {

    }

    /**
     * Replacing a fragment that is already in the container keeps repeated calls from stacking
     * bars. commitAllowingStateLoss lets the commit go through even after state is saved, but the
     * change may then be lost on restore.
     */
    private void showDateBar() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeldatebarLayout) == null) {
            DateBarFragment2 dateBarFragment2 = new DateBarFragment2(this, date, "2", "份交易明細");
            ft.add(R.id.modeldatebarLayout, dateBarFragment2);
            ft.commitAllowingStateLoss();
        } else {
            DateBarFragment2 dateBarFragment2 = new DateBarFragment2(this, date, "2", "份交易明細");
            ft.replace(R.id.modeldatebarLayout, dateBarFragment2);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Follows the same add-or-replace pattern as showDateBar, so calling it again swaps the
     * toolbar instead of adding a second one.
     */
    private void showTopBar(String title){
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 191));
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 191));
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

    /**
     * Every choice opens the same web page through ACTION_VIEW and then closes the dialog; the
     * chosen index is not used. The -1 passed in means no item starts checked.
     */
    @Override
    public void onReset2() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String[] items = {"停卡", "補發"};
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://card-portal.example/web-card_fill/"));
                startActivity(intent);
                dialog.dismiss();
            }
        })
                .setNeutralButton("關閉", null)
                .show();
    }

    /**
     * The request carries the month kept in the date field, which onKeyInput updates.
     */
    protected void requestCardData() {
        // Any exception here, from a JSON put or from reading the session, is printed and
        // swallowed, so neither a request nor an error dialog follows.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sdate", date);
            jsonObject.put("3date", "123");
            CardChargeApi cardChargeApi = new CardChargeApi(this);
            // The activity itself is handed to CardChargeApi, and the reply is handled in
            // onSuccess under the name "getipass".
            cardChargeApi.getIpass(
                    session.getTargetUrlBase(),
                    jsonObject, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(JSONObject errPara, String api) {
        try {
            String message;
            if (errPara.has("message")) {
                message = errPara.getString("message");
            } else {
                message = getString(R.string.unkoown_error);
            }
            // Keeps only the text after the first colon, so "E01:no card" becomes "no card".
            // Without a colon, indexOf gives -1, and -1 + 1 = 0 keeps the whole message.
            message = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();

        } catch (Exception e) {
            // A JSONException from getString lands here, and no dialog is shown.
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // session must be set before initialize(), as requestCardData reads its base URL and token.
        session = SchoolApp.getInstance();
        session.registerActivity(this);
        setContentView(R.layout.models_onecard_list);

        initialize();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Requiring repeat count 0 makes a held back key finish the activity once; returning true
        // consumes the event.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onKeyInput(String key) {
        // The text from the date bar replaces the month as it is, with no checking, before the
        // request is sent again.
        date = key;
        requestCardData();
    }

    @Override
    public void onSuccess(JSONArray para, String api, JSONObject extra) throws JSONException {
        AppLog.d(OnecardListActivity.class.getSimpleName(), "ApiName = "+api+" \npara = "+para+" \nextra = "+extra);
        // Replies under any other API name are only logged.
        switch (api) {
            case "getipass":
                showCardData(para, extra);
                break;
        }
    }

    /**
     * An inner (non-static) class, so getItemCount and onBindViewHolder read the outer records
     * list directly.
     */
    class OnecardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final Context context;
        private final LayoutInflater inflater;

        public OnecardAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return records.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            OnecardViewHolder onecardViewHolder = (OnecardViewHolder) holder;
            // position is below records.size(), since getItemCount reports that size.
            JSONObject itme = records.get(position);
            // optString gives "" for a missing key, so such a field shows as blank.
            onecardViewHolder.placeText.setText(itme.optString("place"));
            onecardViewHolder.timeText.setText(itme.optString("time"));
            onecardViewHolder.costText.setText(itme.optString("cost"));
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.models_onecard_list_item, parent, false);
            return new OnecardViewHolder(itemView);
        }

        class OnecardViewHolder extends RecyclerView.ViewHolder {

            AlleTextView placeText;
            AlleTextView timeText;
            AlleTextView costText;

            OnecardViewHolder(View itemView) {
                super(itemView);
                placeText = itemView.findViewById(R.id.placeText);
                timeText = itemView.findViewById(R.id.timeText);
                costText = itemView.findViewById(R.id.costText);
            }
        }
    }
}
