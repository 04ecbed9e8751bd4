/*
 * Entry screen for the health module. It uses the account's school id, two permission scores and
 * position name to decide whether to forward to another health screen or to show a grid of the
 * user's classes here. initialize runs once from onCreate and builds the toolbar and views. It
 * then either shows the class grid directly, when launched with the nurse flag, or runs checkAuth.
 * The grid groups classes by year and pads with blank cells so each year starts on a new row;
 * tapping a class opens its health screen. When checkAuth sets pendingRefresh, every onResume
 * requests a count from the server, and onSuccess writes it into the counter text.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import app.util.DateTools;
import app.util.DensityUtil;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.api.StdHealthApi;

import app.data.AccountRepository;
import app.data.CourseCache;

import app.base.NetworkStatusActivity;

import app.callback.ApiCallback;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;

import app.health.HealthCommon;

import app.core.ActionListener;

import app.model.AccountData;
import app.model.BaseClassInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class HealthActivity extends NetworkStatusActivity implements ActionListener, ApiCallback {

    private LinearLayout switchLayout;
    private AlleTextView countText;
    private RecyclerView recyclerView;
    private AlleTextView emptyText;
    /**
     * Log tag: the short class name after the last dot.
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private AccountData accountData;
    private ProgressDialog progressDialog;
    private SchoolApp session;
    /**
     * Set only by checkAuth, in the branch that shows both the switch and the class grid. It makes
     * onResume fetch the count each time the screen comes back.
     */
    private boolean pendingRefresh = false;

    /**
     * findViews must run before bindSwitchClick and before any branch that touches switchLayout or
     * the list. When the launching intent carries the nurse flag, the switch is hidden and the
     * permission check is skipped.
     */
    private void initialize() {
        session = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();

        progressDialog = new ProgressDialog(this);
        findViews();
        bindSwitchClick();
        loadHealthFragment();
        if (this.getIntent().getBooleanExtra("has_web-health_auth_is_nurse", false)) {
            switchLayout.setVisibility(View.GONE);
            loadClasses();
        } else {
            checkAuth();
        }
    }

    /**
     * Routes on the school id first: a non-blank id always forwards to a class screen, passing
     * that id as "classid", and closes this one. The third argument to getScoreValue says whether
     * the account role is "par".
     */
    private void checkAuth() {
        String schoolId = HealthCommon.getSchoolId(this);
        int stdHealthAuth = HealthCommon.getScoreValue(this, "stdhealth", accountData.getRole().equals("par"));
        int webHealthAuth = HealthCommon.getScoreValue(this, "web-health", accountData.getRole().equals("par"));
        AppLog.debug(tag, "std_health_auth = " + stdHealthAuth);
        AppLog.debug(tag, "web_health_auth = " + webHealthAuth);
        if (!StringUtil.isBlank(schoolId)) {
            Intent intent = new Intent();
            intent.putExtra("classid", schoolId);
            // If both scores are above zero, the class screen opens with showBar. If only
            // web-health is above zero, the same screen opens without showBar. Otherwise the
            // student health class screen opens.
            if (stdHealthAuth > 0 && webHealthAuth > 0) {
                intent.setClass(this, HealthClassActivity.class);
                intent.putExtra("showBar", true);
            } else if (webHealthAuth > 0) {
                intent.setClass(this, HealthClassActivity.class);
            } else {
                intent.setClass(this, StdHealthClassActivity.class);
            }
            startActivity(intent);
            finish();
        } else {
            // Without a school id, only the exact value 4 grants access. Example: stdhealth 4 with
            // web-health 2 forwards to StdHealthActivity, while stdhealth 2 with web-health 4
            // shows the grid here.
            if (stdHealthAuth == 4 && webHealthAuth == 4) {
                // Nurse check by substring on the position name. If any of the three keywords
                // appears, the user goes to StdHealthActivity with the nurse flag set. Otherwise
                // the user stays here with the switch, the grid and the count refresh.
                if ((accountData.getPosname().contains("校護") || accountData.getPosname().contains("護理") || accountData.getPosname().contains("護士"))) {
                    Intent intent = new Intent(this, StdHealthActivity.class);
                    intent.putExtra("has_web-health_auth_is_nurse", true);
                    startActivity(intent);
                    finish();
                } else {
                    switchLayout.setVisibility(View.VISIBLE);
                    loadClasses();
                    pendingRefresh = true;
                }
            } else if (stdHealthAuth == 4) {
                Intent intent = new Intent(this, StdHealthActivity.class);
                startActivity(intent);
                finish();
            } else if (webHealthAuth == 4) {
                loadClasses();
            } else {
                // The notice cannot be cancelled, so the only way out is its button, which closes
                // the screen.
                new android.app.AlertDialog.Builder(this)
                        .setTitle(getString(R.string.notice))
                        .setMessage("權限不足。")
                        .setCancelable(false)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).show();
            }
        }
    }

    /**
     * Builds the grid from cached classes filtered by the account's school year values. The column
     * count is the screen width divided by the measured width of a sample class item holding
     * placeholder text. Example: a 1080-pixel screen and a 250-pixel item give 4 columns.
     */
    private void loadClasses() {
        CourseCache cache = CourseCache.getInstance(this);
        List<BaseClassInfo> cacheDataList = cache.filterByFlags(accountData.getSchoolYearNo(),
                accountData.getSchoolYearAccess());
        List<JSONObject> objects = new ArrayList<>();
        View view = LayoutInflater.from(this).inflate(R.layout.item_class, null, false);
        AlleTextView t = view.findViewById(R.id.nameText);
        t.setText(" 一年一班 ");
        int width = session.getScreenWidth() / DensityUtil.getViewWidth(this, view);
        String year = "";
        for (BaseClassInfo data : cacheDataList) {
            String y = data.getYear();
            String classid = data.getClassId();
            String className = data.getClassName();
            // On each change of year, blank objects are appended until the count is a multiple of
            // the column count, so the next year starts a new row. Example: with 4 columns and 3
            // classes in the first year, one blank is added and the second year starts at index 4.
            // The first class adds no padding because the list is still empty.
            if (!y.equals(year)) {
                while (objects.size() % width > 0)
                    objects.add(new JSONObject());
                year = y;
            }
            try {
                JSONObject object = new JSONObject();
                object.put("year", y);
                object.put("classid", classid);
                object.put("className", className);
                objects.add(object);
            } catch (JSONException e) {
                // A failed put only drops that class from the grid.
                e.printStackTrace();
            }
        }
        int columns = width;
        ClassAdapter adapter = new ClassAdapter(this, objects);
        // The adapter constructor also switches between showing the list and showing the empty
        // text.
        recyclerView.setLayoutManager(new GridLayoutManager(this, columns));
        recyclerView.setAdapter(adapter);
    }

    private void findViews() {
        switchLayout = findViewById(R.id.linear_switch);
        countText = findViewById(R.id.tv_number);
        recyclerView = findViewById(R.id.recyclerView);
        emptyText = findViewById(R.id.nodata);
    }

    /**
     * Opens StdHealthActivity without finishing, so back returns to this screen.
     */
    private void bindSwitchClick() {
        switchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HealthActivity.this, StdHealthActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * The title comes from HealthCommon and the toolbar uses style 4; it is added the first time
     * and replaced after that. Failures are only logged, so initialization goes on without a
     * toolbar.
     */
    private void loadHealthFragment() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment frag = fm.findFragmentById(R.id.modeltopLayout);
            String name = HealthCommon.getInstance().getHealthTitle(this, false);
            if (frag == null) {
                ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(name, 4));
                ft.commit();
            } else {
                ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(name, 4));
                ft.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showMessageDialog(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(true)
                .setPositiveButton(R.string.confirm, null).show();
    }

    /**
     * Uses the same current timestamp as both start and end date. The reply is expected through
     * onSuccess, where only "get_health_acc" updates the counter.
     */
    private void requestAppList() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("method", "getAppList");
            jsonObject.put("sdate", DateTools.currentTimestamp(8));
            jsonObject.put("edate", DateTools.currentTimestamp(8));
            jsonObject.put("noti_readtime", "1");
        } catch (Exception e) {
            e.printStackTrace();
        }
        StdHealthApi api = new StdHealthApi(this);
        api.getHealthAcc(session.getTargetUrlBase(), jsonObject, session.getAccessToken());
    }

    /*
     *
     * ***********************override*************************
     *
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
     * Dismisses the progress dialog, then shows the server message after its first colon, or the
     * generic error text. Example: "E01:Timeout" shows "Timeout".
     */
    @Override
    public void onFailure(JSONObject jsonObject, String apiName) {
        try {
            progressDialog.dismiss();
            String msg = "";
            if (jsonObject.has("message")) {
                msg = jsonObject.getString("message");
            } else {
                msg = getString(R.string.unkoown_error);
            }
            msg = msg.substring(msg.indexOf(":") + 1);
            showMessageDialog(getString(R.string.error), msg);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health);
        SchoolApp.getInstance().registerActivity(this);
        initialize();
    }

    /**
     * onResume also runs right after onCreate, so when checkAuth has set pendingRefresh the first
     * fetch happens at once and repeats on each return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (pendingRefresh) {
            requestAppList();
        }
    }

    /**
     * optInt returns 0 when "totalcount" is missing or not a number, so the counter then shows 0.
     * Other API names are ignored.
     */
    @Override
    public void onSuccess(JSONArray array, String ApiFunction, JSONObject result) {
        AppLog.debug(tag, "ApiName = " + ApiFunction + " para = " + array);
        switch (ApiFunction) {
            case "get_health_acc":
                int count = result.optInt("totalcount");
                countText.setText(String.valueOf(count));
                break;
        }
    }

    public class ClassAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private List<JSONObject> items;

        /**
         * Sets visibility when it is built: an empty list hides the grid and shows the empty text.
         * Because it touches the activity's views, it can only be built after findViews.
         */
        public ClassAdapter(Context context, List<JSONObject> list) {
            inflater = LayoutInflater.from(context);
            items = list;
            if (list.size() == 0) {
                recyclerView.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Padding cells have no className, so their cards become INVISIBLE and keep their grid
         * space while showing nothing. For real classes, the year picks the card color. Letters a,
         * b and c map to 1, 2 and 3, other values are parsed as numbers, and the index is that
         * number modulo the palette size. Example: year "B" gives 2, so chartColors[2 % length].
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder,
                                     int position) {
            ClassViewHolder classViewHolder = (ClassViewHolder) holder;
            final JSONObject object = items.get(position);
            String year = object.optString("year", "0");
            switch (year.toLowerCase(Locale.ROOT)) {
                case "a":
                    year = "1";
                    break;
                case "b":
                    year = "2";
                    break;
                case "c":
                    year = "3";
                    break;
            }
            final String classid = object.optString("classid");
            final String className = object.optString("className");
            if (StringUtil.isBlank(className)) {
                classViewHolder.cardView.setVisibility(View.INVISIBLE);
            } else {
                classViewHolder.cardView.setVisibility(View.VISIBLE);
                classViewHolder.cardView.setCardBackgroundColor(Color.parseColor(
                        HealthCommon.chartColors[Integer.parseInt(year) % HealthCommon.chartColors.length]));
                classViewHolder.nameText.setText(className);
                // Tapping the name opens the class health screen with this cell's class id.
                classViewHolder.nameText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(HealthActivity.this, HealthClassActivity.class);
                        intent.putExtra("classid", classid);
                        startActivity(intent);
                    }
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup,
                                                          int i) {
            View view = inflater.inflate(R.layout.item_class, viewGroup, false);
            return new ClassViewHolder(view);
        }

        /**
         * Holds the card and name text of one grid cell.
         */
        class ClassViewHolder extends RecyclerView.ViewHolder {
            CardView cardView;
            AlleTextView nameText;

            ClassViewHolder(View itemView) {
                super(itemView);
                cardView = itemView.findViewById(R.id.cardview);
                nameText = itemView.findViewById(R.id.nameText);
            }
        }
    }

}
