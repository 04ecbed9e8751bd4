/*
 * Shows the students of the signed-in account's class as a list and opens a health record screen
 * for the tapped student. setupContent adds the toolbar header, attaches StudentAdapter to the
 * RecyclerView, then asks StudentStore for the class's students and hands the result to the
 * adapter. Each row shows the student's photo and one line with seat number, bold name and a
 * color-coded sex label. Tapping a row starts StdRecordActivity with the student's id number under
 * "pid" and "showWebHealth" set to false. The toolbar's cancel action closes the screen.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;

import app.base.NetworkStatusActivity;

import app.core.ActionListener;
import app.core.SchoolApp;
import app.core.ToolbarFragment;

import app.data.AccountRepository;
import app.data.StudentStore;

import app.health.HealthCommon;

import app.model.AccountData;
import app.model.BaseClassInfo;
import app.model.StudentInfo;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader;

public class StdListActivity extends NetworkStatusActivity implements ActionListener {

    private SchoolApp session;
    private AccountData accountData;
    private RecyclerView recyclerView;
    private StudentAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupContent, because setupContent looks up views with
        // findViewById.
        setContentView(R.layout.activity_std_list);

        SchoolApp.getInstance().registerActivity(this);

        setupContent();
    }

    private void setupContent() {
        this.session = SchoolApp.getInstance();
        // Rows read accountData for the school number when they bind, so it is set here before the
        // adapter receives any students.
        this.accountData = AccountRepository.getInstance(this).getAccount();

        this.recyclerView = findViewById(R.id.recyclerView);

        showHeaderFragment();

        this.adapter = new StudentAdapter(this);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.recyclerView.setAdapter(this.adapter);

        // 載入學生清單
        BaseClassInfo info = AccountRepository.getInstance(this).getClassInfo(this);
        if (info != null) {
            // The class id is split after its first character, e.g. "301" becomes "3" and "01"; an
            // empty id makes substring throw. When info is null no list is set and the adapter
            // shows no rows.
            adapter.setStudents(StudentStore.getInstance(this).listByNames(info.getClassId().substring(0, 1), info.getClassId().substring(1)));
        }
    }

    /**
     * Adds the toolbar fragment the first time and replaces it on later calls.
     * commitAllowingStateLoss does not throw if the state was already saved, and any exception
     * here is only printed, leaving the screen without a header.
     */
    private void showHeaderFragment() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment fragment = fm.findFragmentById(R.id.modeltopLayout);

            String title = HealthCommon.getInstance().getHealthTitle(this, true);

            // new instance
            if (fragment == null) {
                ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
                ft.commitAllowingStateLoss();
            } else {
                ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
                ft.commitAllowingStateLoss();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onCancel() {
        // The toolbar's cancel action closes this list.
        finish();
    }

    @Override
    public void onReset2() {
    }

    public class StudentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;
        private List<StudentInfo> students;

        public StudentAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public void setStudents(List<StudentInfo> studentList) {
            students = studentList;
            // The adapter keeps the given list itself, and notifyDataSetChanged rebinds every
            // visible row.
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // Before setStudents is called the list is null, so the adapter reports zero rows.
            if (students == null) return 0;
            return students.size();
        }

        class StudentViewHolder extends RecyclerView.ViewHolder {

            RoundedImageView picView;
            AlleTextView nameView;
            LinearLayout layout;

            StudentViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                picView = itemView.findViewById(R.id.img_pic);
                nameView = itemView.findViewById(R.id.tv_name);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            StudentViewHolder vh = (StudentViewHolder) holder;

            StudentInfo si = students.get(position);
            int stdno = si.getStdId();
            String num = si.getSeatNo();      // 座號
            final String name = si.getName(); // 姓名
            final String pid = si.getIdno();
            String sex;
            // Only the code "1" maps to 男 with blue; every other value maps to 女 with pink. A null
            // sex throws here.
            if (si.getSex().equals("1")) sex = "男";
            else sex = "女";

            String sexColor;
            if (si.getSex().equals("1")) sexColor = "#2085da"; // 藍色的
            else sexColor = "#f56b90"; // 粉色的

            // The photo is looked up by the account's school number and the student's id.
            PersonalPhotoLoader.showStudentPhoto(vh.picView, accountData.getSchno(), stdno);

            //顯示不同顏色的姓名跟性別
            String content = String.format("%s號 %s %s", num, name, sex);
            // For seat "5", name "王小明" and sex "男" the text is "5號 王小明 男": the bold span covers
            // [3,6) and the color span covers [7,8). lastIndexOf is used for the sex label so that
            // the same character inside the name is not colored instead of the trailing label.
            SpannableString spannable = new SpannableString(content);
            spannable.setSpan(
                    new StyleSpan(Typeface.BOLD),
                    content.indexOf(name),
                    content.indexOf(name) + name.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            spannable.setSpan(
                    new ForegroundColorSpan(Color.parseColor(sexColor)),
                    content.lastIndexOf(sex),
                    content.lastIndexOf(sex) + sex.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            vh.nameView.setText(spannable);

            // The listener is set again on every bind, so a recycled row opens the student it now
            // shows.
            vh.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.putExtra("pid", pid);
                    intent.putExtra("showWebHealth", false);
                    // Both the old ("is_old") and the current health entrance open the one
                    // StdRecordActivity of this package.
                    if (getIntent().getBooleanExtra("is_old", false)) {
                        intent.setClass(StdListActivity.this, StdRecordActivity.class);
                    } else {
                        intent.setClass(StdListActivity.this, StdRecordActivity.class);
                    }
                    startActivity(intent);
                }
            });
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflating with the parent and false gives the row the RecyclerView's layout params
            // without attaching it; RecyclerView attaches it itself.
            View view = inflater.inflate(R.layout.item_student, parent, false);
            return new StudentViewHolder(view);
        }
    }
}
