/*
 * Shows the signed-in account's app messages as a paged list grouped under date headers. onResume,
 * the page arrows and the page dialog all call loadMessages, which asks AppMessageApi for one
 * page. The reply arrives in onSuccess, and showMessages then rebuilds the shared messages list,
 * inserts header rows, sets the arrow visibility and the stored badge count, and refreshes
 * MessageAdapter. currentPage and totalPages are shared by the page arrows, the page dialog and
 * showMessages. The mark-all-read path runs onReset2 then markAllRead; when it succeeds, the badge
 * is cleared, notifications are cancelled and the current page is reloaded.
 */
package tw.com.gartavan.app.scss12.schapp.models.qualatro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.api.AppMessageApi;

import app.data.AccountRepository;
import app.data.TeacherCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.ActionListener;
import app.core.SchoolApp;
import app.core.AppLog;
import app.core.ToolbarFragment;

import app.base.NetworkStatusActivity;

import app.model.AccountData;
import app.model.PersonRecord;

import app.callback.ApiCallback;

import app.util.DateTools;

/**
 * Acts as the ApiCallback for both the "getappmessage" and "updateappmessage" requests, and as the
 * ActionListener whose onCancel, onConfirm and onReset2 close the screen, open the send screen and
 * start mark-all-read.
 */
public class QualaTroActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {

    /**
     * Keeps only the simple class name for log lines: the text after the last dot, so
     * "a.b.QualaTroActivity" becomes "QualaTroActivity".
     */
    private final String logTag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    private SchoolApp session;
    private AccountData userInfo;
    private ProgressDialog progressDialog;

    private AlleTextView noDataText;
    private ListView listView;
    private AlleTextView pageText;
    private ImageView leftPageBtn, rightPageBtn;

    private MessageAdapter adapter;
    /**
     * Rows the adapter reads on every call, mixing header objects and message objects.
     * showMessages swaps in a new list, and the adapter reads this field directly, so it always
     * sees the newest list.
     */
    private List<JSONObject> messages = new ArrayList<>();

    /**
     * Date prefixes computed once, when the activity is created. showMessages and getView both
     * match each message's send time against them with startsWith.
     */
    String todayPrefix = DateTools.currentTimestamp(8);
    String yesterdayPrefix = DateTools.addDays(todayPrefix, -1);

    /**
     * Falls back to "0" when the launching intent carries no id. onActivityResult puts it back to
     * "0".
     */
    private String messageId = "0";

    /**
     * Sent as page_size with every list request. The server's page_control.total_page decides how
     * many pages there are.
     */
    private final int pageSize = 50;
    /**
     * Counted from 1. It is changed before the request is sent, so the page label shows the new
     * number before the reply arrives.
     */
    private int currentPage = 1;
    private int totalPages = 1;

    private void loadMessageId() {
        Intent intent = getIntent();
        // getStringExtra returns null when the extra is missing or was stored as a non-String
        // type; in both cases "0" is used.
        this.messageId = intent.getStringExtra("messageid") == null ? "0" : intent.getStringExtra("messageid");
        AppLog.debug(this.logTag, "messageid = " + messageId);
    }

    private void openDetail(int position) {
        Intent it = new Intent(this, QualaTroDetailActivity.class);
        // The int extra written here is replaced by the bundle below under the same "messageid"
        // key, so the detail screen receives the id as a String.
        it.putExtra("messageid", messages.get(position).optInt("id"));
        Bundle bundle = new Bundle();
        bundle.putString("messageid", String.valueOf(this.messages.get(position).optInt("id")));
        it.putExtras(bundle);
        // The result is handled in onActivityResult. That method ignores the request code and only
        // resets messageId.
        startActivityForResult(it, 111);
    }

    /**
     * The order matters here. The adapter must exist before bindViews attaches it to the ListView,
     * and the views must be bound before setPageListeners adds click handlers to them. The first
     * load does not happen here; onResume does it.
     */
    private void initData() {
        this.session = SchoolApp.getInstance();
        userInfo = AccountRepository.getInstance(this).getAccount();

        this.adapter = new MessageAdapter(this);

        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage(getString(R.string.loading));

        this.bindViews();

        this.loadMessageId();

        this.setupTitleFragment();
        this.setPageListeners();
    }

    private void bindViews() {
        this.noDataText = findViewById(R.id.noData);

        this.listView = (ListView) findViewById(R.id.listView);
        // The adapter is attached once. Later data changes go through notifyDataSetChanged in
        // showMessages.
        this.listView.setAdapter(this.adapter);

        this.pageText = findViewById(R.id.pageText);
        this.leftPageBtn = findViewById(R.id.leftPageBtn);
        this.rightPageBtn = findViewById(R.id.rightPageBtn);
    }

    private void setPageListeners() {
        this.rightPageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only moves forward while pages remain. For example, with totalPages 3 and
                // currentPage 3 nothing happens. showMessages also hides this arrow in that case.
                if (totalPages > currentPage) {
                    currentPage += 1;
                    loadMessages();
                    String text = String.format("第 %d 頁", currentPage);
                    pageText.setText(text);
                }
            }
        });

        this.leftPageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Page 1 is the floor, so the left arrow does nothing there.
                if (currentPage > 1) {
                    currentPage -= 1;
                    loadMessages();
                    String text = String.format("第 %d 頁", currentPage);
                    pageText.setText(text);
                }
            }
        });

        this.pageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPageDialog();
            }
        });
    }

    /**
     * Rebuilds the list from one page of results. params is the message array, and responseData
     * holds the paging data and unread counts. totalPages defaults to 1 when page_control or
     * total_page is missing.
     */
    private void showMessages(final JSONArray params, JSONObject responseData) throws JSONException {
        Integer totalCount = 1;
        JSONObject pageControl;
        if (responseData.has("page_control")) {
            pageControl = responseData.optJSONObject("page_control");
        } else {
            pageControl = new JSONObject();
        }
        if (pageControl.has("total_page")) {
            totalCount = pageControl.getInt("total_page");
        }
        this.totalPages = totalCount;

        // A total of 0, 1 or less is treated as a single page, and both arrows are hidden.
        // Otherwise each arrow is hidden at its end. For example, with total 4: page 1 hides the
        // left arrow, page 4 hides the right arrow, and pages 2 and 3 show both.
        if (totalCount <= 1) {
            totalPages = 1;
            this.rightPageBtn.setVisibility(View.INVISIBLE);
            this.leftPageBtn.setVisibility(View.INVISIBLE);
        } else {
            if (this.currentPage == totalCount) {
                this.rightPageBtn.setVisibility(View.INVISIBLE);
            } else {
                this.rightPageBtn.setVisibility(View.VISIBLE);
            }
            if (this.currentPage == 1) {
                this.leftPageBtn.setVisibility(View.INVISIBLE);
            } else {
                this.leftPageBtn.setVisibility(View.VISIBLE);
            }
        }

        // optInt gives 0 when role_unread_count is missing. That value is written to the shared
        // "badgenumber" preference, which the mark-all-read success path also writes.
        Integer unreadCount = responseData.optInt("role_unread_count");
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("badgenumber", unreadCount);
        editor.apply();

        // A new list is built instead of clearing the old one. The adapter picks it up on the next
        // notifyDataSetChanged.
        this.messages = new ArrayList<>();

        JSONObject header = null;
        String headerTitle = "";
        boolean isFirstDate = true;

        // Rows are kept in server order. Before a row, a header is added when its date group
        // changes. For example, send times today, today, yesterday, older, older give the header
        // rows 今天, 昨天 and 更早, each followed by its messages.
        for (int i = 0; i < params.length(); ++i) {
            JSONObject object = params.getJSONObject(i);

            String date;
            if (object.has("sms_schsnd")) {
                date = object.getString("sms_schsnd");
            } else {
                date = "";
            }

            // A message with no sms_schsnd, or an empty one, is left out of the list completely,
            // headers included.
            if (!date.equals("")) {
                if (date.startsWith(todayPrefix)) {
                    // headerTitle remembers the last today/yesterday header, so consecutive rows
                    // share one header. The sequence today, yesterday, today would add a second
                    // today header.
                    if (!headerTitle.equals(todayPrefix)) { // 插入 今天 header
                        headerTitle = todayPrefix;
                        header = new JSONObject();
                        // The adapter only checks that the "isHeader" key is present; its empty
                        // value is never read.
                        header.put("isHeader", "");
                        header.put("title", "今天");
                        this.messages.add(header);
                    }
                } else if (date.startsWith(yesterdayPrefix)) {
                    if (!headerTitle.equals(yesterdayPrefix)) { // 插入 昨天 header
                        headerTitle = yesterdayPrefix;
                        header = new JSONObject();
                        header.put("isHeader", "");
                        header.put("title", "昨天");
                        this.messages.add(header);
                    }
                } else {
                    // The older-group header is added at most once per call, because isFirstDate
                    // is never set back to true.
                    if (isFirstDate) {  // 插入 較早 header
                        isFirstDate = false;
                        header = new JSONObject();
                        header.put("isHeader", "");
                        header.put("title", "更早");
                        this.messages.add(header);
                    }
                }
                this.messages.add(object);
            }
        }
        this.adapter.notifyDataSetChanged();

        // When no rows are kept, even if the server returned some, the empty-state text is shown
        // instead.
        if (this.messages.size() < 1) {
            this.noDataText.setVisibility(View.VISIBLE);
        } else {
            this.noDataText.setVisibility(View.GONE);
        }

        this.listView.scrollTo(0, 0); // 移到最上方
    }

    /**
     * Adds the title fragment on the first call and replaces it on later calls, so the container
     * never holds two of them. initData calls this once per onCreate.
     */
    private void setupTitleFragment() {
        FragmentManager manager = getSupportFragmentManager();

        FragmentTransaction ft = manager.beginTransaction();

        Fragment modeltopFragment = manager.findFragmentById(R.id.modeltopLayout);
        String title = getString(R.string.qualatro_title);

        if (modeltopFragment == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 19));
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 19));
            ft.commit();
        }
    }

    /**
     * Lets the user type a page number. The value is clamped to 1..totalPages and then loaded.
     */
    private void showPageDialog() {
        View viewInflate = LayoutInflater.from(this).inflate(R.layout.dialog_edupmp_change_page, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setView(viewInflate);

        AlleTextView title = (AlleTextView) viewInflate.findViewById(R.id.titleText);
        final EditText pageEdit = (EditText) viewInflate.findViewById(R.id.pageEdit);
        AlleTextView backBtn = (AlleTextView) viewInflate.findViewById(R.id.cancelBtn);
        AlleTextView confirmBtn = (AlleTextView) viewInflate.findViewById(R.id.confirmBtn);

        String subTitle = String.format("請輸入您要前往的頁數(1 ~ %d)", totalPages);
        title.setText(subTitle);
        pageEdit.setText(String.valueOf(currentPage));
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = pageEdit.getText().toString();
                if (text.isEmpty()) {
                    Toast.makeText(QualaTroActivity.this, "請輸入頁數", Toast.LENGTH_LONG).show();
                } else {
                    // Entering the current page again only closes the dialog and sends no request.
                    if (String.valueOf(currentPage).equals(text)) {
                        dialog.dismiss();
                        return;
                    }
                    // Out-of-range numbers are clamped instead of rejected. For example, with
                    // totalPages 5, typing 9 loads page 5 and typing 0 loads page 1.
                    int modNum = Integer.parseInt(text);
                    currentPage = modNum;

                    if (currentPage > totalPages) {
                        currentPage = totalPages;
                    }
                    if (currentPage < 1) {
                        currentPage = 1;
                    }

                    loadMessages();

                    String pageLabel = String.format("第 %d 頁", currentPage);
                    pageText.setText(pageLabel);
                    dialog.dismiss();
                }
            }
        });
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onCancel() {
        // Always reports RESULT_OK to the caller before closing, whether the screen was left by
        // the back key or by this callback.
        this.setResult(Activity.RESULT_OK);
        this.finish();
    }

    @Override
    public void onConfirm() {
        // Only the "sch" role can open the send screen. Other roles get no response from this
        // action.
        if (this.userInfo.getRole().equals("sch")) {
            Intent it = new Intent(this, QualaTroSendActivity.class);
            startActivity(it);
        }
    }

    @Override
    public void onReset2() {
        // Asks for confirmation first; only the positive button calls markAllRead. The dialog has
        // no negative button, so it is dismissed by the back key or by tapping outside.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.notice);
        dialog.setMessage("是否全部已讀？");
        dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                markAllRead();
            }
        }).show();
    }

    /**
     * A failed list request only shows a toast, posted to the UI thread. Any other API failure
     * shows an alert with the server message.
     */
    @Override
    public void onFailure(JSONObject para, String apiName) {
        AppLog.debug(this.logTag, "失敗 = >  " + para);
        switch (apiName) {
            case "getappmessage": {
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(QualaTroActivity.this, "查詢訊息失敗", Toast.LENGTH_LONG).show();
                    }
                });
                break;
            }
            default: {
                // Only the mark-all-read request showed the progress dialog, so only its failure
                // closes it here.
                if ("updateappmessage".equals(apiName)) {
                    this.progressDialog.dismiss();
                }
                try {
                    String msg = null;
                    if (para.has("message")) {
                        msg = para.getString("message");
                    } else {
                        msg = getString(R.string.unkoown_error);
                    }
                    // Keeps the text after the first colon. For example, "code:text" becomes
                    // "text". With no colon, indexOf gives -1, the substring starts at 0, and the
                    // whole message is kept.
                    String msgDetail = msg.substring(msg.indexOf(":") + 1);

                    new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(msgDetail).setPositiveButton(R.string.confirm, null).show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Whatever the detail screen returns, the stored id goes back to "0". The list itself is
        // reloaded by onResume when this screen returns to the front.
        this.messageId = "0";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.models_qualatro_index);
        // Registers with the shared SchoolApp before initData runs, which reads the same singleton
        // into session.
        SchoolApp.getInstance().registerActivity(this);
        this.initData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of the back key is handled, routed through onCancel so the result
        // is set. Auto-repeat presses fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            this.onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reloads the current page every time the screen returns to the front, for example after the
     * detail screen or the send screen closes. This keeps read state and new messages current.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            this.loadMessages();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends a request for currentPage and does not change any UI itself; the reply goes to
     * onSuccess or onFailure. sdate and edate are sent empty.
     */
    protected void loadMessages() {
        JSONObject params = new JSONObject();
        try {
            params.put("appid", this.session.getAppId());
            params.put("edate", "");
            params.put("recipient", this.userInfo.getIdentity());
            params.put("sdate", "");
            // The recipient's role also decides which extra filter is sent. Only "par" accounts
            // add revstdid.
            params.put("revrole", userInfo.getRole());
            if (userInfo.getRole().equals("par")) {
                params.put("revstdid", this.userInfo.getParStdid());
            }
            params.put("page_size", this.pageSize);
            params.put("get_page", this.currentPage);

            AppMessageApi api = new AppMessageApi(this);
            // Any failure while building or sending the request is only printed. The list and the
            // page label keep their current contents.
            api.getAppMessage(this.session.getTargetUrlBase(), params, this.session.getAccessToken());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The progress dialog is shown here and dismissed when "updateappmessage" succeeds or fails.
     */
    protected void markAllRead() {
        this.progressDialog.show();
        JSONObject params = new JSONObject();
        try {
            params.put("appid", this.session.getAppId());
            // The method value tells the server to mark every message as read. Other message
            // operations in this file go through getAppMessage instead.
            params.put("method", "setMessageAllReaded");

            AppMessageApi api = new AppMessageApi(this);
            api.updateAppMessage(this.session.getTargetUrlBase(), params, this.session.getAccessToken());
        } catch (Exception ex) {
            ex.printStackTrace();
            // The request never started, so the dialog shown above is closed here, where no
            // callback would close it.
            this.progressDialog.dismiss();
        }
    }

    @Override
    public void onSuccess(JSONArray apiData, String apiName, JSONObject responseData) throws JSONException {
        AppLog.debug(this.logTag, "ApiName = " + apiName + " para = " + apiData);
        // Only the two known API names are handled; other names are ignored.
        switch (apiName) {
            case "getappmessage": {
                showMessages(apiData, responseData);
                break;
            }
            case "updateappmessage": {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = pref.edit();
                // Resets the stored badge count to 0 right away, without waiting for the reload,
                // which writes the server's value again in showMessages.
                editor.putInt("badgenumber", 0);
                editor.apply();
                this.progressDialog.dismiss();
                // Reloads the same page so the read icons update.
                this.loadMessages();

                android.app.NotificationManager notificationManager = (android.app.NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                // Removes every notification this app has posted, not only those for messages.
                notificationManager.cancelAll();
                break;
            }
        }
    }

    /**
     * Shows the rows as two view types so recycled views match their layout. Header rows show a
     * date title; message rows show the sender name, send time, title, read icon, attachment and
     * link icons, and an attention tint.
     */
    public class MessageAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        public MessageAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId are not used for row lookup. getView and the click handler
            // read messages directly by position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of values getItemViewType can return (0 and 1). Otherwise the
            // ListView could hand a recycled view of the wrong layout to getView.
            return 2; //有多少視圖類型
        }

        @Override
        public int getItemViewType(int position) {
            JSONObject row = messages.get(position);

            if (row.has("isHeader")) {
                return 1; // header
            } else {
                return 0; // 正常 item
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each convertView reaching a branch was built for that branch's type, which is what
            // keeps the tag casts to HeaderViewHolder and ViewHolder valid.
            JSONObject row = messages.get(position);

            int type = getItemViewType(position);

            String titleContent = "";
            String owner, strTitle, dateText, rawData;
            dateText = "";

            switch (type) {
                case 1: {   // header
                    HeaderViewHolder holder;

                    if (convertView == null) {
                        holder = new HeaderViewHolder();
                        convertView = this.inflater.inflate(R.layout.models_qualatro_list_date_item, parent, false);
                        holder.dateText = (AlleTextView) convertView.findViewById(R.id.dateText);
                        holder.divider = (AlleTextView) convertView.findViewById(R.id.divider);
                        convertView.setTag(holder);
                    } else {
                        holder = (HeaderViewHolder) convertView.getTag();
                    }

                    try {
                        titleContent = row.getString("title");

                        holder.dateText.setText(titleContent);
                        // The divider is hidden only for the very first row, so the top header has
                        // no line above it.
                        if (position == 0) {
                            holder.divider.setVisibility(View.GONE);
                        } else {
                            holder.divider.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case 0: { // item
                    ViewHolder holder;

                    if (convertView == null) {
                        holder = new ViewHolder();
                        convertView = this.inflater.inflate(R.layout.models_qualatro_list_item, parent, false);
                        holder.nameText = (AlleTextView) convertView.findViewById(R.id.nameText);
                        holder.timeText = (AlleTextView) convertView.findViewById(R.id.timeText);
                        holder.titleText = (AlleTextView) convertView.findViewById(R.id.titleText);
                        holder.msgIcon = (ImageView) convertView.findViewById(R.id.msgIcon);
                        holder.attachIcon = (ImageView) convertView.findViewById(R.id.attachIcon);
                        holder.linkIcon = (ImageView) convertView.findViewById(R.id.linkIcon);
                        holder.layout = (LinearLayout) convertView.findViewById(R.id.layout);
                        convertView.setTag(holder);
                    } else {
                        //注意這個的holder物件存取的快取資料。
                        holder = (ViewHolder) convertView.getTag();
                    }

                    try {
                        owner = row.has("vle_owen") ? row.getString("vle_owen") : "";
                        strTitle = row.has("sms_title") ? row.getString("sms_title") : "";
                        dateText = row.has("sms_schsnd") ? row.getString("sms_schsnd") : "";

                        // Today and yesterday rows use one DateTools pattern, and all other rows
                        // use another. An empty send time falls into the second case.
                        if (dateText.startsWith(todayPrefix) || dateText.startsWith(yesterdayPrefix)) {
                            dateText = DateTools.formatWithPattern(dateText, false, "41");
                        } else {
                            dateText = DateTools.formatWithPattern(dateText, false, "31");
                        }

                        rawData = row.has("rawdata") ? row.getString("rawdata") : "";

                        holder.titleText.setText(strTitle);
                        holder.timeText.setText(dateText);

                        // The read icon depends only on whether the row has a read_time key, not
                        // on its value.
                        if (row.has("read_time")) {
                            holder.msgIcon.setImageResource(R.drawable.icon_read_msg);
                        } else {
                            holder.msgIcon.setImageResource(R.drawable.icon_new_msg);
                        }

                        // rawdata is a JSON string nested inside the row. The sender name, the
                        // attachment and link icons and the attention tint are taken from it when
                        // it is present.
                        if (!rawData.equals("")) {
                            JSONObject rawDataObj = new JSONObject(rawData);
                            // For system rows, the module from rawdata is looked up in SchoolApp's
                            // program map to get a display name. A missing module, an unknown
                            // module or an empty prog_name all show the default system-message
                            // label.
                            if (owner.equals("sys_admin")) {
                                String module = rawDataObj.has("module") ? rawDataObj.getString("module") : "";

                                HashMap<String, JSONObject> programMap = SchoolApp.getInstance().getProgramMap();
                                if (programMap.containsKey(module)) {
                                    JSONObject obj = programMap.get(module);
                                    String progName = obj.optString("prog_name");
                                    if (progName.equals("")) {
                                        progName = "系統訊息";
                                    }
                                    holder.nameText.setText(progName);
                                } else {
                                    holder.nameText.setText("系統訊息");
                                }
                            } else {
                                // Other senders are looked up by owner id in TeacherCache. When no
                                // teacher is found, the name is set to empty so a recycled row
                                // never keeps the previous sender.
                                PersonRecord teacher = TeacherCache.getInstance(QualaTroActivity.this).findTeacher(owner);
                                if (teacher != null) {
                                    holder.nameText.setText(teacher.getName());
                                } else {
                                    holder.nameText.setText("");
                                }
                            }

                            // Only the presence of the file and link keys is checked, not their
                            // values.
                            if (rawDataObj.has("file")) {
                                holder.attachIcon.setVisibility(View.VISIBLE);
                            } else {
                                holder.attachIcon.setVisibility(View.INVISIBLE);
                            }

                            if (rawDataObj.has("link")) {
                                holder.linkIcon.setVisibility(View.VISIBLE);
                            } else {
                                holder.linkIcon.setVisibility(View.INVISIBLE);
                            }

                            if (rawDataObj.has("par_attention")) {
                                // Only the string "1" gives the tinted background. Any other
                                // value, or a missing key, sets white, which is needed because the
                                // view may be recycled.
                                if (rawDataObj.optString("par_attention").equals("1")) {
                                    holder.layout.setBackgroundColor(Color.parseColor("#FFD2D2"));
                                } else {
                                    holder.layout.setBackgroundColor(Color.WHITE);
                                }
                            } else {
                                holder.layout.setBackgroundColor(Color.WHITE);
                            }
                        } else {
                            // Without rawdata the background is set to white, because the view may
                            // be recycled.
                            holder.layout.setBackgroundColor(Color.WHITE);
                            // Both icons are hidden explicitly, because a recycled view may still
                            // show icons from a row that had rawdata.
                            holder.linkIcon.setVisibility(View.INVISIBLE);
                            holder.attachIcon.setVisibility(View.INVISIBLE);

                            if (owner.equals("sys_admin")) {
                                holder.nameText.setText("系統訊息");
                            } else {
                                PersonRecord teacher = TeacherCache.getInstance(QualaTroActivity.this).findTeacher(owner);
                                if (teacher != null) {
                                    holder.nameText.setText(teacher.getName());
                                } else {
                                    holder.nameText.setText("");
                                }
                            }
                        }

                        // A new listener is set on every bind, so the recycled view opens the row
                        // it shows now. openDetail reads the id from messages at click time.
                        holder.layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openDetail(position);
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
            return convertView;
        }

        /**
         * Caches the message-row child views, stored as the row's tag, so findViewById runs only
         * when a new view is inflated.
         */
        class ViewHolder {
            AlleTextView nameText;
            AlleTextView timeText;
            AlleTextView titleText;
            ImageView msgIcon;
            ImageView attachIcon;
            ImageView linkIcon;
            LinearLayout layout;
        }

        /**
         * Caches the header-row views; divider is only shown or hidden, never given text.
         */
        class HeaderViewHolder {
            AlleTextView dateText;
            AlleTextView divider;
        }
    }
}
