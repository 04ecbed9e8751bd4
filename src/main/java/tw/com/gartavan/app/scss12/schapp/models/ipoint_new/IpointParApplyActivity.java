/*
 * Shows the parent point-giving applications for one activity and, in review mode, lets the
 * reviewer approve or reject them. The activity JSON and the initial application list arrive as
 * JSON strings in intent extras. setupView parses them, adds the toolbar fragment and fills
 * ParApplyAdapter. Approving or rejecting, by row or through the toolbar's confirm action, sends
 * an update request. Every server reply comes back through onSuccess or onFailure, keyed by the
 * api name passed to IpointApi. A successful update triggers a reload that replaces applyList and
 * the adapter's rows, and the activity finishes once the reload returns an empty list.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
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
import app.data.CourseCache;
import app.data.StudentStore;
import app.model.AccountData;
import app.model.BaseClassInfo;
import app.model.StudentInfo;
import app.util.DateTools;

import files.FilePicker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.FullScreenPicDialog;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;

public class IpointParApplyActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
    /**
     * Keeps only the text after the last dot of the class name, so "a.b.IpointParApplyActivity"
     * becomes "IpointParApplyActivity". onSuccess uses it as the log tag.
     */
    private final String simpleName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private final File cacheFile = null;
    private SchoolApp schoolApp;
    private AccountData accountData;
    private ProgressDialog loadingDialog;
    private ImageTools imageLoader;
    private FilePicker imagePicker;

    private AlleTextView titleView;
    private RecyclerView recyclerView;
    /**
     * Holds the activity record from the "data" extra. Its "activity_name" feeds the toolbar title
     * and its "uuid" selects the applications to reload.
     */
    private JSONObject data;
    /**
     * Source of the uuids that onConfirm sends. Each getParApply reply replaces it, so "approve
     * all" always covers the latest loaded list.
     */
    private JSONArray applyList;

    private ParApplyAdapter adapter;
    /**
     * Read from the "isPar" extra, defaulting to false. True gives the read-only record, with no
     * row buttons and no toolbar menu text. False gives review mode.
     */
    private boolean isPar;

    /**
     * A missing or blank extra becomes an empty JSONObject or JSONArray, so later optString and
     * length calls have an object to work on. A parse error is only printed.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        String dataStr = intent.getStringExtra("data");
        String applyListStr = intent.getStringExtra("applyList");
        isPar = intent.getBooleanExtra("isPar", false);
        try {
            if (!StringUtil.isBlank(dataStr)) {
                data = new JSONObject(dataStr);
            } else {
                data = new JSONObject();
            }
            if (!StringUtil.isBlank(applyListStr)) {
                applyList = new JSONArray(applyListStr);
            } else {
                applyList = new JSONArray();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * The order matters here. readIntentExtras must run before showActivityFragment, which reads
     * data and isPar, and before the loop over applyList. findViews must run before titleView is
     * set.
     */
    private void setupView() {
        this.schoolApp = SchoolApp.getInstance();
        this.accountData = AccountRepository.getInstance(this).getAccount();
        this.loadingDialog = new ProgressDialog(this);
        this.imagePicker = new FilePicker(this);
        this.imageLoader = new ImageTools(this);

        readIntentExtras();
        findViews();
        initData();

        showActivityFragment();

        titleView.setText(isPar ? "給點紀錄" : "家長給點");

        // The adapter works on a List, so each array element is copied into one. optJSONObject
        // yields null for an element that is not an object.
        List<JSONObject> applies = new ArrayList<>();
        for (int i = 0; i < applyList.length(); i++) {
            try {
                applies.add(applyList.optJSONObject(i));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        adapter = new ParApplyAdapter(this, applies);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    private void findViews() {
        recyclerView = findViewById(R.id.recyclerView);
        titleView = findViewById(R.id.tv_title);
    }

    private void initData() {

    }

    // The toolbar offers "approve all" only when reviewing applications, not when viewing the record
    private void showActivityFragment() {
        // When a fragment already sits in the toolbar container, for example after the activity is
        // recreated, it is replaced rather than added again. Either way only one toolbar is kept
        // there.
        FragmentManager fm = IpointParApplyActivity.this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment f = fm.findFragmentById(R.id.modeltopLayout);
        if (f == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newCustomInstanceWithMenuText(data.optString("activity_name"), 0, !isPar?"全部通過":""));
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newCustomInstanceWithMenuText(data.optString("activity_name"), 0, !isPar?"全部通過":""));
            ft.commitAllowingStateLoss();
        }
    }


    /**
     * The request asks for method "getParGive" for the current activity uuid. The tag
     * "getParApply" is what routes the reply in onSuccess. In duty mode the user id is parsed as
     * an integer and looked up in CourseCache to add that class's id.
     */
    private void loadApplyList() {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {
            JSONObject paras = new JSONObject();
            paras.put("method", "getParGive");
            paras.put("activity_uuid", data.optString("uuid"));
            if (IpointHelper.isDutyMode()) {
                String uid = accountData.getUserid();
                paras.put("classid", CourseCache.getInstance(this).findById(Integer.parseInt(uid)).getClassId());
            }
            new IpointApi(this).selectRecord("getParApply", schoolApp.getTargetUrlBase(), paras, accountData.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Marks the given uuids with status "1" under the tag "passParGive". The reviewer's name and
     * idno come from IpointHelper.accountInfo. uuids is either one row's uuid or the comma-joined
     * list built by onConfirm.
     */
    private void passApplies(String uuids) {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {
            JSONObject paras = new JSONObject();
            paras.put("method", "updateParGive");
            paras.put("review_name", IpointHelper.accountInfo.optString("name"));
            paras.put("review_idno", IpointHelper.accountInfo.optString("idno"));
            paras.put("review_time", DateTools.currentTimestamp(14));
            paras.put("uuids", uuids);
            paras.put("status", "1");
            new IpointApi(this).updateRecord("passParGive", schoolApp.getTargetUrlBase(), paras, accountData.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the same payload as passApplies but with status "7" and the tag "turnDownParGive".
     * Both tags share one branch in onSuccess.
     */
    private void turnDownApplies(String uuids) {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {
            JSONObject paras = new JSONObject();
            paras.put("method", "updateParGive");
            paras.put("review_name", IpointHelper.accountInfo.optString("name"));
            paras.put("review_idno", IpointHelper.accountInfo.optString("idno"));
            paras.put("review_time", DateTools.currentTimestamp(14));
            paras.put("uuids", uuids);
            paras.put("status", "7");
            new IpointApi(this).updateRecord("turnDownParGive", schoolApp.getTargetUrlBase(), paras, accountData.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCancel() {
        // The toolbar's cancel action simply closes the screen.
        finish();
    }

    // Approves every listed application at once, sending the uuids comma-separated
    @Override
    public void onConfirm() {
        String uuids = "";
        for (int i = 0; i < applyList.length(); i++) {
            // Each uuid is prefixed with a comma, so uuids "a" and "b" give ",a,b".
            uuids += String.format(",%s", applyList.optJSONObject(i).optString("uuid"));
        }
        // With an empty list, uuids stays "" and nothing is sent.
        if (uuids.isEmpty()) {
            return;
        }
        // Dropping the first character removes the leading comma, turning ",a,b" into "a,b".
        passApplies(uuids.substring(1));
    }

    @Override
    public void onReset2() {

    }

    @Override
    public void onFailure(JSONObject response, String apiName) {
        loadingDialog.dismiss();
        try {
            // A response without "message" falls back to the generic unknown-error string.
            String message = response.has("message") ? response.getString("message") : getString(R.string.unkoown_error);
            // Only the text after the first colon is shown, so "E1:denied" becomes "denied". With
            // no colon, indexOf returns -1, the start becomes 0 and the whole message is kept.
            message = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(this).setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_par_apply_new);
        // Registers with SchoolApp before setupView reads accounts and views, which requires the
        // layout set just above.
        SchoolApp.getInstance().registerActivity(this);
        setupView();
    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra) {
        AppLog.debug(simpleName, "ApiName = " + apiName + " para = " + para + " extra = " + extra);
        loadingDialog.dismiss();
        // The loading dialog is dismissed before the switch, so it closes for every api name,
        // including ones with no case here.
        switch (apiName) {
            case "getParApply":
                // Replacing applyList here keeps onConfirm in step with what the list shows.
                applyList = para;
                List<JSONObject> applies = new ArrayList<>();
                if (para.length() > 0) {
                    for (int i = 0; i < para.length(); i++) {
                        applies.add(para.optJSONObject(i));
                    }
                    adapter.updateList(applies);
                } else {
                    // An empty reply closes the screen, so it ends once no applications are
                    // returned for the activity.
                    finish();
                }
                break;
            case "passParGive":
            case "turnDownParGive":
                Toast.makeText(this, "操作成功", Toast.LENGTH_SHORT).show();
                // After any approval or rejection the whole list is fetched again, so the rows
                // reflect the server's current state.
                loadApplyList();
                break;
        }
    }

    /**
     * Binds one row per application JSON. Its approve and reject buttons call back into the outer
     * activity's passApplies and turnDownApplies.
     */
    public class ParApplyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private List<JSONObject> items;

        class ApplyViewHolder extends RecyclerView.ViewHolder {
            RoundedImageView headPic;
            AlleTextView nameView, dateView, pointView, applyInfoView, giverView, noButton, yesButton, memoView, typeView;
            ImageView picView, moreButton;
            LinearLayout infoLayout;
            CardView typeCard;

            ApplyViewHolder(View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.tv_name);
                dateView = itemView.findViewById(R.id.tv_date);
                noButton = itemView.findViewById(R.id.btn_no);
                yesButton = itemView.findViewById(R.id.btn_yes);
                memoView = itemView.findViewById(R.id.tv_memo);
                infoLayout = itemView.findViewById(R.id.layout_info);
                picView = itemView.findViewById(R.id.img_pic);
                moreButton = itemView.findViewById(R.id.btn_more);
                pointView = itemView.findViewById(R.id.tv_point);
                headPic = itemView.findViewById(R.id.img_headpic);
                applyInfoView = itemView.findViewById(R.id.tv_apply_info);
                giverView = itemView.findViewById(R.id.tv_giver);
                typeView = itemView.findViewById(R.id.tv_type);
                typeCard = itemView.findViewById(R.id.card_type);
            }
        }

        /**
         * Swaps in the new list reference and redraws every row. No per-item diffing is done.
         */
        public void updateList(List<JSONObject> applies) {
            this.items = applies;
            notifyDataSetChanged();
        }

        public ParApplyAdapter(Context context, List<JSONObject> list) {
            this.inflater = LayoutInflater.from(context);
            this.items = list;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            JSONObject item = items.get(position);
            // The cast holds because onCreateViewHolder only ever returns ApplyViewHolder.
            ApplyViewHolder holder = (ApplyViewHolder) viewHolder;
            String giver = item.optString("give_name");
            String name = item.optString("permit_name");
            String date = item.optString("date");
            String memo = item.optString("memo");
            String pic = item.optString("picture");
            String uuid = item.optString("uuid");
            // optInt gives 0 when "point" is missing or not numeric, so such a row shows "0點".
            int point = item.optInt("point");
            String permitIdno = item.optString("permit_idno");
            String reviewTime = item.optString("review_time");
            String typeId = item.optString("reason_type_id");

            holder.giverView.setText(String.format("由 家長 %s 申請給點", giver));
            holder.typeView.setText(IpointHelper.typeNames.get(typeId));
            IpointHelper.setEllipsize(holder.giverView, TextUtils.TruncateAt.START, 1);
            // The type label and card colour both come from IpointHelper keyed by reason_type_id.
            // Color.parseColor throws on a colour string it cannot parse.
            holder.typeCard.setCardBackgroundColor(Color.parseColor(IpointHelper.getTypeColor(typeId)));

            // The seat line is built from the student found by permit_idno. If no student is
            // found, only the name is shown.
            StudentInfo studentInfo = StudentStore.getInstance(IpointParApplyActivity.this).findByCardId(permitIdno);
            String classNo = studentInfo != null ? studentInfo.getClassNo() : "";
            String year = studentInfo != null ? studentInfo.getGrade() : "";
            String seatNo = studentInfo != null ? studentInfo.getSeatNo() : "";
            // The class is looked up by name as grade followed by class number, for example "3" +
            // "05" gives "305". A found class yields "class N號 name". A student with no matching
            // class falls back to the raw "year年class班seat號 name" form.
            BaseClassInfo classInfo = studentInfo != null ? CourseCache.getInstance(IpointParApplyActivity.this).findByName(year.concat(classNo)) : null;
            if (classInfo != null) {
                String className = String.format("%s %s號", classInfo.getClassName(), seatNo);
                holder.nameView.setText(String.format("%s %s ", className, name));
            } else if (studentInfo == null) {
                holder.nameView.setText(String.format("%s ", name));
            } else {
                holder.nameView.setText(String.format("%s年%s班%s號 %s ", year, classNo, seatNo, name));
            }

            // Review mode shows the approve and reject buttons and hides the status text. The
            // record mode does the reverse.
            if (isPar) {
                holder.yesButton.setVisibility(View.GONE);
                holder.noButton.setVisibility(View.GONE);
                holder.applyInfoView.setVisibility(View.VISIBLE);
            } else {
                holder.yesButton.setVisibility(View.VISIBLE);
                holder.noButton.setVisibility(View.VISIBLE);
                holder.applyInfoView.setVisibility(View.GONE);
            }

            holder.memoView.setText(memo);
            // Only the first 12 characters of "date" are handed to DateTools.toDisplayDate.
            holder.dateView.setText(DateTools.toDisplayDate(date.substring(0, 12)));
            holder.pointView.setText(String.format("%d點", point));
            // A blank review_time means the application is still pending ("審核中"). Otherwise the
            // formatted review time is followed by " 通過".
            if (StringUtil.isBlank(reviewTime)) {
                holder.applyInfoView.setText("審核中");
            } else {
                holder.applyInfoView.setText(DateTools.formatWithPattern(reviewTime, false, "7") + " 通過");
            }

            if (!StringUtil.isBlank(pic)) {
                holder.picView.setVisibility(View.VISIBLE);
                // The picture path is relative and is appended to the school server's base
                // URL.
                String url = schoolApp.getTargetUrlBase().concat(pic);
                // If the load fails, Glide shows the placeholder icon instead.
                RequestBuilder<Drawable> requestBuilder = Glide.with(IpointParApplyActivity.this)
                        .load(url)
                        .error(R.drawable.icon_picture);
                requestBuilder.into(holder.picView);
                holder.picView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the thumbnail opens the same URL in a full-screen dialog.
                        new FullScreenPicDialog(IpointParApplyActivity.this, url).show();
                    }
                });
            } else {
                holder.picView.setVisibility(View.GONE);
            }

            // Toggles the detail section. The chevron icon points down while the section is
            // expanded and up while it is collapsed.
            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (holder.infoLayout.getVisibility() == View.GONE) {
                        holder.moreButton.setImageResource(R.drawable.icon_chevron_down);
                        holder.infoLayout.setVisibility(View.VISIBLE);
                    } else {
                        holder.moreButton.setImageResource(R.drawable.icon_chevron_up);
                        holder.infoLayout.setVisibility(View.GONE);
                    }
                }
            });

            // Listeners are attached on every bind, so on a recycled holder they use the uuid of
            // the item now bound. The result arrives through onSuccess, which reloads the list.
            holder.yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    passApplies(uuid);
                }
            });

            holder.noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    turnDownApplies(uuid);
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the row to the parent itself.
            View view = inflater.inflate(R.layout.item_ipoint_par_apply_new, parent, false);
            return new ApplyViewHolder(view);
        }

    }
}
