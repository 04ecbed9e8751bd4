/*
 * Runs a form screen that records a new package for a chosen unit and person, and submits it
 * through GuardDataApi.newGuard. The unit and person dialogs, the two tag flows for package type
 * and storage method, and the single optional photo all write into one shared JSONObject,
 * packageJson, which confirmSubmit checks field by field before sending. initAll must run after
 * setContentView: it reads the intent's JSON arrays, binds views and listeners, then builds the
 * two flows from those arrays. On submit, each local photo is uploaded first. The package record
 * is sent only when the pending upload count, decremented in onSuccess, reaches zero, or at once
 * if nothing needed uploading.
 */
package tw.com.gartavan.app.scss12.schapp.models.guard;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.zhy.view.flowlayout.TagFlowLayout;
import com.zhy.view.flowlayout.TagAdapter;

import app.callback.ApiCallback;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import app.api.UploadService;

import app.data.AccountRepository;
import app.data.CourseCache;
import app.data.DeptStore;
import app.data.PositionStore;
import app.data.TeacherCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.FullScreenPicDialog;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;

import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;

import app.model.AccountData;
import app.model.BaseClassInfo;
import app.model.DeptInfo;
import app.model.PersonRecord;
import app.model.RoleInfo;

import app.base.NetworkStatusActivity;

import files.FilePicker;

import com.zhy.view.flowlayout.FlowLayout;

import app.api.GuardDataApi;

/**
 * Implements ApiCallback so that upload and submit results come back to onSuccess and onFailure.
 * Implements ActionListener, but of its callbacks only onReset2 does anything here.
 */
public class GuardAddPackage extends NetworkStatusActivity implements ApiCallback, ActionListener {
    /**
     * Keeps the part of the runtime class name after the last dot as a log tag. For example,
     * "a.b.GuardAddPackage" becomes "GuardAddPackage".
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private AccountData accountData;
    private SchoolApp session;
    private RelativeLayout personLayout;
    private RelativeLayout deptLayout;
    private AlleTextView deptText;
    private AlleTextView personText;
    private TagFlowLayout typeFlowLayout;
    private TagFlowLayout storageFlowLayout;
    private LinearLayout storageLayout;
    private LinearLayout confirmLayout;
    private ProgressDialog loadingDialog;
    private FilePicker fileHelper;
    private ImageTools imagePicker;
    /**
     * Holds the file that captureImage returned when the camera was chosen. onActivityResult reads
     * it later to add the photo.
     */
    private File cameraFile = null;
    /**
     * Parsed from the intent's "pkg_type" string. Each entry is an object carrying pkg_type and
     * pkg_type_name, which the type flow reads.
     */
    private JSONArray pkgTypes = new JSONArray();
    /**
     * Parsed from the intent's "pkg_storage" string. Each entry carries pkg_storage_method and
     * pkg_storage_method_name for the storage flow.
     */
    private JSONArray pkgStorages = new JSONArray();
    private List<DeptInfo> depts = new ArrayList<DeptInfo>();
    /**
     * Replaced by loadPersons each time a unit is picked. It stays empty until then, so the person
     * dialog opens with no rows before a unit is chosen.
     */
    private List<PersonRecord> persons = new ArrayList<PersonRecord>();
    /**
     * Rebuilt on every opening of the person dialog. Its order must match the dialog rows, because
     * the "person" choice reads interviewers.get(which).
     */
    private List<JSONObject> interviewers = new ArrayList<JSONObject>();
    private LayoutInflater mInflater;
    private LinearLayout addPicLayout;
    private RelativeLayout photoLayout;
    private ImageView photoImage;
    private ImageView delete_photoImage;
    /**
     * Holds at most one path, because the add-photo click stops at a limit of one. An entry is
     * either a local file path or a server path starting with "/central/webapi/".
     */
    private final List<String> file_path_list = new ArrayList<>();
    private AlleTextView add_byText;
    /**
     * Counts the uploads still waiting for their onSuccess reply. The submit fires when it drops
     * back to zero.
     */
    private int fileCount = 0;

    /**
     * Collects the position ids of every role whose dept id equals deptId, as a quoted,
     * comma-separated key list. It then fetches the matching teachers, unsorted, for the account's
     * school number.
     */
    private void loadPersons(String deptId) {
        List<RoleInfo> roles = PositionStore.getInstance(this).getAll();

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < roles.size(); i++) {
            RoleInfo role = roles.get(i);
            if (role.getDeptId().equals(deptId)) {
                // For example, roles with position ids A and B give "'A','B',". The trailing comma
                // is cut below.
                sb.append("'" + role.getPosId() + "',");
            }
        }
        String keys = sb.toString();
        // Trims the last comma only when at least one role matched. With no match, the empty
        // string is passed to the cache unchanged.
        if (!keys.equals("")) {
            keys = keys.substring(0, keys.length() - 1);
        }
        persons = TeacherCache.getInstance(this).getTeachersByKeysUnsorted(keys, accountData.getSchno());
    }

    /**
     * Order matters here: readIntentExtras must fill pkgTypes and pkgStorages before the flow
     * setups read them, and bindViews needs accountData already loaded for the "added by" label.
     */
    private void initAll() {
        session = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        fileHelper = new FilePicker(this);
        imagePicker = new ImageTools(this);
        loadingDialog = new ProgressDialog(this);
        mInflater = LayoutInflater.from(this);
        // Loaded before the listeners are bound, because the unit dialog builds its rows from this
        // list.
        depts = DeptStore.getInstance(this).getEnabled();

        readIntentExtras();
        bindViews();
        setupToolbar();
        bindListeners();
        setupTypeFlow();
        setupStorageFlow();
    }

    private void showPhotoSourceDialog() {
        // The array order must stay in step with the switch below: index 0 starts the camera and
        // index 1 opens the image picker.
        final String[] choices = {"相機", "圖片庫"};
        new AlertDialog.Builder(this)
                .setTitle("請選擇照片來源")
                .setSingleChoiceItems(choices, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        switch (which) {
                            case 0:
                                // The returned file is kept so that onActivityResult can add it
                                // once the camera returns.
                                cameraFile = imagePicker.captureImage();
                                break;
                            case 1:
                                fileHelper.openPicker("image/*");
                                break;
                        }
                    }
                })
                .setNeutralButton("取消", null)
                .show();
    }

    /**
     * Needs the content view already set for the findViewById calls, and needs accountData loaded
     * for the "added by" label.
     */
    private void bindViews() {
        deptLayout = (RelativeLayout) findViewById(R.id.deptRelative);
        personLayout = (RelativeLayout) findViewById(R.id.personRelative);
        deptText = (AlleTextView) findViewById(R.id.deptText);
        personText = (AlleTextView) findViewById(R.id.personText);
        confirmLayout = (LinearLayout) findViewById(R.id.confirmLinear);
        typeFlowLayout = (TagFlowLayout) findViewById(R.id.typeFlowLayout);
        storageLayout = (LinearLayout) findViewById(R.id.storageLinear);
        storageFlowLayout = (TagFlowLayout) findViewById(R.id.storageFlowLayout);
        addPicLayout = (LinearLayout) findViewById(R.id.linear_add_pic);
        photoLayout = (RelativeLayout) findViewById(R.id.photoRelative);
        photoImage = (ImageView) findViewById(R.id.photoImg);
        delete_photoImage = (ImageView) findViewById(R.id.delete_photoImg);
        add_byText = findViewById(R.id.add_byText);
        add_byText.setText("由 " + accountData.getName() + " 新增");
    }

    private void bindListeners() {
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores every tap while the loading dialog is showing, so no second submit or
                // dialog can start during a request.
                if (loadingDialog.isShowing()) {
                    return;
                }
                switch (v.getId()) {
                    case R.id.deptRelative:
                        // Builds the rows in the same order as depts, so the chosen index maps
                        // straight back to depts.get(which) in showChoiceDialog.
                        String[] info = new String[depts.size()];
                        for (int i = 0; i < depts.size(); i++) {
                            info[i] = depts.get(i).getName();
                        }
                        showChoiceDialog("選擇單位", "dept", info);
                        break;
                    case R.id.personRelative:
                        // Starts from a fresh list each time, so the rows reflect the persons of
                        // the unit currently chosen.
                        interviewers = new ArrayList<JSONObject>();
                        for (int i = 0; i < persons.size(); i++) {
                            JSONObject interviewer = new JSONObject();
                            PersonRecord person = persons.get(i);
                            String name = person.getName();
                            String idno = person.getIdno();
                            int id = person.getTeaId();
                            String pos_name = PositionStore.getInstance(GuardAddPackage.this).getPosName(person.getPosId());
                            BaseClassInfo classInfo = CourseCache.getInstance(GuardAddPackage.this).findById(id);
                            // Stays empty when the course cache has no class for the teacher id.
                            // This local className hides the log-tag field inside this loop.
                            String classId = "";
                            String className = "";
                            if (classInfo != null) {
                                classId = classInfo.getClassId();
                                className = classInfo.getClassName();
                            }

                            try {
                                interviewer.put("name", name);
                                interviewer.put("idno", idno);
                                // A person with no class name is listed under the position name.
                                // Otherwise the label becomes the class name plus the homeroom
                                // suffix, and the class id is stored for sorting.
                                if (StringUtil.isBlank(className)) {
                                    interviewer.put("pos_name", pos_name);
                                    interviewer.put("isClassTeacher", false);
                                } else {
                                    interviewer.put("classid", classId);
                                    interviewer.put("classname", className);
                                    interviewer.put("pos_name", className + "導師");
                                    interviewer.put("isClassTeacher", true);
                                }
                                interviewers.add(interviewer);
                            } catch (JSONException e) {
                                // A person whose fields fail to be stored is left out of the list.
                                // The rest still appear.
                                e.printStackTrace();
                            }
                        }
                        boolean isStaff = true;
                        // Reads the unit name that the unit dialog stored in packageJson. Before
                        // any unit is chosen, optString gives an empty string, no keyword matches,
                        // and isStaff stays true.
                        for (String keyword : new String[]{"教務", "學務", "總務", "輔導", "人事", "會計", "圖書"}) {
                            if (packageJson.optString("interview_dept_name").contains(keyword)) {
                                isStaff = false;
                            }
                        }

                        // only units outside the listed offices get their people sorted
                        if (isStaff) {
                            Collections.sort(interviewers, new Comparator<JSONObject>() {
                                @Override
                                public int compare(JSONObject lhs, JSONObject rhs) {
                                    // Class teachers come before other staff. Class teachers are
                                    // ordered by class id ascending. Others are ordered by
                                    // position name descending, then by the first character of the
                                    // name using Taiwan collation. An empty name sorts first.
                                    boolean lhsTeacher = lhs.optBoolean("isClassTeacher", false);
                                    if (lhsTeacher != rhs.optBoolean("isClassTeacher", false)) {
                                        // For example, if lhs is a class teacher and rhs is not,
                                        // -1 is returned and lhs goes first.
                                        return lhsTeacher ? -1 : 1;
                                    }
                                    if (lhsTeacher) {
                                        // Plain string comparison, so class id "101" sorts before
                                        // "102", and "1011" sorts before "102".
                                        int cmp = lhs.optString("classid").compareTo(rhs.optString("classid"));
                                        if (cmp != 0) {
                                            return cmp > 0 ? 1 : -1;
                                        } else {
                                            return cmp;
                                        }
                                    } else {
                                        int cmp = lhs.optString("pos_name").compareTo(rhs.optString("pos_name"));
                                        if (cmp != 0) {
                                            // Reverses the comparison for descending order. If lhs
                                            // pos_name is "A" and rhs is "B", cmp is negative and
                                            // 1 is returned, so "B" comes first.
                                            return cmp < 0 ? 1 : -1;
                                        } else {
                                            String lName = lhs.optString("name");
                                            String rName = rhs.optString("name");
                                            // Compares only the first character. Math.min keeps
                                            // substring in range, and an empty name yields "".
                                            // Names such as "王小明" and "王大華" tie here.
                                            cmp = Collator.getInstance(Locale.TAIWAN).compare(lName.substring(0, Math.min(1, lName.length())), rName.substring(0, Math.min(1, rName.length())));
                                            if (cmp != 0) {
                                                return cmp > 0 ? 1 : -1;
                                            } else {
                                                return cmp;
                                            }
                                        }
                                    }
                                }
                            });
                        }


                        // Built after the sort, so row i shows interviewers entry i. The "person"
                        // choice depends on this.
                        String[] data = new String[interviewers.size()];
                        for (int i = 0; i < interviewers.size(); i++) {
                            JSONObject obj = interviewers.get(i);
                            data[i] = obj.optString("pos_name") + " " + obj.optString("name");
                        }
                        showChoiceDialog("選擇人員", "person", data);
                        break;
                    case R.id.confirmLinear:
                        confirmSubmit();
                        break;
                    case R.id.linear_add_pic:
                        // With one file already attached, a toast is shown instead of the photo
                        // source dialog.
                        int fileMax = 1;
                        if (file_path_list.size() >= fileMax) {
                            Toast.makeText(GuardAddPackage.this, "已達附檔上限", Toast.LENGTH_SHORT).show();
                        } else {
                            showPhotoSourceDialog();
                        }
                        break;
                    case R.id.photoImg:
                        // Opens the only attached file. The image is visible only while a photo is
                        // present.
                        new FullScreenPicDialog(GuardAddPackage.this, file_path_list.get(0)).show();
                        break;
                    case R.id.delete_photoImg:
                        AlertDialog.Builder ad = new AlertDialog.Builder(GuardAddPackage.this);
                        ad.setTitle("確定刪除附檔?");
                        ad.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Removing index 0 empties the list, since it holds at most one
                                // entry. The add button then shows again.
                                file_path_list.remove(0);
                                photoLayout.setVisibility(View.GONE);
                                addPicLayout.setVisibility(View.VISIBLE);
                            }
                        });
                        ad.setNegativeButton("取消", null);
                        ad.create().show();
                        break;
                }
            }
        };
        // All six views share one listener, which branches on the view id.
        deptLayout.setOnClickListener(onClick);
        personLayout.setOnClickListener(onClick);
        addPicLayout.setOnClickListener(onClick);
        confirmLayout.setOnClickListener(onClick);
        photoImage.setOnClickListener(onClick);
        delete_photoImage.setOnClickListener(onClick);
    }

    /**
     * Shows the preview for a path that the caller has already added to file_path_list. The add
     * button is hidden so no second photo can be picked.
     */
    private void showPhoto(String path) {
        AppLog.log(className, "file_path_list = " + file_path_list);
        photoLayout.setVisibility(View.VISIBLE);
        addPicLayout.setVisibility(View.GONE);
        // The maximum size is taken from fractions of the screen width and height that
        // SchoolApp reports.
        photoImage.setMaxWidth(session.getScreenWidth() / 5);
        // For example, a 1080 by 1920 screen gives a maximum of 216 wide, from the previous line,
        // and 384 tall.
        photoImage.setMaxHeight(session.getScreenHeight() / 5);
        File imgFile = new File(path);
        // A missing file still swaps the layouts, but leaves the image view unloaded.
        if (imgFile.exists()) {
            Glide.with(this)
                    .load(imgFile.getAbsolutePath())
                    .into(photoImage);
        }
    }

    /**
     * Builds the storage-method tags from pkgStorages. It highlights the method stored in
     * packageJson and writes the tapped method back into it.
     */
    private void setupStorageFlow() {
        final List<JSONObject> data = new ArrayList<>();
        for (int i = 0; i < pkgStorages.length(); i++) {
            data.add(pkgStorages.optJSONObject(i));
        }
        AppLog.log(className, "data = " + data);
        try {
            // Preselects the first storage method, so a value exists before the user taps.
            packageJson.put("pkg_storage_method", pkgStorages.optJSONObject(0).optString("pkg_storage_method"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        storageFlowLayout.setAdapter(new TagAdapter<JSONObject>(data) {
            @Override
            public View getView(FlowLayout parent, int position, JSONObject t) {
                View view = mInflater.inflate(R.layout.activity_guard_item, parent, false);
                LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout);
                ImageView img = (ImageView) view.findViewById(R.id.img);
                AlleTextView text = (AlleTextView) view.findViewById(R.id.text);

                String pkg_storage_method_name = t.has("pkg_storage_method_name") ? t.optString("pkg_storage_method_name") : "";
                String pkg_storage_method = t.has("pkg_storage_method") ? t.optString("pkg_storage_method") : "";
                String cur_pkg_storage_method = packageJson.has("pkg_storage_method") ? packageJson.optString("pkg_storage_method") : "";
                text.setText(pkg_storage_method_name);
                // Only the tag whose code equals the current choice gets the green style and check
                // image. All other tags are drawn grey.
                if (cur_pkg_storage_method.equals(pkg_storage_method)) {
                    text.setTextColor(Color.parseColor("#ffffff"));
                    img.setVisibility(View.VISIBLE);
                    layout.setBackgroundResource(R.drawable.pub_btn_green_stroke);
                } else {
                    text.setTextColor(Color.parseColor("#a8a8a8"));
                    img.setVisibility(View.GONE);
                    layout.setBackgroundResource(R.drawable.pub_btn_grey_stroke4);
                }
                return view;
            }

            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);
                try {
                    packageJson.put("pkg_storage_method", data.get(position).optString("pkg_storage_method"));
                    // Redraws every tag, so the highlight moves from the old choice to the new
                    // one.
                    notifyDataChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shared form state that the dialogs and flows fill in. confirmSubmit checks it, the upload
     * reply adds "file" to it, and uploadPackage sends it.
     */
    private final JSONObject packageJson = new JSONObject();


    /**
     * Puts a new toolbar fragment into the top container. It adds one when the container is empty
     * and replaces the existing one otherwise, so only one fragment is held there.
     */
    private void setupToolbar() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTransaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance("新增包裹", 4));
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("新增包裹", 4));
            fragmentTransaction.commit();
        }
    }

    /**
     * Builds the package-type tags from pkgTypes. Tapping a tag stores its code in packageJson and
     * shows or hides the storage section.
     */
    private void setupTypeFlow() {
        final List<JSONObject> data = new ArrayList<>();
        for (int i = 0; i < pkgTypes.length(); i++) {
            data.add(pkgTypes.optJSONObject(i));
        }
        try {
            // Preselects the first type. The storage section's visibility changes only on a tap,
            // not for this default.
            packageJson.put("pkg_type", pkgTypes.optJSONObject(0).optString("pkg_type"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        typeFlowLayout.setAdapter(new TagAdapter<JSONObject>(data) {
            @Override
            public View getView(FlowLayout parent, int position, JSONObject t) {
                View view = mInflater.inflate(R.layout.activity_guard_item, parent, false);
                LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout);
                ImageView img = (ImageView) view.findViewById(R.id.img);
                AlleTextView text = view.findViewById(R.id.text);

                String pkg_type_name = t.has("pkg_type_name") ? t.optString("pkg_type_name") : "";
                String pkg_type = t.has("pkg_type") ? t.optString("pkg_type") : "";
                String cur_pkg_type = packageJson.has("pkg_type") ? packageJson.optString("pkg_type") : "";
                text.setText(pkg_type_name);
                if (cur_pkg_type.equals(pkg_type)) {
                    text.setTextColor(Color.parseColor("#ffffff"));
                    img.setVisibility(View.VISIBLE);
                    layout.setBackgroundResource(R.drawable.pub_btn_green_stroke);
                } else {
                    text.setTextColor(Color.parseColor("#a8a8a8"));
                    img.setVisibility(View.GONE);
                    layout.setBackgroundResource(R.drawable.pub_btn_grey_stroke4);
                }
                return view;
            }

            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);
                try {
                    String pkg_type = data.get(position).optString("pkg_type");
                    packageJson.put("pkg_type", pkg_type);
                    // Type "00" hides the storage choice, and confirmSubmit skips the storage
                    // check for that type.
                    if (pkg_type.equals("00")) {
                        storageLayout.setVisibility(View.GONE);
                    } else {
                        storageLayout.setVisibility(View.VISIBLE);
                    }
                    notifyDataChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows a dialog that cannot be cancelled, closed only by its confirm button.
     */
    private void showAlert(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /**
     * Shows a single-choice list. The type argument decides whether the chosen index refers to
     * depts or to interviewers.
     */
    private void showChoiceDialog(String title, final String type, final String[] data) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setSingleChoiceItems(data, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                try {
                    switch (type) {
                        case "dept":
                            DeptInfo deptInfo = depts.get(which);
                            String interview_dept_name = deptInfo.getName();
                            String interview_dept_id = deptInfo.getDeptId();
                            packageJson.put("interview_dept_name", interview_dept_name);
                            packageJson.put("interview_dept_id", interview_dept_id);
                            // Clears the earlier person, so a person from another unit cannot be
                            // submitted, and the person label is reset to its prompt.
                            packageJson.remove("interview_name");
                            packageJson.remove("interview_idno");
                            personText.setText("選擇人員");
                            deptText.setText(data[which]);
                            // Reloads persons for the new unit. The next opening of the person
                            // dialog lists them.
                            loadPersons(interview_dept_id);
                            break;
                        case "person":
                            // Relies on data and interviewers sharing the same order, as built in
                            // the person click.
                            JSONObject interviewer = interviewers.get(which);
                            String interview_name = interviewer.optString("name");
                            String interview_idno = interviewer.optString("idno");
                            packageJson.put("interview_name", interview_name);
                            packageJson.put("interview_idno", interview_idno);
                            personText.setText(data[which]);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * Validates packageJson in order: unit, then person, then type, then storage. It shows a
     * prompt for the first missing field. After the user confirms, it starts any uploads or
     * submits at once.
     */
    private void confirmSubmit() {
        try {
            // Set on every attempt, so the record always carries this classify code.
            packageJson.put("classify", "07");
            if (!packageJson.has("interview_dept_name") || !packageJson.has("interview_dept_id")) {
                showAlert("提示", "請選擇單位");
                return;
            } else if (!packageJson.has("interview_name") || !packageJson.has("interview_idno")) {
                showAlert("提示", "請選擇人員");
                return;
            } else if (!packageJson.has("pkg_type")) {
                showAlert("提示", "請選擇包裹類別");
                return;
            } else if (packageJson.optString("pkg_type").equals("00")) {
                // org.json removes a key when put with null, so no storage method is sent for type
                // "00".
                packageJson.put("pkg_storage_method", null);
            } else if (!packageJson.has("pkg_storage_method")) {
                showAlert("提示", "請選擇包裹狀態");
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(GuardAddPackage.this);
            builder.setTitle("提示");
            builder.setMessage("確定新增包裹？");
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        // Reset before the loop, so a path stored by an earlier attempt is dropped
                        // unless it is set again.
                        packageJson.put("file", "");
                        fileCount = 0;
                        for (int idx = 0; idx < file_path_list.size(); idx++) {
                            String para_file = packageJson.getString("file");
                            String file_path = file_path_list.get(idx);
                            AppLog.log(className, String.format("para_file = %s, file_path = %s", para_file, file_path));
                            // A path that is already on the server is used as the file value
                            // without uploading it again.
                            if (file_path.startsWith("/central/webapi/")) {
                                packageJson.put("file", file_path);
                            } else {
                                // Passes a 1-based position, so the first file is index 1.
                                uploadFile(file_path, idx+1);
                                fileCount++;
                            }
                        }
                        // When no file needed uploading, the package is sent now. Otherwise
                        // onSuccess sends it after the last upload reply.
                        if (fileCount == 0) {
                            uploadPackage();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            builder.setNegativeButton("取消", null);
            builder.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads both lists from intent extras given as JSON array text. If parsing fails, the arrays
     * keep their earlier values and the error is only printed.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        String data = intent.getStringExtra("pkg_type");
        String data2 = intent.getStringExtra("pkg_storage");
        AppLog.log(className, "data = " + data + ", data2 = " + data2);
        try {
            // If the first string fails to parse, the second is never parsed.
            pkgTypes = new JSONArray(data);
            pkgStorages = new JSONArray(data2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the loading dialog and sends packageJson. The reply arrives in onSuccess under
     * "newGuard", or in onFailure.
     */
    protected void uploadPackage() {
        try {
            loadingDialog.setMessage(getString(R.string.loading));
            loadingDialog.show();
            new GuardDataApi(this)
                    .newGuard(session.getTargetUrlBase(), packageJson, session.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onConfirm() {

    }

    /**
     * Closes the screen when this listener callback fires.
     */
    @Override
    public void onReset2() {
        finish();
    }

    /**
     * Starts one upload with the loading dialog shown. Its reply arrives in onSuccess under an
     * apiName whose part before the first underscore is "uploadData".
     */
    protected void uploadFile(String filePath, int index) {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {
            // With no network, the loading dialog is closed and a toast is shown, so the user can
            // submit again once the network is back.
            if (session.isNetworkAvailable(this)) {
                UploadService uploader = new UploadService(GuardAddPackage.this);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("file", filePath);
                uploader.uploadDataWithIndex(session.getTargetUrlBase(), jsonObject, session.getAccessToken(), filePath, index);
            } else {
                loadingDialog.dismiss();
                Toast.makeText(GuardAddPackage.this, R.string.no_network, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the loading dialog and shows the server's message, or a generic error, with
     * everything up to the first colon removed.
     */
    @Override
    public void onFailure(JSONObject response, String apiName) {
        try {
            loadingDialog.dismiss();

            String message = "";
            if (response.has("message")) {
                message = response.getString("message");
            } else
                message = getString(R.string.unkoown_error);

            // For example, "E01:Timeout" becomes "Timeout". With no colon, indexOf gives -1,
            // substring starts at 0, and the whole message is kept.
            message = message.substring(message.indexOf(":") + 1);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.error).setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the results of the two photo sources. A found file is added to file_path_list and
     * then previewed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 9981:
                // This branch needs an OK result and the file saved by captureImage. Without that
                // file it asks the user to try again.
                if (resultCode != RESULT_OK) break;
                if (cameraFile != null) {
                    // Corrects the image orientation before the path is stored and shown.
                    imagePicker.fixOrientation(cameraFile);
                    file_path_list.add(cameraFile.getAbsolutePath());
                    showPhoto(cameraFile.getAbsolutePath());
                } else {
                    showAlert("錯誤", "請重新嘗試");
                }
                break;
            case 9973:
                // This branch checks only that data is present, not the result code, and then
                // resolves the returned Uri to a file path.
                if (data == null) break;
                Uri uri = data.getData();
                String path = FilePicker.getFilePath(this, uri);
                File file = new File(path);
                if (file.exists()) {
                    AppLog.log(className, "file exist!");
                    file_path_list.add(path);
                    showPhoto(path);
                } else {
                    showAlert("錯誤", "找不到檔案");
                }
                break;
        }
    }

    /**
     * The layout must be set before initAll, because bindViews looks the views up in it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.activity_guard_add_package);

        initAll();
    }

    /**
     * Routes replies by apiName. "newGuard" ends the submit, and names starting with "uploadData_"
     * finish one file upload.
     */
    @Override
    public void onSuccess(JSONArray response, String apiName, JSONObject extra)throws JSONException {
        AppLog.log(className, "ApiName = " + apiName + " para = " + response + " extra = " + extra);
        switch (apiName) {
            case "newGuard":
                loadingDialog.dismiss();
                // The submit counts as a success only when the returned value is greater than 0.
                // Any other value shows the msg from extra, or an empty notice when there is none.
                int result = response.optJSONObject(0).optInt("value");
                if (result > 0) {
                    Toast.makeText(this, "新增成功", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    String error_msg = extra.has("msg") ? extra.optString("msg") : "";
                    showAlert(getString(R.string.notice), error_msg);
                }
                break;
            default:
                // Only the part before the first underscore is matched, so "uploadData" plus any
                // suffix lands in the same case.
                String[] apiType = apiName.split("_");
                switch (apiType[0]) {

                    case "uploadData":
                        // Lowered for every upload reply, whether or not it contains a file path.
                        fileCount--;
                        // 執行上傳檔案的後續步驟，如處理API回傳
                        if (response.length() > 0) {
                            JSONObject obj = response.getJSONObject(0);
                            if (!obj.isNull("file_list")) {
                                JSONArray fileArr = obj.getJSONArray("file_list");
                                if (fileArr.length() > 0) {
                                    JSONObject fObj = fileArr.getJSONObject(0);
                                    if (!fObj.isNull("filefullpath")) {
                                        String oldFilePath = packageJson.getString("file");
                                        String fileFullPath = fObj.getString("filefullpath");
                                        // Keeps the path from "/central" onward, so
                                        // "xyz/central/a.jpg" becomes "/central/a.jpg". This is
                                        // the same prefix form that confirmSubmit treats as
                                        // already uploaded.
                                        fileFullPath = fileFullPath.substring(fileFullPath.indexOf("/central"));
                                        packageJson.put("file", fileFullPath);
                                    }
                                }
                            }
                        }
                        // Once the last pending upload has answered, the package is sent with the
                        // file path set above.
                        if (fileCount == 0) {
                            uploadPackage();
                        }
                        break;
                }
                break;
        }
    }
}
