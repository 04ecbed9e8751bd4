/*
 * Shows one kindergarten class's home-book reminders for a chosen date and lets a teacher edit,
 * save or clear them for one pupil or for the whole class. On start it reads the book profile and
 * intent extras, builds the top bar and date bar, and asks HomeBookApi for that day's reminders.
 * onSuccess routes each reply by API name, and every save or delete ends by reloading the list.
 * The reply's form template and per-pupil contents feed two inner adapters: KidsListAdapter draws
 * one card per pupil from kidItems, and AlertListAdapter edits alertItems, the option list in the
 * edit dialog. Both adapters read the activity's fields directly, so a list must be replaced
 * before its adapter is notified.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;

import app.api.EduPointService;
import app.api.HomeBookApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.DateBarFragment;
import app.core.KeyInputListener;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.CourseCache;
import app.data.StudentStore;
import app.model.AccountData;
import app.model.BaseClassInfo;
import app.model.StudentInfo;
import app.util.DateTools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader;

/**
 * The activity is its own ApiCallback, so every HomeBookApi and EduPointService request it starts
 * reports back to onSuccess or onFailure. ActionListener and KeyInputListener supply onCancel,
 * onConfirm, onReset2 and onKeyInput, and the date bar fragment is given this activity when it is
 * built.
 */
public class HMBookKindergartenListActivity extends NetworkStatusActivity implements ApiCallback,
        ActionListener,
        KeyInputListener {
    // Parent Object
    private AlleTextView classNameText;
    /**
     * Shown only when a reminders reply yields no pupils, and hidden otherwise.
     */
    private AlleTextView noDataText;
    private AlleTextView saveAllButton;
    private AlleTextView cleanAllButton;
    private RecyclerView listRecycler;
    private LayoutInflater inflater;
    private ProgressDialog progressDialog;
    /**
     * Book profile taken from SchoolApp. Its hm_name titles the top bar and both dialogs, its
     * libno goes into every reminder request, and its hm_type picks the status update sent after a
     * save.
     */
    private JSONObject bookInfo;
    /**
     * Class number from the intent. It must have at least three characters, because the first
     * character and the next two are cut out as separate keys to list the class's pupils.
     */
    private String classNo;
    /**
     * Supplies the school number that each pupil card passes to the photo loader.
     */
    private AccountData accountData;
    // Parent Data
    private ArrayList<JSONObject> kidItems = new ArrayList<>();
    /**
     * This default is overwritten by the nowDate extra in loadIntentExtras before the date bar is
     * built. onKeyInput changes it later, and every request sends it as the date.
     */
    private String dateText = DateTools.currentTimestamp(8);
    /**
     * Simple class name used as the log tag: everything after the last dot of the full name, so a
     * name ending in .hmbook.HMBookKindergartenListActivity becomes
     * HMBookKindergartenListActivity.
     */
    private final String className = this.getClass().getName().substring(
            this.getClass().getName().lastIndexOf(".") + 1);

    // Adapter Object
    private KidsListAdapter kidsAdapter;

    // PopupDialog Object
    private AlertListAdapter alertAdapter;
    // PopupDialog Data
    private JSONArray templateJson;
    /**
     * Independent copies of the option objects shown in the open edit dialog. AlertListAdapter
     * edits them in place, and saveReminders sends them as the content array.
     */
    private ArrayList<JSONObject> alertItems = new ArrayList<JSONObject>();
    /**
     * Pupils the next save applies to: only the tapped pupil for a card dialog, or every listed
     * pupil for the whole-class dialog.
     */
    private ArrayList<JSONObject> selectedStudents = new ArrayList<JSONObject>();
    /**
     * One calendar is shared by all date options. A picker opened for an item with no date
     * therefore starts on the last date picked or parsed in this activity, or on today before any.
     */
    private final Calendar calendar = Calendar.getInstance();
    /**
     * Eight-digit dates: four for the year, then two each for month and day. It is used both to
     * parse stored option dates and to check picked ones.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    private DatePickerDialog datePickerDialog;

    /**
     * Must run before setupTopBar and setupDateBar, which read bookInfo and dateText. classNo is
     * also needed by every later class lookup and request.
     */
    private void loadIntentExtras() {
        this.bookInfo = SchoolApp.getInstance().getUserProfile();
        this.dateText = getIntent().getStringExtra("nowDate");
        this.classNo = getIntent().getStringExtra("classid");
    }

    /**
     * The order matters. The adapters exist before bindViews attaches kidsAdapter, the extras are
     * read before the bars that show them, and views are bound before showClassName and the reply
     * handler touch them. Loading comes last.
     */
    private void initData() {
        this.accountData = AccountRepository.getInstance(this).getAccount();
        this.inflater = LayoutInflater.from(this);
        this.kidsAdapter = new KidsListAdapter(this);
        this.alertAdapter = new AlertListAdapter(this);
        // The progress dialog is shown here and stays up until the first reminders reply or a
        // failure dismisses it.
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage("資料處理中");
        this.progressDialog.show();
        loadIntentExtras();
        setupTopBar(this.bookInfo.optString("hm_name"));
        setupDateBar();
        bindViews();
        setupButtons();
        showClassName();
        // Sent last because the request needs dateText, classNo and libno, and its reply needs the
        // bound views and adapter.
        loadReminders();
    }

    /**
     * Looks the class up in CourseCache by its number. If nothing is cached, the label keeps
     * whatever text the layout gives it.
     */
    private void showClassName() {
        BaseClassInfo classInfo = CourseCache.getInstance(this).findByName(this.classNo);
        if (classInfo != null) {
            this.classNameText.setText(classInfo.getClassName());
        }
    }

    /**
     * Rebuilds kidItems from the class roster and the reply. Every pupil in the roster gets a card
     * whether or not they have a reminder, and each saved reminder's options are flattened into
     * content_str, one text line per shown option.
     */
    private void handleKidsReminderResponse(JSONArray data, JSONObject responseJson) throws JSONException {
        this.progressDialog.dismiss();
        // The form template is kept for pupils with no saved content and for the whole-class
        // dialog.
        this.templateJson = responseJson.optJSONArray("form_json");
        this.kidItems = new ArrayList<>();
        // Splits the class number into the two roster keys, so a class number of 105 gives 1 and
        // 05. A class number shorter than three characters throws here.
        List<StudentInfo> students = StudentStore.getInstance(this).listByNames(
                this.classNo.substring(0, 1),
                this.classNo.substring(1, 3)
        );
        // The reply's first element maps pupil id strings to that pupil's saved reminder. When
        // data is empty, an empty object is used instead, so every has() check below is false and
        // every pupil gets a bare item.
        JSONObject reminderLookup = data.length() > 0 ? data.getJSONObject(0) : new JSONObject();
        for (int i = 0; i < students.size(); i++) {
            StudentInfo student = students.get(i);
            // Keys are ids written as strings, so a pupil with id 42 is found under "42".
            if (reminderLookup.has(String.valueOf(student.getStdId()))) {
                JSONObject studentReminder = reminderLookup.getJSONObject(String.valueOf(student.getStdId()));
                JSONArray contents = studentReminder.optJSONArray("content");

                if (contents != null) {
                    // Starts empty and gains one line per shown option, so a reminder whose
                    // options are all skipped ends with an empty content_str.
                    String allContentStr = "";
                    for (int j = 0; j < contents.length(); j++) {
                        JSONObject itemObject = contents.getJSONObject(j);
                        String type = itemObject.optString("option_type");
                        boolean checked = itemObject.optBoolean("checked");
                        String currentLine = "";

                        switch (type) {
                            case "date":
                                // An unchecked date option adds no line. The continue jumps to the
                                // next option rather than just leaving the switch.
                                if (!checked) {
                                    continue;
                                }
                                String info = itemObject.optString("option_name");
                                String date = itemObject.optString("date");
                                // The stored date is turned into display form by DateTools and
                                // then placed in the sentence after the option name.
                                date = DateTools.formatWithPattern(date, false, "7");
                                currentLine = String.format("帶回%s，請於%s前繳回", info, date);
                                break;

                            case "money":
                                // As with dates, an unchecked money option is skipped entirely.
                                if (!checked) {
                                    continue;
                                }
                                String optionName = itemObject.optString("option_name");
                                int money = itemObject.optInt("money");
                                // The line shows the option name followed by the stored amount as
                                // a whole number; a missing amount reads as 0 through optInt.
                                currentLine = String.format("%s，找回%d元", optionName, money);
                                break;

                            case "checkbox":
                                // Only checked sub-options are named, joined by 、. For example,
                                // with A, B and C where only A and C are checked, the result is
                                // A、C. With none checked, the continue below drops the whole item.
                                JSONArray options = itemObject.optJSONArray("options");
                                String opStringArr = "";
                                if (options != null) {
                                    for (int k = 0; k < options.length(); k++) {
                                        JSONObject optionObject = options.getJSONObject(k);
                                        boolean opChecked = optionObject.optBoolean("checked");
                                        if (opChecked) {
                                            String optionStr = optionObject.optString("name");

                                            if (opStringArr.isEmpty()) {
                                                opStringArr = optionStr;
                                            } else {
                                                opStringArr = String.format("%s、%s", opStringArr, optionStr);
                                            }
                                        }
                                    }
                                }

                                String opName = itemObject.optString("option_name");
                                if (!opStringArr.isEmpty()) {
                                    currentLine = String.format("%s：%s", opName, opStringArr);
                                } else {
                                    continue;
                                }
                                break;
                        }

                        // The first line stands alone and later ones follow a newline, so the text
                        // never starts with a blank line.
                        if (allContentStr.isEmpty()) {
                            allContentStr = currentLine;
                        } else {
                            allContentStr = String.format("%s\n%s", allContentStr, currentLine);
                        }
                    }
                    // content_str is set only when a content array exists. The card treats an
                    // empty or missing content_str as no reminder.
                    studentReminder.put("content_str", allContentStr);
                }
                // The server's reminder object itself goes into kidItems. Its id and content
                // therefore stay available to the card's clear button and to the edit dialog.
                studentReminder.put("stdid", student.getStdId());
                studentReminder.put("stdname", student.getName());
                studentReminder.put("stdno", student.getStdNo());
                this.kidItems.add(studentReminder);
            } else {
                // A pupil with no saved reminder gets a bare item with no id or content. Their
                // card shows the placeholder, and their dialog falls back to templateJson.
                JSONObject kidItem = new JSONObject();
                kidItem.put("stdid", student.getStdId());
                kidItem.put("stdname", student.getName());
                kidItem.put("stdno", student.getStdNo());
                this.kidItems.add(kidItem);
            }
        }
        if (this.kidItems.size() > 0) {
            noDataText.setVisibility(View.GONE);
        } else {
            noDataText.setVisibility(View.VISIBLE);
        }
        // A full refresh is needed because the whole list was replaced, not edited item by item.
        this.kidsAdapter.notifyDataSetChanged();
    }

    /**
     * Adds the date bar on first build and replaces it otherwise, so the container always ends up
     * with one fragment carrying the current dateText and this activity as listener.
     */
    private void setupDateBar() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeldatebarLayout) == null) {
            fragmentTransaction.add(R.id.modeldatebarLayout, new DateBarFragment(
                    this,
                    this.dateText
            ));
            fragmentTransaction.commit();
        } else {
            Fragment fg = new DateBarFragment(
                    this,
                    this.dateText
            );

            fragmentTransaction.replace(R.id.modeldatebarLayout, fg);
            fragmentTransaction.commit();
        }
    }

    private void bindViews() {
        this.classNameText = (AlleTextView) findViewById(R.id.clsText);
        this.noDataText = (AlleTextView) findViewById(R.id.nodata);
        this.saveAllButton = (AlleTextView) findViewById(R.id.saveAllBtn);
        this.cleanAllButton = (AlleTextView) findViewById(R.id.cleanAllBtn);

        this.listRecycler = findViewById(R.id.listRecycle);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        this.listRecycler.setLayoutManager(layoutManager);
        // The adapter is attached once. Later replies only swap kidItems and notify it.
        this.listRecycler.setAdapter(this.kidsAdapter);
    }

    private void setupButtons() {
        this.saveAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAllClassDialog();
            }
        });

        this.cleanAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores a tap that SchoolApp reports as too quick after the last one, so one
                // gesture cannot open two confirmations.
                if (SchoolApp.getInstance().isRapidClick()) {
                    return;
                }

                String bookName = bookInfo.optString("hm_name");
                String msg = String.format("確認要清除全班的%s？", bookName);
                new AlertDialog.Builder(HMBookKindergartenListActivity.this)
                        .setTitle(R.string.notice)
                        .setMessage(msg)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Joins the id of every listed pupil with commas; ids 5, 8 and 9
                                // give "5,8,9". optInt yields 0 for an item that has no id.
                                String ids = "";
                                for (int i = 0; i < kidItems.size(); i++) {
                                    JSONObject kidItem = kidItems.get(i);
                                    if (ids.isEmpty()) {
                                        ids = String.valueOf(kidItem.optInt("id"));
                                    } else {
                                        ids = String.format("%s,%d", ids, kidItem.optInt("id"));
                                    }
                                }

                                // deleteReminder shows the progress dialog. The list reloads once
                                // the deleteHmrply reply arrives.
                                deleteReminder(ids);
                            }
                        }).setNeutralButton(R.string.cancel, null).show();
            }
        });
    }

    /**
     * Same add-or-replace pattern as the date bar, so a rebuilt activity does not stack two
     * toolbars in the container.
     */
    private void setupTopBar(String title) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTransaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            fragmentTransaction.commit();
        } else {
            Fragment fg = ToolbarFragment.newInstance(title, 4);
            fragmentTransaction.replace(R.id.modeltopLayout, fg);
            fragmentTransaction.commit();
        }
    }

    /**
     * Opens the edit dialog for one pupil. It fills alertItems from that pupil's saved content, or
     * from the template if they have none, and only a save sends anything to the server.
     */
    private void showStudentDialog(JSONObject stdItem) {
        if (SchoolApp.getInstance().isRapidClick()) {
            return;
        }
        // Resets the save target to this one pupil, so saving changes no one else.
        selectedStudents = new ArrayList<>();
        JSONObject selectedItem = new JSONObject();
        try {
            selectedItem.put("stdid", stdItem.opt("stdid"));
            selectedItem.put("stdname", stdItem.opt("stdname"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        selectedStudents.add(selectedItem);
        View alertView = LayoutInflater.from(this).inflate(R.layout.dialog_hmbook_kindergarten, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(alertView);

        AlleTextView titleText = alertView.findViewById(R.id.titleText);
        ConstraintLayout cancelBtn = alertView.findViewById(R.id.cancelBtn);
        ConstraintLayout saveBtn = alertView.findViewById(R.id.saveBtn);
        RecyclerView recyclerView = alertView.findViewById(R.id.recyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(this.alertAdapter);

        // Saved content takes priority, and the class template is used only when the pupil has
        // none.
        JSONArray jsonArray = null;
        String title = String.format("%s%s", stdItem.optString("stdname"), this.bookInfo.optString("hm_name"));
        jsonArray = stdItem.optJSONArray("content");
        if (jsonArray == null) {
            jsonArray = templateJson;
        }
        // With neither a saved content array nor a loaded template, this returns before any dialog
        // is built, so the tap has no visible effect.
        if (jsonArray == null) {
            return;
        }

        this.alertItems = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObj = null;
            try {
                jsonObj = jsonArray.getJSONObject(i);
                // Each option is copied through its JSON text. Dialog edits therefore never change
                // kidItems or templateJson, and cancelling simply discards the copies.
                JSONObject tmpObj = new JSONObject(jsonObj.toString());
                this.alertItems.add(tmpObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        this.alertAdapter.notifyDataSetChanged();

        titleText.setText(title);
        AlertDialog alertDialog = builder.create();
        // Clears the default dialog window background so only the inflated layout is drawn.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Not cancelable, so back presses and outside taps are ignored and only the two buttons
        // close it.
        alertDialog.setCancelable(false);
        alertDialog.show();
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        // Sends the save and closes at once. The card list updates only after the insertHmrply
        // reply triggers a reload.
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveReminders();
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Builds the whole-class dialog. It always starts from the blank template, never from any
     * pupil's saved content, and a save applies the result to every listed pupil.
     */
    private void showAllClassDialog() {
        if (SchoolApp.getInstance().isRapidClick()) {
            return;
        }

        // Uses the same class-number split as the reply handler, so it lists the same pupils as
        // the cards.
        List<StudentInfo> students = StudentStore.getInstance(this).listByNames(
                this.classNo.substring(0, 1),
                this.classNo.substring(1, 3)
        );

        JSONArray jsonArray = null;
        selectedStudents = new ArrayList<>();
        for (int i = 0; i < students.size(); i++) {
            StudentInfo student = students.get(i);
            JSONObject jsonObj = new JSONObject();

            try {
                jsonObj.put("stdid", student.getStdId());
                jsonObj.put("stdname", student.getName());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            selectedStudents.add(jsonObj);
        }

        View alertView = LayoutInflater.from(this).inflate(R.layout.dialog_hmbook_kindergarten, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(alertView);

        AlleTextView titleText = alertView.findViewById(R.id.titleText);
        ConstraintLayout cancelBtn = alertView.findViewById(R.id.cancelBtn);
        ConstraintLayout saveBtn = alertView.findViewById(R.id.saveBtn);
        RecyclerView recyclerView = alertView.findViewById(R.id.recyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(this.alertAdapter);

        // Before the first reminders reply, the template is still null and this returns without
        // showing anything. selectedStudents has already been replaced by then.
        jsonArray = templateJson;
        if (jsonArray == null) {
            return;
        }
        String title = String.format("全班%s", this.bookInfo.optString("hm_name"));

        this.alertItems = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObj = null;
            try {
                jsonObj = jsonArray.getJSONObject(i);
                JSONObject tmpObj = new JSONObject(jsonObj.toString());
                this.alertItems.add(tmpObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        this.alertAdapter.notifyDataSetChanged();

        titleText.setText(title);
        AlertDialog alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setCancelable(false);
        alertDialog.show();
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveReminders();
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Closes the screen. The back key also comes here through onKeyDown.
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

    /**
     * Handles a failed request by reporting it in an alert dialog.
     */
    @Override
    public void onFailure(JSONObject errorResponse, String apiName) {
        try {
            this.progressDialog.dismiss();
            String msg = "";
            // Every failure, whatever the apiName, dismisses the progress dialog and shows the
            // server message.
            if (errorResponse.has("message")) {
                msg = errorResponse.getString("message");
            } else {
                msg = getString(R.string.unkoown_error);
            }
            // Keeps only the text after the first colon, so "code:text" becomes "text". Without a
            // colon, indexOf gives -1 and the whole message stays.
            msg = msg.substring(msg.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(msg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            // Any exception while building the alert is only logged, so a failure report never
            // crashes the screen.
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        // The layout must be set before initData, because initData looks up views and fragment
        // containers in it.
        this.setContentView(R.layout.models_hmbook_kindergarten_list);
        initData();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Only the first back-key event, with a repeat count of 0, is taken and consumed. Repeats
        // from a held key go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getRepeatCount() == 0)) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onKeyInput(String key) {
        // Stores the new date and reloads. No progress dialog is shown for this load, and the
        // reply or failure only dismisses it.
        this.dateText = key;
        loadReminders();
    }

    @Override
    public void onSuccess(JSONArray data, String apiName, JSONObject responseJson) throws JSONException {
        AppLog.log(this.className, "ApiName = " + apiName + " para = " + data);
        // Any other apiName, including the reply to saveHmTypeStatus if it comes here, falls
        // through and does nothing.
        switch (apiName) {
            case "getHmrply":
                handleKidsReminderResponse(data, responseJson);
                break;
            case "insertHmrply":
                // The status update and the reload are both sent without waiting for each other,
                // so their replies may arrive in either order.
                this.saveHmTypeStatus();
                this.loadReminders();
                break;
            case "deleteHmrply":
                this.loadReminders();
                break;
        }
    }

    /**
     * Deletes the reminders whose ids are listed in the comma-separated string. The progress
     * dialog stays up until the deleteHmrply reply or a failure dismisses it.
     */
    protected void deleteReminder(String ids) {
        progressDialog.show();
        JSONObject param = new JSONObject();
        try {
            param.put("ids", ids);
            HomeBookApi homeBookApi = new HomeBookApi(this);
            homeBookApi.deleteHmrply(
                    SchoolApp.getInstance().getTargetUrlBase(),
                    param,
                    SchoolApp.getInstance().getAccessToken()
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests one day's reminders for the class and book. The reply arrives in onSuccess as
     * getHmrply, which rebuilds the cards.
     */
    protected void loadReminders() {
        JSONObject param = new JSONObject();
        try {
            param.put("method", "getKidsReminderList");
            param.put("date", this.dateText);
            param.put("clsno", this.classNo);
            param.put("libno", this.bookInfo.optString("libno"));
            HomeBookApi homeBookApi = new HomeBookApi(this);
            homeBookApi.getHmrply(
                    SchoolApp.getInstance().getTargetUrlBase(),
                    param,
                    SchoolApp.getInstance().getAccessToken()
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the dialog's options for every pupil in selectedStudents in one upsert request,
     * sending the current date, class and book with them.
     */
    protected void saveReminders() {
        progressDialog.show();
        JSONObject param = new JSONObject();
        try {
            param.put("date", this.dateText);
            param.put("method", "upsertKidsReminder");
            param.put("clsno", this.classNo);
            param.put("libno", this.bookInfo.optString("libno"));

            JSONArray stds = new JSONArray();
            for (int i = 0; i < this.selectedStudents.size(); i++) {
                stds.put(this.selectedStudents.get(i));
            }
            param.put("stds", stds);

            JSONArray contents = new JSONArray();
            // The edited copies are sent exactly as the adapter left them, with checked flags,
            // dates, amounts and sub-option states.
            for (int i = 0; i < this.alertItems.size(); i++) {
                contents.put(this.alertItems.get(i));
            }
            param.put("content", contents);

            HomeBookApi homeBookApi = new HomeBookApi(this);
            homeBookApi.insertHmrply(
                    SchoolApp.getInstance().getTargetUrlBase(),
                    param,
                    SchoolApp.getInstance().getAccessToken()
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * After a successful save, records to EduPointService which kind of book was updated for this
     * date and class.
     */
    protected void saveHmTypeStatus() {
        try {
            JSONObject param = new JSONObject();
            param.put("op_code", "clm2_teause");
            JSONObject op_data = new JSONObject();

            String hmType = this.bookInfo.optString("hm_type");
            // hm_type bringback and learning_status each map to their own clm2_type. Any other
            // type sends op_data with no clm2_type at all.
            if ("bringback".equals(hmType)) {
                op_data.put("clm2_type", "update_bringback");
            } else if ("learning_status".equals(hmType)) {
                op_data.put("clm2_type", "update_learning");
            }

            op_data.put("date", this.dateText);
            op_data.put("clsno", this.classNo);
            param.put("op_data", op_data);

            EduPointService eduPointService = new EduPointService(this);
            eduPointService.insertRecord(
                    SchoolApp.getInstance().getTargetUrlBase(),
                    param,
                    SchoolApp.getInstance().getAccessToken()
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws one card per entry in the activity's kidItems, reading that list directly on every
     * count and bind.
     */
    class KidsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;

        public KidsListAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return kidItems.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The item is final here so the click listeners below act on this exact pupil object.
            JSONObject jsonObj = kidItems.get(position);
            KidViewHolder kidViewHolder = (KidViewHolder) holder;
            String kidName = jsonObj.optString("stdname");
            String content = jsonObj.optString("content_str");
            int stdId = jsonObj.optInt("stdid");

            kidViewHolder.nameText.setText(kidName);
            kidViewHolder.contentText.setText(content);
            // A non-empty content_str shows the summary and the clear button. Otherwise the
            // placeholder text replaces them, so pupils with no reminder offer no clear action.
            if (!content.isEmpty()) {
                kidViewHolder.dividerText.setVisibility(View.VISIBLE);
                kidViewHolder.hasDataText.setVisibility(View.GONE);
                kidViewHolder.contentText.setVisibility(View.VISIBLE);
                kidViewHolder.cleanBtn.setVisibility(View.VISIBLE);
            } else {
                kidViewHolder.dividerText.setVisibility(View.GONE);
                kidViewHolder.hasDataText.setVisibility(View.VISIBLE);
                kidViewHolder.contentText.setVisibility(View.GONE);
                kidViewHolder.cleanBtn.setVisibility(View.GONE);
            }

            // The photo is looked up by the account's school number together with the pupil's id.
            String schno = accountData.getSchno();
            PersonalPhotoLoader.showStudentPhoto(kidViewHolder.picView, schno, stdId);

            kidViewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hands over the live kidItems object. showStudentDialog copies its content
                    // before any editing.
                    showStudentDialog(jsonObj);
                }
            });

            kidViewHolder.cleanBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (SchoolApp.getInstance().isRapidClick()) {
                        return;
                    }
                    new AlertDialog.Builder(HMBookKindergartenListActivity.this)
                            .setTitle(R.string.notice)
                            .setMessage("確認清除？")
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Deletes only this pupil's reminder, using the id kept from
                                    // the server's reminder object.
                                    String id = String.valueOf(jsonObj.optInt("id"));
                                    deleteReminder(id);
                                }
                            }).setNeutralButton(R.string.cancel, null).show();
                }
            });
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = this.inflater.inflate(R.layout.models_hmbook_kindergarten_list_item, parent, false);
            return new KidsListAdapter.KidViewHolder(itemView);
        }

        class KidViewHolder extends RecyclerView.ViewHolder {
            private final AlleTextView nameText;
            private final AlleTextView hasDataText;
            private final AlleTextView contentText;
            private final AlleTextView cleanBtn;
            private final AlleTextView dividerText;
            private final ImageView picView;
            private final AlleTextView noText;
            private final CardView cardView;

            KidViewHolder(View viewItem) {
                super(viewItem);
                this.cardView = viewItem.findViewById(R.id.cardview);
                this.picView = viewItem.findViewById(R.id.picView);
                this.noText = viewItem.findViewById(R.id.noText);
                this.nameText = viewItem.findViewById(R.id.nameText);
                this.contentText = viewItem.findViewById(R.id.contentText);
                this.cleanBtn = viewItem.findViewById(R.id.cleanBtn);
                this.hasDataText = viewItem.findViewById(R.id.hasDataText);
                this.dividerText = viewItem.findViewById(R.id.dividerText);
            }
        }
    }

    /**
     * Renders each entry of alertItems in one of three ways, chosen by option_type: date, money,
     * or anything else as a group of sub-option checkboxes. Every edit is written back into the
     * entry and the row is rebound.
     */
    class AlertListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;

        public AlertListAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return alertItems.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Rows edit this object in place. alertItems holds copies, so these edits stay inside
            // the dialog until a save sends them.
            JSONObject jsonObj = alertItems.get(position);
            AlertItemViewHolder alertViewHolder = (AlertItemViewHolder) holder;
            String type = jsonObj.optString("option_type");
            String optionName = jsonObj.optString("option_name");
            boolean isDate = type.equals("date");

            if (isDate) {
                boolean checked = jsonObj.optBoolean("checked");
                String date = jsonObj.optString("date");
                String showDate = DateTools.formatWithPattern(date, false, "7");
                String title = String.format("%s，請於%s前繳回", optionName, showDate);

                alertViewHolder.checkBox.setVisibility(View.VISIBLE);
                alertViewHolder.titleText.setVisibility(View.GONE);
                alertViewHolder.flexboxLayout.setVisibility(View.GONE);
                alertViewHolder.checkBox.setChecked(checked);
                alertViewHolder.checkBox.setText(title);
                // A single tap handler both checks and unchecks. The stored checked flag, not the
                // box's own state, decides which path runs.
                alertViewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                    // Builds an eight-digit date from the picker's values. The month arrives
                    // zero-based, so 1 is added and months up to index 8 get a leading zero: index
                    // 8 becomes 09 and index 9 becomes 10. Days below 10 are padded the same way.
                    private void setDateValue(JSONObject jsonObj, boolean checked, int position, DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        String monthString = String.valueOf(monthOfYear + 1);
                        String dayString = String.valueOf(dayOfMonth);
                        monthString = monthOfYear < 9 ? "0" + monthString : monthString;
                        dayString = dayOfMonth < 10 ? "0" + dayString : dayString;

                        String dateStr = String.valueOf(year) + monthString + dayString;
                        try {
                            Date parsedDate = dateFormat.parse(dateStr);
                            // Moves the shared calendar to the picked date, so the next picker
                            // opens there.
                            calendar.setTime(parsedDate);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        try {
                            jsonObj.put("date", dateStr);
                            // checked was false when the picker opened, so this sets it to true,
                            // together with the new date.
                            jsonObj.put("checked", !checked);
                            alertAdapter.notifyItemChanged(position);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onClick(View v) {
                        // An unchecked option opens a picker seeded from its stored date, if any.
                        // A checked option is simply unchecked and keeps its date.
                        if (!checked) {
                            if (!date.isEmpty()) {
                                try {
                                    Date tmpDate = dateFormat.parse(date);
                                    calendar.setTime(tmpDate);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                            datePickerDialog = new DatePickerDialog(
                                    context,
                                    (view, year, monthOfYear, dayOfMonth) ->
                                            setDateValue(jsonObj, checked, position, view, year, monthOfYear, dayOfMonth),
                                    calendar.get(Calendar.YEAR),
                                    calendar.get(Calendar.MONTH),
                                    calendar.get(Calendar.DAY_OF_MONTH)
                            );

                            datePickerDialog.show();
                        } else {
                            try {
                                jsonObj.put("checked", !checked);
                                alertAdapter.notifyItemChanged(position);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } else if (type.equals("money")) {
                // The stored amount appears in the row text and seeds the amount dialog.
                boolean checked = jsonObj.optBoolean("checked");
                int money = jsonObj.optInt("money");
                String title = String.format("%s，找回%d元", optionName, money);

                alertViewHolder.checkBox.setVisibility(View.VISIBLE);
                alertViewHolder.titleText.setVisibility(View.GONE);
                alertViewHolder.flexboxLayout.setVisibility(View.GONE);
                alertViewHolder.checkBox.setChecked(checked);
                alertViewHolder.checkBox.setText(title);

                alertViewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Checking a money option first asks for an amount. Unchecking skips the
                        // dialog and keeps the stored amount.
                        if (!checked) {
                            View alertView = LayoutInflater.from(context).inflate(R.layout.dialog_temprature, null);
                            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                            alertDialog.setView(alertView);

                            EditText tempEdit = alertView.findViewById(R.id.tempEdit);
                            AlleTextView confirmBtn = alertView.findViewById(R.id.confirmBtn);
                            AlleTextView cancelBtn = alertView.findViewById(R.id.cancelBtn);
                            // The field starts with the current amount, so confirming without
                            // typing keeps it.
                            tempEdit.setText(String.valueOf(money));
                            confirmBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (SchoolApp.getInstance().isRapidClick()) {
                                        return;
                                    }
                                    String tmpStr = tempEdit.getText().toString();
                                    // An empty field is saved as 0; text that is not a whole
                                    // number leaves the item unchanged and unchecked.
                                    tmpStr = tmpStr.isEmpty() ? "0" : tmpStr;
                                    try {
                                        jsonObj.put("money", Integer.parseInt(tmpStr));
                                        // The flag flips only after the amount is stored. A failed
                                        // parse therefore leaves both the amount and the flag
                                        // unchanged.
                                        jsonObj.put("checked", !checked);
                                        alertAdapter.notifyItemChanged(position);
                                    } catch (JSONException | NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                    alertDialog.dismiss();
                                }
                            });

                            cancelBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    alertDialog.dismiss();
                                }
                            });

                            alertDialog.show();
                        } else {
                            // Unchecking only flips the flag; the amount stays for the next time
                            // the option is checked.
                            try {
                                jsonObj.put("checked", !checked);
                                alertAdapter.notifyItemChanged(position);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } else {
                // Any type other than date or money is drawn as a title plus one checkbox per
                // sub-option, laid out in a flexbox.
                JSONArray options = jsonObj.optJSONArray("options");
                alertViewHolder.checkBox.setVisibility(View.GONE);
                alertViewHolder.titleText.setVisibility(View.VISIBLE);
                alertViewHolder.flexboxLayout.setVisibility(View.VISIBLE);
                alertViewHolder.titleText.setText(optionName);
                // Holders are recycled, so the old boxes are removed before new ones are added.
                // Without this, rebinds would pile up duplicate checkboxes.
                alertViewHolder.flexboxLayout.removeAllViews();
                if (options != null) {
                    for (int i = 0; i < options.length(); i++) {
                        try {
                            JSONObject option = options.getJSONObject(i);
                            String title = option.optString("name");
                            boolean checked = option.optBoolean("checked");
                            CheckBox checkBox = new CheckBox(context);
                            checkBox.setChecked(checked);
                            checkBox.setText(title);
                            checkBox.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // Flips this sub-option inside the entry's own options
                                        // array. The put of options then reattaches that same
                                        // array.
                                        option.put("checked", !checked);
                                        jsonObj.put("options", options);
                                        // Replaces the entry at this position with a fresh copy of
                                        // the edited object. The rebind, and any later save, then
                                        // read the updated sub-option states.
                                        alertItems.remove(position);
                                        alertItems.add(position, new JSONObject(jsonObj.toString()));
                                        alertAdapter.notifyItemChanged(position);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            alertViewHolder.flexboxLayout.addView(checkBox);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = this.inflater.inflate(R.layout.models_hmbook_kindergarten_alert_list_item, parent, false);
            return new AlertListAdapter.AlertItemViewHolder(itemView);
        }

        class AlertItemViewHolder extends RecyclerView.ViewHolder {
            private final LinearLayout layoutView;
            private final AlleTextView titleText;
            private final CheckBox checkBox;
            private final FlexboxLayout flexboxLayout;

            AlertItemViewHolder(View viewItem) {
                super(viewItem);
                this.layoutView = viewItem.findViewById(R.id.layout);
                this.titleText = viewItem.findViewById(R.id.titleText);
                this.checkBox = viewItem.findViewById(R.id.checkBox);
                this.flexboxLayout = viewItem.findViewById(R.id.flexbox_layout);
            }
        }
    }
}
