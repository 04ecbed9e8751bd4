/*
 * Lists a lesson's parent announcements and opens either one of them or the editor for a new one.
 * onCreate parses "lsn", picks the toolbar mode and builds the adapter. onResume calls
 * loadAnnpushList each time the screen shows. Its reply fills the adapter and stores its extra
 * object in extraData, which sendToGroups reads when onConfirm opens the editor, so a new
 * announcement's audience comes from the latest list reply. Rows are drawn by AnnpushAdapter,
 * which turns status codes into labels through statusName.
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

import app.api.HomeBookApi;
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
import tw.com.gartavan.app.scss12.schapp.models.annpush.AnnpushDetailActivity;
import tw.com.gartavan.app.scss12.schapp.models.annpush.AnnpushEditActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Parent announcements of a lesson or club ("家長公告推播", message library "02"): the ones this
 * teacher sent for the lesson in "lsn" (from a push message: every one, "lsn" then carries teaid 0).
 * A row opens the announcement as a club send; the lesson's teacher writes a new one for review.
 */
public class LsnmgtAnnpushListActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
    private final String tag = getClass().getSimpleName();
    private SchoolApp session;
    private AccountData accountData;
    private ProgressDialog progressDialog;
    private AlleTextView noDataText;
    private AnnpushAdapter adapter;
    /**
     * Stays empty when "lsn" is missing or invalid: teaid then reads 0, which picks toolbar mode
     * 4, sends the signed-in user's id, and leaves out clsno and subno.
     */
    private JSONObject lesson = new JSONObject();
    /**
     * The extra object of the latest successful list reply; until the first one arrives it is
     * empty and sendToGroups falls back to the lesson's class.
     */
    private JSONObject extraData = new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.models_lsnmgt_annpush_club_list);
        session = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        try {
            String lsn = getIntent().getStringExtra("lsn");
            if (lsn != null) lesson = new JSONObject(lsn);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Only the lesson's own teacher may write one; a push message names no lesson.
        int toolbarMode = lesson.optInt("teaid") != 0 && accountData.getRole().equals("sch") ? 11 : 4;
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance("家長公告推播", toolbarMode));
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("家長公告推播", toolbarMode));
        }
        ft.commitAllowingStateLoss();

        noDataText = findViewById(R.id.nodata);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new AnnpushAdapter(this);
        recyclerView.setAdapter(adapter);
        // One dialog serves every load: loadAnnpushList shows it and both onSuccess and onFailure
        // dismiss it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sent or reviewed announcements change state elsewhere; the list is read again.
        loadAnnpushList();
    }

    protected void loadAnnpushList() {
        progressDialog.show();
        try {
            JSONObject post = new JSONObject();
            post.put("method", "getAnnpushList");
            post.put("type", "clubSend");
            post.put("msglib", "02");
            int teaid = lesson.optInt("teaid");
            // A lesson without a teaid sends the signed-in user's id instead, so a userid of
            // "1234" is sent as 1234.
            post.put("teaid", teaid != 0 ? teaid : Integer.parseInt(accountData.getUserid()));
            // Class and subject filters are sent only when the lesson carries them, so a lesson
            // from a push message is filtered by teacher alone.
            if (lesson.has("clsno")) post.put("clsno", lesson.optString("clsno"));
            if (lesson.has("subno")) post.put("subno", lesson.optString("subno"));
            // The reply arrives in onSuccess under "getHomeBook".
            new HomeBookApi(this).getHomeBook(session.getTargetUrlBase(), post, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The audience of a new club announcement: the groups the server offers with the list, else
     * the lesson's class.
     */
    private JSONArray sendToGroups() throws JSONException {
        // A non-empty "sendto_group" array from the last reply is returned as it stands.
        JSONArray groups = extraData.optJSONArray("sendto_group");
        if (groups != null && groups.length() > 0) return groups;
        JSONArray own = new JSONArray();
        // Otherwise a single entry {"key": clsno, "value": clsname} is built; missing fields
        // become empty strings.
        own.put(new JSONObject().put("key", lesson.optString("clsno")).put("value", lesson.optString("clsname")));
        return own;
    }

    @Override
    public void onSuccess(JSONArray response, String method, JSONObject extra) throws JSONException {
        AppLog.verbose(tag, "ApiName = " + method + " para = " + response);
        progressDialog.dismiss();
        // Other method names are ignored, though the dialog has already been dismissed.
        if (method.equals("getHomeBook")) {
            // Replaced on every reload, so onConfirm always uses the most recent reply's groups.
            extraData = extra;
            List<JSONObject> items = new ArrayList<>();
            // A row that is not a JSON object makes getJSONObject throw, and the JSONException
            // leaves onSuccess.
            for (int i = 0; i < response.length(); i++) items.add(response.getJSONObject(i));
            adapter.setItems(items);
            // The "no data" text shows only when the reply has zero rows.
            noDataText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onFailure(JSONObject error, String method) {
        progressDialog.dismiss();
        String msg = error.has("message") ? error.optString("message") : getString(R.string.unkoown_error);
        // As in the other screens, only the text after the first colon of the message is shown.
        new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(msg.substring(msg.indexOf(":") + 1))
                .setPositiveButton(R.string.confirm, null).show();
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onConfirm() {
        // Opens the editor for a new club announcement; when the editor closes, onResume reloads
        // the list, so the new entry appears.
        try {
            Intent intent = new Intent(this, AnnpushEditActivity.class);
            intent.putExtra("isNew", true);
            intent.putExtra("isClub", true);
            intent.putExtra("sendto_group", sendToGroups().toString());
            startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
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

    /**
     * Maps the server's status code to its label; a missing or unknown code yields "", leaving the
     * status blank.
     */
    private static String statusName(String status) {
        switch (status) {
            case "1":
                return "已發送";
            case "2":
                return "待審核";
            case "3":
                return "退回";
            case "0":
                return "已下架";
            default:
                return "";
        }
    }

    private class AnnpushAdapter extends RecyclerView.Adapter<AnnpushAdapter.ItemHolder> {
        private final LayoutInflater inflater;
        private List<JSONObject> items = new ArrayList<>();

        AnnpushAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Keeps the given list itself, not a copy, and redraws every row.
         */
        void setItems(List<JSONObject> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemHolder(inflater.inflate(R.layout.models_lsnmgt_annpush_club_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            final JSONObject item = items.get(position);
            String title = item.optString("title");
            // An empty title falls back to the content text.
            holder.titleText.setText(title.isEmpty() ? item.optString("content") : title);
            String date = item.optString("date");
            // Dates of eight or more characters go through DateTools.formatPattern into
            // yyyy/MM/dd; shorter ones, such as "", are shown unchanged.
            holder.dateText.setText(date.length() >= 8 ? DateTools.formatPattern(date, true, "yyyy/MM/dd") : date);
            holder.statusText.setText(statusName(item.optString("status")));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Guards against a double tap opening the detail twice.
                    if (session.isRapidClick()) return;
                    Intent intent = new Intent(LsnmgtAnnpushListActivity.this, AnnpushDetailActivity.class);
                    // A row without an "id" passes 0, since optInt defaults to 0.
                    intent.putExtra("id", item.optInt("id"));
                    // Same type as the list request, so the detail screen treats it as a club
                    // send.
                    intent.putExtra("type", "clubSend");
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        class ItemHolder extends RecyclerView.ViewHolder {
            AlleTextView titleText, dateText, statusText;

            ItemHolder(View itemView) {
                super(itemView);
                titleText = itemView.findViewById(R.id.titleText);
                dateText = itemView.findViewById(R.id.dateText);
                statusText = itemView.findViewById(R.id.statusText);
            }
        }
    }
}
