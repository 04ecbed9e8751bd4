/*
 * Shows one student's school health records for a single category, chosen by the "tabname" intent
 * extra, as a list of rows built at runtime. onCreate runs initData, which resolves the student
 * id, binds the header views and student card, installs a titled toolbar fragment and sends one
 * StdHealthApi request. The reply arrives in onSuccess, which dispatches on the api name to one
 * add*Items builder, and each builder appends item and gap views to healthDataLayout through
 * addItemView and addGapView. On sight and height/weight rows, a tap stores the student's own
 * values in fields and requests distribution data; that reply opens a scatter-chart dialog
 * comparing the student with the class or the whole data set. Fields filled during setup (years,
 * sexId, classKey, gradeName) are read later by the request and chart code, so the order of steps
 * in initData matters.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth_old;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.callback.ApiCallback;
import app.api.StdHealthApi;
import app.data.AccountRepository;
import app.data.StudentStore;

import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.data.ScatterDataSet;
import com.github.mikephil.charting.interfaces.datasets.IScatterDataSet;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader;

import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;

import app.model.AccountData;
import app.model.StudentInfo;

import app.base.NetworkStatusActivity;

import app.util.DateTools;

/**
 * 健康資訊
 */
public class HealthRecordActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {

    /**
     * Application singleton; every StdHealthApi call takes its target URL base and access token
     * from here.
     */
    private SchoolApp session;
    private AccountData accountData;
    /**
     * Created in initData and dismissed in onFailure.
     */
    private ProgressDialog progressDialog;
    /**
     * The current chart dialog and its chart. showYearChartDialog replaces both each time chart
     * data arrives, and drawScatterChart draws into and shows whichever pair is current.
     */
    private AlertDialog alertDialog;
    private ScatterChart scatterChart;
    /**
     * Shared inflater for addItemView and addGapView, created in initData before any reply can
     * arrive.
     */
    private LayoutInflater inflater;

    private ImageView imgPhoto;
    private AlleTextView tvName, tvSex, tvClass;
    private LinearLayout healthDataLayout;
    /**
     * classKey is the grade followed by the class number, matched against each record's "classid"
     * to pick the class subset. The sight and weight/height strings hold the tapped row's values
     * (blank becomes "0") and supply the red own-value point in drawScatterChart.
     */
    private String classKey, leftSight, rightSight, weightValue, heightValue;

    /**
     * gradeName is the raw grade text, sent as "year" in requestYearData. tabName is the intent's
     * "tabname", which selects the toolbar title, the first request and the builder.
     */
    private String gradeName, studentId, tabName;
    /**
     * Both are set in bindStudentInfo. years is sent only with the "sshis_wh" request, and sexId
     * drives the sex label and the "sexid" field.
     */
    private String years, sexId;

    /**
     * Log tag is the simple class name, the text after the last '.' of the fully qualified name,
     * here "HealthRecordActivity".
     */
    private final String TAG = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity with the application singleton before any view work.
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.old_activity_health_record);
        // Must follow setContentView, because bindViews looks up views by id in this layout.
        initData();
    }

    @Override
    public void onSuccess(JSONArray para, String api, JSONObject extra) {
        // Logs the full payload for each reply, including the record contents.
        AppLog.log(TAG, "ApiName = " + api + " para = " + para + " extra = " + extra);
        switch (api) {
            case "sshis_checks1":
                //身體概況
                addPhysicalItems(para);
                break;
            case "sshis_checks2":
                //健康管理
                addCheckItems(para);
                break;
            case "sshis_bloodcheck":
                //血液
                addBloodItems(para);
                break;
            case "sshis_sight":
                //視力
                addSightItems(para);
                break;
            case "sshis_xray":
                //X光
                addXrayItems(para);
                break;
            // Chart replies reuse classKey from bindStudentInfo, so the dialog can start on the
            // student's own class.
            case "getYearDatasight":
                //視力分布資料
                showYearChartDialog(para, "sight", classKey);
                break;
            case "sshis_wh":
                //身高體重
                addHeightItems(para);
                break;
            case "getYearDatawh":
                //身高體重分布資料
                showYearChartDialog(para, "wh", classKey);
                break;
            case "sshis_lab":
                //尿液
                addUrineItems(para);
                break;
        }
    }

    @Override
    public void onFailure(JSONObject error, String api) {
        try {
            progressDialog.dismiss();
            String errMsg;
            if (error.has("message")) {
                errMsg = error.getString("message");
            } else {
                errMsg = getString(R.string.unkoown_error);
            }
            // Only the text after the first ':' is kept: "E12:timeout" becomes "timeout". Without
            // a colon, indexOf returns -1 and substring(0) keeps the whole message.
            int startIndex = errMsg.indexOf(":");
            errMsg = errMsg.substring(startIndex + 1);
            showAlert(getString(R.string.error), errMsg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters. loadStudentId runs first because it sets tabName and studentId, which
     * setupTopFragment, bindStudentInfo and requestTabData read. bindViews must come before
     * bindStudentInfo, which fills those views. bindStudentInfo must come before requestTabData,
     * because it computes years and sexId for the height/weight request.
     */
    private void initData() {
        session = SchoolApp.getInstance();
        // accountData must be loaded before loadStudentId, which reads the role and the parent's
        // student id from it.
        accountData = AccountRepository.getInstance(this).getAccount();
        progressDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);

        loadStudentId();
        bindViews();
        setupTopFragment();
        initListeners();
        bindStudentInfo();
        requestTabData();
    }

    private void bindViews() {
        imgPhoto = findViewById(R.id.img_pic);
        tvName = findViewById(R.id.tv_name);
        tvSex = findViewById(R.id.tv_sex);
        tvClass = findViewById(R.id.tv_class);
        healthDataLayout = findViewById(R.id.linear_health_data);
    }

    /**
     * Resolves studentId, the card id (idno) that later steps pass to findByCardId. A "par"
     * account stores a student's numeric id, which is parsed with Integer.parseInt and mapped to
     * that student's idno. Every other role takes the "pid" extra, or "" when it is absent.
     */
    private void loadStudentId() {
        Intent i = getIntent();
        tabName = i.getStringExtra("tabname");
        String role = accountData.getRole();
        if (role.equals("par")) {
            String stdId = accountData.getParStdid();
            StudentStore studentStore = StudentStore.getInstance(this);
            StudentInfo studentInfo = studentStore.findById(Integer.parseInt(stdId));
            // If the parent's student is missing from StudentStore, studentId stays null. The
            // non-cancelable alert finishes the activity only on confirm; until then the rest of
            // initData still runs.
            if (studentInfo == null) {
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.notice))
                        .setMessage("找不到學生資料。")
                        .setCancelable(false)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                }
                        ).show();
            } else {
                studentId = studentInfo.getIdno();
            }
        } else {
            // An empty id is not rejected here. The later findByCardId lookups decide whether the
            // student exists.
            studentId = i.hasExtra("pid") ? i.getStringExtra("pid") : "";
        }
    }

    /**
     * Builds and sends the first request for the current tab. The payload always carries
     * "tabname", "pid" and "method" = "sshis". Tab-specific fields are added before them:
     * birthday, years and sexId for "sshis_wh", nothing extra for "sshis_sight", and "yno2s" =
     * "1,4" for the other five tabs. If the card id matches no student, an alert is shown and
     * nothing is sent.
     */
    private void requestTabData() {
        JSONObject widData = new JSONObject();
        StudentInfo studentInfo = StudentStore.getInstance(this).findByCardId(studentId);
        if (studentInfo == null) {
            showAlert(getString(R.string.notice), "找不到學生");
            return;
        }
        try {
            switch (tabName) {
                case "sshis_wh":
                    // years and sexId were set by bindStudentInfo; if that lookup had failed, this
                    // method has already returned at the null check above.
                    widData.put("birthday", studentInfo.getBirthday());
                    widData.put("years", years);
                    widData.put("sexid", sexId);
                    break;
                case "sshis_sight":
                    break;
                case "sshis_bloodcheck":
                case "sshis_lab":
                case "sshis_checks1":
                case "sshis_checks2":
                case "sshis_xray":
                    widData.put("yno2s", "1,4");
                    break;
            }
            // Both check tabs send the same "tabname" value, "sshis_checks". They differ only in
            // which builder onSuccess runs, keyed by the unmerged tabName passed to selectSshis
            // below.
            if (tabName.equals("sshis_checks1") || tabName.equals("sshis_checks2")) {
                widData.put("tabname", "sshis_checks");
            } else {
                widData.put("tabname", tabName);
            }
            widData.put("pid", studentId);
            widData.put("method", "sshis");
        } catch (Exception e) {
            e.printStackTrace();
        }

        StdHealthApi api = new StdHealthApi(this);
        // The first argument is the unmerged tabName, so onSuccess can tell "sshis_checks1" from
        // "sshis_checks2".
        api.selectSshis(tabName, session.getTargetUrlBase(), widData, session.getAccessToken());
    }

    /**
     * Fills the header card and derives the values later steps need. If the card id is unknown, a
     * non-cancelable alert finishes the activity on confirm, and years, sexId and classKey stay
     * null.
     */
    private void bindStudentInfo() {
        StudentStore studentStore = StudentStore.getInstance(this);
        StudentInfo studentInfo = studentStore.findByCardId(studentId);
        if (studentInfo == null) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.notice))
                    .setMessage("找不到學生資料。")
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }
                    ).show();
        } else {
            int photonum = studentInfo.getStdId();
            String grade = studentInfo.getGrade();
            String classNo = studentInfo.getClassNo();
            String curday = studentInfo.getSeatNo();
            String name = studentInfo.getName();
            sexId = studentInfo.getSex(); //性別，男生為 1

            // Concatenates the raw strings: grade "3" and class "05" give "305", which must equal
            // a record's "classid" exactly to be in the class subset.
            classKey = studentInfo.getGrade() + studentInfo.getClassNo();

            // Letter grades a, b and c map to 1, 2 and 3. Any other grade text is parsed as an
            // integer, so non-numeric text throws NumberFormatException here.
            int converterGrade = 0;
            switch (grade.toLowerCase(Locale.ROOT)) {
                case "a":
                    converterGrade = 1;
                    break;
                case "b":
                    converterGrade = 2;
                    break;
                case "c":
                    converterGrade = 3;
                    break;
                default:
                    converterGrade = Integer.parseInt(grade);
                    break;
            }
            // Example: seyear "100" and grade "c" give 100 − 3 + 1 = 98. Only the "sshis_wh"
            // request sends this value.
            years = String.valueOf(Integer.parseInt(accountData.getSeyear()) - converterGrade + 1);
            gradeName = grade;
            // Parsing and printing the number again drops leading zeros, so class "05" shows as
            // "5" in the "年…班…號" label, with the seat number last.
            String sClassNo = String.valueOf(Integer.parseInt(classNo));

            // The photo is looked up by school number and the student's numeric id, not by the
            // card id.
            PersonalPhotoLoader.showStudentPhoto(imgPhoto, accountData.getSchno(), photonum);
            tvName.setText(name);
            tvClass.setText(String.format("%s年%s班%s號", grade, sClassNo, curday));
            // Any value other than "1", including an empty one, is shown as 女 in the pink colour.
            if (sexId.equals("1")) {
                tvSex.setText("男");
                tvSex.setTextColor(Color.parseColor("#c7e7fe"));
            } else {
                tvSex.setText("女");
                tvSex.setTextColor(Color.parseColor("#ff769b"));
            }
        }
    }

    private void initListeners() {
    }

    /**
     * Installs a toolbar fragment in modeltopLayout, titled after tabName; an unknown tab gives an
     * empty title. commitAllowingStateLoss lets the transaction commit even after the activity
     * state has been saved.
     */
    private void setupTopFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment topFragment = fm.findFragmentById(R.id.modeltopLayout);

        String topTitle = "";
        switch (tabName) {
            case "sshis_checks1":
                topTitle = "健康檢查";
                break;
            case "sshis_checks2":
                topTitle = "健康管理";
                break;
            case "sshis_bloodcheck":
                topTitle = "血液檢查";
                break;
            case "sshis_wh":
                topTitle = "身高體重";
                break;
            case "sshis_lab":
                topTitle = "實驗室檢查";
                break;
            case "sshis_sight":
                topTitle = "視力";
                break;
            case "sshis_xray":
                topTitle = "Ｘ光檢查";
                break;
        }
        // If a fragment already occupies the container, for example after the activity is
        // recreated, it is replaced instead of a second one being added on top.
        if (topFragment == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(topTitle, 4));
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(topTitle, 4));
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Inflates one health row and appends it to healthDataLayout. A row works in one of three
     * modes. With subcontent, it expands: a tap toggles the subcontent text and the chevron.
     * Without subcontent but with a listener, the whole row forwards taps to that listener (the
     * chart rows). With neither, the expand icon is hidden and the row is static.
     */
    private void addItemView(int imgResId, String content, String subcontent, String description, View.OnClickListener dataClickListener) {
        LinearLayout show_item = (LinearLayout) inflater.inflate(R.layout.item_health_data, null);
        ImageView img_icon = show_item.findViewById(R.id.img_icon);
        AlleTextView tv_content = show_item.findViewById(R.id.tv_content);
        AlleTextView tv_subcontent = show_item.findViewById(R.id.tv_subcontent);
        AlleTextView tv_description = show_item.findViewById(R.id.tv_description);
        ImageView img_expand = show_item.findViewById(R.id.img_expand);
        // Callers build subcontent with a ',' before every entry. Dropping the first character
        // turns ",斜視:x,眼球震顫:y" into "斜視:x,眼球震顫:y".
        if (!StringUtil.isBlank(subcontent)) {
            subcontent = subcontent.substring(1);
        }

        img_icon.setImageResource(imgResId);
        tv_content.setText(content);
        tv_subcontent.setText(subcontent);
        tv_description.setText(description);
        // A listener is used only when there is no subcontent. An expandable row's own toggle
        // listener would take its place.
        if (StringUtil.isBlank(subcontent)) {
            if (dataClickListener != null) {
                show_item.setOnClickListener(dataClickListener);
            } else {
                img_expand.setVisibility(View.GONE);
            }
        } else {
            // The chevron starts pointing up and flips to down each time the subcontent is shown,
            // so the icon tracks tv_subcontent's visibility.
            img_expand.setImageResource(R.drawable.icon_chevron_up);
            show_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toggle reads the view's current visibility rather than a stored flag, so
                    // the first tap's effect depends on the initial visibility in
                    // item_health_data.
                    if (tv_subcontent.getVisibility() == View.VISIBLE) {
                        img_expand.setImageResource(R.drawable.icon_chevron_up);
                        tv_subcontent.setVisibility(View.GONE);
                    } else {
                        img_expand.setImageResource(R.drawable.icon_chevron_down);
                        tv_subcontent.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
        healthDataLayout.addView(show_item);
    }

    /**
     * Appends a spacer row. A non-blank label shows a header such as "3年級第1學期". A null or blank
     * label leaves the header INVISIBLE, so the gap keeps its height. Builders call this with a
     * label before each record and with null between rows.
     */
    private void addGapView(String seyear) {
        RelativeLayout relativeLayout = (RelativeLayout) inflater.inflate(R.layout.item_health_gap, null);
        LinearLayout linearSeyear = relativeLayout.findViewById(R.id.linear_seyear);
        AlleTextView tv_seyear = relativeLayout.findViewById(R.id.tv_seyear);
        if (StringUtil.isBlank(seyear)) {
            linearSeyear.setVisibility(View.INVISIBLE);
        } else {
            linearSeyear.setVisibility(View.VISIBLE);
            tv_seyear.setText(seyear);
        }
        healthDataLayout.addView(relativeLayout);
    }

    /**
     * Fills scatterChart from dataList and shows alertDialog, so showYearChartDialog must have set
     * both fields first. For "wh", points use "weight" as x and "height" as y; for "sight", they
     * use "sight0l" and "sight0r" scaled by 0.1. The yellow set holds those points, and a
     * one-point red set holds the student's own values.
     */
    private void drawScatterChart(JSONArray dataList, String imgType) {
        XAxis xAxis = scatterChart.getXAxis();
        YAxis yAxis = scatterChart.getAxisLeft();
        ArrayList<Entry> entries = new ArrayList<>();
        ArrayList<Entry> selfEntry = new ArrayList<>();

        float maxX = 0f;
        float maxY = 0f;
        float minX = 999f;
        float minY = 999f;

        // The own point comes from weightValue/heightValue or leftSight/rightSight, which the
        // tapped row's listener filled before the data request, with "0" in place of blank values.
        if (imgType.equals("wh")) {
            selfEntry.add(new Entry(Float.parseFloat(weightValue), Float.parseFloat(heightValue)));
        } else if (imgType.equals("sight")) {
            selfEntry.add(new Entry(Float.parseFloat(leftSight), Float.parseFloat(rightSight)));
        }

        for (int i = 0; i < dataList.length(); i++) {
            JSONObject values;
            // optJSONObject gives null for elements that are not objects. An empty object then
            // yields blank fields, which count as 0, so the point is skipped.
            if (dataList.optJSONObject(i) == null) {
                values = new JSONObject();
            } else {
                values = dataList.optJSONObject(i);
            }
            float yValue = 0, xValue = 0;
            //身高體重
            if (imgType.equals("wh")) {
                // Blank text is replaced with "0" before parsing, so a missing field becomes 0 and
                // is dropped by the ≤ 0 check below.
                xValue = Float.parseFloat(StringUtil.isBlank(values.optString("weight")) ? "0" : values.optString("weight"));
                yValue = Float.parseFloat(StringUtil.isBlank(values.optString("height")) ? "0" : values.optString("height"));

            } else if (imgType.equals("sight")) {
                xValue = Float.parseFloat(StringUtil.isBlank(values.optString("sight0l")) ? "0" : values.optString("sight0l"));
                // Example: a stored "8" plots as 0.8, inside the fixed 0 to 1.6 sight axes set
                // below.
                xValue = (float) (xValue * 0.1);
                yValue = Float.parseFloat(StringUtil.isBlank(values.optString("sight0r")) ? "0" : values.optString("sight0r"));
                yValue = (float) (yValue * 0.1);
            }
            //讓沒有資料的部分不列入計算
            if (xValue <= 0 || yValue <= 0) {
                continue;
            }
            // Bounds are truncated to whole numbers as they are recorded: a weight of 52.9 sets
            // maxX to 52, while the entry itself keeps 52.9.
            if (xValue > maxX) {
                maxX = (int) xValue;
            }
            if (xValue < minX) {
                minX = (int) xValue;
            }
            if (yValue > maxY) {
                maxY = (int) yValue;
            }
            if (yValue < minY) {
                minY = (int) yValue;
            }

            entries.add(new Entry(xValue, yValue));
        }

        if (imgType.equals("wh")) {
            // For "wh", only the top of each axis widens. maxX/10 + 1, times 10, equals maxX + 10,
            // and minX/10 × 10 leaves minX unchanged. Example: weights 38.4 and 52.9 give an x
            // axis from 38 to 62. With no usable points the starting values pass through, giving a
            // maximum of 10 and a minimum of 999.
            maxX = (maxX / 10f + 1f) * 10f;
            minX = (minX / 10f) * 10f;
            maxY = (maxY / 10f + 1f) * 10f;
            minY = (minY / 10f) * 10f;
        } else if (imgType.equals("sight")) {
            // Sight axes are fixed from 0 to 1.6 on both sides, whatever the data holds.
            maxX = (float) 1.6;
            minX = 0;
            maxY = (float) 1.6;
            minY = 0;
        }

        AppLog.log(TAG, "xMax = " + maxX + ",xMin = " + minX + ",yMax = " + maxY + ",yMin = " + minY);
        xAxis.setDrawGridLines(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setAxisMaximum(maxX);
        xAxis.setAxisMinimum(minX);
        xAxis.setTextColor(Color.parseColor("#6895fa"));
        xAxis.setAxisLineColor(Color.parseColor("#6895fa"));
        xAxis.setGridColor(Color.parseColor("#94a0bc"));

        // Only the left axis carries labels and grid lines; the right axis is turned off.
        scatterChart.getAxisRight().setEnabled(false);
        yAxis.setDrawGridLines(true);
        yAxis.setDrawAxisLine(false);
        yAxis.setAxisMaximum(maxY);
        yAxis.setAxisMinimum(minY);
        yAxis.setTextColor(Color.parseColor("#818181"));

        // Neither label appears on screen, because showYearChartDialog disables the legend.
        ScatterDataSet set1 = new ScatterDataSet(entries, "身高體重");
        ScatterDataSet set2 = new ScatterDataSet(selfEntry, "自己的身高體重");

        set1.setScatterShape(ScatterChart.ScatterShape.CIRCLE);
        set2.setScatterShape(ScatterChart.ScatterShape.CIRCLE);
        set1.setColor(Color.parseColor("#ffba00"));
        set2.setColor(Color.parseColor("#ff0000"));
        set1.setScatterShapeSize(10f);
        set2.setScatterShapeSize(10f);

        ArrayList<IScatterDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1);
        dataSets.add(set2);

        ScatterData data = new ScatterData(dataSets);
        // Setting new data replaces the previous sets, so switching between class and school
        // redraws from scratch instead of adding points.
        scatterChart.setData(data);
        scatterChart.invalidate();
        // Called on every redraw, including card taps made while the dialog is already open.
        alertDialog.show();
    }

    /**
     * Builds a new dialog and chart each time chart data arrives and stores them in the fields
     * drawScatterChart uses. Records whose "classid" equals classInfo form the class subset, which
     * is drawn first. The two cards switch between that subset and the full array and recolour
     * themselves, giving the selected card #42a394.
     */
    private void showYearChartDialog(JSONArray jsonArray, String imgType, String classInfo) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_health_record, null);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setCancelable(true);
        dialog.setView(dialogView);
        alertDialog = dialog.create();
        scatterChart = dialogView.findViewById(R.id.scatterChart);
        CardView cardView_class = (CardView) dialogView.findViewById(R.id.cardview_class);
        CardView cardView_school = (CardView) dialogView.findViewById(R.id.cardview_school);

        // Touch is enabled for highlighting, but drag, scaling and pinch zoom are off, so the view
        // stays at the axis bounds drawScatterChart sets.
        scatterChart.setNoDataText("沒有數據資料");
        scatterChart.setBackgroundColor(Color.WHITE);
        scatterChart.getDescription().setEnabled(false);
        scatterChart.setDrawGridBackground(false);
        scatterChart.setTouchEnabled(true);
        scatterChart.setMaxHighlightDistance(10);
        scatterChart.setDragEnabled(false);
        scatterChart.setScaleEnabled(false);
        scatterChart.setMaxVisibleValueCount(10);
        scatterChart.setPinchZoom(false);
        Legend l = scatterChart.getLegend();
        l.setEnabled(false);

        JSONArray classData = new JSONArray();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            // The comparison is exact text: classid "305" matches classKey "305", but "3-5" or
            // "0305" would not.
            if (jsonObject.optString("classid").equals(classInfo)) {
                classData.put(jsonObject);
            }
        }

        // Drawing before the listeners are attached also shows the dialog, since drawScatterChart
        // ends with alertDialog.show().
        drawScatterChart(classData, imgType);

        cardView_class.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardView_class.setCardBackgroundColor(Color.parseColor("#42a394"));
                cardView_school.setCardBackgroundColor(Color.parseColor("#d9d9d9"));

                drawScatterChart(classData, imgType);
            }
        });

        cardView_school.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardView_class.setCardBackgroundColor(Color.parseColor("#d9d9d9"));
                cardView_school.setCardBackgroundColor(Color.parseColor("#42a394"));

                // The school card plots the unfiltered reply, so it includes the class records as
                // well.
                drawScatterChart(jsonArray, imgType);
            }
        });
    }

    /**
     * 血液
     */
    private void addBloodItems(JSONArray dataList) {

        // Each record gets a header, "N年級" when sem is "0" and "N年級第M學期" otherwise. One row
        // follows for each test whose result code is not 9 and whose value is a number. optInt
        // turns a missing result into 9, and optDouble gives NaN for a missing or non-numeric
        // value, so either absence hides the row. Every row is followed by a gap.
        for (int i = 0; i < dataList.length(); i++) {
            JSONObject that = dataList.optJSONObject(i);
            String gradeid = that.optString("gradeid");
            String sem = that.optString("sem");
            if (sem.equals("0")) {
                addGapView(String.format("%s年級", gradeid));
            } else {
                addGapView(String.format("%s年級第%s學期", gradeid, sem));
            }

            // Example: "hb": 12.5 with "hbresult": 0 shows "血色素:12.5,判讀:" followed by
            // hbresult_name. "hbresult": 9, or no "hbresult" key at all, hides the row even when
            // hb is present.
            double hb = that.optDouble("hb");
            int hbresult = that.optInt("hbresult", 9);
            String hbResultName = that.optString("hbresult_name");
            if (hbresult != 9 && !Double.isNaN(hb)) {
                addItemView(R.drawable.icon_health_lab, "血色素:" + hb + ",判讀:" + hbResultName, "", "", null);
                addGapView(null);
            }


            double wbc = that.optDouble("wbc");
            int wbcresult = that.optInt("wbcresult", 9);
            String wbcResultName = that.optString("wbcresult_name");
            if (wbcresult != 9 && !Double.isNaN(wbc)) {
                addItemView(R.drawable.icon_health_lab, "白血球:" + wbc + ",判讀:" + wbcResultName, "", "", null);
                addGapView(null);
            }

            double rbc = that.optDouble("rbc");
            int rbcresult = that.optInt("rbcresult", 9);
            String rbcResultName = that.optString("rbcresult_name");
            if (rbcresult != 9 && !Double.isNaN(rbc)) {
                addItemView(R.drawable.icon_health_lab, "紅血球:" + rbc + ",判讀:" + rbcResultName, "", "", null);
                addGapView(null);
            }

            double pl = that.optDouble("pl");
            int plresult = that.optInt("plresult", 9);
            String plresultName = that.optString("plresult_name");
            if (plresult != 9 && !Double.isNaN(pl)) {
                addItemView(R.drawable.icon_health_lab, "血小板:" + pl + ",判讀:" + plresultName, "", "", null);
                addGapView(null);
            }

            double mcv = that.optDouble("mcv");
            int mcvresult = that.optInt("mcvresult", 9);
            String mcvresultName = that.optString("mcvresult_name");
            if (mcvresult != 9 && !Double.isNaN(mcv)) {
                addItemView(R.drawable.icon_health_lab, "平均血球容積:" + mcv + ",判讀:" + mcvresultName, "", "", null);
                addGapView(null);
            }

            double cl = that.optDouble("cl");
            int clresult = that.optInt("clresult", 9);
            String clresultName = that.optString("clresult_name");
            if (clresult != 9 && !Double.isNaN(cl)) {
                addItemView(R.drawable.icon_health_lab, "總膽固醇:" + cl + ",判讀:" + clresultName, "", "", null);
                addGapView(null);
            }

            double cr = that.optDouble("cr");
            int crresult = that.optInt("crresult", 9);
            String crresultName = that.optString("crresult_name");
            if (crresult != 9 && !Double.isNaN(cr)) {
                addItemView(R.drawable.icon_health_lab, "肌酸酐:" + cr + ",判讀:" + crresultName, "", "", null);
                addGapView(null);
            }

            double ua = that.optDouble("ua");
            int uaresult = that.optInt("uaresult", 9);
            String uaresultName = that.optString("uaresult_name");
            if (uaresult != 9 && !Double.isNaN(ua)) {
                addItemView(R.drawable.icon_health_lab, "尿酸:" + ua + ",判讀:" + uaresultName, "", "", null);
                addGapView(null);
            }

            double got = that.optDouble("got");
            int gotresult = that.optInt("gotresult", 9);
            String gotresultName = that.optString("gotresult_name");
            if (gotresult != 9 && !Double.isNaN(got)) {
                addItemView(R.drawable.icon_health_lab, "sgot:" + got + ",判讀:" + gotresultName, "", "", null);
                addGapView(null);
            }

            double gpt = that.optDouble("gpt");
            int gptresult = that.optInt("gptresult", 9);
            String gptresultName = that.optString("gptresult_name");
            if (gptresult != 9 && !Double.isNaN(gpt)) {
                addItemView(R.drawable.icon_health_lab, "sgpt:" + gpt + ",判讀:" + gptresultName, "", "", null);
                addGapView(null);
            }

            double hbsa = that.optDouble("hbsa");
            int hbsaresult = that.optInt("hbsaresult", 9);
            String hbsaresultName = that.optString("hbsaresult_name");
            if (hbsaresult != 9 && !Double.isNaN(hbsa)) {
                addItemView(R.drawable.icon_health_lab, "b型肝炎表面抗原:" + hbsa + ",判讀:" + hbsaresultName, "", "", null);
                addGapView(null);
            }

            double antihb = that.optDouble("antihb");
            int antihbresult = that.optInt("antihbresult", 9);
            String antihbresultName = that.optString("antihbresult_name");
            if (antihbresult != 9 && !Double.isNaN(antihb)) {
                addItemView(R.drawable.icon_health_lab, "b型肝炎表面抗體:" + antihb + ",判讀:" + antihbresultName, "", "", null);
                addGapView(null);
            }

            double hdl = that.optDouble("hdl");
            int hdlresult = that.optInt("hdlresult", 9);
            String hdlresultName = that.optString("hdlresult_name");
            if (hdlresult != 9 && !Double.isNaN(hdl)) {
                addItemView(R.drawable.icon_health_lab, "高密度膽固醇:" + hdl + ",判讀:" + hdlresultName, "", "", null);
                addGapView(null);
            }

            double ldl = that.optDouble("ldl");
            int ldlresult = that.optInt("ldlresult", 9);
            String ldlresultName = that.optString("ldlresult_name");
            if (ldlresult != 9 && !Double.isNaN(ldl)) {
                addItemView(R.drawable.icon_health_lab, "低密度膽固醇:" + ldl + ",判讀:" + ldlresultName, "", "", null);
                addGapView(null);
            }

            double bun = that.optDouble("bun");
            int bunresult = that.optInt("bunresult", 9);
            String bunresultName = that.optString("bunresult_name");
            if (bunresult != 9 && !Double.isNaN(bun)) {
                addItemView(R.drawable.icon_health_lab, "血尿素氮:" + bun + ",判讀:" + bunresultName, "", "", null);
                addGapView(null);
            }

            double ac = that.optDouble("ac");
            int acresult = that.optInt("acresult", 9);
            String acresultName = that.optString("acresult_name");
            if (acresult != 9 && !Double.isNaN(ac)) {
                addItemView(R.drawable.icon_health_lab, "空腹血糖:" + ac + ",判讀:" + acresultName, "", "", null);
                addGapView(null);
            }

            double pc = that.optDouble("pc");
            int pcresult = that.optInt("pcresult", 9);
            String pcresultName = that.optString("pcresult_name");
            if (pcresult != 9 && !Double.isNaN(pc)) {
                addItemView(R.drawable.icon_health_lab, "飯後血糖:" + pc + ",判讀:" + pcresultName, "", "", null);
                addGapView(null);
            }

            double hbeag = that.optDouble("hbeag");
            int hbeagresult = that.optInt("hbeagresult", 9);
            String hbeagresultName = that.optString("hbeagresult_name");
            if (hbeagresult != 9 && !Double.isNaN(hbeag)) {
                addItemView(R.drawable.icon_health_lab, "B型肝炎e抗原:" + hbeag + ",判讀:" + hbeagresultName, "", "", null);
                addGapView(null);
            }

            double ht = that.optDouble("ht");
            int htresult = that.optInt("htresult", 9);
            String htresultName = that.optString("htresult_name");
            if (htresult != 9 && !Double.isNaN(ht)) {
                addItemView(R.drawable.icon_health_lab, "血球容積比:" + ht + ",判讀:" + htresultName, "", "", null);
                addGapView(null);
            }

            // The memo row appears whenever the memo has non-whitespace text, regardless of any
            // result code.
            String bloodcheckmemo = that.optString("bloodcheckmemo");
            if (!StringUtil.isBlank(bloodcheckmemo)) {
                addItemView(R.drawable.icon_health_lab, "備註:" + bloodcheckmemo, "", "", null);
                addGapView(null);
            }
        }

    }

    /**
     * 身體概況
     */
    private void addPhysicalItems(JSONArray dataList) {

        // Each record gets a header, then one row for each body area: eye, ENT, head/neck, chest,
        // abdomen, spine/limbs, genitourinary, skin and oral. Every area row is added even when
        // nothing in it is flagged; such a row has no subcontent and no listener, so it shows no
        // expand icon. Every area except the last is followed by a gap.
        for (int i = 0; i < dataList.length(); i++) {
            JSONObject that = dataList.optJSONObject(i);
            String gradeid = that.optString("gradeid");
            String sem = that.optString("sem");
            if (sem.equals("0")) {
                addGapView(String.format("%s年級", gradeid));
            } else {
                addGapView(String.format("%s年級第%s學期", gradeid, sem));
            }

            int index = 0;

            //眼睛
            String content = "";
            String description = "";
            // The code and name arrays are parallel. index advances for every code, flagged or
            // not, so eyeName[index] stays aligned with eye. A code counts only when its value is
            // exactly "1". Each finding is appended as ",name:detail", where detail is the code's
            // "<code>_name" field; for the code containing "99" it is the free text in "e99state".
            final String[] eye = {"e02", "e04", "e05", "e06", "e07", "e99"};
            final String[] eyeName = {"斜視", "睫毛倒插", "眼球震顫", "眼瞼下垂", "辨色力異常", "眼科其它"};
            for (String AnEye : eye) {
                if (that.optString(AnEye).equals("1")) {
                    if (AnEye.contains("99")) {
                        content = String.format("%s,%s:%s", content, eyeName[index], that.optString("e99state"));
                    } else {
                        content = String.format("%s,%s:%s", content, eyeName[index], that.optString(String.format("%s_name", AnEye)));
                    }
                }
                index++;
            }
            // Example: "e02" = "1" and "e05" = "1" give ",斜視:<e02_name>,眼球震顫:<e05_name>".
            // Non-blank content marks the row 異常, and addItemView strips the leading comma for the
            // expandable text.
            description = StringUtil.isBlank(content) ? "" : "異常";
            addItemView(R.drawable.icon_health_eye, "眼睛", content, description, null); //眼睛
            addGapView(null);


            //耳鼻喉
            index = 0;
            content = "";
            description = "";
            // Same scheme as the eye block. A new code needs its name at the same position in
            // earName, or every later label shifts.
            final String[] ear = {"o02", "o03", "o04", "o05", "o06", "o07", "o09", "o10", "o99"};
            final String[] earName = {"耳道畸型", "耳膜破損", "唇顎裂", "構音異常", "耳前瘻管", "耵聹栓塞", "過敏性鼻炎", "扁桃腺腫大", "耳鼻喉其它"};

            for (String AnEar : ear) {
                if (that.optString(AnEar).equals("1")) {
                    if (AnEar.contains("99")) {
                        content = String.format("%s,%s:%s", content, earName[index], that.optString("o99state"));
                    } else {
                        content = String.format("%s,%s:%s", content, earName[index], that.optString(String.format("%s_name", AnEar)));
                    }
                }
                index++;
            }
            description = StringUtil.isBlank(content) ? "" : "異常";
            addItemView(R.drawable.icon_health_ear, "耳鼻喉", content, description, null); //耳鼻喉
            addGapView(null);


            //頭頸
            index = 0;
            content = "";
            description = "";
            // Array order sets display order: n04 comes first here, and neckName follows that
            // order, not the numeric one.
            final String[] neck = {"n04", "n02", "n03", "n05", "n99"};
            final String[] neckName = {"異常腫塊", "甲狀腺腫", "淋巴腺腫大", "其他異常腫塊", "頭頸其他"};

            for (String AnNeck : neck) {
                if (that.optString(AnNeck).equals("1")) {
                    if (AnNeck.contains("99")) {
                        content = String.format("%s,%s:%s", content, neckName[index], that.optString("n99state"));
                    } else {
                        content = String.format("%s,%s:%s", content, neckName[index], that.optString(String.format("%s_name", AnNeck)));
                    }
                }
                index++;
            }
            description = StringUtil.isBlank(content) ? "" : "異常";
            addItemView(R.drawable.icon_health_head, "頭頸", content, description, null); //頭頸
            addGapView(null);


            //胸部
            index = 0;
            content = "";
            description = "";
            // The chest group mixes "c" and "h" codes. Only "c99" takes its detail from
            // "c99state"; the others use their "_name" fields.
            final String[] chest = {"c03", "h05", "h01", "h02", "h03", "h06", "c99"};
            final String[] chestName = {"胸廓異常", "心肺疾病", "心雜音", "心律不整", "呼吸聲異常", "其他心肺疾病", "胸部其他"};

            for (String AnChest : chest) {
                if (that.optString(AnChest).equals("1")) {
                    if (AnChest.contains("99")) {
                        content = String.format("%s,%s:%s", content, chestName[index], that.optString("c99state"));
                    } else {
                        content = String.format("%s,%s:%s", content, chestName[index], that.optString(String.format("%s_name", AnChest)));
                    }
                }
                index++;
            }
            description = StringUtil.isBlank(content) ? "" : "異常";
            addItemView(R.drawable.icon_health_body, "胸部", content, description, null); //胸部
            addGapView(null);


            //腹部
            index = 0;
            content = "";
            description = "";
            // Only three codes, so a finding under b99 shows "腹部其他" with the "b99state" text.
            final String[] belly = {"h04", "g02", "b99"};
            final String[] bellyName = {"腹部異常腫大", "疝氣", "腹部其他"};

            for (String AnBelly : belly) {
                if (that.optString(AnBelly).equals("1")) {
                    if (AnBelly.contains("99")) {
                        content = String.format("%s,%s:%s", content, bellyName[index], that.optString("b99state"));
                    } else {
                        content = String.format("%s,%s:%s", content, bellyName[index], that.optString(String.format("%s_name", AnBelly)));
                    }
                }
                index++;
            }
            description = StringUtil.isBlank(content) ? "" : "異常";
            addItemView(R.drawable.icon_health_belly, "腹部", content, description, null); //腹部
            addGapView(null);


            //脊椎四肢
            index = 0;
            content = "";
            description = "";
            // "c02" and "s06" sit in this limb group although their prefixes match other areas;
            // position, not prefix, decides the label.
            final String[] leg = {"c02", "l05", "l02", "l03", "l04", "l06", "s06", "l99"};
            final String[] legName = {"脊椎側彎", "肢體畸形", "多併指", "蹲距困難", "關節變形", "其他肢體畸形", "水腫", "脊柱四肢其他"};

            for (String AnLeg : leg) {
                if (that.optString(AnLeg).equals("1")) {
                    if (AnLeg.contains("99")) {
                        content = String.format("%s,%s:%s", content, legName[index], that.optString("l99state"));
                    } else {
                        content = String.format("%s,%s:%s", content, legName[index], that.optString(String.format("%s_name", AnLeg)));
                    }
                }
                index++;
            }
            description = StringUtil.isBlank(content) ? "" : "異常";
            addItemView(R.drawable.icon_health_leg, "脊柱四肢", content, description, null); //脊椎四肢
            addGapView(null);


            //泌尿生殖
            index = 0;
            content = "";
            description = "";
            // The codes are not in numeric order: g06 comes before g05, and bladderName follows
            // the same order.
            final String[] bladder = {"g01", "g03", "g06", "g05", "g99"};
            final String[] bladderName = {"隱睪", "陰囊腫大", "包皮異常", "精索靜脈曲張", "泌尿生殖其他"};

            for (String AnBladder : bladder) {
                if (that.optString(AnBladder).equals("1")) {
                    if (AnBladder.contains("99")) {
                        content = String.format("%s,%s:%s", content, bladderName[index], that.optString("g99state"));
                    } else {
                        content = String.format("%s,%s:%s", content, bladderName[index], that.optString(String.format("%s_name", AnBladder)));
                    }
                }
                index++;
            }
            description = StringUtil.isBlank(content) ? "" : "異常";
            addItemView(R.drawable.icon_health_bladder, "泌尿生殖", content, description, null); //泌尿生殖
            addGapView(null);


            //皮膚
            index = 0;
            content = "";
            description = "";
            // Seven codes map to seven names by position. s99 alone reads "s99state".
            final String[] skin = {"s02", "s01", "s03", "s04", "s08", "s05", "s99"};
            final String[] skinName = {"癬", "疣", "紫斑", "疥瘡", "濕疹", "異位性皮膚炎", "皮膚其他"};

            for (String AnSkin : skin) {
                if (that.optString(AnSkin).equals("1")) {
                    if (AnSkin.contains("99")) {
                        content = String.format("%s,%s:%s", content, skinName[index], that.optString("s99state"));
                    } else {
                        content = String.format("%s,%s:%s", content, skinName[index], that.optString(String.format("%s_name", AnSkin)));
                    }
                }
                index++;
            }
            description = StringUtil.isBlank(content) ? "" : "異常";
            addItemView(R.drawable.icon_health_skin, "皮膚", content, description, null); //皮膚
            addGapView(null);


            //口腔
            index = 0;
            content = "";
            description = "";
            // The oral group has ten codes, the longest list; toothName must keep the same length
            // and order.
            final String[] tooth = {"t01", "t11", "t12", "t13", "t15", "t04", "t05", "t08", "t07", "t99"};
            final String[] toothName = {"未治療齲齒", "已治療齲齒", "上顎恆牙第一大臼齒齲齒經驗", "下顎恆牙第一大臼齒齲齒經驗", "恆牙臼齒窩溝封填", "口腔衛生不良", "牙結石", "牙齦炎", "咬合不正", "口腔其他"};

            for (String AnTooth : tooth) {
                if (that.optString(AnTooth).equals("1")) {
                    if (AnTooth.contains("99")) {
                        content = String.format("%s,%s:%s", content, toothName[index], that.optString("t99state"));
                    } else {
                        content = String.format("%s,%s:%s", content, toothName[index], that.optString(String.format("%s_name", AnTooth)));
                    }
                }
                index++;
            }
            description = StringUtil.isBlank(content) ? "" : "異常";
            // The oral row is the last for a record and has no gap after it, so the next record's
            // header gap follows directly.
            addItemView(R.drawable.icon_health_tooth, "口腔", content, description, null); //口腔
        }
    }

    /**
     * 健康管理
     */
    private void addCheckItems(JSONArray dataList) {

        // Each record gets a header, then rows for the fields it holds. optInt returns 0 for a
        // missing key, so a record without "someproblem" or "finished" still shows the 無異狀
        // variant, while other numbers show neither row. trace, limit, assist and special add a
        // row only when they equal 1. Text fields add a row only when they have non-whitespace
        // text. The memo row is the only one without a gap after it.
        for (int i = 0; i < dataList.length(); i++) {
            JSONObject that = dataList.optJSONObject(i);
            String gradeid = that.optString("gradeid");
            String sem = that.optString("sem");
            if (sem.equals("0")) {
                addGapView(String.format("%s年級", gradeid));
            } else {
                addGapView(String.format("%s年級第%s學期", gradeid, sem));
            }

            int someproblem = that.optInt("someproblem");
            if (someproblem == 1) {
                addItemView(R.drawable.icon_health_check, "總評:有異狀", "", "", null);
                addGapView(null);
            } else if (someproblem == 0) {
                addItemView(R.drawable.icon_health_check, "總評:無異狀", "", "", null);
                addGapView(null);
            }

            // The subject list is shown as sent, with no splitting or formatting.
            String subjects = that.optString("subjects");
            if (!StringUtil.isBlank(subjects)) {
                addItemView(R.drawable.icon_health_check, "需就診科別:" + subjects, "", "", null);
                addGapView(null);
            }

            int finished = that.optInt("finished");
            if (finished == 1) {
                addItemView(R.drawable.icon_health_check, "是否就醫:有異狀", "", "", null);
                addGapView(null);
            } else if (finished == 0) {
                addItemView(R.drawable.icon_health_check, "是否就醫:無異狀", "", "", null);
                addGapView(null);
            }

            String finishsubjects = that.optString("finishsubjects");
            if (!StringUtil.isBlank(finishsubjects)) {
                addItemView(R.drawable.icon_health_check, "就醫科別:" + finishsubjects, "", "", null);
                addGapView(null);
            }

            int trace = that.optInt("trace");
            if (trace == 1) {
                addItemView(R.drawable.icon_health_check, "是否需持續追蹤:是", "", "", null);
                addGapView(null);
            }

            String traceitems = that.optString("traceitems");
            if (!StringUtil.isBlank(traceitems)) {
                addItemView(R.drawable.icon_health_check, "持續追蹤項目:" + traceitems, "", "", null);
                addGapView(null);
            }

            int limit = that.optInt("limit");
            if (limit == 1) {
                addItemView(R.drawable.icon_health_check, "需限制體能活動", "", "", null);
                addGapView(null);
            }

            int assist = that.optInt("assist");
            if (assist == 1) {
                addItemView(R.drawable.icon_health_check, "需配輔助器材", "", "", null);
                addGapView(null);
            }

            int special = that.optInt("special");
            if (special == 1) {
                addItemView(R.drawable.icon_health_check, "宜在特殊學校或特殊班就讀", "", "", null);
                addGapView(null);
            }

            String memos = that.optString("memos");
            if (!StringUtil.isBlank(memos)) {
                addItemView(R.drawable.icon_health_check, "註解:" + memos, "", "", null);
            }
        }
    }

    /**
     * 尿液
     */
    private void addUrineItems(JSONArray dataList) {

        // Rows for the parasite and urine results of each record. Names and dates appear only when
        // non-blank, and dates are reformatted to yyyy/MM/dd through DateTools. The integer
        // readings (ursugar, urpro, urblood, ur2 and the second-test counterparts) are always
        // shown, as 0 when missing because optInt defaults to 0. The pH rows appear only when urph
        // or urph2 is a number.
        for (int i = 0; i < dataList.length(); i++) {
            JSONObject that = dataList.optJSONObject(i);
            String gradeid = that.optString("gradeid");
            String sem = that.optString("sem");
            if (sem.equals("0")) {
                addGapView(String.format("%s年級", gradeid));
            } else {
                addGapView(String.format("%s年級第%s學期", gradeid, sem));
            }
            String prName = that.optString("pr_name");
            if (!StringUtil.isBlank(prName)) {
                addItemView(R.drawable.icon_health_lab, "寄生蟲:" + prName, "", "", null);
                addGapView(null);
            }

            // Every space in the text is removed, not just those at the ends, before it goes to
            // DateTools.formatPattern.
            String prDate = that.optString("prdate").replaceAll(" ", "");
            if (!StringUtil.isBlank(prDate)) {
                addItemView(R.drawable.icon_health_lab, "寄生蟲檢查日期:" + DateTools.formatPattern(prDate, true, "yyyy/MM/dd"), "", "", null);
                addGapView(null);
            }

            String prDrugName = that.optString("prdrug_name");
            if (!StringUtil.isBlank(prDrugName)) {
                // The drug name is shown alone, without a label prefix.
                addItemView(R.drawable.icon_health_lab, prDrugName, "", "", null);
                addGapView(null);
            }

            String prDate2 = that.optString("prdate2").replaceAll(" ", "");
            if (!StringUtil.isBlank(prDate2)) {
                addItemView(R.drawable.icon_health_lab, "寄生蟲複查日期:" + DateTools.formatPattern(prDate2, true, "yyyy/MM/dd"), "", "", null);
                addGapView(null);
            }

            String urName = that.optString("ur_name");
            if (!StringUtil.isBlank(urName)) {
                addItemView(R.drawable.icon_health_lab, "尿液:" + urName, "", "", null);
                addGapView(null);
            }

            String urDate = that.optString("urdate").replaceAll(" ", "");
            if (!StringUtil.isBlank(urDate)) {
                addItemView(R.drawable.icon_health_lab, "尿液檢查日期:" + DateTools.formatPattern(urDate, true, "yyyy/MM/dd"), "", "", null);
                addGapView(null);
            }

            // No presence check here: a record without "ursugar" still shows "尿糖:0".
            addItemView(R.drawable.icon_health_lab, "尿糖:" + that.optInt("ursugar"), "", "", null);
            addGapView(null);

            addItemView(R.drawable.icon_health_lab, "尿蛋白:" + that.optInt("urpro"), "", "", null);
            addGapView(null);

            addItemView(R.drawable.icon_health_lab, "潛血:" + that.optInt("urblood"), "", "", null);
            addGapView(null);

            double urph = that.optDouble("urph");
            if (!Double.isNaN(urph)) {
                addItemView(R.drawable.icon_health_lab, "酸鹼度:" + urph, "", "", null);
                addGapView(null);
            }

            addItemView(R.drawable.icon_health_lab, "尿液複查:" + that.optInt("ur2"), "", "", null);
            addGapView(null);

            String urDate2 = that.optString("urdate2").replaceAll(" ", "");
            if (!StringUtil.isBlank(urDate2)) {
                addItemView(R.drawable.icon_health_lab, "尿液複查日期:" + DateTools.formatPattern(urDate2, true, "yyyy/MM/dd"), "", "", null);
                addGapView(null);
            }

            addItemView(R.drawable.icon_health_lab, "尿糖複查:" + that.optInt("ursugar2"), "", "", null);
            addGapView(null);

            addItemView(R.drawable.icon_health_lab, "尿蛋白複查:" + that.optInt("urpro2"), "", "", null);
            addGapView(null);

            addItemView(R.drawable.icon_health_lab, "潛血複查:" + that.optInt("urblood2"), "", "", null);
            addGapView(null);

            // optDouble yields NaN for a missing or non-numeric value, which hides this row,
            // unlike the integer readings above.
            double urph2 = that.optDouble("urph2");
            if (!Double.isNaN(urph2)) {
                addItemView(R.drawable.icon_health_lab, "酸鹼度複查:" + urph2, "", "", null);
                addGapView(null);
            }

            String urfollow = that.optString("urfollow");
            if (!StringUtil.isBlank(urfollow)) {
                addItemView(R.drawable.icon_health_lab, "追蹤:" + urfollow, "", "", null);
                addGapView(null);
            }
        }
    }

    /**
     * 視力
     */
    private void addSightItems(JSONArray dataList) {
        // Unlike the other builders, the header always uses the "N年級第M學期" form, even when sem is
        // "0". Each row shows sight0l2 and sight0r2 separated by a tab. The row has no subcontent,
        // so addItemView makes the whole row forward taps to the listener.
        for (int i = 0; i < dataList.length(); i++) {
            JSONObject that = dataList.optJSONObject(i);
            String gradeid = that.optString("gradeid");
            String sem = that.optString("sem");
            String left = that.optString("sight0l2");
            String right = that.optString("sight0r2");
            addGapView(String.format("%s年級第%s學期", gradeid, sem));
            addItemView(R.drawable.icon_health_eye, String.format("左眼 %s\t右眼 %s",
                    left, right), "", "", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Blank values become "0" so that drawScatterChart can parse them with
                    // Float.parseFloat.
                    if (StringUtil.isBlank(left)) {
                        leftSight = "0";
                    } else {
                        leftSight = left;
                    }
                    if (StringUtil.isBlank(right)) {
                        rightSight = "0";
                    } else {
                        rightSight = right;
                    }

                    // gradeName is the student's current grade text and is the same for every row;
                    // gradeid and sem come from the tapped record. The reply reaches
                    // showYearChartDialog through the "getYearDatasight" case in onSuccess.
                    requestYearData("sight", gradeName, gradeid, sem);
                }
            });
        }
    }

    /**
     * 身高體重
     */
    private void addHeightItems(JSONArray dataList) {

        // Each record shows height, weight and BMI on one tappable row. The BMI category goes in
        // the description unless it contains "適中", so only other categories stand out. A tap
        // stores the weight and height and requests "wh" distribution data; drawScatterChart then
        // plots weight on x and height on y.
        for (int i = 0; i < dataList.length(); i++) {
            final JSONObject that = dataList.optJSONObject(i);
            final String gradeid = that.optString("gradeid");
            final String sem = that.optString("sem");
            final String height = that.optString("height");
            final String weight = that.optString("weight");
            final String bmi2 = that.optString("bmi2");
            String bmiResultName = that.optString("bmi_id_name");
            final String pid = that.optString("pid");

            addGapView(String.format("%s年級第%s學期", gradeid, sem));
            String content = String.format("身高 %scm\t體重 %skg\tBMI %s", height, weight, bmi2);
            // Example: a category containing "適中" leaves the description empty; any other value is
            // shown as given.
            if (bmiResultName.contains("適中")) {
                bmiResultName = "";
            }

            addItemView(R.drawable.icon_health_height, content, "", bmiResultName, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stored in fields because drawScatterChart runs later, when the reply
                    // arrives, and reads them then.
                    if (StringUtil.isBlank(weight)) {
                        weightValue = "0";
                    } else {
                        weightValue = weight;
                    }
                    if (StringUtil.isBlank(height)) {
                        heightValue = "0";
                    } else {
                        heightValue = height;
                    }

                    requestYearData("wh", gradeName, gradeid, sem);
                }
            });

        }
    }


    /**
     * X光
     */
    private void addXrayItems(JSONArray dataList) {

        // Each finding shows a row only when its code is not 9; a missing key defaults to 9 and is
        // hidden. The row text comes from the matching "_name" field. The memo appears whenever it
        // is non-blank, independent of the codes, and the overall chest X-ray result comes last.
        for (int i = 0; i < dataList.length(); i++) {
            final JSONObject that = dataList.optJSONObject(i);
            final String gradeid = that.optString("gradeid");
            final String sem = that.optString("sem");
            if (sem.equals("0")) {
                addGapView(String.format("%s年級", gradeid));
            } else {
                addGapView(String.format("%s年級第%s學期", gradeid, sem));
            }

            int phthisis = that.optInt("phthisis", 9);
            String phthisis_name = that.optString("phthisis_name");
            if (phthisis != 9) {
                addItemView(R.drawable.icon_health_lab, "肺結核病徵:" + phthisis_name, "", "", null);
                addGapView(null);
            }

            int calcify = that.optInt("calcify", 9);
            String calcify_name = that.optString("calcify_name");
            if (calcify != 9) {
                addItemView(R.drawable.icon_health_lab, "肺結核鈣化:" + calcify_name, "", "", null);
                addGapView(null);
            }

            int c03 = that.optInt("c03", 9);
            String c03_name = that.optString("c03_name");
            if (c03 != 9) {
                addItemView(R.drawable.icon_health_lab, "胸廓異常:" + c03_name, "", "", null);
                addGapView(null);
            }

            int water = that.optInt("water", 9);
            String water_name = that.optString("water_name");
            if (water != 9) {
                addItemView(R.drawable.icon_health_lab, "肋膜腔積水:" + water_name, "", "", null);
                addGapView(null);
            }

            int c02 = that.optInt("c02", 9);
            String c02_name = that.optString("c02_name");
            if (c02 != 9) {
                addItemView(R.drawable.icon_health_lab, "脊柱側彎:" + c02_name, "", "", null);
                addGapView(null);
            }

            int bigheart = that.optInt("bigheart", 9);
            String bigheart_name = that.optString("bigheart_name");
            if (bigheart != 9) {
                addItemView(R.drawable.icon_health_lab, "心臟肥大:" + bigheart_name, "", "", null);
                addGapView(null);
            }

            int brochus = that.optInt("brochus", 9);
            String brochus_name = that.optString("brochus_name");
            if (brochus != 9) {
                addItemView(R.drawable.icon_health_lab, "支氣管擴張:" + brochus_name, "", "", null);
                addGapView(null);
            }

            int x99 = that.optInt("x99", 9);
            String x99state = that.optString("x99state");
            String x99_name = that.optString("x99_name");
            if (x99 != 9) {
                // The free-text state goes in parentheses before the name, for example
                // "x光其他(<x99state>):<x99_name>".
                addItemView(R.drawable.icon_health_lab, "x光其他(" + x99state + "):" + x99_name, "", "", null);
                addGapView(null);
            }

            String memos = that.optString("memos");
            if (!StringUtil.isBlank(memos)) {
                addItemView(R.drawable.icon_health_lab, "備註:" + memos, "", "", null);
                addGapView(null);
            }

            int xray = that.optInt("xray", 9);
            String xray_name = that.optString("xray_name");
            if (xray != 9) {
                addItemView(R.drawable.icon_health_lab, "胸部x光檢查:" + xray_name, "", "", null);
                addGapView(null);
            }
        }
    }

    /**
     * Sends a "getYearData" request for one grade and semester. The api name "getYearData" + type
     * gives "getYearDatasight" or "getYearDatawh", the two chart cases in onSuccess. "year"
     * carries the raw grade text, not the computed years.
     */
    private void requestYearData(String type, String grade, String gradeId, String sem) {
        JSONObject widData = new JSONObject();
        try {
            widData.put("method", "getYearData");
            widData.put("type", type);
            widData.put("year", grade);
            widData.put("gradeid", gradeId);
            widData.put("sem", sem);
        } catch (Exception e) {
            e.printStackTrace();
        }
        StdHealthApi stdHealthApi = new StdHealthApi(this);
        // drawScatterChart reads the own-value fields when the reply arrives, so they hold
        // whatever the most recent tap stored.
        stdHealthApi.selectSshis("getYearData" + type, session.getTargetUrlBase(), widData, session.getAccessToken());
    }

    /**
     * Non-cancelable alert whose confirm button only closes the dialog; unlike the alerts in
     * loadStudentId and bindStudentInfo, the activity stays open.
     */
    private void showAlert(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onReset2() {
    }
}
