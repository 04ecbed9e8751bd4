/*
 * Creating the screen starts three requests: conditioners, today's schedules and the dashboard.
 * The conditioner result is cached and only then requests the groups, so showGroups counts running
 * rooms against a conditioner list it can already read from EmsCache. Each write (group power
 * control, schedule create, update and delete) shows the progress dialog, and its success branch
 * in onSuccess refetches the data it changed. Both adapters read the groups and schedules fields
 * directly, so the show methods replace those lists before calling notifyDataSetChanged. Group
 * power buttons go through the PowerOn/PowerOff click and confirm listeners, which set
 * selectedGroupUuid and then call sendPowerState.
 */
package tw.com.gartavan.app.scss12.schapp.models.ems;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import app.api.EmsService2;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.ems.schedule.EmsCache;
import app.ems.schedule.EmsScheduleSheet;
import app.model.AccountData;
import app.util.DateTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Screen for group-level air-conditioner control: lists groups with how many rooms are running,
 * shows today's schedules and the room dashboard, and receives every API result through
 * onSuccess keyed by API name.
 */
public class EmsGroupMainActivity extends AppCompatActivity implements ApiCallback, ActionListener
{
    /**
     * Simple class name used as the log tag in onSuccess. The text after the last dot is kept, so
     * "a.b.EmsGroupMainActivity" becomes "EmsGroupMainActivity".
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    /**
     * Shared busy indicator. fetchConditioner and every write show it. showGroups, showDashboard,
     * the schedule success branches and onFailure dismiss it, each inside a try that swallows
     * errors.
     */
    private ProgressDialog progressDialog;
    private SchoolApp schoolApp;
    private AccountData accountData;
    /**
     * Group uuid to name lookup from EmsCache. ScheduleAdapter uses it to turn a schedule's
     * group_uuids into readable names.
     */
    private HashMap<String, String> groupNames = new HashMap<>();
    /**
     * Backing list for GroupAdapter. Each entry is a group object that showGroups has given a
     * count_power_state value and per-room power_state flags.
     */
    private ArrayList<JSONObject> groups = new ArrayList<>();
    /**
     * Backing list for ScheduleAdapter. showTodaySchedules replaces it with a new list each time.
     */
    private ArrayList<JSONObject> schedules = new ArrayList<>();

    /**
     * Uuid of the schedule whose edit icon was tapped last. saveSchedule reads it when isEdit is
     * true; it stays empty until an edit sheet has been opened.
     */
    private String editScheduleUuid = "";
    /**
     * Target of the next power command. The confirm listeners set it right before sendPowerState,
     * and sendGroupPowerState reads it.
     */
    private String selectedGroupUuid = "";

    private ImageView groupImageView;
    private AlleTextView totalText;
    private AlleTextView openText;
    private AlleTextView closeText;
    private AlleTextView groupCountText;
    private AlleTextView scheduleCountText;
    private AlleTextView checkScheduleText;
    private CardView totalCard;
    private CardView openCard;
    private CardView closeCard;
    private CardView groupCard;

    private LinearLayout addButton;

    private RecyclerView groupRecyclerView;
    private RecyclerView scheduleRecyclerView;

    private GroupAdapter groupAdapter;
    private ScheduleAdapter scheduleAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.models_ems_group_main);
        // Must follow setContentView, because bindViews looks up the views of that layout.
        initialize();
    }

    private void initialize()
    {
        this.schoolApp = SchoolApp.getInstance();
        this.accountData = AccountRepository.getInstance(this).getAccount();

        // The adapters are created before bindViews because bindViews attaches them to the
        // recycler views.
        this.groupAdapter = new GroupAdapter(this);
        this.scheduleAdapter = new ScheduleAdapter(this);
        this.groupNames = EmsCache.getInstance().getGroupNames();

        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage("資料處理中");

        setupTopFragment();
        bindViews();
        this.setupAddButton();

        // The dialog shown here normally stays up through the chained group request. It closes
        // when showGroups, showDashboard or onFailure runs, whichever comes first.
        fetchConditioner();

        // These requests run alongside the conditioner request; each result arrives through
        // onSuccess under its own name.
        fetchTodaySchedules();
        fetchDashboard();

    }

    private void bindViews()
    {
        totalCard = (CardView) findViewById(R.id.totalBtn);
        openCard = (CardView) findViewById(R.id.openBtn);
        closeCard = (CardView) findViewById(R.id.closeBtn);
        groupCard = (CardView) findViewById(R.id.groupCardView);

        totalText = (AlleTextView) findViewById(R.id.totalText);
        openText = (AlleTextView) findViewById(R.id.openText);
        closeText = (AlleTextView) findViewById(R.id.closeText);
        groupCountText = (AlleTextView) findViewById(R.id.groupCountText);
        scheduleCountText = (AlleTextView) findViewById(R.id.scheduleCountText);
        checkScheduleText = (AlleTextView) findViewById(R.id.checkScheduleText);

        addButton = (LinearLayout) findViewById(R.id.addBtn);

        groupImageView = (ImageView) findViewById(R.id.groupImageView);

        groupRecyclerView = (RecyclerView) findViewById(R.id.groupRecyclerView);
        groupRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        groupRecyclerView.setAdapter(this.groupAdapter);

        scheduleRecyclerView = (RecyclerView) findViewById(R.id.scheduleRecyclerView);
        scheduleRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        scheduleRecyclerView.setAdapter(this.scheduleAdapter);
    }

    private void setupAddButton()
    {
        this.addButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Opened with an empty Bundle, so the sheet gets neither the isEdit flag nor the
                // data string that the edit icon passes.
                EmsScheduleSheet sheet = EmsScheduleSheet.getInstance();
                sheet.setArguments(new Bundle());
                sheet.show(getSupportFragmentManager(), "EmsScheduleSheetDialog");
            }
        });
    }

    /**
     * Builds a payload for a single group. For example, selected uuid "g1" and state "1" give
     * {"power_state":"1","_group_uuids":["g1"]}. If a put throws, the exception is printed and no
     * request is sent.
     */
    private void sendGroupPowerState(String powerState)
    {
        JSONObject payload = new JSONObject();
        try
        {
            payload.put("power_state", powerState);
            JSONArray uuidArray = new JSONArray();
            uuidArray.put(this.selectedGroupUuid);
            payload.put("_group_uuids", uuidArray);

            postGroupControl(payload);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Package-visible so that the confirm listeners in this package can choose the target group.
     */
    void setSelectedGroupUuid(String uuid)
    {
        this.selectedGroupUuid = uuid;
    }

    /**
     * Uses whatever selectedGroupUuid holds at call time, so setSelectedGroupUuid must be called
     * first.
     */
    void sendPowerState(String powerState)
    {
        sendGroupPowerState(powerState);
    }

    /**
     * Shows no dialog of its own; showGroups dismisses any dialog that is open. It is called after
     * the conditioner cache is filled, and again when returning from the group list.
     */
    private void fetchGroups()
    {
        JSONObject jObject = new JSONObject();
        new EmsService2(this).getEmsGroup(this.schoolApp.getTargetUrlBase(), jObject, this.schoolApp.getAccessToken());
    }

    private void fetchConditioner()
    {
        this.progressDialog.show();
        JSONObject jObject = new JSONObject();
        new EmsService2(this).getConditioner(this.schoolApp.getTargetUrlBase(), jObject,
                this.schoolApp.getAccessToken());
    }

    /**
     * The cache is filled before the groups are requested, because showGroups reads the
     * conditioners from EmsCache rather than receiving them.
     */
    private void onConditionerLoaded(JSONArray result)
    {
        EmsCache.getInstance().setConditioners(result);
        fetchGroups();
    }

    private void fetchTodaySchedules()
    {
        JSONObject jObject = new JSONObject();
        new EmsService2(this).getScheduleToday(this.schoolApp.getTargetUrlBase(), jObject, this.schoolApp.getAccessToken());

    }

    /**
     * The dialog opened here is left open until the refreshed data arrive, because the control
     * response triggers fetchConditioner, which then fetches the groups.
     */
    private void postGroupControl(JSONObject jObject)
    {
        this.progressDialog.show();
        new EmsService2(this).postControlByGroupUuids(this.schoolApp.getTargetUrlBase(), jObject, this.schoolApp.getAccessToken());
    }

    /**
     * The postSchedule branch of onSuccess dismisses the dialog and reloads today's schedules.
     */
    private void createSchedule(JSONObject jObject)
    {
        this.progressDialog.show();
        new EmsService2(this).postSchedule(this.schoolApp.getTargetUrlBase(), jObject, this.schoolApp.getAccessToken());
    }

    /**
     * The uuid comes from editScheduleUuid through saveSchedule. The putSchedule branch dismisses
     * the dialog and reloads today's schedules.
     */
    private void updateSchedule(JSONObject jObject, String uuid)
    {
        this.progressDialog.show();
        new EmsService2(this).putSchedule(this.schoolApp.getTargetUrlBase(), jObject, this.schoolApp.getAccessToken(), uuid);
    }

    /**
     * Sends an empty body with the uuid. The deleteSchedule branch dismisses the dialog and
     * reloads today's schedules.
     */
    private void deleteSchedule(String uuid)
    {
        this.progressDialog.show();
        new EmsService2(this).deleteSchedule(this.schoolApp.getTargetUrlBase(), new JSONObject(), this.schoolApp.getAccessToken(),
                uuid);
    }

    /**
     * Both branches build a new toolbar with the same title. When a fragment already sits in the
     * container, it is replaced rather than a second one being added.
     */
    private void setupTopFragment()
    {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment modelTopFragment = fm.findFragmentById(R.id.modeltopLayout);
        if (modelTopFragment == null)
        {
            modelTopFragment = ToolbarFragment.newInstance("群組使用管理", 1);
            ft.add(R.id.modeltopLayout, modelTopFragment);
            ft.commit();
        }
        else
        {
            modelTopFragment = ToolbarFragment.newInstance("群組使用管理", 1);
            ft.replace(R.id.modeltopLayout, modelTopFragment);
            ft.commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // 12345 is the request code used when a group row opens EmsGroupListActivity. On return
        // the groups are refetched against the cached conditioners, whatever the result code, and
        // the conditioners themselves are not refreshed.
        if (requestCode == 12345)
        {
            fetchGroups();
        }
    }

    /**
     * Does nothing.
     */
    @Override
    public void onConfirm()
    {
    }

    /**
     * The back key and onReset2 both route here, so every exit path simply finishes the activity.
     */
    @Override
    public void onCancel()
    {
        finish();
    }

    @Override
    public void onReset2()
    {
        onCancel();
    }

    public void saveSchedule(JSONObject jObject, boolean isEdit)
    {
        if (isEdit)
        {
            updateSchedule(jObject, this.editScheduleUuid);
        }
        else
        {
            createSchedule(jObject);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the first back event finishes the screen and consumes the key. Auto-repeat events
        // of a held key go to the default handler.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
        {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }

    /**
     * Unknown API names match no case and are ignored. Failures arrive separately through
     * onFailure.
     */
    @Override
    public void onSuccess(JSONArray result, String apiName, JSONObject extra) throws JSONException
    {
        AppLog.log(className, "ApiName = " + apiName + " para = " + result);

        switch (apiName)
        {
            case "getEmsGroup":
                showGroups(result);
            break;

            case "getConditioner":
                onConditionerLoaded(result);
            break;

            case "getScheduleToday":
                this.showTodaySchedules(result);
            break;
            // The three schedule writes are handled the same way. Any exception from dismiss is
            // swallowed so that the list reload still runs.
            case "postSchedule":
                try
                {
                    this.progressDialog.dismiss();
                }
                catch (Exception e)
                {

                }
                // The reload shows no dialog. showTodaySchedules replaces both the count text and
                // the list.
                this.fetchTodaySchedules();
            break;
            case "deleteSchedule":
                try
                {
                    this.progressDialog.dismiss();
                }
                catch (Exception e)
                {

                }
                this.fetchTodaySchedules();
            break;
            case "putSchedule":
                try
                {
                    this.progressDialog.dismiss();
                }
                catch (Exception e)
                {

                }
                this.fetchTodaySchedules();
            break;
            // A control change refreshes the conditioners, which shows the dialog again and chains
            // to the group fetch, and also the dashboard counts.
            case "postControl_by_group_uuids":
                fetchConditioner();
                fetchDashboard();
            break;
            case "get_dashboard":
                this.showDashboard(result);
            break;
        }
    }

    /**
     * Reads only the first element of the array. An empty array dismisses the dialog but leaves
     * the previous counts on screen.
     */
    private void showDashboard(JSONArray result) throws JSONException
    {
        try
        {
            this.progressDialog.dismiss();
        }
        catch (Exception e)
        {

        }

        if (result.length() > 0)
        {
            JSONObject dashboard = result.getJSONObject(0);
            // The three counts are read independently, with 0 for any missing key; the off count
            // is not derived from total minus on. For example, total 12, on 5 and off 7 display as
            // "12間", "5間" and "7間".
            int offCount = dashboard.optInt("power_off_room_count");
            int totalCount = dashboard.optInt("total_room_count");
            int onCount = dashboard.optInt("power_on_room_count");
            this.totalText.setText(String.format("%d間", totalCount));
            this.openText.setText(String.format("%d間", onCount));
            this.closeText.setText(String.format("%d間", offCount));
        }
    }

    private void showTodaySchedules(JSONArray result) throws JSONException
    {
        // For example, 3 results give "今日有3筆排程" (3 schedules today).
        String scheduleText = String.format("今日有%d筆排程", result.length());
        this.scheduleCountText.setText(scheduleText);

        // A fresh list is assigned, and ScheduleAdapter reads this field on every call, so it sees
        // the new data after the notify.
        this.schedules = new ArrayList<>();
        for (int i = 0; i < result.length(); i++)
        {
            JSONObject schedule = result.getJSONObject(i);
            this.schedules.add(schedule);
        }
        this.scheduleAdapter.notifyDataSetChanged();
    }

    private void showGroups(JSONArray result) throws JSONException
    {
        try
        {
            this.progressDialog.dismiss();
        }
        catch (Exception e)
        {

        }

        // The count shown is the number of groups returned, not the number of rooms.
        this.groupCountText.setText(String.valueOf(result.length()));

        // Conditioners grouped by their classroom uuid
        JSONArray airArray = EmsCache.getInstance().getConditioners();
        HashMap<String, JSONArray> airMap = new HashMap<>();

        for (int i = 0; i < airArray.length(); i++)
        {
            JSONObject air = airArray.getJSONObject(i);
            String classroomUuid = air.optString("classroom_uuid");

            // For example, conditioners A and B in classroom "r1" and C in "r2" give {r1:[A,B],
            // r2:[C]}. Each entry is a new JSONObject parsed from the original's text, so the
            // per-room arrays do not hold the cached objects themselves.
            if (airMap.containsKey(classroomUuid) == false)
            {
                JSONArray airs = new JSONArray();
                airs.put(new JSONObject(air.toString()));
                airMap.put(classroomUuid, airs);
            }
            else
            {
                JSONArray airs = airMap.get(classroomUuid);
                airs.put(new JSONObject(air.toString()));
                airMap.put(classroomUuid, airs);
            }
        }

        this.groups = new ArrayList<>();
        for (int i = 0; i < result.length(); i++)
        {
            JSONObject group = result.getJSONObject(i);

            JSONArray rooms;
            // A group without _rooms gets an empty array, so its count_power_state ends up 0.
            if (group.has("_rooms") == true)
            {
                rooms = group.getJSONArray("_rooms");
            }
            else
            {
                rooms = new JSONArray();
            }

            int countPowerOn = 0;
            for (int j = 0; j < rooms.length(); j++)
            {
                JSONObject room = rooms.getJSONObject(j);
                String roomUuid = room.optString("uuid");

                JSONArray airs;
                // A room with no matching conditioners gets an empty array and therefore counts as
                // not running.
                if (airMap.containsKey(roomUuid) == false)
                {
                    airs = new JSONArray();
                }
                else
                {
                    airs = airMap.get(roomUuid);
                }
                group.put("air_array", airs);

                // A room counts as running when any of its conditioners is on
                boolean powerState = false;
                for (int k = 0; k < airs.length(); k++)
                {
                    JSONObject air = airs.getJSONObject(k);
                    if (air.optString("power_state").equals("1") == true)
                    {
                        powerState = true;
                        break;
                    }
                }

                if (powerState == true)
                {
                    countPowerOn++;
                }
                // Writes a boolean into the room object itself, inside the group's _rooms array,
                // so the group handed on from this list carries the flag.
                room.put("power_state", powerState);
            }
            // For example, room r1 with conditioner states "1" and "0", r2 with "0" and r3 with
            // none give true, false and false, so count_power_state is 1.
            group.put("count_power_state", countPowerOn);

            this.groups.add(group);
        }
        this.groupAdapter.notifyDataSetChanged();
    }

    /**
     * Shows no dialog. Any exception while starting the request is printed and swallowed, and the
     * dashboard keeps its old values.
     */
    protected void fetchDashboard()
    {
        try
        {
            JSONObject json = new JSONObject();
            new EmsService2(this).getDashboard(SchoolApp.getInstance().getTargetUrlBase(), json, SchoolApp.getInstance().getAccessToken());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The dialog is dismissed first, so a failed request never leaves it spinning. The error is
     * then shown in a dialog whose confirm button only closes it.
     */
    @Override
    public void onFailure(JSONObject error, String apiName)
    {
        try
        {
            this.progressDialog.dismiss();
        }
        catch (Exception e)
        {

        }
        try
        {
            String msg;
            if (error.has("message") == true)
            {
                msg = error.getString("message");

            }
            else
            {
                msg = getString(R.string.unkoown_error);
            }

            // Keeps the text after the first colon: "Error: timeout" becomes " timeout". With no
            // colon, indexOf returns -1, the start index becomes 0, and the whole message is
            // shown.
            msg = msg.substring(msg.indexOf(":") + 1);

            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(msg).setPositiveButton(R.string.confirm, null).show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Renders groups. Each row shows the name, room count and running count, has open and close
     * buttons that ask for confirmation, and opens the group's room list when tapped.
     */
    class GroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private final LayoutInflater inflater;

        public GroupAdapter(Context context)
        {
            this.inflater = LayoutInflater.from(context);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            View itemView = inflater.inflate(R.layout.models_ems_group_main_group_list_item, parent, false);
            return new GroupViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
        {
            GroupViewHolder viewHolder = (GroupViewHolder) holder;
            JSONObject data = groups.get(position);
            String name = data.optString("name");
            // room_count comes from the server's group object, while count_power_state is the
            // value computed in showGroups.
            int clsCount = data.optInt("room_count");
            String clsCountString = String.format("共%d間教室", clsCount);
            int onCount = data.optInt("count_power_state");
            String onCountSting = String.format("有%d間運轉中", onCount);

            viewHolder.groupNameText.setText(name);
            viewHolder.clsCountText.setText(clsCountString);
            viewHolder.airCountText.setText(onCountSting);

            // For example, 5 rooms with 5 running greys out open and highlights close; 0 running
            // highlights open and greys close; 2 running highlights both. A group with room_count
            // 0 also takes the first branch, because 0 equals 0.
            if (clsCount == onCount)
            {
                viewHolder.openText.setTextColor(Color.parseColor("#a8a8a8"));
                viewHolder.openCard.setCardBackgroundColor(Color.parseColor("#a8a8a8"));
                viewHolder.closeText.setTextColor(Color.parseColor("#f86a15"));
                viewHolder.closeCard.setCardBackgroundColor(Color.parseColor("#f86a15"));
            }
            else if (onCount == 0)
            {
                viewHolder.openText.setTextColor(Color.parseColor("#1da58b"));
                viewHolder.openCard.setCardBackgroundColor(Color.parseColor("#1da58b"));
                viewHolder.closeText.setTextColor(Color.parseColor("#a8a8a8"));
                viewHolder.closeCard.setCardBackgroundColor(Color.parseColor("#a8a8a8"));
            }
            else
            {
                viewHolder.openText.setTextColor(Color.parseColor("#1da58b"));
                viewHolder.openCard.setCardBackgroundColor(Color.parseColor("#1da58b"));
                viewHolder.closeText.setTextColor(Color.parseColor("#f86a15"));
                viewHolder.closeCard.setCardBackgroundColor(Color.parseColor("#f86a15"));
            }

            viewHolder.layoutCard.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The tapped group is stored in SchoolApp before the list screen starts.
                    // Request code 12345 makes onActivityResult refetch the groups on return.
                    SchoolApp.getInstance().setUserProfile(data);
                    Intent intent = new Intent(EmsGroupMainActivity.this, EmsGroupListActivity.class);
                    intent.putExtra("isgroup", true);
                    startActivityForResult(intent, 12345);
                }
            });

            // New listeners are attached on every bind, so a recycled row always acts on the group
            // currently bound to it.
            viewHolder.closeButton.setOnClickListener(new PowerOffClickListener(EmsGroupMainActivity.this, data));
            viewHolder.openButton.setOnClickListener(new PowerOnClickListener(EmsGroupMainActivity.this, data));
        }

        @Override
        public int getItemCount()
        {
            return groups.size();
        }

        class GroupViewHolder extends RecyclerView.ViewHolder
        {
            CardView layoutCard;
            CardView groupCard;
            CardView openCard;
            CardView closeCard;
            AlleTextView groupNameText;
            AlleTextView clsCountText;
            AlleTextView airCountText;
            AlleTextView scheduleText;
            AlleTextView openText;
            AlleTextView closeText;
            LinearLayout openButton;
            LinearLayout closeButton;

            GroupViewHolder(View itemView)
            {
                super(itemView);
                layoutCard = (CardView) itemView.findViewById(R.id.layout);
                groupCard = (CardView) itemView.findViewById(R.id.groupCardView);

                openCard = (CardView) itemView.findViewById(R.id.openCardView);
                closeCard = (CardView) itemView.findViewById(R.id.closeCardView);

                groupNameText = (AlleTextView) itemView.findViewById(R.id.groupNameText);
                clsCountText = (AlleTextView) itemView.findViewById(R.id.clsCountText);
                airCountText = (AlleTextView) itemView.findViewById(R.id.airCountText);
                scheduleText = (AlleTextView) itemView.findViewById(R.id.scheduleText);
                openText = (AlleTextView) itemView.findViewById(R.id.openText);
                closeText = (AlleTextView) itemView.findViewById(R.id.closeText);
                closeButton = (LinearLayout) itemView.findViewById(R.id.closeBtn);
                openButton = (LinearLayout) itemView.findViewById(R.id.openBtn);
            }
        }
    }

    /**
     * Renders today's schedules: a time line, a type label, a colored sentence naming the groups
     * and the action, and edit and delete icons.
     */
    class ScheduleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private final LayoutInflater inflater;

        public ScheduleAdapter(Context context)
        {
            this.inflater = LayoutInflater.from(context);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            View itemView = inflater.inflate(R.layout.models_ems_schedule_main_list_item, parent, false);
            return new ScheduleViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
        {
            ScheduleViewHolder viewHolder = (ScheduleViewHolder) holder;
            JSONObject schedule = schedules.get(position);
            final String scheduleType = schedule.optString("schedule_type");
            // This date is used only for single-day schedules; the recurring branch below
            // overwrites dateTime with a weekday form.
            String dateString = DateTools.formatWithPattern(schedule.optString("sdate"), false, "7");
            int hour = schedule.optInt("execute_hour");
            int minute = schedule.optInt("execute_minute");
            String opTarget = schedule.optString("op_target");

            String hourString = String.valueOf(hour);
            String minuteString = String.valueOf(minute);
            // Zero-pads to two digits: hour 9 and minute 5 give "09" and "05", so the time shows
            // as "<date> 09:05".
            if (hour < 10)
            {
                hourString = "0".concat(hourString);
            }
            if (minute < 10)
            {
                minuteString = "0".concat(minuteString);
            }
            String dateTime = String.format("%s %s:%s", dateString, hourString, minuteString);

            // group_uuids is comma-separated. With names A for g1 and B for g2, "g1,g2" gives
            // "A,B". An unknown uuid adds an empty name: if only g2 is known the result is "B",
            // and if only g1 is known it is "A,".
            String[] groupUuids = schedule.optString("group_uuids").split(",");
            String groupName = "";
            for (int i = 0; i < groupUuids.length; i++)
            {
                String gName = "";
                if (groupNames.containsKey(groupUuids[i]) == true)
                {
                    gName = groupNames.get(groupUuids[i]);
                }
                if (groupName.isEmpty() == true)
                {
                    groupName = gName;
                }
                else
                {
                    groupName = String.format("%s,%s", groupName, gName);
                }
            }

            final String mode = schedule.optString("schedule_mode");
            String scheduleAction = schedule.optString("schedule_action");
            final String fanSpeed = schedule.optString("fan_speed");

            String fanSpeedString = "";
            // Codes "0" to "3" map to auto, low, medium and high fan speed; any other value leaves
            // the text empty.
            switch (fanSpeed)
            {
                case "0":
                    fanSpeedString = "自動";
                break;
                case "1":
                    fanSpeedString = "弱";
                break;
                case "2":
                    fanSpeedString = "中";
                break;
                case "3":
                    fanSpeedString = "強";
                break;
            }

            String modeString = "";
            final int setTemper = schedule.optInt("set_temper");

            // Mode "2" (fan only) omits the temperature; unknown modes leave modeString empty. For
            // example, mode "0", temperature 26 and fan "2" give "冷氣26°C，風量 中".
            switch (mode)
            {
                case "0":
                    modeString = String.format("冷氣%d°C，風量 %s", setTemper, fanSpeedString);
                break;
                case "1":
                    modeString = String.format("除濕%d°C，風量 %s", setTemper, fanSpeedString);
                break;
                case "2":
                    modeString = String.format("送風，風量 %s", fanSpeedString);
                break;
                case "3":
                    modeString = String.format("自動%d°C，風量 %s", setTemper, fanSpeedString);
                break;
                case "4":
                    modeString = String.format("暖氣%d°C，風量 %s", setTemper, fanSpeedString);
                break;
            }

            String targetString = String.format("冷氣模式調整為：%s。", modeString);
            // Action "0" replaces the mode description with an air-conditioner-off sentence.
            if (scheduleAction.equals("0"))
            {
                targetString = "冷氣模式調整為：關閉";
            }

            // op_target "2" is checked last, so its meter on/off sentence replaces any
            // air-conditioner text, whatever the mode.
            if (opTarget.equals("2"))
            {
                if (scheduleAction.equals("0"))
                {
                    targetString = "電表模式調整為：關閉";
                }
                else
                {
                    targetString = String.format("電表模式調整為：開啟");
                }
            }

            String nameString = schedule.optString("schedule_name");

            viewHolder.nameText.setText(nameString);
            // Only type "1" is treated as single-day; every other value takes the recurring
            // branch.
            if (scheduleType.equals("1"))
            {
                viewHolder.scheduleTypeText.setText("單日排程");
            }
            else
            {
                String weekNames = "";
                String weekDays = schedule.optString("schedule_days_of_week");
                // Each digit from 0 (Sunday) to 6 (Saturday) is tested with contains, in fixed
                // order. The names therefore always come out Sunday first, whatever order the
                // input uses: "5,1,3" becomes "一、三、五", shown as "每週一、三、五 08:00".
                if (weekDays.contains("0"))
                {
                    if (weekNames.isEmpty())
                    {
                        weekNames = "日";
                    }
                    else
                    {
                        weekNames = String.format("%s、日", weekNames);
                    }
                }

                if (weekDays.contains("1"))
                {
                    if (weekNames.isEmpty())
                    {
                        weekNames = "一";
                    }
                    else
                    {
                        weekNames = String.format("%s、一", weekNames);
                    }
                }

                if (weekDays.contains("2"))
                {
                    if (weekNames.isEmpty())
                    {
                        weekNames = "二";
                    }
                    else
                    {
                        weekNames = String.format("%s、二", weekNames);
                    }
                }
                if (weekDays.contains("3"))
                {
                    if (weekNames.isEmpty())
                    {
                        weekNames = "三";
                    }
                    else
                    {
                        weekNames = String.format("%s、三", weekNames);
                    }
                }
                if (weekDays.contains("4"))
                {
                    if (weekNames.isEmpty())
                    {
                        weekNames = "四";
                    }
                    else
                    {
                        weekNames = String.format("%s、四", weekNames);
                    }
                }
                if (weekDays.contains("5"))
                {
                    if (weekNames.isEmpty())
                    {
                        weekNames = "五";
                    }
                    else
                    {
                        weekNames = String.format("%s、五", weekNames);
                    }
                }
                if (weekDays.contains("6"))
                {
                    if (weekNames.isEmpty())
                    {
                        weekNames = "六";
                    }
                    else
                    {
                        weekNames = String.format("%s、六", weekNames);
                    }
                }
                dateTime = String.format("每週%s %s:%s", weekNames, hourString, minuteString);
                viewHolder.scheduleTypeText.setText("循環排程");
            }

            viewHolder.timeText.setText(dateTime);

            SpannableString spannableString = new SpannableString(String.format("%s %s", groupName, targetString));
            ForegroundColorSpan span1 = new ForegroundColorSpan(Color.parseColor("#525b6a"));
            ForegroundColorSpan span2 = new ForegroundColorSpan(Color.parseColor("#3b73d3"));

            spannableString.setSpan(span1, 0, groupName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // For example, group name "A" (length 1) and a 10-character target give 12 characters
            // of text. The first span covers [0,1), and the second covers [2,12), skipping the
            // separating space.
            spannableString.setSpan(span2, groupName.length() + 1, groupName.concat(targetString).length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            viewHolder.targetText.setText(spannableString);

            viewHolder.delIcon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Deletion happens only on confirm; the neutral cancel button just closes the
                    // dialog.
                    new AlertDialog.Builder(EmsGroupMainActivity.this).setTitle(R.string.notice).setMessage("確定要刪除排程？")
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    String uuid = schedule.optString("uuid");
                                    deleteSchedule(uuid);
                                }
                            }).setNeutralButton(R.string.cancel, null).show();
                }
            });

            viewHolder.editIcon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Stored before the sheet opens, so that a later saveSchedule(..., true)
                    // updates this schedule. The sheet receives isEdit and the schedule as a JSON
                    // string.
                    editScheduleUuid = schedule.optString("uuid");
                    EmsScheduleSheet sheet = EmsScheduleSheet.getInstance();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isEdit", true);
                    bundle.putString("data", schedule.toString());
                    sheet.setArguments(bundle);
                    sheet.show(getSupportFragmentManager(), "EmsScheduleSheetDialog");
                }
            });

        }

        @Override
        public int getItemCount()
        {
            return schedules.size();
        }

        class ScheduleViewHolder extends RecyclerView.ViewHolder
        {
            CardView layoutCard;
            CardView groupCard;
            AlleTextView scheduleTypeText;
            AlleTextView nameText;
            AlleTextView timeText;
            AlleTextView targetText;
            AlleTextView modeText;

            ImageView editIcon;
            ImageView delIcon;

            ScheduleViewHolder(View itemView)
            {
                super(itemView);

                layoutCard = (CardView) itemView.findViewById(R.id.layout);
                groupCard = (CardView) itemView.findViewById(R.id.groupCardView);
                scheduleTypeText = (AlleTextView) itemView.findViewById(R.id.scheduleTypeText);
                nameText = (AlleTextView) itemView.findViewById(R.id.nameText);
                timeText = (AlleTextView) itemView.findViewById(R.id.timeText);
                targetText = (AlleTextView) itemView.findViewById(R.id.targetText);
                modeText = (AlleTextView) itemView.findViewById(R.id.modeText);
                editIcon = (ImageView) itemView.findViewById(R.id.editIcon);
                delIcon = (ImageView) itemView.findViewById(R.id.delIcon);
            }
        }

    }

}
