/*
 * Shows the rewards of one point activity in up to three tabs: degrees, prizes to exchange, and
 * bids. readArguments loads the activity JSON, the student and the top-bar values from the intent,
 * initialize builds the adapters and tab visibility from the activity's awd_* flags, and onResume
 * calls selectTab, which sends a list request through IpointApi. Replies reach onSuccess under the
 * api name given with the request and fill AwdAdapter (a vertical list) or ExchangeAdapter (a
 * three-column prize grid). The exchange and bid dialogs check points against remainingPoints,
 * which the getValidPoint reply computes, before they send updateExchangeRecord or newBid. One
 * ProgressDialog is shown before every request and dismissed in both onSuccess and onFailure;
 * manager mode means "is_manage" is true and fromChoose is false.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;

import app.api.IpointApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.StudentStore;
import app.model.AccountData;
import app.model.StudentInfo;
import files.FilePicker;
import app.util.DateTools;

public class IpointAwdActivity extends NetworkStatusActivity
        implements ApiCallback, ActionListener {

    /**
     * Simple class name, the text after the last dot; for example "a.b.IpointAwdActivity" gives
     * "IpointAwdActivity".
     */
    private final String logTag = getClass()
            .getName()
            .substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * Application singleton that supplies the target URL base for every request and picture URL,
     * and the screen size for previews.
     */
    private SchoolApp session;

    private ImageView picView;
    private File photoFile = null;

    private FilePicker filePicker;
    private ImageTools imageTools;
    /**
     * The single progress dialog shared by all requests; setClickListeners ignores taps while it
     * is showing.
     */
    private ProgressDialog dialog;
    private LayoutInflater inflater;

    /**
     * The student whose points are shown and spent; set only when the intent carries a non-blank
     * "permit_idno", and its id number and name go into the point, exchange and bid requests.
     */
    private StudentInfo permit;
    /**
     * The point activity from the "data" extra, or an empty object when that extra is blank. Its
     * flags (is_manage, is_permit, awd_bid, awd_degree, awd_prize) steer the screen, and its
     * string form is passed to every screen this one opens.
     */
    private JSONObject activity;
    private String typeId;
    /**
     * Path of the last picked or photographed picture, set in onActivityResult.
     */
    private String picturePath;

    /**
     * Commodity fields that requestUpdateCommodity sends, together with typeId and the picture
     * file name from the upload reply.
     */
    private String commodityName;
    private String memo;
    private int exchangePoint;
    private int supplyQuantity;
    private String edate;
    private String commodityUuid;

    private RecyclerView recyclerView;
    private RecyclerView giftRecyclerView;
    private AwdAdapter awdAdapter;
    private ExchangeAdapter exchangeAdapter;
    private FloatingActionButton addButton;
    private AlleTextView degreeText;
    private AlleTextView prizeText;
    private AlleTextView bidText;

    private AlleTextView verifyText;
    private AlleTextView noDataText;
    private AlleTextView exchangeRecordText;
    private AlleTextView titleText;

    private AccountData user;
    /**
     * Prize selection state, replaced with empty values each time a getPrizeList reply arrives.
     */
    private JSONObject resultJson = new JSONObject();
    /**
     * From the "top_userid" extra, 0 when absent; passed on to the top fragment and the record
     * screen only in fromChoose mode.
     */
    private Integer topUserId;
    /**
     * Tab index: 0 degrees, 1 prizes, 2 bids. Taken from the "tag" extra with 1 as the default,
     * and rewritten by every selectTab call so onResume reopens the same tab.
     */
    private int selectedTab;
    private Set<String> selectedSet = new HashSet<String>();

    /**
     * Passed to IpointTopFragment; stays "" for the first top fragment and becomes "permit" once
     * initPrizeMode runs.
     */
    private String awdType = "";
    /**
     * Text for the first top fragment, taken from the "hold_sum" extra; the getValidPoint reply
     * later redraws the fragment with remainingPoints instead.
     */
    private String holdSum = "...";
    private String topName = "";
    private String topAccountRole = "";
    private String topSchno = "";
    private String topSubName = "";
    /**
     * Points still free to spend, as the text IpointHelper.formatPoint gives. It stays null until
     * getValidPoint answers, and the exchange and bid checks treat null as not enough points.
     */
    private String remainingPoints;

    /**
     * Filled with one 0 per prize in each getPrizeList reply.
     */
    private List<Integer> countList = new ArrayList<>();

    /**
     * The pending exchange. The number picker in showExchangeDialog writes it on every plus or
     * minus tap, requestUpdateExchangeRecord sends it, and each getPrizeList reply clears it. It
     * holds one commodity uuid and one quantity at a time.
     */
    private String commodityUuids = "";
    private String exchangeQuantitys = "";

    /**
     * Both are reset to 0 each time the prize tab is selected.
     */
    private int prizePage = 0;
    private int prizeCursor = 0;

    /**
     * The "sum" value from the getValidPoint reply. Degree rows compare their required points
     * against it, so until the reply arrives it is 0 and every degree that needs more than 0
     * points shows as locked.
     */
    private int totalPoints = 0;
    /**
     * From the "idFromChoose" extra. When true, the edit and add controls are hidden even for
     * managers, and the top fragment and record screen get the top_* values from the intent
     * instead of the logged-in account.
     */
    private boolean fromChoose = false;

    /**
     * Vertical card adapter shared by the degree list, the bid list and, in manager mode, the
     * prize list. Each item carries a "method" key, set in onSuccess to the api name that returned
     * it, and onBindViewHolder uses that key to pick the binder.
     */
    public class AwdAdapter
            extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<JSONObject> items;
        private final LayoutInflater inflater;

        /**
         * Every row inflates the same layout, which holds views for all three kinds, so each
         * binder shows or hides the groups it needs.
         */
        class AwdViewHolder extends RecyclerView.ViewHolder {

            LinearLayout layout;
            ImageView picView;
            AlleTextView titleView;
            AlleTextView contentText;
            AlleTextView needText;
            CardView editCard;
            ImageView editIcon;
            LinearLayout degreeLayout;
            AlleTextView pointIcon;
            AlleTextView bidButton;

            LinearLayout degreeLock;

            AlleTextView memoText;

            LinearLayout prizeLayout;
            AlleTextView needPrizeText;
            AlleTextView quantityText;

            AwdViewHolder(View view) {
                super(view);
                layout = view.findViewById(R.id.layout);
                picView = view.findViewById(R.id.img_pic);
                titleView = view.findViewById(R.id.tv_title);
                contentText = view.findViewById(R.id.tv_content);
                needText = view.findViewById(R.id.tv_need);
                editCard = view.findViewById(R.id.card_edit);
                editIcon = view.findViewById(R.id.img_edit);
                degreeLayout = view.findViewById(R.id.layout_degree);
                pointIcon = view.findViewById(R.id.point_icon);
                bidButton = view.findViewById(R.id.tv_bid);
                degreeLock = view.findViewById(R.id.degree_lock);
                memoText = view.findViewById(R.id.tv_memo);
                prizeLayout = view.findViewById(R.id.layout_forprize);
                needPrizeText = view.findViewById(R.id.tv_need_forprize);
                quantityText = view.findViewById(R.id.tv_quantity);
            }
        }

        public AwdAdapter(Context context, List<JSONObject> items) {
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        /**
         * Replaces the whole list and redraws every row; rows are never merged or diffed.
         */
        public void setItems(List<JSONObject> strings) {
            this.items = strings;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(
                RecyclerView.ViewHolder holder, final int position) {
            // Holders are recycled across kinds, so the degree views are hidden first; otherwise a
            // bid row reusing a degree holder would keep its lock overlay.
            JSONObject item = items.get(position);
            AwdViewHolder vh = (AwdViewHolder) holder;
            vh.degreeLayout.setVisibility(View.GONE);
            vh.degreeLock.setVisibility(View.GONE);
            try {
                // Default edit visibility is manager mode only; the prize and bid cases below can
                // turn it on when "is_permit" is true.
                if (activity.optBoolean("is_manage") && !fromChoose) {
                    vh.editCard.setVisibility(View.VISIBLE);
                } else {
                    vh.editCard.setVisibility(View.GONE);
                }

                // The keys match the api names requestList sends, so a row is drawn the way its
                // list was fetched. An unknown method leaves the row as reset above.
                switch (item.optString("method")) {
                    case "getDegree":
                        bindDegreeItem(item, vh);
                        break;
                    case "getPrizeList":
                        if (activity.optBoolean("is_permit")) {
                            vh.editCard.setVisibility(View.VISIBLE);
                        }
                        bindPrizeItem(item, vh);
                        break;
                    case "getBidList":
                        // bindBidItem sets the edit card's visibility again from is_manage and
                        // fromChoose, so for bid rows that rule decides the final state.
                        if (activity.optBoolean("is_permit")) {
                            vh.editCard.setVisibility(View.VISIBLE);
                        }
                        bindBidItem(item, vh);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Draws a degree row: picture, memo, required points and achiever count, with a lock
         * overlay for viewers who lack the points. Tapping the row does nothing; the edit card
         * opens the editor.
         */
        private void bindDegreeItem(
                JSONObject item, final AwdViewHolder holder) {

            String picture = item.optString("picture");
            String name = item.optString("name");
            String memo = item.optString("memo");
            // Both numbers default to "0" when missing, so the span lengths below are never zero.
            String need = item.optString("exchange_point", "0");
            String count = item.optString("count", "0");

            holder.memoText.setText(memo);
            holder.degreeLayout.setVisibility(View.VISIBLE);

            // A blank picture shows the default icon. Otherwise the server path is appended to the
            // target URL base, and Glide falls back to the same icon if loading fails.
            if (StringUtil.isBlank(picture)) {
                holder.picView.setImageResource(
                        R.drawable.icon_ipoint_default_pic);
            } else {
                String url = session.getTargetUrlBase().concat(picture);
                Glide.with(IpointAwdActivity.this)
                        .load(url)
                        .error(R.drawable.icon_ipoint_default_pic)
                        .into(holder.picView);
            }

            holder.pointIcon.setVisibility(View.GONE);
            holder.needText.setVisibility(View.GONE);
            holder.bidButton.setVisibility(View.GONE);

            // Viewers see the lock when totalPoints is below the required points; for example
            // totalPoints 120 and need "150" shows the lock, while 150 hides it. A need that is
            // not an integer throws here, and the catch in onBindViewHolder absorbs it.
            if (!activity.optBoolean("is_manage") || fromChoose) {
                holder.editCard.setVisibility(View.GONE);
                boolean pointEnough = totalPoints >= Integer.valueOf(need);
                if (pointEnough) {
                    holder.degreeLock.setVisibility(View.GONE);
                } else {

                    holder.degreeLock.setVisibility(View.VISIBLE);
                }
            }

            holder.titleView.setText(name);
            // The two numbers are colored blue. With need "150", "累積點數：" is five characters long
            // and starts at index 0, so the first span covers indices 5 to 8.
            String content = String.format("累積點數：%s點\n達成人數：%s人", need, count);
            SpannableString text = new SpannableString(content);
            int indexpoint =
                    content.indexOf("累積點數：") + "累積點數：".length();
            text.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#2699fb")),
                    indexpoint,
                    indexpoint + need.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            // The second label is looked up after the line break, so its span starts right after
            // "達成人數：" and runs for the length of count.
            int indexLimit =
                    content.indexOf("達成人數：") + "達成人數：".length();
            text.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#2699fb")),
                    indexLimit,
                    indexLimit + count.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            holder.contentText.setText(text);

            holder.editCard.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the editor in "newAwd" mode with the activity and this item as
                            // JSON strings, so the editor starts from the existing values.
                            Intent intent = new Intent();
                            intent.putExtra("function", "newAwd");
                            intent.putExtra("data", activity.toString());
                            intent.putExtra("awd_object", item.toString());
                            intent.setClass(
                                    IpointAwdActivity.this,
                                    IpointNewAwdActivity.class);
                            startActivity(intent);
                        }
                    });

            holder.layout.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
        }

        /**
         * Draws a prize row for manager mode: picture, name, deadline, remaining quantity and
         * point cost, with the description text hidden.
         */
        private void bindPrizeItem(
                JSONObject item, final AwdViewHolder holder) {
            String picture = item.optString("picture");
            String name = item.optString("name");
            String need = item.optString("exchange_point", "0");
            String quantity = item.optString("supply_quantity", "0");
            String rest = item.optString("rest_quantity", "0");
            String edate = item.optString("edate");

            if (StringUtil.isBlank(picture)) {
                holder.picView
                        .setImageResource(R.drawable.icon_ipoint_default_pic);
            } else {
                String url = session.getTargetUrlBase().concat(picture);
                Glide.with(IpointAwdActivity.this)
                        .load(url)
                        .error(R.drawable.icon_ipoint_default_pic)
                        .into(holder.picView);
            }

            holder.titleView.setText(name);
            holder.bidButton.setVisibility(View.GONE);
            holder.prizeLayout.setVisibility(View.VISIBLE);

            holder.pointIcon.setVisibility(View.GONE);
            holder.contentText.setVisibility(View.GONE);
            // The value 9999999999999 is shown as "無限" instead of a count; any other value reads
            // "剩餘N份", for example "剩餘3份".
            String remainText =
                    rest.equals("9999999999999")
                            ? "無限"
                            : String.format("剩餘%s份", rest);

            // Reuses needText as a grey deadline line; the cost goes to needPrizeText below.
            holder.needText.setText(
                    "兌換期限 " + DateTools.formatPattern(edate, true, "yyyy-MM-dd HH:mm"));
            holder.needText.setTextColor(Color.parseColor("#9d9d9d"));
            holder.quantityText.setText(remainText);

            Double.parseDouble(quantity);
            Double.parseDouble(rest);
            holder.needPrizeText.setText(String.format("%s點", need));

            holder.editCard.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Even when "is_permit" made the card visible, the editor opens only
                            // in manager mode.
                            if (activity.optBoolean("is_manage") && !fromChoose) {
                                Intent intent = new Intent();
                                intent.putExtra("function", "newAwd");
                                intent.putExtra("data", activity.toString());
                                intent.putExtra("awd_object", item.toString());
                                intent.setClass(
                                        IpointAwdActivity.this,
                                        IpointNewAwdActivity.class);
                                startActivity(intent);
                            }
                        }
                    });

            holder.layout.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
        }

        /**
         * Draws a bid row: picture, title (marked closed when status is "1"), starting points,
         * quantity, participant count and deadline, plus the controls for the viewer's role.
         */
        private void bindBidItem(JSONObject item, final AwdViewHolder holder) {
            String picture = item.optString("picture");
            String name = item.optString("name");
            String need = item.optString("exchange_point", "0");
            String quantity = item.optString("supply_quantity", "0");
            String edate = item.optString("edate");
            item.optString("sum", "0");
            int bidTimes = item.optInt("bid_times");
            item.optInt("highest_bid_point");
            String status = item.optString("status");

            if (StringUtil.isBlank(picture)) {
                holder.picView
                        .setImageResource(R.drawable.icon_ipoint_default_pic);
            } else {
                String url = session.getTargetUrlBase().concat(picture);
                Glide.with(IpointAwdActivity.this)
                        .load(url)
                        .error(R.drawable.icon_ipoint_default_pic)
                        .into(holder.picView);
            }

            holder.degreeLayout.setVisibility(View.GONE);
            holder.pointIcon.setVisibility(View.VISIBLE);
            holder.needText.setVisibility(View.VISIBLE);
            holder.needText.setText(String.format("%s點", need));

            // For viewers, the bid button stays hidden when the account role is "sch" (also the
            // default when no role is stored) and when status is "1". Only other roles on open
            // bids can bid.
            if (!activity.optBoolean("is_manage") || fromChoose) {
                holder.editCard.setVisibility(View.GONE);
                String userRole =
                        IpointHelper.accountInfo.optString("role", "sch");
                if ("sch".equals(userRole)) {
                    holder.bidButton.setVisibility(View.GONE);
                } else {
                    if ("1".equals(status)) {
                        holder.bidButton.setVisibility(View.GONE);
                    } else {
                        holder.bidButton.setVisibility(View.VISIBLE);
                    }
                }

            } else {
                // Managers get the edit card and never the bid button.
                holder.editCard.setVisibility(View.VISIBLE);
                holder.bidButton.setVisibility(View.GONE);
            }

            AppLog.debug(logTag, name + "========status==========" + status);
            holder.titleView.setText(status.equals("1") ? name.concat("(已結標)") : name);
            // Same unlimited marker as prizes; any other quantity gets "份" appended, so "2"
            // becomes "2份".
            String remainText =
                    quantity.equals("9999999999999")
                            ? "無限"
                            : quantity.concat("份");

            String content =
                    String.format(
                            "競標數量：%s\n%s人已參加\n截止時間：%s",
                            remainText,
                            bidTimes,
                            DateTools.formatPattern(edate, true, "yyyy-MM-dd HH:mm"));
            SpannableString text = new SpannableString(content);
            text.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#2699fb")),
                    5,
                    4 + remainText.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            holder.contentText.setText(text);

            holder.bidButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // showBidDialog checks the points and the deadline again before the
                            // dialog opens.
                            showBidDialog(item);
                        }
                    });
            holder.editCard.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.putExtra("function", "newAwd");
                            intent.putExtra("data", activity.toString());
                            intent.putExtra("awd_object", item.toString());
                            intent.setClass(
                                    IpointAwdActivity.this,
                                    IpointNewAwdActivity.class);
                            startActivity(intent);
                        }
                    });

            holder.layout.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only managers open the bid list screen; for viewers a tap on the row
                            // does nothing.
                            if (activity.optBoolean("is_manage")) {
                                Intent intent =
                                        new Intent(
                                                IpointAwdActivity.this,
                                                IpointBidListActivity.class);
                                intent.putExtra("data", activity.toString());
                                intent.putExtra("object", item.toString());
                                startActivity(intent);
                            }
                        }
                    });
            IpointHelper.setEllipsize(titleText, TextUtils.TruncateAt.END, 1);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(
                ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the view to the parent itself.
            View view = inflater.inflate(R.layout.item_ipoint_awd_new, parent, false);
            return new AwdViewHolder(view);
        }
    }

    /**
     * Three-column grid of prizes for viewers and students. Each cell shows picture, name and
     * cost, and its button opens showExchangeDialog for that prize.
     */
    public class ExchangeAdapter
            extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<JSONObject> items;
        private final LayoutInflater inflater;
        private final Context context;

        class ExchangeViewHolder extends RecyclerView.ViewHolder {

            ImageView iconView;
            AlleTextView nameText;
            AlleTextView needText;
            AlleTextView exchangeButton;

            ExchangeViewHolder(View view) {
                super(view);
                iconView = view.findViewById(R.id.img_icon);
                nameText = view.findViewById(R.id.tv_name);
                needText = view.findViewById(R.id.tv_need);
                exchangeButton = view.findViewById(R.id.btn_exchange);
            }
        }

        public ExchangeAdapter(Context context, List<JSONObject> items) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        public void setItems(List<JSONObject> strings) {
            this.items = strings;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(
                RecyclerView.ViewHolder holder, final int position) {

            JSONObject item = items.get(position);
            ExchangeViewHolder vh = (ExchangeViewHolder) holder;
            try {
                String name = item.optString("name");
                item.optString("con_user");
                String picture = item.optString("picture");
                item.optString("uuid");
                // optInt gives 0 when the key is missing or not a number, so the cost then reads
                // "0點".
                int need = item.optInt("exchange_point");
                item.optInt("rest_quantity");
                item.optString("edate");

                vh.needText.setText(String.format("%d點", need));
                vh.nameText.setText(name);
                // Long names are cut to one line with an ellipsis at the end.
                IpointHelper.setEllipsize(
                        vh.nameText, TextUtils.TruncateAt.END, 1);

                if (StringUtil.isBlank(picture)) {
                    vh.iconView.setImageResource(
                            R.drawable.icon_ipoint_default_pic);
                } else {
                    String url = session.getTargetUrlBase().concat(picture);
                    Glide.with(IpointAwdActivity.this)
                            .load(url)
                            .error(R.drawable.icon_ipoint_default_pic)
                            .into(vh.iconView);
                }

                vh.exchangeButton.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showExchangeDialog(item);
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(
                ViewGroup parent, int viewType) {
            View view =
                    inflater.inflate(
                            R.layout.item_ipoint_exchange_new, parent, false);
            return new ExchangeViewHolder(view);
        }
    }

    /**
     * Two-step exchange dialog in one layout. The number picker collects a quantity, and confirm
     * checks it and swaps to a summary panel; confirm again sends the exchange and closes. Cancel
     * on the summary goes back to the picker, while cancel on the picker closes the dialog.
     */
    private void showExchangeDialog(final JSONObject item) {
        final AlertDialog dialog;

        View layout =
                LayoutInflater.from(this)
                        .inflate(
                                R.layout.dialog_ipoint_new_exchange_new,
                                null);

        AlertDialog.Builder builder =
                new AlertDialog.Builder(this, R.style.MyFullScreenDialog2);
        builder.setCancelable(true);
        builder.setView(layout);
        dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();

        AlleTextView titleText = layout.findViewById(R.id.tv_title);
        AlleTextView quantityText = layout.findViewById(R.id.tv_quantity);
        AlleTextView costText = layout.findViewById(R.id.tv_cost);
        AlleTextView needText = layout.findViewById(R.id.tv_need);
        AlleTextView numText = layout.findViewById(R.id.tv_num);
        AlleTextView numInputText = layout.findViewById(R.id.tv_num_input);
        AlleTextView confirmButton = layout.findViewById(R.id.tv_confirm);

        AlleTextView confirmCostText = layout.findViewById(R.id.confirm_cost);
        AlleTextView confirmQuantity =
                layout.findViewById(R.id.confirm_quantity);

        AlleTextView confirmName = layout.findViewById(R.id.confirm_commodity);

        RoundedImageView confirmImg = layout.findViewById(R.id.img);

        ImageView btn_plus = layout.findViewById(R.id.btn_plus);
        ImageView btn_minus = layout.findViewById(R.id.btn_minus);

        FlexboxLayout confirmLayout = layout.findViewById(R.id.confirm_layout);
        LinearLayout numPickLayout = layout.findViewById(R.id.num_pick_layout);
        numPickLayout.setVisibility(View.VISIBLE);
        confirmLayout.setVisibility(View.GONE);

        CardView cardview_cancel = layout.findViewById(R.id.cardview_cancel);

        CardView cardview_confirm = layout.findViewById(R.id.cardview_confirm);

        // The quantity lives in a one-element array because the anonymous listener cannot reassign
        // a captured local.
        final int[] count = {0};

        String name = item.optString("name");
        item.optString("con_user");
        String picture = item.optString("picture");
        String uuid = item.optString("uuid");
        int need = item.optInt("exchange_point");
        int rest = item.optInt("rest_quantity");

        confirmButton.setText("兌換");
        confirmName.setText(name);
        View.OnClickListener cl =
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.btn_plus:
                                // The count stops at the remaining stock; with rest 3, the fourth
                                // plus tap shows "數量不足" (not enough quantity) instead of going to
                                // 4.
                                if (count[0] == rest) {
                                    showAlert(getString(R.string.notice), "數量不足");
                                    return;
                                }
                                count[0]++;
                                break;

                            case R.id.btn_minus:
                                // The count never drops below 0.
                                if (count[0] == 0) {
                                    showAlert(getString(R.string.notice), "兌換數量不得少於0");
                                    return;
                                }
                                count[0]--;
                                break;

                            case R.id.cardview_cancel:
                                // On the summary panel, cancel returns to the picker and restores
                                // the button text "兌換"; on the picker it closes the dialog.
                                if (confirmLayout.getVisibility() == View.VISIBLE) {
                                    numPickLayout.setVisibility(View.VISIBLE);
                                    confirmLayout.setVisibility(View.GONE);
                                    confirmButton.setText("兌換");
                                } else {
                                    dialog.dismiss();
                                }
                                return;

                            case R.id.cardview_confirm:
                                // The picker being hidden means the summary is on screen, so this
                                // tap is the final confirmation.
                                if (numPickLayout.getVisibility() == View.GONE) {
                                    //確認
                                    requestUpdateExchangeRecord();
                                    dialog.dismiss();
                                } else {
                                    // A count of 0 is rejected. The total cost must not exceed
                                    // remainingPoints: with need 30 and count 4 the cost is 120,
                                    // which passes only if the remaining points are 120 or more. A
                                    // null remainingPoints always fails.
                                    if (count[0] == 0) {
                                        showAlert(getString(R.string.notice), "請選擇數量");
                                        return;
                                    }
                                    if (remainingPoints == null || need * count[0]
                                            > IpointHelper.parsePoints(
                                            remainingPoints)) {
                                        showAlert(getString(R.string.notice), "您的點數不足");
                                        return;
                                    }
                                    numPickLayout.setVisibility(View.GONE);
                                    confirmLayout.setVisibility(View.VISIBLE);
                                    confirmButton.setText("確定");
                                }
                                return;
                        }
                        // Only the plus and minus cases reach here, since the other cases return.
                        // The display and the pending commodityUuids and exchangeQuantitys follow
                        // every change, so the request sends the last count picked.
                        numInputText.setText("" + count[0]);
                        confirmQuantity.setText("" + count[0]);

                        numText.setText(
                                String.format(
                                        "預計扣除點數 (數量%s)",
                                        numInputText.getText().toString()));
                        confirmCostText.setText(
                                String.format("%d點", need * count[0]));
                        needText.setText(String.format("%d點", need * count[0]));
                        commodityUuids = uuid;
                        exchangeQuantitys = numInputText.getText().toString();
                    }
                };

        btn_plus.setOnClickListener(cl);
        btn_minus.setOnClickListener(cl);
        cardview_confirm.setOnClickListener(cl);
        cardview_cancel.setOnClickListener(cl);

        if (StringUtil.isBlank(picture)) {
            confirmImg.setImageResource(R.drawable.icon_ipoint_default_pic);
        } else {
            String url = session.getTargetUrlBase().concat(picture);
            Glide.with(IpointAwdActivity.this)
                    .load(url)
                    .error(R.drawable.icon_ipoint_default_pic)
                    .into(confirmImg);
        }

        // Initial fill before any tap: count 0 and a cost of "0點".
        quantityText.setText(rest + "");
        costText.setText(need + "點");
        titleText.setText(name);
        numInputText.setText(count[0] + "");
        numText.setText(
                String.format("預計扣除點數 (數量%s)", numInputText.getText().toString()));
        needText.setText(String.format("%d點", need * count[0]));
    }

    private void bindViews() {
        degreeText = findViewById(R.id.tv_awd_degree);
        prizeText = findViewById(R.id.tv_awd_prize);
        bidText = findViewById(R.id.tv_awd_bid);
        addButton = findViewById(R.id.btn_new);
        verifyText = findViewById(R.id.tv_verify);
        noDataText = findViewById(R.id.nodata);
        recyclerView = findViewById(R.id.recyclerView);
        giftRecyclerView = findViewById(R.id.recyclerViewGift);
        exchangeRecordText = findViewById(R.id.btn_exchange_record);
        titleText = findViewById(R.id.tv_title);
    }

    /**
     * One listener serves every button. Taps are dropped while the progress dialog is showing, so
     * a tab cannot switch or a screen open while a request is still open.
     */
    private void setClickListeners() {
        View.OnClickListener cl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    return;
                }
                switch (v.getId()) {
                    case R.id.btn_new:
                        // awdTypes is rebuilt in initialize from the activity's awd_* flags; when
                        // it is empty there is nothing to create, and a toast says so.
                        if (IpointHelper.awdTypes.size() > 0) {
                            Intent intent = new Intent();
                            intent.putExtra("function", "newAwd");
                            intent.putExtra("data", activity.toString());
                            intent.setClass(
                                    IpointAwdActivity.this,
                                    IpointNewAwdActivity.class);
                            startActivity(intent);
                        } else {
                            Toast.makeText(
                                            IpointAwdActivity.this,
                                            "沒有可以新增的獎勵類別",
                                            Toast.LENGTH_SHORT)
                                    .show();
                        }
                        break;

                    case R.id.tv_awd_degree:
                        selectTab(0);
                        break;

                    case R.id.tv_awd_prize:
                        selectTab(1);
                        break;

                    case R.id.tv_awd_bid:
                        selectTab(2);
                        break;

                    case R.id.tv_verify:
                        Intent verifyIntent =
                                new Intent(
                                        IpointAwdActivity.this,
                                        IpointAwdPrizeVerifyActivity.class);
                        verifyIntent.putExtra("data", activity.toString());
                        startActivity(verifyIntent);
                        break;

                    case R.id.btn_exchange_record:
                        // In fromChoose mode the record screen gets the top-bar identity from the
                        // intent and the isPermitView flag; otherwise it gets only the activity
                        // and the student id.
                        if (fromChoose) {
                            startActivity(
                                    new Intent(
                                            IpointAwdActivity.this,
                                            IpointRecordActivity.class)
                                            .putExtra("data", activity.toString())
                                            .putExtra("isAwdRecord", true)
                                            .putExtra("isPermitView", true)
                                            .putExtra("top_name", topName)
                                            .putExtra("top_sub_name", topSubName)
                                            .putExtra("top_account_role", topAccountRole)
                                            .putExtra("top_schno", topSchno)
                                            .putExtra("top_userid", topUserId)
                                            .putExtra("permit_idno", permit.getIdno())
                            );
                        } else {
                            startActivity(
                                    new Intent(
                                            IpointAwdActivity.this,
                                            IpointRecordActivity.class)
                                            .putExtra("data", activity.toString())
                                            .putExtra("isAwdRecord", true)
                                            .putExtra("permit_idno", permit.getIdno())
                            );
                        }

                        break;
                }
            }
        };

        addButton.setOnClickListener(cl);
        degreeText.setOnClickListener(cl);
        prizeText.setOnClickListener(cl);
        bidText.setOnClickListener(cl);
        verifyText.setOnClickListener(cl);
        exchangeRecordText.setOnClickListener(cl);
    }


    /**
     * Used when the account role is not "sch" or in fromChoose mode. It asks for the student's
     * valid points; the reply sets remainingPoints and redraws the top fragment, now with awdType
     * "permit".
     */
    private void initPrizeMode() {
        requestValidPoint();
        titleText.setText("獎品兌換");
        awdType = "permit";
    }

    /**
     * Cancelling through ActionListener closes this screen.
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
     * Closes the progress dialog, then shows the server message after its first colon;
     * "E01:timeout" becomes "timeout", and a message with no colon is shown whole. A missing
     * "message" falls back to the generic error string.
     */
    @Override
    public void onFailure(JSONObject error, String apiName) {
        dialog.dismiss();
        try {
            String msg =
                    error.has("message")
                            ? error.getString("message")
                            : getString(R.string.unkoown_error);
            String msgstring = msg.substring(msg.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(msgstring)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picture results. The gallery branch turns the returned Uri into a file path and previews it
     * only if the file exists. The camera branch acts only on RESULT_OK and uses photoFile, fixing
     * its orientation before its path is stored and previewed.
     */
    @Override
    protected void onActivityResult(int req, int res, Intent intent) {
        super.onActivityResult(req, res, intent);
        switch (req) {
            // picked from gallery
            case 9973:
                if (intent != null) {
                    final Uri uri = intent.getData();
                    final String filePath = FilePicker.resolvePath(this, uri);
                    final File file = new File(filePath);
                    if (file.exists()) {
                        picturePath = filePath;
                        showPhoto(filePath, picView);
                    } else {
                        showAlert("錯誤", "找不到檔案");
                    }
                }
                break;
            // taken with the camera
            case 9981:
                if (res == Activity.RESULT_OK) {
                    if (photoFile != null) {
                        AppLog.debug(
                                logTag,
                                SchoolApp.getInstance().getScreenWidth()
                                        + ", "
                                        + photoFile.getAbsolutePath());

                        imageTools.fixOrientation(photoFile);
                        picturePath = photoFile.getAbsolutePath();

                        showPhoto(photoFile.getAbsolutePath(), picView);
                    } else {
                        showAlert("錯誤", "請重新嘗試");
                    }
                }
                break;
        }
    }

    /**
     * Registers with SchoolApp before initialize. initialize must finish before onResume, because
     * selectTab there relies on the views and adapters it sets up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_awd_new);
        SchoolApp.getInstance().registerActivity(this);
        initialize();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every return to this screen refetches the selected tab. selectedTab defaults to 1, the
        // prize tab, when the intent does not give one.
        selectTab(selectedTab);
    }

    private void showPhoto(String photo, ImageView picView) {
        picView.setVisibility(View.VISIBLE);
        // The preview is bounded by a fifth of the screen width for width and a fifth of the
        // screen height for height.
        int width = session.getScreenWidth() / 5;
        int height = session.getScreenHeight() / 5;
        picView.setMaxWidth(width);
        picView.setMaxHeight(height);
        File imageFile = new File(photo);
        // A missing file leaves the view visible but empty.
        if (imageFile.exists()) {
            Glide.with(IpointAwdActivity.this)
                    .load(imageFile.getAbsolutePath())
                    .into(picView);
        }
    }

    /**
     * Puts a new top fragment in place each time, adding it on first use and replacing it after
     * that. commitAllowingStateLoss lets this run from a network reply even after the activity's
     * state has been saved.
     */
    private void showTopFragment(String username) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        Fragment fragment = fm.findFragmentById(R.id.ipoint_pub_top);

        //判斷頁面跳轉，向另外的頁面傳入頁面使用者的身份
        IpointTopFragment topFragment =
                fromChoose
                        ? IpointTopFragment.newInstance(
                                awdType,
                                topName,
                                topSubName,
                                topAccountRole,
                                topSchno,
                                topUserId,
                                username)
                        : IpointTopFragment.newInstance(awdType, user, username, this);

        if (fragment == null) {
            transaction.add(R.id.ipoint_pub_top, topFragment);
            transaction.commitAllowingStateLoss();
        } else {
            transaction.replace(R.id.ipoint_pub_top, topFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Shows the toolbar fragment titled with the activity name, adding it or replacing an existing
     * one.
     */
    private void showActivityFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        Fragment fragment = fm.findFragmentById(R.id.modeltopLayout);

        if (fragment == null) {
            transaction.add(
                    R.id.modeltopLayout,
                    ToolbarFragment.newInstance(
                            activity.optString("activity_name"), 4));
            transaction.commitAllowingStateLoss();
        } else {
            transaction.replace(
                    R.id.modeltopLayout,
                    ToolbarFragment.newInstance(
                            activity.optString("activity_name"), 4));
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Greys every tab, hides both lists and the no-data and verify texts, then highlights the
     * chosen tab and sends its request. The lists become visible again only in onSuccess. An index
     * outside 0 to 2 leaves everything greyed and sends no request.
     */
    private void selectTab(int position) {

        selectedTab = position;
        noDataText.setVisibility(View.GONE);
        verifyText.setVisibility(View.GONE);
        degreeText.setBackgroundResource(R.drawable.pub_bg_white_gray_border);
        degreeText.setTextColor(Color.parseColor("#a4a4a4"));
        prizeText.setBackgroundResource(R.drawable.pub_bg_white_gray_border);
        prizeText.setTextColor(Color.parseColor("#a4a4a4"));
        bidText.setBackgroundResource(R.drawable.pub_bg_white_gray_border);
        bidText.setTextColor(Color.parseColor("#a4a4a4"));
        giftRecyclerView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);

        switch (position) {
            case 0:
                requestList("getDegree");
                degreeText.setBackgroundResource(
                        R.drawable.pub_bg_white_black_border);
                degreeText.setTextColor(Color.parseColor("#000000"));
                break;

            case 1:
                prizePage = 0;
                prizeCursor = 0;
                requestList("getPrizeList");
                prizeText.setBackgroundResource(
                        R.drawable.pub_bg_white_black_border);
                prizeText.setTextColor(Color.parseColor("#000000"));
                // In manager mode the prize tab also fetches pending exchange records, whose count
                // fills the verify link.
                if (activity.optBoolean("is_manage") && !fromChoose) {
                    requestExchangeRecord();
                }
                break;

            case 2:
                requestList("getBidList");
                bidText.setBackgroundResource(
                        R.drawable.pub_bg_white_black_border);
                bidText.setTextColor(Color.parseColor("#000000"));
                break;
        }
    }

    /**
     * A notice the user must dismiss with the confirm button; back and outside taps are blocked.
     */
    private void showAlert(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /**
     * The method name is both the server "method" parameter and the api name onSuccess switches
     * on, so getDegree, getPrizeList and getBidList each reach their own case.
     */
    private void requestList(String method) {
        dialog.setMessage(getString(R.string.loading));
        dialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("method", method);
            para.put("activity_uuid", activity.optString("uuid"));
            new IpointApi(this)
                    .selectExch(method, session.getTargetUrlBase(), para, user.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestExchangeRecord() {
        dialog.setMessage(getString(R.string.loading));
        dialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("method", "getExchRecordList");
            para.put("activity_uuid", activity.optString("uuid"));
            new IpointApi(this)
                    .selectExch(
                            "getExchRecordList", session.getTargetUrlBase(), para, user.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The server method is "getRecord", but the reply comes back under the api name
     * "getValidPoint", where sum, sum_used and bid_used are read.
     */
    private void requestValidPoint() {
        dialog.setMessage(getString(R.string.loading));
        dialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("method", "getRecord");
            para.put("activity_uuid", activity.optString("uuid"));
            para.put("permit_idno", permit.getIdno());
            para.put("get_valid_point", "1");

            new IpointApi(this)
                    .selectRecord(
                            "getValidPoint", SchoolApp.getInstance().getTargetUrlBase(), para, user.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Places a bid for one unit of the item at bidpoint points for the chosen student. For a
     * parent account, exchange_stdid is the parent's linked student id; for other roles it is the
     * account's user id.
     */
    private void requestBid(JSONObject item, int bidpoint) {
        dialog.setMessage(getString(R.string.loading));
        dialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("method", "newBid");
            para.put("activity_uuid", item.optString("activity_uuid"));
            para.put("commodity_uuid", item.optString("uuid"));
            para.put("exchange_quantity", 1);
            para.put("bid_point", bidpoint);
            para.put("exchange_schno", user.getSchno());
            para.put("exchange_idno", permit.getIdno());
            para.put("exchange_name", permit.getName());
            para.put("exchange_role", "std");
            para.put(
                    "exchange_stdid",
                    user.getRole().equals("par")
                            ? user.getParStdid()
                            : user.getUserid());
            new IpointApi(this)
                    .insertExch(
                            "newBid", session.getTargetUrlBase(), para, user.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves a commodity with the picture path from the upload reply. A blank edate is sent as ""
     * and any other edate gets "00" appended. The uuid is sent only when editing an existing
     * commodity, so its absence makes a new one.
     */
    private void requestUpdateCommodity(String filename) {
        dialog.setMessage(getString(R.string.loading));
        dialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("method", "updateCommodity");
            para.put("activity_uuid", activity.optString("uuid"));
            para.put("type_id", typeId);
            para.put("picture", filename);
            para.put("name", commodityName);
            para.put("memo", memo);
            para.put("exchange_point", exchangePoint);
            para.put("supply_quantity", supplyQuantity);
            para.put("edate", StringUtil.isBlank(edate) ? "" : edate.concat("00"));
            if (!StringUtil.isBlank(commodityUuid)) {
                para.put("uuid", commodityUuid);
            }
            new IpointApi(this)
                    .updateExch(
                            "updateCommodity",
                            session.getTargetUrlBase(),
                            para,
                            user.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the pending exchange for the chosen student. When the logged-in role is not "std", the
     * assist fields also record who made the exchange on the student's behalf.
     */
    private void requestUpdateExchangeRecord() {
        dialog.setMessage(getString(R.string.loading));
        dialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("commodity_uuids", commodityUuids);
            para.put("exchange_quantitys", exchangeQuantitys);
            para.put("method", "updateExchangeRecord");
            para.put("activity_uuid", activity.optString("uuid"));
            para.put("exchange_schno", user.getSchno());
            para.put("exchange_idno", permit.getIdno());
            para.put("exchange_name", permit.getName());
            para.put("exchange_role", "std");
            if (!"std".equals(user.getRole())) {
                para.put("assist_schno", user.getSchno());
                para.put("assist_idno", user.getIdentity());
                para.put("assist_name", user.getName());
                para.put("assist_posid", user.getPosid());
                para.put("assist_posname", user.getPosname());
                para.put("assist_role", user.getRole());
            }
            new IpointApi(this)
                    .updateExch(
                            "updateExchangeRecord",
                            session.getTargetUrlBase(),
                            para,
                            user.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads every intent extra before the views exist; initialize calls it first because the later
     * steps depend on activity, fromChoose and the top_* values.
     */
    private void readArguments() {
        Intent intent = getIntent();
        String data = intent.getStringExtra("data");
        String idno = intent.getStringExtra("permit_idno");
        holdSum = intent.getStringExtra("hold_sum");
        fromChoose = intent.getBooleanExtra("idFromChoose", false);
        selectedTab = intent.getIntExtra("tag", 1);
        topName = intent.getStringExtra("top_name");
        topSubName = intent.getStringExtra("top_sub_name");
        topAccountRole = intent.getStringExtra("top_account_role");
        topSchno = intent.getStringExtra("top_schno");
        topUserId = intent.getIntExtra("top_userid", 0);

        try {
            // A blank "data" extra gives an empty object, so every flag reads as false or empty
            // and only viewer features remain.
            this.activity =
                    StringUtil.isBlank(data) ? new JSONObject() : new JSONObject(data);
            if (!StringUtil.isBlank(idno)) {
                permit = StudentStore.getInstance(this).findByCardId(idno);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets up the screen in dependency order: services and the progress dialog, intent values,
     * views, listeners, the two fragments, then the points request, the adapters and the tab
     * visibility. The first list request waits for onResume.
     */
    private void initialize() {
        session = SchoolApp.getInstance();
        user = AccountRepository.getInstance(this).getAccount();
        dialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);
        filePicker = new FilePicker(this);
        imageTools = new ImageTools(this);
        readArguments();
        bindViews();
        setClickListeners();
        showActivityFragment();
        showTopFragment(holdSum);

        // School accounts viewing directly skip the points request; student-side views and
        // fromChoose views need remainingPoints for exchange and bid checks.
        if (!"sch".equals(user.getRole()) || fromChoose) {
            initPrizeMode();
        }

        awdAdapter = new AwdAdapter(this, new ArrayList<JSONObject>());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(awdAdapter);
        // Managers see prizes as editable cards in the same adapter as the other tabs, and the
        // exchange record link is hidden. Everyone else gets the exchange grid of three columns.
        if (activity.optBoolean("is_manage") && !fromChoose) {
            giftRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            giftRecyclerView.setAdapter(awdAdapter);
            exchangeRecordText.setVisibility(View.GONE);
        } else {
            exchangeAdapter = new ExchangeAdapter(this, new ArrayList<JSONObject>());
            giftRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
            giftRecyclerView.setAdapter(exchangeAdapter);
        }

        try {
            // The shared reward-type list is rebuilt on every creation, with bid "03", degree "01"
            // and prize "02" added in that order when their flags are "1". The tab for each type
            // is shown only if its flag is set.
            IpointHelper.awdTypes = new ArrayList<>();
            degreeText.setVisibility(View.GONE);
            prizeText.setVisibility(View.GONE);
            bidText.setVisibility(View.GONE);
            if (activity.optString("awd_bid").equals("1")) {
                bidText.setVisibility(View.VISIBLE);
                JSONObject awdType = new JSONObject();
                awdType.put("id", "03");
                awdType.put("name", "獎品競標");
                IpointHelper.awdTypes.add(awdType);
            }
            if (activity.optString("awd_degree").equals("1")) {
                degreeText.setVisibility(View.VISIBLE);
                JSONObject awdType = new JSONObject();
                awdType.put("id", "01");
                awdType.put("name", "學位設定");
                IpointHelper.awdTypes.add(awdType);
            }
            if (activity.optString("awd_prize").equals("1")) {
                prizeText.setVisibility(View.VISIBLE);
                JSONObject awdType = new JSONObject();
                awdType.put("id", "02");
                awdType.put("name", "獎品兌換");
                IpointHelper.awdTypes.add(awdType);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The add button is offered only in manager mode.
        if (activity.optBoolean("is_manage") && !fromChoose) {
            addButton.setVisibility(View.VISIBLE);
        } else {
            addButton.setVisibility(View.GONE);
        }
    }

    /**
     * Bid dialog. It first requires remainingPoints to cover the item's starting points and the
     * deadline not to have passed; the deadline check compares the first 12 characters of edate
     * with DateTools.currentTimestamp(12) as numbers. The highest bid shown is the value from the
     * list load, as its label "非即時" (not live) says.
     */
    private void showBidDialog(final JSONObject item) {
        int exchangePoint = item.optInt("exchange_point");
        String edate = item.optString("edate");
        if (remainingPoints == null
                || IpointHelper.parsePoints(remainingPoints) < exchangePoint) {
            Toast.makeText(
                            IpointAwdActivity.this,
                            String.format("您的剩餘點數不足"),
                            Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        if (Long.parseLong(edate.substring(0, 12))
                < Long.parseLong(DateTools.currentTimestamp(12))) {
            Toast.makeText(
                            IpointAwdActivity.this,
                            "超過此商品的截止時間",
                            Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        View layout =
                LayoutInflater.from(IpointAwdActivity.this)
                        .inflate(
                                R.layout.dialog_ipoint_new_bid_new, null);
        final int bidPoint = item.optInt("highest_bid_point");
        final AlertDialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(layout);
        dialog = builder.create();
        final EditText editText = layout.findViewById(R.id.edit_point);
        final TextView hightText = layout.findViewById(R.id.tv_highest);
        final CardView cancelCard = layout.findViewById(R.id.cardview_cancel);
        final CardView confirmCard =
                layout.findViewById(R.id.cardview_confirm);
        final CardView plus = layout.findViewById(R.id.cardview_plus);
        final CardView less = layout.findViewById(R.id.cardview_less);

        hightText.setText("目前最高出價(非即時)：" + bidPoint);
        cancelCard.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
        confirmCard.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String point = editText.getText().toString();
                        try {
                            // The bid must beat the listed highest bid, be above 0 and fit within
                            // remainingPoints. With highest 40 and 100 points left, 40 is rejected
                            // and 41 to 100 pass. Text that is not a number throws, is caught, and
                            // the dialog stays open without a message.
                            if (Integer.parseInt(point) <= bidPoint) {
                                showAlert(
                                        getString(R.string.notice),
                                        String.format("競標點數不可低於%s", bidPoint));
                                return;
                            }
                            if (Integer.parseInt(editText.getText().toString())
                                    <= 0) {
                                showAlert(
                                        getString(R.string.notice),
                                        "競標點數必須大於0");
                                return;
                            }

                            if (Integer.parseInt(editText.getText().toString())
                                    > IpointHelper.parsePoints(remainingPoints)) {
                                showAlert(
                                        getString(R.string.notice),
                                        "您的點數不足");
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                        requestBid(item, Integer.parseInt(point));
                        dialog.dismiss();
                    }
                });
        plus.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Plus raises the entry by one while it is below the remaining points;
                        // empty or non-numeric text is ignored.
                        int point;
                        try {
                            point = Integer.parseInt(editText.getText().toString());
                        } catch (NumberFormatException e) {
                            return;
                        }
                        if (point < IpointHelper.parsePoints(remainingPoints)) {
                            editText.setText(String.valueOf(point + 1));
                        } else {
                            Toast.makeText(
                                            IpointAwdActivity.this,
                                            "點數不足",
                                            Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                });
        less.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Minus lowers the entry by one but never below 1.
                        int point;
                        try {
                            point = Integer.parseInt(editText.getText().toString());
                        } catch (NumberFormatException e) {
                            return;
                        }
                        if (point > 1) {
                            editText.setText(String.valueOf(point - 1));
                        }
                    }
                });
        dialog.show();
    }

    /**
     * Dispatches every reply by api name after closing the progress dialog.
     */
    @Override
    public void onSuccess(JSONArray res, String apiName, JSONObject extra)
            throws JSONException {
        AppLog.debug(logTag, "ApiName = " + apiName + " para = " + res + " extra = " + extra);
        dialog.dismiss();
        switch (apiName) {
            case "getDegree":
            case "getBidList":
                giftRecyclerView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                if (res.length() > 0) {
                    recyclerView.setVisibility(View.VISIBLE);
                    noDataText.setVisibility(View.GONE);
                    // Each item is tagged with the api name so AwdAdapter knows which binder to
                    // use.
                    List<JSONObject> listData = new ArrayList<JSONObject>();
                    for (int i = 0; i < res.length(); i++) {
                        JSONObject item = res.optJSONObject(i);
                        item.put("method", apiName);
                        listData.add(item);
                    }
                    awdAdapter.setItems(listData);
                } else {
                    noDataText.setVisibility(View.VISIBLE);
                }
                break;
            case "getPrizeList":
                giftRecyclerView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);

                // A fresh prize list drops any selection and pending exchange from the previous
                // load.
                resultJson = new JSONObject();
                selectedSet = new HashSet<String>();
                countList = new ArrayList<>();
                commodityUuids = "";
                exchangeQuantitys = "";
                if (res.length() > 0) {
                    giftRecyclerView.setVisibility(View.VISIBLE);
                    noDataText.setVisibility(View.GONE);
                    List<JSONObject> listData = new ArrayList<JSONObject>();
                    for (int i = 0; i < res.length(); i++) {
                        JSONObject item = res.optJSONObject(i);
                        item.put("method", apiName);
                        listData.add(item);
                        countList.add(0);
                    }
                    // The same adapter choice as in initialize: cards for managers, the grid for
                    // everyone else.
                    if (activity.optBoolean("is_manage") && !fromChoose) {
                        awdAdapter.setItems(listData);
                    } else {
                        exchangeAdapter.setItems(listData);
                    }
                } else {
                    noDataText.setVisibility(View.VISIBLE);
                }

                break;
            case "getValidPoint":
                // Remaining points are the total minus points used by exchanges and by bids; for
                // example 500 - 120 - 80 gives 300, which IpointHelper.formatPoint turns into the
                // text shown in the redrawn top fragment.
                this.totalPoints = extra.optInt("sum");
                int sumused = extra.optInt("sum_used");
                int bidused = extra.optInt("bid_used");
                this.remainingPoints =
                        IpointHelper.formatPoint(totalPoints - sumused - bidused);

                showTopFragment(remainingPoints);
                break;
            case "newBid":
                // A "msg" in the extra object means the bid was refused; the message is shown as a
                // toast instead of the success toast. The list is not reloaded in either case.
                if (extra.has("msg")) {
                    Toast.makeText(
                                    IpointAwdActivity.this,
                                    extra.optString("msg"),
                                    Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
                Toast.makeText(
                                IpointAwdActivity.this,
                                "競標成功",
                                Toast.LENGTH_SHORT)
                        .show();
                break;
            case "endBid":
                // A first row whose "value" is above 0 means the bid was closed; otherwise the
                // server message or "結標失敗" (closing failed) is shown.
                if (res.optJSONObject(0).optInt("value") > 0) {
                    Toast.makeText(
                                    IpointAwdActivity.this,
                                    "結標完成",
                                    Toast.LENGTH_SHORT)
                            .show();
                } else {
                    showAlert(
                            getString(R.string.notice),
                            extra.optString("msg", "結標失敗"));
                }
                break;
            case "getExchRecordList":
                // The verify link appears only when records are pending; for example three rows
                // read "3筆獎品申請待審核 >".
                if (res.length() > 0) {
                    verifyText.setVisibility(View.VISIBLE);
                    verifyText.setText(
                            String.format(
                                    "%s筆獎品申請待審核 >", res.length()));
                }
                break;

            case "updateCommodity":
            case "updateExchangeRecord":
                // The save or exchange counts as successful when the first row's "value" is above
                // 0.
                if (res.optJSONObject(0).optInt("value") > 0) {
                    Toast.makeText(
                                    IpointAwdActivity.this,
                                    "操作成功",
                                    Toast.LENGTH_SHORT)
                            .show();
                    // Calling onResume reloads the current tab through selectTab(selectedTab), so
                    // the list reflects the change.
                    this.onResume();
                } else {
                    Toast.makeText(
                                    IpointAwdActivity.this,
                                    extra.optString("msg", "操作失敗"),
                                    Toast.LENGTH_SHORT)
                            .show();
                }
                break;

            default:
                // Upload replies arrive under names that begin with "uploadData" and an
                // underscore, so only the part before the first underscore is matched. The first
                // file's full path is cut to start at "/central", so ".../x/central/a.jpg" becomes
                // "/central/a.jpg", and that is sent as the commodity picture.
                String[] items = apiName.split("_");
                String method = items[0];
                if (method.equals("uploadData") && res.length() > 0) {
                    JSONObject item = res.getJSONObject(0);
                    if (!item.isNull("file_list")) {
                        JSONArray fileArray =
                                item.getJSONArray("file_list");
                        if (fileArray.length() > 0) {
                            JSONObject file = fileArray.getJSONObject(0);
                            if (!file.isNull("filefullpath")) {
                                String f = file.getString("filefullpath");
                                f = f.substring(f.indexOf("/central"));
                                requestUpdateCommodity(f);
                            }
                        }
                    }
                }
                break;
        }
    }
}
