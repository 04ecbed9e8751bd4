/*
 * Lists the requests waiting for the current signer and sends one approval or rejection at a time.
 * The "type" extra picks the list title, the list request's type and, in submitReview, which
 * LeaveAgentApi endpoint records the sign-off. loadPendingList fetches "getApproveList", and
 * showRequestList puts a header row with the count first and installs a new RequestAdapter. A
 * row's approve or reject button opens showConfirmDialog, whose confirm calls submitReview.
 * actionType remembers the chosen result so that onSuccess can pick its toast under "setApprove".
 * The list is then reloaded whether or not the sign-off succeeded.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.LeaveAgentApi;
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
 * Pending overtime and duty requests of the staff-attendance module, one list per "type" extra:
 * "comp" (overtime for compensatory leave), "comp2" (its second sign-off) and "duty" (on-duty
 * days). Each row is approved or sent back; the list is then fetched again.
 */
public class NewLeaveAgentCompApprove extends NetworkStatusActivity implements ApiCallback, ActionListener {
    /**
     * Used as the AppLog tag in onSuccess.
     */
    private final String simpleName = getClass().getSimpleName();
    private SchoolApp session;
    private AccountData userInfo;
    private ProgressDialog progressDialog;
    private RecyclerView recyclerView;
    /**
     * "comp" is used when the extra is missing. Any other unknown value takes the default branches
     * for the title and the endpoint, but is still sent as is in the list request.
     */
    private String type = "comp";
    /**
     * Set by submitReview and read by onSuccess to choose the toast. It is empty until the first
     * sign-off.
     */
    private String actionType = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.activity_leave_agent_comp_approve);
        session = SchoolApp.getInstance();
        userInfo = AccountRepository.getInstance(this).getAccount();
        String extraType = getIntent().getStringExtra("type");
        if (extraType != null) {
            type = extraType;
        }
        progressDialog = new ProgressDialog(this);
        // The dialog is set up before loadPendingList, which shows it.
        progressDialog.setMessage(getString(R.string.loading));

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        setupTitleFragment();
        bindAccountHeader();
        loadPendingList();
    }

    /**
     * Used for both the header row and the approve dialog's title. "comp" and any unknown type get
     * the default title.
     */
    private String listTitle() {
        switch (type) {
            case "comp2":
                return "加班補休單複核";
            case "duty":
                return "值日簽核";
            default:
                return "加班補休單簽核";
        }
    }

    private void bindAccountHeader() {
        RoundedImageView accountImage = findViewById(R.id.accountImg);
        AlleTextView positionText = findViewById(R.id.positionText);
        AlleTextView nameText = findViewById(R.id.nameText);
        // Null fields are shown as empty text, not passed to setText as null.
        positionText.setText(userInfo.getPosname() == null ? "" : userInfo.getPosname());
        nameText.setText(userInfo.getName() == null ? "" : userInfo.getName());
        String pic = userInfo.getPic();
        // The picture path is appended to the target URL base. It is loaded only when non-empty,
        // and the default icon is used if loading fails.
        if (pic != null && !pic.isEmpty()) {
            Glide.with(this).load(session.getTargetUrlBase() + pic).error(R.drawable.icon_account_default).into(accountImage);
        }
    }

    private void setupTitleFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment f = fm.findFragmentById(R.id.modeltopLayout);
        // The toolbar title is the same for every type. Only the header row shows the
        // type-specific title.
        String title = getString(R.string.leave_agent_title);
        if (f == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
        }
        ft.commitAllowingStateLoss();
    }

    /**
     * Only requests still waiting ("status" "0") for this signer are listed.
     */
    protected void loadPendingList() {
        // The response comes back asynchronously as "getApproveList". The same method is called
        // after every sign-off to refresh the list.
        progressDialog.show();
        try {
            JSONObject body = new JSONObject();
            body.put("type", type);
            body.put("status", "0");
            body.put("teaid", userInfo.getUserid());
            body.put("posid", userInfo.getPosid());
            body.put("angular", "1");
            new LeaveAgentApi(this).selectReqovertimeApproveList("getApproveList", session.getTargetUrlBase(), body, session.getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * result "1" approves and "2" sends the request back. Overtime groups are signed through the
     * group endpoints (first or second sign-off), duty days through the common approve result.
     */
    protected void submitReview(String result, JSONObject request, String memo) {
        progressDialog.show();
        // Saved before the request goes out, so the toast in onSuccess matches what was sent.
        actionType = result;
        try {
            JSONObject body = new JSONObject();
            body.put("id", request.opt("id"));
            // A row's "group_uuid" wins over its own "uuid". For example, a row with both "g1" and
            // "u1" sends "g1".
            body.put("uuid", request.has("group_uuid") ? request.optString("group_uuid") : request.optString("uuid"));
            // The id is sent again as a string. A missing or non-numeric id gives optInt 0, so "0"
            // is sent.
            body.put("doc_id", String.valueOf(request.optInt("id")));
            body.put("order", request.optString("order"));
            body.put("result", result);
            body.put("signer_id", userInfo.getUserid());
            body.put("posid", userInfo.getPosid());
            // Approval always uses the fixed approve text, since the note field is hidden for it.
            // A rejection with an empty note gets the fixed return text. Otherwise the note is
            // wrapped after the signer's name, so a note "missing file" becomes the name followed
            // by :「missing file」.
            if (result.equals("1")) {
                body.put("memo", String.format("%s:「核准」", userInfo.getName()));
            } else if (memo.isEmpty()) {
                body.put("memo", String.format("%s:「退回」", userInfo.getName()));
            } else {
                body.put("memo", String.format("%s:「%s」", userInfo.getName(), memo));
            }
            body.put("angular", "1");
            LeaveAgentApi api = new LeaveAgentApi(this);
            // All three endpoints report back under "setApprove", so onSuccess handles them the
            // same way.
            switch (type) {
                case "comp2":
                    api.updateApproveResultGroup2("setApprove", session.getTargetUrlBase(), body, session.getAccessToken());
                    break;
                case "duty":
                    // Only duty sign-offs add "type" to the body.
                    body.put("type", "duty");
                    api.updateApproveResult("setApprove", session.getTargetUrlBase(), body, session.getAccessToken());
                    break;
                default:
                    api.updateApproveResultGroup("setApprove", session.getTargetUrlBase(), body, session.getAccessToken());
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showConfirmDialog(final JSONObject request, final String action) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.activity_new_leave_agent_approve_dialog, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).setCancelable(true).setView(dialogView).create();
        ImageView approveImg = dialogView.findViewById(R.id.approveImg);
        AlleTextView titleText = dialogView.findViewById(R.id.titleText);
        final EditText memoEdit = dialogView.findViewById(R.id.memoEdit);
        AlleTextView contentText = dialogView.findViewById(R.id.contentText);
        AlleTextView confirmText = dialogView.findViewById(R.id.confirmText);
        // "req_teaname" is preferred, with "teaname" as the fallback.
        String name = request.optString("req_teaname", request.optString("teaname"));
        // Any action other than "approve" is shown, and sent, as a rejection.
        if (action.equals("approve")) {
            approveImg.setImageResource(R.drawable.icon_approve);
            titleText.setText(String.format("%s %s", name, listTitle()));
            memoEdit.setVisibility(View.GONE);
            contentText.setText("是否要核准此申請");
            contentText.setVisibility(View.VISIBLE);
            confirmText.setText("確認核准");
            confirmText.setTextColor(Color.parseColor("#2196f3"));
        } else {
            approveImg.setImageResource(R.drawable.icon_not_approve);
            titleText.setText(String.format("%s 退回", name));
            memoEdit.setVisibility(View.VISIBLE);
            contentText.setVisibility(View.GONE);
            confirmText.setText("確認退回");
            confirmText.setTextColor(Color.parseColor("#ff5252"));
        }
        // Cancel only closes the dialog. Nothing is sent.
        dialogView.findViewById(R.id.cancelLinear).setOnClickListener(v -> dialog.dismiss());
        dialogView.findViewById(R.id.confirmLinear).setOnClickListener(v -> {
            // The note is trimmed, so a note of spaces only counts as empty in submitReview.
            submitReview(action.equals("approve") ? "1" : "2", request, memoEdit.getText().toString().trim());
            dialog.dismiss();
        });
        dialog.show();
    }

    private void showRequestList(JSONArray data) throws JSONException {
        // The header always sits at position 0, and data element i at position i + 1. For example,
        // three requests give a list of four rows with total 3.
        List<JSONObject> list = new ArrayList<>();
        JSONObject header = new JSONObject();
        header.put("header", 1);
        header.put("total", data.length());
        list.add(header);
        for (int i = 0; i < data.length(); i++) {
            list.add(data.getJSONObject(i));
        }
        // A new adapter is installed on every load, replacing the previous rows as a whole.
        recyclerView.setAdapter(new RequestAdapter(this, list));
    }

    @Override
    public void onSuccess(JSONArray response, String apiName, JSONObject extra) throws JSONException {
        AppLog.debug(simpleName, "ApiName = " + apiName + " para = " + response + " extra = " + extra);
        // The dialog is dismissed first, so an exception while building the list does not leave it
        // showing.
        progressDialog.dismiss();
        switch (apiName) {
            case "getApproveList":
                showRequestList(response);
                break;
            case "setApprove":
                JSONObject result = response.optJSONObject(0);
                // A positive "value" in the first element counts as success, and actionType "1"
                // picks the pass toast over the return toast.
                if (result != null && result.optInt("value") > 0) {
                    Toast.makeText(this, actionType.equals("1") ? R.string.pass_success : R.string.return_success, Toast.LENGTH_LONG).show();
                } else {
                    // On failure the server's message from extra is shown, or a fixed failure text
                    // when it is empty.
                    String message = extra.optString("message");
                    new AlertDialog.Builder(this).setTitle(R.string.error)
                            .setMessage(message.isEmpty() ? "審核失敗" : message)
                            .setPositiveButton(R.string.confirm, null).show();
                }
                // The list is reloaded in both branches, so the shown rows always follow the
                // server.
                loadPendingList();
                break;
        }
    }

    @Override
    public void onFailure(JSONObject response, String apiName) {
        progressDialog.dismiss();
        // Shows the text after the first colon. A message without one is shown whole, because
        // indexOf returns -1.
        String errorMsg = response.has("message") ? response.optString("message") : getString(R.string.unkoown_error);
        new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(errorMsg.substring(errorMsg.indexOf(":") + 1))
                .setPositiveButton(R.string.confirm, null)
                .show();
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
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Back and the toolbar's cancel both just close the screen.
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private class RequestAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<JSONObject> items;
        private final LayoutInflater inflater;

        RequestAdapter(Context context, List<JSONObject> items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getItemViewType(int position) {
            // Rows with a "header" key use view type 1, and data rows use type 0.
            return items.get(position).has("header") ? 1 : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                return new HeaderViewHolder(inflater.inflate(R.layout.activity_new_leave_agent_list_header, parent, false));
            }
            return new ItemViewHolder(inflater.inflate(R.layout.activity_new_leave_agent_comp_approve_list, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final JSONObject request = items.get(position);
            if (holder instanceof HeaderViewHolder) {
                HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
                headerHolder.icon.setImageResource(R.drawable.icon_approve);
                headerHolder.title.setText(listTitle());
                headerHolder.cardView.setVisibility(View.VISIBLE);
                // Shows the count stored in the header row. For example, total 3 gives 共3筆.
                headerHolder.totalText.setText(String.format("共%d筆", request.optInt("total")));
                return;
            }
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            String date = request.optString("req_date");
            String startTime = DateTools.formatTime(request.optString("req_stime"));
            String endTime = DateTools.formatTime(request.optString("req_etime"));
            // Both fields default to "0" when missing, which the checks below treat as "no part".
            String hours = request.optString("req_hours", "0");
            String mins = request.optString("req_mins", "0");
            String total = "合計";
            // Each non-zero, non-empty part is appended. For example, hours "2" and mins "30" give
            // 合計2時30分, while both "0" leave only 合計, which is then cleared to empty.
            if (!hours.equals("0") && !hours.isEmpty()) total = total.concat(String.format("%s時", hours));
            if (!mins.equals("0") && !mins.isEmpty()) total = total.concat(String.format("%s分", mins));
            if (total.equals("合計")) total = "";

            itemHolder.nameText.setText(String.format("%s %s", request.optString("req_posname"), request.optString("req_teaname", request.optString("teaname"))).trim());
            // The date-and-time line is hidden when "req_date" is empty.
            itemHolder.timeText.setVisibility(date.isEmpty() ? View.GONE : View.VISIBLE);
            itemHolder.timeText.setText(date.isEmpty() ? "" : DateTools.formatPattern(date, false, "yyyy-MM-dd(E)").concat(" ").concat(startTime).concat("~").concat(endTime));
            itemHolder.totalTimeText.setText(total);
            itemHolder.reasonText.setText(request.optString("req_desc"));
            // Duty lists always use the duty label. Otherwise "charge" "1" means compensatory
            // leave, and any other value means overtime pay.
            if (type.equals("duty")) {
                itemHolder.chargeText.setText("值日");
                itemHolder.cardView.setCardBackgroundColor(Color.parseColor("#009688"));
            } else if (request.optString("charge").equals("1")) {
                itemHolder.chargeText.setText("補休假");
                itemHolder.cardView.setCardBackgroundColor(Color.parseColor("#1A237E"));
            } else {
                itemHolder.chargeText.setText("加班費");
                itemHolder.cardView.setCardBackgroundColor(Color.parseColor("#FF9800"));
            }
            // Listeners are set again on every bind, so a recycled view always acts on the request
            // it is showing now.
            itemHolder.rejectLayout.setOnClickListener(v -> showConfirmDialog(request, "reject"));
            itemHolder.approveLayout.setOnClickListener(v -> showConfirmDialog(request, "approve"));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            AlleTextView title, totalText;
            CardView cardView;

            HeaderViewHolder(View itemView) {
                super(itemView);
                // The icon and title ids come from the banner library's R class, and the other two
                // from the app's own R class.
                icon = itemView.findViewById(com.youth.banner.R.id.icon);
                title = itemView.findViewById(com.youth.banner.R.id.title);
                cardView = itemView.findViewById(R.id.cardView);
                totalText = itemView.findViewById(R.id.totalText);
            }
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            AlleTextView nameText, totalTimeText, timeText, chargeText, reasonText;
            LinearLayout rejectLayout, approveLayout;
            CardView cardView;

            ItemViewHolder(View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.name);
                // The time view's id also comes from the banner library's R class.
                timeText = itemView.findViewById(com.youth.banner.R.id.time);
                chargeText = itemView.findViewById(R.id.charge);
                reasonText = itemView.findViewById(R.id.reason);
                rejectLayout = itemView.findViewById(R.id.reject);
                approveLayout = itemView.findViewById(R.id.approve);
                totalTimeText = itemView.findViewById(R.id.total);
                cardView = itemView.findViewById(R.id.cardView);
            }
        }
    }
}
