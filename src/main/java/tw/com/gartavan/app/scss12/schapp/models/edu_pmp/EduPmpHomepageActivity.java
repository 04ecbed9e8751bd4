/*
 * Shows a project-management home screen whose count labels and two-column library grid are filled
 * by asynchronous EduPmpService replies. On creation it reads the module permission, then requests
 * both a statistic summary and the current user's person record. Replies arrive in onSuccess or
 * onFailure, which write the shared fields person, sublist, createAuth and libList and rebuild the
 * toolbar once the person reply is in. Every count button, grid card and search submission opens
 * EduPmpItemListActivity with a "key" extra naming the filter, plus the stored auth, person and
 * sublist. Any activity result triggers a fresh statistic request, so counts stay current after
 * the user returns.
 */
package tw.com.gartavan.app.scss12.schapp.models.edu_pmp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.EduPmpService;
import app.base.NetworkStatusActivity;
import app.cache.DictCache;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.ModuleAuthStore;
import app.data.PmpLikeStore;
import app.data.PositionStore;
import app.model.AccountData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Receives API replies through the ApiCallback methods onSuccess and onFailure. Its ActionListener
 * methods onCancel, onConfirm and onReset2 finish the screen, open EduPmpItemNewActivity and open
 * the search dialog.
 */
public class EduPmpHomepageActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {

    private SchoolApp app;

    private AccountData accountData;

    private ToolbarFragment toolbarFragment;

    private ProgressDialog progressDialog;

    private LibraryAdapter adapter;

    private ConstraintLayout assignBtn;

    private ConstraintLayout handleBtn;

    private ConstraintLayout followBtn;

    private LinearLayout totalBtn;

    private LinearLayout inprogressBtn;

    private LinearLayout overdueBtn;

    private LinearLayout finishBtn;

    private AlleTextView assignText;

    private AlleTextView handleText;

    private AlleTextView followText;

    private AlleTextView totalText;

    private AlleTextView inprogressText;

    private AlleTextView overdueText;

    private AlleTextView finishText;

    private RecyclerView recyclerView;

    /**
     * Simple class name used as the log tag: "a.b.EduPmpHomepageActivity" gives
     * "EduPmpHomepageActivity", and a name without a dot gives lastIndexOf -1, so substring(0)
     * keeps the whole name.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    /**
     * Rows shown in the grid; the adapter reads this field directly, and showStatistic replaces it
     * with a new list rather than clearing it.
     */
    private ArrayList<JSONObject> libList = new ArrayList<>();

    /**
     * Stays empty if loadAuth's lookup throws; it is forwarded unchanged to every item-list
     * screen.
     */
    private String auth = "";

    /**
     * Empty until a getPerson reply arrives, so a toolbar built before then chooses its icon from
     * auth alone.
     */
    private String createAuth = "";

    /**
     * Remains an empty object, sent as "{}", until getPerson returns at least one element.
     */
    private JSONObject person = new JSONObject();

    /**
     * Holds the whole getItem array, the same one that fills the grid; the count buttons and
     * search pass this, while a grid card passes its own library's sublist instead.
     */
    private JSONArray sublist = new JSONArray();

    /**
     * Order matters: accountData must exist before requestPerson reads it, and the adapter before
     * findViews attaches it. initToolbar runs before loadAuth, so the first toolbar is built with
     * empty auth and createAuth and gets icon 115 until a person reply rebuilds it.
     */
    private void init() {
        this.accountData = AccountRepository.getInstance(this).getAccount();
        this.adapter = new LibraryAdapter(this);
        initToolbar();
        loadAuth();
        findViews();
        setListeners();
        requestStatistic();
        requestPerson();
    }

    /**
     * isRapidClick guards against double taps opening two list screens. The type travels as
     * "value" under key "type", and request code 112 only serves to trigger the statistic refresh
     * in onActivityResult.
     */
    private void openItemList(String type) {
        if (this.app.isRapidClick()) {
            return;
        }
        Intent intent = new Intent(this, EduPmpItemListActivity.class);
        intent.putExtra("key", "type");
        intent.putExtra("value", type);
        intent.putExtra("auth", this.auth);
        intent.putExtra("person", this.person.toString());
        intent.putExtra("sublist", this.sublist.toString());
        startActivityForResult(intent, 112);
    }

    /**
     * Any exception from reading the extra or the module lookup is printed and leaves auth as the
     * empty string.
     */
    private void loadAuth() {
        try {
            String progNameEn = getIntent().getStringExtra("prog_name_en");
            this.auth = ModuleAuthStore.getInstance(this)
                    .findByModule(progNameEn).getAuth();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void findViews() {
        this.assignBtn = (ConstraintLayout) findViewById(R.id.assignBtn);
        this.handleBtn = (ConstraintLayout) findViewById(R.id.handleBtn);
        this.followBtn = (ConstraintLayout) findViewById(R.id.followBtn);
        this.totalBtn = (LinearLayout) findViewById(R.id.totalBtn);
        this.inprogressBtn = (LinearLayout) findViewById(R.id.inprogressBtn);
        this.overdueBtn = (LinearLayout) findViewById(R.id.overdueBtn);
        this.finishBtn = (LinearLayout) findViewById(R.id.finishBtn);
        this.assignText = (AlleTextView) findViewById(R.id.assignText);
        this.handleText = (AlleTextView) findViewById(R.id.handleText);
        this.followText = (AlleTextView) findViewById(R.id.followText);
        this.totalText = (AlleTextView) findViewById(R.id.totalText);
        this.inprogressText = (AlleTextView) findViewById(R.id.inprogressText);
        this.overdueText = (AlleTextView) findViewById(R.id.overdueText);
        this.finishText = (AlleTextView) findViewById(R.id.finishText);
        this.recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // Two columns, so libraries fill the grid left to right in pairs.
        this.recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        this.recyclerView.setAdapter(this.adapter);
    }

    /**
     * A non-numeric user id makes parseInt throw; the catch then skips the request, so neither
     * person callback runs and the toolbar is never rebuilt.
     */
    private void requestPerson() {
        try {
            JSONObject params = new JSONObject();
            params.put("schdept", PositionStore.getInstance(this).getDeptIdByPos(this.accountData.getPosid()));
            params.put("teaid", Integer.parseInt(this.accountData.getUserid()));
            new EduPmpService(this).getPerson(this.app.getTargetUrlBase(), params, this.app.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * optInt yields 0 for any missing key, so an absent count shows as "0件"; a totalcount of 12
     * shows as "12件". The follow count comes from the local like store, not the server. A
     * non-object element makes getJSONObject throw out to onSuccess after the labels are already
     * set.
     */
    private void showStatistic(JSONArray libraries, JSONObject counts) throws JSONException {
        int totalCount = counts.optInt("totalcount");
        int inprogressCount = counts.optInt("inprogresscount");
        int overdueCount = counts.optInt("overduecount");
        int finishCount = counts.optInt("finishcount");
        int assignCount = counts.optInt("assigncount");
        int handleCount = counts.optInt("handlecount");
        int likeCount = PmpLikeStore.getInstance(this).countLikes();
        this.totalText.setText(String.format("%d件", totalCount));
        this.inprogressText.setText(String.format("%d件", inprogressCount));
        this.overdueText.setText(String.format("%d件", overdueCount));
        this.finishText.setText(String.format("%d件", finishCount));
        this.assignText.setText(String.format("尚未指派承辦人員的案件 %d件", assignCount));
        this.handleText.setText(String.format("承辦的案件 %d件", handleCount));
        this.followText.setText(String.format("我所關注的案件 %d件", likeCount));
        this.libList = new ArrayList<>();
        for (int i = 0; i < libraries.length(); i++) {
            this.libList.add(libraries.getJSONObject(i));
        }
        // The whole list is swapped, so a full redraw is needed instead of per-item notifications.
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Each of the seven entries differs only in the type string handed to openItemList.
     */
    private void setListeners() {
        this.totalBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                openItemList("total");
            }
        });
        this.inprogressBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                openItemList("inprogress");
            }
        });
        this.overdueBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                openItemList("overdue");
            }
        });
        this.finishBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                openItemList("finish");
            }
        });
        this.assignBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                openItemList("assign");
            }
        });
        this.handleBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                openItemList("handle");
            }
        });
        this.followBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                openItemList("follow");
            }
        });
    }

    /**
     * Called from init and again from both getPerson callbacks, so it replaces a fragment already
     * in modeltopLayout and adds one only the first time. With createAuth "0" and auth "4" the
     * icon is still 114, because either condition is enough.
     */
    private void initToolbar() {
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = supportFragmentManager.beginTransaction();
        Fragment fragment = supportFragmentManager.findFragmentById(R.id.modeltopLayout);
        // 114 when the user may create items, else 115
        int showIcon = (this.createAuth.equals("1") || this.auth.equals("4")) ? 114 : 115;
        if (fragment == null) {
            ToolbarFragment toolbar = ToolbarFragment.newInstance("專案管理", showIcon);
            transaction.add(R.id.modeltopLayout, toolbar);
            this.toolbarFragment = toolbar;
            transaction.commit();
            return;
        }
        ToolbarFragment toolbar = ToolbarFragment.newInstance("專案管理", showIcon);
        transaction.replace(R.id.modeltopLayout, toolbar);
        this.toolbarFragment = toolbar;
        transaction.commit();
    }

    /**
     * Search submissions go out with key "search" and the typed text under "keyword"; an empty
     * keyword is not rejected here.
     */
    private void showSearchDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_edu_pmp_search, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        EditText editText = dialogView.findViewById(R.id.keywordEdit);
        ConstraintLayout searchBtn = dialogView.findViewById(R.id.searchBtn);
        View cancelBtn = dialogView.findViewById(R.id.cancelBtn);
        final AlertDialog dialog = builder.create();
        // Only the dialog layout's own background is drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        searchBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // On a rapid click this returns before dismissing, so the dialog stays open.
                if(EduPmpHomepageActivity.this.app.isRapidClick())
                    return;
                Intent intent = new Intent(EduPmpHomepageActivity.this,EduPmpItemListActivity.class);
                intent.putExtra("key","search");
                intent.putExtra("keyword",editText.getText().toString());
                intent.putExtra("auth",EduPmpHomepageActivity.this.auth);
                intent.putExtra("person",EduPmpHomepageActivity.this.person.toString());
                intent.putExtra("sublist",EduPmpHomepageActivity.this.sublist.toString());
                EduPmpHomepageActivity.this.startActivityForResult(intent,112);
                dialog.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                dialog.dismiss();
            }
        });
        // The Done action reuses the search button's handler; returning false lets the keyboard's
        // default handling of the action still run.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView textView,int actionId,KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                    searchBtn.performClick();
                return false;
            }
        });
        dialog.show();
    }

    /**
     * Back presses also end here through onKeyDown, so both paths just finish the screen.
     */
    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onConfirm() {
        AppLog.d(this.tag, "doMenu");
        // Request code 101 gets no special handling; onActivityResult refreshes statistics for
        // every code.
        startActivityForResult(new Intent(this, EduPmpItemNewActivity.class), 101);
    }

    /**
     * Runs for every request and result code, including a cancelled child screen, so each return
     * shows the progress dialog again and reloads the counts.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        requestStatistic();
    }

    /**
     * app must be assigned before init, because the requests and click guards read it; the layout
     * must be set before init so findViews can find the views.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.app = SchoolApp.getInstance();
        this.app.registerActivity(this);
        setContentView(R.layout.models_edu_pmp_homepage);
        init();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Only the first back press (repeat count 0) is handled here; repeats from a held key and
        // all other keys go to the default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK || keyEvent.getRepeatCount() != 0) {
            return super.onKeyDown(keyCode, keyEvent);
        }
        onCancel();
        return true;
    }

    @Override
    public void onReset2() {
        AppLog.d(this.tag, "doLauncher");
        showSearchDialog();
    }

    /**
     * Sends a "statistic" request whose reply arrives in onSuccess or onFailure under the name
     * "getItem".
     */
    protected void requestStatistic() {
        // A new progress dialog is created on every request and is dismissed in the getItem
        // success and failure branches.
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage("資料處理中");
        this.progressDialog.show();
        try {
            JSONObject params = new JSONObject();
            params.put("method", "statistic");
            new EduPmpService(this).getItem(this.app.getTargetUrlBase(), params, this.app.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Has no data of its own; item count and rows come from the enclosing activity's libList, so
     * it must be notified whenever that field is replaced.
     */
    class LibraryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;

        public LibraryAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return EduPmpHomepageActivity.this.libList
                    .size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            ItemViewHolder itemViewHolder = (ItemViewHolder) viewHolder;
            JSONObject library = EduPmpHomepageActivity.this.libList.get(i);
            String libName = library.optString("libname");
            String count = String.format("%d件", library.optInt("count"));
            itemViewHolder.titleText.setText(libName);
            itemViewHolder.countText.setText(count);
            // Background colors cycle every eight cards: position 9 gives 9 % 8 = 1 and uses the
            // second drawable.
            switch (i % 8) {
                case 0:
                    itemViewHolder.icon.setBackgroundResource(R.drawable.circle_edu_pmp_1);
                    break;
                case 1:
                    itemViewHolder.icon.setBackgroundResource(R.drawable.circle_edu_pmp_2);
                    break;
                case 2:
                    itemViewHolder.icon.setBackgroundResource(R.drawable.circle_edu_pmp_3);
                    break;
                case 3:
                    itemViewHolder.icon.setBackgroundResource(R.drawable.circle_edu_pmp_4);
                    break;
                case 4:
                    itemViewHolder.icon.setBackgroundResource(R.drawable.circle_edu_pmp_5);
                    break;
                case 5:
                    itemViewHolder.icon.setBackgroundResource(R.drawable.circle_edu_pmp_6);
                    break;
                case 6:
                    itemViewHolder.icon.setBackgroundResource(R.drawable.circle_edu_pmp_7);
                    break;
                case 7:
                    itemViewHolder.icon.setBackgroundResource(R.drawable.circle_edu_pmp_8);
                    break;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // The root is not attached to the parent here; the RecyclerView adds it itself.
            return new ItemViewHolder(this.inflater.inflate(R.layout.models_edu_pmp_homepage_list_item, viewGroup, false));
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            CardView cardLayout ;
            AlleTextView titleText;
            AlleTextView countText;
            ImageView icon;

            ItemViewHolder(View view) {
                super(view);
                this.cardLayout=  view.findViewById(R.id.layout);
                this.titleText = view.findViewById(R.id.titleText);
                this.countText=  view.findViewById(R.id.countText);
                this.icon = (ImageView) view.findViewById(com.youth.banner.R.id.icon);
                cardLayout.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view){
                        if(EduPmpHomepageActivity.this.app.isRapidClick()) return;
                        // A negative position means the holder is not currently bound to a row,
                        // for example during a pending layout; without this check the list lookup
                        // would fail.
                        if(ItemViewHolder.this.getAdapterPosition() < 0) return;

                        JSONObject library = EduPmpHomepageActivity.this.libList.get(ItemViewHolder.this.getAdapterPosition());
                        String libUuid = library.optString("uuid");
                        Intent intent = new Intent(EduPmpHomepageActivity.this,EduPmpItemListActivity.class);
                        intent.putExtra("key","lib_uuid");
                        intent.putExtra("value",libUuid);
                        intent.putExtra("auth",EduPmpHomepageActivity.this.auth);
                        intent.putExtra("person",EduPmpHomepageActivity.this.person.toString());

                        try{
                            // Sends the card's own sublist, or "[]" when the library has none,
                            // rather than the screen-wide sublist field.
                            intent.putExtra("sublist",(library.has("sublist") ? library.getJSONArray("sublist") : new JSONArray()).toString());
                        }catch (JSONException e) {
                            e.printStackTrace();
                        }
                        EduPmpHomepageActivity.this.startActivityForResult(intent, 112);
                    }
                });
            }
        }
    }

    /**
     * Each failure still undoes its pending state: a getPerson failure rebuilds the toolbar and a
     * getItem failure dismisses the progress dialog. Any exception while building the alert is
     * printed and swallowed.
     */
    @Override
    public void onFailure(JSONObject error, String apiName) {
        try {
            if (apiName.equals("getPerson")) {
                initToolbar();
            }
            if (apiName.equals("getItem")) {
                this.progressDialog.dismiss();
            }
            String message = error.has("message") ? error.getString("message") : getString(R.string.unkoown_error);
            // Keeps the text after the first colon: "E01:Not found" becomes "Not found"; with no
            // colon indexOf is -1, so the whole message is kept.
            message = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(message).setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For getItem, para is the library array and extra holds the counts. For getPerson only the
     * first element is used, and extra must contain "types", or getJSONArray throws before the
     * toolbar is rebuilt.
     */
    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra) throws JSONException {
        AppLog.d(this.tag, "ApiName = " + apiName + " para = " + para);
        switch (apiName) {
            case "getItem":
                this.progressDialog.dismiss();
                this.sublist = para;
                showStatistic(para, extra);
                return;
            case "getPerson":
                if (para.length() > 0) {
                    this.person = para.getJSONObject(0);
                    String receiveAuth = this.person.optString("schdept_receive_auth");
                    this.createAuth = this.person.optString("create_auth");
                    // The assign entry is shown only for a receive auth of
                    // exactly "1".
                    if (receiveAuth.equals("1")) {
                        // Nothing in this screen hides the button again, so a later reply with
                        // another value leaves it visible.
                        this.assignBtn.setVisibility(View.VISIBLE);
                    }
                }
                // The static cache is shared with other screens and is overwritten on every person
                // reply.
                DictCache.types = extra.getJSONArray("types");
                initToolbar();
                return;
            default:
                return;
        }
    }
}
