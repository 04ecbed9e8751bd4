/*
 * Shows a two-column grid of redeemable products with the user's point balance, and walks a chosen
 * product through a chain of dialogs to an exchange request. init asks EduPointService for the
 * balance and the product list. Replies arrive at onSuccess or onFailure, which dispatch on the
 * API name and fill the shared fields products and bonusTotal that the adapter and dialogs read.
 * Tapping a card opens a quantity dialog; "Point" products then go through a mobile-number dialog,
 * and every path reaches a confirm dialog shown in mode "1" and then mode "2", whose button calls
 * exchangeProduct. A successful exchange reloads the balance and the products and shows a success
 * dialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.edu_point;

import app.util.DensityUtil;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;

import app.api.EduPointService;
import app.callback.ApiCallback;
import app.data.AccountRepository;
import app.model.AccountData;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.TabSelectListener;
import app.core.ToolbarFragment;

import adapter.ClsListAdapter;
import crypto.CryptoUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * ApiCallback receives the service replies; onCancel finishes the activity and onConfirm opens the
 * end-side drawer, while onReset2 and onTabSelected are empty.
 */
public class EduPointProductActivity extends AppCompatActivity implements ApiCallback, ActionListener, TabSelectListener {
    /**
     * The text after the last dot of the full class name, e.g. "a.b.EduPointProductActivity" gives
     * "EduPointProductActivity"; with no dot, lastIndexOf returns -1 and the +1 keeps the whole
     * name.
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp schoolApp;
    private AccountData accountData;
    private ProgressDialog loadingDialog;
    /**
     * Read from the launching intent's "index" extra on every resume (0 when absent) and passed to
     * navAdapter to mark the highlighted drawer row.
     */
    private int selectedIndex = 0;
    private ProductAdapter productAdapter;
    private ClsListAdapter navAdapter;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ImageView navCloseButton;
    private RecyclerView navRecyclerView;
    /**
     * Replaced by a new list on each successful select_product reply. The adapter reads it through
     * getProducts on every call, so it sees the new list after notifyDataSetChanged; it starts
     * empty, so the grid shows no cards until the first reply.
     */
    private ArrayList<JSONObject> products = new ArrayList<>();
    /**
     * Last balance from the select_bonus reply, checked by the trade dialog's go button; it stays
     * 0 until that reply, so any purchase with a positive total is refused before then.
     */
    private int bonusTotal = 0;
    private AlleTextView nameText;
    private TextView pointText;
    private RecyclerView productRecyclerView;
    /**
     * Quantity and total of the open trade dialog, reset by every showTradeDialog and changed by
     * its plus and minus listeners; they are fields because anonymous listeners can only change
     * state that is not a captured local.
     */
    int selectedCount = 1;
    int totalPoints = 0;

    /**
     * Order matters: accountData must be set before setupTopFragment reads the name, both adapters
     * must exist before bindViews attaches them, and bindViews must run before setupNavCloseButton
     * uses navCloseButton and before any reply writes to pointText.
     */
    private void init() {
        schoolApp = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();

        productAdapter = new ProductAdapter(this);
        navAdapter = new ClsListAdapter(this);

        setupTopFragment();
        bindViews();
        setupNavCloseButton();
        loadTodayBonus();
        // loadProducts creates loadingDialog, which the select_product reply later dismisses;
        // loadTodayBonus shows no progress dialog.
        loadProducts();
    }

    /**
     * Called from onResume, so returning to the activity re-applies the intent's index to the
     * drawer list.
     */
    private void restoreSelectedIndex() {
        selectedIndex = getIntent().getIntExtra("index", 0);
        navAdapter.setSelectedIndex(selectedIndex);
    }

    /**
     * Only para is used; data is ignored. A missing bonus_total reads as 0 through optInt, and the
     * name label is rebuilt from the account name on each reply.
     */
    private void updateBonus(JSONArray data, JSONObject para) {
        bonusTotal = para.optInt("bonus_total");

        pointText.setText(String.valueOf(bonusTotal));
        String nameSlogan = String.format("%s的積點", accountData.getName());
        nameText.setText(nameSlogan);
    }

    private void bindViews() {
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.navigationView);
        // The drawer width is set to two fifths of the value from getScreenWidth.
        navigationView.getLayoutParams().width = schoolApp.getScreenWidth() * 2 / 5;
        navCloseButton = findViewById(R.id.nav_closeBtn);
        navRecyclerView = findViewById(R.id.nav_RecyclerView);
        navRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        navRecyclerView.setAdapter(navAdapter);

        nameText = (AlleTextView) findViewById(R.id.nameText);
        pointText = (TextView) findViewById(R.id.pointText);
        //recycleView 層級
        productRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // Two cards per row, laid out by ProductAdapter.
        productRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        productRecyclerView.setAdapter(productAdapter);
    }

    /**
     * The listener closes the drawer only when it is open at the END edge. onPause triggers the
     * same listener through performClick.
     */
    private void setupNavCloseButton() {
        navCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getDrawerLayout(EduPointProductActivity.this).isDrawerOpen(GravityCompat.END)) {
                    getDrawerLayout(EduPointProductActivity.this).closeDrawer(GravityCompat.END);
                }
            }
        });
    }

    /**
     * Dismisses the dialog that fetchProducts showed and copies each element in order into a new
     * list. getJSONObject throws JSONException when an element is not an object, which propagates
     * out of onSuccess. notifyDataSetChanged then rebinds every card.
     */
    private void onProductsLoaded(JSONArray data) throws JSONException {
        loadingDialog.dismiss();

        products = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject product = data.getJSONObject(i);
            products.add(product);
        }
        productAdapter.notifyDataSetChanged();
    }

    /**
     * Adds a ToolbarFragment to modeltopLayout, or replaces the one already there (e.g. one
     * restored by the fragment manager), so the container holds a single toolbar. Its title is the
     * account name plus a suffix, and the 401 argument is passed through unchanged.
     */
    private void setupTopFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = fm.findFragmentById(R.id.modeltopLayout);
        String name_text = accountData.getName().concat("的揪i點");
        if (fragment == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(name_text, 401));
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(name_text, 401));
            ft.commit();
        }
    }

    @Override
    public void onCancel() {
        // Also reached from the back key through onKeyDown.
        finish();
    }

    @Override
    public void onConfirm() {
        getDrawerLayout(EduPointProductActivity.this).openDrawer(GravityCompat.END);
    }

    /**
     * Starts from the unknown-error string and uses the server's "message" when one is present.
     * Anything thrown here, including by the dialog, is caught and printed so a failure reply
     * cannot crash the activity.
     */
    @Override
    public void onFailure(JSONObject jsonObject, String apiName) {
        try {
            loadingDialog.dismiss();

            //顯示執行失敗原因
            String message = getString(R.string.unkoown_error);
            if (jsonObject.has("message")) {
                message = jsonObject.getString("message");
            }
            // Keeps only the text after the first colon: "abc:def" becomes "def". With no colon,
            // indexOf returns -1, the +1 gives 0, and the whole message is kept.
            message = message.substring(message.indexOf(":") + 1);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();

            // When the message carries the same failure text the exchange toasts use, the list is
            // refetched with false, so no new progress dialog appears while fresh remaining counts
            // load.
            if (message.contains("兌換失敗")) {
                fetchProducts(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exchange needs two presses of this dialog. In mode "1" the attention views keep their layout
     * state and the button keeps its layout text, and pressing it reopens the dialog in mode "2".
     * In mode "2" the attention views are shown, and its button sends the exchange. isRapidClick
     * returning true makes the call return without showing anything.
     */
    private void showConfirmDialog(final JSONObject product, String mode) {
        if (SchoolApp.getInstance().isRapidClick()) {
            return;
        }
        View promptsView = LayoutInflater.from(this).inflate(R.layout.dialog_edu_point_check, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setView(promptsView);
        LinearLayout attentionTitleBgView = promptsView.findViewById(R.id.attentionTitleBgView);
        TextView nameText = promptsView.findViewById(R.id.nameText);
        TextView countText = promptsView.findViewById(R.id.countText);
        LinearLayout memberMobileBgView = promptsView.findViewById(R.id.memberMobileBgView);
        TextView memberMobileText = promptsView.findViewById(R.id.memberMobileText);
        LinearLayout attentionSloganBgView = promptsView.findViewById(R.id.attentionSloganBgView);
        TextView pointText = promptsView.findViewById(R.id.pointText);
        TextView goButton = promptsView.findViewById(R.id.goBtn);
        CardView cancelButton = (CardView) promptsView.findViewById(R.id.cancelBtn);

        // deserve and count are the values showTradeDialog wrote into this product; a product
        // without them reads 0 through optInt. A count of 3 is shown as "x3個".
        int point = product.optInt("deserve");
        String productName = product.optString("name");
        int count = product.optInt("count");
        String countText2 = String.format("x%d個", count);
        // Only showMobileDialog writes "mobile". For other products optString returns an empty
        // string, so the mobile row is hidden and exchangeProduct leaves the number out.
        final String mobile = product.optString("mobile");

        if ("2".equals(mode)) {
            attentionTitleBgView.setVisibility(View.VISIBLE);
            attentionSloganBgView.setVisibility(View.VISIBLE);
            goButton.setText("我要兌換");
        }

        pointText.setText(String.valueOf(point));
        nameText.setText(productName);
        countText.setText(countText2);
        if (!StringUtil.isBlank(mobile)) {
            memberMobileBgView.setVisibility(View.VISIBLE);
            memberMobileText.setText(mobile);
        } else {
            memberMobileBgView.setVisibility(View.GONE);
        }

        final AlertDialog dialog = alertDialog.create();
        // A transparent window background lets the inflated layout's own shape show. setView then
        // adds 24dp of spacing on the left and right.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setView(promptsView, ((int) DensityUtil.dpToPx(24, this)), 0, ((int) DensityUtil.dpToPx(24, this)), 0);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        goButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // mode is checked at click time, and the dialog is dismissed after either branch.
                if ("1".equals(mode)) {
                    forwardToConfirmDialog(EduPointProductActivity.this, product, "2");
                } else if ("2".equals(mode)) {
                    exchangeProduct(product.optString("uuid"), count, mobile);
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Pre-fills the field by decrypting the stored "openpoint_mobile" preference with CryptoUtils;
     * if decryption throws, the field stays empty. A blank entry shows a toast and keeps the
     * dialog open. Otherwise the number is encrypted into the same preference, written into the
     * product under "mobile", and the flow moves on to the confirm dialog in mode "1".
     */
    private void showMobileDialog(final JSONObject product) {
        if (SchoolApp.getInstance().isRapidClick()) {
            return;
        }
        View promptsView = LayoutInflater.from(this).inflate(R.layout.dialog_edu_point_mobile, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setView(promptsView);
        ImageView picImage = (ImageView) promptsView.findViewById(R.id.pic);
        final EditText mobileEdit = (EditText) promptsView.findViewById(R.id.mobileEdit);
        final TextView goButton = (TextView) promptsView.findViewById(R.id.goBtn);

        String photo = product.optString("photo");
        String photoUrl = schoolApp.getTargetUrlBase().concat(photo);
        Glide.with(this)
                .load(photoUrl)
                .error(R.drawable.icon_camera_grey)
                .into(picImage);

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String mobile = sharedPref.getString("openpoint_mobile", "");
        if (!StringUtil.isBlank(mobile)) {
            try {
                Log.d(logTag, "s: " + mobile);
                mobile = CryptoUtils.getInstance().decrypt(mobile);
                mobileEdit.setText(mobile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        AlertDialog dialog = alertDialog.create();
        int horizontal = (int) DensityUtil.dpToPx(24, this);
        dialog.setView(promptsView, horizontal, 0, horizontal, 0);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        goButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String s = mobileEdit.getText().toString();
                if (StringUtil.isBlank(s)) {
                    Toast.makeText(EduPointProductActivity.this, "請輸入手機號碼", Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(EduPointProductActivity.this).edit();
                    edit.putString("openpoint_mobile", CryptoUtils.getInstance().encrypt(s));
                    edit.apply();

                    // product is the same JSONObject held in products, so the number stays on that
                    // entry for later trades until the list is reloaded. A failure while storing
                    // is printed and the flow continues.
                    product.put("mobile", s);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                forwardToConfirmDialog(EduPointProductActivity.this, product, "1");
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Lets the user pick a quantity between 1 and maxCount and shows quantity times the unit
     * points. The go button checks the balance, writes count and deserve into the product, and
     * routes it to the next dialog.
     */
    private void showTradeDialog(final JSONObject product) {
        if (SchoolApp.getInstance().isRapidClick()) {
            return;
        }
        View promptsView = LayoutInflater.from(this).inflate(R.layout.dialog_edu_point_product_trade, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setView(promptsView);
        ImageView closeButton = (ImageView) promptsView.findViewById(R.id.closeBtn);
        ImageView picImage = (ImageView) promptsView.findViewById(R.id.pic);
        final TextView nameText = (TextView) promptsView.findViewById(R.id.nameText);
        final TextView countText = (TextView) promptsView.findViewById(R.id.countText);
        final ImageView minusButton = (ImageView) promptsView.findViewById(R.id.minusBtn);
        final ImageView addButton = (ImageView) promptsView.findViewById(R.id.addBtn);
        final TextView pointText = (TextView) promptsView.findViewById(R.id.pointText);
        TextView goButton = (TextView) promptsView.findViewById(R.id.goBtn);

        String photo = product.optString("photo");
        String photoUrl = schoolApp.getTargetUrlBase().concat(photo);
        String name = product.optString("name");
        // Each opening starts at quantity 1, so a unit price of 50 starts the total at 50.
        selectedCount = 1;
        final int unitPoints = product.optInt("points");
        totalPoints = selectedCount * unitPoints;
        //限制購買數量
        final int maxCount;
        // A zero or absent personal_limited or product_remain imposes no limit
        // (Integer.MAX_VALUE), and the smaller one wins. Personal 2 and remain 5 give 2; personal
        // 0 and remain 3 give 3; both 0 give Integer.MAX_VALUE.
        int personalLimit = product.optInt("personal_limited");
        personalLimit = personalLimit == 0 ? Integer.MAX_VALUE : personalLimit;
        int productRemain = product.optInt("product_remain");
        productRemain = productRemain == 0 ? Integer.MAX_VALUE : productRemain;
        maxCount = Math.min(personalLimit, productRemain);
        //設定名稱、數量等 UI
        Glide.with(this)
                .load(photoUrl)
                .error(R.drawable.icon_camera_grey)
                .into(picImage);
        nameText.setText(name);
        countText.setText(String.valueOf(selectedCount));
        pointText.setText(String.valueOf(totalPoints));

        AlertDialog dialog = alertDialog.create();
        int horizontal = (int) DensityUtil.dpToPx(24, this);
        dialog.setView(promptsView, horizontal, 0, horizontal, 0);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops at maxCount; otherwise the total is recomputed from the unit price, so a
                // third press-up at 50 points shows 150.
                if (selectedCount >= maxCount) {
                    return;
                }
                selectedCount++;
                totalPoints = unitPoints * selectedCount;
                countText.setText(String.valueOf(selectedCount));
                pointText.setText(String.valueOf(totalPoints));
            }
        });

        minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The quantity never drops below 1.
                if (selectedCount <= 1) {
                    return;
                }
                selectedCount--;
                totalPoints = unitPoints * selectedCount;
                countText.setText(String.valueOf(selectedCount));
                pointText.setText(String.valueOf(totalPoints));
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        goButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Compares against bonusTotal at click time. A balance of 120 against a total of
                // 150 shows a toast and keeps the dialog open.
                if (getBonusTotal(EduPointProductActivity.this) < totalPoints) {
                    Toast.makeText(EduPointProductActivity.this, "點數不足", Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    // These writes change the shared product entry, which showConfirmDialog then
                    // reads as count and deserve.
                    product.put("count", selectedCount);
                    product.put("deserve", totalPoints);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Only product_type "Point" asks for a mobile number first; every other type goes
                // straight to the confirm dialog in mode "1".
                String productType = product.optString("product_type");
                if ("Point".equals(productType)) {
                    forwardToMobileDialog(EduPointProductActivity.this, product);
                } else {
                    forwardToConfirmDialog(EduPointProductActivity.this, product, "1");
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shown after a successful exchange with the memo from the reply's para; StringUtil.isBlank
     * treats null, empty and whitespace-only memos alike and hides the memo view.
     */
    private void showSuccessDialog(final String memo) {
        if (SchoolApp.getInstance().isRapidClick()) {
            return;
        }
        View promptsView = LayoutInflater.from(this).inflate(R.layout.dialog_edu_point_success, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setView(promptsView);
        TextView goButton = (TextView) promptsView.findViewById(R.id.goBtn);
        TextView memoText = promptsView.findViewById(R.id.memo);
        LottieAnimationView lottieAnimationView = promptsView.findViewById(R.id.animation_view);
        // The animation is a square half the getScreenWidth value on each side; the dialog's
        // side padding is one ninth of it.
        lottieAnimationView.getLayoutParams().width = SchoolApp.getInstance().getScreenWidth() / 2;
        lottieAnimationView.getLayoutParams().height = SchoolApp.getInstance().getScreenWidth() / 2;
        final AlertDialog dialog = alertDialog.create();

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setView(promptsView, SchoolApp.getInstance().getScreenWidth() / 9, 0, SchoolApp.getInstance().getScreenWidth() / 9, 0);

        if (StringUtil.isBlank(memo)) {
            memoText.setVisibility(View.GONE);
        } else {
            memoText.setText(memo);
            memoText.setVisibility(View.VISIBLE);
        }

        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onReset2() {

    }

    @Override
    public void onTabSelected(int position) {

    }

    /**
     * Binds each card from the outer products list through getProducts, so it never holds its own
     * copy of the data.
     */
    class ProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        Context context;
        private final LayoutInflater inflater;

        public ProductAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return getProducts(EduPointProductActivity.this).size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ProductViewHolder viewHolder = (ProductViewHolder) holder;
            // getProducts returns a raw ArrayList, hence the cast.
            final JSONObject item = (JSONObject) getProducts(EduPointProductActivity.this).get(position);
            String name = item.optString("name");
            String photo = item.optString("photo");
            String photoUrl = getAppState(EduPointProductActivity.this).getTargetUrlBase().concat(photo);
            int points = item.optInt("points");
            int remain = item.optInt("product_remain"); //剩餘數量
            String remainText = String.format("%d個", remain);
            // status is read once here and captured by the click listener below.
            final String state = item.optString("status"); //2:敬請期待

            Glide.with(context)
                    .load(photoUrl)
                    .error(R.drawable.icon_camera_grey)
                    .into(viewHolder.picImage);
            viewHolder.nameText.setText(name);
            viewHolder.pointText.setText(String.valueOf(points));

            // Every branch sets all three colors and the button background, because recycled view
            // holders would otherwise keep the previous card's look. Status "2" is checked before
            // a zero remain count.
            if ("2".equals(state)) {
                viewHolder.itemCardView.setCardBackgroundColor(Color.parseColor("#ffd6d6"));
                viewHolder.remainText.setTextColor(Color.parseColor("#ff0303"));
                viewHolder.exchangeButton.setBackgroundResource(R.drawable.pub_bg_grey_gradient);
                viewHolder.exchangeButton.setText("敬請期待");
            } else if (remain == 0) {
                viewHolder.itemCardView.setCardBackgroundColor(Color.parseColor("#ffd6d6"));
                viewHolder.remainText.setTextColor(Color.parseColor("#ff0303"));
                viewHolder.exchangeButton.setBackgroundResource(R.drawable.pub_bg_grey_gradient);
                viewHolder.exchangeButton.setText("兌換完畢");
            } else {
                viewHolder.itemCardView.setCardBackgroundColor(Color.parseColor("#d0ebde"));
                viewHolder.remainText.setTextColor(Color.parseColor("#1f805e"));
                viewHolder.exchangeButton.setBackgroundResource(R.drawable.pub_bg_orange_gradient5);
                viewHolder.exchangeButton.setText("我要兌換");
            }
            // remain is shown as-is, so 0 appears as "0個".
            viewHolder.remainText.setText(remainText);
            // Set on every bind so the listener captures this position's item. Only status "2" is
            // blocked here; other cards, including those with zero remaining, open the trade
            // dialog.
            viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if ("2".equals(state)) {
                        Toast.makeText(EduPointProductActivity.this, "尚未開放兌換，敬請期待。", Toast.LENGTH_LONG).show();
                        return;
                    }
                    forwardToTradeDialog(EduPointProductActivity.this, item);
                }
            });
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the view itself.
            View grid = inflater.inflate(R.layout.models_edu_point_product_item, parent, false);
            ProductViewHolder vh = new ProductViewHolder(grid);
            return vh;
        }

        /**
         * Looks up each card view once so onBindViewHolder can reuse the references.
         */
        class ProductViewHolder extends RecyclerView.ViewHolder {
            CardView itemLayout, itemCardView;
            TextView exchangeButton;
            ImageView picImage;
            TextView nameText, pointText, remainText;

            ProductViewHolder(View itemView) {
                super(itemView);
                itemLayout = itemView.findViewById(R.id.layout);
                itemCardView = itemView.findViewById(R.id.itemCardview);
                exchangeButton = itemView.findViewById(R.id.goBtn);
                picImage = itemView.findViewById(R.id.pic);
                nameText = itemView.findViewById(R.id.nameText);
                pointText = itemView.findViewById(R.id.pointText);
                remainText = itemView.findViewById(R.id.itemText);
            }
        }
    }

    /**
     * These static helpers give the inner adapter and the anonymous listeners direct access to the
     * activity's fields and private dialog methods; each one only returns or forwards, with no
     * checks.
     */
    static int getBonusTotal(EduPointProductActivity context) {
        return context.bonusTotal;
    }

    static SchoolApp getAppState(EduPointProductActivity context) {
        return context.schoolApp;
    }

    static ArrayList getProducts(EduPointProductActivity context) {
        return context.products;
    }

    static DrawerLayout getDrawerLayout(EduPointProductActivity context) {
        return context.drawerLayout;
    }

    static void forwardToConfirmDialog(EduPointProductActivity context, JSONObject product, String mode) {
        context.showConfirmDialog(product, mode);
    }

    static void forwardToMobileDialog(EduPointProductActivity context, JSONObject product) {
        context.showMobileDialog(product);
    }

    static void forwardToTradeDialog(EduPointProductActivity context, JSONObject product) {
        context.showTradeDialog(product);
    }

    /**
     * Dispatches on apiName, and names not listed are ignored.
     */
    @Override
    public void onSuccess(JSONArray data, String apiName, JSONObject para) throws JSONException {
        AppLog.d(logTag, "ApiName = " + apiName + " para = " + data);
        switch (apiName) {
            case "select_bonus":
                updateBonus(data, para);
                break;
            case "select_product":
                onProductsLoaded(data);
                break;
            case "update_product":
                // Dismisses the progress dialog from exchangeProduct.
                loadingDialog.dismiss();

                // A positive "value" in the first element counts as success; an empty array or a
                // value of 0 or less shows the failure toast.
                if (data.length() > 0) {
                    JSONObject result = data.getJSONObject(0);
                    int value = result.optInt("value");
                    if (value > 0) {
                        // Both reloads start before the success dialog; loadProducts shows a new
                        // progress dialog.
                        loadTodayBonus();
                        loadProducts();
                        // getString throws JSONException when para has no "memo", which propagates
                        // out after the reloads have started and before the success dialog
                        // appears.
                        String memo = para.getString("memo");
                        showSuccessDialog(memo);
                    } else {
                        Toast.makeText(this, "兌換失敗", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, "兌換失敗", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity registers with SchoolApp before its layout is set; init comes after
        // setContentView because bindViews looks up views in that layout.
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.models_edu_point_product);

        init();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event (repeat count 0) finishes the activity; repeats from a held
        // key go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Runs the close button's listener, so the drawer is closed when the activity comes back.
        navCloseButton.performClick();
    }

    @Override
    protected void onResume() {
        super.onResume();

        restoreSelectedIndex();
    }

    /**
     * Requests the balance with method "today"; the reply reaches onSuccess as "select_bonus".
     * Exceptions while building or sending are printed and the balance stays unchanged.
     */
    protected void loadTodayBonus() {
        try {
            JSONObject para = new JSONObject();
            para.put("method", "today");
            new EduPointService(this)
                    .selectBonus(
                            schoolApp.getTargetUrlBase(),
                            para,
                            schoolApp.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void loadProducts() {
        fetchProducts(true);
    }

    /**
     * With true, a new ProgressDialog replaces the loadingDialog reference. With false, none is
     * created, and the reply dismisses whatever loadingDialog refers to at that point. The request
     * body is an empty JSON object.
     */
    protected void fetchProducts(boolean loading) {
        if (loading) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage("資料處理中");
            loadingDialog.show();
        }

        try {
            JSONObject para = new JSONObject();
            new EduPointService(this)
                    .selectProduct(
                            schoolApp.getTargetUrlBase(),
                            para,
                            schoolApp.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always shows a progress dialog, which the update_product reply or onFailure dismisses. The
     * body carries product_uuid and product_count, and mobile only when it is not blank.
     */
    protected void exchangeProduct(String uuid, int count, String mobile) {
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage("資料處理中");
        loadingDialog.show();

        try {
            JSONObject para = new JSONObject();
            para.put("product_uuid", uuid);
            para.put("product_count", count);
            if (!StringUtil.isBlank(mobile)) {
                para.put("mobile", mobile);
            }
            new EduPointService(this)
                    .updateProduct(
                            schoolApp.getTargetUrlBase(),
                            para,
                            schoolApp.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
