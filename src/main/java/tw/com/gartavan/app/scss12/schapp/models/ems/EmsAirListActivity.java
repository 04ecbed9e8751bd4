/*
 * Shows a list of classrooms with their air conditioners that can be filtered and sorted. It
 * fetches classrooms, conditioners, buildings, groups and dashboard counts through EmsService2,
 * and each reply comes back to onSuccess, which dispatches on the API name. The getEmsClassroom
 * reply is kept in classroomArray. buildAirList merges it with the conditioner list cached in
 * EmsCache, applies the building, group and power filters and the chosen sort, then refreshes
 * AirListAdapter. Filter and sort state lives in fields that click handlers set before each
 * rebuild. A self-reposting handler task re-requests conditioners and dashboard counts every 120
 * seconds until onDestroy removes it.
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;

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

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Implements ApiCallback so that EmsService2 can deliver replies to onSuccess and onFailure.
 * Implements ActionListener for the onCancel, onConfirm and onReset2 callbacks.
 */
public class EmsAirListActivity extends AppCompatActivity implements
        ApiCallback, ActionListener {
    /**
     * Log tag made from the simple class name: for "a.b.EmsAirListActivity" the text after the
     * last dot gives "EmsAirListActivity".
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * Source of the title that the edit card passes to GroupAcSheet through its "name" key.
     */
    private final JSONObject emsInfo = new JSONObject();
    private final String initialMode = "1";
    private SchoolApp session;
    private AccountData accountData;
    private ProgressDialog progressDialog;
    /**
     * Created in initActivity before bindViews, because bindViews attaches it to the RecyclerView.
     */
    private AirListAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayout headerLayout, buildingLayout, groupLayout;
    private CardView editCard, totalBtn, openBtn, closeBtn;
    private AlleTextView totalText, openText, closeText, buildingText, groupText;

    /**
     * Filtered and sorted rows that the adapter reads directly. buildAirList replaces the whole
     * list on every rebuild.
     */
    private ArrayList<JSONObject> airList = new ArrayList<>();
    /**
     * Last classroom list from getEmsClassroom. Filter and sort handlers rebuild from it without
     * another request. buildAirList writes the keys air_array, air_on and the power_meter fields
     * into these same objects, overwriting them on each pass.
     */
    private JSONArray classroomArray = new JSONArray();
    private ArrayList<JSONObject> buildingList = new ArrayList<>();
    private ArrayList<JSONObject> groupList = new ArrayList<>();
    /**
     * Dialog labels whose index 0 is the entry that clears the filter. Label i belongs to
     * buildingList or groupList entry i-1.
     */
    private String[] buildingNames, groupNames;
    /**
     * An empty string means "no filter" or "no sort". powerFilter "1" keeps rooms with a unit on
     * and "0" keeps rooms with none on. sortMode "3" and "4" sort by status in the two directions,
     * "5" and "6" by unit.
     */
    private String buildingFilter = "", groupFilter = "", sortMode = "", powerFilter = "";
    /**
     * Runs refreshTask. A Handler built with no Looper binds to the thread that constructs the
     * activity.
     */
    Handler handler = new Handler();

    public EmsAirListActivity() {
    }
    /**
     * Reposts itself before doing any work, so the cycle keeps going even if a request throws.
     * initActivity posts the first run with no delay.
     */
    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // 120 * 1000 = 120000 ms, so the next refresh runs two minutes later.
            handler.postDelayed(refreshTask, 120 * 1000);
            requestConditioners();
            requestDashboard();
        }
    };

    /**
     * Joins classrooms with their conditioners by uuid and stores the derived status on each
     * classroom. It keeps the classrooms that pass all three filters, sorts them if a header was
     * tapped, and redraws the list.
     */
    private void buildAirList(JSONArray classroomArray) throws JSONException {
        JSONArray conditionerArray = EmsCache.getInstance().getConditioners();
        // With no cached conditioners it asks for them and stops. handleConditioners caches the
        // reply and calls back into this method.
        if (conditionerArray == null) {
            this.requestConditioners();
            return;
        }
        HashMap<String, JSONArray> airDataMap = new HashMap<>();
        HashMap<String, String> airStatusMap = new HashMap<>();

        // First pass groups the conditioners by classroom_uuid and builds a comma-joined mode
        // string per classroom.
        for (int i = 0; i < conditionerArray.length(); i++) {
            JSONObject object = conditionerArray.getJSONObject(i);
            String powerState = object.optString("power_state");
            String classroomUuid = object.optString("classroom_uuid");
            String mode = object.optString("mode");
            String meterPowerState = object.optString("power_meter_power_state");
            // A unit that is not on has its mode replaced: "poweroff" when its power meter is on,
            // "connectoff" otherwise.
            if (!powerState.equals("1")) {
                if (meterPowerState.equals("1")) {
                    mode = "poweroff";
                } else {
                    mode = "connectoff";
                }
            }
            // Each mode is appended after a comma, so the string has a leading comma. For example,
            // a cooling unit then a unit that is off with its meter on gives ",COOL,poweroff". The
            // status sort compares this string.
            String modeValues = airStatusMap.containsKey(classroomUuid) ? airStatusMap.get(classroomUuid) : "";
            airStatusMap.put(classroomUuid, String.format("%s,%s", modeValues, mode));
            if (airDataMap.containsKey(classroomUuid)) {
                JSONArray airDataArray = airDataMap.get(classroomUuid);
                // The toString round trip stores an independent copy, so later puts on the row
                // data do not touch the cached array.
                airDataArray.put(new JSONObject(object.toString()));
                airDataMap.put(classroomUuid, airDataArray);
            } else {
                JSONArray airDataArray = new JSONArray();
                airDataArray.put(new JSONObject(object.toString()));
                airDataMap.put(classroomUuid, airDataArray);
            }
        }

        airList = new ArrayList<>();

        for (int i = 0; i < classroomArray.length(); i++) {
            JSONObject object = classroomArray.getJSONObject(i);
            String uuid = object.optString("uuid");
            // A classroom with no conditioners gets an empty array. It still appears unless the
            // "on" power filter is active.
            JSONArray airData = airDataMap.containsKey(uuid) ? airDataMap.get(uuid) : new JSONArray();
            object.put("air_array", airData);
            String airOnMode = airStatusMap.containsKey(uuid) ? airStatusMap.get(uuid) : "";
            object.put("air_on", airOnMode);

            // The loop copies the meter fields from each unit until the first unit that is on. So
            // the values come from that unit, or from the last unit if none is on. With no units
            // the defaults stay: connected true, meter state "1", id "".
            boolean isOpen = false, classroomConnect = true;
            String meterPowerState = "1", powerMeterId = "";
            for (int j = 0; j < airData.length(); j++) {
                JSONObject object1 = airData.getJSONObject(j);
                String powerState = object1.optString("power_state");
                classroomConnect = object1.optBoolean("power_meter_connect");
                meterPowerState = object1.optString("power_meter_power_state");
                powerMeterId = object1.optString("power_meter_id");
                if (powerState.equals("1")) {
                    isOpen = true;
                    break;
                }
            }

            object.put("power_meter_connect", classroomConnect);
            object.put("power_meter_power_state", meterPowerState);
            object.put("power_meter_id", powerMeterId);

            String buildingUuid = object.optString("building_uuid");
            // Group memberships; an absent key is treated as no groups.
            JSONArray groupArray = object.has("_group_uuids") ? object.optJSONArray("_group_uuids") : new JSONArray();
            boolean isBuildingFilter = buildingFilter.isEmpty() || buildingUuid.equals(buildingFilter);
            // Group matching is a substring search on the JSON text of the uuid array.
            boolean isGroupFilter = groupFilter.isEmpty() || groupArray.toString().contains(groupFilter);
            // A room counts as open if at least one of its units has power_state "1".
            boolean isPowerFilter = powerFilter.isEmpty() || (powerFilter.equals("0") && isOpen == false) || (powerFilter.equals("1") && isOpen);

            if (isBuildingFilter && isGroupFilter && isPowerFilter) airList.add(object);
        }

        // The list is sorted only after a header title has been tapped; otherwise the server order
        // is kept.
        if (!sortMode.isEmpty()) Collections.sort(airList, (o1, o2) -> compareAirItems(o1, o2));
        // The adapter reads the new airList field, so a full data-set change is enough.
        adapter.notifyDataSetChanged();
    }

    /**
     * Looks up the views and wires the RecyclerView. adapter must already exist.
     */
    private void bindViews() {
        headerLayout = findViewById(R.id.headerLayout);
        buildingLayout = findViewById(R.id.buildLinearLayout);
        groupLayout = findViewById(R.id.groupLinearLayout);

        editCard = findViewById(R.id.editCardView);

        totalBtn = findViewById(R.id.totalBtn);
        openBtn = findViewById(R.id.openBtn);
        closeBtn = findViewById(R.id.closeBtn);

        totalText = findViewById(R.id.totalText);
        openText = findViewById(R.id.openText);
        closeText = findViewById(R.id.closeText);

        buildingText = findViewById(R.id.buildText);
        groupText = findViewById(R.id.groupText);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Handles the group reply. It also dismisses the progress dialog and ignores any error from
     * doing so.
     */
    private void setGroupList(JSONArray jsonArray) throws JSONException {
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
        }
        groupList = new ArrayList<>();
        // One extra slot holds the leading "clear" entry at index 0.
        groupNames = new String[jsonArray.length() + 1];
        groupNames[0] = "全部";
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject object = jsonArray.getJSONObject(i);
            String name = object.optString("name");
            groupList.add(object);
            groupNames[i + 1] = name;
        }
    }

    /**
     * Inflates the column header and makes the status and name titles toggle the sort order.
     */
    private void addHeaderViews() {
        View headerView = LayoutInflater.from(this).inflate(R.layout.models_ems_air_header_item, null);
        headerLayout.addView(headerView);

        LinearLayout statusLayout = headerView.findViewById(R.id.statusTitleLayout);
        ImageView statusIcon = headerView.findViewById(R.id.statusTitleIcon);
        LinearLayout clsNameLayout = headerView.findViewById(R.id.clsNameLayout);
        ImageView clsNameIcon = headerView.findViewById(R.id.clsNameIcon);
        statusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String powerMode;
                // The first tap, or a tap after descending order ("4"), selects "3" with the up
                // icon. Any other state selects "4" with the down icon. Either way the list is
                // rebuilt at once.
                if (sortMode.isEmpty()) {
                    powerMode = "3";
                    sortMode = powerMode;
                    statusIcon.setImageResource(R.drawable.icon_menu_up_white);
                } else if (sortMode.equals("4")) {
                    powerMode = "3";
                    sortMode = powerMode;
                    statusIcon.setImageResource(R.drawable.icon_menu_up_white);
                } else {
                    powerMode = "4";
                    sortMode = powerMode;
                    statusIcon.setImageResource(R.drawable.icon_menu_down_white);
                }
                try {
                    buildAirList(classroomArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        clsNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String powerMode;
                // The name column works the same way with "5" (up icon) and "6" (down icon).
                if (sortMode.isEmpty()) {
                    powerMode = "5";
                    sortMode = powerMode;
                    clsNameIcon.setImageResource(R.drawable.icon_menu_up_white);
                } else if (sortMode.equals("6")) {
                    powerMode = "5";
                    sortMode = powerMode;
                    clsNameIcon.setImageResource(R.drawable.icon_menu_up_white);
                } else {
                    powerMode = "6";
                    sortMode = powerMode;
                    clsNameIcon.setImageResource(R.drawable.icon_menu_down_white);
                }
                try {
                    buildAirList(classroomArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Wires the edit card, the two filter pickers and the three power-filter buttons. Each filter
     * change is followed by an immediate rebuild.
     */
    private void setClickListeners() {
        editCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // GroupAcSheet is fetched as a shared instance, given a title argument and shown
                // under a fixed tag.
                GroupAcSheet sheet = GroupAcSheet.getInstance();
                Bundle args = new Bundle();
                args.putString("title", emsInfo.optString("name"));
                sheet.setArguments(args);
                sheet.show(getSupportFragmentManager(), "EmsSheetDialog");
            }
        });
        buildingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(EmsAirListActivity.this)
                        .setTitle("請選擇棟別")
                        .setItems(buildingNames, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Index 0 clears the building filter and restores the placeholder
                                // label. Other indexes are shifted by one, so which = 2 selects
                                // buildingList.get(1).
                                if (which == 0) {
                                    buildingFilter = "";
                                    buildingText.setText("- 棟別 -");
                                } else {
                                    JSONObject object = buildingList.get(which - 1);
                                    buildingFilter = object.optString("uuid");
                                    String name = object.optString("building");
                                    buildingText.setText(name);
                                }
                                try {
                                    buildAirList(classroomArray);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNeutralButton("取消", null)
                        .show();
            }
        });
        groupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(EmsAirListActivity.this)
                        .setTitle("請選擇組別")
                        .setItems(groupNames, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Same index mapping as the building picker, applied to groupList
                                // and the group label.
                                if (which == 0) {
                                    groupFilter = "";
                                    groupText.setText("- 群組 -");
                                } else {
                                    JSONObject object = groupList.get(which - 1);
                                    groupFilter = object.optString("uuid");
                                    String name = object.optString("name");
                                    groupText.setText(name);
                                }
                                try {
                                    buildAirList(classroomArray);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNeutralButton("取消", null)
                        .show();
            }
        });
        // The total, open and closed buttons set powerFilter to "", "1" and "0", and each triggers
        // a rebuild.
        totalBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                powerFilter = "";
                try {
                    buildAirList(classroomArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        openBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                powerFilter = "1";
                try {
                    buildAirList(classroomArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                powerFilter = "0";
                try {
                    buildAirList(classroomArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Adds the toolbar fragment if the container is empty, otherwise replaces it.
     * commitAllowingStateLoss avoids an exception if the activity state has already been saved.
     */
    private void showFragment(String title) {
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) { // fragment not exist
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 1));
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 1));
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Sends {"pm_settings":[{"device_id": id, "power_state": state}]} to switch one power meter.
     * The dialog shown here is dismissed by the success or failure callback.
     */
    private void setMeterPower(String id, String powerState) {
        progressDialog.show();
        JSONObject input = new JSONObject();
        try {
            JSONArray meterArray = new JSONArray();
            JSONObject meterObj = new JSONObject();
            meterObj.put("device_id", id);
            meterObj.put("power_state", powerState);
            meterArray.put(meterObj);
            input.put("pm_settings", meterArray);
        } catch (Exception e) {
            e.printStackTrace();
            progressDialog.dismiss();
        }
        EmsService2 service2 = new EmsService2(this);
        service2.postMeterPower(session.getApiUrl(), input, session.getApiToken());
    }

    /**
     * Requests the classroom list with an empty body. onSuccess stores the reply in classroomArray
     * and builds the first list.
     */
    private void requestMeterSummary() {
        JSONObject jsonObject = new JSONObject();
        EmsService2 service2 = new EmsService2(this);
        service2.getEmsClassroom(session.getApiUrl(), jsonObject, session.getApiToken());
    }

    /**
     * Shows the progress dialog, which handleConditioners dismisses when the reply arrives.
     */
    private void requestConditioners() {
        progressDialog.show();
        JSONObject jsonObject = new JSONObject();
        EmsService2 service2 = new EmsService2(this);
        service2.getConditioner(session.getApiUrl(), jsonObject, session.getApiToken());
    }

    private void requestGroups() {
        JSONObject jsonObject = new JSONObject();
        EmsService2 service2 = new EmsService2(this);
        service2.getEmsGroup(session.getApiUrl(), jsonObject, session.getApiToken());
    }

    /**
     * Shows the progress dialog while buildings are fetched.
     */
    private void requestBuildings() {
        progressDialog.show();
        JSONObject jsonObject = new JSONObject();
        EmsService2 service2 = new EmsService2(this);
        service2.getBuilding(session.getApiUrl(), jsonObject, session.getApiToken());
    }

    /**
     * Sends one conditioner setting wrapped as {"ac_settings":[settingObj]}. It assigns a fresh
     * dialog to progressDialog, so later dismiss calls act on this one.
     */
    private void saveAcSettings(JSONObject settingObj) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();
        JSONObject jsonObject = new JSONObject();
        JSONArray acSettingsArray = new JSONArray();
        acSettingsArray.put(settingObj);
        try {
            jsonObject.put("ac_settings", acSettingsArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        EmsService2 service2 = new EmsService2(this);
        service2.postControlByArray(session.getApiUrl(), jsonObject, session.getApiToken());
    }

    /**
     * Shows both filter pickers and hides the edit card. It then fires the classroom, building and
     * group requests, whose replies may arrive in any order.
     */
    private void initDefaultView() {
        buildingLayout.setVisibility(View.VISIBLE);
        groupLayout.setVisibility(View.VISIBLE);
        editCard.setVisibility(View.GONE);
        requestMeterSummary();
        requestBuildings();
        requestGroups();
        showFragment("冷氣使用管理");
    }

    /**
     * The order matters. The adapter must exist before bindViews, the progress dialog before
     * initDefaultView (requestBuildings shows it), and the views before the requests and listeners
     * use them.
     */
    private void initActivity() {
        session = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        adapter = new AirListAdapter(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        bindViews();
        initDefaultView();
        addHeaderViews();
        setClickListeners();
        // Posting the refresh task runs an immediate conditioner and dashboard fetch. onResume
        // also triggers one at start.
        handler.post(refreshTask);
    }

    /**
     * Closes the screen; the back key and onReset2 both route here.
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
     * Shows the server message in an alert, or a generic error when there is none. Any exception
     * while building the alert is only printed.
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
            // Keeps the text after the first colon: "Error: timeout" becomes " timeout". With no
            // colon, indexOf gives -1 and the whole message is kept.
            msg = msg.substring(msg.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(msg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds airList rows. Each row shows the classroom name, one tile per conditioner and a
     * power-meter button, or a warning when the meter is not connected.
     */
    class AirListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;

        public AirListAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_ems_air_list_item, parent, false);
            return new AirViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return airList.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AirViewHolder airHolder = (AirViewHolder) holder;
            final JSONObject clsObj = airList.get(position);
            final String clsName = clsObj.optString("_used_unit");
            final JSONArray airArray = clsObj.optJSONArray("air_array");
            final boolean classroomConnect = clsObj.optBoolean("power_meter_connect");
            final String powerMeterPowerState = clsObj.optString("power_meter_power_state");
            final String powerMeterId = clsObj.optString("power_meter_id");
            airHolder.titleText.setText(clsName);
            // Unit tiles are shown when the meter is connected or the meter id is "empty".
            // Otherwise the tiles and meter button are hidden and the warning shows.
            if (classroomConnect || powerMeterId.equals("empty")) {
                airHolder.airLayout.setVisibility(View.VISIBLE);
                // An "empty" meter id hides the meter button but still lists the units.
                if (powerMeterId.equals("empty")) {
                    airHolder.openBtn.setVisibility(View.GONE);
                    airHolder.warnIcon.setVisibility(View.GONE);

                } else {
                    airHolder.openBtn.setVisibility(View.VISIBLE);
                    airHolder.warnIcon.setVisibility(View.GONE);
                }
                airHolder.warnText.setVisibility(View.GONE);
                // The meter button colour follows the meter state: one colour for "1", another for
                // any other value.
                if (!powerMeterPowerState.equals("1")) {
                    airHolder.openBtn.setCardBackgroundColor(Color.parseColor("#b4b4b4"));
                } else {
                    airHolder.openBtn.setCardBackgroundColor(Color.parseColor("#1da58b"));
                }

                // Recycled holders still carry the tiles of their previous row, so these are
                // cleared before new ones are added.
                airHolder.airLayout.removeAllViews();
                for (int i = 0; i < airArray.length(); i++) {
                    JSONObject tempObj = null;
                    try {
                        tempObj = airArray.getJSONObject(i);
                        String powerState = tempObj.optString("power_state");
                        View itemView;
                        // The "on" tile is used only when both the meter and the unit are on.
                        // Every other case gets the "off" tile, which turns the unit on when
                        // tapped.
                        if (powerMeterPowerState.equals("1") && powerState.equals("1")) {
                            itemView = inflater.inflate(R.layout.models_ems_air_air_list_item, null);
                            final AlleTextView modText = itemView.findViewById(R.id.modText);
                            final CardView openBtn = itemView.findViewById(R.id.openBtn);
                            final String mode = tempObj.optString("mode");
                            final int setTemp = tempObj.optInt("temperature_set");

                            // Chooses the mode label and colour. Any mode other than FAN, HEAT,
                            // AUTO or DRY falls through to the cooling label, e.g. mode "COOL"
                            // with 26 shows "冷氣26°C".
                            if (mode.equals("FAN")) {
                                modText.setText("送風--°C");
                                openBtn.setCardBackgroundColor(Color.parseColor("#a24f98"));
                            } else if (mode.equals("HEAT")) {
                                modText.setText(String.format("暖氣%d°C", setTemp));
                                openBtn.setCardBackgroundColor(Color.parseColor("#ff89a9"));
                            } else if (mode.equals("AUTO")) {
                                modText.setText(String.format("自動%d°C", setTemp));
                                openBtn.setCardBackgroundColor(Color.parseColor("#58a300"));
                            } else if (mode.equals("DRY")) {
                                modText.setText(String.format("除濕%d°C", setTemp));
                                openBtn.setCardBackgroundColor(Color.parseColor("#FF9D00"));
                            } else {
                                modText.setText(String.format("冷氣%d°C", setTemp));
                                openBtn.setCardBackgroundColor(Color.parseColor("#1686d5"));
                            }

                            final JSONObject tempStore = tempObj;
                            itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // Copies the unit data before setting power_state "0", so
                                        // the row data stays unchanged, then sends the copy as the
                                        // new setting.
                                        JSONObject tempObj = new JSONObject(tempStore.toString());
                                        tempObj.put("power_state", "0");
                                        saveAcSettings(tempObj);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            itemView = inflater.inflate(R.layout.models_ems_air_air_off_list_item, null);
                            final JSONObject tempStore = tempObj;
                            itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // Same copy-then-send pattern, with power_state "1" to
                                        // turn the unit on.
                                        JSONObject tempObj = new JSONObject(tempStore.toString());
                                        tempObj.put("power_state", "1");
                                        saveAcSettings(tempObj);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                        airHolder.airLayout.addView(itemView);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Toggles the room meter: a meter in state "1" is sent "0", and any other state is
                // sent "1".
                airHolder.openBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (powerMeterPowerState.equals("1")) {
                            setMeterPower(powerMeterId, "0");
                        } else {
                            setMeterPower(powerMeterId, "1");
                        }
                    }
                });
            } else {
                airHolder.airLayout.setVisibility(View.GONE);
                airHolder.openBtn.setVisibility(View.GONE);
                airHolder.warnIcon.setVisibility(View.VISIBLE);
                airHolder.warnText.setVisibility(View.VISIBLE);
            }

            // Stores the classroom object in SchoolApp for the next screen and opens
            // EmsClsMainActivity with the isgroup flag set.
            airHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SchoolApp.getInstance().setUserProfile(clsObj);
                    Intent myIntent = new Intent(EmsAirListActivity.this, EmsClsMainActivity.class);
                    myIntent.putExtra("isgroup", true);
                    startActivity(myIntent);
                }
            });
        }

        class AirViewHolder extends RecyclerView.ViewHolder {

            LinearLayout layout;
            FlexboxLayout airLayout;
            AlleTextView titleText;
            CardView openBtn;
            ImageView warnIcon;
            AlleTextView warnText;

            AirViewHolder(View view) {
                super(view);
                layout = view.findViewById(R.id.layout);
                airLayout = view.findViewById(R.id.clsAirLayout);
                titleText = view.findViewById(R.id.clsText);
                openBtn = view.findViewById(R.id.openBtn);
                warnIcon = view.findViewById(R.id.warnIcon);
                warnText = view.findViewById(R.id.warnText);
            }
        }
    }

    /**
     * Registers with SchoolApp, sets the layout, then initialises. initActivity needs the layout's
     * views to exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.models_ems_group_list);
        initActivity();
    }

    /**
     * Removes pending runs of refreshTask so the two-minute cycle stops with the activity.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacks(refreshTask);
        super.onDestroy();
    }

    /**
     * The first back-key press (repeat count 0) goes through onCancel and is consumed. Other keys
     * use the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Re-fetches conditioner data and dashboard counts each time the screen returns to the
     * foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        requestConditioners();
        requestDashboard();
    }

    /**
     * Comparator for the four sort modes. "3" puts "true" connections first, then the higher meter
     * state, then ascending air_on, then ascending _used_unit. "4" reverses every key. "5" sorts
     * ascending by used_unit_type then used_unit, and any other mode sorts both descending.
     */
    private int compareAirItems(JSONObject o1, JSONObject o2) {
        if (sortMode.equals("3")) {
            // power_meter_connect was stored as a boolean and is read back as "true" or "false".
            // Comparing o2 to o1 makes "true" sort first.
            int compareTo = o2.optString("power_meter_connect").compareToIgnoreCase(o1.optString("power_meter_connect"));
            if (compareTo == 0)
                compareTo = o2.optString("power_meter_power_state").compareToIgnoreCase(o1.optString("power_meter_power_state"));
            if (compareTo == 0)
                compareTo = o1.optString("air_on").compareToIgnoreCase(o2.optString("air_on"));
            if (compareTo == 0)
                compareTo = o1.optString("_used_unit").compareToIgnoreCase(o2.optString("_used_unit"));
            return compareTo;
        } else if (sortMode.equals("4")) {
            int compareTo = o1.optString("power_meter_connect").compareToIgnoreCase(o2.optString("power_meter_connect"));
            if (compareTo == 0)
                compareTo = o1.optString("power_meter_power_state").compareToIgnoreCase(o2.optString("power_meter_power_state"));
            if (compareTo == 0)
                compareTo = o2.optString("air_on").compareToIgnoreCase(o1.optString("air_on"));
            if (compareTo == 0)
                compareTo = o2.optString("_used_unit").compareToIgnoreCase(o1.optString("_used_unit"));
            return compareTo;
        } else if (sortMode.equals("5")) {
            int compareTo = o1.optString("used_unit_type").compareToIgnoreCase(o2.optString("used_unit_type"));
            if (compareTo == 0)
                compareTo = o1.optString("used_unit").compareToIgnoreCase(o2.optString("used_unit"));
            return compareTo;
        } else {
            int compareTo = o2.optString("used_unit_type").compareToIgnoreCase(o1.optString("used_unit_type"));
            if (compareTo == 0)
                compareTo = o2.optString("used_unit").compareToIgnoreCase(o1.optString("used_unit"));
            return compareTo;
        }
    }

    /**
     * Records the buildings and their picker labels in matching order, so label i+1 matches
     * buildingList entry i.
     */
    private void handleBuildingList(JSONArray jsonArray) throws JSONException {
        buildingList = new ArrayList<>();
        buildingNames = new String[jsonArray.length() + 1];
        buildingNames[0] = "全部";
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject object = jsonArray.getJSONObject(i);
            String name = object.optString("building");
            buildingList.add(object);
            buildingNames[i + 1] = name;
        }
    }

    /**
     * Dismisses the dialog and caches the conditioners before rebuilding, because buildAirList
     * reads them from EmsCache.
     */
    private void handleConditioners(JSONArray jsonArray) {
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
        }
        EmsCache.getInstance().setConditioners(jsonArray);
        if (classroomArray == null) return;
        try {
            buildAirList(classroomArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses only the first element of the reply and fills the total, on and off room counts, e.g.
     * 12 shows "12間". An empty reply leaves the labels unchanged.
     */
    private void showDashboard(JSONArray jsonArray) throws JSONException {
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
        }
        if (jsonArray.length() > 0) {
            JSONObject object = jsonArray.getJSONObject(0);
            int powerOffRoomCount = object.optInt("power_off_room_count");
            int totalRoomCount = object.optInt("total_room_count");
            int powerOnRoomCount = object.optInt("power_on_room_count");
            totalText.setText(String.format("%d間", totalRoomCount));
            openText.setText(String.format("%d間", powerOnRoomCount));
            closeText.setText(String.format("%d間", powerOffRoomCount));
        }
    }

    /**
     * Requests dashboard counts using the values taken directly from SchoolApp. Any exception
     * while sending is only printed.
     */
    protected void requestDashboard() {
        try {
            JSONObject jsonObject = new JSONObject();
            EmsService2 service2 = new EmsService2(this);
            service2.getDashboard(SchoolApp.getInstance().getApiUrl(), jsonObject, SchoolApp.getInstance().getApiToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches each reply by API name; names not listed here are ignored.
     */
    @Override
    public void onSuccess(JSONArray jsonArray, String apiName, JSONObject jsonObject) throws JSONException {
        AppLog.log(className, "ApiName = " + apiName + " para = " + jsonArray);
        switch (apiName) {
            case "getBuilding":
                handleBuildingList(jsonArray);
                break;
            case "getConditioner":
                handleConditioners(jsonArray);
                break;
            // Group control success only re-fetches conditioners. Array and meter control success
            // also re-fetch dashboard counts.
            case "postControl_by_group_uuids": {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
                requestConditioners();
                break;
            }
            case "postControl_by_array": {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
                requestConditioners();
                requestDashboard();
                break;
            }
            case "control_power_meter_by_array": {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
                requestConditioners();
                requestDashboard();
                break;
            }
            case "getEmsGroup":
                setGroupList(jsonArray);
                break;
            case "get_dashboard":
                showDashboard(jsonArray);
                break;
            // Stores the classroom list first, so later filter and sort taps rebuild from it
            // without another request.
            case "getEmsClassroom":
                classroomArray = jsonArray;
                buildAirList(jsonArray);
                break;
        }
    }
}
