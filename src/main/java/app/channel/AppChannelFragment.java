/*
 * Shows a tabbed list of subscribed messages, channels and issues, backed by AnnPushApi requests
 * whose results come back through the ApiCallback onSuccess switch, keyed by API name. Selecting a
 * tab sets listType and sends the matching request. A list response stores its JSON array in a
 * field and calls updateViews, which rebuilds currentItems and attaches an adapter. The three
 * inner adapters index the fragment's currentItems or subscribedItems directly, so those lists are
 * shared state that must be replaced before the adapters are notified. Subscribe and unsubscribe
 * calls show a progress dialog, and their responses trigger a re-fetch through onSubscribeDone,
 * while child activities started for a result report back through onActivityResult.
 */
package app.channel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import app.api.AnnPushApi;
import app.callback.ApiCallback;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.TagListFragment;
import app.data.AccountRepository;
import app.data.ModuleAuthStore;
import app.model.AccountData;
import app.util.DateTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.account.newtaipei.AccountLoginNewActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.appchannel.AppChannelApplyActivity;
import tw.com.gartavan.app.scss12.schapp.models.appchannel.AppChannelDetailActivity;
import tw.com.gartavan.app.scss12.schapp.models.appchannel.AppChannelListActivity;
import tw.com.gartavan.app.scss12.schapp.models.appchannel.AppChannelReviewActivity;
import tw.com.gartavan.app.scss12.schapp.models.appchannel.AppChannelSearchActivity;
import tw.com.gartavan.app.scss12.schapp.models.appchannel.EduAnnpushUtils;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Every AnnPushApi built here receives this fragment as its callback, so every response arrives in
 * onSuccess or onFailure below and is told apart only by its API name.
 */
public class AppChannelFragment extends Fragment implements ApiCallback {
    private AppCompatActivity activity;
    private AccountData accountData;
    private TagListFragment tabFragment;
    private RecyclerView channelList;
    private AlleTextView pageText;
    private ImageView leftPageButton;
    private ImageView rightPageButton;
    private AlleTextView subscribeButton;
    private LinearLayout subscribeLayout;
    private LinearLayout pageLayout;
    private AlleTextView subscribeText;
    private AlleTextView applyCountText;
    private AlleTextView reviewCountText;
    private ProgressDialog progressDialog;
    private LinearLayout noDataLayout;
    private LinearLayout regLayout;
    private AlleTextView allButton;
    private AlleTextView regButton;
    private LinearLayout searchLayout;
    private LinearLayout searchLayout2;
    private ChannelListAdapter channelAdapter;
    private ArticleListAdapter articleAdapter;
    private ChannelSubscribeAdapter channelSubscribeAdapter;
    /**
     * The four arrays start empty so that loadCurrentItems and the subscription filters can run
     * before any response has arrived; each is replaced wholesale by the matching onSuccess
     * branch.
     */
    private JSONArray subscribedData = new JSONArray();
    private JSONArray channelData = new JSONArray();
    private JSONArray issueData = new JSONArray();
    private JSONArray tabData = new JSONArray();
    /**
     * Rebuilt by loadCurrentItems. ArticleListAdapter and ChannelListAdapter both read it by
     * adapter position, so any index they use must be valid for the list as it is now.
     */
    private List<JSONObject> currentItems = new ArrayList();
    /**
     * The filtered list shown in the subscribe dialog, rebuilt by refreshSubscribedChannels or
     * refreshSubscribedIssues and read only by ChannelSubscribeAdapter.
     */
    private List<JSONObject> subscribedItems = new ArrayList();
    /**
     * Holds "subscribe", "channel" or "issue". selectTab sets it, loadCurrentItems uses it to
     * choose the source array and adapter, and updateViews and onSubscribeDone branch on it.
     */
    private String listType = "subscribe";
    /**
     * Holds "channel" or "issue" from the dialog toggles, or whatever the row's "type" value is
     * when the follow icon is tapped. It picks sub_type in subscribeChannel and picks the refresh
     * run by updateViews.
     */
    private String subType = "channel";
    /**
     * A 1-based page index, sent as get_page. The arrows and the jump dialog keep it within
     * 1..totalPages.
     */
    private int currentPage = 1;
    private Context context;
    /**
     * requestChannelPage writes the literal 10 into page_size instead of reading this field, so
     * the two must be changed together.
     */
    private final int pageSize = 10;
    /**
     * Taken from page_control.total_page in the getchannel response and raised to at least 1. It
     * bounds the right arrow and the jump dialog.
     */
    private int totalPages = 1;
    /**
     * 0 is messages, 1 is channels and 2 is issues, in the order buildTabData creates them.
     * updateViews shows the pager only when this is 1.
     */
    private int tabIndex = 0;
    /**
     * Set when the search screen returns RESULT_OK. updateViews consumes it once to rebuild the
     * subscribe dialog list.
     */
    private boolean needReload = false;
    /**
     * Set after a subscribe or unsubscribe response. The next getchannel, getissue or getSubscribe
     * response clears it once updateViews has refreshed the dialog list.
     */
    private boolean refreshing = false;
    /**
     * Static and assigned only in newInstance; cleared when this fragment detaches from it. The
     * unread-count update in onSuccess goes to the activity this fragment is attached to.
     */
    private static HomePageNewActivity homeActivity;
    private final String[] colors = new String[]{"#442e81", "#e79d50", "#15bc89", "#831e98", "#268bd5"};

    /**
     * Ignores rapid repeat taps. It passes the tapped item to the detail screen as a JSON string
     * extra, and request code 1111 makes onActivityResult re-fetch the subscription detail when
     * that screen returns RESULT_OK.
     */
    private void openChannelDetail(int position) {
        if (SchoolApp.getInstance().isRapidClick()) {
            return;
        }

        JSONObject dataItem = this.currentItems.get(position);
        Intent intent = new Intent(this.activity, AppChannelDetailActivity.class);
        intent.putExtra("data", dataItem.toString());
        this.startActivityForResult(intent, 1111);
    }

    /**
     * The cast throws ClassCastException if the context is not a HomePageNewActivity. The fragment
     * itself is created without arguments, and all later setup happens in onAttach and
     * onCreateView.
     */
    public static AppChannelFragment newInstance(Context context) {
        homeActivity = (HomePageNewActivity) context;
        AppChannelFragment fragment = new AppChannelFragment();
        return fragment;
    }

    /**
     * Looks up every view from the fragment_msg layout. It must run before setListeners, which
     * attaches handlers to these fields.
     */
    private void bindViews(View root) {
        this.channelList = (RecyclerView)root.findViewById(R.id.recyclerView);
        this.noDataLayout = (LinearLayout)root.findViewById(R.id.nodataLayout);
        this.regLayout = (LinearLayout)root.findViewById(R.id.regLayout);
        this.allButton = (AlleTextView)root.findViewById(R.id.allBtn);
        this.regButton = (AlleTextView)root.findViewById(R.id.regBtn);
        this.searchLayout = (LinearLayout)root.findViewById(R.id.searchBtn);
        this.searchLayout2 = (LinearLayout)root.findViewById(R.id.searchBtn2);
        this.pageLayout = (LinearLayout)root.findViewById(R.id.pageLayout);
        this.pageText = (AlleTextView)root.findViewById(R.id.pageText);
        this.leftPageButton = (ImageView)root.findViewById(R.id.leftPageBtn);
        this.rightPageButton = (ImageView)root.findViewById(R.id.rightPageBtn);
        this.subscribeLayout = (LinearLayout)root.findViewById(R.id.subscribeLayout);
        this.subscribeText = (AlleTextView)root.findViewById(R.id.subscribeText);
        this.subscribeButton = (AlleTextView)root.findViewById(R.id.subscribeBtn);
        this.applyCountText = (AlleTextView)root.findViewById(R.id.applyCountText);
        this.reviewCountText = (AlleTextView)root.findViewById(R.id.reviewCountText);
    }

    private void setListeners() {
        // Moves the tab strip's highlight to index 1 before loading, so the visible tab agrees
        // with the listType that selectTab sets.
        this.allButton.setOnClickListener(v -> {
            this.tabFragment.setSelectedIndex(1);
            this.selectTab(1);
        });
        this.regButton.setOnClickListener(v -> {
            if (SchoolApp.getInstance().isRapidClick()) {
                return;
            }

            // Opens the login screen with the from_homepage flag. This button only becomes visible
            // for guests on the message tab.
            Intent intent = new Intent(this.activity, AccountLoginNewActivity.class);
            intent.putExtra("from_homepage", true);
            this.startActivity(intent);
        });
        this.subscribeButton.setOnClickListener(v -> this.showSubscribeDialog());
        this.applyCountText.setOnClickListener(v -> {
            if (SchoolApp.getInstance().isRapidClick()) {
                return;
            }

            Intent intent = new Intent(this.activity, AppChannelApplyActivity.class);
            // Request code 779 makes onActivityResult re-fetch only the manager application
            // counts.
            this.startActivityForResult(intent, 779);
        });
        this.searchLayout.setOnClickListener(v -> {
            if (SchoolApp.getInstance().isRapidClick()) {
                return;
            }

            Intent intent = new Intent(this.activity, AppChannelSearchActivity.class);
            // Request code 732 makes onActivityResult reload every list when the search screen
            // closes.
            this.startActivityForResult(intent, 732);
        });
        // The second search entry delegates to the first, so both share the rapid-click guard and
        // request code 732.
        this.searchLayout2.setOnClickListener(v -> this.searchLayout.performClick());
        this.reviewCountText.setOnClickListener(v -> {
            if (SchoolApp.getInstance().isRapidClick()) {
                return;
            }

            Intent intent = new Intent(this.activity, AppChannelReviewActivity.class);
            this.startActivityForResult(intent, 780);
        });
        // Advances only while a later page exists. For example, with currentPage 2 and totalPages
        // 3, it requests page 3 and updates the label before the response arrives.
        this.rightPageButton.setOnClickListener(v -> {
            if (this.totalPages > this.currentPage) {
                ++this.currentPage;
                this.requestChannelPage();
                String page = String.format("第 %d 頁", this.currentPage);
                this.pageText.setText(page);
            }
        });
        // Steps back but never below page 1. The arrow visibility itself is recomputed only when
        // the getchannel response arrives.
        this.leftPageButton.setOnClickListener(v -> {
            if (this.currentPage > 1) {
                --this.currentPage;
                this.requestChannelPage();
                String page = String.format("第 %d 頁", this.currentPage);
                this.pageText.setText(page);
            }
        });
        // Tapping the page label opens the jump-to-page dialog.
        this.pageText.setOnClickListener(v -> this.showPageDialog());
    }

    /**
     * Copies the references from the array chosen by listType into a fresh list, so the
     * JSONObjects stay shared with channelData, issueData or subscribedData. For any other
     * listType the list stays empty and the adapter is left unchanged. It throws JSONException if
     * an entry is not an object.
     */
    private void loadCurrentItems() throws JSONException {
        // A new list is assigned rather than the old one cleared; the adapters read the field on
        // every call, so they see the new list once they are reattached.
        this.currentItems = new ArrayList();
        JSONArray data = new JSONArray();
        switch (this.listType) {
            case "channel":
                data = this.channelData;
                this.channelList.setAdapter(this.channelAdapter);
                break;
            case "issue":
                data = this.issueData;
                this.channelList.setAdapter(this.channelAdapter);
                break;
            case "subscribe":
                data = this.subscribedData;
                this.channelList.setAdapter(this.articleAdapter);
        }

        for (int i = 0; i < data.length(); ++i) {
            JSONObject jsonObject = data.getJSONObject(i);
            this.currentItems.add(jsonObject);
        }
    }

    /**
     * If a fragment already occupies the tab container it is replaced, otherwise a new one is
     * added, so repeated calls never stack two tab strips. commitAllowingStateLoss lets the commit
     * go through even after the activity has saved its state, in which case the change is not
     * restored.
     */
    private void setupTabs(int selectPos) {
        FragmentManager fragmentManager = this.activity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentById(R.id.modeltabLayout);
        if (fragment == null) {
            this.tabFragment = TagListFragment.newInstance(this.buildTabData(), selectPos);
            fragmentTransaction.add(R.id.modeltabLayout, this.tabFragment);
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            this.tabFragment = TagListFragment.newInstance(this.buildTabData(), selectPos);
            fragmentTransaction.replace(R.id.modeltabLayout, this.tabFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Builds three entries, each with a single tagName key, in the same 0, 1, 2 order that
     * selectTab handles. The result is also kept in tabData.
     */
    private JSONArray buildTabData() {
        this.tabData = new JSONArray();
        String[] names = new String[]{"我的訊息", "所有頻道", "所有議題"};

        for(int i = 0; i < 3; ++i) {
            String name = names[i];
            JSONObject tabJson = new JSONObject();

            try {
                tabJson.put("tagName", name);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            this.tabData.put(tabJson);
        }

        return this.tabData;
    }

    /**
     * The title shows the valid range and the field is prefilled with the current page. Only a
     * different, parseable value triggers a request.
     */
    private void showPageDialog() {
        View dialogView = LayoutInflater.from(this.activity).inflate(R.layout.dialog_edupmp_change_page, null);
        AlertDialog dialog = (new AlertDialog.Builder(this.activity)).create();
        dialog.setView(dialogView);
        AlleTextView titleView = (AlleTextView)dialogView.findViewById(R.id.titleText);
        EditText pageEdit = (EditText)dialogView.findViewById(R.id.pageEdit);
        AlleTextView cancelBtn = (AlleTextView)dialogView.findViewById(R.id.cancelBtn);
        AlleTextView confirmBtn = (AlleTextView)dialogView.findViewById(R.id.confirmBtn);
        String title = String.format("請輸入您要前往的頁數(1 ~ %d)", this.totalPages);
        titleView.setText(title);
        pageEdit.setText(String.valueOf(this.currentPage));
        confirmBtn.setOnClickListener(v -> {
            String countStr = pageEdit.getText().toString();
            // An empty entry shows a prompt toast and leaves the dialog open.
            if (countStr.isEmpty()) {
                Toast.makeText(this.activity, "請輸入頁數", Toast.LENGTH_LONG).show();
            } else if (!String.valueOf(this.currentPage).equals(countStr)) {
                // parseInt throws NumberFormatException on input that is not a number, such as an
                // overlong value; that input is rejected like an empty one.
                int page;
                try {
                    page = Integer.parseInt(countStr);
                } catch (NumberFormatException e) {
                    Toast.makeText(this.activity, "請輸入頁數", Toast.LENGTH_LONG).show();
                    return;
                }

                // The value is clamped into 1..totalPages. With totalPages 4, an entry of 9
                // becomes 4, and an entry of 0 or -3 becomes 1.
                this.currentPage = page;
                if (this.currentPage > this.totalPages) {
                    this.currentPage = this.totalPages;
                }

                if (this.currentPage < 1) {
                    this.currentPage = 1;
                }

                this.requestChannelPage();
                String pageStr = String.format("第 %d 頁", this.currentPage);
                this.pageText.setText(pageStr);
                dialog.dismiss();
            } else {
                // Entering the page already shown just closes the dialog without a request.
                dialog.dismiss();
            }
        });
        cancelBtn.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Reuses the single channelSubscribeAdapter created in onAttach. The dialog itself is kept
     * only by the local variables and closed with closeBtn.
     */
    private void showSubscribeDialog() {
        View dialogView = LayoutInflater.from(this.activity).inflate(R.layout.dialog_ann_sub, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setView(dialogView);
        ImageView closeBtn = (ImageView)dialogView.findViewById(R.id.closeBtn);
        AlleTextView channelBtn = (AlleTextView)dialogView.findViewById(R.id.channelBtn);
        AlleTextView issueBtn = (AlleTextView)dialogView.findViewById(R.id.issueBtn);
        RecyclerView recyclerView = (RecyclerView)dialogView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.activity));
        recyclerView.setAdapter(this.channelSubscribeAdapter);
        // Each toggle records subType, swaps the selected state and text colors of the two
        // buttons, and rebuilds subscribedItems for its side.
        channelBtn.setOnClickListener(v -> {
            this.subType = "channel";
            channelBtn.setSelected(true);
            channelBtn.setTextColor(Color.parseColor("#6e71a8"));
            issueBtn.setSelected(false);
            issueBtn.setTextColor(Color.parseColor("#616161"));
            this.refreshSubscribedChannels();
        });
        issueBtn.setOnClickListener(v -> {
            this.subType = "issue";
            issueBtn.setSelected(true);
            issueBtn.setTextColor(Color.parseColor("#6e71a8"));
            channelBtn.setSelected(false);
            channelBtn.setTextColor(Color.parseColor("#616161"));
            this.refreshSubscribedIssues();
        });
        // Clicking the channel toggle before showing the dialog means every opening starts on the
        // channel side with a freshly filtered list.
        channelBtn.performClick();
        AlertDialog dialog = builder.create();
        // Clearing the window background leaves only the inflated layout drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        closeBtn.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Keeps channels whose subscribe flag is true; optBoolean treats a missing flag as false. For
     * example, three channels flagged true, false and true give two rows.
     */
    private void refreshSubscribedChannels() {
        AppLog.d("AppChannelFragment", "subsribeChannelEvent");
        this.subscribedItems = new ArrayList();

        for(int i = 0; i < this.channelData.length(); ++i) {
            try {
                if (this.channelData.getJSONObject(i).optBoolean("subscribe")) {
                    this.subscribedItems.add(this.channelData.getJSONObject(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        this.channelSubscribeAdapter.notifyDataSetChanged();
    }

    /**
     * Copies issue_name and issue_logo onto the issue objects themselves under the channel_name
     * and channel_logo keys, because ChannelSubscribeAdapter reads only those keys. The copies
     * change the shared entries in issueData. With org.json, putting a null value removes the key.
     */
    private void refreshSubscribedIssues() {
        this.subscribedItems = new ArrayList();

        for(int i = 0; i < this.issueData.length(); ++i) {
            try {
                JSONObject issue = this.issueData.getJSONObject(i);
                issue.put("channel_name", issue.opt("issue_name"));
                issue.put("channel_logo", issue.opt("issue_logo"));
                if (issue.optBoolean("subscribe")) {
                    this.subscribedItems.add(issue);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        this.channelSubscribeAdapter.notifyDataSetChanged();
    }

    /**
     * Resets the visibility of every section and then shows only the ones that fit the current tab
     * and role.
     */
    public void updateViews() {
        try {
            this.pageLayout.setVisibility(View.GONE);
            // Adapters are attached inside loadCurrentItems, so this call attaches the instances
            // created on the previous call, and the ones built below are used on the next call.
            this.loadCurrentItems();
            this.channelList.setLayoutManager(new LinearLayoutManager(this.context));
            this.channelAdapter = new ChannelListAdapter(this.context);
            this.articleAdapter = new ArticleListAdapter(this.context);
            if (this.tabIndex == 1) {
                this.pageLayout.setVisibility(View.VISIBLE);
            }

            this.allButton.setText(R.string.show_all_channel);
            this.regButton.setText(R.string.regist_now);
            this.noDataLayout.setVisibility(View.GONE);
            this.regLayout.setVisibility(View.GONE);
            this.subscribeLayout.setVisibility(View.GONE);
            // On the message tab, guests see the registration prompt. Other roles see the
            // subscription summary, plus the empty-state layout when there are no items.
            if (this.listType.equals("subscribe")) {
                if (this.accountData.getRole().equals("tourist")) {
                    this.regLayout.setVisibility(View.VISIBLE);
                } else {
                    if (this.currentItems.size() < 1) {
                        this.noDataLayout.setVisibility(View.VISIBLE);
                    }

                    this.subscribeLayout.setVisibility(View.VISIBLE);
                }
            }

            // After a subscription change or a successful search, rebuilds the dialog list for the
            // side named by subType. needReload is cleared here so it applies only once.
            if (this.refreshing || this.needReload) {
                this.needReload = false;
                if (this.subType.equals("channel")) {
                    this.refreshSubscribedChannels();
                } else {
                    this.refreshSubscribedIssues();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends five independent requests. Each response is handled by its own onSuccess branch, so
     * nothing here depends on the order in which they come back.
     */
    public void reloadAll() {
        this.requestDetail();
        this.requestChannelPage();
        this.requestIssueList();
        this.requestApplyList();
        this.requestApproveList();
    }

    /**
     * Dismisses the dialog from subscribeChannel or unsubscribeChannel, then re-fetches the detail
     * and one list. The issue list is fetched only when neither listType nor subType is "channel":
     * listType "issue" with subType "issue" gives detail plus issues, while listType "issue" with
     * subType "channel" gives detail plus the channel page.
     */
    public void onSubscribeDone() {
        this.progressDialog.dismiss();
        if (!this.listType.equals("channel") && !this.subType.equals("channel")) {
            this.requestDetail();
            this.requestIssueList();
        } else {
            this.requestDetail();
            this.requestChannelPage();
        }

    }

    /**
     * Routes by request code. Code 732, from search or a channel list, always reloads everything
     * and marks needReload on RESULT_OK. Codes 779 and 780 refresh their counts. Code 1111
     * refreshes the detail only on RESULT_OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 732) {
            if (resultCode == Activity.RESULT_OK) {
                this.needReload = true;
            }

            this.reloadAll();
        } else if (requestCode == 779) {
            this.requestApplyList();
        } else if (requestCode == 780) {
            this.requestApproveList();
        } else if (requestCode == 1111 && resultCode == Activity.RESULT_OK) {
            this.requestDetail();
        }

    }

    /**
     * Shows a progress dialog before the role check. Guests send no request, so it is dismissed at
     * once for them; otherwise the getSubscribe branch in onSuccess dismisses it.
     */
    protected void requestDetail() {
        this.progressDialog = new ProgressDialog(this.context);
        this.progressDialog.setMessage("資料處理中");
        this.progressDialog.show();
        JSONObject request = new JSONObject();

        try {
            // The method key is set before the role check, but guests return before it is sent.
            request.put("method", "detail");
            if (this.accountData.getRole().equals("tourist")) {
                this.progressDialog.dismiss();
                return;
            }

            AnnPushApi api = new AnnPushApi(this);
            api.fetchSubscribe(SchoolApp.getInstance().getTargetUrlBase(), request, SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Fetches one page of 10 channels at currentPage. Guests use the call without the access token.
     */
    protected void requestChannelPage() {
        JSONObject request = new JSONObject();

        try {
            // The time_order and return_type values here match those sent by requestIssueList.
            request.put("time_order", "1");
            request.put("return_type", "webapi");
            request.put("page_size", 10);
            request.put("get_page", this.currentPage);
            AnnPushApi api = new AnnPushApi(this);
            if (this.accountData.getRole().equals("tourist")) {
                api.fetchChannelList(SchoolApp.getInstance().getTargetUrlBase(), request);
            } else {
                api.fetchChannelListAsync(SchoolApp.getInstance().getTargetUrlBase(), request, SchoolApp.getInstance().getAccessToken());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends no paging fields, so issues are fetched as one list. Guests use the call without the
     * access token, as in requestChannelPage.
     */
    protected void requestIssueList() {
        JSONObject request = new JSONObject();

        try {
            request.put("time_order", "1");
            request.put("return_type", "webapi");
            AnnPushApi api = new AnnPushApi(this);
            if (this.accountData.getRole().equals("tourist")) {
                api.fetchIssueList(SchoolApp.getInstance().getTargetUrlBase(), request);
            } else {
                api.fetchIssueListAsync(SchoolApp.getInstance().getTargetUrlBase(), request, SchoolApp.getInstance().getAccessToken());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * sub_type is "0" when subType is "channel" and "1" otherwise, read at call time. The follow
     * icon sets subType from the row just before calling this. The progress dialog replaces any
     * earlier one and is dismissed in onSubscribeDone.
     */
    protected void subscribeChannel(String uuid) {
        this.progressDialog = new ProgressDialog(this.context);
        this.progressDialog.setMessage("資料處理中");
        this.progressDialog.show();
        JSONObject request = new JSONObject();

        try {
            request.put("sub_type", this.subType.equals("channel") ? "0" : "1");
            request.put("sub_uuid", uuid);
            request.put("clsno", "");
            AnnPushApi api = new AnnPushApi(this);
            api.insertSubscribe(SchoolApp.getInstance().getTargetUrlBase(), request, SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Receives the row's subscribe_uuid, the id of the subscription itself, rather than the
     * channel or issue uuid used to subscribe.
     */
    protected void unsubscribeChannel(String uuid) {
        this.progressDialog = new ProgressDialog(this.context);
        this.progressDialog.setMessage("資料處理中");
        this.progressDialog.show();
        JSONObject request = new JSONObject();

        try {
            request.put("uuid", uuid);
            AnnPushApi api = new AnnPushApi(this);
            api.updateSubscribe(SchoolApp.getInstance().getTargetUrlBase(), request, SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * optInt gives 0 when approve_count is missing, which hides the line. A count of 3 shows the
     * line with 3 in the text.
     */
    public void showApproveCount(JSONArray jsonArray, JSONObject jsonObject) {
        int approveCount = jsonObject.optInt("approve_count");
        if (approveCount > 0) {
            this.reviewCountText.setVisibility(View.VISIBLE);
            String reviewStr = String.format("您有 %d則訊息待審核 >", approveCount);
            this.reviewCountText.setText(reviewStr);
        } else {
            this.reviewCountText.setVisibility(View.GONE);
        }

    }

    /**
     * Both counts default to 0 when missing. The text puts the editor count first, so reviewer 2
     * and editor 0 produce 0 editors and 2 reviewers.
     */
    public void showManagerCount(JSONObject jsonObject) {
        int reviewerApplyCount = jsonObject.optInt("reviewer_apply_count");
        int editorApplyCount = jsonObject.optInt("editor_apply_count");
        if (reviewerApplyCount > 0 || editorApplyCount > 0) {
            // Shown only while there are pending applications.
            this.applyCountText.setVisibility(View.VISIBLE);
            String countStr = String.format("您有 %d位頻道小編 / %d位訊息審核人員 待審核 >", editorApplyCount, reviewerApplyCount);
            this.applyCountText.setText(countStr);
        } else {
            this.applyCountText.setVisibility(View.GONE);
        }

    }

    /**
     * Runs before onCreateView, so the account, the dialog adapter and the tab strip exist by the
     * time views are bound. The tab strip is skipped under the package name checked here, where
     * onCreateView also hides the all-channels button. The initial reloadAll is issued from here.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.activity = (AppCompatActivity)context;
        this.accountData = AccountRepository.getInstance(context).getAccount();
        this.channelSubscribeAdapter = new ChannelSubscribeAdapter(this.activity);
        String packageName = context.getPackageName();
        if (!packageName.equals("tw.com.ischool.ntpc")) {
            this.setupTabs(this.tabIndex);
        }

        this.reloadAll();
    }

    /**
     * Clears the static reference only when it still points at this fragment's own activity, so a
     * reference set for a different activity by a later newInstance is kept.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (homeActivity == this.context) {
            homeActivity = null;
        }
    }

    @Override
    public void onFailure(JSONObject jsonObject, String error) {
    }

    /**
     * Unknown API names fall through the switch and change nothing.
     */
    @Override
    public void onSuccess(JSONArray jsonArray, String ApiName, JSONObject jsonObject) throws JSONException {
        AppLog.d("AppChannelFragment", "ApiName = " + ApiName + " para = " + jsonArray + " extra = " + jsonObject);
        switch (ApiName) {
            case "getManager":
                this.showManagerCount(jsonObject);
                break;
            case "getchannel":
                this.channelData = jsonArray;
                JSONObject pageControl;
                // page_control is optional; without it, or without total_page, there is one page.
                // getInt throws JSONException if total_page is not numeric, and that exception
                // propagates out of this method.
                if (jsonObject.has("page_control")) {
                    pageControl = jsonObject.optJSONObject("page_control");
                } else {
                    pageControl = new JSONObject();
                }

                int totalPages = 1;
                if (pageControl.has("total_page")) {
                    totalPages = pageControl.getInt("total_page");
                }

                this.totalPages = totalPages;
                // With one page both arrows are hidden. Otherwise the right arrow hides on the
                // last page and the left arrow on the first: with 5 pages and currentPage 5, only
                // the left arrow shows. INVISIBLE keeps their space, so the label does not shift.
                if (this.totalPages <= 1) {
                    this.totalPages = 1;
                    this.rightPageButton.setVisibility(View.INVISIBLE);
                    this.leftPageButton.setVisibility(View.INVISIBLE);
                } else {
                    if (this.currentPage == this.totalPages) {
                        this.rightPageButton.setVisibility(View.INVISIBLE);
                    } else {
                        this.rightPageButton.setVisibility(View.VISIBLE);
                    }

                    if (this.currentPage == 1) {
                        this.leftPageButton.setVisibility(View.INVISIBLE);
                    } else {
                        this.leftPageButton.setVisibility(View.VISIBLE);
                    }
                }

                this.updateViews();
                this.refreshing = false;
                break;
            case "getissue":
                this.issueData = jsonArray;
                this.updateViews();
                this.refreshing = false;
                break;
            case "insertSubscribe":
            case "updateSubscribe":
                // refreshing is set before onSubscribeDone so that the updateViews run by the next
                // list response rebuilds the dialog list with the new subscription state.
                this.refreshing = true;
                this.onSubscribeDone();
                break;
            case "getSubscribe":
                // Closes the dialog opened by requestDetail before the views are updated.
                this.progressDialog.dismiss();
                this.subscribedData = jsonArray;
                int channelCount = jsonObject.optInt("channel_count");
                int issueCount = jsonObject.optInt("issue_count");
                String text = String.format("已訂閱 %d 個頻道 %d 個議題", channelCount, issueCount);
                this.subscribeText.setText(text);
                this.updateViews();
                this.refreshing = false;
                if (this.context instanceof HomePageNewActivity) {
                    ((HomePageNewActivity) this.context).updateUnreadCount(jsonObject);
                }
                break;
            case "post_getEduAnnpush":
                this.showApproveCount(jsonArray, jsonObject);
        }

    }

    /**
     * Sends the request only when the module auth value for app-annpush is "4". Otherwise no
     * request is made and applyCountText keeps whatever visibility it already had.
     */
    protected void requestApplyList() {
        JSONObject request = new JSONObject();

        try {
            request.put("method", "apply_list");
            String role = ModuleAuthStore.getInstance(this.context).getAuth("app-annpush");
            if (!role.equals("4")) {
                return;
            }

            AnnPushApi api = new AnnPushApi(this);
            api.fetchManager(SchoolApp.getInstance().getTargetUrlBase(), request, SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Guests send nothing, so the review count line is left as it is.
     */
    protected void requestApproveList() {
        JSONObject request = new JSONObject();

        try {
            request.put("method", "approve_list");
            if (this.accountData.getRole().equals("tourist")) {
                return;
            }

            AnnPushApi api = new AnnPushApi(this);
            api.fetchEduAnnpush(SchoolApp.getInstance().getTargetUrlBase(), request, SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.fragment_msg, container, false);
        this.bindViews(root);
        this.setListeners();
        String packageName = this.context.getPackageName();
        if (!packageName.equals("tw.com.ischool.ntpc")) {
            // size the tab items once the search bar has been measured
            this.searchLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first so the tab width is set once, on the first
                    // layout pass, and not on every later one.
                    AppChannelFragment.this.searchLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int searchHeight = AppChannelFragment.this.searchLayout.getMeasuredHeight();
                    // Example: a screen width of 300 and a search height of 120 give (300 -
                    // 120) / 3 = 60 for each of the three tabs.
                    int itemWidth = (SchoolApp.getInstance().getScreenWidth() - searchHeight) / 3;
                    AppChannelFragment.this.tabFragment.setItemWidth(itemWidth);
                }
            });
            // Under the other package name the second search entry is shown instead and the
            // all-channels button is hidden, since no tab strip is created there.
            this.searchLayout2.setVisibility(View.GONE);
        } else {
            this.searchLayout2.setVisibility(View.VISIBLE);
            this.allButton.setVisibility(View.GONE);
        }

        EduAnnpushUtils.configure();
        return root;
    }

    /**
     * Sets tabIndex and listType before the request, so the response's updateViews picks the right
     * source and adapter. An index outside 0 to 2 updates only tabIndex. allButton calls this with
     * 1.
     */
    public void selectTab(int index) {
        this.tabIndex = index;
        switch (index) {
            case 0:
                this.listType = "subscribe";
                this.requestDetail();
                break;
            case 1:
                this.listType = "channel";
                this.requestChannelPage();
                break;
            case 2:
                this.listType = "issue";
                this.requestIssueList();
        }

    }

    /**
     * Row adapter for the message tab. It reads the fragment's currentItems live, so its item
     * count follows whichever list is current at the time.
     */
    public class ArticleListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;

        public ArticleListAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return AppChannelFragment.this.currentItems.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject dataItem = AppChannelFragment.this.currentItems.get(position);
            ViewHolder item = (ViewHolder) holder;
            // optString returns an empty string for missing keys, so absent fields show as blank
            // text.
            String title = dataItem.optString("title");
            String pic = dataItem.optString("cover");
            // Image paths are relative, so they are joined onto the base string from
            // getTargetUrlBase().
            String picUrl = SchoolApp.getInstance().getTargetUrlBase().concat(pic);
            String time = DateTools.relativeTime(dataItem.optString("sdate"));
            String school = dataItem.optString("channel_name");
            String category = dataItem.optString("issue_name");
            if (AppChannelFragment.this.listType.equals("ann")) {
                item.channelLayout.setVisibility(View.GONE);
            }

            item.schoolView.setText(school);
            item.titleView.setText(title);
            item.dateView.setText(time);
            item.issueView.setText(category);
            // An item with no cover falls back to its channel's logo. Both paths are relative to
            // the same base as picUrl.
            if (pic.isEmpty()) {
                String logo = dataItem.optString("channel_logo");
                Glide.with(this.context).load(SchoolApp.getInstance().getTargetUrlBase().concat(logo)).into(item.picView);
            } else {
                Glide.with(this.context).load(picUrl).into(item.picView);
            }

            // An empty readtime marks the message unread.
            if (dataItem.optString("readtime").isEmpty()) {
                // unread: prefix the title with a red dot and make it bold
                int textSize = item.titleView.getLineHeight();
                Drawable unreadCircle = ContextCompat.getDrawable(AppChannelFragment.this.getContext(), R.drawable.circle_red5);
                unreadCircle.setTint(Color.parseColor("#fa8b9f"));
                unreadCircle.setBounds(0, 0, textSize, textSize);
                ImageSpan span = new ImageSpan(unreadCircle);
                // The leading space is a placeholder character that the image span covers, so the
                // dot sits at index 0 with the title after it.
                SpannableString spannable = new SpannableString(" ".concat(title));
                spannable.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                item.titleView.setText(spannable);
                // Both branches set the style because
                // recycled holders keep the style from their previous item.
                item.titleView.setTypeface(item.titleView.getTypeface(), Typeface.BOLD);
            } else {
                item.titleView.setTypeface(item.titleView.getTypeface(), Typeface.NORMAL);
                item.titleView.setText(title);
            }

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false; RecyclerView attaches the row itself.
            View view = this.inflater.inflate(R.layout.models_app_channel_list_item, parent, false);
            ViewHolder viewHolder = new ViewHolder(view);
            return viewHolder;
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            AlleTextView titleView;
            AlleTextView dateView;
            ImageView picView;
            ConstraintLayout itemLayout;
            LinearLayout channelLayout;
            CardView channelCardView;
            AlleTextView channelNameView;
            AlleTextView issueView;
            AlleTextView schoolView;

            ViewHolder(View v) {
                super(v);
                this.channelNameView = (AlleTextView)v.findViewById(R.id.channelText);
                this.titleView = (AlleTextView)v.findViewById(R.id.titleText);
                this.dateView = (AlleTextView)v.findViewById(R.id.dateText);
                this.issueView = (AlleTextView)v.findViewById(R.id.issueText);
                this.picView = (ImageView)v.findViewById(R.id.picView);
                this.itemLayout = (ConstraintLayout)v.findViewById(R.id.layout);
                this.channelLayout = (LinearLayout)v.findViewById(R.id.channelLayout);
                this.channelCardView = (CardView)v.findViewById(R.id.channelCardView);
                this.schoolView = (AlleTextView)v.findViewById(R.id.schText);
                this.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition can be -1 while a layout is pending. Like the other
                        // adapters, this one ignores the tap in that case.
                        if (ViewHolder.this.getAdapterPosition() < 0) {
                            return;
                        }

                        AppChannelFragment.this.openChannelDetail(ViewHolder.this.getAdapterPosition());
                    }
                });
            }
        }
    }

    /**
     * Row adapter for the channel and issue tabs. Both use the same row layout, and issue rows
     * read issue_name and issue_logo in place of the channel fields.
     */
    public class ChannelListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;

        public ChannelListAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return AppChannelFragment.this.currentItems.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject dataItem = AppChannelFragment.this.currentItems.get(position);
            ViewHolder item = (ViewHolder) holder;
            boolean isSubscribe = dataItem.optBoolean("subscribe");
            int count = dataItem.optInt("unread_count");
            String title = dataItem.optString("channel_name");
            String logo = dataItem.optString("channel_logo");
            boolean freeze = dataItem.optBoolean("subscribe_force");
            if (AppChannelFragment.this.listType.equals("issue")) {
                title = dataItem.optString("issue_name");
                logo = dataItem.optString("issue_logo");
            }

            item.titleView.setText(title);
            // The unread badge is hidden (INVISIBLE) when the count is below 1, keeping its space
            // so rows stay aligned.
            if (count < 1) {
                item.countView.setVisibility(View.INVISIBLE);
            } else {
                item.countView.setVisibility(View.VISIBLE);
                item.countView.setText(String.valueOf(count));
            }

            if (!logo.isEmpty()) {
                // Glide shows the default channel icon if the logo fails to load.
                Glide.with(AppChannelFragment.this).load(SchoolApp.getInstance().getTargetUrlBase().concat(logo)).error(R.drawable.icon_channel_default).into(item.imageView);
            }

            // A forced subscription shows a crown and clears any click listener left by the
            // holder's previous row.
            if (freeze) {
                item.followIcon.setImageResource(R.drawable.icon_crown_yellow);
                item.followIcon.setOnClickListener(null);
            } else {
                if (isSubscribe) {
                    item.followIcon.setImageResource(R.drawable.icon_star_yellow2);
                } else {
                    item.followIcon.setImageResource(R.drawable.icon_star_hollow_yellow);
                }

                // The listener re-reads currentItems at the bound position when tapped. It sets
                // subType from the row's type so that subscribeChannel's sub_type and
                // onSubscribeDone's branch follow that row. Subscribed rows send subscribe_uuid to
                // unsubscribe; others send uuid to subscribe.
                item.followIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        JSONObject data = AppChannelFragment.this.currentItems.get(position);
                        AppChannelFragment.this.subType = data.optString("type");
                        if (data.optBoolean("subscribe")) {
                            String id = data.optString("subscribe_uuid");
                            AppChannelFragment.this.unsubscribeChannel(id);
                        } else {
                            String id = data.optString("uuid");
                            AppChannelFragment.this.subscribeChannel(id);
                        }

                    }
                });
            }

            JSONArray userData;
            // Only the first quick_list entry is shown, with its con_time formatted as the date
            // and its title as the preview. An empty or missing list shows "--" and a fixed
            // placeholder message.
            if (dataItem.has("quick_list")) {
                userData = dataItem.optJSONArray("quick_list");
            } else {
                userData = new JSONArray();
            }

            if (userData.length() > 0) {
                JSONObject listData = userData.optJSONObject(0);
                // The check skips the row text when the first element is not a JSON object.
                if (listData != null) {
                    String publishTime = listData.optString("con_time");
                    String pattern = "33";
                    String date = DateTools.formatWithPattern(publishTime, false, pattern);
                    item.dateView.setText(date);
                    String content = listData.optString("title");
                    item.contentView.setText(content);
                }
            } else {
                item.dateView.setText("--");
                item.contentView.setText("本頻道尚未發布任何訊息唷！");
            }

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = this.inflater.inflate(R.layout.fragment_msg_item, parent, false);
            return new ViewHolder(v);
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            AlleTextView titleView;
            AlleTextView contentView;
            AlleTextView dateView;
            AlleTextView countView;
            RoundedImageView imageView;
            LinearLayout itemLayout;
            ImageView followIcon;
            LinearLayout contentLayout;

            ViewHolder(View v) {
                super(v);
                this.titleView = (AlleTextView)v.findViewById(R.id.titleText);
                this.contentView = (AlleTextView)v.findViewById(R.id.contentText);
                this.dateView = (AlleTextView)v.findViewById(R.id.dateText);
                this.countView = (AlleTextView)v.findViewById(R.id.countText);
                this.imageView = (RoundedImageView)v.findViewById(R.id.image);
                this.itemLayout = (LinearLayout)v.findViewById(R.id.layout);
                this.followIcon = (ImageView)v.findViewById(R.id.followBtn);
                this.contentLayout = (LinearLayout)v.findViewById(R.id.contentLayout);
                // Opens the channel's message list with the row passed as JSON. Request code 732
                // makes onActivityResult reload everything on return.
                this.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (AppChannelFragment.ChannelListAdapter.ViewHolder.this.getAdapterPosition() < 0) {
                            return;
                        }

                        JSONObject dataItem = AppChannelFragment.this.currentItems.get(ViewHolder.this.getAdapterPosition());
                        Intent intent = new Intent(AppChannelFragment.this.activity, AppChannelListActivity.class);
                        intent.putExtra("data", dataItem.toString());
                        AppChannelFragment.this.startActivityForResult(intent, 732);
                    }
                });
            }
        }
    }

    /**
     * Row adapter for the subscribe dialog, over subscribedItems. It reads only the channel_name
     * and channel_logo keys, which is why refreshSubscribedIssues copies the issue fields onto
     * those keys.
     */
    public class ChannelSubscribeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;

        public ChannelSubscribeAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return AppChannelFragment.this.subscribedItems.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ViewHolder item = (ViewHolder) holder;
            JSONObject jsonObject = AppChannelFragment.this.subscribedItems.get(position);
            boolean isSubscribe = jsonObject.optBoolean("subscribe");
            String title = jsonObject.optString("channel_name");
            String logo = jsonObject.optString("channel_logo");
            boolean freeze = jsonObject.optBoolean("subscribe_force");
            item.titleView.setText(title);
            if (!logo.isEmpty()) {
                Glide.with(AppChannelFragment.this).load(SchoolApp.getInstance().getTargetUrlBase().concat(logo)).error(R.drawable.icon_channel_default).into(item.avatarView);
            }

            // A forced subscription shows as subscribed with a crown and clears any toggle
            // listener left by the holder's previous row. Other rows show subscribed or
            // unsubscribed text, color and star from the subscribe flag.
            if (freeze) {
                item.statusView.setText("已訂閱");
                item.statusView.setTextColor(Color.parseColor("#2d528d"));
                item.statusIcon.setImageResource(R.drawable.icon_crown_yellow);
                item.subscribeButton.setOnClickListener(null);
            } else {
                if (isSubscribe) {
                    item.statusView.setText("已訂閱");
                    item.statusView.setTextColor(Color.parseColor("#2d528d"));
                    item.statusIcon.setImageResource(R.drawable.icon_star_yellow);
                } else {
                    item.statusView.setText("未訂閱");
                    item.statusView.setTextColor(Color.parseColor("#9b9b9b"));
                    item.statusIcon.setImageResource(R.drawable.icon_star_outline);
                }

                // Unlike the channel list's follow icon, this does not change subType, so the side
                // chosen in the dialog decides sub_type and the refresh that follows.
                item.subscribeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        JSONObject data = AppChannelFragment.this.subscribedItems.get(position);
                        AppLog.d("AppChannelFragment", "data = " + data);
                        if (data.optBoolean("subscribe")) {
                            String id = data.optString("subscribe_uuid");
                            AppChannelFragment.this.unsubscribeChannel(id);
                        } else {
                            String id = data.optString("uuid");
                            AppChannelFragment.this.subscribeChannel(id);
                        }

                    }
                });
            }

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = this.inflater.inflate(R.layout.dialog_ann_sub_item, parent, false);
            return new ViewHolder(v);
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            AlleTextView titleView;
            AlleTextView statusView;
            ConstraintLayout itemLayout;
            ImageView avatarView;
            ImageView statusIcon;
            LinearLayout subscribeButton;

            ViewHolder(View v) {
                super(v);
                this.titleView = (AlleTextView)v.findViewById(R.id.titleText);
                this.statusView = (AlleTextView)v.findViewById(R.id.subscribeText);
                this.itemLayout = (ConstraintLayout)v.findViewById(R.id.layout);
                this.avatarView = (ImageView)v.findViewById(R.id.headshotPic);
                this.statusIcon = (ImageView)v.findViewById(R.id.subscribePic);
                this.subscribeButton = (LinearLayout)v.findViewById(R.id.subscribeBtn);
                // Tapping a dialog row opens that channel's message list with request code 732, so
                // onActivityResult reloads everything on return.
                this.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (AppChannelFragment.ChannelSubscribeAdapter.ViewHolder.this.getAdapterPosition() < 0) {
                            return;
                        }

                        JSONObject dataItem = AppChannelFragment.this.subscribedItems.get(ViewHolder.this.getAdapterPosition());
                        Intent intent = new Intent(AppChannelFragment.this.activity, AppChannelListActivity.class);
                        intent.putExtra("data", dataItem.toString());
                        AppChannelFragment.this.startActivityForResult(intent, 732);
                    }
                });
            }
        }
    }
}
