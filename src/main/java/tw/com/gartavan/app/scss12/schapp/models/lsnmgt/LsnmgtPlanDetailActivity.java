/*
 * Shows one lesson's teaching plan for a chosen week, using the lesson JSON passed in the starting
 * intent. After setup, requestWeeks asks the server for the week list. onSuccess dispatches
 * replies by action string: the week list goes to parseWeekTypes, which stores the week count and
 * a type and then calls requestDetail. The detail reply goes to parseItems, which fills the shared
 * sections and pointItems lists that PlanItemAdapter and the point dialog read. Week changes from
 * the arrows or the week picker go through refreshWeekText, which asks for details again only once
 * a type is known.
 */
package tw.com.gartavan.app.scss12.schapp.models.lsnmgt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ScoreMgtApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Implements ApiCallback so that the ScoreMgtApi instances, which are built with this activity,
 * can report back through onSuccess and onFailure. ActionListener supplies onCancel, onConfirm and
 * onReset2, and both onCancel and onReset2 close the screen.
 */
public class LsnmgtPlanDetailActivity extends NetworkStatusActivity implements ApiCallback,ActionListener {

    /*
    * 先取得週次列表與計畫類型，再依選取週次取得教學計畫內容並以 RecyclerView 顯示
    * */
    private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".")+1);

    /**
     * App-wide singleton that supplies the server base URL and access token for every request, and
     * the prefix for relative resource paths.
     */
    private SchoolApp session;
    /**
     * Account of the signed-in user, loaded in initPage. Its role decides which buttons appear and
     * where point rows lead: "sch" gets the new-record actions, and any other role gets the
     * student record list.
     */
    private AccountData userInfo;
    /**
     * Lesson parsed from the "data" extra. It is the source of clsno and subno for both requests,
     * and it is passed on as a string to every screen opened from here.
     */
    private JSONObject lessonData;
    /**
     * Top-level plan sections in server order, one adapter row each. parseItems gives each one an
     * "isopen" flag, and the adapter reads this field directly, so replacing the list in
     * parseItems is picked up on the next notify.
     */
    private List<JSONObject> sections = new ArrayList<JSONObject>();
    /**
     * Every point from every section whose op_item is "1", flattened in order and tagged with
     * "canuse". Dialog row i matches pointItems index i.
     */
    private List<JSONObject> pointItems = new ArrayList<JSONObject>();

    // UI
    private AlleTextView
            classText,
            lessonNameText,
            teacherText,
            weekText;
    private LinearLayout weekButtonLayout;
    private ImageView
            leftSwitchButton,
            rightSwitchButton;

    private PlanItemAdapter adapter;
    private RecyclerView
            recyclerView;

    /**
     * Current week, 1-based. It comes from the "weekno" extra (default 1) or from the picker
     * result. The arrow buttons keep it between 1 and weekCount.
     */
    private int weekNo = 1;
    /**
     * Stays empty until the week list arrives. refreshWeekText checks for empty to hold back
     * detail requests, and requestDetail sends it as "type".
     */
    private String itemType = "";
    /**
     * Upper bound for the right arrow. It is 20 until parseWeekTypes replaces it with the length
     * of the week list.
     */
    private int weekCount= 20;


    /**********************************************************************/
    /**********************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The activity is registered with the session before the layout is set. initPage then runs
        // all setup that depends on that layout.
        super.onCreate(savedInstanceState);

        session = SchoolApp.getInstance();
        session.registerActivity(this);

        setContentView(R.layout.models_lsnmgt_plan_detail);

        initPage();
    }

    /**********************************************************************/
    /**********************************************************************/
    private void readIntentData() {
        // Only reads the extras. It must run before anything that touches lessonData, which is why
        // initPage calls it first.
        Intent intent = getIntent();
        String data = intent.getStringExtra("data");
        // The starting week is taken before parsing, so it is set even when the lesson JSON turns
        // out to be invalid.
        weekNo = intent.getIntExtra("weekno", 1);
        try {
            lessonData = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // On a parse failure lessonData stays null and this dialog is shown; initPage then stops
        // before bindHeaderViews and requestWeeks, and the dialog closes the screen.
        if(lessonData == null) {
            new AlertDialog.Builder(this)
                    .setTitle("課表資料有誤")
                    .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            onCancel();
                        }
                    })
                    .show();
        }
    }

    /**********************************************************************/
    /*
     * idArray - 選取項目 id
     * nameStr - 選取項目文字
     *
     * */
    private void openNewRecordSetting(int[] idArray, String nameStr){
        // Opens the new-record screen already filled from the plan. planId and planText come in
        // the same order, so the n-th id belongs to the n-th comma-separated name.
        Intent intent = new Intent(this, LsnmgtLearnRecordNewSettingActivity.class);

        intent.putExtra("lsn", lessonData.toString());
        intent.putExtra("isnew", true);
        intent.putExtra("fromPlan", true);

        intent.putExtra("planId", idArray);
        intent.putExtra("planText", nameStr);

        startActivity(intent);
    }
    /**
     * Opens the record linked to a point that already has a test method. Users with role "sch" get
     * the detail screen; other roles get the student's record list, keyed by their own user id.
     */
    private void openLearnRecord(JSONObject item){

        if(userInfo.getRole().equals("sch")){
            Intent intent = new Intent(this, LsnmgtLearnRecordDetailActivity.class);
            intent.putExtra("lsn", lessonData.toString());
            intent.putExtra("fromPlan", true);
            try {
                // If score_id is missing, the exception is only printed and the screen still opens
                // without that extra.
                intent.putExtra("score_id", item.getInt("score_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            startActivity(intent);
        }else{
            Intent intent = new Intent(this,LsnmgtLearnRecordListStudentActivity.class);
            intent.putExtra("stdid",userInfo.getUserid());
            intent.putExtra("data",lessonData.toString());
            intent.putExtra("fromPlan", true);
            try {
                intent.putExtra("score_id", item.getInt("score_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            startActivity(intent);
        }
    }

    /**********************************************************************/
    /**********************************************************************/
    private void initPage() {
        // The order matters. Parsing comes first so a bad lesson stops setup; the adapter must
        // exist before bindHeaderViews attaches it; and listeners are set only after
        // bindHeaderViews has found the views.
        readIntentData();
        if(lessonData == null)
            return;
        userInfo = AccountRepository.getInstance(this).getAccount();
        adapter = new PlanItemAdapter(this);

        setTopTitle("教學計畫");
        bindHeaderViews();
        setNavListeners();

        // At this point itemType is still empty, so refreshWeekText only sets the week label. The
        // first detail request comes later, from parseWeekTypes, once the week list reply arrives.
        requestWeeks();
        refreshWeekText();
    }

    /**
     * The open state is stored inside the section JSON, not in the view holder, so it survives
     * recycling and rebinding. A missing flag counts as closed, so the first tap opens the
     * section.
     */
    private void toggleItemOpen(int position) {
        JSONObject item = sections.get(position);

        boolean isOpen = false;
        try {
            if(item.has("isopen"))
                isOpen = item.getBoolean("isopen");
            item.put("isopen", !isOpen);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A full notify rebinds every row, and onBindViewHolder reads the new isopen value to set
        // the chevron and the sub-layout's visibility.
        adapter.notifyDataSetChanged();
    }


    /**
     * Builds fresh lists on every call instead of clearing the old ones. For example, section A
     * with op_item "1" and two points plus section B with op_item "0" gives sections of size 2 and
     * pointItems of size 2.
     */
    private void parseItems(JSONArray jsonArr) throws JSONException {
        sections = new ArrayList<>();
        pointItems = new ArrayList<>();

        for (int si = 0; si < jsonArr.length(); si++) {

            JSONObject item = jsonArr.getJSONObject(si);

            String opItem = "";
            if(item.has("op_item"))
                opItem = item.getString("op_item");

            if(opItem.equals("1")) {

                JSONArray pntList = new JSONArray();

                if(item.has("pnt_list"))
                    pntList = item.getJSONArray("pnt_list");

                for (int pi = 0; pi < pntList.length(); pi++) {
                    JSONObject pntItem = pntList.getJSONObject(pi);

                    String pntItemNo = "";
                    if(pntItem.has("item_no"))
                        pntItemNo = pntItem.getString("item_no");

                    String pntCtxt = "";
                    if(pntItem.has("context"))
                        pntCtxt = pntItem.getString("context");

                    String testMethod = "";
                    if(pntItem.has("test_meth"))
                        testMethod = pntItem.getString("test_meth");

                    // 沒有評量方式，就允許使用者新增評量歷程
                    boolean canuse = testMethod.equals("");
                    pntItem.put("canuse", canuse);

                    pointItems.add(pntItem);
                }
            }

            // Each reload, including every week change, starts all sections collapsed, because
            // this overwrites any earlier isopen value.
            item.put("isopen", false);
            sections.add(item);
        }

        // The adapter reads the sections field, so notifying after the reassignment is enough for
        // it to show the new list.
        adapter.notifyDataSetChanged();
    }

    /**********************************************************************/
    /**********************************************************************/
    private void bindHeaderViews() {
        // These views must exist before setNavListeners and refreshWeekText, both of which use
        // them.
        classText = findViewById(R.id.clsText);
        lessonNameText = findViewById(R.id.lsnNameText);
        teacherText = findViewById(R.id.teaText);
        weekButtonLayout = findViewById(R.id.weekBtn);
        leftSwitchButton = findViewById(R.id.leftSwitchBtn);
        rightSwitchButton = findViewById(R.id.rightSwitchBtn);
        weekText = findViewById(R.id.weekText);
        recyclerView = findViewById(R.id.recyclerView);

        // 初始化 recyclerView
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL,false));
        // The adapter is attached while it is still empty. Rows appear once parseItems fills
        // sections and notifies.
        recyclerView.setAdapter(adapter);

        try {
            // Any missing key becomes an empty string, so the header still renders with blank
            // parts.
            String cls_name = lessonData.has("clsname") ? lessonData.getString("clsname") : "";
            String subName = lessonData.has("subname") ? lessonData.getString("subname") : "";
            String teaStr = lessonData.has("teaStr") ? lessonData.getString("teaStr") : "";
            String stime = lessonData.has("stime") ? lessonData.getString("stime") : "";
            String etime = lessonData.has("etime") ? lessonData.getString("etime") : "";

            // class text
            String timeStr = DateTools.formatTime(stime);
            String timeStr2 = DateTools.formatTime(etime);
            // The class line is the subject name followed by the start and end times, each
            // formatted by DateTools, in the form name(start-end).
            String clsStr = String.format("%s(%s-%s)", subName, timeStr, timeStr2);

            classText.setText(clsStr);
            teacherText.setText(teaStr);
            lessonNameText.setText(cls_name);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called with the week list reply. Each entry overwrites itemType, so the type of the last
     * entry is kept; for three entries it is the third one's type. On an empty array weekCount
     * becomes 0, which blocks the right arrow, and itemType keeps its old value.
     */
    private void parseWeekTypes(JSONArray dataArr) throws JSONException {
        weekCount = dataArr.length();
        for (int i = 0; i < dataArr.length(); i++) {
            JSONObject item = dataArr.getJSONObject(i);
            itemType = item.has("type") ? item.getString("type") : "";
        }

        // A detail request is sent here whether or not itemType was set, which is what triggers
        // the first content load.
        requestDetail();
    }

    /**********************************************************************/
    /**********************************************************************/
    private void setNavListeners() {
        // Opens the week picker. Request code 100 must match the check in onActivityResult.
        weekButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LsnmgtPlanDetailActivity.this, LsnmgtPlanListActivity.class);
                intent.putExtra("data", lessonData.toString());
                startActivityForResult(intent, 100);
            }
        });

        leftSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops at week 1. A tap on week 1 does nothing, so no request is sent.
                if(weekNo > 1) {
                    weekNo -= 1;
                    refreshWeekText();
                }
            }
        });

        rightSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops at weekCount. For example, with 18 weeks and weekNo 18 a right tap does
                // nothing; with 18 weeks and weekNo 17 it moves to 18 and reloads.
                if(weekNo < weekCount) {
                    weekNo += 1;
                    refreshWeekText();
                }
            }
        });
    }

    /**********************************************************************/
    /**********************************************************************/
    private void setTopTitle(String title) {
        // Adds the toolbar fragment the first time and replaces it on later calls.
        // commitAllowingStateLoss lets the commit go through even after the state has been saved.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title,4));
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title,4));
            ft.commitAllowingStateLoss();
        }
    }

    /**********************************************************************/
    /**********************************************************************/
    private void refreshWeekText() {
        // For example, weekNo 3 gives the label "第 3 週".
        String weekStr = String.format("第 %d 週", weekNo);
        weekText.setText(weekStr);

        // The guard keeps detail requests from going out before the week list has supplied a type.
        // Once the type is set, every week change reloads the content.
        if(!itemType.equals(""))
            requestDetail();
    }



    /**********************************************************************/
    /**********************************************************************/
    protected void requestWeeks(){
        // Sent once from initPage. The reply arrives in onSuccess and is handled there under the
        // action "getnieplt_list".
        JSONObject para = new JSONObject();
        try {
            String clsno = lessonData.has("clsno") ? lessonData.getString("clsno") : "";
            // The year is the first character of clsno; for example, clsno "701" gives year "7".
            // An empty clsno makes substring throw, and the catch below swallows that, so no
            // request is sent.
            String year = clsno.substring(0,1);

            para.put("schno",userInfo.getSchno());
            para.put("method","getWeeksNieplt");
            para.put("seyear",userInfo.getSeyear());
            para.put("sesem",userInfo.getSesem());
            para.put("year",year);
            para.put("classid",clsno);
            // get throws if subno is absent. That exception is also caught, so the request is
            // skipped without any message.
            para.put("subno",lessonData.get("subno"));

            ScoreMgtApi api = new ScoreMgtApi(this);
            api.getNiepltList(session.getTargetUrlBase(),para,session.getAccessToken());
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Same parameters as requestWeeks, plus the stored type and the current week. The reply is
     * handled in onSuccess under "getnieplt_app".
     */
    protected void requestDetail(){
        JSONObject para = new JSONObject();
        try {
            String clsno = lessonData.has("clsno") ? lessonData.getString("clsno") : "";
            String year = clsno.substring(0,1);

            para.put("schno",userInfo.getSchno());
            para.put("method","getNiepltDetail");
            para.put("seyear",userInfo.getSeyear());
            para.put("sesem",userInfo.getSesem());
            para.put("year",year);
            para.put("classid",clsno);
            para.put("subno",lessonData.get("subno"));
            para.put("type",itemType);
            para.put("week",weekNo);

            ScoreMgtApi api = new ScoreMgtApi(this);
            api.getNieplt(session.getTargetUrlBase(),para,session.getAccessToken());
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**********************************************************************/
    /**********************************************************************/
    @Override
    public void onCancel() {
        finish();
    }

    /**********************************************************************/
    /**********************************************************************/
    @Override
    public void onConfirm() {}

    /**********************************************************************/
    /**********************************************************************/
    @Override
    public void onReset2() {
        // A reset from the toolbar closes the screen, the same as cancelling.
        onCancel();
    }

    /**********************************************************************/
    /**********************************************************************/

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from the week picker is handled. The week it returns is used as is,
        // with 1 as the default, and the content is reloaded through refreshWeekText.
        if(requestCode == 100 && resultCode == RESULT_OK) {
            weekNo = data.getIntExtra("weekno", 1);
            refreshWeekText();
        }
    }


    /**********************************************************************/
    /**********************************************************************/
    // 多選點檢項目 dialog
    private void showPointSelectDialog() {
        // Rows are built from pointItems in order, so a row index can be used directly as a
        // pointItems index when the dialog is confirmed.
        final String[] items = new String[pointItems.size()];
        // All rows start unchecked. The listener below updates this array as rows are toggled.
        final boolean[] checkItems = new boolean[pointItems.size()];;
        for(int i=0; i<pointItems.size(); i++) {
            JSONObject item = pointItems.get(i);
            try {
                String itemno = item.has("item_no")? item.getString("item_no") : "";
                String context = item.has("context")? item.getString("context") : "";
                // A point with no context shows as an empty row.
                items[i] = context;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setMultiChoiceItems(items, checkItems, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // 把選項加到 checkItems 裡保存起來
                checkItems[which] = isChecked;
            }
        });
        builder.setPositiveButton("確定", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialogInterface, int i)
            {
                // Collects the checked points in row order. For example, if rows 0 and 2 are
                // checked and their contexts are "A" and "C", the ids are [id0, id2] and the name
                // is "A,C".
                String nameStr = "";

                try {

                    ArrayList<Integer> pointIDArr = new ArrayList<>();
                    for(int ii=0; ii<checkItems.length; ii++) {
                        if(checkItems[ii]) {
                            JSONObject item = pointItems.get(ii);
                            // A checked point without an id or context throws. The catch then ends
                            // the handler, and nothing is opened.
                            int id = item.getInt("id");
                            String context = item.getString("context");
                            pointIDArr.add(id);

                            if(nameStr.equals(""))
                                nameStr = context;
                            else
                                nameStr = String.format("%s,%s", nameStr, context);
                        }
                    }

                    // The ids are copied into an int array because openNewRecordSetting passes
                    // them as an int[] extra.
                    int[] pointIDArrInt = new int[pointIDArr.size()];
                    for(int k=0; k < pointIDArr.size(); k++)
                        pointIDArrInt[k]= pointIDArr.get(k);

                    // The standard AlertDialog button closes the dialog even here, so after the
                    // toast the user has to open the dialog again.
                    if(pointIDArr.size() < 1) {
                        Toast.makeText(LsnmgtPlanDetailActivity.this, "請選擇項目", Toast.LENGTH_LONG).show();
                        return;
                    }else {
                        openNewRecordSetting(pointIDArrInt, nameStr);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // A null listener means "取消" only closes the dialog.
        builder.setNeutralButton("取消",null);

        AlertDialog dialog=builder.create();

        // getListView can be used once the dialog has been created. Rows are added to it while the
        // dialog is shown.
        ListView listView=dialog.getListView();

        // Each row is checked as the list adds it. Points whose canuse flag is false, meaning they
        // already have a test method, are disabled so they cannot be checked.
        listView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View childView) {
                // The multi-choice rows of an AlertDialog are CheckedTextView instances, which is
                // why this cast is made.
                CheckedTextView child = (CheckedTextView) childView;
                CharSequence rowText = child.getText();
                List list = Arrays.asList(items);
                // The row is matched back to its point by text. Duplicate row texts always resolve
                // to the first occurrence, so a duplicate row takes the canuse flag of the first
                // one.
                int itemIndex  = list.indexOf(rowText);

                AppLog.log(className, "itemIndex = " + itemIndex);
                JSONObject item = pointItems.get(itemIndex);
                boolean canUse = false;
                // 沒有評量方式，就允許使用者新增評量歷程
                try {
                    if(item.has("canuse"))
                        canUse = item.getBoolean("canuse");

                    if(canUse == false) {
                        child.setEnabled(false);
                        // Removing the row's own click listener goes together with disabling it,
                        // so this row does not react to taps.
                        child.setOnClickListener(null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {

            }
        });

        dialog.show();
    }


    /**********************************************************************/
    /**********************************************************************/
    @Override
    public void onSuccess(JSONArray dataArr, String action, JSONObject response) throws JSONException {

        // The log shows every reply's action and data before dispatch.
        AppLog.log(className, "ApiName = " + action + " para = " + dataArr);

        // Only the two known actions are handled. Any other action string is ignored.
        switch (action) {
            case "getnieplt_list":
                parseWeekTypes(dataArr);
                break;
            case "getnieplt_app":
                parseItems(dataArr);
                break;
        }
    }

    @Override
    public void onFailure(JSONObject jsonObject, String apiName) {

    }

    /**********************************************************************/
    /**********************************************************************/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press, not auto-repeats, closes the screen through onCancel. Other
        // keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**********************************************************************/
    /**********************************************************************/
    public class PlanItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Created once from the activity context and reused for row layouts and for the sub-rows
         * built during each bind.
         */
        private final LayoutInflater inflater;
        private final Context context;

        public PlanItemAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }


        @Override
        public int getItemCount() {
            // Reads the outer sections field each time, so it follows the list that parseItems
            // assigned.
            return sections.size();
        }

        /**
         * Click listeners are set once per holder. They find the current row through
         * getAdapterPosition, so recycled holders act on the right section.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            LinearLayout itemLayout;
            ImageView chevronIcon;
            AlleTextView titleText;
            AlleTextView contentText;
            LinearLayout subLayout;
            RelativeLayout countLayout;
            ImageView countIcon;
            AlleTextView countText;
            AlleTextView newButton;
            RelativeLayout newLayout;

            ItemViewHolder(View itemView) {
                super(itemView);
                itemLayout = (LinearLayout) itemView.findViewById(R.id.layout);
                chevronIcon = (ImageView) itemView.findViewById(R.id.chevIcon);
                titleText = (AlleTextView) itemView.findViewById(R.id.titleText);
                contentText = (AlleTextView) itemView.findViewById(R.id.contentText);
                subLayout = (LinearLayout) itemView.findViewById(R.id.subLayout);
                countLayout = (RelativeLayout) itemView.findViewById(R.id.countLayout);
                countIcon = (ImageView) itemView.findViewById(R.id.countIcon);
                countText = (AlleTextView) itemView.findViewById(R.id.countText);
                newButton = (AlleTextView) itemView.findViewById(R.id.newBtn);
                newLayout = (RelativeLayout) itemView.findViewById(R.id.newLayout);

                // Item Layout 點擊事件
                itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping a row only flips its stored open state. For op_show "1" rows the
                        // sub-layout is hidden regardless of that state.
                        toggleItemOpen(getAdapterPosition());
                    }
                });

                // new 按鈕點擊事件
                newButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dialog lists the points from every section in pointItems, not only
                        // the one this button belongs to.
                        showPointSelectDialog();
                    }
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_lsnmgt_plan_detail_item, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Holders are recycled. For that reason every bind first hides the badge and the
            // new-button area and resets the sub-layout to vertical before applying this section's
            // flags.
            JSONObject item = sections.get(position);
            ItemViewHolder itemViewHolder = (ItemViewHolder)holder;

            try {
                String opShow = item.has("op_show") ? item.getString("op_show") : "";
                String title = item.has("title") ? item.getString("title") : "";

                // 隱藏版型
                itemViewHolder.countLayout.setVisibility(View.GONE);
                itemViewHolder.newLayout.setVisibility(View.GONE);
                itemViewHolder.subLayout.setOrientation(LinearLayout.VERTICAL);

                // 直接顯示內容 & 隱藏 chevron
                if(opShow.equals("1")) {
                    // When op_show is "1", the section shows its title and HTML text directly,
                    // with no chevron and no sub-rows.
                    itemViewHolder.chevronIcon.setVisibility(View.GONE);
                    itemViewHolder.contentText.setVisibility(View.VISIBLE);
                    itemViewHolder.subLayout.setVisibility(View.GONE);

                    String text = item.has("text") ? item.getString("text") : "";
                    itemViewHolder.titleText.setText(title);
                    // The text is read as HTML, so markup in the server's "text" field is
                    // rendered.
                    itemViewHolder.contentText.setText(Html.fromHtml(text));

                    // 只有 sch 角色顯示 newLayout
                    if(userInfo.getRole().equals("sch"))
                    itemViewHolder.newLayout.setVisibility(View.VISIBLE);
                    else
                        itemViewHolder.newLayout.setVisibility(View.GONE);
                }
                // 正常顯示
                else {
                    // Expandable section. Its sub-rows are rebuilt from scratch below, so rows
                    // from a previously bound section do not remain.
                    itemViewHolder.chevronIcon.setVisibility(View.VISIBLE);
                    itemViewHolder.contentText.setVisibility(View.GONE);
                    itemViewHolder.subLayout.removeAllViews();

                    // 判斷要不要隱藏子選單
                    boolean isOpen = false;
                    if(item.has("isopen"))
                        isOpen = item.getBoolean("isopen");

                    // Only the visibility changes with the open state. The sub-rows are built
                    // either way.
                    if(isOpen) {
                        itemViewHolder.subLayout.setVisibility(View.VISIBLE);
                        itemViewHolder.chevronIcon.setImageResource(R.drawable.icon_chevron_up);
                    } else {
                        itemViewHolder.subLayout.setVisibility(View.GONE);
                        itemViewHolder.chevronIcon.setImageResource(R.drawable.icon_chevron_down);
                    }

                    // Each flag is active only when it equals "1". Each active block below clears
                    // the sub-layout first, so when several are set only the last active block's
                    // rows remain. For example, op_item "1" with op_text "1" shows just the text
                    // row.
                    String opItem = item.has("op_item") ? item.getString("op_item") : "";
                    String opTeam = item.has("op_team") ? item.getString("op_team") : "";
                    String opText = item.has("op_text") ? item.getString("op_text") : "";
                    String opUpfile = item.has("op_upfile") ? item.getString("op_upfile") : "";

                    // 點檢項目
                    if(opItem.equals("1")) {
                        // This local variable hides the activity's itemType field. It decides only
                        // the badge's look and the colour of the point numbers.
                        String itemType = item.has("op_item_type") ? item.getString("op_item_type") : "";

                        JSONArray pntList = new JSONArray();
                        if(item.has("pnt_list"))
                            pntList = item.getJSONArray("pnt_list");

                        int pntListCount = pntList.length();
                        // This is the colour used when op_item_type matches none of the cases
                        // below.
                        int iconColor = Color.parseColor("#88af55");
                        // The badge shows the number of points, for example "3" for three points,
                        // and is hidden when there are none.
                        if(pntListCount > 0) {
                            itemViewHolder.countLayout.setVisibility(View.VISIBLE);
                            itemViewHolder.countText.setText(String.valueOf(pntListCount));

                            // The item type selects a colour and a matching circle icon. Some
                            // types share the same pair.
                            switch(itemType) {
                                case "01":
                                    iconColor = Color.parseColor("#88af55");
                                    itemViewHolder.countIcon.setImageResource(R.drawable.icon_circle_green);
                                    break;
                                case "02":
                                    iconColor = Color.parseColor("#f15193");
                                    itemViewHolder.countIcon.setImageResource(R.drawable.icon_circle_pink);
                                    break;
                                case "03":
                                    iconColor = Color.parseColor("#14c4d6");
                                    itemViewHolder.countIcon.setImageResource(R.drawable.icon_circle_blue);
                                    break;
                                case "04":
                                    iconColor = Color.parseColor("#ff9900");
                                    itemViewHolder.countIcon.setImageResource(R.drawable.icon_circle_orange);
                                    break;
                                case "05":
                                    iconColor = Color.parseColor("#14c4d6");
                                    itemViewHolder.countIcon.setImageResource(R.drawable.icon_circle_blue);
                                    break;
                                case "06":
                                    iconColor = Color.parseColor("#ff9900");
                                    itemViewHolder.countIcon.setImageResource(R.drawable.icon_circle_orange);
                                    break;
                            }
                        } else {
                            itemViewHolder.countLayout.setVisibility(View.GONE);
                        }

                        itemViewHolder.subLayout.removeAllViews();

                        for (int i = 0; i < pntList.length(); i++) {
                            JSONObject pntItem = pntList.getJSONObject(i);
                            String pntItemNo = pntItem.has("item_no") ? pntItem.getString("item_no") : "";
                            String pntCtxt = pntItem.has("context") ? pntItem.getString("context") : "";
                            String testMethod = pntItem.has("test_meth") ? pntItem.getString("test_meth") : "";

                            // The layout is inflated without a parent and added to the sub-layout
                            // at the end of each loop pass.
                            View pntItemView = inflater.inflate(R.layout.models_lsnmgt_plan_detail_item_horz_item, null, false);
                            AlleTextView subTitleText = (AlleTextView) pntItemView.findViewById(R.id.subTitleText);
                            AlleTextView subContentText = (AlleTextView) pntItemView.findViewById(R.id.subContentText);
                            AlleTextView newBtn = (AlleTextView) pntItemView.findViewById(R.id.newBtn);
                            AlleTextView testText = (AlleTextView) pntItemView.findViewById(R.id.testText);

                            subTitleText.setText(pntItemNo);
                            // The point number takes the same colour as the section's badge.
                            subTitleText.setTextColor(iconColor);
                            subContentText.setText(pntCtxt);

                            if(opItem.equals("0")) {
                                newBtn.setVisibility(View.GONE);
                                testText.setVisibility(View.GONE);

                            }
                            else if(!userInfo.getRole().equals("sch")) {
                                // For roles other than "sch", nothing can be created. A point that
                                // has a test method shows it in parentheses and opens the linked
                                // record.
                                newBtn.setVisibility(View.GONE);

                                if(testMethod.equals("")) {
                                    testText.setVisibility(View.GONE);
                                } else {
                                    testText.setVisibility(View.VISIBLE);
                                    testText.setText(String.format("(%s)", testMethod));
                                    // The point is copied into a final local so the anonymous
                                    // listener can capture this iteration's object.
                                    final JSONObject point = pntItem;
                                    testText.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            openLearnRecord(point);
                                        }
                                    });
                                }
                            } else {
                                // For "sch": a point with no test method gets a button to create a
                                // record for that single point. A point with a test method shows
                                // it and opens the existing record.
                                if(testMethod.equals("")) {
                                    newBtn.setVisibility(View.VISIBLE);
                                    testText.setVisibility(View.GONE);

                                    final JSONObject point = pntItem;
                                    newBtn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            try {
                                                // A one-element array lets single-point creation use
                                                // the same path as the multi-select dialog.
                                                int[] pointIDArr = new int[]{point.getInt("id")};
                                                String nameStr = point.getString("context");
                                                openNewRecordSetting(pointIDArr, nameStr);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                } else {
                                    newBtn.setVisibility(View.GONE);
                                    testText.setVisibility(View.VISIBLE);
                                    testText.setText(String.format("(%s)", testMethod));

                                    final JSONObject point = pntItem;
                                    testText.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            openLearnRecord(point);
                                        }
                                    });
                                }

                            }

                            itemViewHolder.subLayout.addView(pntItemView);
                        }

                    }

                    // 小組列表
                    if(opTeam.equals("1")) {
                        // Each team becomes one untitled row. For example, team_subname "A" with
                        // team_cls_num 3 gives "A 3 節"; a missing count shows as 0.
                        JSONArray teamList = new JSONArray();
                        if(item.has("team_list"))
                            teamList = item.getJSONArray("team_list");

                        itemViewHolder.subLayout.removeAllViews();


                        for (int i = 0; i < teamList.length(); i++) {
                            JSONObject teamItem = teamList.getJSONObject(i);


                            String teamName = teamItem.has("team_subname") ? teamItem.getString("team_subname") : "";
                            int teamCount = teamItem.has("team_cls_num") ? teamItem.getInt("team_cls_num") : 0;

                            String subContentStr = String.format("%s %d 節", teamName, teamCount);

                            View teamItemView = inflater.inflate(R.layout.models_lsnmgt_plan_detail_item_horz_item, null, false);
                            AlleTextView subTitleText = (AlleTextView) teamItemView.findViewById(R.id.subTitleText);
                            AlleTextView subContentText = (AlleTextView) teamItemView.findViewById(R.id.subContentText);

                            // 不顯示標題
                            subTitleText.setVisibility(View.GONE);

                            subContentText.setText(subContentStr);

                            itemViewHolder.subLayout.addView(teamItemView);
                        }

                    }

                    // 文字內容
                    if(opText.equals("1")) {
                        // An empty text still clears the sub-layout but adds no row, so the open
                        // section appears empty.
                        String text = item.has("text") ? item.getString("text") : "";

                        itemViewHolder.subLayout.removeAllViews();

                        if(!text.equals("")) {
                            View teamItemView = inflater.inflate(R.layout.models_lsnmgt_plan_detail_item_horz_item, null, false);
                            AlleTextView subTitleText = (AlleTextView) teamItemView.findViewById(R.id.subTitleText);
                            AlleTextView subContentText = (AlleTextView) teamItemView.findViewById(R.id.subContentText);

                            // 不顯示標題
                            subTitleText.setVisibility(View.GONE);

                            subContentText.setText(Html.fromHtml(text));

                            itemViewHolder.subLayout.addView(teamItemView);
                        }

                    }


                    // 資源列表
                    if(opUpfile.equals("1")) {
                        // Each resource becomes a small tile with a label and a name, and tapping
                        // it opens its URI with ACTION_VIEW.
                        JSONArray rsrcList = new JSONArray();
                        if(item.has("rsrc_list"))
                            rsrcList = item.getJSONArray("rsrc_list");
                        // Resources are laid out in a row; the orientation is reset to vertical at
                        // the start of every bind.
                        itemViewHolder.subLayout.setOrientation(LinearLayout.HORIZONTAL);

                        itemViewHolder.subLayout.removeAllViews();


                        for (int i = 0; i < rsrcList.length(); i++) {
                            JSONObject resourceItem = rsrcList.getJSONObject(i);

                            String nameStr = "";
                            String linkStr = "";
                            String pathStr = "";
                            int shareId = 0;

                            if (resourceItem.has("share_id"))
                                shareId = resourceItem.getInt("share_id");
                            if (resourceItem.has("name"))
                                nameStr = resourceItem.getString("name");
                            if (resourceItem.has("link"))
                                linkStr = resourceItem.getString("link");
                            if (resourceItem.has("path"))
                                pathStr = resourceItem.getString("path");

                            // Explicit wrap_content params let the tiles sit side by side in the
                            // horizontal row.
                            View resourceItemView = inflater.inflate(R.layout.models_lsnmgt_plan_detail_item_verti_item, null, false);
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                            );
                            // setMarginEnd takes pixels, so the gap between tiles is 4 px whatever
                            // the screen density.
                            lp.setMarginEnd(4);

                            resourceItemView.setLayoutParams(lp);

                            AlleTextView subTitleText = (AlleTextView) resourceItemView.findViewById(R.id.subTitleText);
                            AlleTextView subContentText = (AlleTextView) resourceItemView.findViewById(R.id.subContentText);

                            // 共用資源
                            if(shareId != 0) {
                                subTitleText.setText("共享資源");
                                subTitleText.setBackgroundColor(Color.parseColor("#DC96A0"));

                                if(!linkStr.equals("")) {
                                    final Uri uri = Uri.parse(linkStr);
                                    resourceItemView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent intentOut = new Intent(Intent.ACTION_VIEW, uri);
                                            startActivity(intentOut);
                                        }
                                    });
                                } else if(!pathStr.equals("")) {
                                    // Relative paths are turned into a full URI by prefixing the
                                    // value from getTargetUrlBase.
                                    final Uri uri = Uri.parse(session.getTargetUrlBase().concat(pathStr));
                                    resourceItemView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent intentOut = new Intent(Intent.ACTION_VIEW, uri);
                                            startActivity(intentOut);
                                        }
                                    });
                                }
                            }
                            // 一般資源
                            else {
                                // For regular resources both checks run. If both link and path are
                                // set, the path check runs second, so the label becomes "檔案下載" and
                                // its listener replaces the link's.
                                if(!linkStr.equals("")) {
                                    subTitleText.setText("外部連結");
                                    subTitleText.setBackgroundColor(Color.parseColor("#8CBE8C"));

                                    final Uri uri = Uri.parse(linkStr);
                                    resourceItemView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent intentOut = new Intent(Intent.ACTION_VIEW, uri);
                                            startActivity(intentOut);
                                        }
                                    });
                                }

                                if(!pathStr.equals("")){
                                    subTitleText.setText("檔案下載");
                                    subTitleText.setBackgroundColor(Color.parseColor("#78A0F0"));

                                    final Uri uri = Uri.parse(session.getTargetUrlBase().concat(pathStr));
                                    resourceItemView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent intentOut = new Intent(Intent.ACTION_VIEW, uri);
                                            startActivity(intentOut);
                                        }
                                    });
                                }
                            }

                            // The resource's name is shown under the label whichever branch was
                            // taken.
                            subContentText.setText(nameStr);


                            itemViewHolder.subLayout.addView(resourceItemView);
                        }

                    }

                    // 標題
                    itemViewHolder.titleText.setText(title);
                }

            } catch (JSONException e) {
                // A type mismatch in any field stops the bind where it happens. The row keeps the
                // state set up to that point.
                e.printStackTrace();
            }
        }
    }



}
