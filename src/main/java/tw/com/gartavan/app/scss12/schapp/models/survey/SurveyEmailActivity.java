/*
 * Shows one survey's details and its list of email recipients, lets the user add or remove an
 * address, and exports the answers as a spreadsheet that is downloaded and handed to a share
 * chooser. onCreate builds the page through setupPage, which reads the survey JSON from SchoolApp,
 * fills the header views and starts the first recipient-list request. Each SurveyApi request
 * passes this activity as its callback, and onSuccess routes every result by API name: a list
 * result refills mailList for the inner adapter, an insert or delete triggers a fresh list
 * request, and an export result starts a file download. A finished download returns through
 * onDownloadComplete, which opens a chooser to share the file. The survey object, mailList and the
 * current progressDialog are shared by these steps, and a busy dialog shown before a request is
 * dismissed by a later callback.
 */
package tw.com.gartavan.app.scss12.schapp.models.survey;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.api.SurveyApi;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.TabSelectListener;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.util.TextUtil;
import app.util.DateTools;
import app.model.AccountData;

import com.google.android.flexbox.FlexboxLayout;

import files.DownloadCallback;
import files.FileDownloader;
import files.FilePicker;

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

/**
 * Serves as the receiver for the ApiCallback, ActionListener, TabSelectListener and
 * DownloadCallback interfaces, so control comes back here through the overridden methods below.
 */
public class SurveyEmailActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, TabSelectListener, DownloadCallback {

    /**
     * Keeps only the text after the last dot of the fully qualified class name, so
     * "a.b.SurveyEmailActivity" becomes "SurveyEmailActivity"; it is used as the log tag.
     */
    private final String simpleName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private LayoutInflater inflater;
    /**
     * The UK format groups thousands with commas, so a total of 1234 is shown as "1,234";
     * setupPage also caps the fraction digits at three.
     */
    private final NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.UK);
    /**
     * Reassigned by each action that shows a busy indicator, so a later dismiss acts on the most
     * recently created dialog.
     */
    private ProgressDialog progressDialog;
    private AccountData accountData;
    private MailAdapter mailAdapter;
    /**
     * Shared with MailAdapter, which reads this field directly; showMailList assigns a new list
     * and then notifies the adapter.
     */
    private ArrayList<JSONObject> mailList = new ArrayList<>();
    private RecyclerView recyclerView;
    private CardView statusCard;
    private AlleTextView statusText, titleText, startTimeText, endTimeText, publisherText, imptText;

    private AlleTextView allCountText, doneCountText, undoneCountText;
    private FlexboxLayout statLayout;
    private LinearLayout contentLayout;
    private AlleTextView shareButton;
    private LinearLayout addButton;

    /**
     * Read once in loadSurvey; its "uuid" keys every list, insert and export request, and its
     * other fields fill the header.
     */
    private JSONObject survey;

    /**
     * Only the first entry of the export result is used; an empty array shows an error alert
     * instead of downloading. The outcome of the download arrives later in onDownloadComplete.
     */
    private void downloadExportFile(JSONArray array) throws JSONException {

        if (array.length() < 1){

            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage("沒有取得下載路徑")
                    .setPositiveButton(R.string.confirm, null)
                    .show();

        }else {
            JSONObject fileObject = array.getJSONObject(0);
            String filename = fileObject.optString("filename");
            String uuid = fileObject.optString("uuid");
            // The download URL is the server base URL followed by the binary service path and
            // the file uuid.
            FileDownloader.download(this, SchoolApp.getInstance().getTargetUrlBase().concat("oauth_download/service/binary/").concat(uuid), filename);
        }
    }

    /**
     * Takes the survey from the profile object held by SchoolApp; it has to run before
     * bindSurveyInfo and requestMailList read the survey field.
     */
    private void loadSurvey() {
        survey = SchoolApp.getInstance().getUserProfile();
    }

    /**
     * Order matters: the adapter exists before findViews attaches it, the survey is loaded before
     * it is bound and requested, and the views are found before listeners are set. The busy dialog
     * shown here stays up until the first list result or a failure dismisses it.
     */
    private void setupPage() {

        accountData = AccountRepository.getInstance(this).getAccount();
        mailAdapter = new MailAdapter(this);
        inflater = LayoutInflater.from(this);
        numberFormat.setMaximumFractionDigits(3);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();

        loadSurvey();
        findViews();
        showSurveyFragment();
        bindListeners();
        bindSurveyInfo();
        requestMailList();
    }

    private void bindSurveyInfo() {

        String status = survey.optString("status");
        String name = survey.optString("name");
        String startTime = survey.optString("stime");
        String endTime = survey.optString("etime");
        String startText = DateTools.formatWithPattern(startTime, false, "8");
        String endText = DateTools.formatWithPattern(endTime, false, "8");
        // School name and teacher name are joined with no separator before the fixed suffix; a
        // missing key contributes an empty string because optString defaults to "".
        String publisher = String.format("%s%s 發布", survey.optString("schname"), survey.optString("teaname"));
        String impt = survey.optString("impt_name");
        JSONObject calc = survey.optJSONObject("calc");
        JSONArray sendto = survey.optJSONArray("sendto_name");
        String sendTo = "";

        // Joins the recipient group names with "、", so ["A","B","C"] gives "A、B、C"; an entry that
        // throws JSONException is skipped after its stack trace is printed.
        for (int i = 0; i < sendto.length(); i++) {
            try {
                String nowSendTo = sendto.getString(i);

                if (sendTo.equals("")){
                    sendTo = nowSendTo;
                }else {
                    sendTo = String.format("%s、%s", sendTo, nowSendTo);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Status codes "0" to "3" each choose a label, a badge color and a page background; any
        // other value leaves the layout defaults in place.
        if (status.equals("0")) {
            statusText.setText("草稿");
            statusCard.setCardBackgroundColor(Color.parseColor("#19a6e5"));
            contentLayout.setBackgroundColor(Color.parseColor("#e6f7ff"));
        } else if (status.equals("1")) {
            statusText.setText("填寫中");
            statusCard.setCardBackgroundColor(Color.parseColor("#12a38c"));
            contentLayout.setBackgroundColor(Color.parseColor("#f0fff0"));
        } else if (status.equals("2")) {
            statusText.setText("已截止");
            statusCard.setCardBackgroundColor(Color.parseColor("#909090"));
            contentLayout.setBackgroundColor(Color.parseColor("#fafbfd"));
        } else if (status.equals("3")) {
            statusText.setText("已下架");
            statusCard.setCardBackgroundColor(Color.parseColor("#f57368"));
            contentLayout.setBackgroundColor(Color.parseColor("#fff1f0"));
        }

        titleText.setText(name);
        startTimeText.setText(startText);
        endTimeText.setText(endText);
        publisherText.setText(publisher);
        imptText.setText(impt);

        // The count block is shown only when the account role is "sch"; every other role hides it.
        if(!accountData.getRole().equals("sch")) statLayout.setVisibility(View.GONE);

        // Without a "calc" object the count texts keep their layout defaults; a missing count key
        // inside it shows as 0 because optInt defaults to zero.
        if (calc != null) {

            int total = calc.optInt("total");
            int finished = calc.optInt("finished");
            int unfinished = calc.optInt("unfinished");

            allCountText.setText(String.format("全部%s人", numberFormat.format(total)));
            doneCountText.setText(String.format("已填寫%s人", numberFormat.format(finished)));
            undoneCountText.setText(String.format("未填寫%s人", numberFormat.format(unfinished)));

        }
    }

    /**
     * Must run after setContentView and after mailAdapter is created, because it attaches that
     * adapter to the RecyclerView.
     */
    private void findViews() {
        contentLayout = findViewById(R.id.layout);
        statusCard = findViewById(R.id.statusLayout);
        statusText = findViewById(R.id.statusText);
        titleText = findViewById(R.id.titleText);
        startTimeText = findViewById(R.id.stimeText);
        endTimeText = findViewById(R.id.etimeText);
        publisherText = findViewById(R.id.publisherText);
        imptText = findViewById(R.id.imptText);

        allCountText = findViewById(R.id.allCountText);
        doneCountText = findViewById(R.id.doneCountText);
        undoneCountText = findViewById(R.id.undoneCountText);
        statLayout = findViewById(R.id.statLayout);

        addButton = findViewById(R.id.addBtn);
        recyclerView = findViewById(R.id.recyclerView);
        shareButton = findViewById(R.id.shareBtn);
        addButton = findViewById(R.id.addBtn);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mailAdapter);

    }

    /**
     * Dismisses the dialog left by setupPage, insertMail or deleteMail, since each of those ends
     * with a list request. A fresh list is built and the adapter reads the field on every call, so
     * it sees the new rows after notifyDataSetChanged; a non-object item throws JSONException out
     * to onSuccess.
     */
    private void showMailList(JSONArray array) throws JSONException {

        progressDialog.dismiss();
        mailList = new ArrayList<>();

        for (int i = 0; i < array.length(); i++) {

            JSONObject itemObjects = array.getJSONObject(i);
            mailList.add(itemObjects);
        }

        mailAdapter.notifyDataSetChanged();
    }

    private void bindListeners() {


        // Starts an export; the busy dialog shown here is dismissed in onSuccess for
        // "survey_export" or in onFailure.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressDialog = new ProgressDialog(SurveyEmailActivity.this);
                progressDialog.setMessage("資料處理中");
                progressDialog.show();
                exportSurvey();
            }
        });

        // Opens the email entry dialog; the server insert happens only after the entered address
        // passes the check in that dialog.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showExportDialog();
            }
        });

    }

    /**
     * Adds the toolbar fragment when the container is empty and replaces it otherwise, so two
     * toolbars are not stacked; commitAllowingStateLoss avoids an exception if the activity state
     * was already saved.
     */
    private void showSurveyFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTransaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance("電子問卷", 1));
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("電子問卷", 1));
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    private void showExportDialog() {

        // Returns without opening anything when SchoolApp reports the tap as too soon after the
        // previous one, so quick repeated taps do not open several dialogs.
        if (SchoolApp.getInstance().isRapidClick()) return;

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_survey_email, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setView(view);

        AlleTextView fileText = view.findViewById(R.id.fileText);
        EditText mailEdit = view.findViewById(R.id.mailEdit);
        CardView cancelButton = view.findViewById(R.id.cancelBtn);
        CardView confirmButton = view.findViewById(R.id.confirmBtn);

        // Shown only as a label; exportSurvey sends just the survey uuid, not this name.
        fileText.setText(String.format("%s填答結果匯出.xlsx", survey.optString("name")));


        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Not cancelable, so outside taps and the back key leave it open; only the confirm and
        // cancel buttons close it.
        dialog.setCancelable(false);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The pattern's string form is passed to TextUtil together with the field; on a
                // mismatch an error alert appears and this dialog stays open for correction.
                if (TextUtil.isNotMatching(String.valueOf(Patterns.EMAIL_ADDRESS), mailEdit)){

                    new AlertDialog.Builder(SurveyEmailActivity.this)
                            .setTitle(R.string.error)
                            .setMessage(R.string.account_register_input_correct_mail)
                            .setPositiveButton(R.string.confirm, null)
                            .show();

                }else {

                    // The text is read before dismissing; insertMail shows its own busy dialog,
                    // and the list is reloaded once the server confirms the insert.
                    insertMail(mailEdit.getText().toString());
                    dialog.dismiss();
                }

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Finishes the activity; the back key and onReset2 both route here.
     */
    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onTabSelected(int p) {

    }

    @Override
    public void onReset2() {
        onCancel();
    }

    @Override
    public void onDownloadComplete(JSONObject json, final String path) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SurveyEmailActivity.this, "下載完成", Toast.LENGTH_LONG).show();
                AppLog.debug(simpleName,"path = " + path);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Uri contentUri = Uri.parse(path);

                    String mime = FilePicker.getMimeTypeFromUri(SurveyEmailActivity.this, contentUri);

                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                    shareIntent.setType(mime);
                    Intent userChooseTargetIntent = Intent.createChooser(shareIntent,null);
                    startActivity(userChooseTargetIntent);
                } else {
                    FilePicker filePicker = new FilePicker(SurveyEmailActivity.this);
                    try {
                        // If the file cannot be resolved, the IOException is printed and no
                        // chooser opens; the toast has already been shown.
                        File file = FilePicker.getFileFromPath(path);
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        Uri uri;
                        uri = FilePicker.getUriForFile(SurveyEmailActivity.this, file);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        shareIntent.setType(FilePicker.getMimeTypeFromFile(file));
                        Intent userChooseTargetIntent = Intent.createChooser(shareIntent,null);
                        startActivity(userChooseTargetIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        });

    }


    @Override
    public void onFailure(JSONObject json, String apiName) {

        if (progressDialog != null) progressDialog.dismiss();

        String alertString;

        try {
            if (json.has("message")) {
                alertString = json.getString("message");
            } else {
                alertString = this.getString(R.string.unkoown_error);
            }

            alertString = alertString.substring(alertString.indexOf(":") + 1);

            new android.app.AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(alertString)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.models_survey_email);
        setupPage();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the first back-key event is handled, finishing through onCancel; repeat events from
        // a held key fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Adapter over the activity's mailList field, one row per recipient showing its "email" value.
     */
    class MailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;

        public MailAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return mailList.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            MailViewHolder mailViewHolder = (MailViewHolder) holder;

            JSONObject itemJSON = mailList.get(position);
            String eMail = itemJSON.optString("email");

            mailViewHolder.mailText.setText(eMail);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_survey_email_item, parent, false);
            return new MailViewHolder(view);
        }

        class MailViewHolder extends RecyclerView.ViewHolder {

            AlleTextView mailText;
            ImageView deleteButton;

            MailViewHolder(View view) {
                super(view);

                mailText = view.findViewById(R.id.mailText);
                deleteButton = view.findViewById(R.id.delBtn);

                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //deleteAddress

                        if (getAdapterPosition() < 0) return;
                        // The negative-position check above covers a row that is no longer bound
                        // to an adapter position; the row's "uuid" identifies the address to
                        // delete on the server.
                        JSONObject _json = mailList.get(getAdapterPosition());
                        String _uuid = _json.optString("uuid");
                        deleteMail(_uuid);
                    }
                });
            }
        }
    }

    /**
     * Shows a busy dialog and sends the address uuid; on success onSuccess re-requests the list,
     * and that result dismisses the dialog.
     */
    public void deleteMail(String uuid) {
        try {

            progressDialog = new ProgressDialog(SurveyEmailActivity.this);
            progressDialog.setMessage("資料處理中");
            progressDialog.show();

            JSONObject jsonObject = new JSONObject();

            jsonObject.put("uuid", uuid);

            SurveyApi surveyApi = new SurveyApi(this);
            surveyApi.deleteSurveyMail(SchoolApp.getInstance().getTargetUrlBase(), jsonObject, SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows no dialog itself, so callers that want one show it first; the result arrives in
     * onSuccess as "getMail".
     */
    public void requestMailList() {
        try {

            JSONObject jsonObject = new JSONObject();

            jsonObject.put("survey_uuid", survey.optString("uuid"));

            SurveyApi surveyApi = new SurveyApi(this);
            surveyApi.getSurveyMail(SchoolApp.getInstance().getTargetUrlBase(), jsonObject, SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the survey uuid with an address already checked by the dialog; on success the list is
     * reloaded and that refresh dismisses this busy dialog.
     */
    public void insertMail(String mail) {
        try {
            progressDialog = new ProgressDialog(SurveyEmailActivity.this);
            progressDialog.setMessage("資料處理中");
            progressDialog.show();

            JSONObject jsonObject = new JSONObject();

            jsonObject.put("survey_uuid", survey.optString("uuid"));
            jsonObject.put("email", mail);

            SurveyApi surveyApi = new SurveyApi(this);
            surveyApi.insertSurveyMail(SchoolApp.getInstance().getTargetUrlBase(), jsonObject, SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the survey uuid is sent; the result, delivered as "survey_export", names the file that
     * downloadExportFile fetches.
     */
    public void exportSurvey() {
        try {

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("survey_uuid", survey.optString("uuid"));

            SurveyApi surveyApi = new SurveyApi(this);
            surveyApi.exportSurvey(SchoolApp.getInstance().getTargetUrlBase(), jsonObject, SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray jsonArray, String apiName, JSONObject json) throws JSONException {
        AppLog.debug(simpleName, "ApiName = " + apiName + " para = " +  jsonArray);
        switch (apiName){

            case "getMail":
                showMailList(jsonArray);
                break;

            case "insertMail":
                requestMailList();
                break;

            case "deleteMail":
                requestMailList();
                break;

            case "survey_export":
                progressDialog.dismiss();
                downloadExportFile(jsonArray);
                break;

        }
    }
}
