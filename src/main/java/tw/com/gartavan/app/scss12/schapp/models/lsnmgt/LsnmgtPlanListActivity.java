/*
 * Fetches the weeks of a lesson's teaching plan and returns the one tapped to the caller. onCreate
 * parses "data", sets the title and calls requestWeeks. The reply arrives in onSuccess under
 * "getnieplt_list" and fills WeekAdapter. A tap calls returnWeek, which sets RESULT_OK with
 * "weekno" and finishes. Back or cancel finishes without setting a result, so the caller gets
 * Android's default RESULT_CANCELED.
 */
package tw.com.gartavan.app.scss12.schapp.models.lsnmgt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.ScoreMgtApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * The weeks of a lesson's teaching plan ("data": the lesson, with clsno and subno), fetched as the
 * plan screen fetches them. Tapping a week returns it to LsnmgtPlanDetailActivity as "weekno".
 */
public class LsnmgtPlanListActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
    private final String tag = getClass().getSimpleName();
    private SchoolApp session;
    private AccountData userInfo;
    private ProgressDialog progressDialog;
    /**
     * Stays empty if parsing fails: the title is blank and the request goes out with empty class
     * and subject fields.
     */
    private JSONObject lessonData = new JSONObject();
    private WeekAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.models_lsnmgt_plan_list);
        session = SchoolApp.getInstance();
        userInfo = AccountRepository.getInstance(this).getAccount();
        try {
            // Catching Exception covers both a missing extra (null) and malformed JSON.
            lessonData = new JSONObject(getIntent().getStringExtra("data"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // For example "701" and "Math" give "701 Math"; trim removes the space left by an empty
        // part.
        String title = String.format("%s %s", lessonData.optString("clsname"), lessonData.optString("subname")).trim();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
        }
        ft.commitAllowingStateLoss();

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new WeekAdapter(this);
        recyclerView.setAdapter(adapter);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        requestWeeks();
    }

    protected void requestWeeks() {
        try {
            String clsno = lessonData.optString("clsno");
            JSONObject para = new JSONObject();
            para.put("schno", userInfo.getSchno());
            para.put("method", "getWeeksNieplt");
            para.put("seyear", userInfo.getSeyear());
            para.put("sesem", userInfo.getSesem());
            // "year" is the first character of clsno, so "701" sends "7"; an empty clsno sends ""
            // instead of letting substring throw.
            para.put("year", clsno.isEmpty() ? "" : clsno.substring(0, 1));
            para.put("classid", clsno);
            para.put("subno", lessonData.optString("subno"));
            // The dialog is shown only after all parameters are set, so a JSONException while
            // building them leaves no spinner open.
            progressDialog.show();
            // The request method is "getWeeksNieplt", but the reply is matched in onSuccess as
            // "getnieplt_list".
            new ScoreMgtApi(this).getNiepltList(session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the chosen week number back to the caller under "weekno" and closes this screen.
     */
    private void returnWeek(int weekNo) {
        Intent data = new Intent();
        data.putExtra("weekno", weekNo);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra) throws JSONException {
        AppLog.log(tag, "ApiName = " + apiName + " para = " + para);
        progressDialog.dismiss();
        // Replies under other names are ignored after the dialog is dismissed.
        if (apiName.equals("getnieplt_list")) {
            List<JSONObject> weeks = new ArrayList<>();
            for (int i = 0; i < para.length(); i++) {
                weeks.add(para.getJSONObject(i));
            }
            // An empty reply shows no rows; this screen has no "no data" text.
            adapter.setItems(weeks);
        }
    }

    @Override
    public void onFailure(JSONObject response, String apiName) {
        progressDialog.dismiss();
        // Only the text after the first colon is shown; with no colon the whole message stays.
        String msg = response.has("message") ? response.optString("message") : getString(R.string.unkoown_error);
        new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(msg.substring(msg.indexOf(":") + 1))
                .setPositiveButton(R.string.confirm, null).show();
    }

    @Override
    public void onCancel() {
        // Finishes without setResult, so the caller sees a cancel.
        finish();
    }

    @Override
    public void onConfirm() {
    }

    @Override
    public void onReset2() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private class WeekAdapter extends RecyclerView.Adapter<WeekAdapter.WeekHolder> {
        private final LayoutInflater inflater;
        private List<JSONObject> items = new ArrayList<>();

        WeekAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        void setItems(List<JSONObject> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public WeekHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new WeekHolder(inflater.inflate(R.layout.models_lsnmgt_plan_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(WeekHolder holder, int position) {
            final JSONObject week = items.get(position);
            // The week number comes from "week"; a row without it uses its 1-based position, so
            // the third row becomes 3.
            final int weekNo = week.optInt("week", position + 1);
            holder.weekText.setText(String.format("第%d週", weekNo));
            String sdate = week.optString("sdate");
            String edate = week.optString("edate");
            // When both dates have eight or more characters the row shows "MM/dd~MM/dd"; otherwise
            // it shows the week's "title".
            holder.dateText.setText(sdate.length() >= 8 && edate.length() >= 8
                    ? String.format("%s~%s", DateTools.formatPattern(sdate, true, "MM/dd"), DateTools.formatPattern(edate, true, "MM/dd"))
                    : week.optString("title"));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // weekNo is captured when the row is bound, so the tap returns the number
                    // displayed on it.
                    returnWeek(weekNo);
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        class WeekHolder extends RecyclerView.ViewHolder {
            AlleTextView weekText, dateText;

            WeekHolder(View itemView) {
                super(itemView);
                weekText = itemView.findViewById(R.id.weekText);
                dateText = itemView.findViewById(R.id.dateText);
            }
        }
    }
}
