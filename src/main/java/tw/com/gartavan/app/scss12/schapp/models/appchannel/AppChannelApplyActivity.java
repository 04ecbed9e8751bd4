/*
 * Shows each channel with its editors and reviewers and lets the user accept or reject applicants
 * and remove members. On creation the activity loads the account, sets up the toolbar and the
 * list, and then asks AnnPushApi for the apply list. Results come back through onSuccess and
 * onFailure and are chosen by API name. A "getManager" result replaces the channels list, which
 * the inner adapter reads on every bind; an "updateManager" result shows a toast and reloads the
 * list, so each button press ends in a fresh fetch and a full rebind. Failure messages are shown
 * in a dialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.appchannel;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import app.api.AnnPushApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class AppChannelApplyActivity extends NetworkStatusActivity implements ApiCallback, ActionListener
{
    /**
     * Class name without its package, used as the log tag; for example
     * "a.b.AppChannelApplyActivity" gives "AppChannelApplyActivity".
     */
    private final String simpleName = getClass().getName().substring(getClass().getName().lastIndexOf(".")+1); //取得程式類名;
    private SchoolApp session;

    private ToolbarFragment topFragment;

    private RecyclerView recyclerView;
    private ChannelListAdapter adapter;

    private EditText searchEditText;

    /**
     * One JSON object per channel; the adapter reads this field directly, so assigning a new list
     * and notifying the adapter is enough to redraw.
     */
    private ArrayList<JSONObject> channels = new ArrayList<>();

    private AccountData accountData;

    @Override
    public void onReset2() {

    }

    @Override
    public void onConfirm() {
    }

    /**
     * Also reached from onKeyDown, so the back key closes this screen.
     */
    @Override
    public void onCancel() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity with the app-wide SchoolApp instance before the layout is set.
        session = SchoolApp.getInstance();
        session.registerActivity(this);

        setContentView(R.layout.models_app_channel_apply);

        initialize();
    }

    /**
     * The adapter is built before findViews because findViews attaches it to the RecyclerView; the
     * list request is sent last, after the views and adapter exist.
     */
    private void initialize() {
        accountData = AccountRepository.getInstance(this).getAccount();

        adapter = new ChannelListAdapter(this);

        showTopFragment("教育放送臺", 4);

        findViews();
        initEvents();

        loadApplyList();
    }

    private void findViews() {
        recyclerView = findViewById(R.id.listRecycle);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        searchEditText = findViewById(R.id.searchEdit);
    }

    private void initEvents() {
    }

    //顯示頂部工具列
    private void showTopFragment(String title, int type){
        // Both branches build a new ToolbarFragment: add is used when the container is empty and
        // replace when one is already there, so a second call swaps the toolbar instead of
        // stacking another. commitAllowingStateLoss lets the commit run even after the activity
        // state was saved, at the cost that the change may not be restored.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if(fm.findFragmentById(R.id.modeltopLayout) == null){
            topFragment = ToolbarFragment.newInstance(title, type);
            ft.add(R.id.modeltopLayout, topFragment);
            ft.commitAllowingStateLoss();
        }else{
            topFragment = ToolbarFragment.newInstance(title, type);
            ft.replace(R.id.modeltopLayout, topFragment);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the first back event is handled here; repeats while the key is held, and all other
        // keys, go to the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSuccess(JSONArray para, String ApiName, JSONObject extra) throws JSONException {

        AppLog.verbose(simpleName, "ApiName = " + ApiName + " para = " + para);
        AppLog.verbose(simpleName, "ApiName = " + ApiName + " extra = " + extra);
        // Results are routed by API name; any name other than the two below is ignored.
        switch(ApiName)
        {
            case "updateManager":
                // After a status change the whole list is fetched again instead of being edited in
                // place, so counts and rows always come from the server reply.
                Toast.makeText(this, "審核完畢", Toast.LENGTH_LONG).show();

                loadApplyList();
                break;

            case "getManager":
                parseChannelList(para, extra);
                break;

            default:
                break;
        }
    }

    /**
     * A new list is made instead of clearing the old one; the adapter reads the channels field on
     * each call, so it sees the new list after notifyDataSetChanged. An empty array gives an empty
     * list, and a non-object element makes getJSONObject throw JSONException, which passes up
     * through onSuccess.
     */
    public void parseChannelList(JSONArray para, JSONObject extra) throws JSONException {
        channels = new ArrayList<>();
        for (int i = 0; i < para.length(); i++) {
            JSONObject obj = para.getJSONObject(i);
            channels.add(obj);
        }

        AppLog.verbose(simpleName, "list.size() = " + channels.size());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onFailure(JSONObject para, String ApiName) {
        // A null para throws inside this block and is caught, so no dialog appears in that case.
        try {
            // Uses the server's "message" when present, otherwise the app's unknown-error string.
            String msg = (para.has("message")) ? para.getString("message") : getString(R.string.unkoown_error);
            // Keeps the text after the first colon: "E01: not allowed" becomes " not allowed",
            // with the leading space kept. With no colon, indexOf gives -1, the substring starts
            // at 0 and the whole message stays.
            msg = msg.substring(msg.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(msg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void loadApplyList() {
        // The request body is just {"method":"apply_list"}; base URL and access token come from
        // SchoolApp. Any exception is only printed, and the list on screen stays as it was.
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("method", "apply_list");

            AnnPushApi api = new AnnPushApi(this);
            api.fetchManager(SchoolApp.getInstance().getTargetUrlBase(), jsonData, SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one status change for one member, named by uuid. The adapter's buttons pass "1" to
     * confirm, "3" to reject and "0" to remove.
     */
    protected void updateApplyStatus(String uuid, String status) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("uuid", uuid);
            jsonData.put("status", status);

            AnnPushApi api = new AnnPushApi(this);
            api.updateManager(SchoolApp.getInstance().getTargetUrlBase(), jsonData, SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One row per channel; each row fills four member lists by hand inside LinearLayouts instead
     * of using nested lists.
     */
    class ChannelListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;

        public ChannelListAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            // Reads the activity's channels field, so the count follows whatever list
            // parseChannelList last assigned.
            return channels.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated against the parent for its layout params but not attached, since
            // RecyclerView attaches rows itself.
            View itemView = inflater.inflate(R.layout.models_app_channel_apply_list_item, parent, false);
            return new ChannelViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject data = channels.get(position);

            ChannelViewHolder _holder = (ChannelViewHolder) holder;
            // The whole bind sits in one try block; a JSON error stops the bind partway, and
            // fields not yet set keep what a previous bind put there.
            try {
                String channelName = data.optString("channel_name");
                String subscribeCount = String.format("%d人 訂閱中", data.optInt("subscribe_count"));
                JSONArray editor_list = data.optJSONArray("editor_list");
                JSONArray editor_published = new JSONArray();
                JSONArray editor_unpublished = new JSONArray();
                if (editor_list != null) {
                    for (int i = 0; i < editor_list.length(); i++) {
                        JSONObject obj = editor_list.getJSONObject(i);

                        // Members are split by status: "1" goes to the accepted list, "2" to the
                        // pending list, and any other value, including a missing one (optString
                        // gives ""), is left out of both.
                        String status = obj.optString("status");
                        if (status.equals("1"))
                            editor_published.put(obj);
                        else if (status.equals("2"))
                            editor_unpublished.put(obj);
                    }
                }

                JSONArray reviewer_list = data.optJSONArray("reviewer_list");
                JSONArray reviewer_published = new JSONArray();
                JSONArray reviewer_unpublished = new JSONArray();
                if (reviewer_list != null) {
                    for (int i = 0; i < reviewer_list.length(); i++) {
                        JSONObject obj = reviewer_list.getJSONObject(i);

                        String status = obj.optString("status");
                        if (status.equals("1"))
                            reviewer_published.put(obj);
                        else if (status.equals("2"))
                            reviewer_unpublished.put(obj);
                    }
                }

                // With 3 accepted and 2 pending editors the text reads "頻道小編人員 ( 共 3 人 / 2 人申請中
                // )"; the orange span runs from just after "/" to length minus 2, so it covers " 2
                // 人申請中" and leaves out the closing " )". The range relies on the slash and the
                // trailing " )" in this format.
                String editorTxt = String.format("頻道小編人員 ( 共 %d 人 / %d 人申請中 )", editor_published.length(), editor_unpublished.length());
                SpannableString editorSpan = new SpannableString(editorTxt);
                editorSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#ff7600")), editorTxt.indexOf("/") + 1, editorTxt.length() - 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Same format and span rule as the editor line, using the reviewer counts.
                String reviewerTxt = String.format("訊息審核人員 ( 共 %d 人 / %d 人申請中 )", reviewer_published.length(), reviewer_unpublished.length());
                SpannableString reviewerSpan = new SpannableString(reviewerTxt);
                reviewerSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#ff7600")), reviewerTxt.indexOf("/") + 1, reviewerTxt.length() - 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                String channel_logo = data.optString("channel_logo");
                // The logo path is relative and is joined onto the server base URL; with no
                // path, the placeholder image set in the layout stays.
                if (!channel_logo.isEmpty())
                    Glide.with(AppChannelApplyActivity.this).load(SchoolApp.getInstance().getTargetUrlBase().concat(channel_logo)).error(R.drawable.icon_channel_default).into(_holder.headPic);

                _holder.schNameText.setText(channelName);
                _holder.subscribeCountText.setText(subscribeCount);
                _holder.editorCountText.setText(editorSpan);
                _holder.reviewerCountText.setText(reviewerSpan);

                // Rows are recycled, so each container is emptied before members are added;
                // without this a reused row would keep member views from the channel it showed
                // before.
                _holder.editorApplyLayout.removeAllViews();
                for (int i = 0; i < editor_unpublished.length(); i++) {
                    // Inflated with no parent, so the item's own root layout params are dropped
                    // and addView supplies the container's defaults.
                    View memberView = inflater.inflate(R.layout.models_app_channel_apply_member_item, null, false);

                    AlleTextView nameText = memberView.findViewById(R.id.nameText);
                    CardView confirmBtn = memberView.findViewById(R.id.confirmBtn);
                    CardView rejectBtn = memberView.findViewById(R.id.rejectBtn);
                    CardView delBtn = memberView.findViewById(R.id.delBtn);

                    JSONObject obj = editor_unpublished.getJSONObject(i);
                    String schName = obj.optString("schname");
                    String teaName = obj.optString("teaname");
                    // Each pass declares a fresh uuid that the click listeners capture, so every
                    // button sends its own member's id.
                    String uuid = obj.optString("uuid");

                    nameText.setText(String.format("%s %s", schName, teaName));
                    // Pending members get confirm and reject; delete is hidden.
                    confirmBtn.setVisibility(View.VISIBLE);
                    rejectBtn.setVisibility(View.VISIBLE);
                    delBtn.setVisibility(View.GONE);

                    confirmBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Confirm sends "1", the same status value that puts a member in the
                            // accepted list above.
                            updateApplyStatus(uuid, "1");
                        }
                    });

                    rejectBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reject sends "3", a value neither list above keeps, so after the
                            // reload the member no longer appears.
                            updateApplyStatus(uuid, "3");
                        }
                    });

                    _holder.editorApplyLayout.addView(memberView);
                }

                // Accepted editors show only the delete button, which sends "0".
                _holder.editorMemberLayout.removeAllViews();
                for (int i = 0; i < editor_published.length(); i++) {
                    View memberView = inflater.inflate(R.layout.models_app_channel_apply_member_item, null, false);

                    AlleTextView nameText = memberView.findViewById(R.id.nameText);
                    CardView confirmBtn = memberView.findViewById(R.id.confirmBtn);
                    CardView rejectBtn = memberView.findViewById(R.id.rejectBtn);
                    CardView delBtn = memberView.findViewById(R.id.delBtn);

                    JSONObject obj = editor_published.getJSONObject(i);
                    String schName = obj.optString("schname");
                    String teaName = obj.optString("teaname");
                    String uuid = obj.optString("uuid");

                    nameText.setText(String.format("%s %s", schName, teaName));
                    confirmBtn.setVisibility(View.GONE);
                    rejectBtn.setVisibility(View.GONE);
                    delBtn.setVisibility(View.VISIBLE);

                    delBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            updateApplyStatus(uuid, "0");
                        }
                    });

                    _holder.editorMemberLayout.addView(memberView);
                }

                // Pending reviewers use the same item layout, buttons and status values as pending
                // editors.
                _holder.reviewerApplyLayout.removeAllViews();
                for (int i = 0; i < reviewer_unpublished.length(); i++) {
                    View memberView = inflater.inflate(R.layout.models_app_channel_apply_member_item, null, false);

                    AlleTextView nameText = memberView.findViewById(R.id.nameText);
                    CardView confirmBtn = memberView.findViewById(R.id.confirmBtn);
                    CardView rejectBtn = memberView.findViewById(R.id.rejectBtn);
                    CardView delBtn = memberView.findViewById(R.id.delBtn);

                    JSONObject obj = reviewer_unpublished.getJSONObject(i);
                    String schName = obj.optString("schname");
                    String teaName = obj.optString("teaname");
                    String uuid = obj.optString("uuid");

                    nameText.setText(String.format("%s %s", schName, teaName));
                    confirmBtn.setVisibility(View.VISIBLE);
                    rejectBtn.setVisibility(View.VISIBLE);
                    delBtn.setVisibility(View.GONE);

                    confirmBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            updateApplyStatus(uuid, "1");
                        }
                    });

                    rejectBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            updateApplyStatus(uuid, "3");
                        }
                    });

                    _holder.reviewerApplyLayout.addView(memberView);
                }


                // Accepted reviewers match accepted editors: delete only, sending "0".
                _holder.reviewerMemberLayout.removeAllViews();
                for (int i = 0; i < reviewer_published.length(); i++) {
                    View memberView = inflater.inflate(R.layout.models_app_channel_apply_member_item, null, false);

                    AlleTextView nameText = memberView.findViewById(R.id.nameText);
                    CardView confirmBtn = memberView.findViewById(R.id.confirmBtn);
                    CardView rejectBtn = memberView.findViewById(R.id.rejectBtn);
                    CardView delBtn = memberView.findViewById(R.id.delBtn);

                    JSONObject obj = reviewer_published.getJSONObject(i);
                    String schName = obj.optString("schname");
                    String teaName = obj.optString("teaname");
                    String uuid = obj.optString("uuid");

                    nameText.setText(String.format("%s %s", schName, teaName));
                    confirmBtn.setVisibility(View.GONE);
                    rejectBtn.setVisibility(View.GONE);
                    delBtn.setVisibility(View.VISIBLE);

                    delBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            updateApplyStatus(uuid, "0");
                        }
                    });

                    _holder.reviewerMemberLayout.addView(memberView);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Looks up each child view once per inflated row so binds reuse them; the channel name
         * goes to schnameText and the subscriber count to countText.
         */
        class ChannelViewHolder extends RecyclerView.ViewHolder {
            ImageView headPic;
            AlleTextView schNameText;
            AlleTextView subscribeCountText;
            AlleTextView reviewerCountText;
            AlleTextView editorCountText;
            LinearLayout reviewerApplyLayout;
            LinearLayout reviewerMemberLayout;
            LinearLayout editorApplyLayout;
            LinearLayout editorMemberLayout;

            ChannelViewHolder(View itemView) {
                super(itemView);

                headPic = itemView.findViewById(R.id.headPic);

                schNameText = itemView.findViewById(R.id.schnameText);
                subscribeCountText = itemView.findViewById(R.id.countText);
                reviewerCountText = itemView.findViewById(R.id.reviewerCountText);
                editorCountText = itemView.findViewById(R.id.editorCountText);

                reviewerApplyLayout = itemView.findViewById(R.id.reviewerApplyLayout);
                reviewerMemberLayout = itemView.findViewById(R.id.reviewerMemberLayout);

                editorApplyLayout = itemView.findViewById(R.id.editorApplyLayout);
                editorMemberLayout = itemView.findViewById(R.id.editorMemberLayout);
            }
        }
    }
}
