/*
 * Shows a two-level picker for the rew_pun module: a grid of classes grouped by year, and a
 * one-column list of one class's students, where tapping a student opens RewPunMainActivity with
 * that student's id. Which level appears first depends on the module's auth value from
 * ModuleAuthStore and on whether the account is a class teacher. For one package name, that choice
 * waits until an option request returns year data, which onSuccess passes to handleOptions. The
 * field mode (cls, std or year) is shared state: loaders fill classList or studentList, set mode
 * and call refreshList, and the inner adapter reads both mode and displayList.
 */
package tw.com.gartavan.app.scss12.schapp.models.rew_pun;

import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.api.AbsentApi;
import app.data.AccountRepository;
import app.data.CourseCache;
import app.data.ModuleAuthStore;
import app.data.StudentStore;
import app.model.AccountData;
import app.model.AppPushConfig;
import app.model.BaseClassInfo;
import app.model.StudentInfo;
import app.util.DensityUtil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader;

public class RewPunClassListActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {

    /**
     * Simple class name, taken as the text after the last dot of the full class name, used as the
     * log tag.
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp session;
    private LayoutInflater inflater;
    private AccountData currentUser;
    private ToolbarFragment titleFragment;
    private ClassListAdapter adapter;
    AlleTextView hintText;
    /**
     * Number of grid columns, set by loadClassList from screen width and used both for year
     * padding and for the GridLayoutManager.
     */
    private int columnCount;
    private String mode = "";
    private RecyclerView recyclerView;
    /**
     * Aliases classList, studentList or yearList after refreshList runs, so the adapter always
     * reads whichever list matches the current mode.
     */
    private List<JSONObject> displayList = new ArrayList<>();
    private List<JSONObject> classList = new ArrayList<>();
    private List<JSONObject> studentList = new ArrayList<>();
    private final List<JSONObject> yearList = new ArrayList<>();
    /**
     * Maps a year code to whether any basyear entry for it had schtype "4". It is filled only by
     * handleOptions and stays empty when the list is loaded straight from initData.
     */
    private final HashMap<String, Boolean> yearSchList = new HashMap<>();
    private AppPushConfig modConfig;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        session = SchoolApp.getInstance();
        session.registerActivity(this);
        setContentView(R.layout.models_scoremgt_class_list);

        initData();
    }


    /**
     * The adapter is created before initViews attaches it to the RecyclerView, and the views exist
     * before any loader runs, because both loaders end in refreshList, which needs recyclerView.
     */
    private void initData() {
        currentUser = AccountRepository.getInstance(this).getAccount();
        inflater = LayoutInflater.from(this);
        adapter = new ClassListAdapter(this);

        showTitleFragment("學生獎懲");
        initViews();
        initPlaceholder();
        // 檢查是否仍有本模組功能
        modConfig = ModuleAuthStore.getInstance(this).findByModule("rew_pun");

        // On this package, routing is deferred: loadBasicInfo requests year options and
        // handleOptions decides later. On any other package the same routing runs at once, with no
        // year filter.
        if (getPackageName().equals("tw.com.ischool.ntpc")) {
            loadBasicInfo();
        } else {
            // A missing module config counts the same as an auth value other than "4".
            if (modConfig == null || !modConfig.getAuth().equals("4")) {
                if (AccountRepository.getInstance(this).isClassTeacher()) {  // 單一導師
                    BaseClassInfo baseClassInfo = AccountRepository.getInstance(this).getClassInfo(this);
                    // If the teacher has no class info, nothing is loaded and the list stays
                    // empty.
                    if (baseClassInfo != null)
                        loadStudents(baseClassInfo.getClassId());
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.notice)
                            .setMessage("本功能開放對象：學生獎懲之管理權、班級導師、家長、學生，謝謝")
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).show();
                }
            } else {
                loadClassList();
            }
        }
    }

    /**
     * Rebuilds classList from the cached classes, then calls refreshList. That call is required,
     * because displayList still points at the old list object until refreshList reassigns it.
     */
    private void loadClassList() {
        mode = "cls";
        List<BaseClassInfo> classes = CourseCache.getInstance(this).getAll();
        classList = new ArrayList<>();

        // Inflates one class cell off screen with a sample label so its measured width can set how
        // many cells fit across the screen.
        View testView = LayoutInflater.from(this).inflate(R.layout.models_std_basic_list_item, null, false);
        AlleTextView nameText = testView.findViewById(R.id.nameText);

        //取得手機寬度
        int phoneWidth = session.getScreenWidth();

        nameText.setText(" 一年一班 ");
        // Integer division, so a partial cell is dropped; for example, a 1080-pixel screen and a
        // 250-pixel cell give 4 columns.
        columnCount = phoneWidth / DensityUtil.measureWidth(this, testView);
        JSONObject obj;
        String tmpYear = "";
        for (int i = 0; i < classes.size(); i++) {
            try {
                //加入年級之間空白
                BaseClassInfo info = classes.get(i);
                // The first class always differs from the empty start value, but the list is empty
                // then, so no padding is added.
                if (!info.getYear().equals(tmpYear)) {
                    tmpYear = info.getYear();
                    // Pads with empty objects until the row is full, so each new year starts on
                    // its own row. For example, with 4 columns and 6 classes in one year, 2 blanks
                    // are added before the next year, giving 8 entries.
                    while (classList.size() % columnCount != 0)
                        classList.add(new JSONObject());
                }

                //學制判別(四技隱藏)
                boolean hideSchSystem = !yearSchList.containsKey(info.getYear()) || yearSchList.get(info.getYear()) == null || !yearSchList.get(info.getYear());
                if (hideSchSystem) {
                    obj = new JSONObject();
                    obj.put("year", info.getYear());
                    obj.put("classid", info.getClassId());
                    obj.put("title", info.getClassName());
                    classList.add(obj);
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        refreshList();
    }

    private void initViews() {
        recyclerView = findViewById(R.id.listRecycle);
        recyclerView.setAdapter(adapter);
        findViewById(R.id.linear_score).setVisibility(View.GONE);

        hintText = findViewById(R.id.hintText);
    }

    /**
     * The "year" case changes only the data source and keeps the current layout manager. An
     * unknown mode leaves displayList as it was, but the adapter is still notified.
     */
    private void refreshList() {
        switch (mode) {
            case "cls":
                displayList = classList;
                recyclerView.setLayoutManager(new GridLayoutManager(this, columnCount));
                break;
            case "std":
                displayList = studentList;
                recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
                break;
            case "year":
                displayList = yearList;
                break;
            default:
                break;
        }
        AppLog.debug(tag, "list = " + displayList);
        adapter.notifyDataSetChanged();
    }

    private void initPlaceholder() {
    }

    /**
     * Expects classid to hold at least three characters: the first is used as the grade and the
     * next two as the class number for the StudentStore lookup.
     */
    private void loadStudents(String classid) {
        mode = "std";
        String grade = classid.substring(0, 1);
        String cls = classid.substring(1, 3);
        List<StudentInfo> stds = StudentStore.getInstance(this).listByNames(grade, cls);
        studentList = new ArrayList<>();
        for (int i = 0; i < stds.size(); i++) {
            StudentInfo info = stds.get(i);
            // Keeps only students whose grade plus class number equals classid exactly, so extra
            // matches returned by listByNames are dropped.
            if (classid.equals(info.getGrade().concat(info.getClassNo()))) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("stdid", info.getStdId());
                    // The title is the seat number, a fixed suffix, and the name; the adapter
                    // later puts the class name in front of it.
                    obj.put("title", String.format("%s號 %s", info.getSeatNo(), info.getName()));
                    studentList.add(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        refreshList();
    }

    private void showTitleFragment(String title) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        // Adds the toolbar on the first call and replaces it on later ones, so repeated calls
        // never stack two toolbars in the container.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            titleFragment = ToolbarFragment.newInstance(title, 1);
            transaction.add(R.id.modeltopLayout, titleFragment);
            transaction.commit();
        } else {
            titleFragment = ToolbarFragment.newInstance(title, 1);
            transaction.replace(R.id.modeltopLayout, titleFragment);
            transaction.commit();
        }
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onCancel() {
        // Only with auth "4" can the screen step back from students to classes. In "year" mode
        // this branch does nothing, and any other auth value always closes the screen.
        if (modConfig != null && modConfig.getAuth().equals("4")) {
            if (mode.equals("cls") || mode.isEmpty())
                finish();
            else if (mode.equals("std")) {
                mode = "cls";
                refreshList();
            }
        } else {
            finish();
        }
    }

    @Override
    public void onReset2() {
        onCancel();
    }

    /**
     * Builds yearSchList from the basyear array, where a missing array counts as empty. It then
     * decides whether the user may continue, and routes the same way as initData, except that the
     * class grid is now filtered by year.
     */
    private void handleOptions(JSONObject result) {
        JSONArray basyear;
        boolean hasPermission = true;

        if (result.has("basyear")) {
            basyear = result.optJSONArray("basyear");
        } else {
            basyear = new JSONArray();
        }

        for (int i = 0; i < basyear.length(); i++) {
            JSONObject cur = basyear.optJSONObject(i);
            // Entries with the same year overwrite each other, so the last schtype seen for a year
            // wins.
            yearSchList.put(cur.optString("year"), cur.optString("schtype").equals("4"));
        }

        // Permission is refused only when some year is flagged. The user is refused when their
        // school type is "4", or when they are a class teacher whose grade, the first character of
        // clsno, is flagged. The hint text is shown whenever any year is flagged.
        if (yearSchList.containsValue(true)) {
            if (!currentUser.getSchoolType().equals("4")) {
                if (AccountRepository.getInstance(this).isClassTeacher()) { //單一班級導師
                    String grade = currentUser.getClsno().substring(0, 1);
                    // containsKey is checked first, and every stored value comes from a boolean,
                    // so unboxing here never meets null.
                    if (yearSchList.containsKey(grade) && yearSchList.get(grade)) {
                        hasPermission = false;
                    }
                }
            } else {
                hasPermission = false;
            }
            hintText.setVisibility(View.VISIBLE);
        }

        if (!hasPermission) {
            // This dialog cannot be cancelled, so confirm is the only way out, and it goes through
            // onCancel rather than calling finish directly.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("自111學年度起，本頁查詢功能移至高中職系統查詢，請老師至WEB校務H功能(高中職校務)進行查詢。")
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onCancel();
                        }
                    }).show();

        } else {

            if (modConfig != null && modConfig.getAuth().equals("4")) {
                loadClassList();
            } else {
                if (AccountRepository.getInstance(this).isClassTeacher()) {  // 單一導師
                    BaseClassInfo baseClassInfo = AccountRepository.getInstance(this).getClassInfo(this);
                    if (baseClassInfo != null) {
                        loadStudents(baseClassInfo.getClassId());
                    }
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.notice)
                            .setMessage("本功能開放對象：學生獎懲之管理權、班級導師、家長、學生，謝謝")
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).show();
                }
            }
        }

    }

    /**
     * Only the "getoption" result is acted on; results under any other API name are logged and
     * ignored.
     */
    @Override
    public void onSuccess(JSONArray paras, String apiName, JSONObject result) {
        AppLog.debug(tag, "ApiName = " + apiName + " para = " + paras);
        switch (apiName) {
            case "getoption":
                handleOptions(result);
                break;
        }
    }

    @Override
    public void onFailure(JSONObject error, String apiName) {
        try {
            String errorMessage = error.has("message") ? error.getString("message") : getString(R.string.unkoown_error);
            // Drops everything up to and including the first colon, so "code:text" becomes "text".
            // With no colon, indexOf gives -1 and the whole message is kept.
            errorMessage = errorMessage.substring(errorMessage.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(errorMessage)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Sends basyear "1" together with the account's school year and semester. Any exception while
     * building or sending the request is only printed, leaving the screen with no list.
     */
    protected void loadBasicInfo() {
        try {
            JSONObject p = new JSONObject();
            p.put("basyear", "1");  //查詢年級
            p.put("seyear", currentUser.getSeyear());
            p.put("sesem", currentUser.getSesem());
            AbsentApi api = new AbsentApi(this);
            api.getOption(SchoolApp.getInstance().getTargetUrlBase(), p, SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Routes the first back press to onCancel, so in the student list with auth "4" it returns
        // to the class grid instead of closing the screen. Key repeats fall through to the default
        // handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Renders whichever list displayList points at, with one row type chosen by mode rather than
     * by row position.
     */
    class ClassListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final Context context;
        private final int viewTypeClass = 0;
        private final int viewTypeStudent = 1;
        private final LayoutInflater inflater;

        public ClassListAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return displayList.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Every row shares one view type at a time, so refreshList's notifyDataSetChanged is
            // what switches all rows between class cells and student rows.
            return mode.equals("cls") ? viewTypeClass : viewTypeStudent;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
            JSONObject thisObj = displayList.get(position);
            int viewType = this.getItemViewType(position);
            String title = thisObj.optString("title");
            String year = "1";
            try {
                if (viewType == viewTypeClass) {
                    ClassViewHolder cvh = (ClassViewHolder) vh;
                    // Padding objects have no year and read as "0". Letter codes a, b and c map to
                    // 1, 2 and 3; for example, "b" becomes 2, which is even, so the cell gets the
                    // grey background.
                    year = thisObj.optString("year", "0");
                    switch (year.toLowerCase(Locale.ROOT)) {
                        case "a":
                            year = "1";
                            break;
                        case "b":
                            year = "2";
                            break;
                        case "c":
                            year = "3";
                            break;
                    }
                    final String classid = thisObj.optString("classid");

                    cvh.nameText.setText(title);
                    // Padding cells have no classid, so they are hidden but keep their space,
                    // which holds the grid alignment set by loadClassList.
                    if (StringUtil.isBlank(classid)) {
                        cvh.nameText.setVisibility(View.INVISIBLE);
                    } else {
                        cvh.nameText.setVisibility(View.VISIBLE);
                    }

                    // A year that is neither a digit string nor a, b or c makes parseInt throw,
                    // and the outer catch prints it, leaving the cell without a click listener.
                    if (Integer.parseInt(year) % 2 == 0)
                        cvh.nameText.setBackgroundResource(R.drawable.pub_btn_grey_press4);
                    else
                        cvh.nameText.setBackgroundResource(R.drawable.pub_btn_blue_press11);

                    cvh.itemLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Taps on padding cells are ignored; a real class switches the screen
                            // to its students in place.
                            if (!StringUtil.isBlank(classid)) {
                                loadStudents(classid);
                            }
                        }
                    });
                } else if (viewType == viewTypeStudent) {
                    StudentViewHolder svh = (StudentViewHolder) vh;
                    svh.genderText.setText("");

                    // Reads the id back as an int, so it must be numeric for the photo lookup and
                    // for the extra passed to RewPunMainActivity.
                    final int stdid = thisObj.optInt("stdid");
                    StudentInfo info = StudentStore.getInstance(RewPunClassListActivity.this).findById(stdid);
                    if (info != null) {
                        // The class name is looked up by the same grade-plus-class-number key that
                        // loadStudents used for filtering.
                        String clsName = CourseCache.getInstance(RewPunClassListActivity.this).getClassName(info.getGrade().concat(info.getClassNo()));
                        PersonalPhotoLoader.showStudentPhoto(svh.photo, currentUser.getSchno(), stdid);
                        svh.nameText.setText(String.format("%s %s", clsName, title));
                        // Sex "1" shows the male label in blue; any other value, including empty,
                        // shows the female label in pink.
                        if (info.getSex().equals("1")) {
                            svh.genderText.setText(" 男");
                            svh.genderText.setTextColor(Color.parseColor("#4c7fe0"));
                        } else {
                            svh.genderText.setText(" 女");
                            svh.genderText.setTextColor(Color.parseColor("#ff769b"));
                        }
                    } else {
                        // When the id is not in StudentStore, the row shows a default photo and no
                        // name, but it stays clickable.
                        svh.photo.setImageResource(R.drawable.icon_account_default);
                        svh.nameText.setText("");
                    }

                    svh.itemLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent it = new Intent(RewPunClassListActivity.this, RewPunMainActivity.class);
                            it.putExtra("stdid", stdid);
                            startActivity(it);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            RecyclerView.ViewHolder vh;
            // Class cells and student rows use different layouts and holders, and onBindViewHolder
            // casts to the holder that matches the same view type.
            if (viewType == viewTypeClass) {
                view = inflater.inflate(R.layout.models_std_basic_list_item, parent, false);
                vh = new ClassViewHolder(view);
            } else {
                view = inflater.inflate(R.layout.activity_std_basic_list_search_item, parent, false);
                vh = new StudentViewHolder(view);
            }
            return vh;
        }

        class ClassViewHolder extends RecyclerView.ViewHolder {

            AlleTextView nameText;
            RelativeLayout itemLayout;

            ClassViewHolder(View itemView) {
                super(itemView);
                this.nameText = itemView.findViewById(R.id.nameText);
                this.itemLayout = itemView.findViewById(R.id.textLayout);
            }
        }

        class StudentViewHolder extends RecyclerView.ViewHolder {

            AlleTextView nameText;
            AlleTextView genderText;
            RoundedImageView photo;
            ImageView badge;
            ImageView arrow;
            LinearLayout itemLayout;

            StudentViewHolder(View itemView) {
                super(itemView);
                this.itemLayout = itemView.findViewById(R.id.search_itemLayout1);
                this.nameText = itemView.findViewById(R.id.search_itemText1);
                this.genderText = itemView.findViewById(R.id.search_itemText2);
                this.photo = itemView.findViewById(R.id.search_itemImg1);
                this.badge = itemView.findViewById(R.id.search_itemImg2);
                this.arrow = itemView.findViewById(R.id.img_right);
                // The badge is always hidden and the arrow always shown on student rows.
                this.badge.setVisibility(View.GONE);
                this.arrow.setVisibility(View.VISIBLE);
            }
        }
    }

}
