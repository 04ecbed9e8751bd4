/*
 * Runs a lesson sign-in screen: it fetches a lesson's sign-in groups and its list of signed-in
 * people from the lesson API, shows the groups in a list, and lets the user open one group to view
 * who signed in or to sign people in. Typed text, camera scans and NFC reads all reach the server
 * the same way: the text goes into the input field and the input button's click handler submits
 * it. The step field ("init", "people" or "work") decides which layouts show and whether the
 * camera runs. Each API reply comes back through onSuccess or onFailure and is routed by API name;
 * a successful sign-in fetches everything again.
 */
package tw.com.gartavan.app.scss12.schapp.models.c_lesson;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.zxing.Result;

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
import app.lesson.ui.LessonCallback;
import app.lesson.ui.LessonInfo;
import app.lesson.ui.SignInListAdapter;
import app.lesson.ui.SignInRecord;
import app.lesson.ui.SignListAdapter;
import app.model.AccountData;
import nfc.NfcFragment;
import nfc.NfcListener;
import me.dm7.barcodescanner.zxing.ZXingScannerView;
import app.util.DateTools;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class C_lesson_SigninActivity extends NetworkStatusActivity implements ApiCallback, NfcListener, TagSelectListener, LessonCallback, ActionListener, ZXingScannerView.ResultHandler {

    /**
     * Keeps only the simple class name for log lines, e.g. "a.b.C_lesson_SigninActivity" becomes
     * "C_lesson_SigninActivity".
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".")+1);
    
    /**
     * One of "init", "people" or "work"; it must be set before updateStepViews runs, because that
     * method switches on it.
     */
    private String step;
    /**
     * Rebuilt by parseLessonGroups on each getSigndata reply and handed to signListAdapter; the
     * page indexes passed to openPage refer to positions in this list.
     */
    public ArrayList<LessonGroup> lessonGroups = new ArrayList<>();
    private List<LessonInfo> lessonList = new ArrayList<>();
    /**
     * Rebuilt by parseSignList on each getSignbas reply; its size is shown as the people count on
     * both pages.
     */
    private ArrayList<SignInRecord> signInRecords = new ArrayList<>();
    private ProgressDialog progressDialog;
    private SchoolApp session;
    private ErrorDialogHelper errorDialogHelper;
    private SignListAdapter signListAdapter;
    private SignInListAdapter signInListAdapter;
    private LessonUtil lessonUtil;

    private ZXingScannerView scannerView;
    /**
     * Set only when onPause stops a running work-page camera, so onResume restarts the camera only
     * in that case.
     */
    private boolean scannerPaused;
    private AccountData accountData;

    private AlleTextView noDataView;
    private AlleTextView lessonNameView;
    private AlleTextView lessonDateView;
    private AlleTextView nfcTextView;
    private ListView signListView;
    private LinearLayout detailLayout;
    private LinearLayout signWorkLayout;
    private AlleTextView signNoTitleView;
    private AlleTextView signPeoNumsView;
    private AlleTextView signInNumsView;
    private AlleTextView stdNameView;
    private AlleTextView stdSchnameView;
    private AlleTextView stdSigntimeView;
    private EditText inputEditText;
    private AlleTextView inputButton;
    private ViewGroup contentFrame;

    private LessonInfo selectedLesson;
    /**
     * Entries of the group currently opened by openListPage or openWorkPage.
     */
    private ArrayList<LessonGroup.LessonEntry> entries;

    /**
     * One-based number of the opened group (list index + 1); it is sent as signnums and used by
     * parseSignList to reopen the same work page.
     */
    private Integer pageNumber;
    /**
     * Read from the intent extra "types" and used as the index into lessonUtil.utilNames for the
     * toolbar title.
     */
    private Integer types;
    /**
     * Read from the intent extra "id"; showLessonHeader matches it against the session's lesson
     * list, and both fetch calls send it as lessonid.
     */
    private Integer lessonId;
    private boolean hasGoogleMaps;

    /**
     * Static accessors used by the anonymous key and click listeners to reach the input field and
     * submit path.
     */
    static EditText getInputText(C_lesson_SigninActivity activity) {
        return activity.inputEditText;
    }

    static void submitInput(C_lesson_SigninActivity activity, String data) {
        activity.submitSignData(data);
    }

    /**
     * Sends one sign-in for the selected lesson and the opened group, stamped with
     * DateTools.currentTimestamp(12). The reply comes back through onSuccess under "Signin". Any
     * exception while building or sending the request is printed and swallowed. The field is
     * cleared and refocused either way, ready for the next scan or entry.
     */
    private void submitSignData(String signData) {
        hideKeyboard();
        LessonApi lessonApi = new LessonApi(this);
        JSONObject params = new JSONObject();
        try {
            params.put("signdata", signData);
            params.put("lessonid", selectedLesson.id);
            params.put("signopen", "0");
            params.put("signnums", pageNumber);
            params.put("signtime", DateTools.currentTimestamp(12));
            lessonApi.signin(session.getServerUrl(), params, this.session.getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        inputEditText.setText("");
        inputEditText.requestFocus();
    }

    /**
     * Hides the soft keyboard only when some view currently has focus.
     */
    private void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Opens the read-only view of a group. It builds a map from each entry's idNo to its signTime
     * and passes it to SignInListAdapter next to the signed-in records. If two entries share an
     * idNo, the later signTime wins.
     */
    private void openListPage(int index) {
        pageNumber = index + 1;
        step = "people";
        updateStepViews();

        entries = lessonGroups.get(index).entries;
        HashMap bioMap = new HashMap<>();
        for (LessonGroup.LessonEntry item : entries) {
            bioMap.put(item.idNo, item.signTime);
        }

        // The people count is the signed-in list size and the second count is the group's entry
        // count.
        signNoTitleView.setText("" + pageNumber);
        signPeoNumsView.setText(String.valueOf(signInRecords.size()));
        signInNumsView.setText(String.valueOf(entries.size()));

        signInListAdapter = new SignInListAdapter(this, signInRecords, bioMap);
        signListView.setAdapter(signInListAdapter);
    }

    /**
     * Opens the sign-in page for a group. Setting step to "work" before updateStepViews is what
     * starts the camera. parseSignList calls this again with pageNumber - 1 to refresh the counts
     * after each new sign-in.
     */
    private void openWorkPage(int index) {
        pageNumber = index + 1;
        step = "work";
        updateStepViews();

        entries = lessonGroups.get(index).entries;

        signNoTitleView.setText("" + pageNumber);
        signPeoNumsView.setText(String.valueOf(signInRecords.size()));
        signInNumsView.setText(String.valueOf(entries.size()));

        inputEditText.setHint(R.string.c_lesson_input_idno);
        inputEditText.requestFocus();

        // The NFC hint and fragment appear only when the session has NFC enabled.
        if (session.isNfcEnabled()) {
            nfcTextView.setText("以相機快速掃描或手機NFC感應亦可");
            showNfcFragment(getString(R.string.c_lesson_tag));
        }
    }

    @Override
    public void onSelect(int index) {
    }

    private void readIntentExtras() {
        Bundle bundle = getIntent().getExtras();
        types = bundle.getInt("types", 0);
        lessonId = bundle.getInt("id", 0);
    }

    /**
     * Requests the signed-in list (keyword "list"); the reply is handled by parseSignList under
     * "getSignbas".
     */
    private void loadSignList() {
        LessonApi lessonApi = new LessonApi(this);
        JSONObject params = new JSONObject();
        try {
            params.put("keyword", "list");
            params.put("lessonid", lessonId);
            lessonApi.getSignList(session.getServerUrl(), params, session.getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the progress dialog only after the request is issued. parseLessonGroups or onFailure
     * dismisses it.
     */
    private void loadLessonDetail() {
        progressDialog.setMessage(getString(R.string.loading));
        LessonApi lessonApi = new LessonApi(this);
        JSONObject params = new JSONObject();
        try {
            params.put("lessonid", lessonId);
            lessonApi.getSignData(session.getServerUrl(), params, session.getAccessToken());
            progressDialog.show();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the screen to the group list and fetches the lesson data again; onCancel also calls
     * this when leaving a group. It relies on scannerView already existing, since updateStepViews
     * stops it and the last lines put it into the content frame.
     */
    private void initScreen() {
        step = "init";
        readIntentExtras();
        bindViews();
        setupListeners();
        showTopFragment();
        updateStepViews();
        showLessonHeader();
        loadLessonDetail();
        loadSignList();

        contentFrame.removeAllViews();
        contentFrame.addView(scannerView);
    }

    private void bindViews() {
        noDataView = findViewById(R.id.Nodata);
        lessonNameView = findViewById(R.id.LessonName);
        lessonDateView = findViewById(R.id.LessonDate);
        signListView = findViewById(R.id.SigninList);

        // The list adapter is created here with the current groups and receives fresh data later
        // through setData.
        signListAdapter = new SignListAdapter(this, lessonGroups);
        signListView.setAdapter(signListAdapter);

        signWorkLayout = findViewById(R.id.SignWorkLayout);
        detailLayout = findViewById(R.id.DetailLayout);

        signNoTitleView = findViewById(R.id.SignnoTitle0);
        signPeoNumsView = findViewById(R.id.SignPeoNums);
        signInNumsView = findViewById(R.id.SignInNums);

        inputEditText = findViewById(R.id.InputSignData);
        inputButton = findViewById(R.id.InputBtn);

        stdNameView = findViewById(R.id.StdName);
        stdSchnameView = findViewById(R.id.StdSchname);
        stdSigntimeView = findViewById(R.id.StdSigntime);

        nfcTextView = findViewById(R.id.tv_nfc);
        contentFrame = findViewById(R.id.content_frame);
    }

    /**
     * Finds the lesson whose id, compared as text, equals lessonId. If none is found it returns
     * without touching the header. Each date needs at least 12 characters: characters 4–5 and 6–7
     * are joined with "-", then 8–9 and 10–11 with ":". For example "000011223344" gives "11-22
     * 33:44". A shorter value leaves its side of " ~ " blank.
     */
    private void showLessonHeader() {
        lessonList = session.themeList;
        for (LessonInfo item : lessonList) {
            if (("" + item.id).equals("" + lessonId)) {
                selectedLesson = item;
                break;
            }
        }
        if (selectedLesson == null) return;

        String dateRange = "";
        dateRange = selectedLesson.startDate.length() >= 12
                ? selectedLesson.startDate.substring(4, 6) + "-" + selectedLesson.startDate.substring(6, 8) + " " + selectedLesson.startDate.substring(8, 10) + ":" + selectedLesson.startDate.substring(10, 12)
                : "";
        dateRange += " ~ ";
        dateRange = selectedLesson.endDate.length() >= 12
                ? dateRange + selectedLesson.endDate.substring(4, 6) + "-" + selectedLesson.endDate.substring(6, 8) + " " + selectedLesson.endDate.substring(8, 10) + ":" + selectedLesson.endDate.substring(10, 12)
                : dateRange;
        lessonDateView.setText("研習日期：" + dateRange);
        lessonNameView.setText(selectedLesson.name);
    }

    private void setupListeners() {
        // Only the ENTER key-down submits and consumes the event; all other keys pass through.
        inputEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    String signData = String.valueOf(C_lesson_SigninActivity.getInputText(C_lesson_SigninActivity.this).getText());
                    try {
                        C_lesson_SigninActivity.submitInput(C_lesson_SigninActivity.this, signData);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                return false;
            }
        });

        inputButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String signData = String.valueOf(C_lesson_SigninActivity.getInputText(C_lesson_SigninActivity.this).getText());
                submitInput(C_lesson_SigninActivity.this, signData);
            }
        });
    }

    /**
     * Replaces any NFC fragment already in the container with a new one carrying the hint.
     */
    private void showNfcFragment(String hint) {
        if (session.isNfcEnabled()) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.NFCfragment, new NfcFragment(this, hint));
            ft.commit();
        }
    }

    /**
     * Builds the groups from the first array element only. Group i exists while key "num" + (i +
     * 1) is non-null, up to 100 groups. For example, with num1 and num2 present but num3 null, it
     * builds two groups and stops at i = 2. An empty reply shows the no-data view and keeps the
     * old groups.
     */
    private void parseLessonGroups(JSONArray response) throws JSONException {
        if (response.length() <= 0) {
            noDataView.setVisibility(View.VISIBLE);
            progressDialog.dismiss();
            return;
        }
        noDataView.setVisibility(View.GONE);
        lessonGroups = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            JSONObject element = response.getJSONObject(0);
            if (element.isNull("num" + (i + 1))) break;
            LessonGroup group = new LessonGroup();
            group.parse(i, element);
            lessonGroups.add(group);
        }
        progressDialog.dismiss();
        signListAdapter.setData(lessonGroups);
        signListAdapter.notifyDataSetChanged();
    }

    private void parseSignList(JSONArray response) {
        if (response.length() <= 0) {
            progressDialog.dismiss();
            return;
        }
        try {
            JSONObject element = response.getJSONObject(0);
            // A reply without "signlist" leaves the previous records in place.
            if (element.isNull("signlist")) return;
            JSONArray list = element.getJSONArray("signlist");
            signInRecords = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                SignInRecord record = new SignInRecord();
                record.parse(item);
                signInRecords.add(record);
            }
            // Reopens the current work page so its counts reflect the new list.
            if ("work".equals(step)) {
                openWorkPage(pageNumber - 1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the toolbar fragment the first time and replaces it on later calls, such as when
     * initScreen reruns from onCancel.
     */
    private void showTopFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment titleFragment = fm.findFragmentById(R.id.modeltopLayout);
        if (titleFragment == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(lessonUtil.utilNames[types], 4));
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(lessonUtil.utilNames[types], 4));
            ft.commit();
        }
    }

    /**
     * Sets visibility and camera state per step: "init" shows only the list, "people" shows list
     * and detail, "work" hides the list and shows detail plus the sign-in layout. Only "work"
     * starts the camera; any other known step stops it.
     */
    private void updateStepViews() {
        AppLog.log(logTag, "step " + step);
        switch (step) {
            case "init":
                signListView.setVisibility(View.VISIBLE);
                signWorkLayout.setVisibility(View.GONE);
                detailLayout.setVisibility(View.GONE);
                stopScanner();
                break;
            case "people":
                signListView.setVisibility(View.VISIBLE);
                detailLayout.setVisibility(View.VISIBLE);

                signWorkLayout.setVisibility(View.GONE);
                stopScanner();
                break;
            case "work":
                signListView.setVisibility(View.GONE);
                detailLayout.setVisibility(View.VISIBLE);
                signWorkLayout.setVisibility(View.VISIBLE);
                startScanner();
                break;
        }
    }

    /**
     * Back from a group page returns to the group list by rerunning initScreen; back from the
     * group list closes the activity.
     */
    @Override
    public void onCancel() {
        if ("people".equals(step) || "work".equals(step)) {
            try {
                step = "init";
                initScreen();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            finish();
        }
    }

    @Override
    public void onConfirm() {
    }

    @Override
    public void handleResult(Result result) {
        String scannedCode = result.getText();
        AppLog.log(logTag, "code = " + scannedCode);
        if (scannedCode.length() < 1) {
            return;
        }
        inputEditText.setText(scannedCode);
        inputButton.callOnClick();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        scannerView.resumeCameraPreview(this);
    }

    @Override
    public void onReset2() {
        onCancel();
    }

    /**
     * Starts the camera when permission is granted; otherwise it requests it with code 100, and
     * onRequestPermissionsResult retries.
     */
    public void startScanner() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            scannerView.setResultHandler(this);
            scannerView.startCamera();
        } else {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.CAMERA},
                    100
            );
        }
    }
    public void stopScanner() {
        scannerView.stopCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Restarts the camera only if the first result is a grant and the user is still on the
        // work page.
        if (requestCode == 100 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && "work".equals(step)) {
            startScanner();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the camera only when it could be running, that is on the work page with permission
        // granted.
        if ("work".equals(step) && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            stopScanner();
            scannerPaused = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts only if onPause stopped the camera and the screen is still on the work page.
        if (scannerPaused) {
            scannerPaused = false;
            if ("work".equals(step)) {
                startScanner();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            startScanner();
        }
    }

    /**
     * Registers with the app singleton and creates the helpers. The scanner view has to exist
     * before initScreen. Any exception during setup is printed and the screen stays as far as it
     * got.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_c_lesson_signin);

        SchoolApp.getInstance().registerActivity(this);
        this.session = SchoolApp.getInstance();
        this.errorDialogHelper = new ErrorDialogHelper(this);
        this.progressDialog = new ProgressDialog(this);
        
        try {
            lessonUtil = new LessonUtil(this);
            hasGoogleMaps = lessonUtil.hasGoogleMaps();

            AccountRepository accountRepository = AccountRepository.getInstance(this);
            accountData = accountRepository.getAccount();
            scannerView = new ZXingScannerView(this);

            initScreen();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press (no repeat) is consumed, and it goes through onCancel.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBarcodeScanned(String data) {
        inputEditText.setText(data);
        inputButton.callOnClick();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray response, String apiName, JSONObject params) {
        try {
            switch (apiName) {
                case "getSignbas": parseSignList(response); break;
                case "getSigndata": parseLessonGroups(response); break;
                case "Signin":
                    if (response.length() > 0) {
                        JSONObject result = response.getJSONObject(0);
                        // A value above zero means success. Name and school come from "extramsg"
                        // in the params handed back with the reply, defaulting to empty. The
                        // displayed time drops the first five characters of the formatted current
                        // time. Then header, groups and list are fetched again.
                        if (result.optInt("value") > 0) {
                            JSONObject extra = params.has("extramsg") ? params.getJSONObject("extramsg") : new JSONObject();
                            String schname = extra.isNull("schname") ? "" : extra.getString("schname");
                            String teaname = extra.isNull("teaname") ? "" : extra.getString("teaname");
                            String signTime = DateTools.toDateTimeString(DateTools.currentTimestamp(14)).substring(5);
                            stdNameView.setText(teaname);
                            stdSchnameView.setText(schname);
                            stdSigntimeView.setText(signTime);
                            Toast.makeText(this, R.string.c_lesson_sign_success, Toast.LENGTH_SHORT).show();
                            showLessonHeader();
                            loadLessonDetail();
                            loadSignList();
                        } else {
                            JSONObject extra = params.has("extramsg") ? params.getJSONObject("extramsg") : new JSONObject();
                            // On rejection the server message under extramsg "msg" is shown, or
                            // the default failure text when it is absent.
                            String message = extra.isNull("msg") ? getString(R.string.c_lesson_sign_fail) : extra.getString("msg");
                            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.c_lesson_sign_fail, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(JSONObject error, String apiName) {
        // Dismisses the progress dialog and shows the error dialog for every failed call; only a
        // failed sign-in also gets a toast.
        progressDialog.dismiss();
        switch (apiName) {
            case "Signin":
                Toast.makeText(this, R.string.c_lesson_sign_fail, Toast.LENGTH_SHORT).show();
                break;
        }
        errorDialogHelper.showErrorDialog(error);
    }

    @Override
    public void openPage(int index, String type) {
        switch (type) {
            case "LIST": openListPage(index); break;
            case "WORK": openWorkPage(index); break;
        }
    }

    @Override
    public void onTagSelected(int position) {

    }
    
}
