/*
 * Shows a student's activity information on two tabs: a grouped list of upcoming activity lessons,
 * and a list of the student's activities. Choosing a tab calls onTagSelected, which sends one of
 * two API requests. The reply comes back through onSuccess and is sent by API name to
 * showLessonList or showActList. Each of those rebuilds its backing list and sets a new adapter on
 * the shared recyclerView, then shows or hides the no-data label. The idNo field links the two
 * requests: requestLessons sets it, then showLessonList and requestStdActList read it. Tapping an
 * activity row opens ActTimeListActivity with that row's JSON.
 */
package tw.com.gartavan.app.scss12.schapp.models.act_register;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.api.AbsentApi;
import app.api.ScoreMgtApi;

import app.base.NetworkStatusActivity;

import app.callback.ApiCallback;

import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.TagListFragment;
import app.core.TagSelectListener;
import app.core.ToolbarFragment;

import app.data.AccountRepository;
import app.data.StudentStore;

import app.model.AccountData;
import app.model.StudentInfo;

import app.util.DateTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Receives API replies through ApiCallback, toolbar and dialog actions through ActionListener, and
 * tab changes from the bottom TagListFragment through TagSelectListener.
 */
public class ActListActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, TagSelectListener {

    /**
     * Keeps only the simple class name as the log tag, for example "a.b.ActListActivity" becomes
     * "ActListActivity", because lastIndexOf(".") + 1 skips past the last dot.
     */
    private final String tag = this.getClass().getName().
            substring(this.getClass().getName().lastIndexOf(".") + 1);

    private TagListFragment tabFragment;
    private AlleTextView noDataText;

    private SchoolApp session;
    private AccountData userInfo;
    private RecyclerView recyclerView;

    private LessonAdapter lessonAdapter;
    /**
     * Rows for ActAdapter. showActList assigns a new list here rather than changing the old one;
     * ActAdapter reads this field on every call, so it always sees the latest list.
     */
    private ArrayList<JSONObject> actList = new ArrayList<>();
    /**
     * Mixed rows for LessonAdapter: each date header object has isHeader true, followed by the
     * lesson objects for that date with isHeader false.
     */
    private ArrayList<JSONObject> lessonList = new ArrayList<>();

    /**
     * Starts empty and is set only when requestLessons finds a student record. showLessonList uses
     * its lowercase form as the key into the reply, and requestStdActList sends it as is, so that
     * tab sends "" until a lesson request has found a student.
     */
    private String idNo = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = SchoolApp.getInstance();
        // Registers with the shared SchoolApp session before the layout is set, the same session
        // that later supplies the URL base and access token for requests.
        session.registerActivity(this);
        setContentView(R.layout.models_act_register_act_list);
        setupViews();
    }

    /**
     * The order matters here. The userInfo must be read before any request is built. bindViews must
     * run before onTagSelected, because the response handlers write into recyclerView and
     * noDataText.
     */
    private void setupViews() {
        userInfo = AccountRepository.getInstance(this).getAccount();
        lessonAdapter = new LessonAdapter(this);

        setupTopTitle("校園活動");
        setupBottomTabs();
        bindViews();
        onSetup();
        // Loads the first tab's data at startup, matching the tab fragment, which was created with
        // index 0 selected.
        onTagSelected(0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event, with repeat count 0, closes the screen through onCancel
        // and is consumed. Repeats from a held key go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) &&
                (event.getRepeatCount() == 0)) {
            onCancel();
            return true;
        }
        return (super.onKeyDown(keyCode, event));
    }

    private void onSetup() {

    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onCancel() {
        // Also reached from the back key and from onReset2, so every exit path from this screen
        // ends here.
        finish();
    }

    /**
     * Renders actList. As an inner class it reads the outer actList field directly instead of
     * keeping its own copy.
     */
    class ActAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;

        public ActAdapter(Context context) {
            super();
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return actList.size();
        }


        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
            JSONObject object = actList.get(i);

            ActHolder holder = (ActHolder) viewHolder;
            try {
                // Any missing key falls back to "" or 0, so a partial record still binds instead
                // of throwing.
                String clsName = object.has("clsname") ? object.getString("clsname") : "";
                String actName = object.has("actname") ? object.getString("actname") : "";
                int cls_order = object.has("cls_order") ? object.getInt("cls_order") : 0;
                String timePeriod = object.has("clstimes_period") ? object.getString("clstimes_period") : "";
                // Puts each slash-separated period on its own line, for example "A/B" is shown as
                // "A" and "B" on two lines.
                timePeriod = timePeriod.replaceAll("/", "\n");

                // Row title is the order number, a space, then the class name, for example
                // cls_order 3 and clsname "X" give "3 X".
                String weekStr = String.format("%d %s", cls_order, clsName);
                holder.nameText.setText(weekStr);
                holder.libText.setText(actName);
                holder.weekText.setText(timePeriod);
                // The background is chosen from the name length modulo 4. For example, a
                // 6-character name gives 2, which is the green background; lengths giving 0 or 1
                // both get the tiffany background.
                holder.libText.setBackgroundResource(getBackgroundRes(actName.length() % 4));

                if (actName.equals("")) {
                    // An empty activity name hides the label entirely. No line here sets it back
                    // to visible.
                    holder.libText.setVisibility(View.GONE);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            // attachToRoot is false because RecyclerView attaches the item view itself. The parent
            // is passed so the layout parameters resolve.
            View view = inflater.inflate(R.layout.models_absent_cls_lsn_statistic_act_list_item, viewGroup, false);
            return new ActHolder(view);
        }

        class ActHolder extends RecyclerView.ViewHolder {

            RelativeLayout layout;
            AlleTextView nameText;
            AlleTextView libText;
            AlleTextView weekText;

            ActHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);

                nameText = itemView.findViewById(R.id.nameText);
                libText = itemView.findViewById(R.id.libText);
                weekText = itemView.findViewById(R.id.weekText);


                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition gives the row's current index in actList, which
                        // openActTime uses to pick the record.
                        getAdapter().getActivity().openActTime(getAdapterPosition());
                    }
                });
            }

            /**
             * Gives the holder a way to reach its enclosing adapter, and through it the activity.
             */
            final ActAdapter getAdapter() {
                return ActAdapter.this;
            }
        }

        final ActListActivity getActivity() {
            return ActListActivity.this;
        }
    }

    private void openActTime(int actPosition) {
        // The whole record is passed on as its JSON text under the "data" extra, so the next
        // screen receives every field of the row.
        JSONObject actObj = actList.get(actPosition);

        Intent intent = new Intent(this, ActTimeListActivity.class);
        intent.putExtra("data", actObj.toString());
        startActivity(intent);
    }

    /**
     * Adds the tab fragment if the container is empty, or replaces the one already there, for
     * example one restored by the fragment manager. Either way, tabFragment refers to a new
     * fragment with tab 0 selected.
     */
    private void setupBottomTabs() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentById(R.id.modeltabLayout);
        if (fragment == null) {
            tabFragment = TagListFragment.newInstance(buildTabNames(), 0);
            fragmentTransaction.add(R.id.modeltabLayout, tabFragment);
            fragmentTransaction.commit();
        } else {
            tabFragment = TagListFragment.newInstance(buildTabNames(), 0);
            fragmentTransaction.replace(R.id.modeltabLayout, tabFragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * Same add-or-replace pattern as the tabs, placing a ToolbarFragment built from the title and
     * the value 4.
     */
    private void setupTopTitle(String title) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentById(R.id.modeltopLayout);
        if (fragment == null) {
            fragmentTransaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onTagSelected(int index) {
        // Index 0 loads lessons and index 1 loads the activity list. Any other index is ignored.
        if(index == 0){
            requestLessons();
        }else if(index == 1) {
            requestStdActList();
        }
    }

    private void showActList(JSONArray recordArray) throws JSONException {
        // Each reply builds a fresh list in reply order. A new adapter is then set so the
        // recyclerView re-reads everything.
        actList = new ArrayList<>();
        for (int i = 0 ; i < recordArray.length() ; i++) {
            JSONObject object = recordArray.getJSONObject(i);
            actList.add(object);
        }

        ActAdapter actAdapter = new ActAdapter(this);
        recyclerView.setAdapter(actAdapter);
        // An empty reply shows the no-data label. Otherwise the label is hidden, so it never stays
        // visible from an earlier tab.
        if (actList.size() < 1) {
            noDataText.setVisibility(View.VISIBLE);
        } else {
            noDataText.setVisibility(View.GONE);
        }
    }

    private void bindViews() {
        noDataText = findViewById(R.id.nodata);
        recyclerView = findViewById(R.id.listRecycle);
        // A vertical, non-reversed list shared by both tabs. Only the adapter changes when
        // switching tabs.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this,
                RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);

    }

    private void showLessonList(JSONArray resJsonArray) throws JSONException {
        lessonList = new ArrayList<>();

        // Expects the first array element to be an object keyed by the lowercased student id. An
        // empty reply array makes getJSONObject(0) throw, and that exception propagates out of
        // onSuccess. A missing key gives an empty list.
        JSONObject recordListObj = resJsonArray.getJSONObject(0);
        JSONArray studentArr;
        if (recordListObj.has(idNo.toLowerCase())) {
            studentArr = recordListObj.getJSONArray(idNo.toLowerCase());
        } else {
            studentArr = new JSONArray();
        }
        try {
            // "-1" makes sure the first lesson always gets a date header.
            String tempDate = "-1";
            for (int i = 0; i < studentArr.length(); i++) {
                JSONObject lesson = studentArr.getJSONObject(i);
                String lsn_date;
                if (lesson.has("lsn_date")) {
                    lsn_date = lesson.getString("lsn_date");
                } else {
                    lsn_date = "";
                }

                JSONArray teaList;
                if (lesson.has("tealist")) {
                    teaList = lesson.getJSONArray("tealist");
                } else {
                    teaList = new JSONArray();
                }

                int teaSubGroups;
                // isNull is true both for a JSON null and for a missing key, so either case stores
                // 0.
                if (lesson.isNull("teasub_groups")) {
                    teaSubGroups = 0;
                } else {
                    teaSubGroups = lesson.getInt("teasub_groups");
                }

                // A header is added whenever the date differs from the previous lesson's date.
                // This relies on the reply being ordered by date: the sequence A, A, B, A yields
                // header A, two lessons, header B, one lesson, then header A again.
                if (!lsn_date.equals(tempDate)) {
                    //加入日期當成header
                    JSONObject dateObj = new JSONObject();
                    dateObj.put("isHeader", true);
                    dateObj.put("lsn_date", lsn_date);
                    dateObj.put("lesson", "");

                    lessonList.add(dateObj);
                    tempDate = lsn_date;
                }

                int teaid = 0;
                String teaName = "";
                for (int j = 0; j < teaList.length(); j++) {
                    JSONObject teaObj = teaList.getJSONObject(j);
                    String t_name;
                    if (teaObj.has("teaname")) {
                        t_name = teaObj.getString("teaname");
                    } else {
                        t_name = "";
                    }

                    int t_id;
                    if (teaObj.has("teaid")) {
                        t_id = teaObj.getInt("teaid");
                    } else {
                        t_id = 0;
                    }

                    // Teacher ids are compared as text with the user id. When several teachers
                    // match, the last match wins.
                    if (String.valueOf(t_id).equals(userInfo.getUserid())) {
                        teaid = t_id;
                    }

                    // Joins names in list order with commas, for example teachers "X" and "Y" give
                    // "X,Y".
                    if (!teaName.equals("")) {
                        t_name = teaName.concat(",").concat(t_name);
                    }
                    teaName = t_name;

                }

                // With no teacher matching the user, the first listed teacher's id is used. An
                // empty list or a missing id leaves 0.
                if (teaid == 0) {
                    if (teaList.length() > 0) {
                        JSONObject teaObj = teaList.getJSONObject(0);
                        if (teaObj.has("teaid")) {
                            teaid = teaObj.getInt("teaid");
                        }
                    }
                }

                // Writes the derived fields back into the reply object itself, which LessonAdapter
                // then reads as teaStr and isHeader.
                lesson.put("teaid", teaid);
                lesson.put("teaStr", teaName);
                lesson.put("teasub_groups", teaSubGroups);
                lesson.put("isHeader", false);

                lessonList.add(lesson);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        LessonAdapter lessonAdapter = new LessonAdapter(this);
        recyclerView.setAdapter(lessonAdapter);
        if (lessonList.size() < 1) {
            noDataText.setVisibility(View.VISIBLE);
        } else {
            noDataText.setVisibility(View.GONE);
        }
    }

    /**
     * Three view types: 1 for date headers, 0 for lessons whose chklib is "10" or missing, and 2
     * for any other chklib.
     */
    public class LessonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;
        private final Context context;

        public LessonAdapter(Context context) {
            super();
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemViewType(int position) {
            // A header wins over chklib. For example, chklib "20" on a non-header row gives type
            // 2. A JSON error falls back to type 0.
            try {
                JSONObject lesson = lessonList.get(position);
                String chklib;
                if (lesson.has("chklib")) {
                    chklib = lesson.getString("chklib");
                } else {
                    chklib = "10";
                }

                boolean isHeader = false;
                if (lesson.has("isHeader")) {
                    isHeader = lesson.getBoolean("isHeader");
                }

                if (isHeader) {
                    return 1;
                }

                return chklib.equals("10") ? 0 : 2;

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return 0;
        }

        class LessonHolder extends RecyclerView.ViewHolder {

            ConstraintLayout layout;
            AlleTextView lsnIndexText;
            AlleTextView clsText;
            AlleTextView lsnNameText;
            AlleTextView roomText;
            AlleTextView teaText;
            AlleTextView timeText;

            LessonHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);

                lsnIndexText = itemView.findViewById(R.id.lsnIndexText);
                clsText = itemView.findViewById(R.id.clsText);
                lsnNameText = itemView.findViewById(R.id.lsnNameText);
                roomText = itemView.findViewById(R.id.roomText);
                teaText = itemView.findViewById(R.id.teaText);
                timeText = itemView.findViewById(R.id.timeText);


                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
            }
        }

        class HeaderHolder extends RecyclerView.ViewHolder {
            AlleTextView dateText;
            AlleTextView weekText;

            HeaderHolder(View itemView) {
                super(itemView);
                dateText = itemView.findViewById(R.id.dateText);
                weekText = itemView.findViewById(R.id.weekText);
            }
        }

        @Override
        public int getItemCount() {
            return lessonList.size();
        }


        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Branches on the same type that onCreateViewHolder used to choose the holder class,
            // so the casts below match.
            int type = getItemViewType(position);
            JSONObject lesson = lessonList.get(position);
            if (type == 1) {
                HeaderHolder dateViewHolder = (HeaderHolder) holder;
                try {
                    String lsn_date;
                    if (lesson.has("lsn_date")) {
                        lsn_date = lesson.getString("lsn_date");
                    } else {
                        lsn_date = "";
                    }

                    // Formats the date with DateTools pattern "3". A string equal to
                    // DateTools.currentTimestamp(8) is replaced with a fixed label instead, so
                    // both must use exactly the same text format for the match to succeed.
                    String week = DateTools.formatWithPattern(lsn_date, false, "3");
                    if (lsn_date.equals(DateTools.currentTimestamp(8))) {
                        week = "今天";
                    }
                    String weekDay = DateTools.wrapWeekday(lsn_date, "星期","");

                    dateViewHolder.dateText.setText(week);
                    dateViewHolder.weekText.setText(weekDay);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                LessonHolder viewHolder = (LessonHolder) holder;
                try {
                    String chklib;
                    if (lesson.has("chklib")) {
                        chklib = lesson.getString("chklib");
                    } else {
                        chklib = "10";
                    }

                    String lesson_desc;
                    if (lesson.has("lesson_desc")) {
                        lesson_desc = lesson.getString("lesson_desc");
                    } else {
                        lesson_desc = "";
                    }

                    String clsname;
                    if (lesson.has("clsname")) {
                        clsname = lesson.getString("clsname");
                    } else {
                        clsname = "";
                    }

                    String subname;
                    if (lesson.has("subname")) {
                        subname = lesson.getString("subname");
                    } else {
                        subname = "";
                    }

                    String room_desc;
                    if (lesson.has("room_desc")) {
                        room_desc = lesson.getString("room_desc");
                    } else {
                        room_desc = "";
                    }

                    String teaStr;
                    if (lesson.has("teaStr")) {
                        teaStr = lesson.getString("teaStr");
                    } else {
                        teaStr = "";
                    }

                    // Only chklib "20" shows a start-end time line, formatted as "start-end", and
                    // clears the subject name. Every other value hides the time view, since
                    // holders are reused across rows.
                    if(chklib.equals("20")){
                        String stime;
                        if (lesson.has("stime")) {
                            stime = lesson.getString("stime");
                        } else {
                            stime = "";
                        }

                        String etime;
                        if (lesson.has("etime")) {
                            etime = lesson.getString("etime");
                        } else {
                            etime = "";
                        }
                        subname = "";

                        String timeStr = String.format("%s-%s", DateTools.formatTime(stime), DateTools.formatTime(etime));
                        viewHolder.timeText.setVisibility(View.VISIBLE);
                        viewHolder.timeText.setText(timeStr);
                    }else{
                        viewHolder.timeText.setVisibility(View.GONE);
                    }

                    viewHolder.lsnIndexText.setText(lesson_desc);
                    viewHolder.clsText.setText(clsname);
                    viewHolder.lsnNameText.setText(subname);
                    viewHolder.roomText.setText(room_desc);
                    viewHolder.teaText.setText(teaStr);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

            // Types 0 and 2 both use LessonHolder with different layouts, so both layouts must
            // contain the same view ids that LessonHolder looks up.
            if (i == 1) {
                View view = inflater.inflate(R.layout.models_lsnmgt2_group_item, viewGroup, false);
                return new HeaderHolder(view);
            } else if (i == 0) {
                View view = inflater.inflate(R.layout.models_lsnmgt2_child_item, viewGroup, false);
                return new LessonHolder(view);
            } else {
                View view = inflater.inflate(R.layout.models_lsnmgt2_child_item_after_sch, viewGroup, false);
                return new LessonHolder(view);
            }
        }

    }

    /**
     * Maps 1, 2 and 3 to distinct backgrounds. 0 and any other value fall to the default, which
     * equals the case-1 background.
     */
    public int getBackgroundRes(int index) {
        switch (index) {
            case 1:
                return R.drawable.pub_bg_tiffany;
            case 2:
                return R.drawable.pub_bg_green;
            case 3:
                return R.drawable.pub_bg_brown;
            default:
                return R.drawable.pub_bg_tiffany;
        }
    }

    private JSONArray buildTabNames() {
        // The array order defines the tab indexes that onTagSelected branches on: position 0 for
        // lessons, position 1 for activities.
        String[] tabStrArray = new String[]{"社團課表", "所有活動"};
        JSONArray recordArray = new JSONArray();
        for (int i = 0; i < tabStrArray.length; i++) {
            String iconName = tabStrArray[i];
            JSONObject object = new JSONObject();
            try {
                // TagListFragment receives one object per tab, each holding only a "tagName".
                object.put("tagName", iconName);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            recordArray.put(object);
        }
        return recordArray;
    }

    @Override
    public void onReset2() {
        // A reset from the shared action listener closes the screen.
        onCancel();
    }


    @Override
    public void onFailure(JSONObject resJsonObject, String apiName) {
        try {
            String msg;
            if (resJsonObject.has("message")) {
                msg = resJsonObject.getString("message");
            } else {
                msg = getString(R.string.unkoown_error);
            }

            // Keeps the text after the first colon, for example "E1:Bad input" becomes "Bad
            // input". With no colon, indexOf gives -1, plus 1 is 0, so the whole message is kept.
            msg = msg.substring(msg.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(msg)
                    .setPositiveButton(R.string.confirm, null).show();
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray resJsonArray, String apiType, JSONObject extra) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiType + " para = " + resJsonArray);
        // Routes by API name. Unknown names are ignored, and JSONException from either show method
        // is passed to the caller.
        switch (apiType) {
            case "newLsnadm" :
                showLessonList(resJsonArray);
                break;
            case "getStdActList" :
                showActList(resJsonArray);
                break;
        }
    }

    protected void requestLessons() {
        try {
            JSONObject para = new JSONObject();
            // Sends the fixed method "act" with role "std", the account's school and term, and a
            // date range. The range starts at the current timestamp and its end comes from
            // DateTools.addDays(…, 6).
            para.put("method", "act");
            para.put("schno", userInfo.getSchno());
            para.put("role", "std");
            para.put("seyear", userInfo.getSeyear());
            para.put("sesem", userInfo.getSesem());

            String startDate = DateTools.currentTimestamp(8);
            String endDate = DateTools.addDays(DateTools.currentTimestamp(8), 6);

            para.put("start_date", startDate);
            para.put("end_date", endDate);

            JSONArray stdArr = new JSONArray();
            // A parent account looks up the student by parStdid and a student account by its own
            // user id. Any other role, or a failed lookup, sends an empty idnolist and leaves idNo
            // unchanged.
            if (userInfo.getRole().equals("par")) {
                StudentInfo info = StudentStore.getInstance(this).findByIdText(userInfo.getParStdid());
                if (info != null) {
                    stdArr.put(info.getIdno());
                    idNo = info.getIdno();
                }
            } else if (userInfo.getRole().equals("std")) {
                StudentInfo info = StudentStore.getInstance(this).findByIdText(userInfo.getUserid());
                if (info != null) {
                    stdArr.put(info.getIdno());
                    idNo = info.getIdno();
                }
            }

            para.put("idnolist", stdArr);
            new ScoreMgtApi(this).newLsnadm(session.getTargetUrlBase(),
                    para, session.getAccessToken());
        } catch (Exception e) {
            // Any failure building the request is only logged, and no request is sent.
            e.printStackTrace();
        }
    }

    protected void requestStdActList() {
        JSONObject para = new JSONObject();
        try {
            para.put("schno", userInfo.getSchno());
            para.put("method", "getStdActList");
            para.put("date", DateTools.currentTimestamp(8));
            para.put("idno", idNo);
            // "getStdActList" is the same name onSuccess matches to route the reply to
            // showActList.
            new AbsentApi(this).getActStatistic("getStdActList", session.getTargetUrlBase(),
                    para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
