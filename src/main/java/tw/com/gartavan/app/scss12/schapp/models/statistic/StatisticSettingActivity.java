/*
 * Provides a settings screen where the user manages groups of statistic cards. It loads the
 * library of available query cards and the user's card groups from the big-data API. The groups
 * are shown as tabs and in an editable list, and the selected group's cards are shown in a
 * reorderable list. Every request goes through a new BigdataApi with this activity as callback,
 * and onSuccess dispatches on the API name; every successful change calls fetchGroups again, whose
 * reply rebuilds groups, the tab fragment and the card list. The fields groups, cards,
 * selectedIndex, selectedQueries, queryTitles and editable are shared by the adapters, the drag
 * helper and the dialogs.
 */
package tw.com.gartavan.app.scss12.schapp.models.statistic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.BigdataApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.TabFragment;
import app.core.TabSelectListener;
import app.data.AccountRepository;
import app.model.AccountData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class StatisticSettingActivity extends NetworkStatusActivity implements ActionListener, ApiCallback, TabSelectListener {
    /**
     * Simple class name, taken from the text after the last dot of the full name and used as the
     * log tag; for example "a.b.StatisticSettingActivity" becomes "StatisticSettingActivity".
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp schoolApp;
    private AccountData account;

    private RecyclerView recyclerView;
    private RecyclerView groupRecyclerView;
    private CardAdapter cardAdapter;
    private GroupAdapter groupAdapter;
    private AlleTextView cardSwitchBtn;
    private AlleTextView groupSwitchBtn;
    private LinearLayout cardLayout;
    private LinearLayout groupLayout;
    private LinearLayout newBtn;
    private LinearLayout newGroupBtn;
    private AlleTextView hintText;
    /**
     * Starts empty so that the first switchTab call, with either "card" or "group", is not skipped
     * by the equality check.
     */
    private String currentTab = "";
    /**
     * Items of the selected group, rebuilt by showSelectedGroup; the list order is both the
     * display order and the order sent to the server after a drag.
     */
    private List<JSONObject> cards = new ArrayList<>();
    /**
     * Used as a set of the query ids already in the selected group (the values are always empty
     * strings); the add-card dialog leaves these ids out.
     */
    private HashMap<Integer, String> selectedQueries = new HashMap<>();

    /**
     * Full card library from the getBigdataLib reply; the add-card dialog offers the entries that
     * are not yet in the group.
     */
    private JSONArray libs = new JSONArray();
    /**
     * Maps query_id to library title; setLibs only adds entries and never clears this map, and a
     * duplicate query_id keeps the last title seen.
     */
    private final HashMap<Integer, String> queryTitles = new HashMap<>();
    /**
     * The editable flag of the selected group, set in showSelectedGroup; the value "1" turns on
     * adding, deleting and dragging cards.
     */
    private String editable;

    /**
     * The request body gets county and schno only when the app is not initialized and the matching
     * home-page flags are set; otherwise an empty object is sent. The reply arrives in onSuccess
     * as "getBigdataLib". An exception here is only printed, so no callback follows.
     */
    private void fetchLibs() {
        try {
            JSONObject object = new JSONObject();
            if (!schoolApp.initialized) {
                if (HomePageNewActivity.isTestSchool) {
                    object.put("county", account.getCountry());
                }
                if(HomePageNewActivity.hasSchoolRecord){
                    object.put("schno", account.getSchno());
                }
            }
            new BigdataApi(StatisticSettingActivity.this).fetchBigdataLib(schoolApp.getTargetUrlBase(), object, schoolApp.getAccessToken());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Used both to create a group (body holds only group_name) and to rename one (body also holds
     * id); on success the groups are fetched again.
     */
    private void insertGroup(JSONObject object) {
        try {
            new BigdataApi(this).insertBigdataGroup(schoolApp.getTargetUrlBase(), object, schoolApp.getAccessToken());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Adds card relations to a group; the body holds group_id and an items array. A success leads
     * to fetchGroups.
     */
    private void insertGroupRel(JSONObject object) {
        try {
            new BigdataApi(this).insertBigdataGroupRel(schoolApp.getTargetUrlBase(), object, schoolApp.getAccessToken());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Sends the full new card order of a group after a drag; a success leads to fetchGroups.
     */
    private void updateGroupRel(JSONObject object) {
        try {
            new BigdataApi(this).updateBigdataGroupRel(schoolApp.getTargetUrlBase(), object, schoolApp.getAccessToken());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Replaces libs and fills queryTitles. A malformed entry is skipped, and a missing query_id is
     * read as 0 by optInt.
     */
    private void setLibs(JSONArray para) {
        libs = para;
        for (int i = 0; i < libs.length(); i++) {
            try {
                JSONObject object = libs.getJSONObject(i);
                queryTitles.put(object.optInt("query_id"), object.optString("title"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The adapters must exist before bindViews attaches them, and the views must be bound before
     * listeners are set. Both fetches are sent at once; the groups and library replies are each
     * handled in onSuccess.
     */
    private void init() {
        schoolApp = SchoolApp.getInstance();
        account = AccountRepository.getInstance(this).getAccount();
        cardAdapter = new CardAdapter(this);
        groupAdapter = new GroupAdapter(this);
        bindViews();
        setClickListeners();
        fetchGroups();
        fetchLibs();
    }

    /**
     * Index into groups of the group whose cards are shown. It survives refetches and is clamped
     * in refreshGroupSelection.
     */
    private int selectedIndex;
    /**
     * Looks up the tab buttons, layouts, both lists and the add buttons, and gives each list a
     * vertical LinearLayoutManager and its adapter.
     */
    private void bindViews() {
        cardSwitchBtn = (AlleTextView) findViewById(R.id.cardSwitchBtn);
        groupSwitchBtn = (AlleTextView) findViewById(R.id.groupSwitchBtn);
        cardLayout = (LinearLayout) findViewById(R.id.cardLayout);
        groupLayout = (LinearLayout) findViewById(R.id.groupLayout);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        newBtn = (LinearLayout) findViewById(R.id.newBtn);
        hintText = (AlleTextView) findViewById(R.id.hintText);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(cardAdapter);

        groupRecyclerView = (RecyclerView) findViewById(R.id.groupRecyclerView);
        newGroupBtn = (LinearLayout) findViewById(R.id.newGroupBtn);
        groupRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        groupRecyclerView.setAdapter(groupAdapter);
    }

    /**
     * Group objects from the getBigdataGroup reply; GroupAdapter, the tab fragment and the dialogs
     * read this list directly.
     */
    private List<JSONObject> groups = new ArrayList<>();

    /**
     * Builds a new list instead of clearing the old one, skips entries that are not objects, then
     * notifies the group list and refreshes the tabs and cards.
     */
    private void setGroups(JSONArray para) {
        groups = new ArrayList<>();
        for (int i = 0; i < para.length(); i++) {
            try {
                groups.add(para.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        AppLog.log(className, "groupList = " + groups);
        groupAdapter.notifyDataSetChanged();
        refreshGroupSelection();
    }

    /**
     * Clamps the index before the empty check. Example: selectedIndex 3 with 2 groups becomes 1;
     * with 0 groups it becomes 0 and the method returns without touching the tabs or cards.
     */
    private void refreshGroupSelection() {
        if (selectedIndex >= groups.size()) {
            selectedIndex = Math.max(groups.size() - 1, 0);
        }
        if (groups.size() < 1) {
            return;
        }
        showTabFragment();
        // Rebuilds the card list for the kept or clamped index, because the refetched group
        // objects carry new items.
        onTabSelected(selectedIndex);
    }

    /**
     * Reads the editable flag, shows the add button and attaches the drag helper only for editable
     * groups, then rebuilds cards and selectedQueries from the group's items. A group without
     * "items" gives an empty card list.
     */
    private void showSelectedGroup() {
        if (groups.size() < 1) {
            return;
        }
        JSONObject object = groups.get(selectedIndex);
        editable = object.optString("editable");
        if (editable.equals("1")) {
            newBtn.setVisibility(View.VISIBLE);
            // Attaching to null detaches the helper, so cards of a read-only group cannot be
            // dragged.
            dragHelper.attachToRecyclerView(recyclerView);
            hintText.setText("長按移動卡片調整順序");
        } else {
            newBtn.setVisibility(View.GONE);
            dragHelper.attachToRecyclerView(null);
            hintText.setText("預設群組不提供調整順序");
        }

        try {
            JSONArray jsonArray;
            if (object.has("items")) {
                jsonArray = object.getJSONArray("items");
            } else {
                jsonArray = new JSONArray();
            }
            cards = new ArrayList<>();
            selectedQueries = new HashMap<>();
            for (int j = 0; j < jsonArray.length(); j++) {
                try {
                    JSONObject item = jsonArray.getJSONObject(j);
                    // Tags each item with its position in the items array; because indexes are
                    // assigned in array order, the sort below keeps the server order.
                    item.put("index", j);
                    // The title comes from the library map at this moment, so it reflects whatever
                    // library reply has arrived so far.
                    item.put("title", queryTitles.get(item.optInt("query_id")));
                    selectedQueries.put(item.optInt("query_id"), "");
                    cards.add(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Collections.sort(cards, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject lhs, JSONObject rhs) {
                    return lhs.optInt("index") - rhs.optInt("index");
                }
            });
            cardAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // After a card was added, the refetch leads here and the add dialog reopens, so the user
        // can add several cards in a row until closing it.
        if (pendingSave) {
            showAddCardDialog();
        }
    }

    /**
     * Wires the add-card button, the two tab buttons and the add-group button.
     */
    private void setClickListeners() {
        newBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddCardDialog();
            }
        });
        cardSwitchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTab("card");
            }
        });
        groupSwitchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTab("group");
            }
        });
        // Opens a text dialog for a new group name; the name is sent as typed, even if empty.
        newGroupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    LayoutInflater inflater = LayoutInflater.from(StatisticSettingActivity.this);
                    View dialogView = inflater.inflate(R.layout.dialog_edit, null);

                    final EditText editText = dialogView.findViewById(R.id.editText);
                    AlertDialog.Builder builder = new AlertDialog.Builder(StatisticSettingActivity.this);
                    builder.setTitle("新增群組");
                    builder.setView(dialogView);
                    builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            String content = editText.getText().toString();
                            JSONObject object = new JSONObject();
                            try {
                                object.put("group_name", content);
                                insertGroup(object);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            dialog.dismiss();
                        }
                    });
                    builder.setNeutralButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    });
                    builder.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * True from the moment an add is confirmed until the dialog is closed or nothing is left to
     * add; it makes showSelectedGroup reopen the add dialog.
     */
    private boolean pendingSave = false;

    /**
     * Builds the list of library cards not yet in the selected group and offers them in a spinner.
     * On confirm, one relation is inserted for the current group; the success refetch then reopens
     * this dialog while pendingSave is still true.
     */
    private void showAddCardDialog() {
        LayoutInflater inflater = LayoutInflater.from(StatisticSettingActivity.this);
        View dialogView = inflater.inflate(R.layout.dialog_card_new, null);

        final AlertDialog alertDialog = new AlertDialog.Builder(StatisticSettingActivity.this).create();
        alertDialog.setView(dialogView);

        Spinner cardSpinner = dialogView.findViewById(R.id.cardSpinner);
        AlleTextView cancelBtn = dialogView.findViewById(R.id.cancelBtn);
        cancelBtn.setText("關閉");
        AlleTextView confirmBtn = dialogView.findViewById(R.id.confirmBtn);

        JSONArray available = new JSONArray();
        for (int i = 0; i < libs.length(); i++) {
            try {
                JSONObject object = libs.getJSONObject(i);
                int queryId = object.optInt("query_id");
                // 排除已經選的
                if (!selectedQueries.containsKey(queryId)) {
                    // Writes the title into the library object itself, so the spinner text and the
                    // query_name sent on confirm use the library title.
                    object.put("title", queryTitles.get(queryId));
                    available.put(object);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // When every library card is already in the group, a notice is shown and no dialog opens.
        // pendingSave is cleared so the dialog does not reopen on later refreshes.
        if (available.length() < 1) {
            new AlertDialog.Builder(StatisticSettingActivity.this)
                    .setTitle(R.string.notice)
                    .setMessage("暫時沒有其他卡片可以新增")
                    .setPositiveButton(R.string.confirm
                            , null).show();
            pendingSave = false;
            return;
        }

        // Filled in the same order as available, so a spinner position indexes the same card in
        // available.
        String[] titles = new String[available.length()];
        for (int i = 0; i < available.length(); i++) {
            try {
                titles[i] = available.getJSONObject(i).optString("title");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ArrayAdapter<String> lessonAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, titles);
        cardSpinner.setAdapter(lessonAdapter);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the request so that the chain insertBigdataGroupRel success,
                // fetchGroups, setGroups, showSelectedGroup reopens this dialog.
                pendingSave = true;
                int selectedIndex = cardSpinner.getSelectedItemPosition();
                try {
                    JSONObject object = available.getJSONObject(selectedIndex);
                    AppLog.log(className, "object = " + object);

                    // Qualified with the activity because the local selectedIndex above holds the
                    // spinner position, not the group index.
                    int groupId = groups.get(StatisticSettingActivity.this.selectedIndex).optInt("id");
                    JSONObject data = new JSONObject();
                    data.put("group_id", groupId);

                    JSONObject item = new JSONObject();
                    item.put("query_id", object.optInt("query_id"));
                    item.put("query_name", object.optString("title"));
                    // Each request inserts exactly one item, with id, name and query_schtype
                    // copied from the chosen library entry.
                    item.put("query_schtype", object.optString("query_schtype"));

                    JSONArray items = new JSONArray();
                    items.put(item);
                    data.put("items", items);
                    insertGroupRel(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                alertDialog.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the flag stops later group refreshes from reopening the dialog.
                pendingSave = false;
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Toggles the highlighted button and the visible layout between the card and group panels. A
     * repeated name returns early, and any name other than "card" or "group" only changes
     * currentTab.
     */
    private void switchTab(String name) {
        if (currentTab.equals(name)) {
            return;
        }
        currentTab = name;
        switch (name) {
            case "card":
                cardSwitchBtn.setBackgroundResource(R.drawable.pub_bg_tiffany2);
                groupSwitchBtn.setBackgroundResource(R.drawable.pub_bg_grey21);
                cardLayout.setVisibility(View.VISIBLE);
                groupLayout.setVisibility(View.GONE);
                break;
            case "group":
                cardSwitchBtn.setBackgroundResource(R.drawable.pub_bg_grey21);
                groupSwitchBtn.setBackgroundResource(R.drawable.pub_bg_tiffany2);
                cardLayout.setVisibility(View.GONE);
                groupLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Shared by card delete, which sends the relation "id", and group delete, which sends
     * "group_id"; a success refetches the groups.
     */
    private void deleteGroupRel(JSONObject object) {
        try {
            new BigdataApi(this).deleteBigdataGroupRel(schoolApp.getTargetUrlBase(), object, schoolApp.getAccessToken());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Builds the body by the same rules as fetchLibs; the reply reaches setGroups through
     * onSuccess.
     */
    private void fetchGroups() {
        try {
            JSONObject object = new JSONObject();
            if (!schoolApp.initialized) {
                if (HomePageNewActivity.isTestSchool) {
                    object.put("county", account.getCountry());
                }
                if (HomePageNewActivity.hasSchoolRecord) {
                    object.put("schno", account.getSchno());
                }
            }
            new BigdataApi(this).fetchBigdataGroup(schoolApp.getTargetUrlBase(), object, schoolApp.getAccessToken());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * The cancel action closes the screen.
     */
    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onConfirm() {

    }

    /**
     * Reads the activity's groups list directly, so setGroups must notify it each time it replaces
     * the list.
     */
    public class GroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;

        public GroupAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return groups.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

            GroupViewHolder groupViewHolder = (GroupViewHolder) holder;
            JSONObject object = groups.get(position);
            String title = object.optString("group_name");
            String editable = object.optString("editable");
            groupViewHolder.titleText.setText(title);

            // Read-only groups hide the buttons with INVISIBLE rather than GONE, so rows keep the
            // same layout width.
            if (editable.equals("1")) {
                groupViewHolder.delBtn.setVisibility(View.VISIBLE);
                groupViewHolder.editBtn.setVisibility(View.VISIBLE);
            } else {
                groupViewHolder.delBtn.setVisibility(View.INVISIBLE);
                groupViewHolder.editBtn.setVisibility(View.INVISIBLE);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = inflater.inflate(R.layout.activity_statistic_setting_group_list_item, viewGroup, false);
            GroupViewHolder holder = new GroupViewHolder(view);
            return holder;
        }

        class GroupViewHolder extends RecyclerView.ViewHolder {
            AlleTextView titleText;
            ImageView delBtn;
            ImageView editBtn;

            GroupViewHolder(View view) {
                super(view);
                titleText = view.findViewById(R.id.titleText);
                delBtn = view.findViewById(R.id.delBtn);
                editBtn = view.findViewById(R.id.editBtn);
                editBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A negative position means the holder is not bound to a current item, for
                        // example during a data change; returning early avoids an index error on
                        // groups.
                        int adapterPosition = getAdapterPosition();
                        if (adapterPosition < 0) {
                            return;
                        }
                        JSONObject object = groups.get(getAdapterPosition());
                        int groupId = object.optInt("id");
                        try {
                            LayoutInflater inflater = LayoutInflater.from(StatisticSettingActivity.this);
                            View dialogView = inflater.inflate(R.layout.dialog_edit, null);
                            final EditText editText = dialogView.findViewById(R.id.editText);
                            // Prefills the current name; the confirmed text is sent as the new
                            // name.
                            editText.setText(object.optString("group_name"));
                            AlertDialog.Builder builder = new AlertDialog.Builder(StatisticSettingActivity.this);
                            builder.setTitle("編輯群組名稱");
                            builder.setView(dialogView);
                            builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    String content = editText.getText().toString();
                                    JSONObject object = new JSONObject();
                                    try {
                                        // A rename goes through insertGroup with the group id
                                        // added to the body.
                                        object.put("id", groupId);
                                        object.put("group_name", content);
                                        insertGroup(object);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    dialog.dismiss();
                                }
                            });
                            builder.setNeutralButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.cancel();
                                }
                            });
                            builder.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                delBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int adapterPosition = getAdapterPosition();
                        if (adapterPosition < 0) {
                            return;
                        }
                        // With only one group left the delete is refused with a toast, so at least
                        // one group remains.
                        if (groups.size() == 1) {
                            Toast.makeText(StatisticSettingActivity.this, "最後一筆清單不可刪除", Toast.LENGTH_LONG).show();
                            return;
                        }
                        JSONObject object = groups.get(getAdapterPosition());
                        int id = object.optInt("id");
                        String title = object.optString("group_name");

                        new AlertDialog.Builder(StatisticSettingActivity.this)
                                .setTitle(R.string.notice)
                                .setMessage(String.format("是否刪除%s?", title))
                                .setPositiveButton(R.string.confirm
                                        , new DialogInterface.OnClickListener() {
                                            // Sends the group id as group_id through
                                            // deleteGroupRel; the list only changes after the
                                            // success refetch.
                                            public void onClick(DialogInterface dialog, int alertId) {
                                                JSONObject object = new JSONObject();
                                                try {
                                                    object.put("group_id", id);
                                                    deleteGroupRel(object);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }).setNeutralButton(R.string.cancel
                                        , null).show();
                    }
                });
            }
        }
    }

    /**
     * Shows the selected group's cards, reading the activity's cards list and editable flag
     * directly.
     */
    public class CardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;

        public CardAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Swaps two entries and reports a move; for example, cards [A, B, C] with moveItem(0, 1)
         * become [B, A, C]. Nothing is saved here; the drag helper saves when the drag ends.
         */
        public void moveItem(int fromPosition, int toPosition) {
            Collections.swap(cards, fromPosition, toPosition);
            cardAdapter.notifyItemMoved(fromPosition, toPosition);
        }

        @Override
        public int getItemCount() {
            return cards.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            CardViewHolder cardViewHolder = (CardViewHolder) holder;
            JSONObject object = cards.get(position);
            // Shows the item's query_name from the server, not the title copied from the library.
            String title = object.optString("query_name");
            cardViewHolder.titleText.setText(title);

            // Every row follows the flag of the selected group, so delete and drag handles appear
            // only for editable groups.
            if (editable.equals("1")) {
                cardViewHolder.delBtn.setVisibility(View.VISIBLE);
                cardViewHolder.dragBtn.setVisibility(View.VISIBLE);
            } else {
                cardViewHolder.delBtn.setVisibility(View.INVISIBLE);
                cardViewHolder.dragBtn.setVisibility(View.INVISIBLE);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = inflater.inflate(R.layout.activity_statistic_setting_card_list_item, viewGroup, false);
            CardViewHolder holder = new CardViewHolder(view);
            return holder;
        }

        class CardViewHolder extends RecyclerView.ViewHolder {
            AlleTextView titleText;
            ImageView delBtn;
            ImageView dragBtn;

            CardViewHolder(View view) {
                super(view);
                titleText = view.findViewById(R.id.titleText);
                delBtn = view.findViewById(R.id.delBtn);
                dragBtn = view.findViewById(R.id.dragBtn);
                delBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int adapterPosition = getAdapterPosition();
                        // Same guard as in the group rows: no action while the holder has no valid
                        // position.
                        if (adapterPosition < 0) {
                            return;
                        }
                        JSONObject object = cards.get(getAdapterPosition());
                        String title = object.optString("query_name");
                        // The relation's own id is sent, so only this card is removed from the
                        // group.
                        int id = object.optInt("id");
                        new AlertDialog.Builder(StatisticSettingActivity.this)
                                .setTitle(R.string.notice)
                                .setMessage(String.format("是否刪除%s?", title))
                                .setPositiveButton(R.string.confirm
                                        , new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int alertId) {
                                                JSONObject object = new JSONObject();
                                                try {
                                                    object.put("id", id);
                                                    deleteGroupRel(object);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }).setNeutralButton(R.string.cancel
                                        , null).show();
                    }
                });
            }
        }
    }

    /**
     * Drags cards up and down; the swipe flags are LEFT and RIGHT, but getSwipeDirs returns 0 for
     * card holders. The helper is attached only while an editable group is shown.
     */
    ItemTouchHelper dragHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
        // Set by every onMove and cleared after the order is sent, so the order is sent at most
        // once per drag and not at all when nothing moved.
        private boolean needsSave;

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            // Fires when the dragged card is released. Each card's list position becomes its
            // order; for example, after [A, B, C] turns into [B, A, C], B is sent with order 0, A
            // with 1 and C with 2.
            if (actionState == ItemTouchHelper.ACTION_STATE_IDLE && needsSave) {
                AppLog.log(className, "呼叫API");

                JSONArray items = new JSONArray();
                for (int i = 0; i < cards.size(); i++) {
                    JSONObject object = cards.get(i);
                    JSONObject item = new JSONObject();
                    try {
                        item.put("query_id", object.optInt("query_id"));
                        item.put("order", i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    items.put(item);
                }

                JSONObject object = new JSONObject();
                // The order is saved for the group currently shown, identified by its id.
                JSONObject groupObject = groups.get(selectedIndex);
                try {
                    object.put("group_id", groupObject.optInt("id"));
                    object.put("items", items);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                updateGroupRel(object);

                needsSave = false;
            }
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int actionState) {

        }

        @Override
        public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Returning 0 disables swiping for card rows; other holders keep the default
            // directions from the constructor flags.
            if (viewHolder instanceof CardAdapter.CardViewHolder) {
                return 0;
            }
            return super.getSwipeDirs(recyclerView, viewHolder);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            final int fromPos = viewHolder.getAdapterPosition();
            final int toPos = target.getAdapterPosition();
            cardAdapter.moveItem(fromPos, toPos);

            needsSave = true;
            return true;// true if moved, false otherwise
        }
    });

    /**
     * The layout must be set before init, because bindViews looks up the views by id.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.activity_statistic_setting);
        init();
    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra) {
        AppLog.log(className, "ApiName = " + apiName + " para = " + para);
        switch (apiName) {
            case "getBigdataLib":
                setLibs(para);
                break;
            case "getBigdataGroup":
                setGroups(para);
                break;
            case "insertBigdataGroup":
            case "deleteBigdataGroupRel":
            case "insertBigdataGroupRel":
            case "updateBigdataGroupRel":
                fetchGroups();
                break;
        }
    }

    @Override
    public void onFailure(JSONObject para, String apiName) {
        AppLog.log(className, "ApiName = " + apiName + " para = " + para);
    }

    /**
     * The tab fragment currently shown above the card list; showTabFragment creates a new one on
     * each call.
     */
    private TabFragment tabFragment;

    /**
     * Passes each group as its JSON string to a new TabFragment with the current index. The third
     * argument is capped at 4; for example, 6 groups give 4 and 2 groups give 2. The first call
     * adds the fragment and later calls replace it.
     */
    public void showTabFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentById(R.id.switchTabLayout);

        int size = groups.size();
        String entries[] = new String[size];
        for (int i = 0; i < groups.size(); i++) {
            JSONObject object = groups.get(i);
            entries[i] = object.toString();
        }
        int cnt = entries.length >= 4 ? 4 : entries.length;
        tabFragment = TabFragment.newInstanceWithType(entries, selectedIndex, cnt, 6);
        if (fragment == null) {
            fragmentTransaction.add(R.id.switchTabLayout, tabFragment);
            // commitAllowingStateLoss avoids the exception a normal commit throws when the
            // activity state was already saved, for example when a reply arrives in the
            // background.
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.replace(R.id.switchTabLayout, tabFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onTabSelected(int position) {
        selectedIndex = position;
        showSelectedGroup();
    }

    @Override
    public void onReset2() {

    }
}
