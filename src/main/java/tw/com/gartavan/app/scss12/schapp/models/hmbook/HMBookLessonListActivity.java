/*
 * Lists one lesson's contact-book notes for a chosen day and lets the lesson's own teacher add
 * one. onCreate reads the lesson from the "data" extra and picks the starting day, then loads the
 * whole class book for that day. showNotes keeps only this subject's entries from the lesson
 * section. The date bar calls onKeyInput to move nowDate and reload. For the subject's teacher,
 * the toolbar's confirm action opens showNoteDialog, and a sent note triggers a reload through the
 * "updateHomeBook" callback.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import app.api.HomeBookApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.DateBarFragment;
import app.core.KeyInputListener;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * The contact-book notes of one lesson: class "clsno" and subject "subno" of the "data" extra
 * (a row of HMBookMainActivity's subject list, or the lesson of LsnmgtDetailActivity), day by day.
 * The notes are the subject's entries of the class book's lesson section (libno "01"); the
 * subject's own teacher adds a note to the day.
 */
public class HMBookLessonListActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, KeyInputListener {
    private final String tag = getClass().getSimpleName();
    private SchoolApp session;
    private AccountData userInfo;
    private ProgressDialog progressDialog;
    private AlleTextView noDataText;
    private NoteAdapter adapter;
    /**
     * Starts as an empty object, so if the extra is missing or fails to parse (caught below),
     * every opt lookup yields "" or 0 instead of failing.
     */
    private JSONObject lesson = new JSONObject();
    private String nowDate;
    private String clsno = "";
    private String subno = "";
    private String subname = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = SchoolApp.getInstance();
        session.registerActivity(this);
        setContentView(R.layout.models_hm_book_lesson_list);
        userInfo = AccountRepository.getInstance(this).getAccount();

        try {
            lesson = new JSONObject(getIntent().getStringExtra("data"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        clsno = lesson.optString("clsno");
        subno = lesson.optString("subno");
        subname = lesson.optString("subname");
        // When the row has no "subname", its "lcname" is used as the subject name.
        if (subname.isEmpty()) subname = lesson.optString("lcname");
        String lsnDate = lesson.optString("lsn_date");
        // Keeps the first eight characters of "lsn_date", so "202403050800" gives "20240305". A
        // shorter value falls back to DateTools.currentTimestamp(8).
        nowDate = lsnDate.length() >= 8 ? lsnDate.substring(0, 8) : DateTools.currentTimestamp(8);

        // trim removes the leading space when "clsname" is empty.
        setupTopBar(String.format("%s %s", lesson.optString("clsname"), subname).trim());
        setupDateBar();

        noDataText = findViewById(R.id.nodata);
        RecyclerView recyclerView = findViewById(R.id.listRecycle);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new NoteAdapter(this);
        recyclerView.setAdapter(adapter);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        // Called last, because the callback needs the adapter and noDataText in place.
        requestHomeBook();
    }

    /**
     * Only the subject's own teacher writes its notes; the toolbar offers "new" to them alone.
     */
    private boolean isOwnLesson() {
        // "teaid" is read as an int and compared as text, so 123 matches a userid of "123". A
        // missing "teaid" becomes "0".
        return userInfo.getRole().equals("sch") && String.valueOf(lesson.optInt("teaid")).equals(userInfo.getUserid());
    }

    private void setupTopBar(String title) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Toolbar style 11 goes only to the subject's own teacher, and onConfirm checks the same
        // rule again.
        ToolbarFragment toolbar = ToolbarFragment.newInstance(title, isOwnLesson() ? 11 : 4);
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, toolbar);
        } else {
            ft.replace(R.id.modeltopLayout, toolbar);
        }
        ft.commitAllowingStateLoss();
    }

    private void setupDateBar() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeldatebarLayout) == null) {
            // This activity is passed as the date bar's KeyInputListener, so a chosen date arrives
            // in onKeyInput.
            ft.add(R.id.modeldatebarLayout, new DateBarFragment(this, nowDate));
        } else {
            ft.replace(R.id.modeldatebarLayout, new DateBarFragment(this, nowDate));
        }
        ft.commitAllowingStateLoss();
    }

    /**
     * Asks for the whole class's book for nowDate; narrowing to this subject happens in showNotes.
     */
    protected void requestHomeBook() {
        progressDialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("method", "getHomeBook");
            para.put("date", nowDate);
            para.put("clsno", clsno);
            new HomeBookApi(this).getHomeBook(session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A new note of this subject in the lesson section of the class book, shaped like the notes
     * HMBookEditActivity writes.
     */
    protected void sendNote(String content) {
        // The note is written for nowDate, which is the day the date bar shows.
        progressDialog.show();
        try {
            JSONObject data = new JSONObject();
            data.put("date", nowDate);
            data.put("msglib", "00");
            data.put("sendto", clsno);
            // libno "01" and this subno are exactly what showNotes filters on, so after the reload
            // the new note appears in this list.
            data.put("libno", "01");
            data.put("subno", subno);
            data.put("subname", subname);
            data.put("content", content);
            data.put("url", "");
            new HomeBookApi(this).updateHomeBook(session.getTargetUrlBase(), data, session.getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showNoteDialog() {
        final EditText contentEdit = new EditText(this);
        contentEdit.setHint("聯絡事項");
        contentEdit.setMinLines(3);
        new AlertDialog.Builder(this)
                .setTitle(subname)
                .setView(contentEdit)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String content = contentEdit.getText().toString();
                        // Whitespace-only text is rejected with a toast and nothing is sent.
                        if (StringUtil.isBlank(content)) {
                            Toast.makeText(HMBookLessonListActivity.this, "請輸入內容", Toast.LENGTH_SHORT).show();
                        } else {
                            sendNote(content);
                        }
                    }
                })
                .show();
    }

    /**
     * Walks three levels: each book, then its "list" of lessons, then each lesson's "sublist" of
     * notes. Only books with libno "01" and lessons whose "subno" matches are used, and their
     * notes are gathered in answer order. When none match, the "no data" text is shown.
     */
    private void showNotes(JSONArray books) {
        List<JSONObject> notes = new ArrayList<>();
        for (int i = 0; i < books.length(); i++) {
            JSONObject book = books.optJSONObject(i);
            if (book == null || !book.optString("libno").equals("01")) continue;
            JSONArray lessons = book.optJSONArray("list");
            for (int j = 0; lessons != null && j < lessons.length(); j++) {
                JSONObject lsn = lessons.optJSONObject(j);
                if (lsn == null || !lsn.optString("subno").equals(subno)) continue;
                JSONArray sublist = lsn.optJSONArray("sublist");
                for (int k = 0; sublist != null && k < sublist.length(); k++) {
                    notes.add(sublist.optJSONObject(k));
                }
            }
        }
        adapter.setItems(notes);
        noDataText.setVisibility(notes.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra) throws JSONException {
        AppLog.log(tag, "ApiName = " + apiName + " para = " + para);
        // Closed before the switch; after "updateHomeBook", requestHomeBook opens it again for the
        // reload.
        progressDialog.dismiss();
        switch (apiName) {
            case "getHomeBook":
                showNotes(para);
                break;
            case "updateHomeBook":
                requestHomeBook();
                break;
        }
    }

    @Override
    public void onFailure(JSONObject response, String apiName) {
        progressDialog.dismiss();
        String error = response.has("message") ? response.optString("message") : getString(R.string.unkoown_error);
        new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(error.substring(error.indexOf(":") + 1))
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    @Override
    public void onKeyInput(String date) {
        // Later notes sent from the dialog go to this new date too.
        nowDate = date;
        requestHomeBook();
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onConfirm() {
        // For anyone else the confirm action does nothing.
        if (isOwnLesson()) {
            showNoteDialog();
        }
    }

    @Override
    public void onReset2() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Rows are replaced wholesale by setItems, and each row shows a note's content plus a count of
     * its attachments.
     */
    private class NoteAdapter extends RecyclerView.Adapter<NoteAdapter.NoteHolder> {
        private final LayoutInflater inflater;
        private List<JSONObject> items = new ArrayList<>();

        NoteAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        void setItems(List<JSONObject> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public NoteHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new NoteHolder(inflater.inflate(R.layout.models_hm_book_lesson_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(NoteHolder holder, int position) {
            JSONObject note = items.get(position);
            holder.contentText.setText(note.optString("content"));
            JSONObject attfile = note.optJSONObject("attfile");
            // A missing "attfile", or a missing array, counts as 0. For example, 2 photos and 1
            // attachment show "照片2 附件1". A total of 0 hides the line.
            int photos = attfile != null && attfile.optJSONArray("photo") != null ? attfile.optJSONArray("photo").length() : 0;
            int files = attfile != null && attfile.optJSONArray("attachment") != null ? attfile.optJSONArray("attachment").length() : 0;
            holder.fileText.setText(photos + files > 0 ? String.format("照片%d 附件%d", photos, files) : "");
            holder.fileText.setVisibility(photos + files > 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        class NoteHolder extends RecyclerView.ViewHolder {
            AlleTextView contentText, fileText;

            NoteHolder(View itemView) {
                super(itemView);
                contentText = itemView.findViewById(R.id.contentText);
                fileText = itemView.findViewById(R.id.fileText);
            }
        }
    }
}
