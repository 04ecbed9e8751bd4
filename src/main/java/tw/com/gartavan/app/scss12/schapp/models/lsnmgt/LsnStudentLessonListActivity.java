/*
 * Shows one day of lessons per student and lets the user step the date back or forward. The
 * launching intent carries a JSON string under "data", and its "chklib" picks the mode. For "10",
 * the class's students come from StudentStore and their id numbers go into a newLsnadm request;
 * for "20", a getrollcall request is sent for the lesson and subject code. onSuccess turns each
 * reply into the shared items list, one JSON object per row, and installs a new StudentAdapter
 * that reads items and chkLib at bind time. Tapping a row opens LsnStudentLessonDetailActivity
 * with the intent JSON, the current date and that row's object.
 */
package tw.com.gartavan.app.scss12.schapp.models.lsnmgt;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import app.api.ScoreMgtApi;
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
import app.model.BaseClassInfo;
import app.model.StudentInfo;
import app.util.DateTools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader;

public class LsnStudentLessonListActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {

    private ImageView leftSwitchBtn;
    private ImageView rightSwitchBtn;
    private AlleTextView dateText;
    private RecyclerView recyclerView;

    private SchoolApp session;
    private AccountData userInfo;
    /**
     * Simple class name used as the log tag, e.g. "a.b.Foo" gives "Foo"; with no dot, lastIndexOf
     * returns -1 and the whole name is kept.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * Parsed intent payload; it is read again when a row is tapped and passed on unchanged to the
     * detail screen.
     */
    private JSONObject dataJson;
    private List<StudentInfo> students; //班上學生名單

    private String lsnDate;
    /**
     * Built only in mode "10", from the students list in the same order, and sent as the
     * "idnolist" parameter.
     */
    private JSONArray idNoList;
    /**
     * Rows shown by StudentAdapter. The show methods replace it with a new list rather than
     * editing it, so each newly installed adapter sees exactly one reply's rows.
     */
    private List<JSONObject> items = new ArrayList<>();
    /**
     * Mode code from the payload; updateDisplay and onBindViewHolder branch on it on every call.
     */
    private String chkLib;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.models_lsn_student_lesson_list);
        initData();
    }

    private void parseIntentData() {
        try {
            // A missing extra or text that is not valid JSON lands in the catch, and dataJson then
            // stays null.
            dataJson = new JSONObject(getIntent().getStringExtra("data"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initData() {
        session = SchoolApp.getInstance();
        userInfo = AccountRepository.getInstance(this).getAccount();
        parseIntentData();

        // The title and views must be set up before listeners are attached and before
        // updateDisplay, because both use the bound views.
        setTopTitle("學生課表");
        bindViews();
        setClickListeners();
        try {
            chkLib = dataJson.getString("chklib");
            lsnDate = dataJson.getString("lsn_date");
            // An empty "lsn_date" falls back to the value DateTools.currentTimestamp(8) returns.
            if(lsnDate.length()<1){
                lsnDate = DateTools.currentTimestamp(8);
            }

            if(chkLib.equals("10")){
                String clsno="";
                if(dataJson.has("clsno")){
                    clsno = dataJson.getString("clsno");
                }
                //取得班上學生名單
                if(!clsno.equals("")){
                    // clsno needs at least three characters: e.g. "305" gives grade "3" and class
                    // number "05".
                    String grade = clsno.substring(0,1);
                    String classNo = clsno.substring(1,3);
                    // The order of this list decides row order in showStudentList.
                    students = StudentStore.getInstance(this).listByNames(grade, classNo);
                    idNoList = new JSONArray();
                    for(int i=0; i<students.size(); i++){
                        String idno = students.get(i).getIdno();
                        idNoList.put(idno);
                    }
                }
            }

            // Runs only if every getString above succeeded; on a JSONException no request is sent
            // and the list stays empty.
            updateDisplay();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void updateDisplay(){
        String titleTex = DateTools.formatWithPattern(lsnDate,false,"7");
        dateText.setText(titleTex);

        // For any chklib other than "10" or "20", only the header date changes and no request is
        // made.
        if(chkLib.equals("10")) {
            requestLsnAdm(idNoList);
        } else if(chkLib.equals("20")){
            requestRollCall();
        }
    }




    private void bindViews() {
        recyclerView = findViewById(R.id.recyclerView);
        leftSwitchBtn = findViewById(R.id.leftSwitchBtn);
        rightSwitchBtn = findViewById(R.id.rightSwitchBtn);
        dateText = findViewById(R.id.dateText);
    }

    private void setClickListeners() {
        leftSwitchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap moves lsnDate one day and fetches again; the old rows stay on screen
                // until the reply arrives.
                lsnDate = DateTools.addDays(lsnDate,-1);
                updateDisplay();
            }
        });
        rightSwitchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lsnDate = DateTools.addDays(lsnDate, 1);
                updateDisplay();
            }
        });
    }

    //班級-整日課表
    private void showStudentList(JSONArray data) throws JSONException {
        // An empty reply clears items and installs an adapter with no rows.
        if (data.length() < 1) {
            items = new ArrayList<>();
            recyclerView.setAdapter(new StudentAdapter(this));
            return;
        } else {
            items = new ArrayList<>();

            // Only the first element is read; it maps each id number to that student's array of
            // lessons.
            JSONObject para = data.getJSONObject(0);
            // One row is built per student, even one with no lessons, who gets an empty
            // stdcls_list.
            for (int i=0; i<students.size(); i++) {
                StudentInfo std = students.get(i);
                //學生檔
                String stdname = std.getName();
                String sex = std.getSex();
                String seatno = std.getSeatNo();
                // Grade and class number joined back together, e.g. "3" + "05" = "305", which is
                // the key for the CourseCache lookup.
                String classid = std.getGrade().concat(std.getClassNo());
                String idno = std.getIdno();
                String clsname = "";

                BaseClassInfo aClass = CourseCache.getInstance(this).findByName(classid);
                if ( aClass != null ){
                    clsname = aClass.getClassName();
                }

                JSONArray stdclsList = new JSONArray();
                if (para.has(idno)) {
                    stdclsList = para.getJSONArray(idno);
                }

                // The lowercase key is checked after the exact one and wins if both exist; e.g.
                // "A123" is looked up as "A123", then as "a123".
                if (para.has(idno.toLowerCase())) {
                    stdclsList = para.getJSONArray(idno.toLowerCase());
                }

                JSONObject item = new JSONObject();
                item.put("name", stdname);
                item.put("sex", sex);
                item.put("seatno", seatno);
                item.put("cls", classid);
                item.put("classid", classid);
                item.put("idno", idno);
                item.put("clsname", clsname);
                item.put("stdid", std.getStdId());
                item.put("stdcls_list",stdclsList);
                items.add(item);

            }

            StudentAdapter adapter = new StudentAdapter(this);
            recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            recyclerView.setAdapter(adapter);
        }
    }

    //個人-整日課表
    private void showDetailList(JSONArray data) throws JSONException {
        if (data.length() < 1) {
            items = new ArrayList<>();
            recyclerView.setAdapter(new StudentAdapter(this));
            return;
        } else {
            // This local shadows the field. Only the first element's "detail_list" is used, and a
            // missing key yields an empty list.
            JSONObject dataJson = data.getJSONObject(0);
            JSONArray dataArray = new JSONArray();
            if(dataJson.has("detail_list")){
                dataArray = dataJson.getJSONArray("detail_list");
            }
            items = new ArrayList<>();
            for(int i=0; i<dataArray.length();i++){
                items.add(dataArray.getJSONObject(i));
            }


            StudentAdapter adapter = new StudentAdapter(this);
            recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            recyclerView.setAdapter(adapter);

        }
    }

    /**
     * Reads the outer items and chkLib live, so a new instance is created after each reply.
     */
    class StudentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;

        public StudentAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int i) {
            StudentHolder itemHolder = (StudentHolder)  holder;
            JSONObject item = items.get(i);
            try {
                // Missing keys become empty strings, so partial rows still bind.
                String seatno = item.has("seatno") ?  item.getString("seatno") : "";
                String stdname = item.has("name") ?  item.getString("name") : "";
                String sex = item.has("sex") ?  item.getString("sex") : "";
                // Only "1" selects the first label; any other value, including empty, selects the
                // second.
                if(sex.equals("1")){
                    sex = "(男)";
                } else{
                    sex = "(女)";
                }
                String orClsName = item.has("classname") ?  item.getString("classname") : "";
                // Joins the "classname" value and the seat number into the class line shown under
                // the name.
                String curClsName = String.format("原%s %s號",orClsName,seatno);
                JSONArray listAry = new JSONArray();
                if(item.has("stdcls_list")){
                    listAry = item.getJSONArray("stdcls_list");
                }
                // Holders are recycled, so lesson views from the row bound earlier are cleared
                // before this row's lessons are added.
                itemHolder.lsnLayout.removeAllViews();

                //加入課程
                for(int n =0; n<listAry.length(); n++){
                    JSONObject lsn = listAry.getJSONObject(n);
                    String stime = "";
                    String etime = "";
                    String clsName = "";
                    if(lsn.has("stime")){
                        stime = lsn.getString("stime");
                    }
                    if(lsn.has("etime")){
                        etime = lsn.getString("etime");
                    }
                    if(lsn.has("clsname")){
                        clsName = lsn.getString("clsname");
                    }

                    String fmStime = DateTools.formatTime(stime);
                    String fmEtime = DateTools.formatTime(etime);

                    // The time range is followed directly by the class name with no separator,
                    // e.g. start "-" end then the name.
                    String lsnTitle = String.format("%s-%s",fmStime,fmEtime);
                    lsnTitle = lsnTitle.concat(clsName);

                    // The root is null, so the inflated view takes its layout parameters only when
                    // added to lsnLayout.
                    View lsnView = inflater.inflate(R.layout.models_lsn_student_lesson_list_lesson_item,null,false);
                    AlleTextView lsnText = lsnView.findViewById(R.id.lsnText);
                    lsnText.setText(lsnTitle);

                    itemHolder.lsnLayout.addView(lsnView);
                }

                //區分班級/個人
                if(chkLib.equals("10")){
                    itemHolder.clsText.setVisibility(View.GONE);
                    String numText = String.format("%s號",seatno);
                    itemHolder.noText.setText(numText);

                    // "stdid" must be present; otherwise getInt throws and the catch below skips
                    // the remaining text updates for this row.
                    PersonalPhotoLoader.showStudentPhoto(itemHolder.photoImage, userInfo.getSchno(), item.getInt("stdid"));

                } else {
                    itemHolder.clsText.setVisibility(View.VISIBLE);
                    int rn = 0;
                    if(item.has("rn")){
                        rn = item.getInt("rn");
                    }

                    itemHolder.noText.setVisibility(View.GONE);
                }
                itemHolder.nameText.setText(stdname);
                itemHolder.clsText.setText(curClsName);
                itemHolder.sexText.setText(sex);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.models_lsn_student_lesson_list_item,parent,false);
            return new StudentHolder(itemView);
        }

        /**
         * Holds the row's views, looked up once per inflated row.
         */
        class StudentHolder  extends RecyclerView.ViewHolder {
            RelativeLayout rootLayout;
            RoundedImageView photoImage;
            AlleTextView nameText;
            AlleTextView sexText;
            AlleTextView noText;
            AlleTextView clsText;
            LinearLayout lsnLayout;

            StudentHolder(@NonNull View itemView) {
                super(itemView);
                rootLayout = itemView.findViewById(R.id.layout);
                photoImage = itemView.findViewById(R.id.image);
                noText = itemView.findViewById(R.id.noText);
                nameText = itemView.findViewById(R.id.nameText);
                sexText = itemView.findViewById(R.id.sexText);
                clsText = itemView.findViewById(R.id.clsText);
                lsnLayout = itemView.findViewById(R.id.lsnLayout);

                rootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is -1 while the holder is being removed or rebound, so the
                        // tap is ignored then.
                        if (getAdapterPosition() < 0) {
                            return;
                        }

                        Intent intent = new Intent(LsnStudentLessonListActivity.this,LsnStudentLessonDetailActivity.class);
                        intent.putExtra("lsn", dataJson.toString());
                        intent.putExtra("lsn_date",lsnDate);
                        // The tapped row's JSON is serialized, so the detail screen gets a copy of
                        // that row.
                        intent.putExtra("student", items.get(getAdapterPosition()).toString());
                        startActivity(intent);
                    }
                });
            }
        }
    }

    /**
     * Adds the toolbar fragment the first time and replaces it afterwards, so the container never
     * holds two.
     */
    private void setTopTitle(String title) {
        FragmentManager fmg = getSupportFragmentManager();
        FragmentTransaction ft = fmg.beginTransaction();

        if (fmg.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            // Allows the commit after state is saved instead of throwing IllegalStateException.
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            ft.commitAllowingStateLoss();
        }
    }
    private void requestRollCall() {

        JSONObject para = new JSONObject();
        try {
            para.put("schno", userInfo.getSchno());
            para.put("lsndate", lsnDate);
            // "lesson" and "clscode" must be in the payload; if either is missing, the
            // JSONException is caught below and nothing is sent.
            para.put("lesson", dataJson.getString("lesson"));
            para.put("clsno", "");
            para.put("subno", dataJson.getString("clscode"));
            para.put("chklib", chkLib);
            para.put("todaycls", "1");

            // onSuccess handles the reply named "getrollcall" by showing the detail list.
            new ScoreMgtApi(this).getRollcall(session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCancel() {
        // Back and cancel both just close this screen.
        this.finish();
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onReset2() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event closes the screen; auto-repeats go to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject param) {
        AppLog.log(tag, "成功 = > ApiName =  " + apiName + " para = " + para);

        try {
            // Dispatches by API name; a name matching neither case is ignored.
            switch (apiName) {
                case "getrollcall":
                    showDetailList(para);
                    //依點名呈現每一天畫面
                    break;
                case "newLsnadm":
                    showStudentList(para);
                    //列出班上所有同學
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(JSONObject reason, String apiName) {
        // Failures are only logged, and the list keeps its previous rows.
        AppLog.log(tag, "失敗 = >  " + reason);
    }

    //班級
    protected void requestLsnAdm(JSONArray idnoList) {
        JSONObject para = new JSONObject();
        try {
            para.put("schno", userInfo.getSchno());
            para.put("role", userInfo.getRole());
            para.put("seyear", userInfo.getSeyear());
            para.put("sesem", userInfo.getSesem());
            // Start and end are both the current date, so the request covers a single day.
            para.put("start_date", lsnDate);
            para.put("end_date", lsnDate);
            para.put("method", "act");
            para.put("idnolist", idnoList);
            new ScoreMgtApi(this).newLsnadm(session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
