/*
 * Sends each signed-in user to the service-learning screen that fits their role. A parent or
 * student whose child or own grade is 7, 8 or 9 goes to a record screen for that student. A user
 * whose "lsh" module auth is "4" sees a grid of all grade 7–9 classes. A class teacher goes to
 * their own class's student list, and anyone else gets a notice that closes the screen. onCreate
 * sets the layout, then initialize builds the adapter before checkRoute runs, because
 * loadClassList fills that adapter.
 */
package tw.com.gartavan.app.scss12.schapp.models.service_learn;

import app.util.DensityUtil;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.data.AccountRepository;
import app.data.CourseCache;
import app.data.ModuleAuthStore;
import app.data.StudentStore;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.ActionListener;
import app.core.SchoolApp;
import app.core.AppLog;
import app.core.ToolbarFragment;

import app.model.AccountData;
import app.model.BaseClassInfo;
import app.model.StudentInfo;

import app.base.NetworkStatusActivity;

import common.ScoreFormatter;

public class ServiceClsListActivity extends NetworkStatusActivity implements ActionListener {
    /**
     * Keeps only the simple class name as the log tag, the text after the last dot of the full
     * name.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private AccountData accountData;
    private SchoolApp schoolApp;
    private RecyclerView recyclerView;
    private ClassListAdapter adapter;

    /**
     * 初始化
     */
    private void initialize() {
        schoolApp = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        findViews();
        setupToolbar();
        // The adapter must exist before checkRoute, since the "lsh" branch calls loadClassList,
        // which hands items to it.
        adapter = new ClassListAdapter(this);
        recyclerView.setAdapter(adapter);
        // 檢查已登入的身分，並依此開放相對應服務。
        checkRoute();
    }

    /**
     * The dialog cannot be cancelled, so its confirm button, which finishes the activity, is the
     * only way out.
     */
    private void showNoticeDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.notice))
                .setMessage("本功能開放對象：「服務學習」之管理權、班級導師、國中學生的家長、國中學生，謝謝。")
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                })
                .show();
    }

    // 檢查已登入的身分，並依此開放相對應服務。
    private void checkRoute() {
        // Role checks run in a fixed order: parent, then student, then "lsh" auth "4", then class
        // teacher. A parent or student account never reaches the later checks.
        BaseClassInfo classInfo = AccountRepository.getInstance(this).getClassInfo(this);
        String lsh = ModuleAuthStore.getInstance(this).findByModule("lsh").getAuth();
        // Any exception in the branching lands in the "no data" dialog below, which closes the
        // screen on confirm. For example, Integer.parseInt throws on a non-numeric student id.
        try {
            //家長權限
            if (accountData.getRole().equals("par")) {
                String stdid = accountData.getParStdid();
                StudentInfo studentInfo = StudentStore.getInstance(this).findById(Integer.parseInt(stdid));
                //檢查是否為國中生
                if (studentInfo != null && "789".contains(studentInfo.getGrade())) {
                    Intent intent = new Intent(this, ServiceStdRecordActivity.class);
                    intent.putExtra("stdid", Integer.parseInt(stdid));
                    startActivity(intent);
                    // Each forwarding branch finishes this activity, so going back from the target
                    // screen skips this router.
                    finish();
                } else {
                    showNoticeDialog();
                }

                //學生
            } else if (accountData.getRole().equals("std")) {
                String stdid = accountData.getParStdid();
                StudentInfo studentInfo = StudentStore.getInstance(this).findById(Integer.parseInt(stdid));
                if (studentInfo != null && "789".contains(studentInfo.getGrade())) {
                    Intent intent = new Intent(this, ServiceStdRecordActivity.class);
                    intent.putExtra("stdid", Integer.parseInt(stdid));
                    startActivity(intent);
                    finish();
                } else {
                    showNoticeDialog();
                }
            }
            //服務學習管理員
            else if (lsh.equals("4")) {
                // Only this branch keeps the activity open with content. The others forward to
                // another screen or show a dialog that ends it.
                loadClassList();
            }
            //班級導師
            else if (classInfo != null && AccountRepository.getInstance(this).isClassTeacher()) {
                Intent intent = new Intent(this, ServiceStdListActivity.class);
                intent.putExtra("classid", classInfo.getClassId());
                startActivity(intent);
                finish();
            }
            // 以上皆無，非相關使用者，結束功能。
            else {
                showNoticeDialog();
            }
        } catch (Exception e) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.notice))
                    .setMessage("查無資料。")
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    })
                    .show();
        }
    }

    // 列出國中（七至九年級）的班級，每個年級由新的一列開始。
    private void loadClassList() {
        List<BaseClassInfo> data = CourseCache.getInstance(this).getAll();
        List<JSONObject> allItems = new ArrayList<>();
        int spanCount;
        String lastyear = "";

        // Inflates one sample cell with placeholder text to measure its width. spanCount is then
        // the screen width divided by that width, using integer division. Example: a 1080 px
        // screen and a 250 px cell give 4 columns.
        View v = LayoutInflater.from(this).inflate(R.layout.item_class, null, false);
        AlleTextView nameText = v.findViewById(R.id.nameText);
        nameText.setText(" 一年一班 ");
        spanCount = schoolApp.getScreenWidth() / DensityUtil.measureWidth(this, v);
        for (BaseClassInfo classInfo : data) {
            String year = classInfo.getYear();
            String classId = classInfo.getClassId();
            String className = classInfo.getClassName();
            // Classes whose year is not 7, 8 or 9 are left out. The same substring test as in
            // checkRoute is used here.
            if (!"789".contains(year)) {
                continue;
            }
            // A new row starts whenever the year differs from the previous class. So grades stay
            // on separate rows only when the cache returns each year's classes one after another.
            if (!year.equals(lastyear)) {
                //補空行
                while (allItems.size() % spanCount > 0) {
                    JSONObject jsonObject = new JSONObject();
                    allItems.add(jsonObject);
                }
                lastyear = year;
            }
            try {
                JSONObject jsonObject = new JSONObject();
                // These keys are the ones onBindViewHolder reads back. The padding objects have
                // none of them.
                jsonObject.put("year", year);
                jsonObject.put("classid", classId);
                jsonObject.put("className", className);
                allItems.add(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        AppLog.log(tag, "data = " + allItems);
        //要先設定，再給予Item
        recyclerView.setLayoutManager(new GridLayoutManager(this, spanCount));
        adapter.setItems(allItems);
    }

    private void findViews() {
        recyclerView = findViewById(R.id.recyclerView);
    }

    /**
     * Adds the toolbar fragment if the container is empty and replaces it otherwise, so a second
     * call does not stack two toolbars. Any failure is only printed.
     */
    private void setupToolbar() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            if (fm.findFragmentById(R.id.modeltopLayout) == null) {
                ft.add(R.id.modeltopLayout, ToolbarFragment.newCustomInstance("服務學習", 0, R.drawable.icon_search1));
                ft.commit();
            } else {
                ft.replace(R.id.modeltopLayout, ToolbarFragment.newCustomInstance("服務學習", 0, R.drawable.icon_search1));
                ft.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ActionListener callback: cancelling closes the screen.
     */
    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onConfirm() {
        ScoreFormatter.setup(this, null);
    }

    @Override
    public void onReset2() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_cls_list);
        SchoolApp.getInstance().addActivity(this);
        initialize();
    }

    /**
     * Shows one card per list entry. Padding entries are hidden, and a real class opens its
     * student list when tapped.
     */
    public class ClassListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private List<JSONObject> items = new ArrayList<>();

        public ClassListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * The list is replaced without being copied, and the whole grid is redrawn. The "nodata"
         * view is hidden only when the list is non-empty, and an empty list later does not show it
         * again.
         */
        public void setItems(List<JSONObject> items) {
            this.items = items;
            notifyDataSetChanged();
            if (items.size() > 0) {
                findViewById(R.id.nodata).setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
            ClassViewHolder viewHolder = (ClassViewHolder) holder;
            JSONObject data = items.get(position);

            // Padding objects have no year and fall back to "0". The letters a, b and c map to 1,
            // 2 and 3, so every value can go through Integer.parseInt when the color is picked.
            String grade = data.optString("year", "0");
            switch (grade.toLowerCase(Locale.ROOT)) {
                case "a":
                    grade = "1";
                    break;
                case "b":
                    grade = "2";
                    break;
                case "c":
                    grade = "3";
                    break;
                default:
                    break;
            }
            String classId = data.optString("classid");
            String ClassName = data.optString("className");
            // Picks a card color by grade, wrapping around the color table. Grade 7 uses index 7 %
            // colors.length.
            String color = ScoreFormatter.colors[Integer.parseInt(grade) % ScoreFormatter.colors.length];
            // optString returns an empty string for a missing className, so padding cells are
            // hidden. Visibility is set on both paths because recycled views may come from either
            // kind of cell.
            if (StringUtil.isBlank(ClassName)) {
                viewHolder.cardView.setVisibility(View.GONE);
            } else {
                viewHolder.cardView.setVisibility(View.VISIBLE);
                viewHolder.cardView.setCardBackgroundColor(Color.parseColor(color));
                viewHolder.nameText.setText(ClassName);
                // The listener captures this row's classId and passes it as the "classid" extra,
                // which is the same key the class teacher branch uses.
                viewHolder.nameText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ServiceClsListActivity.this, ServiceStdListActivity.class);
                        intent.putExtra("classid", classId);
                        startActivity(intent);
                    }
                });
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Every cell uses the same item_class layout that loadClassList measured, so the
            // column count matches the real cell width.
            View v = inflater.inflate(R.layout.item_class, parent, false);
            return new ClassViewHolder(v);
        }

        /**
         * Looks up the card and its label once for each inflated view, so binding does not search
         * the view tree again.
         */
        class ClassViewHolder extends RecyclerView.ViewHolder {
            CardView cardView;
            AlleTextView nameText;

            ClassViewHolder(@NonNull View itemView) {
                super(itemView);
                cardView = itemView.findViewById(R.id.cardview);
                nameText = itemView.findViewById(R.id.nameText);
            }
        }
    }
}
