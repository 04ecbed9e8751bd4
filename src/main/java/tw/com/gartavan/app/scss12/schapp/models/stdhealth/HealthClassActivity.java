/*
 * Shows one class's health overview: the class name with its teachers, a count from one request,
 * and a per-student list of abnormal health findings from a second request. onCreate calls
 * initData, which reads the class id and a bar flag from the intent, binds views, wires the switch
 * row, installs the toolbar and fires both asynchronous requests. It then fills the header and
 * attaches an empty ClassAdapter. Replies arrive in onSuccess: the count reply sets the number
 * view, and the check reply replaces the adapter's rows. Tapping the switch row opens
 * StdHealthClassActivity for the class, and tapping a student row opens HealthPlayActivity with
 * that student's pid.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import app.api.StdHealthApi;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.CourseCache;
import app.data.StudentStore;
import app.health.HealthCommon;
import app.model.AccountData;
import app.model.BaseClassInfo;
import app.model.StudentInfo;
import app.base.NetworkStatusActivity;
import app.util.DateTools;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader;

/**
 * 班級健康資料
 */

public class HealthClassActivity extends NetworkStatusActivity implements ApiCallback, ActionListener
{
    /**
     * Simple class name used as the log tag, taken from everything after the last dot of the full
     * name.
     */
    private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp session;
    private AccountData accountData;
    private ProgressDialog loadingDialog;
    private LinearLayout switchLayout;
    private AlleTextView countView, classNameView, noDataView;
    private RecyclerView recyclerView;
    private ClassAdapter adapter;

    /**
     * Comes from the intent extra "classid". requestUnusualData drops its first character and
     * parses the rest as an integer, so that part must hold digits.
     */
    private String classId;
    /**
     * Controls whether the switch row is shown; it is false when the extra is absent.
     */
    private boolean showBar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_class);
        SchoolApp.getInstance().registerActivity(this);
        initData();
    }

    private void readIntent()
    {
        Intent intent = getIntent();
        this.classId = intent.getStringExtra("classid");
        this.showBar = intent.getBooleanExtra("showBar", false);
    }

    private void initData()
    {
        this.session = SchoolApp.getInstance();
        this.accountData = AccountRepository.getInstance(this).getAccount();
        this.loadingDialog = new ProgressDialog(this);

        // readIntent comes first because the requests, the header lookup and the switch listener
        // all use classId. bindViews must precede setupSwitchClick, which sets a listener on a
        // bound view.
        readIntent();
        bindViews();
        setupSwitchClick();
        setupTopFragment();
        // The same timestamp is used as both start and end date of the count request.
        requestAppList(DateTools.currentTimestamp(8));
        requestUnusualData();

        if (this.showBar)
        {
            this.switchLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            this.switchLayout.setVisibility(View.GONE);
        }

        // The header text is the class name, one space, then the teacher names joined by
        // CourseCache.
        BaseClassInfo classinfo = HealthCommon.findStudentRecord(this, this.classId);
        CourseCache cc = CourseCache.getInstance(this);
        this.classNameView.setText(String.format("%s %s", classinfo.getClassName(), cc.joinTeacherNames(this, classinfo)));

        // The list starts empty; the check reply later swaps in rows through updateData on this
        // adapter.
        adapter = new ClassAdapter(this, new ArrayList<JSONObject>());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    private void bindViews()
    {
        this.switchLayout = findViewById(R.id.linear_switch);
        this.countView = findViewById(R.id.tv_number);
        this.classNameView = findViewById(R.id.tv_classname);
        this.recyclerView = findViewById(R.id.recyclerView);
        this.noDataView = findViewById(R.id.nodata);
    }

    private void setupSwitchClick()
    {
        this.switchLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(HealthClassActivity.this, StdHealthClassActivity.class);
                intent.putExtra("classid", classId);
                startActivity(intent);
            }
        });
    }

    /**
     * ──────────────────────────────────────────────────────────────
     * UI helpers
     * ──────────────────────────────────────────────────────────────
     */
    private void setupTopFragment()
    {
        try
        {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment fragment = fm.findFragmentById(R.id.modeltopLayout);

            String title = HealthCommon.getInstance().getHealthTitle(this, false);

            // If the container already holds a fragment, it is replaced rather than added, so one
            // toolbar sits there. Any exception is printed and ignored.
            if (fragment == null)
            {
                ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
                ft.commit();
            }
            else
            {
                ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
                ft.commit();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void showAlert(String title, String message)
    {
        // The dialog can be cancelled, so the back key closes it as well as the confirm button.
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(true).setPositiveButton(R.string.confirm, null).show();
    }


    /**
     * ──────────────────────────────────────────────────────────────
     * 網路相關
     * ──────────────────────────────────────────────────────────────
     */
    private void requestUnusualData()
    {
        // This request shares the loading dialog with requestAppList. A success or failure
        // callback for either request dismisses it.
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();

        JSONObject reqStdInfo = new JSONObject();
        try
        {
            // Grade letters a, b and c, in any case, become "1", "2" and "3". Any other year value
            // passes through unchanged and must parse as an integer below.
            BaseClassInfo classinfo = HealthCommon.findStudentRecord(this, this.classId);
            String grade = classinfo.getYear();
            switch (grade.toLowerCase(Locale.ROOT))
            {
                case "a":
                    grade = "1";
                    break;
                case "b":
                    grade = "2";
                    break;
                case "c":
                    grade = "3";
                    break;
            }
            // years is seyear minus the grade plus one. For example, seyear "10" and grade "b"
            // give 10 - 2 + 1, sent as "9".
            int diff = Integer.parseInt(accountData.getSeyear()) - Integer.parseInt(grade);
            reqStdInfo.put("years", String.valueOf(diff + 1));
            reqStdInfo.put("yno", grade);
            // The first character of the class id is dropped and the rest is parsed, which strips
            // leading zeros: "A05" is sent as "5".
            reqStdInfo.put("classid", String.valueOf(Integer.parseInt(this.classId.substring(1))));
            // Fixed paging values are sent with every request: start 0, end 49 and reverse true.
            reqStdInfo.put("start", 0);
            reqStdInfo.put("end", 49);
            reqStdInfo.put("reverse", true);
            reqStdInfo.put("propertyname", "");
            reqStdInfo.put("is_get_unusual_state", true);
            // The call sits inside the try, so a lookup or parse failure above means this request
            // is never sent.
            new StdHealthApi(this).getSshisCheck(this.session.getTargetUrlBase(), reqStdInfo, this.session.getAccessToken());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void requestAppList(String sdate)
    {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();

        JSONObject reqStdInfo = new JSONObject();
        try
        {
            // Unlike requestUnusualData, the API call here sits outside the try, so it goes out
            // even if building the body throws. The pids array comes from HealthCommon for this
            // class.
            reqStdInfo.put("method", "getAppList");
            reqStdInfo.put("sdate", sdate);
            reqStdInfo.put("edate", sdate);
            reqStdInfo.put("pids", HealthCommon.buildIdNoArray(this, this.classId));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        new StdHealthApi(this).getHealthAcc(this.session.getTargetUrlBase(), reqStdInfo, this.session.getAccessToken());
    }

    @Override
    public void onCancel()
    {
        // A cancel action closes the screen; onConfirm and onReset2 do nothing here.
        finish();
    }

    @Override
    public void onConfirm()
    {
    }

    @Override
    public void onReset2()
    {
    }

    @Override
    public void onFailure(JSONObject reason, String apiName)
    {
        try
        {
            loadingDialog.dismiss();

            String errorMessage;
            if (reason.has("message"))
            {
                errorMessage = reason.getString("message");
            }
            else
            {
                errorMessage = this.getString(R.string.unkoown_error);
            }
            // Only the text after the first colon is kept. With no colon, indexOf gives -1 and the
            // whole message stays; for example, "E01: timeout" becomes " timeout".
            errorMessage = errorMessage.substring(errorMessage.indexOf(":") + 1);
            showAlert(getString(R.string.error), errorMessage);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray jsonAry, String apiName, JSONObject extra)
    {
        AppLog.d(className, "ApiName = " + apiName + " para = " + jsonAry + " extra = " + extra);
        loadingDialog.dismiss();

        // The two reply names handled are "get_health_acc" and "getSshisCheck"; any other name
        // only closes the dialog.
        switch (apiName)
        {
            case "get_health_acc":
            {
                // Count
                String totalCount = extra.optString("totalcount", "0");
                countView.setText(totalCount);
                break;
            }
            case "getSshisCheck":
                // Each array entry becomes one row, and updateData replaces the whole list rather
                // than appending to it.
                List<JSONObject> list = new ArrayList<>();
                for (int i = 0; i < jsonAry.length(); i++)
                {
                    list.add(jsonAry.optJSONObject(i));
                }
                adapter.updateData(list);
                break;
        }
    }


    /**
     * ──────────────────────────────────────────────────────────────
     * Adapter
     * ──────────────────────────────────────────────────────────────
     */

    public class ClassAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private final LayoutInflater inflater;
        private List<JSONObject> items;

        public ClassAdapter(Context context, List<JSONObject> items)
        {
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        /**
         * Swaps in the new list and redraws it. An empty list hides the list and shows the no-data
         * view; any other size does the reverse.
         */
        public void updateData(List<JSONObject> newDataList)
        {
            items = newDataList;
            notifyDataSetChanged();

            if (items.size() == 0)
            {
                recyclerView.setVisibility(View.GONE);
                noDataView.setVisibility(View.VISIBLE);
            }
            else
            {
                recyclerView.setVisibility(View.VISIBLE);
                noDataView.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
        {
            // Every marker is hidden first because RecyclerView reuses holders. Without this,
            // markers set for an earlier student would stay visible on a recycled row.
            ClassViewHolder hd = (ClassViewHolder) holder;
            //預設不顯示
            hd.bmiLowView.setVisibility(View.GONE);
            hd.bmiHighView.setVisibility(View.GONE);
            hd.eyeView.setVisibility(View.GONE);
            hd.earView.setVisibility(View.GONE);
            hd.headView.setVisibility(View.GONE);
            hd.chestView.setVisibility(View.GONE);
            hd.bellyView.setVisibility(View.GONE);
            hd.spineView.setVisibility(View.GONE);
            hd.reproductionView.setVisibility(View.GONE);
            hd.skinView.setVisibility(View.GONE);
            hd.toothView.setVisibility(View.GONE);
            hd.parasiteView.setVisibility(View.GONE);
            hd.peeView.setVisibility(View.GONE);
            hd.diseaseView.setVisibility(View.GONE);
            try
            {
                // Data  source
                JSONObject jsonObj = items.get(position);
                String seat = jsonObj.optString("seat");
                String name = jsonObj.optString("guy");
                String sex = jsonObj.optString("sexid");
                String pid = jsonObj.optString("pid");
                JSONObject unusualObj = jsonObj.optJSONObject("unusual_data");

                // The student record is looked up by pid to get the student id. The photo loader
                // needs that id together with the account's school number.
                StudentInfo stdinfo = StudentStore.getInstance(HealthClassActivity.this).findByCardId(pid);
                // 大頭照
                PersonalPhotoLoader.showStudentPhoto(hd.photoView, accountData.getSchno(), stdinfo.getStdId());

                // Only "1" gives 男 in blue; any other value, including a missing sexid, gives 女 in
                // pink.
                if (sex.equals("1"))
                {
                    hd.sexView.setText("男");
                    hd.sexView.setTextColor(Color.parseColor("#53b0ff"));
                }
                else
                {
                    hd.sexView.setText("女");
                    hd.sexView.setTextColor(Color.parseColor("#ea8bb0"));
                }

                // The seat is shown with a 號 suffix, so seat "7" reads "7號".
                hd.stdNoView.setText(String.format("%s號", seat));
                hd.stdNameView.setText(name);

                // A missing unusual_data object is replaced by an empty one. Every state below
                // then reads as empty or false, and no marker is shown.
                if (unusualObj == null)
                {
                    unusualObj = new JSONObject();
                }

                String bmiState = unusualObj.optString("bmi_state");
                String checkState = unusualObj.optString("check_state");
                String bloodcheckState = unusualObj.optString("bloodcheck_state");
                String xrayState = unusualObj.optString("xray_state");
                String labState = unusualObj.optString("lab_state");                // Index 0 [寄生蟲異常], Index 1 [尿液異常]
                String teeState = unusualObj.optString("tee_state");
                boolean diseaseState = unusualObj.optBoolean("disease_state");

                // BMI (肥胖, 體重過輕)
                if (bmiState.equals("1"))
                {
                    // bmi_state "1" shows the high marker and "-1" the low one; any other value,
                    // including empty, shows neither.
                    hd.bmiHighView.setVisibility(View.VISIBLE);
                }
                else if (bmiState.equals("-1"))
                {
                    hd.bmiLowView.setVisibility(View.VISIBLE);
                }

                if (diseaseState)
                {
                    // A missing disease_state reads as false, so the marker stays hidden.
                    hd.diseaseView.setVisibility(View.VISIBLE);
                }

                // 檢查結果: 每一位為 '1' 表示該項異常
                if (!StringUtil.isBlank(checkState))
                {
                    // Each of the first nine characters controls one marker: 0 eye, 1 ear, 2 head,
                    // 3 chest, 4 belly, 5 spine, 6 reproduction, 7 skin, 8 tooth. For example,
                    // "010000001" shows ear and tooth. A non-blank string shorter than nine
                    // characters throws at the first missing index and jumps to the catch, so
                    // later markers and the click listener are not set.
                    AppLog.d(className, String.format("%s %s", name, checkState));
                    if (checkState.charAt(0) == '1')
                    {
                        hd.eyeView.setVisibility(View.VISIBLE);
                    }
                    if (checkState.charAt(1) == '1')
                    {
                        hd.earView.setVisibility(View.VISIBLE);
                    }
                    if (checkState.charAt(2) == '1')
                    {
                        hd.headView.setVisibility(View.VISIBLE);
                    }
                    if (checkState.charAt(3) == '1')
                    {
                        hd.chestView.setVisibility(View.VISIBLE);
                    }
                    if (checkState.charAt(4) == '1')
                    {
                        hd.bellyView.setVisibility(View.VISIBLE);
                    }
                    if (checkState.charAt(5) == '1')
                    {
                        hd.spineView.setVisibility(View.VISIBLE);
                    }
                    if (checkState.charAt(6) == '1')
                    {
                        hd.reproductionView.setVisibility(View.VISIBLE);
                    }
                    if (checkState.charAt(7) == '1')
                    {
                        hd.skinView.setVisibility(View.VISIBLE);
                    }
                    if (checkState.charAt(8) == '1')
                    {
                        hd.toothView.setVisibility(View.VISIBLE);
                    }
                }

                // Position 0 is the parasite marker and position 1 the urine marker. Each marker
                // is shown when its own flag is '1', so both can be shown together.
                if (!StringUtil.isBlank(labState))
                {
                    if (labState.charAt(0) == '1')
                    {
                        hd.parasiteView.setVisibility(View.VISIBLE);
                    }
                    // Only the second position is checked for length, so a one-character lab state
                    // still works and shows at most the parasite marker.
                    if (labState.length() > 1 && labState.charAt(1) == '1')
                    {
                        hd.peeView.setVisibility(View.VISIBLE);
                    }
                }

                // Click
                hd.layoutView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Opens the detail screen for the student in this row, passing the pid
                        // read above as the "pid" extra.
                        Intent intent = new Intent(HealthClassActivity.this, HealthPlayActivity.class);
                        intent.putExtra("pid", pid);
                        startActivity(intent);
                    }
                });
            }
            catch (Exception e)
            {
                // On any failure the photo and click listener are cleared. A recycled row then
                // shows no photo from another student and cannot open another student's details.
                e.printStackTrace();
                hd.photoView.setImageDrawable(null);
                hd.layoutView.setOnClickListener(null);
            }

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // The row is inflated without attaching it to the parent, because RecyclerView
            // attaches it itself.
            View view = inflater.inflate(R.layout.item_health_class, parent, false);
            return new ClassViewHolder(view);
        }

        class ClassViewHolder extends RecyclerView.ViewHolder
        {
            LinearLayout layoutView;
            RoundedImageView photoView;
            AlleTextView stdNoView, stdNameView, sexView;
            ImageView bmiLowView, bmiHighView;
            AlleTextView eyeView, earView, headView, chestView, bellyView, spineView, reproductionView, skinView, toothView, parasiteView, peeView;
            ImageView diseaseView;

            ClassViewHolder(View view)
            {
                super(view);
                // The row's views are looked up once per holder, so binding reuses them instead of
                // searching the layout for every row.
                layoutView = (LinearLayout) view.findViewById(R.id.layout);
                photoView = (RoundedImageView) view.findViewById(R.id.img_photo);
                stdNoView = (AlleTextView) view.findViewById(R.id.tv_std_no);
                stdNameView = (AlleTextView) view.findViewById(R.id.tv_std_name);
                sexView = (AlleTextView) view.findViewById(R.id.tv_std_sex);

                bmiLowView = (ImageView) view.findViewById(R.id.img_bmi_low);
                bmiHighView = (ImageView) view.findViewById(R.id.img_bmi_high);

                eyeView = (AlleTextView) view.findViewById(R.id.tv_check_eye);
                earView = (AlleTextView) view.findViewById(R.id.tv_check_ear);
                headView = (AlleTextView) view.findViewById(R.id.tv_check_head);
                chestView = (AlleTextView) view.findViewById(R.id.tv_check_chest);
                bellyView = (AlleTextView) view.findViewById(R.id.tv_check_belly);
                spineView = (AlleTextView) view.findViewById(R.id.tv_check_spine);
                reproductionView = (AlleTextView) view.findViewById(R.id.tv_check_reproduction);
                skinView = (AlleTextView) view.findViewById(R.id.tv_check_skin);
                toothView = (AlleTextView) view.findViewById(R.id.tv_check_tooth);

                parasiteView = (AlleTextView) view.findViewById(R.id.tv_parasite);
                peeView = (AlleTextView) view.findViewById(R.id.tv_pee);

                diseaseView = (ImageView) view.findViewById(R.id.img_disease);
            }
        }
    }
}
