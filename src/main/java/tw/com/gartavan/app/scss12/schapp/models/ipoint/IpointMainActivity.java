/*
 * Shows one point activity passed in as a JSON string under the "data" extra. It fills the header,
 * shows or hides the badges and the my-point and give-point sections from the payload's flags, and
 * builds a four-column grid of function tiles. On create, bindData reads the payload, wires the
 * views and listeners, and sends a getRecord request whose reply supplies the user's valid points,
 * which the gift tile forwards. Managers get a toolbar with a trash icon; confirming deletion
 * sends updateActivity with status 0 and then closes the screen. Replies come back through
 * onSuccess and onFailure, which both dismiss the shared loading dialog and branch on the method
 * name given to IpointApi.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.api.IpointApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;
import tw.com.gartavan.app.scss12.schapp.models.ipoint_new.IpointNewActivity;

public class IpointMainActivity extends NetworkStatusActivity implements
        ApiCallback, ActionListener {

    /**
     * Keeps only the text after the last dot of the runtime class name as the log tag, so a name
     * ending in ".IpointMainActivity" becomes "IpointMainActivity".
     */
    private final String simpleClassName = getClass().getName().substring(
            getClass().getName().lastIndexOf(".") + 1);
    private final int initialState = 0;
    private final int initialMode = 0;
    private SchoolApp schoolApp;
    private AccountData account;
    private ProgressDialog loadingDialog;
    /**
     * Parsed payload. It is read by bindData and the request builders, and its string form is
     * forwarded to every screen started from here.
     */
    private JSONObject data;
    private RecyclerView functionList;
    private FunctionAdapter functionAdapter;
    private LinearLayout myPointLayout, givePointLayout;
    private ImageView picture, moreButton;
    private AlleTextView titleView, dateView, degreeView, prizeView, bidView,
            pointView;
    /**
     * Holds 0 until a getRecord reply sets it. A gift tile tapped before then passes 0 as myPoint.
     */
    private int validPoint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_main);
        // The order matters: the layout must be set before bindData, because bindData looks up
        // views by id.
        SchoolApp.getInstance().registerActivity(this);
        bindData();
    }

    /**
     * If the payload does not parse, data becomes an empty object. Later opt calls then return
     * defaults: "" for strings and false for booleans, so every badge and both point sections end
     * up hidden.
     */
    private void readIntentData() {
        String varString = getIntent().getStringExtra("data");
        try {
            data = new JSONObject(varString);
        } catch (JSONException e) {
            e.printStackTrace();
            data = new JSONObject();
        }
        AppLog.log(simpleClassName, "data = " + data);
    }

    /**
     * The order matters: findViews must run before setClickListeners and before any view is filled
     * in. requestRecord needs account and loadingDialog, which are set on the first lines here.
     */
    private void bindData() {
        schoolApp = SchoolApp.getInstance();
        account = AccountRepository.getInstance(this).getAccount();
        loadingDialog = new ProgressDialog(this);
        readIntentData();
        findViews();
        setClickListeners();
        requestRecord();

        String picurl = data.optString("picture");
        String strActivityName = data.optString("activity_name");
        String strSdate = data.optString("sdate");
        String strEdate = data.optString("edate");
        String strAwdBid = data.optString("awd_bid");
        String strAwdDegree = data.optString("awd_degree");
        String strAwdPrize = data.optString("awd_prize");
        boolean isManage = data.optBoolean("is_manage");
        boolean isGiver = data.optBoolean("is_giver");
        boolean isPermit = data.optBoolean("is_permit");

        // 是否開放刪除功能
        updateTopFragment(isManage);

        // Both dates are passed with the pattern yyyy-MM-dd for display. The raw strEdate is still
        // used below for the give-point date check.
        String sdate = DateTools.formatPattern(strSdate, true, "yyyy-MM-dd");
        String edate = DateTools.formatPattern(strEdate, true, "yyyy-MM-dd");

        if (!StringUtil.isBlank(picurl)) {
            // The image path from the payload is appended to the server base URL to form the full
            // address; blank paths skip loading and leave the layout's own image.
            String picFullURL = schoolApp.getTargetUrlBase().concat(picurl);
            Glide.with(this).load(picFullURL)
                    .error(R.drawable.icon_picture).into(picture);
        }

        titleView.setText(strActivityName);
        dateView.setText(String.format("%s至%s", sdate, edate));
        // Each award badge is shown only when its flag is exactly the string "1". A missing key
        // gives "", which hides the badge.
        if (strAwdDegree.equals("1"))
            degreeView.setVisibility(View.VISIBLE);
        else
            degreeView.setVisibility(View.GONE);
        if (strAwdPrize.equals("1"))
            prizeView.setVisibility(View.VISIBLE);
        else
            prizeView.setVisibility(View.GONE);
        if (strAwdBid.equals("1"))
            bidView.setVisibility(View.VISIBLE);
        else
            bidView.setVisibility(View.GONE);

        if (isPermit)
            myPointLayout.setVisibility(View.VISIBLE);
        else
            myPointLayout.setVisibility(View.GONE);

        // The && stops early, so the date is parsed only for givers. The first eight characters of
        // edate must be digits and must be greater than the eight-character current stamp. For
        // example, an end stamp starting 20991231 is compared as the number 20991231 against
        // today's eight-digit number, and giving stays open only while the end is later.
        if (isGiver && Long.parseLong(strEdate.substring(0, 8)) > Long
                .parseLong(DateTools.currentTimestamp(8)))
            givePointLayout.setVisibility(View.VISIBLE);
        else
            givePointLayout.setVisibility(View.GONE);

        // The adapter reads the shared IpointHelper.menuItems list right after buildMenu has run
        // with this account and these role flags. The tiles therefore depend on that call coming
        // first.
        IpointHelper.buildMenu(account, isPermit, isGiver, isManage);
        functionAdapter = new FunctionAdapter(this, IpointHelper.menuItems);
        functionList.setLayoutManager(new GridLayoutManager(this, 4));
        functionList.setAdapter(functionAdapter);
    }

    /**
     * Bound to the positive button of the dialog built in onConfirm. The dialog and button
     * arguments are not used.
     */
    private void confirmDelete(DialogInterface dialog, int id) {
        requestDeleteActivity();
    }

    private void findViews() {
        picture = findViewById(R.id.img_pic);
        titleView = findViewById(R.id.tv_title);
        moreButton = findViewById(R.id.img_more);
        dateView = findViewById(R.id.tv_open_date);
        degreeView = findViewById(R.id.tv_type_degree);
        prizeView = findViewById(R.id.tv_type_prize);
        bidView = findViewById(R.id.tv_type_bid);
        myPointLayout = findViewById(R.id.linear_my_point);
        pointView = findViewById(R.id.tv_point);
        givePointLayout = findViewById(R.id.linear_give_point);
        functionList = findViewById(R.id.recyclerView);
    }

    /**
     * One listener is shared by the three views. It only starts a screen for the give-point
     * layout, and it passes along the full payload.
     */
    private void setClickListeners() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Taps are ignored while a request's loading dialog is on screen.
                if (loadingDialog.isShowing())
                    return;

                if (view.getId() == R.id.linear_give_point) {
                    Intent intent = new Intent();
                    intent.putExtra("data", data.toString());
                    intent.setClass(IpointMainActivity.this,
                            IpointGive1Activity.class);
                    startActivity(intent);
                }

            }
        };

        moreButton.setOnClickListener(clickListener);
        myPointLayout.setOnClickListener(clickListener);
        givePointLayout.setOnClickListener(clickListener);
    }

    /**
     * When the container already holds a fragment it is replaced; otherwise one is added.
     * commitAllowingStateLoss lets the commit go through even if the activity state has already
     * been saved.
     */
    private void updateTopFragment(boolean isDelete) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment topFragment = fragmentManager
                .findFragmentById(R.id.modeltopLayout);

        ToolbarFragment toolbarFragment;
        if (isDelete)
            toolbarFragment = ToolbarFragment.newCustomInstance("IPoint", 0, R.drawable.icon_trashcan_white3);
        else
            toolbarFragment = ToolbarFragment.newInstance("IPoint", 4);

        if (topFragment == null) {
            ft.add(R.id.modeltopLayout, toolbarFragment);
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout,
                    toolbarFragment);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Asks for the viewer's record in this activity, with get_valid_point set to "1". The reply's
     * extra carries valid_point, which onSuccess reads.
     */
    private void requestRecord() {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();

        try {
            JSONObject inputJSON = new JSONObject();
            inputJSON.put("method", "getRecord");
            inputJSON.put("activity_uuid", data.optString("uuid"));
            // Uses the idno of IpointHelper.currentUser when it has one. Otherwise it falls back
            // to the logged-in account's identity.
            inputJSON.put("permit_idno",
                    IpointHelper.currentUser.optString("idno", account.getIdentity()));
            inputJSON.put("get_valid_point", "1");

            new IpointApi(this).selectRecord("getRecord", SchoolApp.getInstance()
                    .getTargetUrlBase(), inputJSON, account.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the activity's uuid with status "0" under updateActivity. When the call succeeds,
     * onSuccess closes this screen.
     */
    private void requestDeleteActivity() {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();

        try {
            JSONObject inputJSON = new JSONObject();
            inputJSON.put("method", "updateActivity");
            inputJSON.put("uuid", data.optString("uuid"));
            inputJSON.put("status", "0");

            new IpointApi(this).updateIpoint("updateActivity", schoolApp.getTargetUrlBase(),
                    inputJSON, account.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCancel() {
        // Also called after a successful delete, so both paths end by finishing the activity.
        finish();
    }

    @Override
    public void onConfirm() {
        // Asks the user to confirm deleting the activity. Only the positive button goes on to the
        // request; cancel just closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.notice)
                .setMessage("確定刪除此活動？")
                .setCancelable(true)
                .setPositiveButton(R.string.confirm,
                        (dialog, id) -> confirmDelete(dialog, id))
                .setNegativeButton(R.string.cancel, null).show();
    }

    @Override
    public void onReset2() {

    }

    @Override
    public void onSuccess(JSONArray result, String method, JSONObject extra) {
        AppLog.log(simpleClassName, "ApiName = " + method + " para = " + result
                + " extra = " + extra);

        loadingDialog.dismiss();

        // The case labels match the method names passed to IpointApi in requestRecord and
        // requestDeleteActivity. Any other name only dismisses the dialog.
        switch (method) {
            case "getRecord":
                //取有效點數
                validPoint = extra.optInt("valid_point");
                pointView.setText(String.valueOf(validPoint));
                break;
            case "updateActivity":
                onCancel();
                break;
        }
    }

    @Override
    public void onFailure(JSONObject error, String method) {
        loadingDialog.dismiss();

        try {
            String message;
            if (error.has("message"))
                message = error.getString("message");
            else
                message = getString(R.string.unkoown_error);

            // Drops everything up to and including the first colon. For example, "E12: Not found"
            // shows " Not found". When there is no colon, indexOf returns -1, so substring starts
            // at 0 and the whole message is kept.
            String errMsg = message.substring(message.indexOf(":") + 1);

            new AlertDialog.Builder(this).setTitle(R.string.error)
                    .setMessage(errMsg)
                    .setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 101 is the request code used by the setting tile. When the setup screen returns
        // RESULT_OK, this screen closes too.
        if (requestCode == 101 && resultCode == RESULT_OK) {
            finish();
        }
    }

    /**
     * Binds each menu entry's icon resource id, name, count flag and function key to one tile. It
     * keeps the list it was given by reference and does not copy it.
     */
    public class FunctionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private List<JSONObject> functions;

        public FunctionAdapter(Context context, List<JSONObject> functions) {
            super();
            this.inflater = LayoutInflater.from(context);
            this.functions = functions;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_ipoint_function,
                    parent, false);
            return new FunctionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            try {
                // This local data shadows the activity field. For that reason the click handler
                // below reaches the payload through IpointMainActivity.this.data.
                JSONObject data = functions.get(position);
                FunctionViewHolder myHolder = (FunctionViewHolder) holder;

                int icon = data.optInt("icon");
                String name = data.optString("name");
                boolean isCount = data.optBoolean("count");
                String function = data.optString("function");

                myHolder.icon.setImageResource(icon);
                myHolder.nameView.setText(name);
                // In every branch the count view ends up GONE, so a count of 0 is set but never
                // displayed.
                if (isCount && function.equals("announce")) {
                    myHolder.countView.setVisibility(View.GONE);
                    myHolder.countView.setText(String.valueOf(0));
                } else if (isCount && function.equals("gift")) {
                    myHolder.countView.setVisibility(View.GONE);
                    myHolder.countView.setText(String.valueOf(0));
                } else {
                    myHolder.countView.setVisibility(View.GONE);
                }

                myHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.putExtra("data", IpointMainActivity.this.data.toString());
                        intent.putExtra("function", function);

                        // The function key chooses the target screen. Every tile gets the payload
                        // and its key, and gift also gets the points known at tap time.
                        switch (function) {
                            case "announce":
                                intent.setClass(IpointMainActivity.this, IpointAnnActivity.class);
                                break;
                            case "gift":
                                intent.putExtra("myPoint", validPoint);
                                intent.setClass(IpointMainActivity.this, IpointAwdActivity.class);
                                break;
                            case "reason":
                                intent.setClass(IpointMainActivity.this, IpointReasonActivity.class);
                                break;
                            case "search":
                                intent.setClass(IpointMainActivity.this, IpointSearchActivity.class);
                                break;
                            case "record":
                                intent.setClass(IpointMainActivity.this, IpointRecordActivity.class);
                                break;
                            case "pointMgt":
                                intent.setClass(IpointMainActivity.this, IpointPointMgtActivity.class);
                                break;
                            case "setting":
                                intent.setClass(IpointMainActivity.this, IpointNewActivity.class);
                                // Started for a result with code 101 so onActivityResult can
                                // react. The return skips the plain startActivity below.
                                startActivityForResult(intent, 101);
                                return;
                        }
                        startActivity(intent);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return functions.size();
        }

        /**
         * Looks up the tile's views once when the holder is created, so onBindViewHolder can fill
         * them directly. The container is the clickable area of the tile.
         */
        class FunctionViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout container;
            ImageView icon;
            AlleTextView nameView;
            AlleTextView countView;

            FunctionViewHolder(View itemView) {
                super(itemView);
                container = itemView.findViewById(R.id.layout);
                icon = itemView.findViewById(R.id.img_icon);
                nameView = itemView.findViewById(R.id.tv_name);
                countView = itemView.findViewById(R.id.tv_count);
            }

        }
    }
}
