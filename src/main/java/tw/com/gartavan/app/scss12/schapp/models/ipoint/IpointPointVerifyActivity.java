/*
 * Lists pending point requests and lets a reviewer pass or refuse each one, or pass all at once.
 * The first rows come from the "verifyList" extra rather than from a request; each row's pass or
 * refuse button calls sendVerify with status "1" or "2" and that row's uuid, while the toolbar
 * confirm sends status "1" with every uuid in verifyList joined by commas. When updateVerify
 * reports success, the list is fetched again with getVerifyList, which replaces verifyList and the
 * adapter's rows, and the screen closes when nothing is left. verifyList is the state shared by
 * the adapter setup, onConfirm and the reload.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint;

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

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import app.api.IpointApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class IpointPointVerifyActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
    /**
     * Keeps the text after the last dot of the class name, e.g. "IpointPointVerifyActivity"; used
     * as the log tag in onSuccess.
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp session;
    private AccountData accountData;
    private ProgressDialog progressDialog;

    //input
    private JSONObject extraData;
    /**
     * Holds the current requests; each getVerifyList reply replaces it, so "pass all" always uses
     * the latest list.
     */
    private JSONArray verifyList;

    private RecyclerView recyclerView;
    private VerifyAdapter adapter;

    /**
     * A blank or absent extra gives an empty object or array, so the loop in setupViews and
     * onConfirm's loop run zero times.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        String data = intent.getStringExtra("data");
        String verify = intent.getStringExtra("verifyList");
        try {
            if (StringUtil.isBlank(data)) {
                extraData = new JSONObject();
            } else {
                extraData = new JSONObject(data);
            }
            if (StringUtil.isBlank(verify)) {
                verifyList = new JSONArray();
            } else {
                verifyList = new JSONArray(verify);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The rows first shown come straight from the intent's list; no request is made when the
     * screen opens.
     */
    private void setupViews() {
        session = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        progressDialog = new ProgressDialog(this);

        readIntentExtras();

        bindRecyclerView();
        bindViews();
        setupFragment();

        List<JSONObject> obs = new ArrayList<>();
        for (int i = 0; i < verifyList.length(); i++) {
            // An element that is not a JSON object is added as null.
            JSONObject ob = verifyList.optJSONObject(i);
            obs.add(ob);
        }
        adapter = new VerifyAdapter(this, obs);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    private void bindRecyclerView() {
        recyclerView = findViewById(R.id.recyclerView);
    }

    private void bindViews() {
    }

    /**
     * Always uses the toolbar carrying the "pass all" menu text; add or replace keeps one toolbar
     * in modeltopLayout, as in the record screen.
     */
    private void setupFragment() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment fragment = manager.findFragmentById(R.id.modeltopLayout);
        String title = "IPoint-點數管理";
        String confirmText = "全部通過";
        Fragment toolbarFragment = ToolbarFragment.newCustomInstanceWithMenuText(title, 0, confirmText);

        if (fragment == null) {
            transaction.add(R.id.modeltopLayout, toolbarFragment);
            transaction.commitAllowingStateLoss();
        } else {
            transaction.replace(R.id.modeltopLayout, toolbarFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Called only after a successful updateVerify, to refresh the rows that remain.
     */
    private void loadVerifyList() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        try {
            JSONObject para = new JSONObject();
            para.put("method", "getVerifyList");
            para.put("activity_uuid", extraData.optString("uuid"));

            IpointApi api = new IpointApi(this);
            api.selectPointmgt("getVerifyList", session.getBaseUrl(), para, accountData.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * uuid is used for a single row and uuids for the batch; a blank one is left out of the
     * request. Status "1" comes from pass and pass-all, "2" from refuse.
     */
    private void sendVerify(String status, String uuid, String uuids) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        try {
            JSONObject para = new JSONObject();
            para.put("method", "updateVerify");
            para.put("status", status);
            if (!StringUtil.isBlank(uuid)) {
                para.put("uuid", uuid);
            }
            if (!StringUtil.isBlank(uuids)) {
                para.put("uuids", uuids);
            }

            IpointApi api = new IpointApi(this);
            api.updatePointmgt("updateVerify", session.getBaseUrl(), para, accountData.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCancel() {
        finish();
    }

    /**
     * Builds ",u1,u2" and drops the first comma to send "u1,u2". With an empty list uuids stays
     * "", so the request carries status "1" and no uuids.
     */
    @Override
    public void onConfirm() {
        //全部通過
        String uuids = "";
        for (int i = 0; i < verifyList.length(); i++) {
            JSONObject ob = verifyList.optJSONObject(i);
            uuids += String.format(",%s", ob.optString("uuid"));
        }
        if (!StringUtil.isBlank(uuids)) {
            uuids = uuids.substring(1);
        }
        sendVerify("1", null, uuids);
    }


    @Override
    public void onReset2() {
    }


    /**
     * Shows the text after the first colon of the error's "message"; with no colon the whole
     * message shows, and a missing "message" uses the unknown-error string.
     */
    @Override
    public void onFailure(JSONObject error, String apiName) {
        progressDialog.dismiss();
        try {
            String msg = error.has("message") == true ? error.getString("message") : (getString(R.string.unkoown_error));
            String errorMsg = msg.substring(msg.indexOf(":") + 1);
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(errorMsg)
                    .setPositiveButton(R.string.confirm, null);
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // The layout is set first because setupViews looks up the RecyclerView and the toolbar
        // container.
        super.onCreate(bundle);
        setContentView(R.layout.activity_ipoint_point_verify);
        SchoolApp.getInstance().registerActivity(this);
        setupViews();
    }

    @Override
    public void onSuccess(JSONArray result, String apiName, JSONObject extra) {
        AppLog.debug(tag, "ApiName = " + apiName + " para = " + result + " extra = " + extra);
        progressDialog.dismiss();
        switch (apiName) {
            case "getVerifyList":
                // An empty reply calls finish, and the rest of this case still runs on the empty
                // array.
                if (result.length() == 0) {
                    finish();
                }
                verifyList = result;
                List<JSONObject> obs = new ArrayList<>();
                for (int i = 0; i < verifyList.length(); i++) {
                    JSONObject ob = verifyList.optJSONObject(i);
                    obs.add(ob);
                }
                adapter.setVerifies(obs);
                break;

            // Success is judged by the "value" field of the first result element. A value above 0
            // shows a toast and reloads the list. Otherwise the toast shows extra's "msg", or the
            // default failure text if "msg" is absent.
            case "updateVerify":
                // Reads the first element of the reply; optInt gives 0 when "value" is missing,
                // which counts as failure.
                JSONObject ob = result.optJSONObject(0);
                int value = ob.optInt("value");
                if (value > 0) {
                    Toast.makeText(this,"審核成功",Toast.LENGTH_SHORT).show();
                    loadVerifyList();
                } else {
                    Toast.makeText(this, extra.optString("msg", "審核失敗"), Toast.LENGTH_SHORT).show();
                }

                break;
        }
    }

    /**
     * Inner class, so the row buttons can call the activity's sendVerify and use its session.
     */
    public class VerifyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<JSONObject> verifies;
        private final LayoutInflater inflater;

        public VerifyAdapter(Context context, List<JSONObject> verifies) {
            inflater = LayoutInflater.from(context);
            this.verifies = verifies;
        }

        /**
         * Replaces the list reference and redraws every row.
         */
        public void setVerifies(List<JSONObject> verifies) {
            this.verifies = verifies;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return verifies.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Row fields use the "hold_" keys; missing keys give "" for text and 0 for point.
            final JSONObject ob = verifies.get(position);
            VerifyViewHolder vh = (VerifyViewHolder) holder;
            try {
                int id = ob.optInt("id");
                // Final so the click handlers below capture it; each bind sets new handlers, so a
                // recycled row sends its current uuid.
                final String uuid = ob.optString("uuid");
                String name = ob.optString("hold_name");
                String idno = ob.optString("hold_idno");
                String posName = ob.optString("hold_posname");
                String schno = ob.optString("hold_schno");
                int point = ob.optInt("point");

                String imgUrl = String.format("%s/central/%s/photoes/people/%s.jpg", session.getBaseUrl(), schno, idno);
                Glide.with(IpointPointVerifyActivity.this)
                        .load(imgUrl)
                        .error(R.drawable.icon_account_default)
                        .into(vh.imgPic);

                String displayName = String.format("%s %s", posName, name);
                // E.g. point 3 gives "該人員申請點數3點".
                String content = String.format("該人員申請點數%s點", point);

                vh.tvName.setText(displayName);
                vh.tvContent.setText(content);

                // Refuse sends status "2" for this row only.
                vh.cardRefuse.setOnClickListener(view -> {
                    sendVerify("2", uuid, null);
                });
                vh.cardPass.setOnClickListener(view -> {
                    sendVerify("1", uuid, null);
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated against the parent for layout parameters but not attached; RecyclerView
            // attaches the row.
            View itemView = inflater.inflate(R.layout.item_ipoint_point_verify, parent, false);
            return new VerifyViewHolder(itemView);
        }

        /**
         * Holds the row's photo, texts and the refuse and pass buttons so binding needs no
         * lookups.
         */
        class VerifyViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            RoundedImageView imgPic;
            AlleTextView tvName;
            AlleTextView tvContent;
            CardView cardRefuse;
            CardView cardPass;

            VerifyViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                imgPic = itemView.findViewById(R.id.img_pic);
                tvName = itemView.findViewById(R.id.tv_name);
                tvContent = itemView.findViewById(R.id.tv_content);
                cardRefuse = itemView.findViewById(R.id.cardview_refuse);
                cardPass = itemView.findViewById(R.id.cardview_pass);
            }
        }
    }

}
