/*
 * Shows a signed-in user's point history on one screen with three tabs: this month's entries, a
 * per-month summary and exchanged items. setupPage builds the adapters, shows a progress dialog,
 * attaches the toolbar and tab fragments, binds views and asks the service for "this_month". Each
 * tab choice sets currentMode and sends a new request, and the "select_bonus" reply refills
 * recordList, which RecordAdapter draws according to the mode current at bind time. In the month
 * tab, a row's button stores selectedBonus and requests that month's entries, whose reply opens a
 * dialog backed by BonusAdapter. In the exchange tab, a row's button opens a detail dialog for
 * that exchange.
 */
package tw.com.gartavan.app.scss12.schapp.models.edu_point;

import app.util.DensityUtil;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import app.callback.ApiCallback;

import adapter.ClsListAdapter;

import app.api.EduPointService;

import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.TagListFragment;
import app.core.TagSelectListener;
import app.core.ToolbarFragment;

import app.data.AccountRepository;

import app.model.AccountData;

import app.util.DateTools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class EduPointRecordMoreActivity extends AppCompatActivity implements ApiCallback, ActionListener, TagSelectListener {
    /**
     * Used as the log tag. It takes the text after the last dot of the full class name, so
     * "a.b.EduPointRecordMoreActivity" becomes "EduPointRecordMoreActivity".
     */
    private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp schoolApp;
    private AccountData userData;
    /**
     * Read from the launching intent's "index" extra on every resume and passed to the drawer
     * adapter to mark the chosen entry.
     */
    private int currentIndex = 0;
    /**
     * Replaced by a new ProgressDialog before each request. The success and failure callbacks
     * dismiss whichever instance this field holds at that moment.
     */
    private ProgressDialog loadingDialog;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ImageView navCloseButton;
    private RecyclerView navRecyclerView;
    private RecyclerView recyclerView;
    private ClsListAdapter navAdapter;
    private RecordAdapter recordAdapter;
    private BonusAdapter bonusAdapter;
    /**
     * Replaced, not cleared, on each "select_bonus" reply. RecordAdapter reads this field at bind
     * time, so the new list is what it draws.
     */
    private ArrayList<JSONObject> recordList = new ArrayList<>();
    /**
     * Rows of the month detail dialog, rebuilt from each "assign_month" reply and read by
     * BonusAdapter.
     */
    private ArrayList<JSONObject> bonusList = new ArrayList<>();
    private TagListFragment tabFragment;
    /**
     * Set by a month row's button just before requestAssignMonth. showMonthBonusDialog reads its
     * "year_month" for the title, so it must be set before that reply is handled.
     */
    private JSONObject selectedBonus;
    /**
     * One of "record", "bonus" or "product", matching tab positions 0, 1 and 2. It starts as
     * "record" because the first request is "this_month".
     */
    private String currentMode ="record";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        // The layout must be set before setupPage, since bindViews looks up views in it.
        this.setContentView(R.layout.models_edu_point_record_more);
        setupPage();
    }

    @Override
    protected void onPause() {
        // navCloseButton is bound during onCreate, so it is set by the time the activity pauses.
        super.onPause();
        // closes the navigation drawer if it is open
        navCloseButton.performClick();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate on first launch, so navAdapter already exists when selectIndex is
        // called.
        this.applyIntentIndex();
    }

    /**
     * The order matters here. The adapters are created before bindViews attaches them, and
     * bindViews runs before setupCloseButton, which needs navCloseButton. The progress dialog is
     * shown before the first request so that a callback can dismiss it.
     */
    private void setupPage() {
        schoolApp = SchoolApp.getInstance();
        this.userData = AccountRepository.getInstance(this).getAccount();
        this.recordAdapter = new RecordAdapter(this);
        this.navAdapter = new ClsListAdapter(this);
        this.bonusAdapter = new BonusAdapter(this);
        this.loadingDialog =new ProgressDialog(this);
        this.loadingDialog.setMessage("資料處理中");
        this.loadingDialog.show();
        this.setupTopFragment();
        this.setupTabFragment();
        this.bindViews();
        this.setupCloseButton();
        // Loads the first tab's data to match currentMode's starting value "record".
        this.requestRecords("this_month");
    }

    @Override
    public void onSuccess(JSONArray responseData, String apiName, JSONObject para) throws JSONException {
        AppLog.log(className,"ApiName = "+apiName+" para = "+responseData);
        AppLog.log(className,"ApiName = "+apiName+" extra = "+para);
        switch (apiName){
            case "select_bonus":
                // A reply for any of the three tabs lands here, and the list is redrawn with the
                // mode set when the tab was chosen.
                this.updateRecordList(responseData,para);
                break;
            case "assign_month":
                // The dialog is dismissed before the month dialog opens, so the two never show at
                // once.
                this.loadingDialog.dismiss();
                this.showMonthBonusDialog(responseData);
                break;

        }


    }
    @Override
    public void onFailure(JSONObject error, String apiName) {
        try {
            loadingDialog.dismiss();
            String errorMessage = error.has("message") ? error.getString("message") : getString(R.string.unkoown_error);
            // Keeps only the text after the first colon, so "E01:Token expired" becomes "Token
            // expired". With no colon, indexOf returns -1, the start is 0 and the whole message is
            // kept.
            errorMessage = errorMessage.substring(errorMessage.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(errorMessage)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void applyIntentIndex() {
        // Falls back to 0 when the intent has no "index" extra.
        this.currentIndex = this.getIntent().getIntExtra("index", 0);
        this.navAdapter.selectIndex(this.currentIndex);
    }

    /**
     * Dismisses the loading dialog and copies each element of the reply into a fresh list. An
     * empty array leaves the screen with no rows.
     */
    private void updateRecordList(JSONArray response,JSONObject extra) throws JSONException{
        loadingDialog.dismiss();
        this.recordList = new ArrayList<>();
        for (int i = 0; i < response.length(); i++) {
            JSONObject record = response.getJSONObject(i);
            this.recordList.add(record);
        }
        // The adapter reads recordList directly, so this full refresh is what makes the new list
        // appear.
        this.recordAdapter.notifyDataSetChanged();
    }
    private void bindViews() {
        this.drawerLayout = findViewById(R.id.drawer_layout);
        this.navigationView = findViewById(R.id.navigationView);
        // The drawer width is derived from the screen width. For example, a width of 100
        // gives 100 * 2 / 5 = 40, with integer division.
        this.navigationView.getLayoutParams().width = this.schoolApp.getScreenWidth() * 2 / 5;
        // This button also serves onPause, which clicks it to close the drawer.
        this.navCloseButton = findViewById(R.id.nav_closeBtn);
        this.navRecyclerView = findViewById(R.id.nav_RecyclerView);
        this.navRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.navRecyclerView.setAdapter(this.navAdapter);
        // The main list always uses recordAdapter. Switching tabs changes what each row shows, not
        // which adapter is attached.
        this.recyclerView = findViewById(R.id.recyclerView);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.recyclerView.setAdapter(this.recordAdapter);
    }

    /**
     * The listener acts only when the drawer on the end edge is open. A click while it is closed,
     * as from onPause, does nothing.
     */
    private void setupCloseButton() {
        this.navCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
                    drawerLayout.closeDrawer(GravityCompat.END);
                }
            }
        });
    }

    @Override
    public void onConfirm() {
        this.drawerLayout.openDrawer(GravityCompat.END);
    }

    @Override
    public void onCancel() {
        // The back key is routed here too, so both paths finish the activity.
        this.finish();
    }

    @Override
    public void onReset2() {
    }

    /**
     * Looks for a fragment already in the tab container. It adds one if the container is empty and
     * replaces the old one otherwise, so a rebuilt activity does not stack two tab bars.
     */
    private void setupTabFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragmentByTag = fm.findFragmentById(R.id.switchTabLayout);
        // The tag order from buildTabTags fixes which position onTagSelected receives for each
        // tab.
        this.tabFragment = TagListFragment.newInstanceWithType(buildTabTags(), 0, 5);
        if (fragmentByTag == null) {
            ft.add(R.id.switchTabLayout, this.tabFragment);
            // commitAllowingStateLoss lets the commit go through even if the activity's state has
            // already been saved.
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.switchTabLayout, this.tabFragment);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Uses the same add-or-replace pattern as setupTabFragment, for the toolbar container.
     */
    private void setupTopFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragmentByTag = fm.findFragmentById(R.id.modeltopLayout);
        if (fragmentByTag == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance("我的 i 點", 401));
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("我的 i 點", 401));
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Builds one {"tagName": name} object per tab. Index 0 is this month, 1 is the month summary
     * and 2 is exchanges, matching the cases in onTagSelected.
     */
    private JSONArray buildTabTags() {
        JSONArray tags = new JSONArray();
        String[] tabNames = {"當月紀錄", "積點歷程","兌換紀錄"};
        for (String tabName : tabNames) {
            JSONObject tag = new JSONObject();
            try {
                tag.put("tagName", tabName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            tags.put(tag);
        }
        return tags;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press is handled. Held-key repeats have a nonzero repeat count and go to
        // the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            this.onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sends {"method": method} to the select-bonus service with the app's base URL and access
     * token. If building or sending throws, the error is printed and the caller's loading dialog
     * is not dismissed here.
     */
    protected void requestRecords(String method){
        try{
            JSONObject p = new JSONObject();
            p.put("method",method);
            EduPointService service = new EduPointService(this);

            service.selectBonus(this.schoolApp.getTargetUrlBase(),p,this.schoolApp.getAccessToken());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onTagSelected(int position) {
        this.loadingDialog =new ProgressDialog(this);
        this.loadingDialog.setMessage("資料處理中");
        this.loadingDialog.show();
        switch (position){
            case 0:
                this.requestRecords("this_month");
                // The mode is set right after the request call, and rows read it only when they
                // bind after the reply's refresh.
                this.currentMode = "record";
                break;
            case 1:
                this.requestRecords("month_list");
                this.currentMode = "bonus";
                break;
            case 2:
                this.requestRecords("exchange");
                this.currentMode = "product";
                break;
        }

    }

    /**
     * Asks for one month's entries, using the "year_month" of the tapped summary row. optString
     * gives an empty string if that key is missing. The key "assign_month" is the apiName that
     * onSuccess sends to the month dialog.
     */
    protected void requestAssignMonth(JSONObject item){
        this.loadingDialog =new ProgressDialog(this);
        this.loadingDialog.setMessage("資料處理中");
        this.loadingDialog.show();
        try{
            JSONObject p = new JSONObject();
            p.put("method","assign_month");
            p.put("year_month",item.optString("year_month"));
            EduPointService service = new EduPointService(this);
            String clsType = "assign_month";
            service.selectBonusByKey(clsType,this.schoolApp.getTargetUrlBase(),p,this.schoolApp.getAccessToken());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Fills the shared bonusAdapter with the reply and shows it in a dialog titled with the
     * selected month. Each call inflates a new dialog view but reuses the same adapter and
     * bonusList field.
     */
    private void showMonthBonusDialog(JSONArray bonusArray)throws JSONException{
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_edu_point_self_month_bonus, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);

        ImageView closeBtn = dialogView.findViewById(R.id.closeBtn);
        TextView monthText = dialogView.findViewById(R.id.monthText);
        RecyclerView recycler = dialogView.findViewById(R.id.recyclerView);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(this.bonusAdapter);
        // selectedBonus was set by the row button before the request, so it refers to the month
        // that was tapped.
        String month = selectedBonus.optString("year_month");
        month = DateTools.formatWithPattern(month,true,"21");
        monthText.setText(month);
        // A new list replaces the old one, and BonusAdapter reads this field at bind time.
        this.bonusList = new ArrayList<JSONObject>();
        for(int i=0;i<bonusArray.length();i++){
            JSONObject bonus = bonusArray.getJSONObject(i);
            this.bonusList.add(bonus);
        }
        this.bonusAdapter.notifyDataSetChanged();


        AlertDialog dialog = builder.create();

        // A transparent window background lets the inflated layout's own background and shape
        // show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Adds 24dp of space on the left and right of the dialog content and none on the top and
        // bottom.
        dialog.setView(dialogView,(int) DensityUtil.dpToPx(24.0F,this),0,(int) DensityUtil.dpToPx(24.0F,this),0);

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dialog is effectively final, so the listener can capture it and dismiss it.
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Opens a detail dialog for one exchange row. It returns without opening anything when the
     * app's isRapidClick check reports true.
     */
    private void showTradeDetailDialog(JSONObject item){
        if (SchoolApp.getInstance().isRapidClick()) {
            return;
        }
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_edu_point_self_trade_record, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);

        AlleTextView nameText = dialogView.findViewById(R.id.nameText);
        ImageView closeBtn = dialogView.findViewById(R.id.closeBtn);
        TextView dateText = dialogView.findViewById(R.id.dateText);
        TextView productText = dialogView.findViewById(R.id.productText);
        TextView countText = dialogView.findViewById(R.id.countText);
        TextView pointText = dialogView.findViewById(R.id.pointText);
        TextView placeTitleText = dialogView.findViewById(R.id.placeTitleText);
        TextView placeText = dialogView.findViewById(R.id.placeText);
        TextView memberMobileTitleText = dialogView.findViewById(R.id.memberMobileTitleText);
        TextView memberMobileText = dialogView.findViewById(R.id.memberMobileText);
        TextView snTitleText = dialogView.findViewById(R.id.SNTitleText);
        TextView snText =dialogView.findViewById(R.id.SNText);
        RelativeLayout snLayout =dialogView.findViewById(R.id.SNLayout);
        CardView copyBtn = dialogView.findViewById(R.id.copyBtn);
        TextView goBtn = dialogView.findViewById(R.id.goBtn);

        String bonusDate = item.optString("con_time");
        int points = item.optInt("points");
        // optString returns JSON text whether "bonus_key" holds a nested object or a string of
        // JSON, so parsing it again handles both forms.
        String bonusKey = item.optString("bonus_key");
        String productCount =item.optString("product_amount");
        JSONObject bonusKeyObj = new JSONObject();
        try {
            // If parsing fails, the empty object stays in place and the product name, mobile and
            // place fields below come out as empty strings.
            bonusKeyObj = new JSONObject(bonusKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        bonusDate = DateTools.formatWithPattern(bonusDate,true,"8");

        nameText.setText(this.userData.getName());
        dateText.setText(bonusDate);
        productText.setText(bonusKeyObj.optString("product_name"));
        // The count is shown as the raw "product_amount" string followed by the unit character.
        countText.setText(productCount.concat("個"));
        pointText.setText(String.valueOf(points));
        String memberMobile =bonusKeyObj.optString("mobile");
        // isBlank treats empty or whitespace-only text as missing, and then both the label and the
        // value are hidden.
        if (!StringUtil.isBlank(memberMobile)){
            memberMobileTitleText.setVisibility(View.VISIBLE);
            memberMobileText.setVisibility(View.VISIBLE);
            memberMobileText.setText(memberMobile);
        }else {
            memberMobileTitleText.setVisibility(View.GONE);
            memberMobileText.setVisibility(View.GONE);
        }

        String sn = item.optString("product_key");
        // With no "product_key", the dialog shows the pickup place and hides the serial row.
        // Otherwise it shows the serial with a copy button and hides the place.
        if (sn.equals("")){
            snTitleText.setVisibility(View.GONE);
            snLayout.setVisibility(View.GONE);
            placeTitleText.setVisibility(View.VISIBLE);
            placeText.setVisibility(View.VISIBLE);
            placeText.setText(bonusKeyObj.optString("product_place"));
        }else {

            snTitleText.setVisibility(View.VISIBLE);
            snLayout.setVisibility(View.VISIBLE);
            placeTitleText.setVisibility(View.GONE);
            placeText.setVisibility(View.GONE);

            snText.setText(sn);

                copyBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        // Copies the text displayed in snText, which was set from the same
                        // "product_key" just above.
                        ClipData clip = ClipData.newPlainText("alle", snText.getText().toString());
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(EduPointRecordMoreActivity.this, "複製成功", Toast.LENGTH_LONG).show();
                    }
                });
            }


        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setView(dialogView, (int) DensityUtil.dpToPx(24.0F, this), 0, (int) DensityUtil.dpToPx(24.0F, this), 0);


        // The go button and the close button both just dismiss the dialog.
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
     * Draws recordList with one row layout that holds three sections, one per tab. It shows the
     * section chosen by currentMode.
     */
    class RecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;

        public RecordAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_edu_point_self_record_item, parent, false);
            return new RecordViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Each row has its own listener, so a recycled holder always acts on the item bound to
            // it now.
            final RecordViewHolder recordHolder = (RecordViewHolder) holder;
            final JSONObject item = recordList.get(position);
            // All three sections are hidden first because a recycled holder keeps the visibility
            // from its last bind. An unknown mode leaves the row with every section hidden.
            recordHolder.recordLayout.setVisibility(View.GONE);
            recordHolder.bonusLayout.setVisibility(View.GONE);
            recordHolder.productLayout.setVisibility(View.GONE);
            switch(currentMode){
                case "record":
                    String bonusName = item.optString("event_name");
                    String bonusDate = item.optString("bonus_date");
                    String bonusModel = item.optString("bonus_mode");
                    int points = item.optInt("points");
                    String color = item.optString("event_color");
                    // A missing color falls back to red. The value is stored without a "#", so
                    // "00aaff" becomes "#00aaff" for parseColor, which throws on text it cannot
                    // parse.
                    if (color.equals("")){
                        color ="ff0000";
                    }
                    bonusDate = DateTools.formatWithPattern(bonusDate,true,"7");

                    recordHolder.recordLayout.setVisibility(View.VISIBLE);
                    recordHolder.recordEventText.setText(bonusName);
                    recordHolder.recordDateText.setText(bonusDate);
                    // bonus_mode "0" marks a deduction, shown in red with a minus sign, so 5
                    // points becomes "-5". Any other mode is shown in green with no sign, as "5".
                    if (bonusModel.equals("0")){
                        recordHolder.recordPointText.setTextColor(Color.parseColor("#ff0000"));
                        String pointsText = String.format("-%d",points);
                        recordHolder.recordPointText.setText(pointsText);
                    }else {
                        recordHolder.recordPointText.setTextColor(Color.parseColor("#41a582"));
                        String pointsText = String.format("%d",points);
                        recordHolder.recordPointText.setText(pointsText);
                    }
                    recordHolder.colorText.setTextColor(Color.parseColor("#"+color));
                    break;
                case "bonus":
                    String bonusMonth = item.optString("year_month");
                    int totalAdd = item.optInt("total_add");

                    bonusMonth = DateTools.formatWithPattern(bonusMonth, true,"21");

                    recordHolder.bonusLayout.setVisibility(View.VISIBLE);
                    recordHolder.bonusDateText.setText(bonusMonth);
                    String totalAddText = String.format("%d",totalAdd);
                    recordHolder.bonusPointText.setText(totalAddText);
                    // The listener is set again on every bind so that the button refers to this
                    // row's month.
                    recordHolder.bonusMoreBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // selectedBonus must be assigned before the request, because the
                            // dialog built from the reply reads it for its title.
                            selectedBonus = item;
                            requestAssignMonth(item);
                        }
                    });
                    break;
                case "product":
                    String date = item.optString("bonus_date");
                    date = DateTools.formatWithPattern(date,true,"7");
                    String title = item.optString("event_name");
                    int point = item.optInt("points");
                    recordHolder.productLayout.setVisibility(View.VISIBLE);
                    recordHolder.productDateText.setText(date);
                    recordHolder.productTextView.setText(title);
                    // Exchange rows always show the points as a red deduction, so 20 points
                    // becomes "-20".
                    recordHolder.productPointText.setTextColor(Color.parseColor("#ff0000"));
                    String pointText = String.format("-%d",point);
                    recordHolder.productPointText.setText(pointText);
                    JSONObject bonusKey = item.optJSONObject("bonus_key");
                    // The button is green when the nested "bonus_key" has a non-blank
                    // "product_key" and grey otherwise. If "bonus_key" is absent or not an object,
                    // the background is left unchanged.
                    if (bonusKey!=null){
                        String sn =bonusKey.optString("product_key");
                        if (!StringUtil.isBlank(sn)){
                            recordHolder.productMoreBtn.setBackgroundResource(R.drawable.pub_bg_green_gradient4);
                        }else {
                            recordHolder.productMoreBtn.setBackgroundResource(R.drawable.pub_bg_grey_gradient);
                        }
                    }
                    recordHolder.productMoreBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showTradeDetailDialog(item);
                        }
                    });


                    break;

            }


        }

        @Override
        public int getItemCount() {
            // The count is read from the field at call time, so it matches the list set by the
            // latest reply.
            return recordList.size();
        }

        /**
         * Looks up every view of the row layout once per holder, so binding only sets text, color
         * and visibility.
         */
        class RecordViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout,recordLayout,bonusLayout,productLayout;
            TextView recordEventText,recordDateText,recordPointText,bonusDateText,bonusTextView,bonusPointText,
                    productDateText,productTextView,productPointText,productMoreBtn,bonusMoreBtn,colorText;

            RecordViewHolder(View itemView) {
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

    }

    /**
     * Draws the month detail dialog's rows from bonusList, using the same row layout but only its
     * record section.
     */
    class BonusAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;

        public BonusAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_edu_point_self_record_item, parent, false);
            return new BonusViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final BonusViewHolder bonusHolder = (BonusViewHolder) holder;
            final JSONObject item = bonusList.get(position);
            // The bonus and product sections are hidden, and the record section is shown below.
            bonusHolder.bonusLayout.setVisibility(View.GONE);
            bonusHolder.productLayout.setVisibility(View.GONE);
            String bonusName = item.optString("event_name");
            String bonusDate = item.optString("bonus_date");
            String bonusModel = item.optString("bonus_mode");
            int points = item.optInt("points");
            String color = item.optString("event_color");
            if (color.equals("")){
                color ="ff0000";
            }
            bonusDate = DateTools.formatWithPattern(bonusDate,true,"7");

            bonusHolder.recordLayout.setVisibility(View.VISIBLE);
            bonusHolder.recordEventText.setText(bonusName);
            bonusHolder.recordDateText.setText(bonusDate);
            // Unlike the main list, non-deductions get a plus sign: 3 points with mode "1" shows
            // "+3", and with mode "0" shows "-3".
            if (bonusModel.equals("0")){
                bonusHolder.recordPointText.setTextColor(Color.parseColor("#ff0000"));
                String pointsText = String.format("-%d",points);
                bonusHolder.recordPointText.setText(pointsText);
            }else {
                bonusHolder.recordPointText.setTextColor(Color.parseColor("#41a582"));
                String pointsText = String.format("+%d",points);
                bonusHolder.recordPointText.setText(pointsText);
            }
            // As in RecordAdapter, a missing color falls back to "ff0000" before "#" is added.
            bonusHolder.colorText.setTextColor(Color.parseColor("#"+color));

        }

        @Override
        public int getItemCount() {
            // The count is read from bonusList at call time, so it tracks the list set by the
            // latest month reply.
            return bonusList.size();
        }

        class BonusViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout,recordLayout,bonusLayout,productLayout;
            TextView recordEventText,recordDateText,recordPointText,bonusDateText,bonusTextView,bonusPointText,
                    productDateText,productTextView,productPointText,productMoreBtn,bonusMoreBtn,colorText;

            /**
             * Binds the same view IDs as RecordViewHolder, since both holders use the same row
             * layout.
             */
            BonusViewHolder(View itemView) {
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
    }

}
