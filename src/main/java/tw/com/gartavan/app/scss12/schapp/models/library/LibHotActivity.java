/*
 * Shows one hot book at a time from a merged list of the most borrowed books, lets the user step
 * back and forward through it, and opens a full list screen for the current book. startLoading
 * resets the shared LibraryHelper.jsonCache, builds the category list ("all" plus each distinct
 * course name) and sends one request per category, tagged "getHotestBook_<category>". onSuccess
 * and onFailure store each category's array (empty on failure) and count the replies. When the
 * count reaches the number of categories, buildBookList merges the arrays in category order and
 * picks the start book from the Intent extras.
 */
package tw.com.gartavan.app.scss12.schapp.models.library;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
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
import app.data.CourseCache;
import app.library.LibraryHelper;
import app.model.AccountData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class LibHotActivity extends NetworkStatusActivity implements ActionListener, ApiCallback {
    private final String simpleName = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp session;
    private AccountData userInfo;
    private ProgressDialog progressDialog;
    private LayoutInflater inflater;
    private CardView lastCard, nextCard;
    private AlleTextView seeMoreText;
    private LinearLayout bookContainer;
    /**
     * currentIndex points into books and always lies between 0 and books.size() - 1 once the list
     * is built; responseCount counts the replies received so far.
     */
    private int currentIndex, responseCount;
    /**
     * Stays null until every reply has arrived, which is why the click handlers check for null.
     */
    private List<JSONObject> books;
    private void setupPlaceholder() {

    }

    private void startLoading() {
        session = SchoolApp.getInstance();
        userInfo = AccountRepository.getInstance(this).getAccount();
        progressDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);
        setupPlaceholder();
        bindViews();
        setupListeners();
        setupTopTitle();

        // jsonCache and classNames are static fields of LibraryHelper, so this screen resets them
        // and fills them in before any reply can arrive.
        LibraryHelper.jsonCache = new HashMap<>();
        LibraryHelper.classNames = CourseCache.getInstance(this).listDistinctNames();
        // "all" goes first, so its books come first in the merged list, followed by each course
        // name in the order CourseCache returns them.
        LibraryHelper.classNames.add(0, "all");
        // The counter is reset before the requests go out, so the later comparison with the
        // category count starts from zero.
        responseCount = 0;
        for (String className : LibraryHelper.classNames) {
            requestHotBooks(className);
        }
    }

    private void buildBookList() {
        books = new ArrayList<>();
        // no_isbn and hot_year name the book to open on; when they are missing, the start index
        // stays at 0.
        String noIsbn = getIntent().hasExtra("no_isbn") ? getIntent().getStringExtra("no_isbn") : "";
        String hotYear = getIntent().hasExtra("hot_year") ? getIntent().getStringExtra("hot_year") : "";
        currentIndex = 0;
        for (String key : LibraryHelper.classNames) {
            JSONArray bookList = LibraryHelper.jsonCache.get(key);
            // requireNonNull throws if a class name got no cached array. A failed response is
            // cached as an empty array, so every counted class name has one.
            for (int i = 0; i < Objects.requireNonNull(bookList).length(); i++) {
                try {
                    JSONObject owner = bookList.optJSONObject(i);
                    // Each book object is tagged in place with its category, so the cached objects
                    // carry hot_year too, and showCurrentBook and the see-more link can read it
                    // back.
                    owner.put("hot_year", key);
                    books.add(owner);
                    // Both the ISBN and the category must match, and a later match overwrites an
                    // earlier one.
                    if (owner.optString("no_isbn").equals(noIsbn) && key.equals(hotYear)) {
                        currentIndex = books.size() - 1;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // An empty combined list has no book to show.
        if (!books.isEmpty()) {
            showCurrentBook();
        }
    }

    private void bindViews() {
        lastCard = findViewById(R.id.card_last);
        seeMoreText = findViewById(R.id.tv_see_more);
        nextCard = findViewById(R.id.card_next);
        bookContainer = findViewById(R.id.linear_book);
        seeMoreText.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
    }

    private void setupListeners() {
        lastCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (books == null || books.isEmpty()) {
                    return;
                }
                // Moving back from the first book wraps around: with 5 books, index 0 goes to -1
                // and then to 4.
                currentIndex--;
                if (currentIndex < 0) {
                    currentIndex += books.size();
                }
                showCurrentBook();
            }
        });
        nextCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (books == null || books.isEmpty()) {
                    return;
                }
                // Moving forward from the last book wraps around: with 5 books, index 4 goes to 5,
                // which equals the size, and back to 0.
                currentIndex++;
                if (currentIndex == books.size()) {
                    currentIndex -= books.size();
                }
                showCurrentBook();
            }
        });
        seeMoreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (books == null || books.isEmpty()) {
                    return;
                }
                // Passes the current book's ISBN and category, the same extras this screen reads
                // in buildBookList.
                JSONObject current = books.get(currentIndex);
                String hotYear = current.optString("hot_year");
                String noIsbn = current.optString("no_isbn");
                Intent intent = new Intent(LibHotActivity.this, LibHotListActivity.class);
                intent.putExtra("no_isbn", noIsbn);
                intent.putExtra("hot_year", hotYear);
                startActivity(intent);
            }
        });
    }

    private void setupTopTitle() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment top = fm.findFragmentById(R.id.modeltopLayout);
            if (top == null) {
                ToolbarFragment fragment = ToolbarFragment.newInstance("書籍介紹", 4);
                ft.add(R.id.modeltopLayout, fragment);
                ft.commit();
            } else {
                ToolbarFragment fragment = ToolbarFragment.newInstance("書籍介紹", 4);
                ft.replace(R.id.modeltopLayout, fragment);
                ft.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the container first so that it only ever holds the one book being shown.
     */
    private void showCurrentBook() {
        JSONObject owner = books.get(currentIndex);
        bookContainer.removeAllViews();
        View view = inflater.inflate(R.layout.item_book, null);
        LibraryHelper.bindBookItem(this, view, owner, 2,
                owner.optString("hot_year"));
        bookContainer.addView(view);
    }

    private void showMessageDialog(String title, String message) {
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(R.string.confirm, null).show();
    }

    private void requestHotBooks(String year) {
        JSONObject para = new JSONObject();
        try {
            para.put("path", "web-cms_portal/service/oauth_data/l_book/select");
            para.put("method", "getHotestBook");
            para.put("schno", userInfo.getSchno());
            // Asks for rows 1 through 10 of the ranking for this category.
            para.put("s_row", 1);
            para.put("e_row", 10);
            // org.json removes a key when it is given a null value, so the "all" request is sent
            // with no type at all.
            para.put("type", year.equals("all") ? null : year);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LibraryApi api = new LibraryApi(this);
        // The category is appended to the API name so each reply can be filed under its category
        // in onSuccess or onFailure.
        api.queryOrUpdateAppPath("getHotestBook_" + year, session.getTargetUrlBase(), para, session.getAccessToken());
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
    public void onFailure(JSONObject result, String apiName) {
        if (apiName != null && apiName.startsWith("getHotestBook_")) {
            // A failed category is still stored, as an empty array, and still counted, so the list
            // is built once all categories have answered, even if some failed.
            LibraryHelper.jsonCache.put(apiName.split("_")[1], new JSONArray());
            responseCount++;
            if (responseCount == LibraryHelper.classNames.size()) {
                buildBookList();
            }
        }
        // Every failed request shows its own error dialog, after the colon-prefix is trimmed from
        // the message.
        try {
            progressDialog.dismiss();
            String message = getString(R.string.unkoown_error);
            if (result.has("message")) {
                message = result.getString("message");
            }
            message = message.substring(message.indexOf(":") + 1);
            showMessageDialog(getString(R.string.error), message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lib_hot);
        SchoolApp app = SchoolApp.getInstance();
        app.registerActivity(this);
        startLoading();
    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra) {
        AppLog.log(simpleName, "ApiName = " + apiName + ", para = " + para + ", extra = " + extra);
        switch (apiName) {
            // A "lauth_check" reply is ignored and not counted.
            case "lauth_check":
                break;
            default:
                // Splits the API name at underscores; the part after the first one is the category
                // key under which the array is stored.
                String[] tokens = apiName.split("_");
                if (tokens[0].equals("getHotestBook")) {
                    LibraryHelper.jsonCache.put(tokens[1], para);
                }
                // build the combined list once every request has answered
                responseCount++;
                if (responseCount == LibraryHelper.classNames.size()) {
                    buildBookList();
                }
                break;
        }
    }
}
