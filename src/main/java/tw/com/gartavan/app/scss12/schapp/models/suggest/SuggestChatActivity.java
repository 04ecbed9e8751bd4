/*
 * Shows the message thread of one suggestion case and lets the user reply with text, pictures or
 * files, close the case, notify the head, or turn chat lines into a QA entry. The case JSON
 * arrives in the intent; every request goes through SuggestApi or UploadService, and each response
 * comes back to onSuccess, which routes it by apiName to a parse method. Those methods fill
 * messageList with rows whose "type" picks the row layout in ChatAdapter: 0 date, 1 own side, 2
 * other side, 4 unread marker, and anything else (3) the closed banner. The shared flags loading,
 * atBottom and polling, with the handler and refreshTask, control a poll for new messages every 5
 * seconds while the case is open. Scrolling to the top pages in older messages. A file or picture
 * is uploaded first, and then sent as a message that holds the server path.
 */
package tw.com.gartavan.app.scss12.schapp.models.suggest;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import app.api.UploadService;
import app.api.SuggestApi;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.StudentStore;

import files.DownloadCallback;
import files.FileDownloader;
import files.FilePicker;

import com.zhy.view.flowlayout.FlowLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.AccountData;
import app.model.StudentInfo;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.FullScreenPicDialog;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;
import tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader;

import app.base.NetworkStatusActivity;

import app.util.DateTools;

public class SuggestChatActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, ItemActionListener, DownloadCallback {
    /**
     * Keeps only the text after the last dot of the class name, for example
     * "a.b.SuggestChatActivity" becomes "SuggestChatActivity"; it is used as the log tag.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private SchoolApp session;
    private AccountData user;
    /**
     * Maps a display name to its personlist entry: students are keyed by "name" and everyone else
     * by "teaname". Each message response adds to it and later entries overwrite earlier ones with
     * the same key. ChatAdapter reads it to find sender photos.
     */
    private final HashMap<String, JSONObject> personMap = new HashMap<>();

    /**
     * Holds the case as passed in the intent. It is never refreshed from the server, so status and
     * the close fields keep their values from when the screen opened.
     */
    private JSONObject suggestJson;
    /**
     * Case id from suggestJson; sent as suggest_list_id or id in every request about this case.
     */
    private int suggestId;

    private LayoutInflater inflater;
    private LinearLayoutManager layoutManager;
    private RelativeLayout listLayout, qaListLayout, msgLayout;
    private RecyclerView msgRecycle, qaRecycle;
    private AlleTextView nextBtn;
    private LinearLayout actionLayout;
    private ImageView spanBtn, fileBtn, picBtn, templateBtn, sendBtn;
    private EditText msgEdit;

    /**
     * Chat rows in display order, mixing server messages with local date, unread and closed rows.
     * It is not final because parseOldMessages swaps in a new list; both adapters read the field
     * each time, so they pick up the new list.
     */
    private ArrayList<JSONObject> messageList = new ArrayList<>();
    private ChatAdapter chatAdapter;
    /**
     * Text messages offered in QA mode. It holds the same JSONObjects as messageList, so the
     * q_check and a_check flags are also written onto those message objects.
     */
    private ArrayList<JSONObject> qaList = new ArrayList<>();
    private QaAdapter qaAdapter;

    private FilePicker fileHelper;
    private ImageTools imagePicker;

    AlertDialog templateDialog;
    TagFlowLayout templateFlow;
    private QaListAdapter templateAdapter;
    HashMap<String, HashMap<String, JSONObject>> personsByRole = new HashMap<>();
    /**
     * Suggestion types shown as tags in the template dialog; the TagAdapter wraps this same
     * instance, so it is cleared and refilled in place.
     */
    private final ArrayList<JSONObject> templateList = new ArrayList<>();
    /**
     * Every QA template from the getQA response, unfiltered.
     */
    private final ArrayList<JSONObject> allTemplates = new ArrayList<>();
    /**
     * Templates whose suggest_type_id equals selectedTypeId. onItemAction looks up a tapped "QA"
     * row by its index in this list, so it must match what templateAdapter shows.
     */
    private final ArrayList<JSONObject> qaTemplates = new ArrayList<>();

    /**
     * Type that filters the templates. It stays 0 until parseSuggestTypes selects the first type,
     * and until then only templates whose suggest_type_id is 0 or missing pass the filter.
     */
    private int selectedTypeId = 0;

    /**
     * Highest message id seen. fetchNewMessages asks for messages after it; parseMessages and
     * parseNewMessages raise it.
     */
    private int maxMsgId = 0;
    /**
     * Lowest message id seen, starting at Integer.MAX_VALUE so the first message sets it.
     * fetchOldMessages pages backward from it.
     */
    private int minMsgId = Integer.MAX_VALUE;
    /**
     * Server flag "no_more" from the last older-page response. "1" stops further upward paging.
     */
    private String noMore = "0";
    /**
     * Starts true so that neither the scroll listener nor a poll fires a request before the first
     * load finishes; each parse of a message list sets it back to false.
     */
    private boolean loading = true;
    /**
     * True when the list cannot scroll further down. New messages only auto-scroll to the end when
     * it is set, and sendMessage forces it on so the user's own message comes into view.
     */
    private boolean atBottom = false;
    /**
     * Set once the first load finds the case open and cleared when it is closed. onResume re-arms
     * the poll only when it is true.
     */
    private boolean polling = false;

    /**
     * Target file returned by captureImage; onActivityResult uploads it when the camera result
     * (request code 9981) comes back.
     */
    private File cameraFile = null;
    /**
     * Set by the picture or file button before picking. After upload it decides the message
     * content_type: "1" when it starts with "image", "2" otherwise.
     */
    private String mimeType = "";
    /**
     * Value sent in the last changeNotiStatus request, so that the changeNotiStatus response can
     * tell a notify ("1") from a reset ("0").
     */
    private String notiStatus = "";
    /**
     * Defaults to "1" and is replaced from the getParlibno response for parent accounts; it is
     * sent with each parent message.
     */
    private String parlibno = "1";

    /**
     * Bound to the looper of the thread that builds the activity, so refreshTask runs on that
     * thread.
     */
    private final Handler handler = new Handler(Looper.myLooper());
    /**
     * Poll task, always scheduled with a 5000 ms delay and cancelled with removeCallbacks before
     * re-posting, so at most one poll is pending.
     */
    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refreshMessages();
        }
    };

    /**
     * Menu entries of the action dialog, in the order built by initActionDialog; onItemAction's
     * "dialog" case indexes this list by position.
     */
    private List<JSONObject> actionList;
    private AlertDialog actionDialog;

    /**
     * Runs one action from the action dialog: "qa" switches to QA selection, "notice" flags the
     * case for the head, and "close" closes the case. Repeated taps caught by isRapidClick are
     * ignored.
     */
    private void handleAction(String type) {
        if (session.isRapidClick()) {
            return;
        }
        switch (type) {
            case "qa":
                // A new list each time, so selections from an earlier QA session are dropped.
                qaList = new ArrayList<>();

                for (int i = 0; i < messageList.size(); i++) {
                    JSONObject obj = messageList.get(i);
                    String contentType = obj.optString("content_type");
                    // Only plain text (content_type "0") chat rows of type 1 or 2 qualify; date,
                    // unread and closed rows and picture or file messages are skipped.
                    if (contentType.equals("0") && (obj.optInt("type") == 1 || obj.optInt("type") == 2)) {
                        try {
                            obj.put("q_check", false);
                            obj.put("a_check", false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        qaList.add(obj);
                    }
                }
                // With at least two candidates, the first is preselected as the question and the
                // second as the answer. For example, with texts A, B and C, A gets q_check and B
                // gets a_check. With zero or one candidate nothing is preselected.
                if (qaList.size() > 1) {
                    // 預設第一則QA是選中狀態
                    try {
                        qaList.get(0).put("q_check", true);
                        qaList.get(1).put("a_check", true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                AppLog.debug(tag, "checkQAList = " + qaList);
                qaAdapter.notifyDataSetChanged();
                // Swaps the chat panel for the QA panel; onCancel swaps them back.
                qaListLayout.setVisibility(View.VISIBLE);
                listLayout.setVisibility(View.GONE);
                break;

            case "notice": // 通知校長
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("method", "changeNotiStatus");
                    obj.put("id", suggestId);
                    obj.put("notito_principal", "1");
                    // Set before the request so that the changeNotiStatus response shows the
                    // confirmation dialog instead of only setting a result.
                    notiStatus = "1";

                    sendRequest(obj);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "close": {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("method", "closeSuggest");
                    obj.put("id", suggestId);
                    // Integer.parseInt throws if the user id is not numeric; the catch below then
                    // skips the request, and the case stays open.
                    obj.put("close_id", Integer.parseInt(user.getUserid()));
                    obj.put("close_idno", user.getIdentity());
                    obj.put("close_name", user.getName());
                    obj.put("close_pos_id", user.getPosid());
                    obj.put("close_pos_name", user.getPosname());

                    sendRequest(obj);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
        }
    }

    /**
     * Collapsed input bar: shows the expand button, hides the attachment row and anchors the text
     * field to the right of spanBtn. showActionLayout does the reverse.
     */
    private void showSpanLayout() {
        spanBtn.setVisibility(View.VISIBLE);
        actionLayout.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) msgEdit.getLayoutParams();
        p.removeRule(RelativeLayout.RIGHT_OF);
        p.addRule(RelativeLayout.RIGHT_OF, R.id.spanBtn);
        msgEdit.setLayoutParams(p);
    }

    /**
     * Parses the case from the intent extra "data", marks it read when it has unread messages, and
     * then may reset the head-notice flag. It reads user, so initViews must set user first.
     */
    private void readIntentData() {
        String data = getIntent().getStringExtra("data");
        try {
            suggestJson = new JSONObject(data);
            suggestId = suggestJson.optInt("id");

            // A "readSuggest" request goes out only when not_read is above 0; its response sets
            // RESULT_OK.
            if (suggestJson.optInt("not_read") > 0) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("method", "readSuggest");
                    obj.put("suggest_list_id", suggestId);
                    obj.put("schno", suggestJson.optString("schno"));
                    obj.put("idno", user.getIdentity());

                    sendRequest(obj);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Resets the principal-notice flag to "0" when an account that passes isPrincipalOrDirector
            // opens a flagged case.
            if (!suggestJson.optString("notito_principal").equals("1")) {
                // These early returns only skip the reset; the readSuggest request above has
                // already been sent.
                return;
            }

            if (!AccountRepository.getInstance(this).isPrincipalOrDirector()) {
                return;
            }

            // 修改狀態為通知校長  = 1 -> 0
            try {
                JSONObject obj = new JSONObject();
                obj.put("method", "changeNotiStatus");
                obj.put("id", suggestId);
                obj.put("notito_principal", "0");
                // "0" here makes the response only set RESULT_OK, with no dialog.
                notiStatus = "0";

                sendRequest(obj);
            } catch (Exception e) {
                e.printStackTrace();
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the screen. The order matters: user is needed by readIntentData; the adapters must
     * exist before findViews attaches them; suggestJson must be parsed before initDialogs reads
     * its status. The fetches go last, because their responses write into templateFlow,
     * templateAdapter and the views.
     */
    private void initViews() {
        this.user = AccountRepository.getInstance(this).getAccount();

        inflater = LayoutInflater.from(this);

        chatAdapter = new ChatAdapter(this);
        qaAdapter = new QaAdapter(this);

        fileHelper = new FilePicker(this);
        imagePicker = new ImageTools(this);

        // Puts the toolbar fragment in place with the title and icon id 191 passed through
        // unchanged.
        showTopFragment("意見受理", 191);

        readIntentData();
        findViews();
        setListeners();
        initDialogs();

        fetchMessages();
        fetchSuggestTypes();
        fetchQaList();

        // Only parent accounts fetch parlibno; others keep the default "1", which is only sent for
        // role "par".
        if (user.getRole().equals("par")) {
            fetchParlibno();
        }

    }

    /**
     * Builds the action menu once, from the state when the screen opened: "close" while status is
     * "1", "notice" for class teachers, and "qa" for principal or director accounts. An account
     * can get none, some or all three.
     */
    private void initActionDialog() {
        actionList = new ArrayList<>();

        if (suggestJson.optString("status").equals("1")) {
            // The anonymous JSONObject subclass fills itself in an instance initializer; put
            // throws JSONException, hence the try inside it.
            actionList.add(new JSONObject() {{
                try {
                    put("icon", R.drawable.icon_cal_check);
                    put("title", "結案");
                    put("type", "close");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }});
        }

        if (AccountRepository.getInstance(this).isClassTeacher()) {
            actionList.add(new JSONObject() {{
                try {
                    put("icon", R.drawable.icon_msg_black);
                    put("title", "通知園長");
                    put("type", "notice");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }});
        }

        if (AccountRepository.getInstance(this).isPrincipalOrDirector()) {
            actionList.add(new JSONObject() {{
                try {
                    put("icon", R.drawable.icon_qa_bg_black);
                    put("title", "新增QA");
                    put("type", "qa");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }});
        }

        // The dialog is only created here; onReset2 shows it.
        View customView = LayoutInflater.from(this).inflate(R.layout.dialog_photomgt_album_more, null);
        actionDialog = new AlertDialog.Builder(this).create();
        actionDialog.setView(customView);

        RecyclerView listRecycle = customView.findViewById(R.id.listRecycle);
        listRecycle.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        // Adapter positions must line up with actionList, because onItemAction's "dialog" case
        // resolves a tap by index into actionList.
        MoreMenuAdapter adapter = new MoreMenuAdapter(this, actionList);
        listRecycle.setAdapter(adapter);
    }

    private void refreshMessages() {
        // Skips this poll while any load is running and re-arms it. After a fetch, the poll is
        // re-armed by the completed new-message load.
        if (loading) {
            handler.postDelayed(refreshTask, 5000);
            return;
        }

        // loading is set after the request is issued and is cleared by parseNewMessages, which
        // also schedules the next poll.
        fetchNewMessages();
        loading = true;
    }

    /**
     * Joins the contents of all rows marked as question into qstr and of all rows marked as answer
     * into astr, in list order, each followed by a newline. A row marked both goes into both. For
     * example, question flags on "A" and "C" give qstr "A\nC\n". The texts go to
     * SuggestQAEditActivity; onActivityResult here does nothing for its request code 101.
     */
    private void openQaEditor() {
        String qstr = "", astr = "";
        for (int i = 0; i < qaList.size(); i++) {
            JSONObject obj = qaList.get(i);
            String content = obj.optString("content");

            if (obj.optBoolean("q_check")) {
                qstr = qstr.concat(content).concat("\n");
            }

            if (obj.optBoolean("a_check")) {
                astr = astr.concat(content).concat("\n");
            }
        }
        AppLog.debug(tag, "qstr = " + qstr);
        AppLog.debug(tag, "astr = " + astr);

        Intent i = new Intent(this, SuggestQAEditActivity.class);
        i.putExtra("isNew", true);
        i.putExtra("qstr", qstr);
        i.putExtra("astr", astr);
        startActivityForResult(i, 101);
    }

    /**
     * Expanded input bar: hides the expand button, shows the attachment icons and anchors the text
     * field to the right of actionLayout.
     */
    private void showActionLayout() {
        spanBtn.setVisibility(View.INVISIBLE);
        actionLayout.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) msgEdit.getLayoutParams();
        p.removeRule(RelativeLayout.RIGHT_OF);
        p.addRule(RelativeLayout.RIGHT_OF, R.id.actionLayout);
        msgEdit.setLayoutParams(p);
    }

    /**
     * Builds the template dialog: a tag row of suggestion types on top, and below it a list of the
     * QA templates that match the selected type.
     */
    private void initTemplateDialog() {
        View customView = LayoutInflater.from(this).inflate(R.layout.dialog_suggest_chat_template, null);
        templateDialog = new AlertDialog.Builder(this).create();
        templateDialog.setView(customView);


        templateFlow = customView.findViewById(R.id.flowLayout);
        // Wraps templateList itself, so parseSuggestTypes can refill it and call onChanged to
        // redraw the tags.
        templateFlow.setAdapter(new TagAdapter<JSONObject>(templateList) {
            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);

                JSONObject obj = templateList.get(position);
                try {
                    for (int i = 0; i < templateList.size(); i++) {
                        templateList.get(i).put("selected", false);
                    }

                    boolean selected = obj.has("selected") && obj.getBoolean("selected");
                    obj.put("selected", !selected);
                    notifyDataChanged();
                    // The template list below is refiltered to the tapped type immediately.
                    selectedTypeId = obj.optInt("id");
                    filterTemplates();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public View getView(FlowLayout flowParent, int position, JSONObject s) {
                View view = inflater.inflate(R.layout.dialog_suggest_chat_template_item, flowParent, false);
                AlleTextView titleText = view.findViewById(R.id.titleText);

                JSONObject obj = templateList.get(position);
                String title = obj.optString("name");
                boolean selected = obj.optBoolean("selected");

                titleText.setText(title);

                if (selected) {
                    titleText.setTextColor(Color.parseColor("#341b4d"));
                    titleText.setInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    titleText.setTextColor(Color.parseColor("#747474"));
                    titleText.setInputType(InputType.TYPE_NULL);
                }
                return view;
            }
        });

        RecyclerView listRecycle = customView.findViewById(R.id.listRecycle);
        listRecycle.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        templateAdapter = new QaListAdapter(this);
        templateAdapter.setIconVisible(true);
        listRecycle.setAdapter(templateAdapter);
        // The listener never intercepts touches, so taps reach the rows and their adapter as
        // usual.
        listRecycle.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });
    }


    /**
     * Handles the first full load into an empty messageList. It records the people, tracks the id
     * bounds and inserts date rows and at most one unread marker. Rows are given side 1 or 2, a
     * closed banner is added or polling starts, and the list is scrolled.
     */
    private void parseMessages(JSONArray response, JSONObject extra) throws JSONException {
        // 建立人員對照表
        JSONArray personArray = extra.optJSONArray("personlist");
        // personlist is optional; when it is absent only the messages are processed.
        if (personArray != null) {
            for (int i = 0; i < personArray.length(); i++) {
                JSONObject obj = personArray.getJSONObject(i);
                if (obj.optString("role").equals("std")) {
                    personMap.put(obj.optString("name"), obj);
                } else {
                    personMap.put(obj.optString("teaname"), obj);
                }
            }
        }

        // Index of the unread marker; it equals its position in messageList because this load
        // starts from an empty list.
        int prepos = 0;
        // 本次加入列表的項目數
        int count = 0;
        String curDate = "";
        boolean showLine = false;
        for (int i = 0; i < response.length(); i++) {
            JSONObject obj = response.getJSONObject(i);
            int id = obj.optInt("id");
            if (maxMsgId < id) {
                maxMsgId = id;
            }
            if (minMsgId > id) {
                minMsgId = id;
            }

            String date = obj.optString("date");
            String sendIdno = obj.optString("send_idno");
            String sendRole = obj.optString("send_role");

            // 建立未讀提示訊息
            if (!obj.optString("read").contains(user.getIdentity()) && !showLine) {
                if (!sendIdno.equals(user.getIdentity())) {
                    showLine = true;
                    prepos = count;
                    JSONObject item = new JSONObject();
                    item.put("type", 4);
                    messageList.add(item);
                    count++;
                }
            }

            // 處理日期分隔線
            if (!curDate.equals(date.substring(0, 8))) {
                curDate = date.substring(0, 8);
                JSONObject item = new JSONObject();
                item.put("type", 0);
                item.put("datevalue", curDate);

                String format = "33";
                String weekday = DateTools.formatWithPattern(curDate, false, format);

                item.put("date", String.format("%s %s", weekday, DateTools.weekdayLabel(curDate)));

                // The label uses pattern "33" unless the day does not start with
                // DateTools.currentTimestamp(4), in which case pattern "72" is used. Both forms
                // append DateTools.weekdayLabel.
                if (!curDate.startsWith(DateTools.currentTimestamp(4))) {
                    format = "72";
                    weekday = DateTools.formatWithPattern(curDate, false, format);
                    item.put("date", String.format("%s %s", weekday, DateTools.weekdayLabel(curDate)));
                }

                // Fixed labels replace the formatted one when the day equals currentTimestamp(8),
                // or that value moved back one day.
                if (curDate.equals(DateTools.currentTimestamp(8))) {
                    weekday = "今日";
                    item.put("date", weekday);
                } else if (curDate.equals(DateTools.addDays(DateTools.currentTimestamp(8), -1))) {
                    weekday = "昨日";
                    item.put("date", weekday);
                }

                messageList.add(item);
                count++;
            }

            // 處理訊息
            if (user.getRole().equals("sch")) {
                obj.put("type", sendRole.equals("sch") ? 1 : 2);
            } else {
                obj.put("type", sendIdno.equals(user.getIdentity()) ? 1 : 2);
            }
            messageList.add(obj);
            count++;
        }

        // 處理已結案
        if (suggestJson.optString("status").equals("0")) {
            JSONObject obj = new JSONObject();
            obj.put("type", 3);
            obj.put("close_date", suggestJson.optString("close_date"));
            obj.put("close_pos_name", suggestJson.optString("close_pos_name"));
            obj.put("close_name", suggestJson.optString("close_name"));
            messageList.add(obj);

            msgLayout.setVisibility(View.GONE);
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) msgRecycle.getLayoutParams();
            p.removeRule(RelativeLayout.ABOVE);
            p.addRule(RelativeLayout.ALIGN_BOTTOM);
        } else {
            // The first poll for an open case starts here; parseNewMessages keeps the chain going.
            polling = true;
            handler.postDelayed(refreshTask, 5000);
        }

        // Scrolls to the unread marker if one was added, otherwise to the last row. For example, a
        // date row, three read messages and then an unread one from someone else give rows 0 to 5,
        // with the marker at index 4 as the target.
        int pos = showLine ? prepos : messageList.size() - 1;

        AppLog.debug(tag, "list = " + messageList);
        chatAdapter.notifyDataSetChanged();

        msgRecycle.scrollToPosition(pos);
        // Cleared last, which enables upward paging and polling.
        loading = false;
    }

    /**
     * Rebuilds qaTemplates from allTemplates, keeping the entries whose suggest_type_id equals
     * selectedTypeId, and hands the same list instance to templateAdapter.
     */
    private void filterTemplates() {
        qaTemplates.clear();

        for (int i = 0; i < allTemplates.size(); i++) {
            JSONObject obj = allTemplates.get(i);
            int id = obj.optInt("suggest_type_id");
            if (id == selectedTypeId) {
                qaTemplates.add(obj);
            }
        }

        templateAdapter.setItems(qaTemplates);
    }

    private void findViews() {
        listLayout = findViewById(R.id.listLayout);
        msgRecycle = findViewById(R.id.listRecycle);
        // Kept as a field because the scroll listener needs findFirstVisibleItemPosition and
        // parseOldMessages restores the position with it.
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        msgRecycle.setLayoutManager(layoutManager);
        msgRecycle.setAdapter(chatAdapter);

        // The QA selection panel, hidden until the "qa" action runs.
        qaListLayout = findViewById(R.id.qalistLayout);
        nextBtn = findViewById(R.id.nextBtn);
        qaRecycle = findViewById(R.id.qaRecycle);
        LinearLayoutManager lm = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        qaRecycle.setLayoutManager(lm);
        qaRecycle.setAdapter(qaAdapter);


        msgLayout = findViewById(R.id.msgLayout);
        actionLayout = findViewById(R.id.actionLayout);
        spanBtn = findViewById(R.id.spanBtn);

        fileBtn = findViewById(R.id.fileBtn);
        picBtn = findViewById(R.id.picBtn);
        templateBtn = findViewById(R.id.templateBtn);
        sendBtn = findViewById(R.id.sendBtn);
        msgEdit = findViewById(R.id.msgEdit);


    }

    /**
     * Wires the chat list, the input bar and the QA panel. Scrolling drives paging, and the
     * buttons send text, pick pictures or files, open templates or continue to the QA editor.
     */
    private void setListeners() {
        msgRecycle.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Tracked before the loading check, so atBottom stays current even while a load is
                // in flight.
                atBottom = !recyclerView.canScrollVertically(1);
                if (loading) {
                    return;
                }
                // A negative dy is an upward scroll. Paging starts only when row 0 is visible and
                // the server has not reported no_more "1"; loading is set first so that the
                // following scroll events do not send duplicate requests.
                if (dy < 0) {
                    if (noMore.equals("1")) {
                        return;
                    }
                    if (layoutManager.findFirstVisibleItemPosition() == 0) {
                        loading = true;
                        fetchOldMessages();
                    }
                }
            }
        });

        msgRecycle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Hides the keyboard on any touch of the list; returning false leaves scrolling
                // and row clicks to work as usual.
                InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                return false;
            }
        });

        spanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showActionLayout();
            }
        });

        msgEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSpanLayout();
            }
        });

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input is ignored.
                if (msgEdit.length() < 1) {
                    return;
                }
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("method", "insertMsg");
                    obj.put("suggest_list_id", suggestId);
                    // A user id that is not numeric makes parseInt throw; the catch then skips
                    // sending, and the typed text stays because it is cleared only after
                    // sendMessage.
                    obj.put("send_id", Integer.parseInt(user.getUserid()));
                    obj.put("send_idno", user.getIdentity());
                    obj.put("send_name", user.getName());
                    obj.put("send_role", user.getRole());

                    if (user.getRole().equals("sch")) {
                        obj.put("send_pos_id", user.getPosid());
                        obj.put("send_pos_name", user.getPosname());
                    } else if (user.getRole().equals("par")) {
                        obj.put("parlibno", parlibno);
                        StudentInfo student = StudentStore.getInstance(SuggestChatActivity.this).findByIdText(user.getParStdid());
                        if (student != null) {
                            obj.put("stdname", student.getName());
                        }
                    }

                    obj.put("content", msgEdit.getText().toString());
                    // content_type "0" marks plain text; uploads use "1" for pictures and "2" for
                    // files.
                    obj.put("content_type", "0");

                    sendMessage(obj);

                    msgEdit.setText("");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        picBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the dialog so the upload result later sends a picture message,
                // whichever source is chosen.
                mimeType = "image/*";
                new AlertDialog.Builder(SuggestChatActivity.this)
                        .setTitle("請選擇照片來源")
                        .setSingleChoiceItems(new String[]{"相機", "圖片庫"}, -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                switch (i) {
                                    case 0:
                                        cameraFile = imagePicker.captureImage();
                                        break;
                                    case 1:
                                        fileHelper.pickFile(mimeType);
                                        break;
                                }
                            }
                        })
                        .setNeutralButton("取消", null)
                        .show();
            }
        });

        fileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Files are picked with an application type, so the uploaded message gets
                // content_type "2".
                mimeType = "application/*";
                fileHelper.pickFile(mimeType);
            }
        });

        templateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refilters before showing, so the list matches the current type even if the
                // templates arrived after the last selection.
                filterTemplates();
                templateDialog.show();
            }
        });

        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 新增QA的方式
                openQaEditor();
            }
        });
    }

    /**
     * Handles a poll or post-send response. It appends each message to the end with its side and
     * raises maxMsgId; unlike the first load, it adds no date rows or unread marker.
     */
    private void parseNewMessages(JSONArray response, JSONObject extra) throws JSONException {
        // 建立人員對照表
        JSONArray personArray = extra.optJSONArray("personlist");
        if (personArray != null) {
            for (int i = 0; i < personArray.length(); i++) {
                JSONObject obj = personArray.getJSONObject(i);
                if (obj.optString("role").equals("std")) {
                    personMap.put(obj.optString("name"), obj);
                } else {
                    personMap.put(obj.optString("teaname"), obj);
                }
            }
        }

        for (int i = 0; i < response.length(); i++) {
            JSONObject obj = response.getJSONObject(i);
            int id = obj.optInt("id");

            if (maxMsgId < id) {
                maxMsgId = id;
            }

            String sendIdno = obj.optString("send_idno");
            String sendRole = obj.optString("send_role");

            if (user.getRole().equals("sch")) {
                obj.put("type", sendRole.equals("sch") ? 1 : 2);
            } else {
                obj.put("type", sendIdno.equals(user.getIdentity()) ? 1 : 2);
            }

            messageList.add(obj);
        }

        chatAdapter.notifyDataSetChanged();

        AppLog.debug(tag, "atBottom = " + atBottom);
        // Follows the new rows only when the user was already at the end, or has just sent a
        // message.
        if (atBottom) {
            msgRecycle.scrollToPosition(messageList.size() - 1);
        }

        loading = false;

        // Re-arms the poll, replacing any pending one. This chain keeps polling alive; it is
        // started by the first load on an open case and restarted on resume.
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, 5000);
    }

    /**
     * Handles an older page. It builds the rows of the page, with their own date rows, in tmpList,
     * puts them in front of the current list and keeps the viewport on the rows that were already
     * shown.
     */
    private void parseOldMessages(JSONArray response, JSONObject extra) throws JSONException {
        // 建立人員對照表
        JSONArray personArray = extra.optJSONArray("personlist");
        if (personArray != null) {
            for (int i = 0; i < personArray.length(); i++) {
                JSONObject obj = personArray.getJSONObject(i);
                if (obj.optString("role").equals("std")) {
                    personMap.put(obj.optString("name"), obj);
                } else {
                    personMap.put(obj.optString("teaname"), obj);
                }
            }
        }

        // A missing key gives "", which allows further paging; only "1" stops it.
        noMore = extra.optString("no_more");
        // Older rows are built separately, so they can be prepended in a single step.
        ArrayList<JSONObject> tmpList = new ArrayList<>();

        String tmpDate = "";
        for (int i = 0; i < response.length(); i++) {
            JSONObject obj = response.getJSONObject(i);
            int id = obj.optInt("id");

            if (minMsgId > id) {
                minMsgId = id;
            }

            String date = obj.optString("date");
            String sendIdno = obj.optString("send_idno");
            String sendRole = obj.optString("send_role");
            String readers = obj.optString("read");

            // 處理日期分隔線
            if (!tmpDate.equals(date.substring(0, 8))) {
                tmpDate = date.substring(0, 8);

                JSONObject item = new JSONObject();
                item.put("type", 0);
                item.put("datevalue", tmpDate);
                String result = "";
                String format = "33";
                String weekday = DateTools.formatWithPattern(tmpDate, false, format);
                result = String.format("%s %s", weekday, DateTools.weekdayLabel(tmpDate));

                if (!tmpDate.startsWith(DateTools.currentTimestamp(4))) {
                    format = "72";
                    weekday = DateTools.formatWithPattern(tmpDate, false, format);
                    result = String.format("%s %s", weekday, DateTools.weekdayLabel(tmpDate));
                }

                item.put("date", result);

                if (tmpDate.equals(DateTools.currentTimestamp(8))) {
                    weekday = "今日";
                    item.put("date", weekday);
                } else if (tmpDate.equals(DateTools.addDays(DateTools.currentTimestamp(8), -1))) {
                    weekday = "昨日";
                    item.put("date", weekday);
                }


                tmpList.add(item);
            }

            // 處理訊息
            if (user.getRole().equals("sch")) {
                obj.put("type", sendRole.equals("sch") ? 1 : 2);
            } else {
                obj.put("type", sendIdno.equals(user.getIdentity()) ? 1 : 2);
            }
            tmpList.add(obj);
        }

        // Number of rows being prepended, date rows included; it is the scroll target later.
        int tmpCount = tmpList.size();
        AppLog.debug(tag, "tmpcount = " + tmpCount);
        AppLog.debug(tag, "tmpdate = " + tmpDate);
        // 判斷是否要移除第一個分隔線物件 是否有包含的相同的分隔線物件以移除第一個物件
        boolean needRemoveFirstObj = false;
        for (int i = 0; i < messageList.size(); i++) {
            JSONObject obj = messageList.get(i);
            if (obj.getInt("type") == 0) {
                // 是日期分隔線物件
                String date = obj.optString("datevalue");
                AppLog.debug(tag, "date = " + date);
                if (tmpDate.equals(date)) {
                    // 是相同的分隔線物件
                    needRemoveFirstObj = true;
                    break;
                }
            }
        }
        AppLog.debug(tag, "needRemoveFirstObj = " + needRemoveFirstObj);

        if (needRemoveFirstObj) {
            // Only row 0 is removed, on the expectation that the current list starts with that
            // day's date row; the search above matches a date row anywhere in the list.
            messageList.remove(0); // 移除第一個分隔線物件(避免重複)
        }


        // 將舊資料塞入 以建立新總體資料
        tmpList.addAll(messageList);
        // Replaces the field with the combined list, which the adapter picks up through the field.
        messageList = tmpList;


        AppLog.debug(tag, "list = " + messageList);
        chatAdapter.notifyDataSetChanged();
        // Position tmpCount is the first row that was already shown before this page, held 20
        // pixels from the top. For example, a page of one date row and four messages lands at
        // position 5.
        layoutManager.scrollToPositionWithOffset(tmpCount, 20);

        loading = false;
    }

    /**
     * Replaces all templates with the getQA rows and reapplies the current type filter.
     */
    private void parseQaList(JSONArray response, JSONObject extra) throws JSONException {
        allTemplates.clear();

        for (int i = 0; i < response.length(); i++) {
            JSONObject obj = response.getJSONObject(i);
            allTemplates.add(obj);
        }

        filterTemplates();
    }

    /**
     * Refills the type tags and selects the first one, setting selectedTypeId from it. An empty
     * response leaves no tags and keeps the previous selectedTypeId.
     */
    private void parseSuggestTypes(JSONArray response, JSONObject extra) throws JSONException {
        templateList.clear();

        for (int i = 0; i < response.length(); i++) {
            JSONObject obj = response.getJSONObject(i);
            if (i == 0) {
                obj.put("selected", true);
                selectedTypeId = obj.optInt("id");
            }
            templateList.add(obj);
        }
        // The templates are not refiltered here; filterTemplates runs again when a tag is tapped
        // or the template button is pressed.
        templateFlow.onChanged();
    }

    /**
     * Adds the toolbar fragment, or replaces it when one is already in the container.
     * commitAllowingStateLoss lets the commit go through even after the state is saved.
     */
    private void showTopFragment(String title, int rightIcon) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment topFrag = manager.findFragmentById(R.id.modeltopLayout);

        ToolbarFragment fg = ToolbarFragment.newInstance(title, rightIcon);
        if (topFrag == null) {
            transaction.add(R.id.modeltopLayout, fg);
            transaction.commitAllowingStateLoss();
        } else {
            transaction.replace(R.id.modeltopLayout, fg);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * In SuggestListActivity's special mode the input bar is hidden, as for a closed case, before
     * both dialogs are built.
     */
    private void initDialogs() {
        if (SuggestListActivity.isSpecialMode) {
            msgLayout.setVisibility(View.GONE);
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) msgRecycle.getLayoutParams();
            p.removeRule(RelativeLayout.ABOVE);
            p.addRule(RelativeLayout.ALIGN_BOTTOM);
        }
        initTemplateDialog();
        initActionDialog();
    }

    /**
     * Back press or cancel: leaves the QA panel if it is open, otherwise closes the screen.
     */
    @Override
    public void onCancel() {
        if (qaListLayout.getVisibility() == View.VISIBLE) {
            qaListLayout.setVisibility(View.GONE);
            listLayout.setVisibility(View.VISIBLE);
        } else {
            finish();
        }
    }

    /**
     * Routes a tapped item by type. "QA" puts the template's "answer" into the text field,
     * replacing what was typed. "dialog" runs the action at that position in actionList. Any other
     * type is ignored.
     */
    @Override
    public void onItemAction(int index, String type) {
        AppLog.debug(tag, "index = " + index);
        AppLog.debug(tag, "type = " + type);
        switch (type) {
            case "QA":
                JSONObject qa = qaTemplates.get(index);
                AppLog.debug(tag, "qa = " + qa);
                String content = qa.optString("answer");
                msgEdit.setText(content);
                templateDialog.dismiss();
                break;
            case "dialog":
                JSONObject action = actionList.get(index);
                AppLog.debug(tag, "action = " + action);
                String actionType = action.optString("type");
                handleAction(actionType);
                actionDialog.dismiss();
                break;
        }
    }

    @Override
    public void onConfirm() {

    }

    /**
     * Asks for the parent's parlibno for the linked student; a non-numeric student id makes
     * parseInt throw, and parlibno stays "1".
     */
    protected void fetchParlibno() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("method", "getParlibno");
            obj.put("idno", user.getIdentity());
            obj.put("stdid", Integer.parseInt(user.getParStdid()));

            new SuggestApi(this).selectSuggest("getParlibno", session.getTargetUrlBase(), obj, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads all QA templates; the response reaches onSuccess as "getQA".
     */
    protected void fetchQaList() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("method", "getQA");
            new SuggestApi(this).selectSuggestSetting("getQA", session.getTargetUrlBase(), obj, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Initial load of the whole thread; onSuccess receives it as "getSuggest" and passes it to
     * parseMessages.
     */
    protected void fetchMessages() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("method", "getMsg");
            obj.put("suggest_list_id", suggestId);

            new SuggestApi(this).getSuggest(session.getTargetUrlBase(), obj, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Type "1" with the highest known id asks for the newer messages; before any message has
     * loaded, the id sent is 0.
     */
    protected void fetchNewMessages() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("method", "getMsg");
            obj.put("suggest_list_id", suggestId);
            obj.put("type", "1");
            obj.put("id", maxMsgId);
            new SuggestApi(this).selectSuggest("getSuggestNew", session.getTargetUrlBase(), obj, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Type "0" with the lowest known id asks for the older page; the scroll listener only calls
     * this after the first load, when minMsgId holds a real id.
     */
    protected void fetchOldMessages() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("method", "getMsg");
            obj.put("suggest_list_id", suggestId);
            obj.put("type", "0");
            obj.put("id", minMsgId);
            new SuggestApi(this).selectSuggest("getSuggestOld", session.getTargetUrlBase(), obj, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void fetchSuggestTypes() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("method", "getSuggestType");
            new SuggestApi(this).selectSuggestSetting("getSuggestType", session.getTargetUrlBase(), obj, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels the pending poll; the insertSuggest response calls fetchNewMessages, whose parse
     * re-arms it. Setting atBottom makes that fetch scroll to the new message.
     */
    protected void sendMessage(JSONObject message) {
        new SuggestApi(this).insertSuggest(session.getTargetUrlBase(), message, session.getAccessToken());
        atBottom = true;
        handler.removeCallbacks(refreshTask);
    }

    /**
     * The method name is passed as the first argument, and onSuccess has a case named after each
     * method sent this way: readSuggest, changeNotiStatus and closeSuggest.
     */
    protected void sendRequest(JSONObject obj) {
        new SuggestApi(this).updateSuggest(obj.optString("method"), session.getTargetUrlBase(), obj, session.getAccessToken());
    }


    /**
     * Uploads the file into the "suggest" folder when the network is up, otherwise shows a toast.
     * onSuccess's "uploadData" case turns the returned path into a message.
     */
    protected void uploadFile(String path) {
        if (session.isNetworkAvailable(this)) {
            JSONObject paramUpload = new JSONObject();

            try {
                paramUpload.put("db", "false");
                paramUpload.put("file", "true");
                paramUpload.put("overwrite", "false");
                paramUpload.put("folder_name", "suggest");
                paramUpload.put("scope", "public");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            UploadService uploader = new UploadService(this);
            uploader.uploadData(session.getTargetUrlBase(), paramUpload, session.getAccessToken(), path);
        } else {
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Opens the action menu built in initActionDialog.
     */
    @Override
    public void onReset2() {
        actionDialog.show();
    }

    @Override
    public void onDownloadComplete(JSONObject request, String path) {
        // Runs on the UI thread, because it shows a toast and opens the file.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SuggestChatActivity.this, "下載完成", Toast.LENGTH_LONG).show();
                AppLog.debug(tag, "path = " + path);
                // On Android Q and later the path is parsed as a URI string; on older versions it
                // is turned into a File first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Uri uri = Uri.parse(path);
                    FilePicker.openUri(SuggestChatActivity.this, uri);
                } else {
                    try {
                        File file = FilePicker.toFile(path);
                        FilePicker.openFile(SuggestChatActivity.this, file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onFailure(JSONObject response, String apiName) {
        try {
            // Shows the server message, or a generic error when it has none, keeping only the text
            // after the first colon. For example, "code:text" becomes "text"; with no colon,
            // indexOf gives -1, so the whole message is kept.
            String reason = response.has("message") ? response.getString("message") : getString(R.string.unkoown_error);
            reason = reason.substring(reason.indexOf(":") + 1);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(reason)
                    .setPositiveButton(R.string.confirm, null)
                    .show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Canceled results are ignored. Request code 9973 goes to fileHelper, and only the first
        // selected file is uploaded; 9981 uploads the camera file after fixOrientation.
        if (resultCode == RESULT_OK) {
            try {
                if (requestCode == 9973) {
                    fileHelper.handleResult(requestCode, resultCode, data);
                    File[] files = fileHelper.getSelectedFiles();
                    if (files == null) {
                        return;
                    }
                    uploadFile(files[0].getAbsolutePath());
                } else if (requestCode == 9981) {
                    if (cameraFile != null) {
                        imagePicker.fixOrientation(cameraFile);
                        uploadFile(cameraFile.getAbsolutePath());
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session must be set before initViews, because every fetch reads its URL base and
        // token.
        session = SchoolApp.getInstance();
        session.registerActivity(this);
        setContentView(R.layout.models_suggest_chat);

        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A first back press, with no repeat, is routed to onCancel and consumed, so it can leave
        // the QA panel instead of closing the screen.
        if ((keyCode == KeyEvent.KEYCODE_BACK) &&
                (event.getRepeatCount() == 0)) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops polling while in the background. onResume re-arms the poll.
        handler.removeCallbacks(refreshTask);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only open cases poll. The removeCallbacks call keeps a single pending poll.
        if (polling) {
            handler.removeCallbacks(refreshTask);
            handler.postDelayed(refreshTask, 5000);
        }
    }

    /**
     * Receives every API response and dispatches on apiName; a JSONException from a parse method
     * is thrown on to the caller.
     */
    @Override
    public void onSuccess(JSONArray response, String apiName, JSONObject extra) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " para = " + response);
        AppLog.debug(tag, "ApiName = " + apiName + " extra = " + extra);

        switch (apiName) {
            case "getSuggest":
                parseMessages(response, extra);
                break;
            case "getSuggestNew":
                parseNewMessages(response, extra);

                break;
            case "getSuggestOld":
                // 處理舊訊息資料(向上分頁)
                parseOldMessages(response, extra);
                break;

            case "closeSuggest":
                // The banner uses the close fields from suggestJson, which this response does not
                // update, so they hold whatever the intent carried.
                JSONObject obj = new JSONObject();
                obj.put("type", 3);
                obj.put("close_date", suggestJson.optString("close_date"));
                obj.put("close_pos_name", suggestJson.optString("close_pos_name"));
                obj.put("close_name", suggestJson.optString("close_name"));
                messageList.add(obj);

                msgLayout.setVisibility(View.GONE);
                RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) msgRecycle.getLayoutParams();
                p.removeRule(RelativeLayout.ABOVE);
                p.addRule(RelativeLayout.ALIGN_BOTTOM);

                // Stops the poll and clears polling, so onResume does not restart it.
                handler.removeCallbacks(refreshTask);
                polling = false;

                chatAdapter.notifyDataSetChanged();

                msgRecycle.scrollToPosition(messageList.size() - 1);

                new AlertDialog.Builder(this)
                        .setTitle(R.string.notice)
                        .setMessage("已結案")
                        .setPositiveButton(R.string.confirm, null)
                        .show();
                break;

            case "changeNotiStatus":
                // A "1" confirms the notice to the user; a "0" reset only sets RESULT_OK for the
                // caller.
                if (notiStatus.equals("1")) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.notice)
                            .setMessage("已通知園長")
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                } else {
                    setResult(RESULT_OK);
                }
                break;

            case "getQA":
                parseQaList(response, extra);
                break;

            case "readSuggest":
                setResult(RESULT_OK);
                break;

            case "insertSuggest":
                // Pulls the new message, together with anything else posted since maxMsgId.
                fetchNewMessages();
                break;

            case "getSuggestType":
                parseSuggestTypes(response, extra);
                break;

            case "getParlibno":
                if (response.length() > 0) {
                    // Only the first row is used; an empty response keeps the default "1".
                    parlibno = response.getJSONObject(0).optString("parlibno");
                }
                break;

            case "uploadData":
                try {
                    if (response.length() > 0) {
                        JSONObject o = response.getJSONObject(0);

                        if (!o.isNull("file_list")) {
                            JSONArray list = o.getJSONArray("file_list");

                            if (list.length() > 0) {
                                JSONObject tmp = list.getJSONObject(0);

                                if (!tmp.isNull("filefullpath")) {
                                    String path = tmp.getString("filefullpath");
                                    // Keeps the path from "/central" onward, for example
                                    // ".../x/central/suggest/a.jpg" becomes
                                    // "/central/suggest/a.jpg"; ChatAdapter later prefixes the URL
                                    // base. Without "/central", substring throws, and the catch
                                    // drops the message.
                                    path = path.substring(path.indexOf("/central"));

                                    JSONObject message = new JSONObject();
                                    message.put("method", "insertMsg");
                                    message.put("suggest_list_id", suggestId);
                                    message.put("send_id", Integer.parseInt(user.getUserid()));
                                    message.put("send_idno", user.getIdentity());
                                    message.put("send_name", user.getName());
                                    message.put("send_role", user.getRole());

                                    if (user.getRole().equals("sch")) {
                                        message.put("send_pos_id", user.getPosid());
                                        message.put("send_pos_name", user.getPosname());
                                    } else if (user.getRole().equals("par")) {
                                        message.put("parlibno", parlibno);
                                        StudentInfo student = StudentStore.getInstance(SuggestChatActivity.this).findByIdText(user.getParStdid());
                                        if (student != null) {
                                            message.put("stdname", student.getName());
                                        }
                                    }

                                    message.put("content", path);
                                    // mimeType comes from the last button pressed: "1" for
                                    // pictures, "2" for other files.
                                    message.put("content_type", mimeType.startsWith("image") ? "1" : "2");

                                    sendMessage(message);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Renders messageList, choosing the layout from each row's "type" field; it reads the outer
     * fields messageList, user, session and suggestJson directly.
     */
    class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final Context context;
        private final LayoutInflater inflater;
        private String dateFormat = "";
        private String timeFormat = "";

        public ChatAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;

            dateFormat = DateTools.currentTimestamp(8);
            timeFormat = DateTools.currentTimestamp(14);
        }

        @Override
        public int getItemCount() {
            return messageList.size();
        }

        @Override
        public int getItemViewType(int position) {
            JSONObject obj = messageList.get(position);
            // Rows added by this class always carry "type"; a row without it would get 0 and the
            // date layout.
            return obj.optInt("type");
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            if (viewType == 0) {
                // 日期標頭線
                View view = inflater.inflate(R.layout.models_suggest_chat_date_item, parent, false);
                holder = new DateViewHolder(view);
            } else if (viewType == 1) {
                // mine
                View view = inflater.inflate(R.layout.models_suggest_chat_mine_item, parent, false);
                holder = new MessageViewHolder(view);
            } else if (viewType == 2) {
                // there
                View view = inflater.inflate(R.layout.models_suggest_chat_there_item, parent, false);
                holder = new MessageViewHolder(view);
            } else if (viewType == 4) {
                // 未讀提示
                View view = inflater.inflate(R.layout.models_suggest_chat_read_item, parent, false);
                holder = new DateViewHolder(view);
            } else {
                // 案件結束
                View view = inflater.inflate(R.layout.models_suggest_chat_end_item, parent, false);
                holder = new DateViewHolder(view);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int itemType = getItemViewType(position);
            JSONObject obj = messageList.get(position);

            if (itemType == 0) {
                DateViewHolder dh = (DateViewHolder) holder;
                String date = obj.optString("date");

                dh.dateText.setText(date);
            } else if (itemType == 1) {
                MessageViewHolder mh = (MessageViewHolder) holder;
                String sendIdno = obj.optString("send_idno");
                String contentType = obj.optString("content_type");
                // On the school side, own-side rows from other staff show the sender's position
                // and name; the user's own rows, and all own-side rows for other roles, show no
                // name.
                if (user.getRole().equals("sch")) {
                    if (user.getIdentity().equals(sendIdno)) {
                        mh.nameText.setVisibility(View.GONE);
                    } else {
                        mh.nameText.setVisibility(View.VISIBLE);
                        String name = String.format("%s %s", obj.optString("send_pos_name"), obj.optString("send_name"));
                        mh.nameText.setText(name);
                    }
                } else {
                    mh.nameText.setVisibility(View.GONE);
                }

                String content = obj.optString("content");
                String time = DateTools.formatWithPattern(obj.optString("date"), false, "4");

                // Content type "1" loads the picture from the URL base plus the stored path; "2"
                // shows the file name after the last slash; anything else is shown as text.
                // Visibility is reset in every branch, because holders are recycled between
                // content types.
                if (contentType.equals("1")) {
                    mh.contentText.setVisibility(View.GONE);
                    mh.pic.setVisibility(View.VISIBLE);
                    mh.fileLayout.setVisibility(View.GONE);
                    Glide.with(SuggestChatActivity.this)
                            .load(session.getTargetUrlBase().concat(content))
                            .error(R.drawable.icon_camera_white)
                            .into(mh.pic);
                } else if (contentType.equals("2")) {
                    mh.contentText.setVisibility(View.GONE);
                    mh.pic.setVisibility(View.GONE);
                    mh.fileLayout.setVisibility(View.VISIBLE);

                    String fileName = content.substring(content.lastIndexOf("/") + 1);
                    mh.fileText.setText(fileName);

                } else {
                    mh.contentText.setText(content);
                    mh.contentText.setVisibility(View.VISIBLE);
                    mh.pic.setVisibility(View.GONE);
                    mh.fileLayout.setVisibility(View.GONE);
                }

                mh.timeText.setText(time);

            } else if (itemType == 2) {
                MessageViewHolder mh = (MessageViewHolder) holder;

                // School accounts see the parent as the sender: the student name followed by a
                // relation chosen by parlibno "1", "2" or any other value, with the student's
                // photo.
                if (user.getRole().equals("sch")) {
                    String stdname = obj.optString("stdname");
                    String name = String.format("%s %s的", "", stdname);

                    String parlibno = obj.optString("parlibno");
                    switch (parlibno) {
                        case "1":
                            name = name.concat("爸爸");
                            break;
                        case "2":
                            name = name.concat("媽媽");
                            break;
                        default:
                            name = name.concat("家長");
                            break;
                    }

                    // Looks up the photo by student name. A name missing from personlist makes
                    // personObj null, and id 0 is used.
                    JSONObject personObj = personMap.get(stdname);
                    int id = personObj != null ? personObj.optInt("id") : 0;
                    String schno = suggestJson.optString("schno");

                    PersonalPhotoLoader.showStudentPhoto(mh.picView, schno, id);
                    mh.nameText.setText(name);

                } else {
                    // Other accounts see the school sender's position and name, and the staff
                    // photo found in personMap.
                    String posname = obj.optString("send_pos_name");
                    String usrname = obj.optString("send_name");
                    String name = String.format("%s %s", posname, usrname);

                    // Same lookup by sender name for staff. A sender not in personlist gets an
                    // empty picture path.
                    JSONObject personObj = personMap.get(usrname);
                    String picture = personObj != null ? personObj.optString("teapic") : "";
                    String picPath = session.getTargetUrlBase().concat(picture);

                    mh.nameText.setText(name);
                    Glide.with(SuggestChatActivity.this)
                            .load(picPath)
                            .error(R.drawable.icon_account_default)
                            .into(mh.picView);
                }

                String content = obj.optString("content");
                String date = obj.optString("date");
                String contentType = obj.optString("content_type");
                String time = DateTools.formatWithPattern(date, false, "4");

                if (contentType.equals("1")) {
                    mh.picLayout.setVisibility(View.VISIBLE);
                    mh.contentLayout.setVisibility(View.GONE);
                    mh.fileLayout.setVisibility(View.GONE);
                    Glide.with(SuggestChatActivity.this)
                            .load(session.getTargetUrlBase().concat(content))
                            .error(R.drawable.icon_camera_white)
                            .into(mh.pic);
                } else if (contentType.equals("2")) {
                    mh.contentLayout.setVisibility(View.VISIBLE);
                    mh.contentText.setVisibility(View.GONE);
                    mh.picLayout.setVisibility(View.GONE);
                    mh.fileLayout.setVisibility(View.VISIBLE);
                    String fileName = content.substring(content.lastIndexOf("/") + 1);
                    mh.fileText.setText(fileName);
                } else {
                    mh.contentText.setText(content);
                    mh.picLayout.setVisibility(View.GONE);
                    mh.fileLayout.setVisibility(View.GONE);
                    mh.contentLayout.setVisibility(View.VISIBLE);
                    mh.contentText.setVisibility(View.VISIBLE);
                }

                mh.timeText.setText(time);
                mh.timeText2.setText(time);

                // Set again on every bind. Only school accounts react, opening the student info
                // screen with the whole case JSON.
                mh.picView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (user.getRole().equals("sch")) {
                            if (session.isRapidClick()) {
                                return;
                            }

                            Intent intent = new Intent(context, SuggestStdInfoActivity.class);
                            intent.putExtra("data", suggestJson.toString());
                            startActivity(intent);
                        }
                    }
                });
            } else if (itemType == 4) {

            } else {
                DateViewHolder dh = (DateViewHolder) holder;
                String closeDate = obj.optString("close_date");
                // The close date is formatted with pattern "81" and combined with the position and
                // name into one banner line.
                closeDate = DateTools.formatWithPattern(closeDate, false, "81");

                String closeName = obj.optString("close_name");
                String closePos = obj.optString("close_pos_name");

                String result = String.format("已於 %s 由%s%s結案", closeDate, closePos, closeName);
                dh.dateText.setText(result);
            }
        }

        /**
         * Shared by the own-side and other-side layouts. The bind code for own-side rows touches
         * only nameText, timeText, contentText, pic, fileLayout and fileText.
         */
        class MessageViewHolder extends RecyclerView.ViewHolder {
            AlleTextView nameText, timeText, contentText, timeText2, fileText;
            ImageView pic;
            RoundedImageView picView;
            LinearLayout contentLayout, picLayout, fileLayout;

            MessageViewHolder(View v) {
                super(v);
                nameText = v.findViewById(R.id.nameText);
                timeText = v.findViewById(R.id.timeText);
                picView = v.findViewById(R.id.picView);

                contentText = v.findViewById(R.id.contentText);
                pic = v.findViewById(R.id.pic);
                picLayout = v.findViewById(R.id.picLayout);
                contentLayout = v.findViewById(R.id.contentLayout);

                timeText2 = v.findViewById(R.id.timeText2);
                fileLayout = v.findViewById(R.id.fileLayout);
                fileText = v.findViewById(R.id.fileText);

                pic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // getAdapterPosition is negative while the row is being re-laid out, so
                        // taps then are ignored.
                        if (getAdapterPosition() < 0) {
                            return;
                        }
                        JSONObject obj = messageList.get(getAdapterPosition());
                        String contentType = obj.optString("content_type");

                        // The content type is checked again on tap, because the holder may now
                        // show a text or file row.
                        if (!contentType.equals("1")) {
                            return;
                        }

                        String content = obj.optString("content");
                        FullScreenPicDialog dialog = new FullScreenPicDialog(SuggestChatActivity.this, session.getTargetUrlBase().concat(content));
                        dialog.show();
                    }
                });

                fileLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (getAdapterPosition() < 0) {
                            return;
                        }
                        JSONObject obj = messageList.get(getAdapterPosition());
                        String contentType = obj.optString("content_type");

                        if (!contentType.equals("2")) {
                            return;
                        }
                        // Downloads with the file name after the last slash; completion returns
                        // through onDownloadComplete, which opens the file.
                        String content = SchoolApp.getInstance().getTargetUrlBase().concat(obj.optString("content"));
                        String filename = content.substring(content.lastIndexOf("/") + 1);
                        FileDownloader.download(SuggestChatActivity.this, content, filename);
                    }
                });
            }
        }

        /**
         * Used for date rows, the unread marker and the closed banner; the unread marker binds
         * nothing.
         */
        class DateViewHolder extends RecyclerView.ViewHolder {
            AlleTextView dateText;

            DateViewHolder(View v) {
                super(v);
                dateText = v.findViewById(R.id.dateText);
            }
        }
    }


    /**
     * Lists qaList rows, each with its text and two toggles that mark it as question or answer
     * text for openQaEditor.
     */
    class QaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final Context context;
        private final LayoutInflater inflater;
        private String dateFormat = "";
        private String timeFormat = "";

        public QaAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;

            dateFormat = DateTools.currentTimestamp(8);
            timeFormat = DateTools.currentTimestamp(14);
        }

        @Override
        public int getItemCount() {
            return qaList.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;

            View view = inflater.inflate(R.layout.models_suggest_chat_qa_item, parent, false);
            holder = new QaViewHolder(view);

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int itemType = getItemViewType(position);
            JSONObject obj = qaList.get(position);

            QaViewHolder qh = (QaViewHolder) holder;

            boolean qCheck = obj.optBoolean("q_check");
            boolean aCheck = obj.optBoolean("a_check");
            String content = obj.optString("content");

            // Other-side rows (type 2) and own rows get different backgrounds, so the two sides of
            // the chat stay apart.
            if (obj.optInt("type") == 2) {
                qh.contentText.setBackgroundResource(R.drawable.pub_bg_white8);
            } else {
                qh.contentText.setBackgroundResource(R.drawable.pub_bg_blue7);
            }
            qh.contentText.setText(content);

            // The selected state and white text mark an active toggle; the inactive one uses the
            // other color.
            qh.qBtn.setSelected(qCheck);
            qh.aBtn.setSelected(aCheck);

            if (qCheck) {
                qh.qBtn.setTextColor(Color.WHITE);
            } else {
                qh.qBtn.setTextColor(Color.parseColor("#341b4d"));
            }

            if (aCheck) {
                qh.aBtn.setTextColor(Color.WHITE);
            } else {
                qh.aBtn.setTextColor(Color.parseColor("#341b4d"));
            }
        }

        class QaViewHolder extends RecyclerView.ViewHolder {
            AlleTextView contentText;
            AlleTextView qBtn;
            AlleTextView aBtn;

            QaViewHolder(View v) {
                super(v);
                qBtn = v.findViewById(R.id.qBtn);
                aBtn = v.findViewById(R.id.aBtn);
                contentText = v.findViewById(R.id.contentText);

                // Flips q_check on the row's shared message object and redraws only that row; a
                // row can be marked as question and answer together.
                qBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (getAdapterPosition() < 0) {
                            return;
                        }

                        JSONObject obj = qaList.get(getAdapterPosition());
                        boolean check = !obj.optBoolean("q_check");
                        try {
                            obj.put("q_check", check);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        notifyItemChanged(getAdapterPosition());
                    }
                });

                // Same toggle for a_check, independent of q_check.
                aBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (getAdapterPosition() < 0) {
                            return;
                        }

                        JSONObject obj = qaList.get(getAdapterPosition());
                        boolean check = !obj.optBoolean("a_check");
                        try {
                            obj.put("a_check", check);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        notifyItemChanged(getAdapterPosition());
                    }
                });
            }
        }

    }
}
