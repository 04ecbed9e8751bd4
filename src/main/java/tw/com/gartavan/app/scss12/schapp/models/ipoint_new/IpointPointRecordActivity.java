/*
 * Shows one person's point-giving record within a point activity: a header with the person's
 * position title, name, photo and two point totals, a list of past grants, and a toolbar that can
 * open a dialog to request points. setupPage reads the intent extras into schNo, idNo and
 * activityData, binds the views, builds the toolbar from activityData, fills the header and then
 * fires the getGiveRecord request. Replies arrive through the ApiCallback methods. These close the
 * loading dialog that each request opened, then either fill the adapter and totals or show an
 * error dialog. A point request goes out as newVerify, and its success only closes the loading
 * dialog.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import app.data.PositionStore;
import app.data.TeacherCache;
import app.model.AccountData;
import app.model.PersonRecord;
import app.util.DateTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class IpointPointRecordActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {

    private SchoolApp session;
    private AccountData account;
    private ProgressDialog loadingDialog;

    private String schNo;
    private String idNo;
    private JSONObject activityData;

    private RoundedImageView photoView;
    private AlleTextView nameView;
    private AlleTextView pointUsedView;
    private AlleTextView pointHoldView;
    private RecyclerView recyclerView;
    private RecordAdapter adapter;

    /**
     * Class name without its package, used as the log tag: for "a.b.IpointPointRecordActivity" the
     * text after the last dot is "IpointPointRecordActivity".
     */
    private final String simpleName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_point_record);
        SchoolApp.getInstance().registerActivity(this);
        setupPage();
    }

    /**
     * A missing or blank "data" extra yields an empty JSONObject, so later optString and
     * optBoolean reads return their defaults ("" and false) instead of failing.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        this.schNo = intent.getStringExtra("schno");
        this.idNo = intent.getStringExtra("idno");
        String json = intent.getStringExtra("data");
        try {
            if (StringUtil.isBlank(json)) {
                this.activityData = new JSONObject();
            } else {
                this.activityData = new JSONObject(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The order matters: activityData must be read before showTopFragment uses it, views must be
     * bound before the name and photo are set, and the adapter must exist before loadGiveRecords,
     * whose reply calls adapter.setItems.
     */
    private void setupPage() {
        session = SchoolApp.getInstance();
        account = AccountRepository.getInstance(this).getAccount();
        loadingDialog = new ProgressDialog(this);
        readIntentExtras();
        bindViews();
        setupHeader();
        showTopFragment();

        // When no cached teacher matches idNo, the name view keeps whatever its layout shows.
        PersonRecord person = TeacherCache.getInstance(this).findTeacher(idNo);
        if (person != null) {
            String title = PositionStore.getInstance(this).getPosName(person.getPosId());
            // Position title first, then name, separated by one space.
            String name = String.format("%s %s", title, person.getName());
            nameView.setText(name);
        }

        // The photo path is built from the server base URL, the school number and the id number.
        // The same pattern is used for each row in the list.
        String photoRequest = String.format("%s/central/%s/photoes/people/%s.jpg", session.getTargetUrlBase(), schNo, idNo);
        // If the photo fails to load, the default account icon is shown instead.
        Glide.with(this).load(photoRequest).error(R.drawable.icon_account_default).into(photoView);

        adapter = new RecordAdapter(this, new ArrayList<>());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        loadGiveRecords();
    }

    private void bindViews() {
        photoView = findViewById(R.id.img_pic);
        nameView = findViewById(R.id.tv_name);
        pointUsedView = findViewById(R.id.tv_point_used);
        pointHoldView = findViewById(R.id.tv_point_hold);
        recyclerView = findViewById(R.id.recyclerView);
    }

    private void setupHeader() {

    }

    /**
     * The toolbar variant depends on two flags. A giver who is not a manager (is_manage false,
     * is_giver true) gets the menu text for requesting points. Anyone else gets the plain
     * instance, including a manager who is also a giver and data with neither flag set.
     */
    private void showTopFragment(){
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        Fragment fg = fm.findFragmentById(R.id.modeltopLayout);
        ToolbarFragment topFragment;
        if (!activityData.optBoolean("is_manage") && activityData.optBoolean("is_giver")) {
            topFragment = ToolbarFragment.newCustomInstanceWithMenuText(activityData.optString("activity_name"), 0, "申請點數");
        } else {
            topFragment = ToolbarFragment.newInstance(activityData.optString("activity_name"), 4);
        }
        // Add on first creation and replace when the container already holds a fragment, so only
        // one toolbar sits in the layout.
        if (fg == null) {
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
     * Opens the request dialog; no other path in this class starts a newVerify request.
     */
    @Override
    public void onConfirm() {
        showPointDialog();
    }

    @Override
    public void onReset2() {}

    /**
     * Dialog for choosing how many points to request, starting at 1; minus and plus step the
     * number by one, and confirm sends it.
     */
    private void showPointDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_ipoint_new_point, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(view);

        final AlertDialog dialog = builder.create();
        CardView lessButton = view.findViewById(R.id.cardview_less);
        CardView plusButton = view.findViewById(R.id.cardview_plus);
        final EditText pointInput = view.findViewById(R.id.edit_point);
        CardView cancelButton = view.findViewById(R.id.cardview_cancel);
        CardView confirmButton = view.findViewById(R.id.cardview_confirm);
        TextView titleView = view.findViewById(R.id.tv_title);
        TextView confirmTextView = view.findViewById(R.id.tv_confirm);
        titleView.setText("申請點數");
        confirmTextView.setText("送出申請");

        pointInput.setText("1");
        lessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Non-numeric text makes parseInt throw, and the catch leaves the field
                    // unchanged.
                    int count = Integer.parseInt(pointInput.getText().toString());
                    // This button never takes the value below 1: from 2 it becomes 1, and from 1
                    // it stays 1.
                    if (count > 1) {
                        pointInput.setText(String.valueOf(count - 1));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int count = Integer.parseInt(pointInput.getText().toString());
                    pointInput.setText(String.valueOf(count + 1));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There are three outcomes. Text that is not a number returns early, so the dialog
                // stays open for correction. A number of 0 or less closes the dialog without a
                // request. A positive number sends the request and closes the dialog.
                try {
                    int point = Integer.parseInt(pointInput.getText().toString());
                    if (point > 0) {
                        sendPointRequest(point);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Requests the give records of idNo at schNo in this activity; the loading dialog opened here
     * stays until onSuccess or onFailure dismisses it.
     */
    private void loadGiveRecords() {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {
            JSONObject param = new JSONObject();
            param.put("method", "getGiveRecord");
            param.put("activity_uuid", activityData.optString("uuid"));
            param.put("idno", idNo);
            param.put("schno", schNo);
            IpointApi api = new IpointApi(this);
            api.selectRecord("getGiveRecord", session.getTargetUrlBase(), param, account.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Submits the requested amount for the activity's uuid. The reply name "newVerify" has no case
     * in onSuccess, so a success only logs and closes the loading dialog.
     */
    private void sendPointRequest(int point) {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {
            JSONObject param = new JSONObject();
            param.put("method", "newVerify");
            param.put("activity_uuid", activityData.optString("uuid"));
            param.put("point", point);
            IpointApi api = new IpointApi(this);
            api.insertPointmgt("newVerify", session.getTargetUrlBase(), param, account.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray result, String apiName, JSONObject extra) {
        AppLog.log(simpleName, "ApiName = " + apiName + " para = " + result + " extra = " + extra);
        loadingDialog.dismiss();
        switch (apiName) {
            case "getGiveRecord":
                // Each array element becomes one row; an element that is not an object comes
                // through as null from optJSONObject.
                List<JSONObject> items = new ArrayList<>();
                for (int i = 0; i < result.length(); i++) {
                    items.add(result.optJSONObject(i));
                }
                adapter.setItems(items);
                // Both totals default to 0 when the extra object lacks the key.
                int alreadyGive = extra.optInt("already_give_sum");
                int holdSum = extra.optInt("hold_sum");
                pointUsedView.setText(IpointHelper.formatPoint(alreadyGive));
                pointHoldView.setText(IpointHelper.formatPoint(holdSum));
                break;
        }
    }

    @Override
    public void onFailure(JSONObject error, String apiName){
        // Dismiss first so the loading dialog does not stay over the error dialog.
        loadingDialog.dismiss();
        try {
            String msg;
            // Without a "message" the localized fallback text is used. If the text has no colon,
            // indexOf returns -1 and the whole text is shown. With a colon, "Error: no quota"
            // becomes " no quota", leading space included.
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
     * Holds rows as raw JSON objects; setItems swaps in a new list and redraws every row, so
     * callers pass the complete list rather than additions.
     */
    public class RecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;
        private List<JSONObject> items;

        public RecordAdapter(Context context, List<JSONObject> items) {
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
            View view = inflater.inflate(R.layout.item_ipoint_point_record, parent, false);
            return new RecordViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject item = items.get(position);
            RecordViewHolder vh = (RecordViewHolder)holder;
            try {
                String schno = item.optString("give_schno");
                String idno = item.optString("give_idno");
                String name = item.optString("give_name");
                String posname = item.optString("give_posname");
                int point = item.optInt("point");
                String date = item.optString("date");

                // Same path pattern as the header, but with the giver's school and id from the
                // row: give_schno "S" and give_idno "P" give
                // "<base>/central/S/photoes/people/P.jpg".
                String photoRequest = String.format("%s/central/%s/photoes/people/%s.jpg", session.getTargetUrlBase(), schno, idno);
                Glide.with(IpointPointRecordActivity.this).load(photoRequest).error(R.drawable.icon_account_default).into(vh.photoView);

                vh.dateView.setText(DateTools.formatPattern(date, true, "yyyy-MM-dd"));
                // Name before position here, the reverse of the header's order.
                vh.nameView.setText(String.format("%s %s", name, posname));
                // Formatted amount followed by the 點 suffix.
                vh.pointView.setText(String.format("%s點", IpointHelper.formatPoint(point)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Finds the row's views once when the item is inflated so binding does not search again.
         */
        class RecordViewHolder extends RecyclerView.ViewHolder {

            LinearLayout layout;
            RoundedImageView photoView;
            AlleTextView dateView;
            AlleTextView nameView;
            AlleTextView pointView;

            RecordViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                photoView = itemView.findViewById(R.id.img_pic);
                dateView = itemView.findViewById(R.id.tv_date);
                nameView = itemView.findViewById(R.id.tv_name);
                pointView = itemView.findViewById(R.id.tv_point);

            }
        }
    }
}
