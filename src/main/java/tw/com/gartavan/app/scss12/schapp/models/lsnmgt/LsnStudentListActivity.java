/*
 * Shows the students of one lesson as a list and as swipeable detail pages, and lets the teacher
 * add or remove class positions and a subject "little teacher" role for each student. onCreate
 * builds both adapters and calls initData, which reads the lesson JSON from the intent, binds the
 * views and fills the header. For chklib "10" or "30" the roster comes from the local StudentStore
 * and position data is requested from the server; for other values the roster comes from the
 * rollcall call. Every server reply comes back through onSuccess and is dispatched by API name.
 * Position edits count completed calls in pendingCount; when the count reaches posNos.length the
 * roster is rebuilt and positions are fetched again.
 */
package tw.com.gartavan.app.scss12.schapp.models.lsnmgt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.makeramen.roundedimageview.RoundedImageView;

import app.api.ScoreMgtApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.CourseCache;
import app.data.StudentStore;
import app.core.ActionListener;
import app.model.AccountData;
import app.model.BaseClassInfo;
import app.model.StudentInfo;
import app.util.DateTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader;

/**
 * 學生名單列表
 */

public class LsnStudentListActivity extends NetworkStatusActivity implements ActionListener, ApiCallback {


    /**
     * Keeps only the text after the last dot of the class name, so "a.b.LsnStudentListActivity"
     * gives "LsnStudentListActivity"; used as the AppLog tag.
     */
    private final String logTag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private final ArrayList<HashMap<String, Object>> rawRows = new ArrayList<>();
    private final boolean isSingleMode = false;
    /**
     * Maps each position code to its name. parseExecutives fills it from the parallel posNos and
     * posNames arrays.
     */
    private final HashMap<String, String> posNameMap = new HashMap<>();
    /**
     * Students keyed by stdid. Position text is appended to these entries in parseStdPositions,
     * and refreshStudents swaps in a new map so the text does not pile up on each reload.
     */
    private HashMap<Integer, PlanDetail> studentMap = new HashMap<Integer, PlanDetail>();
    /**
     * Shared by the list adapter and the pager adapter, so list row i and pager page i always show
     * the same student. It is sorted by seat number after each position load.
     */
    private ArrayList<PlanDetail> students = new ArrayList<PlanDetail>();
    /**
     * One entry for each position row returned by getStdPosition. Detail pages scan it to work out
     * each student's positions and the record ids needed to delete them.
     */
    private ArrayList<StdPosition> stdPositions = new ArrayList<StdPosition>();
    /**
     * Parallel to posNames: index i of one array belongs to index i of the other. Both start
     * empty, so no positions can be picked until getExecutive answers.
     */
    private String[] posNos = {};
    private String[] posNames = {};
    private SchoolApp session;
    private ListView studentListView;
    private LinearLayout lsnLayout;
    private AlleTextView clsText;
    private AlleTextView lsnNameText;
    private AlleTextView teaText;
    private ViewPager container;
    private StudentAdapter studentAdapter;
    private DetailPagerAdapter detailAdapter;
    private LinearLayout detailLayout;
    private String posLib;
    /**
     * Lesson type taken from the intent's "chklib" key. "10" and "30" load the class roster
     * locally; "20" changes the header and detail layout and shows a class name on each row.
     */
    private String chkLib;
    private JSONObject lessonJson;
    private String lsnDate;
    private String clsno;
    private String subName;
    String clsGrade;
    String clsSerial;

    /**
     * True when the class id returned by getExecutive equals clsGrade + clsSerial. It picks the
     * "lib" value sent when a position is added.
     */
    private boolean isClassMatched;
    private String clsName;

    /**
     * Index of the student being viewed or edited. After positions reload, the pager is moved back
     * to this page.
     */
    private int selectedIndex;

    /**
     * Number of position slots settled in the current edit. Unchanged slots are counted at once,
     * and each successful insert or delete adds one. Once it equals posNos.length, refreshStudents
     * runs.
     */
    private int pendingCount;

    private String positionName;
    private AccountData accountData;
    private List<StudentInfo> classStudents;

    /**
     * 初始化
     */
    private void initData() {
        // Must be loaded before showLessonInfo, because every request reads the school number,
        // year or semester from accountData.
        accountData = AccountRepository.getInstance(this).getAccount();
        showTitleFragment(getString(R.string.lsn_class_stu));


        // readIntent has to run before showLessonInfo, which relies on lessonJson and chkLib.
        // bindViews also has to run first, because showLessonInfo writes into the header text
        // views.
        readIntent();
        bindViews();


        setListeners();

        showLessonInfo();
    }

    /**
     * Shows the pager over the list, opened at row i. Setting the adapter again rebuilds every
     * page from the current students and positions.
     */
    private void showDetailPage(int i) {
        showTitleFragment(getString(R.string.lsn_class_detail_stu));
        detailLayout.setVisibility(View.VISIBLE);
        container.setAdapter(detailAdapter);
        container.setCurrentItem(i);
        selectedIndex = i;

    }


    /**
     * 點選小老師按鈕後.. <br>
     * index 選擇項目<br>
     * hasPos 該學生是否有小老師職務<br>
     * posIndex 要移除的小老師職務 id
     */
    private void togglePosition(int index, boolean hasPos, int posIndex) {

        // Getting or dropping the little teacher role is a single insert or delete. Starting one
        // short of the total means that one successful call brings pendingCount up to the target
        // and triggers the reload, provided posNames and posNos have the same length.
        pendingCount = posNames.length - 1;
        if (hasPos) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("是否要移除小老師職務？")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // posIndex holds the id of the student's position record, found on the
                            // detail page, and not an index into posNos.
                            deletePosition(posIndex);
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();

        } else {
            try {
                selectedIndex = index;
                PlanDetail studentItem = students.get(index);
                // The role name is the subject name followed by the little teacher string. The
                // detail page compares position text against this same string to tell whether the
                // student already has the role.
                String pos = subName + getString(R.string.lsn_little_teacher);
                posLib = "2";
                positionName = pos;
                JSONObject para = new JSONObject();
                para.put("stdid", studentItem.getStdId());
                para.put("posno", "");
                para.put("position", pos);
                para.put("seatno", studentItem.getSeatno());
                para.put("poslib", "2");
                para.put("lib", "2");


                insertPosition(para);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 點圖示編輯職務
     *
     * @param index  選擇項目
     * @param hasPos 該學生是否有職務
     */
    private void showPositionDialog(int index, final boolean[] hasPos, final int[] checkedIdArray) {
        // hasPos is the array the dialog ticks, so the dialog writes each change straight into it.
        // checkedIdArray holds, for each ticked slot, the id of the record to delete.
        selectedIndex = index;

        // Snapshot of the state before the dialog opens, kept so the confirm handler can compare
        // old and new state and the cancel paths can put it back.
        final boolean[] lsnPosCheckedItemArray = new boolean[hasPos.length];

        for (int i = 0; i < hasPos.length; i++) {
            lsnPosCheckedItemArray[i] = hasPos[i];
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.lsn_select_position)
                .setMultiChoiceItems(posNames, hasPos, new DialogInterface.OnMultiChoiceClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    }
                })
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 把確定後的checkedItem套入

                        pendingCount = 0;
                        for (int i = 0; i < hasPos.length; i++) {
                            AppLog.d(logTag, posNames[i] + " = " + hasPos[i]);
                            AppLog.d(logTag, posNames[i] + " = " + lsnPosCheckedItemArray[i]);
                            // hasPos now holds the state after the user's ticks and
                            // lsnPosCheckedItemArray holds the state before. Ticked now but not
                            // before means insert; ticked before but not now means delete;
                            // anything else counts as settled. For example, with three slots where
                            // only slot 1 was newly ticked, pendingCount reaches 2 here and the
                            // insert reply makes it 3.
                            if (hasPos[i]) {
                                if (lsnPosCheckedItemArray[i]) {
                                    pendingCount++;// 本來就有的不作變更，等最後計算待變更數量就好
                                    continue;
                                } else {
                                    // 沒有->有色，新增
                                    AppLog.d(logTag, "新增");
                                    try {
                                        PlanDetail studentItem = students.get(selectedIndex);
                                        posLib = "1";
                                        positionName = posNames[i];
                                        JSONObject para = new JSONObject();
                                        para.put("stdid", studentItem.getStdId());
                                        para.put("posno", posNos[i]);
                                        para.put("position", positionName);
                                        para.put("seatno", studentItem.getSeatno());
                                        para.put("poslib", posLib);
                                        // "2" when getExecutive reported this same class,
                                        // otherwise "1".
                                        para.put("lib", isClassMatched ? "2" : "1"); // 是否同班

                                        insertPosition(para);



                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                if (lsnPosCheckedItemArray[i]) {
                                    // 有->沒有色，移除
                                    AppLog.d(logTag, "移除");

                                    AppLog.d(logTag, "checkedIdArray[i] = " + checkedIdArray[i]);

                                    // Sends the id of the position record that the detail page
                                    // found for this slot.
                                    deletePosition(checkedIdArray[i]);
                                } else {
                                    pendingCount++;// 本來就沒有的不作變更，等最後計算待變更數量就好
                                }
                            }
                        }
                    }
                })
                .setNeutralButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Puts the pre-dialog ticks back into hasPos, because the dialog has
                        // already written the user's changes into that shared array.
                        System.arraycopy(lsnPosCheckedItemArray, 0, hasPos, 0, hasPos.length);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        System.arraycopy(lsnPosCheckedItemArray, 0, hasPos, 0, hasPos.length);
                    }
                })
                .show();
    }

    /**
     * 重建學生資料並重新取得職務
     */

    private void refreshStudents() {
        // A fresh map is needed because parseStdPositions appends position text to existing
        // entries; reusing the old map would repeat each position.
        studentMap = new HashMap<>();
        for (StudentInfo info : classStudents) {
            PlanDetail pd = new PlanDetail(
                    info.getBirthday(),
                    info.getClassNo(),
                    info.getStdId(),
                    info.getName(),
                    info.getSeatNo(),
                    info.getSex(),
                    info.getPic()
            );

            studentMap.put(info.getStdId(), pd);
        }
        // The reply arrives as "getStdPosition" in onSuccess, which fills the positions and
        // redraws both views.
        requestStudentPositions();
    }


    /**
     * 顯示課程資訊
     */
    private void showLessonInfo() {
        if (this.lessonJson != null) {
            try {
                // For clsno "305", clsGrade becomes "3" and clsSerial "05". A clsno shorter than
                // three characters makes substring throw, and the catch below logs it.
                if (chkLib.equals("10") || chkLib.equals("30")) {
                    clsno = lessonJson.has("clsno") ? lessonJson.getString("clsno") : "";
                    clsGrade = clsno.substring(0, 1);
                    clsSerial = clsno.substring(1, 3);
                    /**
                     * 取得班級學生
                     */
                    loadClassStudents();

                    requestPositionsByClass();
                    requestStudentPositions();
                } else {
                    lsnDate = lessonJson.getString("lsn_date");
                    // requestRollcall reads clsno as "" and lesson and clscode from lessonJson.
                    // A missing key throws JSONException, which the catch logs.
                    requestRollcall();
                }

                // subName is stored so that the little teacher role name can be built from it
                // later.
                subName = lessonJson.has("subname") ? (lessonJson.getString("subname")) : "";
                clsName = lessonJson.has("clsname") ? (lessonJson.getString("clsname")) : "";
                String clsname = lessonJson.has("clsname") ? (lessonJson.getString("clsname")) : "";
                String subname = lessonJson.has("subname") ? (lessonJson.getString("subname")) : "";
                String teas = lessonJson.has("teaStr") ? (lessonJson.getString("teaStr")) : "";
                String stime = lessonJson.has("stime") ? (lessonJson.getString("stime")) : "";
                String etime = lessonJson.has("etime") ? (lessonJson.getString("etime")) : "";
                // A "20" lesson shows the class name with the time range in the header and the
                // room description below it. Other lessons show the subject name with the time
                // range and the class name below it.
                if (chkLib.equals("20")) {
                    String room_desc = lessonJson.has("room_desc") ? (lessonJson.getString("room_desc")) : "";

                    clsText.setText(String.format("%s(%s-%s)", clsname, DateTools.formatTime(stime), DateTools.formatTime(etime)));
                    teaText.setText(teas);
                    lsnNameText.setText(room_desc);
                } else {
                    clsText.setText(String.format("%s(%s-%s)", subname, DateTools.formatTime(stime), DateTools.formatTime(etime)));
                    teaText.setText(teas);
                    lsnNameText.setText(clsname);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void bindViews() {
        clsText = (AlleTextView) findViewById(R.id.clsText);
        lsnNameText = (AlleTextView) findViewById(R.id.lsnNameText);
        teaText = (AlleTextView) findViewById(R.id.teaText);
        studentListView = (ListView) findViewById(R.id.studentListView);
        // studentAdapter has to be created before this runs, which onCreate does before calling
        // initData.
        studentListView.setAdapter(studentAdapter);
        detailLayout = (LinearLayout) findViewById(R.id.detail_layout);
        container = (ViewPager) findViewById(R.id.container);
        lsnLayout = (LinearLayout) findViewById(R.id.lsnLayout);
    }

    private void setListeners() {
        studentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showDetailPage(position);
            }
        });
    }


    /**
     * 解析获取執行秘書
     */
    private void parseExecutives(JSONArray rawData) throws JSONException {

        // An empty reply leaves posNos and posNames as they were, so the position dialog has
        // nothing new to list.
        if (rawData.length() < 1) {
            return;
        }
        // Only the first row is read. Its exe_no and exe_name hold comma-separated lists that are
        // split into the parallel arrays below.
        JSONObject item = rawData.getJSONObject(0);

        String no = item.getString("exe_no");//職務代碼
        String name = item.getString("exe_name");//職務名稱

        if (item.isNull("classid")) {
            isClassMatched = false;
        } else {
            if (item.getString("classid").equals(""))
                isClassMatched = false;
            else
                isClassMatched = item.getString("classid").equals(clsGrade + clsSerial); // 是否同班
        }

        // For example, exe_no "A,B" and exe_name "Leader,Helper" give posNos {"A","B"} and
        // posNames {"Leader","Helper"}. If either value is empty, the earlier arrays stay as they
        // were.
        if (!name.equals("") && !no.equals("")) {
            posNos = no.split(",");
            posNames = name.split(",");
        }

        //將職務編號 和職務名稱 放入map中

        for (int i = 0; i < posNos.length; i++) {
            posNameMap.put(posNos[i], posNames[i]);
        }

        AppLog.d(logTag, posNameMap + "");

    }

    /**
     * 解析获取學生資料 職務 <br>
     */

    private void parseStdPositions(JSONArray rawData) throws JSONException {
        // Rebuilt on every reply, so deleted positions drop off the detail pages.
        stdPositions = new ArrayList<>();


        // Makes two passes over the rows: first those whose poslib is "1", then those whose poslib
        // is "2". Within each student, positions of the first kind come before those of the
        // second.
        for (int seatNo = 1; seatNo < 3; seatNo++) {
            for (int i = 0; i < rawData.length(); i++) {

                JSONObject item = rawData.getJSONObject(i);
                Integer stdId = item.isNull("stdid") ? 0 : item.getInt("stdid");
                String posLib = item.isNull("poslib") ? "" : item.getString("poslib");
                String posNo = item.isNull("posno") ? "" : item.getString("posno");

                if (posLib.equals(String.valueOf(seatNo))) {

                    // A row with no stdid ends the current pass. Later rows with the same poslib
                    // are then skipped.
                    if (stdId == 0) break;
                    //如果包含此學生的id
                    if (studentMap.containsKey(stdId)) {

                        PlanDetail studentItem = studentMap.get(stdId);


                        // Joins several positions with commas; for example "Leader" and then
                        // "Helper" give "Leader,Helper". The list rows show this text.
                        if (!item.isNull("position")) {
                            if (studentItem.getPosition().equals(""))
                                studentItem.setPosition(item.getString("position"));
                            else
                                studentItem.setPosition(
                                        studentItem.getPosition() + "," + item.getString("position"));

                        }
                        studentMap.put(stdId, studentItem);


                    }

                    // Added even when the student is not in studentMap, so the detail pages can
                    // still match it by stdid.
                    StdPosition stdPosition = new StdPosition(
                            item.getInt("id"),
                            item.getInt("stdid"),
                            posNo,
                            item.getString("position"),
                            posLib
                    );

                    stdPositions.add(stdPosition);
                }
            }
        }

        AppLog.d(logTag, "stdPositionlist.size = " + stdPositions.size());

        // Takes its order from the map and then sorts by seatno as strings, so "10" comes before
        // "2".
        students = new ArrayList(studentMap.values());

        Collections.sort(students, new Comparator<PlanDetail>() {
            @Override
            public int compare(PlanDetail lhs, PlanDetail rhs) {
                return lhs.getSeatno().compareTo(rhs.getSeatno());
            }
        });

        studentAdapter.notifyDataSetChanged();
        // Setting the adapter again rebuilds every page. PagerAdapter keeps existing pages by
        // default, so notifyDataSetChanged alone would leave the old position text and ticks on
        // screen.
        container.setAdapter(detailAdapter);
        container.setCurrentItem(selectedIndex);


    }


    /**
     * 解析并显示学生资料
     */

    private void parseStudents(JSONArray rawData) throws JSONException {

        if (rawData.length() < 0) {
            return;
        }
        // Only the first row's detail_list is read. Each entry becomes a PlanDetail, with an empty
        // string or 0 for any missing key.
        JSONObject item = rawData.getJSONObject(0);
        JSONArray detail_list = item.has("detail_list") ? item.getJSONArray("detail_list") : new JSONArray();

        for (int i = 0; i < detail_list.length(); i++) {

            JSONObject data = detail_list.getJSONObject(i);
            String birthday = data.has("birthday") ? (data.getString("birthday")) : "";
            String clsno = data.has("clsno") ? (data.getString("clsno")) : "";
            int stdid = data.has("stdid") ? (data.getInt("stdid")) : 0;
            String name = data.has("name") ? (data.getString("name")) : "";
            String seatno = data.has("seatno") ? (data.getString("seatno")) : "";
            String sex = data.has("sex") ? (data.getString("sex")) : "";
            String pic = data.has("pic") ? (data.getString("pic")) : "";
            String abslib = data.has("abslib") ? (data.getString("abslib")) : "";
            String idno = data.has("idno") ? (data.getString("idno")) : "";


            PlanDetail studentItem = new PlanDetail(
                    birthday,
                    clsno,
                    stdid,
                    name,
                    seatno,
                    sex,
                    pic);

            // Looks up the class name by the student's clsno. The list rows show it only for "20"
            // lessons.
            BaseClassInfo cInfo = CourseCache.getInstance(this).findByName(clsno);
            if (cInfo != null) studentItem.setClassName(cInfo.getClassName());
            AppLog.d(logTag, "studentItem = " + studentItem);
            // Appends to students directly, without studentMap or sorting, so rows keep the order
            // the server sent.
            this.students.add(studentItem);
        }
        studentAdapter.notifyDataSetChanged();


    }

    //顯示標題頭
    private void showTitleFragment(String title) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fmt = fm.beginTransaction();
        // Adds the toolbar the first time and replaces it later, so only one title fragment stays
        // in the container. Because commitAllowingStateLoss is used, a commit made after the state
        // is saved does not throw.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            fmt.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            fmt.commitAllowingStateLoss();
        } else {
            fmt.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            fmt.commitAllowingStateLoss();
        }
    }

    //取得課堂點名學生資料
    private void requestRollcall() {

        JSONObject para = new JSONObject();
        try {

            para.put("schno", accountData.getSchno());
            para.put("lsndate", lsnDate);
            para.put("lesson", lessonJson.getString("lesson"));
            // Sends an empty clsno and uses the lesson's clscode as subno. The reply is handled as
            // "getrollcall".
            para.put("clsno", "");
            para.put("subno", lessonJson.getString("clscode"));
            para.put("chklib", chkLib);


            new ScoreMgtApi(this).getRollcall(session.getTargetUrlBase(), para, session.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates one page per student in students. Its view fields point at whichever page was bound
     * most recently; each page's listeners rely on the final position they captured, not on these
     * fields.
     */
    class DetailPagerAdapter extends PagerAdapter {
        private final LayoutInflater inflater;
        private ImageView detailImage;
        private AlleTextView detailName;
        private AlleTextView detailNo;
        private AlleTextView detailBirthday;
        private AlleTextView detailSex;
        private AlleTextView detailPosition;
        private ImageView positionEditIcon;
        private ImageView leftSwitchBtn;
        private ImageView rightSwitchBtn;
        private AlleTextView clsTitle;
        private AlleTextView clsText;
        private LinearLayout teaBtnLayout;
        private ImageView icon2;
        private AlleTextView libTeaText;

        private DetailPagerAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so comparing identity is
            // enough.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);

        }

        @Override
        public int getCount() {
            return students.size();
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {

            PlanDetail studentItem = students.get(position);

            AppLog.d(logTag, "StudentItem = " + studentItem.getPosition());


            // The view is inflated without a parent and then added to the container by hand, which
            // matches how destroyItem removes it.
            View view = inflater.inflate(R.layout.models_lsn_student_list_detail_item, null);

            initDetailView(view, studentItem, position);

            container.addView(view);


            return view;

        }

        private void initDetailView(View v, PlanDetail studentItem, final int position) {
            detailImage = (ImageView) v.findViewById(R.id.detail_image);
            detailName = (AlleTextView) v.findViewById(R.id.detail_name);
            detailPosition = (AlleTextView) v.findViewById(R.id.detail_position);
            positionEditIcon = (ImageView) v.findViewById(R.id.positionEditIcon);
            leftSwitchBtn = (ImageView) v.findViewById(R.id.leftSwitchBtn);
            rightSwitchBtn = (ImageView) v.findViewById(R.id.rightSwitchBtn);
            clsTitle = (AlleTextView) v.findViewById(R.id.clsTitle);
            clsText = (AlleTextView) v.findViewById(R.id.clsText);
            detailNo = (AlleTextView) v.findViewById(R.id.detail_no);
            detailBirthday = (AlleTextView) v.findViewById(R.id.detail_birthday);
            detailSex = (AlleTextView) v.findViewById(R.id.detail_sex);
            teaBtnLayout = (LinearLayout) v.findViewById(R.id.lilTeaBtn);
            icon2 = (ImageView) v.findViewById(R.id.icon2);
            libTeaText = (AlleTextView) v.findViewById(R.id.libTeaText);

            // "20" lessons hide the little teacher button and set the shared clsName to this
            // student's class. Every later page and the header field then use that value.
            if (chkLib.equals("20")) {
                teaBtnLayout.setVisibility(View.GONE);
                BaseClassInfo cInfo = CourseCache.getInstance(LsnStudentListActivity.this).findByName(studentItem.getClsno());
                if (cInfo != null) clsName = cInfo.getClassName();
            }


            //根據螢幕大小動態調整image大小
            detailImage.getLayoutParams().width = session.getScreenWidth() / 2;
            detailImage.getLayoutParams().height = session.getScreenWidth() / 2;

            clsTitle.getLayoutParams().width = session.getScreenWidth() * 2 / 5;
            clsText.setText(clsName);
            String noDetail = String.format("%s %s", studentItem.getSeatno(), "號");
            String bDate = DateTools.formatWithPattern(studentItem.getBirthday(), false, "7");
            int posId = 0;
            String posAll = "";
            String teaPos = subName + getString(R.string.lsn_little_teacher);
            boolean hasLittleTea = false; // 是否有小老師職務
            final boolean[] hasPos = new boolean[posNos.length];
            final int[] checkedIdArray = new int[posNos.length];


            // For example, with posNos {"A","B"} and this student having a row with posNo "B" and
            // id 17, hasPos becomes {false,true} and checkedIdArray {0,17}. Position names are
            // joined with "、" for display.
            for (StdPosition stdPosition : stdPositions) {
                if (stdPosition.getStdId().equals(studentItem.getStdId())) {
                    AppLog.d(logTag, "instantiateItem stdPosition = " + stdPosition.toString());
                    posAll = posAll.equals("") ? stdPosition.getPosition() : posAll.concat("、").concat(stdPosition.getPosition());
                    // A row whose text equals the subject's little teacher name marks the role and
                    // keeps its record id, so the button can delete it.
                    if (stdPosition.getPosition().equals(teaPos)) {
                        posId = stdPosition.id;
                        hasLittleTea = true;
                    }
                    for (int j = 0; j < posNos.length; j++) {
                        if (stdPosition.posNo.equals(posNos[j])) {
                            hasPos[j] = true;
                            checkedIdArray[j] = stdPosition.id;
                        }
                    }
                }

            }
            detailName.setText(studentItem.getName());
            detailNo.setText(noDetail);
            detailSex.setText(studentItem.getSex().equals("1") ? "男" : "女");
            detailBirthday.setText(bDate);
            PersonalPhotoLoader.showStudentPhoto(detailImage, accountData.getSchno(), studentItem.getStdId());
            detailPosition.setText(posAll);
            leftSwitchBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stays on the first page; the right button likewise stays on the last page,
                    // students.size() - 1.
                    if (position > 0) {
                        int pre = position - 1;
                        container.setCurrentItem(pre);
                    }
                }
            });

            rightSwitchBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (position < students.size() - 1) {
                        int next = position + 1;
                        container.setCurrentItem(next);
                    }
                }
            });

            // Copied into final locals so the click listener keeps this page's values.
            final boolean hasLittleTeaPos = hasLittleTea;
            final int finalSelectId = posId;

            teaBtnLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    togglePosition(position, hasLittleTeaPos, finalSelectId);
                }
            });
            // The label reads PlanDetail's positions rather than the stdPositions scan above. The
            // button's action uses hasLittleTeaPos from that scan.
            if (studentItem.positions.contains(teaPos)) {
                icon2.setVisibility(View.VISIBLE);
                libTeaText.setText("已指定為小老師");
            } else {
                icon2.setVisibility(View.GONE);
                libTeaText.setText("指定為小老師");
            }

            positionEditIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The arrays are shared with the dialog, so ticks kept after a cancel are
                    // restored into the same arrays this page will pass in next time.
                    showPositionDialog(position, hasPos, checkedIdArray);
                }
            });
        }
    }


    /**
     * One position record from getStdPosition. id is the key deletePosition sends, and posNo links
     * the record to a slot in posNos.
     */
    private class StdPosition {
        Integer id;
        Integer stdId;
        String posNo;
        String position;
        String posLib;

        public StdPosition(Integer id, Integer stdId, String posNo, String position, String posLib) {
            this.id = id;
            this.stdId = stdId;
            this.posNo = posNo;
            this.position = position;
            this.posLib = posLib;

        }

        public String getPosition() {
            return this.position;
        }

        public Integer getStdId() {
            return this.stdId;
        }


        @Override
        public String toString() {
            return "StdPosition{" +
                    "id=" + id +
                    ", stdid=" + stdId +
                    ", no='" + posNo + '\'' +
                    ", position='" + position + '\'' +
                    '}';
        }
    }

    /**
     * Rows are taken from students by position. getItem and getItemId are not used, because the
     * click listener only needs the row index to open the detail page.
     */
    public class StudentAdapter extends BaseAdapter {


        private final LayoutInflater inflater;

        public StudentAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return students.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View cv = convertView;
            // Inflates and caches the child views once per recycled row; a reused row takes its
            // holder from the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                cv = inflater.inflate(R.layout.models_lsn_student_list_item, parent, false);
                holder.photo = (RoundedImageView) cv.findViewById(R.id.image);

                holder.nameText = (AlleTextView) cv.findViewById(R.id.name);
                holder.numberText = (AlleTextView) cv.findViewById(R.id.number);
                holder.birthdayText = (AlleTextView) cv.findViewById(R.id.birthday);
                holder.sexText = (AlleTextView) cv.findViewById(R.id.sex);
                holder.positionText = (AlleTextView) cv.findViewById(R.id.position);
                holder.clsnoText = (AlleTextView) cv.findViewById(R.id.clsnoText);

                cv.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            //PlanDetail学生详情数据
            PlanDetail studentItem = students.get(position);

            PersonalPhotoLoader.showStudentPhoto(holder.photo,accountData.getSchno(),studentItem.getStdId());

            holder.nameText.setText(studentItem.getName());
            holder.numberText.setText(String.format("%s%s", studentItem.getSeatno(), getString(R.string.lsn_seat_no_unit)));

            String bDate = DateTools.formatWithPattern(studentItem.getBirthday(), true, "7");
            holder.birthdayText.setText(bDate);
            // Sex "1" is shown as male in blue; any other value is shown as female in pink.
            holder.sexText.setText(studentItem.getSex().equals("1") ? "男" : "女");
            holder.sexText.setTextColor(Color.parseColor(studentItem.getSex().equals("1") ? "#53b0ff" : "#ea8bb0"));
            holder.positionText.setText(studentItem.getPosition());

            // The class name column appears only for "20" lessons. Both branches set the
            // visibility because rows are reused.
            if (chkLib.equals("20")){
                holder.clsnoText.setVisibility(View.VISIBLE);
                holder.clsnoText.setText(studentItem.getClassName());
            }else {
                holder.clsnoText.setVisibility(View.GONE);
            }

            return cv;

        }
        class ViewHolder {
            RoundedImageView photo;
            AlleTextView nameText;
            AlleTextView numberText;
            AlleTextView birthdayText;
            AlleTextView sexText;
            AlleTextView positionText;
            AlleTextView clsnoText;
        }
    }

    private void readIntent() {
        try {
            // The lesson arrives as a JSON string in the "lsn" extra. If parsing fails, lessonJson
            // stays null and the dialog below lets the user leave through onCancel.
            String lsnJson = getIntent().getStringExtra("lsn");
            lessonJson = new JSONObject(lsnJson);
            chkLib = lessonJson.getString("chklib");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (lessonJson == null) {
            new AlertDialog.Builder(this)
                    .setTitle("課表資料有誤")
                    .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onCancel();
                        }
                    })
                    .show();
        }
    }

    private void loadClassStudents() {
        StudentStore store = StudentStore.getInstance(this);
        // Fills studentMap before any position reply so that parseStdPositions can attach
        // positions. A repeated stdid replaces the earlier entry.
        classStudents = store.listByNames(clsGrade, clsSerial);
        for (StudentInfo info : classStudents) {
            PlanDetail pd = new PlanDetail(
                    info.getBirthday(),
                    info.getClassNo(),
                    info.getStdId(),
                    info.getName(),
                    info.getSeatNo(),
                    info.getSex(),
                    info.getPic()
            );
            studentMap.put(info.getStdId(), pd);
        }

    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onCancel() {
        // Back first closes the detail pager and restores the list title; only a second back
        // closes the activity.
        if (detailLayout.getVisibility() == View.VISIBLE) {
            detailLayout.setVisibility(View.GONE);
            showTitleFragment(getString(R.string.lsn_class_stu));
        } else {
            finish();
        }
    }

    @Override
    public void onReset2() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                // Only the first back event is consumed; key-repeat events are handed to the
                // superclass.
                if (event.getRepeatCount() == 0) {
                    onCancel();
                    return true;
                }
                break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    protected void deletePosition(int checkId) {
        JSONObject para = new JSONObject();
        try {
            // Only the record id is sent; the reply is handled as "deleteStdPosition".
            para.put("id", checkId);

            new ScoreMgtApi(this).deleteStdPosition(session.getTargetUrlBase(), para, session.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void requestPositionsByClass() {
        JSONObject para = new JSONObject();
        try {
            para.put("seyear", accountData.getSeyear());
            para.put("sesem", accountData.getSesem());
            // The class id is grade plus serial, for example "3" + "05" = "305". The reply is
            // handled as "getExecutive".
            para.put("classid", clsGrade + clsSerial);

            new ScoreMgtApi(this).getExecutive(session.getTargetUrlBase(), para, session.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void requestStudentPositions() {
        JSONObject para = new JSONObject();
        try {
            para.put("seyear", accountData.getSeyear());
            para.put("sesem", accountData.getSesem());
            // Asks for the position records of this class; parseStdPositions handles the reply.
            para.put("clsno", clsno);

            new ScoreMgtApi(this).getStdPosition(session.getTargetUrlBase(), para, session.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void insertPosition(JSONObject param) {

        try {
            // Adds year, semester and class to the caller's object before sending; the reply is
            // handled as "insertStdPosition".
            param.put("seyear", accountData.getSeyear());
            param.put("sesem", accountData.getSesem());
            param.put("clsno", clsno);

            new ScoreMgtApi(this).insertStdPosition(session.getTargetUrlBase(), param, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(JSONObject error, String apiName) {
        AppLog.d(logTag, "失敗 = >  " + error);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity with the app, then keeps the same instance as session for server
        // URLs, tokens and screen width.
        SchoolApp app = SchoolApp.getInstance();
        app.registerActivity(this);

        setContentView(R.layout.models_lsn_student_list);
        this.session = SchoolApp.getInstance();
        // Both adapters have to exist before initData, because bindViews hands studentAdapter to
        // the list and later replies set detailAdapter on the pager.
        this.studentAdapter = new StudentAdapter(this);
        this.detailAdapter = new DetailPagerAdapter(this);
        this.initData();//初始化
    }

    @Override
    public void onSuccess(JSONArray rawData, String ApiName, JSONObject para) {
        AppLog.d(logTag, "成功 = > ApiName =  " + ApiName + " para = " + rawData);
        try {
            // Dispatches by API name. Any parse exception is caught and logged, so a bad reply
            // leaves the screen as it was.
            switch (ApiName) {
                case "getExecutive":
                    parseExecutives(rawData);
                    break;
                case "getStdPosition":
                    parseStdPositions(rawData);
                    break;
                case "insertStdPosition":
                    Toast.makeText(this, R.string.insert_success, Toast.LENGTH_SHORT).show();
                    pendingCount++;
                    // For example, with three slots where one was unchanged and two changed,
                    // pendingCount starts at 1, and the two successful replies bring it to 3,
                    // which reloads the roster.
                    if (pendingCount == posNos.length)
                        refreshStudents();
                    break;
                case "deleteStdPosition":
                    Toast.makeText(this, R.string.delete_success, Toast.LENGTH_SHORT).show();
                    pendingCount++;
                    if (pendingCount == posNos.length)
                        refreshStudents();
                    break;
                case "getrollcall":
                    parseStudents(rawData);
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
