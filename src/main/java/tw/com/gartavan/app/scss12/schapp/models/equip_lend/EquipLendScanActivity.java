/*
 * Scans equipment barcodes and looks up each decoded text through the API, then either shows the
 * record in a detail dialog or, when the launching intent carries a non-empty "from" extra, hands
 * the record back to the caller as the activity result. The detail dialog handles group records,
 * whose members are listed through the inner adapter, and single records, whose tags can be added
 * or deleted. A borrowed or overdue record can be returned, and other records can open the
 * reservation screen. Every request shows a progress dialog and answers through onSuccess or
 * onFailure, which dispatch by API name on the UI thread. The field equipInfo holds the last
 * loaded record, and each tag change or return ends by reloading that record through loadEquip.
 * The dialog's view fields are bound only in showEquipDetail, so renderTags and submitTag work
 * only after a dialog has been built.
 */
package tw.com.gartavan.app.scss12.schapp.models.equip_lend;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;
import com.google.zxing.Result;

import app.api.ApiClient;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;
import app.util.DensityUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;

public class EquipLendScanActivity extends AppCompatActivity implements ApiCallback, ActionListener, EquipLendCustomScannerView.ResultHandler {
    /**
     * Simple class name used as the log tag in onSuccess: everything after the last dot is kept,
     * so "a.b.EquipLendScanActivity" becomes "EquipLendScanActivity".
     */
    private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    RecyclerView recyclerView;
    private SchoolApp session;
    private AccountData accountData;
    private ProgressDialog loadingDialog;
    private LayoutInflater inflater;
    /**
     * Last record returned by getEquip, starting as an empty object. Tag rendering reads its
     * "tags", the reservation button passes it on, and the reloads after a tag change or a return
     * read its "uuid".
     */
    JSONObject equipInfo = new JSONObject();
    private EquipListAdapter equipAdapter;
    /**
     * Backing list for equipAdapter, replaced on every group detail. The adapter reads this field
     * on each call, so a new list is picked up after notifyDataSetChanged.
     */
    private ArrayList<JSONObject> equipList = new ArrayList<>();
    /**
     * The detail dialog currently shown. A successful lookup dismisses it before building the next
     * one, so reloads do not stack dialogs.
     */
    AlertDialog detailDialog;
    EquipLendCustomScannerView scannerView;
    /**
     * The view fields from here to reserveTag are rebound to the newest dialog's views on each
     * showEquipDetail call and stay null until the first dialog is built.
     */
    TextView titleText, statusText, equipCountText, groupDeptText, groupPlaceText, accessoriesText, typeText, buyDateText;
    TextView equipNoText, propertyNoText, schdeptText, placeText, forbiddenText, trueText;
    LinearLayout groupLayout, singleLayout, memoEditLayout, forbiddenLayout;
    CardView statusLayout, groupTag, addBtn, cancelBtn, falseBtn, trueBtn;
    EditText memoEdit;
    ImageView closeBtn;
    FlexboxLayout memoFlexboxLayout;
    TextView reserveText;
    CardView reserveTag;
    /**
     * Caller marker read from the intent. Empty means show the detail dialog, and anything else
     * means return the scanned record as the result.
     */
    String from = "";

    /**
     * Gives 100 ms of haptic feedback for each decoded barcode.
     */
    private void vibrate(){
        Vibrator vibrator = (Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(100);
    }

    /**
     * Runs after setContentView. The session and account must be set before any API call or tag
     * permission check, and the adapter is created once and reattached to every detail dialog.
     */
    private void init(){
        session = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        inflater = LayoutInflater.from(this);
        equipAdapter = new EquipListAdapter(this);

        from = getIntent().getStringExtra("from");
        // A missing extra becomes "", so the later from.isEmpty() check cannot meet null.
        from = from != null ? from : "";

        // The title and height are passed as given to a new ToolbarFragment.
        showToolbar("條碼掃描", 600);
        bindScanner();
        bindHintClick();
    }

    /**
     * Adds a tag to the single record in equipInfo using the dialog's memo field. An empty field
     * only shows a notice. Otherwise the request's success reloads the record, which rebuilds the
     * dialog with the new tag.
     */
    private void submitTag(){
        if(memoEdit.getText().length() < 1){
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("請輸入設備註記")
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return;
        }

        String bas_uuid = equipInfo.optString("uuid");
        String tag_content = memoEdit.getText().toString();
        addTag(tag_content, bas_uuid);
    }

    /**
     * Rebuilds the tag chips of the current dialog from equipInfo. Edit mode shows the input area
     * and a delete icon on each permitted tag. Read-only mode hides the input area and appends an
     * edit link that re-renders in edit mode. Any earlier chips are removed first, so switching
     * modes never duplicates them.
     */
    private void renderTags(boolean editMode){
        memoFlexboxLayout.removeAllViews();

        // A record without "tags" renders no chips.
        JSONArray tags = equipInfo.has("tags") ? equipInfo.optJSONArray("tags") : new JSONArray();

        if(editMode){
            this.memoEditLayout.setVisibility(View.VISIBLE);

            for(int i=0; i < tags.length(); i++){
                try{
                    View tag = inflater.inflate(R.layout.dialog_equip_lend_edit_tag_item, null, false);

                    TextView typeText = tag.findViewById(R.id.typeText);
                    ImageView delIcon = tag.findViewById(R.id.delIcon);

                    JSONObject tagItem = tags.getJSONObject(i);
                    final String tagContent = tagItem.optString("tag_content");
                    typeText.setText(tagContent);

                    String tagUser = tagItem.optString("tag_user");

                    // A tag can be deleted when the cached user role is "1" or when the tag's
                    // tag_user equals the signed-in account's identity. Other tags show without a
                    // delete icon.
                    boolean canEdit = EquipLendCache.userRole.equals("1") || tagUser.equals(accountData.getIdentity());

                    if(canEdit){
                        delIcon.setVisibility(View.VISIBLE);

                        delIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String msg = String.format("是否刪除註記『%s』？", tagContent);
                                new AlertDialog.Builder(EquipLendScanActivity.this)
                                        .setTitle(R.string.notice)
                                        .setMessage(msg)
                                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // Deletion is confirmed first. Its success reloads
                                                // the record, and that reload redraws the tags.
                                                deleteTag(tagItem.optString("uuid"));
                                            }
                                        })
                                        .setNeutralButton(R.string.cancel, null)
                                        .show();
                            }
                        });
                    }
                    else{
                        delIcon.setVisibility(View.GONE);
                    }

                    memoFlexboxLayout.addView(tag);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        else{
            this.memoEditLayout.setVisibility(View.GONE);

            for(int i=0; i < tags.length(); i++){
                try{
                    View tag = inflater.inflate(R.layout.dialog_equip_lend_tag_item, null, false);
                    JSONObject tagItem = tags.getJSONObject(i);
                    String tagContent = tagItem.optString("tag_content");
                    TextView typeText = tag.findViewById(R.id.typeText);
                    typeText.setText(tagContent);
                    memoFlexboxLayout.addView(tag);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The edit link is added after all chips, so it always sits at the end of the flexbox
            // row.
            TextView editText = new TextView(this);
            editText.setText("編輯");
            editText.setTextColor(Color.parseColor("#39819b"));
            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    renderTags(true);
                }
            });

            memoFlexboxLayout.addView(editText);
        }
    }

    /**
     * Only looks up the view here. The result handler and the camera are started in onResume and
     * stopped in onPause.
     */
    private void bindScanner() {
        scannerView = findViewById(R.id.scannerView);
    }

    private void bindHintClick(){
        findViewById(R.id.hintText).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
            }
        });
    }

    /**
     * Puts a ToolbarFragment into the modeltopLayout container. It adds one the first time and
     * replaces it afterwards, so repeated calls leave a single toolbar. commitAllowingStateLoss
     * lets the commit run even after the activity state has been saved.
     */
    private void showToolbar(String title, int height){
        FragmentManager fragManager = this.getSupportFragmentManager();
        FragmentTransaction ft = fragManager.beginTransaction();
        Fragment fragTB = fragManager.findFragmentById(R.id.modeltopLayout);

        if(fragTB == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, height));
            ft.commitAllowingStateLoss();
        }else{
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, height));
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Inflates a new dialog for each record and rebinds every view field to it. It then fills in
     * either the group branch or the single branch, shows the reservation count and the lend
     * status, and wires the buttons. Because the dialog is not cancelable, only the close and
     * false buttons dismiss it, and both resume the camera preview.
     */
    private void showEquipDetail(JSONObject object){
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_equip_lend_equip_detail, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);

        titleText = view.findViewById(R.id.groupText);
        statusText = view.findViewById(R.id.statusText);
        equipCountText = view.findViewById(R.id.equipDetailText);
        groupDeptText = view.findViewById(R.id.groupDeptText);
        groupPlaceText = view.findViewById(R.id.groupPlaceText);
        accessoriesText = view.findViewById(R.id.accessoriesText);
        typeText = view.findViewById(R.id.typeText);
        buyDateText = view.findViewById(R.id.buyDateText);
        equipNoText = view.findViewById(R.id.equipNoText);
        propertyNoText = view.findViewById(R.id.propertyNoText);
        schdeptText = view.findViewById(R.id.schdeptText);
        placeText = view.findViewById(R.id.placeText);
        forbiddenText = view.findViewById(R.id.forbiddenText);
        trueText = view.findViewById(R.id.trueText);

        groupLayout = view.findViewById(R.id.groupLayout);
        singleLayout = view.findViewById(R.id.singleLayout);
        memoEditLayout = view.findViewById(R.id.memoEditLayout);
        forbiddenLayout = view.findViewById(R.id.forbiddenLayout);

        statusLayout = view.findViewById(R.id.statusLayout);
        groupTag = view.findViewById(R.id.groupTag);
        addBtn = view.findViewById(R.id.addBtn);
        cancelBtn = view.findViewById(R.id.cancelBtn);
        memoEdit = view.findViewById(R.id.memoEdit);
        closeBtn = view.findViewById(R.id.closeBtn);
        falseBtn = view.findViewById(R.id.falseBtn);
        trueBtn = view.findViewById(R.id.trueBtn);

        memoFlexboxLayout = view.findViewById(R.id.memoFlexboxLayout);

        // The one shared adapter is attached to this dialog's list. It is only shown for group
        // records.
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(EquipLendScanActivity.this));
        recyclerView.setAdapter(equipAdapter);

        reserveText = view.findViewById(R.id.reserveText);
        reserveTag = view.findViewById(R.id.reserveTag);

        String type = object.optString("type");
        // Converts 4 dp to pixels. For example, at a density of 2.0 this gives 8 px. Group titles
        // are padded on both sides and single titles only on the right.
        int leftPadding = (int) DensityUtil.dpToPx(4, EquipLendScanActivity.this);
        String unitUuid = object.optString("equip_storage_unit_uuid");

        // Any type other than "group" is handled as a single piece of equipment.
        if(type.equals("group")){
            groupLayout.setVisibility(View.VISIBLE);
            singleLayout.setVisibility(View.GONE);
            groupTag.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);

            String groupName = object.optString("group_name");
            titleText.setText(groupName);
            titleText.setPadding(leftPadding, 0, leftPadding, 0);

            // 設置管理組
            JSONObject unit = EquipLendCache.storageUnits.get(unitUuid);

            if(unit != null) {
                String unitName = unit.optString("storage_unit_name");
                groupDeptText.setText(unitName);
            }

            // 設置存放位置
            String storageLoc = object.optString("storage_loc");
            groupPlaceText.setText(storageLoc);

            // 設置設備卡片
            JSONArray equips = object.has("equips") ? object.optJSONArray("equips") : new JSONArray();
            // A fresh list is used so members of a previously shown group do not remain.
            this.equipList = new ArrayList<>();

            if(equips != null){
                int len = equips.length();
                equipCountText.setText(String.valueOf(len));

                // For three entries the count reads "3" and three rows are listed. An entry that
                // fails getJSONObject is left out of the rows, but it is still included in the
                // count.
                for(int i=0; i < len; i++) {
                    try {
                        JSONObject equip = equips.getJSONObject(i);
                        this.equipList.add(equip);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            else{
                equipCountText.setText("0");
            }

            // Tells the adapter to redraw from the list that was just rebuilt.
            this.equipAdapter.notifyDataSetChanged();
        }
        else{
            groupLayout.setVisibility(View.GONE);
            singleLayout.setVisibility(View.VISIBLE);
            groupTag.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);

            String equipName = object.optString("equip_name");
            titleText.setText(equipName);
            titleText.setPadding(0, 0, leftPadding, 0);

            // 設置配件說明
            String fittingMemo = object.optString("fitting_memo");
            accessoriesText.setText(fittingMemo);

            // 設置設備種類
            String typeUuid = object.optString("equip_lib_uuid");
            // Equipment kinds are looked up in EquipLendCache.objectMap by equip_lib_uuid. A
            // missing entry falls back to an empty object, so the kind name shows as empty text.
            JSONObject equipLibObj = EquipLendCache.objectMap.containsKey(typeUuid) ? EquipLendCache.objectMap.get(typeUuid) : new JSONObject();
            String type_name = equipLibObj.optString("lib_name");
            typeText.setText(type_name);

            // 設置購買日期
            String buyDate = object.optString("purchase_date");
            // The purchase date is reformatted by DateTools using the pattern key passed here.
            buyDate = DateTools.formatWithPattern(buyDate, false, "71");
            buyDateText.setText(buyDate);

            // 設置設備編號
            String equipNo = object.optString("equip_no");
            equipNoText.setText(equipNo);

            // 設置財產編號
            String propertyNo = object.optString("property_no");
            propertyNoText.setText(propertyNo);

            // 設置管理組
            JSONObject unit = EquipLendCache.storageUnits.get(unitUuid);

            if(unit != null) {
                String unitName = unit.optString("storage_unit_name");
                schdeptText.setText(unitName);
            }

            // 設置存放位置
            String storageLoc = object.optString("storage_loc");
            placeText.setText(storageLoc);

            // 設置註記
            renderTags(false);
        }

        // 預約單數
        int reserveNum = object.optInt("reserve_num");

        if(reserveNum > 0){
            reserveTag.setVisibility(View.VISIBLE);
            String reserveText = String.format("預%d", reserveNum);
            this.reserveText.setText(reserveText);
        }
        else{
            reserveTag.setVisibility(View.GONE);
        }

        // 點擊預約
        trueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SchoolApp.getInstance().setUserProfile(equipInfo);
                EquipLendScanActivity.this.startActivity(new Intent(EquipLendScanActivity.this, EquipLendReserveActivity.class));
            }
        });

        // 設置狀態
        String lendStatus = object.optString("lend_status");
        // Sets defaults before the switch. Only status "99" shows the forbidden memo and hides the
        // button.
        forbiddenLayout.setVisibility(View.GONE);
        trueBtn.setVisibility(View.VISIBLE);

        // Each known status code sets a card colour and label. An unknown code leaves the status
        // card as the layout set it and keeps the reservation action.
        switch(lendStatus){
            case "00":
                statusLayout.setCardBackgroundColor(Color.parseColor("#45a776"));
                statusText.setText("可借用");
                break;
            case "10":
                statusLayout.setCardBackgroundColor(Color.parseColor("#f7a728"));
                statusText.setText("借用中");

                // A return is offered when the role is "1", or when the role is "2" and the
                // record's storage unit uuid is a key in EquipLendCache.stringMap. Otherwise the
                // button keeps its reservation text and action.
                if(EquipLendCache.userRole.equals("1") || (EquipLendCache.userRole.equals("2") && EquipLendCache.stringMap.containsKey(unitUuid))){
                    trueText.setText("確定歸還");
                    trueBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Success is handled in onSuccess under "returnEquip", which reloads
                            // the record so the dialog shows its new status.
                            returnEquip(object);
                        }
                    });
                }

                break;
            case "11":
                statusLayout.setCardBackgroundColor(Color.parseColor("#eb4242"));
                statusText.setText("已逾期");

                // Uses the same permission rule for returns as status "10".
                if(EquipLendCache.userRole.equals("1") || (EquipLendCache.userRole.equals("2") && EquipLendCache.stringMap.containsKey(unitUuid))){
                    trueText.setText("確定歸還");
                    trueBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            returnEquip(object);
                        }
                    });
                }

                break;
            // The memo is shown as the reason only when it is non-empty, and the action button is
            // hidden.
            case "99":
                statusLayout.setCardBackgroundColor(Color.parseColor("#8b8b8b"));
                statusText.setText("不可借用");
                String memo = object.optString("memo");

                if(memo.isEmpty()){
                    forbiddenLayout.setVisibility(View.GONE);
                }
                else{
                    forbiddenLayout.setVisibility(View.VISIBLE);
                    forbiddenText.setText(memo);
                }

                trueBtn.setVisibility(View.GONE);
                break;
        }

        // Submits the memo typed into this dialog's edit area as a new tag on the single record.
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitTag();
            }
        });

        // Leaves edit mode by re-rendering the tags read-only. The tags in equipInfo are
        // unchanged.
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                renderTags(false);
            }
        });

        detailDialog = builder.create();
        // Back presses and outside taps cannot dismiss the dialog, so every close goes through
        // closeBtn, which also resumes the camera preview.
        detailDialog.setCancelable(false);
        // A transparent window background lets the layout's own card shape show.
        detailDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scannerView.resumeCameraPreview(EquipLendScanActivity.this);
                detailDialog.dismiss();
            }
        });

        // Shares the close logic, including the preview resume.
        falseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeBtn.performClick();
            }
        });

        detailDialog.show();
    }

    /**
     * Sends a delete action for one tag uuid. The progress dialog stays open until onSuccess or
     * onFailure dismisses it, and this field is overwritten on each request.
     */
    private void deleteTag(String uuid){
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage("資料處理中");
        loadingDialog.show();

        JSONObject postData = new JSONObject();

        try {
            postData.put("action", "d");
            postData.put("uuid", uuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient apiClient = new ApiClient(this);
        apiClient.setEquipTag(session.getTargetUrlBase(), postData, session.getAccessToken());
    }

    /**
     * Looks up one record by uuid with type "3". The uuid is either the scanned text or the
     * current record's uuid on a reload. The reply arrives in onSuccess under "getEquip".
     */
    private void loadEquip(String uuid){
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage("資料處理中");
        loadingDialog.show();

        JSONObject postData = new JSONObject();

        try {
            postData.put("type", "3");
            postData.put("uuid", uuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient apiClient = new ApiClient(this);
        apiClient.getEquip(session.getTargetUrlBase(), postData, session.getAccessToken());
    }

    /**
     * A group is returned by its group_uuid with type "2", and a single item by its uuid with type
     * "1". Both send a fixed memo text.
     */
    private void returnEquip(JSONObject object){
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage("資料處理中");
        loadingDialog.show();

        JSONObject postData = new JSONObject();

        try {
            if(object.optString("type").equals("group")){
                postData.put("type", "2");
                postData.put("uuid", object.optString("group_uuid"));
            }
            else{
                postData.put("type", "1");
                postData.put("uuid", object.optString("uuid"));
            }

            postData.put("memo", "掃描歸還");
        } catch (Exception e) {
            e.printStackTrace();
        }

        ApiClient apiClient = new ApiClient(this);
        apiClient.returnEquip(session.getTargetUrlBase(), postData, session.getAccessToken());
    }

    /**
     * Sends an add action with the tag text and the uuid of the equipment it belongs to. Both the
     * dialog and the group rows call this method.
     */
    private void addTag(String tag_content, String bas_uuid){
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage("資料處理中");
        loadingDialog.show();

        JSONObject postData = new JSONObject();

        try {
            postData.put("action", "a");
            postData.put("tag_content", tag_content);
            postData.put("bas_uuid", bas_uuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient apiClient = new ApiClient(this);
        apiClient.setEquipTag(session.getTargetUrlBase(), postData, session.getAccessToken());
    }

    /**
     * Closes the screen. The back key and the returned-result path both go through here.
     */
    @Override
    public void onCancel() {
        finish();
    }

    /**
     * Called by the scanner with the decoded text, which is used as the equipment uuid. The
     * preview is resumed later, when a dialog is closed.
     */
    @Override
    public void handleResult(Result result) {
        vibrate();
        loadEquip(result.getText());
    }

    @Override
    public void onReset2() {

    }

    @Override
    public void onConfirm() {

    }

    /**
     * Runs on the UI thread because it touches views. It closes the progress dialog and shows the
     * response's "message", or the unknown-error string when there is none. Confirming the error
     * dialog resumes scanning.
     */
    @Override
    public void onFailure(final JSONObject response, String taskName) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    loadingDialog.dismiss();
                    String errMessage = "";

                    if (response.has("message")) {
                        errMessage = response.getString("message");
                    } else {
                        errMessage = EquipLendScanActivity.this.getString(R.string.unkoown_error);
                    }

                    // Drops everything up to and including the first colon. For example, "E1:Not
                    // found" becomes "Not found". With no colon, indexOf returns -1, so
                    // substring(0) keeps the whole text.
                    errMessage = errMessage.substring(errMessage.indexOf(":") + 1);

                    new AlertDialog.Builder(EquipLendScanActivity.this)
                            .setTitle(R.string.error)
                            .setMessage(errMessage)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    scannerView.resumeCameraPreview(EquipLendScanActivity.this);
                                }
                            })
                            .show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Dispatches by API name. Each branch posts to the UI thread because it touches dialogs and
     * views, and unknown names are ignored.
     */
    @Override
    public void onSuccess(final JSONArray result, String apiName, JSONObject extra) {
        AppLog.debug(className, "ApiName = " + apiName + " para = " + result);

        switch (apiName) {
            case "getEquip":
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();

                        try{
                            // The record is expected as the first element of the result array.
                            JSONObject object = result.getJSONObject(0);
                            equipInfo = object;

                            // An empty object ("{}") means nothing was found. The code shows a
                            // notice and resumes the preview instead of opening a dialog.
                            if(object.toString().equals(new JSONObject().toString())){
                                new AlertDialog.Builder(EquipLendScanActivity.this)
                                        .setTitle(R.string.notice)
                                        .setMessage("沒有搜尋到任何設備")
                                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                scannerView.resumeCameraPreview(EquipLendScanActivity.this);
                                            }
                                        })
                                        .show();

                                return;
                            }

                            // Closes the previous dialog before a reload shows the refreshed
                            // record.
                            if(detailDialog != null) detailDialog.dismiss();

                            // With no caller marker the record is shown. Otherwise it is returned
                            // as a JSON string under "object" with RESULT_OK, and the activity
                            // finishes.
                            if(from.isEmpty()){
                                showEquipDetail(object);
                            }
                            else{
                                Intent i = new Intent();
                                i.putExtra("object", object.toString());
                                setResult(RESULT_OK, i);
                                onCancel();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
            case "returnEquip":
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();

                        try{
                            JSONObject para = result.getJSONObject(0);

                            // A "result" greater than 0 counts as success. Confirming reloads the
                            // record so the new lend status is displayed. Otherwise the server's
                            // "msg" is shown, or a default failure text when it is empty.
                            if(para.optInt("result") > 0){
                                new AlertDialog.Builder(EquipLendScanActivity.this)
                                        .setTitle(R.string.notice)
                                        .setMessage("歸還成功")
                                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                loadEquip(equipInfo.optString("uuid"));
                                            }
                                        })
                                        .show();
                            }
                            else{
                                String msg = para.optString("msg");
                                msg = msg.isEmpty() ? "歸還失敗" : msg;
                                new AlertDialog.Builder(EquipLendScanActivity.this)
                                        .setTitle(R.string.notice)
                                        .setMessage(msg)
                                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {

                                            }
                                        })
                                        .show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
            // Both tag adds and tag deletes end here. Reloading equipInfo's uuid rebuilds the
            // dialog with the current tags.
            case "setEquipTag":
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                        loadEquip(equipInfo.optString("uuid"));
                    }
                });
                break;
        }
    }

    /**
     * The activity is registered with SchoolApp, and the layout is set before init, because init's
     * findViewById calls need the inflated views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SchoolApp.getInstance().addActivity(this);
        this.setContentView(R.layout.models_equip_lend_scan);

        init();
    }

    /**
     * Only the first press of the back key goes through onCancel and is consumed. Auto-repeat
     * events fall through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
            onCancel();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Releases the camera whenever the screen leaves the foreground. onResume starts it again.
     */
    @Override
    public void onPause() {
        super.onPause();
        scannerView.stopCamera();
    }

    /**
     * Reattaches this activity as the result handler on every resume, then starts the camera.
     */
    @Override
    public void onResume() {
        super.onResume();
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    /**
     * Lists the members of a group record from equipList. Each row can switch between read-only
     * and edit tag modes through an "editMode" flag stored in the member's own JSON object, so the
     * mode survives row recycling and lasts until the list is rebuilt.
     */
    class EquipListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        private final LayoutInflater inflater;

        public EquipListAdapter(Context context){
            inflater = LayoutInflater.from(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_equip_lend_detail_group_item, parent, false);
            return new GroupViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only ever creates GroupViewHolder
            // instances.
            final GroupViewHolder groupHolder = (GroupViewHolder) holder;
            final JSONObject equip = equipList.get(position);

            String name = equip.optString("equip_name");

            String libUuid = equip.optString("equip_lib_uuid");
            JSONObject lib = EquipLendCache.objectMap.containsKey(libUuid) ? EquipLendCache.objectMap.get(libUuid) : new JSONObject();
            String libName = lib.optString("lib_name");

            String accessories = equip.optString("fitting_memo");

            String buyDate = equip.optString("purchase_date");
            buyDate = DateTools.formatWithPattern(buyDate, false, "71");

            // optBoolean returns false when the flag is absent, so rows start read-only.
            boolean editMode = equip.optBoolean("editMode");

            // setFlags replaces all paint flags, which clears anti-aliasing, so the next line
            // turns it back on.
            groupHolder.titleText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            groupHolder.titleText.getPaint().setAntiAlias(true);

            groupHolder.titleText.setText(name);
            groupHolder.typeText.setText(libName);
            groupHolder.accessoriesText.setText(accessories);
            groupHolder.buyDateText.setText(buyDate);
            // Rows are recycled, so chips left from an earlier binding are cleared first.
            groupHolder.memoFlexboxLayout.removeAllViews();

            JSONArray tags = equip.has("tags") ? equip.optJSONArray("tags") : new JSONArray();

            if(editMode){
                groupHolder.memoEditLayout.setVisibility(View.VISIBLE);

                for(int i=0; i < tags.length(); i++){
                    try{
                        View tag = EquipLendScanActivity.this.inflater.inflate(R.layout.dialog_equip_lend_edit_tag_item, null, false);

                        TextView typeText = tag.findViewById(R.id.typeText);
                        ImageView delIcon = tag.findViewById(R.id.delIcon);

                        JSONObject tagItem = tags.getJSONObject(i);
                        final String tagContent = tagItem.optString("tag_content");
                        typeText.setText(tagContent);

                        String tagUser = tagItem.optString("tag_user");

                        // Uses the same delete rule as renderTags: role "1", or a tag created by
                        // the signed-in identity.
                        boolean canEdit = EquipLendCache.userRole.equals("1") || tagUser.equals(accountData.getIdentity());

                        if(canEdit){
                            delIcon.setVisibility(View.VISIBLE);

                            delIcon.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    String msg = String.format("是否刪除註記『%s』？", tagContent);
                                    new AlertDialog.Builder(EquipLendScanActivity.this)
                                            .setTitle(R.string.notice)
                                            .setMessage(msg)
                                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    // A successful delete reloads equipInfo's record,
                                                    // which rebuilds the dialog and this list.
                                                    deleteTag(tagItem.optString("uuid"));
                                                }
                                            })
                                            .setNeutralButton(R.string.cancel, null)
                                            .show();
                                }
                            });
                        }
                        else{
                            delIcon.setVisibility(View.GONE);
                        }

                        groupHolder.memoFlexboxLayout.addView(tag);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            else{
                groupHolder.memoEditLayout.setVisibility(View.GONE);

                for(int i=0; i < tags.length(); i++){
                    try{
                        View tag = EquipLendScanActivity.this.inflater.inflate(R.layout.dialog_equip_lend_tag_item, null, false);
                        JSONObject tagItem = tags.getJSONObject(i);
                        String tagContent = tagItem.optString("tag_content");
                        TextView typeText = tag.findViewById(R.id.typeText);
                        typeText.setText(tagContent);
                        groupHolder.memoFlexboxLayout.addView(tag);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                TextView editText = new TextView(EquipLendScanActivity.this);
                editText.setText("編輯");
                editText.setTextColor(Color.parseColor("#39819b"));
                editText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Sets the flag on this member only and redraws the whole list, so the
                            // row rebinds in edit mode.
                            equip.put("editMode", true);
                            notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                groupHolder.memoFlexboxLayout.addView(editText);
            }

            groupHolder.addBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Applies the same empty-input check as submitTag, but the tag is attached to
                    // this member's uuid rather than to the group record.
                    if(groupHolder.memoEdit.getText().length() < 1){
                        new AlertDialog.Builder(EquipLendScanActivity.this)
                                .setTitle(R.string.notice)
                                .setMessage("請輸入設備註記")
                                .setPositiveButton(R.string.confirm, null)
                                .show();

                        return;
                    }

                    String bas_uuid = equip.optString("uuid");
                    String tag_content = groupHolder.memoEdit.getText().toString();
                    addTag(tag_content, bas_uuid);
                }
            });

            groupHolder.cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Clearing the flag returns this row to read-only mode on the next bind.
                        equip.put("editMode", false);
                        notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // Reads the current equipList field, so the count follows the list replaced in
            // showEquipDetail.
            return equipList.size();
        }

        /**
         * Holds the row's views, looked up once per inflated row so binding does not search the
         * layout again.
         */
        class GroupViewHolder extends RecyclerView.ViewHolder {
            CardView layout;
            TextView titleText, typeText, accessoriesText, buyDateText;
            FlexboxLayout memoFlexboxLayout;
            LinearLayout memoEditLayout;
            EditText memoEdit;
            CardView addBtn, cancelBtn;

            GroupViewHolder(View view){
                super(view);

                layout = view.findViewById(R.id.layout);
                titleText = view.findViewById(R.id.titleText);
                typeText = view.findViewById(R.id.typeText);
                accessoriesText = view.findViewById(R.id.accessoriesText);
                buyDateText = view.findViewById(R.id.buyDateText);
                memoFlexboxLayout = view.findViewById(R.id.memoFlexboxLayout);
                memoEditLayout = view.findViewById(R.id.memoEditLayout);
                memoEdit = view.findViewById(R.id.memoEdit);
                addBtn = view.findViewById(R.id.addBtn);
                cancelBtn = view.findViewById(R.id.cancelBtn);
            }
        }
    }
}
