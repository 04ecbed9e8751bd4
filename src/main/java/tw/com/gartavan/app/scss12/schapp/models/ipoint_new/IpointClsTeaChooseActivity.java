/*
 * Lists the students of one class and opens the gift screen, IpointAwdActivity, for the student
 * whose icon is tapped. initData reads the "data" and "classid" extras, sets up the toolbar and
 * title, and builds StudentChooseAdapter from the StudentStore roster for that class. Each row
 * shows photo, class, seat, name and sex. The tap passes the student's card id and header fields
 * on in the intent. The ApiCallback methods dismiss the progress dialog, and onSuccess handles no
 * API names.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;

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
import app.model.StudentInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader;

public class IpointClsTeaChooseActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {

    /**
     * Simple class name after the last dot, used as the log tag.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp schoolApp;
    private JSONObject data;
    private ProgressDialog progressDialog;
    private AlleTextView titleText;

    private AccountData user;

    private RecyclerView recyclerView;
    private StudentChooseAdapter adapter;
    /**
     * Class id from the intent; its first character is the grade and the rest is the class number
     * passed to StudentStore.
     */
    private String classId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_par_apply_new);
        SchoolApp.getInstance().registerActivity(this);
        initData();
    }

    /**
     * The extras must be read before the views and the toolbar are set up, because the roster
     * depends on classId.
     */
    private void initData() {
        schoolApp = SchoolApp.getInstance();
        user = AccountRepository.getInstance(this).getAccount();
        progressDialog = new ProgressDialog(this);

        readIntentExtras();

        findViews();
        setListeners();
        setupTopFragment();

        titleText.setText("學生兌換");

        // With a blank or missing class id no adapter is attached, so the list stays empty.
        if (!StringUtil.isBlank(classId)) {
            StudentStore studentStore = StudentStore.getInstance(this);
            // Unlike the search screen, everything after the first character is passed on; for
            // example "301" gives "3" and "01", and a one-character id gives an empty class
            // number.
            List<StudentInfo> studentInfoList = studentStore.listByNames(classId.substring(0, 1), classId.substring(1));
            adapter=new StudentChooseAdapter(this, studentInfoList);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * A blank "data" extra becomes an empty JSONObject. Malformed JSON is printed and leaves data
     * null, and the click handler later calls toString on it.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        String dataStr = intent.getStringExtra("data");
        classId = intent.getStringExtra("classid");
        try {
            if (StringUtil.isBlank(dataStr)) {
                data = new JSONObject();
            } else {
                data = new JSONObject(dataStr);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void findViews() {
        recyclerView = findViewById(R.id.recyclerView);
        titleText = findViewById(R.id.tv_title);
    }

    private void setListeners() {

    }

    /**
     * Adds the toolbar if the container is empty and replaces it otherwise. Both branches commit
     * with state loss allowed.
     */
    private void setupTopFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newCustomInstanceWithMenuText("選擇學生", 0, ""));
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newCustomInstanceWithMenuText("選擇學生", 0, ""));
            ft.commitAllowingStateLoss();

        }
    }

    /**
     * Binds StudentInfo objects straight from StudentStore, with no JSON step in between.
     */
    public class StudentChooseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private List<StudentInfo> students;

        public StudentChooseAdapter(Context context, List<StudentInfo> students) {
            this.inflater = LayoutInflater.from(context);
            this.students = students;
        }

        @Override
        public int getItemCount() {
            return students.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
            StudentChooseHolder holder = (StudentChooseHolder) viewHolder;
            StudentInfo studentInfo = students.get(position);
            Integer userId = studentInfo.getStdId();  //userid
            String grade = studentInfo.getGrade();  //年級
            String classNo = studentInfo.getClassNo();   //班
            String no = studentInfo.getSeatNo();
            String strPermitName=studentInfo.getName();
            // Sex code "1" gives 男 in blue; any other value gives 女 in pink.
            String strSex=studentInfo.getSex().equals("1")?"男":"女";
            String sex_color=studentInfo.getSex().equals("1")?"#2085da":"#f56b90";
            // Grade plus class number is the key for the class-name lookup.
            String classId = grade.concat(classNo);
            String permitClsName=CourseCache.getInstance(IpointClsTeaChooseActivity.this).getClassName(classId);
            String permitIdno=studentInfo.getIdno();
            String schoolNo = user.getSchno();
            PersonalPhotoLoader.showStudentPhoto(holder.photo, schoolNo, userId);
            String tmpStr = String.format("%s %s號 %s %s", permitClsName, no, strPermitName, strSex);
            //建立可以自行調整 Style 的 SpannableString
            SpannableString text = new SpannableString(tmpStr);
            //將姓名設為粗體，性別文字變色
            text.setSpan(new StyleSpan(Typeface.BOLD), tmpStr.indexOf(strPermitName), tmpStr.indexOf(strPermitName) + strPermitName.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            // indexOf finds the first occurrence, so if the name or the sex character also appears
            // earlier in the line, the style lands on that earlier text.
            text.setSpan(new ForegroundColorSpan(Color.parseColor(sex_color)), tmpStr.indexOf(strSex), tmpStr.indexOf(strSex) + strSex.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            holder.nameText.setText(text);
            View.OnClickListener itemOnClickLis = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(IpointClsTeaChooseActivity.this, IpointAwdActivity.class);
                    intent.putExtra("data", data.toString());
                    intent.putExtra("function", "gift");
                    intent.putExtra("permit_idno", permitIdno);
                    intent.putExtra("idFromChoose", true);
                    intent.putExtra("top_name", strPermitName);
                    intent.putExtra("top_sub_name", String.format("%s %s號", permitClsName, no));
                    // These header extras match the ones the search screen builds in addTopExtras,
                    // so the gift screen gets the same header fields.
                    intent.putExtra("top_account_role", "std").putExtra("top_schno",schoolNo).putExtra("top_userid", userId);
                    startActivity(intent);
                }
            };

            // Only the icon is clickable, not the whole row.
            holder.icon.setOnClickListener(itemOnClickLis);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The holder looks up img_pic, tv_name, img_icon and layout in this layout.
            View itemView = inflater.inflate(R.layout.item_student, parent, false);
            return new StudentChooseHolder(itemView);
        }

        class StudentChooseHolder extends RecyclerView.ViewHolder {
            RoundedImageView photo;
            AlleTextView nameText;
            ImageView icon;
            LinearLayout layout;

            StudentChooseHolder(View view) {
                super(view);
                photo = view.findViewById(R.id.img_pic);
                nameText = (AlleTextView) view.findViewById(R.id.tv_name);
                icon=view.findViewById(R.id.img_icon);
                layout=view.findViewById(R.id.layout);
            }
        }
    }

    /**
     * Called from the toolbar's cancel action; it closes the screen.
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

    }

    /**
     * Dismisses the progress dialog and shows the server message, or a generic error, in an alert.
     */
    @Override
    public void onFailure(JSONObject error, String apiName) {
        progressDialog.dismiss();
        try {
            String message;
            if (error.has("message")) {
                message = error.getString("message");
            } else {
                message = getString(R.string.unkoown_error);
            }
            // Drops everything up to and including the first colon; with no colon, indexOf returns
            // -1 and the whole message is kept.
            message = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(message).setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs the answer and dismisses the progress dialog.
     */
    @Override
    public void onSuccess(JSONArray result, String apiName, JSONObject extra) {
        AppLog.debug(tag, "ApiName = " + apiName + " para = "
                + result + " extra = " + extra);

        progressDialog.dismiss();
        // No case is listed, so every API name is ignored.
        switch (apiName) {

        }
    }
}
