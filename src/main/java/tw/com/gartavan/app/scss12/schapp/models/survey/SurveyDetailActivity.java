/*
 * Shows one survey's details, taken from the shared user profile, and offers the actions the
 * signed-in account may take on it. The actions appear as a three-column grid of tiles, plus
 * separate delete, preview and review buttons. initActivity reads the account and module auth
 * level, binds the views, then builds the tiles (setupMenu) before filling in the header
 * (showSurveyData), because the header reads the isReviewer flag that setupMenu sets. Every server
 * action goes through SurveyApi with this activity as its ApiCallback; onSuccess dispatches on the
 * API name, and most branches end in reloadSurvey, whose getList reply replaces surveyData and
 * rebuilds both the tiles and the header.
 */
package tw.com.gartavan.app.scss12.schapp.models.survey;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;

import app.api.SurveyApi;
import barcode.BarcodeGenerator;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.TabSelectListener;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.ModuleAuthStore;
import files.DownloadCallback;
import files.FileDownloader;
import files.FilePicker;
import app.model.AccountData;
import app.util.DateTools;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;

public class SurveyDetailActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, TabSelectListener, DownloadCallback {
    /**
     * Simple class name used as the log tag: everything after the last dot of the full class name,
     * so "SurveyDetailActivity".
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".")+1);
    private AccountData account;
    /**
     * Formats the total, finished and unfinished counts with UK grouping, so 1234 is shown as
     * "1,234"; initActivity caps fraction digits at 3.
     */
    private final NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.UK);
    private BarcodeGenerator barcodeGenerator;
    /**
     * Tile entries, each a JSONObject with a "name" label and an "icon" drawable id; setupMenu
     * replaces the list, and SurveyAdapter reads it directly for its size, binding and click
     * dispatch.
     */
    private ArrayList<JSONObject> menuList = new ArrayList();

    private SurveyAdapter adapter;
    private LayoutInflater layoutInflater;
    private ProgressDialog progressDialog;

    private RecyclerView recyclerView;
    private LinearLayout mainLayout, addBtn, moreBtn, lessBtn, reviewLayout;
    private CardView statusLayout, previewBtn, rejectBtn, passBtn;
    private AlleTextView statusText, titleText, stimeText, etimeText, publisherText, imptText, allCountText, doneCountText, undoneCountText, sendtoText, delBtn, memoText, regText;
    private FlexboxLayout statLayout;

    private final String[] menuNames = {"問卷編輯", "填答統計", "填答匯出", "下架問卷","上架問卷","複製問卷", "問卷分享"};
    private final Integer[] menuIcons = {R.drawable.icon_pen_blue3, R.drawable.icon_pie_green, R.drawable.icon_export_orange, R.drawable.icon_paper_down, R.drawable.icon_paper_up, R.drawable.icon_paper_copy, R.drawable.icon_share_purple};
    /**
     * The survey record every view and request reads from; first taken from SchoolApp's user
     * profile, then replaced by each non-empty getList reply.
     */
    private JSONObject surveyData;
    /**
     * Text shown when an insertList reply arrives; the status-change dialogs set it right after
     * they send the request.
     */
    private String toastMessage = "";
    /**
     * Module auth level for "app-survey123"; it stays "1" when the lookup fails, which matches
     * none of the "3" or "4" checks in setupMenu.
     */
    private String authLevel = "1";
    /**
     * True only when setupMenu finds an auth level of "4" and the survey's school number equals
     * the account's; showSurveyData then reveals the review buttons for status "5".
     */
    private boolean isReviewer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.models_survey_detail);

        initActivity();
    }

    /**
     * Downloads only the first entry of the export reply. The URL is built from the server base
     * URL as its prefix, followed by the file uuid. An empty reply array shows an error dialog
     * instead of a download.
     */
    private void downloadExportFile(JSONArray jsonArray) throws JSONException {
        if (jsonArray.length() < 1) {
            new AlertDialog.Builder(SurveyDetailActivity.this)
                    .setTitle(R.string.error)
                    .setMessage("沒有取得下載路徑")
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } else {
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            String filename = jsonObject.optString("filename");
            String uuid = jsonObject.optString("uuid");
            // The server base URL is the prefix here. The same pattern builds every
            // URL in this class.
            String downloadUrl = SchoolApp.getInstance().getTargetUrlBase().concat("oauth_download/service/binary/").concat(uuid);
            AppLog.log(tag, "downloadUrl = " + downloadUrl);
            FileDownloader.download(SurveyDetailActivity.this, downloadUrl, filename);
        }
    }

    /**
     * Takes the survey record from SchoolApp's shared user profile, so the caller must have stored
     * it there before starting this activity.
     */
    private void loadSurveyData() {
        surveyData = SchoolApp.getInstance().getUserProfile();
    }

    /**
     * Order matters: views must exist before listeners are set, listeners must exist before
     * showSurveyData fakes a click on lessBtn, and setupMenu must set isReviewer before
     * showSurveyData reads it.
     */
    private void initActivity() {
        this.account = AccountRepository.getInstance(this).getAccount();

        this.adapter = new SurveyAdapter(this);
        this.layoutInflater = LayoutInflater.from(this);

        numberFormat.setMaximumFractionDigits(3);
        this.barcodeGenerator = new BarcodeGenerator(this);

        loadAuthLevel();
        loadSurveyData();
        initViews();
        initToolbar();
        setupListeners();
        setupMenu();
        showSurveyData();
    }

    /**
     * Looks up the module permission; any exception, including a missing entry for the module, is
     * printed and the default "1" is kept.
     */
    private void loadAuthLevel() {
        try {
            ModuleAuthStore moduleAuthStore = ModuleAuthStore.getInstance(this);
            this.authLevel = moduleAuthStore.findByModule("app-survey123").getAuth();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the header from surveyData and picks the colours and visibility from the status code.
     * Counts are written only when a "calc" object is present, so without one the count texts keep
     * their earlier values.
     */
    private void showSurveyData() {
        String status = surveyData.optString("status");
        String name = surveyData.optString("name");
        String memo = surveyData.optString("memo");
        String stime = surveyData.optString("stime");
        String etime = surveyData.optString("etime");
        String stimeStr = DateTools.formatWithPattern(stime, false, "8");
        String etimeStr = DateTools.formatWithPattern(etime, false, "8");
        String showTeaname = String.format("%s%s 發布", surveyData.optString("schname"), surveyData.optString("teaname"));
        String imptname = surveyData.optString("impt_name");
        JSONObject countObject = surveyData.optJSONObject("calc");
        JSONArray sendTo = surveyData.optJSONArray("sendto_name");

        String registered = surveyData.optString("registered");

        // Joins the recipient names with "、", so ["A","B","C"] gives "A、B、C"; an entry that cannot
        // be read as a string is skipped after the stack trace is printed.
        String sendtoStr = "";
        for (int i = 0; i < sendTo.length(); i++) {
            try {
                String sendtoName = sendTo.getString(i);
                if (sendtoStr.equals("")) {
                    sendtoStr = sendtoName;
                } else {
                    sendtoStr = String.format("%s、%s", sendtoStr, sendtoName);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Resets both areas first, because a reload may move the survey out of status "5" and the
        // grid must come back.
        this.recyclerView.setVisibility(View.VISIBLE);
        this.reviewLayout.setVisibility(View.GONE);

        // Status codes "0", "1", "2", "3" and "5" each get a label and a colour pair; any other
        // code leaves the status text and colours as they were.
        if (status.equals("0")) {
            this.statusText.setText("草稿");
            this.statusLayout.setCardBackgroundColor(Color.parseColor("#19a6e5"));
            this.mainLayout.setBackgroundColor(Color.parseColor("#e6f7ff"));
        } else if (status.equals("1")) {
            this.statusText.setText("填寫中");
            this.statusLayout.setCardBackgroundColor(Color.parseColor("#12a38c"));
            this.mainLayout.setBackgroundColor(Color.parseColor("#f0fff0"));
        } else if (status.equals("2")) {
            this.statusText.setText("已截止");
            this.statusLayout.setCardBackgroundColor(Color.parseColor("#909090"));
            this.mainLayout.setBackgroundColor(Color.parseColor("#fafbfd"));
        } else if (status.equals("3")) {
            this.statusText.setText("已下架");
            this.statusLayout.setCardBackgroundColor(Color.parseColor("#f57368"));
            this.mainLayout.setBackgroundColor(Color.parseColor("#fff1f0"));
        } else if (status.equals("5")) {
            this.statusText.setText("待審核");
            this.statusLayout.setCardBackgroundColor(Color.parseColor("#ff9d23"));
            this.mainLayout.setBackgroundColor(Color.parseColor("#fffeef"));

            // For status "5" the tile grid is always hidden, and the review buttons appear only
            // for a reviewer, so other accounts see neither.
            if (this.isReviewer) {
                this.reviewLayout.setVisibility(View.VISIBLE);
            }
            this.recyclerView.setVisibility(View.GONE);
        }

        this.titleText.setText(name);
        this.stimeText.setText(stimeStr);
        this.etimeText.setText(etimeStr);
        this.publisherText.setText(showTeaname);
        this.imptText.setText(imptname);
        this.memoText.setText(memo);
        this.sendtoText.setText(sendtoStr);

        // The statistics block stays visible only for the "sch" role; it is never made visible
        // again here once hidden.
        if (!this.account.getRole().equals("sch")) {
            this.statLayout.setVisibility(View.GONE);
        }

        if (countObject != null) {
            int total = countObject.optInt("total");
            int finished = countObject.optInt("finished");
            int unfinished = countObject.optInt("unfinished");

            this.allCountText.setText(String.format("全部%s人", numberFormat.format(total)));
            this.doneCountText.setText(String.format("已填寫%s人", numberFormat.format(finished)));
            this.undoneCountText.setText(String.format("未填寫%s人", numberFormat.format(unfinished)));
        }

        // Only the string "1" counts as a registered survey; any other value, including a missing
        // field, shows the unregistered label.
        if (registered.equals("1")) {
            this.regText.setText("記名問卷");
        } else {
            this.regText.setText("不記名問卷");
        }

        // Runs the collapse logic once, so a memo longer than three lines starts clipped to three
        // with the more button shown.
        this.lessBtn.performClick();
    }

    /**
     * Binds every view field by id; every other method in the class assumes these are non-null, so
     * this must run before anything that touches them.
     */
    private void initViews() {
        this.mainLayout = findViewById(R.id.layout);
        this.statusLayout = findViewById(R.id.statusLayout);
        this.statusText = findViewById(R.id.statusText);
        this.titleText = findViewById(R.id.titleText);
        this.stimeText = findViewById(R.id.stimeText);
        this.etimeText = findViewById(R.id.etimeText);
        this.publisherText = findViewById(R.id.publisherText);
        this.imptText = findViewById(R.id.imptText);
        this.allCountText = findViewById(R.id.allCountText);
        this.doneCountText = findViewById(R.id.doneCountText);
        this.undoneCountText = findViewById(R.id.undoneCountText);
        this.statLayout = findViewById(R.id.statLayout);
        this.sendtoText = findViewById(R.id.sendtoText);
        this.addBtn = findViewById(R.id.addBtn);
        this.recyclerView = findViewById(R.id.recyclerView);
        this.delBtn = findViewById(R.id.delBtn);
        this.previewBtn = findViewById(R.id.previewBtn);
        this.memoText = findViewById(R.id.memoText);
        this.moreBtn = findViewById(R.id.moreBtn);
        this.lessBtn = findViewById(R.id.lessBtn);
        this.regText = findViewById(R.id.regText);
        this.reviewLayout = findViewById(R.id.reviewLayout);
        this.rejectBtn = findViewById(R.id.rejectBtn);
        this.passBtn = findViewById(R.id.passBtn);

        // Three tiles per row; the adapter is attached here, while menuList is filled later by
        // setupMenu.
        this.recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        this.recyclerView.setAdapter(this.adapter);
    }

    /**
     * Builds the tile list from the account's school, auth level and identity and the survey's
     * school, owner, status and registered flag. The tiles are added in a fixed order, and any
     * tile not listed is left out.
     */
    private void setupMenu() {
        this.menuList = new ArrayList();

        String teaid = surveyData.optString("teaidno");
        String schno = surveyData.optString("schno");
        String status = surveyData.optString("status");
        String registered = surveyData.optString("registered");

        this.isReviewer = false;

        boolean showEditBtn = false;
        boolean showStatBtn = false;
        boolean showExportBtn = false;
        boolean showDownBtn = false;
        boolean showUpBtn = false;
        boolean showCopyBtn = false;
        boolean showShareBtn = false;
        boolean showReSendBtn = false;
        boolean showDelBtn = false;

        // An account whose school number ends in "9999" with level "4" gets every action on any
        // survey, but becomes a reviewer only for surveys of its own school.
        if (this.account.getSchno().endsWith("9999") && this.authLevel.equals("4")) {
            if (schno.equals(this.account.getSchno())) {
                this.isReviewer = true;
            }

            showEditBtn = true;
            showStatBtn = true;
            showExportBtn = true;
            showDownBtn = true;
            showUpBtn = true;
            showCopyBtn = true;
            showShareBtn = true;
            showDelBtn = true;

            // Resend is offered only on a survey in status "1" that is registered; the same rule
            // repeats in each branch below.
            if (status.equals("1") && registered.equals("1")) {
                showReSendBtn = true;
            }
        } else if (this.account.getSchno().endsWith("9999") && this.authLevel.equals("3")) {
            if (this.account.getIdentity().equals(teaid)) {
                showEditBtn = true;
                showStatBtn = true;
                showExportBtn = true;
                showCopyBtn = true;
                showShareBtn = true;
                showDelBtn = true;

                if (status.equals("1") && registered.equals("1")) {
                    showReSendBtn = true;
                }
            }
        } else if (this.authLevel.equals("4")) {
            if (schno.equals(this.account.getSchno())) {
                this.isReviewer = true;

                showEditBtn = true;
                showStatBtn = true;
                showExportBtn = true;
                showDownBtn = true;
                showUpBtn = true;
                showCopyBtn = true;
                showShareBtn = true;
                showDelBtn = true;

                if (status.equals("1") && registered.equals("1")) {
                    showReSendBtn = true;
                }
            }
        } else {
            // Head or IT staff always see statistics; the other actions still need ownership. This
            // check comes before the level "3" branch, so such staff never reach it.
            if (AccountRepository.getInstance(this).isHeadOrItStaff()) {
                showStatBtn = true;

                if (this.account.getIdentity().equals(teaid)) {
                    showEditBtn = true;
                    showExportBtn = true;
                    showDownBtn = true;
                    showUpBtn = true;
                    showCopyBtn = true;
                    showShareBtn = true;
                    showDelBtn = true;

                    if (status.equals("1") && registered.equals("1")) {
                        showReSendBtn = true;
                    }
                }
            } else if (this.authLevel.equals("3")) {
                if (this.account.getIdentity().equals(teaid)) {
                    showEditBtn = true;
                    showStatBtn = true;
                    showExportBtn = true;
                    showCopyBtn = true;
                    showShareBtn = true;
                    showDelBtn = true;

                    if (status.equals("1") && registered.equals("1")) {
                        showReSendBtn = true;
                    }
                }
            }
        }

        // These filters run after every branch: registered surveys never get the share tile,
        // taking down needs status "1", and putting up needs status "0". For example, a level "4"
        // owner of a draft (status "0") ends up with up but not down.
        if (registered.equals("1")) {
            showShareBtn = false;
        }

        if (showDownBtn && !status.equals("1")) {
            showDownBtn = false;
        }

        if (showUpBtn && !status.equals("0")) {
            showUpBtn = false;
        }

        // Each "name" must match a case label in SurveyItemHolder's click switch exactly, because
        // clicks dispatch on this text.
        if (showEditBtn) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("name", "問卷編輯");
                jsonObject.put("icon", R.drawable.icon_pen_blue3);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.menuList.add(jsonObject);
        }

        if (showStatBtn) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("name", "填答統計");
                jsonObject.put("icon", R.drawable.icon_pie_green);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.menuList.add(jsonObject);
        }

        if (showExportBtn) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("name", "填答匯出");
                jsonObject.put("icon", R.drawable.icon_export_orange);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.menuList.add(jsonObject);
        }

        if (showDownBtn) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("name", "下架問卷");
                jsonObject.put("icon", R.drawable.icon_paper_down);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.menuList.add(jsonObject);
        }

        if (showUpBtn) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("name", "上架問卷");
                jsonObject.put("icon", R.drawable.icon_paper_up);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.menuList.add(jsonObject);
        }

        if (showCopyBtn) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("name", "複製問卷");
                jsonObject.put("icon", R.drawable.icon_paper_copy);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.menuList.add(jsonObject);
        }

        if (showShareBtn) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("name", "問卷分享");
                jsonObject.put("icon", R.drawable.icon_share_purple);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.menuList.add(jsonObject);
        }

        if (showReSendBtn) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("name", "補發問卷");
                jsonObject.put("icon", R.drawable.icon_send_orange);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.menuList.add(jsonObject);
        }

        // The delete button sits outside the grid, so its visibility is set here rather than
        // through menuList.
        if (showDelBtn) {
            this.delBtn.setVisibility(View.VISIBLE);
        } else {
            this.delBtn.setVisibility(View.GONE);
        }

        // Needed because menuList was replaced by a new list that the adapter reads directly.
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Wires the fixed buttons; delete, reject and pass each ask for confirmation before any
     * request is sent.
     */
    private void setupListeners() {
        this.delBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new AlertDialog.Builder(SurveyDetailActivity.this)
                        .setTitle(R.string.notice)
                        .setMessage("確認刪除問卷（不可恢復）？")
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                deleteSurvey();
                            }
                        })
                        .setNeutralButton(R.string.cancel, null)
                        .show();
            }
        });

        // Opens the survey page in SurveySheetDialog with "test" set. A non-empty "param" takes
        // precedence and builds a param URL; otherwise result_uuid is used, and an empty
        // result_uuid shows a notice and opens nothing.
        this.previewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String result_uuid = surveyData.optString("result_uuid");
                String param = surveyData.optString("param");
                SurveySheetDialog dialog = SurveySheetDialog.getInstance();
                Bundle bundle = new Bundle();
                String url = String.format("%smodule/survey123/module/survey123/a4/welcome?uuid=%s", SchoolApp.getInstance().getTargetUrlBase(), result_uuid);

                if (!param.isEmpty()) {
                    url = String.format("%smodule/survey123/module/survey123/a4/welcome?param=%s", SchoolApp.getInstance().getTargetUrlBase(), param);
                } else if (result_uuid.isEmpty()) {
                    new AlertDialog.Builder(SurveyDetailActivity.this)
                            .setTitle(R.string.notice)
                            .setMessage("找不到問卷")
                            .setPositiveButton(R.string.confirm, null)
                            .show();

                    return;
                }
                AppLog.log(tag, "url = " + url);
                bundle.putString("url", url);
                bundle.putBoolean("test", true);
                dialog.setArguments(bundle);
                dialog.show(getSupportFragmentManager(), "surveySheetDialog");
            }
        });

        // Lifts the line limit first, then measures after layout via post, because getLineCount is
        // only valid once the text has been laid out again.
        this.moreBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                memoText.setMaxLines(Integer.MAX_VALUE);
                moreBtn.setVisibility(View.GONE);

                // The less button appears only when the full memo really exceeds three lines.
                memoText.post(new Runnable() {
                    @Override
                    public void run() {
                        int lineCount = memoText.getLineCount();
                        AppLog.log(tag, "lineCount = " + lineCount);

                        if (lineCount > 3) {
                            lessBtn.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });

        // Measures after layout, then clips to three lines and shows more only when the memo is
        // longer than three; the less button is hidden in every case.
        this.lessBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                memoText.post(new Runnable() {
                    @Override
                    public void run() {
                        int lineCount = memoText.getLineCount();
                        AppLog.log(tag, "lineCount = " + lineCount);

                        if (lineCount > 3) {
                            moreBtn.setVisibility(View.VISIBLE);
                            memoText.setMaxLines(3);
                        }

                        lessBtn.setVisibility(View.GONE);
                    }
                });
            }
        });

        // Reject and pass both call approveSurvey, with "0" for reject and "1" for pass; the reply
        // comes back as "updateList".
        this.rejectBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new AlertDialog.Builder(SurveyDetailActivity.this)
                        .setTitle(R.string.notice)
                        .setMessage("是否退回申請？")
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                approveSurvey("0");
                            }
                        })
                        .setNeutralButton(R.string.cancel, null)
                        .show();
            }
        });

        this.passBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new AlertDialog.Builder(SurveyDetailActivity.this)
                        .setTitle(R.string.notice)
                        .setMessage("是否通過審核？")
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                approveSurvey("1");
                            }
                        })
                        .setNeutralButton(R.string.cancel, null)
                        .show();
            }
        });
    }

    /**
     * Adds the toolbar fragment when the container is empty and replaces it otherwise, so a second
     * toolbar never stacks over the first, for example after the activity is recreated.
     */
    private void initToolbar() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        //如果fragment未存在，则新建一个fragment实例
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance("電子問卷", 1));
            transaction.commit();

        } else {
            transaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("電子問卷", 1));
            transaction.commit();
        }
    }

    /**
     * Builds the share dialog. The QR code is made once per opening and reused by the save button,
     * so the saved image always matches the one displayed.
     */
    private void showShareDialog() {
        // Returns at once on a rapid repeat click, so a double tap cannot open two dialogs.
        if (SchoolApp.getInstance().isRapidClick()) {
            return;
        }

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_survey_detail_share, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);

        final EditText mailEdit = view.findViewById(R.id.mailEdit);
        final CardView sendBtn = view.findViewById(R.id.sendBtn);
        final ImageView qrcodePic = view.findViewById(R.id.qrcodePic);
        final LinearLayout downloadBtn = view.findViewById(R.id.downloadBtn);
        final LinearLayout shareBtn = view.findViewById(R.id.shareBtn);

        final String title = surveyData.optString("name");
        // Always uses the param form of the welcome URL, even when param is empty, unlike the
        // preview button, which falls back to result_uuid.
        final String url = String.format("%smodule/survey123/module/survey123/a4/welcome?param=%s", SchoolApp.getInstance().getTargetUrlBase(), surveyData.optString("param"));
        // Draws the survey name at text size 20 in black and attaches it as a label to the QR code
        // of the URL.
        final Bitmap qrcodeBitmap = this.barcodeGenerator.createQrCodeWithLabel(url, this.barcodeGenerator.createTextBitmap(title, 20.0F, Color.BLACK));
        qrcodePic.setImageBitmap(qrcodeBitmap);

        // Sends whatever is typed in the box as-is; sendMail does no checking of its own, and the
        // reply arrives as "insertMail".
        sendBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String mailAddress = mailEdit.getText().toString();
                sendMail(mailAddress);
            }
        });
        // Hands the plain URL to the system chooser as shared text.
        shareBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing URL");
                shareIntent.putExtra(Intent.EXTRA_TEXT, url);
                startActivity(Intent.createChooser(shareIntent, "Share URL"));
            }
        });
        downloadBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Saves the bitmap under the survey name plus "_QRCode" and judges success only by
                // whether a file exists at the returned path.
                String filePath = ImageTools.saveBitmap(SurveyDetailActivity.this, qrcodeBitmap, String.format("%s_QRCode", title));
                File file = new File(filePath);

                if (file.exists()) {
                    Toast.makeText(SurveyDetailActivity.this, "儲存成功", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(SurveyDetailActivity.this, "儲存失敗", Toast.LENGTH_LONG).show();
                }
            }
        });

        final AlertDialog dialog = builder.create();
        // Makes the window background transparent so only the inflated layout's own shape shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * Sends the survey uuid for export; the caller must already have shown progressDialog, because
     * the "survey_export" branch of onSuccess dismisses it. The reply leads to downloadExportFile.
     */
    public void exportSurvey() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("survey_uuid", surveyData.optString("uuid"));

            SurveyApi api = new SurveyApi(SurveyDetailActivity.this);
            api.exportSurvey(SchoolApp.getInstance().getTargetUrlBase(), jsonObject, SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the review decision with method "approve" and the given status, and shows a progress
     * dialog that the "updateList" branch dismisses.
     */
    public void approveSurvey(String status) {
        try {
            this.progressDialog = new ProgressDialog(SurveyDetailActivity.this);
            this.progressDialog.setMessage("資料處理中");
            this.progressDialog.show();

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("method", "approve");
            jsonObject.put("survey_uuid", surveyData.optString("uuid"));
            jsonObject.put("status", status);

            SurveyApi api = new SurveyApi(SurveyDetailActivity.this);
            api.updateSurveyList(SchoolApp.getInstance().getTargetUrlBase(), jsonObject, SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every exit path (back key, toolbar cancel, reset, delete, a copy result) ends here, so
     * finishing and any result already set happen in one place.
     */
    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onTabSelected(int position) {

    }

    /**
     * Reset is treated the same as cancel and closes the screen.
     */
    @Override
    public void onReset2() {
        onCancel();
    }

    /**
     * Called when an export download finishes; the UI work is posted to the main thread, then the
     * file is offered to the system share sheet.
     */
    @Override
    public void onDownloadComplete(final JSONObject para, final String path) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(SurveyDetailActivity.this, "下載完成", Toast.LENGTH_LONG).show();
                AppLog.log(tag, "path = " + path);

                // From Android 10 (Q) on, the path is parsed as a URI string as-is; below that it
                // is turned into a File and shared through a content URI from FilePicker.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Uri uri = Uri.parse(path);
                    String mimeType = FilePicker.getMimeType(SurveyDetailActivity.this, uri);

                    Intent fileIntent = new Intent();
                    fileIntent.setAction(Intent.ACTION_SEND);
                    fileIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    fileIntent.setType(mimeType);

                    Intent shareIntent = Intent.createChooser(fileIntent, null);
                    startActivity(shareIntent);
                } else {
                    FilePicker filePicker = new FilePicker(SurveyDetailActivity.this);

                    try {
                        File file = filePicker.getFileFromPath(path);

                        Intent fileIntent = new Intent();
                        fileIntent.setAction(Intent.ACTION_SEND);
                        fileIntent.putExtra(Intent.EXTRA_STREAM, filePicker.getUriForFile(SurveyDetailActivity.this, file));
                        fileIntent.setType(filePicker.getMimeTypeOfFile(file));

                        Intent shareIntent = Intent.createChooser(fileIntent, null);
                        startActivity(shareIntent);
                    } catch (IOException e) {
                        // If the file cannot be resolved, only the stack trace is printed and no
                        // chooser opens, though the download toast has already shown.
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Shows the server message, or the generic error string when there is none, in an error
     * dialog.
     */
    @Override
    public void onFailure(JSONObject para, String apiName) {
        try {
            String error = "";

            if (para.has("message")) {
                error = para.getString("message");
            } else {
                error = getString(R.string.unkoown_error);
            }

            // Keeps only the text after the first colon, so "Error: timeout" becomes " timeout";
            // with no colon, indexOf gives -1 and the whole text stays.
            error = error.substring(error.indexOf(":")+1);

            new AlertDialog.Builder(SurveyDetailActivity.this)
                    .setTitle(R.string.error)
                    .setMessage(error)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any OK result is passed on to this activity's caller. Request 101 (copy) closes this screen,
     * and request 100 (edit) reloads the survey; other codes only pass the result on.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);

            if(requestCode == 101) {
                onCancel();
            } else if (requestCode == 100) {
                reloadSurvey();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event is handled, so a held key does not call onCancel repeatedly.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true; // We've handled it, don't run any other onKeyDown stuff
        }
        return super.onKeyDown(keyCode, event); // Do default if it's not handled here
    }

    /**
     * Dispatches each successful reply by API name. Branches that change the survey set RESULT_OK
     * so the caller knows to refresh, and most of them reload the survey.
     */
    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject jsonObject) throws JSONException {
        AppLog.log(tag, "ApiName = " + apiName + " para = " + para);

        switch (apiName) {
            case "survey_export":
                // The export branch dismisses the dialog the export tile showed before calling
                // exportSurvey.
                this.progressDialog.dismiss();

                downloadExportFile(para);
                break;
            // Reply to a status change from updateSurveyStatus; it shows the text the confirming
            // dialog stored, then reloads so the status and tiles match the new state.
            case "insertList":
                setResult(Activity.RESULT_OK);
                Toast.makeText(SurveyDetailActivity.this, this.toastMessage, Toast.LENGTH_LONG).show();
                reloadSurvey();
                break;
            // Reply to approveSurvey; afterwards the reload normally moves the survey out of
            // status "5", which hides the review buttons again.
            case "updateList":
                setResult(Activity.RESULT_OK);
                this.progressDialog.dismiss();
                Toast.makeText(SurveyDetailActivity.this, "資料處理成功", Toast.LENGTH_LONG).show();
                reloadSurvey();
                break;
            case "insertResult":
                this.progressDialog.dismiss();

                // A reply "value" above 0 means surveys were resent; 0, a missing value or a
                // negative value shows the nothing-to-resend message. An empty reply shows
                // nothing, though the progress dialog is still dismissed.
                if (para.length() > 0) {
                    JSONObject response = para.getJSONObject(0);
                    int value = response.optInt("value");

                    if (value > 0) {
                        Toast.makeText(SurveyDetailActivity.this, "補發成功", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(SurveyDetailActivity.this, "不需補發！", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case "insertMail":
                this.progressDialog.dismiss();
                Toast.makeText(SurveyDetailActivity.this, "發送成功", Toast.LENGTH_LONG).show();
                break;
            // Replaces surveyData with the fresh copy, rebuilds the tiles and redraws the header.
            case "getList":
                if (para.length() > 0) {
                    this.surveyData = para.getJSONObject(0);

                    setupMenu();
                    showSurveyData();
                }
                break;
            // Closes the screen right after a delete, because the record no longer exists to
            // reload.
            case "deleteList":
                setResult(Activity.RESULT_OK);
                Toast.makeText(SurveyDetailActivity.this, "刪除成功", Toast.LENGTH_LONG).show();
                onCancel();
                break;
        }
    }

    /**
     * Deletes by "uuid" (not "survey_uuid"); the reply arrives as "deleteList" and closes the
     * screen.
     */
    public void deleteSurvey() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("uuid", this.surveyData.optString("uuid"));

            SurveyApi api = new SurveyApi(SurveyDetailActivity.this);
            api.deleteSurveyList(SchoolApp.getInstance().getTargetUrlBase(), jsonObject, SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests a fresh copy of the current survey by uuid; the "getList" branch then replaces
     * surveyData and redraws the screen.
     */
    public void reloadSurvey() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("uuid", this.surveyData.optString("uuid"));

            SurveyApi api = new SurveyApi(SurveyDetailActivity.this);
            api.getSurveyList(SchoolApp.getInstance().getTargetUrlBase(), jsonObject, SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the new status code: "3" from the take-down tile and "1" from the put-up tile. The
     * reply arrives as "insertList".
     */
    public void updateSurveyStatus(String status) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("uuid", this.surveyData.optString("uuid"));
            jsonObject.put("status", status);

            SurveyApi api = new SurveyApi(SurveyDetailActivity.this);
            api.insertSurveyList(SchoolApp.getInstance().getTargetUrlBase(), jsonObject, SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the share mail with method "send_mail" and the server base URL as "domain"; the
     * progress dialog stays up until the "insertMail" reply dismisses it.
     */
    public void sendMail(String mail) {
        try {
            this.progressDialog = new ProgressDialog(SurveyDetailActivity.this);
            this.progressDialog.setMessage("資料處理中");
            this.progressDialog.show();

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("survey_uuid", this.surveyData.optString("uuid"));
            jsonObject.put("mail", mail);
            jsonObject.put("method", "send_mail");
            jsonObject.put("domain", SchoolApp.getInstance().getTargetUrlBase());

            SurveyApi api = new SurveyApi(SurveyDetailActivity.this);
            api.insertSurveyMail(SchoolApp.getInstance().getTargetUrlBase(), jsonObject, SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server to resend the registered survey with method "patch_result"; the reply
     * arrives as "insertResult", whose value tells whether anything was resent.
     */
    public void resendSurvey() {
        try {
            this.progressDialog = new ProgressDialog(SurveyDetailActivity.this);
            this.progressDialog.setMessage("資料處理中");
            this.progressDialog.show();

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("method", "patch_result");
            jsonObject.put("survey_uuid",  this.surveyData.optString("uuid"));

            SurveyApi api = new SurveyApi(SurveyDetailActivity.this);
            api.insertSurveyResult(SchoolApp.getInstance().getTargetUrlBase(), jsonObject, SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Grid adapter over the outer class's menuList; it keeps no copy, so any change to the list
     * needs a notifyDataSetChanged to show.
     */
    class SurveyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;

        public SurveyAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        public int getItemCount() {
            return menuList.size();
        }

        /**
         * The "icon" entry holds a drawable resource id stored as a JSON number, read back with
         * optInt.
         */
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            SurveyItemHolder h = (SurveyItemHolder) holder;
            JSONObject jsonObject = menuList.get(position);

            String title = jsonObject.optString("name");
            int icon = jsonObject.optInt("icon");

            h.titleText.setText(title);
            h.iconImage.setImageResource(icon);
        }

        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_survey_detail_item, parent, false);
            return new SurveyItemHolder(view);
        }

        /**
         * Binds one tile and dispatches its click on the tile's label text.
         */
        class SurveyItemHolder extends RecyclerView.ViewHolder {
            CardView cardLayout;
            AlleTextView titleText;
            ImageView iconImage;

            public SurveyItemHolder(View itemView) {
                super(itemView);
                this.cardLayout = itemView.findViewById(R.id.layout);
                this.titleText = itemView.findViewById(R.id.titleText);
                this.iconImage = itemView.findViewById(com.youth.banner.R.id.icon);

                cardLayout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // getAdapterPosition is negative (NO_POSITION) while the tile is detached
                        // or a layout update is pending, so the click is ignored instead of
                        // indexing menuList with -1.
                        if (getAdapterPosition() < 0) {
                            return;
                        }

                        JSONObject jsonObject = menuList.get(getAdapterPosition());
                        final String uuid = surveyData.optString("uuid");
                        AppLog.log(tag, "uuid = " + uuid);

                        String showTitle = jsonObject.optString("name");

                        // Labels must match those set in setupMenu; a label with no case here does
                        // nothing when clicked.
                        switch (showTitle) {
                            // Edit uses request code 100, so an OK result reloads this screen
                            // through onActivityResult.
                            case "問卷編輯":
                                Intent intent = new Intent(SurveyDetailActivity.this, SurveyEditActivity.class);
                                intent.putExtra("uuid", uuid);
                                intent.putExtra("isedit", true);
                                startActivityForResult(intent, 100);
                                break;
                            case "填答統計": {
                                // Puts the current survey into the shared user profile before
                                // starting the statistics screen; the uuid also travels in the
                                // "param" extra as a JSON string with method "stat".
                                SchoolApp.getInstance().setUserProfile(surveyData);

                                Intent statIntent = new Intent(SurveyDetailActivity.this, SurveyStatActivity.class);
                                JSONObject statParam = new JSONObject();
                                try {
                                    statParam.put("method", "stat");
                                    statParam.put("survey_uuid", uuid);
                                    statIntent.putExtra("param", statParam.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                startActivity(statIntent);
                                break;
                            }
                            case "填答匯出":
                                // The dialog is shown here instead of in exportSurvey; the
                                // "survey_export" reply dismisses it.
                                progressDialog = new ProgressDialog(SurveyDetailActivity.this);
                                progressDialog.setMessage("資料處理中");
                                progressDialog.show();
                                exportSurvey();
                                break;
                            case "下架問卷":
                                new AlertDialog.Builder(SurveyDetailActivity.this)
                                        .setTitle(R.string.notice)
                                        .setMessage("確認下架問卷？")
                                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The stored toast text is shown by the "insertList"
                                                // branch of onSuccess when the server replies.
                                                updateSurveyStatus("3");
                                                setToastMessage("下架成功");
                                            }
                                        })
                                        .setNeutralButton(R.string.cancel, null)
                                        .show();
                                break;
                            case "上架問卷":
                                new AlertDialog.Builder(SurveyDetailActivity.this)
                                        .setTitle(R.string.notice)
                                        .setMessage("確認上架問卷？")
                                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                updateSurveyStatus("1");
                                                setToastMessage("上架成功");
                                            }
                                        })
                                        .setNeutralButton(R.string.cancel, null)
                                        .show();
                                break;
                            case "複製問卷":
                                // Copy uses request code 101, so an OK result closes this screen
                                // instead of reloading it.
                                Intent copyIntent = new Intent(SurveyDetailActivity.this, SurveyEditActivity.class);
                                copyIntent.putExtra("uuid", uuid);
                                copyIntent.putExtra("iscopy", true);
                                startActivityForResult(copyIntent, 101);
                                break;
                            case "問卷分享":
                                showShareDialog();
                                break;
                            case "補發問卷":
                                // Confirms before resending; resendSurvey shows its own progress
                                // dialog.
                                new AlertDialog.Builder(SurveyDetailActivity.this)
                                        .setTitle(R.string.notice)
                                        .setMessage("當記名問卷建立後，又有新註冊家長時，可使用本功能補發記名問卷給新註冊之家長。\n確定補發此記名問卷？")
                                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                resendSurvey();
                                            }
                                        })
                                        .setNeutralButton(R.string.cancel, null)
                                        .show();
                                break;
                        }
                    }
                });
            }
        }
    }

    /**
     * Stores the text the next "insertList" success toast will show.
     */
    private void setToastMessage(String message) {
        this.toastMessage = message;
    }
}
