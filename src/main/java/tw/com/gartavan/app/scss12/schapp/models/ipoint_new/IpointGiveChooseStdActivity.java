/*
 * Lets the user pick students class by class and hands their idno values back to the calling
 * activity. Setup reads the already-chosen students and an optional grade or class filter from the
 * intent. It then fills two card grids that use the same filter: one for classes CourseCache
 * resolves from IpointHelper's id lists, and one for every cached class. Tapping a card name opens
 * a dialog whose working selection (stdStList) is merged into checkedStdList only on that dialog's
 * confirm, and then the badge of every card with that class name is refreshed. The page's confirm
 * button packs checkedStdList into the result under "stdIdnoArray" and finishes.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.flexbox.FlexboxLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.base.NetworkStatusActivity;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.CourseCache;
import app.data.StudentStore;
import com.zhy.view.flowlayout.FlowLayout;
import app.model.AccountData;
import app.model.BaseClassInfo;
import app.model.StudentInfo;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Of the ActionListener callbacks only onCancel does anything, and it finishes the activity.
 */
public class IpointGiveChooseStdActivity extends NetworkStatusActivity implements ActionListener {

    /**
     * Log tag made of the class name after its last dot, e.g. "IpointGiveChooseStdActivity" for
     * this class.
     */
    private final String simpleClassName = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    private SchoolApp schoolApp;
    private ProgressDialog pd;

    private AccountData accountData;
    private LayoutInflater inflater;
    /**
     * Shared wrap-content params with margin_half on every side, applied to each student tag in
     * the dialog adapter.
     */
    private LinearLayout.LayoutParams param;

    // views
    private AlleTextView tv_my_cls, tv_all_cls;
    private FlexboxLayout flexbox1, flexbox2;
    private CardView cardview_confirm;

    private JSONObject filterJson;
    /**
     * Students chosen across all dialogs; seeded from the intent, changed only by a dialog's
     * confirm and turned into the result array. A contains check before each add keeps duplicates
     * out.
     */
    private final List<StudentInfo> checkedStdList = new ArrayList<>();
    /**
     * Students of the class whose dialog was opened most recently; replaced on each open and read
     * by the select-all, confirm and adapter callbacks.
     */
    private List<StudentInfo> stdList = new ArrayList<>();
    private List<BaseClassInfo> myClsList, allClsList;
    /**
     * Cards that were built without error; setClassCount searches them by class name. Cards hidden
     * after an exception are not added here.
     */
    private final List<LinearLayout> allCards = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before setupPage, because bindViews looks its views up in it.
        setContentView(R.layout.activity_ipoint_give_choose_std);

        SchoolApp.getInstance().registerActivity(this);

        setupPage();
    }

    private void setupPage() {
        this.schoolApp = SchoolApp.getInstance();
        this.accountData = AccountRepository.getInstance(this).getAccount();
        this.pd = new ProgressDialog(this);

        this.inflater = LayoutInflater.from(this);
        this.param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int margin = getResources().getDimensionPixelSize(R.dimen.margin_half);
        param.setMargins(margin, margin, margin, margin);

        // Must run before addClassCards, since isValidCls reads filterJson and the card badges
        // count checkedStdList.
        readIntentData();

        // Views are bound before the listeners and before the visibility changes on tv_my_cls and
        // flexbox1 below.
        bindViews();
        setConfirmListener();
        setupTitleFragment();

        // 只找有在資料庫中的class
        myClsList = new ArrayList<>();
        // Keeps only names CourseCache can resolve. A class found through both classIds and
        // subClassIds is added once, through the contains (equals) check.
        for (String s : IpointHelper.classIds) {
            BaseClassInfo cls = CourseCache.getInstance(this).findByName(s);

            if (cls != null) {
                myClsList.add(cls);
            }
        }
        for (String s : IpointHelper.subClassIds) {
            BaseClassInfo cls = CourseCache.getInstance(this).findByName(s);

            if (cls != null) {
                if (!myClsList.contains(cls))
                    myClsList.add(cls);
            }
        }
        // This list can overlap myClsList, so one class can get a card in each grid.
        allClsList = CourseCache.getInstance(this).getAll();

        // With no resolvable classes of the user's own, the whole "my classes" heading and grid
        // are hidden.
        if (myClsList.size() == 0) {
            tv_my_cls.setVisibility(View.GONE);
            flexbox1.setVisibility(View.GONE);
        }

        AppLog.debug(simpleClassName, "myClsList = " + myClsList);
        AppLog.debug(simpleClassName, "allClsList = " + allClsList);

        addClassCards(flexbox1, myClsList);
        addClassCards(flexbox2, allClsList);
    }

    /**
     * Adds a card for each class that passes the intent filter, coloured by year and badged with
     * how many chosen students belong to it.
     */
    private void addClassCards(FlexboxLayout flexbox, List<BaseClassInfo> cardList) {
        for (BaseClassInfo cls : cardList) {
            if (!isValidCls(cls)) continue;

            final LinearLayout v = (LinearLayout) inflater.inflate(R.layout.item_class, null);
            CardView cardview = v.findViewById(R.id.cardview);
            final AlleTextView nameText = v.findViewById(R.id.nameText);
            final AlleTextView tv_count = v.findViewById(R.id.tv_count);

            try {
                final String className = cls.getClassName();
                final String classId = cls.getClassId();
                final String year = cls.getYear();

                // Years a, b and c map to 1, 2 and 3, and any other year must parse as an integer.
                // E.g. year "B" becomes "2" and picks colors[2 % colors.length]; a year like "x"
                // makes parseInt throw and ends in the catch.
                String level = year.toLowerCase(Locale.ROOT);
                level = level.equals("a") ? "1" : level;
                level = level.equals("b") ? "2" : level;
                level = level.equals("c") ? "3" : level;

                String[] colors = IpointHelper.classColors;
                String color = colors[Integer.parseInt(level) % colors.length];

                cardview.setCardBackgroundColor(Color.parseColor(color));
                nameText.setText(className);

                // Counts chosen students whose grade followed by class number equals the class id,
                // e.g. grade "3" with classNo "01" matches classId "301".
                int cardNum = 0;
                for (StudentInfo s : checkedStdList) {
                    if (String.format("%s%s", s.getGrade(), s.getClassNo()).equals(classId)) {
                        cardNum++;
                    }
                }

                // 判斷數字是否要顯示
                if (cardNum > 0) {
                    tv_count.setVisibility(View.VISIBLE);
                    tv_count.setText(String.valueOf(cardNum));
                    tv_count.setTextColor(Color.parseColor(color));
                } else {
                    tv_count.setVisibility(View.GONE);
                }

                // Only the name text opens the dialog. After a confirm, badges are refreshed
                // through setClassCount by class name.
                nameText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showStudentDialog(tv_count, classId, className);
                    }
                });

                flexbox.addView(v);
                allCards.add(v);

            } catch (Exception e) {
                // A card that failed to build is still added, but invisible, so it keeps its slot
                // in the grid. It stays out of allCards, so count updates skip it.
                v.setVisibility(View.INVISIBLE);
                flexbox.addView(v);

                e.printStackTrace();
            }
        }
    }

    /**
     * Each entry of stdIdnoArray is resolved with StudentStore.findByCardId. Entries that are not
     * found are skipped and repeats are added once. Without the extra, the loop runs over an empty
     * array.
     */
    private void readIntentData() {
        Intent intent = getIntent();

        String json = intent.getStringExtra("data");

        String[] idArray = new String[0];
        if (intent.hasExtra("stdIdnoArray")) {
            idArray = intent.getStringArrayExtra("stdIdnoArray");
        }

        // 盡量只讀取不在清單的資料
        for (String cardid : idArray) {
            StudentInfo s = StudentStore.getInstance(this).findByCardId(cardid);
            if (s != null && !checkedStdList.contains(s)) {
                checkedStdList.add(s);
            }
        }

        try {
            // A missing or blank "data" extra gives an empty filter, which lets every class
            // through isValidCls.
            if (StringUtil.isBlank(json)) {
                this.filterJson = new JSONObject();
            } else {
                this.filterJson = new JSONObject(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The comma-separated "grades" list wins: if it has any entry, the class year must equal one
     * of them exactly and "classid" is ignored. Only a blank grades value lets "classid" apply, as
     * an exact match on the class id. E.g. grades "1,2" admits year "2" but not "3"; blank grades
     * with classid "301" admits only class 301.
     */
    private boolean isValidCls(BaseClassInfo cls) {
        String grades = filterJson.optString("grades");
        String filterClassid = filterJson.optString("classid");

        List<String> gradeList = new ArrayList<>();

        if (!StringUtil.isBlank(grades)) {
            Collections.addAll(gradeList, grades.split(","));
        }

        String year = cls.getYear();
        String classId = cls.getClassId();

        if (gradeList.size() == 0 && StringUtil.isBlank(filterClassid)) {
            return true;
        }

        if (gradeList.size() > 0) {
            return gradeList.contains(year);
        } else if (!StringUtil.isBlank(filterClassid)) {
            return filterClassid.equals(classId);
        }

        return false;
    }

    /**
     * Builds a dialog of the class's students as toggleable tags. stdStList is reset and seeded
     * with the already-chosen students of this class, so edits stay local until the dialog's
     * confirm.
     */
    private void showStudentDialog(AlleTextView tv_count, String classId, String className) {
        final View dailogview = LayoutInflater.from(IpointGiveChooseStdActivity.this).inflate(R.layout.dialog_ipoint_choose_std, null);
        final AlertDialog.Builder dialog = new AlertDialog.Builder(IpointGiveChooseStdActivity.this);
        dialog.setCancelable(true);
        dialog.setView(dailogview);

        final AlertDialog ad = dialog.create();

        TextView tv_classname = dailogview.findViewById(R.id.tv_classname);
        CheckBox checkBox_all = dailogview.findViewById(R.id.checkBox_all);
        TagFlowLayout tagflow = dailogview.findViewById(R.id.tagflow);
        CardView cancel = dailogview.findViewById(R.id.cardview_cancel);
        CardView confirm = dailogview.findViewById(R.id.cardview_confirm);

        tv_classname.setText(className);

        stdStList = new ArrayList<>();

        if (!StringUtil.isBlank(classId)) {
            // The class id splits into its first character as the year and the rest as the class
            // number, e.g. "301" into "3" and "01", which listByNames uses to fetch the students.
            String year = classId.substring(0, 1);
            String classIdno = classId.substring(1);

            stdList = StudentStore.getInstance(this).listByNames(year, classIdno);

            for (StudentInfo s : checkedStdList) {
                if (stdList.contains(s)) {
                    stdStList.add(s);
                }
            }

            tagflow.setAdapter(createStudentAdapter(stdList, checkBox_all));

            // checked all logic
            checkBox_all.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Ticking adds every missing student of the class and unticking removes all of
                    // them. Either way the adapter redraws, so tag colours follow stdStList.
                    if (checkBox_all.isChecked()) {
                        for (StudentInfo s : stdList) {
                            if (!stdStList.contains(s))
                                stdStList.add(s);
                        }
                    } else {
                        for (StudentInfo s : stdList) {
                            stdStList.remove(s);
                        }
                    }
                    tagflow.getAdapter().notifyDataChanged();
                }
            });

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ad.dismiss();
                }
            });

            // Confirm drops the students of this class who were unticked, then adds the dialog
            // selection to checkedStdList and skips students already in it. Cancel, or dismissing
            // the dialog, leaves checkedStdList unchanged.
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ad.dismiss();

                    // students of this class that were unticked are no longer chosen
                    for (StudentInfo s : stdList) {
                        if (!stdStList.contains(s)) {
                            checkedStdList.remove(s);
                        }
                    }
                    // confirm selected
                    for (StudentInfo s : stdStList) { // 新加入的
                        if (!checkedStdList.contains(s)) {
                            checkedStdList.add(s);
                        }
                    }

                    // update ui
                    setClassCount(className, stdStList.size());
                }
            });

            ad.show();


        } else {
            // For a blank class id no dialog is shown; stdList is only emptied.
            stdList = new ArrayList<>();
        }

    }

    /**
     * Updates every built card whose shown name equals className, so a class shown in both grids
     * gets both badges updated, and a count of zero hides the badge. The badge text colour is not
     * touched, so it keeps whatever was set when the card was built.
     */
    private void setClassCount(String className, int count) {
        for (LinearLayout v : allCards) {
            TextView nameText = v.findViewById(R.id.nameText);
            AlleTextView tv_count = v.findViewById(R.id.tv_count);
            String nameText_Str = nameText.getText().toString();

            if (nameText_Str.equals(className)) { // update
                if (count > 0) {
                    tv_count.setText(String.valueOf(count));
                    tv_count.setVisibility(View.VISIBLE);
                } else {
                    tv_count.setVisibility(View.GONE);
                }
            }
        }

    }

    /**
     * Working selection of the open dialog. It is reset by each showStudentDialog and merged into
     * checkedStdList only by that dialog's confirm.
     */
    private List<StudentInfo> stdStList = new ArrayList<>();

    // "確定"的時候才會進行加入
    private TagAdapter<StudentInfo> createStudentAdapter(List<StudentInfo> stdlist, CheckBox checkBox_all) {
        // The select-all box starts ticked when every student of the class is already chosen. Only
        // sizes are compared, so an empty class (0 of 0) also starts ticked.
        if (stdStList.size() == stdList.size())
            checkBox_all.setChecked(true);
        else
            checkBox_all.setChecked(false);

        return new TagAdapter<StudentInfo>(stdlist) {
            @Override
            public void onSelected(int pos, View view) {
                super.onSelected(pos, view);

                // A tap toggles the student in stdStList instead of relying on the layout's own
                // selection state. The refresh below then redraws every tag from stdStList and
                // syncs the select-all box.
                StudentInfo s = stdlist.get(pos);

                if (stdStList.contains(s)) {
                    stdStList.remove(s);
                } else {
                    stdStList.add(s);
                }

                if (stdStList.size() == stdList.size())
                    checkBox_all.setChecked(true);
                else
                    checkBox_all.setChecked(false);

                // 刷新所有
                notifyDataChanged();
            }

            @Override
            public View getView(FlowLayout parent, int i, StudentInfo s) {
                View v1 = inflater.inflate(R.layout.item_type1, parent, false);

                LinearLayout layout = v1.findViewById(R.id.layout);
                ImageView img = v1.findViewById(R.id.img);
                AlleTextView text = v1.findViewById(com.youth.banner.R.id.text);

                // Each tag gets the shared margins and shows seat number and name. It is drawn
                // green with white text when the student is in stdStList, and grey otherwise.
                layout.setLayoutParams(param);
                text.setText(String.format("%s號 %s", s.getSeatNo(), s.getName()));

                {
                    img.setVisibility(View.GONE);
                }

                if (stdStList.contains(s)) {
                    text.setTextColor(Color.parseColor("#ffffff"));
                    layout.setBackgroundResource(R.drawable.pub_btn_green_stroke);
                } else {
                    text.setTextColor(Color.parseColor("#a8a8a8"));
                    layout.setBackgroundResource(R.drawable.pub_btn_grey_stroke4);
                }
                return v1;
            }
        };
    }

    private void bindViews() {
        tv_my_cls = findViewById(R.id.tv_my_cls);
        flexbox1 = findViewById(R.id.flexbox1);
        tv_all_cls = findViewById(R.id.tv_all_cls);
        flexbox2 = findViewById(R.id.flexbox2);

        cardview_confirm = findViewById(R.id.cardview_confirm);
    }

    private void setConfirmListener() {
        cardview_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result holds each chosen student's idno in checkedStdList order: intent
                // order first, then dialog additions. An empty selection still returns RESULT_OK
                // with an empty array.
                String[] stdArr = new String[checkedStdList.size()];
                for (int i = 0; i < checkedStdList.size(); i++) {
                    StudentInfo s = checkedStdList.get(i);
                    stdArr[i] = s.getIdno();
                }

                Intent intent = new Intent();
                intent.putExtra("stdIdnoArray", stdArr);
                setResult(RESULT_OK, intent);

                // Called after setResult, so the caller receives the array when the activity
                // finishes.
                onCancel();
            }
        });
    }

    private void setupTitleFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction t = fm.beginTransaction();

        // Adds the toolbar fragment on first setup and replaces an existing one otherwise.
        // commitAllowingStateLoss lets the commit go through even if the activity state was
        // already saved.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            t.add(R.id.modeltopLayout, ToolbarFragment.newInstance("選擇學生", 4));
            t.commitAllowingStateLoss();
        } else {
            t.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("選擇學生", 4));

            t.commitAllowingStateLoss();
        }
    }


    /**
     * Method from ActionListener
     */
    @Override
    public void onConfirm() {

    }


    /**
     * Method from ActionListener
     */
    @Override
    public void onReset2() {

    }


    /**
     * Method from ActionListener
     */
    @Override
    public void onCancel() {
        // Reached from this page's confirm button, after the result has been set.
        finish();
    }


}
