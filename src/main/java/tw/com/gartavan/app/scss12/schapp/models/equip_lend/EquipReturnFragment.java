/*
 * Collects equipment to return, shows it in a list and returns it all as one batch. Items come in
 * through addItem, either from a typed number checked by the host activity or from the scan
 * activity's result. They are deduplicated by uuid, or by group_uuid for groups, and kept in
 * equipItems, which the adapter reads directly. Per-item actions store selectedIndex,
 * selectedTagIndex and selectedUuid before calling the host activity, and the public callbacks
 * updateSelectedItem, removeTag and confirmAddTag act on those same fields. During a batch,
 * onItemReturned counts completions against totalCount and switches to the success screen once
 * that count is reached.
 */
package tw.com.gartavan.app.scss12.schapp.models.equip_lend;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import app.core.SchoolApp;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DensityUtil;

public class EquipReturnFragment extends Fragment {

    /**
     * The adapter's Log calls use this tag too, along with the fragment's own AppLog and Log
     * calls.
     */
    String logTag = "ReturnFragment";
    private Context context;
    private ProgressDialog progressDialog;
    ConstraintLayout successLayout;
    TextView noTitleText, countText, successText;
    EditText noInput;
    CardView addButton, confirmButton, listCard;
    LinearLayout hintLayout;
    ImageView scanButton;
    EquipItemAdapter adapter;

    private RecyclerView recyclerView;
    /**
     * The adapter is built with this same list and setItems always passes it back, so the fragment
     * and adapter always work on one shared list.
     */
    private ArrayList<JSONObject> equipItems = new ArrayList<>();
    /**
     * Used as a set of keys already in the list, and every value stored is "". A key is the item's
     * uuid, or its group_uuid for a group.
     */
    private HashMap<String, String> addedUuids = new HashMap<>();
    private AccountData accountData;
    /**
     * totalCount is fixed when a batch starts, and finishedCount is compared against it in
     * onItemReturned.
     */
    int totalCount = 0, finishedCount = 0, failCount = 0;

    public EquipReturnFragment() {
        // The launchers are registered in the constructor because AndroidX only allows
        // registerForActivityResult before the fragment is created. Registering them later, such
        // as in a click handler, throws.
        scanLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                this::onScanResult);
        cameraPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onCameraPermissionResult);
        detailLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onTagAddResult);
    }

    public static EquipReturnFragment newInstance() {
        // Takes no arguments and sets no argument Bundle, because all state is gathered while the
        // screen is in use.
        return new EquipReturnFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // accountData is read in onAttach, before any view exists, so showMemoDialog can use its
        // name later.
        accountData = AccountRepository.getInstance(context).getAccount();
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_equip_lend_return, container, false);
        // The fields must be bound first, because showNoReturnHint and setListeners dereference
        // them right away.
        bindViews(view);
        showNoReturnHint();
        setListeners();

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setHasFixedSize(true);
        // The adapter gets the fragment's own list reference rather than a copy.
        adapter = new EquipItemAdapter(context, equipItems);
        recyclerView.setAdapter(adapter);

        return view;
    }

    private void bindViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        noTitleText = (TextView) view.findViewById(R.id.notitletext);
        countText = (TextView) view.findViewById(R.id.countText);
        successText = (TextView) view.findViewById(R.id.sucText);
        noInput = (EditText) view.findViewById(R.id.noEdit);
        addButton = (CardView) view.findViewById(R.id.addBtn);
        confirmButton = (CardView) view.findViewById(R.id.confirmBtn);
        scanButton = (ImageView) view.findViewById(R.id.scanBtn);
        successLayout = (ConstraintLayout) view.findViewById(R.id.successLayout);
        listCard = (CardView) view.findViewById(R.id.listCard);
        hintLayout = (LinearLayout) view.findViewById(R.id.hintLayout);
    }

    private void setListeners() {
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host activity checks the typed number in "return" mode, and getActivity()
                // must be an EquipLendBorrowReturnActivity or the cast throws. The text is not
                // trimmed, so only a truly empty field brings up the notice.
                String equipNo = noInput.getText().toString();
                if (equipNo.isEmpty()) {
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.notice)
                            .setMessage("請輸入設備編號/財產編號")
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                    return;
                }
                ((EquipLendBorrowReturnActivity) getActivity()).checkEquipTag(equipNo, "return");
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnAllEquipment();
            }
        });

        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Scanning starts with a camera permission request, and onCameraPermissionResult
                // opens the scanner only if it is granted.
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
            }
        });
    }

    private void showNoReturnHint() {
        // The string resource holds HTML markup, so Html.fromHtml renders it as styled text.
        noTitleText.setText(Html.fromHtml(getResources().getString(R.string.equipnoretstring)));
    }

    public void addItem(JSONObject object) {
        // If the success screen from the last batch is still showing, adding an item brings the
        // list back and starts a new batch.
        if (successLayout.getVisibility() == View.VISIBLE) {
            listCard.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.VISIBLE);
            successLayout.setVisibility(View.GONE);
        }
        // The input is cleared even when the item is rejected or is a duplicate.
        noInput.setText("");
        String lendStatus = object.optString("lend_status");
        // Only lend_status "10" or "11" is accepted. A missing key gives "" from optString, so it
        // is rejected too and the hint layout is shown instead.
        if (!lendStatus.equals("10") && !lendStatus.equals("11")) {
            hintLayout.setVisibility(View.VISIBLE);
            return;
        }
        String type = object.optString("type");
        String uuid = object.optString("uuid");
        // A group is keyed by group_uuid, so scanning two members of the same group adds only one
        // row.
        if (type.equals("group")) {
            uuid = object.optString("group_uuid");
        }
        // A duplicate is ignored without any message, and the keyboard is hidden only when an item
        // is actually added.
        if (!addedUuids.containsKey(uuid)) {
            addedUuids.put(uuid, "");
            equipItems.add(object);
            adapter.setItems(equipItems);
            updateCountText();
            DensityUtil.hideKeyboard(context, noInput);
        }
    }

    public void updateSelectedItem(JSONObject object) {
        // Replaces the row at selectedIndex, which a row click last set. selectedIndex must still
        // be a valid index, or the remove throws IndexOutOfBoundsException.
        equipItems.remove(selectedIndex);
        equipItems.add(selectedIndex, object);
        adapter.notifyDataSetChanged();
    }

    public void confirmAddTag() {
        // dialog is the memo dialog from showMemoDialog, so that dialog must have been shown first
        // or this dereferences null. The tag is then checked again for selectedUuid in "addTag"
        // mode.
        dialog.dismiss();
        ((EquipLendBorrowReturnActivity) getActivity()).checkEquipTag(selectedUuid, "addTag");
    }

    public void removeItem(int position, String uuid) {
        // Removing the key lets the same item be added again later.
        addedUuids.remove(uuid);
        equipItems.remove(position);
        adapter.setItems(equipItems);
        updateCountText();
    }

    private void returnAllEquipment() {
        // An empty list shows a notice and sends no return requests.
        if (equipItems.size() < 1) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.notice)
                    .setMessage("請加入設備")
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return;
        }
        // The counters are reset for each batch, and totalCount is taken before any request goes
        // out.
        totalCount = equipItems.size();
        finishedCount = 0;
        failCount = 0;
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();

        // Sends one returnScanned call per item, and the progress dialog stays open until
        // onItemReturned has run totalCount times. For example, with 3 items the third call
        // dismisses it and shows "共 3 樣設備已歸還成功！".
        for (int i = 0; i < equipItems.size(); i++) {
            JSONObject object = equipItems.get(i);
            ((EquipLendBorrowReturnActivity) getActivity()).returnScanned(object);
        }
    }

    public void onItemReturned() {
        finishedCount++;
        // This uses >= rather than ==, so extra calls after the batch is done only redo the
        // success screen. After success the items are cleared from equipItems and addedUuids,
        // so they are not queued again.
        if (finishedCount >= totalCount) {
            progressDialog.dismiss();
            equipItems.clear();
            addedUuids.clear();
            adapter.setItems(equipItems);
            updateCountText();
            listCard.setVisibility(View.GONE);
            confirmButton.setVisibility(View.GONE);
            successLayout.setVisibility(View.VISIBLE);
            successText.setText(String.format("共 %d 樣設備已歸還成功！", totalCount));
        }
    }

    public void removeTag() {
        try {
            // Uses the indexes set in the delete confirmation. JSONArray.remove changes the tags
            // array inside the list item itself, so rebinding redraws without it. Any exception,
            // such as a stale selectedIndex, is caught and leaves the list unchanged.
            JSONArray tags = equipItems.get(selectedIndex).optJSONArray("tags");
            if (tags != null) {
                tags.remove(selectedTagIndex);
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {

        }
    }

    private void updateCountText() {
        // The text comes from the list size, so 2 items gives "共 2 樣設備".
        String s = String.format("共 %d 樣設備", equipItems.size());
        countText.setText(s);
    }

    /**
     * Selection state is shared between the adapter's click handlers and the public callbacks. It
     * is set before each call to the host activity so that the callback can find the same row.
     */
    int selectedIndex = 0, selectedTagIndex = 0;
    String selectedUuid = "";
    /**
     * Holds the most recent memo dialog so confirmAddTag can dismiss it.
     */
    AlertDialog dialog;

    /**
     * Builds the tag memo as "status:accountName text", so status 缺件, name N and typed text x give
     * "缺件:N x".
     */
    private void showMemoDialog(String status) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_equip_lend_add_tags, null);
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(context);
        alt_bld.setView(view);

        ImageView closeBtn = (ImageView) view.findViewById(R.id.closeBtn);

        EditText memoEdit = (EditText) view.findViewById(R.id.memoEdit);

        CardView falseBtn = (CardView) view.findViewById(R.id.falseBtn);
        CardView trueBtn = (CardView) view.findViewById(R.id.trueBtn);

        trueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This does not dismiss the dialog. It stays open until confirmAddTag, or the
                // close or cancel button, dismisses it.
                String memo = String.format("%s:%s %s", status, accountData.getName(), memoEdit.getText().toString());
                ((EquipLendBorrowReturnActivity) getActivity()).addEquipTag(memo, selectedUuid);
            }
        });

        dialog = alt_bld.create();
        // The dialog is not cancelable, so back presses and outside taps do not close it.
        dialog.setCancelable(false);
        // A transparent window background lets the inflated layout's own shape show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        falseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cancel button reuses the close button's handler, so both just dismiss the
                // dialog.
                closeBtn.performClick();
            }
        });

        dialog.show();
    }

    ActivityResultLauncher<Intent> scanLauncher;

    private void onScanResult(ActivityResult result) {
        AppLog.log(logTag, "");
        // Any result other than RESULT_OK, such as a cancelled scan, is ignored.
        if (result.getResultCode() == Activity.RESULT_OK) {
            // The scanner returns the item as a JSON string in the "object" extra. Bad JSON is
            // rethrown as a RuntimeException rather than handled.
            String objstr = result.getData().getStringExtra("object");
            Log.d(logTag, "objstr = " + objstr);
            JSONObject object;
            try {
                object = new JSONObject(objstr);
                addItem(object);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }

    ActivityResultLauncher<String> cameraPermissionLauncher;

    private void onCameraPermissionResult(Boolean result) {
        if (result) {
            Intent intent = new Intent(context, EquipLendScanActivity.class);
            // The scanner is started with the "from" extra set to "borrow".
            intent.putExtra("from", "borrow");
            scanLauncher.launch(intent);
        } else {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.notice)
                    .setMessage("需要相機權限才能開啟掃描功能，請前往設定畫面，替校務系統開啟相機權限")
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        }
    }

    ActivityResultLauncher<Intent> detailLauncher;

    private void onTagAddResult(ActivityResult result) {
        AppLog.log(logTag, "");
        // When the detail screen ends with RESULT_OK, the tags of the selected item are checked
        // again in "addTag" mode.
        if (result.getResultCode() == Activity.RESULT_OK) {
            ((EquipLendBorrowReturnActivity) getActivity()).checkEquipTag(selectedUuid, "addTag");
        }
    }

    /**
     * Each listener set in onBindViewHolder captures that row's bind-time position and object.
     * Every list change goes through notifyDataSetChanged, which rebinds all rows, so those
     * captured positions are refreshed after each change.
     */
    public class EquipItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;
        private ArrayList<JSONObject> items;
        private final Context context;

        public EquipItemAdapter(Context context, ArrayList<JSONObject> items) {
            inflater = LayoutInflater.from(context);
            this.items = items;
            this.context = context;
        }

        public void setItems(ArrayList<JSONObject> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
            EquipItemViewHolder viewHolder = (EquipItemViewHolder) holder;
            JSONObject object = items.get(position);
            Log.d(logTag, "object = " + object);
            String type = object.optString("type");
            String equip_name = object.optString("equip_name");
            String lib_uuid = object.optString("equip_lib_uuid");
            // Gets the library name from EquipLendCache by equip_lib_uuid. An unknown id gives "",
            // because optString on an empty JSONObject returns "".
            String lib_name = EquipLendCache.objectMap.containsKey(lib_uuid) ? EquipLendCache.objectMap.get(lib_uuid).optString("lib_name") : new JSONObject().optString("lib_name");
            String lend_status = object.optString("lend_status");
            String s_return = object.optString("s_return_time");
            String status = object.optString("datas_type");
            String e_lend_time = object.optString("e_lend_time");
            String lend_username = String.format("借用人：%s", object.optString("lend_username"));
            String uuid = object.optString("uuid");
            // A group row shows group_name and is keyed by group_uuid, which matches the key
            // addItem used.
            if (type.equals("group")) {
                uuid = object.optString("group_uuid");
                equip_name = object.optString("group_name");
            }
            // Copied to an effectively final variable so the delete listener can capture it.
            String finalUuid = uuid;
            JSONArray tags = object.optJSONArray("tags");
            // A missing equips array counts as empty, so the group count shows 0 instead of
            // failing.
            JSONArray equips = object.has("equips") ? object.optJSONArray("equips") : new JSONArray();

            // setFlags replaces all paint flags, including anti-aliasing, so anti-aliasing is
            // turned back on right after underlining.
            viewHolder.titleText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            viewHolder.titleText.getPaint().setAntiAlias(true);
            viewHolder.titleText.setText(equip_name);

            viewHolder.typeText.setText(lib_name);

            viewHolder.nameText.setText(lend_username);

            // A group row shows the group badge and its equipment count and hides the library
            // name. A single item shows the library name only when it is not empty.
            if (type.equals("group")) {
                viewHolder.groupText.setVisibility(View.VISIBLE);
                viewHolder.typeText.setVisibility(View.GONE);
                viewHolder.countText.setVisibility(View.VISIBLE);
                viewHolder.countText.setText(String.format("設備數量：%d", equips.length()));
            } else {
                viewHolder.groupText.setVisibility(View.GONE);
                if (lib_name.isEmpty()) {
                    viewHolder.typeText.setVisibility(View.GONE);
                } else {
                    viewHolder.typeText.setVisibility(View.VISIBLE);
                }
                viewHolder.countText.setVisibility(View.GONE);
            }

            // The last row has no divider under it.
            if (position == getItemCount() - 1) {
                viewHolder.divider.setVisibility(View.GONE);
            } else {
                viewHolder.divider.setVisibility(View.VISIBLE);
            }

            // View holders are recycled, so old tag views are cleared first. Without this, tags
            // from a previous row would pile up.
            viewHolder.memoLayout.removeAllViews();
            if (tags != null) {
                for (int i = 0; i < tags.length(); i++) {
                    try {
                        View tagView = inflater.inflate(R.layout.dialog_equip_lend_edit_tag_item, null, false);

                        TextView typeText = (TextView) tagView.findViewById(R.id.typeText);
                        ImageView delIcon = (ImageView) tagView.findViewById(R.id.delIcon);
                        LinearLayout tagLayout = (LinearLayout) tagView.findViewById(R.id.layout);

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // Weight 0 with wrap_content keeps each tag chip only as wide as its text.
                        params.weight = 0;

                        tagLayout.setLayoutParams(params);

                        JSONObject tagObject = tags.getJSONObject(i);
                        String tagContent = tagObject.optString("tag_content");
                        typeText.setText(tagContent);
                        delIcon.setVisibility(View.VISIBLE);
                        // Captures this tag's index for the delete confirmation below.
                        final int tagIndex = i;
                        delIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String s = String.format("是否刪除註記『%s』？", tagContent);
                                new AlertDialog.Builder(EquipReturnFragment.this.context)
                                        .setTitle(R.string.notice)
                                        .setMessage(s)
                                        .setPositiveButton(
                                                R.string.confirm, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // The selection is stored only after the user
                                                        // confirms. The tag's own uuid is then sent for
                                                        // deletion, and removeTag later uses these indexes.
                                                        selectedIndex = position;
                                                        selectedTagIndex = tagIndex;
                                                        ((EquipLendBorrowReturnActivity) getActivity()).deleteEquipTag(tagObject.optString("uuid"));
                                                    }
                                                }
                                        )
                                        .setNeutralButton(
                                                R.string.cancel, null
                                        )
                                        .show();
                            }
                        });
                        viewHolder.memoLayout.addView(tagView);
                    } catch (Exception e) {
                        // A bad tag entry is skipped, and the other tags in the row still show.
                        e.printStackTrace();
                    }

                }
            }

            viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // selectedUuid is read before uuid is overwritten, so a group keeps its
                    // original uuid here. For a group, the list item's uuid is then replaced in
                    // place with equip_bas_uuid before the object is set as SchoolApp's user
                    // profile.
                    selectedIndex = position;
                    selectedUuid = object.optString("uuid");
                    try {
                        if (type.equals("group")) {
                            object.put("uuid", object.opt("equip_bas_uuid"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    SchoolApp.getInstance().setUserProfile(object);
                    Intent intent = new Intent(context, EquipLendDetailActivity.class);
                    detailLauncher.launch(intent);
                }
            });

            viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses the key from bind time, group_uuid for groups, which matches the key
                    // addItem put into addedUuids.
                    removeItem(position, finalUuid);
                }
            });

            viewHolder.lackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The 缺件, 故障 and 遺失 buttons all work the same way and differ only in the
                    // status label passed to showMemoDialog.
                    selectedIndex = position;
                    selectedUuid = object.optString("uuid");
                    showMemoDialog("缺件");
                }
            });

            viewHolder.brokenButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedIndex = position;
                    selectedUuid = object.optString("uuid");
                    showMemoDialog("故障");
                }
            });

            viewHolder.lostButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedIndex = position;
                    selectedUuid = object.optString("uuid");
                    showMemoDialog("遺失");
                }
            });
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Passes the parent for layout params but does not attach, because RecyclerView
            // attaches item views itself.
            View view = inflater.inflate(R.layout.fragment_equip_lend_return_item, parent, false);

            return new EquipItemViewHolder(view);
        }

        class EquipItemViewHolder extends RecyclerView.ViewHolder {

            LinearLayout itemLayout, memoLayout;
            CardView groupText, lackButton, brokenButton, lostButton;
            TextView titleText, typeText, divider, countText;
            ImageView deleteButton;
            AlleTextView nameText;

            /**
             * Looks up each child view once when the holder is created, so onBindViewHolder does
             * no findViewById calls.
             */
            EquipItemViewHolder(View itemView) {
                super(itemView);
                itemLayout = (LinearLayout) itemView.findViewById(R.id.layout);
                memoLayout = (LinearLayout) itemView.findViewById(R.id.memoLayout);
                groupText = (CardView) itemView.findViewById(R.id.groupText);
                lackButton = (CardView) itemView.findViewById(R.id.lackBtn);
                brokenButton = (CardView) itemView.findViewById(R.id.brokenBtn);
                lostButton = (CardView) itemView.findViewById(R.id.lostBtn);
                titleText = (TextView) itemView.findViewById(R.id.titleText);
                typeText = (TextView) itemView.findViewById(R.id.typeText);
                divider = (TextView) itemView.findViewById(R.id.divider);
                countText = (TextView) itemView.findViewById(R.id.countText);
                deleteButton = (ImageView) itemView.findViewById(R.id.delBtn);
                nameText = (AlleTextView) itemView.findViewById(R.id.nameText);
            }
        }
    }
}
