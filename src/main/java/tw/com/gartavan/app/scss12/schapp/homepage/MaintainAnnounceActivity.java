/*
 * Lists server announcements and opens one in a detail screen when tapped. onCreate sets the
 * layout and calls init, which reads the shared session and the saved account, installs the
 * toolbar, attaches the adapter and sends the list request. The reply reaches onSuccess, which
 * either shows the empty-state text or replaces the announcements list and refreshes the adapter.
 * The inner adapter reads that same list directly, and each row's click handler sends the chosen
 * announcement as a JSON string to MaintainAnnounceDetailActivity. A failed request shows the
 * server's message in a dialog.
 */
package tw.com.gartavan.app.scss12.schapp.homepage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.AnnounceApi;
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

public class MaintainAnnounceActivity extends NetworkStatusActivity implements ActionListener, ApiCallback {

    /**
     * Keeps only the text after the last dot of the runtime class name, so
     * "a.b.MaintainAnnounceActivity" gives "MaintainAnnounceActivity"; used as the log tag.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private AccountData accountData;
    private SchoolApp session;
    /**
     * Shared with the inner adapter, which reads this field on every count, bind and click, so
     * setAnnounces can swap in a new list without passing it along.
     */
    private List<JSONObject> announces = new ArrayList<>();
    private RecyclerView recyclerView;
    private AnnounceAdapter adapter;
    private AlleTextView noDataText;

    /**
     * Order matters. session and accountData must be set before requestAnnounces reads them, and
     * the adapter must exist before initRecyclerView attaches it.
     */
    private void init() {
        session = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        adapter = new AnnounceAdapter(this);
        showTitleFragment();
        initRecyclerView();
        initListeners();
        requestAnnounces();
    }

    /**
     * Needs setContentView to have run first, or findViewById returns null; noDataText is also
     * looked up here because onSuccess toggles it later.
     */
    private void initRecyclerView() {
        noDataText = findViewById(R.id.noDataText);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Builds a fresh list instead of appending, so each reply replaces what was shown, then
     * redraws every row because the whole backing list changed. A non-object element throws
     * JSONException out to onSuccess.
     */
    private void setAnnounces(JSONArray para) throws JSONException{
        announces = new ArrayList<>();
        for (int i = 0 ; i < para.length(); i++){
            JSONObject object = para.getJSONObject(i);
            announces.add(object);
        }
        adapter.notifyDataSetChanged();
    }

    private void initListeners(){

    }




    /**
     * The title is the app name plus "公告", except for the two listed package names, which use a
     * fixed title. It adds the toolbar when the container is empty and replaces it otherwise, so a
     * recreated activity does not stack two toolbars; commitAllowingStateLoss commits even after
     * state is saved instead of throwing.
     */
    private void showTitleFragment(){
        FragmentManager manager = getSupportFragmentManager ();
        FragmentTransaction mTransaction = manager.beginTransaction();
        Fragment fragment = manager.findFragmentById(R.id.modeltopLayout);
        String title = getString(R.string.app_name) + "公告";
        if (getPackageName().equals("tw.com.gartavan.app.scss12.schapp") || getPackageName().equals("tw.com.gartavan.app.scss12.schteaapp")) {
            title = "School+公告";
        }
        if (fragment == null) {
            mTransaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            mTransaction.commitAllowingStateLoss();
        } else {
            mTransaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            mTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Packs the session, app and account values into the request body with method "list". Any
     * exception from building it or from the call is printed and swallowed, which leaves the list
     * empty with no message to the user.
     */
    private void requestAnnounces() {
        try {
            JSONObject para = new JSONObject();
            para.put("method", "list");
            para.put("ostype", "1");
            para.put("appid", SchoolApp.getInstance().getAppId());
            para.put("domain", session.getDomain());
            para.put("country_id", accountData.getCountry());
            para.put("schno", accountData.getSchno());
            para.put("version_name", session.getVersionName());
            para.put("version_id", getString(R.string.maintain_version_id));
            new AnnounceApi(this).fetchServerAnnounce(session.getApiUrl(), para);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ActionListener's cancel callback closes this screen.
     */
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

    /**
     * Logs the failure, then shows its "message" field in a dialog; if that field is absent
     * getString throws, the catch prints it and no dialog appears.
     */
    @Override
    public void onFailure(JSONObject object, String apiName) {
        AppLog.log(tag, "ApiName = " + apiName + " para = " + object);
        try {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage(object.getString("message"))
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers with SchoolApp before anything else, which is the activity count the push service
     * reads; setContentView must come before init because init looks up views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().addActivity(this);
        setContentView(R.layout.activity_maintain_announce);
        init();
    }

    /**
     * Only apiName "getServerAnnounce" is handled; other names are logged and ignored. An empty
     * array just shows the no-data text and leaves the current list as it is, while a non-empty
     * one hides the text and replaces the list.
     */
    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject apiPara) throws JSONException {
        AppLog.log(tag, "ApiName = " + apiName + " para = " + para);
        switch (apiName) {
            case "getServerAnnounce":
                if (para.length() < 1){
                    noDataText.setVisibility(View.VISIBLE);
                }else {
                    noDataText.setVisibility(View.GONE);
                    setAnnounces(para);
                }
                break;
        }
    }
    /**
     * Non-static inner class so it can read the activity's announces field and start activities
     * from it; it has a single view type.
     */
    public class AnnounceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

        private final LayoutInflater inflater;

        public AnnounceAdapter(Context context){
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return announces.size();
        }

        /**
         * optString returns an empty string for a missing key, so absent fields show blank rather
         * than throwing; sdate goes through DateTools with the arguments shown.
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            JSONObject object = announces.get(position);
            AnnounceViewHolder announceHolder = (AnnounceViewHolder) holder;
            announceHolder.titleText.setText(object.optString("title"));
            announceHolder.contentText.setText(object.optString("content"));
            announceHolder.dateText.setText(DateTools.formatWithPattern(object.optString("sdate"), false, "7"));
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Passing the parent with false takes layout params from the RecyclerView without
            // attaching the view, since the RecyclerView attaches it itself.
            View view = inflater.inflate(R.layout.activity_maintain_announce_list_item, parent, false);
            return new AnnounceViewHolder(view);
        }

        class AnnounceViewHolder extends RecyclerView.ViewHolder{

            RelativeLayout layout;
            AlleTextView dateText;
            AlleTextView titleText;
            AlleTextView contentText;

            AnnounceViewHolder(View view){
                super(view);
                this.layout = view.findViewById(R.id.layout);
                this.dateText = view.findViewById(R.id.dateText);
                this.titleText = view.findViewById(R.id.titleText);
                this.contentText = view.findViewById(R.id.contentText);
                this.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition is -1 while the item is removed or awaiting layout;
                        // returning here avoids an out-of-range get on announces.
                        if (getAdapterPosition() < 0){
                            return ;
                        }
                        JSONObject object = announces.get(getAdapterPosition());
                        Intent intent = new Intent(MaintainAnnounceActivity.this, MaintainAnnounceDetailActivity.class);
                        // JSONObject is not Parcelable, so the item travels as a string under
                        // "data", which MaintainAnnounceDetailActivity parses back.
                        intent.putExtra("data", object.toString());
                        startActivity(intent);
                    }
                });
            }
        }
    }
}
