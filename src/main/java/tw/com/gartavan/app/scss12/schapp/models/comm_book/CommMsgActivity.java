/*
 * Shows communication-book messages in a list and reloads them from the server through
 * ClassBookApi, whose responses come back to onSuccess or onFailure keyed by API name. Parent
 * users get an add card that opens CommMsgAddActivity, and they reload recent messages on every
 * resume. Other users get a toolbar dropdown instead, whose choice reaches onTabSelected and picks
 * the unreplied or replied set. Every fetch shows the shared loading dialog, which both callbacks
 * dismiss. The first non-empty load scrolls to the message whose id came in the launching intent,
 * and a successful updateReplyMsg response reloads the list with the last chosen filter.
 */
package tw.com.gartavan.app.scss12.schapp.models.comm_book;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ClassBookApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.weldalor.ui.WeldaLorCards;
import app.core.AppLog;
import app.core.SchoolApp;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import toolbar.TabCallback;
import toolbar.ToolbarFragment;

public class CommMsgActivity extends NetworkStatusActivity implements ApiCallback, TabCallback {
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * targetId is the message id to scroll to. replyType remembers the last position passed to
     * onTabSelected so a successful reply reloads the same view; -1 stands for the unfiltered
     * parent view.
     */
    private int targetId = 0, replyType = 0;
    /**
     * Stays true until a non-empty load has scrolled once, so an empty response leaves the jump
     * pending for the next load.
     */
    private boolean firstLoad = true;
    private SchoolApp session;
    private AccountData accountData;
    private ProgressDialog loadingDialog;
    private LayoutInflater inflater;
    private CardView addCard;
    private RecyclerView recyclerView;
    private MessageAdapter adapter;

    private void readIntent() {
        // Without an "id" extra the target stays 0, and if no message has id 0 the first load just
        // scrolls to position 0.
        targetId = getIntent().getIntExtra("id", 0);
    }

    /**
     * Builds the dropdown entries, and each entry's "index" must match the case numbers in
     * onTabSelected: 0 is unreplied and 1 is replied.
     */
    private List<JSONObject> buildReplyFilters() {
        List<JSONObject> list = new ArrayList<>();
        try {
            JSONObject obj;
            obj = new JSONObject();
            obj.put("name", "待回覆");
            obj.put("index", 0);
            list.add(obj);
            obj = new JSONObject();
            obj.put("name", "已回覆");
            obj.put("index", 1);
            list.add(obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Views must be bound before setAddListener and the user-type check touch addCard.
     */
    private void init() {
        session = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(CommMsgActivity.this).getAccount();
        loadingDialog = new ProgressDialog(CommMsgActivity.this);
        inflater = LayoutInflater.from(CommMsgActivity.this);
        readIntent();
        bindViews();
        setAddListener();
        setupToolbar();
        // Only parent users can create messages, so only they see the add card.
        if (WeldaLorCards.getUserType(this).equals("par")) {
            addCard.setVisibility(View.VISIBLE);
        } else {
            addCard.setVisibility(View.GONE);
        }
        adapter = new MessageAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    /**
     * The loop does not stop at a match, so the last row with the target id wins. With ids [5, 9,
     * 12] and targetId 9 the scroll goes to position 1, and with no match it goes to 0.
     */
    private void scrollToTarget(JSONArray para) {
        int num = 0;
        for (int i = 0; i < para.length(); i++) {
            if (para.optJSONObject(i).optInt("id") == targetId) {
                num = i;
            }
        }
        // The adapter must hold the new rows before scrollToPosition so that the position exists.
        adapter.setMessages(para);
        // Jump to the message passed in the intent only on the first load
        if (firstLoad) {
            recyclerView.scrollToPosition(num);
            // After this, later reloads such as the one after a reply keep the user's scroll
            // position.
            firstLoad = !firstLoad;
        }
    }

    private void bindViews() {
        addCard = findViewById(R.id.card_add);
        recyclerView = findViewById(R.id.recyclerView);
    }

    private void setAddListener() {
        addCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(CommMsgActivity.this, CommMsgAddActivity.class));
            }
        });
    }

    private void setupToolbar() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment toolbar = fm.findFragmentById(R.id.modeltopLayout);
            ToolbarFragment fragment = new ToolbarFragment(this);
            // Adds the toolbar fragment on a fresh layout and replaces an existing one otherwise.
            // commitAllowingStateLoss lets the commit go through even after state has been saved.
            if (toolbar == null) {
                ft.add(R.id.modeltopLayout, fragment);
                ft.commitAllowingStateLoss();
            } else {
                ft.replace(R.id.modeltopLayout, fragment);
                ft.commitAllowingStateLoss();
            }
            // Parents get their user number plus a parent suffix as the title. Other users get the
            // reply filter dropdown, starting at entry 0.
            if (WeldaLorCards.getUserType(this).equals("par")) {
                fragment.setLeftIcon(R.drawable.icon_chevron_left)
                        .setTitle(WeldaLorCards.getUserNo(CommMsgActivity.this).concat("家長"));
            } else {
                fragment.setLeftIcon(R.drawable.icon_chevron_left)
                        .setTitle("家長留言")
                        .setDropdownItems(buildReplyFilters(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showAlert(String title, String msg) {
        new android.app.AlertDialog.Builder(CommMsgActivity.this)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /**
     * The request spans from the given start date to the current timestamp. If building the JSON
     * throws, the error is only printed and the request is still sent with whatever fields were
     * set. The reply arrives asynchronously under the name "getMsg".
     */
    private void fetchMessages(String relpy, String date) {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        JSONObject object = new JSONObject();
        try {
            object.put("method", "getMsg");
            object.put("sdate", date);
            object.put("edate", DateTools.currentTimestamp(8));
            // When relpy is null, org.json's put removes the key, so the default branch of
            // onTabSelected sends no type at all.
            object.put("type", relpy);
        } catch (Exception e) {
            e.printStackTrace();
        }
        new ClassBookApi(CommMsgActivity.this).selectClassMessage("getMsg", session.getTargetUrlBase(), object, session.getAccessToken());
    }

    @Override
    public void onFailure(JSONObject json, String apiName) {
        try {
            loadingDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comm_msg);
        SchoolApp.getInstance().registerActivity(this);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Parents have no dropdown, so each resume, including the return from CommMsgAddActivity,
        // reloads with position -1, which falls to the unfiltered seven-day request.
        if (WeldaLorCards.getUserType(this).equals("par")) {
            onTabSelected("", -1);
        }
    }

    @Override
    public void onClose() {
        finish();
    }

    @Override
    public void onSubmit() {

    }

    /**
     * Maps the dropdown position to a server filter. 0 asks for unreplied messages, 1 for replied
     * ones in the last seven days, and any other value, such as -1 from onResume, for all messages
     * in the last seven days.
     */
    @Override
    public void onTabSelected(String text, int pos) {
        replyType = pos;
        // The start date is the DateTools current timestamp moved back seven days with addDays.
        String date = DateTools.addDays(DateTools.currentTimestamp(8), -7);
        switch (pos) {
            case 0:
                // Unreplied messages are fetched without a start date limit
                fetchMessages("unreply", "00000000");
                break;
            case 1:
                fetchMessages("replied", date);
                break;
            default:
                fetchMessages(null, date);
                break;
        }
    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject result) {
        AppLog.log(tag, "ApiName = " + apiName + ", para = " + para + ", extra = " + result);
        loadingDialog.dismiss();
        switch (apiName) {
            case "getMsg":
                // scrollToTarget is skipped on an empty response, so firstLoad is not consumed and
                // no scroll is tried on an empty list.
                if (para.length() > 0) {
                    scrollToTarget(para);
                }
                // Also runs for an empty response, clearing rows left from a previous filter.
                adapter.setMessages(para);
                break;
            case "updateReplyMsg":
                JSONObject obj = para.optJSONObject(0);
                // A missing first object, or a value of 0 or less, counts as failure. On success
                // the list is reloaded with the filter stored in replyType.
                if ((obj != null) && (obj.optInt("value") > 0)) {
                    Toast.makeText(CommMsgActivity.this, "回覆成功", Toast.LENGTH_SHORT).show();
                    onTabSelected("", replyType);
                } else {
                    showAlert(getString(R.string.error), "回覆失敗");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Renders each message object as one row. Every row uses the header layout with its header
     * hidden and a reply card inflated into its content area.
     */
    public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private JSONArray messages = new JSONArray();

        public MessageAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Replaces the whole array rather than merging, then redraws every row.
         */
        public void setMessages(JSONArray array) {
            messages = array;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return messages.length();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only ever creates HeaderViewHolder.
            HeaderViewHolder h = (HeaderViewHolder) holder;
            try {
                JSONObject object = messages.optJSONObject(position);
                // Holders are recycled, so the old card must be removed first; otherwise each
                // rebind would stack another card under the previous one.
                h.contentLayout.removeAllViews();
                h.headerView.setVisibility(View.GONE);
                View replyView = inflater.inflate(R.layout.item_comm_msg2, h.contentLayout, false);
                // bindReplyCard fills the inflated card from the message object and returns the
                // view that is actually added.
                replyView = WeldaLorCards.bindReplyCard(CommMsgActivity.this, replyView, object);
                h.contentLayout.addView(replyView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_header, parent, false);
            return new HeaderViewHolder(view);
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            LinearLayout rootLayout, contentLayout;
            AlleTextView headerView;

            HeaderViewHolder(View itemView) {
                super(itemView);
                rootLayout = itemView.findViewById(R.id.layout);
                contentLayout = itemView.findViewById(R.id.linear_content);
                headerView = itemView.findViewById(R.id.tv_header);
            }
        }
    }
}
