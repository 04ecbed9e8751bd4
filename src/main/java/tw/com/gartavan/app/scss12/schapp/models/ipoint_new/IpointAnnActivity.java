/*
 * Lists the announcements of one points activity. onCreate runs setupPage, which reads the
 * activity JSON from the data extra, wires up the views and toolbar, and requests the list through
 * IpointApi under the name getAnnounce. Results come back through onSuccess or onFailure, and
 * onSuccess hands the rows to the adapter. onResume requests the list again, so a first start
 * sends two requests and returning from the create or detail screen refreshes the list. The create
 * button shows only when is_manage is true, and tapping a row opens the detail screen with both
 * the activity JSON and the row JSON.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.api.IpointApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;

public class IpointAnnActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {

    /**
     * Log tag: the part of the class name after its last dot, e.g. IpointAnnActivity from the full
     * name.
     */
    private final String simpleClassName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private ProgressDialog loadingDialog;
    private AnnouncementAdapter announcementAdapter;
    private RecyclerView recyclerView;
    private FloatingActionButton newButton;
    private AlleTextView noDataView;
    /**
     * Assigned in loadIntentData and read by the toolbar, the button visibility, every request and
     * every intent this screen starts.
     */
    private JSONObject activityData;
    private AccountData userInfo;
    private SchoolApp sessionManager;

    /**
     * Returns the given screen's activityData, which is null until loadIntentData has assigned it.
     */
    static JSONObject getActivityData(IpointAnnActivity ipointAnnActivity) {
        return ipointAnnActivity.activityData;
    }

    /**
     * A missing or blank extra gives an empty object, so later opt reads return their defaults;
     * invalid JSON is printed and activityData keeps its earlier value.
     */
    private void loadIntentData() {
        String data = getIntent().getStringExtra("data");

        try {
            if (StringUtil.isBlank(data)) {
                activityData = new JSONObject();
            } else {
                activityData = new JSONObject(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters: activityData must be loaded before the toolbar and button read it, the views
     * bound before the click listener is set, and the adapter attached before results reach
     * onSuccess.
     */
    private void setupPage() {
        sessionManager = SchoolApp.getInstance();
        userInfo = AccountRepository.getInstance(this).getAccount();
        loadingDialog = new ProgressDialog(this);

        loadIntentData();
        bindViews();
        setupNewButton();
        setupToolbarFragment();

        // optBoolean is false when is_manage is missing, so empty activity data keeps the button
        // hidden.
        if(activityData.optBoolean("is_manage")){
            newButton.setVisibility(View.VISIBLE);
        }else {
            newButton.setVisibility(View.GONE);
        }

        announcementAdapter = new AnnouncementAdapter(this, new ArrayList<>());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(announcementAdapter);

        loadAnnouncements();
    }

    private void bindViews() {
        recyclerView = findViewById(R.id.recyclerView);
        newButton = findViewById(R.id.btn_new);
        noDataView = findViewById(R.id.nodata);
    }

    private void setupNewButton() {
        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(IpointAnnActivity.this, IpointAnnNewActivity.class);
                intent.putExtra("data", activityData.toString());

                startActivity(intent);
            }
        });
    }

    /**
     * Both branches build the same toolbar, titled with activity_name or empty if that is missing.
     * add is used when the container holds no fragment, and replace when one is already there,
     * e.g. after the activity is recreated with its fragments restored.
     */
    private void setupToolbarFragment() {
        FragmentManager fmgr = getSupportFragmentManager();
        FragmentTransaction ftran = fmgr.beginTransaction();

        if (fmgr.findFragmentById(R.id.modeltopLayout) == null) {
            ToolbarFragment tf  = ToolbarFragment.newCustomInstance(activityData.optString("activity_name"), 0, 0);
            ftran.add(R.id.modeltopLayout, tf);
            ftran.commit();
        } else {
            ToolbarFragment tf  = ToolbarFragment.newCustomInstance(activityData.optString("activity_name"), 0, 0);
            ftran.replace(R.id.modeltopLayout, tf);
            ftran.commit();
        }
    }

    /**
     * The dialog opened here is closed in onSuccess or onFailure. The request body is
     * {activity_uuid: uuid}, with an empty string when the activity has no uuid, and the name
     * getAnnounce comes back as apiName in the callbacks.
     */
    private void loadAnnouncements() {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("activity_uuid", activityData.optString("uuid"));

            IpointApi ipointApi = new IpointApi(this);
            ipointApi.selectAnnounce("getAnnounce",
                    sessionManager.getTargetUrlBase(),
                    jsonObject,
                    userInfo.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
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
     * Shows the server's message, or a generic error when para has none, keeping only the text
     * after the first colon. For example, "Error: not found" becomes " not found" with its leading
     * space. A message with no colon stays whole, because indexOf gives -1 and substring then
     * starts at 0.
     */
    @Override
    public void onFailure(JSONObject para, String apiName) {
        loadingDialog.dismiss();

        try {
            String message;
            if (para.has("message")) {
                message = para.getString("message");
            } else {
                message = getString(R.string.unkoown_error);
            }
            message = message.substring(message.indexOf(":") + 1);

            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(message).setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_ann_new);

        SchoolApp.getInstance().registerActivity(this);

        setupPage();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // This also runs right after onCreate, so the first start loads twice; on return from
        // another screen it picks up new announcements and any change in read state.
        loadAnnouncements();
    }

    @Override
    public void onReset2() {

    }

    /**
     * Dismisses the dialog for any apiName, then routes by name; only getAnnounce is handled.
     */
    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra) {
        AppLog.log(simpleClassName, "ApiName = " + apiName + " para = " + para + " extra = " + extra);

        loadingDialog.dismiss();

        switch (apiName) {
            case "getAnnounce":
                List<JSONObject> items = new ArrayList<>();
                // optJSONObject gives null for an entry that is not an object, so items can hold
                // nulls.
                for (int i = 0; i < para.length(); i++) {
                    items.add(para.optJSONObject(i));
                }

                // An empty array shows the no-data view; the adapter still receives the empty
                // list, so any old rows are cleared.
                if (items.size() == 0) {
                    noDataView.setVisibility(View.VISIBLE);
                } else {
                    noDataView.setVisibility(View.GONE);
                }

                announcementAdapter.setItems(items);
                break;

        }
    }

    /**
     * Holds the list it is given rather than a copy; setItems swaps it in and notifyDataSetChanged
     * redraws every row.
     */
    public class AnnouncementAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private List<JSONObject> items;

        public AnnouncementAdapter(Context context, List<JSONObject> items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        public void setItems(List<JSONObject> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject item = items.get(position);
            // The cast holds because onCreateViewHolder only ever creates AnnouncementViewHolder.
            AnnouncementViewHolder viewHolder = (AnnouncementViewHolder) holder;

            try {
                String title = item.optString("title");
                String content = item.optString("content");
                String sdate = item.optString("sdate");
                String announceUuid = item.optString("uuid");

                viewHolder.titleView.setText(title);
                viewHolder.contentView.setText(content);
                viewHolder.dateView.setText(DateTools.formatPattern(sdate, true, "yyyy-MM-dd"));

                // already read announcements are shown in normal weight, unread ones in bold
                if(IpointHelper.getAnnotation(IpointAnnActivity.this).contains(announceUuid)){
                    viewHolder.titleView.setTypeface(Typeface.DEFAULT);
                }else {
                    viewHolder.titleView.setTypeface(Typeface.DEFAULT_BOLD);
                }

                // A new listener is set on each bind because holders are reused across positions,
                // and each click must send this row's item.
                viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(IpointAnnActivity.this, IpointAnnDetailActivity.class);
                        intent.putExtra("data", activityData.toString());
                        intent.putExtra("object", item.toString());

                        startActivity(intent);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // With attachToRoot false the RecyclerView adds the view itself, while parent still
            // supplies the layout params.
            View view = inflater.inflate(R.layout.item_ipoint_announce_new, parent, false);

            return new AnnouncementViewHolder(view);
        }

        /**
         * Looks up the row's views once per holder so that later binds can reuse them.
         */
        class AnnouncementViewHolder extends RecyclerView.ViewHolder {
            LinearLayout itemLayout;
            AlleTextView titleView, dateView, contentView;

            AnnouncementViewHolder(View itemView) {
                super(itemView);

                itemLayout = itemView.findViewById(R.id.layout);
                titleView = itemView.findViewById(R.id.tv_title);
                dateView = itemView.findViewById(R.id.tv_sdate);
                contentView = itemView.findViewById(R.id.tv_content);
            }
        }
    }
}
