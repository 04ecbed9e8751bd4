/*
 * Lists announcements waiting for review and opens a detail screen with management controls for
 * the one tapped. initAll sends two AnnPushApi requests, one for school options and one for the
 * approval list. onSuccess routes each reply by api name: the list replaces items, which the inner
 * ReviewAdapter binds, and the options fill schoolMap, keyed by each school's value. Returning
 * from the detail screen reloads the approval list whatever the result. Each row shows the
 * channel, relative date, issue name, title and the cover image, or the channel logo when there is
 * no cover.
 */
package tw.com.gartavan.app.scss12.schapp.models.appchannel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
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
import app.util.DateTools;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Passes itself as the ApiCallback to each AnnPushApi it creates, so both replies come back to
 * onSuccess or onFailure here.
 */
public class AppChannelReviewActivity extends NetworkStatusActivity
        implements ApiCallback, ActionListener {

    /**
     * Log tag made of the text after the last dot of the full class name.
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private AccountData accountData;
    /**
     * Cached SchoolApp instance, used for activity registration and the rapid-click check.
     */
    private SchoolApp session;

    // View
    private ToolbarFragment topFragment;
    private RecyclerView listRecycle;

    // Adapter
    private ReviewAdapter adapter;

    // Parameter
    private ArrayList<JSONObject> items = new ArrayList<>();
    private final String[] colors = {"#442e81", "#e79d50", "#15bc89", "#831e98", "#268bd5"};
    /**
     * Filled by loadSchools with one entry per school_list item, keyed by its value string. A
     * repeated value keeps the last item.
     */
    private final HashMap<String, JSONObject> schoolMap = new HashMap<String, JSONObject>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = SchoolApp.getInstance();
        session.registerActivity(this);
        // Set before initAll, since initRecycler looks up listRecycle in this layout.
        setContentView(R.layout.models_app_channel_apply);

        this.initAll();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads on every return, whatever requestCode and resultCode are, so changes made on the
        // detail screen show up.
        this.loadApprovalList();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back key event closes the screen through onCancel; repeats from a held
        // key go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            this.onCancel();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    //region View
    private void initAll() {

        this.accountData = AccountRepository.getInstance(this).getAccount();
        // The adapter must exist before initRecycler attaches it.
        this.adapter = new ReviewAdapter(this);

        this.showTopTitle("訊息審核", 1);
        this.initRecycler();
        this.setupEmptyView();

        // Both requests are sent here, and onSuccess handles each reply by its api name, so
        // schoolMap and items are filled independently of each other.
        this.loadOptions();
        this.loadApprovalList();
    }

    private void startDetail(int position) {
        // A tap that isRapidClick flags as too quick is ignored.
        if (session.isRapidClick()) return;

        JSONObject item = items.get(position);

        Intent intent = new Intent(AppChannelReviewActivity.this, AppChannelDetailActivity.class);
        // The detail screen receives the whole item as a JSON string, plus showManageView set to
        // true. Request code 228 is not checked when the result comes back.
        intent.putExtra("data", item.toString());
        intent.putExtra("showManageView", true);
        startActivityForResult(intent, 228);

    }

    private void initRecycler() {
        // RecyclerView
        this.listRecycle = this.findViewById(R.id.listRecycle);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        listRecycle.setLayoutManager(layoutManager);
        listRecycle.setAdapter(this.adapter);
    }

    private void setupEmptyView() {
    }

    private void showTopTitle(String title, int rtnType) {
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Adds the toolbar on first creation and replaces an existing one otherwise, keeping
        // topFragment pointing at the fragment now shown. commitAllowingStateLoss lets the commit
        // run after state has been saved.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            this.topFragment = ToolbarFragment.newInstance(title, rtnType);
            ft.add(R.id.modeltopLayout, this.topFragment);
            ft.commitAllowingStateLoss();
        }
        else {
            this.topFragment = ToolbarFragment.newInstance(title, rtnType);
            ft.replace(R.id.modeltopLayout, this.topFragment);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onCancel() {
        this.finish();
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onReset2() {

    }
    //endregion

    //region Api Callback
    @Override
    public void onFailure(JSONObject response, String apiname) {
        try {
            final String msg;

            if (response.has("message")) {
                msg = response.getString("message");
            } else {
                msg = getString(R.string.unkoown_error);
            }

            // Keeps the text after the first colon, e.g. E01:Token expired becomes Token expired.
            // With no colon, the start index is 0 and the whole message is shown.
            String message = msg.substring(msg.indexOf(":") + 1);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray response, String apiname, JSONObject para_org) throws JSONException {
        AppLog.log(className, "ApiName = " + apiname + " para = " + response);
        // para_org is logged as well, because the getOption case reads its data from it rather
        // than from response.
        AppLog.log(className, "ApiName = " + apiname + " extra = " + para_org);

        // Replies with any other api name are ignored.
        switch (apiname) {
            case "post_getEduAnnpush":
                this.showItems(response, para_org);
                break;

            case "getOption":
                // The school options are taken from the school_list in para_org, not from the
                // response array.
                this.loadSchools(para_org);
                break;

        }
    }
    //endregion

    //region Load Data
    public void showItems(JSONArray array, JSONObject para_org) throws JSONException {
        // A new list is assigned to items before it is filled, then the adapter is told once that
        // everything changed. An empty array leaves an empty list.
        ArrayList<JSONObject> temp = new ArrayList<>();
        this.items = temp;

        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);

            temp.add(item);
        }

        this.adapter.notifyDataSetChanged();
    }

    private void loadSchools(JSONObject data) throws JSONException {
        // A missing school_list leaves schoolMap as it was, but the adapter is still notified.
        JSONArray array = data.optJSONArray("school_list");

        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                String value = item.optString("value");

                this.schoolMap.put(value, item);
            }

        }

        this.adapter.notifyDataSetChanged();
    }

    //region Api call
    protected void loadApprovalList() {

        JSONObject param = new JSONObject();
        try {
            // Exceptions while building or sending the request are printed, and items stays as it
            // was.
            param.put("method", "approve_list");

            AnnPushApi api = new AnnPushApi(this);
            api.fetchEduAnnpush(SchoolApp.getInstance().getTargetUrlBase(), param, SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    protected void loadOptions() {

        JSONObject postbody = new JSONObject();
        try {
            // Each option flag is the string 1, and return_type is webapi. A JSONException here is
            // printed, and the request is still sent with the fields added so far.
            postbody.put("area", "1");
            postbody.put("city", "1");
            postbody.put("role", "1");
            postbody.put("relation", "1");
            postbody.put("schtype", "1");
            postbody.put("school", "1");
            postbody.put("grade", "1");
            postbody.put("schpos", "1");
            postbody.put("return_type", "webapi");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AnnPushApi api = new AnnPushApi(this);
        api.fetchOption(SchoolApp.getInstance().getTargetUrlBase(), postbody, SchoolApp.getInstance().getAccessToken());

    }
    //endregion

    //endregion

    //region Adapter
    class ReviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;
        private final Context context;

        public ReviewAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            // Reads the activity's items list, which showItems replaces on each reply.
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            JSONObject item = items.get(position);
            ReviewViewHolder holder_ = (ReviewViewHolder) holder;

            String title = item.optString("title");
            String cover = item.optString("cover");
            // Image paths are relative; they are resolved against the prefix from getTargetUrlBase.
            String url = SchoolApp.getInstance().getTargetUrlBase().concat(cover);
            // The sdate string is passed through DateTools.relativeTime, and the result is shown
            // as the row's date.
            String date = DateTools.relativeTime(item.optString("sdate"));
            String channel = item.optString("channel_name");
            String issue = item.optString("issue_name");

            // The channel card is hidden on every row, and channel_name is shown in schText
            // instead.
            holder_.channelCardView.setVisibility(View.GONE);
            holder_.schText.setText(channel);
            holder_.dateText.setText(date);
            holder_.issueText.setText(issue);


            // With an empty cover, the channel_logo path is loaded instead, also prefixed with
            // getTargetUrlBase. Either way Glide loads into the recycled picView, so the previous
            // row's image request is replaced.
            if (cover.isEmpty()) {
                String logoPath = item.optString("channel_logo");
                String logoUrl = SchoolApp.getInstance().getTargetUrlBase().concat(logoPath);

                Glide.with(context)
                        .load(logoUrl)
                        .into(holder_.picView);
            }
            else {
                Glide.with(context)
                        .load(url)
                        .into(holder_.picView);
            }

            // The title is set back to normal style on every bind, so a recycled row does not keep
            // a style from an earlier item.
            holder_.titleText.setTypeface(Typeface.create(holder_.titleText.getTypeface(), Typeface.NORMAL));
            holder_.titleText.setText(title);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.models_app_channel_list_item, parent, false);
            return new ReviewViewHolder(itemView);
        }

        //region ReviewViewHolder
        class ReviewViewHolder extends RecyclerView.ViewHolder {

            AlleTextView channelText;
            AlleTextView titleText;
            AlleTextView dateText;
            AlleTextView issueText;
            ImageView picView;
            ConstraintLayout layout;
            LinearLayout channelLayout;
            CardView channelCardView;
            AlleTextView schText;

            ReviewViewHolder(View itemView) {
                super(itemView);

                channelText = itemView.findViewById(R.id.channelText);
                titleText = itemView.findViewById(R.id.titleText);
                dateText = itemView.findViewById(R.id.dateText);
                issueText = itemView.findViewById(R.id.issueText);
                picView = itemView.findViewById(R.id.picView);
                layout = itemView.findViewById(R.id.layout);
                channelLayout = itemView.findViewById(R.id.channelLayout);
                channelCardView = itemView.findViewById(R.id.channelCardView);
                schText = itemView.findViewById(R.id.schText);

                itemView.findViewById(R.id.layout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // getAdapterPosition is negative while the row has no adapter position, so
                        // the tap is dropped instead of indexing items.
                        if (getAdapterPosition() < 0) {
                            return;
                        }

                        startDetail(getAdapterPosition());
                    }
                });

            }

        }
        //endregion

    }
    //endregion
}
