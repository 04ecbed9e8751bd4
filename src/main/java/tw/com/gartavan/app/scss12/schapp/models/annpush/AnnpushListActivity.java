/*
 * Shows a list of push announcements for the signed-in account, grouped under date headers, with
 * optional inbox and outbox tabs and a banner for bookings that await review. onCreate runs
 * initData, which sets up the role, the fragments and the views. Every onResume calls
 * loadAnnpushList, which posts a request built from the account's role and the current
 * messageType. A successful "getHomeBook" reply goes to populateList, which rebuilds the shared
 * items list that the inner adapter reads. Tapping a message card opens the detail screen, and
 * choosing a tab switches messageType and reloads.
 */
package tw.com.gartavan.app.scss12.schapp.models.annpush;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.api.HomeBookApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.TagListFragment;
import app.core.TagSelectListener;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;

public class AnnpushListActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, TagSelectListener {
    /**
     * The unqualified class name, used as the log tag, taken from the text after the last dot; for
     * example "a.b.AnnpushListActivity" becomes "AnnpushListActivity".
     */
    private final String simpleName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private ProgressDialog progressDialog;
    private AnnpushListAdapter adapter;
    private RecyclerView recyclerView;
    private AlleTextView noDataText, reviewText;
    private SchoolApp session;
    private JSONObject extraData;
    private LinearLayout reviewLayout;
    private TagListFragment tabFragment;
    /**
     * Shared with AnnpushListAdapter, which reads this field directly. It holds date header
     * objects (isHeader), message objects from the server, and one trailing footer object
     * (isLast).
     */
    private ArrayList<JSONObject> items = new ArrayList<>();
    private AccountData accountData;
    /**
     * Either "recv" or "send". It is sent as the request's "type" and also decides the unread icon
     * and whether the inbox tab label is updated.
     */
    private String messageType = "recv";
    /**
     * Starts as "3" and becomes "4" in resolveRoleType. "4" enables the review banner and the
     * unread count in the tab label, and is one of the two ways the tabs get shown.
     */
    private String roleType = "3";
    private LayoutInflater inflater;
    private boolean fromMsg =false;
    private int msgId=0;
    /**
     * Text of the footer row; populateList replaces it with the server's "nodata" value when
     * present, or resets it to this default.
     */
    private String noDataMessage = "沒有更多訊息了";
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = SchoolApp.getInstance();
        session.registerActivity(this);
        // The layout must be set before initData, because bindViews looks up views inside it.
        setContentView(R.layout.models_annpush_list);
        initData();
    }

    private void readIntentExtras(){
        fromMsg= getIntent().getBooleanExtra("isFromMsg",false);
        if(fromMsg){
            msgId= getIntent().getIntExtra("id",0);
            AppLog.verbose(simpleName,"msgId = "+msgId);
            String msgId2 = getIntent().getStringExtra("id");
            AppLog.verbose(simpleName,"msgId2 = "+msgId2);
        }

    }

    /**
     * Order matters here: resolveRoleType must run before the roleType check, and the adapter must
     * exist before bindViews attaches it to the RecyclerView.
     */
    private void initData() {
        accountData = AccountRepository.getInstance(this).getAccount();
        AppLog.verbose(simpleName,"accountData = "+accountData);
        inflater = LayoutInflater.from(this);
        adapter = new AnnpushListAdapter(this);

        resolveRoleType();
        readIntentExtras();
        // Tabs are shown for role "4" or for a class teacher; the toolbar then gets item 5 instead
        // of 4.
        if (roleType.equals("4") || AccountRepository.getInstance(this).isClassTeacher()) {
            // 顯示收件匣與寄件匣分頁
            showTabFragment();
            showTopFragment("公告推播", 5);
        } else {
            showTopFragment("公告推播", 4);
        }

        bindViews();
        setReviewClickListener();
    }
    /**
     * 開啟詳細資料
     *
     */
    private void openDetail(int index) {
        // Ignores taps that come too quickly after a previous one.
        if (session.isRapidClick()) return;
        // The index comes from the card's adapter position. Header and footer rows are skipped so
        // only real messages open.
        JSONObject item = items.get(index);

        try {
            boolean isHeader = item.has("isHeader") && item.getBoolean("isHeader");
            boolean isLast = item.has("isLast") && item.getBoolean("isLast");
            if (isHeader || isLast) {
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The detail screen gets the message id (0 if missing, via optInt) and the current box
        // type.
        Intent intent = new Intent(AnnpushListActivity.this, AnnpushDetailActivity.class);
        intent.putExtra("id", item.optInt("id"));
        intent.putExtra("type", messageType);
        startActivity(intent);
    }

    private void resolveRoleType() {
        if (AccountRepository.getInstance(this).isHeadOrSpecialist()) {
            roleType = "4";
        }
    }

    /**
     * 組出公告資料
     */
    private void populateList(JSONArray list, JSONObject inExtra) throws JSONException {
        // A new list object is assigned each time, and the adapter sees it because it reads the
        // field on every call.
        items = new ArrayList<>();
        int reviewCount = inExtra.optInt("unapprove_count");

        // The banner appears only for role "4" with a positive unapprove_count (optInt defaults to
        // 0). For example, a count of 3 gives "您有3筆預約待審核".
        if (reviewCount > 0 && roleType.equals("4")) {
            reviewText.setText(String.format("您有%d筆預約待審核", reviewCount));
            reviewLayout.setVisibility(View.VISIBLE);
        } else {
            reviewLayout.setVisibility(View.GONE);
        }
        if(inExtra.has("nodata")){
            noDataMessage = inExtra.optString("nodata");
        }else {
            noDataMessage = "沒有更多訊息了";
        }
        // Starting from "" means the first message gets a header unless its date is missing or
        // empty. Headers are inserted only when the date differs from the previous message. Dates
        // A, A, B give header A, msg, msg, header B, msg, footer; a later repeat of A would get a
        // second header.
        String dateKey = "";
        int countUnread = 0;
        for (int i = 0; i < list.length(); i++) {
            JSONObject json = list.getJSONObject(i);
            String apptime = "", readtime = "";

            if (json.has("date")) {
                apptime = json.getString("date");
            }
            if(json.has("readtime")){
                readtime = json.getString("readtime");
            }

            // 日期改變時插入日期標題
            if (!dateKey.equals(apptime)) {
                dateKey = apptime;
                JSONObject date = new JSONObject();
                date.put("isHeader", true);
                date.put("date", apptime);

                items.add(date);
            }
            // A missing or empty readtime counts as unread.
            if(readtime.equals("")){
                countUnread++;
            }
            items.add(json);
        }
        // The footer is appended even for an empty response, so the list then shows a single row
        // carrying noDataMessage.
        JSONObject extraLast = new JSONObject();
        extraLast.put("isLast", true);
        items.add(extraLast);
        adapter.notifyDataSetChanged();

        // Only the inbox of a role "4" user updates tab 0. Two unread gives "收件匣(2未讀)", and zero
        // gives the plain "收件匣".
        if (messageType.equals("recv") && roleType.equals("4")) {
            String tagStr = String.format("收件匣(%d未讀)", countUnread);
            if (countUnread == 0) {
                tagStr = "收件匣";
            }
            tabFragment.updateTagName(0, tagStr);
        }
    }

    private void bindViews() {
        noDataText = findViewById(R.id.nodata);
        recyclerView = findViewById(R.id.listRecycle);
        reviewLayout = findViewById(R.id.review_layout);
        reviewText = findViewById(R.id.review_text);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * 審核頁面按下事件
     */
    private void setReviewClickListener() {
        reviewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AnnpushListActivity.this, AnnpushApproveListActivity.class);
                // Opens the approval list with request code 2; when the user returns, onResume
                // reloads the list and the banner count.
                startActivityForResult(intent, 2);
            }
        });
    }

    private void showTabFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Adds the tab fragment into an empty container or replaces an existing one. Commits allow
        // state loss so they do not throw after state is saved.
        if (fm.findFragmentById(R.id.modeltabLayout) == null) {
            // Index 0 is selected at first, matching the default messageType "recv".
            tabFragment = TagListFragment.newInstance(buildTabArray(), 0);
            transaction.add(R.id.modeltabLayout, tabFragment);
            transaction.commitAllowingStateLoss();
        } else {
            tabFragment = TagListFragment.newInstance(buildTabArray(), 0);
            transaction.replace(R.id.modeltabLayout, tabFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    private void showTopFragment(String title, int item) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, item));
            transaction.commitAllowingStateLoss();
        } else {
            transaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, item));
            transaction.commitAllowingStateLoss();
        }
    }

    /*
     * 建立Tab物件
     * */
    private JSONArray buildTabArray() {
        JSONArray tabList = new JSONArray();
        // The tab order must match onTagSelected: index 0 is the inbox ("recv") and 1 is the
        // outbox ("send").
        String[] tabStr = {"收件匣", "寄件匣"};
        for (String tabName : tabStr) {
            JSONObject json = new JSONObject();
            try {
                json.put("tagName", tabName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            tabList.put(json);
        }
        return tabList;
    }

    @Override
    public void onCancel() {
        // Used by the back key, onReset2 and the error dialog's confirm button.
        finish();
    }

    @Override
    public void onConfirm() {
        Intent intent = new Intent(AnnpushListActivity.this, AnnpushEditActivity.class);
        // Stores the last response's extra object as the user profile before opening the editor in
        // new mode; extraData stays null until a "getHomeBook" success arrives.
        SchoolApp.getInstance().setUserProfile(extraData);
        intent.putExtra("isNew", true);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onReset2() {
        onCancel();
    }

    @Override
    public void onTagSelected(int index) {
        // Any other index leaves messageType unchanged but still reloads.
        switch (index) {
            case 0:
                messageType = "recv";
                break;
            case 1:
                messageType = "send";
                break;
        }
        loadAnnpushList();
    }

    /**
     * Reads the activity's items, messageType, noDataMessage and accountData fields directly, so
     * changes there show after the next bind.
     */
    class AnnpushListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;

        public AnnpushListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 is a date header, 2 is the footer, and 0 is a message. A JSON error falls
            // back to 0.
            try {
                JSONObject json = items.get(position);

                boolean isHeader = json.has("isHeader") && json.getBoolean("isHeader");
                boolean isLast = json.has("isLast") && json.getBoolean("isLast");

                if (isHeader) {
                    return 1;
                } else if (isLast) {
                    return 2;
                } else {
                    return 0;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);
            JSONObject json = items.get(position);
            if (type == 1) {
                DateHeaderViewHolder date = (DateHeaderViewHolder) holder;
                try {
                    String apptime = "";
                    if (json.has("date")) {
                        apptime = json.getString("date");
                    }

                    // Header text is the date formatted with pattern code "32" plus its weekday
                    // wrapped with "星期".
                    String candidate = String.format("%s %s",
                            DateTools.formatWithPattern(apptime, false, "32"),
                            DateTools.wrapWeekday(apptime, "星期", ""));

                    date.dateText.setText(candidate);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (type == 2) {
                // The footer reuses the header holder and layout, showing noDataMessage in grey.
                DateHeaderViewHolder date = (DateHeaderViewHolder) holder;
                date.dateText.setText(noDataMessage);
                date.dateText.setTextColor(Color.parseColor("#818181"));
            } else {
                ItemViewHolder view = (ItemViewHolder) holder;
                try {
                    String status = json.optString("status");
                    String msglib = json.optString("msglib");

                    String content = "";
                    String apptime = "";
                    String appname = "";
                    String readtime = "";
                    if (json.has("content")) {
                        content = json.getString("content");
                    }
                    if (json.has("apptime")) {
                        apptime = json.getString("apptime");
                    }
                    if (json.has("appname")) {
                        appname = json.getString("appname");
                    }
                    if (json.has("readtime")) {
                        readtime = json.getString("readtime");
                    }
                    AppLog.verbose(simpleName,"readtime = "+readtime);
                    String sourceStr = String.format("%s %s", appname, DateTools.formatWithPattern(apptime, false, "4"));

                    // A status of "0" shows the status label; any other value hides it.
                    if (status.equals("0")) {
                        view.statusText.setVisibility(View.VISIBLE);

                    } else {
                        view.statusText.setVisibility(View.GONE);
                    }

                    view.titleText.setText(content);
                    view.timeText.setText(sourceStr);
                    // The unread icon appears only in the inbox and only when readtime is missing
                    // or empty.
                    if (readtime.equals("") && messageType.equals("recv")) {
                        view.readIcon.setVisibility(View.VISIBLE);
                    } else {
                        view.readIcon.setVisibility(View.GONE);
                    }
                    // Approval info appears only for msglib "02" viewed by a "sch" account whose
                    // status is "1" or "3". It reads like "name time 審核"; in the other cases the
                    // text is cleared and hidden.
                    if (msglib.equals("02") && accountData.getRole().equals("sch")) {
                        if (status.equals("1") || status.equals("3")) {
                            view.approveText.setVisibility(View.VISIBLE);
                            String approveStr = String.format("%s %s 審核",
                                    json.optString("approvename"),
                                    DateTools.formatWithPattern(json.optString("approvetime"), false, "6"));
                            view.approveText.setText(approveStr);
                        } else {
                            view.approveText.setText("");
                            view.approveText.setVisibility(View.GONE);
                        }
                    } else {
                        view.approveText.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            // Types 1 and 2 share the group layout and holder; only type 0 uses the child layout.
            if (viewType == 1) {
                view = inflater.inflate(R.layout.models_annpush_list_group_item, parent, false);
                return new DateHeaderViewHolder(view);
            } else if (viewType == 2) {
                view = inflater.inflate(R.layout.models_annpush_list_group_item, parent, false);
                return new DateHeaderViewHolder(view);
            } else {
                view = inflater.inflate(R.layout.models_annpush_list_child_item, parent, false);
                return new ItemViewHolder(view);
            }
        }


        class DateHeaderViewHolder extends RecyclerView.ViewHolder {
            AlleTextView dateText;

            DateHeaderViewHolder(View itemView) {
                super(itemView);
                dateText = itemView.findViewById(R.id.dateText);
            }
        }
        class ItemViewHolder extends RecyclerView.ViewHolder {
            AlleTextView titleText;
            AlleTextView timeText;
            AlleTextView statusText;
            AlleTextView approveText;
            ImageView readIcon;
            CardView cardView;

            ItemViewHolder(View view) {
                super(view);
                titleText = view.findViewById(R.id.titleText);
                timeText = view.findViewById(R.id.timeText);
                cardView = view.findViewById(R.id.cardview);
                readIcon = view.findViewById(R.id.readIcon);
                statusText = view.findViewById(R.id.statusText);
                approveText = view.findViewById(R.id.approveText);
                cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Passes the holder's current adapter position so the click matches the
                        // item now shown, even after the data changes.
                        openDetail(getAdapterPosition());
                    }
                });
            }

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                // Only the first back press event finishes the screen; repeated events from a held
                // key go to the default handling.
                if (event.getRepeatCount() == 0) {
                    onCancel();
                    return true;
                }
            } // End case KEYCODE_BACK:
        } // End switch
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads every time the screen returns to the front, so changes made in the detail, edit
        // or approval screens show up.
        loadAnnpushList();
    }

    /**
     * 依身分送出公告列表查詢
     */
    protected void loadAnnpushList() {
        // A new progress dialog is created on each load; it is dismissed in onSuccess for
        // "getHomeBook".
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();
        try {
            JSONObject post = new JSONObject();
            post.put("method", "getAnnpushList");
            // The fields sent depend on the role. "sch" sends the user id parsed as an integer as
            // teaid. "par" sends the class, the parent's student id, and its own user id as teaid.
            // "std" sends its own user id as both stdid and teaid.
            if (accountData.getRole().equals("sch")) {
                post.put("teaid", Integer.parseInt(accountData.getUserid()));
            } else if (accountData.getRole().equals("par")) {
                post.put("clsno", accountData.getClsno());
                post.put("stdid", accountData.getParStdid());
                post.put("teaid", accountData.getUserid());
            } else if (accountData.getRole().equals("std")) {
                post.put("clsno", accountData.getClsno());
                post.put("stdid", accountData.getUserid());
                post.put("teaid", accountData.getUserid());
            }

            post.put("type", messageType);

            // The request carries the session's base URL and access token, and this activity is
            // passed to the API object.
            HomeBookApi api = new HomeBookApi(this);
            api.getHomeBook(
                    session.getTargetUrlBase(),
                    post,
                    session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray response, String method, JSONObject extra) throws JSONException {
        AppLog.verbose(simpleName, "ApiName = " + method + " para = " + response);
        AppLog.verbose(simpleName, "ApiName = " + method + " extra = " + extra);
        switch (method) {
            // 公告資料
            case "getHomeBook":
                // Keeps the reply's extra object for onConfirm before rebuilding the list from the
                // response array.
                progressDialog.dismiss();
                extraData = extra;
                populateList(response, extra);
                break;
        }
    }

    @Override
    public void onFailure(JSONObject error, String method) {
        try {
            // Falls back to the unknown-error string when no "message" is given. Text after the
            // first colon is kept, so "E01:Timeout" becomes "Timeout", while a message without a
            // colon stays whole (indexOf gives -1, so the substring starts at 0).
            String msg = getString(R.string.unkoown_error);
            if (error.has("message")) {
                msg = error.getString("message");
            }
            msg = msg.substring(msg.indexOf(":") + 1);
            // The dialog cannot be dismissed by tapping outside it; confirming closes the screen
            // through onCancel.
            new AlertDialog.Builder(this).setTitle(R.string.error).setCancelable(false).setMessage(msg).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    onCancel();
                }
            }).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
