/*
 * Shows the signed-in account's pending overtime and comp-time requests and lets the user approve
 * or return each one. Startup runs onCreate, then initData, then loadPendingList, whose
 * asynchronous reply arrives in onSuccess as "getReqovertime". That reply is turned into a header
 * row plus one row per request and handed to RequestAdapter. A row's approve or reject button
 * opens a confirmation dialog, and confirming calls submitReview, which records actionType. The
 * "updateComp" reply then reads actionType to pick its toast and reloads the list. progressDialog
 * is shared by every request and is dismissed in both onSuccess and onFailure.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Receives API replies as the ApiCallback and toolbar actions as the ActionListener, so every
 * network result for this screen funnels into onSuccess or onFailure.
 */
public class LeaveAgentCompApprove extends NetworkStatusActivity implements ApiCallback, ActionListener {
    /**
     * Keeps only the text after the last dot of the class name as the log tag, e.g.
     * "a.b.LeaveAgentCompApprove" becomes "LeaveAgentCompApprove".
     */
    private final String simpleName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp session;
    private AccountData userInfo;
    private ProgressDialog progressDialog;
    private RoundedImageView accountImage;
    private AlleTextView positionText, nameText, sexText;
    private LinearLayout applicationLayout;
    private RecyclerView recyclerView;
    /**
     * Holds 1 for approve or 2 for reject between submitReview and the later onSuccess reply,
     * which has no other way to tell which action finished.
     */
    private int actionType;


    /**
     * Lets row click listeners inside RequestAdapter reach the private dialog method through the
     * activity they were given.
     */
    static void openApproveDialog(LeaveAgentCompApprove activity, JSONObject request, String type) {
        activity.showConfirmDialog(request, type);
    }

    /**
     * Builds the approve or reject confirmation from one shared layout, switching the icon, title,
     * prompt and confirm-button colour on type; the memo field is hidden in both cases.
     */
    private void showConfirmDialog(JSONObject request, String type) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.activity_new_leave_agent_approve_dialog, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setView(dialogView);

        ImageView approveImg = dialogView.findViewById(R.id.approveImg);
        AlleTextView titleText = dialogView.findViewById(R.id.titleText);
        EditText memoEdit = dialogView.findViewById(R.id.memoEdit);
        AlleTextView contentText = dialogView.findViewById(R.id.contentText);
        LinearLayout cancelLinear = dialogView.findViewById(R.id.cancelLinear);
        LinearLayout confirmLinear = dialogView.findViewById(R.id.confirmLinear);
        ImageView confirmImg = dialogView.findViewById(R.id.confirmImg);
        AlleTextView confirmText = dialogView.findViewById(R.id.confirmText);

        // The title falls back to no name when the request lacks "teaname".
        String name = "";
        if (request.has("teaname")) {
            name = request.optString("teaname");
        }

        // Only "approve" and "reject" are handled; any other type leaves the layout's default
        // texts in place.
        switch (type){
            case "approve":
                approveImg.setImageResource(R.drawable.icon_approve);
                titleText.setText(String.format("%s 加班補休單簽核", name));
                memoEdit.setVisibility(View.GONE);
                contentText.setText("是否要核准此加班補休單");
                contentText.setVisibility(View.VISIBLE);
                confirmText.setText("確認核准");
                confirmText.setTextColor(Color.parseColor("#2196f3"));
                break;
            case "reject":
                approveImg.setImageResource(R.drawable.icon_not_approve);
                confirmText.setText("確認退回");
                confirmText.setTextColor(Color.parseColor("#ff5252"));
                titleText.setText(String.format("%s 加班補休單退回", name));
                memoEdit.setVisibility(View.GONE);
                contentText.setText("是否要退回此假單");
                contentText.setVisibility(View.VISIBLE);
                break;
        }

        // The dialog is created before the listeners are attached because both buttons must call
        // dismiss on this exact instance.
        final AlertDialog alertDialog = alertDialogBuilder.create();

        cancelLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        confirmLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Maps the dialog type to the review code submitReview expects: 1 for approve, 2
                // for reject. The dialog closes right after the request is sent, without waiting
                // for the reply.
                switch (type){
                    case "approve":
                        submitReview(1, request);
                        break;
                    case "reject":
                        submitReview(2, request);
                        break;
                }

                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Views must be bound before the profile fields are filled, and the list request goes out at
     * the end, after the screen is set up.
     */
    private void initData() {
        session = SchoolApp.getInstance();
        userInfo = AccountRepository.getInstance(this).getAccount();

        bindViews();
        setupTitleFragment();
        setupListeners();

        try {
            // A null position or name is shown as empty text rather than passed to setText.
            positionText.setText(userInfo.getPosname() == null ? "" : userInfo.getPosname());
            nameText.setText(userInfo.getName() == null ? "" : userInfo.getName());

            String picUrl;
            String pic = userInfo.getPic();
            // Only a non-empty picture path is loaded; it is appended to the server URL, and Glide
            // shows the default account icon if the load fails.
            if (!"".equals(pic)) {
                picUrl = session.getServerUrl() + pic;
                AppLog.debug(simpleName, "picurl = " + picUrl);

                Glide.with(this)
                        .load(picUrl)
                        .error(R.drawable.icon_account_default)
                        .into(accountImage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        loadPendingList();
        // The progress dialog is shown while the pending-list request is in flight and is
        // dismissed by whichever callback answers.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
    }

    /**
     * Puts a synthetic header object first so the adapter can tell it apart by its "header" key.
     * For example, a reply with 3 requests becomes a list of 4 with "total" set to 3.
     */
    private void showRequestList(JSONArray data) throws JSONException {

        List<JSONObject> list = new ArrayList<>();
        JSONObject header = new JSONObject();
        header.put("header", 1);
        header.put("total", data.length());

        list.add(header);

        for (int i = 0; i < data.length(); i++) {
            JSONObject object = data.getJSONObject(i);
            list.add(object);
        }

        AppLog.debug(simpleName, "data = " + list);

        RequestAdapter adapter = new RequestAdapter(this, list);
        // A new adapter and layout manager are set on every reload, so the list is fully replaced
        // after each approve or reject.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

    }

    private void bindViews() {
        accountImage = findViewById(R.id.accountImg);
        positionText = findViewById(R.id.positionText);
        nameText = findViewById(R.id.nameText);
        sexText = findViewById(R.id.sexText);
        applicationLayout = findViewById(R.id.applicationLinear);
        recyclerView = findViewById(R.id.recyclerView);
    }

    private void setupListeners() {
    }

    /**
     * Adds a toolbar fragment when the container is empty and replaces the existing one otherwise,
     * so the screen never ends up with two toolbars. commitAllowingStateLoss lets the commit go
     * through even after the activity state is saved, at the risk of the change being lost on
     * restore.
     */
    private void setupTitleFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment f = fm.findFragmentById(R.id.modeltopLayout);

        String leave_agent_title = getString(R.string.leave_agent_title);

        if (f == null) {
            ft.add(R.id.modeltopLayout,
                    ToolbarFragment.newInstance(leave_agent_title, 4));
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout,
                    ToolbarFragment.newInstance(leave_agent_title, 4));
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onReset2() {
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onConfirm() {

    }


    /**
     * Asks for requests with status "0". The reply arrives later through onSuccess or onFailure; a
     * failure while building the call is only printed.
     */
    protected void loadPendingList() {
        try {
            JSONObject object = new JSONObject();
            object.put("status", "0");

            LeaveAgentApi api = new LeaveAgentApi(this);
            api.getReqovertime(session.getServerUrl(), object, session.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the progress dialog and stores type before sending, so the reply handler knows which
     * toast to show. Type 1 sends an approval signed with the current account's position, user id
     * and a memo naming the signer. Type 2 sends a cancel with fixed mode and status values. Any
     * other type sends nothing.
     */
    protected void submitReview(int type, JSONObject request) {
        progressDialog.show();
        actionType = type;
        try {
            JSONObject object = new JSONObject();
            if (type == 1) {
                object.put("classify", "0004");
                // doc_id is sent as text built from the integer id. A missing "id" or "order"
                // throws a JSONException, which the catch below prints.
                object.put("doc_id", String.valueOf(request.getInt("id")));
                object.put("order", request.getString("order"));

                object.put("posid", userInfo.getPosid());
                object.put("result", "1");
                object.put("signer_id", userInfo.getUserid());
                object.put("memo", String.format("%s:「核准」", userInfo.getName()));

                LeaveAgentApi api = new LeaveAgentApi(this);
                api.approveComp(session.getServerUrl(), object, session.getToken());

            } else if (type == 2) {
                object.put("cancelMode", "1");
                object.put("id", request.getInt("id"));
                object.put("req_status", "-9");

                LeaveAgentApi api = new LeaveAgentApi(this);
                api.rejectComp(session.getServerUrl(), object, session.getToken());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(JSONObject response, String apiName) {
        try {
            progressDialog.dismiss();

            String errorMsg = response.has("message") ? response.getString("message") : getString(R.string.unkoown_error);
            // Drops everything up to the first colon, e.g. "E01:Token expired" becomes "Token
            // expired". With no colon indexOf gives -1, so the whole text is kept.
            errorMsg = errorMsg.substring(errorMsg.indexOf(":") + 1);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(errorMsg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers with the application object before the layout is set, and initData runs only
        // after setContentView so its findViewById calls find the views.
        SchoolApp.getInstance().addActivity(this);
        setContentView(R.layout.activity_leave_agent_comp_approve);
        initData();
    }

    @Override
    public void onSuccess(JSONArray response, String apiName, JSONObject jsonObject) throws JSONException {
        AppLog.debug(simpleName, "ApiName = " + apiName + " para = " + response + " extra = " + jsonObject);
        progressDialog.dismiss();
        switch (apiName) {
            case "getReqovertime":
                showRequestList(response);
                break;
            case "updateComp":
                // Picks the success toast from the action stored in submitReview: 1 gives the
                // approved message, any other value the returned message.
                if (actionType==1){
                    Toast.makeText(this, R.string.pass_success, Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(this, R.string.return_success, Toast.LENGTH_LONG).show();
                }
                loadPendingList();
                break;
        }
    }

    /**
     * Renders two row kinds from one list of JSON objects: the synthetic header and the request
     * rows. The view type depends only on whether an object has a "header" key.
     */
    public class RequestAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<JSONObject> items;
        private final LayoutInflater inflater;

        public RequestAdapter(Context context, List<JSONObject> items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getItemViewType(int position) {
            if (items.get(position).has("header")) {
                return 1;  // 陣列中第一個物件，標頭
            } else {
                return 0;  // 非陣列中第一個物件，一般項目
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                View headerView = inflater.inflate(R.layout.activity_new_leave_agent_list_header, parent, false);
                return new HeaderViewHolder(headerView);
            } else {
                View view = inflater.inflate(R.layout.activity_new_leave_agent_comp_approve_list, parent, false);
                return new ItemViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The view type is recomputed here so the holder cast matches the holder created in
            // onCreateViewHolder.
            int viewType = getItemViewType(position);
            JSONObject request = items.get(position);

            if (viewType == 1) {
                HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
                int total = request.optInt("total");

                headerHolder.icon.setImageResource(R.drawable.icon_approve);
                headerHolder.title.setText("加班補休單簽核");
                headerHolder.cardView.setVisibility(View.VISIBLE);
                headerHolder.totalText.setText(String.format("共%d筆", total));
            } else {
                ItemViewHolder itemHolder = (ItemViewHolder) holder;
                try {
                    // Missing fields fall back to empty text, or to "0" for hours and minutes, so
                    // a partial record still renders.
                    String posname = request.has("req_posname") ? request.getString("req_posname") : "";
                    String name = request.has("req_teaname") ? request.getString("req_teaname") : "";
                    String date = request.has("req_date") ? request.getString("req_date") : "";
                    String startTime = request.has("req_stime") ? request.getString("req_stime") : "";
                    String endTime = request.has("req_etime") ? request.getString("req_etime") : "";
                    String reqHours = request.has("req_hours") ? request.getString("req_hours") : "0";
                    String reqMins = request.has("req_mins") ? request.getString("req_mins") : "0";
                    String reason = request.has("req_desc") ? request.getString("req_desc") : "";
                    String charge = request.has("charge") ? request.getString("charge") : "";
                    if (request.has("catagory_desc")) {
                        request.getString("catagory_desc");
                    }
                    String formattedDate = DateTools.formatPattern(date, false, "yyyy-MM-dd(E)");
                    startTime = DateTools.formatTime(startTime);
                    endTime = DateTools.formatTime(endTime);

                    String fullDate = formattedDate.concat(" ").concat(startTime).concat("~").concat(endTime);
                    String totalTime = "合計";
                    // Hours and minutes are compared as text. For example, "2" and "30" give
                    // 合計2時30分, "0" and "15" give 合計15分, and both "0" clears the label.
                    if (!reqHours.equals("0")) {
                        totalTime = totalTime.concat(String.format("%s時", reqHours));
                    }
                    if (!reqMins.equals("0")) {
                        totalTime = totalTime.concat(String.format("%s分", reqMins));
                    }
                    if (reqHours.equals("0") && reqMins.equals("0")) {
                        totalTime = "";
                    }

                    // A row without a date hides the time line instead of showing a line with only
                    // the separators.
                    if (date.equals("")) {
                        itemHolder.timeText.setVisibility(View.GONE);
                    } else {
                        itemHolder.timeText.setVisibility(View.VISIBLE);
                    }


                    // Only "1" means comp leave, with a dark blue card; every other value,
                    // including a missing field, is shown as overtime pay on orange.
                    if (charge.equals("1")) {
                        charge = "補休假";
                        itemHolder.cardView.setCardBackgroundColor(Color.parseColor("#1A237E"));
                    }else{
                        charge = "加班費";
                        itemHolder.cardView.setCardBackgroundColor(Color.parseColor("#FF9800"));
                    }


                    itemHolder.nameText.setText(posname + " " + name);
                    itemHolder.totalTimeText.setText(totalTime);
                    itemHolder.timeText.setText(fullDate);
                    itemHolder.chargeText.setText(String.format("%s", charge));
                    itemHolder.reasonText.setText(reason);


                    // Listeners are reattached on every bind, so a recycled holder always acts on
                    // the request currently shown in it.
                    JSONObject finalRequest = request;
                    itemHolder.rejectLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openApproveDialog(LeaveAgentCompApprove.this, finalRequest, "reject");
                        }
                    });

                    itemHolder.approveLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openApproveDialog(LeaveAgentCompApprove.this, finalRequest, "approve");
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }


        /**
         * Looks up the icon and title using ids from the banner library's R class, and the card
         * and total text from the app's own R.
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            AlleTextView title, totalText;
            CardView cardView;

            HeaderViewHolder(View itemView) {
                super(itemView);
                icon = itemView.findViewById(com.youth.banner.R.id.icon);
                title = itemView.findViewById(com.youth.banner.R.id.title);
                cardView = itemView.findViewById(R.id.cardView);
                totalText = itemView.findViewById(R.id.totalText);
            }
        }

        /**
         * The time text is looked up with an id from the banner library's R class; the other views
         * use the app's own ids.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            AlleTextView nameText, totalTimeText, timeText, chargeText, reasonText;
            LinearLayout rejectLayout, approveLayout;
            CardView cardView;

            ItemViewHolder(View itemView) {
                super(itemView);

                nameText = itemView.findViewById(R.id.name);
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
