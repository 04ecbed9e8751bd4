/*
 * Records one student's attendance for a single date, slot by slot, and files leave requests for
 * slots given a leave-type code. On start it reads the student's data from the app's user profile,
 * then asks the absent API for the code options and the day's lesson slots; replies come back
 * through onSuccess and onFailure and are routed by API name. Tapping a code tag and then a slot
 * card writes that code into absentMap, which both the grid and the saved record read; with leave
 * enabled, the same step also groups slots by code into one leave card per code. Saving runs as a
 * chain: upload attached pictures, pre-check every leave card, submit the cards for real, then
 * save the slot codes and post a notice. Progress through that chain is kept in shared counters
 * and the checkMode flag, and each stage resets them when it starts.
 */
package tw.com.gartavan.app.scss12.schapp.models.morning_absent;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.api.AbsentApi;
import app.api.EduPointService;
import app.api.UploadService;
import app.color.ColorMapper;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.CourseCache;
import app.data.StudentStore;
import app.model.AccountData;
import app.model.BaseClassInfo;
import app.model.StudentInfo;
import app.util.DateTools;

import files.FilePicker;

import com.zhy.view.flowlayout.FlowLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.FullScreenPicDialog;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;

/**
 * Acts as both the API callback and the toolbar's ActionListener: onConfirm starts the save chain,
 * while onCancel and onReset2 close the screen.
 */
public class MorningAbsentStdActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {

    /**
     * Simple class name used as the log tag, taken from the text after the last dot, e.g.
     * a.b.MorningAbsentStdActivity gives MorningAbsentStdActivity.
     */
    private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".")+1);
    /**
     * Lesson slots from the lesson reply, in server order; loadLessons adds an enable flag to
     * each, and other structures refer to a slot by its absorder string.
     */
    private final ArrayList<JSONObject> timeSlots = new ArrayList<>();
    private JSONObject profile = new JSONObject();
    private int stdId = 0;
    /**
     * simbolLibs supplies the selectable tags, while simbolLibsAll only fills the code-to-name
     * map.
     */
    private JSONArray simbolLibs = new JSONArray();
    private JSONArray simbolLibsAll = new JSONArray();
    /**
     * Tag entries shown in the flow layout; once options have loaded, index 0 is the attendance
     * entry with value "", and the clear-all button relies on that.
     */
    private ArrayList<JSONObject> libList = new ArrayList<>();
    /**
     * Lookup from code to display name; the empty code maps to attendance, and every use falls
     * back to the same name when a code is missing.
     */
    private HashMap<String, String> libNameMap = new HashMap<>();
    private String date = "";
    /**
     * Index into libList of the tapped tag, not of a time slot; slot taps and select-all pass it
     * to selectLib as the code to apply. It starts at 0, the attendance entry.
     */
    private int selectedTimeIndex = 0;
    private SchoolApp schoolApp;
    private AccountData accountData;

    private TimeSlotAdapter timeSlotAdapter;
    private LeaveAdapter leaveAdapter;

    LinearLayoutManager timeLayoutManager;

    private LayoutInflater inflater;
    private ProgressDialog progressDialog;
    private String classId = "";
    /**
     * Current code for each slot, keyed by absorder string; an empty string or a missing key means
     * attendance. readIntent fills it, only selectLib changes it, and it is read when saving.
     */
    private final HashMap<String, String> absentMap = new HashMap<>();
    /**
     * When set to "2", editing and saving are limited to the one slot whose absorder equals
     * absOrder; absOrder stays -1 when the profile gives no absorder.
     */
    String rollcallType = "";
    int absOrder = -1;
    /**
     * Set from sysconfig when options load; it turns on the leave cards and the picture and
     * pre-check stages of saving.
     */
    boolean leaveEnabled = false;
    /**
     * Leave cards shown in the leave list. After each change they are rebuilt from leaveByLib's
     * values, so cards appear in the order their codes entered leaveByLib; tags such as
     * insertAbs_2 index into this list.
     */
    private ArrayList<JSONObject> leaveItems = new ArrayList<>();
    /**
     * One leave card object for each leave-type code.
     */
    private final LinkedHashMap<String, JSONObject> leaveByLib = new LinkedHashMap<>();
    /**
     * Slots for each leave-type code; the inner map serves as a set, with each absorder as both
     * key and value.
     */
    private final LinkedHashMap<String, HashMap<String, String>> libToLessons = new LinkedHashMap<>();
    /**
     * Leaves already on record, keyed by absorder; selectLib guards their slots by sign_status and
     * never adds those slots to leave-card grouping.
     */
    private final HashMap<String, JSONObject> existingLeaves = new HashMap<>();
    private FilePicker filePicker;
    private ImageTools imageTools;
    /**
     * Camera output file and the index of the card it belongs to, kept until onActivityResult
     * receives the result; the gallery path uses only pendingIndex.
     */
    private File pendingPhoto = null;
    private int pendingIndex = 0;
    /**
     * True while the save chain runs the leave pre-check and false during the real leave submit;
     * handleResponse and onFailure both branch on it.
     */
    private boolean checkMode = false;
    /**
     * Leave requests sent and answered in the current pass; failures also count as answers, so the
     * two counts meet once every request has replied.
     */
    private int expectedCount;
    private int completedCount;
    /**
     * Pictures started and finished uploading; the pre-check starts when the finished count
     * reaches the total.
     */
    private int imageTotal = 0;
    private int imageDone = 0;
    private boolean fromEduhr;

    private RecyclerView timeList;
    private RecyclerView leaveList;
    private AlleTextView clsTextView, nameTextView, noTextView, dateTextView;
    private TagFlowLayout libFlowLayout;
    private LinearLayout selectAllButton;
    private LinearLayout cleanAllButton;

    /**
     * Handles replies whose API name carries a tag and an index, e.g. insertAbs_3 splits into
     * insertAbs and 3, and image_0 into image and 0; the index points into leaveItems.
     */
    private void handleResponse(JSONArray data, String apiName) throws JSONException {
        String[] parts = apiName.split("_");
        String prefix = parts[0];
        String id = parts[1];
        if (prefix.equals("insertAbs")) {
            completedCount++;
            // After a clean pre-check the entry's error is cleared, and once all have answered
            // with no entry rejected the same entries are sent again for real.
            if (checkMode) {
                int idx = Integer.parseInt(id);
                JSONObject item = leaveItems.get(idx);
                item.put("error", "");
                leaveAdapter.notifyItemChanged(idx);
                if (completedCount >= expectedCount) {
                    boolean clean = true;
                    for (JSONObject leave : leaveItems) {
                        if (!leave.optString("error").isEmpty()) {
                            clean = false;
                        }
                    }
                    if (clean) {
                        submitAll(false);
                    }
                }
            } else {
                // In the real pass, once every leave request has answered, the slot codes are
                // sent; this is how a real leave submit reaches submitAbsents.
                if (completedCount >= expectedCount) {
                    progressDialog.dismiss();
                    submitAbsents();
                }
            }
        } else if (prefix.equals("image")) {
            imageDone++;
            if (data.length() > 0) {
                JSONObject obj = data.getJSONObject(0);
                if (!obj.isNull("file_list")) {
                    JSONArray list = obj.getJSONArray("file_list");
                    if (list.length() > 0) {
                        JSONObject file = list.getJSONObject(0);
                        String path = file.optString("filefullpath");
                        // Keeps the path from /central onward, e.g. …/data/central/a.jpg becomes
                        // /central/a.jpg.
                        int pos = path.indexOf("/central");
                        String centralPath = path.substring(pos);
                        int idx = Integer.parseInt(id);
                        JSONObject item = leaveItems.get(idx);
                        // Removing picturePath leaves the card's thumbnail source empty on its
                        // next bind, while pictureName stays.
                        item.remove("picturePath");
                        item.put("hasPicturePath", centralPath);
                    }
                }
            }
            // The last upload to finish starts the pre-check pass.
            if (imageDone >= imageTotal) {
                submitAll(true);
            }
        }
    }

    /**
     * Builds the tag list and the code names from the getoption reply, reads the leave switch, and
     * ends by redrawing the slot grid so slot labels use the new names.
     */
    private void showRollcallOptions(JSONArray data, JSONObject extra) throws JSONException {
    	simbolLibs = extra.has("simbollibs") ? extra.getJSONArray("simbollibs") : new JSONArray();
    	simbolLibsAll = extra.has("simbollibs_all") ? extra.getJSONArray("simbollibs_all") : new JSONArray();

    	JSONObject config = extra.optJSONObject("config");
    	JSONObject sysconfig = extra.optJSONObject("sysconfig");
    	// A config rollcall_type of "1" makes every code in simbollibs selectable, whatever each
    	// entry's own rollcall flag says.
    	String configType = config != null ? config.optString("rollcall_type") : "";
    	if (sysconfig != null) {
    		leaveEnabled = sysconfig.optBoolean("is_rollcall_leave_enabled");
    	}
    	libList = new ArrayList<>();
    	libNameMap = new HashMap<>();
    	// 先加出席
    	final JSONObject startItem = new JSONObject(){{
    		try {
    			put("value", "");
    			put("label", "出席");
    			put("selected", true);
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
    	}};
    	libList.add(startItem);
    	libNameMap.put("", "出席");
    	// 略過不能點名的假別
    	for (int i = 0; i < simbolLibs.length(); i++) {
    		JSONObject item = simbolLibs.getJSONObject(i);
    		boolean rollcall = item.optBoolean("rollcall");
    		if (configType.equals("1")) {
    			rollcall = true;
    		}
    		// Tags start unselected, so only the attendance entry starts highlighted.
    		item.put("selected", false);
    		if (rollcall) {
    			libList.add(item);
    		}
    	}

    	// 假別代碼對應名稱
    	for (int i = 0; i < simbolLibsAll.length(); i++) {
    		JSONObject item = simbolLibsAll.getJSONObject(i);
    		String code = item.getString("value");
    		String name = item.getString("label");
    		libNameMap.put(code, name);
    	}

        // Single-choice tag bar over libList; the highlight is kept in each entry's selected field
        // rather than in the layout's own selection state.
        libFlowLayout.setAdapter(new TagAdapter<JSONObject>(libList) {
            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);

                /* 設定選項
                 * 每個時間點設定成固定選項
                 */
                JSONObject object = libList.get(position);
                try {
                    // 全部滅燈
                    for (int i = 0; i < libList.size(); i++) {
                        JSONObject item = libList.get(i);
                        item.put("selected", false);
                    }
                    // 點哪亮哪
                    object.put("selected", !object.optBoolean("selected"));
                    notifyDataChanged();
                    // The tag's position in libList becomes the code index used by later slot
                    // taps.
                    selectedTimeIndex = position;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public View getView(FlowLayout parent, int position, JSONObject item) {
                View view = inflater.inflate(R.layout.models_absent_new_lib_item, parent, false);
                CardView cardView = view.findViewById(R.id.cardView);
                LinearLayout layout = view.findViewById(R.id.layout);
                ImageView icon = view.findViewById(com.youth.banner.R.id.icon);
                AlleTextView textView = view.findViewById(com.youth.banner.R.id.text);

                String name = item.optString("label");
                String code = item.optString("value");
                boolean isSelected = item.optBoolean("selected");
                // Uses the same color source as the slot grid and the leave cards, so a code looks
                // the same everywhere.
                String color = ColorMapper.colorForCode(code);

                textView.setText(name);
                cardView.setCardBackgroundColor(Color.parseColor(color));

                // A selected tag is filled with its code color and shows the icon; the others are
                // white with grey text.
                if (isSelected) {
                    layout.setBackgroundColor(Color.parseColor(color));
                    textView.setTextColor(Color.WHITE);
                    icon.setVisibility(View.VISIBLE);
                } else {
                    layout.setBackgroundColor(Color.WHITE);
                    textView.setTextColor(getResources().getColor(R.color.md_grey_500));
                    icon.setVisibility(View.GONE);
                }

                return view;
            }
        });
        AppLog.debug(className, "libMap = " + libNameMap);
        // Slot labels depend on libNameMap, which may be filled after the lessons arrive, so the
        // grid is redrawn here.
        timeSlotAdapter.notifyDataSetChanged();
    }

    /**
     * Appends slots from nyearlsns in the getSetnyearlsn reply to timeSlots and redraws the grid.
     */
    private void loadLessons(JSONObject extra) throws JSONException {
        JSONArray data = extra.optJSONArray("nyearlsns");
        if (data != null) {
            for (int i = 0; i < data.length(); i++) {
                JSONObject timeObj = data.getJSONObject(i);
                timeObj.put("enable", true);
                // With rollcall type "2", only the slot matching absOrder stays enabled, e.g.
                // absOrder 3 enables absorder "3" and disables "4"; disabled slots get a cover and
                // refuse taps.
                if (rollcallType.equals("2")) {
                    timeObj.put("enable", timeObj.optString("absorder").equals(String.valueOf(absOrder)));
                }
                timeSlots.add(timeObj);
            }
            timeSlotAdapter.notifyDataSetChanged();
        } else {
            // Without the array the grid stays empty, and a dialog reports that no lesson data was
            // found.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage("找不到節次資料")
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        }
    }

    /**
     * Wires the two bulk buttons; both go through selectLib, so disabled slots and locked leaves
     * are refused with the same toasts as single taps.
     */
    private void bindButtons() {
        // 全點
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int i = 0; i < timeSlots.size(); i++) {
                    // ignore=true keeps a code that is already applied instead of toggling it back
                    // to attendance on repeated presses.
                    selectLib(i, selectedTimeIndex, true);
                }
            }
        });

        // 全消
        cleanAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int i = 0; i < timeSlots.size(); i++) {
                    // Index 0 is the attendance entry; a slot already at attendance stays there,
                    // because toggling the empty code still gives the empty code.
                    selectLib(i, 0, false);
                }
            }
        });
    }

    /**
     * Places the toolbar fragment in modeltopLayout, adding it the first time and replacing it
     * after that; the title depends on the app's package name.
     */
    private void setupTopFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = fm.findFragmentById(
                R.id.modeltopLayout);
        String title = "";
        if (getPackageName().equals( "tw.com.ischool.ntpc" )) {
            title = "上課YO";
        } else {
            title = "班級點名";
        }
        if (fragment == null) {
            ft.add(
                    R.id.modeltopLayout,
                    ToolbarFragment.newInstance(title, 62));
            // commitAllowingStateLoss lets the commit go through even after the activity state has
            // been saved, instead of throwing.
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(
                    R.id.modeltopLayout,
                    ToolbarFragment.newInstance(title, 62));
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * First stage of saving when leave is enabled: starts an upload for each card that has a local
     * picture, tagged image_ plus its index. With no pictures it goes straight to the pre-check.
     */
    private void uploadPictures() {
        imageTotal = 0;
        imageDone = 0;
        for (int i = 0; i < leaveItems.size(); i++) {
            JSONObject obj = leaveItems.get(i);
            String path = obj.optString("picturePath");
            if (!path.isEmpty()) {
                uploadPicture(path, "image_" + i);
                imageTotal++;
            }
        }
        if (imageTotal == 0) {
            submitAll(true);
        }
    }

    /**
     * Reads the student, date and existing records from the app's user profile; only from_eduhr
     * comes from the Intent. For the same absorder, later sources overwrite earlier ones in the
     * order absents, stdleaves, acrrs, e.g. absents giving B for slot 2 and acrrs giving C leaves
     * C.
     */
    private void readIntent() {
        try {
            profile = SchoolApp.getInstance().getUserProfile();
            Intent it = getIntent();
            fromEduhr = it.getBooleanExtra("from_eduhr", false);
            AppLog.debug(className, "data = " + profile);
            stdId = profile.optInt("id");
            date = profile.optString("date");
            absOrder = profile.has("absorder") ? profile.optInt("absorder") : -1;
            rollcallType = profile.optString("rollcall_type");
            JSONArray absents = profile.has("absents") ? profile.getJSONArray("absents") : new JSONArray();
            for (int i = 0; i < absents.length(); i++) {
                JSONObject item = absents.getJSONObject(i);
                absentMap.put(String.valueOf(item.optInt("absorder")), item.optString("abslib"));
            }
            AppLog.debug(className, "absentMap = " + absentMap);
            JSONArray stdLeave = profile.has("stdleaves") ? profile.optJSONArray("stdleaves") : new JSONArray();
            for (int i = 0; i < stdLeave.length(); i++) {
                JSONObject item = stdLeave.getJSONObject(i);
                String _absOrder = item.optString("absorder");
                // stdleaves also fill existingLeaves, which selectLib checks before any change to
                // those slots.
                existingLeaves.put(_absOrder, item);
                absentMap.put(_absOrder, item.optString("abslib"));
            }
            JSONArray acrrs = profile.has("acrrs") ? profile.optJSONArray("acrrs") : new JSONArray();
            for (int i = 0; i < acrrs.length(); i++) {
                JSONObject item = acrrs.getJSONObject(i);
                String _absOrder = item.optString("absorder");
                absentMap.put(_absOrder, item.optString("abslib"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters here: the adapters exist before bindViews attaches them, readIntent sets
     * stdId, date and fromEduhr before bindHeader uses them, and bindHeader sets classId before
     * both requests take its first character.
     */
    private void initAll() {
        schoolApp = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        timeSlotAdapter = new TimeSlotAdapter(this);
        leaveAdapter = new LeaveAdapter(this);
        inflater = LayoutInflater.from(this);
        filePicker = new FilePicker(this);
        imageTools = new ImageTools(this);
        bindViews();
        readIntent();
        setupTopFragment();
        bindButtons();
        bindHeader();
        // If classId stays empty, substring(0, 1) throws inside the request methods; their catch
        // swallows the exception, so that request is not sent.
        loadOptions();
        checkClassRollcall();
    }

    /**
     * Applies libList[libIndex] to the slot at position by updating absentMap, then regroups the
     * leave cards. With ignore=false, a second press of the slot's current code resets it to
     * attendance; select-all passes true.
     */
    private void selectLib(int position, int libIndex, boolean ignore) {
        JSONObject item = timeSlots.get(position);
        if (!item.optBoolean("enable")) {
            Toast.makeText(this, "非該節點名時間", Toast.LENGTH_LONG).show();
            return;
        }
        // libList is empty before options arrive, so taps are refused until then.
        if (libList.size() < 1) {
            Toast.makeText(this, "點名類別列表為空", Toast.LENGTH_LONG).show();
            return;
        }
        JSONObject object = libList.get(libIndex);
        String absorder = item.optString("absorder");
        String oldLib = "";
        if (absentMap.containsKey(absorder)) {
            oldLib = absentMap.get(absorder);
        }
        String selectedLib = object.optString("value");
        // For slots with a leave on record, sign_status "9" locks the slot and "1" allows only the
        // codes listed in the condition or the leave's own code; any other status passes.
        if (existingLeaves.containsKey(absorder)) {
            JSONObject leave = existingLeaves.get(absorder);
            String signStatus = leave.optString("sign_status");
            if (signStatus.equals("9")) {
                Toast.makeText(this, "該節已請假且審核通過，不可修改", Toast.LENGTH_LONG).show();
                return;
            } else if (signStatus.equals("1")) {
                String oldLeaveLib = leave.optString("abslib");
                if (!selectedLib.equals("") && !selectedLib.equals("0") &&
                        !selectedLib.toUpperCase(Locale.ROOT).equals("C") &&
                        !selectedLib.toUpperCase(Locale.ROOT).equals("D") &&
                        !selectedLib.toUpperCase(Locale.ROOT).equals("L") &&
                        !selectedLib.toUpperCase(Locale.ROOT).equals("A") &&
                        !selectedLib.equals(oldLeaveLib)) {
                    Toast.makeText(this, "該節已請假僅可選擇出席、缺席、曠課、遲到、早退", Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }
        // Toggle, e.g. a slot already at B that is tapped with tag B gets the empty code, which
        // means attendance.
        if (selectedLib.equals(oldLib) && !ignore) {
            selectedLib = "";
        }
        absentMap.put(absorder, selectedLib);
        timeSlotAdapter.notifyItemChanged(position);

        // 更新leaveItems
        if (leaveEnabled && !existingLeaves.containsKey(absorder)) {
            try {
                // lessons is the same map object that libToLessons holds, so the removal loop
                // below already drops this slot from it.
                HashMap<String, String> lessons = libToLessons.containsKey(selectedLib) ?
                        libToLessons.get(selectedLib) : new HashMap<>();
                JSONObject leaveItem = leaveByLib.containsKey(selectedLib) ? leaveByLib.get(selectedLib) :
                        new JSONObject();
                // 先移除舊的選課，確保一個節次只纔能在一個假別裡
                for (Iterator<String> iterator = libToLessons.keySet().iterator(); iterator.hasNext(); ) {
                    String libCode = iterator.next();
                    HashMap<String, String> absordersForLib = libToLessons.get(libCode);
                    absordersForLib.remove(absorder);
                    // 如果該假別沒有節次，就從清單中移除
                    if (absordersForLib.size() == 0) {
                        iterator.remove();
                        leaveByLib.remove(oldLib);
                    }
                }
                leaveItem.put("abslib", selectedLib);
                leaveItem.put("absname", libNameMap.containsKey(selectedLib) ? libNameMap.get(selectedLib) : "出席");
                // Any code other than those listed counts as a leave type, which adds the slot to
                // that code's set and card.
                if (!selectedLib.equals("") && !selectedLib.equals("0") &&
                        !selectedLib.toUpperCase(Locale.ROOT).equals("C") &&
                        !selectedLib.toUpperCase(Locale.ROOT).equals("D") &&
                        !selectedLib.toUpperCase(Locale.ROOT).equals("L") &&
                        !selectedLib.toUpperCase(Locale.ROOT).equals("A")) {
                    lessons.put(absorder, absorder);
                    libToLessons.put(selectedLib, lessons);
                    leaveByLib.put(selectedLib, leaveItem);
                } else {
                    // 出席或點名類假別不列入請假
                    lessons.remove(absorder);
                    // 如果一個節次都沒有，就移除
                    if (lessons.size() < 1) {
                        libToLessons.remove(selectedLib);
                        leaveByLib.remove(selectedLib);
                    } else {
                        libToLessons.put(selectedLib, lessons);
                        leaveByLib.put(selectedLib, leaveItem);
                    }
                }
                // Copying the values keeps each card's own object, so memos, pictures and errors
                // already on a card survive the rebuild.
                leaveItems = new ArrayList<>(leaveByLib.values());
                leaveAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Final stage: sends each slot's code as absorder, abslib and stdid; under rollcall type "2"
     * only the absOrder slot is sent.
     */
    private void submitAbsents() {
        JSONArray jary = new JSONArray();
        for (int i = 0; i < timeSlots.size(); i++) {
            JSONObject item = timeSlots.get(i);
            String absorder = item.optString("absorder");
            if (rollcallType.equals("2") && !absorder.equals(String.valueOf(absOrder))) {
                continue;
            }
            int aOrder = Integer.parseInt(absorder);
            JSONObject obj = new JSONObject();
            try {
                obj.put("absorder", aOrder);
                // A slot with no entry in absentMap gets null here, which removes the key, so that
                // slot is sent without abslib.
                obj.put("abslib", absentMap.get(absorder));
                obj.put("stdid", stdId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jary.put(obj);
        }
        sendAbsents(jary);
    }

    /**
     * Sends one leave request per card, tagged insertAbs_ plus its index. ignore=true runs the
     * pre-check and adds checkcanapplyleave, while false submits for real. The counters reset here
     * so handleResponse can tell when this pass is complete; with no cards, either mode goes
     * straight to submitAbsents.
     */
    private void submitAll(boolean ignore) {
        checkMode = ignore;
        expectedCount = leaveItems.size();
        completedCount = 0;
        for (int i = 0; i < leaveItems.size(); i++) {
            JSONObject item = leaveItems.get(i);
            String leaveLib = item.optString("abslib");
            JSONObject object = new JSONObject();
            JSONArray dates = new JSONArray();
            JSONObject data = new JSONObject();
            EditText memoEdit;

            try {
                // 選中的節次
                JSONArray lsnIds = new JSONArray();
                // 選中的活動課
                JSONArray actIds = new JSONArray();

                // 拿出選中的節次
                for (int j = 0; j < timeSlots.size(); j++) {
                    JSONObject timeSlot = timeSlots.get(j);
                    String timeSlotAbsOrder = timeSlot.optString("absorder");
                    // Only slots in this card's code set count, and the ids follow the order of
                    // timeSlots.
                    HashMap<String, String> selectedLessons = libToLessons.containsKey(leaveLib) ?
                            libToLessons.get(leaveLib) : new HashMap<>();
                    if (selectedLessons.containsKey(timeSlotAbsOrder)) {
                        String type = timeSlot.has("lsn_type") ? timeSlot.getString("lsn_type") : "";
                        // 活動課
                        if (type.equals("act")) {
                            String code = "";
                            if (timeSlot.has("clscode")) {
                                code = timeSlot.getString("clscode");
                            }
                            actIds.put(code);
                        } else {
                            // 一般節次
                            int id = timeSlot.optInt("id");
                            lsnIds.put(id);
                        }
                    }
                }

                // Each request has one dates entry, which covers all of the day's chosen slots for
                // this code.
                data.put("stdid", stdId);
                data.put("date", date);
                data.put("lsnids", lsnIds);
                data.put("acts", actIds);
                data.put("seyear", accountData.getSeyear());
                data.put("sesem", accountData.getSesem());
                dates.put(data);
                object.put("abslib", leaveLib);
                object.put("dates", dates);
                // 備註
                View row = timeLayoutManager.findViewByPosition(i);
                if (row != null) {
                    memoEdit = row.findViewById(R.id.memoEdit);
                    item.put("lsnmemo", memoEdit.getText().toString());
                }
                object.put("lsnmemo", item.optString("lsnmemo"));
                // 是否先預檢
                if (checkMode) {
                    object.put("checkcanapplyleave", "1");
                }
                // Empty until this card's picture has uploaded, so cards without a picture send an
                // empty string.
                object.put("file1", item.optString("hasPicturePath"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            submitLeave(object, i);
        }
        if (expectedCount == 0) {
            submitAbsents();
        }
    }

    /**
     * From eduhr the header comes from the profile; otherwise from the local student and class
     * stores. classId is the student's year and class number; the class store gives only the
     * class name, which stays empty if the class is not found.
     */
    private void bindHeader() {
        // init topbar
        if (fromEduhr) {
            String eduhrName = profile.optString("name");
            String eduhrNo = String.format("%s號", profile.optString("no"));
            noTextView.setText(eduhrNo);
            nameTextView.setText(eduhrName);
            // classId is year followed by classno, e.g. year 3 and classno 05 give 305, whose
            // first character later becomes the year parameter.
            classId = profile.optString("year").concat(profile.optString("classno"));
        } else {
            StudentInfo stdInfo = StudentStore.getInstance(this).findById(stdId);
            if (stdInfo != null) {
                String stdNo = String.format("%s號", stdInfo.getSeatNo());
                String courseId = stdInfo.getGrade().concat(stdInfo.getClassNo());
                classId = courseId;
                BaseClassInfo classInfo = CourseCache.getInstance(this).findByName(courseId);
                if (classInfo != null) {
                    clsTextView.setText(classInfo.getClassName());
                }
                noTextView.setText(stdNo);
                nameTextView.setText(stdInfo.getName());
            }
        }
        dateTextView.setText(DateTools.formatWithPattern(date, false, "72"));
    }

    private void bindViews() {
        // init views
        timeList = findViewById(R.id.listRecycle);
        nameTextView = findViewById(R.id.nameText);
        clsTextView = findViewById(R.id.clsText);
        noTextView = findViewById(R.id.noText);
        dateTextView = findViewById(R.id.dateText);
        selectAllButton = findViewById(R.id.selectAllBtn);
        cleanAllButton = findViewById(R.id.cleanAllBtn);

        timeList = findViewById(R.id.listRecycle);
        // Slots appear in a four-column grid with nested scrolling turned off; leave cards appear
        // in a vertical list whose manager, timeLayoutManager, submitAll uses to reach the memo
        // rows.
        timeList.setLayoutManager(new GridLayoutManager(this, 4));
        timeList.setAdapter(timeSlotAdapter);
        timeList.setNestedScrollingEnabled(false);

        libFlowLayout = findViewById(R.id.libflowLayout);

        leaveList = findViewById(R.id.leaveRecyclerView);
        timeLayoutManager = new LinearLayoutManager(this);
        leaveList.setLayoutManager(timeLayoutManager);
        leaveList.setAdapter(leaveAdapter);
    }

    /**
     * Sends one leave request; the tag insertAbs_ plus position is how handleResponse and
     * onFailure find the card again. When opened from eduhr, it adds app_schno to para itself.
     */
    protected void submitLeave(JSONObject para, int position) {
        try {
            if (fromEduhr) {
                para.put("app_schno", profile.optString("schno"));
            }
            AbsentApi api = new AbsentApi(this);
            api.insertStdLeave(String.format("insertAbs_%d", position), schoolApp.getTargetUrlBase(), para,
                    schoolApp.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the day's lesson slots for the class year; the reply arrives as getSetnyearlsn and
     * goes to loadLessons.
     */
    protected void checkClassRollcall() {
        try {
            JSONObject object = new JSONObject();
            object.put("checkisclass", "1");
            object.put("date", date);
            object.put("year", classId.substring(0, 1));
            if (fromEduhr) {
                object.put("app_schno", profile.optString("schno"));
            }
            AbsentApi api = new AbsentApi(this);
            api.getSetNYearLsn(schoolApp.getTargetUrlBase(), object, schoolApp.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the code lists, config and system config; the reply arrives as getoption and goes
     * to showRollcallOptions.
     */
    protected void loadOptions() {
        try {
            JSONObject object = new JSONObject();
            object.put("simbollib", "1");
            object.put("simbolliball", "1");
            object.put("config", "1");
            object.put("studentwithstdleave", "1");
            if (fromEduhr) {
                object.put("app_schno", profile.optString("schno"));
            }
            object.put("year", classId.substring(0,1));
            AbsentApi api = new AbsentApi(this);
            api.getOption(schoolApp.getTargetUrlBase(), object, schoolApp.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posted after the slot codes are saved; onSuccess ignores its insert_record reply.
     */
    protected void sendRollcallNotice() {
        try {
            JSONObject object = new JSONObject();
            object.put("op_code", "absent_tearollcall");
            JSONObject data = new JSONObject();
            data.put("date", date);
            data.put("stdid", stdId);
            data.put("clsno", classId);
            object.put("op_data", data);
            EduPointService eduPointService = new EduPointService(this);
            eduPointService.insertRecord(schoolApp.getTargetUrlBase(), object, schoolApp.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the slot codes for the date and class, with rollcall sent as "0"; under type "2" the
     * one absOrder is added. The updateStabsentlsn reply ends the save in onSuccess.
     */
    protected void sendAbsents(JSONArray jary) {
        try {
            JSONObject object = new JSONObject();
            object.put("jary", jary);
            object.put("date", date);
            object.put("year", classId.substring(0, 1));
            object.put("classid", classId);
            object.put("rollcall", "0");
            if (rollcallType.equals("2")) {
                object.put("absorder", absOrder);
            }
            if (fromEduhr) {
                object.put("app_schno", profile.optString("schno"));
            }
            AbsentApi api = new AbsentApi(this);
            api.updateStAbsentLsn(schoolApp.getTargetUrlBase(), object, schoolApp.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads one local file; prefix is the image_ tag that handleResponse reads back. When
     * offline, only a toast is shown.
     */
    protected void uploadPicture(String folderName, String prefix) {
        if (schoolApp.isNetworkAvailable(this)) {
            UploadService uploader = new UploadService(this);
            JSONObject object = new JSONObject();
            try {
                object.put("file", folderName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            uploader.uploadAbsentLeaveFile(prefix, schoolApp.getTargetUrlBase(), object, schoolApp.getAccessToken(), folderName);
        } else {
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onConfirm() {
        // The progress dialog appears before the confirm dialog and is dismissed at the end of the
        // save chain or by onFailure.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage("是否儲存點名資料？")
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // With leave enabled the chain starts at picture upload; otherwise only
                        // the slot codes are saved.
                        if (leaveEnabled) {
                            uploadPictures();
                        } else {
                            submitAbsents();
                        }
                    }
                })
                .setNeutralButton(R.string.cancel, null)
                .show();
    }

    @Override
    public void onReset2() {
        onCancel();
    }

    @Override
    public void onFailure(JSONObject jObj, String apiName) {
        try {
        	progressDialog.dismiss();
            String[] parts = apiName.split("_");
            String prefix = parts[0];
            String id = parts[1];
            String message;
            if (jObj.has("message")) {
                message = jObj.getString("message");
            } else {
                message = getString(R.string.unkoown_error);
            }
            // Keeps the text after the first colon, e.g. E1:Not allowed gives Not allowed; with no
            // colon, indexOf gives -1 and the whole message stays.
            int pos = message.indexOf(":") + 1;
            message = message.substring(pos);
            // Leave failures count as answers. In the pre-check, the message shows on that card,
            // and since the card is no longer clean the real submit does not start in this pass.
            if (prefix.equals("insertAbs")) {
                completedCount++;
                if (checkMode) {
                    int idx = Integer.parseInt(id);
                    JSONObject item = leaveItems.get(idx);
                    item.put("error", message);
                    leaveAdapter.notifyItemChanged(idx);
                }
            } else {
                // Any other failure shows its message in a dialog.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.error)
                        .setMessage(message)
                        .setPositiveButton(R.string.confirm, null)
                        .show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent requestCodeData) {
        super.onActivityResult(requestCode, resultCode, requestCodeData);
        try {
            if (requestCode == 9973) {
                // Backing out of the picker returns no data, and nothing changes.
                if (requestCodeData == null) {
                    return;
                }
                Uri path = requestCodeData.getData();
                String fullPath = FilePicker.getPath(this, path);
                File inputFile = new File(fullPath);
                if (inputFile.exists()) {
                    String picturePath = inputFile.getAbsolutePath();
                    JSONObject item = leaveItems.get(pendingIndex);
                    item.put("picturePath", picturePath);
                    item.put("pictureName", inputFile.getName());
                    leaveAdapter.notifyDataSetChanged();
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle("錯誤")
                            .setMessage("找不到檔案")
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                }
            } else if (requestCode == 9981) {
                if (resultCode == RESULT_OK && pendingPhoto != null) {
                    imageTools.fixOrientation(pendingPhoto);
                    String picturePath = pendingPhoto.getAbsolutePath();
                    JSONObject item = leaveItems.get(pendingIndex);
                    item.put("picturePath", picturePath);
                    item.put("pictureName", pendingPhoto.getName());
                    leaveAdapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initAll runs after setContentView because bindViews looks up views in the inflated
        // layout.
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView( R.layout.models_morning_absent_std );
        initAll();
    }

    // Handle the back button press.
    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // Only the first back event closes the screen; repeats from a held key fall through to the
        // default handling.
        switch (keyCode) {
            case android.view.KeyEvent.KEYCODE_BACK:
                if (event.getRepeatCount() == 0) {
                    onCancel();
                    return true;
                }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSuccess(JSONArray data, String apiName, JSONObject extra) throws JSONException {
        AppLog.debug(className, "ApiName = " + apiName + " para = " + data);
        AppLog.debug(className, "ApiName = " + apiName + " extra = " + extra);
        switch (apiName) {
            case "getoption":
                showRollcallOptions(data, extra);
                break;
            case "getSetnyearlsn":
                loadLessons(extra);
                break;
            case "updateStabsentlsn":
                progressDialog.dismiss();
                // A value above zero in the first row means the codes were saved: the notice is
                // posted, RESULT_OK is set, and the screen closes.
                if (data.getJSONObject(0).optInt("value") > 0) {
                    sendRollcallNotice();
                    setResult(RESULT_OK);
                    Toast.makeText(this, "點名完成", Toast.LENGTH_LONG).show();
                    onCancel();
                } else {
                    // Otherwise the server message is shown, with a fixed fallback when it is
                    // empty.
                    String message = extra.optString("message");
                    if (message.isEmpty()) {
                        message = "更新失敗";
                    }
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.error)
                            .setMessage(message)
                            .setPositiveButton(R.string.confirm, null).show();
                }
                break;
            case "insert_record":
                break;
            default:
                handleResponse(data, apiName);
                break;
        }
    }

    // TimeSlot Adapter
    class TimeSlotAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;

        public TimeSlotAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return timeSlots.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
            TimeSlotViewHolder timeSlotViewHolder = (TimeSlotViewHolder) vh;
            JSONObject timeSlot = timeSlots.get(position);
            String stime = timeSlot.optString("stime");
            String etime = timeSlot.optString("etime");
            String time = String.format("%s-%s",
                    DateTools.formatTime(stime), DateTools.formatTime(etime));
            String absorder = timeSlot.optString("absorder");
            boolean isEnable = timeSlot.optBoolean("enable");
            String selectedLib = absentMap.containsKey(absorder) ? absentMap.get(absorder) : "";
            String abslib = selectedLib;
            AppLog.debug(className, "abslib = " + abslib);
            abslib = abslib.toUpperCase().trim();
            String color = ColorMapper.colorForCode(abslib);
            String absname = libNameMap.containsKey(abslib) ? libNameMap.get(abslib) : "出席";

            timeSlotViewHolder.timeText.setText(time);
            timeSlotViewHolder.lessonNameText.setText(timeSlot.optString("name"));
            timeSlotViewHolder.libText.setText(absname);
            if (!abslib.equals("") && !abslib.equals("0")) {
                timeSlotViewHolder.layoutCard.setCardBackgroundColor(Color.parseColor(color));
                timeSlotViewHolder.lessonNameText.setTextColor(Color.WHITE);
                timeSlotViewHolder.timeText.setTextColor(Color.WHITE);
                timeSlotViewHolder.libText.setTextColor(Color.WHITE);
                timeSlotViewHolder.divider.setBackgroundColor(Color.WHITE);
            } else {
                timeSlotViewHolder.layoutCard.setCardBackgroundColor(Color.WHITE);
                timeSlotViewHolder.lessonNameText.setTextColor(Color.parseColor("#a2a2a2"));
                timeSlotViewHolder.timeText.setTextColor(Color.parseColor("#c7c7c7"));
                timeSlotViewHolder.libText.setTextColor(Color.parseColor("#0f6a9a"));
                timeSlotViewHolder.divider.setBackgroundColor(Color.parseColor("#c7c7c7"));
            }
            // Disabled slots get a cover view over the card.
            if (isEnable) {
                timeSlotViewHolder.cover.setVisibility(View.GONE);
            } else {
                timeSlotViewHolder.cover.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_absent_new_list_item, parent, false);
            return new TimeSlotViewHolder(view);
        }

        class TimeSlotViewHolder extends RecyclerView.ViewHolder {
            AlleTextView timeText, lessonNameText, libText;
            CardView layoutCard;
            AlleTextView divider;
            LinearLayout cover;
            public TimeSlotViewHolder(View view) {
                super(view);
                timeText = view.findViewById(R.id.timeText);
                lessonNameText = view.findViewById(R.id.lsnNameText);
                libText = view.findViewById(R.id.libText);
                layoutCard = view.findViewById(R.id.layout);
                divider = view.findViewById(R.id.divider);
                cover = view.findViewById(R.id.cover);
                layoutCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A tap applies the currently highlighted tag with ignore=false, so
                        // tapping again with the same tag returns the slot to attendance.
                        selectLib(getAdapterPosition(), selectedTimeIndex, false);
                    }
                });
            }
        }
    }

    class LeaveAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;

        public LeaveAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return leaveItems.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder vh, @SuppressLint("RecyclerView") int position) {
            LeaveViewHolder leaveViewHolder = (LeaveViewHolder) vh;
            JSONObject item = leaveItems.get(position);
            String absname = item.optString("absname");
            String abslib = item.optString("abslib");
            String picturePath = item.optString("picturePath");
            String pictureName = item.optString("pictureName");
            HashMap<String, String> selectedLessons = libToLessons.containsKey(abslib) ?
                    libToLessons.get(abslib) : new HashMap<>();
            // error message
            String errorMessage = item.optString("error");
            String memo = item.optString("lsnmemo");
            String lsnstr = "";

            // Names are joined in slot order, e.g. slots named Math and English give Math,English.
            for (int i = 0; i < timeSlots.size(); i++) {
                JSONObject timeSlot = timeSlots.get(i);
                String lsnname = timeSlot.optString("name");
                String timeSlotAbsOrder = timeSlot.optString("absorder");
                if (selectedLessons.containsKey(timeSlotAbsOrder)) {
                    if (lsnstr.equals("")) {
                        lsnstr = lsnname;
                    } else {
                        lsnstr = String.format("%s,%s", lsnstr, lsnname);
                    }
                }
            }
            leaveViewHolder.libText.setText(absname);
            leaveViewHolder.libCard.setCardBackgroundColor(Color.parseColor(ColorMapper.colorForCode(abslib)));
            leaveViewHolder.lessonText.setText(lsnstr);
            if (errorMessage.isEmpty()) {
                leaveViewHolder.errorText.setVisibility(View.GONE);
            } else {
                leaveViewHolder.errorText.setVisibility(View.VISIBLE);
                leaveViewHolder.errorText.setText(errorMessage);
            }
            leaveViewHolder.uploadButton.setVisibility(View.VISIBLE);
            leaveViewHolder.picLayout.setVisibility(View.VISIBLE);
            // picturePath points to a local file until upload and is empty when no picture was
            // chosen.
            Glide.with(context)
                    .load(picturePath)
                    .into(leaveViewHolder.picImage);
            leaveViewHolder.picText.setText(pictureName);
            leaveViewHolder.picImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new FullScreenPicDialog(MorningAbsentStdActivity.this, picturePath).show();
                }
            });
            leaveViewHolder.memoEdit.setText(memo);
            // A new watcher is added on each bind. It updates the count out of 200 and writes the
            // memo into the card at the holder's current position, so submitAll can read it when
            // the row is off screen.
            leaveViewHolder.memoEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    String countString = String.format("%d/200", charSequence.length());
                    leaveViewHolder.countText.setText(countString);
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    int pos = leaveViewHolder.getAdapterPosition();
                    // NO_POSITION occurs while the holder is being removed or rebound.
                    if (pos != RecyclerView.NO_POSITION && pos < leaveItems.size()) {
                        try {
                            leaveItems.get(pos).put("lsnmemo", editable.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            // upload pic
            leaveViewHolder.uploadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The bound position, kept so onActivityResult knows which card receives the
                    // picture.
                    pendingIndex = position;
                    new AlertDialog.Builder(MorningAbsentStdActivity.this)
                            .setTitle("請選擇照片來源")
                            .setSingleChoiceItems(new String[]{"相機", "圖片庫"}, -1, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int item) {
                                    dialogInterface.dismiss();
                                    switch (item) {
                                        case 0:
                                            // The return value is kept in pendingPhoto for the
                                            // camera branch of onActivityResult, which skips the
                                            // result when it is null.
                                            pendingPhoto = imageTools.captureImage();
                                            break;
                                        case 1:
                                            filePicker.pickFile("image/*");
                                            break;
                                    }
                                }
                            })
                            .setNeutralButton("取消", null)
                            .show();
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_absent_std_leave_item, parent, false);
            return new LeaveViewHolder(view);
        }

        class LeaveViewHolder extends RecyclerView.ViewHolder {
            AlleTextView libText, lessonText, countText, picText;
            EditText memoEdit;
            LinearLayout uploadButton, layout, picLayout;
            ImageView picImage, deleteButton;
            CardView libCard;
            AlleTextView errorText;

            LeaveViewHolder(View view) {
                super(view);
                libText = view.findViewById(R.id.libText);
                lessonText = view.findViewById(R.id.lsnText);
                countText = view.findViewById(R.id.emsText);
                picText = view.findViewById(R.id.picText);
                memoEdit = view.findViewById(R.id.memoEdit);
                uploadButton = view.findViewById(R.id.uploadBtn);
                layout = view.findViewById(R.id.layout);
                picLayout = view.findViewById(R.id.picLayout);
                picImage = view.findViewById(R.id.pic);
                deleteButton = view.findViewById(R.id.delBtn);
                libCard = view.findViewById(R.id.libLayout);
                errorText = view.findViewById(R.id.errorText);
            }
        }
    }
}
