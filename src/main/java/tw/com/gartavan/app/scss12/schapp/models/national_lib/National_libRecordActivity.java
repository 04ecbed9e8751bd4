/*
 * Shows the signed-in account's library borrowing record: the header shows who the record belongs
 * to, and below it a list shows current loans followed by past loans. initData binds the views,
 * installs the toolbar, fills the header from the stored account, and then fires two LibraryApi
 * requests. The API answers come back through onSuccess, which routes each one by its API name. A
 * record answer is flattened into the shared records list, which the inner adapter turns into book
 * rows and a single header row. The progress dialog is created in requestRecord and is dismissed
 * either by showRecords or by onFailure. The back key and the missing-student dialog both finish
 * the activity through onCancel.
 */
package tw.com.gartavan.app.scss12.schapp.models.national_lib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.api.LibraryApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.StudentStore;
import app.model.AccountData;
import app.model.StudentInfo;
import app.util.DateTools;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader;

public class National_libRecordActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {

    /**
     * Keeps the class name after its last dot, so a name like "a.b.National_libRecordActivity"
     * becomes "National_libRecordActivity" for the log tag.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private BorrowRecordAdapter adapter;

    /**
     * Shared with BorrowRecordAdapter, which reads this field on every call. showRecords replaces
     * it with a new list. Every entry carries an "isHeader" value of 0 or 1.
     */
    private ArrayList<JSONObject> records = new ArrayList<>();

    /**
     * Assigned only in requestRecord. Both showRecords and onFailure dismiss it, so those two
     * methods must not run before requestRecord has run.
     */
    private ProgressDialog progressDialog;
    private SchoolApp schoolApp;
    private AccountData accountData;
    private ListView listView;
    private LinearLayout recordLayout, borrowLayout, degreeLayout;
    private ImageView photoView;
    private AlleTextView noDataText, nameText, sexText, jobText, schoolText, recordText, degreeText, borrowText, timeoutText, lineText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.models_national_lib_record);
        initData();
    }


    /**
     * The order of these steps matters. bindViews must run before setupHeader, because setupHeader
     * writes into the views. requestRecord must run before any API answer can arrive, because it
     * creates the progress dialog. The adapter is built here while the list is still empty, and it
     * is attached only after the records arrive.
     */
    private void initData() {
        schoolApp = SchoolApp.getInstance();
        adapter = new BorrowRecordAdapter(this);

        accountData = AccountRepository.getInstance(this).getAccount();

        bindViews();
        setupTopTitle();
        setupHeader();
        requestRecord();
        requestDegree();
    }

    /**
     * A "par" account shows the student linked to that parent. A "sch" account shows a teacher
     * photo. Any other role shows its own student photo. Integer.valueOf needs the id text to be
     * numeric and throws otherwise.
     */
    private void setupHeader() {
        if (accountData.getRole().equals("par")) {
            String studentId = accountData.getParStdid();

            StudentInfo student = StudentStore.getInstance(this).findByIdText(studentId);

            // If the parent's student is not in the local store, a dialog is shown and its confirm
            // button finishes the activity. The early return skips the remaining header fields,
            // but initData still sends both requests afterwards.
            if (student == null) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.notice)
                        .setMessage("找不到學生資料")
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onCancel();
                            }
                        })
                        .show();
                return;
            }

            PersonalPhotoLoader.showStudentPhoto(photoView, accountData.getSchno(), Integer.valueOf(studentId));

            nameText.setText(student.getName());
        } else {
            if (accountData.getRole().equals("sch"))
                PersonalPhotoLoader.showTeacherPhoto(photoView, accountData.getSchno(), Integer.valueOf(accountData.getUserid()));
            else
                PersonalPhotoLoader.showStudentPhoto(photoView, accountData.getSchno(), Integer.valueOf(accountData.getUserid()));

            nameText.setText(accountData.getName());
        }

        sexText.setVisibility(View.GONE);
        jobText.setText(accountData.getPosname());
        schoolText.setText(accountData.getSchname());

    }

    private void bindViews() {
        noDataText = (AlleTextView) findViewById(R.id.nodata);
        listView = (ListView) findViewById(R.id.listView);
        photoView = (ImageView) findViewById(R.id.libmain_pic);
        nameText = (AlleTextView) findViewById(R.id.libmain_name);
        sexText = (AlleTextView) findViewById(R.id.libmain_sex);
        jobText = (AlleTextView) findViewById(R.id.libmain_jobname);
        schoolText = (AlleTextView) findViewById(R.id.libmain_schname);
        recordLayout = (LinearLayout) findViewById(R.id.libmain_recordLayout);
        borrowLayout = (LinearLayout) findViewById(R.id.libmain_borrowLayout);
        degreeLayout = (LinearLayout) findViewById(R.id.libmain_degreeLayout);
        recordText = (AlleTextView) findViewById(R.id.libmain_record);
        degreeText = (AlleTextView) findViewById(R.id.libmain_degree);
        borrowText = (AlleTextView) findViewById(R.id.libmain_borrow);
        timeoutText = (AlleTextView) findViewById(R.id.libmain_timeout);
        lineText = (AlleTextView) findViewById(R.id.lineText);
    }

    /**
     * Expects element 0 to hold a "reading" array for current loans and a "history" array for past
     * loans. getJSONArray throws JSONException when a key is missing, and that exception
     * propagates out through onSuccess. An empty result only dismisses the dialog, so no adapter
     * is attached.
     */
    private void showRecords(JSONArray jsonArray) throws JSONException {
        if (jsonArray.length() < 1) {
            progressDialog.dismiss();
            return;
        }
        JSONObject jsonobj = jsonArray.getJSONObject(0);
        JSONArray borrowObj = jsonobj.getJSONArray("reading"),
                recordObj = jsonobj.getJSONArray("history");

        if (recordObj == null) {
            recordText.setText("0本");
        } else {
            recordText.setText(String.valueOf(recordObj.length()).concat("本"));
        }

        if (borrowObj == null) {
            borrowText.setText("0本");
            timeoutText.setVisibility(View.GONE);
        } else {
            borrowText.setText(String.valueOf(borrowObj.length()).concat("本"));

            // Counts the current loans whose due date is already past.
            int index_lock = 0;
            for (int i = 0; i < borrowObj.length(); i++) {
                try {
                    String dueDate;

                    dueDate = borrowObj.getJSONObject(i).getString("date_shd");

                    String end_tmp;

                    // Keeps characters 0–3, 5–6 and 8–9 of date_shd, dropping the separators at
                    // positions 4 and 7. This turns a ten-character date into an eight-digit
                    // integer, which is compared with DateTools.currentTimestamp(8) parsed the
                    // same way.
                    end_tmp = String.format("%s%s%s", dueDate.substring(0, 4), dueDate.substring(5, 7), dueDate.substring(8, 10));
                    // count books whose due date is before today
                    if (Integer.parseInt(DateTools.currentTimestamp(8)) > Integer.parseInt(end_tmp)) {
                        index_lock++;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The overdue label is shown only when at least one book is overdue, and is hidden
            // otherwise.
            if (index_lock > 0) {
                timeoutText.setText(String.format("逾期%d本", index_lock));
                timeoutText.setVisibility(View.VISIBLE);
            } else
                timeoutText.setVisibility(View.GONE);
        }

        JSONObject obj;
        // The list is rebuilt from scratch: current loans first, then one header row, then
        // history. For example, 2 loans and 3 history entries give 6 rows, with the header at
        // position 2.
        records = new ArrayList<>();
        for (int i = 0; i < borrowObj.length(); ++i) {
            obj = borrowObj.getJSONObject(i);
            // The adapter's getItemViewType reads this value, so 0 selects the book-row layout.
            obj.put("isHeader", 0);
            records.add(obj);
        }

        // The header row is added only when history is non-empty. Its "color" and "title" values
        // are read by the header branch of getView.
        if (recordObj.length() != 0) {
            JSONObject header = new JSONObject();
            header.put("isHeader", 1);
            header.put("color", "#6b7b8d");
            header.put("title", "歷史借閱紀錄");
            records.add(header);
        }

        for (int i = 0; i < recordObj.length(); ++i) {
            obj = recordObj.getJSONObject(i);
            obj.put("isHeader", 0);
            records.add(obj);
        }
        // The adapter is attached only after records is filled. Setting it again on a later call
        // makes the ListView redraw from the new list.
        listView.setAdapter(adapter);
        progressDialog.dismiss();

    }

    /**
     * Adds the toolbar fragment to modeltopLayout the first time, and replaces it if one is
     * already there. The title joins the main library title and the borrow-record title with a
     * hyphen.
     */
    private void setupTopTitle() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment toolbarFragment = fragmentManager.findFragmentById(R.id.modeltopLayout);
        String topTitle = String.format("%s-%s", getString(R.string.national_lib_title_main), getString(R.string.national_lib_borrow_record));
        if (toolbarFragment == null) {
            fragmentTransaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(topTitle, 4));
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(topTitle, 4));
            fragmentTransaction.commit();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of the back key finishes the activity through onCancel.
        // Auto-repeated key events fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSuccess(JSONArray result, String ApiName, JSONObject jo) throws JSONException {
        AppLog.debug(tag, "ApiName = " + ApiName + " para = " + result);

        switch (ApiName) {
            case "getRecord":
                showRecords(result);
                break;

            case "getLibraryDegree":
                String degree_text = "";
                // result.getJSONObject(0) throws JSONException if the array is empty. If
                // degree_name is missing or empty, the text shown is "---".
                if (result.getJSONObject(0).has("degree_name")) {
                    degree_text = result.getJSONObject(0).getString("degree_name");
                }
                degree_text = degree_text.equals("") ? "---" : degree_text;
                // The degree row and its divider line stay hidden until a degree answer arrives.
                degreeLayout.setVisibility(View.VISIBLE);
                lineText.setVisibility(View.VISIBLE);
                degreeText.setText(degree_text);
                break;

            default:
        }
    }

    @Override
    public void onFailure(JSONObject response, String ApiName) {
        // Failures from both requests land here. A failed degree request therefore also closes the
        // record-loading dialog.
        progressDialog.dismiss();
    }

    @Override
    public void onCancel() {
        this.finish();
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onReset2() {

    }

    /**
     * Sends the account identity together with the keyword "getPerDegree". If building the JSON
     * fails, the error is only logged, and the request is still sent.
     */
    protected void requestDegree() {
        JSONObject para = new JSONObject();

        try {
            para.put("idno", accountData.getIdentity());
            para.put("keyword", "getPerDegree");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new LibraryApi(this).getLibraryDegree(schoolApp.getTargetUrlBase(), para, schoolApp.getAccessToken());
    }

    /**
     * The loading dialog is shown before the request goes out. The request body is an empty JSON
     * object.
     */
    protected void requestRecord() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        JSONObject para = new JSONObject();

        new LibraryApi(this).getRecord(schoolApp.getTargetUrlBase(), para, schoolApp.getAccessToken());
    }

    /**
     * Renders the shared records list with two view types, 0 for a book and 1 for a header.
     * getViewTypeCount returns 2, so every "isHeader" value must be 0 or 1.
     */
    class BorrowRecordAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        public BorrowRecordAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // A row without a numeric "isHeader" value is treated as a book row.
            try {
                return records.get(position).getInt("isHeader");
            } catch (JSONException e) {
                e.printStackTrace();
                return 0;
            }
        }


        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * The ListView only hands back a convertView of the same view type, so the RecordHolder
         * read from its tag always matches the layout for this branch.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            RecordHolder holder = null;
            JSONObject record = records.get(position);

            try {
                switch (getItemViewType(position)) {
                    case 0:
                        if (view == null) {
                            holder = new RecordHolder();
                            view = inflater.inflate(R.layout.models_national_lib_record_list_item, parent, false);
                            holder.bookName = (AlleTextView) view.findViewById(R.id.bookname);
                            holder.author = (AlleTextView) view.findViewById(R.id.arthor);
                            holder.place = (AlleTextView) view.findViewById(R.id.place);
                            holder.time = (AlleTextView) view.findViewById(com.youth.banner.R.id.time);
                            holder.cover = (ImageView) view.findViewById(com.youth.banner.R.id.icon);
                            holder.status = (AlleTextView) view.findViewById(R.id.status);
                            holder.container = (LinearLayout) view.findViewById(R.id.layout);

                            view.setTag(holder);
                        } else {
                            holder = (RecordHolder) view.getTag();
                        }

                        // Each optional field defaults to an empty string when its key is absent.
                        String isbn = "";
                        if (record.has("no_isbn")) {
                            isbn = record.getString("no_isbn");
                        }
                        String bookname_tmp = "";
                        if (record.has("name_book")) {
                            bookname_tmp = record.getString("name_book");
                        }
                        String authname_tmp = "";
                        if (record.has("name_auth")) {
                            authname_tmp = record.getString("name_auth");
                        }
                        String pubatext_tmp = "";
                        if (record.has("text_puba")) {
                            pubatext_tmp = record.getString("text_puba");
                        }

                        String dateout_tmp = "";
                        if (record.has("date_out")) {
                            dateout_tmp = record.getString("date_out");
                        }

                        String dateret_tmp = "";
                        if (record.has("date_ret")) {
                            dateret_tmp = record.getString("date_ret");
                        }

                        String dateshd_tmp = "";
                        if (record.has("date_shd")) {
                            dateshd_tmp = record.getString("date_shd");
                        }

                        String memo_tmp = "";
                        if (record.has("memo")) {
                            memo_tmp = record.getString("memo");
                        }


                        // optString yields an empty string when "no_book" is missing.
                        String noBook = record.optString("no_book");

                        // An ISBN builds a cover URL from the ISBN. Without one, the site host is
                        // prefixed to book_pic_path. getString throws if that key is missing, and
                        // the catch at the end then returns the row only partly filled.
                        String pic_url = "";
                        if (isbn.length() > 0)
                            pic_url = String.format("https://read.moe.edu.tw/central/isbnlib/bookpic/%s.jpg", isbn);
                        else
                            pic_url = "https://read.moe.edu.tw" + record.getString("book_pic_path");

                        Glide.with(National_libRecordActivity.this)
                                .load(pic_url)
                                .into(holder.cover);

                        holder.bookName.setText(bookname_tmp);
                        holder.author.setText(authname_tmp);

                        String status;
                        // An empty return date means the book is still on loan. The due date with
                        // its dots removed is compared as a long with the current timestamp. A
                        // missing due date becomes 0, so that loan shows as overdue.
                        if (dateret_tmp.equals("")) {
                            long date_shd_tmp = 0;
                            if (!dateshd_tmp.equals("")) {
                                date_shd_tmp = Long.parseLong(dateshd_tmp.replace(".", ""));
                            }
                            AppLog.debug(tag, "date_shd_tmp = " + date_shd_tmp);
                            if (Long.parseLong(DateTools.currentTimestamp(8)) > date_shd_tmp) {
                                status = String.format("%s前應還，請儘速歸還", dateshd_tmp);
                                holder.time.setTextColor(Color.parseColor("#e2574c"));
                                holder.status.setBackgroundResource(R.drawable.pub_bg_red1);
                                holder.status.setText("已逾期");
                            } else {
                                status = String.format("%s前應還", dateshd_tmp);
                                holder.time.setTextColor(Color.parseColor("#119ebf"));
                                holder.status.setBackgroundResource(R.drawable.pub_bg_blue1);
                                holder.status.setText("借閱中");
                            }
                        } else {
                            // A returned book shows its borrow date, its return date and the
                            // returned-label string.
                            status = String.format("%s借閱，", dateout_tmp) + dateret_tmp + getString(R.string.national_lib_readed);
                            holder.time.setTextColor(Color.parseColor("#119ebf"));
                            holder.status.setBackgroundResource(R.drawable.pub_bg_green1);
                            holder.status.setText("已歸還");
                        }
                        holder.time.setText(status);

                        // These final copies let the click listener capture this row's values,
                        // because the holder and view are reused for other rows.
                        final String picUrl = pic_url;
                        final String bookname = bookname_tmp;
                        final String authname = authname_tmp;
                        final String pubatext = pubatext_tmp;
                        final String selIsbn = isbn;
                        // The listener is set again on every bind, so a recycled row opens the
                        // detail screen for the book it currently shows.
                        holder.container.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(National_libRecordActivity.this, National_libInfoActivity.class);
                                intent.putExtra("pic_url", picUrl);
                                intent.putExtra("name_book", bookname);
                                intent.putExtra("name_auth", authname);
                                intent.putExtra("text_puba", pubatext);
                                intent.putExtra("isbn", selIsbn);
                                intent.putExtra("no_book", noBook);

                                startActivity(intent);
                            }
                        });
                        break;
                    case 1:
                        if (view == null) {
                            holder = new RecordHolder();
                            view = inflater.inflate(R.layout.models_date_listitem, parent, false);
                            holder.dateText = (AlleTextView) view.findViewById(R.id.lsn_date);
                            holder.container = (LinearLayout) view.findViewById(R.id.lsn_dateBar);
                            view.setTag(holder);
                        } else {
                            holder = (RecordHolder) view.getTag();
                        }

                        // Header rows need "title", and getString throws if it is missing. An
                        // unparsable or missing color is logged, and the container keeps its
                        // previous background.
                        String title = record.getString("title");
                        holder.dateText.setText(title);
                        holder.dateText.setTextColor(Color.WHITE);
                        try {
                            holder.container.setBackgroundColor(Color.parseColor(record.optString("color")));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return view;
        }

        /**
         * Book rows fill the book fields together with container. Header rows use only dateText
         * and container.
         */
        class RecordHolder {
            AlleTextView dateText;
            LinearLayout container;
            AlleTextView bookName, author, place, status, time;
            ImageView cover;
        }
    }

}
