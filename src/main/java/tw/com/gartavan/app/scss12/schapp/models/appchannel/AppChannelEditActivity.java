/*
 * Screen for composing a new channel announcement or editing an existing one, read from intent
 * extras. setUp binds the form, fills it in edit mode, and starts several AnnPushApi requests.
 * onSuccess routes each response by api name into the tag layouts, radios, option lists or saved
 * groups. annJson holds the attachment, photo and URL arrays, personList holds the audience rows,
 * and the view helpers redraw both after every change. On save, submitAnn first uploads every item
 * flagged isNew plus any new cover. onUploadResult counts the replies and calls saveAnnouncement
 * once all have arrived; that call posts the whole form.
 */
package tw.com.gartavan.app.scss12.schapp.models.appchannel;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.askjeffreyliu.flexboxradiogroup.FlexBoxSingleCheckableGroup;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.zhy.view.flowlayout.TagFlowLayout;

import app.api.AnnPushApi;
import app.api.UploadService;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import com.zhy.view.flowlayout.FlowLayout;
import app.model.AccountData;
import files.FilePicker;
import app.util.DateTools;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.CameraHelper;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImagePreviewDialog;

/**
 * Both ActionListener and ApiCallback are implemented, so the network layer can report results
 * through onSuccess and onFailure, and onCancel is the single exit path that finishes the screen.
 * Most state lives in fields because dialog listeners, adapters and API callbacks all read and
 * write the same form data.
 */
public class AppChannelEditActivity extends NetworkStatusActivity
        implements ApiCallback, ActionListener {

    /**
     * The class name after its last dot, used as the log tag in every AppLog call in this class.
     */
    private final String simpleName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private ToolbarFragment toolbarFragment;
    private CardView saveBtn2, sendBtn2;
    private CardView saveBtn, sendBtn, picBtn, takePicBtn, fileBtn, urlBtn, personBtn;
    private LayoutInflater inflater;
    private RecyclerView personRecycler;
    private LinearLayout sdateBtn, edateBtn, picLayout, fileLayout, urlLayout;
    private ConstraintLayout opnLibView, opnImptView, publicToView;
    private CheckBox schoolSyncCheck, commonCheck;
    private RelativeLayout picViewLayout;
    private ImageView picView, picViewDelBtn;
    private AlleTextView picTitle;
    private RadioGroup audienceGroup, opnImptRadioGroup;
    private RadioButton privateRadio, publicRadio;
    private AlleTextView sdateText, edateText, contentEmsText, titleEmsText;
    private EditText titleEdit, contentEdit;
    private TagFlowLayout issueLibLayout, publicSyncLayout, opnLibLayout;
    /**
     * Each of these three maps is used as a set: key and value are the same id string. fillForm
     * fills them from comma-separated values of a stored announcement, and the tag builders read
     * them to pre-mark matching entries as selected.
     */
    private final HashMap<String, String> selectedIssueUuidSet = new HashMap<>();
    private final HashMap<String, String> selectedOpnLibIdSet = new HashMap<>();
    private final HashMap<String, String> selectedPublicToIds = new HashMap<>();
    /**
     * issueLibList wraps the same JSONObjects held in issueLibJsonArray. Their "selected" flag is
     * toggled in place, and saveAnnouncement later joins the selected entries.
     */
    private JSONArray issueLibJsonArray = new JSONArray();
    private ArrayList<JSONObject> issueLibList = new ArrayList<>();
    private DatePickerDialog startDatePickerDialog, endDatePickerDialog;
    private AlleTextView personCountText, channelText;
    /**
     * Day strings are eight characters in yyyyMMdd form and time strings are four in HHmm form.
     * They are concatenated into the twelve-character sdate and edate values sent to the server.
     * An empty string means not set yet, and updateDateTexts then fills in a default.
     */
    private String startDay = "", endDay = "";
    private String startTime = "", endTime = "";
    private String opnImpt = "";
    /**
     * Each calendar seeds the initial year, month and day of its date picker. They are exposed to
     * the date listener classes through the accessors further down.
     */
    private final Calendar startCalendar = Calendar.getInstance();
    private final Calendar endCalendar = Calendar.getInstance();
    /**
     * Shared pattern matching the twelve-character sdate/edate layout, handed to the listener
     * classes through getDateFormat.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm");
    private SchoolApp session;
    private FilePicker mediaPicker;
    private CameraHelper cameraHelper;
    /**
     * Set when the camera is opened from either photo button. It is read back when request code
     * 9981 returns, to attach the captured image.
     */
    private File cameraFile = null;
    /**
     * annJson is the working copy of attachments and URLs. In edit mode fillForm points it at the
     * same object as annObject, so later edits to annJson also change annObject.
     */
    private JSONObject chatObject, annObject, annJson = new JSONObject();
    /**
     * submitAnn resets both to zero. pendingUploads counts the uploads it starts, and
     * onUploadResult raises finishedUploads until it reaches pendingUploads, which triggers
     * saveAnnouncement.
     */
    private int pendingUploads = 0, finishedUploads = 0;
    private PersonAdapter personAdapter;
    private boolean isEdit;
    /**
     * These lists hold the server entries for announcement categories and importance levels. Each
     * entry carries a "selected" flag that drives the UI and saveAnnouncement.
     */
    private ArrayList<JSONObject> opnLibList = new ArrayList<>(), opnImptList = new ArrayList<>();
    /**
     * Taken first from the intent and then replaced by the channel data response. When it is null
     * or empty, the second public-to option is greyed out and cannot be toggled.
     */
    private String tgChatUuid;
    private String channelUuid, channelName;
    AlleTextView nameTitle, contentTitle, timeTitle, authTitle, opnLibTitle, opnImptTitle;
    private AccountData accountData;
    /**
     * Set to "4" by saveBtn and to "2" by sendBtn right before submitAnn, and sent unchanged as
     * the "status" field.
     */
    private String status;
    private String mimeType = "";
    /**
     * coverPath is a local file still waiting to be uploaded. coverUrl is the server path that
     * gets saved. Deleting the cover clears both, and a finished "cover" upload copies the server
     * path into coverUrl.
     */
    private String coverPath = "", coverUrl = "";
    /**
     * Filled by the group name dialog and sent by saveGroup when the common-group box is checked.
     */
    private String groupName = "";
    /**
     * Chosen by the button that opened the picker. True adds images to the photo list; false
     * replaces the single cover image.
     */
    private boolean isPhotoMode;
    /**
     * Option lists in server order, bound to spinners by position. The item at a spinner position
     * is read back from the same list when a recipient is added.
     */
    private final ArrayList<JSONObject> schposList = new ArrayList<>();
    private final ArrayList<JSONObject> gradeList = new ArrayList<>();
    private final ArrayList<JSONObject> sendToList = new ArrayList<>();
    private final ArrayList<JSONObject> personList = new ArrayList<>();
    private final ArrayList<JSONObject> areaList = new ArrayList<>();
    private final ArrayList<JSONObject> cityList = new ArrayList<>();
    private final ArrayList<JSONObject> schtypeList = new ArrayList<>();
    private final ArrayList<JSONObject> schoolList = new ArrayList<>();
    /**
     * Lookup maps keyed by each option's value, used to attach display names to recipient rows
     * loaded from saved data or from a common group.
     */
    private JSONArray roleList = new JSONArray();
    private final HashMap<String, JSONObject> roleMap = new HashMap<>();
    private final HashMap<String, JSONObject> schoolMap = new HashMap<>();
    private final HashMap<String, JSONObject> schposMap = new HashMap<>();
    private final HashMap<String, JSONObject> gradeMap = new HashMap<>();
    private final HashMap<String, JSONObject> areaMap = new HashMap<>();
    /**
     * Keyed by int because city values are read with optInt. The entry named as the all-cities
     * choice is stored under key 0.
     */
    private final HashMap<Integer, JSONObject> cityMap = new HashMap<>();
    private final HashMap<String, JSONObject> schtypeMap = new HashMap<>();
    /**
     * Time pickers stored and read by the date listener classes through the accessors below.
     */
    private TimePickerDialog startPicker;
    private TimePickerDialog endPicker;

    /**
     * Order matters here. readIntent must run before fillForm, which reads isEdit, annObject and
     * channelName. personAdapter must exist before bindViews attaches it to the recycler.
     * bindViews must run before setListeners and fillForm, which use the views. The network loads
     * run last and fill the form later through onSuccess.
     */
    private void setUp() {
        accountData = AccountRepository.getInstance(AppChannelEditActivity.this).getAccount();
        inflater = LayoutInflater.from(AppChannelEditActivity.this);
        mediaPicker = new FilePicker(AppChannelEditActivity.this);
        cameraHelper = new CameraHelper(AppChannelEditActivity.this);
        personAdapter = new PersonAdapter(AppChannelEditActivity.this);
        readIntent();
        showTopFragment("發布訊息", 4);
        bindViews();
        setListeners();
        fillForm();
        updateDateTexts();
        loadOptions();
        loadLibs();
        loadOptionData();
        // Area, school and channel data are loaded only when the running app has one particular
        // package name. Without that load, the public-to section stays hidden.
        if (getPackageName().equals("tw.com.ischool.ntpc")) {
            loadAreas();
            loadSchools();
            loadChannelData();
        }
    }

    /**
     * Returns at once when the session reports a rapid click, so a double tap does not stack
     * dialogs. The dialog opens on the date held in startCalendar.
     */
    private void showStartDatePicker(View source) {
        if(session.isRapidClick()) {
            return;
        }

        // Calendar.MONTH is zero-based, which matches what DatePickerDialog expects for its month
        // argument.
        startDatePickerDialog = new DatePickerDialog(
                AppChannelEditActivity.this,
                new StartDateListener(this),
                startCalendar.get(Calendar.YEAR),
                startCalendar.get(Calendar.MONTH),
                startCalendar.get(Calendar.DAY_OF_MONTH)
        );
        startDatePickerDialog.show();

    }

    /**
     * Mirror of showStartDatePicker for the end date, using endCalendar and an EndDateListener
     * bound to this activity.
     */
    private void showEndDatePicker(View source) {
        if(session.isRapidClick()) {
            return;
        }

        endDatePickerDialog = new DatePickerDialog(
                AppChannelEditActivity.this,
                new EndDateListener(this),
                endCalendar.get(Calendar.YEAR),
                endCalendar.get(Calendar.MONTH),
                endCalendar.get(Calendar.DAY_OF_MONTH)
        );
        endDatePickerDialog.show();

    }

    /**
     * Rebuilds the attachment rows from itemArr. Each row shows the filename and a delete icon,
     * and the delete icon is hidden when readOnly is true. A malformed entry is logged and
     * skipped, so the remaining rows still render.
     */
    private void showFileItems(JSONArray itemArr, LinearLayout layout, boolean readOnly) {
        layout.removeAllViews();
        for (int i = 0; i < itemArr.length(); i++) {
            try {
                JSONObject data = itemArr.getJSONObject(i);
                String fileName = "";
                String fileSavePath = "";
                boolean isNew = false;
                if (data.has("filename")) {
                    fileName = data.getString("filename");
                }
                if (data.has("filepath")) {
                    fileSavePath = data.getString("filepath");
                }
                if (data.has("isNew")) {
                    isNew = data.getBoolean("isNew");
                }
                // The row's position in itemArr at draw time. The delete handler removes that
                // index from annJson's attachment array.
                final int componentIndex = i;
                View view = inflater.inflate(R.layout.models_annpush_file_item, null);
                LinearLayout parentView = (LinearLayout) view.findViewById(R.id.layout);
                AlleTextView titleText = (AlleTextView) view.findViewById(R.id.nameText);
                ImageView delBtn = (ImageView) view.findViewById(R.id.delBtn);
                ImageView iconImage = (ImageView) view.findViewById(R.id.iconImage);
                iconImage.setImageResource(R.drawable.icon_file_blue2);
                // Every row after inflation gets the same half-margin gap above it, with no side
                // or bottom margin.
                ViewGroup.MarginLayoutParams param = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int marginTop = (int) getResources().getDimension(R.dimen.margin_half);
                int marginBottom = 0;
                int marginLeft = 0;
                int marginRight = 0;
                param.setMargins(marginLeft, marginTop, marginRight, marginBottom);
                view.setLayoutParams(param);
                titleText.setText(fileName);
                // Deleting builds a new array without this index and redraws the list, so every
                // remaining row gets fresh indices. For example, [A, B, C] with index 1 removed
                // becomes [A, C], and C is then index 1.
                delBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            JSONObject attFileObj = annJson.getJSONObject("attfile");
                            JSONArray attachments = new JSONArray();
                            if (attFileObj.has("attachment")) {
                                attachments = attFileObj.getJSONArray("attachment");
                            }

                            JSONArray newAttachments = new JSONArray();
                            for (int j = 0; j < attachments.length(); j++) {
                                if (j != componentIndex) {
                                    newAttachments.put(attachments.get(j));
                                }
                            }

                            attFileObj.put("attachment", newAttachments);

                            annJson.put("attfile", attFileObj);
                            // Always redraws into fileLayout and in editable mode, whatever layout
                            // and readOnly flag the list was first drawn with.
                            showFileItems(newAttachments, fileLayout, false);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });

                // The delete listener is still attached but its icon is hidden, so read-only rows
                // cannot be removed.
                if (readOnly) {
                    delBtn.setVisibility(View.GONE);
                }

                layout.addView(view);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds the saved groups to sendToList, copying group_name into "name" for bindSpinner and id
     * into "value". Each group object keeps its own "sendto" array, which the person dialog
     * expands later.
     */
    private void loadGroupList(JSONArray result) throws JSONException {
        for (int i = 0; i < result.length(); i++) {
            JSONObject data = result.getJSONObject(i);
            data.put("name", data.optString("group_name"));
            data.put("value", data.opt("id"));
            sendToList.add(data);
        }
    }

    /**
     * Paints the required field labels and hides the public-to, category and importance sections
     * until the channel data arrives. In edit mode it also loads title, content, cover, dates,
     * selections and attachments from annObject.
     */
    private void fillForm() {
        channelText.setText(channelName);
        SpannableString titleName = new SpannableString("*標題");
        // Only the first character, the asterisk, is painted red. The span covers 0 to 1,
        // exclusive at both ends.
        titleName.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        nameTitle.setText(titleName);

        SpannableString contentName = new SpannableString("*內容");
        contentName.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        contentTitle.setText(contentName);

        SpannableString timeName = new SpannableString("*起迄時間");
        timeName.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        timeTitle.setText(timeName);

        SpannableString authName = new SpannableString("*瀏覽權限");
        authName.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        authTitle.setText(authName);

        SpannableString opnLibName = new SpannableString("*公告類別");
        opnLibName.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        opnLibTitle.setText(opnLibName);

        SpannableString opnImptName = new SpannableString("*重要性");
        opnImptName.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        opnImptTitle.setText(opnImptName);

        // These three sections start hidden. Only the channel data branch of onSuccess, or
        // toggling the first public-to tag, shows them again.
        publicToView.setVisibility(View.GONE);
        opnLibView.setVisibility(View.GONE);
        opnImptView.setVisibility(View.GONE);

        // Edit mode needs annObject, parsed in readIntent. If that parse failed, annObject is null
        // and these calls throw.
        if (isEdit) {
            String name = annObject.optString("title");
            String content = annObject.optString("content");
            String cover = annObject.optString("cover");
            String issueUuid = annObject.optString("issue_uuid");
            String sDate = annObject.optString("sdate");
            String eDate = annObject.optString("edate");
            String isPublic = annObject.optString("is_public");
            JSONArray sendTo = annObject.optJSONArray("sendto");
            String opnLib = annObject.optString("opn_lib");
            String publicTo = annObject.optString("public_to");
            opnImpt = annObject.optString("opn_impt");
            titleEdit.setText(name);
            contentEdit.setText(content);
            // A stored cover is kept in coverUrl so an unchanged cover is saved as-is. coverPath
            // stays empty, so no upload is started for it.
            if (cover.length() > 0) {
                coverUrl = cover;
                // Server-relative paths are turned into loadable URLs by prefixing the server
                // base URL, the same way showPhotoItems builds photo URLs.
                String fullUrl = SchoolApp.getInstance().getTargetUrlBase().concat(cover);
                Glide.with(AppChannelEditActivity.this)
                        .load(fullUrl).apply(new RequestOptions().override(session.getScreenWidth(), session.getScreenHeight()))
                        .into(picView);
                picViewLayout.setVisibility(View.VISIBLE);
            }

            // Comma-separated ids are split into the selection maps. The tag builders later mark
            // matching entries, for example "a,b" marks entries with ids a and b.
            String[] issueSplit = issueUuid.split(",");
            for (String uuid : issueSplit) {
                selectedIssueUuidSet.put(uuid, uuid);
            }

            String[] opnLibSplit = opnLib.split(",");
            for (String id : opnLibSplit) {
                selectedOpnLibIdSet.put(id, id);
            }

            String[] publicToSplit = publicTo.split(",");
            for (String id : publicToSplit) {
                selectedPublicToIds.put(id, id);
            }

            // Expects sdate and edate of at least eight characters: the first eight are the day
            // and the rest the time. A shorter value throws here, and nothing in this method
            // catches it.
            startDay = sDate.substring(0, 8);
            startTime = sDate.substring(8);
            endDay = eDate.substring(0, 8);
            endTime = eDate.substring(8);

            updateDateTexts();

            fileLayout.removeAllViews();
            picLayout.removeAllViews();
            urlLayout.removeAllViews();
            try {
                // From here on, attachment edits change the loaded announcement object itself,
                // because both fields point to the same object.
                annJson = annObject;
                //顯示各種附件
                JSONArray urlFiles = new JSONArray();
                if (annJson.has("url")) {
                    urlFiles = annJson.getJSONArray("url");
                }

                JSONObject attFileObj = new JSONObject();
                if (annJson.has("attfile")) {
                    attFileObj = annJson.getJSONObject("attfile");
                }

                JSONArray attFiles = new JSONArray();
                if (attFileObj.has("attachment")) {
                    attFiles = attFileObj.getJSONArray("attachment");
                }

                JSONArray photoFiles = new JSONArray();
                if (attFileObj.has("photo")) {
                    photoFiles = attFileObj.getJSONArray("photo");
                }
                // All three lists are drawn editable, so stored items can be removed before
                // saving.
                showFileItems(attFiles, fileLayout, false);
                showPhotoItems(photoFiles, picLayout, false);
                showUrlItems(urlFiles, urlLayout, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // isPublic "0" checks the private radio and "1" the public one. Any other value leaves
            // both unchecked.
            privateRadio.setChecked(isPublic.equals("0"));
            publicRadio.setChecked(isPublic.equals("1"));

            AppLog.d(simpleName, "personList = " + personList);
        }
    }

    /**
     * Fills empty day parts with today's eight-digit date and empty times with "0000", then shows
     * both ends formatted by DateTools. Because the defaults are written back into the fields,
     * saveAnnouncement always sends full twelve-character values.
     */
    void updateDateTexts() {
        if (startDay.isEmpty()) {
            startDay = DateTools.currentTimestamp(8);
        }
        if (startTime.isEmpty()) {
            startTime = "0000";
        }
        String sDate = startDay.concat(startTime);
        // The twelve-character yyyyMMddHHmm string is passed to DateTools for display. The stored
        // fields themselves stay unformatted.
        String temp = DateTools.formatWithPattern(sDate, true, "8");
        sdateText.setText(temp);

        if (endDay.isEmpty()) {
            endDay = DateTools.currentTimestamp(8);
        }
        if (endTime.isEmpty()) {
            endTime = "0000";
        }
        String eDate = endDay.concat(endTime);
        temp = DateTools.formatWithPattern(eDate, true, "8");
        edateText.setText(temp);
    }

    /**
     * Accessors for StartDateListener and EndDateListener, which keep the chosen day (yyyyMMdd),
     * time (HHmm), calendar and time picker of each end here.
     */
    static SimpleDateFormat getDateFormat() {
        return dateFormat;
    }

    Calendar getStartCalendar() {
        return startCalendar;
    }

    Calendar getEndCalendar() {
        return endCalendar;
    }

    String getStartDay() {
        return startDay;
    }

    void setStartDay(String startDay) {
        this.startDay = startDay;
    }

    String getEndDay() {
        return endDay;
    }

    void setEndDay(String endDay) {
        this.endDay = endDay;
    }

    String getStartTime() {
        return startTime;
    }

    void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    String getEndTime() {
        return endTime;
    }

    void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    TimePickerDialog getStartPicker() {
        return startPicker;
    }

    void setStartPicker(TimePickerDialog startPicker) {
        this.startPicker = startPicker;
    }

    TimePickerDialog getEndPicker() {
        return endPicker;
    }

    void setEndPicker(TimePickerDialog endPicker) {
        this.endPicker = endPicker;
    }

    /**
     * Looks up every form view once. personRecycler gets its layout manager and the adapter
     * created in setUp, so the adapter must exist before this runs.
     */
    private void bindViews() {
        channelText = findViewById(R.id.channelText);
        sdateText = (AlleTextView) findViewById(R.id.sdateText);
        edateText = (AlleTextView) findViewById(R.id.edateText);
        personCountText = (AlleTextView) findViewById(R.id.personCountText);
        nameTitle = (AlleTextView) findViewById(R.id.nameTitle);
        picTitle = (AlleTextView) findViewById(R.id.picTitle);
        contentTitle = (AlleTextView) findViewById(R.id.contentTitle);
        timeTitle = (AlleTextView) findViewById(R.id.timeTitle);
        authTitle = (AlleTextView) findViewById(R.id.authTitle);
        titleEmsText = (AlleTextView) findViewById(R.id.nameEmsText);
        contentEmsText = (AlleTextView) findViewById(R.id.contentEmsText);
        schoolSyncCheck = (CheckBox) findViewById(R.id.schoolSyncCheck);
        commonCheck = (CheckBox) findViewById(R.id.commonCheck);
        audienceGroup = (RadioGroup) findViewById(R.id.radioGroup);
        privateRadio = (RadioButton) findViewById(R.id.privateRadio);
        publicRadio = (RadioButton) findViewById(R.id.publicRadio);
        titleEdit = (EditText) findViewById(R.id.nameEdit);
        contentEdit = (EditText) findViewById(R.id.contentEdit);
        issueLibLayout = (TagFlowLayout) findViewById(R.id.libflowLayout);
        personRecycler = (RecyclerView) findViewById(R.id.recyclerView);
        personRecycler.setLayoutManager(new LinearLayoutManager(this));
        personRecycler.setAdapter(personAdapter);
        sdateBtn = (LinearLayout) findViewById(R.id.sdateBtn);
        edateBtn = (LinearLayout) findViewById(R.id.edateBtn);
        picViewLayout = (RelativeLayout) findViewById(R.id.picViewLayout);
        picView = (ImageView) findViewById(R.id.picView);
        picViewDelBtn = (ImageView) findViewById(R.id.picViewDelBtn);
        saveBtn = (CardView) findViewById(R.id.saveBtn);
        sendBtn = (CardView) findViewById(R.id.sendBtn);
        picBtn = (CardView) findViewById(R.id.picBtn);
        takePicBtn = (CardView) findViewById(R.id.takePicbtn);
        fileBtn = (CardView) findViewById(R.id.fileBtn);
        urlBtn = (CardView) findViewById(R.id.urlBtn);
        personBtn = (CardView) findViewById(R.id.personBtn);
        saveBtn2 = (CardView) findViewById(R.id.saveBtn2);
        sendBtn2 = (CardView) findViewById(R.id.sendBtn2);
        fileLayout = (LinearLayout) findViewById(R.id.fileLayout);
        urlLayout = (LinearLayout) findViewById(R.id.urlLayout);
        picLayout = (LinearLayout) findViewById(R.id.picLayout);
        opnLibTitle = (AlleTextView) findViewById(R.id.opnLibTitle);
        opnImptTitle = (AlleTextView) findViewById(R.id.opnImptTitle);
        publicSyncLayout = (TagFlowLayout) findViewById(R.id.publicSyncToLayout);
        opnLibLayout = (TagFlowLayout) findViewById(R.id.opnLibLayout);
        opnImptRadioGroup = (RadioGroup) findViewById(R.id.opnImptRadioGroup);
        opnLibView = findViewById(R.id.opnLibView);
        opnImptView = findViewById(R.id.opnImptView);
        publicToView = findViewById(R.id.publicToView);
    }

    /**
     * Replaces the issue tag list with the server array, marking entries whose uuid is in
     * selectedIssueUuidSet. This pre-selection works only if fillForm has already filled the set,
     * which setUp guarantees by running fillForm before the load.
     */
    private void setIssueLibs(JSONArray jsonArray) throws JSONException {
        issueLibJsonArray = jsonArray;
        issueLibList = new ArrayList<>();
        for (int i = 0; i < issueLibJsonArray.length(); i++) {
            JSONObject issueObj = issueLibJsonArray.getJSONObject(i);
            String issueUuid = issueObj.optString("uuid");
            boolean selected = selectedIssueUuidSet.containsKey(issueUuid);
            issueObj.put("selected", selected);
            issueLibList.add(issueObj);
        }

        // The adapter keeps issueLibList, the same list saveAnnouncement reads, so tag toggles
        // show up in what is saved.
        issueLibLayout.setAdapter(new com.zhy.view.flowlayout.TagAdapter<JSONObject>(issueLibList) {
            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);
                JSONObject selectedJsonObject = issueLibList.get(position);
                try {
                    // Flips the entry's flag instead of reading the layout's own selection state,
                    // then redraws so the checkbox matches the flag.
                    selectedJsonObject.put("selected", !selectedJsonObject.optBoolean("selected"));
                    notifyDataChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public View getView(FlowLayout parent, int position, JSONObject data) {
                View view = inflater.inflate(R.layout.models_app_channel_edit_lib_item, parent, false);
                LinearLayout layout = view.findViewById(R.id.layout);
                CheckBox checkBox = view.findViewById(R.id.checkBox);
                // The checkbox ignores taps so the whole tag is handled by the flow layout's
                // onSelected, which keeps one source of truth for the flag.
                checkBox.setClickable(false);
                String name = data.optString("issue_name");
                boolean selected = data.optBoolean("selected");
                checkBox.setText(name);
                checkBox.setChecked(selected);
                return view;
            }
        });
    }

    /**
     * Wires the length counters, the attachment, URL and audience buttons, both pairs of save and
     * send buttons, the common-group checkbox and the cover delete button.
     */
    private void setListeners() {
        titleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Shows the current title length against 60, for example "12/60". It is a counter
                // only and limits nothing itself.
                titleEmsText.setText(String.format("%d/60", charSequence.length()));
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Same counter for the content field, shown against 1600.
                contentEmsText.setText(String.format("%d/1600", charSequence.length()));
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // This button sets the cover. It clears isPhotoMode, so the image picked from camera or
        // gallery replaces the single cover instead of joining the photo list.
        picBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(session.isRapidClick()) {
                    return;
                }

                String[] items = {"相機", "圖片庫"};
                AlertDialog.Builder dialog = new AlertDialog.Builder(AppChannelEditActivity.this)
                        .setTitle("請選擇照片來源")
                        .setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int position) {
                                dialogInterface.dismiss();
                                isPhotoMode = false;
                                switch (position) {
                                    case 0:
                                        // The returned file is kept so the 9981 branch of
                                        // onActivityResult can attach it after the camera returns.
                                        cameraFile = cameraHelper.openCamera();
                                        break;
                                    case 1:
                                        // Setting mimeType before picking tells onActivityResult
                                        // to handle the returned files as images.
                                        mimeType = "image/*";
                                        mediaPicker.pickFile(mimeType);
                                        break;
                                }
                            }
                        })
                        .setNeutralButton("取消", null);
                dialog.show();

            }
        });
        sdateBtn.setOnClickListener(view -> showStartDatePicker(view));
        edateBtn.setOnClickListener(view -> showEndDatePicker(view));
        // Same source choice as the cover button, but with isPhotoMode set true, so results are
        // appended to the photo list in annJson.
        takePicBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] items = {"相機", "圖片庫"};
                AlertDialog.Builder dialog = new AlertDialog.Builder(AppChannelEditActivity.this)
                        .setTitle("請選擇照片來源")
                        .setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int position) {
                                dialogInterface.dismiss();
                                isPhotoMode = true;
                                switch (position) {
                                    case 0:
                                        cameraFile = cameraHelper.openCamera();
                                        break;
                                    case 1:
                                        mimeType = "image/*";
                                        mediaPicker.pickFile(mimeType);
                                        break;
                                }
                            }
                        })
                        .setNeutralButton("取消", null);
                dialog.show();


            }
        });

        // An empty object with index -1 opens the URL dialog in add mode. Saving then appends a
        // new entry instead of editing an existing one.
        urlBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JSONObject data = new JSONObject();
                showUrlDialog(data, -1);
            }
        });

        fileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(session.isRapidClick()) {
                    return;
                }

                mimeType = "";
                mediaPicker.pickFile("application/*");
            }
        });

        personBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    showPersonDialog();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // saveBtn sends status "4" and sendBtn sends "2". Both share submitAnn, so the status
        // field is the only difference between them.
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                status = "4";
                submitAnn();
            }
        });

        // The second save and send buttons just perform a click on the first ones, so both pairs
        // share one handler.
        saveBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveBtn.performClick();
            }
        });

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                status = "2";
                submitAnn();
            }
        });

        sendBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendBtn.performClick();
            }
        });

        // Checking the box asks for a group name. Unchecking does nothing here, and cancelling the
        // dialog unchecks the box again, so checked usually means a name was entered.
        commonCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    showGroupNameDialog();
                }
            }
        });

        // Hides the preview and clears both cover fields, so the next save sends an empty cover
        // and uploads nothing.
        picViewDelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                picViewLayout.setVisibility(View.GONE);
                coverPath = "";
                coverUrl = "";
            }
        });

    }

    /**
     * Builds the importance radios. The saved opnImpt is pre-selected, or the first item if none
     * matches. The fallback also sets opnImpt to that item's id; later changes come through the
     * listener below.
     */
    private void setImportRadios(JSONArray jsonArray) throws JSONException {
        opnImptList = new ArrayList<>();
        boolean flag = false;
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject obj = jsonArray.getJSONObject(i);
            if (opnImpt.equals(obj.getString("id"))) {
                obj.put("selected", true);
                flag = true;
            } else {
                obj.put("selected", false);
            }

            opnImptList.add(obj);
        }

        if (flag == false && opnImptList.size() > 0) {
            opnImptList.get(0).put("selected", true);
            opnImpt = opnImptList.get(0).getString("id");
        }

        for (int i = 0; i < opnImptList.size(); i++) {
            JSONObject data = opnImptList.get(i);
            String name = data.optString("name");
            RadioButton radioButton = new RadioButton(this);
            radioButton.setTextColor(Color.parseColor("#00586e"));
            radioButton.setText(name);
            // Each radio's id is its list index, which the change listener below uses to look up
            // the matching entry.
            radioButton.setId(i);
            radioButton.setChecked(data.getBoolean("selected"));
            opnImptRadioGroup.addView(radioButton);
        }

        opnImptRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Uses the checked id directly as an index into opnImptList. For example, checking
                // the radio with id 1 stores the id of the second list entry.
                JSONObject data = opnImptList.get(i);
                try {
                    opnImpt = data.getString("id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fills opnLibList from the server array, pre-marking ids held in selectedOpnLibIdSet. The tag
     * adapter then toggles each entry's flag the same way the issue tags do.
     */
    private void setOpnLibs(JSONArray jsonArray) throws JSONException {
        opnLibList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject obj = jsonArray.getJSONObject(i);
            boolean selected = selectedOpnLibIdSet.containsKey(obj.getString("id"));
            obj.put("selected", selected);
            opnLibList.add(obj);
        }

        opnLibLayout.setAdapter(new com.zhy.view.flowlayout.TagAdapter<JSONObject>(opnLibList) {
            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);
                JSONObject selectedJsonObject = opnLibList.get(position);
                try {
                    selectedJsonObject.put("selected", !selectedJsonObject.optBoolean("selected"));
                    notifyDataChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public View getView(FlowLayout parent, int position, JSONObject data) {
                View view = inflater.inflate(R.layout.models_app_channel_edit_lib_item, parent, false);
                LinearLayout layout = view.findViewById(R.id.layout);
                CheckBox checkBox = view.findViewById(R.id.checkBox);
                checkBox.setClickable(false);
                String name = data.optString("name");
                boolean selected = data.optBoolean("selected");
                checkBox.setText(name);
                checkBox.setChecked(selected);
                return view;
            }
        });
    }

    /**
     * Fills the spinner with the "name" of each item in list order, so the spinner position equals
     * the list index.
     */
    private void bindSpinner(ArrayList<JSONObject> listItems, Spinner spinner) {
        String[] names = new String[listItems.size()];
        for (int i = 0; i < listItems.size(); i++) {
            JSONObject data = listItems.get(i);
            names[i] = data.optString("name");
        }

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, R.layout.spinner_item2, names);
        spinner.setAdapter(spinnerAdapter);
    }

    /**
     * Rebuilds the photo thumbnails from itemArr. Entries flagged isNew load from their local
     * path, and stored ones load from the server base URL plus the saved path. Tapping a thumbnail
     * opens a preview, and deleting removes that index from annJson's photo array.
     */
    private void showPhotoItems(JSONArray itemArr, LinearLayout layout, boolean readOnly) {
        layout.removeAllViews();
        for (int i = 0; i < itemArr.length(); i++) {
            try {
                JSONObject data = itemArr.getJSONObject(i);
                String fileName = "";
                String fileSavePath = "";
                boolean isNew = false;
                if (data.has("filename")) {
                    fileName = data.getString("filename");
                }
                if (data.has("filepath")) {
                    fileSavePath = data.getString("filepath");
                }
                if (data.has("isNew")) {
                    isNew = data.getBoolean("isNew");
                }

                final int componentIndex = i;
                View view = inflater.inflate(R.layout.models_hm_book_pic_item, null);
                RelativeLayout parentLayout = (RelativeLayout) view.findViewById(R.id.layout);
                ImageView picView = (ImageView) view.findViewById(R.id.picView);
                ImageView delBtn = (ImageView) view.findViewById(R.id.delBtn);
                ViewGroup.MarginLayoutParams param = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int marginTop = 0;
                int marginBottom = 0;
                int marginLeft = 0;
                // Thumbnails sit in a row, so the gap is on the right edge, unlike the top gap
                // used for file rows.
                int marginRight = (int) getResources().getDimension(R.dimen.margin_half);
                param.setMargins(marginLeft, marginTop, marginRight, marginBottom);
                view.setLayoutParams(param);

                // Thumbnails are square, with each side one fifth of the session's screen
                // width value.
                picView.getLayoutParams().height = session.getScreenWidth() / 5;
                picView.getLayoutParams().width = session.getScreenWidth() / 5;

                // New photos load from the local file path. Stored ones load from the server path
                // prefixed by the server base URL.
                if (isNew) {
                    final String localPath = fileSavePath;
                    Glide.with(AppChannelEditActivity.this).load(localPath).into(picView);
                    picView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showImage(localPath);
                        }
                    });
                } else {
                    String photoUrl = session.getTargetUrlBase().concat(fileSavePath);
                    Glide.with(AppChannelEditActivity.this).load(photoUrl).into(picView);
                    picView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            new ImagePreviewDialog(AppChannelEditActivity.this, photoUrl).show();
                        }
                    });
                }

                // Same rebuild-without-index approach as file rows: a new photo array is stored in
                // annJson and the list is redrawn, so indices are renumbered.
                delBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            JSONObject attFileObj = annJson.getJSONObject("attfile");

                            JSONArray photoFiles = new JSONArray();
                            if (attFileObj.has("photo")) {
                                photoFiles = attFileObj.getJSONArray("photo");
                            }

                            JSONArray newPhotoFiles = new JSONArray();
                            for (int j = 0; j < photoFiles.length(); j++) {
                                if (j != componentIndex) {
                                    newPhotoFiles.put(photoFiles.get(j));
                                }
                            }

                            attFileObj.put("photo", newPhotoFiles);

                            annJson.put("attfile", attFileObj);

                            showPhotoItems(newPhotoFiles, picLayout, false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                if (readOnly) {
                    delBtn.setVisibility(View.GONE);
                }

                layout.addView(view);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Adds two public-to targets, the announcement board with id "1" and Telegram with id "2",
     * each pre-selected from selectedPublicToIds, then binds them to publicSyncLayout. Entries are
     * appended, so the channel data branch of onSuccess is where this runs.
     */
    private void setupPublicTo() {
        try {
            JSONObject annPushObj = new JSONObject();
            annPushObj.put("name", "公告管理");
            annPushObj.put("id", "1");
            boolean isAnnSelected = selectedPublicToIds.containsKey("1");
            annPushObj.put("selected", isAnnSelected);
            JSONObject tgObj = new JSONObject();
            tgObj.put("name", "Telegram");
            tgObj.put("id", "2");
            boolean isTgSelected = selectedPublicToIds.containsKey("2");
            tgObj.put("selected", isTgSelected);
            publicToList.add(annPushObj);
            publicToList.add(tgObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        publicSyncLayout.setAdapter(new com.zhy.view.flowlayout.TagAdapter<JSONObject>(publicToList) {
            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);
                JSONObject selectedJsonObject = publicToList.get(position);
                try {
                    // When the channel has no chat uuid, taps on id "2" change nothing. getView
                    // below shows that entry greyed out.
                    if ("2".equals(selectedJsonObject.getString("id")) && (tgChatUuid == null || tgChatUuid.isEmpty())) {
                        //頻道沒有 Telegram 聊天室
                        return;
                    }
                    boolean selected = !selectedJsonObject.optBoolean("selected");
                    selectedJsonObject.put("selected", selected);
                    // Toggling id "1" shows or hides the category and importance sections, which
                    // saveAnnouncement then checks.
                    if ("1".equals(selectedJsonObject.getString("id"))) {
                        if (selected) {
                            AppLog.d(simpleName, "勾選公告管理");
                            opnLibView.setVisibility(View.VISIBLE);
                            opnImptView.setVisibility(View.VISIBLE);
                        } else {
                            AppLog.d(simpleName, "取消勾選公告管理");
                            opnLibView.setVisibility(View.GONE);
                            opnImptView.setVisibility(View.GONE);
                        }

                    }
                    notifyDataChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public View getView(FlowLayout parent, int position, JSONObject data) {
                View view = inflater.inflate(R.layout.models_app_channel_edit_lib_item, parent, false);
                LinearLayout layout = view.findViewById(R.id.layout);
                CheckBox checkBox = view.findViewById(R.id.checkBox);
                checkBox.setClickable(false);
                String name = data.optString("name");
                boolean selected = data.optBoolean("selected");
                checkBox.setText(name);
                checkBox.setChecked(selected);
                AppLog.d(simpleName, "tgChatUUID=" + tgChatUuid);
                // Greys out both the box and the label of the id "2" entry when the channel has no
                // chat uuid, matching the tap guard in onSelected.
                if ("2".equals(data.optString("id")) && (tgChatUuid == null || tgChatUuid.isEmpty())) {
                    //頻道沒有 Telegram 聊天室
                    int tintColor = Color.parseColor("#AAAAAA");
                    ColorStateList stateList = ColorStateList.valueOf(tintColor);
                    checkBox.setButtonTintList(stateList);
                    checkBox.setTextColor(tintColor);
                }
                return view;
            }
        });
    }

    /**
     * Public-to entries built by setupPublicTo. saveAnnouncement reads their "selected" flags into
     * public_to.
     */
    private final ArrayList<JSONObject> publicToList = new ArrayList<>();

    /**
     * Reads each option list from the options response into both its list and its lookup map. In
     * edit mode it then rebuilds personList from the stored recipients, because that needs roleMap
     * and the other maps filled first.
     */
    private void parseOptions(JSONObject jsonObject) throws JSONException {

        JSONArray schposArr = new JSONArray();
        if (jsonObject.has("schpos_list")) {
            schposArr = jsonObject.optJSONArray("schpos_list");
        }
        for (int i = 0; i < schposArr.length(); i++) {
            JSONObject data = schposArr.getJSONObject(i);
            String value = data.optString("value");
            // An entry with an empty value is renamed to an all-items label. The person dialog
            // later sends no filter for that field when such an entry is chosen.
            if (value.equals("")) {
                data.put("name", "全部職別");
            }
            schposMap.put(value, data);
            schposList.add(data);
        }


        JSONArray gradeArr = new JSONArray();
        if (jsonObject.has("grade_list")) {
            gradeArr = jsonObject.optJSONArray("grade_list");
        }
        for (int i = 0; i < gradeArr.length(); i++) {
            JSONObject data = gradeArr.getJSONObject(i);
            String value = data.optString("value");
            if (value.equals("")) {
                data.put("name", "全部年級");
            }
            gradeMap.put(value, data);
            gradeList.add(data);
        }

        // roleList is kept as a JSONArray because the person dialog builds one radio per index and
        // reads the role back by that index.
        roleList = new JSONArray();
        if (jsonObject.has("role_list")) {
            roleList = jsonObject.optJSONArray("role_list");
        }
        for (int i = 0; i < roleList.length(); i++) {
            JSONObject data = roleList.getJSONObject(i);
            String role = data.optString("value");
            roleMap.put(role, data);
        }

        // Unlike the first three lists, these use optJSONArray's null result to skip a missing
        // key.
        JSONArray schoolArr = jsonObject.optJSONArray("school_list");
        if (schoolArr != null) {
            for (int i = 0; i < schoolArr.length(); i++) {
                JSONObject data = schoolArr.getJSONObject(i);
                String value = data.optString("value");
                if (value.equals("")) {
                    data.put("name", "全部學校");
                }
                schoolMap.put(value, data);
                schoolList.add(data);
            }
        }

        JSONArray areaArr = jsonObject.optJSONArray("area_list");
        if (areaArr != null) {
            for (int i = 0; i < areaArr.length(); i++) {
                JSONObject data = areaArr.getJSONObject(i);
                String value = data.optString("value");
                if (value.equals("")) {
                    data.put("name", "全部行政區");
                }
                areaMap.put(value, data);
                areaList.add(data);
            }
        }

        JSONArray cityArr = jsonObject.optJSONArray("city_list");
        if (cityArr != null) {
            for (int i = 0; i < cityArr.length(); i++) {
                JSONObject data = cityArr.getJSONObject(i);
                // Cities are matched by name instead of value. For example, an entry named as the
                // all-cities choice is renamed and stored under key 0, so cityMap.get for any
                // positive id never returns it.
                int value = data.optInt("value");
                String name = data.optString("name");
                if (name.equals("全部")) {
                    data.put("name", "全部鄉鎮市");
                    value = 0;
                }
                cityMap.put(value, data);
                cityList.add(data);
            }
        }

        JSONArray schtypeArr = jsonObject.optJSONArray("schtype_list");
        if (schtypeArr != null) {
            for (int i = 0; i < schtypeArr.length(); i++) {
                JSONObject data = schtypeArr.getJSONObject(i);
                String value = data.optString("value");
                if (value.equals("")) {
                    data.put("name", "全部學制");
                }
                schtypeMap.put(value, data);
                schtypeList.add(data);
            }
        }

        // Expects annObject to hold a "sendto" array. Each stored recipient is copied and given
        // the display names its role's sub_option calls for.
        if (isEdit) {
            JSONArray sendTo = annObject.optJSONArray("sendto");
            for (int i = 0; i < sendTo.length(); i++) {
                try {
                    JSONObject data = sendTo.getJSONObject(i);
                    // The row is copied through its string form so adding display names does not
                    // change the stored recipient.
                    JSONObject info = new JSONObject(data.toString());

                    String subOption = "";
                    String role = data.optString("role");
                    JSONObject roleOption = roleMap.get(role);
                    if (roleOption != null) {
                        info.put("role_name", roleOption.optString("name"));
                        subOption = roleOption.optString("sub_option");
                    }

                    // sub_option is matched by substring, so one role can call for several fields
                    // at once, for example both area and school.
                    if (subOption.contains("school")) {
                        String schno = data.optString("schno");
                        if (schno.length() > 0) {
                            JSONObject option = schoolMap.get(schno);
                            if (option != null) {
                                info.put("school_name", option.optString("name"));
                            }
                        }
                    }
                    if (subOption.contains("area")) {
                        String areaNo = data.optString("area_no");
                        if (areaNo.length() > 0) {
                            JSONObject option = areaMap.get(areaNo);
                            if (option != null) {
                                info.put("area_name", option.optString("name"));
                            }
                        }
                    }

                    if (subOption.contains("city")) {
                        int cityId = data.optInt("city_id");
                        if (cityId > 0) {
                            JSONObject option = cityMap.get(cityId);
                            if (option != null) {
                                info.put("city_name", option.optString("name"));
                            }
                        }
                    }

                    if (subOption.contains("schtype")) {
                        String schtype = data.optString("schtype");
                        if (schtype.length() > 0) {
                            JSONObject option = schtypeMap.get(schtype);
                            if (option != null) {
                                info.put("schtype_name", option.optString("name"));
                            }
                        }
                    }

                    if (subOption.contains("schpos")) {
                        String posId = data.optString("pos_id");
                        if (posId.length() > 0) {
                            JSONObject option = schposMap.get(posId);
                            if (option != null) {
                                info.put("schpos_name", option.optString("name"));
                            }
                        }
                    }

                    if (subOption.contains("grade")) {
                        String grade = data.optString("grade");
                        if (grade.length() > 0) {
                            JSONObject option = gradeMap.get(grade);
                            if (option != null) {
                                info.put("grade_name", option.optString("name"));
                            }
                        }
                    }

                    personList.add(info);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            AppLog.d(simpleName, "personList = " + personList);
            // Refreshes the recipient list once after all stored rows are added.
            personAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Both branches create a new toolbar fragment. It is added when the container is empty and
     * replaced otherwise, and commitAllowingStateLoss lets the commit go through even after state
     * has been saved.
     */
    private void showTopFragment(String title, int backBtnId) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            toolbarFragment = ToolbarFragment.newInstance(title, backBtnId);
            transaction.add(R.id.modeltopLayout, toolbarFragment);
            transaction.commitAllowingStateLoss();
        } else {
            toolbarFragment = ToolbarFragment.newInstance(title, backBtnId);
            transaction.replace(R.id.modeltopLayout, toolbarFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Handles upload replies tagged "kind_index", the same form of tag submitAnn passes to
     * uploadFile. For file and photo it writes the server path into that array entry and drops its
     * isNew flag; for cover it sets coverUrl. Every reply of a known kind counts towards
     * finishedUploads, even if it holds no file list.
     */
    private void onUploadResult(JSONArray result, String apiName) throws JSONException {
        // For example, "photo_2" splits into kind "photo" and index "2". A tag without an
        // underscore would throw here when reading the second part.
        String[] apiSplits = apiName.split("_");
        String index = apiSplits[1];
        if (apiSplits[0].equals("file")) {
            finishedUploads++;
            String serverFilePath = "";
            String serverFileName = "";
            if (result.length() > 0) {
                JSONObject data = result.getJSONObject(0);

                if (data.isNull("file_list")) {

                } else {
                    JSONArray uploadFileList = data.getJSONArray("file_list");
                    if (uploadFileList.length() > 0) {
                        JSONObject file = uploadFileList.getJSONObject(0);
                        if (file.has("filesavepath")) {
                            serverFilePath = file.getString("filesavepath");
                        }

                        if (file.has("filename")) {
                            serverFileName = file.getString("filename");
                        }

                        JSONObject attFileObj = annJson.getJSONObject("attfile");
                        JSONArray attachments = new JSONArray();
                        if (attFileObj.has("attachment")) {
                            attachments = attFileObj.getJSONArray("attachment");
                        }

                        // The index is the position the entry had when submitAnn started uploads.
                        // If an item is removed while uploads are running, this may point at a
                        // different entry.
                        JSONObject fileObj = attachments.getJSONObject(Integer.parseInt(index));

                        // Removing isNew stops a later submit from uploading this entry again.
                        fileObj.remove("isNew");
                        fileObj.put("filepath", serverFilePath);
                    }
                }
            }
        } else if (apiSplits[0].equals("photo")) {
            finishedUploads++;
            String serverFilePath = "";
            String serverFileName = "";
            if (result.length() > 0) {
                JSONObject data = result.getJSONObject(0);

                if (data.isNull("file_list")) {

                } else {
                    JSONArray uploadFileList = data.getJSONArray("file_list");
                    if (uploadFileList.length() > 0) {
                        JSONObject file = uploadFileList.getJSONObject(0);
                        if (file.has("filesavepath")) {
                            serverFilePath = file.getString("filesavepath");
                        }

                        if (file.has("filename")) {
                            serverFileName = file.getString("filename");
                        }

                        JSONObject attFileObj = annJson.getJSONObject("attfile");

                        JSONArray photo = new JSONArray();
                        if (attFileObj.has("photo")) {
                            photo = attFileObj.getJSONArray("photo");
                        }

                        JSONObject photoObj = photo.getJSONObject(Integer.parseInt(index));

                        photoObj.remove("isNew");
                        photoObj.put("filepath", serverFilePath);
                    }
                }
            }
        } else if (apiSplits[0].equals("cover")) {
            finishedUploads++;
            String serverFilePath = "";
            if (result.length() > 0) {
                JSONObject data = result.getJSONObject(0);

                if (data.isNull("file_list")) {

                } else {
                    JSONArray uploadFileList = data.getJSONArray("file_list");
                    if (uploadFileList.length() > 0) {
                        JSONObject file = uploadFileList.getJSONObject(0);
                        if (file.has("filesavepath")) {
                            serverFilePath = file.getString("filesavepath");
                        }
                        // The cover's server path replaces coverUrl, which is what
                        // saveAnnouncement sends. coverPath keeps the local path.
                        coverUrl = serverFilePath;
                    }
                }
            }
        }

        // For example, with three uploads started, the third counted reply calls saveAnnouncement.
        // Replies that arrive through onFailure are not counted here.
        if (finishedUploads >= pendingUploads) {
            saveAnnouncement();
        }
    }


    /**
     * Rebuilds the URL rows from itemArr using the same row layout as files but a link icon.
     * Tapping a row opens it for editing, and the delete icon removes that index from annJson's
     * "url" array.
     */
    private void showUrlItems(JSONArray itemArr, LinearLayout layout, boolean readOnly) {
        layout.removeAllViews();
        for (int i = 0; i < itemArr.length(); i++) {
            try {
                final JSONObject urlObj = itemArr.getJSONObject(i);
                String fileName = "";
                String fileSavePath = "";
                if (urlObj.has("filename")) {
                    fileName = urlObj.getString("filename");
                }
                if (urlObj.has("filepath")) {
                    fileSavePath = urlObj.getString("filepath");
                }

                final int componentIndex = i;
                View view = inflater.inflate(R.layout.models_annpush_file_item, null);
                final LinearLayout parentView = (LinearLayout) view.findViewById(R.id.layout);
                AlleTextView titleText = (AlleTextView) view.findViewById(R.id.nameText);
                ImageView delBtn = (ImageView) view.findViewById(R.id.delBtn);
                ImageView iconImage = (ImageView) view.findViewById(R.id.iconImage);
                iconImage.setImageResource(R.drawable.icon_url);
                ViewGroup.MarginLayoutParams param = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int marginTop = (int) getResources().getDimension(R.dimen.margin_half);
                int marginBottom = 0;
                int marginLeft = 0;
                int marginRight = 0;
                param.setMargins(marginLeft, marginTop, marginRight, marginBottom);
                view.setLayoutParams(param);
                titleText.setText(fileName);
                // Passes the row's object and index, so saving in the dialog edits that entry in
                // place.
                parentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showUrlDialog(urlObj, componentIndex);
                    }
                });

                // Expects annJson to hold a "url" array, which is true for any row drawn from it.
                delBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            JSONArray listData = annJson.getJSONArray("url");
                            JSONArray resultData = new JSONArray();

                            for (int j = 0; j < listData.length(); j++) {
                                if (j != componentIndex) {
                                    resultData.put(listData.get(j));
                                }
                            }
                            annJson.put("url", resultData);
                            showUrlItems(resultData, urlLayout, false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                if (readOnly) {
                    delBtn.setVisibility(View.GONE);
                }

                layout.addView(view);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    private void showImage(String imageUrl) {
        ImagePreviewDialog alertDialog = new ImagePreviewDialog(AppChannelEditActivity.this, imageUrl);
        alertDialog.show();
    }

    /**
     * Lists the current recipients in a read-only summary and asks for a group name. Saving with
     * an empty name shows a toast and keeps the dialog open. A valid name is stored in groupName,
     * which saveGroup later sends.
     */
    private void showGroupNameDialog() {
        if(session.isRapidClick()) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(AppChannelEditActivity.this);
        View dialogView = inflater.inflate(R.layout.dialog_app_channel_common_group, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(AppChannelEditActivity.this);
        builder.setView(dialogView);
        TextView contentText = (AlleTextView) dialogView.findViewById(R.id.positionText);
        EditText titleEdit = (EditText) dialogView.findViewById(R.id.nameEdit);
        ConstraintLayout cancelBtn = (ConstraintLayout) dialogView.findViewById(R.id.cancelBtn);
        ConstraintLayout saveBtn = (ConstraintLayout) dialogView.findViewById(R.id.saveBtn);
        String contentString = "";
        // Joins each row's unit and role names with an enumeration comma. For example, rows
        // A/teacher and B/student give "Ateacher、Bstudent".
        for (int i = 0; i < personList.size(); i++) {
            JSONObject data = personList.get(i);
            String roleName = data.optString("role_name");
            String roleUnitName = data.optString("name");
            if (contentString.isEmpty()) {
                contentString = String.format("%s%s", roleUnitName, roleName);
            } else {
                contentString = String.format("%s、%s%s", contentString, roleUnitName, roleName);
            }
        }
        contentText.setText(contentString);

        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Both cancel paths, back or outside tap and the cancel button, uncheck commonCheck, so no
        // group is saved without a name.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                commonCheck.setChecked(false);
            }
        });
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (titleEdit.getText().length() < 1) {
                    Toast.makeText(AppChannelEditActivity.this, "請輸入群組名稱", Toast.LENGTH_LONG).show();
                    return;
                }
                groupName = titleEdit.getText().toString();
                dialog.dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commonCheck.setChecked(false);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Builds the recipient picker: one radio per role by index plus a common-group radio with id
     * 999. Choosing a role shows only the spinners its sub_option names. Adding turns the choices
     * into one or more rows in personList.
     */
    @SuppressLint("ResourceType")
    private void showPersonDialog() throws JSONException {
        if(session.isRapidClick()) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(AppChannelEditActivity.this);
        View dialogView = inflater.inflate(R.layout.dialog_app_channel_edit_person, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(AppChannelEditActivity.this);
        builder.setView(dialogView);
        ImageView closeBtn = dialogView.findViewById(R.id.closeBtn);
        FlexBoxSingleCheckableGroup radioGroup = (FlexBoxSingleCheckableGroup) dialogView.findViewById(R.id.radioGroup);
        for (int i = 0; i < roleList.length(); i++) {
            JSONObject data = roleList.getJSONObject(i);
            String name = data.optString("name");
            RadioButton radioButton = new RadioButton(AppChannelEditActivity.this);
            radioButton.setTextColor(Color.parseColor("#00586e"));
            radioButton.setText(name);
            // The radio id equals its index in roleList, so the checked id doubles as the role
            // index in both listeners.
            radioButton.setId(i);
            radioGroup.addView(radioButton);
        }

        RadioButton commonRadio = new RadioButton(AppChannelEditActivity.this);
        commonRadio.setTextColor(Color.parseColor("#00586e"));
        commonRadio.setText("常用對象");
        // A fixed id beyond the role indices marks the common-group choice. Both listeners test
        // for 999 before using the id as a role index.
        commonRadio.setId(999);
        radioGroup.addView(commonRadio);

        TextView schnameText = dialogView.findViewById(R.id.schnameText);
        Spinner spinner = dialogView.findViewById(R.id.spinner);
        Spinner areaSpinner = dialogView.findViewById(R.id.areaSpinner);
        Spinner citySpinner = dialogView.findViewById(R.id.citySpinner);
        Spinner schtypeSpinner = dialogView.findViewById(R.id.schtypeSpinner);
        Spinner schoolSpinner = dialogView.findViewById(R.id.schoolSpinner);
        CardView resetBtn = dialogView.findViewById(R.id.resetBtn);
        CardView addBtn = dialogView.findViewById(R.id.addBtn);


        schnameText.setText(accountData.getSchname());

        // Every spinner is hidden first, so only the ones for the current choice are visible.
        // Schpos and grade share one spinner; if a sub_option holds both, the grade list is bound
        // last and wins.
        radioGroup.setOnCheckedChangeListener(new FlexBoxSingleCheckableGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(FlexBoxSingleCheckableGroup group, int checkedId) {
                areaSpinner.setVisibility(View.GONE);
                citySpinner.setVisibility(View.GONE);
                schtypeSpinner.setVisibility(View.GONE);
                schoolSpinner.setVisibility(View.GONE);
                spinner.setVisibility(View.GONE);
                if (checkedId == 999) {
                    spinner.setVisibility(View.VISIBLE);
                    bindSpinner(sendToList, spinner);
                } else {
                    // optJSONObject returns null for an index outside roleList, so a cleared
                    // selection shows no spinners.
                    JSONObject data = roleList.optJSONObject(checkedId);
                    if (data != null) {
                        String subOption = data.optString("sub_option");
                        if (subOption.contains("area")) {
                            areaSpinner.setVisibility(View.VISIBLE);
                            bindSpinner(areaList, areaSpinner);
                        }
                        if (subOption.contains("city")) {
                            citySpinner.setVisibility(View.VISIBLE);
                            bindSpinner(cityList, citySpinner);
                        }

                        if (subOption.contains("schtype")) {
                            schtypeSpinner.setVisibility(View.VISIBLE);
                            bindSpinner(schtypeList, schtypeSpinner);
                        }

                        if (subOption.contains("school")) {
                            schoolSpinner.setVisibility(View.VISIBLE);
                            bindSpinner(schoolList, schoolSpinner);
                        }

                        if (subOption.contains("schpos")) {
                            spinner.setVisibility(View.VISIBLE);
                            bindSpinner(schposList, spinner);
                        }

                        if (subOption.contains("grade")) {
                            spinner.setVisibility(View.VISIBLE);
                            bindSpinner(gradeList, spinner);
                        }
                    }
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        // Clearing the group fires the change listener with an id that matches no role, which
        // hides every spinner.
        resetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioGroup.clearCheck();
            }
        });

        // Adds rows to personList from the current choice, then redraws and closes. Any failure,
        // such as no selection or an empty spinner, is logged and the dialog still closes.
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    int selectedRadioId = radioGroup.getCheckedRadioButtonId();
                    if (selectedRadioId == 999) {
                        //常用對象
                        JSONObject data = sendToList.get(spinner.getSelectedItemPosition());
                        JSONArray sendTo = data.optJSONArray("sendto");
                        if (sendTo != null) {
                            for (int i = 0; i < sendTo.length(); i++) {
                                JSONObject sendToData = sendTo.getJSONObject(i);
                                // Each group member is copied and given display names the same way
                                // parseOptions does for stored recipients.
                                JSONObject info = new JSONObject(sendToData.toString());
                                String subOption = "";
                                String role = sendToData.optString("role");
                                JSONObject roleOption = roleMap.get(role);
                                if (roleOption != null) {
                                    info.put("role_name", roleOption.optString("name"));
                                    subOption = roleOption.optString("sub_option");
                                }

                                if (subOption.contains("school")) {
                                    String schno = sendToData.optString("schno");
                                    if (schno.length() > 0) {
                                        JSONObject option = schoolMap.get(schno);
                                        if (option != null) {
                                            info.put("school_name", option.optString("name"));
                                        }
                                    }
                                }
                                if (subOption.contains("area")) {
                                    String areaNo = sendToData.optString("area_no");
                                    if (areaNo.length() > 0) {
                                        JSONObject option = areaMap.get(areaNo);
                                        if (option != null) {
                                            info.put("area_name", option.optString("name"));
                                        }
                                    }
                                }

                                if (subOption.contains("city")) {
                                    int cityId = sendToData.optInt("city_id");
                                    if (cityId > 0) {
                                        JSONObject option = cityMap.get(cityId);
                                        if (option != null) {
                                            info.put("city_name", option.optString("name"));
                                        }
                                    }
                                }

                                if (subOption.contains("schtype")) {
                                    String schtype = sendToData.optString("schtype");
                                    if (schtype.length() > 0) {
                                        JSONObject option = schtypeMap.get(schtype);
                                        if (option != null) {
                                            info.put("schtype_name", option.optString("name"));
                                        }
                                    }
                                }

                                if (subOption.contains("schpos")) {
                                    String posId = sendToData.optString("pos_id");
                                    if (posId.length() > 0) {
                                        JSONObject option = schposMap.get(posId);
                                        if (option != null) {
                                            info.put("schpos_name", option.optString("name"));
                                        }
                                    }
                                }

                                if (subOption.contains("grade")) {
                                    String grade = sendToData.optString("grade");
                                    if (grade.length() > 0) {
                                        JSONObject option = gradeMap.get(grade);
                                        if (option != null) {
                                            info.put("grade_name", option.optString("name"));
                                        }
                                    }
                                }

                                personList.add(info);
                            }
                        }
                    } else {
                        // A role choice creates one new row. Each field named in sub_option is
                        // read from its spinner position into the matching list, for example area
                        // spinner position 2 gives areaList entry 2.
                        JSONObject data = roleList.optJSONObject(selectedRadioId);
                        if (data != null) {
                            String role = data.optString("value");
                            String subOption = data.optString("sub_option");
                            JSONObject info = new JSONObject();

                            if (subOption.contains("area")) {
                                JSONObject option = areaList.get(areaSpinner.getSelectedItemPosition());
                                // Choosing an entry with an empty value adds neither value nor
                                // name, so the row stays open on that field.
                                if (!option.optString("value").equals("")) {
                                    info.put("area_no", option.opt("value"));
                                    info.put("area_name", option.opt("name"));
                                }
                            }
                            if (subOption.contains("city")) {
                                JSONObject option = cityList.get(citySpinner.getSelectedItemPosition());
                                // Cities use a value above zero as the filter condition, matching
                                // the all-cities entry mapped to 0.
                                if (option.optInt("value") > 0) {
                                    info.put("city_id", option.opt("value"));
                                    info.put("city_name", option.opt("name"));
                                }
                            }

                            if (subOption.contains("schtype")) {
                                JSONObject option = schtypeList.get(schtypeSpinner.getSelectedItemPosition());
                                if (!option.optString("value").equals("")) {
                                    info.put("schtype", option.opt("value"));
                                    info.put("schtype_name", option.opt("name"));
                                }
                            }

                            if (subOption.contains("school")) {
                                JSONObject option = schoolList.get(schoolSpinner.getSelectedItemPosition());
                                if (!option.optString("value").equals("")) {
                                    info.put("schno", option.opt("value"));
                                    info.put("school_name", option.opt("name"));
                                }
                            }

                            if (subOption.contains("schpos")) {
                                JSONObject option = schposList.get(spinner.getSelectedItemPosition());
                                if (!option.optString("value").equals("")) {
                                    info.put("pos_id", option.opt("value"));
                                    info.put("schpos_name", option.opt("name"));
                                }
                            }

                            if (subOption.contains("grade")) {
                                JSONObject option = gradeList.get(spinner.getSelectedItemPosition());
                                AppLog.d(simpleName, "data = " + option);
                                if (!option.optString("value").equals("")) {
                                    info.put("grade", option.opt("value"));
                                    info.put("grade_name", option.opt("name"));
                                }
                            }

                            // role and role_name are set last from the chosen role, so every row
                            // made here has them.
                            info.put("role", role);
                            info.put("role_name", data.opt("name"));

                            personList.add(info);
                        }
                    }
                    personAdapter.notifyDataSetChanged();
                    AppLog.d(simpleName, "personList = " + personList);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The dialog closes whether or not a row was added.
                dialog.dismiss();
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Edits one URL entry, with fields filled from urlObj. Index -1 appends a new entry to
     * annJson's "url" array; any other index rewrites that entry's name and address. The list is
     * redrawn either way.
     */
    private void showUrlDialog(JSONObject urlObj, int index) {
        if(session.isRapidClick()) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(AppChannelEditActivity.this);
        View dialogView = inflater.inflate(R.layout.dialog_app_channel_edit_file, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(AppChannelEditActivity.this);
        builder.setView(dialogView);
        EditText urlEdit = (EditText) dialogView.findViewById(R.id.urlEdit);
        EditText nameEdit = (EditText) dialogView.findViewById(R.id.nameEdit);
        ConstraintLayout cancelBtn = (ConstraintLayout) dialogView.findViewById(R.id.cancelBtn);
        ConstraintLayout saveBtn = (ConstraintLayout) dialogView.findViewById(R.id.saveBtn);
        try {
            String fileName = "";
            String fileSavePath = "";
            if (urlObj.has("filename")) {
                fileName = urlObj.getString("filename");
            }

            if (urlObj.has("filepath")) {
                fileSavePath = urlObj.getString("filepath");
            }
            nameEdit.setText(fileName);
            urlEdit.setText(fileSavePath);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONArray urlArr = new JSONArray();
                    if (annJson.has("url")) {
                        urlArr = annJson.getJSONArray("url");
                    }

                    // In add mode the array read above, or a new one, gets the entry and is stored
                    // back, so the first URL creates the "url" key.
                    if (index == -1) {
                        JSONObject urlData = new JSONObject();
                        urlData.put("filename", nameEdit.getText().toString());
                        urlData.put("filepath", urlEdit.getText().toString());
                        urlArr.put(urlData);
                        annJson.put("url", urlArr);
                    } else {
                        // In edit mode the entry object inside urlArr is changed in place, so
                        // urlObj and the stored array stay the same object.
                        JSONObject urlData = urlArr.getJSONObject(index);
                        urlData.put("filename", nameEdit.getText().toString());
                        urlData.put("filepath", urlEdit.getText().toString());
                        annJson.put("url", urlArr);
                    }

                    showUrlItems(urlArr, urlLayout, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Requires a non-empty title and content, then starts one upload for each attachment or photo
     * flagged isNew and one for a pending cover. If nothing needs uploading it saves at once;
     * otherwise onUploadResult saves after the last reply.
     */
    private void submitAnn() {
        AppLog.d(simpleName, "libList = " + issueLibList);
        if (titleEdit.getText().length() < 1) {
            Toast.makeText(this, "請輸入標題", Toast.LENGTH_LONG).show();
            return;
        }
        if (contentEdit.getText().length() < 1) {
            Toast.makeText(this, "請輸入內容", Toast.LENGTH_LONG).show();
            return;
        }
        // Both counters start at zero for every submit, so a repeated submit does not count
        // replies from an earlier run.
        pendingUploads = 0;
        finishedUploads = 0;
        try {
            JSONObject attFileObj = new JSONObject();
            if (annJson.has("attfile")) {
                attFileObj = annJson.getJSONObject("attfile");
            }
            JSONArray attachments = new JSONArray();
            if (attFileObj.has("attachment")) {
                attachments = attFileObj.getJSONArray("attachment");
            }
            JSONArray photos = new JSONArray();
            if (attFileObj.has("photo")) {
                photos = attFileObj.getJSONArray("photo");
            }

            //先上傳新加入的檔案，全部上傳完成後才送出公告
            for (int i = 0; i < attachments.length(); i++) {
                JSONObject data = attachments.getJSONObject(i);
                if (data.has("isNew") && data.getBoolean("isNew")) {
                    String filePath = "";
                    if (data.has("filepath")) {
                        filePath = data.getString("filepath");
                    }
                    // The tag carries the array index. For example, the third attachment is
                    // uploaded as "file_2", and onUploadResult uses that index to write its server
                    // path back.
                    uploadFile(filePath, "file_" + i);
                    pendingUploads++;
                }
            }

            for (int i = 0; i < photos.length(); i++) {
                JSONObject data = photos.getJSONObject(i);
                if (data.has("isNew") && data.getBoolean("isNew")) {
                    String filePath = "";
                    if (data.has("filepath")) {
                        filePath = data.getString("filepath");
                    }
                    uploadFile(filePath, "photo_" + i);
                    pendingUploads++;
                }
            }

            // Only a newly picked cover has a coverPath. A stored cover from edit mode is already
            // in coverUrl and is not uploaded again.
            if (!coverPath.isEmpty()) {
                uploadFile(coverPath, "cover_0");
                pendingUploads++;
            }

            // pendingUploads is raised only after each upload call, so it is still zero here when
            // nothing was started.
            if (pendingUploads == 0) {
                saveAnnouncement();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the edit flag, channel name and uuid, and the chat uuid. In edit mode the "ann" extra
     * is parsed into annObject; a parse failure is logged and leaves annObject null.
     */
    private void readIntent() {
        isEdit = getIntent().getBooleanExtra("is_edit", false);
        channelName = getIntent().getStringExtra("channel_name");
        channelUuid = getIntent().getStringExtra("channel_uuid");
        tgChatUuid = getIntent().getStringExtra("tg_chat_uuid");
        try {
            if (isEdit) {
                String annString = getIntent().getStringExtra("ann");
                annObject = new JSONObject(annString);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * ActionListener callback, also used after a successful save and by the back key: it just
     * finishes the activity.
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
     * The session must be set before setUp, because setUp and the click handlers call it. The
     * layout must be inflated before setUp looks up views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = SchoolApp.getInstance();
        session.registerActivity(this);
        setContentView(R.layout.models_app_channel_edit);
        setUp();
    }

    /**
     * Only the first back key event closes the screen through onCancel. Repeats fall through to
     * the default handling.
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
     * Asks for the data of this channel by its uuid. onSuccess reads a single-element reply to set
     * the chat uuid and build the public-to tags.
     */
    protected void loadChannelData() {
        JSONObject jsonobj;
        try {
            jsonobj = new JSONObject();
            jsonobj.put("method", "get_channel_data");
            jsonobj.put("return_type", "webapi");
            jsonobj.put("uuid", channelUuid);
            new AnnPushApi(AppChannelEditActivity.this).fetchChannelListAsync(SchoolApp.getInstance().getTargetUrlBase(), jsonobj, SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void loadLibs() {
        JSONObject jsonobj = new JSONObject();
        new AnnPushApi(AppChannelEditActivity.this).fetchGroup(SchoolApp.getInstance().getTargetUrlBase(), jsonobj, SchoolApp.getInstance().getAccessToken());
    }

    /**
     * Sends method "option" through fetchIssueLib. onSuccess turns the "getIssueLib" reply into
     * the issue tags.
     */
    protected void loadOptions() {
        JSONObject jsonobj = new JSONObject();
        try {
            jsonobj.put("method", "option");
        } catch (Exception e) {
            e.printStackTrace();
        }
        new AnnPushApi(AppChannelEditActivity.this).fetchIssueLib(SchoolApp.getInstance().getTargetUrlBase(), jsonobj, SchoolApp.getInstance().getAccessToken());
    }

    /**
     * Calls fetchOpnImpts with the account's school number. onSuccess builds the importance radios
     * from the "getOpnImpts" reply.
     */
    protected void loadSchools() {
        new AnnPushApi(AppChannelEditActivity.this).fetchOpnImpts(
                SchoolApp.getInstance().getTargetUrlBase(), accountData.getSchno(), SchoolApp.getInstance().getAccessToken());
    }

    /**
     * Calls fetchOpnLibs with the account's school number. onSuccess builds the category tags from
     * the "getOpnLibs" reply.
     */
    protected void loadAreas() {
        new AnnPushApi(AppChannelEditActivity.this).fetchOpnLibs(
                SchoolApp.getInstance().getTargetUrlBase(), accountData.getSchno(), SchoolApp.getInstance().getAccessToken());
    }

    /**
     * Each flag set to "1" asks for one option list. onSuccess passes the reply's extraData to
     * parseOptions, which reads the matching *_list arrays.
     */
    protected void loadOptionData() {
        JSONObject jsonobj = new JSONObject();
        try {

            jsonobj.put("area", "1");
            jsonobj.put("city", "1");
            jsonobj.put("role", "1");
            jsonobj.put("relation", "1");
            jsonobj.put("schtype", "1");
            jsonobj.put("school", "1");
            jsonobj.put("grade", "1");
            jsonobj.put("schpos", "1");
            jsonobj.put("schno", accountData.getSchno());
            jsonobj.put("return_type", "webapi");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        new AnnPushApi(AppChannelEditActivity.this).fetchOption(SchoolApp.getInstance().getTargetUrlBase(), jsonobj, SchoolApp.getInstance().getAccessToken());


    }

    /**
     * Builds the full announcement request from form state and posts it. If the board target (id
     * "1") is selected but no category is, it shows a toast and returns before posting. Any other
     * JSON error is logged and the request is still sent with whatever fields were set.
     */
    protected void saveAnnouncement() {
        JSONObject jsonobj = new JSONObject();
        try {
            if (isEdit) {
                jsonobj.put("uuid", annObject.optString("uuid"));
            }

            jsonobj.put("channel_uuid", channelUuid);

            jsonobj.put("channel_name", channelName);

            String uuidCode = "";
            String uuidName = "";
            // Selected issue entries are joined in list order. For example, uuids u1 and u3 give
            // issue_uuid "u1,u3", and their names are joined the same way.
            for (int i = 0; i < issueLibList.size(); i++) {
                JSONObject data = issueLibList.get(i);
                if (data.optBoolean("selected")) {
                    String uuid = data.optString("uuid");
                    String name = data.optString("issue_name");
                    if (uuidCode.isEmpty()) {
                        uuidCode = uuid;
                    } else {
                        uuidCode = String.format("%s,%s", uuidCode, uuid);
                    }

                    if (uuidName.isEmpty()) {
                        uuidName = name;
                    } else {
                        uuidName = String.format("%s,%s", uuidName, name);
                    }
                }
            }
            jsonobj.put("issue_uuid", uuidCode);
            jsonobj.put("issue_name", uuidName);
            // msglib is always sent as "00" from this screen.
            jsonobj.put("msglib", "00");
            // Both values are eight-digit day plus four-digit time, kept full by updateDateTexts.
            jsonobj.put("sdate", startDay.concat(startTime));
            jsonobj.put("edate", endDay.concat(endTime));
            jsonobj.put("is_public", publicRadio.isChecked() ? "1" : "0");
            jsonobj.put("status", status);
            jsonobj.put("title", titleEdit.getText().toString());
            jsonobj.put("content", contentEdit.getText().toString());
            jsonobj.put("cover", coverUrl);
            String isSyncToSch = schoolSyncCheck.isChecked() ? "1" : "0";
            jsonobj.put("sch_embed", isSyncToSch);
            // Copies only the filter fields from each row, leaving out display names. Empty
            // strings are dropped, except city_id, which is copied whenever present.
            JSONArray sendTo = new JSONArray();
            for (int i = 0; i < personList.size(); i++) {
                JSONObject data = personList.get(i);
                JSONObject info = new JSONObject();
                if (data.has("area_no")) {
                    if (data.optString("area_no").length() > 0) {
                        info.put("area_no", data.opt("area_no"));
                    }
                }
                if (data.has("city_id")) {
                    info.put("city_id", data.opt("city_id"));
                }
                if (data.has("schtype")) {
                    if (data.optString("schtype").length() > 0) {
                        info.put("schtype", data.opt("schtype"));
                    }
                }

                if (data.has("schno")) {
                    if (data.optString("schno").length() > 0) {
                        info.put("schno", data.opt("schno"));
                    }
                }

                if (data.has("pos_id")) {
                    if (data.optString("pos_id").length() > 0) {
                        info.put("pos_id", data.opt("pos_id"));
                    }
                }

                if (data.has("grade")) {
                    if (data.optString("grade").length() > 0) {
                        info.put("grade", data.opt("grade"));
                    }
                }

                if (data.has("role")) {
                    if (data.optString("role").length() > 0) {
                        info.put("role", data.opt("role"));
                    }
                }
                sendTo.put(info);
            }
            jsonobj.put("sendto", sendTo);

            // attfile and url come straight from annJson. opt returns null when a key is absent,
            // and JSONObject.put with null removes the key, so missing lists are left out.
            jsonobj.put("attfile", annJson.opt("attfile"));
            jsonobj.put("url", annJson.opt("url"));

            // Builds a leading-comma list and strips the first character. For example, both
            // targets selected give ",1,2", sent as "1,2".
            String publicToCodes = "";
            for(int i = 0; i < publicToList.size(); i++) {
                JSONObject data = publicToList.get(i);
                if(data.optBoolean("selected")) {
                    publicToCodes += "," + data.getString("id");
                }
            }
            if(publicToCodes.isEmpty()) {
                jsonobj.put("public_to", "");
            } else {
                jsonobj.put("public_to", publicToCodes.substring(1));
                // The substring test matches any selected id containing "1". With the two ids
                // defined in setupPublicTo, that means the board target.
                if(publicToCodes.contains("1")) {
                    String opnLibIds = "";
                    for(int i = 0; i < opnLibList.size(); i++) {
                        JSONObject opnLib = opnLibList.get(i);
                        if(opnLib.optBoolean("selected")) {
                            opnLibIds += "," + opnLib.getString("id");
                        }
                    }

                    // Returning here skips the insert call, so the announcement is not sent,
                    // although any uploads have already finished.
                    if(opnLibIds.isEmpty()) {
                        Toast.makeText(this, "請選擇公告類別", Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        opnLibIds = opnLibIds.substring(1);
                        jsonobj.put("opn_lib", opnLibIds);
                        jsonobj.put("opn_impt", opnImpt);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        new AnnPushApi(AppChannelEditActivity.this).insertEduAnnpush(SchoolApp.getInstance().getTargetUrlBase(), jsonobj, SchoolApp.getInstance().getAccessToken());
    }

    /**
     * Posts the recipient rows under groupName, copying each filter field only when non-empty.
     * Unlike saveAnnouncement, city_id is also checked for length here.
     */
    protected void saveGroup() {
        JSONObject jsonobj = new JSONObject();
        try {
            jsonobj.put("group_name", groupName);
            JSONArray sendTo = new JSONArray();
            for (int i = 0; i < personList.size(); i++) {
                JSONObject data = personList.get(i);
                JSONObject info = new JSONObject();
                if (data.has("area_no")) {
                    if (data.optString("area_no").length() > 0) {
                        info.put("area_no", data.opt("area_no"));
                    }
                }
                if (data.has("city_id")) {
                    if (data.optString("city_id").length() > 0) {
                        info.put("city_id", data.opt("city_id"));
                    }
                }
                if (data.has("schtype")) {
                    if (data.optString("schtype").length() > 0) {
                        info.put("schtype", data.opt("schtype"));
                    }
                }

                if (data.has("schno")) {
                    if (data.optString("schno").length() > 0) {
                        info.put("schno", data.opt("schno"));
                    }
                }

                if (data.has("pos_id")) {
                    if (data.optString("pos_id").length() > 0) {
                        info.put("pos_id", data.opt("pos_id"));
                    }
                }

                if (data.has("grade")) {
                    if (data.optString("grade").length() > 0) {
                        info.put("grade", data.opt("grade"));
                    }
                }

                if (data.has("role")) {
                    if (data.optString("role").length() > 0) {
                        info.put("role", data.opt("role"));
                    }
                }
                sendTo.put(info);
            }
            jsonobj.put("sendto", sendTo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        new AnnPushApi(AppChannelEditActivity.this).insertGroup(SchoolApp.getInstance().getTargetUrlBase(), jsonobj, SchoolApp.getInstance().getAccessToken());
    }

    /**
     * Starts an upload only when the session reports network access; otherwise it shows a toast
     * and starts nothing. The tag is passed first so the reply can be matched to its entry.
     */
    protected void uploadFile(String filename, String index) {
        if (session.isNetworkAvailable(AppChannelEditActivity.this)) {
            UploadService fileUploader = new UploadService(AppChannelEditActivity.this);
            JSONObject jsonobj = new JSONObject();
            try {
                jsonobj.put("file", filename);
                jsonobj.put("folder_name", "edupush");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            fileUploader.uploadAppParserFile(index, session.getTargetUrlBase(), jsonobj, session.getAccessToken(), filename);
        } else {
            Toast.makeText(AppChannelEditActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Upload failures are told apart by the part of the api name before the first underscore.
     * Every failure shows a dialog with the server message after its first colon, or an
     * unknown-error text when there is none.
     */
    @Override
    public void onFailure(JSONObject result, String apiName) {
        try {
            String apiId = apiName.split("_")[0];
            if (apiId.equals("file") || apiId.equals("photo") || apiId.equals("cover")) {

                String title = getString(R.string.error);
                String msg = null;
                if (result.has("message")) {
                    msg = result.getString("message");
                } else {
                    msg = getString(R.string.unkoown_error);
                }

                // indexOf returns -1 when there is no colon, so the whole message is kept. For
                // example, "code:text" becomes "text".
                msg = msg.substring(msg.indexOf(":") + 1);
                // Messages containing this marker text become a notice listing the allowed file
                // extensions.
                if (msg.contains("白名單")) {
                    title = getString(R.string.notice);
                    msg = "只提供副檔名為pdf, xls, xlsx, doc, docx的檔案上傳";
                }
                final String dialogTitle = title;
                final String dialogMsg = msg;
                // Upload failures show their dialog on the UI thread. Other failures build theirs
                // directly on the calling thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(AppChannelEditActivity.this)
                                .setTitle(dialogTitle)
                                .setMessage(dialogMsg)
                                .setPositiveButton(R.string.confirm, null);
                        builder.show();
                    }
                });
            } else {
                String title = getString(R.string.error);
                String msg = null;
                if (result.has("message")) {
                    msg = result.getString("message");
                } else {
                    msg = getString(R.string.unkoown_error);
                }

                msg = msg.substring(msg.indexOf(":") + 1);

                AlertDialog.Builder builder = new AlertDialog.Builder(AppChannelEditActivity.this)
                        .setTitle(title)
                        .setMessage(msg)
                        .setPositiveButton(R.string.confirm, null);
                builder.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request code 9973 brings back files from mediaPicker and 9981 a camera capture. Each result
     * is added to the photo list, set as cover, or added to the attachments, depending on mimeType
     * and isPhotoMode. Any exception is logged and the form is left as it was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // A null intent, as on a cancelled pick, returns before the picker is asked for files.
            if (requestCode == 9973) {
                if (data == null) {
                    return;
                }

                mediaPicker.handleResult(requestCode, resultCode, data);
                File[] files = mediaPicker.getSelectedFiles();
                if (files == null) {
                    return;
                }
                for(int i = 0; i < files.length; i++) {
                    File file = files[i];
                    if (file.exists()) {
                        // Picked images go to the photo list in photo mode. Otherwise the file
                        // becomes the cover, and with several images the last one picked wins.
                        if (mimeType.equals("image/*")) {
                            if(isPhotoMode) {
                                JSONObject attFileObj = new JSONObject();
                                if (annJson.has("attfile")) {
                                    attFileObj = annJson.getJSONObject("attfile");
                                }
                                JSONArray attachments = new JSONArray();
                                if (attFileObj.has("photo")) {
                                    attachments = attFileObj.getJSONArray("photo");
                                }
                                JSONObject attachment = new JSONObject();
                                attachment.put("filename", file.getName());
                                attachment.put("filepath", file.getAbsolutePath());
                                attachment.put("isNew", true);
                                attachments.put(attachment);
                                attFileObj.put("photo", attachments);
                                annJson.put("attfile", attFileObj);
                                showPhotoItems(attachments, picLayout, false);
                            } else {
                                cameraFile = file;
                                coverPath = file.getAbsolutePath();
                                Glide.with(AppChannelEditActivity.this).load(coverPath).into(picView);
                                picViewLayout.setVisibility(View.VISIBLE);
                            }
                        } else {
                            JSONObject attFileObj = new JSONObject();
                            if (annJson.has("attfile")) {
                                attFileObj = annJson.getJSONObject("attfile");
                            }
                            JSONArray attachments = new JSONArray();
                            if (attFileObj.has("attachment")) {
                                attachments = attFileObj.getJSONArray("attachment");
                            }
                            JSONObject attachment = new JSONObject();
                            attachment.put("filename", file.getName());
                            attachment.put("filepath", file.getAbsolutePath());
                            attachment.put("isNew", true);
                            attachments.put(attachment);
                            attFileObj.put("attachment", attachments);
                            annJson.put("attfile", attFileObj);
                            showFileItems(attachments, fileLayout, false);
                        }
                    }
                }
            } else if (requestCode == 9981) {
                if (resultCode == RESULT_OK) {
                    if (cameraFile != null) {
                        cameraHelper.handleCapturedFile(cameraFile);
                        if (isPhotoMode) {
                            JSONObject attFileObj = new JSONObject();
                            if (annJson.has("attfile")) {
                                attFileObj = annJson.getJSONObject("attfile");
                            }
                            JSONArray attachments = new JSONArray();
                            if (attFileObj.has("photo")) {
                                attachments = attFileObj.getJSONArray("photo");
                            }
                            JSONObject attachment = new JSONObject();
                            attachment.put("filename", cameraFile.getName());
                            attachment.put("filepath", cameraFile.getAbsolutePath());
                            attachment.put("isNew", true);
                            attachments.put(attachment);
                            attFileObj.put("photo", attachments);
                            annJson.put("attfile", attFileObj);
                            showPhotoItems(attachments, picLayout, false);
                        } else {
                            coverPath = cameraFile.getAbsolutePath();
                            Glide.with(AppChannelEditActivity.this).load(coverPath).into(picView);
                            picViewLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes each reply by api name. Names not listed here fall through to onUploadResult, which
     * treats them as "kind_index" upload tags.
     */
    @Override
    public void onSuccess(JSONArray result, String apiName, JSONObject extraData) throws JSONException {
        AppLog.d(simpleName, "ApiName = " + apiName + " para = " + result);
        AppLog.d(simpleName, "ApiName = " + apiName + " extra = " + extraData);
        switch (apiName) {
            case "getIssueLib":
                setIssueLibs(result);
                break;
            // With the common-group box checked, a group save follows whatever the insert reply
            // value was. Otherwise the screen closes only when value is 1.
            case "insertEduAnnpush":
                JSONObject responseData = result.getJSONObject(0);
                int isSuc = responseData.optInt("value");
                if (commonCheck.isChecked()) {
                    saveGroup();
                } else {
                    if (isSuc == 1) {
                        Toast.makeText(AppChannelEditActivity.this, "新增成功", Toast.LENGTH_LONG).show();
                        onCancel();
                    }
                }
                break;
            case "insertGroup":
                // A group reply value of 1 shows the success toast and closes the screen. Any
                // other value leaves the form open.
                JSONObject groupReply = result.getJSONObject(0);
                int groupSaved = groupReply.optInt("value");
                if (groupSaved == 1) {
                    Toast.makeText(AppChannelEditActivity.this, "新增成功", Toast.LENGTH_LONG).show();
                    onCancel();
                }
                break;
            // Only a single-element reply updates the chat uuid and builds the public-to section.
            // The category and importance sections follow the stored selection of id "1".
            case "getchannel":
                if (result.length() == 1) {
                    chatObject = result.getJSONObject(0);
                    tgChatUuid = chatObject.optString("tg_chat_uuid");
                    setupPublicTo();
                    publicToView.setVisibility(View.VISIBLE);
                    boolean isAnnSelected = selectedPublicToIds.containsKey("1");
                    if(isAnnSelected) {
                        opnLibView.setVisibility(View.VISIBLE);
                        opnImptView.setVisibility(View.VISIBLE);
                    } else {
                        opnLibView.setVisibility(View.GONE);
                        opnImptView.setVisibility(View.GONE);
                    }
                }
                break;
            case "getOpnImpts":
                // Builds the importance radios from the reply. opnImpt may already hold a stored
                // value from fillForm, in which case that radio is pre-checked.
                setImportRadios(result);
            break;
            case "getOpnLibs":
                setOpnLibs(result);
                break;
            case "getOption":
                parseOptions(extraData);
                break;
            case "getGroup":
                loadGroupList(result);
                break;
            default:
                onUploadResult(result, apiName);
                break;
        }
    }

    /**
     * Shows personList rows as one text line each, built from whichever display names the row has.
     * The delete icon removes that row.
     */
    class PersonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;

        public PersonAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return personList.size();
        }

        /**
         * Joins the non-empty names in a fixed order, each with a leading space. For example, a
         * row with only school_name S and role_name R shows " S R".
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject data = personList.get(position);
            PersonViewHolder h = (PersonViewHolder) holder;
            String areaName = data.optString("area_name");
            String cityName = data.optString("city_name");
            String schtypeName = data.optString("schtype_name");
            String schoolName = data.optString("school_name");
            String schposName = data.optString("schpos_name");
            String gradeName = data.optString("grade_name");
            String roleName = data.optString("role_name");
            String infoString = "";
            if (!areaName.isEmpty()) {
                infoString += " ".concat(areaName);
            }

            if (!cityName.isEmpty()) {
                infoString += " ".concat(cityName);
            }

            if (!schtypeName.isEmpty()) {
                infoString += " ".concat(schtypeName);
            }

            if (!schoolName.isEmpty()) {
                infoString += " ".concat(schoolName);
            }

            if (!schposName.isEmpty()) {
                infoString += " ".concat(schposName);
            }

            if (!gradeName.isEmpty()) {
                infoString += " ".concat(gradeName);
            }

            if (!roleName.isEmpty()) {
                infoString += " ".concat(roleName);
            }

            h.titleText.setText(infoString);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_app_channel_edit_person_item, parent, false);
            return new PersonViewHolder(view);
        }

        /**
         * The delete listener is attached once per holder and reads the current adapter position
         * on each tap, so it stays correct after rows shift.
         */
        class PersonViewHolder extends RecyclerView.ViewHolder {
            AlleTextView titleText;
            ImageView deleteBtn;

            PersonViewHolder(View view) {
                super(view);
                titleText = view.findViewById(R.id.titleText);
                deleteBtn = view.findViewById(R.id.delBtn);

                deleteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // getAdapterPosition returns NO_POSITION (-1) while the adapter is being
                        // refreshed, and passing -1 to remove throws.
                        int index = getAdapterPosition();
                        personList.remove(index);
                        notifyDataSetChanged();
                    }
                });
            }
        }
    }
}
