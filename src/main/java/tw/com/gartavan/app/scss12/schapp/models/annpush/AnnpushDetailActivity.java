/*
 * Shows one announcement push record in one of four modes (received, sent, club-sent or awaiting
 * approval) and lets the user sign it, resend it, take it down, approve or reject it, or open its
 * files, links and photos. On start it reads the intent extras and draws any JSON passed in. It
 * also asks the server for the record through HomeBookApi. Every server answer comes back through
 * onSuccess or onFailure keyed by an API name, and the "getHomeBook" answer replaces the shared
 * detail object and redraws the screen. Each redraw requests the sign list, whose answer can mark
 * the record read, so the calls chain rather than run in a fixed sequence. The detail object is
 * shared by the renderers, the row delete handlers, the tag filter that feeds RecipientAdapter,
 * and the edit and statistics screens that receive it as a string.
 */
package tw.com.gartavan.app.scss12.schapp.models.annpush;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import app.api.HomeBookApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.TagSelectListener;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.TeacherCache;
import app.model.AccountData;
import app.util.DateTools;

import files.DownloadCallback;
import files.FileDownloader;
import files.FilePicker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.FullScreenPicDialog;

/**
 * 公告推播详情页面（显示已读、签收状态）。
 */
public class AnnpushDetailActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, TagSelectListener, DownloadCallback {

    /**
     * The simple class name, used as the log tag: the text after the last dot, so
     * "a.b.AnnpushDetailActivity" gives "AnnpushDetailActivity"; with no dot, lastIndexOf gives -1
     * and the whole name is kept.
     */
    private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    /**
     * Set in onCreate before initialize runs; supplies the base URL, access token, rapid-click
     * check and screen width used by the requests and renderers.
     */
    private SchoolApp session;
    private AccountData accountData;
    private LayoutInflater inflater;

    private AlleTextView titleText, contentText, timeText, revText;
    private LinearLayout readBtn, statBtn, sendBtn, delBtn;
    private LinearLayout fileLayout, picLayout, urlLayout, controllerLayout, rejectBtn, approveBtn;
    private ScrollView scrollView;
    /**
     * The record being shown: first parsed from the "data" extra, then replaced by each non-empty
     * "getHomeBook" answer, and edited in place by the link and photo delete handlers.
     */
    private JSONObject detail;

    /**
     * Shown while a request runs (initial load, resend, delete, approve) and dismissed in
     * onSuccess for those answers or in onFailure.
     */
    private ProgressDialog progressDialog;

    /**
     * Server id of the record; sent as "id" or "hmbook_id" in every request, so it must be known
     * before loadDetail runs.
     */
    private int recordId;

    /**
     * Whole response of the last "getHomeBook" call, handed to the app profile in onConfirm before
     * the edit screen opens.
     */
    private JSONObject lastResponse;

    /**
     * Which list opened this screen; the default "recv" selects the receiver layout and the 30-day
     * and status check in renderDetail.
     */
    private String type = "recv";
    /**
     * Stays "3" unless checkRoleCode finds a head or specialist account and sets "4", which lets
     * send lists get toolbar type 12 even when the user is not the sender.
     */
    private String roleCode = "3";

    /**
     * Rows shown by RecipientAdapter; onTagSelected replaces this list on each tag change, and the
     * adapter reads the field directly.
     */
    private ArrayList<JSONObject> recipients = new ArrayList<>();
    private RecipientAdapter adapter;
    private String status = "1";
    /**
     * Club records carry "02" here (per the comments below), which hides the resend button and
     * keeps the send-list toolbar at type 4.
     */
    private String msgLib = "";

    /**
     * Fills type, recordId and detail from the launching intent; unparsable "data" is logged and
     * leaves detail null, so only the server answer can draw the screen.
     */
    private void readIntentExtras() {
        String data;
        // A missing "type" extra falls back to the received-list mode.
        type = getIntent().getStringExtra("type") == null ? "recv" : getIntent().getStringExtra("type");
        recordId = getIntent().getIntExtra("id", 0);
        data = getIntent().getStringExtra("data");
        if (data != null) {
            try {
                detail = new JSONObject(data);
                // The "id" extra wins; only when it is absent or 0 is the JSON "id" used, and
                // optInt yields 0 if that is missing too.
                if (recordId == 0) {
                    recordId = detail.optInt("id");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Order matters: the account and inflater must exist before any rendering, the extras give
     * recordId before loadDetail sends it, roleCode must be set before renderDetail picks a
     * toolbar, and views must be found before listeners are bound or text is set.
     */
    private void initialize() {
        accountData = AccountRepository.getInstance(this)
                .getAccount();
        inflater = LayoutInflater.from(this);
        adapter = new RecipientAdapter(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        // The dialog stays up until the "getHomeBook" answer or a failure dismisses it.
        progressDialog.show();
        readIntentExtras();
        checkRoleCode();
        findViews();
        bindListeners();
        // The request is asynchronous, so the intent copy is drawn at once when present and is
        // drawn again when the server answer arrives.
        loadDetail();
        if (detail != null) {
            renderDetail();
        }
    }

    private void findViews() {
        titleText = (AlleTextView) findViewById(R.id.titleText);
        contentText = (AlleTextView) findViewById(R.id.contentText);
        timeText = (AlleTextView) findViewById(R.id.timeText);
        revText = (AlleTextView) findViewById(R.id.revText);
        readBtn = (LinearLayout) findViewById(R.id.readBtn);
        statBtn = (LinearLayout) findViewById(R.id.statBtn);
        sendBtn = (LinearLayout) findViewById(R.id.sendBtn);
        delBtn = (LinearLayout) findViewById(R.id.delBtn);
        fileLayout = (LinearLayout) findViewById(R.id.fileLayout);
        picLayout = (LinearLayout) findViewById(R.id.picLayout);
        urlLayout = (LinearLayout) findViewById(R.id.urlLayout);
        controllerLayout = (LinearLayout) findViewById(R.id.controllerLayout);
        rejectBtn = (LinearLayout) findViewById(R.id.rejectBtn);
        approveBtn = (LinearLayout) findViewById(R.id.approveBtn);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
    }

    /**
     * Wires the action buttons; each one either starts a request directly or asks for confirmation
     * first.
     */
    private void bindListeners() {
        readBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeated fast taps are dropped so the sign request is not sent twice.
                if (session.isRapidClick()) {
                    return;
                }
                markAsSigned();
            }
        });
        statBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AnnpushDetailActivity.this, AnnpushStatMainActivity.class);
                // Passes the current detail as a JSON string; detail must be set by the time this
                // button is tapped.
                intent.putExtra("data", detail.toString());
                startActivity(intent);
            }
        });
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(AnnpushDetailActivity.this).setTitle(R.string.notice)
                        .setMessage("是否再次發送推播通知？")
                    .setPositiveButton("全部發送", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // "0" is sent for the "send to all" choice and "1" for "only unread
                            // recipients", matching the button labels.
                            resendNotify("0");
                        }
                    })
                    .setNeutralButton("僅發送未讀人員", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            resendNotify("1");
                        }
                    })
                    .show();
            }
        });
        delBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(AnnpushDetailActivity.this).setTitle(R.string.notice)
                        .setMessage("是否下架公告？")
                    .setPositiveButton("下架", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The take-down request runs only after the user confirms; the neutral
                            // button just closes the dialog.
                            deleteAnnouncement();
                        }
                    })
                    .setNeutralButton("取消", null)
                    .show();
            }
        });
        rejectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reject and approve share one confirmation path; "0" means reject and "1" means
                // approve.
                confirmApprove("0");
            }
        });
        approveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmApprove("1");
            }
        });
    }

    /**
     * Draws detail into the views, picks the toolbar and button set from type and status, and
     * requests the sign list; it runs once from initialize when intent data exists and again after
     * each "getHomeBook" answer.
     */
    private void renderDetail() {
        if (detail == null) {
            new AlertDialog.Builder(this).setTitle(R.string.error)
                    .setMessage("找不到資料")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            onCancel();
                        }
                    })
                    .show();
        }

        // Set when a received record must not be shown.
        boolean pass = false;

        // Only the received list applies the age and status check; sent, club and approval views
        // always render.
        if (type.equals("recv")) {
            String status = detail.optString("status"); // 1啟用 0停用（下架）
            String date = detail.optString("date"); // 只留 30 天內
            // Cut-off is the current timestamp minus 30 days, from DateTools with argument 8.
            String today = DateTools.addDays(DateTools.currentTimestamp(8), -30);
            // Both values are parsed as integers, so the order is right only when both are digit
            // strings in the same year-first layout; a status other than "1" or a date below the
            // cut-off blocks the record.
            if (!status.equals("1") || Integer.parseInt(date) < Integer.parseInt(today)) {
                pass = true;
            }
        }

        if (pass) {
            // Skips the dialog when the activity is already finishing, since a dialog cannot be
            // shown for a window that is going away.
            if (!isFinishing()) {
                new AlertDialog.Builder(this).setTitle(R.string.notice)
                        .setMessage("該筆公告已逾30日或已下架，不再提供查詢")
                        .setCancelable(false)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                onCancel();
                            }
                        })
                        .show();
            }
        } else {
            try {
                // Kept in the fields for later use; the renderer below works from its own local
                // copy of status.
                status = detail.optString("status"); // 1啟用 0停用（下架）
                msgLib = detail.optString("msglib");
                String title = detail.optString("title");
                String status = detail.optString("status"); // 1啟用 0停用（下架）
                // Optional fields default to empty strings so a missing key does not throw and end
                // the render.
                String content = detail.has("content") ? detail.getString("content") : "";
                String time = detail.has("apptime") ? detail.getString("apptime") : "";
                String appName = detail.has("appname") ? detail.getString("appname") : "";
                String appId = detail.has("appid") ? detail.getString("appid") : "";
                String sendto = detail.has("sendto_name") ? detail.getString("sendto_name") : "";
                time = DateTools.formatWithPattern(time, false, "8");

                app.model.PersonRecord role = TeacherCache.getInstance(this).findByIdText(appId);
                // Normal display is "sender time"; a removed record (status "0") instead shows two
                // lines, with the sender and send time first and then the modifier and take-down
                // time.
                String display = String.format("%s %s", appName, time);
                if (status.equals("0")) { // 非啟用，顯示發送者及發送時間 下架者及下架時間
                    display = String.format("%s %s發送\n%s %s下架", appName, time, detail.optString("modname"), DateTools.formatWithPattern(detail.optString("modtime"), false, "8"));
                }

                titleText.setText(title);
                // The title row is shown only for accounts whose school number starts with "05" or
                // "09"; every other school hides it.
                if (accountData.getSchno().startsWith("05") || accountData.getSchno().startsWith("09")) {
                    titleText.setVisibility(View.VISIBLE);
                } else {
                    titleText.setVisibility(View.GONE);
                }
                contentText.setText(content);
                timeText.setText(display);
                revText.setText(sendto);

                // Requests the sign list; its "getHmrply" answer goes to checkReadStatus, which
                // may grey out the sign button and send a read mark.
                loadSignList();

                // Cleared before re-rendering so the second render does not append duplicate rows;
                // the render helpers also clear their own layout.
                fileLayout.removeAllViews();
                picLayout.removeAllViews();
                urlLayout.removeAllViews();
                // A separate try keeps a malformed attachment block from stopping the toolbar and
                // button setup below.
                try {
                    JSONArray url = detail.has("url") ? detail.getJSONArray("url") : new JSONArray();
                    JSONObject attfile = detail.has("attfile") ? detail.getJSONObject("attfile") : new JSONObject();
                    JSONArray att = attfile.has("attachment") ? attfile.getJSONArray("attachment") : new JSONArray();
                    JSONArray pic = attfile.has("photo") ? attfile.getJSONArray("photo") : new JSONArray();
                    // Passing true hides every row delete icon, so this screen only shows and
                    // opens the items.
                    renderFiles(att, fileLayout, true);
                    renderPhotos(pic, picLayout, true);
                    renderUrls(url, urlLayout, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The first matching branch wins: removed records, then approvals, then send lists
                // owned by an admin or the sender, then club sends by status; a club send whose
                // status is not 1, 2 or 3 gets no toolbar from this call.
                if (status.equals("0")) { // 非啟用
                    showToolbar("公告推播", 4);
                } else if ("approve".equals(type)) {
                    showToolbar("公告推播審核", 4);
                } else if ((roleCode.equals("4") || accountData.getUserid().equals(appId)) && type.equals("send")) { // 權限夠或app發送者為自己
                    if (msgLib.equals("02")) { // 社團
                        showToolbar("公告推播", 4);
                    } else {
                        showToolbar("公告推播", 12);
                    }
                } else if (type.equals("clubSend")) {
                    switch (status) {
                        case "1": // 啟用
                        case "2":
                            showToolbar("公告推播", 4);
                            break;
                        case "3":
                            showToolbar("公告推播", 23);
                            break;
                    }
                }
                else {
                    showToolbar("公告推播", 4);
                }

                // Button sets by mode: approval shows only the approve and reject controls, send
                // lists show statistics and resend, club sends show at most statistics, and
                // received lists show only the sign button.
                if ("approve".equals(type)) {
                    readBtn.setVisibility(View.GONE);
                    statBtn.setVisibility(View.GONE);
                    sendBtn.setVisibility(View.GONE);
                    controllerLayout.setVisibility(View.VISIBLE);
                    delBtn.setVisibility(View.GONE);
                }
                else if (type.equals("send")) { // 發送清單
                    readBtn.setVisibility(View.GONE);
                    statBtn.setVisibility(View.VISIBLE);
                    sendBtn.setVisibility(View.VISIBLE);
                    controllerLayout.setVisibility(View.GONE);

                    if (msgLib.equals("02")) { // 社團，無發送按鈕
                        sendBtn.setVisibility(View.GONE);
                    }
                    // Take-down is offered to principals or directors and to the sender; this
                    // check uses a different repository test from roleCode.
                    if (AccountRepository.getInstance(this).isPrincipalOrDirector() || accountData.getUserid().equals(appId)) {
                        delBtn.setVisibility(View.VISIBLE);
                    } else {
                        delBtn.setVisibility(View.GONE);
                    }
                }

                else if ("clubSend".equals(type)) {
                    readBtn.setVisibility(View.GONE);
                    statBtn.setVisibility(View.GONE);
                    sendBtn.setVisibility(View.GONE);
                    controllerLayout.setVisibility(View.GONE);

                    switch (status) {
                        case "1": // 啟用
                            // Statistics appear for club sends only while the record is active
                            // ("1").
                            statBtn.setVisibility(View.VISIBLE);
                            break;
                        case "2":
                            break;
                        case "3":
                            break;
                    }

                    delBtn.setVisibility(View.GONE);
                } else { // 接收清單
                    readBtn.setVisibility(View.VISIBLE);
                    statBtn.setVisibility(View.GONE);
                    sendBtn.setVisibility(View.GONE);
                    controllerLayout.setVisibility(View.GONE);
                    delBtn.setVisibility(View.GONE);
                }

                // Applied last so that a removed record never offers take-down or resend, whatever
                // the mode.
                if (status.equals("0")) { // 非啟用
                    delBtn.setVisibility(View.GONE);
                    sendBtn.setVisibility(View.GONE);
                }

                // The content is revealed only when rendering got this far without an exception.
                scrollView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Upgrades roleCode to "4" for head or specialist accounts; every other account keeps the
     * default.
     */
    private void checkRoleCode() {
        AccountRepository accountRepository = AccountRepository.getInstance(this);
        boolean isAdmin = accountRepository.isHeadOrSpecialist();
        if (isAdmin) {
            roleCode = "4";
        }
    }

    /**
     * 渲染附件清单
     */
    private void renderFiles(JSONArray filesArr, LinearLayout layout, boolean disabled) {
        // One row per attachment; tapping a row downloads the base URL plus filepath under the
        // given filename, passing this activity, which also implements DownloadCallback.
        layout.removeAllViews();
        for (int i = 0; i < filesArr.length(); i++) {
            try {
                JSONObject file = filesArr.getJSONObject(i);
                String filename = file.has("filename") ? file.getString("filename") : "";
                String filepath = file.has("filepath") ? file.getString("filepath") : "";
                boolean isNew = file.has("isNew") ? file.getBoolean("isNew") : false;

                // Inflated without a parent, so the row's own layout params are not applied; the
                // params set below supply the size and spacing instead.
                View view = inflater.inflate(R.layout.models_annpush_file_item, null);
                LinearLayout rowLayout = (LinearLayout) view.findViewById(R.id.layout);
                AlleTextView nameText = (AlleTextView) view.findViewById(R.id.nameText);
                ImageView delBtn = (ImageView) view.findViewById(R.id.delBtn);
                ImageView iconImage = (ImageView) view.findViewById(R.id.iconImage);
                iconImage.setImageResource(R.drawable.icon_file_blue2);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // A half-margin top gap separates the stacked rows.
                params.setMargins(0, (int) getResources().getDimension(R.dimen.margin_half), 0, 0);
                view.setLayoutParams(params);

                nameText.setText(filename);

                rowLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // filepath is relative, so it is appended to the server base URL at tap
                        // time.
                        String fileUrl = session.getTargetUrlBase().concat(filepath);
                        FileDownloader.download(AnnpushDetailActivity.this, fileUrl, filename);
                    }
                });
                if (disabled) {
                    delBtn.setVisibility(View.GONE);
                }
                layout.addView(view);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 渲染网址清单
     */
    private void renderUrls(JSONArray urlArr, LinearLayout layout, boolean disabled) {
        // Builds one row per link, using the same row layout as files but with a link icon.
        layout.removeAllViews();
        for (int i = 0; i < urlArr.length(); i++) {
            try {
                JSONObject file = urlArr.getJSONObject(i);
                String filename = file.has("filename") ? file.getString("filename") : "";
                String filepath = file.has("filepath") ? file.getString("filepath") : "";

                View view = inflater.inflate(R.layout.models_annpush_file_item, null);
                LinearLayout rowLayout = (LinearLayout) view.findViewById(R.id.layout);
                AlleTextView nameText = (AlleTextView) view.findViewById(R.id.nameText);
                ImageView delBtn = (ImageView) view.findViewById(R.id.delBtn);
                ImageView iconImage = (ImageView) view.findViewById(R.id.iconImage);
                iconImage.setImageResource(R.drawable.icon_url);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, (int) getResources().getDimension(R.dimen.margin_half), 0, 0);
                view.setLayoutParams(params);

                nameText.setText(filename);

                rowLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Links arrive HTML-escaped, e.g. "a?x=1&amp;y=2" becomes "a?x=1&y=2".
                        String url = filepath.replaceAll("&amp;", "&");
                        // Opens the link with a view intent, so the system picks the app that
                        // handles it.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(browserIntent);
                    }
                });
                // The loop index is copied to a final local so the listener removes the row it
                // belongs to.
                final int index = i;
                delBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Rebuilds the "url" array without the tapped entry, e.g. links [a, b, c]
                        // with index 1 become [a, c], stores it back in detail, and redraws so row
                        // indexes match the new array.
                        try {
                            JSONArray sub = detail.getJSONArray("url");
                            JSONArray array = new JSONArray();
                            for (int i = 0; i < sub.length(); i++) {
                                if (i != index) {
                                    array.put(sub.get(i));
                                }
                            }
                            detail.put("url", array);
                            renderUrls(array, urlLayout, true);
                            AppLog.log(className, "sub = " + detail);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                if (disabled) {
                    delBtn.setVisibility(View.GONE);
                }
                layout.addView(view);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 渲染相片清单
     */
    private void renderPhotos(JSONArray picArr, LinearLayout layout, boolean disabled) {
        // Lays photo thumbnails side by side, each with a half-margin on its right.
        layout.removeAllViews();
        for (int i = 0; i < picArr.length(); i++) {
            try {
                JSONObject file = picArr.getJSONObject(i);
                String filename = file.has("filename") ? file.getString("filename") : "";
                String filepath = file.has("filepath") ? file.getString("filepath") : "";
                boolean isNew = file.has("isNew") ? file.getBoolean("isNew") : false;

                View view = inflater.inflate(R.layout.models_hm_book_pic_item, null);
                RelativeLayout rowLayout = (RelativeLayout) view.findViewById(R.id.layout);
                ImageView picView = (ImageView) view.findViewById(R.id.picView);
                ImageView delBtn = (ImageView) view.findViewById(R.id.delBtn);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, (int) getResources().getDimension(R.dimen.margin_half), 0);
                view.setLayoutParams(params);

                // Thumbnails are square, with a side of one fifth of the screen width, e.g.
                // 100 px gives 20 by 20.
                picView.getLayoutParams().height = session.getScreenWidth() / 5;
                picView.getLayoutParams().width = session.getScreenWidth() / 5;

                // Photos flagged isNew carry a path that Glide can load as is; the others are
                // relative server paths and get the base URL prefixed.
                if (isNew) { // 新增的相片
                    Glide.with(this).load(filepath).into(picView);
                    picView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showFullScreenImage(filepath);
                        }
                    });
                } else {
                    String picUrl = session.getTargetUrlBase().concat(filepath);
                    Glide.with(this).load(picUrl).into(picView);
                    picView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the same full URL that the thumbnail was loaded from.
                            new FullScreenPicDialog(AnnpushDetailActivity.this, picUrl).show();
                        }
                    });
                }

                final int index = i;
                delBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Throws, and is caught below, when detail has no "attfile" object;
                            // otherwise the "photo" array is rebuilt without the tapped index and
                            // written back.
                            JSONObject attfile = detail.getJSONObject("attfile");
                            JSONArray sub = attfile.has("photo") ? attfile.getJSONArray("photo") : new JSONArray();
                            JSONArray array = new JSONArray();
                            for (int i = 0; i < sub.length(); i++) {
                                if (i != index) {
                                    array.put(sub.get(i));
                                }
                            }
                            attfile.put("photo", array);
                            detail.put("attfile", attfile);
                            // Redrawing from the new array keeps each row's captured index in step
                            // with its position.
                            renderPhotos(array, picLayout, true);
                            AppLog.log(className, "sub = " + detail);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                if (disabled) {
                    delBtn.setVisibility(View.GONE);
                }
                layout.addView(view);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 回傳檢查已讀狀態
     */
    private void checkReadStatus(JSONArray array) throws JSONException {
        // Only the first entry of the sign-list answer is inspected; an empty answer changes
        // nothing.
        if (array.length() < 1) {
            return;
        }
        JSONObject map = array.getJSONObject(0);
        String readtime = map.has("readtime") ? map.getString("readtime") : "";
        String hmrply = map.has("hmrply") ? map.getString("hmrply") : ""; // 回條內容
        // A non-empty reply means the user has already signed, so the sign button is greyed out
        // and stops taking taps.
        if (!hmrply.equals("")) {
            readBtn.setBackgroundResource(R.drawable.pub_btn_grey4);
            readBtn.setClickable(false);
        }
        // An empty read time means this user has not opened the record before, so a read mark is
        // sent now; its answer only logs.
        if (readtime.equals("")) {
            markAsRead();
        }
    }

    /**
     * 回傳檢查已簽收狀態
     */
    private void handleSignResult(JSONArray array) throws JSONException {
        // Gets the "insertSign" answer; a positive "value" reloads the sign list, whose answer
        // then greys out the sign button through checkReadStatus.
        if (array.length() < 1) {
            return;
        }
        JSONObject map = array.getJSONObject(0);
        int value = map.has("value") ? map.getInt("value") : 0;
        if (value > 0) {
            loadSignList();
        }
    }

    /**
     * 顯示 toolbar
     */
    private void showToolbar(String title, int type) {
        // Adds the toolbar fragment the first time and replaces it later, since renderDetail can
        // run more than once; each call builds a new fragment with the given title and type.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, type));
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, type));
            ft.commit();
        }
    }

    private void showFullScreenImage(String uri) {
        new FullScreenPicDialog(this, uri).show();
    }

    /**
     * 載入簽收清單
     */
    protected void loadSignList() {
        // Sends the record id, user id, and role; a non-numeric user id throws in parseInt and is
        // caught, so no request goes out. The answer arrives as "getHmrply".
        JSONObject para = new JSONObject();
        try {
            para.put("method", "getAnnsignList");
            para.put("hmbook_id", recordId);
            para.put("teaid", Integer.parseInt(accountData.getUserid()));
            para.put("role", accountData.getRole());
            HomeBookApi api = new HomeBookApi(this);
            api.getHmrply(session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 載入推播公告詳情
     */
    protected void loadDetail() {
        // The answer arrives in onSuccess as "getHomeBook", which replaces detail and redraws.
        JSONObject para = new JSONObject();
        try {
            para.put("method", "getAnnpushDetail");
            para.put("id", recordId);
            HomeBookApi api = new HomeBookApi(this);
            api.getHomeBook(session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 重新發送通知
     */
    protected void resendNotify(String sendTag) {
        // The dialog stays up until "insertHomeBook" succeeds, which shows a toast but keeps the
        // screen open, or until a failure.
        progressDialog.show();
        JSONObject para = new JSONObject();
        try {
            para.put("method", "resendNotify");
            para.put("id", recordId);
            para.put("sendTag", sendTag);
            HomeBookApi api = new HomeBookApi(this);
            api.insertHomeBook(session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 已讀
     */
    protected void markAsRead() {
        // Records that this user has read the record; the matching "insertRead" case in onSuccess
        // only logs.
        JSONObject para = new JSONObject();
        try {
            para.put("msglib", "01");
            para.put("hmbook_id", recordId);
            para.put("parid", Integer.parseInt(accountData.getUserid()));
            para.put("parname", accountData.getName());
            para.put("parread", "1");
            para.put("role", accountData.getRole());
            HomeBookApi api = new HomeBookApi(this);
            api.selectHmrplyInsert("insertRead", session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 簽名
     */
    protected void markAsSigned() {
        // Same payload as the read mark but with parsign set; the "insertSign" answer goes to
        // handleSignResult.
        JSONObject para = new JSONObject();
        try {
            para.put("msglib", "01");
            para.put("hmbook_id", recordId);
            para.put("parid", Integer.parseInt(accountData.getUserid()));
            para.put("parname", accountData.getName());
            para.put("parsign", "1");
            para.put("role", accountData.getRole());
            HomeBookApi api = new HomeBookApi(this);
            api.selectHmrplyInsert("insertSign", session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 確認核准或駁回推播申請
     */
    protected void confirmApprove(final String result) {
        // The prompt text depends on the result: "0" asks to return the club push request and
        // anything else asks to approve it.
        String message = result.equals("0") ? "確定要退回此社團推播申請？" : "確定要核准此社團推被申請？";
        new AlertDialog.Builder(this).setTitle(R.string.notice)
                .setMessage(message)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The request is built only after the user confirms; success
                        // ("updateHomeBook") shows a toast and closes the screen.
                        progressDialog.show();
                        JSONObject para = new JSONObject();
                        try {
                            para.put("method", "approve");
                            para.put("approve_result", result);
                            para.put("memo", "");
                            para.put("id", recordId);
                            HomeBookApi api = new HomeBookApi(AnnpushDetailActivity.this);
                            api.updateHomeBook(session.getTargetUrlBase(), para, session.getAccessToken());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                })
                .setNeutralButton(R.string.cancel, null)
                .show();
    }

    /**
     * 刪除推播公告
     */
    protected void deleteAnnouncement() {
        // Only the record id is sent; success ("deleteHomeBook") shows a toast and closes the
        // screen.
        progressDialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("id", recordId);
            HomeBookApi api = new HomeBookApi(this);
            api.deleteHomeBook(session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // session must be set before initialize, since listeners, requests and renderers read it.
        session = SchoolApp.getInstance();
        session.registerActivity(this);
        // The layout must be set before initialize looks up views.
        setContentView(R.layout.models_annpush_detail);
        initialize();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A single back press closes through onCancel; repeats from a held key are passed to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onConfirm() {
        // Saves the last detail response in the app profile before the edit screen opens.
        SchoolApp.getInstance().setUserProfile(lastResponse);
        Intent intent = new Intent(this, AnnpushEditActivity.class);
        intent.putExtra("data", detail.toString());
        // A club send opens the editor as a new copy of this record instead of an edit of it.
        if ("clubSend".equals(type)) {
            intent.putExtra("isNew", true);
            intent.putExtra("isClub", true);
            intent.putExtra("isCopy", true);
        }
        // Request code 1; onActivityResult does not check it and reacts to any successful result.
        startActivityForResult(intent, 1);
    }

    @Override
    public void onReset2() {
        onCancel();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            loadDetail();
        }
    }

    @Override
    public void onSuccess(JSONArray result, String apiName, JSONObject response) throws JSONException {
        AppLog.log(className, "ApiName = "+ apiName + " para = "+ result);
        switch (apiName) {
            case "getHomeBook":
                lastResponse = response;
                // An empty answer keeps the current detail and skips the redraw but still
                // dismisses the dialog.
                if (result.length() > 0) {
                    detail = result.getJSONObject(0);
                    renderDetail();
                }
                progressDialog.dismiss();
                break;
            case "getHmrply":
                checkReadStatus(result);
                break;
            case "deleteHomeBook":
                progressDialog.dismiss();
                Toast.makeText(this, "下架成功", Toast.LENGTH_LONG).show();
                onCancel();
                break;
            case "insertRead":
                AppLog.log(className, "已讀");
                break;
            case "updateHomeBook":
                progressDialog.dismiss();
                Toast.makeText(this, "審核成功", Toast.LENGTH_LONG).show();
                onCancel();
                break;
            case "insertHomeBook":
                progressDialog.dismiss();
                Toast.makeText(this, "發送成功", Toast.LENGTH_LONG).show();
                break;
            case "insertSign":
                handleSignResult(result);
                break;
        }
    }

    @Override
    public void onFailure(JSONObject error, String apiName) {
        try {
            String message = error.has("message") ? error.getString("message") : getString(R.string.unkoown_error);
            message = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(this).setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            // Dismissed after the dialog so a failing request does not leave the spinner up.
            progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTagSelected(int index) {
        try {
            recipients = new ArrayList<>();
            JSONArray total = new JSONArray();
            switch (index) {
                case 0 :
                    total = detail.has("sendlist_total") ? detail.getJSONArray("sendlist_total") : new JSONArray();
                    for (int i = 0; i < total.length(); i++) {
                        recipients.add(total.getJSONObject(i));
                    }
                    break;
                case 1:
                    JSONArray unread = detail.has("sendlist_unread") ? detail.getJSONArray("sendlist_unread") : new JSONArray();
                    for (int i = 0; i < unread.length(); i++) {
                        recipients.add(unread.getJSONObject(i));
                    }
                    break;
                case 2:
                    JSONArray unsign = detail.has("sendlist_unsign") ? detail.getJSONArray("sendlist_unsign") : new JSONArray();
                    for (int i = 0; i < unsign.length(); i++) {
                        recipients.add(unsign.getJSONObject(i));
                    }
                    break;
            }

            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDownloadComplete(JSONObject result, final String uri) {
        // The completion may arrive off the main thread, so the toast and file opening are moved
        // onto it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AnnpushDetailActivity.this, "下載完成", Toast.LENGTH_LONG).show();
                AppLog.log(className, "path = "+ uri);
                // From Android Q on, the given string is parsed as a content URI; on older
                // versions it is treated as a file path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Uri contentUri = Uri.parse(uri);
                    FilePicker.openUri(AnnpushDetailActivity.this, contentUri);
                } else {
                    try {
                        File downloadedFile = FilePicker.fileFromPath(uri);
                        FilePicker.openFile(AnnpushDetailActivity.this, downloadedFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
    }

    /**
     * Lists recipients with avatar, name, position, read time and sign time, reading the
     * activity's recipients list directly.
     */
    public class RecipientAdapter extends BaseAdapter {
        private final LayoutInflater layoutInflater;

        public RecipientAdapter(Context context) {
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return recipients.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Reuses a recycled row through its ViewHolder, and inflates and tags a new row only
            // when none is given.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = layoutInflater.inflate(R.layout.models_annpush_detail_list_item, parent, false);
                holder.image = (RoundedImageView) convertView.findViewById(R.id.image);
                holder.nameText = (AlleTextView) convertView.findViewById(R.id.nameText);
                holder.positionText = (AlleTextView) convertView.findViewById(R.id.positionText);
                holder.readText = (AlleTextView) convertView.findViewById(R.id.readText);
                holder.signText = (AlleTextView) convertView.findViewById(R.id.signText);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            try {
                JSONObject map = recipients.get(position);
                String username = map.has("username") ? map.getString("username") : "";
                String posname = map.has("posname") ? map.getString("posname") : "";
                String readtime = map.has("readtime") ? map.getString("readtime") : ""; // 已讀
                // The reply field serves as the sign time, so an empty reply shows the row as
                // unsigned.
                String signtime = map.has("hmrply") ? map.getString("hmrply") : ""; // 簽收
                String picpath = map.has("pic") ? map.getString("pic") : "";
                String signTime = DateTools.formatWithPattern(signtime, false, "6");
                String readTime = DateTools.formatWithPattern(readtime, false, "6");

                holder.nameText.setText(username);
                holder.positionText.setText(posname);
                // Both branches set the image because a recycled row would otherwise keep the
                // previous person's avatar.
                if (!picpath.equals("")) {
                    Glide.with(AnnpushDetailActivity.this).load(session.getTargetUrlBase() + picpath).into(holder.image);
                } else {
                    holder.image.setImageResource(R.drawable.icon_account_default);
                }
                // Text and color are set in both branches for the same reason, so a reused row
                // never shows stale status.
                if (signtime.equals("")) {
                    holder.signText.setText("未簽");
                    holder.signText.setTextColor(Color.parseColor("#a7a7a7"));
                } else {
                    holder.signText.setText(signTime);
                    holder.signText.setTextColor(Color.parseColor("#13b5bc"));
                }
                if (readtime.equals("")) {
                    holder.readText.setText("未讀");
                    holder.readText.setTextColor(Color.parseColor("#a7a7a7"));
                } else {
                    holder.readText.setText(readTime);
                    holder.readText.setTextColor(Color.parseColor("#13b5bc"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }

        /**
         * Caches the row's child views so getView does not look them up again on reuse.
         */
        class ViewHolder {
            RoundedImageView image;
            AlleTextView nameText, positionText, readText, signText;
        }
    }
}
