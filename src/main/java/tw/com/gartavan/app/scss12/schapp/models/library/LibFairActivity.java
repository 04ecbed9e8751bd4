/*
 * Lists the library's book fair events fetched from the server. initialize binds the views, sets
 * up the toolbar, attaches an empty BookAdapter and then calls loadBookFairList. That method sends
 * a getBookFairList request through LibraryApi with start_num 0 and end_num 100. The reply comes
 * back to onSuccess, which fills the adapter and hides the no-data text, or to onFailure, which
 * shows an alert. Each row shows a cover image, the title with a highlighted book count, the date
 * range, the description, an "out" label and keywords; tapping a row passes that fair's full JSON
 * to LibFairDetailActivity.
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
import android.text.style.AbsoluteSizeSpan;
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

import com.bumptech.glide.Glide;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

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
import app.util.DateTools;

/**
 * Implements ApiCallback, so onSuccess and onFailure below receive the results of the LibraryApi
 * request, which is constructed with this activity.
 */
public class LibFairActivity extends NetworkStatusActivity implements ActionListener, ApiCallback {
    private SchoolApp session;
    private AccountData accountData;
    private ProgressDialog progressDialog;
    private LayoutInflater inflater;
    private AlleTextView noDataText;
    private RecyclerView bookList;
    private BookAdapter bookAdapter;
    /**
     * The simple class name, used as the tag for AppLog debug output.
     */
    private final String logTag;

    public LibFairActivity() {
        String name = getClass().getName();
        // Taking the text after the last dot turns a full name such as a.b.LibFairActivity into
        // LibFairActivity. With no dot, lastIndexOf returns -1 and the whole name is kept.
        this.logTag = name.substring(name.lastIndexOf(".") + 1);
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
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_lib_fair);
        SchoolApp.getInstance().registerActivity(this);
        initialize();
    }

    private void initialize() {
        session = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        progressDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);
        bindViews();
        setupTopLayout();
        // The adapter starts with an empty array, so the list stays blank until onSuccess delivers
        // rows.
        bookAdapter = new BookAdapter(this);
        bookList.setLayoutManager(new LinearLayoutManager(this));
        bookList.setAdapter(bookAdapter);
        loadBookFairList();
    }


    private void bindViews() {
        noDataText = findViewById(R.id.nodata);
        bookList = findViewById(R.id.recyclerView);
    }

    //    設定toolbar
    private void setupTopLayout() {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // Same add-or-replace logic as in the class list, so a restored toolbar is replaced
            // rather than duplicated.
            if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
                fragmentTransaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance("書展活動", 4));
                fragmentTransaction.commitAllowingStateLoss();
            } else {
                fragmentTransaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("書展活動", 4));
                fragmentTransaction.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The dialog cannot be cancelled by tapping outside or pressing back. Its single confirm
     * button has no listener, so tapping it only dismisses the dialog.
     */
    private void showAlert(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    protected void loadBookFairList() {
        JSONObject params = new JSONObject();
        try {
            // The path and method select the server endpoint. The request asks for every fair
            // status and the rows numbered 0 to 100.
            params.put("path", "web-national_lib/service/oauth_data/l_box/select");
            params.put("method", "getBookFairList");
            params.put("fairStatus", "all");
            params.put("start_num", 0);
            params.put("end_num", 100);
        } catch (JSONException e) {
            // If a put fails, the request is still sent, but with whatever parameters were set
            // before the failure.
            e.printStackTrace();
        }
        // The first argument is the API name that the switch in onSuccess matches on. The base URL
        // and access token come from the app session.
        new LibraryApi(this).queryOrUpdateAppPath("getBookFairList", session.getTargetUrlBase(), params, session.getAccessToken());
    }


    //region ##### Callbacks #####
    @Override
    public void onFailure(JSONObject response, String apiName) {
        try {
            progressDialog.dismiss();
            // Falls back to a generic error string resource when the response has no "message"
            // key.
            String errMsg = response.has("message") ? response.getString("message") : getString(R.string.unkoown_error);
            // Example: "E01:Not found" becomes "Not found". With no colon, indexOf returns -1, so
            // the whole message is kept.
            errMsg = errMsg.substring(errMsg.indexOf(":") + 1); // keep only the text after the first colon

            showAlert(getString(R.string.error), errMsg);
        } catch (Exception e) {
            // Any exception in this handler, such as a failing getString, is only printed, and no
            // alert is shown.
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray jsonArray, String apiName, JSONObject extra) {
        AppLog.debug(logTag, "ApiName = " + apiName + ", para = " + jsonArray + ", extra = " + extra);
        switch (apiName) {
            case "getBookFairList":
                // An empty result changes nothing: the no-data text and any rows already shown
                // stay as they are. API names other than getBookFairList are ignored.
                if (jsonArray.length() > 0) {
                    noDataText.setVisibility(View.GONE);
                    bookAdapter.setBooks(jsonArray);
                }
                break;
        }
    }
    //endregion


    public class BookAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        /**
         * Starts as an empty array so getItemCount returns 0 before any data arrives.
         */
        private JSONArray books = new JSONArray();
        private final int margin;

        public BookAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.margin = (int) context.getResources().getDimension(R.dimen.margin);
        }

        @SuppressLint("NotifyDataSetChanged")
        public void setBooks(JSONArray jsonArray) {
            // Replaces the whole array and redraws every row; the lint warning about
            // notifyDataSetChanged is suppressed for this.
            this.books = jsonArray;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return this.books.length();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            BookViewHolder viewHolder = (BookViewHolder) holder;
            JSONObject book = this.books.optJSONObject(position);
            String name = book.optString("box_name");
            String startDate = book.optString("date_bgn");
            String endDate = book.optString("date_end");
            String boxDesc = book.optString("box_desc");
            String boxOut = book.optString("bok_out");
            String fairKeyword = book.optString("fair_keyword");
            String fairPicurl = book.optString("fair_picurl");
            // optInt yields 0 when booksize is missing, so the title then reads "0冊".
            int booksize = book.optInt("booksize");
            String isbn = book.optString("no_isbn");
            if (!StringUtil.isBlank(fairPicurl)) {
                // URLs not starting with "https" are treated as relative and prefixed with
                // LibraryHelper.baseUrl.
                if (!fairPicurl.startsWith("https")) {
                    fairPicurl = LibraryHelper.baseUrl.concat(fairPicurl);
                }
                // The two branches use different error placeholders: icon_book_default for a fair
                // picture, icon_picture for the ISBN cover.
                Glide.with(LibFairActivity.this)
                        .load(fairPicurl)
                        .error(R.drawable.icon_book_default)
                        .into(viewHolder.coverImage);
            } else {
                // no picture of its own: use the cover image by ISBN
                fairPicurl = String.format("https://read.moe.edu.tw/central/isbnlib/bookpic/%s.jpg", isbn);
                Glide.with(LibFairActivity.this)
                        .load(fairPicurl)
                        .error(R.drawable.icon_picture)
                        .into(viewHolder.coverImage);
            }

            // Example: name "Spring", booksize 12 gives "Spring 12冊". Both spans run from
            // name.length() to the end, so " 12冊", including its leading space, is coloured green
            // and sized as content text.
            String titleStr = String.format("%s %s冊", name, booksize);
            SpannableString spannableString = new SpannableString(titleStr);
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#1e9b65")), name.length(), titleStr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new AbsoluteSizeSpan((int) getResources().getDimension(R.dimen.text_size_content)), name.length(), titleStr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            viewHolder.titleText.setText(spannableString);
            // Both dates go through DateTools.formatPattern with the yyyy/MM/dd pattern and are
            // joined as "start ~ end".
            viewHolder.timeText.setText(String.format("%s ~ %s", DateTools.formatPattern(startDate, true, "yyyy/MM/dd"), DateTools.formatPattern(endDate, true, "yyyy/MM/dd")));
            viewHolder.contentText.setText(boxDesc);
            // Only the exact string "1" shows the out label. Both branches set visibility because
            // holders are recycled.
            if ("1".equals(boxOut))
                viewHolder.outText.setVisibility(View.VISIBLE);
            else
                viewHolder.outText.setVisibility(View.GONE);
            viewHolder.tagText.setText(fairKeyword);
            // The listener is set again on every bind so it captures this row's book. The whole
            // JSON object is passed as the "object" string extra.
            viewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(LibFairActivity.this, LibFairDetailActivity.class);
                    intent.putExtra("object", book.toString());
                    startActivity(intent);
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated against the parent without attaching, so the RecyclerView's layout params
            // apply.
            View view = this.inflater.inflate(R.layout.item_book2, parent, false);
            return new BookViewHolder(view);
        }

        /**
         * Caches the row's views once per holder so binding does not search the layout again.
         */
        class BookViewHolder extends RecyclerView.ViewHolder {
            LinearLayout container;
            ImageView coverImage;
            AlleTextView titleText, timeText, contentText, outText, tagText;

            BookViewHolder(View view) {
                super(view);
                this.container = view.findViewById(R.id.layout);
                this.coverImage = view.findViewById(R.id.img_book);
                this.titleText = view.findViewById(R.id.tv_title);
                this.timeText = view.findViewById(R.id.tv_time);
                this.contentText = view.findViewById(R.id.tv_content);
                this.outText = view.findViewById(R.id.tv_out);
                this.tagText = view.findViewById(R.id.tv_tag);
            }
        }
    }
}
