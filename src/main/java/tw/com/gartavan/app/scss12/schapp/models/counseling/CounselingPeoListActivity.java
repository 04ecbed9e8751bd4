/*
 * Lists counseling staff and a per-month summary of who has submitted. On create it requests the
 * staff list and shows it in PeoAdapter, then joins the returned idno values into one
 * comma-separated string and requests their stats. The stats reply becomes one line per month in
 * statText, with three tappable parts that filter the list to people who have submitted, who have
 * not, or everyone. peoList keeps the full list and is shared by onSuccess, the span handlers and
 * PeoAdapter.filterPeo. Tapping a person opens CounselingRecordListActivity with that person's
 * JSON.
 */
package tw.com.gartavan.app.scss12.schapp.models.counseling;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import app.api.CounselingApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class CounselingPeoListActivity extends NetworkStatusActivity implements ActionListener, ApiCallback {

    /**
     * Log tag: the class name after its last dot.
     */
    private final String simpleName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp session;
    private AccountData userInfo;
    private ProgressDialog progressDialog;
    // layout
    private AlleTextView statText;
    private RecyclerView recyclerView;
    private PeoAdapter adapter;
    // peo data
    private JSONArray peoList = new JSONArray();

    /**
     * session and userInfo are set before loadPeoList reads them, and the adapter is attached
     * before the reply calls setData.
     */
    private void init() {
        session = SchoolApp.getInstance();
        userInfo = AccountRepository.getInstance(this).getAccount();
        progressDialog = new ProgressDialog(this);
        bindViews();
        setupToolbar();
        adapter = new PeoAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // init layout data
        loadPeoList();
    }

    private void bindViews() {
        statText = findViewById(R.id.tv_stat);
        recyclerView = findViewById(R.id.recyclerView);
    }

    /**
     * Adds the toolbar fragment, or replaces the one already in modeltopLayout, so only one is
     * shown; exceptions are printed and ignored.
     */
    private void setupToolbar() {
        try {
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Fragment currentFragment = fragmentManager.findFragmentById(R.id.modeltopLayout);
            if (currentFragment == null) {
                fragmentTransaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance("學生輔導工作", 4));
                fragmentTransaction.commit();
            } else {
                fragmentTransaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("學生輔導工作", 4));
                fragmentTransaction.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog is not cancelable; only the confirm button, which has no listener, closes it.
     */
    private void showDialog(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null).show();
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onCancel() {
        // Cancelling from the listener closes this screen.
        finish();
    }

    @Override
    public void onReset2() {

    }

    /**
     * Asks for the staff list using only the user's identity; the reply arrives in onSuccess as
     * "getAdvPeoList".
     */
    protected void loadPeoList() {
        JSONObject para = new JSONObject();
        try {
            para.put("keyword", "getAdvPeoList");
            para.put("idno", userInfo.getIdentity());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CounselingApi api = new CounselingApi(this);
        api.selectCslPeo("getAdvPeoList", session.getTargetUrlBase(), para, session.getAccessToken());
    }

    /**
     * Sends the comma-joined idno string built in onSuccess; the reply arrives as "getAdvPeoStat".
     */
    protected void loadPeoStat(String idnos) {
        JSONObject para = new JSONObject();
        try {
            para.put("keyword", "getAdvPeoStat");
            para.put("idnos", idnos);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CounselingApi api = new CounselingApi(this);
        api.selectCslPeo("getAdvPeoStat", session.getTargetUrlBase(), para, session.getAccessToken());
    }

    /**
     * Drops everything up to the first colon of the error message; with no colon indexOf gives -1,
     * so the whole message is shown.
     */
    @Override
    public void onFailure(final JSONObject errorObj, String apiName) {
        try {
            progressDialog.dismiss();
            String message = errorObj.has("message") ? errorObj.getString("message") : getString(R.string.unkoown_error);
            message = message.substring(message.indexOf(":") + 1);
            showDialog(getString(R.string.error), message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before init binds its views.
        setContentView(R.layout.activity_counseling_peo_list);
        SchoolApp.getInstance().registerActivity(this);

        init();
    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra) {
        AppLog.log(simpleName, "ApiName = " + apiName + ", para = " + para + ", extra = " + extra);
        switch (apiName) {
            case "getAdvPeoList":  // peo人員列表資料
                peoList = para;
                adapter.setData(para);
                // Each id is prefixed with a comma and the leading comma is cut off afterwards,
                // e.g. ids A and B give ",A,B", then "A,B". An empty reply leaves the string
                // empty, so no stats request is sent.
                String idnos = "";
                for (int i = 0; i < para.length(); i++) {
                    String idno = para.optJSONObject(i).optString("idno");
                    idnos = idnos.concat(",").concat(idno);
                }
                if (idnos.length() > 0) {
                    idnos = idnos.substring(1);
                    loadPeoStat(idnos);
                }
                break;
            case "getAdvPeoStat":  // 個案數據
                if (para.length() > 0) {
                    // Each element of the stats reply is one month and becomes one clickable line.
                    SpannableStringBuilder ssb = new SpannableStringBuilder();
                    for (int i = 0; i < para.length(); i++) {
                        JSONObject data = para.optJSONObject(i);
                        String yearMonth = data.optString("year_month");
                        int done = data.optInt("done");
                        int undo = data.optInt("undo");
                        JSONArray doneList = data.optJSONArray("done_list");
                        // A missing done_list is treated as empty, so no one counts as submitted
                        // and the "done" filter shows nobody.
                        if (doneList == null) {
                            doneList = new JSONArray();
                        }
                        // Final so each month's span handlers keep their own set of submitted ids.
                        final List<String> doneIds = new ArrayList<>();
                        for (int j = 0; j < doneList.length(); j++) {
                            JSONObject csl = doneList.optJSONObject(j);
                            String idno = csl.optString("csl_peo_idno");
                            doneIds.add(idno);
                        }
                        // e.g. done 3 and undo 2 give "3人已交", "2人未交" and "共5人"; the total is
                        // computed here as done plus undo.
                        String doneText = String.format("%s人已交", done);
                        String undoText = String.format("%s人未交", undo);
                        String totalText = String.format("共%s人", done + undo);
                        // Appending "01" turns year_month into a full day so DateTools can parse
                        // it and reformat it as yyyy/MM.
                        String monthText = String.format("%s", DateTools.formatPattern(yearMonth + "01", true, "yyyy/MM"));
                        String text = String.format("%s %s/%s/%s", monthText, doneText, undoText, totalText);
                        // Every line after the first starts with a newline so the months stack;
                        // indexOf below still finds each part after it.
                        if (i != 0) {
                            text = "\n".concat(text);
                        }
                        SpannableString doneTextSpan = new SpannableString(text);
                        // Each span covers the first place its part appears in the line, found
                        // with indexOf over the text built above.
                        doneTextSpan.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(@NonNull View view) {
                                adapter.filterPeo(doneIds, true);
                            }
                        }, text.indexOf(doneText), text.indexOf(doneText) + doneText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        doneTextSpan.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(@NonNull View view) {
                                adapter.filterPeo(doneIds, false);
                            }
                        }, text.indexOf(undoText), text.indexOf(undoText) + undoText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        // The total part restores the full peoList, undoing either filter.
                        doneTextSpan.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(@NonNull View view) {
                                adapter.setData(peoList);
                            }
                        }, text.indexOf(totalText), text.indexOf(totalText) + totalText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        ssb.append(doneTextSpan);
                    }
                    // LinkMovementMethod is what makes ClickableSpan taps reach their onClick; the
                    // highlight color shows on the pressed part.
                    statText.setMovementMethod(LinkMovementMethod.getInstance());
                    statText.setHighlightColor(Color.parseColor("#eeeef1"));
                    statText.setText(ssb);
                }
                break;
        }
    }

    /**
     * Shows either the full staff list or a filtered copy built from peoList.
     */
    public class PeoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;
        private JSONArray data = new JSONArray();

        public PeoAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @SuppressLint("NotifyDataSetChanged")
        public void filterPeo(List<String> ids, boolean done) {
            data = new JSONArray();
            for (int i = 0; i < peoList.length(); i++) {
                JSONObject peo = peoList.optJSONObject(i);
                String idno = peo.optString("idno");
                if (ids.contains(idno) && done) {
                    data.put(peo);
                } else if (!ids.contains(idno) && !done) {
                    data.put(peo);
                }
            }
            notifyDataSetChanged();
        }

        @SuppressLint("NotifyDataSetChanged")
        public void setData(JSONArray data) {
            this.data = data;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return data.length();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
            final JSONObject peo = data.optJSONObject(position);
            PeoViewHolder mHolder = (PeoViewHolder) holder;
            // get data
            String teaName = peo.optString("teaname");
            String tel = peo.optString("tel");
            String schName = peo.optString("schname");
            String servDesc = peo.optString("serv_desc");
            String idno = peo.optString("idno");
            mHolder.lineLayout.setVisibility(View.GONE);
            mHolder.countCard.setVisibility(View.GONE);
            mHolder.nameText.setText(String.format("%s %s", teaName, servDesc));
            mHolder.telText.setText(tel);
            mHolder.schoolText.setText(schName);
            // init click listener
            mHolder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(CounselingPeoListActivity.this, CounselingRecordListActivity.class);
                    // The whole person object is passed as a JSON string for the record list
                    // screen.
                    intent.putExtra("peo", peo.toString());
                    startActivity(intent);
                }
            });
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            // attachToRoot is false because RecyclerView attaches the row itself.
            View view = inflater.inflate(R.layout.item_counseling7, viewGroup, false);
            return new PeoViewHolder(view);
        }

        /**
         * Caches the row's views, looked up once when the row is inflated.
         */
        class PeoViewHolder extends RecyclerView.ViewHolder {
            CardView cardView, countCard;
            RoundedImageView photoImage;
            LinearLayout lineLayout;
            AlleTextView nameText, telText, lineText, schoolText, countText;

            PeoViewHolder(@NonNull View itemView) {
                super(itemView);
                cardView = itemView.findViewById(R.id.cardview);
                photoImage = itemView.findViewById(R.id.img_pic);
                nameText = itemView.findViewById(R.id.tv_name);
                telText = itemView.findViewById(R.id.tv_tel);
                lineLayout = itemView.findViewById(R.id.linear_line);
                lineText = itemView.findViewById(R.id.tv_line);
                schoolText = itemView.findViewById(R.id.tv_school);
                countCard = itemView.findViewById(R.id.cardview_count);
                countText = itemView.findViewById(R.id.tv_count);
            }
        }
    }
}
