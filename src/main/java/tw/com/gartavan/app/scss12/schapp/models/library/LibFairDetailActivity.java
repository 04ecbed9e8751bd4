/*
 * Shows one book fair: its header (cover, title with book count, date range, description, keyword,
 * out flag) comes from a JSON string passed in the launching Intent, and its book list comes from
 * the server. onCreate calls initData, which binds views, parses and shows the header, then
 * installs the adapter and sends the list request using the fair's boxid. The server answers
 * through onSuccess, which hands the array to BookFairAdapter, or through onFailure, which shows
 * an error dialog. The parsed header JSON is the shared state that links the header display to the
 * list request.
 */
package tw.com.gartavan.app.scss12.schapp.models.library;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class LibFairDetailActivity extends NetworkStatusActivity implements ActionListener, ApiCallback {
    /**
     * Keeps the class name after the last dot (e.g. "LibFairDetailActivity") and uses it as the
     * log tag in onSuccess.
     */
    private final String simpleName = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp session;
    private AccountData userInfo;
    private ProgressDialog progressDialog;
    private LayoutInflater inflater;
    private ImageView bookImage;
    AlleTextView titleText;
    private AlleTextView dateText, outText, tagText, contentText;
    private RecyclerView recyclerView;
    private BookFairAdapter adapter;
    /**
     * Starts as an empty object, so if the Intent JSON cannot be parsed, optString("boxid") in
     * initData still returns "" rather than failing.
     */
    private JSONObject detailJson = new JSONObject();

    /**
     * Order matters: showBookInfo must parse detailJson before its boxid is read on the last line,
     * and the adapter must be attached before the request goes out, because onSuccess writes into
     * it.
     */
    private void initData() {
        session = SchoolApp.getInstance();
        userInfo = AccountRepository.getInstance(this).getAccount();
        progressDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);
        bindViews();
        setupTopTitle();
        showBookInfo();
        adapter = new BookFairAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        recyclerView.setAdapter(adapter);
        requestBookFairList(detailJson.optString("boxid"));
    }

    private void showBookInfo() {
        // A missing "object" extra becomes "", which makes the JSONObject constructor throw; the
        // catch below then leaves detailJson empty and every header view keeps its layout default.
        String object = getIntent().hasExtra("object") ? getIntent().getStringExtra("object") : "";
        try {
            detailJson = new JSONObject(object);
            String boxName = detailJson.optString("box_name");
            String startTime = detailJson.optString("date_bgn");
            String endTime = detailJson.optString("date_end");
            String content = detailJson.optString("box_desc");
            String bok_out = detailJson.optString("bok_out");
            String tag = detailJson.optString("fair_keyword");
            String photo = detailJson.optString("fair_picurl");
            int count = detailJson.optInt("booksize");
            // A blank photo path skips the load, so the image view keeps whatever the layout gives
            // it; a non-blank path is relative and is prefixed with LibraryHelper.baseUrl.
            if (!StringUtil.isBlank(photo)) {
                String url = LibraryHelper.baseUrl.concat(photo);
                Glide.with(this).load(url)
                        .placeholder(R.drawable.icon_picture)
                        .into(bookImage);
            }
            // Builds "name count冊", e.g. box_name "Spring" and booksize 12 give "Spring 12冊"
            // (length 10).
            String bookTitle = String.format("%s %s冊", boxName, count);
            SpannableString spannableString = new SpannableString(bookTitle);
            // Both spans run from the end of the name to the end of the text, so in the example
            // characters 6 to 10 (" 12冊") get the green colour and the content text size, while
            // the name keeps the view's style.
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#1e9b65")),
                    boxName.length(), bookTitle.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new AbsoluteSizeSpan((int) getResources().getDimension(R.dimen.text_size_content)),
                    boxName.length(), bookTitle.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            titleText.setText(spannableString);
            // Both dates go through DateTools.formatPattern with the "yyyy/MM/dd" pattern and are
            // joined as "start ~ end".
            String date = String.format("%s ~ %s", DateTools.formatPattern(startTime, true, "yyyy/MM/dd"), DateTools.formatPattern(endTime, true, "yyyy/MM/dd"));
            dateText.setText(date);
            contentText.setText(content);
            // Only the exact string "1" in bok_out shows the out label; anything else, including a
            // missing key, hides it with GONE so it takes no space.
            if ("1".equals(bok_out)) {
                outText.setVisibility(View.VISIBLE);
            } else {
                outText.setVisibility(View.GONE);
            }

            tagText.setText(tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void bindViews() {
        bookImage = findViewById(R.id.img_book);
        titleText = findViewById(R.id.tv_title);
        dateText = findViewById(R.id.tv_time);
        outText = findViewById(R.id.tv_out);
        tagText = findViewById(R.id.tv_tag);
        contentText = findViewById(R.id.tv_content);
        recyclerView = findViewById(R.id.recyclerView);
    }

    /**
     * If a fragment already occupies the toolbar container, for example after the activity is
     * recreated, it is replaced rather than stacked; both branches build the same toolbar with the
     * same title and argument.
     */
    private void setupTopTitle() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment top = fm.findFragmentById(R.id.modeltopLayout);
            if (top == null) {
                ToolbarFragment fragment = ToolbarFragment.newInstance("書展活動", 4);
                ft.add(R.id.modeltopLayout, fragment);
                ft.commit();
            } else {
                ToolbarFragment fragment = ToolbarFragment.newInstance("書展活動", 4);
                ft.replace(R.id.modeltopLayout, fragment);
                ft.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside it, and its confirm button only closes it.
     */
    private void showMessageDialog(String title, String message) {
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(R.string.confirm, null).show();
    }

    /**
     * From the ActionListener callbacks only cancel does anything here: it closes the screen.
     * Confirm and reset are left empty.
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

    /**
     * The request body names the server path, the method and the fair's boxid; "getBookFairList"
     * is also passed as the API name, and onSuccess matches on that name.
     */
    protected void requestBookFairList(String boxid) {
        JSONObject para = new JSONObject();
        try {
            para.put("path", "web-national_lib/service/oauth_data/l_box_data/select");
            para.put("method", "getBookFairList");
            para.put("boxid", boxid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LibraryApi api = new LibraryApi(this);
        api.queryOrUpdateAppPath("getBookFairList", session.getTargetUrlBase(), para, session.getAccessToken());
    }

    /**
     * On an error, the server's "message" is used if present, else the generic unknown-error
     * string.
     */
    @Override
    public void onFailure(JSONObject result, String apiName) {
        try {
            progressDialog.dismiss();
            String message = getString(R.string.unkoown_error);
            if (result.has("message")) {
                message = result.getString("message");
            }
            // Drops everything up to the first colon, e.g. "E01:Token expired" becomes "Token
            // expired"; with no colon, indexOf gives -1 and the whole message is kept.
            message = message.substring(message.indexOf(":") + 1);
            showMessageDialog(getString(R.string.error), message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lib_fair_detail);
        SchoolApp app = SchoolApp.getInstance();
        app.registerActivity(this);
        // The layout must be set before initData, because bindViews looks the views up in it.
        initData();
    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra) {
        AppLog.log(simpleName, "ApiName = " + apiName + ", para = " + para + ", extra = " + extra);
        // Only the fair-list response is handled; any other API name is only logged.
        switch (apiName) {
            case "getBookFairList":
                adapter.setData(para);
                break;
        }
    }

    /**
     * Lays out one card per element of the fair's JSON array in the horizontal list.
     */
    public class BookFairAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int padding;
        private JSONArray data = new JSONArray();
        private final LayoutInflater inflater;

        public BookFairAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            padding = (int) context.getResources().getDimension(R.dimen.margin);
        }

        /**
         * The new array replaces the old one outright, and the whole list is redrawn.
         */
        @SuppressLint("NotifyDataSetChanged")
        public void setData(@Nullable JSONArray data) {
            this.data = data;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return data.length();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only ever builds BookViewHolder.
            BookViewHolder mHolder = (BookViewHolder) holder;
            JSONObject owner = data.optJSONObject(position);
            String bok_img = owner.optString("bok_img");
            String lending = owner.optString("lending");
            String name_book = owner.optString("name_book");
            String name_auth = owner.optString("name_auth");
            String no_book = owner.optString("no_book");
            String no_isbn = owner.optString("no_isbn");
            if (!StringUtil.isBlank(bok_img)) {
                String url;
                // An image path that starts with "https" is used as a full URL; any other
                // non-blank path is treated as relative to LibraryHelper.baseUrl.
                if (bok_img.startsWith("https")) {
                    url = bok_img;
                } else {
                    url = LibraryHelper.baseUrl.concat(bok_img);
                }
                Glide.with(LibFairDetailActivity.this).load(url)
                        .placeholder(R.drawable.icon_picture)
                        .into(mHolder.coverView);
            } else {
                // With no image path, the cover is fetched by ISBN from a fixed cover-image
                // service, with the placeholder shown while it loads.
                String url = String.format("https://read.moe.edu.tw/central/isbnlib/bookpic/%s.jpg", no_isbn);
                Glide.with(LibFairDetailActivity.this).load(url)
                        .placeholder(R.drawable.icon_picture)
                        .into(mHolder.coverView);
            }
            // A lending value of exactly "1" shows the orange on-loan tag; any other value shows
            // the green in-library tag.
            if ("1".equals(lending)) {
                mHolder.tagView.setText("外借中");
                mHolder.tagView.setBackgroundResource(R.drawable.pub_orange_stroke);
            } else {
                mHolder.tagView.setText("館內");
                mHolder.tagView.setBackgroundResource(R.drawable.pub_green_stroke8);
            }
            mHolder.titleView.setText(name_book);
            // Blank author or book number hides its line with GONE. Both branches set visibility,
            // because recycled holders may carry the other state from an earlier row.
            if (StringUtil.isBlank(name_auth)) {
                mHolder.authorView.setVisibility(View.GONE);
            } else {
                mHolder.authorView.setVisibility(View.VISIBLE);
                mHolder.authorView.setText("作者：".concat(name_auth));
            }
            if (StringUtil.isBlank(no_book)) {
                mHolder.isbnView.setVisibility(View.GONE);
            } else {
                mHolder.isbnView.setVisibility(View.VISIBLE);
                mHolder.isbnView.setText("登陸號：".concat(no_book));
            }

        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflating with the parent but attachToRoot false lets the item layout's parameters
            // apply while RecyclerView adds the view itself.
            View view = inflater.inflate(R.layout.item_book3, parent, false);
            return new BookViewHolder(view);
        }

        /**
         * Holds the views of one book card, looked up once when the holder is created.
         */
        class BookViewHolder extends RecyclerView.ViewHolder {
            CardView cardView;
            ImageView coverView;
            AlleTextView tagView, titleView, authorView, isbnView;

            BookViewHolder(@NonNull View itemView) {
                super(itemView);
                cardView = itemView.findViewById(R.id.cardview);
                coverView = itemView.findViewById(R.id.img_book);
                tagView = itemView.findViewById(R.id.tv_tag);
                titleView = itemView.findViewById(R.id.tv_title);
                authorView = itemView.findViewById(R.id.tv_auth);
                isbnView = itemView.findViewById(R.id.tv_isbn);
            }
        }
    }
}
