/*
 * Shows a list of lessons in one of several list modes chosen by the "types" extra, loaded either
 * from a server request or from followed lessons kept in local storage, and lets the user filter
 * them, open them and act on them. onCreate builds the helpers and calls initialize, which reads
 * the mode, installs the toolbar and function-tab fragments, binds views and listeners, then loads
 * data. Server replies arrive through onSuccess or onFailure; onLessonsLoaded sorts the lessons
 * and hands the same list to the adapter and to schoolApp.themeList. openPage receives an index
 * and a status code and acts on that element of lessons, so that list must stay in step with the
 * adapter's rows.
 */
package tw.com.gartavan.app.scss12.schapp.models.c_lesson;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.api.LessonApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.ErrorDialogHelper;
import app.core.SchoolApp;
import app.core.TagSelectListener;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.FollowLessonStore;
import app.lesson.ui.FunctionTabFragment;
import app.lesson.ui.KeyValue;
import app.lesson.ui.LessonCallback;
import app.lesson.ui.LessonInfo;
import app.model.AccountData;
import app.model.FollowLessonEntity;
import app.util.DateTools;
import app.util.DialogHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.qualatro.QualaTroPushMessageActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class C_lesson_AllActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, TagSelectListener, LessonCallback {

    /**
     * Simple class name used as the log tag in onSuccess: the text after the last dot, so a name
     * ending in ".C_lesson_AllActivity" gives "C_lesson_AllActivity".
     */
    private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    /**
     * Replaced as a whole (never edited in place) by onLessonsLoaded and loadLessonsFromDb, and
     * indexed by position in the row click handler and by openPage, so it must hold the adapter's
     * current items.
     */
    private List<LessonInfo> lessons = new ArrayList();
    /**
     * Set from onSelect and read nowhere else in this class.
     */
    private int selectedIndex;
    /**
     * Created once in initialize and reused; each use sets the title and items again before show,
     * so the last setup wins.
     */
    private AlertDialog.Builder choiceDialog, cityDialog, alertDialog;
    private DatePickerDialog datePickerDialog;
    private AlleTextView searchButton ;
    private AlleTextView startDateText,endDateText,conditionText,hourText;
    private LinearLayout listLayout;
    /**
     * Hold the date last shown or picked; month uses Calendar's zero-based numbering, as
     * DatePickerDialog delivers it.
     */
    private int year;
    private int month;
    private int day;
    /**
     * Codes picked in the city and purpose dialogs; they stay null until a choice is made and are
     * sent only while the matching checkbox is ticked.
     */
    private String purposeCode,areaCode;
    private ProgressDialog progressDialog;
    /**
     * Empty until a date is picked; applyFilter uses them only when they contain a dash after the
     * first character.
     */
    private String startDate = "",endDate = "";
    /**
     * Boxed, so every switch and comparison unboxes it. Mode 2 reads followed lessons from local
     * storage; 0, 1, 3 and 4 map to server keywords in requestLessons.
     */
    private Integer listType;
    private Animation scaleAnimation;
    private DialogHelper dialogHelper;
    private SchoolApp schoolApp;
    private ErrorDialogHelper errorDialogHelper;
    /**
     * Created in onCreate before initialize, because showTopFragment reads its utilNames by
     * listType and the dialogs read its label and code arrays.
     */
    private LessonUtil lessonUtil;
    private LessonListAdapter adapter;
    private ListView lessonListView;
    private AccountData accountData;
    /**
     * Result of LessonUtil.hasGoogleMaps; the "M" action checks it before opening a map.
     */
    private boolean mapEnabled;
    private LinearLayout searchLayout;

    /**
     * Grows from nothing to full size over 500 ms, repeated once; bindViews replaces it through
     * animateOut.
     */
    private void initAnimation() {
        this.scaleAnimation = new ScaleAnimation(0, 1, 0, 1);
        this.scaleAnimation.setDuration(500);
        this.scaleAnimation.setRepeatCount(1);
    }

    /**
     * Bundle.getInt returns 0 when "types" is absent, so a missing key falls back to mode 0; a
     * missing extras bundle throws, and onCreate catches it.
     */
    private void readIntentExtras() {
        listType = getIntent().getExtras().getInt("types");
    }

    /**
     * Unfiltered load, also used to refresh after sign-up, after a sign-count change and when the
     * filter is cleared.
     */
    private void loadLessons() throws JSONException {
        requestLessons(null);
    }

    /**
     * Builds the request body from the list mode plus optional filter terms and sends it with the
     * app's base URL and access token, then shows the progress dialog; onLessonsLoaded and
     * onFailure dismiss it.
     */
    private void requestLessons(JSONObject searchObj) throws JSONException {
        LessonApi api = new LessonApi(this);
        JSONObject data = new JSONObject();
        // A mode with no case sends no keyword; initialize and applyFilter never call this for
        // mode 2.
        switch (this.listType) {
            case 0:
                data.put("keyword", "handle");
                break;
            case 1:
                data.put("keyword", "signbas");
                break;
            case 3:
                data.put("keyword", "lesson_user");
                break;
            case 4:
                data.put("keyword", "all_list");
                break;
        }
        // The filter object from applyFilter is nested whole under "searchObj"; a null argument
        // sends the plain list request.
        if (searchObj != null) {
            data.put("searchObj", searchObj);
        }
        api.selectLesson(this.schoolApp.getTargetUrlBase(), data, this.schoolApp.getAccessToken());
        this.progressDialog.setMessage(getString(R.string.loading));
        this.progressDialog.show();
    }

    /**
     * Rebuilds lessons from the followed lessons stored for the signed-in identity, copying each
     * entity into a LessonInfo, then refreshes the adapter and shares the list on
     * schoolApp.themeList.
     */
    private void loadLessonsFromDb() {
        List<FollowLessonEntity> savedLessons = FollowLessonStore.getInstance(this).getByIdno(this.accountData.getIdentity());
        this.lessons = new ArrayList();
        for (int i = 0; i < savedLessons.size(); i++) {
            FollowLessonEntity entity = savedLessons.get(i);
            LessonInfo itemFLesson = new LessonInfo();
            itemFLesson.copyFrom(entity);
            this.lessons.add(itemFLesson);
        }
        this.adapter.setItems(this.lessons);
        this.adapter.notifyDataSetChanged();
        // Setting the adapter again makes the list view redraw from the top with the new items.
        this.lessonListView.setAdapter(this.adapter);
        this.schoolApp.themeList = this.lessons;
    }

    /**
     * Order matters: the mode is read before the toolbar title and the adapter use it, the adapter
     * exists before bindViews attaches it, and views are bound before setListeners uses them. Mode
     * 2 returns after reading local storage and makes no server request.
     */
    private void initialize() throws JSONException {
        this.cityDialog = new AlertDialog.Builder(this);
        this.choiceDialog = new AlertDialog.Builder(this);
        this.alertDialog = new AlertDialog.Builder(this);
        readIntentExtras();
        showTopFragment();
        initAnimation();
        this.adapter = new LessonListAdapter(this, lessons,listType);
        bindViews();
        setListeners();
        updateFunctionTab();
        if (this.listType == 2) {
            loadLessonsFromDb();
            return;
        }
        loadLessons();
    }

    /**
     * selectType 1 writes the start date and 2 the end date; any other value only records the
     * picked values. Picking any date ticks the date checkbox, so applyFilter includes dates.
     */
    private void showDatePicker(int selectType) {
        Calendar calendar = Calendar.getInstance();
        this.year = calendar.get(Calendar.YEAR);
        this.month = calendar.get(Calendar.MONTH);
        this.day = calendar.get(Calendar.DAY_OF_MONTH);
        // The listener copies the picked values into the fields before formatting, so later
        // pickers and the fields agree.
        this.datePickerDialog = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view,
                                          int years, int monthOfYear,
                                          int dayOfMonth) {
                        C_lesson_AllActivity.this.year = years;
                        C_lesson_AllActivity.this.month = monthOfYear;
                        C_lesson_AllActivity.this.day = dayOfMonth;
                        switch (selectType){
                            case 1 :
                                startDate = DateTools.formatDate( C_lesson_AllActivity.this.year,
                                        C_lesson_AllActivity.this.month,
                                        C_lesson_AllActivity.this.day);
                                startDateText.setText(startDate);
                                break;
                            case 2 :
                                endDate = DateTools.formatDate( C_lesson_AllActivity.this.year,
                                        C_lesson_AllActivity.this.month,
                                        C_lesson_AllActivity.this.day);
                                endDateText.setText(endDate);
                                break;
                        }
                        dateCheck.setChecked(true);
                    }
                }, C_lesson_AllActivity.this.year,
                C_lesson_AllActivity.this.month,
                C_lesson_AllActivity.this.day);
        // updateDate after show moves the picker to the stored fields, which were just set to
        // today.
        this.datePickerDialog.show();
        this.datePickerDialog.updateDate(this.year, this.month, this.day);
    }

    /**
     * Finds every control the listeners and applyFilter use and puts the date labels in their
     * prompt state; must run after the adapter exists and before setListeners.
     */
    private void bindViews() {
        hourText = findViewById(R.id.myhour);
        searchButton = findViewById(R.id.search);
        conditionText = findViewById(R.id.ConditionWord);
        searchLayout = findViewById(R.id.searchLayout); // 搜尋父項目
        areaText = findViewById(R.id.searchArea);
        purposeText = findViewById(R.id.searchPurpose);
        startDateText = findViewById(R.id.searchStart);
        endDateText = findViewById(R.id.searchEnd);
        areaCheck = findViewById(R.id.CB0); // 縣市checkbox
        purposeCheck = findViewById(R.id.CB1); // 課程類別checkbox
        dateCheck = findViewById(R.id.CB2); // 日期checkbox
        handleCheck = findViewById(R.id.CB3); // 機關名稱checkbox
        nameCheck = findViewById(R.id.CB4); // 課程名稱checkbox
        noCheck = findViewById(R.id.CB5); // 課程編號checkbox
        startDateText.setText(R.string.select_sdate); // 選擇開始日期
        endDateText.setText(R.string.select_edate); // 選擇結束日期
        schoolNameEdit =   findViewById(R.id.searchSchname);
        lessonNameEdit =  findViewById(R.id.searchLesson);
        lessonNoEdit =  findViewById(R.id.searchNewno);
        this.lessonListView = findViewById(R.id.lessonList);
        this.lessonListView.setAdapter(this.adapter);

        // Starts the scale-out animation without attaching it to a view.
        animateOut();
        updateHourText();
        // The search panel starts hidden; the search button toggles it.
        searchLayout.setVisibility(View.GONE);
    }

    /**
     * Adds the function tab fragment the first time and replaces it on later calls, so each call
     * installs a fresh fragment built with the current mode; errors are only printed.
     */
    private void updateFunctionTab() {
        try {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = manager.beginTransaction();
            if (manager.findFragmentById(R.id.functionTabLayout) == null) {
                fragmentTransaction.add(R.id.functionTabLayout, new FunctionTabFragment(this, this.listType, this.schoolApp));
                fragmentTransaction.commit();
                return;
            }
            fragmentTransaction.replace(R.id.functionTabLayout, new FunctionTabFragment(this, this.listType, this.schoolApp));
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the "getLesson" reply: dismisses the progress dialog, builds a new lessons list from
     * each JSON object, sorts it, then gives it to schoolApp.themeList and the adapter.
     */
    private void onLessonsLoaded(JSONArray items) throws JSONException {
        this.progressDialog.dismiss();
        this.lessons = new ArrayList();
        for (int i = 0; i < items.length(); i++) {
            JSONObject lessonData = items.getJSONObject(i);
            LessonInfo lessonItem = new LessonInfo();
            lessonItem.fillFromJson(lessonData);
            this.lessons.add(lessonItem);
        }
        // Orders by signStartDate, then by signEndDate when the start values match; both compare
        // as text ignoring case, not as parsed dates.
        Collections.sort(this.lessons, new Comparator<LessonInfo>() {
            @Override
            public int compare(LessonInfo p1, LessonInfo p2) {
                if (p1.signStartDate.equals(p2.signStartDate)) {
                    return p1.signEndDate.compareToIgnoreCase(p2.signEndDate);
                }
                return p1.signStartDate.compareToIgnoreCase(p2.signStartDate);
            }
        });
        // The same list object goes to schoolApp and the adapter, so later position lookups into
        // lessons line up with the rows.
        this.schoolApp.themeList = this.lessons;
        this.adapter.setItems(this.lessons);
        this.adapter.notifyDataSetChanged();
    }


    /**
     * Wires the search button, the date and choice pickers, the text boxes and row clicks; each
     * text watcher ticks its condition's checkbox as soon as its box changes.
     */
    private void setListeners() {
        this.searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button text holds the state: the clear text means a filter is applied.
                // Clearing resets the label, unticks area, purpose, date, school-name and name,
                // restores the filter text and reloads without filters.
                if (searchButton.getText().toString().equals(getString(R.string.clear))) {
                    conditionText.setText("-");
                    areaCheck.setChecked(false);
                    purposeCheck.setChecked(false);
                    dateCheck.setChecked(false);
                    handleCheck.setChecked(false);
                    nameCheck.setChecked(false);
                    searchButton.setText(R.string.filter);
                    try {
                        loadLessons();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (searchLayout.getVisibility()==View.GONE) {
                    searchButton.setText(R.string.finish);
                        searchLayout.setVisibility(View.VISIBLE);

                } else {
                    // Closing the panel runs applyFilter, which may turn the label into the clear
                    // text.
                    searchButton.setText(R.string.filter);
                    searchLayout.setVisibility(View.GONE);
                    applyFilter(); // 搜尋
                }
            }
        });
        startDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(1);

            }
        });
        endDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(2);

            }
        });
        // Builds the city labels from schoolApp.getAreas in order, so the dialog index maps back
        // to the same KeyValue for its key.
        this.areaText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] listAll = new String[schoolApp.getAreas().size()];
                int index = 0;
                for (KeyValue area : schoolApp.getAreas()) {
                    listAll[index] = area.value;
                    index++;
                }
                    cityDialog.setTitle(R.string.select_city);
                    // Preselects the first entry; a tap stores the label and key, ticks the area
                    // checkbox and closes the dialog. Lookup errors are printed.
                    cityDialog.setSingleChoiceItems(listAll, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which >= 0) {
                                try {
                                    areaText.setText(schoolApp.getAreas().get(which).value);
                                    areaCode = schoolApp.getAreas().get(which).key;
                                    areaCheck.setChecked(true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            dialog.dismiss();
                        }
                    });
                    cityDialog.show();

            }
        });
        this.purposeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choiceDialog.setTitle(R.string.c_lesson_select_issue);
                // utilLabels and dayCodes are read at the same index, so the two arrays must line
                // up.
                choiceDialog.setSingleChoiceItems(
                        lessonUtil.utilLabels, 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which >= 0) {
                                    try {
                                        purposeText.setText(lessonUtil.utilLabels[which]);
                                        purposeCode = lessonUtil.dayCodes[which];
                                        purposeCheck.setChecked(true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                dialog.dismiss();
                            }
                        });
                choiceDialog.show();
            }
        });
        // Any edit, even deleting text, ticks the school-name checkbox; emptying the box does not
        // untick it.
        schoolNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                handleCheck.setChecked(true);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        lessonNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                nameCheck.setChecked(true);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        lessonNoEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                noCheck.setChecked(true);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Opens the detail screen for the tapped row with its id and the list mode, using request
        // code 0.
        this.lessonListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // position indexes lessons directly, which relies on lessons holding the adapter's
                // current items.
                Integer lessonId = lessons.get(position).id;
                Intent intent = new Intent(C_lesson_AllActivity.this, C_lesson_DetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("id", lessonId.intValue());
                bundle.putInt("types", listType);
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
            }
        });
    }
    /**
     * Bound in bindViews; each checkbox gates one condition in applyFilter.
     */
    private CheckBox areaCheck,purposeCheck,dateCheck,handleCheck,nameCheck,noCheck;
    private AlleTextView  areaText,purposeText;
    private EditText schoolNameEdit,lessonNameEdit,lessonNoEdit;
    /**
     * Builds the filter in two forms at once: searchObj for the server and a comma-joined label
     * for conditionText. Each ticked condition adds ",text"; ticking area and name with labels A
     * and B gives ",A,B", shown as "A,B" once the first comma is dropped.
     */
    private void applyFilter() {
        JSONObject searchObj = new JSONObject();
        try {
                String query = "";
                if (areaCheck.isChecked()) {
                    query = query + "," + areaText.getText();
                    searchObj.put("area", areaCode);
                }
                if (purposeCheck.isChecked()) {
                    query = query + "," + purposeText.getText();
                    searchObj.put("purpose", purposeCode);
                }
                // The date part adds "~" without a comma: with both dates set the label gets
                // ",S~,E" and shows "S~,E". With neither date set the label is just "~", dropping
                // its first character leaves "", and "-" is shown.
                if(dateCheck.isChecked()){
                    // Only text with a dash after the first character is converted; anything else
                    // is left out of both the label and searchObj.
                    if (startDate != null && !"".equals(startDate) && startDate.indexOf("-") > 0) {
                        query = query + "," + startDateText.getText();
                        // Needs exactly three parts and pads month and day to two digits: parts Y,
                        // 3 and 7 become Y0307, then "0000" is appended.
                        String[] sd = startDate.split("-");
                        if(sd.length==3){
                            if(Integer.parseInt(sd[1])<10){
                                sd[1]="0"+sd[1];
                            }
                            if(Integer.parseInt(sd[2])<10){
                                sd[2]="0"+sd[2];
                            }
                            searchObj.put("startdate", sd[0]+sd[1]+sd[2]+"0000");
                        }
                    }
                    query = query +"~";
                    if (endDate != null && !"".equals(endDate) && endDate.indexOf("-") > 0) {
                        query = query + "," + endDateText.getText();
                        String[] sd = endDate.split("-");
                        if(sd.length==3){
                            if(Integer.parseInt(sd[1])<10){
                                sd[1]="0"+sd[1];
                            }
                            if(Integer.parseInt(sd[2])<10){
                                sd[2]="0"+sd[2];
                            }
                            // Same padding as the start date, but the end value ends in "9999" and
                            // is sent under the key "endate".
                            searchObj.put("endate", sd[0]+sd[1]+sd[2]+"9999");
                        }
                    }

                }
            // The text boxes put their Editable objects into searchObj; the label uses their
            // current text.
            if (handleCheck.isChecked()) {
                query = query + "," + schoolNameEdit.getText();
                searchObj.put("handlename", schoolNameEdit.getText());
            }

            if (nameCheck.isChecked()) {
                query = query + "," + lessonNameEdit.getText();
                searchObj.put("name", lessonNameEdit.getText());
            }
            if (noCheck.isChecked()) {
                query = query + "," + lessonNoEdit.getText();
                searchObj.put("lessonno", lessonNoEdit.getText());
            }
                // Drops the leading separator described above.
                if (query.length() > 0)
                    query = query.substring(1);
                // Only a non-empty label switches the button to clear mode; otherwise it keeps the
                // filter text set by the click handler.
                if (query.equals("") || query.equals("-")) {
                    conditionText.setText("-");
                } else {
                    searchButton.setText(R.string.clear);
                    conditionText.setText(query);
                }

        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // Kept apart from the JSON block, so a failure here is printed and the label stays. In
        // mode 2 nothing is requested and only the label changes.
        try{
            if(this.listType != 2)
                requestLessons(searchObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateHourText() {
        // Shows the lesson hours kept on the app as text.
        this.hourText.setText(String.format("%s", this.schoolApp.lessonHours));
    }

    /**
     * Uses utilNames[listType] as the toolbar title, so listType must be a valid index; adds the
     * fragment once and replaces it on later calls.
     */
    private void showTopFragment() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        if (manager.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTransaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(this.lessonUtil.utilNames[this.listType], 4));
            fragmentTransaction.commit();
            return;
        }
        fragmentTransaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(this.lessonUtil.utilNames[this.listType], 4));
        fragmentTransaction.commit();
    }


    /**
     * Reached from back, onReset2 and this callback; closes the screen.
     */
    @Override
    public void onCancel() {
        finish();
    }

    /**
     * Does nothing when no view has focus or no input manager is returned.
     */
    private void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Shrinks from full size to nothing over 500 ms without repeating.
     */
    private void animateOut() {
        this.scaleAnimation = new ScaleAnimation(1, 0, 1, 0);
        this.scaleAnimation.setDuration(500);
        this.scaleAnimation.setRepeatCount(0);
        this.scaleAnimation.start();
    }


    /**
     * listLayout is never assigned in this class, so the animation is attached only when it has
     * been set.
     */
    private void animateIn() {
        this.scaleAnimation = new ScaleAnimation(0, 1, 0, 1);
        this.scaleAnimation.setDuration(500);
        this.scaleAnimation.setRepeatCount(0);
        if (this.listLayout != null) {
            this.listLayout.setAnimation(this.scaleAnimation);
        }
        this.scaleAnimation.start();
    }


    @Override
    public void onReset2() {
        onCancel();
    }

    @Override
    public void onConfirm() {
    }

    /**
     * Records the chosen id and starts animateIn.
     */
    @Override
    public void onSelect(int id) {
        this.selectedIndex = id;
        animateIn();
    }

    @Override
    public void onTagSelected(int id) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Registers the activity with SchoolApp and creates the helpers, then in one try creates
     * lessonUtil, reads the account and calls initialize; an exception there is printed and leaves
     * the screen partly built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.models_c_lesson_alist);
        SchoolApp.getInstance().addActivity(this);
        this.schoolApp = SchoolApp.getInstance();
        this.errorDialogHelper = new ErrorDialogHelper(this);
        this.progressDialog = new ProgressDialog(this);
        try {
            // lessonUtil is assigned inside this expression, so it exists before initialize reads
            // it.
            this.mapEnabled = (this.lessonUtil = new LessonUtil(this)).hasGoogleMaps();
            this.accountData = AccountRepository.getInstance(this).getAccount();
            initialize();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first back event closes the screen; held-key repeats go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Rebuilds the function tab whenever the screen comes back, for example from the detail or
     * sign-in screens.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            updateFunctionTab();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared failure path for every request: dismisses the progress dialog and shows the error;
     * the list is left as it was.
     */
    @Override
    public void onFailure(JSONObject error, final String ApiName) {
        this.progressDialog.dismiss();
        this.errorDialogHelper.showErrorDialog(error);
    }

    /**
     * id is an index into lessons and status picks the action: call lessonUtil, show a choice or
     * input dialog, change followed lessons or start another screen. Unknown codes do nothing.
     */
    @Override
    public void openPage(int id, String status) {
        final LessonInfo data = this.lessons.get(id);
        switch (status) {
            case "C":
                lessonUtil.addToCalendar(data);
                return;
            case "E":
                int countEdit;
                // Mode 0 asks for a new sign count, showing the current one or 0 when it is null,
                // and sends it under "lessonid" and "signnums"; the "setSignnum" reply reloads the
                // list.
                if (this.listType == 0) {
                    if (data.signCount != null) {
                        countEdit = data.signCount;
                    } else {
                        countEdit = 0;
                    }
                    try {
                        final EditText edittext = new EditText(this);
                        edittext.setLines(1);
                        edittext.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        edittext.setSingleLine();
                        edittext.setInputType(InputType.TYPE_CLASS_NUMBER);
                        this.dialogHelper = new DialogHelper(this);
                        AlertDialog.Builder inputDialog = this.dialogHelper.buildEditDialog(getString(R.string.c_lesson_now_setting) + countEdit + getString(R.string.c_lesson_the_number_u_want), edittext);
                        inputDialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                                    String value = edittext.getText().toString();
                                    try {
                                        // Empty or non-numeric input makes parseInt throw, so the
                                        // toast shows and nothing is sent; the keyboard is hidden
                                        // only after a request is sent.
                                        Integer valueCount = Integer.parseInt(value);
                                        LessonApi api = new LessonApi(C_lesson_AllActivity.this);
                                        JSONObject signNumData = new JSONObject();
                                        signNumData.put("lessonid", data.id); //id
                                        signNumData.put("signnums", valueCount);
                                        api.insertSignNum(C_lesson_AllActivity.this.schoolApp.getTargetUrlBase(), signNumData, C_lesson_AllActivity.this.schoolApp.getAccessToken());
                                        C_lesson_AllActivity.this.hideKeyboard();
                                    } catch (Exception e) {
                                        Toast.makeText(C_lesson_AllActivity.this, R.string.c_lesson_input_correct_number, Toast.LENGTH_SHORT).show();
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                        inputDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        });
                        inputDialog.show();
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                } else if (this.listType == 1) {
                    // Mode 1 offers a food choice only when lunch is "0", with another array when
                    // food is also "0". The row goes through foodCodes, so row 0 sends 0 and row 1
                    // sends 2.
                    if ("0".equals(data.lunch)) {
                        String[] items = getResources().getStringArray(R.array.c_lesson_all_array);
                        int[] code = new int[]{0,  2};
                        if ("0".equals(data.food)) {
                            items = getResources().getStringArray(R.array.c_lesson_all_array2);
                            code = new int[]{0, 2};
                        }
                        this.choiceDialog.setTitle(R.string.c_lesson_select_food_type);
                        // Copied to a final local so the dialog listener can read it.
                        final int[] foodCodes = code;
                        this.choiceDialog.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which >= 0) {
                                    try {
                                        lessonUtil.updateFood(data, foodCodes[which]);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    dialog.dismiss();
                                }
                            }
                        });
                        this.choiceDialog.show();
                        return;
                    }
                    Toast.makeText(this, R.string.c_lesson_no_lunch, Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    return;
                }
            // Stores the lesson as followed for this account, sets the app's tertiary value to the
            // new count for that identity and rebuilds the tab; mode 2 reloads from storage, other
            // modes only redraw.
            case "F":
                FollowLessonStore.getInstance(this).insertLesson(this.accountData, data);
                this.schoolApp.setTertiary(FollowLessonStore.getInstance(this).countByIdno(this.accountData.getIdentity()));
                updateFunctionTab();
                if (this.listType == 2) {
                    loadLessonsFromDb();
                    return;
                } else {
                    this.adapter.notifyDataSetChanged();
                    return;
                }
            // Needs mapEnabled and a non-empty place; the intent is limited to the Maps package
            // and starts only if an activity resolves it.
            case "M":
                if (this.mapEnabled) {
                    if (data.place.equals("")) {
                        Toast.makeText(this, R.string.c_lesson_this_center_no_address, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // place goes into the query as given, so place "X" gives "geo:0,0?q=X".
                    Uri uri = Uri.parse(String.format("geo:0,0?q=%s", data.place));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setPackage("com.google.android.apps.maps");
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                        return;
                    }
                    return;
                }
                new ErrorDialogHelper(this);
                return;
            // Opens the message screen with an empty extras bundle.
            case "N":
                Intent messageIntent = new Intent(this, QualaTroPushMessageActivity.class);
                messageIntent.putExtras(new Bundle());
                startActivity(messageIntent);
                return;
            // Reverse of "F": removes the followed entry by identity and lesson id, then updates
            // the count, tab and list the same way.
            case "DF":
                FollowLessonStore.getInstance(this).deleteLesson(this.accountData.getIdentity(), data.id);
                this.schoolApp.setTertiary(FollowLessonStore.getInstance(this).countByIdno(this.accountData.getIdentity()));
                updateFunctionTab();
                if (this.listType == 2) {
                    loadLessonsFromDb();
                    return;
                } else {
                    this.adapter.notifyDataSetChanged();
                    return;
                }
            case "SD":
                this.lessonUtil.signDown(data);
                return;
            // Passes the lesson id and the list mode, the same keys the detail screen receives.
            case "SI":
                Intent signinIntent = new Intent(this, C_lesson_SigninActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("id", data.id.intValue());
                bundle.putInt("types", this.listType.intValue());
                signinIntent.putExtras(bundle);
                startActivity(signinIntent);
                return;
            // When lunch is "0" the user picks a food row and its index goes straight to
            // signUpWithFood; otherwise signUp runs with no choice.
            case "SU":
                if ("0".equals(data.lunch)) {
                    String[] items = getResources().getStringArray(R.array.c_lesson_all_array);
                    if ("0".equals(data.food)) {
                        items = getResources().getStringArray(R.array.c_lesson_all_array2);
                    }
                    this.choiceDialog.setTitle(R.string.c_lesson_select_food_type);
                    this.choiceDialog.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which >= 0) {
                                try {
                                    lessonUtil.signUpWithFood(data, which);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                dialog.dismiss();
                            }
                        }
                    });
                    this.choiceDialog.show();
                    return;
                }
                this.lessonUtil.signUp(data);
                return;
            default:
                return;
        }
    }
    /**
     * Non-cancelable notice whose single confirm button only closes it.
     */
    private void showAlert(String title, String msg) {
        new AlertDialog.Builder(this).setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null).show();
    }
    /**
     * Maps the API name to a number, then dispatches: "getLesson" fills the list, "Signup" reloads
     * and shows any status text, "setSignnum" reloads, and "getSigndata" or other names do
     * nothing. Exceptions are printed.
     */
    @Override
    public void onSuccess(JSONArray items, String apiName, JSONObject extra) {
        int nFunctionID;
        AppLog.log(this.className, "ApiName = " + apiName + " para = " + items);
        try {
            switch (apiName) {
                case "getLesson":
                    nFunctionID = 0;
                    break;
                case "Signup":
                    nFunctionID = 1;
                    break;
                case "getSigndata":
                    nFunctionID = 2;
                    break;
                case "setSignnum":
                    nFunctionID = 3;
                    break;
                default:
                    nFunctionID = -1;
                    break;
            }
            switch (nFunctionID) {
                case 0:
                    onLessonsLoaded(items);
                    return;
                case 1:
                    // The reload source follows the mode: local storage for mode 2, the server
                    // otherwise.
                    if (this.listType == 2) {
                        loadLessonsFromDb();
                    } else {
                        loadLessons();
                    }
                    // The status text comes from the first element of the reply; a blank or
                    // missing value shows no alert.
                    String msg = items.optJSONObject(0).optString("statusname");
                    if (!StringUtil.isBlank(msg)) {
                        showAlert(getString(R.string.notice), msg);
                        return;
                    }
                    return;
                case 2:
                default:
                    return;
                case 3:
                    if (this.listType == 2) {
                        loadLessonsFromDb();
                        return;
                    } else {
                        loadLessons();
                        return;
                    }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
