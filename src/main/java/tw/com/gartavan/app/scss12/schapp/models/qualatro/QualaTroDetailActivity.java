/*
 * Shows the full text of one message and lets the user open its attachment, its link or a
 * follow-up action. onCreate calls initialize, which loads the session and account, takes the date
 * prefixes, binds the views, reads the intent extras and installs the toolbar fragment.
 * readIntentArgs either hands the extras to MainActivity or calls requestDetail, which sends the
 * query through AppMessageApi with this activity as the ApiCallback. onSuccess passes a
 * "getappmessage" result to showMessage, which fills the bound views from the first returned
 * object and its optional rawdata JSON. An empty result, a failure reply and the back key all end
 * in onCancel, which finishes the activity.
 */
package tw.com.gartavan.app.scss12.schapp.models.qualatro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.api.AppMessageApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.ModuleAuthStore;
import app.data.TeacherCache;
import app.model.AccountData;
import app.model.AppPushConfig;
import app.model.PersonRecord;
import app.qualatro.QualaTroRouter;
import app.util.DateTools;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.MainActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class QualaTroDetailActivity extends NetworkStatusActivity
        implements ApiCallback, ActionListener {

    /**
     * This gives the simple class name used as the log tag, for example "QualaTroDetailActivity".
     */
    private final String tag   = getClass().getName().substring(
            getClass().getName().lastIndexOf(".") + 1);
    /**
     * Supplies the app id, server base URL and access token for requestDetail.
     */
    private SchoolApp    session;
    /**
     * Account whose role, and for role "par" also getParStdid, is sent with the detail request.
     */
    private AccountData  user;
    /**
     * Id sent as "id" in requestDetail; it is 0 when the "messageid" extra is missing or empty.
     */
    private int          messageId;

    private RelativeLayout rootLayout;
    private AlleTextView   senderText, titleText, timeText, linkText,
            fileText, contentText, actionText;
    private ImageView      msgIcon, attachIcon, linkIcon, fileIcon;
    private LinearLayout   linkLayout, fileLayout, actionLayout;
    /**
     * The first object of the last successful reply, kept after showMessage has filled the views
     * from it.
     */
    private JSONObject     msgData;

    /**
     * When true, the first showMessage call that finds an action fires it at once; showMessage
     * then clears the flag.
     */
    boolean fromNotification;

    /* ═══════════════════════════════════════════════════════════════════
       生命週期
    ═══════════════════════════════════════════════════════════════════ */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.models_qualatro_detail);
        SchoolApp.getInstance().addActivity(this);
        initialize();
    }

    /**
     * Set once in initialize and compared against the start of the send time in showMessage.
     */
    String todayPrefix, yesterdayPrefix;


    /* ═══════════════════════════════════════════════════════════════════
       初始化
    ═══════════════════════════════════════════════════════════════════ */

    private void initialize() {
        session = SchoolApp.getInstance();
        user    = AccountRepository.getInstance(this).getAccount();
        // todayPrefix is taken once, when the activity is created, so a screen left open across
        // midnight still compares send times against the day it was opened on.
        todayPrefix=DateTools.currentTimestamp(8);
        // yesterdayPrefix is todayPrefix shifted back one day, which gives a second prefix for the
        // comparison in showMessage.
        yesterdayPrefix=DateTools.addDays(todayPrefix,-1);
        // bindViews runs before readIntentArgs because requestDetail leads to showMessage, which
        // writes into the bound views.
        bindViews();
        readIntentArgs();
        showTitleFragment();
    }

    /** 從 Intent 讀取通知參數 */
    private void readIntentArgs() {
        // The activity expects extras to be present; both values are read from the same Bundle
        // that is forwarded to MainActivity below.
        Bundle extras    = getIntent().getExtras();
        fromNotification = extras.getBoolean("notification", false);
        String msgIdStr  = extras.getString("messageid", "");
        // Null or "" becomes "0", so for example no "messageid" extra gives messageId 0; any other
        // text is parsed as a decimal int.
        messageId = Integer.parseInt(
                msgIdStr == null || msgIdStr.equals("") ? "0" : msgIdStr);

        // With no server base URL the detail request cannot be sent, so the original extras go to
        // MainActivity instead. This activity is not finished here and stays on the back stack.
        if (SchoolApp.getInstance().getTargetUrlBase().isEmpty()) {
            // 尚未驗證，先回主頁
            Intent main = new Intent(this, MainActivity.class);
            // NEW_TASK lets MainActivity start in a new task when needed, and the same extras are
            // passed on unchanged.
            main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            main.putExtras(extras);
            startActivity(main);
        } else {
            requestDetail();
        }
    }

    /* ═══════════════════════════════════════════════════════════════════
       顯示通知內容
    ═══════════════════════════════════════════════════════════════════ */

    private void showMessage(JSONArray para) throws JSONException {
        // An empty reply shows an error dialog whose confirm button calls onCancel; the early
        // return keeps rootLayout from being made visible.
        if (para.length() <= 0) {
            // 無資料
            try {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.error)
                        .setMessage("無法取得通知資料")
                        .setPositiveButton(R.string.confirm,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface d, int w) {
                                        onCancel();
                                    }
                                }).show();
            } catch (Exception e) { e.printStackTrace(); }
            return;
        }

        rootLayout.setVisibility(View.VISIBLE);
        // Only element 0 is used; any further elements in the reply are ignored.
        msgData = para.getJSONObject(0);
        AppLog.debug(tag, "data = " + msgData);

        // ── 解析欄位 ─────────────────────────────────────────────────
        String vleOwen  = msgData.has("vle_owen")   ? msgData.getString("vle_owen")   : "";
        // Every top-level field falls back to "" when its key is missing, so the views below never
        // receive null from these reads.
        String msgTitle = msgData.has("sms_title")  ? msgData.getString("sms_title")  : "";
        String sender   = msgData.has("sms_schsnd") ? msgData.getString("sms_schsnd") : "";

        String senderDate;
        // todayPrefix and yesterdayPrefix hold the current timestamp prefix and the same moment one day
        // earlier, so a send time that starts with either one takes the "41" pattern and every
        // other send time takes "31".
        if (sender.startsWith(todayPrefix)||sender.startsWith(yesterdayPrefix))
        {
            senderDate=DateTools.formatWithPattern(sender, false, "41");
        } else
        {
            senderDate=DateTools.formatWithPattern(sender, false, "31");
        }

        String content  = msgData.has("sms_cont")   ? msgData.getString("sms_cont")   : "";
        String rawStr   = msgData.has("rawdata")    ? msgData.getString("rawdata")    : "";

        final JSONObject rawObject;
        String fileName, file, linkName, link, module;

        // A missing or empty rawdata takes the plain branch below; non-empty text that is not
        // valid JSON throws JSONException out of showMessage to the caller of onSuccess.
        if (!rawStr.equals("")) {
            // ── 有 rawdata ───────────────────────────────────────────
            rawObject  = new JSONObject(rawStr);
            // "附件" and "連結" are the labels shown when rawdata carries a file or link but no
            // display name for it.
            fileName   = rawObject.has("filename") ? rawObject.getString("filename") : "附件";
            file       = rawObject.has("file")     ? rawObject.getString("file")     : "";
            linkName   = rawObject.has("linkname") ? rawObject.getString("linkname") : "連結";
            link       = rawObject.has("link")     ? rawObject.getString("link")     : "";

            // 檔案類型 icon
            if (!file.equals("")) {
                AppLog.debug(tag, "file = " + file);
                // The text after the last dot picks the icon, e.g. "notes.v2.pdf" gives "pdf"; a
                // name with no dot yields the whole name, and since the match is case-sensitive
                // "PDF" also falls to the default icon.
                String mineType = file.split("\\.")[file.split("\\.").length - 1];
                switch (mineType) {
                    case "doc": fileIcon.setImageResource(R.drawable.icon_doc); break;
                    case "jpg": fileIcon.setImageResource(R.drawable.icon_jpg); break;
                    case "mp3": fileIcon.setImageResource(R.drawable.icon_mp3); break;
                    case "mp4": fileIcon.setImageResource(R.drawable.icon_mp4); break;
                    case "pdf": fileIcon.setImageResource(R.drawable.icon_pdf); break;
                    case "png": fileIcon.setImageResource(R.drawable.icon_png); break;
                    case "ppt": fileIcon.setImageResource(R.drawable.icon_ppt); break;
                    case "txt": fileIcon.setImageResource(R.drawable.icon_txt); break;
                    case "xls": fileIcon.setImageResource(R.drawable.icon_xls); break;
                    case "xml": fileIcon.setImageResource(R.drawable.icon_xml); break;
                    case "zip": fileIcon.setImageResource(R.drawable.icon_zip); break;
                    default:    fileIcon.setImageResource(R.drawable.icon_file); break;
                }
            }

            // 發送者名稱
            if (vleOwen.equals("sys_admin")) {
                // For "sys_admin" the sender label comes from the first stored config for
                // rawdata's module, e.g. an empty module name still queries ModuleAuthStore with
                // "".
                String mod = rawObject.has("module")
                        ? rawObject.getString("module") : "";
                List<AppPushConfig> modList =
                        ModuleAuthStore.getInstance(this).findAllByModule(mod);
                // With no matching config the label falls back to "系統訊息".
                if (modList.size() > 0)
                    senderText.setText(modList.get(0).getName());
                else
                    senderText.setText("系統訊息");
            } else {
                // Any other owner is looked up as a teacher; an unknown id leaves the sender label
                // blank.
                PersonRecord teacher =
                        TeacherCache.getInstance(this).findTeacher(vleOwen);
                if (teacher != null) senderText.setText(teacher.getName());
                else senderText.setText("");
            }

            // 附件
            if (rawObject.has("file")) {
                // Whether the attachment row shows depends only on the presence of the "file" key,
                // not on its value.
                attachIcon.setVisibility(View.VISIBLE);
                fileLayout.setVisibility(View.VISIBLE);
                fileText.setText(fileName);
                // Copied into a final local so the click listener can capture it.
                final String fileUrl = file;
                fileText.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        String url = fileUrl.startsWith("http")
                                ? fileUrl : "http://" + fileUrl;
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                });
            } else {
                attachIcon.setVisibility(View.INVISIBLE);
                fileLayout.setVisibility(View.GONE);
            }

            // 連結
            if (rawObject.has("link")) {
                linkIcon.setVisibility(View.VISIBLE);
                linkLayout.setVisibility(View.VISIBLE);
                linkText.setText(linkName);
                final String linkUrl = link;
                linkText.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        String url = linkUrl.startsWith("http")
                                ? linkUrl : "http://" + linkUrl;
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                });
            } else {
                linkIcon.setVisibility(View.INVISIBLE);
                linkLayout.setVisibility(View.GONE);
            }

            // 家長強調標示（par_attention=1 → 粉紅背景）
            if (rawObject.has("par_attention") && rawObject.optString("par_attention").equals("1"))
                rootLayout.setBackgroundColor(Color.parseColor("#FFD2D2"));
            else
                rootLayout.setBackgroundColor(Color.WHITE);

            // action 按鈕
            if (!rawObject.optString("action").isEmpty()) {
                // The action row appears only when rawdata's "action" text is non-empty; optString
                // gives "" for a missing key, which hides it.
                actionLayout.setVisibility(View.VISIBLE);
                String actionName = rawObject.has("actionname")
                        ? rawObject.getString("actionname") : "前往";
                module = rawObject.has("module")
                        ? rawObject.getString("module") : "";
                actionText.setText(actionName);
                actionText.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        Intent intent = new Intent();
                        // The router fills the empty Intent from rawObject; only a true result
                        // starts it, so otherwise the tap does nothing.
                        boolean success = QualaTroRouter.resolveMessageIntent(
                                QualaTroDetailActivity.this, intent, rawObject);
                        if (success) {
                            startActivity(intent);
                        }
                    }
                });
                // 如果是從通知開啟的，自動觸發 action 跳轉
                if (fromNotification) {
                    // Cleared before performClick so the automatic action runs at most once, even
                    // if showMessage is called again.
                    fromNotification = false;
                    actionText.performClick();
                }
            } else {
                actionLayout.setVisibility(View.GONE);
            }

        } else {
            // ── 無 rawdata ───────────────────────────────────────────
            linkIcon.setVisibility(View.INVISIBLE);
            // Without rawdata only the two header icons are hidden; the file, link and action rows
            // and the background are left as they were.
            attachIcon.setVisibility(View.INVISIBLE);

            // Here "sys_admin" always shows "系統訊息", with no module lookup, because there is no
            // rawdata to read a module from.
            if (vleOwen.equals("sys_admin")) {
                senderText.setText("系統訊息");
            } else {
                PersonRecord teacher =
                        TeacherCache.getInstance(this).findTeacher(vleOwen);
                if (teacher != null) senderText.setText(teacher.getName());
                else senderText.setText("");
            }
        }

        // ── 共通顯示 ─────────────────────────────────────────────────
        titleText.setText(msgTitle);
        // senderDate holds the send time formatted by the pattern chosen above.
        timeText.setText(senderDate);
        contentText.setText(content);

        // 已讀 / 新訊息 icon 與 badge 遞減
        if (msgData.has("read_time")) {
            msgIcon.setImageResource(R.drawable.icon_read_msg);
        } else {
            // A message with no "read_time" counts as new, so the stored badge count is lowered by
            // one on this view.
            msgIcon.setImageResource(R.drawable.icon_new_msg);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            int badge = sp.getInt("badgenumber", 0);
            // The count never goes below zero: 3 becomes 2, and 0 stays 0.
            badge = badge >= 1 ? badge - 1 : 0;
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("badgenumber", badge);
            editor.apply();
        }
    }

    /* ═══════════════════════════════════════════════════════════════════
       UI 綁定
    ═══════════════════════════════════════════════════════════════════ */

    private void bindViews() {
        rootLayout  = findViewById(R.id.layoutR);
        senderText  = findViewById(R.id.nameText);
        timeText    = findViewById(R.id.timeText);
        titleText   = findViewById(R.id.titleText);
        fileText    = findViewById(R.id.fileText);
        linkText    = findViewById(R.id.linkText);
        contentText = findViewById(R.id.contentText);
        actionText  = findViewById(R.id.actionText);
        msgIcon     = findViewById(R.id.msgIcon);
        attachIcon  = findViewById(R.id.attachIcon);
        linkIcon    = findViewById(R.id.linkIcon);
        fileIcon    = findViewById(R.id.fileIcon);
        fileLayout  = findViewById(R.id.fileLayout);
        linkLayout  = findViewById(R.id.linkLayout);
        actionLayout = findViewById(R.id.actionLayout);
    }

    private void showTitleFragment() {
        // Replacing an existing fragment in modeltopLayout, or adding one when none is there,
        // leaves exactly one toolbar fragment there.
        FragmentManager fm   = getSupportFragmentManager();
        FragmentTransaction t = fm.beginTransaction();
        Fragment existing = fm.findFragmentById(R.id.modeltopLayout);
        String title = getString(R.string.qualatro_title);
        if (existing == null) {
            t.add(R.id.modeltopLayout,
                    ToolbarFragment.newInstance(title, 4));
            // commitAllowingStateLoss lets the transaction go through even after the activity
            // state has been saved, where commit would throw.
            t.commitAllowingStateLoss();
        } else {
            t.replace(R.id.modeltopLayout,
                    ToolbarFragment.newInstance(title, 4));
            t.commitAllowingStateLoss();
        }
    }

    /* ═══════════════════════════════════════════════════════════════════
       ActionListener
    ═══════════════════════════════════════════════════════════════════ */

    @Override public void onCancel()   { finish(); }
    /**
     * Confirm needs no handling on this screen.
     */
    @Override public void onConfirm()  { }
    /**
     * A reset request closes the screen the same way as cancel.
     */
    @Override public void onReset2()   { onCancel(); }

    /* ═══════════════════════════════════════════════════════════════════
       網路請求
    ═══════════════════════════════════════════════════════════════════ */

    /** 取得通知詳情 */
    protected void requestDetail() {
        // Request body: appid, id and revrole always, plus revstdid for role "par"; any exception
        // while building or sending only prints a stack trace.
        JSONObject json = new JSONObject();
        try {
            json.put("appid",    session.getAppId());
            json.put("id",       messageId);
            json.put("revrole",  user.getRole());
            // Only for role "par" is a student id added to the request.
            if (user.getRole().equals("par"))
                json.put("revstdid", user.getParStdid());
            AppMessageApi api = new AppMessageApi(this);
            // The server base URL was checked in readIntentArgs, which is the only caller shown.
            api.getAppMessage(session.getTargetUrlBase(), json, session.getAccessToken());
        } catch (Exception e) { e.printStackTrace(); }
    }

    /* ═══════════════════════════════════════════════════════════════════
       ApiCallback
    ═══════════════════════════════════════════════════════════════════ */

    @Override
    public void onFailure(JSONObject response, String apiName) {
        // A failure reply shows its message in a dialog whose confirm button finishes the
        // activity.
        AppLog.debug(tag, "失敗 = >  " + response);
        try {
            String msg = response.has("message")
                    ? response.getString("message")
                    : getString(R.string.unkoown_error);
            // Keeps the text after the first colon, e.g. "E12:token expired" shows "token
            // expired"; with no colon indexOf gives -1, so the whole message is kept.
            msg = msg.substring(msg.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(msg)
                    .setPositiveButton(R.string.confirm,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface d, int w) {
                                    onCancel();
                                }
                            }).show();
        } catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject obj)
            throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " para = " + para);
        // Only "getappmessage" results are shown; any other api name is just logged.
        switch (apiName) {
            case "getappmessage": showMessage(para); break;
        }
    }

    /* ═══════════════════════════════════════════════════════════════════
       Key 事件
    ═══════════════════════════════════════════════════════════════════ */

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press is handled, not auto-repeats, and returning true keeps the
        // default back handling from also running.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel(); return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
