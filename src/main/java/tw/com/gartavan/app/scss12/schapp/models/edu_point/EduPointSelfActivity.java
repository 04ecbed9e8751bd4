/*
 * Shows a signed-in user's points screen. It has the balance and today's points, a tab-switched
 * list of recent records, monthly totals or exchanges, a horizontal product strip and a short list
 * of point events. On creation it fills the header from the stored account and sends three
 * requests for bonus records, products and events. Their replies return through onSuccess, which
 * routes each one by API name to a panel update. The loadedCount field counts those panel replies
 * so the shared progressDialog closes once all three have arrived, and the intro animation dialog
 * opens that progress dialog only if replies are still outstanding when it is closed. The tab mode
 * lives in currentMode, and RecordAdapter reads it at bind time, so every row's layout follows the
 * mode set when the list was last redrawn.
 */
package tw.com.gartavan.app.scss12.schapp.models.edu_point;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.google.android.material.navigation.NavigationView;
import com.makeramen.roundedimageview.RoundedImageView;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import adapter.ClsListAdapter;
import app.api.EduPointService;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.TagListFragment;
import app.core.TagSelectListener;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader;
import app.util.DateTools;
import app.util.DensityUtil;

/**
 * Implements three callback roles. ApiCallback receives every EduPointService result started here,
 * ActionListener's onCancel and onConfirm close the screen or open the drawer, and
 * TagSelectListener's onTagSelected switches the record mode.
 */
public class EduPointSelfActivity extends AppCompatActivity implements ApiCallback, ActionListener, TagSelectListener {
    /**
     * Simple class name used as the log tag in onSuccess. For a full name ending in
     * ".EduPointSelfActivity", only the text after the last dot is kept, giving
     * "EduPointSelfActivity".
     */
    private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    /**
     * Shared progress dialog. requestAssignMonth and onTagSelected replace it with a fresh
     * instance, and whichever instance the field holds at that moment is the one dismissed by the
     * panel updates, onSuccess and onFailure.
     */
    private ProgressDialog progressDialog;
    private SchoolApp appSession;
    /**
     * Tab index taken from the launching intent's "index" extra on every resume, defaulting to 0.
     */
    private int tabIndex = 0;
    /**
     * Pixel width given to each card in the horizontal product list. It is set once in initAll,
     * before any product reply can be bound.
     */
    int productItemWidth = 0;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;//右方menu表
    private ImageView navCloseBtn;
    /**
     * Monthly summary row last tapped in month_list mode. showMonthBonusDialog reads its
     * year_month for the dialog heading, so it must be set before the assign_month reply arrives.
     */
    private JSONObject selectedMonthInfo;

    private RecyclerView navRecyclerView;
    private RoundedImageView avatarView;
    private AlleTextView classText;
    private AlleTextView nameText;
    private AlleTextView callText;
    private AlleTextView nowPointText;
    private AlleTextView todayPointText;
    private AlleTextView noDataText;
    private AlleTextView eventNoDataText;
    private CardView changeBtn;
    private CardView diffLayout;
    private TextView diffPointText;
    private TextView diffProductText;

    private TextView eventCountText;
    private TextView recordMoreBtn;
    private TextView eventMoreBtn;

    private AlleTextView productNameText;
    private AlleTextView productPointsText;
    private ImageView productPhoto;
    private CardView exchangeSingleView;
    private CardView exchangeMultipleView;
    private CardView changeBtn2;

    private RecyclerView productRecyclerView;
    private RecyclerView recordRecyclerView;
    private RecyclerView eventRecyclerView;

    private RecordAdapter recordAdapter;
    private ProductAdapter productAdapter;
    private EventAdapter eventAdapter;
    private ClsListAdapter navAdapter;
    private MonthBonusAdapter monthBonusAdapter;

    private TagListFragment tagListFragment;
    /**
     * Each reply replaces these backing lists rather than clearing them. The adapters read the
     * fields at bind time, so they see whatever list the field holds when notifyDataSetChanged
     * runs.
     */
    private ArrayList<JSONObject> productList = new ArrayList<>();
    /**
     * Rows for the main record list in the current mode, capped at five by updateBonusPanel.
     */
    private ArrayList<JSONObject> bonusList = new ArrayList<>();
    private ArrayList<JSONObject> eventList = new ArrayList<>();
    /**
     * Rows for the month detail dialog, rebuilt each time that dialog is opened.
     */
    private ArrayList<JSONObject> monthBonusList = new ArrayList<>();

    private AccountData accountData;

    /**
     * Holds "this_month", "month_list" or "exchange". It is sent as the request method and also
     * used by RecordAdapter to choose the row layout.
     */
    private String currentMode = "this_month";
    /**
     * Number of panel replies handled so far; the first three (bonus, product, event) end the
     * initial load. It only grows, so after that load every later bonus reply also dismisses the
     * current progress dialog.
     */
    private int loadedCount = 0;
    /**
     * Skips the refresh on the first onResume, because initAll has just sent the same this_month
     * request.
     */
    private boolean firstResume = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.models_edu_point_self);
        // Everything is built here, before onResume, because applyIndexFromIntent needs navAdapter
        // to exist.
        initAll();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reuses the close button's listener so a drawer left open is shut when the screen pauses.
        // The listener does nothing if the end drawer is already closed.
        navCloseBtn.performClick();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the index extra on every resume and hands it to the drawer list adapter's
        // onTagSelected.
        applyIndexFromIntent();
        if (firstResume) {
            firstResume = false;
        } else {
            // Later resumes, such as coming back from the product, record or event pages started
            // here, reload the balance and records for the mode currently shown.
            requestList(currentMode);
        }
    }

    /**
     * The order matters. Adapters must exist before bindViews attaches them, and progressDialog is
     * created before the animation dialog's button can show it. Views are bound before
     * bindUserInfo and before the three requests whose replies write into them.
     */
    private void initAll() {
        appSession = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        recordAdapter = new RecordAdapter(this);
        productAdapter = new ProductAdapter(this);
        eventAdapter = new EventAdapter(this);
        navAdapter = new ClsListAdapter(this);
        monthBonusAdapter = new MonthBonusAdapter(this);

        // The intro animation dialog opens over the screen while the first requests are still
        // outstanding.
        showAnimationDialog();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");

        // Product cards are sized from getScreenWidth, divided into four.
        productItemWidth = SchoolApp.getInstance().getScreenWidth() / 4;
        initTopTab();
        initSwitchTab();
        bindViews();
        setClickListeners();
        bindUserInfo();
        // The three initial requests are each answered through onSuccess, and each successful
        // panel update adds one to loadedCount.
        requestList("this_month");
        requestProducts();
        requestEvents();
    }

    private void applyIndexFromIntent() {
        tabIndex = getIntent().getIntExtra("index", 0);
        navAdapter.onTagSelected(tabIndex);
    }

    private void bindViews() {
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.navigationView);
        // The drawer width is two fifths of the getScreenWidth value.
        navigationView.getLayoutParams().width = (appSession.getScreenWidth()*2/5);
        navCloseBtn = findViewById(R.id.nav_closeBtn);
        navRecyclerView = findViewById(R.id.nav_RecyclerView);
        navRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        navRecyclerView.setAdapter(navAdapter);

        productRecyclerView = findViewById(R.id.productRecyclerView);
        // Products scroll horizontally; with each card a quarter of the screen wide, about four
        // fit across.
        productRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        productRecyclerView.setAdapter(productAdapter);

        recordRecyclerView = findViewById(R.id.recyclerView);
        recordRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        recordRecyclerView.setAdapter(recordAdapter);

        // Event rows stack vertically; updateEventPanel keeps at most three of them.
        eventRecyclerView = findViewById(R.id.eventRecyclerView);
        eventRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        eventRecyclerView.setAdapter(eventAdapter);
        avatarView = findViewById(R.id.picView);
        classText = findViewById(R.id.clsText);
        nameText = findViewById(R.id.nameText);
        callText = findViewById(R.id.callText);
        nowPointText = findViewById(R.id.nowPointText);
        todayPointText = findViewById(R.id.todayPointText);
        changeBtn = findViewById(R.id.changeBtn);

        diffLayout = findViewById(R.id.diffLayout);
        diffPointText = findViewById(R.id.diffPointText);
        diffProductText = findViewById(R.id.diffProductText);

        eventCountText = findViewById(R.id.eventCountText);
        recordMoreBtn = findViewById(R.id.recordMoreBtn);
        eventMoreBtn = findViewById(R.id.eventMoreBtn);

        exchangeSingleView = findViewById(R.id.exchangeSingleView);
        exchangeMultipleView = findViewById(R.id.exchangeMultipleView);
        productPhoto = findViewById(R.id.productPhoto);
        productNameText = findViewById(R.id.productName);
        productPointsText = findViewById(R.id.productPoints);
        changeBtn2 = findViewById(R.id.changeBtn2);

        noDataText = findViewById(R.id.nodata);
        eventNoDataText = findViewById(R.id.eventNodata);
    }

    private void setClickListeners() {
        // Closes only the end-side drawer, and only when it is open. onPause fires this same
        // listener.
        navCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
                    drawerLayout.closeDrawer(GravityCompat.END);
                }
            }
        });
        // Three controls lead to the same product page: the main change button, the single product
        // card and the second change button.
        changeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(EduPointSelfActivity.this, EduPointProductActivity.class));
            }
        });
        exchangeSingleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(EduPointSelfActivity.this, EduPointProductActivity.class));
            }
        });
        changeBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(EduPointSelfActivity.this, EduPointProductActivity.class));
            }
        });
        // The "more" links open full record and event pages; this screen shows only the first five
        // records and three events.
        recordMoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(EduPointSelfActivity.this, EduPointRecordMoreActivity.class));
            }
        });
        eventMoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(EduPointSelfActivity.this, EduPointEventMoreActivity.class));

            }
        });
    }

    /**
     * Both branches build a new toolbar with the same title and number. An existing fragment in
     * the container is replaced rather than reused.
     */
    private void initTopTab() {
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction transact = fm.beginTransaction();
        Fragment toolbarFragment = fm.findFragmentById(R.id.modeltopLayout);
        ToolbarFragment fragmentInstance;
        if (toolbarFragment == null) {
            fragmentInstance = ToolbarFragment.newInstance("我的揪i點", 401);
            transact.add(R.id.modeltopLayout, fragmentInstance);
            transact.commit();
        } else {
            fragmentInstance = ToolbarFragment.newInstance("我的揪i點", 401);
            transact.replace(R.id.modeltopLayout, fragmentInstance);
            transact.commit();
        }
    }

    /**
     * The tab fragment is built from buildTabNames with the arguments 0 and 5 passed as given. It
     * is added when the lookup finds no fragment and replaces the content otherwise.
     */
    private void initSwitchTab() {
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction transact = fm.beginTransaction();
        Fragment tagListFragment = fm.findFragmentById(R.id.modeltabLayout);
        this.tagListFragment = TagListFragment.newInstanceWithType(buildTabNames(), 0, 5);
        if (tagListFragment == null) {
            transact.add(R.id.switchTabLayout, this.tagListFragment);
            transact.commit();
        } else {
            transact.replace(R.id.switchTabLayout, this.tagListFragment);
            transact.commit();
        }
    }

    /**
     * Tab order must stay in step with onTagSelected, which maps position 0 to this_month, 1 to
     * month_list and 2 to exchange.
     */
    private JSONArray buildTabNames() {
        JSONArray tabNames = new JSONArray();
        String[] names = new String[]{"當月紀錄", "積點歷程", "兌換紀錄"};
        for (String name : names) {
            JSONObject jobj = new JSONObject();
            try {
                // put can throw the checked JSONException, which is only printed; the object is
                // appended to the array either way.
                jobj.put("tagName", name);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            tabNames.put(jobj);
        }
        return tabNames;
    }

    /**
     * Chooses the greeting word, the school line and the photo source by account role. A role
     * outside sch, sol, par, std and crd gets only the name filled in.
     */
    private void bindUserInfo() {
        nameText.setText(accountData.getName());
        if (accountData.getRole().equals("sch") || accountData.getRole().equals("sol")) {
            // The teacher-type roles sch and sol load the account's own photo and show the school
            // name.
            new PersonalPhotoLoader().loadAccountPhoto(photoUrl -> loadTeacherAvatar(photoUrl));
            String temp = String.format("%s", accountData.getSchname());
            classText.setText(temp);
            callText.setText("老師");
        } else if (accountData.getRole().equals("par")) {
            // Parents load the photo of the student whose id comes from getParStdid, and students
            // use getUserid. Both ids must be numeric text, or Integer.parseInt throws
            // NumberFormatException.
            new PersonalPhotoLoader().loadStudentPhotoById(accountData.getSchno(), Integer.parseInt(accountData.getParStdid()), photoUrl -> loadParentAvatar(photoUrl));
            String temp = accountData.getSchname();
            classText.setText(temp);
            callText.setText("家長");
        } else if (accountData.getRole().equals("std")) {
            new PersonalPhotoLoader().loadStudentPhotoById(accountData.getSchno(), Integer.parseInt(accountData.getUserid()), photoUrl -> loadStudentAvatar(photoUrl));
            String temp = accountData.getSchname();
            classText.setText(temp);
            callText.setText("同學");
        } else if (accountData.getRole().equals("crd")) {
            // The crd role hides the class line and loads no photo.
            classText.setVisibility(View.GONE);
            callText.setText("你好");
        }
    }

    /**
     * A null, empty or whitespace-only URL (jsoup's isBlank) shows the default drawable directly.
     * Otherwise Glide loads the URL and falls back to the same drawable on error.
     */
    private void loadTeacherAvatar(String photoUrl) {
        if (StringUtil.isBlank(photoUrl)) {
            avatarView.setImageResource(R.drawable.icon_edu_point_default_man);
        } else {
            Glide.with(avatarView)
                    .load(photoUrl)
                    .error(R.drawable.icon_edu_point_default_man)
                    .into(avatarView);
        }
    }

    /**
     * Same rule as loadTeacherAvatar, used for the parent's student photo.
     */
    private void loadParentAvatar(String photoUrl) {
        if (StringUtil.isBlank(photoUrl)) {
            avatarView.setImageResource(R.drawable.icon_edu_point_default_man);
        } else {
            Glide.with(avatarView)
                    .load(photoUrl)
                    .error(R.drawable.icon_edu_point_default_man)
                    .into(avatarView);
        }
    }

    /**
     * Same rule as loadTeacherAvatar, used for the student's own photo.
     */
    private void loadStudentAvatar(String photoUrl) {
        if (StringUtil.isBlank(photoUrl)) {
            avatarView.setImageResource(R.drawable.icon_edu_point_default_man);
        } else {
            Glide.with(avatarView)
                    .load(photoUrl)
                    .error(R.drawable.icon_edu_point_default_man)
                    .into(avatarView);
        }
    }


    /**
     * Binds bonusList rows. A single item layout holds three sublayouts, and currentMode at bind
     * time decides which one is shown.
     */
    class RecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;

        public RecordAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        class RecordViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            LinearLayout recordLayout;
            LinearLayout bonusLayout;
            LinearLayout productLayout;

            TextView recordEventText;
            TextView recordDateText;
            TextView recordPointText;
            TextView bonusDateText;
            TextView bonusTextView;
            TextView bonusPointText;
            TextView productDateText;
            TextView productTextView;
            TextView productPointText;
            TextView productMoreBtn;
            TextView bonusMoreBtn;

            TextView colorText;

            RecordViewHolder(@NonNull View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                recordLayout = itemView.findViewById(R.id.recordLayout);
                bonusLayout = itemView.findViewById(R.id.bonusLayout);
                productLayout = itemView.findViewById(R.id.productLayout);

                recordEventText = itemView.findViewById(R.id.recordEventText);
                recordDateText = itemView.findViewById(R.id.recordDateText);
                recordPointText = itemView.findViewById(R.id.recordPointText);
                bonusDateText = itemView.findViewById(R.id.bonusDateText);
                bonusTextView = itemView.findViewById(R.id.bonusTextView);
                bonusPointText = itemView.findViewById(R.id.bonusPointText);
                productDateText = itemView.findViewById(R.id.productDateText);
                productTextView = itemView.findViewById(R.id.productTextView);
                productPointText = itemView.findViewById(R.id.productPointText);
                productMoreBtn = itemView.findViewById(R.id.productMoreBtn);
                bonusMoreBtn = itemView.findViewById(R.id.bonusMoreBtn);
                colorText = itemView.findViewById(R.id.colorText);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_edu_point_self_record_item, parent, false);
            return new RecordViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            RecordViewHolder mHolder = (RecordViewHolder) holder;
            JSONObject jobj = bonusList.get(position);


            // All three sublayouts are hidden first, because a recycled row may still show the
            // sublayout from an earlier mode.
            mHolder.recordLayout.setVisibility(View.GONE);
            mHolder.bonusLayout.setVisibility(View.GONE);
            mHolder.productLayout.setVisibility(View.GONE);


            switch (currentMode) {
                case "this_month":
                    String eventName = jobj.optString("event_name");
                    // Pattern argument "7" is passed through to DateTools as given.
                    String bonusDate = DateTools.formatWithPattern(jobj.optString("bonus_date"), true, "7");
                    String bonusMode = jobj.optString("bonus_mode");
                    int points = jobj.optInt("points");
                    String eventColor = jobj.optString("event_color");
                    // A missing event_color falls back to "ff0000", so the color marker becomes
                    // #ff0000.
                    if (eventColor.equals("")) {
                        eventColor = "ff0000";
                    }
                    mHolder.recordLayout.setVisibility(View.VISIBLE);


                    mHolder.recordEventText.setText(eventName);
                    mHolder.recordDateText.setText(bonusDate);


                    //露出不同顏色
                    if (bonusMode.equals("0")) {
                        // A bonus_mode of "0" is a deduction: 5 points show as "-5" in red. Any
                        // other value, including a missing one, shows as "+5" in green.
                        mHolder.recordPointText.setTextColor(Color.parseColor("#ff0000"));
                        String temp = String.format("-%d", points);
                        mHolder.recordPointText.setText(temp);
                    } else {
                        mHolder.recordPointText.setTextColor(Color.parseColor("#41a582"));
                        String temp = String.format("+%d", points);
                        mHolder.recordPointText.setText(temp);
                    }
                    // The event color arrives as hex without the '#', so "00aa00" tints colorText
                    // #00aa00. Color.parseColor throws IllegalArgumentException for text that is
                    // not a valid color.
                    mHolder.colorText.setTextColor(Color.parseColor("#" + eventColor));
                    break;


                case "exchange":
                    // Exchange rows always show their points as a red deduction, with the date and
                    // the event name.
                    String exchangeDate = DateTools.formatWithPattern(jobj.optString("bonus_date"), true, "7");
                    String exchangeName = jobj.optString("event_name");
                    int exchangePoints = jobj.optInt("points");

                    mHolder.productLayout.setVisibility(View.VISIBLE);

                    //設定內容
                    mHolder.productDateText.setText(exchangeDate);
                    mHolder.productTextView.setText(exchangeName);

                    mHolder.productPointText.setTextColor(Color.parseColor("#ff0000"));
                    String exchangePointsText = String.format("-%d", exchangePoints);
                    mHolder.productPointText.setText(exchangePointsText);

                    // bonus_key is read here as a nested object. A non-blank product_key inside it
                    // gives the button a green background, and a blank one gives grey. If
                    // bonus_key is absent or not an object, the background keeps whatever it had
                    // before.
                    JSONObject bonusKey = jobj.optJSONObject("bonus_key");
                    if (bonusKey != null) {
                        String product_key = bonusKey.optString("product_key");
                        if (!StringUtil.isBlank(product_key)) {
                            mHolder.productMoreBtn.setBackgroundResource(R.drawable.pub_bg_green_gradient4);
                        } else {
                            mHolder.productMoreBtn.setBackgroundResource(R.drawable.pub_bg_grey_gradient);
                        }
                    }

                    // The listener captures this row's jobj and is reset on every exchange bind,
                    // so a recycled view opens the row it now shows.
                    mHolder.productMoreBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showTradeRecordDialog(jobj);
                        }
                    });
                    break;

                case "month_list":
                    // month_list rows format year_month with pattern "21" and show total_add as a
                    // bare number; optInt yields 0 when total_add is missing.
                    String date_temp = jobj.optString("year_month");
                    String assignDate = DateTools.formatWithPattern(date_temp, true, "21");
                    int add_temp = jobj.optInt("total_add");

                    mHolder.bonusLayout.setVisibility(View.VISIBLE);

                    mHolder.bonusDateText.setText(assignDate);

                    String add_point = String.format("%d", add_temp);
                    mHolder.bonusPointText.setText(add_point);

                    // The row is stored before the request is sent, so the dialog heading can read
                    // selectedMonthInfo when the assign_month reply comes back.
                    mHolder.bonusMoreBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedMonthInfo = jobj;
                            requestAssignMonth(selectedMonthInfo);
                        }
                    });
                    break;
            }


        }

        @Override
        public int getItemCount() {
            return bonusList.size();
        }

    }

    /**
     * Binds every entry of productList as a fixed-width card. updateProductPanel only refreshes
     * this list, and only makes it visible, when two or more products arrive.
     */
    public class ProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final Context context;


        ProductAdapter(Context context) {
            this.context = context;
        }

        class ProductViewHolder extends RecyclerView.ViewHolder {
            CardView layout;
            ImageView pic;
            TextView nameText;
            TextView pointText;

            ProductViewHolder(@NonNull View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                pic = itemView.findViewById(R.id.pic);
                nameText = itemView.findViewById(com.youth.banner.R.id.text);
                pointText = itemView.findViewById(R.id.pointText);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflates with the parent but without attaching, leaving RecyclerView to add the
            // view.
            View view = LayoutInflater.from(context).inflate(R.layout.models_edu_point_self_product_item, parent, false);
            return new ProductViewHolder(view);
        }

        @Override
        public void onBindViewHolder
                (@NonNull RecyclerView.ViewHolder
                         holder,
                 @SuppressLint("RecyclerView") int
                         position) {
            ProductViewHolder mHolder = (ProductViewHolder) holder;
            JSONObject
                    jobj = productList.get(position);

            String name = jobj.optString("name");
            String photo = jobj.optString("photo");
            int points = jobj.optInt("points");
            // The photo path is appended directly to the value returned by getTargetUrlBase to
            // build the image address.
            String url = appSession.getTargetUrlBase().concat(photo);


            // The card width is set on every bind because rows are recycled; productItemWidth is a
            // quarter of getScreenWidth.
            mHolder.layout.getLayoutParams().width = productItemWidth;

            mHolder.nameText.setText(name);

            // Glide shows the grey camera icon if the built URL fails to load.
            Glide.with(context)
                    .load(url)
                    .error(R.drawable.icon_camera_grey).into(mHolder.pic);

            mHolder.pointText.setText(String.valueOf(points));

            // Every card opens the same product page; no product data is passed along.
            mHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(EduPointSelfActivity.this, EduPointProductActivity.class));

                }
            });


        }

        @Override
        public int getItemCount() {
            return productList.size();
        }
    }

    /**
     * Binds eventList, which updateEventPanel caps at three. Each row shows the title, a date
     * range, points, a memo, a new tag and role tags.
     */
    class EventAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;

        public EventAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        class EventViewHolder extends RecyclerView.ViewHolder {

            CardView layout;
            TextView titleText;
            TextView newTagText;
            TextView dateText;
            TextView pointText;
            TextView contentText;
            TextView stdTagText;
            TextView parTagText;
            TextView teaTagText;
            TextView crdTagText;
            CardView goBtn;

            EventViewHolder(@NonNull View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                titleText = itemView.findViewById(R.id.titleText);
                newTagText = itemView.findViewById(R.id.newTagText);
                dateText = itemView.findViewById(R.id.dateText);
                pointText = itemView.findViewById(R.id.pointText);
                contentText = itemView.findViewById(R.id.contentText);
                stdTagText = itemView.findViewById(R.id.stdTagText);
                parTagText = itemView.findViewById(R.id.parTagText);
                teaTagText = itemView.findViewById(R.id.teaTagText);
                crdTagText = itemView.findViewById(R.id.crdTagText);
                goBtn = itemView.findViewById(R.id.goBtn);

            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_edu_point_self_event_item, parent, false);
            return new EventViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            EventViewHolder mHolder = (EventViewHolder) holder;
            JSONObject jobj = eventList.get(position);


            String title = jobj.optString("name");
            String date_s = jobj.optString("sdate");
            String date_e = jobj.optString("edate");
            // Start and end dates are both formatted with pattern "72". An end date beginning with
            // "9999" is shown as the no-limit label instead of a date.
            String date_temp = String.format("%s~%s", DateTools.formatWithPattern(date_s, true, "72"),
                    date_e.startsWith("9999") ? "無期限" : DateTools.formatWithPattern(date_e, true, "72"));
            int points = jobj.optInt("points");
            String content = jobj.optString("memo");
            String pointRole = jobj.optString("point_role");

            mHolder.titleText.setText(title);

            try {
                // Compares the first eight characters of sdate with an eight-character current
                // timestamp. When daysBetween returns more than 7 the new tag is hidden, so 7
                // shows it and 8 hides it. A ParseException only prints, leaving the tag as the
                // recycled view had it.
                String date_tempList = jobj.optString("sdate").substring(0, 8);
                long newTagTemp = DateTools.daysBetween(date_tempList, DateTools.currentTimestamp(8));
                if (newTagTemp > 7) {
                    mHolder.newTagText.setVisibility(View.GONE);
                } else {
                    mHolder.newTagText.setVisibility(View.VISIBLE);
                }
            } catch (ParseException pe) {
                pe.printStackTrace();
            }

            // An empty point_role shows all four role tags. Otherwise each tag is a substring
            // test, so "std,par" shows the student and parent tags and hides the other two. The
            // teacher tag is keyed on "sch".
            if (pointRole.equals("")) {
                mHolder.parTagText.setVisibility(View.VISIBLE);
                mHolder.stdTagText.setVisibility(View.VISIBLE);
                mHolder.teaTagText.setVisibility(View.VISIBLE);
                mHolder.crdTagText.setVisibility(View.VISIBLE);
            } else {
                if (pointRole.contains("par")) {
                    mHolder.parTagText.setVisibility(View.VISIBLE);
                } else {
                    mHolder.parTagText.setVisibility(View.GONE);
                }

                if (pointRole.contains("std")) {
                    mHolder.stdTagText.setVisibility(View.VISIBLE);
                } else {
                    mHolder.stdTagText.setVisibility(View.GONE);
                }

                if (pointRole.contains("sch")) {
                    mHolder.teaTagText.setVisibility(View.VISIBLE);
                } else {
                    mHolder.teaTagText.setVisibility(View.GONE);
                }

                if (pointRole.contains("crd")) {
                    mHolder.crdTagText.setVisibility(View.VISIBLE);
                } else {
                    mHolder.crdTagText.setVisibility(View.GONE);
                }
            }

            mHolder.dateText.setText(date_temp);
            mHolder.pointText.setText(String.valueOf(points));
            mHolder.contentText.setText(content);

            // The go button is hidden on every event row on this screen.
            mHolder.goBtn.setVisibility(View.GONE);
        }

        @Override
        public int getItemCount() {
            return eventList.size();
        }


    }

    /**
     * Rows for the month detail dialog. They use the same item layout, and the same
     * deduction/addition coloring, as this_month rows in RecordAdapter.
     */
    class MonthBonusAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;

        public MonthBonusAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        class MonthBonusViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            LinearLayout recordLayout;
            LinearLayout bonusLayout;
            LinearLayout productLayout;

            TextView recordEventText;
            TextView recordDateText;
            TextView recordPointText;
            TextView bonusDateText;
            TextView bonusTextView;
            TextView bonusPointText;
            TextView productDateText;
            TextView productTextView;
            TextView productPointText;
            TextView productMoreBtn;

            TextView bonusMoreBtn;

            TextView colorText;

            MonthBonusViewHolder(@NonNull View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                recordLayout = itemView.findViewById(R.id.recordLayout);
                bonusLayout = itemView.findViewById(R.id.bonusLayout);
                productLayout = itemView.findViewById(R.id.productLayout);

                recordEventText = itemView.findViewById(R.id.recordEventText);
                recordDateText = itemView.findViewById(R.id.recordDateText);
                recordPointText = itemView.findViewById(R.id.recordPointText);
                bonusDateText = itemView.findViewById(R.id.bonusDateText);
                bonusTextView = itemView.findViewById(R.id.bonusTextView);
                bonusPointText = itemView.findViewById(R.id.bonusPointText);
                productDateText = itemView.findViewById(R.id.productDateText);
                productTextView = itemView.findViewById(R.id.productTextView);
                productPointText = itemView.findViewById(R.id.productPointText);
                productMoreBtn = itemView.findViewById(R.id.productMoreBtn);
                bonusMoreBtn = itemView.findViewById(R.id.bonusMoreBtn);
                colorText = itemView.findViewById(R.id.colorText);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_edu_point_self_record_item, parent, false);
            return new MonthBonusViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            MonthBonusViewHolder mHolder = (MonthBonusViewHolder) holder;
            JSONObject jobj = monthBonusList.get(position);

            // Only recordLayout is used here, so the other two sublayouts are hidden on every bind
            // in case the view is reused.
            mHolder.bonusLayout.setVisibility(View.GONE);
            mHolder.productLayout.setVisibility(View.GONE);


            String eventName = jobj.optString("event_name");
            String bonusDate = DateTools.formatWithPattern(jobj.optString("bonus_date"), true, "7");
            String bonusMode = jobj.optString("bonus_mode");
            int points = jobj.optInt("points");
            String eventColor = jobj.optString("event_color");
            if (eventColor.equals("")) {
                eventColor = "ff0000";
            }
            mHolder.recordLayout.setVisibility(View.VISIBLE);


            mHolder.recordEventText.setText(eventName);
            mHolder.recordDateText.setText(bonusDate);


            // Same rule as the this_month rows: "0" gives "-n" in red, and anything else gives
            // "+n" in green.
            if (bonusMode.equals("0")) {
                mHolder.recordPointText.setTextColor(Color.parseColor("#ff0000"));
                String temp = String.format("-%d", points);
                mHolder.recordPointText.setText(temp);
            } else {
                mHolder.recordPointText.setTextColor(Color.parseColor("#41a582"));
                String temp = String.format("+%d", points);
                mHolder.recordPointText.setText(temp);
            }
            mHolder.colorText.setTextColor(Color.parseColor("#" + eventColor));
        }


        @Override
        public int getItemCount() {
            return monthBonusList.size();
        }
    }

    /**
     * Builds the monthly detail dialog from an assign_month reply, reading selectedMonthInfo for
     * the heading. The single monthBonusAdapter instance is attached to each newly inflated dialog
     * list.
     */
    private void showMonthBonusDialog(JSONArray jarr) throws JSONException {
        LayoutInflater factory = LayoutInflater.from(this);
        final View view = factory.inflate(R.layout.dialog_edu_point_self_month_bonus, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        ImageView closeBtn = (ImageView) view.findViewById(R.id.closeBtn);
        TextView monthText = view.findViewById(R.id.monthText);
        RecyclerView mRecyclerView = view.findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(monthBonusAdapter);

        String temp_date = selectedMonthInfo.optString("year_month");
        monthText.setText(DateTools.formatWithPattern(temp_date, true, "21"));

        //Clear Old
        monthBonusList = new ArrayList<>();
        // Copies every reply entry. getJSONObject throws JSONException for a non-object entry, and
        // that exception propagates out through onSuccess.
        for (int i = 0; i < jarr.length(); i++) {
            JSONObject jobj = jarr.getJSONObject(i);
            monthBonusList.add(jobj);
        }
        monthBonusAdapter.notifyDataSetChanged();

        final AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // 24dp spacing on the left and right and none on top or bottom. The window background is
        // transparent, so only the inflated layout's own look shows.
        dialog.setView(view, (int) DensityUtil.dpToPx(24, this), 0, (int) DensityUtil.dpToPx(24, this), 0);

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Shows one exchange record in detail. Returns at once when isRapidClick reports true, which
     * stops repeated taps from stacking dialogs.
     */
    private void showTradeRecordDialog(JSONObject jobj) {
        if (SchoolApp.getInstance().isRapidClick()) {
            return;
        }
        LayoutInflater factory = LayoutInflater.from(this);
        final View view = factory.inflate(R.layout.dialog_edu_point_self_trade_record, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        AlleTextView nameText = view.findViewById(R.id.nameText);
        ImageView closeBtn = (ImageView) view.findViewById(R.id.closeBtn);
        TextView dateText = view.findViewById(R.id.dateText);
        TextView productText = view.findViewById(R.id.productText);
        TextView countText = view.findViewById(R.id.countText);
        TextView pointText = view.findViewById(R.id.pointText);
        TextView placeTitleText = view.findViewById(R.id.placeTitleText);
        TextView placeText = view.findViewById(R.id.placeText);
        TextView SNTitleText = view.findViewById(R.id.SNTitleText);
        TextView SNText = view.findViewById(R.id.SNText);
        RelativeLayout SNLayout = view.findViewById(R.id.SNLayout);
        TextView memberMobileTitleText = view.findViewById(R.id.memberMobileTitleText);
        TextView memberMobileText = view.findViewById(R.id.memberMobileText);
        CardView copyBtn = view.findViewById(R.id.copyBtn);
        TextView goBtn = view.findViewById(R.id.goBtn);

        String con_time = DateTools.formatWithPattern(jobj.optString("con_time"), true, "8");
        int points = jobj.optInt("points");
        // bonus_key is taken as text and parsed back into an object. If it is missing or not valid
        // JSON, the empty object stays, and every field later read from it gives an empty string.
        String bonus_key = jobj.optString("bonus_key");
        String product_amount = jobj.optString("product_amount");

        JSONObject jobj_bonusKey = new JSONObject();
        try {
            jobj_bonusKey = new JSONObject(bonus_key);
        } catch (Exception e) {
            e.printStackTrace();
        }

        nameText.setText(accountData.getName());
        dateText.setText(con_time);
        productText.setText(jobj_bonusKey.optString("product_name"));
        // The amount text is followed by the count unit, so "2" displays as "2個".
        countText.setText(product_amount + "個");
        pointText.setText(String.valueOf(points));

        // 檢查格式是否存在會員電話
        String mobile = jobj_bonusKey.optString("mobile");
        if (!StringUtil.isBlank(mobile)) {
            memberMobileTitleText.setVisibility(View.VISIBLE);
            memberMobileText.setVisibility(View.VISIBLE);
            memberMobileText.setText(mobile);
        } else {
            memberMobileTitleText.setVisibility(View.GONE);
            memberMobileText.setVisibility(View.GONE);
        }

        // 判斷點數兌換商品的結果形式
        String product_key = jobj_bonusKey.optString("product_key");
        // An empty product_key means a pickup-place exchange, and any other value is shown as a
        // serial number. The list row's green or grey button was chosen from the same key.
        if (product_key.equals("")) {
            // 顯示兌換地點
            SNTitleText.setVisibility(View.GONE);
            SNLayout.setVisibility(View.GONE);
            placeTitleText.setVisibility(View.VISIBLE);
            placeText.setVisibility(View.VISIBLE);
            placeText.setText(jobj_bonusKey.optString("product_place"));
        } else {
            // 顯示兌換序號
            SNTitleText.setVisibility(View.VISIBLE);
            SNLayout.setVisibility(View.VISIBLE);
            placeTitleText.setVisibility(View.GONE);
            placeText.setVisibility(View.GONE);
            SNText.setText(product_key);
            // The copy listener is only set in the serial branch. It puts the shown serial on the
            // clipboard under the label "alle" and confirms with a long toast.
            copyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("alle", SNText.getText().toString());
                    clipboard.setPrimaryClip(clip);

                    Toast.makeText(EduPointSelfActivity.this, "複製成功", Toast.LENGTH_LONG).show();
                }
            });
        }

        final AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setView(view, (int) DensityUtil.dpToPx(24, this), 0, (int) DensityUtil.dpToPx(24, this), 0);

        // The go and close buttons both just dismiss the dialog.
        goBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Intro animation dialog shown at start-up. Its view is attached through dialog.setView with
     * 24dp spacing on all four sides, rather than through the builder.
     */
    private void showAnimationDialog() {

        LayoutInflater factory = LayoutInflater.from(this);
        final View view = factory.inflate(R.layout.dialog_edu_point_animation, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView goBtn = view.findViewById(R.id.goBtn);
        LottieAnimationView animationView = view.findViewById(R.id.animation_view);


        final AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setView(view, (int) DensityUtil.dpToPx(24, this), (int) DensityUtil.dpToPx(24, this), (int) DensityUtil.dpToPx(24, this), (int) DensityUtil.dpToPx(24, this));


        goBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If fewer than three panel replies have arrived when the user closes the
                // animation, the progress dialog appears until the count reaches three. If all
                // three are already in, no progress dialog is shown.
                if (loadedCount < 3) {
                    progressDialog.show();
                }
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Handles every select_bonus reply: the initial load, tab changes and refreshes on resume. It
     * updates the two point totals and the first records.
     */
    private void updateBonusPanel(JSONArray para, JSONObject extra) throws JSONException {
        loadedCount += 1;
        // Dismisses once the count reaches three. Later calls dismiss whatever progressDialog
        // holds by then, which is how the dialog opened by onTagSelected closes.
        if (loadedCount >= 3) {
            progressDialog.dismiss();
        }
        // optInt yields 0 for missing keys, so an absent total shows "0".
        int bonus_total = extra.optInt("bonus_total");
        int bonus_today = extra.optInt("bonus_today");

        nowPointText.setText(String.valueOf(bonus_total));
        todayPointText.setText(String.valueOf(bonus_today));

        //Clear Old
        bonusList = new ArrayList<>();
        // Keeps at most five rows: an 8-entry reply gives 5 rows, and a 2-entry reply gives 2.
        int listSize = 5 > para.length() ? para.length() : 5;
        for (int i = 0; i < listSize; i++) {
            JSONObject jobj = para.getJSONObject(i);
            bonusList.add(jobj);
        }

        recordAdapter.notifyDataSetChanged();

        // The no-data text appears only when the reply has no entries.
        noDataText.setVisibility(bonusList.size() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Handles the select_product reply, which counts toward the three initial replies like the
     * other panels.
     */
    private void updateProductPanel(JSONArray para) throws JSONException {
        loadedCount += 1;
        if (loadedCount >= 3) {
            progressDialog.dismiss();
        }



        //Clear Old
        productList = new ArrayList<>();
        // All products are kept, with no cap, because the horizontal list can scroll.
        for (int i = 0; i < para.length(); i++) {
            JSONObject jobj = para.getJSONObject(i);
            productList.add(jobj);
        }

        // Single-card layout is used for zero or one product; with an empty list the card is
        // shown without product details.
        if (productList.size() <= 1) {  //單一列表
            exchangeSingleView.setVisibility(View.VISIBLE);
            exchangeMultipleView.setVisibility(View.GONE);
            if (productList.isEmpty()) {
                return;
            }


            // With exactly one product, its details go on the single card and the list adapter is
            // not refreshed.
            JSONObject jobj = productList.get(0);

            String name = jobj.optString("name");
            String photo = jobj.optString("photo");
            int points = jobj.optInt("points");
            // Same URL rule as ProductAdapter: the photo path is appended to the base address.
            String url = appSession.getTargetUrlBase().concat(photo);

            productNameText.setText(name);
            productPointsText.setText(String.valueOf(points));

            Glide.with(this)
                    .load(url)
                    .error(R.drawable.icon_camera_grey).into(productPhoto);
        } else {
            exchangeSingleView.setVisibility(View.GONE);
            exchangeMultipleView.setVisibility(View.VISIBLE);
            // With two or more products, the horizontal list is shown and redrawn from the new
            // productList.
            productAdapter.notifyDataSetChanged();
        }


    }

    private void updateEventPanel(JSONArray para) throws JSONException {
        loadedCount += 1;

        if (loadedCount >= 3) {
            progressDialog.dismiss();
        }

        // The heading shows the full reply count while the list keeps at most three, so 10 events
        // give "(10)" with three rows.
        eventCountText.setText(String.format("積點活動(%d)", para.length()));

        //Clear Old
        eventList = new ArrayList<>();
        int listSize = 3 > para.length() ? para.length() : 3;
        for (int i = 0; i < listSize; i++) {
            JSONObject jobj = para.getJSONObject(i);
            eventList.add(jobj);
        }
        eventAdapter.notifyDataSetChanged();

        eventNoDataText.setVisibility(eventList.size() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Sends the mode as "method", with the base URL and the access token. Any exception while
     * building or sending is only printed.
     */
    protected void requestList(String mode) {
        JSONObject p = new JSONObject();
        try {
            p.put("method", mode);
            new EduPointService(this).selectBonus(appSession.getTargetUrlBase(), p, appSession.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void requestAssignMonth(JSONObject obj) {
        // A new progress dialog replaces the field. The assign_month branch of onSuccess or
        // onFailure dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();

        JSONObject p = new JSONObject();
        try {
            p.put("method", "assign_month");
            p.put("year_month", obj.optString("year_month"));
            // Sends the tapped row's year_month under the key "assign_month", the same name
            // onSuccess switches on to open the month dialog.
            new EduPointService(this).selectBonusByKey("assign_month", appSession.getTargetUrlBase(), p, appSession.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void requestEvents() {
        JSONObject p = new JSONObject();
        try {
            // Requests only events whose status is "1".
            p.put("status", "1");
            new EduPointService(this).selectEvent(appSession.getTargetUrlBase(), p, appSession.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void requestProducts() {
        JSONObject p = new JSONObject();
        try {
            // Sends an empty parameter object; only the base URL and the token travel with the
            // request.
            new EduPointService(this).selectProduct(appSession.getTargetUrlBase(), p, appSession.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCancel() {
        // Closes the screen; the Back key also comes here through onKeyDown.
        finish();
    }

    @Override
    public void onConfirm() {
        // Opens the end-side drawer. navCloseBtn and onPause close it again.
        drawerLayout.openDrawer(GravityCompat.END);
    }

    @Override
    public void onReset2() {

    }

    @Override
    public void onTagSelected(int position) {
        // Each tab change opens a new progress dialog, which the next bonus reply dismisses once
        // loadedCount has reached three.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();

        switch (position) {
            case 0:
                // The request is sent before currentMode changes. RecordAdapter reads currentMode
                // when the reply later redraws the list, so rows take the new mode's layout.
                requestList("this_month");
                currentMode = "this_month";
                break;
            case 1:
                requestList("month_list");
                currentMode = "month_list";
                break;
            case 2:
                requestList("exchange");
                currentMode = "exchange";
                break;
        }
    }

    @Override
    public void onFailure(JSONObject response, String apiName) {
        try {
            // Dismisses the current progress dialog before showing the error dialog.
            progressDialog.dismiss();
            String msg = response.has("message") ? response.getString("message") : getString(R.string.unkoown_error);
            // Keeps only the text after the first colon, so "E01:Session ended" becomes "Session
            // ended". Without a colon, indexOf gives -1 and the whole message stays. A reply with
            // no message uses the unkoown_error string.
            msg = msg.substring(msg.indexOf(":") + 1);
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(msg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra) throws JSONException {
        AppLog.log(className, "ApiName = " + apiName + " para = " + para);
        AppLog.log(className, "ApiName = " + apiName + " extra = " + extra);
        switch (apiName) {
            case "select_bonus":
                updateBonusPanel(para, extra);
                break;
            case "select_product":
                updateProductPanel(para);
                break;
            case "select_event":
                updateEventPanel(para);
                break;
            case "assign_month":
                // Closes the progress dialog opened by requestAssignMonth before showing the month
                // dialog.
                progressDialog.dismiss();
                showMonthBonusDialog(para);
                break;
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A single Back press with no key repeat goes through onCancel and is consumed. Repeats
        // and other keys get the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
