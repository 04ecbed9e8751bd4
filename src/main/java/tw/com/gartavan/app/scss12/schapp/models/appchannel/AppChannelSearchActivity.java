/*
 * Shows a search screen for announcement messages, channels and issues, built from AnnPushApi
 * calls whose replies come back through onSuccess and onFailure, keyed by API name. It has two
 * modes, chosen by comparing the package name to one fixed value. In that package, each tab
 * (channels or issues) asks the server for its own list, and channels are paged on the server. In
 * any other package, a keyword search downloads every announcement item at once, and filterItems
 * splits them locally into three typed tabs with counts. Every list change rebuilds
 * ChannelAdapter, which reads the shared items, currentType and colors fields, so those fields
 * must be set before the adapter is created.
 */
package tw.com.gartavan.app.scss12.schapp.models.appchannel;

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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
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
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.TabFragment;
import app.core.TabSelectListener;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.base.NetworkStatusActivity;
import app.util.DateTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class AppChannelSearchActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, TabSelectListener {
    /**
     * Simple class name, taken after the last dot of the full name, and used as the log tag.
     */
    private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private RelativeLayout searchLayout;
    private EditText searchEdit;
    private ImageView searchButton;
    private RecyclerView recyclerView;
    private ChannelAdapter adapter;
    private ToolbarFragment topFragment;
    private TabFragment tabFragment;
    /**
     * Tab descriptors rebuilt by setupTabs, each holding title, type and, outside the fixed
     * package, a count value. Tab indexes elsewhere refer to positions in this list.
     */
    private List<JSONObject> tabs = new ArrayList<>();
    /**
     * Zero-based index into tabs. In the fixed package 0 is channels and 1 is issues; otherwise 0
     * is messages, 1 channels and 2 issues.
     */
    private int selectedTab = 0;
    /**
     * Type string of the selected tab. The adapter checks it to pick the row layout and the
     * binding branch.
     */
    private String currentType = "detail";
    private SchoolApp session;
    /**
     * Full item array from the last getEduAnnpush reply, kept so switching tabs can refilter it
     * without a new request.
     */
    private JSONArray responseItems = new JSONArray();
    /**
     * Rows the adapter shows; it is replaced whenever a reply arrives or a tab is filtered.
     */
    private ArrayList<JSONObject> items = new ArrayList<>();
    private ProgressDialog progressDialog;
    /**
     * Palette for the channel badge, picked by channel_id modulo its length.
     */
    private final String[] colors = new String[]{"#442e81", "#e79d50", "#15bc89", "#831e98", "#268bd5"};
    private AccountData userInfo;
    /**
     * Per-type totals in the order detail, channel, issue, refilled by filterItems and shown as
     * tab values by setupTabs.
     */
    private Integer[] counts = new Integer[]{0, 0, 0};
    private JSONArray pendingArray = new JSONArray();
    private JSONArray pendingItems = new JSONArray();
    private LinearLayout pageLayout;
    private JSONObject pageControl;
    private ImageView leftPageButton;
    private ImageView rightPageButton;
    private AlleTextView pageText;
    private AlleTextView noDataText;

    private ArrayList<JSONObject> cachedItems = new ArrayList<>();
    private ArrayList<JSONObject> filteredItems = new ArrayList<>();
    /**
     * Sent as page_size on channel requests.
     */
    private int pageSize = 10;
    /**
     * One-based page number sent as get_page; the page buttons and the page dialog keep it between
     * 1 and totalPages.
     */
    private int currentPage = 1;
    /**
     * Page count taken from the last page_control reply; it is never below 1.
     */
    private int totalPages = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers this screen with the shared application singleton, which also supplies the
        // base URL and access token for every request.
        session = SchoolApp.getInstance();
        session.registerActivity(this);

        setContentView(R.layout.models_app_channel_search);

        // Runs after setContentView, because bindViews looks up views in that layout.
        initialize();
    }

    private void initialize() {
        // The stored account is needed later: its role decides which fetch variant loadChannels
        // and loadIssues call.
        userInfo = AccountRepository.getInstance(this).getAccount();

        showTopFragment("教育放送臺", 1);
        // setupTabs must run before the package check below, which reads tabs.get(selectedTab) to
        // set currentType.
        setupTabs();

        bindViews();
        setListeners();

        // Only the fixed package loads data on open, starting with the channel tab. Other packages
        // show nothing until a search is made.
        if (getPackageName().equals("tw.com.ischool.ntpc")) {
            currentType = tabs.get(selectedTab).optString("type");
            loadChannels();
        }
        // The no-data text starts hidden; onSuccess shows it only when a channel or issue reply is
        // empty.
        noDataText.setVisibility(View.GONE);
    }

    /**
     * Opens the detail screen for a message row, passing the whole item as a JSON string extra
     * named data.
     */
    private void openDetail(int position) {
        // Ignores taps that come too quickly one after another, so double taps do not start the
        // detail screen twice.
        if (this.session.isRapidClick()) return;

        JSONObject obj = items.get(position);

        // 將項目資料傳到下一頁
        Intent intent = new Intent(this, AppChannelDetailActivity.class);
        intent.putExtra("data", obj.toString());
        startActivity(intent);
    }

    /**
     * Handles a getEduAnnpush reply. It filters before rebuilding the tabs so the tab badges show
     * the new counts; detail is not used.
     */
    private void handleAnnouncementList(JSONArray response, JSONObject detail) throws JSONException {
        responseItems = response;
        filterItems(selectedTab);
        // 取得各頻道的數量
        this.setupTabs();
    }

    /**
     * Looks up all views in the content layout and sets the list to a vertical
     * LinearLayoutManager.
     */
    private void bindViews() {
        // 綁定元件
        searchLayout = (RelativeLayout) findViewById(R.id.searchLayout);
        searchEdit = (EditText) findViewById(R.id.searchEdit);
        searchButton = (ImageView) findViewById(R.id.searchBtn);
        recyclerView = (RecyclerView) findViewById(R.id.listRecycle);
        pageLayout = (LinearLayout) findViewById(R.id.pageLayout);
        pageText = (AlleTextView) findViewById(R.id.pageText);
        leftPageButton = (ImageView) findViewById(R.id.leftPageBtn);
        rightPageButton = (ImageView) findViewById(R.id.rightPageBtn);
        noDataText = (AlleTextView) findViewById(R.id.nodata);

        // The list needs a layout manager before it can show rows.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // 查詢背景設定
        int country = AccountRepository.getInstance(this).getRoleColor();
        // The value from getRoleColor is used directly as the background colour.
        searchLayout.setBackgroundColor(country);
    }

    /**
     * Rebuilds items from responseItems for the tab at index, counting every item by type along
     * the way. Example: a reply with types detail, channel, detail gives counts {2,1,0}, and tab 0
     * keeps the two detail items.
     */
    private void filterItems(int index) throws JSONException {
        items = new ArrayList<>();
        // Counts restart at zero so repeated calls do not add up across tabs.
        this.counts = new Integer[]{0, 0, 0};

        String type = this.tabs.get(index).optString("type");

        // 篩選出符合條件的選單項目
        for (int j = 0; j < responseItems.length(); j++) {
            // 取得原始資料
            JSONObject obj = responseItems.getJSONObject(j);
            String itemType = obj.optString("type");

            // Types other than the three known ones are not counted, but they can still be listed
            // if a tab's type matches them.
            switch (itemType) {
                case "detail":
                    this.counts[0] += 1;
                    break;
                case "channel":
                    this.counts[1] += 1;
                    break;
                case "issue":
                    this.counts[2] += 1;
                    break;
            }
            // 只取當前tab的項目
            if (type.equals(itemType)) {
                items.add(obj);
            }
        }
        // 更新UI
        adapter = new ChannelAdapter(this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Wires the search button, the two page arrows and the page label; the arrows and the label
     * only reload channels.
     */
    private void setListeners() {
        // 搜尋按鈕
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This keyword is used only outside the fixed package; loadChannels and loadIssues
                // read the edit text again on their own.
                String keyWord = searchEdit.getText().toString();
                AppLog.log(className, "keyword=" + keyWord);

                // A new search goes back to page 1 before reloading, so an old page number is not
                // sent with a new keyword.
                if (getPackageName().equals("tw.com.ischool.ntpc")) {
                    currentPage = 1;
                    pageText.setText(String.format("第 %d 頁", currentPage));
                    if (selectedTab == 0) {
                        loadChannels();
                    } else {
                        loadIssues();
                    }
                } else {
                    // Outside the fixed package the keyword goes to the announcement search, whose
                    // reply reaches handleAnnouncementList.
                    searchByKeyword(keyWord);
                }
            }
        });

        // 下一頁按鈕
        rightPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves forward only while pages remain. onSuccess then hides or shows the arrows
                // for the new page.
                if (totalPages > currentPage) {
                    currentPage++;
                    loadChannels();
                    String strNow = String.format("第 %d 頁", currentPage);
                    pageText.setText(strNow);
                }
            }
        });

        // 前一頁按鈕
        leftPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops at page 1, so currentPage never goes below 1 through this button.
                if (currentPage > 1) {
                    currentPage--;
                    loadChannels();
                    String strNow = String.format("第 %d 頁", currentPage);
                    pageText.setText(strNow);
                }
            }
        });

        // 切換頁面
        pageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPageDialog();
            }
        });
    }

    /**
     * Puts a ToolbarFragment with the given title and mode into the top container, adding it the
     * first time and replacing an existing one after that.
     */
    private void showTopFragment(String title, int mode) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment fragment = fm.findFragmentById(R.id.modeltopLayout);

        if (fragment == null) {
            topFragment = ToolbarFragment.newInstance(title, mode);
            ft.add(R.id.modeltopLayout, topFragment);
            // commitAllowingStateLoss does not throw if the activity state has already been saved,
            // but the change can then be lost when the activity is restored.
            ft.commitAllowingStateLoss();
        } else {
            topFragment = ToolbarFragment.newInstance(title, mode);
            ft.replace(R.id.modeltopLayout, topFragment);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Shows a dialog for jumping to a page. The field is filled with the current page, and the
     * title shows the valid range 1 to totalPages.
     */
    private void showPageDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_edupmp_change_page, null);
        final AlertDialog builder = new AlertDialog.Builder(this).create();
        builder.setView(view);

        TextView titleText = (AlleTextView) view.findViewById(R.id.titleText);
        final EditText pageEdit = (EditText) view.findViewById(R.id.pageEdit);
        View cancelButton = (AlleTextView) view.findViewById(R.id.cancelBtn);
        View confirmButton = (AlleTextView) view.findViewById(R.id.confirmBtn);

        titleText.setText(String.format("請輸入您要前往的頁數(1 ~ %d)", totalPages));
        pageEdit.setText(String.valueOf(currentPage));

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View confirmView) {
                String pageNum = pageEdit.getText().toString();

                // An empty entry shows a toast and keeps the dialog open.
                if (pageNum.isEmpty()) {
                    Toast.makeText(AppChannelSearchActivity.this, "請輸入頁數", Toast.LENGTH_LONG).show();
                    return;
                }
                // 與目前頁數相同
                if (String.valueOf(currentPage).equals(pageNum)) {
                    builder.dismiss();
                    return;
                }

                // Out-of-range numbers are clamped rather than rejected. Example: with 5 pages, 9
                // becomes 5 and 0 becomes 1.
                currentPage = Integer.parseInt(pageNum);
                if (currentPage > totalPages) {
                    currentPage = totalPages;
                }
                if (currentPage < 1) {
                    currentPage = 1;
                }
                loadChannels();
                String strNow = String.format("第 %d 頁", currentPage);
                pageText.setText(strNow);
                builder.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                builder.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Sends the keyword to the announcement list API. The reply comes back as getEduAnnpush and is
     * then filtered locally into tabs.
     */
    protected void searchByKeyword(String keyWord) {
        JSONObject jsonParas = new JSONObject();
        try {
            jsonParas.put("return_type", "webapi");
            jsonParas.put("keyword", keyWord);
            new AnnPushApi(this).fetchEduAnnpushListAsync(session.getTargetUrlBase(), jsonParas, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 取得頻道列表
    protected void loadChannels() {
        // The progress dialog is shown only when the channel tab is selected; onSuccess dismisses
        // it for getchannel and getissue replies.
        if (selectedTab == 0) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("資料處理中");
            progressDialog.show();
        }

        JSONObject jsonParas = new JSONObject();
        try {
            jsonParas.put("time_order", "1");
            jsonParas.put("return_type", "webapi");
            // Paging values go to the server, and the reply's page_control sets totalPages.
            jsonParas.put("page_size", pageSize);
            jsonParas.put("get_page", currentPage);
            // A blank or whitespace-only search box sends no keyword, so the full list is
            // requested.
            if (!StringUtil.isBlank(searchEdit.getText().toString())) {
                jsonParas.put("keyword", searchEdit.getText().toString());
            }

            AnnPushApi annPushApi = new AnnPushApi(this);

            // The "tourist" role uses the call without an access token. Every other role sends the
            // access token as well.
            if (userInfo.getRole().equals("tourist")) {
                annPushApi.fetchChannelList(SchoolApp.getInstance().getTargetUrlBase(), jsonParas);
            } else {
                annPushApi.fetchChannelListAsync(SchoolApp.getInstance().getTargetUrlBase(), jsonParas, SchoolApp.getInstance().getAccessToken());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 取得主題列表
    protected void loadIssues() {
        // Same as loadChannels but for issues, with no page_size or get_page, so issue replies are
        // not paged by this screen.
        if (selectedTab == 1) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("資料處理中");
            progressDialog.show();
        }

        JSONObject jsonParas = new JSONObject();
        try {
            jsonParas.put("time_order", "1");
            jsonParas.put("return_type", "webapi");
            if (!StringUtil.isBlank(searchEdit.getText().toString())) {
                jsonParas.put("keyword", searchEdit.getText().toString());
            }

            AnnPushApi annPushApi = new AnnPushApi(this);

            if (userInfo.getRole().equals("tourist")) {
                annPushApi.fetchIssueList(SchoolApp.getInstance().getTargetUrlBase(), jsonParas);
            } else {
                annPushApi.fetchIssueListAsync(SchoolApp.getInstance().getTargetUrlBase(), jsonParas, SchoolApp.getInstance().getAccessToken());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Subscribes to a channel or issue by uuid. The reply insertSubscribe makes onSuccess reload
     * the current list so the star icons update.
     */
    protected void subscribe(String uuid, String type) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();

        JSONObject jsonParas = new JSONObject();
        try {
            // sub_type is "0" for channel and "1" for any other type.
            jsonParas.put("sub_type", type.equals("channel") ? "0" : "1");
            jsonParas.put("sub_uuid", uuid);
            jsonParas.put("clsno", "");

            new AnnPushApi(this).insertSubscribe(SchoolApp.getInstance().getTargetUrlBase(), jsonParas, SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels a subscription by its subscription uuid. The reply updateSubscribe triggers the same
     * reload as subscribing.
     */
    protected void unsubscribe(String uuid) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();

        JSONObject jsonParas = new JSONObject();
        try {
            jsonParas.put("uuid", uuid);

            new AnnPushApi(this).updateSubscribe(SchoolApp.getInstance().getTargetUrlBase(), jsonParas, SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
        監聽事件
    */
    // top按鈕監聽
    @Override
    public void onCancel() {
        // The toolbar cancel button and the back key both end the screen here.
        finish();
    }

    @Override
    public void onConfirm() {
    }

    // tab監聽
    @Override
    public void onTabSelected(int position) {
        // Saves the tab index first, because loadChannels and loadIssues check selectedTab to
        // decide whether to show progress.
        selectedTab = position;

        try {
            currentType = tabs.get(position).optString("type");
            if (getPackageName().equals("tw.com.ischool.ntpc")) {
                if (selectedTab == 0) {
                    loadChannels();
                    pageLayout.setVisibility(View.VISIBLE);
                } else if (selectedTab == 1) {
                    loadIssues();
                    pageLayout.setVisibility(View.GONE);
                }
            } else {
                // Outside the fixed package, switching tabs makes no request and only refilters
                // the last announcement reply.
                filterItems(position);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReset2() {
    }

    /**
     * Closes any open progress dialog, then shows the server message or a generic error in an
     * alert.
     */
    @Override
    public void onFailure(JSONObject error, String apiName) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        try {
            String message;
            if (error.has("message")) {
                message = error.getString("message");
            } else {
                message = getString(R.string.unkoown_error);
            }
            // 只顯示冒號後的訊息內容
            String strMessage = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(this).setTitle(R.string.error)
                    .setMessage(strMessage)
                    .setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // resume回來時呼叫
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 732 is the request code used when a channel or issue row opens its list screen. On
        // return the current list is loaded again so unread counts and subscription state are
        // current.
        if (requestCode == 732) {
            if (getPackageName().equals("tw.com.ischool.ntpc")) {
                if (selectedTab == 0) {
                    loadChannels();
                } else if (selectedTab == 1) {
                    loadIssues();
                }
            } else {
                searchByKeyword(searchEdit.getText().toString());
            }
        }
    }

    /**
     * Binds items to one of two row layouts, chosen by currentType: search-result rows for detail,
     * and channel or issue rows for every other type.
     */
    public class ChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;

        public ChannelAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            // Reads the outer items field on each call, so replacing items needs a new adapter or
            // a notify to redraw; this screen always builds a new adapter.
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject item = items.get(position);

            // Only detail rows use DetailViewHolder. The cast matches because onCreateViewHolder
            // uses the same test.
            if (currentType.equals("detail")) {   // 搜尋結果
                DetailViewHolder vh = (DetailViewHolder) holder;

                String title = item.optString("title");
                String cover = item.optString("cover");
                // The cover path from the item is relative. It is appended to the server base URL
                // string before Glide loads it, and the logo path below is built the same way.
                String strCover = SchoolApp.getInstance().getTargetUrlBase().concat(cover);
                String strConTime = DateTools.formatWithPattern(item.optString("con_time"), false, "61");
                String channelName = item.optString("channel_name");
                String issueName = item.optString("issue_name");
                String strColor;

                boolean annHasNoChannel = currentType.equals("ann");
                if (annHasNoChannel) {
                    vh.channelLayout.setVisibility(View.GONE);
                }

                if (currentType.equals("ann")) {
                    vh.channelCardView.setVisibility(View.GONE);
                } else {
                    vh.channelCardView.setVisibility(View.VISIBLE);

                    int id = item.optInt("channel_id");
                    // Gives each channel a stable badge colour. Example: channel_id 7 gives 7 % 5
                    // = 2, the third palette entry; a missing id reads as 0.
                    strColor = colors[id % colors.length];
                    vh.channelLayout.setBackgroundColor(Color.parseColor(strColor));
                }

                vh.channelText.setText(channelName);
                vh.titleText.setText(title);
                vh.dateText.setText(strConTime);
                vh.issueText.setText(issueName);

                // The cover string from the item is joined to the base URL and loaded into the
                // picture view.
                Glide.with(AppChannelSearchActivity.this).load(strCover).into(vh.picView);
            } else {    // 其他頁面
                ChannelViewHolder vh = (ChannelViewHolder) holder;

                // Missing subscribe or unread_count fields read as false and 0.
                boolean subscribe = item.optBoolean("subscribe");
                int unreadCount = item.optInt("unread_count");

                // 依據選取的type修改狀態
                String strTitle = item.optString("channel_name");
                String strLogo = item.optString("channel_logo");
                // Issue rows use the issue name and logo in place of the channel ones.
                if (currentType.equals("issue")) { // 主題名稱及圖片
                    strTitle = item.optString("issue_name");
                    strLogo = item.optString("issue_logo");
                }

                // 標題
                vh.titleText.setText(strTitle);

                // 未讀訊息數量
                if (unreadCount < 1) {
                    // INVISIBLE rather than GONE, so the badge keeps its space and the row layout
                    // does not shift.
                    vh.countText.setVisibility(View.INVISIBLE);
                } else {
                    vh.countText.setVisibility(View.VISIBLE);
                    vh.countText.setText(String.valueOf(unreadCount));
                }

                // 圖示顯示
                if (!strLogo.isEmpty()) {
                    // The logo is loaded only when the item has one, and the default channel icon
                    // is shown if the load fails.
                    String wholeLogo = SchoolApp.getInstance().getTargetUrlBase().concat(strLogo);
                    Glide.with(AppChannelSearchActivity.this)
                            .load(wholeLogo)
                            .error(R.drawable.icon_channel_default)
                            .into(vh.image);
                }

                // 訂閱狀態顯示
                if (subscribe) {
                    // 訂閱中
                    vh.followButton.setImageResource(R.drawable.icon_star_yellow2);
                } else {
                    // 未訂閱
                    vh.followButton.setImageResource(R.drawable.icon_star_hollow_yellow);
                }

                // Rows without a quick_list are treated as having no messages.
                JSONArray quickList;
                if (item.has("quick_list")) {
                    quickList = item.optJSONArray("quick_list");
                } else {
                    quickList = new JSONArray();
                }

                // 最新一則訊息及日期
                if (quickList.length() > 0) {
                    // Only the first quick_list entry is shown, as the latest message date and
                    // title.
                    JSONObject obj = quickList.optJSONObject(0);

                    if (obj != null) {
                        String strConTime = DateTools.formatWithPattern(obj.optString("con_time"), false, "33");
                        vh.dateText.setText(strConTime);

                        String strContent = obj.optString("title");
                        vh.contentText.setText(strContent);
                    }
                } else {
                    // With no messages the row shows a placeholder date and a notice text.
                    vh.dateText.setText("--");
                    vh.contentText.setText("本頻道尚未發布任何訊息唷！");
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The holder type depends on currentType when the row is created, so currentType must
            // be set before the adapter is made.
            if (currentType.equals("detail")) {   // 搜尋結果
                View itemView = inflater.inflate(R.layout.models_app_channel_list_item, parent, false);
                return new DetailViewHolder(itemView);
            } else {
                View itemView = inflater.inflate(R.layout.fragment_msg_item, parent, false);
                return new ChannelViewHolder(itemView);
            }
        }

        /**
         * Holds a message row's views. A tap on the row opens its detail screen.
         */
        class DetailViewHolder extends RecyclerView.ViewHolder {
            AlleTextView channelText;
            AlleTextView titleText;
            AlleTextView dateText;
            AlleTextView issueText;
            ImageView picView;
            ConstraintLayout layout;
            LinearLayout channelLayout;
            CardView channelCardView;

            DetailViewHolder(View view) {
                super(view);

                channelText = (AlleTextView) view.findViewById(R.id.channelText);
                titleText = (AlleTextView) view.findViewById(R.id.titleText);
                dateText = (AlleTextView) view.findViewById(R.id.dateText);
                issueText = (AlleTextView) view.findViewById(R.id.issueText);
                picView = (ImageView) view.findViewById(R.id.picView);
                layout = (ConstraintLayout) view.findViewById(R.id.layout);
                channelLayout = (LinearLayout) view.findViewById(R.id.channelLayout);
                channelCardView = (CardView) view.findViewById(R.id.channelCardView);

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // getAdapterPosition is negative while the row has no adapter position,
                        // for example during removal, and items.get would fail with that index.
                        if (getAdapterPosition() < 0) {
                            return;
                        }
                        openDetail(getAdapterPosition());
                    }
                });
            }
        }

        /**
         * Holds a channel or issue row's views. A tap on the row opens its list screen, and the
         * star toggles the subscription.
         */
        class ChannelViewHolder extends RecyclerView.ViewHolder {
            AlleTextView titleText;
            AlleTextView contentText;
            AlleTextView dateText;
            AlleTextView countText;
            RoundedImageView image;
            LinearLayout layout, contentLayout;
            ImageView followButton;

            ChannelViewHolder(View view) {
                super(view);
                // 綁定元件
                titleText = (AlleTextView) view.findViewById(R.id.titleText);
                contentText = (AlleTextView) view.findViewById(R.id.contentText);
                dateText = (AlleTextView) view.findViewById(R.id.dateText);
                countText = (AlleTextView) view.findViewById(R.id.countText);
                image = (RoundedImageView) view.findViewById(R.id.image);
                layout = (LinearLayout) view.findViewById(R.id.layout);
                followButton = (ImageView) view.findViewById(R.id.followBtn);
                contentLayout = (LinearLayout) view.findViewById(R.id.contentLayout);

                // 點擊整版-進入頻道/主題
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // 正常來說這行不會發生，但為了防呆還是加入這行
                        if (getAdapterPosition() < 0) {
                            return;
                        }

                        JSONObject obj = items.get(getAdapterPosition());

                        Intent intent = new Intent(AppChannelSearchActivity.this, AppChannelListActivity.class);
                        intent.putExtra("data", obj.toString());
                        // Opened for result with 732, so onActivityResult reloads this list when
                        // the user comes back.
                        startActivityForResult(intent, 732);
                    }
                });

                // -訂閱特定對象按鈕
                followButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // 正常來說這行不會發生，但為了防呆還是加入這行
                        if (getAdapterPosition() < 0) {
                            return;
                        }

                        JSONObject obj = items.get(getAdapterPosition());

                        // A subscribed item is unsubscribed with its subscribe_uuid; any other
                        // item is subscribed with its uuid and type.
                        if (obj.optBoolean("subscribe")) {
                            unsubscribe(obj.optString("subscribe_uuid"));
                        } else {
                            subscribe(obj.optString("uuid"), obj.optString("type"));
                        }
                    }
                });
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back key event counts; repeats from a held key go to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 設定Tab按鈕
     */
    public void setupTabs() {
        // Rebuilds tabs from scratch and puts a new TabFragment in place, keeping selectedTab
        // selected. It is called at start and again after each announcement reply so the counts
        // are refreshed.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = fm.findFragmentById(R.id.switchTabLayout);
        tabs = new ArrayList<>();

        try {
            // Outside the fixed package there is a leading message tab, and every tab carries its
            // count from counts. In the fixed package only the channel and issue tabs exist, with
            // no value.
            if (!getPackageName().equals("tw.com.ischool.ntpc")) {
                JSONObject item = new JSONObject();
                item.put("title", "訊息");
                item.put("type", "detail");
                item.put("value", counts[0].toString());
                this.tabs.add(item);
            }

            JSONObject item = new JSONObject();
            item.put("title", "頻道");
            item.put("type", "channel");
            if (!getPackageName().equals("tw.com.ischool.ntpc"))
                item.put("value", counts[1].toString());
            this.tabs.add(item);

            item = new JSONObject();
            item.put("title", "議題");
            item.put("type", "issue");
            if (!getPackageName().equals("tw.com.ischool.ntpc"))
                item.put("value", counts[2].toString());
            this.tabs.add(item);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 將 JSON 轉換成 String 陣列
        String[] titles = new String[tabs.size()];
        // Each tab goes to TabFragment as its full JSON text, not as a plain title.
        for (int j = 0; j < tabs.size(); j++) {
            titles[j] = tabs.get(j).toString();
        }

        // 設定 Tab 值
        int boxCount = titles.length >= 4 ? 4 : titles.length;
        // The number of visible boxes is capped at four; with two or three tabs it equals the tab
        // count.
        this.tabFragment = TabFragment.newInstanceWithType(titles, selectedTab, boxCount, 8);

        // The fragment is added the first time and replaced after that, so the container never
        // holds two tab fragments.
        if (fragment == null) {
            ft.add(R.id.switchTabLayout, this.tabFragment);
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.switchTabLayout, this.tabFragment);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Routes each API reply by name: channel and issue lists replace items and update paging,
     * subscription changes reload the current list, and announcement results go to
     * handleAnnouncementList.
     */
    @Override
    public void onSuccess(JSONArray para, String ApiName, JSONObject detail) throws JSONException {
        AppLog.log(this.className, "ApiName = " + ApiName + " para = " + para);
        AppLog.log(this.className, "ApiName = " + ApiName + " extra = " + detail);

        switch (ApiName) {
            case "getchannel":      // 頻道
            case "getissue": {      // 主題
                progressDialog.dismiss();

                // Paging controls are updated only when the reply includes page_control; otherwise
                // the previous totalPages and arrow states stay.
                if (detail.has("page_control")) {
                    pageControl = detail.getJSONObject("page_control");

                    // A missing total_page is taken as a single page.
                    int tempTotalPage = pageControl.has("total_page") ? pageControl.getInt("total_page") : 1;
                    totalPages = tempTotalPage;

                    // With one page or fewer, both arrows are hidden and totalPages is forced to
                    // 1, so the dialog range and the next button stay valid.
                    if (tempTotalPage <= 1) {
                        totalPages = 1;
                        rightPageButton.setVisibility(View.INVISIBLE);
                        leftPageButton.setVisibility(View.INVISIBLE);
                    } else {
                        // Arrows are hidden at either end. Example: with 3 pages and currentPage
                        // 3, right is hidden and left is shown; on page 1 the reverse.
                        if (currentPage == tempTotalPage) {
                            rightPageButton.setVisibility(View.INVISIBLE);
                        } else {
                            rightPageButton.setVisibility(View.VISIBLE);
                        }

                        if (currentPage == 1) {
                            leftPageButton.setVisibility(View.INVISIBLE);
                        } else {
                            leftPageButton.setVisibility(View.VISIBLE);
                        }
                    }
                    pageLayout.setVisibility(View.VISIBLE);
                }

                // 取得頻道列表
                items = new ArrayList<>();

                // The reply array replaces items completely; nothing is kept from earlier pages.
                for (int j = 0; j < para.length(); j++) {
                    JSONObject obj = para.getJSONObject(j);
                    items.add(obj);
                }

                // An empty result shows a no-data text with the current search box text; the
                // channel and issue messages differ.
                if (items.size() == 0) {
                    if ("getchannel".equals(ApiName)) {
                        noDataText.setText("查無頻道：" + searchEdit.getText());
                    } else {
                        noDataText.setText("查無議題：" + searchEdit.getText());
                    }
                    noDataText.setVisibility(View.VISIBLE);
                } else {
                    noDataText.setVisibility(View.GONE);
                }

                // 更新UI
                adapter = new ChannelAdapter(this);
                // A new adapter is needed so the list shows the replaced items.
                recyclerView.setAdapter(adapter);
                break;
            }
            case "insertSubscribe":
            case "updateSubscribe": {      // 訂閱/取消訂閱
                progressDialog.dismiss();

                // After a subscription change, the list that produced the star is fetched again:
                // the tab's list in the fixed package, or the same keyword search otherwise.
                if (getPackageName().equals("tw.com.ischool.ntpc")) {
                    if (selectedTab == 0) {
                        loadChannels();
                    } else {
                        loadIssues();
                    }
                } else {
                    searchByKeyword(searchEdit.getText().toString());
                }
                break;
            }
            case "getEduAnnpush": {
                // Announcement search results replace responseItems and are filtered into the
                // tabs.
                handleAnnouncementList(para, detail);
                break;
            }
        }
    }
}
