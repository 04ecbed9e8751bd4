/*
 * Shows one student's card. The header is filled right away from intent extras and the local
 * student store. Four service reads then start together, and each reply fills its own section. A
 * shared counter is set to four before the calls and lowered by every reply, success or failure;
 * the progress dialog closes when it reaches zero. Replies are told apart by api name, so their
 * order does not matter. Only a failure of the basic record is shown to the user; the other three
 * sections are just left empty when their read fails.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import app.api.StdBasicApi;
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
import app.model.StudentInfo;
import app.util.DateTools;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader;

/**
 * The card of one student ("idno"): photo, class and seat (from "classname", "no" and "name" when
 * the caller has them, else from the student store), the basic record, the parents, the family
 * members and the siblings, each read from the student-basics service.
 */
public class StdInfoActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
    /**
     * Key and label pairs in display order. addr and address share one label, so a record with
     * both shows two address rows, and a record with one shows a single row, because blank values
     * are skipped.
     */
    private static final String[][] BASIC_FIELDS = {
            {"stdno", "學號"}, {"sex", "性別"}, {"birthday", "生日"}, {"tel", "電話"}, {"gsm", "手機"},
            {"email", "電子郵件"}, {"zip", "郵遞區號"}, {"addr", "地址"}, {"address", "地址"}, {"entry_year", "入學年"}};
    /**
     * The rows shown under each person's name, in this order, for parents, members and siblings
     * alike.
     */
    private static final String[][] PERSON_FIELDS = {
            {"call", "稱謂"}, {"relation", "關係"}, {"classname", "班級"}, {"gsm", "手機"}, {"tel", "電話"},
            {"htel", "住家電話"}, {"otel", "公司電話"}, {"mail", "電子郵件"}};

    private final String tag = getClass().getSimpleName();
    private SchoolApp session;
    private AccountData accountData;
    private ProgressDialog progressDialog;
    private LinearLayout basicLayout, parentLayout, memberLayout, broLayout;
    private String idno;
    /**
     * The number of the four reads that have not answered yet.
     */
    private int pending = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.activity_std_info);
        session = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        idno = getIntent().getStringExtra("idno");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance("學生資料", 4));
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("學生資料", 4));
        }
        ft.commitAllowingStateLoss();

        basicLayout = findViewById(R.id.basicLayout);
        parentLayout = findViewById(R.id.parentLayout);
        memberLayout = findViewById(R.id.memberLayout);
        broLayout = findViewById(R.id.broLayout);
        showHeader();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        loadInfo();
    }

    private void showHeader() {
        ImageView picView = findViewById(R.id.picView);
        AlleTextView nameText = findViewById(R.id.nameText);
        AlleTextView clsText = findViewById(R.id.clsText);
        String name = getIntent().getStringExtra("name");
        String className = getIntent().getStringExtra("classname");
        String seatNo = getIntent().getStringExtra("no");
        // The store lookup runs only when an idno was passed; without a match, the extras alone
        // fill the header and no photo is loaded.
        StudentInfo student = idno == null ? null : StudentStore.getInstance(this).findByCardId(idno);
        if (student != null) {
            // Extras take priority; the store fills only values that are blank.
            if (StringUtil.isBlank(name)) name = student.getName();
            // The class name is looked up by grade concatenated with class number, so grade "3"
            // and class "05" give the key "305".
            if (StringUtil.isBlank(className)) className = CourseCache.getInstance(this).getClassName(student.getGrade().concat(student.getClassNo()));
            if (StringUtil.isBlank(seatNo)) seatNo = student.getSeatNo();
            PersonalPhotoLoader.showStudentPhoto(picView, accountData.getSchno(), student.getStdId());
        }
        nameText.setText(name == null ? "" : name);
        // The seat number gets the suffix 號. When the class name or the seat is missing, trim
        // removes the leftover space.
        clsText.setText(String.format("%s %s", className == null ? "" : className,
                StringUtil.isBlank(seatNo) ? "" : seatNo.concat("號")).trim());
    }

    protected void loadInfo() {
        progressDialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("idno", idno);
            para.put("schno", accountData.getSchno());
            // The counter is set before any call starts, so an early reply cannot bring it to zero
            // while other reads are still unstarted.
            pending = 4;
            new StdBasicApi(this).fetchStdbasicInfo(session.getTargetUrlBase(), para, session.getAccessToken());
            // Each later read gets its own copy of the parameters, rebuilt from the JSON text, so
            // no two requests share one object.
            new StdBasicApi(this).fetchStdParentInfo(session.getTargetUrlBase(), new JSONObject(para.toString()), session.getAccessToken());
            new StdBasicApi(this).fetchStdMemInfo(session.getTargetUrlBase(), new JSONObject(para.toString()), session.getAccessToken());
            new StdBasicApi(this).fetchStdBroInfo(session.getTargetUrlBase(), new JSONObject(para.toString()), session.getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void oneDone() {
        pending--;
        // The dialog closes after the fourth reply. The <= test also covers a count that drops
        // below zero.
        if (pending <= 0) progressDialog.dismiss();
    }

    private void addRow(LinearLayout layout, String label, String value) {
        // Blank values are never shown, so each section lists only the fields that have data.
        if (StringUtil.isBlank(value)) return;
        AlleTextView row = new AlleTextView(this);
        row.setPadding(16, 8, 16, 8);
        // An empty label shows the value alone; this is used for person names and for the no-data
        // line.
        row.setText(label.isEmpty() ? value : String.format("%s：%s", label, value));
        layout.addView(row);
    }

    private void showBasic(JSONArray data) {
        basicLayout.removeAllViews();
        // Only the first object is used. An empty or non-object reply shows the no-data line
        // instead.
        JSONObject basic = data.optJSONObject(0);
        if (basic == null) {
            addRow(basicLayout, "", "查無資料");
            return;
        }
        for (String[] field : BASIC_FIELDS) {
            String value = basic.optString(field[0]);
            // "1" is shown as 男 and any other non-empty value as 女; an empty value stays empty and
            // is skipped.
            if (field[0].equals("sex") && !value.isEmpty()) value = value.equals("1") ? "男" : "女";
            // Birthdays of seven or more characters go through DateTools.formatWithPattern with
            // pattern "7"; shorter values are shown as given.
            if (field[0].equals("birthday") && value.length() >= 7) value = DateTools.formatWithPattern(value, false, "7");
            addRow(basicLayout, field[1], value);
        }
    }

    private void showPeople(LinearLayout layout, JSONArray data) {
        layout.removeAllViews();
        // An empty array shows the no-data line rather than an empty section.
        if (data.length() == 0) {
            addRow(layout, "", "查無資料");
            return;
        }
        for (int i = 0; i < data.length(); i++) {
            JSONObject person = data.optJSONObject(i);
            if (person == null) continue;
            // stdname is used only when the name key is absent.
            addRow(layout, "", person.optString("name", person.optString("stdname")));
            for (String[] field : PERSON_FIELDS) {
                addRow(layout, field[1], person.optString(field[0]));
            }
        }
    }

    @Override
    public void onSuccess(JSONArray data, String apiName, JSONObject extra) {
        AppLog.log(tag, "ApiName = " + apiName + " para = " + data);
        // A reply with an unrecognised api name fills nothing but still counts toward closing the
        // dialog.
        switch (apiName) {
            case "getStdbasicInfo":
                showBasic(data);
                break;
            case "getStdParentInfo":
                showPeople(parentLayout, data);
                break;
            case "getStdMemInfo":
                showPeople(memberLayout, data);
                break;
            case "getStdBroInfo":
                showPeople(broLayout, data);
                break;
        }
        oneDone();
    }

    @Override
    public void onFailure(JSONObject error, String apiName) {
        // The counter is lowered first, so the dialog still closes when the error dialog below is
        // shown.
        oneDone();
        AppLog.log(tag, "ApiName = " + apiName + " error = " + error);
        // Only the basic record's failure is shown to the user; the other three are just logged.
        if (apiName.equals("getStdbasicInfo")) {
            String msg = error.has("message") ? error.optString("message") : getString(R.string.unkoown_error);
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(msg.substring(msg.indexOf(":") + 1))
                    .setPositiveButton(R.string.confirm, null).show();
        }
    }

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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
