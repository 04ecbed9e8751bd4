/*
 * A form screen for creating a points activity, or editing one passed in as a JSON "data" extra.
 * Setup binds the views and listeners, then requests the city and area lists. The form is filled
 * only when that reply reaches onSuccess, so edit mode can resolve stored city and area ids.
 * Pop-up dialogs collect managers, givers, target groups, reason types and helpers. Each dialog
 * keeps draft selections that are merged into kept lists or maps on confirm and shown as page
 * tags. Submit validates the form, builds one request JSON, may upload a picture first, and
 * onSuccess routes each reply by its API name.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.google.android.flexbox.FlexboxLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.zhy.view.flowlayout.FlowLayout;

import files.FilePicker;

import app.api.UploadService;
import app.api.IpointApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.CourseCache;
import app.data.DeptStore;
import app.data.PositionStore;
import app.data.StudentStore;
import app.data.TeacherCache;
import app.model.AccountData;
import app.model.DeptInfo;
import app.model.PersonRecord;
import app.model.RoleInfo;
import app.model.StudentInfo;
import app.model.BaseClassInfo;
import app.util.DateTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;

public class IpointNewActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
    /**
     * Simple class name used as the log tag: the text after the last dot of the full name, so
     * "a.b.IpointNewActivity" gives "IpointNewActivity".
     */
    private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private ProgressDialog progressDialog;
    private AccountData accountData;
    private SchoolApp appSession;
    private ImageTools imageTools;
    private FilePicker filePicker;
    private LayoutInflater inflater;
    /**
     * Set from imageTools.captureImage() when the camera is chosen in pickPicture, and checked for
     * null in onActivityResult before the shot is used.
     */
    private File photoFile = null;
    // 主頁面
    private LinearLayout spaceLayout, helperSelectLayout, allowSysPointLayout; // 標題上方間距排版元件、小幫手選單排版元件、允許系統積點排版元件
    private AlleTextView titleView, startDateView, endDateView, sendTopButton; // 標題、起訖時間、送出鈕(右上方)
    private FlexboxLayout reasonTypeFlex; // 自訂加點原因
    private CardView reasonTypeSelectCard; // 自訂加點原因卡片
    AlleTextView helperDeptTitle, helperClsTitle, helperPersonTitle; // 小幫手彈出窗口標題(部門、班級、人員)
    private EditText activityNameEdit, pointNameEdit, memoEdit;
    private ImageView pictureView;
    private CheckBox awardTypeCheck, awardDegreeCheck, awardPrizeCheck, awardBidCheck, foreverCheck; // 可設定之獎勵、永久
    /**
     * Page flexboxes that show kept selections as tags; submitActivity counts the tags in
     * giverFlex and permitFlex for its checks.
     */
    private FlexboxLayout manageFlex, giverFlex, permitFlex;
    FlexboxLayout helperFlex;
    private CardView picSelectCard, sendCard, manageSelectCard, giverSelectCard, permitSelectCard, helperSelectCard;

    TagFlowLayout helperTypeFlow, helperClsFlow, helperDeptFlow, helperPersonFlow;


    // 彈出窗口的選單
    private TagFlowLayout deptFlow, personFlow, giverFlow, roleFlow, cityFlow, areaFlow, schTypeFlow, gradeFlow;
    private LinearLayout dialogManageLayout, dialogGiverLayout, dialogPermitLayout; // 彈出窗口的管理者、給點人員、積點對象區塊
    // 頁面元件
    private LinearLayout manageLayout; //允許管理此活動-排版元件
    private LinearLayout permitSelectLayout; //允許對象確定-排版元件
    private LinearLayout dateStartLayout;//活動起點-排版元件
    private LinearLayout dateEndLayout;//活動終點-排版元件
    private LinearLayout dateLayout;//活動時間-排版元件
    private AlleTextView cityTitle, areaTitle, schTypeTitle, gradeTitle; //允許對象確定窗口標題
    private AlleTextView cancelText, confirmText; // 彈出窗口 取消/確定
    private CheckBox allCityCheck, allAreaCheck, allTypeCheck, allGradeCheck;
    private AlleTextView hintText; // 彈出窗口 提示文字
    /**
     * Local path of a newly captured or chosen picture. When it is non-blank, submitting uploads
     * the file before the create or update request goes out.
     */
    private String picturePath;
    /**
     * Replaced by a new object at the start of each submitActivity and filled with the form
     * values. createActivity or updateActivity then adds method, picture and reason types and
     * sends it.
     */
    private JSONObject requestJson;
    /**
     * Raw city and area entries from the "getCity" reply, appended in onSuccess. New-mode
     * selections point at them by list position, while edit mode matches their "id" field, so both
     * lists must be loaded before fillFormFromActivity runs.
     */
    private final List<JSONObject> cityList = new ArrayList<>();
    private final List<JSONObject> areaList = new ArrayList<>();
    /**
     * Kept selections, drawn as page tags and read by submitActivity. Tag removal calls
     * List.remove(Object) with a string, so it drops the first equal entry, not an index. Giver
     * and permit entries, and new-mode city, area, school-type and grade entries, are list
     * positions stored as strings. manageIds holds teacher idnos. In edit mode, cityIds, areaIds
     * and gradeIds hold the stored server values split from the activity.
     */
    private final List<String> manageIds = new ArrayList<>();
    private final List<String> giverIds = new ArrayList<>();
    private final List<String> permitIds = new ArrayList<>();
    private final List<String> cityIds = new ArrayList<>();
    private final List<String> areaIds = new ArrayList<>();
    private final List<String> schTypeIds = new ArrayList<>();
    private final List<String> gradeIds = new ArrayList<>();
    /**
     * Working copies changed while a dialog is open. Each setup method replaces its list when the
     * dialog is built: the manage, giver and city copies start from the kept list, the others
     * start empty. The confirm button merges them into the kept lists.
     */
    private List<String> manageDraft = new ArrayList<>();
    private List<String> giverDraft = new ArrayList<>();
    private List<String> permitSelected = new ArrayList<>();
    private List<String> cityDraft = new ArrayList<>();
    private List<String> areaSelected = new ArrayList<>();
    private List<String> schTypeSelected = new ArrayList<>();
    private List<String> gradeSelected = new ArrayList<>();
    /**
     * Teachers of the selected department in the manage dialog, sorted by name; the person adapter
     * indexes into this list by position.
     */
    private List<PersonRecord> teacherOptions;
    /**
     * Enabled departments shown in the manage dialog; selectedTypeIndex picks the one whose
     * teachers are listed.
     */
    private List<DeptInfo> deptList;
    /**
     * True when the intent carried a "data" extra, even if parsing it failed. Many branches switch
     * on it, including whether submit sends stored ids or list positions.
     */
    private boolean isEdit = false;
    /**
     * The parsed activity in edit mode, otherwise an empty object. In both modes it holds
     * "reason_type_list", whose entries the reason dialog edits in place.
     */
    private JSONObject activityJson = new JSONObject();
    /**
     * True when the activity has no time range. Submit then skips the date checks and sends the
     * stored dates in edit mode, or empty ones for a new activity.
     */
    private boolean forever = false;
    /**
     * Set by computeColumnWidths. columnWidth is the minimum width of two-across tags;
     * narrowColumnWidth is for the three-across target tags.
     */
    int columnWidth = 0;
    int narrowColumnWidth = 0;
    /**
     * Helpers picked in the helper dialog, keyed by idno, with the display JSON as the value.
     * helperSaved is the copy restored on cancel and replaced on confirm.
     */
    Map<String, JSONObject> helperDraft = new HashMap<>();
    Map<String, JSONObject> helperSaved = new HashMap<>(); // 先存下原先選取的小幫手
    /**
     * Rebuilt by buildHelperArray from helperDraft at submit time and sent as "helper_list".
     */
    JSONArray helperArray = new JSONArray();
    /**
     * These int values play two roles. They are the dialog type passed to showTargetDialog: 1 for
     * managers, 2 for givers, 3 for targets. They also mark the three levels of the helper dialog
     * through the "type" and "flag" fields. typeTeacher equals flagTeacher and typeStudent equals
     * flagStudent, so the code mixes the two sets where the values match.
     */
    final int typeTeacher = 1;
    final int typeStudent = 2;
    final int flagTeacher = 1;
    final int flagStudent = 2;
    final int flagParent = 3;
    /**
     * Position of the department selected in the manage dialog. It is reset to 0 each time the
     * department list is built, so the first department's teachers show first.
     */
    private int selectedTypeIndex = 0;


    /**
     * Registers the activity with the app singleton; all other setup is done in initData.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_new_new);
        SchoolApp.getInstance().registerActivity(this);
        initData();
    }

    /**
     * Order matters here: widths are computed before any tag is drawn, views are bound before
     * listeners are set, and the edit data is parsed before updateToolbar and the checks that read
     * isEdit. The form itself is filled later, from onSuccess for "getCity".
     */
    private void initData() {
        appSession = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        progressDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);
        filePicker = new FilePicker(this);
        imageTools = new ImageTools(this);
        computeColumnWidths();

        Intent intent = getIntent();
        // Edit mode depends only on whether the "data" extra is present. A string that fails to
        // parse still sets isEdit but leaves activityJson empty.
        if (intent.hasExtra("data")) {
            isEdit = true;
            try {
                activityJson = new JSONObject(Objects.requireNonNull(intent.getStringExtra("data")));
                if ("1".equals(activityJson.optString("forever"))) {
                    forever = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        bindViews();
        setListeners();
        updateToolbar();
        // The form is filled only after the city and area lists arrive (see onSuccess "getCity"),
        // because edit mode looks up city and area names in those lists.
        loadCities();

        // Permission keys come from the app session map; without "ipoint_system" the
        // allow-system-points row is hidden.
        if (!appSession.getPermissions().containsKey("ipoint_system")) {
            allowSysPointLayout.setVisibility(View.GONE);
        }
        // Duty mode with the duty permission hides the manager row here, and the forever box and
        // target section below. Submit then sends the "duty" role, the class id of the current
        // user, and skips the target check.
        if (IpointHelper.isDutyMode() && appSession.getPermissions().containsKey("ipoint_duty_activity")) {
            manageLayout.setVisibility(View.GONE);
        }
        if (isEdit) {
            titleView.setText("修改數位積點活動");
            permitSelectCard.setVisibility(View.GONE);
        }


        // When creating, or when editing an activity that has no stored list, the reason types
        // start as every entry of IpointHelper.activeItems with status "1", so all of them show as
        // active tags.
        if (!isEdit || !activityJson.has("reason_type_list")) {
            JSONArray reasonArray = new JSONArray();
            try {
                for (int i = 0; i < IpointHelper.activeItems.size(); i++) {
                    JSONObject reason = new JSONObject();
                    reason.put("type_name", IpointHelper.activeItems.get(i).optString("name"));
                    reason.put("status", "1");
                    reasonArray.put(reason);
                }
                activityJson.put("reason_type_list", reasonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (IpointHelper.isDutyMode() && appSession.getPermissions().containsKey("ipoint_duty_activity")) {
            foreverCheck.setVisibility(View.GONE);
            permitSelectLayout.setVisibility(View.GONE);
        }
        // Runs after the default list is set, so reasonTypeFlex always has a list to read.
        renderReasonTypes();
    }

    private void bindViews() {
        titleView = this.findViewById(R.id.tv_title);
        activityNameEdit = this.findViewById(R.id.edit_activity_name);
        pointNameEdit = this.findViewById(R.id.edit_point_name);
        startDateView = this.findViewById(R.id.tv_sdate);
        endDateView = this.findViewById(R.id.tv_edate);
        awardTypeCheck = this.findViewById(R.id.checkBox_awd_type);
        awardDegreeCheck = this.findViewById(R.id.checkBox_awd_degree);
        awardPrizeCheck = this.findViewById(R.id.checkBox_awd_prize);
        awardBidCheck = this.findViewById(R.id.checkBox_awd_bid);
        picSelectCard = this.findViewById(R.id.card_pic_select);
        pictureView = this.findViewById(R.id.img_pic);
        memoEdit = this.findViewById(R.id.edit_memo);
        sendCard = this.findViewById(R.id.card_send);
        manageFlex = this.findViewById(R.id.flexbox_manage);
        manageSelectCard = this.findViewById(R.id.card_manage_select);
        giverFlex = this.findViewById(R.id.flexbox_giver);
        giverSelectCard = this.findViewById(R.id.card_giver_select);
        permitFlex = this.findViewById(R.id.flexbox_permit);
        permitSelectCard = this.findViewById(R.id.card_permit_select);
        manageLayout = this.findViewById(R.id.linear_manage);
        permitSelectLayout = this.findViewById(R.id.layout_permit_select);
        dateEndLayout = this.findViewById(R.id.layout_edate);
        dateStartLayout = this.findViewById(R.id.layout_sdate);
        foreverCheck = this.findViewById(R.id.checkBox_forever);
        dateLayout = this.findViewById(R.id.layout_date);
        reasonTypeSelectCard = this.findViewById(R.id.card_reason_type_select);
        reasonTypeFlex = this.findViewById(R.id.flexbox_reason_type);
        sendTopButton = this.findViewById(R.id.btn_send_top);
        spaceLayout = this.findViewById(R.id.space);
        helperSelectLayout = this.findViewById(R.id.layout_helper_select);
        allowSysPointLayout = this.findViewById(R.id.allow_sys_point);
        helperSelectCard = this.findViewById(R.id.card_helper_select);
        helperFlex = this.findViewById(R.id.flexbox_helper);
    }

    /**
     * Example: a usable width of 1000 px gives narrowColumnWidth (1000 - 200) / 3 = 266 and
     * columnWidth (1000 - 120) / 2 = 440, using integer division. The usable width is the screen
     * width minus the margin_double dimension.
     */
    private void computeColumnWidths() {
        // 計算螢幕寬度, 並依3、2欄取得每個元件大小
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels - this.getResources().getDimensionPixelOffset(R.dimen.margin_double);
        narrowColumnWidth = (screenWidth - 200) / 3;
        columnWidth = (screenWidth - 120) / 2;
    }

    private void setListeners() {
        picSelectCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickPicture();
            }
        });


        sendCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitActivity();
            }
        });

        sendTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitActivity();
            }
        });


        dateStartLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // In edit mode the start time can be changed only while it is still in the future.
                // Both values are compared as 12-digit numbers, so a stored sdate at or before now
                // returns without opening the picker.
                if (isEdit) {
                    // get now time
                    Long nowTime = Long.parseLong(DateTools.currentTimestamp(12));
                    Long startTime = Long.parseLong(activityJson.optString("sdate"));
                    if (!(nowTime < startTime)) {
                        return;
                    }
                }

                String minDateStr;
                String edateText = endDateView.getText().toString();

                // The end text loses its slashes, colons and spaces, and its first three digits
                // are raised by 1911. So text beginning "100/" gives eleven digits whose leading
                // "100" becomes "2011", a 12-digit value. That value is the picker's upper bound.
                // With no end date, twelve nines are used, the largest 12-digit value, so no upper
                // limit applies.
                if (!StringUtil.isBlank(edateText)) {
                    String minDate = edateText.replaceAll("/", "").replaceAll(":", "").replaceAll(" ", "");
                    int year = Integer.parseInt(minDate.substring(0, 3));
                    year = year + 1911;
                    minDateStr = String.format("%s%s", year, minDate.substring(3));
                } else {
                    minDateStr = "999999999999";
                }

                // The lower bound passed to the picker is the current time in the same 12-digit
                // form.
                String startDate = DateTools.currentTimestamp(12);
                IpointHelper.showDateTimePicker(IpointNewActivity.this, startDateView, "yyyy/MM/dd HH:mm", true, "1800", startDate, minDateStr, "活動開始時間不得早於現在時間", "活動開始時間不得超過結束時間");
            }
        });

        dateEndLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String minDateStr;
                String sdateText = startDateView.getText().toString();
                // Mirrors the start handler. The start text, converted the same way, becomes the
                // lower bound, or the current time when the start is empty.
                // IpointHelper.getDeadlineDate gives the upper bound.
                if (!StringUtil.isBlank(sdateText)) {
                    String minDate = sdateText.replaceAll("/", "").replaceAll(":", "").replaceAll(" ", "");
                    int year = Integer.parseInt(minDate.substring(0, 3));
                    year = year + 1911;
                    minDateStr = String.format("%s%s", year, minDate.substring(3));
                } else {
                    minDateStr = DateTools.currentTimestamp(12);
                }
                AppLog.log(className, "minDateStr = " + minDateStr);
                String maxDateStr = IpointHelper.getDeadlineDate(IpointNewActivity.this, accountData, appSession);
                IpointHelper.showDateTimePicker(IpointNewActivity.this, endDateView, "yyyy/MM/dd HH:mm", true, "1800", minDateStr, maxDateStr, "截止時間不得早於開始時間", "活動截止時間不得超過任教班級時間");
            }
        });

        // The three cards open the same dialog with different type values: 1 for managers, 2 for
        // givers, 3 for target groups.
        manageSelectCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTargetDialog(typeTeacher);
            }
        });

        giverSelectCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTargetDialog(flagStudent);
            }
        });

        permitSelectCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTargetDialog(flagParent);
            }
        });

        // In edit mode the time mode is fixed. fillFormFromActivity hides this box unless the
        // activity is forever, so a click can only uncheck it, and setChecked(true) undoes that.
        // In new mode the box sets forever and hides or shows the date row.
        foreverCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEdit) {
                    Toast.makeText(IpointNewActivity.this, "不可變更活動時間模式", Toast.LENGTH_SHORT).show();
                    foreverCheck.setChecked(true);
                } else {
                    if (foreverCheck.isChecked()) {
                        forever = true;
                        dateLayout.setVisibility(View.GONE);
                    } else {
                        forever = false;
                        dateLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        reasonTypeSelectCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReasonTypeDialog();
            }
        });

        // Checking this award box shows the helper section. Unchecking only hides it and leaves
        // helperDraft as it is.
        awardPrizeCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                if (cb.isChecked()) {
                    helperSelectLayout.setVisibility(View.VISIBLE);
                } else {
                    helperSelectLayout.setVisibility(View.GONE);
                }
            }
        });

        helperSelectCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelperDialog();
            }
        });

    }

    /**
     * An existing toolbar fragment is replaced rather than added again, so repeat calls do not
     * stack toolbars. Edit mode gets the custom toolbar with the trash icon.
     * commitAllowingStateLoss lets the commit run even after the state is saved.
     */
    private void updateToolbar() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            if (isEdit) {
                spaceLayout.setVisibility(View.VISIBLE);
                fragmentTransaction.add(R.id.modeltopLayout, ToolbarFragment.newCustomInstance("活動設定", 0, R.drawable.icon_trachcan2));
                fragmentTransaction.commitAllowingStateLoss();
            } else {
                spaceLayout.setVisibility(View.GONE);
                fragmentTransaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance("新增活動", 4));
                fragmentTransaction.commitAllowingStateLoss();
            }
        } else {
            if (isEdit) {
                fragmentTransaction.replace(R.id.modeltopLayout, ToolbarFragment.newCustomInstance("活動設定", 0, R.drawable.icon_trachcan2));
                fragmentTransaction.commitAllowingStateLoss();
            } else {
                fragmentTransaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("新增活動", 4));
                fragmentTransaction.commitAllowingStateLoss();
            }
        }
    }

    /**
     * Draws only entries whose status is "1". The click handler captures the array index, not the
     * visible position, so hidden entries never shift which entry a tag marks. For example,
     * statuses "1","8","1" give two tags pointing at indexes 0 and 2. A tap sets that entry to "8"
     * and redraws, which drops the tag.
     */
    private void renderReasonTypes() {
        reasonTypeFlex.removeAllViews();
        JSONArray reasonList = activityJson.optJSONArray("reason_type_list");
        for (int i = 0; i < reasonList.length(); i++) {
            JSONObject reason = reasonList.optJSONObject(i);
            String status = reason.optString("status");
            if ("1".equals(status)) {
                final int index = i;
                View view = inflater.inflate(R.layout.item_ipoint_tag_new, reasonTypeFlex, false);
                CardView tagCard = view.findViewById(R.id.card_item);
                TextView nameView = view.findViewById(R.id.tv_name);
                nameView.setText(reason.optString("type_name"));
                // The text width is the column width minus half a picture size and seven half
                // margins, leaving room for the tag's icon. Long names are cut in the middle and
                // kept to one line.
                nameView.getLayoutParams().width = columnWidth - (int) this.getResources().getDimension(R.dimen.pic_size_half) - (int) this.getResources().getDimension(R.dimen.margin_half) * 7;
                nameView.setGravity(Gravity.START);
                nameView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                nameView.setMaxLines(1);
                tagCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        markReasonTypeRemoved(index); // 設為停用
                        renderReasonTypes();
                    }
                });
                tagCard.setMinimumWidth(columnWidth);
                reasonTypeFlex.addView(view);
            }
        }
    }


    /**
     * Tapping a department stores its position, repaints so only it is highlighted, and rebuilds
     * the teacher list for it.
     */
    private void setupDeptFlow() {
        selectedTypeIndex = 0;
        deptList = DeptStore.getInstance(this).getEnabled();
        TagAdapter<DeptInfo> adapter = new TagAdapter<DeptInfo>(deptList) {
            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);
                selectedTypeIndex = position;
                notifyDataChanged(); // refresh UI
                setupTeacherFlow();
            }

            @Override
            public View getView(FlowLayout parent, int position, DeptInfo data) {
                View view = inflater.inflate(R.layout.item_type1, parent, false);
                LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout);
                ImageView imageView = (ImageView) view.findViewById(R.id.img);
                AlleTextView textView = (AlleTextView) view.findViewById(com.youth.banner.R.id.text);
                imageView.setVisibility(View.GONE);
                textView.setText(data.getName());
                if (selectedTypeIndex == position) {
                    textView.setTextColor(Color.parseColor("#ffffff"));
                    layout.setBackgroundResource(R.drawable.pub_btn_green_stroke);
                } else {
                    textView.setTextColor(Color.parseColor("#a8a8a8"));
                    layout.setBackgroundResource(R.drawable.pub_btn_grey_stroke4);
                }
                return view;
            }
        };
        deptFlow.setAdapter(adapter);
    }

    /**
     * All three sections are hidden first, so only the one for the given type shows. For targets,
     * the groups shown depend on the mode. Edu mode shows city, school type and grade, and shows
     * area only when the package name matches one value. Duty mode with the duty permission shows
     * none. Any other case shows grades only.
     */
    private void applyTargetVisibility(int type) {
        dialogManageLayout.setVisibility(View.GONE);
        dialogGiverLayout.setVisibility(View.GONE);
        dialogPermitLayout.setVisibility(View.GONE);
        if (type == typeTeacher) {
            dialogManageLayout.setVisibility(View.VISIBLE);
            setupDeptFlow();
            setupTeacherFlow();
        } else if (type == flagStudent) {
            dialogGiverLayout.setVisibility(View.VISIBLE);
            setupGiverFlow();
        } else if (type == flagParent) {
            dialogPermitLayout.setVisibility(View.VISIBLE);
            if (IpointHelper.isEduMode()) {
                cityTitle.setVisibility(View.VISIBLE);
                allCityCheck.setVisibility(View.VISIBLE);
                cityFlow.setVisibility(View.VISIBLE);
                if (getPackageName().equals("tw.com.ischool.ntpc")) {
                    areaTitle.setVisibility(View.VISIBLE);
                    areaFlow.setVisibility(View.VISIBLE);
                    allAreaCheck.setVisibility(View.VISIBLE);
                } else {
                    areaTitle.setVisibility(View.GONE);
                    areaFlow.setVisibility(View.GONE);
                    allAreaCheck.setVisibility(View.GONE);
                }
                schTypeTitle.setVisibility(View.VISIBLE);
                schTypeFlow.setVisibility(View.VISIBLE);
                allTypeCheck.setVisibility(View.VISIBLE);
                gradeTitle.setVisibility(View.VISIBLE);
                gradeFlow.setVisibility(View.VISIBLE);
                allGradeCheck.setVisibility(View.VISIBLE);
                setupCityFlow();
                setupAreaFlow();
                setupSchTypeFlow();
                setupGradeFlow();
            } else if (IpointHelper.isDutyMode() && appSession.getPermissions().containsKey("ipoint_duty_activity")) {
                cityTitle.setVisibility(View.GONE);
                cityFlow.setVisibility(View.GONE);
                allCityCheck.setVisibility(View.GONE);
                areaTitle.setVisibility(View.GONE);
                areaFlow.setVisibility(View.GONE);
                allAreaCheck.setVisibility(View.GONE);
                schTypeTitle.setVisibility(View.GONE);
                schTypeFlow.setVisibility(View.GONE);
                allTypeCheck.setVisibility(View.GONE);
                gradeTitle.setVisibility(View.GONE);
                gradeFlow.setVisibility(View.GONE);
                allGradeCheck.setVisibility(View.GONE);
            } else {
                cityTitle.setVisibility(View.GONE);
                cityFlow.setVisibility(View.GONE);
                allCityCheck.setVisibility(View.GONE);
                areaTitle.setVisibility(View.GONE);
                areaFlow.setVisibility(View.GONE);
                allAreaCheck.setVisibility(View.GONE);
                schTypeTitle.setVisibility(View.GONE);
                schTypeFlow.setVisibility(View.GONE);
                allTypeCheck.setVisibility(View.GONE);
                gradeTitle.setVisibility(View.VISIBLE);
                gradeFlow.setVisibility(View.VISIBLE);
                allGradeCheck.setVisibility(View.VISIBLE);
                setupGradeFlow();
            }
        }
    }

    /**
     * Dialog views are looked up again on every open and stored in fields, so the fields and the
     * adapters built in applyTargetVisibility always refer to the latest dialog.
     */
    private void showTargetDialog(int type) {
        View alertView = LayoutInflater.from(this).inflate(R.layout.dialog_ipoint, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(alertView);
        final AlertDialog dialog = builder.create();
        dialogManageLayout = alertView.findViewById(R.id.linear_manage);
        deptFlow = alertView.findViewById(R.id.tagflow_dept);
        personFlow = alertView.findViewById(R.id.tagflow_person);
        dialogGiverLayout = alertView.findViewById(R.id.linear_giver);
        giverFlow = alertView.findViewById(R.id.tagflow_giver);
        dialogPermitLayout = alertView.findViewById(R.id.linear_permit);
        roleFlow = alertView.findViewById(R.id.tagflow_role);
        cityTitle = alertView.findViewById(R.id.tv_city_title);
        cityFlow = alertView.findViewById(R.id.tagflow_city);
        areaTitle = alertView.findViewById(R.id.tv_area_title);
        areaFlow = alertView.findViewById(R.id.tagflow_area);
        schTypeTitle = alertView.findViewById(R.id.tv_sch_type_title);
        schTypeFlow = alertView.findViewById(R.id.tagflow_sch_type);
        gradeTitle = alertView.findViewById(R.id.tv_grade_title);
        gradeFlow = alertView.findViewById(R.id.tagflow_grade);
        cancelText = alertView.findViewById(R.id.cancelText);
        confirmText = alertView.findViewById(R.id.confirmText);
        hintText = alertView.findViewById(R.id.tv_hint);
        allGradeCheck = alertView.findViewById(R.id.checkBox_all_grade);
        allTypeCheck = alertView.findViewById(R.id.checkBox_all_type);
        allAreaCheck = alertView.findViewById(R.id.checkBox_all_area);
        allCityCheck = alertView.findViewById(R.id.checkBox_all_city);


        // 顯示區域
        applyTargetVisibility(type);


        allGradeCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleAllChecked(allGradeCheck, gradeFlow);
            }
        });
        allTypeCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleAllChecked(allTypeCheck, schTypeFlow);
            }
        });
        allCityCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleAllChecked(allCityCheck, cityFlow);
            }
        });

        allAreaCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleAllChecked(allAreaCheck, areaFlow);
            }
        });

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // The case labels use the constants of matching value: typeTeacher (1),
                    // flagStudent (2) and flagParent (3).
                    switch (type) {
                        case typeTeacher:
                            // Each case clears the page tags, adds draft ids not yet kept to the
                            // kept list, and then draws one tag per kept id. Tags are inserted at
                            // index 0, so they show in reverse: kept ids [A, B] display as B, A.
                            // Ids unselected in the draft stay kept; only a tag's own click
                            // removes one.
                            manageFlex.removeViewsInLayout(0, manageFlex.getFlexItemCount());
                            for (int i = 0; i < manageDraft.size(); i++) {
                                String id = manageDraft.get(i);
                                if (!manageIds.contains(id)) {
                                    manageIds.add(id);
                                }
                            }
                            for (int i = 0; i < manageIds.size(); i++) {
                                PersonRecord person = TeacherCache.getInstance(IpointNewActivity.this).findTeacher(manageIds.get(i));
                                View view = inflater.inflate(R.layout.item_ipoint_tag_new, manageFlex, false);
                                CardView tagCard = view.findViewById(R.id.card_item);
                                AlleTextView nameView = view.findViewById(R.id.tv_name);
                                nameView.setText(String.format("%s %s", PositionStore.getInstance(IpointNewActivity.this).getPosName(person.getPosId()), person.getName()));
                                bindRemovableTag(manageFlex, view, tagCard, manageIds, manageIds.get(i));
                                tagCard.setMinimumWidth(columnWidth);
                                manageFlex.addView(view, 0);
                            }
                            break;
                        case flagStudent:
                            giverFlex.removeViewsInLayout(0, giverFlex.getFlexItemCount());
                            for (int i = 0; i < giverDraft.size(); i++) {
                                String id = giverDraft.get(i);
                                if (!giverIds.contains(id)) {
                                    giverIds.add(id);
                                }
                            }
                            for (int i = 0; i < giverIds.size(); i++) {
                                // giverIds holds positions in IpointHelper.giverItems as strings,
                                // not server ids. Parsing them back indexes into that list.
                                JSONObject item = IpointHelper.giverItems.get(Integer.parseInt(giverIds.get(i)));
                                View view = inflater.inflate(R.layout.item_ipoint_tag_new, giverFlex, false);
                                CardView tagCard = view.findViewById(R.id.card_item);
                                AlleTextView nameView = view.findViewById(R.id.tv_name);
                                nameView.setText(item.optString("text"));
                                bindRemovableTag(giverFlex, view, tagCard, giverIds, giverIds.get(i));
                                tagCard.setMinimumWidth(columnWidth);
                                giverFlex.addView(view, 0);
                            }
                            break;
                        case flagParent:
                            allGradeCheck.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                }
                            });
                            // All five target groups share permitFlex, so it is cleared once and
                            // filled group by group. Each id is a position in its own group's list
                            // and means nothing against another list.
                            permitFlex.removeViewsInLayout(0, permitFlex.getFlexItemCount());
                            // 1. 積點對象
                            for (int i = 0; i < permitSelected.size(); i++) {
                                String id = permitSelected.get(i);
                                if (!permitIds.contains(id)) {
                                    permitIds.add(id);
                                }
                            }
                            for (int i = 0; i < permitIds.size(); i++) {
                                JSONObject item = IpointHelper.permitItems.get(Integer.parseInt(permitIds.get(i)));
                                View view = inflater.inflate(R.layout.item_ipoint_tag_new, permitFlex, false);
                                CardView tagCard = view.findViewById(R.id.card_item);
                                AlleTextView nameView = view.findViewById(R.id.tv_name);
                                nameView.setText(item.optString("text"));
                                bindRemovableTag(permitFlex, view, tagCard, permitIds, permitIds.get(i));
                                tagCard.setMinimumWidth(narrowColumnWidth);
                                permitFlex.addView(view, 0);
                            }
                            // 2. get checked cities
                            for (int i = 0; i < cityDraft.size(); i++) {
                                String id = cityDraft.get(i);
                                if (!cityIds.contains(id)) {
                                    cityIds.add(id);
                                }
                            }
                            for (int i = 0; i < cityIds.size(); i++) {
                                // For a new activity these are positions in cityList; submit turns
                                // them into the entries' "id" values.
                                JSONObject item = cityList.get(Integer.parseInt(cityIds.get(i)));
                                View view = inflater.inflate(R.layout.item_ipoint_tag_new, permitFlex, false);
                                CardView tagCard = view.findViewById(R.id.card_item);
                                AlleTextView nameView = view.findViewById(R.id.tv_name);
                                nameView.setText(item.optString("city"));
                                bindRemovableTag(permitFlex, view, tagCard, cityIds, cityIds.get(i));
                                tagCard.setMinimumWidth(narrowColumnWidth);
                                permitFlex.addView(view, 0);
                            }
                            // 3. get checked areas
                            for (int i = 0; i < areaSelected.size(); i++) {
                                String id = areaSelected.get(i);
                                if (!areaIds.contains(id)) {
                                    areaIds.add(id);
                                }
                            }
                            for (int i = 0; i < areaIds.size(); i++) {
                                JSONObject item = areaList.get(Integer.parseInt(areaIds.get(i)));
                                View view = inflater.inflate(R.layout.item_ipoint_tag_new, permitFlex, false);
                                CardView tagCard = view.findViewById(R.id.card_item);
                                AlleTextView nameView = view.findViewById(R.id.tv_name);
                                nameView.setText(item.optString("area_name"));
                                bindRemovableTag(permitFlex, view, tagCard, areaIds, areaIds.get(i));
                                tagCard.setMinimumWidth(narrowColumnWidth);
                                permitFlex.addView(view, 0);
                            }
                            // 4. get checked sch types
                            for (int i = 0; i < schTypeSelected.size(); i++) {
                                String id = schTypeSelected.get(i);
                                if (!schTypeIds.contains(id)) {
                                    schTypeIds.add(id);
                                }
                            }
                            for (int i = 0; i < schTypeIds.size(); i++) {
                                JSONObject item = IpointHelper.schTypes.get(Integer.parseInt(schTypeIds.get(i)));
                                View view = inflater.inflate(R.layout.item_ipoint_tag_new, permitFlex, false);
                                CardView tagCard = view.findViewById(R.id.card_item);
                                AlleTextView nameView = view.findViewById(R.id.tv_name);
                                nameView.setText(item.optString("text"));
                                bindRemovableTag(permitFlex, view, tagCard, schTypeIds, schTypeIds.get(i));
                                tagCard.setMinimumWidth(narrowColumnWidth);
                                permitFlex.addView(view, 0);
                            }
                            // 5. get checked grades
                            for (int i = 0; i < gradeSelected.size(); i++) {
                                String id = gradeSelected.get(i);
                                if (!gradeIds.contains(id)) {
                                    gradeIds.add(id);
                                }
                            }
                            for (int i = 0; i < gradeIds.size(); i++) {
                                JSONObject item = IpointHelper.gradeTypes.get(Integer.parseInt(gradeIds.get(i)));
                                View view = inflater.inflate(R.layout.item_ipoint_tag_new, permitFlex, false);
                                CardView tagCard = view.findViewById(R.id.card_item);
                                AlleTextView nameView = view.findViewById(R.id.tv_name);
                                nameView.setText(item.optString("text"));
                                bindRemovableTag(permitFlex, view, tagCard, gradeIds, gradeIds.get(i));
                                tagCard.setMinimumWidth(narrowColumnWidth);
                                permitFlex.addView(view, 0);
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Builds one editable row per stored reason. The dialog is not cancelable, so it closes only
     * through its buttons. On confirm, rows are matched to reasonList by child index, so row order
     * must stay that of the array, with added rows after it.
     */
    private void showReasonTypeDialog() {
        View alertView = LayoutInflater.from(this).inflate(R.layout.dialog_ipoint_reason_type, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setView(alertView);
        final AlertDialog dialog = builder.create();
        final JSONArray reasonList = activityJson.optJSONArray("reason_type_list");
        cancelText = alertView.findViewById(R.id.cancelText);
        confirmText = alertView.findViewById(R.id.confirmText);
        final LinearLayout typeListLayout = alertView.findViewById(R.id.type_list);
        ImageView addBtn = alertView.findViewById(R.id.btn_add);
        for (int i = 0; i < reasonList.length(); i++) {
            LinearLayout typeLayout = (LinearLayout) inflater.inflate(R.layout.item_ipoint_reason_type, null);
            EditText editText = typeLayout.findViewById(R.id.edit_text);
            CheckBox checkBox = typeLayout.findViewById(R.id.chechbox);
            JSONObject reason = reasonList.optJSONObject(i);
            try {
                String typeName = reason.optString("type_name");
                String status = reason.optString("status");
                String typeId = reason.optString("type_id");
                editText.setText(typeName);
                // A missing or empty status counts as active. The first four rows keep their names
                // fixed and only their checkbox can change; rows from the fifth on are editable.
                checkBox.setChecked("1".equals(status) || "".equals(status) ? true : false);
                editText.setEnabled(i < 4 ? false : true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            typeListLayout.addView(typeLayout);
        }
        // Added rows start checked and empty; confirm skips empty rows, so such a row adds
        // nothing.
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout typeLayout = (LinearLayout) inflater.inflate(R.layout.item_ipoint_reason_type, null);
                CheckBox checkBox = typeLayout.findViewById(R.id.chechbox);
                checkBox.setChecked(true);
                typeListLayout.addView(typeLayout);
            }
        });

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(dialog.getWindow().getDecorView().getWindowToken(), 0);
                dialog.dismiss();
            }
        });
        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // reasonList is the same array held in activityJson, so edits land there directly.
                // Status "1" is active and "8" is removed. A row past the last index appends a new
                // entry, and since rows are appended in order, each later row is also past the
                // grown end. Example: with five entries and two added rows, row 5 is past index 4
                // and is appended, then row 6 is past index 5 and is appended.
                for (int i = 0; i < typeListLayout.getChildCount(); i++) {
                    LinearLayout layout = (LinearLayout) typeListLayout.getChildAt(i);
                    EditText editText = layout.findViewById(R.id.edit_text);
                    CheckBox checkBox = layout.findViewById(R.id.chechbox);
                    if (!"".equals(editText.getText().toString()) && editText.getText().toString() != null) {
                        try {
                            int last = reasonList.length() - 1;
                            if (i > last) { // 新增的原因
                                JSONObject reason = new JSONObject();
                                reason.put("type_name", editText.getText().toString());
                                reason.put("status", checkBox.isChecked() ? "1" : "8");
                                reasonList.put(reason);
                            } else {
                                reasonList.optJSONObject(i).put("type_name", editText.getText().toString());
                                reasonList.optJSONObject(i).put("status", checkBox.isChecked() ? "1" : "8");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // hide the keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(dialog.getWindow().getDecorView().getWindowToken(), 0);
                // Redrawing after the loop turns only the rows left checked into tags.
                renderReasonTypes();
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * The draft starts as a copy of the kept managers each time this list is built, including on
     * every department switch. Tapping a teacher toggles their idno in the draft and repaints;
     * selected tags are white on green.
     */
    private void setupTeacherFlow() {
        teacherOptions = loadTeacherOptions(deptList.get(selectedTypeIndex).getDeptId());
        manageDraft = new ArrayList<>();
        for (int i = 0; i < manageIds.size(); i++) manageDraft.add(manageIds.get(i));
        TagAdapter<PersonRecord> adapter = new TagAdapter<PersonRecord>(teacherOptions) {
            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);
                PersonRecord person = teacherOptions.get(position);
                if (manageDraft.contains(person.getIdno())) { // 如果現在有選，現在是取消選取
                    manageDraft.remove(person.getIdno());
                } else { // 如果現在沒有選，現在是變成選取
                    manageDraft.add(person.getIdno());
                }
                notifyDataChanged();
            }

            @Override
            public View getView(FlowLayout parent, int position, PersonRecord data) {
                View view = inflater.inflate(R.layout.item_type1, parent, false);
                LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout);
                ImageView imageView = (ImageView) view.findViewById(R.id.img);
                AlleTextView textView = (AlleTextView) view.findViewById(com.youth.banner.R.id.text);
                imageView.setVisibility(View.GONE);
                textView.setText(String.format("%s %s", PositionStore.getInstance(IpointNewActivity.this).getPosName(data.getPosId()), data.getName()));
                if (manageDraft.contains(data.getIdno())) {
                    textView.setTextColor(Color.parseColor("#ffffff"));
                    layout.setBackgroundResource(R.drawable.pub_btn_green_stroke);
                } else {
                    textView.setTextColor(Color.parseColor("#a8a8a8"));
                    layout.setBackgroundResource(R.drawable.pub_btn_grey_stroke4);
                }
                return view;
            }
        };
        personFlow.setAdapter(adapter);
    }

    /**
     * The draft copies the kept cities before the empty check, so it is ready even when no city
     * list has arrived. With an empty list, no adapter is set.
     */
    private void setupCityFlow() {
        cityDraft = new ArrayList<>();
        for (String city : cityIds) cityDraft.add(city);
        if (cityList.size() == 0) return;
        TagAdapter<JSONObject> adapter = new TagAdapter<JSONObject>(cityList) {
            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);
                if (cityDraft.contains(String.valueOf(position))) { // 如果現在有選，現在是取消選取
                    cityDraft.remove(String.valueOf(position));
                } else { // 如果現在沒有選，現在是變成選取
                    cityDraft.add(String.valueOf(position));
                }
                notifyDataChanged();
            }

            @Override
            public View getView(FlowLayout parent, int position, JSONObject data) {
                View view = inflater.inflate(R.layout.item_type1, parent, false);
                LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout);
                ImageView imageView = (ImageView) view.findViewById(R.id.img);
                AlleTextView textView = (AlleTextView) view.findViewById(com.youth.banner.R.id.text);
                imageView.setVisibility(View.GONE);
                textView.setText(data.optString("city"));
                if (cityDraft.contains(String.valueOf(position))) {
                    textView.setTextColor(Color.parseColor("#ffffff"));
                    layout.setBackgroundResource(R.drawable.pub_btn_green_stroke);
                } else {
                    textView.setTextColor(Color.parseColor("#a8a8a8"));
                    layout.setBackgroundResource(R.drawable.pub_btn_grey_stroke4);
                }
                return view;
            }
        };
        cityFlow.setAdapter(adapter);
    }

    /**
     * The area draft starts empty and is not copied from areaIds. Confirm therefore merges only
     * the areas tapped during this opening.
     */
    private void setupAreaFlow() {
        areaSelected = new ArrayList<>();
        if (areaList.size() == 0) return;
        TagAdapter<JSONObject> adapter = new TagAdapter<JSONObject>(areaList) {
            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);
                if (areaSelected.contains(String.valueOf(position))) { // 如果現在有選，現在是取消選取
                    areaSelected.remove(String.valueOf(position));
                } else { // 如果現在沒有選，現在是變成選取
                    areaSelected.add(String.valueOf(position));
                }
                notifyDataChanged();
            }

            @Override
            public View getView(FlowLayout parent, int position, JSONObject data) {
                View view = inflater.inflate(R.layout.item_type1, parent, false);
                LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout);
                ImageView imageView = (ImageView) view.findViewById(R.id.img);
                AlleTextView textView = (AlleTextView) view.findViewById(com.youth.banner.R.id.text);
                imageView.setVisibility(View.GONE);
                textView.setText(data.optString("area_name"));
                if (areaSelected.contains(String.valueOf(position))) {
                    textView.setTextColor(Color.parseColor("#ffffff"));
                    layout.setBackgroundResource(R.drawable.pub_btn_green_stroke);
                } else {
                    textView.setTextColor(Color.parseColor("#a8a8a8"));
                    layout.setBackgroundResource(R.drawable.pub_btn_grey_stroke4);
                }
                return view;
            }
        };
        areaFlow.setAdapter(adapter);
    }

    /**
     * Same toggle pattern over IpointHelper.schTypes, keyed by position strings; the draft starts
     * empty on each opening.
     */
    private void setupSchTypeFlow() {
        schTypeSelected = new ArrayList<>();
        TagAdapter<JSONObject> adapter = new TagAdapter<JSONObject>(IpointHelper.schTypes) {
            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);
                if (schTypeSelected.contains(String.valueOf(position))) { // 如果現在有選，現在是取消選取
                    schTypeSelected.remove(String.valueOf(position));
                } else { // 如果現在沒有選，現在是變成選取
                    schTypeSelected.add(String.valueOf(position));
                }
                notifyDataChanged();
            }

            @Override
            public View getView(FlowLayout parent, int position, JSONObject data) {
                View view = inflater.inflate(R.layout.item_type1, parent, false);
                LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout);
                ImageView imageView = (ImageView) view.findViewById(R.id.img);
                AlleTextView textView = (AlleTextView) view.findViewById(com.youth.banner.R.id.text);
                imageView.setVisibility(View.GONE);
                textView.setText(data.optString("text"));
                if (schTypeSelected.contains(String.valueOf(position))) {
                    textView.setTextColor(Color.parseColor("#ffffff"));
                    layout.setBackgroundResource(R.drawable.pub_btn_green_stroke);
                } else {
                    textView.setTextColor(Color.parseColor("#a8a8a8"));
                    layout.setBackgroundResource(R.drawable.pub_btn_grey_stroke4);
                }
                return view;
            }
        };
        schTypeFlow.setAdapter(adapter);
    }

    /**
     * The draft starts from the kept givers. Tapping position "3" shows the hint and adds "0" too,
     * matching the submit rule that giver 3 needs giver 0. For example, tapping 3 on an empty
     * draft gives ["3", "0"].
     */
    private void setupGiverFlow() {
        giverDraft = new ArrayList<>();
        for (int i = 0; i < giverIds.size(); i++) giverDraft.add(giverIds.get(i));

        TagAdapter<JSONObject> adapter = new  TagAdapter<JSONObject>(IpointHelper.giverItems) {
            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);
                if (giverDraft.contains(String.valueOf(position))) { // 如果現在有選，現在是取消選取
                    giverDraft.remove(String.valueOf(position));
                } else { // 如果現在沒有選，現在是變成選取
                    giverDraft.add(String.valueOf(position));
                }
                AppLog.log(className, String.valueOf(giverDraft));
                hintText.setVisibility(View.GONE);
                if (giverDraft.contains("3")) {
                    hintText.setVisibility(View.VISIBLE);
                    giverDraft.add(String.valueOf(0));
                }
                notifyDataChanged();
            }

            @Override
            public View getView(FlowLayout parent, int position, JSONObject data) {
                View view = inflater.inflate(R.layout.item_type1, parent, false);
                LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout);
                ImageView imageView = (ImageView) view.findViewById(R.id.img);
                AlleTextView textView = (AlleTextView) view.findViewById(com.youth.banner.R.id.text);
                imageView.setVisibility(View.GONE);
                textView.setText(data.optString("text"));

                if (giverDraft.contains(String.valueOf(position))) {
                    textView.setTextColor(Color.parseColor("#ffffff"));
                    layout.setBackgroundResource(R.drawable.pub_btn_green_stroke);
                } else {
                    textView.setTextColor(Color.parseColor("#a8a8a8"));
                    layout.setBackgroundResource(R.drawable.pub_btn_grey_stroke4);
                }
                return view;
            }
        };
        giverFlow.setAdapter(adapter);
    }

    /**
     * The draft starts empty. Before building the list, the code calls appSession.listSchoolLevels
     * with the account's school type minus one, so "3" gives "2". The tags come from
     * IpointHelper.gradeTypes.
     */
    private void setupGradeFlow() {
        gradeSelected = new ArrayList<>();
        appSession.listSchoolLevels("" + (Integer.parseInt(accountData.getSchoolType()) - 1));
        TagAdapter<JSONObject> adapter = new TagAdapter<JSONObject>(IpointHelper.gradeTypes) {
            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);
                if (gradeSelected.contains(String.valueOf(position))) { // 如果現在有選，現在是取消選取
                    gradeSelected.remove(String.valueOf(position));
                } else { // 如果現在沒有選，現在是變成選取

                    // Grade selection is refused while the teacher option ("0") is in
                    // permitSelected, because teacher participation covers the whole school.
                    // Deselecting a grade is still allowed.
                    if (permitSelected.contains("0")) { // 教師參加時，只能全校
                        Toast.makeText(IpointNewActivity.this, "教師參加積點時為全校教師參加，不可選擇年級。", Toast.LENGTH_SHORT).show();
                        return ;
                    }

                    gradeSelected.add(String.valueOf(position));
                }
                notifyDataChanged();
            }

            @Override
            public View getView(FlowLayout parent, int position, JSONObject data) {
                View view = inflater.inflate(R.layout.item_type1, parent, false);
                LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout);
                ImageView imageView = (ImageView) view.findViewById(R.id.img);
                AlleTextView textView = (AlleTextView) view.findViewById(com.youth.banner.R.id.text);
                imageView.setVisibility(View.GONE);
                textView.setText(data.optString("text"));
                if (gradeSelected.contains(String.valueOf(position))) {
                    textView.setTextColor(Color.parseColor("#ffffff"));
                    layout.setBackgroundResource(R.drawable.pub_btn_green_stroke);
                } else {
                    textView.setTextColor(Color.parseColor("#a8a8a8"));
                    layout.setBackgroundResource(R.drawable.pub_btn_grey_stroke4);
                }
                return view;
            }
        };
        gradeFlow.setAdapter(adapter);
    }

    /**
     * The click removes the marker from the given list with List.remove(Object), so only the first
     * equal string goes, then drops the tag from its parent. The list passed in must be the kept
     * list that submit reads, or the removal has no effect on the request.
     */
    private void bindRemovableTag(final FlexboxLayout parent, final View tagView, CardView tagCard, final List<String> source, final String marker) {
        tagCard.setOnClickListener(new View.OnClickListener() { // 按下後從清單及畫面移除
            @Override
            public void onClick(View v) {
                source.remove(marker);
                parent.removeView(tagView);
            }
        });
    }

    /**
     * Turns helperDraft entries into the request shape. Teacher names lose their position prefix
     * and the following space, so posName "P" with name "P N" gives "N". Student names split at
     * the 號 mark: "12號 N" gives helper_no "12" and helper_name "N". An entry keeps its own uuid if
     * it has one, and gets the activity uuid when one exists.
     */
    private void buildHelperArray() {

        // 小幫手
        helperArray = new JSONArray();
        try {
            for (String index : helperDraft.keySet()) {
                JSONObject data = helperDraft.get(index);
                JSONObject helper = new JSONObject();
                String role = data.optString("role");
                String name = data.optString("name");
                String classname = data.optString("classname");
                String id = data.optString("id");
                String posname = data.optString("posName");
                String uuid = data.optString("uuid"); // 編輯小幫手才有uuid
                String no = "";
                if ("tea".equals(role)) {
                    name = name.substring(posname.length() + 1);
                } else if ("std".equals(role)) {
                    no = name.substring(0, name.indexOf("號"));
                    name = name.substring(name.indexOf("號 ") + 2);
                    name.substring(1);
                }
                helper.put("helper_role", role).put("helper_name", name).put("helper_classname", classname).put("idno", id).put("helper_posname", posname).put("helper_no", no);
                if (!StringUtil.isBlank(uuid)) {
                    helper.put("uuid", uuid);
                }
                if (!StringUtil.isBlank(activityJson.optString("uuid"))) {
                    helper.put("activity_uuid", activityJson.optString("uuid"));
                }
                // helperArray is rebuilt on each call, so it holds every current helper once.
                helperArray.put(helper);
            }
        } catch (JSONException ignored) {
        }
        AppLog.log(className, "helperList = " + helperArray);
    }

    /**
     * Inverse of buildHelperArray for stored helpers. It copies the helper_* fields to the display
     * keys and rebuilds the display name as "posName name" or "no號 name". Each helper is stored
     * under its idno, so a later pick of the same person finds that entry.
     */
    private void restoreHelpers(JSONArray helperList) {
        try {
            for (int i = 0; i < helperList.length(); i++) {
                JSONObject helper = helperList.optJSONObject(i);
                String role = helper.optString("helper_role");
                String name = helper.optString("helper_name");
                String classname = helper.optString("helper_classname");
                String id = helper.optString("idno");
                String posname = helper.optString("helper_posname");
                String no = helper.optString("helper_no");
                helper.put("classname", classname);
                helper.put("posName", posname);
                helper.put("id", id);
                if ("tea".equals(role)) {
                    helper.put("name", posname + " " + name);
                } else if ("std".equals(role)) {
                    helper.put("name", no + "號 " + name);
                }

                helperDraft.put(id, helper);
            }
        } catch (JSONException ignored) {
        }
        renderHelperTags();
    }

    /**
     * Glide loads only a file that exists; for a missing path the view is shown but nothing is
     * loaded.
     */
    private void showPhoto(String photoPath) {
        pictureView.setVisibility(View.VISIBLE);
        // The preview bounds come from the screen width and height divided by five.
        pictureView.setMaxWidth(appSession.getScreenWidth() / 5);
        pictureView.setMaxHeight(appSession.getScreenHeight() / 5);
        File imgFile = new File(photoPath);
        if (imgFile.exists()) {
            Glide.with(this).load(imgFile.getAbsolutePath()).into(pictureView);
        }
    }

    /**
     * Paints a tag white on green when its "checked" flag is true. With setNotChecked, the flag is
     * cleared after painting, so type, department and class tags look selected only until the next
     * repaint. Person tags keep their flag, which follows helperDraft.
     */
    private View buildHelperTagView(FlowLayout parent, JSONObject data, boolean setNotChecked) {
        View view = inflater.inflate(R.layout.item_type1, parent, false);
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout);
        ImageView imageView = (ImageView) view.findViewById(R.id.img);
        AlleTextView textView = (AlleTextView) view.findViewById(com.youth.banner.R.id.text);
        imageView.setVisibility(View.GONE);
        textView.setText(data.optString("name"));
        if (data.optBoolean("checked")) {
            textView.setTextColor(Color.parseColor("#ffffff"));
            layout.setBackgroundResource(R.drawable.pub_btn_green_stroke);
        } else {
            textView.setTextColor(Color.parseColor("#a8a8a8"));
            layout.setBackgroundResource(R.drawable.pub_btn_grey_stroke4);
        }

        if (setNotChecked) {
            try {
                data.put("checked", false); // 畫完後重設為未選取
            } catch (JSONException ignored) {
            }
        }

        return view;
    }

    /**
     * Selection is read from the text colour: getView paints selected tags white, so a child whose
     * text is not white counts as unselected. Checking the box clicks every unselected child;
     * unchecking clicks every selected one.
     */
    private void toggleAllChecked(CheckBox checkBox, TagFlowLayout flexLayout) {
        if (checkBox.isChecked()) {
            for (int i = 0; i < flexLayout.getChildCount(); i++) {
                String currentColor = String.valueOf(((AlleTextView) flexLayout.getChildAt(i).findViewById(com.youth.banner.R.id.text)).getCurrentTextColor());
                String whiteColor = String.valueOf(Color.parseColor("#ffffff"));
                if (!whiteColor.equals(currentColor)) {
                    flexLayout.getChildAt(i).callOnClick();
                }
            }
        } else {
            for (int i = 0; i < flexLayout.getChildCount(); i++) {
                String currentColor = String.valueOf(((AlleTextView) flexLayout.getChildAt(i).findViewById(com.youth.banner.R.id.text)).getCurrentTextColor());
                String whiteColor = String.valueOf(Color.parseColor("#ffffff"));
                if (whiteColor.equals(currentColor)) {
                    flexLayout.getChildAt(i).callOnClick();
                }
            }
        }
    }

    /**
     * Shows the progress dialog, which onSuccess or onFailure dismisses; the reply comes back in
     * onSuccess as "getCity".
     */
    private void loadCities() {
        try {
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
            JSONObject para = new JSONObject();
            para.put("method", "getCity");
            String url = SchoolApp.getInstance().getTargetUrlBase();
            IpointApi iPointApi = new IpointApi(this);
            iPointApi.selectIpoint("getCity", url, para, accountData.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * In new mode only the start time is prefilled, with now. In edit mode the stored fields are
     * copied into the views and kept lists. Giver and manager tags can be removed; target tags
     * have their remove icon hidden and no click, so targets are read-only.
     */
    private void fillFormFromActivity() {
        if (!isEdit) {
            startDateView.setText(DateTools.formatPattern(DateTools.currentTimestamp(12), true, "yyyy/MM/dd HH:mm"));
            return;
        }
        try {
            activityNameEdit.setText(activityJson.optString("activity_name"));
            pointNameEdit.setText(activityJson.optString("point_name"));
            if (forever) {
                AppLog.log(className, "isForever");
                dateLayout.setVisibility(View.GONE);
                foreverCheck.setChecked(true);
            } else {
                AppLog.log(className, "notForever");
                foreverCheck.setVisibility(View.GONE);
                startDateView.setText(DateTools.formatPattern(activityJson.optString("sdate"), true, "yyyy/MM/dd HH:mm"));
                endDateView.setText(DateTools.formatPattern(activityJson.optString("edate"), true, "yyyy/MM/dd HH:mm"));
            }
            awardTypeCheck.setChecked(activityJson.optString("awd_type").equals("1"));
            awardDegreeCheck.setChecked(activityJson.optString("awd_degree").equals("1"));
            awardPrizeCheck.setChecked(activityJson.optString("awd_prize").equals("1"));
            awardBidCheck.setChecked(activityJson.optString("awd_bid").equals("1"));
            memoEdit.setText(activityJson.optString("memo"));
            if (!StringUtil.isBlank(activityJson.optString("picture"))) {
                pictureView.setVisibility(View.VISIBLE);
                String pictureUrl = appSession.getTargetUrlBase().concat(activityJson.optString("picture"));
                Glide.with(this).load(pictureUrl).error(R.drawable.icon_picture).into(pictureView);
            }

            // 給點人員
            if (activityJson.optString("giver_cls_tea").equals("1")) {
                giverIds.add("0");
            }
            if (activityJson.optString("giver_sub_tea").equals("1")) {
                giverIds.add("1");
            }
            if (activityJson.optString("giver_staff").equals("1")) {
                giverIds.add("2");
            }
            if (activityJson.optString("giver_par").equals("1")) {
                giverIds.add("3");
            }
            if (activityJson.optString("giver_std").equals("1")) {
                giverIds.add("4");
            }
            if (activityJson.optString("giver_std").equals("2")) {
                giverIds.add("5");
            }
            if (activityJson.optString("giver_std").equals("3")) {
                giverIds.add("6");
            }
            AppLog.log(className, "giver_index = " + giverIds);
            // At this point giverIds holds positions in IpointHelper.giverItems from the stored
            // flags. Class teacher is 0, subject teacher 1, staff 2, parent 3, and giver_std "1",
            // "2" and "3" are 4, 5 and 6. submitActivity maps positions 0 to 3 back to the same
            // flags.
            for (int i = 0; i < giverIds.size(); i++) {
                JSONObject giver = IpointHelper.giverItems.get(Integer.parseInt(giverIds.get(i)));
                View view = inflater.inflate(R.layout.item_ipoint_tag_new, giverFlex, false);
                CardView tagCard = view.findViewById(R.id.card_item);
                ((AlleTextView) view.findViewById(R.id.tv_name)).setText(giver.optString("text"));
                bindRemovableTag(giverFlex, view, tagCard, giverIds, giverIds.get(i));
                tagCard.setMinimumWidth(columnWidth);
                giverFlex.addView(view, 0);
            }

            // 積點對象 (唯讀)
            if (activityJson.optString("permit_tea").equals("1")) {
                permitIds.add("0");
            }
            if (activityJson.optString("permit_std").equals("1")) {
                permitIds.add("1");
            }
            if (activityJson.optString("permit_par").equals("1")) {
                permitIds.add("2");
            }
            // Target flags map to positions in IpointHelper.permitItems: teacher 0, student 1,
            // parent 2.
            for (int i = 0; i < permitIds.size(); i++) {
                JSONObject permit = IpointHelper.permitItems.get(Integer.parseInt(permitIds.get(i)));
                View view = inflater.inflate(R.layout.item_ipoint_tag_new, permitFlex, false);
                CardView tagCard = view.findViewById(R.id.card_item);
                TextView nameView = view.findViewById(R.id.tv_name);
                ((ImageView) view.findViewById(R.id.img_x)).setVisibility(View.GONE);
                nameView.setText(permit.optString("text"));
                tagCard.setMinimumWidth(narrowColumnWidth);
                permitFlex.addView(view, 0);
            }

            // School types are stored as comma-separated "value" numbers. Each is turned into its
            // position in IpointHelper.schTypes, so schTypeIds holds positions, as in new mode.
            // For example, stored "2,4" whose values sit at positions 1 and 3 gives ["1", "3"].
            String schTypeStr = activityJson.optString("schtypes");
            if (!StringUtil.isBlank(schTypeStr)) {
                for (String value : schTypeStr.split(",")) {
                    for (int i = 0; i < IpointHelper.schTypes.size(); i++) {
                        if (IpointHelper.schTypes.get(i).optInt("value") == Integer.parseInt(value)) {
                            schTypeIds.add(String.valueOf(i));
                        }
                    }
                }
                for (int i = 0; i < schTypeIds.size(); i++) {
                    JSONObject schType = IpointHelper.schTypes.get(Integer.parseInt(schTypeIds.get(i)));
                    View view = inflater.inflate(R.layout.item_ipoint_tag_new, permitFlex, false);
                    CardView tagCard = view.findViewById(R.id.card_item);
                    TextView nameView = view.findViewById(R.id.tv_name);
                    ((ImageView) view.findViewById(R.id.img_x)).setVisibility(View.GONE);
                    nameView.setText(schType.optString("text"));
                    tagCard.setMinimumWidth(narrowColumnWidth);
                    permitFlex.addView(view, 0);
                }
            }

            // Stored city ids are kept as they are. The tag shows the name of the last cityList
            // entry whose "id" matches, or an empty name when none does.
            String cityStr = activityJson.optString("cityids");
            if (!StringUtil.isBlank(cityStr)) {
                String[] values = cityStr.split(",");
                cityIds.addAll(Arrays.asList(values));
                for (int i = 0; i < cityIds.size(); i++) {
                    JSONObject city = new JSONObject();
                    for (JSONObject item : cityList) {
                        if (item.optInt("id") == Integer.parseInt(cityIds.get(i))) {
                            city = item;
                        }
                    }
                    View view = inflater.inflate(R.layout.item_ipoint_tag_new, permitFlex, false);
                    CardView tagCard = view.findViewById(R.id.card_item);
                    TextView nameView = view.findViewById(R.id.tv_name);
                    ((ImageView) view.findViewById(R.id.img_x)).setVisibility(View.GONE);
                    nameView.setText(city.optString("city"));
                    tagCard.setMinimumWidth(narrowColumnWidth);
                    permitFlex.addView(view, 0);
                }
            }

            String areaStr = activityJson.optString("areas");
            if (!StringUtil.isBlank(areaStr)) {
                String[] values = areaStr.split(",");
                areaIds.addAll(Arrays.asList(values));
                for (int i = 0; i < areaIds.size(); i++) {
                    JSONObject area = new JSONObject();
                    // As for cities, the area tag uses the areaList entry whose "id" matches.
                    for (JSONObject item : areaList) {
                        if (item.optInt("id") == Integer.parseInt(areaIds.get(i))) {
                            area = item;
                        }
                    }
                    View view = inflater.inflate(R.layout.item_ipoint_tag_new, permitFlex, false);
                    CardView tagCard = view.findViewById(R.id.card_item);
                    TextView nameView = view.findViewById(R.id.tv_name);
                    ((ImageView) view.findViewById(R.id.img_x)).setVisibility(View.GONE);
                    nameView.setText(area.optString("area_name"));
                    tagCard.setMinimumWidth(narrowColumnWidth);
                    permitFlex.addView(view, 0);
                }
            }

            // Grades are kept as stored values; each tag uses the first gradeTypes entry whose
            // "value" matches.
            String gradeStr = activityJson.optString("grades");
            if (!StringUtil.isBlank(gradeStr)) {
                String[] values = gradeStr.split(",");
                gradeIds.addAll(Arrays.asList(values));
                Log.d(className, "permit_grade_index = " + gradeIds);
                Log.d(className, "IpointCommon.PERMIT_GRADE_LIST = " + IpointHelper.gradeTypes);
                for (int i = 0; i < gradeIds.size(); i++) {
                    Log.d(className, "Integer.parseInt(permit_grade_index.get(i)) = " + Integer.parseInt(gradeIds.get(i)));
                    JSONObject grade = new JSONObject();
                    for (int j = 0; j < IpointHelper.gradeTypes.size(); j++) {
                        JSONObject item = IpointHelper.gradeTypes.get(j);
                        if (item.optInt("value") == Integer.parseInt(gradeIds.get(i))) {
                            grade = item;
                            break;
                        }
                    }
                    View view = inflater.inflate(R.layout.item_ipoint_tag_new, permitFlex, false);
                    CardView tagCard = view.findViewById(R.id.card_item);
                    TextView nameView = view.findViewById(R.id.tv_name);
                    ((ImageView) view.findViewById(R.id.img_x)).setVisibility(View.GONE);
                    nameView.setText(grade.optString("text"));
                    tagCard.setMinimumWidth(narrowColumnWidth);
                    permitFlex.addView(view, 0);
                }
            }

            // 管理者
            String manageStr = activityJson.optString("manage");
            // Each manager is drawn inside its own try, so one teacher that cannot be drawn is
            // skipped and the rest still show. These tags stay removable.
            if (!StringUtil.isBlank(manageStr)) {
                String[] values = manageStr.split(",");
                manageIds.addAll(Arrays.asList(values));
                for (int i = 0; i < manageIds.size(); i++) {
                    try {
                        PersonRecord person = TeacherCache.getInstance(this).findTeacher(manageIds.get(i));
                        View view = inflater.inflate(R.layout.item_ipoint_tag_new, manageFlex, false);
                        CardView tagCard = view.findViewById(R.id.card_item);
                        TextView nameView = view.findViewById(R.id.tv_name);
                        nameView.setText(String.format("%s %s", PositionStore.getInstance(this).getPosName(person.getPosId()), person.getName()));
                        bindRemovableTag(manageFlex, view, tagCard, manageIds, manageIds.get(i));
                        tagCard.setMinimumWidth(columnWidth);
                        manageFlex.addView(view, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            JSONArray helperList = activityJson.optJSONArray("helper_list");
            if (helperList.length() > 0) {
                restoreHelpers(helperList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects the position ids of every role in the given department into a quoted,
     * comma-separated list such as "'7','9'", dropping the trailing comma; no match gives an empty
     * string. The teacher cache filters by that list and the school number. The result is sorted
     * by name with String.compareTo.
     */
    private List<PersonRecord> loadTeacherOptions(String key) {
        List<RoleInfo> sortedList = PositionStore.getInstance(this).getAll();
        String keys = "";
        StringBuilder keyBuilder = new StringBuilder();
        for (int i = 0; i < sortedList.size(); i++) {
            RoleInfo role = sortedList.get(i);
            if (role.getDeptId().equals(key)) {
                keyBuilder.append("'").append(role.getPosId()).append("',");
            }
        }
        keys = keyBuilder.toString();
        String posList = "";
        if (!"".equals(keys)) {
            posList = keys.substring(0, keys.length() - 1);
        } else {
            posList = keys;
        }
        List<PersonRecord> options = TeacherCache.getInstance(this).getTeachersByKeysUnsorted(posList, accountData.getSchno());

        Collections.sort(options, new Comparator<PersonRecord>() {
            @Override
            public int compare(PersonRecord left, PersonRecord right) {
                return left.getName().compareTo(right.getName());
            }
        });
        return options;
    }

    // ==== submit ====

    private void updateActivity(String picture) {
        // Sends requestJson as an update with the activity uuid, the picture path and
        // activityJson's reason list. requestJson must already be filled by submitActivity. The
        // reply arrives as "updateActivity".
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            requestJson.put("method", "updateActivity");
            requestJson.put("uuid", activityJson.optString("uuid"));
            requestJson.put("picture", picture);
            requestJson.put("reason_type_list", activityJson.optJSONArray("reason_type_list"));
            String url = SchoolApp.getInstance().getTargetUrlBase();
            IpointApi ipointApi = new IpointApi(this);
            ipointApi.updateIpoint("updateActivity", url, requestJson, accountData.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like updateActivity but as an insert without a uuid; the reply arrives as
     * "newActivity".
     */
    private void createActivity(String picture) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            requestJson.put("method", "newActivity");
            requestJson.put("picture", picture);
            requestJson.put("reason_type_list", activityJson.optJSONArray("reason_type_list"));
            String url = SchoolApp.getInstance().getTargetUrlBase();
            IpointApi ipointApi = new IpointApi(this);
            ipointApi.insertIpoint("newActivity", url, requestJson, accountData.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletion is sent as an update with status "0" under the name "removeActivity", so onSuccess
     * takes the delete branch and returns RESULT_OK.
     */
    private void deleteActivity() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject postJson = new JSONObject();
            postJson.put("method", "updateActivity");
            postJson.put("uuid", activityJson.optString("uuid"));
            postJson.put("status", "0");
            String url = SchoolApp.getInstance().getTargetUrlBase();
            IpointApi ipointApi = new IpointApi(this);
            ipointApi.updateIpoint("removeActivity", url, postJson, accountData.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Checks run in order, and the first failure shows a notice and stops. The order is: activity
     * name; start and end dates unless forever; a giver tag unless awardTypeCheck is checked; a
     * target tag for a new activity outside duty mode; then the giver and target rules. Only then
     * is the request filled and a confirm dialog shown.
     */
    private void submitActivity() {
        requestJson = new JSONObject();
        // Runs first, so helperArray reflects the current helperDraft even if a check below stops
        // the submit.
        buildHelperArray();


        String activityName = activityNameEdit.getText().toString();
        if (activityName.equals("")) {
            showMessage(getString(R.string.notice), "請輸入活動名稱");
            return;
        }
        String pointName = pointNameEdit.getText().toString();
        if (forever) {
            try {
                if (isEdit) {
                    requestJson.put("sdate", activityJson.optString("sdate"));
                    requestJson.put("edate", activityJson.optString("edate"));
                } else {
                    requestJson.put("sdate", "");
                    requestJson.put("edate", "");
                }
                requestJson.put("forever", "1");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            requestJson.remove("forever");
            // Dates are converted as for the picker bounds: separators are removed and the first
            // three digits raised by 1911. So text starting "100/" is sent as a 12-digit value
            // starting "2011". The substring calls expect at least three leading digits.
            String sdate = startDateView.getText().toString().replaceAll("/", "").replaceAll(":", "").replaceAll(" ", "");
            String edate = endDateView.getText().toString().replaceAll("/", "").replaceAll(":", "").replaceAll(" ", "");
            if (StringUtil.isBlank(sdate) || StringUtil.isBlank(edate)) {
                showMessage(getString(R.string.notice), "請輸入起迄日期");
                return;
            }
            int s_year = Integer.parseInt(sdate.substring(0, 3));
            int e_year = Integer.parseInt(edate.substring(0, 3));
            s_year = s_year + 1911;
            e_year = e_year + 1911;
            String sdate2 = String.format("%s%s", s_year, sdate.substring(3));
            String edate2 = String.format("%s%s", e_year, edate.substring(3));
            try {
                requestJson.put("sdate", sdate2);
                requestJson.put("edate", edate2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Counts tags on the page, not ids, so tags drawn from stored data in edit mode count too.
        if (!awardTypeCheck.isChecked() && giverFlex.getFlexItemCount() ==0) {
            showMessage(getString(R.string.notice), "未勾選允許系統積點，請選擇給點人員");
            return;
        }

        // A new activity needs at least one target tag, except in duty mode with the duty
        // permission, where the target section is hidden.
        if (permitFlex.getFlexItemCount() == 0 && !isEdit && !(IpointHelper.isDutyMode() && appSession.getPermissions().containsKey("ipoint_duty_activity"))) {
            showMessage(getString(R.string.notice), "請選擇積點對象");
            return;
        }

        String memo = memoEdit.getText().toString();
        String classId = "";
        if (IpointHelper.isDutyMode() && appSession.getPermissions().containsKey("ipoint_duty_activity")) {
            String userId = accountData.getUserid();
            // In duty mode the class id comes from the course cache entry found by the user id
            // parsed as an int.
            classId = CourseCache.getInstance(this).findById(Integer.parseInt(userId)).getClassId();
        }
        boolean containManage = false;
        String manageStr = "";
        // The current user is always a manager. Ids are joined behind a leading comma that is cut
        // at the end. Kept ids [A, B] with own id C give ",A,B", then ",A,B,C", then "A,B,C". The
        // own id is accountInfo's "idno", falling back to the account identity.
        for (int i = 0; i < manageIds.size(); i++) {
            String manage = manageIds.get(i);
            manageStr = String.format("%s,%s", manageStr, manage);
            if (manage.equals(IpointHelper.accountInfo.optString("idno", accountData.getIdentity()))) {
                containManage = true;
            }
        }
        if (!containManage) {
            manageStr = String.format("%s,%s", manageStr, IpointHelper.accountInfo.optString("idno", accountData.getIdentity()));
        }
        if (!manageStr.equals("")) {
            manageStr = manageStr.substring(1);
        }
        String roles = "";
        if (IpointHelper.isEduMode()) {
            roles = "edu";
        } else if (IpointHelper.isDutyMode() && appSession.getPermissions().containsKey("ipoint_duty_activity")) {
            roles = "duty";
        } else {
            roles = "school";
        }

        // School types and grades are sent only for a new activity, as the "value" fields at the
        // kept positions; in edit mode both stay empty.
        String schTypes = "";
        if (!isEdit) {
            for (int i = 0; i < schTypeIds.size(); i++) {
                JSONObject option = IpointHelper.schTypes.get(Integer.parseInt(schTypeIds.get(i)));
                schTypes = String.format("%s,%s", schTypes, option.optString("value"));
            }
        }

        if (!schTypes.equals("")) {
            schTypes = schTypes.substring(1);
        }

        String cities = "";
        // Cities and areas are sent as ids joined by commas: a new activity holds list positions,
        // which are looked up in the city and area lists; an edit holds the stored ids.
        for (String city : cityIds) {
            cities += "," + (isEdit ? city : cityList.get(Integer.parseInt(city)).optString("id"));

        }
        if (!cities.equals("")) {
            cities = cities.substring(1);
        }

        String areas = "";
        for (String area : areaIds) {
            areas += "," + (isEdit ? area : areaList.get(Integer.parseInt(area)).optString("id"));

        }
        if (!areas.equals("")) {
            areas = areas.substring(1);
        }

        String grades = "";
        if (!isEdit) {
            for (int i = 0; i < gradeIds.size(); i++) {
                JSONObject option = IpointHelper.gradeTypes.get(Integer.parseInt(gradeIds.get(i)));
                grades = String.format("%s,%s", grades, option.optString("value"));
            }
        }
        if (!grades.equals("")) {
            grades = grades.substring(1);
        }

        String permitTea = "";

        if (!StringUtil.isBlank(permitTea)) {
            if (permitIds.contains(String.valueOf(0)) || permitIds.contains(String.valueOf(2))) {
                showMessage(getString(R.string.notice), "學生為給點人員時，教師、家長不可為積點對象");
                return;
            }
        }

        // A parent giver (position 3) allows no teacher (0) or parent (2) target. The next check
        // also needs the class teacher (0) as a giver; the giver dialog adds 0 itself when 3 is
        // tapped.
        if (giverIds.contains(String.valueOf(3))) {
            if (permitIds.contains(String.valueOf(0)) || permitIds.contains(String.valueOf(2))) {
                showMessage(getString(R.string.notice), "家長為給點人員時，教師、家長不可為積點對象");
                return;
            }
        }

        // 給點人員選取家長時，須一併選取導師
        if (giverIds.contains(String.valueOf(3))) {
            if (!giverIds.contains(String.valueOf(0))) {
                showMessage(getString(R.string.notice), "若設定「家長」為可給點人員，系統須同時將「導師」一併設為可給點人員。");
                return;
            }
        }


        try {
            requestJson.put("helper_list", helperArray);
            requestJson.put("schno", accountData.getSchno());
            requestJson.put("activity_name", activityName);
            requestJson.put("point_name", pointName);
            requestJson.put("memo", memo);
            requestJson.put("awd_type", awardTypeCheck.isChecked() ? "1" : "0");
            requestJson.put("awd_degree", awardDegreeCheck.isChecked() ? "1" : "0");
            requestJson.put("awd_prize", awardPrizeCheck.isChecked() ? "1" : "0");
            requestJson.put("awd_bid", awardBidCheck.isChecked() ? "1" : "0");
            requestJson.put("classid", classId);
            requestJson.put("permit_std", "1");
            // Giver positions 0 to 3 in the kept list become the four giver flags, whatever tags
            // are shown.
            requestJson.put("giver_cls_tea", giverIds.contains("0") ? "1" : "0");
            requestJson.put("giver_sub_tea", giverIds.contains("1") ? "1" : "0");
            requestJson.put("giver_staff", giverIds.contains("2") ? "1" : "0");
            requestJson.put("giver_par", giverIds.contains("3") ? "1" : "0");
            requestJson.put("giver_std", "");
            requestJson.put("manage", manageStr);
            requestJson.put("creator_role", roles);
            requestJson.put("sch_types", schTypes);
            requestJson.put("city_ids", cities);
            requestJson.put("area_ids", areas);
            requestJson.put("grades", grades);

        } catch (JSONException e) {
            e.printStackTrace();
        }


        // With a new picture, the upload runs first and onSuccess then sends the create or update.
        // Without one, an edit keeps the stored picture path and a new activity sends an empty
        // one.
        new AlertDialog.Builder(this).setTitle(getString(R.string.notice)).setMessage(isEdit ? "確定修改活動？" : "確定建立活動？").setCancelable(true).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!StringUtil.isBlank(picturePath)) {
                    uploadPicture(picturePath, 0);
                } else {
                    if (isEdit) {
                        updateActivity(activityJson.optString("picture"));
                    } else {
                        createActivity("");
                    }
                }
            }
        }).setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Top level of the helper dialog: two entries with flag 1, so a tap opens their second level.
     * "type" picks departments for teachers or classes for students.
     */
    private List<JSONObject> buildHelperTypes() {
        List<JSONObject> result = new ArrayList<>();
        try {
            result.add(new JSONObject().put("name", "教師").put("checked", false).put("type", typeTeacher).put("flag", flagTeacher));
            result.add(new JSONObject().put("name", "學生").put("checked", false).put("type", typeStudent).put("flag", flagTeacher));
        } catch (JSONException ignored) {
        }
        return result;
    }

    /**
     * Second level: departments for teachers or classes for students. Each has flag 2, so a tap
     * lists its people, and its "id" is passed to buildHelperPersons as the filter.
     */
    private List<JSONObject> buildHelperOptions(int type) {
        List<JSONObject> result = new ArrayList<>();
        try {
            if (type == typeTeacher) {
                List<DeptInfo> deptList = DeptStore.getInstance(this).getEnabled();
                for (DeptInfo dept : deptList) {
                    result.add(new JSONObject().put("name", dept.getName()).put("checked", false).put("id", dept.getDeptId()).put("flag", flagStudent).put("type", type));
                }
            } else if (type == typeStudent) {
                List<BaseClassInfo> classes = CourseCache.getInstance(this).getAll();
                for (BaseClassInfo course : classes) {
                    result.add(new JSONObject().put("name", course.getClassName()).put("checked", false).put("id", course.getClassId()).put("flag", flagStudent).put("type", type));
                }
            }
        } catch (JSONException ignored) {
        }
        return result;
    }

    /**
     * Third level, flag 3. A person already in helperDraft reuses that same JSON object, so its
     * "checked" flag and fields are updated in place; others get a new object. Student class ids
     * are split into the first character and the next two, so "301" gives "3" and "01".
     */
    private List<JSONObject> buildHelperPersons(String filterClass, int type) {
        List<JSONObject> result = new ArrayList<>();
        try {
            if (type == typeTeacher) {
                // when type = typeTeacher，which is 1 , filterClass = deptId
                List<PersonRecord> options = loadTeacherOptions(filterClass);
                for (PersonRecord person : options) {
                    String posname = PositionStore.getInstance(this).getPosName(person.getPosId());
                    JSONObject data = helperDraft.containsKey(person.getIdno()) ? helperDraft.get(person.getIdno()) : new JSONObject();
                    result.add(data.put("name", posname + " " + person.getName()).put("checked", helperDraft.containsKey(person.getIdno())).put("id", person.getIdno()).put("flag", flagParent).put("role", "tea").put("posName", posname));
                }
            } else if (type == typeStudent) {
                // when type = typeStudent，which is 2 , filterClass = classId
                List<StudentInfo> options = StudentStore.getInstance(this).listByNames(filterClass.substring(0, 1), filterClass.substring(1, 3));
                for (StudentInfo option : options) {
                    JSONObject info = helperDraft.containsKey(option.getIdno()) ? helperDraft.get(option.getIdno()) : new JSONObject();
                    result.add(info.put("name", option.getSeatNo() + "號 " + option.getName()).put("checked", helperDraft.containsKey(option.getIdno())).put("id", option.getIdno()).put("classname", CourseCache.getInstance(this).findByName(option.getGrade() + option.getClassNo()).getClassName()).put("flag", flagParent).put("role", "std"));
                }
            }
        } catch (JSONException ignored) {
        }
        return result;
    }

    /**
     * Opens on the type level. Cancel puts helperSaved back into helperDraft. Confirm redraws the
     * page tags and makes the draft the new saved copy. Closing the dialog any other way runs
     * neither handler and leaves the draft as it is.
     */
    private void showHelperDialog() {
        View alertView = LayoutInflater.from(this).inflate(R.layout.dialog_ipoint_helper, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(alertView);
        final AlertDialog dialog = builder.create();

        helperTypeFlow = alertView.findViewById(R.id.tagflow_helper_type);
        helperClsFlow = alertView.findViewById(R.id.tagflow_helper_cls);
        helperDeptFlow = alertView.findViewById(R.id.tagflow_helper_dept);
        helperPersonFlow = alertView.findViewById(R.id.tagflow_helper_person);
        helperDeptTitle = alertView.findViewById(R.id.tv_helper_dept_title);
        helperClsTitle = alertView.findViewById(R.id.tv_helper_cls_title);
        helperPersonTitle = alertView.findViewById(R.id.tv_helper_person_title);
        cancelText = alertView.findViewById(R.id.cancelText);
        confirmText = alertView.findViewById(R.id.confirmText);

        setupHelperFlow(helperTypeFlow, buildHelperTypes(), true);

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helperDraft = new HashMap<>(helperSaved); // 取消時還原原先選取
                dialog.dismiss();
            }
        });

        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                renderHelperTags();
                helperSaved = new HashMap<>(helperDraft); // 儲存draft選項
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * clear is passed on to buildHelperTagView: true for the type, department and class levels,
     * false for the person level so checked states persist.
     */
    private void setupHelperFlow(TagFlowLayout flexboxLayout, final List<JSONObject> options, final boolean clear) {
        TagAdapter<JSONObject> adapter = new TagAdapter<JSONObject>(options) {
            @Override
            public View getView(FlowLayout parent, int position, JSONObject data) {
                return buildHelperTagView(parent, data, clear);
            }

            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);
                JSONObject item = options.get(position);
                toggleHelperOption(item);
                notifyDataChanged();
            }
        };
        flexboxLayout.setAdapter(adapter);
    }

    /**
     * state is the value before the toggle. Flag 1 shows the department or class level, and flag 2
     * shows the people of the tapped entry. Flag 3 removes the person from helperDraft if they
     * were checked and adds them if they were not.
     */
    private void toggleHelperOption(JSONObject data) {
        try {
            boolean state = data.optBoolean("checked");
            data.put("checked", !state);
            int flag = data.optInt("flag");
            int type = data.optInt("type");
            if (flag == flagTeacher) { // show sub list
                toggleHelperViews(type);
                setupHelperFlow(type == typeTeacher ? helperDeptFlow : helperClsFlow, buildHelperOptions(type), true);
            } else if (flag == flagStudent) {
                showHelperPersonViews();
                setupHelperFlow(helperPersonFlow, buildHelperPersons(data.optString("id"), type), false);
            } else if (flag == flagParent && state) {
                helperDraft.remove(data.optString("id"));
            } else if (flag == flagParent) {
                helperDraft.put(data.optString("id"), data);
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * One tag per helper; the text is the class name followed by the display name, and teachers
     * have no class name. Inflating with reasonTypeFlex only supplies layout params, since the
     * view is not attached there; it is added to helperFlex.
     */
    private void renderHelperTags() {
        helperFlex.removeAllViews();
        for (String index : helperDraft.keySet()) {
            JSONObject helper = helperDraft.get(index);
            final View view = inflater.inflate(R.layout.item_ipoint_tag_new, reasonTypeFlex, false);
            CardView tagCard = view.findViewById(R.id.card_item);
            TextView nameView = view.findViewById(R.id.tv_name);
            ImageView delImg = view.findViewById(R.id.img_x);
            nameView.setText(helper.optString("classname") + helper.optString("name"));

            tagCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removal uses the stored "id", which is also the map key set in
                    // restoreHelpers and toggleHelperOption.
                    helperDraft.remove(helper.optString("id"));
                    renderHelperTags();
                }
            });
            tagCard.setMinimumWidth(columnWidth);
            helperFlex.addView(view);
        }
    }

    /**
     * Switching the top level also hides the person list, so people from the other kind do not
     * stay on screen.
     */
    private void toggleHelperViews(int type) {
        helperDeptTitle.setVisibility(type == typeTeacher ? View.VISIBLE : View.GONE);
        helperDeptFlow.setVisibility(type == typeTeacher ? View.VISIBLE : View.GONE);
        helperClsTitle.setVisibility(type == typeTeacher ? View.GONE : View.VISIBLE);
        helperClsFlow.setVisibility(type == typeTeacher ? View.GONE : View.VISIBLE);
        helperPersonFlow.setVisibility(View.GONE); // 先隱藏人員名單
        helperPersonTitle.setVisibility(View.GONE);
    }

    private void showHelperPersonViews() {

        helperPersonFlow.setVisibility(View.VISIBLE);
        helperPersonTitle.setVisibility(View.VISIBLE);
    }

    /**
     * Sets status "8" on the entry at index i only; the other entries and the array length are
     * unchanged.
     */
    private void markReasonTypeRemoved(int i) {
        try {
            JSONArray reasonList = activityJson.optJSONArray("reason_type_list");
            for (int j = 0; j < reasonList.length(); j++) {
                JSONObject json = reasonList.optJSONObject(j);
                if (j == i) {
                    json.put("status", "8");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The camera choice stores its target file in photoFile; the gallery choice opens the chooser
     * for images. Both results arrive in onActivityResult.
     */
    private void pickPicture() {
        new AlertDialog.Builder(this).setTitle("請選擇照片來源").setSingleChoiceItems(new String[]{"相機", "圖片庫"}, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                switch (which) {
                    case 0:
                        photoFile = imageTools.captureImage();
                        break;
                    case 1:
                        filePicker.openChooser("image/*");
                        break;
                    default:
                        break;
                }
            }
        }).setNeutralButton("取消", null).show();
    }

    private void showMessage(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(false).setPositiveButton(R.string.confirm, null).show();
    }

    /**
     * Every reply first dismisses the progress dialog. Each switch branch matches one API name.
     * Upload replies use names whose part before the first underscore is "uploadData" and are
     * handled after the switch.
     */
    @Override
    public void onSuccess(JSONArray jsonArray, String apiName, JSONObject extra) throws JSONException {
        AppLog.log(className, "ApiName = " + apiName + " para = " + jsonArray + " extra = " + extra);
        progressDialog.dismiss();
        switch (apiName) {
            case "getCity":
                // An empty reply fills nothing, so the form stays blank, including the new-mode
                // start time.
                if (jsonArray.length() > 0) {
                    JSONObject json = jsonArray.optJSONObject(0);
                    JSONArray city_list = json.optJSONArray("city_list");
                    JSONArray area_list = json.optJSONArray("area_list");

                    for (int i = 0; i < city_list.length(); i++) {
                        cityList.add(city_list.optJSONObject(i));
                    }
                    for (int i = 0; i < area_list.length(); i++) {
                        areaList.add(area_list.optJSONObject(i));
                    }
                    fillFormFromActivity();
                }
                break;
            case "newActivity":
                // When the reply carries an activity uuid, the main screen for it opens before the
                // success check; a value above 0 then finishes this screen.
                if (!StringUtil.isBlank(extra.optString("activity_uuid"))) {
                    startActivity(new Intent(this, IpointMainActivity.class).putExtra("uuid", extra.optString("activity_uuid")));
                }
                if (jsonArray.optJSONObject(0).optInt("value") > 0) {
                    Toast.makeText(this, "新增活動成功", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(this, extra.optString("msg", "新增活動失敗"), Toast.LENGTH_SHORT).show();
                }
                break;
            case "updateActivity":
                if (jsonArray.optJSONObject(0).optInt("value") > 0) {
                    Toast.makeText(this, "修改活動成功", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(this, "修改活動失敗", Toast.LENGTH_SHORT).show();
                }
                break;
            case "removeActivity":
                if (jsonArray.optJSONObject(0).optInt("value") > 0) {
                    Toast.makeText(this, "刪除活動成功", Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Toast.makeText(this, "刪除活動失敗", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
        // The picture path is cut from the first "/central" in the returned full path, so
        // ".../x/central/a.jpg" gives "/central/a.jpg". That path then goes into the create or
        // update request.
        if (apiName.split("_")[0].equals("uploadData") && jsonArray.length() > 0) { // upload successfully
            JSONObject json = jsonArray.getJSONObject(0);
            if (!json.isNull("file_list")) { // contains attached file list
                JSONArray file_list = json.getJSONArray("file_list");
                if (file_list.length() > 0) {
                    JSONObject first_file = file_list.getJSONObject(0);
                    if (!first_file.isNull("filefullpath")) {
                        String filepathStr = first_file.getString("filefullpath");
                        int index = filepathStr.indexOf("/central");
                        String picture = filepathStr.substring(index);
                        if (isEdit) {
                            updateActivity(picture);
                        } else {
                            createActivity(picture);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onReset2() {
    }

    @Override
    public void onFailure(JSONObject error, String apiName) {
        progressDialog.dismiss();
        try {
            // Text up to and including the first colon is removed, so "Error: failed" shows "
            // failed". A message without a colon shows whole, since indexOf returns -1 and the cut
            // starts at 0.
            String exceptionMessage = error.has("message") ? error.getString("message") : getString(R.string.unkoown_error);
            exceptionMessage = exceptionMessage.substring(exceptionMessage.indexOf(":") + 1);
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(exceptionMessage).setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaving through the toolbar's cancel closes the screen without saving.
     */
    @Override
    public void onCancel() {
        finish();
    }

    /**
     * Asks first; only the positive button calls deleteActivity.
     */
    @Override
    public void onConfirm() {
        new AlertDialog.Builder(this).setTitle(getString(R.string.notice)).setMessage("確定刪除此則活動嗎？").setCancelable(true).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteActivity();
            }
        }).setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Shows the progress dialog before the network check. With no network, only a toast is shown.
     */
    protected void uploadPicture(String photoPath, int index) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            if (appSession.isNetworkAvailable(this)) {
                UploadService upload = new UploadService(this);
                JSONObject json = new JSONObject();
                json.put("file", photoPath);
                upload.uploadDataWithIndex(appSession.getTargetUrlBase(), json, appSession.getAccessToken(), photoPath, index);
            } else {
                Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Camera result: only RESULT_OK is used. The file's orientation is fixed before its
            // path is stored and shown.
            case 9981: {
                // 拍照
                if (resultCode == RESULT_OK) {
                    if (photoFile != null) {
                        AppLog.log(className, SchoolApp.getInstance().getScreenWidth() + ", " + photoFile.getAbsolutePath());
                        imageTools.fixOrientation(photoFile);
                        picturePath = photoFile.getAbsolutePath();
                        showPhoto(photoFile.getAbsolutePath());
                    } else {
                        showMessage("錯誤", "請重新嘗試");
                    }
                }
                break;
            }
            // Gallery result: the content URI is turned into a file path, which is used only when
            // that file exists. The result code is not checked, only that data is non-null.
            case 9973: {
                // 選取圖片
                if (data != null) {
                    String filePath = FilePicker.getPathFromUri(this, data.getData());
                    if (new File(filePath).exists()) {
                        picturePath = filePath;
                        showPhoto(filePath);
                    } else {
                        showMessage("錯誤", "找不到檔案");
                    }
                }
                break;
            }
        }
    }

}
