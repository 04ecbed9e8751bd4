package tw.com.gartavan.app.scss12.schapp.models.edu_pmp;

import app.util.DateTools;
import app.util.DensityUtil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.flexbox.FlexboxLayout;

import files.DownloadCallback;
import files.FileDownloader;
import files.FilePicker;

import app.callback.ApiCallback;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import app.api.EduPmpService;

import app.data.AccountRepository;
import app.data.PmpLikeStore;
import app.data.PositionStore;

import app.model.AccountData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.FullScreenPicDialog;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;

import app.core.ActionListener;
import app.core.AppLog;
import app.core.AutoDismissProgressDialog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;

import app.base.NetworkStatusActivity;

/**
 * EduPmpService is constructed with this activity and FileDownloader is handed it as well, so the
 * overridden onSuccess, onFailure and onDownloadComplete below are where their results land;
 * onCancel, onConfirm and onReset2 are the overridden handlers for back, close and the more-button
 * menu.
 */
public class EduPmpItemDetailActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, DownloadCallback {

    /**
     * Keeps only the text after the last dot of the runtime class name, so
     * "tw.com...edu_pmp.EduPmpItemDetailActivity" becomes "EduPmpItemDetailActivity"; every AppLog
     * call in this class uses it as the tag.
     */
    private final String simpleClassName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * The UK number format groups thousands with commas, and initialize caps it at three fraction
     * digits; because fund is read with optInt, an integer is always formatted, so 1234567 shows
     * as "$1,234,567" and a missing fund shows "$0".
     */
    private final NumberFormat amountFormat = NumberFormat.getNumberInstance(Locale.UK);
    private final Calendar calendar = Calendar.getInstance();
    private static final SimpleDateFormat dateKeyFormat = new SimpleDateFormat("yyyyMMdd");

    // 來自推播訊息或從列表進入
    private boolean fromMsg = false;

    private AlleTextView libText;
    private AlleTextView teaText;
    /**
     * Department entries from the item's "schdept_reply" array, kept so showDeptReplies can
     * rebuild the department list without another request.
     */
    private JSONArray replyList;
    /**
     * Starts as an empty object so optString reads in the menu and adapter yield "" before the
     * first getItem reply; bindItemDetail replaces it with the server copy.
     */
    private JSONObject item = new JSONObject();
    /**
     * Viewer's permission record, taken from the intent or from getPerson; verifyReply copies its
     * teaid, name and idno into the request.
     */
    private JSONObject person = new JSONObject();
    /**
     * Names kept in teaList order, so index i of the assignee dialog is index i of teaList;
     * rebuilt each time the dialog opens.
     */
    private String[] teaNames;
    private JSONArray teaList;
    private AlleTextView memoText;
    /**
     * Item key sent with the detail, assign, close and delete requests and also used as the
     * PmpLikeStore key behind the follow star.
     */
    private String uuid = "";
    /**
     * Program-level role string; the value "4" unlocks the widest set of actions in this class:
     * notice buttons, sending back approved reports, and the close, delete, edit and restart menu
     * entries.
     */
    private String auth = "";
    /**
     * The department flags below are only ever compared with "1": receiveAuth allows picking the
     * handler, reviewAuth and reviewAuth2 gate the first and second check step, and createAuth
     * lifts the same-department hiding rule and opens the edit and restart menu entries.
     */
    private String receiveAuth = "";
    private String reviewAuth = "";
    private String reviewAuth2 = "";
    private String createAuth = "";
    /**
     * Non-static inner class, so it reads the activity's listItems, mode, permission strings,
     * deptCode and user directly; anything that changes those must be followed by
     * notifyDataSetChanged before the cards match.
     */
    class ReplyListAdapter extends RecyclerView.Adapter<ReplyListAdapter.ReplyViewHolder> {

        private final Context context;
        private final LayoutInflater inflater;

        public ReplyListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            // listItems is replaced rather than edited by showDeptReplies, bindItemDetail and
            // showReportDetail, and each of them calls notifyDataSetChanged afterwards, which
            // keeps this count in step with the data.
            return listItems.size();
        }

        @NonNull
        @Override
        public ReplyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_edu_pmp_item_detail_list_item, parent, false);
            return new ReplyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ReplyViewHolder holder, int position) {
            ReplyViewHolder manualHolder = holder;
            // In "dept" mode the entry is a department holding a nested rply_list; in "report"
            // mode it is a single report.
            JSONObject listItem = listItems.get(position);
            String status = "";
            // Department card: shows the newest report of the department unless this viewer may
            // not see it, in which case it falls back to the newest approved one; these cards
            // never show action buttons.
            if (mode.equals("dept")) {
                String deptName = listItem.optString("schdept_name");
                JSONArray replyList = listItem.optJSONArray("rply_list");
                // optJSONArray yields null when rply_list is missing, so an empty array keeps the
                // count at zero and routes the card to the empty branch at the end.
                if (replyList == null)
                    replyList = new JSONArray();
                int number = replyList.length();
                // With three reports the label reads "第3次回報"; it is overwritten below when an
                // older report is chosen or when no handler is assigned.
                String numberString = String.format("第%d次回報", number);
                manualHolder.orderText.setText(numberString);
                try {
                    if (replyList.length() > 0) {
                        // Decides whether report contents are hidden from this viewer. It turns
                        // true when the report is not approved ("02") and the viewer is a pure
                        // manager, or when the report comes from the viewer's own department while
                        // the viewer's auth is not "4" and createAuth is not "1"; it is cleared
                        // again whenever the viewer holds the report's idno.
                        boolean thpureManager = false;
                        listItem = replyList.getJSONObject(0); // 取科內最新回報
                        status = listItem.optString("chk_status");
                        String teaid = listItem.optString("idno");
                        String reportDept = listItem.optString("schdept");
                        if (!status.equals("02") && pureManager) {
                            thpureManager = true;
                        }
                        if (deptCode.equals(reportDept) && !auth.equals("4") && !createAuth.equals("1")) {
                            if (!status.equals("02")) {
                                thpureManager = true;
                            }
                        }
                        if (teaid.equals(user.getIdentity())) {
                            thpureManager = false;
                        }
                        // 往前找最近一筆已審閱的回報
                        if (thpureManager && replyList.length() > 1) {
                            for (int i = 1; i < replyList.length(); i++) {
                                listItem = replyList.getJSONObject(i);
                                status = listItem.optString("chk_status");
                                numberString = String.format("第%d次回報", number - i);
                                manualHolder.orderText.setText(numberString);
                                if (status.equals("02")) {
                                    thpureManager = false;
                                    break;
                                }
                            }
                        }
                        // From here on listItem and status refer to the report chosen above, which
                        // is not necessarily the newest one.
                        String teaname = listItem.optString("teaname");
                        String reportTime = listItem.optString("reply_time");
                        String mustTime = listItem.optString("must_time");
                        // The deadline and the fill-in time go through DateTools.formatWithPattern
                        // with the same pattern key, so both appear in one display format.
                        String deadline = DateTools.formatWithPattern(mustTime, false, "61");
                        reportTime = DateTools.formatWithPattern(reportTime, false, "61");
                        String time = String.format("%s填寫", reportTime);
                        String reply = listItem.optString("reply");
                        // An empty reply switches to the not-yet-filled wording while still
                        // showing the formatted reply_time.
                        if (reply.length() < 1)
                            time = String.format("%s尚未填寫", reportTime);
                        String continu = listItem.optString("continue");
                        String reAnswer = listItem.optString("manager_reply");
                        // optInt yields 0 when teaid is missing or not numeric, so such reports
                        // count as having no assigned handler.
                        int assignedTeaid = listItem.optInt("teaid");
                        String nextMustTime = listItem.optString("next_must_time");
                        String nextTime = String.format("下次回報時間 %s", DateTools.formatWithPattern(nextMustTime, false, "61"));
                        String finishApply = listItem.optString("finish_apply");
                        AppLog.log(simpleClassName, "finish_apply = " + finishApply);
                        if (finishApply.equals("1")) {
                            manualHolder.finText.setVisibility(View.VISIBLE);
                        } else {
                            manualHolder.finText.setVisibility(View.GONE);
                        }
                        // Hides the detail rows of an unassigned report. Later steps recompute the
                        // status badge and the reply, continue and manager-reply rows from their
                        // own content, so the rows this branch alone keeps hidden are the name,
                        // time and reply-title rows.
                        if (assignedTeaid == 0) { // 尚未指派承辦人
                            manualHolder.orderText.setText("尚未指派承辦人員");
                            manualHolder.orderText.setTextColor(Color.parseColor("#a5a5a5"));
                            manualHolder.statusText.setVisibility(View.GONE);
                            manualHolder.replyTitleText.setVisibility(View.GONE);
                            manualHolder.nameText.setVisibility(View.GONE);
                            manualHolder.timeText.setVisibility(View.GONE);
                            manualHolder.replyText.setVisibility(View.GONE);
                            manualHolder.contiueTitleText.setVisibility(View.GONE);
                            manualHolder.contiueText.setVisibility(View.GONE);
                            manualHolder.managerReplyTitleText.setVisibility(View.GONE);
                            manualHolder.managerReplyText.setVisibility(View.GONE);
                        } else {
                            manualHolder.orderText.setTextColor(Color.parseColor("#fc6659"));
                            manualHolder.statusText.setVisibility(View.VISIBLE);
                            manualHolder.replyTitleText.setVisibility(View.VISIBLE);
                            manualHolder.nameText.setVisibility(View.VISIBLE);
                            manualHolder.timeText.setVisibility(View.VISIBLE);
                            manualHolder.replyText.setVisibility(View.VISIBLE);
                            manualHolder.contiueTitleText.setVisibility(View.VISIBLE);
                            manualHolder.contiueText.setVisibility(View.VISIBLE);
                            manualHolder.managerReplyTitleText.setVisibility(View.VISIBLE);
                            manualHolder.managerReplyText.setVisibility(View.VISIBLE);
                        }
                        // Resets colors, divider and badge to the normal look because holders are
                        // recycled; without this, a holder last bound as overdue or sent back
                        // would carry its pink background onto the next department.
                        manualHolder.cardView.setCardBackgroundColor(Color.parseColor("#ffffff"));
                        manualHolder.actionLayout.setDividerDrawable(getDrawable(R.drawable.flex_divider_white));
                        manualHolder.statusText.setVisibility(View.GONE);
                        manualHolder.nameText.setTextColor(Color.parseColor("#454444"));
                        manualHolder.timeText.setTextColor(Color.parseColor("#454444"));
                        manualHolder.timeText.setText(time);
                        manualHolder.nextTimeText.setText(nextTime);
                        manualHolder.nextTimeText.setVisibility(View.VISIBLE);
                        // An empty next_must_time hides the next-report line even though its text
                        // was set just above.
                        if (nextMustTime.equals(""))
                            manualHolder.nextTimeText.setVisibility(View.GONE);
                        if (status.equals("00")) { // 尚未回報
                            // Overdue means nothing written and the deadline already passed.
                            // must_time and the current timestamp string are both parsed as
                            // doubles and compared, so must_time must be a numeric timestamp in
                            // the same layout DateTools.currentTimestamp returns; a non-numeric
                            // value raises NumberFormatException, which is not a JSONException.
                            if (reply.length() < 1 && Double.parseDouble(mustTime) < Double.parseDouble(DateTools.currentTimestamp(12))) {
                                manualHolder.statusText.setText("逾期回報");
                                manualHolder.statusText.setTextColor(Color.parseColor("#fc6659"));
                                manualHolder.statusText.setBackgroundResource(R.drawable.pub_bg_white_red_border2);
                                manualHolder.cardView.setCardBackgroundColor(Color.parseColor("#fff2f2"));
                                manualHolder.actionLayout.setDividerDrawable(getDrawable(R.drawable.flex_divider_pink));
                                manualHolder.statusText.setVisibility(View.VISIBLE);
                                manualHolder.nameText.setTextColor(Color.parseColor("#ff1401"));
                                manualHolder.timeText.setTextColor(Color.parseColor("#ff1401"));
                                manualHolder.timeText.setText("尚未填寫");
                            }
                        } else if (status.equals("01")) { // 科內審核中
                            manualHolder.statusText.setText("科內審核中");
                            // chk_step "1" or "2" narrows the badge to the first or second check
                            // step; any other value keeps the generic in-progress label.
                            String chkStep = listItem.optString("chk_step");
                            if (chkStep.equals("1"))
                                manualHolder.statusText.setText("科內一層審核中");
                            else if (chkStep.equals("2"))
                                manualHolder.statusText.setText("科內二層審核中");
                            manualHolder.statusText.setTextColor(Color.parseColor("#0c51bf"));
                            manualHolder.statusText.setBackgroundResource(R.drawable.pub_bg_white_blue_border3);
                            manualHolder.statusText.setVisibility(View.VISIBLE);
                        } else if (status.equals("02")) { // 已審閱
                            manualHolder.statusText.setText("科內已審閱");
                            manualHolder.statusText.setTextColor(Color.parseColor("#0d8883"));
                            manualHolder.statusText.setBackgroundResource(R.drawable.pub_bg_white_green_border);
                            manualHolder.statusText.setVisibility(View.VISIBLE);
                        } else if (status.equals("03")) { // 已退回
                            manualHolder.statusText.setText("已退回");
                            manualHolder.statusText.setTextColor(Color.parseColor("#fc6659"));
                            manualHolder.statusText.setBackgroundResource(R.drawable.pub_bg_white_red_border2);
                            manualHolder.cardView.setCardBackgroundColor(Color.parseColor("#fff2f2"));
                            manualHolder.actionLayout.setDividerDrawable(getDrawable(R.drawable.flex_divider_pink));
                            manualHolder.statusText.setVisibility(View.VISIBLE);
                        } else if (status.equals("06")) { // 草稿
                            manualHolder.statusText.setText("草稿");
                            manualHolder.statusText.setTextColor(Color.parseColor("#aaaaaa"));
                            manualHolder.statusText.setBackgroundResource(R.drawable.pub_bg_white_grey_border4);
                            manualHolder.statusText.setVisibility(View.VISIBLE);
                        }
                        // The deadline comes from must_time of the report actually shown, so after
                        // a fallback it is that older report's deadline.
                        manualHolder.dateText.setText(deadline.concat("前回報"));
                        manualHolder.nameText.setText(teaname);
                        manualHolder.replyText.setText(reply);

                        if (reply.length() < 1)
                            manualHolder.replyText.setVisibility(View.GONE);
                        else
                            manualHolder.replyText.setVisibility(View.VISIBLE);

                        manualHolder.contiueText.setText(continu);
                        if (continu.length() < 1) {
                            manualHolder.contiueTitleText.setVisibility(View.GONE);
                            manualHolder.contiueText.setVisibility(View.GONE);
                        } else {
                            manualHolder.contiueTitleText.setVisibility(View.VISIBLE);
                            manualHolder.contiueText.setVisibility(View.VISIBLE);
                        }

                        manualHolder.managerReplyText.setText(reAnswer);
                        if (reAnswer.length() < 1) {
                            manualHolder.managerReplyTitleText.setVisibility(View.GONE);
                            manualHolder.managerReplyText.setVisibility(View.GONE);
                        } else {
                            manualHolder.managerReplyTitleText.setVisibility(View.VISIBLE);
                            manualHolder.managerReplyText.setVisibility(View.VISIBLE);
                        }
                        // 檔案附件 可能沒有
                        JSONArray attachList = listItem.has("attach_list") ? listItem.getJSONArray("attach_list") : new JSONArray();
                        try {
                            // Cleared first because a recycled holder still holds the previous
                            // card's attachment rows; the add helpers clear their layout again on
                            // their own.
                            manualHolder.fileLayout.removeAllViews();
                            manualHolder.picLayout.removeAllViews();
                            manualHolder.urlLayout.removeAllViews();
                            JSONArray urlFiles = new JSONArray();
                            JSONArray generalFiles = new JSONArray();
                            JSONArray picFiles = new JSONArray();
                            for (int i = 0; i < attachList.length(); i++) {
                                JSONObject file = attachList.getJSONObject(i);
                                String type = file.optString("type");
                                String filename = file.optString("attach_name");
                                // Type "02" marks a link; otherwise the extension decides. The
                                // test is case-sensitive and accepts only all-lowercase or
                                // all-uppercase endings, so "photo.Jpg" lands among general files,
                                // whereas the header in bindItemDetail lowercases names before
                                // testing.
                                if (type.equals("02")) { // url link
                                    urlFiles.put(file);
                                } else if (filename.endsWith(".png")
                                        || filename.endsWith(".jpg")
                                        || filename.endsWith(".jpeg")
                                        || filename.endsWith(".JPEG")
                                        || filename.endsWith(".PNG")
                                        || filename.endsWith(".JPG")
                                ) {
                                    picFiles.put(file);
                                } else {
                                    generalFiles.put(file);
                                }
                            }
                            // Made visible before filling because the hiding step below may have
                            // set them GONE the last time this holder showed a hidden report.
                            manualHolder.fileLayout.setVisibility(View.VISIBLE);
                            manualHolder.picLayout.setVisibility(View.VISIBLE);
                            manualHolder.urlLayout.setVisibility(View.VISIBLE);
                            addFileItems(generalFiles, manualHolder.fileLayout, true);
                            addPicItems(picFiles, manualHolder.picLayout, true);
                            addUrlItems(urlFiles, manualHolder.urlLayout, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Runs last so it overrides every visibility set above. A department with
                        // a single report also gets a grey "not completed" label; with more
                        // reports the label left by the walk-back stays.
                        if (thpureManager) { // 隱藏回報資料
                            if (number == 1) {
                                numberString = String.format("第%d次回報尚未完成", number);
                                manualHolder.orderText.setText(numberString);
                                manualHolder.orderText.setTextColor(Color.parseColor("#a5a5a5"));
                            }
                            manualHolder.replyTitleText.setVisibility(View.GONE);
                            manualHolder.nameText.setVisibility(View.GONE);
                            manualHolder.timeText.setVisibility(View.GONE);
                            manualHolder.replyText.setVisibility(View.GONE);
                            manualHolder.contiueTitleText.setVisibility(View.GONE);
                            manualHolder.contiueText.setVisibility(View.GONE);
                            manualHolder.managerReplyTitleText.setVisibility(View.GONE);
                            manualHolder.managerReplyText.setVisibility(View.GONE);
                            manualHolder.fileLayout.setVisibility(View.GONE);
                            manualHolder.picLayout.setVisibility(View.GONE);
                            manualHolder.urlLayout.setVisibility(View.GONE);
                            manualHolder.nextTimeText.setVisibility(View.GONE);
                        }
                    } else {
                        manualHolder.cardView.setCardBackgroundColor(Color.parseColor("#ffffff"));
                        manualHolder.orderText.setTextColor(Color.parseColor("#fc6659"));
                        manualHolder.dateText.setText("");
                        manualHolder.statusText.setVisibility(View.GONE);
                        manualHolder.finText.setVisibility(View.GONE);
                        manualHolder.replyTitleText.setVisibility(View.GONE);
                        manualHolder.nameText.setVisibility(View.GONE);
                        manualHolder.timeText.setVisibility(View.GONE);
                        manualHolder.replyText.setVisibility(View.GONE);
                        manualHolder.contiueTitleText.setVisibility(View.GONE);
                        manualHolder.contiueText.setVisibility(View.GONE);
                        manualHolder.managerReplyTitleText.setVisibility(View.GONE);
                        manualHolder.managerReplyText.setVisibility(View.GONE);
                        manualHolder.nextTimeText.setVisibility(View.GONE);
                        manualHolder.fileLayout.removeAllViews();
                        manualHolder.picLayout.removeAllViews();
                        manualHolder.urlLayout.removeAllViews();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Department cards always show the department name and icon and hide the action
                // row; actions exist only in "report" mode.
                manualHolder.deptText.setVisibility(View.VISIBLE);
                manualHolder.deptText.setText(deptName);
                manualHolder.iconImage.setVisibility(View.VISIBLE);
                manualHolder.actionLayout.setVisibility(View.GONE);
            } else if (mode.equals("report")) {
                manualHolder.deptText.setVisibility(View.GONE);
                String number = String.format("第%d次回報", replyCount-position);
                manualHolder.orderText.setText(number);
                // The report's department is compared with the viewer's deptCode for every
                // same-department permission below.
                String teaDept = listItem.optString("schdept");
                status = listItem.optString("chk_status");
                String teaname = listItem.optString("teaname");
                String reportTime = listItem.optString("reply_time");
                String mustTime = listItem.optString("must_time");
                String deadline = DateTools.formatWithPattern(mustTime, false, "61");
                reportTime = DateTools.formatWithPattern(reportTime, false, "61");
                String time = String.format("%s填寫", reportTime);
                String reply = listItem.optString("reply");
                if (reply.length() < 1)
                    time = String.format("%s尚未填寫", reportTime);
                String continu = listItem.optString("continue");
                String reAnswer = listItem.optString("manager_reply");
                int teaid = listItem.optInt("teaid");
                // Identity number of the report's owner; a match with the viewer's identity marks
                // the viewer's own report.
                String voluntarily = listItem.optString("idno");
                String nextMustTime = listItem.optString("next_must_time");
                String nextTime = String.format("下次回報時間 %s", DateTools.formatWithPattern(nextMustTime, false, "61"));
                String finishApply = listItem.optString("finish_apply");
                if (finishApply.equals("1")) {
                    manualHolder.finText.setVisibility(View.VISIBLE);
                } else {
                    manualHolder.finText.setVisibility(View.GONE);
                }
                // Unlike department mode, the whole action row is also hidden here and nothing
                // later shows it again, so an unassigned report offers no buttons.
                if (teaid == 0) { // 尚未指派承辦人
                    manualHolder.orderText.setText("尚未指派承辦人員");
                    manualHolder.orderText.setTextColor(Color.parseColor("#a5a5a5"));
                    manualHolder.statusText.setVisibility(View.GONE);
                    manualHolder.replyTitleText.setVisibility(View.GONE);
                    manualHolder.nameText.setVisibility(View.GONE);
                    manualHolder.timeText.setVisibility(View.GONE);
                    manualHolder.replyText.setVisibility(View.GONE);
                    manualHolder.contiueTitleText.setVisibility(View.GONE);
                    manualHolder.contiueText.setVisibility(View.GONE);
                    manualHolder.managerReplyTitleText.setVisibility(View.GONE);
                    manualHolder.managerReplyText.setVisibility(View.GONE);
                    manualHolder.actionLayout.setVisibility(View.GONE);
                } else {
                    manualHolder.orderText.setTextColor(Color.parseColor("#fc6659"));
                    manualHolder.statusText.setVisibility(View.VISIBLE);
                    manualHolder.replyTitleText.setVisibility(View.VISIBLE);
                    manualHolder.nameText.setVisibility(View.VISIBLE);
                    manualHolder.timeText.setVisibility(View.VISIBLE);
                    manualHolder.replyText.setVisibility(View.VISIBLE);
                    manualHolder.contiueTitleText.setVisibility(View.VISIBLE);
                    manualHolder.contiueText.setVisibility(View.VISIBLE);
                    manualHolder.managerReplyTitleText.setVisibility(View.VISIBLE);
                    manualHolder.managerReplyText.setVisibility(View.VISIBLE);
                    manualHolder.actionLayout.setVisibility(View.VISIBLE);
                }
                manualHolder.cardView.setCardBackgroundColor(Color.parseColor("#ffffff"));
                manualHolder.actionLayout.setDividerDrawable(getDrawable(R.drawable.flex_divider_white));
                manualHolder.statusText.setVisibility(View.GONE);
                manualHolder.nameText.setTextColor(Color.parseColor("#454444"));
                manualHolder.timeText.setTextColor(Color.parseColor("#454444"));
                manualHolder.timeText.setText(time);
                manualHolder.nextTimeText.setText(nextTime);
                manualHolder.nextTimeText.setVisibility(View.VISIBLE);
                if (nextMustTime.equals("")) {
                    manualHolder.nextTimeText.setVisibility(View.GONE);
                }

                // All four buttons start hidden on each bind, and the status and permission rules
                // below show only those that apply.
                manualHolder.noticeBtn.setVisibility(View.GONE);
                manualHolder.reportBtn.setVisibility(View.GONE);
                manualHolder.verifyBtn.setVisibility(View.GONE);
                manualHolder.againBtn.setVisibility(View.GONE);

                // The unfinished states share the overdue check; sent-back and draft reports then
                // replace the badge text and colors, so an overdue draft shows the grey draft
                // badge on the pink overdue card.
                if (status.equals("00") || status.equals("03") || status.equals("06")) { // 尚未回報、已退回、草稿
                    if (reply.length() < 1 && Double.parseDouble(mustTime) < Double.parseDouble(DateTools.currentTimestamp(12))) {
                        manualHolder.statusText.setText("逾期回報");
                        manualHolder.statusText.setTextColor(Color.parseColor("#fc6659"));
                        manualHolder.statusText.setBackgroundResource(R.drawable.pub_bg_white_red_border2);
                        manualHolder.cardView.setCardBackgroundColor(Color.parseColor("#fff2f2"));
                        manualHolder.actionLayout.setDividerDrawable(getDrawable(R.drawable.flex_divider_pink));
                        manualHolder.statusText.setVisibility(View.VISIBLE);
                        manualHolder.nameText.setTextColor(Color.parseColor("#ff1401"));
                        manualHolder.timeText.setTextColor(Color.parseColor("#ff1401"));
                        manualHolder.timeText.setText("尚未填寫");
                    }
                    if (status.equals("03")) { // 已退回
                        manualHolder.statusText.setText("已退回");
                        manualHolder.statusText.setTextColor(Color.parseColor("#fc6659"));
                        manualHolder.statusText.setBackgroundResource(R.drawable.pub_bg_white_red_border2);
                        manualHolder.cardView.setCardBackgroundColor(Color.parseColor("#fff2f2"));
                        manualHolder.actionLayout.setDividerDrawable(getDrawable(R.drawable.flex_divider_pink));
                        manualHolder.statusText.setVisibility(View.VISIBLE);
                    } else if (status.equals("06")) { // 草稿
                        manualHolder.statusText.setText("草稿");
                        manualHolder.statusText.setTextColor(Color.parseColor("#aaaaaa"));
                        manualHolder.statusText.setBackgroundResource(R.drawable.pub_bg_white_grey_border4);
                        manualHolder.statusText.setVisibility(View.VISIBLE);
                    }
                    // Buttons appear only while the item's status is "1". Notice goes to auth "4"
                    // or to a first- or second-step checker of the report's department. Report
                    // goes to the owner with the self-report label, or otherwise to a
                    // same-department checker with the assist label.
                    if (item.optString("status").equals("1")) {
                        if (auth.equals("4")) { // 淨管理
                            manualHolder.noticeBtn.setVisibility(View.VISIBLE);
                        } else {
                            if ((reviewAuth.equals("1") || reviewAuth2.equals("1")) && deptCode.equals(teaDept)) {
                                manualHolder.noticeBtn.setVisibility(View.VISIBLE);
                            }
                        }
                        if (voluntarily.equals(user.getIdentity())) {
                            manualHolder.reportBtn.setVisibility(View.VISIBLE);
                            manualHolder.reportText.setText("我要回報");
                        } else {
                            if ((reviewAuth.equals("1") || reviewAuth2.equals("1")) && deptCode.equals(teaDept)) {
                                manualHolder.reportBtn.setVisibility(View.VISIBLE);
                                manualHolder.reportText.setText("協助回報");
                            }
                        }
                    }
                } else if (status.equals("01")) { // 科內審核中
                    manualHolder.statusText.setText("科內審核中");
                    manualHolder.statusText.setTextColor(Color.parseColor("#0c51bf"));
                    manualHolder.statusText.setBackgroundResource(R.drawable.pub_bg_white_blue_border3);
                    manualHolder.statusText.setVisibility(View.VISIBLE);
                    String chkStep = listItem.optString("chk_step");
                    if (chkStep.equals("1"))
                        manualHolder.statusText.setText("科內一層審核中");
                    else if (chkStep.equals("2"))
                        manualHolder.statusText.setText("科內二層審核中");
                    // Check buttons appear only for the report's own department and only to the
                    // checker matching the pending step: step "2" needs reviewAuth2, step "1"
                    // needs reviewAuth. The verify and send-back buttons are shown together in
                    // both cases.
                    if (item.optString("status").equals("1")) {
                        if (deptCode.equals(teaDept)) {
                            if (chkStep.equals("2") && reviewAuth2.equals("1")) {
                                manualHolder.verifyBtn.setVisibility(View.VISIBLE);
                                manualHolder.againBtn.setVisibility(View.VISIBLE);
                                manualHolder.verifyText.setText("二層審核通過");
                            } else if (chkStep.equals("1") && reviewAuth.equals("1")) {
                                manualHolder.verifyBtn.setVisibility(View.VISIBLE);
                                manualHolder.againBtn.setVisibility(View.VISIBLE);
                                manualHolder.verifyText.setText("一層審核通過");
                            }
                        }
                    }
                } else if (status.equals("02")) { // 已審閱
                    manualHolder.statusText.setText("科內已審閱");
                    manualHolder.statusText.setTextColor(Color.parseColor("#0d8883"));
                    manualHolder.statusText.setBackgroundResource(R.drawable.pub_bg_white_green_border);
                    manualHolder.statusText.setVisibility(View.VISIBLE);
                    // Once approved, only auth "4" may send a report back, and only while the item
                    // is still open.
                    if (auth.equals("4")) { // 淨管理
                        if (item.optString("status").equals("1"))
                            manualHolder.againBtn.setVisibility(View.VISIBLE);
                    }
                }
                manualHolder.dateText.setText(deadline.concat("前回報"));
                manualHolder.nameText.setText(teaname);
                manualHolder.replyText.setText(reply);

                if (reply.length() < 1)
                    manualHolder.replyText.setVisibility(View.GONE);
                else
                    manualHolder.replyText.setVisibility(View.VISIBLE);

                manualHolder.contiueText.setText(continu);
                if (continu.length() < 1) {
                    manualHolder.contiueTitleText.setVisibility(View.GONE);
                    manualHolder.contiueText.setVisibility(View.GONE);
                } else {
                    manualHolder.contiueTitleText.setVisibility(View.VISIBLE);
                    manualHolder.contiueText.setVisibility(View.VISIBLE);
                }
                manualHolder.managerReplyText.setText(reAnswer);
                if (reAnswer.length() < 1) {
                    manualHolder.managerReplyTitleText.setVisibility(View.GONE);
                    manualHolder.managerReplyText.setVisibility(View.GONE);
                } else {
                    manualHolder.managerReplyTitleText.setVisibility(View.VISIBLE);
                    manualHolder.managerReplyText.setVisibility(View.VISIBLE);
                }

                manualHolder.iconImage.setVisibility(View.GONE);

                // 檔案附件 可能沒有
                JSONArray attachList;
                // A JSONException while reading attachments is caught here, leaving whatever rows
                // were added before it was thrown.
                try {
                    attachList = listItem.has("attach_list") ? listItem.getJSONArray("attach_list") : new JSONArray();
                    manualHolder.fileLayout.removeAllViews();
                    manualHolder.picLayout.removeAllViews();
                    manualHolder.urlLayout.removeAllViews();
                    JSONArray generalFiles = new JSONArray();
                    JSONArray urlFiles = new JSONArray();
                    JSONArray picFiles = new JSONArray();
                    for (int i=0; i<attachList.length(); i++) {
                        JSONObject file = attachList.getJSONObject(i);
                        String type = file.optString("type");
                        String filename = file.optString("attach_name");
                        if (type.equals("02")) { // url link
                            urlFiles.put(file);
                        } else if (filename.endsWith(".png")
                                || filename.endsWith(".jpg")
                                || filename.endsWith(".jpeg")
                                || filename.endsWith(".JPEG")
                                || filename.endsWith(".PNG")
                                || filename.endsWith(".JPG")
                        ) {
                            picFiles.put(file);
                        } else {
                            generalFiles.put(file);
                        }
                    }
                    manualHolder.fileLayout.setVisibility(View.VISIBLE);
                    manualHolder.picLayout.setVisibility(View.VISIBLE);
                    manualHolder.urlLayout.setVisibility(View.VISIBLE);
                    addFileItems(generalFiles, manualHolder.fileLayout, true);
                    addPicItems(picFiles, manualHolder.picLayout, true);
                    addUrlItems(urlFiles, manualHolder.urlLayout, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Same hiding rule as in department mode but with no fallback to an older report,
                // because each report has its own card here.
                boolean thPureManager = false;
                if (!status.equals("02") && pureManager) {
                    thPureManager = true;
                }
                if (deptCode.equals(teaDept) && !auth.equals("4") && !createAuth.equals("1")) {
                    if (!status.equals("02")) {
                        thPureManager = true;
                    }
                }
                if (voluntarily.equals(user.getIdentity())) {
                    thPureManager = false;
                }
                // The label uses the card's own number, so position 0 of 3 reports reads
                // "第3次回報尚未完成" in grey.
                if (thPureManager) { // 隱藏回報資料
                    number = String.format("第%d次回報尚未完成", replyCount-position);
                    manualHolder.orderText.setText(number);
                    manualHolder.orderText.setTextColor(Color.parseColor("#a5a5a5"));
                    manualHolder.replyTitleText.setVisibility(View.GONE);
                    manualHolder.nameText.setVisibility(View.GONE);
                    manualHolder.timeText.setVisibility(View.GONE);
                    manualHolder.replyText.setVisibility(View.GONE);
                    manualHolder.contiueTitleText.setVisibility(View.GONE);
                    manualHolder.contiueText.setVisibility(View.GONE);
                    manualHolder.managerReplyTitleText.setVisibility(View.GONE);
                    manualHolder.managerReplyText.setVisibility(View.GONE);
                    manualHolder.fileLayout.setVisibility(View.GONE);
                    manualHolder.picLayout.setVisibility(View.GONE);
                    manualHolder.urlLayout.setVisibility(View.GONE);
                    manualHolder.nextTimeText.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Holds one card's views. The click handlers read getAdapterPosition when tapped, so they
         * act on the card's current position rather than the one it was bound at.
         */
        class ReplyViewHolder extends RecyclerView.ViewHolder {
            AlleTextView deptText, orderText, statusText, nameText, timeText, replyText, replyTitleText, contiueTitleText, contiueText, managerReplyTitleText, managerReplyText, reportText, dateText, nextTimeText, finText, verifyText;
            ImageView iconImage;
            FlexboxLayout actionLayout;
            ConstraintLayout noticeBtn, reportBtn, againBtn, verifyBtn;
            LinearLayout fileLayout, picLayout, urlLayout;
            CardView cardView;
            ReplyViewHolder(View root) {
                super(root);
                cardView = root.findViewById(R.id.layout);
                deptText = root.findViewById(R.id.deptText);
                orderText = root.findViewById(R.id.orderText);
                statusText = root.findViewById(R.id.statusText);
                nameText = root.findViewById(R.id.nameText);
                timeText = root.findViewById(R.id.timeText);
                replyText = root.findViewById(R.id.replyText);
                contiueTitleText = root.findViewById(R.id.contiuneTitleText);
                contiueText = root.findViewById(R.id.contiuneText);
                managerReplyTitleText = root.findViewById(R.id.manager_replyTitleText);
                managerReplyText = root.findViewById(R.id.manager_replyText);
                replyTitleText = root.findViewById(R.id.replyTitleText);
                iconImage = root.findViewById(com.youth.banner.R.id.icon);
                actionLayout = root.findViewById(R.id.actionLayout);
                noticeBtn = root.findViewById(R.id.noticeBtn);
                againBtn = root.findViewById(R.id.againBtn);
                reportBtn = root.findViewById(R.id.reportBtn);
                verifyBtn = root.findViewById(R.id.verifyBtn);
                reportText = root.findViewById(R.id.reportText);
                fileLayout = root.findViewById(R.id.fileLayout);
                picLayout = root.findViewById(R.id.picLayout);
                urlLayout = root.findViewById(R.id.urlLayout);
                dateText = root.findViewById(R.id.dateText);
                nextTimeText = root.findViewById(R.id.nexttimeText);
                finText = root.findViewById(R.id.finText);
                verifyText = root.findViewById(R.id.verifyText);
                // 按鈕寬度設定
                int width = session.getScreenWidth()/2 - (int) DensityUtil.dpToPx(20.0F, context);
                reportBtn.getLayoutParams().width = width;
                againBtn.getLayoutParams().width = width;
                noticeBtn.getLayoutParams().width = width;
                verifyBtn.getLayoutParams().width = width;
                cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only department cards respond; tapping one switches the screen to that
                        // department's reports.
                        if (mode.equals("dept"))
                            showReportDetail(listItems.get(getAdapterPosition()));
                    }
                });
                noticeBtn.setOnClickListener(new View.OnClickListener() { // 催促回報
                    @Override
                    public void onClick(View view) {
                        // getAdapterPosition returns -1 (RecyclerView.NO_POSITION) while the
                        // holder is being removed or the data has just changed, and
                        // listItems.get(-1) would throw.
                        if (getAdapterPosition() < 0)
                            return;
                        JSONObject item = listItems.get(getAdapterPosition());
                        remindReply(item);
                    }
                });
                againBtn.setOnClickListener(new View.OnClickListener() { // 退回
                    @Override
                    public void onClick(View view) {
                        new AlertDialog.Builder(EduPmpItemDetailActivity.this)
                                .setTitle(R.string.notice)
                                .setMessage("是否要退回?")
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // The position is read when the user confirms, not when
                                        // the dialog opened, so it reflects any list refresh in
                                        // between.
                                        if (getAdapterPosition() < 0)
                                            return;
                                        JSONObject item = listItems.get(getAdapterPosition());
                                        rejectReply(item);
                                    }
                                })
                                .setNeutralButton(R.string.cancel, null)
                                .show();
                    }
                });
                reportBtn.setOnClickListener(new View.OnClickListener() { // 回報
                    @Override
                    public void onClick(View view) {
                        if (getAdapterPosition() < 0)
                            return;
                        // Opens the reply editor with the item, the tapped report, the report at
                        // list index 1 as the previous one (an empty object when the list has one
                        // entry) and the list size as the report number; a RESULT_OK return
                        // triggers the reload in onActivityResult.
                        Intent intent = new Intent(EduPmpItemDetailActivity.this, EduPmpReplyNewActivity.class);
                        intent.putExtra("item", item.toString());
                        intent.putExtra("reply", listItems.get(getAdapterPosition()).toString());
                        JSONObject temp = new JSONObject();
                        intent.putExtra("pre_reply", listItems.size() > 1 ? listItems.get(1).toString() : temp.toString()); // 前次科內回報
                        intent.putExtra("order", listItems.size()); // 回報次數
                        startActivityForResult(intent, 111);
                    }
                });
                verifyBtn.setOnClickListener(new View.OnClickListener() { // 審閱
                    @Override
                    public void onClick(View view) {
                        if (getAdapterPosition() < 0)
                            return;
                        JSONObject item = listItems.get(getAdapterPosition());
                        verifyReply(item);
                    }
                });
            }
        }
    }
    /**
     * The adapter, the back handler and the card click all branch on this value; only
     * showDeptReplies and showReportDetail change it.
     */
    private String mode = "dept"; // dept: 依科內回報資料模式 / report:科內回報資料模式
    private LayoutInflater inflater;
    private ImageTools imageHelper;
    private ReplyListAdapter adapter;
    private SchoolApp session;
    private ToolbarFragment toolbarFragment;
    /**
     * Backing list of the adapter; it holds department entries in "dept" mode and one department's
     * reports in "report" mode.
     */
    private ArrayList<JSONObject> listItems = new ArrayList<>();
    private NestedScrollView scrollView;
    private AlleTextView itemNameText, fundSourceText, conUserText, dateText, durText, imptText;
    private AlleTextView fundText;
    private FilePicker filePicker;
    private AutoDismissProgressDialog loadingDialog;
    /**
     * Viewer's department code, derived in initialize from the account's position id and compared
     * with report departments for every same-department rule.
     */
    private String deptCode;
    private LinearLayout deptLayout, teaLayout, spanBtn, contentLayout;
    private RecyclerView recyclerView;
    private ImageView followIcon;
    private ImageView spanIcon;
    private AlleTextView deptText, countText, spanText;
    private AccountData user;
    private LinearLayout fileLayout, picLayout, urlLayout;
    private ConstraintLayout teaBtn;
    private ImageView teaIcon;
    private AlleTextView teaTitleText;
    /**
     * True only when auth is "4" and none of the three department flags is "1"; such a viewer
     * cannot see the contents of unapproved reports.
     */
    private boolean pureManager = false;
    /**
     * Number of reports in the department on screen, set by showReportDetail; report cards number
     * themselves replyCount − position.
     */
    private int replyCount = 0;
    private JSONArray rplyList;
    /**
     * Set by the assignee dialog just before assignTea reads its teaid, teaname and idno.
     */
    private JSONObject selectedTea;

    /**
     * 短連結加事件
     *
     * @param sp          string message
     * @param widget      text view
     * @param maxLine     max line
     * @param spanableText 應該是link keyword
     */
    private SpannableStringBuilder linkifySpan(Spanned sp, final TextView widget, final int maxLine,
                                               final String spanableText, final boolean viewMore) {
        final String htmlText = sp.toString();
        /*
         * sp 是要轉成text的資料
         * style 是要加上的文字style
         * */
        SpannableStringBuilder style = new SpannableStringBuilder(sp);
        if (htmlText.contains(spanableText)) {
            style.setSpan(new LinkClickSpan(viewMore) {
                @Override
                public void onClick(View widget) {
                    showMemoDialog();
                }
            }, htmlText.indexOf(spanableText), htmlText.indexOf(spanableText) + spanableText.length(), 0);
        }

        return style;
    }

    /**
     * 點擊文字作用
     */
    static class LinkClickSpan extends ClickableSpan {
        private boolean underline;
        public LinkClickSpan(boolean underLine) {
            underline = underLine;
        }
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(underline);
            ds.setColor(Color.parseColor("#09a6c3"));
        }

        @Override
        public void onClick(@NonNull View view) {

        }
    }

    /**
     * 處理推播附帶資料
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        fromMsg = intent.getBooleanExtra("fromMsg", false);
        uuid = intent.getStringExtra("uuid");

        if (!fromMsg) { // 如果不是從推播訊息進入，這三個變數直接從intent拿
            auth = intent.getStringExtra("auth");
            String json = intent.getStringExtra("data");
            try { item = new JSONObject(json); } catch (Exception e) { item = new JSONObject(); e.printStackTrace(); }
            json = intent.getStringExtra("person");
            try {
                person = new JSONObject(json);
                createAuth = person.optString("create_auth");
                receiveAuth = person.optString("schdept_receive_auth");
                reviewAuth = person.optString("schdept_review_auth");
                reviewAuth2 = person.optString("schdept_review_auth2");
                if (auth.equals("4")) // 淨管理
                    if (!receiveAuth.equals("1") && !reviewAuth.equals("1") && !reviewAuth2.equals("1"))
                        pureManager = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // 教職員陣列
    private String[] buildTeaNames() {
        if (teaList == null)
            return teaNames = new String[0];
        teaNames = new String[teaList.length()];
        for (int i=0; i<teaList.length(); i++) {
            try {
                JSONObject tea = teaList.getJSONObject(i);
                teaNames[i] = tea.optString("teaname");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return teaNames;
    }

    /**
     * Order matters here: the account must be loaded before deptCode is derived from its position
     * id, the adapter must exist before findViews attaches it, and the intent must be read before
     * choosing which request starts the load. The loading dialog opened here is closed by
     * bindItemDetail or by the getPerson error path, and setToolbarTitle creates the
     * toolbarFragment that later code calls into.
     */
    private void initialize() {
        user = AccountRepository.getInstance(this).getAccount();
        adapter = new ReplyListAdapter(this);
        filePicker = new FilePicker(this);
        imageHelper = new ImageTools(this);
        inflater = LayoutInflater.from(this);
        amountFormat.setMaximumFractionDigits(3);
        deptCode = PositionStore.getInstance(this).getDeptIdByPos(user.getPosid());
        loadingDialog = new AutoDismissProgressDialog(this, 300);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        setToolbarTitle("專案管理");
        readIntentExtras();
        findViews();
        bindClickListeners();
        // A push launch carries only the uuid, so the permission record is requested first and its
        // reply issues fetchItemDetail.
        if (fromMsg) { // 推播訊息
            fetchPersonInfo();
        } else {
            fetchItemDetail();
        }
    }

    /**
     * Returns to the department list: hides the department header, assignee row and collapse
     * button, shows the item content, restores the toolbar title and rebuilds listItems from the
     * last loaded replyList. It sends no request, so callers needing fresh data call
     * fetchItemDetail right after.
     */
    private void showDeptReplies() {
        mode = "dept";
        teaLayout.setVisibility(View.GONE);
        deptLayout.setVisibility(View.GONE);
        spanBtn.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        toolbarFragment.setTitleText("專案管理");
        listItems = new ArrayList<>();
        for (int i=0; i<replyList.length(); i++) {
            try {
                JSONObject item = replyList.getJSONObject(i);
                listItems.add(item);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Adds one row per attachment with a file icon and its name; tapping a row downloads the
     * server base URL plus the attachment path, with this activity passed to FileDownloader. The
     * layout is cleared first, so a second call replaces the rows instead of appending, and delete
     * icons stay hidden.
     */
    private void addFileItems(JSONArray array, LinearLayout layout, boolean unedit) {
        layout.removeAllViews();
        for (int i=0; i<array.length(); i++) {
            try {
                JSONObject attach = array.getJSONObject(i);
                String filename = attach.optString("attach_name");
                String path = attach.optString("path");
                View view = inflater.inflate(R.layout.models_annpush_file_item, null);
                LinearLayout layout2 = view.findViewById(R.id.layout);
                AlleTextView name = view.findViewById(R.id.nameText);
                ImageView delBtn = view.findViewById(R.id.delBtn);
                ImageView iconImg = view.findViewById(R.id.iconImage);
                iconImg.setImageResource(R.drawable.icon_file_blue2);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, (int) getResources().getDimension(R.dimen.margin_half), 0, 0);
                view.setLayoutParams(params);
                name.setText(filename);
                layout2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The download URL is the session's server base URL with the
                        // attachment path appended.
                        String url = session.getTargetUrlBase().concat(path);
                        AppLog.log(simpleClassName, "HTTPDownload");
                        AppLog.log(simpleClassName, "filename = " + filename);
                        FileDownloader.download(EduPmpItemDetailActivity.this, url, filename);
                    }
                });
                delBtn.setVisibility(View.GONE);
                layout.addView(view);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles the getItem reply: the first element becomes this.item, the header and attachments
     * are filled, and listItems is rebuilt from schdept_reply in department form. mode is left as
     * it is, which is why callers that may be in "report" mode call showDeptReplies before
     * requesting. An empty result only shows a not-found dialog and leaves the screen as it was.
     */
    private void bindItemDetail(JSONArray result) throws JSONException {
        loadingDialog.dismiss();
        if (result.length() < 1) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage("找不到專案資料")
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } else {
            JSONObject item = result.getJSONObject(0);
            this.item = item;
            setToolbarTitle("專案管理");
            String itemName = item.optString("itemname");
            // Example: "A,B\n,C" loses its newline, splits into A, B and C, and becomes
            // "#A\t#B\t#C".
            String[] libNames = item.optString("libname").replaceAll("\n", "").split(","); // 工作梯次
            String libName = "";
            for (String val : libNames) {
                if (libName.equals(""))
                    libName = "#".concat(val);
                else
                    libName = libName.concat("\t#").concat(val);
            }
            String memo = item.optString("memo");
            String fundSource = item.optString("fund_source"); // 經費來源
            int fund = item.optInt("fund"); // 經費
            String deptName = item.optString("schdept_name"); // 設定科內
            String conUser = item.optString("con_user_name"); // 設定人員
            String createTime = item.optString("create_time");
            // Header line of department, setter and formatted creation time joined by single
            // spaces.
            conUser = deptName.concat(" ").concat(conUser).concat(" ").concat(DateTools.formatWithPattern(createTime, true, "72")); // 建檔日期
            String deadline = item.optString("rply_time"); // 回報時間
            deadline = DateTools.formatWithPattern(deadline, true, "72");
            // 檔案附件
            JSONArray attachList = item.has("attach_list") ? item.getJSONArray("attach_list") : new JSONArray();
            replyList = item.has("schdept_reply") ? item.getJSONArray("schdept_reply") : new JSONArray(); // 科內回報清單
            String duration = "不使用";
            String enable = item.optString("rply_repeat_enable");
            // rply_repeat_days 7 gives "每7天回報一次"; any other enable value keeps the "不使用" text.
            if (enable.equals("1")) { // 回報期限週期開關
                int days = item.optInt("rply_repeat_days");
                duration = String.format("每%d天回報一次", days);
            }
            String importance = item.optString("impt_name");
            durText.setText(duration);
            itemNameText.setText(itemName);
            libText.setText(libName);
            memoText.setText(memo);
            imptText.setText(importance);
            // Trims the memo to two lines with a trailing more link once the view has been laid
            // out; the link opens the full memo through showMemoDialog.
            ellipsizeText(memoText, 2, ".. 更多", true);
            fundSourceText.setText(fundSource);
            fundText.setText("$".concat(amountFormat.format(fund)));
            conUserText.setText(conUser);
            dateText.setText(deadline);
            // The star shows local follow state from PmpLikeStore, not anything in the server
            // reply.
            if (PmpLikeStore.getInstance(this).isLiked(uuid))
                followIcon.setImageResource(R.drawable.icon_star_yellow2);
            else
                followIcon.setImageResource(R.drawable.icon_star_outline);

            fileLayout.removeAllViews();
            picLayout.removeAllViews();
            urlLayout.removeAllViews();
            try {
                JSONArray attachUrls = new JSONArray();
                JSONArray files = new JSONArray();
                JSONArray pictures = new JSONArray();
                for (int i=0; i<attachList.length(); i++) {
                    JSONObject file = attachList.getJSONObject(i);
                    String type = file.optString("type");
                    // Lowercased before the extension test, so any letter case of .png, .jpg or
                    // .jpeg counts as a picture in the header.
                    String filename = file.optString("attach_name").toLowerCase();
                    if (type.equals("02")) { // url link
                        attachUrls.put(file);
                    } else if (filename.endsWith(".png")
                            || filename.endsWith(".jpg")
                            || filename.endsWith(".jpeg")
                    ) {
                        pictures.put(file);
                    } else {
                        files.put(file);
                    }
                }
                addFileItems(files, fileLayout, true);
                addPicItems(pictures, picLayout, true);
                addUrlItems(attachUrls, urlLayout, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            AppLog.log(simpleClassName, "pureManager = " + pureManager);
            // Unlike the attachment loop above, a JSONException here is not caught and propagates
            // out of onSuccess.
            listItems = new ArrayList<>();
            for (int i=0; i<replyList.length(); i++) {
                    JSONObject reply = replyList.getJSONObject(i);
                    listItems.add(reply);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Keeps the staff list of the first department returned; an empty reply leaves the previous
     * teaList, and a department without "tealist" sets it to null.
     */
    private void parseTeaList(JSONArray result) throws JSONException {
        if (result.length() < 1)
            return;
        JSONObject dept = result.getJSONObject(0);
        teaList = dept.optJSONArray("tealist");
    }

    /**
     * Several ids (nameText, dateText, deptText, orderText) also exist in the card layout, but
     * these lookups search the activity's own layout; countText is bound to its orderText.
     */
    private void findViews() {
        scrollView = findViewById(R.id.nestedScrollview);
        itemNameText = findViewById(R.id.nameText);
        libText = findViewById(R.id.libText);
        memoText = findViewById(R.id.memoText);
        fundSourceText = findViewById(R.id.fund_sourceText);// 經費來源
        fundText = findViewById(R.id.fundText); // 經費
        conUserText = findViewById(R.id.con_userText);
        dateText = findViewById(R.id.dateText);
        durText = findViewById(R.id.durText);
        imptText = findViewById(R.id.imptText);
        fileLayout = findViewById(R.id.fileLayout);
        picLayout = findViewById(R.id.picLayout);
        urlLayout = findViewById(R.id.urlLayout);
        recyclerView = findViewById(R.id.recyclerView);
        // The adapter is attached here, so initialize must have created it before calling
        // findViews.
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        followIcon = findViewById(R.id.followIcon);
        spanBtn = findViewById(R.id.spanBtn);
        spanText = findViewById(R.id.spanText);
        spanIcon = findViewById(R.id.spanIcon);
        contentLayout = findViewById(R.id.contentLayout);
        deptLayout = findViewById(R.id.deptLayout);
        teaLayout = findViewById(R.id.teaLayout);
        deptText = findViewById(R.id.deptText);
        countText = findViewById(R.id.orderText);
        teaText = findViewById(R.id.teaText);
        teaBtn = findViewById(R.id.teaBtn);
        teaIcon = findViewById(R.id.teaIcon);
        teaTitleText = findViewById(R.id.teaTitle);
    }

    private void bindClickListeners() {
        // Lists names from buildTeaNames; the chosen index selects the same entry of teaList,
        // shows its name and sends the assignment at once.
        teaBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(EduPmpItemDetailActivity.this)
                        .setTitle("請選擇")
                        .setItems(buildTeaNames(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                try {
                                    selectedTea = teaList.getJSONObject(i);
                                    teaText.setText(selectedTea.optString("teaname"));
                                    assignTea();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                dialogInterface.dismiss();
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }
        });
        // Toggles the item content in "report" mode, where showReportDetail starts it collapsed.
        spanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (contentLayout.getVisibility() == View.GONE) {
                    contentLayout.setVisibility(View.VISIBLE);
                    spanIcon.setImageResource(R.drawable.icon_chevron_up);
                    spanText.setText("收合");
                } else {
                    contentLayout.setVisibility(View.GONE);
                    spanIcon.setImageResource(R.drawable.icon_chevron_down);
                    spanText.setText("展開");
                }
            }
        });
        // Toggles follow state directly; the menu's follow entry does the same and additionally
        // sets RESULT_OK.
        followIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PmpLikeStore.getInstance(EduPmpItemDetailActivity.this).isLiked(uuid)) {
                    PmpLikeStore.getInstance(EduPmpItemDetailActivity.this).removeLike(uuid);
                    followIcon.setImageResource(R.drawable.icon_star_outline);
                } else {
                    PmpLikeStore.getInstance(EduPmpItemDetailActivity.this).addLike(uuid);
                    followIcon.setImageResource(R.drawable.icon_star_yellow2);
                }
            }
        });
    }

    /**
     * Adds square thumbnails one fifth of the screen width (216 px on a 1080 px screen) loaded by
     * Glide from the server base plus path; a tap opens the same URL full screen. The layout is
     * cleared first and delete icons are hidden.
     */
    private void addPicItems(JSONArray array, LinearLayout layout, boolean unedit) {
        layout.removeAllViews();
        for (int i=0; i<array.length(); i++) {
            try {
                JSONObject attach = array.getJSONObject(i);
                String filename = attach.optString("attach_name");
                String path = attach.optString("path");
                View view = inflater.inflate(R.layout.models_hm_book_pic_item, null);
                RelativeLayout layout2 = view.findViewById(R.id.layout);
                ImageView picView = view.findViewById(R.id.picView);
                ImageView delBtn = view.findViewById(R.id.delBtn);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(
                        0,
                        0,
                        (int) getResources().getDimension(R.dimen.margin_half),
                        0
                );
                view.setLayoutParams(params);
                picView.getLayoutParams().height = session.getScreenWidth()/5;
                picView.getLayoutParams().width = session.getScreenWidth()/5;
                String url = session.getTargetUrlBase().concat(path);
                Glide.with(this)
                        .load(url)
                        .into(picView);
                picView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new FullScreenPicDialog(EduPmpItemDetailActivity.this, url).show();
                    }
                });
                delBtn.setVisibility(View.GONE);
                layout.addView(view);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds the toolbar fragment the first time and replaces it later, storing the new instance in
     * toolbarFragment each time; commitAllowingStateLoss lets this run even after the activity's
     * state has been saved. Both initialize and bindItemDetail call it, so each loaded item gets a
     * fresh toolbar.
     */
    private void setToolbarTitle(String title) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTransaction.add(R.id.modeltopLayout, toolbarFragment = ToolbarFragment.newInstance(title, 19));
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, toolbarFragment = ToolbarFragment.newInstance(title, 19));
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Adds link rows whose stored path is used as the whole URL, unlike files and pictures, which
     * are prefixed with the server base.
     */
    private void addUrlItems(JSONArray array, LinearLayout layout, boolean unedit) {
        layout.removeAllViews();
        for (int i=0; i<array.length(); i++) {
            try {
                JSONObject attach = array.getJSONObject(i);
                String filename = attach.optString("attach_name");
                String path = attach.optString("path");
                View view = inflater.inflate(R.layout.models_annpush_file_item, null);
                LinearLayout layout2 = view.findViewById(R.id.layout);
                AlleTextView name = view.findViewById(R.id.nameText);
                ImageView delBtn = view.findViewById(R.id.delBtn);
                ImageView iconImg = view.findViewById(R.id.iconImage);
                iconImg.setImageResource(R.drawable.icon_url);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, (int) getResources().getDimension(R.dimen.margin_half), 0, 0);
                view.setLayoutParams(params);
                name.setText(filename);
                layout2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Turns each HTML-escaped ampersand back into a plain one before parsing,
                        // so "a?x=1&amp;y=2" opens as "a?x=1&y=2".
                        String url = path.replaceAll("&amp;", "&");
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    }
                });
                delBtn.setVisibility(View.GONE);
                layout.addView(view);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // 工作說明
    private void showMemoDialog() {
        if (session.isRapidClick()) return;
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_edu_pmp_detail_memo, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(dialogView);
        AlleTextView memoText = dialogView.findViewById(R.id.memoText);// 工作說明
        ConstraintLayout cancelBtn = dialogView.findViewById(R.id.cancelBtn);
        memoText.setText(item.optString("memo")); // 工作說明
        AlertDialog dialog = dialogBuilder.create();
        // A transparent window background leaves only the inflated layout's own drawable visible
        // around the memo.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Switches to one department's reports: scrolls to the top, shows the department header with
     * the content collapsed, requests the staff list for the assignee dialog, fills the header
     * with the newest report's handler and the report count, and rebuilds listItems from
     * rply_list.
     */
    private void showReportDetail(JSONObject reply) {
        mode = "report";
        scrollView.scrollTo(0, 0);
        String deptid = reply.optString("schdept");
        // Handler picking is enabled only for a receiver ("1") of this same department while the
        // item's status is "1"; otherwise the row becomes a plain label without an icon.
        if (!receiveAuth.equals("1") || !item.optString("status").equals("1") || !deptCode.equals(deptid)) {
            teaBtn.setEnabled(false);
            teaBtn.setBackgroundResource(0);
            teaIcon.setVisibility(View.GONE);
            teaTitleText.setText("承辦人員");
        } else {
            teaBtn.setEnabled(true);
            teaBtn.setBackgroundResource(R.drawable.pub_edit_white9);
            teaIcon.setVisibility(View.VISIBLE);
            teaTitleText.setText("指定承辦人員");
        }
        deptLayout.setVisibility(View.VISIBLE);
        teaLayout.setVisibility(View.VISIBLE);
        spanBtn.setVisibility(View.VISIBLE);
        spanIcon.setImageResource(R.drawable.icon_chevron_down);
        spanText.setText("展開");
        contentLayout.setVisibility(View.GONE);
        fetchDeptInfo(deptid);
        String deptName = reply.optString("schdept_name");
        // 科內回報資料
        rplyList = reply.optJSONArray("rply_list"); // 科內回報清單
        if (rplyList == null)
            rplyList = new JSONArray();
        // Five reports, for example, give "共有5次回報" in the header and card numbers 5 down to 1.
        replyCount = rplyList.length();
        if (rplyList.length() > 0) {
            try {
                // Index 0 is treated as the newest, so its handler's name is shown; with no
                // reports the previous name stays in teaText.
                JSONObject temp = rplyList.getJSONObject(0); // 最新回報人
                String people = temp.optString("teaname"); // 指派名字
                teaText.setText(people);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String count = String.format("共有%d次回報", replyCount);
        // The toolbar shows the department name until showDeptReplies puts the project title back.
        toolbarFragment.setTitleText(deptName);
        deptText.setText(deptName);
        countText.setText(count);
        listItems = new ArrayList<>();
        for (int i=0; i<rplyList.length(); i++) {
            try {
                JSONObject replyItem = rplyList.getJSONObject(i);
                listItems.add(replyItem);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Waits for the first layout pass, removes its own listener so it runs once, and when the text
     * reaches maxLine lines cuts it so the keyword fits on the last allowed line. With maxLine 2,
     * a second line ending at index 40 and the five-character keyword, characters 0 to 35 are
     * kept, followed by a space and the keyword; text with fewer lines is left alone.
     */
    public void ellipsizeText(final TextView textView, final int maxLine, final String spanableText, final boolean viewMore) {
        if(textView.getTag() == null) {
            textView.setTag(textView.getText());
        }
        ViewTreeObserver vto = textView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver obs = textView.getViewTreeObserver();
                // Removed first because the listener would otherwise fire on every layout pass,
                // including those triggered by the setText calls below.
                obs.removeGlobalOnLayoutListener(this);

                if (maxLine > 0 && textView.getLineCount() >= maxLine) {
                    int lineEndIndex = textView.getLayout().getLineEnd(maxLine - 1);
                    String text = textView.getText().subSequence(0, lineEndIndex - spanableText.length() + 1) + " " + spanableText;
                    textView.setText(text);
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    // Html.fromHtml collapses line breaks and runs of whitespace the way HTML
                    // does, so the truncated memo renders as continuous text before linkifySpan
                    // makes the keyword clickable.
                    textView.setText(
                            linkifySpan(
                                    Html.fromHtml(textView.getText().toString()),
                                    textView, maxLine, spanableText, viewMore),
                            TextView.BufferType.SPANNABLE);
                }
            }

        });

    }

    /**
     * Back from a department's reports returns to the department list; from the list it closes the
     * screen. Used by the back key and by the getPerson error dialog.
     */
    @Override
    public void onCancel() {
        if (mode.equals("report"))
            showDeptReplies();
        else
            finish();
    }

    @Override
    public void onConfirm() {
        // Asks before closing the item; concludeItem then sends status "2", the value onReset2
        // treats as closed.
        new AlertDialog.Builder(this)
                .setTitle(R.string.notice)
                .setMessage("是否要結案?")
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        concludeItem();
                    }
                })
                .setNeutralButton(R.string.cancel, null)
                .show();
    }

    /**
     * Assigns selectedTea as handler for the viewer's own department (deptCode, not the card's);
     * showReportDetail enables the picker only when the two match. Success arrives under the
     * "assign" tag.
     */
    protected void assignTea() {
        // A new dialog replaces the field on each action so onSuccess dismisses the one just
        // shown.
        loadingDialog = new AutoDismissProgressDialog(this, 300);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {
            JSONObject object = new JSONObject();
            object.put("method", "assign");
            object.put("item_uuid", uuid);
            object.put("teaid", selectedTea.optInt("teaid"));
            object.put("teaname", selectedTea.optString("teaname"));
            object.put("idno", selectedTea.optString("idno"));
            object.put("schdept", deptCode);// 回報科內
            new EduPmpService(this).updateReplyByKey("assign",
                    session.getTargetUrlBase(),
                    object,
                    session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes by uuid; a "deleteItem" success removes the follow entry and finishes the screen.
     */
    protected void deleteItem() {
        loadingDialog = new AutoDismissProgressDialog(this, 300);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {
            JSONObject object = new JSONObject();
            object.put("uuid", uuid);
            new EduPmpService(this).deleteItem(
                    session.getTargetUrlBase(),
                    object,
                    session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sent without a loading dialog; the reply is parsed into teaList, which the assignee dialog
     * reads.
     */
    protected void fetchDeptInfo(String deptid) {
        try {
            JSONObject object = new JSONObject();
            object.put("schdept", deptid);
            new EduPmpService(this).getDept(
                    session.getTargetUrlBase(),
                    object,
                    session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The reply comes back as "getItem" into bindItemDetail; it is sent at start-up and after
     * every successful change.
     */
    protected void fetchItemDetail() {
        try {
            JSONObject object = new JSONObject();
            object.put("method", "detail");
            object.put("uuid", uuid);
            new EduPmpService(this).getItem(
                    session.getTargetUrlBase(),
                    object,
                    session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The user id is parsed as an int; a non-numeric id throws inside the try, so no request is
     * sent. The reply comes back as "getPerson".
     */
    protected void fetchPersonInfo() {
        try {
            JSONObject object = new JSONObject();
            object.put("schdept", deptCode);
            object.put("teaid", Integer.parseInt(user.getUserid()));
            new EduPmpService(this).getPerson(
                    session.getTargetUrlBase(),
                    object,
                    session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the report back by its uuid; success under "reject" refreshes the list.
     */
    protected void rejectReply(JSONObject reply) {
        loadingDialog = new AutoDismissProgressDialog(this, 300);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {
            JSONObject object = new JSONObject();
            object.put("method", "reject");
            object.put("uuid", reply.optString("uuid"));
            new EduPmpService(this).updateReplyByKey("reject",
                    session.getTargetUrlBase(),
                    object,
                    session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only notifies; success under "remind_reply" shows a toast and leaves the list untouched.
     */
    protected void remindReply(JSONObject reply) {
        loadingDialog = new AutoDismissProgressDialog(this, 300);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {
            JSONObject object = new JSONObject();
            object.put("method", "remind_reply");
            object.put("uuid", reply.optString("uuid"));
            new EduPmpService(this).updateReplyByKey("remind_reply",
                    session.getTargetUrlBase(),
                    object,
                    session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Status "2" closes the item; the reply comes back under "updateItem".
     */
    protected void concludeItem() {
        loadingDialog = new AutoDismissProgressDialog(this, 300);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {
            JSONObject object = new JSONObject();
            object.put("status", "2");
            object.put("uuid", uuid);
            new EduPmpService(this).updateItem(
                    session.getTargetUrlBase(),
                    object,
                    session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Approves the report as the viewer, taking identity fields from person, with an empty
     * chk_reply so no comment text is attached.
     */
    protected void verifyReply(JSONObject reply) {
        loadingDialog = new AutoDismissProgressDialog(this, 300);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {
            JSONObject object = new JSONObject();
            object.put("method", "verify");
            object.put("uuid", reply.optString("uuid"));
            object.put("teaid", person.optInt("teaid"));
            object.put("teaname", person.optString("name"));
            object.put("idno", person.optString("idno"));
            object.put("chk_reply", "");
            new EduPmpService(this).updateReplyByKey("verify",
                    session.getTargetUrlBase(),
                    object,
                    session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the more menu from the viewer's permissions, with item ids 0 to 4 matched by the
     * switch below: 0 toggles follow for everyone, 3 edit goes to auth "4", the item's setter or
     * any department flag, 1 close and 2 delete go to auth "4" or the setter (close only while
     * status is "1"), and 4 restart goes to the edit group while status is "2".
     */
    @Override
    public void onReset2() {
        PopupMenu popupMenu = new PopupMenu(this, toolbarFragment.getView().findViewById(R.id.moreBtn));
        if (PmpLikeStore.getInstance(this).isLiked(uuid))
            popupMenu.getMenu().add(0, 0, 0, "取消關注").setIcon(R.drawable.icon_star_yellow3);
        else
            popupMenu.getMenu().add(0, 0, 0, "關注此案").setIcon(R.drawable.icon_star_yellow3);
        if (auth.equals("4") || item.optString("con_user").equals(user.getIdentity()) || createAuth.equals("1") || receiveAuth.equals("1") || reviewAuth.equals("1") || reviewAuth2.equals("1")) {
            popupMenu.getMenu().add(3, 3, 0, "編輯專案").setIcon(R.drawable.icon_pen_tiffany2);
        }
        if (auth.equals("4") || item.optString("con_user").equals(user.getIdentity())) {
            if (item.optString("status").equals("1")) { // 開啟
                popupMenu.getMenu().add(1, 1, 0, "我要結案").setIcon(R.drawable.icon_check_green_bg2);
            }
        }
        if (auth.equals("4") || item.optString("con_user").equals(user.getIdentity())) {
            MenuItem delBtn = popupMenu.getMenu().add(2, 2, 0, "刪除專案");
            delBtn.setIcon(R.drawable.icon_trashcan_red3);
            SpannableString spanString = new SpannableString("刪除專案");
            spanString.setSpan(new ForegroundColorSpan(Color.parseColor("#e63535")), 0, spanString.length(), 0);
            delBtn.setTitle(spanString);
        }
        if (auth.equals("4") || item.optString("con_user").equals(user.getIdentity()) || createAuth.equals("1") || receiveAuth.equals("1") || reviewAuth.equals("1") || reviewAuth2.equals("1")) {
            if (item.optString("status").equals("2")) { // 暫停(結案)
                popupMenu.getMenu().add(4, 4, 0, "重啟專案").setIcon(R.drawable.icon_reload_purple);
            }
        }

        try {
            // Reaches PopupMenu's private mPopup helper by reflection and calls
            // setForceShowIcon(true) so the entry icons appear; if the field or method is not
            // found, the exception is logged and the menu shows without icons.
            for (Field mFieldPopup : PopupMenu.class.getDeclaredFields()) {
                if ("mPopup".equals(mFieldPopup.getName())) {
                    mFieldPopup.setAccessible(true);
                    Object mPopupHelper = mFieldPopup.get(popupMenu);
                    Class<?> mPopupHelperClass = Class.forName(mPopupHelper.getClass().getName());
                    Method setForceIcons = mPopupHelperClass.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(mPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                AppLog.log(simpleClassName, String.valueOf(item.getItemId()));
                // Returning true marks the tap as handled even when it is dropped as a rapid
                // click.
                if (session.isRapidClick()) return true;
                switch (item.getItemId()) {
                    case 0:
                        // A follow change sets RESULT_OK so the launching screen can tell
                        // something changed.
                        setResult(RESULT_OK);
                        if (PmpLikeStore.getInstance(EduPmpItemDetailActivity.this).isLiked(uuid)) {
                            PmpLikeStore.getInstance(EduPmpItemDetailActivity.this).removeLike(uuid);
                            followIcon.setImageResource(R.drawable.icon_star_outline);
                        } else {
                            PmpLikeStore.getInstance(EduPmpItemDetailActivity.this).addLike(uuid);
                            followIcon.setImageResource(R.drawable.icon_star_yellow2);
                        }
                        break;
                    case 1:
                        new AlertDialog.Builder(EduPmpItemDetailActivity.this)
                                .setTitle(R.string.notice)
                                .setMessage("是否要結案?")
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        concludeItem();
                                    }
                                })
                                .setNeutralButton(R.string.cancel, null)
                                .show();
                        break;
                    case 2:
                        new AlertDialog.Builder(EduPmpItemDetailActivity.this)
                                .setTitle(R.string.notice)
                                .setMessage("是否要刪除專案?")
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        deleteItem();
                                    }
                                })
                                .setNeutralButton(R.string.cancel, null)
                                .show();
                        break;
                    case 3:
                        Intent editIntent = new Intent(EduPmpItemDetailActivity.this, EduPmpItemNewActivity.class);
                        editIntent.putExtra("uuid", uuid);
                        // Edit and restart share request code 101; onActivityResult ignores the
                        // code and reloads on any RESULT_OK.
                        startActivityForResult(editIntent, 101);
                        break;
                    case 4: // 重啟
                        Intent intent = new Intent(EduPmpItemDetailActivity.this, EduPmpItemRestartActivity.class);
                        intent.putExtra("uuid", uuid);
                        startActivityForResult(intent, 101);
                        break;
                }
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Hops to the UI thread before showing the toast and opening the file. On Android 10 (Q) and
     * later the path is treated as a URI string; below that it is converted to a File and opened
     * by path, with an IOException only logged.
     */
    @Override
    public void onDownloadComplete(JSONObject result, String path) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(EduPmpItemDetailActivity.this, "下載完成", Toast.LENGTH_LONG).show();
                AppLog.log(simpleClassName, "path = " + path);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Uri uri = Uri.parse(path);
                    AppLog.log(simpleClassName, "uri = " + uri);
                    FilePicker.openUri(EduPmpItemDetailActivity.this, uri);
                } else {
                    try {
                        File file = FilePicker.toFile(path);
                        FilePicker.openFile(EduPmpItemDetailActivity.this, file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onFailure(JSONObject message, String tag) {
        try {
            String error;
            if (message.has("message"))
                error = message.getString("message");
            else
                error = getString(R.string.unkoown_error);
            // Keeps the text after the first colon, so "E01:Not found" becomes "Not found";
            // without a colon indexOf gives -1 and substring(0) keeps the whole text. A reply
            // without "message" falls back to a resource string.
            error = error.substring(error.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(error)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any request code with RESULT_OK returns to the department list and reloads the item.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            showDeptReplies();
            fetchItemDetail();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // session must be set before initialize, because the adapter, the view holders and every
        // request helper read it.
        session = SchoolApp.getInstance();
        session.registerActivity(this);
        setContentView(R.layout.models_edu_pmp_item_detail);
        initialize();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event (repeat count 0) is handled; repeats while the key is held
        // fall through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSuccess(JSONArray result, String tag, JSONObject message) throws JSONException {
        AppLog.log(simpleClassName, "ApiName = " + tag + " para = " + result);
        // Tags not listed below are ignored, and a JSONException from the handlers propagates to
        // the caller.
        switch (tag) {
            case "getItem": bindItemDetail(result); break;
            case "getDept": parseTeaList(result); break;
            case "getPerson":
                // Fills the permission fields the same way readIntentExtras does for intent
                // launches, with auth taken from the nested "prog" object (empty when absent),
                // then requests the item detail; pureManager is set after that request is issued.
                if (result.length() > 0) {
                    person = result.getJSONObject(0);
                    createAuth = person.optString("create_auth");
                    receiveAuth = person.optString("schdept_receive_auth");
                    reviewAuth = person.optString("schdept_review_auth");
                    reviewAuth2 = person.optString("schdept_review_auth2");
                    JSONObject school = person.has("prog") ? person.getJSONObject("prog") : new JSONObject();
                    auth = school.optString("auth");
                    fetchItemDetail();
                    if (auth.equals("4")) // 淨管理
                        if (!receiveAuth.equals("1") && !reviewAuth.equals("1") && !reviewAuth2.equals("1"))
                            pureManager = true;
                } else {
                    // An empty permission reply ends loading with a non-cancelable error whose
                    // confirm button runs onCancel.
                    loadingDialog.dismiss();
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.error)
                            .setMessage("資料處理錯誤")
                            .setCancelable(false)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    onCancel();
                                }
                            })
                            .show();
                }
                break;
            // Successful changes set RESULT_OK, return to the department list and refetch the
            // item, so the cards show server state after assignment, send-back, approval or
            // closing.
            case "assign":
                loadingDialog.dismiss();
                setResult(RESULT_OK);
                Toast.makeText(this, "指派成功", Toast.LENGTH_LONG).show();
                showDeptReplies();
                fetchItemDetail();
                break;
            case "remind_reply":
                loadingDialog.dismiss();
                Toast.makeText(this, "提醒成功", Toast.LENGTH_LONG).show();
                break;
            case "reject":
                loadingDialog.dismiss();
                setResult(RESULT_OK);
                showDeptReplies();
                fetchItemDetail();
                break;
            case "verify":
                loadingDialog.dismiss();
                setResult(RESULT_OK);
                Toast.makeText(this, "審閱成功", Toast.LENGTH_LONG).show();
                showDeptReplies();
                fetchItemDetail();
                break;
            case "updateItem": // 結案
                toolbarFragment.applyShowIcon(4);
                loadingDialog.dismiss();
                setResult(RESULT_OK);
                Toast.makeText(this, "結案成功", Toast.LENGTH_LONG).show();
                showDeptReplies();
                fetchItemDetail();
                break;
            case "deleteItem":
                setResult(RESULT_OK);
                loadingDialog.dismiss();
                // Drops the deleted item's follow entry so it no longer appears as followed in
                // PmpLikeStore.
                PmpLikeStore.getInstance(this).removeLike(uuid);
                Toast.makeText(this, "刪除成功", Toast.LENGTH_LONG).show();
                finish();
                break;
        }
    }
}
