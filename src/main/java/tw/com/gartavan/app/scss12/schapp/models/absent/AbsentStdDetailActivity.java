/*
 * Shows one student's absence detail rows for the term given in the launching intent. onCreate
 * shows a loading dialog and runs initData. initData binds views, parses the intent's "data" JSON
 * into requestData and stdId, places the toolbar, fills the name, class and seat header, then asks
 * AbsentApi for rows using a request chosen by the account role. The reply comes back to
 * onSuccess, which filters the array into dataList through populateList and dismisses the dialog.
 * CalcDetailAdapter renders dataList as rows, so requestData and dataList are shared by the
 * request, the filter and the adapter.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.api.AbsentApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.color.ColorMapper;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class AbsentStdDetailActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {

    private AlleTextView nameText;
    private AlleTextView classText;
    private AlleTextView noText;
    private AlleTextView seyearText;
    private AlleTextView sesemText;
    private AlleTextView nodataText;
    private ProgressDialog progressDialog;
    private ListView listView;
    /**
     * Created in onCreate before initData runs, so it exists by the time populateList attaches it
     * to listView.
     */
    private AbsentStdDetailActivity.CalcDetailAdapter adapter;
    /**
     * Parsed from the intent's "data" extra. It gets "method" and, for roles other than "sch",
     * "stdid" before being sent, and populateList reads it again for "isHeader", "libno" and
     * "key".
     */
    private JSONObject requestData;
    /**
     * Only populateList adds to it, and the adapter reads it directly by position, so its order is
     * the order in which rows appear.
     */
    private final ArrayList<JSONObject> dataList = new ArrayList<>();
    /**
     * Keeps the text after the last dot of the runtime class name for log lines;
     * "tw.com...absent.AbsentStdDetailActivity" gives "AbsentStdDetailActivity".
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp appSession;
    private AccountData accountData;
    /**
     * Stays 0 when the intent JSON has no "stdid", because optInt falls back to 0. Only the "sch"
     * branch of bindStudentInfo reads it.
     */
    private int stdId = 0;

    /**
     * Must run after bindViews, because it writes to seyearText and sesemText, and before
     * bindStudentInfo and the loads, which rely on stdId and requestData. If parsing fails, the
     * exception is printed and requestData, stdId and the term texts keep their earlier values.
     */
    private void bindTermHeader() {
        String param = getIntent().getStringExtra("data");
        try {
            requestData = new JSONObject(param);
            String seYear = requestData.optString("seyear");
            String seSem = requestData.optString("sesem");
            stdId = requestData.optInt("stdid");

            // Wraps the raw values in the labels: seyear "3" becomes " 3 學年度" and sesem "2"
            // becomes " 第 2 學期". A missing key leaves an empty string inside the label.
            seYear = String.format(" %s 學年度", seYear);
            seSem = String.format(" 第 %s 學期", seSem);

            seyearText.setText(seYear);
            sesemText.setText(seSem);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initData() {
        appSession = SchoolApp.getInstance();
        AccountRepository accountRepository = AccountRepository.getInstance(this);
        accountData = accountRepository.getAccount();

        bindViews();
        bindTermHeader();
        setupTopLayout();
        initPlaceholder();
        bindStudentInfo();

        // Role "sch" sends requestData as received. Any other role goes through
        // loadCalcDetailByStudent, which sets the student id from the account.
        if (accountData.getRole().equals("sch")) {
            loadCalcDetail();
        } else {
            loadCalcDetailByStudent();
        }
    }

    /**
     * Chooses whose record to show from the role: "sch" looks up stdId, "par" looks up
     * getParStdid, and "std" looks up getUserid; any other role leaves the header untouched. The
     * class key is the grade followed by the class number, so grade "3" and class "05" give "305",
     * and that key is looked up in CourseCache for the display name. If the student is not found,
     * nothing is set. If only the class is not found, the seat and name are still written.
     */
    private void bindStudentInfo() {
        String no;
        if (accountData.getRole().equals("sch")) {
            StudentInfo person = StudentStore.getInstance(this).findById(stdId);
            if (person != null) {
                no = String.format("%s號", person.getSeatNo());
                String key = person.getGrade().concat(person.getClassNo());
                CourseCache courseDatabase = CourseCache.getInstance(this);
                BaseClassInfo baseClassInfo = courseDatabase.findByName(key);
                if (baseClassInfo != null) {
                    classText.setText(baseClassInfo.getClassName());
                }
                noText.setText(no);
                nameText.setText(person.getName());
            }
        } else if (accountData.getRole().equals("par")) {
            StudentInfo person = StudentStore.getInstance(this).findByIdText(accountData.getParStdid());
            if (person != null) {
                no = String.format("%s號", person.getSeatNo());
                String key = person.getGrade().concat(person.getClassNo());
                CourseCache courseDatabase = CourseCache.getInstance(this);
                BaseClassInfo baseClassInfo = courseDatabase.findByName(key);
                if (baseClassInfo != null) {
                    classText.setText(baseClassInfo.getClassName());
                }
                noText.setText(no);
                nameText.setText(person.getName());
            }
        } else if (accountData.getRole().equals("std")) {
            StudentInfo person = StudentStore.getInstance(this).findByIdText(accountData.getUserid());
            if (person != null) {
                no = String.format("%s號", person.getSeatNo());
                String key = person.getGrade().concat(person.getClassNo());
                CourseCache courseDatabase = CourseCache.getInstance(this);
                BaseClassInfo baseClassInfo = courseDatabase.findByName(key);
                if (baseClassInfo != null) {
                    classText.setText(baseClassInfo.getClassName());
                }
                noText.setText(no);
                nameText.setText(person.getName());
            }
        }
    }

    /**
     * Builds dataList from the reply. When requestData's "isHeader" is true every row is kept;
     * optBoolean reads a missing key as false. Otherwise a row is kept only if its "abslib" equals
     * a key: "libno" from requestData, or "key" for role "sch", with "" when the key is missing.
     * For example, key "A1" keeps rows with abslib "A1" and drops rows that lack abslib, since
     * those read as "". The no-data label and the adapter are refreshed afterwards even when
     * nothing was added.
     */
    private void populateList(JSONArray jsonArray) throws JSONException {
        JSONObject record = null;
        boolean isHeader = requestData.optBoolean("isHeader");

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                record = jsonArray.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
                record = null;
            }
            if (!isHeader) {
                // Recomputed for every row, although it depends only on requestData and the role.
                String key = requestData.has("libno")
                        ? requestData.getString("libno") : "";
                if (accountData.getRole().equals("sch")) {
                    key = requestData.optString("key");
                }
                // If a row could not be read as an object, record is null and this line throws.
                String libNo = record.has("abslib") ? record.getString("abslib") : "";
                if (key.equals(libNo)) {
                    dataList.add(record);
                }

            } else {
                dataList.add(record);
            }
        }

        AppLog.log(logTag, "dataList = " + dataList);

        // dataList also holds rows added by earlier calls, so the label stays hidden once any row
        // has been added.
        if (dataList.size() > 0) {
            nodataText.setVisibility(View.GONE);
        } else {
            nodataText.setVisibility(View.VISIBLE);
        }

        // Setting the adapter makes listView read getCount again, and notifyDataSetChanged then
        // redraws the rows.
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void bindViews() {
        listView = findViewById(R.id.listview);
        nameText = findViewById(R.id.nameText);
        classText = findViewById(R.id.clsText);
        noText = findViewById(R.id.noText);
        seyearText = findViewById(R.id.seyearText);
        sesemText = findViewById(R.id.sesemText);
        nodataText = findViewById(R.id.nodata);
    }

    private void initPlaceholder() {
    }

    /**
     * Adds the toolbar fragment when the container is empty and otherwise replaces the fragment
     * already there, so only one sits in it. commitAllowingStateLoss lets the commit go through
     * even after the activity's state has been saved.
     */
    private void setupTopLayout() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance("學生出缺席", 4));
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("學生出缺席", 4));
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Closes the screen; onReset2 and the back key both end up here.
     */
    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onConfirm() {
    }

    @Override
    public void onReset2() {
        onCancel();
    }

    /**
     * Takes the target id from the account rather than the intent. Role "par" parses getParStdid,
     * role "std" parses getUserid, and any other role sends 0. A non-numeric id makes parseInt
     * throw; that exception is caught and printed, and no request is made. This activity, an
     * ApiCallback, is passed to AbsentApi.
     */
    public void loadCalcDetailByStudent() {
        try {
            AbsentApi absentApi = new AbsentApi(this);
            requestData.put("method", "getCalcDetail");

            int targetStdid = 0;

            if(accountData.getRole().equals("par")) {
                targetStdid = Integer.parseInt(accountData.getParStdid());
            } else if(accountData.getRole().equals("std")) {
                targetStdid = Integer.parseInt(accountData.getUserid());
            }

            // Overwrites any "stdid" the intent supplied.
            requestData.put("stdid", targetStdid);
            absentApi.getSemesterStdDetail(appSession.getTargetUrlBase(), requestData, appSession.getAccessToken());
        } catch (Exception var) {
            var.printStackTrace();
        }
    }

    /**
     * Used for role "sch". It sends requestData with the intent's own "stdid" unchanged and adds
     * only the "method" field.
     */
    protected void loadCalcDetail() {
        try {
            requestData.put("method", "getCalcDetail");
            AbsentApi absentApi = new AbsentApi(this);
            absentApi.getSmsCalc(appSession.getTargetUrlBase(), requestData, appSession.getAccessToken());
        } catch (Exception var) {
            var.printStackTrace();
        }
    }

    /**
     * Only dismisses the loading dialog; dataList and the list stay as they were.
     */
    @Override
    public void onFailure(JSONObject jsonObject, String apiName) {
        progressDialog.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp app = SchoolApp.getInstance();
        app.registerActivity(this);
        setContentView(R.layout.models_absent_std_detail);
        adapter = new CalcDetailAdapter(this);
        // Shown before initData starts a request, so the dismiss in onSuccess or onFailure has a
        // dialog to close.
        progressDialog = ProgressDialog.show(this, "", this.getString(R.string.loading));
        initData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press is handled here, and it closes the screen; auto-repeat events
        // fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSuccess(JSONArray jsonArray, String apiName, JSONObject jsonObject) throws JSONException {
        AppLog.log(logTag, "ApiName = " + apiName + " para = " + jsonArray);

        // Both reply names are handled the same way. Any other api name is only logged above, and
        // the dialog keeps showing.
        switch (apiName) {
            case "getSemesterStdDetail":
            case "getsmscalc": {
                populateList(jsonArray);
                progressDialog.dismiss();
                break;
            }
        }
    }

    /**
     * An inner class, so it reads the activity's dataList and logTag directly; each row is one
     * JSON record from dataList.
     */
    public class CalcDetailAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        public CalcDetailAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // The holder is stored in the view's tag when the row is inflated, so recycled views
            // skip the findViewById lookups.
            CalcDetailAdapter.ViewHolder holder;
            String dateString = "", classString, lessonNameString = "";

            if (view == null) {
                holder = new CalcDetailAdapter.ViewHolder();
                view = inflater.inflate(R.layout.models_absent_std_detail_item, parent, false);
                holder.dateText = view.findViewById(R.id.dateText);
                holder.classText = view.findViewById(R.id.clsText);
                holder.lessonText = view.findViewById(R.id.lsnText);
                holder.colorBar = view.findViewById(R.id.colorbar);
                view.setTag(holder);
            } else {
                holder = (CalcDetailAdapter.ViewHolder) view.getTag();
            }
            JSONObject jsonData = dataList.get(position);

            AppLog.log(logTag, "data = " + jsonData);

            try {

                dateString = jsonData.getString("absdate");
                classString = jsonData.getString("abslib_name");

                // Reformats the raw "absdate" through DateTools with the arguments shown. The raw
                // "abslib_name" in classString also keys the colour bar below.
                dateString = DateTools.formatWithPattern(dateString, true, "7");

                // Joins lesson names with "、", and a single name is used as it is. For ["A","B"]
                // the loop builds "、A", then "、A、B", and cutting the leading "、" gives "A、B". An
                // empty array makes getString(0) throw; the exception is caught below, and the
                // row's texts are left as inflated or recycled.
                JSONArray lessonName = jsonData.getJSONArray("lsn_name");
                if (lessonName.length() < 2) {
                    lessonNameString = String.format("%s", lessonName.getString(0));
                } else {
                    for (int i = 0; i < lessonName.length(); i++) {
                        lessonNameString = String.format("%s、%s", lessonNameString, lessonName.getString(i));
                    }
                    if (lessonNameString.startsWith("、"))
                        lessonNameString = lessonNameString.substring(1);
                }

                // ColorMapper turns the "abslib_name" value into a colour string, which
                // Color.parseColor converts for the bar.
                String color = ColorMapper.colorForCode(classString);
                holder.dateText.setText(dateString);
                holder.classText.setText(classString);
                holder.lessonText.setText(lessonNameString);
                holder.colorBar.setBackgroundColor(Color.parseColor(color));

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return view;
        }

        class ViewHolder {
            View colorBar;
            AlleTextView dateText;
            AlleTextView classText;
            AlleTextView lessonText;
        }
    }
}
