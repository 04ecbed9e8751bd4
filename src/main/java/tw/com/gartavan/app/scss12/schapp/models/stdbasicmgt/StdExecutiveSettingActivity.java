/*
 * Lets a user define class cadre positions, assign students to them, and choose which students may
 * use each cadre function, in two tabs that talk to a remote API. Class mode starts when the
 * intent carries both a class name and a class id, and it adds per-class assignment. Outside class
 * mode, rows can be dragged into a new order and functions switched on or off. Each request goes
 * through StdBasicApi, which is given this activity, and onSuccess dispatches each reply by name,
 * rebuilding the shared maps and reloading lists. The two selection dialogs share selectedNos and
 * stdInfoMap with StdChoiceAdapter.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.StdBasicApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.TagListFragment;
import app.core.TagSelectListener;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.StudentStore;
import app.model.AccountData;
import app.model.StudentInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * In class mode the positions tab lists each position with its holders and opens the assignment
 * dialog, and the functions tab edits which students hold each function. Outside class mode
 * positions are saved with lib 1, can be reordered by dragging, and functions are toggled by
 * switches. The maps below are rebuilt from server replies and read by the adapters while binding,
 * so replacing a map shows on screen only after a setItems call redraws the rows.
 */
public class StdExecutiveSettingActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, TagSelectListener {
    /**
     * Simple class name for log lines: the text after the last dot of the fully qualified class
     * name.
     */
    private final String logTag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private AlleTextView noDataView;
    private RecyclerView recyclerView;
    private FrameLayout addButton;
    private ExecutiveListAdapter executiveAdapter;
    private AuthListAdapter authAdapter;
    private StdChoiceAdapter stdChoiceAdapter;
    private ProgressDialog loadingDialog;
    /**
     * Selected tab, 0 for positions and 1 for functions; onResume reloads this tab, and
     * StdChoiceAdapter shows position labels only while it is 1, which is when the function
     * permission dialog is opened.
     */
    private int currentTab;
    private LinearLayout remindLayout;
    private LayoutInflater inflater;
    private SchoolApp loginSession;
    private String classId;
    private String className;
    /**
     * The selection dialog now open, from showFuncPermissionDialog or showExecutiveAssignDialog;
     * save replies and onFailure close it, and the save replies reload only while it is still
     * showing.
     */
    private AlertDialog currentDialog;
    private AccountData accountData;
    /**
     * [職務ID -> [座號 -> 學生資料]]
     */
    private Map<String, Map<String, JSONObject>> posSeatMap = new HashMap<>();
    /**
     * [功能ID ->[座號 -> 學生資料]]
     */
    private Map<String, Map<String, JSONObject>> funcSeatMap = new HashMap<>();
    /**
     * [[職務ID + lib -> 幹部資料]]
     */
    private final HashMap<String, JSONObject> exeByKeyMap = new HashMap<>();
    /**
     * Student records clicked in the open selection dialog, keyed by seat number. Saves read each
     * student's id from here, which works because every seat that ends up inserted or deleted was
     * clicked at least once. Cleared on every save and cancel.
     */
    private final Map<String, JSONObject> stdInfoMap = new HashMap<>();
    /**
     * Students of the class, parsed from the clsData extra in class mode and empty otherwise; the
     * assignment dialog's grid shows these records unchanged.
     */
    private List<JSONObject> classData = new ArrayList<>();
    /**
     * List for the function permission dialog: students holding positions come first, as labelled
     * copies sorted by position order, then the rest in class order.
     */
    private List<JSONObject> displayList = new ArrayList<>();
    /**
     * Positions in server order, each tagged with its index; drag moves swap entries here and the
     * whole list is sent back as the new order.
     */
    private List<JSONObject> executiveList = new ArrayList<>();
    /**
     * Seat numbers selected in the open dialog: prefilled with the current holders, toggled by
     * grid clicks, and emptied on save or cancel so the next dialog starts from its own holders.
     */
    private final List<String> selectedNos = new ArrayList<>();
    /**
     * Pieces of posInfo such as "(A," or "B)" for positions whose lib is not 1, used to colour
     * matching text in the choice grid.
     */
    private final List<String> nonLibPositions = new ArrayList<>();
    /**
     * Pieces of posInfo for positions whose lib is 1, coloured differently in the choice grid.
     */
    private final List<String> libPositions = new ArrayList<>();
    /**
     * Seat number to every position record for that seat, each record carrying the index of its
     * position; it drives display order and the position labels.
     */
    private Map<String, List<JSONObject>> seatPositionsMap = new HashMap<>();
    /**
     * Set while a delete request is out and cleared by its reply or by onFailure; the paired
     * insert reply closes the dialog only once this is false.
     */
    private boolean isDeletePending = false;
    /**
     * Set while an insert request is out and cleared by its reply or by onFailure; the paired
     * delete reply closes the dialog only once this is false.
     */
    private boolean isInsertPending = false;
    /**
     * True when the intent carries a non-blank class name and class id; it adds clsno to requests,
     * makes new positions lib 2, and changes which controls the rows show.
     */
    private boolean isClassMode = false;
    //讓List可以上下拖曳
    ItemTouchHelper dragHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(
            //拖拽的模式
            ItemTouchHelper.UP | ItemTouchHelper.DOWN,
            // 侧滑方向
            ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT
    ) {
        // Set by any move during the current drag so that one order update is sent when the drag
        // ends, not one per step.
        private boolean orderChanged; // 跟踪順序是否更改

        // Called once per step as a row passes another, so dragging a row three places gives three
        // adjacent swaps; only the local list changes here.
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            //得到拖动Viewholder的Position
            int fromPosition = viewHolder.getAdapterPosition();
            //得到目标ViewHolder的Position
            int toPosition = target.getAdapterPosition();
            executiveAdapter.moveItem(fromPosition, toPosition);
            orderChanged = true; // 設置順序已更改
            return true;
        }

        // Empty because getSwipeDirs disables swiping on position rows.
        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        // The state turns idle when the row is dropped; if anything moved, the full executiveList
        // goes to updateExeList, whose reply reloads the list from the server.
        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            // 檢查是否停止拖動
            if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                if (orderChanged) {
                    updateExeList(new JSONArray(executiveList));
                    orderChanged = false; // 重置標記
                }
            }
        }

        // Returns no swipe direction for position rows, overriding the LEFT and RIGHT flags given
        // to the callback, so those rows can only be dragged.
        @Override
        public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            if (viewHolder instanceof ExecutiveListAdapter.ExecutiveViewHolder) {
                return 0; // 該 flag 用來設置允許方向
            }
            return super.getSwipeDirs(recyclerView, viewHolder);
        }
    });

    /**
     * Adds the toolbar fragment on the first call and replaces it later, so repeated calls keep
     * one toolbar; commitAllowingStateLoss lets the commit run even after state is saved.
     */
    private void showTopTitleFragment(String title) {
        FragmentManager topFm = getSupportFragmentManager();
        FragmentTransaction transactionTop = topFm.beginTransaction();
        int topLayoutId = R.id.modeltopLayout;

        if (topFm.findFragmentById(topLayoutId) == null) {
            transactionTop.add(topLayoutId, ToolbarFragment.newInstance(title, 4));
            transactionTop.commitAllowingStateLoss();
        } else {
            transactionTop.replace(topLayoutId, ToolbarFragment.newInstance(title, 4));
            transactionTop.commitAllowingStateLoss();
        }
    }

    /**
     * Opens the grid for choosing which students hold the function in auth. Current holders come
     * from funcSeatMap and are preselected; the grid lists displayList, which puts position
     * holders first. Save sends newly chosen seats to insertStdAuth and removed holders to
     * deleteStdAuth.
     */
    private void showFuncPermissionDialog(JSONObject auth) {
        String funcId = auth.optString("func_id");
        View view = inflater.inflate(R.layout.dialog_executive_std_choice, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(view);
        //toolbar
        TextView titleText = (AlleTextView) view.findViewById(com.youth.banner.R.id.title);
        View saveButton = (AlleTextView) view.findViewById(R.id.btn_save);
        View cancelButton = (ImageView) view.findViewById(R.id.btn_cancel);
        Map<String, JSONObject> seatMap = new HashMap<>();
        // A function with no holders yields an empty map, so nothing is preselected and every
        // chosen seat becomes an insert.
        if (funcSeatMap.containsKey(funcId)) {
            seatMap = funcSeatMap.get(funcId);
        }
        for (String seatNo : seatMap.keySet()) {
            selectedNos.add(seatNo);
        }
        // Final reference for the save listener; the save then works on a further copy, so
        // removing seats never changes funcSeatMap.
        final Map<String, JSONObject> fSeatMap = seatMap;
        GridView grid = (GridView) view.findViewById(R.id.list);
        titleText.setText(String.format("「%s」權限幹部設定", auth.optString("func_name")));
        // Both dialogs share this adapter and so both read selectedNos; setItems swaps the list
        // and redraws.
        stdChoiceAdapter.setItems(displayList);
        grid.setAdapter(stdChoiceAdapter);
        currentDialog = builder.create();
        currentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Not cancelable, so only the two buttons close it, and both clear the shared selection.
        currentDialog.setCancelable(false);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel drops the selection and clicked records without sending anything.
                selectedNos.removeAll(selectedNos);
                stdInfoMap.clear();
                currentDialog.dismiss();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Map<String, JSONObject> seatMap = new HashMap<>(fSeatMap);
                JSONArray jsonArray = new JSONArray();
                // Exactly one selected student is refused and the dialog stays open; zero is
                // allowed and removes every holder. Example: holders 3 and 7, user deselects 7,
                // one seat is left, so the message shows.
                if (selectedNos.size() == 1) {
                    showMessageDialog("提醒", "請設定二位(含)以上的學生，以利職務代理");
                    return;
                }
                // Each selected seat that is not yet a holder becomes an insert row; every
                // selected seat is then removed from the copy, so what remains are deselected
                // holders. Example: holders {3,7} and selection {3,12} give insert 12 and delete
                // 7.
                for (String seatNo : selectedNos) {
                    if (!seatMap.containsKey(seatNo)) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("seatno", seatNo);
                            // The student's id comes from the record clicked in the grid, kept in
                            // stdInfoMap.
                            jsonObject.put("stdid_encode", stdInfoMap.get(seatNo).optString("id"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        jsonArray.put(jsonObject);
                    }
                    seatMap.remove(seatNo);
                }
                if (jsonArray.length() > 0) {
                    insertStdAuth(funcId, jsonArray);
                }
                JSONArray deleteArray = new JSONArray();
                for (String seatNo : seatMap.keySet()) {
                    try {
                        JSONObject deleteJson = new JSONObject();
                        // Each deletion row carries only the student id; the function and class go
                        // in the request itself.
                        deleteJson.put("stdid_encode", stdInfoMap.get(seatNo).optString("id"));
                        deleteArray.put(deleteJson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (deleteArray.length() > 0) {
                    deleteStdAuth(funcId, deleteArray);
                }
                selectedNos.removeAll(selectedNos);
                stdInfoMap.clear();
                // If no request went out, the loading dialog is not showing and the selection
                // dialog closes now; otherwise the save replies close it once neither insert nor
                // delete is pending.
                if (!loadingDialog.isShowing()) {
                    currentDialog.dismiss();
                }
            }
        });
        currentDialog.show();
    }

    /**
     * Add or edit dialog for one position; a null exe means add. Save checks name and bonus, then
     * saveExecutive sends the name, the bonus and lib, which is 2 in class mode and 1 otherwise;
     * its reply reloads the list.
     */
    private void showExecutiveEditDialog(JSONObject exe) {
        boolean edit = false;
        if (exe != null) {
            edit = true;
        }
        View view = inflater.inflate(R.layout.dialog_executive_edit, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(view);
        Switch plusSwitch = (Switch) view.findViewById(R.id.switch1);
        AlleTextView saveButton = (AlleTextView) view.findViewById(R.id.btn_save);
        TextView titleText = (AlleTextView) view.findViewById(com.youth.banner.R.id.title);
        EditText nameEdit = (EditText) view.findViewById(R.id.edit_name);
        EditText plusEdit = (EditText) view.findViewById(R.id.edit_plus);
        View cancelButton = (ImageView) view.findViewById(R.id.btn_cancel);
        View plusLayout = (LinearLayout) view.findViewById(R.id.plus_layout);
        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The bonus field starts disabled with the switch off; an existing bonus other than 0
        // turns both on.
        plusEdit.setEnabled(false);
        plusSwitch.setChecked(false);
        // The bonus row shows only for accounts whose country code is 02; elsewhere it is hidden,
        // but its text is still read and sent.
        if ("02".equals(accountData.getCountry())) {
            plusLayout.setVisibility(View.VISIBLE);
        } else {
            plusLayout.setVisibility(View.GONE);
        }
        if (edit) {
            titleText.setText("編輯幹部職位");
            saveButton.setText("儲存");
            nameEdit.setText(exe.optString("exe_name"));
            plusEdit.setText(exe.optString("plus"));
            if (!"0".equals(exe.optString("plus"))) {
                plusSwitch.setChecked(true);
                plusEdit.setEnabled(true);
            }
        }
        plusSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    plusEdit.setEnabled(true);
                    return;
                }
                plusEdit.setEnabled(false);
                // Turning the switch off resets the bonus to 0, which the row label treats as no
                // bonus.
                plusEdit.setText("0");
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        boolean finalEdit = edit;
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields must be non-blank; StringUtil.isBlank also treats whitespace-only
                // text as blank.
                if (StringUtil.isBlank(nameEdit.getText().toString())) {
                    showMessageDialog(getString(R.string.notice), "名稱不得為空");
                    return;
                }
                if (StringUtil.isBlank(plusEdit.getText().toString())) {
                    showMessageDialog(getString(R.string.notice), "加分不得為空");
                    return;
                }
                if (finalEdit) {
                    // Editing keeps the row's exe_no; adding passes an empty id, which
                    // saveExecutive leaves out of the request.
                    saveExecutive(exe.optString("exe_no"), nameEdit.getText().toString(), (isClassMode) ? "2" : "1", plusEdit.getText().toString());
                } else {
                    saveExecutive("", nameEdit.getText().toString(), (isClassMode) ? "2" : "1", plusEdit.getText().toString());
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Opens the student grid for one position in class mode. exeId is the exe_no plus lib key used
     * by exeByKeyMap and posSeatMap; holders under that key are preselected, and the grid lists
     * classData without position labels.
     */
    private void showExecutiveAssignDialog(String exeId) {
        // Uses the same key the row built, so it finds the position stored by the last executive
        // list reply.
        JSONObject exe = exeByKeyMap.get(exeId);
        View view = inflater.inflate(R.layout.dialog_executive_std_choice, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(view);
        Map<String, JSONObject> seatMap = new HashMap<>();
        if (posSeatMap.containsKey(exeId)) {
            seatMap = posSeatMap.get(exeId);
        }
        for (String seatNo : seatMap.keySet()) {
            selectedNos.add(seatNo);
        }
        final Map<String, JSONObject> fSeatMap = seatMap;
        //toolbar
        TextView titleText = (AlleTextView) view.findViewById(com.youth.banner.R.id.title);
        View saveButton = (AlleTextView) view.findViewById(R.id.btn_save);
        View cancelButton = (ImageView) view.findViewById(R.id.btn_cancel);
        //以下為學生選擇區域
        GridView grid = (GridView) view.findViewById(R.id.list);
        titleText.setText(String.format(" 「%s」指派", exe.optString("exe_name")));
        stdChoiceAdapter.setItems(classData);
        grid.setAdapter(stdChoiceAdapter);
        currentDialog = builder.create();
        currentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        currentDialog.setCancelable(false);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedNos.removeAll(selectedNos);
                stdInfoMap.clear();
                currentDialog.dismiss();
            }
        });
        // Diffs the selection against the existing assignments for this position. Selected seats
        // not yet assigned become insert rows. Every selected seat is then removed from seatMap,
        // so what remains are seats that were deselected, and their record ids go to
        // deletePositions. seatMap is a copy of the live map inside posSeatMap, which only the
        // reload after a successful save changes.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Map<String, JSONObject> seatMap = new HashMap<>(fSeatMap);
                JSONArray jsonArray = new JSONArray();
                for (String seatNo : selectedNos) {
                    if (!seatMap.containsKey(seatNo)) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            // posno and lib are split back out of the key at character 2: key 031
                            // gives posno 03 and lib 1, so this relies on exe_no being two
                            // characters long.
                            jsonObject.put("posno", exeId.substring(0, 2));
                            jsonObject.put("position", exe.optString("exe_name"));
                            jsonObject.put("seatno", seatNo);
                            jsonObject.put("stdid", stdInfoMap.get(seatNo).optString("id"));
                            jsonObject.put("lib", exeId.substring(2));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        jsonArray.put(jsonObject);
                    }
                    seatMap.remove(seatNo);
                }
                if (jsonArray.length() > 0) {
                    insertStdPositions(jsonArray);
                }
                // Joins the record ids of deselected holders with commas: ids 11 and 15 give
                // 11,15, in the map's iteration order.
                String deleteIds = "";
                for (String seatNo : seatMap.keySet()) {
                    deleteIds += ((deleteIds.length() > 0) ? "," : "") + seatMap.get(seatNo).optString("id");
                }
                if (deleteIds.length() > 0) {
                    deletePositions(deleteIds);
                }
                selectedNos.removeAll(selectedNos);
                stdInfoMap.clear();
                if (!loadingDialog.isShowing()) {
                    currentDialog.dismiss();
                }
            }
        });
        currentDialog.show();
    }

    /**
     * Modal notice with one confirm button; it is used for validation, so the dialog beneath stays
     * open.
     */
    private void showMessageDialog(String title, String msg) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /**
     * Turns a JSON array into a list; entries that are not objects become null through
     * optJSONObject, and an empty array gives an empty list.
     */
    private List<JSONObject> parseJsonList(JSONArray arr) {
        List<JSONObject> result = new ArrayList<>();
        if (arr.length() < 1) {
            return result;
        }
        for (int i = 0; i < arr.length(); i++) {
            result.add(arr.optJSONObject(i));
        }
        return result;
    }

    private void readIntentExtras() {
        className = getIntent().getStringExtra("classname");
        classId = getIntent().getStringExtra("classid");
        // Both values must be non-blank; one alone leaves the activity outside class mode.
        isClassMode = (!StringUtil.isBlank(className) && !StringUtil.isBlank(classId));
        if (isClassMode) {
            try {
                // If clsData is not valid JSON the exception is printed and classData stays the
                // empty list.
                classData = parseJsonList(new JSONArray(getIntent().getStringExtra("clsData")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Must run after setContentView because it finds views and places fragments in that layout.
     * Adapters are created here over the current lists, and their data arrive later through
     * onTagSelected and onSuccess.
     */
    private void initComponents() {
        loginSession = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        loadingDialog = new ProgressDialog(this);
        readIntentExtras();
        findViews();
        setupAddButton();
        String executiveTitle = "班級幹部職務功能設定";
        if (isClassMode) {
            executiveTitle = "幹部管理-" + className;
        }
        showTopTitleFragment(executiveTitle);
        showModelTabs();

        executiveAdapter = new ExecutiveListAdapter(this, executiveList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        authAdapter = new AuthListAdapter(this, new ArrayList<JSONObject>());


        // Starts on classData; each dialog later points it at the list it needs.
        stdChoiceAdapter = new StdChoiceAdapter(this, classData);

        // Dragging is enabled only outside class mode, where rows also keep their move handle.
        if (!isClassMode) {
            dragHelper.attachToRecyclerView(recyclerView);
        }
    }

    /**
     * Groups a function's student records into funcSeatMap by func_id and then by seat number; a
     * later record for the same seat replaces an earlier one, and an existing func_id's map is
     * updated in place.
     */
    private void indexStdAuth(JSONArray arr) {
        for (int i = 0; i < arr.length(); i++) {
            JSONObject stdAuth = arr.optJSONObject(i);
            String funcId = stdAuth.optString("func_id");
            if (funcSeatMap.containsKey(funcId)) {
                Map<String, JSONObject> seatMap = funcSeatMap.get(funcId);
                seatMap.put(stdAuth.optString("seatno"), stdAuth);
                funcSeatMap.put(funcId, seatMap);
            } else {
                Map<String, JSONObject> seatMap = new HashMap<>();
                seatMap.put(stdAuth.optString("seatno"), stdAuth);
                funcSeatMap.put(funcId, seatMap);
            }
        }
    }

    private void findViews() {
        noDataView = (AlleTextView) findViewById(R.id.noData);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        addButton = (FrameLayout) findViewById(R.id.btn_add);
        remindLayout = (LinearLayout) findViewById(R.id.tv_remind);
    }

    private void setupAddButton() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the add button uses this listener; it opens the edit dialog in add mode.
                if (view.getId() == R.id.btn_add) { // 新增幹部
                    showExecutiveEditDialog(null);
                }
            }
        };
        addButton.setOnClickListener(listener);
    }

    /**
     * Rebuilds displayList from classData using seatPositionsMap. Each student holding positions
     * is copied, given a posInfo label, and inserted into posStds in ascending order of their
     * first position's index; the others keep class order. The sorted holders are then put in
     * front.
     */
    private void buildDisplayList() {
        displayList = new ArrayList<>();
        List<JSONObject> posStds = new ArrayList<>();
        List<Integer> positionIndex = new ArrayList<>();
        for (JSONObject std : classData) {
            JSONObject stdCopy = new JSONObject();
            try {
                // Deep copy through toString, so posInfo goes on the copy and classData, shown by
                // the assignment grid, stays unlabelled.
                stdCopy = new JSONObject(std.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (seatPositionsMap.containsKey(std.optString("no"))) {
                List<JSONObject> seatPositions = seatPositionsMap.get(std.optString("no"));
                String posInfo = "";
                // Builds the label from the positions: with A and B the pieces are "(A," and "B)",
                // giving "(A,B)"; a single A gives "(A,)", which the replace turns into "(A)".
                // Each piece is also stored in libPositions or nonLibPositions for colouring.
                for (JSONObject position : seatPositions) {
                    String prefix = position.optString("position") + ",";
                    if (posInfo.length() == 0) {
                        prefix = "(" + prefix;
                    }
                    if (seatPositions.indexOf(position) == seatPositions.size() - 1) {
                        prefix = prefix + ")";
                    }
                    prefix = prefix.replace(",)", ")");
                    posInfo += prefix;
                    if ("1".equals(position.optString("lib"))) {
                        libPositions.add(prefix);
                    } else {
                        nonLibPositions.add(prefix);
                    }
                }
                try {
                    stdCopy.put("posInfo", posInfo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Sort key is the index of the student's first position record, that is, where the
                // server listed that position.
                int index = seatPositions.get(0).optInt("index");
                int insertIndex = 0;

                // insertIndex counts the leading keys smaller than this one: keys [1,4] with new
                // key 3 give insertIndex 1 and keys [1,3,4], and equal keys go before existing
                // ones. positionIndex and posStds are inserted at the same place, so they stay
                // aligned.
                if (positionIndex.size() > 0) {
                    for (int i : positionIndex) {
                        if (index > i) {
                            insertIndex++;
                            continue;
                        }
                        break;
                    }
                    positionIndex.add(insertIndex, index);
                } else {
                    positionIndex.add(index);
                }
                posStds.add(insertIndex, stdCopy);
            } else {
                // Students with no position are added as the original records, without posInfo.
                displayList.add(std);
            }
        }
        AppLog.log(logTag, "listWithPos =" + posStds);
        // Inserting at 0, 1, 2 and so on puts the holders ahead of the others in their sorted
        // order.
        for (int i = 0; i < posStds.size(); i++) {
            displayList.add(i, posStds.get(i));
        }
    }

    /**
     * Places the two-tab bar, positions then functions, with tab 0 selected; it is added the first
     * time and replaced on later calls.
     */
    private void showModelTabs() {
        FragmentManager modeFm = getSupportFragmentManager();
        FragmentTransaction txModel = modeFm.beginTransaction();
        int modelLayoutId = R.id.modeltabLayout;
        Fragment frag = modeFm.findFragmentById(modelLayoutId);
        JSONArray tags = new JSONArray();
        String[] texts = {"班級幹部", "幹部功能"};
        for (int i = 0; i < 2; i++) {
            try {
                JSONObject tag = new JSONObject();
                tag.put("tagName", texts[i]);
                tags.put(tag);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (frag == null) {
            txModel.add(modelLayoutId, TagListFragment.newInstance(tags, 0));
            txModel.commitAllowingStateLoss();
        } else {
            txModel.replace(modelLayoutId, TagListFragment.newInstance(tags, 0));
            txModel.commitAllowingStateLoss();
        }
    }

    /**
     * Loads the chosen tab's data and switches the shared RecyclerView to its adapter, which shows
     * its old data until the reply arrives. The add button appears only on the positions tab, and
     * the reminder only there and only outside class mode.
     */
    @Override
    public void onTagSelected(int index) {
        currentTab = index;
        switch (index) {
            case 0:
                loadExecutiveList();
                addButton.setVisibility(View.VISIBLE);
                if (!isClassMode) {
                    remindLayout.setVisibility(View.VISIBLE);
                }
                recyclerView.setAdapter(executiveAdapter);
                break;
            case 1:
                loadAuthList();
                addButton.setVisibility(View.GONE);
                remindLayout.setVisibility(View.GONE);
                recyclerView.setAdapter(authAdapter);
                break;
        }
    }

    /**
     * Rows for the positions tab. Outside class mode a row shows name, bonus, edit and move; in
     * class mode it also lists assigned students and opens the assignment dialog on tap.
     */
    public class ExecutiveListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<JSONObject> items;
        private final LayoutInflater inflater;

        public ExecutiveListAdapter(Context context, List<JSONObject> items) {
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        /**
         * Swaps entries in executiveList, the list setItems was last given, and tells the view
         * that the row moved; onMove calls it once per adjacent step.
         */
        public void moveItem(int src, int toPosition) {
            executiveAdapter.notifyItemMoved(src, toPosition);
            Collections.swap(executiveList, src, toPosition);
        }

        public void setItems(List<JSONObject> items) {
            this.items = items;
            this.notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_std_executive_setting, parent, false);
            return new ExecutiveViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder vh, @SuppressLint("RecyclerView") int position) {
            try {
                final JSONObject item = items.get(position);
                ExecutiveViewHolder viewH = (ExecutiveViewHolder) vh;
                String exeName = item.optString("exe_name");
                String exeId = item.optString("exe_no");
                String exePlus = item.optString("plus");
                String exeLib = item.optString("lib");

                // Name plus the bonus when it is not 0: a bonus of 2 shows name( +2分 ).
                viewH.nameText.setText(exeName + (("0".equals(exePlus)) ? "" : "( +" + exePlus + "分 )"));
                // Rows saved in class mode, lib 2, are drawn in a different colour from lib 1
                // rows.
                if ("2".equals(exeLib)) {
                    viewH.nameText.setTextColor(Color.parseColor("#6272a5"));
                } else {
                    viewH.nameText.setTextColor(Color.parseColor("#000000"));
                }
                viewH.editButton.setVisibility(View.VISIBLE);
                viewH.editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            item.put("postion", position);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        showExecutiveEditDialog(item);
                    }
                });
                View.OnClickListener showAssignDialog = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showExecutiveAssignDialog(exeId + exeLib);
                    }
                };
                // In class mode, rows saved outside class mode (lib 1) lose their edit button and
                // no row can be moved.
                if (isClassMode) {
                    if ("1".equals(exeLib)) {
                        viewH.editButton.setVisibility(View.GONE);
                    }
                    viewH.moveButton.setVisibility(View.GONE);
                    String stdNames = "";
                    // Holders come from posSeatMap under the exe_no plus lib key; each shows as
                    // seat and name joined by 、, with names looked up by student id in
                    // StudentStore, and a student not found there adds no name.
                    if (posSeatMap.containsKey(exeId + exeLib)) {
                        for (String seatNo : posSeatMap.get(exeId + exeLib).keySet()) {
                            JSONObject std = posSeatMap.get(exeId + exeLib).get(seatNo);
                            String seat = std.optString("seatno");
                            String stdId = std.optString("stdid");
                            StudentInfo student = StudentStore.getInstance(StdExecutiveSettingActivity.this).findByIdText(stdId);
                            if (stdNames.length() > 0) {
                                stdNames += "、";
                            }
                            if (student != null) {
                                stdNames += String.format("%s號 %s", seat, student.getName());
                            }
                        }
                        viewH.posInfoText.setTextColor(Color.parseColor("#000000"));
                        viewH.posInfoText.setText(stdNames);
                    } else {
                        viewH.posInfoText.setText("尚未指派");
                        viewH.posInfoText.setTextColor(Color.parseColor("#898989"));
                    }
                    // Tapping the name or the holder line opens the assignment dialog for this
                    // row's key.
                    viewH.nameText.setOnClickListener(showAssignDialog);
                    viewH.posInfoText.setOnClickListener(showAssignDialog);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        class ExecutiveViewHolder extends RecyclerView.ViewHolder {
            AlleTextView nameText;
            ImageView editButton;
            AlleTextView posInfoText;
            ImageView moveButton;

            ExecutiveViewHolder(View itemView) {
                super(itemView);
                nameText = (AlleTextView) itemView.findViewById(R.id.tv_exe_name);
                editButton = (ImageView) itemView.findViewById(R.id.btn_edit);
                posInfoText = (AlleTextView) itemView.findViewById(R.id.pos_info);
                moveButton = (ImageView) itemView.findViewById(R.id.img_move);
            }
        }

    }

    /**
     * Rows for the functions tab. Outside class mode each function has an on/off switch; in class
     * mode it has an edit button that opens the permission dialog, plus a line listing holders.
     */
    public class AuthListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<JSONObject> items;
        private final LayoutInflater inflater;

        public AuthListAdapter(Context context, List<JSONObject> items) {
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        public void setItems(List<JSONObject> items) {
            this.items = items;
            this.notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_std_executive_exe_auth, parent, false);
            return new AuthViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
            try {
                JSONObject item = items.get(position);
                AuthViewHolder viewH = (AuthViewHolder) vh;
                final String funcName = item.optString("func_name");
                String funcAuth = item.optString("status");
                final String funcId = item.optString("func_id");
                // Class mode swaps the switch for the edit button and holder line and draws the
                // name larger in blue.
                if (isClassMode) {
                    viewH.editButton.setVisibility(View.VISIBLE);
                    viewH.statusSwitch.setVisibility(View.GONE);
                    viewH.nameText.setTextSize(20);
                    viewH.nameText.setTextColor(Color.parseColor("#358eae"));

                    viewH.stdText.setVisibility(View.VISIBLE);
                } else {
                    viewH.editButton.setVisibility(View.GONE);
                    viewH.statusSwitch.setVisibility(View.VISIBLE);
                    viewH.nameText.setTextSize(16);
                    viewH.nameText.setTextColor(Color.parseColor("#000000"));
                    viewH.stdText.setVisibility(View.GONE);
                }
                // Builds the holder line from funcSeatMap: a student with positions shows as
                // positions(seat號 name), others as seat號 name, joined by 、. Example: seat 5
                // holding A and B gives A,B(5號 name).
                if (funcSeatMap.containsKey(funcId)) {
                    String stdPosName = "";
                    List<String> posList = new ArrayList<>();
                    List<String> nameList = new ArrayList<>();
                    for (String seatNo : funcSeatMap.get(funcId).keySet()) {
                        JSONObject stdAuth = funcSeatMap.get(funcId).get(seatNo);
                        String seat = stdAuth.optString("seatno");
                        String stdId = stdAuth.optString("stdid");
                        String posName = "";
                        // Position names come from seatPositionsMap, which only the positions
                        // tab's class-mode load fills; while it is empty every holder shows
                        // without positions.
                        if (seatPositionsMap.containsKey(seat)) {
                            for (JSONObject pos : seatPositionsMap.get(seat)) {
                                if (posName.length() > 0) {
                                    posName += ",";
                                }
                                posName += pos.optString("position");
                            }
                        }
                        StudentInfo student = StudentStore.getInstance(StdExecutiveSettingActivity.this).findByIdText(stdId);
                        if (stdPosName.length() > 0) {
                            stdPosName += "、";
                        }
                        if (student != null) {
                            if (StringUtil.isBlank(posName)) {
                                stdPosName += String.format("%s號 %s", seat, student.getName());
                                nameList.add(String.format("%s號 %s", seat, student.getName()));
                            } else {
                                stdPosName += String.format("%s(%s號 %s)", posName, seat, student.getName());
                                posList.add(String.format("(%s號 %s)", seat, student.getName()));
                                nameList.add(String.format("(%s號 %s)", seat, student.getName()));
                            }
                        }
                    }
                    // Name parts are greyed and the bracketed parts of position holders also
                    // shrunk to 0.9; each span goes on the first occurrence of its text in the
                    // line.
                    SpannableString sp = new SpannableString(stdPosName);
                    for (String stdName : nameList) {
                        sp.setSpan(new ForegroundColorSpan(Color.parseColor("#6e6e6e")),
                                stdPosName.indexOf(stdName),
                                stdPosName.indexOf(stdName) + stdName.length(),
                                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                    for (String posText : posList) {
                        sp.setSpan(new RelativeSizeSpan(0.9f),
                                stdPosName.indexOf(posText),
                                stdPosName.indexOf(posText) + posText.length(),
                                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                    viewH.stdText.setTextColor(Color.parseColor("#000000"));
                    viewH.stdText.setText(sp);
                } else {
                    viewH.stdText.setText("尚未指派");
                    viewH.stdText.setTextColor(Color.parseColor("#898989"));
                }
                viewH.nameText.setText(funcName);
                // The recycled holder's listener belongs to an earlier row, so it is removed before
                // the status is bound and set again below; binding then sends no update.
                viewH.statusSwitch.setOnCheckedChangeListener(null);
                // Status 1 shows as on; any other value shows as off.
                viewH.statusSwitch.setChecked(("1".equals(funcAuth)) ? true : false);
                viewH.editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showFuncPermissionDialog(item);
                    }
                });
                final String finalFuncId = funcId;
                viewH.statusSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // On sends status 1 and off sends 2; the reply only closes the loading
                        // dialog, and class mode drops status 2 functions on its next load.
                        updateExeAuthStatus(finalFuncId, isChecked ? "1" : "2");
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        class AuthViewHolder extends RecyclerView.ViewHolder {
            AlleTextView nameText;
            Switch statusSwitch;
            AlleTextView stdText;
            ImageView editButton;

            AuthViewHolder(View itemView) {
                super(itemView);
                nameText = (AlleTextView) itemView.findViewById(R.id.tv_auth_name);
                statusSwitch = (Switch) itemView.findViewById(R.id.auth_status);
                stdText = (AlleTextView) itemView.findViewById(R.id.tv_auth_std);
                editButton = (ImageView) itemView.findViewById(R.id.btn_edit);
            }
        }
    }

    /**
     * Grid adapter shared by both selection dialogs; it reads and toggles selectedNos and records
     * each clicked student in stdInfoMap.
     */
    public class StdChoiceAdapter extends BaseAdapter {
        private List<JSONObject> items;
        private final LayoutInflater inflater;

        public StdChoiceAdapter(Context context, List items) {
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        public void setItems(List<JSONObject> items) {
            this.items = items;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int index) {
            return items.get(index);
        }

        @Override
        public long getItemId(int index) {
            // Item ids are not used, so every item returns 0.
            return 0;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            StdChoiceViewHolder viewH;
            if (convertView == null) {
                viewH = new StdChoiceViewHolder();
                convertView = inflater.inflate(R.layout.item_type6, parent, false);
                viewH.layout = (LinearLayout) convertView.findViewById(R.id.layout);
                viewH.checkIcon = (ImageView) convertView.findViewById(R.id.img);
                viewH.labelText = (AlleTextView) convertView.findViewById(com.youth.banner.R.id.text);
                convertView.setTag(viewH);
            } else {
                viewH = (StdChoiceViewHolder) convertView.getTag();
            }
            final JSONObject item = (JSONObject) getItem(index);
            // Selected seats get the blue pressed background, white text and a check mark; others
            // get the grey outline and black text.
            if (selectedNos.contains(item.optString("no"))) {
                viewH.layout.setBackgroundResource(R.drawable.pub_btn_blue_press40);
                viewH.labelText.setTextColor(Color.parseColor("#ffffff"));
                viewH.checkIcon.setVisibility(View.VISIBLE);
            } else {
                viewH.layout.setBackgroundResource(R.drawable.pub_btn_grey_stroke10);
                viewH.labelText.setTextColor(Color.parseColor("#000000"));
                viewH.checkIcon.setVisibility(View.GONE);
            }
            String posInfo = "";
            // Only the copies in displayList carry posInfo, and labels show only while tab 1 is
            // current, that is in the permission dialog.
            if (item.has("posInfo") && currentTab == 1) {
                posInfo += item.optString("posInfo");
            }
            viewH.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The record is stored before toggling, so a save can read its id whichever
                    // way it was toggled.
                    stdInfoMap.put(item.optString("no"), item);
                    if (selectedNos.contains(item.optString("no"))) {
                        selectedNos.remove(item.optString("no"));
                    } else {
                        selectedNos.add(item.optString("no"));
                    }
                    notifyDataSetChanged();
                }
            });

            // Label is seat, name and posInfo, for example 5 name(A,B).
            String stdInfo = String.format("%s %s%s", item.optString("no"), item.optString("name"), posInfo);
            SpannableString sp = new SpannableString(stdInfo);
            // The posInfo part is shrunk to 0.9; for unselected students each stored piece found
            // in it is coloured, non-lib pieces blue and lib 1 pieces green, while selected ones
            // keep plain white text.
            if (!StringUtil.isBlank(posInfo)) {
                sp.setSpan(new RelativeSizeSpan(0.9f),
                        stdInfo.indexOf(posInfo),
                        stdInfo.indexOf(posInfo) + posInfo.length(),
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                if (!selectedNos.contains(item.optString("no"))) {
                    for (String posName : nonLibPositions) {
                        if (posInfo.contains(posName)) {
                            sp.setSpan(new ForegroundColorSpan(Color.parseColor("#3588d1")),
                                    stdInfo.indexOf(posName),
                                    stdInfo.indexOf(posName) + posName.length(),
                                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        }
                    }
                    for (String posName : libPositions) {
                        if (posInfo.contains(posName)) {
                            sp.setSpan(new ForegroundColorSpan(Color.parseColor("#2d690d")),
                                    stdInfo.indexOf(posName),
                                    stdInfo.indexOf(posName) + posName.length(),
                                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        }
                    }
                }
            }
            viewH.labelText.setText(sp);
            return convertView;
        }

        public final class StdChoiceViewHolder {
            LinearLayout layout;
            AlleTextView labelText;
            ImageView checkIcon;
        }
    }

    /**
     * Removes assignments by record ids joined with commas; the deletePosList reply clears the
     * flag and, if no insert is pending, closes the dialog and reloads assignments.
     */
    public void deletePositions(String pos_id) {
        isDeletePending = true;
        loadingDialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("pos_id_multiple", pos_id);
            new StdBasicApi(this).deletePosList(loginSession.getTargetUrlBase(), para, loginSession.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes students from one function in this class; its reply, like the insert's, closes the
     * dialog and reloads the function list once neither is pending.
     */
    public void deleteStdAuth(String funcId, JSONArray delData) {
        isDeletePending = true;
        loadingDialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("method", "deleteStdExeAuth");
            para.put("func_id", funcId);
            para.put("clsno", classId);
            para.put("datalist", delData);
            new StdBasicApi(this).deleteStdExeAuth(loginSession.getTargetUrlBase(), para, loginSession.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the function list, limited to the class in class mode; the reply rebuilds
     * funcSeatMap and the adapter.
     */
    public void loadAuthList() {
        loadingDialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("method", "getExeAuthList");
            if (isClassMode) {
                para.put("clsno", classId);
            }
            new StdBasicApi(this).fetchExeAuthList(loginSession.getTargetUrlBase(), para, loginSession.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the positions, for the class in class mode; that reply then loads the class
     * assignments.
     */
    public void loadExecutiveList() {
        loadingDialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("method", "getExecutiveList");
            if (isClassMode) {
                para.put("clsno", classId);
            }
            new StdBasicApi(this).fetchExecutiveList(loginSession.getTargetUrlBase(), para, loginSession.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs the executive list first, because its reply looks up each position's index in
     * exeByKeyMap.
     */
    public void loadPosByCls() {
        loadingDialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("method", "getPosByCls");
            para.put("clsno", classId);
            new StdBasicApi(this).fetchPosByCls(loginSession.getTargetUrlBase(), para, loginSession.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends new assignment rows with posno, position name, seat, student id and lib; the reply
     * pairs with deletePositions through the pending flags.
     */
    public void insertStdPositions(JSONArray jsonArray) {
        isInsertPending = true;
        loadingDialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("method", "insertStdPosList");
            para.put("clsno", classId);
            para.put("data", jsonArray);
            new StdBasicApi(this).insertPosList(loginSession.getTargetUrlBase(), para, loginSession.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void insertStdAuth(String funcId, JSONArray jsonArray) {
        isInsertPending = true;
        loadingDialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("method", "insertStdExeAuth");
            para.put("func_id", funcId);
            para.put("clsno", classId);
            para.put("datalist", jsonArray);
            new StdBasicApi(this).insertStdExeAuth(loginSession.getTargetUrlBase(), para, loginSession.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The ActionListener cancel callback ends the activity.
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

    }

    public void updateExeAuthStatus(String funcId, String status) {
        loadingDialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("method", "updateExeAuth");
            para.put("func_id", funcId);
            para.put("status", status);
            new StdBasicApi(this).updateExeAuth(loginSession.getTargetUrlBase(), para, loginSession.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends the whole list as the new order, tagged with the class in class mode; the reply
     * reloads the list.
     */
    public void updateExeList(JSONArray jsonArray) {
        loadingDialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("method", "updateExeList");
            if (isClassMode) {
                para.put("clsno", classId);
            }
            para.put("data", jsonArray);
            new StdBasicApi(this).updateExecutiveList(loginSession.getTargetUrlBase(), para, loginSession.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds or updates one position; exe_no is sent only when non-empty, so an empty id means add.
     */
    public void saveExecutive(String exeId, String exeName, String lib, String plus) {
        loadingDialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("method", "updateSingleExe");
            para.put("lib", lib);
            para.put("exe_name", exeName);
            para.put("plus", plus);
            if (!"".equals(exeId)) {
                para.put("exe_no", exeId);
            }
            if (isClassMode) {
                para.put("clsno", classId);
            }
            new StdBasicApi(this).updateSingleExe(loginSession.getTargetUrlBase(), para, loginSession.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the server message after its first colon, or the whole message when it has none:
     * code:text gives text. A reply without a message uses the generic error string.
     */
    @Override
    public void onFailure(JSONObject jsonObject, String apiName) {
        try {
            loadingDialog.dismiss();
            // A failed save closes its dialog, whose selection the save has already cleared, and
            // ends the pending pair, so the next save's reply closes and reloads as usual.
            isInsertPending = false;
            isDeletePending = false;
            if (currentDialog != null && currentDialog.isShowing()) {
                currentDialog.dismiss();
            }
            String msg = getString(R.string.unkoown_error);
            if (jsonObject.has("message")) {
                msg = jsonObject.getString("message");
            }
            msg = msg.substring(msg.indexOf(":") + 1);
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(msg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // inflater must be set before any dialog opens, and initComponents must follow
        // setContentView.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_executive_list);
        SchoolApp.getInstance().registerActivity(this);
        inflater = LayoutInflater.from(this);
        initComponents();
    }

    @Override
    protected void onResume() {
        // Reloads the current tab each time the activity returns, which also does the first load,
        // since currentTab starts at 0.
        super.onResume();
        onTagSelected(currentTab);
    }

    /**
     * Single entry for every reply, dispatched on apiName. Loads refill lists and maps, single
     * position saves reload the list, and the insert and delete replies of a selection save close
     * the dialog only when the other is no longer pending.
     */
    @Override
    public void onSuccess(JSONArray jsonArray, String apiName, JSONObject extraParams) throws JSONException {
        AppLog.log(logTag, "ApiName = " + apiName + " para = " + jsonArray + " extra = " + extraParams);
        switch (apiName) {
            // Each position gets its place in the reply as index and is keyed by exe_no plus lib
            // in exeByKeyMap, so exe_no 03 with lib 2 gives 032. An empty reply only resets
            // executiveList.
            case "getExecutiveList":
                loadingDialog.dismiss();
                executiveList = new ArrayList<>();
                if (jsonArray.length() > 0) {
                    noDataView.setVisibility(View.GONE);
                    executiveList = new ArrayList<>();
                    int index = 0;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject executive = jsonArray.optJSONObject(i);
                        executive.put("index", index);
                        executiveList.add(executive);
                        exeByKeyMap.put(executive.optString("exe_no") + executive.optString("lib"), executive);
                        index++;
                    }
                    executiveAdapter.setItems(executiveList);
                    // Class mode chains to loadPosByCls, which needs the indexes just stored.
                    if (isClassMode) {
                        loadPosByCls();
                    } else {
                        executiveAdapter.setItems(executiveList);
                    }
                }
                break;
            case "getPosByCls":
                loadingDialog.dismiss();
                // Both maps are replaced rather than cleared, so holders removed on the server
                // disappear.
                posSeatMap = new HashMap<>();
                seatPositionsMap = new HashMap<>();
                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject stdPosition = jsonArray.optJSONObject(i);
                        String exeId = stdPosition.optString("posno");
                        String isLib = stdPosition.optString("lib");
                        String seatno = stdPosition.optString("seatno");
                        // Records lacking posno, lib or seat number are skipped.
                        if (StringUtil.isBlank(exeId) || StringUtil.isBlank(isLib) || StringUtil.isBlank(seatno)) {
                            continue;
                        }
                        // posSeatMap groups by exe_no plus lib and then by seat; a second record
                        // for the same seat in one position replaces the first.
                        if (posSeatMap.containsKey(exeId + isLib)) {
                            Map<String, JSONObject> stdMap = posSeatMap.get(exeId + isLib);
                            stdMap.put(stdPosition.optString("seatno"), stdPosition);
                            posSeatMap.put(exeId + isLib, stdMap);
                        } else {
                            Map<String, JSONObject> stdMap = new HashMap<>();
                            stdMap.put(stdPosition.optString("seatno"), stdPosition);
                            posSeatMap.put(exeId + isLib, stdMap);
                        }
                        try {
                            if (seatPositionsMap.containsKey(seatno)) {
                                // Each record is tagged with its position's index. When no
                                // position matches the key, the lookup throws
                                // NullPointerException, the record is logged and left out of
                                // seatPositionsMap, though it stays in posSeatMap.
                                if (!stdPosition.has("index")) {
                                    stdPosition.put("index", exeByKeyMap.get(exeId + isLib).optInt("index"));
                                }
                                List<JSONObject> posList = seatPositionsMap.get(seatno);
                                posList.add(stdPosition);
                                seatPositionsMap.put(seatno, posList);
                            } else {
                                if (!stdPosition.has("index")) {
                                    stdPosition.put("index", exeByKeyMap.get(exeId + isLib).optInt("index"));
                                }
                                List<JSONObject> posList = new ArrayList<>();
                                posList.add(stdPosition);
                                seatPositionsMap.put(seatno, posList);
                            }
                        } catch (NullPointerException e) {
                            AppLog.log(logTag, "exeMap.get(" + exeId + isLib + ") is null");
                            AppLog.log(logTag, "posno = " + exeId);
                            AppLog.log(logTag, "lib = " + isLib);
                        }
                    }
                    // The display list is built only after every record has been grouped.
                    buildDisplayList();
                } else {
                    // With no assignments, the permission grid shows classData itself, without
                    // labels.
                    displayList = classData;
                }
                // Redraws the rows so holder lines read the new posSeatMap.
                executiveAdapter.setItems(executiveList);
                break;
            case "getExeAuthList":
                loadingDialog.dismiss();
                List<JSONObject> newAuthList = new ArrayList<>();
                funcSeatMap = new HashMap<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject auth = jsonArray.optJSONObject(i);
                    // Class mode hides functions that are switched off, status 2, entirely.
                    if (isClassMode && "2".equals(auth.optString("status"))) {
                        continue;
                    }
                    // Functions without std_list get no entry in funcSeatMap and show as
                    // unassigned.
                    if (auth.has("std_list")) {
                        indexStdAuth(auth.optJSONArray("std_list"));
                    }
                    newAuthList.add(auth);
                }
                authAdapter.setItems(newAuthList);
                break;
            // Both saves reload the list from the server rather than patching it locally.
            case "updateSingleExe":
            case "updateExecutiveList":
                loadingDialog.dismiss();
                loadExecutiveList();
                break;
            // Each insert or delete reply clears its own flag; the one that finds the other flag
            // clear closes the dialog, reloads and confirms. While the other is pending, the
            // loading dialog stays up.
            case "deleteStdExeAuth":
                isDeletePending = false;
                if (!isInsertPending) {
                    if (currentDialog != null && currentDialog.isShowing()) {
                        currentDialog.dismiss();
                        loadAuthList();
                        Toast.makeText(this, "儲存成功", Toast.LENGTH_LONG).show();
                        loadingDialog.dismiss();
                    }

                }
                break;
            case "insertStdExeAuth":
                isInsertPending = false;
                if (!isDeletePending) {
                    if (currentDialog != null && currentDialog.isShowing()) {
                        currentDialog.dismiss();
                        loadAuthList();
                        Toast.makeText(this, "儲存成功", Toast.LENGTH_LONG).show();
                        loadingDialog.dismiss();
                    }
                }
                break;
            // The switch already shows the new state, so nothing is reloaded.
            case "updateExeAuth":
                loadingDialog.dismiss();
                break;
            // The same pairing as the function saves, but for assignments, reloading them through
            // loadPosByCls.
            case "deletePosList":
                isDeletePending = false;
                if (!isInsertPending) {
                    if (currentDialog != null && currentDialog.isShowing()) {
                        currentDialog.dismiss();
                        loadPosByCls();
                        Toast.makeText(this, "儲存成功", Toast.LENGTH_LONG).show();
                        loadingDialog.dismiss();
                    }
                }
                break;
            case "insertPosList":
                isInsertPending = false;
                if (!isDeletePending) {
                    if (currentDialog != null && currentDialog.isShowing()) {
                        currentDialog.dismiss();
                        loadPosByCls();
                        Toast.makeText(this, "儲存成功", Toast.LENGTH_LONG).show();
                        loadingDialog.dismiss();
                    }
                }
                break;
        }
    }
}
