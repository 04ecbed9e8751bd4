/*
 * Shows a school library's summary screen: work counts, a looping photo banner and a list of
 * posts. Creation loads the account, binds views, installs the toolbar fragment, attaches both
 * adapters and asks for work statistics. Every resume asks for posts and banner photos. Each
 * request goes through LibraryApi with this activity as the ApiCallback, and onSuccess routes the
 * reply by its api name to the count views, the banner or the list. The last photo and post
 * replies are kept so the menu built in onConfirm can hand them, as JSON text, to
 * LibIntroManageActivity.
 */
package tw.com.gartavan.app.scss12.schapp.models.library;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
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
import com.youth.banner.Banner;
import com.youth.banner.adapter.BannerAdapter;
import com.youth.banner.indicator.CircleIndicator;

import java.util.ArrayList;
import java.util.List;

import app.api.LibraryApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.ActionListener;
import app.core.SchoolApp;
import app.core.AppLog;
import app.core.ToolbarFragment;
import app.callback.ApiCallback;
import app.library.LibraryHelper;
import app.model.AccountData;
import app.data.AccountRepository;
import app.base.NetworkStatusActivity;
import app.util.DateTools;

/**
 * Acts as its own ActionListener for the toolbar menu events and as the ApiCallback for all three
 * library requests.
 */
public class LibIntroActivity extends NetworkStatusActivity implements ActionListener, ApiCallback {

    // Tag for logging
    private final String simpleClassName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * Filled in setupViews and read for the school number of every request and for the school name
     * in the toolbar title.
     */
    private AccountData accountData;
    /**
     * Supplies the target URL base and access token passed with each request.
     */
    private SchoolApp session;
    /**
     * Replaced by each getLPost reply. Until the first reply arrives it is empty, so the announce
     * menu row passes "[]".
     */
    private JSONArray announceArray = new JSONArray();
    /**
     * Holds the photos from the last banner reply; it is passed to the photo management screen.
     */
    private JSONArray photoArray = new JSONArray();

    // Loading
    private ProgressDialog loadingDialog;

    // Elements
    private LayoutInflater inflater;
    /**
     * The five views from here down are filled only from the first object of a getWorkStatistic
     * reply.
     */
    private AlleTextView newCountView;
    private AlleTextView totalCountView;
    private AlleTextView boxCountView;
    private AlleTextView todayTotalView;
    private AlleTextView monthTotalView;
    /**
     * Visible only when the last banner reply had no entries.
     */
    private AlleTextView noPhotoView;
    private Banner banner;
    private BannerPagerAdapter bannerAdapter;
    /**
     * Visible only when the last post reply had no entries.
     */
    private AlleTextView noAnnounceView;
    private RecyclerView recyclerView;
    private RecyclerAdapter recyclerAdapter;


    /**
     * Order matters: views must be bound before the adapters and banner are attached, and accountData
     * must be loaded before showTopFragment reads the school name.
     */
    private void setupViews() {
        // Instance
        session = SchoolApp.getInstance();
        // The account must be read here, before showTopFragment and the first request, because
        // both dereference accountData.
        AccountRepository accountRepository = AccountRepository.getInstance(this);
        accountData = accountRepository.getAccount();
        loadingDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);
        bindViews();
        showTopFragment();

        recyclerAdapter = new RecyclerAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(recyclerAdapter);

        // The banner starts with an empty item list and is filled by setItems when getLPhoto
        // answers.
        bannerAdapter = new BannerPagerAdapter(this);
        // Uses the adapter in loop mode. The lifecycle observer ties autoplay to this activity's
        // lifecycle, and each page stays for 5000 ms, which is five seconds.
        banner.setStartPosition(0)
                .setAdapter(bannerAdapter, true)
                .addBannerLifecycleObserver(this)//添加生命周期观察者
                .setIndicator(new CircleIndicator(this))
                .setLoopTime(5000)
                .setBannerGalleryEffect(0, 5)
                .setIndicatorNormalColor(Color.WHITE)
                .setIndicatorSelectedColor(Color.parseColor("#4db4ff"));

        // Statistics are requested only once per creation, unlike posts and photos, which onResume
        // asks for again on every return.
        requestWorkStatistic();
    }

    private void bindViews() {
        newCountView = (AlleTextView) findViewById(R.id.tv_new);
        totalCountView = (AlleTextView) findViewById(R.id.tv_total);
        boxCountView = (AlleTextView) findViewById(R.id.tv_box);
        todayTotalView = (AlleTextView) findViewById(R.id.tv_total_today);
        monthTotalView = (AlleTextView) findViewById(R.id.tv_total_month);
        noPhotoView = (AlleTextView) findViewById(R.id.tv_no_photo);
        banner = (Banner) findViewById(R.id.banner);
        noAnnounceView = (AlleTextView) findViewById(R.id.tv_no_announce);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    }

    private void showTopFragment() {
        // add top model
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // Adds a toolbar when the container is empty and replaces it otherwise, so the
            // container never holds two toolbar fragments. The title is the school name followed
            // by "圖書館", with "管理" as menu text.
            if (fm.findFragmentById(R.id.modeltopLayout) == null) {
                ft.add(R.id.modeltopLayout, ToolbarFragment.newCustomInstanceWithMenuText(accountData.getSchname().concat("圖書館"), 0, "管理"));
                // commitAllowingStateLoss avoids the exception a plain commit throws after state
                // has been saved.
                ft.commitAllowingStateLoss();
            } else {
                ft.replace(R.id.modeltopLayout, ToolbarFragment.newCustomInstanceWithMenuText(accountData.getSchname().concat("圖書館"), 0, "管理"));
                ft.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showMessageDialog(String title, String msg) {
        // The dialog cannot be cancelled by back or an outside tap, so only the confirm button,
        // which has no listener, closes it.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    @Override
    public void onCancel() {
        this.finish();
    }

    @Override
    public void onConfirm() {
        // iconRes and announceItems are parallel arrays indexed by the same i, so they must keep
        // the same length and order.
        int[] iconRes = {R.drawable.icon_pic_green, R.drawable.icon_announce_yellow2};
        String[] announceItems = {"相片管理", "公告管理"};

        // getDimension returns pixels as a float, and the cast truncates them.
        int pixel10 = (int) getResources().getDimension(R.dimen.margin);
        int size = (int) getResources().getDimension(R.dimen.pic_size);

        LinearLayout llContainer = new LinearLayout(this);
        llContainer.setOrientation(LinearLayout.VERTICAL);
        llContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        llContainer.setPadding(pixel10, pixel10, pixel10, pixel10);

        for (int i = 0; i < announceItems.length; i++) {
            // Inflated without a parent, so the root's XML layout params are not applied; row
            // sizing comes from the padding and icon size set below.
            final View v  = inflater.inflate(R.layout.item_type5, null);
            final ImageView imageView = (ImageView) v.findViewById(R.id.img_left);
            final AlleTextView label = (AlleTextView) v.findViewById(R.id.tv_left);
            View view = v.findViewById(R.id.view_underline);

            // set layout size
            v.setPadding(pixel10, pixel10 / 2, pixel10, pixel10 / 2);
            imageView.getLayoutParams().width  = size;
            imageView.getLayoutParams().height = size;
            imageView.setVisibility(View.VISIBLE);
            // Hides the divider on the last row only. With two items, row 0 shows its underline
            // and row 1 hides it.
            view.setVisibility(i == announceItems.length -1 ? View.GONE : View.VISIBLE);
            label.setTextSize(16);

            imageView.setImageResource(iconRes[i]);
            label.setText(announceItems[i]);

            llContainer.addView(v);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(LibIntroActivity.this, LibIntroManageActivity.class);
                    // The menu row is chosen by comparing its label text. The arrays are read when
                    // the row is tapped, not when the menu is built, so a reply that arrives while
                    // the menu is open is what gets passed on.
                    if ("相片管理".equals(label.getText().toString())) {
                        intent.putExtra("type", "photo");
                        intent.putExtra("array", photoArray.toString());
                    } else { // 公告管理
                        intent.putExtra("type", "announce");
                        intent.putExtra("array", announceArray.toString());
                    }
                    startActivity(intent);
                }
            });

        }

        // The menu can be closed with back or an outside tap.
        new AlertDialog.Builder(this)
                .setView(llContainer)
                .setCancelable(true)
                .show();
    }

    /**
     * Required by ActionListener; it does nothing here.
     */
    @Override
    public void onReset2() {
    }

    protected void requestBannerPhoto() {
        JSONObject para = new JSONObject();
        try {
            // JSONException is only caught and printed, so the request still goes out with
            // whatever keys were put.
            para.put("path", "web-national_lib/service/oauth_data/l_photo/select");
            para.put("method", "getBannerPhoto");
            para.put("schno", accountData.getSchno());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LibraryApi api = new LibraryApi(this);
        // "getLPhoto" is the name onSuccess switches on to handle this reply, so the two strings
        // must stay identical.
        api.queryOrUpdateAppPath("getLPhoto", session.getTargetUrlBase(), para, session.getAccessToken());
    }

    protected void requestPostList() {
        JSONObject para = new JSONObject();
        try {
            para.put("path", "web-cms_portal/service/oauth_data/l_post/select");
            para.put("schno", accountData.getSchno());
            // Sends the row range 0 to 10000 as given.
            para.put("s_row", 0);
            para.put("e_row", 10000);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LibraryApi api = new LibraryApi(this);
        // The reply comes back under "getLPost", which onSuccess uses to refresh the list and
        // announceArray.
        api.queryOrUpdateAppPath("getLPost", session.getTargetUrlBase(), para, session.getAccessToken());
    }

    protected void requestWorkStatistic() {
        JSONObject para = new JSONObject();
        try {
            para.put("path", "web-cms_portal/service/oauth_data/l_work/select");
            para.put("method", "getWorkStatistic");
            para.put("schno", accountData.getSchno());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LibraryApi api = new LibraryApi(this);
        // The reply comes back under "getWorkStatistic" and fills the count views.
        api.queryOrUpdateAppPath("getWorkStatistic", session.getTargetUrlBase(), para, session.getAccessToken());
    }

    @Override
    public void onFailure(JSONObject para, String apiName) {
        try {
            loadingDialog.dismiss();
            // Uses the reply's "message" when present and the generic error string otherwise.
            String message =  para.has("message") ? para.getString("message") : getString(R.string.unkoown_error);
            // Keeps the text after the first colon, so "Error: timeout" becomes " timeout" with
            // its leading space. With no colon, indexOf gives -1 and the whole message is kept.
            message = message.substring(message.indexOf(":") + 1);
            showMessageDialog(getString(R.string.error), message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupViews, since bindViews looks views up in it.
        setContentView(R.layout.activity_lib_intro);
        SchoolApp.getInstance().registerActivity(this);
        setupViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on the first resume as well, so a fresh launch sends three requests: statistics
        // from onCreate, then posts and photos here. Coming back from the management screen
        // reloads both.
        requestPostList();
        requestBannerPhoto();
    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra) {
        // Logs every reply in full before routing it. An api name not listed below is ignored.
        AppLog.log(simpleClassName, "ApiName = " + apiName + ", para = " + para + ", extra = " + extra);

        switch (apiName) {
            case "getWorkStatistic" :
                // An empty reply leaves the counts as they were. Only the first array element is
                // read, and opt getters turn missing keys into 0.
                if (para.length() > 0) {
                    JSONObject json = para.optJSONObject(0);
                    String dataUpdate = json.optString("data_update");
                    int monthWorkPeople = json.optInt("month_work_peo");
                    int todayWorkPeople = json.optInt("today_work_peo");
                    int monthWork = json.optInt("month_work");
                    int todayWork = json.optInt("today_work");
                    int newAmbryNum = json.optInt("new_ambry_num");
                    int ambryStc = json.optInt("ambry_stc");
                    int boxNum = json.optInt("box_num");

                    // Shows people and volumes, so 3 people and 12 books read "3人 / 12冊".
                    todayTotalView.setText(String.format("%s人 / %s冊", todayWorkPeople, todayWork));
                    monthTotalView.setText(String.format("%s人 / %s冊", monthWorkPeople, monthWork));
                    newCountView.setText(String.valueOf(newAmbryNum));
                    totalCountView.setText(String.valueOf(ambryStc));
                    boxCountView.setText(String.valueOf(boxNum));
                }
                break;
            case "getLPhoto" :
                // Empty results show the "no photo" text and clear the banner's previous items.
                {
                    noPhotoView.setVisibility(para.length() > 0 ? View.GONE : View.VISIBLE);
                    // Stored as received so onConfirm passes this exact reply to the photo
                    // management screen.
                    photoArray = para;
                    List<JSONObject> list = new ArrayList<>();
                    for (int i = 0; i < para.length(); i++) {
                        list.add(para.optJSONObject(i));
                    }
                    bannerAdapter.setItems(list);
                }
                break;
            case "getLPost" :
                {
                    // The stored array is what onConfirm passes to the management screen, so that
                    // screen sees posts from the last response; an empty response clears the list.
                    announceArray = para;
                    noAnnounceView.setVisibility(para.length() > 0 ? View.GONE : View.VISIBLE);
                    recyclerAdapter.setData(para);
                }
                break;
        }
    }

    /**
     * Shows one row per post in the JSONArray. Each replacement redraws the whole list, which is
     * why the lint warning is suppressed.
     */
    @SuppressLint("NotifyDataSetChanged")
    public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;
        private JSONArray data = new JSONArray();
        /**
         * The margin in pixels, read once from resources and used as row padding by every holder.
         */
        private final int margin;

        class RecyclerViewHolder extends RecyclerView.ViewHolder {

            LinearLayout layout;
            ImageView imageView;
            AlleTextView titleView;
            AlleTextView dateView;

            /**
             * Styling happens once per holder here rather than on each bind, because it does not
             * depend on the item. A margin of 20 px gives padding of 20, 10, 20, 10.
             */
            RecyclerViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                imageView = itemView.findViewById(R.id.img_left);
                titleView = itemView.findViewById(R.id.tv_left);
                dateView = itemView.findViewById(R.id.tv_right);

                layout.setPadding(margin, margin / 2, margin, margin / 2);
                imageView.setVisibility(View.VISIBLE);
                dateView.setVisibility(View.VISIBLE);
                titleView.setMaxLines(1);
                titleView.setTextColor(Color.parseColor("#2d3f58"));
                dateView.setTextColor(Color.parseColor("#8d8d8d"));
            }

        }

        public RecyclerAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            Resources resources = context.getResources();
            margin = (int)resources.getDimension(R.dimen.margin);
        }

        /**
         * Replaces the array and refreshes every row. Row count follows the new array's length.
         */
        public void setData(JSONArray data) {
            this.data = data;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return this.data.length();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_type5, parent, false);
            return new RecyclerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            RecyclerViewHolder viewHolder = (RecyclerViewHolder) holder;
            JSONObject jsonObject = data.optJSONObject(position);

            // Missing keys give empty strings through optString. The date is reformatted to
            // year/month/day for display.
            String subject = jsonObject.optString("subject");
            String sdates = jsonObject.optString("sdates");
            viewHolder.titleView.setText(subject);
            viewHolder.dateView.setText(DateTools.formatPattern(sdates, true, "yyyy/MM/dd"));
        }

    }

    /**
     * Shows one page per photo object. It starts with an empty list, and setItems loads the pages.
     */
    public class BannerPagerAdapter extends BannerAdapter<JSONObject, BannerPagerAdapter.BannerViewHolder> {

        private final LayoutInflater inflater;

        public BannerPagerAdapter(Context context) {
            super(new ArrayList<>());
            inflater = LayoutInflater.from(context);
        }

        class BannerViewHolder extends RecyclerView.ViewHolder {

            ImageView imageView;
            AlleTextView titleView;

            public BannerViewHolder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.img_pic);
                titleView = itemView.findViewById(R.id.tv_title);
            }
        }

        @Override
        public BannerViewHolder onCreateHolder(ViewGroup parent, int viewType) {
            // 返回自定义布局
            View view = inflater.inflate(R.layout.item_banner, parent, false);
            // Uses the activity's resources. Each page fills the banner, keeps a bottom margin of
            // twice the margin dimension and is raised by one margin in elevation.
            int margin = (int) getResources().getDimension(R.dimen.margin);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            );
            params.setMargins(0, 0, 0, margin * 2);
            view.setLayoutParams(params);
            view.setElevation(margin);
            return new BannerPagerAdapter.BannerViewHolder(view);
        }

        @Override
        public void onBindView(BannerViewHolder holder, JSONObject data, int position, int size) {
            String title = data.optString("title");
            String path = data.optString("img_path");
            // The image address is LibraryHelper.baseUrl followed by the reply's img_path. A
            // missing path leaves only the base, and a failed load shows icon_picture instead.
            String url = LibraryHelper.baseUrl.concat(path);
            Glide.with(LibIntroActivity.this).load(url).error(R.drawable.icon_picture).into(holder.imageView);
            holder.titleView.setText(title);
        }

        @SuppressLint("NotifyDataSetChanged")
        public void setItems(List<JSONObject> data) {
            setDatas(data);
            notifyDataSetChanged();
        }

    }
}
