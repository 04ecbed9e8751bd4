/*
 * Lets a teacher or a student enter one learning-record entry per student of a class, through a
 * score list and a one-student detail panel. initScreen parses the lesson, test and effort-level
 * JSON from the intent and builds rows, one JSONObject per student from StudentStore merged with
 * earlier values from the test's data. The adapter, the detail editors, the keypad callbacks and
 * the image results all read and write those same objects. mode "sch" shows teacher fields and any
 * other role shows student fields. Confirm uploads newly picked images, counting them in
 * pendingUploads, and submitScores posts everything once that count reaches zero.
 */
package tw.com.gartavan.app.scss12.schapp.models.lsnmgt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;
import com.zhy.view.flowlayout.TagFlowLayout;
import com.zhy.view.flowlayout.TagAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.api.UploadService;
import app.api.ScoreMgtApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.ItemCallback;
import app.core.NumpadFragment;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.StudentStore;
import com.zhy.view.flowlayout.FlowLayout;
import app.gradebook.KeypadListener;
import app.gradebook.NumKeypadFragment;
import app.gradebook.ReportLabels;
import app.model.AccountData;
import app.model.StudentInfo;
import files.FilePicker;
import app.util.DateTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.pub.SnappingLinearLayoutManager;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.FullScreenPicDialog;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;
import tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader;

/**
 * Implements the API callback and the keypad listener interfaces itself. Both keypad fragments are
 * built with this activity as their argument, and the save request with it as context, so key
 * presses and server responses arrive in the methods below and act on the shared rows list.
 */
public class LsnmgtLearnRecordNewDataActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, KeypadListener, ItemCallback {
    /**
     * Simple class name used as the log tag, taken as the text after the last dot of the full
     * name, so a.b.Foo gives Foo.
     */
    private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    //UI
    private AlleTextView clsText;
    private AlleTextView lsnNameText;
    private AlleTextView teaText;
    private ImageView closeButton;
    private RelativeLayout settingLayout;
    private AlleTextView indexText;
    private AlleTextView titleText;
    private AlleTextView dateText;
    private AlleTextView typeText;
    private TagFlowLayout flowLayout;
    private AlleTextView moreButton;

    private RelativeLayout scoreLayout;
    private RecyclerView recyclerView;
    private SnappingLinearLayoutManager layoutManager;
    private LinearLayout detailLayout;
    private RoundedImageView photoImage;
    private AlleTextView noText;
    private AlleTextView nameText;
    private AlleTextView sexText;
    private AlleTextView changeButton;

    private LinearLayout teaLayout;
    private LinearLayout teaScoreLayout;
    private LinearLayout teaHardLayout;
    private LinearLayout teaDescriptionLayout;
    private LinearLayout teaFileLayout;
    private LinearLayout teaFileBtn;
    private EditText scoreEdit;
    private EditText descriptionEdit;
    private Spinner hardSpinner;
    private Switch releaseSwitch;
    private ImageView teaFileImage;

    private LinearLayout stdLayout;
    private LinearLayout stdHardLayout;
    private LinearLayout stdDescriptionLayout;
    private LinearLayout stdFileLayout;
    private LinearLayout stdFileBtn;
    private EditText stdDescriptionEdit;
    private Spinner stdHardSpinner;
    private ImageView stdFileImage;

    private RelativeLayout changeLayout;
    private EditText changeNoEdit;

    private NumKeypadFragment numKeypadFragment;
    private NumpadFragment numpadFragment;

    //VAR
    private SchoolApp schoolApp;
    /**
     * One JSONObject per student, in StudentStore order; list positions, currentPos, currentIndex
     * and the row number in submitScores keys all index this list. bindLessonInfo sets schno,
     * stdid, name, number (display seat), no (raw seat), sex, score, effort_level, qual_desp, file
     * and the std_ variants. Picked images add picturePath and needUpload, and finished uploads
     * add filefullpath and filesavepath.
     */
    private final ArrayList<JSONObject> rows = new ArrayList<>();
    private final Map<Integer, String> textByIndex = new HashMap<>();

    private AccountData accountData;
    private ScoreListAdapter scoreAdapter;
    private LayoutInflater inflater;
    /**
     * Replaced by the account role in initScreen; only "sch" is tested for, so every other role
     * takes the student branches.
     */
    private String mode = "std";

    /**
     * Record id from the intent; a value above 0 makes readIntent parse the test extra and makes
     * bindLessonInfo take the date from it.
     */
    private int recordId = 0;
    private boolean isNew;
    private JSONObject lessonInfo;
    /**
     * Starts as an empty object so that, when no test extra is parsed, the has() checks in
     * bindLessonInfo fall back to empty text and empty lists.
     */
    private JSONObject testInfo = new JSONObject();
    private JSONArray usualLibList;
    private HashMap<String, String> libNames;
    /**
     * Effort levels from the intent; each entry's "no" is the value stored in a row, and its
     * position matches the spinner position because groupNames is built in the same order.
     */
    private JSONArray effortLevels = new JSONArray();
    /**
     * Display names parallel to effortLevels, index for index; both spinners share one adapter
     * over this array.
     */
    private String[] groupNames;
    private String clsNo, subNo;
    private List<StudentInfo> studentList;
    private String selectedDate;

    private boolean detailExpanded = true;//設定區塊是否展開
    /**
     * When true, the next row the adapter binds takes the flag, and if that row is position 0 its
     * score field requests focus. onCancel sets it again each time the list is shown again.
     */
    private boolean pendingFocus = true;
    private final boolean editEnabled = true;
    private FilePicker filePicker;
    private ImageTools imageTools;

    /**
     * Row shown in the detail panel; the detail editors, both spinners and picked or captured
     * images all write into rows.get(currentPos).
     */
    private int currentPos = 0;
    /**
     * Target file from imageTools.captureImage, read back in onActivityResult; it stays null until
     * the camera option is chosen.
     */
    private File cameraFile = null;
    /**
     * Uploads still awaiting a callback; onConfirm counts up, onSuccess and onFailure count down,
     * and onSuccess submits when it reaches zero.
     */
    private int pendingUploads = 0;
    /**
     * Per-field flags filled in bindLessonInfo from the input type lists, with 0 score, 1 effort,
     * 2 description and 3 file; submitScores and onConfirm choose what to send and upload from
     * these flags.
     */
    private int[] teaFlags;
    private int[] stdFlags;

    private int currentIndex = 0;//目前編輯的 index

    /**
     * Wires the detail-panel controls to the shared rows. Every editor and spinner writes straight
     * into rows.get(currentPos) on each change, so values are kept without a separate save step,
     * and showStudent must set currentPos before it fills the controls.
     */
    private void setupListeners() {
        //展開/合併
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the setting block and swaps the chevron; GONE removes the block from
                // layout rather than only hiding it.
                if (detailExpanded) {
                    closeButton.setImageResource(R.drawable.icon_chevron_down);
                    settingLayout.setVisibility(View.GONE);
                    detailExpanded = false;
                } else {
                    closeButton.setImageResource(R.drawable.icon_chevron_up);
                    settingLayout.setVisibility(View.VISIBLE);
                    detailExpanded = true;
                }
            }
        });

        //詳細資料
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the detail panel on the first row regardless of which row was shown last.
                showStudent(0);
            }
        });
        //改變努力程度
        hardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Spinner position i maps to effortLevels[i] because groupNames was built in that
                // order; the level's no, not its display name, is stored.
                JSONObject std = rows.get(currentPos);
                try {
                    std.put("effort_level", effortLevels.getJSONObject(i).get("no"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
//成績

        scoreEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Delete clears the whole score instead of one character, and returning true stops
                // the normal delete handling.
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    scoreEdit.setText("");
                    return true;
                }
                return false;
            }
        });

        scoreEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every change, including the setText calls in showStudent, so the row
                // keeps mirroring the field; the CharSequence is stored as given.
                JSONObject std = rows.get(currentPos);
                try {
                    std.put("score", s);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        descriptionEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same mirroring for the teacher description into qual_desp of the current row.
                JSONObject std = rows.get(currentPos);
                try {
                    std.put("qual_desp", s);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
//圖片
        teaFileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Choice 0 opens the camera and keeps the target file in cameraFile; choice 1
                // opens the file picker for images. Both results come back through
                // onActivityResult into the row at currentPos.
                String[] images = new String[]{"相機", "圖片庫"};
                AlertDialog dialog = new AlertDialog.Builder(LsnmgtLearnRecordNewDataActivity.this)
                        .setTitle("請選擇照片來源")
                        .setSingleChoiceItems(images, -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                switch (i) {
                                    case 0:
                                        cameraFile = imageTools.captureImage();
                                        break;
                                    case 1:
                                        filePicker.chooseFiles("image/*", null, true, false);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        })
                        .setNeutralButton("取消", null)
                        .show();
            }
        });

        // Student-side copy of the photo source dialog; the gallery choice calls
        // filePicker.chooseFile instead of chooseFiles, and its result also returns through
        // onActivityResult.
        stdFileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String[] images = new String[]{"相機", "圖片庫"};
                AlertDialog dialog = new AlertDialog.Builder(LsnmgtLearnRecordNewDataActivity.this)
                        .setTitle("請選擇照片來源")
                        .setSingleChoiceItems(images, -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                switch (i) {
                                    case 0:
                                        cameraFile = imageTools.captureImage();
                                        break;
                                    case 1:
                                        filePicker.chooseFile("image/*");
                                        break;
                                    default:
                                        break;
                                }
                            }
                        })
                        .setNeutralButton("取消", null)
                        .show();
            }
        });
        stdHardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                JSONObject std = rows.get(currentPos);
                try {
                    // Stores the chosen level's no as std_effort_level, kept apart from the
                    // teacher's effort_level.
                    std.put("std_effort_level", effortLevels.getJSONObject(i).get("no"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        stdDescriptionEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Mirrors the student description into std_qual_desp of the current row.
                JSONObject std = rows.get(currentPos);
                try {
                    std.put("std_qual_desp", s);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
//更換學生
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the seat-number box empty; onReset later reads the number typed into it
                // through the keypad.
                clearChangeInput();
            }
        });

        changeNoEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Setting TYPE_NULL while the touch is handled lets the field take focus and place
                // its cursor without opening the soft keyboard. The old type is restored, the
                // cursor moved to the end, and true consumes the event so the view's own touch
                // handling does not run a second time.
                int inType = changeNoEdit.getInputType();
                changeNoEdit.setInputType(InputType.TYPE_NULL); // disable soft input
                changeNoEdit.onTouchEvent(motionEvent); // call native handler
                changeNoEdit.setInputType(inType); // restore input type
                Editable editable = changeNoEdit.getText();
                if (editable instanceof Spannable) {
                    Selection.setSelection(editable, editable.length());
                }
                return true;
            }
        });
    }

    /**
     * Adds the toolbar fragment the first time and replaces it when the container already holds
     * one, so a second call swaps the title instead of stacking fragments; commitAllowingStateLoss
     * lets the commit go through even after state has been saved.
     */
    private void showToolbar(String title) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // 先嘗試以 R.id.modeltopLayout 查出是哪一個 Fragment 實例
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            // 若之前沒 attach 過
            ToolbarFragment toolbarFragment =
                    ToolbarFragment.newInstance(title, 6);
            ft.add(R.id.modeltopLayout, toolbarFragment);
            ft.commitAllowingStateLoss();
        } else {
            ToolbarFragment toolbarFragment =
                    ToolbarFragment.newInstance(title, 6);
            ft.replace(R.id.modeltopLayout, toolbarFragment);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Opens a local path or a server URL in a full-screen image dialog; used for both new picks
     * and stored files.
     */
    private void showFullImage(String url) {
        FullScreenPicDialog dialog = new FullScreenPicDialog(this, url);
        dialog.show();
    }

    /**
     * Switches from the list to the detail panel for row i and fills either the teacher or the
     * student controls from that row. An empty rows list leaves the screen unchanged, and a
     * JSONException stops the fill part way and is only logged.
     */
    private void showStudent(int i) {
        if (rows.size() < 1) {
            return;
        }
        // Set before any control is filled: the setText and setSelection calls below fire the
        // listeners from setupListeners, which write into rows.get(currentPos), so setting it
        // later would copy this student's values into the previous row.
        currentPos = i;
        try {
            String imageUrl="";
            JSONObject std = rows.get(i);
            AppLog.d(className,"std = " + std);
            String name = std.has("name") ? std.getString("name") : "";
            String no = std.has("number") ? std.getString("number") : "";
            String sex = std.has("sex") ? std.getString("sex") : "";
            // Only "1" gives (男); any other value, including a missing sex, shows (女).
            sex = sex.equals("1") ? "(男)" : "(女)";
            String score = std.has("score") ? std.getString("score") : "";
            String effortLevel = std.has("effort_level") ? std.getString("effort_level") : "";
            String description = std.has("qual_desp") ? std.getString("qual_desp") : "";
            String url = std.has("file") ? std.getString("file") : "";
            String stdEffortLevel = std.has("std_effort_level") ? std.getString("std_effort_level") : "";
            String stdDescription = std.has("std_qual_desp") ? std.getString("std_qual_desp") : "";
            String stdUrl = std.has("std_file") ? std.getString("std_file") : "";
            // needUpload marks a locally picked image not yet uploaded; the preview then shows
            // picturePath instead of the server file.
            boolean needUpload = std.has("needUpload") ? std.getBoolean("needUpload") : false;
            String schno = std.has("schno") ? std.getString("schno") : "";
            Integer stdid = std.has("stdid") ? std.getInt("stdid") : 0;

            PersonalPhotoLoader.showStudentPhoto(photoImage, schno, stdid);

            nameText.setText(name);
            noText.setText(no);
            sexText.setText(sex);

            scoreLayout.setVisibility(View.GONE);
            detailLayout.setVisibility(View.VISIBLE);

            // mode "sch" shows the teacher block; every other mode shows the student block.
            if (mode.equals("sch")) {
                teaLayout.setVisibility(View.VISIBLE);
                stdLayout.setVisibility(View.GONE);

                scoreEdit.setText(score);
                // Finds the spinner position whose no equals the stored level, e.g. level "2"
                // among nos "1","2","3" gives position 1; no match keeps position 0. When the
                // spinner reports that position, its listener writes the level's no back into the
                // row, so an unmatched or empty level can become the first level's no.
                int selection = 0;
                for (int j = 0; j < effortLevels.length(); j++) {
                    String no2 = effortLevels.getJSONObject(j).getString("no");
                    if (no2.equals(effortLevel)) {
                        selection = j;
                        break;
                    }
                }
                hardSpinner.setSelection(selection);
                descriptionEdit.setText(description);

                // Focus goes to the score field when it is visible, otherwise to the description
                // when the effort spinner is hidden; when neither holds, focus stays where it was.
                if (scoreEdit.getVisibility() == View.VISIBLE)
                    scoreEdit.requestFocus();
                else if (hardSpinner.getVisibility() != View.VISIBLE && descriptionEdit.getVisibility() == View.VISIBLE)
                    descriptionEdit.requestFocus();

                // A pending local image is previewed from picturePath, or from an empty path when
                // that key is missing, and tapping it opens the full-screen view.
                if (needUpload) {
                    if (std.has("picturePath")) {
                        imageUrl = std.getString("picturePath");
                    }
                    teaFileImage.setVisibility(View.VISIBLE);
                    Glide.with(this).load(imageUrl).into(teaFileImage);
                    String finalImageUrl = imageUrl;
                    teaFileImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showFullImage(finalImageUrl);
                        }
                    });
                } else {
                    // Without a pending upload, a stored file name is shown from the server URL
                    // plus the name; an empty name hides the image, and INVISIBLE keeps its space
                    // in the layout.
                    if (url.equals("")) {
                        teaFileImage.setVisibility(View.INVISIBLE);
                    } else {
                        teaFileImage.setVisibility(View.VISIBLE);
                        String imageUrl2 = schoolApp.getServerUrl().concat(url);
                        Glide.with(this).load(imageUrl2).into(teaFileImage);
                        teaFileImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                FullScreenPicDialog dialog = new FullScreenPicDialog(LsnmgtLearnRecordNewDataActivity.this, imageUrl2);
                                dialog.show();
                            }
                        });
                    }
                }
            } else {
                // Student side follows the teacher branch with std_effort_level, std_qual_desp and
                // std_file; this block has no score field.
                teaLayout.setVisibility(View.GONE);
                stdLayout.setVisibility(View.VISIBLE);

                int selection = 0;
                for (int j = 0; j < effortLevels.length(); j++) {
                    String no2 = effortLevels.getJSONObject(j).getString("no");
                    if (no2.equals(stdEffortLevel)) {
                        selection = j;
                        break;
                    }
                }
                stdHardSpinner.setSelection(selection);
                stdDescriptionEdit.setText(stdDescription);
                if (stdDescriptionEdit.getVisibility() == View.VISIBLE) {
                    stdDescriptionEdit.requestFocus();
                }

                if (needUpload) {
                    if (std.has("picturePath")) {
                        imageUrl = std.getString("picturePath");
                    }
                    stdFileImage.setVisibility(View.VISIBLE);
                    Glide.with(this).load(imageUrl).into(stdFileImage);
                    String finalImageUrl = imageUrl;
                    stdFileImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showFullImage(finalImageUrl);
                        }
                    });
                } else {
                    if (stdUrl.equals("")) {
                        stdFileImage.setVisibility(View.INVISIBLE);
                    } else {
                        stdFileImage.setVisibility(View.VISIBLE);
                        String imageUrl2 = schoolApp.getServerUrl().concat(stdUrl);
                        Glide.with(this).load(imageUrl2).into(stdFileImage);
                        stdFileImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                FullScreenPicDialog dialog = new FullScreenPicDialog(LsnmgtLearnRecordNewDataActivity.this, imageUrl2);
                                dialog.show();
                            }
                        });
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The same box is reused each time, so its text is cleared to keep an earlier search number
     * from being appended to.
     */
    private void clearChangeInput() {
        changeLayout.setVisibility(View.VISIBLE);
        changeNoEdit.setText("");
    }

    //Intent
    private void readIntent() {
        // Parses the extras into lessonInfo, testInfo, libNames, effortLevels and groupNames. A
        // missing extra or malformed JSON jumps to the catch, so every field after the failing one
        // keeps its default; the test extra is only parsed when the record id is above 0.
        Intent intent = getIntent();

        String lsnStr = intent.getStringExtra("lsn");
        String testStr = intent.getStringExtra("test");
        recordId = intent.getIntExtra("id", 0);
        isNew = intent.getBooleanExtra("isnew", false);
        String usualLibListStr = intent.getStringExtra("usualliblist");
        String effortLevelListStr = intent.getStringExtra("effortlevellist");

        AppLog.d(className, "id = " + recordId);
        try {
            lessonInfo = new JSONObject(lsnStr);
            AppLog.d(className, "lsn = " + lessonInfo);
            if (recordId > 0) {
                testInfo = new JSONObject(testStr);
                AppLog.d(className, "test = " + testInfo);
            }

            // Maps each libno to its libname; a repeated libno keeps the last name read.
            usualLibList = new JSONArray(usualLibListStr);
            libNames = new HashMap<>();
            for (int i = 0; i < usualLibList.length(); i++) {
                JSONObject lib = usualLibList.getJSONObject(i);
                String no = lib.has("libno") ? lib.getString("libno") : "";
                String libname = lib.has("libname") ? lib.getString("libname") : "";
                libNames.put(no, libname);
            }

            effortLevels = new JSONArray(effortLevelListStr);
            // groupNames gets one slot per effort level, so a level without grpname shows an empty
            // entry instead of shifting the later positions.
            groupNames = new String[effortLevels.length()];
            for (int i = 0; i < effortLevels.length(); i++) {
                JSONObject hard = effortLevels.getJSONObject(i);
                String name = hard.has("grpname") ? hard.getString("grpname") : "";
                groupNames[i] = name;
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }

        // A parse failure leaves lessonInfo null, and the dialog closes the screen. initScreen
        // still binds views but skips bindLessonInfo.
        if (lessonInfo == null) {
            new AlertDialog.Builder(this)
                    .setTitle("課表資料有誤")
                    .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            onCancel();
                        }
                    })
                    .show();
        }
    }

    private void initScreen() {
        // readIntent runs first because bindLessonInfo needs its parsed JSON, and the views and
        // listeners must be bound before bindLessonInfo touches layouts and adapters.
        readIntent();

        accountData = AccountRepository.getInstance(this).getAccount();
        filePicker = new FilePicker(this);
        inflater = LayoutInflater.from(this);
        // The role string becomes mode; showStudent, submitScores, onConfirm and the image results
        // read it to pick the teacher or the student fields.
        mode = accountData.getRole();
        imageTools = new ImageTools(this);


        showToolbar("學習歷程紀錄");
        // Both keypad fragments are created with this activity as argument, so their key presses
        // land in onDigitEntered, onEnter and the related methods below.
        setupKeypad();
        setupNumpad();
        bindViews();
        setupListeners();

        if (lessonInfo != null) {
            bindLessonInfo();
        }
    }

    /**
     * Fills the header, the test summary and the feature tags, builds rows from the class roster
     * and earlier values, then attaches the list and spinner adapters. Three separate try blocks
     * let a failure in one part leave the others filled.
     */
    private void bindLessonInfo() {
        try {
            String clsname = lessonInfo.has("clsname") ? lessonInfo.getString("clsname") : "";
            String subname = lessonInfo.has("subname") ? lessonInfo.getString("subname") : "";
            String tea = lessonInfo.has("teaStr") ? lessonInfo.getString("teaStr") : "";
            String stime = lessonInfo.has("stime") ? lessonInfo.getString("stime") : "";
            String etime = lessonInfo.has("etime") ? lessonInfo.getString("etime") : "";

            // Header shows the subject name followed by the formatted start and end times in
            // parentheses; the class name goes to its own text view.
            String text = String.format("%s(%s-%s)", subname, DateTools.formatTime(stime), DateTools.formatTime(etime));
            clsText.setText(text);
            teaText.setText(tea);
            lsnNameText.setText(clsname);

            // Defaults to the current timestamp and is replaced by the test date when an existing
            // record id was given.
            selectedDate = DateTools.currentTimestamp(8);

            if (recordId > 0) {
                selectedDate = testInfo.has("date") ? testInfo.getString("date") : DateTools.currentTimestamp(8);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            String subname = testInfo.has("name") ? testInfo.getString("name") : "";
            String date = testInfo.has("date") ? testInfo.getString("date") : "";
            date = DateTools.formatWithPattern(date, false, "7");
            // The date line is the date formatted with pattern "7" followed by its weekday wrapped
            // in parentheses; both read the raw date from testInfo.
            date = String.format("%s%s", date, DateTools.wrapWeekday(testInfo.has("date") ? testInfo.getString("date") : "", "(", ")"));

            JSONArray testList = testInfo.has("testlist") ? testInfo.getJSONArray("testlist") : new JSONArray();
            String testlist = "";
            // Builds the merge text from the test list codes. Codes "2" and "3" add 、 before
            // themselves when text already exists, "1" and "0" never do, and unknown codes are
            // skipped; e.g. ["1","3"] gives 定期一、定期三. Each element is cast to String, so the codes
            // must be JSON strings.
            for (int i = 0; i < testList.length(); i++) {
                String s = (String) testList.get(i);
                switch (s) {
                    case "1":
                        testlist = testlist.concat("定期一");
                        break;
                    case "2":
                        if (testlist.equals("")) {
                            testlist = testlist.concat("定期二");
                        } else {
                            testlist = testlist.concat("、定期二");
                        }
                        break;
                    case "3":
                        if (testlist.equals("")) {
                            testlist = testlist.concat("定期三");
                        } else {
                            testlist = testlist.concat("、定期三");
                        }
                        break;
                    case "0":
                        testlist = testlist.concat("學期");
                        break;
                    default:
                        break;
                }
            }

            // An empty list still produces the surrounding text, with nothing between the two
            // spaces.
            testlist = String.format("併入 %s 成績計算", testlist);

            JSONArray teatypelist = testInfo.has("inputtypelist") ? testInfo.getJSONArray("inputtypelist") : new JSONArray();
            JSONArray stdtypelist = testInfo.has("stdinputtypelist") ? testInfo.getJSONArray("stdinputtypelist") : new JSONArray();

            ArrayList<JSONObject> items = new ArrayList<>();

            // teaFlags has one slot per feature label; stdFlags is sized from the sub-feature
            // labels plus one, and both are indexed by the parsed type codes below.
            teaFlags = new int[ReportLabels.featureLabels.length];
            stdFlags = new int[ReportLabels.subFeatureLabels.length + 1];

            // Each teacher code from 0 to 4 adds a tag named from featureLabels, sets its flag and
            // shows the matching teacher layout. Codes outside that range or that fail to parse
            // are skipped, and code 4 sets a flag and a tag but shows no layout.
            for (int i = 0; i < teatypelist.length(); i++) {
                String s = (String) teatypelist.get(i);
                try {
                    int index = Integer.parseInt(s);
                    if (index >= 0 && index < 5) {
                        String s1 = ReportLabels.featureLabels[index];

                        JSONObject item = new JSONObject();
                        item.put("name", s1);
                        item.put("type", "0");
                        items.add(item);

                        teaFlags[index] = 1;

                        switch (index) {
                            case 0:
                                teaScoreLayout.setVisibility(View.VISIBLE);
                                break;
                            case 1:
                                teaHardLayout.setVisibility(View.VISIBLE);
                                break;
                            case 2:
                                teaDescriptionLayout.setVisibility(View.VISIBLE);
                                break;
                            case 3:
                                teaFileLayout.setVisibility(View.VISIBLE);
                                break;
                            default:
                                break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            // Student codes work the same way with tag type "1"; code 0 sets a flag and a tag but
            // shows no student layout, since the student block has no score field.
            for (int i = 0; i < stdtypelist.length(); i++) {
                String s = (String) stdtypelist.get(i);
                try {
                    int index = Integer.parseInt(s);

                    if (index >= 0 && index < 5) {
                        String left = ReportLabels.featureLabels[index];

                        JSONObject item = new JSONObject();
                        item.put("name", left);
                        item.put("type", "1");
                        items.add(item);

                        stdFlags[index] = 1;
                        switch (index) {
                            case 1:
                                stdHardLayout.setVisibility(View.VISIBLE);
                                break;
                            case 2:
                                stdDescriptionLayout.setVisibility(View.VISIBLE);
                                break;
                            case 3:
                                stdFileLayout.setVisibility(View.VISIBLE);
                                break;
                            default:
                                break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            titleText.setText(subname);
            dateText.setText(date);
            typeText.setText(testlist);
            // Each tag carries its side in "type"; "1" gets the purple background and any other
            // value the green one.
            flowLayout.setAdapter(new TagAdapter<JSONObject>(items) {
                @Override
                public void onSelected(int position, View itemView) {
                    super.onSelected(position, itemView);
                }

                @Override
                public View getView(FlowLayout parent, int position, JSONObject item) {
                    View v = inflater.inflate(R.layout.models_lsnmgt_learn_record_list_lib_item, parent, false);
                    LinearLayout layout = v.findViewById(R.id.layout);
                    AlleTextView text = v.findViewById(R.id.text);

                    try {
                        String s = item.has("name") ? item.getString("name") : "";
                        String type = item.has("type") ? item.getString("type") : "";
                        text.setText(s);
                        if (type.equals("1"))
                            layout.setBackgroundResource(R.drawable.pub_btn_purple_press6);
                        else
                            layout.setBackgroundResource(R.drawable.pub_btn_green_press4);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    return v;
                }

            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // The class number is split by position, e.g. "305" gives grade "3" and class "05"; a
            // value shorter than three characters throws here, and the catch leaves rows empty.
            clsNo = lessonInfo.has("clsno") ? lessonInfo.getString("clsno") : "";
            subNo = lessonInfo.has("subno") ? lessonInfo.getString("subno") : "";

            String grade = clsNo.substring(0, 1);
            String cls = clsNo.substring(1, 3);
            StudentStore studentStore = StudentStore.getInstance(this);
            studentList = studentStore.listByNames(grade, cls);

            // Earlier values are keyed by the student id as a string, e.g. data["1234"]; a student
            // without an entry gets empty values.
            JSONObject left = testInfo.has("data") ? testInfo.getJSONObject("data") : new JSONObject();//歷史成績

            AppLog.d(className,"scoreObj = "+left);

            for (int i = 0; i < studentList.size(); i++) {
                JSONObject item = new JSONObject();
                StudentInfo std = studentList.get(i);//學生的資料，從資料庫取來的
                AppLog.d(className,"obj =   "+std);
                String schno = accountData.getSchno();
                Integer stdid = std.getStdId();
                String no = std.getSeatNo() + getString(R.string.seatno_unit);
                // When the seat string is zero-padded, as with "05", the first character is cut
                // from the display text so it reads 5 plus the unit, while "no" keeps the raw
                // seat. A non-numeric seat throws here and ends the loop through the catch.
                if (Integer.parseInt(std.getSeatNo()) < 10) {//座號小於 10 時去掉第一個字元
                    StringBuilder seatLabel = new StringBuilder(no);
                    seatLabel = seatLabel.deleteCharAt(0);
                    no = seatLabel.toString();
                }
                JSONObject score = left.has(std.getStdId()+"") ? left.getJSONObject(std.getStdId()+"") : new JSONObject();//單個學生歷史成績
                String scoreStr = score.has("score") ? score.getString("score") : "";
                AppLog.d(className,"s = "+scoreStr);
                scoreStr = scoreStr + "";
                // Drops a trailing .0 so stored numbers read as whole scores, e.g. "85.0" becomes
                // "85" and "100.0" becomes "100".
                if (scoreStr.endsWith(".0")) {
                    scoreStr = scoreStr.replace(".0", "");
                }
                String effortLevel = score.has("effort_level") ? score.getString("effort_level") : "";
                String qualDesp = score.has("qual_desp") ? score.getString("qual_desp") : "";
                String url = score.has("file") ? score.getString("file") : "";
                String stdEffortLevel = score.has("std_effort_level") ? score.getString("std_effort_level") : "";
                String stdQualDesp = score.has("std_qual_desp") ? score.getString("std_qual_desp") : "";
                String stdUrl = score.has("std_file") ? score.getString("std_file") : "";

                item.put("schno", schno);
                item.put("stdid", stdid);
                item.put("name", std.getName());
                item.put("number", no);
                item.put("stdid", std.getStdId());
                item.put("no", std.getSeatNo());
                item.put("sex", std.getSex());
                item.put("score", scoreStr);
                item.put("effort_level", effortLevel);
                item.put("qual_desp", qualDesp);
                item.put("file", url);
                item.put("std_effort_level", stdEffortLevel);
                item.put("std_qual_desp", stdQualDesp);
                item.put("std_file", stdUrl);

                // Row order follows StudentStore; onReset searches by seat number instead of by
                // position.
                rows.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The adapter reads rows directly, so it is created after the loop and sees every row on
        // its first bind.
        scoreAdapter = new ScoreListAdapter(this);
        recyclerView.setAdapter(scoreAdapter);

        // One adapter over groupNames serves both spinners, keeping position i tied to
        // effortLevels[i] on either side.
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, groupNames);

        hardSpinner.setAdapter(adapter);
        stdHardSpinner.setAdapter(adapter);

        // A student account cannot change the shown student: the change button is hidden and the
        // detail panel opens on the row whose stdid matches the user id, or on row 0 when none
        // matches.
        if (accountData.getRole().equals("std")) {
            changeButton.setVisibility(View.GONE);
            //成績登錄只顯示該生登入的那筆
            int index = 0;
            try {
                for (int i = 0; i < rows.size(); i++) {
                    int stdid = rows.get(i).getInt("stdid");
                    if (String.valueOf(stdid).equals(accountData.getUserid())) {
                        index = i;
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            showStudent(index);
        }
    }

    /**
     * Looks up every view once; setupListeners and bindLessonInfo need these fields filled before
     * they run.
     */
    private void bindViews() {
        clsText = findViewById(R.id.clsText);
        lsnNameText = findViewById(R.id.lsnNameText);
        teaText = findViewById(R.id.teaText);
        closeButton = findViewById(R.id.closeBtn);
        settingLayout = findViewById(R.id.settingLayout);
        indexText = findViewById(R.id.indexText);
        titleText = findViewById(R.id.titleText);
        dateText = findViewById(R.id.dateText);
        typeText = findViewById(R.id.typeText);
        flowLayout = findViewById(R.id.flowLayout);
        moreButton = findViewById(R.id.moreBtn);

        scoreLayout = findViewById(R.id.scoreLayout);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, RecyclerView.VERTICAL));

        // This snapping layout manager is the one onEnter asks to scroll.
        layoutManager = new SnappingLinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        detailLayout = findViewById(R.id.detailLayout);
        photoImage = findViewById(R.id.image);
        noText = findViewById(R.id.noText);
        nameText = findViewById(R.id.nameText);
        sexText = findViewById(R.id.sexText);
        changeButton = findViewById(R.id.changeBtn);

        teaLayout = findViewById(R.id.teaLayout);
        teaScoreLayout = findViewById(R.id.teaScoreLayout);
        teaHardLayout = findViewById(R.id.teaHardLayout);
        teaDescriptionLayout = findViewById(R.id.teaDescriptionLayout);
        teaFileLayout = findViewById(R.id.teaFileLayout);
        teaFileBtn = findViewById(R.id.teaFileBtn);
        scoreEdit = findViewById(R.id.teaScoreEdit);
        descriptionEdit = findViewById(R.id.teaDescriptionEdit);

        hardSpinner = findViewById(R.id.teaHardSpinner);
        releaseSwitch = findViewById(R.id.releaseBtn);
        teaFileImage = findViewById(R.id.teaFileImage);

        stdLayout = findViewById(R.id.stdLayout);
        stdHardLayout = findViewById(R.id.stdHardLayout);
        stdDescriptionLayout = findViewById(R.id.stdDescriptionLayout);
        stdFileLayout = findViewById(R.id.stdFileLayout);
        stdFileBtn = findViewById(R.id.stdFileBtn);
        stdDescriptionEdit = findViewById(R.id.stdDescriptionEdit);
        stdHardSpinner = findViewById(R.id.stdHardSpinner);
        stdFileImage = findViewById(R.id.stdFileImage);

        changeLayout = findViewById(R.id.changeLayout);
        changeNoEdit = findViewById(R.id.changeNoEdit);
    }

    /**
     * Same add-or-replace pattern as showToolbar, for the keypad container.
     */
    private void setupKeypad() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        Fragment frag = manager.findFragmentById(R.id.keyboardLayout);

        numKeypadFragment = new NumKeypadFragment(this);
        if (frag == null) {
            ft.add(R.id.keyboardLayout, numKeypadFragment);
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.keyboardLayout, numKeypadFragment);
            ft.commitAllowingStateLoss();
        }
    }

    private void setupNumpad() {
        FrameLayout keyboardLayout = findViewById(R.id.keyboardLayout2);
        ViewGroup.LayoutParams params = keyboardLayout.getLayoutParams();
        // The lower keypad area is sized to half the screen height reported by the app.
        params.height = schoolApp.getScreenHeight() / 2;
        // Second keypad goes into keyboardLayout2, added or replaced in the same way as the first.
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        Fragment frag = manager.findFragmentById(R.id.keyboardLayout2);

        numpadFragment = new NumpadFragment(this);
        if (frag == null) {
            ft.add(R.id.keyboardLayout2, numpadFragment);
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.keyboardLayout2, numpadFragment);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Switches to the two-character limit that onDigitEntered uses for capping and advancing.
     */
    @Override
    public void onDigital2() {
        digitLimit = 2;
        Toast.makeText(this, R.string.test_switch_two_digital_type, Toast.LENGTH_SHORT).show();
    }

    /**
     * Searches rows for the seat number typed in the change box, comparing as integers so "5"
     * matches a stored "05". The first match opens the detail panel and closes the box;
     * non-numeric input is caught and only logged, and no match shows a toast.
     */
    @Override
    public void onReset() {
        try {
            int inputNo = Integer.parseInt(changeNoEdit.getText().toString());
            boolean isFound = false;
            for (int i = 0; i < rows.size(); i++) {
                String s = rows.get(i).getString("no");
                int no = Integer.parseInt(s);
                if (no == inputNo) {
                    showStudent(i);
                    changeLayout.setVisibility(View.GONE);
                    isFound = true;
                    break;
                }
            }
            if (!isFound)
                Toast.makeText(this, "找不到學生", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the limit to 4, which onDigitEntered uses for scores with one decimal such as 85.5.
     */
    @Override
    public void onDigital3() {
        digitLimit = 4;
        Toast.makeText(this, R.string.test_switch_three_digital_type, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the save request from every row and the feature flags and posts it with
     * updateUsualDat; the response comes back in onSuccess or onFailure. A missing inputtypelist
     * or stdinputtypelist, or a missing id for an existing record, throws out of the outer try and
     * nothing is sent.
     */
    protected void submitScores() {
        JSONObject json = new JSONObject();//parent
        JSONObject data = new JSONObject();//data["數字1_數字2_數字3"] = 數字4
        // 數字1 老師 0 學生 1
        // 數字2 成績 0 努力程度 1 歷程描述 2 相關檔案 3
        // 數字3 學生的index  （index不一定等於座號）
        // 數字4 值
        JSONArray teaPhotoList = new JSONArray();//老師夾檔名
        JSONArray stdPhotoList = new JSONArray();//學生夾檔名
        JSONArray stdList = new JSONArray();//student
        try {
            // Example: row 2 with score "85" and teaFlags[0] set adds "0_0_2": "85" to data.
            for (int i = 0; i < rows.size(); i++) {
                JSONObject student = rows.get(i);//一個學生

                JSONObject stdItem = new JSONObject();//for student
                // An exception inside one row is logged and the row's student entry is still
                // appended; stdid is put last, so that entry then stays empty.
                try {
                    int stdid = student.getInt("stdid");
                    if (teaFlags[0] == 1) {
                        String score = student.has("score") ? student.getString("score") : "";
                        AppLog.d(className,"score = "+score);
                        // 無成績 and empty scores are left out of data instead of being sent as blank
                        // values.
                        if (score.equals("無成績")) score = "";
                        String key = "0_0_" + i;
                        if (!score.equals("")) {//判斷如果不是空值
                            data.put(key, score);
                        }
                    }

                    // Effort and description keys are written whenever their flag is set, even
                    // with empty values, unlike the score.
                    if (teaFlags[1] == 1) {
                        String key = "0_1_" + i;
                        data.put(key, student.get("effort_level"));
                    }

                    if (teaFlags[2] == 1) {
                        String key = "0_2_" + i;
                        data.put(key, student.get("qual_desp"));
                    }

                    // The teacher file key is written when either side has the file field enabled.
                    // Its value is the "file" name, which onSuccess replaces with the server file
                    // name after a teacher upload.
                    if (teaFlags[3] == 1 || stdFlags[3] == 1) {
                        String key = "0_3_" + i;
                        data.put(key, student.get("file"));

                        // Only rows with a new local image go into a file list; mode decides both
                        // the list and whether file or std_file supplies the name. filesavepath is
                        // read from the row, where onSuccess stores it after the upload.
                        boolean needUpload = student.has("needUpload") ? student.getBoolean("needUpload") : false;//顯示要不要傳
                        if (needUpload) {
                            JSONObject photojson = new JSONObject();
                            photojson.put("filename", student.getString(mode.equals("sch") ? "file" : "std_file"));
                            photojson.put("filesavepath", student.getString("filesavepath"));
                            if (mode.equals("sch"))
                                teaPhotoList.put(photojson);
                            else
                                stdPhotoList.put(photojson);
                        }

                    }

                    if (stdFlags[1] == 1) {
                        String key = "1_1_" + i;
                        data.put(key, student.get("std_effort_level"));
                    }

                    if (stdFlags[2] == 1) {
                        String key = "1_2_" + i;
                        data.put(key, student.get("std_qual_desp"));
                    }

                    if (stdFlags[3] == 1) {
                        String key = "1_3_" + i;
                        data.put(key, student.get("std_file"));
                    }

                    stdItem.put("stdid", stdid);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                stdList.put(stdItem);
            }

            json.put("student", stdList);
            json.put("data", data);

            json.put("filelist", teaPhotoList);
            json.put("stdfilelist", stdPhotoList);

            json.put("clsno", clsNo);

            // A new record sends the intent's record id; an existing one sends the id from
            // testInfo.
            if (isNew) {
                json.put("id", recordId);
            } else {
                json.put("id", testInfo.get("id"));
            }

            // The type lists are sent back as received, so the server sees the same enabled fields
            // that built the flags here.
            json.put("inputtypelist", testInfo.get("inputtypelist"));
            json.put("stdinputtypelist", testInfo.get("stdinputtypelist"));

            json.put("usual_edit_type", "all");
            ScoreMgtApi api = new ScoreMgtApi(this);
            api.updateUsualDat(schoolApp.getServerUrl(), json, schoolApp.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts one image upload for row i with an empty data object and the app's server URL and
     * token. onSuccess reads the number after scoreUpload_ in the callback name as a row index, so
     * i must be the row's position in rows.
     */
    public void uploadPhoto(String url, int i) {
        JSONObject data = new JSONObject();
        UploadService fileUploader = new UploadService(this);
        String apiUrl = schoolApp.getServerUrl();
        fileUploader.uploadScoreFile(apiUrl, data, schoolApp.getAccessToken(), url, i);
    }

    /**
     * For staff, back steps out one layer at a time: the seat-number box first, then the detail
     * panel back to the list, then the screen. A student account closes the screen at once.
     */
    @Override
    public void onCancel() {
        if (accountData.getRole().equals("std")) {
            finish();
        } else {
            if (changeLayout.getVisibility() == View.VISIBLE) {
                changeLayout.setVisibility(View.GONE);
            } else if (detailLayout.getVisibility() == View.VISIBLE) {
                detailLayout.setVisibility(View.GONE);
                scoreLayout.setVisibility(View.VISIBLE);
                scoreAdapter.notifyDataSetChanged();
                // notifyDataSetChanged rebinds the list with values edited in the panel, and
                // pendingFocus lets that rebind focus the first score field.
                pendingFocus = true;
            } else {
                finish();
            }
        }
    }

    /**
     * Keypad characters go into the seat-number box at the cursor position.
     */
    @Override
    public void onItemPicked(String item) {
        changeNoEdit.getText().insert(changeNoEdit.getSelectionStart(), item);
    }

    /**
     * Uploads before saving. With a teacher account and the teacher file field on, or otherwise
     * whenever the student file flag is set, each row marked needUpload is counted and uploaded.
     * If none are marked, the save goes out at once; otherwise onSuccess sends it when the last
     * upload returns.
     */
    @Override
    public void onConfirm() {
        if (mode.equals("sch") && teaFlags[3] == 1) {
            // Reset before counting so an earlier confirm leaves no stale count behind.
            pendingUploads = 0;

            for (int i = 0; i < rows.size(); i++) {
                JSONObject std = rows.get(i);
                try {
                    boolean isUsual = std.has("needUpload") ? std.getBoolean("needUpload") : false;
                    if (isUsual) {
                        pendingUploads++;
                        String url = std.has("picturePath") ? std.getString("picturePath") : "";

                        uploadPhoto(url, i);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (pendingUploads == 0) {
                submitScores();
            }
        } else if (stdFlags[3] == 1) {
            pendingUploads = 0;

            for (int i = 0; i < rows.size(); i++) {
                JSONObject std = rows.get(i);
                try {
                    boolean isUsual = std.has("needUpload") ? std.getBoolean("needUpload") : false;
                    if (isUsual) {
                        pendingUploads++;
                        String url = std.has("picturePath") ? std.getString("picturePath") : "";

                        uploadPhoto(url, i);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (pendingUploads == 0) {
                submitScores();
            }
        } else {
            // No file field applies, so there is nothing to upload and the save is sent
            // immediately.
            submitScores();
        }
    }

    /**
     * 2 or 4, set by onDigital2 and onDigital3; onDigitEntered uses it both to cap input and to
     * decide when to advance.
     */
    private int digitLimit = 2;

    /**
     * Applies one keypad digit to the focused field and, when that field sits in the list, copies
     * the result into the row at currentIndex. In limit 2 a digit is only added while fewer than
     * two characters are present.
     */
    @Override
    public void onDigitEntered(String num) {
        View v = getWindow().getCurrentFocus();

        // The exact-class check handles only views whose runtime class is EditText itself; any
        // subclass goes to the log branch.
        if (v != null && v.getClass() == EditText.class) {
            EditText input = (EditText) v;
            Editable editable = input.getText();
            // The 無成績 marker is cleared first so it is never mixed into a number.
            if (editable.toString().equals("無成績")) {
                editable.clear();
            }

            int cursorPos = input.getSelectionStart();

            if (digitLimit == 2) {
                if (editable.length() < 2) {
                    editable.insert(cursorPos, num);
                }
            } else {
                if (editable.length() < 2) {
                    editable.insert(cursorPos, num);
                } else if (editable.length() == 2) {
                    editable.insert(cursorPos, ".");
                    editable.insert(cursorPos + 1, num);

                } else if (editable.length() == 3 && editable.toString().contains(".")) {
                    editable.insert(cursorPos, num);
                }
            }

            // Keypad edits go to the row that last focused a list score field (currentIndex). This
            // is not currentPos, which the detail panel uses. Fields outside the list are skipped.
            if (recyclerView.findContainingItemView(input) != null) {
                JSONObject std = rows.get(currentIndex);
                try {
                    std.put("score", editable.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Moves on once the length reaches the limit, e.g. two digits in limit 2, or when the
            // text is one of the fixed values.
            if (editable.length() >= digitLimit || editable.toString().equals("100") || editable.toString().equals("缺考") || editable.toString().equals("轉出")) {
                onEnter();
            }
        } else {
            AppLog.d(className, "return");
        }
    }

    /**
     * Deletes the character before the cursor, or clears the 無成績 marker whole, then copies the
     * result into the row at currentIndex when the field is in the list.
     */
    @Override
    public void onBackspace() {
        View v = getWindow().getCurrentFocus();

        if (v != null && v.getClass() == EditText.class) {
            EditText input = (EditText) v;
            Editable editable = input.getText();
            int cursorPos = input.getSelectionStart();
            if (editable.toString().equals("無成績"))
                editable.clear();
            else if (cursorPos > 0) {
                editable.delete(cursorPos - 1, cursorPos);
            }

            if (recyclerView.findContainingItemView(input) != null) {
                JSONObject std = rows.get(currentIndex);
                try {
                    std.put("score", editable.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            AppLog.d(className, "return");
        }
    }

    /**
     * Moves focus to the next field below and puts its cursor at the end; a neighbour that is not
     * an EditText makes the cast fail, which is caught.
     */
    @Override
    public void onEnter() {
        View v = getWindow().getCurrentFocus();

        if (v != null && v.getClass() == EditText.class) {
            EditText input = (EditText) v;
            View next = input.focusSearch(View.FOCUS_DOWN);

            if (next != null) {
                next.requestFocus();

                try {
                    ((EditText) next).setSelection(((EditText) next).getText().length());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // currentIndex is set by each row's focus listener, so after the focus move it
                // names the newly focused list row; the list scrolls toward the row one above it.
                int start = currentIndex - 1;
                layoutManager.smoothScrollToPosition(recyclerView, null, start);
            }

            // On the last row focus is cleared, so further keypad presses fall to the log branch
            // until a field is touched again.
            if (currentIndex == rows.size() - 1) {
                input.clearFocus();
            }
        } else {
            AppLog.d(className, "return");
        }
    }

    @Override
    public void onReset2() {
        onCancel();
    }

    /**
     * Backspace for the seat-number box: removes the character before the cursor and does nothing
     * at the start or on empty text.
     */
    @Override
    public void onRefresh() {
        Editable editable = changeNoEdit.getText();
        int cursorPos = changeNoEdit.getSelectionStart();
        if (editable != null && cursorPos > 0) {
            editable.delete(cursorPos - 1, cursorPos);
        }
    }

    /**
     * Replaces the focused value with 轉出生, copies it into the list row at currentIndex, and
     * advances to the next field.
     */
    @Override
    public void onOutClick() {
        View v = getWindow().getCurrentFocus();

        if (v != null && v.getClass() == EditText.class) {
            EditText input = (EditText) v;
            Editable editable = input.getText();
            editable.clear();
            editable.insert(0, "轉出生");
            if (recyclerView.findContainingItemView(input) != null) {
                JSONObject std = rows.get(currentIndex);
                try {
                    std.put("score", editable.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


            onEnter();
        } else {
            AppLog.d(className, "return");
        }
    }

    /**
     * Same as onOutClick with 缺考 as the value.
     */
    @Override
    public void onMissTest() {
        View v = getWindow().getCurrentFocus();

        if (v != null && v.getClass() == EditText.class) {
            EditText input = (EditText) v;
            Editable editable = input.getText();
            editable.clear();
            editable.insert(0, "缺考");
            if (recyclerView.findContainingItemView(input) != null) {
                JSONObject std = rows.get(currentIndex);
                try {
                    std.put("score", editable.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            onEnter();
        } else {
            AppLog.d(className, "return");
        }
    }

    /**
     * Shows the raw response; an upload failure also lowers pendingUploads, but submitScores is
     * only started from onSuccess.
     */
    @Override
    public void onFailure(JSONObject response, String apiName) {
        Toast.makeText(this, response.toString(), Toast.LENGTH_LONG).show();

        if (apiName.startsWith("scoreUpload_")) {
            pendingUploads--;
        }
    }

    /**
     * Results are used only with RESULT_OK, so a cancelled picker or camera leaves the row
     * unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            // The 9973 result goes through filePicker. Every selected file is written into the
            // same row at currentPos, so with several files the last one stays as picturePath and
            // preview.
            if (requestCode == 9973) {
                filePicker.handleActivityResult(requestCode, resultCode, data);

                File[] files = filePicker.getSelectedFiles();
                if (files == null) return;

                for (int i = 0; i < files.length; i++) {
                    String url = files[i].getAbsolutePath();
                    JSONObject std = rows.get(currentPos);
                    try {
                        std.put("picturePath", url);
                        std.put("needUpload", true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The preview goes to the teacher or the student image by mode; needUpload
                    // itself does not record the side, which submitScores and onSuccess take from
                    // mode again.
                    if (mode.equals("sch")) {
                        teaFileImage.setVisibility(View.VISIBLE);
                        Glide.with(this).load(url).into(teaFileImage);

                        teaFileImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showFullImage(url);
                            }
                        });
                    } else {
                        stdFileImage.setVisibility(View.VISIBLE);
                        Glide.with(this).load(url).into(stdFileImage);

                        stdFileImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showFullImage(url);
                            }
                        });
                    }
                }

            } else if (requestCode == 9981) {
                // The 9981 result uses the file from captureImage; fixOrientation is applied to it
                // before its path is stored and previewed.
                if (cameraFile != null) {
                    imageTools.fixOrientation(cameraFile);
                    String url = cameraFile.getAbsolutePath();
                    JSONObject std = rows.get(currentPos);
                    try {
                        std.put("picturePath", url);
                        std.put("needUpload", true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (mode.equals("sch")) {
                        teaFileImage.setVisibility(View.VISIBLE);
                        Glide.with(this).load(url).into(teaFileImage);
                        teaFileImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showFullImage(url);
                            }
                        });
                    } else {
                        stdFileImage.setVisibility(View.VISIBLE);
                        Glide.with(this).load(url).into(stdFileImage);
                        stdFileImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showFullImage(url);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * schoolApp is set before initScreen because setupNumpad and the upload and save code read it,
     * and setContentView must come before the view lookups.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        schoolApp = SchoolApp.getInstance();
        schoolApp.registerActivity(this);
        setContentView(R.layout.models_lsnmgt_learn_record_new_data);
        initScreen();
    }

    /**
     * Back goes through onCancel so it closes one layer at a time; repeated events from a held key
     * go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        // If it wasn't the Back key, bubble up to the default system behavior
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sets 100 in the focused field, copies it into the list row at currentIndex, and advances.
     */
    @Override
    public void onNum100() {
        View v = getWindow().getCurrentFocus();

        if (v != null && v.getClass() == EditText.class) {
            EditText input = (EditText) v;
            Editable editable = input.getText();
            editable.clear();
            editable.insert(0, "100");
            if (recyclerView.findContainingItemView(input) != null) {
                JSONObject std = rows.get(currentIndex);
                try {
                    std.put("score", editable.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            onEnter();
        } else {
            AppLog.d(className, "return");
        }
    }

    /**
     * Handles the save response and each upload response. A save finishes the screen with
     * RESULT_OK. An upload callback lowers pendingUploads, stores the first returned file's name
     * and paths in its row, and submits once no uploads remain.
     */
    @Override
    public void onSuccess(JSONArray response, String apiName, JSONObject obj) throws JSONException {
        AppLog.d(className, "ApiName = " + apiName + " para = " + response);

        switch (apiName) {
            case "updateUsualdat":
            case "SetScoreData":
                Toast.makeText(this, R.string.save_success, Toast.LENGTH_LONG).show();
                setResult(RESULT_OK);
                finish();
                break;
            default:
                if (apiName.startsWith("scoreUpload_")) {
                    // e.g. "scoreUpload_3" gives row 3; the part after the first underscore must
                    // be a plain row number.
                    String rowIndex = apiName.split("_")[1];

                    pendingUploads--;

                    if (response.length() > 0) {
                        JSONObject uploadResult = response.getJSONObject(0);

                        if (uploadResult.has("file_list")) {
                            JSONArray fileArray = uploadResult.getJSONArray("file_list");
                            if (fileArray.length() > 0) {
                                JSONObject file = fileArray.getJSONObject(0);
                                // A null filefullpath leaves the row unchanged, so its local file
                                // name is not replaced.
                                if (!file.isNull("filefullpath")) {
                                    String savepath = file.has("filesavepath") ? file.getString("filesavepath") : "";
                                    String name = file.has("filename") ? file.getString("filename") : "";
                                    String path = file.has("filefullpath") ? file.getString("filefullpath") : "";

                                    JSONObject left = rows.get(Integer.parseInt(rowIndex));
                                    // The server file name replaces the local one under file or
                                    // std_file by mode, and filesavepath is what submitScores
                                    // later sends in the file list.
                                    left.put(mode.equals("sch") ? "file" : "std_file", name);
                                    left.put("filefullpath", path);
                                    left.put("filesavepath", savepath);
                                    AppLog.d(className, "photojson = " + left);
                                }
                            }
                        }
                    }
                    if (pendingUploads == 0) {
                        submitScores();
                    }
                }
                break;
        }
    }

    /**
     * Score list over rows: each item shows photo, seat text, name and an editable score. Tapping
     * an item opens the detail panel, and focusing its score sets currentIndex for the keypad.
     */
    public class ScoreListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;

        class ScoreViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            RoundedImageView photoView;
            AlleTextView numberText;
            AlleTextView nameText;
            EditText scoreEdit;

            ScoreViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                photoView = itemView.findViewById(R.id.image);
                numberText = itemView.findViewById(R.id.number);
                nameText = itemView.findViewById(R.id.name);
                scoreEdit = itemView.findViewById(R.id.score);

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // getAdapterPosition is read at click time, so it follows the row
                        // currently bound to this holder.
                        showStudent(getAdapterPosition());
                    }
                });

                // Same keyboard-suppressing touch handling as the seat box, so scores are typed
                // with the keypad fragments instead of the soft keyboard.
                scoreEdit.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        int inType = scoreEdit.getInputType();
                        scoreEdit.setInputType(InputType.TYPE_NULL); // disable soft input
                        scoreEdit.onTouchEvent(motionEvent); // call native handler
                        scoreEdit.setInputType(inType); // restore input type
                        Editable editable = scoreEdit.getText();
                        if (editable instanceof Spannable) {
                            Selection.setSelection(editable, editable.length());
                        }
                        return true;
                    }
                });
            }
        }

        public ScoreListAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_lsnmgt_learn_record_new_list_item, parent, false);
            return new ScoreViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            JSONObject std = rows.get(position);
            ScoreViewHolder holder = (ScoreViewHolder) viewHolder;
            try {
                String name = std.has("name") ? std.getString("name") : "";
                String no = std.has("number") ? std.getString("number") : "";
                String score = std.has("score") ? std.getString("score") : "";
                // color falls back to black when the row has none.
                int color = std.has("color") ? std.getInt("color") : Color.BLACK;

                String schno = std.has("schno") ? std.getString("schno") : "";
                Integer stdid = std.has("stdid") ? std.getInt("stdid") : 0;

                PersonalPhotoLoader.showStudentPhoto(holder.photoView, schno, stdid);

                holder.nameText.setText(name);
                holder.numberText.setText(no);
                holder.scoreEdit.setText(score);
                holder.scoreEdit.setTextColor(color);

                // Replaced on every bind, so a recycled holder reports the position it is bound to
                // now.
                holder.scoreEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (hasFocus) {
                            currentIndex = position;
                        }
                    }
                });

                // The first bind after pendingFocus is set consumes it; only position 0 then takes
                // focus, so if another row binds first, no field is focused.
                if (pendingFocus) {
                    pendingFocus = false;
                    if (position == 0)
                        holder.scoreEdit.requestFocus();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }
}
