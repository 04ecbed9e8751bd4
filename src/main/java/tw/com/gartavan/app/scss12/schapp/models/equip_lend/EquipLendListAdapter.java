/*
 * Renders equipment cards for the lending list. Each card takes its color and status label from
 * lend_status, shows group, library and reservation tags and up to two icons, and shows action
 * buttons chosen by lendFilter, viewMode and the manage permissions in EquipLendCache. Every tap
 * goes to the hosting Context, which the constructor casts to EquipLendActionListener, so the host
 * must implement that interface or construction throws ClassCastException. The host reads the
 * action string to tell a plain card tap ("") from "reserve", "notify" and "lend".
 */
package tw.com.gartavan.app.scss12.schapp.models.equip_lend;

import app.util.DensityUtil;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

class EquipLendListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final EquipLendActionListener listener;
    private ArrayList<JSONObject> items;
    private final LayoutInflater inflater;

    /**
     * Only viewMode 2 can show the lend button; the default 0 never does.
     */
    private int viewMode = 0;
    /**
     * "1" makes rows show borrower, notify, recall and lend controls. Any other value, including
     * the default "0", shows the reserve button for statuses 11, 10 and 00.
     */
    private String lendFilter = "0";

    public EquipLendListAdapter(Context context, ArrayList<JSONObject> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.listener = (EquipLendActionListener) context;
        this.items = items;
    }

    /**
     * Swaps the list reference and rebinds every row.
     */
    public void setData(ArrayList<JSONObject> items) {
        this.items = items;
        this.notifyDataSetChanged();
    }

    /**
     * Unlike setViewMode, this does not refresh; rows already bound keep their old buttons until
     * the next bind or setData.
     */
    public void setLendFilter(String lendFilter) {
        this.lendFilter = lendFilter;
    }

    /**
     * Rebinds all rows so lend button visibility is worked out again under the new mode.
     */
    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int i) {
        EquipLendListViewHolder eqHolder = (EquipLendListViewHolder) holder;

        final JSONObject item = this.items.get(i);
        String equipName = item.optString("equip_name");
        String lendStatus = item.optString("lend_status");
        String type = item.optString("type");
        String equipLibUuid = item.optString("equip_lib_uuid");

        // Without a cache entry libName becomes "" and the type label is hidden further down.
        JSONObject equipLib = new JSONObject();
        if (EquipLendCache.objectMap.containsKey(equipLibUuid)) {
            equipLib = EquipLendCache.objectMap.get(equipLibUuid);
        }

        String libName = equipLib.optString("lib_name");
        String groupName = item.optString("group_name");
        JSONArray tags;
        // If tags exists but is not an array, optJSONArray returns null, and the null check before
        // the more icon treats that as no tags.
        if (item.has("tags")) tags = item.optJSONArray("tags");
        else tags = new JSONArray();

        String memo = item.optString("memo");
        String lendUsername = item.optString("lend_username");
        String lendText =  String.format("借用人：%s", lendUsername);

        eqHolder.titleText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        eqHolder.titleText.getPaint().setAntiAlias(true);

        eqHolder.titleText.setText(equipName);
        eqHolder.typeText.setText(libName);

        // Holders are recycled, so every button and the borrower text are hidden first and each
        // status case turns on only what it needs. A row that showed a notify button and is
        // rebound with status "99" ends up with no buttons.
        eqHolder.reserveBtn.setVisibility(View.GONE);
        eqHolder.notifyBtn.setVisibility(View.GONE);
        eqHolder.recallBtn.setVisibility(View.GONE);
        eqHolder.userText.setVisibility(View.GONE);
        eqHolder.lendBtn.setVisibility(View.GONE);

        String equipStorageUnitUuid = item.optString("equip_storage_unit_uuid");


        // Counts the right-side icons: the forbidden icon (status 99 with a memo) and the more
        // icon (at least one tag). The total, 0 to 2, sets the title's right padding.
        int showedViewCount = 0;
        // A lend_status outside these four cases sets no card color or status text, so the
        // recycled card keeps the previous values.
        switch (lendStatus) {
            case "11": // 已逾期
                eqHolder.cardLayout.setCardBackgroundColor(Color.parseColor("#eb4242"));
                eqHolder.statusText.setText("已逾期");

                // Overdue items under filter "1" offer recall and name the borrower; otherwise
                // they can only be reserved.
                if (lendFilter.equals("1")) {
                    eqHolder.recallBtn.setVisibility(View.VISIBLE);
                    eqHolder.userText.setVisibility(View.VISIBLE);
                    eqHolder.userText.setText(lendText);
                } else {
                    eqHolder.reserveBtn.setVisibility(View.VISIBLE);
                }

                break;
            case "10": // 借用中
                eqHolder.cardLayout.setCardBackgroundColor(Color.parseColor("#f7a728"));
                eqHolder.statusText.setText("借用中");

                if (lendFilter.equals("1")) {
                    eqHolder.notifyBtn.setVisibility(View.VISIBLE);
                    eqHolder.userText.setVisibility(View.VISIBLE);
                    eqHolder.userText.setText(lendText);
                } else {
                    eqHolder.reserveBtn.setVisibility(View.VISIBLE);
                }

                break;
            case "00": // 可借用
                eqHolder.cardLayout.setCardBackgroundColor(Color.parseColor("#45a776"));
                eqHolder.statusText.setText("可借用");
                // The lend button also needs viewMode 2. With manageType "2" and an item whose
                // equip_storage_unit_uuid is a key of EquipLendCache.stringMap, it appears; with
                // the same manageType and an unlisted unit it does not.
                if (lendFilter.equals("1")) {
                    // "1" may lend everything, "2" only items of its own storage units
                    if (viewMode == 2 && (EquipLendCache.manageType.equals("1") ||
                            (EquipLendCache.manageType.equals("2") && EquipLendCache.stringMap.containsKey(equipStorageUnitUuid)))) {
                        eqHolder.lendBtn.setVisibility(View.VISIBLE);
                    }
                } else {
                    eqHolder.reserveBtn.setVisibility(View.VISIBLE);
                }
                break;
            case "99": // 不可借用
                eqHolder.cardLayout.setCardBackgroundColor(Color.parseColor("#8b8b8b"));
                eqHolder.statusText.setText("不可借用");
                // Unavailable items get no action button because all buttons were hidden before
                // the switch; a non-empty memo only adds the forbidden icon.
                if (memo.isEmpty()) {
                    eqHolder.forbiddenIcon.setVisibility(View.GONE);
                } else {
                    eqHolder.forbiddenIcon.setVisibility(View.VISIBLE);
                    showedViewCount++;
                }
                break;
        }

        // Group rows replace the title with group_name and show groupTag2. The per-item group tag
        // is set INVISIBLE, which keeps its space, while the type label is set GONE, which removes
        // it.
        if (type.equals("group")) {
            eqHolder.groupTag2.setVisibility(View.VISIBLE);
            eqHolder.groupTag.setVisibility(View.INVISIBLE);
            eqHolder.groupText.setVisibility(View.INVISIBLE);
            eqHolder.titleText.setText(groupName);
            eqHolder.typeText.setVisibility(View.GONE);
        } else {
            eqHolder.groupTag2.setVisibility(View.GONE);
            // Items with no group_name hide the group tag but keep its space.
            if (groupName.isEmpty()) {
                eqHolder.groupTag.setVisibility(View.INVISIBLE);
                eqHolder.groupText.setVisibility(View.INVISIBLE);
            } else {
                eqHolder.groupTag.setVisibility(View.VISIBLE);
                eqHolder.groupText.setVisibility(View.VISIBLE);
                eqHolder.groupText.setText(groupName);
            }

            if (libName.isEmpty()) {
                eqHolder.typeText.setVisibility(View.GONE);
            } else {
                eqHolder.typeText.setVisibility(View.VISIBLE);
            }
        }

        // optInt gives 0 when reserve_num is missing or not a number, which hides the tag; a value
        // of 2 shows "預2".
        int reserveNum = item.optInt("reserve_num");
        if (reserveNum > 0) {
            eqHolder.reserveTag.setVisibility(View.VISIBLE);
            String reserveText = String.format("預%d", reserveNum);
            eqHolder.reserveText.setText(reserveText);
        } else {
            eqHolder.reserveTag.setVisibility(View.GONE);
        }

        if (tags != null && tags.length() >= 1) {
            eqHolder.moreIcon.setVisibility(View.VISIBLE);
            showedViewCount++;
        } else {
            eqHolder.moreIcon.setVisibility(View.GONE);
        }

        // This block has the final say on both icons, overriding visibility set earlier. Right
        // padding keeps the title clear of the icons: 48 dp for two, 24 dp for one, 0 for none.
        if (showedViewCount == 2) {
            int dp = (int) DensityUtil.dpToPx(48.0F, this.context);
            eqHolder.titleText.setPadding(0, 0, dp, 0);
            eqHolder.forbiddenIcon.setVisibility(View.VISIBLE);
            eqHolder.moreIcon.setVisibility(View.VISIBLE);
        } else if (showedViewCount == 1) {
            int dp = (int) DensityUtil.dpToPx(24.0F, this.context);
            eqHolder.titleText.setPadding(0, 0, dp, 0);
            eqHolder.forbiddenIcon.setVisibility(View.GONE);
            eqHolder.moreIcon.setVisibility(View.VISIBLE);
        } else {
            int dp = (int) DensityUtil.dpToPx(0.0F, this.context);
            eqHolder.titleText.setPadding(0, 0, dp, 0);
            eqHolder.forbiddenIcon.setVisibility(View.GONE);
            eqHolder.moreIcon.setVisibility(View.GONE);
        }

        // A tap on the card body sends an empty action string.
        eqHolder.cardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAction(item, "");
            }
        });

        eqHolder.reserveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAction(item, "reserve");
            }
        });

        eqHolder.notifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAction(item, "notify");
            }
        });

        // The recall button reports the same "notify" action as the notify button.
        eqHolder.recallBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAction(item, "notify");
            }
        });

        eqHolder.lendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAction(item, "lend");
            }
        });

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the card itself.
        View view = this.inflater.inflate(R.layout.models_equip_lend_list_item, parent, false);
        return new EquipLendListViewHolder(view);
    }

    /**
     * Caches the card's views; the card itself is found by the id layout.
     */
    class EquipLendListViewHolder extends RecyclerView.ViewHolder {

        CardView cardLayout;
        TextView statusText;
        TextView titleText;
        CardView groupTag;
        TextView groupText;
        CardView groupTag2;
        TextView typeText;
        CardView reserveTag;
        TextView reserveText;
        CardView reserveBtn;
        CardView recallBtn;
        CardView notifyBtn;
        CardView lendBtn;
        AlleTextView userText;
        ImageView forbiddenIcon;
        ImageView moreIcon;

        EquipLendListViewHolder(@NonNull View itemView) {
            super(itemView);
            cardLayout = itemView.findViewById(R.id.layout);
            statusText = itemView.findViewById(R.id.statusText);
            titleText = itemView.findViewById(R.id.titleText);
            groupTag = itemView.findViewById(R.id.groupTag);
            groupText = itemView.findViewById(R.id.groupText);
            groupTag2 = itemView.findViewById(R.id.groupTag2);
            typeText = itemView.findViewById(R.id.typeText);
            reserveTag = itemView.findViewById(R.id.reserveTag);
            reserveText = itemView.findViewById(R.id.reserveText);
            reserveBtn = itemView.findViewById(R.id.reserveBtn);
            userText = itemView.findViewById(R.id.userText);
            notifyBtn = itemView.findViewById(R.id.notifyBtn);
            recallBtn = itemView.findViewById(R.id.recallBtn);
            moreIcon = itemView.findViewById(R.id.moreIcon);
            forbiddenIcon = itemView.findViewById(R.id.forbiddenIcon);
            lendBtn = itemView.findViewById(R.id.lendBtn);
        }
    }

}
