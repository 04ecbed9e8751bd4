/*
 * Shows the surveys waiting for the user's approval and opens one for review. onCreate sets the
 * layout and calls initPage, which builds the adapter, toolbar and views and then calls
 * loadApproveList. SurveyApi's reply arrives in onSuccess, whose "approve_list" case hands the
 * array to showReviews to fill reviews and toggle the no-data text. Tapping a row opens
 * SurveyDetailActivity, and a RESULT_OK coming back reloads the list and is passed on to this
 * screen's own caller. Toolbar actions arrive through ActionListener: confirm opens the group
 * list, reset2 opens the search screen and cancel closes the screen.
 */
package tw.com.gartavan.app.scss12.schapp.models.survey;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.SurveyApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;

import com.google.android.flexbox.FlexboxLayout;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class SurveyReviewListActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {

    private AccountData accountData;
    private ReviewAdapter reviewAdapter;
    private LayoutInflater inflater;
    private ProgressDialog progressDialog;

    private RecyclerView recyclerView;

    private LinearLayout addButton;
    private AlleTextView noDataText;
    private AlleTextView reviewCountText;

    /**
     * Log tag: the class name after its last dot.
     */
    private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    /**
     * The UK locale formats with a dot decimal and comma grouping; with the three-digit cap set in
     * initPage, 1234.56789 becomes "1,234.568".
     */
    private final NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.UK);

    /**
     * Rows the adapter reads; showReviews swaps in a new list, and the adapter reads the field on
     * each call, so it sees the replacement.
     */
    private ArrayList<JSONObject> reviews = new ArrayList<>();

    private final Integer[] statusCounts = new Integer[]{0, 0, 0};
    private final int pendingCount = 0;

    /**
     * The adapter and inflater must exist before initViews attaches the adapter, and the views
     * must exist before loadApproveList's reply can fill them.
     */
    private void initPage() {
            accountData = AccountRepository.getInstance(this).getAccount();
            reviewAdapter = new ReviewAdapter(this);
            inflater = LayoutInflater.from(this);
            numberFormat.setMaximumFractionDigits(3);

            setupTitle(1);
            initViews();
            initListeners();
            loadApproveList();
    }

    /**
     * Copies the array element by element into a fresh list; for example, a three-item reply gives
     * three rows and hides the no-data text, while an empty one shows it. A non-object element
     * throws before the no-data text or the adapter is updated.
     */
    private void showReviews(JSONArray reviewArray) throws JSONException {
            reviews = new ArrayList<>();
            for(int i = 0; i < reviewArray.length(); i++) {
                JSONObject object = reviewArray.getJSONObject(i);
                reviews.add(object);
            }
            if(reviews.size() > 0) noDataText.setVisibility(View.GONE);
            else noDataText.setVisibility(View.VISIBLE);
            reviewAdapter.notifyDataSetChanged();
    }

    private void initViews() {
            addButton        = findViewById(R.id.addBtn);
            recyclerView     = findViewById(R.id.recyclerView);
            noDataText       = findViewById(R.id.nodata);
            reviewCountText = findViewById(R.id.reviewCountText);

            recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            recyclerView.setAdapter(reviewAdapter);
    }

    private void initListeners() {
    }

    /**
     * Adds the toolbar fragment into an empty container and replaces it otherwise, so a restored
     * fragment is not stacked under a new one; the index is passed straight to the toolbar.
     */
    private void setupTitle(int selectedTabIndex) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
                transaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance("電子問卷審核", selectedTabIndex));
                transaction.commit();
            } else {
                transaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("電子問卷審核", selectedTabIndex));
                transaction.commit();
            }
    }

    @Override
    public void onCancel() {
          this.finish();
    }

    /**
     * The toolbar's confirm action opens the saved group list as a plain start, not for a result.
     */
    @Override
    public void onConfirm() {
            startActivity(new Intent(this, SurveyGroupListActivity.class));
    }

    /**
     * The reset2 action opens the survey search screen.
     */
    @Override
    public void onReset2() {
            startActivity(new Intent(this, SurveySearchActivity.class));
    }

    /**
     * Sends "approve_list" both as the request's method field and as the first argument, the same
     * text onSuccess matches; errors while building the request are only printed.
     */
    public void loadApproveList() {
            try {
                JSONObject requestObj = new JSONObject();
                requestObj.put("method", "approve_list");
                new SurveyApi(this).selectSurveyList("approve_list", SchoolApp.getInstance().getTargetUrlBase(), requestObj, SchoolApp.getInstance().getAccessToken());
            }  catch (Exception ex) {
                ex.printStackTrace();
            }
    }

    /**
     * Shows the server's "message", or a generic text, with everything up to and including the
     * first colon cut off, e.g. "E02:Not allowed" becomes "Not allowed"; with no colon, indexOf
     * gives -1 and the whole text is kept.
     */
    @Override
    public void onFailure(JSONObject error, String apiName) {


            try {
                // The progress dialog is never created here, so it may be null
                if (progressDialog != null) progressDialog.dismiss();
                String detailMsg;
                if (error.has("message")) {
                    detailMsg   = error.getString("message");
                } else {
                    detailMsg   = this.getString(R.string.unkoown_error);
                }

                detailMsg = detailMsg.substring(detailMsg.indexOf(":") + 1);

                new AlertDialog.Builder(SurveyReviewListActivity.this)
                        .setTitle(R.string.error)
                        .setMessage(detailMsg)
                        .setPositiveButton(R.string.confirm, null)
                        .show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
    }

    /**
     * Any request code is accepted; on RESULT_OK the list reloads and this screen also reports
     * RESULT_OK, so whoever opened it can refresh too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            AppLog.log(className, "requestCode = " + requestCode);
            if(resultCode == RESULT_OK) {
               loadApproveList();
               setResult(RESULT_OK);
            }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            SchoolApp.getInstance().registerActivity(this);

            setContentView(R.layout.models_survey_review_list);
            initPage();
    }

    /**
     * Only the first back-key event closes the screen; repeats from a held key go to the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

            if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
                onCancel();
                return true;
            }
            return super.onKeyDown(keyCode, event);
    }

    /**
     * Every reply is logged first, and only the "approve_list" case is displayed; other names are
     * ignored.
     */
    @Override
    public void onSuccess(JSONArray jsonArray, String apiName, JSONObject para) throws JSONException {

            AppLog.log(className, "ApiName = " + apiName + " para = " + jsonArray);
            switch (apiName) {
                case "approve_list":
                    showReviews(jsonArray);
                    break;
            }
    }

    /**
     * Draws the enclosing activity's reviews list, so it must be notified whenever that field is
     * replaced.
     */
    class ReviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

            private final LayoutInflater inflater;

            public ReviewAdapter(Context context) {
                this.inflater = LayoutInflater.from(context);
            }

            @Override
            public int getItemCount() {
                return reviews.size();
            }

            /**
             * Reads the survey's name, start and end times, publisher and "impt_name"; a missing
             * field reads as "" through optString, and both times go through the same DateTools
             * call before display.
             */
            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ReviewViewHolder viewHolder = (ReviewViewHolder) holder;

                JSONObject object = reviews.get(position);
                String resultStatus = object.optString("result_status");
                String status       = object.optString("status");
                String title        = object.optString("name");

                String stime = object.optString("stime");
                String etime = object.optString("etime");
                stime = DateTools.formatWithPattern(stime, false, "8");
                etime = DateTools.formatWithPattern(etime, false, "8");
                String publisher    = object.optString("schname");
                String teaName      = object.optString("teaname");
                String impt         = object.optString("impt_name");
                JSONObject calc     = object.optJSONObject("calc");

                // Every item in the approval list is shown as pending review
                viewHolder.statusText.setText("待審核");
                viewHolder.statusCard.setCardBackgroundColor(Color.parseColor("#ff9d23"));
                viewHolder.itemLayout.setBackgroundColor(Color.parseColor("#fffeef"));

                viewHolder.titleText.setText(title);
                viewHolder.startTimeText.setText(stime);
                viewHolder.endTimeText.setText(etime);
                viewHolder.imptText.setText(impt);

                // The shared list-item layout carries completion-count views, which are hidden on
                // this screen.
                viewHolder.statLayout.setVisibility(View.GONE);

                // The publisher name is placed before the fixed suffix in the format string.
                String publisherTxt = String.format("%s 發布", publisher);
                viewHolder.publisherText.setText(publisherTxt);
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View itemView = inflater.inflate(R.layout.models_survey_list_item, parent, false);
                return new ReviewViewHolder(itemView);
            }

            /**
             * Binds the shared list-item views once per holder and attaches a tap handler that
             * looks up the row by its current adapter position.
             */
            class ReviewViewHolder extends RecyclerView.ViewHolder {

                LinearLayout itemLayout;
                CardView statusCard;
                AlleTextView statusText;
                AlleTextView titleText;
                AlleTextView startTimeText;
                AlleTextView endTimeText;
                AlleTextView publisherText;
                AlleTextView imptText;

                AlleTextView allCountText;
                AlleTextView doneCountText;
                AlleTextView undoneCountText;
                CardView allCountCard;
                CardView doneCountCard;
                CardView undoneCountCard;
                FlexboxLayout statLayout;

                ReviewViewHolder(View v) {
                    super(v);

                    itemLayout          = v.findViewById(R.id.layout);
                    statusCard          = v.findViewById(R.id.statusLayout);
                    statusText          = v.findViewById(R.id.statusText);
                    titleText           = v.findViewById(R.id.titleText);
                    startTimeText       = v.findViewById(R.id.stimeText);
                    endTimeText         = v.findViewById(R.id.etimeText);
                    publisherText       = v.findViewById(R.id.publisherText);
                    imptText            = v.findViewById(R.id.imptText);

                    allCountText = v.findViewById(R.id.allCountText);
                    doneCountText = v.findViewById(R.id.doneCountText);
                    undoneCountText = v.findViewById(R.id.undoneCountText);
                    allCountCard = v.findViewById(R.id.allCountCard);
                    doneCountCard = v.findViewById(R.id.doneCountCard);
                    undoneCountCard = v.findViewById(R.id.undoneCountCard);
                    statLayout = v.findViewById(R.id.statLayout);

                    itemLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A negative adapter position means the row is being removed or
                            // rebound, so the tap is ignored.
                            if (getAdapterPosition() < 0) return;
                            final JSONObject object = reviews.get(getAdapterPosition());

                            Intent intent = new Intent(SurveyReviewListActivity.this, SurveyDetailActivity.class);
                            // The selected survey is passed through SchoolApp's setUserProfile
                            // rather than the Intent; request code 100 is not checked when the
                            // result comes back.
                            SchoolApp.getInstance().setUserProfile(object);
                            startActivityForResult(intent, 100);
                        }
                    });
                }
            }
    }
}
