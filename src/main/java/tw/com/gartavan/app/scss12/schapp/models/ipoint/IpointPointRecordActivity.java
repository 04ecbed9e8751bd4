/*
 * Shows one person's point-give records for an activity and lets them file a new point request.
 * setupViews reads schno, idno and the JSON "data" extra, fills the header (name, photo) and
 * starts the getGiveRecord request through IpointApi; the reply comes back through the ApiCallback
 * methods, where onSuccess fills the list and the two totals and onFailure shows an error dialog.
 * The toolbar's confirm action (onConfirm) opens the request dialog, whose confirm button sends
 * newVerify. The progress dialog is shown before each request and dismissed by whichever callback
 * answers it.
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
import android.widget.EditText;
import android.widget.LinearLayout;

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
import app.data.PositionStore;
import app.data.TeacherCache;
import app.model.AccountData;
import app.model.PersonRecord;
import app.util.DateTools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class IpointPointRecordActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
    /**
     * Keeps the text after the last dot of the class name, e.g. "a.b.IpointPointRecordActivity"
     * becomes "IpointPointRecordActivity"; used as the log tag in onSuccess.
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp session;
    private AccountData accountData;
    private ProgressDialog progressDialog;

    private String schno;
    private String idno;
    /**
     * Parsed from the "data" extra; "is_manage" and "is_giver" pick the toolbar, and "uuid" is
     * sent as activity_uuid in both requests.
     */
    private JSONObject extraData;

    private RoundedImageView imgPic;
    private AlleTextView tvName;
    private AlleTextView tvPointUsed;
    private AlleTextView tvPointHold;
    private RecyclerView recyclerView;
    /**
     * Starts with an empty list and receives the rows when getGiveRecord succeeds.
     */
    private GiveRecordAdapter adapter;

    /**
     * An absent or blank "data" extra gives an empty JSONObject, so the later opt calls return
     * false or "" instead of failing.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        schno = intent.getStringExtra("schno");
        idno = intent.getStringExtra("idno");

        String data = intent.getStringExtra("data");
        try {
            if (StringUtil.isBlank(data)) {
                extraData = new JSONObject();
            } else {
                extraData = new JSONObject(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The order matters: session, accountData and progressDialog must exist before loadGiveRecords
     * uses them, extraData must be read before setupFragment reads its flags, and the views must
     * be bound before tvName and imgPic are set.
     */
    private void setupViews() {
        session = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        progressDialog = new ProgressDialog(this);

        readIntentExtras();

        bindViews();
        initPlaceholder();
        setupFragment();

        // The name line is only set when the teacher cache knows this idno; otherwise the layout's
        // own text stays.
        PersonRecord person = TeacherCache.getInstance(this).findTeacher(idno);
        if (person != null) {
            String posName = PositionStore.getInstance(this).getPosName(person.getPosId());
            // Position name first, then the person's name, separated by one space.
            String displayName = String.format("%s %s", posName, person.getName());
            tvName.setText(displayName);
        }

        String imgUrl = String.format("%s/central/%s/photoes/people/%s.jpg", session.getBaseUrl(), schno, idno);
        // When the photo cannot be loaded, Glide shows the default account icon instead.
        Glide.with(this)
                .load(imgUrl)
                .error(R.drawable.icon_account_default)
                .into(imgPic);

        adapter = new GiveRecordAdapter(this, new ArrayList<>());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // Runs last so the adapter and the total text views already exist when onSuccess fills
        // them.
        loadGiveRecords();
    }
    /**
     * Builds the request dialog from dialog_ipoint_new_point, sets its title and button label in
     * code, and starts the count at 1.
     */
    private void showNewPointDialog()
    {
        View dialogLayout = LayoutInflater.from(this).inflate(R.layout.dialog_ipoint_new_point,null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setView(dialogLayout);

        AlertDialog dialog = dialogBuilder.create();

        CardView cardLess = dialogLayout.findViewById(R.id.cardview_less);
        CardView cardPlus = dialogLayout.findViewById(R.id.cardview_plus);
        EditText editPoint = dialogLayout.findViewById(R.id.edit_point);
        CardView cardCancel = dialogLayout.findViewById(R.id.cardview_cancel);
        CardView cardConfirm = dialogLayout.findViewById(R.id.cardview_confirm);
        AlleTextView tvTitle = dialogLayout.findViewById(R.id.tv_title);
        AlleTextView tvConfirm = dialogLayout.findViewById(R.id.tv_confirm);

        tvTitle.setText("申請點數");
        tvConfirm.setText("送出申請");
        editPoint.setText("1");

        // Minus lowers the count by one but never below 1: 2 becomes 1, and 1 stays 1. Text that
        // is not a number throws in parseInt, is caught, and is left as it is.
        cardLess.setOnClickListener(view -> {
            try {
                int point = Integer.parseInt(editPoint.getText().toString());
                if (point > 1)
                {
                    editPoint.setText(String.valueOf(point - 1));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // Plus has no upper limit; non-numeric text is left unchanged, as with minus.
        cardPlus.setOnClickListener(view -> {
            try {
                int point = Integer.parseInt(editPoint.getText().toString());
                editPoint.setText(String.valueOf(point + 1));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        cardCancel.setOnClickListener(view -> {
            dialog.dismiss();
        });

        // Only a positive count is sent. A typed 0 or negative value sends nothing yet still
        // closes the dialog, because only a parse failure returns early.
        cardConfirm.setOnClickListener(view -> {
            try {
                int point = Integer.parseInt(editPoint.getText().toString());
                if (point > 0) {
                    sendNewPoint(point);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // keep the dialog open when the input is not a number
                return;
            }
            dialog.dismiss();
        });


        dialog.show();
    }
    /**
     * findViewById searches the activity layout, so this needs setContentView to have run first,
     * which onCreate does.
     */
    private void bindViews() {
        imgPic = findViewById(R.id.img_pic);
        tvName = findViewById(R.id.tv_name);
        tvPointUsed = findViewById(R.id.tv_point_used);
        tvPointHold = findViewById(R.id.tv_point_hold);
        recyclerView = findViewById(R.id.recyclerView);
    }

    private void initPlaceholder() {
    }

    /**
     * Picks the toolbar from extraData: the plain style-4 toolbar when "is_manage" is true or
     * "is_giver" is not true, otherwise one carrying the request label as menu text. E.g. {} gives
     * plain, {"is_giver":true} gives the menu text, and {"is_manage":true,"is_giver":true} gives
     * plain.
     */
    private void setupFragment() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment fragment = manager.findFragmentById(R.id.modeltopLayout);
        String title = "IPoint-點數管理";
        Fragment toolbarFragment;
        if (extraData.optBoolean("is_manage")||!extraData.optBoolean("is_giver")) {
            toolbarFragment = ToolbarFragment.newInstance(title, 4);
        } else {
            String confirmText = "申請點數";
            toolbarFragment = ToolbarFragment.newCustomInstanceWithMenuText(title, 0, confirmText);
        }

        // Adds the toolbar to an empty modeltopLayout or replaces the fragment already there;
        // commitAllowingStateLoss still commits after the state has been saved, at the cost of the
        // change possibly being lost on restore.
        if (fragment == null) {
            transaction.add(R.id.modeltopLayout, toolbarFragment);
            transaction.commitAllowingStateLoss();
        } else {
            transaction.replace(R.id.modeltopLayout, toolbarFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Asks for this person's give records in this activity; onSuccess handles the reply under the
     * apiName "getGiveRecord".
     */
    private void loadGiveRecords() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        try {
            JSONObject para = new JSONObject();
            para.put("method", "getGiveRecord");
            para.put("activity_uuid", extraData.optString("uuid"));
            para.put("idno",idno);
            para.put("schno",schno);

            IpointApi api = new IpointApi(this);
            api.selectRecord("getGiveRecord", session.getBaseUrl(), para, accountData.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Sends the request for the chosen count; onSuccess has no "newVerify" case, so a success only
     * dismisses the progress dialog.
     */
    private void sendNewPoint(int point) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        try {
            JSONObject para = new JSONObject();
            para.put("method", "newVerify");
            para.put("activity_uuid", extraData.optString("uuid"));
            para.put("point",point);

            IpointApi api = new IpointApi(this);
            api.insertPointmgt("newVerify", session.getBaseUrl(), para, accountData.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Toolbar cancel closes the screen.
     */
    @Override
    public void onCancel() {
        finish();
    }

    /**
     * Toolbar confirm opens the request dialog.
     */
    @Override
    public void onConfirm() {
        showNewPointDialog();

    }


    @Override
    public void onReset2() {
    }


    /**
     * Shows the text after the first colon of the error's "message", e.g. "Error: no data" shows "
     * no data"; with no colon indexOf is -1, so the whole message shows. A missing "message" uses
     * the unknown-error string.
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
        // The layout is set before setupViews because bindViews and setupFragment look up its
        // views.
        super.onCreate(bundle);
        setContentView(R.layout.activity_ipoint_point_record);
        SchoolApp.getInstance().registerActivity(this);
        setupViews();
    }

    /**
     * Handles replies by apiName; any name other than "getGiveRecord" only dismisses the progress
     * dialog.
     */
    @Override
    public void onSuccess(JSONArray result, String apiName, JSONObject extra) {
        AppLog.debug(tag, "ApiName = " + apiName + " para = " + result + " extra = " + extra);
        progressDialog.dismiss();
        switch (apiName) {
            case "getGiveRecord":
                List<JSONObject> obs = new ArrayList<>();
                // Copies each array element into a list; an element that is not a JSON object is
                // added as null.
                for (int i = 0; i < result.length(); i++) {
                    obs.add(result.optJSONObject(i));
                }
                adapter.setPoints(obs);

                // Each total shows as 0 when its key is missing from extra.
                int pointUsed = extra.optInt("already_give_sum");
                int pointHold = extra.optInt("hold_sum");

                tvPointUsed.setText(String.valueOf(pointUsed));
                tvPointHold.setText(String.valueOf(pointHold));
                break;
        }
    }

    /**
     * Inner class, so rows can use the activity's session for the photo URL and the activity as
     * Glide's context.
     */
    public class GiveRecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<JSONObject> points;
        private final LayoutInflater inflater;
        public GiveRecordAdapter(Context context, List<JSONObject> points) {
            inflater = LayoutInflater.from(context);
            this.points = points;
        }

        /**
         * Swaps in the new list and redraws every row; the list is held by reference, not copied.
         */
        public void setPoints(List<JSONObject> points) {
            this.points = points;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return points.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Row fields use the "give_" keys; missing keys give "" for text and 0 for point.
            final JSONObject ob = points.get(position);
            GiveRecordViewHolder vh = (GiveRecordViewHolder) holder;
            try {
                String schno = ob.optString("give_schno");
                String idno = ob.optString("give_idno");
                String name = ob.optString("give_name");
                String posname = ob.optString("give_posname");
                int point = ob.optInt("point");
                String date = ob.optString("date");

                String imgUrl = String.format("%s/central/%s/photoes/people/%s.jpg", session.getBaseUrl(), schno, idno);
                Glide.with(IpointPointRecordActivity.this)
                        .load(imgUrl)
                        .error(R.drawable.icon_account_default)
                        .into(vh.imgPic);

                vh.tvDate.setText(DateTools.formatPattern(date, true, "yyyy-MM-dd"));
                // Shows the name first and then the position, the reverse of the header's order.
                vh.tvName.setText(String.format("%s %s", name, posname));
                // E.g. point 5 shows as "5點".
                vh.tvPoint.setText(String.format("%s點", point));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated against the parent for layout parameters but not attached, since
            // RecyclerView attaches rows itself.
            View itemView = inflater.inflate(R.layout.item_ipoint_point_record, parent, false);
            return new GiveRecordViewHolder(itemView);
        }

        /**
         * Holds the row's views so onBindViewHolder does not look them up on every bind.
         */
        class GiveRecordViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            RoundedImageView imgPic;
            AlleTextView tvDate;
            AlleTextView tvName;
            AlleTextView tvPoint;

            GiveRecordViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                imgPic = itemView.findViewById(R.id.img_pic);
                tvDate = itemView.findViewById(R.id.tv_date);
                tvName = itemView.findViewById(R.id.tv_name);
                tvPoint = itemView.findViewById(R.id.tv_point);
            }
        }
    }
}
