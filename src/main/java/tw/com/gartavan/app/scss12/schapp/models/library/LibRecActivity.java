/*
 * Loads one student's borrowing record with a single getRecord call keyed by the "idno" extra, and
 * shows it as one flat list that mixes header rows and book rows. showRecords reads the first
 * element of the answer and turns its "reading" and "history" arrays into sections. RecordAdapter
 * then tells a header from a book by the isHeader field. The progress dialog is shown before the
 * request and dismissed in both callbacks.
 */
package tw.com.gartavan.app.scss12.schapp.models.library;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.LibraryApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.library.LibraryHelper;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * One student's borrowing record ("idno", shown under "name"), opened from the class's student
 * list: the books on loan, then the books borrowed before, each drawn by LibraryHelper's shared
 * book row with its loan state.
 */
public class LibRecActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
    private final String tag = getClass().getSimpleName();
    private SchoolApp session;
    private ProgressDialog progressDialog;
    private AlleTextView noDataText;
    private RecordAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.activity_lib_rec);
        session = SchoolApp.getInstance();

        String name = getIntent().getStringExtra("name");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // A missing name becomes "", and trim removes the leading space that the format would
        // leave, so the title is then just "借閱紀錄".
        String title = String.format("%s 借閱紀錄", name == null ? "" : name).trim();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
        }
        ft.commitAllowingStateLoss();

        noDataText = findViewById(R.id.noData);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RecordAdapter(this);
        recyclerView.setAdapter(adapter);

        // Created before loadRecords, which shows it at once.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        loadRecords(getIntent().getStringExtra("idno"));
    }

    protected void loadRecords(String idno) {
        progressDialog.show();
        JSONObject para = new JSONObject();
        try {
            // A null idno leaves the key out, because org.json's put with a null value removes the
            // name.
            para.put("idno", idno);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The answer returns under the api name "getRecord", which onSuccess checks.
        new LibraryApi(this).getRecord(session.getTargetUrlBase(), para, session.getAccessToken());
    }

    private void showRecords(JSONArray result) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        // An empty answer gives a null record. Both sections are then skipped, and the empty-list
        // text is shown.
        JSONObject record = result.optJSONObject(0);
        JSONArray reading = record == null ? null : record.optJSONArray("reading");
        JSONArray history = record == null ? null : record.optJSONArray("history");
        // Books on loan are always listed before the earlier loans.
        addSection(rows, "借閱中", reading);
        addSection(rows, "借閱紀錄", history);
        adapter.setItems(rows);
        noDataText.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Adds nothing for a missing or empty array, not even a header. A header row carries isHeader
     * 1; book rows lack the key, so optInt reads 0 for them. Three books give the title "借閱中 3本".
     */
    private static void addSection(List<JSONObject> rows, String title, JSONArray books) throws JSONException {
        if (books == null || books.length() == 0) return;
        rows.add(new JSONObject().put("isHeader", 1).put("title", String.format("%s %d本", title, books.length())));
        for (int i = 0; i < books.length(); i++) {
            // getJSONObject throws if an element is not an object, and the exception leaves
            // onSuccess without updating the list.
            rows.add(books.getJSONObject(i));
        }
    }

    @Override
    public void onSuccess(JSONArray result, String apiName, JSONObject extra) throws JSONException {
        AppLog.log(tag, "ApiName = " + apiName + " para = " + result);
        progressDialog.dismiss();
        if (apiName.equals("getRecord")) {
            showRecords(result);
        }
    }

    @Override
    public void onFailure(JSONObject response, String apiName) {
        progressDialog.dismiss();
        // Shows only the text after the first colon. "E1:not found" shows "not found"; with no
        // colon, indexOf gives -1, so the substring starts at 0 and the whole message is shown.
        String msg = response.has("message") ? response.optString("message") : getString(R.string.unkoown_error);
        new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(msg.substring(msg.indexOf(":") + 1))
                .setPositiveButton(R.string.confirm, null).show();
    }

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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private class RecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private List<JSONObject> items = new ArrayList<>();

        RecordAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        void setItems(List<JSONObject> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // Gives 1 for header rows and 0 for book rows; onCreateViewHolder and onBindViewHolder
            // branch on the same value.
            return items.get(position).optInt("isHeader");
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is used. The
                // header keeps no view fields, and its title view is looked up on each bind.
                return new RecyclerView.ViewHolder(inflater.inflate(R.layout.item_lib_rec_header, parent, false)) {
                };
            }
            return new RecyclerView.ViewHolder(inflater.inflate(R.layout.item_book, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject item = items.get(position);
            if (getItemViewType(position) == 1) {
                ((AlleTextView) holder.itemView.findViewById(R.id.tv_title)).setText(item.optString("title"));
            } else {
                LibraryHelper.bindBookItem(LibRecActivity.this, holder.itemView, item, 3, "");
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
