/*
 * Records an award or punishment entry for one or more students and posts it to the school server.
 * Three cascading spinners narrow the choice: kind, then category, then reason. The category and
 * reason lists are filtered from arrays that arrive through onSuccess, and select_content and json
 * collect the picks for the preview and the post. Students are added by ticking them in a
 * per-class picker or by NFC scan, and both paths feed selected_student. After a confirmed
 * submitAward succeeds, sendAwardNotice sends one parent notice per selected student and the
 * screen closes with result 101.
 */
package tw.com.gartavan.app.scss12.schapp.models.awrd;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.makeramen.roundedimageview.RoundedImageView;

import app.api.AppMessageApi;
import app.api.AwardApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.CourseCache;
import app.data.StudentStore;
import app.model.AccountData;
import app.model.BaseClassInfo;
import nfc.NfcFragment;
import nfc.NfcListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader;

/**
 * Every AwardApi and AppMessageApi request is made with this activity as the callback, so all
 * server results come back through onSuccess and onFailure. The results are told apart only by
 * their apiName string.
 */
public class AwrdInsertActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, NfcListener{
    private AlleTextView typeT, libT, actionT, scoreT, memoT;
    private EditText editScore, editMemo;
    private Spinner spinner, spinner2, spinner3;
    /**
     * adapter2 and adapter3 are rebuilt on each category or reason reload. behavior_adapter and
     * type_adapter each hold a single placeholder row and are put back when a parent spinner
     * returns to position 0.
     */
    private ArrayAdapter<String> adapter,adapter2, adapter3, behavior_adapter, type_adapter;
    /**
     * Keeps only the text after the last dot of the class name, so a.b.AwrdInsertActivity gives
     * AwrdInsertActivity.
     */
    private final String TAG = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".")+1);
    /**
     * Positional slots: 0 kind, 1 category, 2 reason, 3 score, 4 memo. Each spinner listener adds
     * its slot when the list has just reached that length and otherwise overwrites it, so the
     * slots are only in order if the spinners are picked top to bottom.
     */
    private final ArrayList<String> select_content = new ArrayList<>();
    /**
     * Spinner2 labels with a placeholder at index 0. Position j in the spinner is lib_name[j], and
     * the matching lib_temp entry is j - 1.
     */
    private ArrayList<String> lib_name = new ArrayList<>();
    /**
     * Spinner3 labels with a placeholder at index 0, offset by one from reason_array in the same
     * way lib_name is offset from lib_temp.
     */
    private ArrayList<String> rsn_name = new ArrayList<>();
    private LinearLayout add_student_page;
    private AlleTextView get_student;
    private AlleTextView select_class;
    private ListView add_student_pre;
    private Button add_student_button;
    private Button insert_button;
    /**
     * classList and classNames are parallel, so the index picked in the class dialog maps straight
     * back to its BaseClassInfo.
     */
    private List<BaseClassInfo> classList;
    private String[] classNames;
    /**
     * Id of the class open in the picker. Its first character is used as the grade and the next
     * two as the class number, so "301" gives grade "3" and class "01".
     */
    private String class_id = "";
    /**
     * Rows shown in the class picker, rebuilt by buildStudentList. A row's list position is its
     * index here, and getCheckedItemPositions is read against that index.
     */
    private ArrayList<JSONObject> student_data = new ArrayList<>();
    /**
     * Students that will receive the entry. Rows can come from either the picker or an NFC scan.
     * submitAward and sendAwardNotice read it, and SelectedStudentAdapter displays it.
     */
    private final ArrayList<JSONObject> selected_student = new ArrayList<>();
    StudentCheckAdapter studentAdapter;
    private SchoolApp session;
    private List<app.model.StudentInfo> students;
    /**
     * Every student from the awrd_all_data response, filled by parseStudents. addStudent looks up
     * NFC ids here, and buildStudentList takes photo paths from it.
     */
    private final ArrayList<StudentInfo> all_students = new ArrayList<>();
    /**
     * Ids of the students added by NFC scan; addStudent checks it so a card is added only once.
     */
    private final ArrayList<Integer> stdid = new ArrayList<>();
    /**
     * Reasons of the chosen category only, without the placeholder row, rebuilt by loadReason.
     */
    private JSONArray reason_array = new JSONArray();
    /**
     * Raw category list from the awrd_lib response. It stays empty until that response arrives,
     * and loadLibs then finds nothing to show.
     */
    private JSONArray lib_array = new JSONArray();
    /**
     * Raw reason list for all categories from the awrd_resn response. loadReason filters it by
     * category id.
     */
    private JSONArray resn_array = new JSONArray();
    /**
     * Category id and name pairs in spinner2 order, minus the placeholder.
     */
    private JSONArray lib_temp = new JSONArray();
    private AccountData userInfo;
    private LinearLayout next_step_button;
    private LinearLayout start_page;
    /**
     * Maps a class id to its display name. SelectedStudentAdapter looks rows up here by their
     * grade plus class code key, so "3" + "01" finds class "301".
     */
    private final HashMap<String, String> classList_name = new HashMap<>();
    private AlleTextView next_step;
    /**
     * Seat numbers of the current class, borrowed from seat_no_all and written back to it under
     * the same class key.
     */
    private ArrayList<Integer> seat_no;
    private final Map<String, ArrayList<Integer>> seat_no_all = new HashMap<>();
    /**
     * Collects the fields submitAward posts: lib, rsnid, rsn and base_score from the reason
     * spinner, and score and memo from the next-step button.
     */
    private final JSONObject json = new JSONObject();
    /**
     * Kind labels from resources. Position 0 of the first spinner is treated as nothing chosen.
     */
    private String[] create_date = new String[0];
    private String[] create_date_b = new String[0];
    private String[] create_date_t = new String[0];
    /**
     * Ids ticked in the class picker or added by NFC scan. Only the keys are used, to restore
     * check marks when a class is reopened.
     */
    private final HashMap<Integer, Object> choose = new HashMap<>();
    /**
     * Replaced by a new instance on every refreshChoosedList call rather than notified.
     */
    private SelectedStudentAdapter adapterr;
    private FrameLayout mainLayout;
    private AlleTextView nfc_text;

    /**
     * Only reserves the NFC container and adds the scan fragment when NFC is switched on.
     * NfcAdapter.getDefaultAdapter returns null on a device without NFC, and the exception that
     * follows is caught here, so no fragment is added.
     */
    private void initNfc(){
        try {
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            if (nfcAdapter.isEnabled()) {
                mainLayout = findViewById(R.id.NFCfragment);
                setNfcFragment();
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Gives the fragment this activity, which implements NfcListener. Using replace means a second
     * call swaps the fragment instead of stacking another one in R.id.NFCfragment.
     */
    private void setNfcFragment(){
        try {
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            if (nfcAdapter.isEnabled()) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                NfcFragment nfcFragment = new NfcFragment(this);
                fragmentTransaction.replace(R.id.NFCfragment, nfcFragment);
                fragmentTransaction.commit();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Handles one NFC scan. It finds the student whose prnSid equals the scanned text, copies that
     * student into a row shaped like the picker rows, and appends it together with its seat number
     * under the student's class key.
     */
    void addStudent(String prnSid) {
        StudentInfo student = new StudentInfo();
        boolean found = false;
        // A linear search. When no student matches, the loop ends with student holding the last
        // entry, but found stays false and that entry is ignored.
        for (int j = 0; j < all_students.size(); j++) {
            student = all_students.get(j);

            if (student.getPrnSid().equals(prnSid)) {
                found = true;
                break;
            }
        }
        if(found) {
            // The class key is grade plus class code, the same form the picker uses for its class
            // ids, so scanned and ticked seat numbers share one list.
            if (seat_no_all.containsKey(student.getGrade() + student.getClassCode())) {
                seat_no = seat_no_all.get(student.getGrade() + student.getClassCode());
            } else {
                seat_no = new ArrayList<>();
            }
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("name", student.getName2());
                jsonObject.put("stdid", student.getStdId());
                jsonObject.put("no", student.getSeatNo());
                jsonObject.put("class", student.getGrade() + student.getClassCode());
                jsonObject.put("pic", student.getPic());
                // Sex code "1" is shown as male in blue. Any other value, including null, is shown
                // as female in pink.
                if ("1".equals(student.getSex())) {
                    jsonObject.put("sex", "男");
                    jsonObject.put("sexColor", "#2962FF");
                } else {
                    jsonObject.put("sex", "女");
                    jsonObject.put("sexColor", "#F06292");
                }
                // The student is added only when all existing ids differ. mismatchCount can only
                // equal the size on the last pass, and once an id is appended the size grows past
                // anything the counter can reach, so a new id is added once. For stdid [4, 9] and
                // a scan of 7, the counter reaches 2 at jj = 1 and 7 is appended.
                if (stdid.size() > 0) {
                    int size = stdid.size();
                    int mismatchCount = 0;
                    for (int jj = 0; jj < size; jj++) {
                        if (stdid.get(jj) != student.getStdId()) {
                            mismatchCount++;
                        }
                        if (mismatchCount == stdid.size()) {
                            student.getName2();
                            // Integer.parseInt throws NumberFormatException for a non-numeric seat
                            // number, which the JSONException handler below does not catch.
                            seat_no.add(Integer.parseInt(student.getSeatNo()));
                            selected_student.add(jsonObject);
                            stdid.add(student.getStdId());
                            choose.put(student.getStdId(), "");
                            Toast.makeText(AwrdInsertActivity.this, R.string.insert_success, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    student.getName2();
                    seat_no.add(Integer.parseInt(student.getSeatNo()));
                    selected_student.add(jsonObject);
                    stdid.add(student.getStdId());
                    choose.put(student.getStdId(), "");
                    Toast.makeText(AwrdInsertActivity.this, R.string.insert_success, Toast.LENGTH_SHORT).show();
                }
                // Stored even when the scan was a duplicate and nothing changed.
                seat_no_all.put(student.getGrade() + student.getClassCode(), seat_no);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Redraws the chosen list after every found scan, including duplicates.
            refreshChoosedList();
        }else{
            Toast.makeText(AwrdInsertActivity.this, R.string.award_no_that_student, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Runs only when the NFC permission is granted. The fetches fill lib_array, resn_array and
     * all_students later through onSuccess, so the spinners and NFC lookups see empty data until
     * those results arrive.
     */
    private void setupPage(){
        create_date = getResources().getStringArray(R.array.award_array);
        create_date_b = new String[] {getString(R.string.award_not_select_behavior)};
        create_date_t = new String[] {getString(R.string.award_not_select_type)};

        // The toolbar fragment is set up first so the title bar exists before the page content.
        setupTitleFragment();
        // The three requests are independent. Their results arrive in whatever order the server
        // answers.
        requestLibs();
        requestReason();
        requestAwardSetting();
        loadClass();
        next_step_button = findViewById(R.id.next_step_view);
        start_page = findViewById(R.id.start_page);
        spinner = findViewById(R.id.spinner);
        spinner2 = findViewById(R.id.spinner2);
        spinner3 = findViewById(R.id.spinner3);
        editScore = findViewById(R.id.award_editScore);
        editMemo = findViewById(R.id.award_editMemo);
        next_step = findViewById(R.id.next_step);

        // Each spinner starts with its placeholder array. Setting the first listener causes an
        // initial selection of position 0, which only resets spinner2 to its placeholder.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, create_date);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        behavior_adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, create_date_b);
        behavior_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner2.setAdapter(behavior_adapter);

        type_adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, create_date_t);
        type_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner3.setAdapter(type_adapter);

        spinner.setOnItemSelectedListener(listener);
        spinner2.setOnItemSelectedListener(listener2);
        spinner3.setOnItemSelectedListener(listener3);

        add_student_button = findViewById(R.id.add_student);
        get_student = findViewById(R.id.get_student);
        insert_button = findViewById(R.id.awrd_insert);
        typeT = findViewById(R.id.awrd_type);
        libT = findViewById(R.id.awrd_lib);
        actionT = findViewById(R.id.awrd_action);
        scoreT = findViewById(R.id.awrd_score);
        memoT = findViewById(R.id.awrd_memo);
        nfc_text = findViewById(R.id.nfcflag);

        select_class = findViewById(R.id.select_class);
        add_student_page = findViewById(R.id.add_student_page);

        add_student_pre = findViewById(R.id.add_student_pre);
        // studentAdapter has to exist already, which onCreate ensures by building it before this
        // method runs. CHOICE_MODE_MULTIPLE lets the ListView keep the checked positions that
        // get_student reads.
        add_student_pre.setAdapter(studentAdapter);
        add_student_pre.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        setListener();
        // setListener runs before initNfc, because it reads nfc_text and add_student_pre, which
        // are found above.
        initNfc();

    }
    /**
     * Expects all five select_content slots. The next-step button calls this only after adding
     * score and memo, so index 4 is present.
     */
    private void fillPreview(){
        start_page.setVisibility(View.GONE);
        typeT.setText(select_content.get(0));
        libT.setText(select_content.get(1));
        actionT.setText(select_content.get(2));
        scoreT.setText(String.format("%s%s", select_content.get(3), getString(R.string.award_score_unit)));
        memoT.setText(select_content.get(4));

    }
    private void setListener(){
        next_step.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A size of exactly 3 means kind, category and reason are chosen and score and
                // memo are not yet stored. After one press the size is 5, so later presses show
                // the reminder dialog instead of updating the preview.
                if (select_content.size() == 3) {
                    try {
                        select_content.size();
                        select_content.add(String.valueOf(editScore.getText()));
                        json.put("score", String.valueOf(editScore.getText()));
                        // Right after the score is added the size is 4, so the memo is always
                        // appended here. Both score and memo are also written into json for
                        // submitAward.
                        if (select_content.size() == 4) {
                            select_content.add(String.valueOf(editMemo.getText()));
                            json.put("memo", editMemo.getText());
                        } else if (select_content.size() >= 4) {
                            select_content.set(4, String.valueOf(editMemo.getText()));
                            json.put("memo", editMemo.getText());
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    fillPreview();
                }else{
                    // The dialog's button closes it without any other action.
                    AlertDialog.Builder builder = new AlertDialog.Builder(AwrdInsertActivity.this);
                    builder.setTitle(R.string.award_not_select_pun_or_award);
                    builder.setMessage(R.string.award_select_award_and_next);
                    builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                }
            }
        });
        select_class.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(AwrdInsertActivity.this);
                // The dialog lists classNames, and the tapped index is looked up in classList,
                // which is kept in the same order.
                builder.setTitle(R.string.select_class).setItems(classNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BaseClassInfo selectedClass =  classList.get(which);
                        try {
                            class_id = (selectedClass.getClassId());
                            // Throws StringIndexOutOfBoundsException if a class id is shorter than
                            // three characters, and only JSONException is caught below.
                            students = StudentStore.getInstance(AwrdInsertActivity.this).listByNames(class_id.substring(0,1), class_id.substring(1,3));
                            buildStudentList();
                            // Restores the ticks from choose by stdid. This way students picked
                            // earlier, or scanned by NFC, show as checked when their class is
                            // opened again.
                            for (int j = 0; j < student_data.size(); j++) {
                                int stdid = student_data.get(j).getInt("stdid");
                                if(choose.containsKey(stdid)){
                                    add_student_pre.setItemChecked(j, true);
                                    AppLog.log(TAG, "index = " + j);
                                }else {
                                    add_student_pre.setItemChecked(j, false);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The class label changes only after the student list has been rebuilt.
                        select_class.setText(selectedClass.getClassName());

                    }
                });
                builder.show();
            }
        });
        add_student_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                add_student_page.setVisibility(View.VISIBLE);
            }
        });
        // Hides the NFC hint when there is no adapter or NFC is off. It also hides the hint when
        // the app runs under that one package name, even with NFC on.
        NfcAdapter mAdapter = NfcAdapter.getDefaultAdapter(AwrdInsertActivity.this);
        if (mAdapter != null) {
            if (mAdapter.isEnabled()) {
                if (getPackageName().equals("tw.com.gartavan.app.scss12.schappnon")) {
                    nfc_text.setVisibility(View.GONE);
                }
            } else {
                nfc_text.setVisibility(View.GONE);
            }
        } else {

            nfc_text.setVisibility(View.GONE);
        }
        // Submission needs a confirmation dialog that cannot be dismissed by tapping outside it.
        // Only the confirm button calls submitAward.
        insert_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(AwrdInsertActivity.this);
                builder.setTitle(R.string.award_upload_check);
                builder.setMessage(R.string.award_upload_check_content);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                       submitAward();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
            }
        });
        // Flips the row's CheckedTextView so the tick shows at once. The ListView keeps its own
        // checked-position state, which is what get_student reads and getView redraws from.
        add_student_pre.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                CheckedTextView chkBox = view
                        .findViewById(R.id.checkBox);

                chkBox.setChecked(!chkBox.isChecked());
            }
        });
    }
    /**
     * Uses add when no toolbar fragment is in R.id.modeltopLayout yet and replace otherwise, so
     * the container never holds two toolbars. Both paths build the same fragment with the same
     * arguments.
     */
    private void setupTitleFragment(){
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        Fragment mainFragment = fm.findFragmentById(R.id.modeltopLayout);
        String titleString = getString(R.string.award_title_insert);
        if (mainFragment == null){
            Fragment fragment = ToolbarFragment.newInstance(titleString, 4);
            fragmentTransaction.add(R.id.modeltopLayout, fragment);
            fragmentTransaction.commit();
        }else{
            Fragment fragment = ToolbarFragment.newInstance(titleString, 4);
            fragmentTransaction.replace(R.id.modeltopLayout, fragment);
            fragmentTransaction.commit();
        }

    }
    /**
     * Class data comes from the local CourseCache, not the server, so the class dialog works
     * before any API result arrives.
     */
    private void loadClass(){
        classList =  CourseCache.getInstance(this).getAll();
        classNames = new String[classList.size()];
        int j = 0;
        for (BaseClassInfo classInfo: classList) {
            classList_name.put(classInfo.getClassId(), classInfo.getClassName());
            classNames[j] = classInfo.getClassName();
            j++;
        }
    }
    /**
     * Building a new adapter makes the ListView re-read selected_student from scratch. It is
     * called after every picker confirm and every found NFC scan.
     */
    private void refreshChoosedList(){
        ListView lv = findViewById(R.id.choosed_student_list);
        adapterr = new SelectedStudentAdapter(this);
        lv.setAdapter(adapterr);
    }
    /**
     * Reason spinner. Position 0 hides the next-step bar, and any other position fills json and
     * the score box from the chosen reason.
     */
    private final OnItemSelectedListener listener3 = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
           int j = spinner3.getSelectedItemPosition();
            if(j!= 0) {
               next_step_button.setVisibility(View.VISIBLE);
               try {
                   // Spinner position j maps to reason_array[j - 1] and to rsn_name[j], because
                   // only rsn_name holds the placeholder. For example, j = 2 reads
                   // reason_array[1].
                   int index = j - 1;
                   editScore.setText(reason_array.getJSONObject(index).getString("score"));
                   json.put("lib", reason_array.getJSONObject(index).getString("lib"));
                   json.put("rsnid", reason_array.getJSONObject(index).getString("id"));
                   json.put("rsn", reason_array.getJSONObject(index).getString("rsn"));
                   json.put("base_score", reason_array.getJSONObject(index).getString("score"));
               } catch (JSONException e) {
                   e.printStackTrace();
               }
               // Slot 2 is appended when exactly slots 0 and 1 exist and overwritten otherwise.
               // Changing the reason after a preview just replaces slot 2.
               if (select_content.size() == 2) {
                    select_content.add(rsn_name.get(j));
                } else {
                    select_content.set(2, rsn_name.get(j));
                }
            }else{
               next_step_button.setVisibility(View.GONE);
           }
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };
    /**
     * Category spinner. Choosing one reloads the reason spinner, and going back to position 0 puts
     * back the single-row reason placeholder.
     */
    private final OnItemSelectedListener listener2 = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            int j = spinner2.getSelectedItemPosition();
            if(j!= 0) {
                try {
                    // lib_temp has no placeholder, so position j is entry j - 1. The id is read as
                    // a string so loadReason can compare it with each reason's lib field.
                    loadReason(lib_temp.getJSONObject(j-1).getString("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (select_content.size() == 1) {
                    select_content.add(lib_name.get(j));
                } else {
                    select_content.set(1, lib_name.get(j));
                }
            }else{
                // Resetting spinner3 to its one-row placeholder fires listener3 at position 0,
                // which hides the next-step bar again.
                spinner3.setAdapter(type_adapter);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };
    /**
     * Kind spinner. Any real choice rebuilds the category spinner from the already received
     * lib_array, and the kind label goes into slot 0.
     */
    private final OnItemSelectedListener listener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            int i = spinner.getSelectedItemPosition();
            if(i!= 0) {
                loadLibs();
                if (select_content.size() == 0) {
                    select_content.add(create_date[i]);
                } else {
                    select_content.set(0, create_date[i]);
                }
            }else{
                // Position 0 puts back the one-row category placeholder, which in turn clears the
                // reason spinner.
                spinner2.setAdapter(behavior_adapter);
            }
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    /**
     * Rebuilds the category spinner from lib_array each time a kind is chosen. It keeps id and
     * name pairs in lib_temp and the labels in lib_name, at the same positions shifted by one.
     */
    public void loadLibs(){
        try {
            ArrayList<String> temp_s = new ArrayList<>();
            JSONArray melon = new JSONArray();
            for(int i = 0; i < lib_array.length();i++) {
                JSONObject lib_js = new JSONObject();
                // The placeholder is added inside the loop, so with an empty lib_array there is no
                // placeholder and spinner2 shows no items at all.
                if(i == 0){
                    temp_s.add(getString(R.string.award_select_bg_type));
                }
                lib_js.put("id", lib_array.getJSONObject(i).getInt("id"));
                lib_js.put("name", lib_array.getJSONObject(i).getString("name"));
                temp_s.add(lib_array.getJSONObject(i).getString("name"));
                melon.put(lib_js);
            }
            // Both lists are replaced, not appended to, so repeated kind changes never pile up
            // entries.
            lib_name = temp_s;
            lib_temp = melon;
            adapter2 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, lib_name);
            adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner2.setAdapter(adapter2);

        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Shared by the back key and the toolbar reset. A back action first closes an open student
     * picker, and only when the picker is closed does it offer to leave the screen.
     */
    @Override
    public void onCancel() {
        if (add_student_page.getVisibility() == View.VISIBLE) {
            add_student_page.setVisibility(View.GONE);
            return;
        }

        // Leaving needs explicit confirmation, and the neutral button just dismisses the dialog.
        AlertDialog.Builder dialog= new AlertDialog.Builder(this);
        dialog.setTitle(R.string.award_close_check_dialog_title);
        dialog.setMessage(R.string.award_close_check_dialog_content);
        dialog.setCancelable(false);
        dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }});
        dialog.setNeutralButton("取消 ", null).show();

    }

    @Override
    public void onConfirm() {
    }

    /**
     * Turns the chosen class's app.model.StudentInfo entries into picker rows. It then rebinds
     * get_student so that confirming the picker syncs choose and selected_student with the ticked
     * rows.
     */
    public void buildStudentList() throws JSONException {
        ArrayList<JSONObject> temp = new ArrayList<>();
        for (int i=0; i<students.size(); i++) {
            app.model.StudentInfo student = students.get(i);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", student.getName());
            jsonObject.put("stdid", student.getStdId());
            jsonObject.put("no", student.getSeatNo());
            // The class key is grade plus class number, matching the keys used by addStudent and
            // classList_name.
            jsonObject.put("class", student.getGrade()+student.getClassNo());
            // The photo path comes from the matching all_students entry by id number. If several
            // match, the last one with a non-empty pic wins, and a row with no match has no pic
            // key.
            for(int j=0; j< all_students.size(); j++){
                StudentInfo awardStudent = all_students.get(j);
               if(student.getIdno().equals(awardStudent.getIdNo())){
                   if(!awardStudent.getPic().equals("")) {
                       jsonObject.put("pic", awardStudent.getPic());
                   }
               }
            }
            if("1".equals(student.getSex())) {
                jsonObject.put("sex", "男");
                jsonObject.put("sexColor", "#2962FF");
            }else {
                jsonObject.put("sex", "女");
                jsonObject.put("sexColor", "#F06292");
            }
            student.getName();
            temp.add(jsonObject);
        }
        student_data = temp;
        // Tells the picker to redraw from the new student_data. Row positions now belong to the
        // new class, so the caller re-applies the ticks afterward.
        studentAdapter.notifyDataSetChanged();

        // 將學生資料加到等下要顯示的UI物件裏頭
        get_student.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // seat_no is looked up by the current class id here but is not changed in this
                // handler.
                if (seat_no_all.containsKey(class_id)) {
                    seat_no = seat_no_all.get(class_id);
                } else {
                    seat_no = new ArrayList<>();
                }
                int i = 0;
                int cnt = add_student_pre.getCount();
                SparseBooleanArray cbList = add_student_pre
                        .getCheckedItemPositions();
               // Walks every row of the open class. Ticked rows are added once, because choose
               // acts as the duplicate guard, and unticked rows are removed from every selection
               // list.
               for (;i < cnt;i++) {
                    JSONObject jsonObject = student_data.get(i);

                    int stdid = 0;
                    try {
                        stdid = jsonObject.getInt("stdid");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (cbList.get(i)) {
                            if (!choose.containsKey(stdid)) {
                                choose.put(stdid, "");
                                selected_student.add(jsonObject);
                            }
                    } else {
                        // Unticking also removes the id from the NFC list, so scanning that card
                        // afterward adds the student again.
                        choose.remove(stdid);
                        AwrdInsertActivity.this.stdid.remove(Integer.valueOf(stdid));
                            for (int j = 0; j < selected_student.size(); j++) {
                                JSONObject jj = selected_student.get(j);
                                try {
                                    if (stdid == jj.getInt("stdid")) {
                                        selected_student.remove(j);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                    }

                }
                add_student_page.setVisibility(View.GONE);
                refreshChoosedList();
            }
        });

    }
    /**
     * Fetches the award categories, and the result arrives in onSuccess as awrd_lib. Any exception
     * thrown while sending is only printed.
     */
    public void requestLibs(){
        JSONObject jsonObject = new JSONObject();
        try {
            new AwardApi(this).fetchAwardLib(session.getTargetUrlBase(), jsonObject, session.getAccessToken());
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Fetches all award reasons, and the result arrives in onSuccess as awrd_resn.
     */
    public void requestReason(){
        JSONObject jsonObject = new JSONObject();
        try {
            new AwardApi(this).fetchAwardReason(session.getTargetUrlBase(), jsonObject, session.getAccessToken());
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Builds a fresh id array from selected_student on every submit.
     */
    public void submitAward(){
        // Posts one entry for all selected students. lib, rsn and rsnid come from the reason
        // spinner, and score comes from the score box.
        JSONObject post = new JSONObject();
        JSONArray stdid_array = new JSONArray();
        try {
            for (JSONObject student : selected_student) {
                stdid_array.put(student.getInt("stdid"));
            }
            // getInt and getDouble accept numeric strings, so lib "5" posts as 5. A score box with
            // non-numeric text throws, nothing is posted, and the exception is only printed.
            post.put("lib",json.getInt("lib"));
            post.put("rsn",json.getString("rsn"));
            post.put("rsnid",json.getString("rsnid"));
            post.put("score",json.getDouble("score"));
            post.put("stdid",stdid_array);
            post.put("teaname", AccountRepository.getInstance(this).getAccount().getName());
            post.put("teaid", AccountRepository.getInstance(this).getAccount().getUserid());
            post.put("countpts","0");
            post.put("givelib",0);
            post.put("memo",json.getString("memo"));

            // On success onSuccess receives awrdappunit_insert, which sends the notices and closes
            // the screen.
            new AwardApi(this).insertAwardAppUnit(session.getTargetUrlBase(), post, session.getAccessToken());
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Sends one parent notice per selected student. Each request carries only that student's id in
     * send_list, and the text is built from the student's name, the memo, the teacher's name and
     * the score.
     */
    public void sendAwardNotice(){
        JSONObject sendTest = new JSONObject();
        try {
            for(JSONObject student:selected_student){
                JSONArray sendList = new JSONArray();
                JSONObject target = new JSONObject();
                target.put("stdid",student.getInt("stdid"));
                sendList.put(target);
                // sendTest is reused across students. Every field, including send_list and detail,
                // is overwritten before each insertSms call.
                sendTest.put("tea_idno",userInfo.getIdentity());
                sendTest.put("target_app", "parent");
                sendTest.put("target_module", "web-awrd");
                sendTest.put("teaid",Integer.parseInt(userInfo.getUserid()));
                sendTest.put("schno",userInfo.getSchno());
                sendTest.put("send_list",sendList);
                String detail = getString(R.string.award_dear) +
                        student.getString("name") +
                        getString(R.string.award_parent) +
                        student.getString("name") +
                        getString(R.string.award_because) +
                        json.getString("memo")+
                        getString(R.string.award_get) +
                        AccountRepository.getInstance(this).getAccount().getName() +
                        getString(R.string.award_teacher_encourage)+
                        json.getDouble("score") +
                        getString(R.string.award_score_unit);
                sendTest.put("detail",detail);
                sendTest.put("message", getString(R.string.award_model_notice));
                sendTest.put("title",userInfo.getSchname());
                AppMessageApi messageApi = new AppMessageApi(this);
                // This runs once per student, so three selected students lead to three separate
                // insertSms requests.
                messageApi.insertSms(session.getTargetUrlBase(),sendTest,session.getAccessToken());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    /**
     * Fetches the student list used for NFC lookup and photos, and the result arrives in onSuccess
     * as awrd_all_data.
     */
    public void requestAwardSetting(){
        JSONObject wowwow = new JSONObject();
        try {
            new AwardApi(this).fetchAllAwardData(session.getTargetUrlBase(), wowwow, session.getAccessToken());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The toolbar's reset action behaves exactly like the back key.
     */
    @Override
    public void onReset2() {
        onCancel();
    }

    /**
     * Failures are only logged. The screen stays as it is, and for the fetches the related list
     * stays empty.
     */
    @Override
    public void onFailure(JSONObject error, String apiName) {
        AppLog.log(TAG, "ApiName = " + apiName + " para = " + error);
    }

    /**
     * session and userInfo are set and studentAdapter is built before setupPage, because the
     * requests, the picker list and the photo loader all depend on them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp app = SchoolApp.getInstance();
        app.registerActivity(this);
        setContentView(R.layout.models_awrd_insert_page);
        session = SchoolApp.getInstance();
        // Must be created before setupPage, which attaches it to the picker ListView.
        studentAdapter = new StudentCheckAdapter(this);
        userInfo = AccountRepository.getInstance(this).getAccount();
        int permissionCheck = ContextCompat.checkSelfPermission(this,Manifest.permission.NFC);
        AppLog.log(TAG,"permissionCheck = " +permissionCheck);
        // Without the NFC permission the screen closes at once.
        if(permissionCheck == PackageManager.PERMISSION_GRANTED) {
            setupPage();
        }else {
            Toast.makeText(this, "沒有所需的權限", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of a held back key is handled, and it is consumed so the normal
        // back behavior never finishes the screen directly.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The status text is used as a prnSid and matched against all_students in addStudent.
     */
    @Override
    public void onBarcodeScanned(String status) {
        // addStudent runs on the UI thread, posted from a worker thread
        new Thread(new UiStatusPoster(this, status)).start();
    }

    /**
     * Dispatches on apiName. The three fetch results only store data, and the insert result
     * triggers the notices and closes the screen.
     */
    @Override
    public void onSuccess(JSONArray param, String apiName, JSONObject extra) {
        AppLog.log(TAG, "ApiName = " + apiName + " para = " + param+ " extra = " + extra);

        switch (apiName) {
            case "awrd_lib":
                // Stored only. The category spinner is rebuilt from it the next time a kind is
                // chosen.
                lib_array = param;
                break;
            case "awrd_resn":
                resn_array = param;
                break;
            case "awrdappunit_insert":
                sendAwardNotice();
                Toast.makeText(this, R.string.upload_success, Toast.LENGTH_SHORT).show();
                // Result code 101 lets the calling screen tell a completed upload apart from a
                // plain close.
                setResult(101);
                finish();
                break;
            // Adds to all_students without clearing it, so another awrd_all_data response would
            // append a second copy of each student.
            case "awrd_all_data":
                parseStudents(param);
                break;
        }
    }
    /**
     * Keeps only the reasons whose lib string equals libId, and stores them without a placeholder
     * in reason_array and with one in rsn_name. For libId "3" and reasons with lib values 1, 3, 3,
     * the spinner shows the placeholder followed by two reasons.
     */
    public void loadReason(String libId){
        try {
            ArrayList<String> temp_s = new ArrayList<>();
            JSONArray temp_obj = new JSONArray();
            for(int i = 0; i < resn_array.length();i++) {
                // The placeholder depends on resn_array being non-empty, not on any reason
                // matching. A category with no reasons therefore shows only the placeholder.
                if(i == 0){
                    temp_s.add(getString(R.string.award_select_bg_type));
                }
                if(libId.equals(resn_array.getJSONObject(i).getString("lib"))){
                    JSONObject element_object = new JSONObject();
                    element_object.put("id", resn_array.getJSONObject(i).getInt("id"));
                    element_object.put("rsn", resn_array.getJSONObject(i).getString("rsn"));
                    element_object.put("lib", resn_array.getJSONObject(i).getString("lib"));
                    element_object.put("score", resn_array.getJSONObject(i).getString("score"));
                    temp_s.add(resn_array.getJSONObject(i).getString("rsn"));
                    temp_obj.put(element_object);
                }
            }
            rsn_name = temp_s;
            reason_array = temp_obj;
            adapter3 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, rsn_name);
            adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner3.setAdapter(adapter3);

        }catch (JSONException e){
            e.printStackTrace();
        }
    }
    /**
     * Shows selected_student in the chosen-students list. getItem and getItemId are never used for
     * lookups, so rows are read straight from the shared list by position.
     */
    public class SelectedStudentAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        public SelectedStudentAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return selected_student.size();

        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            StudentItemHolder holder;
            // Standard view-holder reuse, where the holder found through the tag avoids repeated
            // findViewById calls on recycled rows.
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.models_awrd_studentlist_item,
                        parent, false);
                holder = new StudentItemHolder();
                holder.nameView = convertView.findViewById(R.id.awrdStudent_name);
                holder.classView = convertView.findViewById(R.id.awrdStudent_class);
                holder.numView = convertView.findViewById(R.id.awrdStudent_num);
                holder.sexView = convertView.findViewById(R.id.awrdStudent_sex);
                holder.photo = convertView.findViewById(R.id.image);
                convertView.setTag(holder);
            } else {
                holder = (StudentItemHolder) convertView.getTag();
            }
            try {
                JSONObject item = selected_student.get(position);
                PersonalPhotoLoader.showStudentPhoto(holder.photo, userInfo.getSchno(), item.getInt("stdid"));
                holder.nameView.setText(item.getString("name"));
                String classPos = item.getString("class");
                // Rows store the grade plus class key, which is turned back into the class display
                // name here. A key not found in classList_name shows as empty.
                String class_n = classList_name.get(classPos);
                holder.classView.setText(class_n);
                holder.numView.setText(item.getString("no"));
                holder.sexView.setText(item.getString("sex"));
                // Color.parseColor accepts the "#RRGGBB" values stored by addStudent and
                // buildStudentList.
                holder.sexView.setTextColor(Color.parseColor(item.getString("sexColor")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }

        public final class StudentItemHolder {
            RoundedImageView photo;
            private AlleTextView nameView, classView, numView, sexView;
        }
    }
    /**
     * View holder for a picker row, attached to its view through setTag.
     */
    private class CheckItemHolder {
        RoundedImageView photo;
        AlleTextView nameText, sexText,noText;
        CheckedTextView checkBox;
    }
    /**
     * Shows student_data in the class picker. Its count follows student_data, so a caller must
     * notify it after that list is replaced.
     */
    private class StudentCheckAdapter extends BaseAdapter {
        Context context;
        LayoutInflater inflater;

        public StudentCheckAdapter(Context context) {
            super();
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return student_data.size();
        }

        @Override
        public Object getItem(int position) {

            return null;
        }

        @Override
        public long getItemId(int position) {

            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CheckItemHolder holder;
            View view;
            if (convertView == null) {
                holder = new CheckItemHolder();
                view = inflater.inflate(R.layout.models_awrd_index_check_item,
                        parent, false);
                holder.photo = view.findViewById(R.id.image);
                holder.nameText = view
                        .findViewById(R.id.name);
                holder.sexText = view
                        .findViewById(R.id.sex);
                holder.noText = view
                        .findViewById(R.id.no);
                holder.checkBox = view
                        .findViewById(R.id.checkBox);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (CheckItemHolder) view.getTag();
            }
            try {
                JSONObject item = student_data.get(position);
                AppLog.log(TAG, "student_data.get(" + position + ") = " + item);
                Integer stdId = item.getInt("stdid");
                PersonalPhotoLoader.showStudentPhoto(holder.photo, userInfo.getSchno(), stdId);
                holder.nameText.setText(item.getString("name"));
                holder.sexText.setText(item.getString("sex"));
                holder.noText.setText(String.format("%s%s", item.getString("no"),getString(R.string.award_seatno_unit)));
                holder.sexText.setTextColor(Color.parseColor(item.getString("sexColor")));
                // The tick is taken from the ListView's checked positions, not from the recycled
                // view. Without this, a reused row would keep the tick of the student it showed
                // before.
                ListView parentListView = (ListView) parent;
                boolean isChecked = parentListView.isItemChecked(position);
                    holder.checkBox.setChecked(isChecked);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return view;
        }
    }
    /**
     * Local record built from the awrd_all_data response, separate from app.model.StudentInfo. It
     * carries prnSid for NFC matching and pic for photos, and grade and classCode together form
     * the class key.
     */
    static class StudentInfo {
        String classCode;
        String idNo;
        String name;
        String seatNo;
        String prnSid;
        int stdId;
        String sex, grade, pic;

        public StudentInfo(String name, String idNo, String prnSid, int stdId, String classCode, String seatNo,
                           String sex, String grade, String pic) {
            this.classCode = classCode;
            this.idNo = idNo;
            this.name = name;
            this.seatNo = seatNo;
            this.prnSid = prnSid;
            this.stdId = stdId;
            this.sex = sex;
            this.grade = grade;
            this.pic = pic;
        }
        public String getClassCode() {
            return classCode;
        }
        public String getIdNo() {
            return idNo;
        }
        public String getName2() {
            return name;
        }
        public String getSeatNo() {
            return seatNo;
        }
        public String getPic() {
            return pic;
        }
        public String getPrnSid() {
            return prnSid;
        }
        public String getSex() {
            return sex;
        }
        public int getStdId() {
            return stdId;
        }
        public String getGrade() {
            return grade;
        }
        /**
         * The no-argument constructor leaves every field null, and addStudent uses it only as the
         * starting value before its search.
         */
        public StudentInfo(){}
    }
    /**
     * Turns each awrd_all_data entry into a StudentInfo. clsno "301" gives grade "3" and class
     * code "01", and pic becomes a full photo URL only when the entry has a non-empty pic.
     */
    private void parseStudents(JSONArray json){
        try {
            for (int i = 0; i < json.length(); i++) {
                JSONObject item = json.getJSONObject(i);
                String pic="";
                if(item.has("pic")){
                    // An entry with no pic key, or an empty one, keeps pic as "". buildStudentList
                    // skips that value when choosing a photo.
                    if(!item.get("pic").equals("")){
                        pic = session.getTargetUrlBase() + "/central/" + userInfo.getSchno() + "/photoes/stdbasicmgt/" + item.getInt("stdid") + "/" + item.getString("pic");
                    }
                }
                StudentInfo stdInfo = new StudentInfo(item.getString("name"), item.getString("idno"), item.getString("prn_sid"),
                        item.getInt("stdid"), item.getString("clsno").substring(1, 3), item.getString("no"), item.getString("sex"),item.getString("clsno").substring(0,1),pic);
                all_students.add(stdInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
