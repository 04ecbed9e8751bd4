/*
 * Lists the books of one SR level and opens a detail dialog for each one. The level arrives as a
 * JSON string extra named obj. Its book_sr picks the level name from LibraryHelper.schoolSr, and
 * the same book_sr is sent in a list request tagged getBookList. onSuccess hands a non-empty
 * result array to BookAdapter, which binds each row through LibraryHelper. Tapping a row binds the
 * same JSON item again into a dialog. Failures show the server message in an alert that cannot be
 * cancelled.
 */
package tw.com.gartavan.app.scss12.schapp.models.library;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.LibraryApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.library.LibraryHelper;
import app.model.AccountData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class LibSrListActivity extends NetworkStatusActivity implements ActionListener, ApiCallback {

    /**
     * Simple class name used as the log tag: everything after the last dot, so a name ending in
     * .LibSrListActivity gives LibSrListActivity.
     */
    private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp session;
    private AccountData userInfo;
    private ProgressDialog progressDialog;
    private LayoutInflater inflater;
    /**
     * Starts as an empty object, so the opt lookups in initData still run if the extra fails to
     * parse.
     */
    private JSONObject bookJson = new JSONObject();
    /**
     * Set once in initData; the adapter reads it for every row it binds and for each detail
     * dialog.
     */
    private String bookType = "";

    private AlleTextView fitText, countText, noDataText;
    private RecyclerView recyclerView;
    private BookAdapter adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lib_sr_list);
        SchoolApp.getInstance().registerActivity(this);
        initData();
    }


    /**
     * The order matters: views must be found before their text is set, and the adapter must be
     * attached before loadBookList so a result has somewhere to go.
     */
    private void initData() {
        session = SchoolApp.getInstance();
        userInfo = AccountRepository.getInstance(this).getAccount();
        progressDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);

        try {
            bookJson = new JSONObject(getIntent().getStringExtra("obj"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // book_sr must be a numeric string that is a valid index into schoolSr. The raw string,
        // not the parsed index, is what the request sends. The shown count comes from the extra,
        // not from the length of the returned list.
        String bookSr = bookJson.optString("book_sr");
        int count = bookJson.optInt("count");
        bookType = LibraryHelper.schoolSr[Integer.parseInt(bookSr)];

        findViews();
        setTopTitle(bookType);
        fitText.setText(bookType);
        countText.setText(String.valueOf(count));

        adapter = new BookAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        loadBookList(bookSr);
    }


    private void findViews() {
        fitText = findViewById(R.id.tv_fit);
        countText = findViewById(R.id.tv_count);
        noDataText = findViewById(R.id.noData);
        recyclerView = findViewById(R.id.recyclerView);
    }


    /**
     * Puts the level name plus the SR書目 suffix in the toolbar, with 說明 as the menu text. An
     * existing fragment in modeltopLayout is replaced rather than stacked, and
     * commitAllowingStateLoss keeps the commit from throwing if state was already saved.
     */
    private void setTopTitle(String text) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Fragment fragment = fragmentManager.findFragmentById(R.id.modeltopLayout);
            if (fragment == null) {
                fragmentTransaction.add(R.id.modeltopLayout, ToolbarFragment.newCustomInstanceWithMenuText(text.concat("SR書目"), 0, "說明"));
                fragmentTransaction.commitAllowingStateLoss();
            } else {
                fragmentTransaction.replace(R.id.modeltopLayout, ToolbarFragment.newCustomInstanceWithMenuText(text.concat("SR書目"), 0, "說明"));
                fragmentTransaction.commitAllowingStateLoss();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    private void showAlert(String title, String content) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(content)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    @Override
    public void onCancel() {
        finish();
    }


    @Override
    public void onConfirm() {
        LibraryHelper.showSrInfoDialog(this);
    }

    @Override
    public void onReset2() {

    }


    /**
     * The tag getBookList passed here is the one onSuccess switches on. A JSONException while
     * building inputs is only logged, so the request still goes out with whatever keys were added.
     */
    protected void loadBookList(String bookSr) {
        JSONObject inputs = new JSONObject();

        try {
            inputs.put("path", "web-national_lib/service/oauth_data/book_sr/select");
            inputs.put("method", "list");
            inputs.put("book_sr", bookSr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new LibraryApi(this).queryOrUpdateAppPath("getBookList", session.getTargetUrlBase(), inputs, session.getAccessToken());
    }


    @Override
    public void onSuccess(JSONArray para, String ApiName, JSONObject extra) {
        AppLog.log(className, "ApiName = " + ApiName + ", para = " + para + ", extra = " + extra);

        // Only getBookList is handled. An empty result leaves noDataText and the adapter
        // untouched, so the layout's default view stays.
        switch (ApiName) {
            case "getBookList":
                if (para.length() > 0) {
                    noDataText.setVisibility(View.GONE);
                    adapter.setBooks(para);
                }
                break;
        }
    }


    @Override
    public void onFailure(JSONObject response, String ApiName) {
        try {
            progressDialog.dismiss();
            // Without a message key the unknown-error string is used. A message with no colon is
            // kept whole, since indexOf gives -1 and the cut starts at 0; E01:Timeout becomes
            // Timeout.
            String errorMessage = response.has("message") ? response.getString("message") : getString(R.string.unkoown_error);
            // Keep only the part after the first colon of the server message
            errorMessage = errorMessage.substring(errorMessage.indexOf(":") + 1);
            showAlert(getString(R.string.error), errorMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Binds rows straight from one JSONArray, so a row and its detail dialog are filled from the
     * same JSON item.
     */
    public class BookAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final int margin;
        /**
         * Empty until setBooks is called, so getItemCount is 0 before the first result.
         */
        private JSONArray books = new JSONArray();


        public BookAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            margin = (int) context.getResources().getDimension(R.dimen.margin);
        }


        /**
         * Replaces the list outright and redraws every row; no diffing is done.
         */
        @SuppressLint("NotifyDataSetChanged")
        public void setBooks(JSONArray books) {
            this.books = books;
            notifyDataSetChanged();
        }


        @Override
        public int getItemCount() {
            return books.length();
        }


        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            BookHolder bookHolder = (BookHolder) holder;

            // optJSONObject gives null for a position whose entry isn't an object. The list row
            // passes 5 to bindBookItem, and the dialog copy below passes 6.
            JSONObject item = books.optJSONObject(position);
            LibraryHelper.bindBookItem(LibSrListActivity.this, bookHolder.layout, item, 5, bookType);
            // The listener is set again on every bind, so a recycled row always opens the item it
            // currently shows.
            bookHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A fresh dialog view and a fresh item_book row are inflated on each tap, so
                    // linear_book never holds rows from an earlier dialog.
                    View dialogView = LayoutInflater.from(LibSrListActivity.this).inflate(R.layout.dialog_lib, null);
                    AlertDialog.Builder ad = new AlertDialog.Builder(LibSrListActivity.this);
                    ad.setCancelable(true);
                    ad.setView(dialogView);
                    AlertDialog dialog = ad.create();

                    AlleTextView title = dialogView.findViewById(R.id.tv_title);
                    AlleTextView sr = dialogView.findViewById(R.id.tv_sr);
                    LinearLayout bookLayout = dialogView.findViewById(R.id.linear_book);
                    CardView close = dialogView.findViewById(R.id.card_close);

                    title.setText("書籍介紹");
                    sr.setVisibility(View.GONE);
                    View layout = inflater.inflate(R.layout.item_book, null);
                    LibraryHelper.bindBookItem(LibSrListActivity.this, layout, item, 6, bookType);
                    bookLayout.addView(layout);

                    close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            });
        }


        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflating with the parent but attachToRoot false gives the row the parent's layout
            // params and leaves attaching it to RecyclerView.
            View itemView = inflater.inflate(R.layout.item_book, parent, false);
            return new BookHolder(itemView);
        }



        class BookHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            BookHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                // Padding is set on the left, top and right only, so stacked rows are separated by
                // a single top gap and the last row has none below it.
                layout.setPadding(margin, margin, margin, 0);
            }
        }
    }

}
