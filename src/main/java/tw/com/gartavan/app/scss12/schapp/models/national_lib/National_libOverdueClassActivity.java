/*
 * Shows the overdue-book list for the class number passed in the Intent, as collapsible rows
 * grouped under one header per response entry. The activity sends one overdue request. `onSuccess`
 * stores the returned array and resets one expand flag per entry. `buildOverdueList` then flattens
 * the entries into a single row list: a header for each entry, plus its books when that entry's
 * flag is set. The nested adapter draws those rows. Tapping a header flips its flag and rebuilds
 * the whole list, and tapping a book opens National_libInfoActivity with that book's details.
 */
package tw.com.gartavan.app.scss12.schapp.models.national_lib;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import app.api.LibraryApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.callback.ApiCallback;
import app.base.NetworkStatusActivity;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;

public class National_libOverdueClassActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {

    private AlleTextView bookCountText, classNameText;
    private SchoolApp session;
    private AccountData userData;
    /**
     * Keeps the text after the last dot of the class name, so a name such as
     * a.b.National_libOverdueClassActivity gives the log tag National_libOverdueClassActivity.
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private RecyclerView recyclerView;
    /**
     * Stays null until the first successful response, and buildOverdueList returns early while it
     * is null.
     */
    private JSONArray overdueData;
    /**
     * Indexed the same way as overdueData; the array is replaced on every response, so its length
     * always matches the latest data.
     */
    private boolean[] expanded; // 決定每個班級是否展開

    /**
     * Empty strings are left out of the request body, so a key is sent only when it has a value;
     * the reply arrives in onSuccess under the api name getOverdue.
     */
    protected void requestOverdue(String year, String clsno) {
        JSONObject sendData = new JSONObject();
        try {
            if (! year.equals(""))
                sendData.put("year",year);
            if (! clsno.equals("")) {
                sendData.put("clsno", clsno);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new LibraryApi(this).getOverdue(session.getTargetUrlBase(), sendData, session.getAccessToken());
    }


    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject serializedData) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " para = " + para);
        switch (apiName) {
            case "getOverdue":
                // A response without total_overdue shows a count of 0 rather than failing.
                String total_overdue = serializedData.has("total_overdue") ? serializedData.getString("total_overdue") : "0";
                bookCountText.setText(String.format("共%s本逾期", total_overdue));
                // Every entry starts collapsed, so a fresh response first shows header rows only,
                // even if the user had expanded some before.
                expanded = new boolean[para.length()];
                for (int i = 0; i < para.length(); i++) {
                    expanded[i] = false;
                }
                overdueData = para;
                buildOverdueList();

                break;
        }
    }

    /**
     * Rebuilds the full row list from overdueData and the expand flags, then installs a new
     * adapter; it is called after each response and after each header tap.
     */
    private void buildOverdueList() {
        if (overdueData == null) return;

        List<JSONObject> data = new ArrayList<>();
        for (int i = 0; i < overdueData.length(); i++) {
            try {
                JSONObject item = overdueData.getJSONObject(i);
                // Writes the entry's index into the stored object itself. The adapter uses that
                // index to find the entry's expand flag, and uses the key's presence to treat the
                // row as a header. Book objects therefore must not carry an isHeader key, or they
                // would be drawn as headers.
                item.put("isHeader", i);
                data.add(item);
                // An entry without overdue_list throws here after its header was already added, so
                // it still shows as a header with no books.
                JSONArray overdue_list = overdueData.getJSONObject(i).getJSONArray("overdue_list");
                AppLog.debug(tag, "overdue_list == " + overdue_list);
                // Example: if entry 0 has two books and is expanded and entry 1 is collapsed, the
                // rows are header 0, book, book, header 1, four rows in all.
                if (expanded[i]) {
                    for (int j = 0; j < overdue_list.length(); j++) {
                        JSONObject book = overdue_list.getJSONObject(j);
                        data.add(book);
                        AppLog.debug(tag, String.format("no_book = %s", book.optString("no_book")));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        AppLog.debug(tag, "data = " + data);

        OverdueAdapter adapter = new OverdueAdapter(this, data);
        // A grid with a span count of 1 lays the rows out as a single column.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        recyclerView.setAdapter(adapter);
    }

    /**
     * A failed request changes nothing on screen: the count text and the list keep their previous
     * contents.
     */
    @Override
    public void onFailure(JSONObject jsonObject, String apiName) {

    }

    public class OverdueAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<JSONObject> items;
        private final LayoutInflater inflater;

        public OverdueAdapter(Context context, List<JSONObject> items) {
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Returns 1 for header rows and 0 for book rows; onCreateViewHolder uses the same two
         * values to pick the layout.
         */
        @Override
        public int getItemViewType(int position) {

            if (items.get(position).has("isHeader")) {
                return 1;
            }
            return 0;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            int itemType = getItemViewType(position);
            JSONObject currentItem = items.get(position);
            if (itemType == 1) {
                ClassHeaderViewHolder classHeaderViewHolder = (ClassHeaderViewHolder) holder;
                try {
                    String clsName = currentItem.has("clsname") ? currentItem.getString("clsname") : "";
                    String seatno_name = currentItem.has("seatno_name") ? currentItem.getString("seatno_name") : "";
                    String stdname = currentItem.has("stdname") ? currentItem.getString("stdname") : "";
                    // The index written by buildOverdueList, used to find this entry's slot in
                    // expanded; if the key were absent it would fall back to slot 0.
                    int headerPosition = currentItem.has("isHeader") ? currentItem.getInt("isHeader") : 0;
                    JSONArray overdue_list = currentItem.has("overdue_list") ? currentItem.getJSONArray("overdue_list") : new JSONArray();

                    classHeaderViewHolder.classText.setText(String.format("%s %s %s", clsName, seatno_name, stdname));
                    // The per-entry count comes from the length of overdue_list, not from
                    // total_overdue.
                    classHeaderViewHolder.countText.setText(String.format("逾期%d本", overdue_list.length()));
                    if (expanded[headerPosition]) {
                        classHeaderViewHolder.icon.setImageResource(R.drawable.icon_chevron_down);
                    } else {
                        classHeaderViewHolder.icon.setImageResource(R.drawable.icon_chevron_right);
                    }

                    classHeaderViewHolder.layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The listener captures headerPosition, so it always flips the flag of
                            // the entry this row was bound to. The rebuild then inserts or removes
                            // that entry's book rows.
                            expanded[headerPosition] = !expanded[headerPosition];
                            buildOverdueList();
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } else {
                BookViewHolder bookViewHolder = (BookViewHolder) holder;
                // The book layout is shared with the record list screen, so the status text is
                // hidden and the overdue label is shown instead.
                bookViewHolder.statusText.setVisibility(View.GONE);
                bookViewHolder.overdueText.setVisibility(View.VISIBLE);
                try {
                    String name_book = currentItem.has("name_book") ? currentItem.getString("name_book") : "";
                    String name_auth = currentItem.has("name_auth") ? currentItem.getString("name_auth") : "";
                    String date_ret = currentItem.has("date_ret") ? currentItem.getString("date_ret") : "";
                    String date_shd = currentItem.has("date_shd") ? currentItem.getString("date_shd") : "";
                    String date_out = currentItem.has("date_out") ? currentItem.getString("date_out") : "";
                    String no_isbn = currentItem.has("no_isbn") ? currentItem.getString("no_isbn") : "";
                    String text_puba = currentItem.has("text_puba") ? currentItem.getString("text_puba") : "";
                    final String no_book = currentItem.optString("no_book");
                    String send_pic_path = "";
                    // A non-empty ISBN builds the cover URL from the ISBN. Otherwise the server's
                    // book_pic_path is appended to the host. A missing book_pic_path throws, which
                    // skips everything after it, so that row's text and listener are not set.
                    if (no_isbn.length() > 0) {
                        send_pic_path = String.format("https://read.moe.edu.tw/central/isbnlib/bookpic/%s.jpg", no_isbn);
                    } else {
                        String book_pic_path = currentItem.getString("book_pic_path");
                        send_pic_path = "https://read.moe.edu.tw" + book_pic_path;
                    }
                    // Final copies so the click listener below can capture them.
                    final String pic_url = send_pic_path;
                    final String name = name_book;
                    final String auth = name_auth;
                    final String puba = text_puba;
                    final String isbn = no_isbn;

                    Glide.with(National_libOverdueClassActivity.this).load(send_pic_path).into(bookViewHolder.cover);
                    bookViewHolder.bookName.setText(name_book);
                    // An empty author or due date is shown as "-".
                    bookViewHolder.author.setText(name_auth.equals("") ? "-" : name_auth);
                    bookViewHolder.dateText.setText(String.format("%s借閱 %s到期", date_out, date_shd.equals("") ? "-" : date_shd));
                    bookViewHolder.dateText.setTextColor(Color.parseColor("#4281e5"));

                    int days = 0;
                    int years = 0;
                    // Dots are stripped from the due date before DateTools compares it with
                    // DateTools.currentTimestamp(8). Without a due date, days stays 0 and only the
                    // plain overdue label is shown.
                    if (date_shd.length() > 0) {
                        date_shd = date_shd.replace(".", "");
                        String date_now = DateTools.currentTimestamp(8);
                        days = DateTools.daysBetween(date_shd, date_now);
                        // Integer division by 365: 400 days gives 1 and the label "逾期1年", 30 days
                        // gives 0 years and "逾期30天", and 0 or fewer days gives just "逾期".
                        years = days / 365;
                    }
                    if (years > 0) {
                        bookViewHolder.overdueText.setText(String.format("逾期%d年", years));
                    } else if (days > 0) {
                        bookViewHolder.overdueText.setText(String.format("逾期%d天", days));
                    } else {
                        bookViewHolder.overdueText.setText("逾期");
                    }

                    // Passes the cover URL, title, author, publisher, ISBN and book number to the
                    // detail screen as Intent extras.
                    bookViewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent it = new Intent(National_libOverdueClassActivity.this, National_libInfoActivity.class);
                            it.putExtra("pic_url", pic_url);
                            it.putExtra("name_book", name);
                            it.putExtra("name_auth", auth);
                            it.putExtra("text_puba", puba);
                            it.putExtra("isbn", isbn);
                            it.putExtra("no_book", no_book);

                            startActivity(it);
                        }
                    });

                } catch (Exception c) {
                    c.printStackTrace();
                }
            }
        }


        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // viewType 1 (header) inflates the class item layout; every other value inflates the
            // book record layout.
            if (viewType == 1) {
                View view = inflater.inflate(R.layout.activity_national_lib_overdue_class_item, parent, false);
                return new ClassHeaderViewHolder(view);
            } else {
                View view = inflater.inflate(R.layout.models_national_lib_record_list_item, parent, false);
                return new BookViewHolder(view);
            }
        }

        class ClassHeaderViewHolder extends RecyclerView.ViewHolder {
            AlleTextView classText, countText, detailText;
            ImageView icon;
            ConstraintLayout layout;

            ClassHeaderViewHolder(@NonNull View itemView) {
                super(itemView);
                layout = (ConstraintLayout) itemView.findViewById(R.id.item_layout);
                icon = (ImageView) itemView.findViewById(R.id.item_img);
                classText = (AlleTextView) itemView.findViewById(R.id.item_classText);
                countText = (AlleTextView) itemView.findViewById(R.id.item_countText);
                detailText = (AlleTextView) itemView.findViewById(R.id.item_detail);
            }
        }

        class BookViewHolder extends RecyclerView.ViewHolder {
            ImageView cover;
            AlleTextView bookName, author, dateText, statusText, overdueText;
            LinearLayout itemLayout;

            BookViewHolder(@NonNull View itemView) {
                super(itemView);
                bookName = (AlleTextView) itemView.findViewById(R.id.bookname);
                author = (AlleTextView) itemView.findViewById(R.id.arthor);
                dateText = (AlleTextView) itemView.findViewById(com.youth.banner.R.id.time);
                cover = (ImageView) itemView.findViewById(com.youth.banner.R.id.icon);
                statusText = (AlleTextView) itemView.findViewById(R.id.status);
                overdueText = (AlleTextView) itemView.findViewById(R.id.status_overdue);
                itemLayout = (LinearLayout) itemView.findViewById(R.id.layout);
            }
        }
    }

    /**
     * Missing extras become empty strings. An empty clsno is then left out of the request. The
     * year is always passed as empty here, so this screen never sends a year.
     */
    private void readIntentAndLoad() {
        Intent it = getIntent();
        String clsno = it.hasExtra("clsno") ? it.getStringExtra("clsno") : "";
        String clsname = it.hasExtra("clsname") ? it.getStringExtra("clsname") : "";
        classNameText.setText(String.format("%s借閱情形", clsname));
        requestOverdue("", clsno);
    }

    /**
     * The order matters. session must be set before requestOverdue reads its URL and token.
     * findViews must run before readIntentAndLoad, which writes to classNameText, and before any
     * response reaches onSuccess.
     */
    private void initData() {
        session = SchoolApp.getInstance();
        userData = AccountRepository.getInstance(this).getAccount();
        AppLog.debug(tag, "userdata = " + userData);
        setupFragment();

        findViews();
        setupListeners();
        readIntentAndLoad();
    }

    private void findViews() {
        bookCountText = (AlleTextView) findViewById(R.id.overdue_bookcount);
        classNameText = (AlleTextView) findViewById(R.id.overdue_class);
        recyclerView = findViewById(R.id.overdue_recyclerView);
    }

    private void setupListeners() {

    }

    /**
     * Adds the toolbar fragment when the container is empty and replaces it otherwise. A fragment
     * already in the container, for example one restored by the fragment manager, is swapped out
     * instead of having a second one stacked on top.
     */
    private void setupFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment f = fragmentManager.findFragmentById(R.id.modeltopLayout);
        String subTitle = String.format("%s-逾期通知", getString(R.string.national_lib_title_main));
        if (f == null) {
            fragmentTransaction.add(R.id.modeltopLayout,
                    ToolbarFragment.newInstance(subTitle, 4));
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout,
                    ToolbarFragment.newInstance(subTitle, 4));
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onConfirm() {

    }

    /**
     * Closes the screen; the back key and onReset2 both route through here.
     */
    @Override
    public void onCancel() {
        finish();
    }

    /**
     * Handled the same way as a cancel, so it also closes the screen.
     */
    @Override
    public void onReset2() {
        onCancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before initData, because findViews looks up views in it.
        setContentView(R.layout.activity_national_lib_overdue_class);
        initData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of the back key closes the screen; repeated events from a held key
        // and all other keys go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
