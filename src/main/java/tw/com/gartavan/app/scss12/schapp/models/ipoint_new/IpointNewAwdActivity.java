/*
 * Builds the form for creating or editing one reward item of an ipoint activity, then saves it
 * through IpointApi calls. Intent extras pick the mode: with no "awd_object" the form starts empty
 * in create mode, otherwise it is filled from that object and the type picker is hidden. On
 * confirm the fields are checked, and a chosen picture is uploaded first, its server path then
 * going to updateCommodity. In edit mode a non-zero count also sends insertStack, and the
 * stackPending flag, flipped by each successful reply, decides when the screen closes.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.zhy.view.flowlayout.TagFlowLayout;
import com.zhy.view.flowlayout.TagAdapter;

import java.io.File;
import java.util.List;

import app.api.UploadService;
import app.api.IpointApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import files.FilePicker;
import com.zhy.view.flowlayout.FlowLayout;
import app.model.AccountData;
import app.util.DateTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;

public class IpointNewAwdActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
    /**
     * Simple class name used as the log tag: the text after the last dot of the full name.
     */
    private final String className = this.getClass().getName()
            .substring(this.getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp schoolApp;
    private AccountData account;
    private ProgressDialog progressDialog;
    private LayoutInflater inflater;
    private FilePicker filePicker;
    private File photoFile = null;
    private ImageTools imageTools;

    /**
     * awdObject is set to null by readIntentData when no item is passed; fillForm and
     * showTopFragment treat null as create mode.
     */
    private JSONObject activityData = new JSONObject();
    private JSONObject awdObject = new JSONObject();
    private LinearLayout linearType, linearMemo, linearCount, linearEdate, linearAwdMemo;
    private TagFlowLayout tagflowType;
    private EditText editName, editMemo, editPoint, editCount, editAwdMemo;
    private ImageView imgPic, imgPointLess, imgPointPlus, imgCountLess, imgCountPlus;
    private CardView cardPicSelect;
    private AlleTextView tvPointTitle, tvCountTitle, tvEdate, tvConfirm, tvQuantityArea;

    /**
     * commodityUuid is only set in edit mode; picturePath holds a newly chosen local image, while
     * picture keeps the item's existing server picture name.
     */
    private String commodityUuid, picturePath, typeId, awdName, memo, edate, picture;
    /**
     * restQuantity and totalSupply come only from awdObject in edit mode and stay 0 when creating.
     */
    private int exchangePoint, supplyQuantity, restQuantity, totalSupply;
    private int stackQuantity = 0;

    // stackPending is toggled on each successful response; the screen closes once it turns true
    private boolean isEdit = false, stackPending = true;

    /**
     * Parses the "data" and "awd_object" extras, turning blank text into an empty activity object
     * and a null item. If parsing throws, the fields keep their initial values, so awdObject stays
     * an empty non-null object and fillForm takes its edit branch.
     */
    private void readIntentData() {
        Intent intent = getIntent();
        String data = intent.getStringExtra("data");
        String awd_object = intent.getStringExtra("awd_object");
        try {
            if (StringUtil.isBlank(data))
                activityData = new JSONObject();
            else
                activityData = new JSONObject(data);

            if (StringUtil.isBlank(awd_object))
                awdObject = null;
            else
                awdObject = new JSONObject(awd_object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adapter for the type tags: each tag shows the type's "name", and the tag whose "id" equals
     * typeId is drawn highlighted and sets the visible fields for that type. typeId must be
     * non-null before the first draw, because getView calls typeId.equals.
     */
    private TagAdapter<JSONObject> createTypeAdapter(List<JSONObject> types, String tag) {
        return new TagAdapter<JSONObject>(types) {
            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);
                // Stores the tapped type's id, then redraws so getView highlights it and applies
                // its layout.
                typeId = types.get(position).optString("id");
                notifyDataChanged();
            }

            @Override
            public View getView(FlowLayout parent, int position, JSONObject object) {
                View item = IpointNewAwdActivity.this.inflater.inflate(R.layout.item_type1, parent, false);
                LinearLayout layout = item.findViewById(R.id.layout);
                ImageView icon = item.findViewById(R.id.img);
                icon.setVisibility(View.GONE);
                AlleTextView name = item.findViewById(R.id.text);
                String id = object.optString("id");
                name.setText(object.optString("name"));
                // Layout visibility is only updated when the selected item is drawn. Tapping a
                // type calls notifyDataChanged() to redraw, and that redraw applies the new
                // type's fields.
                if (typeId.equals(id)) {
                    name.setTextColor(Color.parseColor("#ffffff"));
                    layout.setBackgroundResource(R.drawable.pub_btn_grey10);
                    updateVisibility(typeId);
                } else {
                    name.setTextColor(Color.parseColor("#555555"));
                    layout.setBackgroundResource(R.drawable.pub_btn_grey_stroke4);
                }
                return item;
            }

            // Changes only the field labels and section visibility; an id other than "01", "02" or
            // "03" leaves the layout as it is.
            private void updateVisibility(String type) {
                switch (type) {
                    case "02":
                        tvPointTitle.setText("兌換點數");
                        tvCountTitle.setText("兌換數量");
                        linearMemo.setVisibility(View.GONE);
                        linearCount.setVisibility(View.VISIBLE);
                        linearEdate.setVisibility(View.VISIBLE);
                        linearAwdMemo.setVisibility(View.GONE);
                        break;
                    case "03":
                        tvPointTitle.setText("起標點數");
                        tvCountTitle.setText("競標數量");
                        linearMemo.setVisibility(View.GONE);
                        linearCount.setVisibility(View.VISIBLE);
                        linearEdate.setVisibility(View.VISIBLE);
                        linearAwdMemo.setVisibility(View.GONE);
                        break;
                    // For "01" the count row is made INVISIBLE rather than GONE, so it keeps its
                    // space, and its title is left unchanged.
                    case "01":
                        tvPointTitle.setText("目標點數");
                        linearMemo.setVisibility(View.VISIBLE);
                        linearCount.setVisibility(View.INVISIBLE);
                        linearEdate.setVisibility(View.GONE);
                        linearAwdMemo.setVisibility(View.GONE);
                        break;
                }
            }

        };
    }

    /**
     * Order matters: the extras must be read and the views bound before fillForm uses them, and
     * showTopFragment picks its title from awdObject.
     */
    private void initComponents() {
        schoolApp = SchoolApp.getInstance();
        account = AccountRepository.getInstance(this).getAccount();
        progressDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);
        filePicker = new FilePicker(this);
        imageTools = new ImageTools(this);

        readIntentData();
        bindViews();

        fillForm();


        bindListeners();
        showTopFragment();
    }

    /**
     * The camera choice keeps the returned file in photoFile so onActivityResult can use it once
     * the capture finishes; the gallery choice is also handled in onActivityResult.
     */
    private void showPictureSourceDialog() {
        new AlertDialog.Builder(this).setTitle("請選擇照片來源")
                .setSingleChoiceItems(new String[]{"相機", "圖片庫"}, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        switch (which) {
                            case 0:
                                photoFile = imageTools.captureImage();
                                break;
                            case 1:
                                filePicker.pickFile("image/*");
                                break;
                        }
                    }
                }).setNeutralButton("取消", null).show();
    }

    private void bindViews() {
        linearType = findViewById(R.id.linear_type);
        tagflowType = findViewById(R.id.tagflow_type);
        editName = findViewById(R.id.edit_name);
        cardPicSelect = findViewById(R.id.card_pic_select);
        imgCountLess = findViewById(R.id.img_count_less);
        editCount = findViewById(R.id.edit_count);
        imgCountPlus = findViewById(R.id.img_count_plus);
        imgPointLess = findViewById(R.id.img_point_less);
        editPoint = findViewById(R.id.edit_point);
        imgPointPlus = findViewById(R.id.img_point_plus);
        linearEdate = findViewById(R.id.linear_edate);
        tvEdate = findViewById(R.id.tv_edate);
        tvConfirm = findViewById(R.id.confirmText);
        linearCount = findViewById(R.id.linear_count);
        tvPointTitle = findViewById(R.id.tv_point_title);
        tvCountTitle = findViewById(R.id.tv_count_title);
        linearMemo = findViewById(R.id.linear_memo);
        editMemo = findViewById(R.id.edit_memo);
        imgPic = findViewById(R.id.img_pic);
        editAwdMemo = findViewById(R.id.edit_awd_memo);
        linearAwdMemo = findViewById(R.id.linear_awd_memo);
        tvQuantityArea = findViewById(R.id.tv_quantity_area);
    }

    /**
     * Sets the typed fields from awdObject in edit mode, or defaults in create mode, then attaches
     * the type adapter.
     */
    private void fillForm() {
        picture = awdObject == null ? "" : awdObject.optString("picture");
        if (awdObject == null) {
            // Create mode starts on the first entry of IpointHelper.awdTypes.
            typeId = IpointHelper.awdTypes.get(0).optString("id");
            awdName = "";
            memo = "";

            exchangePoint = 0;
            supplyQuantity = 0;
            edate = "";

            editCount.setText("1");
            editPoint.setText("1");
        } else {
            isEdit = true;
            linearType.setVisibility(View.GONE);
            tagflowType.setVisibility(View.GONE);
            commodityUuid = awdObject.optString("uuid");
            typeId = awdObject.optString("type_id");
            awdName = awdObject.optString("name");
            memo = awdObject.optString("memo");

            exchangePoint = awdObject.optInt("exchange_point");
            // In edit mode the count field starts at 0 and acts as a change to the stock, not a
            // total; updateCommodity does not send supply_quantity when a uuid is present.
            supplyQuantity = 0;
            edate = awdObject.optString("edate");
            restQuantity = awdObject.optInt("rest_quantity");
            totalSupply = awdObject.optInt("supply_quantity");

            // Shows the item's total supply and its remaining stock.
            tvQuantityArea.setText(String.format("總供應數量:%d\n庫存量:%d", totalSupply, restQuantity));

            editName.setText(awdName);
            editAwdMemo.setText(memo);
            editMemo.setText(memo);
            editPoint.setText(String.valueOf(exchangePoint));
            editCount.setText(String.valueOf(supplyQuantity));

            // The stored edate is reformatted for display; confirm later reads this text back.
            tvEdate.setText(DateTools.formatPattern(edate, true, "yyyy/MM/dd HH:mm"));
            tvQuantityArea.setVisibility(View.VISIBLE);
            if (!StringUtil.isBlank(picture)) {
                imgPic.setVisibility(View.VISIBLE);
                // The server gives the picture as a path that is joined to the base URL, and a
                // default icon is shown if loading fails.
                Glide.with(this).load(schoolApp.getBaseUrl().concat(picture))
                        .error(R.drawable.icon_ipoint_default_pic)
                        .into(imgPic);
            }
        }
        // The adapter is attached last, because getView needs typeId, which both branches set
        // above.
        tagflowType.setAdapter(createTypeAdapter(IpointHelper.awdTypes, "awd_type"));
    }

    private void bindListeners() {

        // One listener handles every control and tells them apart by view id.
        View.OnClickListener listener = v -> {
            switch (v.getId()) {
                case R.id.card_pic_select:
                    showPictureSourceDialog();
                    break;
                case R.id.img_count_less:
                    // In edit mode the count may go negative: with restQuantity 3 it steps 0, -1,
                    // -2, -3 and then stops, since -3 + 3 is not above 0, leaving the shown
                    // remainder at 0.
                    int count_l = parseIntOrZero(editCount);
                    // below 1 only when editing and the remaining stock stays above 0
                    if (count_l > 1 || (isEdit && (count_l + restQuantity) > 0)) {
                        editCount.setText(String.valueOf(--count_l));
                        tvQuantityArea.setText(String.format("供應數量:%d 剩餘數量:%d", totalSupply + count_l, restQuantity + count_l));
                    }
                    break;
                case R.id.img_count_plus:
                    int count = parseIntOrZero(editCount);
                    // There is no upper limit, and the quantity text adds the count to both the
                    // total and the remaining stock.
                    editCount.setText(String.valueOf(++count));
                    tvQuantityArea.setText(String.format("總供應數量:%d\n庫存量:%d", totalSupply + count, restQuantity + count));
                    break;
                case R.id.img_point_less:
                    int point_le = parseIntOrZero(editPoint);
                    // Point steps down stop at 1; an empty field reads as 0 and stays there.
                    if (point_le > 1)
                        editPoint.setText(String.valueOf(--point_le));
                    break;
                case R.id.img_point_plus:
                    int point = parseIntOrZero(editPoint);
                    editPoint.setText(String.valueOf(++point));
                    break;
                case R.id.tv_edate:
                    // tvEdate is passed to the picker, and the confirm branch later reads its text
                    // back as edate.
                    String today = DateTools.currentTimestamp(8);
                    DateTools.showDatePicker(this,
                            tvEdate,
                            "yyyy/MM/dd HH:mm",
                            today, true, "1800");
                    break;
                case R.id.confirmText:
                    awdName = editName.getText().toString();
                    exchangePoint = parseIntOrZero(editPoint);
                    supplyQuantity = parseIntOrZero(editCount);
                    // Removes "/", ":" and spaces, so "100/01/02 03:04" becomes the 11-digit
                    // "10001020304".
                    edate = tvEdate.getText().toString().replaceAll("/", "").replaceAll(":", "").replaceAll(" ", "");
                    // Type "01" has no supply, so any count typed is dropped.
                    if (typeId.equals("01"))
                        supplyQuantity = 0;
                    if (StringUtil.isBlank(awdName)) {
                        showMessageDialog(getString(R.string.notice), "請輸入獎勵名稱");
                        return;
                    }

                    // Type "02" takes its description from the reward memo field, and every other
                    // type takes it from the slogan field.
                    if (typeId.equals("02"))
                        memo = editAwdMemo.getText().toString();
                    else
                        memo = editMemo.getText().toString();

                    if (StringUtil.isBlank(memo) && typeId.equals("01")) {
                        showMessageDialog(getString(R.string.notice),
                                "請輸入學位標語");
                        return;
                    }

                    // The exchange point value must be non-zero for every type.
                    if (exchangePoint == 0) { // 目標點數不可為0
                        showMessageDialog(getString(R.string.notice),
                                "目標點數不得為0");
                        return;
                    }

                    // A zero count is allowed when editing, where it means the stock is left
                    // unchanged.
                    if (supplyQuantity == 0 && !typeId.equals("01") && !isEdit) { // 新增時兌換數量不得為0
                        showMessageDialog(getString(R.string.notice),
                                "兌換數量不得為0");
                        return;
                    }

                    if (StringUtil.isBlank(edate) && !typeId.equals("01")) { // 目標點數 若無日期即為不計
                        showMessageDialog(getString(R.string.notice),
                                "請選擇截止日期");
                        return;
                    }

                    // Edit mode may send two requests and create mode sends one. Starting at true
                    // with a stock change, two successes flip it to false and back to true; with
                    // no stock change checkAndInsertStack sets it to false, so one success closes
                    // the screen, as in create mode.
                    if (isEdit) {
                        stackPending = true;
                        checkAndInsertStack();
                    } else
                        stackPending = false;

                    // The first three digits are read as an ROC year and 1911 is added:
                    // "10001020304" becomes "201101020304".
                    if (!StringUtil.isBlank(edate)) {
                        if (!typeId.equals("01")) // ROC year to Gregorian year
                            edate = String.format("%s%s",
                                    Integer.parseInt(edate.substring(0, 3)) + 1911,
                                    edate.substring(3));
                        else
                            edate = ""; // 目標點數 若無日期即為不計
                    }

                    // Without a new image the existing picture name (empty when creating) is sent
                    // directly; otherwise updateCommodity runs after the upload succeeds, in
                    // onSuccess.
                    if (StringUtil.isBlank(picturePath)) {
                        updateCommodity(picture);
                    } else {
                        uploadFile(picturePath, 0);
                    }
                    break;
            }
        };

        cardPicSelect.setOnClickListener(listener);
        imgCountLess.setOnClickListener(listener);
        imgCountPlus.setOnClickListener(listener);
        imgPointLess.setOnClickListener(listener);
        imgPointPlus.setOnClickListener(listener);
        tvEdate.setOnClickListener(listener);
        tvConfirm.setOnClickListener(listener);
    }

    /**
     * Shows a local image in the preview, capped at one fifth of the screen width and height, and
     * loads nothing if the file is missing.
     */
    private void showPicture(String path, ImageView imageView) {
        imageView.setVisibility(View.VISIBLE);
        imageView.setMaxWidth(schoolApp.getScreenWidth() / 5);
        imageView.setMaxHeight(schoolApp.getScreenHeight() / 5);

        File p = new File(path);
        if (p.exists()) {
            Glide.with(this)
                    .load(p.getAbsolutePath())
                    .into(imageView);
        }
    }

    /**
     * Adds the toolbar fragment, or replaces it if the container already has one, with a title
     * that depends on the mode.
     */
    private void showTopFragment() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment top;
        String title;
        top = manager.findFragmentById(R.id.modeltopLayout);
        title = awdObject == null ? "新增類別" : "編輯";
        if (top == null) {
            transaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            transaction.commitAllowingStateLoss();
        } else {
            transaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            transaction.commitAllowingStateLoss();
        }
    }


    @Override
    public void onConfirm() {
    }

    @Override
    public void onCancel() {
        // Leaving the screen sends nothing, so unsaved edits are dropped.
        finish();
    }

    @Override
    public void onReset2() {

    }

    /**
     * Empty text gives 0, and anything else goes to Integer.parseInt, which also reads a leading
     * minus, as the edit-mode count needs.
     */
    private int parseIntOrZero(EditText edit) {
        String text = edit.getText().toString();
        return text.isEmpty() ? 0 : Integer.parseInt(text);
    }

    private void showMessageDialog(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /*
     * 編輯庫存
     */
    private void checkAndInsertStack() {
        // A zero count means no stock change, so stackPending is set to false and the single
        // updateCommodity reply will close the screen.
        stackQuantity = parseIntOrZero(editCount);
        if (stackQuantity == 0) {
            stackPending = false;

        } else
            insertStack();
    }

    private void insertStack() {
        if (!progressDialog.isShowing()) {
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
        }
        try {
            JSONObject params = new JSONObject();
            params.put("method", "insertStack");
            params.put("activity_uuid", activityData.optString("uuid"));
            params.put("commodity_uuid", commodityUuid);
            params.put("modify_idno", account.getIdentity());
            // The sign goes into stack_type and the size into quantity: a count of 5 sends type
            // "1" with quantity 5, and -2 sends type "2" with quantity 2.
            params.put("stack_type", (stackQuantity > 0 ? "1" : "2"));
            params.put("quantity", (stackQuantity <= 0 ? -stackQuantity : stackQuantity));

            IpointApi api = new IpointApi(this);
            api.insertExch("insertStack", schoolApp.getBaseUrl(), params, account.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the item fields; its reply is handled in onSuccess, where it counts toward the
     * stackPending close logic.
     */
    private void updateCommodity(String pictureName) {
        if (!progressDialog.isShowing()) {
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
        }
        try {
            JSONObject params = new JSONObject();
            params.put("method", "updateCommodity");
            params.put("activity_uuid", activityData.optString("uuid"));
            params.put("type_id", typeId);
            params.put("picture", pictureName);
            params.put("name", awdName);
            params.put("memo", memo);
            params.put("exchange_point", exchangePoint);
            params.put("edate",
                    StringUtil.isBlank(edate) ? "" : edate.concat("00"));
            params.put("stackMode", true);

            // Editing identifies the item by uuid and sends no supply_quantity, because stock
            // changes go through insertStack; creating sends the starting quantity instead.
            if (!StringUtil.isBlank(commodityUuid))
                params.put("uuid", commodityUuid);
            else
                params.put("supply_quantity", supplyQuantity);

            AppLog.debug(className, " update params = " + params);

            IpointApi api = new IpointApi(this);
            api.updateExch("updateCommodity", schoolApp.getBaseUrl(), params, account.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the progress dialog and uploads the file with the upload token; the reply comes to
     * onSuccess under an api name starting with "uploadData".
     */
    protected void uploadFile(String path, int type) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            if (schoolApp.isNetworkAvailable(this)) {
                UploadService uploader = new UploadService(this);
                JSONObject obj = new JSONObject();
                obj.put("file", path);
                uploader.upload(schoolApp.getBaseUrl(), obj, schoolApp.getUploadToken(), path, type);
            } else {
                Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(JSONObject error, String apiName) {
        progressDialog.dismiss();
        try {
            String err = error.has("message") ? error.getString("message") : getString(R.string.unkoown_error);
            // "E1:bad input" becomes "bad input"; with no colon, indexOf returns -1, so the whole
            // text is kept.
            err = err.substring(err.indexOf(":") + 1);
            new AlertDialog.Builder(this).setTitle(R.string.error)
                    .setMessage(err)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Picks the image source by request code; each successful branch stores picturePath, which
        // confirm checks to decide whether to upload.
        switch (requestCode) {
            case 9973: // picked from the gallery
                if (intent != null) {
                    // The returned content Uri is turned into a file path, which is used only if
                    // that file exists.
                    String path = FilePicker.getPath(this, intent.getData());
                    File f = new File(path);
                    if (f.exists()) {
                        picturePath = path;
                        showPicture(path, imgPic);
                    } else {
                        showMessageDialog("錯誤", "找不到檔案");
                    }
                }
                break;
            case 9981: // taken with the camera
                if (resultCode == RESULT_OK) {
                    if (photoFile != null) {
                        AppLog.debug(className, SchoolApp.getInstance().getScreenWidth() + ", " + photoFile.getAbsolutePath());
                        // Orientation is fixed before the path is stored, so both the preview and
                        // a later upload use the corrected file.
                        imageTools.fixOrientation(photoFile);
                        picturePath = photoFile.getAbsolutePath();
                        showPicture(photoFile.getAbsolutePath(), imgPic);
                    } else {
                        showMessageDialog("錯誤", "請重新嘗試");
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_new_awd_new);
        SchoolApp.getInstance().registerActivity(this);
        initComponents();
    }

    @Override
    public void onSuccess(JSONArray result, String apiName, JSONObject extra) throws JSONException {
        AppLog.debug(className, "ApiName = " + apiName + " para = " + result + " extra = " + extra);
        switch (apiName) {
            case "insertStack":
            case "updateCommodity":
                // A save counts as successful only when the first result's "value" is positive;
                // otherwise a toast shows the reply's "msg", or a generic failure text, and
                // stackPending is left unchanged.
                if (result.optJSONObject(0).optInt("value") > 0) {
                    stackPending = !stackPending;
                } else {
                    Toast.makeText(this, extra.optString("msg", "操作失敗"), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Reaching true means every expected save reply has arrived, so the screen closes.
                if (stackPending) {
                    progressDialog.dismiss();
                    Toast.makeText(this, "操作成功", Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            default:
                progressDialog.dismiss();
                // Only upload replies are handled here; the server path of the first file in
                // "file_list" is passed on to updateCommodity.
                if (apiName.split("_")[0].equals("uploadData") && result.length() > 0) {
                    JSONObject fpathJSON = result.getJSONObject(0);
                    if (!fpathJSON.isNull("file_list")) {
                        JSONArray filelistJSON = fpathJSON.getJSONArray("file_list");
                        if (filelistJSON.length() > 0) {
                            fpathJSON = filelistJSON.getJSONObject(0);
                            if (!fpathJSON.isNull("filefullpath")) { //file upload success
                                String fileFullName = fpathJSON.getString("filefullpath");
                                // Only the part of the path from "/central" onward is stored as
                                // the picture name.
                                updateCommodity(fileFullName.substring(fileFullName.indexOf("/central")));
                            }
                        }
                    }
                }
                break;
        }
    }
}
