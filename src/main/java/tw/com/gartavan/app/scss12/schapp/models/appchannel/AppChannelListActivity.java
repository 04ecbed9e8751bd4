/*
 * Shows one announcement channel or issue and the posts in it, passed in as JSON through the
 * "data" intent extra. During setup, onCreate runs initialize, which reads that JSON, builds the
 * toolbar and views and starts loadList. Each API reply comes back through onSuccess or onFailure.
 * A list reply stores the raw posts and counts them per status (filterByStatus), then
 * updateSubscribeState sets the subscribe button and the role-dependent controls, which may build
 * the status tabs from those counts. Tab picks and results from child activities refilter or
 * reload the list. Subscribe, unsubscribe and role requests all end by calling loadList again.
 */
package tw.com.gartavan.app.scss12.schapp.models.appchannel;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import app.api.AnnPushApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.TabFragment;
import app.core.TabSelectListener;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.ModuleAuthStore;
import app.model.AccountData;
import app.model.AppPushConfig;
import app.util.DateTools;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class AppChannelListActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, TabSelectListener {

    /**
     * The simple class name, used as the log tag: text after the last dot of the full name, so
     * "tw.com...appchannel.AppChannelListActivity" becomes "AppChannelListActivity".
     */
    private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp session;
    private ToolbarFragment toolbarFragment;
    private RecyclerView recyclerView;
    private AccountData userInfo;
    private ProgressDialog progressDialog;

    private LinearLayout titleLayout;
    private LinearLayout addBtn;
    private LinearLayout divider;
    private ImageView headshotPic;
    private ImageView subscribePic;
    private AlleTextView titleText;
    private AlleTextView countText;
    private AlleTextView subscribeText;
    private AlleTextView positionText;
    private LinearLayout subscribeBtn;
    private LinearLayout postBtn;
    private LinearLayout settingBtn;
    private LinearLayout managerBtn;

    /**
     * The channel or issue JSON from the intent. Stays null if parsing fails, and initialize then
     * stops early. updateSubscribeState later writes the latest "subscribe" and "subscribe_uuid"
     * into it, so the click handlers read current values.
     */
    private JSONObject channelData;
    /**
     * Read only by showApplyDialog: null means the user may apply for the role, a "status" of "1"
     * means the role is held, and any other status means the request is pending.
     */
    private JSONObject editorStatus;
    private JSONObject managerStatus;

    private TabFragment tabFragment;
    /**
     * Tab descriptors in display order, rebuilt by showTabs. onTabSelected turns a tab index into
     * a status through this list, so it must match the order the TabFragment was given.
     */
    private List<JSONObject> tabItems = new ArrayList<>();
    private int selectedTab = 0;
    private String listType = "";
    /**
     * Status code of the posts now shown; "1" matches the first tab, so the default view shows the
     * same posts as tab index 0.
     */
    private String currentStatus = "1";

    private ChannelAdapter adapter;
    /**
     * Every post from the last list reply, unfiltered; filterByStatus copies the matching ones
     * into filteredItems, which backs the adapter.
     */
    private JSONArray subscribers = new JSONArray();
    private ArrayList<JSONObject> filteredItems = new ArrayList<>();

    /**
     * Background colours for the per-post channel badge, picked by channel_id modulo the array
     * length in onBindViewHolder.
     */
    private final String colors[] = {
            "#442e81",
            "#e79d50",
            "#15bc89",
            "#831e98",
            "#268bd5"
    };

    /**
     * Auth value of the "app-annpush" module config, or "1" when loadAnnPushConfig finds no config
     * for that module.
     */
    private String annpushValue = "1";

    /**
     * Post counts indexed by numeric status 0 to 4, recomputed by every filterByStatus call and
     * read by showTabs for the tab badges.
     */
    private Integer[] statusCounts = {0, 0, 0, 0, 0};

    /**
     * Set only by updateSubscribeState; any of these being true switches the toolbar to the
     * variant whose menu button opens onConfirm's popup, and manageEnabled adds the item there.
     */
    private boolean manageEnabled = false;
    private boolean applyEnabled = false;
    private boolean extraEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = SchoolApp.getInstance();
        // Registers this activity with the app-wide SchoolApp instance before the layout is set.
        session.registerActivity(this);
        setContentView(R.layout.models_app_channel_list);
        initialize();
    }

    /**
     * Parses the "data" extra into channelData and takes listType from its "type" field ("issue"
     * or "channel" are the values compared later). On malformed JSON the exception is only logged,
     * so channelData stays null.
     */
    private void readIntentData() {
        Intent intent = getIntent();
        String data = intent.getStringExtra("data");
        try {
            channelData = new JSONObject(data);
            AppLog.log(className, "getDataFromIntent=" + channelData.toString(4));
            listType = channelData.optString("type");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initialize() {
        userInfo = AccountRepository.getInstance(this).getAccount();
        adapter = new ChannelAdapter(this);

        // Intent data must be parsed before any view setup, because every step below reads
        // channelData.
        readIntentData();
        // Without channel data nothing can be loaded, so only an error dialog is shown, and
        // confirming it finishes the activity through onCancel.
        if (channelData == null) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(R.string.error)
                    .setMessage("資料異常")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onCancel();
                        }
                    })
                    .show();
            return;
        }

        showTopFragment("教育放送臺", 4);
        loadAnnPushConfig();
        // findViews must run before setListeners, which attaches handlers to the buttons it finds.
        // loadList is asynchronous, so its reply lands after the views exist.
        findViews();
        setListeners();
        loadList();

        String channel_name = channelData.optString("channel_name");
        // Issue lists are titled with issue_name; every other list type uses channel_name. The
        // same choice repeats wherever a display name is sent or shown below.
        String title = listType.equals("issue") ? channelData.optString("issue_name") : channel_name;
        titleText.setText(title);

        String cover = channelData.optString("channel_logo");
        // With an empty logo path nothing is loaded, so the layout's own image stays; a failed
        // load shows the default channel icon.
        if (!cover.isEmpty()) {
            String url = String.format("%s%s", SchoolApp.getInstance().getTargetUrlBase(), cover);
            Glide.with(this)
                    .load(url)
                    .error(R.drawable.icon_channel_default)
                    .into(headshotPic);
        }

        // Tourists cannot subscribe, so the button is hidden and the title block is aligned to the
        // parent's right edge to take its place.
        if (userInfo.getRole().equals("tourist")) {
            subscribeBtn.setVisibility(View.GONE);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) titleLayout.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
    }

    /**
     * Builds five status tabs in the fixed order 1, 2, 3, 0, 4, each badge showing that status's
     * count from statusCounts. The tab fragment is added the first time and replaced after that,
     * so calling this again after a reload refreshes the counts.
     */
    public void showTabs() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = fm.findFragmentById(R.id.switchTabLayout);
        tabItems = new ArrayList<>();
        try {
            JSONObject listedTab = new JSONObject();
            listedTab.put("title", "上架中");
            listedTab.put("status", "1");
            // statusCounts must already be filled by filterByStatus; handleSubscribeList calls
            // filterByStatus before updateSubscribeState, which is what calls this method.
            listedTab.put("value", statusCounts[1].toString());
            tabItems.add(listedTab);

            JSONObject pendingTab = new JSONObject();
            pendingTab.put("title", "待審核");
            pendingTab.put("status", "2");
            pendingTab.put("value", statusCounts[2].toString());
            tabItems.add(pendingTab);

            JSONObject returnedTab = new JSONObject();
            returnedTab.put("title", "退回");
            returnedTab.put("status", "3");
            returnedTab.put("value", statusCounts[3].toString());
            tabItems.add(returnedTab);

            JSONObject unlistedTab = new JSONObject();
            unlistedTab.put("title", "已下架");
            unlistedTab.put("status", "0");
            unlistedTab.put("value", statusCounts[0].toString());
            tabItems.add(unlistedTab);

            JSONObject draftTab = new JSONObject();
            draftTab.put("title", "暫存");
            draftTab.put("status", "4");
            draftTab.put("value", statusCounts[4].toString());
            tabItems.add(draftTab);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String[] items = new String[tabItems.size()];
        for (int i = 0; i < tabItems.size(); i++) {
            items[i] = tabItems.get(i).toString();
        }
        // Shows at most five tabs at once; with the five built above this is always 5.
        int defaultShowCount = items.length >= 5 ? 5 : items.length;
        // selectedTab keeps the user's tab across rebuilds, so a reload does not jump back to the
        // first tab.
        tabFragment = TabFragment.newInstanceWithType(items, selectedTab, defaultShowCount, 8);
        if (fragment == null) {
            ft.add(R.id.switchTabLayout, tabFragment);
            // commitAllowingStateLoss lets the commit go through even when a network reply arrives
            // after the activity state has been saved, where a plain commit would throw.
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.switchTabLayout, tabFragment);
            ft.commitAllowingStateLoss();
        }
    }

    private void loadAnnPushConfig() {
        ModuleAuthStore moduleAuthStore = ModuleAuthStore.getInstance(this);
        AppPushConfig config = moduleAuthStore.findByModule("app-annpush");
        if (config != null) {
            annpushValue = config.getAuth();
        }
    }

    /**
     * Fetches the post list. Issue lists query by issue_uuid, while channel lists query by
     * channel_uuid with method "forapp". Tourists use a separate endpoint that sends no access
     * token.
     */
    protected void loadList() {
        // A new progress dialog is made for each request and kept in progressDialog. The success
        // handler for each API name, or onFailure, dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();

        JSONObject object = new JSONObject();
        try {
            object.put("msglib", "00");
            object.put("return_type", "webapi");
            // Issue lists send issue_uuid; other list types send channel_uuid and the "forapp"
            // method.
            if (listType.equals("issue")) {
                object.put("issue_uuid", channelData.optString("uuid"));
            } else {
                object.put("channel_uuid", channelData.optString("uuid"));
                object.put("method", "forapp");
            }

            AnnPushApi api = new AnnPushApi(this);
            // Tourists call the list endpoint without an access token; other roles call the async
            // variant with the session token. Either way the reply reaches onSuccess under
            // "getEduAnnpush".
            if (userInfo.getRole().equals("tourist")) {
                api.fetchEduAnnpushList(session.getTargetUrlBase(), object);
            } else {
                api.fetchEduAnnpushListAsync(session.getTargetUrlBase(), object, session.getAccessToken());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Subscribes the user to this channel or issue. sub_type is "0" only when listType is
     * "channel", otherwise "1". Success reloads the list so the button state updates.
     */
    protected void subscribe() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();

        JSONObject object = new JSONObject();
        try {
            String sub_type = listType.equals("channel") ? "0" : "1";
            object.put("sub_type", sub_type);
            object.put("sub_uuid", channelData.optString("uuid"));
            object.put("clsno", "");
            AnnPushApi api = new AnnPushApi(this);
            api.insertSubscribe(session.getTargetUrlBase(), object, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels a subscription by the subscribe_uuid that updateSubscribeState copied into
     * channelData from the last list reply, so a list must have loaded first.
     */
    protected void unsubscribe() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();

        JSONObject object = new JSONObject();
        try {
            object.put("uuid", channelData.optString("subscribe_uuid"));
            AnnPushApi api = new AnnPushApi(this);
            api.updateSubscribe(session.getTargetUrlBase(), object, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a role application for this channel with the given auth code; showApplyDialog passes
     * "3" or "4". The channel_name field carries issue_name for issue lists.
     */
    protected void applyRole(String auth) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();

        JSONObject object = new JSONObject();
        try {
            object.put("channel_uuid", channelData.optString("uuid"));
            String channel_name = channelData.optString("channel_name");
            object.put("channel_name", listType.equals("issue") ? channelData.optString("issue_name") : channel_name);
            object.put("auth", auth);

            AnnPushApi api = new AnnPushApi(this);
            api.insertManager(session.getTargetUrlBase(), object, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setListeners() {
        subscribeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A forced subscription cannot be toggled, so the click does nothing. Otherwise
                // the stored "subscribe" flag chooses between unsubscribe and subscribe.
                if (channelData.optBoolean("subscribe_force")) {
                    return;
                } else if (channelData.optBoolean("subscribe")) {
                    unsubscribe();
                } else {
                    subscribe();
                }
            }
        });

        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showApplyDialog();
            }
        });

        postBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the post editor for this channel. onActivityResult reloads the list
                // whatever the outcome, so a new post shows up when the user returns.
                Intent intent = new Intent(AppChannelListActivity.this, AppChannelEditActivity.class);
                String channel_name = channelData.optString("channel_name");
                intent.putExtra("channel_name", listType.equals("issue") ? channelData.optString("issue_name") : channel_name);
                intent.putExtra("channel_uuid", channelData.optString("uuid"));
                intent.putExtra("tg_chat_uuid", channelData.optString("tg_chat_uuid"));
                startActivityForResult(intent, 666);
            }
        });

        managerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AppChannelListActivity.this, AppChannelApplyActivity.class);
                startActivityForResult(intent, 779);
            }
        });
    }

    private void findViews() {
        recyclerView = (RecyclerView) findViewById(R.id.listRecycle);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);

        headshotPic = (ImageView) findViewById(R.id.headshotPic);
        subscribePic = (ImageView) findViewById(R.id.subscribePic);

        titleText = (AlleTextView) findViewById(R.id.titleText);
        countText = (AlleTextView) findViewById(R.id.countText);
        subscribeText = (AlleTextView) findViewById(R.id.subscribeText);
        subscribeBtn = (LinearLayout) findViewById(R.id.subscribeBtn);
        titleLayout = (LinearLayout) findViewById(R.id.titleLayout);
        addBtn = (LinearLayout) findViewById(R.id.addBtn);
        divider = (LinearLayout) findViewById(R.id.divider);
        positionText = (AlleTextView) findViewById(R.id.positionText);
        postBtn = (LinearLayout) findViewById(R.id.postBtn);
        settingBtn = (LinearLayout) findViewById(R.id.settingBtn);
        managerBtn = (LinearLayout) findViewById(R.id.managerBtn);
    }

    /**
     * Applies the list reply's subscription state and recomputes the role-dependent controls. All
     * controls are hidden and the flags cleared first, so each reload starts from a known state.
     * Forced subscription is read from the intent data, not from the reply.
     */
    private void updateSubscribeState(JSONObject data) throws JSONException {
        if (channelData.optBoolean("subscribe_force")) {
            subscribePic.setImageResource(R.drawable.icon_crown_yellow);
            subscribeText.setText("已訂閱");
            subscribeText.setTextColor(Color.parseColor("#2d528d"));
        } else if (data.optBoolean("subscribe")) {
            subscribePic.setImageResource(R.drawable.icon_star_yellow2);
            subscribeText.setText("已訂閱");
            subscribeText.setTextColor(Color.parseColor("#2d528d"));
        } else {
            subscribePic.setImageResource(R.drawable.icon_star_hollow_yellow);
            subscribeText.setText("關注訂閱");
            subscribeText.setTextColor(Color.parseColor("#a2a2a2"));
        }

        // Copies the reply's subscription fields into channelData; the subscribe button handler
        // and unsubscribe read them there.
        channelData.put("subscribe", data.opt("subscribe"));
        channelData.put("subscribe_uuid", data.opt("subscribe_uuid"));

        settingBtn.setVisibility(View.GONE);
        addBtn.setVisibility(View.GONE);
        managerBtn.setVisibility(View.GONE);
        postBtn.setVisibility(View.GONE);
        positionText.setVisibility(View.GONE);
        manageEnabled = false;
        applyEnabled = false;
        extraEnabled = false;

        // Only the "sch" role on non-issue lists can reach the posting and tab controls; for other
        // users the post list shows the default status "1" with no tabs.
        if (!userInfo.getRole().equals("sch")) return;
        if (listType.equals("issue")) return;
        // When EduAnnpushUtils.isAllowed accepts the channel's schno, the post button and status
        // tabs appear and both manage and apply are enabled.
        if (EduAnnpushUtils.isAllowed(channelData.optString("schno"))) {
            postBtn.setVisibility(View.VISIBLE);
            showTabs();
            manageEnabled = true;
            applyEnabled = true;
        }
        if (manageEnabled || extraEnabled || applyEnabled) {
            // Swaps the toolbar for the variant whose menu button reaches onConfirm; without one
            // of the flags the initial toolbar from initialize stays.
            showTopFragment("教育放送臺", 181);
        }
    }


    /**
     * Creates a new ToolbarFragment each time and adds or replaces it in modeltopLayout.
     * toolbarFragment always points at the latest one, which onConfirm uses to anchor its popup.
     */
    private void showTopFragment(String title, int type) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            toolbarFragment = ToolbarFragment.newInstance(title, type);
            ft.add(R.id.modeltopLayout, toolbarFragment);
            ft.commitAllowingStateLoss();
        } else {
            toolbarFragment = ToolbarFragment.newInstance(title, type);
            ft.replace(R.id.modeltopLayout, toolbarFragment);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Builds the role application dialog. Each role row gets a click handler only when no status
     * object exists for it, so held or pending roles show text only.
     */
    private void showApplyDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_app_channel_apply, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);

        ImageView closeBtn = (ImageView) dialogView.findViewById(R.id.closeBtn);
        AlleTextView channelText = (AlleTextView) dialogView.findViewById(R.id.channelText);
        LinearLayout editorBtn = (LinearLayout) dialogView.findViewById(R.id.editorBtn);
        LinearLayout managerBtn = (LinearLayout) dialogView.findViewById(R.id.managerBtn);
        AlleTextView editorText = (AlleTextView) dialogView.findViewById(R.id.editorText);
        AlleTextView managerText = (AlleTextView) dialogView.findViewById(R.id.managerText);

        if (editorStatus == null) {
            editorText.setText("我要加入成為 頻道小編");
            editorBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    applyRole("3");
                }
            });
        } else if (editorStatus.optString("status").equals("1")) {
            editorText.setText("您已經是該頻道小編");
        } else {
            editorText.setText("該頻道小編申請中");
        }

        if (managerStatus == null) {
            managerText.setText("我要加入成為 訊息審核人員");
            managerBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    applyRole("4");
                }
            });
        } else if (managerStatus.optString("status").equals("1")) {
            managerText.setText("您已經是訊息審核人員");
        } else {
            managerText.setText("訊息審核人員申請中");
        }
        String channel_name = channelData.optString("channel_name");
        channelText.setText(listType.equals("issue") ? channelData.optString("issue_name") : channel_name);

        AlertDialog dialog = builder.create();
        // A transparent window background lets the inflated layout's own shape show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shows a dialog with this channel's share link, which can be copied to the clipboard or
     * handed to the system share chooser.
     */
    private void showShareDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_app_channel_share, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);

        ImageView closeBtn = (ImageView) dialogView.findViewById(R.id.closeBtn);
        AlleTextView urlText = (AlleTextView) dialogView.findViewById(R.id.urlText);
        CardView copyBtn = (CardView) dialogView.findViewById(R.id.copyBtn);
        CardView shareBtn = (CardView) dialogView.findViewById(R.id.shareBtn);

        // The share link is built from the session base returned by getTargetUrlBase plus a fixed
        // path carrying the channel's schno.
        String url = String.format("%smodule/announce/ap?schno=%s"
                , session.getTargetUrlBase(), channelData.optString("schno"));
        AppLog.log(className, "url = " + url);

        urlText.setText(url);

        copyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("label", url);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(AppChannelListActivity.this, "已複製到剪貼簿", Toast.LENGTH_LONG).show();
            }
        });

        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing URL");
                sendIntent.putExtra(Intent.EXTRA_TEXT, url);
                startActivity(Intent.createChooser(sendIntent, "Share URL"));
            }
        });

        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onFailure(JSONObject extra, String ApiName) {
        // progressDialog may still be null if a failure arrives before any request made one, hence
        // the check.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        try {
            String msg;
            if (extra.has("message")) {
                msg = extra.getString("message");
            } else {
                msg = getString(R.string.unkoown_error);
            }
            // Keeps only the text after the first colon: "E01:Server busy" becomes "Server busy".
            // With no colon, indexOf returns -1, so the whole message is kept.
            msg = msg.substring(msg.indexOf(":") + 1);
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(R.string.error)
                    .setMessage(msg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray para, String ApiName, JSONObject extra) throws JSONException {
        AppLog.log(className, "ApiName = " + ApiName + ", extra = " + extra.toString(4) + ", para = " + para.toString(4));
        switch (ApiName) {
            case "getEduAnnpush": {
                handleSubscribeList(para, extra);
                break;
            }
            case "insertSubscribe":
            case "updateSubscribe": {
                // RESULT_OK tells the launching screen that the subscription changed, so it can
                // refresh when this activity finishes.
                this.setResult(RESULT_OK);
                progressDialog.dismiss();
                loadList();
                break;
            }
            case "insertManager": {
                progressDialog.dismiss();
                Toast.makeText(this, "申請完畢", Toast.LENGTH_LONG).show();
                loadList();
                break;
            }
        }
    }

    /**
     * Order matters here: filterByStatus fills statusCounts and filteredItems before
     * updateSubscribeState may call showTabs, which reads those counts.
     */
    private void handleSubscribeList(JSONArray para, JSONObject extra) throws JSONException {
        progressDialog.dismiss();
        subscribers = para;
        int subscribe_count = extra.optInt("subscribe_count");
        countText.setText(String.format("%d人", subscribe_count));
        filterByStatus(currentStatus);
        updateSubscribeState(extra);
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onConfirm() {
        // The popup is anchored to the toolbar's manageBtn, so the toolbar fragment's view must
        // already exist when the menu button is tapped.
        PopupMenu popUpMenu = new PopupMenu(this
                , toolbarFragment.getView().findViewById(R.id.manageBtn));
        if (manageEnabled) {
            popUpMenu.getMenu().add(1, 1, 0, "管理小編").setIcon(R.drawable.icon_account_group_green);
        }
        // Force the popup menu to show item icons
        try {
            // PopupMenu keeps icons hidden by default. This looks up its "mPopup" field by
            // reflection and calls setForceShowIcon(true) on it. If the field or method is not
            // found, the exception is logged and the menu shows without icons.
            for (Field field : PopupMenu.class.getDeclaredFields()) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object popupInvoker = field.get(popUpMenu);
                    Class<?> popupInvokerClsze = Class.forName(popupInvoker.getClass().getName());
                    Method setForceShowIcon = popupInvokerClsze.getMethod("setForceShowIcon", boolean.class);
                    setForceShowIcon.invoke(popupInvoker, true);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        popUpMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                AppLog.log(className, String.valueOf(item.getItemId()));
                // Taps that come too quickly after the previous one are swallowed but still
                // reported as handled.
                if (session.isRapidClick()) {
                    return true;
                }
                // Item id 0 opens the group list, 1 acts as a tap on the manager button (the apply
                // screen), and 2 opens the share dialog.
                switch (item.getItemId()) {
                    case 0: {
                        Intent intent = new Intent(AppChannelListActivity.this, AppChannelGroupListActivity.class);
                        startActivity(intent);
                        break;
                    }
                    case 1: {
                        managerBtn.performClick();
                        break;
                    }
                    case 2: {
                        showShareDialog();
                        break;
                    }
                }
                return true;
            }
        });
        popUpMenu.show();
    }

    @Override
    public void onReset2() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        loadList();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event is taken; it finishes through onCancel, and held-key
        // repeats fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onTabSelected(int index) {
        selectedTab = index;
        currentStatus = tabItems.get(index).optString("status");
        try {
            filterByStatus(currentStatus);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds filteredItems from subscribers, keeping posts whose status string equals the given
     * one, and recounts every status from scratch. Example: statuses "1","1","2" with filter "1"
     * give two shown posts and counts {0,2,1,0,0}.
     */
    private void filterByStatus(String status) throws JSONException {
        filteredItems = new ArrayList<>();
        Integer[] counts = {0, 0, 0, 0, 0};
        statusCounts = counts;
        for (int i = 0; i < subscribers.length(); i++) {
            JSONObject obj = subscribers.getJSONObject(i);
            String itemStatus = obj.optString("status");
            // A non-numeric status, or one outside 0 to 4, throws here and is skipped; it is left
            // out of the counts but can still match the filter below.
            try {
                int statusNumber = Integer.parseInt(itemStatus);
                statusCounts[statusNumber]++;
            } catch (Exception e) {
            }
            if (status.equals(itemStatus)) {
                filteredItems.add(obj);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Binds filteredItems to post rows. Taps go to openDetail with the row's adapter position.
     */
    class ChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;

        class ChannelViewHolder extends RecyclerView.ViewHolder {
            ConstraintLayout layout;
            ImageView picView;
            AlleTextView titleText;
            AlleTextView dateText;
            AlleTextView issueText;
            AlleTextView channelText;
            LinearLayout channelLayout;
            CardView channelCardView;
            AlleTextView schText;

            ChannelViewHolder(@NonNull View itemView) {
                super(itemView);
                channelText = (AlleTextView) itemView.findViewById(R.id.channelText);
                titleText = (AlleTextView) itemView.findViewById(R.id.titleText);
                dateText = (AlleTextView) itemView.findViewById(R.id.dateText);
                issueText = (AlleTextView) itemView.findViewById(R.id.issueText);
                picView = (ImageView) itemView.findViewById(R.id.picView);
                layout = (ConstraintLayout) itemView.findViewById(R.id.layout);
                channelLayout = (LinearLayout) itemView.findViewById(R.id.channelLayout);
                channelCardView = (CardView) itemView.findViewById(R.id.channelCardView);
                schText = (AlleTextView) itemView.findViewById(R.id.schText);

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition gives the row's current position, which can differ
                        // from the bind position after the data changes; openDetail rejects
                        // NO_POSITION.
                        openDetail(getAdapterPosition());
                    }
                });
            }
        }

        public ChannelAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_app_channel_list_item, parent, false);
            return new ChannelViewHolder(view);
        }

        @SuppressLint("NewApi")
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            JSONObject object = filteredItems.get(position);
            ChannelViewHolder viewHolder = (ChannelViewHolder) holder;

            String title = object.optString("title");
            String cover = object.optString("cover");
            String url = SchoolApp.getInstance().getTargetUrlBase().concat(cover);
            String sdate = DateTools.relativeTime(object.optString("sdate"));

            String channel_name = object.optString("channel_name");
            String issue_name = object.optString("issue_name");
            // Channel lists hide the per-post channel badge, since the screen already belongs to
            // one channel. Other lists colour it by channel_id, e.g. id 7 gives 7 % 5 = 2, so
            // "#15bc89".
            if (listType.equals("channel")) {
                viewHolder.channelCardView.setVisibility(View.GONE);
            } else {
                viewHolder.channelCardView.setVisibility(View.VISIBLE);
                int channelId = object.optInt("channel_id");
                int index = (channelId % colors.length);
                String color = colors[index];
                viewHolder.channelLayout.setBackgroundColor(Color.parseColor(color));
            }

            viewHolder.schText.setText(channel_name);
            viewHolder.dateText.setText(sdate);
            viewHolder.issueText.setText(issue_name);

            // A post without a cover falls back to the logo of the channel shown on this screen,
            // with the same URL base.
            if (cover.isEmpty()) {
                String channel_logo = channelData.optString("channel_logo");
                String logoUrl = SchoolApp.getInstance().getTargetUrlBase().concat(channel_logo);
                Glide.with(context)
                        .load(logoUrl)
                        .into(viewHolder.picView);
            } else {
                Glide.with(context)
                        .load(url)
                        .into(viewHolder.picView);
            }

            // Unread posts (empty readtime) get a red dot and bold title, except when isAllowed
            // accepts the channel's schno. The title is prefixed with a space, which the ImageSpan
            // then replaces with a dot one line high.
            if (object.optString("readtime").isEmpty() && !EduAnnpushUtils.isAllowed(channelData.optString("schno"))) {
                int size = viewHolder.titleText.getLineHeight();
                Drawable drawable = getDrawable(R.drawable.circle_red5);
                drawable.setTint(Color.parseColor("#fa8b9f"));
                drawable.setBounds(0, 0, size, size);
                ImageSpan imageSpan = new ImageSpan(drawable);
                SpannableString ss = new SpannableString(" ".concat(title));
                ss.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                viewHolder.titleText.setText(ss);
                viewHolder.titleText.setTypeface(viewHolder.titleText.getTypeface(), Typeface.BOLD);
            } else {
                // Recycled rows may still carry the bold styling, so the normal branch sets the
                // typeface back explicitly as well as the text.
                viewHolder.titleText.setTypeface(Typeface.create(viewHolder.titleText.getTypeface(), Typeface.NORMAL));
                viewHolder.titleText.setText(title);
            }
        }

        @Override
        public int getItemCount() {
            return filteredItems.size();
        }
    }

    /**
     * Opens the detail screen for the tapped post, passing its JSON plus the list type and the
     * channel's tg_chat_uuid. The list reloads when that screen returns.
     */
    private void openDetail(int position) {
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        if (session.isRapidClick()) {
            return;
        }
        JSONObject object = filteredItems.get(position);
        System.out.println("object=" + object);

        Intent intent = new Intent(AppChannelListActivity.this, AppChannelDetailActivity.class);
        intent.putExtra("data", object.toString());
        intent.putExtra("isFromList", true);
        intent.putExtra("list_type", listType);
        intent.putExtra("tg_chat_uuid", channelData.optString("tg_chat_uuid"));
        startActivityForResult(intent, 228);
    }
}
