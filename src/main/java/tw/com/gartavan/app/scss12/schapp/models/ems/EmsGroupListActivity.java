/*
 * Shows a list of classrooms with the state of each room's air conditioners, in one of two modes
 * chosen by the "isgroup" intent extra. In group mode the rooms come from the group object held by
 * SchoolApp and only the on/off filter applies. Otherwise buildings, classrooms, groups and a
 * dashboard are requested through EmsService2, and the user can filter by building and group.
 * Every reply comes back through onSuccess by tag; the conditioner list is kept in EmsCache and
 * merged with the room list in updateList, which rebuilds filteredRooms for the adapter. The
 * shared fields sortOrder and powerFilter are set by header and card clicks and read on every
 * rebuild, and refreshTask repeats the conditioner and dashboard requests every two minutes.
 */
package tw.com.gartavan.app.scss12.schapp.models.ems;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import app.api.EmsService2;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.ems.schedule.EmsCache;
import app.ems.schedule.GroupAcSheet;
import app.model.AccountData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * 教室群組
 */
public class EmsGroupListActivity extends AppCompatActivity implements ApiCallback, ActionListener {

    /**
     * Holds the API URL and token for every request, and the group object read in group mode.
     */
    private SchoolApp schoolApp;
    private AccountData accountData;
    private GroupListAdapter adapter;
    private LinearLayout headerLayout;
    private LinearLayout buildLayout, groupLayout;
    private RecyclerView recyclerView;
    /**
     * The total, open and close texts show room counts. They are filled by setDashboard in list
     * mode and by updateList in group mode.
     */
    private AlleTextView buildText, groupText, totalText, openText, closeText;
    private CardView totalCard, openCard, closeCard, editCard;
    private ProgressDialog progressDialog;

    /**
     * Index 0 of each array is "全部" (All), so a dialog position p maps to entry p - 1 of buildings
     * or groups.
     */
    private String[] buildingNames, groupNames;
    /**
     * The part of the runtime class name after the last dot, used as the log tag in onSuccess.
     */
    private final String simpleName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    /**
     * Taken from the "isgroup" extra in initData. It decides which array is redrawn and which
     * filters apply.
     */
    private boolean groupMode = false;
    /**
     * In group mode, the group object from SchoolApp. Its "name" titles the toolbar and the edit
     * sheet, and its "uuid" is sent by sendGroupControl.
     */
    private JSONObject roomInfo = new JSONObject();
    /**
     * The rows the adapter shows. updateList replaces this list on every call and then notifies
     * the adapter.
     */
    private ArrayList<JSONObject> filteredRooms = new ArrayList<>();
    /**
     * The full classroom list in list mode, replaced by each getEmsClassroom reply and filtered
     * again on each redraw.
     */
    private JSONArray roomsArray = new JSONArray();
    private ArrayList<JSONObject> buildings = new ArrayList<>();
    private ArrayList<JSONObject> groups = new ArrayList<>();
    private String buildingFilter = "";
    private String groupFilter = "";
    /**
     * Empty means no sorting. "1"/"2" sort by group name ascending/descending, "3"/"4" by the
     * air_on text, and "5"/"6" by used_unit_type and then used_unit.
     */
    private String sortOrder = "";
    /**
     * Empty shows every room, "1" only rooms with at least one unit whose power_state is "1", and
     * "0" only the other rooms.
     */
    private String powerFilter = "";
    /**
     * The group's "_rooms" array, used instead of roomsArray in group mode.
     */
    private JSONArray classrooms = new JSONArray();

    Handler handler = new Handler();
    /**
     * Reschedules itself before sending the requests, so each run queues the next one 2 * 60 *
     * 1000 = 120,000 ms later. The cycle stops only when onDestroy removes it.
     */
    Runnable refreshTask = new Runnable() {
        @Override
        public void run() { //排程
            handler.postDelayed(refreshTask, 2 * 60 * 1000);
            requestConditioners();
            requestDashboard();
        }
    };

    /**
     * Needs adapter to exist already, because it is attached to the RecyclerView here. init
     * creates the adapter first.
     */
    private void initViews() {
        headerLayout = findViewById(R.id.headerLayout);
        buildLayout = findViewById(R.id.buildLinearLayout);
        groupLayout = findViewById(R.id.groupLinearLayout);
        editCard = findViewById(R.id.editCardView);
        totalCard = findViewById(R.id.totalBtn);
        openCard = findViewById(R.id.openBtn);
        closeCard = findViewById(R.id.closeBtn);
        totalText = findViewById(R.id.totalText);
        openText = findViewById(R.id.openText);
        closeText = findViewById(R.id.closeText);
        buildText = findViewById(R.id.buildText);
        groupText = findViewById(R.id.groupText);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Fills groups and groupNames from the getEmsGroup reply. For example, three groups give four
     * names, with "全部" first. The dismiss is wrapped in a try because the dialog field may still
     * be null.
     */
    private void setGroupList(JSONArray array) throws JSONException {
        try {
            progressDialog.dismiss();
        } catch (Exception ignore){}
        groups = new ArrayList<>();
        groupNames = new String[array.length() + 1];
        groupNames[0] = "全部";
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            String name = object.optString("name");
            groups.add(object);
            groupNames[i + 1] = name;
        }
    }

    /**
     * Inflates the column header and makes each of its three columns switch between an ascending
     * and a descending sort code before redrawing the current array.
     */
    private void initHeader() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.models_ems_group_header_item, null);
        headerLayout.addView(view);

        LinearLayout groupNameLayout = view.findViewById(R.id.groupNameLayout);
        LinearLayout tempLayout = view.findViewById(R.id.statusTitleLayout);
        LinearLayout roomLayout = view.findViewById(R.id.clsNameLayout);

        AlleTextView groupNameText = view.findViewById(R.id.groupNameText);
        final AlleTextView tempText = view.findViewById(R.id.statusTitleText);

        final ImageView groupNameIcon = view.findViewById(R.id.groupNameIcon);
        final ImageView statusTitleIcon = view.findViewById(R.id.statusTitleIcon);
        final ImageView clsNameIcon = view.findViewById(R.id.clsNameIcon);

        groupNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty goes to ascending and "2" goes back to "1"; any other code, including
                // another column's code, goes to "2". So the first tap after a different column
                // sorts descending.
                if (sortOrder.isEmpty()) {
                    sortOrder = "1";
                    groupNameIcon.setImageResource(R.drawable.icon_menu_up_white);
                } else {
                    if (sortOrder.equals("2")) {
                        sortOrder = "1";
                        groupNameIcon.setImageResource(R.drawable.icon_menu_up_white);
                    } else {
                        sortOrder = "2";
                        groupNameIcon.setImageResource(R.drawable.icon_menu_down_white);
                    }
                }
                try {
                    // Group mode draws the group's rooms, and list mode draws the full classroom
                    // list.
                    if (groupMode) {
                        updateList(classrooms);
                    }
                    else {
                        updateList(roomsArray);
                    }
                } catch(JSONException ex) {
                    ex.printStackTrace();
                }
            }
        });

        tempLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same switch as the group name column, using codes "3" and "4".
                if (sortOrder.isEmpty()) {
                    sortOrder = "3";
                    statusTitleIcon.setImageResource(R.drawable.icon_menu_up_white);
                } else {
                    if (sortOrder.equals("4")) {
                        sortOrder = "3";
                        statusTitleIcon.setImageResource(R.drawable.icon_menu_up_white);
                    } else {
                        sortOrder = "4";
                        statusTitleIcon.setImageResource(R.drawable.icon_menu_down_white);
                    }
                }
                try {
                    if (groupMode) {
                        updateList(classrooms);
                    }
                    else {
                        updateList(roomsArray);
                    }
                } catch(JSONException ex) {
                    ex.printStackTrace();
                }
            }
        });

        roomLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same switch using codes "5" and "6". Group mode starts on "5", so the first tap
                // on this column there sorts descending.
                if (sortOrder.isEmpty()) {
                    sortOrder = "5";
                    clsNameIcon.setImageResource(R.drawable.icon_menu_up_white);
                } else {
                    if (sortOrder.equals("6")) {
                        sortOrder = "5";
                        clsNameIcon.setImageResource(R.drawable.icon_menu_up_white);
                    } else {
                        sortOrder = "6";
                        clsNameIcon.setImageResource(R.drawable.icon_menu_down_white);
                    }
                }
                try {
                    if (groupMode) {
                        updateList(classrooms);
                    }
                    else {
                        updateList(roomsArray);
                    }
                } catch(JSONException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Attaches the edit sheet, the building and group pickers, and the three count cards. Each
     * choice only updates a filter field and redraws.
     */
    private void initListeners() {
        editCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens GroupAcSheet with the current group's name as its title.
                GroupAcSheet sheet = GroupAcSheet.getInstance();
                Bundle buddle = new Bundle();
                buddle.putString("title", roomInfo.optString("name"));
                sheet.setArguments(buddle);
                sheet.show(getSupportFragmentManager(), "EmsSheetDialog");
            }
        });

        // The building picker is shown only in list mode, so it always redraws roomsArray.
        buildLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(EmsGroupListActivity.this).setTitle("請選擇棟別")
                .setItems(buildingNames, new DialogInterface.OnClickListener(){

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Position 0 clears the filter. Any other position p picks buildings.get(p -
                    // 1) and filters on its uuid.
                    if (which == 0) {
                        buildingFilter = "";
                        buildText.setText("- 棟別 -");
                    }
                    else {
                        JSONObject obj = buildings.get(which - 1);
                        buildingFilter = obj.optString("uuid");
                        String building = obj.optString("building");
                        buildText.setText(building);
                    }
                    try {
                        updateList(roomsArray);
                    } catch(JSONException ex) {
                        ex.printStackTrace();
                    }
                    dialog.dismiss();
                }

                }).setNeutralButton("取消", null).show();
            }

        });

        groupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(EmsGroupListActivity.this).setTitle("請選擇組別")
                        .setItems(groupNames, new DialogInterface.OnClickListener(){

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Position 0 clears the group filter. Otherwise the chosen group's
                                // uuid is matched against each room's "_group_uuids" in
                                // updateList.
                                if (which == 0) {
                                    groupFilter = "";
                                    groupText.setText("- 群組 -");
                                }
                                else {
                                    JSONObject obj = groups.get(which - 1);
                                    groupFilter = obj.optString("uuid");
                                    String group = obj.optString("name");
                                    groupText.setText(group);
                                }
                                try {
                                    updateList(roomsArray);
                                } catch(JSONException ex) {
                                    ex.printStackTrace();
                                }
                                dialog.dismiss();
                            }

                        }).setNeutralButton("取消", null).show();
            }

        });

        // The total card clears the power filter, so every room passes that check again.
        totalCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                powerFilter = "";
                try {
                    if (groupMode) {
                        updateList(classrooms);
                    }
                    else {
                        updateList(roomsArray);
                    }
                } catch(JSONException ex) {
                    ex.printStackTrace();
                }
            }
        });

        // Shows only rooms where at least one unit reports power_state "1".
        openCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                powerFilter = "1";
                try {
                    if (groupMode) {
                        updateList(classrooms);
                    }
                    else {
                        updateList(roomsArray);
                    }
                } catch(JSONException ex) {
                    ex.printStackTrace();
                }
            }
        });

        // Shows only rooms where no unit reports power_state "1".
        closeCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                powerFilter = "0";
                try {
                    if (groupMode) {
                        updateList(classrooms);
                    }
                    else {
                        updateList(roomsArray);
                    }
                } catch(JSONException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Adds the toolbar fragment the first time and replaces it on later calls, so the container
     * holds only one.
     */
    private void initToolbar(String text) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(text, 1));
            ft.commit();
        }
        else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(text, 1));
            ft.commit();
        }

    }

    /**
     * Each request builds an EmsService2 with this activity as its callback. The reply arrives in
     * onSuccess under its tag, here "getBuilding".
     */
    private void requestBuildings() {
        JSONObject jdata = new JSONObject();
        EmsService2 emsService = new EmsService2(this);
        emsService.getBuilding(schoolApp.getApiUrl(), jdata, schoolApp.getApiToken());
    }

    private void requestConditioners() {
        // A new dialog is created only when none is showing, so overlapping requests share the
        // one dialog held in the field.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("資料處理中");
            progressDialog.show();
        }

        JSONObject jdata = new JSONObject();
        EmsService2 emsService = new EmsService2(this);
        emsService.getConditioner(schoolApp.getApiUrl(), jdata, schoolApp.getApiToken());
    }

    /**
     * Its reply fills the group picker through setGroupList.
     */
    private void requestGroups() {
        JSONObject jdata = new JSONObject();
        EmsService2 emsService = new EmsService2(this);
        emsService.getEmsGroup(schoolApp.getApiUrl(), jdata, schoolApp.getApiToken());
    }

    /**
     * Shares the progress dialog as requestConditioners does. The "getEmsClassroom" reply
     * dismisses it and draws the list.
     */
    private void requestClassrooms() {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("資料處理中");
            progressDialog.show();
        }

        JSONObject jdata = new JSONObject();
        EmsService2 emsService = new EmsService2(this);
        emsService.getEmsClassroom(schoolApp.getApiUrl(), jdata, schoolApp.getApiToken());
    }

    /**
     * Always creates a new dialog. The "postControl_by_group_uuids" reply dismisses it and
     * requests the conditioners again so the new states are shown.
     */
    private void postGroupControl(JSONObject jdata) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();

        EmsService2 emsService = new EmsService2(this);
        emsService.postControlByGroupUuids(schoolApp.getApiUrl(), jdata, schoolApp.getApiToken());
    }

    /**
     * Sets up one of the two modes. It must run after initViews, because it changes view
     * visibility and may redraw at once.
     */
    private void initData() {
        groupMode = getIntent().getBooleanExtra("isgroup", false);
        if (groupMode) {
            // Group mode starts sorted by unit type and unit ascending.
            sortOrder = "5";
            buildLayout.setVisibility(View.GONE);
            groupLayout.setVisibility(View.GONE);
            editCard.setVisibility(View.VISIBLE);
            roomInfo = SchoolApp.getInstance().getEmsGroup();
            try {
                // A group with no "_rooms" key gets an empty array, which draws an empty list with
                // zero counts.
                classrooms = roomInfo.has("_rooms") ? roomInfo.getJSONArray("_rooms") : new JSONArray();
                updateList(classrooms);
            } catch(JSONException ex) {
                ex.printStackTrace();
            }
            initToolbar(String.format("%s教室詳情", roomInfo.optString("name")));
        }
        else {
            buildLayout.setVisibility(View.VISIBLE);
            groupLayout.setVisibility(View.VISIBLE);
            editCard.setVisibility(View.GONE);
            // The three requests return in any order. updateList asks for the conditioners itself
            // when the cache is empty, and the refresh task also requests them.
            requestBuildings();
            requestClassrooms();
            requestGroups();
            initToolbar("冷氣使用管理");
        }
    }

    /**
     * The order matters: adapter before initViews, views before initData, and initHeader and
     * initListeners last, because they need the views and the mode set.
     */
    private void init() {
        schoolApp = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        adapter = new GroupListAdapter(this);
        initViews();
        initData();
        initHeader();
        initListeners();
    }

    /**
     * Same layout as setGroupList, but the names come from each entry's "building" field.
     */
    private void setBuildingList(JSONArray array) throws JSONException {
        buildings = new ArrayList<>();
        buildingNames = new String[array.length() + 1];
        buildingNames[0] = "全部";
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            String name = object.optString("building");
            buildings.add(object);
            buildingNames[i + 1] = name;
        }
    }

    /**
     * Stores the reply in the shared EmsCache and then redraws the array for the current mode, so
     * the units shown always match the latest cached list.
     */
    private void setConditioners(JSONArray array) {
        try {
            progressDialog.dismiss();
        } catch (Exception ignore){}
        EmsCache.getInstance().setConditioners(array);
        if (groupMode) {
            try {
                updateList(classrooms);
            } catch(JSONException ex) {
                ex.printStackTrace();
            }
        }
        else {
            if (roomsArray == null) {
                return;
            }

            try {
                updateList(roomsArray);
            } catch(JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Only the first entry of the reply is read. For example, a total_room_count of 12 shows
     * "12間". An empty reply leaves the three texts unchanged.
     */
    private void setDashboard(JSONArray array) throws JSONException {
        if (array.length() > 0) {
            JSONObject obj = array.getJSONObject(0);
            int closeCount = obj.optInt("power_off_room_count");
            int totalCount = obj.optInt("total_room_count");
            int openCount = obj.optInt("power_on_room_count");
            totalText.setText(String.format("%d間", totalCount));
            openText.setText(String.format("%d間", openCount));
            closeText.setText(String.format("%d間", closeCount));
        }
    }

    /**
     * Merges the cached conditioners into each room of the given array, filters the rooms, sorts
     * them, and refreshes the list and, in group mode, the counts.
     */
    private void updateList(JSONArray array) throws JSONException {
        JSONArray acArray =  EmsCache.getInstance().getConditioners();
        // With no cached list, it requests one and returns. setConditioners calls this method
        // again when the reply arrives.
        if (acArray == null) {
            requestConditioners();
            return;
        }
        // hashMap maps each classroom_uuid to copies of its units. acHashMap maps the same key to
        // a comma-joined list of unit modes.
        HashMap hashMap = new HashMap<>();
        HashMap acHashMap = new HashMap<>();
        for (int i = 0; i < acArray.length(); i++) {
            JSONObject obj = acArray.getJSONObject(i);
            String powerState = obj.optString("power_state");
            String classUuid = obj.optString("classroom_uuid");
            String mode = obj.optString("mode");
            String pmPowerState = obj.optString("power_meter_power_state");
            // Units that are not powered get a state in place of their mode: "connectoff" if the
            // power meter is not on either, and "poweroff" if it is.
            if (!powerState.equals("1")) {
                if (!pmPowerState.equals("1")) {
                    mode = "connectoff";
                }
                else {
                    mode = "poweroff";
                }
            }

            // The string starts empty, so it always begins with a comma. For example, a COOL unit
            // and then a switched-off unit with its meter on give ",COOL,poweroff".
            String tempOn = acHashMap.containsKey(classUuid) ? (String) acHashMap.get(classUuid) : "";
            acHashMap.put(classUuid, String.format("%s,%s", tempOn, mode));

            if (hashMap.containsKey(classUuid)) {
                JSONArray tempArray = (JSONArray) hashMap.get(classUuid);
                // Each unit is copied by parsing its text, so the rows never hold the cached
                // objects themselves.
                tempArray.put(new JSONObject(obj.toString()));
                hashMap.put(classUuid, tempArray);
            }
            else {
                JSONArray tempArray = new JSONArray();
                tempArray.put(new JSONObject(obj.toString()));
                hashMap.put(classUuid, tempArray);
            }
        }

        filteredRooms = new ArrayList<>();
        int powerOnCount = 0;
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            String classroomId = obj.optString("uuid");
            JSONArray tempArray = hashMap.containsKey(classroomId) ? (JSONArray) hashMap.get(classroomId) : new JSONArray();
            // Writes into the room objects of the given array, so roomsArray or classrooms keep
            // "air_array" and "air_on" until the next call overwrites them.
            obj.put("air_array", tempArray);
            String onMode = acHashMap.containsKey(classroomId) ? (String) acHashMap.get(classroomId) : "";
            obj.put("air_on", onMode);
            boolean classPowerOn = false;
            // A room counts as on as soon as one of its units has power_state "1".
            for (int j = 0; j < tempArray.length(); j++) {
                JSONObject tempObj = tempArray.getJSONObject(j);
                String powerState = tempObj.optString("power_state");
                if (powerState.equals("1")) {
                    classPowerOn = true;
                    break;
                }
            }

            // powerOnCount covers every room in the array, before any filter, so the group mode
            // counts ignore the current filter.
            if (classPowerOn) {
                powerOnCount += 1;
            }

            String tempBuildUuid = obj.optString("building_uuid");
            JSONArray tempGroupUuids = obj.has("_group_uuids") ? obj.optJSONArray("_group_uuids") : new JSONArray();
            boolean isOK = false;
            // Group mode filters only on power. Building and group filters apply only in list
            // mode.
            if (groupMode) {
                if (powerFilter.isEmpty()) {
                    isOK = true;
                }
                else {
                    if (powerFilter.equals("0")) {
                        if (!classPowerOn) {
                            isOK = true;
                        }
                    }
                    else if (powerFilter.equals("1")) {
                        if (classPowerOn) {
                            isOK = true;
                        }
                    }
                }
            }
            else {
                boolean isBuilding = buildingFilter.isEmpty() || tempBuildUuid.equals(buildingFilter);
                // Looks for the uuid in the JSON text of the array. For example, the text
                // ["a1","b2"] matches the filter "b2".
                boolean isGroup = groupFilter.isEmpty() || tempGroupUuids.toString().contains(groupFilter);
                boolean isClose = powerFilter.isEmpty();
                if (!isClose) {
                    if (powerFilter.equals("0")) {
                        if (!classPowerOn) {
                            isClose = true;
                        }
                    }
                    else if (powerFilter.equals("1")) {
                        if (classPowerOn) {
                            isClose = true;
                        }
                    }
                }

                // A room is kept only if it passes all three checks.
                if (isBuilding && isGroup && isClose) {
                    isOK = true;
                }
            }

            if (isOK)
                filteredRooms.add(obj);
        }

        // The comparator reads sortOrder on each comparison. "3"/"4" compare the joined air_on
        // text, and any code not matched earlier falls to the final branch, which sorts descending
        // by unit type and then unit.
        if (!sortOrder.isEmpty()) {
            Collections.sort(filteredRooms, new Comparator<JSONObject>() {

                @Override
                public int compare(JSONObject o1, JSONObject o2) {
                    if (sortOrder.equals("1"))
                        return o1.optString("_group_name").compareToIgnoreCase(o2.optString("_group_name"));
                    else if (sortOrder.equals("2"))
                        return o2.optString("_group_name").compareToIgnoreCase(o1.optString("_group_name"));
                    else if (sortOrder.equals("3"))
                        return o1.optString("air_on").compareToIgnoreCase(o2.optString("air_on"));
                    else if (sortOrder.equals("4"))
                        return o2.optString("air_on").compareToIgnoreCase(o1.optString("air_on"));
                    else if (sortOrder.equals("5")) {
                        int ret = o1.optString("used_unit_type").compareToIgnoreCase(o2.optString("used_unit_type"));
                        if (ret == 0) {
                            ret = o1.optString("used_unit").compareToIgnoreCase(o2.optString("used_unit"));
                        }

                        return ret;
                    }
                    else {
                        int ret = o2.optString("used_unit_type").compareToIgnoreCase(o1.optString("used_unit_type"));
                        if (ret == 0) {
                            ret = o2.optString("used_unit").compareToIgnoreCase(o1.optString("used_unit"));
                        }

                        return ret;
                    }
                }

            });
        }

        // Group mode shows counts from this array. For example, 10 rooms with 4 on show "10間",
        // "4間" and "6間".
        adapter.notifyDataSetChanged();
        if (groupMode) {
            int closeCount =  array.length() - powerOnCount;
            totalText.setText(String.format("%d間", array.length()));
            openText.setText(String.format("%d間", powerOnCount));
            closeText.setText(String.format("%d間", closeCount));
        }
    }

    /**
     * Skipped in group mode, so the counts set by updateList are not replaced by the whole
     * school's dashboard.
     */
    protected void requestDashboard() {
        if (groupMode)
            return;

        JSONObject jdata;
        try {
            jdata = new JSONObject();
            EmsService2 emsService = new EmsService2(this);
            emsService.getDashboard(SchoolApp.getInstance().getApiUrl(), jdata, SchoolApp.getInstance().getApiToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the screen. The back key and onReset2 also end here.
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
        onCancel();
    }

    /**
     * Strips everything up to the first colon from the message. For example, "E01:Timeout" shows
     * "Timeout", and text with no colon shows in full. An exception anywhere in the block is
     * printed and no alert is shown.
     */
    @Override
    public void onFailure(JSONObject response, String tag) {
        try {
            progressDialog.dismiss();
            String message = response.has("message") ? response.getString("message") : getString(R.string.unkoown_error);
            message = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(this).setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The content view must be set before init, because init looks up every view by id.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().addActivity(this);
        setContentView(R.layout.models_ems_group_list);
        init();
    }

    /**
     * Removes pending runs of the refresh task so that it stops posting requests for this
     * activity.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacks(refreshTask);
        super.onDestroy();
    }

    /**
     * Only the first press of the back key closes the screen. Repeats from a held key go to the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { // 偵測返回鍵
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Posting at once starts a refresh as soon as the screen resumes. Because only onDestroy
     * removes the task, it keeps running while the screen is in the background.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // keep a single periodic refresh running
        handler.removeCallbacks(refreshTask);
        handler.post(refreshTask);
    }

    /**
     * Routes each reply by its tag. Tags not listed here are ignored.
     */
    @Override
    public void onSuccess(JSONArray response, String tag, JSONObject info) throws JSONException {
        AppLog.debug(simpleName, "ApiName = " + tag + " para = " + response);
        switch (tag) {
            case "getBuilding":
                setBuildingList(response);
                break;
            case "get_dashboard":
                setDashboard(response);
                break;
            case "getEmsGroup":
                setGroupList(response);
                break;
            case "getEmsClassroom":
                try {
                    progressDialog.dismiss();
                } catch (Exception ignore){}
                // Keeps the reply so later filter and sort changes can redraw it without a new
                // request.
                roomsArray = response;
                updateList(response);
                break;
            case "getConditioner":
                setConditioners(response);
                break;
            case "postControl_by_group_uuids":
                try {
                    progressDialog.dismiss();
                } catch (Exception ignore){}
                // Requests the conditioners again after a group control so the rows show the new
                // unit states.
                requestConditioners();
                break;
        }
    }

    /**
     * Draws one row per room in filteredRooms, with one small view for each of its air
     * conditioners.
     */
    class GroupListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;

        class GroupViewHolder extends RecyclerView.ViewHolder {

            LinearLayout itemLayout;
            LinearLayout airLayout;
            AlleTextView groupNameText, usedUnitText;

            GroupViewHolder(View view) {
                super(view);
                itemLayout = view.findViewById(R.id.layout);
                airLayout = view.findViewById(R.id.clsAirLayout);
                groupNameText = view.findViewById(R.id.groupNameText);
                usedUnitText = view.findViewById(R.id.clsText);

            }
        }

        public GroupListAdapter(Context ctx) {
            inflater = LayoutInflater.from(ctx);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_ems_group_list_item, parent, false);

            GroupViewHolder holder = new GroupViewHolder(view);

            return holder;
        }

        /**
         * Reads "air_array", which updateList sets on every room it keeps, so each shown row has
         * one.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            GroupViewHolder holder = (GroupViewHolder) viewHolder;
            JSONObject obj = filteredRooms.get(position);
            String groupName = obj.optString("_group_name");
            String usedUnit = obj.optString("_used_unit");
            String classJid = obj.optString("uuid");
            JSONArray airArray = obj.optJSONArray("air_array");
            holder.groupNameText.setText(groupName);
            holder.usedUnitText.setText(usedUnit);
            // Holders are reused, so the unit views from a row's earlier binding are removed
            // before new ones are added.
            holder.airLayout.removeAllViews();
            for (int i = 0; i < airArray.length(); i++) {
                try {
                    JSONObject airObj = airArray.getJSONObject(i);
                    View view = inflater.inflate(R.layout.models_ems_group_air_list_item, null);
                    ImageView turnOnIcon = view.findViewById(R.id.workingIcon);
                    AlleTextView modText = view.findViewById(R.id.modText);
                    AlleTextView timeText = view.findViewById(R.id.timeText);
                    TextView nameText = view.findViewById(R.id.nameText);

                    String name = airObj.optString("device_name");
                    String mode = airObj.optString("mode");
                    int tempe = airObj.optInt("temperature_set");
                    String powerState = airObj.optString("power_state");
                    String pmPowerState = airObj.optString("power_meter_power_state");
                    nameText.setText(name);
                    // A unit that is not powered shows grey "未通電" if the meter is also off, and
                    // brown "關機" if the meter is on. Neither shows a temperature.
                    if (!powerState.equals("1")) {
                        if (!pmPowerState.equals("1")) {
                            turnOnIcon.setBackgroundResource(R.drawable.circle_grey2);    // 灰色
                            modText.setTextColor(Color.parseColor("#9a9a9a"));
                            modText.setText("未通電");
                            timeText.setText("--");
                        }
                        else {
                            turnOnIcon.setBackgroundResource(R.drawable.circle_brown);    // 茶色
                            modText.setTextColor(Color.parseColor("#db6f2c"));
                            modText.setText("關機");
                            timeText.setText("--");
                        }

                        holder.airLayout.addView(view);
                        continue;
                    }

                    // A powered unit is styled by its raw mode. FAN shows no temperature, and any
                    // mode other than FAN, HEAT, AUTO or DRY is shown as cooling. For example,
                    // temperature_set 26 gives "冷氣26°C", and a missing value shows 0.
                    if (mode.equals("FAN")) {
                        modText.setTextColor(Color.parseColor("#a24f98"));
                        modText.setText("送風--°C");
                        turnOnIcon.setBackgroundResource(R.drawable.circle_purple2);    // 紫色
                        holder.airLayout.addView(view);
                        continue;
                    }
                    else if (mode.equals("HEAT")) {
                        modText.setTextColor(Color.parseColor("#ff89a9"));
                        modText.setText(String.format("暖氣%d°C", tempe));
                        turnOnIcon.setBackgroundResource(R.drawable.circle_red8);    // 紅色
                        holder.airLayout.addView(view);
                        continue;
                    }
                    else if (mode.equals("AUTO")) {
                        modText.setTextColor(Color.parseColor("#58a300"));
                        modText.setText(String.format("自動%d°C", tempe));
                        turnOnIcon.setBackgroundResource(R.drawable.circle_green5);    // 綠色
                        holder.airLayout.addView(view);
                        continue;
                    }
                    else if (mode.equals("DRY")) {
                        modText.setTextColor(Color.parseColor("#FF9D00"));
                        modText.setText(String.format("除濕%d°C", tempe));
                        turnOnIcon.setBackgroundResource(R.drawable.circle_yellow);    // 黃色
                        holder.airLayout.addView(view);
                        continue;
                    }
                    else {
                        modText.setTextColor(Color.parseColor("#1686d5"));
                        modText.setText(String.format("冷氣%d°C", tempe));
                        turnOnIcon.setBackgroundResource(R.drawable.circle_blue7);    // 藍色
                        holder.airLayout.addView(view);
                        continue;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Captures the row's room so the click uses this row's data even after the holder is
            // bound again.
            final JSONObject room = obj;

            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores the room in SchoolApp and opens EmsClsMainActivity with "isgroup" set
                    // to true.
                    SchoolApp.getInstance().setEmsClassroom(room);
                    Intent intent = new Intent(EmsGroupListActivity.this, EmsClsMainActivity.class);
                    intent.putExtra("isgroup", true);
                    startActivity(intent);
                }

            });

        }

        /**
         * Reads the current list, which updateList replaces before it calls notifyDataSetChanged.
         */
        @Override
        public int getItemCount() {
            return filteredRooms.size();
        }

    }

    /**
     * Adds this group's uuid as a one-element "_group_uuids" array to the caller's jdata, changing
     * that object, and sends the control request.
     */
    public void sendGroupControl(JSONObject jdata) {
        String jid = roomInfo.optString("uuid");
        JSONArray array = new JSONArray();
        array.put(jid);
        try {
            jdata.put("_group_uuids", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        postGroupControl(jdata);
    }

}
