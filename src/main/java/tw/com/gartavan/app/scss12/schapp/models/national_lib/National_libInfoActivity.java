/*
 * Shows one book's cover, title, author, publisher, ISBN and registration number, all taken from
 * string extras, and fetches its summary text through LibraryApi. init binds the views, fills them
 * from the extras and sends the getBookMemo request; the reply arrives in onSuccess, which writes
 * the memo into memoText. A failed request leaves the memo view as it was.
 */
package tw.com.gartavan.app.scss12.schapp.models.national_lib;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;

import app.api.LibraryApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class National_libInfoActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {

    private SchoolApp session;
    /**
     * Simple class name used as the log tag: for a.b.National_libInfoActivity, the text after the
     * last dot is National_libInfoActivity.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * Loaded in init and only logged in this class.
     */
    private AccountData accountData;

    private ImageView coverImage;
    private AlleTextView bookName; //書名
    private AlleTextView authorText; //作者
    private AlleTextView publisherText; //出版社
    private AlleTextView isbnText; //isbn
    private AlleTextView memoText; //簡介

    /**
     * Sends a body with method "getBookMemo" and the given isbn to the session's base URL with its
     * access token; onSuccess handles replies named getBookMemo.
     */
    protected void requestMemo(String isbn) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("method", "getBookMemo");
            obj.put("isbn", isbn);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LibraryApi api = new LibraryApi(this);
        api.getBookMemo(session.getTargetUrlBase(), obj, session.getAccessToken());
    }

    /**
     * Only the getBookMemo reply is handled; the memo comes from the first element of para and is
     * blank when that object has no memo key. If para is empty, getJSONObject throws
     * JSONException, which this method declares.
     */
    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject raw) throws JSONException {
        AppLog.log(tag, "ApiName = " + apiName + " para = " + para);
        switch (apiName) {
            case "getBookMemo":
                String memo = para.getJSONObject(0).has("memo") ? para.getJSONObject(0).getString("memo") : "";
                memoText.setText(memo);
                break;
        }
    }

    @Override
    public void onFailure(JSONObject reason, String apiName) {

    }

    /**
     * Each missing extra becomes an empty string, so requestMemo is called even without an isbn
     * and the ISBN view still shows its label line.
     */
    private void loadExtras(){
        Intent intent = getIntent();
        String picurl = intent.hasExtra("pic_url") ? intent.getStringExtra("pic_url") : "";
        String booktitle = intent.hasExtra("name_book") ? intent.getStringExtra("name_book") : "";
        String bookauth = intent.hasExtra("name_auth") ? intent.getStringExtra("name_auth") : "";
        String bookpubp = intent.hasExtra("text_puba") ? intent.getStringExtra("text_puba") : "";
        String bookisbn = intent.hasExtra("isbn") ? intent.getStringExtra("isbn") : "";
        String bookNo = intent.hasExtra("no_book") ? intent.getStringExtra("no_book") : "";

        requestMemo(bookisbn);

        Glide.with(this).load(picurl).into(coverImage);
        bookName.setText(booktitle);
        authorText.setText(bookauth);
        publisherText.setText(bookpubp);
        // The ISBN and the registration number share one view, on two lines joined by a label.
        isbnText.setText(bookisbn.concat("\n登陸號:").concat(bookNo));
    }

    private void setupListeners(){

    }

    /**
     * session must be set before loadExtras, because requestMemo reads its tokens. Views must be
     * bound before the extras are displayed.
     */
    private void init() {
        session = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        AppLog.log(tag, "userdata = " + accountData);

        setupTopTitle();
        bindViews();
        setupListeners();
        loadExtras();

    }

    private void bindViews() {
        this.coverImage = findViewById(R.id.lib_info_img);
        this.bookName = findViewById(R.id.lib_info_book_name);
        this.authorText = findViewById(R.id.lib_info_book_auth);
        this.publisherText = findViewById(R.id.lib_info_book_puba);
        this.isbnText = findViewById(R.id.lib_info_book_isbn);
        this.memoText = findViewById(R.id.lib_info_book_memo);
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onReset2() {
        onCancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_national_lib_info);
        init();
    }

    //=========================================================\\
    //========================  set title  ======================\\
    //=========================================================\\

    private void setupTopTitle() {

        // Adds the toolbar to modeltopLayout the first time and replaces it afterwards; the title
        // appends a suffix to the national_lib_title_main string.
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment f = fm.findFragmentById(R.id.modeltopLayout);

        String title = String.format("%s-書籍介紹",getString(R.string.national_lib_title_main));

        if (f == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            ft.commitAllowingStateLoss();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press closes the screen; repeats from a held key go to the default
        // handler.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
