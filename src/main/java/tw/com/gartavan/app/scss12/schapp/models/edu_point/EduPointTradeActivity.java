/*
 * Shows a management view of point-exchange products, with summary counters and one card per
 * product. On creation it loads the session and account, attaches a toolbar fragment, binds the
 * views and sends one product query while a progress dialog is up. A successful select_product
 * reply fills the counters and replaces productList, which the inner ProductAdapter reads
 * directly. A failure dismisses the same dialog and shows the server message. onConfirm opens an
 * end-side drawer whose list highlights the intent's index, and onCancel or the back key closes
 * the activity.
 */
package tw.com.gartavan.app.scss12.schapp.models.edu_point;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.Locale;

import adapter.ClsListAdapter;
import app.api.EduPointService;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import app.util.DateTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

/**
 * Acts as its own API callback and action listener, so replies and toolbar-style actions are all
 * handled by the methods below.
 */
public class EduPointTradeActivity extends AppCompatActivity implements ApiCallback, ActionListener {

    private SchoolApp appSession;
    private AccountData accountData;
    /**
     * A new dialog is created for each request and must be dismissed by whichever reply handler
     * runs, success or failure.
     */
    private ProgressDialog progressDialog;
    private ProductAdapter productAdapter;
    private ClsListAdapter navAdapter;

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ImageView closeButton;
    private RecyclerView navRecyclerView;

    private TextView onProductText;
    private TextView offProductText;
    private TextView totalCountText;
    private TextView usedCountText;
    private TextView remainCountText;
    private RecyclerView recyclerView;

    /**
     * Read from the launching intent on every resume and passed to the drawer list adapter.
     */
    private int selectedIndex = 0;
    /**
     * Starts empty, so the product list shows zero rows until the first reply arrives.
     */
    private ArrayList<JSONObject> productList = new ArrayList<JSONObject>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers the activity with the shared app instance before any views are created.
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.models_edu_point_trade);

        initComponents();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press is handled, because held-key repeats have a repeat count above
        // zero; returning true keeps the default back handling from also running.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate, so navAdapter already exists; doing this on resume re-applies the
        // selection each time the activity comes back to the front.
        applyIntentIndex();
    }

    /**
     * The order matters: both adapters are built before bindViews attaches them to their
     * RecyclerViews. setupDrawerToggle needs closeButton, which bindViews finds. The request is
     * sent last, so the reply always finds bound views.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void initComponents() {
        this.appSession = SchoolApp.getInstance();
        this.accountData = AccountRepository.getInstance(this).getAccount();
        this.productAdapter = new ProductAdapter(this);
        this.navAdapter = new ClsListAdapter(this);

        showTopFragment();
        bindViews();
        setupDrawerToggle();

        requestProductList();
    }

    /**
     * A missing "index" extra falls back to 0, the first drawer entry.
     */
    private void applyIntentIndex() {
        this.selectedIndex = getIntent().getIntExtra("index", 0);
        this.navAdapter.setSelectedIndex(selectedIndex);
    }

    @SuppressLint({"SetTextI18n", "DefaultLocale"})
    private void bindViews() {
        this.drawerLayout = findViewById(R.id.drawer_layout);
        this.navigationView = findViewById(R.id.navigationView);
        // The multiplication happens before the integer division so less precision is lost. For
        // example, a screen width of 101 gives 202/5 = 40.
        this.navigationView.getLayoutParams().width = appSession.getScreenWidth()*2/5;
        this.closeButton = findViewById(R.id.nav_closeBtn);
        this.navRecyclerView = findViewById(R.id.nav_RecyclerView);
        this.navRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.navRecyclerView.setAdapter(this.navAdapter);

        this.onProductText = findViewById(R.id.onProductText);
        this.offProductText = findViewById(R.id.offProductText);
        this.totalCountText = findViewById(R.id.totalCountText);
        this.usedCountText = findViewById(R.id.usedCountText);
        this.remainCountText = findViewById(R.id.remainCountText);

        this.recyclerView = findViewById(R.id.recyclerView);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.recyclerView.setAdapter(this.productAdapter);
    }

    @SuppressLint("DefaultLocale")
    private void showProductSummary(JSONArray jsonArray, JSONObject jsonObject) throws JSONException
    {
        // Closes the dialog opened by requestProductList before the views are filled.
        this.progressDialog.dismiss();

        // optInt yields 0 for a missing or non-numeric key, so absent counters show as 0 rather
        // than failing.
        int IntOnProduct = jsonObject.optInt("on_product");
        int IntOffProduct = jsonObject.optInt("off_product");
        int TotalCount = jsonObject.optInt("on_total_count");
        int UsedCount = jsonObject.optInt("exchanged_count");
        int RemainCount = jsonObject.optInt("remain_count");

        this.onProductText.setText(String.valueOf(IntOnProduct));
        this.offProductText.setText(String.valueOf(IntOffProduct));
        // Uses the default locale with grouping, so for example 12345 is shown as "12,345份" where
        // the locale groups with commas.
        this.totalCountText.setText(String.format("%,d份",TotalCount));
        this.usedCountText.setText(String.format("%,d份",UsedCount));
        this.remainCountText.setText(String.format("%,d份",RemainCount));

        // A fresh list replaces the old one, so a repeated reply never appends duplicates; the
        // adapter reads the field on each call, so it picks up the new list.
        this.productList = new ArrayList<JSONObject>();
        // getJSONObject throws JSONException if an element is not an object, and that exception
        // propagates out through onSuccess.
        for (int i = 0; i < jsonArray.length();i++)
        {
            JSONObject o = jsonArray.getJSONObject(i);
            productList.add(o);
        }

        // The whole list may change in length, so a full refresh is used rather than per-item
        // notifications.
        this.productAdapter.notifyDataSetChanged();
    }

    private void setupDrawerToggle() {
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the drawer only when the end-side drawer is open; taps while it is closed
                // do nothing.
                if (drawerLayout.isDrawerOpen(Gravity.END))
                    drawerLayout.closeDrawer(Gravity.END);
            }
        });
    }

    private void showTopFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Adds the toolbar fragment when the container is empty, otherwise replaces the existing
        // one, so the container never holds two toolbars.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance("活動兌點管理", 401));
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("活動兌點管理", 401));
            ft.commit();
        }
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onConfirm() {
        this.drawerLayout.openDrawer(Gravity.END);
    }

    /**
     * Required by ActionListener; this screen takes no action for it.
     */
    @Override
    public void onReset2() {

    }

    /**
     * Shows the progress dialog before the request goes out; the dialog stays up until onSuccess
     * or onFailure dismisses it.
     */
    protected void requestProductList() {
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage("資料處理中");
        this.progressDialog.show();

        try {
            JSONObject para = new JSONObject();
            // The only request parameter is method = "manage".
            para.put("method", "manage");
            // The activity itself is passed to the service, and a select_product reply is rendered
            // in onSuccess.
            new EduPointService(this).selectProduct(
                    this.appSession.getTargetUrlBase(), para, this.appSession.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(JSONObject error, String apiName) {
        try {
            this.progressDialog.dismiss();
            // Falls back to a string resource when the error object has no "message" key.
            String message = error.has("message") ?  error.getString("message") : getString(R.string.unkoown_error);
            // Drops everything up to and including the first colon. For example, "E01:Token
            // expired" becomes "Token expired". With no colon, indexOf returns -1, so the
            // substring starts at 0 and the whole message is kept.
            message = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject ret) throws JSONException {
        AppLog.log("EduPointTradeActivity", "ApiName = " + apiName + " para = " + para);
        // Only select_product is handled; replies for any other API name are logged and ignored.
        switch  (apiName) {
            case "select_product":
                showProductSummary(para, ret);
                break;
        }
    }

    /**
     * A non-static inner class, so it reads the activity's productList field directly. Each rebind
     * sees whatever list showProductSummary last stored.
     */
    class ProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;

        public ProductAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            // Follows productList, so the count is 0 before the first reply.
            return productList.size();
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only ever creates ProductViewHolder
            // instances.
            ProductViewHolder viewHolder = (ProductViewHolder) holder;

            JSONObject o = productList.get(position);

            // optString returns an empty string for a missing key, so the text fields are never
            // null.
            String Name = o.optString("name"); //商品名稱
            String ProductType = o.optString("product_type"); //類型
            // The start date is formatted with pattern "72", while the delisting date below uses
            // "7".
            String SDate = DateTools.formatWithPattern(o.optString("sdate"), true, "72"); //上架日期
            String SDate2 = String.format("上架日期:%s", SDate);
            int Point = o.optInt("points"); //點數
            int TotalLimited= o.optInt("total_limited");
            int ProductExchanged = o.optInt("product_exchanged");
            int ProductRemain = o.optInt("product_remain");

            String ProductRemind = o.optString("product_remind");

            String DelDate = o.optString("del_date"); //下架日期
            String DelDate2 = DateTools.formatWithPattern(DelDate, true, "7")+"已下架";
            viewHolder.titleText.setText(Name);
            // Matching is case-insensitive with Locale.ROOT, so it does not depend on the device
            // language. "famiport" is checked first, so a type containing both words shows only
            // famiText. Every branch sets both labels, because a recycled row would otherwise keep
            // the visibility left by an earlier product.
            if (ProductType.toLowerCase(Locale.ROOT).contains("famiport"))
            {
                viewHolder.famiText.setVisibility(View.VISIBLE);
                viewHolder.lineText.setVisibility(View.GONE);
            }
            else if (ProductType.toLowerCase(Locale.ROOT).contains("openpoint"))
            {
                viewHolder.famiText.setVisibility(View.GONE);
                viewHolder.lineText.setVisibility(View.VISIBLE);
            }
            else
            {
                viewHolder.famiText.setVisibility(View.GONE);
                viewHolder.lineText.setVisibility(View.GONE);
            }

            viewHolder.dateText.setText(SDate2);
            viewHolder.pointText.setText(String.valueOf(Point));
            viewHolder.totalCountText.setText(String.format("%,d",TotalLimited));
            viewHolder.usedCountText.setText(String.format("%,d",ProductExchanged));
            viewHolder.remainCountText.setText(String.format("%,d",ProductRemain));
            /*
                product_remind 剩餘名額顯示
                1:即將不足
                2:數量不足
             */
            switch (ProductRemind)
            {
                // Any value of product_remind other than "1" or "2", including an empty string,
                // falls to the default case.
                case "1": //即將不足
                    viewHolder.cardView.setCardBackgroundColor(Color.WHITE);
                    viewHolder.hintLayout.setVisibility(View.VISIBLE);
                    viewHolder.hintIcon.setImageResource(R.drawable.icon_exclamation_mark_brown);
                    viewHolder.hintText.setText("即將不足");
                    viewHolder.hintText.setTextColor(Color.parseColor("#dd7f00"));
                    break;
                case "2": //數量不足
                    viewHolder.cardView.setCardBackgroundColor(Color.parseColor("#ffebeb"));
                    viewHolder.hintLayout.setVisibility(View.VISIBLE);
                    viewHolder.hintIcon.setImageResource(R.drawable.icon_exclamation_mark_red);
                    viewHolder.hintText.setText("數量不足");
                    viewHolder.hintText.setTextColor(Color.parseColor("#ff0000"));
                    break;
                // Resets the background and hides the hint so a recycled card that once showed a
                // warning does not keep it.
                default:
                    viewHolder.cardView.setCardBackgroundColor(Color.WHITE);
                    viewHolder.hintLayout.setVisibility(View.GONE);
                    break;
            }

            // jsoup's isBlank is true for null, empty or whitespace-only strings, so only a real
            // delisting date greys out the card.
            if ( StringUtil.isBlank(DelDate) )
            {
                viewHolder.downDateText.setVisibility(View.GONE);
                viewHolder.titleText.setTextColor(Color.parseColor("#4d4d4d"));
                viewHolder.dateText.setTextColor(Color.parseColor("#837f7f"));
                viewHolder.pointText.setTextColor(Color.parseColor("#484848"));
                viewHolder.totalCountText.setTextColor(Color.parseColor("#484848"));
                viewHolder.usedCountText.setTextColor(Color.parseColor("#484848"));
                viewHolder.remainCountText.setTextColor(Color.parseColor("#484848"));
            }
            else
            {
                // The delisted branch sets the same views as the active branch, with the date
                // label shown and greyed colours, so recycling never mixes styles from two
                // products.
                viewHolder.downDateText.setText(DelDate2);
                viewHolder.downDateText.setVisibility(View.VISIBLE);
                viewHolder.titleText.setTextColor(Color.parseColor("#aaaaaa"));
                viewHolder.dateText.setTextColor(Color.parseColor("#aaaaaa"));
                viewHolder.pointText.setTextColor(Color.parseColor("#aaaaaa"));
                viewHolder.totalCountText.setTextColor(Color.parseColor("#aaaaaa"));
                viewHolder.usedCountText.setTextColor(Color.parseColor("#aaaaaa"));
                viewHolder.remainCountText.setTextColor(Color.parseColor("#aaaaaa"));
            }

        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Passes the parent so the item's layout parameters are resolved, but does not attach
            // it; the RecyclerView adds the row itself.
            View view = this.inflater.inflate(R.layout.models_edu_point_trade_item, parent, false);
            return new ProductViewHolder(view);
        }

        /**
         * Caches each row's child views once at inflation, so binding does not repeat the lookups
         * on every scroll.
         */
        class ProductViewHolder extends RecyclerView.ViewHolder {
            CardView cardView;
            ConstraintLayout hintLayout;
            ImageView hintIcon;
            TextView titleText;
            TextView dateText;
            TextView pointText;
            TextView totalCountText;
            TextView usedCountText;
            TextView remainCountText;
            TextView hintText;
            TextView downDateText;
            TextView famiText;
            TextView lineText;

            /**
             * The card is looked up under the id "layout" in the item layout.
             */
            ProductViewHolder(View itemView) {
                super(itemView);
                cardView = itemView.findViewById(R.id.layout);
                hintLayout = itemView.findViewById(R.id.hintLayout);
                hintIcon = itemView.findViewById(R.id.hintIcon);
                titleText = itemView.findViewById(R.id.titleText);
                dateText = itemView.findViewById(R.id.dateText);
                pointText = itemView.findViewById(R.id.pointText);
                totalCountText = itemView.findViewById(R.id.totalCountText);
                usedCountText = itemView.findViewById(R.id.usedCountText);
                remainCountText = itemView.findViewById(R.id.remainCountText);
                hintText = itemView.findViewById(R.id.hintText);
                downDateText = itemView.findViewById(R.id.downDateText);
                famiText = itemView.findViewById(R.id.famiText);
                lineText = itemView.findViewById(R.id.lineText);
            }
        }
    }
}
