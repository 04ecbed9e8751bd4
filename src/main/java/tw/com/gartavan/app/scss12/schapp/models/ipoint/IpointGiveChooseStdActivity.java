/*
 * Lets the user pick students class by class and returns the chosen students' ID numbers to the
 * calling screen. onCreate sets the layout and calls setup, which reads the intent extras
 * (preselected IDs and a JSON filter) and builds two sections of class cards, each card showing
 * how many selected students it holds. Tapping a class name opens a dialog listing that class's
 * students as toggleable tags; confirming the dialog merges its choices into the shared
 * selectedStudents list and refreshes the matching card counts. The screen's confirm card sends
 * that list back as a result and finishes.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.flexbox.FlexboxLayout;
import com.zhy.view.flowlayout.TagFlowLayout;
import com.zhy.view.flowlayout.TagAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.data.StudentStore;
import app.data.AccountRepository;
import app.data.CourseCache;

import app.model.StudentInfo;
import app.model.AccountData;
import app.model.BaseClassInfo;

import app.base.NetworkStatusActivity;

import app.core.ActionListener;
import app.core.SchoolApp;
import app.core.AppLog;
import app.core.ToolbarFragment;

import com.zhy.view.flowlayout.FlowLayout;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class IpointGiveChooseStdActivity extends NetworkStatusActivity implements ActionListener {
    /**
     * Simple class name used as the log tag, e.g. "a.b.IpointGiveChooseStdActivity" becomes
     * "IpointGiveChooseStdActivity".
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * Margins shared by every student tag in the picker dialog; built once in setup before any
     * dialog can open.
     */
    private LinearLayout.LayoutParams itemParams;
    private LayoutInflater inflater;
    private SchoolApp schoolApp;
    private AccountData account;
    /**
     * Holds only cards that were built without error, so updateCounts can find them by displayed
     * class name.
     */
    private final List<LinearLayout> classViews = new ArrayList<>();
    /**
     * Running selection across all classes, seeded from the intent and read by the confirm card;
     * contains checks before each add keep it free of duplicates.
     */
    private final List<StudentInfo> selectedStudents = new ArrayList<>();

    /**
     * Filter read by matchesFilter; setup must fill it before any class cards are built.
     */
    private JSONObject params;

    /**
     * Per-dialog state, replaced each time showStudentPicker opens: dialogStudents is the class
     * roster and checkedStudents the subset currently ticked.
     */
    private List<StudentInfo> checkedStudents = new ArrayList<>();
    private List<StudentInfo> dialogStudents = new ArrayList<>();

    private AlleTextView myClassText;
    private AlleTextView allClassText;
    private FlexboxLayout myClassFlexbox;
    private FlexboxLayout allClassFlexbox;
    private CardView confirmCard;

    private List<BaseClassInfo> myClasses = new ArrayList<>();
    private List<BaseClassInfo> allClasses = new ArrayList<>();

    private ProgressDialog progressDialog;

    /**
     * Builds one card per class that passes the filter and counts the selected students belonging
     * to it. A student matches when grade followed by class number equals the class id, e.g. grade
     * "3" and class "05" give "305".
     */
    private void addClassViews(FlexboxLayout flexbox, List<BaseClassInfo> list) {
        for (BaseClassInfo cls : list) {
            if (!matchesFilter(cls)) continue;

            LinearLayout itemView = (LinearLayout) inflater.inflate(R.layout.item_class, null);
            CardView cardview = itemView.findViewById(R.id.cardview);
            AlleTextView nameText = itemView.findViewById(R.id.nameText);
            AlleTextView countText = itemView.findViewById(R.id.tv_count);
            try {
                String clsname = cls.getClassName();
                String clsno = cls.getClassId();
                String grade = cls.getYear();
                // letter grades are mapped to numbers for the color lookup
                switch (grade.toLowerCase(Locale.ROOT)) {
                    case "a": grade = "1"; break;
                    case "b": grade = "2"; break;
                    case "c": grade = "3"; break;
                }
                // The grade, after letter mapping, picks a color by modulo, so grade "c" becomes 3
                // and uses index 3 % the array length. A grade that is not numeric throws here and
                // falls into the catch below.
                String[] colorArr = IpointHelper.sixColors;
                String color = colorArr[Integer.parseInt(grade) % colorArr.length];
                cardview.setCardBackgroundColor(Color.parseColor(color));
                nameText.setText(clsname);
                int count = 0;
                for (StudentInfo std : selectedStudents) {
                    String stdClsno = String.format("%s%s", std.getGrade(), std.getClassNo());
                    if (stdClsno.equals(clsno)) count++;
                }
                if (count > 0) {
                    countText.setVisibility(View.VISIBLE);
                    countText.setText(String.valueOf(count));
                    countText.setTextColor(Color.parseColor(color));
                } else {
                    countText.setVisibility(View.GONE);
                }
                nameText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The count shown on the card is refreshed through updateCounts by class
                        // name rather than through this countText.
                        showStudentPicker(countText, clsno, clsname);
                    }
                });

                flexbox.addView(itemView);
                classViews.add(itemView);
            } catch (Exception e) {
                // A failed card is still added but made invisible, so it keeps its place in the
                // flexbox without being registered in classViews.
                itemView.setVisibility(View.INVISIBLE);
                flexbox.addView(itemView);
                e.printStackTrace();
            }
        }
    }

    /**
     * Must run before the class cards are built, because matchesFilter reads params and the card
     * counts read selectedStudents.
     */
    private void readArguments() {
        Intent intent = getIntent();
        String paramsText = intent.getStringExtra("data");
        // A missing extra is treated as an empty selection.
        String[] arr = intent.hasExtra("stdIdnoArray") ? intent.getStringArrayExtra("stdIdnoArray") : new String[0];
        for (String stdidno : arr) {
            StudentInfo std = StudentStore.getInstance(this).findByCardId(stdidno);
            // IDs that the store cannot resolve, and repeated IDs, are skipped.
            if (std != null && !selectedStudents.contains(std))
                selectedStudents.add(std);
        }
        try {
            // A missing or blank "data" extra gives an empty object, which matchesFilter treats as
            // no filter.
            if (StringUtil.isBlank(paramsText)) {
                params = new JSONObject();
            } else {
                params = new JSONObject(paramsText);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The adapter renders from checkedStudents, so every toggle must be followed by
     * notifyDataChanged for tag styles to update.
     */
    private TagAdapter<StudentInfo> createAdapter(List<StudentInfo> list, CheckBox checkbox) {
        // The select-all box is ticked only when every roster student is checked; with an empty
        // roster 0 equals 0, so it starts ticked.
        checkbox.setChecked(checkedStudents.size() == dialogStudents.size());
        return new TagAdapter<StudentInfo>(list) {
            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);
                StudentInfo std = list.get(position);
                // A tap toggles the student's membership, then the select-all box is re-evaluated.
                if (checkedStudents.contains(std)) {
                    checkedStudents.remove(std);
                } else {
                    checkedStudents.add(std);
                }
                checkbox.setChecked(checkedStudents.size() == dialogStudents.size());
                notifyDataChanged();
            }

            @Override
            public View getView(FlowLayout parent, int position, StudentInfo std) {
                // Each tag reads like "5號 " plus the name; checked students get the green style
                // and a visible tick image, others grey with the image hidden but still taking
                // space.
                View itemView = inflater.inflate(R.layout.item_type1, parent, false);
                LinearLayout layout = itemView.findViewById(R.id.layout);
                ImageView img = itemView.findViewById(R.id.img);
                AlleTextView text = itemView.findViewById(com.youth.banner.R.id.text);
                layout.setLayoutParams(itemParams);
                text.setText(String.format("%s號 %s", std.getSeatNo(), std.getName()));
                if (checkedStudents.contains(std)) {
                    text.setTextColor(Color.parseColor("#ffffff"));
                    layout.setBackgroundResource(R.drawable.pub_btn_green_stroke);
                    img.setVisibility(View.VISIBLE);
                } else {
                    text.setTextColor(Color.parseColor("#a8a8a8"));
                    layout.setBackgroundResource(R.drawable.pub_btn_grey_stroke4);
                    img.setVisibility(View.INVISIBLE);
                }
                return itemView;
            }
        };
    }

    /**
     * Order matters: the arguments are read before the cards are built, and the view references
     * are bound before setupConfirm attaches its listener.
     */
    private void setup() {
        schoolApp = SchoolApp.getInstance();
        account = AccountRepository.getInstance(this).getAccount();
        progressDialog = new ProgressDialog(this);

        inflater = LayoutInflater.from(this);

        itemParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        int margin = getResources().getDimensionPixelSize(R.dimen.margin_half);
        itemParams.setMargins(margin, margin, margin, margin);

        readArguments();

        bindViewRefs();
        setupConfirm();
        setupToolbar();

        // My classes come from two helper name lists, merged without duplicates; names the cache
        // cannot resolve are dropped.
        myClasses = new ArrayList<>();
        for (String clsname : IpointHelper.clsClassidList) {
            BaseClassInfo cls = CourseCache.getInstance(this).findByName(clsname);
            if (cls != null) myClasses.add(cls);
        }
        for (String clsname : IpointHelper.subClassidList) {
            BaseClassInfo cls = CourseCache.getInstance(this).findByName(clsname);
            if (cls != null && !myClasses.contains(cls)) myClasses.add(cls);
        }
        // A class can appear in both sections, and updateCounts then updates both of its cards
        // because it matches by name.
        allClasses = CourseCache.getInstance(this).getAll();

        // The whole "my classes" section is hidden when none resolve.
        if (myClasses.size() == 0) {
            myClassText.setVisibility(View.GONE);
            myClassFlexbox.setVisibility(View.GONE);
        }

        AppLog.debug(className, "myClsList = " + myClasses);
        AppLog.debug(className, "allClsList = " + allClasses);
        addClassViews(myClassFlexbox, myClasses);
        addClassViews(allClassFlexbox, allClasses);
    }

    /**
     * A non-empty "grades" list takes precedence over "activity_classid"; with neither set, every
     * class passes. For example, grades "1,3" admit year "3" and reject year "2".
     */
    private boolean matchesFilter(BaseClassInfo cls) {
        String gradesStr = params.optString("grades");
        String actclass = params.optString("activity_classid");
        List<String> arr = new ArrayList<>();
        if (!StringUtil.isBlank(gradesStr)) Collections.addAll(arr, gradesStr.split(","));
        String gradeNew = cls.getYear();
        String clsno = cls.getClassId();
        if (arr.size() == 0 && StringUtil.isBlank(actclass)) return true;
        if (arr.size() > 0) return arr.contains(gradeNew);
        else if (!StringUtil.isBlank(actclass)) return actclass.equals(clsno);
        else return false;
    }

    private void showStudentPicker(AlleTextView countText, String clsno, String clsname) {
        View content = LayoutInflater.from(this).inflate(R.layout.dialog_ipoint_choose_std, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(content);
        AlertDialog dialog = builder.create();

        AlleTextView titleText = content.findViewById(R.id.tv_classname);
        CheckBox checkbox = content.findViewById(R.id.checkBox_all);
        TagFlowLayout tagFlowLayout = content.findViewById(R.id.tagflow);
        CardView cancelCard = content.findViewById(R.id.cardview_cancel);
        CardView confirmCard = content.findViewById(R.id.cardview_confirm);

        checkedStudents = new ArrayList<>();
        // With a blank class id, the roster stays empty and no dialog is shown.
        if (StringUtil.isBlank(clsno)) {
            dialogStudents = new ArrayList<>();
        } else {
            // The class id is split after its first character, e.g. "305" gives grade "3" and
            // class "05".
            dialogStudents = StudentStore.getInstance(this).listByNames(clsno.substring(0, 1), clsno.substring(1));
            // Students already in the overall selection start out checked.
            for (StudentInfo std : selectedStudents) if (dialogStudents.contains(std)) checkedStudents.add(std);
            tagFlowLayout.setAdapter(createAdapter(dialogStudents, checkbox));

            checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // isChecked already reflects the click, so a tick adds the whole roster and an
                    // untick clears it.
                    if (checkbox.isChecked()) {
                        for (StudentInfo std : dialogStudents)
                            if (!checkedStudents.contains(std)) checkedStudents.add(std);
                    } else {
                        for (StudentInfo std : dialogStudents)
                            checkedStudents.remove(std);
                    }
                    tagFlowLayout.getAdapter().notifyDataChanged();
                }
            });

            cancelCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            confirmCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    // students of this class that were unchecked are no longer selected
                    for (StudentInfo std : dialogStudents) {
                        if (!checkedStudents.contains(std))
                            selectedStudents.remove(std);
                    }
                    // Newly checked students are appended, so selection order follows confirmation
                    // order.
                    for (StudentInfo std : checkedStudents) {
                        if (!selectedStudents.contains(std))
                            selectedStudents.add(std);
                    }
                    // The count passed is the number of checked students in this class, which
                    // becomes the badge value on every card with this name.
                    updateCounts(clsname, checkedStudents.size());
                }
            });

            dialog.show();
        }
    }

    /**
     * Finds cards by their displayed name text; a count of zero hides the badge.
     */
    private void updateCounts(String clsname, int count) {
        for (LinearLayout item : classViews) {
            TextView nameText = item.findViewById(R.id.nameText);
            AlleTextView countText = item.findViewById(R.id.tv_count);
            if (nameText.getText().toString().equals(clsname)) {
                if (count > 0) {
                    countText.setText(String.valueOf(count));
                    countText.setVisibility(View.VISIBLE);
                } else {
                    countText.setVisibility(View.GONE);
                }
            }
        }
    }

    private void bindViewRefs() {
        myClassText = findViewById(R.id.tv_my_cls);
        myClassFlexbox = findViewById(R.id.flexbox1);
        allClassText = findViewById(R.id.tv_all_cls);
        allClassFlexbox = findViewById(R.id.flexbox2);
        confirmCard = findViewById(R.id.cardview_confirm);
    }

    /**
     * Returns the selected students' ID numbers, in selection order, under the same "stdIdnoArray"
     * key that readArguments reads, then finishes through onCancel.
     */
    private void setupConfirm() {
        confirmCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String[] arr = new String[selectedStudents.size()];
                for (int i = 0; i < selectedStudents.size(); i++) {
                    arr[i] = selectedStudents.get(i).getIdno();
                }
                Intent data = new Intent();
                data.putExtra("stdIdnoArray", arr);
                setResult(Activity.RESULT_OK, data);
                onCancel();
            }
        });
    }

    private void setupToolbar() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The toolbar fragment is added when the container is empty and replaced otherwise, so at
        // most one sits in the container.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance("IPoint", 4));
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("IPoint", 4));
            ft.commit();
        }
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onReset2() {
    }

    @Override
    public void onConfirm() {
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_ipoint_give_choose_std);
        SchoolApp.getInstance().registerActivity(this);
        setup();
    }
}
