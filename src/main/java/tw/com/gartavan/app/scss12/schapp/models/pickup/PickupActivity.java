/*
 * Shows a school's student pickup board in two tabs. One tab lists students whose pickup is under
 * way. The other lists students still at school, filtered by class and by a status toggle. Loading
 * runs as a chain: the place list is requested first, its response builds the place maps and then
 * requests the pickup list, and each response comes back through onSuccess, keyed by API name. The
 * tab filter in onTabSelected rebuilds the visible rows from the latest pickup array, and the
 * adapter reads the same activity state while binding. Tapping a row stores the selected-person
 * fields, then requests that student's pickup people, whose response opens the detail dialog.
 * While resumed, a timer reloads the list every ten seconds.
 */
package tw.com.gartavan.app.scss12.schapp.models.pickup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.PickupApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.RefreshListener;
import app.core.SchoolApp;
import app.core.TabFragment2;
import app.core.TabSelectListener;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.CourseCache;
import app.data.StudentStore;
import app.model.AccountData;
import app.model.BaseClassInfo;
import app.model.StudentInfo;
import app.util.DateTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader;

/**
 * The activity is the callback target both for every PickupApi request it sends and for the
 * toolbar and tab fragments it creates, so all network results and tab changes land in this class.
 */
public class PickupActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, TabSelectListener, RefreshListener
{
    /**
     * Raw records from the latest getPickup response; it is replaced whole on each response and
     * never edited, and the visible list is always derived from it.
     */
    private JSONArray pickupList = new JSONArray();
    /**
     * Place objects keyed by their position in the getPlace response, as text ("0", "1", ...), so
     * that selectedPlaceIndex can be resolved; the extra all-places index has no entry here.
     */
    private final HashMap<String, JSONObject> placeByIndex = new HashMap<>();
    /**
     * The same place objects keyed by their id as text, matched against the pickup_place_id of
     * pickup records and pickup people; the entries are overwritten on a repeat response, not
     * cleared.
     */
    private final HashMap<String, JSONObject> placeById = new HashMap<>();
    /**
     * One label per place plus a trailing all-places label, in the same order as placeByIndex, so
     * an index picked from the dialog maps straight to a map key.
     */
    private String[] placeNames = new String[0];
    private AccountData accountData;
    private SchoolApp session;
    private ProgressDialog loadingDialog;
    private ToolbarFragment topFragment;
    private TabFragment2 tabFragment;
    private RecyclerView pickupRecycler;
    private PickupAdapter adapter;
    private LinearLayout subTabLayout;
    private LinearLayout classLayout;
    private LinearLayout showLayout;
    private ImageView showImage;
    private AlleTextView classText;
    private AlleTextView showText;
    private AlleTextView noDataText;
    /**
     * Index into placeNames; it is 0 until the places load, and then it is set to the place count,
     * which selects the all-places label.
     */
    private int selectedPlaceIndex;
    /**
     * The selected* fields are written by a row click just before loadStdPeople and are read when
     * the dialog opens; an empty selectedPeopleId means the row had no pickup person.
     */
    private String selectedPeopleId;
    private String selectedColor;
    private String selectedTime;
    private String selectedStatus;
    /**
     * A fresh timer is created in each onResume and cancelled in onPause.
     */
    private Timer refreshTimer;
    /**
     * Cached class names plus a trailing all-classes label; that label is also the initial value
     * of selectedClass, so the first filter keeps every class.
     */
    private String[] classNames = new String[0];
    /**
     * Colours are handed to places in turn by position; the seventh place (i = 6) gets 6 % 6 = 0,
     * the first colour again.
     */
    private final String[] placeColors = {"#428AC7", "#2BC193", "#F4B60E", "#AE7DE8", "#ED77A9", "#FC9835"};
    private String selectedClass = "全部班級";
    /**
     * On the in-school tab, true keeps only rows with status "0" or empty, or with out_type "1";
     * clicking showLinear flips it.
     */
    private boolean filterOn = true;
    /**
     * The text after the last dot of the class name, e.g. "PickupActivity".
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.activity_pickup);
        // Fragments, views and the first requests are all set up here, so nothing in the list can
        // be used until this runs.
        initData();
    }

    /**
     * Views are bound before the listeners and fragments that use them. The place request is
     * started before the adapter exists; the adapter is needed once the pickup response runs
     * onTabSelected.
     */
    private void initData()
    {
        session = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        loadingDialog = new ProgressDialog(this);
        bindViews();
        setClickListeners();
        initTopTab();
        initModelTab();

        // Starts the chain getPlace -> getPickup; the loading dialog stays up until the getPickup
        // response or a failure dismisses it.
        loadPlaces();
        adapter = new PickupAdapter(this, new ArrayList<JSONObject>());
        pickupRecycler.setLayoutManager(new LinearLayoutManager(this));
        pickupRecycler.setAdapter(adapter);

        // Three cached classes give an array of four entries, with the all-classes label at index
        // 3.
        List<BaseClassInfo> list = CourseCache.getInstance(this).getAll();
        classNames = new String[list.size() + 1];
        for (int i = 0; i < list.size(); i++) {
            classNames[i] = list.get(i).getClassName();
        }
        classNames[list.size()] = "全部班級";
        // The dialog was already shown by loadPlaces; this resets the same message and keeps it
        // up.
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
    }

    /**
     * Builds the pickup-person dialog from a getStdPeople response. people is the student's list
     * of pickup persons and stdInfo is the response's extra object. The departure section is
     * filled only when the clicked row had a pickup person and the extra holds pickup_people;
     * otherwise it is hidden. The phone list is always shown.
     */
    private void showPickupPeopleDialog(JSONArray people, JSONObject stdInfo) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_pickup_people, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(view);
        Dialog dialog = builder.create();

        RelativeLayout departureLayout = view.findViewById(R.id.departureLayout);
        LinearLayout stdLayout = view.findViewById(R.id.stdLayout);
        LinearLayout phoneLayout = view.findViewById(R.id.phoneLayout);
        LinearLayout carLayout = view.findViewById(R.id.carLayout);

        ImageView accountImg = view.findViewById(R.id.accountImg);
        ImageView timeImg = view.findViewById(R.id.timeImg);

        CardView placeCard = view.findViewById(R.id.placeCardView);
        CardView timeCard = view.findViewById(R.id.timeCardView);

        AlleTextView placeText = view.findViewById(R.id.placeText);
        AlleTextView peopleText = view.findViewById(R.id.peopleText);
        AlleTextView callText = view.findViewById(R.id.callText);
        AlleTextView stdText = view.findViewById(R.id.stdText);
        AlleTextView phoneText = view.findViewById(R.id.phoneText);
        AlleTextView carText = view.findViewById(R.id.carText);
        AlleTextView timeText = view.findViewById(R.id.timeText);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        AlleTextView noData = view.findViewById(R.id.nodata);

        // This starts as the extra's pickup_people and is swapped for the entry in people whose id
        // matches the selected person; with no match it stays as the extra's object.
        JSONObject obj = stdInfo.optJSONObject("pickup_people");
        String stdId = stdInfo.optString("stdid");

        // selectedPeopleId is never null here, because the dialog only opens after a row click has
        // set it.
        if(!selectedPeopleId.equals("") && obj != null)
        {
            //找出已經勾選的目標
            for(int i=0; i<people.length(); i++)
            {
                JSONObject objTemp = people.optJSONObject(i);
                int temp = objTemp.optInt("id");
                // The id is read as an int and compared as text: id 12 becomes "12" and matches a
                // selectedPeopleId of "12". A missing id reads as 0, and "0" is never stored as a
                // selection.
                if(selectedPeopleId.equals(String.valueOf(temp)))
                {
                    obj = objTemp;
                    break;
                }
            }

            //變數區塊
            String car = obj.has("car") ? obj.optString("car") : "";
            String require_mins = obj.has("require_mins") ? obj.optString("require_mins") : "";
            String pickup_place_id = obj.has("pickup_place_id") ? obj.optString("pickup_place_id") : "";
            String name = obj.has("name") ? obj.optString("name") : "";
            String call = obj.has("call") ? obj.optString("call") : "";
            String tel = obj.has("tel") ? obj.optString("tel") : "";
            String gsm = obj.has("gsm") ? obj.optString("gsm") : "";

            // An unknown or missing place id falls back to an empty object, so the card shows just
            // the single separating space.
            JSONObject placeObj = placeById.get(pickup_place_id) == null ? new JSONObject() : placeById.get(pickup_place_id);
            String place_name = placeObj.has("name") ? placeObj.optString("name") : "";
            String place_sub = placeObj.has("subname") ? placeObj.optString("subname") : "";
            placeText.setText(String.format("%s %s", place_name, place_sub));
            // selectedColor is the row's final colour from binding, which is always a "#rrggbb"
            // string whenever a pickup person is set.
            placeCard.setCardBackgroundColor(Color.parseColor(selectedColor));
            peopleText.setText(name);
            callText.setText(call);

            // If the student is not in the local store, the whole student row is hidden rather
            // than showing partial data.
            StudentInfo std = StudentStore.getInstance(this).findByIdText(stdId);
            if(std == null)
                stdLayout.setVisibility(View.GONE);
            else
            {
                PersonalPhotoLoader.showStudentPhoto(accountImg, accountData.getSchno(), std.getStdId());
                // The class key joins grade and class number, e.g. grade "3" and class "01" give
                // the key "301".
                stdText.setText(String.format("%s %s",
                        CourseCache.getInstance(this).getClassName(String.format("%s%s", std.getGrade(), std.getClassNo())),
                        std.getName()));
            }

            // The mobile number wins over the landline; if both are empty, the phone row is
            // hidden.
            if(!gsm.equals(""))
                phoneText.setText(gsm);
            else if(!tel.equals(""))
                phoneText.setText(tel);
            else
                phoneLayout.setVisibility(View.GONE);

            if(!car.equals(""))
                carText.setText(car);
            else
                carLayout.setVisibility(View.GONE);

            // Status "1" shows a grey "expected at HH:mm" line built from the predicted time. Any
            // other status shows a green "arrived at HH:mm" line built from the arrival time
            // chosen at click time.
            if(selectedStatus.equals("1"))
            {
                timeCard.setCardBackgroundColor(Color.parseColor("#c1c1c1"));
                timeImg.setImageResource(R.drawable.icon_pickup_clock_grey);
                timeText.setTextColor(Color.parseColor("#c1c1c1"));
                timeText.setText(String.format("預計 %s 抵達", DateTools.formatPattern(selectedTime, true, "HH:mm")));
            }
            else
            {
                timeCard.setCardBackgroundColor(Color.parseColor("#1fb28b"));
                timeImg.setImageResource(R.drawable.icon_pickup_clock_green);
                timeText.setTextColor(Color.parseColor("#1fb28b"));
                timeText.setText(String.format("已於 %s 抵達", DateTools.formatPattern(selectedTime, true, "HH:mm")));
            }
        }
        else
        {
            departureLayout.setVisibility(View.GONE);
        }

        // This only reflects whether the people list is empty, independent of the departure
        // section.
        if(people.length() == 0)           //沒有接送人員 就出現沒有紀錄
            noData.setVisibility(View.VISIBLE);
        else
            noData.setVisibility(View.GONE);

        //接送人員和電話列表
        PhoneListAdapter phoneListAdapter = new PhoneListAdapter(this, people);
        // Every person is listed with a dial action, even when the departure section is hidden.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(phoneListAdapter);

        dialog.show();
    }

    /**
     * These ids come from activity_pickup; the list, the sub-tab bar and the empty label are all
     * read later by onTabSelected.
     */
    private void bindViews()
    {
        pickupRecycler = findViewById(R.id.recyclerView);
        subTabLayout = findViewById(R.id.subTabLinear);
        classLayout = findViewById(R.id.classLinear);
        showLayout = findViewById(R.id.showLinear);
        showImage = findViewById(R.id.showImg);
        classText = findViewById(R.id.classText);
        showText = findViewById(R.id.showText);
        noDataText = findViewById(R.id.nodata);
    }

    /**
     * One shared listener serves both sub-tab controls and dispatches on view id.
     */
    private void setClickListeners()
    {
        View.OnClickListener clikcListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks are ignored while a request is loading, so filters cannot run against a
                // half-loaded list.
                if (loadingDialog.isShowing()) {
                    return;
                }
                switch (view.getId()) {
                    case R.id.classLinear:
                        // The chosen class comes back through showSingleChoice under key "class".
                        showSingleChoice("選擇班級", "class", classNames);
                        break;

                    case R.id.showLinear:
                        // Flipping the toggle re-runs the in-school filter directly, which also
                        // restyles the toggle through updateFilterStyle.
                        filterOn = !filterOn;
                        onTabSelected(1);
                        break;

                    default:
                        break;
                }
            }
        };
        classLayout.setOnClickListener(clikcListener);
        showLayout.setOnClickListener(clikcListener);
    }

    /**
     * Called from onTabSelected for the in-school tab, so the toggle look always matches filterOn
     * after each re-filter.
     */
    private void updateFilterStyle() {
        if (filterOn) {
            showLayout.setBackgroundResource(R.drawable.pub_blue_stroke2);
            showImage.setVisibility(View.VISIBLE);
            showText.setTextColor(Color.parseColor("#ffffff"));
        } else {
            showLayout.setBackgroundResource(R.drawable.pub_btn_grey_stroke8);
            showImage.setVisibility(View.GONE);
            showText.setTextColor(Color.parseColor("#969696"));
        }
    }

    /**
     * Builds the two-tab strip. The order of the list fixes the indexes: 0 is the parents-departed
     * tab and 1 is the in-school tab, as switched on in onTabSelected. Each tab is passed as a
     * JSON string holding a title and two drawable ids.
     */
    private void initModelTab() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fr = fm.findFragmentById(R.id.modeltabLayout);
        List<JSONObject> list = new ArrayList<>();
        try
        {
            JSONObject stdPickup = new JSONObject();
            stdPickup.put("title", "家長出發");
            stdPickup.put("icon", R.drawable.icon_pickup_car_grey2);
            stdPickup.put("icon_select", R.drawable.icon_pickup_car_orange2);
            list.add(stdPickup);

            JSONObject stdInSchool = new JSONObject();
            stdInSchool.put("title", "在校學生");
            stdInSchool.put("icon", R.drawable.icon_pickup_inschool_grey);
            stdInSchool.put("icon_select", R.drawable.icon_pickup_inschool_orange);
            list.add(stdInSchool);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        String[] jsonStrings = new String[list.size()];
        for (int i = 0; i < list.size(); i++)
            jsonStrings[i] = list.get(i).toString();
        tabFragment = TabFragment2.newInstance(jsonStrings, 0, 1);

        // Adds the fragment on the first creation and replaces any fragment already in the
        // container; commitAllowingStateLoss lets the commit go through even after the state has
        // been saved.
        if (fr == null) {
            ft.add(R.id.modeltabLayout, tabFragment);
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltabLayout, tabFragment);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Puts the toolbar fragment at the top with a fixed title; the image index depends only on the
     * principal-or-director check.
     */
    private void initTopTab()
    {
        FragmentManager fm=getSupportFragmentManager();
        FragmentTransaction ft=fm.beginTransaction();
        Fragment fr = fm.findFragmentById(R.id.modeltopLayout);
        int imgIndex=AccountRepository.getInstance(this).isPrincipalOrDirector()
                ? 27 : 31;
        String title = "幼兒接送";
        if(fr==null)
        {
            topFragment = ToolbarFragment.newInstance(title, imgIndex);
            ft.add(R.id.modeltopLayout, topFragment);
            ft.commitAllowingStateLoss();
        }
        else
        {
            topFragment = ToolbarFragment.newInstance(title, imgIndex);
            ft.replace(R.id.modeltopLayout, topFragment);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * A modal notice that cannot be cancelled by touching outside or pressing back; only the
     * confirm button closes it.
     */
    private void showMessage(String title, String message)
    {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /**
     * Opens a picker with nothing preselected (-1). The key decides which selection the choice is
     * stored in, and then the matching tab is selected on the tab fragment.
     */
    private void showSingleChoice(String title, String key, String[] items)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                switch (key) {
                    case "title":
                        // which indexes placeNames, so the last index (the place count) means all
                        // places, because placeByIndex has no entry for it.
                        selectedPlaceIndex = which;
                        tabFragment.selectTab(0);
                        break;
                    case "class":
                        // Key "class" is only used with classNames, so which indexes that array.
                        selectedClass = classNames[which];
                        tabFragment.selectTab(1);
                    default:
                        break;
                }
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * Requests the pickup records for the account's school year and semester. The response arrives
     * as "getPickup" and is re-filtered there. This is called after places load, after every
     * status change, and by the timer.
     */
    protected void loadPickupList()
    {
        try
        {
            JSONObject para = new JSONObject();
            para.put("seyear", accountData.getSeyear());
            para.put("sesem", accountData.getSesem());

            new PickupApi(this).selectPickup("getPickup", session.getTargetUrlBase(), para, session.getAccessToken());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Requests only open places; the response is handled under "getPlace", and that handler starts
     * loadPickupList.
     */
    protected void loadPlaces()
    {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try
        {
            JSONObject para = new JSONObject();
            para.put("method", "getPlace");
            para.put("onlyOpen", "1");
            new PickupApi(this).selectPickupSetting("getPlace",session.getTargetUrlBase(),para,session.getAccessToken());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The response arrives as "getStdPeople", whose extra object becomes the stdInfo of the
     * dialog.
     */
    protected void loadStdPeople(String stdId, String pickupPeopleId) {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("method", "getStdPeople");
            para.put("stdid", stdId);
            para.put("pickup_people_id", pickupPeopleId);
            new PickupApi(this).selectPickup("getStdPeople", session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * id is the pickup record's id from the row, not the student id.
     */
    protected void notifyOnduty(String id) {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("method", "ondutyNoti");
            para.put("id", id);
            new PickupApi(this).updatePickup("ondutyNoti", session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null out_type, as sent by the leave and stay buttons, removes that key from the
     * JSONObject, so the request carries no out_type at all.
     */
    protected void setPickupStatus(String status, String out_type, String out_ids) {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("status", status);
            para.put("out_type", out_type);
            para.put("out_ids", out_ids);
            para.put("teaid", String.valueOf(accountData.getUserid()));
            para.put("teaname", accountData.getName());
            para.put("role", accountData.getRole());
            para.put("out_time", DateTools.currentTimestamp(14));
            new PickupApi(this).updatePickup("setPickup", session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray para, String api, JSONObject extra) throws JSONException {
        AppLog.debug(logTag, "ApiName = " + api + " para = " + para + " extra = " + extra);
        switch (api) {
            case "getPlace":
                // Four places give five labels, with "all places" at index 4 and
                // selectedPlaceIndex set to 4.
                placeNames = new String[para.length() + 1];
                for (int i = 0; i < para.length(); i++) {
                    JSONObject obj = para.optJSONObject(i);
                    int id = obj.optInt("id");
                    String name = obj.has("name") ? obj.optString("name") : "";
                    String subname = obj.has("subname") ? obj.optString("subname") : "";
                    // The colour is stored in the place object itself, which both maps share, so
                    // the rows and the dialog read the same colour.
                    obj.put("colorCode", placeColors[i % placeColors.length]);

                    placeByIndex.put(String.valueOf(i), obj);
                    placeById.put(String.valueOf(id), obj);
                    // The label reads "name(subname)"; missing fields become empty strings, giving
                    // e.g. "Gate()".
                    placeNames[i] = String.format("%s(%s)", name, subname);
                    AppLog.debug(logTag, "object = " + obj);
                }
                placeNames[para.length()] = "全部位置";
                selectedPlaceIndex = para.length();
                // The pickup list is requested only after the places are mapped, so place lookups
                // during filtering and binding can succeed.
                loadPickupList();
                break;

            case "getPickup":
                loadingDialog.dismiss();
                pickupList = para;
                // Re-filters for whichever tab is current, so a timer refresh keeps the user's tab
                // and filters.
                onTabSelected(tabFragment.getSelectedIndex());
                break;

            case "getStdPeople":
                loadingDialog.dismiss();
                // The extra carries the student info (stdid, pickup_people) that the dialog needs.
                showPickupPeopleDialog(para, extra);
                break;

            case "setPickup":
                loadingDialog.dismiss();
                // A value above zero in the first element means the update was applied. A server
                // message is preferred over the generic failure toast, and the list is reloaded
                // either way.
                if (para.optJSONObject(0).optInt("value") > 0) {
                    Toast.makeText(this, "修改狀態成功",Toast.LENGTH_SHORT).show();
                } else {
                    if (extra.has("msg")) {
                        showMessage("提示", extra.optString("msg"));
                    } else {
                        Toast.makeText(this, "修改狀態失敗",Toast.LENGTH_SHORT).show();
                    }
                }
                loadPickupList();
                break;

            case "ondutyNoti":
                loadingDialog.dismiss();
                // Unlike setPickup, this does not reload the list, because notifying changes no
                // row.
                if (para.optJSONObject(0).optInt("value") > 0) {
                    Toast.makeText(this, "已通知導師",Toast.LENGTH_SHORT).show();
                } else {
                    if (extra.has("msg")) {
                        Toast tsToast=Toast.makeText(this, extra.optString("msg"),Toast.LENGTH_SHORT);
                        tsToast.setGravity(Gravity.CENTER,0,0);
                        tsToast.show();
                    } else {
                        Toast.makeText(this, "通知失敗",Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onFailure(JSONObject error, String api) {
        try {
            loadingDialog.dismiss();
            String statusMessage = error.has("message") ? error.getString("message") : getString(R.string.unkoown_error);
            statusMessage = statusMessage.substring(statusMessage.indexOf(":") + 1);
            showMessage(getString(R.string.error), statusMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh()
    {
        // The place picker is only offered on the parents-departed tab, since the in-school tab
        // filters by class instead.
        if (tabFragment.getSelectedIndex() == 0) {
            showSingleChoice("選擇接送位置", "title", placeNames);
        }
    }

    @Override
    public void onCancel() {
        // The toolbar's cancel action closes the screen.
        finish();
    }

    @Override
    public void onConfirm() {
        // The toolbar's confirm action opens the pickup settings screen.
        startActivity(new Intent(this, PickupSetting.class));
    }

    @Override
    public void onTabSelected(int index)
    {
        AppLog.debug(logTag, String.format(""));
        List<JSONObject> list = new ArrayList<>();
        String selectedPlace = "";
        switch (index) {
            case 0:
                // When the selected index has no place, or the place has no subname, the filter
                // falls back to the all-places label.
                JSONObject obj = placeByIndex.containsKey(String.valueOf(selectedPlaceIndex)) ? placeByIndex.get(String.valueOf(selectedPlaceIndex)) : new JSONObject();
                selectedPlace = obj.has("subname") ? obj.optString("subname") : "";
                if (selectedPlace.equals("")) {
                    selectedPlace = "全部位置";
                }
                // The down arrow in the title hints that tapping it (onRefresh) opens the place
                // picker.
                topFragment.setTitleText("幼兒接送 " + selectedPlace + "▼");
                subTabLayout.setVisibility(View.GONE);
                break;

            case 1:
                topFragment.setTitleText("幼兒接送");
                subTabLayout.setVisibility(View.VISIBLE);
                classText.setText(selectedClass);
                updateFilterStyle();
                break;

            default:
                break;
        }
        for (int i = 0; i < pickupList.length(); i++) {
            JSONObject obj = pickupList.optJSONObject(i);

            String status = obj.has("status") ? obj.optString("status") : "";
            String outType = obj.has("out_type") ? obj.optString("out_type") : "";
            String year = obj.has("year") ? obj.optString("year") : "";
            String classno = obj.has("classno") ? obj.optString("classno") : "";
            // A missing place id becomes "0", which finds a place only if the server has one with
            // id 0.
            String pickup_place_id = obj.has("pickup_place_id") ? obj.optString("pickup_place_id") : "0";

            JSONObject targetObj = placeById.containsKey(pickup_place_id) ? placeById.get(pickup_place_id) : new JSONObject();
            // Places are matched by subname, not by id, so places that share a subname filter
            // together.
            String targetName = targetObj.has("subname") ? targetObj.optString("subname") : "";
            String class_name = CourseCache.getInstance(this).getClassName(String.format("%s%s", year, classno));
            if (index == 0)
            {
                // For example, with place "B" chosen, a status "2" row at a place whose subname is
                // "B" is kept, while status "0" rows never show on this tab.
                if (status.equals("1") || status.equals("2")) {
                    if (selectedPlace.equals("全部位置")) {
                        list.add(obj);
                    } else if (targetName.equals(selectedPlace)) {
                        list.add(obj);
                    }
                }
            } else
            {
                // For example, with filterOn set, a status "2" row with out_type "0" is hidden, a
                // row with out_type "1" is kept, and turning the filter off keeps both.
                if (selectedClass.equals("全部班級")) {
                    if (filterOn) {
                        if (status.equals("0") || status.equals("")) {
                            list.add(obj);
                        } else {
                            if (outType.equals("1")) {
                                list.add(obj);
                            }
                        }
                    } else {
                        list.add(obj);
                    }
                } else if (class_name.equals(selectedClass)) {
                    if (filterOn) {
                        if (status.equals("0") || status.equals("")) {
                            list.add(obj);
                        } else {
                            if (outType.equals("1")) {
                                list.add(obj);
                            }
                        }
                    } else {
                        list.add(obj);
                    }
                }
            }
        }

        // The empty label is driven by the filtered list, not by pickupList, so filters that
        // remove every row also show it.
        if (list.size() == 0) {
            noDataText.setVisibility(View.VISIBLE);
        } else {
            noDataText.setVisibility(View.GONE);
        }
        adapter.updateItems(list);
    }

    @Override
    public void onReset2() {    }

    @Override
    public void onPause()
    {
        super.onPause();
        if(refreshTimer != null)
            refreshTimer.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshTimer = new Timer();                      //每 10 秒重新載入接送列表
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                loadPickupList();
            }
        }, 10000, 10000);
    }

    /**
     * Binds the filtered pickup rows. Binding reads activity state (the current tab,
     * selectedPlaceIndex, filterOn, placeById), so rows must be rebound after any of these change,
     * which onTabSelected does through updateItems.
     */
    public class PickupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private List<JSONObject> items;

        public PickupAdapter(Context context, List<JSONObject> items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        /**
         * The list reference is swapped rather than copied, and every row is redrawn.
         */
        public void updateItems(List<JSONObject> newItems) {
            this.items = newItems;
            AppLog.debug(logTag, "list = " + newItems);
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View v = inflater.inflate(R.layout.activity_pickup_item, parent, false);
            return new PickupViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder obj, int position)
        {
            // Each row's look is chosen in layers: first the bar-or-tag choice by tab, then the
            // colours, tag and time by status and out_type, and finally the click actions.
            JSONObject out = items.get(position);
            PickupViewHolder holder = (PickupViewHolder)obj;

            int id = out.optInt("id");
            // Defaults are chosen so later steps never meet a missing key. The place id defaults
            // to "0", which matches no place, and "0" means no pickup person.
            String stdid = out.has("stdid") ? out.optString("stdid") : "0";
            String stdname = out.has("stdname") ? out.optString("stdname") : "";
            String ename = out.has("ename") ? out.optString("ename") : "";
            String year = out.has("year") ? out.optString("year") : "";
            String classname = out.has("classno") ? out.optString("classno") : "";
            String sex = out.has("sex") ? out.optString("sex") : "";
            String status = out.has("status") ? out.optString("status") : "";
            String outType = out.has("out_type") ? out.optString("out_type") : "";
            String pickup_people_id = out.has("pickup_people_id") ? out.optString("pickup_people_id") : "0";
            String pickup_place_id = out.has("pickup_place_id") ? out.optString("pickup_place_id") : "0";
            String predictTime = out.has("pickup_predict_time") ? out.optString("pickup_predict_time") : "";
            String arrivalTime = out.has("pickup_arrival_time") ? out.optString("pickup_arrival_time") : "";
            String outTime = out.has("out_time") ? out.optString("out_time") : "";

            // A place that is not found gives an empty subname and colour, which the status branch
            // below turns into the grey "none" tag.
            JSONObject targetObj = placeById.containsKey(pickup_place_id) ? placeById.get(pickup_place_id) : new JSONObject();
            String targetName = targetObj.has("subname") ? targetObj.optString("subname") : "";
            String colorCode = targetObj.has("colorCode") ? targetObj.optString("colorCode") : "";
            String class_name = CourseCache.getInstance(PickupActivity.this).getClassName(String.format("%s%s", year, classname));

            AppLog.debug(logTag, "obj = " + targetObj);

            // With a single place chosen, the colour bar marks rows; with all places, the tag
            // naming each place is shown instead.
            if (tabFragment.getSelectedIndex() == 0)
            {
                if (placeByIndex.containsKey(String.valueOf(selectedPlaceIndex))) {
                    holder.barView.setVisibility(View.VISIBLE);
                    holder.tagText.setVisibility(View.GONE);
                } else {
                    holder.barView.setVisibility(View.GONE);
                    holder.tagText.setVisibility(View.VISIBLE);
                }

            }
            else
            {
                // The filtered view marks rows with the bar and bus icon, and the unfiltered view
                // shows the status tag; for most rows, the status branch below then hides the bus
                // icon.
                if(filterOn)
                {
                    holder.barView.setVisibility(View.VISIBLE);
                    holder.tagText.setVisibility(View.GONE);
                    holder.busImage.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.barView.setVisibility(View.GONE);
                    holder.tagText.setVisibility(View.VISIBLE);
                    holder.busImage.setVisibility(View.GONE);
                }
            }
            // Read as a number so that a missing or non-numeric id counts as 0 and takes the grey
            // fallback.
            int pickup_place_id_int = out.optInt("pickup_place_id", 0);
            GradientDrawable shape = new GradientDrawable();
            shape.setCornerRadius(3);

            // Status "1" or "2" is a pickup under way: only the remind card is offered, with the
            // leave and stay buttons hidden.
            if(status.equals("1") || status.equals("2"))
            {
                holder.remindCard.setVisibility(View.VISIBLE);
                holder.leaveLayout.setVisibility(View.GONE);
                holder.stayLayout.setVisibility(View.GONE);
                // colorCode is reset to grey here so that the copy passed to the click handler,
                // and later to the dialog, matches what the row shows.
                if(pickup_place_id_int <= 0 || colorCode.equals(""))
                {
                    colorCode = "#b5b5b5";
                    holder.barView.setBackgroundColor(Color.parseColor("#b5b5b5"));
                    holder.tagText.setTextColor(Color.parseColor("#b5b5b5"));
                    holder.tagText.setText("  無  ");
                    shape.setStroke(2, Color.parseColor("#b5b5b5"));
                }
                else
                {
                    AppLog.debug(logTag, "colorCode = " + colorCode);
                    holder.barView.setBackgroundColor(Color.parseColor(colorCode));
                    // A one-character subname is padded, e.g. "A" becomes "  A  ", so short tags
                    // keep a width like the others.
                    if (targetName.length() == 1)
                        holder.tagText.setText(String.format("  %s  ", targetName));
                    else
                        holder.tagText.setText(targetName);
                    holder.tagText.setTextColor(Color.parseColor(colorCode));
                    shape.setStroke(2, Color.parseColor(colorCode));
                }
                holder.busImage.setVisibility(View.GONE);

                // Status "1" shows the predicted time as "HH:mm" plus the arrival suffix; status
                // "2" shows the arrived text in green.
                if(status.equals("1"))
                {
                    String time = DateTools.formatPattern(predictTime,true,"HH:mm 到");
                    holder.timeText.setText(time);
                    holder.timeText.setTextColor(Color.parseColor("#a3a3a3"));
                }
                else
                {
                    holder.timeText.setText("已抵達");
                    holder.timeText.setTextColor(Color.parseColor("#329d0a"));
                }
            }
            else
            {
                holder.remindCard.setVisibility(View.GONE);
                holder.leaveLayout.setVisibility(View.VISIBLE);
                holder.stayLayout.setVisibility(View.VISIBLE);

                // out_type "1" takes priority over the status: the school-bus tag is shown with
                // the out time, in one fixed colour.
                if(outType.equals("1"))
                {
                    colorCode = "#c9795a";
                    holder.barView.setBackgroundColor(Color.parseColor("#c9795a"));
                    holder.tagText.setText("校車");
                    holder.tagText.setTextColor(Color.parseColor("#c9795a"));
                    shape.setStroke(2, Color.parseColor("#c9795a"));
                    String time = DateTools.formatPattern(outTime,true,"HH:mm");
                    holder.timeText.setText(time);
                    holder.timeText.setTextColor(Color.parseColor("#c9795a"));
                }
                else
                {
                    // Status "-1" is shown as leave and "0" as staying; anything else, including
                    // empty, falls back to the grey "none" tag.
                    if(status.equals("-1"))
                    {
                        holder.tagText.setText("請假");
                        colorCode = "#40d3e6";
                    }
                    else if(status.equals("0"))
                    {
                        holder.tagText.setText("滯留");
                        colorCode = "#99b119";
                    }
                    else
                    {
                        holder.tagText.setText("  無  ");
                        colorCode = "#b5b5b5";
                    }

                    holder.barView.setBackgroundColor(Color.parseColor(colorCode));
                    holder.tagText.setTextColor(Color.parseColor(colorCode));
                    shape.setStroke(2, Color.parseColor(colorCode));
                    holder.busImage.setVisibility(View.GONE);
                    holder.timeText.setText("");
                }
            }
            // A 3-pixel rounded outline in the row's colour, set in every branch above, frames the
            // tag.
            holder.tagText.setBackground(shape);
            holder.nameText.setText(stdname);
            // A JSON null reads back from optString as the text "null", which is blanked here.
            holder.enameText.setText(ename.equals("null") ? "" : ename);
            holder.classNameText.setText(class_name);

            // colorCode is reassigned above, so a final copy is needed for the anonymous listener;
            // status and predictTime are copied alongside it.
            String color=colorCode;
            String statusKey = status;
            String predictTimeKey = predictTime;
            View.OnClickListener listener=new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // One listener is shared by five views in the row and dispatched on view id;
                    // each case uses this row's captured values.
                    switch (view.getId())
                    {
                        case R.id.remindCardView:       //通知導師
                            notifyOnduty(String.valueOf(id));
                            break;

                        case R.id.leaveLinear:          //請假
                            // Leave and stay send the status with no out_type; the out card below
                            // sends status "3" with out_type "0".
                            setPickupStatus("-1", null, stdid);
                            break;

                        case R.id.stayLinear:           //滯留
                            setPickupStatus("0", null, stdid);
                            break;

                        case R.id.layout:               //接送人員資料
                            // The selection is stored before the request so the dialog, opened by
                            // the getStdPeople response, can read it; "0" clears it so the
                            // departure section is hidden.
                            if(pickup_people_id.equals("0"))
                            {
                                selectedPeopleId = "";
                                selectedColor = "";
                                selectedStatus = "";
                                selectedTime = "";
                            }
                            else
                            {
                                selectedPeopleId = pickup_people_id;
                                selectedColor = color;
                                selectedStatus = statusKey;
                                if(statusKey.equals("1"))
                                    selectedTime = predictTimeKey;
                                else
                                    selectedTime = arrivalTime;
                            }
                            // The request is sent even with no pickup person, so the dialog still
                            // lists the student's contacts.
                            loadStdPeople(stdid, pickup_people_id);
                            break;

                        case R.id.outCardView:
                            setPickupStatus("3", "0", stdid);
                            break;

                        default:
                            break;
                    }
                }
            };
            // The same listener goes on every clickable view, since it tells them apart by id.
            holder.itemLayout.setOnClickListener(listener);
            holder.leaveLayout.setOnClickListener(listener);
            holder.stayLayout.setOnClickListener(listener);
            holder.remindCard.setOnClickListener(listener);
            holder.outCard.setOnClickListener(listener);
        }

        @Override
        public int getItemCount()
        {
            return this.items.size();
        }


        /**
         * Holds the row views from activity_pickup_item, looked up once per holder.
         */
        class PickupViewHolder extends RecyclerView.ViewHolder {
            LinearLayout itemLayout;
            View barView;
            AlleTextView tagText, nameText, enameText, timeText;
            ImageView busImage;
            LinearLayout leaveLayout,stayLayout;
            CardView remindCard, outCard;
            AlleTextView classNameText;

            PickupViewHolder(View itemView)
            {
                super(itemView);
                itemLayout = itemView.findViewById(R.id.layout);
                barView = itemView.findViewById(R.id.barView);
                tagText = itemView.findViewById(R.id.tagText);
                nameText = itemView.findViewById(R.id.nameText);
                enameText = itemView.findViewById(R.id.enameText);
                timeText = itemView.findViewById(R.id.timeText);
                busImage = itemView.findViewById(R.id.busImg);
                leaveLayout = itemView.findViewById(R.id.leaveLinear);
                stayLayout = itemView.findViewById(R.id.stayLinear);
                remindCard = itemView.findViewById(R.id.remindCardView);
                outCard = itemView.findViewById(R.id.outCardView);
                classNameText = itemView.findViewById(R.id.class_nameText);
            }
        }
    }

    //接送人員電話列表，點擊撥號
    public class PhoneListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private final LayoutInflater inflater;
        /**
         * The getStdPeople response array, used as is; each row reads one element by position.
         */
        private final JSONArray people;

        public PhoneListAdapter(Context context, JSONArray people) {
            this.inflater = LayoutInflater.from(context);
            this.people = people;
        }
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View v = inflater.inflate(R.layout.dialog_pickup_people_list, parent, false);
            return new PhoneViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder obj, int position)
        {
            // Each element is read as an object; name, call and the phone numbers default to empty
            // strings.
            JSONObject out = people.optJSONObject(position);
            PhoneViewHolder holder = (PhoneViewHolder)obj;
            String name = out.has("name") ? out.optString("name") : "";
            String call = out.has("call") ? out.optString("call") : "";
            String tel = out.has("tel") ? out.optString("tel") : "";
            String gsm = out.has("gsm") ? out.optString("gsm") : "";

            holder.callText.setText(call);
            holder.nameText.setText(name);
            // Shows the mobile number when present, else the landline, matching the number dialled
            // on tap.
            holder.phoneText.setText(gsm.equals("")?tel:gsm);

            String gsmStr=gsm;
            String telStr=tel;
            holder.phoneLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Mobile first, then landline; with neither, the tap does nothing. ACTION_DIAL
                    // only opens the dialer with the number filled in and does not place the call.
                    String uriString = "";
                    if (!gsmStr.isEmpty()) {
                        uriString = "tel:" + gsmStr;
                    } else if (!telStr.isEmpty()) {
                        uriString = "tel:" + telStr;
                    } else {
                        return;
                    }
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(uriString)));
                }
            });
        }
        @Override
        public int getItemCount() {
            // The row count follows the response array directly.
            return this.people.length();
        }

        /**
         * Holds the contact row views from dialog_pickup_people_list.
         */
        class PhoneViewHolder extends RecyclerView.ViewHolder {
            LinearLayout phoneLayout;
            AlleTextView callText, nameText, phoneText;
            PhoneViewHolder(View itemView)
            {
                super(itemView);
                phoneLayout = itemView.findViewById(R.id.phoneLayout);
                callText = itemView.findViewById(R.id.callText);
                nameText = itemView.findViewById(R.id.nameText);
                phoneText = itemView.findViewById(R.id.phoneText);
            }
        }
    }

}
