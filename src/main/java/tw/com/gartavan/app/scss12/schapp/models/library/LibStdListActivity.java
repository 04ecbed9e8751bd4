/*
 * Shows one class's library borrowing summary, one row per student. setupViews builds the adapter
 * first and then, if the intent carries "classid", sends a "get_class_records" request through
 * LibraryApi. onSuccess passes the returned JSONArray to BorrowStudentAdapter, which colours each
 * student's counts and opens LibRecActivity with that student's name and idno on tap. A failed
 * request dismisses the progress dialog and shows the server message in an alert. onCreate must
 * call setContentView before setupViews, because setupViews looks up views and the toolbar
 * container.
 */
package tw.com.gartavan.app.scss12.schapp.models.library;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import app.api.LibraryApi;
import app.callback.ApiCallback;
import app.data.AccountRepository;
import app.model.AccountData;
import app.base.NetworkStatusActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.ActionListener;
import app.core.SchoolApp;
import app.core.AppLog;
import app.core.ToolbarFragment;

/**
 * Acts as its own ApiCallback: LibraryApi reports results back to onSuccess and onFailure, keyed
 * by the request name given in loadClassRecords.
 */
public class LibStdListActivity extends NetworkStatusActivity implements ActionListener, ApiCallback {

    /**
     * Simple class name used as the log tag. For "a.b.LibStdListActivity" it yields
     * "LibStdListActivity"; a name with no dot gives lastIndexOf -1, so substring(0) keeps the
     * whole name.
     */
    private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp session;
    private AccountData accountData;
    private ProgressDialog progressDialog;
    private AlleTextView noDataText;
    private RecyclerView recyclerView;
    private BorrowStudentAdapter adapter;

    private void setupViews() {
        session = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        progressDialog = new ProgressDialog(this);

        findViews();
        showTopFragment();

        // The adapter is attached before the request goes out, so onSuccess always has an adapter
        // to fill. Until data arrives it starts with an empty JSONArray and shows no rows.
        adapter = new BorrowStudentAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // Without a "classid" extra no request is sent and the list stays empty.
        if (getIntent().hasExtra("classid")) {
            loadClassRecords(getIntent().getStringExtra("classid"));
        }
    }

    private void findViews() {
        recyclerView = findViewById(R.id.recyclerView);
        noDataText = findViewById(R.id.nodata);
    }

    private void showTopFragment() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // Adds the toolbar when the container is empty and replaces it otherwise, so repeated
            // calls never stack two toolbars. commitAllowingStateLoss lets the commit go through
            // even after instance state has been saved, where commit would throw.
            if (fm.findFragmentById(R.id.modeltopLayout) == null) {
                ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance("借閱紀錄", 4));
                ft.commitAllowingStateLoss();
            } else {
                ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("借閱紀錄", 4));
                ft.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog is not cancelable, so only the confirm button closes it; the null listener means
     * that button just dismisses the dialog.
     */
    private void showAlert(String title, String msg) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(tw.com.gartavan.app.scss12.changhuaschapp.R.string.confirm, null)
                .show();
    }

    /**
     * The body's "path" and "method" select the server-side query, and the school number comes
     * from the stored account. The request name "getClassRecords" must match the case label in
     * onSuccess, or the response is only logged.
     */
    private void loadClassRecords(String classno) {
        JSONObject objPara = new JSONObject();
        try {
            objPara.put("path", "oauth_data/service/web-library/record/select");
            objPara.put("method", "get_class_records");
            objPara.put("schno", accountData.getSchno());
            objPara.put("clsno", classno);
        } catch (Exception e) {
            e.printStackTrace();
        }
        LibraryApi api = new LibraryApi(this);
        api.queryOrUpdateAppPath("getClassRecords", session.getTargetUrlBase(), objPara, session.getAccessToken());
    }

    /**
     * The ActionListener cancel action closes this screen.
     */
    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onConfirm() {
    }

    @Override
    public void onReset2() {

    }

    @Override
    public void onFailure(JSONObject para, String apiName) {
        try {
            progressDialog.dismiss();
            String msg;
            // Falls back to the localized unknown-error string when the failure payload has no
            // "message".
            if (para.has("message")) {
                msg = para.getString("message");
            } else {
                msg = getString(tw.com.gartavan.app.scss12.changhuaschapp.R.string.unkoown_error);
            }
            // Keeps only the text after the first colon, e.g. "E01:Not found" becomes "Not found".
            // With no colon, indexOf returns -1, so +1 is 0 and the whole message stays.
            msg = msg.substring(msg.indexOf(":") + 1);
            showAlert(getString(tw.com.gartavan.app.scss12.changhuaschapp.R.string.error), msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lib_std_list);
        SchoolApp.getInstance().registerActivity(this);

        setupViews();
    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extral) {
        AppLog.log(className, "ApiName = " + apiName + ", para = " + para + ", extra = " + extral);
        // Only "getClassRecords" updates the list; any other apiName is just logged.
        switch (apiName) {
            case "getClassRecords":
                adapter.setData(para);
                break;
        }
    }

    /**
     * Binds one JSONArray entry per row. Each entry is expected to carry idno, name, no and the
     * three counts qt_bor, reading_count and overdue_count.
     */
    public class BorrowStudentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private JSONArray students = new JSONArray();
        int margin;
        int textSize;

        public BorrowStudentAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            margin = (int) context.getResources().getDimension(R.dimen.margin);
            textSize = (int) context.getResources().getDimension(R.dimen.text_size_content);
        }

        @SuppressLint("NotifyDataSetChanged")
        public void setData(JSONArray data) {
            // Replaces the whole array and redraws every row. data must not be null, since
            // getItemCount calls length() on it.
            students = data;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return students.length();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            StudentViewHolder studentHolder = (StudentViewHolder) holder;
            // optJSONObject gives null for an entry that is not an object. The opt getters below
            // fall back to "" or 0 for missing fields.
            JSONObject studentData = students.optJSONObject(position);
            String idno = studentData.optString("idno");
            String name = studentData.optString("name");
            String no = studentData.optString("no");
            int overdue_count = studentData.optInt("overdue_count");
            int qt_bor = studentData.optInt("qt_bor");
            int reading_count = studentData.optInt("reading_count");

            // With qt_bor 3, reading_count 2 and overdue_count 1 the line reads "可借 3 本｜已借 2 本｜逾期
            // 1 本｜". The overdue text carries its own trailing separator, which is not coloured
            // grey.
            String borrowText = String.format("可借 %s 本", qt_bor);
            String readingText = String.format("已借 %s 本", reading_count);
            String overdueText = String.format("逾期 %s 本｜", overdue_count);

            SpannableStringBuilder contentBuilder = new SpannableStringBuilder();
            // One grey separator is appended up to twice. SpannableStringBuilder.append copies its
            // text and spans, so reusing the same object is fine.
            SpannableString separator = new SpannableString("｜");
            separator.setSpan(new ForegroundColorSpan(Color.parseColor("#d5d5d5")), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            SpannableString borrowSpan = new SpannableString(borrowText);
            borrowSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#3288d1")), 0, borrowText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            SpannableString readingSpan = new SpannableString(readingText);
            readingSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#1caa9a")), 0, readingText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            SpannableString overdueSpan = new SpannableString(overdueText);
            overdueSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#db4c0c")), 0, overdueText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            contentBuilder.append(borrowSpan);
            contentBuilder.append(separator);
            contentBuilder.append(readingSpan);
            // The overdue segment, with its leading separator, appears only when the count is
            // above zero. Otherwise the line ends after the borrowed count.
            if (overdue_count > 0) {
                contentBuilder.append(separator);
                contentBuilder.append(overdueSpan);
            }

            // The title is seat number then name, e.g. no "5" and name "Lin" give "5號 Lin".
            String titleText = String.format("%s號 %s", no, name);

            studentHolder.nameText.setText(titleText);
            studentHolder.subnameText.setText(contentBuilder);
            // The listener is set again on every bind because holders are recycled. The click must
            // capture the current row's name and idno, not those of the row the holder last
            // showed.
            studentHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(LibStdListActivity.this, LibRecActivity.class);
                    intent.putExtra("name", name);
                    intent.putExtra("idno", idno);

                    startActivity(intent);
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_student, parent, false);
            return new StudentViewHolder(view);
        }

        /**
         * Views are looked up once per holder. The picture is hidden here, so rows show text only.
         */
        class StudentViewHolder extends RecyclerView.ViewHolder {
            LinearLayout itemLayout;
            RoundedImageView picture;
            AlleTextView nameText;
            AlleTextView subnameText;
            AlleTextView contentText;
            ImageView iconImage;

            StudentViewHolder(View itemView) {
                super(itemView);

                itemLayout = itemView.findViewById(R.id.layout);
                picture = itemView.findViewById(R.id.img_pic);
                nameText = itemView.findViewById(R.id.tv_name);
                subnameText = itemView.findViewById(R.id.tv_subname);
                contentText = itemView.findViewById(R.id.tv_content);
                iconImage = itemView.findViewById(R.id.img_icon);

                picture.setVisibility(View.GONE);
            }
        }
    }
}
