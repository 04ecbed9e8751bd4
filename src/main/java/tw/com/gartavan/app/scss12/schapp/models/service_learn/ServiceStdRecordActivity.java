/*
 * Shows one student's service-learning record: a line with the student's class, number and name, a
 * score and hours summary for six semesters, and a list of single service entries, some with a
 * downloadable attachment. onCreate sets the layout and calls setupActivity, which reads the
 * "stdid" extra, binds views, attaches RecordAdapter to the RecyclerView and finally sends a
 * "getStdRecord" request through ServiceLearnApi with this activity as callback. onSuccess splits
 * the first response element into a summary object, drawn by bindRecord, and an array of rows
 * handed to the adapter, while onFailure shows the server message in a dialog. Tapping an
 * attachment starts a download, and onDownloadComplete opens the saved file.
 */
package tw.com.gartavan.app.scss12.schapp.models.service_learn;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ServiceLearnApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;

import files.DownloadCallback;
import files.FilePicker;
import files.FileDownloader;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import common.ScoreFormatter;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class ServiceStdRecordActivity extends NetworkStatusActivity implements ActionListener, ApiCallback, DownloadCallback {

    private SchoolApp schoolApp;

    /**
     * Simple class name taken after the last dot of the runtime class name, e.g.
     * "a.b.ServiceStdRecordActivity" becomes "ServiceStdRecordActivity"; used as the log tag.
     */
    private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".")+1);

    /**
     * Created in setupActivity; onFailure dismisses it before showing the error dialog.
     */
    private ProgressDialog progressDialog;

    private AccountData accountData;

    /**
     * Student whose record is requested; it is -1 when the launching intent has no "stdid" extra,
     * and that value is sent to the server unchanged.
     */
    private int stdId;

    private RecyclerView recyclerView;

    private RecordAdapter adapter;

    private AlleTextView noDataText;

    private void loadIntentExtras() {
        Intent intent = getIntent();
        stdId = intent.getIntExtra("stdid",-1);
    }

    /**
     * Order matters: views must be bound before the adapter is attached to recyclerView and before
     * serviceDescText is written, and loadRecord runs last so that onSuccess always finds a
     * non-null adapter.
     */
    private void setupActivity() {
        schoolApp = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        progressDialog = new ProgressDialog(this);
        loadIntentExtras();
        bindViews();
        initData();
        setupToolbar();

        adapter = new RecordAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // Only accounts whose country code is "04" get this fixed scoring text; all others keep
        // the text from the layout.
        if("04".equals(accountData.getCountry())){
            serviceDescText.setText("服務學習計分方式，每學期最多採記2分，5學期最多採記10分。");
        }

        loadRecord();
    }

    /**
     * The activity implements DownloadCallback, and onDownloadComplete opens the file once it is
     * saved.
     */
    private void downloadFile(String serFilePath, String serFileName) {
        FileDownloader.download(this,serFilePath,serFileName);
    }

    /**
     * Reads the summary object: class, seat number and name, plus for grades seven to nine one
     * hours string and one score per "_p" and "_n" suffix. Each score key must hold an integer
     * string, or parseInt throws and the method stops before any score view is updated.
     */
    private void bindRecord(JSONObject clbctsData) {
        String className = clbctsData.optString("clsname");
        String name = clbctsData.optString("name");
        String stdno = clbctsData.optString("no");
        String dhour7n = clbctsData.optString("hour7_n");
        String dhour7p = clbctsData.optString("hour7_p");
        String dhour8n = clbctsData.optString("hour8_n");
        String dhour8p = clbctsData.optString("hour8_p");
        String dhour9n = clbctsData.optString("hour9_n");
        String dhour9p = clbctsData.optString("hour9_p");

        int score7n = Integer.parseInt(clbctsData.optString("score7_n"));
        int score7p = Integer.parseInt(clbctsData.optString("score7_p"));
        int score8n = Integer.parseInt(clbctsData.optString("score8_n"));
        int score8p = Integer.parseInt(clbctsData.optString("score8_p"));
        int score9n = Integer.parseInt(clbctsData.optString("score9_n"));
        int score9p = Integer.parseInt(clbctsData.optString("score9_p"));

        // For example class "701", number "5" and name "王小明" give "701 5號 王小明", and the bold span
        // starts where indexOf finds the name.
        String stdinfo = String.format("%s %s號 %s", className, stdno, name);
        int startIndex = stdinfo.indexOf(name);
        SpannableString styledInfo = new SpannableString(stdinfo);
        styledInfo.setSpan(new StyleSpan(Typeface.BOLD), startIndex, startIndex + name.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        nameText.setText(styledInfo);

        String score7pString = ScoreFormatter.formatScore(score7p);
        String score7nString = ScoreFormatter.formatScore(score7n);
        String score8pString = ScoreFormatter.formatScore(score8p);
        String score8nString = ScoreFormatter.formatScore(score8n);
        String score9pString = ScoreFormatter.formatScore(score9p);
        String score9nString = ScoreFormatter.formatScore(score9n);

        // The "_p" fields go to the "上" labels and the "_n" fields to the "下" labels, one view per
        // grade and half.
        setScoreText(sevenPText, "七上", score7pString, ScoreFormatter.formatHours(dhour7p));
        setScoreText(sevenNText, "七下", score7nString, ScoreFormatter.formatHours(dhour7n));
        setScoreText(eightPText, "八上", score8pString, ScoreFormatter.formatHours(dhour8p));
        setScoreText(eightNText, "八下", score8nString, ScoreFormatter.formatHours(dhour8n));
        setScoreText(ninePText, "九上", score9pString, ScoreFormatter.formatHours(dhour9p));
        setScoreText(nineNText, "九下", score9nString, ScoreFormatter.formatHours(dhour9n));
    }

    /**
     * Builds two lines, "<semester> <score>" and "服務 <hours>", then makes the score bold and
     * coloured and resizes and recolours the label and hours. The score is found with indexOf and
     * the hours with lastIndexOf, so equal strings still land on their own lines: semester "七上",
     * score "2", hours "2" gives "七上 2\n服務 2", with the score at index 3 and the hours at index 8.
     */
    private void setScoreText(AlleTextView view, String semester, String score, String hours) {
        String scoreText = String.format("%s %s\n服務 %s", semester, score, hours);
        int serviceScoreFirstIndex = scoreText.indexOf(score);
        int serviceLabelIndex = scoreText.indexOf("服務");
        int hoursSubIndex = scoreText.lastIndexOf(hours);

        SpannableString spannableString = new SpannableString(scoreText);

        spannableString.setSpan(new StyleSpan(Typeface.BOLD), serviceScoreFirstIndex, serviceScoreFirstIndex + score.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#ff9d23")),
                serviceScoreFirstIndex, serviceScoreFirstIndex + score.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // The fixed length 2 covers exactly the two characters of "服務".
        spannableString.setSpan(new AbsoluteSizeSpan((int) getResources().getDimension(R.dimen.text_size_content)),
                serviceLabelIndex, serviceLabelIndex + 2,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new AbsoluteSizeSpan((int) getResources().getDimension(R.dimen.text_size_content)),
                hoursSubIndex, hoursSubIndex + hours.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#0dbc65")),
                hoursSubIndex, hoursSubIndex + hours.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        view.setText(spannableString);
    }

    // bindViews
    private void bindViews() {
        // findViewById searches the layout set in onCreate, so this must run after setContentView.
        nameText = findViewById(R.id.tv_name);
        sevenPText = findViewById(R.id.tv_7p);
        eightPText = findViewById(R.id.tv_8p);
        ninePText = findViewById(R.id.tv_9p);
        sevenNText = findViewById(R.id.tv_7n);
        eightNText = findViewById(R.id.tv_8n);
        nineNText = findViewById(R.id.tv_9n);

        noDataText = findViewById(R.id.nodata);
        recyclerView = findViewById(R.id.recyclerView);
        serviceDescText = findViewById(R.id.tv_service_desc);
    }

    /**
     * Assigned in bindViews and filled by bindRecord when the record arrives.
     */
    AlleTextView nameText;
    AlleTextView sevenPText;
    AlleTextView eightPText;
    AlleTextView ninePText;
    AlleTextView sevenNText;
    AlleTextView eightNText;
    AlleTextView nineNText;

    private AlleTextView serviceDescText;

    private void initData() {
    }

    /**
     * Adds the toolbar fragment into modeltopLayout when none is there and replaces it otherwise,
     * so a fragment already in that container is swapped out rather than a second one stacked on
     * it. Any exception is only printed and the screen carries on without a toolbar.
     */
    private void setupToolbar(){
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            Fragment frg = fm.findFragmentById(R.id.modeltopLayout);
            if (null == frg) {
                transaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance("服務學習", 4));
                transaction.commit();
            } else {
                transaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("服務學習", 4));
                transaction.commit();
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside; the confirm button, with a null listener,
     * just closes it.
     */
    private void showErrorDialog(String shorttitle_zh, String message) {
        new AlertDialog.Builder(this)
                .setTitle(shorttitle_zh)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /**
     * The request body holds the method and the student id; a failing put is only printed and the
     * request is still sent. The name "getStdRecord" passed here is the key onSuccess switches on,
     * and the base URL and access token come from SchoolApp.
     */
    private void loadRecord() {
        JSONObject para = new JSONObject();
        try {
            para.put("method", "getStdRecord");
            para.put("stdid", stdId);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        new ServiceLearnApi(this).fetchServiceLearn("getStdRecord", schoolApp.getTargetUrlBase(), para,schoolApp.getAccessToken());
    }

    @Override
    public void onCancel() {
        // Called through ActionListener; it simply closes this screen.
        finish();
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onReset2() {

    }

    @Override
    public void onDownloadComplete(JSONObject response, String path) {
        // The work is posted to the UI thread because a Toast and opening another app must run
        // there, whatever thread delivered the callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ServiceStdRecordActivity.this,"下載完成",Toast.LENGTH_LONG).show();
                AppLog.log(className,"path = " + path);
                // From Android Q on, the returned path is parsed as a Uri; on older versions it is
                // treated as a file-system path and opened as a File.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Uri uri = Uri.parse(path);
                    FilePicker.openUri(ServiceStdRecordActivity.this,uri);
                } else {
                    try {
                        File file = FilePicker.fromPath(path);
                        FilePicker.openFile(ServiceStdRecordActivity.this, file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    @Override
    public void onFailure(JSONObject response, String apiName) {
        // Any exception, such as reading a missing field, is only printed, and then no dialog is
        // shown.
        try {
            progressDialog.dismiss();
            String message = "";
            if (response.has("message"))
                message = response.getString("message");
            else
                message = getString(R.string.unkoown_error);
            // keep only the text after the first colon
            message = message.substring(message.indexOf(":") + 1);
            // For example "E01:查無資料" becomes "查無資料"; a message without a colon has indexOf -1, so
            // substring(0) keeps it whole.
            showErrorDialog(getString(R.string.error), message);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_std_record);
        // The activity is registered with SchoolApp before setupActivity starts the network
        // request.
        SchoolApp.getInstance().registerActivity(this);
        setupActivity();
    }

    @Override
    public void onSuccess(JSONArray dataArray, String apiName, JSONObject extraData) {
        AppLog.log(className,"ApiName = " + apiName + ", para = " + dataArray + ", extra = " + extraData);

        // Only "getStdRecord" is handled; results for any other API name are ignored.
        switch (apiName) {
            case "getStdRecord":
                // An empty array leaves the summary views as they are and the no-data text
                // visible. A missing "clbcts_data" object skips only the summary; the rows are
                // still passed on.
                if(dataArray.length()>0) {
                    JSONObject clbctsData = dataArray.optJSONObject(0).optJSONObject("clbcts_data");
                    JSONArray clbserviceDBRows = dataArray.optJSONObject(0).optJSONArray("clbservice_dbrows");
                    if (clbctsData != null) bindRecord(clbctsData);
                    adapter.setData(clbserviceDBRows);
                }
                break;
        }
    }

    /**
     * A non-static inner class, so setData can reach the activity's noDataText.
     */
    public class RecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private final LayoutInflater inflater;

        private JSONArray data = new JSONArray();

        public RecordAdapter(Context context)
        {
            inflater = LayoutInflater.from(context);
        }

        /**
         * The new array replaces the old one; the no-data text is hidden only when it has rows,
         * and notifyDataSetChanged rebinds every visible row.
         */
        public void setData(JSONArray data) {
            this.data = data;
            if(data.length()>0) noDataText.setVisibility(View.GONE);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount()
        { return data.length(); }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
        {
            RecordViewHolder viewHolder = (RecordViewHolder) holder;
            try {
                JSONObject obj = data.optJSONObject(position);

                String seyear = obj.optString("seyear");
                String title = obj.optString("seritem");
                String approveEmp = obj.optString("signname");
                String approveTime = obj.optString("signtime");
                String seFilePath = obj.optString("serfile");
                String sesem = obj.optString("sesem");

                // Minutes default to "0" when the key is absent. For example 90 gives "1小時30分鐘",
                // and 120 gives "2小時" because the zero remainder adds nothing.
                float total_minutes = Float.parseFloat(obj.optString("total_minutes", "0"));
                String timestring = "";
                if ( (total_minutes / 60) > 0) timestring = timestring.concat(String.format("%s小時", ((int) total_minutes / 60)));
                if ( (total_minutes % 60) > 0) timestring = timestring.concat(String.format("%s分鐘", ((int) total_minutes % 60)));

                // Only sesem "1" shows "上"; any other value shows "下", e.g. seyear "112" with
                // sesem "2" gives "112學年下".
                viewHolder.seyearText.setText(String.format("%s學年%s", seyear,"1".equals(sesem)?"上":"下"));
                viewHolder.titleText.setText(title);
                // An approval time shorter than 8 characters counts as not approved, and the text
                // is cleared so that a recycled holder does not keep an earlier row's text.
                if (approveTime.length() >= 8) viewHolder.approveText.setText(String.format("%s %s 審核", DateTools.formatPattern(approveTime, true, "yyyy-MM-dd"), approveEmp));
                else viewHolder.approveText.setText("");
                viewHolder.hoursText.setText(timestring);


                // A blank path or the literal string "null" means no attachment. The else branch
                // must hide the row because holders are reused.
                if(!StringUtil.isBlank(seFilePath) && !seFilePath.equals("null")){
                    // Keeps the text after the last slash: "/upload/a/b.pdf" gives "b.pdf", and a
                    // path with no slash is kept whole.
                    String fileName = seFilePath.substring(seFilePath.lastIndexOf("/")+1);

                    viewHolder.linearFile.setVisibility(View.VISIBLE);
                    viewHolder.fileText.setText(fileName);

                    // set onClick
                    viewHolder.linearFile.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The download path is the base URL with the server-relative file
                            // path appended, so it must hold the base address for this to
                            // resolve.
                            downloadFile( schoolApp.getTargetUrlBase() + seFilePath, fileName);
                        }
                    });
                }else {
                    viewHolder.linearFile.setVisibility(View.GONE);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            // Inflated with attachToRoot false because the RecyclerView adds the item view itself.
            View view = inflater.inflate(R.layout.item_service_record, parent, false);
            return new RecordViewHolder(view);
        }

        /**
         * Looks up each row's views once so that onBindViewHolder only sets their contents.
         */
        class RecordViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            LinearLayout linearFile;

            AlleTextView seyearText;
            AlleTextView titleText;
            AlleTextView approveText;
            AlleTextView hoursText;
            AlleTextView fileText;

            RecordViewHolder(View view){
                super(view);
                layout = view.findViewById(R.id.layout);
                linearFile = view.findViewById(R.id.linear_file);
                seyearText = view.findViewById(R.id.tv_seyear);
                titleText = view.findViewById(R.id.tv_title);
                approveText = view.findViewById(R.id.tv_approve);
                hoursText = view.findViewById(R.id.tv_hours);
                fileText = view.findViewById(R.id.tv_file);
            }
        }
    }
}
