/*
 * Lists students whose birthdays fall between the current month and December, read from the local
 * StudentStore rather than the network. initData first takes a class id from the account's class
 * info and then lets readIntent overwrite it from the launching Intent. The resulting id, or null
 * for the whole school, chooses which monthly report loadBirthdays reads. That report supplies
 * both the student list and per-month counts. loadBirthdays fills monthTitles, which
 * BirthdayAdapter later reads to label each month group, so it must run before rows bind. Tapping
 * a row opens StdInfoActivity for that student.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.TagSelectListener;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.CourseCache;
import app.data.StudentStore;
import app.model.AccountData;
import app.model.BaseClassInfo;
import app.model.StudentInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader;

public class StdBirActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, TagSelectListener {
    private SchoolApp session;
    private AccountData accountData;
    private final String className;
    private String classId, modelName;
    private LayoutInflater inflater;
    private BirthdayAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Keyed by the month number without a leading zero, e.g. "5". The value is that month's header
     * text with its birthday count. The current month's entry uses "本" (this) in place of its
     * number.
     */
    private final Map<String, String> monthTitles;
    private int headerCount = 0;
    private AlleTextView countText, noDataText;
    private LinearLayout countLayout;

    public StdBirActivity() {
        this.className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
        this.monthTitles = new HashMap<>();
    }

    /**
     * classId is set to null when the Intent has no "classid" extra, replacing any value taken
     * from the account's class info. modelName becomes the toolbar title.
     */
    private void readIntent() {
        Intent it = this.getIntent();
        modelName = it.getStringExtra("modelName");
        classId = it.hasExtra("classid") ? it.getStringExtra("classid") : null;
        AppLog.log(this.className, "classid = " + classId);
        showTitle(modelName, 4);
    }

    private void startStudentInfo(String idno) {
        Intent intent = new Intent(this, StdInfoActivity.class);
        intent.putExtra("idno", idno);
        startActivity(intent);
    }

    /**
     * readIntent runs after the class info lookup, so the Intent's value, or its absence, decides
     * classId. findViews must come before loadBirthdays, which writes into those views.
     */
    private void initData() {
        AccountRepository accountRepo = AccountRepository.getInstance(this);
        accountData = accountRepo.getAccount();
        AppLog.log(this.className, "accountData = " + accountData);
        this.inflater = LayoutInflater.from(this);
        BaseClassInfo classInfo = AccountRepository.getInstance(this).getClassInfo(this);
        if (classInfo != null) {
            classId = classInfo.getClassId();
        }
        readIntent();
        findViews();
        setupExtras();
        loadBirthdays();
    }

    private void loadBirthdays() {
        // Despite its name, seyear holds the two-digit current month, e.g. "05" in May.
        String seyear = new SimpleDateFormat("MM").format(new Date());
        JSONObject jsonObject = new JSONObject();
        if (classId == null) {
            jsonObject = StudentStore.getInstance(StdBirActivity.this).getMonthlyReport(seyear);
        } else {
            // classId must have at least three characters. Its first character and its next two
            // are passed separately, e.g. "301" gives "3" and "01". A shorter id throws outside
            // the try block.
            jsonObject = StudentStore.getInstance(StdBirActivity.this).getMonthlyReportFor(seyear, classId.substring(0, 1), classId.substring(1, 3));
        }
        HashMap<Integer, Integer> countMap = new HashMap<>();
        List<StudentInfo> birList = null;
        try {
            // The report stores a List and a HashMap under JSON keys, read back with unchecked
            // casts. A missing key throws JSONException, which is only printed.
            birList = (List<StudentInfo>) jsonObject.get("list");
            countMap = (HashMap<Integer, Integer>) jsonObject.get("countMap");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Integer.parseInt turns "05" into 5 to match the map's integer keys. The summary label is
        // set only when the current month has a count entry.
        if (countMap.containsKey(Integer.parseInt(seyear))) {
            countText.setText(String.format("本月壽星 %d人", countMap.get(Integer.parseInt(seyear))));
            AppLog.log(this.className, "(StdBirActivity)birList = " + birList);
        }
        int currentMonth = Integer.parseInt(seyear);
        // Starts at the current month and stops after December. In October, for example, it covers
        // months 10, 11 and 12 and breaks at 13, giving three entries. Months with no count entry
        // get 0.
        for (int i = 0; i < 12; i++) {
            if (currentMonth > 12) break;

            int count = countMap.containsKey(currentMonth) ? countMap.get(currentMonth) : 0;
            AlleTextView textView = new AlleTextView(this);
            String text = (i == 0) ? "本" : String.valueOf(currentMonth);
            String name = String.format("%s月壽星 %d人", text, count);
            monthTitles.put(String.valueOf(currentMonth), name);
            textView.setTextColor(Color.parseColor("#303c50"));

            countLayout.addView(textView);
            currentMonth++;
        }
        // An empty list shows the "no data" text instead of rows.
        if (birList.size() == 0) {
            noDataText.setVisibility(View.VISIBLE);
        } else {
            noDataText.setVisibility(View.GONE);
        }
        adapter = new BirthdayAdapter(this, birList);
        // A grid with a span count of 1 lays the items out in a single column.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        recyclerView.setAdapter(adapter);
    }

    private void findViews() {
        countText = findViewById(R.id.std_birText1);
        recyclerView = findViewById(R.id.std_birRecyclerView1);
        noDataText = findViewById(R.id.nodata);
        countLayout = findViewById(R.id.bir_count_layout);
    }

    private void setupExtras() {

    }

    /**
     * Adds the toolbar fragment if the container is empty and replaces it otherwise. viewId is
     * passed through to ToolbarFragment unchanged.
     */
    private void showTitle(String title, int viewId) {
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, viewId));
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, viewId));
            transaction.commit();
        }
    }

    @Override
    public void onCancel() {
        StdBirActivity.this.finish();
    }

    @Override
    public void onConfirm() {

    }

    /**
     * Reset behaves the same as cancel and closes the screen.
     */
    @Override
    public void onReset2() {
        this.onCancel();
    }

    @Override
    public void onTagSelected(int index) {

    }

    @Override
    public void onFailure(JSONObject error, String apiName) {
        try {
            String message = error.has("message") ? error.getString("message") : getString(R.string.unkoown_error);
            String msg = message.substring(message.indexOf(":") + 1);
            AlertDialog.Builder builder = new AlertDialog.Builder(StdBirActivity.this);
            builder.setTitle(R.string.error)
                    .setMessage(msg)
                    .setPositiveButton(R.string.confirm, null);
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = SchoolApp.getInstance();
        session.registerActivity(this);
        setContentView(R.layout.activity_std_bir);
        initData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSuccess(JSONArray list, String apiName, JSONObject extra) {
        AppLog.log(this.className, "ApiName = " + apiName + " para = " + list);
        Objects.requireNonNull(apiName);
    }

    /**
     * A month header appears whenever a row's birth month differs from the previous row's. The
     * groups are therefore correct only if students of the same month are next to each other in
     * the list.
     */
    public class BirthdayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<StudentInfo> items;
        private final LayoutInflater inflater;

        public BirthdayAdapter(Context context, List<StudentInfo> items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            BirthdayViewHolder birthdayViewHolder = (BirthdayViewHolder) holder;
            try {
                StudentInfo info = items.get(position);
                // This local classId holds the grade, not the outer field. Grade plus class number
                // forms the key for the class-name lookup below.
                String classId = info.getGrade(), courseCode = info.getClassNo();
                String no = info.getSeatNo();
                String name = info.getName();
                String gender = info.getSex();
                String date = info.getBirthday();
                String idno = info.getIdno();
                // the month header is shown only on the first student of each birth month
                if (position == 0) {
                    birthdayViewHolder.headerLayout.setVisibility(View.VISIBLE);
                    // The birthday is read by position as yyyyMMdd, e.g. "20100512" gives month
                    // "05" and the key "5". monthTitles only holds months from the current one
                    // through December.
                    String title = monthTitles.get("" + Integer.parseInt(date.substring(4, 6)));
                    birthdayViewHolder.monthText.setText(title);
                    headerCount++;
                } else {
                    // Compares the two-character month fields of this row and the previous row as
                    // strings.
                    StudentInfo previousInfo = items.get(position - 1);
                    String previousMonth = previousInfo.getBirthday().substring(4, 6);
                    String currentMonth = date.substring(4, 6);
                    if (previousMonth.equals(currentMonth)) {
                        birthdayViewHolder.headerLayout.setVisibility(View.GONE);
                    } else {
                        birthdayViewHolder.headerLayout.setVisibility(View.VISIBLE);
                        String title = monthTitles.get("" + Integer.parseInt(date.substring(4, 6)));
                        birthdayViewHolder.monthText.setText(title);
                        headerCount++;
                    }
                }
                // Looks up the class display name in CourseCache by grade plus class number, e.g.
                // "3" and "01" give "301".
                String course = CourseCache.getInstance(StdBirActivity.this).getClassName(classId.concat(courseCode));
                // The photo is found by the signed-in account's school number together with the
                // student id.
                PersonalPhotoLoader.showStudentPhoto(
                        birthdayViewHolder.photoImage,
                        accountData.getSchno(),
                        info.getStdId()
                );
                String labelListForBir = String.format(" %s %s號 %s ", course, no, name);
                birthdayViewHolder.infoText.setText(labelListForBir);
                // The value "1" shows "男" (male), and any other value shows "女" (female). Each
                // case also gets its own text colour.
                birthdayViewHolder.genderText.setText(gender.equals("1") ? "男" : "女");
                if (gender.equals("1")) {
                    birthdayViewHolder.genderText.setTextColor(Color.parseColor("#4c7fe0"));
                } else {
                    birthdayViewHolder.genderText.setTextColor(Color.parseColor("#ff769b"));
                }
                // Shows month and day as the two-digit substrings from the birthday, e.g. " 05月12日
                // ".
                birthdayViewHolder.dateText.setText(String.format(" %s月%s日 ", date.substring(4, 6), date.substring(6, 8)));
                // The listener captures this row's idno, and a tap opens StdInfoActivity for that
                // student.
                birthdayViewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            startStudentInfo(idno);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.activity_std_bir_item, parent, false);
            BirthdayViewHolder birthdayViewHolder = new BirthdayViewHolder(itemView);
            return birthdayViewHolder;
        }

        class BirthdayViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout itemLayout;
            AlleTextView infoText, genderText, dateText;
            ImageView photoImage, photo2Image;
            LinearLayout headerLayout;
            AlleTextView monthText;

            /**
             * The header views are in every row's layout, and onBindViewHolder shows or hides them
             * row by row.
             */
            BirthdayViewHolder(View itemView) {
                super(itemView);
                itemLayout = itemView.findViewById(R.id.bir_itemLayout1);
                infoText = itemView.findViewById(R.id.bir_itemText1);
                genderText = itemView.findViewById(R.id.bir_itemText2);
                dateText = itemView.findViewById(R.id.bir_itemText3);
                photoImage = itemView.findViewById(R.id.bir_itemImg1);
                photo2Image = itemView.findViewById(R.id.bir_itemImg2);
                headerLayout = itemView.findViewById(R.id.header_layout);
                monthText = itemView.findViewById(R.id.std_birText1);
            }
        }
    }

}
