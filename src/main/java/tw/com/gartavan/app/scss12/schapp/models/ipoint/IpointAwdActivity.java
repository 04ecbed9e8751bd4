/*
 * Lists the reward items of one points activity in up to three categories (degree goals, prize
 * exchange and bidding), lets managers create and edit items, and lets permitted users exchange
 * prizes or place bids. The activity JSON and the user's point balance arrive in the launching
 * intent; the activity's flags decide which category cards show and which types the create dialog
 * offers, through the static IpointHelper.extraItems list. Each server call shows the shared
 * loading dialog and passes this screen as the callback, and onSuccess dismisses that dialog and
 * dispatches on the api name. Successful item, exchange and bid writes call onResume, which
 * reloads the current category. Saving an item with a new picture takes two steps: the upload runs
 * first, and its reply triggers updateCommodity with the form values kept in fields. Two inner
 * adapters render the item rows and the bid records.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import app.base.NetworkStatusActivity;

import app.callback.ApiCallback;

import com.zhy.view.flowlayout.FlowLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.model.AccountData;

import app.api.UploadService;
import app.api.IpointApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import app.data.AccountRepository;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;

import app.util.DateTools;

import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;

public class IpointAwdActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
    /**
     * Simple class name used as the log tag, taken from the text after the last dot of the full
     * name, so a.b.IpointAwdActivity gives IpointAwdActivity.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private LinearLayout linear_activity;
    /**
     * Category cards. setupPage hides each card whose activity flag is not the string 1, and
     * selectAwdType colors the selected card.
     */
    private CardView card_awd_degree, card_awd_prize, card_awd_bid;
    private LinearLayout linear_new;
    private AlleTextView tv_verify, nodata;
    private RecyclerView recyclerView;
    private AwdAdapter awdAdapter;
    private BidAdapter bidAdapter;
    /**
     * Sections of the create/edit dialog. Each showNewAwdDialog binds them anew, and
     * updateTypeVisibility in the tag adapter switches them for the selected type.
     */
    private LinearLayout linear_edate, linear_count, linear_memo;
    /**
     * Activity record parsed from the intent's data extra. Its flags awd_degree, awd_prize,
     * awd_bid, is_manage and is_permit drive visibility and permissions throughout the screen and
     * both adapters.
     */
    private JSONObject activityData;
    /**
     * Form values of the item being created or edited. They are fields rather than locals because,
     * when a picture is uploaded, updateCommodity runs later from onSuccess and reads them then.
     * uuid is blank for a new item.
     */
    private String uuid, typeId, name, memo, endDate;
    private AlleTextView tv_count_title, tv_point_title;
    /**
     * awdType is the selected category (0 degree, 1 prize, 2 bid) and is requested again by every
     * onResume. myPoint is the user's balance from the intent, 0 if absent, and handleExchange
     * compares it with an item's points.
     */
    private int awdType, myPoint, exchangePoint, supplyQuantity;
    private files.FilePicker fileHelper;
    private RecyclerView bidRecyclerView;
    /**
     * Request codes matched in onActivityResult, one for gallery picks and one for camera shots;
     * no other request code is handled there.
     */
    protected static final int REQUEST_FILE = 9973;
    protected static final int REQUEST_PHOTO = 9981;
    private ProgressDialog loadingDialog;
    private SchoolApp schoolApp;
    private ImageTools imagePicker;
    /**
     * Target file of the last camera capture, read back when the REQUEST_PHOTO result arrives.
     */
    private File photoFile = null;
    private AccountData accountData;
    /**
     * Local path of a picture chosen while the current dialog is open. When it is non-blank,
     * confirm uploads it before saving the item.
     */
    private String picturePath;
    /**
     * Preview view of the most recently opened create/edit dialog; onActivityResult shows the
     * chosen picture in it.
     */
    private ImageView picImage;
    /**
     * Inflater used by the type tag adapter to build each tag view.
     */
    private LayoutInflater inflater;

    /**
     * Registration with SchoolApp comes before setupPage. The first list request is left to
     * onResume, which runs after onCreate in the activity lifecycle.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_awd);
        SchoolApp.getInstance().registerActivity(this);
        setupPage();
    }

    /**
     * Reloads the list of the current category each time the screen comes back, for example after
     * the review screen closes. The success branches of onSuccess also call this method directly
     * to refresh after a write.
     */
    @Override
    protected void onResume() {
        super.onResume();
        selectAwdType(awdType);
    }

    /**
     * Order matters: readIntent must fill activityData before the flag checks below, and bindViews
     * must run before the listeners, the toolbar or any card is touched. The category cards start
     * hidden and are shown only for flags equal to the string 1.
     */
    private void setupPage() {
        schoolApp = SchoolApp.getInstance();
        AccountRepository accountRepo = AccountRepository.getInstance(this);
        accountData = accountRepo.getAccount();
        loadingDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);
        fileHelper = new files.FilePicker(this);
        imagePicker = new ImageTools(this);

        readIntent();
        bindViews();
        bindClickListeners();
        setupToolbar();

        IpointHelper.addShareView(this, linear_activity, "gift", activityData.optString("activity_name"));

        awdAdapter = new AwdAdapter(this, new ArrayList<>());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(awdAdapter);

        try {
            // extraItems is a static list on IpointHelper. It is rebuilt here so it holds only
            // this activity's enabled categories, always in the order 01, 02, 03. showNewAwdDialog
            // takes its first entry as the default type, and the create button refuses to open the
            // dialog when the list is empty.
            IpointHelper.extraItems = new ArrayList<>();
            card_awd_degree.setVisibility(View.GONE);
            card_awd_prize.setVisibility(View.GONE);
            card_awd_bid.setVisibility(View.GONE);
            if (activityData.optString("awd_degree").equals("1")) {
                card_awd_degree.setVisibility(View.VISIBLE);
                JSONObject item = new JSONObject();
                item.put("id", "01");
                item.put("name", "學位設定");
                IpointHelper.extraItems.add(item);
            }
            if (activityData.optString("awd_prize").equals("1")) {
                card_awd_prize.setVisibility(View.VISIBLE);
                JSONObject item = new JSONObject();
                item.put("id", "02");
                item.put("name", "獎品兌換");
                IpointHelper.extraItems.add(item);
            }
            if (activityData.optString("awd_bid").equals("1")) {
                card_awd_bid.setVisibility(View.VISIBLE);
                JSONObject item = new JSONObject();
                item.put("id", "03");
                item.put("name", "獎品競標");
                IpointHelper.extraItems.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // INVISIBLE rather than GONE keeps the create button's space in the layout for
        // non-managers.
        if (activityData.optBoolean("is_manage")) {
            linear_new.setVisibility(View.VISIBLE);
        } else {
            linear_new.setVisibility(View.INVISIBLE);
        }

        // Chooses the first enabled category as the start tab. If no flag is 1, awdType keeps its
        // default 0, and onResume still requests the degree list.
        if (activityData.optString("awd_degree").equals("1")) {
            awdType = 0;
        } else if (activityData.optString("awd_prize").equals("1")) {
            awdType = 1;
        } else if (activityData.optString("awd_bid").equals("1")) {
            awdType = 2;
        }
    }

    /**
     * Every reply first dismisses the shared loading dialog and then dispatches on apiName, the
     * method name that the request passed. Write replies carry a value field in their first
     * element: a value above 0 counts as success, otherwise extra's msg or a default text is
     * shown. When two requests are in flight, such as the prize list and the exchange records, the
     * first reply already dismisses the dialog.
     */
    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra) throws JSONException {
        AppLog.log(tag, "ApiName = " + apiName + " para = " + para + " extra = " + extra);
        loadingDialog.dismiss();
        switch (apiName) {
            case "updateCommodity": {
                // A write reply must hold at least one object here, because optJSONObject(0)
                // returns null on an empty array.
                int value = para.optJSONObject(0).optInt("value");
                if (value > 0) {
                    Toast.makeText(this, "操作成功", Toast.LENGTH_SHORT).show();
                    // Calling onResume reloads the current category, so the saved item appears in
                    // the list at once.
                    onResume();
                } else {
                    String message = extra.optString("msg", "操作失敗");
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case "endBid": {
                // A finished bid only gets a toast or an alert here; the list is not requested
                // again in this branch.
                int value = para.optJSONObject(0).optInt("value");
                if (value > 0) {
                    Toast.makeText(this, "結標完成", Toast.LENGTH_SHORT).show();
                } else {
                    String message = extra.optString("msg", "結標失敗");
                    showAlert(getString(R.string.notice), message);
                }
                break;
            }
            case "updateExchangeRecord": {
                int value = para.optJSONObject(0).optInt("value");
                if (value > 0) {
                    Toast.makeText(this, "操作成功", Toast.LENGTH_SHORT).show();
                    onResume();
                } else {
                    String message = extra.optString("msg", "操作失敗");
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case "getDegree":
            case "getBidList":
            case "getPrizeList": {
                // An empty reply clears the adapter. The nodata view that selectAwdType just made
                // visible also stays shown.
                if (para.length() > 0) {
                    List<JSONObject> awdData = new ArrayList<>();
                    // Each row is tagged with the api name under method, so that AwdAdapter can
                    // choose the matching binder. The reply objects themselves receive the tag.
                    for (int i = 0; i < para.length(); i++) {
                        JSONObject item = para.optJSONObject(i);
                        item.put("method", apiName);
                        awdData.add(item);
                    }
                    awdAdapter.setData(awdData);
                    nodata.setVisibility(View.GONE);
                } else {
                    awdAdapter.setData(new ArrayList<>());
                }
                break;
            }
            case "getExchRecordList": {
                // Only a non-empty reply shows the review link with its count: three records give
                // 共3筆申請待審核 >. selectAwdType hid the link before the request, so an empty reply
                // leaves it hidden.
                if (para.length() > 0) {
                    tv_verify.setVisibility(View.VISIBLE);
                    String verifyText = String.format("共%s筆申請待審核 >", para.length());
                    tv_verify.setText(verifyText);
                }
                break;
            }
            case "getBidRecordList": {
                // Fills the dialog opened by showBidRecordDialog, which creates bidAdapter before
                // it sends this request.
                bidAdapter.setData(para);
                break;
            }
            case "newBid": {
                int value = para.optJSONObject(0).optInt("value");
                if (value > 0) {
                    Toast.makeText(this, "操作成功", Toast.LENGTH_SHORT).show();
                    onResume();
                } else {
                    String message = extra.optString("msg", "操作失敗");
                    showAlert(getString(R.string.notice), message);
                }
                break;
            }
            default:
                // Upload replies land here: apiName equals uploadData or starts with uploadData
                // and an underscore. Only the first file of the first result is used, and its
                // server path becomes the picture that updateCommodity saves together with the
                // form values held in the fields.
                if (apiName.split("_")[0].equals("uploadData")) {
                    if (para.length() > 0) {
                        JSONObject obj = para.getJSONObject(0);
                        if (!obj.isNull("file_list")) {
                            JSONArray fileArray = obj.getJSONArray("file_list");
                            if (fileArray.length() > 0) {
                                JSONObject fileObj = fileArray.getJSONObject(0);
                                if (!fileObj.isNull("filefullpath")) {
                                    String fullPath = fileObj.getString("filefullpath");
                                    // The server path must contain "/central". Everything before
                                    // it is dropped, and the kept part is later joined to
                                    // the server base URL when the picture is displayed.
                                    String relativePath = fullPath.substring(fullPath.indexOf("/central"));
                                    updateCommodity(relativePath);
                                }
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * A missing or blank data extra gives an empty JSONObject, so every flag reads as false or
     * empty. myPoint defaults to 0.
     */
    private void readIntent() {
        Intent intent = getIntent();
        String data = intent.getStringExtra("data");
        myPoint = intent.getIntExtra("myPoint", 0);
        try {
            if (StringUtil.isBlank(data)) {
                activityData = new JSONObject();
            } else {
                activityData = new JSONObject(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void bindViews() {
        linear_activity = findViewById(R.id.linear_activity);
        card_awd_degree = findViewById(R.id.card_awd_degree);
        card_awd_prize = findViewById(R.id.card_awd_prize);
        card_awd_bid = findViewById(R.id.card_awd_bid);
        linear_new = findViewById(R.id.linear_new);
        tv_verify = findViewById(R.id.tv_verify);
        nodata = findViewById(R.id.nodata);
        recyclerView = findViewById(R.id.recyclerView);
    }

    /**
     * One listener serves all five views. Taps are ignored while the loading dialog is showing, so
     * a category change or a dialog cannot start on top of a pending request.
     */
    private void bindClickListeners() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loadingDialog.isShowing()) {
                    return;
                }
                switch (v.getId()) {
                    case R.id.card_awd_degree:
                        selectAwdType(0);
                        break;
                    case R.id.card_awd_prize:
                        selectAwdType(1);
                        break;
                    case R.id.card_awd_bid:
                        selectAwdType(2);
                        break;
                    case R.id.linear_new:
                        // An empty extraItems means no category is enabled, so no type could be
                        // chosen for a new item.
                        if (IpointHelper.extraItems.size() > 0) {
                            showNewAwdDialog(null);
                        } else {
                            Toast.makeText(IpointAwdActivity.this, "沒有可以新增的獎勵類別", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.tv_verify:
                        // The review screen receives the same activity JSON. Returning from it
                        // triggers onResume, which reloads the list and the pending count.
                        Intent intent = new Intent(IpointAwdActivity.this, IpointAwdPrizeVerifyActivity.class);
                        intent.putExtra("data", activityData.toString());
                        startActivity(intent);
                        break;
                }
            }
        };
        linear_new.setOnClickListener(clickListener);
        card_awd_degree.setOnClickListener(clickListener);
        card_awd_prize.setOnClickListener(clickListener);
        card_awd_bid.setOnClickListener(clickListener);
        tv_verify.setOnClickListener(clickListener);
    }

    /**
     * A fresh ToolbarFragment is created in both cases. add is used when the container is empty
     * and replace when it already holds one, so toolbars do not stack when this runs again.
     * commitAllowingStateLoss lets the commit go through even after the activity state has been
     * saved.
     */
    private void setupToolbar() {
        Fragment fragment;
        String title = "IPoint-獎品兌換";
        int position = 4;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            fragment = ToolbarFragment.newInstance(title, position);
            ft.add(R.id.modeltopLayout, fragment);
            ft.commitAllowingStateLoss();
        } else {
            fragment = ToolbarFragment.newInstance(title, position);
            ft.replace(R.id.modeltopLayout, fragment);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Resets the screen before requesting: nodata is shown and the review link hidden until
     * replies arrive, and every card gets the unselected color. Then the chosen card is colored
     * and its list requested. The prize view also requests pending exchange records for managers.
     * A position outside 0 to 2 sends no request.
     */
    private void selectAwdType(int position) {
        awdType = position;
        nodata.setVisibility(View.VISIBLE);
        tv_verify.setVisibility(View.GONE);
        card_awd_degree.setCardBackgroundColor(Color.parseColor("#a7b8c1"));
        card_awd_prize.setCardBackgroundColor(Color.parseColor("#a7b8c1"));
        card_awd_bid.setCardBackgroundColor(Color.parseColor("#a7b8c1"));
        switch (position) {
            case 0:
                requestList("getDegree");
                card_awd_degree.setCardBackgroundColor(Color.parseColor("#e82a4c"));
                break;
            case 1:
                requestList("getPrizeList");
                card_awd_prize.setCardBackgroundColor(Color.parseColor("#e82a4c"));
                if (activityData.optBoolean("is_manage")) {
                    loadExchangeRecords();
                }
                break;
            case 2:
                requestList("getBidList");
                card_awd_bid.setCardBackgroundColor(Color.parseColor("#e82a4c"));
                break;
        }
    }

    /**
     * Serves both create, when awdData is null, and edit, when awdData is a list row. Creation
     * starts from the first enabled type with count and points at 1. Editing hides the type
     * selector, so the type stays as stored, and preloads the row's values and existing picture.
     * The picture's relative path is joined to the server base URL.
     */
    private void showNewAwdDialog(JSONObject awdData) {
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_ipoint_new_awd, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(v);
        AlertDialog dialog = builder.create();

        LinearLayout linear_type = v.findViewById(R.id.linear_type);
        TagFlowLayout tagflow_type = v.findViewById(R.id.tagflow_type);
        EditText edit_name = v.findViewById(R.id.edit_name);
        picImage = v.findViewById(R.id.img_pic);
        CardView card_pic_select = v.findViewById(R.id.card_pic_select);
        ImageView img_count_less = v.findViewById(R.id.img_count_less);
        EditText edit_count = v.findViewById(R.id.edit_count);
        ImageView img_count_plus = v.findViewById(R.id.img_count_plus);
        ImageView img_point_less = v.findViewById(R.id.img_point_less);
        EditText edit_point = v.findViewById(R.id.edit_point);
        ImageView img_point_plus = v.findViewById(R.id.img_point_plus);
        // The section views are stored in activity fields so that updateTypeVisibility in the tag
        // adapter can reach them.
        linear_edate = v.findViewById(R.id.linear_edate);
        AlleTextView tv_edate = v.findViewById(R.id.tv_edate);
        AlleTextView tv_cancel2 = v.findViewById(R.id.cancelText);
        AlleTextView tv_confirm2 = v.findViewById(R.id.confirmText);

        linear_count = v.findViewById(R.id.linear_count);
        tv_point_title = v.findViewById(R.id.tv_point_title);
        tv_count_title = v.findViewById(R.id.tv_count_title);
        linear_memo = v.findViewById(R.id.linear_memo);
        EditText edit_memo = v.findViewById(R.id.edit_memo);

        // a picture chosen for an earlier item must not be uploaded again
        picturePath = null;

        // picUrl is kept so that confirm can save the existing picture again when no new one is
        // chosen. A new item gets an empty string.
        String picUrl = awdData == null ? "" : awdData.optString("picture");

        if (awdData == null) {
            uuid = "";
            // The default type is the first enabled category in the fixed order of extraItems.
            typeId = IpointHelper.extraItems.get(0).optString("id");
            name = "";
            memo = "";
            exchangePoint = 0;
            supplyQuantity = 0;
            endDate = "";
            edit_count.setText("1");
            edit_point.setText("1");
        } else {
            linear_type.setVisibility(View.GONE);
            tagflow_type.setVisibility(View.GONE);
            uuid = awdData.optString("uuid");
            typeId = awdData.optString("type_id");
            name = awdData.optString("name");
            memo = awdData.optString("memo");
            exchangePoint = awdData.optInt("exchange_point");
            supplyQuantity = awdData.optInt("supply_quantity");
            endDate = awdData.optString("edate");

            edit_name.setText(name);
            edit_memo.setText(memo);
            edit_point.setText(String.valueOf(exchangePoint));
            edit_count.setText(String.valueOf(supplyQuantity));
            tv_edate.setText(DateTools.formatPattern(endDate, true, "yyyy/MM/dd HH:mm"));

            if (!StringUtil.isBlank(picUrl)) {
                picImage.setVisibility(View.VISIBLE);
                Glide.with(this)
                        .load(schoolApp.getTargetUrlBase().concat(picUrl))
                        .error(R.drawable.icon_picture)
                        .into(picImage);
            }
        }
        // The adapter is set even in edit mode, where the selector is hidden, because
        // updateTypeVisibility is reached only from getView of the tag whose id matches typeId.
        // That call is what shows the right sections for the type.
        tagflow_type.setAdapter(createTypeFlowAdapter(IpointHelper.extraItems, "awd_type"));

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.card_pic_select:
                        showPicSourceDialog();
                        break;
                    case R.id.img_count_less:
                        // The minus buttons stop at 1, but typed text can still be 0 or
                        // non-numeric. readInt turns such text into 0, which confirm then rejects.
                        int minuss = readInt(edit_count);
                        if (minuss > 1) {
                            edit_count.setText(String.valueOf(minuss - 1));
                        }
                        break;
                    case R.id.img_count_plus:
                        int pluss = readInt(edit_count);
                        edit_count.setText(String.valueOf(pluss + 1));
                        break;
                    case R.id.img_point_less:
                        int minus = readInt(edit_point);
                        if (minus > 1) {
                            edit_point.setText(String.valueOf(minus - 1));
                        }
                        break;
                    case R.id.img_point_plus:
                        int plus = readInt(edit_point);
                        edit_point.setText(String.valueOf(plus + 1));
                        break;
                    case R.id.tv_edate:
                        String end = DateTools.currentTimestamp(8);
                        DateTools.showDatePicker(IpointAwdActivity.this, tv_edate, "yyyy/MM/dd HH:mm", end, true, "1800");
                        break;
                    case R.id.cancelText:
                        dialog.dismiss();
                        break;
                    case R.id.confirmText:
                        // Confirm reads the form into the shared fields, validates it for the type
                        // and then saves. The deadline text loses its slashes, colons and spaces,
                        // so the picker text becomes a run of digits only.
                        name = edit_name.getText().toString();
                        memo = edit_memo.getText().toString();
                        exchangePoint = readInt(edit_point);
                        supplyQuantity = readInt(edit_count);
                        endDate = tv_edate.getText().toString()
                                .replaceAll("/", "")
                                .replaceAll(":", "")
                                .replaceAll(" ", "");
                        if (typeId.equals("01")) {  //學位設定非屬於兌換類型
                            supplyQuantity = 0;
                        }
                        // Checks run in order and stop at the first failure; the dialog stays open
                        // so the entry can be corrected. Degree items need a slogan but no count
                        // or deadline, while the other types need a count and a deadline.
                        if (StringUtil.isBlank(name)) {
                            showAlert(getString(R.string.notice), "請輸入獎勵名稱");
                            return;
                        }
                        if (StringUtil.isBlank(memo) && typeId.equals("01")) {
                            showAlert(getString(R.string.notice), "請輸入學位標語");
                            return;
                        }
                        // Zero also covers empty or non-numeric text, because readInt returns 0
                        // for those.
                        if (exchangePoint == 0) {
                            showAlert(getString(R.string.notice), "目標點數不得為0");
                            return;
                        }
                        if (supplyQuantity == 0 && !typeId.equals("01")) {
                            showAlert(getString(R.string.notice), "兌換數量不得為0");
                            return;
                        }
                        if (StringUtil.isBlank(endDate) && !typeId.equals("01")) {
                            showAlert(getString(R.string.notice), "請選擇截止日期");
                            return;
                        }
                        if (!StringUtil.isBlank(endDate)) {
                            // The first three digits are read as a year number and 1911 is added
                            // to them; the remaining digits are kept. Digits 100MMddHHmm therefore
                            // become 2011MMddHHmm. The text must start with three digits, or
                            // parseInt throws.
                            int y1 = Integer.parseInt(endDate.substring(0, 3));
                            endDate = String.format("%s%s", y1 + 1911, endDate.substring(3));
                        }
                        // Without a new picture the item is saved at once with picUrl. With one,
                        // the upload runs first and its reply in onSuccess calls updateCommodity.
                        // In both cases the dialog is dismissed right away.
                        if (StringUtil.isBlank(picturePath)) {
                            updateCommodity(picUrl);
                        } else {
                            uploadFile(picturePath, 0);
                        }
                        dialog.dismiss();
                        break;
                }
            }
        };

        card_pic_select.setOnClickListener(listener);
        img_count_less.setOnClickListener(listener);
        img_count_plus.setOnClickListener(listener);
        img_point_less.setOnClickListener(listener);
        img_point_plus.setOnClickListener(listener);
        tv_edate.setOnClickListener(listener);
        tv_cancel2.setOnClickListener(listener);
        tv_confirm2.setOnClickListener(listener);

        dialog.show();
    }


    /**
     * Returns 0 instead of throwing for empty, non-numeric or out-of-int-range text; for example,
     * 12a gives 0.
     */
    private int readInt(EditText edit) {
        try {
            return Integer.parseInt(edit.getText().toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * A bid must be strictly higher than the current highest bid: with highest 50, an entry of 50
     * is refused and 51 is sent. Non-numeric input throws inside the try and is only logged, which
     * leaves the dialog open.
     */
    private void showBidDialog(JSONObject awdData) {
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_ipoint_new_bid, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(v);
        AlertDialog dialog = builder.create();

        EditText edit_point = v.findViewById(R.id.edit_point);
        AlleTextView tv_highest = v.findViewById(R.id.tv_highest);
        CardView cardview_cancel = v.findViewById(R.id.cardview_cancel);
        CardView cardview_confirm = v.findViewById(R.id.cardview_confirm);

        String activityUuid = awdData.optString("activity_uuid");
        String commodityUuid = awdData.optString("commodity_uuid");
        int highest = awdData.optInt("highest_bid_point");

        cardview_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        cardview_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String str = edit_point.getText().toString();
                try {
                    int input = Integer.parseInt(str);
                    if (input <= highest) {
                        showAlert(getString(R.string.notice), String.format("競標點數不可低於%s", highest));
                        return;
                    }
                    placeBid(awdData, input);
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        dialog.show();
    }

    /**
     * Each time it opens, it builds a new BidAdapter and stores it in the field before the
     * request, so the getBidRecordList reply fills this dialog's list. The end-bid button sends
     * its request and closes the dialog without waiting for the result.
     */
    private void showBidRecordDialog(JSONObject awdData) {
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_ipoint_bid, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(v);
        AlertDialog dialog = builder.create();

        bidRecyclerView = v.findViewById(R.id.recyclerView);
        CardView cardview_close = v.findViewById(R.id.cardview_close);
        CardView cardview_end_bid = v.findViewById(R.id.cardview_end_bid);

        bidAdapter = new BidAdapter(this, new JSONArray());
        bidRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        bidRecyclerView.setAdapter(bidAdapter);
        loadBidRecords(awdData);

        cardview_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        cardview_end_bid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endBid(awdData);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Checks run in order: stock and balance first, then the deadline, and only then the action.
     * edate must hold at least 12 characters. Its first 12 are compared as a number with the
     * 12-digit current timestamp, so a value smaller than now by any amount counts as expired.
     */
    private void handleExchange(JSONObject awdData, String method) {
        String name = awdData.optString("name");
        int supplyQuantity = awdData.optInt("supply_quantity");
        int point = awdData.optInt("exchange_point");
        String edate = awdData.optString("edate");
        if (supplyQuantity <= 0 || myPoint < point) {
            Toast.makeText(this, String.format("您的剩餘點數不足，或者%s剩餘數量為0", name), Toast.LENGTH_SHORT).show();
        } else if (Long.parseLong(edate.substring(0, 12)) < Long.parseLong(DateTools.currentTimestamp(12))) {
            if (method.equals("prize")) {
                Toast.makeText(this, "超過此商品的兌換期限", Toast.LENGTH_SHORT).show();
            } else if (method.equals("bid")) {
                Toast.makeText(this, "超過此商品的截止時間", Toast.LENGTH_SHORT).show();
            }
        } else {
            // A prize exchange asks for confirmation before updateExchangeRecord runs; a bid opens
            // the dialog for the bid amount instead.
            if (method.equals("prize")) {
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.notice))
                        .setMessage(String.format("確定申請兌換%s嗎？", name))
                        .setCancelable(true)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                updateExchangeRecord(awdData);
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            } else if (method.equals("bid")) {
                showBidDialog(awdData);
            }
        }
    }

    /**
     * For the camera, the returned file is kept in photoFile for onActivityResult. The gallery
     * option accepts any image type. Choosing an option closes the list first.
     */
    private void showPicSourceDialog() {
        new AlertDialog.Builder(this)
                .setTitle("請選擇照片來源")
                .setSingleChoiceItems(new String[]{"相機", "圖片庫"}, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        switch (which) {
                            case 0:
                                photoFile = imagePicker.captureImage();
                                break;
                            case 1:
                                fileHelper.pickFile("image/*");
                                break;
                        }
                    }
                })
                .setNeutralButton("取消", null)
                .show();
    }

    /**
     * Builds the type tags for the create dialog. The tag whose id equals typeId is drawn as
     * selected and also sets which sections of the dialog are shown.
     */
    private TagAdapter<JSONObject> createTypeFlowAdapter(List<JSONObject> allData, String method) {
        return new TagAdapter<JSONObject>(allData) {
            @Override
            public View getView(FlowLayout parent, int position, JSONObject s) {
                View view = inflater.inflate(R.layout.item_type1, parent, false);
                LinearLayout layout = view.findViewById(R.id.layout);
                ImageView img = view.findViewById(R.id.img);
                AlleTextView tv = view.findViewById(R.id.text);
                String id = s.optString("id");
                String name = s.optString("name");
                tv.setText(name);
                if (typeId.equals(id)) {
                    tv.setTextColor(Color.parseColor("#ffffff"));
                    layout.setBackgroundResource(R.drawable.pub_btn_green_stroke);
                    img.setVisibility(View.VISIBLE);
                    updateTypeVisibility(typeId);
                } else {
                    tv.setTextColor(Color.parseColor("#a8a8a8"));
                    layout.setBackgroundResource(R.drawable.pub_btn_grey_stroke4);
                    img.setVisibility(View.GONE);
                }
                return view;
            }

            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);
                // typeId is updated before notifyDataChanged() runs, so the re-rendered tags
                // compare against the new selection.
                typeId = allData.get(position).optString("id");
                notifyDataChanged();
            }

            // Sets labels and sections for each type. Degree hides the count, keeping its space,
            // and the deadline, and shows the slogan. Prize and bid show the count and the
            // deadline, each with its own titles. Unknown ids leave the views unchanged.
            private void updateTypeVisibility(String typeId) {
                switch (typeId) {
                    case "01":  //學位設定
                        tv_point_title.setText("目標點數");
                        linear_count.setVisibility(View.INVISIBLE);
                        linear_edate.setVisibility(View.GONE);
                        linear_memo.setVisibility(View.VISIBLE);
                        break;
                    case "02":  //獎品兌換
                        tv_point_title.setText("兌換點數");
                        tv_count_title.setText("兌換數量");
                        linear_count.setVisibility(View.VISIBLE);
                        linear_edate.setVisibility(View.VISIBLE);
                        linear_memo.setVisibility(View.GONE);
                        break;
                    case "03":  //獎品競標
                        tv_point_title.setText("起標點數");
                        tv_count_title.setText("競標數量");
                        linear_count.setVisibility(View.VISIBLE);
                        linear_edate.setVisibility(View.VISIBLE);
                        linear_memo.setVisibility(View.GONE);
                        break;
                }
            }
        };
    }

    /**
     * Shared by the three list requests. The method name goes into the request body and is also
     * the api name that onSuccess switches on.
     */
    private void requestList(String method) {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("method", method);
            para.put("activity_uuid", activityData.optString("uuid"));
            IpointApi api = new IpointApi(this);
            api.selectExch(method, schoolApp.getTargetUrlBase(), para, accountData.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Manager-only request for this activity's pending exchange requests, whose count onSuccess
     * shows on the review link.
     */
    private void loadExchangeRecords() {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("method", "getExchRecordList");
            para.put("activity_uuid", activityData.optString("uuid"));
            IpointApi api = new IpointApi(this);
            api.selectExch("getExchRecordList", schoolApp.getTargetUrlBase(), para, accountData.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A bid always claims quantity 1. The identity comes from IpointHelper.currentUser. For the
     * par role the student id is the account's linked student, otherwise it is the user's own id.
     */
    private void placeBid(JSONObject awdData, int bidPoint) {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("method", "newBid");
            para.put("activity_uuid", awdData.optString("activity_uuid"));
            para.put("commodity_uuid", awdData.optString("commodity_uuid"));
            para.put("exchange_quantity", 1);
            para.put("bid_point", bidPoint);
            para.put("exchange_schno", accountData.getSchno());
            para.put("exchange_idno", IpointHelper.currentUser.optString("idno"));
            para.put("exchange_name", IpointHelper.currentUser.optString("name"));
            para.put("exchange_role", IpointHelper.currentUser.optString("role"));
            if (accountData.getRole().equals("par")) {
                para.put("exchange_stdid", accountData.getParStdid());
            } else {
                para.put("exchange_stdid", accountData.getUserid());
            }
            IpointApi api = new IpointApi(this);
            api.insertExch("newBid", schoolApp.getTargetUrlBase(), para, accountData.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the row's activity_uuid and commodity_uuid to fetch the bid records of that one item.
     */
    private void loadBidRecords(JSONObject awdData) {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("method", "getBidRecordList");
            para.put("activity_uuid", awdData.optString("activity_uuid"));
            para.put("commodity_uuid", awdData.optString("commodity_uuid"));
            IpointApi api = new IpointApi(this);
            api.selectExch("getBidRecordList", schoolApp.getTargetUrlBase(), para, accountData.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the bidding on one item. The result only produces a toast or an alert in onSuccess.
     */
    private void endBid(JSONObject awdData) {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("method", "endBid");
            para.put("activity_uuid", awdData.optString("activity_uuid"));
            para.put("commodity_uuid", awdData.optString("commodity_uuid"));
            IpointApi api = new IpointApi(this);
            api.updateExch("endBid", schoolApp.getTargetUrlBase(), para, accountData.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Files one exchange request of quantity 1 with status 0. The commodity id is the row's uuid,
     * while the activity id comes from activityData. Identity values fall back to the account's
     * own when currentUser lacks them, and type 03 items also send a bid_point of 0.
     */
    private void updateExchangeRecord(JSONObject awdData) {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {
            String type_id = awdData.optString("type_id");
            JSONObject para = new JSONObject();
            para.put("method", "updateExchangeRecord");
            para.put("activity_uuid", activityData.optString("uuid"));
            para.put("commodity_uuid", awdData.optString("uuid"));
            para.put("exchange_quantity", 1);
            para.put("commodity_type_id", type_id);
            para.put("status", "0");
            para.put("exchange_schno", accountData.getSchno());
            para.put("exchange_idno", IpointHelper.currentUser.optString("idno", accountData.getIdentity()));
            para.put("exchange_name", IpointHelper.currentUser.optString("name", accountData.getName()));
            para.put("exchange_role", IpointHelper.currentUser.optString("role", accountData.getRole()));
            if (type_id.equals("03")) {
                para.put("bid_point", 0);
            }
            IpointApi api = new IpointApi(this);
            api.updateExch("updateExchangeRecord", schoolApp.getTargetUrlBase(), para, accountData.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the form held in the fields. The deadline gets 00 appended, so 12 digits become 14,
     * and a blank deadline is sent as an empty string. The uuid key is sent only when editing, so
     * a new item is sent without one.
     */
    private void updateCommodity(String picture) {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("method", "updateCommodity");
            para.put("activity_uuid", activityData.optString("uuid"));
            para.put("type_id", typeId);
            para.put("picture", picture);
            para.put("name", name);
            para.put("memo", memo);
            para.put("exchange_point", exchangePoint);
            para.put("supply_quantity", supplyQuantity);
            para.put("edate", StringUtil.isBlank(endDate) ? "" : endDate + "00");
            if (!StringUtil.isBlank(uuid)) {
                para.put("uuid", uuid);
            }
            IpointApi api = new IpointApi(this);
            api.updateExch("updateCommodity", schoolApp.getTargetUrlBase(), para, accountData.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the picture upload, whose reply comes back to onSuccess under an uploadData name.
     * index is handed to the uploader unchanged. Without a network connection only a toast is
     * shown.
     */
    protected void uploadFile(String filePath, int index) {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {
            if (schoolApp.isNetworkAvailable(this)) {
                UploadService uploader = new UploadService(this);
                JSONObject data = new JSONObject();
                data.put("file", filePath);
                uploader.uploadDataWithIndex(schoolApp.getTargetUrlBase(), data, schoolApp.getAccessToken(), filePath, index);
            } else {
                Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows only the text after the first colon of the error message: E1: timeout becomes "
     * timeout" with its leading space. A message without a colon stays whole, because indexOf
     * returns -1 and substring(0) keeps everything.
     */
    @Override
    public void onFailure(JSONObject error, String method) {
        loadingDialog.dismiss();
        try {
            String message = error.has("message") ? error.getString("message") : getString(R.string.unkoown_error);
            int pos = message.indexOf(":");
            message = message.substring(pos + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The ActionListener cancel action closes this screen.
     */
    @Override
    public void onCancel() {
        this.finish();
    }

    @Override
    public void onReset2() {

    }

    @Override
    public void onConfirm() {

    }

    /**
     * Camera results need RESULT_OK and a captured file, and the orientation is fixed before the
     * path is stored and previewed. Gallery results are checked only for non-null data, and the
     * resolved path must exist on disk. Either path becomes picturePath, so the next confirm
     * uploads it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_PHOTO:
                if (resultCode == RESULT_OK) {
                    if (photoFile != null) {
                        AppLog.log(tag, SchoolApp.getInstance().getScreenWidth() + ", " + photoFile.getAbsolutePath());
                        imagePicker.fixOrientation(photoFile);
                        picturePath = photoFile.getAbsolutePath();
                        showPicture(photoFile.getAbsolutePath(), picImage);
                    } else {
                        showAlert("錯誤", "請重新嘗試");
                    }
                }
                break;
            case REQUEST_FILE:
                if (data != null) {
                    String filePath = files.FilePicker.getPath(this, data.getData());
                    File file = new File(filePath);
                    if (file.exists()) {
                        picturePath = filePath;
                        showPicture(filePath, picImage);
                    } else {
                        showAlert("錯誤", "找不到檔案");
                    }
                }
                break;
        }
    }

    /**
     * The view is made visible even when the file is missing; the picture is loaded only for a
     * file that exists.
     */
    private void showPicture(String path, ImageView imageView) {
        imageView.setVisibility(View.VISIBLE);
        // The preview's size limits come from a fifth of the app's screen width and
        // height.
        imageView.setMaxWidth(schoolApp.getScreenWidth() / 5);
        imageView.setMaxHeight(schoolApp.getScreenHeight() / 5);
        File file = new File(path);
        if (file.exists()) {
            Glide.with(this).load(file.getAbsolutePath()).into(imageView);
        }
    }

    /**
     * Notice that cannot be cancelled and has one confirm button, which just closes it.
     */
    private void showAlert(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /**
     * Rows of the selected category. setData swaps in the whole list and redraws it, and each
     * row's method tag, set in onSuccess, selects its binder.
     */
    public class AwdAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<JSONObject> data;
        private final LayoutInflater inflater;

        public AwdAdapter(Context context, List<JSONObject> items) {
            inflater = LayoutInflater.from(context);
            this.data = items;
        }

        public void setData(List<JSONObject> data) {
            this.data = data;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        /**
         * Managers see the edit button. On prize and bid rows permitted users see it too,
         * relabeled for exchange or bidding. Exceptions during binding are only logged.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject item = data.get(position);
            AwdViewHolder viewHolder = (AwdViewHolder) holder;
            try {
                if (activityData.optBoolean("is_manage")) {
                    viewHolder.editCard.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.editCard.setVisibility(View.GONE);
                }
                String method = item.optString("method");
                switch (method) {
                    case "getDegree":
                        bindDegreeItem(item, viewHolder);
                        break;
                    case "getPrizeList":
                        if (activityData.optBoolean("is_permit")) {
                            viewHolder.editCard.setVisibility(View.VISIBLE);
                            viewHolder.editText.setText("兌換");
                        }
                        bindPrizeItem(item, viewHolder);
                        break;
                    case "getBidList":
                        if (activityData.optBoolean("is_permit")) {
                            viewHolder.editCard.setVisibility(View.VISIBLE);
                            viewHolder.editText.setText("競標");
                        }
                        bindBidItem(item, viewHolder);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Highlights the numbers that follow their five-character labels. With memo Go and point
         * 30, the content is Go, a newline, then 累積點數：30點, so the label starts at index 3, a is 8,
         * and the span covers indexes 8 to 10, the digits 30. Only managers can open the editor
         * from this row.
         */
        private void bindDegreeItem(JSONObject item, AwdViewHolder holder) {
            String picture = item.optString("picture");
            String name = item.optString("name");
            String memo = item.optString("memo");
            String point = item.optString("exchange_point", "0");
            String achv = item.optString("count", "0");

            if (StringUtil.isBlank(picture)) {
                holder.picImage.setImageResource(R.drawable.icon_picture);
            } else {
                Glide.with(IpointAwdActivity.this)
                        .load(schoolApp.getTargetUrlBase().concat(picture))
                        .error(R.drawable.icon_picture)
                        .into(holder.picImage);
            }
            holder.titleText.setText(name);
            String content = String.format("%s\n累積點數：%s點\n達成人數：%s人", memo, point, achv);
            SpannableString spannableString = new SpannableString(content);
            int a = content.indexOf("累積點數：") + 5;
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#2699fb")), a, a + point.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            int b = content.indexOf("達成人數：") + 5;
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#2699fb")), b, b + achv.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            holder.contentText.setText(spannableString);
            holder.joinText.setText("");

            holder.editCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (activityData.optBoolean("is_manage")) {
                        showNewAwdDialog(item);
                    }
                }
            });

            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }

        /**
         * Shows the remaining count, the points needed and the deadline, with the count and points
         * highlighted.
         */
        private void bindPrizeItem(JSONObject item, AwdViewHolder holder) {
            String picture = item.optString("picture");
            String name = item.optString("name");
            String point = item.optString("exchange_point", "0");
            String supply = item.optString("supply_quantity", "0");
            String rest = item.optString("rest_quantity", "0");
            String date = item.optString("edate");
            if (StringUtil.isBlank(picture)) {
                holder.picImage.setImageResource(R.drawable.icon_picture);
            } else {
                Glide.with(IpointAwdActivity.this)
                        .load(schoolApp.getTargetUrlBase().concat(picture))
                        .error(R.drawable.icon_picture)
                        .into(holder.picImage);
            }
            holder.titleText.setText(name);
            String restText;
            // The value 9999999999999 is shown with a fixed label instead of a count. The
            // highlight length follows whichever text is used.
            if (rest.equals("9999999999999")) {
                restText = "無限";
            } else {
                restText = rest.concat("份");
            }
            String content = String.format("可兌換數量：%s\n需要點數：%s點\n兌換期限：%s", restText, point, DateTools.formatPattern(date, true, "yyyy-MM-dd HH:mm"));
            SpannableString spannableString = new SpannableString(content);
            // This label is six characters long, hence the +6; since the content starts with it, a
            // is 6.
            int a = content.indexOf("可兌換數量：") + 6;
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#2699fb")), a, a + restText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            int b = content.indexOf("需要點數：") + 5;
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#2699fb")), b, b + point.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            holder.contentText.setText(spannableString);
            holder.joinText.setText("");

            // Managers edit the item. Permitted non-managers exchange it unless the remaining
            // count text is exactly 0, and handleExchange then checks supply_quantity, the balance
            // and the deadline.
            holder.editCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (activityData.optBoolean("is_manage")) {
                        showNewAwdDialog(item);
                    } else if (activityData.optBoolean("is_permit")) {
                        if (rest.equals("0")) {
                            showAlert(getString(R.string.notice), "兌換數量餘0");
                        } else {
                            handleExchange(item, "prize");
                        }
                    }
                }
            });

            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }

        /**
         * Bid rows add a suffix to the name once status is 1 and show how many bids were made.
         * Tapping the row opens the bid records for any user. The button edits for managers and
         * otherwise starts the bid checks.
         */
        private void bindBidItem(JSONObject item, AwdViewHolder holder) {
            String picture = item.optString("picture");
            String name = item.optString("name");
            String point = item.optString("exchange_point", "0");
            String supply = item.optString("supply_quantity", "0");
            String date = item.optString("edate");
            String sum = item.optString("sum", "0");
            int join = item.optInt("bid_times");
            int highest = item.optInt("highest_bid_point");
            String status = item.optString("status");
            if (StringUtil.isBlank(picture)) {
                holder.picImage.setImageResource(R.drawable.icon_picture);
            } else {
                Glide.with(IpointAwdActivity.this)
                        .load(schoolApp.getTargetUrlBase().concat(picture))
                        .error(R.drawable.icon_picture)
                        .into(holder.picImage);
            }
            if (status.equals("1")) {
                name += "(已結標)";
            }
            holder.titleText.setText(name);
            // The same special value as in bindPrizeItem gets the fixed label; other counts get
            // the 份 suffix.
            if (supply.equals("9999999999999")) {
                supply = "無限";
            } else {
                supply = supply.concat("份");
            }
            String content = String.format("競標數量：%s\n起標點數：%s點\n截止時間：%s", supply, point, DateTools.formatPattern(date, true, "yyyy-MM-dd HH:mm"));
            SpannableString spannableString = new SpannableString(content);
            // The content starts with the five-character label, so the supply highlight starts at
            // index 5 without a lookup.
            int a = 5;
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#2699fb")), a, a + supply.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            int b = content.indexOf("起標點數：") + 5;
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#2699fb")), b, b + point.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            holder.contentText.setText(spannableString);
            String joinText = String.format("%s人已參加", join);
            holder.joinText.setText(joinText);

            holder.editCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (activityData.optBoolean("is_manage")) {
                        showNewAwdDialog(item);
                    } else {
                        handleExchange(item, "bid");
                    }
                }
            });

            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showBidRecordDialog(item);
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_ipoint_awd, parent, false);
            return new AwdViewHolder(view);
        }

        /**
         * Caches the row's views once per holder, so binding does not search for them again.
         */
        class AwdViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            ImageView picImage;
            AlleTextView titleText;
            AlleTextView contentText;
            AlleTextView joinText;

            CardView editCard;
            AlleTextView editText;

            public AwdViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                picImage = itemView.findViewById(R.id.img_pic);
                titleText = itemView.findViewById(R.id.tv_title);
                contentText = itemView.findViewById(R.id.tv_content);
                joinText = itemView.findViewById(R.id.tv_join);

                editCard = itemView.findViewById(R.id.card_edit);
                editText = itemView.findViewById(R.id.tv_edit);
            }
        }
    }

    /**
     * Bid records of one item, shown in the dialog from showBidRecordDialog. It reads the
     * JSONArray reply directly, and setData replaces it whole.
     */
    public class BidAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private JSONArray data;
        private final LayoutInflater inflater;

        public BidAdapter(Context context, JSONArray data) {
            inflater = LayoutInflater.from(context);
            this.data = data;
        }

        public void setData(JSONArray data) {
            this.data = data;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return data.length();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject item = data.optJSONObject(position);
            BidViewHolder viewHolder = (BidViewHolder) holder;
            try {
                String name = item.optString("exchange_name");
                String createDate = item.optString("exchange_date");
                int point = item.optInt("bid_point");
                String status = item.optString("status");

                viewHolder.pointText.setText(String.format("%s點", IpointHelper.formatNumber(point)));
                viewHolder.nameText.setText(name);
                viewHolder.dateText.setText(DateTools.formatPattern(createDate, true, "yyyy/MM/dd HH:mm"));

                // Records with status 1 get the highlight background. Other rows are set back to
                // white, which is needed because holders are recycled and would otherwise keep an
                // earlier highlight.
                if (status.equals("1")) {
                    viewHolder.layout.setBackgroundColor(Color.parseColor("#fa7300"));
                } else {
                    viewHolder.layout.setBackgroundColor(Color.WHITE);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_ipoint_bid, parent, false);
            return new BidViewHolder(view);
        }

        class BidViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            AlleTextView pointText;
            AlleTextView nameText;
            AlleTextView dateText;

            public BidViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                pointText = itemView.findViewById(R.id.tv_point);
                nameText = itemView.findViewById(R.id.tv_name);
                dateText = itemView.findViewById(R.id.tv_date);
            }
        }
    }
}
