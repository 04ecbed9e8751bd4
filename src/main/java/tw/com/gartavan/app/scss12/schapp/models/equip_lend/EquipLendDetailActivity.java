/*
 * Shows the detail of one equipment item or a group, read first from the app's user profile, and
 * lets the user open its reservation list and add or delete tags. onCreate runs initData, which
 * binds views, draws the profile data and then requests fresh detail. Each request goes through
 * ApiClient with this activity as callback, and onSuccess switches on the API name to redraw,
 * reload after a tag change, or open the reservation dialog. One progressDialog field is shown by
 * each request and dismissed by its callback.
 */
package tw.com.gartavan.app.scss12.schapp.models.equip_lend;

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

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;

public class EquipLendDetailActivity extends AppCompatActivity implements ApiCallback, ActionListener {

    /**
     * Simple class name for logging, e.g. a.b.EquipLendDetailActivity becomes
     * EquipLendDetailActivity; with no dot lastIndexOf gives -1 and the whole name is kept.
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp appSession;
    /**
     * Each request method replaces this with a newly shown dialog, and onSuccess or onFailure
     * dismisses whichever one is current.
     */
    private ProgressDialog progressDialog;

    private AccountData accountData;

    /**
     * Rows of the group RecyclerView; the adapter reads this field at bind time, and showEquipInfo
     * replaces it with the response's equips.
     */
    private ArrayList<JSONObject> equipList = new ArrayList<>();
    /**
     * Rows for the reservation dialog, rebuilt by showReserveDialog and handed to reserveAdapter
     * through setItems.
     */
    private ArrayList<JSONObject> reserveList = new ArrayList<>();

    /**
     * The selected record from the user profile; its type, uuid and group_uuid decide which detail
     * and which reservations are requested.
     */
    private JSONObject equipJson = new JSONObject();
    /**
     * Record currently drawn, set by showEquipInfo; renderTags reads its tags.
     */
    private JSONObject currentEquip = new JSONObject();

    private EquipLendAdapter equipAdapter;
    private EquipLendReserveAdapter reserveAdapter;

    private LayoutInflater inflater;

    private RecyclerView recyclerView;

    private CardView reserveTagCard;
    private CardView groupTagCard;
    private CardView addCard, cancelCard;
    private CardView statusCard;
    private TextView groupText, statusText, equipCountText, groupDeptText, groupPlaceText;
    private TextView accessoriesText, typeText,  buyDateText;
    private TextView equipNoText, propertyNoText, schdeptText, placeText, forbiddenText;
    private TextView reserveText, groupNameText;
    private LinearLayout groupLayout, singleLayout, memoEditLayout, forbiddenLayout, groupNameLayout;
    private FlexboxLayout memoFlexboxLayout;
    private EditText memoEdit;

    /**
     * Tag edit state of the single-item area, recorded by renderTags.
     */
    private boolean editMode = false;

    /**
     * Adapter for a group's members, reading rows from equipList. Each row keeps its own edit
     * state as an editMode key inside the row's JSON, and toggling it calls notifyDataSetChanged,
     * so every row is rebound.
     */
    class EquipLendAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;

        public EquipLendAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return equipList.size();
        }

        /**
         * Holds a row's views, looked up once per inflated row.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            CardView cardLayout;
            TextView titleText, typeText,  accessoriesText,  buyDateText;
            FlexboxLayout memoFlexboxLayout;
            LinearLayout memoEditLayout;
            EditText memoEdit;
            CardView addBtn,cancelBtn;

            ItemViewHolder(View itemView) {
                super(itemView);
                cardLayout = itemView.findViewById(R.id.layout);
                titleText = itemView.findViewById(R.id.titleText);
                typeText = itemView.findViewById(R.id.typeText);
                accessoriesText = itemView.findViewById(R.id.accessoriesText);
                buyDateText = itemView.findViewById(R.id.buyDateText);
                memoFlexboxLayout = itemView.findViewById(R.id.memoFlexboxLayout);
                memoEditLayout = itemView.findViewById(R.id.memoEditLayout);
                memoEdit = itemView.findViewById(R.id.memoEdit);
                addBtn = itemView.findViewById(R.id.addBtn);
                cancelBtn = itemView.findViewById(R.id.cancelBtn);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_equip_lend_detail_group_item, parent, false);
            ItemViewHolder holder = new ItemViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            JSONObject json = equipList.get(position);

            String titleString = json.optString("equip_name");
            String equipLibUuid = json.optString("equip_lib_uuid");
            JSONObject equipLibJson = new JSONObject();
            // The type name comes from the shared library cache; with no entry, the empty JSON
            // yields an empty lib_name.
            if (EquipLendCache.objectMap.containsKey(equipLibUuid))
                equipLibJson = EquipLendCache.objectMap.get(equipLibUuid);
            String equipTypeName = equipLibJson.optString("lib_name");
            String accessoriesString = json.optString("fitting_memo");
            String buyDateString = json.optString("purchase_date");
            String formatBuyDateString = DateTools.formatWithPattern(buyDateString, false, "71");

            // optBoolean gives false when the key is absent, so rows start in view mode.
            boolean editMode = json.optBoolean("editMode");

            // setFlags replaces all paint flags with underline alone, which is why anti-aliasing
            // is set again right after.
            itemHolder.titleText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            itemHolder.titleText.getPaint().setAntiAlias(true);
            itemHolder.titleText.setText(titleString);
            itemHolder.typeText.setText(equipTypeName);
            itemHolder.accessoriesText.setText(accessoriesString);
            itemHolder.buyDateText.setText(formatBuyDateString);

            // A recycled row still holds the previous row's tag views, so they are removed before
            // refilling.
            itemHolder.memoFlexboxLayout.removeAllViews();

            JSONArray tags = new JSONArray();
            if (json.has("tags"))
                tags = json.optJSONArray("tags");

            if (editMode) {
                itemHolder.memoEditLayout.setVisibility(View.VISIBLE);
                // Clears the input on every bind in edit mode, dropping text left in a recycled
                // view.
                itemHolder.memoEdit.setText("");

                for (int i = 0; i < tags.length(); i++) {
                    try {
                        // Inflated with no parent and attached below with addView.
                        View view = EquipLendDetailActivity.this.inflater.inflate(R.layout.dialog_equip_lend_edit_tag_item, null, false);
                        TextView textView = view.findViewById(R.id.typeText);
                        ImageView delBtn = view.findViewById(R.id.delIcon);

                        JSONObject item = tags.getJSONObject(i);
                        String content = item.optString("tag_content");
                        textView.setText(content);

                        // a tag can be deleted by its author, or by anyone when the admin flag is set
                        String tagUser = item.optString("tag_user");
                        // Compared with the string "1"; any other value leaves the decision to the
                        // author check below.
                        boolean isDelBtnVisible = EquipLendCache.adminFlag.equals("1");

                        if (tagUser.equals(accountData.getIdentity()))
                            isDelBtnVisible = true;

                        if (isDelBtnVisible) {
                            delBtn.setVisibility(View.VISIBLE);
                            // The listener keeps this tag's JSON so the confirm step can read its
                            // uuid.
                            delBtn.setOnClickListener(new AdapterDeleteTagClickListener(EquipLendDetailActivity.this, content, item));
                        } else
                            delBtn.setVisibility(View.GONE);

                        itemHolder.memoFlexboxLayout.addView(view);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                itemHolder.memoEditLayout.setVisibility(View.GONE);
                for (int i = 0; i < tags.length(); i++) {
                    try {
                        View view = EquipLendDetailActivity.this.inflater.inflate(R.layout.dialog_equip_lend_tag_item, null, false);
                        TextView textView = view.findViewById(R.id.typeText);

                        JSONObject item = tags.getJSONObject(i);
                        String content = item.optString("tag_content");
                        textView.setText(content);
                        itemHolder.memoFlexboxLayout.addView(view);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The edit link is built in code and added after the tags, so it sits at the end
                // of the flex row.
                TextView editBtn = new TextView(EquipLendDetailActivity.this);
                editBtn.setText("編輯");
                editBtn.setTextColor(Color.parseColor("#39819b"));
                editBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Flags only this row; the full rebind that follows sends this row
                            // into the edit branch.
                            json.put("editMode", true);
                            EquipLendAdapter.this.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
                itemHolder.memoFlexboxLayout.addView(editBtn);
            }

            // Add and cancel listeners are set on every bind, so each captures this position's
            // json rather than one from an earlier bind.
            itemHolder.addBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Empty input only shows a notice and sends nothing.
                    if (itemHolder.memoEdit.getText().length() < 1) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(EquipLendDetailActivity.this);
                        builder.setTitle(R.string.notice)
                                .setMessage("請輸入設備註記")
                                .setPositiveButton(R.string.confirm, null)
                                .show();
                        return;
                    }

                    // The row's own uuid is sent as bas_uuid, so the tag goes to that member, not
                    // to the group.
                    addEquipTag(itemHolder.memoEdit.getText().toString(), json.optString("uuid"));
                }
            });
            itemHolder.cancelBtn.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Leaves edit mode for this row only, without sending anything.
                        json.put("editMode", false);
                        EquipLendAdapter.this.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Requests reservations for a single item (type "1") or a group (type "2"), always with
     * hideCancel "1"; the result arrives in onSuccess as getReserveRecord.
     */
    private void fetchReserveRecord(String type, String uuid) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();

        JSONObject para = new JSONObject();
        try {
            para.put("type", type);
            para.put("uuid", uuid);
            para.put("hideCancel", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient api = new ApiClient(this);
        String baseUrl = appSession.getTargetUrlBase();
        api.requestReserveRecord(baseUrl, para, appSession.getAccessToken());
    }

    /**
     * Sends action "a" with the tag text and the target equipment as bas_uuid; success arrives as
     * setEquipTag, which reloads the detail.
     */
    private void addEquipTag(String content, String bas_uuid) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();

        JSONObject para = new JSONObject();
        try {
            para.put("action", "a");
            para.put("tag_content", content);
            para.put("bas_uuid", bas_uuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient api = new ApiClient(this);
        String baseUrl = appSession.getTargetUrlBase();
        api.requestSetEquipTag(baseUrl, para, appSession.getAccessToken());
    }

    /**
     * Groups are fetched by group_uuid with type "2" and single items by uuid with type "1",
     * always from equipJson rather than from the record on screen.
     */
    private void loadEquipDetail() {
        if (equipJson.optString("type").equals("group")) {
            requestEquipDetail("2", equipJson.optString("group_uuid"));
        } else {
            requestEquipDetail("1", equipJson.optString("uuid"));
        }
    }

    private void loadEquipInfo() {
        // Must run before showEquipInfo and loadEquipDetail, which both read equipJson.
        equipJson = SchoolApp.getInstance().getUserProfile();
    }

    /**
     * Order matters: equipAdapter must exist before bindViews attaches it, and the views, inflater
     * and accountData before showEquipInfo draws tags. The profile is shown at once and replaced
     * when the server detail arrives.
     */
    private void initData() {
        appSession = SchoolApp.getInstance();

        accountData = AccountRepository.getInstance(this).getAccount();

        equipAdapter = new EquipLendAdapter(this);
        reserveAdapter = new EquipLendReserveAdapter(this, reserveList);
        inflater = LayoutInflater.from(this);

        loadEquipInfo();
        showTopFragment("詳細資訊", 600);
        bindViews();
        bindListeners();
        showEquipInfo(equipJson);
        loadEquipDetail();
    }

    /**
     * Draws the group layout when type is "group", otherwise the single-item layout, then the
     * shared reservation badge and lend status. It runs first with the profile and again with each
     * fetched record.
     */
    private void showEquipInfo(JSONObject json) {
        // Remembered so renderTags can redraw tags later without being passed the JSON.
        currentEquip = json;
        String type = json.optString("type");

        // 4 dp converted to pixels for the screen density, used as horizontal padding on the name.
        int paddingRight = (int) DensityUtil.dpToPx(4, this);
        if (type.equals("group")) {
            groupLayout.setVisibility(View.VISIBLE);
            singleLayout.setVisibility(View.GONE);
            groupTagCard.setVisibility(View.VISIBLE);

            String groupNameString = json.optString("group_name");
            groupText.setText(groupNameString);
            groupText.setPadding(paddingRight, 0, paddingRight, 0);

            String storageUnitUuid = json.optString("equip_storage_unit_uuid");
            // With no cached storage unit, the department text keeps its previous value.
            JSONObject storageUnitJson = EquipLendCache.storageUnits.get(storageUnitUuid);
            if (storageUnitJson != null) {
                String storageUnitName = storageUnitJson.optString("storage_unit_name");
                groupDeptText.setText(storageUnitName);
            }

            String placeString = json.optString("storage_loc");
            groupPlaceText.setText(placeString);

            JSONArray equips;
            if (json.has("equips"))
                equips = json.optJSONArray("equips");
            else
                equips = new JSONArray();

            // Replaced, not cleared; the adapter reads the field, so the new list takes effect at
            // the notifyDataSetChanged below.
            equipList = new ArrayList<>();
            // optJSONArray gives null when equips is present but not an array, so the count shows
            // 0 and the list stays empty.
            if (equips != null) {
                int numOfequips = equips.length();

                equipCountText.setText(String.valueOf(numOfequips));

                for (int i = 0; i < numOfequips; i++) {
                    try {
                        JSONObject item = equips.getJSONObject(i);
                        equipList.add(item);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                equipCountText.setText("0");
            }

            equipAdapter.notifyDataSetChanged();

        } else {
            groupLayout.setVisibility(View.GONE);
            singleLayout.setVisibility(View.VISIBLE);
            groupTagCard.setVisibility(View.GONE);

            String equipNameString = json.optString("equip_name");
            // A single item's name reuses groupText, padded on the right only.
            groupText.setText(equipNameString);
            groupText.setPadding(0,0,paddingRight,0);

            String accessoriesString = json.optString("fitting_memo");
            accessoriesText.setText(accessoriesString);

            String equipLibUuid = json.optString("equip_lib_uuid");
            JSONObject equipLibJson = new JSONObject();
            if (EquipLendCache.objectMap.containsKey(equipLibUuid))
                equipLibJson = EquipLendCache.objectMap.get(equipLibUuid);
            String equipTypeName = equipLibJson.optString("lib_name");
            typeText.setText(equipTypeName);

            String buyDateString = json.optString("purchase_date");
            String formatBuyDateString = DateTools.formatWithPattern(buyDateString, false, "71");
            buyDateText.setText(formatBuyDateString);

            String equipNoString = json.optString("equip_no");
            equipNoText.setText(equipNoString);

            String propertyNoString = json.optString("property_no");
            propertyNoText.setText(propertyNoString);

            String storageUnitUuid = json.optString("equip_storage_unit_uuid");
            JSONObject storageUnitJson = EquipLendCache.storageUnits.get(storageUnitUuid);
            if (storageUnitJson != null) {
                String storageUnitName = storageUnitJson.optString("storage_unit_name");
                schdeptText.setText(storageUnitName);
            }

            String placeString = json.optString("storage_loc");
            placeText.setText(placeString);

            String groupName = json.optString("group_name");
            // An empty group_name hides its row; the text is still set.
            if (groupName.isEmpty()) {
                groupNameLayout.setVisibility(View.GONE);
            }
            groupNameText.setText(groupName);

            // Each redraw of a single item starts its tags in view mode, including the reload
            // after a tag is added or deleted.
            renderTags(false);
        }

        // A missing or zero reserve_num hides the badge; e.g. 3 shows 預3, and tapping the badge
        // fetches the reservation list.
        int numOfReserve = json.optInt("reserve_num");

        if (numOfReserve > 0) {
            reserveTagCard.setVisibility(View.VISIBLE);
            String reserveString = String.format("預%d", numOfReserve);
            reserveText.setText(reserveString);

        } else {
            reserveTagCard.setVisibility(View.GONE);
        }

        String lendStatusString = json.optString("lend_status");

        // Hidden first, so the reason row appears only for status "99" with a non-empty memo.
        forbiddenLayout.setVisibility(View.GONE);

        // Each listed code sets the card colour and label; any other value leaves both as they
        // were.
        switch (lendStatusString) {
            case "00":
                statusCard.setCardBackgroundColor(Color.parseColor("#45a776"));
                statusText.setText("可借用");
                break;
            case "10":
                statusCard.setCardBackgroundColor(Color.parseColor("#f7a728"));
                statusText.setText("借用中");
                break;
            case "11":
                statusCard.setCardBackgroundColor(Color.parseColor("#eb4242"));
                statusText.setText("已逾期");
                break;
            case "99":
                statusCard.setCardBackgroundColor(Color.parseColor("#8b8b8b"));
                statusText.setText("不可借用");

                String memoString = json.optString("memo");
                if (memoString.isEmpty())
                    forbiddenLayout.setVisibility(View.GONE);
                else {
                    forbiddenLayout.setVisibility(View.VISIBLE);
                    forbiddenText.setText(memoString);
                }
                break;
        }
    }

    /**
     * Rebuilds the single-item tag area from currentEquip's tags, either in view mode with a
     * trailing edit link or in edit mode with the input row and per-tag delete icons. The edit
     * link and cancel button just call this again with the other flag.
     */
    private void renderTags(boolean editMode) {
        this.editMode = editMode;
        memoFlexboxLayout.removeAllViews();

        JSONArray tags = new JSONArray();
        if (currentEquip.has("tags"))
            tags = currentEquip.optJSONArray("tags");

        if (editMode) {
            memoEditLayout.setVisibility(View.VISIBLE);

            for (int i = 0; i < tags.length(); i++) {
                try {
                    View view = inflater.inflate(R.layout.dialog_equip_lend_edit_tag_item, null, false);
                    TextView textView = view.findViewById(R.id.typeText);
                    ImageView delBtn = view.findViewById(R.id.delIcon);

                    JSONObject item = tags.getJSONObject(i);
                    String content = item.optString("tag_content");
                    textView.setText(content);

                    // a tag can be deleted by its author, or by anyone when the admin flag is set
                    String tagUser = item.optString("tag_user");
                    boolean isDelBtnVisible = EquipLendCache.adminFlag.equals("1");

                    if (tagUser.equals(accountData.getIdentity()))
                        isDelBtnVisible = true;

                    if (isDelBtnVisible) {
                        delBtn.setVisibility(View.VISIBLE);
                        // Same visibility rule as the group rows, but confirmation goes through
                        // DeleteTagClickListener.
                        delBtn.setOnClickListener(new DeleteTagClickListener(EquipLendDetailActivity.this, content, item));
                    } else
                        delBtn.setVisibility(View.GONE);

                    memoFlexboxLayout.addView(view);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            memoEditLayout.setVisibility(View.GONE);
            for (int i = 0; i < tags.length(); i++) {
                try {
                    View view = inflater.inflate(R.layout.dialog_equip_lend_tag_item, null, false);
                    TextView textView = view.findViewById(R.id.typeText);

                    JSONObject item = tags.getJSONObject(i);
                    String content = item.optString("tag_content");
                    textView.setText(content);
                    memoFlexboxLayout.addView(view);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            TextView editBtn = new TextView(EquipLendDetailActivity.this);
            editBtn.setText("編輯");
            editBtn.setTextColor(Color.parseColor("#39819b"));
            editBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Switches the area to edit mode locally; no request is sent.
                    renderTags(true);
                }
            });
            memoFlexboxLayout.addView(editBtn);

        }
    }

    /**
     * Must run after setContentView and before showEquipInfo or bindListeners, which use these
     * fields. The main RecyclerView gets equipAdapter here, so it must already exist.
     */
    private void bindViews() {
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(equipAdapter);

        reserveTagCard = findViewById(R.id.reserveTag);
        groupTagCard = findViewById(R.id.groupTag);
        // These addBtn and cancelBtn belong to the page's single-item edit row; each group row
        // finds its own views under the same ids.
        addCard = findViewById(R.id.addBtn);
        cancelCard = findViewById(R.id.cancelBtn);
        groupText = findViewById(R.id.groupText);
        statusText = findViewById(R.id.statusText);
        // Shows the member count of a group.
        equipCountText = findViewById(R.id.equipDetailText);
        groupDeptText = findViewById(R.id.groupDeptText);
        groupPlaceText = findViewById(R.id.groupPlaceText);
        accessoriesText = findViewById(R.id.accessoriesText);
        typeText = findViewById(R.id.typeText);
        buyDateText = findViewById(R.id.buyDateText);
        equipNoText = findViewById(R.id.equipNoText);
        propertyNoText = findViewById(R.id.propertyNoText);
        schdeptText = findViewById(R.id.schdeptText);
        placeText = findViewById(R.id.placeText);
        forbiddenText = findViewById(R.id.forbiddenText);
        reserveText = findViewById(R.id.reserveText);
        groupNameText = findViewById(R.id.groupNameText);
        statusCard = findViewById(R.id.statusLayout);
        groupLayout = findViewById(R.id.groupLayout);
        singleLayout = findViewById(R.id.singleLayout);
        memoFlexboxLayout = findViewById(R.id.memoFlexboxLayout);
        memoEditLayout = findViewById(R.id.memoEditLayout);
        memoEdit = findViewById(R.id.memoEdit);
        forbiddenLayout = findViewById(R.id.forbiddenLayout);
        groupNameLayout = findViewById(R.id.groupNameLayout);
    }

    private void bindListeners() {
        // Reservations are requested for the same equipJson record as the detail; the dialog opens
        // when getReserveRecord succeeds.
        reserveTagCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (equipJson.optString("type").equals("group")) {
                    fetchReserveRecord("2", equipJson.optString("group_uuid"));
                } else {
                    fetchReserveRecord("1", equipJson.optString("uuid"));
                }
            }
        });

        addCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addTagFromInput();
            }
        });

        cancelCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves edit mode without sending anything.
                renderTags(false);
            }
        });
    }

    /**
     * Adds the toolbar fragment when the container is empty, otherwise replaces the existing one,
     * so the container holds a single toolbar.
     */
    private void showTopFragment(String title, int barWidth) {
        FragmentManager fmgr = getSupportFragmentManager();
        FragmentTransaction trans = fmgr.beginTransaction();
        Fragment fragment = fmgr.findFragmentById(R.id.modeltopLayout);

        if (fragment == null) {
            fragment = ToolbarFragment.newInstance(title, barWidth);
            trans.add(R.id.modeltopLayout, fragment);
            trans.commit();
        } else {
            fragment = ToolbarFragment.newInstance(title, barWidth);
            trans.replace(R.id.modeltopLayout, fragment);
            trans.commit();
        }
    }

    private void showReserveDialog(JSONArray data) {
        // When the app counts this as a rapid click, the fetched records are not shown.
        if (SchoolApp.getInstance().isRapidClick()) return;

        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogLayout = inflater.inflate(R.layout.dialog_equip_lend_reserve_list, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogLayout);

        TextView titleText = dialogLayout.findViewById(R.id.titleText);
        RecyclerView recyclerView = dialogLayout.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The shared reserveAdapter is reused for each dialog; setItems below gives it the new
        // rows.
        recyclerView.setAdapter(reserveAdapter);
        ImageView closeBtn = dialogLayout.findViewById(R.id.closeBtn);

        if (equipJson.optString("type").equals("group")) {
            titleText.setText(equipJson.optString("group_name"));
        } else {
            titleText.setText(equipJson.optString("equip_name"));
        }

        // Rebuilt from the response; entries that are not JSON objects are logged and skipped.
        reserveList = new ArrayList<JSONObject>();
        for (int i = 0; i < data.length(); i++) {
            try {
                JSONObject item = data.getJSONObject(i);
                reserveList.add(item);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        reserveAdapter.setItems(reserveList);

        AlertDialog dialog = builder.create();
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void addTagFromInput() {
        // Same empty-input check as the group rows; the tag is sent for equipJson's uuid, the item
        // from the profile.
        if (memoEdit.getText().length() < 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.notice)
                    .setMessage("請輸入設備註記")
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return;
        }

        addEquipTag(memoEdit.getText().toString(), equipJson.optString("uuid"));
    }

    /**
     * Called by both confirm listeners with a tag uuid; action "d" goes to the same setEquipTag
     * API as adding, so success takes the same reload path.
     */
    void requestDeleteTag(String uuid) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();

        JSONObject para = new JSONObject();
        try {
            para.put("action", "d");
            para.put("uuid", uuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient api = new ApiClient(this);
        String baseUrl = appSession.getTargetUrlBase();
        api.requestSetEquipTag(baseUrl, para, appSession.getAccessToken());
    }

    /**
     * The result arrives in onSuccess as getEquip and replaces what showEquipInfo drew from the
     * profile.
     */
    private void requestEquipDetail(String type, String uuid) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();

        JSONObject para = new JSONObject();
        try {
            para.put("type", type);
            para.put("uuid", uuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient api = new ApiClient(this);
        String baseUrl = appSession.getTargetUrlBase();
        api.requestEquip(baseUrl, para, appSession.getAccessToken());
    }

    /**
     * ActionListener callback, also reached from the back key below; it closes the page.
     */
    @Override
    public void onCancel() {
        this.finish();
    }

    /**
     * Confirm and reset2 do nothing on this page.
     */
    @Override
    public void onConfirm() {

    }

    @Override
    public void onReset2() {

    }

    @Override
    public void onFailure(JSONObject jsonObject, String apiName) {

        // Posted to the UI thread because it dismisses the dialog and shows an alert.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    progressDialog.dismiss();
                    String errorMessage = getString(R.string.unkoown_error);
                    // The server's message replaces the default text only when the key is present.
                    if (jsonObject.has("message"))
                        errorMessage = jsonObject.getString("message");
                    // Keeps the text after the first colon, e.g. "E01:Not found" becomes "Not
                    // found"; with no colon indexOf gives -1 and the whole text is kept.
                    errorMessage = errorMessage.substring(errorMessage.indexOf(":") + 1);

                    AlertDialog.Builder builder = new AlertDialog.Builder(EquipLendDetailActivity.this);
                    builder.setTitle(R.string.error)
                            .setMessage(errorMessage)
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        // The layout must be set before initData looks up views.
        setContentView(R.layout.models_equip_lend_detail);
        initData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event is handled, and returning true stops the default back action;
        // repeats from a held key fall through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSuccess(JSONArray paraArray, String apiName, JSONObject paraHeader) {
        AppLog.log(className, "ApiName = " + apiName + " para = " + paraArray);

        // Each case posts its UI work to the main thread and dismisses the progress dialog; any
        // other apiName is ignored.
        switch (apiName) {
            case "getEquip":
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        try {
                            // Only the first element is used; an empty array throws, is logged,
                            // and leaves the previous detail on screen.
                            JSONObject json = paraArray.getJSONObject(0);
                            // Copies type from the profile so showEquipInfo takes the same group
                            // or single branch as before.
                            json.put("type", equipJson.opt("type"));
                            showEquipInfo(json);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
            case "setEquipTag":
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // RESULT_OK tells the calling screen that tags changed; the detail is then
                        // fetched again so the new tags are shown.
                        setResult(RESULT_OK);
                        progressDialog.dismiss();
                        loadEquipDetail();
                    }
                });
                break;
            case "getReserveRecord":
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        // The raw response array becomes the dialog's rows.
                        showReserveDialog(paraArray);
                    }
                });
                break;
        }
    }
}
