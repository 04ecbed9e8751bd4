/*
 * Shows a list of popular library books grouped by class tag. A row of tag buttons is built from
 * LibraryHelper.classNames, and tapping one highlights it and loads that tag's cached JSON array
 * into a RecyclerView adapter. The launching intent supplies the first tag ("hot_year") and a book
 * ISBN ("no_isbn") to scroll to. Each row is filled by LibraryHelper.bindBookItem in mode 1, and
 * tapping a row opens a dialog that binds the same book in mode 2. Order matters: initialize
 * creates the adapter before createTagButtons, because createTagButtons ends by calling showTag,
 * which hands items to the adapter.
 */
package tw.com.gartavan.app.scss12.schapp.models.library;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.base.NetworkStatusActivity;
import app.core.ActionListener;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.library.LibraryHelper;
import app.model.AccountData;

/**
 * Of the ActionListener callbacks, only onCancel acts, and it closes the screen.
 */
public class LibHotListActivity extends NetworkStatusActivity implements ActionListener {

    private SchoolApp session;
    private AccountData accountData;
    private ProgressDialog progressDialog;
    private LayoutInflater inflater;
    private LinearLayout tagLayout;
    private RecyclerView recyclerView;

    /**
     * Maps each class name to its button; showTag looks up every name in classNames here, so all
     * buttons must exist before it runs.
     */
    private final HashMap<String, AlleTextView> tagViews = new HashMap<>();
    private BookAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lib_hot_list);
        SchoolApp.getInstance().registerActivity(this);
        initialize();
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

    private void initialize() {
        session = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        progressDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);
        bindViews();
        setUpToolbar();
        adapter = new BookAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // Must stay last, because it calls showTag, which needs both recyclerView and adapter
        // already set.
        createTagButtons();
    }

    private void bindViews() {
        tagLayout = (LinearLayout) findViewById(R.id.linear_tag);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    }

    private void createTagButtons() {
        final int margin = (int)getResources().getDimension(R.dimen.margin_half);
        LinearLayout.LayoutParams tagLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Vertical margins are twice the horizontal ones, so the tags sit farther from the row
        // edges than from each other.
        tagLayoutParams.setMargins(margin, margin*2, margin, margin*2);
        for(final String tag : LibraryHelper.classNames) {
            AlleTextView textView = new AlleTextView(this);
            textView.setText(LibraryHelper.gradeName(tag));
            textView.setTextColor(Color.parseColor("#1c8faa"));
            textView.setBackgroundResource(R.drawable.pub_green_stroke6);
            textView.setLayoutParams(tagLayoutParams);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showTag(tag);
                }
            });
            tagLayout.addView(textView);
            // Keyed by tag; if classNames held a name twice, only the later button would stay in
            // the map and be recolored by showTag.
            tagViews.put(tag, textView);
        }
        // The initial tag comes from the "hot_year" extra, which showTag needs to be non-null and
        // to have an entry in jsonCache.
        showTag(getIntent().getStringExtra("hot_year"));
    }

    private void showTag(String hot_year) {
        for (String classTmp : LibraryHelper.classNames) {
            AlleTextView tmpView = tagViews.get(classTmp);
            // Only the tag equal to hot_year gets white text and the filled background, and every
            // other tag is reset to the outline style. A hot_year not in classNames leaves all
            // tags outlined.
            if (hot_year.equals(classTmp)) {
                tmpView.setTextColor(Color.WHITE);
                tmpView.setBackgroundResource(R.drawable.pub_green_stroke7);
            } else {
                tmpView.setTextColor(Color.parseColor("#1c8faa"));
                tmpView.setBackgroundResource(R.drawable.pub_green_stroke6);
            }
        }
        List<JSONObject> items = new ArrayList<>();
        // The array for this tag is read from LibraryHelper's cache, so it must already be loaded
        // before this screen opens.
        JSONArray values = LibraryHelper.jsonCache.get(hot_year);
        // index of the book passed in by the caller, scrolled to afterwards
        int position = 0;
        for (int i = 0; i < values.length(); i++) {
            JSONObject book = values.optJSONObject(i);
            String hotYear = book.optString("hot_year", hot_year);
            String sbn = book.optString("no_isbn");
            items.add(book);
            // Books with a blank ISBN never match. If several books match, the last one wins
            // because position is overwritten. For example, matches at indexes 2 and 5 give
            // position 5, and no match leaves 0, the top of the list.
            if (!StringUtil.isBlank(sbn) && getIntent().getStringExtra("no_isbn").equals(sbn)) {
                position = i;
            }
        }
        adapter.setItems(items);
        // The scroll runs after setItems so that the target row exists in the new data.
        recyclerView.smoothScrollToPosition(position);
    }

    private void setUpToolbar() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction tran = fm.beginTransaction();

            // Adds the toolbar when the container is empty and replaces it otherwise, so repeated
            // calls never stack toolbars. commitAllowingStateLoss lets the commit go through even
            // after the activity state has been saved.
            if (fm.findFragmentById(R.id.modeltopLayout) == null) {
                ToolbarFragment toolbar = ToolbarFragment.newInstance("熱門書籍列表", 4);
                tran.add(R.id.modeltopLayout, toolbar);
                tran.commitAllowingStateLoss();
            } else {
                tran.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("熱門書籍列表", 4));
                tran.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class BookAdapter extends RecyclerView.Adapter <RecyclerView.ViewHolder> {

        /**
         * Starts empty, so getItemCount returns 0 until showTag supplies data.
         */
        private List<JSONObject> items = new ArrayList<>();
        private final LayoutInflater inflater;
        private int margin = 0;

        public BookAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            margin = (int)context.getResources().getDimension(R.dimen.margin);
        }

        @SuppressLint("NotifyDataSetChanged")
        public void setItems(List<JSONObject> list) {
            // Keeps the caller's list rather than a copy. showTag builds a fresh list on each
            // call, and notifyDataSetChanged then redraws every row.
            items = list;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            BookViewHolder bookViewHolder = (BookViewHolder) holder;
            JSONObject item = items.get(position);
            // Mode 1 draws the compact list row. hot_year comes from the book's own field, and
            // optString yields an empty string when that field is missing.
            LibraryHelper.bindBookItem(LibHotListActivity.this, bookViewHolder.layout, item, 1, item.optString("hot_year"));
            // The listener is set again on every bind, so a recycled row always opens the book it
            // currently shows.
            bookViewHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    View dialogView = LayoutInflater.from(LibHotListActivity.this).inflate(R.layout.dialog_lib, null);
                    AlertDialog.Builder alert = new AlertDialog.Builder(LibHotListActivity.this);
                    alert.setCancelable(true);
                    alert.setView(dialogView);
                    AlertDialog dialog = alert.create();
                    TextView tv_title = (AlleTextView) dialogView.findViewById(R.id.tv_title);
                    AlleTextView tv_sr = (AlleTextView) dialogView.findViewById(R.id.tv_sr);
                    LinearLayout linear_book = (LinearLayout) dialogView.findViewById(R.id.linear_book);
                    CardView card_close = (CardView) dialogView.findViewById(R.id.card_close);
                    tv_title.setText("書籍介紹");
                    tv_sr.setVisibility(View.GONE);

                    // Inflated without a parent because it is added to the dialog's container just
                    // below, and mode 2 draws the detailed version of the same item.
                    View view1 = inflater.inflate(R.layout.item_book, null);
                    LibraryHelper.bindBookItem(LibHotListActivity.this, view1, item, 2, item.optString("hot_year"));
                    linear_book.addView(view1);

                    card_close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The close card is one way out; setCancelable(true) also lets back or
                            // an outside tap dismiss the dialog.
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_book, parent, false);
            // setElevation takes pixels, so this is 2 px of shadow whatever the screen density.
            view.setElevation(2);
            return new BookViewHolder(view);
        }

        class BookViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            BookViewHolder(View view) {
                super(view);
                layout = (LinearLayout) view.findViewById(R.id.layout);
                // The padding uses the same margin on the top and sides but none at the bottom, so
                // consecutive rows are spaced only from above.
                layout.setPadding(margin, margin, margin, 0);
            }
        }

    }

}
