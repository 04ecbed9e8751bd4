/*
 * Lists pending point requests for one activity and lets the user pass or refuse each one, or pass
 * all of them at once from the toolbar. The first list comes from the "verifyList" intent extra
 * rather than from a request. After each successful update the list is fetched again with
 * getVerifyList, the reply replaces verifyList, and an empty reply closes the page. verifyList is
 * the state shared by the adapter contents and onConfirm, which builds the approve-all request
 * from it. Each request opens the shared loading dialog, which onSuccess or onFailure closes.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.app.AlertDialog;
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

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import app.api.IpointApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class IpointPointVerifyActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {

    private SchoolApp session;
    private AccountData account;
    private ProgressDialog loadingDialog;

    private JSONObject activityData;
    /**
     * Current pending entries, replaced by each getVerifyList reply, so approve-all covers the
     * latest fetched list.
     */
    private JSONArray verifyList;

    private RecyclerView recyclerView;
    private VerifyAdapter adapter;

    /**
     * Class name after the last dot, used as the log tag.
     */
    private final String simpleName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_point_verify_new);
        SchoolApp.getInstance().registerActivity(this);
        setupPage();
    }

    /**
     * Blank or missing extras become an empty object and an empty array, so the toolbar gets an
     * empty title and the list starts empty.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        String json = intent.getStringExtra("data");
        String verifyListJson = intent.getStringExtra("verifyList");
        try {
            if (StringUtil.isBlank(json)) {
                this.activityData = new JSONObject();
            } else {
                this.activityData = new JSONObject(json);
            }
            if (StringUtil.isBlank(verifyListJson)) {
                this.verifyList = new JSONArray();
            } else {
                this.verifyList = new JSONArray(verifyListJson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * readIntentExtras must run before the loop below, which reads verifyList to fill the initial
     * rows.
     */
    private void setupPage() {
        session = SchoolApp.getInstance();
        account = AccountRepository.getInstance(this).getAccount();
        loadingDialog = new ProgressDialog(this);
        readIntentExtras();
        bindViews();
        setupFooter();
        showTopFragment();

        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < verifyList.length(); i++) {
            items.add(verifyList.optJSONObject(i));
        }
        adapter = new VerifyAdapter(this, items);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    private void bindViews() {
        recyclerView = findViewById(R.id.recyclerView);
    }

    private void setupFooter() {

    }

    private void showTopFragment(){
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        Fragment fg = fm.findFragmentById(R.id.modeltopLayout);

        // The toolbar always offers the approve-all menu text; its confirm action lands in
        // onConfirm.
        ToolbarFragment topFragment = ToolbarFragment.newCustomInstanceWithMenuText(
                activityData.optString("activity_name"), 0, "全部通過");

        // Add on first creation, replace otherwise, so the container holds a single toolbar.
        if(fg==null){
            transaction.add(R.id.modeltopLayout, topFragment);
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, topFragment);
            transaction.commit();
        }
    }

    @Override
    public void onCancel() {
        finish();
    }

    /**
     * Each entry is prefixed with a comma, and then the first comma is cut: uuids "u1" and "u2"
     * give ",u1,u2" and then "u1,u2". With no entries the string stays empty, and the request
     * carries only method and status.
     */
    @Override
    public void onConfirm() {
        // approve every pending entry at once, as a comma-separated uuid list
        String uuids = "";
        for (int i = 0; i < verifyList.length(); i++) {
            uuids += String.format(",%s", verifyList.optJSONObject(i).optString("uuid"));
        }
        if (!StringUtil.isBlank(uuids)) {
            uuids = uuids.substring(1);
        }
        // Status "1" is the same value the per-row pass button sends.
        sendVerifyUpdate("1", null, uuids);
    }

    @Override
    public void onReset2() {}

    /**
     * Called only after a successful update, to refresh the list from the server.
     */
    private void loadVerifyList() {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {
            JSONObject param = new JSONObject();
            param.put("method", "getVerifyList");
            param.put("activity_uuid", activityData.optString("uuid"));
            IpointApi api = new IpointApi(this);
            api.selectPointmgt("getVerifyList", session.getTargetUrlBase(), param, account.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callers pass either a single uuid (row buttons) or a comma list (approve-all), leaving the
     * other null. A blank value is left out of the request. Pass sends status "1" and refuse sends
     * "2".
     */
    private void sendVerifyUpdate(String status, String uuid, String uuids) {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {
            JSONObject param = new JSONObject();
            param.put("method", "updateVerify");
            param.put("status", status);
            if (!StringUtil.isBlank(uuid)) {
                param.put("uuid", uuid);
            }
            if (!StringUtil.isBlank(uuids)) {
                param.put("uuids", uuids);
            }
            IpointApi api = new IpointApi(this);
            api.updatePointmgt("updateVerify", session.getTargetUrlBase(), param, account.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray result, String apiName, JSONObject extra) {
        AppLog.log(simpleName, "ApiName = " + apiName + " para = " + result + " extra = " + extra);
        loadingDialog.dismiss();
        switch (apiName) {
            case "getVerifyList":
                // An empty reply closes the page, but the code below still runs and clears the
                // adapter.
                if (result.length() == 0) {
                    finish();
                }
                this.verifyList = result;
                List<JSONObject> items = new ArrayList<>();
                for (int i = 0; i < verifyList.length(); i++) {
                    items.add(verifyList.optJSONObject(i));
                }
                adapter.setItems(items);
                break;
            case "updateVerify":
                // The "value" of the first result object decides success. Above 0, a success toast
                // appears and the list reloads, so handled entries drop out of it. Otherwise the
                // toast shows "msg" from extra, or a default failure text when that is absent.
                int update = result.optJSONObject(0).optInt("value");
                if (update > 0) {
                    Toast.makeText(this, "審核成功", Toast.LENGTH_SHORT).show();
                    loadVerifyList();
                } else {
                    Toast.makeText(this, extra.optString("msg", "審核失敗"), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onFailure(JSONObject error, String apiName) {
        // Closed before the error dialog opens. With no colon in the message, indexOf gives -1 and
        // the full text is shown; with one, only the part after it is shown.
        loadingDialog.dismiss();
        try {
            String msg;
            if (error.has("message")) {
                msg = error.getString("message");
            } else {
                msg = getString(R.string.unkoown_error);
            }
            // show only the text after the first colon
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

    /**
     * Rows are raw JSON objects; setItems replaces the whole list and redraws every row.
     */
    public class VerifyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;
        private List<JSONObject> items;

        public VerifyAdapter(Context context, List<JSONObject> items) {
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
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_ipoint_point_verify_new, parent, false);
            return new VerifyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject item = items.get(position);
            VerifyViewHolder vh = (VerifyViewHolder)holder;
            try {
                item.optInt("id");
                String uuid = item.optString("uuid");
                String name = item.optString("hold_name");
                String idno = item.optString("hold_idno");
                String posname = item.optString("hold_posname");
                String schno = item.optString("hold_schno");
                int point = item.optInt("point");

                // Photo path built from the requester's hold_schno and hold_idno; a failed load
                // falls back to the default account icon.
                String photoRequest = String.format("%s/central/%s/photoes/people/%s.jpg", session.getTargetUrlBase(), schno, idno);
                Glide.with(IpointPointVerifyActivity.this).load(photoRequest).error(R.drawable.icon_account_default).into(vh.photoView);

                // Position before name, separated by one space.
                vh.nameView.setText(String.format("%s %s", posname, name));
                // Raw point count followed by the 點 suffix.
                vh.contentView.setText(String.format("%s點", point));
                // Listeners are set on every bind and replace the earlier ones, so a recycled row
                // acts on the uuid of the item it now shows.
                vh.refuseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendVerifyUpdate("2", uuid, null);
                    }
                });
                vh.passButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendVerifyUpdate("1", uuid, null);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Looks up the row's views once, when the row is inflated.
         */
        class VerifyViewHolder extends RecyclerView.ViewHolder {

            LinearLayout layout;
            RoundedImageView photoView;
            AlleTextView nameView;
            AlleTextView contentView;
            CardView refuseButton;
            CardView passButton;

            VerifyViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                photoView = itemView.findViewById(R.id.img_pic);
                nameView = itemView.findViewById(R.id.tv_name);
                contentView = itemView.findViewById(R.id.tv_content);
                refuseButton = itemView.findViewById(R.id.cardview_refuse);
                passButton = itemView.findViewById(R.id.cardview_pass);

            }
        }
    }
}
